// Stand-in for the outside platform id table (plain, written from its callers).
package oracle.osysmodel.validation;

import java.util.Map;

/** Descriptions of the numeric platform ids a configuration records for its hosts. */
public class ValidPlatforms {
    private static final Map<Integer, String> DESCRIPTIONS = Map.of(
            226, "Linux x86-64",
            541, "Linux ARM 64");

    public static String getDescription(Integer platformId) {
        String d = platformId == null ? null : DESCRIPTIONS.get(platformId);
        return d == null ? "Unknown platform" : d;
    }
}
