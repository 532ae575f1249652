package beldetia.struc.graphics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MTextDocumentTest {

    @Test
    public void stringFormKeepsSectionsAndEscapes() {
        MTextDocument d = new MTextDocument();
        d.append("H", MTextAttributes.DEFAULT);
        d.append("2", new MTextAttributes(641, -1, null, null, 0.7, 0, -0.4));
        d.append("O {x}", MTextAttributes.DEFAULT);
        MTextDocument e = new MTextDocument();
        e.readFromString(d.toString());
        assertEquals("H2O {x}", e.getPlainText());
        assertEquals(3, e.getSectionCount());
        assertEquals(-1, e.getSection(1).getAttributes().getSubLevel());
        assertEquals(0.7, e.getSection(1).getAttributes().getScale(), 0);
        assertEquals(2, e.getSection(2).getPosition());
    }

    @Test
    public void plainTextIsReadAsIs() {
        MTextDocument d = new MTextDocument();
        d.readFromString("a {b");
        assertEquals("a {b", d.getPlainText());
        assertEquals("a \\{b", d.toString());
    }
}
