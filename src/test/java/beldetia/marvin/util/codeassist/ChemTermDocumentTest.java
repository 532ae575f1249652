package beldetia.marvin.util.codeassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.text.StyleConstants;

import org.junit.Test;

public class ChemTermDocumentTest {

    private static class Provider implements CodeAssistDataProvider {
        public Iterator<Completable> getItemIterator() {
            Completable logp = new Item("logp");
            return Arrays.asList(logp).iterator();
        }
        public Iterator<String> getKeywordIterator() {
            return Arrays.asList("and").iterator();
        }
        public Iterator<String> getCategoryIterator() {
            return Arrays.<String>asList().iterator();
        }
        public void addItem(Completable item) {
        }
        public boolean removeItem(Completable item) {
            return false;
        }
        public void addKeyword(String word) {
        }
        public boolean removeKeyword(String word) {
            return false;
        }
    }

    private static class Item implements Completable {
        private final String name;
        Item(String name) {
            this.name = name;
        }
        public String getName() {
            return name;
        }
        public String getDescription() {
            return NO_DESCRIPTION;
        }
        public String getExample() {
            return NO_EXAMPLES;
        }
        public CompletableType getType() {
            return CompletableType.FUNCTION;
        }
        public int compareTo(Completable o) {
            return name.compareTo(o.getName());
        }
    }

    @Test
    public void itemNamesAndKeywordsAreHighlightedAfterThePrefix() throws Exception {
        ChemTermDocument doc = new ChemTermDocument(new Provider(), "logp=");
        doc.insertString(0, "logp=logp(x) and logpx", null);
        Color plain = StyleConstants.getForeground(doc.getCharacterElement(0).getAttributes());
        assertFalse(plain.equals(StyleConstants.getForeground(doc.getCharacterElement(5).getAttributes())));
        assertTrue(StyleConstants.isBold(doc.getCharacterElement(13).getAttributes()));
        assertEquals(plain, StyleConstants.getForeground(doc.getCharacterElement(10).getAttributes()));
        assertEquals(plain, StyleConstants.getForeground(doc.getCharacterElement(17).getAttributes()));
    }

    @Test
    public void matchingParenthesisSkipsNestedPairs() {
        String s = "f(g(x), (y))";
        assertEquals(11, ChemTermDocument.findMatch(s, 1, 0));
        assertEquals(1, ChemTermDocument.findMatch(s, 11, 0));
        assertEquals(-1, ChemTermDocument.findMatch("f(x", 1, 0));
    }
}
