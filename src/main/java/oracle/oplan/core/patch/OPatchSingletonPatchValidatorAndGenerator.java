/*
 * Recognises one-off patches by their inventory.xml and builds OPatchSingleton objects, either
 * from a directory or from a map of relative path to file content. Both forms go through fromTree,
 * because a directory is first read into the same kind of map. It also holds the make and
 * addTargets helpers that the composite generator reuses.
 */
package oracle.oplan.core.patch;

import static oracle.oplan.core.patch.OPlanZipStreamMapConstructor.INVENTORY_XML;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.patchmodel.GenericPatch;
import model.patchmodel.OPatchSingleton;
import model.patchmodel.PatchPackage;

import oracle.osysmodel.patchsdk.PatchPackageException;
import oracle.osysmodel.patchsdk.PatchValidatorAndGenerator;

/**
 * One-off patch: {@code <dir>/etc/config/inventory.xml} = {@code <patch id= description=/>}.
 */
public class OPatchSingletonPatchValidatorAndGenerator implements PatchValidatorAndGenerator {

    /**
     * Checks the directory on disk, while the map form below checks for the same relative path as
     * a key.
     */
    @Override
    public boolean isValid(String patchDir) {
        return new File(patchDir, INVENTORY_XML).isFile();
    }

    @Override
    public PatchPackage generate(String patchDir) throws PatchPackageException {
        // The patch location becomes the directory itself, so later paths resolve against it.
        return fromTree(OPlanZipStreamMapConstructor.readTree(patchDir), "", patchDir);
    }

    @Override
    public boolean isValid(Map<String, String> zipMap) {
        return zipMap.containsKey(INVENTORY_XML);
    }

    @Override
    public PatchPackage generate(Map<String, String> zipMap) throws PatchPackageException {
        // A map has no place on disk, so the location is null.
        return fromTree(zipMap, "", null);
    }

    /** A one-off with the given id, location and targets, read from nowhere. */
    public PatchPackage generate(String patchId, String patchLocation, List<String> applicableTargets) {
        return make(new OPatchSingleton(), patchId, patchLocation, applicableTargets);
    }

    /** Adds the targets the patch does not have yet. */
    public static void addApplicabilityTargets(OPatchSingleton patch, List<String> targets) {
        addTargets(patch, targets);
    }

    /**
     * Copies the targets into a new list, so later additions to the patch do not change the
     * caller's list.
     */
    static <P extends GenericPatch> P make(P p, String patchId, String patchLocation, List<String> targets) {
        p.setPatchID(patchId);
        p.setPatchLocation(patchLocation);
        p.setApplicableTargets(new ArrayList<String>(targets));
        return p;
    }

    /**
     * Keeps the existing order and skips repeats, including repeats within the new list: [crs]
     * plus [crs, rac, rac] gives [crs, rac].
     */
    static void addTargets(GenericPatch patch, List<String> targets) {
        for (String t : targets) {
            if (!patch.getApplicableTargets().contains(t)) {
                patch.getApplicableTargets().add(t);
            }
        }
    }

    /**
     * The one-off whose files are under {@code prefix} ("" for the top, else ending in '/') in the
     * tree map, at the given location.
     */
    static OPatchSingleton fromTree(Map<String, String> tree, String prefix, String location)
            throws PatchPackageException {
        // The second argument names the entry being read, which is the inventory.xml path under
        // the prefix.
        Map<String, String> attrs = OPlanZipStreamMapConstructor.readPatchXml(tree.get(prefix + INVENTORY_XML),
            prefix + INVENTORY_XML);
        OPatchSingleton p = new OPatchSingleton();
        p.setPatchID(attrs.get("id"));
        p.setDescription(attrs.get("description"));
        p.setPatchLocation(location);
        return p;
    }
}
