// Stand-in for the outside patch-tool SDK's apply options (plain, written from its callers).
package oracle.opatch.opatchsdk;

/**
 * Apply options. The callers pass (false, false); the stand-in has no option that changes an
 * apply, so the flags are accepted and not used.
 */
public class OPatchNApplyOptions {

    public OPatchNApplyOptions(boolean first, boolean second) {
    }
}
