package solnotra.zpe.parser;

/**
 * A comment of a language: everything from its start to its end is skipped.
 */
public class ZPEComment {

    public final String start;
    public final String end;

    public ZPEComment(String start, String end) {
        this.start = start;
        this.end = end;
    }
}
