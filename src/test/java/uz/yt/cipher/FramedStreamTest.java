/*
 * Tests EncoderCipherOutputStream and DecoderCipherInputStream as a pair: encode writes the given
 * chunks and one final '!' through an encoder and closes it, and decode reads the result back in
 * reads of up to 100 bytes until -1. The class-wide 10-second timeout turns a decoder that blocks
 * into a failure instead of a hung build. Tests check a round trip in every Mode, that a wrong key
 * or a cut stream ends in IOException, and that closing the decoder ends the reader thread it
 * starts, which is found by its run frame.
 */
package uz.yt.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Mode;

@Timeout(10)
class FramedStreamTest {

    /**
     * Chunks of different sizes and a single-byte write drive the encoder through whole writes and
     * a lone byte; the output is only read after the try block, once close has run.
     */
    static byte[] encode(CipherInfo info, byte[]... chunks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (EncoderCipherOutputStream encoder = new EncoderCipherOutputStream(out, CipherUtil.makeBlockCipher(info, CipherUtilTest.KEY, true))) {
            for (byte[] chunk : chunks) {
                encoder.write(chunk);
            }
            encoder.write('!');
        }
        return out.toByteArray();
    }

    /**
     * Reading until -1 means a decoder that never signals the end would run into the class
     * timeout.
     */
    static byte[] decode(CipherInfo info, byte[] key, byte[] stream) throws IOException {
        InputStream decoder = new DecoderCipherInputStream(new ByteArrayInputStream(stream), CipherUtil.makeBlockCipher(info, key, false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[100];
        int rd;
        while ((rd = decoder.read(buf)) != -1) {
            out.write(buf, 0, rd);
        }
        return out.toByteArray();
    }

    @Test
    void streamRoundTripsToTheEnd() throws Exception {
        // The expected stream is 5+8+13+3000 bytes plus '!', 3027 bytes, and must come back
        // exactly in every Mode.
        byte[][] chunks = {CipherUtilTest.filled(5, 1), CipherUtilTest.filled(8, 2), CipherUtilTest.filled(13, 3), CipherUtilTest.filled(3000, 4)};
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            expected.write(chunk);
        }
        expected.write('!');
        for (Mode mode : Mode.values()) {
            CipherInfo info = CipherUtilTest.info(CipherEngine.GOST28147_E_Test, mode, CipherUtilTest.IV);
            assertArrayEquals(expected.toByteArray(), decode(info, CipherUtilTest.KEY, encode(info, chunks)), mode.name());
        }
    }

    @Test
    void badStreamFailsWithoutHanging() throws Exception {
        // Encodes 40 bytes plus '!' and expects IOException for a wrong key and for each cut copy,
        // rather than short or wrong output.
        CipherInfo info = CipherUtilTest.info(CipherEngine.GOST28147_D_Test, Mode.SIC, CipherUtilTest.IV);
        byte[] stream = encode(info, CipherUtilTest.filled(40, 1));
        assertThrows(IOException.class, () -> decode(info, CipherUtilTest.filled(32, 8), stream));
        // cut inside the last frame's header, then inside the first frame's data
        assertThrows(IOException.class, () -> decode(info, CipherUtilTest.KEY, Arrays.copyOf(stream, stream.length - 16)));
        assertThrows(IOException.class, () -> decode(info, CipherUtilTest.KEY, Arrays.copyOf(stream, 32)));
    }

    @Test
    void closeReleasesTheReaderThread() throws Exception {
        CipherInfo info = CipherUtilTest.info(CipherEngine.GOST28147_E_A, Mode.OFB, CipherUtilTest.IV);
        byte[] stream = encode(info, CipherUtilTest.filled(5000, 1));
        // The thread set is taken before the decoder exists, so the new thread with a
        // DecoderCipherInputStream.run frame is the decoder's reader; get() fails the test if
        // there is none.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        InputStream decoder = new DecoderCipherInputStream(new ByteArrayInputStream(stream), CipherUtil.makeBlockCipher(info, CipherUtilTest.KEY, false));
        decoder.read(); // the reader thread now runs and fills the pipe
        Thread reader = Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> !before.contains(e.getKey()) && Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().equals(DecoderCipherInputStream.class.getName()) && f.getMethodName().equals("run")))
                .map(Map.Entry::getKey).findFirst().get();
        // Closing must let the reader thread finish; join waits up to 5000 ms before the thread is
        // checked.
        decoder.close();
        reader.join(5000);
        assertFalse(reader.isAlive(), "the reader thread is still blocked on the pipe");
    }
}
