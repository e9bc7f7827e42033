/*
 * Encrypts the data written to it as a series of frames, one frame per write call. Each frame is a
 * 16-byte header followed by the data zero-padded to whole blocks, all passed through the cipher.
 * The header holds a counter, the number of whole blocks, the leftover byte count and a Crc32c
 * checksum of those three ints. DecoderCipherInputStream reads this layout back.
 */
package uz.yt.cipher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.io.CipherOutputStream;

public class EncoderCipherOutputStream extends OutputStream {

    final CipherOutputStream cos;
    final int blockSize;
    final ByteArrayOutputStream header;
    final DataOutputStream dos;
    final Crc32c crc = new Crc32c();
    int counter;

    public EncoderCipherOutputStream(
            OutputStream os,
            BufferedBlockCipher cipher
    ) {
        header = new ByteArrayOutputStream();
        cos = new CipherOutputStream(os, cipher);
        this.blockSize = cipher.getBlockSize();
        dos = new DataOutputStream(header);
        this.counter = 0;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte still makes a full frame: a 16-byte header plus one padded block.
        encodeWrite(new byte[]{((byte) b)}, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        encodeWrite(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        encodeWrite(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        cos.flush();
    }

    // Writes a header (counter, blocks, rem, crc) followed by the data padded to whole blocks
    private void encodeWrite(byte[] data, int off, int len) throws IOException {
        // With an 8-byte block, len 20 gives blocks 2 and rem 4, while len 0 gives a header-only
        // frame.
        int blocks = len / blockSize;
        int rem = len % blockSize;

        // The header buffer is reused, so it is cleared first. The checksum covers its first 12
        // bytes and is computed before the checksum itself is appended.
        header.reset();
        dos.writeInt(counter);
        dos.writeInt(blocks);
        dos.writeInt(rem);
        crc.reset();
        crc.update(header.toByteArray());

        dos.writeInt((int) crc.getValue());

        cos.write(header.toByteArray());

        for (int i = 0; i < blocks; i++) {
            cos.write(data, off + (i * blockSize), blockSize);
        }
        if (rem > 0) {
            cos.write(data, off + blocks * blockSize, rem);
            cos.write(new byte[blockSize - rem]);
        }
        // The counter starts at 0 and rises once per frame, which is the order the decoder insists
        // on.
        counter++;
    }

    @Override
    public void close() throws IOException {
        // CipherOutputStream.close finishes the cipher and closes the wrapped stream.
        cos.close();
    }
}
