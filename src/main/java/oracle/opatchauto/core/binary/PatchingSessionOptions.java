package oracle.opatchauto.core.binary;

import java.io.File;

/**
 * Class that allows a user to specify options for the Patch session.
 */
public class PatchingSessionOptions {

	// The target for this session
	private OracleTarget target;
	
	// Analysis only
    private boolean analyze;
	
    // Stop If any Prereq fails for a patch
    private boolean stopOnPrereqFailure;
    
    // Stop If any patching operation fails
    private boolean stopOnPatchFailure;

    // Inventory Used for the Patch/Patching session
    private String	invPtrLoc;
    
    /**
     * Constructor with Target
     * 
     * @param oracleTarget The target in use for this session.
     */
    public PatchingSessionOptions(OracleTarget oracleTarget) {
    	
    	// Assign
    	target = oracleTarget;
    	
    	// Set the defaults
    	analyze = false;
        // All three flags start false; callers opt in through the setters.
        stopOnPrereqFailure = false;
    	stopOnPatchFailure = false;
    	// Defaults to oraInst.loc directly under the target's ORACLE_HOME, e.g. "/oh" gives
    	// "/oh/oraInst.loc"; setInvPtrLocn replaces it.
    	invPtrLoc = target.ORACLE_HOME + File.separator + "oraInst.loc";
    }
    
    
    public OracleTarget getTarget() {
        return target;
    }
    
    /**
     * Set the analyze option.
     * 
     * @param analyze boolean if a analyze only session
     */
    public void setAnalyze(boolean analyze) {
    	this.analyze = analyze;		
    }
    
    /**
     * Return the Analyze flag
     * 
     * @return The analyze flag
     */
    public boolean getAnalyze() {
    	return this.analyze;
    }
     
    /**
     * Set the error handling characteristics of the session
     * @param stopOnError boolean true if a stopOnError
     */
    public void setStopOnPatchFailure(boolean stopOnError) {
    	stopOnPatchFailure = stopOnError;		
    }
    
    /**
     * Return the Error handling flag
     * 
     * @return The Error handling flag
     */
    public boolean getStopOnPatchFailure() {
        return stopOnPatchFailure;
    }
    
    /**
     * Set the error handling characteristics of the session
     * @param stopOnError boolean true if a stopOnError
     */
    public void setStopOnPrereqFailure(boolean stopOnError) {
    	stopOnPrereqFailure = stopOnError;		
    }
    
    /**
     * Return the Error handling flag
     * 
     * @return The Error handling flag
     */
    public boolean getStopOnPrereqFailure() {
        return stopOnPrereqFailure;
    }

    /**
     * Sets the location of the target inventory pointer.
     * 
     * @param invPtrLoc location of the inventory pointer
     */
    public void setInvPtrLocn(String invPtrLoc) {
        this.invPtrLoc = invPtrLoc;
    }

    /**
     * Get the Inventory pointer location.
     * 
     * @return Inventory pointer location
     */
    public String getInvPtrLocn() {
        return invPtrLoc;
    }

    /**
     * Enable console output
     */
    public void enableConsoleOutput() {
    	// This acts on OACLogger itself rather than on a field of these options, so the setting is
    	// not held here and getOptionDetails does not report it.
    	OACLogger.enableConsoleOutput();
    }

    /**
     * Disable console output
     */
    public void disableConsoleOutput() {
    	OACLogger.disableConsoleOutput();
    }

    
    /**
     * Comprehensive string for display of patching summary.
     * @return Session options
     */
    protected String getOptionDetails ()
    {
        // One option per line; Inventory shows the ORACLE_HOME default unless setInvPtrLocn
        // changed it.
        StringBuffer summary = new StringBuffer();
    	summary.append("Analyze     : " + analyze + "\n");
    	summary.append("Inventory   : " + invPtrLoc + "\n");
    	summary.append("StopOnPrereqFailure : " + stopOnPrereqFailure + "\n");	
    	summary.append("StopOnPatchFailure  : " + stopOnPatchFailure + "\n");	
    	
        return summary.toString();
    }
    
    
    
}
