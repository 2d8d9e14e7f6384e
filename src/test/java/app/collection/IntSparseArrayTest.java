/*
 * Tests IntSparseArray through its public calls. Keys must come back ascending whatever the order
 * they were put in, and removed keys must disappear. Absent keys must give a negative insertion
 * hint, and a clone must survive clearing the original.
 */
package app.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntSparseArrayTest {

    /**
     * Joins keyAt for every index with commas and no trailing comma, so any ordering error shows
     * in one string.
     */
    private static String keys(IntSparseArray<String> array) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            result.append(array.keyAt(i)).append(i + 1 < array.size() ? "," : "");
        }
        return result.toString();
    }

    @Test
    public void keysStayOrderedThroughPutInsertRemoveAndKeyAt() {
        IntSparseArray<String> array = new IntSparseArray<>(0);
        // Eleven keys in scrambled order go into an array created with capacity 0, so it must grow
        // from empty.
        for (int key : new int[] {5, 1, 9, 3, 7, 20, 11, 2, 15, 13, 4}) {
            array.put(key, "v" + key);
        }
        assertEquals("1,2,3,4,5,7,9,11,13,15,20", keys(array));

        array.remove(5);
        // Removing a key that is already gone must change nothing.
        array.remove(5);
        array.delete(13);
        assertNull(array.get(5));
        assertEquals("fallback", array.getOrDefault(13, "fallback"));
        array.insert(6, "v6");
        array.put(21, "v21");
        assertEquals("1,2,3,4,6,7,9,11,15,20,21", keys(array));
        assertEquals(4, array.indexOfKey(6));
        // Key 0 would go at index 0, and ~0 is -1.
        assertEquals(-1, array.indexOfKey(0));
        // Key 8 belongs after 7 at index 5 and before 9 at index 6, so the hint is ~6, which is
        // -7.
        assertEquals(~6, array.indexOfKey(8));
        assertEquals("v6", array.valueAt(4));

        // Inserting an existing key replaces its value, so the size stays 11.
        array.insert(7, "seven");
        assertEquals("seven", array.get(7));
        assertEquals(11, array.size());
    }

    @Test
    public void aRemovedSlotIsReusedAndCompactionKeepsValuesWithTheirKeys() {
        IntSparseArray<String> array = new IntSparseArray<>();
        for (int key = 0; key < 10; key++) {
            array.put(key * 10, "v" + key * 10);
        }
        array.remove(30);
        array.insert(35, "v35");
        array.remove(70);
        array.remove(80);
        for (int key = 100; key < 130; key += 10) {
            array.put(key, "v" + key);
        }
        // The clone is taken after removals and inserts, and then the original is cleared. The
        // copy must still hold all 11 keys, each paired with its own value.
        IntSparseArray<String> copy = array.clone();
        array.clear();
        assertEquals(0, array.size());
        assertEquals("0,10,20,35,40,50,60,90,100,110,120", keys(copy));
        for (int i = 0; i < copy.size(); i++) {
            assertEquals("v" + copy.keyAt(i), copy.valueAt(i));
        }
        assertEquals("{0=v0, 10=v10}", toStringOf(0, 10));
    }

    private static String toStringOf(int... keys) {
        IntSparseArray<String> array = new IntSparseArray<>();
        for (int key : keys) {
            array.put(key, "v" + key);
        }
        return array.toString();
    }
}
