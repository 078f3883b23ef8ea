/*
 * Command-line entry point for binary patching of one Oracle home. runOPatchAutoBinary parses the
 * arguments into the instance fields, then validates them and fills in defaults. It then either
 * prints the help file, or sets up logging and builds an OracleTarget, PatchingSessionOptions and
 * SessionPatches from those fields. The patch location is registered first, and only if that
 * succeeds does an OPatchAutoBinary apply or roll back the patches and print its summary with a
 * success or failure line. Any Exception inside the run is caught and reported through OACLogger
 * rather than passed to the caller, and closeLogFiles is called in all cases.
 */
package oracle.opatchauto.core;

import java.io.File;
import java.util.Arrays;

import oracle.opatchauto.core.binary.BinarySession;
import oracle.opatchauto.core.binary.BinarySessionException;
import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.OPatchAutoBinary;
import oracle.opatchauto.core.binary.OPatchAutoUtil;
import oracle.opatchauto.core.binary.OracleTarget;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.opatchauto.core.binary.SessionResults;

public class OPatchAutoCore {

    /**
     * Each field holds a parsed option value, and an empty string means the option was not given;
     * validateParams replaces an empty oracle_home or patch_locn with a default.
     */
    private String session = "";
    private String patch_locn = "";
    private String oracle_home = "";
    private String invPtrLoc = "";
    private String target_type = "";
    private boolean analyze = false;
    private boolean cmdLineSession = false;
    private boolean help = false;

    public static void main(String[] args) throws BinarySessionException {
        runOPatchAutoBinary(args);
    }

    public static BinarySession initBinarySession() {
        return new BinarySession();
    }

    public static void runOPatchAutoBinary(String[] args) throws BinarySessionException {
        try {
            OPatchAutoCore core = new OPatchAutoCore();
            core.parseArgs(args);
            // validateParams also resolves the Oracle home and patch location defaults, so every
            // step below reads the resolved values.
            core.validateParams();

            if (core.help) {
                OPatchAutoUtil.printOutFile("binary_help.txt");
                return;
            }

            // Logging must start here, after validation has resolved oracle_home, because the log
            // directory is placed under that home; before this call, OACLogger methods write
            // nothing to the log.
            OACLogger.setupLogging(core.oracle_home);
            OACLogger.enableConsoleOutput();

            printSessionInfo(core.oracle_home, args);
            System.out.println("opatchauto log file: " + OACLogger.binaryLog + "\n");

            OracleTarget ot = new OracleTarget(core.oracle_home);
            // Target type and inventory pointer are optional, so when they were not given the
            // defaults of OracleTarget and PatchingSessionOptions stand.
            if (core.target_type != null && !core.target_type.equals("")) {
                ot.setTargetType(core.target_type);
            }

            PatchingSessionOptions options = new PatchingSessionOptions(ot);
            if (core.invPtrLoc != null && !core.invPtrLoc.equals("")) {
                options.setInvPtrLocn(core.invPtrLoc);
            }
            if (core.analyze) {
                options.setAnalyze(true);
            }
            // Both stop flags are always set, whatever the command line says.
            options.setStopOnPrereqFailure(true);
            options.setStopOnPatchFailure(true);
            SessionPatches patches = new SessionPatches();
            // The single patch location is registered before any patching; if it is not among the
            // successful patches, the exception thrown below lands in the catch at the end and is
            // reported as a failure.
            SessionResults result = patches.addPatch(core.patch_locn);

            if (result.getSuccessfulPatches().size() < 1) {
                System.out.println("ERROR: Unable to register this patch " + core.patch_locn);
                throw new BinarySessionException("Selected Patch is not valid.");
            }

            OPatchAutoBinary binaryPatching = new OPatchAutoBinary(options);
            // This empty result is kept only if the session matches neither verb, which
            // validateSession has already ruled out.
            SessionResults results = new SessionResults(false, false);
            if (core.session.equalsIgnoreCase("apply")) {
                results = binaryPatching.apply(patches);
            }
            if (core.session.equalsIgnoreCase("rollback")) {
                results = binaryPatching.rollback(patches);
            }

            System.out.println(results.collectSessionSummary());
            // Any failed patch makes the run report failure through severe, which also prints to
            // the console now that console output is enabled.
            if (results.getFailedPatches().size() > 0) {
                OACLogger.severe("\nopatchauto FAILED on some patches.\n");
            } else {
                OACLogger.console("\nopatchauto SUCCEEDED.\n");

            }
        } catch (Exception e) {
            // If parsing or validation threw, the logger is still unset and console output is off,
            // so the error is printed here.
            if (OACLogger.logger == null) {
                System.out.println(e.getMessage());
            }
            OACLogger.severe("OPatchAutoBinary hit an Exception: " + e.toString());
            OACLogger.console("\nopatchauto FAILED with an Exception.");
        } finally {
            // An IOException from closing is swallowed, so nothing escapes the finally block.
            try {
                OACLogger.closeLogFiles();
            } catch (Exception e) {
            }

        }

    }

    private void parseArgs(String[] args) throws BinarySessionException {
        // The first token is taken as the session verb without a check here, and validateSession
        // later accepts only apply or rollback; an empty args array throws at this line and ends
        // in the catch of runOPatchAutoBinary.
        session = args[0];

        for (int i = 1; i < args.length; i++) {
            // Tokens that start with a dash, or the bare word help, are options matched in any
            // letter case; any other token is the patch location, and only the first one is
            // accepted. For example, apply /p1 -oh /h sets patch_locn to /p1 and oracle_home to
            // /h, while apply /p1 /p2 throws on /p2.
            if (args[i].startsWith("-") || args[i].equalsIgnoreCase("help")) {
                if (args[i].equalsIgnoreCase("-oh")) {
                    // Options that take a value consume the next token through ++i, so the loop
                    // skips it; a value-taking option as the last token throws an index error.
                    oracle_home = args[++i];
                } else if (args[i].equalsIgnoreCase("-invPtrLoc")) {
                    invPtrLoc = args[++i];

                } else if (args[i].equalsIgnoreCase("-target_type")) {
                    target_type = args[++i];
                } else if (args[i].equalsIgnoreCase("-jre")) {
                    // the JRE value is accepted but not used here
                    ++i;
                } else if (args[i].equalsIgnoreCase("-analyze")) {
                    analyze = true;

                } else if (args[i].equalsIgnoreCase("-binary")) {
                    cmdLineSession = true;

                } else if (args[i].equalsIgnoreCase("-help") || args[i].equalsIgnoreCase("help")) {
                    help = true;

                } else {
                    throw new BinarySessionException("ERROR :- Unrecognized option: " + args[i]);
                }
            } else {
                if (patch_locn == null || patch_locn.equals("")) {
                    patch_locn = args[i];
                } else {
                    throw new BinarySessionException("ERROR :- Unrecognized option: " + args[i]);
                }



            }
        }

        return;
    }

    private void validateParams() throws BinarySessionException {
        // Help skips all checks, so apply -help shows the help text even without a valid home or
        // patch.
        if (help) {
            return;
        }

        // Checks run in this order and the first failure throws, so values checked later are left
        // unresolved.
        if (!validateSession()) {
            throw new BinarySessionException("ERROR: Invalid session: " + session);
        }

        if (!validateHome()) {
            throw new BinarySessionException("ERROR: Invalid value for ORACLE HOME: " + oracle_home);
        }

        if (!validateInvPtrLoc()) {
            throw new BinarySessionException("ERROR: Invalid value for Inventory Pointer: " + invPtrLoc);

        }

        if (!validatePatchLocn()) {
            throw new BinarySessionException("ERROR: Invalid Patch location: " + patch_locn);

        }
    }

    private boolean validateSession() {
        return (session.equalsIgnoreCase("apply") || session.equalsIgnoreCase("rollback"));
    }

    private boolean validateHome() {
        if (oracle_home == null || oracle_home.equals("")) {
            // With no -oh option the home comes from the OPatchauto.ORACLE_HOME system property,
            // and the field is overwritten so that logging and OracleTarget use it.
            oracle_home = System.getProperty("OPatchauto.ORACLE_HOME");
            if (oracle_home == null || oracle_home.equals("")) {
                System.out.println("ERROR: Need to select an Oracle Home to patch.");
                return false;
            }
        }

        File home = new File(oracle_home);
        return (home.exists() && home.isDirectory());
    }

    private boolean validateInvPtrLoc() {
        // The inventory pointer is optional; when given, it must be an existing non-directory
        // named oraInst.loc in any letter case.
        if (invPtrLoc == null || invPtrLoc.equals("")) {
            return true;
        }

        File inv = new File(invPtrLoc);
        return (inv.exists() && !inv.isDirectory() && inv.getName().equalsIgnoreCase("oraInst.loc"));
    }

    private boolean validatePatchLocn() {
        // With no patch argument, the current working directory is used and stored as its
        // canonical path.
        if (patch_locn == null || patch_locn.equals("")) {
            File patch = new File(".");
            try {
            	patch_locn = patch.getCanonicalPath();
            } catch(Exception e) {
            	return false;
            }
            if(patch_locn == null) {
            	return false;
            }
                
        }

        File patch = new File(patch_locn);
        return (patch.exists() && patch.isDirectory());

    }

    /**
     * Prints the banner to standard output and writes it, the Java home and the raw arguments to
     * the log; it runs after setupLogging so the info calls reach the log file.
     */
    private static void printSessionInfo(String oh, String[] args) {
        StringBuffer info = new StringBuffer();
        info.append("OPatchAuto binary patching Tool\n");
        info.append("Copyright (c)2014, Example Vendor. All rights reserved.\n\n");
        info.append("OPatchauto Version : " + OPatchAutoUtil.getOPatchAutoVersion() + "\n");
        info.append("Running from       : " + oh + "\n");
        System.out.println(info.toString());
        OACLogger.info(info.toString());
        OACLogger.info("Java Home : " + System.getProperty("java.home"));
        OACLogger.info("Command-line Arguments : " + Arrays.asList(args));
    }
}
