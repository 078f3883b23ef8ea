// Stand-in for the outside configuration comparison failure (plain, written from its callers).
package oracle.osysmodel.utils.configdiff;

public class ConfigDiffException extends Exception {

    public ConfigDiffException(String message) {
        super(message);
    }
}
