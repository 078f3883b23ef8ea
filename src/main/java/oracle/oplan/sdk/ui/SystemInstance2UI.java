package oracle.oplan.sdk.ui;

/**
 * Integration hook handed out by OPlanIntgFactory.getSystemInstance2UI; it adds nothing of its own.
 */
public class SystemInstance2UI {
}
