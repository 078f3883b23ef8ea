// Stand-in for the outside patch recogniser interface used by the patch factory (plain, written from its callers).
package oracle.osysmodel.patchsdk;

import java.util.Map;

import model.patchmodel.PatchPackage;

/**
 * Recognises one patch format and builds its patch object, from a directory or from the map a
 * {@link ZipStreamMapConstructor} made of a zip.
 */
public interface PatchValidatorAndGenerator {

    boolean isValid(String patchDir);

    PatchPackage generate(String patchDir) throws PatchPackageException;

    boolean isValid(Map<String, String> zipMap);

    PatchPackage generate(Map<String, String> zipMap) throws PatchPackageException;
}
