package oracle.oplan.sdk.cmdtranslator;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.Strategy;

/**
 * Makes the command object for an automation action, or returns null when the action is not its kind.
 */
public interface CommandBuilder<T> {

    T getCommand(ActionType action, Strategy strategy);
}
