/*
 * Runs the commands of an execution plan's steps that belong to this machine and records plan,
 * phase and step progress as START, FAIL or SUCCESS in an XML status file. A step belongs to this
 * machine when its host name equals the short local host name. Root commands run directly, and
 * other users' commands run through su. execute(plan) builds the status and log file names, then
 * hands over to execute(plan, file), which rewrites the status file as steps and phases finish.
 * resume validates such a file, reloads it and reruns from the first failed or unfinished local
 * step. The host name and the su and bash paths are resolved once, in a static block shared by
 * every instance.
 */
package oracle.oplan.test.sdk.executionengine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import model.common.Host;

import oracle.opatch.system.automation.jaxb.ActionType;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.exec.api.User;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanInternalException;
import oracle.osysmodel.patchsdk.PatchPackageException;

import org.xml.sax.SAXException;

public class LocalExecutionEngine extends ExecutionEngine {
  static Logger logger = Logger.getLogger(LocalExecutionEngine.class.getName());
  /**
   * Short name of this machine, the text before the first dot, compared exactly with each step's
   * host name.
   */
  static Host localHost;
  /**
   * Path to su, taken from /bin, then /usr/bin, then the output of which.
   */
  static String suCommandPath;
  /**
   * Path to bash, used both to build wrapped commands and to recognise them again in runCommand.
   */
  static String bashCommand;
  /**
   * Target of writePlan; set by both execute variants, resume or the setter before any write.
   */
  File executionXmlFile;

  static {
    // Any exception thrown by these lookups escapes the static block, so the class fails to
    // initialise and no engine can be created.
    initLocalHost();
    initSuCommand();
    initBashCommand();
  }

  /**
   * checkIfRootUser throws for any other user, so an engine only exists in a process running as
   * root.
   */
  public LocalExecutionEngine(SkipRule skipRule) {
    super(skipRule);
    checkIfRootUser();
  }

  /**
   * @see oracle.oplan.test.sdk.executionengine.ExecutionEngine#execute(oracle.oplan.sdk.exec.api.ExecutionPlan, java.io.File)
   */
  @Override
  public boolean execute(ExecutionPlan plan, File planStatusFile) {
    // A new plan is built with only the apply targets, the phases and the local, unskipped steps.
    // That copy is what gets written, so remote and skipped steps never appear in the status file.
    boolean hasFailed = false;
    ExecutionPlan executingplan = new ExecutionPlan();
    executingplan.getApplyTarget().addAll(plan.getApplyTarget());
    executingplan.setStatus(PlanConstants.START); // set the plan status to running status
    System.out.println("executing ..................");
    executionXmlFile = planStatusFile;

    List<ExecutionPhase> phases = plan.getExecutionPhase();
    for (ExecutionPhase phase : phases) {
      ExecutionPhase executedPhase = new ExecutionPhase();
      executedPhase.setPhaseType(phase.getPhaseType());
      executedPhase.setStatus(PlanConstants.START); // set the phase status to running status
      executingplan.getExecutionPhase().add(executedPhase);
      List<ExecutionStep> steps = phase.getExecutionStep();
      for (ExecutionStep step : steps) {
        Host stepHost = step.getHost();
        // if the step is on the local host, add it to the executing list
        if (stepHost.getName().equals(localHost.getHostName())) {
          // The START status is set on the caller's step object before the skip check, so a
          // skipped step is marked START there too.
          step.setStatus(PlanConstants.START);
          // should skip this step?
          if (this.skipRule.skipStep(step)) { // check skip rule
            continue;
          }
          // Command values are rewritten in place on the step, and the rewritten form is what is
          // stored in the status file.
          wrapStepCommands(step);
          executedPhase.getExecutionStep().add(step);
          // After a failure, later local steps are still recorded with status START but nothing is
          // run; resume treats START like FAIL.
          if (!hasFailed) {
            List<ExecutionStep.Command> commands = step.getCommand();
            for (ExecutionStep.Command command : commands) {
              logger.info("running command: " + command.getValue());
              System.out.println("running command: " + command.getValue());
              // runCommand returns -1 when the process could not be started or the wait was
              // interrupted, which counts as a failure here.
              if (runCommand(command, step.getUser()) == 0) {
                continue;
              } else {
                hasFailed = true;
                step.setStatus(PlanConstants.FAIL);
                executedPhase.setStatus(PlanConstants.FAIL);
                executingplan.setStatus(PlanConstants.FAIL);
                break;
              }
            }
            if (!hasFailed) {
              step.setStatus(PlanConstants.SUCCESS);
            }
            // Each executed step is written at once, so the file shows progress up to the last
            // finished step.
            writePlan(executingplan);
          }

        }
      }
      // Example: in a phase with two local steps whose second step's first command fails, the
      // statuses end as SUCCESS for step one, FAIL for step two, the phase and the plan, and START
      // for every later phase. The method then returns false.
      if (!hasFailed) {
        executedPhase.setStatus(PlanConstants.SUCCESS);
        writePlan(executingplan);
      }
    }

    if (!hasFailed) {
      executingplan.setStatus(PlanConstants.SUCCESS);
    }
    // This final write happens even when no step was local, leaving a plan with empty phases
    // marked SUCCESS.
    writePlan(executingplan);

    return !hasFailed;
  }

  @Override
  public boolean execute(ExecutionPlan plan) {
    String logDir = OPlan.getInstance().getOPlanEnv().getProperty("logDir");
    String operation = plan.getAutomation().getOperation().toString();

    // Example: logDir /tmp/logs, first apply target db1 and operation apply give
    // /tmp/logs/oplan_execution_db1_apply.xml and a matching .log. get(0) requires at least one
    // apply target.
    String fileName = logDir + File.separator + "oplan_execution_" + plan.getApplyTarget().get(0).getValue() + "_" + operation + ".xml";
    String logFileName = logDir + File.separator + "oplan_execution_" + plan.getApplyTarget().get(0).getValue() + "_" + operation + ".log";
    File logFile = new File(logFileName);
    
    FileHandler fh;
    try {

      // The log file is opened before any step runs, so failing to create it stops the run early.
      fh = new FileHandler(logFile.getAbsolutePath());
      fh.setFormatter(new SimpleFormatter());
      fh.setLevel(Level.INFO);
      logger.addHandler(fh);

    } catch (IOException e) {
      throw new RuntimeException(" file when generate log file " + e);
    }
    executionXmlFile = new File(fileName);
    logger.info("generate execution log File: " + logFile.getAbsolutePath());
    logger.info("generate executionXmlFile: " + executionXmlFile.getAbsolutePath());
    // The handler is closed after this run, so a later run does not also write to this log.
    try {
      return this.execute(plan, executionXmlFile);
    } finally {
      logger.removeHandler(fh);
      fh.close();
    }
  }

  /**
   * @see oracle.oplan.test.sdk.executionengine.ExecutionEngine#resume(java.io.File)
   */
  @Override
  public boolean resume(File planStatusFile) {
    // The file is checked against the bundled schema first, and an invalid file throws before any
    // command reruns.
    validateExecutionXmlFile(planStatusFile);
    boolean hasFailed = false;
    boolean foundFirstFailedStep = false;
    // read the execution xml file
    ExecutionPlan plan = IOUtils.readExecutionPlan(planStatusFile);
    executionXmlFile = planStatusFile;

    // get the execution plan status
    String status = plan.getStatus();

    // only a failed plan is resumed
    if (PlanConstants.FAIL.equals(status)) {
      // Commands are rerun as stored; they were already wrapped when first executed, and the skip
      // rule is not applied again.
      List<ExecutionPhase> phases = plan.getExecutionPhase();
      for (ExecutionPhase phase : phases) {
        String phaseStatus = phase.getStatus();
        // Phases before the resume point whose status is SUCCESS are passed over. Once a step is
        // found, every later phase is entered, and after a new failure none are.
        if (!hasFailed && (foundFirstFailedStep || phaseStatus.equals(PlanConstants.FAIL) || phaseStatus.equals(PlanConstants.START))) {
          List<ExecutionStep> steps = phase.getExecutionStep();
          for (ExecutionStep step : steps) {
            Host stepHost = step.getHost();
            // only steps on the local host are rerun
            if (stepHost.getName().equals(localHost.getHostName())) {
              String stepStatus = step.getStatus();
              // The first local step marked FAIL or START is the resume point. It and every local
              // step after it are rerun, whatever their recorded status.
              if (!foundFirstFailedStep && (stepStatus.equals(PlanConstants.FAIL) || stepStatus.equals(PlanConstants.START))) {
                logger.info("Found the failed step ");
                foundFirstFailedStep = true;
              }
              if (foundFirstFailedStep) {
                step.setStatus(PlanConstants.START); // current step is running
                List<ExecutionStep.Command> commands = step.getCommand();
                for (ExecutionStep.Command command : commands) {
                  // After a failure, the remaining commands of the step are skipped, and later
                  // steps in the same phase are marked START without running.
                  if (hasFailed) {
                    continue;
                  }
                  logger.info("rerunning command " + command.getValue());
                  System.out.println("rerunning command " + command.getValue());
                  if (runCommand(command, step.getUser()) == 0) {
                    continue;
                  } else {
                    hasFailed = true;
                    step.setStatus(PlanConstants.FAIL);
                    phase.setStatus(PlanConstants.FAIL);
                    plan.setStatus(PlanConstants.FAIL);
                    writePlan(plan);
                    continue;
                  }
                }
                if (!hasFailed) {
                  step.setStatus(PlanConstants.SUCCESS);
                }
                writePlan(plan);
              }
            }
          }
        }
        // A phase is set to SUCCESS whenever no failure has occurred so far, including phases that
        // were passed over.
        if (!hasFailed) {
          phase.setStatus(PlanConstants.SUCCESS);
        }
        writePlan(plan);
      }
      if (!hasFailed) {
        plan.setStatus(PlanConstants.SUCCESS);
        writePlan(plan);
      }
    }

    return !hasFailed;
  }


  /**
   * write to XML the current execution plan status.
   * plan, phase and step status can be set to "START", "FAIL" or "SUCCESS"
   *
   * @param plan Execution plan
   */
  public void writePlan(ExecutionPlan plan) {
    // Each call replaces the whole file with the current plan. The XML is built before the file is
    // opened, so a conversion error leaves the file as it was.
    if (executionXmlFile != null) {
      String planXML = IOUtils.convertPlanToXML(plan);
      // use FileWriter to write xml to plan xml file; it is closed on error too
      try (FileWriter fileWriter = new FileWriter(executionXmlFile)) {
        fileWriter.write(planXML);
        fileWriter.flush();
      } catch (IOException e) {
        throw new RuntimeException("Exception while write plan to xml file.", e);
      }
    } else {
      logger.severe("the executionXmlFile is null so can not write execution plan.");
      throw new RuntimeException("the executionXmlFile is null so can not write execution plan.");
    }

  }

  public int runCommand(ExecutionStep.Command command, User user) {
    // Stays -1 if the process cannot be started or the wait is interrupted.
    int status = -1;
    String cmdValue = command.getValue();
    List<String> cmds = new ArrayList<String>();
    String owner = user.getValue();
    // Example: with bashCommand /bin/bash, the value /bin/bash -c 'A=1 run' becomes the three
    // arguments /bin/bash, -c and A=1 run; the script begins at index 9 + 5 = 14 and the closing
    // quote is dropped.
    if ("root".equals(owner)) {
      // A command wrapped by formatBashCommand hands its quoted script to bash as one argument.
      // Other root commands run without a shell and are split on single spaces, so quotes are not
      // grouped and repeated spaces give empty arguments.
      String[] cmdList = cmdValue.startsWith(bashCommand + " -c '") && cmdValue.endsWith("'")
          ? new String[] { bashCommand, "-c", cmdValue.substring(bashCommand.length() + 5, cmdValue.length() - 1) }
          : cmdValue.split(" ");
      for (int i = 0; i < cmdList.length; i++) {
        cmds.add(cmdList[i]);
      }
    } else {
      // run the command as the step owner through su
      cmds.add(suCommandPath);
      cmds.add(owner);
      // -m keeps the current environment, and -c passes the whole command value to su as one
      // argument.
      cmds.add("-m");
      cmds.add("-c");
      cmds.add(cmdValue);
    }

    BufferedReader input = null;
    try {
      ProcessBuilder pb = new ProcessBuilder(cmds);
      // Standard error is merged into the output, which is read in full before the wait (so a
      // command cannot block on a full pipe) and only logged when the status is nonzero.
      pb.redirectErrorStream(true);
      Process process = pb.start();
      input = new BufferedReader(new StringReader(new String(process.getInputStream().readAllBytes())));
      status = process.waitFor();
    } catch (InterruptedException e) {
      logger.severe("exception when running command " + cmds + " with exception " + e.getMessage());
    } catch (IOException e) {
      logger.severe("exception when running command " + cmds + " with exception "
          + e.getMessage());
    }

    try {
      // Output is logged only for a nonzero status. When the process never started, input is null
      // and nothing is read.
      if (status != 0 && input != null) {
        StringBuffer buff = new StringBuffer();
        String line = null;
        while ((line = input.readLine()) != null) {
          buff.append(line + "\n");
        }
        logger.severe("the command error output is: " + buff.toString());
        input.close();
      }
    } catch (IOException e) {
      logger.severe("exception when reading input stream ");
    }

    return status;
  }

  /**
   * Example: host1.domain becomes host1, stored as both host name and node name. A lookup failure
   * is rethrown as OPlanInternalException.
   */
  public static void initLocalHost() {
    if (localHost == null) {
      try {
        InetAddress addr = InetAddress.getLocalHost();
        String localHostName = null;
        if (addr != null) {
          localHostName = addr.getHostName();
          if (localHostName.indexOf(".") != -1) {
            localHostName = localHostName.substring(0, localHostName.indexOf("."));
          }
          if (localHostName != null) {
            localHost = new Host();
            localHost.setHostName(localHostName);
            localHost.setNodeName(localHostName);
            logger.info("get local host value: " + localHostName);
          }
        }
      } catch (UnknownHostException e) {
        throw new OPlanInternalException(e.getMessage() ,e);
      }
    }
  }

  /**
   * The first call decides the path; later calls return at once.
   */
  public static void initSuCommand() {
    if (suCommandPath != null) {
      return;
    }
    if (new File(PlanConstants.BIN_PATH + File.separator + PlanConstants.SU_CMD).exists()) {
      suCommandPath = PlanConstants.BIN_PATH + File.separator + PlanConstants.SU_CMD;
    } else if (new File(PlanConstants.USR_BIN_PATH + File.separator + PlanConstants.SU_CMD).exists()) {
      suCommandPath = PlanConstants.USR_BIN_PATH + File.separator + PlanConstants.SU_CMD;
    } else {

      try {
        ProcessBuilder pb = new ProcessBuilder("which", PlanConstants.SU_CMD);
        Process process = pb.start();
        // A nonzero exit from which means su was not found on the search path, and the error stops
        // initialisation.
        int status = process.waitFor();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        if (status != 0) {
          throw new RuntimeException("Can not get su command path");
        }

        // Only the first line of the output of which is used as the path.
        suCommandPath = reader.readLine();
      } catch (Exception e) {
        throw new RuntimeException("Error when getting su command path", e);
      }
    }
    logger.info("get su command in : " + suCommandPath);
  }

  /**
   * The cast requires getCommand to return an ArrayList, otherwise it throws ClassCastException.
   */
  private void wrapStepCommands(ExecutionStep step) {
    ArrayList<ExecutionStep.Command> commands = (ArrayList<ExecutionStep.Command>)step.getCommand();
   
    for (ExecutionStep.Command cmd : commands) {
     
      ActionType action = step.getAutomationAction();
      String command = cmd.getValue();
      // Any command containing = is wrapped in bash -c, so runCommand hands it to a shell instead
      // of splitting it on spaces when the user is root.
      if(command.contains("=")) {
          command = formatBashCommand(command);
      } 

      if (action != null) {
        String type = action.getType();
        // if action type is "rootcrs" and contain "-nonrolling" cmd, cut the command before it
        if (type.equals("rootcrs") && command.contains("-nonrolling")) {
          // Example: rootcrs.sh -patch -nonrolling becomes rootcrs.sh -patch; the cut also drops
          // the one character before the flag and everything after it.
          command = command.substring(0, command.indexOf("-nonrolling") - 1);
        } 
      } 
      cmd.setValue(command);
    }
  }
  
  /*
   * format bash command for a command with =
  */
public String formatBashCommand(String command) {

    // Example: A=1 echo 'x' becomes /bin/bash -c 'A=1 echo "x"'. Single quotes are turned into
    // double quotes so they cannot close the outer quoting early.
    StringBuilder bashcmd = new StringBuilder(bashCommand);

    bashcmd.append(" -c '");
    bashcmd.append(command.replaceAll("'", "\""));
    bashcmd.append("'");

    return bashcmd.toString();
  }

/**
 * Searches /bin, then /usr/bin, then the output of which, the same order as initSuCommand.
 */
public static void initBashCommand() {
    if (bashCommand != null)
      return;

    bashCommand = "";

    // check if bin path and usr path has bash
    if (new File(PlanConstants.BIN_PATH + File.separator + PlanConstants.BASH_CMD).exists()) {
      bashCommand = PlanConstants.BIN_PATH + File.separator + PlanConstants.BASH_CMD;
    } else if (new File(PlanConstants.USR_BIN_PATH + File.separator + PlanConstants.BASH_CMD).exists()) {
      bashCommand = PlanConstants.USR_BIN_PATH + File.separator + PlanConstants.BASH_CMD;
    } else {
      // if bash is in neither path, look it up with which
      try {
        ProcessBuilder pb = new ProcessBuilder("which", PlanConstants.BASH_CMD);
        Process process = pb.start();
        int status = process.waitFor();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        if (status != 0) {
          throw new RuntimeException("Can not get su command path");
        }
        bashCommand = reader.readLine();
      } catch (Exception e) {
        throw new RuntimeException("Error when getting su command path", e);
      }
    }

    logger.info("get bashcommand in " + bashCommand);
  }

  /**
   * Reads the user.name property; returns true for root and otherwise throws, so it never returns
   * false.
   */
  public boolean checkIfRootUser() {

    String userName = System.getProperty("user.name");
    logger.info("current username is: " + userName);
    if (userName.equals("root")) {
      return true;
    } else {
      throw new RuntimeException("the execution engine need to run as root user but current user is: " + userName);
    }
  }

  public void validateExecutionXmlFile(File planStatusFile) {

    logger.info("validating execution xml file" + planStatusFile.getAbsolutePath());

    // load the execution plan schema
    InputStream schemaStream = getClass().getResourceAsStream("/oracle/oplan/test/sdk/xsd/ExecutionPlan.xsd");

    Source xmlFile = new StreamSource(planStatusFile);
    SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    try {
      Schema schema = schemaFactory.newSchema(new StreamSource(schemaStream));
      Validator validator = schema.newValidator();
      // do not resolve external DTDs or schemas referenced by the validated file
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      validator.validate(xmlFile);

    } catch (IOException e) {
      // Both read errors and schema violations are reported as an invalid file.
      throw new RuntimeException("xmlFile " + planStatusFile + "is not valid", e);
    } catch (SAXException e) {
      throw new RuntimeException("xmlFile " + planStatusFile + "is not valid", e);
    }
  }

  /**
   * Lets a caller point writePlan at a file without going through execute or resume.
   */
  public void setExecutionXmlFile(File executionXmlFile) {
    this.executionXmlFile = executionXmlFile;
  }

  public File getExecutionXmlFile() {
    return executionXmlFile;
  }

  /**
   * main method, for test purpose
   *
   * @param args None
   */
  public static void main(String[] args) throws PatchPackageException {

    OPlan oplan = OPlan.getInstance();
    // Loads the integration factory by class name before the plan objects are used.
    oplan.loadOPlanIntgFactory("oracle.oplan.db.intg.DBOPlanIntgFactory");

    Properties planProps = new Properties();
    planProps.put("OPlanVersion", "12.1.0.2.0");

    planProps.put("OracleHome", System.getenv("ORACLE_HOME"));
    planProps.put("UserInvokingOplan", "testuser");
    planProps.put("BundlePatchLocation", "/scratch/testuser/patches/17288272");
    planProps.put("OPlanLocation", System.getenv("ORACLE_HOME") + "/OPatch/oplan/oplan");
    planProps.put("ExecutionMode", ExecutionMode.OPATCH.toString());
    planProps.put("Operation", "apply");
    oplan.setRunningStandalone(true);

    // set exec list
    ArrayList<ExecutionPlan> execs = new ArrayList<ExecutionPlan>();
    ExecutionPlan executionPlan = null;
    for (ExecutionPlan exec : execs) {
      DeploymentType dtype = exec.getAutomation().getDeploymentType();
      DeploymentSubType stype = exec.getAutomation().getDeploymentSubType();
      Strategy strategy = exec.getAutomation().getStrategy();
      if ((dtype != null) && (DeploymentType.IN_PLACE.toString().equalsIgnoreCase(dtype.toString())) &&
          (!strategy.toString().equalsIgnoreCase(Strategy.AUTO_PATCH.toString()))) {
        // get the execution Plan
        if (stype != null && stype.equals(DeploymentSubType.ROLLING_UPGRADE)) {
          executionPlan = exec;
        } else {
          executionPlan = exec;
        }
        break;
      }
    }

    oplan.cleanup();
    SkipRule skipRule = new CRSSkipRule();

    // The constructor throws unless this runs as root.
    LocalExecutionEngine engine = new LocalExecutionEngine(skipRule);


    engine.execute(executionPlan);
  }
}
