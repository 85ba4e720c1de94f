package solnotra.zpe.interfaces;

/**
 * The base of every exception that ZPE raises itself.
 */
public abstract class ZPEException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZPEException(String message) {
        super(message);
    }
}
