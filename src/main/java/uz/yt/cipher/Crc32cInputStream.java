package uz.yt.cipher;

import java.io.InputStream;
import java.util.zip.CRC32C;
import java.util.zip.CheckedInputStream;

// Keeps a CRC-32C of the bytes read through it; reset() restarts the checksum
public class Crc32cInputStream extends CheckedInputStream {

    public Crc32cInputStream(InputStream is) {
        super(is, new CRC32C());
    }

    @Override
    public void reset() {
        getChecksum().reset();
    }

    public long getValue() {
        return getChecksum().getValue();
    }
}
