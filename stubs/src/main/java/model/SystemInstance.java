// Stand-in for the outside system-model configuration (plain, written from its callers).
package model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import model.common.AbstractBaseTarget;
import model.common.Host;
import model.common.OracleHome;
import model.db_crs.CRSCluster;
import model.db_crs.RACDatabase;

/**
 * A configuration: its targets in order. The snapshot file is {@code <SystemInstance>} with one
 * element per target, named by its class's simple name, whose attributes are the target's
 * attributes. Relations are child elements: {@code <hosts>} holds the space-separated names of the
 * hosts, {@code <home>} the name of the home.
 */
public class SystemInstance {

    private final List<AbstractBaseTarget> targets = new ArrayList<>();

    /** The live target list, in order. */
    public List<AbstractBaseTarget> getTargets() {
        return targets;
    }

    /** The targets of the given type, in order. */
    public <T extends AbstractBaseTarget> List<T> getTargets(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (AbstractBaseTarget t : targets) {
            if (type.isInstance(t)) {
                found.add(type.cast(t));
            }
        }
        return found;
    }

    public void addTarget(AbstractBaseTarget target) {
        targets.add(target);
    }

    public void writeFile(File file) throws FileNotFoundException {
        try (OutputStream out = new FileOutputStream(file)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) doc.appendChild(doc.createElement("SystemInstance"));
            for (AbstractBaseTarget t : targets) {
                Element e = (Element) root.appendChild(doc.createElement(t.getClass().getSimpleName()));
                t.getAttributes().forEach(e::setAttribute);
                List<Host> hosts = hostsOf(t);
                if (hosts != null && !hosts.isEmpty()) {
                    StringBuilder names = new StringBuilder();
                    for (Host h : hosts) {
                        names.append(names.length() == 0 ? "" : " ").append(h.getName());
                    }
                    e.appendChild(doc.createElement("hosts")).setTextContent(names.toString());
                }
                OracleHome home = homeOf(t);
                if (home != null) {
                    e.appendChild(doc.createElement("home")).setTextContent(home.getName());
                }
            }
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            tr.setOutputProperty(OutputKeys.INDENT, "yes");
            tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            tr.transform(new DOMSource(doc), new StreamResult(out));
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | ParserConfigurationException | TransformerException e) {
            throw new IllegalStateException("Cannot write configuration to " + file, e);
        }
    }

    /** Reads a snapshot written by writeFile; IOException when it is missing or not one. */
    public static SystemInstance readFile(File file) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot parse " + file + ": " + e.getMessage(), e);
        }
        if (!"SystemInstance".equals(root.getTagName())) {
            throw new IOException(file + " is not a configuration snapshot");
        }
        SystemInstance si = new SystemInstance();
        Map<String, AbstractBaseTarget> byName = new HashMap<>();
        List<Element> elements = children(root);
        for (Element e : elements) {
            AbstractBaseTarget t = switch (e.getTagName()) {
                case "Host" -> new Host();
                case "OracleHome" -> new OracleHome();
                case "CRSCluster" -> new CRSCluster();
                case "RACDatabase" -> new RACDatabase();
                default -> throw new IOException("Unknown target type " + e.getTagName() + " in " + file);
            };
            NamedNodeMap attrs = e.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                t.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
            }
            si.addTarget(t);
            byName.put(e.getTagName() + ":" + t.getName(), t);
        }
        for (int i = 0; i < elements.size(); i++) {
            AbstractBaseTarget t = si.targets.get(i);
            for (Element r : children(elements.get(i))) {
                String text = r.getTextContent().trim();
                if ("hosts".equals(r.getTagName()) && hostsOf(t) != null) {
                    for (String name : text.split("\\s+")) {
                        if (!name.isEmpty()) {
                            hostsOf(t).add((Host) find(byName, "Host", name, file));
                        }
                    }
                } else if ("home".equals(r.getTagName()) && t instanceof CRSCluster c) {
                    c.setHome((OracleHome) find(byName, "OracleHome", text, file));
                } else if ("home".equals(r.getTagName()) && t instanceof RACDatabase d) {
                    d.setHome((OracleHome) find(byName, "OracleHome", text, file));
                } else {
                    throw new IOException("Unknown relation " + r.getTagName() + " of " + t + " in " + file);
                }
            }
        }
        return si;
    }

    private static AbstractBaseTarget find(Map<String, AbstractBaseTarget> byName, String type,
                                           String name, File file) throws IOException {
        AbstractBaseTarget t = byName.get(type + ":" + name);
        if (t == null) {
            throw new IOException("No " + type + " named " + name + " in " + file);
        }
        return t;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    private static List<Host> hostsOf(AbstractBaseTarget t) {
        return t instanceof OracleHome h ? h.getHosts()
            : t instanceof CRSCluster c ? c.getHosts()
            : t instanceof RACDatabase d ? d.getHosts() : null;
    }

    private static OracleHome homeOf(AbstractBaseTarget t) {
        return t instanceof CRSCluster c ? c.getHome() : t instanceof RACDatabase d ? d.getHome() : null;
    }
}
