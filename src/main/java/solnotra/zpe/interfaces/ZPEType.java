package solnotra.zpe.interfaces;

import java.io.Serializable;

/**
 * Marker for every value that a YASS program can hold.
 */
public interface ZPEType extends Serializable {
}
