/*
 * Hosts a molecule sketch canvas with two scrollbars inside a dock pane, reads configuration
 * parameters into editor, scale, template and menu settings, and routes menu and toolbar commands
 * (the do* methods) to the editor, the canvas or dialog modules loaded by name on first use.
 * Loaded molecules come back through molLoaderFinished and molLoaded, which use the loader id to
 * decide whether the result becomes templates, abbreviation groups, the canvas content or a new
 * sketch mode. The visible area is kept in the two scrollbars plus the scrlpos flag, and
 * setScrollbars recomputes their ranges from the molecule bounds and pushes the resulting corner
 * into the canvas. When hosted by an applet the panel can swap between docked content, a detached
 * frame and a small preview button, and when editing a parent cell it hands the result back
 * through a MoleculeProvider on close. Most state changes hold the inherited MolPanel lock and are
 * announced through property changes or SketchChangeEvents.
 */
package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;

import beldetia.formats.MolFormatException;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.uif.action.manager.SimpleContext;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.resource.BackgroundLoader;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * The molecule editor Component.
 */
public class SketchPanel extends MolPanel implements BasicActions.SelectAllListener, MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener {

    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * Selection transform modes; getSelectionTransformMode and doSetSelectionMove translate them
     * to editor move modes by adding one, so NONE (-1) maps to 0, TRANSLATE to 1, ROTZ to 2 and
     * ROT3D to 3.
     */
    public static final int TRANSFORMSEL_NONE = -1;
    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;

    /**
     * Base scale of the drawing; setMagnification multiplies a zoom factor by it (zoom 2 gives
     * 56.0), and doResetView and doPaste measure against it.
     */
    public static final double DEFAULT_SCALE = 28.0;

    /**
     * Both values are handed to the MolPanel constructor and are set once in the static block,
     * where the map becomes an empty array and the label comes from the resource bundle.
     */
    private static final int[] MM_MAP;
    private static final String MM_NONE_LABEL;

    /**
     * <code>EDITOR_MOL</code> corresponds to the MolEditor component.
     * @see #setEditorMode
     * @see #getTextEditor
     */
    private static final int EDITOR_MOL = 0;
    /**
     * <code>EDITOR_TEXTBOX</code> corresponds to the embedded TextBox editor component.
     * @see #setEditorMode
     * @see #getTextEditor
     */
    private static final int EDITOR_TEXTBOX = 1;

    /**
     * Loaded once in the static block from the bundle named after this class; used for dialog
     * texts and handed to the TemplateHandler.
     */
    public static final ResourceBundle RESOURCES;

    /**
     * One MAction per command of the current MObjectPlugger, rebuilt by setMObjectPlugger; index i
     * always corresponds to plugger command i, which addMObjectPlugins relies on, and it must be
     * non-null before any action listener is added.
     */
    private MAction[] mObjectActions = null;

    /**
     * The drawing surface; getEditor and getMol both go through it, so nearly every method needs
     * it, and the constructor creates it before anything else touches the editor.
     */
    private SketchCanvas sketchCanvas = null;
    
    public JPanel mainPanel = null;
    /**
     * Holds the dockable toolbars and, as its content, the panel with the canvas and scrollbars.
     */
    private DockPane dockPane = null;
    /**
     * Always created in the constructor but only placed into the layout by
     * setStatusBarVisible(true); many methods update it regardless of whether it is shown.
     */
    private SketchStatusBar theStatusBar = null;

    // --- transient members (must be initialized in initTransient())
    private transient Object abbrevGroupLock = new Object();
    // ---

    private transient KeyboardInput keyboardInput;
    
    /**
     * Created at the end of molInit; setEditorMode passes the lazily loaded text box editor into
     * it, so text box editing needs molInit to have run.
     */
    private SketchKeyBindings sketchKeyBindings;

    /**
     * Menu flags read from the "menubar", "buttonmenubar", "statusBar" and "undetachByX"
     * parameters in molInit.
     */
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    private boolean undetachByX = true;

    /**
     * Frame used when the panel is detached; created once by makeMyFrame, and getWinmode treats
     * the panel as windowed while it is this frame's content pane.
     */
    private JFrame mframe = null;
    /**
     * Preview button that replaces the panel as the applet's content in button mode; created by
     * setButtonmode and refitted by mbuttonfit.
     */
    private MolButton mbutton = null;
    /**
     * Painter for the preview button; autoScale also creates and uses it to measure the molecule
     * when no button exists.
     */
    private MolPainter mpainter = null;
    private boolean moreEnabled = true;
    /**
     * Created once in molInit; several methods dereference it without a null check and therefore
     * require molInit to have run first.
     */
    private TemplateHandler templateHandler;
    /**
     * Default abbreviation groups parsed from the text of the loader with id 0x10200 in
     * molLoaderFinished.
     */
    private AbbrevGroupCollection abbrevGroups = null;
    private String abbrevGroupsFile = null;
    /**
     * Up to 128 user collections indexed by the caller of setUsrAbbrevGroups; initAbbrevGroups
     * merges the non-null ones from the highest index down before the default collection.
     */
    private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];
    /**
     * Merged view of the user and default abbreviation groups, replaced as a whole by
     * initAbbrevGroups; reads of it are guarded by abbrevGroupLock.
     */
    private AbbrevGroupCollection allAbbrevGroups = null;
    /**
     * Menu bar last taken from the GUI module while a menu bar is in use; returned by
     * getCurrentMenuBar and enabled or disabled by setEnabled.
     */
    private JMenuBar currentSketcherMenuBar = null;    

    /**
     * Created lazily by getViewButtonMenuBar and shown on the applet while in button mode.
     */
    private JMenuBar viewButtonMenuBar = null;

    /**
     * Embedded object editor currently editing, or null while plain molecule editing is active;
     * setEditorMode switches it.
     */
    private MObjectEditor objectEditor = null;

    private MObjectEditor textBoxEditor = null; //the embedded TextBox editor
    
    private Vector sketchButtons = new Vector(); // holds the active SketchButtons (including all elements of advanced templates)
    /**
     * Periodic/more-templates window, loaded by setMoreVisible0 on first show and null until then;
     * it is only reached through string callbacks.
     */
    private CallbackIface moreWindow;
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    /**
     * When false, the next setScrollbars centres the view on the molecule bounds and sets it to
     * true; when true, the current position is kept and the scroll range is widened to contain it.
     */
    private boolean scrlpos;
    /**
     * Font passed to the TemplateHandler when template loading finishes.
     */
    private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
    /**
     * Current drawing scale reported by getScale and written only by setScale (and by molInit
     * before applying it).
     */
    private double sketchScale = DEFAULT_SCALE;
    /**
     * Upper limit for the scale chosen by autoScale when it is positive; zero means no limit.
     */
    private double maxScale = 0.0;
    /**
     * Upper limit for the preview button's scale when positive, read from the "maxscale=" option
     * of the "detach" parameter.
     */
    private double buttonMaxScale = 0.0;
    /**
     * Index of the parent cell being edited, or negative when the panel is not editing a cell; a
     * non-negative value makes closing send the molecule back to the parent and the provider and
     * disables button mode.
     */
    private int mvindex;
    private JRootPane rootPane;
    /**
     * Drag and drop helper, created lazily by getDnD; transient, so readObject recreates it.
     */
    private transient DnD sketchDnD = null;
    /**
     * Dialog modules cached after their first load so later commands reuse the same window;
     * closeRlogicDialog clears the first one, the other two stay cached.
     */
    private CallbackIface rlogicDialog = null;
    private CallbackIface groupCreationDialogHandler = null;
    private CallbackIface attachDataDialogHandler = null;
    /**
     * Script name from the "molLoaderFinishedEvent" parameter, run on a separate thread after a
     * molecule load completes in an applet.
     */
    private String molLoaderFinishedJs = null;
    private transient long lastExitDialogTime = -1000L; // returned by System.currentTimeMillis()
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION; // answer of the last confirm-exit dialog
    /**
     * When false, isExitCanceled never asks to save.
     */
    private boolean confirmExit = true;

    /**
     * Operation codes for clipboardOp; paste (0), cut (3) and copy in the "dialog" format (4) use
     * plain literals.
     */
    private static int COPY_DEFAULT = 1;
    private static int COPY_AS_SMILES = 2;

    /**
     * Created lazily by getGUIModule; null until then, so callers such as updateUI and destroy
     * check it.
     */
    private SketchGUIModule guiModule;
    /**
     * Listner registry.
     */
    private EventListenerList listenerList;
    /**
     * Reused for every parameterless fireChangeEvent call.
     */
    private SketchChangeEvent changeEvent;

    /**
     * Aggregate flag meaning at least one toolbar is visible; kept in step with the dock pane by
     * updateToolbarVisibility and setToolbarVisible.
     */
    private boolean toolbarVisible = true;
    /**
     * Last sketch mode that was a selector; pressButton(boolean) and useDefaultSelectionMode
     * return to it.
     */
    private SketchMode lastSelectSM;
    /**
     * User preference part of the personalization switch; isPersonalizationEnabled also requires
     * read and write access and no configuration or shortcut URL.
     */
    private boolean personalizationEnabled = true;

    private AloeDockHandler dockHandler;
    /**
     * Configuration and shortcut locations from parameters; while either is set, personal
     * customization is off and these files are loaded instead.
     */
    private String configurationURL = null;
    private String shortcutURL = null;
    private boolean lazyMenus = true;
    /**
     * Reported by isCloseEnabled; setWinmode sets it true when windowed and true only without an
     * applet when docked.
     */
    private boolean closeEnabled = true;

    private boolean detached;

    private String customizationDirectory;

    /**
     * Source and sink of the molecule when editing a parent cell; setWinmode(false) stores the
     * result back into it at index mvindex.
     */
    private MoleculeProvider moleculeProvider;

    /**
     * From the "confirmTransfer" parameter; when true, closing a changed cell asks whether to keep
     * the changes.
     */
    private boolean showTransferDialog;
    
    private boolean transferButtonVisible;

    /**
     * Guards the one-time background preloading in preloadModules.
     */
    private static boolean preloadedDone = false;

    // --- static initialization ---------------------------------------------------------------------------------------
    static {
        // The bundle must be loaded before the label lookup below uses it.
        RESOURCES = getResourceBundle(SketchPanel.class.getName());

        MM_MAP = new int[] {};
        MM_NONE_LABEL = RESOURCES.getString("viewTransformNoneLabel");
        
        // Preloading starts as soon as the class is initialized, independently of any instance.
        SketchGUIModule.preload();
    }
    // --- static initialization end -----------------------------------------------------------------------------------

    /**
     * Creates the sketcher panel.
     * @param parent the parent component
     * @param dim the dimension
     * @param mvindex the index of the cell edited in the parent, or negative
     * @param rootPane the rootpane for the menu setting.
     * @param settings the user settings
     */
    public SketchPanel(Component parent, int dim, int mvindex, JRootPane rootPane, UserSettings settings) {
        // The construction order matters: the canvas must exist before the plugger is set
        // (getEditor goes through it), and the plugger must be set before action listeners are
        // attached to its actions.
        super(parent, dim, settings, MM_MAP, MM_NONE_LABEL);

        // Instance counters read by the static debug accessors; finalize decrements the live
        // count.
        total++;
        live++;
        // Clears the MM_MASK display bits so the panel starts without that display mode.
        painterCommon.setDispopts((painterCommon.getDispopts() & ~MM_MASK) | 0);
        // Must exist before anything fires a SketchChangeEvent.
        listenerList = new EventListenerList();
        painterCommon.setErrorVisible(true);

        sketchCanvas = new SketchCanvas(this);
        // Builds mObjectActions, which addActionListenerToMyActions below iterates.
        setMObjectPlugger(new MObjectPlugger());

        // --- Construct Windows //
        setToolbarVisible(true);

        // Transient members are created here and again in readObject after deserialization.
        initTransient();
        addActionListenerToMyActions(this);
        this.mvindex = mvindex;
        this.rootPane = rootPane;
        // Keyboard input needs the editor, so it follows the canvas creation.
        keyboardInput = new KeyboardInput(getEditor(), this);

        //  fill up the panel with the actual panels
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);
        // Constraints for mainpanel
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        // The main panel takes cell (0,0) and all spare space; setStatusBarVisible later adds the
        // status bar one row below the last component.
        gbl.setConstraints(add(mainPanel = new JPanel()), gbc);
        mainPanel.setLayout(new MultiBorderLayout());

        dockPane = new DockPane(1, 0, 0, 0);
        theStatusBar = new SketchStatusBar(this);
        // Only the canvas takes keyboard focus; the scrollbars are excluded so typing always
        // reaches the editor.
        allowFocus(sketchCanvas, true);
        vscrollbar = new JScrollBar(Adjustable.VERTICAL);
        vscrollbar.addAdjustmentListener((AdjustmentListener) this);
        allowFocus(vscrollbar, false);
        hscrollbar = new JScrollBar(Adjustable.HORIZONTAL);
        hscrollbar.addAdjustmentListener((AdjustmentListener) this);
        allowFocus(hscrollbar, false);
        JPanel canvpan = new JPanel();
        GridBagLayout cgbl = new GridBagLayout();
        // Drop target setup runs before the canvas panel is laid out, with both the dock pane and
        // the canvas panel handed to the loaded module.
        initDnD(dockPane, canvpan);
       
        canvpan.setLayout(cgbl);
        // Canvas panel grid: the canvas at (0,0) stretching both ways, the vertical scrollbar at
        // (1,0) stretching vertically, and the horizontal scrollbar at (0,1) stretching
        // horizontally.
        GridBagConstraints cgbc = SwingUtil.createTopLeftConstraints();
        cgbc.fill = GridBagConstraints.BOTH;
        cgbc.gridwidth = 1;
        cgbc.gridheight = 1;
        cgbc.weightx = 1.0;
        cgbc.weighty = 1.0;
        canvpan.add(sketchCanvas);
        cgbl.setConstraints(sketchCanvas, cgbc);
        cgbc.fill = GridBagConstraints.VERTICAL;
        cgbc.gridx = 1;
        cgbc.weightx = 0.0;
        canvpan.add(vscrollbar);
        cgbl.setConstraints(vscrollbar, cgbc);
        cgbc.fill = GridBagConstraints.HORIZONTAL;
        cgbc.gridheight = GridBagConstraints.REMAINDER;
        cgbc.gridx = 0;
        cgbc.gridy = 1;
        cgbc.weightx = 1.0;
        cgbc.weighty = 0.0;
        canvpan.add(hscrollbar);
        cgbl.setConstraints(hscrollbar, cgbc);

        dockPane.setContent(canvpan);
        mainPanel.add(dockPane, "Center");
        
        // The panel starts in single-bond drawing mode.
        initBondSM();

        addPropertyChangeListener(this);
        // Forces getDnD to create the drag and drop helper now.
        sketchDnD = null;
        getDnD();
        sketchCanvas.addMouseListener(this);
        sketchCanvas.addComponentListener((ComponentListener) this);
        // Both URLs are still null here, so this only reflects read and write permission until
        // molInit reads the parameters.
        setPersonalizationEnbaled(shortcutURL == null && configurationURL == null);
        addMouseListener(this);

        // Focus given to the panel is passed straight to the canvas.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                changeFocus2Canvas();
            }
            public void focusLost(FocusEvent e) {
            }
        });
        // Clicking a scrollbar hands focus back to the canvas, since the scrollbars themselves are
        // not focusable.
        MouseAdapter mlistener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        hscrollbar.addMouseListener(mlistener);
        vscrollbar.addMouseListener(mlistener);
    }

    /**
     * Runs at most once per class: preloadedDone is set in the finally block, so even a failed
     * loader start is not retried.
     */
    @SuppressWarnings("all")
    private static synchronized void preloadModules() {
        if (preloadedDone) {
            return;
        }
        try {
            BackgroundLoader loader = new BackgroundLoader(3000, 1);
            loader.addTask(new SketchModuleLoaderTask());
            loader.addTask(new SketchIconLoaderTask());
            loader.start();
        } finally {
            preloadedDone = true;
        }
    }
    
    /**
     * Loads the drop-target module by name and initializes it with the panel, dock pane and canvas
     * panel; a null module is ignored and a SecurityException is reported as a firewall error
     * instead of propagating.
     */
    private void initDnD(DockPane pane, JPanel canvpan) {
        beginHourglass();
        try {
            CallbackIface f = (CallbackIface) MarvinModule.load("sketch.swing.DockDropTarget", this);
            if (f != null) {
                f.callback("init", new Object[]{this, pane, canvpan});
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    private void initBondSM() {
        BondSM sm = new BondSM(getEditor(), 1);
        setSketchMode(sm, false, false, false, false);
    }

    public MoleculeProvider getMoleculeProvider() {
        return this.moleculeProvider;
    }

    /**
     * Fires the property change and then loads the provider's molecule for mvindex through
     * molLoaded with id 0, which replaces the canvas content; the provider must not be null.
     */
    public void setMoleculeProvider(MoleculeProvider provider) {
        MoleculeProvider oldValue = this.moleculeProvider;
        this.moleculeProvider = provider;
        firePropertyChange("moleculeProvider", oldValue, provider);
        molLoaded(new Molecule[] {provider.getMolecule(mvindex)}, 0);
    }

    /**
     * guiModule stays null until getGUIModule first runs, so the check avoids touching it before
     * that.
     */
    public void updateUI() {
        super.updateUI();
        if (guiModule != null) {
            guiModule.updateUI();
        }
    }

    public synchronized void addSketchChangeListener(SketchChangeListener listener) {
        listenerList.add(SketchChangeListener.class, listener);

    }

    public synchronized void removeSketchChangeListener(SketchChangeListener listener) {
        listenerList.remove(SketchChangeListener.class, listener);
    }

    /**
     * getListeners returns an array, so listeners may add or remove themselves during notification
     * without disturbing the loop.
     */
    protected void fireChangeEvent(SketchChangeEvent e) {
        SketchChangeListener[] listeners = listenerList.getListeners(SketchChangeListener.class);

        for (int i = 0; i < listeners.length; i++) {
            listeners[i].stateChanged(e);
        }
    }

    /**
     * The shared event instance is created on first use and reused for every plain change
     * notification.
     */
    protected void fireChangeEvent() {
        if (changeEvent == null) {
            changeEvent = new SketchChangeEvent(this);
        }
        fireChangeEvent(changeEvent);
    }

    //  "statusBarVisible" property (0:SketchPanel)
    public void doSetStatusBarVisible(boolean val) {
        setStatusBarVisible(val);
    }

    public boolean isStatusBarVisible() {
        return hasStatusBar;
    }

    /**
     * getConstraints returns a copy, so raising gridy places the status bar one row below the last
     * component without moving that component; for example, below the main panel at row 0 it goes
     * to row 1 with no vertical weight.
     */
    public void setStatusBarVisible(boolean val) {
        boolean old = hasStatusBar;
        if (val) {
            GridBagLayout gbl = (GridBagLayout) getLayout();
            Component c = getComponent(getComponentCount() - 1);
            GridBagConstraints gbc = gbl.getConstraints(c);
            gbc.gridy++;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weighty = 0.0;
            gbl.setConstraints(add(theStatusBar), gbc);
            theStatusBar.updateUI();
        } else {
            remove(theStatusBar);
        }
        revalidate();
        hasStatusBar = val;
        // Fired through the inherited changeListeners, not the Component property support.
        changeListeners.firePropertyChange("statusBarVisible", old, val);
    }

    /**
     * Cycles NONE, TRANSLATE, ROTZ, ROT3D and back to NONE, skipping modes that are not enabled;
     * for example, with one selected point the step from TRANSLATE skips both rotations (they need
     * two points) and falls back to NONE.
     */
    public void nextSelectionTransformMode() {
        int[] modes = {
            TRANSFORMSEL_NONE,
            TRANSFORMSEL_TRANSLATE,
            TRANSFORMSEL_ROTZ,
            TRANSFORMSEL_ROT3D
        };

        // Without a selection nothing is enabled except NONE, so the cycle does nothing at all.
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_TRANSLATE)) {
            return;
        }

        int currentMode = getSelectionTransformMode();
        int i;
        for (i = 0; i < modes.length && modes[i] != currentMode; i++) {
        }
        // A current mode that is not in the list leaves i at the end, which also selects NONE.
        if (i < modes.length) {
            for (i++; i < modes.length && !isSelectionTransformModeEnabled(modes[i]); i++) {
            }
        }
        if (i < modes.length) {
            doSetSelectionMove(modes[i]);
        } else {
            doSetSelectionMove(TRANSFORMSEL_NONE);
        }
    }

    protected void nextTransformMode() {
        // key shortcut must be disabled for SketchPanel
    }

    protected void checkReadEnableActions(boolean v) {
    }

    /**
     * Built from the inherited version string mver.
     */
    public String getAppletInfo() {
        return "MarvinSketch ".concat(mver).concat(", (C) 1998-2009 Example Corp.");
    }

    public String getProgName() {
        return "MarvinSketch";
    }

    public String getAboutPath() {
        return "";
    }
    
    public String getHelpSetLocation() {
        return "help/sketch_set.hs";
    }
    
    protected String getHelpPropertyName() {
        return "sketchHelp";
    }
    
    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }
    
    /**
     * MarvinBeans Initialization
     */
    protected void molInit() throws Throwable {
        String s;

        // Reset to the default first so that without a scale parameter the panel uses 28.0.
        sketchScale = DEFAULT_SCALE;
        super.molInit();

        // Default snapping and merging radii, overridden by the "stickdst" and "mergedst"
        // parameters.
        double sr = 0.3;
        double mr = 0.1;
        if ((s = getParameter("customizationEnabled")) != null) { // preference by customizationEnabled property
            setPersonalizationEnbaled(Boolean.valueOf(s).booleanValue());
        }
        if ((s = getParameter("confirmTransfer")) != null) { // preference by confirmTransfer property
        	showTransferDialog = Boolean.parseBoolean(s); 
        }
        if ((s = getParameter("transferButtonVisible")) != null) {
            setTransferButtonVisible(Boolean.parseBoolean(s));
        }
        // If the GUI module already exists the setting is applied now; otherwise getGUIModule
        // applies it when it creates the module.
        if ((s = getParameter("lazyMenus")) != null) {
            lazyMenus = Boolean.valueOf(s).booleanValue();
            if (guiModule != null) {
                guiModule.setUseLazyMenus(lazyMenus);
            }
        }
        if ((s = getParameter("shortcuts")) != null) { // preference by shortcut property
            shortcutURL = s;
        }
        if ((s = getParameter("menuconfig")) != null) { // preference by menuconfig property
            configurationURL = s;
        }
        if ((s = getParameter("customizationDirectory")) != null) {
            customizationDirectory = s;
        }
        if ((s = getParameter("scale|mag")) != null) {
            sketchScale = Double.valueOf(s).doubleValue(); //preliminary setting of sketchScale, applied by setScale below
        }
        // The maximum is also stored in the user settings under "maxScale".
        if ((s = getParameter("maxscale")) != null) {
            maxScale = Double.valueOf(s).doubleValue();
            userSettings.put("maxScale", s);
        }
        if ((s = getParameter("menubar")) != null) {
            hasmenubar = isTrue(s);
        }
        if ((s = getParameter("buttonmenubar")) != null) {
            hasbuttonmenubar = isTrue(s);
        }
        // Applies the parameter at once, adding or removing the status bar.
        if ((s = getParameter("statusBar")) != null) {
            hasStatusBar = isTrue(s);
            setStatusBarVisible(hasStatusBar);
        }
        if ((s = getParameter("undetachByX")) != null) {
            undetachByX = isTrue(s);
        }
        if ((s = getParameter("stickdst")) != null) {
            sr = Double.valueOf(s).doubleValue();
        }
        if ((s = getParameter("mergedst")) != null) {
            mr = Double.valueOf(s).doubleValue();
        }
        // Undo depth defaults to 50 steps unless the "undo" parameter gives a number; a
        // non-numeric value throws out of molInit.
        int undo = 50;
        if ((s = getParameter("undo")) != null) {
            undo = Integer.parseInt(s);
        }

        MolEditor medit = getEditor();
        // Allowed element, bond, query atom and atom string sets come straight from parameters;
        // null parameters are passed on as null.
        medit.initAllowedSyms(getParameter("elements"),
                getParameter("extraBonds"),
                getParameter("queryAtoms"),
                getParameter("anyatom"),
                getParameter("atomStrings"));

        if ((s = getParameter("reactionSupport")) != null) {
            medit.setReactionSupported(isTrue(s));
        }

        sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), getBondSpacing());

        setStickdst(sr);
        setMergedst(mr);
        setUndo(undo);
        // Zeroing first makes setScale see a real change, so the "scale" property event fires even
        // when the parameter equals the previous value.
        double tmp = sketchScale;
        sketchScale = 0.0;
        setScale(tmp);

        if ((s = getParameter("moreEnabled")) != null) {
            setMoreEnabled(isTrue(s));
        }

        // In an applet the help pages are resolved against the applet code base.
        if (applet != null) {
            URL base = applet.getCodeBase();
            defaultHelpURL = new URL(base, "help/sketch/sketch-index.html");
            defaultQuickHelpURL = new URL(base, "help/sketch/sketch.html");
        }

        boolean buttononly = false;
        boolean showwindow = false;
        // Parses options such as "show,size=400x300,maxscale=2": "show" detaches and shows a
        // window, "show" or "hide" start in button mode, the size becomes the canvas preferred
        // size 400 by 300, and the button scale is capped at 2.
        if ((s = getParameter("detach")) != null) {
            s = s.toLowerCase();

            // The assignment in the argument records whether "show" was present and sets the
            // detached flag from it.
            setDetached(showwindow = s.indexOf("show") != -1);
            buttononly = showwindow || s.indexOf("hide") != -1;
            int i = s.indexOf("size=");
            if (i != -1) {
                i += 5;
                int j = s.indexOf('x', i);
                int w = Integer.parseInt(s.substring(i, j));
                j++;
                // Without a following comma the height runs to the end of the string.
                if ((i = s.indexOf(',', j)) == -1) {
                    i = s.length();
                }
                int h = Integer.parseInt(s.substring(j, i));
                sketchCanvas.setPrefsize(new Dimension(w, h));
            }
            String maxS = "maxscale=";
            if ((i = s.indexOf(maxS)) != -1) {
                i += maxS.length();
                // Everything after "maxscale=" is parsed as the number, so that option must come
                // last.
                buttonMaxScale = Double.parseDouble(s.substring(i));
            }
        }
        if ((s = getParameter("autoscale")) != null) {
            autoScale = isTrue(s);
        }
        // A true "viewonly" swaps in the bundled view-only configuration when the resource exists,
        // which also turns personal customization off because configurationURL is no longer null.
        if ((s = getParameter("viewonly")) != null) {
            URL viewonlyConfig = SketchPanel.class.getResource("viewonly_configuration.xml");
            if (isTrue(s) && viewonlyConfig != null) {
                configurationURL = viewonlyConfig.toString();
            }
        }

        // The named class is instantiated reflectively; it must extend MObjectPlugger and have a
        // public no-argument constructor, and failures propagate out of molInit.
        if ((s = getParameter("graphicsPlugger")) != null) {
            Class cl = Class.forName(s);
            MObjectPlugger plugger = (MObjectPlugger) cl.newInstance();
            setMObjectPlugger(plugger);
        }

        if ((s = getParameter("sketchCarbonVisibility")) != null) {
            setSketchCarbonVisibility(s);
        } else {
            setSketchCarbonVisibility(getDefaultCarbonVisibility());
        }

        // Created only once; its toolbar is registered with the GUI module under the id
        // "mytemplates".
        if (templateHandler == null) {
            templateHandler = new TemplateHandler(this, sketchButtons, RESOURCES);
            JToolBar templateToolBar = templateHandler.getTemplateToolBar();
            templateToolBar.setName("Advanced Templates");
            getGUIModule().addCustomToolBar("mytemplates", templateToolBar);

        }
        // The default abbreviation file is set before templateInit and can then be replaced by the
        // "abbrevgroups" parameter; startTmplLoad loads whatever value it holds.
        abbrevGroupsFile = "beldetia/marvin/templates/default.abbrevgroup";
        templateInit(); //set templates given by parameters
        if ((s = getParameter("abbrevgroups")) != null) { // if there is an abbrevgroup parameter
            abbrevGroupsFile = s;
        }
        // Must follow the parameter reads above, because whether personal or URL-based
        // configuration is loaded depends on customizationEnabled, shortcuts, menuconfig and
        // customizationDirectory.
        loadPersonalization();

        getGUIModule().bindComponent(this);

        //set the menu-bar of the actual windowing environment with GUIModule
        dockHandler = new AloeDockHandler(null, dockPane, guiModule, hasmenubar);
        // Only with a menu bar does the dock handler get the root pane and listeners hear about
        // the current menu bar.
        if (hasmenubar) {
            dockHandler.setRootPane(rootPane);
            currentSketcherMenuBar = getGUIModule().getMenuBar();
            if (currentSketcherMenuBar != null) {
                fireMenuBarChanged(currentSketcherMenuBar);
            }
        }

        // Button mode only applies in an applet that is not editing a parent cell; setButtonmode
        // returns at once otherwise.
        setButtonmode(buttononly);
        if (showwindow) {
            setWinmode(true);
        }

        // The text box editor may still be null here; setEditorMode passes it in when it is first
        // loaded.
        sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);    

        // Layout is validated first because setScrollbars does nothing while the canvas has zero
        // width or height.
        validate();
        setScrollbars();
    }

    /**
     * Sets the local/general template parameters (only if parameters are defined).
     */
    private void templateInit() {
        // Template sets are read from "xtmpls" (stored with a fixed label prefix) and from
        // "tmpls0" to "tmpls127" and "ttmpls0" to "ttmpls127"; indices 128 and above are never
        // read.
        String s;
        if ((s = getParameter("xtmpls")) != null) {
            templateHandler.setTemplateParameter("xtmpls", "*Extra Templates*" + s);
        }
        for (int i = 0; i < 128; i++) {
            String p = getParameter("tmpls" + i);
            if (p != null) {
                templateHandler.setTemplateParameter("tmpls" + i, p);
            }
            p = getParameter("ttmpls" + i);
            if (p != null) {
                templateHandler.setTemplateParameter("ttmpls" + i, p);
            }
        }
        if ((s = getParameter("templateToolbarCustomizable")) != null) {
            templateHandler.setToolbarCustomizationEnabled(Boolean.valueOf(s).booleanValue()); 
        }
    }

    public void templateWindowStatusChanged() {
        fireChangeEvent();
    }

    public boolean isTemplateWindowVisible() {
        return templateHandler != null && templateHandler.isTemplateWindowVisible();
    }

    public void setTemplateWindowVisible(boolean b) {
        templateHandler.setTemplateFrameVisible(b);
    }

    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }

    /**
     * Return the stored molecules of the TemplateButtons belonged to the given Container,
     * where the ordering of the buttons is their order in the container. 
     * @param card The Container of the TemplateButtons.
     * @return Array of the stored molecules of the TemplateButtons in the given container.
     */
    public Molecule[] getTemplateMolecules(Container card) {
        // Two passes over the container: the first counts TemplateButtons so the array is exactly
        // that long, the second fills it in container order; for components [TemplateButton,
        // separator, TemplateButton] the result has two molecules.
        int n = 0;
        int j;
        for (j = 0; j < card.getComponentCount(); j++) {
            if (card.getComponent(j) instanceof TemplateButton) {
                n++;
            }
        }
        Molecule[] mols = new Molecule[n];
        int k = 0;
        for (j = 0; j < card.getComponentCount(); j++) {
            Component c = card.getComponent(j);
            if (c instanceof TemplateButton) {
                mols[k++] = ((TemplateButton) c).getMol();
            }
        }
        return mols;
    }

    /**
     * Sets properties.
     * @param p Properties to set.
     */
    public void setProperties(Properties p) {
        // After the superclass merges the properties, the merged set is read back and every
        // template key is forwarded to the template handler together with the property listeners.
        String key;
        super.setProperties(p);
        p = getProperties();
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            if (key.startsWith("tmpls") || key.startsWith("ttmpls") || key.startsWith("xtmpls")) {
                templateHandler.setTemplateParameter(p, key, changeListeners);
                continue;
            }
        }

        // Template loading restarts only when loading is enabled; startTmplLoad first kills
        // running template loaders.
        if (isLoadingEnabled()) {
            startTmplLoad();
        }
    }

    /**
     * Gets format of molfile.
     * @return The format.
     */
    public String getFormat() {
        // A null format counts as "DEFAULT", and for "DEFAULT" the document's input format is used
        // when it is known; for example a document read from a molfile reports that format instead
        // of "DEFAULT".
        String fmt = super.getFormat();
        if (fmt == null) {
            fmt = "DEFAULT";
        }
        if (fmt.equals("DEFAULT")) {
            MDocument doc = sketchCanvas.getEditor().getDocument();
            String f = doc.getInputFormat();
            if (f != null) {
                return f;
            }
        }
        return fmt;
    }

    /**
     * Undo previous changes to the molecule.
     */
    public void undo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
        }
    }

    /**
     * Redo previous undos to the molecule.
     */
    public void redo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
        }
    }

    /**
     * Starts the load of the templates and of the molecule file if requested.
     * Needs isLoadingEnabled()==true.
     */
    public void molStart() {
        // Templates are loaded whenever loading is enabled; a "mol" parameter is loaded with id 0,
        // which replaces the canvas content when it arrives.
        String s;
        if (isLoadingEnabled()) {
            startTmplLoad(); // do that anyway
            if ((s = getParameter("molLoaderFinishedEvent")) != null) {
                molLoaderFinishedJs = s;
            }
            if ((s = getParameter("mol")) != null) // is there a mol parameter?
            {
                startLoader(s, null, 0, false);
            }
        }
    }

    /**
     * The canvas reference is copied before super.startstop runs; preloading is started outside
     * the lock and only when starting inside an applet.
     */
    public void startstop(boolean stopped) {
        synchronized (getMolPanelLock()) {
            SketchCanvas sketchCanvas = this.sketchCanvas;
            super.startstop(stopped);
            if (sketchCanvas != null) {
                if (stopped) {
                    sketchCanvas.stop();
                }
            }
        }
        if (!stopped && Environment.APPLET) {
            preloadModules();
        }
    }

    public void closeWindows() {
        setMoreVisible(false);
        if (templateHandler != null) {
            templateHandler.closeWindows();
        }
        super.closeWindows();
    }

    /**
     * Shows a confirm dialog for save.
     * @return The option value.
     */
    private int showIsSaveDialog() {
        // Returns YES, NO or CANCEL, or CLOSED when the dialog is dismissed.
        return JOptionPane.showConfirmDialog(this, RESOURCES.getString("exitQuestion"), 
                                             RESOURCES.getString("exitQuestionTitle"),
                                             JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    private int showConfirmTransferDialog() {
        return JOptionPane.showConfirmDialog(this, RESOURCES.getString("transferQuestion"), 
                                             RESOURCES.getString("transferQuestionTitle"),
                                             JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    public void setConfirmExit(boolean b) {
        confirmExit = b;
    }
    
    public boolean isConfirmExit() {
        return confirmExit;
    }

    /**
     * Return true if the exit was terminated by Cancel Button. False otherwise.
     * Always false in case of an applet or if a parent panel represents the Sketch component.
     */
    public boolean isExitCanceled() {
        // Asks only for a standalone panel (no applet, no parent panel) with confirmExit on, and
        // only when the editor content is modified and not empty.
        if (applet == null && isConfirmExit() && getParentMolPanel() == null) {
            MolEditor med = sketchCanvas.getEditor();
            if (med.isModified() && !med.isEmpty()) {
                int r = JOptionPane.YES_OPTION;
                // repeated request right after the dialog, or after a Yes/No answer: reuse the last answer
                if ((System.currentTimeMillis() - lastExitDialogTime) < 100 || lastExitDialogAnswer <= JOptionPane.NO_OPTION) {
                    return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
                }
                // Outside the reuse window the user is asked; closing the dialog counts as Cancel.
                r = showIsSaveDialog();
                if (r == JOptionPane.CLOSED_OPTION) {
                    r = JOptionPane.CANCEL_OPTION;
                }
                // The answer and its time are kept so a repeated request is answered without a
                // second dialog: after No every later call returns false at once.
                lastExitDialogTime = System.currentTimeMillis();
                lastExitDialogAnswer = r;
                if (r == JOptionPane.NO_OPTION) {
                    return false;
                } else if (r == JOptionPane.YES_OPTION) {
                    // After Yes the file is saved; isSavedBeforeExit is set by the "savePerformed"
                    // callback, so an aborted save stores Cancel and the exit is canceled, letting
                    // the next request ask again.
                    saveMolfile(getFile(), null, "save", med.getMol(), med.getPainter(), false, false);
                    if (isSavedBeforeExit) {
                        return false;
                    }
                    lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Destroys the panel.
     * Removes property change listener and saves the personalisation.
     */
    public void destroy() {
        // Personal settings are written before the GUI module is disposed, and only if the module
        // was ever created.
        removePropertyChangeListener(sketchCanvas);
        super.destroy();
        if (guiModule != null) {
            savePersonalisation();
            guiModule.dispose();
        }
    }

    /**
     * Exit the window.
     * Stores the sketcher settings in the user settings.
     */
    public void exit() {
        exit(true);
    }

    /**
     * Stores the current background under the 2D or 3D key of the clean dimension, the color
     * scheme only if it was changed from the GUI, and the implicit hydrogen setting, before the
     * superclass exit.
     */
    public void exit(boolean destroy) {
        UserSettings settings = getUserSettings();
        
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }
        if (colorSchemeChangedFromGUI) {
            settings.setSketchColorScheme(getColorScheme());
        }
        settings.setSketchImplicitH(getImplicitH());
        super.exit(destroy);
    }

    /**
     * Paint the canvas.
     * @param g The Graphics object.
     */
    public void paint(Graphics g) {
        // Layout is validated before every paint so pending component changes are applied first.
        validate();
        super.paint(g);
    }

    //  action listeners
    public void addActionListener(ActionListener l) {
        // Listeners are also registered with the plugger actions so their commands reach the same
        // listeners.
        synchronized (getMolPanelLock()) {
            super.addActionListener(l);
            addActionListenerToMyActions(l);
        }
    }

    private void addActionListenerToMyActions(ActionListener l) {
        for (int i = 0; i < mObjectActions.length; i++) {
            mObjectActions[i].addActionListener(l);
        }
    }

    public void removeActionListener(ActionListener l) {
        synchronized (getMolPanelLock()) {
            super.removeActionListener(l);
            for (int i = 0; i < mObjectActions.length; i++) {
                mObjectActions[i].removeActionListener(l);
            }
        }
    }

    /**
     * WindowListener Interface Method
     */
    public void windowOpened(WindowEvent ev) {
    }

    /**
     * WindowListener Interface Method
     */
    public void windowClosing(WindowEvent ev) {
        // Closing the detached frame returns to docked mode, switches back from button mode only
        // when undetachByX is on and the applet is large enough, and in an applet with
        // my-templates enabled calls exit(false), which stores settings without destroying the
        // panel.
        synchronized (getMolPanelLock()) {
            Object o = ev.getSource();
            if (o == mframe) {
                setWinmode(false);
                if (undetachByX && canDockWindowSketcher()) {
                    setButtonmode(false);
                }
                if (applet != null && isMyTemplatesEnabled()) {
                    exit(false);
                }
            } else {
                // Any other window is compared with the more window; closing that one just hides
                // it and refocuses the canvas.
                if (o == moreWindow.callback("getWindow", null)) {
                    setMoreVisible(false);
                    changeFocus(sketchCanvas);
                }
            }
        }
    }

    /**
     * WindowListener Interface Method
     */
    public void windowClosed(WindowEvent ev) {
    }

    /**
     * WindowListener Interface Method
     */
    public void windowIconified(WindowEvent ev) {
    }

    /**
     * WindowListener Interface Method
     */
    public void windowDeiconified(WindowEvent ev) {
    }

    /**
     * WindowListener Interface Method
     */
    public void windowActivated(WindowEvent ev) {
    }

    /**
     * WindowListener Interface Method
     */
    public void windowDeactivated(WindowEvent ev) {
    }

    /**
     * Call this method when the childern Rlogic window is closed.
     * Sets the rlogicDialog pointer to null.
     */
    public void closeRlogicDialog(Window w) {
        // Clearing the cached dialog makes the next doRlogic load a fresh module.
        unregWindow(w);
        rlogicDialog = null;
    }

    public void closeGroupCreationDialog(Window w) {
        unregWindow(w);
        updateControls();
        sketchCanvas.repaint();
    }

    public void closeAttachDataDialog(Window w) {
        unregWindow(w);
        updateControls();
        sketchCanvas.repaint();
    }

    // ------------------------------------------------------------------------
    // Following methods are called by corresponding actionPerformed() event:
    // ------------------------------------------------------------------------
    public void doNew() {
        // Clears the structure, removes the absolute stereo flag, blanks the name and sets every
        // property to null, resets multipage page settings, disables scrolling and refreshes the
        // preview and menus.
        MolEditor med = getEditor();
        med.edit(MolEditor.CLEAR);
        med.edit(MolEditor.ABSSTEREO, false);
        MDocument doc = med.getDocument();
        if (doc != null) {
            PageSettings ps = doc.getPageSettings();
            Molecule molecule = med.getMol();
            if (molecule != null) {
                molecule.setName("");
                for (int i = 0; i < molecule.getPropertyCount(); i++) {
                    String key = molecule.getPropertyKey(i);
                    molecule.setProperty(key, null);
                }
            }
            
            // Page settings are only reset when multipage display is enabled, and the status bar
            // is refreshed to show it.
            if (ps.isMultiPageEnabled()) {
                ps.reset();
                theStatusBar.update();
            }
        }
        hscrollbar.setEnabled(false);
        vscrollbar.setEnabled(false);
        sketchCanvas.repaint();
        mbuttonfit();
        
        updateControls();
    }

    public void doOpen() {
        beginHourglass();
        try {
            openMolfile(null, null);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * The transfer flag skips the "keep changes?" question in setWinmode, so the edited molecule
     * is always handed back.
     */
    public void doTransfer() {
        doCloseImpl(true);
    }

    public void doClose() {
        doCloseImpl(false);
    }

    /**
     * The window is left only if the user did not cancel the exit; the "close" action event is
     * fired in either case, with a JMenu named "close" as its source.
     */
    private void doCloseImpl(boolean transfer) {
        beginHourglass();
        try {
            if (!isExitCanceled()) {
                setWinmode(false, transfer);
            }
            JMenu menu = new JMenu();
            menu.setName("close");
            fireActionEvent(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, "close"));
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doSave() {
        MolEditor med = sketchCanvas.getEditor();
        beginHourglass();
        try {
            saveMolfile(null, null, "save", med.getMol(), med.getPainter(), false);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doSaveAs() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            saveMolfile(null, null, "saveAs", med.getMol(), med.getPainter(), false);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * The hourglass is started here and ended by startPrint on the new thread just before the
     * print call, so the caller is not blocked while printing.
     */
    public void doPrint() {
        beginHourglass();
        Thread thread = new Thread() {
            public void run() {
                startPrint();
            }
        };
        thread.start();
    }

    public void doUndo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.undo();
        }
    }

    public void doRedo() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.redo();
        }
    }

    public void doCut() {
        beginHourglass();
        try {
            // Operation 3 copies the selection to the clipboard and then deletes it.
            clipboardOp(3);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doDeleteSelection() {
        beginHourglass();
        try {
            // After deletion the canvas state is reset and the preview button refitted, all under
            // the panel lock.
            synchronized (getMolPanelLock()) {
                sketchCanvas.delSel();
                sketchCanvas.reset();
                mbuttonfit();
            }
        } catch (SecurityException sex) {
            sex.printStackTrace();
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Switching to the last selection mode first (the rectangle selector if none was used) makes
     * the select-all visible and editable; menus are updated outside the lock.
     */
    public void doSelectAll() {
        synchronized (getMolPanelLock()) {
            pressButton(false);
            sketchCanvas.selectAll();
        }
        updateSketcherMenus();
    }
    
    /**
     * Each flip or mirror edit is followed by a canvas repaint and a preview refit so both show
     * the new geometry.
     */
    public void doHflip() {
        MolEditor med = getEditor();
        med.edit(MolEditor.HFLIP);
        sketchCanvas.repaint();
        mbuttonfit();
    }
    
    public void doVflip() {
        MolEditor med = getEditor();
        med.edit(MolEditor.VFLIP);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doVmirror() {
        MolEditor med = getEditor();
        med.edit(MolEditor.VMIRROR);
        sketchCanvas.repaint();
        mbuttonfit();
    }

    public void doFlip() {
        MolEditor med = getEditor();
        med.edit(MolEditor.FLIP_GROUP);
        sketchCanvas.repaint();
        mbuttonfit();
    }
    
    public void doHmirror() {
        MolEditor med = getEditor();
        med.edit(MolEditor.HMIRROR);
        sketchCanvas.repaint();
        mbuttonfit();
    }
    
    /**
     * The group dialog module is loaded once, given this panel and cached; openEditGroup shares
     * the same cached instance.
     */
    public void doCreateGroup() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            CallbackIface f = groupCreationDialogHandler;
            if (f == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                f.callback("setSketchPanel", this);
                groupCreationDialogHandler = f;
            }
            f.callback("show", med.getMol());
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }
    
    public void doEditSgroup(Object ppo) {
        doSgroupAction("editSgroup", ppo);
    }
    
    public void doMergeBrackets() {
        MolEditor med = getEditor();
        med.mergeBrackets();
        sketchCanvas.repaint();
    }

    public void doExpandSgroup(Object ppo) {
        doSgroupAction("expandSgroup", ppo);
    }

    public void doContractSgroup(Object ppo) {
        doSgroupAction("contractSgroup", ppo);
    }

    public void doUngroupSgroup(Object ppo) {
        doSgroupAction("ungroupSgroup", ppo);
    }

    public void doRemoveSgroup(Object ppo) {
        doSgroupAction("removeSgroup", ppo);
    }

    /**
     * Finds the target S-group: first the editor's current S-group object, then for a bond the
     * S-group object found through it, then for an atom the S-group containing it; an S-group atom
     * or an S-group object given as target overrides these choices.
     */
    private void doSgroupAction(String cmd, Object target) {
        PointedObject ppo = (PointedObject) target;
        MolEditor med = getEditor();
        Molecule mol = med.getMol();
        Sgroup sgroup = null;
        if (ppo != null) {
            SgroupPO spo = med.getSgroupPO();
            if (spo != null) {
                sgroup = spo.getSgroup();
            }
            if (spo == null && ppo instanceof BondPO) {
                spo = med.getSgroupPOfor((BondPO) ppo);
                sgroup = spo.getSgroup();
            }
            if (spo == null && ppo instanceof AtomPO) {
                sgroup = getMol().findSgroupOf(((AtomPO) ppo).getAtom());
            }
            if (ppo instanceof AtomPO) {
                MolAtom atom = ((AtomPO) ppo).getAtom();
                if (atom instanceof SgroupAtom) {
                    sgroup = ((SgroupAtom) atom).getSgroup();
                }
            } else if (ppo instanceof SgroupPO) {
                sgroup = ((SgroupPO) ppo).getSgroup();
            }
        }
        if (sgroup != null) {
            // Editor commands address the S-group by its index in the molecule.
            int i = mol.indexOf(sgroup);
            if (cmd.equals("contractSgroup")) {
                med.edit(MolEditor.SGROUP_CONTRACT, i);
            } else if (cmd.equals("expandSgroup")) {
                med.edit(MolEditor.SGROUP_EXPAND, i);
            } else if (cmd.equals("ungroupSgroup")) {
                med.edit(MolEditor.SGROUP_UNGROUP, i);
            } else if (cmd.equals("removeSgroup")) {
                med.edit(MolEditor.SGROUP_REMOVE, i);
            } else if (cmd.equals("editSgroup")) {
                openEditGroup(sgroup);
            }
        } else {
            // Without a target S-group, "ungroupSgroup" ungroups every group and any other command
            // runs the editor command 23 for "expandSgroup" or 22 otherwise.
            if (cmd.equals("ungroupSgroup")) {
                if (med.hasSelection()) {
                    // With a selection the peptide format check below applies to the selected part
                    // only.
                    mol = med.getMolSelection();
                }
                med.edit(MolEditor.GROUP_UNGROUP_ALL);
                String inf = mol.getInputFormat();
                // An input format starting with "peptide" is reset to "mrv" after ungrouping all
                // groups.
                if (inf != null && inf.startsWith("peptide")) {
                    mol.setInputFormat("mrv");
                }
            } else {
                med.edit(cmd.equals("expandSgroup") ? 23 : 22);
            }
        }
        // Menus, canvas, scroll ranges and preview are refreshed whichever branch ran.
        updateSketcherMenus();
        sketchCanvas.repaint();
        setScrollbars();
        mbuttonfit();
    }

    private void openEditGroup(Sgroup sgroup) {
        beginHourglass();
        try {
            CallbackIface f = groupCreationDialogHandler;
            if (f == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                f.callback("setSketchPanel", this);
                groupCreationDialogHandler = f;
            }
            f.callback("edit", sgroup);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }
    
    /**
     * The data dialog module is loaded once and cached; attaching passes a null data S-group and
     * editor action 12, editing passes the current one and action 13.
     */
    public void doAttachData() {
        MolEditor med = getEditor();
        beginHourglass();
        CallbackIface f;
        try {
            if ((f = attachDataDialogHandler) == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.AttachDataDialog", this);
                f.callback("setSketchPanel", this);
                attachDataDialogHandler = f;
            }
            f.callback("setDataSgroup", (DataSgroup) null);
            f.callback("setEditorAction", new Integer(12));
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        // The dialog is shown outside the try block, after the hourglass has ended.
        f.callback("show", med.getMol());
    }
    
    /**
     * Edits the data S-group the editor currently points at.
     */
    public void doEditData() {
        DataSgroup currentDataSgroup = getEditor().getDataSgroupObject();
        doEditData(currentDataSgroup);
    }
    
    public void doEditData(DataSgroup currentDataSgroup) {
        MolEditor med = getEditor();
        beginHourglass();
        CallbackIface f;
        try {
            if ((f = attachDataDialogHandler) == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.AttachDataDialog", this);
                f.callback("setSketchPanel", this);
                attachDataDialogHandler = f;
            }
            f.callback("setDataSgroup", currentDataSgroup);
            f.callback("setEditorAction", new Integer(13));
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        f.callback("show", med.getMol());
    }

    public void doDeleteData() {
        doDeleteData(getEditor().getDataSgroupObject());
    }

    /**
     * A data S-group is deleted by ungrouping it at its index; null does nothing.
     */
    public void doDeleteData(DataSgroup dsg) {
        if (dsg != null) {
            Molecule m = getEditor().getMol();
            int i = m.indexOf(dsg);
            getEditor().edit(MolEditor.SGROUP_UNGROUP, i);
            updateSketcherMenus();
            sketchCanvas.repaint();
        }
    }

    /**
     * Chooses the dialog: with no graphical objects the molecule dialog (selection or whole
     * structure), with a selection that holds only graphical objects the object properties dialog,
     * otherwise the combined format dialog.
     */
    public void doFormat() {
        MObject[] objects;
        SelectionMolecule mol;
        if (getEditor().hasSelection()) {
            objects = getEditor().getSelectedMObjects();
            mol = getEditor().getSelectionMolecule();
        } else {
            objects = getEditor().getMObjects();
            // Without a selection the molecule argument stays null, which the dialogs take as the
            // whole structure.
            mol = null;
        }
        if (objects.length == 0) {
            showFormatMoleculeDialog(mol);
        } else if (mol != null && mol.isEmpty()) {
            getCanvas().showObjectPropertiesDialog(objects);
        } else {
            showFormatDialog(mol, objects);
        }
    }

    /**
     * The format dialog module is loaded on each call and given the panel, the objects and the
     * molecule before being shown; a null module only causes a repaint.
     */
    private void showFormatDialog(Object molForFormat, MObject[] objs) {
        beginHourglass();
        try {
            CallbackIface mm = (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);
            if (mm != null) {
                mm.callback("setSketchPanel", this);
                mm.callback("setMObjects", objs);
                mm.callback("setMolecule", molForFormat);
                mm.callback("show", null);
            }
            repaint();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doFormatMolecule() {
        showFormatMoleculeDialog(getEditor().hasSelection() ? getEditor().getSelectionMolecule() : null);
    }

    /**
     * Loaded anew on each call; a null target means the whole molecule.
     */
    public void showFormatMoleculeDialog(Object target) {
        beginHourglass();
        try {
            CallbackIface mm = (CallbackIface) MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);
            mm.callback("setSketchPanel", this);
            mm.callback("setMolecule", target);
            mm.callback("show", null);
            repaint();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doMapAtoms() {
        beginHourglass();
        try {
            // Listeners are told after mapping so menus and views can refresh.
            sketchCanvas.mapAtoms();
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Maps/numbers the atoms in the molecule.
     *
     * @param method the mapping method
     */
    public void doMapAtoms(int method) {
        beginHourglass();
        try {
            sketchCanvas.mapAtoms(method);
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }
 
    public void doUnmapAtoms() {
        beginHourglass();
        try {
            sketchCanvas.unmapAtoms();
            fireChangeEvent();
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Sets or clears the absolute stereo flag and updates the controls so the related menu states
     * follow.
     */
    public void doAbsc() {
        MolEditor med = getEditor();
        med.edit(MolEditor.ABSSTEREO, true);
        updateControls();
    }

    public void doDelabsc() {
        MolEditor med = getEditor();
        med.edit(MolEditor.ABSSTEREO, false);
        updateControls();
    }

    /**
     * The dialog module is loaded once and cached until closeRlogicDialog clears it.
     */
    public void doRlogic() {
        MolEditor med = getEditor();
        beginHourglass();
        CallbackIface f;
        try {
            if ((f = rlogicDialog) == null) {
                f = (CallbackIface) MarvinModule.load("sketch.swing.RlogicDialog", this);
                f.callback("setSketchPanel", this);
                rlogicDialog = f;
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        f.callback("show", med.getMol());
    }

    /**
     * A dim of 3 opens the 3D view; any other value opens the 2D view.
     */
    public void doOpenMView(int dim) {
        beginHourglass();
        boolean z = (dim == 3);
        try {
            setMarvinViewVisible(z);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Any failure while opening, including an exception returned by the viewer callback, is
     * reported rather than thrown.
     */
    public void doOpenMSpace() {
        try {
            openMSpace();
        } catch(Throwable th) {
            getErrorDisplay().error("Error opening MarvinSpace", th);
        }
    }

    public void doDocumentSettings() {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            CallbackIface mm = (CallbackIface) MarvinModule.load("sketch.swing.DocumentSettings", this);
            if (mm != null) {
                mm.callback("setDocument", med.getDocument());
                mm.callback("setSketchPanel", this);
                mm.callback("setSketchCanvas", sketchCanvas);
                mm.callback("show", null);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * The page commands read the editor document's page settings and assume a document is present.
     */
    public void doFitPageWidth() {
        MolEditor med = getEditor();
        fitPageWidth(med.getDocument().getPageSettings());
    }

    public void doFitPageHeight() {
        MolEditor med = getEditor();
        fitPageHeight(med.getDocument().getPageSettings());
    }

    public void doFitPage() {
        MolEditor med = getEditor();
        fitPage(med.getDocument().getPageSettings());
    }

    public void doPreviousPage() {
        MolEditor med = getEditor();
        previousPage(med.getDocument().getPageSettings());
    }

    public void doNextPage() {
        MolEditor med = getEditor();
        nextPage(med.getDocument().getPageSettings());
    }

    public void doFirstPage() {
        MolEditor med = getEditor();
        firstPage(med.getDocument().getPageSettings());
    }

    public void doLastPage() {
        MolEditor med = getEditor();
        lastPage(med.getDocument().getPageSettings());
    }

    /**
     * The page number dialog is shown after the hourglass ends.
     */
    public void doGoToPageFromMenu() {
        MolEditor med = getEditor();
        beginHourglass();
        CallbackIface mm;
        try {
            if ((mm = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this)) != null) {
                mm.callback("setDocument", med.getDocument());
                mm.callback("setSketchPanel", this);
                mm.callback("setSketchCanvas", sketchCanvas);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        mm.callback("show", null);
    }

    public void doFit() {
        beginHourglass();
        CallbackIface mm;
        try {
            if ((mm = (CallbackIface) MarvinModule.load("common.swing.Fit", this)) != null) {
                mm.callback("setSketchPanel", this);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
        mm.callback("show", null);
    }

    /**
     * Sets window and button mode together, revalidates the parent and repaints the applet menu
     * bar; setDetached0 always fires "detachMode", even when the value did not change.
     */
    public void doSetDetachMode(boolean s) {
        synchronized (getMolPanelLock()) {
            setWinmode(s);
            setButtonmode(s);
            Container p = getParent();
            if (p != null) {
                p.validate();
            }
            if (applet != null) {
                JMenuBar menuBar = applet.getJMenuBar();
                if (menuBar != null) {
                    menuBar.repaint();
                }
            }
            setDetached0(s);
        }
    }

    /**
     * Unlike setMoreVisible, this skips the check of the current visibility and always calls the
     * window.
     */
    public void doSetMoreVisible(boolean s) {
        beginHourglass();
        try {
            synchronized (getMolPanelLock()) {
                setMoreVisible0(s);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doSetToolbarVisible(boolean visible) {
        setToolbarVisible(visible);
    }

    /**
     * Without a selection every mode, NONE included, is reported as disabled; translation needs at
     * least one selected point and both rotations need at least two.
     */
    public boolean isSelectionTransformModeEnabled(int mode) {
        if (!getEditor().hasSelection()) {
            return false;
        }
        int npts = getEditor().getSelectedPointCount();
        if (mode == TRANSFORMSEL_TRANSLATE) {
            return npts > 0;
        }
        if (mode == TRANSFORMSEL_ROTZ) {
            return npts > 1;
        }
        if (mode == TRANSFORMSEL_ROT3D) {
            return npts > 1;
        }
        if (mode == TRANSFORMSEL_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Reverse of doSetSelectionMove: editor move modes 1, 2 and 3 give TRANSLATE, ROTZ and ROT3D,
     * anything else NONE.
     */
    public int getSelectionTransformMode() {
        if (getEditor().getMoveMode() == 1) {
            return TRANSFORMSEL_TRANSLATE;
        }
        if (getEditor().getMoveMode() == 2) {
            return TRANSFORMSEL_ROTZ;
        }
        if (getEditor().getMoveMode() == 3) {
            return TRANSFORMSEL_ROT3D;
        }
        return TRANSFORMSEL_NONE;
    }

    /**
     * Values outside the four constants are ignored; otherwise the display mode bits are cleared,
     * the editor move mode is set (active for any non-zero mode) and a type 4 SketchChangeEvent is
     * fired.
     */
    public void doSetSelectionMove(int i) {
        MolEditor med = getEditor();
        int moveMode = 0;
        if (i == TRANSFORMSEL_TRANSLATE) {
            moveMode = 1;
        } else if (i == TRANSFORMSEL_ROTZ) {
            moveMode = 2;
        } else if (i == TRANSFORMSEL_ROT3D) {
            moveMode = 3;
        } else if (i == TRANSFORMSEL_NONE) {
            moveMode = 0;
        } else {
            return;
        }

        backToSketching(false);
        med.setMoveMode(moveMode, moveMode != 0);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 4));
    }

    public void doSource() {
        doSource(false);
    }

    public void doNameSource() {
        doSource(true);
    }

    /**
     * Opens the source editor on cell 0 with the document and painter; the flag selects naming
     * mode.
     */
    private void doSource(boolean naming) {
        MolEditor med = getEditor();
        beginHourglass();
        try {
            editSource(med.getDocument(), 0, med.getPainter(), naming);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Copies the selected part of structure to the global clipboard.
     */
    public void doCopy() {
        beginHourglass();
        try {
            clipboardOp(COPY_DEFAULT);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Copies the selected part of structure to the global clipboard in SMILES format.
     */
    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(COPY_AS_SMILES);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Copies the selected part of structure to the clipboard with the "dialog" format.
     */
    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(4);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }


    /**
     * Pastes molecule from the global clipboard to the sketchCanvas.
     */
    public void doPaste() {
        // Emptiness is checked before pasting because the paste itself changes the molecule.
        beginHourglass();
        try {
            MolEditor med = getEditor();
            boolean adjustScale = false;
            if (med != null) {
                adjustScale = med.getMol() == null;
                if (!adjustScale) { 
                	adjustScale = med.getMol().isEmpty();
                }
            }
            clipboardOp(0);
            // Only into an empty canvas is the scale adjusted: if the pasted structure at the
            // default scale is wider or taller than the canvas, autoScale shrinks it; a 500 by 200
            // structure on a 400 by 300 canvas triggers it.
            if (adjustScale) {
                Rectangle bounds = med.getPainter().getBoundsFor(med.getDocument(), DEFAULT_SCALE);
                Dimension screen = sketchCanvas.getSize();
                if(bounds.width > screen.width || bounds.height > screen.height) {
                	autoScale();
                }
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Aromatization uses the method from the user settings; false dearomatizes.
     */
    public void doAromatize(boolean v) {
        beginHourglass();
        try {
            if (v) {
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            }
            else {
                sketchCanvas.dearomatize();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doRegenBonds() {
        regenBonds(0);
    }

    public void doHydrogenize(boolean v) {
        beginHourglass();
        try {
            sketchCanvas.hydrogenize(11, v);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    public void doClean(int dim) {
        cleanActionPerformed(dim,0);
    }
    
    public void doClean2dWedgeBonds() {
        Molecule m = getMol();
        clean2dWedgeBonds(0, m);
    }

    /**
     * The conformer view is constructed reflectively with the signature (int, Molecule, MolPanel,
     * ErrorDisplay); each reflective failure is reported, not thrown.
     */
    protected void showConformers(int icell, Molecule m) {
        try {
            MarvinModule mm = (MarvinModule) MarvinModule.load(
                "view.swing.ShowConformers", 
                new Class[]{Integer.TYPE, Molecule.class, MolPanel.class, ErrorDisplay.class},
                new Object[]{new Integer(icell), m, this, errorDisplay},
                this
            );
            mm.modfunc(null);
        } catch (ClassNotFoundException ex) {
            errorDisplay.error(ex);
        } catch (NoSuchMethodException ex) {
            errorDisplay.error(ex);
        } catch (InstantiationException ex) {
            errorDisplay.error(ex);
        } catch (IllegalAccessException ex) {
            errorDisplay.error(ex);
        } catch (InvocationTargetException ex) {
            errorDisplay.error(ex);
        }
    }

    public void doClean3dSelConf() {
        Molecule m = getMol();
        clean3dSelConf(0, m);
    }

    /**
     * The selected page is remembered because resetting the painter and canvas loses it; after the
     * bounds are recomputed autoScale runs, then the scale is set back to the default and the view
     * recentred.
     */
    public void doResetView() {
        MolEditor med = sketchCanvas.getEditor();
        MDocument document = med.getDocument();
        int selectedPage = 0;
        if (med.isMultipageEnabled()) {
            selectedPage = document.getPageSettings().getSelectedPage();
        }

        MolPainter painter = med.getPainter();

        painter.resetMolPainter();
        sketchCanvas.reset();

        keyboardInput.clear();
        backToSketching(true);

        painter.setBoundsFor(document);
        autoScale();
        setScale(DEFAULT_SCALE);
        scrlpos = false;
        setScrollbars();
        if (med.isMultipageEnabled()) {
            // restore the previously selected page after fitting
            fitPage(document.getPageSettings());
            document.getPageSettings().setSelectedPage(selectedPage);
            fitPage(document.getPageSettings());
        }
    }

    /**
     * The image is written only when the file chooser reports a confirmed choice.
     */
    public void doSaveImage() {
        if (showSaveImageFileChooser(3)) {
            sketchCanvas.saveImage();
        }
    }

    /**
     * insert the name box, if it is not already there
     */
    public void doInsertName() {
        // Reuses the first name box in the document or creates a centred one aligned by the
        // painter; its width is then fitted to the canvas and the state is historized so the
        // insertion can be undone.
        MDocument doc = getMol().getDocument();
        int no = doc.getObjectCount();
        MNameTextBox textBox = null;
        for (int i = 0; i < no && textBox == null; i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MNameTextBox)
                textBox = (MNameTextBox)o;
        }
        if (textBox == null) {
            textBox = new MNameTextBox();
            textBox.setHorizontalAlignment(MTextBox.ALIGN_CENTER);
            sketchCanvas.getPainter().alignNameBox(null, sketchCanvas.getMol(), textBox);
            doc.addObject(textBox);
        }
        updateNameBox();
        getEditor().historize();
        sketchCanvas.repaint();
    }


    //-------------------------------------------------------------------------
    public void actionPerformed(ActionEvent ev) {
        // Only two kinds of command are handled here: "plugin_" commands go to the plugin handler,
        // and commands the plugger maps to a module name load that sketch mode and release the
        // other palette buttons; others are ignored.
        MolEditor medit = sketchCanvas.getEditor();
        beginHourglass();

        try {
            String cmd = ev.getActionCommand();
            // A null action command is treated as empty so the prefix checks below cannot fail.
            cmd = (cmd != null ? cmd : "");
            SketchMode so;
            String loadSM = null;
            if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            } else if ((loadSM = getMObjectPlugger().getModuleName(cmd)) != null) {
                so = medit.loadSM(loadSM, this);
                setSketchMode(so, false, false, false, true);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * The viewer gets a clone of the current molecule; an Exception returned by the callback is
     * rethrown so doOpenMSpace reports it.
     */
    private void openMSpace() throws Exception {
        CallbackIface msw = loadMSpaceViewer();

        JDialog mspaceDialog = getMSpaceDialog(msw);

        msw.callback("setSketchPanel", this);
        mspaceDialog.setVisible(true);
        Molecule mol = sketchCanvas.getMol().cloneMolecule();
        Object o = msw.callback("addMoleculeToEmptyCell", mol);
        if (o != null && o instanceof Exception) {
            throw ((Exception)o);
        }
    }


    public void keyPressed(KeyEvent ev) {
    }

    public void keyTyped(KeyEvent ev) {
    }

    public void keyReleased(KeyEvent ev) {
    }

    //-------------------------------------------------------------------------
    void clearKeyin() {
        // Clears the typed abbreviation buffer.
        keyboardInput.clear();
    }
    
    //-------------------------------------------------------------------------
    public void doGenerics() {
        // The generics dialog comes from a factory loaded by name; a null factory does nothing.
        beginHourglass();
        try {
            DialogFactory df = (DialogFactory)MarvinModule.load("sketch.swing.GenericsDialogFactoryImpl", this);
            if (df != null) {
                df.setSketchPanel(this);
                df.showDialog();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    //-------------------------------------------------------------------------
    private void initAbbrevGroups() {
        // Builds the merged collection: user collections from index 127 down to 0, then the
        // default; for user groups at 0 and 5 the order is 5, 0, default, and a keyboard input is
        // created if it is still missing, as after deserialization.
        synchronized (abbrevGroupLock) {
            AbbrevGroupCollection vall = new AbbrevGroupCollection();
            for (int i = usrAbbrevGroups.length - 1; i >= 0; i--) {
                AbbrevGroupCollection c = usrAbbrevGroups[i];
                if (c != null) {
                    vall.add(c);
                }
            }
            if (abbrevGroups != null) {
                vall.add(abbrevGroups);
            }
            allAbbrevGroups = vall;
            if (keyboardInput == null) {
                keyboardInput = new KeyboardInput(getEditor(), this);
            }
            keyboardInput.setAbbrevGroups(allAbbrevGroups);
            // A type 3 SketchChangeEvent tells listeners the abbreviation list changed.
            fireChangeEvent(new SketchChangeEvent(this, 3));
        }
    }

    public void doAbbrevGroups() {
        beginHourglass();
        try {
            DialogFactory df = (DialogFactory)MarvinModule.load("sketch.swing.AbbrevGroupsDialogFactoryImpl", this);
            if (df != null) {
                df.setSketchPanel(this);
                AbbrevGroupsDialog agd = (AbbrevGroupsDialog)df.createDialog();
                agd.setNames(getAbbreviationNames());
                agd.open();
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * A LinkedHashSet keeps the merged order and drops repeated names after their first
     * occurrence, so a user group shadows a default one of the same name; null is returned when no
     * groups are loaded yet.
     */
    private String[] getAbbreviationNames() {
        LinkedHashSet names = null;
        synchronized (abbrevGroupLock) {
            AbbrevGroupCollection groups = allAbbrevGroups;
            if (groups != null) {
                names = new LinkedHashSet(Arrays.asList(groups.getAbbrevNames()));
            }
        }
        return (names != null ? (String[])names.toArray(new String[names.size()]) : null);
    }

    /**
     * Passes the user templates from the template handler to keyboard input under the same lock as
     * the abbreviation groups.
     */
    private void initUsrTemplates() {
        synchronized (abbrevGroupLock) {
            if (keyboardInput == null) {
                keyboardInput = new KeyboardInput(getEditor(), this);
            }
            keyboardInput.setMyTemplates(templateHandler.initUsrTemplates());
        }
    }

    /**
     * Linear search by name over the merged list, so the first match wins and user groups come
     * before defaults; the match is parsed, placed at the pointer and used as the new sketch mode,
     * and the more window is hidden.
     */
    public void selectAbbrevGroup(String s) {
        for (int i = 0; i < allAbbrevGroups.getSize(); i++) {
            if (allAbbrevGroups.getAbbrevName(i).equals(s)) {
                Molecule m;
                try {
                    m = allAbbrevGroups.getMolecule(i);
                } catch (MRecordParseException ex) {
                    getErrorDisplay().error("Abbreviated group cannot be imported: "+allAbbrevGroups.getString(i), ex);
                    return;
                } catch (MolFormatException ex) {
                    getErrorDisplay().error("Abbreviated group cannot be imported: "+allAbbrevGroups.getString(i), ex);
                    return;
                } catch (IOException ex) {
                    getErrorDisplay().error("Abbreviated group cannot be imported: "+allAbbrevGroups.getString(i), ex);
                    return;
                }
                MolEditor medit = sketchCanvas.getEditor();
                keyboardInput.prepareAbbrevGroup(m);
                m.moveTo(medit.getPointerPos());
                SketchMode so = medit.createSM(m, false, this);
                pressButton(so, false);
                setMoreVisible(false);
                return;
            }
        }
        // Reached only when no group has that name; then only the default color set is copied.
        ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
    }

    String getKeyinString() {
        return keyboardInput.getString();
    }

    String[] getKeyinPossibleCompletions() {
        return keyboardInput.getPossibleCompletions();
    }

    // ------------------------------------------------------------------------
    void pageDown() {
        // The corner is first moved a full canvas height down, then scrolling is limited by the
        // lower bound; with bounds y=0, height 1000 and canvas height 400, ymax is 1200, so corner
        // 100 scrolls 200 while corner 700 scrolls 1200-1100=100.
        Point p = sketchCanvas.getCorner();
        Dimension d = sketchCanvas.getSize();
        p.y += d.getHeight();
        MolEditor med = getEditor();
        Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        int ymax = t.y + d.height / 2 + t.height;
        if (p.y + d.getHeight() / 2 < ymax) {
            scroll(0, (int) (d.getHeight() / 2));
        } else {
            scroll(0, ymax - p.y);
        }
        sketchCanvas.repaint();
    }

    // ------------------------------------------------------------------------
    void pageUp() {
        // Mirror of pageDown without shifting the corner first; with bounds y=0 and canvas height
        // 400, ymin is -200, so corner 100 scrolls by -200 while corner -50 scrolls by -150.
        Point p = sketchCanvas.getCorner();
        Dimension d = sketchCanvas.getSize();
        MolEditor med = getEditor();
        Rectangle t;
        if (med.isMultipageEnabled()) {
            t = med.calcMultipageBoundingRectangle();
        } else {
            t = med.calcMolBoundingRectangle();
        }
        int ymin = t.y - d.height / 2;
        if (p.y - d.getHeight() / 2 > ymin) {
            scroll(0, (int) (-d.getHeight() / 2));
        } else {
            scroll(0, ymin - p.y);
        }
        sketchCanvas.repaint();
    }

    // ------------------------------------------------------------------------
    public void centralizeMoleculeDisplay() {
        // Centres through the painter and a recentring setScrollbars call in magnifying mode.
        getEditor().getPainter().setCentralized(true);
        scrlpos = false;
        setScrollbars(true);
    }

    // ------------------------------------------------------------------------
    public int getScrollbarExt() {
        // Returns the horizontal bar's height when it exists, else the vertical bar's width;
        // autoScale subtracts this one value from both canvas width and height.
        if (hscrollbar != null)
            return hscrollbar.getHeight();
        if (vscrollbar != null)
            return vscrollbar.getWidth();
        return 0;
    }

    // ------------------------------------------------------------------------
    public void setScrollbars() {
        setScrollbars(false);
    }

    // ------------------------------------------------------------------------
    public void setScrollbars(boolean magnifying) {
        synchronized (getMolPanelLock()) {
            if (hscrollbar != null && vscrollbar != null) {
                setScrollbars(hscrollbar.getValue(), vscrollbar.getValue(), magnifying);
            }
        }
    }

    // ------------------------------------------------------------------------
    void setScrollbars(int x, int y, boolean magnifying) {
        // Rebuilds the scroll ranges from the molecule or multipage bounds, keeping or centring
        // the position depending on scrlpos; nothing happens while the canvas has no area.
        synchronized (getMolPanelLock()) {
            Dimension d = sketchCanvas.getSize();
            if (d.width <= 0 || d.height <= 0) {
                return;
            }
            double cx = 1, cy = 1;
            // When magnifying, the old position is turned into a fraction of the old scrollable
            // range; with minimum 0, maximum 1400 and width 400 the range is 1000, so x=500 gives
            // 0.5.
            if (magnifying) {
                int xmin0 = hscrollbar.getMinimum();
                int ymin0 = vscrollbar.getMinimum();
                int xmax0 = hscrollbar.getMaximum() - d.width;
                int ymax0 = vscrollbar.getMaximum() - d.height;
                int xdiff = xmax0 - xmin0;
                int ydiff = ymax0 - ymin0;
                // With a zero range the raw offsets are kept instead of fractions, avoiding a
                // division by zero.
                if (xdiff == 0 || ydiff == 0) {
                    cx = x - xmin0;
                    cy = y - ymin0;
                } else {
                    cx = (double) (x - xmin0) / xdiff;
                    cy = (double) (y - ymin0) / ydiff;
                }
            }
            MolEditor med = getEditor();
            Rectangle t;
            if (med.isMultipageEnabled()) {
                t = med.calcMultipageBoundingRectangle();
            } else {
                t = med.calcMolBoundingRectangle();
            }
            // Half a canvas of margin is added before the bounds; with bounds x=100, width 600 and
            // canvas width 400 the range is -100 to 500, and centring puts x at 200.
            int xmin = t.x - d.width / 2;
            int ymin = t.y - d.height / 2;
            int xmax = xmin + t.width;
            int ymax = ymin + t.height;
            if (scrlpos) {
                if (magnifying) {
                    // The fraction is mapped back onto the new range with rounding, so the same
                    // relative spot stays in view after a scale change.
                    x = (int) (cx * (double) (xmax - xmin) + (double) xmin + 0.5);
                    y = (int) (cy * (double) (ymax - ymin) + (double) ymin + 0.5);
                }
                // A kept position outside the new range widens the range instead of being clamped.
                if (x < xmin) {
                    xmin = x;
                } else if (x >= xmax) {
                    xmax = x + 1;
                }
                if (y < ymin) {
                    ymin = y;
                } else if (y >= ymax) {
                    ymax = y + 1;
                }
            } else {
                x = (xmax + xmin) / 2;
                y = (ymax + ymin) / 2;
                scrlpos = true;
            }
            // Listeners are removed while the values change so the programmatic update does not
            // come back through adjustmentValueChanged.
            hscrollbar.removeAdjustmentListener(this);
            vscrollbar.removeAdjustmentListener(this);
            // The maximum includes one visible extent so the value can reach the end of the range;
            // the range -100 to 500 with width 400 gives a maximum of 900.
            hscrollbar.setValues(x, d.width, xmin, xmax + d.width);
            vscrollbar.setValues(y, d.height, ymin, ymax + d.height);
            hscrollbar.addAdjustmentListener(this);
            vscrollbar.addAdjustmentListener(this);
            sketchCanvas.setCorner(x, y);
    
            // Multipage state and the status bar follow the new corner.
            med.updateMultipage(sketchCanvas.getSize());
                
            theStatusBar.update();
    
            // Scrolling is disabled for an empty structure or a disabled canvas.
            if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
                hscrollbar.setEnabled(false);
                vscrollbar.setEnabled(false);
            }
            else {
                hscrollbar.setEnabled(true);
                vscrollbar.setEnabled(true);
            }
        }
    }


    // ------------------------------------------------------------------------
    void scroll(int dx, int dy) {
        // Marks the position as user-chosen so setScrollbars keeps it and widens the range if
        // needed.
        int x = hscrollbar.getValue();
        int y = vscrollbar.getValue();

        scrlpos = true;
        setScrollbars(x + dx, y + dy, false);
    }


    /**
     *  Call this method when somebody changes the scrollbar of this canvas;
     *  it moves the visible area of the canvas accordingly.
     */
    public void adjustmentValueChanged(AdjustmentEvent ev) {
        // Only user-driven adjustment types move the canvas; the other axis keeps the current
        // corner value.
        synchronized (getMolPanelLock()) {
            Point corner = sketchCanvas.getCorner();
            Object target = ev.getSource();

            switch (ev.getAdjustmentType()) {
                case AdjustmentEvent.BLOCK_DECREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.TRACK:
                case AdjustmentEvent.UNIT_DECREMENT:
                case AdjustmentEvent.UNIT_INCREMENT:
                    if (target == hscrollbar) { // horizontal scrollbar?
                        sketchCanvas.setCorner(ev.getValue(), corner.y);
                    } else if (target == vscrollbar) { // vertical scrollbar?
                        sketchCanvas.setCorner(corner.x, ev.getValue());
                    }
    
                    MolEditor med = getEditor();
                    med.updateMultipage(sketchCanvas.getSize());

                    theStatusBar.update();
                    break;
            }
        }
    }

    /**
     * Returns if the sketcher is detached.
     * @return true if detached.
     */
    public boolean isDetached() {
        return detached;
    }

    /**
     * Returns if the more template panel (slave window) is shown.
     * @return true if the more template panel is shown.
     */
    public boolean isMoreVisible() {
        // Asks the window itself through its callback; false while it has never been loaded.
        return (moreWindow != null) ? ((Boolean)moreWindow.callback("isVisible", null)).booleanValue() : false;
    }

    /**
     * Returns true if the more-button is enabled.
     */
    public boolean isMoreEnabled() {
        return moreEnabled;
    }

    /**
     * Enables/hides the more templates dialog
     */
    private void setMoreEnabled(boolean moreEnabled) {
        // Disabling hides the window first; the property event compares the old and new flag.
        if (!moreEnabled) {
            setMoreVisible(false);
        }
        boolean oldValue = isMoreEnabled();
        this.moreEnabled = moreEnabled;
        firePropertyChange("moreEnabled", oldValue, isMoreEnabled());
    }

    /**
     * Pops up or hides the more template panel window.
     * @param v if true the slave window is shown.
     */
    public void setMoreVisible(boolean v) {
        // Does nothing when the window already has the requested visibility.
        synchronized (getMolPanelLock()) {
            if (isMoreVisible() == v) {
                return;
            }
            setMoreVisible0(v);
        }
    }

    /**
     * Loads the window on first show and passes it the panel, the current piece and a listener
     * through which it reports visibility; if loading fails or returns null, showing does nothing,
     * and hiding without a window is a no-op.
     */
    private void setMoreVisible0(boolean visible) {
        if (moreWindow == null && visible) {
            beginHourglass();
            try {
                Object o = MarvinModule.load("sketch.swing.PeriodicFrame", this);
                moreWindow = (CallbackIface) o;
                if (moreWindow != null) {
                    moreWindow.callback("setSketchPanel", this);
                    moreWindow.callback("setMol", getPiece());
                    moreWindow.callback("listener", new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            SketchPanel.this.changeListeners.firePropertyChange(  //the window actually invokes this method for moreVisible prop
                                "moreVisible", evt.getOldValue(), evt.getNewValue()
                            );
                        }
                    });
                }
            } catch (SecurityException sex) {
                getErrorDisplay().firewallError(sex, null);
            } finally {
                endHourglass();
            }
        }
        if (moreWindow != null) {
            moreWindow.callback(visible ? "show" : "hide", null);
        }
    }
    
    /**
     * Applies a sketch mode, optionally centring and rescaling its molecule first, and either
     * synchronizes the palette for plain atoms and bonds or sets the mode directly on the canvas;
     * a null mode only releases buttons when release is true.
     */
    public void setSketchMode(SketchMode so, boolean centralize, boolean resize, boolean nomore, boolean release) {
        MDocument doc;
    
        synchronized (getMolPanelLock()) {
            // Selector modes are remembered so pressButton(boolean) can return to them.
            if (so != null && so.isSelector())
                lastSelectSM = so;
    
            Molecule mol = so != null ? so.getMol() : null;
            doc = (mol != null ? mol.getDocument() : null);
            if (mol != null) {
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                // Centring moves the molecule's location to its own or its document's centre and
                // translates it back to the origin.
                if (centralize) {
                    DPoint3 p = (doc != null ? doc.calcCenter() : mol.calcCenter());
                    mol.setLocation(p);
                    t.setTranslation(-p.x, -p.y, -p.z);
                }
                // Rescaling makes the bond length 1.54; for a bond length of 0.77 the factor is 2,
                // and lengths at or below 0.00005 are left alone to avoid dividing by almost zero.
                if (resize) {
                    double l = mol.bondlength();
                    if (l > 0.00005)
                        t.setScale(1.54 / l);
                }
                if (doc != null)
                    doc.transform(t);
                else
                    mol.transform(t);
                // Reinitialize sketchMode based on transformed molecule
                MolAtom a = (mol.isAtom() ? mol.getAtom(0) : null);
                // A single non-query atom in a simple document is redrawn through an atom sketch
                // mode built on the transformed atom.
                if (a != null && !a.isQuery() && (doc == null || doc.isSimpleMolecule())) {
                    so = new AtomSM(getEditor(), a);
                }
            }
            // set the new sketch mode
            if (mol != null && 
                (mol.isBond() ||
                 (
                  mol.isAtom() &&   // ...not a query atom AND not an graphical object...
                  !mol.getAtom(0).isQuery() && !mol.isSgroup()
                 )
                ) && (doc == null || doc.isSimpleMolecule())) 
            {
                // Plain bonds and single non-query, non-S-group atoms go through pressButton so
                // the matching palette button lights up.
                pressButton(so, nomore);
                // When several atoms are selected and a selection mode exists, the canvas returns
                // to that selection mode unless the new piece is an atom with atomic number 0.
                if (lastSelectSM != null && getEditor().hasSelection() && 
                    getEditor().getSelectionMolecule().getAtomCount() > 1 &&
                    !(mol.isAtom() && mol.getAtom(0).getAtno() == 0))
                    sketchCanvas.setSketchMode(lastSelectSM, true);
            } else {
                if (so != null)
                    sketchCanvas.setSketchMode(so, true);
                MolButton b = null;
                if (b != null) {
                    b.setSelected(true);
                }
                // Releasing clears every palette button and, unless nomore is set, the more
                // window's buttons too.
                if (release) {
                    releaseAll(b);
                    if (!nomore && moreWindow != null) {
                        moreWindow.callback("releaseAll", null);
                    }
                }
            }
        }
    }
    
    /**
     * Optionally reapplies the current sketch mode, then clears the MM_MASK display bits without
     * saving them while updating the menus.
     */
    void backToSketching(boolean setsm) {
        if (setsm) {
            MolEditor ed = getEditor();
            ed.setSketchMode(ed.getSketchMode(), false);
        }
        int opts0 = getDispopts() & ~MM_MASK;
        setDispopts(opts0, false, true);
    }

    
    /**
     * Uses the template at component index i of the template toolbar; out-of-range indices and
     * other component types do nothing, and the template is cloned so placing it never changes the
     * button's own molecule.
     */
    void pressTmplButton(int i, double x, double y) {
        synchronized (getMolPanelLock()) {
            if (templateHandler.getTemplateToolBar() == null) {
                return;
            }
            Container pan = templateHandler.getTemplateToolBar();
            if (i < pan.getComponentCount() && pan.getComponent(i) instanceof TemplateButton) {
                TemplateButton b = (TemplateButton) pan.getComponent(i);
                if (moreWindow != null) {
                    moreWindow.callback("releaseAll", null);
                }
                releaseAll(b);
                b.setSelected(true);
                // The clone is centred on its own centre and then moved to the requested point.
                Molecule mol = b.getMol().cloneMolecule();
                mol.setLocation(mol.calcCenter());
                mol.moveTo(new DPoint3(x, y, 0));
                SketchMode so = getEditor().createSM(mol, false, this);
                sketchCanvas.setSketchMode(so, true);
            }
        }
    }

    // Fix the press button of the sketchButton with respect to the new mode 
    public boolean pressButton(boolean nomore) {
        return pressButton(getLastSelectSM(), nomore);
    }

    /**
     * Makes a sketch mode current and selects the palette button that matches it; returns false
     * when the molecule is not allowed, the canvas keeps its old mode, or no button matches.
     */
    public boolean pressButton(SketchMode sm, boolean nomore) {
               
        synchronized (getMolPanelLock()) {
            Molecule mol = sm.getMol();
                
            if (mol != null  && !getEditor().isAllowed(mol)) {
                return false;
            }
            
            // The selection state is captured before the mode change may clear it.
            boolean select = getEditor().hasSelection();
            if (!nomore && moreWindow != null){
                moreWindow.callback("setMol", mol);
            }

            beginHourglass();
            SketchMode prev = getEditor().getSketchMode();
            try {
                MolEditor ed = getEditor();
                sketchCanvas.setSketchMode(sm, true);
                // The canvas may refuse the mode; an unchanged editor mode means nothing more
                // should happen.
                if (ed.getSketchMode() == prev) {
                    return false;
                }
            } finally {
                endHourglass();
            }

            // Picking the eraser while a selection made by a selector exists restores that
            // selector instead.
            if (sm.isRubber() && (select) && (prev.isSelector())) {
                setSketchMode(prev, false, false, false, false);
                return true;
            }

            // A plain bond mode releases all buttons, since bond tools are not matched by button
            // here.
            if ((sm instanceof BondSM) && (!mol.getBond(0).isArrow())) {
                releaseAll(null);
                return true;
            }

            for (int i = 0; i < sketchButtons.size(); i++) {
                SketchButton b = (SketchButton) sketchButtons.elementAt(i);
                SketchMode bsm = b.getSketchMode();
                Molecule m = b.getMol();
                int atno = -1;
                int charge = 0;

                // A button whose own mode holds an equal object is selected first.
                if (bsm.containedObjectEquals(sm)) {
                    releaseAll(b);
                    b.setSelected(true);
                    return true;
                }

                // Otherwise buttons match on atomic number and charge, or on identical bond flags;
                // a carbon mode with charge 0 matches a single-carbon button, while a button whose
                // molecule is not an atom keeps atno -1 and cannot match by element.
                if (m != null && mol != null) {
                    if (m.isAtom()) {
                        MolAtom a = m.getAtom(0);
                        atno = a.getAtno();
                        charge = a.getCharge();
                    }
                    int molatno = 0;
                    int molcharge = 0;
                    if (mol.isAtom()) {
                        MolAtom a = mol.getAtom(0);
                        molatno = a.getAtno();
                        molcharge = a.getCharge();
                    }
                    if ((molatno == atno && molcharge == charge) 
                        || (mol.isBond() && m.isBond() && mol.getBond(0).getFlags() == m.getBond(0).getFlags())) 
                    {
                        releaseAll(b);
                        b.setSelected(true);
                        return true;
                    }
                }
            }
            releaseAll(null);
            return false;
        }
    }


    /**
     * Release all the buttons in the sketch palette except the one which was pressed last
     * @param b the button that was pressed (selected) last
     */
    public void releaseAll(MolButton b) {
        // A null argument releases every button; comparison is by identity.
        for (int i = 0; i < sketchButtons.size(); i++) {
            MolButton bb = (MolButton) sketchButtons.elementAt(i);
            if (bb != b) {
                bb.setSelected(false);
            }
        }
    }

    // --- Buttonbar, Mbutton -------------------------------------------------
    void mbuttonfit() {
        // Refits the preview button to its container: bounds from the molecule, scale as large as
        // fits, capped by buttonMaxScale when that is positive; a fitting scale of 40 with a cap
        // of 20 becomes 20.
        synchronized (getMolPanelLock()) {
            if (mbutton != null) {
                Molecule m = sketchCanvas.getMol();
                Container p = mbutton.getParent();
                if (p != null) {
                    mpainter.setBoundsFor(m, false, false);
                    Dimension d = MolButton.paintSize(p.getSize());
                    mpainter.setScreen(d);
                    double scale = mpainter.maxScale(d);
                    if (buttonMaxScale > 0.0 && scale > buttonMaxScale) {
                        scale = buttonMaxScale;
                    }
                    mpainter.setScale(scale);
                }
                // Sets a fixed rotation step on the preview button before the molecule and painter
                // are handed over.
                mbutton.setRotDiff(0.26179938779914943653855361527329);
                mbutton.setMol(m);
                mbutton.setPainter(mpainter);
                mbutton.repaint();
            }
            // The status bar is refreshed even without a preview button.
            if (hasStatusBar) {
                theStatusBar.update();
            }
        }
    }

    /**
     * MouseListener Interface Method
     */
    public void mouseEntered(MouseEvent ev) {
    }

    /**
     * MouseListener Interface Method
     */
    public void mouseExited(MouseEvent ev) {
    }

    /**
     * MouseListener Interface Method
     */
    public void mouseClicked(MouseEvent ev) {
    }

    /**
     * MouseListener Interface Method
     */
    public void mousePressed(MouseEvent ev) {
        // Ignored while disabled; otherwise a press on the panel requests keyboard focus for the
        // canvas.
        if (!isEnabled()) {
            return;
        }
        synchronized (getMolPanelLock()) {
            requestKeyboardFocus();
        }
    }

    /**
     * On newer runtimes the canvas gets focus in its window; otherwise the ancestors are walked,
     * the first frame or dialog gets focus, and an applet ancestor gives focus to the horizontal
     * scrollbar while the walk continues.
     */
    public void requestKeyboardFocus() {
        if (Environment.JAVA14_COMPATIBLE) {
            MolPanel.requestFocusInWindow(sketchCanvas);
        } else {
            for (Component c = getParent(); c != null; c = c.getParent()) {
                if (c instanceof JFrame || c instanceof JDialog || c instanceof JApplet) {
                    if (!(c instanceof JApplet)) {
                        changeFocus(c);
                        break;
                    } else {
                        changeFocus(hscrollbar);
                    }
                }
            }
        }
    }

    /**
     * MouseListener Interface Method
     */
    public void mouseReleased(MouseEvent ev) {
        // Reacts only to a plain left-button release on an enabled palette button; any extra
        // modifier, such as Shift, means the event is ignored.
        if (!isEnabled()) {
            return;
        }
        synchronized (getMolPanelLock()) {
            Object target = ev.getSource();
            if (target == null) {
                return;
            }
            if (target instanceof MolButton && !((MolButton) target).isEnabled()) {
                return;
            }

            int mod = ev.getModifiers();
            if (mod != MouseEvent.BUTTON1_MASK) {
                return;
            }

            if (!(target instanceof MolButton)) {
                return;
            }
            MolButton b = (MolButton) target;
            if ((b instanceof SketchButton)) {
                // For these two-state buttons the selection after the click tells whether the user
                // pressed or released the button.
                boolean pressed = b.isSelected();
                releaseAll(b);
                if (moreWindow != null) {
                    if (pressed) {
                        moreWindow.callback("setMol", b.getMol());
                    } else {
                        moreWindow.callback("releaseAll", null);
                    }
                }
                SketchMode sm = null;
                if (b instanceof SketchButton) {
                    // A template button's current sketch mode takes precedence over its default
                    // one.
                    if (b instanceof TemplateButton) {
                        sm = ((TemplateButton) b).getCurrentSketchMode();
                    }
                    if (sm == null) {
                        sm = ((SketchButton) b).getSketchMode();
                    }
                }
    
                // A released button passes null, which only clears the canvas tool without
                // choosing a new one.
                setSketchMode(pressed ? sm : null, false, false, false, false);
                ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
                mbuttonfit();
            }
        }
    }

    /**
     * Switches the dimension between 2D and 3D.
     */
    void changeDim() {
        // Going from 2D to 3D just switches; going back asks to clean in 2D first if any atom has
        // a non-zero z, and refusing leaves the dimension unchanged.
        Molecule m = getEditor().getMol();
        if (getCleanDim() == 2) {
            m.setDim(3);
            setCleanDim(3);
        } else {
            MoleculeGraph umol = m.getGraphUnion();
            boolean is3d = false;
            for (int i = 0; i < umol.getAtomCount() && !is3d; i++) {
                MolAtom a = umol.getAtom(i);
                if (a.getZ() != 0) {
                    is3d = true;
                }
            }
            if (is3d) {
                int r = JOptionPane.showConfirmDialog(this,
                                                      "Switching to 2D mode is only possible after cleaning the molecule in 2D.\n" +
                                                      "Do you want to clean it?",
                                                      "Clean in 2D?",
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.WARNING_MESSAGE);
                if (r != JOptionPane.YES_OPTION) {
                    return;
                }
                cleanActionPerformed(2, 0);
            }
            m.setDim(2);
            setCleanDim(2);
        }
    }

    /**
     * Without a detached frame the panel counts as windowed only when it is not in an applet.
     */
    public boolean getWinmode() {
        if (mframe != null)
            return mframe.getContentPane() == this;
        else
            return applet == null;
    }

    public void setWinmode(boolean x) {
        setWinmode(x, false);
    }

    /**
     * Set the current view of the canvas.
     * If true makes a Frame window, otherwise returns to the canvas.
     * @param x true for frame mode.
     */
    private void setWinmode(boolean x, boolean transfering) {
        // Switches between windowed and docked display; leaving window mode also hands the
        // molecule back to the parent cell and provider when editing a cell.
        synchronized (getMolPanelLock()) {
            Boolean old;

            if (mframe != null) {
                old = new Boolean(mframe.getContentPane() == this);
            } else {
                old = new Boolean(applet == null);
            }

            // The detached flag follows the window mode only in applets and when editing a cell.
            if (applet != null || mvindex >= 0) {
                setDetached(x);
            }

            if (x) {
                if (applet != null) {
                    setButtonmode(true);
                    makeMyFrame();
                    if (mbutton != null) {
                        mbutton.setSelected(true);
                    }
                    applet.validate();
                    setScrollbars();
                }
                closeEnabled = true;
            } else {
                setMoreVisible(false);
                if (applet != null) {
                    // The current canvas size becomes the preferred size so docking back keeps the
                    // same canvas size.
                    sketchCanvas.setPrefsize(sketchCanvas.getSize());
                    if (mbutton != null) {
                        mbutton.setSelected(false);
                    }
                }
                // When editing a cell, the panel stops and sends the parent a three-element array:
                // the document, the cell index and whether the molecule changed.
                if (mvindex >= 0) {
                    startstop(true);
                    assert moleculeProvider != null;
                    Object[] v = new Object[3];
                    v[0] = sketchCanvas.getMol().getDocument();
                    v[1] = new Integer(mvindex);
                    v[2] = new Boolean(sketchCanvas.getEditor().hasChanged());
                    getParentMolPanel().callback("removeSketch", v);
                    if (moleculeProvider != null) {
                        // A No in the transfer confirmation stores null with no change flag; a
                        // transfer or a confirmation stores the current molecule and its changed
                        // flag.
                        if (!transfering && isTransferCanceled()) {
                            moleculeProvider.setMolecule(mvindex, null, false);
                        } else {
                            moleculeProvider.setMolecule(
                                    mvindex, sketchCanvas.getMol(),
                                    sketchCanvas.getEditor().hasChanged());
                        }
                    }
                } else if (mframe != null) {
                    hideWindow(mframe);
                }
                // Docked in an applet the close command is disabled; outside an applet it stays
                // enabled.
                closeEnabled = applet == null;
            }
            changeListeners.firePropertyChange("winmode", old, new Boolean(x));

            // Recalculates autoScale requirements.
            if (autoScale) {
                // The scale is recomputed because the canvas size changes with the mode.
                autoScale();
            }
        }
    }

    /**
     * Only an explicit No cancels; the dialog appears only when confirmation is enabled and the
     * molecule changed, and dismissing it does not cancel.
     */
    private boolean isTransferCanceled() {
        if (showTransferDialog && sketchCanvas.getEditor().hasChanged()) {
            return (showConfirmTransferDialog() == JOptionPane.NO_OPTION);
        }
        return false;
    }

    /**
     * Returns the param array for file load or save
     */
    public Object[] getLoadSaveArgs(File f, String opts, String what, Molecule mol) {
        // The molecule is included only for verbs starting with "save", so "saveAs" carries it and
        // "load" gets null.
        Object[] v = new Object[4];
        v[0] = f;
        v[1] = opts;
        v[2] = what;
        v[3] = what.startsWith("save") ? mol : null;
        return v;
    }

    /**
     * MolLoader finished
     */
    public boolean molLoaderFinished(MolLoader loader) {
        // Routes a finished loader by its id after the superclass had its chance; only the second
        // run is handled here, and ids 0x30000 to 0x3ffff are left alone.
        boolean secondRun = loader.isSecondRun();
        if (super.molLoaderFinished(loader)) {
            return true;
        }
        boolean isMolLoaderFinished = false;
        if (!secondRun) {
            return false;
        }
        long id = loader.getId();
        if (id >= 0x30000 && id < 0x40000) {
            return false;
        }
        Molecule[] mols = loader.getMols();
        // The two template id ranges match those killed in startTmplLoad (65536 to 65791 and 65792
        // to 66047).
        if ((id >= 0x10000 && id <= 0x100ff)
         || (id >= 0x10100 && id <= 0x101ff)) {
            templateHandler.templateLoadingFinished(mols, id, bsfont);
        } else if (id == 0x10200) {
            String text = loader.getAbbrevGroups();
            abbrevGroups = new AbbrevGroupCollection(text);
            initAbbrevGroups();
        } else {
            molLoaded(mols, id);
            isMolLoaderFinished = true;
        }
        loader.clear(); // clearing MolLoader resources
        if (isMolLoaderFinished && applet != null) {
            // The script name is copied to a final local so the thread sees the value from this
            // moment.
            final String action = molLoaderFinishedJs;
            if (molLoaderFinishedJs != null) {
                Thread t = new Thread() {
                    public void run() {
                        js(action);
                    }
                };
                t.start();
            }
        }
        return false;
    }

    /**
     * Callback method to communication with the other parts of The Framework.
     * @param method String
     * @param arg Object
     * @return Object
     */
    public Object callback(String method, Object arg) {
        // The superclass callback is asked first; the names below are handled only when it returns
        // null.
        Object ret = super.callback(method, arg);
        if (ret != null) {
            return ret;
        }
        if (method.equals("setFileFromLoadSave")) {
            synchronized (getMolPanelLock()) {
                CallbackIface mod = (CallbackIface) arg;
                Molecule m = (Molecule) mod.callback("getMol", null);
                if (m != null) {
                    Molecule[] mols = new Molecule[1];
                    mols[0] = m;
                    molLoaded(mols, 0); // Sets the molecule to the currently loaded molfile
                }
            }
            return null;

        } else if (method.equals("savePerformed")) {
            // Records the successful save that isExitCanceled checks after asking to save.
            isSavedBeforeExit = true;
            getEditor().savePerformed();
            if (hasStatusBar) {
                theStatusBar.update();
            }
            return null;
    
        } else if (method.equals("getMol")) {
            // Returns a copy with its document and the GUI contraction flag off, so callers never
            // receive the canvas molecule itself.
            Molecule m = getMol().cloneMoleculeWithDocument();
            m.setGUIContracted(false);
            return m;
    
        } else if (method.equals("getSketchPanel")) {
            return this;
    
        } else if (method.equals("keyBufferCleared")) {
            repaint();
            return null;
        }
        return null;
    }

    /**
     * Sets the array of usrAbbrevGroups.
     *
     * @param i the index by which the Moleculs in the Molecule array can
     * be identified in the usrAbbrevGroups.
     * @param mols the Molecules, after loading, which will be saved in the usrAbbrev
     * groups.
     */
    void setUsrAbbrevGroups(int i, Molecule[] mols) {
        // The index must be within 0 to 127; both the merged abbreviation list and the user
        // templates are rebuilt.
        AbbrevGroupCollection v = new AbbrevGroupCollection(mols);
        usrAbbrevGroups[i] = v;
        initAbbrevGroups();
        templateHandler.setUsrTemplates(i, mols);
        initUsrTemplates();
    }

    /**
     * MolLoader finished
     * @param mols The loaded Molecules.
     * @param id The MolLoader's identifier.
     */
    public void molLoaded(Molecule[] mols, long id) {
        // Ignored while the panel has no child components.
        if (getComponentCount() == 0) {
            return;
        }
        Molecule m = (mols != null && mols.length > 0) ? mols[0] : null;
        super.molLoaded(mols, id);

        // Each loaded molecule gets the unset entries of its color palette filled, using the
        // canvas painter's background or the panel background.
        for (int i = 0; mols != null && i < mols.length; i++) {
            Molecule mm = mols[i];
            if (mm != null) {
                MolPainter p = getCanvas().getPainter();
                Color bg = p != null ? p.getBackground() : getMolbg();
                painterCommon.fillUnsetSetPaletteInDoc(mm, bg);
            }
        }
        // Id 0 replaces the canvas content; 131072 makes the molecule a new sketch mode, and
        // 131073 does the same but centred, which clipboardOp uses to paste into a non-empty
        // canvas.
        if (id == 0) {
            setMol(m, true);
        } else if (id == 131072L) {
            SketchMode sm = getEditor().createSM(m, true, this);
            setSketchMode(sm, false, false, false, true);
        } else if (id == 131073L) {
            SketchMode sm = getEditor().createSM(m, true, this);
            setSketchMode(sm, true, false, false, true);
        }
    }

    public void updateMol(int index, Molecule mol) {
        setMol(mol, false);
    }

    /**
     * The frame is created once, with this panel as window listener and its root pane given to the
     * dock handler so menus appear there.
     */
    public void makeMyFrame() {
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            dockHandler.setRootPane(mframe.getRootPane());
        }
        setDetached(true);
        // The old mode is read before the content pane swap so the "winmode" event carries the
        // change.
        boolean oldValue = getWinmode();
        mframe.setContentPane(this);
        if (changeListeners != null) {
            changeListeners.firePropertyChange("winmode", oldValue, getWinmode());
        }
        mframe.pack();
        initCursor();
        showWindow(mframe);
    }

    /**
     * Reacts to three properties: "ancestor" refits the preview button to its new parent,
     * "downWedge" is forwarded to the templates, and "chiralitySupport" goes to the editor and the
     * button painter.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        String name = ev.getPropertyName();
        Object value = ev.getNewValue();
        Object src = ev.getSource();
        Component comp = (src instanceof Component ? (Component) src : null);
        if (name.equals("ancestor")) {
            Container p = comp.getParent(); // call getParent/validate !
            if (p != null) {
                if (comp == mbutton) {
                    synchronized (getMolPanelLock()) {
                        Dimension d = p.getSize();
                        mbutton.setReqSize(d);
                        mbuttonfit();
                        p.validate();
                    }
                }
            }
        } else if (name.equals("downWedge")) {
            if (templateHandler != null) {
                int v = MolPainterCommon.getDownWedgeOption(value);
                templateHandler.setDownWedgeFlag(v);
            }
        } else if (name.equals("chiralitySupport")) {
            int v = -1;
            // A value is matched by name against RS_OPTIONS from the end; an unmatched value is
            // parsed as an integer, so "2" gives 2, and a non-numeric value is ignored.
            for (int i = RS_OPTIONS.length - 1; i >= 0 && v == -1; i--) {
                if (RS_OPTIONS[i].equals(value)) {
                    v = i;
                }
            }
            if (v == -1) {
                try {
                    v = new Integer(value.toString()).intValue();
                } catch (NumberFormatException e) {
                    return;
                }
            }
            sketchCanvas.getEditor().setChiralitySupport(v);
            MolPainter p = mpainter;
            if (p != null) {
                p.getCommon().setChiralitySupport(v);
            }
        }
    }

    /**
     * Updates the name box and the scrollbars when the sketchCanvas is resized.
     * @param ev The event.
     */
    public void componentResized(ComponentEvent ev) {
        // A resize refits any name boxes and rebuilds the scroll ranges for the new canvas size.
        if (ev.getSource() == sketchCanvas) {
            if (sketchCanvas.getMol() != null) {
                updateNameBox();
            }
            setScrollbars();
        }
    }

    /**
     * Updates the scrollbar if the sketchCanvas is shown.
     */
    public void componentShown(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas) {
            setScrollbars();
        }
    }

    public void componentMoved(ComponentEvent ev) {
    }


    public void componentHidden(ComponentEvent ev) {
    }

    public MolButton getMButton() {
        return mbutton;
    }

    public int getMVIndex() {
        return mvindex;
    }

    /**
     *  Sets a copy of a Molecule object to the canvas.
     *  @param m The Molecule object to set.
     *  @param init unused
     */
    public void setMol(Molecule m, boolean init) {
        // The canvas always receives a copy: the document's main molecule is cloned when there is
        // a document, otherwise the molecule itself, and null becomes a new empty molecule.
        if (m != null) {
            MDocument doc = m.getDocument();
            m = (doc != null ? doc.cloneMainMolecule() : m.cloneMolecule());
        } else {
            m = new Molecule();
        }
        final Molecule m1 = m;
        // The canvas is updated only on the event dispatch thread; other callers have the work
        // queued.
        if (SwingUtilities.isEventDispatchThread()) {
            setMolInAwtThread(m1);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setMolInAwtThread(m1);
                }
            });
        }
    }

    private void setMolInAwtThread(Molecule m1) {
        // For resetting the scrollbars.
        scrlpos = false;
        // The clean dimension follows the molecule before the canvas gets it, so background and
        // rendering match its dimension.
        setCleanDim(m1.getDim());
        sketchCanvas.setMol(m1);
        updateControls();
        mbuttonfit();
        
        if (getAutoScale()) {
            autoScale();
        }
        
        MolEditor med = getEditor();
        
        // If we are in the multipage mode then we have to set the selected
        // pagenumber to zero.
        if (med != null && med.isMultipageEnabled()) {
            med.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(med.getDocument().getPageSettings());
        }
    }

    protected void setupLoaderEnvironment(MolLoader l) {
        l.setLicenseEnvironment("SingleModeLicenseEnvironment");
    }

    /**
     *  Calls the MolLoader to load a molstring.
     *  If the string is empty, an empty molecule is set.
     *
     *  @param s The Molstring to set.
     *  @param opts The import options.
     */
    public void setMol(String s, String opts) {
        // A null or blank string sets an empty molecule at once; anything else is loaded
        // asynchronously with id 0.
        if (s == null || s.trim().length() == 0) {
            molLoaded(null, 0);
        } else {
            startLoader(s, opts, 0, false);
        }
    }

    public void setMol(File f, String opts) {
        openMolfile(f, opts);
    }

    public Molecule getMol() {
        return sketchCanvas.getMol();
    }

    /**
     * Sets the current dimension to clean or not.
     * @param dim The new value.
     */
    public void setCleanDim(int dim) {
        // Keeps separate defaults per dimension: on a change the current background and rendering
        // are stored for the old dimension and the new dimension's defaults applied, so going from
        // 2D to 3D saves the 2D colours and loads the 3D ones.
        int prevdim = getCleanDim();
        if (dim != prevdim) {
            super.setCleanDim(dim);
            Color c = getMolbg();
            setDefaultMolbg(c, prevdim);
            c = getDefaultMolbg(dim);
            setMolbg(c);

            String rendering = getRendering();
            setDefaultRendering(rendering, prevdim);
            rendering = getDefaultRendering(dim);
            setRendering(rendering);

            if (hasStatusBar) {
                theStatusBar.setDim(dim);
            }
        }
    }

    /**
     * Returns the document of the given cell.
     * @return The document, or null if the cell is not 0.
     */
    public MDocument getDocument(int icell) {
        // The panel has one cell, so only index 0 returns a document.
        if (icell == 0) {
            Molecule mol = sketchCanvas.getMol();
            return mol.getDocument();
        }
        return null;
    }

    /**
     *  Repaints the canvas. 
     */
    public void repaintMolComponent(int icell) {
        if (icell == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    public int getMolCount() {
        return 1;
    }

    public Molecule getPiece() {
        return sketchCanvas.getPiece();
    }

    /**
     * Gets the object at the pointer.
     *
     * @return the object at the pointer, as given by the editor
     */
    public Object getObjectAtPointer() {
        return sketchCanvas.getEditor().getObjectAtPointer();
    }

    /**
     * Changes the drawing options, also in the painters of the panel and of the button.
     *
     * @param opts int; the picture options
     */
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        // Display options go to the shared painter data and to the preview button's painter so
        // both draw alike.
        super.setDispopts(opts, save, setmenus);
        painterCommon.setDispopts(opts);
        if (mpainter != null) {
            MolPainterCommon common = mpainter.getCommon();
            if (common != null) {
                common.setDispopts(opts);
            }
        }
        mbuttonfit();

        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    public void setColorScheme(String v) {
        super.setColorScheme(v);
        userSettings.setSketchColorScheme(v);
    }

    /**
     * Turning auto scale on rescales at once.
     */
    public void setAutoScale(boolean as) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(as);
            if (as) {
                autoScale();
            }
        }
    }

    /**
     * Atom and bond size changes alter the drawn bounds, so the scroll ranges are rebuilt.
     */
    public void setAtomsize(double l) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(l);
            sketchCanvas.setAtomAndBondSizes(l, getBondSpacing());
            setScrollbars();
        }
    }

    public void setBondSpacing(double w) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(w);
            sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), w);
            setScrollbars();
        }
    }

    /**
     * Both the preview painter and the editor painter reset their fonts so the new base font is
     * used.
     */
    public void setAtomFont(Font f) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(f);
            if (mpainter != null) {
                mpainter.getCommon().setBaseFont(f);
                mpainter.resetFonts();
            }
            getEditor().getPainter().resetFonts();
        }
    }

    /**
     * Returns the magnification of the drawn image. Default is 28.0.
     */
    public double getScale() {
        return sketchScale;
    }

    /**
     * Sets the scale for the drawing.
     * @param m The requested scale.
     */
    public void setScale(double m) {
        // Records the scale as a property and in the user settings as "imageScale"; the event
        // fires only when the value differs as a Double.
        Object old = new Double(sketchScale);
        sketchScale = m;
        changeProperty("scale", String.valueOf(m));
        changeListeners.firePropertyChange("scale", old, new Double(m));
        userSettings.put("imageScale", String.valueOf(m));
    }

    /**
     * A zoom factor is turned into a scale relative to 28.0; an unchanged scale does nothing,
     * otherwise the view is recentred.
     */
    public void setMagnification(double zoom) {
        double scale = zoom * DEFAULT_SCALE;
        if (scale != getScale()) {
            setScale(scale);
            scrlpos = false;
            setScrollbars();
        }
    }

    public double getStickdst() {
        return sketchCanvas.getEditor().getStickdst();
    }

    /**
     * Sets the snapping radius.
     * @param l The new value / pixel.
     */
    public void setStickdst(double l) {
        // The snapping radius is stored through an editor command and mirrored to the properties
        // and listeners.
        MolEditor med = sketchCanvas.getEditor();

        Object old = new Double(med.getStickdst());
        med.edit(MolEditor.SETSTICKDST, l);
        changeProperty("stickdst", String.valueOf(l));
        changeListeners.firePropertyChange("stickdst", old, new Double(l));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized (getMolPanelLock()) {
            return sketchCanvas.getEditor().getMergedst();
        }
    }

    /**
     * Sets the merging radius.
     * @param l The new value / pixel.
     */
    public void setMergedst(double l) {
        synchronized (getMolPanelLock()) {
            MolEditor med = sketchCanvas.getEditor();

            Object old = new Double(med.getMergedst());
            med.edit(MolEditor.SETMERGEDST, l);
            changeProperty("mergedst", String.valueOf(l));
            changeListeners.firePropertyChange("mergedst", old, new Double(l));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return sketchCanvas.getEditor().getUndo();
    }

    /**
     * Sets undo storage level of the editor.
     * @param d The new value.
     */
    public void setUndo(int d) {
        // Sets the editor's undo depth, records it and updates the controls so undo and redo
        // states follow.
        synchronized (getMolPanelLock()) {
            MolEditor med = sketchCanvas.getEditor();
            Object old = new Integer(med.getUndo());
            med.setUndo(d);
            sketchCanvas.getEditor().setUndo(d);
            changeProperty("undo", String.valueOf(d));
            changeListeners.firePropertyChange("undo", old, new Integer(d));
            updateControls();
        }
    }

    /**
     * Prevents from undoing the following actions.
     */
    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().clearHistory();
        }
    }

    public void setValenceErrorVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisible(v);
            super.setValenceErrorVisible(v);
        }
    }

    public void setReactionErrorVisible(boolean v) {
        synchronized (getMolPanelLock()) {
            painterCommon.setReactionErrorVisible(v);
            super.setReactionErrorVisible(v);
        }
    }

    public void setMarvinViewVisible(boolean in3d) {
        MolEditor med = getEditor();
        setMarvinViewVisible(in3d, med.getDocument(), null, null);
    }

    public void setBondDraggedAlong(boolean v) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setBondDraggedAlong(v);
            super.setBondDraggedAlong(v);
        }
    }

    /**
     * Reaction-editing is enabled if true.
     */
    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    /**
     * The event fires only when the value actually changes.
     */
    public void setReactionSupport(boolean v) {
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();
            boolean reactionSupport = med.isReactionSupported();
            Boolean old = new Boolean(reactionSupport);
            if (reactionSupport != v) {
                Boolean val = new Boolean(v);
                med.setReactionSupported(v);
                changeListeners.firePropertyChange("reactionSupport", old, val);
            }
        }
    }

    /**
     * Set the debug level
     */
    public void setDebug(int debug) {
        super.setDebug(debug);
        DnD dnd = sketchDnD;
        if (dnd != null) {
            dnd.setDebug(debug);
        }
    }

    /**
     * Child components get the same background, except the canvas, which keeps the molecule
     * background.
     */
    public void setBackground(Color color) {
        synchronized (getMolPanelLock()) {
            super.setBackground(color);
            setBackgroundRecursively(this, color);
        }
    }

    /**
     * Uses the painter's background when a painter exists, otherwise the panel's own.
     */
    public Color getMolbg() {
        return (getEditor().getPainter() == null ? super.getBackground() : getEditor().getPainter().getBackground());
    }

    public void setMolbg(Color c) {
        if (getEditor().getPainter() != null) {
            getEditor().getPainter().setBackground(c);
        }
        super.setBackground(c);
    }

    protected void setMarvinCursor(Cursor cursor) {
        Component c = sketchCanvas;
        if (c != null) {
            sketchCanvas.setCursor(cursor);
        }
    }

    /**
     * A null colour switches the set's colour mode to 2 instead of storing an RGB value.
     */
    public void setAtomSetColor(int i, Color color) {
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (color ==  null) {
                doc.setAtomSetColorMode(i, 2);
            } else { 
                doc.setAtomSetRGB(i, color.getRGB());
            }
        }
        super.setAtomSetColor(i, color);
    }
    
    public void setBondSetColor(int i, Color color) {
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (color ==  null) {
                doc.setBondSetColorMode(i, 2);
            } else { 
                doc.setBondSetRGB(i, color.getRGB());
            }
        }
        super.setBondSetColor(i, color);
    }

    public boolean setSkin(String skin) {
        return super.setSkin(skin);
    }

    /**
     * Walks children from last to first; canvases keep their colour, but their children are still
     * visited.
     */
    private static void setBackgroundRecursively(Container container, Color color) {
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            Component c = container.getComponent(i);
            if (!(c instanceof SketchCanvas)) {
                c.setBackground(color);
            }
            if (c instanceof Container) {
                setBackgroundRecursively((Container) c, color);
            }
        }
    }

    // user settings and GUIProperty wrappers
    public void addRecentFileToUserSettings(File f) {
        if (f != null) {
            userSettings.addToSketchRecentFileList(f);
        }
    }

    /**
     * A file is replaced by its parent folder before being stored as the save directory.
     */
    public void setSaveCwdToUserSettings(File f) {
        if (f != null) {
            if (f.isFile())
                f = f.getParentFile();

            userSettings.setSketchSaveWorkingDir(f.getAbsolutePath());
        }
    }

    public void setLoadCwdToUserSettings(File f) {
        if (f != null) {
            if (f.isFile())
                f = f.getParentFile();

            userSettings.setSketchLoadWorkingDir(f.getAbsolutePath());
        }
    }

    public File getLoadCwdFromUserSettings() {
        return userSettings.getSketchLoadWorkingDir();
    }

    public File getSaveCwdFromUserSettings() {
        return userSettings.getSketchSaveWorkingDir();
    }

    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    private Color getDefaultMolbg(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3 ? settings.getSketchMolbg3d() : settings.getSketchMolbg2d());
    }

    public void setDefaultMolbg(Color c) {
        setDefaultMolbg(c, getCleanDim());
    }

    /**
     * Dimension 0 writes both the 2D and the 3D default.
     */
    private void setDefaultMolbg(Color c, int d) {
        UserSettings settings = getUserSettings();
        if (d == 3|| d==0) {
            settings.setSketchMolbg3d(c);
        }
        if (d == 2 || d == 0) {
            settings.setSketchMolbg2d(c);
        }
    }

    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    public void setDefaultColorScheme(String c) {
        setSketchColorScheme(c);
    }
    
    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    public void setDefaultImplicitH(String s) {
        setSketchImplicitH(s);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }

    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3 ? settings.getSketchRendering3d() : settings.getSketchRendering2d());
    }

    public void setDefaultRendering(String s) {
        setDefaultRendering(s, getCleanDim());
    }

    /**
     * Dimension 0 writes both the 2D and the 3D default, as for backgrounds.
     */
    private void setDefaultRendering(String s, int d) {
        UserSettings settings = getUserSettings();
        if (d == 3 || d == 0) {
            settings.setSketchRendering3d(s);
        }
        if (d == 2 || d == 0) {
            settings.setSketchRendering2d(s);
        }
    }

    public void setDefaultNavmode(String s) {
        // sketch does not handle navmodes
    }

    public String getDefaultRenderingPropertyName() {
        return (getCleanDim() == 3 ? "sketchRendering3d" : "sketchRendering2d");
    }

    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    public Color getAtomSetColor(int i) {
        MolPainter p = getCanvas().getPainter();
        return painterCommon.getAtomSetColor(i, null, p.getColors());
    }

    /**
     * After the change event and the pages update, the embedded editor follows the editor's
     * focused text box.
     */
    void updateSketcherMenus() {
        fireChangeEvent();
        updatePagesMenu();
        if (sketchCanvas.getEditor().getFocusedMTextBox() != null) {
            setEditorMode(EDITOR_TEXTBOX);
        } else {
            setEditorMode(EDITOR_MOL);
        }
    }
    
    /**
     * Set the embedded object editor based on the given editor mode.
     * @param mode The sketchCanvas mode (EDITOR_MOL,EDITOR_TEXTBOX).
     */
    private void setEditorMode(int mode) {
        // Loads the text box editor on first use and tells the key bindings about it; endEditing
        // and beginEditing run only when the active editor object changes, and molecule mode
        // leaves none active.
        MObjectEditor prevobjed = objectEditor;
        MObjectEditor nextobjed = null;
        if (mode == EDITOR_TEXTBOX) {
            MolEditor med = getEditor();
            if (textBoxEditor == null) {
                MObjectEditor t = (MObjectEditor) MarvinModule.load("sketch.swing.MTextBoxEditor", this);
                t.init(this);
                textBoxEditor = t;
                sketchKeyBindings.setTextBoxEditor(textBoxEditor);
            }
            nextobjed = textBoxEditor;
            MTextBox mo = med.getFocusedMTextBox();
            textBoxEditor.setMObject(mo);
        }
        
        if (prevobjed != nextobjed) {
            if (prevobjed != null) {
                prevobjed.endEditing();
            }
            if (nextobjed != null) {
                nextobjed.beginEditing();
            }
        }
        objectEditor = nextobjed;
    }
    
    /**
     * @return TextEditor The embedded MTextBox editor object.
     */
    public TextEditor getTextEditor() {
        if (textBoxEditor != null && textBoxEditor instanceof TextEditor) {
            return (TextEditor)textBoxEditor;
        }
        return null;
    }
    
    /**
     * Updates the menus, the sketch buttons, the more window and the mbutton.
     * Switches to 3D if the molecule is 3D.
     */
    public void updateControls() {
        // Switches to 3D when the molecule is 3D but never back to 2D; a plain non-arrow bond
        // piece releases all palette buttons.
        MolEditor med = sketchCanvas.getEditor();
        int moldim = med.getMolDim();
        if (moldim == 3) {
            setCleanDim(moldim);
        }
        updateSketcherMenus();
        synchronized (getMolPanelLock()) {
            Molecule mol = med.getPiece();
            if (mol != null && mol.isBond()) {
                MolBond b = mol.getBond(0);

                if (!b.isArrow()) {
                    releaseAll(null);

                    if (moreWindow != null) {
                        moreWindow.callback("releaseAll", null);
                    }
                }
            }
        }
        mbuttonfit();
    }

    /**
     * Cleans up the molecule in the current clean dimension.
     * @param index the cell index (unused)
     */
    protected void clean(int index) {
        // The canvas is cleaned on the calling thread, while scrolling and preview updates are
        // queued to the event dispatch thread when needed.
        int dim = getCleanDim();
        sketchCanvas.clean(dim);
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clean0();
                }
            });
        } else {
            clean0();
        }
    }

    private void clean0() {
        MolEditor med = getEditor();

        // Cleaning only part of the structure keeps the scroll position; cleaning everything
        // recentres.
        scrlpos = (med.hasSelection() && !med.isAllSelected());
        setScrollbars();
        mbuttonfit();
    }

    /**
     *  Regenerates all bonds of the 2D molecule.
     */
    protected boolean regenBonds(int icell) {
        // After a successful regeneration the molecule is set on the editor again so it adopts the
        // new bonds.
        boolean ok = super.regenBonds(icell);
        if (ok) {
            MolEditor med = getEditor();
            Molecule mol = med.getMol();
            med.edit(MolEditor.SETMOL, mol);
        }
        return ok;
    }

    protected void initCursor() {
        synchronized (getMolPanelLock()) {
            super.initCursor(this);
            super.initCursor(applet);
        }
    }

    /**
     * Repaints canvas.
     */
    protected void repaintMols() {
        SketchCanvas b = sketchCanvas;
        if (b != null) {
            b.repaint();
        }
    }

    /**
     * Returns whether the absolute stereo flag can be removed.
     */
    public boolean canRemoveAbsChiral() {
        MolEditor moledit = sketchCanvas.getEditor();
        return moledit.canSetAbsStereo(false);
    }

    /**
     * Returns whether the absolute stereo flag can be set.
     */
    public boolean canSetAbsChiral() {
        MolEditor moledit = sketchCanvas.getEditor();
        return moledit.canSetAbsStereo(true);
    }

    /**
     * Sets detached property value and fires propertyChangeEvent("detachMode", old ,val).
     * @param v boolean
     */
    private void setDetached(boolean v) {
        // No event fires when the value is unchanged.
        synchronized (getMolPanelLock()) {
            if (isDetached() == v) {
                return;
            }

            detached = v;
            setDetached0(v);
        }
    }


    /**
     * The old value is assumed to be the opposite of the new one.
     */
    private void setDetached0(boolean v) {
        synchronized (getMolPanelLock()) {
            Boolean old = new Boolean(!v);
            Boolean val = new Boolean(v);
            changeListeners.firePropertyChange("detachMode", old, val);
        }
    }

    public JToolBar getToolbar(String name) {
        return dockPane.getToolBar(name);
    }

    public String[] getToolbarIDs() {
        return dockPane.getToolBarNames();
    }

    public boolean isToolbarVisible(String name) {
        return dockPane.isToolBarVisible(name);
    }
    
    /**
     * The aggregate flag is recomputed only when the requested state differs from it; hiding one
     * of two visible toolbars recomputes and finds it still true.
     */
    public void setToolbarVisible(String name, boolean b) {
        if (b) {
            dockPane.dockToolBar(name);
        } else {
            dockPane.hideToolBar(name);
        }
        if (isToolbarVisible() != b) {
            updateToolbarVisibility();
        }
    }
    
    private void updateToolbarVisibility() {
	    boolean oldValue = toolbarVisible;
	    toolbarVisible = hasVisibleToolbar();
	    changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());
    }
    
	private boolean hasVisibleToolbar() {
        String[] ids = dockPane.getToolBarNames();
        for (int i = 0; i < ids.length; i++) {
            if (dockPane.isToolBarVisible(ids[i])) {
	            return true;
            }
        }
        return false;
	}
	
    public boolean isToolbarVisible() {
	    return toolbarVisible;
    }
    
    /**
     * The flag is set before each toolbar is changed, so the per-toolbar calls see a matching
     * aggregate and do not recompute it.
     */
    public void setToolbarVisible(boolean b) {
	    if (b == isToolbarVisible()) {
		    return;
	    }

	    boolean oldValue = isToolbarVisible();
	    toolbarVisible = b;
	    setToolbarVisibleImpl(b);
	    changeListeners.firePropertyChange("toolbarVisible", oldValue, isToolbarVisible());	    
    }
    
	/**
	 * During construction there is no dock pane yet, so only the flag is kept.
	 */
	private void setToolbarVisibleImpl(boolean b) {
        if (dockPane == null) {
        	return;
        }
	    String[] ids = dockPane.getToolBarNames();
	    for (int i = 0; i < ids.length; i++) {
	    	setToolbarVisible(ids[i], b);
	    }
	}

    /**
     * Shows the template frame.
     * @param group the template group
     * @param toolbar boolean passed to the template handler
     */
    void changeTmplPanel(int group, boolean toolbar) {
        // Shows the template frame for the group; a SecurityException is reported, and the panel
        // is repainted in any case.
        beginHourglass();
        try {
            templateHandler.showTemplateFrame(group, toolbar);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
        repaint();
    }

    /**
     * Switch between the MButton (if true) and the sketcher window (if false),
     * if the sketcher is docked.
     * @param x boolean
     */
    private void setButtonmode(boolean x) {
        // Switches between the preview button and the full panel as the applet's content; it does
        // nothing outside applets or when editing a cell.
        synchronized (getMolPanelLock()) {
            if (getMVIndex() >= 0 || applet == null) {
                return;
            }
            
            if (x) {
        		Molecule m = sketchCanvas.getMol();
                MolButton b = mbutton;
                // The button is created once, sized from the applet content pane, with the applet
                // as its mouse listener.
                Dimension d = applet.getContentPane().getSize();
                d = MolButton.paintSize(d);
                if (b == null) {
                    mbutton = b = new MolButton(null, MolButton.TWOSTATE);
                    b.setStyle(MolButton.NOHIDDEN3D);
                    b.addMouseListener((MouseListener) applet);
                    b.setToolTipText("Click to show/hide sketcher window");
                    b.setBackground(getBackground());
                    b.setReqSize(d);
                }
                // A missing painter is created from the current molecule and size.
                MolPainter painter = mpainter;
                if (painter == null) {
                    createMButtonPainter(m, d);
                }
                b.setMol(m);
                b.setPainter(mpainter);
                applet.setContentPane(b);
                // Button mode keeps a menu bar only when both menu bar options are on.
                if (!hasmenubar || !hasbuttonmenubar) {
                    applet.setJMenuBar(null);
                }
                mbuttonfit();
            } else {
                applet.setContentPane(this);
                // The listener is removed before it is added again so it is registered only once.
                applet.removeKeyListener(this);
                allowKeyListener(applet, this);
                changeFocus(applet);
            }
            // In button mode the view-button menu bar goes on the applet and menus follow the
            // detached frame if it exists; otherwise they return to the original root pane.
            if (x) {
                if (hasmenubar) {
                    setMenuBar(applet.getRootPane(), getViewButtonMenuBar());
                    if (mframe != null) {
                        JRootPane mfroot = mframe.getRootPane();
                        dockHandler.setRootPane(mfroot);
                    }
                }
            } else {
                dockHandler.setRootPane(rootPane);
            }
            applet.validate();
        }
    }

    /**
     * Clipboard Operation.<br>
     * @param op type of operation (0: paste, 1: copy, 2: copy as SMILES, 3: cut, 4: copy with the "dialog" format)
     */
    private void clipboardOp(int op) {
        // Paste (0) loads the clipboard molecule, while the other codes store the selection in the
        // clipboard in the chosen format and, for cut, delete it.
        synchronized (getMolPanelLock()) {
            MolEditor med = getEditor();

            try {
                if (op == 0) {
                    Molecule[] mols = new Molecule[1];
                    mols[0] = getMClipboardMol();

                    if (mols[0] != null) {
                        Molecule m = sketchCanvas.getMol();
                        boolean empty = true;
                        if (m != null) {
                            MDocument d = m.getDocument();
                            // A canvas molecule with a document counts as empty by the editor's
                            // test, otherwise by its own.
                            empty = (d != null ? med.isEmpty() : m.isEmpty());
                        }
                        // An empty canvas takes the pasted molecule as its content (id 0);
                        // otherwise it becomes a centred sketch mode (id 131073) for the user to
                        // place.
                        int id = (empty ? 0 : 131073);
                        // Colour sets are merged and cloned only when pasting into an empty canvas
                        // and both sides have documents.
                        if (mols[0].getDocument() != null && m.getDocument() != null && empty) { //merge colors if empty doc
                            ColorSetUtil.mergeSets(mols[0].getDocument(), m.getDocument());
                            mols[0].getDocument().cloneSets(m.getDocument());
                        }
                        prepareMol(mols[0]);
                        molLoaded(mols, id);
                    }
        
                } else {
                    Molecule m = med.getMolSelection();
                    MolPainter p = med.getPainter();
                    // The selection is transformed with the painter's transform before copying, so
                    // the clipboard receives the coordinates as drawn.
                    m.transform(p.getRTransformRef());
        
                    String fmt = "default";
                    if (op == COPY_AS_SMILES) {
                        fmt = "smiles";
                    } else if (op == 4) {
                        fmt = "dialog";
                    }
                    setMClipboardMol(m.getDocument(), p, fmt);
                    if (op == 3) {
                        sketchCanvas.delSel();
                    }
                    sketchCanvas.reset();
                    updateSketcherMenus();
                    mbuttonfit();
                }
            } catch (SecurityException sex) {
                sex.printStackTrace();
                getErrorDisplay().firewallError(sex, null);
            }
        }
    }

    // ------------------------------------------------//
    private DnD getDnD() {
        // Created lazily under the lock and skipped on runtimes whose version starts with "1.1".
        synchronized (getMolPanelLock()) {
            if (sketchDnD == null) {
                String jver = System.getProperty("java.version");
                if (!jver.startsWith("1.1")) {
                    sketchDnD = new DnD("sketch.swing.SketchDnD",
                        sketchCanvas, this, this,
                        3,
                        "ACTION_COPY | ACTION_MOVE",
                        getDebug()
                    );
                }
            }
            return sketchDnD;
        }
    }

    /**
     * Returns the sketchCanvas.
     * @return
     */
    public SketchCanvas getCanvas() {
        return sketchCanvas;
    }

    /**
     * Returns the Editor object contained by the sketchCanvas.
     * @return
     */
    public MolEditor getEditor() {
        return sketchCanvas.getEditor();
    }
    
	/**
	 * Running template loaders are killed before loading starts again, so older results cannot
	 * arrive after newer ones; the abbreviation file uses id 66048.
	 */
	private void startTmplLoad() {
        synchronized (getMolPanelLock()) {
            killLoaders(65536L, 65791L);
            killLoaders(65792L, 66047L);
            templateHandler.startTemplateLoad();
            if (abbrevGroupsFile != null) {
                startLoader(abbrevGroupsFile, null, 66048L, false);
            }
        }
    }

    /**
     * Without a root pane or with menu bars off nothing happens; a root pane that already holds a
     * menu bar of this kind is updated in place, otherwise the bar is replaced only if it is a
     * different one.
     */
    private void setMenuBar(JRootPane rootPane, JMenuBar menubar) {
        if (rootPane == null || !hasmenubar) {
            return;
        }
        boolean changed = false;
        if (getMarvinMenuBar(rootPane) != null) {
            changed = updateMarvinMenuBar(rootPane, menubar);
        } else if (rootPane.getJMenuBar() != menubar) {
            rootPane.setJMenuBar(menubar);
            changed = true;
        }
        if (changed) {
            fireMenuBarChanged(menubar);
            rootPane.validate();
            Color bg = getBackground();
            Color fg = getForeground();
            if (menubar != null) {
                setColors(menubar, bg, fg);
                menubar.repaint();
            }
        }
    }
    
    protected void fireMenuBarChanged(JMenuBar menubar) {
        for (int i = 0; i < menuBarChangeListeners.size(); i++) {
            MenuBarChangeListener l = (MenuBarChangeListener) menuBarChangeListeners.elementAt(i);
            l.menuBarChanged(menubar);
        }
    }

    /**
     * Returns the JMenubar of the application.
     * If null and needed constructs it.
     * @return JMenuBar
     */
    protected JMenuBar getViewButtonMenuBar() {
        // Created only when both menu bar options are on; otherwise this returns null.
        if (hasmenubar && hasbuttonmenubar && viewButtonMenuBar == null) {
            viewButtonMenuBar = createViewButtonMenuBar();
        }
        return viewButtonMenuBar;
    }

    /**
     * Creates the JMenuBar for the Buttonbar for the application.
     * @return JMenuBar
     */
    protected JMenuBar createViewButtonMenuBar() {
        return guiModule.getViewButtonMenuBar();
    }
    
    /**
     * Creates the view menu. 
     * @return The JMenu.
     */
    public JMenu createViewMenu() {
        // The view menu holds the transform submenu, the view submenus, the 2D and 3D view actions
        // when the view panel class is present and there is no parent panel, and the remaining
        // fixed actions.
        JMenu menu = BasicActions.createViewMenu();
        menu.setName("view");

        // transform menu
        JMenu submenu = createTransformMenu(false);
        menu.add(submenu);
        addTransformViewMenuItems(submenu, false, null);
        
        addViewSubmenus(menu, false);

        menu.addSeparator();
        
        boolean va = true;
        try {
            Object tempMV = Class.forName("beldetia.marvin.view.swing.ViewPanel");
            va = (getParentMolPanel() == null);
            tempMV = null;
        } catch (ClassNotFoundException e) {
            va = false;
        }
        if (va) {
            menu.add(guiModule.getActions().getAction("marvinView2D"));
            menu.add(guiModule.getActions().getAction("marvinView3D"));
        }
        
        addOpenMSpaceMenuItem(menu);
        
        menu.add(guiModule.getActions().getAction("more"));

        menu.add(guiModule.getActions().getAction("toggleToolbars"));

        menu.add(guiModule.getActions().getAction("statusbar"));
        
        return menu;
    }

    /**
     * 
     * @return true when the applet is JMSketch and its width >= 400 and height >= 300, otherwise false
     */
    private boolean canDockWindowSketcher() {
	// True only for an applet with the expected class name that is at least 400 by 300 pixels.
	if (applet != null && (applet.getClass().getName().equals("JMSketch"))) {
            Dimension sz = applet.getSize();
	    return (sz.width >= 400 && sz.height >= 300);
        } else {
            return false;
        }
    }

    /**
     * Creates the MolButton's MolPainter.
     */
    private void createMButtonPainter(Molecule m, Dimension d) {
        // The button painter gets its own shared data, copying only the display options and the
        // atom size.
        MolPainterCommon common = new MolPainterCommon();
        int opts = painterCommon.getDispopts();
        common.setDispopts(opts);
        MolPainter p = new MolPainter(common);
        p.setAtomSize(getUserSettings().getAtomSize());
        if (m != null) {
            p.setBoundsFor(m, false, false);
        }
        if (d != null) {
            p.setScreen(d);
            p.setScale(p.maxScale(d));
        }
        mpainter = p;
    }

    /**
     * Scales the molecule to fit into the canvas window.
     */
    public void autoScale() {
        // When the button painter is first created here it is also set to show atom symbols in 3D
        // and all implicit hydrogens.
        if (mpainter == null) {
            createMButtonPainter(null, null);
            MolPainterCommon common = mpainter.getCommon();
            if (!common.isAtomSymbolsVisible3D()) {
                int opts = common.getDispopts();
                opts |= ATSYM_FLAG;
                common.setDispopts(opts);
            }
            common.setImplicitH("all");
        }

        Molecule mol = sketchCanvas.getMol();
        Dimension bsize = sketchCanvas.getSize();
        // The scrollbar extent is subtracted only when the canvas has a positive area.
        if ((bsize.width) * (bsize.height) > 0) { 
            bsize.width -= getScrollbarExt();
            bsize.height -= getScrollbarExt();
        }
        MolEditor med = getEditor();
        
        if (mol == null) {
            return;
        }
        
        // Even a single atom counts, so a one-atom molecule is still scaled.
        if (mol.getGraphUnion().getAtomCount() > 0) { // single atom should not be ignored!
            mpainter.setBoundsFor(mol, false, true); // layout
            
            if (med.isMultipageEnabled()) {
                setMaxScale(bsize, mpainter.calcMolMultipageBoundingRectangle(med.getDocument()));
            } else {
                double ms = mpainter.maxScale(bsize);
                // A positive maxScale caps the fitted scale.
                if (maxScale > 0 && ms > maxScale) {
                    ms = maxScale;
                }
                setScale(ms);
            }
        } else if (med.isMultipageEnabled()) { // empty molecule but multipage is switched on
            // An empty multipage document is scaled to the page layout.
            setMaxScale(bsize, mpainter.calcMolMultipageRectangle(med.getDocument()));
        }
        
        scrlpos = false;
        setScrollbars();
    }
    
    /**
     * Takes the smaller of the width and height ratios and multiplies by 1.54; an 800 by 600
     * canvas with 400 by 400 bounds gives 1.5 and a scale of 2.31.
     */
    private void setMaxScale(Dimension bsize, Dimension bounds) {
        double m1 = (double) bsize.width / bounds.width;
        double m2 = (double) bsize.height / bounds.height;

        double m = ((m1 > m2) ? m2 : m1);
        setScale(m * 1.54);
    }
    
    public void updateConformerGrinvCC(Molecule mol) {
        calcConformersUpdateGrinvCC(mol);
    }
    
    private void initTransient() {
        abbrevGroupLock = new Object();
    }
    
    private MObjectPlugger getMObjectPlugger() {
        return sketchCanvas.getEditor().getMObjectPlugger();
    }
    
    /**
     * Initializes the plugger with the default locales and builds one action per command, with an
     * icon drawn from the command's graphical object when it provides one.
     */
    private void setMObjectPlugger(MObjectPlugger plugger) {
        MolEditor ed = getEditor();
        plugger.init(getDefaultLocales());
        ed.setMObjectPlugger(plugger);
        mObjectActions = new MAction[plugger.getCommandCount()];
        for (int i = 0; i < plugger.getCommandCount(); i++) {
            String s = plugger.getCommand(i);
	    ResourceBundle rc = plugger.getCommandPluggerRC(i);
            MAction action = new MAction(s, rc.getString(s));
            Object iconobj = plugger.getCommandIcon(i);
            if (iconobj != null && iconobj instanceof MObject) {
                // The icon object is cloned, scaled by 14.9 on all three axes and thinned for
                // polylines, then drawn at 20 by 15 pixels.
                MObject mo = (MObject) ((MObject) iconobj).clone();
                CTransform3D t = new CTransform3D();
                t.setIdentity();
                t.m22 = 14.9;
                t.m11 = 14.9;
                t.m00 = 14.9;
                mo.transform(t, 0, ed.getPainter().getRTransformRef());
                if (mo instanceof MPolyline) {
                    ((MPolyline) mo).setThickness(1.0);
                }
                action.putValue(Action.SMALL_ICON, new MolIcon(mo, 20, 15));
            }
            mObjectActions[i] = action;
        }
    }

    /**
     * Menus for plugger folders are created on demand and cached per call, so commands sharing a
     * folder share one submenu.
     */
    public void addMObjectPlugins(JMenu rootmenu) {
        CommandPlugger p = getMObjectPlugger();
        Hashtable h = new Hashtable();
        for (int i = 0; i < p.getCommandCount(); i++) {
            String cmd = p.getCommand(i);
            String folder = p.getCommandFolder(cmd);
            JMenu menu = rootmenu;
            if (!folder.equals("")) {
                menu = addFolder(p, rootmenu, h, folder);
            }
            mObjectActions[i].addTo(menu, 0);
        }
    }
    
    /**
     * The first character of a folder name is its separator; for "/a/b" the parent "/a" is created
     * first and hung on the root menu, and each menu is cached so it is built once.
     */
    private static JMenu addFolder(CommandPlugger p, JMenu rootmenu, Hashtable h, String name) {
        JMenu menu = (JMenu) h.get(name);
        if (menu == null) {
            char sep = name.charAt(0);
            int i = name.lastIndexOf(sep);
            JMenu pmenu = rootmenu;
            if (i > 0) {
                pmenu = addFolder(p, rootmenu, h, name.substring(0, i));
            }
	    ResourceBundle rc = p.getFolderPluggerRC(name);
	    pmenu.add(menu = SwingUtil.createMenu(rc, name));
            h.put(name, menu);
        }
        return menu;
    }

    
    /**
     * After default deserialization the transient members are rebuilt and any cached dialogs and
     * the more window are shown again.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        initTransient();
        sketchDnD = null;
        getDnD();
        initAbbrevGroups();
        initUsrTemplates();
        if (rlogicDialog != null) {
            rlogicDialog.callback("show", sketchCanvas.getMol());
        }
        if (groupCreationDialogHandler != null) {
            groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
        }
        if (attachDataDialogHandler != null) {
            attachDataDialogHandler.callback("show", sketchCanvas.getMol());
        }
        if (moreWindow != null && isMoreVisible()) {
            moreWindow.callback("show", null);
        }
    }

    /*
    debug methods
    */

    private static long total = 0;
    /**
     * Counters read by the static accessors below; total counts constructed instances.
     */
    private static long live = 0;
    public static long getTotalInstanceNumber() {
        return total;
    }
    public static long getLiveInstanceNumber() {
        return live;
    }
    /**
     * Decrements the live count and, with debugging on, prints which instance was finalized.
     */
    protected void finalize() throws Throwable {
        live--;
        if (getDebug() != 0) {
            System.err.println("SketchPanel#" + hashCode() + " died");
        }
        super.finalize();
    }

    /**
     * My-templates are allowed only outside an untrusted environment.
     */
    public boolean isMyTemplatesEnabled() {
        return !Environment.UNTRUSTED;
    }
    
    /**
     * Calculates and sets the new scrolling positions to fit the page width.
     * @param ps PageSettings of the document.
     */
    private void fitPageWidth(PageSettings ps) {
        // Multiplies the scale by the width fit factor, then scrolls so the selected page's left
        // edge sits 2 pixels in and its vertical position stays where it was before scaling.
        MolEditor med = getEditor();
        
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scroll((int)Math.ceil(upperLeft.x - 2), 
               (int)Math.ceil(upperLeft.y - oldUpperLeft.y));
    }
    
    /**
     * Calculates and sets the new scrolling positions to fit the page height.
     * @param ps PageSettings of the document.
     */
    private void fitPageHeight(PageSettings ps) {
        // Like fitPageWidth but fits height: the top edge ends 2 pixels in and the horizontal
        // position is kept.
        MolEditor med = getEditor();
        
        DPoint3 oldUpperLeft = med.getSelectedMultipageCell();
        double m = med.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * m);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        scroll((int)Math.ceil(upperLeft.x - oldUpperLeft.x), 
               (int)Math.ceil(upperLeft.y - 2));
    }

    /**
     * Scrolls so the selected page cell is centred; with an 800-pixel canvas and a 600-pixel cell
     * the left margin is 100.
     */
    public void centraliseSelectedPage(PageSettings ps) {
        MolEditor med = getEditor();
        
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        scroll((int)Math.ceil(upperLeft.x - ((canvasSize.width - d.width) / 2)), 
               (int)Math.ceil(upperLeft.y - ((canvasSize.height - d.height) / 2)));
    }

    
    /**
     * Calculates and sets the new scrolling positions to fit the whole page.
     * @param ps PageSettings of the document.
     */
    private void fitPage(PageSettings ps) {
        // Uses the smaller of the height and width factors; the limiting direction gets a 2-pixel
        // margin and the other is centred.
        MolEditor med = getEditor();
        
        int selectedPage = ps.getSelectedPage();
        Dimension canvasSize = sketchCanvas.getSize();
        double m1 = med.getHeightFitScale(canvasSize);
        double m2 = med.getWidthFitScale(canvasSize);
        double m = Math.min(m1, m2);
        setScale(getScale() * m);
        ps.setSelectedPage(selectedPage);
        DPoint3 upperLeft = med.getSelectedMultipageCell();
        Dimension d = med.getMultipageCellBounds();
        if (m == m1) {
            scroll((int)Math.ceil(upperLeft.x - ((canvasSize.width - d.width) / 2)), 
                   (int)Math.ceil(upperLeft.y - 2));
        }
        else {
            scroll((int)Math.ceil(upperLeft.x - 2), 
                   (int)Math.ceil(upperLeft.y - ((canvasSize.height - d.height) / 2)));
        }
    }

    /**
     * Selects previous page.
     * @param ps PageSettings of the document.
     */
    private void previousPage(PageSettings ps) {
        // The page index is clamped at 0.
        int previousPage = ps.getSelectedPage() - 1;
        if (previousPage >= 0) {
            ps.setSelectedPage(previousPage);
        }
        else {
            ps.setSelectedPage(0);
        }
        centraliseSelectedPage(ps);
        
        sketchCanvas.repaint();
        theStatusBar.update();
    }

    /**
     * Selects next page.
     * @param ps PageSettings of the document.
     */
    private void nextPage(PageSettings ps) {
        int nextPage = ps.getSelectedPage() + 1;
        // Pages are numbered in a grid, so with 2 columns and 3 rows the last index is 5 and
        // higher requests are clamped there.
        int lastPage = ps.getColumnCount() * ps.getRowCount() - 1;
        if (nextPage <= lastPage) {
            ps.setSelectedPage(nextPage);
        }
        else {
            ps.setSelectedPage(lastPage);
        }
        centraliseSelectedPage(ps);
        
        sketchCanvas.repaint();
        theStatusBar.update();
    }

    /**
     * Selects first page.
     * @param ps PageSettings of the document.
     */
    private void firstPage(PageSettings ps) {
        ps.setSelectedPage(0);
        centraliseSelectedPage(ps);
        
        sketchCanvas.repaint();
        theStatusBar.update();
    }

    /**
     * Selects last page.
     * @param ps PageSettings of the document.
     */
    private void lastPage(PageSettings ps) {
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        centraliseSelectedPage(ps);
        
        sketchCanvas.repaint();
        theStatusBar.update();
    }

    /**
     * Goes to the page whose number is given in the status bar.
     */
    public void doGoToPage() {
        // The field holds a 1-based page number; text that is not a number counts as 0 and leads
        // to the error dialog, and the current page is centred either way.
        PageSettings ps = getEditor().getDocument().getPageSettings();
        int x = 0;
        try {
            x = Integer.valueOf(theStatusBar.getSelectedPageField().getText()).intValue();
        }
        catch (NumberFormatException ex) {}
        
        if (x > 0 && x <= ps.getColumnCount() * ps.getRowCount()) {
            ps.setSelectedPage(x - 1);
        }
        else {
            PagesActions.showErrorMessageDialog(sketchCanvas);
        }
        centraliseSelectedPage(ps);
        
        sketchCanvas.repaint();
        theStatusBar.update();
    }

    public void doAddMulticenter() {
        MolEditor med = getEditor();
        if(med != null) {
            med.createMulticenter();
        }
        sketchCanvas.repaint();
    }

    public void doCreateMarkush() {
        MolEditor med = getEditor();
        if(med != null) {
            med.addMarkushBond();
        }
        sketchCanvas.repaint();
    }

    /**
     * A type 1 SketchChangeEvent announces page changes.
     */
    public void updatePagesMenu() {
        fireChangeEvent(new SketchChangeEvent(this, 1));
    }

    /**
     * Runs on the thread started by doPrint; the print module gets the drawing settings and the
     * document, and the hourglass ends before printing starts.
     */
    public void startPrint() {
        CallbackIface mm = (CallbackIface) MarvinModule.load("common.swing.Print", this);
        if (mm != null) {
            mm.callback("setAtomSize", new Double(getUserSettings().getAtomSize()));
            mm.callback("setBondSpacing", new Double(getBondSpacing()));
            mm.callback("setDispopts", new Integer(painterCommon.getDispopts()));
            MolEditor medit = getEditor();
            mm.callback("setDocument", medit.getDocument());
            endHourglass();
            mm.callback("print", this);
        }
    }

    /**
     * The new scale is the old panel scale times the ratio of the painter's scale after and before
     * fitting, then the view scrolls to the returned bounds; an empty selection does nothing.
     */
    public void fitFragment(boolean selection, MoleculeGraph[] molg, int id) {
        MolEditor med = getEditor();
        double oldScale = med.getPainter().getScale();
        Dimension canvasSize = sketchCanvas.getSize();
        if (med != null) {
            Rectangle bounds;
            if (selection) {
                MoleculeGraph[] mg = new MoleculeGraph[1];
                mg[0] = med.getSelectionMolecule();
                if (mg[0].isEmpty()) {
                    return;
                }
                bounds = med.getPainter().fitFragment(selection, mg, id, canvasSize);
                setScale(med.getPainter().getScale() / oldScale * getScale());
            }
            else {
                bounds  = med.getPainter().fitFragment(selection, molg, id, canvasSize);
                setScale(med.getPainter().getScale() / oldScale * getScale());
            }
            scroll(bounds.x, bounds.y);
        }
    }
    
    /**
     * Creates a SketchMode object with the given Molecule and associates it with
     * the editor.
     * @param m The Molecule.
     * @return The SketchMode object.
     */
    public SketchMode createSM(Molecule m) {
        // The mode is applied without centring or rescaling and with palette buttons released.
        SketchMode sm = getEditor().createSM(m, true, this);
        setSketchMode(sm, false, false, false, true);
        return sm;
    }
    
    /**
     * With global GUI properties present, the current background is stored as the default for the
     * current dimension.
     */
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        super.setGlobalGUIProperties(gp);
        if (globalGUIProperties != null) {
            if (getCleanDim() == 2) {
                userSettings.setSketchMolbg2d(getMolbg());
            }
            else {
                userSettings.setSketchMolbg3d(getMolbg());
            }
        }
    }


    boolean hasMenuBar() {
        return hasmenubar;
    }

    public JMenuBar getCurrentMenuBar() {
        return hasmenubar ? currentSketcherMenuBar : null;
    }

    public void updateStatusBar() {
        theStatusBar.update();
    }
 
    private void setCurrentMenubarEnabled(boolean enabled){
        if(currentSketcherMenuBar==null) return;
        currentSketcherMenuBar.setEnabled(enabled);
        int n= currentSketcherMenuBar.getMenuCount();
        for (int i = 0; i < n; i++) {
            currentSketcherMenuBar.getMenu(i).setEnabled(enabled);
        }
    }
    
    /**
     * Enables or disables the canvas, scrollbars, menus, every toolbar, each palette button, the
     * template toolbar's floating and the status bar together.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        sketchCanvas.setEnabled(enabled);
        if(hscrollbar!=null) hscrollbar.setEnabled(enabled);
        if(vscrollbar!=null) vscrollbar.setEnabled(enabled);

        setCurrentMenubarEnabled(enabled);
    
        String[] ids = dockPane.getToolBarNames();
        for (int i = 0; i < ids.length; i++) {
            guiModule.getToolBarController(ids[i]).setEnabled(enabled);
        }
        
        for (int i = 0; i < sketchButtons.size(); i++) {
            ((TemplateButton)sketchButtons.get(i)).setEnabled(enabled);
        }
        templateHandler.getTemplateToolBar().setFloatable(enabled);
        theStatusBar.setEnabled(enabled);       
    }
    
    /**
     * Sets the length of the name box to the width of the canvas independently from the scale.
     */
    private void updateNameBox() {
        // Name boxes get the canvas width in model units, divided by the scale over 1.54; a
        // 560-pixel canvas at scale 28 gives 30.8.
        Molecule mol = getMol();
        MDocument doc = mol.getDocument();
        if (doc != null) {
            for (int i = doc.getObjectCount() - 1; i >= 0; i--) {
                if (doc.getObject(i) instanceof MNameTextBox) {
                    MNameTextBox textBox = (MNameTextBox) doc.getObject(i);
                    textBox.setPreferredWidth(sketchCanvas.getWidth() / (getEditor().getPainter().getScale() / 1.54));
                }
            }
        }
    }

    /**
     * Starts drawing with the given Molecule at the pointer position.
     * @param mol The Molecule.
     */
    public void useRecent(Molecule mol) {
        // If no palette button takes the mode, it is set on the canvas directly without releasing
        // the buttons.
        mol.moveTo(getEditor().getPointerPos());
        SketchMode sm = getEditor().createSM(mol, false, this);
        if (!pressButton(sm, false)) {
            getCanvas().setSketchMode(sm, false);
        }
        requestKeyboardFocus();
    }
    
    /**
     * Falls back to a new rectangle selector when no selector has been used yet.
     */
    private SketchMode getLastSelectSM() {
        if (lastSelectSM == null) {
            lastSelectSM = createDefaultSelectSM();
        }
        return lastSelectSM;
    }
    
    public void useDefaultSelectionMode() {
        if (lastSelectSM != null) {
            sketchCanvas.setSketchMode(lastSelectSM, true);
        }
    }
    
    private RectangleSelectSM createDefaultSelectSM() {
        return new RectangleSelectSM(getEditor());
    }

    public void showCustomizeDialog() {
        showConfigurationDialog("showCustomizeDialog");
    }
    
    /**
     * Binds the pointed object, any S-group and data S-group, and a selection document to the
     * context, then picks the object, atom, bond or edit popup; the reaction arrow gets no popup.
     */
    JPopupMenu showPopup(MouseEvent e) {
        PointedObject po = getEditor().getObjectForPopup();
        SimpleContext context= new SimpleContext();
        if (po != null) {
            context.bind(po.getContainedObject());
        }
        SgroupPO sgroupPo = getEditor().getSgroupPO();
        if (sgroupPo != null) {
            context.bind(Sgroup.class, sgroupPo.getContainedObject());
        }
        DataSgroup dataSgroup = getEditor().getCurrentDataSgroup();
        if (dataSgroup != null) {
            context.bind(DataSgroup.class, dataSgroup);
        }
        context.bind(MSelectionDocument.class, getSelectionDocument());
        if (po instanceof MObjectPO) {
            if (!isReactionArrow(((MObjectPO) po).getMObject())) {
                return guiModule.showPopup("object", context, e);
            } else {
                return null;
            }
        } else if (po instanceof AtomPO) {
            return guiModule.showPopup("atom", context, e);
        } else if (po instanceof BondPO) {
            return guiModule.showPopup("bond", context, e);
        } else {
            return guiModule.showPopup("edit",context, e);
        }
    }
    
    /**
     * Without a selection a temporary selection document is built from the pointed object: a
     * graphic object itself, a bond with both its atoms, a single atom, or every atom of an
     * S-group.
     */
    private MSelectionDocument getSelectionDocument() {
        if (getEditor().hasSelection()) {
            return getEditor().getSelectionDocument();
        } else {
            MSelectionDocument document = new MSelectionDocument(new SelectionMolecule());
            PointedObject po = getEditor().getObjectForPopup();
            if (po == null) {
                return document;
            }
            Object o = po.getContainedObject();
            if (o instanceof MObject) {
                document.addObject((MObject) o);
            } else if (o instanceof MolBond) {
                MolBond bond = (MolBond) o;
                document.getMainMoleculeGraph().add(bond.getNode1());
                document.getMainMoleculeGraph().add(bond.getNode2());
                document.getMainMoleculeGraph().add(bond);
            } else if (o instanceof MolAtom) {
                document.getMainMoleculeGraph().add((MolAtom) o);
            } else if (o instanceof Sgroup) {
                Sgroup sgroup = (Sgroup) o;
                MolAtom[] atoms = sgroup.getAtomArray();
                for (int i = 0; i < atoms.length; i++) {
                    document.getMainMoleculeGraph().add(atoms[i]);
                }
            }
            return document;
        }
    }

    /**
     * An R-group molecule is unwrapped to its root before checking whether the object is the
     * reaction's arrow.
     */
    private boolean isReactionArrow(MObject o) {
        MoleculeGraph molg = getEditor().getMol();
        if (molg instanceof RgMolecule) {
            molg = ((RgMolecule) molg).getRoot();
        }
        return (
            molg instanceof RxnMolecule
            && o instanceof MPolyline
            && o == ((RxnMolecule) molg).getItsArrow());
    }

    /**
     * The stored flag already includes read and write permission, and the reported value also
     * needs both URLs to be unset.
     */
    public void setPersonalizationEnbaled(boolean b) {
        boolean oldValue = isPersonalizationEnabled();
        personalizationEnabled = b && isWriteEnabled() && isReadEnabled();
        firePropertyChange("personalizationEnabled", oldValue, isPersonalizationEnabled());
    }
    
    public boolean isPersonalizationEnabled() {
        return personalizationEnabled
                && isWriteEnabled()
                && isReadEnabled()
                && shortcutURL == null
                && configurationURL == null;
    }

    /**
     * Loads configuration only once: personal settings from the customization directory when
     * personalization is on, otherwise the configured URLs when either is set.
     */
    private void loadPersonalization() {
        if (getGUIModule().isConfigurationLoaded()) {
            return;
        }
        try {
            if (isPersonalizationEnabled()) {
                guiModule.setPersonalizationDirectory(customizationDirectory);
                guiModule.loadPersonalisation();
            } else {
                if (configurationURL != null || shortcutURL != null) {
                    guiModule.loadPersonalisation(configurationURL, shortcutURL);
                }
            }
        } catch(IOException e) {
            getErrorDisplay().error("Missing or invalid configuration file!", e);
        }
    }
    
    /**
     * Writes personal settings only while personalization is enabled; errors are reported, not
     * thrown.
     */
    private void savePersonalisation() {
        if (!isPersonalizationEnabled()) {
            return;
        }
        try {
            guiModule.writePersonalisation();
        } catch(IOException e) {
            getErrorDisplay().error("Error saving personalisation!", e);
        }
    }
    
    /**
     * Creates the module once under the instance lock; a configuration error becomes a
     * RuntimeException, and registry changes refresh the menu bar on the event dispatch thread.
     */
    public synchronized GUIModule getGUIModule() {
        if (guiModule == null) {
            try {
                guiModule = new SketchGUIModule(this);
                guiModule.setUseLazyMenus(lazyMenus);
            } catch (ConfigurationException e) {
                throw new RuntimeException("Error loading GUI configuration!", e);
            } 
            guiModule.addPropertyChangeListener("guiRegistry", 
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (hasmenubar) {
                                    currentSketcherMenuBar = guiModule.getMenuBar();
                                    fireMenuBarChanged(guiModule.getMenuBar());
                                }
                            }
                        });
                    }
                }
            );
        }
        return guiModule;
    }
    
    public void groupReactionFrags(int type) {
        getEditor().edit(MolEditor.RXN_GROUPFRAGS, type);
        sketchCanvas.reset();
    }
    
    public void groupReactionSplit(int type) {
        getEditor().edit(MolEditor.RXN_GROUPSPLIT, type);
        sketchCanvas.reset();
    }
    
    public void changeFocus2Canvas() {
        changeFocus(sketchCanvas);
    }
    
    public boolean isFocusOnCanvas() {
        return sketchCanvas.isFocusOwner();
    }

	/**
	 * The configuration dialog module receives this panel and the GUI module, then the given
	 * command; a null module does nothing.
	 */
	private void showConfigurationDialog(String command) {
        beginHourglass();
        try {
            CallbackIface f = (CallbackIface) MarvinModule.load("sketch.swing.GUIConfigurationDialog", this);
            if (f == null) {
                return;
            }
            f.callback("setComponent", this);
            f.callback("setModule", getGUIModule());
            f.callback(command, null);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
            return;
        } finally {
            endHourglass();
        }
    }
    
    public void showGUIConfigurationDialog() {
        showConfigurationDialog("showGUIConfigurationDialog");
    }

    public boolean isCloseEnabled() {
        return closeEnabled;
    }

    public void setCloseEnabled(boolean b) {
        closeEnabled = b;
    }

	public boolean isTransferButtonVisible() {
		return transferButtonVisible;
	}

	/**
	 * Fires the property change with the old and new values.
	 */
	public void setTransferButtonVisible(boolean b) {
        boolean oldValue = isTransferButtonVisible();
        transferButtonVisible = b;
        firePropertyChange("transferButtonVisible", oldValue, isTransferButtonVisible());
	}
}
