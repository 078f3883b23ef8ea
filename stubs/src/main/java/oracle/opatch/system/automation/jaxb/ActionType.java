// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

/** What a step does; the subclass says how, the type says what. */
public abstract class ActionType {
    private String type;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
