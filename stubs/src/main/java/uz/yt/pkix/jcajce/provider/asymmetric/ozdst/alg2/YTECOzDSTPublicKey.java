/*
 * Stand-in for the maker's uz.yt.pkix library, which is not to be had:
 * BouncyCastle's ECGOST3410 public key.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import java.security.interfaces.ECPublicKey;

import org.bouncycastle.jcajce.provider.asymmetric.ecgost.BCECGOST3410PublicKey;

public class YTECOzDSTPublicKey extends BCECGOST3410PublicKey {

    public YTECOzDSTPublicKey(ECPublicKey key) {
        super(key);
    }
}
