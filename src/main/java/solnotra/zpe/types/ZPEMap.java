package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.LinkedHashMap;

/**
 * An associative array from values to values.
 */
public class ZPEMap extends LinkedHashMap<ZPEType, ZPEType> implements ZPEType {

    private static final long serialVersionUID = 1L;
}
