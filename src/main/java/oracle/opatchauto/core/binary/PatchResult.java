/*
 * Holds the outcome of one patch location as a status string, a log path and a reason, and renders
 * it as text. Every field starts as an empty string, and the OPatchAutoUtil builders set the
 * status through one of the three setResultAs methods. toString puts a Result line in front of
 * toStringShort's output.
 */
package oracle.opatchauto.core.binary;

/**
 * Keeps track of the result for each patch location.
 */
public class PatchResult {

    private String patchLocation     = "";
    private String logFileLocn       = "";
    private String result            = "";
    private String reason = "";

    public final static String SUCCESSFUL = "SUCCESSFUL";
    public final static String SKIPPED    = "SKIPPED";
    public final static String FAILED     = "FAILED";

    protected PatchResult(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    protected String getPatchLocn() {
        return patchLocation;
    }

    protected String getResult() {
        return result;
    }

    protected void setResultAsSuc() {
        result = SUCCESSFUL;
    }

    protected void setResultAsFail() {
        result = FAILED;
    }

    protected void setResultAsSkip() {
        result = SKIPPED;
    }

    protected String getReason() {
        return reason;
    }

    protected void setReason(String reason) {
        this.reason = reason;
    }

    protected String getLogLocn() {
        return logFileLocn;
    }

    protected void setLogLocn(String log) {
        logFileLocn = log;
    }

    /**
     * Two results match when their patch locations are equal, whatever their result, reason or
     * log.
     */
    protected boolean equals(PatchResult pr) {
        return getPatchLocn().equals(pr.getPatchLocn());
    }

    /**
     * Short description of this PatchResult object without the result.
     * This does not specify if the patch was successful or not.
     *
     */
    public String toStringShort() {
        StringBuffer result_info = new StringBuffer();
        result_info.append("Patch: ").append(patchLocation).append("\n");

        // A skipped result prints Log only when a non-empty log was set, so buildSkippedPR(patch,
        // reason) yields just the Patch and Reason lines; every other result prints Log, even when
        // it is empty.
        if (!result.equals(SKIPPED) ||
                (null != logFileLocn && !logFileLocn.equals("")) )
            result_info.append("Log: ").append(getLogLocn()).append("\n");

        // Failed, skipped and still-unset results all get a Reason line.
        if (!result.equals(SUCCESSFUL))
            result_info.append("Reason: ").append(getReason()).append("\n");

        return result_info.toString();
    }

    /**
     * Description of this PatchResult object including the result.
     *
     */
    public String toString() {
        StringBuffer result_info = new StringBuffer();
        result_info.append("Result: ").append(result).append("\n");
        result_info.append(toStringShort());
        return result_info.toString();
    }
}
