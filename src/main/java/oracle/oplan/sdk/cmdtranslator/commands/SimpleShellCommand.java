package oracle.oplan.sdk.cmdtranslator.commands;

import java.util.List;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.oplan.sdk.cmdtranslator.CommandContext;

/**
 * A command made of shell command lines, built for one automation action.
 */
public abstract class SimpleShellCommand {

    protected final ActionType automationAction;

    public SimpleShellCommand(ActionType automationAction) {
        this.automationAction = automationAction;
    }

    /** The command lines for the context's targets; null (or empty) when there is nothing to do. */
    public abstract List<String> getShellCommands(CommandContext context);
}
