/*
 * Builds a two-node cluster model in memory, wraps a patch directory in an OPlanAccess and prints
 * the execution plans that OPlan generates for it. Each scenario calls access() for a fresh
 * OPlanAccess, whose facade gives the plan that print() lists. The scenarios are rolling apply and
 * rollback of patch 3000, a non-rolling request, an engineered-system patch written to disk here,
 * and hosts on a platform that fails validation.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import model.SystemInstance;
import model.common.Host;
import model.common.OracleHome;
import model.db_crs.CRSCluster;
import model.db_crs.RACDatabase;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.PhaseType;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.core.patch.impl.OPlanCoreIntgFactory;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.OPlanAccess;
import oracle.oplan.sdk.OPlanAccessOptParamKeys;
import oracle.oplan.sdk.OPlanFacade;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.patch.PatchPackageFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;

/**
 * SDK example: plans for a system patch on a two-node cluster. Argument: a dir made by samples/make_samples.sh
 * (it uses patches/3000 and writes an engineered-system patch to patches/4000).
 */
public class PlanExample {

    /**
     * Shared by every access() call and by PatchPackageFactory.getInstance, so all the scenarios
     * before the last one use this single factory instance.
     */
    static OPlanIntgFactory factory = new OPlanCoreIntgFactory();

    public static void main(String[] args) throws Exception {
        File patches = new File(args[0], "patches");
        // The platform id given here is set on both hosts, so validation runs against that
        // platform for this model.
        SystemInstance si = cluster("226");
        // 1. apply and rollback of system patch 3000 (sub-patches for crs and rac_database)
        OPlanAccess access = access(si, new File(patches, "3000"), DeploymentSubType.ROLLING_UPGRADE, Operation.APPLY);
        // Only reports support; the plan is generated afterwards from the same access object.
        System.out.println("supported: " + access.isSupported());
        // Set on the access before its facade is fetched, so the facade created next can use the
        // custom log directory.
        access.setOptionalParamForPatching(OPlanAccessOptParamKeys.opatchCustomLogDir, "/cfgtoollogs/custom");
        OPlanFacade facade = access.getOplanFacade();
        // Map.of gives an immutable one-entry map that pairs the napply option with its value.
        facade.setOPatchNapplyOptions(Map.of("-jre", "/opt/jre"));
        print(facade.generateExecutionPlan());
        // Lists only the PATCH phases of the plan just generated and counts the steps in each.
        for (ExecutionPhase phase : facade.getExecutionPhasesOfType(PhaseType.PATCH)) {
            System.out.println("PATCH phase: " + phase.getExecutionStep().size() + " steps");
        }
        // A new access object, with a new patch bag, is needed because the operation is fixed in
        // the OPlanAccess constructor.
        print(access(si, new File(patches, "3000"), DeploymentSubType.ROLLING_UPGRADE, Operation.ROLLBACK)
            .getOplanFacade().generateExecutionPlan());
        // 2. no non-rolling automation in the library: the rolling one is used
        ExecutionPlan nonRolling = access(si, new File(patches, "3000"), DeploymentSubType.NON_ROLLING_UPGRADE,
            Operation.APPLY).getOplanFacade().generateExecutionPlan();
        // The plan's automation reports the sub-type that was actually used, which shows the
        // fallback from the non-rolling request.
        System.out.println("non-rolling request -> " + nonRolling.getAutomation().getDeploymentSubType()
            + ", phases " + nonRolling.getExecutionPhase().size());
        // 3. an engineered-system patch with its own apply automation (version 2.0, library 1.0)
        File es = new File(patches, "4000");
        // Files.writeString does not create missing parent directories, so the automation folder
        // must exist before apply.xml is written into it.
        new File(es, "automation").mkdirs();
        Files.writeString(new File(es, "bundle.xml").toPath(), "<bundle id=\"4000\" type=\"engineered\" "
            + "minOPlanVersion=\"12.1\"><subpatch location=\"4001\"><target type=\"crs\"/></subpatch></bundle>");
        // The single step targets OracleHome objects whose home type is CRS and runs as root; in
        // the sequencing engine such a step gives one execution step per host of the grid home.
        Files.writeString(new File(es, "automation/apply.xml").toPath(), "<automation version=\"2.0\" "
            + "deploymentType=\"IN_PLACE\" operation=\"apply\" strategy=\"AUTO_PATCH\"><phase type=\"PATCH\">"
            + "<step target=\"OracleHome\" homeType=\"CRS\" user=\"root\"><commandAction type=\"Own\">"
            + "<command>%OracleHome.path%/bin/own_step 4000</command></commandAction></step></phase></automation>");
        print(access(si, es, DeploymentSubType.ROLLING_UPGRADE, Operation.APPLY).getOplanFacade().generateExecutionPlan());
        // 4. hosts on an unsupported platform (a factory keeps the validator of its first configuration: use a new one)
        factory = new OPlanCoreIntgFactory();
        try {
            // Expected to throw instead of returning; the catch reads only the first failure
            // cause, so it relies on the result holding at least one.
            access(cluster("999"), new File(patches, "3000"), DeploymentSubType.ROLLING_UPGRADE, Operation.APPLY)
                .isSupported();
        } catch (OPlanAccess.ConfigSupportValidationException e) {
            System.out.println(e.getMessage() + ": " + e.getConfigSupportResult().getFailureCauses().get(0).getClass()
                .getSimpleName() + ", " + e.getConfigSupportResult().getFailureCauses().get(0).getMessage());
        }
    }

    /** Two hosts; a CRS home and a RAC home on both; the cluster and a cluster database. */
    static SystemInstance cluster(String platform) {
        // Both hosts are the same Host instances in every target's host list, so identity and
        // contains checks on hosts match across homes, cluster and database.
        SystemInstance si = new SystemInstance();
        OracleHome crs = home("OraGI", "/u01/grid", "CRS", "grid");
        OracleHome rac = home("OraDB", "/u01/db", "RAC", "oracle");
        CRSCluster cluster = new CRSCluster();
        cluster.setName("cluster1");
        cluster.setHome(crs);
        RACDatabase db = new RACDatabase();
        db.setName("orcl");
        db.setHome(rac);
        for (String name : new String[] {"node1", "node2"}) {
            Host h = new Host();
            h.setName(name);
            h.setHostName(name);
            h.setPlatformId(platform);
            si.addTarget(h);
            crs.getHosts().add(h);
            rac.getHosts().add(h);
            cluster.getHosts().add(h);
            db.getHosts().add(h);
        }
        // The homes, cluster and database are added after the hosts, which are added inside the
        // loop.
        si.addTarget(crs);
        si.addTarget(rac);
        si.addTarget(cluster);
        si.addTarget(db);
        return si;
    }

    static OracleHome home(String name, String path, String type, String owner) {
        OracleHome h = new OracleHome();
        h.setName(name);
        h.setPath(path);
        h.setHomeType(type);
        h.setOwner(owner);
        return h;
    }

    /**
     * Each call builds a new bag holding only the package read from the given directory, and fixes
     * the deployment type, strategy and execution mode. setPatches runs before the access is
     * returned, so callers can ask for the facade at once.
     */
    static OPlanAccess access(SystemInstance si, File patch, DeploymentSubType sub, Operation op) throws Exception {
        PatchPackageFactory pf = PatchPackageFactory.getInstance(factory);
        PatchPackagesBag bag = pf.getPatchPackageBagInstance();
        bag.add(pf.getPatchPackageFromDir(patch));
        OPlanAccess access = new OPlanAccess(factory, si, DeploymentType.IN_PLACE, sub, op, Strategy.AUTO_PATCH,
            ExecutionMode.STANDALONE);
        access.setPatches(bag);
        return access;
    }

    /**
     * Prints one line per command, not per step, as host name, user, the prompt the command type
     * derives from the step, then the command text.
     */
    static void print(ExecutionPlan plan) {
        System.out.println("== " + plan.getAutomation().getOperation() + " plan, automation version "
            + plan.getAutomation().getVersion());
        for (ExecutionPhase phase : plan.getExecutionPhase()) {
            System.out.println(phase.getPhaseType());
            for (ExecutionStep step : phase.getExecutionStep()) {
                for (ExecutionStep.Command c : step.getCommand()) {
                    System.out.println("  " + step.getHost().getHostName() + " " + step.getUser().getValue() + " "
                        + c.getType().getPrompt(step) + c.getValue());
                }
            }
        }
    }
}
