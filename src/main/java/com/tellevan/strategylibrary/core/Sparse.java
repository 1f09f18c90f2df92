/*
 * Provides two sorted int-key maps, one with object values in an ArrayList and one with int values
 * in a parallel int array. Both find keys by binary search over the used part of the keys array.
 * Both insert through insertKey, which shifts the tail right and grows the array when it is full,
 * and both remove by shifting the tail left. clone copies the arrays, so the copy and the original
 * change independently.
 */
package com.tellevan.strategylibrary.core;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sparse arrays (int keys kept sorted, as android.util.SparseArray and SparseIntArray) made of plain
 * fields, so that Gson can save and load them: keys holds the first size keys in ascending order and
 * values the value of each key at the same index.
 */
public class Sparse {

	/**
	 * Returns the array to use after the insert, which is a new, larger one when the array was
	 * full: capacity 0 becomes 4, and 4 becomes 8. Example: keys {2,5,9} with size 3, capacity 4,
	 * index 1 and key 3 give {2,3,5,9}.
	 */
	private static int[] insertKey(int[] keys, int size, int index, int key) {
		if (size == keys.length) keys = Arrays.copyOf(keys, Math.max(4, size * 2));
		System.arraycopy(keys, index, keys, index + 1, size - index);
		keys[index] = key;
		return keys;
	}

	public static class SparseArrayToGson<E> implements Cloneable {
		/**
		 * Only the first values.size() entries are keys. Slots beyond that are spare capacity and
		 * may hold stale keys.
		 */
		private int[] keys = new int[0];
		private ArrayList<E> values = new ArrayList<>();

		/** The index of the key, or a negative number (-insertion point - 1) when it is missing. */
		public int indexOfKey(int key) {
			// Searches only the used entries, so spare slots never match. Example: keys {2,5,9}
			// and key 6 give -3, which means insertion point 2.
			return Arrays.binarySearch(keys, 0, values.size(), key);
		}

		public E get(int key) {
			return get(key, null);
		}

		public E get(int key, E valueIfKeyNotFound) {
			int i = indexOfKey(key);
			return i < 0 ? valueIfKeyNotFound : values.get(i);
		}

		public void put(int key, E value) {
			int i = indexOfKey(key);
			if (i >= 0) {
				values.set(i, value);
			} else {
				// Turns the negative search result back into the insertion point, so -3 becomes 2
				// and the keys stay sorted.
				i = -i - 1;
				keys = insertKey(keys, values.size(), i, key);
				// The ArrayList insert shifts values the same way insertKey shifted keys, so each
				// index still pairs a key with its value.
				values.add(i, value);
			}
		}

		public void append(int key, E value) {
			put(key, value);
		}

		public void delete(int key) {
			int i = indexOfKey(key);
			if (i >= 0) removeAt(i);
		}

		public void remove(int key) {
			delete(key);
		}

		public void removeAt(int index) {
			// Shifts the following keys one place left. The last used slot keeps a stale copy,
			// which size() then excludes.
			System.arraycopy(keys, index + 1, keys, index, values.size() - index - 1);
			values.remove(index);
		}

		public int size() {
			return values.size();
		}

		public int keyAt(int index) {
			return keys[index];
		}

		public E valueAt(int index) {
			return values.get(index);
		}

		public void setValueAt(int index, E value) {
			values.set(index, value);
		}

		public int indexOfValue(E value) {
			for (int i = 0; i < values.size(); i++) {
				// Compares by identity (==), not equals, so an equal but distinct object is not
				// found.
				if (values.get(i) == value) return i;
			}
			return -1;
		}

		public boolean contains(int key) {
			return indexOfKey(key) >= 0;
		}

		public void clear() {
			keys = new int[0];
			values.clear();
		}

		@SuppressWarnings("unchecked")
		@Override
		public SparseArrayToGson<E> clone() {
			try {
				SparseArrayToGson<E> c = (SparseArrayToGson<E>) super.clone();
				c.keys = keys.clone();
				// A new list holding the same value objects. The values themselves are shared with
				// the original.
				c.values = new ArrayList<>(values);
				return c;
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static class SparseIntArrayToGson implements Cloneable {
		private int[] keys = new int[0];
		private int[] values = new int[0];
		/**
		 * The count of used slots. keys and values always have the same length, since both grow
		 * together through insertKey.
		 */
		private int size;

		/** The index of the key, or a negative number (-insertion point - 1) when it is missing. */
		public int indexOfKey(int key) {
			return Arrays.binarySearch(keys, 0, size, key);
		}

		public int get(int key) {
			return get(key, 0);
		}

		public int get(int key, int valueIfKeyNotFound) {
			int i = indexOfKey(key);
			return i < 0 ? valueIfKeyNotFound : values[i];
		}

		public void put(int key, int value) {
			int i = indexOfKey(key);
			if (i >= 0) {
				values[i] = value;
			} else {
				i = -i - 1;
				keys = insertKey(keys, size, i, key);
				// Reuses insertKey for the values, so values grows and shifts exactly like keys.
				values = insertKey(values, size, i, value);
				size++;
			}
		}

		public void append(int key, int value) {
			put(key, value);
		}

		public void delete(int key) {
			int i = indexOfKey(key);
			if (i >= 0) removeAt(i);
		}

		public void removeAt(int index) {
			System.arraycopy(keys, index + 1, keys, index, size - index - 1);
			System.arraycopy(values, index + 1, values, index, size - index - 1);
			size--;
		}

		public int size() {
			return size;
		}

		public int keyAt(int index) {
			return keys[index];
		}

		public int valueAt(int index) {
			return values[index];
		}

		public void setValueAt(int index, int value) {
			values[index] = value;
		}

		public int indexOfValue(int value) {
			for (int i = 0; i < size; i++) {
				if (values[i] == value) return i;
			}
			return -1;
		}

		public void clear() {
			// Only resets the count. The arrays keep their capacity and old contents, which later
			// puts overwrite.
			size = 0;
		}

		@Override
		public SparseIntArrayToGson clone() {
			try {
				SparseIntArrayToGson c = (SparseIntArrayToGson) super.clone();
				c.keys = keys.clone();
				c.values = values.clone();
				return c;
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
