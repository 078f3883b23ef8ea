// Stand-in for the outside patch model's root patch type (plain data holder, written from its callers).
package model.patchmodel;

import java.util.ArrayList;
import java.util.List;

public abstract class PatchPackage {

    private String patchID;
    private String patchLocation;
    private String description;
    private String platform;
    private String automationXmlLocation;
    private String resourceBundle;
    private List<String> autoXmls = new ArrayList<String>();

    public String getPatchID() {
        return patchID;
    }

    public void setPatchID(String patchID) {
        this.patchID = patchID;
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    public void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The platform id of bundle.xml ("226" ...), null when the patch names none. */
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /** Directory holding the patch's automation XML files, null when it ships none. */
    public String getAutomationXmlLocation() {
        return automationXmlLocation;
    }

    public void setAutomationXmlLocation(String automationXmlLocation) {
        this.automationXmlLocation = automationXmlLocation;
    }

    /** The contents of the patch's automation XML files (empty when it ships none). */
    public List<String> getAutoXmls() {
        return autoXmls;
    }

    public void setAutoXmls(List<String> autoXmls) {
        this.autoXmls = autoXmls;
    }

    /** The text of the patch's messages.properties, null when it ships none. */
    public String getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(String resourceBundle) {
        this.resourceBundle = resourceBundle;
    }
}
