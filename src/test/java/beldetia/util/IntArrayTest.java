package beldetia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntArrayTest {

    /** The self-test's job: values spread over several blocks are found after sort(). */
    @Test
    public void binarySearchFindsValuesAcrossBlocksAfterSort() {
        IntArray a = new IntArray(4);
        int[] values = {9, 3, 7, 1, 5, 11, 13, 2, 8, 0};
        for (int i = 0; i < values.length; i++) {
            a.add(values[i]);
        }
        a.sort();
        for (int v = 0; v < 14; v++) {
            int expected = (v == 4 || v == 6 || v == 10 || v == 12) ? -1 : a.indexOf(v);
            assertEquals("value " + v, expected, a.indexOfWithBinarySearch(v));
        }
        assertEquals(-1, a.indexOfWithBinarySearch(-5));
    }

    @Test
    public void binarySearchIgnoresBlocksLeftFromBeforeClear() {
        IntArray a = new IntArray(4);
        for (int i = 0; i < 6; i++) {
            a.add(i);
        }
        a.clear();
        a.add(5);
        a.add(3);
        a.sort();
        assertEquals(1, a.indexOfWithBinarySearch(5));
    }

    @Test(expected = IllegalStateException.class)
    public void binarySearchNeedsSort() {
        IntArray a = new IntArray(4);
        a.add(1);
        a.indexOfWithBinarySearch(1);
    }

    @Test(expected = IllegalStateException.class)
    public void clearDropsSortedState() {
        IntArray a = new IntArray(4);
        a.add(1);
        a.sort();
        a.clear();
        a.indexOfWithBinarySearch(1);
    }
}
