/*
 * Builds, at class load, a registry of every built-in YASS function and runs functions on request.
 * The static block reflects over six holder classes, makes one instance of each concrete nested
 * ZPEInternalFunction, and sorts them by category position in CATEGORIES and then by name. Names,
 * taken from the class name without _Command, fill FUNCTIONS and Commands. getInternalMethod
 * resolves names and aliases, and the manual getters and mainMethod make a fresh instance per
 * call. BuiltIn holds each function's manual data and argument converters, and the classes here
 * are the Input/output and System functions.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The registry of built-in functions (name to class, grouped by category), the argument helpers
 * they share, and the Input/output and System functions. The other categories live in
 * YASSTypeFunctions, YASSStringFunctions, YASSListFunctions, YASSFileFunctions and
 * YASSDataFunctions.
 */
public class YASSPredefinedFunctions {

    /**
     * The order in which categories are listed.
     */
    static final List<String> CATEGORIES = List.of("Input/output", "System", "Types", "Maths", "Statistics",
            "Strings", "Lists", "Maps", "Files", "Data");

    /**
     * Maps each function name to its class, in the sorted order of the static block. It is a
     * LinkedHashMap so that getCommands lists names grouped by category.
     */
    private static final LinkedHashMap<String, Class<? extends ZPEInternalFunction>> FUNCTIONS = new LinkedHashMap<>();

    /**
     * Alias to function name, copied from RunningInstance.INTERNAL_ALIASES.
     */
    public static Map<String, String> internalAliases = new TreeMap<>();

    /**
     * Every function name, in category order.
     */
    public static ArrayList<String> Commands = new ArrayList<>();

    static {
        // Each holder's nested xxx_Command classes are the functions; sorted by category, then name.
        List<ZPEInternalFunction> all = new ArrayList<>();
        // The holder classes are fixed in this array, so a function class counts only when it is
        // nested in one of them.
        for (Class<?> holder : new Class<?>[]{YASSPredefinedFunctions.class, YASSTypeFunctions.class,
                YASSStringFunctions.class, YASSListFunctions.class, YASSFileFunctions.class, YASSDataFunctions.class}) {
            // getDeclaredClasses yields the nested classes, and abstract bases such as BuiltIn,
            // ListFunction and IOFunction are skipped. A concrete one without a usable no-argument
            // constructor makes create throw, and class initialisation then fails.
            for (Class<?> c : holder.getDeclaredClasses()) {
                if (ZPEInternalFunction.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                    all.add(create(c.asSubclass(ZPEInternalFunction.class)));
                }
            }
        }
        // CATEGORIES.indexOf gives the sort key, so Input/output functions come first, and a
        // category missing from the list gives -1 and sorts ahead of all. Within a category, names
        // sort as strings: std_err, std_in, std_new_line, std_out.
        all.sort(Comparator.comparing((ZPEInternalFunction f) -> CATEGORIES.indexOf(f.getCategory()))
                .thenComparing(f -> nameOf(f.getClass())));
        for (ZPEInternalFunction f : all) {
            // A name produced by two classes would keep the later class in FUNCTIONS but appear
            // twice in Commands.
            FUNCTIONS.put(nameOf(f.getClass()), f.getClass());
            Commands.add(nameOf(f.getClass()));
        }
        // Runs here so that aliases are ready before the first lookup. The constructor and
        // getInternalMethod call it again, which retries while no alias has been copied.
        loadAliases();
    }

    public YASSPredefinedFunctions() {
        loadAliases();
    }

    /**
     * Copies the aliases ZPEStartup read from ~/zpe/aliases.properties, reading the file when
     * they were not loaded yet. Does nothing while aliases are present.
     */
    static void loadAliases() {
        // Once any alias is copied, RunningInstance.INTERNAL_ALIASES and the file are not read
        // again, so later changes to them are not seen.
        if (!internalAliases.isEmpty()) {
            return;
        }
        try {
            // The file is read only while no properties are set. With properties present but
            // empty, each call copies nothing and leaves internalAliases empty.
            if (RunningInstance.INTERNAL_ALIASES == null) {
                RunningInstance.INTERNAL_ALIASES = HelperFunctions.readProperties(RunningInstance.INSTALL_PATH + "aliases.properties");
            }
            for (String alias : RunningInstance.INTERNAL_ALIASES.stringPropertyNames()) {
                internalAliases.put(alias, RunningInstance.INTERNAL_ALIASES.getProperty(alias));
            }
        } catch (Exception e) {
            // No aliases file yet (ZPEStartup writes it): tried again at the next lookup.
        }
    }

    private static ZPEInternalFunction create(Class<? extends ZPEInternalFunction> c) {
        try {
            // A constructor that cannot be called or that throws surfaces as an
            // IllegalStateException naming the class.
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Built-in function " + c.getName() + " cannot be created", e);
        }
    }

    private static String nameOf(Class<?> c) {
        // For example, print_Command gives print, and list_get_at_index_Command gives
        // list_get_at_index.
        return c.getSimpleName().replace("_Command", "");
    }

    /**
     * @param name a function name or an alias of one
     * @return the function's class, or null when there is none
     */
    public static Class<? extends ZPEInternalFunction> getInternalMethod(String name) {
        loadAliases();
        // An exact function name wins over an alias spelled the same. With an alias line
        // echo=print, getInternalMethod("echo") misses here, finds print in internalAliases and
        // returns print_Command. An unknown name misses both and yields null.
        Class<? extends ZPEInternalFunction> c = FUNCTIONS.get(name);
        return c != null ? c : FUNCTIONS.get(internalAliases.get(name));
    }

    /**
     * Each of these getters builds a fresh instance through create to read a single value, so
     * every lookup costs one constructor call.
     */
    public static String getManualHeader(Class<? extends ZPEInternalFunction> c) {
        return create(c).getManualHeader();
    }

    public static String getManualEntry(Class<? extends ZPEInternalFunction> c) {
        return create(c).getManualEntry();
    }

    public static byte getReturnType(Class<? extends ZPEInternalFunction> c) {
        return create(c).getReturnType();
    }

    public static int requiredPermissionLevels(Class<? extends ZPEInternalFunction> c) {
        // BuiltIn does not define getRequiredPermissionLevel, so functions that don't override it
        // get what ZPEInternalFunction supplies.
        return create(c).getRequiredPermissionLevel();
    }

    public static int getMode(Class<? extends ZPEInternalFunction> c) {
        return create(c).getMode();
    }

    public static String getVersion(Class<? extends ZPEInternalFunction> c) {
        return create(c).getVersion();
    }

    public static String getCategory(Class<? extends ZPEInternalFunction> c) {
        return create(c).getCategory();
    }

    /**
     * @return the function names, grouped by category
     */
    public static ArrayList<String> getCommands() {
        // The list is built from FUNCTIONS's keys, so callers may change it without touching the
        // registry.
        return new ArrayList<>(FUNCTIONS.keySet());
    }

    public int getCommandCount() {
        return FUNCTIONS.size();
    }

    /**
     * Runs a built-in function after checking that it is not disabled and that the runtime's
     * permission level allows it.
     *
     * @throws ZPERuntimeException without a runtime, for a disabled function or a level too low
     */
    static ZPEType mainMethod(Class<? extends ZPEInternalFunction> c, ZPEType[] params, ZPERuntimeEnvironment rt) throws ZPEException {
        String name = nameOf(c);
        // Checked first so that the permission check and functions that read rt, such as
        // set_header, always have a runtime.
        if (rt == null) {
            throw new ZPERuntimeException("The function " + name + " cannot run without a runtime.");
        }
        // Disabled entries are trimmed and then compared exactly and case-sensitively. Since name
        // comes from the class, a disabled function called through an alias is still refused.
        for (String disabled : RunningInstance.DISABLED_COMMANDS) {
            if (disabled.trim().equals(name)) {
                throw new ZPERuntimeException("The function " + name + " has been disabled.");
            }
        }
        ZPEInternalFunction f = create(c);
        // For example, run_command needs level 3, so a runtime at level 2 gets "needs permission
        // level 3 but the runtime has level 2", and the command never starts.
        if (f.getRequiredPermissionLevel() > rt.getPermissionLevel()) {
            throw new ZPERuntimeException("The function " + name + " needs permission level " + f.getRequiredPermissionLevel()
                    + " but the runtime has level " + rt.getPermissionLevel() + ".");
        }
        // A null params becomes an empty array, so arg() reports a missing argument instead of the
        // function indexing a null array.
        return f.MainMethod(params == null ? new ZPEType[0] : params, rt);
    }

    /**
     * The name type() gives a value.
     */
    static String typeOf(ZPEType v) {
        // Undefined values report as null, like a Java null. The chain then tests the concrete
        // types in turn, and anything else is object.
        if (v == null || v instanceof Undefined) {
            return "null";
        }
        return v instanceof ZPEString ? "string" : v instanceof ZPENumber ? "number" : v instanceof ZPEBoolean ? "boolean"
                : v instanceof ZPEList ? "list" : v instanceof ZPEMap ? "associative_array"
                : v instanceof ZPEFunction ? "function" : "object";
    }

    /**
     * Runs a program and returns what it printed to its standard output.
     *
     * @throws IOException when the program cannot be started
     */
    static String exec(String... command) throws IOException, InterruptedException {
        // Standard error goes straight to this process's standard error. Standard input is closed
        // at once, so a program that reads input sees its end instead of waiting.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        p.getOutputStream().close();
        // All output is read before waitFor, so a program that writes more than the pipe holds is
        // not stalled. Bytes are decoded with the platform's default charset, and the exit code is
        // never checked, so a failing program still returns its output.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /**
     * The base of every built-in function: its manual details and the argument conversions.
     */
    public abstract static class BuiltIn implements ZPEInternalFunction {

        /**
         * The four fields are set once from the subclass's super call and are only read through
         * the manual getters and error messages.
         */
        private final String category;
        private final String header;
        private final byte returnType;
        private final String entry;

        BuiltIn(String category, String header, byte returnType, String entry) {
            this.category = category;
            this.header = header;
            this.returnType = returnType;
            this.entry = entry;
        }

        public String getManualHeader() {
            return header;
        }

        public String getManualEntry() {
            return entry;
        }

        public byte getReturnType() {
            return returnType;
        }

        public String getCategory() {
            return category;
        }

        /**
         * Error messages use this name, so they show the function's own name even when it was
         * reached through an alias.
         */
        String name() {
            return nameOf(getClass());
        }

        /**
         * @return argument i, which must have been given
         */
        ZPEType arg(ZPEType[] p, int i) throws ZPERuntimeException {
            // Argument numbers in the message count from 1. An argument that is present but null
            // passes this check and is returned as null.
            if (i >= p.length) {
                throw new ZPERuntimeException("The function " + name() + " expects argument " + (i + 1) + ": " + header);
            }
            return p[i];
        }

        String text(ZPEType[] p, int i) throws ZPERuntimeException {
            ZPEType v = arg(p, i);
            // A null argument becomes the text null rather than an error, so print(null) prints
            // null.
            return v == null ? "null" : v.toString();
        }

        /**
         * A number, or text holding one.
         */
        double num(ZPEType[] p, int i) throws ZPERuntimeException {
            ZPEType v = arg(p, i);
            // Numeric strings are accepted, so "42" gives 42.0. Anything else, such as "abc" or a
            // list, throws IncorrectDataTypeException naming the position counted from 1.
            if (v instanceof ZPENumber) {
                return ((ZPENumber) v).doubleValue();
            }
            if (v instanceof ZPEString && HelperFunctions.isNumeric(v.toString())) {
                return HelperFunctions.stringToDouble(v.toString());
            }
            throw new IncorrectDataTypeException("number", name(), "" + (i + 1));
        }

        boolean bool(ZPEType[] p, int i) throws ZPERuntimeException {
            ZPEType v = arg(p, i);
            // Anything that is not a ZPEBoolean is true only when its text is exactly true, so
            // TRUE, 1 and null all give false.
            return v instanceof ZPEBoolean ? ((ZPEBoolean) v).getValue() : "true".equals(text(p, i));
        }

        ZPEList list(ZPEType[] p, int i) throws ZPERuntimeException {
            // arg() first checks that the position exists. A null argument fails instanceof and is
            // reported as a type error.
            if (arg(p, i) instanceof ZPEList) {
                return (ZPEList) p[i];
            }
            throw new IncorrectDataTypeException("list", name(), "" + (i + 1));
        }

        ZPEMap map(ZPEType[] p, int i) throws ZPERuntimeException {
            if (arg(p, i) instanceof ZPEMap) {
                return (ZPEMap) p[i];
            }
            throw new IncorrectDataTypeException("associative_array", name(), "" + (i + 1));
        }

        /**
         * Argument i as a 0-based index (OPTION_BASE_1 counts from 1), checked to be below size.
         */
        int index(ZPEType[] p, int i, int size) throws ZPERuntimeException {
            // Truncation comes before the base shift. With OPTION_BASE_1 on a 3-element list, 3
            // gives index 2, while 4 gives 3, which is out of range, and 0 gives -1. The message
            // adds base back, so it reports the number as the script gave it.
            int index = (int) num(p, i) - base();
            if (index < 0 || index >= size) {
                throw new ZPERuntimeException("The function " + name() + " was given index " + (index + base())
                        + ", which is out of range.");
            }
            return index;
        }

        /**
         * 1 with OPTION_BASE_1, else 0.
         */
        static int base() {
            // The flag is read on each call, so a change to OPTION_BASE_1 applies from the next
            // function call.
            return RunningInstance.OPTION_BASE_1 ? 1 : 0;
        }
    }

    /**
     * A function of the Input/output category.
     */
    abstract static class IOFunction extends BuiltIn {
        IOFunction(String header, String entry) {
            // These functions return nothing, so the return type is fixed to NULL. std_in returns
            // a string and so extends BuiltIn directly with its own category text.
            super("Input/output", header, YASSByteCodes.NULL, entry);
        }
    }

    /**
     * A function of the System category.
     */
    abstract static class SystemFunction extends BuiltIn {
        SystemFunction(String header, byte returnType, String entry) {
            super("System", header, returnType, entry);
        }
    }

    public static class print_Command extends IOFunction {
        public print_Command() {
            super("print ($value)", "Prints $value followed by a new line to the standard output.");
        }

        public int getMode() {
            return 1;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            System.out.println(text(p, 0));
            return null;
        }
    }

    public static class std_out_Command extends IOFunction {
        public std_out_Command() {
            super("std_out ($value)", "Prints $value to the standard output without a new line.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            System.out.print(text(p, 0));
            // Flushed because no line end follows, so text such as a prompt shows before the
            // program goes on.
            System.out.flush();
            return null;
        }
    }

    public static class std_err_Command extends IOFunction {
        public std_err_Command() {
            super("std_err ($value)", "Prints $value followed by a new line to the standard error.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            System.err.println(text(p, 0));
            return null;
        }
    }

    public static class std_new_line_Command extends IOFunction {
        public std_new_line_Command() {
            super("std_new_line ()", "Prints a new line to the standard output.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) {
            System.out.println();
            return null;
        }
    }

    public static class std_in_Command extends BuiltIn {
        public std_in_Command() {
            super("Input/output", "std_in ($prompt)", YASSByteCodes.STRING_TYPE,
                    "Prints the optional $prompt, then reads one line from the standard input and returns it (null at the end of the input).");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            // The prompt is optional; with no argument, nothing is printed before reading.
            if (p.length > 0) {
                System.out.print(text(p, 0));
                System.out.flush();
            }
            String line = ZPE.readLine();
            // Only an empty read after the input has ended gives null. An empty line typed earlier
            // comes back as an empty string.
            return ZPE.inputEnded && line.isEmpty() ? null : new ZPEString(line);
        }
    }

    public static class exit_Command extends SystemFunction {
        public exit_Command() {
            super("exit ($code)", YASSByteCodes.NULL, "Stops the program with the optional exit $code (0 when not given).");
        }

        public int getMode() {
            return 1;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            // The halt travels up through the running code as an exception, and the interactive
            // shell ends its loop on it. A non-integer code is truncated, so 3.9 gives 3.
            throw new ExitHalt(p.length > 0 ? (int) num(p, 0) : 0);
        }
    }

    public static class help_Command extends SystemFunction {
        public help_Command() {
            super("help ()", YASSByteCodes.NULL, "Prints how to use the interactive shell and the manual.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) {
            System.out.println("Type YASS code and press enter to run it, for example: print(\"Hello\")");
            System.out.println("Functions defined in the shell stay until it ends; exit() leaves it.");
            System.out.println("zpe --man name shows the manual entry of a function; zpe -h commands lists them all.");
            return null;
        }
    }

    public static class run_command_Command extends SystemFunction {
        public run_command_Command() {
            super("run_command ($command)", YASSByteCodes.STRING_TYPE,
                    "Runs $command through the system shell and returns what it printed to the standard output, without the trailing new line.");
        }

        /**
         * mainMethod compares this level with the runtime's level before MainMethod runs, so a
         * lower runtime never reaches exec.
         */
        public int getRequiredPermissionLevel() {
            return 3;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            try {
                // The whole text goes to cmd /c on Windows and sh -c elsewhere, so the shell does
                // its own parsing of quotes, pipes and variables.
                String out = HelperFunctions.isWindows() ? exec("cmd", "/c", text(p, 0)) : exec("sh", "-c", text(p, 0));
                // Only the final run of CR and LF characters is cut, so "a\nb\r\n\n" becomes
                // "a\nb" and inner line breaks stay.
                return new ZPEString(out.replaceAll("[\\r\\n]+$", ""));
            } catch (IOException | InterruptedException e) {
                throw new ZPERuntimeException("The function run_command could not run the command: " + e.getMessage());
            }
        }
    }

    public static class speak_Command extends SystemFunction {
        public speak_Command() {
            super("speak ($text)", YASSByteCodes.BOOLEAN_TYPE,
                    "Says $text with the system's speech program (espeak-ng or espeak, say on macOS, PowerShell on Windows). Returns false when there is none.");
        }

        public int getRequiredPermissionLevel() {
            return 1;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            String s = text(p, 0);
            // Single quotes are doubled because the text sits inside a single-quoted PowerShell
            // string.
            String[][] programs = HelperFunctions.isWindows()
                    ? new String[][]{{"powershell", "-Command", "Add-Type -AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak('" + s.replace("'", "''") + "')"}}
                    : new String[][]{{"espeak-ng", s}, {"espeak", s}, {"say", s}};
            // exec throws only when a program cannot be started or waiting is interrupted. The
            // first program that starts therefore counts as success whatever its exit code, so
            // with espeak-ng absent and espeak present, espeak is used.
            for (String[] program : programs) {
                try {
                    exec(program);
                    return new ZPEBoolean(true);
                } catch (IOException | InterruptedException e) {
                    ZPE.log("speak: " + e.getMessage());
                }
            }
            return new ZPEBoolean(false);
        }
    }

    public static class shutdown_Command extends SystemFunction {
        public shutdown_Command() {
            super("shutdown ()", YASSByteCodes.BOOLEAN_TYPE, "Shuts the machine down. Returns false when the shutdown program could not be started.");
        }

        /**
         * This is the highest level asked for in this file, and mainMethod refuses runtimes below
         * it.
         */
        public int getRequiredPermissionLevel() {
            return 5;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) {
            try {
                // The shutdown program's output is echoed. False comes only from a failed start or
                // an interrupt, not from a shutdown the system refuses.
                System.out.print(HelperFunctions.isWindows() ? exec("shutdown", "/s", "/t", "0") : exec("shutdown", "-h", "now"));
                return new ZPEBoolean(true);
            } catch (IOException | InterruptedException e) {
                return new ZPEBoolean(false);
            }
        }
    }

    public static class get_unique_id_Command extends SystemFunction {
        public get_unique_id_Command() {
            super("get_unique_id ()", YASSByteCodes.STRING_TYPE, "Returns the unique identifier of this installation, kept in ~/zpe/zpe.settings.");
        }

        public int getRequiredPermissionLevel() {
            return 1;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            // The settings file holds a serialized ZPESettingsFile. A missing file, an unknown
            // class or an object of another type all become one runtime error, and the stream is
            // closed either way.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(RunningInstance.BASE_SETTINGS_PATH))) {
                return new ZPEString(((ZPESettingsFile) in.readObject()).uniqueID);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                throw new ZPERuntimeException("The function get_unique_id could not read the settings file: " + e.getMessage());
            }
        }
    }

    public static class set_header_Command extends SystemFunction {
        public set_header_Command() {
            super("set_header ($name, $value)", YASSByteCodes.BOOLEAN_TYPE,
                    "Sets the header $name to $value on the web page being produced. Only works inside a web page.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            // Outside a web page, webParser is null, and the call is refused before any argument
            // is read.
            if (rt.webParser == null) {
                throw new ZPERuntimeException("The function set_header can only be used in a web page.");
            }
            rt.webParser.getHeaders().put(text(p, 0), text(p, 1));
            return new ZPEBoolean(true);
        }
    }

    public static class update_zpe_Command extends SystemFunction {
        public update_zpe_Command() {
            super("update_zpe ()", YASSByteCodes.BOOLEAN_TYPE,
                    "Checks the update service for a newer version of ZPE and installs it. Returns true when an update was installed.");
        }

        public int getRequiredPermissionLevel() {
            return 4;
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPEException {
            ZPEUpdater updater = new ZPEUpdater();
            // Only failures of runUpdate are turned into a runtime error here. When no update is
            // available, nothing is installed and false is returned.
            updater.checkForUpdate(false);
            if (!updater.isUpdateAvailable()) {
                return new ZPEBoolean(false);
            }
            try {
                updater.runUpdate(false);
                return new ZPEBoolean(true);
            } catch (Exception e) {
                throw new ZPERuntimeException("The function update_zpe could not install the update: " + e.getMessage());
            }
        }
    }
}
