// Stand-in for the outside patch-tool SDK's prerequisite names (plain, written from its callers).
package oracle.opatch.opatchsdk;

/**
 * The prerequisite checks a report runs.
 */
public enum OPatchPatchPrereq {
    /** Always passes in this stand-in. */
    CHECK_ACTIVE_FILES_AND_EXECUTABLES,
    /** Always passes in this stand-in. */
    CHECK_WINDOWS_ACTIVE_SERVICES_FROM_ORACLE_HOME,
    /** Fails when a file is changed both by a patch of the report and by another patch. */
    CHECK_FILE_CONFLICTS
}
