// Stand-in for the outside exception of the patch factory (plain, written from its callers).
package oracle.osysmodel.patchsdk;

public class PatchPackageException extends Exception {

    public PatchPackageException(String message) {
        super(message);
    }

    public PatchPackageException(String message, Throwable cause) {
        super(message, cause);
    }

    public PatchPackageException(Throwable cause) {
        super(cause);
    }
}
