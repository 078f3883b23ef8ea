/*
 * Runs oplan in a child JVM on a snapshot of the PlanFixtures cluster and checks the readmes it
 * writes or the errors it prints. oplan() builds a fresh snapshot and patch for each call and
 * stores the child's output in out for the assertions. Step files are read back from the log
 * directory inside tmp.
 */
package oracle.oplan.sdk.oplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.oplan.core.patch.impl.OPlanCoreIntgFactory;
import oracle.oplan.sdk.PlanFixtures;

/** oplan on a two-node cluster snapshot, in a child JVM: apply and rollback steps, unsupported platforms. */
class OPlanStepsTest {

    @TempDir
    File tmp;

    /**
     * Output of the last oplan() run; tests pass it as the assertion message.
     */
    String out;

    /** Runs oplan with the given command and patch on a snapshot of the cluster; returns its exit code. */
    int oplan(String command, String patchAttrs, String platform2) throws Exception {
        // The snapshot file name carries node2's platform, so runs with different clusters write
        // different files.
        File snapshot = new File(tmp, "snap" + platform2 + ".xml");
        // node1 is always on "226"; only node2's platform varies.
        PlanFixtures.cluster("226", platform2).writeFile(snapshot);
        // Every call rewrites the same 3000 folder with the given bundle attributes.
        File patch = PlanFixtures.systemPatch(new File(tmp, "3000"), patchAttrs);
        List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), OPlan.class.getName(), command, patch.getPath(),
            "-IntgFactoryClass", OPlanCoreIntgFactory.class.getName(), "-logDir", new File(tmp, "log").getPath(),
            "-X", "ConfigurationSnapshot=" + snapshot));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // ORACLE_HOME points at tmp, which holds no install; the cluster comes from the snapshot.
        pb.environment().put("ORACLE_HOME", tmp.getPath());
        Process p = pb.start();
        // Output is read fully before waitFor so the child never blocks writing.
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    String readme(String name) throws Exception {
        // Readmes are named InstallInstructions_<operation>.txt inside the -logDir folder.
        return Files.readString(new File(tmp, "log/InstallInstructions_" + name + ".txt").toPath());
    }

    @Test
    void applyAndRollbackSteps() throws Exception {
        // generateSteps writes both the apply and the rollback readme in one run.
        assertEquals(0, oplan("generateSteps", "platform=\"226\"", "541"), out);
        String apply = readme("apply");
        assertTrue(apply.contains("As root, run crsctl stop crs"), apply);
        // The patch list file is named after the home and its owner, here OraDB and oracle.
        assertTrue(apply.contains("[oracle@node2]$ /u01/db/OPatch/opatch napply -phBaseFile /tmp/OraDB_oracle_patchList"),
            apply);
        assertTrue(apply.contains("[grid@node1]$ echo " + tmp + "/3000/3001 > /tmp/OraGI_grid_patchList"), apply);
        String rollback = readme("rollback");
        assertTrue(rollback.contains("[grid@node2]$ /u01/grid/OPatch/opatch nrollback -local -id 3001"), rollback);
        assertTrue(rollback.contains("As root, run crsctl start crs"), rollback);
    }

    @Test
    void unsupportedPlatforms() throws Exception {
        // An unknown platform on node2 gives exit 20, and the message lists known platforms,
        // including the line for 541.
        assertEquals(20, oplan("generateApplySteps", "", "912"), out);
        assertTrue(out.contains("The platform of host node2 is not supported: [912] Unknown platform."), out);
        assertTrue(out.contains("[541]\tLinux ARM 64"), out);
        // A patch for 541 fails on node1, which runs 226, also with exit 20.
        assertEquals(20, oplan("generateApplySteps", "platform=\"541\"", "541"), out);
        assertTrue(out.contains("Patch 3000 is for platform 541, but host node1 runs on platform 226."), out);
    }
}
