/*
 * Checks system patch 3000 of the sample tree at three levels. The first is the type and sub-patch
 * lookups of SessionPatches and OPatchAutoUtil. The second is a full command-line apply, and the
 * third an apply limited by -target_type. Each test builds its own samples in a JUnit temp dir and
 * cleans this thread's OPlan context afterwards.
 */
package oracle.opatchauto.core.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.oplan.sdk.oplan.OPlan;

/** System patches: sub-patches found, chosen by target type, applied. */
class SystemPatchTest {

    static String samples(Path dir) throws Exception {
        return new File(Samples.make(dir), "patches").getPath();
    }

    @AfterEach
    void freshOPlan() {
        OPlan.getInstance().cleanupThreadContext();
    }

    @Test
    void subPatchesOfSystemPatch(@TempDir Path dir) throws Exception {
        String p = samples(dir);
        String sp = p + "/3000";
        assertEquals(SessionPatches.PatchType.SYSTEM_PATCH, SessionPatches.getPatchType(sp));
        assertTrue(SessionPatches.isPatchValid(sp));
        assertEquals(List.of(sp + "/3001", sp + "/3002"), SessionPatches.getAllSubpatches(sp));
        // Sub-patches are chosen by target type: 3001 for cluster, 3002 for rac_database, and none
        // for common.
        assertEquals(List.of(sp + "/3001"), OPatchAutoUtil.getSubPatchesInSystemPatch(sp, "cluster"));
        assertEquals(List.of(sp + "/3002"), OPatchAutoUtil.getSubPatchesInSystemPatch(sp, "rac_database"));
        assertEquals(List.of(), OPatchAutoUtil.getSubPatchesInSystemPatch(sp, "common"));
        // The one-argument overload on one-off 1001 gives an empty list.
        assertEquals(List.of(), OPatchAutoUtil.getSubPatchesInSystemPatch(p + "/1001"));
        // A directory that is not a patch is UNKNOWN, while a missing path such as 9999 is ERROR
        // in OPatchAutoBinaryTest.
        assertEquals(SessionPatches.PatchType.UNKNOWN, SessionPatches.getPatchType(p + "/notapatch"));
    }

    @Test
    void applySystemPatch(@TempDir Path dir) throws Exception {
        String out = Samples.run("apply", samples(dir) + "/3000", "-oh", dir.resolve("home").toString());
        assertTrue(out.contains("opatchauto SUCCEEDED."), out);
        assertTrue(new File(dir.toFile(), "home/inventory/oneoffs/3001").isDirectory());
        // lib/rac.txt exists after applying the whole system patch.
        assertTrue(new File(dir.toFile(), "home/lib/rac.txt").isFile());
    }

    @Test
    void applyForOneTargetType(@TempDir Path dir) throws Exception {
        String p = samples(dir);
        String out = Samples.run("apply", p + "/3000", "-oh", dir.resolve("home").toString(), "-target_type", "rac_database");
        // 3001 is reported as skipped, 3002 is installed, and 3001's lib/crs.txt is never written.
        assertTrue(out.contains("SKIPPED:\n\nPatch: " + p + "/3000/3001"), out);
        assertTrue(out.contains("opatchauto SUCCEEDED."), out);
        assertTrue(new File(dir.toFile(), "home/inventory/oneoffs/3002").isDirectory());
        assertFalse(new File(dir.toFile(), "home/lib/crs.txt").exists());
    }
}
