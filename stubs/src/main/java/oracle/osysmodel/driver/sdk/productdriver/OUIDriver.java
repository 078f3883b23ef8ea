// Stand-in for the outside live product driver over the central inventory (plain, written from its callers).
package oracle.osysmodel.driver.sdk.productdriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import model.SystemInstance;
import model.common.Host;
import model.common.OracleHome;
import model.db_crs.CRSCluster;

/**
 * Builds the live configuration from the central inventory that {@code <home>/oraInst.loc} points
 * to: a Host per node (this machine for a home without a node list), an OracleHome per HOME and a
 * CRSCluster over the nodes of each CRS home.
 */
public class OUIDriver extends ProductDriver {

    private static final Logger logger = Logger.getLogger(OUIDriver.class.getName());

    private final String oracleHome;

    public OUIDriver(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    @Override
    public SystemInstance buildSystemInstance() {
        if (oracleHome == null) {
            throw unreadable("ORACLE_HOME is not set", null);
        }
        File loc = new File(oracleHome, "oraInst.loc");
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(loc)) {
            props.load(in);
        } catch (IOException e) {
            throw unreadable("Cannot read " + loc, e);
        }
        if (props.getProperty("inventory_loc") == null) {
            throw unreadable("No inventory_loc in " + loc, null);
        }
        File inv = new File(props.getProperty("inventory_loc").trim(), "ContentsXML/inventory.xml");
        NodeList homes;
        try {
            homes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inv).getElementsByTagName("HOME");
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw unreadable("Cannot read the inventory " + inv + ": " + e.getMessage(), e);
        }
        SystemInstance si = new SystemInstance();
        Map<String, Host> hosts = new HashMap<>();
        for (int i = 0; i < homes.getLength(); i++) {
            Element he = (Element) homes.item(i);
            OracleHome home = new OracleHome();
            NodeList nodes = he.getElementsByTagName("NODE");
            for (int n = 0; n < nodes.getLength(); n++) {
                home.getHosts().add(host(si, hosts, ((Element) nodes.item(n)).getAttribute("NAME")));
            }
            if (nodes.getLength() == 0) {
                home.getHosts().add(host(si, hosts, LocalInfo.thisHostName()));
            }
            boolean crs = "true".equalsIgnoreCase(he.getAttribute("CRS"));
            home.setName(he.getAttribute("NAME"));
            home.setPath(he.getAttribute("LOC"));
            home.setHomeType(crs ? "CRS" : nodes.getLength() > 0 ? "RAC" : "SIDB");
            try {
                home.setOwner(checkFileOwner(new File(home.getPath())));
            } catch (IOException e) {
                logger.warning("Cannot read the owner of home " + home.getPath() + ": " + e);
            }
            si.addTarget(home);
            if (crs) {
                CRSCluster cluster = new CRSCluster();
                cluster.setName(home.getName());
                cluster.getHosts().addAll(home.getHosts());
                cluster.setHome(home);
                si.addTarget(cluster);
            }
        }
        return si;
    }

    private static Host host(SystemInstance si, Map<String, Host> hosts, String name) {
        return hosts.computeIfAbsent(name, k -> {
            Host h = new Host();
            h.setName(k);
            h.setHostName(k);
            h.setNodeName(k);
            String arch = System.getProperty("os.arch");
            h.setPlatformId(arch.equals("amd64") || arch.equals("x86_64") ? "226" : arch.equals("aarch64") ? "541" : "0");
            si.addTarget(h);
            return h;
        });
    }

    private static ProductDriverException unreadable(String message, Throwable cause) {
        return new ProductDriverException(ProductDriverException.Type.ConfigurationNotReadable, message, cause);
    }

    public static String checkFileOwner(File file) throws IOException {
        return Files.readAttributes(file.toPath(), PosixFileAttributes.class).owner().getName();
    }

    public static String checkFileGroup(File file) throws IOException {
        return Files.readAttributes(file.toPath(), PosixFileAttributes.class).group().getName();
    }

    /** Compares dotted versions by the leading digits of each part (missing parts are 0); negative when a is older. */
    public static int compareOPatchVersion(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(number(pa, i), number(pb, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
