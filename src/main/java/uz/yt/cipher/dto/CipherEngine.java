/*
 * Lists cipher engine choices, each tied to a fixed byte code that getValue returns.
 */
package uz.yt.cipher.dto;

public enum CipherEngine  {
    GOST28147_E_Test((byte) 0),
    GOST28147_E_A((byte) 1),
    GOST28147_E_B((byte) 2),
    GOST28147_E_C((byte) 3),
    GOST28147_E_D((byte) 4),
    GOST28147_D_Test((byte) 5),
    GOST28147_D_A((byte) 6);

    private final byte value;

    CipherEngine(byte value) {
        this.value = value;
    }

    /**
     * The codes are distinct and here match declaration order, from 0 through 6.
     */
    public byte getValue() {
        return value;
    }
}
