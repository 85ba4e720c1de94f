package solnotra.zpe.exceptions;

import solnotra.zpe.interfaces.ZPEException;

public class PasswordException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }
}
