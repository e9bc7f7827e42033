/*
 * Stand-in for the maker's uz.yt.crypt library, which is not to be had:
 * a point (x, y) on the curve y^2 = x^3 + a*x + b over the prime field p.
 */
package uz.yt.crypt.signature.alg2.dto;

import java.math.BigInteger;

public class YTECPoint {

    public YTECPoint(BigInteger x, BigInteger y, BigInteger a, BigInteger b, BigInteger p) {
        this.x = x;
        this.y = y;
        this.a = a;
        this.b = b;
        this.p = p;
    }

    BigInteger x;
    BigInteger y;
    BigInteger a;
    BigInteger b;
    BigInteger p;

    public BigInteger getX() {
        return x;
    }

    public BigInteger getY() {
        return y;
    }

    public BigInteger getA() {
        return a;
    }

    public BigInteger getB() {
        return b;
    }

    public BigInteger getP() {
        return p;
    }
}
