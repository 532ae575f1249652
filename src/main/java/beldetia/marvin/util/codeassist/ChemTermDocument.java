package beldetia.marvin.util.codeassist;

import java.awt.Color;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The document of the code assist's text pane: the words that name an item of the data provider
 * (functions, plugins, macros, constants) and its keywords are highlighted, and the parenthesis
 * matching the one beside the caret is marked. The prefix at the start of the text is left plain.
 */
public class ChemTermDocument extends DefaultStyledDocument implements CaretListener {
    private static final long serialVersionUID = -2870235917364851193L;

    private static final Pattern WORD = Pattern.compile("\\w+");

    private final CodeAssistDataProvider dataProvider;
    private final String prefix;

    private final SimpleAttributeSet plain = new SimpleAttributeSet();
    private final SimpleAttributeSet item = new SimpleAttributeSet();
    private final SimpleAttributeSet keyword = new SimpleAttributeSet();
    private final SimpleAttributeSet bracket = new SimpleAttributeSet();

    public ChemTermDocument(CodeAssistDataProvider dataProvider, String prefix) {
        this.dataProvider = dataProvider;
        this.prefix = prefix;
        StyleConstants.setForeground(item, new Color(0, 0, 160));
        StyleConstants.setBold(keyword, true);
        StyleConstants.setForeground(keyword, new Color(128, 0, 85));
        StyleConstants.setBackground(bracket, new Color(200, 220, 255));
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        super.insertString(offs, str, plain);
        highlight(-1);
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
        highlight(-1);
    }

    /**
     * Marks the parenthesis that matches the one before or after the caret.
     */
    public void caretUpdate(CaretEvent e) {
        final int dot = e.getDot();
        // attributes may not change while the document notifies the caret
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                highlight(dot);
            }
        });
    }

    /**
     * Colours the item names and keywords of the text, and the parenthesis pair at the caret
     * position (-1: none).
     */
    private void highlight(int caret) {
        String text;
        try {
            text = getText(0, getLength());
        } catch (BadLocationException ex) {
            return;
        }
        int start = (prefix != null && text.startsWith(prefix)) ? prefix.length() : 0;
        setCharacterAttributes(0, text.length(), plain, true);
        Set<String> items = new HashSet<String>();
        for (Iterator<Completable> it = dataProvider.getItemIterator(); it.hasNext(); ) {
            items.add(it.next().getName());
        }
        Set<String> keywords = new HashSet<String>();
        for (Iterator<String> it = dataProvider.getKeywordIterator(); it.hasNext(); ) {
            keywords.add(it.next());
        }
        Matcher m = WORD.matcher(text);
        m.region(start, text.length());
        while (m.find()) {
            if (keywords.contains(m.group())) {
                setCharacterAttributes(m.start(), m.end() - m.start(), keyword, true);
            } else if (items.contains(m.group())) {
                setCharacterAttributes(m.start(), m.end() - m.start(), item, true);
            }
        }
        int p = -1;
        if (caret > start && caret <= text.length() && isBracket(text.charAt(caret - 1))) {
            p = caret - 1;
        } else if (caret >= start && caret < text.length() && isBracket(text.charAt(caret))) {
            p = caret;
        }
        int q = (p >= 0) ? findMatch(text, p, start) : -1;
        if (q >= 0) {
            setCharacterAttributes(p, 1, bracket, false);
            setCharacterAttributes(q, 1, bracket, false);
        }
    }

    private static boolean isBracket(char c) {
        return c == '(' || c == ')';
    }

    /**
     * Returns the index of the parenthesis matching the one at p, or -1.
     */
    static int findMatch(String text, int p, int start) {
        int dir = text.charAt(p) == '(' ? 1 : -1;
        int depth = 0;
        for (int i = p; i >= start && i < text.length(); i += dir) {
            char c = text.charAt(i);
            if (c == '(') {
                depth += dir;
            } else if (c == ')') {
                depth -= dir;
            }
            if (depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
