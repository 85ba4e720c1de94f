/*
 * Command-line entry point for the ZPE environment. main first resolves the executable directory
 * and loads settings. It then turns the arguments into an option-to-value map and dispatches on
 * the first argument, the ZPE Argument Command (ZAC), to one branch of a large switch. Before the
 * switch it applies global flags such as --experimental, --error, --silent, --color and -level,
 * writing them into static RunningInstance state that later branches and the shared
 * ZPERuntimeEnvironment read. Each branch checks its own options, calls the compiler, interpreter,
 * network, updater or GUI classes, and reports through standard output, standard error and the
 * exit status. The static helpers print banners, help, breakpoint dumps and documentation, or
 * collect files for directory compiles.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.daemon.ZPERuntimeDaemon;
import solnotra.zpe.editor.ZPEEditor;
import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.NoEntryPointException;
import solnotra.zpe.exceptions.NonExecutableFileException;
import solnotra.zpe.exceptions.PasswordException;
import solnotra.zpe.exceptions.TranspilerNotFoundException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.gui.CommandWindow;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.zen.ZENClient;
import solnotra.zpe.zen.ZENServer;
import solnotra.zpe.zen.ZENWebParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.fusesource.jansi.AnsiConsole;

/**
 * Main class.
 * Starts ZPE programs and interprets program arguments.
 */

class ZPEMain {

    public static String getCopyrightInfo() {
        try {
            return HelperFunctions.getResource("/files/copyright.txt");
        }catch(Exception e){
            return "";
        }
    }

    /**
     * Create an install script
     */
    public static void createInstallScript(){
        // Prints instructions only and writes nothing to disk; the --install branch calls
        // ZPEHelperFunctions.InstallZPE only when --do is present. Both templates point at zpe.jar
        // inside RunningInstance.EXECUTABLE_PATH, which main has already trimmed to the jar's
        // directory.
        ZPE.print();
        ZPE.print("To create an install script, follow these instructions:");
        ZPE.print();
        // Windows gets a batch wrapper that forwards every argument with %*, and Mac and Unix get
        // a shell wrapper that forwards them with "$@". On any other platform neither block runs,
        // and only the blank lines and the --do hint are printed.
        if(HelperFunctions.isWindows()){
            ZPE.print(" Put the following in a batch file called zpe.bat:");
            ZPE.print(" java -jar " + RunningInstance.EXECUTABLE_PATH + "/zpe.jar %*");
            ZPE.print(" Put the batch file in a folder on the system path. For example, the Windows directory in C:\\Windows");
            ZPE.print(" Run \"zpe -v\" to test that ZPE is working from the command line.");
        }else if(HelperFunctions.isMac() || HelperFunctions.isUnix()){
            ZPE.print(" Put the following in a text file called zpe:");
            ZPE.print(" java -jar " + RunningInstance.EXECUTABLE_PATH + "/zpe.jar \"$@\"");
            ZPE.print(" Add the location of the text file to the PATH system variable.");
            ZPE.print(" Use nano to edit the file in ~/.profile and add to the PATH variable.");
            ZPE.print(" Use \"chmod +x zpe\" to set the executable permissions on the zpe file.");
            ZPE.print(" Run \"zpe -v\" to test that ZPE is working from the command line.");
        }
        ZPE.print();
        ZPE.print("Add --do at the end of the command here to create the script.");
        ZPE.print();
    }


    /**
     * Gets the contents of the changelog file.
     * Can be found at /files/changelog.txt
     * @return the changelog file as a string
     */
    public static String getChangeLog() {
        try {
            return HelperFunctions.getResource("/files/changelog.txt");
        }catch(Exception e){
            return "";
        }
    }

    
    /**
     * Turns a function's documentation map into printable lines for -h doc. Only the keys author,
     * date and doc are rendered, each with its own label, and any other key is ignored. A null
     * documentation field gives an empty list.
     */
    public static ArrayList<String> getFunctionDocumentation(ZPEFunction f) {
        ArrayList<String> output = new ArrayList<>();

        if (f.documentation != null) {

            // This is an unchecked cast: the documentation object must really be a HashMap with
            // String keys and values, otherwise a ClassCastException reaches the caller. Lines
            // come out in the map's iteration order, so Author need not come before Date.
            HashMap<String, String> docs = (HashMap<String, String>) f.documentation;

            for (String doc : docs.keySet()) {
                if (doc.equals("author")) {
                    output.add("Author: " + docs.get(doc));
                }
                if (doc.equals("date")) {
                    output.add("Date: " + docs.get(doc));
                }
                if (doc.equals("doc")) {
                    output.add("Documentation: " + docs.get(doc));
                }
            }
        }

        return output;
    }

    /**
     * Gets all files under a directory.
     *
     * @param dir the directory to recursively walk
     * @return a collection of files
     */
    static Collection<File> listFileTree(File dir) {
        // A HashSet collects the result, so the order of the returned files is unspecified. The
        // directory compile in the -c branch concatenates sources in exactly this order.
        Set<File> fileTree = new HashSet<>();
        // listFiles returns null for a path that is not a directory or cannot be read. Null input
        // and plain files therefore give an empty set instead of an exception.
        if (dir == null || dir.listFiles() == null) {
            return fileTree;
        }
        for (File entry : Objects.requireNonNull(dir.listFiles())) {
            // Anything that is not a regular file is recursed into. The recursive call flattens a
            // nested directory's files into this set, and an entry that cannot be listed
            // contributes nothing because of the null check above.
            if (entry.isFile()) {
                fileTree.add(entry);
            } else {
                fileTree.addAll(listFileTree(entry));
            }
        }
        return fileTree;
    }

    /**
     * Print the ZPE logo.
     */
    static void PrintZPELogo() {
        try {


            // The logo text is coloured with the yellow console effect. If the resource cannot be
            // read, the plain word ZPE is printed instead, so start-up never aborts here.
            System.out.println(ZPEHelperFunctions.setConsoleEffectToYellow(HelperFunctions.getResource("/files/logo.txt")));
        }catch(Exception e){
            System.out.println("ZPE");
        }
    }

    /**
     * Prints the start up information.
     * @param args the command line parameters.
     */
    static void PrintIntroduction(String[] args) {
        // The banner is shown by default and is suppressed by either condition tested in the loop.
        boolean printIntro = true;

        for (String arg : args) {
            // The test on args[0] does not depend on the loop variable. When the first argument is
            // not a dash option, such as a compiled file to run, the first iteration already
            // clears the flag, and a -clear anywhere does the same. An empty array skips the loop,
            // which is how printStartupInformation and the update branch force the banner.
            if (arg.equals("-clear") || !args[0].startsWith("-")) {
                printIntro = false;
                break;
            }
        }

        if (printIntro) {
            // maxMemory is the JVM heap ceiling in bytes, and dividing twice by 1024 gives whole
            // megabytes. For example, 4294967296 bytes is reported as 4096MB.
            long heap = Runtime.getRuntime().maxMemory();

            String output = "";
            output += "ZPE Programming Environment (ZPE) 1.13.6 build " + ZPE.getBuildVersion() + " (May 2025)";
            System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta(output));
            System.out.println("ZPE CLI version 1.8.1 (YASS 25.5, ZEN 20X, LAME " + LAMEX2.VERSION + "), Zenith Parsing Engine version 1.4.3, copyright (c) Alex Morgan 2011 - 2025");
            System.out.println("Current maximum memory allocated to ZPE is " + (heap / 1024 / 1024) + "MB.");
            System.out.println();
            System.out.println("Executable path: " + RunningInstance.EXECUTABLE_PATH);
            System.out.println();
            System.out.println("Information and contributions can be found at:");
            System.out.println("https://www.zpe-project.example/projects/zpe/");
            // main sets EXPERIMENTAL from --experimental before calling this, so the notice
            // reflects the command-line flag.
            if (RunningInstance.EXPERIMENTAL) {
                System.out.println("Running in experimental mode!");
            }
            System.out.println();
        }

    }

    /**
     * Prints a string as a title. Used in the start up information.
     *
     * @param t the title to print
     */
    private static void printTitle(String t) {
        // Wraps the text in the green console effect, so each ZAC synopsis stands out from the
        // description line printed under it.
        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(t));
    }

    /**
     * Used in ZPE -h ZAC, just to keep the code indented.
     *
     * @return returns a string that is a tab
     */
    private static String indentText() {
        return "\t";
    }

    /**
     * Prints the ZPE start up.
     */
    static void printStartupInformation() {
        // Passing an empty array bypasses the suppression checks in PrintIntroduction, so the
        // banner always comes before the logo and help text. main calls this when there are no
        // arguments but a console exists, and then exits with status 0.
        PrintIntroduction(new String[0]);
        PrintZPELogo();
        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("You must specify a run command."));
        System.out.println();
        System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta("The following ZPE Argument Commands (ZACs) are currently supported:"));
        System.out.println();
        printTitle("-a $filepath");
        System.out.println("   Analyses code. Checks if the code is well-formed and valid.");
        printTitle("-b $filepath [-v $verbose]");
        System.out.println("   Byte code view. Prints a byte code tokenisation of the program.");
        printTitle("-c $filepath [-o $outfile] [-k $key] [-optimise $optimise] [--library]");
        System.out.println("   Compile code. Compiles the code to a file for distribution.");
        printTitle("-d $filepath [-args $args]");
        System.out.println("   Debug mode. Allows you to debug the code to a breakpoint in the code.");
        printTitle("-e $filepath -o $outfile -t [$language] [-n $class_name]");
        System.out.println("   Export code. Exports code to another language.");
        printTitle("-g [$filepath]");
        System.out.println("   GUI mode. This mode features a basic GUI for editing and running code.");
        printTitle("-h [$opt]");
        System.out.println("   Help mode. A bunch of help commands for ZPE.");
        printTitle("-i [$code]");
        System.out.println("   Interactive mode. Interactive interpreter for commands from the command line or execute $code.");
        printTitle("-j $filepath");
        System.out.println("   JSON communication mode. Executes a command or script formatted in JSON.");
        printTitle("-n $port [-h $host [-k $key] [-level $permission]]");
        System.out.println("   Network mode. Opens a ZENServer or ZENClient. If -h is provided it runs as a ZENClient.");
        printTitle("-o [$hash]");
        System.out.println("   Online download. Lists all public downloads or downloads a public ZPE Online file.");
        printTitle("-p [-k $key [-v $value]]");
        System.out.println("   Properties mode. Allows viewing and editing of ZPE properties.");
        printTitle("-q");
        System.out.println("   Quickfire mode. A GUI single-line-read mode.");
        printTitle("-r $filepath [-args $args]");
        System.out.println("   Runtime mode. Compiles and runs code using the compiler and runtime.");
        printTitle("-s $filepath [-c $clean_up]");
        System.out.println("   String view. Prints a string tokenisation of the program.");
        printTitle("-t $filepath");
        System.out.println("   Tree view. Prints the code tree of the code from a file.");
        printTitle("-u $filepath [--html]");
        System.out.println("   YASS Unfold. Explains the code entered into the program.");
        printTitle("-w $filepath");
        System.out.println("   Web parser mode. Executes a HTML page with YASS code.");
        printTitle("$filepath [$args...]");
        System.out.println("   Runs a compiled YASS script.");
        System.out.println();
        System.out.println("--configure : Configure mode. Reinstall the default ZPE settings files.");
        System.out.println("--copyright : Copyright information. Displays the full copyright information for ZPE");
        System.out.println("--install   : Install mode. Provides instructions and installs ZPE to the ~/zpe folder.");
        System.out.println("--man       : Manual mode. Searches internal documentation for an internal function, similar to Unix man pages.");
        System.out.println("--update    : Download the latest version of the ZPE and install it.");
        System.out.println("--version   : Version information. Prints the current version information to the console.");
        System.out.println("--zule      : ZULE download. Downloads a file from the ZPE Uploaded Library Extensions (ZULE) repository.");
        System.out.println();
        System.out.println("There is more at https://www.zpe-project.example/projects/zpe/documentation/getting-started/running-zpe/");
        System.out.println();
    }

    /**
     * Prints the breakpoint header and all variables with their values.
     */
    public static void printBreakPoint(ZPERuntimeEnvironment rt) {
        // Print blank lines.
        HelperFunctions.printBlankLines(2);

        System.out.println(ZPEHelperFunctions.setConsoleEffectToRed("YASS Program Breakpoint: "));

        HelperFunctions.printBlankLines(2);

        // Run through all the variables and output them and their values.
        Map<String, ZPEHelperFunctions.VariableInformation> vars = ZPEHelperFunctions.listAllVariables(rt);

        // listAllVariables gathers the runtime's variables. Each is printed as its name, the name
        // of its owning function in brackets, and its value, in the map's iteration order. The -i,
        // -d and -r branches call this when a BreakPointHalt stops execution.
        for (String s : vars.keySet()) {
            System.out.println(s + " [" + vars.get(s).func.name + "] -> " + vars.get(s).value);
        }
    }

    /**
     * Main entry to ZPE.
     *
     * @param args the program arguments provided on the command line
     * @throws IOException Throws IOException if the app cannot read files.
     */
    public static void main(String[] args) throws IOException, ExitHalt, ZPERuntimeException {

        try {
            // The current working directory is stored first as a fallback, and the next line
            // replaces it with the location of the code source. If that lookup or the URI
            // conversion throws, the message is logged and the working directory stays.
            RunningInstance.EXECUTABLE_PATH = new File("").getAbsolutePath();
            RunningInstance.EXECUTABLE_PATH = new File(ZPE.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) {
            ZPE.log(e.getMessage());
        }

        // These calls run before any argument handling, so whatever they put into RunningInstance
        // is in place before the flags below override some of it.
        RunningInstance.Startup();
        ZPEStartup.loadSettings();

        try {
            // Drops the last path component so EXECUTABLE_PATH names the containing directory; for
            // example, /apps/zpe/zpe.jar becomes /apps/zpe. With no separator in the path,
            // lastIndexOf returns -1, substring throws, and the value is logged and left
            // unchanged.
            RunningInstance.EXECUTABLE_PATH = RunningInstance.EXECUTABLE_PATH.substring(0, RunningInstance.EXECUTABLE_PATH.lastIndexOf(File.separator));
        } catch (Exception e) {
            ZPE.log(e.getMessage());
        }

        ArrayList<String> program_arguments = new ArrayList<>();

        // Every token after the first -args is kept verbatim as a program argument for -r and -d.
        // The -args token itself is excluded because found is set only after the add check. For
        // example, -r app.yas -args x y gives [x, y].
        boolean found = false;
        for (String arg : args) {
            if (found) {
                program_arguments.add(arg);
            }
            if (arg.equals("-args")) {
                found = true;
            }
        }

        HashMap<String, String> argv;

        try {
            // argv maps option tokens to their values for every lookup below. A missing option
            // value is reported by the helper as NoArgumentValueProvided and rethrown unchecked,
            // which ends main.
            argv = HelperFunctions.generateArgumentMap(args);
        } catch (HelperFunctions.NoArgumentValueProvided e) {
            throw new RuntimeException(e.getMessage());
        }

        // If no arguments are present, start the GUI or print the introduction, the logo, the ZAC help options and then exit.
        if (args.length == 0) {

            // System.console() is null when the JVM has no interactive console, for example when
            // the jar is started from a file manager or its streams are redirected. In that case a
            // GUI is started instead of printing help.
            if (System.console() == null) {

                // The original error stream is kept so the failure message in the catch goes to
                // it, even if System.err was reassigned during GUI start-up.
                java.io.PrintStream err = System.err;

                if (ZPEHelperFunctions.isHeadless()) {
                    System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                    System.exit(1);
                }

                try {
                    // GUI_START picks the front end: 0 opens the editor and 1 opens the
                    // single-line command window. Any other value opens nothing, and main just
                    // returns.
                    if (RunningInstance.GUI_START == 0) {
                        ZPEEditor.StartEditor();
                    } else if (RunningInstance.GUI_START == 1) {
                        CommandWindow c = new CommandWindow();
                        c.setVisible(true);
                    }
                } catch (Exception e) {
                    System.setErr(err);
                    System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }
                // Returning instead of calling System.exit lets a window opened above stay open.
                return;
            } else {
                // With a console but no arguments, the full help is printed and the process ends
                // with status 0.
                printStartupInformation();
                System.exit(0);
            }
        }

        // From here on args has at least one element. The first argument picks the switch branch,
        // and ZAC_value is whatever argv holds for that same token, or null when the map has no
        // entry for it.
        String ZAC = args[0];

        Object ZAC_value = null;

        if (argv.containsKey(ZAC)) {
            ZAC_value = argv.get(ZAC);
        }

        // Each global flag is removed from argv once applied, so the branches that inspect argv
        // see only their own options.
        if (argv.containsKey("--experimental")) {
            RunningInstance.EXPERIMENTAL = true;
            argv.remove("--experimental");
        }

        if (argv.containsKey("--error")) {
            // The error level is converted by stringToInteger, so how non-numeric text is handled
            // depends on that helper.
            RunningInstance.ERROR_LEVEL = HelperFunctions.stringToInteger(argv.get("--error"));
            argv.remove("--error");
        }

        // --version always counts as silent, so its output is not preceded by the banner.
        // Otherwise PrintIntroduction applies its own suppression rules to the raw args.
        if (argv.containsKey("--silent") || ZAC.equals("--version")) {
            RunningInstance.SILENT = true;
            argv.remove("--silent");
        } else {
            PrintIntroduction(args);
        }

        if (argv.containsKey("--color")) {
            RunningInstance.USE_COLOR = true;
            argv.remove("--color");
        }

        // The flag itself is checked, not the option, so a value set before this point also turns
        // colour on. AnsiConsole.systemInstall wraps System.out and System.err so that the ANSI
        // sequences from the console-effect helpers are interpreted on consoles that would
        // otherwise show them raw.
        if (RunningInstance.USE_COLOR) {
            // Set up colours using FuseSource Jansi
            AnsiConsole.systemInstall();
        }

        // A -level value sets the permission level for every runtime created later in main, unless
        // the level is locked. Fractions are floored, so 2.7 becomes 2, and non-numeric text
        // leaves the level unchanged with a message. -level stays in argv, so the default branch
        // still counts it when skipping option tokens.
        if (argv.containsKey("-level")) {
            if (RunningInstance.PERMISSION_LEVEL_LOCKED) {
                System.err.println("The permission level is locked.");
            } else {
                String t = argv.get("-level");

                if (HelperFunctions.isNumeric(t)) {
                    RunningInstance.USER_DEFINED_PERMISSION_LEVEL = (int) java.lang.Math.floor(HelperFunctions.stringToDouble(t));
                } else {
                    System.out.println("The $permission_level argument must be numeric.");
                }
            }
        }

        // One runtime environment is built after the permission level is final. It is shared by
        // the byte code, help doc, manual, interactive, JSON, run, debug, tree and compiled-file
        // branches, while the network client builds its own.
        ZPERuntimeEnvironment z = new ZPERuntimeEnvironment(RunningInstance.USER_DEFINED_PERMISSION_LEVEL);

        switch (ZAC) {
            case "-a" -> {
                // -a reads the file as UTF-8 and only reports whether ZPEKit accepts it. A
                // CompileException is treated the same as a false result, and nothing is executed.
                if (argv.containsKey("-a")) {

                    File q = new File(argv.get("-a"));

                    // A missing path or a directory ends the process with status -1 before
                    // anything is read.
                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    String code = HelperFunctions.readFileAsString(argv.get("-a"), "utf-8");

                    // Now compile the actual code.
                    boolean result;
                    try {
                        result = ZPEKit.validateCode(code);
                    } catch (CompileException e) {
                        result = false;
                    }

                    if (result) {
                        System.out.println("The provided code is valid code and would compile using the ZPE compiler.");
                    } else {
                        System.out.println("The provided code has errors and is not valid code.");
                    }
                } else {
                    System.out.println("The -a ZAC has the following syntax:");
                    System.out.println("-a $filepath");
                }
            }
            case "-b" -> {
                if (ZAC_value != null) {

                    File q = new File(ZAC_value.toString());

                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    boolean verbose = argv.containsKey("-v");

                    String code = HelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    YASSByteCodes b = new YASSByteCodes();
                    // Each byte of the parsed program is printed in hex followed by a space; if
                    // the hex conversion throws, the signed decimal value is printed instead. With
                    // -v the symbol name from YASSByteCodes follows each byte in parentheses. No
                    // newline follows the last byte.
                    for (byte symb : z.parseToBytes(code)) {
                        byte[] str = new byte[]{symb};
                        try {
                            System.out.print(HelperFunctions.getHexString(str) + " ");
                        } catch (Exception e) {
                            System.out.print(symb + " ");
                        }
                        String symbol = b.symbolToString(symb);
                        if (verbose) {
                            System.out.print("(" + symbol + ") ");
                        }
                    }
                } else {
                    System.out.println("The -b ZAC has the following syntax:");
                    System.out.println("-b $filepath [-v $verbose]");
                }
            }
            case "-c" -> {
                // code collects the source to compile, either one file or every file under a
                // directory.
                StringBuilder code = new StringBuilder();

                if (argv.containsKey("-c")) {

                    String filename;

                    //  if the user has chosen the value, use it.
                    if (argv.containsKey("-o")) {
                        filename = argv.get("-o");
                    } else {
                        filename = "out.yex";
                    }

                    // The output name defaults to out.yex and always ends in .yex. For example, -o
                    // prog becomes prog.yex, while -o prog.yex is left as it is.
                    if (!filename.endsWith(".yex")) {
                        filename += ".yex";
                    }

                    File q = new File(argv.get("-c"));

                    if (!q.exists()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    // A directory is compiled as one program: every file listFileTree finds,
                    // whatever its extension, is read as UTF-8 and appended with a line separator.
                    // Because that set is unordered, the order of the concatenation is not fixed.
                    if (q.isDirectory()) {
                        System.out.println("Compiling directory");
                        Collection<File> x = listFileTree(q);
                        for (File f : x) {
                            code.append(HelperFunctions.readFileAsString(f.getAbsolutePath(), "utf-8")).append(System.lineSeparator());
                        }
                    } else {
                        // It's a file
                        code = new StringBuilder(HelperFunctions.readFileAsString(argv.get("-c"), "utf-8"));
                    }

                    // --library is passed to compile inverted, as !lib. -k supplies an optional
                    // passcode, and null means none was given.
                    boolean lib = argv.containsKey("--library");
                    String passcode = null;
                    if (argv.containsKey("-k")) {
                        passcode = argv.get("-k");
                    }

                    ArrayList<String> file_list = new ArrayList<>();

                    // -f names a directory whose entries' absolute paths are passed to the
                    // compiler as its file list. If that path is not a readable directory,
                    // listFiles returns null and requireNonNull throws a NullPointerException.
                    if (argv.containsKey("-f")) {
                        File dir = new File(argv.get("-f"));
                        for (File f : Objects.requireNonNull(dir.listFiles())) {
                            file_list.add(f.getAbsolutePath());
                        }
                    }

                    if (argv.containsKey("-optimise")) {
                        // -optimise overwrites the global optimisation flag for this compile, and
                        // ToBoolean decides which strings count as true.
                        RunningInstance.OPTIMISE_COMPILES = ZPEHelperFunctions.ToBoolean(argv.get("-optimise"));
                    }

                    YASSCompiler c = new YASSCompiler();

                    // Create an instance of the compile details
                    YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails();

                    // The name of the script
                    // Get the name from the user
                    String name = "";

                    // Get the author
                    String author = System.getProperty("user.name");

                    // In silent mode no prompts appear: the script name stays empty and the author
                    // is the operating system user name. Otherwise the user types a name and can
                    // replace the author by answering n.
                    if (!RunningInstance.SILENT) {
                        name = ZPE.readLine("Please insert the script name for the compiled file.");
                        ZPE.print("Would you like to add the author as " + System.getProperty("user.name") + "? Type n to change it.");
                        if (ZPE.readLine().equalsIgnoreCase("n")) {
                            author = ZPE.readLine("Please insert the name of the author for the compiled file.");
                        }
                    }

                    details.name = name;
                    details.author = author;

                    // The start time is wall-clock milliseconds. The elapsed time is printed after
                    // any compile that returns normally, whatever its status.
                    long startTime = java.time.Instant.now().toEpochMilli();

                    ZPE.print("Compiling code from " + argv.get("-c") + " using Zenith Parsing Engine 1.4.3 to " + filename + ".");
                    String[] fList = new String[file_list.size()];

                    // Copies the list into the array type compile expects; an empty list gives a
                    // zero-length array.
                    int i = 0;
                    for (String s : file_list) {
                        fList[i] = s;
                        i++;
                    }

                    try {
                        // The compile status comes back as the name of the returned Pair: 0 means
                        // success, 1 a syntax failure, and 2 no functions to compile. Any other
                        // value prints only the timing line.
                        Pair result = c.compile(code.toString(), filename, details, !lib, passcode, fList);

                        if (result.getName().toString().equals("0")) {
                            ZPE.print("Status code: 0x00. Successful compile.");
                            ZPE.print("Compile output located at " + filename + ".");
                            ZPE.print();
                        }
                        if (result.getName().toString().equals("1")) {
                            ZPE.print("Status code: 0x01. Unsuccessful compile.");
                            ZPE.print("Please check syntax.");
                        }
                        if (result.getName().toString().equals("2")) {
                            ZPE.print("Status code: 0x02. Unsuccessful compile.");
                            ZPE.print("There are no functions within this code. Although ZPE can interpret this code using the -i ZAC, it cannot compile it to be run later.");
                        }
                        ZPE.print("Compiled in " + (java.time.Instant.now().toEpochMilli() - startTime) + "ms");
                    } catch (StackOverflowError e) {
                        ZPE.print("Status code: 0x03. Stack overflow. ZPE out of memory.");
                    } catch (CompileException ex) {
                        ZPE.print("Status code: 0x01. Unsuccessful compile.");
                        ZPE.print(ex.getMessage());
                    }

                } else {
                    System.out.println("The -c ZAC has the syntax:");
                    System.out.println("-c $filepath [-o $outfile] [-k $key] [-o $optimise] [--library]");
                }
            }
            case "--copyright" -> System.out.println(getCopyrightInfo());
            case "-e" -> {
                // -e needs both a source file and a -t language; otherwise only the usage text is
                // printed.
                if (argv.containsKey("-e") && argv.containsKey("-t")) {

                    File q = new File(argv.get("-e"));

                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    String className = "output";
                    // The class name is the -n file name without directories and without
                    // everything from its first dot, so out/My.Main.java gives My. Without -n it
                    // is output.
                    if (argv.containsKey("-n")) {
                        File temp = new File(argv.get("-n"));
                        className = temp.getName();
                        className = className.replaceAll("\\..*", ""); //Strip off file ext
                    }

                    String code = HelperFunctions.readFileAsString(argv.get("-e"), "utf-8");

                    // The transpiler is looked up by its -t name through the plugin manager before
                    // conversion starts.
                    ZPESyntaxTranspiler c = ZPEPluginManager.getTranspiler(argv.get("-t"));

                    String s = "";
                    try {
                        // A ZPERuntimeException from conversion is rethrown unchecked, so it skips
                        // the catches below and ends main. CompileException and
                        // TranspilerNotFoundException exit with -1. Any other ZPEException prints
                        // its message and leaves s empty, so an empty line is printed and, with
                        // -o, an empty file is written.
                        try {
                            s = ZPEKit.convertCode(code, className, c);
                        } catch (ZPERuntimeException e) {
                            throw new RuntimeException(e);
                        }
                    } catch (CompileException e) {
                        // Catch any compiler errors
                        System.out.println("Compile failed. It is possible the code is not valid.");
                        System.exit(-1);
                    } catch (TranspilerNotFoundException e) {
                        System.out.println("The specified transpiler was not found or did not start correctly.");
                        System.exit(-1);
                    } catch (ZPEException e) {
                        System.out.println(e.getMessage());
                    }

                    System.out.println(s);

                    if (argv.containsKey("-o")) {
                        try {
                            // FileWriter is opened with append set to false, so an existing output
                            // file is replaced. Try-with-resources closes the writer and flushes
                            // the buffered text. Any failure prints Write failed and does not
                            // change the exit status.
                            try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(argv.get("-o"), false)))) {
                                out.print(s);
                            }
                        } catch (Exception e) {
                            System.out.println("Write failed...");
                        }
                    }
                } else {
                    System.out.println("The -e ZAC has the following syntax:");
                    System.out.println("-e $filepath -o $outfile -n $class_name -t $language");
                }
            }
            case "-g" -> {

                // -g keeps the error stream, as the no-argument path does, to report a failed GUI
                // start. A headless environment exits with status 1 before any window is
                // attempted.
                java.io.PrintStream err = System.err;

                if (ZPEHelperFunctions.isHeadless()) {
                    System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                    System.exit(1);
                }

                try {
                    // A -g value together with --console starts the console with the full argument
                    // array; every other case starts the editor.
                    if (argv.containsKey("-g")) {
                        String file = argv.get("-g");

                        if (argv.containsKey("--console")) {
                            ZPE.startConsole(args);
                        } else {
                            ZPEEditor.StartEditor();
                        }
                    } else {
                        ZPEEditor.StartEditor();
                    }
                } catch (Exception e) {
                    System.setErr(err);
                    System.err.println("Cannot initialise graphics device. Check that you have a display output and not just a command line.");
                    System.exit(1);
                }
            }
            case "-h" -> {
                // ZAC_value names the help topic. Unknown topics and a missing topic both print
                // the same list of topics.
                if (ZAC_value != null) {

                    if (ZAC_value.equals("changes")) {
                        System.out.println(getChangeLog());
                    } else if (ZAC_value.equals("log")) {
                        // The log is read from log.txt under INSTALL_PATH; a missing file prints a
                        // hint instead of failing.
                        String path = RunningInstance.INSTALL_PATH + "/log.txt";
                        if (new File(path).exists()) {
                            ZPE.print(HelperFunctions.readFileAsString(path));
                        } else {
                            ZPE.print("Log file not found. Ensure the log exists before trying to access it.");
                        }
                    } else if (ZAC_value.equals("bytes")) {
                        // Each byte code number is right-aligned to three characters, so 7 becomes
                        // "  7 : name". Numbers with three or more digits are printed without
                        // padding.
                        for (int b : ZPEKit.getByteCodes().keySet()) {
                            StringBuilder bx = new StringBuilder("" + b);
                            while (bx.length() < 3) {
                                bx.insert(0, " ");
                            }
                            ZPE.print(bx + " : " + ZPEKit.getByteCodes().get(b));
                        }
                    } else if (ZAC_value.equals("commands")) {
                        Manual.printCommands();
                        System.out.println("You can find more information on all of the built-in commands at:");
                        System.out.println("https://www.zpe-project.example/projects/zpe/");
                    } else if (ZAC_value.equals("doc")) {

                        if (argv.containsKey("-f")) {
                            String file = argv.get("-f");

                            try {
                                // Load errors are swallowed, so an unreadable file just lists
                                // whatever functions the shared runtime already holds. Only
                                // functions with scope 2 are listed, each followed by its author,
                                // date and doc lines.
                                z.openCompiledFile(file, null);
                            } catch (Exception e) {
                            }

                            System.out.println("All available function names for " + argv.get("-f") + ": ");
                            System.out.println();

                            for (String s : z.globalFunction.functionMap.keySet()) {
                                if (z.globalFunction.functionMap.get(s).scope == 2) {
                                    System.out.println("[+] " + s + ":");
                                    for (String doc : getFunctionDocumentation(z.globalFunction.functionMap.get(s))) {
                                        System.out.println(doc);
                                    }
                                    System.out.println();
                                }
                            }
                        } else {
                            System.out.println("The -h doc command has the syntax:");
                            System.out.println("-h doc -f $filepath");
                        }
                    } else if (ZAC_value.equals("config")) {
                        System.out.println();
                        System.out.println("The configuration file contains the following properties:");
                        System.out.println();

                        // Run through the properties and print the size of the biggest value in the prop names
                        Properties p = ZPEStartup.loadProperties();
                        // Key width is measured on the raw name, before the green escape codes are
                        // added, so the padding lines up the colons whatever the colour. For
                        // example, keys a and abc give longest 3, so a is followed by two spaces.
                        // Starting at -1 means an empty property set prints nothing.
                        int longest = -1;
                        for (Object prop : p.keySet()) {
                            if (prop.toString().length() > longest) {
                                longest = prop.toString().length();
                            }
                        }

                        // Output all the properties and match a consistent length so it looks pretty.
                        for (Object prop : p.keySet()) {
                            StringBuilder output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()));
                            for (int i = prop.toString().length(); i < longest; i++) {
                                output.append(" ");
                            }
                            output.append(" : ").append(p.get(prop));
                            System.out.println(output);
                        }

                        System.out.println();
                        System.out.println("The constants file contains the following constants:");
                        System.out.println();

                        // The constants map gets the same alignment pass, printing each constant's
                        // value field after the colon.
                        longest = -1;
                        for (String constant : RunningInstance.CONSTANTS.keySet()) {
                            if (constant.length() > longest) {
                                longest = constant.length();
                            }
                        }

                        for (String constant : RunningInstance.CONSTANTS.keySet()) {
                            StringBuilder output = new StringBuilder("  " + ZPEHelperFunctions.setConsoleEffectToGreen(constant));
                            for (int i = constant.length(); i < longest; i++) {
                                output.append(" ");
                            }
                            output.append(" : ").append(RunningInstance.CONSTANTS.get(constant).value);
                            System.out.println(output);
                        }

                        System.out.println();
                        // Each location is printed as an absolute path, so a relative setting is
                        // resolved against the current working directory.
                        File exe = new File(RunningInstance.EXECUTABLE_PATH);
                        System.out.println("The executable location for the application can be found at:");
                        System.out.println(indentText() + exe.getAbsolutePath());

                        File config = new File(RunningInstance.CONFIGURATION_PATH);
                        System.out.println("The configuration file for the application can be found at:");
                        System.out.println(indentText() + config.getAbsolutePath());

                        File lib = new File(RunningInstance.LIBRARY_IMPORT_DIRECTORY);
                        System.out.println("The library directory for the application can be found at:");
                        System.out.println(indentText() + lib.getAbsolutePath());

                        File plugin = new File(RunningInstance.PLUGIN_DIRECTORY);
                        System.out.println("The plugin directory for the application can be found at:");
                        System.out.println(indentText() + plugin.getAbsolutePath());

                        System.out.println("The executable file for the application can be found at:");
                        System.out.println(indentText() + RunningInstance.getJarExecPath());
                    } else if (ZAC_value.equals("plugins")) {
                        System.out.println("All plugins are listed below:");

                        // The names returned by ZPEPluginManager.addPlugins are printed one per
                        // line.
                        for (String s : ZPEPluginManager.addPlugins()) {
                            System.out.println(s);
                        }
                    } else if (ZAC_value.equals("functions")) {
                        // For every predefined command its manual header is printed, then
                        // YASSPredefinedFunctions.mainMethod is called with the class and two
                        // nulls. Exceptions from that call are ignored, so one failing command
                        // does not stop the listing.
                        for (String s : YASSPredefinedFunctions.Commands) {
                            Class<? extends ZPEInternalFunction> fun = YASSPredefinedFunctions.getInternalMethod(s);
                            System.out.println(YASSPredefinedFunctions.getManualHeader(fun));
                            try {
                                YASSPredefinedFunctions.mainMethod(fun, null,null);
                            } catch (Exception e) {
                                //Do nothing
                            }
                        }
                    } else {
                        System.out.println("You may use the following arguments to the -h ZAC:");
                        System.out.println("\"-h bytes\":     command to list all byte codes in this version of ZPE.");
                        System.out.println("\"-h changes\" :  command list all changes in the current ZPE version.");
                        System.out.println("\"-h commands\" : command to get all commands in this version of ZPE.");
                        System.out.println("\"-h config\"   : command to get a list of all properties set.");
                        System.out.println("\"-h doc\"      : command to get documentation on the contents of a file.");
                        System.out.println("\"-h log\"      : command to view the ZPE Log.");
                        System.out.println("\"-h plugins\"  : command to list all plugins available to ZPE.");
                    }
                } else {
                    System.out.println("You may use the following arguments to the -h ZAC:");
                    System.out.println("\"-h bytes\":     command to list all byte codes in this version of ZPE.");
                    System.out.println("\"-h changes\" :  command list all changes in the current ZPE version.");
                    System.out.println("\"-h commands\" : command to get all commands in this version of ZPE.");
                    System.out.println("\"-h config\"   : command to get a list of all properties set.");
                    System.out.println("\"-h doc\"      : command to get documentation on the contents of a file.");
                    System.out.println("\"-h log\"      : command to view the ZPE Log.");
                    System.out.println("\"-h plugins\"  : command to list all plugins available to ZPE.");
                }
            }
            case "-i" -> {
                // With no value or an empty string, -i constructs YASSInteractiveInterpreter. Any
                // other value is run once as YASS code in the shared runtime.
                if (ZAC_value == null || ZAC_value.equals("")) {
                    System.out.println("ZPE interactive shell");
                    System.out.println();
                    if (RunningInstance.USE_FILE_SANDBOX)
                        System.out.println("Running in file sandbox mode");
                    System.out.println("For help, type 'help()'");
                    System.out.println("Type 'exit()' to leave the interactive mode YASS interpreter. Permission level " + RunningInstance.USER_DEFINED_PERMISSION_LEVEL);
                    new YASSInteractiveInterpreter();
                } else {
                    if (!RunningInstance.SILENT)
                        System.out.println("Running code: " + ZAC_value);
                    try {
                        // A CompileException exits with -1 and no message. An ExitHalt's message
                        // is parsed as the exit status. A BreakPointHalt dumps the shared
                        // runtime's variables, and main then returns normally.
                        z.runCode(ZAC_value.toString(), null);
                    } catch (CompileException e) {
                        System.exit(-1);
                    } catch (ZPERuntimeException e) {
                        throw new RuntimeException(e);
                    } catch (ExitHalt e) {
                        System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                    } catch (BreakPointHalt e) {
                        printBreakPoint(z);
                    }
                }
            }
            case "-j" -> {
                if (ZAC_value != null) {

                    String json = HelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    ZenithJSONParser parser = new ZenithJSONParser();

                    ZPEMap json_props;
                    try {
                        // The JSON file's top level must decode to a map; any other top level
                        // fails the cast with a ClassCastException. A decode error is rethrown
                        // unchecked.
                        json_props = (ZPEMap) parser.jsonDecode(json, false);
                    } catch (ZPERuntimeException | MalformedJSONException e) {
                        throw new RuntimeException(e);
                    }

                    // A command key takes priority but only prints a message. A file key loads
                    // that script, with every ~ in the path replaced by the user's home directory,
                    // not just a leading one.
                    if (json_props.containsKey(new ZPEString("command"))) {
                        System.out.println("Insert a command to run it directly.");
                    } else if (json_props.containsKey(new ZPEString("file"))) {
                        String file = json_props.get(new ZPEString("file")).toString();
                        file = file.replace("~",System.getProperty("user.home"));
                        String code = HelperFunctions.readFileAsString(file, "utf-8");

                        // params must be a list, and its elements become the program arguments in
                        // the same order.
                        ZPEList l = (ZPEList) json_props.get(new ZPEString("params"));
                        ZPEType[] params = new ZPEType[l.size()];
                        for (int i = 0; i < l.size(); i++) {
                            params[i] = l.get(i);
                        }

                        try {
                            // A result is written only when the script returns non-null and an
                            // output path is given. Strings, numbers and booleans are written as
                            // text; any other type is serialised by toByteArray and written as raw
                            // bytes. Any exception here prints its message and exits with status
                            // 1.
                            ZPEType result = z.interpret(code, params);
                            if (result != null) {
                                if (json_props.containsKey(new ZPEString("output"))) {
                                    String output = json_props.get(new ZPEString("output")).toString();
                                    output = output.replace("~",System.getProperty("user.home"));
                                    if ((result instanceof ZPEString) || (result instanceof ZPENumber) || (result instanceof ZPEBoolean)) {
                                        HelperFunctions.writeFile(output, result.toString(), false);
                                    } else {
                                        // The stream is closed after both a successful and a
                                        // failed write. A failure to open it at all falls to the
                                        // outer catch.
                                        FileOutputStream fos = new FileOutputStream(output);
                                        try {
                                            fos.write(HelperFunctions.toByteArray(result));
                                            fos.close();
                                        } catch (Exception e) {
                                            fos.close();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.err.println(e.getMessage());
                            System.exit(1);
                        }
                    }
                } else {
                    if (argv.containsKey("--info")) {
                        System.out.println("The JSON file should have the following syntax:");
                        System.out.println("{file : \"filename\", output : \"where_to_put_result\", args : \"program_arguments\"}");
                        System.exit(0);
                    }
                    System.out.println("The -j ZAC has the following syntax:");
                    System.out.println("-j --info");
                    System.out.println("-j $filepath");
                }
            }
            case "-l" -> {
                // -l starts the runtime daemon with the level returned by
                // getUserDefinedPermissionLevelProperty.
                ZPERuntimeDaemon rd = new ZPERuntimeDaemon(RunningInstance.getUserDefinedPermissionLevelProperty());
                rd.start();
            }
            case "--man" -> {
                if (ZAC_value != null) {

                    // --html prints the manual entry as HTML; otherwise Manual writes it to the
                    // console like a Unix man page.
                    if (argv.containsKey("--html")) {
                        System.out.println(ZPEKit.getFunctionManualEntryAsHtml(ZAC_value.toString()));
                    } else {
                        // Get the manual entry for the function like C style man pages.
                        Manual.getManualEntry(z, ZAC_value.toString());
                    }
                } else {
                    System.out.println("The --man ZAC has the following syntax:");
                    System.out.println("--man $command_name");
                }
            }
            case "-n" -> {
                if (argv.containsKey("-n")) {

                    // A -n key present with no value falls back to port 6001. The presence of -h
                    // switches from server to client mode, and here -h holds a host, not a help
                    // topic.
                    String port = argv.get("-n");
                    String file = null;

                    if (port == null) {
                        port = "6001";
                    }

                    boolean server = !argv.containsKey("-h");

                    if (server) {

                        String password = null;

                        // The server's level starts from the global one. -level is parsed again
                        // here with the same flooring rule, and the lock is honoured.
                        int p = RunningInstance.USER_DEFINED_PERMISSION_LEVEL;
                        if (argv.containsKey("-level") && !RunningInstance.PERMISSION_LEVEL_LOCKED) {
                            String t = argv.get("-level");

                            if (HelperFunctions.isNumeric(t)) {
                                p = (int) java.lang.Math.floor(HelperFunctions.stringToDouble(t));
                            } else {
                                System.out.println("The $permission_level argument must be numeric.");
                            }
                        }

                        if (argv.containsKey("-k")) {
                            password = argv.get("-k");
                        } else {
                            try {
                                ZPE.printWarning("You are opening a new ZENServer instance without a password. Any communication between ZENClients will be in plain text.");
                            } catch (ZPERuntimeException e) {
                                System.out.println("The server will not start as a result of this.");
                            }
                        }

                        // The -f file is prepended to server requests only if it exists; a missing
                        // file is ignored with no message.
                        if (argv.containsKey("-f")) {
                            if (new File(argv.get("-f")).exists()) {
                                file = argv.get("-f");
                                System.out.println("Prepending file " + file + " to server requests.");
                            }
                        }

                        // With server auto-update on, an available non-nightly update is installed
                        // before the server opens. Any error from the update is ignored, so the
                        // server still starts.
                        if (RunningInstance.SERVER_AUTO_UPDATE) {
                            // Check for Updates
                            ZPEUpdater updater = new ZPEUpdater();
                            if (updater.isUpdateAvailable()) {
                                // Download the update with instructions
                                try {
                                    updater.runUpdate(false);
                                } catch (Exception e) {
                                    //do nothing
                                }
                            }
                        }

                        System.out.println("Opening ZENServer on port " + port + " on " + InetAddress.getLocalHost());
                        ZENServer s = new ZENServer();
                        // Start receives the port as an integer, the chosen level, the password
                        // (null if none) and the optional prepend file.
                        s.Start(HelperFunctions.stringToInteger(port), p, password, file);
                    } else {
                        String host = argv.get("-h"), cmd;
                        ZENClient client;
                        // The client gets its own runtime at the global permission level, and -k
                        // selects the constructor that also takes a key.
                        if (argv.containsKey("-k")) {
                            client = new ZENClient(host, argv.get("-k"), HelperFunctions.stringToInteger(port), new ZPERuntimeEnvironment(RunningInstance.USER_DEFINED_PERMISSION_LEVEL));
                        } else {
                            client = new ZENClient(host, HelperFunctions.stringToInteger(port), new ZPERuntimeEnvironment(RunningInstance.USER_DEFINED_PERMISSION_LEVEL));
                        }
                        // r argument = just one command
                        if (argv.containsKey("-r")) {
                            // -r sends a single command. Both outcomes go through a thrown
                            // ExitHalt, 0 when a result came back and 1 for null, so the catch
                            // below turns the halt's message into the exit status. Other errors
                            // print their message, and main returns.
                            try {
                                cmd = argv.get("-r");
                                client.openConnection();
                                Object result = client.sendZPECommand(cmd);
                                if (result != null) {
                                    System.out.println(result);
                                    throw new ExitHalt(0);
                                } else {
                                    System.out.println("Failure.");
                                    throw new ExitHalt(1);
                                }
                            } catch (ExitHalt e) {
                                System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                            } catch (Exception e) {
                                System.err.println(e.getMessage());
                            }
                        } else {
                            client.openPersistentConnection();
                        }
                    }
                } else {
                    System.err.println("No port number specified.");
                    System.out.println("The -n ZAC has the following syntax:");
                    System.out.println("-n $port [-level $permissions] [-k $key]");
                    System.out.println("-n $port -h $host [-k $k]");
                }
            }
            case "-o" -> {
                // With no value, -o lists every public file as name => hash, one per line. With a
                // value, that hash is downloaded and compiled, and its code is printed unless -f
                // is given. Any failure is reported as a connection error.
                if (ZAC_value == null) {
                    try {
                        ZPEList list = ZPEOnline.listAllFiles();
                        StringBuilder output = new StringBuilder();
                        for (Object item : list) {
                            ZPEMap map = (ZPEMap) item;
                            output.append(map.get(new ZPEString("name"))).append(" => ").append(map.get(new ZPEString("hash"))).append(System.lineSeparator());
                        }
                        System.out.println(output);
                    } catch (Exception e) {
                        System.err.println("There was an error connecting to ZPE Online.");
                    }
                } else if (argv.containsKey("-o")) {
                    String hash = argv.get("-o");
                    try {
                        // downloadAndCompileLibraryFile returns a string map, and only its code
                        // entry is used here.
                        Map<String, String> output = ZPEOnline.downloadAndCompileLibraryFile(hash);
                        if (!argv.containsKey("-f")) {
                            System.out.println(output.get("code"));
                        }
                    } catch (Exception e) {
                        System.err.println("There was an error connecting to ZPE Online.");
                    }
                }
            }
            case "-p" -> {

                // -p always ends the process: status 1 for a missing properties file, a missing -k
                // or a failed write, and 0 at the end of the branch otherwise.
                Properties p = ZPEStartup.loadProperties();

                if (p == null) {
                    System.err.println("Properties file does not exist. Please run ZPE configuration to create it.");
                    System.exit(1);
                }

                String key = "";
                String value;

                // There are no parameters, so print the properties hash
                if (!argv.containsKey("-k") && !argv.containsKey("-v")) {
                    System.out.println(RunningInstance.CONFIGURATION_PATH);
                    System.out.println("All set properties:");
                    System.out.println();
                    for (Object prop : p.keySet()) {
                        System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen(prop.toString()) + " : " + p.get(prop));
                    }
                    System.out.println();
                } else {

                    if (argv.containsKey("-k")) {
                        key = argv.get("-k");
                    } else {
                        System.err.println("No -k argument given.");
                        System.exit(1);
                    }

                    if (argv.containsKey("-v")) {
                        value = argv.get("-v");
                    } else {
                        // Without -v, the value is read from one line of standard input.
                        ZPE.print("Please insert a value for the property " + key + ".");
                        InputStreamReader converter = new InputStreamReader(System.in);
                        BufferedReader in = new BufferedReader(converter);
                        value = in.readLine();
                    }

                    // If the value is empty, just query the value
                    if (!value.isEmpty()) {
                        p.setProperty(key, value);

                        try (OutputStream output = new FileOutputStream(RunningInstance.CONFIGURATION_PATH)) {
                            // save properties to the configuration file
                            p.store(output, null);
                            System.out.println("Value for " + key + " is set to " + value);
                        } catch (Exception e) {
                            System.err.println("Failed to write the properties file. Please ensure that " + RunningInstance.CONFIGURATION_PATH + " is writeable by ZPE.");
                            System.exit(1);
                        }
                    } else {
                        // The value is empty so just get the current key value
                        System.out.println("The value for the property \"" + key + "\" is \"" + p.getProperty(key) + "\"");
                    }
                }
                System.exit(0);
            }
            case "-q" -> {
                // The headless check exits with 1 before the window is built.
                if (ZPEHelperFunctions.isHeadless()) {
                    System.err.println("This application cannot be run because it is being run in a headless (non-GUI supporting) environment.");
                    System.exit(1);
                }
                // This opens the same single-line command window that GUI_START 1 selects when
                // there are no arguments.
                CommandWindow c = new CommandWindow();
                c.setVisible(true);
            }
            case "-d", "-r" -> {
                // -d and -r share this path. -d also sets the global DEBUGGING flag, which later
                // decides whether a breakpoint is printed.
                if (ZAC_value != null) {

                    String code = "";
                    String sha1 = "";
                    boolean useCache = false;

                    if (ZAC.equals("-d")) {
                        RunningInstance.DEBUGGING = true;
                    }

                    String filepath = ZAC_value.toString();

                    if (!ZAC_value.toString().startsWith("http://") && !ZAC_value.toString().startsWith("https://")) {
                        File q = new File(ZAC_value.toString());
                        RunningInstance.SCRIPT_PATH = q;
                        RunningInstance.SCRIPT_DIRECTORY = q.getParent();

                        if (!q.exists() || q.isDirectory()) {
                            System.err.println("File not found.");
                            System.exit(-1);
                        }

                        // With the compile cache on, the cache entry is the SHA-1 computed from
                        // the script's absolute path plus .yex. It is reused only when its
                        // modification time equals the source file's; otherwise the source is read
                        // for recompilation. Any exception in this block is rethrown with a
                        // message about the cache.
                        if (RunningInstance.USE_ZPEC) {
                            File f = new File(filepath);

                            try {
                                sha1 = HelperFunctions.sha1(f.getAbsolutePath());

                                if (new File(RunningInstance.getCacheDirectory() + sha1 + ".yex").exists()) {
                                    if (new File(RunningInstance.getCacheDirectory() + sha1 + ".yex").lastModified() == f.lastModified()) {
                                        useCache = true;
                                    }
                                }
                                // Without a usable cached file the source has to be compiled
                                if (!useCache) {
                                    code = HelperFunctions.readFileAsString(filepath, "utf-8");
                                }
                            } catch (Exception e) {
                                throw new RuntimeException("ZPE Performance Enhanced Cache is not supported on this setup. Ensure you have the sha1 message digest algorithm installed.");
                            }
                        } else {
                            code = HelperFunctions.readFileAsString(filepath, "utf-8");
                        }

                    } else {
                        code = HelperFunctions.readString(ZAC_value.toString());
                    }

                    // Only the tokens after -args become program arguments, wrapped as ZPEString
                    // in their original order.
                    ZPEString[] params = new ZPEString[program_arguments.size()];
                    for (int i = 0; i < program_arguments.size(); i++) {
                        params[i] = new ZPEString(program_arguments.get(i));
                    }

                    try {

                        // The cache path is built even when the cache is off, but it is only used
                        // on the two cache paths below.
                        String path = RunningInstance.getCacheDirectory() + sha1 + ".yex";
                        ZPEType out;

                        // There are three paths: a fresh compile to the cache file followed by
                        // running it, plain interpretation when the cache is off, or running the
                        // cached file directly.
                        if (!useCache) {
                            if (RunningInstance.USE_ZPEC) {
                                YASSCompiler c = new YASSCompiler();
                                c.compile(code, path, new YASSCompiler.CompileDetails(), true);
                                // Copying the source's modification time onto the new cache file
                                // is what lets the equality check above accept it on the next run.
                                // Editing the source changes its time and forces a recompile.
                                new File(path).setLastModified(new File(filepath).lastModified());
                                out = z.runApplication(path, params, null);
                            } else {
                                out = z.interpret(code, params);
                            }
                        } else {
                            out = z.runApplication(path, params, null);
                        }

                        // A non-null result with non-empty text is printed with a Returned:
                        // prefix.
                        if (out != null && !out.toString().isEmpty()) {
                            System.out.println("Returned: " + out);
                        }
                    } catch (ExitHalt e) {
                        System.exit(HelperFunctions.stringToInteger(e.getMessage()));
                    } catch (BreakPointHalt e) {
                        // A breakpoint is printed only in debug mode, so under -r it ends the run
                        // with no output. Runtime errors are printed as warnings, and anything
                        // else gets a stack trace followed by its message.
                        if (RunningInstance.DEBUGGING) {
                            printBreakPoint(z);
                        }
                    } catch (ZPERuntimeException e) {
                        ZPE.printWarning(e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.err.println(e.getMessage());
                    }
                } else {
                    System.out.println("The " + ZAC + " ZAC has the following syntax:");
                    System.out.println(ZAC + " $filepath [-args $args]");
                }
            }
            case "-s" -> {
                if (ZAC_value != null) {

                    File q = new File(ZAC_value.toString());

                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    String code = HelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");

                    // -s with -c prints the cleaned-up source. Otherwise each string token is
                    // printed followed by a space, with no final newline.
                    if (argv.containsKey("-c")) {
                        System.out.println(ZPEKit.cleanUpString(code));
                    } else {
                        // Itterate through the tokenised string and print each character
                        for (String s : ZPEKit.parseToString(code)) {
                            System.out.print(s + " ");
                        }
                    }
                } else {
                    System.out.println("The -s ZAC has the following syntax:");
                    System.out.println("-s $filepath [-c $clean_up]");
                }
            }
            case "-t" -> {
                if (ZAC_value != null) {

                    File q = new File(ZAC_value.toString());

                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File " + args[1] + " not found.");
                        System.exit(-1);
                    }

                    String code = HelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");

                    // Compile and runtime errors while building the tree both give the same
                    // message and leave the exit status unchanged.
                    try {
                        // Prints the code tree of the loaded file
                        z.printCodeTree(code);
                    } catch (CompileException | ZPERuntimeException e) {
                        System.err.println("Compilation error when trying to compile the code. Tree could not be generated.");
                    }
                } else {
                    System.out.println("The -t ZAC has the following syntax:");
                    System.out.println("-t $filepath");
                }
            }
            case "-u" -> {
                if (ZAC_value != null) {
                    try {
                        boolean asHtml = argv.containsKey("--html");

                        // The existence check only prints a message and does not stop the branch.
                        // The read and unfold that follow are in the same try, so a failure there
                        // is logged and reported as an unfold failure.
                        if (!new File(ZAC_value.toString()).exists()) {
                            System.err.println("File does not exist.");
                        }
                        // Read the text file
                        String file = HelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                        // Use the Unfold function of ZPEKit to generate a string that best represents the file
                        ZPE.print(ZPEKit.unfold(file, asHtml));
                    } catch (Exception e) {
                        ZPE.log(e.getMessage());
                        System.err.println("YASS Unfold failure. Check that the file exists.");
                    }
                } else {
                    System.out.println("The -u ZAC has the following syntax:");
                    System.out.println("-u $filepath [--html]");
                }
            }
            case "--version" -> {
                // --json prints a map of version fields encoded by the JSON parser. The build must
                // parse through Integer.valueOf, otherwise a NumberFormatException escapes. The
                // JSON form returns without an explicit exit, while the plain form exits with
                // status 0.
                if (argv.containsKey("--json")) {
                    // Get version info in JSON
                    ZenithJSONParser parser = new ZenithJSONParser();
                    ZPEMap props = new ZPEMap();

                    props.put(new ZPEString("name"), new ZPEString(ZPE.getVersionName()));
                    props.put(new ZPEString("version"), new ZPEString(ZPE.getVersionNumber()));
                    props.put(new ZPEString("date"), new ZPEString("May 2025"));

                    props.put(new ZPEString("major_version"), new ZPEString("1.13"));
                    props.put(new ZPEString("minor_version"), new ZPEString("6"));

                    props.put(new ZPEString("build"), new ZPENumber(Integer.valueOf(ZPE.getBuildVersion())));
                    props.put(new ZPEString("build_date"), new ZPEString(ZPE.getBuildDate()));
                    props.put(new ZPEString("build_time"), new ZPEString(ZPE.getBuildTime()));

                    props.put(new ZPEString("zpe_cli_version"), new ZPEString("1.8.1"));
                    props.put(new ZPEString("yass_version"), new ZPEString("YASS 25.5"));
                    props.put(new ZPEString("zen_version"), new ZPEString("20X"));

                    System.out.println(parser.jsonEncode(props));
                } else {
                    // The plain form prints the version number, name, version date, and build date
                    // and time on one line with cyan and italic effects. --verbose adds the
                    // component versions, and the blank lines that follow end the line.
                    System.out.print("ZPE Programming Environment version " + ZPEHelperFunctions.setConsoleEffectToCyan(ZPE.getVersionNumber()) + " \"" + ZPEHelperFunctions.setConsoleEffectToItalic(ZPE.getVersionName()) + "\" " + ZPE.getVersionDate() + " [" + ZPE.getBuildDate() + " @ " + ZPE.getBuildTime() + "]");

                    if (argv.containsKey("--verbose")) {
                        HelperFunctions.printBlankLines(2);
                        System.out.println("ZPE CLI version                        : 1.8.1");
                        System.out.println("YASS syntax version                    : YASS 25.5 (2025)");
                        System.out.println("LAME                                   : " + LAMEX2.VERSION);
                        System.out.println("Package version major                  : 1.13");
                        System.out.println("Package version minor                  : 6");
                        System.out.println("Package build version                  : " + ZPE.getBuildVersion());
                        System.out.println("Package build date/time                : " + ZPE.getBuildDate() + " @ " + ZPE.getBuildTime());
                        System.out.println("Runtime version name                   : Goodramgate");
                        System.out.println("Runtime date                           : May 2025");
                        System.out.println("ZEN version                            : 20X");
                        System.out.println("Zenith Parsing Engine version          : 1.4.3");
                    }
                    HelperFunctions.printBlankLines(2);
                    System.exit(0);
                }
            }
            case "-w" -> {
                if (ZAC_value != null) {

                    // Script path and directory are set before the existence check. The page is
                    // then parsed by the web parser at the global permission level with an empty
                    // map. The branch always ends with status 0, including after the usage text.
                    File q = new File(ZAC_value.toString());
                    RunningInstance.SCRIPT_PATH = q;
                    RunningInstance.SCRIPT_DIRECTORY = q.getParent();

                    if (!q.exists() || q.isDirectory()) {
                        System.err.println("File not found.");
                        System.exit(-1);
                    }

                    String code = HelperFunctions.readFileAsString(ZAC_value.toString(), "utf-8");
                    // We now have the code, so pass it to the Web Parser and introduce the YASS Code into it.
                    System.out.println(new ZENWebParser(RunningInstance.USER_DEFINED_PERMISSION_LEVEL).parse(code, new HashMap<>()));
                } else {
                    System.out.println("The -w ZAC has the following syntax:");
                    System.out.println("-w $filepath");
                }
                System.exit(0);
            }
            case "--install" -> {
                if (argv.containsKey("--do")) {
                    ZPEHelperFunctions.InstallZPE();
                }else{
                    createInstallScript();
                }
            }
            case "--zule" -> {
                // Without a value, only the usage text is printed and the process exits with 0.
                if (ZAC_value == null) {
                    System.out.println("The --zule ZAC has the following syntax:");
                    System.out.println("--zule list");
                    System.out.println("--zule install $file [-d $zpe_directory]");
                    System.exit(0);
                }

                String n = ZAC_value.toString();

                // install takes the package name from the raw args[2], not from argv, so the form
                // --zule install name is expected. A missing third argument throws inside the try,
                // is reported with n still holding install, and exits with 1. Values other than
                // install and list do nothing.
                if (n.equals("install")) {
                    try {
                        n = args[2];
                        ZULEPackageManager.install(n);
                        System.exit(0);
                    } catch (Exception e) {
                        System.err.println("Error within vector " + n);
                        System.exit(1);
                    }
                } else if (n.equals("list")) {
                    try {
                        ZULEPackageManager.list();
                    } catch (ZPERuntimeException | MalformedJSONException e) {
                        System.err.println("ZULE Packages could not be listed.");
                    }
                    System.out.println();
                }
            }
            // --configure writes the default properties through ZPEStartup.
            case "--configure" -> ZPEStartup.writeDefaultProperties();
            case "--update" -> {
                // -f forces the download prompt even when no newer version is reported. -n selects
                // the nightly channel for both the check and the install.
                boolean force = argv.containsKey("-f");

                ZPEUpdater updater = new ZPEUpdater();

                boolean nightly = argv.containsKey("-n");

                updater.checkForUpdate(nightly);

                // Without -f and without an update, the latest version is printed and the process
                // exits with 0. The last else-if is reached only without -f and with an update, so
                // its condition always holds there. An empty version name is left out; otherwise
                // it is quoted in parentheses.
                if (!force && !updater.isUpdateAvailable()) {
                    System.out.println("No updates are available at this time. The latest version is " + updater.getUpdateVersionNumber() + " (" + updater.getUpdateVersionName() + ").");
                    System.exit(0);
                } else if (force) {
                    String name = updater.getUpdateVersionName();
                    String number = updater.getUpdateVersionNumber();

                    if (!name.isEmpty()) {
                        name = " (\"" + name + "\")";
                    }

                    System.out.println("Version " + number + name + " is available to download.");
                    System.out.println("Would you like to download this version of ZPE? Type y to update or anything else to quit.");

                } else if (updater.isUpdateAvailable()) {
                    String name = updater.getUpdateVersionName();
                    String number = updater.getUpdateVersionNumber();

                    if (!name.isEmpty()) {
                        name = " (\"" + name + "\")";
                    }

                    System.out.println("There is an update available for ZPE. Version " + number + name + " is now available to download.");
                    System.out.println("You are currently running version 1.13.6." + ZPE.getBuildVersion() + " (Goodramgate).");
                    System.out.println("Would you like to update? Type y to update or anything else to quit.");
                }

                // Get the answer from the user
                InputStreamReader converter = new InputStreamReader(System.in);
                BufferedReader in = new BufferedReader(converter);

                // Only an exact lower-case y starts the update; anything else, including Y, ends
                // main with no message. On success the banner is printed again and the process
                // exits with 0. On failure the error is printed and it exits with 1.
                String answer = in.readLine();
                if (answer.equals("y")) {

                    try {
                        // Get the update
                        updater.runUpdate(nightly);

                        System.out.println("ZPE has been updated successfully.");
                        PrintIntroduction(new String[0]);
                        System.exit(0);
                    } catch (Exception e) {
                        System.err.println("An error occurrences while trying to update. Please check https://www.zpe-project.example/system-status/to see if the ZPE Updater service is running and then try again later.");
                        System.out.println(e.getMessage());
                        System.exit(1);
                    }
                }
            }
            default -> {
                // Any first argument that does not start with a dash is treated as a file to run.
                // An unknown dash-prefixed ZAC matches no branch, and main ends without branch
                // output.
                if (!ZAC.startsWith("-")) {

                    File f = new File(ZAC);

                    RunningInstance.SCRIPT_PATH = f;
                    RunningInstance.SCRIPT_DIRECTORY = f.getParent();

                    if (!f.exists() || f.isDirectory()) {

                        System.err.println("File could not be found");
                        System.exit(-1);
                    }

                    // params_start counts the leading tokens that are not program arguments: one
                    // for the file name, plus two each for -k or -level and its value. This
                    // assumes those options come straight after the file. For example, app.yex -k
                    // pw a b gives params_start 3 and arguments [a, b].
                    int params_start = 1;

                    String passcode = null;
                    if (argv.containsKey("-k")) {
                        params_start += 2;
                        passcode = argv.get("-k");
                    }

                    if (argv.containsKey("-level")) {
                        params_start += 2;
                    }

                    // --info prints metadata read from the compiled file without running it, and
                    // exits with status 0 whether or not the metadata could be read.
                    if (argv.containsKey("--info")) {
                        YASSCompiler.YASSCompiledExecutable exe = z.readCompiledApplication(ZAC);
                        if(exe != null){
                            ZPE.print("Compiled file path   : " + f.getAbsolutePath());
                            ZPE.print("Compiled file name   : " + exe.name);
                            ZPE.print("Compiled file author : " + exe.getAuthor());
                            ZPE.print("Compiler version     : " + exe.getCompilerVersion());
                            ZPE.print("Compiled timestamp   : " + new Date(exe.getCompiledTime()));
                        }else{
                            ZPE.print("Version could not be ascertained from the file.");
                        }
                        System.exit(0);
                    }

                    // Now we collect all the arguments
                    ZPEString[] params = new ZPEString[(args.length - params_start)];

                    for (int i = params_start; i < args.length; i++) {
                        params[i - params_start] = new ZPEString(args[i]);
                    }

                    // Exit statuses here are 0 after a normal run or a breakpoint, 1 for an
                    // IOException, and 7 for a missing entry point. A runtime error gives 9 from
                    // either the compiled run or the fallback interpreter, and a compile error in
                    // the fallback gives 8.
                    try {
                        Object out = z.runApplication(ZAC, params, passcode);
                        if (out != null && !out.toString().isEmpty()) {
                            System.out.println(out);
                        }
                        System.exit(0);
                    } catch (IOException e) {
                        ZPE.print("File does not exist!");
                        System.exit(1);
                    } catch (PasswordException e) {
                        // A password failure with no -k prompts once on the console, reading
                        // without echo, and retries. A failure when -k was given does not prompt,
                        // and main ends without an explicit exit; a second failure prints its
                        // message.
                        if (passcode == null) {

                            ZPE.print("Please insert the password for the compiled ZPE/YASS file " + ZAC + ".");
                            passcode = String.valueOf(System.console().readPassword());
                            try {

                                Object out = z.runApplication(ZAC, params, passcode);
                                if (out != null && !out.toString().isEmpty()) {
                                    System.out.println(out);
                                }
                                System.exit(0);

                            } catch (NonExecutableFileException | IOException | NoEntryPointException |
                                     PasswordException e1) {
                                System.err.println(e1.getMessage());
                            } catch (Exception e1) {
                                System.err.print("Could not open file. Check that password is correct and provided with the -k argument.");
                            }
                        }
                    } catch (NoEntryPointException e) {
                        System.err.println(e.getMessage());
                        System.exit(7);
                    } catch (BreakPointHalt ex) {
                        System.err.println(ex.getMessage());
                        System.exit(0);
                    } catch (NonExecutableFileException e) {
                        // A file that is not a compiled executable is read as UTF-8 source and
                        // interpreted with the same arguments, so plain scripts can also be run
                        // directly by name.
                        String code = HelperFunctions.readFileAsString(ZAC, "utf-8");

                        try {
                            Object out = z.interpret(code, params);
                            if (out != null && !out.toString().isEmpty()) {
                                System.out.println("Returned: " + out);
                            }
                        } catch (CompileException ex) {
                            System.err.println(ex.getMessage());
                            System.exit(8);
                        } catch (ZPERuntimeException ex) {
                            System.err.println(ex.getMessage());
                            System.exit(9);
                        } catch (BreakPointHalt ex) {
                            System.err.println(ex.getMessage());
                            System.exit(0);
                        }
                    } catch (ZPERuntimeException e) {
                        System.err.println(e.getMessage());
                        System.exit(9);
                    }
                }
            }
        }
    }
}
