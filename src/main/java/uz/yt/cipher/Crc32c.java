package uz.yt.cipher;

import java.util.zip.CRC32C;

// CRC-32C of the frame headers that EncoderCipherOutputStream writes
public class Crc32c {

    final CRC32C crc = new CRC32C();

    public void reset() {
        crc.reset();
    }

    public void update(byte[] b) {
        crc.update(b);
    }

    public long getValue() {
        return crc.getValue();
    }
}
