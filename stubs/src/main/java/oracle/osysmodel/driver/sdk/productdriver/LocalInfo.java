// Stand-in for the outside local-host information (plain, written from its callers).
package oracle.osysmodel.driver.sdk.productdriver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import model.SystemInstance;
import model.common.Host;

/** The host of the configuration that this program runs on. */
public class LocalInfo {

    private final Host localHost;

    public LocalInfo(Host localHost) {
        this.localHost = localHost;
    }

    public Host getLocalHost() {
        return localHost;
    }

    public String getLocalHostName() {
        return localHost.getHostName();
    }

    /** The Host named like this machine (short names, any case), else the first Host; null if none. */
    public static LocalInfo getLocalInfoFromSystemInstance(SystemInstance si) {
        List<Host> hosts = si.getTargets(Host.class);
        if (hosts.isEmpty()) {
            return null;
        }
        String me = shortName(thisHostName());
        for (Host h : hosts) {
            if (h.getHostName() != null && shortName(h.getHostName()).equalsIgnoreCase(me)) {
                return new LocalInfo(h);
            }
        }
        return new LocalInfo(hosts.get(0));
    }

    /** This machine's host name ("localhost" if it cannot be found). */
    static String thisHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    private static String shortName(String host) {
        int dot = host.indexOf('.');
        return dot > 0 ? host.substring(0, dot) : host;
    }
}
