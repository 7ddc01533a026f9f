/*
 * Maps int keys to values in two parallel arrays sorted by key and searched by binary search.
 * Deleting only marks the slot with a sentinel and sets garbage. gc compacts the arrays lazily, in
 * size and before index-based access or growth, so indexes given to keyAt and valueAt count live
 * entries only.
 */
package app.ui;

public class SparseMap<E> implements Cloneable {
	
	/**
	 * Sentinel for removed slots; a later put of the same key reuses the slot in place.
	 */
	private static final Object DELETED = new Object();
	private boolean garbage = false;
	private int[] keys;
	private Object[] values;
	private int size;

	@Override
	public Object clone() {
		return copy();
	}
	
	public SparseMap(int initialCapacity) {
		if(initialCapacity == 0) {
			keys = ArrayUtils.EMPTY_INTS;
			values = ArrayUtils.EMPTY_OBJECTS;
		} else {
			initialCapacity = ArrayUtils.idealIntSize(initialCapacity);
			keys = new int[initialCapacity];
			values = new Object[initialCapacity];
		}
		size = 0;
	}
	
	public SparseMap() {
		this(10);
	}
	
	/**
	 * Clones both arrays so the copy and the original change independently, while the value
	 * objects themselves are shared.
	 */
	@SuppressWarnings("unchecked")
	public SparseMap<E> copy() {
		SparseMap<E> m = null;
		try {
			m = (SparseMap<E>)super.clone();
			m.keys = keys.clone();
			m.values = values.clone();
		} catch (CloneNotSupportedException e) {}
		return m;
	} 
	
	public E get(int key) {
		return get(key, null);
	}
	
	@SuppressWarnings("unchecked")
	public E get(int key, E valueIfKeyNotFound) {
		int i = ArrayUtils.binarySearch(keys, size, key);
		if(i < 0 || values[i] == DELETED)
			return valueIfKeyNotFound;
		else
			return (E)values[i];
	}
	
	public void delete(int key) {
		int i = ArrayUtils.binarySearch(keys, size, key);
		if(i >= 0 && values[i] != DELETED) {
			values[i] = DELETED;
			garbage = true;
		}
	}
	
	public void remove(int key) {
		delete(key);
	}

	/**
	 * Slides live entries left over the deleted ones, keeping key order, and nulls the value slots
	 * left behind. Example: keys 1, 2, 3 with 2 deleted become 1, 3 with size 2.
	 */
	private void gc() {
		int n = size;
		int j = 0;
		int[] keys = this.keys;
		Object[] values = this.values;

		for (int i = 0; i < n; i++) {
			Object val = values[i];

			if (val != DELETED) {
				if (i != j) {
					keys[j] = keys[i];
					values[j] = val;
					values[i] = null;
				}
				j++;
			}
		}

		garbage = false;
		size = j;
	}

	public void put(int key, E value) {
		int i = ArrayUtils.binarySearch(keys, size, key);

		if (i >= 0) {
			values[i] = value;
		} else {
			// A miss returns the insertion point as its complement; for example, -3 means index 2.
			i = ~i;

			// A deleted slot at the insertion point still lies between the right neighbours, so it
			// is reused without shifting.
			if (i < size && values[i] == DELETED) {
				keys[i] = key;
				values[i] = value;
				return;
			}

			// Compacts only when the arrays are full, since freeing deleted slots may avoid
			// growing them.
			if (garbage && size >= keys.length) {
				gc();
				// Search again because indices may have changed.
				i = ~ArrayUtils.binarySearch(keys, size, key);
			}

			if (size >= keys.length) {
				int n = ArrayUtils.idealIntSize(size + 1);
				int[] nkeys = new int[n];
				Object[] nvalues = new Object[n];
				System.arraycopy(keys, 0, nkeys, 0, keys.length);
				System.arraycopy(values, 0, nvalues, 0, values.length);
				keys = nkeys;
				values = nvalues;
			}

			if (size - i != 0) {
				System.arraycopy(keys, i, keys, i + 1, size - i);
				System.arraycopy(values, i, values, i + 1, size - i);
			}
			keys[i] = key;
			values[i] = value;
			size++;
		}
	}
	
	public int size() {
		if(garbage)
			gc();
		return size; 
	}
	
	public int keyAt(int index) {
		if(garbage)
			gc();
		return keys[index];
	}

	@SuppressWarnings("unchecked")
	public E valueAt(int index) {
		if(garbage)
			gc();
		return (E)values[index];
	}
	
	/**
	 * Drops the value references so they can be collected; stale keys stay but lie beyond size.
	 */
	public void clear() {

		int n = size;
		Object[] values = this.values;
		for (int i = 0; i < n; i++)
			values[i] = null;
		size = 0;
		garbage = false;
	}
	
	@Override
	public String toString() {
		// size() runs gc first, so the loop sees only live entries.
		if (size() <= 0) return "{}";
		StringBuilder buffer = new StringBuilder(size * 28);
		buffer.append('{');
		for (int i=0; i<size; i++) {
			if (i > 0) buffer.append(", ");
			int key = keyAt(i);
			buffer.append(key);
			buffer.append('=');
			Object value = valueAt(i);
			if (value != this) buffer.append(value);
			else buffer.append("(this Map)");
		}
		buffer.append('}');
	    return buffer.toString();
	}
	
}
