/*
 * Prints documentation for one named function to the console and lists every built-in function,
 * alias and imported native command. getManualEntry looks the name up in three places in turn.
 * First it checks the environment's internal functions, which are either a class implementing
 * ZPEInternalFunction described through static YASSPredefinedFunctions helpers, or a
 * ZPECustomFunction instance queried directly. Next it checks user-defined functions in the
 * environment's global function map, and otherwise it reports that no entry exists.
 * translateReturnTypeToString supplies the type word shown after each header. printCommands starts
 * up a fresh runtime environment before reading the shared function tables.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPEInternalFunction;

import java.util.HashMap;

/**
 * A class for searching the documentation library for entries and printing known functions
 */
class Manual {

    /**
     * Maps a return-type byte code to the word printed after a manual header; any code without a
     * case here prints as "mixed".
     */
    static String translateReturnTypeToString(byte type){
        switch (type){
            case YASSByteCodes.STRING_TYPE:
                return "string";
            case YASSByteCodes.NUMBER_TYPE:
                return "number";
            case YASSByteCodes.BOOLEAN_TYPE:
                return "boolean";
            case YASSByteCodes.LIST_TYPE:
                return "list";
            case YASSByteCodes.MAP_TYPE:
                return "associative_array";
            case YASSByteCodes.FUNCTION_TYPE:
                return "function";
            case YASSByteCodes.NULL:
                return "null";
            default:
                return "mixed";
        }
    }

    /**
     * Gets the manual entry for a entry with a specific name.
     * <p>
     * Can also be used to show the documentation of custom functions
     */
    public static void getManualEntry(String entry) {
        // Builds a throwaway environment, passing 5 to its constructor, so callers without an
        // environment can still query the function tables.
        getManualEntry(new ZPERuntimeEnvironment(5), entry);
    }

    public static void getManualEntry(ZPERuntimeEnvironment environment, String entry) {

        // The result may be a Class or an object instance, hence the two instanceof branches
        // below; null moves the search on to user-defined functions.
        Object target = environment.getInternalFunction(entry);
        if (target != null) {
            // The isAssignableFrom test is what makes the unchecked cast on the next line hold.
            if ((target instanceof Class<?>) && ZPEInternalFunction.class.isAssignableFrom((Class<?>) target)) {

                Class<? extends ZPEInternalFunction> function = (Class<? extends ZPEInternalFunction>) target;
                String alias = YASSPredefinedFunctions.internalAliases.get(entry);
                // The alias line appears only when the entry itself is a key in internalAliases,
                // and alias then names the function it resolves to.
                if (YASSPredefinedFunctions.internalAliases.containsKey(entry)) {
                    ZPE.print(ZPEHelperFunctions.setConsoleEffectToCyan(entry + " is an internal alias for " + alias + ": "));
                }
                // Prints the header and return type joined by " => ", so a function with
                // STRING_TYPE ends its header line with "=> string".
                ZPE.print(ZPEHelperFunctions.setConsoleEffectToYellow(YASSPredefinedFunctions.getManualHeader(function) + " => " + translateReturnTypeToString(YASSPredefinedFunctions.getReturnType(function))));
                ZPE.print(YASSPredefinedFunctions.getManualEntry(function));

                ZPE.print();

                // A required level of 0 is shown as "none"; any other value is shown as the
                // number.
                int per = YASSPredefinedFunctions.requiredPermissionLevels(function);
                if (per == 0) {
                    System.out.println(ZPEHelperFunctions.setConsoleEffectToGreen("Minimum permission level: none"));
                } else {
                    ZPE.print(ZPEHelperFunctions.setConsoleEffectToGreen("Minimum permission level: " + per));
                }
                // Only mode 1 is reported as not overwritable; every other mode prints "Yes".
                ZPE.print(ZPEHelperFunctions.setConsoleEffectToGreen("Can be overwritten: " + (YASSPredefinedFunctions.getMode(function) == 1 ? "No" : "Yes")));
                ZPE.print(ZPEHelperFunctions.setConsoleEffectToGreen("Function version " + YASSPredefinedFunctions.getVersion(function)));

                ZPE.print();
            } else if (target instanceof ZPECustomFunction) {

                ZPECustomFunction function = (ZPECustomFunction) target;

                String alias = YASSPredefinedFunctions.internalAliases.get(entry);
                if (YASSPredefinedFunctions.internalAliases.containsKey(entry)) {
                    ZPE.print(ZPEHelperFunctions.setConsoleEffectToGreen(entry + " is an internal aliase for " + alias + ": "));
                }

                // Custom functions are described through their own instance methods, not the
                // static class helpers, and use " -> " between header and type.
                ZPE.print(ZPEHelperFunctions.setConsoleEffectToGreen(function.getManualHeader() + " -> " + translateReturnTypeToString(function.getReturnType())));
                ZPE.print(function.getManualEntry());
                int per = function.getRequiredPermissionLevel();
                if (per == 0) {
                    ZPE.print("Minimum permission level: none");
                } else {
                    ZPE.print("Minimum permission level: " + per);
                }
            }
        } else if (environment.globalFunction.functionMap.containsKey(entry)) {
            target = environment.globalFunction.functionMap.get(entry);

            ZPEFunction function = (ZPEFunction) target;

            StringBuilder params = new StringBuilder();
            // Joins names with ", " and no trailing separator: parameters a, b, c give "a, b, c",
            // and no parameters give an empty string, so the header reads "name ()".
            for (int i = 0; i < function.parameterNames.size(); i++){
                String param = function.parameterNames.get(i);
                if (i == function.parameterNames.size() - 1){
                    params.append(param);
                }
                else{
                    params.append(param).append(", ");
                }
            }

            // A function with null documentation prints nothing at all, not even the "No manual
            // entry found." message.
            if (function.documentation != null){
                HashMap<String, String> documentation = (HashMap<String, String>)function.documentation;
                for (String s : documentation.keySet()){
                    String doc = documentation.get(s);

                    // The raw value is printed with an @ prefix before any quotes are removed.
                    ZPE.print("@" + doc);

                    // Strips one pair of surrounding double quotes, so the stored value "Adds two"
                    // (with quotes) prints as Adds two.
                    if (doc.startsWith("\"") && doc.endsWith("\"")){
                        doc = doc.substring(1, doc.length() - 1);
                    }
                    // The name and parameter header is printed again for each documentation key.
                    ZPE.print(ZPEHelperFunctions.setConsoleEffectToGreen(entry + " (" + params + ")"));
                    ZPE.print(ZPEHelperFunctions.setConsoleEffectToGreen(doc));
                }
            }
        }
        else {
            ZPE.print("No manual entry found.");
        }
    }

    /**
     * Prints all the built in functions
     */
    public static void printCommands() {
        // Startup must finish before the tables are read; a ZPERuntimeException is rethrown
        // unchecked, so nothing is printed in that case.
        ZPERuntimeEnvironment z = new ZPERuntimeEnvironment();

        try {
            z.runStartup();
        } catch (ZPERuntimeException e) {
            throw new RuntimeException(e);
        }

        ZPE.print("");
        ZPE.print("ZPE aliases");
        ZPE.print("");
        for (String s : YASSPredefinedFunctions.internalAliases.keySet()) {
            ZPE.print("  " + s + " => " + YASSPredefinedFunctions.internalAliases.get(s) + ";");
        }
        ZPE.print("");
        ZPE.print("");
        // The count comes from the shared RunningInstance.BUILT_IN_COMMANDS field, which starts as
        // null there.
        ZPE.print("ZPE functions (" + RunningInstance.BUILT_IN_COMMANDS.getCommandCount() + " available):");
        ZPE.print("");

        // Starting from the empty string makes the first function print a category heading, unless
        // its category is itself empty.
        String lastCategory = "";

        for (String s : YASSPredefinedFunctions.getCommands()) {
            Class<? extends ZPEInternalFunction> func = YASSPredefinedFunctions.getInternalMethod(s);
            String permission_level = "" + YASSPredefinedFunctions.requiredPermissionLevels(func);

            // A heading is printed each time a function's category differs from the previous
            // function's, so grouping depends on the order getCommands returns.
            if(!lastCategory.equals(YASSPredefinedFunctions.getCategory(func))){
                lastCategory = YASSPredefinedFunctions.getCategory(func);
                System.out.println();
                System.out.println("  " + lastCategory + " functions");
                System.out.println();
            }

            // Drops "name " from the header so the name is not printed twice; a header "print
            // (string s)" for print becomes "(string s)" and prints as "    print(string s)".
            String h = YASSPredefinedFunctions.getManualHeader(func).replace(s + " ", "");
            ZPE.print("    " + s + h);
        }
        ZPE.print("");
        ZPE.print("");
        ZPE.print("Imported native functions");
        ZPE.print("");
        // Natively imported commands are listed by name only, with no header or permission
        // details.
        for (String s : ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.keySet()) {
            ZPE.print("  " + s);
        }
        ZPE.print("");
        ZPE.print("");
    }
}
