/*
 * Builds one command per singleton or composite patch, piping opatch lsinventory for the first
 * Oracle home into grep for that patch's id. Patches are found as in the other opatch commands,
 * and their ids are stored in the context in lookup order, unsorted. Normally grep's exit status
 * tells whether the id is listed. In EM rollback the check is inverted so the command succeeds
 * only when the id is absent. Unix uses command substitution for this, and Windows compares a temp
 * file against an empty file.
 */
package oracle.oplan.sdk.cmdtranslator.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.common.OracleHome;
import model.patchmodel.CompositePatch;
import model.patchmodel.GenericPatch;
import model.patchmodel.OPatchSingleton;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.OpatchAction;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.OPlanAccessOptParamKeys;
import oracle.oplan.sdk.cmdtranslator.CommandBuilder;
import oracle.oplan.sdk.cmdtranslator.CommandContext;
import oracle.oplan.sdk.cmdtranslator.CommandUtils;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;

public class OPatchLsinventoryGrepCommand extends SimpleShellCommand {

	public OPatchLsinventoryGrepCommand(ActionType automationAction) {
		super(automationAction);
	}

	@Override
	public List<String> getShellCommands(CommandContext context) {
		OracleHome oh = context.getFirstTarget(OracleHome.class);
		OPlanEnv env = OPlan.getInstance().getOPlanEnv();

		// The grep program text comes from CommandUtils for this home and is placed between the
		// pipe and the patch id.
		String GREP_COMMAND = CommandUtils.getGrepCommand(oh);

		final List<String> cmds = new ArrayList<String>();

		final String opatchPath = CommandUtils.getOPatchPath(oh);
		final String invPtrOption = CommandUtils.getInvPtrOption(oh);

		List<GenericPatch> patches;
		if (!env.getExecutionMode().equals(ExecutionMode.EM)) {
			patches = env.getPatchesBag()
					.getPatchesForTargetType(CommandUtils.getApplicabilityTargetType(oh.getHomeType()));
		} else {
			patches = CommandUtils.getPatchesByOHOwnerForEM(oh);
		}

		// Null is returned only when no patches are found; if none are singleton or composite the
		// list is empty instead.
		if ((patches == null) || (patches.size() == 0)) {
			return null;
		}

		CommandUtils.storePatchIDsInContext(context, patches);
		for (GenericPatch patch : patches) {
			// Patches of any other type produce no command.
			if ((patch instanceof OPatchSingleton) || (patch instanceof CompositePatch)) {
				String mkdirCmd = "";
				String customLogDirCmd = "";
				final Map<OPlanAccessOptParamKeys, String> optParam = OPlan.getInstance().getOPlanEnv()
						.getOptionalParam();
				if (optParam.containsKey(OPlanAccessOptParamKeys.opatchCustomLogDir)) {
					String customLogDirPath = oh.getPath() + optParam.get(OPlanAccessOptParamKeys.opatchCustomLogDir);
					mkdirCmd = "mkdir -p " + customLogDirPath + " ; ";
					customLogDirCmd = " -customLogDir " + customLogDirPath;
				}
				String cmd = mkdirCmd + opatchPath + " lsinventory" + invPtrOption + " -oh " + oh.getPath()
						+ customLogDirCmd + " | " + GREP_COMMAND + " " + patch.getPatchID();

				// EM rollback: the command succeeds only when the patch is no
				// longer listed in the inventory
				if (env.getExecutionMode().equals(ExecutionMode.EM) && env.getOperation().equals(Operation.ROLLBACK)) {
					if (!env.isTargetOnWindows()) {
						// $tmp captures grep's output, and test ! "$tmp" succeeds only when it is
						// empty, so a listed patch makes the whole command fail.
						cmd = "tmp=$(" + cmd + ");test ! \"$tmp\"";
					} else {
						String user = oh.getOwner();
						if ((user == null) || (user.equals(""))) {
							user = "user";
						}

						// Both files sit in the home's .patch_storage folder and are named by
						// owner, falling back to "user" as above.
						String tmpFile = oh.getPath() + "\\" + ".patch_storage\\OplanLsi_" + user + ".tmp";
						String emptyFile = oh.getPath() + "\\" + ".patch_storage\\emptyfile_" + user;
						String createEmptyFile = "type nul > " + emptyFile;
						String fc = "fc " + tmpFile + " " + emptyFile + " > nul";
						// The & separator runs all three parts whatever their status. fc ends the
						// chain and succeeds only when the captured output matches the empty file,
						// meaning grep printed nothing.
						cmd = cmd + " > " + tmpFile + " & " + createEmptyFile + " & " + fc;
					}
				}
				cmds.add(cmd);
			}
		}
		return cmds;
	}

	public static class Builder implements CommandBuilder<OPatchLsinventoryGrepCommand> {
		@Override
		public OPatchLsinventoryGrepCommand getCommand(ActionType a, Strategy s) {
			// Matches only an OpatchAction of type "lsinventorygrepforpatches".
			if ((a instanceof OpatchAction) && a.getType().equals("lsinventorygrepforpatches")) {
				return new OPatchLsinventoryGrepCommand(a);
			}
			return null;
		}

	}

}
