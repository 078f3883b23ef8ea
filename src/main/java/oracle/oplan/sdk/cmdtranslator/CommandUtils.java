package oracle.oplan.sdk.cmdtranslator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.common.AbstractBaseTarget;
import model.common.OracleHome;
import model.patchmodel.GenericPatch;

import oracle.oplan.sdk.OPlanConstants;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;
import oracle.oplan.sdk.patch.PatchPackagesBag;

/**
 * Helpers the command translators share.
 */
public class CommandUtils {

    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\w+)\\.(\\w+)%");

    private static OPlanEnv env() {
        return OPlan.getInstance().getOPlanEnv();
    }

    private static String sep() {
        return env().isTargetOnWindows() ? "\\" : "/";
    }

    /** The patch target type of a home type, e.g. CRS gives cluster, RAC rac_database, SIDB oracle_database. */
    public static String getApplicabilityTargetType(String homeType) {
        String t = homeType == null ? "" : homeType.toLowerCase(Locale.ROOT);
        return OPlan.getInstance().getOPlanIntgFactory().getApplicabilityTarget()
            .makeOPlanRecognizedApplicableTargetsList(Collections.singletonList(t)).get(0);
    }

    /**
     * The bag's patches for the home's target type. Where the bag maps a patch id to a location per
     * home owner, the patch is given the location staged for this home's owner.
     */
    public static List<GenericPatch> getPatchesByOHOwnerForEM(OracleHome oh) {
        PatchPackagesBag bag = env().getPatchesBag();
        List<GenericPatch> patches = bag.getPatchesForTargetType(getApplicabilityTargetType(oh.getHomeType()));
        Map<String, Map<String, String>> locations = bag.getUserPatchLocationMapForPatchID();
        for (GenericPatch p : patches) {
            Map<String, String> byOwner = locations == null ? null : locations.get(p.getPatchID());
            if (byOwner != null && byOwner.get(oh.getOwner()) != null) {
                p.setPatchLocation(byOwner.get(oh.getOwner()));
            }
        }
        return patches;
    }

    /** A copy ordered by patch id (numerically when both ids are numbers); null gives null. */
    public static List<GenericPatch> sortPatchesById(List<GenericPatch> patches) {
        if (patches == null) {
            return null;
        }
        List<GenericPatch> res = new ArrayList<GenericPatch>(patches);
        res.sort((a, b) -> {
            String x = String.valueOf(a.getPatchID());
            String y = String.valueOf(b.getPatchID());
            if (x.matches("\\d+") && y.matches("\\d+")) {
                return new BigInteger(x).compareTo(new BigInteger(y));
            }
            return x.compareTo(y);
        });
        return res;
    }

    public static void storePatchIDsInContext(CommandContext context, List<GenericPatch> patches) {
        List<String> ids = new ArrayList<String>();
        if (patches != null) {
            for (GenericPatch p : patches) {
                ids.add(p.getPatchID());
            }
        }
        context.setPatchIDs(ids);
    }

    /** " -invPtrLoc <file>": the invPtrLoc property if set, else the home's oraInst.loc. */
    public static String getInvPtrOption(OracleHome oh) {
        String loc = env().getProperty(OPlanConstants.INVPTRLOC);
        if (loc == null || loc.isEmpty()) {
            loc = oh.getPath() + sep() + "oraInst.loc";
        }
        return " -invPtrLoc " + loc;
    }

    public static String getOPatchPath(OracleHome oh) {
        return oh.getPath() + sep() + "OPatch" + sep() + (env().isTargetOnWindows() ? "opatch.bat" : "opatch");
    }

    public static String getGrepCommand(OracleHome oh) {
        return env().isTargetOnWindows() ? "findstr" : "grep";
    }

    /**
     * Replaces each %Class.attribute% (e.g. %OracleHome.path%) with that attribute of the first
     * target whose class has that simple name; placeholders with no such value stay as they are.
     */
    public static String replacePlaceholders(String text, List<AbstractBaseTarget> targets) {
        if (text == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = null;
            for (AbstractBaseTarget t : targets) {
                if (value == null && t.getClass().getSimpleName().equals(m.group(1))) {
                    value = t.getAttribute(m.group(2));
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
