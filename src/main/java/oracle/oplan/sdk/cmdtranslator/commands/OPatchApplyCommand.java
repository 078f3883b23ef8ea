/*
 * Builds the shell commands that apply, in a single opatch napply run, every patch selected for
 * the first Oracle home in the context. Patches come from the patch bag by home type, or by home
 * owner in EM mode. They are sorted by id and their ids stored in the context. Echo commands write
 * each patch location into a list file, which napply then reads through -phBaseFile. The strategy
 * and execution mode decide whether -silent is added, and configured napply options are appended
 * last.
 */
package oracle.oplan.sdk.cmdtranslator.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import model.common.OracleHome;
import model.patchmodel.GenericPatch;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.OpatchAction;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.cmdtranslator.CommandBuilder;
import oracle.oplan.sdk.cmdtranslator.CommandContext;
import oracle.oplan.sdk.cmdtranslator.CommandUtils;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;

public class OPatchApplyCommand extends SimpleShellCommand {

	/**
	 * Overwritten by the constructor; only DCLI changes the command, by adding -silent.
	 */
	protected Strategy s = Strategy.MANUAL;

	public OPatchApplyCommand(ActionType automationAction, Strategy s) {
		super(automationAction);
		this.s = s;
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

		// Returns null rather than an empty list when nothing matches, so callers must handle
		// null.
		if ((patches == null) || (patches.size() == 0)) {
			return null;
		}
		final List<GenericPatch> sortedPatches = CommandUtils.sortPatchesById(patches);
		CommandUtils.storePatchIDsInContext(context, sortedPatches);

		final List<String> cmds = new ArrayList<String>();

		final String invPtrOption = CommandUtils.getInvPtrOption(oh);

		// Spaces are removed because the path is concatenated unquoted into shell commands, e.g.
		// name "DB Home" and owner "oracle" give /tmp/DBHome_oracle_patchList.
		final String ohName = (oh.getName() == null) ? "" : oh.getName().replace(" ", "");
		String user = oh.getOwner();
		// A null or empty owner falls back to the literal "user" so the file name keeps its owner
		// part.
		if ((user == null) || (user.equals(""))) {
			user = "user";
		}

		final OPlanEnv env = OPlan.getInstance().getOPlanEnv();

		String phBaseFile = "/tmp/" + ohName + "_" + user + "_patchList";
		// On Windows the list file goes under the home's .patch_storage folder instead of /tmp.
		if (env.isTargetOnWindows()) {
			phBaseFile = oh.getPath() + "\\" + ".patch_storage\\" + ohName + "_" + user + "_patchList";
		}

		// The echo commands come before napply in the returned list, so the list file is written
		// before napply reads it.
		cmds.addAll(writePatchLocationsToFileCommand(sortedPatches, phBaseFile));

		String opatchPath = CommandUtils.getOPatchPath(oh);

		String cmd = opatchPath + " napply -phBaseFile " + phBaseFile + " -local " + invPtrOption + " -oh "
				+ oh.getPath();

		if (env.getConfigureOCM()) {
			final File ocmfile = new File(env.getTmpFilesDir(), "ocm.rsp");
			cmd += " -ocmrf " + ocmfile;
		}

		if (s.equals(Strategy.DCLI)) {
			cmd += " -silent";
		}

		// EM and OPATCH modes always get -silent; the contains check stops a second -silent after
		// the DCLI step.
		if ((env.getExecutionMode().equals(ExecutionMode.EM)) || (env.getExecutionMode().equals(ExecutionMode.OPATCH))) {

			if (!cmd.contains("-silent")) {
				cmd += " -silent";
			}
		}

		final Map<String, String> opatchNapplyOptions = env.getOPatchNapplyOptions();
		if (opatchNapplyOptions != null) {
			Iterator<Map.Entry<String, String>> it = opatchNapplyOptions.entrySet().iterator();
			Map.Entry<String, String> entry;
			String key;
			while (it.hasNext()) {
				entry = it.next();
				key = entry.getKey();
				// The check is a substring match on the whole command so far, so a key whose text
				// appears anywhere, even inside a path, is not appended.
				if (!cmd.contains(key)) {
					// non-exclusive option and not already in command, ok to
					// add
					if (!IsExclusive(key)) {
						cmd += ConstructOptions(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		cmds.add(cmd);
		return cmds;
	}

	public static class Builder implements CommandBuilder<OPatchApplyCommand> {

		@Override
		public OPatchApplyCommand getCommand(ActionType a, Strategy s) {
			// Only an OpatchAction of type "apply" is accepted; any other action yields null.
			if ((a instanceof OpatchAction) && a.getType().equals("apply")) {
				return new OPatchApplyCommand(a, s);
			}
			return null;
		}

	}

	/**
	 * Only -remote is treated as exclusive, so it is never taken from the configured options.
	 */
	private boolean IsExclusive(String key) {
		return (("-remote").equals(key));
	}

	/**
	 * Gives a leading space, key, space, value, e.g. ("-opt", "v") becomes " -opt v".
	 */
	private String ConstructOptions(String key, String value) {
		return " " + key + " " + value;
	}

	/**
	 * The first echo truncates the file with > and later ones append with >>, so a list left by an
	 * earlier run is replaced; lines follow the sorted patch order.
	 */
	private List<String> writePatchLocationsToFileCommand(List<GenericPatch> sortedPatches, String phBaseFile) {
		final List<String> cmds = new ArrayList<String>();
		boolean firstPatch = true;
		for (GenericPatch patch : sortedPatches) {
			String echoCmd = "";
			if (firstPatch) {
				echoCmd = "echo " + patch.getPatchLocation() + " > " + phBaseFile;
				firstPatch = false;
			} else {
				echoCmd += "echo " + patch.getPatchLocation() + " >> " + phBaseFile;
			}
			cmds.add(echoCmd);
		}
		return cmds;
	}
}
