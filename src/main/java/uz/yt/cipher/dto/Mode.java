/*
 * Names the stream cipher modes that a StreamModeInfo can carry.
 */
package uz.yt.cipher.dto;

public enum Mode {
    CFB,
    OFB,
    SIC,
    GOFB,
    GCFB
}
