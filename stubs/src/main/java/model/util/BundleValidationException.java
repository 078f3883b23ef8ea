// Stand-in for the outside exception for bundle.xml content that is not a valid bundle (plain, written from its callers).
package model.util;

public class BundleValidationException extends Exception {

    public BundleValidationException(String message) {
        super(message);
    }
}
