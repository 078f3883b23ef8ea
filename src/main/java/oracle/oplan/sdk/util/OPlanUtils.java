/*
 * Static helpers that describe a plan's automation settings as one line of text, rewrite a slash-
 * or backslash-separated path with the running platform's separator, and open a file's permissions
 * by running chmod as a child process. The methods share no state and can be called in any order.
 */
package oracle.oplan.sdk.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import oracle.opatch.system.automation.jaxb.Automation;
import oracle.oplan.core.oplan.IOUtils;
import oracle.oplan.sdk.OPlanException;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.oplan.OPlanUserException;
import oracle.oplan.sdk.oplan.PlatformUtils;

public class OPlanUtils
{
  public OPlanUtils()
  {
  }

  public static String getAutomationInfo(Automation auto)
  {
    // Joins the four automation properties in a fixed order, separated by commas; a null auto
    // throws NullPointerException.
    return ("Automation Properties: " + auto.getDeploymentType() + ", " +
      auto.getDeploymentSubType() + ", " + auto.getOperation() +
      ", " + auto.getStrategy());
  }
  public static String getExecutionPlanInfo(ExecutionPlan plan){
    // Gives the same text as getAutomationInfo for the plan's automation.
    return getAutomationInfo(plan.getAutomation());
    
  }
  
  public static String getPlatformDependentPath(String path) {

    String tmp = "";

    if ((path == null) || (path.equals(""))) return "";


    // Both separator styles are turned into "/" first, so one split handles Windows and Unix input
    // alike.
    path = path.replace('\\', '/');

    String[] splittedStr = path.split("/");

    String separator = File.separator;

    if (splittedStr == null) {
      throw new RuntimeException("Internal Error: " + "OPlanUtils::getPlatformDependentPath(): " + "Input String is invalid");

    }

    // Each "." segment is dropped; every other segment, including empty ones from "//", is
    // followed by the separator except the last.
    for (int i = 0; i < splittedStr.length; i++) {
      if (splittedStr[i].equals("."))
        continue;
      if (i == (splittedStr.length - 1)) {
        separator = "";
      }
      tmp = tmp + splittedStr[i] + separator;
    }
    // A last "." segment is skipped after the separator before it was added; a lone root stays.
    if (tmp.length() > File.separator.length() && tmp.endsWith(File.separator)) {
      tmp = tmp.substring(0, tmp.length() - File.separator.length());
    }

    return tmp;

  }
  public static void chmodTo777(File file) {

    // Logs under the logger named for the core IOUtils class, not this one.
    Logger logger = Logger.getLogger(IOUtils.class.getName());



    try {

      // On Windows nothing is done; elsewhere the external chmod command sets mode 777 on the
      // absolute path, and the call blocks until it exits.
      if (!PlatformUtils.isWindows()) {

        logger.config("Change the permission of the file " + file.getAbsolutePath() + "to 777");


        ProcessBuilder chmod = new ProcessBuilder();
        chmod.command(new String[] { "chmod", "777", file.getAbsolutePath() });

        Process ch = chmod.start();

        int chmod_failed = ch.waitFor();
        // A non-zero exit status from chmod raises an OPlanUserException keyed
        // UNABLE_TO_CHANGE_FILE_PERMISSION, with the path as its argument.
        if (chmod_failed != 0) {
          throw new OPlanUserException("UNABLE_TO_CHANGE_FILE_PERMISSION", new Object[] { file.getAbsolutePath() });
        }
      }
    } catch (InterruptedException e) {
      // Being interrupted while waiting and failing to start the process both surface as an
      // unchecked OPlanException carrying the cause.
      throw new OPlanException(e.getMessage(), e);
    } catch (IOException e) {
      throw new OPlanException(e.getMessage(), e);
    }



  }
}
