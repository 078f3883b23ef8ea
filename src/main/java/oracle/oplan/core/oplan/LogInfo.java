package oracle.oplan.core.oplan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.oplan.sdk.oplan.OPlan;

/**
 * Names the files one OPlan run writes under its log directory.
 */
public class LogInfo {

    private final File logDir;
    private final List<File> readmeFiles = new ArrayList<File>();

    public LogInfo(File logDir) {
        this.logDir = logDir;
    }

    public File getLogDir() {
        return logDir;
    }

    public File getLogFile() {
        return new File(logDir, "oplan.log");
    }

    public File getConfigXml() {
        return new File(logDir, "configuration.xml");
    }

    public File getAutomationXmlDir() {
        return new File(logDir, "automation");
    }

    public File getConfigImageFile() {
        return new File(logDir, "config.png");
    }

    /**
     * The readme files carry the operation, so generateSteps keeps both the apply and the
     * rollback instructions.
     */
    private String readmeName() {
        return "InstallInstructions_" + OPlan.getInstance().getOPlanEnv().getOperation().value();
    }

    public File getReadmeHtml() {
        return new File(logDir, readmeName() + ".html");
    }

    public File getReadmeHtml(int i) {
        return new File(logDir, readmeName() + "_" + i + ".html");
    }

    public File getReadmeText() {
        return new File(logDir, readmeName() + ".txt");
    }

    /** The readme and text files written in this run (the log dir may hold older ones). */
    public List<File> getReadmeFiles() {
        return readmeFiles;
    }

    /**
     * Prints where the readme(s), the text steps and the log of this run are.
     */
    public void printLogSummary() throws IOException {
        System.out.println();
        for (File f : readmeFiles) {
            System.out.println("Instructions: " + f.getCanonicalPath());
        }
        System.out.println("Configuration: " + getConfigXml().getCanonicalPath());
        System.out.println("Log file: " + getLogFile().getCanonicalPath());
    }
}
