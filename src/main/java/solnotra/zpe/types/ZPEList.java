package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.ArrayList;

/**
 * A list of values.
 */
public class ZPEList extends ArrayList<ZPEType> implements ZPEType {

    private static final long serialVersionUID = 1L;
}
