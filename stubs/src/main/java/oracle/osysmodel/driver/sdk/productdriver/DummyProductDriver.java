// Stand-in for the outside snapshot-reading product driver (plain, written from its callers).
package oracle.osysmodel.driver.sdk.productdriver;

import java.io.File;
import java.io.IOException;

import model.SystemInstance;

/** Reads the configuration from a snapshot file written by SystemInstance.writeFile. */
public class DummyProductDriver extends ProductDriver {

    private File dummyConfigFile;

    public void setDummyConfigFile(File file) {
        dummyConfigFile = file;
        reset();
    }

    @Override
    public SystemInstance buildSystemInstance() {
        try {
            return SystemInstance.readFile(dummyConfigFile);
        } catch (IOException | IllegalArgumentException e) {
            throw new ProductDriverException(ProductDriverException.Type.ConfigurationNotReadable,
                "Cannot read the configuration snapshot " + dummyConfigFile + ": " + e.getMessage(), e);
        }
    }
}
