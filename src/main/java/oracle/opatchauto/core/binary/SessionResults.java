/*
 * Collects the per-patch results of one session on this node and turns them into human-readable
 * summaries. All results live in one list, where addPatchResult replaces any entry equal to the
 * incoming one. The success, skip and fail views are rebuilt on every call by filtering that list
 * on each result's status string. The constructor fixes the wording: the no-argument form marks a
 * registration session whose summaries list directories, while the two-flag form chooses analysis
 * phrasing and apply or rollback phrasing. An analysis report can be attached, which also turns on
 * the nAnalysis flag.
 */
package oracle.opatchauto.core.binary;

import java.util.ArrayList;

import oracle.opatch.opatchsdk.IAnalysisReport;

public class SessionResults {
    /**
     * Single store for all results, kept in insertion order; after addPatchResult it holds at most
     * one entry per equals-match, and a replaced entry moves to the end.
     */
    private ArrayList<PatchResult> allPatchResults = new ArrayList<PatchResult>();
    private IAnalysisReport iAnalysisReport = null;
    /**
     * Set true by setIAnalysisReport and changeable through setNAnalysis; it is independent of the
     * analysis flag given to the constructor.
     */
    private boolean nAnalysis = false;
    private boolean analysis = false;
    private boolean rollback = false;
    /**
     * Only the no-argument constructor sets this. When true, every summary prints directories
     * instead of patch descriptions, and this takes precedence over the analysis and rollback
     * wording.
     */
    private boolean registration = false;

    /**
     * @param analyze whether the session is an analysis
     * @param rollback whether the session is a rollback
     */
    public SessionResults(boolean analyze, boolean rollback) {
        super();
        this.analysis = analyze;
        this.rollback = rollback;
    }

    /**
     * Creates the results of a registration session.
     */
    public SessionResults() {
        super();
        this.registration = true;
    }

    /*
     * This method summarize the successful apply/rollback/analysis on this node
     */
    public String collectSuccessSummary() {
        // The heading is composed from the flags: analysis and rollback both true give
        // "SUCCESSFULLY analyzed to be rolled back:", while both false give "SUCCESSFULLY
        // applied:".
        StringBuffer summary = new StringBuffer();
        ArrayList<PatchResult> successfulPatches = getSuccessfulPatches();
        if (successfulPatches.size() > 0) {
            if (registration) {
                summary.append("\n==Following directories were SUCCESSFULLY registered for patching:\n");
            } else {
                summary.append("\n==Following patches were SUCCESSFULLY " + ((analysis) ? "analyzed to be " : "") +
                                ((rollback) ? "rolled back:\n" : "applied:\n"));
            }
            for (PatchResult success : successfulPatches) {
                if (registration) {
                    summary.append("\nDirectory: ").append(success.getPatchLocn()).append("\n");
                } else {
                    summary.append("\n").append(success.toStringShort());
                }
            }
        } else {
            // Reached when the filtered list is empty; collectSessionSummary never shows this text
            // because it calls this method only when successes exist.
            summary.append("None of the patches succeeded.\n");
        }

        return summary.toString();
    }

    /*
     * This method summarize the failed apply/rollback/analysis on this node
     */
    public String collectFailSummary() {
        StringBuffer summary = new StringBuffer();
        ArrayList<PatchResult> failedPatches = getFailedPatches();
        if (failedPatches.size() > 0) {
            if (registration) {
                summary.append("\n==Following directories FAILED in registration for patching:\n");
            } else {
                // For example, analysis true with rollback false yields "FAILED in analysis for
                // apply:".
                summary.append("\n==Following patches FAILED in " + ((analysis) ? "analysis for " : "") +
                                ((rollback) ? "rollback:\n" : "apply:\n"));
            }

            for (PatchResult failed : failedPatches) {
                if (registration) {
                    summary.append("\nDirectory: ").append(failed.getPatchLocn()).append("\n");
                    // Registration failures are the only entries printed with their reason; patch
                    // failures rely on toStringShort alone.
                    summary.append("Reason: ").append(failed.getReason()).append("\n");
                } else {
                    summary.append("\n").append(failed.toStringShort());
                }
            }
        } else {
            summary.append("None of the patches failed.\n");
        }

        return summary.toString();
    }

    /*
     * This method summarize the skip apply/rollback/analysis on this node
     */
    public String collectSkipSummary() {
        StringBuffer summary = new StringBuffer();
        ArrayList<PatchResult> skippedPatches = getSkippedPatches();
        if (skippedPatches.size() > 0) {
            if (registration) {
                summary.append("\n==Following directories were SKIPPED because they were not identified as patches:\n");
            } else {
                summary.append("\n==Following patches were SKIPPED:\n");
            }

            for (PatchResult skipped : skippedPatches) {
                if (registration) {
                    summary.append("\nDirectory: ").append(skipped.getPatchLocn()).append("\n");
                } else {
                    summary.append("\n").append(skipped.toStringShort());
                }
            }
        } else {
            summary.append("None of the patches were skipped.\n");
        }

        return summary.toString();
    }

    /*
     * This method summarize the overall apply/rollback/analysis on this node
     */
    public String collectSessionSummary() {
        // Sections come in the order failed, skipped, successful, each only when non-empty, so a
        // session with no results yields an empty string rather than the "None of the patches..."
        // lines; each sub-summary filters the list again.
        StringBuffer summary = new StringBuffer();
        ArrayList<PatchResult> successfulPatches = getSuccessfulPatches();
        ArrayList<PatchResult> skippedPatches = getSkippedPatches();
        ArrayList<PatchResult> failedPatches = getFailedPatches();

        if (failedPatches.size() > 0) {
            summary.append("\n" + collectFailSummary());
        }

        if (skippedPatches.size() > 0) {
            summary.append("\n" + collectSkipSummary());
        }

        if (successfulPatches.size() > 0) {
            summary.append("\n" + collectSuccessSummary());
        }
        return summary.toString();
    }

    /**
     * @param status the result status to look for
     * @return the patch results having the given status
     */
    private ArrayList<PatchResult> scanAllPatchResults(String status) {
        ArrayList<PatchResult> listOfPR = new ArrayList<PatchResult>();

        for (PatchResult pr : this.allPatchResults) {
            String pr_status = pr.getResult();
            // Status is compared with equals on the stored value, so each added result must carry
            // a non-null status; a status matching none of SUCCESSFUL, SKIPPED or FAILED appears
            // in no summary.
            if (pr_status.equals(status)) {
                listOfPR.add(pr);
            }
        }
        return listOfPR;
    }

    /**
     * @param patch_locn the patch location to look for
     * @return the patch result for the given location, or null
     */
    protected PatchResult getExistingPR(String patch_locn) {
        // Returns the first result whose location matches exactly, or null when none does, so
        // callers must check the return.
        for (PatchResult pr : this.allPatchResults) {
            if (pr.getPatchLocn().equals(patch_locn)) {
                return pr;
            }
        }
        return null;
    }

    /**
     * @param incoming the patch result to add
     */
    protected void addPatchResult(PatchResult incoming) {
        //remove existing PR for given patch
        PatchResult removable = null;
        // Equality is decided by PatchResult.equals, and the break stops after the first match, so
        // at most one previous entry is removed per call and the list is not changed while being
        // iterated.
        for (PatchResult current : this.allPatchResults) {
            if (current.equals(incoming)) {
                removable = current;
                break;
            }
        }
        if (null != removable) {
            this.allPatchResults.remove(removable);
        }
        //add the PR
        this.allPatchResults.add(incoming);
    }


    /**
     * @param prList
     */
    protected void addPatchResults(ArrayList<PatchResult> prList) {
        // Each element goes through addPatchResult, so entries in prList that are equal to one
        // another collapse to the last of them.
        for (PatchResult pr : prList) {
            addPatchResult(pr);
        }
    }

    /**
     * @return the allPatchResults
     */
    public ArrayList<PatchResult> getAllResults() {
        // Returns the live list rather than a copy, so changes made by callers alter this
        // session's results and every later summary.
        return allPatchResults;
    }

    /**
     * @return the successfulPatches
     */
    public ArrayList<PatchResult> getSuccessfulPatches() {
        return this.scanAllPatchResults(PatchResult.SUCCESSFUL);
    }

    /**
     * @return the skippedPatches
     */
    public ArrayList<PatchResult> getSkippedPatches() {
        return this.scanAllPatchResults(PatchResult.SKIPPED);
    }

    /**
     * @return the failedPatches
     */
    public ArrayList<PatchResult> getFailedPatches() {
        return this.scanAllPatchResults(PatchResult.FAILED);
    }

    /**
     * @param report the iAnalysisReport to set
     */
    protected void setIAnalysisReport(IAnalysisReport report) {
        this.iAnalysisReport = report;
        this.nAnalysis = true;
    }

    /**
     * @return the iAnalysisReport
     */
    protected IAnalysisReport getIAnalysisReport() {
        return iAnalysisReport;
    }

    /**
     * @param mode the nAnalysis to set
     */
    protected void setNAnalysis(boolean mode) {
        this.nAnalysis = mode;
    }

    /**
     * @return the nAnalysis
     */
    protected boolean isNAnalysis() {
        return nAnalysis;
    }

    /**
     * @return the rollback
     */
    protected boolean isRollback() {
        return rollback;
    }
}
