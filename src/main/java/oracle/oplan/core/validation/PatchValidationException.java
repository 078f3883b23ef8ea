package oracle.oplan.core.validation;

/**
 * A patch cannot be used on this configuration; the message says why.
 */
public class PatchValidationException extends Exception {

    public PatchValidationException(String message) {
        super(message);
    }
}
