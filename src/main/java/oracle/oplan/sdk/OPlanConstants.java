package oracle.oplan.sdk;

/**
 * Interface fields are implicitly public static final, so each entry is a constant.
 */
public interface OPlanConstants {
	
	//----------------------------------------------------------------------------------
	// Plan automation level optional/additional parameters
	//----------------------------------------------------------------------------------
	
	/**
	 * Optional parameter to pass the inventory pointer location
	 *
	 */
	String INVPTRLOC = "invPtrLoc";
	
	/**
	 * Optional parameter key for the node number per readme
	 *
	 */
	String NODE_NUMBER_PER_README = "NodeNumberPerReadme";
	
	/**
	 * Optional parameter key for moving the config to the Oracle home
	 */
	String MOVE_CONFIG_TO_OH = "MoveConfigToOH";
	
	/**
	 * Optional RAC and GI patches list keys
	 */
	String RAC_PATCHES = "RACPatches";
	String GI_PATCHES = "GIPatches";
	
	/**
	 * Optional RAC and GI patch locations keys
	 */
	String GI_PATCH_LOCATIONS = "GIPatchLocations";
	String RAC_PATCH_LOCATIONS = "RACPatchLocations";
	
	/**
	 * Optional parameter passed as a String key
	 */
	String CLONE_ACTION_TAG = "clone_action";
	/**
	 * Key for operation type being performed (either "apply" or "rollback")
	 */
	String OPERATION = "Operation";
	/**
	 * Expected values for the OPERATION key.
	 */
	String APPLY = "apply";
	String ROLLBACK = "rollback";

	
	
	// --------------------------------------------------------------------------------------------------
	// 			Oplan Environment Property keys (pre-defined)
	// --------------------------------------------------------------------------------------------------
	
	/**
	 * Oracle Home
	 */
	String ORACLEHOME = "OracleHome";	
	/**
	 * Get the OPlan Version
	 */
	String OPLAN_VERSION = "OPlanVersion";
	/**
	 * Sub type from the automation XML
	 */
	String AUTO_DEPLOYMENT_SUB_TYPE = "autoDeploymentSubType";
	/**
	 * Deployment sub type that actually runs E.g., could set the DB to ROLLING_UPGRADE when the deployment
	 * sub type is NON_ROLLING_UPGRADE.	 */
	String RUNTIME_DEPLOYMENT_SUB_TYPE = "runtimeDeploymentSubType";
	/**
	 * Get the log dir
	 */
	String LOG_DIR = "logDir";
	/**
	 * A fully qualified class name, not a property key like the other entries.
	 */
	String OPATCH_PATCH_CLASS = "oracle.opatch.opatchsdk.OPatchPatch";
	/**
	 * Run On LAST_NODE tag - marks a subphase to execute on the last node.
	 */
	String RUN_ON_LAST_NODE_TAG = "run_on_last_node";
	/**
	 * 
	 * This can be used to disable the skip logic
	 */
	String DO_NOT_SKIP_TAG = "do_not_skip";
	/**
	 * This is to get OPlan to skip the config validation call.
	 */
	String SKIP_CONFIG_VALIDATION = "SkipConfigValidation";
	/**
	 * The property used to pass OPlanIntgFactory class name
	 */
	String INTG_FACTORY_CLASS = "IntgFactoryClass";
	
	/**
	 * This is the mapping from the Oracle home to the list of patch ids.
	 */
	String PATCH_IDS = "patchIDs";
	
	/**
	 * We set this to indicate that an Oracle Home is "patched".
	 */
	String HOME_PATCHED = "patched";
	
	/**
	 * We set this to indicate that an Oracle Home is "skipped".
	 */
	String HOME_PATCHING_SKIPPED = "skipped";
	
	/*
     * The custom logging directory option
     */
    String CUSTOM_LOG_DIR = "-customLogDir";
    

}
