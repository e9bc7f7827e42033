/*
 * Decrypts and unframes a stream written by EncoderCipherOutputStream. The constructor starts a
 * thread that runs run(). That thread reads each frame header through a checksum-tracking stream,
 * checks the frame counter and checksum, and copies the frame's data without its zero padding into
 * a pipe. Callers read plaintext from the other end of the pipe, and each read-type call then
 * checks the shared exception slot, so a failure in the thread surfaces as IOException on the
 * reading side.
 */
package uz.yt.cipher;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.io.CipherInputStream;

public class DecoderCipherInputStream extends InputStream implements Runnable {

    final CipherInputStream cis;
    final int blockSize;
    final DataInputStream dis;
    final Crc32cInputStream crcin;
    PipedInputStream bufIn;
    PipedOutputStream bufOut;
    int counter;

    /**
     * One-slot holder set by the thread and read by callers. Access is synchronized on it, so the
     * error stored in run is visible to throwException.
     */
    final Throwable[] exception =
            new Throwable[1];

    public DecoderCipherInputStream(
            InputStream is,
            BufferedBlockCipher cipher
    ) throws IOException {
        this.cis = new CipherInputStream(is, cipher);
        this.crcin = new Crc32cInputStream(cis);
        this.dis = new DataInputStream(crcin);
        this.blockSize = cipher.getBlockSize();
        this.counter = 0;

        this.bufOut =
                new PipedOutputStream();
        this.bufIn =
                new PipedInputStream(bufOut);

        // Decoding begins before the first read. Once the pipe's buffer is full, the thread blocks
        // until the caller drains it.
        Thread t = new Thread(this);
        t.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                // The checksum restarts for every frame, so it covers only the next 12 header
                // bytes: counter, blocks and rem.
                crcin.reset();
                int first = dis.read();
                if (first == -1) {
                    break; // the input ends where a frame header would begin: the normal end
                }
                // The first byte was read with read() so that end of input can be detected. The
                // remaining three bytes rebuild the big-endian int the encoder wrote with
                // writeInt.
                int cnt = (first << 24) | (dis.readUnsignedByte() << 16) | dis.readUnsignedShort();
                // Frames must arrive in order starting from 0; a missing, repeated or reordered
                // frame stops decoding.
                if (cnt != counter) {
                    throw new IllegalArgumentException("Header counter=" + cnt + " but expected=" + counter);
                }
                counter++;
                int blocks = dis.readInt();
                int rem = dis.readInt();

                // Taken before the stored checksum is read, so the stored value is not part of it.
                int calcCrc = (int) crcin.getValue();
                int gotCrc = dis.readInt();
                if (calcCrc != gotCrc) {
                    throw new IllegalArgumentException(
                            String.format("Header crc32=%08x but expected=%08x", gotCrc, calcCrc));
                }

                // With an 8-byte block, blocks 2 and rem 4 give 20 data bytes, read in pieces of
                // at most one block.
                int totalSize = (blocks * blockSize) + rem;
                while (totalSize > 0) {
                    byte[] tmp = new byte[Math.min(blockSize, totalSize)];
                    int rd = dis.read(tmp);
                    if (rd == -1) {
                        throw new EOFException();
                    }
                    bufOut.write(tmp, 0, rd);
                    totalSize -= rd;
                }
                // Skip the zero padding that completes the last partial block
                if (rem > 0) {
                    // With rem 4 and an 8-byte block, 4 padding bytes are read and dropped.
                    int remSize = (blockSize - rem);
                    while (remSize > 0) {
                        byte[] tmp = new byte[remSize];
                        int rd = dis.read(tmp);
                        if (rd == -1) {
                            throw new EOFException();
                        }
                        remSize -= rd;
                    }
                }
            }
        } catch (Throwable t) {
            // Stored before the finally block closes bufOut, so a reader that sees end of stream
            // finds the error already in place.
            synchronized (exception) {
                exception[0] = t;
            }
            try {
                dis.close();
            } catch (Throwable e) {
                // ignore
            }
        } finally {
            try {
                // Closing the write end lets the reader see -1 instead of waiting, both at a
                // normal end and after a failure.
                bufOut.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Wraps the stored cause in an IOException that keeps its message. Once set, it is thrown on
     * every later call.
     */
    private void throwException() throws IOException {
        synchronized (exception) {
            if (exception[0] != null) {
                throw new IOException(exception[0].getMessage(), exception[0]);
            }
        }
    }

    @Override
    public int read() throws IOException {
        // The error check follows the read, so once the thread has failed, a call throws even if
        // the pipe just returned a byte.
        int i = bufIn.read();
        throwException();
        return i;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int i = bufIn.read(b);
        throwException();
        return i;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int i = bufIn.read(b, off, len);
        throwException();
        return i;
    }

    @Override
    public long skip(long n) throws IOException {
        long l = bufIn.skip(n);
        throwException();
        return l;
    }

    @Override
    public int available() throws IOException {
        int i = bufIn.available();
        throwException();
        return i;
    }

    @Override
    public void close() throws IOException {
        // Closing the pipe's read end makes the thread's next write fail, which ends run through
        // its catch block.
        bufIn.close();
        cis.close();
    }

    @Override
    public void mark(int readlimit) {
        // PipedInputStream keeps InputStream's default of no mark support, so mark does nothing
        // and reset throws IOException.
        bufIn.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        bufIn.reset();
    }

    @Override
    public boolean markSupported() {
        return bufIn.markSupported();
    }
}
