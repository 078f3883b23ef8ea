/*
 * Checked exception for binary-session errors; the constructors taking a message also keep it in
 * errorMsg, which the Throwable-only constructor leaves empty.
 */
package oracle.opatchauto.core.binary;

public class BinarySessionException extends Exception {

    String errorMsg = "";

    public BinarySessionException(String message) {
        super(message);
        errorMsg = message;
    }

    public BinarySessionException(Throwable t) {
        super(t);
    }

    public BinarySessionException(String message, Throwable t) {
        super(message, t);
        errorMsg = message;
    }
}
