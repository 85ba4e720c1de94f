package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.ArrayList;

/**
 * An associative array that keeps its keys in the order they were first put.
 */
public class ZPEOrderedAssociativeArray extends ZPEMap {

    private static final long serialVersionUID = 1L;
    private final ArrayList<ZPEType> order = new ArrayList<>();

    @Override
    public ZPEType put(ZPEType key, ZPEType value) {
        if (!containsKey(key)) {
            order.add(key);
        }
        return super.put(key, value);
    }

    @Override
    public ZPEType remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    /**
     * The keys in insertion order.
     */
    public Object[] keys() {
        return order.toArray();
    }
}
