package solnotra.zpe.exceptions;

import solnotra.zpe.interfaces.ZPEException;

public class ZPERuntimeException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public ZPERuntimeException(String message) {
        super(message);
    }
}
