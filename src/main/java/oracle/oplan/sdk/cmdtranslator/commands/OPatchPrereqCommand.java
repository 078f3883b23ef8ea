/*
 * Builds one opatch prereq command per singleton or composite patch for the first Oracle home.
 * Each command names the check taken from the action's PrereqName parameter and points -ph at the
 * patch location. Patches are sorted by id, and their ids are stored in the context. In EM mode
 * the output is piped to grep for "ZOP", and the command is wrapped so it succeeds only when no
 * line matches. The wrapping uses the same Unix and Windows forms as the lsinventory grep command.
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
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.OPlanAccessOptParamKeys;
import oracle.oplan.sdk.cmdtranslator.CommandBuilder;
import oracle.oplan.sdk.cmdtranslator.CommandContext;
import oracle.oplan.sdk.cmdtranslator.CommandUtils;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;
import oracle.oplan.sdk.oplan.OPlanInternalException;

public class OPatchPrereqCommand extends SimpleShellCommand {

	public OPatchPrereqCommand(ActionType automationAction, String prereq_name) {
		super(automationAction);
		this.prereq_name = prereq_name;
	}

	/**
	 * Set once from the builder and inserted verbatim after "prereq".
	 */
	String prereq_name = null;

	@Override
	public List<String> getShellCommands(CommandContext context) {

		OracleHome oh = context.getFirstTarget(OracleHome.class);

		final OPlanEnv env = OPlan.getInstance().getOPlanEnv();

		final ExecutionMode exeMode = env.getExecutionMode();

		List<GenericPatch> patches;

		if (!exeMode.equals(ExecutionMode.EM)) {
			patches = env.getPatchesBag().getPatchesForTargetType(CommandUtils.getApplicabilityTargetType(oh.getHomeType()));
		} else {
			patches = CommandUtils.getPatchesByOHOwnerForEM(oh);
		}
		// Sorting and storing run before the null or empty check, unlike in the apply command, so
		// they receive the list even when no patches match.
		final List<GenericPatch> sortedPatches = CommandUtils.sortPatchesById(patches);
		CommandUtils.storePatchIDsInContext(context, sortedPatches);

		List<String> cmds = null;
		final String invPtrOption = CommandUtils.getInvPtrOption(oh);
		final String opatchPath = CommandUtils.getOPatchPath(oh);

		if ((patches == null) || (patches.size() == 0)) {
			return null;
		}

		cmds = new ArrayList<String>();

		for (GenericPatch patch : sortedPatches) {
			// Other patch types produce no command, so a non-empty patch list can still yield an
			// empty list.
			if ((patch instanceof OPatchSingleton) || (patch instanceof CompositePatch)) {

				String mkdirCmd = "";
				String customLogDirCmd = "";
				final Map<OPlanAccessOptParamKeys, String> optParam = OPlan.getInstance().getOPlanEnv()
						.getOptionalParam();
				// The custom log directory is the home path plus the parameter value; mkdir -p
				// creates it before opatch runs.
				if (optParam.containsKey(OPlanAccessOptParamKeys.opatchCustomLogDir)) {
					String customLogDirPath = oh.getPath() + optParam.get(OPlanAccessOptParamKeys.opatchCustomLogDir);
					mkdirCmd = "mkdir -p " + customLogDirPath + " ; ";
					customLogDirCmd = " -customLogDir " + customLogDirPath;
				}
				// The command takes the form "<opatch> prereq <name> -ph <location>", followed by
				// the inventory option, -oh and any log directory.
				String cmd = mkdirCmd + opatchPath + " prereq " + prereq_name + " -ph " + patch.getPatchLocation()
						+ invPtrOption + " -oh " + oh.getPath() + customLogDirCmd;

				if (ExecutionMode.EM == exeMode) {
					String GREP_COMMAND = CommandUtils.getGrepCommand(oh);
					// Keeps only output lines containing "ZOP"; the wrapping below turns any such
					// line into failure.
					cmd = cmd + " | " + GREP_COMMAND + " ZOP";

					if (!env.isTargetOnWindows()) {
						// test ! "$tmp" succeeds only when grep printed nothing.
						cmd = "tmp=$(" + cmd + ");test ! \"$tmp\"";
					} else {
						String user = oh.getOwner();
						if ((user == null) || (user.equals(""))) {
							user = "user";
						}
						// The OplanPre_ temp file differs from the lsinventory grep's OplanLsi_
						// file, but both commands use the same per-owner empty file.
						final String tmpFile = oh.getPath() + "\\" + ".patch_storage\\OplanPre_" + user + ".tmp";
						final String emptyFile = oh.getPath() + "\\" + ".patch_storage\\emptyfile_" + user;
						final String createEmptyFile = "type nul > " + emptyFile;
						final String fc = "fc " + tmpFile + " " + emptyFile + " > nul";
						cmd = cmd + " > " + tmpFile + " & " + createEmptyFile + " & " + fc;
					}
				}
				cmds.add(cmd);
			}
		}
		return cmds;
	}

	public static class Builder implements CommandBuilder<OPatchPrereqCommand> {

		/**
		 * Returns the value of the first parameter named exactly "PrereqName" and throws when
		 * there is none, so the command is never built without a check name.
		 */
		private String getPrereqName(OpatchAction oa) {
			for (OpatchAction.Parameter p : oa.getParameter()) {
				if (p.getName().equals("PrereqName")) {
					return p.getValue();
				}
			}
			throw new OPlanInternalException("opatch prereq with no PrereqName paramater");
		}

		@Override
		public OPatchPrereqCommand getCommand(ActionType a, Strategy s) {
			// Matches only an OpatchAction of type "prereq"; the strategy is ignored.
			if ((a instanceof OpatchAction) && a.getType().equals("prereq")) {
				OpatchAction oa = (OpatchAction) a;
				return new OPatchPrereqCommand(a, getPrereqName(oa));
			}
			return null;
		}

	}

}
