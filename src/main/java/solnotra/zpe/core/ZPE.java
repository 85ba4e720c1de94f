package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.ZPERuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Console output, the log, console input and the version of this build.
 */
public class ZPE {

    /**
     * The build number used when the build information resource is missing.
     */
    private static final String DEFAULT_BUILD = "1";

    /**
     * The contents of /files/build.properties (number, time), filled in by Maven.
     */
    private static Properties build;

    /**
     * Prints a line to standard output.
     *
     * @param message the text
     */
    public static void print(String message) {
        System.out.println(message);
    }

    /**
     * Prints an empty line to standard output.
     */
    public static void print() {
        System.out.println();
    }

    /**
     * Prints an error to standard error when ERROR_LEVEL is 1 or more.
     *
     * @param message the error
     */
    public static void printError(String message) {
        // At level 0 errors are dropped; nothing is printed or logged here.
        if (RunningInstance.ERROR_LEVEL >= 1) {
            System.err.println(message);
        }
    }

    /**
     * Prints a warning to standard error when ERROR_LEVEL is 2 or more; from level 3 on the warning
     * is also thrown.
     *
     * @param message the warning
     * @throws ZPERuntimeException when ERROR_LEVEL is 3 or more
     */
    public static void printWarning(String message) throws ZPERuntimeException {
        if (RunningInstance.ERROR_LEVEL >= 2) {
            System.err.println(message);
        }
        // The warning is printed before the check, so at level 3 it shows on standard error and is
        // also thrown.
        if (RunningInstance.ERROR_LEVEL >= 3) {
            throw new ZPERuntimeException(message);
        }
    }

    /**
     * Appends a time-stamped line to ~/zpe/log.txt (only when ~/zpe exists).
     *
     * @param message the text to log
     */
    public static void log(String message) {
        // The log never creates ~/zpe; without it the message is dropped without a word.
        // INSTALL_PATH is joined straight to "log.txt", so it has to end with a separator.
        if (!new File(RunningInstance.INSTALL_PATH).isDirectory()) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        try {
            // Opened for appending, one line per call, with the platform's line end.
            HelperFunctions.writeFile(RunningInstance.INSTALL_PATH + "log.txt", time + " " + message + System.lineSeparator(), true);
        } catch (IOException e) {
            System.err.println("Could not write to the log: " + e.getMessage());
        }
    }

    /**
     * True once readLine has reached the end of the input.
     */
    static boolean inputEnded = false;

    /**
     * Reads one line from standard input, one byte at a time so nothing after the line is consumed.
     *
     * @return the line without its line end, or "" at the end of the input
     */
    public static String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            // System.in is read directly, byte by byte: a buffered reader would take bytes past
            // the newline that later reads of System.in then could not see.
            while ((b = System.in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            // True only when the stream ran out; a newline leaves it false. An IOException returns
            // before this and leaves it as it was.
            inputEnded = b == -1;
        } catch (IOException e) {
            return "";
        }
        // The bytes are decoded once, at the end, so a UTF-8 character split across bytes stays
        // whole.
        String s = line.toString(StandardCharsets.UTF_8);
        // Only one trailing "\r" is dropped, so a CRLF line "abc\r\n" gives "abc".
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Prints a prompt, then reads one line from standard input.
     *
     * @param prompt the question
     * @return the line, or "" at the end of the input
     */
    public static String readLine(String prompt) {
        print(prompt);
        return readLine();
    }

    /**
     * @return the build number of this jar as a whole number in text
     */
    public static String getBuildVersion() {
        return buildProperty("number", DEFAULT_BUILD);
    }

    /**
     * @return the name of this version
     */
    public static String getVersionName() {
        return "Goodramgate";
    }

    /**
     * @return the number of this version
     */
    public static String getVersionNumber() {
        return "1.13.6";
    }

    /**
     * @return the release month of this version
     */
    public static String getVersionDate() {
        return "May 2025";
    }

    /**
     * @return the date this build was made, yyyy-MM-dd
     */
    public static String getBuildDate() {
        // buildTime always has a "T" between date and time, so both halves exist.
        return buildTime().split("T")[0];
    }

    /**
     * @return the time of day this build was made, HH:mm
     */
    public static String getBuildTime() {
        return buildTime().split("T")[1];
    }

    /**
     * @return the build's time stamp, yyyy-MM-dd'T'HH:mm (the class file's time when not built by Maven)
     */
    private static String buildTime() {
        String t = buildProperty("time", "");
        // The time is used only when it has this exact shape; anything else, such as an empty
        // value, falls back to the jar's time.
        if (t.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d")) {
            return t;
        }
        // lastModified gives 0 for a missing file, so the fallback is then the start of the epoch
        // in the local time zone.
        long modified = 0;
        try {
            modified = new File(RunningInstance.getJarExecPath()).lastModified();
        } catch (SecurityException e) {
            // keep 0
        }
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(modified));
    }

    /**
     * @param key      a key of /files/build.properties
     * @param fallback used when the key or the resource is missing
     * @return the value
     */
    private static synchronized String buildProperty(String key, String fallback) {
        // The resource is read at most once. When it is missing, the empty Properties stays, it is
        // not read again, and every key gives its fallback. synchronized keeps two threads from
        // loading it twice.
        if (build == null) {
            build = new Properties();
            try (InputStream in = ZPE.class.getResourceAsStream("/files/build.properties")) {
                if (in != null) {
                    build.load(in);
                }
            } catch (IOException e) {
                // the fallbacks are used
            }
        }
        String v = build.getProperty(key, fallback);
        // A value still starting with "${" is a placeholder Maven did not fill in, so it counts as
        // missing.
        return v.startsWith("${") ? fallback : v;
    }

    /**
     * Opens a console window (-g FILE --console), makes it the console window controller, sends
     * standard output into it and runs the file named after -g there; the arguments after -args
     * are passed to the file. An error is printed into the window, which stays open.
     *
     * @param args the command line arguments
     */
    public static void startConsole(String[] args) {
        javax.swing.JFrame frame = new javax.swing.JFrame("ZPE Console");
        javax.swing.JTextArea area = new javax.swing.JTextArea();
        area.setEditable(false);
        area.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 14));
        frame.add(new javax.swing.JScrollPane(area));
        frame.setSize(700, 450);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        frame.setVisible(true);
        // The frame is made the controller and output is redirected before the program runs, so
        // all of its output goes into the window.
        RunningInstance.CONSOLE_WINDOW_CONTROLLER = frame;
        HelperFunctions.redirectSystemOutput(area);

        String file = null;
        java.util.ArrayList<solnotra.zpe.interfaces.ZPEType> params = new java.util.ArrayList<>();
        // Scanning stops at -args: every argument after it, even a -g, goes to the program. The
        // last -g before -args wins.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-args")) {
                for (int j = i + 1; j < args.length; j++) {
                    params.add(new solnotra.zpe.types.ZPEString(args[j]));
                }
                break;
            }
            if (args[i].equals("-g") && i + 1 < args.length) {
                file = args[i + 1];
            }
        }

        // ExitHalt is caught before Exception so that a program ending itself prints no error.
        try {
            String code = HelperFunctions.readFileAsString(file);
            new ZPERuntimeEnvironment().interpret(code, params.toArray(new solnotra.zpe.interfaces.ZPEType[0]));
        } catch (solnotra.zpe.exceptions.ExitHalt e) {
            // the program ended itself; its output stays on show
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }
}
