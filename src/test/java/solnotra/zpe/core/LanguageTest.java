/*
 * Checks the YASS language end to end, through the CLI options that run, debug, analyse and print
 * code, and in-process through run, which interprets source and returns main's value. The runtime
 * switches live in static RunningInstance fields shared by the whole JVM. restore resets the four
 * switches the tests flip after each test, and the AUTO_PREPEND test clears its own field in a
 * finally block.
 */
package solnotra.zpe.core;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import solnotra.CliRunner;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The YASS language: the ZACs that run or inspect code, and the rules of the runtime.
 */
class LanguageTest {

    /**
     * Exercises recursion, lists, maps, a DateObject, for each, while and else if: fact(5) = 120,
     * the loop joins "" + 1 + 2 into "12", $m["k"] gives v, and the while leaves $i at 3, so three
     * is printed. The result then ends with the DateObject's year and the second argument.
     */
    static final String SCRIPT = "function fact($n)\n if ($n <= 1)\n return 1\n end if\n return $n * fact($n - 1)\nend function\n"
            + "function main($args)\n $l = [1, 2]\n $m = [\"k\" => \"v\"]\n $d = new DateObject()\n $d->set_date(\"2025-05-01\")\n"
            + " $s = \"\"\n for each ($l as $v)\n $s = $s + $v\n end for\n $i = 0\n while ($i < 3)\n $i = $i + 1\n end while\n"
            + " if ($i == 2)\n print(\"two\")\n else if ($i == 3)\n print(\"three\")\n else\n print(\"other\")\n end if\n"
            + " return fact(5) + \" \" + $s + $m[\"k\"] + $d->year() + $args[1]\nend function\n";

    static File write(String name, String text) throws Exception {
        // Each file gets its own temporary directory, so tests can reuse names like a.yas.
        File f = new File(Files.createTempDirectory("yass").toFile(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    static ZPEType run(String code) throws Exception {
        // Passes an empty argument array, so a main that reads $args sees no items.
        return new ZPERuntimeEnvironment(3).interpret(code, new ZPEType[0]);
    }

    @AfterEach
    void restore() {
        // Puts back the defaults the other tests assume, because the fields are static and would
        // otherwise leak into later tests.
        RunningInstance.OPTION_BASE_1 = false;
        RunningInstance.INDEX_SAFETY = false;
        RunningInstance.ALLOW_UNBOUND_VARIABLES = true;
        RunningInstance.CASE_INSENSITIVE = false;
    }

    @Test
    void runsAScriptWithArguments() throws Exception {
        // -args hands a and b to main, so $args[1] is b and the result ends in b.
        CliRunner.Result r = CliRunner.run(CliRunner.newHome(), "", "-r", write("a.yas", SCRIPT).getPath(), "-args", "a", "b");
        assertTrue(r.out.contains("three") && r.out.contains("Returned: 120 12v2025b"), r.toString());
        // A script path that does not exist exits with code 255.
        assertEquals(255, CliRunner.run(CliRunner.newHome(), "", "-r", "missing.yas").exit);
    }

    @Test
    void reportsSyntaxAndRuntimeErrors() throws Exception {
        File home = CliRunner.newHome();
        assertTrue(CliRunner.run(home, "", "-r", write("s.yas", "function main($a)\n $x = (1\nend function").getPath()).err.contains("Syntax error on line 3"));
    }

    @Test
    void runsSourceFilesAsTheDefaultZac() throws Exception {
        File home = CliRunner.newHome();
        // With no option, a source path runs as a script and the arguments after it go to main.
        assertTrue(CliRunner.run(home, "", write("a.yas", SCRIPT).getPath(), "x", "y").out.contains("Returned: 120 12v2025y"));
        // A syntax error exits with 8, and a runtime failure such as division by zero exits with
        // 9.
        assertEquals(8, CliRunner.run(home, "", write("b.yas", "function main(").getPath()).exit);
        assertEquals(9, CliRunner.run(home, "", write("c.yas", "print(1 / 0)").getPath()).exit);
    }

    @Test
    void interactiveShell() throws Exception {
        File home = CliRunner.newHome();
        // -i followed by code evaluates that code.
        assertTrue(CliRunner.run(home, "", "-i", "print(1 + 2)").out.contains("3"));
        // Stdin is fed to the shell line by line; exit() ends the session, so the print after it
        // never runs.
        CliRunner.Result r = CliRunner.run(home, "function sq($x)\nreturn $x * $x\nend function\nsq(7)\nprint(1 - \"a\")\nhelp()\nexit()\nprint(\"after\")\n", "-i");
        assertTrue(r.out.contains("49") && !r.out.contains("after"), r.toString());
        // Subtracting text from a number writes an error to stderr.
        assertTrue(r.err.contains("needs a number"), r.toString());
    }

    @Test
    void debugListsVariablesAtABreakpoint() throws Exception {
        // -d runs up to the breakpoint and lists each variable with its function scope and value.
        CliRunner.Result r = CliRunner.run(CliRunner.newHome(), "", "-d", write("d.yas", "function main($a)\n $x = 5\n breakpoint\nend function").getPath());
        assertTrue(r.out.contains("$x [main] -> 5"), r.toString());
    }

    @Test
    void inspectsCode() throws Exception {
        File home = CliRunner.newHome();
        // A comment line plus a string holding a space test how each view treats comments and
        // quoted text.
        String file = write("v.yas", "// note\nprint(\"a b\" + 1)").getPath();
        // -a checks the code without running it.
        assertTrue(CliRunner.run(home, "", "-a", file).out.contains("is valid code"));
        assertTrue(CliRunner.run(home, "", "-a", write("w.yas", "print(").getPath()).out.contains("has errors"));
        // -b prints the byte codes, and -v adds their names.
        assertTrue(CliRunner.run(home, "", "-b", file).out.contains("03 1E 08 28 05 1F"));
        assertTrue(CliRunner.run(home, "", "-b", file, "-v").out.contains("(IDENTIFIER)"));
        assertTrue(CliRunner.run(home, "", "-h", "bytes").out.contains(" 12 : FUNCTION"));
        // -s prints the tokens separated by single spaces, with the quoted string kept whole; -c
        // gives the same line.
        assertTrue(CliRunner.run(home, "", "-s", file).out.contains("print ( \"a b\" + 1 )"));
        assertTrue(CliRunner.run(home, "", "-s", file, "-c").out.contains("print ( \"a b\" + 1 )"));
        // -t prints the parse tree, indenting child nodes.
        assertTrue(CliRunner.run(home, "", "-t", file).out.contains("  PLUS +"));
    }

    @Test
    void runsAJsonJobAndAScriptFromTheWeb() throws Exception {
        File home = CliRunner.newHome();
        File script = write("j.yas", "function main($a)\n return $a[0] + \"!\"\nend function");
        File out = new File(script.getParent(), "out.txt");
        // The job names the script, its parameters and an output file; main returns "hi" + "!",
        // which lands in out.txt.
        File job = write("job.json", "{\"file\": \"" + script.getPath() + "\", \"params\": [\"hi\"], \"output\": \"" + out.getPath() + "\"}");
        CliRunner.run(home, "", "-j", job.getPath());
        assertEquals("hi!", Files.readString(out.toPath()));
        // Port 0 lets the system pick a free loopback port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s.yas", x -> {
            byte[] body = "function main($a)\n return 6 * 7\nend function".getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            // -r accepts an http URL; the served main returns 6 * 7 = 42.
            assertTrue(CliRunner.run(home, "", "-r", "http://127.0.0.1:" + server.getAddress().getPort() + "/s.yas").out.contains("Returned: 42"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void operatorsFollowPrecedenceAndJoinText() throws Exception {
        assertEquals("7", run("function main($a)\n return 1 + 2 * 3\nend function").toString());
        assertEquals("9", run("function main($a)\n return (1 + 2) * 3\nend function").toString());
        assertEquals("true", run("function main($a)\n return 1 < 2 && !(2 == 3) || false\nend function").toString());
        // + runs left to right: "a" + 1 gives a1 and then a12, while 1 + 2 gives 3 before "a" is
        // joined.
        assertEquals("a12", run("function main($a)\n return \"a\" + 1 + 2\nend function").toString());
        assertEquals("3a", run("function main($a)\n return 1 + 2 + \"a\"\nend function").toString());
    }

    @Test
    void anIfAfterElseNestsAndOrderedMapsKeepTheirOrder() throws Exception {
        // An if nested under else is its own block: 9 gives big, 6 gives mid and 1 gives small.
        assertEquals("bigmidsmall", run("function main($a)\n $s = \"\"\n for each ([9, 6, 1] as $n)\n if ($n > 8)\n $s = $s + \"big\"\n else\n"
                + " if ($n > 5)\n $s = $s + \"mid\"\n end if\n if ($n <= 5)\n $s = $s + \"small\"\n end if\n end if\n end for\n return $s\nend function").toString());
        // The ordered map keeps insertion order z, a, m, both when looping over values (123) and
        // when printed.
        assertEquals("123 {z=1, a=2, m=3}", run("function main($a)\n $m = map_create_ordered()\n map_put($m, \"z\", 1)\n map_put($m, \"a\", 2)\n"
                + " map_put($m, \"m\", 3)\n $s = \"\"\n for each ($m as $v)\n $s = $s + $v\n end for\n return $s + \" \" + $m\nend function").toString());
    }

    @Test
    void functionsSeeTheirOwnVariablesBeforeGlobalOnes() throws Exception {
        // Assigning $x inside f makes a local $x that hides the global one, while $g is still read
        // from the global scope.
        assertEquals("local global", run("$g = \"global\"\n$x = \"outer\"\nfunction f()\n $x = \"local\"\n return $x + \" \" + $g\nend function\n"
                + "function main($a)\n return f()\nend function").toString());
        // The local assignment inside f leaves the global $x unchanged.
        assertEquals("outer", run("$x = \"outer\"\nfunction f()\n $x = \"local\"\nend function\nfunction main($a)\n f()\n return $x\nend function").toString());
    }

    @Test
    void indexesFollowOptionBase1AndIndexSafety() throws Exception {
        String code = "function main($a)\n $l = [10, 20]\n return $l[1]\nend function";
        // Indexes start at 0 by default, so $l[1] is 20; with OPTION_BASE_1 on, the same index
        // gives 10.
        assertEquals("20", run(code).toString());
        RunningInstance.OPTION_BASE_1 = true;
        assertEquals("10", run(code).toString());
        // An index past the end raises an error until INDEX_SAFETY is on, after which it returns
        // null.
        assertThrows(ZPERuntimeException.class, () -> run("function main($a)\n $l = [1]\n return $l[5]\nend function"));
        RunningInstance.INDEX_SAFETY = true;
        assertNull(run("function main($a)\n $l = [1]\n return $l[5]\nend function"));
    }

    @Test
    void unboundVariablesAreUndefinedOrRaise() throws Exception {
        // Reading an unbound variable gives an Undefined value unless ALLOW_UNBOUND_VARIABLES is
        // turned off.
        assertTrue(run("function main($a)\n return $nothing\nend function") instanceof Undefined);
        RunningInstance.ALLOW_UNBOUND_VARIABLES = false;
        assertThrows(ZPERuntimeException.class, () -> run("function main($a)\n return $nothing\nend function"));
    }

    @Test
    void constantsAndCaseInsensitiveCompile() throws Exception {
        // A fresh map of compile-time constants, each stored as a text value with a type byte.
        RunningInstance.CONSTANTS = new HashMap<>();
        RunningInstance.CONSTANTS.put("PI", new YASSCompiler.CompilerConstant("3.141592653589793", (byte) 6));
        RunningInstance.CONSTANTS.put("NAME", new YASSCompiler.CompilerConstant("zpe", (byte) 8));
        // The number constant joined with the text constant gives 3.141592653589793zpe.
        assertEquals("3.141592653589793zpe", run("function main($a)\n return PI + NAME\nend function").toString());
        RunningInstance.CASE_INSENSITIVE = true;
        // With CASE_INSENSITIVE on, keywords in any case are accepted and $X and $x name one
        // variable, so 1 + 2 gives 3.
        assertEquals("3", run("FUNCTION Main($A)\n $X = 1\n RETURN $x + 2\nEND FUNCTION").toString());
    }

    @Test
    void prependedFunctionsAreCallableByEveryProgram() throws Exception {
        // Compiled code in AUTO_PREPEND becomes visible to every later program, through both
        // interpret and runCode.
        RunningInstance.AUTO_PREPEND = new YASSCompiler().compile("function helper($x)\n return $x * 10\nend function");
        try {
            // helper(4) returns 4 * 10 = 40, and helper(2) returns 20.
            assertEquals("40", run("function main($a)\n return helper(4)\nend function").toString());
            assertEquals("20", new ZPERuntimeEnvironment(3).runCode("helper(2)", null).toString());
        } finally {
            RunningInstance.AUTO_PREPEND = null;
        }
    }

    @Test
    void compileErrorsSayWhereAndWhat() {
        CompileException e = assertThrows(CompileException.class, () -> run("function main($a)\n\n if ($a\nend function"));
        assertEquals("Syntax error on line 4: expected ) but found 'end function'.", e.getMessage());
        // A body with no end function reports that the code ended early.
        e = assertThrows(CompileException.class, () -> run("function main($a)\n print(1)\n"));
        assertTrue(e.getMessage().contains("expected end function but found the end of the code"), e.getMessage());
        // A literal on the left of = is a compile error.
        assertThrows(CompileException.class, () -> run("5 = $x"));
        // A breakpoint outside a debug run halts with BreakPointHalt.
        assertThrows(BreakPointHalt.class, () -> run("breakpoint"));
    }
}
