/*
 * A skip rule that skips everything SkipRule already skips, plus steps whose automation action is
 * one of a fixed set of command or OPatch action types.
 */
package oracle.oplan.test.sdk.executionengine;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.CommandAction;
import oracle.opatch.system.automation.jaxb.OpatchAction;
import oracle.oplan.sdk.exec.api.ExecutionStep;

public class CRSSkipRule extends SkipRule {
  @Override
  public boolean skipStep(ExecutionStep step) {

    // The base rule is consulted first, and only steps it keeps are checked here.
    if(super.skipStep(step))
      return true;

    ActionType actionType = step.getAutomationAction();
    // A step without an automation action is not skipped by this rule.
    if (actionType != null) {
      String type = actionType.getType();

      // Type names are matched exactly and case-sensitively.
      if (actionType instanceof CommandAction) {
        if (type.equals("ConfigureOCM") ||
            type.equals("CopyHome") ||
            type.equals("CopyPatch") ||
            type.equals("SqlPatchRollback") ||
            type.equals("SqlPatchApply")) {
          return true;
        }
      }

      if (actionType instanceof OpatchAction) {
        if (type.equals("lsinventory") ||
            type.equals("lsinventorygrepforpatches")) {
          return true;
        }
      }

    }

    return false;
  }
}
