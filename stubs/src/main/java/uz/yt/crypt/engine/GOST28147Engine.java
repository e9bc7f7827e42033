/*
 * Stand-in for the maker's uz.yt.crypt library, which is not to be had:
 * BouncyCastle's GOST 28147-89 engine does the work, with its S-boxes.
 */
package uz.yt.crypt.engine;

public class GOST28147Engine extends org.bouncycastle.crypto.engines.GOST28147Engine {
}
