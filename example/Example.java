/*
 * The library as a caller uses it: a sender and a receiver, each with a key pair and a
 * certificate, then the text of the command line encrypted as a document and as a framed
 * stream, and what comes back. README.md says how to run it.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DecoderCipherInputStream;
import uz.yt.cipher.DocumentCipher;
import uz.yt.cipher.EncoderCipherOutputStream;
import uz.yt.cipher.EncryptedDocument;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.pkix.jcajce.provider.YTProvider;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPrivateKey;

public class Example {

    /**
     * Every provider-dependent call below passes this instance, so the GOST algorithms come from
     * it rather than from the installed providers.
     */
    static final Provider provider = YTProvider.getProvider();

    public static void main(String[] args) throws Exception {
        // Command-line arguments are joined by single spaces; with no arguments the plaintext is
        // empty.
        byte[] text = String.join(" ", args).getBytes(UTF_8);

        KeyPair senderKeys = keyPair();
        KeyPair receiverKeys = keyPair();
        // Private keys are wrapped in the library's key type, which encrypt, decrypt and
        // makeSharedSecretKey take; the cast relies on ECGOST3410 generation giving an
        // ECPrivateKey.
        YTECOzDSTPrivateKey senderPrivateKey = new YTECOzDSTPrivateKey((ECPrivateKey) senderKeys.getPrivate());
        YTECOzDSTPrivateKey receiverPrivateKey = new YTECOzDSTPrivateKey((ECPrivateKey) receiverKeys.getPrivate());
        X509Certificate sender = certificate("CN=Sender", senderKeys);
        X509Certificate receiver = certificate("CN=Receiver", receiverKeys);

        // Thirty-two bytes from SecureRandom become the IV, and the same cipherInfo serves both
        // the document and the stream below.
        byte[] iv = new byte[32];
        new SecureRandom().nextBytes(iv);
        CipherInfo cipherInfo = new CipherInfo(CipherEngine.GOST28147_D_A, new StreamModeInfo(Mode.CFB, iv));

        DocumentCipher documentCipher = new DocumentCipher(provider);
        // The sender's private key encrypts for the receiver's certificate using ECDH_SHA256_X;
        // the sender's certificate is passed too.
        byte[] document = documentCipher.encrypt(new Content(text), senderPrivateKey,
                new X509Certificate[]{sender}, new X509Certificate[]{receiver}, KeyExchange.ECDH_SHA256_X, cipherInfo);
        System.out.println("document: " + document.length + " bytes");
        // read parses the bytes back into an EncryptedDocument; decrypt then uses the receiver's
        // private key, the other side of the exchange.
        EncryptedDocument encryptedDocument = documentCipher.read(document);
        System.out.println("document decrypted: " + new String(documentCipher.decrypt(receiverPrivateKey, encryptedDocument), UTF_8));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Here the key comes from the sender's private key and the receiver's certificate; the
        // decoding side uses the opposite pair with the same KeyExchange, so both reach one ECDH
        // secret.
        byte[] senderKey = CipherUtil.makeSharedSecretKey(senderPrivateKey, receiver, KeyExchange.ECDH_SHA256_X);
        // true builds the cipher for encryption; stream.size() is read only after the try block
        // has closed this stream.
        try (OutputStream out = new EncoderCipherOutputStream(stream, CipherUtil.makeBlockCipher(cipherInfo, senderKey, true))) {
            out.write(text);
        }
        System.out.println("stream: " + stream.size() + " bytes");
        byte[] receiverKey = CipherUtil.makeSharedSecretKey(receiverPrivateKey, sender, KeyExchange.ECDH_SHA256_X);
        // false builds the same cipher for decryption, and readAllBytes reads the framed stream to
        // its end.
        try (InputStream in = new DecoderCipherInputStream(new ByteArrayInputStream(stream.toByteArray()),
                CipherUtil.makeBlockCipher(cipherInfo, receiverKey, false))) {
            System.out.println("stream decoded: " + new String(in.readAllBytes(), UTF_8));
        }
    }

    /**
     * Each call makes a new pair on the GostR3410-2001-CryptoPro-A named curve from the shared
     * provider.
     */
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", provider);
        generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
        return generator.generateKeyPair();
    }

    /**
     * Issuer and subject are one name and the key pair signs its own certificate; the serial is
     * the current time in milliseconds, and adding 86400000 ms makes it valid for 24 hours from
     * now.
     */
    static X509Certificate certificate(String name, KeyPair keys) throws Exception {
        X500Name dn = new X500Name(name);
        Date now = new Date();
        return new JcaX509CertificateConverter().setProvider(provider).getCertificate(
                new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now.getTime()), now,
                        new Date(now.getTime() + 86400000L), dn, keys.getPublic())
                        .build(new JcaContentSignerBuilder("GOST3411withECGOST3410").setProvider(provider).build(keys.getPrivate())));
    }
}
