/*
 * An editor pane that can shrink to zero width and that overrides copy so the clipboard receives
 * plain text. For an HTML document, the selected range is written back out as HTML, passed through
 * the name converter, parsed into a scratch HTML document, and its text extracted. Any other
 * document has its selected text copied unchanged.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class MEditorPane extends JEditorPane {
    private static final long serialVersionUID = 2577013607468382768L;

    public MEditorPane(ViewPanel vp) {
    }

// zero minimum width lets the pane shrink horizontally:
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        d.width = 0;
        return d;
    }

// copies the selection as plain text converted from its HTML source:
    public void copy() {
        // A bad offset aborts the copy silently and puts nothing on the clipboard.
        try {
            Caret caret = getCaret();
            // Dot and mark are put in order because a backward selection has its dot before its
            // mark. An empty selection copies nothing and leaves the clipboard as it was.
            int start = Math.min(caret.getDot(), caret.getMark());
            int end = Math.max(caret.getDot(), caret.getMark());

            if (start != end) {
                Document doc = getDocument();
                String htmlSource = null;
                // htmlSource is assigned only for HTML documents; any other document type has its
                // plain text copied directly.
                if (doc instanceof HTMLDocument) {
                    HTMLDocument htmlDoc = (HTMLDocument)doc;
                    HTMLEditorKit htmlKit = new HTMLEditorKit();
                    StringWriter writer = new StringWriter();
                    try {
                        htmlKit.write(writer, htmlDoc, start, end-start);
                        htmlSource = writer.toString();
                    } catch (IOException e) {
                        // If writing fails, the plain selected text becomes the source, and it
                        // still goes through the conversion below.
                        htmlSource = doc.getText(start, end-start);
                    }
                } else {
                    ClipboardHandler.putStringToClipboard(doc.getText(start, end-start));
                    return;
                }

// convert the HTML source and put its pure text into the clipboard:
                String contString;
                try {
                    StringReader r = new StringReader(NameConverter.convertToSimpleText(htmlSource));
                    HTMLEditorKit kit = new HTMLEditorKit();
                    HTMLDocument docBuf = (HTMLDocument) kit.createDefaultDocument();
                    // Parsing into a fresh default document drops the markup, so getText returns
                    // only the displayed characters.
                    kit.read(r, docBuf, 0);
                    contString = docBuf.getText(0, docBuf.getLength());
                } catch (IOException e) {
                    // If reading fails, the unconverted source is put on the clipboard.
                    contString = htmlSource;
                }
                ClipboardHandler.putStringToClipboard(contString);
            }
        } catch (BadLocationException e) {
        }
    }
}
