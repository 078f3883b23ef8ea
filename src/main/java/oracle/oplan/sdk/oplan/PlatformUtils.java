package oracle.oplan.sdk.oplan;

/**
 * Facts about the platform OPlan runs on.
 */
public class PlatformUtils {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
