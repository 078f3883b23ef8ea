package oracle.oplan.sdk;

/**
 * How OPlan is run: on its own, from the management console, or from the patching tool.
 */
public enum ExecutionMode {
    STANDALONE,
    EM,
    OPATCH
}
