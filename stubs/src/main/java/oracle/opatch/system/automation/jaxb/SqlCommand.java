// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

public class SqlCommand extends ActionType {
    private String sql;
    private ErrorHandling errorHandling;

    public String getSql() { return sql; }
    public void setSql(String sql) { this.sql = sql; }
    public ErrorHandling getErrorHandling() { return errorHandling; }
    public void setErrorHandling(ErrorHandling errorHandling) { this.errorHandling = errorHandling; }

    public static class ErrorHandling {
        private final List<FatalError> fatalError = new ArrayList<FatalError>();

        /** Live list. */
        public List<FatalError> getFatalError() { return fatalError; }

        public static class FatalError {
            private Text message;

            public Text getMessage() { return message; }
            public void setMessage(Text message) { this.message = message; }
        }
    }
}
