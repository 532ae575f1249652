package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntPermutationImplTest {

    @Test
    public void addTakesWhatCanAddAccepts() {
        IntPermutationImpl p = new IntPermutationImpl(new int[]{0, 1}, new int[]{1, 2});
        // a pair that is already mapped
        assertTrue(p.canAdd(0, 1));
        p.add(0, 1);
        assertEquals(1, p.getTo(0));
        assertEquals(0, p.getFrom(1));
        assertFalse(p.canAdd(0, 2));
    }
}
