package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;

import java.util.LinkedHashMap;

/**
 * An object of a YASS program: a named set of properties.
 */
public class ZPEObject implements ZPEType, ZPEPropertyWrapper {

    private static final long serialVersionUID = 1L;

    /**
     * transient: the runtime is not serialized, so after deserialization it is null.
     */
    protected transient ZPERuntimeEnvironment ownerRuntime;
    private final ZPEPropertyWrapper parent;
    private final String name;
    private final LinkedHashMap<String, ZPEType> properties = new LinkedHashMap<>();

    public ZPEObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String name) {
        this.ownerRuntime = runtime;
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ZPEPropertyWrapper getParent() {
        return parent;
    }

    /**
     * The names of the properties, in the order they were first set.
     */
    public Object[] getProperties() {
        return properties.keySet().toArray();
    }

    @Override
    public ZPEType getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public void setProperty(String name, ZPEType value) {
        properties.put(name, value);
    }

    /**
     * Copies the properties of this object into another.
     */
    public void copyData(ZPEObject o) {
        // A shallow copy: the values are shared, same-named properties of o are overwritten and
        // the other ones are kept.
        o.properties.putAll(properties);
    }

    public ZPEType copyOfMe() {
        // The copy keeps the same runtime, parent and name, and shares the property values.
        ZPEObject o = new ZPEObject(ownerRuntime, parent, name);
        copyData(o);
        return o;
    }

    @Override
    public String toString() {
        // The name, then the properties in the order they were first set.
        return name + " " + properties;
    }
}
