package oracle.oplan.sdk.readme;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

import model.common.AbstractBaseTarget;
import model.common.Host;
import model.common.OracleHome;
import model.db_crs.CRSCluster;
import model.db_crs.RACDatabase;
import model.patchmodel.PatchPackage;

import oracle.opatch.system.automation.jaxb.Automation;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.ServiceStatus;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.core.readme.HtmlReadmeGenerator;
import oracle.oplan.core.readme.TextReadmeGenerator;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.exec.api.ExeuctionPlanUtil;
import oracle.oplan.sdk.graphlib.ConfigGraph;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanInternalException;
import oracle.oplan.sdk.resource.OPlanBundle;

/**
 * Holds the plans and the configuration a readme is written for, and writes the readme outputs:
 * the HTML readme(s) and the text steps (into the files the run's LogInfo names), or one plan
 * into a given file as HTML, text or a diffable step listing.
 */
public class ReadmeFactory {

    private static final ReadmeFactory INSTANCE = new ReadmeFactory();

    private final Logger logger = Logger.getLogger(ReadmeFactory.class.getName());
    private List<ExecutionPlan> plans = Collections.emptyList();
    private ConfigGraph configGraph;
    private List<Set<String>> splitHostList = Collections.singletonList(null);

    public ReadmeFactory() {
    }

    public static ReadmeFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Writes the HTML readme(s) (one per NodeNumberPerReadme hosts, or one for all), the
     * configuration image they show and the text steps of the run.
     */
    public void generateReadme(List<ExecutionPlan> plans, ConfigGraph graph) {
        this.plans = plans;
        this.configGraph = graph;
        this.splitHostList = splitHosts();
        try {
            copyPatchReadme(OPlan.getInstance().getLogInfo().getLogDir());
            List<File> written = OPlan.getInstance().getLogInfo().getReadmeFiles();
            written.addAll(new HtmlReadmeGenerator(this).generateReadme());
            written.addAll(new TextReadmeGenerator(this, OPlan.getInstance().getLogInfo().getReadmeText()).generateReadme());
        } catch (IOException e) {
            throw new OPlanInternalException("Could not write the readme: " + e.getMessage(), e);
        }
    }

    /** One HTML readme for every host; its configuration image goes next to it as <name>_config.png. */
    public void writePlanToHTML(final File file, ExecutionPlan plan) throws IOException {
        use(plan);
        copyPatchReadme(file.getAbsoluteFile().getParentFile());
        new HtmlReadmeGenerator(this) {
            @Override
            protected File getReadmeFile() {
                return file;
            }

            @Override
            protected File getConfigImageFile() {
                return new File(getLogDir(), file.getName().replaceFirst("\\.[^.]*$", "") + "_config.png");
            }

            @Override
            protected File getLogDir() {
                return file.getAbsoluteFile().getParentFile();
            }
        }.generateReadme();
    }

    public void writePlanToText(File file, ExecutionPlan plan) throws IOException {
        use(plan);
        new TextReadmeGenerator(this, file).generateReadme();
    }

    /** One line per command, in plan order: phase / host / user / command. */
    public void writePlanAsGoldenSteps(File file, ExecutionPlan plan) throws IOException {
        use(plan);
        changeHostOfPostPhase(plan);
        try (FileWriter fw = new FileWriter(file)) {
            for (ExecutionPhase phase : plan.getExecutionPhase()) {
                for (ExecutionStep step : phase.getExecutionStep()) {
                    String host = step.getHost() == null ? "" : step.getHost().getHostName();
                    String user = step.getUser() == null ? "" : step.getUser().getValue();
                    for (ExecutionStep.Command cmd : step.getCommand()) {
                        if (cmd != null && cmd.getValue() != null && !cmd.getValue().trim().isEmpty()) {
                            fw.write(phase.getPhaseType() + " / " + host + " / " + user + " / " + cmd.getValue() + "\n");
                        }
                    }
                }
            }
        }
    }

    /** Host name sets, one per readme file; a single null set means one file for every host. */
    public List<Set<String>> getSplitHostList() {
        return splitHostList;
    }

    public boolean isSplit() {
        return splitHostList.size() > 1;
    }

    public List<ExecutionPlan> getPlans() {
        return plans;
    }

    public ConfigGraph getConfigGraph() {
        return configGraph;
    }

    /**
     * The plan the readme is about: the first one that is not a switchback, a MANUAL one before an
     * AUTO_PATCH one (the automations come in no fixed order, and the readme is for a person).
     */
    public ExecutionPlan getSingleExecutionPlan() {
        List<ExecutionPlan> others = new ArrayList<ExecutionPlan>(plans);
        others.removeAll(ExeuctionPlanUtil.switchbacks(plans));
        others.sort(Comparator.comparing(p -> Strategy.AUTO_PATCH.equals(p.getAutomation().getStrategy())));
        return others.isEmpty() ? ExeuctionPlanUtil.first(plans) : others.get(0);
    }

    /** Readme key prefix: deployment type, operation and subtype, e.g. "InplaceApplyRolling". */
    public String getBundleMessagePrefix(ExecutionPlan plan) {
        Automation a = plan.getAutomation();
        String op = a.getOperation().value();
        String prefix = (DeploymentType.OUT_OF_PLACE.equals(a.getDeploymentType()) ? "Oplace" : "Inplace")
                + Character.toUpperCase(op.charAt(0)) + op.substring(1);
        if (a.getDeploymentSubType() != null) {
            prefix += DeploymentSubType.ROLLING_UPGRADE.equals(a.getDeploymentSubType()) ? "Rolling" : "NonRolling";
        }
        return prefix;
    }

    /** "APPLY", "ROLLBACK" or "SWITCHBACK". */
    public static String getOperationBundlePropertySuffixKey(ExecutionPlan plan) {
        return plan.getAutomation().getOperation().name();
    }

    /**
     * Plan statistics: the step and host count first, then the steps per user and the steps
     * run while services are down.
     */
    public List<String> getStepsStats(ExecutionPlan plan, String hl, String hlE) {
        int total = 0;
        int down = 0;
        Set<String> hosts = new LinkedHashSet<String>();
        Map<String, Integer> byUser = new LinkedHashMap<String, Integer>();
        for (ExecutionPhase phase : plan.getExecutionPhase()) {
            for (ExecutionStep step : phase.getExecutionStep()) {
                total++;
                if (ServiceStatus.DOWN.equals(phase.getServiceStatus())) {
                    down++;
                }
                if (step.getHost() != null) {
                    hosts.add(step.getHost().getHostName());
                }
                String user = step.getUser() == null ? null : step.getUser().getValue();
                if (user != null) {
                    byUser.merge(user, 1, Integer::sum);
                }
            }
        }
        List<String> res = new ArrayList<String>();
        res.add(OPlanBundle.getReadmeMessage("STEPS_STATS_TOTAL", hl, hlE, "" + total, "" + hosts.size()));
        for (Map.Entry<String, Integer> e : byUser.entrySet()) {
            res.add(OPlanBundle.getReadmeMessage("STEPS_STATS_USER", hl, hlE, "" + e.getValue(), e.getKey()));
        }
        res.add(OPlanBundle.getReadmeMessage("STEPS_STATS_DOWNTIME", hl, hlE, "" + down));
        return res;
    }

    /** What the phase means for the services: down, up or limited. */
    public String getDowntime(ExecutionPhase phase) {
        return OPlanBundle.getReadmeMessage("DOWNTIME_" + phase.getServiceStatus());
    }

    /**
     * Gives the post-patch steps that are tied to no host the local host, the host the plan is
     * made on, so that they are listed (and run) there.
     */
    public void changeHostOfPostPhase(ExecutionPlan plan) {
        if (configGraph == null || configGraph.getLocalHost() == null) {
            return;
        }
        for (ExecutionPhase phase : plan.getExecutionPhase()) {
            if (phase.getPhaseType() == ExecutionPhase.PhaseType.POST_PATCH) {
                for (ExecutionStep step : phase.getExecutionStep()) {
                    if (step.getHost() == null) {
                        step.setHost(configGraph.getLocalHost());
                    }
                }
            }
        }
    }

    public int getSystemInstanceEntityCount() {
        return configGraph == null ? 0 : configGraph.getSystemInstance().getTargets().size();
    }

    /**
     * The configuration as a tree of display names: the cluster, its hosts, the homes on each
     * host and the databases of each home (without a cluster, the local host is the root).
     */
    public DefaultMutableTreeNode getConfigTree() {
        AbstractBaseTarget root = configGraph == null ? null : configGraph.getRootVertex();
        if (root == null) {
            return new DefaultMutableTreeNode(OPlan.getInstance().getOPlanEnv().getLocalHost());
        }
        DefaultMutableTreeNode top = new DefaultMutableTreeNode(root.getDisplayName());
        if (root instanceof CRSCluster) {
            for (Host host : ((CRSCluster) root).getHosts()) {
                DefaultMutableTreeNode hostNode = new DefaultMutableTreeNode(host.getDisplayName());
                top.add(hostNode);
                addHomes(hostNode, host);
            }
        } else if (root instanceof Host) {
            addHomes(top, (Host) root);
        }
        return top;
    }

    private void addHomes(DefaultMutableTreeNode parent, Host host) {
        for (OracleHome home : configGraph.getTargets(OracleHome.class)) {
            // A home with no host list is on the local host.
            boolean onHost = home.getHosts().isEmpty() && sameHost(host, configGraph.getLocalHost());
            for (Host h : home.getHosts()) {
                onHost = onHost || sameHost(host, h);
            }
            if (!onHost) {
                continue;
            }
            DefaultMutableTreeNode homeNode = new DefaultMutableTreeNode(home.getDisplayName());
            parent.add(homeNode);
            for (RACDatabase db : configGraph.getTargets(RACDatabase.class)) {
                if (db.getHome() != null && Objects.equals(db.getHome().getPath(), home.getPath())) {
                    homeNode.add(new DefaultMutableTreeNode(db.getDisplayName()));
                }
            }
        }
    }

    private static boolean sameHost(Host a, Host b) {
        return a != null && b != null && Objects.equals(a.getHostName(), b.getHostName());
    }

    /** The README.html of the primary patch, or null when it has none. */
    public File getPatchReadme() {
        PatchPackage primary = OPlan.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
        if (primary == null || primary.getPatchLocation() == null) {
            return null;
        }
        File readme = new File(primary.getPatchLocation(), "README.html");
        return readme.isFile() ? readme : null;
    }

    /** The readme's appendix frames the patch README by file name, so a copy goes next to the readme. */
    private void copyPatchReadme(File dir) throws IOException {
        File pr = getPatchReadme();
        if (pr != null && !new File(dir, pr.getName()).getCanonicalFile().equals(pr.getCanonicalFile())) {
            Files.copy(pr.toPath(), new File(dir, pr.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Classpath location of the logo shown at the top of the readme. */
    public String getProductImage() {
        return OPlan.getInstance().getOPlanIntgFactory().getLogoLocation();
    }

    private void use(ExecutionPlan plan) {
        this.plans = Collections.singletonList(plan);
        this.configGraph = OPlan.getInstance().getConfigGraph();
        this.splitHostList = Collections.singletonList(null);
    }

    private List<Set<String>> splitHosts() {
        int n = -1;
        String value = OPlan.getInstance().getOPlanEnv().getNodeNumberPerReadme();
        try {
            n = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warning("NodeNumberPerReadme is not a number: " + value + "; writing one readme");
        }
        List<Set<String>> res = new ArrayList<Set<String>>();
        if (n > 0 && configGraph != null) {
            Set<String> current = null;
            for (Host host : configGraph.getTargets(Host.class)) {
                if (current == null || current.size() == n) {
                    current = new LinkedHashSet<String>();
                    res.add(current);
                }
                current.add(host.getHostName());
            }
        }
        return res.size() > 1 ? res : Collections.<Set<String>>singletonList(null);
    }
}
