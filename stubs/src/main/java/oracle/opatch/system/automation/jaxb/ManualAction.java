// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

/** Work the user does by hand, described by the step's readme. */
public class ManualAction extends ActionType {
}
