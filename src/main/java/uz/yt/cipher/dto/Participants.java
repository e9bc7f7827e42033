/*
 * Mutable holder that groups the sender and receiver certificates, the key exchange method and a
 * further list of certificates. The constructor and setters keep the given references, the list
 * included, so any later change a caller makes to that list shows through getCertificateStore.
 */
package uz.yt.cipher.dto;

import java.security.cert.X509Certificate;
import java.util.List;

public class Participants {

    public Participants(X509Certificate sender, X509Certificate receiver, KeyExchange keyExchange, List<X509Certificate> certificateStore) {
        this.sender = sender;
        this.receiver = receiver;
        this.keyExchange = keyExchange;
        this.certificateStore = certificateStore;
    }

    /**
     * These fields are package-private, so classes in this package can reach them without the
     * getters.
     */
    X509Certificate sender;
    X509Certificate receiver;
    KeyExchange keyExchange;
    List<X509Certificate> certificateStore;

    public X509Certificate getSender() {
        return sender;
    }

    public void setSender(X509Certificate sender) {
        this.sender = sender;
    }

    public X509Certificate getReceiver() {
        return receiver;
    }

    public void setReceiver(X509Certificate receiver) {
        this.receiver = receiver;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public void setKeyExchange(KeyExchange keyExchange) {
        this.keyExchange = keyExchange;
    }

    public List<X509Certificate> getCertificateStore() {
        return certificateStore;
    }

    public void setCertificateStore(List<X509Certificate> certificateStore) {
        this.certificateStore = certificateStore;
    }
}
