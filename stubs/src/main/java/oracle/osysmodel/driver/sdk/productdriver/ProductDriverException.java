// Stand-in for the outside product-driver failure (plain, written from its callers).
package oracle.osysmodel.driver.sdk.productdriver;

/** A failure to collect the configuration; getType tells which kind. */
public class ProductDriverException extends RuntimeException {

    public enum Type { IncompatibleProductVersion, ConfigurationNotSupported, ConfigurationNotReadable }

    private final Type type;

    public ProductDriverException(Type type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
