// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

/** Written in the XML as its value(): "apply", "rollback", "switchback". */
public enum Operation {
    APPLY("apply"), ROLLBACK("rollback"), SWITCHBACK("switchback");

    private final String value;

    Operation(String value) { this.value = value; }

    public String value() { return value; }

    /** @throws IllegalArgumentException for an unknown value */
    public static Operation fromValue(String v) {
        for (Operation o : values()) {
            if (o.value.equals(v)) {
                return o;
            }
        }
        throw new IllegalArgumentException("Unknown operation: " + v);
    }
}
