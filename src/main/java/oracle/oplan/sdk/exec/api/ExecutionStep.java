package oracle.oplan.sdk.exec.api;

import java.util.ArrayList;
import java.util.List;

import model.common.AbstractBaseTarget;
import model.common.Host;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.Step;

/**
 * One automation step for one target on one host: who runs which commands where. The lists are
 * live; the command list is an ArrayList.
 */
public class ExecutionStep {

    /** One command line of a step. */
    public static class Command {

        public enum CommandType {
            SHELL, SQL, MANUAL;

            /** SQL and manual commands stand alone, without the [user@host] shell prefix. */
            public boolean isNonShellPrompt() {
                return this != SHELL;
            }

            public String getPrompt(ExecutionStep step) {
                switch (this) {
                case SHELL:
                    boolean root = step.getUser() != null && "root".equals(step.getUser().getValue());
                    return root ? "# " : "$ ";
                case SQL:
                    return "SQL> ";
                default:
                    return "";
                }
            }
        }

        private String value;
        private final CommandType type;

        public Command(String value, CommandType type) {
            this.value = value;
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public CommandType getType() {
            return type;
        }
    }

    private final ArrayList<Command> command = new ArrayList<Command>();
    private final List<AbstractBaseTarget> targets = new ArrayList<AbstractBaseTarget>();
    private User user;
    private Host host;
    private String status;
    private Step automationStep;

    public List<Command> getCommand() {
        return command;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The automation step this step was made from; null for steps read back from a status file. */
    public Step getAutomationStep() {
        return automationStep;
    }

    public void setAutomationStep(Step automationStep) {
        this.automationStep = automationStep;
    }

    public ActionType getAutomationAction() {
        return automationStep == null ? null : automationStep.getAction();
    }

    /** The targets the step was made for. */
    public List<AbstractBaseTarget> getTargets() {
        return targets;
    }
}
