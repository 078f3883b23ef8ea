// Stand-in for the outside product-driver base class (plain, written from its callers).
package oracle.osysmodel.driver.sdk.productdriver;

import model.SystemInstance;

/** Collects a configuration. Failures are ProductDriverException. */
public abstract class ProductDriver {

    private SystemInstance systemInstance;

    /** Builds the configuration afresh on every call. */
    public abstract SystemInstance buildSystemInstance();

    /** The configuration, built on the first call and kept. */
    public SystemInstance constructSystemInstance() {
        if (systemInstance == null) {
            systemInstance = buildSystemInstance();
        }
        return systemInstance;
    }

    /** Forgets the kept configuration. */
    protected void reset() {
        systemInstance = null;
    }

    public LocalInfo getLocalInfo() {
        return LocalInfo.getLocalInfoFromSystemInstance(constructSystemInstance());
    }
}
