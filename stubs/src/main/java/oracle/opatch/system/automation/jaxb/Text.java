// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

/** A literal text and/or the key of a message in the automation bundle; either may be null. */
public class Text {
    private String value;
    private String propertyKey;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getPropertyKey() { return propertyKey; }
    public void setPropertyKey(String propertyKey) { this.propertyKey = propertyKey; }
}
