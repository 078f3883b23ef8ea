package oracle.oplan.sdk.oplan;

/**
 * Unchecked internal error of OPlan with a plain text message (not a message key).
 */
public class OPlanInternalException extends RuntimeException {

    public OPlanInternalException(String message) {
        super(message);
    }

    public OPlanInternalException(String message, Throwable cause) {
        super(message, cause);
    }

    public OPlanInternalException(Throwable cause) {
        super(cause);
    }
}
