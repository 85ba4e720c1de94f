package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.interfaces.ZPEType;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers of the ZPE command line: console colours, random words, install.
 */
public class ZPEHelperFunctions {

    /**
     * One shared generator for every random word.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Wraps text in an ANSI effect when colour output is on.
     *
     * @param code the ANSI code
     * @param text the text
     * @return the text, with the effect when colour is on
     */
    private static String effect(String code, String text) {
        // FORCE_DISABLE_COLOUR wins over USE_COLOR. The closing reset keeps the colour from
        // running into later output, e.g. effect("36", "hi") gives ESC[36mhi ESC[0m.
        if (RunningInstance.USE_COLOR && !RunningInstance.FORCE_DISABLE_COLOUR) {
            return "\u001B[" + code + "m" + text + "\u001B[0m";
        }
        return text;
    }

    /**
     * @param text the text
     * @return the text in cyan when colour is on
     */
    public static String setConsoleEffectToCyan(String text) {
        return effect("36", text);
    }

    /**
     * @param text the text
     * @return the text in yellow when colour is on
     */
    public static String setConsoleEffectToYellow(String text) {
        return effect("33", text);
    }

    /**
     * @param text the text
     * @return the text in green when colour is on
     */
    public static String setConsoleEffectToGreen(String text) {
        return effect("32", text);
    }

    /**
     * @param text the text
     * @return the text in red when colour is on
     */
    public static String setConsoleEffectToRed(String text) {
        return effect("31", text);
    }

    /**
     * @param text the text
     * @return the text in magenta when colour is on
     */
    public static String setConsoleEffectToMagenta(String text) {
        return effect("35", text);
    }

    /**
     * @param text the text
     * @return the text in italics when colour is on
     */
    public static String setConsoleEffectToItalic(String text) {
        return effect("3", text);
    }

    /**
     * @param n the length
     * @return a random word of letters and digits
     */
    public static String generateRandomWord(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // Each of the 62 characters is equally likely. n = 0 gives ""; a negative n makes the
            // StringBuilder constructor throw NegativeArraySizeException.
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * @return true when there is no display
     */
    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * @param s the text
     * @return true for "true", "yes" or "1" in any case
     */
    public static boolean ToBoolean(String s) {
        // null gives false; "1" must match exactly and surrounding spaces make any word false.
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1"));
    }

    /**
     * Copies the running jar into ~/zpe as zpe.jar next to a launcher script (zpe, or zpe.bat on
     * Windows) and says where they are.
     */
    public static void InstallZPE() {
        File jar = new File(RunningInstance.getJarExecPath());
        // When running from a directory of classes rather than a jar there is nothing to copy.
        if (!jar.isFile()) {
            ZPE.printError("ZPE can only be installed from its jar file; it is running from " + jar + ".");
            return;
        }
        boolean windows = HelperFunctions.isWindows();
        String target = RunningInstance.INSTALL_PATH + "zpe.jar";
        File script = new File(RunningInstance.INSTALL_PATH + (windows ? "zpe.bat" : "zpe"));
        try {
            // The directory is created first so the copy has somewhere to go; REPLACE_EXISTING
            // overwrites an earlier install.
            Files.createDirectories(Path.of(RunningInstance.INSTALL_PATH));
            Files.copy(jar.toPath(), Path.of(target), StandardCopyOption.REPLACE_EXISTING);
            if (windows) {
                // The batch script uses CRLF line ends and %* to pass every argument on; the sh
                // script uses "$@" so arguments with spaces stay whole.
                HelperFunctions.writeFile(script.getPath(), "@echo off\r\njava -jar \"" + target + "\" %*\r\n", false);
            } else {
                HelperFunctions.writeFile(script.getPath(), "#!/bin/sh\njava -jar \"" + target + "\" \"$@\"\n", false);
            }
            // Lets the sh script be run directly; the batch script runs without it.
            script.setExecutable(true);
        } catch (IOException e) {
            ZPE.printError("ZPE could not be installed: " + e.getMessage());
            return;
        }
        ZPE.print("ZPE has been installed to " + target + ".");
        ZPE.print("The launcher script is " + script.getPath() + ".");
        ZPE.print("Add " + RunningInstance.INSTALL_PATH + " to your PATH to run \"zpe\" from anywhere.");
    }

    /**
     * A variable's value and the function it belongs to.
     */
    public static class VariableInformation {
        public final ZPEFunction func;
        public final ZPEType value;

        VariableInformation(ZPEFunction func, ZPEType value) {
            this.func = func;
            this.value = value;
        }
    }

    /**
     * Lists the variables of the calls that were running at the last breakpoint (or that are
     * running now), the global ones first.
     */
    public static Map<String, VariableInformation> listAllVariables(ZPERuntimeEnvironment rt) {
        Map<String, VariableInformation> output = new LinkedHashMap<>();
        // After a breakpoint the saved stack is listed rather than the live one.
        ArrayList<ZPERuntimeEnvironment.Frame> frames = rt.breakpointStack != null ? rt.breakpointStack : rt.stack;
        for (ZPERuntimeEnvironment.Frame frame : frames) {
            for (Map.Entry<String, ZPEType> v : frame.variables.entrySet()) {
                // A later frame's variable of the same name replaces the earlier value and
                // function but keeps the earlier position in the LinkedHashMap.
                output.put(v.getKey(), new VariableInformation(frame.function, v.getValue()));
            }
        }
        return output;
    }
}
