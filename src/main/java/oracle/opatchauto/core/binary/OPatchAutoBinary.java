/*
 * Analyzes, applies and rolls back a session's registered patches on one Oracle home through the
 * OPatch SDK, and gathers an outcome for each patch location into SessionResults. Registered
 * locations are first expanded and split by target type. They are then analyzed either in one
 * combined N-analysis call (NAnalyze) or in one OPatch session per location (analyze), and
 * prerequisite statuses become successful or failed results. Patching starts from either the raw
 * registration or earlier analysis results, carries skipped and failed entries forward, can
 * reorder locations by the combined report, and stops early when the session options say so. The
 * context and target built in the constructor are shared by every OPatch call, and each result
 * reads the target's last session log file.
 */
package oracle.opatchauto.core.binary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import oracle.opatch.opatchsdk.FailedPrereqException;
import oracle.opatch.opatchsdk.IAnalysisReport;
import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchNApplyOptions;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatch.opatchsdk.OPatchPatchPrereq;
import oracle.opatch.opatchsdk.OPatchTarget;

/**
 * An instance stays bound to one home and inventory pointer, because the context and target are
 * created once in the constructor and never replaced.
 */
public class OPatchAutoBinary {

	private OPatchContext context;
	private OPatchTarget target;

	private PatchingSessionOptions sessionOptions;
	/**
	 * When true, patch() returns the analysis results without patching; empty-registration results
	 * also carry this flag.
	 */
	private final boolean ANALYZE;
	private final String ORACLE_HOME;
	/**
	 * Stays null unless the target reports a non-empty type; null means no system-patch sub-patch
	 * is ever skipped.
	 */
	private String target_type;
	private final String INVPTRLOC;
	
	/**
	 * These keys index the map from getOrganizedListOfPatches; the cropped list drives analysis
	 * and patching, and the skipped list becomes skipped results.
	 */
	private final String ENTIRE_LIST_KEY = "entireListOfIndividualPatches";
	private final String CROPPED_LIST_KEY = "croppedListOfIndividualPatches";
	private final String SKIPPED_LIST_KEY = "skippedListOfIndividualPatches";
	

	/**
	 * The analyze flag, home and inventory pointer are read from the options first, because the
	 * context needs the home and pointer and the target is built on that context.
	 */
	public OPatchAutoBinary(PatchingSessionOptions options) throws OPatchException{
		sessionOptions = options;
		
		String type = sessionOptions.getTarget().getTargetType();
		// An empty type string counts as no type, so all sub-patches are later kept.
		if(type!=null && !type.equals("")){
			target_type = type;
		}
		
		ANALYZE = sessionOptions.getAnalyze();
		ORACLE_HOME = sessionOptions.getTarget().ORACLE_HOME;
		INVPTRLOC = sessionOptions.getInvPtrLocn();

		//Get context and target.
		context = OPatchContext.getInstance(ORACLE_HOME, INVPTRLOC);
		// OPatch scratch files go under the core log directory derived from the home rather than
		// the SDK default.
		context.setCustomScratchWorkingdirectory(OPatchAutoUtil.getCustomLogDirForCore(ORACLE_HOME));
		target = new OPatchTarget(context);
		
		OACLogger.info("\nSession Options:\n" + options.getOptionDetails());
	}
	
	//Splits the registered patches into individual patches: the entire list,
	//the ones chosen for the target type, and the ones skipped for it.
	private HashMap<String, ArrayList<String>> getOrganizedListOfPatches(SessionPatches patches){	
		
		HashMap<String, ArrayList<String>> patchData = new HashMap<String, ArrayList<String>>();
		ArrayList<String> entireListOfIndividualPatches = new ArrayList<String>();
		ArrayList<String> croppedListOfIndividualPatches = new ArrayList<String>();
		ArrayList<String> skippedListOfIndividualPatches = new ArrayList<String>();
		
		ArrayList<String> patch_locations = patches.getAllRegisteredPatches();
		if(patch_locations.size() <= 0){
			OACLogger.severe("INVALID : No patches have been registered for this session");
			return new HashMap<String, ArrayList<String>>();
		}
		
		for(String patch_locn : patch_locations){
			// System patches are expanded into their sub-patch locations, while one-off and
			// composite locations are kept whole; a location of any other type lands in none of
			// the lists and so drops out of the session without a result.
			SessionPatches.PatchType patch_type = SessionPatches.getPatchType(patch_locn);
			if(SessionPatches.PatchType.SYSTEM_PATCH == patch_type){
				ArrayList<String> allSubPatches = OPatchAutoUtil.getSubPatchesInSystemPatch(patch_locn);				
				entireListOfIndividualPatches.addAll(allSubPatches);
				
				// With no target type, every sub-patch goes to the cropped list and the skipped
				// list stays empty.
				if(target_type==null){
					croppedListOfIndividualPatches.addAll(allSubPatches);
				} else {
					//obtain the corresponding one, and continue with those.
					//the ones which are not those are skipped.
					ArrayList<String> chosenSubPatches = OPatchAutoUtil.getSubPatchesInSystemPatch(patch_locn, target_type);
					// Example: sub-patches [A, B, C] with chosen [B] give cropped [B] and skipped
					// [A, C], while the entire list gets all three.
					for(String sp : allSubPatches){
						if(!chosenSubPatches.contains(sp)){
							skippedListOfIndividualPatches.add(sp);
						} else {
							//belongs to the chosen type.
							croppedListOfIndividualPatches.add(sp);
						}						
					}					
				}
			} else if(( SessionPatches.PatchType.ONE_OFF == patch_type ) ||
					  ( SessionPatches.PatchType.COMPOSITE == patch_type )) {
				entireListOfIndividualPatches.add(patch_locn);
				croppedListOfIndividualPatches.add(patch_locn);
			}
		}
		
		patchData.put(ENTIRE_LIST_KEY, entireListOfIndividualPatches);
		patchData.put(CROPPED_LIST_KEY, croppedListOfIndividualPatches);
		patchData.put(SKIPPED_LIST_KEY, skippedListOfIndividualPatches);
		
		return patchData;
	}
	
	

	//-----------------------------------------------------------------------
	//		ANALYZE
	//-----------------------------------------------------------------------
	
	public SessionResults analyzeForApply(SessionPatches patches) throws OPatchException{
		return NAnalyze(patches, false);
	}
	
	public SessionResults analyzeForRollback(SessionPatches patches) throws OPatchException{
		return NAnalyze(patches, true);
	}
	
	
	/**
	 * All cropped locations are analyzed in one OPatch call, so the report can order them as a
	 * group; a location that cannot even be listed gets its own failed result and is left out of
	 * that call.
	 */
	private SessionResults NAnalyze(SessionPatches patches, boolean rollback) 
			throws OPatchException{
		//validate the session patches, before trying an individual analyze.
		if(patches.getAllRegisteredPatches().size() <= 0){
			OACLogger.severe("INVALID : No patches have been registered for this session");
			return new SessionResults(ANALYZE, rollback);
		}
		
		//analyze a list of all patches.
		SessionResults results = new SessionResults(true, rollback);
		// The N-analysis mark makes patchWithoutAnalyze(SessionResults, ...) later reorder
		// locations by the stored report.
		results.setNAnalysis(true);
		
		// Callers check for an empty registration before this call, because an empty map makes
		// organizedPatches.get(...) return null and the loop below would throw a NullPointerException.
		HashMap<String,ArrayList<String>> organizedPatches = getOrganizedListOfPatches(patches);
		
		for(String patch : organizedPatches.get(SKIPPED_LIST_KEY)){
			results.addPatchResult(buildSkippedPR(patch));
		}
				
		ArrayList<OPatchPatch> completeList = new ArrayList<OPatchPatch>();
		ArrayList<String> pathList = new ArrayList<String>();
		boolean new_opatch_session_started = false;
		OACLogger.info("Starting Patch Analysis ... ");
		for(String patch_locn : organizedPatches.get(CROPPED_LIST_KEY)){			
			try{
				boolean isComposite = OPatchAutoUtil.isComposite(patch_locn);
				
				// For rollback, only patches installed and active in the home are analyzed; a
				// location with none of them is recorded as skipped, not failed.
				if(rollback){
					//needs to be formed as OPatchPatch's only					
					
					ArrayList<OPatchPatch>opatchPatchList = 
							getPatchListFromPatchLocnForRollback(patch_locn, isComposite);
						
					if(opatchPatchList.size() < 1){
						results.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_locn, "This Patch does not exist in the home, it cannot be rolled back."));
						continue;
					}
						
					completeList.addAll(opatchPatchList);
					pathList.add(patch_locn);
					continue;
					
				} else {
					// A composite location contributes all of its constituent patches to the
					// combined list.
					if(isComposite){
						OPatchPatch[] patchArray = OPatchPatch.getPatches(patch_locn);
						completeList.addAll(Arrays.asList(patchArray));
					} else {
						OPatchPatch patch = new OPatchPatch(patch_locn);
						completeList.add(patch);
					}
				}
				// Only locations that listed without error reach pathList, and each of them gets
				// exactly one result after the combined call.
				pathList.add(patch_locn);
			} catch (Throwable t){
				OACLogger.console("Patch " + patch_locn + "Analysis FAILED.");
				OACLogger.printStackTrace(t);
				String logFile = new_opatch_session_started ? target.getLastSessionLogFile():"";
				results.addPatchResult(OPatchAutoUtil.buildFailedPR(patch_locn, "Failed during listing in Analysis: ", new Exception(t), logFile));
			}
		}
		
		try{
			OACLogger.console("Analysing this list of patches : \n" + pathList + " ...");
			
			HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
			
			// The flag is set before the SDK call, so the catch below can attach that session's
			// log file.
			new_opatch_session_started = true;	
			
			IAnalysisReport report;
			if(rollback){
				report = target.NRollbackReport(completeList.toArray(new OPatchPatch[completeList.size()]));
			} else {
				OPatchNApplyOptions options = new OPatchNApplyOptions(false, false);
				report = target.NApplyReport(completeList.toArray(new OPatchPatch[completeList.size()]), options);
			}
			
			OACLogger.console("Analysis completed.");
			
			//go through prereq results.
			prereqResults = report.getPrereqResults();
			
			//since, no failure happened, parse it for all of them.
			for(String patch_locn : pathList){
				results.addPatchResult(analyzePrereqResult(patch_locn, prereqResults, target.getLastSessionLogFile()));
			}
			
			// The report is kept because it holds the apply or rollback order used later for
			// patching.
			results.setIAnalysisReport(report);
			
		} catch(Throwable t){
			OACLogger.console("Patch Analysis FAILED.");
			OACLogger.printStackTrace(t);
			String logFile = new_opatch_session_started ? target.getLastSessionLogFile() : "";
			for(String patch_locn : pathList){
				results.addPatchResult(OPatchAutoUtil.buildFailedPR(patch_locn, "Failed during Analysis: ", new Exception(t), logFile));
			}
		}
			
		OACLogger.info(results.collectSessionSummary());
		OACLogger.info("... Patch Analysis Completed.");
		
		return results;
	}
	
	
	/**
	 * Unlike NAnalyze, this runs one OPatch analysis session per cropped location, so a failure
	 * affects only that location's result.
	 */
	public SessionResults analyze(SessionPatches patches, boolean rollback) throws OPatchException{
		//validate the session patches, before trying an individual analyze.
		if(patches.getAllRegisteredPatches().size() <= 0){
			OACLogger.severe("INVALID : No patches have been registered for this session");
			return new SessionResults(ANALYZE, rollback);
		}
		
		SessionResults results = new SessionResults(true, rollback);
		
		HashMap<String,ArrayList<String>> organizedPatches = getOrganizedListOfPatches(patches);
		
		for(String patch : organizedPatches.get(SKIPPED_LIST_KEY)){
			results.addPatchResult(buildSkippedPR(patch));
		}
		
		boolean new_opatch_session_started = false;
		OACLogger.info("Starting Patch Analysis ... ");
		for(String patch_locn : organizedPatches.get(CROPPED_LIST_KEY)){			
			// The flag is reset per location, so a failure before this location's session starts
			// is not given the previous location's log file.
			new_opatch_session_started = false;
			try{
				boolean isComposite = OPatchAutoUtil.isComposite(patch_locn);
				
				HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults = new HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck>();
				
				ArrayList<OPatchPatch>allPatchesList = new ArrayList<OPatchPatch>();
				if(rollback){
					//needs to be formed as OPatchPatch's only					
					
					allPatchesList = getPatchListFromPatchLocnForRollback(patch_locn, isComposite);
						
					if(allPatchesList.size() < 1){
						results.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_locn, "This Patch does not exist in the home, it cannot be rolled back."));
						continue;
					}
					
					OACLogger.console("Analysing " + patch_locn + " ...");
					
					new_opatch_session_started = true;
					IAnalysisReport report = target.NRollbackReport(allPatchesList.toArray(new OPatchPatch[allPatchesList.size()]));					
					OACLogger.console("Analysis of " + patch_locn + " completed.");
					
					//go through prereq results.
					prereqResults = report.getPrereqResults();
					
				} else {	
					///for normal reports
					OPatchPatch[] allPatchArray;
					if(isComposite){
						allPatchArray = OPatchPatch.getPatches(patch_locn);
					} else {
						OPatchPatch patch = new OPatchPatch(patch_locn);
						allPatchArray = new OPatchPatch[]{patch};
					}
					
					
					OPatchNApplyOptions options = new OPatchNApplyOptions(false, false);
					OACLogger.console("Analysing " + patch_locn + " ...");
					
					new_opatch_session_started = true;	
					
					IAnalysisReport report = target.NApplyReport(allPatchArray, options);
					
					OACLogger.console("Analysis of " + patch_locn + " completed.");
					
					//go through prereq results.
					prereqResults = report.getPrereqResults();				
					///for normal reports
				}
				results.addPatchResult(analyzePrereqResult(patch_locn, prereqResults, target.getLastSessionLogFile()));				
			} catch (FailedPrereqException e) {
				//prereq failed OR empty report.
				
				String msg = e.toString().toLowerCase();
				if(msg.contains("there are no patches that can be applied now")){
					//embedded exception, skipped.
					         
					String logFile = new_opatch_session_started ? target.getLastSessionLogFile() : "";
					results.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_locn, "There are no patches that can be applied now. OPatch found that this patch is not required.", logFile));
					OACLogger.console("Analysis of " + patch_locn + " completed.");
					continue;
				}	
				
				OACLogger.console("Analysis FAILED on " + patch_locn);
				OACLogger.printStackTrace(e);
				String logFile = new_opatch_session_started ? target.getLastSessionLogFile() : "";
				results.addPatchResult(OPatchAutoUtil.buildFailedPR(patch_locn, "Failed during Analysis: ", e, logFile));
				
			} catch(Throwable t){
				OACLogger.console("Patch " + patch_locn + "Analysis FAILED.");
				OACLogger.printStackTrace(t);
				String logFile = new_opatch_session_started ? target.getLastSessionLogFile() : "";
				results.addPatchResult(OPatchAutoUtil.buildFailedPR(patch_locn, "Failed during Analysis: ", new Exception(t), logFile));
			}		
		}
		
		OACLogger.info(results.collectSessionSummary());
		OACLogger.info("... Patch Analysis Completed.");
		return results;
	}
	
	
	/**
	 * Calls the full form with no extra ignorable prerequisites beyond the two always added there.
	 */
	private PatchResult analyzePrereqResult(String patch_locn, HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults, String log){	
		return analyzePrereqResult(patch_locn, prereqResults, log, new ArrayList<OPatchPatchPrereq>()); 
	}
	
	
	/**
	 * The location fails when any prerequisite has status code 1 and is not in the ignorable list.
	 * Example: A at 1, B at 0, and active-files at 1 give a failure whose reason names only A.
	 */
	private PatchResult analyzePrereqResult(String patch_locn, HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> prereqResults, String log, ArrayList<OPatchPatchPrereq> ignorable){		
				
		StringBuffer prereqSummary = new StringBuffer();
		prereqSummary.append("Analyzing prereq results of " + patch_locn + " :\n");
		
		StringBuffer reason = new StringBuffer();
		boolean failed = false;
		
		
		ArrayList<OPatchPatchPrereq> ignorableList = new ArrayList<OPatchPatchPrereq>();
		// A null ignorable list is accepted and adds nothing.
		if(ignorable!=null)
			ignorableList.addAll(ignorable);
		//ignore active files and executables both in unix.
		//in windows, ignore active services too.
		ignorableList.add(OPatchPatchPrereq.CHECK_ACTIVE_FILES_AND_EXECUTABLES);
		// These two checks are added on every call, so their failures never fail a location.
		ignorableList.add(OPatchPatchPrereq.CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME);
		
		Set<OPatchPatchPrereq> patchPrereqs = prereqResults.keySet();
		for(OPatchPatchPrereq patchPrereq : patchPrereqs){
			OPatchTarget.StatusCheck status = prereqResults.get(patchPrereq);
			prereqSummary.append(patchPrereq.toString() +" :- "+ status.toString());
			//this is a status of fail, and need not be ignored, fail.
			if ((status.getStatusCode() == 1) &&
				!ignorableList.contains(patchPrereq)){
				failed = true;
				reason.append("Failed during Analysis: ").append(patchPrereq.toString() + " Failed, "+status.toString());				
			}
		}
		
		OACLogger.info(prereqSummary.toString());
		
		if(failed){
			return OPatchAutoUtil.buildFailedPR(patch_locn, reason.toString(), log);
		} else {
			return OPatchAutoUtil.buildSuccessfulPR(patch_locn, log);
		}
	}
	

	//-----------------------------------------------------------------------
	//		PATCH WITHOUT ANALYSIS
	//-----------------------------------------------------------------------	
	
	public SessionResults applyWithoutAnalyze(SessionPatches patches) throws OPatchException{
		return patchWithoutAnalyze(patches, false);
	}
	
	public SessionResults rollbackWithoutAnalyze(SessionPatches patches) throws OPatchException{
		return patchWithoutAnalyze(patches, true);
	}
	
	
	/**
	 * Patches straight from the registration: target-type skips are recorded first, then the
	 * cropped list is patched in registration order.
	 */
	public SessionResults patchWithoutAnalyze(SessionPatches patches, boolean rollback) throws OPatchException{
		//validate the session patches, before trying an individual patch.
		if(patches.getAllRegisteredPatches().size() <= 0){
			OACLogger.severe("INVALID : No patches have been registered for this session");
			return new SessionResults(false, rollback);
		}

		
		SessionResults results = new SessionResults(false, rollback);
		HashMap<String,ArrayList<String>> organizedPatches = getOrganizedListOfPatches(patches);
		
		for(String patch : organizedPatches.get(SKIPPED_LIST_KEY)){
			results.addPatchResult(buildSkippedPR(patch));
		}
		
		SessionResults patch_results = new SessionResults(false, rollback);
		if(rollback){
			patch_results = rollbackWithoutAnalyze(organizedPatches.get(CROPPED_LIST_KEY));
		} else {
			patch_results = applyWithoutAnalyze(organizedPatches.get(CROPPED_LIST_KEY));	
		}
		
		results.addPatchResults(patch_results.getAllResults());
		
		OACLogger.info(results.collectSessionSummary());
		return results;
	}
	
	//-----------------------------------------------------------------------
	//		PATCH WITH ANALYSIS
	//-----------------------------------------------------------------------
	
	public SessionResults applyWithoutAnalyze(SessionResults analyzeResults) throws OPatchException, BinarySessionException{
		return patchWithoutAnalyze(analyzeResults, false);
	}
	
	public SessionResults rollbackWithoutAnalyze(SessionResults analyzeResults) throws OPatchException, BinarySessionException{
		return patchWithoutAnalyze(analyzeResults, true);
	}
	
	
	//it should order the patching process according to what the results of 
	//the test analysis were.
	public SessionResults patchWithoutAnalyze(SessionResults analyzeResults, boolean rollback) throws OPatchException, BinarySessionException{
		 
		//should check if rollback vs normal are matching.
		if(rollback != analyzeResults.isRollback()){
			String msg = "ERROR: Analysis was performed in " + 
					(analyzeResults.isRollback() ? "ROLLBACK":"APPLY")+" mode, whereas, patching is being attempted for " +
					(rollback ? "ROLLBACK": "APPLY");
			    
		    throw new BinarySessionException(msg);
		}

		
		// Skipped and failed analysis entries are copied first, so the final results cover every
		// analyzed location, not only the ones patched.
		SessionResults results = new SessionResults(false, rollback);
		//should include all the skipped and failed from the analysis results.
		results.addPatchResults(analyzeResults.getSkippedPatches());
		results.addPatchResults(analyzeResults.getFailedPatches());
		
		
		boolean need_to_exit = false;
		// if option is set to stop when there are any analysis failures, skip adding
		// anything in success into actual patching.
		if(sessionOptions.getStopOnPrereqFailure()){
			//if there are any failed during analysis, earlier, then stop.
			if(analyzeResults.getFailedPatches().size() > 0){
				need_to_exit = true;
			}
		}
		
		ArrayList<String> patches = new ArrayList<String>();
		for(PatchResult pr : analyzeResults.getSuccessfulPatches()){
			patches.add(pr.getPatchLocn());
		}
		
		if(need_to_exit){				
			for(String patch_location : patches){
				results.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_location, 
						"This patch has succeeded during analysis. "+
						"However, some other patches failed during analysis and hence, ending the session by skipping this patch."));		
			}
			
			//list it as only just skipped.
			OACLogger.info(results.collectSessionSummary());
			return results;
		}

		//NAnalyze ordering
		if(analyzeResults.isNAnalysis()){
			//reorder the patches to follow the report.
			List<OPatchPatch> orderedList;
			if(rollback){			
				orderedList = analyzeResults.getIAnalysisReport().getNRollbackPatches();
			} else {
				orderedList = analyzeResults.getIAnalysisReport().getNApplyPatches();
			}
						
			patches = getSortedListOfLocnsFromAnalysisResults(orderedList, patches);
		}
		
		
		SessionResults patch_results = new SessionResults(false, rollback);
		if(rollback){
			patch_results = rollbackWithoutAnalyze(patches);
		} else {
			patch_results = applyWithoutAnalyze(patches);	
		}
		
		//add it.
		results.addPatchResults(patch_results.getAllResults());
		
		OACLogger.info(results.collectSessionSummary());
		return results;
	}
	
	
	private SessionResults applyWithoutAnalyze(ArrayList<String> patch_list) throws OPatchException{
		return patchWithoutAnalyze(patch_list, false);
	}
	
	private SessionResults rollbackWithoutAnalyze(ArrayList<String> patch_list) throws OPatchException{
		return patchWithoutAnalyze(patch_list, true);
	}
	
	
	/**
	 * Locations are patched one at a time in list order, each in its own OPatch session; the
	 * outcome of each location is added as a successful, failed or skipped result.
	 */
	private SessionResults patchWithoutAnalyze(ArrayList<String> patch_list, boolean rollback) throws OPatchException{
		
		SessionResults results = new SessionResults(false, rollback);
		
		boolean new_opatch_session_started = false;
		boolean hit_failure = false;
		OACLogger.info("Started patching operations ...");
		for(String patch_locn : patch_list){		
			
			new_opatch_session_started = false;
			
			// Example: for [L1, L2, L3] where L1 fails, this option records L2 and L3 as skipped;
			// without it, all three are attempted.
			if(hit_failure && sessionOptions.getStopOnPatchFailure()){
				results.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_locn, "This patch has succeeded during analysis. "+
						"However, some other patches failed during patching and hence, ending the session by skipping this patch."));
				continue;
			}
			
			try{
				boolean isComposite = OPatchAutoUtil.isComposite(patch_locn);				
				
				if(rollback){
						
					// Rollback works on the installed active patch objects, not on patches read
					// from the location; if none are installed, the location is skipped.
					ArrayList<OPatchPatch>allPatchesList = getPatchListFromPatchLocnForRollback(patch_locn, isComposite);
					
					if(allPatchesList.size() < 1){
						results.addPatchResult(OPatchAutoUtil.buildSkippedPR(patch_locn, "This Patch does not exist in the home, it cannot be rolled back."));
						continue;
					}
					
					OACLogger.console("Rolling back "+ patch_locn + " ...");
					
					new_opatch_session_started = true;
					
					// A composite location is rolled back through a rollback report built first;
					// other locations go straight to NRollback with the array.
					if(isComposite){
						IAnalysisReport report = target.NRollbackReport(allPatchesList.toArray(new OPatchPatch[allPatchesList.size()]));
						target.NRollback(report);
					} else {
						target.NRollback(allPatchesList.toArray(new OPatchPatch[allPatchesList.size()]));
					}
					
					OACLogger.console("Rollback of " + patch_locn + " completed.");
					
					
				} else {		
					
					///for normal applys
					OPatchPatch[] allPatchArray;
					if(isComposite){
						allPatchArray = OPatchPatch.getPatches(patch_locn);
					} else {
						OPatchPatch patch = new OPatchPatch(patch_locn);
						allPatchArray = new OPatchPatch[]{patch};
					}
					
					OACLogger.console("Applying " + patch_locn + " ...");
					
					new_opatch_session_started = true;
					
					target.NApply(allPatchArray);
					
					OACLogger.console("Patch " + patch_locn + " applied.");
					///for normal applys
				}
				
				String logFile = new_opatch_session_started ? target.getLastSessionLogFile() : "";
				results.addPatchResult(OPatchAutoUtil.buildSuccessfulPR(patch_locn, logFile));
			} catch (Exception e){
				OACLogger.console("Patch " + patch_locn + " FAILED.");	
				
				hit_failure = true;
				
				OACLogger.printStackTrace(e);
				String logFile = new_opatch_session_started ? target.getLastSessionLogFile() : "";
				results.addPatchResult(OPatchAutoUtil.buildFailedPR(patch_locn, "Failed during Patching: ", e, logFile));
			}
		}
		

		OACLogger.info("... Patching operations Completed.");
		
		return results;
	}
	
	//-----------------------------------------------------------------------
	//		ANALYZE AND PATCH
	//-----------------------------------------------------------------------
	
	public SessionResults apply(SessionPatches patches) throws OPatchException, BinarySessionException{
		return patch(patches, false);
	}
	
	public SessionResults rollback(SessionPatches patches) throws OPatchException, BinarySessionException{
		return patch(patches, true);
	}
	
	
	/**
	 * Analysis always uses the combined NAnalyze path, and its results feed patching directly, so
	 * patching follows the report's order.
	 */
	public SessionResults patch(SessionPatches patches, boolean rollback) throws OPatchException, BinarySessionException{
		
		//validate the session patches, before trying an individual analyze.
		if(patches.getAllRegisteredPatches().size() <= 0){
			OACLogger.severe("INVALID : No patches have been registered for this session");
			return new SessionResults(ANALYZE, rollback);
		}

		//perform the analysis
		SessionResults analyze_results = NAnalyze(patches, rollback);
		
		//if analyze, then return
		if(ANALYZE)
			return analyze_results;
		
		//perform the patch if required
		return patchWithoutAnalyze(analyze_results, rollback);
	}	
	

	//-----------------------------------------------------------------------
	
	private PatchResult buildSkippedPR(String patch){
		// Reached only for skipped-list entries, which exist only when target_type is non-null, so
		// the message always names a real type.
		String reason = "This patch is not applicable to this specified target type - \""+target_type+"\"";
		return OPatchAutoUtil.buildSkippedPR(patch, reason);
	}
	
	
	
	/**
	 * Returns one ID for a single patch, or the ID of each constituent for a composite location,
	 * read from the patch files at the location.
	 */
	private ArrayList<String> getAllPatchIds(String patch_locn, boolean isComposite) throws OPatchException{
		
		ArrayList<String> patchIds = new ArrayList<String>();
		
		if(isComposite){
			
			for(OPatchPatch patch : OPatchPatch.getPatches(patch_locn))
				patchIds.add(patch.getPatchId());
			
		} else {
			OPatchPatch patch = new OPatchPatch(patch_locn);
			patchIds.add(patch.getPatchId());
		}
		
		return patchIds;
	}
	
	
	
	/**
	 * An ID with no installed active patch in the home is dropped, so the returned list can be
	 * shorter than the location's IDs, or empty.
	 */
	private ArrayList<OPatchPatch> getPatchListFromPatchLocnForRollback(String patch_locn, boolean isComposite) throws Exception{
		
		ArrayList<String> patchIds = getAllPatchIds(patch_locn, isComposite);
		
		ArrayList<OPatchPatch> allPatchesList = new ArrayList<OPatchPatch>();
		
		for(String id: patchIds){
			OPatchPatch patch = target.getContext().getInstalledActivePatch(id);
			if(patch!=null)
				allPatchesList.add(patch);
		}	
		
		return allPatchesList;
	}
	

	//orders the patch locations by the order of the patches in the analysis report.
	private ArrayList<String> getSortedListOfLocnsFromAnalysisResults(List<OPatchPatch> orderedList, ArrayList<String> patches) throws OPatchException{
		ArrayList<String> patchLocations = new ArrayList<String>();
		
		for(OPatchPatch single : orderedList){
		
			String single_id = single.getPatchId();			
			
			for(String patch_locn : patches){
				boolean isComposite = OPatchAutoUtil.isComposite(patch_locn);
				ArrayList<String> patchIds = getAllPatchIds(patch_locn, isComposite);
			
				if(patchIds.contains(single_id)){
					if(!patchLocations.contains(patch_locn)) 
						patchLocations.add(patch_locn);
					break;
				}
			}
			
		}
		return patchLocations;
	}

}
