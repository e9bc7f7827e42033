/*
 * Builds GOST 28147 cipher objects from Bouncy Castle parts for one sender and one receiver.
 * makeSharedSecretKey turns the sender's private key and the receiver certificate's public point
 * into a 32-byte SHA-256 key. The seven-argument makeBlockCipher first checks that both
 * certificates name the same curve, then hands that key to the three-argument overload.
 * makeBlockCipher and makePaddedBlockCipher each pick an S-box by engine constant and a feedback
 * mode from CipherInfo, wrap key, S-box and IV in layered parameters, and return a cipher already
 * initialised for the requested direction.
 */
package uz.yt.cipher;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GCFBBlockCipher;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECCurve;

import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.exception.DomainParametersMismatchException;
import uz.yt.crypt.engine.GOST28147Engine;
import uz.yt.crypt.math.ECMath;
import uz.yt.crypt.signature.alg2.dto.YTECPoint;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPrivateKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;

public class CipherUtil {


    /**
     * Derives a 32-byte key in four steps. The curve named by the sender key is looked up, the
     * receiver's public point and the sender key value go to ECMath.multiply, the X coordinate of
     * the result is fixed to 32 bytes, and that is hashed with SHA-256. The 32-byte digest is
     * exactly the key length makeBlockCipher demands. Each null argument is rejected with
     * IllegalArgumentException before any arithmetic.
     */
    public static byte[] makeSharedSecretKey(
            PrivateKey senderPrivateKey,
            X509Certificate receiverCertificate,
            KeyExchange keyExchange
    ) {
        if (senderPrivateKey == null) {
            throw new IllegalArgumentException("senderPrivateKey is null");
        }
        YTECOzDSTPrivateKey privateKey =
                (YTECOzDSTPrivateKey) senderPrivateKey;

        if (privateKey == null) {
            throw new IllegalArgumentException("senderPrivateKey is not ECOzDSTPrivateKey");
        }

        if (receiverCertificate == null) {
            throw new IllegalArgumentException("receiverCertificate is null");
        }

        if (keyExchange == null) {
            throw new IllegalArgumentException("keyExchange is null");
        }

        // The curve name carried by the key's ECNamedCurveSpec selects the domain parameters from
        // ECOzDSTNamedCurves. Parameters of any other class fail this cast with
        // ClassCastException.
        ECNamedCurveSpec ecParams =
                (ECNamedCurveSpec) privateKey.getParams();
        ECDomainParameters ecP =
                ECOzDSTNamedCurves.getByName(ecParams.getName());

        BigInteger curveA = ecP.getCurve().getA().toBigInteger();
        BigInteger curveB = ecP.getCurve().getB().toBigInteger();
        // The modulus comes from the prime-field view of the curve, so the curve must be an
        // ECCurve.Fp. The values a and b are taken as plain integers because YTECPoint needs them.
        BigInteger curveP = ((ECCurve.Fp) ecP.getCurve()).getQ();


        // The receiver point is rebuilt from its affine X and Y using the sender's curve a, b and
        // p. The result is only meaningful when both keys use the same curve, which
        // makeBlockCipher checks through validate before calling here.
        YTECOzDSTPublicKey receiverPublicKey =
                (YTECOzDSTPublicKey) receiverCertificate.getPublicKey();
        YTECPoint xy = new YTECPoint(
                receiverPublicKey.getQ().getAffineXCoord().toBigInteger(),
                receiverPublicKey.getQ().getAffineYCoord().toBigInteger(),
                curveA, curveB, curveP
        );

        // Only the X coordinate of this resulting point feeds the key below.
        YTECPoint sxy = ECMath.multiply(privateKey.getD(), xy);


        // Left-pad or truncate the shared X coordinate to exactly 32 bytes
        byte[] xraw = sxy.getX().toByteArray();
        byte[] x32 = new byte[32];
        // BigInteger.toByteArray is two's complement. A 256-bit X with its top bit set comes back
        // as 33 bytes with a leading sign byte, and source offset 1, destination 0 and length 32
        // drop that byte. A 31-byte value copies from offset 0 into position 1 for 31 bytes,
        // leaving one zero byte in front.
        System.arraycopy(
                xraw,
                xraw.length > x32.length ? xraw.length - x32.length : 0,
                x32,
                xraw.length < x32.length ? x32.length - xraw.length : 0,
                xraw.length < x32.length ? xraw.length : x32.length
        );

        // Only ECDH_SHA256_X yields a key; every other constant reaches the default branch and
        // throws.
        switch (keyExchange) {
            case ECDH_SHA256_X: {
                // SHA256.Digest is a MessageDigest, so digest() returns 32 bytes. A new instance
                // per call keeps one call's data out of the next.
                SHA256.Digest digest = new SHA256.Digest();
                digest.update(x32);
                return digest.digest();
            }
            default: {
                throw new IllegalArgumentException(
                        "KeyExchange " + keyExchange.name() + " is not supported");
            }
        }

    }


    /**
     * Reports whether both certificates carry keys on the same named curve, comparing only the
     * curve names. A missing certificate or public key gives false instead of an exception. The
     * private validate used by makeBlockCipher throws DomainParametersMismatchException on a
     * mismatch instead.
     */
    public static boolean ecDomainParametersMatch(
            X509Certificate senderCertificate,
            X509Certificate receiverCertificate
    ) {
        if (senderCertificate == null) {
            return false;
        }
        YTECOzDSTPublicKey senderPublicKey =
                (YTECOzDSTPublicKey) senderCertificate.getPublicKey();
        if (senderPublicKey == null) {
            return false;
        }


        if (receiverCertificate == null) {
            return false;
        }
        YTECOzDSTPublicKey receiverPublicKey =
                (YTECOzDSTPublicKey) receiverCertificate.getPublicKey();
        if (receiverPublicKey == null) {
            return false;
        }
        ECNamedCurveSpec senderEcParams =
                (ECNamedCurveSpec) senderPublicKey.getParams();
        ECNamedCurveSpec receiverEcParams =
                (ECNamedCurveSpec) receiverPublicKey.getParams();

        // Names are compared with equals, so case and spelling must match exactly.
        return senderEcParams.getName().equals(receiverEcParams.getName());
    }


    /**
     * Runs the full pipeline. It checks CipherInfo first, so a bad cipher description fails before
     * any key work, then rejects missing certificates, requires matching curve names, derives the
     * shared key and builds the cipher with it. The sender certificate takes part only in the
     * curve check; the key itself comes from the sender private key and the receiver certificate.
     */
    public static BufferedBlockCipher makeBlockCipher(
            PrivateKey senderPrivateKey,
            X509Certificate senderCertificate,
            X509Certificate receiverCertificate,
            KeyExchange keyExchange,
            CipherInfo cipherInfo,
            boolean forEncryption
    ) throws IOException {
        validate(cipherInfo);

        if (senderCertificate == null) {
            throw new IllegalArgumentException("senderCertificate is null");
        }
        if (receiverCertificate == null) {
            throw new IllegalArgumentException("receiverCertificate is null");
        }
        // Must run before makeSharedSecretKey, which combines the receiver point with the sender's
        // curve parameters.
        validate(senderCertificate, receiverCertificate);
        byte[] key = makeSharedSecretKey(
                senderPrivateKey,
                receiverCertificate,
                keyExchange);

        return makeBlockCipher(
                cipherInfo,
                key,
                forEncryption);
    }

    /**
     * Builds an unpadded cipher. The key must be exactly 32 bytes and not all zeros, each engine
     * constant maps to a GOST28147BlockCipher with a named S-box, and the IV must be 32 bytes and
     * not all zeros. The chosen mode is wrapped in a BufferedBlockCipher and initialised.
     * EncoderCipherOutputStream pads each frame to whole blocks itself before writing to such a
     * cipher.
     */
    public static BufferedBlockCipher makeBlockCipher(
            CipherInfo cipherInfo,
            byte[] key,
            boolean forEncryption
    ) {
        validate(cipherInfo);
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (key.length != 32) {
            throw new IllegalArgumentException("Invalid key length");
        }
        if (Arrays.equals(key, new byte[32])) {
            throw new IllegalArgumentException("Bad key value");
        }

        KeyParameter keyParameter =
                new KeyParameter(key);

        BlockCipher blockCipher;
        ParametersWithSBox parametersWithSBox;
        // Every engine constant uses the same GOST28147BlockCipher class and differs only in the
        // S-box name given to GOST28147Engine.getSBox. The key travels inside ParametersWithSBox,
        // which GOST28147BlockCipher.init unwraps.
        switch (cipherInfo.getCipherEngine()) {

            case GOST28147_E_Test: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-Test"));

                break;
            }
            case GOST28147_E_A: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-A"));

                break;
            }
            case GOST28147_E_B: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-B"));

                break;
            }
            case GOST28147_E_C: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-C"));

                break;
            }
            case GOST28147_E_D: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-D"));

                break;
            }

            case GOST28147_D_Test: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("D-Test"));

                break;
            }
            case GOST28147_D_A: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("D-A"));

                break;
            }
            // Engine constants not listed above end here, so adding an engine needs a case both
            // here and in makePaddedBlockCipher.
            default: {
                throw new IllegalArgumentException(
                        "CipherEngine " + cipherInfo.getCipherEngine().name() + " is not supported");
            }
        }

        // validate already rejected a null IV; after this and the next two checks only a 32-byte
        // array that is not all zeros remains.
        byte[] iv = cipherInfo.getStreamModeInfo().getIV();
        if (iv == null) {
            throw new IllegalArgumentException("IV is null");
        }
        if (iv.length != 32) {
            throw new IllegalArgumentException("Invalid IV length");
        }
        if (Arrays.equals(iv, new byte[32])) {
            throw new IllegalArgumentException("Bad IV value");
        }

        // The IV wraps the S-box parameters. Each mode below keeps the IV for itself and passes
        // the inner ParametersWithSBox on to GOST28147BlockCipher.init.
        ParametersWithIV parametersWithIV =
                new ParametersWithIV(parametersWithSBox, iv);

        BufferedBlockCipher streamBlockCipher;

        // CFB and OFB get a feedback size of blockSize * 8 bits, which is one full block, so an
        // 8-byte block gives 64. SIC, GOFB and GCFB take only the engine.
        switch (cipherInfo.getStreamModeInfo().getMode()) {
            case CFB: {
                streamBlockCipher
                        = new BufferedBlockCipher(
                        new CFBBlockCipher(
                                blockCipher,
                                blockCipher.getBlockSize() * 8));
                break;
            }
            case OFB: {
                streamBlockCipher
                        = new BufferedBlockCipher(
                        new OFBBlockCipher(
                                blockCipher,
                                blockCipher.getBlockSize() * 8));
                break;
            }
            case SIC: {
                streamBlockCipher
                        = new BufferedBlockCipher(
                        new SICBlockCipher(blockCipher));
                break;
            }
            case GOFB: {
                streamBlockCipher
                        = new BufferedBlockCipher(
                        new GOFBBlockCipher(blockCipher));
                break;
            }
            case GCFB: {
                streamBlockCipher
                        = new BufferedBlockCipher(
                        new GCFBBlockCipher(blockCipher));
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "StreamMode " + cipherInfo.getStreamModeInfo().getMode().name() + " is not supported");
            }
        }
        // init runs last, once the mode exists, so the returned cipher is ready to process data in
        // the given direction.
        streamBlockCipher.init(forEncryption, parametersWithIV);

        return streamBlockCipher;
    }


    /**
     * Applies the same key, engine, IV and mode rules as the three-argument makeBlockCipher, but
     * wraps each mode in a PaddedBufferedBlockCipher with PKCS7Padding. doFinal therefore adds
     * padding on encryption and removes it on decryption. With an 8-byte block, 13 input bytes
     * encrypt to 16, and each of the last 3 bytes holds the value 3.
     */
    public static PaddedBufferedBlockCipher makePaddedBlockCipher(
            CipherInfo cipherInfo,
            byte[] key,
            boolean forEncryption
    ) {
        validate(cipherInfo);
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (key.length != 32) {
            throw new IllegalArgumentException("Invalid key length");
        }
        if (Arrays.equals(key, new byte[32])) {
            throw new IllegalArgumentException("Bad key value");
        }

        KeyParameter keyParameter =
                new KeyParameter(key);

        BlockCipher blockCipher;
        ParametersWithSBox parametersWithSBox;
        // This engine and S-box choice mirrors makeBlockCipher case for case; a change to either
        // list must be repeated in the other.
        switch (cipherInfo.getCipherEngine()) {

            case GOST28147_E_Test: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-Test"));

                break;
            }
            case GOST28147_E_A: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-A"));

                break;
            }
            case GOST28147_E_B: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-B"));

                break;
            }
            case GOST28147_E_C: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-C"));

                break;
            }
            case GOST28147_E_D: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("E-D"));

                break;
            }

            case GOST28147_D_Test: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("D-Test"));

                break;
            }
            case GOST28147_D_A: {
                blockCipher = new GOST28147BlockCipher();

                parametersWithSBox =
                        new ParametersWithSBox(
                                keyParameter,
                                GOST28147Engine.getSBox("D-A"));

                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "CipherEngine " + cipherInfo.getCipherEngine().name() + " is not supported");
            }
        }

        // validate has already rejected a null IV, but the length and all-zero checks still apply
        // here.
        byte[] iv = cipherInfo.getStreamModeInfo().getIV();
        if (iv == null) {
            throw new IllegalArgumentException("IV is null");
        }
        if (iv.length != 32) {
            throw new IllegalArgumentException("Invalid IV length");
        }
        if (Arrays.equals(iv, new byte[32])) {
            throw new IllegalArgumentException("Bad IV value");
        }

        ParametersWithIV parametersWithIV =
                new ParametersWithIV(parametersWithSBox, iv);

        PaddedBufferedBlockCipher paddedBlockCipher;

        // Modes and feedback sizes match makeBlockCipher; only the PKCS7Padding wrapper differs.
        switch (cipherInfo.getStreamModeInfo().getMode()) {
            case CFB: {
                paddedBlockCipher
                        = new PaddedBufferedBlockCipher(
                        new CFBBlockCipher(
                                blockCipher,
                                blockCipher.getBlockSize() * 8),
                        new PKCS7Padding());
                break;
            }
            case OFB: {
                paddedBlockCipher
                        = new PaddedBufferedBlockCipher(
                        new OFBBlockCipher(
                                blockCipher,
                                blockCipher.getBlockSize() * 8),
                        new PKCS7Padding());
                break;
            }
            case SIC: {
                paddedBlockCipher
                        = new PaddedBufferedBlockCipher(
                        new SICBlockCipher(blockCipher),
                        new PKCS7Padding());
                break;
            }
            case GOFB: {
                paddedBlockCipher
                        = new PaddedBufferedBlockCipher(
                        new GOFBBlockCipher(blockCipher),
                        new PKCS7Padding());
                break;
            }
            case GCFB: {
                paddedBlockCipher
                        = new PaddedBufferedBlockCipher(
                        new GCFBBlockCipher(blockCipher),
                        new PKCS7Padding());
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "StreamMode " + cipherInfo.getStreamModeInfo().getMode().name() + " is not supported");
            }
        }
        paddedBlockCipher.init(forEncryption, parametersWithIV);

        return paddedBlockCipher;
    }


    /**
     * Throws DomainParametersMismatchException when the two certificates name different curves, so
     * makeBlockCipher never derives a key across curves. Public keys of another class fail their
     * cast with ClassCastException.
     */
    private static void validate(
            X509Certificate sender,
            X509Certificate receiver
    ) {
        YTECOzDSTPublicKey senderKey =
                (YTECOzDSTPublicKey) sender.getPublicKey();

        if (senderKey == null) {
            throw new IllegalArgumentException("sender.PublicKey is not ECOzDSTPublicKey");
        }

        ECNamedCurveSpec senderECParams =
                (ECNamedCurveSpec) senderKey.getParams();

        YTECOzDSTPublicKey receiverKey =
                (YTECOzDSTPublicKey) receiver.getPublicKey();

        if (senderKey == null) {
            throw new IllegalArgumentException("receiver.PublicKey is not ECOzDSTPublicKey");
        }

        ECNamedCurveSpec receiverECParams =
                (ECNamedCurveSpec) receiverKey.getParams();

        if (!senderECParams.getName().equals(receiverECParams.getName())) {
            throw new DomainParametersMismatchException(
                    "sender.PublicKey and receiver.PublicKey have different ECNamedCurveSpec"
            );
        }
    }


    /**
     * Checks CipherInfo from the outside in, so every getter chain the builders dereference is
     * known to be non-null: the info, its engine, its stream mode info, then that info's mode and
     * IV.
     */
    private static void validate(
            CipherInfo cipherInfo
    ) {


        if (cipherInfo == null) {
            throw new IllegalArgumentException("CipherInfo is null");
        }
        if (cipherInfo.getCipherEngine() == null) {
            throw new IllegalArgumentException("CipherInfo.CipherEngine is null");
        }
        if (cipherInfo.getStreamModeInfo() == null) {
            throw new IllegalArgumentException("CipherInfo.StreamModeInfo is null");
        }
        if (cipherInfo.getStreamModeInfo().getMode() == null) {
            throw new IllegalArgumentException("CipherInfo.StreamModeInfo.Mode is null");
        }
        if (cipherInfo.getStreamModeInfo().getIV() == null) {
            throw new IllegalArgumentException("CipherInfo.StreamModeInfo.IV is null");
        }
    }
}
