/*
 * Adapts GOST28147Engine to Bouncy Castle's BlockCipher so that the mode classes built in
 * CipherUtil can drive it. init copies the key bytes out of Bouncy Castle parameter objects into
 * the engine's own ParametersWithSBox or KeyParameter types. The remaining methods pass straight
 * through to the engine.
 */
package uz.yt.cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithSBox;

import uz.yt.crypt.engine.GOST28147Engine;

public class GOST28147BlockCipher implements BlockCipher {

    final GOST28147Engine engine;

    public GOST28147BlockCipher() {
        engine = new GOST28147Engine();
    }

    @Override
    public void init(
            boolean forEncryption,
            CipherParameters params
    ) throws IllegalArgumentException {
        // Accepts the S-box form built by CipherUtil, whose inner parameters must be a
        // KeyParameter, or a bare KeyParameter.
        if (params instanceof ParametersWithSBox) {
            ParametersWithSBox parametersWithSBox =
                    (ParametersWithSBox) params;

            KeyParameter kp =
                    (KeyParameter) parametersWithSBox.getParameters();

            engine.init(
                    forEncryption,
                    new uz.yt.crypt.params.ParametersWithSBox(
                            new uz.yt.crypt.params.KeyParameter(kp.getKey()),
                            parametersWithSBox.getSBox())
            );
        } else if (params instanceof KeyParameter) {
            KeyParameter kp =
                    (KeyParameter) params;

            engine.init(
                    forEncryption,
                    new uz.yt.crypt.params.KeyParameter(kp.getKey())
            );
        } else {
            // Any other parameter type is refused. A null params fails both instanceof tests and
            // then throws NullPointerException at getClass.
            throw new IllegalArgumentException(
                    "invalid parameter passed to GOST28147 init - "
                            + params.getClass().getName());
        }
    }

    @Override
    public String getAlgorithmName() {
        return engine.getAlgorithmName();
    }

    @Override
    public int getBlockSize() {
        // The mode wrappers in CipherUtil size their feedback and buffers from this value.
        return engine.getBlockSize();
    }

    @Override
    public int processBlock(
            byte[] in,
            int inOff,
            byte[] out,
            int outOff
    ) throws DataLengthException, IllegalStateException {
        return engine.processBlock(in, inOff, out, outOff);
    }

    @Override
    public void reset() {
        engine.reset();
    }
}
