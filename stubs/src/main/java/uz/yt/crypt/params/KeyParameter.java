/*
 * Stand-in for the maker's uz.yt.crypt library, which is not to be had:
 * BouncyCastle's KeyParameter.
 */
package uz.yt.crypt.params;

public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter {

    public KeyParameter(byte[] key) {
        super(key);
    }
}
