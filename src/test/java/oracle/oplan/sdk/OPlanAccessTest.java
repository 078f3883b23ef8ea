/*
 * Tests that plans are built through OPlanAccess and OPlanFacade on the two-node cluster from
 * PlanFixtures, using patch directories written into a per-test temp folder. Every access() call
 * clears the thread's OPlan context and points its logs at tmp before it reads the patch, so each
 * plan in a test starts from a fresh OPlan. lines() flattens a plan into one string per step, and
 * most checks compare those strings with the expected command text. The factory field is read each
 * time access() runs, so replacing it part way through a test changes only the plans built after
 * that point.
 */
package oracle.oplan.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.SystemInstance;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.PhaseType;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.core.patch.impl.OPlanCoreIntgFactory;
import oracle.oplan.sdk.automationselection.AutomationSetSelection;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanInternalException;
import oracle.oplan.sdk.patch.PatchPackageFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;
import oracle.oplan.sdk.validation.IsConfigSupported;
import oracle.osysmodel.validation.causes.WrongPlatform;

/** Plans through OPlanAccess and OPlanFacade for a two-node cluster, and the rules they rest on. */
class OPlanAccessTest {

    /**
     * JUnit gives each test its own directory, so patch folders named "3000" or "es1.0" never
     * collide between tests.
     */
    @TempDir
    File tmp;

    /**
     * node1 is on platform "226" and node2 on "541"; plan() and most direct access() calls use
     * this cluster.
     */
    final SystemInstance cluster = PlanFixtures.cluster("226", "541");
    /**
     * This field is not final because automationChoice swaps in a factory whose automation
     * selection returns null; access() reads the field at call time.
     */
    OPlanCoreIntgFactory factory = new OPlanCoreIntgFactory();

    // Held, so they keep the log handlers of the first OPlan when a later one sets up its logs.
    static final List<Logger> LOGGERS = List.of(Logger.getLogger("oracle.oplan"), Logger.getLogger("oracle.osysmodel"),
        Logger.getLogger("model"));

    /**
     * Clears the OPlan thread context after each test, so logs and environment set up by one test
     * do not carry into the next.
     */
    @AfterEach
    void freshOPlan() {
        OPlan.getInstance().cleanupThreadContext();
    }

    /** An access on a fresh OPlan and factory, for the patch at dir. */
    OPlanAccess access(SystemInstance si, File dir, DeploymentType type, DeploymentSubType sub, Operation op,
            Strategy s) throws Exception {
        // Clearing the context first is what lets one test build several accesses (apply, then
        // rollback) with a separate OPlan for each.
        OPlan.getInstance().cleanupThreadContext();
        // Log files go under tmp; applyAndRollbackPlans checks for oplan.log there after the
        // second access.
        OPlan.getInstance().getLogger().setupLogs(tmp.getPath());
        // The bag holds exactly one package, read from dir; setPatches below must run before
        // getOplanFacade, and every caller follows that order.
        PatchPackageFactory pf = PatchPackageFactory.getInstance(factory);
        PatchPackagesBag bag = pf.getPatchPackageBagInstance();
        bag.add(pf.getPatchPackageFromDir(dir));
        OPlanAccess access = new OPlanAccess(factory, si, type, sub, op, s, ExecutionMode.STANDALONE);
        access.setPatches(bag);
        return access;
    }

    /**
     * Shortcut for an in-place apply on the cluster; only the sub-type and strategy vary between
     * callers.
     */
    ExecutionPlan plan(File dir, DeploymentSubType sub, Strategy s) throws Exception {
        return access(cluster, dir, DeploymentType.IN_PLACE, sub, Operation.APPLY, s).getOplanFacade()
            .generateExecutionPlan();
    }

    /** One line per step: "PHASE host user: prompt+command | ...". */
    static List<String> lines(ExecutionPlan plan) {
        // Steps are listed phase by phase in plan order. A step with no commands still gives a
        // line ending in ": ", which is how manual steps appear, for example "PRE_PATCH node1
        // root: ".
        List<String> res = new ArrayList<String>();
        for (ExecutionPhase phase : plan.getExecutionPhase()) {
            for (ExecutionStep step : phase.getExecutionStep()) {
                List<String> cmds = new ArrayList<String>();
                for (ExecutionStep.Command c : step.getCommand()) {
                    // The prompt comes from the command type and the step; the expected strings
                    // show "# " for root shell commands, "$ " for other users and "SQL> " for SQL.
                    cmds.add(c.getType().getPrompt(step) + c.getValue());
                }
                // Multi-command steps are joined with " | ", e.g. the echo into the patch list
                // followed by the napply in one GI step.
                res.add(phase.getPhaseType() + " " + step.getHost().getHostName() + " " + step.getUser().getValue()
                    + ": " + String.join(" | ", cmds));
            }
        }
        return res;
    }

    /** Engineered-system patch 4000 (one sub-patch, for crs) with its own apply automation of the given version. */
    File engineered(String version, String steps) throws Exception {
        // The directory name includes the version, so engineered("1.0") and engineered("0.9") can
        // coexist in one test.
        File dir = new File(tmp, "es" + version);
        new File(dir, "automation").mkdirs();
        // A bundle with id 4000 whose only sub-patch, 4001, targets crs; in the plans this sends
        // opatch actions to the grid home only.
        Files.writeString(new File(dir, "bundle.xml").toPath(), "<bundle id=\"4000\" type=\"engineered\" "
            + "minOPlanVersion=\"12.1\"><subpatch location=\"4001\"><target type=\"crs\"/></subpatch></bundle>");
        // The automation declares IN_PLACE, apply and AUTO_PATCH, and wraps the caller's step XML
        // in a single PATCH phase.
        Files.writeString(new File(dir, "automation/apply.xml").toPath(), "<automation version=\"" + version
            + "\" deploymentType=\"IN_PLACE\" operation=\"apply\" strategy=\"AUTO_PATCH\"><phase type=\"PATCH\">"
            + steps + "</phase></automation>");
        return dir;
    }

    @Test
    void applyAndRollbackPlans() throws Exception {
        // With platform="226" on a 226/541 cluster, isSupported passes; compare
        // unsupportedPlatformFailsValidation, where node2 is 912.
        File patch = PlanFixtures.systemPatch(new File(tmp, "3000"), "platform=\"226\"");
        OPlanAccess access = access(cluster, patch, DeploymentType.IN_PLACE, DeploymentSubType.ROLLING_UPGRADE,
            Operation.APPLY, Strategy.AUTO_PATCH);
        assertTrue(access.isSupported());
        // The relative custom log dir is placed under each home; for the RAC home it becomes
        // /u01/db/log/c, created with mkdir -p before the prereq.
        access.setOptionalParamForPatching(OPlanAccessOptParamKeys.opatchCustomLogDir, "/log/c");
        OPlanFacade facade = access.getOplanFacade();
        // Extra napply options are appended to the end of each napply command, producing "-jre
        // /opt/jre".
        facade.setOPatchNapplyOptions(Map.of("-jre", "/opt/jre"));
        assertNull(OPlan.getInstance().getOPlanEnv().getProperty("ProductFamily"));
        ExecutionPlan plan = facade.generateExecutionPlan();
        List<String> lines = lines(plan);
        // Phases must come in exactly this order, and no other phases may appear.
        assertEquals(List.of("PREREQ", "PRE_PATCH", "PATCH", "POST_PATCH"),
            plan.getExecutionPhase().stream().map(p -> p.getPhaseType().name()).toList());
        // Sub-patch 3002 targets rac_database, so its conflict check runs as oracle against
        // /u01/db on each node.
        assertTrue(lines.contains("PREREQ node2 oracle: $ mkdir -p /u01/db/log/c ; /u01/db/OPatch/opatch prereq "
            + "CheckConflictAgainstOH -ph " + patch + "/3002 -invPtrLoc /u01/db/oraInst.loc -oh /u01/db -customLogDir "
            + "/u01/db/log/c"), lines.toString());
        assertTrue(lines.contains("PRE_PATCH node2 root: # /u01/grid/bin/crsctl stop crs"), lines.toString());
        // The GI sub-patch 3001 is listed in /tmp/OraGI_grid_patchList and applied with
        // -phBaseFile; the double space after -local is part of the expected output.
        assertTrue(lines.contains("PATCH node1 grid: $ echo " + patch + "/3001 > /tmp/OraGI_grid_patchList | $ "
            + "/u01/grid/OPatch/opatch napply -phBaseFile /tmp/OraGI_grid_patchList -local  -invPtrLoc "
            + "/u01/grid/oraInst.loc -oh /u01/grid -jre /opt/jre"), lines.toString());
        // The facade filters the plan it has just generated; there is one PATCH phase, and it
        // holds four steps.
        List<ExecutionPhase> patchPhases = facade.getExecutionPhasesOfType(PhaseType.PATCH);
        assertEquals(1, patchPhases.size());
        assertEquals(4, patchPhases.get(0).getExecutionStep().size());
        // Apply targets are the home names in order, with the GI home before the database home.
        assertEquals(List.of("OraGI", "OraDB"), plan.getApplyTarget().stream().map(t -> t.getValue()).toList());
        File golden = new File(tmp, "plan.txt");
        // Diffable output writes one line per step as "PHASE / host / user / command"; start crs
        // on node1 must be among them.
        facade.writePlanAsDiffableOutput(golden);
        assertTrue(Files.readString(golden.toPath()).contains("POST_PATCH / node1 / root / /u01/grid/bin/crsctl start crs"));

        // A second access in the same test; access() clears the first OPlan's context before this
        // one reads the patch.
        OPlanFacade rollback = access(cluster, patch, DeploymentType.IN_PLACE, DeploymentSubType.ROLLING_UPGRADE,
            Operation.ROLLBACK, Strategy.AUTO_PATCH).getOplanFacade();
        // Rollback options are appended to nrollback just as napply options are appended to
        // napply.
        rollback.setOPatchRollbackOptions(Map.of("-force", "yes"));
        lines = lines(rollback.generateExecutionPlan());
        assertTrue(lines.contains("PATCH node2 oracle: $ /u01/db/OPatch/opatch nrollback -local -id 3002 -invPtrLoc "
            + "/u01/db/oraInst.loc -oh /u01/db -force yes"), lines.toString());
        assertFalse(lines.toString().contains("napply"));
        // This second OPlan of the thread names its log files too.
        assertEquals(new File(tmp, "oplan.log"), OPlan.getInstance().getLogInfo().getLogFile());

        // OPlanFacade built straight from a patch directory and properties needs a clean context
        // too; IntgFactoryClass names the factory class it uses instead of a factory instance.
        OPlan.getInstance().cleanupThreadContext();
        Properties props = new Properties();
        props.setProperty("IntgFactoryClass", OPlanCoreIntgFactory.class.getName());
        lines = lines(new OPlanFacade(patch, cluster, DeploymentType.IN_PLACE, DeploymentSubType.ROLLING_UPGRADE,
            Operation.APPLY, Strategy.AUTO_PATCH, props).generateExecutionPlan());
        assertTrue(lines.contains("PRE_PATCH node1 root: # /u01/grid/bin/crsctl stop crs"), lines.toString());
    }

    @Test
    void unsupportedPlatformFailsValidation() throws Exception {
        // The patch has no platform attribute; only node2's unknown platform 912 makes validation
        // fail.
        File patch = PlanFixtures.systemPatch(new File(tmp, "3000"), "");
        OPlanAccess access = access(PlanFixtures.cluster("226", "912"), patch, DeploymentType.IN_PLACE,
            DeploymentSubType.ROLLING_UPGRADE, Operation.APPLY, Strategy.AUTO_PATCH);
        // isSupported reports failure by throwing; the exception carries the same result object
        // that isConfigSupported returns.
        OPlanAccess.ConfigSupportValidationException e =
            assertThrows(OPlanAccess.ConfigSupportValidationException.class, access::isSupported);
        assertSame(access.isConfigSupported(), e.getConfigSupportResult());
        assertFalse(e.getConfigSupportResult().getResult());
        // Only one cause is reported, because node1 on 226 passes and only node2 fails.
        assertEquals(1, e.getConfigSupportResult().getFailureCauses().size());
        WrongPlatform cause = assertInstanceOf(WrongPlatform.class, e.getConfigSupportResult().getFailureCauses().get(0));
        assertEquals("Host node2 has unsupported platform 912", cause.getMessage());
        // parseWrongPlatformMessage turns the raw cause message into the user-facing sentence that
        // oplan prints, as OPlanStepsTest also checks.
        assertEquals("The platform of host node2 is not supported: [912] Unknown platform.",
            new IsConfigSupported(null, ExecutionMode.STANDALONE).parseWrongPlatformMessage(cause.getMessage()));
        // Generating a plan runs the same validation, so it fails here as well.
        assertThrows(OPlanAccess.ConfigSupportValidationException.class,
            () -> access.getOplanFacade().generateExecutionPlan());
    }

    @Test
    void automationChoice() throws Exception {
        File patch = PlanFixtures.systemPatch(new File(tmp, "3000"), "");
        // Asking for NON_ROLLING_UPGRADE selects an automation of that sub-type, still with four
        // phases.
        ExecutionPlan nonRolling = plan(patch, DeploymentSubType.NON_ROLLING_UPGRADE, Strategy.AUTO_PATCH);
        assertEquals(DeploymentSubType.NON_ROLLING_UPGRADE, nonRolling.getAutomation().getDeploymentSubType());
        assertEquals(4, nonRolling.getExecutionPhase().size());
        // With MANUAL the crs stop step has no command, so its line ends right after the user.
        List<String> manual = lines(plan(patch, DeploymentSubType.ROLLING_UPGRADE, Strategy.MANUAL));
        assertTrue(manual.contains("PRE_PATCH node1 root: "), manual.toString());
        // No automation is available for OUT_OF_PLACE with this patch, so plan generation throws.
        assertThrows(OPlanException.UnSupportedPatchException.class, () -> access(cluster, patch,
            DeploymentType.OUT_OF_PLACE, DeploymentSubType.ROLLING_UPGRADE, Operation.APPLY, Strategy.AUTO_PATCH)
            .getOplanFacade().generateExecutionPlan());
        // One Host-level root step whose single command is "own"; it gives one step per host.
        String own = "<step target=\"Host\" user=\"root\"><commandAction type=\"c\"><command>own</command>"
            + "</commandAction></step>";
        // At version 1.0 the patch's own automation is used, giving exactly the two "own" steps.
        ExecutionPlan same = plan(engineered("1.0", own), DeploymentSubType.ROLLING_UPGRADE, Strategy.AUTO_PATCH);
        assertEquals(List.of("PATCH node1 root: # own", "PATCH node2 root: # own"), lines(same));
        // At version 0.9 the plan uses an automation of version 1.0 instead of the patch's own.
        ExecutionPlan lower = plan(engineered("0.9", own), DeploymentSubType.ROLLING_UPGRADE, Strategy.AUTO_PATCH);
        assertEquals("1.0", lower.getAutomation().getVersion());
        // A factory whose library gives no list: the patch's own automation.
        factory = new OPlanCoreIntgFactory() {
            @Override
            public AutomationSetSelection getAutomationSetSelection() {
                return new AutomationSetSelection() {
                    @Override
                    public List<URL> selectAutomationSetForPatches() {
                        return null;
                    }
                };
            }
        };
        assertEquals("0.9", plan(engineered("0.9", own), DeploymentSubType.ROLLING_UPGRADE, Strategy.AUTO_PATCH)
            .getAutomation().getVersion());
    }

    @Test
    void targetsAndCommandsPerActionType() throws Exception {
        // One engineered automation with one step of each target and action type; the expected
        // list below traces how each one expands.
        File patch = engineered("2.0", "<step target=\"CRSCluster\" user=\"root\"><commandAction type=\"c\">"
            + "<command>%OracleHome.path%/bin/crsctl check cluster</command></commandAction></step>"
            + "<step target=\"Host\" homeType=\"RAC\" user=\"owner\"><commandAction type=\"c\">"
            + "<command>echo %Host.hostName% %OracleHome.path% %Host.none%</command></commandAction></step>"
            + "<step target=\"RACDatabase\" user=\"owner\"><sqlCommand type=\"s\"><sql>select '%RACDatabase.name%'"
            + "</sql></sqlCommand></step>"
            + "<step target=\"OracleHome\" homeType=\"SIDB\" user=\"owner\"><manualAction type=\"m\"/></step>"
            + "<step target=\"OracleHome\" homeType=\"rac\" user=\"root\"><manualAction type=\"m\"/></step>"
            + "<step target=\"OracleHome\" user=\"owner\"><opatchAction type=\"rollback\"/></step>");
        // CRSCluster gives one step on node1, with %OracleHome.path% set to /u01/grid. Host with
        // homeType RAC gives a step per node as the RAC owner, and the unknown %Host.none% is left
        // as written. RACDatabase gives one SQL step on node1. The SIDB step gives nothing, while
        // lower-case "rac" still matches and gives root manual steps. The rollback opatch action
        // reaches only the grid home, since 4001 targets crs.
        assertEquals(List.of("PATCH node1 root: # /u01/grid/bin/crsctl check cluster",
            "PATCH node1 oracle: $ echo node1 /u01/db %Host.none%", "PATCH node2 oracle: $ echo node2 /u01/db %Host.none%",
            "PATCH node1 oracle: SQL> select 'orcl'", "PATCH node1 root: ", "PATCH node2 root: ",
            "PATCH node1 grid: $ /u01/grid/OPatch/opatch nrollback -local -id 4001 -invPtrLoc /u01/grid/oraInst.loc -oh /u01/grid",
            "PATCH node2 grid: $ /u01/grid/OPatch/opatch nrollback -local -id 4001 -invPtrLoc /u01/grid/oraInst.loc -oh /u01/grid"),
            lines(plan(patch, DeploymentSubType.ROLLING_UPGRADE, Strategy.AUTO_PATCH)));
        // An opatch action type the planner does not know ends plan generation with
        // OPlanInternalException, not a partial plan.
        File unknown = engineered("3.0", "<step target=\"OracleHome\" user=\"owner\"><opatchAction type=\"frob\"/></step>");
        assertThrows(OPlanInternalException.class, () -> plan(unknown, DeploymentSubType.ROLLING_UPGRADE, Strategy.AUTO_PATCH));
    }
}
