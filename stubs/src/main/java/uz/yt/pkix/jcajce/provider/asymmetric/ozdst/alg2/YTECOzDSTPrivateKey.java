/*
 * Stand-in for the maker's uz.yt.pkix library, which is not to be had:
 * BouncyCastle's ECGOST3410 private key.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import java.security.interfaces.ECPrivateKey;

import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PrivateKey;

public class YTECOzDSTPrivateKey extends BCECGOST3410PrivateKey {

    public YTECOzDSTPrivateKey(ECPrivateKey key) {
        super(key);
    }
}
