// Stand-in for the outside patch-tool SDK's error (plain, written from its callers).
package oracle.opatch.opatchsdk;

/**
 * A patch-tool operation could not be done.
 */
public class OPatchException extends Exception {

    public OPatchException(String message) {
        super(message);
    }

    public OPatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
