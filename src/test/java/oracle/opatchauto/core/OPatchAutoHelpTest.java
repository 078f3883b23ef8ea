/*
 * One run through Samples.run with "help" placed after the session and home options. The home is
 * an empty temp directory, not the sample install, so only the printed text and the absence of a
 * log folder are checked.
 */
package oracle.opatchauto.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import oracle.opatchauto.core.binary.Samples;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help prints the help text without its "/" lines and creates no log. */
class OPatchAutoHelpTest {

    @Test
    void helpPrintsTextAndCreatesNoLog(@TempDir Path home) throws Exception {
        String text = Samples.run("apply", "-oh", home.toString(), "help");
        assertTrue(text.contains("Usage: opatchauto <apply|rollback>"), text);
        assertFalse(text.contains("are not printed"), text);
        assertFalse(new File(home.toFile(), "cfgtoollogs").exists());
    }
}
