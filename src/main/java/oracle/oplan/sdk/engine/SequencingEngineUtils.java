package oracle.oplan.sdk.engine;

/**
 * Integration hook handed out by OPlanIntgFactory.getSequencingEngineUtils; it adds nothing of its own.
 */
public class SequencingEngineUtils {
}
