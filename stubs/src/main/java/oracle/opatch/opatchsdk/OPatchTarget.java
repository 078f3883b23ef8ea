// Stand-in for the outside patch-tool SDK's patching target (plain, written from its callers).
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Analyses, applies and rolls back patches on the home of a context. Apply copies the payload into
 * the home, keeping each file it replaces under {@code .patch_storage/<id>/}, then records the patch
 * (its inventory.xml and the list of files it laid down) under {@code inventory/oneoffs/<id>/};
 * rollback restores the kept files, deletes the added ones and removes the record. Patches are
 * applied in the given order and rolled back in the reverse order. Every operation writes a new log.
 */
public class OPatchTarget {

    private final OPatchContext context;
    private File log;

    public OPatchTarget(OPatchContext context) {
        this.context = context;
    }

    public OPatchContext getContext() {
        return context;
    }

    /** @return the log of the last operation, "" before the first one */
    public String getLastSessionLogFile() {
        return log == null ? "" : log.getPath();
    }

    /**
     * @throws FailedPrereqException patches were given and every one is already installed
     */
    public IAnalysisReport NApplyReport(OPatchPatch[] patches, OPatchNApplyOptions options) throws OPatchException {
        startLog("NApplyReport", patches);
        return report(patches, false);
    }

    /**
     * @throws FailedPrereqException patches were given and none is installed
     */
    public IAnalysisReport NRollbackReport(OPatchPatch[] patches) throws OPatchException {
        startLog("NRollbackReport", patches);
        return report(patches, true);
    }

    public void NApply(OPatchPatch[] patches) throws OPatchException {
        startLog("NApply", patches);
        patch(report(patches, false));
    }

    public void NRollback(OPatchPatch[] patches) throws OPatchException {
        startLog("NRollback", patches);
        patch(report(patches, true));
    }

    /** Rolls back the patches of a rollback report; the checks are run again on the home as it is now. */
    public void NRollback(IAnalysisReport report) throws OPatchException {
        OPatchPatch[] given = ((Report) report).given;
        startLog("NRollback", given);
        patch(report(given, true));
    }

    private Report report(OPatchPatch[] given, boolean rollback) throws OPatchException {
        List<OPatchPatch> todo = new ArrayList<>();
        for (OPatchPatch p : given) {
            if (context.record(p.getPatchId()).isDirectory() == rollback) {
                todo.add(p);
            } else {
                log("Patch " + p + (rollback ? " is not installed" : " is already installed") + ", left out.");
            }
        }
        if (given.length > 0 && todo.isEmpty()) {
            String msg = "There are no patches that can be " + (rollback ? "rolled back" : "applied") + " now";
            log(msg);
            throw new FailedPrereqException(msg);
        }
        if (rollback) {
            Collections.reverse(todo);
        }
        Report r = new Report(given, todo, rollback);
        r.prereqs.put(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES, new StatusCheck(null));
        r.prereqs.put(OPatchPatchPrereq.CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME, new StatusCheck(null));
        r.prereqs.put(OPatchPatchPrereq.CHECK_FILE_CONFLICTS, new StatusCheck(conflicts(todo, rollback)));
        log("Patches in " + (rollback ? "rollback" : "apply") + " order: " + todo);
        for (Map.Entry<OPatchPatchPrereq, StatusCheck> e : r.prereqs.entrySet()) {
            log("Prereq " + e.getKey() + ": " + e.getValue());
        }
        return r;
    }

    /**
     * A file changed by a patch of todo that is also changed by an installed patch outside todo,
     * or (apply) by an earlier patch of todo, is a conflict.
     *
     * @return the conflicts, or null when there is none
     */
    private String conflicts(List<OPatchPatch> todo, boolean rollback) throws OPatchException {
        List<String> ids = new ArrayList<>();
        todo.forEach(p -> ids.add(p.getPatchId()));
        Map<String, String> owner = new HashMap<>();
        for (OPatchPatch p : context.installedPatches()) {
            if (!ids.contains(p.getPatchId())) {
                p.files.keySet().forEach(f -> owner.put(f, p.getPatchId()));
            }
        }
        StringBuilder why = new StringBuilder();
        for (OPatchPatch p : todo) {
            for (String f : p.files.keySet()) {
                String other = owner.get(f);
                if (other != null) {
                    why.append(why.length() > 0 ? "; " : "").append("patch ").append(p).append(" and patch ")
                            .append(other).append(" both change ").append(f);
                }
                if (!rollback) {
                    owner.put(f, p.getPatchId());
                }
            }
        }
        return why.length() > 0 ? why.toString() : null;
    }

    private void patch(Report r) throws OPatchException {
        StatusCheck conflicts = r.prereqs.get(OPatchPatchPrereq.CHECK_FILE_CONFLICTS);
        if (conflicts.getStatusCode() == 1) {
            throw new FailedPrereqException(OPatchPatchPrereq.CHECK_FILE_CONFLICTS + " failed: " + conflicts);
        }
        Path home = context.getHome().toPath();
        for (OPatchPatch p : r.patches) {
            Path store = context.storage(p.getPatchId()).toPath();
            File rec = context.record(p.getPatchId());
            try {
                if (r.rollback) {
                    for (String f : context.getInstalledActivePatch(p.getPatchId()).files.keySet()) {
                        Path kept = store.resolve(f);
                        if (Files.exists(kept)) {
                            Files.copy(kept, home.resolve(f), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                            log("Restored " + f);
                        } else {
                            Files.deleteIfExists(home.resolve(f));
                            log("Removed " + f);
                        }
                    }
                    delete(store);
                    delete(rec.toPath());
                    log("Patch " + p + " rolled back.");
                } else {
                    for (Map.Entry<String, File> f : p.files.entrySet()) {
                        Path dest = home.resolve(f.getKey());
                        if (Files.exists(dest)) {
                            Files.createDirectories(store.resolve(f.getKey()).getParent());
                            Files.copy(dest, store.resolve(f.getKey()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                        }
                        Files.createDirectories(dest.getParent());
                        Files.copy(f.getValue().toPath(), dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                        log("Copied " + f.getKey());
                    }
                    p.writeRecord(rec);
                    log("Patch " + p + " applied.");
                }
            } catch (IOException e) {
                log("Patch " + p + " FAILED: " + e);
                throw new OPatchException("Patch " + p + " failed: " + e, e);
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> all = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    private void startLog(String operation, OPatchPatch[] patches) throws OPatchException {
        File dir = context.logDir();
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        log = new File(dir, "opatch" + stamp + ".log");
        for (int i = 1; log.exists(); i++) {
            log = new File(dir, "opatch" + stamp + "_" + i + ".log");
        }
        log(operation + " on " + context.getHome() + " for patches " + Arrays.asList(patches));
    }

    private void log(String line) throws OPatchException {
        try {
            Files.writeString(log.toPath(), line + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new OPatchException("Cannot write the log " + log, e);
        }
    }

    /** Result of one prerequisite check: code 0 passed, 1 failed (toString gives the reason). */
    public static class StatusCheck {

        private final String failure;

        StatusCheck(String failure) {
            this.failure = failure;
        }

        public int getStatusCode() {
            return failure == null ? 0 : 1;
        }

        public String toString() {
            return failure == null ? "passed" : failure;
        }
    }

    private static class Report implements IAnalysisReport {

        final OPatchPatch[] given;
        final List<OPatchPatch> patches;
        final boolean rollback;
        final HashMap<OPatchPatchPrereq, StatusCheck> prereqs = new HashMap<>();

        Report(OPatchPatch[] given, List<OPatchPatch> patches, boolean rollback) {
            this.given = given;
            this.patches = patches;
            this.rollback = rollback;
        }

        public HashMap<OPatchPatchPrereq, StatusCheck> getPrereqResults() {
            return prereqs;
        }

        public List<OPatchPatch> getNApplyPatches() {
            return rollback ? new ArrayList<>() : patches;
        }

        public List<OPatchPatch> getNRollbackPatches() {
            return rollback ? patches : new ArrayList<>();
        }
    }
}
