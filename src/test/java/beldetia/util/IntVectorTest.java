package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntVectorTest {

    @Test
    public void insertRemoveAndSearch() {
        IntVector v = new IntVector(1);
        v.add(5);
        v.add(1);
        v.add(0, 9);                 // insert at the front
        v.insertElementAt(7, 1);     // value, index
        assertArrayEquals(new int[] {9, 7, 5, 1}, v.toArray());
        assertEquals(7, v.remove(1));
        assertTrue(v.removeElement(1));
        assertFalse(v.removeElement(42));
        assertEquals(5, v.removeLast());
        assertArrayEquals(new int[] {9}, v.toArray());
    }

    @Test
    public void sortedBinarySearchAndCounts() {
        IntVector v = new IntVector(new int[] {4, 2, 4, 8});
        assertEquals(2, v.count(4));
        assertTrue(v.hasSeveralValues());
        v.sort();
        assertEquals(3, v.indexOfWithBinarySearch(8));
        assertEquals(-1, v.indexOfWithBinarySearch(3));
        assertEquals(2, v.indexOf(4, 2));
        assertFalse(new IntVector(new int[] {3, 3}).hasSeveralValues());
    }

    @Test
    public void setSizeClearsNewElementsAndCloneIsDeep() {
        IntVector v = new IntVector(new int[] {1, 2, 3});
        v.setSize(1);
        v.setSize(3);
        assertArrayEquals(new int[] {1, 0, 0}, v.toArray());
        IntVector c = (IntVector) v.clone();
        c.set(0, 99);
        assertEquals(1, v.get(0));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void getPastSizeFails() {
        IntVector v = new IntVector(10);
        v.add(1);
        v.get(1);
    }
}
