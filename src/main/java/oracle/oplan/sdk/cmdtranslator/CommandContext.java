package oracle.oplan.sdk.cmdtranslator;

import java.util.ArrayList;
import java.util.List;

import model.common.AbstractBaseTarget;

/**
 * What a command is built for: the targets of its step, and the ids of the patches the command
 * handles (set by the command while it is built).
 */
public class CommandContext {

    private final List<AbstractBaseTarget> targets;
    private List<String> patchIDs = new ArrayList<String>();

    public CommandContext(List<AbstractBaseTarget> targets) {
        this.targets = targets;
    }

    public List<AbstractBaseTarget> getTargets() {
        return targets;
    }

    /** The first target of the given type, or null. */
    public <T> T getFirstTarget(Class<T> type) {
        for (AbstractBaseTarget t : targets) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    public List<String> getPatchIDs() {
        return patchIDs;
    }

    public void setPatchIDs(List<String> patchIDs) {
        this.patchIDs = patchIDs;
    }
}
