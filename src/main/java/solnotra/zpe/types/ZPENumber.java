package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

/**
 * A number. Whole numbers print without a decimal part.
 */
public class ZPENumber implements ZPEType {

    private static final long serialVersionUID = 1L;
    private final double value;

    public ZPENumber(int value) {
        this.value = value;
    }

    public ZPENumber(long value) {
        this.value = value;
    }

    public ZPENumber(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPENumber && ((ZPENumber) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
            return "" + (long) value;
        }
        return "" + value;
    }
}
