/*
 * Builds one opatch lsinventory command for the first Oracle home in the context. Patches are
 * looked up as for apply, but only to decide whether to run: with none it returns null and no
 * command is built. When the optional opatchCustomLogDir parameter is set, the log directory is
 * created with mkdir -p, joined by ";" ahead of opatch, and passed with -customLogDir.
 */
package oracle.oplan.sdk.cmdtranslator.commands;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import model.common.OracleHome;
import model.patchmodel.GenericPatch;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.OpatchAction;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.OPlanAccessOptParamKeys;
import oracle.oplan.sdk.cmdtranslator.CommandBuilder;
import oracle.oplan.sdk.cmdtranslator.CommandContext;
import oracle.oplan.sdk.cmdtranslator.CommandUtils;
import oracle.oplan.sdk.oplan.OPlan;

public class OPatchLsinventoryCommand extends SimpleShellCommand {

	public OPatchLsinventoryCommand(ActionType automationAction) {
		super(automationAction);
	}

	@Override
	public List<String> getShellCommands(CommandContext context) {

		OracleHome oh = context.getFirstTarget(OracleHome.class);
		List<GenericPatch> patches;
		if (!OPlan.getInstance().getOPlanEnv().getExecutionMode().equals(ExecutionMode.EM)) {
			patches = OPlan.getInstance().getOPlanEnv().getPatchesBag()
					.getPatchesForTargetType(CommandUtils.getApplicabilityTargetType(oh.getHomeType()));
		} else {
			patches = CommandUtils.getPatchesByOHOwnerForEM(oh);
		}

		if ((patches == null) || (patches.size() == 0)) {
			return null;
		}

		final String invPtrOption = CommandUtils.getInvPtrOption(oh);
		final String opatchPath = CommandUtils.getOPatchPath(oh);

		String mkdirCmd = "";
		String customLogDirCmd = "";
		final Map<OPlanAccessOptParamKeys, String> optParam = OPlan.getInstance().getOPlanEnv().getOptionalParam();
		if (optParam.containsKey(OPlanAccessOptParamKeys.opatchCustomLogDir)) {
			// The parameter value is appended to the home path with no separator added, e.g. home
			// /u01/db and value /logs give /u01/db/logs.
			String customLogDirPath = oh.getPath() + optParam.get(OPlanAccessOptParamKeys.opatchCustomLogDir);
			mkdirCmd = "mkdir -p " + customLogDirPath + " ; ";
			customLogDirCmd = " -customLogDir " + customLogDirPath;
		}

		// invPtrOption is appended directly after "lsinventory" with no separator added here.
		final String cmd = mkdirCmd + opatchPath + " lsinventory" + invPtrOption + " -oh " + oh.getPath()
				+ customLogDirCmd;
		// The returned list is immutable and holds exactly one command.
		return Collections.singletonList(cmd);
	}

	public static class Builder implements CommandBuilder<OPatchLsinventoryCommand> {
		@Override
		public OPatchLsinventoryCommand getCommand(ActionType a, Strategy s) {
			// Matches only an OpatchAction of type "lsinventory"; the strategy is ignored.
			if ((a instanceof OpatchAction) && a.getType().equals("lsinventory")) {
				return new OPatchLsinventoryCommand(a);
			}
			return null;
		}

	}
}
