/*
 * Lists key exchange methods; the single constant carries byte code 0.
 */
package uz.yt.cipher.dto;

public enum KeyExchange {
    ECDH_SHA256_X((byte) 0);

    private final byte value;

    KeyExchange(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
