package app.ui;

import java.util.Map;

/**
 * Map backed by a sorted array of key hash codes and an array of
 * interleaved keys and values.
 */
public class SimpleArrayMap<K, V> {
    /**
     * The minimum amount by which the capacity of a ArrayMap will increase.
     */
    static final int BASE_SIZE = 4;

    /**
     * Maximum number of entries to have in array caches.
     */
    static final int CACHE_SIZE = 10;

    /**
     * Caches of small array objects to avoid spamming garbage.  The cache
     * Object[] variable is a pointer to a linked list of array objects.
     * The first entry in the array is a pointer to the next array in the
     * list; the second entry is a pointer to the int[] hash code array for it.
     */
    private static Object[] twiceBaseCache;
    private static int twiceBaseCacheSize;

    private static Object[] baseCache;
    private static int baseCacheSize;

    /**
     * The hash codes of the entries in the array, sorted in ascending order.
     */
    int[] hashes;

    /**
     * Number of live entries; the arrays may have more slots than this.
     */
    int count;

    /**
     * Create a new empty SimpleArrayMap.  The default capacity of an array map is 0, and
     * will grow once items are added to it.
     */
    public SimpleArrayMap() {
        hashes = ArrayUtils.EMPTY_INTS;
        keyValueArray = ArrayUtils.EMPTY_OBJECTS;
        count = 0;
    }

    /**
     * The key of entry i sits at 2*i and its value at 2*i+1.
     */
    public Object[] keyValueArray;

    /**
     * Returns the index of a key in the set.
     * return index of the key if >= 0，otherwise return (-(insertion point) - 1).
     */
    final int indexOfKey(Object key, int hash) {
        // Equal hashes form a contiguous run, so after the binary search the key is looked for on
        // both sides of the hit. On a miss the insertion point is the end of the run, which moves
        // fewer entries on insert. For example, hashes {3, 5, 5, 9} and an absent key of hash 5
        // give ~3, that is -4.
        final int count = this.count;
        if (count == 0) {
            return ~0;
        }
        int index = ArrayUtils.binarySearch(hashes, count, hash);
        // Not found --> (-(insertion point) - 1)
        if (index < 0) {
            return index;
        }
        if (key.equals(keyValueArray[index<<1])) {
            return index;
        }
        // Search forward through entries with the same hash.
        int end;
        for (end = index + 1; end < count && hashes[end] == hash; end++) {
            if (key.equals(keyValueArray[end << 1])) return end;
        }
        // Go down the list of conflict in the reverse direction.
        for (int i = index-1; i >= 0 && hashes[i] == hash; i--) {
            if (key.equals(keyValueArray[i<<1])) return i;
        }
        // Key not found: return the insertion point after the run of
        // equal hashes.
        return ~end;//same as -end - 1;
    }

    /**
     * Returns the index of a null key in the set.
     * return index of the null key if >= 0，otherwise return (-(insertion point) - 1).
     */
    final int indexOfNullKey() {
        // A null key is stored with hash 0 and shares its run with keys whose hashCode is 0, so
        // slots are compared with null by identity.
        final int count = this.count;
        if (count == 0) {
            return ~0;
        }
        int index = ArrayUtils.binarySearch(hashes, count, 0);
        // Not found --> (-(insertion point) - 1)
        if (index < 0) {
            return index;
        }
        if (null == keyValueArray[index<<1]) {
            return index;
        }
        // Search forward through entries with the same hash.
        int end;
        for (end = index + 1; end < count && hashes[end] == 0; end++) {
            if (null == keyValueArray[end << 1]) return end;
        }
        // Go down the list of conflict in the reverse direction.
        for (int i = index - 1; i >= 0 && hashes[i] == 0; i--) {
            if (null == keyValueArray[i << 1]) return i;
        }
        // Key not found: return the insertion point after the run of
        // equal hashes.
        return ~end;//same as -end - 1;
    }

    /**
     * Make the array map empty.  All storage is released.
     */
    public void clear() {
        if (count != 0) {
            freeArrays(hashes, keyValueArray, count);
            hashes = ArrayUtils.EMPTY_INTS;
            keyValueArray = ArrayUtils.EMPTY_OBJECTS;
            count = 0;
        }
    }

    /**
     * Check whether a key exists in the array.
     *
     * @param key The key to search for.
     * @return Returns true if the key exists, else false.
     */
    public boolean containsKey(Object key) {
        int index;
        if (key == null) {
            index = indexOfNullKey();
        } else {
            index = indexOfKey(key, key.hashCode());
        }
        return index >= 0;
    }

    /**
     * Returns the index of a value in the set.
     *
     * @param value The value to search for.
     * @return Returns the index of the value if it exists, else a negative integer.
     */
    final int indexOfValue(Object value) {
        // Scans only the value slots and returns the first matching entry index, not the slot
        // index.
        int N = count<<1;
        final Object[] array = keyValueArray;
        if (value == null) {
            for (int i=1; i<N; i+=2) {
                if (array[i] == null) {
                    return i>>1;
                }
            }
        } else {
            for (int i=1; i<N; i+=2) {
                if (value.equals(array[i])) {
                    return i>>1;
                }
            }
        }
        return -1;
    }

    /**
     * Check whether a value exists in the array.  This requires a linear search
     * through the entire array.
     */
    public boolean containsValue(Object value) {
        return indexOfValue(value) >= 0;
    }

    /**
     * Retrieve a value from the array.
     * @param key The key of the value to retrieve.
     * @return Returns the value associated with the given key,
     * or null if there is no such key.
     */
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int index;
        if (key == null) {
            index = indexOfNullKey();
        } else {
            index = indexOfKey(key, key.hashCode());
        }
        return index >= 0 ? (V) keyValueArray[(index<<1)+1] : null;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    /**
     * Add a new value to the array map.
     * @param key The key under which to store the value.  If
     * this key already exists in the array, its value will be replaced.
     * @param value The value to store for the given key.
     * @return Returns the old value that was stored for the given key, or null if there
     * was no such key.
     */
    public V put(K key, V value) {
        final int hash;
        int index;
        if (key == null) {
            hash = 0;
            index = indexOfNullKey();
        } else {
            hash = key.hashCode();
            index = indexOfKey(key, hash);
        }
        if (index >= 0) {
            index = (index<<1) + 1;
            @SuppressWarnings("unchecked")
            final V old = (V) keyValueArray[index];
            keyValueArray[index] = value;
            return old;
        }

        index = ~index;//(-(insertion point)(inverse binarySearch) - 1)
        if (count >= hashes.length) {
            // Below 4 entries the capacity becomes 4, from 4 to 7 it becomes 8, and from 8 on it
            // grows by half: 8 to 12, 12 to 18.
            final int n = count >= (BASE_SIZE*2) ? (count+(count>>1)) : (count >= BASE_SIZE ? (BASE_SIZE*2) : BASE_SIZE);
            final int[] ohashes = hashes;
            final Object[] oarray = keyValueArray;
            allocArrays(n);
            if (hashes.length > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, ohashes.length);
                System.arraycopy(oarray, 0, keyValueArray, 0, oarray.length);
            }
            // The old arrays are copied before being freed, since freeArrays overwrites their
            // first two slots and nulls the rest when caching them.
            freeArrays(ohashes, oarray, count);
        }

        if (index < count) {
            // Shifts entries from index up by one place to open a slot; keyValueArray moves twice
            // as many slots.
            System.arraycopy(hashes, index, hashes, index + 1, count - index);
            System.arraycopy(keyValueArray, index << 1, keyValueArray, (index + 1) << 1, (count - index) << 1);
        }

        hashes[index] = hash;
        keyValueArray[index << 1] = key;
        keyValueArray[(index << 1) + 1] = value;
        count++;
        return null;
    }

    /**
     * Remove an existing key from the array map.
     * @param key The key of the mapping to remove.
     * @return Returns the value that was stored under the key, or null if there
     * was no such key.
     */
    public V remove(Object key) {
        int index;
        if (key == null) {
            index = indexOfNullKey();
        } else {
            index = indexOfKey(key, key.hashCode());
        }
        if (index >= 0) {
            return removeAt(index);
        }
        return null;
    }

    /**
     * Remove the key/value mapping at the given index.
     * @param index The desired index, must be between 0 and {@link #size()}-1.
     * @return Returns the value that was stored at this index.
     */
    @SuppressWarnings("unchecked")
    public final V removeAt(int index) {
        final Object old = keyValueArray[(index<<1)+1];
        // Removing the last entry returns the arrays to the cache and resets to the shared empty
        // arrays.
        if (count <= 1) {
            // Now empty.
            freeArrays(hashes, keyValueArray, count);
            hashes = ArrayUtils.EMPTY_INTS;
            keyValueArray = ArrayUtils.EMPTY_OBJECTS;
            count = 0;
        } else if (hashes.length > (BASE_SIZE*2) && count < hashes.length/3) {
            // Shrunk enough to reduce size of arrays.  We don't allow it to
            // shrink smaller than (BASE_SIZE*2) to avoid flapping between
            // that and BASE_SIZE.
            final int n = count > (BASE_SIZE*2) ? (count + (count>>1)) : (BASE_SIZE*2);
            // Shrinks when capacity is above 8 and under a third of it is used, to half again the
            // count but never below 8. For example, capacity 27 with 8 entries becomes 8. The old
            // arrays are longer than 8, so they are never cacheable and are not freed.
            final int[] ohashes = hashes;
            final Object[] oarray = keyValueArray;
            allocArrays(n);
            // count is decremented before the copies, so count - index is the number of entries
            // after the removed one.
            count--;
            if (index > 0) {
                System.arraycopy(ohashes, 0, hashes, 0, index);
                System.arraycopy(oarray, 0, keyValueArray, 0, index << 1);
            }
            if (index < count) {
                System.arraycopy(ohashes, index + 1, hashes, index, count - index);
                System.arraycopy(oarray, (index + 1) << 1, keyValueArray, index << 1, (count - index) << 1);
            }
        } else {
            count--;
            if (index < count) {
                System.arraycopy(hashes, index + 1, hashes, index, count - index);
                System.arraycopy(keyValueArray, (index + 1) << 1, keyValueArray, index << 1, (count - index) << 1);
            }
            // Nulls the vacated last slots so the removed key and value do not stay reachable.
            keyValueArray[count << 1] = null;
            keyValueArray[(count << 1) + 1] = null;
        }
        return (V)old;
    }

    /**
     * Return the number of items in this array map.
     */
    public int size() {
        return count;
    }

    @Override public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // A SimpleArrayMap that is no Map is compared through an ArrayMap of its entries.
        if (object instanceof SimpleArrayMap && !(object instanceof Map)) {
            SimpleArrayMap<?, ?> other = (SimpleArrayMap<?, ?>) object;
            ArrayMap<Object, Object> entries = new ArrayMap<Object, Object>();
            for (int i = 0; i < other.count; i++) {
                entries.put(other.keyValueArray[i << 1], other.keyValueArray[(i << 1) + 1]);
            }
            object = entries;
        }
        // Compares against any java.util.Map. A null value needs containsKey to tell a null
        // mapping from an absent key. A map that throws on null or mistyped keys yields false.
        if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            if (size() != map.size()) {
                return false;
            }
            try {
                for (int i=0; i<count; i++) {
                    K key = (K) keyValueArray[i << 1];
                    V mine = (V) keyValueArray[(i << 1) + 1];
                    Object theirs = map.get(key);
                    if (mine == null) {
                        if (theirs != null || !map.containsKey(key)) {
                            return false;
                        }
                    } else if (!mine.equals(theirs)) {
                        return false;
                    }
                }
            } catch (NullPointerException ignored) {
                return false;
            } catch (ClassCastException ignored) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override public int hashCode() {
        final int[] hashArray = hashes;
        final Object[] array = keyValueArray;
        int result = 0;
        int index = 0;
        int valueIndex = 1;
        final int size = count;
        while (index < size) {
            Object value = array[valueIndex];
            // Each entry adds keyHash ^ valueHash, the same sum java.util.Map uses, so entry order
            // does not matter.
            result += hashArray[index] ^ (value == null ? 0 : value.hashCode());
            index++;
            valueIndex += 2;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This implementation composes a string by iterating over its mappings.
     */
    @Override public String toString() {
        if (isEmpty()) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(count * 28);
        buffer.append('{');
        for (int i=0; i<count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            Object key = keyValueArray[i << 1];
            // A map containing itself prints "(this Map)" instead of recursing without end.
            if (key != this) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)");
            }
            buffer.append('=');
            Object value = keyValueArray[(i << 1) + 1];
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Allocate new hash and key/value arrays.
     */
    final void allocArrays(final int size) {
        // Sizes 8 and 4 are taken from their caches when one is available. The cached Object[]
        // becomes keyValueArray, and its slot 1 supplies the hashes array. The caches are static,
        // so one lock guards them across all instances.
        if (size == (BASE_SIZE*2)) {
            synchronized (ArrayMap.class) {
                if (twiceBaseCache != null) {
                    final Object[] array = twiceBaseCache;
                    keyValueArray = array;
                    twiceBaseCache = (Object[])array[0];
                    hashes = (int[])array[1];
                    array[0] = array[1] = null;
                    twiceBaseCacheSize--;
                    return;
                }
            }
        } else if (size == BASE_SIZE) {
            synchronized (ArrayMap.class) {
                if (baseCache != null) {
                    final Object[] array = baseCache;
                    keyValueArray = array;
                    baseCache = (Object[])array[0];
                    hashes = (int[])array[1];
                    array[0] = array[1] = null;
                    baseCacheSize--;
                    return;
                }
            }
        }

        hashes = new int[size];
        keyValueArray = new Object[size << 1];
    }

    /**
     * Make sure <var>hashes</var> and <var>array</var> will be
     * garbage collected and put them back to the cache.
     */
    static void freeArrays(final int[] hashes, final Object[] array, final int size) {
        // Arrays with 8 hashes go to twiceBaseCache and those with 4 go to baseCache,
        // at most 10 in each. Other arrays are left for the garbage collector. Slot 0 links to the
        // next cached array and slot 1 holds the hashes. Slots 2 to 2*size-1 are nulled so no
        // entry stays reachable.
        if (hashes.length == (BASE_SIZE*2)) {
            synchronized (ArrayMap.class) {
                if (twiceBaseCacheSize < CACHE_SIZE) {
                    array[0] = twiceBaseCache;
                    array[1] = hashes;
                    for (int i=(size<<1)-1; i>=2; i--) {
                        array[i] = null;
                    }
                    twiceBaseCache = array;
                    twiceBaseCacheSize++;
                }
            }
        } else if (hashes.length == BASE_SIZE) {
            synchronized (ArrayMap.class) {
                if (baseCacheSize < CACHE_SIZE) {
                    array[0] = baseCache;
                    array[1] = hashes;
                    for (int i=(size<<1)-1; i>=2; i--) {
                        array[i] = null;
                    }
                    baseCache = array;
                    baseCacheSize++;
                }
            }
        }
    }
}
