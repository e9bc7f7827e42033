/*
 * Tests DocumentCipher end to end: encrypt turns a Content body, the sender's private key and two
 * certificate chains into document bytes, read parses them into an EncryptedDocument, and decrypt
 * returns the body from the receiver's private key or from a raw 32-byte key. Four CURVE_A parties
 * are made once before all tests and shared, and each chain puts the party's own certificate
 * first. Other tests expect read to fail on a changed body, decrypt to fail with a wrong key, and
 * encrypt to refuse null content or an empty sender chain.
 */
package uz.yt.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;

class DocumentCipherTest {

    static Party sender, receiver, senderCa, receiverCa;
    static X509Certificate[] senderChain, receiverChain;
    static final DocumentCipher cipher = new DocumentCipher(Party.PROVIDER);
    /**
     * Every document here uses the GOST28147_E_B engine in GCFB mode with the shared IV.
     */
    static final CipherInfo info = CipherUtilTest.info(CipherEngine.GOST28147_E_B, Mode.GCFB, CipherUtilTest.IV);

    @BeforeAll
    static void parties() throws Exception {
        sender = new Party("sender", Party.CURVE_A);
        receiver = new Party("receiver", Party.CURVE_A);
        senderCa = new Party("sender CA", Party.CURVE_A);
        receiverCa = new Party("receiver CA", Party.CURVE_A);
        senderChain = new X509Certificate[]{sender.certificate, senderCa.certificate};
        receiverChain = new X509Certificate[]{receiver.certificate, receiverCa.certificate};
    }

    /**
     * Always encrypts from sender to receiver with ECDH_SHA256_X, so only receiver.privateKey can
     * decrypt it.
     */
    byte[] encrypt(byte[] body) throws Exception {
        return cipher.encrypt(new Content(body), sender.privateKey, senderChain, receiverChain, KeyExchange.ECDH_SHA256_X, info);
    }

    @Test
    void documentRoundTrips() throws Exception {
        // Bodies of 0, 5 and 5000 bytes; the empty body checks that an empty document still
        // round-trips.
        for (byte[] body : new byte[][]{new byte[0], "Salom".getBytes("UTF-8"), CipherUtilTest.filled(5000, 9)}) {
            EncryptedDocument ed = cipher.read(encrypt(body));
            assertEquals(1, ed.getVersion());
            Participants participants = ed.getParticipants();
            assertEquals(sender.certificate, participants.getSender());
            assertEquals(receiver.certificate, participants.getReceiver());
            // The certificate store holds the second certificate of each chain; it is compared as
            // a set so its order does not matter.
            assertEquals(new HashSet<>(List.of(senderCa.certificate, receiverCa.certificate)),
                    new HashSet<>(participants.getCertificateStore()));
            assertEquals(CipherEngine.GOST28147_E_B, ed.getCipherInfo().getCipherEngine());
            assertEquals(Mode.GCFB, ed.getCipherInfo().getStreamModeInfo().getMode());
            assertArrayEquals(CipherUtilTest.IV, ed.getCipherInfo().getStreamModeInfo().getIV());
            assertArrayEquals(body, cipher.decrypt(receiver.privateKey, ed));

            // A second path with no key agreement: the caller gives the participants and the
            // 32-byte key, and the same key decrypts.
            byte[] document = cipher.encrypt(new Content(body), participants, info, CipherUtilTest.KEY);
            assertArrayEquals(body, cipher.decrypt(CipherUtilTest.KEY, cipher.read(document)));
        }
    }

    @Test
    void changedBodyIsRefused() throws Exception {
        // The encrypted body is found in the document by scanning for the first offset where its
        // bytes appear, then one bit of its fourth byte is flipped.
        byte[] document = encrypt("a body to change".getBytes("UTF-8"));
        byte[] encryptedBody = cipher.read(document).getContent().getBody();
        int at = 0;
        while (!Arrays.equals(document, at, at + encryptedBody.length, encryptedBody, 0, encryptedBody.length)) {
            at++;
        }
        document[at + 3] ^= 1;
        // read itself must fail with this exact message, so the hash is checked while parsing,
        // before decrypt is ever called.
        assertEquals("EncryptedDocument.HashInfo.Hash mismatch",
                assertThrows(IOException.class, () -> cipher.read(document)).getMessage());
    }

    @Test
    void wrongKeyGivesNoBytes() throws Exception {
        // A third party on the same curve makes key agreement succeed with a different key;
        // decrypt must then throw IOException instead of returning wrong bytes, and so must a
        // wrong raw key.
        Party third = new Party("third", Party.CURVE_A);
        EncryptedDocument ed = cipher.read(encrypt(CipherUtilTest.filled(100, 4)));
        assertThrows(IOException.class, () -> cipher.decrypt(third.privateKey, ed));
        assertThrows(IOException.class, () -> cipher.decrypt(CipherUtilTest.filled(32, 8), ed));
    }

    @Test
    void badInputIsRefused() {
        // A null Content and an empty sender chain are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(null, sender.privateKey,
                senderChain, receiverChain, KeyExchange.ECDH_SHA256_X, info));
        assertThrows(IllegalArgumentException.class, () -> cipher.encrypt(new Content(new byte[1]), sender.privateKey,
                new X509Certificate[0], receiverChain, KeyExchange.ECDH_SHA256_X, info));
    }
}
