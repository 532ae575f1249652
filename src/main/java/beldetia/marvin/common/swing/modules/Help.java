/*
 * Shows help pages in a dialog driven by two callback calls. setMolPanel finds the frame or dialog
 * that holds the panel and creates the help dialog. showURL, which needs that dialog, builds an
 * HTML pane under a bar with back, forward and search controls. Links on the same host as the
 * showURL page load in the pane and extend a history that the back and forward actions walk, while
 * links to other hosts open in an external browser. Links into local jars whose entries cannot be
 * read are redirected to online copies.
 */
package beldetia.marvin.common.swing.modules;

import edu.stanford.ejalbert.BrowserLauncher;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;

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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

public class Help implements CallbackIface, WindowListener, HyperlinkListener, MouseListener{

    private static final ResourceBundle RESOURCES = BasicActions.getResourceBundle(Help.class.getName());
    
    /**
     * Null until setMolPanel runs, and stays null if the panel has no Frame or Dialog ancestor.
     */
    private Window window = null;
    private JEditorPane htmlPane;
    private URL url;
    private MolPanel mpan;
    private Object[] runArgs = null;
    private Vector history = new Vector();
    /**
     * Index in history of the page on screen, -1 before any page loads; entries after it are the
     * forward pages.
     */
    private int historyPos = -1;
 
    private JPanel searchPanel;
    private JButton searchButton;
    private JTextField searchText;
    /**
     * Document offset where the next search starts. lastSearch detects a new query, which restarts
     * the search at 0.
     */
    private int lastIndex = 0;
    private String lastSearch = null;
    private Action forwardAction = new ForwardAction();
    private Action backAction = new BackAction();
    private Action findNextAction = new FindNextAction();
    
    public Object callback(String method, Object o)
    {
	if (method.equals("setMolPanel"))
	{
	    mpan = (MolPanel)o;
	    Component p = mpan;
	    Frame f = null;
	    Dialog d = null;
	    while (p != null && f == null && d == null)
	    {
		if (p instanceof Frame) f = (Frame)p;
		else if (p instanceof Dialog) d = (Dialog)p;
		p = p.getParent();
	    }
	    window = (f != null) ? new JDialog(f, "Marvin Help") :
	    ((d != null) ? new JDialog(d, "Marvin Help") : null);
	}
	else if (method.equals("showURL"))
	{
	    URL u = url = (URL)o;
            
	    htmlPane = new JEditorPane();
	    // Only a page that loaded is added to history; a failed load shows the error text and adds
	    // no entry.
	    if (setPage(htmlPane, u)) addHistory(u);
	    htmlPane.setEditable(false);
	    htmlPane.addHyperlinkListener(this);
	    htmlPane.addMouseListener(this);
	    JScrollPane htmlView = new JScrollPane(htmlPane);
	    htmlView.setPreferredSize(new Dimension(720, 450));
	    
	    searchPanel = new JPanel();
	    GridBagLayout gb = new GridBagLayout();
	    GridBagConstraints c = new GridBagConstraints();
	    searchPanel.setLayout(gb);
	    searchText = new JTextField(25);
	    searchText.addActionListener(findNextAction);
	    c.fill = c.BOTH;
	    searchButton = new ActionButton(findNextAction);
	    JButton backButton = new ActionButton(backAction);
	    backButton.setEnabled(false);
	    JButton fwdButton = new ActionButton(forwardAction);
	    fwdButton.setEnabled(false);
	    
	    c.gridx = 0; c.gridy = 0; c.anchor = c.WEST;
	    c.insets = new Insets(1, 1, 1, 3);
	    gb.setConstraints(backButton, c);
	    searchPanel.add(backButton);
	    c.gridx = 1; c.insets = new Insets(1, 1, 1, 5);
	    gb.setConstraints(fwdButton, c);
	    searchPanel.add(fwdButton);
	    
	    c.gridx = 2; 
	    c.weightx = 0.5;
	    c.insets = new Insets(1, 1, 5, 3);
	    gb.setConstraints(searchText, c);
	    searchPanel.add(searchText);
	  
	    c.gridx = 3; c.weightx = 0; c.insets = new Insets(1, 1, 1, 1);
	    gb.setConstraints(searchButton, c);
	    searchPanel.add(searchButton);
	    Dimension d = new Dimension(400, 50);
	    searchPanel.setPreferredSize(d);
	    searchPanel.setMinimumSize(d);
	    searchPanel.setMaximumSize(d);
	    
	 	    
	    Container contentPane = (window instanceof JFrame) ?
			((JFrame)window).getContentPane() :
			((JDialog)window).getContentPane();
		
	    gb = new GridBagLayout();
	    contentPane.setLayout(gb);
	    c = new GridBagConstraints();
	    
	    c.gridx = 0; c.gridy = 0; c.anchor = c.WEST;
	    gb.setConstraints(searchPanel, c);
	    contentPane.add(searchPanel);
	   
	    // The HTML view takes all spare space in both directions, while the search bar keeps its
	    // fixed 400 by 50 size, anchored on the left.
	    c.gridy = 1; c.weightx = 1.0; c.weighty = 1.0; 
	    c.anchor = c.CENTER; c.fill = c.BOTH;
	    gb.setConstraints(htmlView, c);
	    contentPane.add(htmlView);
	    
	    window.pack();
	    window.addWindowListener(this);

	   
	    // The panel shows the dialog; windowClosing later hides and unregisters it through the
	    // same panel.
	    mpan.showWindow(window);
	}
	return null;
    }

    private boolean setPage(JEditorPane pane, URL u)
    {
	String s = u.toString();
	if (s.endsWith(".txt")) pane.setContentType("text/plain");
	else if (s.endsWith(".html")) pane.setContentType("text/html");

	// Resets the hand cursor that hovering a link sets, since the page under the pointer is about
	// to change.
	pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	try
	{
	    pane.setPage(u);
	    return true;
	}
	catch (IOException ex)
	{
	    // On a read failure the pane switches to HTML so the markup renders, and shows a red
	    // message naming the URL. Returning false tells callers to skip history.
	    StringBuffer sbuf = new StringBuffer();
	    sbuf.append("<html><body><font SIZE=\"+2\" COLOR=\"#ff0000\">Cannot load page ");
	    sbuf.append(u.toString());
	    sbuf.append("</font></body></html>");
	    pane.setContentType("text/html");
	    pane.setText(sbuf.toString());
	    return false;
	}
    }

    public void windowOpened(WindowEvent ev) {}

    public void windowClosing(WindowEvent ev)
    {
	if (window != null)
	{
	    mpan.hideWindow(window);
	    mpan.unregWindow(window);
	}
    }

    public void windowClosed(WindowEvent ev) {}

    public void windowIconified(WindowEvent ev) {}

    public void windowDeiconified(WindowEvent ev) {}

    public void windowActivated(WindowEvent ev) {}

    public void windowDeactivated(WindowEvent ev) {}

    public void hyperlinkUpdate(HyperlinkEvent ev)
    {
	JEditorPane pane = (JEditorPane)ev.getSource();
	HyperlinkEvent.EventType type = ev.getEventType();

	if (type == HyperlinkEvent.EventType.ACTIVATED)
	{
	    // Frame links are resolved inside the frameset document instead of replacing the whole
	    // page.
	    if (ev instanceof HTMLFrameHyperlinkEvent)
	    {
		HTMLDocument doc = (HTMLDocument)pane.getDocument();
		doc.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent)ev);
	    }
	    else
	    {
		URL u = ev.getURL();
		u = getOnlineVersion(u);
		// A link on the same host as the showURL page loads here. A new page drops the forward
		// entries, so forward is disabled and back is enabled.
		if (u.getHost().equals(url.getHost()))
		{
		    if (setPage(pane, u))
		    {
		        addHistory(u);
		        backAction.setEnabled(true);
		        forwardAction.setEnabled(false);
		    }
		}
		else
		{
		    // Other hosts open in the system browser; failures are only printed.
		    try { BrowserLauncher.openURL(u.toString()); }
		    catch (Exception ex) { ex.printStackTrace(); }
		}
	    }
	}
	else if (type == HyperlinkEvent.EventType.ENTERED)
	{
	    pane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
	else if (type == HyperlinkEvent.EventType.EXITED)
	{
	    pane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
    }

    public void mouseEntered(MouseEvent ev)
    {
    }
    public void mouseExited(MouseEvent ev)
    {
    }
    public void mouseClicked(MouseEvent ev)
    {
    }
    
    public void mouseReleased(MouseEvent ev)
    {
        // Depending on the platform, the popup trigger comes on press or on release, so both
        // handlers check it, and they show the menu only when the panel allows popup menus.
        if (ev.isPopupTrigger() && mpan.arePopupMenusEnabled())
        {
            JPopupMenu popup = createPopup();
            popup.show(ev.getComponent(), ev.getX(), ev.getY());
        }
    }

    public void mousePressed(MouseEvent ev)
    {
        if (ev.isPopupTrigger() && mpan.arePopupMenusEnabled())
        {
            JPopupMenu popup = createPopup();
            popup.setVisible(true);
            popup.show(ev.getComponent(), ev.getX(), ev.getY());
        }
    }
    
    public JPopupMenu createPopup()
    {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem mi;
	popup.add(mi = new ActionMenuItem(backAction));
	popup.add(mi = new ActionMenuItem(forwardAction));
	return popup;
    }
    
    public void addHistory(URL u)
    {
        // Drops any forward entries before appending. For example, history A,B,C at position 0
        // plus D gives A,D at position 1; starting from -1, the first page lands at 0.
        history.setSize(++historyPos);
        history.addElement(u);
    }
    
    public void forward()
    {
        // Expects a forward entry to exist; forwardAction is disabled below once the last entry is
        // shown.
        historyPos++;
	setPage(htmlPane, (URL)history.elementAt(historyPos));
	backAction.setEnabled(true);
	if(historyPos == history.size()-1) forwardAction.setEnabled(false);
    }

    public void back()
    {	
        // At position 0 nothing loads, but forward is still enabled and back is disabled.
        if(historyPos > 0){
            historyPos--;
	    setPage(htmlPane, (URL)history.elementAt(historyPos));
        }
        forwardAction.setEnabled(true);
        if(historyPos == 0) backAction.setEnabled(false);
                    
    }
    
    public void findNext()
    {
        String text = searchText.getText();
        // Searching the same text again continues after the previous hit; new text starts from the
        // top.
        if(!text.equals(lastSearch)) lastIndex = 0;
        lastSearch = text;
        String helptxt = null;
        try{
            helptxt = htmlPane.getDocument().getText(0,htmlPane.getDocument().getLength());
        }catch(BadLocationException e){}
        text = text.toLowerCase();
        helptxt = helptxt.toLowerCase();
	
        // Lower-casing both sides makes the search case-insensitive. For example, "ab" in "xAbyab"
        // hits at 1, then at 4, then fails, resets to 0 and so wraps on the next search.
        int i = helptxt.indexOf(text, lastIndex);
        if(i >= 0){
            lastIndex = i + text.length();
            htmlPane.select(i, lastIndex);
            htmlPane.getCaret().setSelectionVisible(true);
        }else if(i==-1){
            lastIndex = 0;
            JOptionPane.showMessageDialog(window,
                 RESOURCES.getString("findNoMoreMessage"),
                 RESOURCES.getString("messageDialogTitle"),
                 JOptionPane.INFORMATION_MESSAGE);
            htmlPane.getCaret().setSelectionVisible(false);
        }
    }
    
    // Falls back to the online documentation when a jar entry cannot be read.
    private static URL getOnlineVersion(URL u)
    {
	String version = VersionInfo.MARVIN_VERSION;
	String ustr = u.toString();
	// Only URLs into a local jar are checked; every other URL is returned unchanged.
	if (ustr.startsWith("jar:file:"))
	{
	    try
	    {
		// Reading the content tests whether the entry exists; if it does, the jar URL is kept.
		u.getContent();
		return u;
	    }
	    catch (IOException e)
	    {
		// Keeps the entry path after "!", such as /help/index.html, to append to an online base.
		ustr = ustr.substring(ustr.indexOf("!")+1);
		URL url = null;
		try
		{
		    // The versioned online copy is tried first and is used only if its content can be
		    // read.
		    url = new URL("http://www.vendor.example/marvin-archive/" + version + "/marvin" + ustr);
		    url.getContent();
		    return url;
		}
		catch (Exception e1)
		{
		    try
		    {
			// The unversioned copy is returned without reading it; only a malformed URL falls
			// through to the original.
			url = new URL("http://www.vendor.example/marvin" + ustr);
			return url;
		    }
		    catch (MalformedURLException mex)
		    {}
		}
	    }
	}
	return u;
    }
    
    /**
     * Starts disabled because history is empty; only back enables it.
     */
    class ForwardAction extends MAction {
        public ForwardAction(){
            super("forward", RESOURCES.getString("forward"));
            this.setEnabled(false);
        }
        public void actionPerformed(ActionEvent ev){
            forward();
        }
    }
    
    /**
     * Starts disabled and is enabled when hyperlinkUpdate loads a new page or forward moves ahead.
     */
    class BackAction extends MAction {
        public BackAction(){
            super("back", RESOURCES.getString("back"));
            this.setEnabled(false);
        }
        public void actionPerformed(ActionEvent ev){
            back();
        }
    }
    
    /**
     * Always enabled; pressing Enter in the search field also runs it.
     */
    class FindNextAction extends MAction {
        public FindNextAction(){
            super("find",RESOURCES.getString("find"));
        }
        public void actionPerformed(ActionEvent ev){
             findNext();
        }
    }
}
