/*
 * Shows help pages in a JEditorPane inside a window with back, forward and text search, driven
 * through the string-named callback. The expected order is "setTitle", then "setPPanel", which
 * picks a JFrame or JDialog based on the panel's enclosing window, then "showURL", which builds
 * the pane, lays out the window and asks the ParentPanelIface to show it. Clicked links to the
 * same host as the first page load in the pane and are pushed onto a Vector history with a cursor,
 * historyPos; other hosts open in an external browser. Search keeps its last query and offset
 * between clicks.
 */
package beldetia.marvin.space.gui;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class MarvinSpaceHelp implements CallbackIface, WindowListener,
                   HyperlinkListener, ActionListener {
    /**
     * Created by setPPanel and filled by showURL; it is a JFrame when a Frame encloses the panel
     * and a JDialog when a Dialog does.
     */
    private Window window = null;
    private Window parent = null;
    private String title = "";
    private JEditorPane htmlPane;
    /**
     * The first page shown; its host decides whether a clicked link is loaded in the pane or
     * handed to the browser.
     */
    private URL url;
    private ParentPanelIface ppan;
    private Object[] runArgs = null;
    /**
     * Visited URLs in order; historyPos is the index of the page shown, -1 while empty.
     */
    private Vector history = new Vector();
    private int historyPos = -1;
    private JPanel searchPanel;
    private JButton searchButton;
    private JButton backButton;
    private JButton fwdButton;
    private JTextField searchText;
    /**
     * Offset in the lowercased document text where the next search starts; reset to 0 when the
     * query changes or nothing more is found.
     */
    private int lastIndex = 0;
    private String lastSearch = null;

    public void actionPerformed(final ActionEvent ae) {
        String cmd = ae.getActionCommand();

        if (cmd.equals("find")) {
            findNext();
        } else if (cmd.equals("forward")) {
            forward();
        } else if (cmd.equals("back")) {
            back();
        }
    }

    /**
     * The title is used when setPPanel builds the window, so "setTitle" must come first to appear
     * there; unknown names are ignored and every call returns null.
     */
    public Object callback(final String method, final Object o) {
        if (method.equals("setTitle")) {
            title = (String)o;
        } else if (method.equals("setPPanel")) {
            setPPanel(o);
        } else if (method.equals("showURL")) {
            showURL(o);
        }
        return null;
    }

    /**
     * Walks up the component parents from the panel until the first Frame or Dialog. A Frame
     * yields a new JFrame with the frame's icon image, a Dialog yields a JDialog owned by it, and
     * with neither window stays null.
     */
    private void setPPanel(final Object o) {
        ppan = (ParentPanelIface)o;

        Component p = (Component)ppan;
        Frame f = null;
        Dialog d = null;

        while ((p != null) && (f == null) && (d == null)) {
            if (p instanceof Frame) {
                f = (Frame)p;
            } else if (p instanceof Dialog) {
                d = (Dialog)p;
            }
            p = p.getParent();
        }

        parent = (Window)p;
        window = (f != null) ? new JFrame(title) : ((d != null) ? new JDialog(d,
                                                                              title)
                                                                : null);

        if (f != null) {
            ((Frame)window).setIconImage(f.getIconImage());
        }
    }

    /**
     * Each call makes a new pane; the URL enters history only when it loaded, so a failed first
     * page leaves history empty.
     */
    private void showURL(final Object o) {
        URL u = url = (URL)o;

        htmlPane = new JEditorPane();

        if (setPage(htmlPane, u)) {
            addHistory(u);
        }

        htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);

        JScrollPane htmlView = new JScrollPane(htmlPane);
        htmlView.setPreferredSize(new Dimension(600, 450));

        //Put the searchbar and help in the frame and show it.
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        createSearchPanel(gb, c);

        // window must have been made by setPPanel; with window null the cast falls through to
        // JDialog and getContentPane throws.
        Container contentPane = (window instanceof JFrame)
                                        ? ((JFrame)window).getContentPane()
                                        : ((JDialog)window).getContentPane();

        gb = new GridBagLayout();
        contentPane.setLayout(gb);

        // Row 0 holds the search bar anchored left; row 1 holds the page view with weight 1 in
        // both directions and fill BOTH, so resizing goes to the page.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        gb.setConstraints(searchPanel, c);
        contentPane.add(searchPanel);

        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        gb.setConstraints(htmlView, c);
        contentPane.add(htmlView);
        window.pack();
        window.addWindowListener(this);
        window.setLocationRelativeTo(parent);
        ppan.showWindow(window);
    }

    /**
     * The same constraints object is reused for every button, so fill BOTH set once applies to
     * all; weightx 0.5 lets only the text field grow and is reset to 0 before the Find button.
     */
    private void createSearchPanel(final GridBagLayout gb,
                                   final GridBagConstraints c) {
        searchPanel = new JPanel();
        searchPanel.setLayout(gb);

        searchText = new JTextField(25);
        c.fill = GridBagConstraints.BOTH;

        //searchPanel
        searchButton = new JButton("Find");
        searchButton.setActionCommand("find");
        searchButton.addActionListener(this);

        backButton = new JButton("Back");
        backButton.setActionCommand("back");
        backButton.addActionListener(this);
        // Back and Forward start disabled because history holds at most one page at this point.
        backButton.setEnabled(false);

        fwdButton = new JButton("Forward");
        fwdButton.setActionCommand("forward");
        fwdButton.addActionListener(this);
        fwdButton.setEnabled(false);

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 1, 1, 3);
        gb.setConstraints(backButton, c);
        searchPanel.add(backButton);

        c.gridx = 1;
        c.insets = new Insets(1, 1, 1, 5);
        gb.setConstraints(fwdButton, c);
        searchPanel.add(fwdButton);

        c.gridx = 2;
        c.weightx = 0.5;
        c.insets = new Insets(1, 1, 5, 3);
        gb.setConstraints(searchText, c);
        searchPanel.add(searchText);

        c.gridx = 3;
        c.weightx = 0;
        c.insets = new Insets(1, 1, 1, 1);
        gb.setConstraints(searchButton, c);
        searchPanel.add(searchButton);

        // Fixing preferred, minimum and maximum to 400 by 50 keeps the bar from stretching with
        // the window.
        Dimension d = new Dimension(400, 50);
        searchPanel.setPreferredSize(d);
        searchPanel.setMinimumSize(d);
        searchPanel.setMaximumSize(d);
    }

    /**
     * Returns true only when the page loaded, which callers use to decide whether to record it in
     * history. A URL ending in neither ".txt" nor ".html" keeps the pane's current content type.
     */
    private boolean setPage(final JEditorPane pane, final URL u) {
        String s = u.toString();

        if (s.endsWith(".txt")) {
            pane.setContentType("text/plain");
        } else if (s.endsWith(".html")) {
            pane.setContentType("text/html");
        }

        // Resets the hand cursor left by hovering a link, since the link under the pointer may
        // vanish with the new page.
        pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        try {
            pane.setPage(u);

            return true;
        } catch (IOException ex) {
            // On a load failure the pane shows a red HTML notice naming the URL instead of the
            // page, and false is returned.
            StringBuffer sbuf = new StringBuffer();

            sbuf.append("<html><body>");
            sbuf.append(
                    "<font SIZE=\"+2\" COLOR=\"#ff0000\">Cannot load page ");
            sbuf.append(u.toString());
            sbuf.append("</font></body></html>");
            pane.setContentType("text/html");
            pane.setText(sbuf.toString());
        }

        return false;
    }

    public void windowOpened(final WindowEvent ev) {
    }

    /**
     * Hides the window and unregisters it through the parent panel; the window itself is not
     * disposed here.
     */
    public void windowClosing(final WindowEvent ev) {
        if (window != null) {
            ppan.hideWindow(window);
            ppan.unregWindow(window);
        }
    }

    public void windowClosed(final WindowEvent ev) {
    }

    public void windowIconified(final WindowEvent ev) {
    }

    public void windowDeiconified(final WindowEvent ev) {
    }

    public void windowActivated(final WindowEvent ev) {
    }

    public void windowDeactivated(final WindowEvent ev) {
    }

    /**
     * Frame-target links are handed to the HTMLDocument. Other activated links first pass through
     * getOnlineVersion; a result on the same host as url loads here, and anything else goes to
     * BrowserLauncher, with failures only printed. Entering and leaving a link swaps the cursor.
     */
    public void hyperlinkUpdate(final HyperlinkEvent ev) {
        JEditorPane pane = (JEditorPane)ev.getSource();
        HyperlinkEvent.EventType type = ev.getEventType();

        if (type == HyperlinkEvent.EventType.ACTIVATED) {
            if (ev instanceof HTMLFrameHyperlinkEvent) {
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent)ev);
            } else {
                URL u = ev.getURL();

                u = getOnlineVersion(u);

                if (u.getHost().equals(url.getHost())) { //local

                    if (setPage(pane, u)) {
                        addHistory(u);
                        // addHistory has just dropped every later entry, so there is nothing to go
                        // forward to.
                        backButton.setEnabled(true);
                        fwdButton.setEnabled(false);
                    }
                } else { //Web

                    try {
                        BrowserLauncher.openURL(u.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (type == HyperlinkEvent.EventType.ENTERED) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Cuts the history to the entries up to the current page, then appends u at the new position.
     * With [A,B,C] at position 0, visiting D gives size 1, [A], then [A,D] at position 1; on an
     * empty history, position -1 becomes 0.
     */
    public void addHistory(final URL u) {
        history.setSize(++historyPos);

        history.addElement(u);
    }

    /**
     * Has no bounds check of its own and relies on the Forward button being enabled only while
     * historyPos is below the last index.
     */
    public void forward() {
        historyPos++;
        setPage(htmlPane, (URL)history.elementAt(historyPos));
        backButton.setEnabled(true);

        if (historyPos == (history.size() - 1)) {
            fwdButton.setEnabled(false);
        }
    }

    /**
     * Stays put at index 0 but still enables Forward; Back is disabled once the first entry is
     * shown.
     */
    public void back() {
        if (historyPos > 0) {
            historyPos--;
            setPage(htmlPane, (URL)history.elementAt(historyPos));
        }

        fwdButton.setEnabled(true);

        if (historyPos == 0) {
            backButton.setEnabled(false);
        }
    }

    /**
     * Searches case-insensitively by lowercasing both the query and the document model text, whose
     * offsets are those select uses, not the HTML source. For "ab" in "xabyab": the first click
     * selects 1 to 3, the next selects 4 to 6, and the third finds nothing, resets to 0 and shows
     * the message.
     */
    public void findNext() {
        String text = searchText.getText();

        if (!text.equals(lastSearch)) {
            lastIndex = 0;
        }

        lastSearch = text;

        String helptxt = null;

        try {
            helptxt = htmlPane.getDocument().getText(0,
                                                     htmlPane.getDocument()
                                                             .getLength());
        } catch (BadLocationException e) {
        }

        text = text.toLowerCase();
        helptxt = helptxt.toLowerCase();

        int i = helptxt.indexOf(text, lastIndex);

        if (i >= 0) {
            lastIndex = i + text.length();
            htmlPane.select(i, lastIndex);
            htmlPane.getCaret().setSelectionVisible(true);
        } else if (i == -1) {
            lastIndex = 0;
            JOptionPane.showMessageDialog(window,
                                          "No more occurences found.\n" +
                    "Click Find again to restart search at the beginning of the document.",
                                          "Message",
                                          JOptionPane.INFORMATION_MESSAGE);
            htmlPane.getCaret().setSelectionVisible(false);
        }
    }


    /**
     *   trying to get the online guide pages if we are running locally
     */
    private static URL getOnlineVersion(URL u) {
        // Only "jar:file:" URLs are changed. If the jar entry can be read it is kept; otherwise
        // the part after "!" is appended to a remote archive base that includes MARVIN_VERSION,
        // and that address is kept if its content loads. Failing that, an unversioned remote
        // address is returned without checking it, and a malformed address falls back to the
        // original URL.
        String version = VersionInfo.MARVIN_VERSION;

        String ustr = u.toString();

        if (ustr.startsWith("jar:file:")) {
            try {
                u.getContent();

                return u;
            } catch (IOException e) {
                ustr = ustr.substring(ustr.indexOf("!") + 1);

                URL url = null;

                try {
                    url = new URL(
                            "http://www.vendor.example/marvin-archive/" +
                            version + "/marvin" + ustr);
                    url.getContent();

                    return url;
                } catch (Exception e1) {
                    try {
                        url = new URL("http://www.vendor.example/marvin" +
                                      ustr);

                        return url;
                    } catch (MalformedURLException mex) {
                        return u;
                    }
                }
            }
        }

        return u;
    }
}
