package oracle.oplan.sdk.resource;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import model.common.AbstractBaseTarget;
import model.db_crs.CRSCluster;
import model.patchmodel.PatchPackage;

import oracle.opatch.system.automation.jaxb.Automation;
import oracle.opatch.system.automation.jaxb.Readme;
import oracle.opatch.system.automation.jaxb.SqlCommand;
import oracle.oplan.core.readme.HtmlReadmeGenerator;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;
import oracle.oplan.sdk.oplan.OPlanInternalException;

/**
 * Static helpers that resolve message text from class-package, readme and automation bundles. They
 * also apply the EM placeholder and 12.1 product-name rewrites.
 */
public class OPlanBundle {

    /**
     * A message whose trimmed text is LOOK(OTHER_KEY) is replaced by the message for OTHER_KEY,
     * using the same params. Chains are followed to any depth and must end in a plain message.
     */
    public static final String LOOK = "LOOK(";
    public static final String LOOK_E = ")";

    static Logger logger = Logger.getLogger(OPlanBundle.class.getName());

    public static String getMessage(Class clazz, String resName, Object... params) throws MissingResourceException {
        String message = getBundle(clazz).getString(resName);
        if (message == null) {
            return null;
        }
        String trim = message.trim();
        if (trim.startsWith(LOOK) && trim.endsWith(LOOK_E)) {
            // For example, "LOOK(ABC)" becomes "ABC)" and then "ABC". Spaces inside the
            // parentheses are kept as part of the key.
            String newKey = trim.substring(LOOK.length());
            newKey = newKey.substring(0, newKey.length() - LOOK_E.length());
            return getMessage(clazz, newKey, params);
        } else if (params == null || params.length == 0) {
            return replaceOPatchautoMessageFor12(message);
        } else {
            return replaceOPatchautoMessageFor12(MessageFormat.format(message, params));
        }
    }

    public static String getReadmeMessage(String resName, Object... params) throws MissingResourceException {
        String message = null;

        // Relies on an integration factory already registered with OPlan, for example through
        // PatchPackageFactory.getInstance.
        OPlanIntgFactory oplanIntgFactory = OPlan.getInstance().getOPlanIntgFactory();
        String readmeResource = oplanIntgFactory.getReadmeResourceBundleLocation();
        // Cuts the location at ".properties" to get a bundle base name. For example,
        // "x/readme.properties" becomes "x/readme".
        int index = readmeResource == null ? -1 : readmeResource.indexOf(".properties");
        if (index != -1) {
            readmeResource = readmeResource.substring(0, index);
        }
        if (readmeResource != null) {
            // This lookup sits outside the try. If the readme bundle itself cannot be found, the
            // exception propagates instead of falling back.
            ResourceBundle rb = ResourceBundle.getBundle(readmeResource,
                    Locale.getDefault(),
                    OPlanBundle.class.getClassLoader());
            try {
                message = rb.getString(resName);
                if (message != null) {
                    return MessageFormat.format(message, params);
                }
            } catch (MissingResourceException ec) {
                logger.info("Can not find message " + resName + " in oplancore resource bundle, need to look for it in product resource bundle");
            }
        }

        // Fallback uses getMessage, so LOOK and the 12.1 rewrite apply here but not to hits in the
        // readme bundle.
        return getMessage(HtmlReadmeGenerator.class, resName, params);
    }

    /**
     * Lookup order: "prefix-resName" and then resName in the readme bundle, then the same two keys
     * in HtmlReadmeGenerator's package bundle. For example, prefix "apply" with "TITLE" tries
     * "apply-TITLE" first. An empty prefix means no prefix.
     */
    public static String getPrefixedReadmeMessage(String prefix, String resName, Object... params) throws MissingResourceException {

        if (prefix == null || prefix.equals("")) {
            return getReadmeMessage(resName, params);
        } else {
            String message = null;
            OPlanIntgFactory oplanIntgFactory = OPlan.getInstance().getOPlanIntgFactory();
            String readmeResource = oplanIntgFactory.getReadmeResourceBundleLocation();
            int index = readmeResource == null ? -1 : readmeResource.indexOf(".properties");
            if (index != -1) {
                readmeResource = readmeResource.substring(0, index);
            }
            if (readmeResource != null) {
                ResourceBundle rb = ResourceBundle.getBundle(readmeResource,
                        Locale.getDefault(),
                        OPlanBundle.class.getClassLoader());
                try {
                    message = rb.getString(prefix + "-" + resName);
                    if (message != null) {
                        return MessageFormat.format(message, params);
                    }
                } catch (MissingResourceException ec) {
                    logger.info("Can not find message " + resName + " in oplancore resource bundle, need to look for it in product resource bundle");
                }

                try {
                    message = rb.getString(resName);
                    if (message != null) {
                        return MessageFormat.format(message, params);
                    }
                } catch (MissingResourceException e) {
                    logger.info("Can not find message " + resName + " in oplancore resource bundle, need to look for it in product resource bundle");
                }
            }

            return getPrefixedMessage(HtmlReadmeGenerator.class, prefix, resName, params);
        }
    }

    /**
     * getKeys also returns keys from parent bundles. A missing bundle throws rather than returning
     * false.
     */
    public static boolean checkIfMessageExisted(Class clazz, String resName) throws MissingResourceException {
        Enumeration<String> messageKeys = getBundle(clazz).getKeys();
        while (messageKeys.hasMoreElements()) {
            String key = messageKeys.nextElement();
            if (key.equals(resName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method is used to get messages from the automation resource bundles
     *
     * @param resName
     * @param params
     * @return
     * @throws MissingResourceException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String getMessage(String resName, Object... params) throws MissingResourceException, FileNotFoundException, IOException {
        OPlanEnv oplanenv = OPlan.getInstance().getOPlanEnv();
        URL rburl = null;
        if ( oplanenv.getAutomationFileMap() != null )
        {
            Map.Entry<Automation, URL> e = oplanenv.getAutomationFileMap().entrySet().iterator().next();
            // Resolves the bundle file against the automation's URL. For example,
            // "file:/p/automation.xml" with "messages.properties" gives
            // "file:/p/messages.properties".
            rburl = new URL( e.getValue(), e.getKey().getBundleFile() );
        }
        else if ( oplanenv.getAutomations() != null )
        {
            // fall back to old mode if automation file map is null
            Automation automation = oplanenv.getAutomations().iterator().next();
            // In this mode the bundle file must be an absolute URL.
            rburl = new URL( automation.getBundleFile() );
        }
        
        PropertyResourceBundle rb;
        try (InputStream fis = rburl.openStream()) {
            rb = new PropertyResourceBundle(fis);
        }
        
         String output = rb.getString(resName);
       
        // Always formatted, even without params, so single quotes in the text are consumed.
        return replaceOPatchautoMessageFor12(MessageFormat.format(output,params));
    }
    
    /**
     * This API looks up the prefix to see if there is a message for the step type(prefix) and
     * returns that else defaults to this resource string
     *
     * @param clazz
     * @param prefix
     * @param resName
     * @param params
     * @return
     * @throws MissingResourceException
     */
    public static String getPrefixedMessage(Class clazz, String prefix, String resName, Object... params) throws MissingResourceException {
        if (prefix == null || prefix.equals("")) {
            return getMessage(clazz, resName, params);
        } else {
            String message = null;
            try {
                //Try for the prefixed resource message
                message = getMessage(clazz, prefix + "-" + resName, params);
            } catch (MissingResourceException mre) {
            }
            if (message == null) {
                return getMessage(clazz, resName, params);
            }
            return message;
        }
    }


    /**
     * Rewrites only when the factory is initialised, the root vertex is a CRSCluster, and its
     * version starts with "12.1". "OPatch auto" and "OPatch Auto" become "OPatchauto". Inside the
     * brackets "|" is a literal, so "OPatch |uto" matches too.
     */
    private static String replaceOPatchautoMessageFor12(String message){
        if(message != null && OPlan.getInstance().haveInitIntgFactory()){
            AbstractBaseTarget rootTarget = OPlan.getInstance().getConfigGraph().getRootVertex();
            if(rootTarget !=null && rootTarget instanceof CRSCluster){
                String version = OPlan.getInstance().getConfigGraph().getRootVertex().getVersion();
                if( version != null && version.startsWith("12.1")){
                    message = message.replaceAll("OPatch [a|A]uto", "OPatchauto");
                }
            }
        }
        return message;
    }

    private static ResourceBundle getBundle(Class clazz) throws MissingResourceException {
        // Base name is the class's package plus ".Bundle". For example, a class in a.b reads
        // a.b.Bundle, so every class in one package shares it.
        String name = clazz.getPackage().getName() + ".Bundle";
        return ResourceBundle.getBundle(name, Locale.getDefault(), clazz.getClassLoader());
    }

    /**
     * Returns null instead of throwing for missing keys or bundles; callers must handle null.
     */
    public static String getPrefixedMessageNE(Class clazz, String prefix, String resName, Object... params) {
        String res = null;
        try {
            res = getPrefixedMessage(clazz, prefix, resName, params);
        } catch (MissingResourceException mre) {
        }
        return res;
    }
    
    
    public static String getMessageNE(Class clazz, String resName, Object... params) {
        String res = null;
        try {
            res = getMessage(clazz, resName, params);
        } catch (MissingResourceException mre) {
        }
        return res;
    }

    /**
     * This method is used to get the title string from automation xml title tag
     * 1st priority is given to propertyKey, which is loaded from resource bundle
     * then if no key found, plain text in value is used instead
     * in case neither key nor value is possible to fetch the message, null is returned
     *
     * @param readme
     * @return
     */
    public static String getATitle(Readme readme) {
        // The property key wins when it resolves. Otherwise the literal value is used, with null
        // or "" giving null. No EM formatting is done, unlike step messages.
        if (readme == null) {
            return null;
        }
        if (readme.getTitle() == null) {
            return null;
        }
        //LOOK the propertyKey first
        if (readme.getTitle().getPropertyKey() != null) {
            String res = getFromAutomationResourceBundle(readme.getTitle().getPropertyKey());
            if (res != null) {
               return res;
            }
        }
        if (readme.getTitle().getValue() == null) {
            return null;
        }
        if (readme.getTitle().getValue().equals("")) {
            return null;
        }
        return readme.getTitle().getValue();
    }

    /**
     * This method is used to get the string from automation xml step message tag
     * 1st priority is given to propertyKey, which is loaded from resource bundle
     * then if no key found, plain text in value is used instead
     * in case neither key nor value is possible to fetch the message, null is returned
     *
     * @param readme
     * @return
     */
    public static String getStepMessage(Readme readme) {
        if (readme == null) {
            return null;
        }
        if (readme.getMessage() == null) {
            return null;
        }
        // Must be non-null, since equals is called on it below. In EM mode {0} and {1} are filled
        // with single quotes, so "run {0}x{1}" becomes "run 'x'". Other modes return the
        // placeholders untouched.
        ExecutionMode executionMode = OPlan.getInstance().getOPlanEnv().getExecutionMode();
        //LOOK the propertyKey first
        if (readme.getMessage().getPropertyKey() != null) {
            String res = getFromAutomationResourceBundle(readme.getMessage().getPropertyKey());
            if (res != null) {
                if (executionMode.equals(ExecutionMode.EM)){
                    return MessageFormat.format(res, "'" , "'");
                }
                return res;
            }
        }
        if (readme.getMessage().getValue() == null) {
            return null;
        }
        if (readme.getMessage().getValue().equals("")) {
            return null;
        }
        if (executionMode.equals(ExecutionMode.EM)){
            return MessageFormat.format(readme.getMessage().getValue(), "'" , "'");
        } 
        return readme.getMessage().getValue();
    }

    /**
     * This method is used to get the string from automation xml step troubleshoot tag
     * 1st priority is given to propertyKey, which is loaded from resource bundle
     * then if no key found, plain text in value is used instead
     * in case neither key nor value is possible to fetch the message, null is returned
     *
     * @param readme
     * @return
     */
    public static String getStepTroubleshoot(Readme readme) {
        if (readme == null) {
            return null;
        }
        if (readme.getTroubleshoot() == null) {
            return null;
        }
        ExecutionMode executionMode = OPlan.getInstance().getOPlanEnv().getExecutionMode();
        //LOOK the propertyKey first
        if (readme.getTroubleshoot().getPropertyKey() != null) {
            String res = getFromAutomationResourceBundle(readme.getTroubleshoot().getPropertyKey());
            if (res != null) {
                if (executionMode.equals(ExecutionMode.EM)){
                    return MessageFormat.format(res, "'" , "'");
                }
                return res;
            }
        }
        if (readme.getTroubleshoot().getValue() == null) {
            return null;
        }
        if (readme.getTroubleshoot().getValue().equals("")) {
            return null;
        }
        if (executionMode.equals(ExecutionMode.EM)){
            return MessageFormat.format(readme.getTroubleshoot().getValue(), "'" , "'");
        } 
        return readme.getTroubleshoot().getValue();
    }


    /**
     * This method is used to get the string from automation xml fatal error message tag
     * 1st priority is given to propertyKey, which is loaded from resource bundle
     * then if no key found, plain text in value is used instead
     * in case neither key nor value is possible to fetch the message, null is returned
     *
     * @param error
     * @return message string
     */
    public static String getErrorMessage(SqlCommand.ErrorHandling.FatalError error) {
        // Same key-then-value rule as titles, without EM formatting.
        if (error == null) {
            return null;
        }
        if (error.getMessage() == null) {
            return null;
        }
        //LOOK the propertyKey first
        if (error.getMessage().getPropertyKey() != null) {
            String res = getFromAutomationResourceBundle(error.getMessage().getPropertyKey());
            if (res != null) {
               return res;
            }
        }
        if (error.getMessage().getValue() == null) {
            return null;
        }
        if (error.getMessage().getValue().equals("")) {
            return null;
        }
        return error.getMessage().getValue();
    }



    /**
     * This method is used to get messages from the automation resource bundle, no need to use prefixed or not
     * the parent method ensures the correct message string presence
     *
     * @param resName
     * @return
     */
    public static String getFromAutomationResourceBundle(String resName) {
        // Lookup order: the integration factory's automation bundle, then this package's
        // AutomationBundle, then the primary patch's bundle text. The last is used only when that
        // patch has automation XMLs. A miss in any of them falls through. Null is returned when
        // nothing applies.
        String message = null;
        OPlanIntgFactory oplanIntgFactory = OPlan.getInstance().getOPlanIntgFactory();
        String automationResource = oplanIntgFactory.getAutomationResourceBundleLocation();
        int index = automationResource == null ? -1 : automationResource.indexOf(".properties");
        if (index != -1) {
            automationResource = automationResource.substring(0, index);
        }
        ResourceBundle rb ;
        if (automationResource != null) {
            try {
                rb = ResourceBundle.getBundle(automationResource,
                        Locale.getDefault(),
                        OPlanBundle.class.getClassLoader());
                message = rb.getString(resName);
            } catch (MissingResourceException e) {
                message = null;
            }
           
        }
        if (message == null){
            try {
                String name = OPlanBundle.class.getPackage().getName() + ".AutomationBundle";
                rb = ResourceBundle.getBundle(name, Locale.getDefault(), OPlanBundle.class.getClassLoader());
                message = rb.getString(resName);
            } catch (MissingResourceException e) {
                message = null;
            }
        }
        if (message == null){
            try {
                //if no resource bundle that we have brought, try getting from patch
                PatchPackage primaryPatch = OPlan.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
                if ( primaryPatch != null && primaryPatch.getAutoXmls() != null && ! primaryPatch.getAutoXmls().isEmpty() ) {
                    String rbFile = primaryPatch.getResourceBundle();
                    if (rbFile != null) {
                        // getBytes uses the platform default charset, so non-ASCII text depends on
                        // that setting.
                        rb = new PropertyResourceBundle(new ByteArrayInputStream(rbFile.getBytes()));
                        message = rb.getString(resName);
                    }   
                }
            } catch (MissingResourceException e) {
                message = null;
            } catch (IOException ex) {
                throw new OPlanInternalException("Fail to get the message string " + resName + " from the resource bundle ", ex);
            }
        }
        // EM placeholders are replaced before the 12.1 rewrite. Only automation-bundle messages
        // get this substitution.
        message = replaceMsgForEM(message);
        return replaceOPatchautoMessageFor12(message);
    }

    /**
     * Filled at class load through getMessage on OPlan's package bundle. If HOST_NAME_REPLACE or
     * ORACLE_HOME_DESC_REPLACE is missing, class initialisation fails and OPlanBundle cannot be
     * used. The database and home name placeholders are replaced with nothing.
     */
    static Map<String, String> msgMapForEM = new HashMap<String, String>();

    static{
        msgMapForEM.put("%Host.hostName%", OPlanBundle.getMessage( OPlan.class, "HOST_NAME_REPLACE"));
        msgMapForEM.put("%OracleHome.description%", OPlanBundle.getMessage( OPlan.class, "ORACLE_HOME_DESC_REPLACE"));
        msgMapForEM.put("%RACDatabase.databaseName%", "");
        msgMapForEM.put("%OracleHome.homeName%", "");
    }
    private static String replaceMsgForEM(String message){
        String result = message;
        if (result != null){
            ExecutionMode executionMode = OPlan.getInstance().getOPlanEnv().getExecutionMode();
            // Written as EM.equals(mode), so a null mode simply skips the replacement. Map
            // iteration order decides the replacement order.
            if ( ExecutionMode.EM.equals(executionMode)) {
                Set<String> matchKeys = msgMapForEM.keySet();
                for (String matchKey : matchKeys){
                    result = result.replace(matchKey, msgMapForEM.get(matchKey));
                }
            } 
        }
        return result;
        
    }
}
