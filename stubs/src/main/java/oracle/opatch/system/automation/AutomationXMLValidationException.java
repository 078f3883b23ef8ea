// Stand-in for the outside automation XML reader's exception (plain, written from its callers).
package oracle.opatch.system.automation;

/** An automation XML that cannot be parsed or does not have the expected structure. */
public class AutomationXMLValidationException extends Exception {
    public AutomationXMLValidationException(String message) {
        super(message);
    }

    public AutomationXMLValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
