// Stand-in for the outside exception for bundle.xml content that cannot be parsed (plain, written from its callers).
package model.util;

public class BundleXmlException extends Exception {

    public BundleXmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
