package solnotra.zpe.exceptions;

import solnotra.zpe.interfaces.ZPEException;

/**
 * Raised by exit() to stop a program. The message is the exit status.
 */
public class ExitHalt extends ZPEException {

    private static final long serialVersionUID = 1L;

    public ExitHalt(int status) {
        super("" + status);
    }
}
