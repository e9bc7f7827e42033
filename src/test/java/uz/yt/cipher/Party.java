/*
 * Builds one test party: a fresh key pair from the provider's ECGOST3410 generator on the named
 * curve, the private key wrapped as a YTECOzDSTPrivateKey for CipherUtil and DocumentCipher, and
 * an X.509 certificate whose subject and issuer are both CN=name. PROVIDER is fetched once and
 * used for key generation, signing and certificate conversion. Parties on CURVE_A share domain
 * parameters, and the tests use CURVE_B where a mismatch is wanted.
 */
package uz.yt.cipher;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import uz.yt.pkix.jcajce.provider.YTProvider;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPrivateKey;

// A key pair on a GOST R 34.10-2001 named curve and a self-signed certificate, made through the stand-in provider
class Party {

    static final Provider PROVIDER = YTProvider.getProvider();
    static final String CURVE_A = "GostR3410-2001-CryptoPro-A";
    static final String CURVE_B = "GostR3410-2001-CryptoPro-B";

    final YTECOzDSTPrivateKey privateKey;
    final X509Certificate certificate;

    /**
     * The serial number is the current time in milliseconds, and the certificate is valid from now
     * for 86400000 ms, which is 24 hours.
     */
    Party(String name, String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", PROVIDER);
        generator.initialize(new ECGenParameterSpec(curve));
        KeyPair keyPair = generator.generateKeyPair();
        privateKey = new YTECOzDSTPrivateKey((ECPrivateKey) keyPair.getPrivate());
        X500Name dn = new X500Name("CN=" + name);
        Date now = new Date();
        certificate = new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(
                new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now.getTime()), now,
                        new Date(now.getTime() + 86400000L), dn, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("GOST3411withECGOST3410")
                                .setProvider(PROVIDER).build(keyPair.getPrivate())));
    }
}
