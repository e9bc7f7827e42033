/*
 * Tests CipherUtil's key agreement and cipher builders by round trips: each check builds an
 * encrypting and a decrypting BufferedBlockCipher from the same CipherInfo and key, pushes bytes
 * through run, and expects the input back. Key agreement is checked in both directions between two
 * parties on one curve, and against a party on another curve, which makes makeBlockCipher throw
 * DomainParametersMismatchException. Bad arguments must raise IllegalArgumentException with an
 * exact message. The helpers filled, info and run, and the KEY and IV constants, are also used by
 * DocumentCipherTest and FramedStreamTest.
 */
package uz.yt.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.cipher.exception.DomainParametersMismatchException;

class CipherUtilTest {

    /**
     * KEY and IV are 32 bytes each; badInputIsRefused shows that a 16-byte key and an 8-byte IV
     * are refused by length.
     */
    static final byte[] KEY = filled(32, 7);
    static final byte[] IV = filled(32, 3);

    /**
     * Byte i is i*31+seed cut to a byte, so filled(5, 7) gives 7, 38, 69, 100, -125 (131 wraps
     * past 127); different seeds give different but repeatable data.
     */
    static byte[] filled(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    static CipherInfo info(CipherEngine engine, Mode mode, byte[] iv) {
        return new CipherInfo(engine, new StreamModeInfo(mode, iv));
    }

    /**
     * getOutputSize may ask for more room than is used, so the result is trimmed to what
     * processBytes wrote plus what doFinal wrote after it at offset n; without doFinal the last
     * partial block, or the padding, would be lost.
     */
    static byte[] run(BufferedBlockCipher cipher, byte[] in) throws Exception {
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int n = cipher.processBytes(in, 0, in.length, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    @Test
    void keyAgreement() throws Exception {
        Party sender = new Party("sender", Party.CURVE_A);
        Party receiver = new Party("receiver", Party.CURVE_A);
        Party other = new Party("other", Party.CURVE_B);

        // Each side combines its own private key with the other's certificate, and both must reach
        // the same 32-byte key.
        byte[] key = CipherUtil.makeSharedSecretKey(sender.privateKey, receiver.certificate, KeyExchange.ECDH_SHA256_X);
        assertEquals(32, key.length);
        assertArrayEquals(key, CipherUtil.makeSharedSecretKey(receiver.privateKey, sender.certificate, KeyExchange.ECDH_SHA256_X));

        // Both CURVE_A parties match; the CURVE_B party does not, and makeBlockCipher reports that
        // with its own exception type.
        assertTrue(CipherUtil.ecDomainParametersMatch(sender.certificate, receiver.certificate));
        assertFalse(CipherUtil.ecDomainParametersMatch(sender.certificate, other.certificate));
        CipherInfo info = info(CipherEngine.GOST28147_D_A, Mode.CFB, IV);
        assertThrows(DomainParametersMismatchException.class, () -> CipherUtil.makeBlockCipher(
                sender.privateKey, sender.certificate, other.certificate, KeyExchange.ECDH_SHA256_X, info, true));
        // The two ciphers derive their keys from opposite sides, so a round trip only works if
        // both agreed on one key; KEY is used here just as 32 bytes of plain data.
        BufferedBlockCipher encryptor = CipherUtil.makeBlockCipher(
                sender.privateKey, sender.certificate, receiver.certificate, KeyExchange.ECDH_SHA256_X, info, true);
        BufferedBlockCipher decryptor = CipherUtil.makeBlockCipher(
                receiver.privateKey, receiver.certificate, sender.certificate, KeyExchange.ECDH_SHA256_X, info, false);
        assertArrayEquals(KEY, run(decryptor, run(encryptor, KEY)));
    }

    @Test
    void everyEngineAndModeRoundTrips() throws Exception {
        // Every engine in every mode takes three plaintexts: 16 bytes (two 8-byte blocks), 13
        // bytes (not a whole block) and 1100 bytes; both the unpadded and the padded cipher must
        // give the plaintext back, and unpadded output must differ from its input.
        for (Mode mode : Mode.values()) {
            // Ciphertexts are stored as Arrays.toString strings, because arrays use identity
            // equality and a set of arrays would never drop duplicates.
            Set<String> ciphertexts = new HashSet<>();
            for (CipherEngine engine : CipherEngine.values()) {
                CipherInfo info = info(engine, mode, IV);
                // GCFB changes its key after 1024 bytes
                for (byte[] plain : new byte[][]{filled(16, 1), filled(13, 2), filled(1100, 5)}) {
                    byte[] encrypted = run(CipherUtil.makeBlockCipher(info, KEY, true), plain);
                    assertFalse(Arrays.equals(plain, encrypted), engine + " " + mode);
                    assertArrayEquals(plain, run(CipherUtil.makeBlockCipher(info, KEY, false), encrypted), engine + " " + mode);
                    byte[] padded = run(CipherUtil.makePaddedBlockCipher(info, KEY, true), plain);
                    // Padded output must be a whole number of 8-byte blocks.
                    assertEquals(0, padded.length % 8);
                    assertArrayEquals(plain, run(CipherUtil.makePaddedBlockCipher(info, KEY, false), padded), engine + " " + mode);
                    if (plain.length == 16) {
                        ciphertexts.add(Arrays.toString(encrypted));
                    }
                }
            }
            // One distinct 16-byte ciphertext per engine: two engines giving the same bytes under
            // the same key, IV and mode fail the test.
            assertEquals(CipherEngine.values().length, ciphertexts.size(), "S-boxes give different ciphertexts in " + mode);
        }
    }

    /**
     * Messages are compared as whole strings, so rewording a message in CipherUtil breaks this
     * test.
     */
    @Test
    void badInputIsRefused() throws Exception {
        Party sender = new Party("sender", Party.CURVE_A);
        CipherInfo good = info(CipherEngine.GOST28147_E_A, Mode.OFB, IV);
        assertRefused("Bad key value", () -> CipherUtil.makeBlockCipher(good, new byte[32], true));
        assertRefused("Invalid key length", () -> CipherUtil.makePaddedBlockCipher(good, new byte[16], true));
        assertRefused("key is null", () -> CipherUtil.makeBlockCipher(good, null, true));
        assertRefused("Invalid IV length", () -> CipherUtil.makeBlockCipher(info(CipherEngine.GOST28147_E_A, Mode.OFB, new byte[8]), KEY, true));
        assertRefused("Bad IV value", () -> CipherUtil.makePaddedBlockCipher(info(CipherEngine.GOST28147_E_A, Mode.OFB, new byte[32]), KEY, true));
        assertRefused("CipherInfo is null", () -> CipherUtil.makeBlockCipher(null, KEY, true));
        // A StreamModeInfo built with a null Mode must be refused, not only a null CipherInfo.
        assertRefused("CipherInfo.StreamModeInfo.Mode is null", () -> CipherUtil.makeBlockCipher(info(CipherEngine.GOST28147_E_A, null, IV), KEY, true));
        assertRefused("receiverCertificate is null", () -> CipherUtil.makeBlockCipher(
                sender.privateKey, sender.certificate, null, KeyExchange.ECDH_SHA256_X, good, true));
        assertRefused("senderPrivateKey is null", () -> CipherUtil.makeSharedSecretKey(null, sender.certificate, KeyExchange.ECDH_SHA256_X));
    }

    /**
     * assertThrows returns the thrown exception so its message can be checked; an exception of
     * another type fails the assertThrows itself.
     */
    static void assertRefused(String message, Executable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }
}
