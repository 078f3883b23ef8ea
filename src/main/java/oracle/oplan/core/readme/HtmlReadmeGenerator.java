/*
 * Renders an execution plan into one standalone HTML page per host set, with the CSS, script and
 * images inlined so the page needs no companion files. generateReadme sets the order: for each
 * host set from rf.getSplitHostList it stores the set as the current filter, regenerates the
 * configuration tree image, then calls the write methods in sequence on a single FileWriter.
 * writeTOC and writeBody build the same heading strings and turn them into anchors through makeId,
 * so table-of-contents links resolve only while both format headings identically. writeButton,
 * writePlanBlurb and writeTraditionalReadmeBody emit matching element ids that the inlined script
 * toggles.
 */
package oracle.oplan.core.readme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.db_crs.RACDatabase;

import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.ServiceStatus;
import oracle.oplan.core.ui.tree.ConfigTreeImageGenerator;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.exec.api.ExeuctionPlanUtil;
import oracle.oplan.sdk.exec.api.GroupByHost;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;
import oracle.oplan.sdk.readme.ReadmeFactory;
import oracle.oplan.sdk.resource.OPlanBundle;

/**
 * This class would be used record configuration aspects to readme.html
 * 
 * 1) Oracle Home, Database, Cluster, OPlan Artifacts, etc
 *
 */
@SuppressWarnings("unchecked")
public class HtmlReadmeGenerator extends ReadmeGeneratorBase {
    /**
     * Passed as the owning class to the OPlanBundle lookups for the global, local and switchback
     * plan notes.
     */
    private static final Class readmeClass = HtmlReadmeGenerator.class;

    Logger logger = Logger.getLogger(HtmlReadmeGenerator.class.getName());

    // Block quote
    protected static final String      BC    = "<blockquote class='style=margin: 0 0 0 0px;'>";
    /**
     * Each BC written by writeBody and writeMessageBody is matched by a BC_E in the same method,
     * which keeps the nested blockquotes balanced.
     */
    protected static final String      BC_E  = "</blockquote>";

    public static final String         HL    = "<b><i>";
    public static final String         HL_E  = "</i></b>";

    public HtmlReadmeGenerator(ReadmeFactory rf) {
        super(rf);
        this.setDecoratorContext(new ReadmeDecorator.HTMLReadmeDecorator());
    }

    @Override
    public List<File> generateReadme() throws IOException {
        List<File> readmeList = new ArrayList<File>();

        List<Set<String>> splitHostList = rf.getSplitHostList();

        // Produces one page per host set, so the result list has one entry per element of
        // splitHostList, in the same order.
        for (int i = 0; i < splitHostList.size(); ++i) {
            Set<String> filterHosts = splitHostList.get(i);
            // writeTOC and writeBody read this filter through getCurrentFilterHosts, so it must be
            // set before either runs.
            this.setCurrentFilterHosts(filterHosts);
            File readme = null;
            if (rf.isSplit()) {
                // Split output numbers files from 1, so the set at index 0 is written to plan 1;
                // unsplit output uses the single unnumbered readme path.
                readme = getReadmeFile(i + 1/*plan#*/);
            } else {
                readme = getReadmeFile();
            }
            // Checked only when assertions are enabled; the page is expected not to exist yet.
            assert (!readme.isFile());/*Not supposed to happen*/

            // Generate config image for this file
            this.generateConfigImageFile();

            // If any write throws, the finally block still closes the writer, but the exception
            // propagates and the file is not added to readmeList.
            FileWriter fw = new FileWriter(readme);
            try {
                // Every section of the page is rendered from this one plan.
                ExecutionPlan singleEP = rf.getSingleExecutionPlan();

                fw.write("<html>\n");
                writeTitleBarTitle(fw, singleEP);
                fw.write("<body>\n");

                /*CSS & JScripts*/
                writeCSS(fw);
                writeJS(fw);
                writeProductName(fw);
                writeTitle(fw, singleEP);
                writeStatMessage(fw, singleEP);
                writeConfigImage(fw, singleEP);
                /*Actions Button*/
                writeButton(fw, singleEP);
                writePlanBlurb(fw, singleEP, false, false);
                writePlanNote(fw, singleEP);
                writeTOC(fw, singleEP);
                writeBody(fw, singleEP);
                // Closes the span that writeButton leaves open, so the Hide Steps toggle covers
                // the blurb, notes, TOC and detailed body.
                fw.write("</span>");
                // The appendix that the config image text links to when the patch has a readme.
                writeTraditionalReadmeBody(fw);
                writeCopyRight(fw);
                fw.write("</body>\n");
                fw.write("</html>\n");
            } finally {
                fw.close();
            }
            readmeList.add(readme);
        }

        return readmeList;
    }

    /**
     * Writes the plan title heading with a toggle button, registers callOnLoad for the same ids,
     * and opens the span that generateReadme closes after writeBody.
     */
    protected void writeButton(FileWriter fw, ExecutionPlan plan) throws IOException {
        String prefixHeader = rf.getBundleMessagePrefix(plan);
        String titleMesgHeader = OPlanBundle.getPrefixedReadmeMessage(prefixHeader, "TITLE", "", "");
        fw.write("<hr/>");
        // These ids are computed exactly as in writePlanBlurb and writeSwitchbackBlurb, so a blurb
        // link's showDiv call targets this span and button.
        String hideShowID = makeId("hideShow", plan);
        String buttonID = makeId("button", plan);
        fw.write("<h2 id='" + makeId(titleMesgHeader, plan) + "'>");
        fw.write(titleMesgHeader);
        fw.write("<input type='button' id='" + buttonID + "' class=\"buttonposition\" onclick=\"toggleDiv('"
                + hideShowID + "','" + buttonID + "')\" value='Hide Steps'/>");
        fw.write("</h2>");
        fw.write("<script>");
        fw.write("callOnLoad('" + hideShowID + "','" + buttonID + "')");
        fw.write("</script>");
        fw.write("<span id='" + hideShowID + "' class=\"fullPlanSpan\">");
    }

    protected void writePlanBlurb(FileWriter fw, ExecutionPlan plan, boolean writeTitle, boolean writeDetailedLink) throws IOException {
        // Switchback plans get a shorter blurb that is written only when a title or a detailed
        // link is requested; generateReadme passes false for both, so a switchback plan's blurb
        // appears on its own page only through writePlanNote.
        if (plan.getAutomation().getOperation().equals(Operation.SWITCHBACK)) {
            writeSwitchbackBlurb(fw, plan, (writeTitle || writeDetailedLink));
            return;
        }

        String prefix = rf.getBundleMessagePrefix(plan);
        String title = OPlanBundle.getPrefixedReadmeMessage(prefix, "TITLE", "", "");
        String id = makeId(title, plan);
        String hideShowID = makeId("hideShow", plan);
        String buttonID = makeId("button", plan);
        // Clicking the link first reveals the hidden steps span through showDiv, then jumps to the
        // title heading written by writeButton.
        String onclick = "onclick=\"showDiv('" + hideShowID + "','" + buttonID + "')\"";
        String link = "<a " + onclick + " href=\"#" + id + "\">" + title + "</a>";
        // The title and message are skipped for the top-of-page call, where writeButton already
        // renders the title as a heading.
        if (writeTitle) {
            fw.write("<span  class='blurbTitle'>");
            fw.write(link + ":");
            fw.write("</span>");
            fw.write("<span class='blurbMessage'>");
            fw.write(OPlanBundle.getPrefixedReadmeMessage(prefix, "MESSAGE", "<b>", "</b>"));
            fw.write("</span>");
        }
        fw.write("<ul>");
        fw.write("<li>");
        fw.write(OPlanBundle.getPrefixedReadmeMessage(prefix, "THIS_STRATEGY_IS_OPT_FOR", "<b>", "</b>"));
        fw.write(OPlanBundle.getPrefixedReadmeMessage(prefix, "OPT", "<b>", "</b>"));
        fw.write("</li>");
        fw.write("<li>");
        fw.write(OPlanBundle.getPrefixedReadmeMessage(prefix, "THIS_STRATEGY_IS_NOT_OPT_FOR", "<b>", "</b>"));
        fw.write(OPlanBundle.getPrefixedReadmeMessage(prefix, "NOPT", "<b>", "</b>"));
        fw.write("</li>");
        // The step statistics are emitted as further items inside this same list.
        writePlanStats(fw, plan);
        fw.write("</ul>");
        if (writeDetailedLink) {
            fw.write("<span class='blurbMessage'>");
            fw.write(OPlanBundle.getReadmeMessage("CLICK_HERE_FOR_DETAILED", link));
            fw.write("</span>");
            fw.write("<br/><br/>");
        }
    }

    protected void writeSwitchbackBlurb(FileWriter fw, ExecutionPlan plan, boolean writeblurb) throws IOException {
        // When the flag is false nothing is written at all, not even an empty span.
        if (!writeblurb) {
            return;
        }
        String prefix = rf.getBundleMessagePrefix(plan);
        String title = OPlanBundle.getPrefixedReadmeMessage(prefix, "TITLE", "", "");
        String id = makeId(title, plan);
        String hideShowID = makeId("hideShow", plan);
        String buttonID = makeId("button", plan);
        String onclick = "onclick=\"showDiv('" + hideShowID + "','" + buttonID + "')\"";
        String link = "<a " + onclick + " href=\"#" + id + "\">" + title + "</a>";
        fw.write("<span class='blurbMessage'>");
        // This overload receives no bold markers, unlike the calls in writePlanBlurb.
        fw.write(OPlanBundle.getPrefixedReadmeMessage(prefix, "MESSAGE"));
        fw.write("</span>");
        fw.write("<br/>");
        fw.write("<span class='blurbMessage'>");
        fw.write(OPlanBundle.getReadmeMessage("CLICK_HERE_FOR_DETAILED", link));
        fw.write("</span>");
        fw.write("<br/><br/>");
    }

    protected void writePlanNote(FileWriter fw, ExecutionPlan plan) throws IOException {
        String prefix = rf.getBundleMessagePrefix(plan);
        // A null result means no global note, and the null checks below then omit it.
        String global =
                OPlanBundle.getMessageNE(readmeClass, "GLOBAL_PLAN_NOTE", "<li>", "</li>", "<b>", "</b>");

        String local =
                OPlanBundle.getPrefixedMessageNE(readmeClass, prefix, "PLAN_NOTE", "<li>", "</li>", "<b><i>",
                        "</i></b>");
        boolean writeSwitchbackNote = false;
        // The first switchback plan among all of the factory's plans, or null when there is none.
        ExecutionPlan sbplan = ExeuctionPlanUtil.first(ExeuctionPlanUtil.switchbacks(this.rf.getPlans()));
        // For an out-of-place apply with a switchback plan available, the plan-specific note is
        // replaced by the switchback note plus that plan's blurb.
        if (DeploymentType.OUT_OF_PLACE.equals(plan.getAutomation().getDeploymentType())
                && Operation.APPLY.equals(plan.getAutomation().getOperation()) && sbplan != null) {
            writeSwitchbackNote = true;
            local = null;
        }

        // The Important Note block is written only if at least one note applies, so an empty
        // heading never appears.
        if (global != null || local != null || writeSwitchbackNote) {
            fw.write("<p>");

            fw.write("<b>");
            fw.write(OPlanBundle.getReadmeMessage("IMPORTANT_NOTE"));
            fw.write("</b>");

            fw.write("<ul>");
            if (global != null) {
                fw.write(global);
            }
            if (local != null) {
                fw.write(local);
            }
            if (writeSwitchbackNote) {
                // Out-of-place apply with a switchback plan: note plus switchback blurb
                String switchbackNoteText =
                        OPlanBundle.getPrefixedMessageNE(readmeClass, prefix,
                                "OplaceApplyRolling-SWITCHBACK-PLAN_NOTE", "<li>", "</li>", "<b><i>", "</i></b>");
                fw.write(switchbackNoteText);
                fw.write("<li>");
                // Forces the blurb to be written even though the switchback plan's own page passes
                // false.
                writeSwitchbackBlurb(fw, sbplan, true);
                fw.write("</li>");
            }
            fw.write("</ul>");

            fw.write("</p>");
        }
    }

    protected void writePlanStats(FileWriter fw, ExecutionPlan plan) throws IOException {
        // The first string becomes a top-level list item and the rest a nested list; for example
        // ["5 steps", "2 local", "3 remote"] gives one item followed by a sub-list of two.
        List<String> strs = rf.getStepsStats(plan, "<b><i>", "</i></b>");
        // Expects a header plus at least one detail line; the check runs only with assertions
        // enabled.
        assert (strs.size() > 1);
        fw.write("<li>");
        fw.write(strs.get(0));
        fw.write("</li>");
        fw.write("<ul>");
        for (int i = 1; i < strs.size(); ++i) {
            fw.write("<li>");
            fw.write(strs.get(i));
            fw.write("</li>");
        }
        fw.write("</ul>");
    }

    /**
     * Generates the configuration tree image.
     */
    protected void generateConfigImageFile() {
        logger.finest("Starting: generate config tree image.");

        try {
            // A failed image write is only logged, and writeConfigImage then leaves the image out
            // because the file does not exist.
            ConfigTreeImageGenerator.createImage(rf.getConfigTree(), getConfigImageFile());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not create image file for configuration tree", e);
        }

        logger.finest("End: generate config tree image.");
    }

    protected File getConfigImageFile() {
        // Every output path in this class is taken from the log info of the OPlan singleton.
        return OPlan.getInstance().getLogInfo().getConfigImageFile();
    }

    @Override
    protected File getReadmeFile() {
        return OPlan.getInstance().getLogInfo().getReadmeHtml();
    }

    protected File getReadmeFile(int index) {
        return OPlan.getInstance().getLogInfo().getReadmeHtml(index);
    }

    protected File getLogDir() {
        return OPlan.getInstance().getLogInfo().getLogDir();
    }

    protected void writeTitleBarTitle(FileWriter fw, ExecutionPlan plan) throws IOException {
        OPlanEnv env = getOplanEnv();
        fw.write("<title>");
        // The title uses the operation-keyed message with the plain patch list and target name,
        // since markup is not rendered inside a title element.
        fw.write(OPlanBundle.getPrefixedReadmeMessage(ReadmeFactory.getOperationBundlePropertySuffixKey(plan),
                "README_TITLE", env.getPatchesBag().getPatchesListAsString(), this.getTargetName(plan)));
        fw.write("</title>");
    }

    protected void writeTitle(FileWriter fw, ExecutionPlan plan) throws IOException {
        // Full date and time in the JVM's default locale and time zone.
        DateFormat date = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        String created = date.format(new Date(System.currentTimeMillis()));

        fw.write("<h1>");
        OPlanEnv env = getOplanEnv();

        // Uses the same message as the window title, but with bold-italic arguments for display in
        // the page body.
        fw.write(OPlanBundle.getPrefixedReadmeMessage(ReadmeFactory.getOperationBundlePropertySuffixKey(plan),
                "README_TITLE", boldItalic(env.getPatchesBag().getPatchesListAsString()), boldItalic(this.getTargetName(plan))
                        + "\n"));
        fw.write("</h1>");

        fw.write("<p>");
        // Records when, by whom, on which host, for which operation and with which tool version
        // the page was generated.
        fw.write(OPlanBundle.getReadmeMessage("README_GEN_STATS", boldItalic(created),
                boldItalic(System.getProperty("user.name")), boldItalic(env.getLocalHost()), boldItalic(env.getOperation().value()),
                boldItalic(env.getOPlanVersion())) + "\n");

        fw.write("</p>");
    }

    protected void writeStatMessage(FileWriter fw, ExecutionPlan plan) throws IOException {
        fw.write("<p>");
        fw.write(OPlanBundle.getReadmeMessage("README_CONTENT_STATS",
                boldItalic("" + rf.getSystemInstanceEntityCount()), boldItalic(this.getTargetName(plan)), "\n"));
        fw.write("</p>");
    }

    protected void writeTOC(FileWriter fw, ExecutionPlan plan) throws IOException {
        String prefix = this.rf.getBundleMessagePrefix(plan);
        String operationBundleKey = ReadmeFactory.getOperationBundlePropertySuffixKey(plan);
        String titleMesg =
                OPlanBundle.getPrefixedReadmeMessage(prefix, "PATCH_" + operationBundleKey
                        + "_SUMMARY_HEADER");
        int phaseNo = 1;

        Set<String> filterHosts = this.getCurrentFilterHosts();

        fw.write("<span>");
        fw.write("<h3 id='" + makeId(titleMesg, plan) + "'>");
        fw.write(titleMesg);
        fw.write("</h3>");
        fw.write("<ul>");
        // writeBody makes the same call before its own loop, so the TOC and the body iterate over
        // the phases in the same state.
        this.rf.changeHostOfPostPhase(plan);
        boolean hasContext = false;
        for (ExecutionPhase phase : plan.getExecutionPhase()) {
            // Phases with no steps on the filtered hosts are skipped before phaseNo is
            // incremented, so visible phases are numbered consecutively, and writeBody skips them
            // the same way so the anchors still match.
            GroupByHost gbh = GroupByHost.getInstance(phase, filterHosts);
            if (gbh.getHostGrouping().size() == 0) {
                // nothing to do on this host
                continue;
            }
            hasContext = true;
            fw.write("<li class='noStyle'>");

            String phaseName = this.getPhaseTitle(phase);
            String downtime = this.getDowntime(phase);
            // For example, the second visible phase yields STEP + "2: " + phaseName; the downtime
            // suffix is appended only to the displayed text, not to the id.
            String phaseHeading = STEP + phaseNo + ": " + phaseName;
            String phaseLink = "#" + makeId(phaseHeading, plan);
            fw.write("<b>");
            fw.write("<a href='" + phaseLink + "' >");
            fw.write(phaseHeading + downtime);
            fw.write("</a>");
            fw.write("</b>");
            fw.write("</li>");

            // Steps are grouped per host only when the grouping says so, which adds a level to the
            // numbering, for example 2.1 and then 2.1.3.
            if (gbh.isWorthGrouping()) {
                int group = 1;
                for (GroupByHost.HostGroup host : gbh.getHostGrouping()) {
                    fw.write("<ul>");
                    // A host group without a host is shown with the literal placeholder
                    // $HOST_NAME.
                    String hostName =
                            (host.getHost() == null ? "$HOST_NAME" : host.getHost().getDisplayName());
                    String hostHeading =
                            STEP + phaseNo + "." + group + ": " + phaseName + " on " + boldItalic(hostName);
                    String hostLink = "#" + makeId(hostHeading, plan);
                    fw.write("<li class='noStyle'>");
                    fw.write("<a href='" + hostLink + "' >");
                    fw.write(hostHeading);
                    fw.write("</a>");
                    fw.write("</li>");
                    // The step prefix passed here must match the one writeBody passes to
                    // writeMessageBody, or the step links will not resolve.
                    writeTOCTitleMessages(fw, host.getExecSteps(), (STEP + phaseNo + "." + group), plan);
                    fw.write("</ul>");
                    group++;
                }
            } else {
                writeTOCTitleMessages(fw, phase.getExecutionStep(), (STEP + phaseNo), plan);
            }
            phaseNo++;
        }
        // Written only when every phase was skipped for the current host filter.
        if (!hasContext) {
            fw.write("Nothing to do on this host");
        }
        fw.write("</ul>");
        fw.write("</span>");
    }

    protected void writeTOCTitleMessages(FileWriter fw, List<ExecutionStep> steps, String stepPrefix,
            ExecutionPlan plan) throws IOException {
        int stepNo = 1;
        fw.write("<ul>");
        for (ExecutionStep step : steps) {
            fw.write("<li class='circles'>");
            // For example, the prefix STEP + "2.1" with stepNo 3 gives STEP + "2.1.3: " + the step
            // title.
            String stepHeading = stepPrefix + "." + stepNo + ": " + getTitle(step);
            String stepLink = "#" + makeId(stepHeading, plan);
            fw.write("<a href='" + stepLink + "' >");
            fw.write(stepHeading);
            fw.write("</a>");
            stepNo++;
            fw.write("</li>");
        }
        fw.write("</ul>");
        fw.write("<br/>");
    }

    protected String boldItalic(String text) {
        return "<b><i>" + text + "</i></b>";
    }

    protected void writeConfigImage(FileWriter fw, ExecutionPlan plan) throws IOException {
        String header = OPlanBundle.getReadmeMessage("CONFIG_IMAGE_HEADER");

        fw.write("<h2 id='" + makeId(header, plan) + "' >");
        fw.write(header);
        fw.write("</h2>");
        fw.write("<p>");

        // Defaults to "." so the description ends a sentence; with a patch readme it becomes "
        // located at " plus a link to the appendix and a final period.
        String link = ".";
        if (rf.getPatchReadme() != null) {
            link =
                    "<a href='#" + appendixaPatchReadmeID + "'>"
                            + OPlanBundle.getReadmeMessage("APPENDIX_A_PATCH_README") + "</a>";
            link = " located at " + link + ".";
        }
        String description =
                OPlanBundle.getReadmeMessage("CONFIG_IMAGE_DESCRIPTION", "<b>", "</b>", link, "<b>", "</b>");
        // Line breaks in the bundle text become <br/> tags.
        fw.write(this.conv_nl(description));
        fw.write("</p>");

        writeStatMessage(fw, plan);

        final String altText =
                OPlanBundle.getReadmeMessage("CONFIG_IMAGE_ALT_TEXT", OPlan.getInstance().getOPlanEnv()
                        .getLocalHost(), this.getConfigImageFile().getAbsolutePath());
        // The image is left out when generateConfigImageFile could not create it.
        if (this.getConfigImageFile().exists()) {
            // The image is embedded as a data URI, so the page does not depend on the image file
            // staying next to it.
            String data = encodeImageFileBase64(this.getConfigImageFile(), false);
            fw.write("<img src='data:image/png;base64," + data + "'" + " alt='" + altText + "' />");
        }

        // Written after the image and before the rule that ends the configuration section.
        writeWarningMessage(fw);
        fw.write("<hr/>");

    }

    protected void writeBody(FileWriter fw, ExecutionPlan plan) throws IOException {
        String operationBundleKey = ReadmeFactory.getOperationBundlePropertySuffixKey(plan);

        fw.write("<br/><br/>");
        fw.write("<h3>");
        fw.write(OPlanBundle.getPrefixedReadmeMessage(this.rf.getBundleMessagePrefix(plan), "DETAILED_"
                + operationBundleKey + "_STEPS_HEADER"));
        fw.write("<hr/>");
        fw.write("</h3>");

        fw.write("<br/>");

        // Numbering restarts at 1 and follows the same skip rules as writeTOC, so the ids produced
        // here match the TOC links.
        int phaseNo = 1;

        Set<String> filterHosts = this.getCurrentFilterHosts();
        this.rf.changeHostOfPostPhase(plan);
        boolean hasContext = false;
        for (ExecutionPhase phase : plan.getExecutionPhase()) {
            GroupByHost gbh = GroupByHost.getInstance(phase, filterHosts);
            if (gbh.getHostGrouping().size() == 0) {
                // nothing to do on this host
                continue;
            }
            hasContext = true;
            String phaseName = this.getPhaseTitle(phase);
            String downtime = this.getDowntime(phase);
            fw.write("<div>");
            // Opens one blockquote per phase, closed by the BC_E after phaseNo++.
            fw.write(BC);
            String phaseHeading = STEP + phaseNo + ": " + phaseName;
            String phaseId = makeId(phaseHeading, plan);
            fw.write("<h4 id='" + phaseId + "'>");
            fw.write(phaseHeading + downtime);
            fw.write("<hr/>");
            fw.write("</h4>");
            if (gbh.isWorthGrouping()) {
                int group = 1;
                for (GroupByHost.HostGroup host : gbh.getHostGrouping()) {
                    // Per host group: one blockquote around the host heading and one around its
                    // steps, both closed by the two BC_E calls below.
                    fw.write(BC);
                    String hostName =
                            (host.getHost() == null ? "$HOST_NAME" : host.getHost().getDisplayName());
                    String hostHeading =
                            STEP + phaseNo + "." + group + ": " + phaseName + " on " + boldItalic(hostName);
                    String hostId = makeId(hostHeading, plan);
                    fw.write("<h5 id='" + hostId + "' >");
                    fw.write(hostHeading);
                    fw.write("<hr/>");
                    fw.write("</h5>");
                    fw.write(BC);
                    writeMessageBody(fw, host.getExecSteps(), (STEP + phaseNo + "." + group), plan);
                    fw.write(BC_E);
                    fw.write(BC_E);
                    group++;
                }
            } else {
                writeMessageBody(fw, phase.getExecutionStep(), (STEP + phaseNo), plan);
            }
            phaseNo++;
            fw.write(BC_E);
            fw.write("</div>");
        }
        if (!hasContext) {
            fw.write("<ul>");
            fw.write("Nothing to do on this host");
            fw.write("</ul>");
        }
    }


    protected void writeMessageBody(FileWriter fw, List<ExecutionStep> steps, String stepPrefix,
            ExecutionPlan plan) throws IOException {
        int stepNo = 1;
        for (ExecutionStep step : steps) {
            String stepHeading = stepPrefix + "." + stepNo + ": " + getTitle(step);
            String stepId = makeId(stepHeading, plan);
            fw.write("<div>");
            fw.write(BC);
            fw.write("<h5 id='" + stepId + "'>");
            fw.write(stepHeading);
            fw.write("</h5>");
            fw.write("<p>");
            fw.write(BC);
            // getMessage is evaluated twice, once for the null check and once for output.
            if (getMessage(step) != null) {
                fw.write(this.conv_nl(getMessage(step)) + "<br/>\n");
            }
            List<ExecutionStep.Command> shellCommands = step.getCommand();
            if (shellCommands != null) {
                // If the step has no user, the name stays empty, and shell prompts then render as
                // "[@host]".
                String userName = "";
                if (step.getUser() != null && step.getUser().getValue() != null) {
                    userName = step.getUser().getValue();
                }
                // The singular or plural header is chosen by the size of the raw command list,
                // which still counts entries skipped below as blank.
                String prefix = (shellCommands.size() > 1 ? "COMMANDS_USER_HOST_INFO" : "COMMAND_USER_HOST_INFO");
                prefix =
                        OPlanBundle.getReadmeMessage(prefix, userName, step.getHost().getDisplayName(),
                                "<font class='importantText'><b><i>", "</i></b></font>");
                boolean haveWritten = false;
                for (ExecutionStep.Command cmd : shellCommands) {
                    // Null commands and commands that are empty or whitespace only produce no
                    // output.
                    if (cmd == null || cmd.getValue() == null || cmd.getValue().trim().equals("")) {
                        continue;
                    }

                    // The user and host header is written once, before the first non-blank
                    // command; a step whose commands are all blank gets no header.
                    if (!haveWritten) {

                        fw.write("<br/>");
                        fw.write(prefix);
                        fw.write("<br/>");
                        haveWritten = true;
                    }

                    fw.write("<br/>");
                    // Non-shell prompt types show only their prompt, while shell commands get a
                    // "[user@host]" prefix before the prompt.
                    if (cmd.getType().isNonShellPrompt()) {
                        fw.write(cmd.getType().getPrompt(step) + " ");
                    } else {
                        fw.write("[" + userName + "@" + step.getHost().getDisplayName() + "]"
                                + cmd.getType().getPrompt(step) + " ");
                    }
                    fw.write("<br/>");
                    fw.write("<div class='codeblock'>");
                    fw.write("<code>");
                    fw.write(cmd.getValue());
                    fw.write("</code>");
                    fw.write("</div>");

                    // An error message, when present, follows the command it belongs to.
                    String error = getCommandErrorMessage(cmd, step);
                    if (error != null) {
                        fw.write("<p>");
                        fw.write(this.conv_nl(error));
                        fw.write("</p>");
                    }
                }

            }

            // A troubleshooting section is added only for non-null, non-empty text.
            String ts = getTroubleshoot(step);
            if (ts != null && !ts.equals("")) {
                fw.write("<br/>");
                fw.write("<b>" + TROUBLE + "</b>" + ": " + ts + "<br/>\n<br/>\n");
            }

            stepNo++;
            fw.write(BC_E);
            fw.write("</p>");
            fw.write(BC_E);
            fw.write("</div>");
            fw.write("<hr/>");
        }
    }

    /**
     * Null passes through as null; for example "a\nb" becomes "a<br/>b".
     */
    protected String conv_nl(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\n", "<br/>");
    }

    /**
     * Ids are prefixed with the plan's hashCode, and spaces become underscores. For example,
     * hashCode 42 and "Step 1: Apply" give "42Step_1:_Apply". A null text returns null.
     */
    protected String makeId(String text, ExecutionPlan plan) {
        String prefix = "" + plan.hashCode();
        if (text == null) {
            return null;
        }

        return prefix + text.replaceAll(" ", "_");
    }

    /**
     * The readme.css resource must be on this class's classpath; a missing resource gives a null
     * stream, and the InputStreamReader constructor rejects it.
     */
    protected void writeCSS(FileWriter fw) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(
                        HtmlReadmeGenerator.class.getClassLoader().getResourceAsStream(
                                "oracle/oplan/core/readme/readme.css")));

        fw.write("<style>");
        String line = null;
        try {
	         // readLine strips line terminators, so "\n" is written back after each line.
	         while ((line = reader.readLine()) != null) {
	            fw.write(line + "\n");
	         }
        } finally {
        	reader.close();
        }
        fw.write("</style>");
    }

    protected void writeJS(FileWriter fw) throws IOException {
        BufferedReader reader =
                new BufferedReader(new InputStreamReader(
                        HtmlReadmeGenerator.class.getClassLoader().getResourceAsStream(
                                "oracle/oplan/core/readme/readme.js")));

        fw.write("<script type=\"text/javascript\">");
        // Wraps the script in HTML comment markers, the older convention for hiding script text
        // from browsers that do not run scripts.
        fw.write("<!--\n");
        String line = null;
        try {
        	while ((line = reader.readLine()) != null) {
        		fw.write(line + "\n");
        	}
        } finally {
        	reader.close();
        }
        fw.write("//-->\n");
        fw.write("</script>");
    }

    protected void writeCopyRight(FileWriter fw) throws IOException {
        fw.write("<br/>");
        fw.write("<hr/>");
        fw.write("<p class='ora_copyright'>");
        fw.write(OPlanBundle.getReadmeMessage("COPY_RIGHT_MESSAGE_HTML"));
        fw.write("</p>");
    }

    protected void writeProductName(FileWriter fw) throws IOException {
        String prod = OPlanBundle.getReadmeMessage("PRODUCT_NAME");
        writeProductImage(fw);
        fw.write("<span class='heading'>");
        fw.write(prod);
        fw.write("</span>");
    }

    protected void writeProductImage(FileWriter fw) throws IOException {
        // Because logo is true, encodeImageFileBase64 reads the classpath resource named by
        // rf.getProductImage() and does not open this file.
        File imgFile = new File(this.getLogDir(), "oracle_product_logo.png");
        String data = encodeImageFileBase64(imgFile, true);
        fw.write("<img class='oraimage' src='data:image/png;base64," + data + "' />");
    }

    /**
     * Base64-encodes either the product logo from the classpath (logo true) or the given file
     * (logo false) in chunks of 1023 bytes. A null stream yields an empty string after printing a
     * message.
     */
    private String encodeImageFileBase64(File file, boolean logo) throws IOException {
        InputStream input = null;
        int paddingPosition=-1;
        String toRemove="";
		if (logo)
            input = HtmlReadmeGenerator.class.getClassLoader().getResourceAsStream(rf.getProductImage());
		else
			input = new FileInputStream(file);

        StringBuilder data = new StringBuilder();
        if (input != null) {
            try {
                int len;
                // 1023 is 341 × 3, so a full buffer encodes with no padding and consecutive chunks
                // join into one continuous base64 text. The buffer is filled before each chunk, so
                // only the last chunk can have a length that is not a multiple of three and yield '='.
                byte[] buff = new byte[1023];
                // readNBytes returns 0 only at the end of the stream, which ends the loop; a short
                // final read is passed on with its real length.
                while ((len = input.readNBytes(buff, 0, buff.length)) > 0) {
                    data.append(encode(buff, len));
                }
            } finally {
                input.close();
            }
        }
        else {
        	System.out.println("inputstream is null");
        }
        // Remove whatever follows the last padding character
        paddingPosition=data.lastIndexOf("=");
        toRemove="";
        if(paddingPosition>0) {
        	toRemove = data.substring(paddingPosition, data.length()).replaceAll("=", "");
        }
		return data.toString().replace(toRemove, "");
    }

    /**
     * Encodes the first length bytes of buffer as standard padded base64. For example, "Man" gives
     * "TWFu", and the two bytes "Ma" give "TWE=".
     */
    private static char[] encode(byte[] buffer, int length) {
        /*
         * Encode every three input bytes into four output numbers, each in the
         * range 0..63, and substitute them by the corresponding base64
         * characters.
         */
        int dataLength = (length * 4 + 2) / 3;
        // The padded length rounds up to whole four-character groups, while dataLength counts only
        // the characters that carry input bits. For length 4, dataLength is 6 and
        // dataLengthWithPadding is 8, so slots 6 and 7 of the last group become '='.
        int dataLengthWithPadding = ((length + 2) / 3) * 4;

        // The array is sized with padding included, so every group of up to three input bytes
        // fills all four slots.
        char[] output = new char[dataLengthWithPadding];

        // 3-byte to 4-byte conversion + 0-63 to ascii printable conversion
        int index = 0, outIndex = 0;
        // Consumes up to three bytes per pass; missing trailing bytes are read as zero so the last
        // group can still be split into four 6-bit values.
        while (index < length) {
            // The mask turns Java's signed bytes into 0..255, so the shifts do not carry sign
            // bits.
            int b0 = buffer[index++] & 0xff;
            int b1 = (index < length) ? (buffer[index++] & 0xff) : 0;
            int b2 = (index < length) ? (buffer[index++] & 0xff) : 0;

            // Splits 24 bits into four 6-bit indexes; for "Man" (77, 97, 110) they are 19, 22, 5
            // and 46, giving T, W, F and u.
            int group0 = (b0 >>> 2);
            int group1 = ((b0 & 3) << 4) | (b1 >>> 4);
            int group2 = ((b1 & 15) << 2) | (b2 >>> 6);
            int group3 = (b2 & 63);

            output[outIndex++] = base64Chars[group0];
            output[outIndex++] = base64Chars[group1];
            // Slots at or after dataLength carry no input bits and become '='; for two input bytes
            // dataLength is 3, so only the last slot is padding.
            output[outIndex] = (outIndex < dataLength) ? base64Chars[group2] : '=';
            outIndex++;
            output[outIndex] = (outIndex < dataLength) ? base64Chars[group3] : '=';
            outIndex++;
        }

        return output;
    }

    /**
     * The index-to-character table for the 64 base64 digits, filled once by the static block
     * below.
     */
    private static char[] base64Chars = new char[64];

    static {
        // Fills the table in the standard base64 order: 26 uppercase letters, then 26 lowercase
        // letters, then 10 digits, then '+' and '/', 64 entries in total.
        int i = 0;
        for (char ch = 'A'; ch <= 'Z'; ++ch)
            base64Chars[i++] = ch;
        for (char ch = 'a'; ch <= 'z'; ++ch)
            base64Chars[i++] = ch;
        for (char ch = '0'; ch <= '9'; ++ch)
            base64Chars[i++] = ch;
        base64Chars[i++] = '+';
        base64Chars[i++] = '/';
    }

    /**
     * Wraps the phase downtime in a font tag whose color follows the service status: red for DOWN,
     * green for UP, orange for LIMITED. Any other status leaves the color empty. For example, a
     * DOWN phase with downtime "x" gives "<font color='red'> (x)</font>".
     */
    protected String getDowntime(ExecutionPhase phase) {
        String res = "<font color='";
        String downtime = rf.getDowntime(phase);
        if (phase.getServiceStatus().equals(ServiceStatus.DOWN))
            res += "red";
        if (phase.getServiceStatus().equals(ServiceStatus.UP))
            res += "green";
        if (phase.getServiceStatus().equals(ServiceStatus.LIMITED))
            res += "orange";
        res += "'>";
        res += " (" + downtime + ")";
        res += "</font>";
        return res;
    }

    /*Patch README*/
    String appendixaPatchReadmeID = "appendixareadme" + rf.hashCode();

    /**
     * Writes Appendix A only when the factory has a patch readme. Its heading id comes from
     * appendixaPatchReadmeID, a field initialized after the superclass constructor has run, and
     * the links in writeConfigImage and writeTraditionalReadmeNotice point to that same id.
     */
    protected void writeTraditionalReadmeBody(FileWriter fw) throws IOException {
        File pr = rf.getPatchReadme();
        if (pr == null) {
            return;
        }
        fw.write("<hr/>");
        // These ids use the factory's hashCode rather than a plan's, so they stay distinct from
        // the plan-step toggle ids.
        String hideShowID = "hideShow-" + "appendix-a-readme" + rf.hashCode();
        String buttonID = "button" + "-appendix-a-readme" + rf.hashCode();
        fw.write("<h2 id='" + appendixaPatchReadmeID + "'>");
        fw.write(OPlanBundle.getReadmeMessage("APPENDIX_A_PATCH_README"));
        fw.write("<input type='button' id='" + buttonID + "' class=\"buttonposition\" onclick=\"toggleAppendixDiv('"
                + hideShowID + "','" + buttonID + "')\" value='Hide Content'/>");
        fw.write("</h2>");
        fw.write("<script>");
        // Sets global variables that the inlined script reads to find the appendix span and
        // button.
        fw.write("appendixDivID =\"" + hideShowID + "\";");
        fw.write("appendixButtonID =\"" + buttonID + "\";");
        fw.write("</script>");
        fw.write("<span id='" + hideShowID + "' class=\"fullPlanSpan\">");
        String patchReadmeNotice = OPlanBundle.getReadmeMessage("LOCATION_MESSAGE_FOR_PATCH_README", OPlan.getInstance().getOPlanEnv().getLocalHost(),
                pr.getAbsolutePath());
        fw.write("<p>");
        fw.write(patchReadmeNotice);
        fw.write("</p>");
        // The iframe uses only the file name, which the browser resolves relative to the generated
        // page's location.
        fw.write("<iframe src='" + pr.getName() + "' height='100%' width='100%'> </iframe>");
        fw.write("</span>");
    }

    /**
     * Writes a pointer to the patch readme, linking to Appendix A when one exists and otherwise
     * naming it as plain text.
     */
    protected void writeTraditionalReadmeNotice(FileWriter fw) throws IOException {
        fw.write("<p>");
        if (rf.getPatchReadme() != null) {
            String link =
                    "<a href='#" + appendixaPatchReadmeID + "'>"
                            + OPlanBundle.getReadmeMessage("APPENDIX_A_PATCH_README") + "</a>";
            fw.write(OPlanBundle.getReadmeMessage("REFER_TO_PATCH_README", link, "<b>", "</b>"));
        } else {
            fw.write(OPlanBundle.getReadmeMessage("REFER_TO_PATCH_README", "patch README ", "<b>", "</b>"));
        }
        fw.write("</p>");
    }

    /**
     * Warns about skipped targets registered under RACDatabase.class in the environment's
     * skipped-target map; the surrounding paragraph is written even when there is nothing to
     * report.
     */
    private void writeWarningMessage(FileWriter fw) throws IOException {
    	fw.write("<p>");
    	if((OPlan.getInstance().getOPlanEnv().getSkippedTargetMap().get(RACDatabase.class)!=null) &&
    			(OPlan.getInstance().getOPlanEnv().getSkippedTargetMap().get(RACDatabase.class).size()>0)) {
        	List<String> skipedRacs= OPlan.getInstance().getOPlanEnv().getSkippedTargetMap().get(RACDatabase.class);
            StringBuffer skipedRacStr=null;
            // Joins the names with commas and no spaces; for example ["a", "b"] gives "a,b".
            for(String skipedRac: skipedRacs) {
            	if (skipedRacStr ==null) {
            		skipedRacStr=new StringBuffer(skipedRac);
            	}
            	else {
            		skipedRacStr.append("," +skipedRac);
            	}
            }
            // The joined names are prefixed with a fixed target-type label before being
            // substituted into the warning message.
            fw.write(OPlanBundle.getReadmeMessage("SKIP_TARGET_WARNING", "RAC Database "+skipedRacStr.toString(), "Oracle Cluster", "<b>", "</b>"));            
    	}
        fw.write("</p>");
    }       
}
