package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;

/**
 * Undefined is a class that represents an undefined state in the ZPE runtime.
 */
public class Undefined implements Serializable, ZPEType {
    /**
     * A fixed UID keeps serialised Undefined values readable after compatible changes to this
     * class.
     */
    private static final long serialVersionUID = -7474590385454347914L;

    @Override
    public String toString(){
        // This text is what an undefined value shows when it is printed.
        return "UNDEFINED";
    }
}
