// Stand-in for the outside configuration validation result (plain, written from its callers).
package oracle.osysmodel.validation;

public class ValidationResult {
    public boolean passed;

    public ValidationResult(boolean passed) {
        this.passed = passed;
    }
}
