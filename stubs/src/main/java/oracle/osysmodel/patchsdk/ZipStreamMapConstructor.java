// Stand-in for the outside type that turns a patch zip into a map for the patch factory (plain, written from its callers).
package oracle.osysmodel.patchsdk;

import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipInputStream;

public interface ZipStreamMapConstructor {

    /** Reads the zip into a map: entry path relative to the zip's top directory -> content. */
    Map<String, String> constructMap(ZipInputStream zip) throws IOException;
}
