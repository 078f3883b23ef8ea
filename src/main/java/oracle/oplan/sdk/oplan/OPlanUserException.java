package oracle.oplan.sdk.oplan;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Error caused by the user's input or environment. The message is the text of the key in this
 * package's Bundle.properties, with the parameters filled in. It is read from the bundle itself,
 * not through OPlanBundle, whose rewrite needs the configuration that may be what failed.
 */
public class OPlanUserException extends RuntimeException {

    public OPlanUserException(String key, Object... params) {
        super(text(key, params));
    }

    public OPlanUserException(Throwable cause, String key, Object... params) {
        super(text(key, params), cause);
    }

    private static String text(String key, Object... params) {
        String message = ResourceBundle.getBundle(OPlanUserException.class.getPackage().getName() + ".Bundle").getString(key);
        return params == null || params.length == 0 ? message : MessageFormat.format(message, params);
    }
}
