/*
 * Runs a command-line planning tool. It parses arguments and gathers plan properties, then does
 * one of three things: saves a system-configuration snapshot to XML, compares two configurations,
 * or builds apply and rollback execution plans and turns them into readmes. One instance per
 * thread caches the integration factory, product driver, system instance, config graph and local
 * info, each built lazily from the one before it. The integration factory must be set, or named in
 * the "IntgFactoryClass" property, before any of the others is asked for. Log setup fills logInfo
 * and must run before printProcessMessage or any error path that reads the log file location.
 */
package oracle.oplan.sdk.oplan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import model.SystemInstance;
import model.common.Host;

import oracle.opatch.system.automation.jaxb.Automation;
import oracle.oplan.core.automationselection.AutomationSelection;
import oracle.oplan.core.engine.SequencingEngine;
import oracle.oplan.core.oplan.CommandLineParsing;
import oracle.oplan.core.oplan.IOUtils;
import oracle.oplan.core.validation.IsPatchApplicable;
import oracle.oplan.core.validation.PatchValidationException;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.OPlanException;
import oracle.oplan.sdk.cmdtranslator.CommandFactory;
import oracle.oplan.sdk.cookies.MakeCloneHome;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.graphlib.ConfigGraph;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.readme.ReadmeFactory;
import oracle.oplan.sdk.resource.OPlanBundle;
import oracle.oplan.sdk.util.OPlanUtils;
import oracle.oplan.sdk.validation.IsConfigSupported;
import oracle.osysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.osysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.osysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.osysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.osysmodel.utils.configdiff.ConfigDiff;
import oracle.osysmodel.utils.configdiff.ConfigDiffException;
import oracle.osysmodel.validation.Cause;
import oracle.osysmodel.validation.ConfigValidationException;
import oracle.osysmodel.validation.ValidPlatforms;
import oracle.osysmodel.validation.ValidationResult;
import oracle.osysmodel.validation.causes.WrongPlatform;

/**
 * Holds every piece of state for one planning run; the per-thread instance lets code anywhere in
 * the run reach it through getInstance without passing it around.
 */
public class OPlan
{

  /**
   * Records logged here reach the log file through standard parent-logger propagation, because
   * setupLogs attaches its file handler to a package logger whose name prefixes this class name.
   */
  Logger logger = Logger.getLogger(OPlan.class.getName());
  /**
   * Nothing in this class reads this flag; only setRunningStandalone changes it, and callers read
   * it through isRunningStandalone.
   */
  boolean runningStandalone = true;
   protected final ReadmeFactory readmeFactory = new ReadmeFactory();

  /**
   * Private, so instances come only from getInstance; every cached field starts empty and is
   * filled on first use.
   */
  private OPlan()
  {

  }

  //OPlan holds all information required to generate the readme,
  //so one instance is kept per thread.
  private static ThreadLocal<OPlan> oplanThreadLocal = new ThreadLocal();

  /**
   * Creates an instance on a thread's first call and returns the same one afterwards; after
   * cleanupThreadContext the next call starts again with empty caches and logs not yet set up.
   */
  public static OPlan getInstance()
  {
    if (oplanThreadLocal.get() == null)
    {
      // Uses a static lookup because there is no instance yet whose logger field could be used.
      Logger.getLogger(OPlan.class.getName()).
        fine("OPlan instance is null, hence initializing new and keeping it "
        + "in thread context");
      oplanThreadLocal.set(new OPlan());
    }
    return oplanThreadLocal.get();
  }

  /**
   * Restores the OPlan singleton instance in the current thread's context.
   */
  public void restoreThreadContext()
  {
    logger.fine("Restoring thread context.");
    // Lets another thread share this instance and its caches; it replaces whatever instance that
    // thread held before.
    oplanThreadLocal.set(this);
  }

  /**
   * Cleans up the current thread's context
   */
  public void cleanupThreadContext()
  {
    logger.fine("Cleaningup thread context.");
    oplanThreadLocal.set(null);
  }

  /**
   * Cleans up the OPlan Object. This clears the thread context and removes
   * the handlers of the root logger.
   */
  public void cleanup()
  {

    // The thread slot is cleared first, then every root-logger handler is removed, which affects
    // logging for the whole process; handlers that setupLogs attached directly to the three
    // package loggers are left in place.
    cleanupThreadContext();
    Logger rootLogger = Logger.getLogger("");
    for (Handler h : rootLogger.getHandlers())
    {
      rootLogger.removeHandler(h);
    }
   

  }

  @Override
  protected void finalize()
  {
    // Not cleanup(): the root handlers it drops serve every thread, not only this object's.
    cleanupThreadContext();
  }

  /**
   * An inner-class instance, so it reads and writes this object's env, logsSetup and logInfo.
   */
  OPlanLogger logs = new OPlanLogger();

  public OPlanLogger getLogger()
  {
    return logs;
  }
  /**
   * Stays null until setupLogs succeeds; printProcessMessage, printFileLocations and the generic
   * error paths dereference it, so logs must be set up before they run.
   */
  oracle.oplan.core.oplan.LogInfo logInfo = null;

  public oracle.oplan.core.oplan.LogInfo getLogInfo()
  {
    return logInfo;
  }
  /**
   * Set only at the end of a successful setupLogs, so a failed setup can be tried again; once
   * true, later setup calls return at once, even ones that pass a new log directory.
   */
  boolean logsSetup = false;
  /**
   * Holds the plan properties that process, configCompare and saveConfigurationSnapshot load; it
   * supplies the snapshot file, the factory class name, the log directory and the log levels.
   */
  OPlanEnv env = new OPlanEnv();

  public OPlanEnv getOPlanEnv()
  {
    return env;
  }
  CommandFactory cmdFactory = new CommandFactory();
  /**
   * Cached by getProductDriver; makeConfigSnapshot, configCompare and setProductDriver overwrite
   * it without rebuilding the system instance or graph already made from an earlier driver.
   */
  ProductDriver productDriver;
  MakeCloneHome cloneHomes;
  SystemInstance systemInstance;
  ConfigGraph configGraph;

  /**
   * Gets the system specific command factory
   *
   * @return the command factory object specific to the system + os combination.
   */
  public CommandFactory getCommandFactory()
  {
    // Asks the integration factory again on every call; the field only keeps the last result, so
    // the default object it starts with is replaced on first use.
    cmdFactory = getOPlanIntgFactory().getCommandFactory();
    return cmdFactory;
  }

  /**
   * Chooses the driver once. When env names a configuration snapshot, a dummy driver reads that
   * file; otherwise the factory supplies the live-system driver. A snapshot named after the first
   * call has no effect on the cached driver.
   */
  public ProductDriver getProductDriver()
  {
    if (null == productDriver)
    {
      if (env.hasConfigurationSnapshot())
      {
        DummyProductDriver dummyProductDriver = getOPlanIntgFactory().
          getDummyProductDriver();
        dummyProductDriver.setDummyConfigFile(env.getConfigurationSnapshot());
        productDriver = dummyProductDriver;
        return dummyProductDriver;
      }
      else
      {
        productDriver = getOPlanIntgFactory().getProductDriver();
      }
    }
    return productDriver;

  }

  /**
   * Replaces only the driver; a system instance, local info or graph already built from the
   * previous driver stays cached.
   */
  public void setProductDriver(ProductDriver pd)
  {
    productDriver = pd;
  }

  /**
   * Built once; the first call may build the product driver, system instance and config graph in
   * turn, because it needs both the graph and the local info.
   */
  public MakeCloneHome getMakeCloneHome()
  {
    if (cloneHomes == null)
    {
      cloneHomes = getOPlanIntgFactory().getMakeCloneHome(getConfigGraph(),
        getLocalInfo());
    }
    return cloneHomes;
  }

  /**
   * Only logs a failed write and returns, so in process an unwritable config dump does not stop
   * plan generation.
   */
  public void tryWriteConfig(SystemInstance si, File configFile)
  {
    try
    {
      si.writeFile(configFile);
    }
    catch (FileNotFoundException e)
    {
      logger.log(Level.SEVERE, "Failed to write system configuration file", e);
    }
  }

  
  /**
   * Logs must be set up before printProcessMessage, which reads logInfo. The driver is always
   * built anew here, not taken from the cache, and then stored in the field.
   */
  public void makeConfigSnapshot(File snapshotFile)
  {
    // Set up logs
    logs.setupLogs();
    // Print the processing message
    logs.printProcessMessage();

    if (env.hasConfigurationSnapshot())
    {
      DummyProductDriver dummyProductDriver = getOPlanIntgFactory().
        getDummyProductDriver();
      dummyProductDriver.setDummyConfigFile(env.getConfigurationSnapshot());
      productDriver = dummyProductDriver;
    }
    else
    {
      productDriver = getOPlanIntgFactory().getProductDriver();
    }
    SystemInstance si = productDriver.constructSystemInstance();
    // A failed write ends the command, so no success is reported for a file that was not written.
    try
    {
      si.writeFile(snapshotFile);
    }
    catch (FileNotFoundException e)
    {
      throw new OPlanException(e.getMessage(), e);
    }
  }

  //Used where the SystemInstance has already been built,
  //other entities would be lazy initialized. 
  public void setSystemInstance(SystemInstance si)
  {
    // Does not reset configGraph, so a graph built earlier from another instance stays in use.
    systemInstance = si;
  }
  
  /**
   * Reports only a factory already set or loaded; unlike getOPlanIntgFactory it does not consult
   * the "IntgFactoryClass" property, so it returns false before a property-driven load.
   */
  public boolean haveInitIntgFactory()
  {
    if(oplanIntgFactory!=null)
      return true;
    return false;
  }

  /**
   * Gets the product's system instance, building it from the current system
   * configuration through the product driver if not yet available.
   *
   * @return Product system instance
   *
   */
  public SystemInstance getSystemInstance()
  {
    // Built once per instance. The first call creates the product driver if needed; later calls
    // return the same object even after the driver is replaced.
    if (systemInstance == null)
    {
      productDriver = getProductDriver();
      try
      {
        systemInstance = productDriver.constructSystemInstance();
      }
      catch (OPlanUserException e)
      {
        // Rethrown unchanged so that the catch-all below does not turn a specific user message
        // into the generic one.
        throw e;
      }
      catch (ProductDriverException e)
      {

        throw getResolvedProductDriverException(e);

      }
      catch (Exception e)
      {
        // Any other failure becomes the generic message plus the log file path, which needs
        // logInfo already set up.
        throw new OPlanUserException(e, "COULD_NOT_COLLECT_PRODUCT_INFO",
          e.getLocalizedMessage(), getLogInfo().getLogFile().
          getAbsolutePath());
      }
    }
    return systemInstance;
  }

  /**
   * Registers ConfigGraph into Oplan instance
   * 
   * @param cg 
   */
  public void setConfigGraph(ConfigGraph cg)
  {
    configGraph = cg;
  }

  /**
   * Gets the default graph representation of the Configuration model. Any code
   * which uses configuration model should used this graph, as model specific
   * operations including searches should be available as members of this graph.
   *
   * @param si instance of SystemInstance
   * @return instance of ConfigGraph
   */
  public ConfigGraph getConfigGraph(SystemInstance si)
  {
    // The argument is used only on the first build; once cached, every call returns the same graph
    // whatever instance is passed.
    if (configGraph == null)
    {
      logger.info("ConfigGraph is null, get config graph from system instance");
      // The assert fires only when assertions are enabled; the explicit check below gives the same
      // failure either way.
      assert (si != null);
      if (si == null)
      {
        throw new IllegalArgumentException("SystemInstance cannot be null");
      }
      Host localhost = null;
      // The local host comes from localInfo when it is set, otherwise from an already existing
      // product driver; if neither is available, a null host is passed to the factory.
      if (localInfo != null)
      {
        localhost = localInfo.getLocalHost();
        logger.info("get localhost " + (localhost != null ? localhost.
          getHostName()
          : "null"));
      }
      else
      {
        // Only a driver that already exists is consulted; unlike getLocalInfo, this branch never
        // creates one.
        if (productDriver != null)
        {
          // The driver's local info is cached even when null; getLocalInfo then asks the driver
          // again on its next call.
          localInfo = productDriver.getLocalInfo();
          if (productDriver.getLocalInfo() != null)
          {
            localhost = productDriver.getLocalInfo().getLocalHost();
            logger.info("get localhost from product driver " + (localhost
              != null ? localhost.getHostName()
              : "null"));
          }
        }
      }
      configGraph = getOPlanIntgFactory().getConfigGraph(si, localhost);
    }
    return configGraph;
  }

  /**
   * Gets the default graph representation of the Configuration model. Any code
   * which uses configuration model should used this graph, as model specific
   * operations including searches should be available as members of this graph.
   *
   * @return instance of ConfigGraph
   */
  public ConfigGraph getConfigGraph()
  {
    // Building the system instance first also creates the product driver, so the host lookup in
    // the overload can find it.
    return getConfigGraph(getSystemInstance());
  }
  OPlanIntgFactory oplanIntgFactory = null;

  public void setOPlanInstgFactory(OPlanIntgFactory oplanIntgFactory)
  {
    this.oplanIntgFactory = oplanIntgFactory;
  }

  /**
   * The named class must be an OPlanIntgFactory with an accessible no-argument constructor. Each
   * of the three reflective failures is wrapped in OPlanException with its cause kept; a class of
   * the wrong type raises ClassCastException, which is not caught here.
   */
  public void loadOPlanIntgFactory(String intgClass)
  {
    try
    {
      oplanIntgFactory = (OPlanIntgFactory) Class.
        forName(intgClass).
        newInstance();
    }
    catch (ClassNotFoundException e)
    {
      throw new OPlanException(e.getMessage(),e);
    }
    catch (InstantiationException e)
    {
      throw new OPlanException(e.getMessage(),e);
    }
    catch (IllegalAccessException e)
    {
      throw new OPlanException(e.getMessage(),e);
    }

  }

  /**
   * An explicitly set factory wins. Otherwise the property is loaded and the result stored, so
   * with "IntgFactoryClass" set to a class name only the first call uses reflection. With neither
   * present the call fails.
   */
  public OPlanIntgFactory getOPlanIntgFactory()
  {
    if (oplanIntgFactory != null)
    {
      return oplanIntgFactory;
    }
    if (env.getProperty("IntgFactoryClass") != null)
    {
      loadOPlanIntgFactory(env.getProperty("IntgFactoryClass"));
      return oplanIntgFactory;
    }
    throw new OPlanException("Have not init OPlanIntgFactory object");
  }
  private LocalInfo localInfo = null;

  /**
   * Sets up LocalInfo.
   *
   */
  public void setLocalInfo(LocalInfo localInfo)
  {
    this.localInfo = localInfo;
  }

  /**
   * Gets LocalInfo, taking it from the product driver if not set.
   *
   */
  public LocalInfo getLocalInfo()
  {
    // Unlike getConfigGraph, this creates the product driver when needed and caches its local
    // info.
    if (localInfo != null)
    {
      return localInfo;
    }
    if (getProductDriver() != null)
    {
      logger.finest("The product driver is not null, so get local info from product driver.");
      localInfo = getProductDriver().getLocalInfo();
    }
    return localInfo;
  }

  /**
   * Compares two system configurations and reports whether they are the same.
   *
   * @param firstConfigxml file containing the xml representing the first system configuration
   * @param secondConfigxml file containing the xml representing the second system
   * configuration; if null, the current system configuration is used
   * @param planProps plan properties
   * @throws ConfigDiffException 
   */
  public void configCompare(String firstConfigxml,
                            String secondConfigxml, Properties planProps)
    throws ConfigDiffException
  {
    // Properties must be loaded before log setup, because env supplies the log directory and
    // levels.
    env.setProperties(planProps);
    logs.setupLogs();
    logs.printProcessMessage();
    ProductDriver firstProductDriver = null;
    DummyProductDriver firstDummyProductDriver = getOPlanIntgFactory().
      getDummyProductDriver();
    // A relative path is resolved against the working directory.
    firstDummyProductDriver.setDummyConfigFile(new File(firstConfigxml).
      getAbsoluteFile());
    firstProductDriver = firstDummyProductDriver;
    SystemInstance si1 = null;
    SystemInstance si2 = null;
    try
    {
      si1 = firstProductDriver.constructSystemInstance();
      // The first configuration's driver becomes the cached product driver, but only once its
      // instance has been read without error.
      setProductDriver(firstProductDriver);
    }
    catch (ProductDriverException e)
    {
      throw getResolvedProductDriverException(e);
    }


    ProductDriver secondProductDriver = null;
    if (secondConfigxml != null)
    {
      DummyProductDriver secondDummyProductDriver = getOPlanIntgFactory().
        getDummyProductDriver();
      secondDummyProductDriver.setDummyConfigFile(new File(secondConfigxml).
        getAbsoluteFile());
      secondProductDriver = secondDummyProductDriver;
    }
    else
    {
      // With no second file, a fresh live-system driver comes from the factory; the cached driver
      // is not used.
      secondProductDriver = getOPlanIntgFactory().getProductDriver();
    }

    try
    {
      si2 = secondProductDriver.buildSystemInstance();
    }
    catch (ProductDriverException e)
    {
      throw getResolvedProductDriverException(e);
    }

    logger.log(Level.CONFIG, "Starting configuration compare...");

    ConfigDiff configDiffResult = ConfigDiff.getInstance(si1, si2, null);
    // diff() computes the comparison; isDifferent and the entity maps are read only after it.
    configDiffResult.diff();

    // Both outcomes are only printed and logged, and the method returns normally either way, so
    // main exits with 0 whether or not the configurations differ.
    if (!configDiffResult.isDifferent())
    {
      //two system configurations are same
      print2Console(OPlanBundle.getMessage(OPlan.class, "CONFIGSAME"));
      logger.log(Level.INFO, "The two system configurations are same.");
      logger.log(Level.INFO,
        "Equivalent entitites in the two system configuration = "
                + configDiffResult.getEqualsMap());
    }
    else
    {
      //two system configurations are different
      print2Console(OPlanBundle.getMessage(OPlan.class, "CONFIGDIFFERENT"));
      logger.log(Level.INFO, "The two system configurations are different.");
      logger.log(Level.INFO,
        "Equivalent entitites in the two system configuration = "
                + configDiffResult.getEqualsMap());
      logger.log(Level.INFO,
        "Entities present in first system configuration not found in the second system onfiguration = "
                + configDiffResult.getSourceEntitiesNotFoundInDestination());
      logger.log(Level.INFO,
        "Entities present in second system configuration not found in the first system configuration = "
                + configDiffResult.getDestinationEntitiesNotFoundInSource());
    }
  }

  /**
   * The preprocessor used to do some preprocess tasks, depens on different
   * requirements

   */
  public void preProcess()
  {
    // When the factory returns null there is nothing to do.
    PreProcessor preProcess = getOPlanIntgFactory().getPreProcessor();
    if (preProcess != null)
    {
      preProcess.process();
    }
  }

  public void process(Properties planProps)
  {
    // Properties and the platform flag must be in env before log setup and before the driver is
    // chosen; the flag reflects the machine this code runs on.
    env.setProperties(planProps);
    env.setTargetOnWindows(PlatformUtils.isWindows());

    logs.setupLogs();
    logs.printProcessMessage();

    // Check the version of opatch
    checkOpatch();

    // The system instance is built, or reused from an earlier call on this instance, before
    // preProcess runs.
    SystemInstance si = getSystemInstance();

    preProcess();

    logger.finest("Starting: Serialize config to xml.");
    // The dump goes to the config XML path inside the log directory; a failure is only logged.
    tryWriteConfig(si, logInfo.getConfigXml());
    logger.finest("End: Serialize config to xml.");

    // Validation is skipped only when the property equals "true" in any case: "TRUE" skips it,
    // while "yes" or a missing value validates.
    if (!"true".equalsIgnoreCase(env.getSkipConfigValidation()))
    {
      try
      {
        IsConfigSupported configValidation = 
          getOPlanIntgFactory().getIsConfigSupported(si, ExecutionMode.STANDALONE);
        ValidationResult result = configValidation.invoke();
        // Every failure cause is printed and logged before one user error ends the run; a
        // wrong-platform cause also lists each supported platform.
        if (!result.passed)
        {
          for (Cause cause : configValidation.getAllFailureCauses())
          {
            if (cause instanceof WrongPlatform)
            {
              String message = configValidation.parseWrongPlatformMessage(cause.getMessage());
              logger.severe(message);
              print2Console(message);
              StringBuffer supportedPlatformMessage = 
                new StringBuffer(OPlanBundle.getMessage(OPlan.class,"CURRENT_SUPPORT_PLATFORMS"));
              for( String platformID : configValidation.getPlatforms())
              {
                // Each id must parse as an integer; id 7 adds the line "[7]" followed by a tab and
                // its description. A non-numeric id throws NumberFormatException, which main
                // reports with exit code 100.
                String platform = "["+platformID+"]\t"+ValidPlatforms.getDescription(Integer.valueOf(platformID));
                supportedPlatformMessage.append("\n\t"+platform);
              }
              print2Console(supportedPlatformMessage.toString());
            }
            else
            {
              logger.severe(cause.getMessage());
              print2Console(cause.getMessage());
            }
          }
          throw new OPlanUserException("VALIDATION_FAILURE_MESSAGE",
            OPlan.getInstance().getLogInfo().getLogFile().getAbsolutePath());
        }
      }
      catch (ConfigValidationException e)
      {
        // Failures while getting or running the validator are reported with the same message key
        // and log path.
        throw new OPlanUserException(e, "VALIDATION_FAILURE_MESSAGE",
          OPlan.getInstance().getLogInfo().getLogFile().
            getAbsolutePath());
      }
    }


    IsPatchApplicable patchApplicable = new IsPatchApplicable();
    try
    {
      patchApplicable.isPlatformPatchSameAsRootPlatform();
    }
    catch (PatchValidationException e)
    {
      // The check's own message goes to the console before the generic failure that points to the
      // log.
      print2Console(e.getMessage());
      throw new OPlanUserException(e, "VALIDATION_FAILURE_MESSAGE",
        OPlan.getInstance().getLogInfo().getLogFile().
        getAbsolutePath());
    }

    // One execution plan is made for each selected automation, in the map's key order. The map is
    // also kept in env, and an empty map yields an empty plan list.
    Map<Automation, URL> autos = AutomationSelection.selectAutomation();
    env.setAutomationFileMap(autos);

    List<ExecutionPlan> execPlans = new ArrayList<ExecutionPlan>();
    for (Automation auto : autos.keySet())
    {
      logger.config("Generating execplan for " + OPlanUtils.getAutomationInfo(
        auto));
      // After the first loop pass the graph is cached, so every plan shares one graph.
      SequencingEngine engine = new SequencingEngine(getConfigGraph(si), auto);
      ExecutionPlan execPlan = engine.getExecutionPlan();
      execPlans.add(execPlan);
    }

    logger.finest("Starting: generating readme(s) for the execution plan");
  	// All plans are handed over together, so the readmes are generated once per process call.
  	ReadmeFactory.getInstance().generateReadme(execPlans, getConfigGraph(si));
    logger.finest("End: generating readme(s) for the execution plan");

  }

  protected void printFileLocations()
  {
    logger.finest("Starting: printing plan summary");
    try
    {
      // A failure to print the summary is only logged, so the run can still exit normally.
      getLogInfo().printLogSummary();
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, "Could not print summary", e);
    }
    logger.finest("End: printing plan summary");
  }

  /**
   * Returns the text after the prefix on the first line that starts with it; the match is
   * case-sensitive, so "oplan version: abc" gives "abc". If no line matches,
   * OPlanInternalException is thrown.
   */
  public static String getVersionInfo()
  {
    InputStream is = OPlan.class.getClassLoader().
      getResourceAsStream(
      "oracle/oplan/core/oplan/versioninfo.txt");
    BufferedReader b = new BufferedReader(new InputStreamReader(is));
    String prefix = "oplan version: ";

    // The reader is closed on every path, including the early return.
    try (b)
    {
      String line = b.readLine();
      while (line != null)
      {
        if (line.startsWith(prefix))
        {
          return line.substring(prefix.length());
        }
        line = b.readLine();
      }
      throw new OPlanInternalException(
        "OPlan Version not found in versioninfo.txt");
    }
    catch (IOException e)
    {
      throw new OPlanInternalException("Error reading versioninfo.txt", e);
    }

  }

  /**
   * Ends the JVM with status -1 when the class cannot be loaded, so no exception reaches the
   * caller.
   */
  public void checkOpatch()
  {
    try
    {
      Class.forName("oracle.opatch.opatchsdk.OPatchPatch");
    }
    catch (ClassNotFoundException e)
    {
      System.out.println(OPlanBundle.getMessage(OPlan.class,
        "INVALID_OPATCH_VERSION"));
      System.exit(-1);	// Exit to command line
    }
  }

  /**
   * Exit codes: 0 on success, 20 for user errors, 100 for any other throwable. A parse failure
   * prints its message and the help text, then returns without calling System.exit.
   */
  public static void main(String[] args)
  {
    Logger logger = Logger.getLogger(OPlan.class.getName());
    CommandLineParsing cmdparser = new CommandLineParsing(args);
    try
    {
      cmdparser.parseCommandLine();
    }
    catch (Throwable e)
    {
      String mes = e.getMessage();
      System.out.println(OPlanBundle.getMessage(OPlan.class,
        "INVALID_ARGUMENT_ERROR", mes != null ? mes : ""));
      cmdparser.printHelp();
      return;
    }

    try
    {
      // Help and version are handled before any instance or logs exist; any other option falls
      // through to the action switch.
      if (cmdparser.getCommandLineOptions() != null)
      {
        switch (cmdparser.getCommandLineOptions())
        {
          case HELP:
            cmdparser.printHelp();
            return;
          case VERSION:
            CommandLineParsing.printVersionInfo();
            return;
        }
      }

      OPlan oPlan = OPlan.getInstance();

      //Create planProperties
      Properties planProps = new Properties();
      // Command-line properties are copied first and the defaults are added after, so a
      // command-line "OPlanVersion" is overwritten.
      if (cmdparser.getPlanProps() != null)
      {
        planProps.putAll(cmdparser.getPlanProps());
      }

      addDefaultProperties(planProps);

      // An action not listed here does nothing and the run still exits 0; a null action makes the
      // switch throw NullPointerException, which the generic handler reports with 100.
      switch (cmdparser.getCommandLineAction())
      {
        case SAVE_CONFIG:
          oPlan.saveConfigurationSnapshot(planProps, cmdparser);
          break;
        case CONFIGDIFF:
          String firstConfigxml = cmdparser.getConfigCompareFirstXML();
          String secondConfigxml = cmdparser.getConfigCompareSecondXML();
          oPlan.configCompare(firstConfigxml, secondConfigxml, planProps);
          break;
        case ALL_OPERATIONS:
          // Both generations use the same instance and property set. "Operation" is overwritten
          // for rollback; logs, the processing banner, the system instance and the graph are set
          // up once and reused.
          planProps.put("BundlePatchLocation",
            cmdparser.getBundlePatchLocation());
          //generate apply steps
          oPlan.generateApplySteps(planProps);
          //generate rollback steps
          oPlan.generateRollBackSteps(planProps);
          logger.fine("Printing instructions locations.");
          oPlan.printFileLocations();
          break;
        case APPLY:
          planProps.put("BundlePatchLocation",
            cmdparser.getBundlePatchLocation());
          //generate apply steps
          oPlan.generateApplySteps(planProps);
          logger.fine("Printing instructions locations.");
          oPlan.printFileLocations();
          break;
        case ROLLBACK:
          planProps.put("BundlePatchLocation",
            cmdparser.getBundlePatchLocation());
          //generate rollback steps
          oPlan.generateRollBackSteps(planProps);
          logger.fine("Printing instructions locations.");
          oPlan.printFileLocations();
          break;
      }

      // Allow others to read/write logs
      if (!PlatformUtils.isWindows())
      {
        // Needs logInfo, which each listed action has filled by this point.
        cmdparser.setFilePermissions(oPlan.getLogInfo().getLogDir());
      }
      System.exit(0);
    }
    catch (OPlanUserException e)
    {
      System.out.println(e.getLocalizedMessage());
      logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
      // User errors print only their localized message, and the full stack goes to the log.
      System.exit(20);
    }
    catch (Throwable e)
    {
      // The message is preferred; the class name is printed when the throwable has none.
      if (e.getMessage() != null)
      {
        System.out.println("Caught exception: " + e.getMessage());
      }
      else
      {
        System.out.println("Caught exception: " + e.getClass().getName());
      }

      // This should not throw any exception.
      // logInfo could be null if OPlan has thrown error before logs were set up.
      if (OPlan.getInstance().getLogInfo() != null)
      {
        System.out.println("Check " + OPlan.getInstance().getLogInfo().
          getLogFile() + " for details.");
      }

      logger.log(Level.SEVERE, "Terminated by exception", e);
      System.exit(100);
    }


  }

  /**
   * The confirmation is printed only after makeConfigSnapshot returns, and a failed write throws
   * before it.
   */
  private void saveConfigurationSnapshot(Properties planProps,
                                         CommandLineParsing cmdparser)
  {
    logger.fine("Writing configuration to XML: " + cmdparser.
      getSaveConfigurationXML());
    getInstance().env.setProperties(planProps);
    getInstance().makeConfigSnapshot(new File(cmdparser.
      getSaveConfigurationXML()));
    System.out.println();
    System.out.println(OPlanBundle.getMessage(OPlan.class,
      "WROTE_CONFIGURATION_TO_FILE",
      cmdparser.getSaveConfigurationXML()));
    System.out.println();
  }

  /**
   * Sets "Operation" in the shared property set before process reads it.
   */
  private void generateApplySteps(Properties planProps)
  {
    logger.fine("Starting: Generate apply instructions");
    planProps.put("Operation", "apply");
    getInstance().process(planProps);
    logger.fine("End: Generate apply instructions");
  }

  private void generateRollBackSteps(Properties planProps)
  {
    logger.fine("Starting: Generate rollback instructions");
    planProps.put("Operation", "rollback");
    getInstance().process(planProps);
    logger.fine("End: Generate rollback instructions");
  }

  /**
   * The home value comes from an environment variable. Properties refuses null values, so when
   * that variable is unset, put throws NullPointerException.
   */
  protected static void addDefaultProperties(Properties planProps)
  {
    planProps.put("OracleHome", System.getenv("ORACLE_HOME"));
    planProps.put("OPlanVersion", getVersionInfo());
  }

  /**
   * Adds only the version, leaving any home value already present untouched.
   */
  public static void addVersion(Properties planProps)
  {
    planProps.put("OPlanVersion", getVersionInfo());
  }

  /**
   * Returns the exception rather than throwing it, so callers write "throw" themselves. Two driver
   * error types keep their own message keys; every other type gets the generic message plus the
   * log file path, which needs logInfo.
   */
  public RuntimeException getResolvedProductDriverException(ProductDriverException e)
  {
    switch (e.getType())
    {

      case IncompatibleProductVersion:
        return new OPlanUserException(e,
          "IncompatibleProductVersion-PD-Exception",
          e.getMessage());

      case ConfigurationNotSupported:
        return new OPlanUserException(e,
          "ConfigurationNotSupported-PD-Exception",
          e.getMessage());

      default:
        return new OPlanUserException(e, "COULD_NOT_COLLECT_PRODUCT_INFO",
          e.getMessage(), getLogInfo().getLogFile().
          getAbsolutePath());
    }


  }

  public ReadmeFactory getReadmeFactory()
  {
    return readmeFactory;
  }

  /**
   * Determines if this code is executed from a standalone environment. Unless explicitly
   * set, the default value is true.
   *
   * @return true if running standalone
   */
  public boolean isRunningStandalone()
  {
    return runningStandalone;
  }

  /**
   * Sets the flag stating if the code is in the context
   * of standalone execution  
   *
   * @param runningStandalone
   */
  public void setRunningStandalone(boolean runningStandalone)
  {
    this.runningStandalone = runningStandalone;
  }

  /**
   * Writes to standard output only, so nothing printed here reaches the log file.
   */
  public static void print2Console(String message)
  {
    System.out.println(message);
  }

  public class OPlanLogger
  {

    /**
     * Sets up the OPlan specific log files in the specified log folder
     *
     * @param logDir the absolute path to the log folder
     *
     */
    public void setupLogs(String logDir)
    {
      // The directory is always recorded in env, but once logs are set up the nested call returns
      // at once and the log file does not move.
      env.setProperty("logDir", logDir);
      setupLogs();
    }

    /**
     * Sets up OPlan relared log
     */
    public void setupLogs()
    {
      if (logsSetup)
      {
        return;
      }

      Logger rootLogger = Logger.getLogger("");
      // Only the first root handler is checked; when it is a console handler, its level comes from
      // env.
      if (rootLogger.getHandlers().length >= 1
        && rootLogger.getHandlers()[0] instanceof ConsoleHandler)
      {
        rootLogger.getHandlers()[0].setLevel(env.getConsoleLogLevel());
      }

      // Setup Oplan logging
      Logger oplanLogger = Logger.getLogger("oracle.oplan");
      Logger osysLogger = Logger.getLogger("oracle.osysmodel");
      Logger modelLogger = Logger.getLogger("model");	// part of osymodel

      // Loggers pass every record, so filtering is left to the handlers: the console level and the
      // file level both come from env.
      oplanLogger.setLevel(Level.ALL);
      osysLogger.setLevel(Level.ALL);
      modelLogger.setLevel(Level.ALL);

      try
      {
        //Route all log data to a single log file.
        File logDir = env.getLogDir();
        // Failing to create the target home's log directory is a user error. For any other
        // directory the mkdirs result is ignored, and the chmod runs only when the directory was
        // just created.
        if (logDir.equals(env.getTargetHomeLogDir()))
        {
          if (!logDir.exists())
          {
            boolean created = logDir.mkdirs();
            if (!created)
            {
              throw new OPlanUserException("DIRECTORY_CREATION_FAILED",
                logDir.getAbsolutePath());
            }
            IOUtils.chmodTo777(logDir);
          }
        }
        else
        {
          if (!logDir.exists())
          {
            logDir.mkdirs();
            IOUtils.chmodTo777(logDir);
          }
        }

        // A new log file is only created when one of the loggers had no
        // log handles.
        boolean haveRemovedHandle = checkAndRemoveLogHandles(oplanLogger,
          osysLogger,
          modelLogger);

        // When all three loggers already have handlers, nothing is attached and the records go to
        // the log file those handlers write, but logInfo still names this log directory.
        logInfo = new oracle.oplan.core.oplan.LogInfo(logDir);
        // One file handler is shared by all three loggers, so their records go to a single file.
        if (haveRemovedHandle)
        {
          FileHandler fh = null;
          File logFile = logInfo.getLogFile().getAbsoluteFile();
          fh = new FileHandler(logFile.getAbsolutePath());
          fh.setFormatter(new SimpleFormatter());
          fh.setLevel(env.getLogFileLevel());

          oplanLogger.addHandler(fh);
          osysLogger.addHandler(fh);
          modelLogger.addHandler(fh);
        }

      }
      catch (Exception e)
      {
        throw new OPlanUserException(e, "UNABLE_TO_CREATE_LOGS",
          e.getMessage());
      }
      logsSetup = true;

    }

    /**
     * All or nothing: if any of the three loggers has no handlers, all three are stripped so they
     * can get the same new file handler. If every one already has a handler, they are left alone
     * and false is returned.
     */
    private boolean checkAndRemoveLogHandles(Logger oplanLogger,
                                             Logger osysLogger,
                                             Logger modelLogger)
    {
      boolean haveRemovedHandle = false;
      if (oplanLogger.getHandlers().length == 0
        || osysLogger.getHandlers().length == 0
        || modelLogger.getHandlers().length == 0)
      {
        removeLogHandles(oplanLogger);
        removeLogHandles(osysLogger);
        removeLogHandles(modelLogger);
        haveRemovedHandle = true;
      }
      return haveRemovedHandle;
    }

    private void removeLogHandles(Logger logger)
    {
      Handler[] handles = logger.getHandlers();
      for (int i = 0; i < handles.length; i++)
      {
        logger.removeHandler(handles[i]);
      }
    }

    /**
     * Kept per OPlanLogger, and so per OPlan instance; a fresh instance prints the banner again.
     */
    private boolean processMessagePrinted = false;

    /**
     * Needs logInfo set, so setupLogs must run first; repeat calls, such as the rollback pass
     * after apply, print nothing.
     */
    protected void printProcessMessage()
    {
      if (processMessagePrinted)
      {
        return;
      }
      //Printed to System.out rather than through the logger.
      System.out.println("\n\n");

      System.out.println(OPlanBundle.getMessage(OPlan.class, "PROCESSING"));
      System.out.println("\n");

      System.out.println(OPlanBundle.getMessage(OPlan.class,
        "OPLAN_LOG_FILE_LOCATION",
        logInfo.getLogFile().getAbsolutePath())
        + "\n\n");
      processMessagePrinted = true;
    }
  }
}
