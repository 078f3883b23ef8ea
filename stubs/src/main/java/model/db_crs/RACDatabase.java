// Stand-in for the outside system-model cluster database target (plain, written from its callers).
package model.db_crs;

import java.util.ArrayList;
import java.util.List;

import model.common.AbstractBaseTarget;
import model.common.Host;
import model.common.OracleHome;

/** A cluster database (its name is an attribute): its home and the hosts it runs on. */
public class RACDatabase extends AbstractBaseTarget {

    private final List<Host> hosts = new ArrayList<>();
    private OracleHome home;

    public List<Host> getHosts() {
        return hosts;
    }

    public OracleHome getHome() {
        return home;
    }

    public void setHome(OracleHome home) {
        this.home = home;
    }
}
