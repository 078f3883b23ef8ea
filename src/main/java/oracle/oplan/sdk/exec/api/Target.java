package oracle.oplan.sdk.exec.api;

/** A target a plan is applied to, by its text value (a home name). */
public class Target {

    private final String value;

    public Target(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
