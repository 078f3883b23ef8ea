/*
 * Shared string constants for the execution engine: tag and attribute names for the plan XML, the
 * status values carried by plan, phase and step, and the directories and command names used to
 * find su and bash.
 */
package oracle.oplan.test.sdk.executionengine;

import java.io.File;

public class PlanConstants {

  public static final String EXECUTIONPLAN_TARGET = "ExecutionPlan";

  public static final String COMMAND_TAG = "Command";
  public static final String EXECUTIONSTEP_TAG = "ExecutionStep";
  public static final String EXECUTIONPHASE_TAG = "ExecutionPhase";
  public static final String APPLYTARGET_ATTR = "applyTarget";
  public static final String STATUS_ATTR = "status";
  public static final String TYPE_ATTR = "type";
  public static final String VALUE_ATTR = "value";
  public static final String HOST_ATTR = "host";
  public static final String USER_ATTR = "user";

  public static final String PHASE_TYPE_ATTR = "phaseType";

  public static final String XMLNS_ATTR = "xmlns=\"http://oracle.com/schema/opatch/ExecutionPlan\"";

  /**
   * A plan, phase or step holds START while running and FAIL or SUCCESS when done; resume treats
   * START like FAIL.
   */
  public static final String START = "START";
  public static final String SUCCESS = "SUCCESS";
  public static final String FAIL = "FAIL";

  public static final String XML_OPEN_TAG = "<";
  public static final String XML_CLOSE_TAG = ">";

  /**
   * Built with File.separator; /bin is searched before /usr/bin.
   */
  public static final String BIN_PATH = File.separator + "bin";
  public static final String USR_BIN_PATH = File.separator + "usr" + File.separator + "bin";
  public static final String SU_CMD = "su";
  public static final String SPACE = " ";
  public static final String TAB = "\t";
  public static final String BASH_CMD = "bash";
}
