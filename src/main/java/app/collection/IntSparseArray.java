package app.collection;

/**
 * Keys in keys[0, count) stay strictly ascending, with each value at the same position. A removed
 * entry keeps its key and holds TOMBSTONE until compact() runs, so count includes removed entries
 * while needsCompaction is set.
 */
public class IntSparseArray<E> implements Cloneable {

    /**
     * Compared by identity only, and no caller value can be this object.
     */
    private static final Object TOMBSTONE = new Object();
    private int[] keys;
    private Object[] values;
    private int count = 0;
    private boolean needsCompaction = false;

    /**
     * Creates a new SparseArray containing no mappings.
     */
    public IntSparseArray() {
        this(10);
    }

    /**
     * Removes all tombstones created by calls to {@link #remove(int)}.
     */
    private void compact() {
        int curr = 0;
        int fill = 0;
        final int[] keys = this.keys;
        final Object[] values = this.values;
        final int count = this.count;
        // Stable pass that keeps key order: keys [1,3,5,7] with values [a,T,c,T] become [1,5] and
        // [a,c], with count 2.
        while (curr < count) {
            final Object v = values[curr];
            if (v != TOMBSTONE) {
                if (curr != fill) {
                    keys[fill] = keys[curr];
                    values[fill] = v;
                    // Clears the vacated slot so the moved value is not also held past count.
                    values[curr] = null;
                }
                fill++;
            }
            curr++;
        }
        needsCompaction = false;
        this.count = fill;
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * appending it to the end of the arrays when the key is greater than
     * every key present; otherwise delegates to {@link #insert}.
     */
    public void put(int key, E value) {
        // Frequent case: inserting a key that's greater than the largest we have thus far
        final int count = this.count;
        if (count == 0 || key > keys[count - 1]) {
            // Don't bother compacting if we can just put this element where it belongs
            if (needsCompaction && count >= keys.length) {
                // Compaction pays off only when the arrays are full. Afterwards key is still the
                // largest, since the last live key is no larger than before.
                compact();
            }
            // Re-read because compact() may have lowered count, which leaves the local copy stale.
            final int pos = this.count;
            if (pos >= keys.length) {
                final int n = ArrayHelpers.idealIntArraySize(pos + 1);
                final int[] nkeys = new int[n];
                final Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }
            keys[pos] = key;
            values[pos] = value;
            this.count = pos + 1;
            return;
        }
        insert(key, value);
    }

    /**
     * Removes all mappings from this SparseArray.
     */
    public void clear() {
        final int count = this.count;
        final Object[] values = this.values;
        // Releases value references; keys past count are never read.
        for (int i = 0; i < count; i++) {
            values[i] = null;
        }
        this.count = 0;
        needsCompaction = false;
    }


    /**
     * {@inheritDoc}
     *
     * <p>This implementation clones the IntSparseArray's internal
     * {@code key} and {@code value} arrays. The key and value objects
     * themselves are not cloned.</p>
     */
    @Override
    public IntSparseArray<E> clone() {
        IntSparseArray<E> clone = null;
        // The catch cannot be reached, as this class implements Cloneable. The arrays are copied
        // but the stored values are shared, and tombstones still match because TOMBSTONE is
        // static.
        try {
            clone = (IntSparseArray<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException ignored) {
        }
        return clone;
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(int key) {
        // Removed keys stay searchable, so removing twice is a no-op and a later insert of the key
        // overwrites the marker.
        int index = ArrayHelpers.binarySearch(keys, count, key);

        Object[] values = this.values;
        if (index >= 0 && values[index] != TOMBSTONE) {
            values[index] = TOMBSTONE;
            needsCompaction = true;
        }
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public E get(int key) {
        return this.getOrDefault(key, /* valueIfKeyNotFound= */ null);
    }

    /**
     * Implementation equivalent to {@link java.util.Map#getOrDefault(Object, Object)}.
     */
    @SuppressWarnings("unchecked")
    public E getOrDefault(int key, E valueIfKeyNotFound) {
        int index = ArrayHelpers.binarySearch(keys, count, key);

        // A removed key counts as absent; a key mapped to null returns null, not the default.
        if (index < 0 || values[index] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[index];
        }
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * SparseArray stores.
     * <p><p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        // Compacting first makes index a position among live entries only; it must be below
        // size().
        if (needsCompaction) {
            compact();
        }
        return keys[index];
    }

    /**
     * Gets the index for which {@link #keyAt} would return the
     * specified key, or a negative number if the specified
     * key is not mapped.
     */
    public int indexOfKey(int key) {
        // Compacts first so that a non-negative result is valid for keyAt and valueAt.
        if (needsCompaction) {
            compact();
        }
        return ArrayHelpers.binarySearch(keys, count, key);
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void insert(int key, E value) {
        int index = ArrayHelpers.binarySearch(keys, count, key);
        if (index >= 0) {
            values[index] = value;
        } else {
            final int keyIndex = ~index;
            // The neighbouring keys bracket key, so reusing this removed slot keeps the order
            // without shifting.
            if (keyIndex < count && values[keyIndex] == TOMBSTONE) {
                keys[keyIndex] = key;
                values[keyIndex] = value;
                return;
            }

            // Compacts only when full, where it may avoid growing the arrays.
            if (needsCompaction && count >= keys.length) {
                compact();

                // Search again because indices may have changed.
                index = ~ArrayHelpers.binarySearch(keys, count, key);
            } else {
                index = keyIndex;
            }

            final int pos = count;
            if (pos >= keys.length) {
                final int n = ArrayHelpers.idealIntArraySize(pos + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right to free index: keys [2,5,9] with 7 inserted give index 2 and
            // [2,5,7,9].
            if (count - index != 0) {
                System.arraycopy(keys, index, keys, index + 1, count - index);
                System.arraycopy(values, index, values, index + 1, count - index);
            }

            keys[index] = key;
            values[index] = value;
            count++;
        }
    }

    /**
     * @see #remove(int)
     */
    public void delete(int key) {
        remove(key);
    }

    /**
     * Returns the number of key-value mappings that this SparseArray
     * currently stores.
     */
    public int size() {
        if (needsCompaction) {
            compact();
        }
        return count;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * SparseArray stores.
     * <p>
     * The values corresponding to indices in ascending order are guaranteed to
     * be associated with keys in ascending order, e.g., <code>valueAt(0)</code> will return the
     * value associated with the smallest key and <code>valueAt(size()-1)</code> will return the
     * value associated with the largest key.</p>
     */
    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (needsCompaction) {
            compact();
        }
        return (E) values[index];
    }

    /**
     * Provides a human-readable version of this sparse array. The format is
     * equivalent to Java's AbstractMap.toString().
     */
    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(count * 28);
        buffer.append('{');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            // A self-reference prints as a label instead of recursing into toString forever.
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
     * Creates a new SparseArray containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.
     *
     * @param initialCapacity The number of mappings that the SparseArray should be able to hold
     *                        without additional memory allocation.
     */
    public IntSparseArray(int initialCapacity) {
        // Capacity 0 starts on the shared empty arrays, and the first put grows them.
        if (initialCapacity == 0) {
            keys = ArrayHelpers.EMPTY_INTS;
            values = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            final int n = ArrayHelpers.idealIntArraySize(initialCapacity);
            keys = new int[n];
            values = new Object[n];
        }
        count = 0;
    }
}
