// Stand-in for the outside patch-tool SDK's patch (plain, written from its callers).
package oracle.opatch.opatchsdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A one-off patch ({@code <dir>/etc/config/inventory.xml} = {@code <patch id= description=>},
 * payload under {@code <dir>/files/} with paths relative to the home) or a composite patch
 * ({@code <dir>/etc/config/composite.xml} = {@code <composite id=>}, its sub-directories are
 * one-offs), or the record of an installed patch (see OPatchTarget).
 */
public class OPatchPatch {

    private String id;
    private String description;
    private String location;
    private boolean composite;
    private final List<String> subPatchIds = new ArrayList<>();
    /** Payload: path relative to the home -> file to copy (null in an installed patch's record). */
    final Map<String, File> files = new LinkedHashMap<>();

    /**
     * Reads the one-off or composite patch at patchLocation.
     *
     * @throws OPatchException the location holds no patch
     */
    public OPatchPatch(String patchLocation) throws OPatchException {
        location = patchLocation;
        File dir = new File(patchLocation);
        File oneOff = new File(dir, "etc/config/inventory.xml");
        File comp = new File(dir, "etc/config/composite.xml");
        Element root;
        if (oneOff.isFile()) {
            root = root(oneOff);
            addPayload(new File(dir, "files"));
        } else if (comp.isFile()) {
            root = root(comp);
            composite = true;
            File[] subs = dir.listFiles(f -> new File(f, "etc/config/inventory.xml").isFile());
            Arrays.sort(subs);
            for (File sub : subs) {
                OPatchPatch p = new OPatchPatch(sub.getPath());
                subPatchIds.add(p.id);
                files.putAll(p.files);
            }
            if (subPatchIds.isEmpty()) {
                throw new OPatchException("The composite patch at " + patchLocation + " holds no one-off patch");
            }
        } else {
            throw new OPatchException("There is no patch at " + patchLocation);
        }
        id = root.getAttribute("id");
        description = root.getAttribute("description");
        if (id.isEmpty()) {
            throw new OPatchException("The patch at " + patchLocation + " has no id");
        }
    }

    private OPatchPatch() {
    }

    /**
     * The patches found at a location: a one-off gives itself, a composite gives itself (composite,
     * with its sub-patch ids).
     */
    public static OPatchPatch[] getPatches(String patchLocation) throws OPatchException {
        return new OPatchPatch[] {new OPatchPatch(patchLocation)};
    }

    public String getPatchId() {
        return id;
    }

    public String getPatchLocation() {
        return location;
    }

    public boolean isComposite() {
        return composite;
    }

    public List<String> getSubPatchIds() {
        return subPatchIds;
    }

    public String toString() {
        return id;
    }

    /** Writes the record of this patch (inventory.xml and files.txt) into dir. */
    void writeRecord(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
        Files.writeString(new File(dir, "inventory.xml").toPath(), "<patch id=\"" + esc(id) + "\" description=\""
                + esc(description) + "\" location=\"" + esc(location) + "\" composite=\"" + composite
                + "\" subPatches=\"" + esc(String.join(" ", subPatchIds)) + "\"/>\n");
        Files.write(new File(dir, "files.txt").toPath(), files.keySet());
    }

    /** Reads a record written by writeRecord. */
    static OPatchPatch readRecord(File dir) throws OPatchException {
        Element root = root(new File(dir, "inventory.xml"));
        OPatchPatch p = new OPatchPatch();
        p.id = root.getAttribute("id");
        p.description = root.getAttribute("description");
        p.location = root.getAttribute("location");
        p.composite = Boolean.parseBoolean(root.getAttribute("composite"));
        String subs = root.getAttribute("subPatches");
        if (!subs.isEmpty()) {
            p.subPatchIds.addAll(Arrays.asList(subs.split(" ")));
        }
        try {
            for (String f : Files.readAllLines(new File(dir, "files.txt").toPath())) {
                p.files.put(f, null);
            }
        } catch (IOException e) {
            throw new OPatchException("Cannot read the patch record " + dir, e);
        }
        return p;
    }

    /** The root element of an XML file. */
    static Element root(File xml) throws OPatchException {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            return db.parse(xml).getDocumentElement();
        } catch (Exception e) {
            throw new OPatchException("Cannot read " + xml + ": " + e.getMessage(), e);
        }
    }

    private void addPayload(File filesDir) throws OPatchException {
        if (!filesDir.isDirectory()) {
            return;
        }
        Path top = filesDir.toPath();
        try (Stream<Path> all = Files.walk(top)) {
            all.filter(Files::isRegularFile).sorted().forEach(p -> files.put(top.relativize(p).toString(), p.toFile()));
        } catch (IOException e) {
            throw new OPatchException("Cannot read the payload " + filesDir, e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
