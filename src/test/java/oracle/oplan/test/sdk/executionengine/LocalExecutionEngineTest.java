/*
 * Runs LocalExecutionEngine on plans built in memory, where each step is a shell command run on
 * this host. The tests check the status XML the engine writes as it goes, resuming from a failed
 * status file, the skip rules and how commands are wrapped. The helpers build phases and steps in
 * call order. statuses() reduces a status file to one letter per element, so a whole run can be
 * compared as a string. Every test needs root: BeforeAll skips the class otherwise.
 */
package oracle.oplan.test.sdk.executionengine;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.common.Host;
import oracle.opatch.system.automation.jaxb.*;
import oracle.oplan.sdk.exec.api.*;
import oracle.oplan.sdk.exec.api.ExecutionPhase.PhaseType;
import oracle.oplan.sdk.oplan.OPlan;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Execute and resume of the local engine, then its skip rules, resume's refusals and command wrapping. */
class LocalExecutionEngineTest {
    /**
     * The non-root step owner used by the last test; that test creates the user when it is
     * missing.
     */
    static final String OWNER = "oplantest";

    /**
     * Each test gets a new directory, so the directories its mkdir commands create start out
     * absent.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void asRoot() {
        // This is an assumption, so the tests are reported as skipped rather than failed when the
        // user is not root.
        assumeTrue("root".equals(System.getProperty("user.name")), "the engine runs as root only");
    }

    /**
     * The phase is appended to the plan, so phases run in the order phase() is called.
     */
    static ExecutionPhase phase(ExecutionPlan plan, PhaseType type) {
        ExecutionPhase p = new ExecutionPhase();
        p.setPhaseType(type);
        plan.getExecutionPhase().add(p);
        return p;
    }

    /** A step of the given phase; host null means this host. */
    static ExecutionStep step(ExecutionPhase phase, String host, String user, ActionType action, String... commands) {
        ExecutionStep s = new ExecutionStep();
        Host h = new Host();
        // Passing null gives the engine's own local host name, so the step counts as belonging to
        // this host; name and hostName are set to the same value.
        h.setName(host == null ? LocalExecutionEngine.localHost.getHostName() : host);
        h.setHostName(h.getName());
        s.setHost(h);
        s.setUser(new User(user));
        // With no action the step has no automation step, and the skip rules never skip it.
        if (action != null) {
            Step a = new Step();
            a.setAction(action);
            s.setAutomationStep(a);
        }
        for (String c : commands) {
            s.getCommand().add(new ExecutionStep.Command(c, ExecutionStep.Command.CommandType.SHELL));
        }
        // A null phase gives a free-standing step, which the skip-rule test uses.
        if (phase != null) {
            phase.getExecutionStep().add(s);
        }
        return s;
    }

    /**
     * Returns the same object, so an action can be typed inline where a step is built.
     */
    static <A extends ActionType> A action(A a, String type) {
        a.setType(type);
        return a;
    }

    /**
     * mkdir fails when the directory already exists, and several tests rely on this to make a
     * rerun fail.
     */
    String mkdir(String name) {
        return "mkdir " + dir.resolve(name);
    }

    /** The status attributes in document order: S success, F fail, - start. */
    static String statuses(File f) throws Exception {
        // Each status attribute maps to its first letter, except START, which maps to '-'. For
        // example, SUCCESS, FAIL and START give "SF-".
        Matcher m = Pattern.compile("status=\"(\\w+)\"").matcher(Files.readString(f.toPath()));
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            b.append(m.group(1).equals("START") ? '-' : m.group(1).charAt(0));
        }
        return b.toString();
    }

    @Test
    void executeRunsThisHostsStepsAndWritesStatusAfterEach() throws Exception {
        ExecutionPlan plan = new ExecutionPlan();
        // The target h and the APPLY operation name the default status file
        // oplan_execution_h_APPLY.xml under logDir.
        plan.getApplyTarget().add(new Target("h"));
        plan.setAutomation(new Automation());
        plan.getAutomation().setOperation(Operation.APPLY);
        ExecutionPhase prereq = phase(plan, PhaseType.PREREQ);
        step(prereq, null, "root", null, mkdir("a"));
        // A step for another host; the engine must neither run it nor write it.
        step(prereq, "elsewhere", "root", null, mkdir("other"));
        // The next three steps run false, which would fail the plan if executed; CRSSkipRule skips
        // all three (opatch lsinventory, command CopyHome, manual StopCRS).
        step(prereq, null, "root", action(new OpatchAction(), "lsinventory"), "false");
        step(prereq, null, "root", action(new CommandAction(), "CopyHome"), "false");
        step(prereq, null, "root", action(new ManualAction(), "StopCRS"), "false");
        File status = dir.resolve("oplan_execution_h_" + Operation.APPLY + ".xml").toFile();
        // Copying the status file while this step runs captures how the file looked before the
        // PATCH phase was written.
        step(phase(plan, PhaseType.PATCH), null, "root", null, "cp " + status + " " + dir.resolve("mid.xml"));

        LocalExecutionEngine engine = new LocalExecutionEngine(new CRSSkipRule());
        // The property is removed in finally so later tests do not write their logs here.
        OPlan.getInstance().getOPlanEnv().setProperty("logDir", dir.toString());
        try {
            assertTrue(engine.execute(plan));
        } finally {
            OPlan.getInstance().getOPlanEnv().getProperties().remove("logDir");
        }
        assertEquals(status, engine.getExecutionXmlFile());
        assertTrue(Files.isDirectory(dir.resolve("a")));
        assertFalse(Files.exists(dir.resolve("other")));
        // plan, PREREQ, its one written step, PATCH, its step; skipped and other host's steps are left out
        assertEquals("SSSSS", statuses(status));
        assertFalse(Files.readString(status.toPath()).contains("elsewhere"));
        // Must not throw for the file this run wrote.
        engine.validateExecutionXmlFile(status);
        // the copy made by the last step shows the file as written after the first phase
        assertEquals("-SS", statuses(dir.resolve("mid.xml").toFile()));

        // a later run (it fails: the directory is there) does not write to this run's log
        File log = dir.resolve("oplan_execution_h_" + Operation.APPLY + ".log").toFile();
        long logSize = log.length();
        // Given its own status file, this run fails on the existing directory a and leaves the
        // first log the same size.
        assertFalse(engine.execute(plan, dir.resolve("again.xml").toFile()));
        assertEquals(logSize, log.length());
        // a status not yet set reads back as not set
        File unset = Files.writeString(dir.resolve("unset.xml"), IOUtils.convertPlanToXML(new ExecutionPlan())).toFile();
        assertNull(IOUtils.readExecutionPlan(unset).getStatus());
    }

    @Test
    void failedPlanResumesFromItsFirstFailedStep() throws Exception {
        ExecutionPlan plan = new ExecutionPlan();
        plan.getApplyTarget().add(new Target("h"));
        ExecutionPhase prereq = phase(plan, PhaseType.PREREQ);
        step(prereq, null, "root", null, mkdir("s0"));
        // more output than a pipe holds
        step(prereq, null, "root", null, "head -c 1000000 /dev/zero");
        ExecutionPhase patch = phase(plan, PhaseType.PATCH);
        step(patch, null, "root", null, mkdir("s1"));
        // The parent directory gone does not exist, so this step fails and the plan stops here.
        step(patch, null, "root", null, mkdir("gone/s2"));
        step(patch, null, "root", null, mkdir("s3"));
        step(phase(plan, PhaseType.POST_PATCH), null, "root", null, mkdir("s4"));
        File status = dir.resolve("status.xml").toFile();

        LocalExecutionEngine engine = new LocalExecutionEngine(new SkipRule());
        assertFalse(assertTimeoutPreemptively(Duration.ofMinutes(1), () -> engine.execute(plan, status)));
        // plan, PREREQ, s0, head, PATCH, s1, s2, s3, POST_PATCH, s4
        assertEquals("FSSSFSF---", statuses(status));
        assertFalse(Files.exists(dir.resolve("s3")));

        // With gone present, s2 can succeed when the plan is resumed.
        Files.createDirectory(dir.resolve("gone"));
        // s0 and s1 rerun would fail on their existing directories
        assertTrue(engine.resume(status));
        assertEquals("SSSSSSSSSS", statuses(status));
        assertTrue(Files.isDirectory(dir.resolve("s4")));
    }

    @Test
    void resumeRefusesBadFileAndLeavesFinishedPlan() throws Exception {
        // %s sets the plan status, and %<s reuses the same value for the phase and for the one
        // step on this host.
        String xml = "<ExecutionPlan xmlns=\"http://oracle.com/schema/opatch/ExecutionPlan\" applyTarget=\"h\" status=\"%s\">"
            + "<ExecutionPhase phaseType=\"PATCH\" status=\"%<s\"><ExecutionStep user=\"root\" host=\""
            + LocalExecutionEngine.localHost.getHostName() + "\" status=\"%<s\"><Command type=\"SHELL\" value=\""
            + mkdir("x") + "\"/></ExecutionStep></ExecutionPhase></ExecutionPlan>";
        File status = dir.resolve("status.xml").toFile();
        LocalExecutionEngine engine = new LocalExecutionEngine(new SkipRule());
        Files.writeString(status.toPath(), String.format(xml, "DONE"));
        // DONE is not an accepted status, so resume throws.
        assertThrows(RuntimeException.class, () -> engine.resume(status));
        // A plan without applyTarget is refused as well.
        Files.writeString(status.toPath(), String.format(xml, "SUCCESS").replace(" applyTarget=\"h\"", ""));
        assertThrows(RuntimeException.class, () -> engine.resume(status));
        Files.writeString(status.toPath(), String.format(xml, "SUCCESS"));
        // Every element is already SUCCESS, so resume returns true without running anything, and x
        // is never created.
        assertTrue(engine.resume(status));
        assertFalse(Files.exists(dir.resolve("x")));
    }

    @Test
    void skipRules() {
        SkipRule base = new SkipRule();
        SkipRule crs = new CRSSkipRule();
        // Both rules skip a manual StopCRS step, and neither skips a step without an action or a
        // rootcrs command.
        for (SkipRule r : new SkipRule[] { base, crs }) {
            assertTrue(r.skipStep(step(null, null, "root", action(new ManualAction(), "StopCRS"))));
            assertFalse(r.skipStep(step(null, null, "root", null)));
            assertFalse(r.skipStep(step(null, null, "root", action(new CommandAction(), "rootcrs"))));
        }
        // Only the CRS rule skips these types, and only on command actions: the same type on an
        // opatch action still runs, so the rule checks the action's class as well as its type.
        for (String t : new String[] { "ConfigureOCM", "CopyHome", "CopyPatch", "SqlPatchRollback", "SqlPatchApply" }) {
            assertTrue(crs.skipStep(step(null, null, "root", action(new CommandAction(), t))), t);
            assertFalse(base.skipStep(step(null, null, "root", action(new CommandAction(), t))), t);
            assertFalse(crs.skipStep(step(null, null, "root", action(new OpatchAction(), t))), t);
        }
        // These types are skipped only as opatch actions.
        for (String t : new String[] { "lsinventory", "lsinventorygrepforpatches" }) {
            assertTrue(crs.skipStep(step(null, null, "root", action(new OpatchAction(), t))), t);
            assertFalse(crs.skipStep(step(null, null, "root", action(new CommandAction(), t))), t);
        }
        assertFalse(crs.skipStep(step(null, null, "root", action(new OpatchAction(), "apply"))));
    }

    @Test
    void commandsWithAssignmentRunThroughBashAndOwnersThroughSu() throws Exception {
        // id exits non-zero for an unknown user; useradd -M then adds the user without creating a
        // home directory.
        if (new ProcessBuilder("id", OWNER).start().waitFor() != 0) {
            assertEquals(0, new ProcessBuilder("useradd", "-M", OWNER).inheritIO().start().waitFor());
        }
        // The directory is opened to all users so that the OWNER step can create a file in it.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        ExecutionPlan plan = new ExecutionPlan();
        ExecutionPhase patch = phase(plan, PhaseType.PATCH);
        // An assignment in a single-quoted command; the assert below shows it rewritten in place
        // to bashCommand -c '…', with the inner single quotes changed to double quotes.
        ExecutionStep quoted = step(patch, null, "root", null, "A='x y'; test \"$A\" = \"x y\" && " + mkdir("bash"));
        // Runs as OWNER; the file u ends up owned by OWNER, and its name comes from the shell
        // expanding $V.
        step(patch, null, OWNER, null, "V=u; touch " + dir + "/$V");
        // The run must still succeed, creating r and no entry named -nonrolling.
        step(patch, null, "root", action(new CommandAction(), "rootcrs"), mkdir("r") + " -nonrolling");

        assertTrue(new LocalExecutionEngine(new SkipRule()).execute(plan, dir.resolve("status.xml").toFile()));
        assertEquals(LocalExecutionEngine.bashCommand + " -c 'A=\"x y\"; test \"$A\" = \"x y\" && " + mkdir("bash") + "'",
            quoted.getCommand().get(0).getValue());
        assertTrue(Files.isDirectory(dir.resolve("bash")));
        assertEquals(OWNER, Files.getOwner(dir.resolve("u")).getName());
        assertTrue(Files.isDirectory(dir.resolve("r")));
        assertFalse(Files.exists(dir.resolve("-nonrolling")));
    }
}
