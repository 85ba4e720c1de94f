/*
 * Objects whose methods are Java code, looked up by name when the runtime evaluates a method call.
 */
package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;

import java.util.HashMap;

/**
 * A built-in structure: an object whose methods are written in Java.
 */
public class ZPEStructure extends ZPEObject {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by method name; adding a method under an existing name replaces the earlier one.
     */
    final HashMap<String, ZPEObjectNativeMethod> nativeMethods = new HashMap<>();

    public ZPEStructure(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String name) {
        super(runtime, parent, name);
    }

    public void addNativeMethod(String name, ZPEObjectNativeMethod method) {
        nativeMethods.put(name, method);
    }
}
