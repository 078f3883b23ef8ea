/*
 * Turns the oplan command line into an action, an optional help/version flag and a Properties set,
 * using Apache Commons CLI with a GnuParser. parseCommandLine does the work once: it defines the
 * options, copies option values into planProps, then reads the positional command and its file or
 * patch argument. Each getter parses lazily on first use. The commandlineParsed field is set to
 * "True" only when a parse succeeds, so a failed parse throws and is retried on the next getter
 * call. The static helpers print help, version and license text.
 */
package oracle.oplan.core.oplan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.oplan.sdk.OPlanException;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanInternalException;
import oracle.oplan.sdk.oplan.OPlanUserException;
import oracle.oplan.sdk.resource.OPlanBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CommandLineParsing
{
  Logger logger = Logger.getLogger(CommandLineParsing.class.getName());
  private String[] args;
  private CommandLine cmdline = null;
  private OplanActions commandline_action = null;
  private OplanOptions commandline_options = null;
  private Options options = new Options();
  private Options shown_options = new Options();
  private Properties planProps = new Properties();
  /**
   * Stays null until a parse returns normally. It is volatile so getters can test it without the
   * lock; parseCommandLine checks it again while holding the lock, so the options are built and
   * parsed at most once per instance.
   */
  private volatile String commandlineParsed;
  /**
   * Absolute form of the patch location, set only for the three step-generating commands.
   */
  private String patchloc;
  /**
   * Target XML path for saveConfigurationSnapshot; stays null for every other command.
   */
  private String save_configXML_location;
  private String configCompare_firstXML;
  private String configCompare_secondXML;


  /**
   * Lookup is an exact, case-sensitive match on the first positional argument, so "generatesteps"
   * is rejected as unrecognized.
   */
  private static Map<String, OplanActions> cmdToOplanAction = null;
  // Maps the command given on the command line to its action
  static {
    cmdToOplanAction = new HashMap<>();
    cmdToOplanAction.put("generateApplySteps",
                         OplanActions.APPLY);
    cmdToOplanAction.put("generateRollbackSteps",
                         OplanActions.ROLLBACK);
    cmdToOplanAction.put("generateSteps",
                         OplanActions.ALL_OPERATIONS);
    cmdToOplanAction.put("configurationCompare",
                         OplanActions.CONFIGDIFF);
    cmdToOplanAction.put("saveConfigurationSnapshot",
                         OplanActions.SAVE_CONFIG);
  }


  /**
   * parseCommandLine only ever assigns HELP or VERSION to commandline_options; in every other case
   * it stays null.
   */
  public static enum OplanOptions { HELP, VERSION, X, RACPATCHES, GIPATCHES }
  public static enum OplanActions { ALL_OPERATIONS, APPLY, ROLLBACK, CONFIGDIFF, SAVE_CONFIG }

  /**
   * The array is kept by reference and not read until parseCommandLine runs.
   */
  public CommandLineParsing(String[] args)
  {
    this.args = args;
  }


  /**
   * Throws OPlanException for a CLI parse error, a wrong argument count, an unknown command or an
   * existing snapshot file. On each successful return the marker field is set, so a later call
   * returns at once.
   */
  public synchronized void parseCommandLine()
  {
    if (this.commandlineParsed != null)
      return;

    Option help = new Option("h", "help", false, "Prints help message.");
    Option version = new Option("v", "version", false, "Prints OPlan's version information.");

    // OptionBuilder keeps its settings in static state until create() is called, so each group of
    // three calls has to run in this order, immediately before its own create().
    OptionBuilder.withArgName("property=value");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Override a property read from the response file.");
    Option x = OptionBuilder.create("X");


    OptionBuilder.withArgName("racpatches");
    // hasArgs lets the option take several values; they are later joined into one comma-separated
    // property.
    OptionBuilder.hasArgs();
    OptionBuilder.withDescription("Comma separated list of patches to be applied to Database Homes");
    Option racPatches = OptionBuilder.create("RACPatches");


    OptionBuilder.withArgName("gipatches");
    OptionBuilder.hasArgs();
    OptionBuilder.withDescription("Comma separated list of patches to be applied to Grid Infrastructure Homes");
    Option giPatches = OptionBuilder.create("GIPatches");

    OptionBuilder.withArgName("NodeNumberPerReadme");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Node Number for each readme file for a execution plan");
    Option nodeNumberPerReadme = OptionBuilder.create("NodeNumberPerReadme");

    // directory for logging and output
    OptionBuilder.withArgName("logDir");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Directory for logging and output");
    Option logDir = OptionBuilder.create("logDir");

    OptionBuilder.withArgName("MoveConfigToOH");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Database Home to migrate the config");
    Option moveConfigToOH = OptionBuilder.create("MoveConfigToOH");

    OptionBuilder.withArgName("IntgFactoryClass");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("integration xml location");
    Option intgXML   = OptionBuilder.create("IntgFactoryClass");

    // This set is what the parser accepts; shown_options is only what printHelp lists. That leaves
    // -X, the AdminServer options and IntgFactoryClass accepted but not shown in help.
    this.options.addOption(help)
      .addOption(version)
      .addOption(x)
      .addOption(racPatches)
      .addOption(giPatches) 
      .addOption(nodeNumberPerReadme) 
      .addOption(moveConfigToOH) 
      .addOption(logDir);

    this.shown_options.addOption(help)
                      .addOption(version)
                      .addOption(racPatches)
                      .addOption(giPatches) 
                      .addOption(nodeNumberPerReadme) 
                      .addOption(moveConfigToOH) 
                      .addOption(logDir);

    OptionBuilder.withArgName("adminserverurl");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("URL of the AdminServer of the GCDomain");
    Option adminServerURL  = OptionBuilder.create("AdminServerURL");

    OptionBuilder.withArgName("adminserveruser");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Username of the AdminServer of the GCDomain");
    Option adminServerUser  = OptionBuilder.create("AdminServerUser");

    OptionBuilder.withArgName("adminserverpassword");
    OptionBuilder.hasArg();
    OptionBuilder.withDescription("Password of the AdminServer of the GCDomain");
    Option adminServerPassword  = OptionBuilder.create("AdminServerPassword");

    this.options.addOption(help)
                .addOption(version)
                .addOption(x)
                .addOption(racPatches)
                .addOption(giPatches)
                .addOption(adminServerURL)
                .addOption(adminServerUser)
                .addOption(adminServerPassword) 
                .addOption(intgXML); 

    this.shown_options.addOption(help)
                      .addOption(version)
                      .addOption(racPatches)
                      .addOption(giPatches);

    CommandLineParser parser = new GnuParser();
    try {
      this.cmdline = parser.parse(this.options, this.args);
      // Help wins over everything else: it returns before any property is stored or any positional
      // argument is checked, so "oplan -h" needs no command.
      if (this.cmdline.hasOption('h'))
      {
        this.commandline_options = OplanOptions.HELP;
        this.commandlineParsed = "True";
        return;
      }
      if (this.cmdline.hasOption("AdminServerURL"))
      {
        String adminServerURLStr = this.cmdline.getOptionValue("AdminServerURL");
        planProps.put("AdminServerURL", adminServerURLStr);
      }
      if (this.cmdline.hasOption("AdminServerUser"))
      {
        String adminServerUserStr = this.cmdline.getOptionValue("AdminServerUser");
        planProps.put("AdminServerUser", adminServerUserStr);
      }
      if (this.cmdline.hasOption("AdminServerPassword"))
      {
        String adminServerPasswordStr = this.cmdline.getOptionValue("AdminServerPassword");
        planProps.put("AdminServerPassword", adminServerPasswordStr);
      }
      // Version is checked after the AdminServer values are stored but before any other option,
      // and it also skips the positional argument checks.
      if (this.cmdline.hasOption('v'))
      {
        this.commandline_options = OplanOptions.VERSION;
        this.commandlineParsed = "True";
        return;
      }
      if (this.cmdline.hasOption("RACPatches"))
      {
        String[] rac_patches = this.cmdline.getOptionValues("RACPatches");
        planProps.put("RACPatchLocations", convertArrayToCommaSeprateStr(rac_patches));
      }

      if (this.cmdline.hasOption("GIPatches"))
      {
        String[] gi_patches = this.cmdline.getOptionValues("GIPatches");
        planProps.put("GIPatchLocations", convertArrayToCommaSeprateStr(gi_patches));
      }
      if (this.cmdline.hasOption("NodeNumberPerReadme"))
      {
        String nodeNumberPerReadmeStr = this.cmdline.getOptionValue("NodeNumberPerReadme");
         planProps.put("NodeNumberPerReadme", nodeNumberPerReadmeStr);
      }
      if (this.cmdline.hasOption("logDir"))
      {
        planProps.put("logDir",
                      this.cmdline.getOptionValue("logDir"));
      }

      if (this.cmdline.hasOption("MoveConfigToOH"))
      {
        String cloneRACOH = this.cmdline.getOptionValue("MoveConfigToOH");
        planProps.put("MoveConfigToOH",
                      cloneRACOH);
      }

      if (this.cmdline.hasOption("IntgFactoryClass"))
      {
        String intgClass = this.cmdline.getOptionValue("IntgFactoryClass");
        planProps.put("IntgFactoryClass", intgClass);
      }

      // The -X entries are merged last, so they override any key set above; for example "-logDir
      // /a -X logDir=/b" leaves logDir as /b.
      if (this.cmdline.hasOption("X"))
      {
        Properties cmdProps = getOptionProperties(this.cmdline, "X");
        planProps.putAll(cmdProps);
      }
      
      // Applies to every command: the command name plus one or two more arguments, e.g.
      // "generateSteps /p" gives a size of 2.
      if (this.cmdline.getArgList().size() < 2 || this.cmdline.getArgList().size() > 3)
      {
        throw new OPlanException("Expected two arguments for generating steps. Or, " +
                                 "expected two or three arguments for comparing two system configuration in oplan command.");
      }

      String action = this.cmdline.getArgs()[0];

      //set the action performed..
      if (!cmdToOplanAction.containsKey(action))
      {
        throw new OPlanException("Unrecognized command " + action);
      }
      this.commandline_action = cmdToOplanAction.get(action);

      // For comparing configurations, the arguments are the XML file locations
      if (commandline_action.equals(OplanActions.CONFIGDIFF))
      {
        // After the check above, the size is always 2 or 3 here. The first XML is required, and
        // the second is set only with three arguments and otherwise stays null.
        if (this.cmdline.getArgList().size() == 2 || this.cmdline.getArgList().size() == 3)
        {
          this.configCompare_firstXML = this.cmdline.getArgs()[1];
	  // For two configuration, two XMLs
          if (this.cmdline.getArgList().size() == 3)
          {
            this.configCompare_secondXML = this.cmdline.getArgs()[2];
          }
          this.commandlineParsed = "True";
          return;
        } 
        else
        {
          throw new OPlanException(action + " expects one or " +
		                   "two configuration XMLs as argument.");
        }
      }
      // For saving configuration, the argument will be the XML file location
      else if (commandline_action.equals(OplanActions.SAVE_CONFIG))
      {
        // The snapshot needs exactly one file argument. A path that already exists is refused, so
        // an earlier snapshot is never overwritten.
        if (this.cmdline.getArgList().size() == 2)
        {
          // Check if the XML file already exists
          if (new File(this.cmdline.getArgList().get(1).toString()).exists())
          {
            throw new OPlanException("File location given to save configuration to XML already exists: " + this.cmdline.getArgList().get(1).toString());
          }
          else
          {
            this.save_configXML_location = cmdline.getArgs()[1];
	  }
          this.commandlineParsed = "True";
          return;
        } 
        else
        {
          throw new OPlanException(action + " expects a file location argument " +
		                   "to save configuration to XML file.");
        }
      }

      // Generating steps takes a single patch location
      String patchLocation;
      // For the step-generating commands a third argument is rejected, and the message lists each
      // extra argument, starting from the third.
      if (this.cmdline.getArgList().size() != 2)
      {
        String errMsg = "";

        if(this.cmdline.getArgList().size()<2)
        {
          errMsg = "The patch location argument is not given.. ";
        }
        else
        {
          errMsg = "The following arguments are invalid:\n";
          String args[] = this.cmdline.getArgs();

          for(int j=2; j< args.length; j++)
            errMsg = errMsg + "\t" + args[j] + "\n";
        }

        throw new OPlanException(errMsg);
      }

      patchLocation = this.cmdline.getArgs()[1];
      File patchLocationFile = new File(patchLocation);
      // A relative patch path such as "patches/p1" is resolved against the process working
      // directory.
      this.patchloc = patchLocationFile.getAbsolutePath();
      this.commandlineParsed = "True";
      return;
    } catch (ParseException exp) { 
      throw new OPlanException(exp.getMessage(), exp);
    }
  }


  /**
   * Turns repeated "-X key=value" values into properties. "-X a=b -X flag" gives {a=b, flag=true};
   * for "a=b=c" only "b" is kept as the value. Callers check hasOption first, so values has at
   * least one entry.
   */
  public static Properties getOptionProperties(CommandLine cmdline, String option) {
    Properties props = new Properties();
    String[] values = cmdline.getOptionValues(option);
    for (String optionValue : values) {
      // split("=") on "=x" yields an empty key, and a bare word yields a one-element array, which
      // the length test below turns into "true".
      String[] mapKeyVal = optionValue.split("=");
      String key = mapKeyVal[0];
      String val;
      if(mapKeyVal.length<2) {
        val = "true";
      }
      else {
        val = mapKeyVal[1];
      }
      props.put(key, val);
    }
    return props;
  }


  /**
   * Lists only shown_options. Every later text block is a bundle message printed with a 4-column
   * indent for wrapped continuation lines, at the formatter's default width.
   */
  public void printHelp()
  {
    System.out.println();
    HelpFormatter formatter = new HelpFormatter();
    System.out.println();
    formatter.printHelp(OPlanBundle.getMessage(OPlan.class, "USAGE"),
                        this.shown_options,
                        false);
    // The autoflush writer makes each wrapped block appear in order with the direct
    // System.out.println calls around it.
    PrintWriter out = new PrintWriter(System.out, true);

    int width = formatter.defaultWidth;
    System.out.println();
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class,
                                                  "GENERATESTEPS"));
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "GENERATEAPPLY"));
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "GENERATEROLLBACK"));

    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class,
                                                  "SAVE_CONFIG"));
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class,
                                                  "CONFIG_COMPARE"));

    System.out.println();
    formatter.printWrapped(out, width, 4, OPlanBundle.getMessage(OPlan.class,
        "EXAMPLES"));

    formatter.printWrapped(out, width, 4, OPlanBundle.getMessage(OPlan.class,
          "NOTE_SETOH_TO_GI"));
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "EXPORT_OH",
                                                  "export ORACLE_HOME"));
    System.out.println();
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "OPLAN_GENERATE_EX"));
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "OPLAN_COMMAND_EX",
                                                  "oplan generateSteps"));
    
    System.out.println();
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "SAVE_CONFIG_CMD_MESSAGE"));
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "SAVE_CONFIG_CMD"));

    System.out.println();
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "CONFIGDIFF_XML_CURRENT_CONFIG"));
    formatter.printWrapped(out, width, 4,
                           "oplan configurationCompare <configuration.xml>");

    System.out.println();
    formatter.printWrapped(out, width, 4,
                           OPlanBundle.getMessage(OPlan.class, "CONFIGDIFF_TWO_XMLS"));
    formatter.printWrapped(out, width, 4,
                           "oplan configurationCompare <configuration1.xml> <configuration2.xml>");

    System.out.println();
    formatter.printWrapped(out, width, 4,
    OPlanBundle.getMessage(OPlan.class, "RAC_GI_ONE_OFF_PATCHES"));

    formatter.printWrapped(out, width, 4,
    OPlanBundle.getMessage(OPlan.class, "APPLY_WITH_RAC_GI_ONE_OFF_PATCHES_CMD"));
  }


  /**
   * copyStream closes the resource stream but leaves System.out open, because writeStream skips
   * closing System.out.
   */
  public static void printVersionInfo()
  {
    InputStream is = OPlan.class.getClassLoader().getResourceAsStream("oracle/oplan/core/oplan/versioninfo.txt");
    try
    {
      IOUtils.copyStream(is,System.out);
    } catch (IOException e) {
      // An I/O failure while copying is rethrown unchecked as an internal error.
      throw new OPlanInternalException(e.getMessage(), e);
    }
  }

  /**
   * Makes a log directory tree read-only in two passes. Directories get 550 first, which keeps
   * read and execute so find can still walk into them; then regular files get 440. Errors are
   * logged and never thrown.
   */
  public void setFilePermissions(File logDir) 
  {
      try{
    //set directory permissions to read and execute (no write)
    ProcessBuilder pdir = new ProcessBuilder("find",logDir.getAbsolutePath(),"-type","d","-exec","chmod","550","{}", ";");
    //merge the error stream into the standard output stream. Now you need to process only one stream
    pdir.redirectErrorStream(true); 
    Process pcdir = pdir.start(); 
    // The merged output is drained before waitFor so the child cannot block on a full pipe.
    IOUtils.writeStream(pcdir.getInputStream(),System.out);             

    int statusDir = pcdir.waitFor();
    // A nonzero exit status from find, for example when one chmod fails, only logs a warning and
    // the file pass still runs.
    if (statusDir!=0)
          logger.log(Level.WARNING, "Directory Permissions Not Modified");

    //set file permissions to read only
    ProcessBuilder pfile = new ProcessBuilder("find",logDir.getAbsolutePath(),"-type","f","-exec","chmod","440","{}", ";");
    pfile.redirectErrorStream(true);
    Process pcfile = pfile.start();
    IOUtils.writeStream(pcfile.getInputStream(),System.out);

    // The exit status is checked the same way as the directory pass, with a warning only.
    int statusFile = pcfile.waitFor();
    if (statusFile!=0)
          logger.log(Level.WARNING, "File Permissions Not Modified");
      }catch(Exception e){
          logger.log(Level.SEVERE, "Changing file permissions of the log files to read only failed", e);
      }

  }


  /**
   * Print the license and obtain explicit user acceptance of the terms.
   */
  static void printLicense() {
    // A marker file in /tmp records an earlier acceptance, and while it exists the license is
    // neither printed nor asked for again.
    File markerFile = new File("/tmp/.oplanlicenseaccepted");
    if (markerFile.exists()) {
      return;
    }

    InputStream is = OPlan.class.getClassLoader().getResourceAsStream("oracle/oplan/core/oplan/LICENSE.txt");
    try {
      // writeStream closes the license stream but not System.out, so the prompt below can still
      // print.
      IOUtils.writeStream(is, System.out);
    } catch (IOException e) {
      throw new OPlanInternalException(e.getMessage(), e);
    }
    System.out.println();
    System.out.println("Do you agree to the license terms? ([y]es/[n]o):");
    Scanner in = new Scanner(System.in);
    String response = in.nextLine();
    // Only an answer that starts with lowercase "y" counts as acceptance: "yes" and "y" pass,
    // while "Y" or an empty line throws LICENSE_REQUIRED.
    if (!response.startsWith("y")) {
      throw new OPlanUserException("LICENSE_REQUIRED");
    }
    try {
      // The marker is created only after acceptance, so a refusal means the prompt appears again
      // on the next run.
      markerFile.createNewFile();
    } catch (IOException e) {
      throw new OPlanException(e.getMessage(), e);
    }
  }


  /**
   * Returns null after a help or version parse, because those paths return before any command is
   * read.
   */
  public OplanActions getCommandLineAction()
  {

    if (this.commandlineParsed == null)
      parseCommandLine();

    return this.commandline_action;
  }

  /**
   * Triggers a parse if none has succeeded yet; the result is null unless -h or -v was given.
   */
  public OplanOptions getCommandLineOptions()
  {
    if (this.commandlineParsed == null)
      parseCommandLine();


    return this.commandline_options;
  }

  /**
   * Returns the live Properties object, so changes a caller makes are seen by every later caller.
   */
  public Properties getPlanProps()
  {
    if (this.commandlineParsed == null)
      parseCommandLine();

    return this.planProps;
  }

  /**
   * Null unless the command was one of the three step-generating commands.
   */
  public String getBundlePatchLocation()
  {
    if (this.commandlineParsed == null)
      parseCommandLine();

    return this.patchloc;
  }

  /**
   * Null unless the command was saveConfigurationSnapshot.
   */
  public String getSaveConfigurationXML()
  {
    if (this.commandlineParsed == null)
      parseCommandLine();

    return this.save_configXML_location;
  }

  /**
   * Null unless the command was configurationCompare.
   */
  public String getConfigCompareFirstXML()
  {
    if (this.commandlineParsed == null)
      parseCommandLine();

    return this.configCompare_firstXML;
  }

  /**
   * Null unless configurationCompare was given two XML files.
   */
  public String getConfigCompareSecondXML()
  {
    if (this.commandlineParsed == null)
      parseCommandLine();

    return this.configCompare_secondXML;
  }


  /**
   * Trims each value and appends a comma after it. For [" 123", "456 "] this builds "123,456,",
   * and the trailing comma is then cut to give "123,456". For ["1,", "2"] it builds "1,,2,", which
   * becomes "1,2," after the replace and "1,2" after the cut.
   */
  private String convertArrayToCommaSeprateStr(String[] patches)
  {
    String result = "";
    // A null or empty array yields an empty string rather than null.
    if (patches != null && patches.length > 0)
    {
      StringBuffer patchesBuffer = new StringBuffer();
      for (int i = 0; i < patches.length; i++)
      {
        patchesBuffer.append(patches[i].trim());
        patchesBuffer.append(",");
      }
      // String.replace collapses each non-overlapping ",," from left to right in a single pass.
      result = patchesBuffer.toString().replace(",,", ",");
      if (result.endsWith(","))
      {
        result = result.substring(0, result.length() - 1);
      }
    }
    return result;
  }

}
