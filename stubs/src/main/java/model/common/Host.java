// Stand-in for the outside system-model host target (plain, written from its callers).
package model.common;

/** A machine of the configuration. platformId is numeric text: "226" Linux x86-64, "541" Linux ARM 64. */
public class Host extends AbstractBaseTarget {

    public String getHostName() {
        return getAttribute("hostName");
    }

    public void setHostName(String hostName) {
        setAttribute("hostName", hostName);
    }

    public String getNodeName() {
        return getAttribute("nodeName");
    }

    public void setNodeName(String nodeName) {
        setAttribute("nodeName", nodeName);
    }

    public String getPlatformId() {
        return getAttribute("platformId");
    }

    public void setPlatformId(String platformId) {
        setAttribute("platformId", platformId);
    }

    @Override
    public String getDisplayName() {
        return getHostName();
    }
}
