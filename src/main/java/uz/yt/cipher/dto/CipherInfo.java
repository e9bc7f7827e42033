/*
 * Mutable holder that pairs a chosen cipher engine with its stream mode settings. The constructor
 * and setters store whatever references they are given, including null, without checks.
 */
package uz.yt.cipher.dto;

public class CipherInfo {

    public CipherInfo(CipherEngine cipherEngine, StreamModeInfo streamModeInfo) {
        this.cipherEngine = cipherEngine;
        this.streamModeInfo = streamModeInfo;
    }

    /**
     * These fields are package-private, so classes in this package can read them directly.
     */
    CipherEngine cipherEngine;
    StreamModeInfo streamModeInfo;

    public CipherEngine getCipherEngine() {
        return cipherEngine;
    }

    public void setCipherEngine(CipherEngine cipherEngine) {
        this.cipherEngine = cipherEngine;
    }

    public StreamModeInfo getStreamModeInfo() {
        return streamModeInfo;
    }

    public void setStreamModeInfo(StreamModeInfo streamModeInfo) {
        this.streamModeInfo = streamModeInfo;
    }
}
