/*
 * Builds plug-in jars before the tests: compiles transpiler and custom-function classes from the T
 * and F templates, packs them with their service entries into the home's zpe/transpilers and
 * zpe/native-plugins folders, and adds a native-plugins file that is not a jar. The tests then run
 * -u, -e, -h, --man and scripts through the CLI against that one shared home and the app.yas it
 * holds.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solnotra.CliRunner;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Unfold, export through a transpiler jar and native plug-in jars, run through the CLI.
 */
class PluginsTest {

    /**
     * Placeholders are the class name, the language name and the body of transpile, which receives
     * the tree head h and the chosen name c.
     */
    static final String T = "import solnotra.zpe.core.IAST; public class %s implements solnotra.zpe.interfaces.ZPESyntaxTranspiler {"
            + " public String getLanguageName() { return \"%s\"; } public String transpile(IAST h, String c) throws Exception { %s } }";
    /**
     * Placeholders are the class name, the function name, the name in the manual header and the
     * required permission level; MainMethod returns its first parameter followed by !.
     */
    static final String F = "import solnotra.zpe.interfaces.*; public class %s implements ZPECustomFunction {"
            + " public String getName() { return \"%s\"; } public String getManualHeader() { return \"%s ($text)\"; }"
            + " public String getManualEntry() { return \"Shouts the text.\"; } public byte getReturnType() { return 119; }"
            + " public int getRequiredPermissionLevel() { return %d; } public ZPEType MainMethod(ZPEType[] p,"
            + " solnotra.zpe.core.ZPERuntimeEnvironment r) { return new solnotra.zpe.types.ZPEString(p[0] + \"!\"); } }";

    static File home;
    static String app;

    @BeforeAll
    static void setUp() throws Exception {
        home = CliRunner.newHome();
        // Echo returns "class " + c + " from " + h.next.id, and Broken always throws.
        jar("transpilers", "ZPESyntaxTranspiler",
                "Echo", String.format(T, "Echo", "Echo", "return \"class \" + c + \" from \" + h.next.id;"),
                "Broken", String.format(T, "Broken", "Broken", "throw new Exception(\"cannot do that\");"));
        // Shout needs level 0 and Secret needs level 5.
        jar("native-plugins", "ZPECustomFunction",
                "Shout", String.format(F, "Shout", "shout", "shout", 0),
                "Secret", String.format(F, "Secret", "secret", "secret", 5));
        // The runner must cope with this unreadable jar, reporting its name on stderr.
        Files.writeString(new File(home, "zpe/native-plugins/broken.jar").toPath(), "not a jar");
        app = write("app.yas", "function add($a, $b)\n  return $a + $b\nend function\n"
                + "function main($args)\n  $l = [1, 2]\n  if ($l[0] > 2)\n    print(\"big\")\n  else\n    print(add(1, 2))\n  end if\n"
                + "  for each ($l as $v)\n    print($v)\n  end for\nend function\n");
    }

    /**
     * Compiles class name/source pairs into ~/zpe/FOLDER/test.jar with its services file.
     */
    static void jar(String folder, String service, String... classes) throws Exception {
        File src = Files.createTempDirectory("plugin").toFile();
        StringBuilder names = new StringBuilder();
        // The arguments alternate class name and source, so i steps by 2; each class compiles
        // against the test class path and must return 0.
        for (int i = 0; i < classes.length; i += 2) {
            Files.writeString(new File(src, classes[i] + ".java").toPath(), classes[i + 1]);
            names.append(classes[i]).append('\n');
            int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                    "-d", src.getPath(), new File(src, classes[i] + ".java").getPath());
            assertEquals(0, rc);
        }
        File dir = new File(home, "zpe/" + folder);
        dir.mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "test.jar")))) {
            // Lists one class name per line under META-INF/services, the format
            // java.util.ServiceLoader reads.
            out.putNextEntry(new JarEntry("META-INF/services/solnotra.zpe.interfaces." + service));
            out.write(names.toString().getBytes());
            for (int i = 0; i < classes.length; i += 2) {
                // The classes declare no package, so each .class sits at the jar root.
                out.putNextEntry(new JarEntry(classes[i] + ".class"));
                out.write(Files.readAllBytes(new File(src, classes[i] + ".class").toPath()));
            }
        }
    }

    /**
     * Writes inside the shared home and returns the path, ready to pass to the CLI.
     */
    static String write(String name, String text) throws Exception {
        File f = new File(home, name);
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    @Test
    void unfoldExplainsTheCode() throws Exception {
        // -u describes the code in English sentences, indenting nested steps; --html gives the
        // same text as list items with escaped quotes.
        String out = CliRunner.run(home, "", "-u", app).out;
        assertTrue(out.contains("Defines the function add, which takes $a and $b."), out);
        assertTrue(out.contains("    Calls the function print with the result of calling add with 1 and 2."), out);
        assertTrue(out.contains("For each item $v in $l, does:"), out);
        String html = CliRunner.run(home, "", "-u", app, "--html").out;
        assertTrue(html.contains("<li>If the item at 0 in $l is greater than 2, then:\n"), html);
        assertTrue(html.contains("<li>Calls the function print with the text &quot;big&quot;.</li>"), html);
    }

    @Test
    void unfoldOfAMissingFileFails() throws Exception {
        // A missing file reports an Unfold failure on stderr.
        assertTrue(CliRunner.run(home, "", "-u", "missing.yas").err.contains("YASS Unfold failure"));
    }

    @Test
    void exportWritesTheTranspilersText() throws Exception {
        String target = new File(home, "out.txt").getPath();
        // ECHO still finds the transpiler named Echo; with name Out and add as the first node's
        // id, the file reads class Out from add.
        CliRunner.run(home, "", "-e", app, "-t", "ECHO", "-n", "Out", "-o", target);
        assertEquals("class Out from add", Files.readString(new File(target).toPath()));
        String out = CliRunner.run(home, "", "-e", app, "-t", "nothing").out;
        assertTrue(out.contains("The specified transpiler was not found"), out);
    }

    @Test
    void aTranspilerThatThrowsIsReported() throws Exception {
        // An exception thrown by a transpiler gives a non-zero exit, with its message on stderr.
        CliRunner.Result r = CliRunner.run(home, "", "-e", app, "-t", "broken");
        assertNotEquals(0, r.exit);
        assertTrue(r.err.contains("cannot do that"), r.err);
    }

    @Test
    void pluginsAreListedCalledAndDocumented() throws Exception {
        CliRunner.Result r = CliRunner.run(home, "", "-h", "plugins");
        // Both functions are listed, and broken.jar is reported on stderr.
        assertTrue(r.out.contains("shout") && r.out.contains("secret"), r.out);
        assertTrue(r.err.contains("broken.jar"), r.err);
        String script = write("shout.yas", "function main($args)\n  print(shout(\"hi\"))\nend function\n");
        // shout("hi") returns hi!.
        assertTrue(CliRunner.run(home, "", script).out.contains("hi!"));
        assertTrue(CliRunner.run(home, "", "--man", "shout").out.contains("Shouts the text."));
        assertTrue(CliRunner.run(home, "", "--man", "shout", "--html").out.contains("<p>Shouts the text.</p>"));
        assertTrue(CliRunner.run(home, "", "-h", "commands").out.contains("  shout"));
    }

    @Test
    void aPluginAboveThePermissionLevelIsRefused() throws Exception {
        String script = write("secret.yas", "function main($args)\n  print(secret(\"x\"))\nend function\n");
        // At the default level the call to secret fails with exit 9; with -level 5 it runs and
        // prints x!.
        CliRunner.Result r = CliRunner.run(home, "", script);
        assertFalse(r.out.contains("x!"), r.out);
        assertEquals(9, r.exit);
        assertTrue(CliRunner.run(home, "", script, "-level", "5").out.contains("x!"));
    }
}
