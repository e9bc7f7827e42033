/*
 * Pairs a Mode with its IV bytes, keeping the array reference the constructor received.
 */
package uz.yt.cipher.dto;

public class StreamModeInfo {

    public StreamModeInfo(Mode mode, byte[] iv) {
        this.mode = mode;
        this.iv = iv;
    }

    Mode mode;
    byte[] iv;

    public Mode getMode() {
        return mode;
    }

    public byte[] getIV() {
        return iv;
    }
}
