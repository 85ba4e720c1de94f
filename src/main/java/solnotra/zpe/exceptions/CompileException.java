package solnotra.zpe.exceptions;

import solnotra.zpe.interfaces.ZPEException;

public class CompileException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public CompileException(String message) {
        super(message);
    }
}
