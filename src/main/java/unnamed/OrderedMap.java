/*
 * Pairs a Hashtable with a Vector of its keys, so lookups go through the table while iteration and
 * value searches follow insertion order.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A map that keeps its keys in insertion order.
 */
public final class OrderedMap {
    public Hashtable map = new Hashtable();
    public Vector keys = new Vector();

    public final void put(Object key, Object value) {
        // A key already present keeps its first position; only its value is replaced.
        if (!map.containsKey(key)) {
            keys.addElement(key);
        }
        map.put(key, value);
    }

    public final Object get(Object key) {
        return map.get(key);
    }

    public final void remove(Object key) {
        map.remove(key);
        keys.removeElement(key);
    }

    public final Vector getValuesInOrder() {
        Vector values = new Vector();
        for (int i = 0; i < keys.size(); i++) {
            values.addElement(map.get(keys.elementAt(i)));
        }
        return values;
    }

    public final boolean containsValue(Object value) {
        return indexOfValue(value).length > 0;
    }

    /**
     * Returns every position, in insertion order, whose value equals the argument: with values a,
     * b, a, the value a gives [0, 2].
     */
    public final int[] indexOfValue(Object value) {
        Vector found = new Vector();
        for (int i = 0; i < keys.size(); i++) {
            Object v = map.get(keys.elementAt(i));
            if (value == null ? v == null : value.equals(v)) {
                found.addElement(new Integer(i));
            }
        }
        int[] indices = new int[found.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return indices;
    }
}
