package solnotra;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * General purpose helpers for files, text, numbers and the platform.
 */
public class HelperFunctions {

    /**
     * Thrown by generateArgumentMap when an argument list cannot be turned into a map.
     */
    public static class NoArgumentValueProvided extends Exception {

        /**
         * @param message what was wrong with the arguments
         */
        public NoArgumentValueProvided(String message) {
            super(message);
        }
    }

    /**
     * Reads a whole file as UTF-8 text.
     *
     * @param path the file
     * @return its contents
     * @throws IOException when it cannot be read
     */
    public static String readFileAsString(String path) throws IOException {
        // Delegates so both overloads decode the same way; bytes that are not valid in the charset
        // make Files.readString throw instead of being replaced.
        return readFileAsString(path, "UTF-8");
    }

    /**
     * Reads a whole file as text in the given encoding.
     *
     * @param path     the file
     * @param encoding a charset name such as "utf-8"
     * @return its contents
     * @throws IOException when it cannot be read
     */
    public static String readFileAsString(String path, String encoding) throws IOException {
        // An unknown or illegal charset name makes Charset.forName throw an unchecked exception,
        // not IOException.
        return Files.readString(Path.of(path), Charset.forName(encoding));
    }

    /**
     * Loads a properties file.
     *
     * @param path the file
     * @return the properties in it
     * @throws IOException when it cannot be read
     */
    public static Properties readProperties(String path) throws IOException {
        Properties p = new Properties();
        // Try-with-resources closes the stream even when load fails; Properties.load reads the
        // bytes as ISO 8859-1 with backslash escapes.
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return p;
    }

    /**
     * Stores properties in a file.
     *
     * @param p       the properties
     * @param path    the file
     * @param comment the comment line written at the top
     * @throws IOException when it cannot be written
     */
    public static void saveProperties(Properties p, String path, String comment) throws IOException {
        // FileOutputStream truncates or creates the file before store runs, so the old contents
        // are gone even if writing then fails.
        try (OutputStream out = new FileOutputStream(path)) {
            p.store(out, comment);
        }
    }

    /**
     * Writes text to a file as UTF-8.
     *
     * @param path    the file
     * @param content the text
     * @param append  true to add to the end, false to replace the contents
     * @throws IOException when it cannot be written
     */
    public static void writeFile(String path, String content, boolean append) throws IOException {
        // CREATE makes a missing file. Exactly one of APPEND or TRUNCATE_EXISTING is passed,
        // because Files rejects the two together.
        Files.writeString(Path.of(path), content, StandardOpenOption.CREATE,
                append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * Reads a text resource from the class path.
     *
     * @param path the resource, such as "/files/logo.txt"
     * @return its UTF-8 text
     * @throws IOException when it does not exist or cannot be read
     */
    public static String getResource(String path) throws IOException {
        // A name without a leading "/" is resolved relative to this class's package, solnotra; a
        // leading "/" makes it absolute on the class path.
        try (InputStream in = HelperFunctions.class.getResourceAsStream(path)) {
            // A missing resource gives null, not an exception, so it is turned into an IOException
            // here.
            if (in == null) {
                throw new IOException("Resource not found: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Converts text to a whole number, cutting off any fraction.
     *
     * @param s the text
     * @return the number, or 0 when the text is not numeric
     */
    public static int stringToInteger(String s) {
        // The cast cuts toward zero: "2.9" gives 2 and "-2.9" gives -2. Values beyond the int
        // range become Integer.MAX_VALUE or Integer.MIN_VALUE.
        return (int) stringToDouble(s);
    }

    /**
     * Converts text to a number.
     *
     * @param s the text
     * @return the number, or 0 when the text is not numeric
     */
    public static double stringToDouble(String s) {
        // The check keeps parseDouble from throwing. Text that parseDouble would accept but the
        // pattern does not, such as "1e5" or "NaN", gives 0.
        return isNumeric(s) ? Double.parseDouble(s.trim()) : 0;
    }

    /**
     * Tells whether text is a decimal number such as "-3" or "2.5".
     *
     * @param s the text (may be null)
     * @return true when it is
     */
    public static boolean isNumeric(String s) {
        // Accepts "5", "5.", ".5" and "+1.25". Rejects "", ".", exponents and group separators.
        // Whitespace around the number is ignored, which matches the trim in stringToDouble.
        return s != null && s.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /**
     * @return true on Windows
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * @return true on macOS
     */
    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    /**
     * @return true on Linux, BSD, Solaris, AIX and similar systems
     */
    public static boolean isUnix() {
        String os = System.getProperty("os.name").toLowerCase();
        return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("bsd") || os.contains("sunos");
    }

    /**
     * Maps every argument that starts with "-" to the argument after it, or to null when there is
     * none or the next one also starts with "-". A lone "-" is a value, not a flag.
     *
     * @param args the command line
     * @return the map
     * @throws NoArgumentValueProvided when an argument is null
     */
    public static HashMap<String, String> generateArgumentMap(String[] args) throws NoArgumentValueProvided {
        // Example: {"-o", "out.txt", "-v", "-n", "-5"} gives -o=out.txt, -v=null, -n=null and
        // -5=null. Negative numbers are read as flags. A repeated flag keeps its last value.
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            // The null test comes before startsWith so a null entry is reported instead of raising
            // NullPointerException.
            if (args[i] == null) {
                throw new NoArgumentValueProvided("Argument " + (i + 1) + " has no value.");
            }
            if (args[i].startsWith("-") && args[i].length() > 1) {
                String next = i + 1 < args.length ? args[i + 1] : null;
                map.put(args[i], next == null || next.startsWith("-") && next.length() > 1 ? null : next);
            }
        }
        return map;
    }

    /**
     * Prints empty lines to standard output.
     *
     * @param n how many
     */
    public static void printBlankLines(int n) {
        // Zero or a negative count prints nothing.
        for (int i = 0; i < n; i++) {
            System.out.println();
        }
    }

    /**
     * @param bytes the bytes
     * @return two upper case hexadecimal digits per byte
     */
    public static String getHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter adds 256 to a negative byte, so (byte) -1 prints as "FF" and every byte
            // takes exactly two digits.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * @param path a file
     * @return the SHA-1 of its contents in hexadecimal
     * @throws IOException              when it cannot be read
     * @throws NoSuchAlgorithmException when SHA-1 is not available
     */
    public static String sha1(String path) throws IOException, NoSuchAlgorithmException {
        // Reads the whole file into memory. The result is always 40 hexadecimal digits.
        return getHexString(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Path.of(path))));
    }

    /**
     * Fetches the text at an http or https address.
     *
     * @param url the address
     * @return the body of the response
     * @throws IOException when it cannot be fetched
     */
    public static String readString(String url) throws IOException {
        try {
            // A new client is built on every call. NORMAL follows redirects, except from https to
            // http.
            HttpResponse<String> r = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            // Any status below 400 returns the body, including a redirect that was not followed.
            if (r.statusCode() >= 400) {
                throw new IOException("HTTP " + r.statusCode() + " from " + url);
            }
            return r.body();
        } catch (InterruptedException | IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Serialises an object with Java serialisation.
     *
     * @param o a Serializable object
     * @return its bytes
     * @throws IOException when it cannot be serialised
     */
    public static byte[] toByteArray(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream flushes its buffered block data. Reading the bytes before
        // the close could give an incomplete stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    /**
     * @param text   the date as text
     * @param format a SimpleDateFormat pattern
     * @return the date
     * @throws ParseException when the text does not match
     */
    public static Date stringToDate(String text, String format) throws ParseException {
        // SimpleDateFormat is not thread safe, so each call makes its own. Non-lenient parsing
        // rejects out-of-range fields such as a 13th month instead of rolling them over. parse
        // only needs a matching prefix, so trailing text is ignored.
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        return f.parse(text);
    }

    /**
     * Sends everything printed to System.out to the end of a text area from now on.
     *
     * @param area the text area
     */
    public static void redirectSystemOutput(JTextArea area) {
        OutputStream out = new OutputStream() {
            // Bytes are gathered up to a newline so that multi-byte UTF-8 characters are decoded
            // whole, not split between two appends.
            private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                pending.write(b);
                if (b == '\n') {
                    flush();
                }
            }

            @Override
            public synchronized void flush() {
                if (pending.size() == 0) {
                    return;
                }
                // The text is taken into a local before the reset; the later event-thread append
                // must not see the buffer after it is cleared.
                String text = pending.toString(StandardCharsets.UTF_8);
                pending.reset();
                // Swing components are updated only on the event dispatch thread, whatever thread
                // printed.
                SwingUtilities.invokeLater(() -> area.append(text));
            }
        };
        // This replaces System.out for the whole JVM. Text printed without a newline stays pending
        // until a later newline or an explicit flush.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }
}
