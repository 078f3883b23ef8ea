// Stand-in for the outside patch-tool SDK's prerequisite error (plain, written from its callers).
package oracle.opatch.opatchsdk;

/**
 * A prerequisite check failed, or no given patch is left to apply or roll back.
 */
public class FailedPrereqException extends OPatchException {

    public FailedPrereqException(String message) {
        super(message);
    }
}
