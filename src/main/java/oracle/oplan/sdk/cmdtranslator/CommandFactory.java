/*
 * Maps an automation action to Command objects by its runtime class. Opatch actions are looked up
 * by type string in a builder table filled by the constructor. Each command line of a command
 * action, and the SQL of a SQL command, has its placeholders replaced against the context's
 * targets. Any other action class gives an empty list.
 */
package oracle.oplan.sdk.cmdtranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.CommandAction;
import oracle.opatch.system.automation.jaxb.OpatchAction;
import oracle.opatch.system.automation.jaxb.SqlCommand;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.cmdtranslator.commands.OPatchApplyCommand;
import oracle.oplan.sdk.cmdtranslator.commands.OPatchLsinventoryCommand;
import oracle.oplan.sdk.cmdtranslator.commands.OPatchLsinventoryGrepCommand;
import oracle.oplan.sdk.cmdtranslator.commands.OPatchPrereqCommand;
import oracle.oplan.sdk.cmdtranslator.commands.OPatchRollbackCommand;
import oracle.oplan.sdk.cmdtranslator.commands.SimpleShellCommand;
import oracle.oplan.sdk.exec.api.ExecutionStep.Command;
import oracle.oplan.sdk.exec.api.ExecutionStep.Command.CommandType;
import oracle.oplan.sdk.oplan.OPlanInternalException;

/**
 * Turns automation actions into command lines: opatch actions through the translator of their
 * type, command actions into their command lines, SQL commands into their SQL. Manual actions give
 * no command (the step's readme says what to do).
 */
public class CommandFactory {

    /**
     * Keys are compared exactly, case included, against action.getType().
     */
    private final Map<String, CommandBuilder<? extends SimpleShellCommand>> opatchBuilders =
        new HashMap<String, CommandBuilder<? extends SimpleShellCommand>>();

    public CommandFactory() {
        // Only these five opatch types are known; any other type makes getCommands throw, so a new
        // type needs an entry here.
        opatchBuilders.put("apply", new OPatchApplyCommand.Builder());
        opatchBuilders.put("rollback", new OPatchRollbackCommand.Builder());
        opatchBuilders.put("prereq", new OPatchPrereqCommand.Builder());
        opatchBuilders.put("lsinventory", new OPatchLsinventoryCommand.Builder());
        opatchBuilders.put("lsinventorygrepforpatches", new OPatchLsinventoryGrepCommand.Builder());
    }

    /** The commands of the action for the context's targets; empty when there is nothing to run. */
    public List<Command> getCommands(ActionType action, Strategy strategy, CommandContext context) {
        List<Command> res = new ArrayList<Command>();
        if (action instanceof OpatchAction) {
            CommandBuilder<? extends SimpleShellCommand> builder = opatchBuilders.get(action.getType());
            if (builder == null) {
                // An unknown type is an internal error rather than an empty list, so a misspelled
                // type fails instead of silently giving no command.
                throw new OPlanInternalException("No command translator for opatchAction type " + action.getType());
            }
            // Each call builds a fresh command object from the action and strategy, and the
            // context's targets shape its lines; a null list yields no commands.
            List<String> lines = builder.getCommand(action, strategy).getShellCommands(context);
            if (lines != null) {
                for (String line : lines) {
                    // Each line becomes its own SHELL command, in the builder's order.
                    res.add(new Command(line, CommandType.SHELL));
                }
            }
        } else if (action instanceof CommandAction) {
            for (String line : ((CommandAction) action).getCommand()) {
                // Each line is trimmed before placeholder replacement and becomes one SHELL
                // command.
                res.add(new Command(CommandUtils.replacePlaceholders(line.trim(), context.getTargets()), CommandType.SHELL));
            }
        } else if (action instanceof SqlCommand) {
            // The whole SQL text, untrimmed, becomes a single SQL command, which the readme
            // writers pair with the action's fatal errors.
            res.add(new Command(CommandUtils.replacePlaceholders(((SqlCommand) action).getSql(), context.getTargets()),
                CommandType.SQL));
        }
        // Never null; an action of no known class returns it empty.
        return res;
    }
}
