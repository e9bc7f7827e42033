/*
 * Unchecked, as a subtype of IllegalArgumentException, so callers need not declare it; it carries
 * only a message.
 */
package uz.yt.cipher.exception;

public class DomainParametersMismatchException extends IllegalArgumentException{
    public DomainParametersMismatchException(String message) {
        super(message);
    }
}
