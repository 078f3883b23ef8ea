package oracle.opatchauto.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A5: help prints the help text without its "/" lines and creates no log. */
class OPatchAutoHelpTest {

    @Test
    void helpPrintsTextAndCreatesNoLog(@TempDir Path home) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            OPatchAutoCore.main(new String[] {"apply", "-oh", home.toString(), "help"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text.contains("Usage: opatchauto <apply|rollback>"), text);
        assertFalse(text.contains("are not printed"), text);
        assertFalse(new File(home.toFile(), "cfgtoollogs").exists());
    }
}
