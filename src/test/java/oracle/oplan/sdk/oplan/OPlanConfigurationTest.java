/*
 * Runs the configuration commands of oplan (saving a snapshot, comparing configurations,
 * generating steps from a snapshot) as child JVMs against a sample install built once for the
 * class. Each run sets ORACLE_HOME and the core factory, and the tests check the printed text and
 * the exit code: 0 on success, 20 when the configuration cannot be collected or read, and 100 when
 * an exception reaches main. All tests share one directory, so each one writes under its own file
 * names.
 */
package oracle.oplan.sdk.oplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration side of oplan, run as a user runs it, on the sample install. */
class OPlanConfigurationTest {

    @TempDir
    static Path dir;
    static String home;

    @BeforeAll
    static void sample() throws Exception {
        // The sample script must finish with exit 0 before any test runs.
        assertEquals(0, new ProcessBuilder("bash", "samples/make_samples.sh", dir.toString()).start().waitFor());
        // The real path is used because snapshot text is compared with this exact path string.
        home = dir.resolve("home").toRealPath().toString();
    }

    /** Output of OPlan.main in a child JVM (it calls System.exit), ending in "exit=<code>". */
    static String oplan(String oracleHome, String... args) throws Exception {
        // The child uses the test's own java executable and classpath, so it runs the same oplan
        // classes.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), OPlan.class.getName()));
        cmd.addAll(List.of(args));
        // The factory flag goes after the caller's arguments.
        cmd.addAll(List.of("-IntgFactoryClass", "oracle.oplan.core.patch.impl.OPlanCoreIntgFactory"));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("ORACLE_HOME", oracleHome);
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        return out + "exit=" + p.waitFor();
    }

    static Path save(String name) throws Exception {
        Path xml = dir.resolve(name);
        String out = oplan(home, "saveConfigurationSnapshot", xml.toString());
        // Fails unless the save both reports the path and exits 0.
        assertTrue(out.contains("Wrote the configuration to " + xml) && out.endsWith("exit=0"), out);
        return xml;
    }

    @Test
    void saveConfigurationSnapshot() throws Exception {
        Path xml = save("saved.xml");
        String snap = Files.readString(xml);
        // (?s) lets . match newlines, and the greedy leading .* makes this capture the hostName of
        // the last Host element in the snapshot.
        String host = snap.replaceAll("(?s).*<Host hostName=\"([^\"]*)\".*", "$1");
        assertTrue(snap.contains("<OracleHome homeType=\"CRS\" name=\"OraGI1\"") && snap.contains("path=\"" + home + "\""), snap);
        // The exact layout, with a newline and a four-space indent, is part of what is checked.
        assertTrue(snap.contains("<CRSCluster name=\"OraGI1\">\n    <hosts>" + host + "</hosts>\n    <home>OraGI1</home>"), snap);
        // Saving again onto an existing file is refused with usage text, and the file must stay
        // byte for byte the same.
        String again = oplan(home, "saveConfigurationSnapshot", xml.toString());
        assertTrue(again.contains("already exists: " + xml) && again.contains("usage: oplan"), again);
        assertEquals(snap, Files.readString(xml));
    }

    @Test
    void configurationCompare() throws Exception {
        String a = save("a.xml").toString();
        Path b = dir.resolve("b.xml");
        Files.writeString(b, Files.readString(Path.of(a)));
        // With one file, the snapshot is compared with the configuration collected from
        // ORACLE_HOME.
        assertTrue(oplan(home, "configurationCompare", a, b.toString()).contains("The two configurations are the same."));
        assertTrue(oplan(home, "configurationCompare", a).contains("The two configurations are the same."));
        // Changing one home type is enough to make the configurations differ; a difference still
        // exits 0.
        Files.writeString(b, Files.readString(b).replace("homeType=\"CRS\"", "homeType=\"RAC\""));
        String diff = oplan(home, "configurationCompare", a, b.toString());
        assertTrue(diff.contains("The two configurations are different.") && diff.endsWith("exit=0"), diff);
        // The changed file alone also differs from the live configuration.
        assertTrue(oplan(home, "configurationCompare", b.toString()).contains("are different."));
    }

    @Test
    void generateApplyStepsFromSnapshot() throws Exception {
        Path xml = save("live.xml");
        String host = Files.readString(xml).replaceAll("(?s).*<Host hostName=\"([^\"]*)\".*", "$1");
        // The host name is replaced in attributes and in element text, so only the snapshot can
        // supply "snaphost" in the steps.
        Files.writeString(xml, Files.readString(xml).replace('"' + host + '"', "\"snaphost\"").replace(">" + host + "<", ">snaphost<"));
        Path logs = dir.resolve("logs");
        String out = oplan(home, "generateApplySteps", dir.resolve("patches/3000").toString(),
            "-X", "ConfigurationSnapshot=" + xml, "-logDir", logs.toString());
        assertTrue(out.endsWith("exit=0"), out);
        String steps = Files.readString(logs.resolve("InstallInstructions_apply.txt"));
        // Steps use the snapshot's host and never the live one, which shows the snapshot replaced
        // collection.
        assertTrue(steps.contains("@snaphost]# " + home + "/OPatch/opatch napply") && !steps.contains("@" + host + "]"), steps);
    }

    @Test
    void missingOrUnreadableConfiguration() throws Exception {
        // Cases: a missing snapshot, a truncated XML, a home with no oraInst.loc, and a file path
        // whose parent does not exist.
        String a = save("ok.xml").toString(), missing = dir.resolve("missing.xml").toString();
        Path bad = Files.writeString(dir.resolve("bad.xml"), "<SystemInstance>");
        String noHome = dir.resolve("nohome").toString(), patch = dir.resolve("patches/3000").toString();
        String out = oplan(home, "configurationCompare", missing);
        // An unreadable snapshot is a configuration error with exit 20; with one argument the live
        // home is never reached.
        assertTrue(out.contains("Could not collect the configuration: Cannot read the configuration snapshot " + missing)
            && out.endsWith("exit=20"), out);
        // A good first snapshot does not rescue a bad second one.
        out = oplan(noHome, "configurationCompare", a, bad.toString());
        assertTrue(out.contains("Could not collect the configuration: Cannot read the configuration snapshot " + bad)
            && out.endsWith("exit=20"), out);
        // Without a snapshot the live home is read, and the missing oraInst.loc fails with exit
        // 20.
        out = oplan(noHome, "generateApplySteps", patch);
        assertTrue(out.contains("Could not collect the configuration: Cannot read " + noHome + "/oraInst.loc")
            && out.endsWith("exit=20"), out);
        // A ConfigurationSnapshot option naming a missing file is checked and reported on its own
        // terms, also with exit 20.
        out = oplan(home, "generateApplySteps", patch, "-X", "ConfigurationSnapshot=" + missing);
        assertTrue(out.contains("The file given by ConfigurationSnapshot does not exist: " + missing)
            && out.endsWith("exit=20"), out);
        // The snapshot save passes a driver failure to main's last resort.
        out = oplan(noHome, "saveConfigurationSnapshot", dir.resolve("x.xml").toString());
        // The save leaves no file behind when collection fails.
        assertTrue(out.contains("Caught exception: Cannot read " + noHome + "/oraInst.loc") && out.endsWith("exit=100"), out);
        assertTrue(Files.notExists(dir.resolve("x.xml")));
        // A snapshot that cannot be written is no success.
        out = oplan(home, "saveConfigurationSnapshot", dir.resolve("nodir/x.xml").toString());
        assertTrue(out.contains("Caught exception: " + dir.resolve("nodir/x.xml")) && !out.contains("Wrote")
            && out.endsWith("exit=100"), out);
    }
}
