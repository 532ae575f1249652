package beldetia.marvin.space;

import beldetia.formats.MolInputStream;
import beldetia.marvin.space.gui.JMSpaceMenuBar;
import beldetia.marvin.space.gui.JMSpaceOptionsDialog;
import beldetia.marvin.space.gui.JMSpacePopupMenu;
import beldetia.marvin.space.gui.JMSpaceProgressBar;
import beldetia.marvin.space.gui.JMSpaceToolBar;
import beldetia.marvin.space.gui.JMSpaceTree;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.FindCodeBase;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Simple facade for building a MacroMoleculesSpace scene and filling it
 * with molecules and properties. <p>
 *
 * <code>
 * MSpaceEasy mspaceEasy = new MSpaceEasy(false); <br>
 * Container container = new Container();         <br>
 * mspaceEasy.addCanvas(container); </code> <p>
 *
 * For the next steps you can:<br>
 * 1. Read in molecules (PDB, mol, mol2,... files).<br>
 * 2. Add molecules (Molecules as Molecule objects).<br>
 * 3. Add properties and parameters to the scene.<br><br>
 *
 * For example:<br>
 * <code>
 * mspaceEasy.addPDB("1a02");<br>
 * mspaceEasy.addMolecule(molecule);<br>
 * mspaceEasy.setProperty("property","value");<br>
 * </code><p>
 *
 * <code> mspaceEasy.addMoleculeTo(molecule, index); </code> adds a molecule
 * to the cell with the given index, <code>
 * mspaceEasy.addMoleculeToEmptyCell(molecule); </code> creates a new cell
 * and adds the molecule to it.<p>
 *
 * <code> mspaceEasy.resetAll(); </code> should be called to render
 * all components of the scene.<p>
 */
public class MSpaceEasy implements CallbackIface {
    
    private GraphicScene graphicScene;
    
    private MSpaceEventHandler eventHandler;
    
    protected JMSpaceMenuBar menubar = null;
    
    protected JMSpaceToolBar toolbar = null;
    
    protected JMSpacePopupMenu popup = null;
    
    protected JMSpaceTree selectionBar = null;
    
    protected JMSpaceProgressBar progressBar = null;
    
    protected JSplitPane jSplitPane1 = null;
    
    protected JMSpaceOptionsDialog optionsDialog = null;
    
    protected JFrame containerFrame = null;
    
    protected static boolean verbose = false;
    
    private static String PDB_URL =
            "http://www.rcsb.org/pdb/downloadFile.do?fileFormat=pdb&compression=NO&structureId=";
    
    private static String PDB_GZ_URL =
            "http://www.rcsb.org/pdb/files/";
    
    
    /**
     * Defines a MacroMoleculesSpace with layout 1x1 and verbose mode
     * disabled, optionally running the installer first.<p>
     *
     * @param install Run the installer.
     */
    public MSpaceEasy(boolean install) throws Exception {
        this(1, 1, install, false, null);
    }
    
    
    /**
     * Defines a MacroMoleculesSpace containing <code>rowCount *
     * columnCount</code> number of cells with verbose mode disabled,
     * optionally running the installer first.<p>
     *
     * @param rowCount Number of rows.
     * @param columnCount Number of columns.
     * @param install Run the installer.
     */
    public MSpaceEasy(int rowCount, int columnCount, boolean install) throws Exception {
        this(rowCount, columnCount, install, false, null);
    }
    
    
    /**
     * Defines a MacroMoleculesSpace with layout 1x1, optionally running
     * the installer first.<p>
     *
     * @param install Run the installer.
     * @param verbose Show verbose messages.
     * @param codeBase Codebase (if necessary).
     */
    public MSpaceEasy(boolean install, boolean verbose, URL codeBase) throws Exception {
        this(1, 1, install, verbose, codeBase);
    }
    
    
    /**
     * Defines a MacroMoleculesSpace containing <code>rowCount *
     * columnCount</code> number of cells, optionally running the installer
     * first. The <code>verboseMsg</code> attribute sets the MacroMoleculesSpace
     * package to verbose output.<p>
     *
     * @param rowCount Number of rows.
     * @param columnCount Number of columns.
     * @param install Run the installer.
     * @param verboseMsg Show verbose messages.
     * @param codeBase Codebase (if necessary).
     */
    public MSpaceEasy(int rowCount, int columnCount, boolean install,
            boolean verboseMsg, URL codeBase) throws Exception {
        
        // This assigns a static field, so verbose mode changes for all instances and for the
        // static getInputStream.
        this.verbose = verboseMsg;
        
        if (install) install(codeBase);
        
        graphicScene = new GraphicScene(rowCount, columnCount);
        graphicScene.setVerbose(verbose);
        // The minimum size lets the split pane shrink the scene to 100x100 instead of refusing to
        // move the divider.
        graphicScene.setMinimumSize(new Dimension(100, 100));
        
        eventHandler = graphicScene.getEventHandler();
        
        // Heavyweight tooltips are needed so they are not hidden behind the OpenGL canvas, which
        // is a heavyweight component.
        ToolTipManager.sharedInstance().
                setLightWeightPopupEnabled(false);
        
    }
    
    
    /**
     * Checks whether <code>path</code> is a URL.
     * @param path Path to check
     * @return <code>true</code> or <code>false</code>
     */
    public static boolean isURL(String path) {
        // Detection is by scheme prefix only and is case-sensitive. Anything else is treated as a
        // file, a resource, or literal text.
        return
                path.startsWith("http:/")
                || path.startsWith("https:/")
                || path.startsWith("ftp:/")
                || path.startsWith("file:/");
    }
    
    
    /**
     * Set the icon image (mspace16.png in the beldetia/icons/marvin resource dir) for the frame.
     *
     */
    public static void setIconImage(JFrame frame) {
        try {
            final URL url = MSpaceEasy.class.getResource("/beldetia/icons/marvin/mspace16.png");
            if (url != null) {
                // url.getContent() on an image resource returns an ImageProducer. Any failure,
                // including a different content type, is only printed, and the frame keeps its
                // default icon.
                java.awt.Image img = java.awt.Toolkit.getDefaultToolkit().createImage((java.awt.image.ImageProducer) url.getContent());
                frame.setIconImage(img);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    private void install(URL codeBase) throws Exception {
        MSpaceInstaller installer = new MSpaceInstaller(verbose);
        // With a null codeBase, the installer chooses its own location.
        if (codeBase != null)
            installer.install(codeBase, verbose);
        else
            installer.install(verbose);
    }
    
    
    /**
     * Sets the scene to contain <code>rowCount *
     * columnCount</code> cells.
     * @param rowCount Number of rows.
     * @param columnCount Number of columns.
     */
    public void setLayout(int rowCount, int columnCount) throws Exception {
        
        graphicScene.setSceneSize(rowCount, columnCount);
        
    }
    
    
    /**
     * Show verbose messages.
     * @param flag True or false.
     */
    public void setVerbose(boolean flag) {
        
        this.verbose = flag;
        graphicScene.setVerbose(verbose);
        
    }
    
    
    /**
     * Sets the size of all elements of the MacroMoleculesSpace object.
     * @param w New width.
     * @param h New height.
     */
    public void setSize(int w, int h) {
        
        graphicScene.setPreferredSize(new Dimension(w, h));
        if (jSplitPane1 != null) {
            // border is the split pane's height beyond the scene's, which comes from insets and
            // decorations. It is added to both dimensions, so the scene ends up exactly w by h.
            // For example, a pane of 520 around a scene of 500 gives border 20, so w=400 and h=300
            // give a pane height of 320.
            int border = jSplitPane1.getHeight() - graphicScene.getHeight();
            int paneWidth =
                    w + jSplitPane1.getDividerSize() +
                    jSplitPane1.getRightComponent().getWidth() + border;
            int paneHeight = h + border;
            jSplitPane1.setPreferredSize(new Dimension(paneWidth, paneHeight));
            // Putting the divider just past w keeps the left component at the requested width.
            jSplitPane1.setDividerLocation(w + 1);
        }
        // pack() only applies when a selection panel was added to a JFrame, because that is the
        // only place containerFrame is set.
        if (containerFrame != null)
            containerFrame.pack();
        
    }
    
    
    /**
     * Adds the optional menubar to the container.
     * @param appletOrFrame Applet or frame to contain.
     *
     */
    public void addMenuBar(RootPaneContainer appletOrFrame) {
        
        // Without a root pane the menus cannot be attached, so nothing is created and menubar
        // stays null. processArguments skips the menu update when menubar is null.
        if (graphicScene.getRootPane() == null) return;
        
        optionsDialog = new JMSpaceOptionsDialog(graphicScene, eventHandler);
        menubar = new JMSpaceMenuBar(graphicScene, eventHandler, optionsDialog);
        
        if (appletOrFrame != null) {
            // Only JApplet and JFrame get the menu bar attached. Other RootPaneContainers still
            // get it registered with the event handler but never displayed.
            if (appletOrFrame instanceof JApplet) {
                menubar.setHelpMenu((JApplet)appletOrFrame);
                ((JApplet)appletOrFrame).setJMenuBar(menubar);
            } else if(appletOrFrame instanceof JFrame) {
                menubar.setHelpMenu((JFrame)appletOrFrame);
                ((JFrame)appletOrFrame).setJMenuBar(menubar);
            }
        }
        
        eventHandler.setMenuBar(menubar);
        eventHandler.setOptionsdialog(optionsDialog);
        
    }
    
    
    /**
     * Adds the optional toolbar to the container.
     * @param appletOrFrame Applet or frame to contain.
     *
     */
    public void addToolBar(RootPaneContainer appletOrFrame) {
        
        toolbar = new JMSpaceToolBar(graphicScene);
        // The toolbar is added to the content pane at PAGE_START. If a selection panel is added
        // afterwards, the content pane layout is replaced with a new BorderLayout. Swing's
        // BorderLayout normally re-registers constrained children, but the usual order is to add
        // the selection panel first.
        appletOrFrame.getContentPane().add(toolbar, BorderLayout.PAGE_START);
        
        eventHandler.setToolBar(toolbar);
        
    }
    
    
    /**
     * Adds the optional popup menu to the scene.
     *
     */
    public void addPopupMenu() {
        
        popup = new JMSpacePopupMenu(graphicScene);
        popup.addMouseListener(eventHandler);
        eventHandler.setPopupMenu(popup);
        
    }
    
    
    /**
     * Adds the selection panel to the container.
     * @param appletOrFrame Applet or frame to contain.
     */
    public void addSelectionPanel(RootPaneContainer appletOrFrame) {
        
        selectionBar = new JMSpaceTree(graphicScene);
        selectionBar.setMinimumSize(new Dimension(150, 180));
        selectionBar.setPreferredSize(new Dimension(250, 180));
        jSplitPane1 = new JSplitPane();
        jSplitPane1.setOneTouchExpandable(true);
        jSplitPane1.setLeftComponent(graphicScene);
        jSplitPane1.setRightComponent(selectionBar);
        
        // A weight of 1.0 gives all extra space to the scene, so the selection panel keeps its
        // width when the window is resized.
        jSplitPane1.setResizeWeight(1.0);
        jSplitPane1.setContinuousLayout(true);
        
        appletOrFrame.getContentPane().setLayout(new java.awt.BorderLayout());
        appletOrFrame.getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);
        
        eventHandler.setSelectionBar(selectionBar);
        
        // On a frame, resizing makes the split pane fill the content pane minus the menu and
        // toolbar heights. The resize is deferred with invokeLater so it runs after the frame's
        // own layout pass.
        if (appletOrFrame instanceof JFrame) {
            containerFrame = (JFrame) appletOrFrame;
            ((JFrame)appletOrFrame).addComponentListener(
                    new java.awt.event.ComponentAdapter(){
                public void componentResized(java.awt.event.ComponentEvent e) {
                    final int w = ((JFrame)e.getComponent()).getContentPane().getWidth();
                    int height = ((JFrame)e.getComponent()).getContentPane().getHeight();
                    if (menubar != null)
                        height -= menubar.getHeight();
                    if (toolbar != null)
                        height -= toolbar.getHeight();
                    final int h = height;
                    SwingUtilities.invokeLater(
                            new Runnable(){public void run(){
                        jSplitPane1.setSize(w, h);}});
                }});
        }
        
    }
    
    
    /**
     * Adds the selection panel and progressbar to the container.
     * @param appletOrFrame Applet or frame to contain.
     */
    public void addSelectionPanelAndProgressBar(RootPaneContainer appletOrFrame) {
        
        selectionBar = new JMSpaceTree(graphicScene);
        selectionBar.setMinimumSize(new Dimension(250, 180));
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        progressBar = new JMSpaceProgressBar(graphicScene, " ", " ");
        rightPanel.add(selectionBar);
        rightPanel.add(progressBar.getProgressPanel());
        jSplitPane1 = new JSplitPane();
        jSplitPane1.setOneTouchExpandable(true);
        jSplitPane1.setLeftComponent(graphicScene);
        jSplitPane1.setRightComponent(rightPanel);
        
        jSplitPane1.setResizeWeight(1.0);
        jSplitPane1.setContinuousLayout(true);
        
        appletOrFrame.getContentPane().setLayout(new java.awt.BorderLayout());
        appletOrFrame.getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);
        
        eventHandler.setSelectionBar(selectionBar);
        eventHandler.setProgressBar(progressBar);
        
        if (appletOrFrame instanceof JFrame) {
            containerFrame = (JFrame) appletOrFrame;
            ((JFrame)appletOrFrame).addComponentListener(
                    new java.awt.event.ComponentAdapter(){
                public void componentResized(java.awt.event.ComponentEvent e) {
                    final int w = ((JFrame)e.getComponent()).getContentPane().getWidth();
                    int height = ((JFrame)e.getComponent()).getContentPane().getHeight();
                    // This variant does not subtract the menubar height, unlike addSelectionPanel.
                    if (toolbar != null)
                        height -= toolbar.getHeight();
                    final int h = height;
                    SwingUtilities.invokeLater(
                            new Runnable(){public void run(){
                        jSplitPane1.setSize(w, h);}});
                }});
        }
        
    }
    
    
    /**
     * Adds the optional selection panel to the container. Using this method
     * the selection panel will be added to a new panel and return to the caller.
     * @return <code>JPanel</code> contains the graphic scene and the selection bar.
     */
    public JPanel createSelectionPanel(int maxSize) {
        
        selectionBar = new JMSpaceTree(graphicScene);
        selectionBar.setMinimumSize(new Dimension(250, 180));
        // maxSize only limits the width. A BorderLayout EAST child gets its preferred width, and
        // this cap only matters to layouts that honor maximum sizes.
        selectionBar.setMaximumSize(new Dimension(maxSize, 180));
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.add(graphicScene, BorderLayout.CENTER);
        mainPanel.add(selectionBar, BorderLayout.EAST);
        
        eventHandler.setSelectionBar(selectionBar);
        
        return mainPanel;
        
    }
    
    
        /**
         * Adds the optional panel containing the selection bar and the
         * progressbar to the container. Using this method
         * the panel will be added to a new panel and return to the caller.
         * @return <code>JPanel</code> contains the progressbar and the
         * selection bar.
         */
    public JPanel createSelectionPanelAndProgressBar() {
        
        selectionBar = new JMSpaceTree(graphicScene);
        selectionBar.setMinimumSize(new Dimension(250, 180));
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        progressBar = new JMSpaceProgressBar(graphicScene, " ", " ");
        rightPanel.add(selectionBar);
        rightPanel.add(progressBar.getProgressPanel());
        jSplitPane1 = new JSplitPane();
        jSplitPane1.setOneTouchExpandable(true);
        jSplitPane1.setLeftComponent(graphicScene);
        jSplitPane1.setRightComponent(rightPanel);
        
        jSplitPane1.setResizeWeight(1.0);
        jSplitPane1.setContinuousLayout(true);
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.add(jSplitPane1, java.awt.BorderLayout.CENTER);
        
        eventHandler.setSelectionBar(selectionBar);
        eventHandler.setProgressBar(progressBar);
        
        // The split pane is resized to the whole panel each time the panel is resized. The resize
        // is deferred so the panel's own layout finishes first.
        mainPanel.addComponentListener(
                new java.awt.event.ComponentAdapter(){
            public void componentResized(java.awt.event.ComponentEvent e) {
                final int w = e.getComponent().getWidth();
                int h = e.getComponent().getHeight();
                final int height = h;
                SwingUtilities.invokeLater(
                        new Runnable(){public void run(){
                    jSplitPane1.setSize(w, height);}});
            }});
        
        return mainPanel;
        
    }
    
    
    
    /*
     * ------------------------------------------------------------------------
     *
     *                      S   E   T   T   E   R  /  A   D   D
     *
     * ------------------------------------------------------------------------
     *
     */
    /**
     * <p>Adds the graphic scene to the specified container.</p>
     *
     * @param container Add the specified component to this container.
     *
     */
    public void addCanvas(Container container) {
        
        container.setLayout(new java.awt.BorderLayout());
        container.add(graphicScene, java.awt.BorderLayout.CENTER);
        
    }
    
    /**
     * String-keyed property and setting changes.
     * <p>
     * Passes the property to the scene and, if the GL context is
     * initialized, redraws the scene.</p>
     *
     * <p>Following calls are equivalent, apart from the redraw: <br>
     * (1) <code>mspace.setProperty("selectionMethod", "residue");</code><br>
     * (2) <code>mspace.getGraphicScene().processEvent("selectionMethod", "residue");</code><br></p>
     *
     * <p>To set the properties of components
     * see the {@link beldetia.marvin.space.MSpaceEasy#setComponentProperty(java.lang.Object,java.lang.String,java.lang.String) setComponentProperty} method.</p>
     * <p>
     * <p>To set the properties of cells
     * see the {@link beldetia.marvin.space.MSpaceEasy#setCellProperty(java.lang.String,java.lang.String) setCellProperty} method.</p>
     *
     * @param propName Property key.
     * @param propValue Property value.
     */
    public void setProperty(String propName, String propValue) {
        
        graphicScene.processEvent(propName, propValue);
        // The redraw is skipped until the GL context exists, so properties can be set before the
        // scene is shown. setCellProperty and setComponentProperty always refresh.
        if (graphicScene.isGLInitialized())
            graphicScene.refresh();
        
    }
    
    
    /**
     * Sets a cell property and redraws the scene.
     *
     * @param propName Property key.
     * @param propValue Property value.
     */
    public void setCellProperty(String propName, String propValue){
        
        graphicScene.processCellEvent(propName, propValue);
        graphicScene.refresh();
        
    }
    
    
    /**
     * <p>Set properties to a list of {@link beldetia.marvin.space.GraphicComponent GraphicComponent}
     * and redraws the scene.</p>
     *
     * @param components Components
     * @param propName Property key.
     * @param propValue Property value.
     */
    public void setComponentProperty(Object components, String propName, String propValue){
        
        graphicScene.processComponentEvent(components, propName, propValue);
        graphicScene.refresh();
        
    }
    
    
    /**
     * Downloads the compressed PDB file from <code>http://www.rcsb.org</code>,
     * reads it and resets the view.
     * @param pdbId Four letter PDB code.
     */
    public void addPDB(String pdbId) throws Exception {
        
        eventHandler.startOperation("Connecting to http://www.rcsb.org...");
        // The compressed link is used, and getInputStream wraps it in GZIPInputStream because it
        // ends in ".gz". Changing the link to the uncompressed form would also change how the
        // stream is decoded.
        MolInputStream ms = getMolInputStream(getRCSBLink(pdbId, true));
        eventHandler.finishOperation();
        eventHandler.readPDB(ms);
        graphicScene.resetView();
        eventHandler.refresh();
        
    }
    
    
    /**
     * Reads the PDB file from a string variable.
     * @param pdbText Contains PDB data.
     * @see MSpaceEasy#getRCSBLink(String)
     */
    public void readPDB(String pdbText) throws Exception {
        
        // getBytes() uses the platform default charset. This is enough for ASCII PDB text.
        InputStream is = (InputStream) new ByteArrayInputStream(pdbText.getBytes());
        eventHandler.readPDB(new MolInputStream(is));
        
    }
    
    
    /**
     * Returns the uncompressed RCSB download link of the specified pdb code.
     * @param pdbId Four letter PDB code.
     * @return Returns the uncompressed link of the RCSB.
     */
    public static String getRCSBLink(String pdbId) {
        
        return getRCSBLink(pdbId, false);
        
    }
    
    
    /**
     * Returns the RCSB link of the specified pdb code.
     * @param pdbId Four letter PDB code.
     * @param compressed Compressed flag (.pdb.gz).
     * @return Returns the specified uncompressed or compressed link of the RCSB.
     */
    public static String getRCSBLink(String pdbId, boolean compressed) {
        
        // For example, pdbId "1a02" gives PDB_GZ_URL + "1a02.pdb.gz" when compressed, and PDB_URL
        // + "1a02" when not. The id is appended as given, with no validation or encoding.
        return compressed ? PDB_GZ_URL + pdbId + ".pdb.gz" : PDB_URL + pdbId;
        
    }
    
    
    /*
     * ------------------------------------------------------------------------
     *
     *                            I   O  -  F   I   L   E   S
     *
     * ------------------------------------------------------------------------
     *
     */
    /**
     * Read an input file.<p>
     *
     * @param filename File (path and) name to read.
     * @see #addMoleculeToEmptyCell(String)
     * @return the result of reading the file.
     */
    public ArrayList addMolecule(String filename) throws Exception {
        
        return eventHandler.readMoleculeFile(filename);
        
    }
    
    
    /**
     * Read an input file to a new cell.<p>
     *
     * A new cell is created before the file is read.
     *
     * @param filename File (path and) name to read.
     * @see #addMolecule(String)
     * @return the result of reading the file.
     */
    public ArrayList addMoleculeToEmptyCell(String filename) throws Exception {
        
        // Each call adds a cell, so the layout must have room or be resized with setLayout.
        graphicScene.createNewCell();
        return eventHandler.readMoleculeFile(filename);
        
    }
    
    
    /**
     * Read an input file.<p>
     *
     * All present components are removed from the scene before the
     * file is read.
     *
     * @param filename File (path and) name to read.
     * @see #addMolecule(String)
     * @return the result of reading the file.
     */
    public ArrayList openMolecule(String filename) throws Exception {
        
        graphicScene.removeAllComponents();
        return eventHandler.readMoleculeFile(filename);
        
    }
    
    
    /*
     * ------------------------------------------------------------------------
     *
     *                            I   O  -  M   O   L   S
     *
     * ------------------------------------------------------------------------
     *
     */
    /**
     * Adds a molecule to the scene.<p>
     *
     * @return The molecule component object. (see more
     * {@link beldetia.marvin.space.MoleculeComponent MoleculeComponent} docs
     * and possible properties for this object)
     */
    public MoleculeComponent addMolecule(Molecule mol) throws Exception {
        
        return eventHandler.setMolecule(mol);
        
    }
    
    
    /**
     * Adds a molecule to the scene without any changes of the structure.
     *
     * @return The molecule component object. (see more
     * {@link beldetia.marvin.space.MoleculeComponent MoleculeComponent} docs
     * and possible properties for this object)
     */
    public MoleculeComponent addMoleculeWithoutChange(Molecule mol,
            boolean reset) throws Exception {
        
        return eventHandler.setMoleculeWithoutChange(mol, reset);
        
    }
    
    
    /**
     * Creates a new cell and adds a molecule to it.<p>
     *
     * @return The molecule component object. (see more
     * {@link beldetia.marvin.space.MoleculeComponent MoleculeComponent} docs
     * and possible properties for this object)
     */
    public MoleculeComponent addMoleculeToEmptyCell(Molecule mol) throws Exception {
        
        graphicScene.createNewCell();
        return eventHandler.setMolecule(mol);
        
    }
    
    
    /**
     * Activates the specified cell of the scene and adds a molecule to it.<p>
     *
     * @param cellIndex 0-based index of cells.
     * @return The molecule component object. (see more
     * {@link beldetia.marvin.space.MoleculeComponent MoleculeComponent} docs
     * and possible properties for this object)
     */
    public MoleculeComponent addMoleculeTo(Molecule mol, int cellIndex)
    throws Exception {
        
        // cellIndex is 0-based. The chosen cell stays active for later additions.
        graphicScene.setActiveCell(cellIndex);
        return eventHandler.setMolecule(mol);
        
    }
    
    
    /**
     * Remove component from the scene.
     * @param gc Component to remove.
     */
    public void removeComponent(GraphicComponent gc){
        
        // The component's cell is activated first so that the removal and the selection-bar update
        // act on that cell.
        graphicScene.activateContainerCell(gc);
        graphicScene.removeComponent(gc);
        eventHandler.updateSelectionBar(gc);
        
    }
    
    
    /**
     * Remove all components from the scene.
     */
    public void removeAllComponents(){
        
        graphicScene.removeAllComponents();
        
    }
    
    
    /**
     * Compute the Connolly's molecular surface of a MacroMoleculeComponent object
     * and sets it to the MacroMoleculesSpace object.
     * @param mv MoleculeVisualizer
     * @return MolecularSurfaceComponent that is the computed surface
     */
    public MolecularSurfaceComponent computeSurface(MacroMoleculeComponent.MoleculeVisualizer mv) {
        
        // The cast assumes mv is also a GraphicComponent. Its cell is activated so the surface is
        // added next to the molecule.
        graphicScene.activateContainerCell((GraphicComponent)mv);
        return eventHandler.computeSurface(mv, "Connolly");
        
    }
    
    
    /**
     * Compute a molecular surface of the given type
     * and sets it to the MacroMoleculesSpace object.
     * @return MolecularSurfaceComponent that is the computed surface
     */
    public MolecularSurfaceComponent computeSurface(String sType) {
        
        return eventHandler.computeSurface(sType);
        
    }
    
    
    /**
     * Reads a .cfg file for the actual activated molecule component
     * @param filename Parameter file name
     */
    public void readPropertyFile(String filename) {
        
        eventHandler.readPropertyFile(filename);
        eventHandler.checkPaletteChooser();
        eventHandler.refresh();
        
    }
    
    
    /**
     * Reads a .cfg file for the actual activated molecule component and
     * sets the minimum and maximum values of the palette.
     * @param filename Parameter file name
     */
    public void mapPropertyFile(String filename, float min, float max) {
        
        eventHandler.readPropertyFile(filename);
        // The bounds go in as strings, such as 0.5f becoming "0.5", after the file is read, so
        // they override any range the file sets.
        graphicScene.processEvent("Palette.Minimum", ""+min);
        graphicScene.processEvent("Palette.Maximum", ""+max);
        eventHandler.checkPaletteChooser();
        eventHandler.refresh();
        
    }
    
    
    /**
     * Refreshes the scene through the event handler.
     */
    public void refresh() {
        
        eventHandler.refresh();
        
    }
    
    
    /**
     * Render all components and reset the canvas. Actually
     * calls the {@link GraphicScene#resetAll() GraphicScene.resetAll()} method.
     */
    public void resetAll() {
        
        graphicScene.resetAll();
        
    }
    
    
    /**
     * Reset molecule components and MacroMoleculesSpace properties set by
     * command line arguments.
     *
     * @param maxMolCount Sets the maximum molecule count of the event handler.
     * @param filenames Contains the names of input file names.
     * @param molecules Contains the plain text molecular data strings.
     * @param stdin If true then parse the <code>System.in</code> stream.
     * @param multiCellMode Force to show molecules in multi-cell environment.
     * @param singleCellMode Sets the single cell mode of the event handler.
     * @param properties The <code>properties</code> of MacroMoleculesSpace.
     * @param initRendering Display quality.
     * @see GraphicScene
     */
    public void processArguments(int maxMolCount,
            ArrayList filenames,
            ArrayList molecules,
            boolean stdin,
            boolean multiCellMode,
            boolean singleCellMode,
            Properties properties,
            String initRendering) throws Exception {
        
        // The wait cursor is set before the try, so it covers the whole load.
        graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        try{
            
            eventHandler.setMaxMolCount(maxMolCount);
            eventHandler.setMultiCellMode(multiCellMode);
            eventHandler.setSingleCellMode(singleCellMode);
            
            if (stdin) {
                MolInputStream ms = new MolInputStream(System.in);
                eventHandler.readMol(ms);
            }
            
            // In multi-cell mode, file i goes to cell i, and reading stops once every cell is
            // used. For example, in a 2x2 layout the fifth file is dropped, and the message
            // appears only when verbose is on. In single-cell mode all files go to the currently
            // active cell.
            for (int i = 0; i < filenames.size(); i++) {
                
                if (multiCellMode) {
                    if (i == graphicScene.getCellCount()) {
                        if (graphicScene.isVerbose())
                            System.out.println("Too many input molecules, "+
                                    "the limit is rowCount * columnCount");
                        break;
                    }
                    graphicScene.setActiveCell(i);
                }
                
                String f = (String) filenames.get(i);
                
                eventHandler.readMoleculeFile(f);
                
            }
            
            // Literal molecule strings restart cell numbering at 0, so in multi-cell mode they go
            // into the same cells the files already used, not the cells after them.
            int i = 0;
            while(i < molecules.size()) {
                
                if (multiCellMode) {
                    if (i == graphicScene.getCellCount()) {
                        if (graphicScene.isVerbose())
                            System.out.println("Too many input molecules, "+
                                    "the limit is rowCount * columnCount");
                        break;
                    }
                    graphicScene.setActiveCell(i);
                }
                
                String s = (String) molecules.get(i);
                ByteArrayInputStream r = new ByteArrayInputStream(s.getBytes());
                try {
                    eventHandler.readMol(new MolInputStream(r));
                    // i only advances after a successful read. A failed read does not loop forever
                    // because the IOException is always rethrown.
                    i++;
                } catch (IOException ioex) {
                    eventHandler.
                            handleMyErrors(ioex, "Input data not found or recogized");
                    throw ioex;
                }
                
            }
            
            if (graphicScene.isGLInitialized())
                graphicScene.refresh();
            
            // Properties are applied after all molecules are loaded, so they act on the components
            // that now exist. Their iteration order follows the Hashtable, not the order in the
            // file.
            Enumeration enumeration = properties.keys();
            while (enumeration.hasMoreElements()) {
                
                String key = (String)enumeration.nextElement();
                String object = properties.getProperty(key);
                graphicScene.processEvent(key, object);
                
            }
            
            // Quality is set last, before resetAll, so the rendering setting overrides any
            // "Quality" value given in properties.
            graphicScene.setDrawProperty("Quality", initRendering);
            
            graphicScene.resetAll();
            
            if (graphicScene.isGLInitialized())
                graphicScene.refresh();
            
            // The menu values are only updated when addMenuBar has been called and succeeded.
            if (menubar != null)
                menubar.setValues();
            
            // The default cursor is restored only on success. After any exception the wait cursor
            // stays on the scene.
            graphicScene.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            
            
        }catch(Exception e){
            
            eventHandler.handleMyErrors(e, "Error processing arguments");
            throw e;
            
        }
        
        
    }
    
    
    
    /*
     * ------------------------------------------------------------------------
     *
     *                            U  T I L S
     *
     * ------------------------------------------------------------------------
     *
     */
    /**
     * Wraps the stream returned by {@link #getInputStream(String)} into a
     * <code>MolInputStream</code>.
     *
     * @param source -Could be a filename, URL or plain text data as String,
     * @return <b>MolInputStream</b> reading the located source.
     * @throws IOException
     */
    public static MolInputStream getMolInputStream(String source) throws IOException {
        
        return new MolInputStream(getInputStream(source));
        
    }
    
    
    /**
     * Opens a stream for a source that can be a URL, a file or plain text.
     *
     * If the source is a URL, its connection stream is returned. Otherwise
     * the source is looked up:<br>
     *
     * 1. as a file with the exact pathname, which was passed
     * as argument,<br>
     * 2. as a path relative to the codebase directory,<br>
     * 3. as a resource, prefixed with <code>/</code>.<p>
     *
     * If none of these is found, the stream will contain the
     * <code>source</code> string itself.<p>
     *
     * Sources ending with <code>.gz</code> or <code>.zip</code> are
     * decompressed.<p>
     *
     * @param source -Could be a filename, URL or plain text data as String,
     * @return <b>InputStream</b> which point to the file, or an
     * <b>ByteArrayInputStream</b> which contains the  <code>source</code> string.
     * @throws IOException
     *
     */
    public static InputStream getInputStream(String source) throws IOException {
        
        // verbose is static, so the last constructor call or setVerbose call on any instance
        // decides the tracing for every caller of this method.
        if (verbose) {
            System.out.println("-------getInputStream---------");
            System.out.println("--"+source+"--");
        }
        
        InputStream is = null;
        // The lookup order is URL, then an exact file path, then a path relative to the codebase
        // directory, then a classpath resource, and finally the source text itself. The first hit
        // wins. A misspelled filename therefore silently becomes in-memory data and fails later as
        // unparseable content, not as "file not found".
        if (isURL(source)) {
            if (verbose) System.out.println("URL");
            URLConnection conn = new URL(source).openConnection();
            is = conn.getInputStream();
            is = new beldetia.marvin.io.MonitorableInputStream(is, conn.getContentLength());
        } else {
            if (verbose) {
                System.out.println("NOT URL");
                System.out.println("-------");
            }
            File file = new File(source);
            // A SecurityException, such as inside a sandboxed applet, is swallowed, so the search
            // moves on to the next location.
            try {
                if (file.exists()) {
                    if (verbose) System.out.println(source+" file exists.");
                    is = new FileInputStream(file);
                }
            } catch (SecurityException ex) {}

            if (is == null) {
                if (verbose) System.out.println(source+" file NOT exists.");
                File codeBaseFile =
                        new File(FindCodeBase.getCodeBaseDir() + File.separator + source);
                try {
                    if (codeBaseFile.exists()) {
                        if (verbose)
                            System.out.println(codeBaseFile.getPath()+" file exists.");
                        is = new FileInputStream(codeBaseFile);
                    }
                } catch (SecurityException ex) {}
                
                if (is == null) {
                    if (verbose) {
                        System.out.println(codeBaseFile.getPath()+" file NOT exists.");
                        System.out.println("Trying getResourceAsStream...");
                    }
                    is =
                            Environment.getResourceAsStream(MSpaceEasy.class, "/"+source);
                    if (is == null) {
                        if (verbose) {
                            System.out.println("Read failed, reading ByteStream");
                            System.out.println("-------!!!!!!!---------");
                        }
                        is = (InputStream) new ByteArrayInputStream(source.getBytes());
                    }
                }
            }
            
        }
        
        // Decompression is chosen only by the source suffix and is applied after locating the
        // stream, whichever lookup found it. For example, "x.pdb.gz" gets a GZIPInputStream; a
        // ".zip" source is read from its first entry.
        if (source.endsWith(".gz")){
            if (verbose) System.out.println("GZIPInputStream");
            return new GZIPInputStream(is);
        } else if(source.endsWith(".zip")){
            if (verbose) System.out.println("ZipInputStream");
            ZipInputStream zis = new ZipInputStream(is);
            zis.getNextEntry();
            return zis;
        } else {
            if (verbose) System.out.println("----------------------------");
            return is;
        }
        
    }
    
    
    /*
     * ------------------------------------------------------------------------
     *
     *                            G   E   T   T  E   R
     *
     * ------------------------------------------------------------------------
     *
     */
    /**
     * Returns the event handler
     * @return MSpaceEventHandler
     */
    public MSpaceEventHandler getEventHandler() {
        
        return eventHandler;
        
    }
    
    
    /**
     * Returns the reference of the scene.
     * @return GraphicScene
     */
    public GraphicScene getGraphicScene() {
        
        return graphicScene;
        
    }
    
    
    /**
     * Dispatches a named operation with arguments packed into arg. The arg shapes are:
     * "addMoleculeTo" takes Object[]{Molecule, Integer}, "createLabel" takes Object[]{String,
     * float[]}, "createAtomLabels" takes Object[]{MoleculeComponent, ArrayList}, "setProperty"
     * takes Object[]{String, String}, "setSize" takes Object[]{Integer, Integer}, and "setLayout"
     * takes int[]{rows, columns}. Any exception, including a ClassCastException from a wrong arg
     * shape, is returned as the result instead of being thrown, so callers must test the result
     * with instanceof Exception. Unknown names, and the empty name, return null.
     */
    public Object callback(String name, Object arg){
        
        try{
            
            if (name.equals("addCanvas")) {
                addCanvas((Container)arg);
                return null;
            } else if (name.equals("addMolecule")) {
                return addMolecule((Molecule)arg);
            } else if (name.equals("addMoleculeWithoutChange")) {
                // The callback form always passes reset=false.
                return addMoleculeWithoutChange((Molecule)arg, false);
            } else if (name.equals("addMoleculeTo")) {
                Object o[] = (Object[])arg;
                return addMoleculeTo((Molecule)o[0], ((Integer)o[1]).intValue());
            } else if (name.equals("addMoleculeToEmptyCell")) {
                return addMoleculeToEmptyCell((Molecule)arg);
            } else if (name.equals("addPopupMenu")){
                // A null arg installs the built-in popup menu. Otherwise the caller's JPopupMenu
                // is wired to the event handler in the same way, but the popup field is not set.
                if(arg == null){
                    addPopupMenu();
                    return null;
                }
                JPopupMenu popup = (JPopupMenu)arg;
                popup.addMouseListener(eventHandler);
                eventHandler.setPopupMenu(popup);
                return null;
            } else if (name.equals("computeSurface")) {
                return computeSurface((MacroMoleculeComponent.MoleculeVisualizer)arg);
            } else if (name.equals("createLabel")) {
                Object o[] = (Object[])arg;
                return eventHandler.createLabel((String)o[0], (float[])o[1]);
            } else if (name.equals("createAtomLabels")) {
                Object o[] = (Object[])arg;
                return eventHandler.createAtomLabels((MoleculeComponent)o[0],
                        (ArrayList)o[1]);
            } else if (name.equals("createExtraAtomLabels")) {
                eventHandler.createExtraAtomLabels((MoleculeComponent)arg);
                return null;
            } else if (name.equals("getEventHandler")) {
                return getEventHandler();
            } else if (name.equals("getGraphicScene")) {
                return getGraphicScene();
            } else if (name.equals("refresh")) {
                refresh();
                return null;
            } else if (name.equals("resetAll")) {
                resetAll();
                return null;
            } else if (name.equals("removeAllComponents")) {
                // This goes straight to the scene, which has the same effect as
                // removeAllComponents().
                graphicScene.removeAllComponents();
                return null;
            } else if (name.equals("setProperty")) {
                Object o[] = (Object[])arg;
                setProperty((String)o[0], (String)o[1]);
                return null;
            } else if (name.equals("setSize")) {
                Object o[] = (Object[])arg;
                setSize(((Integer)o[0]).intValue(), ((Integer)o[1]).intValue());
                return null;
            } else if (name.equals("setLayout")) {
                int a[] = (int[])arg;
                setLayout(a[0], a[1]);
                return null;
            } else if (name.equals("")) {
                return null;
            } else
                return null;
            
        } catch (Exception e) {
            // The exception is returned rather than thrown, so a failure looks like a normal
            // return value to callers that do not check its type.
            return e;
        }
        
        
    }
    
    
}
