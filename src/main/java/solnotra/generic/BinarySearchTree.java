package solnotra.generic;

import java.io.Serializable;

/**
 * An unbalanced binary search tree mapping keys to values.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class BinarySearchTree<K extends Comparable<K>, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One entry of the tree.
     */
    private class Node implements Serializable {
        /**
         * Node is an inner class, so serialising a node also writes the tree that encloses it. The
         * tree must therefore be Serializable as well.
         */
        private static final long serialVersionUID = 1L;
        final K key;
        V value;
        Node left, right;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * root is null while the tree is empty. size counts distinct keys: it goes up only when a node
     * is added, not when a value is replaced.
     */
    private Node root;
    private int size;

    /**
     * @param key the key
     * @return its value, or null when absent
     */
    public V get(K key) {
        Node n = find(key);
        return n == null ? null : n.value;
    }

    /**
     * @param key the key
     * @return true when the key is in the tree
     */
    public boolean containsKey(K key) {
        return find(key) != null;
    }

    /**
     * Adds the key, or replaces its value when it is already there.
     *
     * @param key   the key (not null)
     * @param value the value
     */
    public void put(K key, V value) {
        if (root == null) {
            root = new Node(key, value);
            size++;
            return;
        }
        Node n = root;
        while (true) {
            // A null key throws NullPointerException here. Keys that compareTo calls equal share
            // one node, even if equals disagrees.
            int c = key.compareTo(n.key);
            if (c == 0) {
                n.value = value;
                return;
            }
            // Smaller keys go left and larger keys go right. Keys put in sorted order form a
            // single chain, so lookups take time linear in size.
            Node next = c < 0 ? n.left : n.right;
            if (next == null) {
                if (c < 0) {
                    n.left = new Node(key, value);
                } else {
                    n.right = new Node(key, value);
                }
                size++;
                return;
            }
            n = next;
        }
    }

    /**
     * @return the number of keys
     */
    public int size() {
        return size;
    }

    /**
     * @param key the key
     * @return its node, or null
     */
    private Node find(K key) {
        Node n = root;
        while (n != null) {
            // Must walk in the same order as put, or keys that are present would not be found.
            int c = key.compareTo(n.key);
            if (c == 0) {
                return n;
            }
            n = c < 0 ? n.left : n.right;
        }
        return null;
    }
}
