package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPEInternalFunction;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.Map;

/**
 * Static entry points to the compiler and runtime for other programs and windows.
 */
public class ZPEKit {

    /**
     * Interprets code in a new runtime at a permission level.
     *
     * @return what main returns, or null
     */
    public static ZPEType interpret(String code, ZPEType[] params, int permissionLevel) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        // Each call gets its own runtime, so nothing carries over between calls.
        return new ZPERuntimeEnvironment(permissionLevel).interpret(code, params);
    }

    /**
     * The manual entry of a built-in or plug-in function (by name or alias) as HTML, with what
     * Manual prints: the alias line, header and return type, entry, permission level, and for a
     * built-in its overwrite and version.
     *
     * @return the HTML, or "No manual entry found." when there is no such function
     */
    public static String getFunctionManualEntryAsHtml(String name) {
        // A runtime at level 5 is made only for the lookup. It gives either a plug-in instance or
        // the class of a built-in function.
        Object target = new ZPERuntimeEnvironment(5).getInternalFunction(name);
        if (target == null) {
            return "No manual entry found.";
        }
        ZPECustomFunction plugin = target instanceof ZPECustomFunction p ? p : null;
        // Anything that is not a plug-in is taken to be a ZPEInternalFunction class.
        Class<? extends ZPEInternalFunction> f = plugin == null ? (Class<? extends ZPEInternalFunction>) target : null;
        StringBuilder html = new StringBuilder("<div class=\"zpe-manual\">\n");
        // The alias is checked against the name as given, not against the function it resolves to.
        if (YASSPredefinedFunctions.internalAliases.containsKey(name)) {
            html.append("<p><em>").append(name).append(" is an internal alias for ")
                    .append(YASSPredefinedFunctions.internalAliases.get(name)).append(":</em></p>\n");
        }
        int level = plugin != null ? plugin.getRequiredPermissionLevel() : YASSPredefinedFunctions.requiredPermissionLevels(f);
        String entry = plugin != null ? plugin.getManualEntry() : YASSPredefinedFunctions.getManualEntry(f);
        // The arrow is written as "=&gt;" so the HTML shows "=>".
        html.append("<h3>").append(plugin != null ? plugin.getManualHeader() : YASSPredefinedFunctions.getManualHeader(f)).append(" =&gt; ")
                .append(Manual.translateReturnTypeToString(plugin != null ? plugin.getReturnType() : YASSPredefinedFunctions.getReturnType(f))).append("</h3>\n")
                .append("<p>").append(entry.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>\n")
                .append("<p>Minimum permission level: ").append(level == 0 ? "none" : level).append("</p>\n");
        if (plugin == null) {
            // Only mode 1 counts as not overwritable; every other mode shows "Yes".
            html.append("<p>Can be overwritten: ").append(YASSPredefinedFunctions.getMode(f) == 1 ? "No" : "Yes").append("</p>\n")
                    .append("<p>Function version ").append(YASSPredefinedFunctions.getVersion(f)).append("</p>\n");
        }
        return html.append("</div>").toString();
    }

    /**
     * Checks that code compiles.
     */
    public static boolean validateCode(String code) throws CompileException {
        // Either returns true or throws; it never returns false.
        new YASSCompiler().compile(code);
        return true;
    }

    /**
     * Every byte code with its name.
     */
    public static Map<Integer, String> getByteCodes() {
        return YASSByteCodes.getByteCodes();
    }

    /**
     * The words of the code, as the tokeniser splits them.
     */
    public static ArrayList<String> parseToString(String code) {
        return new ZenithParsingEngine(code, RunningInstance.CASE_INSENSITIVE, new YASSByteCodes()).getWords();
    }

    /**
     * The code with comments and extra white space removed: its words joined by single spaces.
     */
    public static String cleanUpString(String code) {
        return String.join(" ", parseToString(code));
    }

    /**
     * Compiles code into a compiled file.
     *
     * @param executable false for a library
     */
    public static void compile(String code, String outPath, String name, String author, boolean executable) throws CompileException {
        YASSCompiler.CompileDetails details = new YASSCompiler.CompileDetails();
        details.name = name;
        details.author = author;
        // The name of the pair holds the status; only "0" counts as success.
        Pair<String, String> result = new YASSCompiler().compile(code, outPath, details, executable, null, new String[0]);
        if (!result.getName().equals("0")) {
            throw new CompileException("The code of " + name + " could not be compiled (status " + result.getName() + ").");
        }
    }

    /**
     * Explains code in plain English (YASS Unfold), nested as the code is.
     *
     * @param asHtml true for an HTML fragment of nested lists instead of indented text
     */
    public static String unfold(String code, boolean asHtml) throws CompileException {
        return YASSUnfold.unfold(code, asHtml);
    }

    /**
     * Compiles code and converts it to another language with a syntax transpiler.
     *
     * @param className the name the output class should have
     * @param t         the transpiler (ZPEPluginManager.getTranspiler), null when none was found
     * @return the transpiler's text
     */
    public static String convertCode(String code, String className, solnotra.zpe.interfaces.ZPESyntaxTranspiler t) throws CompileException, solnotra.zpe.exceptions.TranspilerNotFoundException, ZPERuntimeException {
        // Checked before compiling so a missing transpiler is reported without compiling first.
        if (t == null) {
            throw new solnotra.zpe.exceptions.TranspilerNotFoundException("No transpiler was found for the language.");
        }
        IAST head = new YASSCompiler().compile(code);
        // Whatever the transpiler throws is wrapped into a ZPERuntimeException naming the
        // language.
        try {
            return t.transpile(head, className);
        } catch (Exception e) {
            throw new ZPERuntimeException("The " + t.getLanguageName() + " transpiler failed: " + e.getMessage());
        }
    }
}
