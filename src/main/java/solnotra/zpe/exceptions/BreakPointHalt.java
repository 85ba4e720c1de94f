package solnotra.zpe.exceptions;

import solnotra.zpe.interfaces.ZPEException;

public class BreakPointHalt extends ZPEException {

    private static final long serialVersionUID = 1L;

    public BreakPointHalt(String message) {
        super(message);
    }
}
