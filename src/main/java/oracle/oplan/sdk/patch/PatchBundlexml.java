package oracle.oplan.sdk.patch;

import model.util.BundleValidationException;
import model.util.BundleXmlException;
import model.util.BundleXmlHelper;

/**
 * Checks that a bundle.xml content is a bundle patch: a valid bundle that is not an
 * engineered-system patch.
 */
public class PatchBundlexml {

    public PatchBundlexml(String bundleXmlContent) throws BundleXmlException, BundleValidationException {
        if (new BundleXmlHelper().readBundle(bundleXmlContent).getAttribute("type").equals("engineered")) {
            throw new BundleValidationException("The bundle xml is an engineered-system patch, not a bundle patch.");
        }
    }
}
