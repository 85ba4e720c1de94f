package solnotra.zpe.core;

/**
 * A name with a value.
 *
 * @param <K> the name type
 * @param <V> the value type
 */
public class Pair<K, V> {

    /**
     * Neither field changes after construction.
     */
    private final K name;
    private final V value;

    /**
     * @param name  the name
     * @param value the value
     */
    public Pair(K name, V value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name
     */
    public K getName() {
        return name;
    }
}
