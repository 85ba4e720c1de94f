package solnotra.parsers.json;

/**
 * Thrown when JSON text cannot be decoded.
 */
public class MalformedJSONException extends Exception {

    /**
     * @param message what is wrong with the JSON
     */
    public MalformedJSONException(String message) {
        // Only the message is kept; no cause or position is stored.
        super(message);
    }
}
