package solnotra.zpe.exceptions;

/**
 * Raised when an argument is not of the type a function expects.
 */
public class IncorrectDataTypeException extends ZPERuntimeException {

    private static final long serialVersionUID = 1L;

    public IncorrectDataTypeException(String expected, String function, String argumentNumber) {
        super("Incorrect data type: " + function + " expects a " + expected + " as argument " + argumentNumber + ".");
    }
}
