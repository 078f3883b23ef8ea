// Stand-in for the outside patch model's composite patch type (plain data holder, written from its callers).
package model.patchmodel;

import java.util.ArrayList;
import java.util.List;

public class CompositePatch extends GenericPatch {

    private final List<GenericPatch> subPatches = new ArrayList<GenericPatch>();

    /** The one-offs inside the composite (live list). */
    public List<GenericPatch> getSubPatches() {
        return subPatches;
    }

    /** A composite is rolled back by its own id. */
    public String getPatchIdOfRollbackPatch() {
        return getPatchID();
    }
}
