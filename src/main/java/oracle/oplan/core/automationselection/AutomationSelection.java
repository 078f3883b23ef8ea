/*
 * Chooses which automation definitions drive the current plan, drawing on two sources: automations
 * shipped with the primary patch and automations picked from the library by the integration
 * factory's automation set selection. Both public selectAutomation methods parse each source and
 * skip definitions that fail to read or validate. They then compare the version of the first
 * definition from each source with compareVersion. The patch side wins when its version is equal
 * or higher, or when the library yields nothing. The no-argument form reads patch files from disk
 * and returns a map filtered by the environment's operation; the other form parses XML strings and
 * returns at most one automation matching the requested type, subtype, operation and strategy.
 */
package oracle.oplan.core.automationselection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.patchmodel.PatchPackage;

import oracle.opatch.system.automation.AutomationHelper;
import oracle.opatch.system.automation.AutomationXMLValidationException;
import oracle.opatch.system.automation.jaxb.Automation;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.oplan.sdk.oplan.OPlanEnv;
import oracle.oplan.sdk.oplan.OPlanInternalException;
import oracle.oplan.sdk.oplan.OPlanUserException;
import oracle.oplan.sdk.util.OPlanUtils;

public class AutomationSelection {
    
    
    /**
     * Reads one automation from a URL, passing true to readAutomation; the stream is closed by
     * try-with-resources. Read and validation failures are printed to standard output, logged at
     * CONFIG and turned into a null return, so callers must skip nulls.
     */
    public static Automation URLtoAutomation(URL url) {
        Logger logger = Logger.getLogger(AutomationSelection.class.getName());
        AutomationHelper ah = AutomationHelper.getInstance();
        try (InputStream s = url.openStream()) {
            return ah.readAutomation(s, true);
        } catch (IOException e ) {
            System.out.println("Unable to read automation file:"
            + url.toString());
            System.out.println(e.getMessage());
            logger.log(Level.CONFIG, "Automation Reading Error", e);
        } catch (AutomationXMLValidationException e) {
            System.out.println("Found an invalid automation file:"
                    + url.toString());
            System.out.println("Invalid due to :" + e.getMessage());
            logger.log(Level.CONFIG, "AutomationParsingFailure", e);              
        }
        return null;
    }
    /**
     * Like URLtoAutomation but parses XML held in a string, so only validation failures are
     * caught; any such failure gives null.
     */
    private static Automation StringContenttoAutomation(String automationContent) {
        Logger logger = Logger.getLogger(AutomationSelection.class.getName());
        AutomationHelper ah = AutomationHelper.getInstance();
        try {
            return ah.readAutomation(automationContent, true);
        } catch (AutomationXMLValidationException e) {
            System.out.println("Found an invalid automation because of " + e.getMessage());
            logger.log(Level.CONFIG, "AutomationParsingFailure", e);
             
        }
        return null;
    }
    /**
     * This method returns a map from
     * <code> Automation </code> instance to the URLs of the corresponding Automation.
     *
     * @return the selected automations mapped to their locations
     */
    public static Map<Automation,URL> selectAutomation() {
        Logger logger = Logger.getLogger(AutomationSelection.class.getName());

        //Getting the parameters from the OPlanEnv
        OPlanEnv env = OPlan.getInstance().getOPlanEnv();

        /**
         * Collect the automations shipped with the primary patch, if any.
         */
        PatchPackage primaryPatch = env.getPatchesBag().getPrimaryPatchPackage();
        // The patch-side list is used only for its size and its first element in the version
        // check, while patchAuto_map is what gets filtered and returned.
        List<Automation> patchAutomations = new ArrayList<Automation>();
        List<URL> patchAutomationURLs = new ArrayList<URL>();
        HashMap<Automation, URL> patchAuto_map = new HashMap<Automation, URL>();
        if (primaryPatch != null) {
            logger.log(Level.INFO, "Found primary package at location " + primaryPatch.getPatchLocation());


            //if primary patch has an automation XML, use it
            if ((primaryPatch.getAutomationXmlLocation() != null) && (primaryPatch.getAutoXmls() != null) && !primaryPatch.getAutoXmls().isEmpty()) {
                // The directory is scanned only when the patch reports a location and a non-empty
                // getAutoXmls list, although the files read here come from the directory listing,
                // not from that list.
                File automationXmlsLocation = new File(primaryPatch.getAutomationXmlLocation());
                
                //We need to search only if the path exists!
                if (automationXmlsLocation.exists()) {
                    // This check runs only when the JVM has assertions enabled.
                    assert(automationXmlsLocation.isDirectory());
                  for (File autoxml : automationXmlsLocation.listFiles()) {
                     // The name test is a substring match, so a name like "a.xml.bak" is also
                     // read. File.listFiles gives no order guarantee, so which definition ends up
                     // first in patchAutomations depends on the listing.
                     if(autoxml.isFile() && autoxml.getName().contains(".xml")) {
                     
                    URL url = null;
                    try {
                        url = autoxml.toURI().toURL();
                        logger.log(Level.INFO, "Found URL of automation.xml in patch " + url.toString());
                        
                    } catch (MalformedURLException e) {
                        // A URL failure is only logged; the file is then skipped because url stays
                        // null.
                        logger.log(Level.SEVERE, "Couldn't make a URL out of the automation xml at path " + autoxml.getAbsolutePath());
                    }

                    if (url != null) {
                        patchAutomationURLs.add(url);
                        Automation auto = URLtoAutomation(url);
                        if (auto != null) {
                            patchAutomations.add(URLtoAutomation(url));
                            // Map keys rely on Automation's equals and hashCode, so a later file
                            // whose automation is equal replaces the earlier URL.
                            patchAuto_map.put(auto, url);
                        }
                    }
                } 
                  }
                }
            }
        }

        //Read all the automation sets applicable to the selected patch from the oplan automation library

        /**
         * This maps's key is an applicable Automation for the current Patch. Value is the automationXML file location.
         */
        HashMap<Automation, URL> oplanAuto_map = new HashMap<Automation, URL>();

         OPlanIntgFactory oplanIntgFactory = OPlan.getInstance().getOPlanIntgFactory();
         List<Automation> oplanAutomations = new ArrayList<Automation>();

         // Null and empty results both leave oplanAuto_map and oplanAutomations empty, which sends
         // control to the patch branch or to the final library return.
         List<URL> oplanAutomationURLs = oplanIntgFactory.getAutomationSetSelection().selectAutomationSetForPatches();
         if (oplanAutomationURLs != null && oplanAutomationURLs.size() > 0) {
             for (int i=0;i<oplanAutomationURLs.size();i++){
                Automation auto = URLtoAutomation(oplanAutomationURLs.get(i));
                if (auto != null) {
                     oplanAutomations.add(auto);
                     oplanAuto_map.put(auto, oplanAutomationURLs.get(i));
                }
             }
            
         }
       
      
       
        // Only the first definition of each source is compared. For example, patch "12.2.1"
        // against library "12.2.0" gives 1 and the patch map wins, and equal versions also favour
        // the patch. A lower patch version falls through to the library map below.
        if ( (patchAutomations.size() > 0) && (oplanAutomations.size() > 0 )) {
            Automation patchAutomation = patchAutomations.get(0);
            Automation oplanAutomation = oplanAutomations.get(0);
            logger.info("The version of patch automation is " + patchAutomation.getVersion() + ", the version of oplan automation is " + oplanAutomation.getVersion());
            if (compareVersion(patchAutomation.getVersion(), oplanAutomation.getVersion()) >= 0) {
                logger.log(Level.INFO,"Selected automation come from patch side.");
                return selectAutomationHelp(patchAuto_map,env.getOperation());
            }
        }
        else if (patchAutomations.size() > 0) {
            logger.log(Level.INFO,"Selected automation come from patch side. The version of patch automation is " + patchAutomations.get(0).getVersion());
            return selectAutomationHelp(patchAuto_map,env.getOperation());
        }
       
        
        // Reached when the library wins or when no patch automation was read; if the library map
        // is empty too, selectAutomationHelp throws OPlanInternalException.
        logger.log(Level.INFO,"Selected automation come from Oplan side." );
        return selectAutomationHelp(oplanAuto_map,env.getOperation());
       
    }
    /*
     * This function will parse through all the found automations to find the automations that support the Operation
     * and output a map between the applicable automations and their location on disk
     */
    private static Map<Automation,URL> selectAutomationHelp(HashMap<Automation, URL> auto_map, Operation operation){
         // Each candidate is passed, with the operation, its file URL and the extracted-automation
         // directory, to the factory's addAutomationMap, which is the only step that fills
         // selectedAuto_map. The method then fails when nothing was added instead of returning an
         // empty map.
         Logger logger = Logger.getLogger(AutomationSelection.class.getName());
         logger.entering(AutomationSelection.class.getName(), "selectAutomationHelp");
         HashMap<Automation, URL> selectedAuto_map = new HashMap<Automation, URL>();
         //Getting the location of extracted automation files
        File autoDir = OPlan.getInstance().getLogInfo().getAutomationXmlDir(); 
         Iterator<Map.Entry<Automation, URL>> iter = auto_map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Automation, URL> entry = iter.next();
            Automation auto = entry.getKey();
            URL automationFile = entry.getValue();

            //Print messages about Automation
            logger.info(OPlanUtils.getAutomationInfo(auto));

            //Getting the automation set selection implementation instance.
             OPlanIntgFactory oplanIntgFactory = OPlan.getInstance().getOPlanIntgFactory();
             oplanIntgFactory.getAutomationSetSelection().addAutomationMap(selectedAuto_map, auto, operation,automationFile,autoDir);
            
        }
        
        //Start Error handling
       //If no automation Map is selected.
        if (selectedAuto_map.size() == 0) {
            // An empty input map also ends here, so callers never receive an empty result.
            throw new OPlanInternalException("Failed to find an automation supporting the selected operation.");
        }
        //End Error handling
        logger.exiting(AutomationSelection.class.getName(), "selectAutomationHelp");
        // The guard avoids building the per-automation info strings unless FINE logging is on.
        if (logger.isLoggable(Level.FINE)) {
            for (Automation a : selectedAuto_map.keySet()) {
               logger.fine("Selected Automation: " + OPlanUtils.getAutomationInfo(a));
            }
        }
        return selectedAuto_map;
      
    }
  
    /**
     * Select an automationXML object from the current Patch
     * 
     * @param deploymentType
     * @param subType
     * @param operation
     * @param strategy
     * @return the selected automation, or an empty list if none matches
     */
   public static List<Automation> selectAutomation(DeploymentType deploymentType, DeploymentSubType subType, Operation operation, Strategy strategy){
        Logger logger = Logger.getLogger(AutomationSelection.class.getName());
        
        // Unlike the no-argument form, patch automations here come from the XML strings returned
        // by getAutoXmls, not from files on disk.
        PatchPackage primaryPatch = OPlan.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
        List<Automation> patchAutomations = new ArrayList<Automation>();
        if(primaryPatch != null ){
              logger.log(Level.INFO, "Found primary package at location " + primaryPatch.getPatchLocation());
              
              List<String> autoXmls = primaryPatch.getAutoXmls();
              
              if ((autoXmls != null) && !autoXmls.isEmpty()) {
                    logger.log(Level.CONFIG, "The primary patch contains automationXmls. Hence,"
                            + "using the automations included in the patch instead of the library"
                            + " automation xmls.");
                    for (String autoxml: autoXmls ){
                        logger.info("Reading automation xml from the string content");
                        Automation auto = StringContenttoAutomation(autoxml);
                        if (auto != null){
                            patchAutomations.add(auto);
                        }
                    }
              }
        }
        //Read all the automation sets applicable to the selected patch from the oplan automation library
         OPlanIntgFactory oplanIntgFactory = OPlan.getInstance().getOPlanIntgFactory();    
             
         List<URL> automationFiles = oplanIntgFactory.getAutomationSetSelection().selectAutomationSetForPatches();
         List<Automation> oplanAutomations = new ArrayList<Automation>();
         // Null, like an empty list, means no library automation.
         for (URL url : automationFiles == null ? new ArrayList<URL>() : automationFiles) {
                logger.info("Loading automation file: " + url.toString());
                Automation auto = URLtoAutomation(url);
		// Library files that fail to read are skipped, so oplanAutomations may be shorter than
		// automationFiles.
		if (auto != null) {
                    oplanAutomations.add(auto);
                }                  
        }
         
        // Nothing readable on either side is reported as a user error raised with the text
        // PATCH_NOT_SUPPORTED.
        if ((patchAutomations.size() == 0) && (oplanAutomations.size() == 0)){
           throw new OPlanUserException("PATCH_NOT_SUPPORTED");
        }
        
        // Same version rule as the no-argument form. Once the patch side is chosen and nothing in
        // it matches, an empty list is returned and the library is not tried.
        if ((patchAutomations.size() > 0) && (oplanAutomations.size() > 0)){
           Automation patchAutomation = patchAutomations.get(0);
           Automation oplanAutomation = oplanAutomations.get(0);
            logger.info("The version of patch automation is " + patchAutomation.getVersion() + ", the version of oplan automation is " + oplanAutomation.getVersion());
           if (compareVersion(patchAutomation.getVersion(),oplanAutomation.getVersion()) >= 0 ){
            return  selectAutomation(patchAutomations,deploymentType,subType, operation, strategy);
           }
        }
        else if (patchAutomations.size() > 0){
            logger.info("The version of patch automation is " + patchAutomations.get(0).getVersion());
            return  selectAutomation(patchAutomations,deploymentType,subType, operation, strategy);
        } 
        logger.info("choose automation from oplan side." );
        return  selectAutomation(oplanAutomations,deploymentType,subType, operation, strategy);

}

    /**
     * Returns the first automation, in list order, whose deployment type, operation and strategy
     * equal the requested ones and whose subtype is either unset or equal; the list therefore
     * holds zero or one element.
     */
    private static List<Automation> selectAutomation(List<Automation> automations , DeploymentType deploymentType, DeploymentSubType subType, Operation operation, Strategy strategy) {
          List<Automation> selectedAutomations = new ArrayList<Automation>();
          
          for (int i=0;i<automations.size();i++){
              Automation auto = automations.get(i);
              if ((auto.getDeploymentType().equals(deploymentType)) && (auto.getOperation().equals(operation)) && (auto.getStrategy().equals(strategy))) {
                  if ((auto.getDeploymentSubType() == null) || auto.getDeploymentSubType().equals(subType)) {
                      // The requested subtype is written into the Automation object itself, so
                      // later calls see it as set and match it only against that same subtype.
                      if (auto.getDeploymentSubType() == null) {
                          auto.setDeploymentSubType(subType);
                      }
                      
                      selectedAutomations.add(auto);
                      break;
                  } 
              }
          }
          return selectedAutomations;      
    }
    // This method is used to compare version1 to version 2, if version1 is larger than version2, it will return a positive number,
    // if version1 is smaller than version2, it will return a negative value, otherwise, return 0.
    static int compareVersion(String version1, String version2) {
        // A null or blank version ranks below any non-blank one, and two blanks compare equal.
        if ((version1 == null || version1.trim().length() == 0)  && (version2 == null || version2.trim().length() == 0)) {
            return 0;
        } else if (version1 == null || version1.trim().length() == 0)  {
            return -1;
        } else if (version2 == null || version2.trim().length() == 0)  {
            return 1;
        }
        
        // Parts are compared numerically from left to right, so "1.10" ranks above "1.9".
        // Integer.valueOf throws NumberFormatException for a non-numeric part such as "1.a".
        String[] versionDigs1 = version1.split("\\.");
        String[] versionDigs2 = version2.split("\\.");
        int minVersionNum = Math.min(versionDigs1.length,versionDigs2.length);
        for (int i =0;i<minVersionNum;i++) {
            int versionDig1 = Integer.valueOf(versionDigs1[i]);
            int versionDig2 = Integer.valueOf(versionDigs2[i]);
            if (versionDig1 > versionDig2) {
                return 1;
            } else if (versionDig1 < versionDig2) {
                return -1;
            }
        }
        // When all shared parts are equal, the longer version wins and the result is the length
        // difference; for example, "12.2" against "12.2.0" gives 2 - 3 = -1. Both callers test
        // only the sign.
        return versionDigs1.length - versionDigs2.length;
    }
    
}
