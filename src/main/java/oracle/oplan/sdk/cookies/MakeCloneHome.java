package oracle.oplan.sdk.cookies;

import oracle.oplan.sdk.graphlib.ConfigGraph;
import oracle.osysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.osysmodel.driver.sdk.productdriver.ProductDriver;

/**
 * Integration hook handed out by OPlanIntgFactory.getMakeCloneHome; it adds nothing of its own.
 */
public class MakeCloneHome {

    public MakeCloneHome(ProductDriver productDriver, ConfigGraph configGraph) {
    }

    public MakeCloneHome(ConfigGraph configGraph, LocalInfo localInfo) {
    }
}
