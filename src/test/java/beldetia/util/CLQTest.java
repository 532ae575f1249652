package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CLQTest {

    @Test
    public void repeatedOptionIsReadByRepeatedLookups() throws Exception {
        CLQ clq = new CLQ(new String[] {"-s", "a", "b", "-s", "c", "d", "in.smi"}, null);
        assertEquals("a", clq.lookup("-s", "--set", "", 3, false, false).getString());
        assertEquals("c", clq.lookup("-s", "--set", "", 3, false, false).getString());
        assertNull(clq.lookup("-s", "--set", "", 3, false, false));
        assertEquals("in.smi", clq.notUsed());
    }

    @Test
    public void optionTakenAsFlagGivesItsValueToALaterLookup() throws Exception {
        CLQ clq = new CLQ(new String[] {"-T", "logp", "-v"}, null);
        assertNotNull(clq.lookup("-T", "--generate-training-data", "", 1, false, false));
        assertEquals("logp", clq.lookup("-T", "--generate-training-data", "", 2, false, false).getString());
        assertNotNull(clq.lookup("-v", "--verbose", "", 1, false, false));
        assertNull(clq.notUsed());
    }
}
