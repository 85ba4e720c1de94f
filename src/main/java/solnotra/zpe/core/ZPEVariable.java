package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A named value, as stored when an object is serialised.
 */
public class ZPEVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String name;
    public final ZPEType value;

    public ZPEVariable(String name, ZPEType value) {
        this.name = name;
        this.value = value;
    }
}
