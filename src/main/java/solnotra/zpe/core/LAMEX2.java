package solnotra.zpe.core;

/**
 * LAME, the logical and arithmetic evaluator of the runtime: its version.
 */
public class LAMEX2 {

    /**
     * The version shown by --version.
     */
    public static final String VERSION = "2.1";
}
