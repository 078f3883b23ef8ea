/*
 * Checks the readmes that oplan writes (HTML and text, apply and rollback, split by host count)
 * and the plan files written through OPlanFacade, each run in a child JVM. samples() builds the
 * sample install once, adds a README to patch 1001 and writes a three-node snapshot. Every child
 * must exit 0. The class's own main is the child for facadeWritesPlanFiles, using the SDK directly
 * instead of the oplan program.
 */
package oracle.oplan.sdk.readme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.SystemInstance;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.core.patch.impl.OPlanCoreIntgFactory;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.OPlanAccess;
import oracle.oplan.sdk.OPlanFacade;
import oracle.oplan.sdk.patch.PatchPackageFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;

/** The readmes written by the oplan program, and the plan files written through OPlanAccess, each in a child JVM. */
class ReadmeFilesTest {

    @TempDir
    static Path tmp;
    /**
     * Both are set once in samples() and shared by all tests.
     */
    static Path patches, snapshot;

    @BeforeAll
    static void samples() throws Exception {
        // Script output is discarded because only its exit code and the files it makes matter.
        Process p = new ProcessBuilder("bash", "samples/make_samples.sh", tmp.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
        patches = tmp.toRealPath().resolve("patches");
        // This README is what the rollback readme frames and copies next to itself.
        Files.writeString(patches.resolve("1001/README.html"), "<p>Read me first.</p>");
        // All three hosts go on every home, cluster and database, so plans have three host groups.
        String hosts = "<hosts>node1 node2 node3</hosts>";
        StringBuilder xml = new StringBuilder("<SystemInstance>");
        for (int i = 1; i <= 3; i++) {
            // All hosts use platform 226.
            xml.append("<Host hostName='node" + i + "' name='node" + i + "' platformId='226'/>");
        }
        xml.append("<OracleHome homeType='CRS' name='OraGI1' owner='grid' path='/u01/grid'>" + hosts + "</OracleHome>")
                .append("<OracleHome homeType='RAC' name='OraDB1' owner='oracle' path='/u01/db'>" + hosts + "</OracleHome>")
                .append("<CRSCluster name='cluster1'>" + hosts + "<home>OraGI1</home></CRSCluster>")
                .append("<RACDatabase name='orcl' databaseName='orcl'>" + hosts + "<home>OraDB1</home></RACDatabase>")
                .append("</SystemInstance>");
        snapshot = Files.writeString(tmp.resolve("three.xml"), xml);
    }

    /** Runs a class's main in a child JVM with ORACLE_HOME set to the sample home; returns its output. */
    static String java(String main, String... args) throws Exception {
        // Uses "java" from PATH, not java.home, and the test classpath.
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("ORACLE_HOME", tmp.resolve("home").toString());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        // Any non-zero exit fails the test, with the child's output as the message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** oplan with the core factory, the log (and readmes) in log; on the snapshot when snap is set. */
    static String oplan(Path log, boolean snap, String... args) throws Exception {
        List<String> a = new ArrayList<String>(Arrays.asList(args));
        // The factory and log folder come after the command's own arguments.
        a.addAll(Arrays.asList("-IntgFactoryClass", OPlanCoreIntgFactory.class.getName(), "-logDir", log.toString()));
        if (snap) {
            // With snap, plans use the three-node snapshot instead of the live sample home.
            a.addAll(Arrays.asList("-X", "ConfigurationSnapshot=" + snapshot));
        }
        return java("oracle.oplan.sdk.oplan.OPlan", a.toArray(new String[0]));
    }

    static String read(Path p) throws Exception {
        return Files.readString(p);
    }

    @Test
    void applyStepsOnLiveSample() throws Exception {
        Path log = tmp.resolve("apply");
        // No snapshot here, so the plan uses the sample home itself.
        String out = oplan(log, false, "generateApplySteps", patches.resolve("3000").toString());
        assertTrue(out.contains("Instructions: " + log.resolve("InstallInstructions_apply.html")), out);
        assertTrue(out.contains("Instructions: " + log.resolve("InstallInstructions_apply.txt")), out);
        String html = read(log.resolve("InstallInstructions_apply.html"));
        assertTrue(html.contains("Steps to apply patch(es) <b><i>3000</i></b> to <b><i>OraGI1"), html);
        // The logo is embedded inline as a base64 PNG.
        assertTrue(html.contains("<img src='data:image/png;base64,iVBOR"));
        assertTrue(html.contains("Patch the homes<font color='orange'> (services limited)"));
        assertTrue(html.contains("opatch napply -phBaseFile"));
        String txt = read(log.resolve("InstallInstructions_apply.txt"));
        assertTrue(txt.contains("Step 3.1: Apply the patches"), txt);
        // The readme shows the MANUAL plan, never the AUTO_PATCH one, whatever order they come in.
        assertTrue(txt.contains("run crsctl stop crs from the bin directory"), txt);
        assertFalse(txt.contains("bin/crsctl stop crs"), txt);
    }

    @Test
    void rollbackStepsOnSnapshot() throws Exception {
        Path log = tmp.resolve("rollback");
        oplan(log, true, "generateRollbackSteps", patches.resolve("1001").toString());
        String html = read(log.resolve("InstallInstructions_rollback.html"));
        assertTrue(html.contains("Steps to roll back patch(es) <b><i>1001</i></b> from <b><i>cluster1"), html);
        assertTrue(html.contains("Patch the homes on <b><i>node3</i></b>"));
        // Spaces may follow the prompt, and the command sits in a code block on the next line.
        assertTrue(html.matches("(?s).*\\[grid@node2\\]\\$ +<br/><div class='codeblock'><code>/u01/grid/OPatch/opatch nrollback -local -id 1001 .*"));
        assertFalse(html.contains("bin/crsctl start crs"));
        // The appendix frames the patch README by name: a copy sits next to the readme.
        assertTrue(html.contains("<iframe src='README.html'"));
        assertTrue(Files.isRegularFile(log.resolve("README.html")));
    }

    @Test
    void bothOperationsWithOptions() throws Exception {
        Path log = Files.createDirectories(tmp.resolve("both"));
        // A stale readme from an earlier run sits in the folder; the output must not list it.
        Files.writeString(log.resolve("InstallInstructions_old.html"), "");
        // One node per readme with three nodes gives three numbered files per operation.
        String out = oplan(log, true, "generateSteps", patches.resolve("1001").toString(), "-NodeNumberPerReadme", "1",
                "-RACPatches", patches.resolve("2000").toString(), "-GIPatches", patches.resolve("1009").toString());
        assertFalse(out.contains("InstallInstructions_old"), out);
        for (String op : new String[] {"apply", "rollback"}) {
            assertTrue(out.contains(log.resolve("InstallInstructions_" + op + ".txt").toString()), out);
            for (int i = 1; i <= 3; i++) {
                String html = read(log.resolve("InstallInstructions_" + op + "_" + i + ".html"));
                assertTrue(html.contains("patch(es) <b><i>1001, 2000, 1009</i></b>"), html);
                assertTrue(html.contains("on <b><i>node" + i + "</i></b>"));
                // i % 3 + 1 names the next node in turn (1 to 2, 2 to 3, 3 to 1), so no file holds
                // a second node.
                assertFalse(html.contains("on <b><i>node" + (i % 3 + 1) + "</i></b>"));
            }
        }
        // When split, no unnumbered HTML readme is written.
        assertFalse(Files.exists(log.resolve("InstallInstructions_apply.html")));
    }

    @Test
    void splitNumberingAndIds() throws Exception {
        Path log = tmp.resolve("split");
        // Two nodes per readme over three nodes gives two files: node1 and node2, then node3.
        oplan(log, true, "generateApplySteps", patches.resolve("3000").toString(), "-NodeNumberPerReadme", "2");
        String first = read(log.resolve("InstallInstructions_apply_1.html"));
        String second = read(log.resolve("InstallInstructions_apply_2.html"));
        assertFalse(Files.exists(log.resolve("InstallInstructions_apply_3.html")));
        assertTrue(first.contains("on <b><i>node2</i></b>") && !first.contains("on <b><i>node3"), first);
        // The host groups of each file are numbered from 1, in the table of contents and the body.
        assertEquals(2, count(second, ">Step 1.1: Prerequisite checks on <b><i>node3</i></b>"), second);
        assertFalse(second.contains("on <b><i>node1"));
        for (String html : new String[] {first, second}) {
            // Every link target must name exactly one id in its file, so ids do not repeat across
            // host groups.
            Matcher m = Pattern.compile("href='#([^']*)'").matcher(html);
            while (m.find()) {
                assertEquals(1, count(html, "id='" + m.group(1) + "'"), m.group(1));
            }
        }
        // No more hosts than that in a file, or a value that is no number: one readme.
        for (String n : new String[] {"3", "x"}) {
            oplan(tmp.resolve("split" + n), true, "generateApplySteps", patches.resolve("3000").toString(),
                    "-NodeNumberPerReadme", n);
            assertTrue(Files.exists(tmp.resolve("split" + n + "/InstallInstructions_apply.html")), n);
        }
    }

    static int count(String text, String part) {
        // Split with limit -1 keeps trailing empty parts, so "abab" split on "b" gives three parts
        // and a count of 2; overlapping matches are not counted.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void facadeWritesPlanFiles() throws Exception {
        Path out = tmp.resolve("facade");
        // Runs this class's main as the child, with snapshot, patch and output folder as
        // arguments.
        java(ReadmeFilesTest.class.getName(), snapshot.toString(), patches.resolve("3000").toString(), out.toString());
        assertTrue(read(out.resolve("plan.html")).contains("Steps to apply patch(es) <b><i>3000</i></b> to <b><i>cluster1"));
        // The embedded logo and configuration image decode to their files, byte for byte.
        Matcher img = Pattern.compile("base64,([^']*)'").matcher(read(out.resolve("plan.html")));
        for (byte[] png : new byte[][] {Files.readAllBytes(Path.of("src/main/resources/oracle/oplan/core/readme/oracle_em_12c_logo.png")),
                Files.readAllBytes(out.resolve("plan_config.png"))}) {
            assertTrue(img.find());
            assertArrayEquals(png, Base64.getDecoder().decode(img.group(1)));
        }
        assertTrue(read(out.resolve("plan.txt")).contains("[oracle@node3]$ /u01/db/OPatch/opatch napply"));
        List<String> steps = Files.readAllLines(out.resolve("plan-steps.txt"));
        // The first diffable line is the PREREQ lsinventory on node1 for the grid home.
        assertEquals("PREREQ / node1 / grid / /u01/grid/OPatch/opatch lsinventory -invPtrLoc /u01/grid/oraInst.loc"
                + " -oh /u01/grid", steps.get(0));
        assertTrue(steps.contains("PATCH / node2 / oracle / echo " + patches.resolve("3000/3002")
                + " > /tmp/OraDB1_oracle_patchList"), steps.toString());
    }

    /** The child of facadeWritesPlanFiles: the SDK example (snapshot, patch dir, output dir). */
    public static void main(String[] a) throws Exception {
        // Builds the bag with one package and marks it primary before handing it to OPlanAccess.
        OPlanCoreIntgFactory factory = new OPlanCoreIntgFactory();
        PatchPackageFactory ppf = PatchPackageFactory.getInstance(factory);
        PatchPackagesBag bag = ppf.getPatchPackageBagInstance();
        bag.add(ppf.getPatchPackageFromDir(new File(a[1])));
        bag.setPrimaryPatchPackage(bag.getBagContents().get(0));
        // The cluster comes from the snapshot file; MANUAL strategy with a rolling in-place apply.
        OPlanAccess access = new OPlanAccess(factory, SystemInstance.readFile(new File(a[0])), DeploymentType.IN_PLACE,
                DeploymentSubType.ROLLING_UPGRADE, Operation.APPLY, Strategy.MANUAL, ExecutionMode.STANDALONE);
        access.setPatches(bag);
        OPlanFacade facade = access.getOplanFacade();
        // The plan must be generated before any of the writers below run.
        facade.generateExecutionPlan();
        File dir = new File(a[2]);
        dir.mkdirs();
        facade.writePlanToHTML(new File(dir, "plan.html"));
        facade.writePlanToText(new File(dir, "plan.txt"));
        facade.writePlanAsDiffableOutput(new File(dir, "plan-steps.txt"));
        // Exits with 0, the code java() requires of the child.
        System.exit(0);
    }
}
