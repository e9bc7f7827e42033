/*
 * Stand-in for the maker's uz.yt.pkix library, which is not to be had:
 * BouncyCastle's GOST R 34.10-2001 named curves stand in for the O'z DSt curves.
 */
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;

public class ECOzDSTNamedCurves {

    public static ECDomainParameters getByName(String name) {
        return ECGOST3410NamedCurves.getByName(name);
    }
}
