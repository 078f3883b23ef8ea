/*
 * Runs OPlan.main in the test JVM for the paths that print and return without a plan: help,
 * version, an unknown command and a missing argument. run() captures System.out while main runs,
 * so each check works on the printed text. These paths must return from main rather than exit,
 * because a System.exit here would end the test JVM.
 */
package oracle.oplan.sdk.oplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The oplan paths of main that end without a plan (help, version, argument errors). */
class OPlanCommandLineTest {

    /**
     * System.out is swapped for a buffer and restored in finally, so a throwing main cannot leave
     * the test JVM writing into the buffer.
     */
    static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each println into the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            OPlan.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void helpAndVersion() {
        String help = run("-help");
        // Help shows the general usage line and the saveConfigurationSnapshot syntax.
        assertTrue(help.contains("usage: oplan <command>"), help);
        assertTrue(help.contains("saveConfigurationSnapshot <file.xml>"), help);
        assertTrue(run("-version").contains("oplan version: "));
    }

    @Test
    void unknownCommandAndMissingArgument() {
        // An unknown command prints the reason and then the usage.
        String unknown = run("frobnicate", "x");
        assertTrue(unknown.contains("Invalid arguments: Unrecognized command frobnicate"), unknown);
        assertTrue(unknown.contains("usage: oplan"), unknown);
        // generateApplySteps without its patch argument reports the expected argument count.
        String missing = run("generateApplySteps");
        assertTrue(missing.contains("Invalid arguments: Expected two arguments"), missing);
        assertTrue(missing.contains("usage: oplan"), missing);
    }
}
