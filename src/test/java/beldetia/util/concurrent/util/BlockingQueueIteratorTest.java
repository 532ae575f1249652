package beldetia.util.concurrent.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BlockingQueueIteratorTest {

    @Test(timeout = 5000)
    public void getNextAdvancesAndCloseEndsTheIteration() throws Exception {
        BlockingQueueIterator it = new BlockingQueueIterator(4);
        it.put("a");
        it.put("b");
        it.close();
        assertEquals("a", it.getNext());
        assertEquals("b", it.getNext());
        assertFalse(it.hasNext());
    }
}
