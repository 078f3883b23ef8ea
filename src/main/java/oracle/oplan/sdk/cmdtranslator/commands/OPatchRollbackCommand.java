/*
 * Builds one opatch nrollback command that removes, in a single run, the singleton and composite
 * patches selected for the first Oracle home. Ids are joined by commas: a singleton contributes
 * its own id and a composite the id of its rollback patch. As in apply, the strategy and execution
 * mode decide -silent, and configured rollback options are appended last. Returns null when no
 * patches are found.
 */
package oracle.oplan.sdk.cmdtranslator.commands;

import java.util.Collections;
import java.util.Iterator;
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
import oracle.oplan.sdk.cmdtranslator.CommandBuilder;
import oracle.oplan.sdk.cmdtranslator.CommandContext;
import oracle.oplan.sdk.cmdtranslator.CommandUtils;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;

public class OPatchRollbackCommand extends SimpleShellCommand {

	/**
	 * Overwritten by the constructor; DCLI adds -silent.
	 */
	protected Strategy s = Strategy.MANUAL;

	public OPatchRollbackCommand(ActionType a, Strategy s) {
		super(a);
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

		if ((patches == null) || (patches.size() == 0)) {
			return null;
		}

		// Ids are stored in lookup order; unlike apply, this command does not sort them.
		CommandUtils.storePatchIDsInContext(context, patches);

		final String invPtrOption = CommandUtils.getInvPtrOption(oh);

		final String opatchPath = CommandUtils.getOPatchPath(oh);

		// Commas go only between ids, e.g. a singleton with id A and a composite whose rollback
		// patch id is B give "A,B". Patches of other types add nothing, so the -id value can be
		// empty.
		final StringBuffer ids = new StringBuffer();
		final OPlanEnv env = OPlan.getInstance().getOPlanEnv();
		for (GenericPatch patch : patches) {
			if (patch instanceof OPatchSingleton) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(patch.getPatchID());
			}

			if (patch instanceof CompositePatch) {
				CompositePatch cpatch = (CompositePatch) patch;
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(cpatch.getPatchIdOfRollbackPatch());
			}
		}
		String cmd = opatchPath + " nrollback " + "-local" + " -id " + ids.toString() + invPtrOption + " -oh "
				+ oh.getPath();
		if (s.equals(Strategy.DCLI)) {
			cmd += " -silent";
		}

		// EM and OPATCH modes always get -silent; the contains check avoids adding it twice after
		// DCLI.
		if ((env.getExecutionMode().equals(ExecutionMode.EM)) || (env.getExecutionMode().equals(ExecutionMode.OPATCH))) {

			if (!cmd.contains("-silent")) {
				cmd += " -silent";
			}
		}

		final Map<String, String> opatchRollbackOptions = env.getOPatchRollbackOptions();
		if (opatchRollbackOptions != null) {
			Iterator<Map.Entry<String, String>> it = opatchRollbackOptions.entrySet().iterator();
			Map.Entry<String, String> entry;
			String key;
			while (it.hasNext()) {
				entry = it.next();
				key = entry.getKey();
				// Substring match on the whole command: a key whose text already appears anywhere
				// is not appended.
				if (!cmd.contains(key)) {
					// non-exclusive option and not already in command, ok to
					// add
					if (!IsExclusive(key)) {
						cmd += ConstructOptions(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return Collections.singletonList(cmd);
	}

	/**
	 * Only -remote is excluded from the configured options.
	 */
	private boolean IsExclusive(String key) {
		return (("-remote").equals(key));
	}

	/**
	 * Produces " key value" with a leading space so it appends directly to the command.
	 */
	private String ConstructOptions(String key, String value) {
		return " " + key + " " + value;
	}

	public static class Builder implements CommandBuilder<OPatchRollbackCommand> {

		@Override
		public OPatchRollbackCommand getCommand(ActionType a, Strategy s) {
			// Matches only an OpatchAction of type "rollback".
			if ((a instanceof OpatchAction) && a.getType().equals("rollback")) {
				return new OPatchRollbackCommand(a, s);
			}
			return null;
		}

	}

}
