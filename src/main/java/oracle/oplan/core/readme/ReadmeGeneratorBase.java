package oracle.oplan.core.readme;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import model.common.AbstractBaseTarget;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.Phase;
import oracle.opatch.system.automation.jaxb.Readme;
import oracle.opatch.system.automation.jaxb.SqlCommand;
import oracle.opatch.system.automation.jaxb.Step;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;
import oracle.oplan.sdk.readme.ReadmeFactory;
import oracle.oplan.sdk.resource.OPlanBundle;

/**
 * Common part of the readme writers: the texts of phases and steps (from the automation readme
 * entries), the host filter of the file being written, and the output decorator.
 */
public abstract class ReadmeGeneratorBase {

    public static final String STEP = "Step ";
    public static final String TROUBLE = "Troubleshooting";

    protected final ReadmeFactory rf;
    private ReadmeDecorator decorator = new ReadmeDecorator();
    private Set<String> currentFilterHosts;

    protected ReadmeGeneratorBase(ReadmeFactory rf) {
        this.rf = rf;
    }

    /** Writes the readme file(s) and returns them. */
    public abstract List<File> generateReadme() throws IOException;

    protected abstract File getReadmeFile();

    protected void setDecoratorContext(ReadmeDecorator decorator) {
        this.decorator = decorator;
    }

    /** Host names whose steps the current file lists; null means every host. */
    protected void setCurrentFilterHosts(Set<String> hosts) {
        this.currentFilterHosts = hosts;
    }

    protected Set<String> getCurrentFilterHosts() {
        return currentFilterHosts;
    }

    protected OPlanEnv getOplanEnv() {
        return OPlan.getInstance().getOPlanEnv();
    }

    /** The display name of the configuration's root target (the cluster, else the local host). */
    protected String getTargetName(ExecutionPlan plan) {
        AbstractBaseTarget root = rf.getConfigGraph() == null ? null : rf.getConfigGraph().getRootVertex();
        return root != null ? root.getDisplayName() : getOplanEnv().getLocalHost();
    }

    protected String getPhaseTitle(ExecutionPhase phase) {
        Phase ap = phase.getAutomationPatchingPhase();
        String title = ap == null ? null : OPlanBundle.getATitle(ap.getReadme());
        return title != null ? title : String.valueOf(phase.getPhaseType());
    }

    protected String getTitle(ExecutionStep step) {
        String title = OPlanBundle.getATitle(readme(step));
        if (title == null) {
            ActionType action = step.getAutomationAction();
            title = action == null ? "" : action.getType();
        }
        return title;
    }

    protected String getMessage(ExecutionStep step) {
        return OPlanBundle.getStepMessage(readme(step));
    }

    protected String getTroubleshoot(ExecutionStep step) {
        return decorator.lines(OPlanBundle.getStepTroubleshoot(readme(step)));
    }

    /** The fatal errors a SQL command watches for, one per line; null for other commands. */
    protected String getCommandErrorMessage(ExecutionStep.Command cmd, ExecutionStep step) {
        if (cmd.getType() != ExecutionStep.Command.CommandType.SQL
                || !(step.getAutomationAction() instanceof SqlCommand)) {
            return null;
        }
        SqlCommand.ErrorHandling eh = ((SqlCommand) step.getAutomationAction()).getErrorHandling();
        if (eh == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (SqlCommand.ErrorHandling.FatalError fe : eh.getFatalError()) {
            String m = OPlanBundle.getErrorMessage(fe);
            if (m != null) {
                sb.append(sb.length() == 0 ? "" : "\n").append(m);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static Readme readme(ExecutionStep step) {
        Step s = step.getAutomationStep();
        return s == null ? null : s.getReadme();
    }
}
