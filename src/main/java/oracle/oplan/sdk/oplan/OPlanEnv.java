package oracle.oplan.sdk.oplan;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.patchmodel.PatchPackage;

import oracle.opatch.system.automation.jaxb.Automation;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.OPlanAccessOptParamKeys;
import oracle.oplan.sdk.OPlanException;
import oracle.oplan.sdk.patch.PatchPackageFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;
import oracle.osysmodel.patchsdk.PatchPackageException;

/**
 * The class encapsulates the set of environment variables and many derived constants.
 *
 * There are two forms of environment variables: named properties (just like a standard java
 * properties), and special properties. Named properties are simply stored in this class with no
 * other special treatment. Special properties are methods that calculate the special parameter
 * somehow. They are annotated with the @AProperty annotation and carry no arguments, so they are
 * easy to find.
 *
 */
@SuppressWarnings("rawtypes")
public class OPlanEnv {

    private Logger logger = Logger.getLogger(OPlanEnv.class.getName());

    /**
     * RUNTIME retention is required because collectProperties finds these annotations by
     * reflection while the program runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ ElementType.METHOD })
    public static @interface AProperty {
        String value();
    }

    // Cache of special property methods by property name
    HashMap<String, Method> specialProperties;

    /**
     * Look for special properties, and store them in a hash table to avoid reflective method on
     * every use.
     */
    private void collectProperties() {
        specialProperties = new HashMap<String, Method>();
        // getMethods lists only public methods, including inherited ones and those of the runtime
        // subclass. An @AProperty on a non-public method is therefore never registered. If two
        // methods carry the same name, the one put last wins.
        for (Method m : getClass().getMethods()) {
            AProperty ann = m.getAnnotation(AProperty.class);
            if (ann != null) {
                specialProperties.put(ann.value(), m); // store the property
                logger.finest("Found property " + ann.value());
            }
        }
    }

    /**
     * Invoke special properties method
     *
     * @param propName name of property
     * @return value of property
     */
    private String getSpecialProperty(String propName) {
        logger.fine("Getting special property: " + propName);
        // Callers check containsKey first, so m is not null here.
        Method m = specialProperties.get(propName); // lookup the method associated with name
        try {
            // Invoked with no arguments, so every @AProperty method must take none. A null result
            // is returned as null.
            Object o = m.invoke(this); // compute the property value
            return o == null ? null : o.toString(); // convert to string
        } catch (IllegalAccessException e) {
            throw new OPlanInternalException(e);
        } catch (InvocationTargetException e) {
            throw new OPlanInternalException(e);
        }
    }

    /**
     * The special-property table must exist before setProperties runs, because validateProperties
     * reads it.
     */
    public OPlanEnv() {
        collectProperties();
    }

    Properties props = new Properties();

    /**
     * Set the properties for later retrieval by getProperty. If no properties are stored yet, the
     * given object is kept directly; otherwise its entries are merged into the stored properties.
     *
     * @param props properties to set
     */
    public void setProperties(Properties props) {
        // Validation runs first, so a non-string key or value throws before anything is stored.
        // Unrecognized names only log a warning and are still kept.
        validateProperties(props);
        // If properties are already there, merge the new ones in. Else, just store the props
        // object directly.
        if (this.props == null || this.props.isEmpty()) {
            this.props = props;
        } else {
            Iterator<Entry<Object, Object>> it = props.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Object, Object> entry = it.next();
                if (!this.props.contains(((String) entry.getKey()))) {
                    this.props.setProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }
        }
    }

    private void validateProperties(Properties props) {
        for (Entry<Object, Object> e : props.entrySet()) {
            Object key = e.getKey();
            Object value = e.getValue();
            if (! (key instanceof String)) {
                throw new OPlanInternalException("Non-string property key");
            }
            String skey = (String) key;
            if (! (value instanceof String)) {
                throw new OPlanInternalException("Non-string property value of " + skey);
            }
            if (! specialProperties.containsKey(skey)) {
                logger.warning("Unrecognized property \"" + skey + "\"");
            }
        }
    }

    /**
     * Retrieves the stored "basic" (non-special) properties.
     *
     * @return the stored properties
     */
    public Properties getProperties() {
        return props;
    }

    /**
     * Sets a "basic" (non-special) property.
     *
     * @param propName name of property to set
     * @param propValue value to set for the property
     */
    public void setProperty(String propName, String propValue) {
        props.setProperty(propName, propValue);
    }

    /**
     * Get the value of an environment property
     *
     * @param propName name of the property
     * @return String value of the property, or null if not set
     */
    public String getProperty(String propName) {
        // A special name always goes through its method, which hides any basic property of the
        // same name unless that method reads props itself.
        if (specialProperties.containsKey(propName)) {
            return getSpecialProperty(propName);
        } else {
            logger.config("Unrecognized property reference " + propName);
            return props.getProperty(propName);
        }
    }

    /**
     * Gets a file/directory property
     *
     * @param propName name of property
     * @param require_exists if true, thrown an exception if the file does not exist
     * @return File object; an exception is thrown if the property is not set
     */
    protected File getRequiredFileProperty(String propName, boolean require_exists) {
        String value = props.getProperty(propName);
        if (value == null) {
            throw new OPlanInternalException(propName + " is required, but not set.");
        }
        // A relative path is resolved against the JVM's current directory.
        File f = new File(value).getAbsoluteFile();
        if (require_exists && !f.exists()) {
            throw new OPlanUserException("FILE_PROPERTY_DNE", propName, f.getAbsolutePath());
        }
        return f;
    }

    /**
     * Gets a file/directory property that is optional
     *
     * @param propName name of property
     * @param require_exists if true, similar to getRequiredFileProperty
     * @return default_value if the property does not exist; otherwise, a File object
     */
    protected File getOptionalFileProperty(String propName, File default_value,
        boolean require_exists) {
        String value = props.getProperty(propName);
        if (value == null) {
            // The default is returned as given: it is neither made absolute nor checked for
            // existence, even when require_exists is true.
            return default_value;
        }
        File f = new File(value).getAbsoluteFile();
        if (require_exists && !f.exists()) {
            throw new OPlanUserException("FILE_PROPERTY_DNE", propName, f.getAbsolutePath());
        }
        return f;
    }

    /**
     * Gets a list of patches passed for a target(RAC,GI) via command line
     *
     * @param propName name of property
     * @return a list of Files of patch directories on disk, or null if the property is not set
     */

    protected List<File> getListOfPatchesForTargetProperty(String propName) {
        List<File> patchLocations = new ArrayList<File>();
        if (props.getProperty(propName) == null) {
            return null;
        }
        // The value is split on commas with no trimming, so "a, b" yields the paths "a" and " b".
        // A single missing directory aborts the whole list.
        String[] patchLocs = props.getProperty(propName).split(",");
        for (String patchLoc : patchLocs) {
            File patchLocation = new File(patchLoc).getAbsoluteFile();
            if (!patchLocation.exists()) {
                throw new OPlanUserException("FILE_PROPERTY_DNE", propName, patchLocation
                    .getAbsolutePath());
            }
            patchLocations.add(patchLocation);
        }
        return patchLocations;
    }

    // **************************************************************************
    // *** The derived (special) properties
    // **************************************************************************

    /**
     * Returns the OPlan location, defaulting to $ORACLE_HOME/OPatch/oplan/oplan.
     *
     * @return OPlan location
     */
    @AProperty("OPlanLocation")
    public File getOPlanLocation() {
        // The separator follows the target's OS, not the local one. "$ORACLE_HOME" is kept as
        // literal text here, and this default skips the existence check.
        String FileSeparator = isTargetOnWindows() ? "\\" : "/";
        return getOptionalFileProperty("OPlanLocation", new File("$ORACLE_HOME" + FileSeparator
            + "OPatch" + FileSeparator + "oplan" + FileSeparator + "oplan"), true);
    }

    /**
     * Returns the location of the configuration XML specified by the command line
     *
     * @return configuration XML file
     */
    @AProperty("ConfigXML")
    public File getConfigXML() {
        // Not read from props; it always comes from the OPlan singleton's log info.
        return OPlan.getInstance().getLogInfo().getConfigXml().getAbsoluteFile();
    }

    /**
     * Returns the session ID, which is a timestamp created from the current date and time.
     *
     * @return a date string in the format yyyy-MM-dd-HH-mm-ss
     */
    @AProperty("SessionID")
    public String getSessionID() {
        String propName = "SessionID";
        // The first call stores the timestamp in props, so every later call in the session returns
        // the same value, for example a string shaped like yyyy-MM-dd-HH-mm-ss. A SessionID set
        // beforehand is used instead.
        if (!props.containsKey(propName)) {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
          String datestr = sdf.format(new Date());
          props.put(propName, datestr);
        }
        return props.getProperty(propName);
    }

    /**
     * Falls back to the literal "localhost" when no local info is available.
     */
    static String checkLocalHost() {
        // Local info may be null
        if (OPlan.getInstance().getLocalInfo() != null) {
            return OPlan.getInstance().getLocalInfo().getLocalHostName();
        } else {
            return "localhost";
        }
    }

    /**
     * Returns the localhost name of the current machine or master host 
     * */
    @AProperty("LocalHost")
    public String getLocalHost() {
        String propName = "LocalHost";
        // Cached in props on first use, so later changes to the local info are not seen.
        if (!props.containsKey(propName)) {
            props.put(propName, checkLocalHost());
        }
        return props.getProperty(propName);
    }

    /**
     * Returns the ORACLE_HOME from the environment or set from command line
     */
    @AProperty("OracleHome")
    public String getTargetHome() {
        // An explicit property wins over the ORACLE_HOME environment variable. The result is null
        // when neither is set.
        return props.getProperty("OracleHome", System.getenv("ORACLE_HOME"));
    }

    /**
     * Returns the OPlan version, or "No Version Info" if not set
     */
    @AProperty("OPlanVersion")
    public String getOPlanVersion() {
        return props.getProperty("OPlanVersion", "No Version Info");
    }

    @AProperty("UserInvokingOplan")
    public String getUserInvokingOplan() {
        return props.getProperty("UserInvokingOplan");
    }

    @AProperty("RootUser")
    public String getRootUser() {
        return props.getProperty("RootUser", "root");
    }

    /** A [temporary] directory, or defaults */
    @AProperty("TmpFilesDir")
    public File getTmpFilesDir() {
        File tmpFilesDir = null;
        if (isTargetOnWindows()) {
            tmpFilesDir = new File("C:\\Temp");
        } else {
            tmpFilesDir = new File("/tmp");
        }
        // The default is chosen by target OS and need not exist.
        return getOptionalFileProperty("TmpFilesDir", tmpFilesDir, false);
    }

    /** A boolean; true if OPatch CM required */
    @AProperty("ConfigureOCM")
    public boolean getConfigureOCM() {
        // parseBoolean gives false for any value other than "true" in any case. Only an unset
        // property defaults to true.
        return Boolean.parseBoolean(props.getProperty("ConfigureOCM", "true"));
    }

    @AProperty("ExecutionMode")
    public ExecutionMode getExecutionMode() {
        String executionMode = props.getProperty("ExecutionMode");
        if (executionMode == null) {
          executionMode = ExecutionMode.STANDALONE.toString();
        }
        try {
            // valueOf needs the exact enum constant name, so case must match. Anything else
            // becomes a user error.
            return ExecutionMode.valueOf(executionMode);
        } catch (IllegalArgumentException e) {
            throw new OPlanUserException("EXECUTION_MODE_NOT_RECOGNIZED", executionMode);
        }
    }

    @AProperty("AdminServerURL")
    public String getAdminServerURL() {
        return props.getProperty("AdminServerURL", "");
    }

    @AProperty("AdminServerUser")
    public String getAdminServerUser() {
        return props.getProperty("AdminServerUser", "");
    }

    @AProperty("AdminServerPassword")
    public String getAdminServerPassword() {
        return props.getProperty("AdminServerPassword", "");
    }

    /**
     * Returns the location of the patch bundle directory on disk on the management server
     *
     * @return bundle directory [existence required by default]
     */
    @AProperty("BundlePatchLocation")
    public File getBundlePatchloc() {
        return getRequiredFileProperty("BundlePatchLocation", true);
    }
    
    /**
     * Returns the location of the RAC patches(comma separated) on disk on the management server
     *
     * @return a list of Files for the RAC patches
     */
    @AProperty("RACPatchLocations")
    public List<File> getRACPatchLocations() {
        return getListOfPatchesForTargetProperty("RACPatchLocations");
    }

    /**
     * Returns the location of the GI patches(comma separated) on disk on the management server
     *
     * @return a list of Files for the GI patches
     */
    @AProperty("GIPatchLocations")
    public List<File> getGIPatchLocations() {
        return getListOfPatchesForTargetProperty("GIPatchLocations");
    }
    
	/**
	 * Returns the comma separated list of patch locations of all patches
	 * in the patches bag
	 * 
	 * @return a string with all the patch locations
	 */
	@AProperty("AllPatchLocations")
	public String getAllPatchLocations() {
		// Computed once from the patches bag, which this call builds if needed, then cached in
		// props. An empty bag stores "".
		String propName = "AllPatchLocations";
		String allPatchLocs = "";
		if (!props.containsKey(propName)) {
			for (PatchPackage patch : getPatchesBag().getBagContents()) {
				if (allPatchLocs.equals("")) {
					allPatchLocs = patch.getPatchLocation();
				} else {
					allPatchLocs =
							allPatchLocs + "," + patch.getPatchLocation();
				}
			}
			props.put(propName, allPatchLocs);
		}
		return props.getProperty(propName);
	}

    /**
     * Returns the location of a dummy patch for the command line that doesn't need a patch
     *
     * @return patch directory [existence IS NOT required by default]
     */
    public File getDummyPatchloc() {
        // Reads the same property as getBundlePatchloc but skips the existence check. The
        // bundle-stream path in getPatchesBag relies on this.
        return getRequiredFileProperty("BundlePatchLocation", false);
    }

    /**
     * Gets a comma separated list of patch ids along with patch id of parent.
     *
     * @return patchIDs
     */
    @AProperty("PatchIDs")
    public String getPatchIDs() {
        String propName = "PatchIDs";
        // The first call builds the patches bag and caches the list. Later bag changes are not
        // reflected.
        if (!props.containsKey(propName)) {
            String patchIds = getPatchesBag().getPatchesListAsString();
            props.put(propName, patchIds);
        }
        return props.getProperty(propName);
    }

    /**
     * Returns the operation to be performed
     *
     * @return the operation specified on the command-line or as a property
     */
    @AProperty("Operation")
    public Operation getOperation() {
        String propName = "Operation";
        // Defaults to apply. The value is trimmed before matching, and an invalid value is an
        // internal error rather than a user error.
        String value = props.getProperty(propName, "apply");  // defaults to apply
        try {
            return Operation.fromValue(value.trim());
        } catch (IllegalArgumentException e) {
            throw new OPlanInternalException("The value \"" + value + "\" is not valid for "
                + propName + ".");
        }
    }

    /**
     * Returns the path to the oracle home's default logging
     * directory
     *
     * @return the directory where OPlan writes its log file
     */
    public File getTargetHomeLogDir() {
        String FileSeparator = isTargetOnWindows() ? "\\" : "/";
        // Yields <home>/cfgtoollogs/oplan, using the target's separator.
        return new File(getTargetHome(), "cfgtoollogs" + FileSeparator + "oplan");
    }
    
    /**
     * Returns the directory where this session's logs are stored.
     *
     * @return a [temporary] directory to place logs in for this session
     */
    @AProperty("logDir")
    public File getLogDir() {
        File logDir;
        // Precedence is logDir, then LogFileDirectory, then the target home's log dir, then
        // java.io.tmpdir/oplanlog. Empty strings count as unset. Nothing is cached or checked for
        // existence.
        if (props.getProperty("logDir") != null && props.getProperty("logDir").length() > 0) {
          logDir = new File(props.getProperty("logDir"));
        } else if (props.getProperty("LogFileDirectory") != null && props.getProperty("LogFileDirectory").length() > 0){
          logDir = new File(props.getProperty("LogFileDirectory"));
        } else if (this.getTargetHome() != null && this.getTargetHome().length() > 0){
          logDir = getTargetHomeLogDir();
        } else {
          final String tmpdir = System.getProperty("java.io.tmpdir");
          logDir = new File(tmpdir, "oplanlog");
        }
        return logDir;
    }

    /**
     * Is there a configuration snapshot?
     *
     * @return a boolean indicated the if the configuration snapshot is present
     */
    public boolean hasConfigurationSnapshot() {
        // Tests only that the key is present. getConfigurationSnapshot additionally requires the
        // file to exist.
        return props.containsKey("ConfigurationSnapshot");
    }

    /**
     * Returns the configuration snapshot
     *
     * @return a File object representing the configuration snapshot
     */
    @AProperty("ConfigurationSnapshot")
    public File getConfigurationSnapshot() {
        return getRequiredFileProperty("ConfigurationSnapshot", true);
    }

    /**
     * @return the value of the "SkipConfigValidation" property
     */
    @AProperty("SkipConfigValidation")
    public String getSkipConfigValidation() {
        return props.getProperty("SkipConfigValidation");
    }

    @AProperty("ProductFamily")
    public String getProductFamily() {
        return props.getProperty("ProductFamily");
    }

    /**
     * @return True if the target is required to be exadata, otherwise false
     */
    public boolean getRequireExadata() {
        return Boolean.parseBoolean(props.getProperty("RequireExadata", "true"));
    }

    /**
     * Returns value of "NodeNumberPerReadme" property
     *
     * @return string representing the nodeNumberPerReadme
     */
    @AProperty("NodeNumberPerReadme")
    public String getNodeNumberPerReadme() {
        return props.getProperty("NodeNumberPerReadme", "-1");
    }

    /**
     * @return the value of the "MoveConfigToOH" property, or an empty string if not set
     */
    @AProperty("MoveConfigToOH")
    public String getMoveConfigToOH() {
        return props.getProperty("MoveConfigToOH", "");
    }

    /**
     * @return True if Selective patching allowed, otherwise false
     */
    @AProperty("SelectivePatchingEnabled")
    public boolean selectivePatchingEnabled() {
        return Boolean.parseBoolean(props.getProperty("SelectivePatchingEnabled", "false"));
    }

    /** Is db 11.2.0.2 required? */
    public boolean getRequire_11_2_0_2() {
        return Boolean.parseBoolean(props.getProperty("Require_11.2.0.2", "true"));
    }

    /**
     * @return The bundle xml hash if it exists
     */
    public BigInteger getBundleHash() {
        if (!props.containsKey("BundleHash")) {
            return null;
        }
        // Parsed as hexadecimal without a prefix, so "ff" gives 255. Non-hex text throws
        // NumberFormatException.
        return new BigInteger(props.getProperty("BundleHash"), 16); // hex
    }

    /**
     * @return The minimum allowed OPatch version
     */
    @AProperty("MinimumOPatchVersion")
    public String getMinimumOPatchVersion() {
        return props.getProperty("MinimumOPatchVersion", "11.1.0.9.0");
    }

    /**
     * @return The console log level
     */
    @AProperty("ConsoleLogLevel")
    public Level getConsoleLogLevel() {
        // Level.parse accepts a level name such as "FINE" or an integer string such as "500".
        // Unknown text throws IllegalArgumentException. Default is OFF.
        String prop = props.getProperty("ConsoleLogLevel", Level.OFF.getName());
        return Level.parse(prop.trim());
    }

    /**
     * @return The log file level
     */
    @AProperty("LogFileLevel")
    public Level getLogFileLevel() {
        // Same parsing as the console level. Default is CONFIG.
        String prop = props.getProperty("LogFileLevel", Level.CONFIG.getName());
        return Level.parse(prop.trim());
    }

    @AProperty("IntgFactoryClass")
    public String getIntgFactoryClass() {
        return props.getProperty("IntgFactoryClass");
    }

    /*******************************************************************************
     * Whether the target runs on Windows
     ******************************************************************************/

    boolean isTargetOnWindows = false;

    /**
     * Drives the path separators and temp defaults above, so set it before reading any path
     * property.
     */
    public boolean isTargetOnWindows() {
        return isTargetOnWindows;
    }

    public void setTargetOnWindows(boolean isTargetOnWindows) {
        this.isTargetOnWindows = isTargetOnWindows;
    }

    /*******************************************************************************
     * Stream of the bundle.xml, used instead of the bundle patch location when set
     ******************************************************************************/

    InputStream bundleXMLStream = null;

    /**
     * When set, getPatchesBag reads the primary bundle from this stream instead of the
     * BundlePatchLocation directory. It has an effect only before the bag is first built.
     */
    public void setBundleXMLStream(InputStream bundleXMLStream) {
        this.bundleXMLStream = bundleXMLStream;
    }

    /*******************************************************************************
     * Manage the patch objects for all the patches
     ******************************************************************************/

    PatchPackagesBag patchesBag = null;

    /**
     * @param patchesBag the patches bag to use
     */
    public void setPatchesBag(PatchPackagesBag patchesBag) {
        // Replaces the cached bag. Setting null makes the next getPatchesBag call rebuild it.
        this.patchesBag = patchesBag;
    }

    /**
     * @return the patches bag, built on first use
     */
    public synchronized PatchPackagesBag getPatchesBag() {
        // Synchronized, so concurrent first calls build the bag once. After that the cached bag is
        // returned as is.
        logger.entering(getClass().getName(), "getPatchesBag");
        if (patchesBag != null) {
            return patchesBag;
        }
        patchesBag =
            PatchPackageFactory.getInstance(OPlan.getInstance().getOPlanIntgFactory())
                .getPatchPackageBagInstance();
        if (bundleXMLStream != null) {
            try {
                PatchPackage patch =
                    PatchPackageFactory.getInstance(OPlan.getInstance().getOPlanIntgFactory())
                        .getPatchBundleFromBundleStream(bundleXMLStream,
                            getDummyPatchloc().getPath());
                patchesBag.add(patch);
                // Only the bundle becomes the primary package. RAC and GI patches are added after
                // it, in that order, as non-primary entries.
                patchesBag.setPrimaryPatchPackage(patch);
            } catch (PatchPackageException e) {
                throw new OPlanException(e);
            }
        } else {
            try {
                logger.log(Level.INFO, "Getting patch object for patch at location "
                    + getBundlePatchloc().getAbsolutePath());
                PatchPackage p =
                    PatchPackageFactory.getInstance(OPlan.getInstance().getOPlanIntgFactory())
                        .getPatchPackageFromDir(getBundlePatchloc());
                patchesBag.add(p);
                patchesBag.setPrimaryPatchPackage(p);
            } catch (PatchPackageException e) {
                throw new OPlanException(e);
            }
        } 
        // Each call re-reads and re-checks the RAC property, so the same list is parsed several
        // times here.
        if (getRACPatchLocations() != null && !getRACPatchLocations().isEmpty()) {
            for (File patch : getRACPatchLocations()) {
                try {
                    logger.log(Level.FINE, "Adding RAC patch"+patch+" to the patch bag");
                    PatchPackage p =
                        PatchPackageFactory.getInstance(OPlan.getInstance().getOPlanIntgFactory())
                            .getPatchPackageFromDir(patch);
                    patchesBag.add(p);
                } catch (PatchPackageException e) {
                    throw new OPlanException(e);
                }
            }
        }
        if (getGIPatchLocations() != null && !getGIPatchLocations().isEmpty()) {
            for (File patch : getGIPatchLocations()) {
                try {
                    PatchPackage p =
                        PatchPackageFactory.getInstance(OPlan.getInstance().getOPlanIntgFactory())
                            .getPatchPackageFromDir(patch);
                    logger.log(Level.FINE, "Adding GI patch"+patch+" to the patch bag");                    
                    patchesBag.add(p);
                } catch (PatchPackageException e) {
                    throw new OPlanException(e);
                }
            }
        } 
        logger.exiting(getClass().getName(), "getPatchBundle");
        return patchesBag;
    }

    /*******************************************************************************
     * Manage the automation objects for all the patches
     ******************************************************************************/

    Map<Automation, URL> automationFileMap = null;

    List<Automation> automations = null;

    /**
     * @return automationfile maps
     */
    public Map<Automation, URL> getAutomationFileMap() {
        return automationFileMap;
    }

    /**
     * @param automationFileMap file map to set for automations
     */
    public void setAutomationFileMap(Map<Automation, URL> automationFileMap) {
        this.automationFileMap = automationFileMap;
    }

    /**
     * @return automations list
     */
    public List<Automation> getAutomations() {
        return automations;
    }

    /**
     * @param automations list to set for automations
     */
    public void setAutomations(List<Automation> automations) {
        this.automations = automations;
    }

    /*******************************************************************************
     * Manage the skipped managed targets during config parsing
     ******************************************************************************/
    Map<Class, List<String>> skippedTargetMap = new HashMap<Class, List<String>>();

    /**
     * @return skippedTargetMap
     */
    public Map<Class, List<String>> getSkippedTargetMap() {
        return skippedTargetMap;
    }

    /*******************************************************************************
     * Manage the options of OPatch belonging to apply phase
     ******************************************************************************/
    Map<String, String> OPatchNapplyOptions;

    /**
     * @param options map that would hold the OPatch apply options
     */
    public void setOPatchNapplyOptions(Map<String, String> options) {
        OPatchNapplyOptions = options;
    }

    /**
     * @return the OPatch apply options
     */
    public Map<String, String> getOPatchNapplyOptions() {
        return OPatchNapplyOptions;
    }

    Map<String, String> OPatchRollbackOptions;

    public void setOPatchRollbackOptions(Map<String, String> options) {
        OPatchRollbackOptions = options;
    }

    public Map<String, String> getOPatchRollbackOptions() {
        return OPatchRollbackOptions;
    }

    /*******************************************************************************
     * Manage the patching status of an ORACLE_HOME
     ******************************************************************************/
    Map<String, String> patchingStatusOfOracleHome = new HashMap<String, String>();

    /**
     * The live map is returned, and callers update it in place. The same holds for
     * getOptionalParam and getSkippedTargetMap.
     */
    public Map<String, String> getPatchingStatusOfOracleHome() {
        return patchingStatusOfOracleHome;
    }

    /*******************************************************************************
     * Manage optional parameters coming from access layer APIs
     ******************************************************************************/
    Map<OPlanAccessOptParamKeys, String> optionalParam = new HashMap<OPlanAccessOptParamKeys, String>();

    public Map<OPlanAccessOptParamKeys, String> getOptionalParam() {
        return optionalParam;
    }

}
