// Stand-in for the outside patch-tool SDK's home context (plain, written from its callers).
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One home listed in a central inventory. Installed patches are recorded under
 * {@code <home>/inventory/oneoffs/<id>/}, the files they replaced kept under
 * {@code <home>/.patch_storage/<id>/}.
 */
public class OPatchContext {

    private final File home;
    private String scratchDir;

    private OPatchContext(File home) {
        this.home = home;
    }

    /**
     * @param invPtrLoc properties file with {@code inventory_loc=<dir>}; null means
     *            {@code <home>/oraInst.loc}
     * @throws OPatchException the home is missing or not listed in
     *             {@code <inventory_loc>/ContentsXML/inventory.xml}
     */
    public static OPatchContext getInstance(String oracleHome, String invPtrLoc) throws OPatchException {
        if (oracleHome == null || !new File(oracleHome).isDirectory()) {
            throw new OPatchException("The Oracle home " + oracleHome + " does not exist");
        }
        File ptr = invPtrLoc != null ? new File(invPtrLoc) : new File(oracleHome, "oraInst.loc");
        Properties props = new Properties();
        try (Reader r = new FileReader(ptr)) {
            props.load(r);
        } catch (IOException e) {
            throw new OPatchException("Cannot read the inventory pointer " + ptr, e);
        }
        String inv = props.getProperty("inventory_loc");
        if (inv == null) {
            throw new OPatchException("The inventory pointer " + ptr + " has no inventory_loc");
        }
        NodeList homes = OPatchPatch.root(new File(inv, "ContentsXML/inventory.xml")).getElementsByTagName("HOME");
        try {
            File oh = new File(oracleHome).getCanonicalFile();
            for (int i = 0; i < homes.getLength(); i++) {
                String loc = ((Element) homes.item(i)).getAttribute("LOC");
                if (!loc.isEmpty() && new File(loc).getCanonicalFile().equals(oh)) {
                    return new OPatchContext(oh);
                }
            }
        } catch (IOException e) {
            throw new OPatchException("Cannot resolve the Oracle home " + oracleHome, e);
        }
        throw new OPatchException("The Oracle home " + oracleHome + " is not listed in the inventory " + inv);
    }

    /** Operation logs go to this directory instead of {@code <home>/cfgtoollogs/opatch}. */
    public void setCustomScratchWorkingdirectory(String dir) {
        scratchDir = dir;
    }

    /** @return the installed patch with this id, or null */
    public OPatchPatch getInstalledActivePatch(String patchId) throws OPatchException {
        File rec = record(patchId);
        return rec.isDirectory() ? OPatchPatch.readRecord(rec) : null;
    }

    File getHome() {
        return home;
    }

    File logDir() {
        return scratchDir != null ? new File(scratchDir) : new File(home, "cfgtoollogs/opatch");
    }

    File record(String patchId) {
        return new File(home, "inventory/oneoffs/" + patchId);
    }

    File storage(String patchId) {
        return new File(home, ".patch_storage/" + patchId);
    }

    List<OPatchPatch> installedPatches() throws OPatchException {
        List<OPatchPatch> all = new ArrayList<>();
        File[] recs = new File(home, "inventory/oneoffs").listFiles(File::isDirectory);
        for (File rec : recs == null ? new File[0] : recs) {
            all.add(OPatchPatch.readRecord(rec));
        }
        return all;
    }
}
