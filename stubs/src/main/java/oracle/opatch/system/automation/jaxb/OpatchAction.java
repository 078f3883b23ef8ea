// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

/** A patch-tool command; type is apply, rollback, prereq, lsinventory or lsinventorygrepforpatches. */
public class OpatchAction extends ActionType {
    private final List<Parameter> parameter = new ArrayList<Parameter>();

    /** Live list. */
    public List<Parameter> getParameter() { return parameter; }

    public static class Parameter {
        private String name;
        private String value;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }
}
