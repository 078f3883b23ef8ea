package oracle.opatchauto.core.binary;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import model.patchmodel.Bundle;
import model.patchmodel.GenericPatch;
import model.patchmodel.PatchPackage;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.oplan.core.patch.impl.OPlanCoreIntgFactory;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.patch.PatchPackageFactory;

/**
 * Class which includes helper methods for the core classes.
 */
public class OPatchAutoUtil {

    /**
     * Private so only this class creates instances; printOutFile builds one solely to reach the
     * class for its resource lookup.
     */
    private OPatchAutoUtil() {
    }

    /**
     * Returns true if patch_locn is a OneOff patch. False otherwise.
     *
     */
    protected static boolean isOneOff(String patch_locn) {

        boolean value;

        try {
            // The result rests on whether the OPatchPatch constructor accepts the location; any
            // location it takes without throwing counts as a OneOff.
            OPatchPatch patch = new OPatchPatch(patch_locn);
            if (patch != null) {
                value = true;
            } else
                value = false;
        } catch (OPatchException e) {
            // OPatchException is the expected rejection and is logged without a stack trace; any
            // other Throwable also gives false, but its trace is logged.
            OACLogger.info("This is not a OneOff patch: \"" + patch_locn + "\"");
            value = false;
        } catch (Throwable t) {
            OACLogger.info("This is not a OneOff patch: \"" + patch_locn + "\"");
            OACLogger.printStackTrace(t);
            value = false;
        }
        return value;
    }

    /**
     * Returns true if patch_locn is a Composite patch. False otherwise.
     *
     */
    protected static boolean isComposite(String patch_locn) {

        boolean value = false;

        try {
            OACLogger.info("Invoking getPatches() on " + patch_locn);
            // Returns true as soon as any patch found at the location reports itself composite; an
            // empty array or no composite entry gives false.
            OPatchPatch[] patches = OPatchPatch.getPatches(patch_locn);
            for (OPatchPatch subPatch : patches) {
                if (subPatch.isComposite()) {
                    OACLogger.info("Detected a composite Patch inside the patch at: " + subPatch.getPatchLocation() + "\nSubpatches : " + subPatch.getSubPatchIds());
                    return true;
                }
            }

        } catch (OPatchException ex) {
            OACLogger.info("This is not a Composite patch: \"" + patch_locn + "\"");
            OACLogger.printStackTrace(ex);
            value = false;
        } catch (Throwable t) {
            OACLogger.info("Hit an Error with this patch: \"" + patch_locn + "\"");
            OACLogger.printStackTrace(t);
            value = false;
        }
        return value;
    }

    /**
     * Returns true if patch_locn is a SystemPatch. False otherwise.
     *
     */
    protected static boolean isSystemPatch(String patch_locn) {
        boolean value = true;

        try {
            File patch_directory = new File(patch_locn);

            //A SystemPatch has a bundle.xml directly under its directory
            File bundle = new File(patch_directory, "bundle.xml");

            // A bundle.xml alone is not enough: the directory must also yield at least one
            // sub-patch, otherwise it is rejected as an empty SystemPatch.
            if (bundle.exists()) {
                if (getSubPatchesInSystemPatch(patch_locn).size() > 0) {
                    value = true;
                } else {
                    OACLogger.info("No sub-patches found here, it is not a valid SystemPatch: \"" + patch_locn + "\"");
                    value = false;
                }
            } else {
                OACLogger.info("This is not a SystemPatch: \"" + patch_locn + "\"");
                value = false;
            }
        } catch (Exception e) {
            OACLogger.info("Unable to study this patch location \"" + patch_locn + "\". This directory will be ignored:");
            OACLogger.printStackTrace(e);
            value = false;
        }
        return value;
    }

    /**
     * Returns ArrayList of all sub-patch locations found inside a SystemPatch.
     * This returns the patch locations for both OneOffs and Composite patches
     * found inside the SystemPatch.
     * Returns an empty ArrayList if it is an invalid SystemPatch.
     *
     */
    protected static ArrayList<String> getSubPatchesInSystemPatch(String patch_locn) {

        // A null target type disables filtering and returns every sub-patch.
        return getSubPatchesInSystemPatch(patch_locn, null);
    }


    /**
     * Returns ArrayList of all sub-patch locations found inside a SystemPatch.
     * This returns the patch locations for both OneOffs and Composite patches
     * found inside the SystemPatch.
     * Returns an empty ArrayList if it is an invalid SystemPatch.
     * This method accepts a target_type, which helps you filter the patches:
     *
     * String target_type options          Returns Patches with Targets
     * ------------------------------------------------------------------------
     *
     * "cluster"                   ==> "cluster" or "crs"
     * "has"                       ==> "has" or "siha"
     * "oracle_database"           ==> "oracle_database" or "sidb"
     * "rac_database"              ==> "rac_database" or "rac"
     * (any other, such as) "common" ==> that same target
     * null                        ==> all sub-patches
     *
     */
    protected static ArrayList<String> getSubPatchesInSystemPatch(String patch_locn, String target_type) {
        ArrayList<String> patch_locations = new ArrayList<>();
        File patch_directory = new File(patch_locn);

        try {
            OPlanIntgFactory intgFactory = new OPlanCoreIntgFactory();
            PatchPackageFactory ppf = PatchPackageFactory.getInstance(intgFactory);

            PatchPackage pp = ppf.getPatchPackageFromDir(patch_directory);
            // Only a Bundle package yields sub-patches; any other package type returns an empty
            // list, the same result as a failure.
            if (pp instanceof Bundle) {

                List<GenericPatch> singles = ((Bundle) pp).getSubPatches();

                for (GenericPatch gp : singles) {
                    if (target_type == null) {
                        patch_locations.add(gp.getPatchLocation());

                    } else {
                        //Handle target_type filter
                        List<String> types = gp.getApplicableTargets();

                        // Each known target type also matches one alternative name, e.g. "cluster"
                        // keeps sub-patches whose targets contain "crs". Matching is exact and
                        // case-sensitive.
                        if (target_type.equals("cluster")) {

                            if (types.contains("cluster") || types.contains("crs")) {
                                patch_locations.add(gp.getPatchLocation());
                            }

                        } else if (target_type.equals("has")) {

                            if (types.contains("has") || types.contains("siha")) {
                                patch_locations.add(gp.getPatchLocation());
                            }

                        } else if (target_type.equals("oracle_database")) {

                            if (types.contains("oracle_database") || types.contains("sidb")) {
                                patch_locations.add(gp.getPatchLocation());
                            }

                        } else if (target_type.equals("rac_database")) {

                            if (types.contains("rac_database") || types.contains("rac")) {
                                patch_locations.add(gp.getPatchLocation());
                            }

                        } else {

                            //Assuming it could be a target such as "common" :
                            if (types.contains(target_type)) {
                                patch_locations.add(gp.getPatchLocation());
                            }

                        }
                    }
                }

                return patch_locations;
            } else {
                OACLogger.info("ERROR: Unable to create a Bundle PatchPackage for " + patch_locn);
                return new ArrayList<>();
            }

        } catch (Exception e) {
            OACLogger.info("ERROR: Hit an Exception in getSubPatchesInSystemPatch: \n" + e.toString());
            OACLogger.printStackTrace(e);
            return new ArrayList<>();
        }

    }


    /**
     * Returns the number of directories directly under the specified location.
     * Returns -1 if any error occurs inspecting this location.
     *
     */
    protected static int noOfDirs(String parent_locn){
        int total = 0;
        try {
            File parentLoc = new File(parent_locn);
            // A readable empty directory gives 0. Any failure, including listFiles returning null
            // for a missing path or a plain file, is caught and reported as -1.
            for (File file : parentLoc.listFiles()) {
                if (file.isDirectory()) {
                    total++;
                }
            }
        } catch (Exception e) {
            return -1;
        }

        return total;
    }

    /**
     * Checks if the specified location is a valid directory. Returns true
     * if this is indeed a directory. False otherwise.
     *
     */
    protected static boolean checkValidLocn(String location) {
        //Check if this is a dir
        File dirLoc = new File(location);
        // A missing path and a plain file both give false.
        return dirLoc.exists() && dirLoc.isDirectory();
    }

    /**
     * Returns the directory where opatchauto session logs would be maintained
     * for Core. Falls back to the temp directory if it cannot be created.
     *
     */
    protected static String getCustomLogDirForCore(String oh) {
        //Default to $ORACLE_HOME/cfgtoollogs/opatchauto/core
        String customDir = oh + File.separator + "cfgtoollogs"
                + File.separator + "opatchauto"
                + File.separator + "core";

        File customDirFile = new File(customDir);
        // mkdirs also creates missing parents, e.g. oh "/oh" gives
        // "/oh/cfgtoollogs/opatchauto/core". If creation fails, logs go to java.io.tmpdir instead.
        if (!customDirFile.exists()) {
            if (!customDirFile.mkdirs())
                return System.getProperty("java.io.tmpdir");
        }
        return customDir;
    }

    /*
     * Return OPatchAutoVersion
     *
     */
    public static String getOPatchAutoVersion() {
        return "12.1.0.1.6";
    }

    /*
     * Print Help Text
     *
     */
    public static void printOutFile(String helpFileName) {

        StringBuffer helpM = new StringBuffer("\n");

        try {
            // Looked up as a class resource, so a name without a leading "/" resolves relative to
            // this class's package.
            InputStream is = new OPatchAutoUtil().getClass().getResourceAsStream(helpFileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            String thisLine;

            while ((thisLine = br.readLine()) != null)
            {
                //Lines starting with "/" are not part of the text
                if (thisLine.startsWith("/"))
                    continue;
                helpM.append(thisLine);
                helpM.append("\n");
            }
            // Output starts with a blank line because the buffer is seeded with a newline.
            System.out.println(helpM.toString());
            br.close();
            is.close();
        } catch (Exception e) {
            // Every exception lands here with the same message, including a missing resource,
            // which shows up as a null stream when the reader is built.
            OACLogger.console("File not found : " + helpFileName);
        }
    }

    /**
     * Given a patch location, creates a PatchResult object with result
     * as Successful, reason as "" and no log file associated with it.
     * If these details are available, use the added method to build with
     * a log location.
     *
     */
    protected static PatchResult buildSuccessfulPR(String patch) {
        // An empty log means no log; toStringShort hides the Log line of a skipped result only
        // when the log is empty.
        String log = "";
        return buildSuccessfulPR(patch, log);
    }

    /**
     * Given a patch location and log , creates a PatchResult object with result
     * as Successful, reason as "".
     *
     */
    protected static PatchResult buildSuccessfulPR(String patch, String log) {
        PatchResult pr = new PatchResult(patch);
        pr.setLogLocn(log);
        pr.setResultAsSuc();
        return pr;
    }

    /**
     * Given a patch location and the reason for failure, creates a
     * PatchResult object with result as Failed and no log file
     * associated with it.
     *
     */
    protected static PatchResult buildFailedPR(String patch, String reason) {
        String log = "";
        return buildFailedPR(patch, reason, log);
    }

    /**
     * Given a patch, error message, Exception and the log, creates a
     * PatchResult object with result as Failed and the reason created from
     * the input.
     *
     */
    protected static PatchResult buildFailedPR(String patch, String msg, Exception e, String log) {
        // The exception text is appended with no separator, so msg should end with its own
        // spacing, e.g. "Apply failed: " followed by e.toString().
        return buildFailedPR(patch, msg + e.toString(), log);
    }

    /**
     * Given a patch location, reason for failure and the log,
     * creates a PatchResult object with result as Failed.
     *
     */
    protected static PatchResult buildFailedPR(String patch, String reason, String log) {
        PatchResult pr = new PatchResult(patch);

        // Reasons over 500 characters keep the first 500 and gain " ...", e.g. a 620-character
        // reason becomes 504 characters. Shorter reasons are stored unchanged.
        if (reason.length() > 500) {
            String short_reason = reason.substring(0, 500);
            short_reason = short_reason + " ...";
            pr.setReason(short_reason);
        } else {
            pr.setReason(reason);
        }
        pr.setLogLocn(log);
        pr.setResultAsFail();
        return pr;
    }

    /**
     * Given a patch location, creates a PatchResult object with result as
     * skipped and with an empty string as reason
     *
     */
    protected static PatchResult buildSkippedPR(String patch) {
        // Skipped results built this way have neither a reason nor a log.
        String reason = "";
        return buildSkippedPR(patch, reason);
    }


    /**
     * Given a patch location and the reason for skipping, creates a
     * PatchResult object with result as Skipped.
     *
     */
    protected static PatchResult buildSkippedPR(String patch, String reason) {
        PatchResult pr = new PatchResult(patch);
        pr.setReason(reason);
        pr.setResultAsSkip();
        return pr;
    }

    /**
     * Given a patch location, reason to skip and the log,
     * creates a PatchResult object with result as Skipped.
     *
     */
    protected static PatchResult buildSkippedPR(String patch, String reason, String log) {
        PatchResult pr = new PatchResult(patch);
        pr.setReason(reason);
        pr.setLogLocn(log);
        pr.setResultAsSkip();
        return pr;
    }

}
