package solnotra.zpe.interfaces;

/**
 * Something that holds named properties, such as an object or the parent of an object.
 */
public interface ZPEPropertyWrapper extends ZPEType {

    ZPEType getProperty(String name);

    void setProperty(String name, ZPEType value);
}
