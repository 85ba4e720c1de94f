package solnotra.zpe.exceptions;

import solnotra.zpe.interfaces.ZPEException;

public class NonExecutableFileException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public NonExecutableFileException(String message) {
        super(message);
    }
}
