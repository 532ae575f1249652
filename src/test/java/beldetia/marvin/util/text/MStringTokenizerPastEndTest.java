package beldetia.marvin.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MStringTokenizerPastEndTest {

    @Test
    public void backAfterAReadPastTheEndStaysAtTheEnd() {
        // The way GridBagView reads the optional column count of a text field: a default for a
        // missing token, then back() when it is not a number.
        MStringTokenizer t = new MStringTokenizer(":L:10");
        assertEquals("L", t.trimNextToken(""));
        assertEquals("10", t.trimNextToken(""));
        assertEquals("", t.trimNextToken(""));
        t.back();
        assertFalse(t.hasMoreTokens());
        assertNull(t.nextToken());
    }
}
