/*
 * Stand-in for the maker's security provider, which is not to be had.
 * getProvider() gives a BouncyCastle provider, registered as "BC", whose X.509
 * certificates give a YTECOzDSTPublicKey for a GOST R 34.10-2001 key.
 * BouncyCastle keeps its key converters in a static map that each new
 * BouncyCastleProvider() resets; its certificate factory makes such a new one
 * when no "BC" provider is registered, which is why this one is registered.
 */
package uz.yt.pkix.jcajce.provider;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost.KeyFactorySpi;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jcajce.provider.util.AsymmetricKeyInfoConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPrivateKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;

public class YTProvider {

    public static synchronized Provider getProvider() {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        ((ConfigurableProvider) provider).addKeyInfoConverter(
                CryptoProObjectIdentifiers.gostR3410_2001,
                new AsymmetricKeyInfoConverter() {
                    @Override
                    public PrivateKey generatePrivate(PrivateKeyInfo info) throws IOException {
                        return new YTECOzDSTPrivateKey((ECPrivateKey) new KeyFactorySpi().generatePrivate(info));
                    }

                    @Override
                    public PublicKey generatePublic(SubjectPublicKeyInfo info) throws IOException {
                        return new YTECOzDSTPublicKey((ECPublicKey) new KeyFactorySpi().generatePublic(info));
                    }
                });
        return provider;
    }
}
