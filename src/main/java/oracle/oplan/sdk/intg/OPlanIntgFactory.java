/*
 * Supplies the collaborators that the patch-planning SDK uses, creating each one on its first
 * request and caching it in a protected field. Later calls to a getter return that same cached
 * object. Subclasses must provide the product driver and the dummy product driver; every other
 * object is built here with its own constructor. A subclass can assign a field before its getter
 * first runs, and the getter then returns that object instead of building one. Getters that take
 * arguments use them only when building the object.
 */
package oracle.oplan.sdk.intg;

import model.SystemInstance;
import model.common.Host;

import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.automationselection.AutomationSetSelection;
import oracle.oplan.sdk.cmdtranslator.CommandFactory;
import oracle.oplan.sdk.cookies.MakeCloneHome;
import oracle.oplan.sdk.engine.ContextPopulator;
import oracle.oplan.sdk.engine.SequencingEngineUtils;
import oracle.oplan.sdk.graphlib.ConfigGraph;
import oracle.oplan.sdk.oplan.PreProcessor;
import oracle.oplan.sdk.patch.ApplicabilityTarget;
import oracle.oplan.sdk.ui.SystemInstance2UI;
import oracle.oplan.sdk.validation.IsConfigSupported;
import oracle.osysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.osysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.osysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.osysmodel.validation.ConfigValidationException;

public abstract class OPlanIntgFactory {

    protected ProductDriver productDriver;

    protected AutomationSetSelection automationSetSelection;

    protected CommandFactory commandFactory;

    protected ConfigGraph configGraph;

    protected ContextPopulator contextPopulator;

    protected SequencingEngineUtils sequencingEngineUtils;

    protected PreProcessor preProcessor;

    protected ApplicabilityTarget applicabilityTarget;

    protected MakeCloneHome makeCloneHome;
    
    protected IsConfigSupported isConfigSupported;

    protected DummyProductDriver dummyProductDriver;

    protected SystemInstance2UI systemInstance2UI;

    /**
     * Default resource paths, which the getters below return as they are; a subclass can reassign
     * these fields to point at other resources.
     */
    protected String logoLocation = "oracle/oplan/core/readme/oracle_em_12c_logo.png";

    protected String logoDesc = "Patching";

    protected String readmeResourceBundleLocation = "oracle/oplan/core/readme/Bundle.properties";

    protected String autoResourceBundleLocation =
        "oracle/oplan/sdk/resource/AutomationBundle.properties";

    /**
     * getProductDriver calls this only while the cached field is null. If it returns null, the
     * next getProductDriver call asks again rather than caching the null.
     */
    protected abstract ProductDriver getProductDriverInstance();

    public ProductDriver getProductDriver() {
        if (productDriver == null) {
            productDriver = getProductDriverInstance();
        }
        return productDriver;
    }

    protected abstract DummyProductDriver getDummyProductDriverInstance();

    public DummyProductDriver getDummyProductDriver() {
        if (dummyProductDriver == null) {
            dummyProductDriver = getDummyProductDriverInstance();
        }
        return dummyProductDriver;
    }


    public CommandFactory getCommandFactory() {
        if (commandFactory == null) {
            commandFactory = new CommandFactory();
        }
        return commandFactory;
    }

    public ApplicabilityTarget getApplicabilityTarget() {
        if (applicabilityTarget == null) {
            applicabilityTarget = new ApplicabilityTarget();
        }
        return applicabilityTarget;
    }

    /**
     * The arguments matter only on the first call. If a later call passes a different system
     * instance or host, it still gets the graph built for the first one.
     */
    public ConfigGraph getConfigGraph(SystemInstance systemInstance, Host localHost) {
        if (configGraph == null) {
            configGraph = new ConfigGraph(systemInstance, localHost);
        }
        return configGraph;
    }

    public ContextPopulator getContextPopulator() {
        if (contextPopulator == null) {
            contextPopulator = new ContextPopulator();
        }
        return contextPopulator;
    }

    public AutomationSetSelection getAutomationSetSelection() {
        if (automationSetSelection == null) {
            automationSetSelection = new AutomationSetSelection();
        }
        return automationSetSelection;
    }

    /**
     * If the constructor throws ConfigValidationException, the field stays null, so the next call
     * builds the checker again with that call's config and mode.
     */
    public IsConfigSupported getIsConfigSupported(SystemInstance config, ExecutionMode exeMode)
    throws ConfigValidationException{
        if (isConfigSupported == null) {
            isConfigSupported = new IsConfigSupported(config, exeMode);
        }
        return isConfigSupported;
    }

    public String getLogoLocation() {
        return logoLocation;
    }

    public String getLogoDesc() {
        return logoDesc;
    }

    public String getReadmeResourceBundleLocation() {
        return readmeResourceBundleLocation;
    }

    public String getAutomationResourceBundleLocation() {
        return autoResourceBundleLocation;
    }

    public SequencingEngineUtils getSequencingEngineUtils() {
        if (sequencingEngineUtils == null) {
            sequencingEngineUtils = new SequencingEngineUtils();
        }
        return sequencingEngineUtils;
    }

    /**
     * Unlike the other getters, this one builds nothing. It returns null unless a subclass has
     * assigned preProcessor.
     */
    public PreProcessor getPreProcessor() {
        return preProcessor;
    }

    public SystemInstance2UI getSystemInstance2UI() {
        if (systemInstance2UI == null) {
            systemInstance2UI = new SystemInstance2UI();
        }
        return systemInstance2UI;
    }

    /**
     * Both getMakeCloneHome overloads share the makeCloneHome field. Whichever overload runs first
     * decides which constructor is used, and the other overload then returns that same object.
     */
    @Deprecated
    public MakeCloneHome getMakeCloneHome(ProductDriver pd, ConfigGraph cg) {
        if (makeCloneHome == null) {
            makeCloneHome = new MakeCloneHome(pd, cg);
        }
        return makeCloneHome;
    }

    /**
     * The graph and local info are used only if no clone-home object exists yet. Otherwise they
     * are ignored.
     */
    public MakeCloneHome getMakeCloneHome(ConfigGraph cg, LocalInfo localInfo) {
        if (makeCloneHome == null) {
            makeCloneHome = new MakeCloneHome(cg, localInfo);
        }
        return makeCloneHome;
    }   
}
