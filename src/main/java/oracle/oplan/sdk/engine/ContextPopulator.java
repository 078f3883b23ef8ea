package oracle.oplan.sdk.engine;

/**
 * Integration hook handed out by OPlanIntgFactory.getContextPopulator; it adds nothing of its own.
 */
public class ContextPopulator {
}
