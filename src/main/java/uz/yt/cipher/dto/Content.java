/*
 * Holds a body to encrypt, tagged Type.ANY by its only constructor, with a hash that stays null
 * until setHash is called.
 */
package uz.yt.cipher.dto;

public class Content {

    public Content(byte[] body) {
        this.contentType = Type.ANY;
        this.body = body;
    }

    Type contentType;
    byte[] body;
    byte[] hash;

    public Type getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }
}
