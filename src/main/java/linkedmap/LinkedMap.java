package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A map backed by a doubly linked list of entries kept in insertion order.
 *
 * <p>Iterators created by this map are registered in a weak map and are told about
 * every removed entry, so that they can go on iterating after a removal.
 */
public class LinkedMap implements Iterable {

    public interface RemovalListener {
        public void onEntryRemoved(Node entry);
    }

    public Node head, tail;

    public SnapshotIterator snapshotIterator() {
        SnapshotIterator iter = new SnapshotIterator();
        iterators.put(iter, false);
        return iter;
    }

    public static class ForwardIterator extends BaseIterator {
        public ForwardIterator(Node nextEntry, Node tail) {
            super(nextEntry, tail);
        }

        @Override
        public LinkedMap.Node previousOf(LinkedMap.Node node) {
            return node.prev;
        }

        @Override
        public LinkedMap.Node nextOf(LinkedMap.Node node) {
            return node.next;
        }
    }

    public static class ReverseIterator extends BaseIterator {
        public ReverseIterator(Node nextEntry, Node tail) {
            super(nextEntry, tail);
        }

        @Override
        public LinkedMap.Node previousOf(LinkedMap.Node node) {
            return node.next;
        }

        @Override
        public LinkedMap.Node nextOf(LinkedMap.Node node) {
            return node.prev;
        }
    }

    /**
     * Visits entries from nextEntry through tail inclusive, and subclasses choose the direction. A
     * null nextEntry means the iterator is exhausted.
     */
    public abstract static class BaseIterator implements Iterator, RemovalListener {

        public abstract LinkedMap.Node previousOf(LinkedMap.Node node);
        public abstract LinkedMap.Node nextOf(LinkedMap.Node node);

        public Node nextEntry;
        // last entry of the iteration
        public Node tail;


        public BaseIterator(Node nextEntry, Node tail) {
            this.tail = tail;
            this.nextEntry = nextEntry;
        }
        /**
         * Runs before the removed node is unlinked, so previousOf and nextOf still see its old
         * neighbours. If the node is both the next entry and the last one to visit, the iteration
         * simply ends; otherwise the end point steps back and the cursor steps forward past it.
         */
        @Override
        public void onEntryRemoved(Node entry) {
            // handle removing current elements
            if (tail == entry && entry == nextEntry) {
                nextEntry = null;
                tail = null;
            }
            if (tail == entry) {
                tail = previousOf(tail);
            }
            if (nextEntry == entry) {
                nextEntry = advance();
            }
        }

        public final Node advance() {
            // Null once the last entry has been handed out, or once removals have emptied the
            // range.
            return nextEntry != tail && tail != null ? nextOf(nextEntry) : null;
        }

        @Override
        public Map.Entry next() {
            Node ne = nextEntry;
            nextEntry = advance();
            return ne;
        }

        @Override
        public boolean hasNext() {
            return nextEntry != null;
        }
    }

    // Living iterators, told about removed entries. Weak keys let unused iterators be collected.
    public WeakHashMap iterators = new WeakHashMap();

    public static class Node implements Map.Entry {
        public final Object key, value;
        public Node next, prev;

        public Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            Node e = (Node) o;
            // Keys and values must be non-null, because equals, hashCode and findNode call methods
            // on them.
            return key.equals(e.key) && value.equals(e.value);
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object object) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Follows the live links from head on each step, so entries appended after creation are still
     * returned.
     */
    public class SnapshotIterator implements Iterator, RemovalListener {
        public Node current;
        public boolean atHead = true;

        @Override
        public Map.Entry next() {
            if (atHead) {
                atHead = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            return atHead ? head != null : current != null && current.next != null;
        }

        /**
         * Stepping back to the predecessor makes the following next() return the node after the
         * removed one. If the removed node was head, atHead is set again and iteration restarts at
         * the new head.
         */
        @Override
        public void onEntryRemoved(Node entry) {
            if (entry == current) {
                current = current.prev;
                atHead = current == null;
            }
        }
    }

    /**
     * Retrieves an iterator in reverse order.
     */
    public Iterator reverseIterator() {
        // Walks from tail back to head, with next and prev swapped.
        Iterator iterator = new ReverseIterator(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Returns first entry of the map, or null if the map is empty.
     */
    public Map.Entry firstEntry() {
        return head;
    }

    /**
     * Returns last entry of the map, or null if the map is empty.
     */
    public Map.Entry lastEntry() {
        return tail;
    }

    /**
     * Compares the specified object to this map.
     *
     * <p>This method compares to all elements of a received map and returns false if it is not the same.
     *
     * <p>The ordering of the elements is also considered. Only a LinkedMap can be equal to a LinkedMap.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof LinkedMap)) {
            return false;
        }

        LinkedMap map = (LinkedMap) object;

        // Maps of different sizes are unequal without walking either list.
        if (size() != map.size()) {
            return false;
        }

        Iterator e = iterator();
        Iterator o = map.iterator();
        while (e.hasNext() && o.hasNext()) {
            Map.Entry entry = (Map.Entry) e.next();
            Object c = o.next();
            if ((entry == null && c != null) || (entry != null && !entry.equals(c)))
                return false;
        }
        return !e.hasNext() && !o.hasNext();
    }

    public int count = 0;

    public Node addEntry(Object key, Object value) {
        Node entry = new Node(key, value);
        // No duplicate check here; put looks the key up first.
        count++;
        Node last = tail;
        if (last == null) {
            head = entry;
            tail = entry;
        } else {
            last.next = entry;
            entry.prev = last;
            tail = entry;
        }
        return entry;
    }

    public Node findNode(Object key) {
        Node e = head;
        while (e != null && !e.key.equals(key)) {
            e = e.next;
        }
        return e;
    }

    /**
     * Add a new element (entry) into the tail of the map if a same key is not existed in the map.
     * Otherwise nothing is added and the current value of the key is returned.
     */
    public Object put(Object key, Object value) {
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        } else {
            addEntry(key, value);
            return null;
        }
    }

    /**
     * Remove an element (entry) that has a same key from the map.
     * Returns the value of the entry if the entry is existed in the map, else it returns null.
     */
    public Object remove(Object key) {

        Node node = findNode(key);
        if (node == null) {
            return null;
        }

        count--;

        // inform all iterators current iteration was invalidated.
        if (!iterators.isEmpty()) {
            // Listeners are told before the links change, because they step to the removed node's
            // neighbours.
            for (Object i : iterators.keySet()) {
                ((RemovalListener) i).onEntryRemoved(node);
            }
        }

        Node prev = node.prev;
        // Unlinking updates head or tail when the node is at an end; removing the sole entry
        // leaves both null.
        if (prev != null) {
            prev.next = node.next;
        } else {
            head = node.next;
        }

        Node next = node.next;
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }

        node.next = null;
        node.prev = null;
        return node.value;
    }


    /**
     * Computes the hash-code for the map by adding the hash-code of each entry together.
     */
    @Override
    public int hashCode() {
        int h = 0;
        Iterator i = iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            // Each entry adds key-hash XOR value-hash and int overflow wraps. The result does not
            // depend on order, even though equals does.
            h += entry.hashCode();
        }
        return h;
    }

    /**
     * Returns an iterator over the key-value pairs in this Map.
     */
    public Iterator iterator() {
        Iterator iterator = new ForwardIterator(head, tail);
        // Registered so that removals keep it valid; the weak key lets it be collected once the
        // caller drops it.
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Returns the size of the map.
     */
    public int size() {
        return count;
    }

    /**
     * String representation of this map.
     * The order of the entries is based on the traversal order of the iterator
     * returned by iterator()
     */
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            sb.append ( ((Map.Entry)iterator.next()).toString() );
            if (iterator.hasNext()) {
                sb.append(',').append(' ');
            }
        }
        sb.append(']');
        return sb.toString();
    }
}
