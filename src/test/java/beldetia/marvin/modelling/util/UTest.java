package beldetia.marvin.modelling.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UTest {

    @Test
    public void permutedCopyFillsRowIFromRowPermI() {
        double[][] src = {{1, 1, 1}, {2, 2, 2}, {3, 3, 3}};
        double[][] dest = new double[3][3];
        U.copyTo(src, dest, new int[] {2, -1, 1});
        assertArrayEquals(new double[] {3, 3, 3}, dest[0], 0);
        assertArrayEquals(new double[] {0, 0, 0}, dest[1], 0);
        assertArrayEquals(new double[] {2, 2, 2}, dest[2], 0);
    }

    @Test
    public void inverseLookupMarksAbsentItems() {
        assertArrayEquals(new int[] {-1, 0, -1, 1}, U.genInverse(new int[] {1, 3}, 4));
        assertArrayEquals(new int[] {1, 2, 0}, U.genInverse(new int[] {2, 0, 1}));
        assertArrayEquals(new int[] {1, -1}, U.genInverse(new int[] {5, 7}, new int[] {7, 9}));
    }

    @Test
    public void setOperationsKeepTheOrderOfTheFirstList() {
        assertArrayEquals(new int[] {4, 2}, U.and(new int[] {4, 1, 2}, new int[] {2, 4}));
        assertArrayEquals(new int[] {1}, U.remove(new int[] {4, 1, 2}, new int[] {2, 4}));
        assertArrayEquals(new int[] {4, 1, 2, 7}, U.appendUnique(new int[] {4, 1, 2}, new int[] {2, 7}));
        assertTrue(U.hasCommon(new int[] {3, 1, 3}));
        assertFalse(U.hasCommon(new int[] {3, 1}, new int[] {2}));
        assertEquals("0,2", U.sel(U.createSets(new int[] {2, 0}, 3)));
    }
}
