// Stand-in for the outside patch-tool SDK's analysis report (plain, written from its callers).
package oracle.opatch.opatchsdk;

import java.util.HashMap;
import java.util.List;

/**
 * Result of an apply or rollback analysis: the prerequisite results and the patches in the order
 * they would be patched (empty for the other operation).
 */
public interface IAnalysisReport {

    HashMap<OPatchPatchPrereq, OPatchTarget.StatusCheck> getPrereqResults();

    List<OPatchPatch> getNApplyPatches();

    List<OPatchPatch> getNRollbackPatches();
}
