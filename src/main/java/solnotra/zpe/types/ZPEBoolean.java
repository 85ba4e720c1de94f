package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

/**
 * A true or false value.
 */
public class ZPEBoolean implements ZPEType {

    private static final long serialVersionUID = 1L;
    private final boolean value;

    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEBoolean && ((ZPEBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return "" + value;
    }
}
