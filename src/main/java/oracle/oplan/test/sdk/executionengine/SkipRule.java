/*
 * Skips a step only when its automation action is a ManualAction; steps with no action or any
 * other action run.
 */
package oracle.oplan.test.sdk.executionengine;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.ManualAction;
import oracle.oplan.sdk.exec.api.ExecutionStep;

public class SkipRule {
  public boolean skipStep(ExecutionStep step) {
    ActionType actionType = step.getAutomationAction();
    if (actionType != null) {
      if (actionType instanceof ManualAction) {
        return true;
      }
    }
    return false;
  }
}
