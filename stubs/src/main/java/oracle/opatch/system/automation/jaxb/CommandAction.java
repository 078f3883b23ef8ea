// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

import java.util.ArrayList;
import java.util.List;

/** Shell command lines run as they are. */
public class CommandAction extends ActionType {
    private final List<String> command = new ArrayList<String>();

    /** Live list. */
    public List<String> getCommand() { return command; }
}
