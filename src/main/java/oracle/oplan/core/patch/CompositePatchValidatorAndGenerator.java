package oracle.oplan.core.patch;

import static oracle.oplan.core.patch.OPlanZipStreamMapConstructor.COMPOSITE_XML;
import static oracle.oplan.core.patch.OPlanZipStreamMapConstructor.INVENTORY_XML;

import java.io.File;
import java.util.List;
import java.util.Map;

import model.patchmodel.CompositePatch;
import model.patchmodel.PatchPackage;

import oracle.osysmodel.patchsdk.PatchPackageException;
import oracle.osysmodel.patchsdk.PatchValidatorAndGenerator;

/**
 * Composite patch: {@code <dir>/etc/config/composite.xml} = {@code <composite id=/>}, its
 * sub-directories holding an inventory.xml are its one-offs.
 */
public class CompositePatchValidatorAndGenerator implements PatchValidatorAndGenerator {

    @Override
    public boolean isValid(String patchDir) {
        return new File(patchDir, COMPOSITE_XML).isFile();
    }

    @Override
    public PatchPackage generate(String patchDir) throws PatchPackageException {
        return fromTree(OPlanZipStreamMapConstructor.readTree(patchDir), "", patchDir);
    }

    @Override
    public boolean isValid(Map<String, String> zipMap) {
        return zipMap.containsKey(COMPOSITE_XML);
    }

    @Override
    public PatchPackage generate(Map<String, String> zipMap) throws PatchPackageException {
        return fromTree(zipMap, "", null);
    }

    /** A composite with the given id, location and targets (no sub-patches), read from nowhere. */
    public PatchPackage generate(String patchId, String patchLocation, List<String> applicableTargets) {
        return OPatchSingletonPatchValidatorAndGenerator.make(new CompositePatch(), patchId, patchLocation,
            applicableTargets);
    }

    /** Adds the targets the patch does not have yet. */
    public static void addApplicabilityTargets(CompositePatch patch, List<String> targets) {
        OPatchSingletonPatchValidatorAndGenerator.addTargets(patch, targets);
    }

    /**
     * The composite whose files are under {@code prefix} ("" for the top, else ending in '/') in
     * the tree map, at the given location; its one-offs' locations are resolved against it (they
     * stay relative when it is null).
     */
    static CompositePatch fromTree(Map<String, String> tree, String prefix, String location)
            throws PatchPackageException {
        Map<String, String> attrs = OPlanZipStreamMapConstructor.readPatchXml(tree.get(prefix + COMPOSITE_XML),
            prefix + COMPOSITE_XML);
        CompositePatch p = new CompositePatch();
        p.setPatchID(attrs.get("id"));
        p.setDescription(attrs.get("description"));
        p.setPatchLocation(location);
        for (String path : tree.keySet()) {
            if (path.startsWith(prefix) && path.endsWith("/" + INVENTORY_XML)) {
                String sub = path.substring(prefix.length(), path.length() - INVENTORY_XML.length() - 1);
                if (!sub.isEmpty() && !sub.contains("/")) {
                    p.getSubPatches().add(OPatchSingletonPatchValidatorAndGenerator.fromTree(tree, prefix + sub + "/",
                        location == null ? sub : new File(location, sub).getPath()));
                }
            }
        }
        return p;
    }
}
