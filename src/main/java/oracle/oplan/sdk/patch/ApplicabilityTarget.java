package oracle.oplan.sdk.patch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Target types of patches. A patch names its targets in a short or a long form
 * (cluster|crs, has|siha, oracle_database|sidb, rac_database|rac); the long forms are the ones
 * OPlan recognises. Any other word is kept as it is.
 */
public class ApplicabilityTarget {

    private static final Map<String, String> RECOGNIZED =
        Map.of("crs", "cluster", "siha", "has", "sidb", "oracle_database", "rac", "rac_database");

    /** The target given to one-off and composite patches, which name none. */
    public String getDefaultApplicableTarget() {
        return "cluster";
    }

    /** The targets in recognised form, in order, without duplicates; null gives an empty list. */
    public List<String> makeOPlanRecognizedApplicableTargetsList(List<String> targets) {
        List<String> res = new ArrayList<String>();
        if (targets != null) {
            for (String t : targets) {
                String r = RECOGNIZED.getOrDefault(t, t);
                if (!res.contains(r)) {
                    res.add(r);
                }
            }
        }
        return res;
    }
}
