package oracle.oplan.sdk.oplan;

/**
 * Work an integration wants done after the configuration is read and before it is validated
 * (OPlan.preProcess).
 */
public interface PreProcessor {

    void process();
}
