package solnotra.zpe.interfaces;

import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.exceptions.ZPERuntimeException;

/**
 * A method of a built-in structure that is written in Java.
 */
public interface ZPEObjectNativeMethod extends java.io.Serializable {

    /**
     * The names the arguments are bound to, in order.
     */
    String[] getParameterNames();

    ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException;

    int getRequiredPermissionLevel();

    String getName();
}
