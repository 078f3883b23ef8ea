package oracle.oplan.sdk.exec.api;

/** The operating system user a step runs as. */
public class User {

    private final String value;

    public User(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
