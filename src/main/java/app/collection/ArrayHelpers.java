/*
 * Shared helpers for the sparse arrays. They provide empty arrays to start from, a rule that
 * rounds capacities up, and a binary search whose negative result also tells where a missing key
 * would go.
 */
package app.collection;

/**
 * Array sizing and search shared by the sparse arrays.
 */
final class ArrayHelpers {
    /**
     * Shared zero-length arrays, so an empty sparse array need not allocate its own.
     */
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayHelpers() {}

    /**
     * A capacity of at least need, rounded up so that the array takes a power-of-two number of
     * bytes less the 12-byte array header.
     */
    static int idealIntArraySize(int need) {
        // Example: need 10 gives 40 bytes. 16 - 12 = 4 and 32 - 12 = 20 are too small, but 64 - 12
        // = 52 fits, so the result is 13 ints. Need 0 gives 1.
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }

    /**
     * Searches keys[0, size), which must be ascending. Returns the index of key, or the bitwise
     * complement of the index where it would be inserted.
     */
    static int binarySearch(int[] keys, int size, int key) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            final int midVal = keys[mid];
            if (midVal < key) {
                lo = mid + 1;
            } else if (midVal > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // Example: for keys {1, 3, 5} and key 4, lo ends at 2, so the result is ~2, which is -3.
        // An empty range (size 0) returns -1.
        return ~lo;
    }
}
