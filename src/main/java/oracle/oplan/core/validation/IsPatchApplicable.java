package oracle.oplan.core.validation;

import model.common.Host;
import model.patchmodel.PatchPackage;

import oracle.oplan.sdk.oplan.OPlan;
import oracle.osysmodel.driver.sdk.productdriver.LocalInfo;

/**
 * Checks the patches of the current OPlan against its configuration.
 */
public class IsPatchApplicable {

    /**
     * The primary patch must be built for the platform of the configuration's local host. A patch
     * that names no platform is generic and fits any.
     */
    public void isPlatformPatchSameAsRootPlatform() throws PatchValidationException {
        OPlan oplan = OPlan.getInstance();
        PatchPackage patch = oplan.getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
        if (patch == null || patch.getPlatform() == null) {
            return;
        }
        LocalInfo local = LocalInfo.getLocalInfoFromSystemInstance(oplan.getSystemInstance());
        Host host = local == null ? null : local.getLocalHost();
        if (host != null && !patch.getPlatform().equals(host.getPlatformId())) {
            throw new PatchValidationException("Patch " + patch.getPatchID() + " is for platform " + patch.getPlatform()
                + ", but host " + host.getHostName() + " runs on platform " + host.getPlatformId() + ".");
        }
    }
}
