package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A serialisable object that used in serialising and deserialising ZPE object properties
 */
class SerialisableObject implements Serializable, ZPEType {

    /**
     * A fixed UID keeps objects serialised earlier readable after compatible changes to this
     * class.
     */
    private static final long serialVersionUID = 1194033694894330541L;
    String name = "";
    HashMap<String, ZPEVariable> variables = new HashMap<>();

    /**
     * Stores a ZPE variable in the variables map, lower-casing the name when case insensitive
     */
    public void pushVariable(String variableName, ZPEVariable variable) {
        // Names are stored lower-cased when case-insensitive, so lookups must lower-case as well.
        // A name that is already present is overwritten.
        if (RunningInstance.CASE_INSENSITIVE) {
            variableName = variableName.toLowerCase();
        }
        variables.put(variableName, variable);
    }
}
