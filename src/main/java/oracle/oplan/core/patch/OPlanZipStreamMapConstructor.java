package oracle.oplan.core.patch;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import oracle.oplan.sdk.patch.PatchConstants;
import oracle.osysmodel.patchsdk.PatchPackageException;
import oracle.osysmodel.patchsdk.ZipStreamMapConstructor;

/**
 * Reads a patch tree into the map the generators work on: each file's path relative to the top
 * directory (with '/') -> its text for the files the generators read (bundle.xml, the
 * automation directory, etc/config/inventory.xml and composite.xml at any depth), "" for the
 * others; {@link PatchConstants#TOPDIRNAME} -> the name of the top directory. A zip holds the tree
 * under one top directory; {@link #constructMap(File)} makes the same map from a directory.
 */
public class OPlanZipStreamMapConstructor implements ZipStreamMapConstructor {

    static final String INVENTORY_XML = "etc/config/inventory.xml";
    static final String COMPOSITE_XML = "etc/config/composite.xml";

    @Override
    public Map<String, String> constructMap(ZipInputStream zip) throws IOException {
        Map<String, String> map = new TreeMap<String, String>();
        String top = null;
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            String name = e.getName();
            int slash = name.indexOf('/');
            if (top == null && slash > 0) {
                top = name.substring(0, slash);
            }
            if (slash <= 0 || !name.substring(0, slash).equals(top)) {
                throw new IOException("The patch zip must hold one top directory; found the entry " + name);
            }
            String rel = name.substring(slash + 1);
            if (!e.isDirectory() && !rel.isEmpty()) {
                map.put(rel, isText(rel) ? new String(zip.readAllBytes(), StandardCharsets.UTF_8) : "");
            }
        }
        if (top == null) {
            throw new IOException("The patch zip is empty.");
        }
        map.put(PatchConstants.TOPDIRNAME, top);
        return map;
    }

    /** The same map for a patch directory on disk. */
    static Map<String, String> constructMap(File dir) throws IOException {
        Map<String, String> map = new TreeMap<String, String>();
        Path top = dir.toPath();
        try (Stream<Path> files = Files.walk(top)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    String rel = top.relativize(p).toString().replace(File.separatorChar, '/');
                    map.put(rel, isText(rel) ? Files.readString(p) : "");
                }
            }
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        map.put(PatchConstants.TOPDIRNAME, dir.getName());
        return map;
    }

    /** {@link #constructMap(File)} for the generators. */
    static Map<String, String> readTree(String dir) throws PatchPackageException {
        try {
            return constructMap(new File(dir));
        } catch (IOException e) {
            throw new PatchPackageException("Cannot read the patch directory " + dir, e);
        }
    }

    /**
     * The attributes of the root element of a patch's inventory.xml or composite.xml content,
     * which must have an id.
     */
    static Map<String, String> readPatchXml(String xml, String name) throws PatchPackageException {
        Element root;
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            root = db.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new PatchPackageException("Cannot parse " + name, e);
        }
        Map<String, String> attrs = new HashMap<String, String>();
        NamedNodeMap nodes = root.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            attrs.put(nodes.item(i).getNodeName(), nodes.item(i).getNodeValue());
        }
        if (attrs.getOrDefault("id", "").isEmpty()) {
            throw new PatchPackageException(name + " has no patch id.");
        }
        return attrs;
    }

    private static boolean isText(String rel) {
        return rel.equals(PatchConstants.BUNDLE_XML) || rel.startsWith(PatchConstants.AUTOMATION_XML + "/")
            || rel.endsWith(INVENTORY_XML) || rel.endsWith(COMPOSITE_XML);
    }
}
