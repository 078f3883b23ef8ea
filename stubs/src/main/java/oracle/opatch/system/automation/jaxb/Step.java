// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

public class Step {
    private String target;
    private String homeType;
    private String user;
    private Readme readme;
    private ActionType action;

    /** Simple class name of the targets, e.g. "OracleHome". */
    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
    /** May be null: any home type. */
    public String getHomeType() { return homeType; }
    public void setHomeType(String homeType) { this.homeType = homeType; }
    /** "root" or "owner". */
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public Readme getReadme() { return readme; }
    public void setReadme(Readme readme) { this.readme = readme; }
    public ActionType getAction() { return action; }
    public void setAction(ActionType action) { this.action = action; }
}
