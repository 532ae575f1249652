package beldetia.clustering.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DefaultEntityStoreTest {

    @Test
    public void refusedBatchRegistersNoName() {
        DefaultEntityStore s = new DefaultEntityStore(1, 0, 0, 0, 0, 0);
        s.addIntProperties(new String[] {"a"});
        try {
            s.addIntProperties(new String[] {"b", "a"});
            fail();
        } catch (IllegalArgumentException e) {
        }
        try {
            s.addIntProperties(new String[] {"c", "c"});
            fail();
        } catch (IllegalArgumentException e) {
        }
        int[] idx = s.addIntProperties(new String[] {"b"});
        Entity e = s.addEntity();
        e.flatProperties().setIntProperty(idx[0], 7);
        assertEquals(7, e.flatProperties().getIntProperty(idx[0]));
        assertEquals(2, s.getIntPropertyCount());
    }
}
