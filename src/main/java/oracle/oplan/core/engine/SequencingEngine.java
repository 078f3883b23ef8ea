package oracle.oplan.core.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import model.common.AbstractBaseTarget;
import model.common.Host;
import model.common.OracleHome;
import model.db_crs.CRSCluster;
import model.db_crs.RACDatabase;

import oracle.opatch.system.automation.jaxb.Automation;
import oracle.opatch.system.automation.jaxb.OpatchAction;
import oracle.opatch.system.automation.jaxb.Phase;
import oracle.opatch.system.automation.jaxb.Step;
import oracle.oplan.sdk.OPlanConstants;
import oracle.oplan.sdk.cmdtranslator.CommandContext;
import oracle.oplan.sdk.cmdtranslator.CommandFactory;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.exec.api.Target;
import oracle.oplan.sdk.exec.api.User;
import oracle.oplan.sdk.graphlib.ConfigGraph;
import oracle.oplan.sdk.oplan.OPlan;

/**
 * Lays an automation over a configuration: one execution phase per automation phase and, per
 * automation step, one execution step per matching target (a home gives one step per host), with
 * its host, user and commands.
 */
public class SequencingEngine {

    private final Logger logger = Logger.getLogger(SequencingEngine.class.getName());

    private final ConfigGraph graph;
    private final Automation automation;

    public SequencingEngine(ConfigGraph graph, Automation automation) {
        this.graph = graph;
        this.automation = automation;
    }

    /**
     * Opatch steps that give no command (no patch for that home) are left out. The plan's apply
     * targets are the names of the homes that get patches; every home an opatch step was made for
     * is recorded as patched or skipped in the environment's patching status.
     */
    public ExecutionPlan getExecutionPlan() {
        ExecutionPlan plan = new ExecutionPlan();
        plan.setAutomation(automation);
        CommandFactory factory = OPlan.getInstance().getCommandFactory();
        Set<OracleHome> considered = new LinkedHashSet<OracleHome>();
        Set<OracleHome> patched = new LinkedHashSet<OracleHome>();
        for (Phase phase : automation.getPhase()) {
            ExecutionPhase ep = new ExecutionPhase();
            ep.setAutomationPatchingPhase(phase);
            if (phase.getPhaseType() != null) {
                ep.setPhaseType(ExecutionPhase.PhaseType.valueOf(phase.getPhaseType().name()));
            }
            for (Step step : phase.getStep()) {
                for (List<AbstractBaseTarget> targets : stepTargets(step)) {
                    ExecutionStep es = new ExecutionStep();
                    es.setAutomationStep(step);
                    es.getTargets().addAll(targets);
                    CommandContext context = new CommandContext(es.getTargets());
                    OracleHome home = context.getFirstTarget(OracleHome.class);
                    es.setHost(context.getFirstTarget(Host.class));
                    es.setUser(new User(userOf(step, home)));
                    es.getCommand().addAll(factory.getCommands(step.getAction(), automation.getStrategy(), context));
                    if (step.getAction() instanceof OpatchAction) {
                        if (home != null) {
                            considered.add(home);
                            if (!context.getPatchIDs().isEmpty()) {
                                patched.add(home);
                            }
                        }
                        if (es.getCommand().isEmpty()) {
                            continue;
                        }
                    }
                    ep.getExecutionStep().add(es);
                }
            }
            plan.getExecutionPhase().add(ep);
        }
        Map<String, String> status = OPlan.getInstance().getOPlanEnv().getPatchingStatusOfOracleHome();
        for (OracleHome home : considered) {
            status.put(home.getPath(), patched.contains(home) ? OPlanConstants.HOME_PATCHED
                : OPlanConstants.HOME_PATCHING_SKIPPED);
        }
        for (OracleHome home : patched) {
            plan.getApplyTarget().add(new Target(home.getName()));
        }
        logger.config("Execution plan: " + plan.getExecutionPhase().size() + " phases, homes patched: " + status);
        return plan;
    }

    /** The target lists of the step's execution steps: [target, its home if any, host] per host. */
    private List<List<AbstractBaseTarget>> stepTargets(Step step) {
        List<List<AbstractBaseTarget>> res = new ArrayList<List<AbstractBaseTarget>>();
        for (AbstractBaseTarget t : graph.getSystemInstance().getTargets()) {
            if (!t.getClass().getSimpleName().equals(step.getTarget())) {
                continue;
            }
            OracleHome home = homeFor(t, step.getHomeType());
            if (step.getHomeType() != null && home == null) {
                continue;
            }
            for (Host h : hostsFor(t)) {
                List<AbstractBaseTarget> targets = new ArrayList<AbstractBaseTarget>();
                targets.add(t);
                if (home != null && home != t) {
                    targets.add(home);
                }
                if (h != t) {
                    targets.add(h);
                }
                res.add(targets);
            }
        }
        return res;
    }

    /**
     * The home a target's step works on, of the given type when one is given: the home itself, the
     * home of a cluster or database, or for a host the first home of that type installed on it.
     */
    private OracleHome homeFor(AbstractBaseTarget t, String homeType) {
        List<OracleHome> homes = new ArrayList<OracleHome>();
        if (t instanceof OracleHome) {
            homes.add((OracleHome) t);
        } else if (t instanceof CRSCluster) {
            homes.add(((CRSCluster) t).getHome());
        } else if (t instanceof RACDatabase) {
            homes.add(((RACDatabase) t).getHome());
        } else if (t instanceof Host && homeType != null) {
            for (OracleHome oh : graph.getTargets(OracleHome.class)) {
                if (oh.getHosts().contains(t)) {
                    homes.add(oh);
                }
            }
        }
        for (OracleHome oh : homes) {
            if (oh != null && (homeType == null || homeType.equalsIgnoreCase(oh.getHomeType()))) {
                return oh;
            }
        }
        return null;
    }

    /**
     * A host is its own host and a home runs on each of its hosts; a cluster-wide target (cluster,
     * database, other) runs once: on the local host when it is one of its hosts, else on its first.
     */
    private List<Host> hostsFor(AbstractBaseTarget t) {
        if (t instanceof Host) {
            return Collections.singletonList((Host) t);
        }
        if (t instanceof OracleHome) {
            return ((OracleHome) t).getHosts();
        }
        List<Host> hosts = Collections.emptyList();
        if (t instanceof CRSCluster) {
            hosts = ((CRSCluster) t).getHosts();
        } else if (t instanceof RACDatabase) {
            hosts = ((RACDatabase) t).getHosts();
        }
        Host local = graph.getLocalHost();
        for (Host h : hosts) {
            if (local != null && h.getHostName() != null && h.getHostName().equals(local.getHostName())) {
                return Collections.singletonList(h);
            }
        }
        if (!hosts.isEmpty()) {
            return Collections.singletonList(hosts.get(0));
        }
        return local == null ? Collections.<Host>emptyList() : Collections.singletonList(local);
    }

    /** "owner" is the home's owner when it is known; "root" and other names are taken as they are. */
    private static String userOf(Step step, OracleHome home) {
        String user = step.getUser();
        if ("owner".equals(user) && home != null && home.getOwner() != null && !home.getOwner().isEmpty()) {
            return home.getOwner();
        }
        return user;
    }
}
