package beldetia.math.discrete;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class IteratorsTest {

    @Test
    public void permutationsInOrderAndResettable() {
        PermutationIterator p = new PermutationIterator(3);
        int count = 0;
        int[] last = null;
        while (p.hasNext()) {
            last = p.next();
            last[0] = 7;        // callers may change the returned array
            count++;
        }
        assertEquals(6, count);
        p.reset();
        assertArrayEquals(new int[] {0, 1, 2}, p.next());
    }

    @Test
    public void combinations() {
        CombinationIterator c = new CombinationIterator(4, 3);
        assertArrayEquals(new int[] {0, 1, 2}, c.next());
        c.next();
        c.next();
        assertArrayEquals(new int[] {1, 2, 3}, c.next());
        assertFalse(c.hasNext());
        assertFalse(new CombinationIterator(2, 3).hasNext());
    }
}
