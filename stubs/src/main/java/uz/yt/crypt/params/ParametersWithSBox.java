/*
 * Stand-in for the maker's uz.yt.crypt library, which is not to be had:
 * BouncyCastle's ParametersWithSBox.
 */
package uz.yt.crypt.params;

import org.bouncycastle.crypto.CipherParameters;

public class ParametersWithSBox extends org.bouncycastle.crypto.params.ParametersWithSBox {

    public ParametersWithSBox(CipherParameters parameters, byte[] sBox) {
        super(parameters, sBox);
    }
}
