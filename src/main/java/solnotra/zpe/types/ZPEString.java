package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

/**
 * A text value. Two strings are equal when their text is.
 */
public class ZPEString implements ZPEType {

    private static final long serialVersionUID = 1L;
    private final String value;

    public ZPEString(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEString && ((ZPEString) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
