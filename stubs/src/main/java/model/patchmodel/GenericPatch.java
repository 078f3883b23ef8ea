// Stand-in for the outside patch model's single patch type (plain data holder, written from its callers).
package model.patchmodel;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericPatch extends PatchPackage {

    private List<String> applicableTargets = new ArrayList<String>();

    /** The target types the patch applies to (live list). */
    public List<String> getApplicableTargets() {
        return applicableTargets;
    }

    public void setApplicableTargets(List<String> applicableTargets) {
        this.applicableTargets = applicableTargets;
    }
}
