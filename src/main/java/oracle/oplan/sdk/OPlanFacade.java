package oracle.oplan.sdk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import model.SystemInstance;

import oracle.opatch.system.automation.jaxb.Automation;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.PhaseType;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.core.automationselection.AutomationSelection;
import oracle.oplan.core.engine.SequencingEngine;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.graphlib.ConfigGraph;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;
import oracle.oplan.sdk.patch.PatchPackagesBag;
import oracle.oplan.sdk.util.OPlanUtils;
import oracle.osysmodel.driver.sdk.productdriver.LocalInfo;

/**
 * This would be used to Generate the execution plan.
 * <p>
 * OPlan uses Automation XML to generate the execution plan this class is a wrapper on top of {@code SequencingEngine}
 * </p>
 *
 */
public class OPlanFacade {

  final Logger logger = Logger.getLogger(OPlanFacade.class.getName());

  protected final File patchLocation;
  protected final InputStream bundleXMLStream;
  protected final SystemInstance tobePatchedSystemInstance;
  protected final DeploymentType deploymentType;
  protected final DeploymentSubType subType;
  protected final Operation operation;
  protected final Strategy strategy;
  //true for a switchback of a target that was migrated
  boolean switchBackAfterMigrate =
    false;
  /**
   * Set by init(), or by the public constructor when props are given; null until then.
   */
  protected OPlan oplan;
  protected OPlanEnv env;
  protected ConfigGraph configGraph;
  protected ExecutionPlan execPlan;
  protected List<Automation> automations;
  //For now this would have only one automation
  protected Automation usedAutomation;
  /**
   * Read only in init() and only in EM mode, so it must be set before initialization.
   */
  boolean selectivePatchingEnabled;
  /**
   * This default matters only for the public constructor, which takes no mode.
   */
  protected ExecutionMode exeMode = ExecutionMode.EM;
  

  protected PatchPackagesBag patchesBag;
  protected OPlanIntgFactory oplanIntgFactory;
  private OPlanAccess oplanAccess = null;

  /**
   * Creates the facade for the given {@code OPlanAccess}; the OPlan
   * environment is set up lazily on first use.
   *
   */
  OPlanFacade(OPlanIntgFactory oplanIntgFactory,
      SystemInstance tobePatchedSystemInstance, PatchPackagesBag patchesBag,
      DeploymentType deploymentType, DeploymentSubType subType,
      Operation operation, Strategy strategy, boolean switchBackAfterMigrate,
      ExecutionMode exeMode,
      OPlanAccess oplanAccess) {

    assert (tobePatchedSystemInstance != null);
    assert (patchesBag != null);
    assert (deploymentType != null);
    assert (subType != null);
    assert (operation != null);
    assert (strategy != null);
    assert (exeMode != null);
    assert (oplanIntgFactory != null);
    assert (oplanAccess != null);

    this.tobePatchedSystemInstance = tobePatchedSystemInstance;
    this.patchesBag = patchesBag;
    this.deploymentType = deploymentType;
    this.subType = subType;
    this.operation = operation;
    this.strategy = strategy;
    this.switchBackAfterMigrate = switchBackAfterMigrate;
    this.exeMode = exeMode;
    this.oplanIntgFactory = oplanIntgFactory;
    // No bundle location or stream here; init() gives the environment the patches bag instead.
    this.patchLocation = null;
    this.bundleXMLStream = null;
    this.oplanAccess = oplanAccess;
  }

  /**
   * Creates the facade for a bundle patch location. If props is given, the
   * OPlan environment is initialized with it right away.
   */
  public OPlanFacade(File patchLocation,
                                 SystemInstance tobePatchedSystemInstance,
                                 DeploymentType deploymentType,
      DeploymentSubType subType, Operation operation, Strategy strategy, Properties props) {

    assert patchLocation != null;
    assert tobePatchedSystemInstance != null;
    assert deploymentType != null;
    assert subType != null;
    assert operation != null;
    assert strategy != null;

    this.patchLocation = patchLocation;
    this.bundleXMLStream = null;
    this.tobePatchedSystemInstance = tobePatchedSystemInstance;
    this.deploymentType = deploymentType;
    this.subType = subType;
    this.operation = operation;
    this.strategy = strategy;
    // Without props, setup waits for init(); with props, init is marked done here, so the lazy
    // init never runs and this facade does not set the factory, local info, system instance or
    // config graph on OPlan. setSelectivePatching also throws from then on.
    if(props != null){
      // This changes the caller's Properties object.
      props.setProperty(OPlanConstants.OPERATION, this.operation.value());
      props.setProperty("BundlePatchLocation", patchLocation.getAbsolutePath());

      oplan = OPlan.getInstance();
      env = oplan.getOPlanEnv();
      env.setProperties(props);
      init = true;
    }
  }

  /**
   * Field initializers run before the constructor body, so a true set by the public constructor is
   * kept even though this line comes after it.
   */
  boolean init = false;
  private synchronized void init(){
    init(null);
  }
  private synchronized void init(Properties baseProps){
    if(init)
      return;

    //-------------------------------------------------------------------------------------------------
    //[0]: Initialize the OPlan object, OPlan environment, set up the OPlan configuration graph
    //-------------------------------------------------------------------------------------------------
    oplan = OPlan.getInstance();
    oplan.setRunningStandalone(false);
    env = oplan.getOPlanEnv();

    // [IMP]: setup the logs to the OPLAN custom logs before invoking methods calls
    oplan.getLogger().setupLogs();

    if(null == baseProps){
      baseProps = new Properties();
    }

    if(patchLocation != null){
      baseProps.setProperty("BundlePatchLocation", patchLocation.getAbsolutePath());
    }

    baseProps.put(OPlanConstants.OPLAN_VERSION, OPlan.getVersionInfo());

    baseProps.setProperty("ExecutionMode", exeMode.toString());
    baseProps.setProperty("ConfigureOCM", "false");
    baseProps.setProperty(OPlanConstants.OPERATION, operation.value());
    
    
    // Only EM mode records the invoking user and the selective patching flag.
    if(exeMode.equals(ExecutionMode.EM)){
      
      baseProps.setProperty("UserInvokingOplan", "emgc");
      
      baseProps.setProperty("SelectivePatchingEnabled", Boolean.toString(selectivePatchingEnabled));
      
    }

    env.setProperties(baseProps);
    // Only one source reaches the environment: the bag when present, otherwise the XML stream.
    if(patchesBag != null){
      env.setPatchesBag(patchesBag);
    }else{
      env.setBundleXMLStream(bundleXMLStream);
    }

    oplan.setOPlanInstgFactory(oplanIntgFactory);
    oplan.setLocalInfo(LocalInfo.getLocalInfoFromSystemInstance(tobePatchedSystemInstance));
    oplan.setSystemInstance(tobePatchedSystemInstance);

    configGraph = oplan.getConfigGraph();
    // Set last, so a failure above leaves init false and the next call starts over.
    init = true;
  }

  public OPlanIntgFactory getOplanIntgFactory(){
    return oplanIntgFactory;
  }

  protected OPlan getOPlan() {
    init();
    return oplan;
  }

  /**
   * Generate the execution plan for the input
   *
   * @return the ExecutionPlan for the input system instance
   * @throws ConfigSupportValidationException
   * @throws PatchSupportValidationException
   */
  public synchronized ExecutionPlan generateExecutionPlan() throws OPlanAccess.ConfigSupportValidationException,
      OPlanAccess.PatchSupportValidationException {

    // Runs on every call, even when a plan is cached; both checks are cached in OPlanAccess, so
    // repeats are cheap. It runs before init(), so an unsupported config fails before any OPlan
    // state is set. A facade made with the public constructor has no OPlanAccess and no checks.
    if (oplanAccess != null) {
      oplanAccess.isSupported();
    }
    init();
    // The plan is built once per facade; later calls return the same object.
    if (execPlan != null) {
      return execPlan;
    }
    setupAutomationMap();
    Iterator<Automation> it = automations.iterator();
    // setupAutomationMap leaves exactly one automation, so only the first is used.
    if (it.hasNext()) {
      Automation auto = it.next();
      logger.config("Generating execplan for " + OPlanUtils.getAutomationInfo(auto));
      SequencingEngine engine = new SequencingEngine(getOPlan().getConfigGraph(tobePatchedSystemInstance), auto);
      execPlan = engine.getExecutionPlan();
      assert execPlan != null;
      logger.config("Generating execplan for " +
                    OPlanUtils.getAutomationInfo(auto));
    }

    return execPlan;
  }
  
  /**
   * Returns the patching status of the Oracle homes.
   * 
   * @return The key-value pair as k:v
   * 		   The key is the Oracle Home path
   * 		   The value is the corresponding details of patching
   */
  public Map<String, String> getPatchingStatusOfOracleHome(){
    // Uses oplan directly without init(), so the facade must be initialized first.
    return oplan.getOPlanEnv().getPatchingStatusOfOracleHome();
  }


  /**
   * Selects the automation XML for handing off to the SequencingEngine.
   * Throws if none or more than one automation XML matches the Deployment
   * Type - Subtype - Operation - Strategy tuple; for NON_ROLLING_UPGRADE with
   * no match, a ROLLING_UPGRADE automation is used instead.
   */
  private void setupAutomationMap() {
    // Cached only after a unique match; a throw below leaves automations null, so the next call
    // selects again.
    if (this.automations != null) {
      return;
    }
    List<Automation> autos =
      AutomationSelection.selectAutomation(deploymentType, subType, operation,
                                           strategy);
    if (autos.size() < 1) {
      // No NON_ROLLING_UPGRADE automation: fall back to a rolling one relabeled as non-rolling.
      if (DeploymentSubType.NON_ROLLING_UPGRADE.equals(subType)) {
        autos = handleNonRollingUpgrade(autos);
      } else { 
        throw new OPlanException.UnSupportedPatchException("Did not find any automation.xml for: {" +
                                             deploymentType + ", " + subType + ", " +
                                             operation + ", " +
                                             strategy);
      }
    }
    if (autos.size() > 1) {
      throw new OPlanException.UnSupportedPatchException("Found more than one automation XML for : {" +
                                           deploymentType + ", " + subType + ", " +
                                           operation + ", " +
                                           strategy +
                                           " Automation XMLs: " +
                                           autos);
    }
    logger.info("Automations found: " + autos);
    //Set for oplan to have the reference of all automations used
    env.setAutomations(autos);
    // With exactly one entry this keeps that automation.
    for (Automation auto : autos) {
      this.usedAutomation = auto;
    }
    
    this.automations = autos;
  }
  
  
  /* We could run NON_ROLLING_UPGRADE patches in ROLLING_UPGRADE fashion and hence here we call 
   * selectAutomation with ROLLING_UPGRADE as sub type and then do the following 
   * on the found xmls:
   * 1. set it to NON_ROLLING_UPGRADE
   * 2. Continue with the usual process for execution plan gen
   */
  private List<Automation> handleNonRollingUpgrade(List<Automation> autos) {
    // The error messages report the requested subtype, not the ROLLING_UPGRADE one searched here.
    autos =
      AutomationSelection.selectAutomation(deploymentType, DeploymentSubType.ROLLING_UPGRADE, operation,
          strategy);
    if (autos.size() < 1) {
      throw new OPlanException.UnSupportedPatchException("Did not find any automation.xml for: {" +
                                           deploymentType + ", " + subType + ", " +
                                           operation + ", " +
                                           strategy);
    }
    if (autos.size() > 1) {
      throw new OPlanException.UnSupportedPatchException("Found more than one automation XML for : {" +
                                           deploymentType + ", " + subType + ", " +
                                           operation + ", " +
                                           strategy +
                                           " Automation XMLs: " +
                                           autos);
    }
    for(Automation auto : autos){
      logger.info("Found a ROLLING_UPGRADE automation, setting it to NON_ROLLING_UPGRADE: " + auto);
      // Changes the selected automation object itself, so later reads of its subtype see
      // NON_ROLLING_UPGRADE.
      auto.setDeploymentSubType(DeploymentSubType.NON_ROLLING_UPGRADE);
    }
    
    return autos;
  }

  public synchronized void restoreThreadContext(){
    // Does nothing before init, so it never starts initialization.
    if(!init) {
      return;
    }
    getOPlan().restoreThreadContext();
  }

  public synchronized void cleanupThreadContext() {
    if(!init) {
      return;
    }
    if (getOPlan() != null) {
      getOPlan().cleanupThreadContext();
    }
  }



  public ExecutionPlan getExecutionPlan() {
    return this.execPlan;
  }

  /**
   * Serialize to HTML to the output
   *
   * @throws IOException
   */
  public synchronized void writePlanToHTML(File fileToBeWritten) throws IOException {
    //For NON_ROLLING_UPGRADE, we set things to rolling upgrade
    DeploymentSubType orig = execPlan.getAutomation().getDeploymentSubType();
    // Needs a plan from generateExecutionPlan. The plan is rendered as rolling and its original
    // subtype put back afterwards.
    changeDeploymentSubTypeOfPlanToRolling();
    
    try {
      checkAndDeleteFile(fileToBeWritten);
      getOPlan().getReadmeFactory().writePlanToHTML(fileToBeWritten, execPlan);
    } finally {
      restoreDeploymentSubTypeOfPlan(orig);
    }
    logger.info("Execution plan serialized to HTML: " + fileToBeWritten);
  }

  /**
   * Serialize to Text to the File
   *
   * @throws IOException
   */
  public synchronized void writePlanToText(File fileToBeWritten) throws IOException {
    //For NON_ROLLING_UPGRADE, we set things to rolling upgrade
    DeploymentSubType orig = execPlan.getAutomation().getDeploymentSubType();
    changeDeploymentSubTypeOfPlanToRolling();
    
    try {
      checkAndDeleteFile(fileToBeWritten);
      getOPlan().getReadmeFactory().writePlanToText(fileToBeWritten, execPlan);
    } finally {
      restoreDeploymentSubTypeOfPlan(orig);
    }
    logger.info("Execution plan serialized to Text: " + fileToBeWritten);
  }

  public synchronized void writePlanAsDiffableOutput(File fileToBeWritten) throws IOException {
    //For NON_ROLLING_UPGRADE, we set things to rolling upgrade
    DeploymentSubType orig = execPlan.getAutomation().getDeploymentSubType();
    changeDeploymentSubTypeOfPlanToRolling();
    
    try {
      checkAndDeleteFile(fileToBeWritten);
      getOPlan().getReadmeFactory().writePlanAsGoldenSteps(fileToBeWritten, execPlan);
    } finally {
      restoreDeploymentSubTypeOfPlan(orig);
    }
    logger.info("Execution plan serialized to diff format: " + fileToBeWritten);
  }
  
  
  /*
   * For generation of plans (readme) for NON_ROLLING_UPGRADE type of 
   * automations, easy way is to set the deployment subType to Rolling and
   * get the readme.
   */
  private void changeDeploymentSubTypeOfPlanToRolling(){
    DeploymentSubType orig = execPlan.getAutomation().getDeploymentSubType();
    if(DeploymentSubType.NON_ROLLING_UPGRADE.equals(orig)){
      execPlan.getAutomation().setDeploymentSubType(DeploymentSubType.ROLLING_UPGRADE);
    }
    
  }
  
  /*
   * Restoring the deployment sub type of the execution plan to the original one
   */
  private void restoreDeploymentSubTypeOfPlan(DeploymentSubType orig){
    execPlan.getAutomation().setDeploymentSubType(orig);
  }

  private void checkAndDeleteFile(File fileToBeWritten){
    if(fileToBeWritten.exists()){
      logger.info(fileToBeWritten + " already exists. Deleting it before writing a new one.");
      fileToBeWritten.delete();
    }
  }

  public ConfigGraph getConfigGraph(){ 
    init();
    return getOPlan().getConfigGraph(this.tobePatchedSystemInstance);
  }

  public SystemInstance getSystemInstance(){
    return tobePatchedSystemInstance;
  }

  public List<ExecutionPhase> getExecutionPhasesOfType(PhaseType... phaseTypes){
    if(execPlan == null){
      throw new IllegalStateException("This method can be called only after generateExecutionPlan() is called.");
    }
    // Phases come back in plan order; passing no types gives an empty list.
    List<PhaseType> wanted = Arrays.asList(phaseTypes);
    List<ExecutionPhase> ret = new ArrayList<ExecutionPhase>();
    for (ExecutionPhase ep : execPlan.getExecutionPhase()) {
       if(wanted.contains(ep.getAutomationPatchingPhase().getPhaseType())){
          ret.add(ep);
       }
    }
    return ret;
  }

  public boolean isSwitchBackAfterMigrate(){
    return switchBackAfterMigrate;
  }

  @Override
  protected void finalize(){
    // Releases the OPlan thread context when the facade is garbage collected, if it was ever
    // initialized.
    cleanupThreadContext();
    oplan = null;
  }

 

  public void setSelectivePatching(boolean isEnabled) {
     // SelectivePatchingEnabled is copied into the environment during init, so a later change
     // would not reach it.
     if(init){
        throw new IllegalStateException("This method should be called immediately after creating OplanFacade object.");
     }

    this.selectivePatchingEnabled = isEnabled;
  }


  public void setOPlanEnvProperty(String propName, String propValue){
    // These setters call init(), which fixes the selective patching flag from then on.
    getOPlan().getOPlanEnv().setProperty(propName, propValue);
  }

  public void setOPatchNapplyOptions(Map<String, String> options){
    getOPlan().getOPlanEnv().setOPatchNapplyOptions(options);
  }

  public void setOPatchRollbackOptions(Map<String, String> options){
    getOPlan().getOPlanEnv().setOPatchRollbackOptions(options);
  }

}
