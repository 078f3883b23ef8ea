// Stand-in for the outside patch model's bundle (system patch) type (plain data holder, written from its callers).
package model.patchmodel;

import java.util.ArrayList;
import java.util.List;

public abstract class Bundle extends PatchPackage {

    private final List<GenericPatch> subPatches = new ArrayList<GenericPatch>();

    /** The sub-patches listed in bundle.xml, in order (live list). */
    public List<GenericPatch> getSubPatches() {
        return subPatches;
    }
}
