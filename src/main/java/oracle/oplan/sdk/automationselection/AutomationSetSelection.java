package oracle.oplan.sdk.automationselection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.automation.jaxb.Automation;
import oracle.opatch.system.automation.jaxb.Operation;

/**
 * The oplan automation library: the automation XMLs shipped as resources under
 * library/ next to this class, and the choice among them by operation.
 */
public class AutomationSetSelection {

    /** The library files, in the order they are offered. */
    static final String[] LIBRARY = {
        "apply-rolling-auto.xml", "apply-rolling-manual.xml",
        "rollback-rolling-auto.xml", "rollback-rolling-manual.xml" };

    private static final Logger logger = Logger.getLogger(AutomationSetSelection.class.getName());

    public AutomationSetSelection() {
    }

    /**
     * Returns the URLs of the library automation XMLs; never null. A missing resource is logged
     * and left out.
     */
    public List<URL> selectAutomationSetForPatches() {
        List<URL> urls = new ArrayList<URL>();
        for (String name : LIBRARY) {
            URL url = AutomationSetSelection.class.getResource("library/" + name);
            if (url == null) {
                logger.warning("Library automation " + name + " is missing");
            } else {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Puts automation (read from url) into map when it is for the given operation. A copy of the
     * XML is kept in automationDir (the log's automation directory) when that is given.
     */
    public void addAutomationMap(HashMap<Automation, URL> map, Automation automation, Operation operation,
            URL url, File automationDir) {
        if (automation == null || operation == null || !operation.equals(automation.getOperation())) {
            return;
        }
        map.put(automation, url);
        if (automationDir == null || url == null) {
            return;
        }
        File copy = new File(automationDir, new File(url.getPath()).getName());
        try (InputStream in = url.openStream()) {
            Files.createDirectories(automationDir.toPath());
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not copy automation " + url + " to " + copy, e);
        }
    }
}
