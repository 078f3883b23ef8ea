/*
 * Builds the shared test inputs: an in-memory two-node cluster model and a system patch directory
 * holding only a bundle.xml. cluster() adds the hosts first and then the homes, cluster and
 * database, which all point at the same Host objects. systemPatch() lets callers add attributes
 * such as a platform to the bundle element.
 */
package oracle.oplan.sdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import model.SystemInstance;
import model.common.Host;
import model.common.OracleHome;
import model.db_crs.CRSCluster;
import model.db_crs.RACDatabase;

/** Test fixtures for plans: a two-node cluster and a system patch. */
public class PlanFixtures {

    /** node1, node2 on the given platforms; CRS home /u01/grid (owner grid), RAC home /u01/db (oracle) on both. */
    public static SystemInstance cluster(String platform1, String platform2) {
        // The caller picks each host's platform, so tests can make one node unsupported.
        SystemInstance si = new SystemInstance();
        // Both homes are installed on both hosts; the owners grid and oracle are the users seen in
        // plan steps.
        OracleHome crs = home("OraGI", "/u01/grid", "CRS", "grid");
        OracleHome rac = home("OraDB", "/u01/db", "RAC", "oracle");
        CRSCluster cluster = new CRSCluster();
        cluster.setName("cluster1");
        cluster.setHome(crs);
        RACDatabase db = new RACDatabase();
        db.setName("orcl");
        db.setHome(rac);
        // Exactly two hosts are made, one per platform argument, in order.
        for (String p : new String[] {platform1, platform2}) {
            Host h = new Host();
            // The name comes from the targets added so far: 0 gives node1 and 1 gives node2. This
            // only works because the other targets are added after the loop.
            h.setName("node" + (si.getTargets().size() + 1));
            h.setHostName(h.getName());
            h.setPlatformId(p);
            si.addTarget(h);
            // The same Host object goes into all four host lists, so every entity is spread across
            // both nodes.
            for (List<Host> l : List.of(crs.getHosts(), rac.getHosts(), cluster.getHosts(), db.getHosts())) {
                l.add(h);
            }
        }
        // Targets are added after the hosts so that host numbering stays node1, node2.
        si.addTarget(crs);
        si.addTarget(rac);
        si.addTarget(cluster);
        si.addTarget(db);
        return si;
    }

    /**
     * Builds an OracleHome with no hosts; cluster() fills in its hosts.
     */
    private static OracleHome home(String name, String path, String type, String owner) {
        OracleHome h = new OracleHome();
        h.setName(name);
        h.setPath(path);
        h.setHomeType(type);
        h.setOwner(owner);
        return h;
    }

    /** System patch 3000 in dir (sub-patch 3001 for crs, 3002 for rac_database); extra: more bundle attributes. */
    public static File systemPatch(File dir, String extra) throws IOException {
        // mkdirs lets a caller rewrite the same folder; the bundle.xml below replaces any earlier
        // one.
        dir.mkdirs();
        // Sub-patch 3001 targets crs and 3002 targets rac_database; extra is placed as written
        // inside the bundle tag, and an empty string adds nothing.
        Files.writeString(new File(dir, "bundle.xml").toPath(), "<bundle id=\"3000\" " + extra + ">"
            + "<subpatch location=\"3001\"><target type=\"crs\"/></subpatch>"
            + "<subpatch location=\"3002\"><target type=\"rac_database\"/></subpatch></bundle>");
        return dir;
    }
}
