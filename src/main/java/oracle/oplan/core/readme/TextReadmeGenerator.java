/*
 * Writes one plain-text readme for the factory's single execution plan. generateReadme writes a
 * title line from the patch list and the root target's name, then numbers each phase from 1 with
 * its downtime. A phase's steps go either straight under the phase number or, when GroupByHost
 * says grouping is worth it, under a sub-number for each host group. writeSteps numbers the steps
 * within one prefix. writeStep renders each step through the base class's readme lookups.
 */
package oracle.oplan.core.readme;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.exec.api.GroupByHost;
import oracle.oplan.sdk.readme.ReadmeFactory;
import oracle.oplan.sdk.resource.OPlanBundle;

/**
 * Writes the factory's plan as plain text into one file, for every host: phases in plan order,
 * their steps grouped by host as in the HTML readme, each step with its message, the commands
 * with their prompt, and its troubleshooting note.
 */
public class TextReadmeGenerator extends ReadmeGeneratorBase {

    private final File file;

    public TextReadmeGenerator(ReadmeFactory rf, File file) {
        super(rf);
        this.file = file;
    }

    @Override
    protected File getReadmeFile() {
        return file;
    }

    @Override
    public List<File> generateReadme() throws IOException {
        ExecutionPlan plan = rf.getSingleExecutionPlan();
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(OPlanBundle.getPrefixedReadmeMessage(ReadmeFactory.getOperationBundlePropertySuffixKey(plan),
                    "README_TITLE", getOplanEnv().getPatchesBag().getPatchesListAsString(), getTargetName(plan)));
            fw.write("\n\n");
            int phaseNo = 1;
            // The plan goes through changeHostOfPostPhase before any phase is read, so the
            // grouping and the [user@host] prompts below see the hosts it leaves.
            rf.changeHostOfPostPhase(plan);
            for (ExecutionPhase phase : plan.getExecutionPhase()) {
                String phaseTitle = getPhaseTitle(phase);
                fw.write(STEP + phaseNo + ": " + phaseTitle + " (" + rf.getDowntime(phase) + ")\n\n");
                GroupByHost gbh = GroupByHost.getInstance(phase, null);
                if (gbh.isWorthGrouping()) {
                    int group = 1;
                    for (GroupByHost.HostGroup hg : gbh.getHostGrouping()) {
                        // The post-increment gives the first group of phase 2 the prefix "Step
                        // 2.1", whose steps then become "Step 2.1.1", "Step 2.1.2".
                        String prefix = STEP + phaseNo + "." + group++;
                        fw.write(" " + prefix + ": " + phaseTitle + " on "
                                + (hg.getHost() == null ? "$HOST_NAME" : hg.getHost().getDisplayName()) + "\n\n");
                        writeSteps(fw, hg.getExecSteps(), prefix);
                    }
                } else {
                    // Without grouping, steps hang directly off the phase, e.g. "Step 3.1", "Step
                    // 3.2".
                    writeSteps(fw, phase.getExecutionStep(), STEP + phaseNo);
                }
                phaseNo++;
            }
        }
        // The writer is already closed by try-with-resources here; the list holds only the one
        // file written.
        return Collections.singletonList(file);
    }

    private void writeSteps(FileWriter fw, List<ExecutionStep> steps, String prefix) throws IOException {
        int stepNo = 1;
        for (ExecutionStep step : steps) {
            // stepNo starts at 1 on each call, so every host group numbers its steps afresh.
            writeStep(fw, step, prefix + "." + stepNo++);
        }
    }

    private void writeStep(FileWriter fw, ExecutionStep step, String heading) throws IOException {
        fw.write("  " + heading + ": " + getTitle(step) + "\n");
        String message = getMessage(step);
        if (message != null) {
            fw.write(indent(message) + "\n");
        }
        // A missing user or host becomes an empty string, so the prompt reads "[@]" rather than
        // containing "null".
        String user = step.getUser() == null || step.getUser().getValue() == null ? "" : step.getUser().getValue();
        String host = step.getHost() == null ? "" : step.getHost().getDisplayName();
        for (ExecutionStep.Command cmd : step.getCommand()) {
            // Null, value-less or blank commands are skipped and print nothing.
            if (cmd == null || cmd.getValue() == null || cmd.getValue().trim().isEmpty()) {
                continue;
            }
            String prompt = cmd.getType().getPrompt(step);
            // Non-shell prompt types print their prompt alone; the others are prefixed with
            // [user@host]. The command text follows on the same line with no separator added here.
            fw.write(cmd.getType().isNonShellPrompt() ? "    " + prompt : "    [" + user + "@" + host + "]" + prompt);
            fw.write(cmd.getValue() + "\n");
            String error = getCommandErrorMessage(cmd, step);
            if (error != null) {
                fw.write(indent(error) + "\n");
            }
        }
        String ts = getTroubleshoot(step);
        // An empty note prints nothing; the base class's default decorator leaves line breaks as
        // they are, so indent can continue every line.
        if (ts != null && !ts.isEmpty()) {
            fw.write(indent(TROUBLE + ": " + ts) + "\n");
        }
        fw.write("\n");
    }

    private static String indent(String text) {
        // Every line, continuation lines included, gets four spaces: "a\nb" becomes "    a\n
        // b".
        return "    " + text.replace("\n", "\n    ");
    }
}
