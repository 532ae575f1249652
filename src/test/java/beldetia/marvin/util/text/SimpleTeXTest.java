package beldetia.marvin.util.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimpleTeXTest {

    /** The MDL reader's conversion: digits of a label become subscripts in short notation. */
    @Test
    public void mdlLabelToShortNotation() {
        String tex = SimpleTeX.convertShort2TeX("CO2H", 1);
        assertEquals("CO_{2}H", tex);
        assertEquals("CO\\s2H", SimpleTeX.convertTeX2Short(tex, 0));
        assertEquals("CO2H", SimpleTeX.convertTeX2Short(tex, 1));
        assertEquals("SO_{4}^{2-}", SimpleTeX.convertShort2TeX("SO\\s4\\S2-", 0));
        assertEquals("R\\_1", SimpleTeX.convertShort2TeX("R_1", 0));
    }

    @Test
    public void parsesStringsAttributesAndAlignment() {
        String tex = "NH_2\\nR\\italic{x}";
        SimpleTeX t = new SimpleTeX(tex, tex.indexOf('R'));
        assertEquals(4, t.getStringCount());
        assertEquals("NH", t.getString(0));
        assertEquals(1 | 16, t.getAttributes(1));   // subscript, ends the line
        assertEquals("R", t.getString(2));
        assertEquals(8, t.getAttributes(3));        // italic
        assertEquals(2, t.getAlignStringIndex());
        assertEquals(0, t.getAlignCharIndex());

        // an atom label: "_{..}" is one subscript group, "^" raises one character
        t = new SimpleTeX("_{1,1}CH_3^+", -1);
        assertEquals(4, t.getStringCount());
        assertEquals("1,1", t.getString(0));
        assertEquals(1, t.getAttributes(0));
        assertEquals("CH", t.getString(1));
        assertEquals(0, t.getAttributes(1));
        assertEquals("+", t.getString(3));
        assertEquals(2, t.getAttributes(3));
    }
}
