/*
 * Drives opatchauto end to end through Samples.run, which calls OPatchAutoCore.main and captures
 * what it prints. Each test runs against a sample home and patch tree rebuilt in its own temp
 * directory. Runs within a test happen in sequence, so each sees the home left by the one before.
 * The printed report is checked together with the home's files and its inventory/oneoffs entries.
 * The shared static logger is cleared before every run, and the thread's OPlan context is cleaned
 * once after all tests.
 */
package oracle.opatchauto.core;

import static oracle.opatchauto.core.binary.Samples.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import oracle.opatchauto.core.binary.OACLogger;
import oracle.opatchauto.core.binary.Samples;
import oracle.oplan.sdk.oplan.OPlan;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** opatchauto runs from the command line on the sample install. */
class OPatchAutoCoreTest {

    /**
     * JUnit injects a new directory for each test method, so no test sees another's patched home.
     */
    @TempDir
    Path tmp;
    File home;
    /**
     * Ends with a slash, so a patch id is appended directly, as in p + "1001".
     */
    String p;

    @BeforeEach
    void sample() throws Exception {
        // Samples.make returns the temp dir's real path, and every expected path string below is
        // built from it.
        File d = Samples.make(tmp);
        home = new File(d, "home");
        p = d + "/patches/";
    }

    /** Reading the system patch set this thread's OPlan up with a factory; later oplan tests need a fresh one. */
    @AfterAll
    static void dropOPlan() {
        OPlan.getInstance().cleanupThreadContext();
    }

    /** One run as a fresh process would do it: the logger is set up again for this home. */
    String run(String... args) throws Exception {
        OACLogger.logger = null;
        OACLogger.disableConsoleOutput();
        return Samples.run(args);
    }

    String cmd(String session, String patch, String... more) throws Exception {
        // Four fixed slots come before the extras, e.g. cmd("apply", "1001", "-analyze") gives
        // {"apply", p + "1001", "-oh", home, "-analyze"}, an array of length 1 + 4.
        String[] args = new String[more.length + 4];
        args[0] = session;
        args[1] = p + patch;
        args[2] = "-oh";
        args[3] = home.getPath();
        System.arraycopy(more, 0, args, 4, more.length);
        return run(args);
    }

    boolean installed(String id) {
        // A patch counts as installed when home/inventory/oneoffs/<id> exists as a directory.
        return new File(home, "inventory/oneoffs/" + id).isDirectory();
    }

    @Test
    void applyOneOffCompositeAndSystemPatch() throws Exception {
        String out = cmd("apply", "1001");
        assertTrue(out.contains("==Following patches were SUCCESSFULLY applied:\n\nPatch: " + p + "1001"), out);
        assertTrue(out.contains("opatchauto SUCCEEDED."), out);
        // The patched file holds the patch's text, while the replaced content is kept under
        // .patch_storage/1001.
        assertEquals("lib/core.txt from patch 1001", read(home, "lib/core.txt"));
        assertEquals("core library, base version", read(home, ".patch_storage/1001/lib/core.txt"));
        assertTrue(installed("1001"));
        // Exactly one file ending in _binary.log exists after a single run.
        File[] logs = new File(home, "cfgtoollogs/opatchauto").listFiles((d, n) -> n.endsWith("_binary.log"));
        assertEquals(1, logs.length);

        // Composite 2000 is recorded under its own id, while bin/tool carries the text of its part
        // 2002.
        cmd("apply", "2000");
        assertTrue(installed("2000"));
        assertEquals("bin/tool from patch 2002", read(home, "bin/tool"));
        out = cmd("apply", "3000");
        // System patch 3000 applies 3001 before 3002, checked by where each "Applying" line sits
        // in the output.
        assertTrue(out.indexOf("Applying " + p + "3000/3001") < out.indexOf("Applying " + p + "3000/3002"), out);
        assertTrue(installed("3001") && installed("3002"));

        // Applying an installed patch again: the combined analysis finds nothing to apply.
        out = cmd("apply", "1001");
        assertTrue(out.contains("FAILED in apply:") && out.contains("There are no patches that can be applied now"), out);
        // A patch that cannot be applied gives the "FAILED on some patches" status, not the
        // exception status.
        assertTrue(out.contains("opatchauto FAILED on some patches."), out);
    }

    @Test
    void rollbackRestoresTheHome() throws Exception {
        // Every sample patch is applied first, so rollback starts from a fully patched home.
        for (String patch : new String[] {"1001", "2000", "3000"}) {
            cmd("apply", patch);
        }
        cmd("rollback", "1001");
        cmd("rollback", "2000");
        String out = cmd("rollback", "3000");
        // Rollback reverses the apply order, handling 3002 before 3001.
        assertTrue(out.indexOf("Rolling back " + p + "3000/3002") < out.indexOf("Rolling back " + p + "3000/3001"), out);
        assertTrue(out.contains("SUCCESSFULLY rolled back:") && out.contains("opatchauto SUCCEEDED."), out);
        // Base contents come back and files the patches added are gone, including bin/newtool and
        // lib/crs.txt, leaving inventory/oneoffs empty.
        assertEquals("core library, base version", read(home, "lib/core.txt"));
        assertEquals("tool, base version", read(home, "bin/tool"));
        assertNull(read(home, "bin/newtool"));
        assertNull(read(home, "lib/crs.txt"));
        assertEquals(0, new File(home, "inventory/oneoffs").list().length);

        // Rolling back a patch that is not installed is reported as SKIPPED, and the overall
        // status is still SUCCEEDED.
        out = cmd("rollback", "1001");
        assertTrue(out.contains("SKIPPED:\n\nPatch: " + p + "1001\nReason: This Patch does not exist in the home"), out);
        assertTrue(out.contains("opatchauto SUCCEEDED."), out);
    }

    @Test
    void analyzeChangesNothing() throws Exception {
        // With -analyze the report says the patch would be applied, but neither the inventory nor
        // lib/core.txt changes.
        String out = cmd("apply", "1001", "-analyze");
        assertTrue(out.contains("SUCCESSFULLY analyzed to be applied:"), out);
        assertFalse(installed("1001"));
        assertEquals("core library, base version", read(home, "lib/core.txt"));

        cmd("apply", "1001");
        out = cmd("rollback", "1001", "-analyze");
        assertTrue(out.contains("SUCCESSFULLY analyzed to be rolled back:"), out);
        assertTrue(installed("1001"));

        // 1009 changes the file 1001 changed: the prereq fails with its reason, with or without -analyze.
        for (String analyze : new String[] {"-analyze", "-binary"}) {
            out = cmd("apply", "1009", analyze);
            assertTrue(out.contains("Reason: Failed during Analysis: CHECK_FILE_CONFLICTS Failed, "
                    + "patch 1009 and patch 1001 both change lib/core.txt"), out);
            assertTrue(out.contains("opatchauto FAILED on some patches."), out);
        }
        // Neither run installed 1009, and lib/core.txt still holds 1001's text.
        assertFalse(installed("1009"));
        assertEquals("lib/core.txt from patch 1001", read(home, "lib/core.txt"));
    }

    @Test
    void targetTypeChoosesSubPatches() throws Exception {
        // With target type cluster, 3002 is skipped as not applicable and only 3001 is installed.
        String out = cmd("apply", "3000", "-target_type", "cluster");
        assertTrue(out.contains("SKIPPED:\n\nPatch: " + p + "3000/3002\nReason: This patch is not applicable"
                + " to this specified target type - \"cluster\""), out);
        assertTrue(installed("3001") && !installed("3002"));

        // For rac_database, 3001 is skipped and stays installed, and the output reports a patch
        // missing from the home, since 3002 was never applied.
        out = cmd("rollback", "3000", "-target_type", "rac_database");
        assertTrue(out.contains("SKIPPED:\n\nPatch: " + p + "3000/3001"), out);
        assertTrue(out.contains("This Patch does not exist in the home"), out);
        assertTrue(installed("3001"));
    }

    @Test
    void inputErrorsPatchNothing() throws Exception {
        String h = home.getPath();
        // Each row holds the exact expected output first, then the arguments. The last row shows
        // that a second patch path is rejected as an unrecognized option.
        String[][] cases = {
            {"ERROR: Invalid session: install", "install", p + "1001", "-oh", h},
            {"ERROR: Invalid value for ORACLE HOME: " + h + "x", "apply", p + "1001", "-oh", h + "x"},
            {"ERROR: Invalid value for ORACLE HOME: " + h + "/oraInst.loc", "apply", p + "1001", "-oh", h + "/oraInst.loc"},
            {"ERROR: Invalid value for Inventory Pointer: " + h + "/bin/tool", "apply", p + "1001", "-oh", h, "-invPtrLoc", h + "/bin/tool"},
            {"ERROR: Invalid Patch location: " + p + "9999", "apply", p + "9999", "-oh", h},
            {"ERROR :- Unrecognized option: -force", "apply", p + "1001", "-oh", h, "-force"},
            {"ERROR :- Unrecognized option: " + p + "2000", "apply", p + "1001", p + "2000", "-oh", h},
        };
        for (String[] c : cases) {
            // Drops the expected text, e.g. a five-element row yields four arguments.
            String[] args = new String[c.length - 1];
            System.arraycopy(c, 1, args, 0, args.length);
            // The trimmed output must equal the message, so nothing else is printed for these
            // errors.
            assertEquals(c[0], run(args).trim());
        }
        // None of these input errors created cfgtoollogs, so no log was written.
        assertFalse(new File(home, "cfgtoollogs").exists());

        // A directory that is not a patch fails registration with the exception status, before any
        // inventory is created.
        String out = run("apply", p + "notapatch", "-oh", h);
        assertTrue(out.contains("ERROR: Unable to register this patch " + p + "notapatch"), out);
        assertTrue(out.contains("opatchauto FAILED with an Exception."), out);
        assertFalse(new File(home, "inventory").exists());

        // A home that is not an install fails on reading oraInst.loc beneath it.
        out = run("apply", p + "1001", "-oh", p + "notapatch");
        assertTrue(out.contains("OPatchException: Cannot read the inventory pointer " + p + "notapatch/oraInst.loc"), out);
        assertTrue(out.contains("opatchauto FAILED with an Exception."), out);
    }
}
