package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CxOptionsTest {

    /** The self-test's job: repeatable options keep every value in order, with "sep=" separators. */
    @Test
    public void repeatableOptionsWithOwnSeparator() {
        CxOptions o = new CxOptions(new String[] {"A", "TABLETYPE"}, new String[] {"A"},
                "sep=! a=x(1,2)!A=y!tableType=any", ",", '=');
        assertEquals(Arrays.asList(new String[] {"x(1,2)", "y"}), o.getValueList("a"));
        assertEquals("any", o.getStringValue("TABLETYPE"));
    }

    @Test
    public void lastValueWinsAndBooleans() {
        CxOptions o = new CxOptions("a:1 b:y a:2 c:N");
        assertEquals(2, o.getIntValue("A", 0));
        assertTrue(o.getBoolValue("b", false));
        assertFalse(o.getBoolValue("c", true));
        assertTrue(o.getBoolValue("missing", true));
        assertNull(o.getValue("missing"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownOptionIsRejected() {
        new CxOptions(new String[] {"a"}, "a:1 b:2");
    }

    @Test(expected = IllegalArgumentException.class)
    public void badBooleanIsRejected() {
        new CxOptions("b:maybe").getBoolValue("b", false);
    }
}
