package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ArrayToolsTest {

    @Test
    public void binarySearchUsesInclusiveEndAndInsertionPoint() {
        int[] a = {1, 3, 3, 3, 7, 99};
        // the last element (99) is outside the searched range 0..4
        assertEquals(-6, ArrayTools.binarySearch(a, 99, 0, 4));
        assertEquals(-2, ArrayTools.binarySearch(a, 2, 0, 4));
        assertEquals(1, ArrayTools.binarySearchForFirst(a, 3, 0, 4));
        assertEquals(-1, ArrayTools.binarySearchForFirst(a, 5, 0, 4));
    }

    @Test
    public void initArrayReusesLongEnoughArrays() {
        int[] a = {5, 5, 5, 5};
        assertSame(a, ArrayTools.initArrayAndFill(a, 2, -1));
        assertArrayEquals(new int[] {-1, -1, 5, 5}, a);
        assertEquals(6, ArrayTools.initArray(a, 6).length);
    }

    @Test
    public void sortDescendingMovesRowsWithKeys() {
        int[] keys = {2, 5, 3};
        int[][] rows = {{0, 1}, {1, 2, 3, 4, 5}, {6, 7, 8}};
        ArrayTools.sortDescending(keys, rows);
        assertArrayEquals(new int[] {5, 3, 2}, keys);
        assertArrayEquals(new int[] {6, 7, 8}, rows[1]);
        assertEquals(-1, ArrayTools.indexInArray(new String[] {"a", null}, "b"));
        assertEquals(1, ArrayTools.indexInArray(new String[] {"a", null}, null));
    }
}
