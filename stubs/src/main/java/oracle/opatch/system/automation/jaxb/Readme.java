// Stand-in for the outside automation XML binding type (plain, written from its callers).
package oracle.opatch.system.automation.jaxb;

/** Readme texts of a phase or step; each may be null. */
public class Readme {
    private Text title;
    private Text message;
    private Text troubleshoot;

    public Text getTitle() { return title; }
    public void setTitle(Text title) { this.title = title; }
    public Text getMessage() { return message; }
    public void setMessage(Text message) { this.message = message; }
    public Text getTroubleshoot() { return troubleshoot; }
    public void setTroubleshoot(Text troubleshoot) { this.troubleshoot = troubleshoot; }
}
