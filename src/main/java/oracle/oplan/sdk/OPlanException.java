package oracle.oplan.sdk;

/**
 * Unchecked failure of OPlan with a plain text message (not a message key).
 */
public class OPlanException extends RuntimeException {

    public OPlanException(String message) {
        super(message);
    }

    public OPlanException(String message, Throwable cause) {
        super(message, cause);
    }

    public OPlanException(Throwable cause) {
        super(cause);
    }

    /**
     * Thrown when a patch cannot be handled by the requested operation.
     */
    public static class UnSupportedPatchException extends OPlanException {

        public UnSupportedPatchException(String message) {
            super(message);
        }
    }
}
