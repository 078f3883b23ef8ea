/*
 * Exercises the API beneath the command line. SessionPatches registers patch locations,
 * OPatchAutoBinary analyzes them and applies or rolls them back, and SessionResults returns
 * per-location successful, failed and skipped results with a printable summary. Each test gets a
 * fresh sample home and an OPatchAutoBinary built on PatchingSessionOptions for that home. The
 * options object is kept so tests can switch the stop-on-failure flags between calls. Messages are
 * captured in logged through a handler on an anonymous logger handed to OACLogger.useLogger.
 */
package oracle.opatchauto.core.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.oplan.sdk.oplan.OPlan;

/** Registering patches with SessionPatches and patching them with OPatchAutoBinary. */
class OPatchAutoBinaryTest {

    @TempDir
    Path tmp;
    File home;
    String p;
    PatchingSessionOptions options;
    OPatchAutoBinary binary;
    final List<String> logged = new ArrayList<>();

    @BeforeEach
    void sample() throws Exception {
        File d = Samples.make(tmp);
        home = new File(d, "home");
        // Unlike the command-line test, there is no trailing slash, so the helpers append "/" +
        // id.
        p = d + "/patches";
        // Parent handlers are switched off so records reach only this handler, which stores each
        // message text for exact string checks.
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // useLogger must report true, or the captured list would stay empty and the log assertions
        // below would mean nothing.
        assertTrue(OACLogger.useLogger(log));
        OACLogger.disableConsoleOutput();
        options = new PatchingSessionOptions(new OracleTarget(home.getPath()));
        binary = new OPatchAutoBinary(options);
    }

    /** Reading the system patch set this thread's OPlan up with a factory; later oplan tests need a fresh one. */
    @AfterAll
    static void dropOPlan() {
        OPlan.getInstance().cleanupThreadContext();
    }

    SessionPatches session(String... ids) {
        SessionPatches sp = new SessionPatches();
        for (String id : ids) {
            sp.addPatch(p + "/" + id);
        }
        return sp;
    }

    /**
     * Keeps result order, so list comparisons check the order of the report as well as its
     * content.
     */
    static List<String> locations(List<PatchResult> results) {
        List<String> all = new ArrayList<>();
        results.forEach(r -> all.add(r.getPatchLocn()));
        return all;
    }

    List<String> under(String... ids) {
        List<String> all = new ArrayList<>();
        for (String id : ids) {
            all.add(p + "/" + id);
        }
        return all;
    }

    boolean installed(String id) {
        return new File(home, "inventory/oneoffs/" + id).isDirectory();
    }

    @Test
    void registerPatchesFromFolders() {
        SessionPatches sp = new SessionPatches();
        // Registers each child directory of p: real patches succeed, and notapatch is skipped with
        // its own summary heading.
        SessionResults r = sp.addParentLocn(p);
        List<String> ok = locations(r.getSuccessfulPatches());
        // Sorted before comparing, since the order of the directory listing is not asserted.
        Collections.sort(ok);
        assertEquals(under("1001", "1009", "2000", "3000"), ok);
        assertEquals(under("notapatch"), locations(r.getSkippedPatches()));
        assertTrue(r.collectSessionSummary().contains("SKIPPED because they were not identified as patches:\n\n"
                + "Directory: " + p + "/notapatch"), r.collectSessionSummary());
        // Registering the same parent again yields no results at all, while adding 2000 explicitly
        // is reported as one skip. The registered count stays at 4 either way.
        assertTrue(sp.addParentLocn(p).getAllResults().isEmpty());
        assertEquals(1, sp.addPatch(p + "/2000").getSkippedPatches().size());
        assertEquals(4, sp.getAllRegisteredPatches().size());

        // Lists the same patch directories as registration, without registering anything.
        List<String> read = SessionPatches.readParentLocation(p);
        Collections.sort(read);
        assertEquals(ok, read);
        // A parent that is missing or a plain file holds no patches.
        for (String none : new String[] {p + "/9999", p + "/1001/etc/config/inventory.xml"}) {
            assertTrue(SessionPatches.readParentLocation(none).isEmpty());
            assertTrue(sp.addParentLocn(none).getAllResults().isEmpty());
        }
        // A system patch lists its sub-patch directories, a composite lists only itself, and a
        // non-patch lists nothing.
        assertEquals(under("3000/3001", "3000/3002"), SessionPatches.getAllSubpatches(p + "/3000"));
        assertEquals(under("2000"), SessionPatches.getAllSubpatches(p + "/2000"));
        assertTrue(SessionPatches.getAllSubpatches(p + "/notapatch").isEmpty());
        assertEquals(SessionPatches.PatchType.ONE_OFF, SessionPatches.getPatchType(p + "/1001"));
        assertEquals(SessionPatches.PatchType.COMPOSITE, SessionPatches.getPatchType(p + "/2000"));
        assertEquals(SessionPatches.PatchType.SYSTEM_PATCH, SessionPatches.getPatchType(p + "/3000"));
        assertEquals(SessionPatches.PatchType.ERROR, SessionPatches.getPatchType(p + "/9999"));
        assertTrue(SessionPatches.isPatchValid(p + "/3000/3001"));
        assertFalse(SessionPatches.isPatchValid(p + "/notapatch"));
    }

    @Test
    void analyzeThenPatchInReportOrder() throws Exception {
        SessionPatches sp = session("1001", "2000", "3000");
        SessionResults analysis = binary.analyze(sp, false);
        // The system patch is expanded into one location per sub-patch, so three patches yield
        // four results.
        List<String> all = under("1001", "2000", "3000/3001", "3000/3002");
        assertEquals(all, locations(analysis.getSuccessfulPatches()));
        // Accepts the analysis result; stopOnPrereqAndPatchFailure also passes a SessionPatches
        // directly.
        SessionResults applied = binary.applyWithoutAnalyze(analysis);
        assertEquals(all, locations(applied.getSuccessfulPatches()));
        assertTrue(installed("1001") && installed("2000") && installed("3001") && installed("3002"));
        // The summary opens with two newlines before its heading.
        assertTrue(applied.collectSessionSummary().startsWith("\n\n==Following patches were SUCCESSFULLY applied:"));
        assertTrue(logged.get(0).contains("START of Binary Session"), logged.toString());
        assertTrue(logged.contains("\nStarted patching operations ..."), logged.toString());

        // Installed patches: nothing left to apply is SKIPPED per location.
        SessionResults again = binary.analyze(sp, false);
        assertEquals(all, locations(again.getSkippedPatches()));
        assertTrue(again.getSkippedPatches().get(0).getReason().contains("this patch is not required"));

        // The combined rollback report lists the patches in reverse; rollback follows it.
        SessionResults rollback = binary.rollbackWithoutAnalyze(binary.analyzeForRollback(sp));
        Collections.reverse(all);
        assertEquals(all, locations(rollback.getAllResults()));
        assertEquals(4, rollback.getSuccessfulPatches().size());
        assertEquals(0, new File(home, "inventory/oneoffs").list().length);
        assertEquals("tool, base version", Samples.read(home, "bin/tool"));
    }

    @Test
    void stopOnPrereqAndPatchFailure() throws Exception {
        // 1001 is installed first so that 1009 conflicts with it over lib/core.txt.
        binary.applyWithoutAnalyze(session("1001"));
        SessionPatches sp = session("1009", "2000");

        // With this flag set, 1009 fails analysis, and applying that analysis skips 2000 with the
        // reason "failed during analysis".
        options.setStopOnPrereqFailure(true);
        SessionResults analysis = binary.analyze(sp, false);
        assertEquals(under("1009"), locations(analysis.getFailedPatches()));
        SessionResults r = binary.applyWithoutAnalyze(analysis);
        assertEquals(under("2000"), locations(r.getSkippedPatches()));
        assertTrue(r.getSkippedPatches().get(0).getReason().contains("failed during analysis"));
        assertFalse(installed("2000"));
        // One failing prereq of the combined report fails every location.
        assertEquals(2, binary.analyzeForApply(sp).getFailedPatches().size());

        // stopOnPrereqFailure is still set. Patching straight from SessionPatches fails 1009
        // during patching and skips 2000, so nothing new is installed.
        options.setStopOnPatchFailure(true);
        r = binary.applyWithoutAnalyze(sp);
        assertTrue(r.getFailedPatches().get(0).getReason().startsWith("Failed during Patching: "));
        assertEquals(under("2000"), locations(r.getSkippedPatches()));
        assertFalse(installed("1009") || installed("2000"));

        // With the patch-failure stop off, 2000 is applied despite 1009 failing.
        options.setStopOnPatchFailure(false);
        r = binary.applyWithoutAnalyze(sp);
        assertEquals(under("2000"), locations(r.getSuccessfulPatches()));
        assertFalse(installed("1009"));
        assertTrue(installed("2000"));
    }

    @Test
    void modeMismatchAndEmptySession() throws Exception {
        SessionPatches sp = session("1001");
        SessionResults apply = binary.analyzeForApply(sp);
        // An APPLY-mode analysis passed to rollback throws before anything changes in the home.
        BinarySessionException e = assertThrows(BinarySessionException.class, () -> binary.rollbackWithoutAnalyze(apply));
        assertTrue(e.getMessage().contains("performed in APPLY mode"));
        assertFalse(installed("1001"));
        // Empty sessions give empty results rather than an exception, with either flag value.
        assertTrue(binary.patch(new SessionPatches(), false).getAllResults().isEmpty());
        assertTrue(binary.analyze(new SessionPatches(), true).getAllResults().isEmpty());
    }
}
