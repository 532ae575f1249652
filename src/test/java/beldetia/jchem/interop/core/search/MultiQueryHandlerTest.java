package beldetia.jchem.interop.core.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

import beldetia.jchem.db.JChemSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;

public class MultiQueryHandlerTest {

    /** A completed non-progressive search hands out its hits once, then the end marker. */
    @Test(timeout = 10000)
    public void nonProgressiveHitsAreReturnedOnce() throws Exception {
        MultiQueryHandler qh = new MultiQueryHandler(new JChemSearch(), new Molecule[0], 10, new ConnectionHandler(), null);
        qh.start();
        Field hits = MultiQueryHandler.class.getDeclaredField("consolidatedHits");
        hits.setAccessible(true);
        ((IntVector) hits.get(qh)).add(7);
        assertArrayEquals(new int[] {7}, qh.getNextHits());
        assertNull(qh.getNextHits());
    }
}
