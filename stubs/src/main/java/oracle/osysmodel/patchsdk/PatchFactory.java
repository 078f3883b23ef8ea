// Stand-in for the outside patch factory (plain, written from its callers).
package oracle.osysmodel.patchsdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import model.patchmodel.PatchPackage;

/**
 * Builds a patch object with the first registered {@link PatchValidatorAndGenerator} that accepts
 * the patch; null when none does.
 */
public class PatchFactory {

    private final List<PatchValidatorAndGenerator> validators = new ArrayList<PatchValidatorAndGenerator>();

    private ZipStreamMapConstructor zipStreamMapConstructor;

    public void addPatchValidatorAndGenerator(PatchValidatorAndGenerator validator) {
        validators.add(validator);
    }

    /** The constructor used by {@link #getInstance(ZipInputStream)}; the last one registered wins. */
    public void addZipStreamMapConstructor(ZipStreamMapConstructor constructor) {
        zipStreamMapConstructor = constructor;
    }

    public PatchPackage getInstance(String absolutePath) throws PatchPackageException {
        for (PatchValidatorAndGenerator v : validators) {
            if (v.isValid(absolutePath)) {
                return v.generate(absolutePath);
            }
        }
        return null;
    }

    public PatchPackage getInstance(ZipInputStream zip) throws PatchPackageException {
        if (zipStreamMapConstructor == null) {
            throw new PatchPackageException("No zip stream map constructor is registered.");
        }
        Map<String, String> zipMap;
        try {
            zipMap = zipStreamMapConstructor.constructMap(zip);
        } catch (IOException e) {
            throw new PatchPackageException("Cannot read the patch zip.", e);
        }
        for (PatchValidatorAndGenerator v : validators) {
            if (v.isValid(zipMap)) {
                return v.generate(zipMap);
            }
        }
        return null;
    }
}
