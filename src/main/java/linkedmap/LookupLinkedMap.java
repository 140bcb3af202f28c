package linkedmap;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link LinkedMap} that also keeps its nodes in a hash-map,
 * so that looking up a key does not walk the linked list.
 */
public class LookupLinkedMap extends LinkedMap {
    public HashMap index = new HashMap();

    @Override
    public Node findNode(Object key) {
        // Only nodes entered in the index are found; the list itself is never walked.
        return (Node) index.get(key);
    }

    /**
     * Check if the map is contains a value for the specified key.
     *
     * @param key   Target key.
     * @return  true if the map contains the specified key.
     */
    public boolean contains(Object key) {
        return index.containsKey(key);
    }

    @Override
    public Object put(Object key, Object value) {
        // An existing key keeps its first value, which is returned and left unchanged.
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        } else {
            node = addEntry(key, value);
            index.put(key, node);
            return null;
        }
    }

    @Override
    public Object remove(Object key) {
        // Invoke super.remove() then the elements' iterator will be invalidated correctly.
        Object value = super.remove(key);
        // Must run after super.remove, which finds the node through findNode and so through this
        // index; removing the key first would leave the node linked.
        index.remove(key);
        return value;
    }

    /**
     * Returns the entry placed before the entry of the given key,
     * or null if the key is not in the map.
     */
    public Map.Entry getPreviousEntry(Object key) {
        if (contains(key)) {
            // Also null when the key is present but its entry is the first one.
            return ((Node)index.get(key)).prev;
        } else {
            return null;
        }
    }
}
