/*
 * Backs KeyValueCollections with an ArrayMap by reaching into its fields: keys and values share
 * one interleaved keyValueArray, with pair i at slots 2i and 2i+1, and count holds the number of
 * pairs.
 */
package app.ui;

final class ArrayMapCollectionsView extends KeyValueCollections {

    final ArrayMap map;


    ArrayMapCollectionsView(ArrayMap arrayMap) {
        map = arrayMap;
    }

    @Override // app.ui.KeyValueCollections
    protected final int getSize() {
        return map.count;
    }

    @Override // app.ui.KeyValueCollections
    protected final Object getPart(int index, int offset) {
        // Offset 0 picks the key and 1 the value, so index 3 with offset 1 reads slot 7.
        return map.keyValueArray[(index << 1) + offset];
    }

    @Override // app.ui.KeyValueCollections
    protected final int indexOfKey(Object key) {
        // A null key has no hashCode to call, so it takes the map's separate null-key search.
        return key == null ? map.indexOfNullKey() : map.indexOfKey(key, key.hashCode());
    }

    @Override // app.ui.KeyValueCollections
    protected final int indexOfValue(Object value) {
        return map.indexOfValue(value);
    }

    @Override // app.ui.KeyValueCollections
    protected final ArrayMap getMap() {
        return map;
    }

    @Override // app.ui.KeyValueCollections
    protected final void put(Object key, Object value) {
        map.put(key, value);
    }

    @Override // app.ui.KeyValueCollections
    protected final Object setValueAt(int index, Object value) {
        // Writes only the value slot, so the key at slot 2i and the count are left as they were.
        Object[] array = map.keyValueArray;
        int oldValueIndex = (index << 1) + 1;
        Object oldValue = array[oldValueIndex];
        array[oldValueIndex] = value;
        return oldValue;
    }

    @Override // app.ui.KeyValueCollections
    protected final void removeAt(int index) {
        map.removeAt(index);
    }

    @Override // app.ui.KeyValueCollections
    protected final void clearAll() {
        map.clear();
    }
}
