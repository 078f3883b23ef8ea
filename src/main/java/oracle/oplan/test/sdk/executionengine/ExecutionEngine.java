/*
 * Base for engines that run an ExecutionPlan, optionally in an operation directory, or resume work
 * from such a directory.
 */
package oracle.oplan.test.sdk.executionengine;

import java.io.File;

import oracle.oplan.sdk.exec.api.ExecutionPlan;

public abstract class ExecutionEngine {
  /**
   * Set only by the constructor; package-private so engines in this package can consult it.
   */
  SkipRule skipRule;

  public ExecutionEngine(SkipRule skipRule) {
    this.skipRule = skipRule;
  }

  public abstract boolean execute(ExecutionPlan plan);

  public abstract boolean execute(ExecutionPlan plan, File operationDir);

  public abstract boolean resume(File operationDir);
}
