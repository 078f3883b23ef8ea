package oracle.oplan.core.patch;

import java.util.List;

import oracle.osysmodel.patchsdk.PatchValidatorAndGenerator;

/**
 * The patch formats OPlan reads from a directory: system patch (bundle.xml), composite, one-off.
 */
public class SupportedPatchTools {

    public static List<PatchValidatorAndGenerator> getSupportedPatchValidatorsAndGenerators() {
        return List.of(new OPatchBundlePatchValidatorAndGenerator(), new CompositePatchValidatorAndGenerator(),
            new OPatchSingletonPatchValidatorAndGenerator());
    }
}
