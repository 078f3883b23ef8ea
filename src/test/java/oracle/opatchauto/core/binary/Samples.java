package oracle.opatchauto.core.binary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatchauto.core.OPatchAutoCore;

/** The sample install and patches of samples/make_samples.sh, made under a test's temp dir. */
public final class Samples {

    public static File make(Path dir) throws Exception {
        Process p = new ProcessBuilder("bash", "samples/make_samples.sh", dir.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("make_samples.sh failed");
        }
        return dir.toRealPath().toFile();
    }

    /** The text of a home file, or null when it is missing. */
    public static String read(File home, String path) throws Exception {
        File f = new File(home, path);
        return f.isFile() ? Files.readString(f.toPath()).trim() : null;
    }

    /** What one opatchauto run prints on standard output. */
    public static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            OPatchAutoCore.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }
}
