/*
 * Runs compiled YASS programs by walking their syntax trees directly, with no separate
 * code-generation step. Code is compiled into a chain of top-level nodes. loadFunctions defines
 * each function into globalFunction's map, runTop runs the remaining statements, and runProgram
 * then calls main or start. statement and evaluate recurse through the tree while a stack of
 * frames holds variables, frame 0 being the globals. The returning flag and returnValue are shared
 * by all calls and carry a return up through nested blocks. reset() clears the state of a call
 * afterwards but keeps the globals and functions.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.NoEntryPointException;
import solnotra.zpe.exceptions.NonExecutableFileException;
import solnotra.zpe.exceptions.PasswordException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.objects.DateObject;
import solnotra.zpe.parser.v5.ZenithParsingEngine;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;
import solnotra.zpe.zen.ZENWebParser;
import solnotra.generic.BinarySearchTree;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The YASS runtime. Runs compiled trees, holding the functions and the global variables of a
 * program between runs.
 */
public class ZPERuntimeEnvironment {

    /**
     * Static, so it is shared by every runtime in the JVM: only the first runtime constructed adds
     * the plug-ins.
     */
    private static boolean pluginsLoaded = false;

    /**
     * Compared against the required level of plug-in functions and native methods; a call is
     * refused only when that level is higher than this one.
     */
    private final int permissionLevel;
    /**
     * Its functionMap holds every user function this runtime has defined, and call() looks names
     * up there first.
     */
    public ZPEFunction globalFunction = new ZPEFunction("global");
    /**
     * The web page parser running the code, if any (set_header writes into it).
     */
    public ZENWebParser webParser;

    /**
     * The calls that are running, the global frame first.
     */
    final ArrayList<Frame> stack = new ArrayList<>();
    /**
     * The calls that were running when the last breakpoint was reached.
     */
    ArrayList<Frame> breakpointStack;

    /**
     * The libraries this runtime has imported, so that a library's own imports load each library once.
     */
    private final ArrayList<String> importedLibraries = new ArrayList<>();
    /**
     * Set by a return statement and checked by block and the loops, so the remaining statements of
     * every enclosing block are skipped until callFunction clears it.
     */
    private boolean returning = false;
    private ZPEType returnValue;

    /**
     * The variables of one running function.
     */
    static class Frame {
        final ZPEFunction function;
        /**
         * Parameters and locals of the call, keyed by name; a key mapped to null still counts as
         * set for variable().
         */
        final HashMap<String, ZPEType> variables = new HashMap<>();

        Frame(ZPEFunction function) {
            this.function = function;
        }
    }

    public ZPERuntimeEnvironment() {
        this(RunningInstance.USER_DEFINED_PERMISSION_LEVEL);
    }

    public ZPERuntimeEnvironment(int permissionLevel) {
        this.permissionLevel = permissionLevel;
        // The global frame must be pushed before anything runs, because setGlobalVariable and
        // variable() read index 0 directly.
        stack.add(new Frame(globalFunction));
        try {
            runStartup();
            loadFunctions(RunningInstance.AUTO_PREPEND);
        } catch (ZPERuntimeException | CompileException e) {
            ZPE.log(e.getMessage());
        }
        if (!pluginsLoaded) {
            pluginsLoaded = true;
            ZPEPluginManager.addPlugins();
        }
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    /**
     * Registers the built-in functions and structures.
     */
    public void runStartup() throws ZPERuntimeException {
        // The built-in tables are static, so they are created once and later runtimes reuse them.
        if (RunningInstance.BUILT_IN_COMMANDS == null) {
            RunningInstance.BUILT_IN_COMMANDS = new YASSPredefinedFunctions();
        }
        if (RunningInstance.BUILT_IN_STRUCTURES == null) {
            RunningInstance.BUILT_IN_STRUCTURES = new HashMap<>();
            RunningInstance.BUILT_IN_STRUCTURES.put("DateObject", DateObject.class);
        }
    }

    /**
     * Finds a built-in function (a Class) or a plug-in function (a ZPECustomFunction) by name or
     * alias.
     *
     * @return the function, or null when there is none
     */
    public Object getInternalFunction(String name) {
        // Built-ins are checked first, so a built-in hides a plug-in function with the same name.
        Class<?> c = YASSPredefinedFunctions.getInternalMethod(name);
        if (c != null) {
            return c;
        }
        return ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(name);
    }

    public void setGlobalVariable(String name, ZPEType value) {
        stack.get(0).variables.put(name, value);
    }

    /**
     * Compiles code with the compiler settings of this installation.
     */
    public IAST compileCode(String code) throws CompileException {
        return new YASSCompiler().compile(code);
    }

    /**
     * Defines the functions of a chain of top-level items.
     */
    public void loadFunctions(IAST head) throws CompileException {
        // The head node only starts the chain, and items begin at head.next; a null head defines
        // nothing.
        for (IAST n = head == null ? null : head.next; n != null; n = n.next) {
            if (n.type == FUNCTION) {
                Class<?> builtIn = YASSPredefinedFunctions.getInternalMethod(n.id);
                // Only built-ins whose mode is 1 are protected. Others can be redefined, and
                // call() then finds the user function first.
                if (builtIn != null && YASSPredefinedFunctions.getMode((Class) builtIn) == 1) {
                    throw new CompileException("The built-in function " + n.id + " cannot be overwritten.");
                }
                ZPEFunction f = new ZPEFunction(n.id);
                for (IAST p : n.parameters) {
                    f.parameterNames.add(p.id);
                }
                f.documentation = n.documentation;
                f.scope = 2;
                f.body = n.left;
                // A later definition with the same name replaces the earlier one, including one
                // from the prepended code.
                globalFunction.functionMap.put(n.id, f);
            }
        }
    }

    public boolean hasEntryPoint() {
        return getEntryPoint() != null;
    }

    private ZPEFunction getEntryPoint() {
        ZPEFunction main = globalFunction.functionMap.get("main");
        // When both exist, main wins over start.
        return main != null ? main : globalFunction.functionMap.get("start");
    }

    /**
     * Compiles and runs a program: its top-level statements, then main or start.
     *
     * @return what main returns, or null
     */
    public ZPEType interpret(String code, ZPEType[] params) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        return runProgram(compileCode(code), params);
    }

    /**
     * Runs the top-level statements of the code, keeping what earlier code defined.
     *
     * @return the value of the last expression statement, or null
     */
    public ZPEType runCode(String code, ZPEType[] params) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        IAST head = compileCode(code);
        loadFunctions(head);
        try {
            return runTop(head);
        } catch (ZPEException e) {
            throw rethrow(e);
        } finally {
            // Drops every frame above the globals and any pending return, but keeps global
            // variables and defined functions for the next run.
            reset();
        }
    }

    /**
     * Runs a compiled program: the prepended code and the program's top-level statements, then
     * main or start with the parameters as a list.
     */
    public ZPEType runProgram(IAST head, ZPEType[] params) throws CompileException, ZPERuntimeException, ExitHalt, BreakPointHalt {
        // The prepended code is defined first, so a program function with the same name overwrites
        // it.
        loadFunctions(RunningInstance.AUTO_PREPEND);
        loadFunctions(head);
        try {
            runTop(RunningInstance.AUTO_PREPEND);
            runTop(head);
            ZPEFunction main = getEntryPoint();
            if (main == null) {
                return null;
            }
            // The entry point gets one argument, a list of all parameters. For params {a, b},
            // main's first parameter is [a, b]; null params give an empty list.
            ZPEList args = new ZPEList();
            if (params != null) {
                args.addAll(Arrays.asList(params));
            }
            ZPEList callArgs = new ZPEList();
            callArgs.add(args);
            // When main has no parameters, callFunction ignores the list.
            return callFunction(main, callArgs);
        } catch (ZPEException e) {
            throw rethrow(e);
        } finally {
            reset();
        }
    }

    private void reset() {
        // Index 0 stays, because the global frame is never popped.
        while (stack.size() > 1) {
            stack.remove(stack.size() - 1);
        }
        returning = false;
        returnValue = null;
    }

    /**
     * Compile errors and halts are rethrown with their own types. A runtime error is returned so
     * the caller can write "throw rethrow(e)", and any other ZPEException is wrapped by its
     * message.
     */
    private ZPERuntimeException rethrow(ZPEException e) throws CompileException, ExitHalt, BreakPointHalt {
        if (e instanceof CompileException c) {
            throw c;
        } else if (e instanceof ExitHalt x) {
            throw x;
        } else if (e instanceof BreakPointHalt b) {
            throw b;
        } else if (e instanceof ZPERuntimeException r) {
            return r;
        }
        return new ZPERuntimeException(e.getMessage());
    }

    private ZPEType runTop(IAST head) throws ZPEException {
        ZPEType last = null;
        // Imports run in the order they appear among the statements. Function nodes are skipped
        // because loadFunctions has already defined them.
        for (IAST n = head == null ? null : head.next; n != null; n = n.next) {
            if (n.type == IMPORT) {
                importLibrary(n.id);
            } else if (n.type != FUNCTION) {
                // Only expression statements yield a value, so code ending in an assignment
                // returns null even if an earlier expression had a value.
                last = statement(n);
            }
        }
        return last;
    }

    /**
     * Loads the functions of a compiled library from the library folder.
     */
    private void importLibrary(String name) throws ZPEException {
        if (!RunningInstance.ALLOW_COMPILER_INCLUDES) {
            throw new ZPERuntimeException("Cannot import " + name + ": compiler includes are not allowed (ALLOW_COMPILER_INCLUDES).");
        }
        // For name "maths" the file read is LIBRARY_IMPORT_DIRECTORY + "maths.yex"; the directory
        // string must end with a separator.
        String path = RunningInstance.LIBRARY_IMPORT_DIRECTORY + name + ".yex";
        if (!new File(path).exists()) {
            throw new ZPERuntimeException("The library " + name + " could not be found at " + path + ".");
        }
        YASSCompiler.YASSCompiledExecutable exe;
        try {
            // Only the library's functions are defined; its top-level statements are not run.
            exe = openCompiledFile(path, null);
        } catch (IOException e) {
            throw new ZPERuntimeException("The library " + name + " could not be read.");
        }
        // The shared RunningInstance list is kept free of duplicates, while importedLibraries
        // belongs to this runtime.
        if (!RunningInstance.IMPORTED_YASS_LIBRARIES.contains(name)) {
            RunningInstance.IMPORTED_YASS_LIBRARIES.add(name);
        }
        // Recorded before its own imports are followed, so a cycle such as A importing B importing
        // A stops at the second A.
        importedLibraries.add(name);
        for (IAST n = exe.code.next; n != null; n = n.next) {
            if (n.type == IMPORT && !importedLibraries.contains(n.id)) {
                importLibrary(n.id);
            }
        }
    }

    /**
     * Reads a compiled file and defines its functions.
     */
    public YASSCompiler.YASSCompiledExecutable openCompiledFile(String path, String passcode) throws IOException, NonExecutableFileException, PasswordException, ZPERuntimeException {
        // A null passcode reads a file that is not encrypted.
        YASSCompiler.YASSCompiledExecutable exe = YASSCompiler.readExecutable(path, passcode);
        try {
            loadFunctions(exe.code);
        } catch (CompileException e) {
            // Definition errors, such as overwriting a protected built-in, become runtime errors
            // here.
            throw new ZPERuntimeException(e.getMessage());
        }
        return exe;
    }

    /**
     * Reads the details of a compiled file that is not encrypted.
     *
     * @return the executable, or null when the file is not one
     */
    public YASSCompiler.YASSCompiledExecutable readCompiledApplication(String path) {
        try {
            return YASSCompiler.readExecutable(path, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs a compiled executable.
     *
     * @return what its main returns
     */
    public ZPEType runApplication(String path, ZPEType[] params, String passcode) throws IOException, PasswordException, NoEntryPointException, NonExecutableFileException, BreakPointHalt, ZPERuntimeException, ExitHalt {
        YASSCompiler.YASSCompiledExecutable exe = openCompiledFile(path, passcode);
        // Checks the whole function map, so a main defined by earlier code in this runtime also
        // counts.
        if (!hasEntryPoint()) {
            throw new NoEntryPointException("The compiled file " + path + " has no main or start function.");
        }
        try {
            // runProgram defines the file's functions again, which replaces them with the same
            // definitions.
            return runProgram(exe.code, params);
        } catch (CompileException e) {
            throw new ZPERuntimeException(e.getMessage());
        }
    }

    private ZPEType statement(IAST s) throws ZPEException {
        switch (s.type) {
            // The value is evaluated before the target, so a container and key on the left are
            // evaluated after the right side.
            case ASSIGN -> assign(s.left, evaluate(s.right));
            case IF -> {
                if (isTrue(evaluate(s.left))) {
                    block(s.middle);
                } else {
                    block(s.right);
                }
            }
            case WHILE -> {
                // Also tests returning, so a return inside the body ends the loop instead of
                // evaluating the condition again.
                while (!returning && isTrue(evaluate(s.left))) {
                    block(s.middle);
                }
            }
            case FOR_EACH -> {
                ZPEType items = evaluate(s.left);
                ArrayList<ZPEType> values;
                if (items instanceof ZPEList l) {
                    // A copy is iterated, so the body may change the list without affecting the
                    // loop. Associative arrays give only their values.
                    values = new ArrayList<>(l);
                } else if (items instanceof ZPEMap m) {
                    values = new ArrayList<>(m.values());
                } else {
                    throw new ZPERuntimeException("for each needs a list or an associative array.");
                }
                for (ZPEType v : values) {
                    if (returning) {
                        break;
                    }
                    // The loop variable is written into the current frame and keeps its last value
                    // after the loop.
                    currentFrame().variables.put(s.id, v);
                    block(s.middle);
                }
            }
            case RETURN -> {
                // A bare return leaves null as the result.
                returnValue = s.left == null ? null : evaluate(s.left);
                returning = true;
            }
            case BREAKPOINT -> {
                // The stack is copied, because the frames are popped as the halt unwinds through
                // callFunction and reset.
                breakpointStack = new ArrayList<>(stack);
                throw new BreakPointHalt("Breakpoint reached in " + currentFrame().function.name + ".");
            }
            default -> {
                return evaluate(s);
            }
        }
        return null;
    }

    private void block(IAST first) throws ZPEException {
        // The next field links statements within one block, and the returning check stops the
        // block right after a return.
        for (IAST s = first; s != null && !returning; s = s.next) {
            statement(s);
        }
    }

    private Frame currentFrame() {
        return stack.get(stack.size() - 1);
    }

    private ZPEType evaluate(IAST e) throws ZPEException {
        switch (e.type) {
            case INT, DOUBLE -> {
                // Integers are also parsed as doubles, so every number is a double.
                return new ZPENumber(Double.parseDouble(e.id));
            }
            case STRING -> {
                return new ZPEString(e.id);
            }
            case TRUE, FALSE -> {
                return new ZPEBoolean(e.type == TRUE);
            }
            case NULL -> {
                return null;
            }
            case VAR -> {
                return variable(e.id);
            }
            case LIST -> {
                ZPEList l = new ZPEList();
                for (IAST p : e.parameters) {
                    l.add(evaluate(p));
                }
                return l;
            }
            case MAP -> {
                ZPEMap m = new ZPEMap();
                // Parameters alternate key, value; with an odd count the last key is dropped, so 3
                // parameters give one entry.
                for (int i = 0; i + 1 < e.parameters.size(); i += 2) {
                    m.put(evaluate(e.parameters.get(i)), evaluate(e.parameters.get(i + 1)));
                }
                return m;
            }
            case CALL -> {
                return call(e.id, arguments(e));
            }
            case NEW -> {
                return create(e.id);
            }
            case AND -> {
                // Java's && and || short-circuit, so the right operand is not evaluated when the
                // left decides the result.
                return new ZPEBoolean(isTrue(evaluate(e.left)) && isTrue(evaluate(e.right)));
            }
            case OR -> {
                return new ZPEBoolean(isTrue(evaluate(e.left)) || isTrue(evaluate(e.right)));
            }
            case NOT -> {
                return new ZPEBoolean(!isTrue(evaluate(e.left)));
            }
            case NEGATE -> {
                return new ZPENumber(-number(evaluate(e.left), "-"));
            }
            case INDEX -> {
                return index(evaluate(e.left), evaluate(e.right));
            }
            case PROPERTY -> {
                // object() makes sure the left side is an object before the property is read.
                return object(evaluate(e.left), e.id).getProperty(e.id);
            }
            case METHOD_CALL -> {
                return method(object(evaluate(e.left), e.id), e.id, arguments(e));
            }
            default -> {
                // Binary operators evaluate both operands, left first, even when the operator then
                // fails.
                return operator(e.type, e.id, evaluate(e.left), evaluate(e.right));
            }
        }
    }

    private ZPEList arguments(IAST e) throws ZPEException {
        ZPEList args = new ZPEList();
        for (IAST p : e.parameters) {
            args.add(evaluate(p));
        }
        return args;
    }

    private ZPEType variable(String name) throws ZPERuntimeException {
        Frame f = currentFrame();
        // Only the current frame and the globals are searched, so a function cannot see its
        // caller's locals.
        if (f.variables.containsKey(name)) {
            return f.variables.get(name);
        }
        if (stack.get(0).variables.containsKey(name)) {
            return stack.get(0).variables.get(name);
        }
        if (RunningInstance.ALLOW_UNBOUND_VARIABLES) {
            return new Undefined();
        }
        throw new ZPERuntimeException("The variable " + name + " has not been set.");
    }

    private void assign(IAST target, ZPEType value) throws ZPEException {
        if (target.type == VAR) {
            // Writes only to the current frame, so inside a function assigning a global's name
            // creates a local that hides it.
            currentFrame().variables.put(target.id, value);
        } else if (target.type == PROPERTY) {
            object(evaluate(target.left), target.id).setProperty(target.id, value);
        } else {
            ZPEType container = evaluate(target.left);
            ZPEType key = evaluate(target.right);
            if (container instanceof ZPEMap m) {
                m.put(key, value);
            } else if (container instanceof ZPEList l) {
                int i = position(key);
                // With a list of 3 and zero-based indexes, index 3 appends; under OPTION_BASE_1
                // index 4 appends. Any other out-of-range index is silently ignored when
                // INDEX_SAFETY is set.
                if (i == l.size()) {
                    l.add(value);
                } else if (i >= 0 && i < l.size()) {
                    l.set(i, value);
                } else if (!RunningInstance.INDEX_SAFETY) {
                    throw new ZPERuntimeException("The index " + key + " is out of range.");
                }
            } else {
                throw new ZPERuntimeException("Only lists and associative arrays can be indexed.");
            }
        }
    }

    /**
     * The zero-based position an index value stands for, following OPTION_BASE_1.
     */
    private int position(ZPEType index) throws ZPERuntimeException {
        // The cast truncates toward zero, so 2.7 becomes 2, and under OPTION_BASE_1 index 1
        // becomes 0.
        return (int) number(index, "[]") - (RunningInstance.OPTION_BASE_1 ? 1 : 0);
    }

    private ZPEType index(ZPEType container, ZPEType key) throws ZPERuntimeException {
        if (container instanceof ZPEMap m) {
            // Maps are indexed by the key value itself, with no base conversion.
            return m.get(key);
        }
        int i = position(key);
        if (container instanceof ZPEList l) {
            if (i >= 0 && i < l.size()) {
                return l.get(i);
            }
        } else if (container instanceof ZPEString s) {
            if (i >= 0 && i < s.toString().length()) {
                // Text yields a one-character string.
                return new ZPEString("" + s.toString().charAt(i));
            }
        } else {
            throw new ZPERuntimeException("Only lists, text and associative arrays can be indexed.");
        }
        // With INDEX_SAFETY, an out-of-range read gives null instead of an error.
        if (RunningInstance.INDEX_SAFETY) {
            return null;
        }
        throw new ZPERuntimeException("The index " + key + " is out of range.");
    }

    private ZPEObject object(ZPEType value, String member) throws ZPERuntimeException {
        if (value instanceof ZPEObject o) {
            return o;
        }
        throw new ZPERuntimeException("Cannot use ->" + member + " on a value that is not an object.");
    }

    private ZPEType method(ZPEObject o, String name, ZPEList args) throws ZPEException {
        // Only ZPEStructure objects carry native methods, so any other object always fails here.
        ZPEObjectNativeMethod m = o instanceof ZPEStructure s ? s.nativeMethods.get(name) : null;
        if (m == null) {
            throw new ZPERuntimeException("The object " + o.getName() + " has no method " + name + ".");
        }
        if (m.getRequiredPermissionLevel() > permissionLevel) {
            throw new ZPERuntimeException("The method " + name + " needs permission level " + m.getRequiredPermissionLevel() + ".");
        }
        BinarySearchTree<String, ZPEType> parameters = new BinarySearchTree<>();
        String[] names = m.getParameterNames();
        // Arguments are matched to parameter names by position; extra arguments are dropped and
        // missing ones are left out of the tree.
        for (int i = 0; i < names.length && i < args.size(); i++) {
            parameters.put(names[i], args.get(i));
        }
        return m.MainMethod(parameters, o);
    }

    private ZPEType create(String name) throws ZPERuntimeException {
        Class<? extends ZPEStructure> c = RunningInstance.BUILT_IN_STRUCTURES.get(name);
        if (c == null) {
            throw new ZPERuntimeException("There is no structure called " + name + ".");
        }
        if (Arrays.asList(RunningInstance.DISABLED_OBJECTS).contains(name)) {
            throw new ZPERuntimeException("The object " + name + " has been disabled.");
        }
        try {
            // Each structure class needs a public (ZPERuntimeEnvironment, ZPEPropertyWrapper)
            // constructor; the parent is passed as null.
            return c.getConstructor(ZPERuntimeEnvironment.class, ZPEPropertyWrapper.class).newInstance(this, null);
        } catch (ReflectiveOperationException e) {
            throw new ZPERuntimeException("The object " + name + " could not be created.");
        }
    }

    /**
     * Calls a function by name: a user function, a built-in, then a plug-in function.
     */
    private ZPEType call(String name, ZPEList args) throws ZPEException {
        ZPEFunction f = globalFunction.functionMap.get(name);
        if (f != null) {
            return callFunction(f, args);
        }
        Class<? extends solnotra.zpe.interfaces.ZPEInternalFunction> builtIn = YASSPredefinedFunctions.getInternalMethod(name);
        if (builtIn != null) {
            return YASSPredefinedFunctions.mainMethod(builtIn, args.toArray(new ZPEType[0]), this);
        }
        ZPECustomFunction custom = ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(name);
        if (custom != null) {
            // The disabled list and the permission level are checked here for plug-in functions
            // only.
            if (Arrays.asList(RunningInstance.DISABLED_COMMANDS).contains(name)) {
                throw new ZPERuntimeException("The function " + name + " has been disabled.");
            }
            if (custom.getRequiredPermissionLevel() > permissionLevel) {
                throw new ZPERuntimeException("The function " + name + " needs permission level " + custom.getRequiredPermissionLevel() + ".");
            }
            return custom.MainMethod(args.toArray(new ZPEType[0]), this);
        }
        throw new ZPERuntimeException("The function " + name + " does not exist.");
    }

    private ZPEType callFunction(ZPEFunction f, ZPEList args) throws ZPEException {
        Frame frame = new Frame(f);
        for (int i = 0; i < f.parameterNames.size(); i++) {
            // Missing arguments become null and extra ones are ignored.
            frame.variables.put(f.parameterNames.get(i), i < args.size() ? args.get(i) : null);
        }
        stack.add(frame);
        try {
            block(f.body);
            // Java evaluates returnValue before the finally block clears it, so the value survives
            // the reset.
            return returnValue;
        } catch (StackOverflowError e) {
            throw new ZPERuntimeException("Stack overflow in " + f.name + ".");
        } finally {
            // Clearing the flag lets the caller go on running its own statements after the call.
            returning = false;
            returnValue = null;
            stack.remove(stack.size() - 1);
        }
    }

    static boolean isTrue(ZPEType v) {
        if (v instanceof ZPEBoolean b) {
            return b.getValue();
        } else if (v instanceof ZPENumber n) {
            return n.doubleValue() != 0;
        } else if (v instanceof ZPEString s) {
            return !s.toString().isEmpty();
        } else if (v instanceof ZPEList l) {
            return !l.isEmpty();
        } else if (v instanceof ZPEMap m) {
            return !m.isEmpty();
        }
        // For example, 0, "", an empty list or map, null and Undefined are false, and any other
        // value is true.
        return v != null && !(v instanceof Undefined);
    }

    private static double number(ZPEType v, String operator) throws ZPERuntimeException {
        if (v instanceof ZPENumber n) {
            return n.doubleValue();
        }
        throw new ZPERuntimeException("The operator " + operator + " needs a number but was given " + (v == null ? "null" : "'" + v + "'") + ".");
    }

    static ZPEType operator(int type, String op, ZPEType a, ZPEType b) throws ZPERuntimeException {
        switch (type) {
            case PLUS -> {
                // Either operand being text makes this concatenation, built from each operand's
                // toString or "null".
                if (a instanceof ZPEString || b instanceof ZPEString) {
                    return new ZPEString(a + "" + b);
                }
                return new ZPENumber(number(a, op) + number(b, op));
            }
            case MINUS -> {
                return new ZPENumber(number(a, op) - number(b, op));
            }
            case MULTIPLY -> {
                return new ZPENumber(number(a, op) * number(b, op));
            }
            case DIVIDE, MODULO -> {
                double d = number(b, op);
                // A zero divisor is refused for both / and %.
                if (d == 0) {
                    throw new ZPERuntimeException("Division by zero.");
                }
                return new ZPENumber(type == DIVIDE ? number(a, op) / d : number(a, op) % d);
            }
            case EQUALS -> {
                // Relies on the types' equals, and null equals null.
                return new ZPEBoolean(Objects.equals(a, b));
            }
            case NOT_EQUALS -> {
                return new ZPEBoolean(!Objects.equals(a, b));
            }
            default -> {
                int c;
                // Two strings compare by Java's compareTo; any other pair must both be numbers.
                if (a instanceof ZPEString && b instanceof ZPEString) {
                    c = a.toString().compareTo(b.toString());
                } else {
                    c = Double.compare(number(a, op), number(b, op));
                }
                // Any type code other than LESS, GREATER or LESS_EQUAL is treated as >=.
                return new ZPEBoolean(type == LESS ? c < 0 : type == GREATER ? c > 0 : type == LESS_EQUAL ? c <= 0 : c >= 0);
            }
        }
    }

    /**
     * The byte codes of the words of the code.
     */
    public byte[] parseToBytes(String code) {
        ArrayList<Byte> symbols = new ZenithParsingEngine(code, RunningInstance.CASE_INSENSITIVE, new YASSByteCodes()).getSymbols();
        // The boxed symbols are copied one by one into a primitive array.
        byte[] out = new byte[symbols.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = symbols.get(i);
        }
        return out;
    }

    /**
     * Prints the compiled tree of the code, one node a line, children indented.
     */
    public void printCodeTree(String code) throws CompileException, ZPERuntimeException {
        printTree(compileCode(code), 0, new YASSByteCodes());
    }

    private static void printTree(IAST n, int depth, YASSByteCodes codes) {
        for (; n != null; n = n.next) {
            // Each node prints its type name and id, then its parameters and left, middle and
            // right children one level deeper.
            ZPE.print(RunningInstance.TAB.repeat(depth) + codes.symbolToString(n.type) + (n.id == null ? "" : " " + n.id));
            for (IAST p : n.parameters) {
                printTree(p, depth + 1, codes);
            }
            printTree(n.left, depth + 1, codes);
            printTree(n.middle, depth + 1, codes);
            printTree(n.right, depth + 1, codes);
        }
    }
}
