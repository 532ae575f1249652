package beldetia.sss.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SearchUtilTest {

    /** Link nodes, tautomers and vague bonds are enumerated unless the query must match exactly. */
    @Test
    public void enumerationCodes() {
        assertEquals(1 | 2 | 320, SearchUtil.getEnumerationOption(false, false, true, 4));
        assertEquals(2, SearchUtil.getEnumerationOption(true, false, true, 4));
        assertEquals(1 | 512, SearchUtil.getEnumerationOption(false, false, false, 1, true));
        assertEquals(0, SearchUtil.getEnumerationOption(false, true, false, 0, true));
    }
}
