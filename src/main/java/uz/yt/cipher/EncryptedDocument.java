/*
 * Holds the parts of an encrypted document, namely version, participants, cipher settings and
 * content, as mutable fields with plain getters and setters and no checks.
 */
package uz.yt.cipher;

import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.Participants;

public class EncryptedDocument {

    /**
     * The fields are package-private, so classes in uz.yt.cipher can read and set them without
     * going through the accessors.
     */
    int version;
    Participants participants;
    CipherInfo cipherInfo;
    Content content;


    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Participants getParticipants() {
        return participants;
    }

    public void setParticipants(Participants participants) {
        this.participants = participants;
    }

    public CipherInfo getCipherInfo() {
        return cipherInfo;
    }

    public void setCipherInfo(CipherInfo cipherInfo) {
        this.cipherInfo = cipherInfo;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
