package oracle.oplan.sdk;

/**
 * Keys of the optional parameters given through OPlanAccess.setOptionalParamForPatching.
 */
public enum OPlanAccessOptParamKeys {
    opatchCustomLogDir
}
