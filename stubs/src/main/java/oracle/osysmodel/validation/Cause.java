// Stand-in for the outside configuration validation failure cause (plain, written from its callers).
package oracle.osysmodel.validation;

/** Why a configuration failed validation. */
public class Cause {
    private final String message;

    public Cause(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
