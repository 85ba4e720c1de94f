package solnotra.zpe.exceptions;

import solnotra.zpe.interfaces.ZPEException;

public class NoEntryPointException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public NoEntryPointException(String message) {
        super(message);
    }
}
