/*
 * Checks the command line's one-off jobs from start to finish. Each test starts ZPEMain through
 * CliRunner in a fresh JVM with its own home folder, then asserts on the exit status, the printed
 * output and the files left under home/zpe. Every test but the first uses CliRunner.newHome, whose
 * properties file already answers the standard library question; the first starts from an empty
 * folder so that the first-start setup runs. Within one test, later runs see the files that
 * earlier runs wrote, so the order of runs inside a test matters.
 */
package solnotra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import solnotra.CliRunner.Result;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.ZPESettingsFile;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

/**
 * The command line jobs of the foundation, each run in its own JVM and home folder.
 */
class FoundationTest {

    @Test
    void firstStartCreatesTheInstall() throws Exception {
        // An empty folder rather than newHome, so no zpe.properties exists yet and the first-start
        // setup runs and asks about the standard library.
        File home = Files.createTempDirectory(Files.createDirectories(Path.of("target", "cli-homes")), "empty").toFile();
        Result r = CliRunner.run(home, "n\n", "--copyright");
        assertTrue(r.out.contains("standard library") && r.out.contains("Copyright (c) Alex Morgan 2011 - 2025"), r.toString());
        File zpe = new File(home, "zpe");
        for (String f : new String[]{"zpe.properties", "aliases.properties", "libraries", "sandbox", "native-plugins"}) {
            assertTrue(new File(zpe, f).exists(), f);
        }
        // zpe.settings holds a Java-serialised ZPESettingsFile, whose uniqueID is expected to be
        // 256 characters long.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(zpe, "zpe.settings")))) {
            assertEquals(256, ((ZPESettingsFile) in.readObject()).uniqueID.length());
        }
        ZPEMap constants = (ZPEMap) new ZenithJSONParser().jsonDecode(Files.readString(new File(zpe, "constants.json").toPath()), false);
        assertFalse(constants.isEmpty());
        // A second run on the same home, now with no input at all, must not ask the question again
        // and must leave stderr empty.
        r = CliRunner.run(home, null, "--copyright");
        assertFalse(r.out.contains("standard library"), r.toString());
        assertEquals("", r.err);
    }

    @Test
    void versionForms() throws Exception {
        File home = CliRunner.newHome();
        Result r = CliRunner.run(home, null, "--version");
        // (?s) lets .* run across line breaks; the bracket must hold a stamp shaped like
        // yyyy-MM-dd @ HH:mm.
        assertTrue(r.out.matches("(?s)ZPE Programming Environment version 1\\.13\\.6 \"Goodramgate\" May 2025 \\[\\d{4}-\\d\\d-\\d\\d @ \\d\\d:\\d\\d].*"), r.toString());
        assertTrue(CliRunner.run(home, null, "--version", "--verbose").out.contains("LAME                                   : 2.1"));
        r = CliRunner.run(home, null, "--version", "--json");
        // The --json form must parse as a JSON object whose build field is numeric.
        ZPEMap json = (ZPEMap) new ZenithJSONParser().jsonDecode(r.out, false);
        assertEquals("Goodramgate", json.get(new ZPEString("name")).toString(), r.toString());
        assertTrue(HelperFunctions.isNumeric(json.get(new ZPEString("build")).toString()));
    }

    @Test
    void changesAndLog() throws Exception {
        File home = CliRunner.newHome();
        assertTrue(CliRunner.run(home, null, "-h", "changes").out.contains("1.13.6"));
        // A fresh home has no log file yet.
        assertTrue(CliRunner.run(home, null, "-h", "log").out.contains("Log file not found."));
        // Running a file that does not exist is expected to write a log entry; the result of this
        // run is not checked.
        CliRunner.run(home, null, "-u", "/no/such/file.yas");
        Result r = CliRunner.run(home, null, "-h", "log");
        // The entry must carry a yyyy-MM-dd HH:mm:ss timestamp and the missing path.
        assertTrue(r.out.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*/no/such/file\\.yas.*"), r.toString());
    }

    @Test
    void configureAndProperties() throws Exception {
        File home = CliRunner.newHome();
        assertEquals(0, CliRunner.run(home, null, "--configure").exit);
        assertTrue(CliRunner.run(home, null, "-h", "config").out.contains("ERROR_LEVEL"));
        Result r = CliRunner.run(home, null, "-p");
        assertTrue(r.out.contains("All set properties:") && r.out.contains("SERVER_MESSAGE : Welcome to ZPE Remote."), r.toString());
        assertTrue(CliRunner.run(home, null, "-p", "-k", "TEST_KEY", "-v", "one").out.contains("Value for TEST_KEY is set to one"));
        // "-" is accepted as a value and echoed back as it is.
        assertTrue(CliRunner.run(home, null, "-p", "-k", "PERMISSION_LEVEL", "-v", "-").out.contains("Value for PERMISSION_LEVEL is set to -"));
        // With -k but no -v, the current value is shown and a new one is read from input; an empty
        // line keeps the old value.
        assertTrue(CliRunner.run(home, "\n", "-p", "-k", "TEST_KEY").out.contains("The value for the property \"TEST_KEY\" is \"one\""));
        // A non-empty line replaces the value, and the change must reach zpe.properties on disk.
        assertTrue(CliRunner.run(home, "typed\n", "-p", "-k", "TEST_KEY").out.contains("Value for TEST_KEY is set to typed"));
        assertTrue(Files.readString(home.toPath().resolve("zpe/zpe.properties")).contains("TEST_KEY=typed"));
    }

    @Test
    void install() throws Exception {
        File home = CliRunner.newHome();
        // Without --do, install only prints guidance that mentions --do.
        assertTrue(CliRunner.run(home, null, "--install").out.contains("--do"));
        // When ZPEMain is loaded from class folders rather than a jar, the install refuses.
        assertTrue(CliRunner.run(home, null, "--install", "--do").err.contains("only be installed from its jar"));
        File jar = new File(home, "built.jar");
        Path classes = Path.of("target", "classes");
        // Packs target/classes into a jar, turning entry names into forward-slash paths relative
        // to that folder.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath())); Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(p));
            }
        }
        // The built jar comes first on this class path, so ZPEMain is loaded from it.
        String cp = jar + File.pathSeparator + System.getProperty("java.class.path");
        // This overload takes the options as given, so the run has only the extra -cp and not the
        // headless default.
        Result r = CliRunner.run(List.of("-cp", cp), home, null, "--install", "--do");
        File script = new File(home, "zpe/zpe");
        assertTrue(r.out.contains(script.getPath()) && script.canExecute(), r.toString());
        // The copied zpe.jar must be the same size as the jar it came from.
        assertEquals(jar.length(), new File(home, "zpe/zpe.jar").length());
        // The generated launcher script must run that jar and pass on every argument through "$@".
        assertTrue(Files.readString(script.toPath()).contains("java -jar \"" + home + "/zpe/zpe.jar\" \"$@\""));
    }
}
