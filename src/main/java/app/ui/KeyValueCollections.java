/*
 * Provides key-set, values and entry-set views over a container whose entries are reached by
 * index. A subclass supplies the size, getPart for reading a key (column 0) or value (column 1) at
 * an index, lookups by key or value, put, removeAt, clearAll, setValueAt and getMap. The views
 * hold no data and go through these methods on every call, so changes made through a view write
 * straight into the container. The iterators keep a current index and a shrinking end bound, so
 * removing the current element lets the entries after it move down without any being skipped.
 */
package app.ui;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Index-based implementation of {@link Set} and {@link Collection} interfaces to provide coherent views
 * of key-value pairing containers like {@link ArrayMap}.
 */

public abstract class KeyValueCollections<K, V> {
	/**
	 * The key set uses this map's containsKey and remove in containsAll and removeAll, and the
	 * map's own key set in retainAll.
	 */
	protected abstract ArrayMap getMap();
	
	/**
	 * Callers treat any negative result as not found.
	 */
	protected abstract int indexOfKey(Object key);

	protected abstract int indexOfValue(Object value);

	protected abstract V setValueAt(int index, V value);
	
	protected abstract int getSize();

	/**
	 * Column 0 is the key and column 1 is the value at that index.
	 */
	protected abstract Object getPart(int index, int column);
	
	protected abstract void put(K key, V value);
	
	/**
	 * The loops in removeAll and retainAll step back after each call, which relies on later
	 * entries moving down by one index.
	 */
	protected abstract void removeAt(int index);
	
	protected abstract void clearAll();
	
	// =====
	
	/**
	 * Remove all keys that are not contained within the specified collection.
	 */
	
	public static boolean retainKeys(ArrayMap map, Collection c) {
		// Removes keys through the map's key-set iterator and reports a change only by comparing
		// the size before and after.
		int oldSize = map.size();
		
		for (Iterator it = map.keySet().iterator(); it.hasNext();)
			if (!c.contains(it.next()))
				it.remove();
		
		return oldSize != map.size();
	}
	
	// =====
	
	// Collection view
	
	public final Object[] toObjectArray(int column) {
		int size = getSize();
		Object[] a = new Object[size];
		for (int i = 0; i < size; i++)
			a[i] = getPart(i, column);
		return a;
	}
	
	@SuppressWarnings("unchecked")
	public final <T> T[] toTypedArray(T[] a, int column) {
		int size = getSize();
		// Follows the Collection.toArray rule: a too-short array is replaced by a new one of the
		// same component type. For example, a length-5 array with 3 entries gets a[3] set to null
		// and a[4] left as it was.
		if (a.length < size)
			a = (T[])Array.newInstance(a.getClass().getComponentType(), size);
		
		for (int i = 0; i < size; i++)
			a[i] = (T)getPart(i, column);
		
		if (a.length > size)
			a[size] = null;
		
		return a;
	}
	
	// Iterator over one column (0 = keys, 1 = values)
	
	final class ColumnIterator<T> implements Iterator<T> {
		
		final int column;
		private int index;
		private int lastIndex;
		private boolean hasCurrent = false;
		
		ColumnIterator(int column) {
			this.column = column;
			// The end bound is taken once, when the iterator is created; only remove lowers it.
			this.lastIndex = getSize();
		}
		
		public final boolean hasNext() {
			return index < lastIndex;
		}
		
		@SuppressWarnings("unchecked")
		public final T next() {
			// There is no bounds check here, so calling next past the end depends on what getPart
			// does at that index.
			Object val = getPart(index, column);
			index++;
			hasCurrent = true;
			return (T)val;
		}
		
		public final void remove() {
			// hasCurrent is cleared by remove, so two remove calls in a row throw, as the Iterator
			// contract requires.
			if (!hasCurrent)
				throw new IllegalStateException();
			
			// Stepping back makes the next call read the entry that moved into the freed slot.
			// After one next, index is 1; remove sets it to 0, removes entry 0, and next then
			// reads the former entry 1.
			index--;
			lastIndex--;
			hasCurrent = false;
			
			removeAt(index);
		}
	}
	
	/**
	 * Collection view of the values stored in this container; adding is not supported.
	 */
	
	final class ValuesCollection implements Collection<V> {
		
		public final boolean add(V object) {
			throw new UnsupportedOperationException();
		}
		
		public final boolean addAll(Collection<? extends V> collection) {
			throw new UnsupportedOperationException();
		}
		
		public final void clear() {
			clearAll();
		}
		
		@SuppressWarnings("unchecked")
		public final boolean contains(Object object) {
			// indexOfValue finds one matching index, so remove below deletes a single occurrence
			// of the value.
			return indexOfValue(object) >= 0;
		}
		
		public final boolean containsAll(Collection<?> collection) {
			for (Object o : collection)
				if (!contains(o))
					return false;
			return true;
		}
		
		public final boolean isEmpty() {
			return getSize() == 0;
		}
		
		public final Iterator<V> iterator() {
			return new ColumnIterator<V>(1);
		}
		
		@SuppressWarnings("unchecked")
		public final boolean remove(Object object) {
			int index;
			if ((index = indexOfValue(object)) >= 0) {
				removeAt(index);
				return true;
			}
			return false;
		}
		
		public final boolean removeAll(Collection<?> collection) {
			boolean removed = false;
			// With values [a, b, a] and collection {a}, index 0 is removed and i steps back to 0
			// while d drops to 2. The loop then keeps b and removes the last a.
			for (int i = 0, d = getSize(); i < d; i++) {
				if (collection.contains(getPart(i, 1))) {
					removeAt(i);
					i--;
					d--;
					removed = true;
				}
			}
			return removed;
		}
		
		public final boolean retainAll(Collection<?> collection) {
			boolean removed = false;
			for (int i = 0, d = getSize(); i < d; i++) {
				if (!collection.contains(getPart(i, 1))) {
					removeAt(i);
					i--;
					d--;
					removed = true;
				}
			}
			return removed;
		}
		
		public final int size() {
			return getSize();
		}
		
		public final Object[] toArray() {
			return toObjectArray(1);
		}
		
		public final <T> T[] toArray(T[] array) {
			return toTypedArray(array, 1);
		}
	}
	
	/**
	 * Set equality means the same size and containment. A NullPointerException or
	 * ClassCastException raised by containsAll is reported as not equal.
	 */
	public static <T> boolean setEquals(Set<T> this_, Object that) {
		if (this_ == that)
			return true;

		if (that instanceof Set<?>) {
			Set<?> other = (Set<?>) that;
			
			try {
				return this_.size() == other.size() && this_.containsAll(other);
			} catch (NullPointerException ignored) {
				return false;
			} catch (ClassCastException ignored) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Set view of the keys stored in this container.
	 */
	
	final class KeySetView implements Set<K> {
		
		public final boolean add(K object) {
			throw new UnsupportedOperationException();
		}
		
		public final boolean addAll(Collection<? extends K> collection) {
			throw new UnsupportedOperationException();
		}
		
		public final void clear() {
			clearAll();
		}
		
		@SuppressWarnings("unchecked")
		public final boolean contains(Object object) {
			return indexOfKey(object) >= 0;
		}
		
		public final boolean containsAll(Collection<?> collection) {
			// Goes through the map's containsKey instead of indexOfKey.
			Map map = getMap();
			for (Object o : collection)
				if (!map.containsKey(o))
					return false;
			return true;
		}
		
		public final boolean isEmpty() {
			return getSize() == 0;
		}
		
		public final Iterator<K> iterator() {
			return new ColumnIterator<K>(0);
		}
		
		public final boolean remove(Object object) {
			int index;
			if ((index = indexOfKey(object)) >= 0) {
				removeAt(index);
				return true;
			}
			return false;
		}
		
		public final boolean removeAll(Collection<?> collection) {
			Map map = getMap();
			// Reports a change only by comparing the map size before and after the removals.
			int initialSize = map.size();
			for (Object o : collection)
				map.remove(o);
			return initialSize != map.size();
		}
		
		public final boolean retainAll(Collection<?> collection) {		
			return retainKeys(getMap(), collection);
		}
		
		public final int size() {
			return getSize();
		}
		
		public final Object[] toArray() {
			return toObjectArray(0);
		}
		
		public final <T> T[] toArray(T[] array) {
			return toTypedArray(array, 0);
		}
		
		@Override
		public final boolean equals(Object object) {
			return setEquals(this, object);
		}
		
		@Override
		public final int hashCode() {
			// As the Set contract requires, this is the sum of the key hashes, with null counted
			// as 0.
			int result = 0;
			for (int i = getSize() - 1; i >= 0; i--) {
				Object o = getPart(i, 0);
				result += o == null ? 0 : o.hashCode();
			}
			return result;
		}
	}
	
	/**
	 * Iterator over the entries that also serves as the {@link Map.Entry} of the current element,
	 * providing modification access to the underlying container.
	 */
	
	final class EntryIterator implements Iterator, Map.Entry<K, V> {
		
		/**
		 * index starts at -1 because next increments before reading, and lastIndex is the last
		 * valid index. With 3 entries, hasNext is true for index -1, 0 and 1, which gives three
		 * calls to next.
		 */
		private int index = -1;
		private int lastIndex = getSize() - 1;
		private boolean hasCurrent = false;
		
		/**
		 * Advance to the next element.
		 */
		
		public final Object next() {
			index++;
			hasCurrent = true;
			// Returns the iterator itself as the entry, so a kept entry always shows whichever
			// element the iterator is on now, not the one it was returned for.
			return this;
		}
		
		/**
		 * Determine if more elements exist in this container.
		 */
		
		public final boolean hasNext() {
			return index < lastIndex;
		}
		
		/**
		 * Remove the current element from container.
		 */
		
		public final void remove() {
			if (!hasCurrent)
				throw new IllegalStateException();
			
			// Removes first and then steps back, so the following next lands on the entry that
			// moved into this slot.
			removeAt(index);
			index--;
			lastIndex--;
			hasCurrent = false;
		}
		
		/**
		 * Return the key of the current element.
		 */
		
		@SuppressWarnings("unchecked")
		public final K getKey() {
			// The key, value, setValue, equals and hashCode calls below all throw here when there
			// is no current element.
			if (!hasCurrent)
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			return (K)getPart(index, 0);
		}
		
		/**
		 * Return the value of the current element.
		 */
		
		@SuppressWarnings("unchecked")
		public final V getValue() {
			if (!hasCurrent)
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			return (V)getPart(index, 1);
		}
		
		/**
		 * Assign a new value to the current element.
		 */
		
		public final V setValue(V object) {
			if (!hasCurrent)
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			// Writes through to the container and returns whatever setValueAt returns.
			return setValueAt(index, object);
		}
		
		/**
		 * Determine if another {@link Map.Entry} object is equal to the current one.
		 */
		
		@SuppressWarnings("unchecked")
		@Override
		public final boolean equals(Object object) {
			if (!hasCurrent)
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			if (!(object instanceof Map.Entry))
				return false;
			Map.Entry<K, V> entry = (Map.Entry<K, V>)object;
			// Both the key and the value are compared with ArrayUtils.equal against the entry at
			// the current index.
			return ArrayUtils.equal(entry.getKey(), getPart(index, 0))
				&& ArrayUtils.equal(entry.getValue(), getPart(index, 1));
		}
		
		/**
		 * Return the hash code of the current element.
		 */
		
		@SuppressWarnings("unchecked")
		@Override
		public final int hashCode() {
			if (!hasCurrent)
				throw new IllegalStateException("This container does not support retaining Map.Entry objects");
			Object k = getPart(index, 0);
			Object v = getPart(index, 1);
			// Matches the Map.Entry hash formula: the key hash XOR the value hash, with null
			// counted as 0.
			return (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
		}
		
		/**
		 * Return string representation of the current element.
		 */
		
		@Override
		public final String toString() {
			return getKey() + "=" + getValue();
		}
	}
	
	/**
	 * Set view of the entries stored in this container.
	 */
	
	final class EntrySetView implements Set {
		
		public final boolean add(Object object) {
			throw new UnsupportedOperationException();
		}
		
		public final boolean addAll(Collection collection) {
			// Each element is cast to Map.Entry and put into the container. The result is true
			// only if the size changed, so replacing the value of an existing key returns false.
			int oldSize = getSize();
			for (Object i : collection) {
				Map.Entry entry = (Map.Entry)i;
				put((K)entry.getKey(), (V)entry.getValue());
			}
			return oldSize != getSize();
		}
		
		public final void clear() {
			clearAll();
		}
		
		@SuppressWarnings("unchecked")
		public final boolean contains(Object object) {
			if (!(object instanceof Map.Entry))
				return false;
			Map.Entry<K, V> entry = (Map.Entry<K, V>)object;
			int index;
			// Looks up the entry's key, then compares the stored value with the entry's value.
			if ((index = indexOfKey(entry.getKey())) >= 0)
				return ArrayUtils.equal(getPart(index, 1), entry.getValue());
			return false;
		}
		
		public final boolean containsAll(Collection collection) {
			for (Object o : collection)
				if (!contains(o))
					return false;
			return true;
		}
		
		public final boolean isEmpty() {
			return getSize() == 0;
		}
		
		public final Iterator<Map.Entry<K, V>> iterator() {
			return new EntryIterator();
		}
		
		public final boolean remove(Object object) {
			throw new UnsupportedOperationException();
		}
		
		public final boolean removeAll(Collection collection) {
			throw new UnsupportedOperationException();
		}
		
		public final boolean retainAll(Collection collection) {
			throw new UnsupportedOperationException();
		}
		
		public final int size() {
			return getSize();
		}
		
		public final Object[] toArray() {
			throw new UnsupportedOperationException();
		}
		
		public final Object[] toArray(Object[] array) {
			throw new UnsupportedOperationException();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public final boolean equals(Object object) {
			return setEquals(this, object);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public final int hashCode() {
			int result = 0;
			// The sum of each entry's key-hash XOR value-hash, which matches how a Set of
			// Map.Entry objects hashes.
			for (int i = getSize() - 1; i >= 0; i--) {
				Object k = getPart(i, 0);
				Object v = getPart(i, 1);
				result += (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
			}
			return result;
		}
	}
	
	// =====
	
	KeyValueCollections() {
	}
	
	// Set view of the keys stored in this container
	
	KeyValueCollections<K, V>.KeySetView keys;
	
	// Collection view of the values stored in this container
	
	KeyValueCollections<K, V>.ValuesCollection values;
	
	// Set view of the entries stored in this container
	
	KeyValueCollections<K, V>.EntrySetView entries;
}
