// Stand-in for the outside configuration validation exception (plain, written from its callers).
package oracle.osysmodel.validation;

/** Validation could not be carried out (as opposed to a configuration that fails it). */
public class ConfigValidationException extends Exception {
    public ConfigValidationException(String message) {
        super(message);
    }

    public ConfigValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
