/*
 * Stand-in for the maker's uz.yt.pkix library, which is not to be had:
 * BouncyCastle's GOST R 34.11-94 digest stands in for O'z DSt 1106.
 */
package uz.yt.pkix.jcajce.provider.digest.yt;

import org.bouncycastle.jcajce.provider.digest.GOST3411;

public class OZDST1106DigestA extends GOST3411.Digest {
}
