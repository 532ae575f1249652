/*
 * Hosts one view cell in its own dialog, with a menu bar, an optional property panel and, for
 * multi-page documents, a page status bar. A host drives it through string commands to callback.
 * It either wraps a canvas it is given, or builds a fresh single-cell ViewPanel for a sketch
 * document on a worker thread. Menu, window and key events all come back here and select this
 * frame's cell in the shared ViewPanel before anything else happens. Closing destroys the panel
 * only when this frame built it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class MViewFrame extends JDialog
    implements CallbackIface, PagesActions.Listener, ActionListener, WindowListener, MenuListener,
    PropertyChangeListener, KeyListener {

    /**
     * Built once in initialize and reused every time init rebuilds the menu bar, so their
     * listeners are registered only once.
     */
    private PagesActions pagesActions;
    private BasicActions basicActions;
    private MAction printAction;

    /**
     * Set by the "setSketchDoc" command to the result of cloneDocument, not to the passed object,
     * and newPanel requires it to be set first.
     */
    private MDocument sketchDocument;
    private ViewPanel viewPanel;
    /**
     * Cell index of this frame within viewPanel, used for selecting the cell, for animation
     * lengths and in event values such as "viewframe3".
     */
    private int index;
    private ViewCanvas canvas = null;
    private JMenuItem msketchmi;
    private MolPanel parentPanel = null;
    /**
     * Optional label set by "setText"; when it is non-null, newPanel switches to a layout that
     * also shows this text.
     */
    private String text = null;
    private JMenuBar menubar;

    private ViewFrameStatusBar statusBar;
    private JMenu pagesMenu;

    public MViewFrame() {
        initialize();
    }

    public MViewFrame(Dialog parent) {
        super(parent);
        initialize();
    }

    public MViewFrame(Frame parent) {
        super(parent);
        initialize();
    }

    /**
     * Shared by all three constructors, so listeners and actions exist before any callback command
     * arrives.
     */
    private void initialize() {
        addWindowListener(this);
        ViewPanel.allowKeyListener(this, this);

        printAction = new MAction("print",
                BasicActions.RESOURCES.getString("print"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));

        pagesActions = new PagesActions(this);
        basicActions = new BasicActions();
        // Registers this dialog with the close action, which init later puts in the File menu.
        basicActions.addWindowCloseAction(this, this);
        printAction.addActionListener(this);
    }

    /**
     * Implementation of CallbackIface.
     * @see beldetia.marvin.util.CallbackIface#callback(java.lang.String, java.lang.Object)
     */
    public Object callback(String method, Object arg) {
        // Dispatches on the command string; unknown commands do nothing, and every command returns
        // null.
        int animLength = (canvas != null) ? canvas.getAnimLength() : 0;

        if (method.equals("setIndex")) {
            index = (Integer)arg;
        } else if (method.equals("setViewPanel")) {
            viewPanel = (ViewPanel)arg;
            viewPanel.addPropertyChangeListener(this);
        } else if (method.equals("setViewCanvas")) {
            // canvas must be assigned before makeLayout, which reads canvas.getDocument() when no
            // document is passed.
            canvas = (ViewCanvas)arg;
            canvas.setWinmode(1);
            makeLayout(canvas, null);
        } else if (method.equals("init")) {
            init();
        } else if (method.equals("setTitle")) {
            // Title fallback: main molecule name, then the current movie frame's molecule name,
            // then "MarvinView ".
            MDocument d = (MDocument)arg;
            Molecule m = (Molecule)d.getMainMoleculeGraph();
            String name = (m == null) ? "" : m.getName();
            if (name.length() == 0) {
                MMoleculeMovie mmm = d.getMoleculeMovie();
                if (mmm != null) {
                    m = mmm.getCurrentMolecule();
                    name = m.getName();
                }
            }
            setTitle((name.length() == 0) ? "MarvinView " : name);
        } else if (method.equals("startrot")) {
            viewPanel.setAnimMenuItems(true, viewPanel.getAnimLength(index));
        } else if (method.equals("stoprot")) {
            viewPanel.setAnimMenuItems(false, viewPanel.getAnimLength(index));
        } else if (method.equals("setMolPanel")) {
            parentPanel = (MolPanel)arg;
        } else if (method.equals("setSketchDoc")) {
            MDocument doc = (MDocument)arg;
            sketchDocument = doc.cloneDocument();
        } else if (method.equals("setText")) {
            text = (String)arg;
        } else if (method.equals("newPanel")) {
            // Expects arg as {Integer dimension, String title}, where the title may be null.
            final Object[] args = (Object[])arg;
            final int dim = ((Integer)args[0]).intValue();
            final String title = (String)args[1];

            // The hourglass starts on the calling thread and is ended in finally, so it clears
            // even if newPanel throws.
            parentPanel.beginHourglass();

            Thread t = new Thread() {
                public void run() {
                    try {
                        newPanel(dim, title);
                    } finally {
                        parentPanel.endHourglass();
                    }
                }
            };
            t.start();
        } else if (method.equals("setTransform")) {
            ((Double)arg).doubleValue();
        }
        return null;
    }

    /**
     * Builds a one-row, one-column ViewPanel for sketchDocument, loads the document into it,
     * builds menus and shows the dialog at 400 by 400.
     */
    private void newPanel(int dim, String title) {
        Properties props = parentPanel.getProperties();

        props.put("rows", "1");
        props.put("cols", "1");
        props.put("visibleRows", "1");
        props.put("visibleCols", "1");

        if (text != null) {
            props.put("layout", ":2:1:M:1:0:"+
                    "1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");
            props.put("param", ":M:10:10:T:12b");
            // The background key depends on the dimension, for example dim 3 reads "viewmolbg3d";
            // if it is missing, the default colours stay.
            String bg = props.getProperty("viewmolbg" + dim + "d");
            if (bg != null) {
                props.put("molbg", bg);
                props.put("background", bg);
            }
        } else {
            props.put("layout", ":1:1:M:1:0:"+
                    "1:1:c:b:1:1");
            props.put("param", ":M:10:10");
        }

        viewPanel = new ViewPanel(this, parentPanel, dim, props);
        if (text != null) {
            viewPanel.setT(0, text);
        }
        viewPanel.startstop(false);

        int cellcount = viewPanel.getCellCount();
        // Takes the last cell's canvas, which the page, print and layout code later use.
        canvas = viewPanel.getCanvas(cellcount-1);
        // Passes sketchDocument explicitly because the canvas has no document loaded yet at this
        // point.
        makeLayout(viewPanel, sketchDocument);

        Molecule m = sketchDocument.getPrimaryMolecule();
        // When the requested dimension differs from the molecule's, the molecule is cleaned to
        // that dimension first, with a progress dialog over the panel.
        if (dim != m.getDim()) {
            MProgressMonitor pm = new MDialogProgressMonitor(viewPanel, "Cleaning...");
            m.clean(dim, parentPanel.getCleanOpts(dim), pm);
        }

        Object[] callArgs = new Object[3];
        callArgs[0] = sketchDocument;
        // Loads sketchDocument into cell 0; init must follow because it needs the new viewPanel.
        callArgs[1] = new Integer(0);
        callArgs[2] = new Boolean(true);

        viewPanel.callback("setMol", callArgs);
        init();
        if (title != null) {
            setTitle(title);
        } else {
            callback("setTitle", sketchDocument);
        }

        this.setSize(400, 400);
        try {
            // Centres the dialog over parentPanel through reflection; if the lookup or call fails,
            // the dialog keeps its default position.
            Method method = JDialog.class.getMethod("setLocationRelativeTo",
                    new Class[]{Component.class});
            method.invoke(this, new Object[]{parentPanel});
        } catch (Exception ex) {
        }

        this.setVisible(true);
    }

    /**
     * Rebuilds the whole menu bar from viewPanel, so viewPanel and index must be set before the
     * call.
     */
    public void init() {
        JMenu menu;
        Object target = null;

        menubar = new JMenuBar();
        setJMenuBar(menubar);

        // File
        menu = BasicActions.createFileMenu();
        viewPanel.makeRecentFileListMenu(menu);
        viewPanel.makeSaveAsMenu(menu, false, target);
        viewPanel.getCommonActions().getSaveImageAction().addTo(menu, 0);
        printAction.addTo(menu, 0, target);
        basicActions.getWindowCloseAction().addTo(menu, 0, target);
        menubar.add(menu);

        // Edit
        menu = BasicActions.createEditMenu(true);
        viewPanel.makeEditMenu(menu, false, target);
        menubar.add(menu);

        // View
        menu = BasicActions.createViewMenu();
        JMenu submenu = viewPanel.createTransformMenu(false);
        menu.add(submenu);
        viewPanel.addTransformViewMenuItems(submenu, false, target);
        viewPanel.addAnimationMenu(menu, false, index, target);
        menu.addSeparator();
        viewPanel.addViewSubmenus(menu, false);
        menu.addSeparator();
        viewPanel.addOpenMSpaceMenuItem(menu);
        menubar.add(menu);

        // Tools
        menu = viewPanel.addToolsMenu(menubar, target);

        // Pages
        pagesMenu = pagesActions.createMenu();
        // Added here unconditionally; updatePagesMenu later removes or reinserts it to match the
        // document's page settings.
        menubar.add(pagesMenu);

        // Help
        menu = viewPanel.addHelpMenu(menubar, false, target);

        // Every leaf item gets this frame as its action listener and every menu as its menu
        // listener, so using any menu first selects this frame's cell.
        for (int i=0; i<menubar.getMenuCount(); i++) {
            addActionListenerRecursively(menubar.getMenu(i));
        }
    }

    public void windowOpened(WindowEvent e) {
        viewPanel.firePropertyChangeEvent("windowOpened",
                null, "viewframe"+Integer.toString(index));
    }

    public void windowClosing(WindowEvent e) {
        viewPanel.firePropertyChangeEvent("windowClosing",
              null, "viewframe"+Integer.toString(index));
        // True only when newPanel built this frame's content; a frame that wraps a canvas from
        // "setViewCanvas" has the canvas there instead.
        boolean mine = getContentPane().getComponent(0) == viewPanel;
        // Reset and menu detachment happen in both cases; only a frame that owns its panel
        // destroys it, clears the field and disposes itself.
        viewPanel.setWinmode(0, index);
        MolPanel.removeFromActionsRecursively(getJMenuBar());
        if (mine) {
            viewPanel.destroy();
            viewPanel = null;
            dispose();
        }
    }

    private void addActionListenerRecursively(JMenu menu) {
        menu.addMenuListener(this);
        for (int i=0; i < menu.getItemCount(); i++) {
            JMenuItem mi = menu.getItem(i);
            if (mi != null) {
                if (mi instanceof JMenu) {
                    addActionListenerRecursively((JMenu)mi);
                } else {
                    mi.addActionListener(this);
                }
            }
        }
    }

    /**
     * The null check covers the case where windowClosing has already destroyed and cleared
     * viewPanel.
     */
    public void windowClosed(WindowEvent ev) {
        if (viewPanel != null) {
            viewPanel.firePropertyChangeEvent("windowClosed",
                    null, "viewframe"+Integer.toString(index));
        }
    }
    public void windowIconified(WindowEvent ev) { }
    public void windowDeiconified(WindowEvent ev) { }
    public void windowActivated(WindowEvent ev) { }
    public void windowDeactivated(WindowEvent ev) { }

    public void menuSelected(MenuEvent ev) {
        viewPanel.setSelectedCellIndex(index);
    }
    public void menuDeselected(MenuEvent ev) { }
    public void menuCanceled(MenuEvent ev) { }

    public void actionPerformed(ActionEvent ev) {
        // Menu item clicks only select this cell, because the items run their own actions; other
        // sources such as printAction fall through.
        if (ev.getSource() instanceof JMenuItem) {
            viewPanel.setSelectedCellIndex(index);
            return;
        }

        String cmd = ev.getActionCommand();
        MDocument d = canvas.getDocument();
        viewPanel.beginHourglass();

        if (cmd.equals("print")) {
            CallbackIface mm = null;
            ViewPanel vpan = viewPanel;
            // A SecurityException is reported through the firewall error display and leaves mm
            // null, so the print steps are skipped.
            try {
                mm = (CallbackIface)MarvinModule.load(
                             "common.swing.Print", vpan);
            } catch (SecurityException sex) {
                vpan.getErrorDisplay().firewallError(sex, null);
            }
            if (mm != null) {
                UserSettings us = vpan.getUserSettings();
                mm.callback("setAtomsize", new Double(us.getAtomSize()));
                mm.callback("setBondSpacing",
                    new Double(vpan.getBondSpacing()));

                mm.callback("setDispopts",
                    new Integer(vpan.getDispopts()));
                mm.callback("setMol",
                    d.getMainMoleculeGraph());
            }
            // The hourglass ends before the print call, so the cursor is restored while printing
            // runs.
            vpan.endHourglass();
            if (mm != null)
                mm.callback("print", this);
        } else {
            viewPanel.endHourglass();
        }
    }

    /**
     * Callback method for the "Go to Page..." menu item
     */
    public void doGoToPage() {
        MDocument d = canvas.getDocument();
        if (d == null) {
            return;
        }
        PageSettings ps = d.getPageSettings();
        int x = 0;
        try {
            // Text that is not a number leaves x at 0, which fails the range check below and shows
            // the error dialog.
            x = Integer.valueOf(statusBar.getSelectedPageField().getText()).intValue();
        } catch (NumberFormatException ex) {
        }
        // Pages are 1-based in the field and 0-based in PageSettings: with 2 columns and 3 rows,
        // "4" selects page 3, while "7" shows the error.
        if (x > 0 && x <= ps.getColumnCount() * ps.getRowCount()) {
            ps.setSelectedPage(x - 1);
        } else {
            PagesActions.showErrorMessageDialog(canvas);
        }
        canvas.centralize(ps);
        canvas.repaint();
        statusBar.update();
    }

    /**
     * Callback method for the "Fit Page" menu item
     */
    public void doFitPage() {
        canvas.fitPage();
        canvas.repaint();
    }

    /**
     * Callback method for the "Fit Page Width" menu item
     */
    public void doFitPageWidth() {
        canvas.fitPageWidth();
        canvas.repaint();
    }

    /**
     * Callback method for the "Fit Page Height" menu item
     */
    public void doFitPageHeight() {
        canvas.fitPageHeight();
        canvas.repaint();
    }

    /**
     * Callback method for the "Last Page" menu item
     */
    public void doLastPage() {
        // Without multi-page mode no status bar was created, so returning early here also avoids
        // touching it.
        if (!canvas.isMultipageEnabled()) {
            return;
        }
        canvas.lastPage();
        statusBar.update();
    }

    /**
     * Callback method for the "First Page" menu item
     */
    public void doFirstPage() {
        if (!canvas.isMultipageEnabled()) {
            return;
        }
        canvas.firstPage();
        statusBar.update();
    }

    /**
     * Callback method for the "Next Page" menu item
     */
    public void doNextPage() {
        if (!canvas.isMultipageEnabled()) {
            return;
        }
        canvas.nextPage();
        statusBar.update();
    }

    /**
     * Callback method for the "Previous Page" menu item
     */
    public void doPreviousPage() {
        if (!canvas.isMultipageEnabled()) {
            return;
        }
        canvas.previousPage();
        statusBar.update();
    }

    /**
     * needed for PagesActions.Listener
     */
    public void doGoToPageFromMenu() {
        // Opens an integer input dialog module and gives it the document, this frame and the
        // canvas before showing it.
        CallbackIface mm = (CallbackIface)MarvinModule.load(
                "common.swing.IntegerDialog", viewPanel);
        if (mm != null) {
            mm.callback("setDocument", canvas.getDocument());
            mm.callback("setViewFrame", this);
            mm.callback("setViewCanvas", canvas);
            mm.callback("show", null);
        }
    }

    public void propertyChange(PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
        Object value = ev.getNewValue();
        Object source = ev.getSource();

        // Enables the sketch menu item only for a non-zero Integer "editable" value, and only if
        // that item exists.
        if (name.equals("editable") && (value instanceof Integer) && msketchmi != null) {
            msketchmi.setEnabled(((Integer)value).intValue() != 0);
        }
    }

    public void keyReleased(KeyEvent ev) { }
    public void keyPressed(KeyEvent ev) {
        int key = ev.getKeyCode();
        if (key == KeyEvent.VK_ESCAPE) {
            // Escape closes the window the same way as the close button; windowClosing does not
            // read its event, so null is passed.
            windowClosing(null);
        }
    }
    public void keyTyped(KeyEvent ev) { }

    /**
     * Replaces the content pane with up to three rows: the component filling all spare space, a
     * property panel if the molecule has properties, and a page status bar if multi-page is on.
     */
    private void makeLayout(Component c, MDocument doc) {
        Container contentPane = getContentPane();
        contentPane.removeAll();

        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbl.setConstraints(contentPane.add(c), gbc);

        if (doc == null) {
            // With no document given, the canvas document is used, so canvas must be non-null
            // here.
            doc = canvas.getDocument();
        }
        Molecule mol = (doc != null)? (Molecule)doc.getMainMoleculeGraph(): null;
        int n = (mol != null) ? mol.getPropertyCount() : 0;
        if (n != 0) {
            gbc.gridy++;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            FieldView txt = new FieldView(mol);
            gbl.setConstraints(contentPane.add(txt), gbc);
        }

        if (isMultiPageEnabled(doc)) {
            gbc.gridy++;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.SOUTH;
            statusBar = new ViewFrameStatusBar(pagesActions, canvas);
            gbl.setConstraints(contentPane.add(statusBar), gbc);
            statusBar.update();
            // Registers this frame with the canvas so page changes on the canvas can reach the
            // status bar and the Pages menu.
            canvas.setViewFrame(this);
            updatePagesMenu();
        }
    }

    private boolean isMultiPageEnabled(MDocument doc) {
        if (doc == null) {
            return false;
        }
        return doc.getPageSettings().isMultiPageEnabled();
    }

    /**
     * Keeps the Pages menu in step with page settings, inserting it before the last menu when
     * paging is on and removing it when paging is off.
     */
    public void updatePagesMenu() {
        MDocument document = canvas.getDocument();
        if (document == null) {
            return;
        }
        int added = -1;
        // Finds the Pages menu's position, or leaves added at -1 when it is not on the menu bar.
        for (int i = 0; i < menubar.getMenuCount() && added < 0; i++) {
            JMenu menu = menubar.getMenu(i);
            if (menu == pagesMenu) {
                added = i;
            }
        }
        if (document.getPageSettings().isEnabled() && added == -1) {
            menubar.add(pagesMenu, menubar.getMenuCount() - 1);
        } else if (!document.getPageSettings().isEnabled() && added >= 0) {
            menubar.remove(added);
        }
        menubar.repaint();
    }

    public void updateStatusBarSettings() {
        statusBar.update();
    }

    /**
     * Scrollable read-only HTML list of the molecule's properties, one "key: value" line each,
     * with the key in bold.
     */
    public class FieldView extends JScrollPane {
        JEditorPane txt;
        public FieldView(Molecule mol) {
            StringBuffer sb = new StringBuffer("<html>");
            int n = mol.getPropertyCount();
            for (int i=0; i<n; i++) {
                if (i != 0) {
                    sb.append('\n');
                    sb.append("<br>");
                }
                String key = mol.getPropertyKey(i);
                sb.append("<b>");
                sb.append(key);
                sb.append(":</b> ");
                sb.append(mol.getProperty(key));
            }
            sb.append("</html>");
            setViewportView(txt = new JEditorPane("text/html", sb.toString()));
            txt.setEditable(false);
        }
        public Dimension getMinimumSize() {
            Dimension dtxt = txt.getPreferredSize();
            Dimension dcanv = canvas.getPreferredSize();
            // If the text needs 300 pixels and the canvas prefers 400, the minimum height is 200
            // and the preferred height is 300; width 0 leaves the width to the layout.
            int h = Math.min(dtxt.height, dcanv.height / 2);
            return new Dimension(0, h);
        }

        public Dimension getPreferredSize() {
            Dimension dtxt = txt.getPreferredSize();
            Dimension dcanv = canvas.getPreferredSize();
            int h = Math.min(dtxt.height, dcanv.height);
            return new Dimension(0, h);
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
