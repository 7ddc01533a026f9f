package app.ui;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Map backed by the hash and key/value arrays of {@link SimpleArrayMap}.
 */
public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {
    private ArrayMapCollectionsView mCollections;

    /**
     * Perform a {@link #put(Object, Object)} of all key/value mappings in the
     * given map, growing the arrays once beforehand if needed.
     *
     * @param map A map whose contents are to be put into this map.
     */
    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Capacity needed if no key is shared: for example, 3 existing plus 4 incoming gives 7.
        int N = this.count + map.size();
        if (this.hashes.length < N) {
            int[] ohashes = this.hashes;
            Object[] oarray = this.keyValueArray;
            // Grows once up front, so the puts below do not each reallocate.
            super.allocArrays(N);
            if (this.count > 0) {
                System.arraycopy(ohashes, 0, this.hashes, 0, this.count);
                // Two slots per entry in the key/value array, hence count << 1; for example, 3
                // entries take 6 slots.
                System.arraycopy(oarray, 0, this.keyValueArray, 0, this.count << 1);
            }
            // The old arrays are released only after their contents have been copied.
            SimpleArrayMap.freeArrays(ohashes, oarray, this.count);
        }
        for (Map.Entry<? extends K, ? extends V> e : map.entrySet()) {
            // put still handles duplicate keys, which replace the value without adding an entry;
            // the array may end up larger than needed.
            this.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Return a {@link java.util.Set} for iterating over and interacting with all mappings
     * in the map.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        // The collection views are created lazily and cached, so repeated calls return the same
        // live view.
        if (this.mCollections == null) {
            this.mCollections = new ArrayMapCollectionsView(this);
        }
        ArrayMapCollectionsView collections = this.mCollections;
        if (collections.entries == null) {
            collections.entries = collections.new EntrySetView();
        }
        return collections.entries;
    }

    /**
     * Return a {@link java.util.Set} for iterating over and interacting with all keys
     * in the map.
     */
    @Override
    public Set<K> keySet() {
        if (this.mCollections == null) {
            this.mCollections = new ArrayMapCollectionsView(this);
        }
        ArrayMapCollectionsView collections = this.mCollections;
        if (collections.keys == null) {
            collections.keys = collections.new KeySetView();
        }
        return collections.keys;
    }

    /**
     * Return a {@link java.util.Collection} for iterating over and interacting with all values
     * in the map.
     */
    @Override
    public Collection<V> values() {
        if (this.mCollections == null) {
            this.mCollections = new ArrayMapCollectionsView(this);
        }
        ArrayMapCollectionsView collections = this.mCollections;
        if (collections.values == null) {
            collections.values = collections.new ValuesCollection();
        }
        return collections.values;
    }
}
