/*
 * Stand-in for the maker's uz.yt.crypt library, which is not to be had:
 * the point multiplication is BouncyCastle's, on an ECCurve.Fp.
 */
package uz.yt.crypt.math;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import uz.yt.crypt.signature.alg2.dto.YTECPoint;

public class ECMath {

    public static YTECPoint multiply(BigInteger k, YTECPoint point) {
        ECPoint r = new ECCurve.Fp(point.getP(), point.getA(), point.getB())
                .createPoint(point.getX(), point.getY())
                .multiply(k)
                .normalize();
        return new YTECPoint(
                r.getAffineXCoord().toBigInteger(),
                r.getAffineYCoord().toBigInteger(),
                point.getA(), point.getB(), point.getP());
    }
}
