package oracle.oplan.core.patch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import model.patchmodel.EngineeredSystemPatch;
import model.patchmodel.PatchPackage;
import model.util.BundleValidationException;
import model.util.BundleXmlException;
import model.util.BundleXmlHelper;

import oracle.oplan.sdk.patch.PatchConstants;
import oracle.osysmodel.patchsdk.PatchPackageException;

/**
 * Builds an engineered-system patch ({@code <bundle type="engineered" minOPlanVersion=..>}) from
 * its bundle.xml content, without its files on disk.
 */
public class EngineeredSystemPatchGeneratorForZip {

    /**
     * The engineered-system patch at the given location, holding the given automation XML contents
     * (none when null); its sub-patches are one-offs named after their locations.
     */
    public PatchPackage generate(String bundleXml, String location, List<String> autoXmls)
            throws PatchPackageException {
        try {
            return build(new BundleXmlHelper().readBundle(bundleXml), bundleXml, location, autoXmls, null);
        } catch (BundleXmlException | BundleValidationException e) {
            throw new PatchPackageException(e.getMessage(), e);
        }
    }

    static EngineeredSystemPatch build(Element root, String bundleXml, String location, List<String> autoXmls,
            Map<String, String> tree) throws PatchPackageException {
        EngineeredSystemPatch p =
            OPatchBundlePatchValidatorAndGenerator.fill(new EngineeredSystemPatch(), root, location, tree);
        p.setMinOPlanVersion(root.getAttribute("minOPlanVersion"));
        p.setBundleXml(bundleXml);
        p.setAutoXmls(autoXmls == null ? new ArrayList<String>() : autoXmls);
        if (location != null) {
            p.setAutomationXmlLocation(new File(location, PatchConstants.AUTOMATION_XML).getPath());
        }
        return p;
    }
}
