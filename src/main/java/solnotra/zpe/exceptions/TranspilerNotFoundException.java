package solnotra.zpe.exceptions;

import solnotra.zpe.interfaces.ZPEException;

public class TranspilerNotFoundException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public TranspilerNotFoundException(String message) {
        super(message);
    }
}
