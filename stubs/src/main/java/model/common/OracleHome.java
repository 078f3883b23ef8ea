// Stand-in for the outside system-model home target (plain, written from its callers).
package model.common;

import java.util.ArrayList;
import java.util.List;

/** An installed home: name = the inventory home name; homeType "CRS", "RAC" or "SIDB". */
public class OracleHome extends AbstractBaseTarget {

    private final List<Host> hosts = new ArrayList<>();

    public String getPath() {
        return getAttribute("path");
    }

    public void setPath(String path) {
        setAttribute("path", path);
    }

    public String getHomeType() {
        return getAttribute("homeType");
    }

    public void setHomeType(String homeType) {
        setAttribute("homeType", homeType);
    }

    public String getOwner() {
        return getAttribute("owner");
    }

    public void setOwner(String owner) {
        setAttribute("owner", owner);
    }

    /** The hosts the home is installed on (live list). */
    public List<Host> getHosts() {
        return hosts;
    }
}
