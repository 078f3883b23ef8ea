// Stand-in for the outside patch model's engineered-system patch type (plain data holder, written from its callers).
package model.patchmodel;

public class EngineeredSystemPatch extends Bundle {

    private String minOPlanVersion;
    private String bundleXmlLoc;
    private String bundleXml;

    public String getMinOPlanVersion() {
        return minOPlanVersion;
    }

    public void setMinOPlanVersion(String minOPlanVersion) {
        this.minOPlanVersion = minOPlanVersion;
    }

    public String getBundleXmlLoc() {
        return bundleXmlLoc;
    }

    public void setBundleXmlLoc(String bundleXmlLoc) {
        this.bundleXmlLoc = bundleXmlLoc;
    }

    /** The bundle.xml content. */
    public String getBundleXml() {
        return bundleXml;
    }

    public void setBundleXml(String bundleXml) {
        this.bundleXml = bundleXml;
    }
}
