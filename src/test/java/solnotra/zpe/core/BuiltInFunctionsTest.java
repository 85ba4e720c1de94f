/*
 * Exercises the built-in functions in the same JVM, mainly through YASSPredefinedFunctions. f
 * looks up a name or alias, call runs the function at permission level 5, and t turns the result
 * into text; run interprets a whole script at level 3 and captures what it prints. Global switches
 * in RunningInstance (base-1 indexing, file sandbox, index safety and disabled commands) are reset
 * before and after each test, so a test that flips one cannot leak into the next. Failures are
 * checked with fails, which expects a ZPERuntimeException that names the function. The manual and
 * command-line checks instead start ZPEMain in its own JVM through CliRunner.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import solnotra.CliRunner;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The built-in functions, their aliases and permissions, and the manual ZACs.
 */
class BuiltInFunctionsTest {

    @BeforeAll
    static void aliases() {
        // Makes sure the install folder exists before the default aliases file is written into it.
        new File(RunningInstance.INSTALL_PATH).mkdirs();
        ZPEStartup.writeDefaultAliases();
        RunningInstance.INTERNAL_ALIASES = null;
    }

    /**
     * Runs both before and after each test, so switches changed by one test are back at these
     * values for the next test and for other test classes.
     */
    @BeforeEach
    @AfterEach
    void defaults() {
        RunningInstance.OPTION_BASE_1 = true;
        RunningInstance.USE_FILE_SANDBOX = RunningInstance.INDEX_SAFETY = false;
        RunningInstance.DISABLED_COMMANDS = new String[]{};
    }

    /**
     * Swaps System.out for an in-memory buffer while the code runs; the finally block restores it
     * even when the code throws, so a failing script cannot leave output redirected.
     */
    static String out(Executable e) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            e.execute();
        } finally {
            System.setOut(old);
        }
        return b.toString();
    }

    static String run(String code) throws Throwable {
        // The script gets an empty argument array; the result is whatever it printed.
        return out(() -> new ZPERuntimeEnvironment(3).interpret(code, new ZPEType[0]));
    }

    static Class<? extends ZPEInternalFunction> f(String name) {
        return YASSPredefinedFunctions.getInternalMethod(name);
    }

    static ZPEType call(String name, ZPEType... args) throws Exception {
        // Each call gets a fresh runtime at level 5, so calls share no runtime state.
        return YASSPredefinedFunctions.mainMethod(f(name), args, new ZPERuntimeEnvironment(5));
    }

    static String t(String name, ZPEType... args) throws Exception {
        return String.valueOf(call(name, args));
    }

    /**
     * Joins several results with spaces so that one assertEquals can check them all.
     */
    static String j(String... p) {
        return String.join(" ", p);
    }

    static ZPEString s(String v) {
        return new ZPEString(v);
    }

    static ZPENumber n(double v) {
        return new ZPENumber(v);
    }

    static ZPEList l(ZPEType... v) {
        ZPEList l = new ZPEList();
        l.addAll(List.of(v));
        return l;
    }

    static void fails(String name, ZPEType... args) {
        // The message must also contain the name passed in, which may be an alias such as sine.
        Exception e = assertThrows(ZPERuntimeException.class, () -> call(name, args));
        assertTrue(e.getMessage().contains(name), e.getMessage());
    }

    @Test
    void scriptUsesEveryCategoryAndAliases() throws Throwable {
        String out = run("""
                function main($args)
                  $l = [3, 1, 2]
                  list_add_element($l, 3)
                  print($l)
                  print(str_len("hello") + sqrt(16) + get_mean($l))
                  print(string_split(str_ucase("a-b"), "-"))
                  print(map_get(map_put(["a" => 1], "b", 2), "b"))
                  print(to_json([1, "x"]))
                  print(csv_decode("p,q"))
                  print(xml_decode("<r><a>1</a><a>2</a></r>"))
                  $o = json_decode("{\\"k\\": \\"v\\"}", true)
                  $c = deserialize(serialise($o))
                  print($c->k)
                  $d = string_to_date("2025-05-01")
                  print($d->year())
                  print(fexists("no_such_file"))
                end function
                """);
        // str_len("hello") is 5, sqrt(16) is 4 and the mean of [3, 1, 2, 3] is 9/4 = 2.25, giving
        // 11.25; list_add_element changes $l in place, as the first line shows.
        assertEquals("[3, 1, 2, 3]\n11.25\n[A, B]\n2\n[1,\"x\"]\n[[p, q]]\n{r={a=[1, 2]}}\nv\n2025\nfalse\n", out);
    }

    @Test
    void runCommandReturnsOutput() throws Throwable {
        // run_command returns the command's output with its trailing newline.
        assertEquals("hi\n", run("print(run_command(\"echo hi\"))"));
    }

    @Test
    void sandboxRefusesOutsidePaths() throws Exception {
        // With the sandbox on, relative file names resolve inside SANDBOX_DIR.
        RunningInstance.USE_FILE_SANDBOX = true;
        Files.createDirectories(new File(RunningInstance.SANDBOX_DIR).toPath());
        Files.writeString(new File(RunningInstance.SANDBOX_DIR, "in.txt").toPath(), "inside");
        assertEquals("inside", t("file_open", s("in.txt")));
        // A relative path that climbs out with .. is refused, and so is an absolute path outside
        // the sandbox.
        fails("file_open", s("../zpe.properties"));
        fails("file_exists", s(new File("pom.xml").getAbsolutePath()));
    }

    static String cli(File home, String... args) throws Exception {
        // Joins stdout, stderr and the exit status into one string; the input "n\n" answers the
        // standard library question if a run asks it.
        CliRunner.Result r = CliRunner.run(home, "n\n", args);
        return r.out + r.err + "exit " + r.exit;
    }

    @Test
    void manualZacs() throws Exception {
        File home = CliRunner.newHome();
        assertTrue(cli(home, "--man", "string_split").contains("string_split ($string, $separator) => list"));
        String sqrt = cli(home, "--man", "sqrt");
        // An alias's manual entry names its target and the minimum permission level.
        assertTrue(sqrt.contains("sqrt is an internal alias for square_root") && sqrt.contains("Minimum permission level: none"), sqrt);
        // The --html form escapes the => arrow as =&gt;.
        assertTrue(cli(home, "--man", "print", "--html").contains("<h3>print ($value) =&gt; null</h3>"));
        assertTrue(cli(home, "--man", "nothing_here").contains("No manual entry found."));
        String commands = cli(home, "-h", "commands");
        assertTrue(commands.contains("  sqrt => square_root;") && commands.contains("  Strings functions")
                && commands.contains("(" + YASSPredefinedFunctions.Commands.size() + " available)"), commands);
        String functions = cli(home, "-h", "functions");
        assertTrue(functions.contains("print ($value)\n") && functions.contains("xml_decode ($text)\nexit 0"), functions);
    }

    @Test
    void disabledAndLevelRefusedOnCommandLine() throws Exception {
        // The defaults disable get_unique_id.
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        String r = cli(home, "-i", "print(get_unique_id())");
        assertTrue(r.contains("get_unique_id has been disabled"), r);
        // Setting DISABLED_FUNCTIONS to ";" empties the list, so the next run may call
        // get_unique_id.
        cli(home, "-p", "-k", "DISABLED_FUNCTIONS", "-v", ";");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(home, "zpe/zpe.settings")))) {
            // get_unique_id is expected to print the uniqueID stored in this home's zpe.settings.
            assertTrue(cli(home, "-i", "print(get_unique_id())").contains(((ZPESettingsFile) in.readObject()).uniqueID));
        }
        // -level 0 runs the code below the level that run_command needs.
        r = cli(home, "-i", "print(run_command(\"echo hi\"))", "-level", "0");
        assertTrue(r.contains("run_command needs permission level 3"), r);
    }

    @Test
    void typesAndMaths() throws Exception {
        // get_type and type give the type name, int_to_char(65) gives A and char_to_int("a") gives
        // 97.
        assertEquals("boolean null 4.5 A 97", j(t("get_type", new ZPEBoolean(true)), t("type", (ZPEType) null), t("int", s("4.5")),
                t("int_to_char", n(65)), t("char_to_int", s("a"))));
        fails("value", s("four"));
        fails("character_to_integer", s(""));
        fails("serialise", s("not an object"));
        fails("deserialise", s("bm90IGFuIG9iamVjdA=="));
        // floor(-2.5) rounds down to -3 and ceil(2.1) up to 3; cbrt(27) is 3.
        assertEquals("-3 3 3 1 0 2", j(t("floor", n(-2.5)), t("ceil", n(2.1)), t("cbrt", n(27)), t("cos", n(0)), t("sin", n(0)), t("abs", n(-2))));
        // sine called with no arguments must fail, and its message must name sine.
        fails("sine");
    }

    @Test
    void statistics() throws Exception {
        ZPEList v = l(n(4), n(1), n(4), n(1), n(5));
        // For 4,1,4,1,5: the mean is 15/5 = 3 and the median of the sorted values 1,1,4,4,5 is 4;
        // mode gives 4 even though 1 occurs as often. The median of the even-length list 3,1,2,4
        // is the average of its middle pair, (2+3)/2 = 2.5.
        assertEquals("1 5 3 4 4 2.5", j(t("min", v), t("max", v), t("mean", v), t("median", v), t("mode", v), t("median", l(n(3), n(1), n(2), n(4)))));
        // An empty list fails for the mean, and a non-numeric item fails for the median.
        fails("get_mean", l());
        fails("get_median", l(s("x")));
    }

    @Test
    void strings() throws Exception {
        ZPEString abc = s("a,b,c");
        // With base 1, char_at(abc,3) is b and the commas sit at 2 and 4. Splitting on ";" leaves
        // one piece, str_splice from 2 removes ",b" to give a,c, str_divide by 2 gives "a,", "b,"
        // and "c", and str_substring(1,3) gives "a,".
        assertEquals("[a,b,c] [a, b, c] b a,c [a,, b,, c] [2, 4] a,", j(t("string_split", abc, s(";")), t("str_split", abc, s(",")),
                t("char_at", abc, n(3)), t("str_splice", abc, n(2), n(2)), t("str_divide", abc, n(2)), t("str_find", abc, s(",")), t("str_substring", abc, n(1), n(3))));
        // str_cut(abc,2) keeps the first two characters, "a,"; abc is not numeric.
        assertEquals("x,b,c a, true false -1", j(t("str_replace", abc, s("a"), s("x")), t("str_cut", abc, n(2)), t("str_matches", abc, s("[a-c,]+")),
                t("is_numeric", abc), t("str_text_compare", s("ABC"), s("abd"))));
        // Index 6 is past the five characters, an end before its start fails, "(" is not a valid
        // pattern, and month 13 is not a date.
        fails("string_get_character_at", abc, n(6));
        fails("string_substring", abc, n(2), n(1));
        fails("string_matches", abc, s("("));
        fails("string_to_date", s("2025-13-45"));
        // With base 0, index 0 is a and both comma positions drop by one, to 1 and 3; the reset
        // after the test restores base 1.
        RunningInstance.OPTION_BASE_1 = false;
        assertEquals("a [1, 3]", j(t("string_get_character_at", abc, n(0)), t("str_find", abc, s(","))));
    }

    @Test
    void listsAndMaps() throws Exception {
        ZPEList list = l(n(1), s("x"));
        // list_add returns the very list it changed.
        assertSame(list, call("list_add", list, n(1)));
        // Removing 1 from [1, x, 1] leaves [x, 1]; inserting y at 3 appends it. The value 1 is
        // then found at 2, a missing value gives -1, and a list holding both numbers and strings
        // reports mixed.
        assertEquals("[x, 1] [x, 1, y] 2 -1 mixed string", j(t("list_remove", list, n(1)), t("list_insert_at", list, n(3), s("y")),
                t("list_index_of", list, n(1)), t("list_index_of", list, s("z")), t("array_get_data_type", list), t("list_get_data_type", l(s("a")))));
        // Index 4 is past the three items, and 0 is below base 1.
        fails("list_get_at_index", list, n(4));
        fails("list_set_at_index", list, n(0), n(0));
        // With INDEX_SAFETY on, an out-of-range get returns null instead of failing.
        RunningInstance.INDEX_SAFETY = true;
        assertNull(call("list_get_at", list, n(9)));
        // pop takes the last item, y; popping an empty list fails.
        assertEquals("y", t("pop", list));
        fails("list_pop", l());
        // An ordered map keeps insertion order, so its keys come out as b then a; map_flip swaps
        // keys and values, and map_remove returns the map without a.
        ZPEMap m = (ZPEMap) call("map_create_ordered");
        call("map_put", call("map_put", m, s("b"), n(1)), s("a"), n(2));
        assertEquals("[b, a] {1=b, 2=a} true {b=1}", j(t("map_get_keys", m), t("map_flip", m), t("map_contains", m, s("a")), t("map_remove", m, s("a"))));
        // map_get on a list rather than a map must fail.
        fails("map_get", list, s("a"));
    }

    @Test
    void files() throws Exception {
        // A temporary folder under target; b.txt goes into a sub folder that is created by mkdir,
        // which is evaluated before fcopy in the same argument list.
        String dir = Files.createTempDirectory(new File("target").toPath(), "files").toString(), a = dir + "/a.txt", b = dir + "/sub/b.txt";
        Files.writeString(Path.of(a), "hello");
        assertEquals("true 5 a.txt hello true true [a.txt, sub] true", j(t("fexists", s(a)), t("fsize", s(a)), t("fname", s(a)), t("fopen", s(a)),
                t("mkdir", s(dir + "/sub")), t("fcopy", s(a), s(b)), t("dir_list", s(dir)), t("direxists", s(dir + "/sub"))));
        // After fdelete, file_exists reports false and file_open fails.
        assertEquals("true false", j(t("fdelete", s(b)), t("file_exists", s(b))));
        fails("file_open", s(b));
        // Listing a file rather than a folder fails.
        fails("directory_list_files", s(a));
    }

    @Test
    void data() throws Exception {
        // Quoted fields may hold commas and doubled quotes ("" becomes "); CRLF and LF both end a
        // row, and a trailing comma gives an empty last field.
        assertEquals("[[a, b,c], [d\"e, ]]", t("parse_csv", s("a,\"b,c\"\r\n\"d\"\"e\",\n")));
        // An unclosed quote fails, and so does a quote inside an unquoted field.
        fails("csv_decode", s("a,\"b"));
        fails("csv_decode", s("a\"b\",c"));
        ZPEType xml = call("parse_xml", s("<shop><item><n>x</n><t>1</t><t>2</t></item><item><n>y</n></item><o> Sam </o></shop>"));
        // Repeated elements (item, t) become lists, single ones become plain values, and text is
        // trimmed, so " Sam " becomes Sam.
        assertEquals("{\"shop\" : {\"item\" : [{\"n\" : \"x\",\"t\" : [\"1\",\"2\"]},{\"n\" : \"y\"}],\"o\" : \"Sam\"}}", t("to_json", xml));
        // Mismatched tags fail, as does an unclosed JSON array.
        fails("xml_decode", s("<a><b></a>"));
        fails("json_decode", s("[1, 2"));
        // With true as the second argument, a JSON object decodes to a ZPEObject.
        assertInstanceOf(ZPEObject.class, call("parse_json", s("{\"k\": 1}"), new ZPEBoolean(true)));
    }

    @Test
    void aliasesAndPermissions() throws Exception {
        // An alias resolves to the very same class as its target.
        assertSame(f("square_root"), f("sqrt"));
        // fopen is refused at level 0, and print is refused when no runtime is given.
        assertThrows(ZPERuntimeException.class, () -> YASSPredefinedFunctions.mainMethod(f("fopen"), null, new ZPERuntimeEnvironment(0)));
        assertThrows(ZPERuntimeException.class, () -> YASSPredefinedFunctions.mainMethod(f("print"), null, null));
        // Disabling a function by its own name makes any call to it fail.
        RunningInstance.DISABLED_COMMANDS = new String[]{"string_trim"};
        fails("string_trim", s(" a "));
        // bye_bye ends the program by throwing ExitHalt rather than by returning a value.
        assertThrows(ExitHalt.class, () -> call("bye_bye", n(2)));
        // A script that defines a function named like a built-in fails to compile.
        assertThrows(CompileException.class, () -> run("function print($x)\nreturn 1\nend function"));
    }
}
