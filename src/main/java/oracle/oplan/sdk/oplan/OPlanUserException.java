package oracle.oplan.sdk.oplan;

import oracle.oplan.sdk.resource.OPlanBundle;

/**
 * Error caused by the user's input or environment. The message is the text of the key in this
 * package's Bundle.properties, with the parameters filled in.
 */
public class OPlanUserException extends RuntimeException {

    public OPlanUserException(String key, Object... params) {
        super(OPlanBundle.getMessage(OPlan.class, key, params));
    }

    public OPlanUserException(Throwable cause, String key, Object... params) {
        super(OPlanBundle.getMessage(OPlan.class, key, params), cause);
    }
}
