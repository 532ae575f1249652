package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventCounterTest {

    @Test
    public void refusesEventsOverTheLimitUntilTheNextPeriod() throws Exception {
        EventCounter c = new EventCounter(200L);
        c.setMaxEventCount(2);
        assertTrue(c.addWithCheck());
        assertTrue(c.addWithCheck());
        assertFalse(c.addWithCheck());
        assertEquals(2, c.getNumberOfSearchesForCurrentPeriod());
        Thread.sleep(250);
        assertTrue(c.addWithCheck());
    }
}
