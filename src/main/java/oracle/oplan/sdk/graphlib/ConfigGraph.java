package oracle.oplan.sdk.graphlib;

import java.util.List;

import model.SystemInstance;
import model.common.AbstractBaseTarget;
import model.common.Host;
import model.db_crs.CRSCluster;

/**
 * The configuration seen from the host OPlan runs on.
 */
public class ConfigGraph {

    private final SystemInstance systemInstance;
    private final Host localHost;

    public ConfigGraph(SystemInstance systemInstance, Host localHost) {
        this.systemInstance = systemInstance;
        this.localHost = localHost;
    }

    /** The cluster if there is one, else the local host (the first host when it is not known). */
    public AbstractBaseTarget getRootVertex() {
        List<CRSCluster> clusters = getTargets(CRSCluster.class);
        if (!clusters.isEmpty()) {
            return clusters.get(0);
        }
        if (localHost != null) {
            return localHost;
        }
        List<Host> hosts = getTargets(Host.class);
        return hosts.isEmpty() ? null : hosts.get(0);
    }

    public SystemInstance getSystemInstance() {
        return systemInstance;
    }

    /** May be null when the local host is not known. */
    public Host getLocalHost() {
        return localHost;
    }

    public <T extends AbstractBaseTarget> List<T> getTargets(Class<T> type) {
        return systemInstance.getTargets(type);
    }
}
