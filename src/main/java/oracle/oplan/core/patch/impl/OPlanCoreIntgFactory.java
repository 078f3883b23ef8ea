package oracle.oplan.core.patch.impl;

import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.oplan.OPlan;
import oracle.osysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.osysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.osysmodel.driver.sdk.productdriver.ProductDriver;

/**
 * The integration factory of this product: the live configuration comes from the central
 * inventory of the home OPlan works on (the OracleHome property, else $ORACLE_HOME), a snapshot is
 * read by the dummy driver.
 */
public class OPlanCoreIntgFactory extends OPlanIntgFactory {

    public OPlanCoreIntgFactory() {
    }

    @Override
    protected ProductDriver getProductDriverInstance() {
        return new OUIDriver(OPlan.getInstance().getOPlanEnv().getTargetHome());
    }

    @Override
    protected DummyProductDriver getDummyProductDriverInstance() {
        return new DummyProductDriver();
    }
}
