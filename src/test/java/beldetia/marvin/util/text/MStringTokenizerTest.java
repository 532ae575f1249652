package beldetia.marvin.util.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MStringTokenizerTest {

    @Test
    public void escapesEmptyTokensAndBack() {
        MStringTokenizer t = new MStringTokenizer("a\\,b,,c,d", ',', '\\');
        assertEquals("a,b", t.nextToken());
        assertEquals("", t.nextToken());
        assertEquals("c", t.nextToken());
        t.back();
        assertEquals("c,d", t.nextToken(1));
        assertNull(t.nextToken());
    }

    @Test
    public void whitespaceSeparatedDefaults() {
        MStringTokenizer t = new MStringTokenizer("  M 1   2 ");
        assertEquals("M", t.trimNextToken(""));
        assertEquals(1, t.nextIntDefault(9));
        assertEquals(2, t.nextIntDefault(9));
        assertEquals(9, t.nextIntDefault(9));
        assertArrayEquals(new String[] {"x", "y"}, MStringTokenizer.convertToArray(" x  y"));
    }

    @Test
    public void leadingNonAlphanumericIsSeparator() {
        MStringTokenizer t = new MStringTokenizer("*My Templates*");
        assertEquals("My Templates", t.nextToken());
        assertNull(t.nextToken());
        assertArrayEquals(new String[] {"2", "", "M"}, MStringTokenizer.convertToArray(":2::M"));
    }
}
