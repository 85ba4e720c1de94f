package solnotra;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the ZPE command line (ZPEMain) in a separate JVM with its own home folder, for tests.
 */
public class CliRunner {

    /**
     * What a run gave: its exit status and its output.
     */
    public static class Result {
        public final int exit;
        public final String out;
        public final String err;

        Result(int exit, String out, String err) {
            this.exit = exit;
            this.out = out;
            this.err = err;
        }

        @Override
        public String toString() {
            return "exit " + exit + "\n--- out\n" + out + "--- err\n" + err;
        }
    }

    /**
     * Makes a new home folder under target/ whose ~/zpe/zpe.properties says the standard library
     * question was answered, so no run stops to ask it.
     */
    public static File newHome() throws IOException {
        // Each call makes a new folder under target/cli-homes, so runs never share properties,
        // settings or logs.
        Path home = Files.createTempDirectory(Files.createDirectories(Path.of("target", "cli-homes")), "home");
        Files.createDirectories(home.resolve("zpe"));
        Files.writeString(home.resolve("zpe/zpe.properties"), "HAS_INSTALLED_LIBRARY=true\n");
        return home.toAbsolutePath().toFile();
    }

    /**
     * Runs ZPEMain headless, as the other run does.
     */
    public static Result run(File home, String stdin, String... args) throws Exception {
        // Headless, so a run cannot open windows.
        return run(List.of("-Djava.awt.headless=true"), home, stdin, args);
    }

    /**
     * Runs ZPEMain in a new JVM with user.home set to home, the JVM options (such as
     * "-Djava.awt.headless=false") before the class name, and stdin (null: none) as its input.
     * Fails after 60 seconds.
     */
    public static Result run(List<String> jvmOptions, File home, String stdin, String... args) throws Exception {
        // The same java binary and class path as the test JVM are used, so the built ZPEMain is
        // found. user.home is set so that ~/zpe points inside the given home.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path")));
        cmd.addAll(jvmOptions);
        // Options added before the class name go to the JVM. Anything after it is an argument to
        // ZPEMain.
        cmd.add("solnotra.zpe.core.ZPEMain");
        cmd.addAll(Arrays.asList(args));
        // Output goes to files, not pipes, so a run that prints a lot cannot block on a full pipe
        // while this thread waits.
        File out = File.createTempFile("zpe-out", ".txt");
        File err = File.createTempFile("zpe-err", ".txt");
        try {
            Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
            // Closing the stream ends the input, so a run that reads stdin gets end of input
            // instead of waiting until the timeout. With null, that end comes at once.
            try (OutputStream in = p.getOutputStream()) {
                if (stdin != null) {
                    in.write(stdin.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the program ended without reading its input
            }
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                // The forced stop is waited for, so the output files are complete before they are
                // read into the message.
                p.destroyForcibly().waitFor();
                throw new IllegalStateException("Timed out: " + cmd + "\n" + Files.readString(out.toPath()) + Files.readString(err.toPath()));
            }
            return new Result(p.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
        } finally {
            // The files are deleted even after a timeout.
            out.delete();
            err.delete();
        }
    }
}
