package oracle.oplan.core.patch;

import static oracle.oplan.core.patch.OPlanZipStreamMapConstructor.COMPOSITE_XML;
import static oracle.oplan.core.patch.OPlanZipStreamMapConstructor.INVENTORY_XML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import model.patchmodel.Bundle;
import model.patchmodel.EngineeredSystemPatch;
import model.patchmodel.GenericPatch;
import model.patchmodel.OPatchSingleton;
import model.patchmodel.PatchBundle;
import model.patchmodel.PatchPackage;
import model.util.BundleValidationException;
import model.util.BundleXmlException;
import model.util.BundleXmlHelper;

import oracle.oplan.sdk.patch.ApplicabilityTarget;
import oracle.oplan.sdk.patch.PatchConstants;
import oracle.osysmodel.patchsdk.PatchPackageException;
import oracle.osysmodel.patchsdk.PatchValidatorAndGenerator;

/**
 * System patch: {@code <dir>/bundle.xml}. It gives a {@link PatchBundle}, or an
 * {@link EngineeredSystemPatch} when bundle.xml says {@code type="engineered"}.
 */
public class OPatchBundlePatchValidatorAndGenerator implements PatchValidatorAndGenerator {

    @Override
    public boolean isValid(String patchDir) {
        return new File(patchDir, PatchConstants.BUNDLE_XML).isFile();
    }

    @Override
    public PatchPackage generate(String patchDir) throws PatchPackageException {
        return fromTree(OPlanZipStreamMapConstructor.readTree(patchDir), patchDir);
    }

    @Override
    public boolean isValid(Map<String, String> zipMap) {
        return zipMap.containsKey(PatchConstants.BUNDLE_XML);
    }

    @Override
    public PatchPackage generate(Map<String, String> zipMap) throws PatchPackageException {
        return fromTree(zipMap, null);
    }

    /**
     * The patch the bundle.xml content describes, at the given location (sub-patch locations are
     * resolved against it; they stay as written when it is null). Sub-patch ids and kinds come from
     * the patch tree: the given map, else the location when it is a directory; without one, each
     * sub-patch is a one-off named after its location.
     */
    public PatchPackage generate(String bundleXml, String location, Map<String, String> tree)
            throws IOException, BundleXmlException, BundleValidationException, PatchPackageException {
        if (tree == null && location != null && new File(location).isDirectory()) {
            tree = OPlanZipStreamMapConstructor.constructMap(new File(location));
        }
        Element root = new BundleXmlHelper().readBundle(bundleXml);
        if (!root.getAttribute("type").equals("engineered")) {
            return fill(new PatchBundle(), root, location, tree);
        }
        List<String> autoXmls = new ArrayList<String>();
        if (tree == null) {
            return EngineeredSystemPatchGeneratorForZip.build(root, bundleXml, location, autoXmls, null);
        }
        String autoDir = PatchConstants.AUTOMATION_XML + "/";
        for (Map.Entry<String, String> e : tree.entrySet()) {
            String name = e.getKey();
            if (name.startsWith(autoDir) && name.endsWith(".xml") && name.indexOf('/', autoDir.length()) < 0) {
                autoXmls.add(e.getValue());
            }
        }
        EngineeredSystemPatch p = EngineeredSystemPatchGeneratorForZip.build(root, bundleXml, location, autoXmls, tree);
        p.setResourceBundle(tree.get(autoDir + PatchConstants.RESOURCE_BUNDLE));
        p.setBundleXmlLoc(location != null ? new File(location, PatchConstants.BUNDLE_XML).getPath()
            : tree.get(PatchConstants.TOPDIRNAME) + "/" + PatchConstants.BUNDLE_XML);
        return p;
    }

    private PatchPackage fromTree(Map<String, String> tree, String location) throws PatchPackageException {
        try {
            return generate(tree.get(PatchConstants.BUNDLE_XML), location, tree);
        } catch (IOException | BundleXmlException | BundleValidationException e) {
            throw new PatchPackageException(e.getMessage(), e);
        }
    }

    /**
     * Sets the id, platform, description and location of bundle.xml's root on the bundle, and adds
     * its sub-patches (a composite when its directory in the tree is one, else a one-off), each
     * with the target types listed for it.
     */
    static <B extends Bundle> B fill(B bundle, Element root, String location, Map<String, String> tree)
            throws PatchPackageException {
        bundle.setPatchID(root.getAttribute("id"));
        bundle.setPlatform(root.hasAttribute("platform") ? root.getAttribute("platform") : null);
        bundle.setDescription(root.hasAttribute("description") ? root.getAttribute("description") : null);
        bundle.setPatchLocation(location);
        NodeList subs = root.getElementsByTagName("subpatch");
        for (int i = 0; i < subs.getLength(); i++) {
            Element sub = (Element) subs.item(i);
            String rel = sub.getAttribute("location");
            String loc = location == null ? rel : new File(location, rel).getPath();
            List<String> targets = new ArrayList<String>();
            NodeList ts = sub.getElementsByTagName("target");
            for (int j = 0; j < ts.getLength(); j++) {
                targets.add(((Element) ts.item(j)).getAttribute("type"));
            }
            GenericPatch p;
            if (tree != null && tree.containsKey(rel + "/" + COMPOSITE_XML)) {
                p = CompositePatchValidatorAndGenerator.fromTree(tree, rel + "/", loc);
            } else if (tree != null && tree.containsKey(rel + "/" + INVENTORY_XML)) {
                p = OPatchSingletonPatchValidatorAndGenerator.fromTree(tree, rel + "/", loc);
            } else {
                p = new OPatchSingleton();
                p.setPatchID(new File(rel).getName());
                p.setPatchLocation(loc);
            }
            p.setApplicableTargets(new ApplicabilityTarget().makeOPlanRecognizedApplicableTargetsList(targets));
            bundle.getSubPatches().add(p);
        }
        return bundle;
    }
}
