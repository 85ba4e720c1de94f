package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.HashMap;

/**
 * An associative array from values to values.
 */
public class ZPEMap extends HashMap<ZPEType, ZPEType> implements ZPEType {

    private static final long serialVersionUID = 1L;
}
