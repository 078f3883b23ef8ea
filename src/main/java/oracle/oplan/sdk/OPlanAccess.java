package oracle.oplan.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import model.SystemInstance;
import model.patchmodel.PatchPackage;

import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.patch.PatchPackagesBag;
import oracle.oplan.sdk.validation.IsConfigSupported;
import oracle.osysmodel.validation.Cause;
import oracle.osysmodel.validation.ConfigValidationException;
import oracle.osysmodel.validation.ValidationResult;
import oracle.osysmodel.validation.causes.WrongPlatform;

/**
 * <p>
 * This class is the entry point to OPlan SDK. Using this object one can
 * validate the system instance and patches and, if supported, get the {@code
 * OPlanFacade} object. {@code OPlanAccess} takes the following input:
 *
 * <ul>
 * <li>Patches</li>
 * <li>Operation</li>
 * <li>System Instance</li>
 * <li>Optional Parameters</li>
 * <li>A {@code IntgFactory} object that users implement doing the integration
 * work.</li>
 * </ul>
 * </p>
 *
 */
public class OPlanAccess {


  /**
   * Returned from {@code isConfigSupported}, containing the result of Config
   * support validation
   */
  public class ConfigSupportResult {
    /**
     * Stays null when validation passes; set only from the causes of a failed validation.
     */
    private boolean result;
    private List<Cause> failureCauses;

    public boolean getResult() {
      return result;
    }

    public List<Cause> getFailureCauses() {
      return failureCauses;
    }

  }

  /**
   * Returned from {@code isPatchSupported}, containing the result of patch
   * support validation
   */
  public class PatchSupportResult {
    /**
     * Package-private so OPlanAccess fills it directly; like the other nested classes here it is
     * non-static, so each instance belongs to an OPlanAccess.
     */
    boolean result;
    Map<PatchPackage, String> unsupportedPatches;

    public boolean getResult() {
      return result;
    }

    public Map<PatchPackage, String> getUnsupportedPatches2Reason() {
      return unsupportedPatches;
    }

  }

  /**
   * These exceptions are thrown when the input system Instance is not
   * supported, for some reason.
   */
  public class ConfigSupportValidationException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * isSupported passes the cached result object here, so the caller sees the same instance
     * isConfigSupported returns.
     */
    private final ConfigSupportResult result;

    public ConfigSupportValidationException(Throwable throwable,
        ConfigSupportResult result) {
      super(throwable);
      this.result = result;
    }

    public ConfigSupportValidationException(String string, Throwable throwable,
        ConfigSupportResult result) {
      super(string, throwable);
      this.result = result;
    }

    public ConfigSupportValidationException(String string, ConfigSupportResult result) {
      super(string);
      this.result = result;
    }

    public ConfigSupportResult getConfigSupportResult() {
      return result;
    }
  }

  /**
   * These exceptions are thrown when the user provided patches aren't
   * supported, for some reason.
   */
  public class PatchSupportValidationException extends Exception {

    private static final long serialVersionUID = 1L;
    private final PatchSupportResult result;

    public PatchSupportValidationException(Throwable throwable,
        PatchSupportResult result) {
      super(throwable);
      this.result = result;
    }

    public PatchSupportValidationException(String string, Throwable throwable,
        PatchSupportResult result) {
      super(string, throwable);
      this.result = result;
    }

    public PatchSupportValidationException(String string, PatchSupportResult result) {
      super(string);
      this.result = result;
    }

    public PatchSupportResult getPatchSupportResult() {
      return result;
    }
  }

  /**
   * To Push logs to the user
   */
  Logger logger = Logger.getLogger(OPlanAccess.class.getName());

  /**
   * Target system instance object to be patched
   */
  private SystemInstance tobePatchedSystemInstance;
  /**
   * Deployment Type
   */
  private DeploymentType deploymentType;
  /**
   * Deployment Sub Type: (e.g., Non Rolling Upgrade, Rolling Upgrade)
   */
  private DeploymentSubType subType;
  /**
   * Patching Operation (e.g., Switchback)
   */
  private Operation operation;
  /**
   * Strategy deciding the flavor of the patching
   */
  private Strategy strategy;

  /**
   * Execution mode, e.g. invoked from EM
   */
  private ExecutionMode exeMode;

  /**
   * While taking a switchback execution plan, passing this flag as true would indicate a switchback for a target
   * that was migrated.
   */
  private boolean switchbackAfterMigrate = false;

  /**
   * Config support result
   */
  private ConfigSupportResult configSupportResult;
  /**
   * Patch support result
   */
  private PatchSupportResult patchSupportResult;
  /**
   * Patches to be applied
   */
  private PatchPackagesBag patchesBag;

  /**
   * volatile so the unsynchronized first check in getOplanFacade sees a fully built facade
   * published by another thread.
   */
  private volatile OPlanFacade oplanFacade;
  /**
   * Integration factory used for the config validation and the facade
   */
  private OPlanIntgFactory oplanIntgFactory;

  /**
   *
   * @param oplanIntgFactory OPlan integration factory object
   * @param tobePatchedSystemInstance target system instance
   * @param deploymentType deployment type
   * @param subType deployment sub type
   * @param operation patching operation
   * @param strategy patching strategy
   * @param exeMode execution mode
   */
  public OPlanAccess(OPlanIntgFactory oplanIntgFactory,
      SystemInstance tobePatchedSystemInstance, DeploymentType deploymentType,
      DeploymentSubType subType, Operation operation, Strategy strategy,
      ExecutionMode exeMode) {
    assert (tobePatchedSystemInstance != null);
    assert (deploymentType != null);
    assert (subType != null);
    assert (operation != null);
    assert (strategy != null);
    assert (exeMode != null);
    assert (oplanIntgFactory != null);

    this.tobePatchedSystemInstance = tobePatchedSystemInstance;
    this.deploymentType = deploymentType;
    this.subType = subType;
    this.operation = operation;
    this.strategy = strategy;
    this.exeMode = exeMode;
    this.oplanIntgFactory = oplanIntgFactory;
    // EM-driven switchbacks default to the migrated-target case; setSwitchbackAfterMigrate can
    // still override this, but only before getOplanFacade.
    if (ExecutionMode.EM.equals(exeMode) && Operation.SWITCHBACK.equals(operation)) {
     switchbackAfterMigrate = true;
    }
  }

  /**
   *
   * @param switchbackAfterMigrate while taking a switchback execution plan, passing this flag as true would indicate a switchback for a target
   * that was migrated.
   */
  public void setSwitchbackAfterMigrate(boolean switchbackAfterMigrate) {
    // Only takes effect if called before getOplanFacade, which copies the flag into the facade
    // once.
    this.switchbackAfterMigrate = switchbackAfterMigrate;
  }

  /**
   *
   * @param patchBag patches to be applied
   */
  public void setPatches(PatchPackagesBag patchBag) {
    // Read once when the facade is built, and the facade asserts it is non-null, so set it before
    // getOplanFacade.
    this.patchesBag = patchBag;
  }

  /**
   *
   * @param isTargetOnWindows true, if direct target is on windows
   */
  public void setTargetOnWindows(boolean isTargetOnWindows) {
    // Writes to the environment of OPlan.getInstance(), not to this object, so every user of that
    // instance sees it.
    OPlan.getInstance().getOPlanEnv().setTargetOnWindows(isTargetOnWindows);
  }



  /**
   *
   * @param key the optional param for patching, one wants to pass
   * @param value the value of the key
   */
  public void setOptionalParamForPatching(OPlanAccessOptParamKeys key,
      String value) {
    // Stored in the OPlan.getInstance() environment rather than on this object, like
    // setTargetOnWindows.
    OPlan.getInstance().getOPlanEnv().getOptionalParam().put(key, value);
  }



  /**
   *
   * Method to check if the passed system instance is supported
   *
   * @return config support result
   * @see {@link ConfigSupportResult}
   */
  public ConfigSupportResult isConfigSupported() {
    // The first outcome, pass or fail, is cached; later calls never validate again.
    if (configSupportResult != null) {
      return configSupportResult;
    }
    configSupportResult = new ConfigSupportResult();
    configSupportResult.result = true;

    try {
      IsConfigSupported configValidation =
        oplanIntgFactory.getIsConfigSupported(this.tobePatchedSystemInstance,
            exeMode);
      ValidationResult result = configValidation.invoke();
      if (!result.passed) {
        configSupportResult.result = false;
        configSupportResult.failureCauses = configValidation.getAllFailureCauses();
        logger.severe("System instance did not pass validation because of the below reasons: "
            + "\n############");
        for (Cause cause : configSupportResult.failureCauses) {
          // WrongPlatform causes are passed through the validator's parser before logging; other
          // causes are logged as they are.
          if (cause instanceof WrongPlatform) {
            logger.severe(configValidation.parseWrongPlatformMessage(cause.getMessage()));
          } else {
            logger.severe(cause.getMessage());
          }
        }
        logger.severe("############");
      }
    } catch (ConfigValidationException e) {
      // Drop the partly built result so a later call validates again instead of returning the
      // default true.
      this.configSupportResult = null;
      // Wrapped as unchecked, so callers of isConfigSupported and isSupported do not declare it.
      throw new RuntimeException("Exception while validating the system instance."
                                 , e);
    }
    return configSupportResult;
  }

  /**
   *
   * Method to check if the passed patches are supported
   *
   * @return patch support result
   * @see {@link PatchSupportResult}
   */
  public PatchSupportResult isPatchSupported() {
    // This method always reports supported with an empty map, so isSupported never throws
    // PatchSupportValidationException.
    if (patchSupportResult != null) {
      return patchSupportResult;
    }
    patchSupportResult = new PatchSupportResult();
    patchSupportResult.result = true; // assuming patches are supported for now
    patchSupportResult.unsupportedPatches =
        new HashMap<PatchPackage, String>();

    return patchSupportResult;
  }

  /**
   *
   * Method to check combined config and patch support of OPlan by invoking both the APIs,
   * Throws exception in case something is not supported
   *
   * @return boolean returns true if supported
   * @throws OPlanAccess.ConfigSupportValidationException
   * @throws OPlanAccess.PatchSupportValidationException
   */
  public boolean isSupported() throws ConfigSupportValidationException,
      PatchSupportValidationException {
    // Config is checked first, so a config failure is reported even if patches would also fail;
    // the repeated isConfigSupported call returns the cached result.
    if (!isConfigSupported().getResult()) {
      throw new ConfigSupportValidationException("This config is not supported by oplan",
                                                 null, isConfigSupported());
    }

    if (!isPatchSupported().getResult()) {
      throw new PatchSupportValidationException("Patch not supported by oplan",
                                                null, isPatchSupported());
    }

    return true;
  }

  /**
   * Generate the execution plan (see {@code OPlanFacade.generateExecutionPlan}
   * API) Get any other information from the {@code OPlanFacade} object, since
   * this is not exposed out of this {@code OPlanAccess} object
   *
   * @return oplan facade object
   * @throws ConfigSupportValidationException
   * @throws PatchSupportValidationException
   */
  public OPlanFacade getOplanFacade() throws ConfigSupportValidationException,
      PatchSupportValidationException {
    // Double-checked locking: the facade is created at most once, and it copies the patches bag
    // and the switchback flag as they are at that moment, so later setters never reach it.
    if (oplanFacade != null) {
      return oplanFacade;
    }
    synchronized (this) {
      if (oplanFacade != null) {
        return oplanFacade;
      }

      this.oplanFacade =
          new OPlanFacade(oplanIntgFactory, tobePatchedSystemInstance,
                          patchesBag, deploymentType, subType, operation,
                          strategy, switchbackAfterMigrate, exeMode, this);
    }
    return oplanFacade;
  }

  /**
   *
   * @return the OPlan integration factory
   */
  public OPlanIntgFactory getOPlanIntgFactory() {
    return oplanIntgFactory;
  }

  

}
