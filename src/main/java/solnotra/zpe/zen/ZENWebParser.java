package solnotra.zpe.zen;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.interfaces.ZPEType;

import java.util.HashMap;

/**
 * Produces a web page from a ZEN page: the YASS code between {@code <?yass} and {@code ?>} is run and
 * replaced by what it prints, and the rest is copied as it is.
 */
public class ZENWebParser {

    private static final String OPEN = "<?yass";
    private static final String CLOSE = "?>";

    private final int permissionLevel;
    private final HashMap<String, String> headers = new HashMap<>();

    /**
     * @param permissionLevel the permission level the page's code runs at
     */
    public ZENWebParser(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /**
     * Runs every block of the page in one runtime, in order. A block that fails is replaced by what it
     * printed and its error message, and the next block still runs.
     *
     * @param page      the page
     * @param variables global variables for the code, by name with their $ (such as $_GET)
     * @return the page with each block replaced by its output
     */
    public String parse(String page, HashMap<String, ZPEType> variables) {
        // All blocks share this one runtime, so a variable set in one block can still be read in a
        // later block of the same page.
        ZPERuntimeEnvironment rt = new ZPERuntimeEnvironment(permissionLevel);
        // The runtime gets this parser, which holds the header map that getHeaders returns for the
        // page's set_header calls.
        rt.webParser = this;
        variables.forEach(rt::setGlobalVariable);

        StringBuilder result = new StringBuilder();
        int position = 0;
        int start;
        // The search starts at position, so text already copied is not searched again, and a "?>"
        // found outside a block is copied as it is.
        while ((start = page.indexOf(OPEN, position)) != -1) {
            // A block without an end runs to the end of the page.
            int end = page.indexOf(CLOSE, start + OPEN.length());
            if (end == -1) {
                end = page.length();
            }
            result.append(page, position, start);
            result.append(ZENServer.runCaptured(rt, page.substring(start + OPEN.length(), end), false));
            // For a block with no end, end is the page length, so end + 2 would go past the page.
            // For example, a length of 10 gives 12, which becomes 10, and the tail then appended
            // is "".
            position = Math.min(end + CLOSE.length(), page.length());
        }
        return result.append(page.substring(position)).toString();
    }

    /**
     * @return the headers the page's code set with set_header, by name (never null)
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }
}
