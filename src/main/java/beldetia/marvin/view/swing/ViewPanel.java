/*
 * Displays molecule documents in a grid of cells and backs the viewer's menus, toolbar buttons and
 * scripting callbacks. A cell is addressed by an absolute index icell = irec * nm + im, where nm
 * is the view handler's molecules per record, and operations map that index back to a record and
 * slot before they reach the view handler, which owns the document storage, canvases and painters.
 * molInit reads the panel parameters and builds or reuses that handler, and the first
 * startstop(false) afterwards starts loaders for the pending molecule strings. Finished loads
 * return through molLoaderFinished and molLoaded into updateRecord, which refreshes painters,
 * selections, centers and animation for one record. Commands such as copy, clean and sketch act on
 * the selected cell, or on cell 0 when nothing is selected and exactly one cell exists, while
 * saving runs as steps on the handler's scheduler and animation, sketching and scripts go to
 * modules loaded by name on first use.
 */
package beldetia.marvin.view.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.Licensable;
import beldetia.marvin.common.AtomSelectionHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.common.swing.action.ViewRecentFileActions;
import beldetia.marvin.common.swing.modules.MessagePanel;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.prop.MMoleculeProp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A Marvin Java Bean which can display a molecule file in SMILES, MDL or PDB
 * format.
 */


public class ViewPanel extends MolPanel implements MouseListener {

    /** SUID value. */
    private static final long serialVersionUID = 802342314015862847L;
    
    /**
     * Table handed unchanged to the MolPanel constructor; this class reads it nowhere else.
     */
    private static int[] MM_MAP = new int[] { 0, 1, 3, 2, 4 };

    /**
     * Bundle looked up under this class's name; the animation and print submenus take their labels
     * from it.
     */
    static final ResourceBundle RESOURCES = getResourceBundle(ViewPanel.class.getName());

    /**
     * Window given to the second constructor; molInit passes it to viewHandler.init together with
     * the panel.
     */
    private Window molFrame0 = null;

    private ViewActions viewActions;
    /**
     * Nine keyboard navigation actions built in initActions; their commands come back through
     * actionPerformed and are forwarded to viewHandler.keyPressed. The array must exist before
     * addActionListenerToMyActions runs, so the constructor creates it first.
     */
    private MAction[] navigationActions;
    /**
     * Pending molecule strings indexed by record, sized to the record count in initMolArrays and
     * filled through setMolString and setScript. The first startstop(false) after molInit starts a
     * loader for each non-null entry and then drops the array.
     */
    String[] molStrings = null;
    /**
     * Value of the "mol" parameter, read in initMolArrays; startstop loads it with id -1, and
     * molLoaderFinished spreads such loads over the empty records.
     */
    private String molString = null;
    /**
     * Script vectors indexed by record; a non-null entry tells startstop to load that record's
     * string as a script, and molLoaderFinished stores the parsed script here before running it.
     */
    private Vector[] rasmolScripts = null;

    /**
     * Per-cell atom selections indexed by absolute cell index; selectAtom creates and grows the
     * array, and doSelect reapplies an entry to its document whenever a record is refreshed.
     */
    private AtomSelectionHandler[] moleculeSelections = null;
    /**
     * One script module per record, created on demand in execScript and kept for later runs on the
     * same record.
     */
    private MarvinModule[] rasmolScripters = null;

    /**
     * Module loaded by name in molInit and reset to null by destroy. Most methods delegate to it
     * without a check, so they may only run between molInit and destroy; the ones that can run
     * earlier test for null.
     */
    private ViewHandler viewHandler = null;

    /**
     * Font used when getFieldFont is asked with a null key.
     */
    private Font defaultFieldFont = null;
    /**
     * Per-key field fonts, created on the first non-null font given to setFieldFont.
     */
    private Map<String, Font> fieldFontMap = null;
    
    /**
     * Reset to 26.4 by each molInit and overridable by the "winScale|mag" parameter.
     */
    private double winScale = 0.0;
    private int borderWidth = 0;
    private Color borderColor = null;
    /**
     * Negative until set; getTabScale(int) falls back to a per-cell best value while this is not
     * positive.
     */
    private double tabScale = -1;
    /**
     * Read and written only through its accessor pair and the "autoTabScale" parameter in this
     * class.
     */
    private boolean autoTabScale = false;
    /**
     * When true, the next getTabScale call that does not return early recomputes the value from
     * every record once and clears the flag.
     */
    private boolean tabScaleCalcNeeded = false;


    /**
     * Cleared by each molInit before the "animSync" parameter is read, so a re-initialised panel
     * does not keep an earlier setting.
     */
    private boolean animSynchronized;

    // set in molInit(), cleared after the first load in startstop():
    private boolean startLoad;

    private int rows; // number of document space rows
    private int cols; // --- " ---- colums
    
    /**
     * Animation module loaded on first use by getAnimator. Methods that read the field directly
     * treat null as "nothing is animated" instead of loading it.
     */
    private MarvinModule animator = null;

    /**
     * Read by isSelectable; setSelectable also clears the current selection when turned off.
     */
    boolean selectable = true;
    /**
     * Editing level as documented at getEditable; a value above 0 enables the edit-structure
     * action and only level 2 lets a double click open the sketcher.
     */
    private int editable = 0;
    private boolean importEnabled = true;
    
    /**
     * Bridge to the sketcher module, loaded once by launchSketcher; it receives the show, remove,
     * close, destroy and stop notifications and is dropped again by destroySketcher and destroy.
     */
    private CallbackIface skbridge = null;

    /**
     * Absolute index of the selected cell, or -1 for none; written only by setSelectedCellIndex,
     * setSelectable and molInit.
     */
    private int selected;
    /**
     * Mirrored to the view handler by setDetachable; openViewer refuses to detach a cell while it
     * is false.
     */
    private boolean detachable = true;

    
    /**
     * Guards tabScale and its recalculation. Being transient it is recreated by initTransient both
     * in the constructor and after deserialization.
     */
    transient Object tabScaleLock;
    /**
     * Number of getBestTabScale(MProgressMonitor) calls currently running; while it is non-zero,
     * getTabScale(true) returns the stored value without waiting for the lock.
     */
    private int tabScaleCalcInProgress = 0;

    private boolean ctrlKeyPress = false;
    private boolean shiftKeyPress = false;

    /**
     * Changed only through setDraggable, which fires a property change when the value differs.
     */
    private boolean draggable = true;
    
    /**
     * Per-cell background colors taken from the "molbg" parameter; getMolbg(dim, icell) consults
     * it before the panel-wide background.
     */
    private Map<Integer, Color> molbgMap;
    
    /**
     * Created lazily by getSketchMoleculeProvider and handed to the sketcher bridge when it is
     * first initialised.
     */
    private MoleculeProvider sketchMoleculeProvider;
    

    /**
    * Creates a view panel with the given parent component.
    */
    public ViewPanel(Component parent, int dim, UserSettings settings) {
        // The superclass is given the mapping table and no extra argument before any of the
        // panel's own state is set up.
        super(parent, dim, settings, MM_MAP, null);
        // importEnabled is still true here, so paste starts enabled; molInit changes it when the
        // "importEnabled" parameter is present.
        getCommonActions().getPasteAction().setEnabled(importEnabled);
        // total counts every construction and live counts instances not yet finalized; finalize
        // decrements live.
        total++;
        live++;
        allowKeyListener(this, this);
        // For 3D panels the display-option bits under mask 0x38 are replaced by 0x18 before the
        // actions are created.
        if (dim == 3)
            setDispopts((getDispopts() & ~0x38) | 0x18, false, true);
        // The order matters: initActions creates navigationActions, which
        // addActionListenerToMyActions then iterates, and initTransient creates tabScaleLock
        // before anything can touch tabScale.
        initActions();
        initTransient();
        addActionListenerToMyActions(this);
        // The first navigation-mode cursor becomes the standard move cursor.
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }
    
    public ViewPanel(Window f, MolPanel parentp, int dim, Properties props) {
        // Everything else is set up by the main constructor; the properties are applied before
        // detaching is turned off and the window is remembered for molInit.
        this(parentp, dim, null);
        setProperties(props);
        setDetachable(false);
        this.molFrame0 = f;
    }


    public String getAppletInfo() {
        // Joins the program name with the version in mver.
        return "MarvinView " + mver + ", (C) 1998-2009 BeldeTia Ltd.";
    }
    
    public String getProgName() {
        return "MarvinView";
    }


    public String getAboutPath() {
        return "";
    }

    public String getHelpSetLocation() {
        return "help/view_set.hs";
    }
    
    protected String getHelpPropertyName() {
        return "viewHelp";
    }
    
    protected String getQuickHelpPropertyName() {
        return "viewQuickHelp";
    }

    
    protected void molInit() throws Throwable {
        // Rebuilds the panel from its parameters: components and action groups are cleared, the
        // superclass initialises, defaults are reset, each known parameter is parsed, and the view
        // handler is created or reused before the cells are laid out. A malformed number in any
        // parameter throws out of this method.
        removeAll();
        cleanupActionGroups();
        super.molInit();
        
        // An animator kept from an earlier initialisation is told to reinitialise before the new
        // parameters are read.
        if (animator != null) {
            animator.modfunc("init");
        }

        // Defaults restored on every initialisation: no document-space rows, one column, no
        // selection and a scale of 26.4.
        rows = 0;
        cols = 1;
        selected = -1;
        winScale = 26.4;
        
        String s;
        // The value must start with '#'. Text up to the first comma is discarded, then each
        // comma-separated "cell:color" pair is stored; for "#ffffff,0:#ff0000,3:#00ff00" cell 0
        // gets #ff0000 and cell 3 gets #00ff00, while pairs without ':' are skipped.
        if ((s = getParameter("molbg")) != null && s.length() != 0
                && s.charAt(0) == '#') {
            int i = s.indexOf(',');
            if (i >= 0)
                s = s.substring(i + 1);
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String def = st.nextToken();
                i = def.indexOf(':');
                if (i < 0)
                    continue;
                // A non-numeric cell index throws NumberFormatException out of molInit.
                int icell = Integer.parseInt(def.substring(0, i));
                Color bg = Color.decode(def.substring(i + 1));
                if (molbgMap == null)
                    molbgMap = new HashMap<Integer, Color>();
                molbgMap.put(new Integer(icell), bg);
            }
        }
        if ((s = getParameter("winScale|mag")) != null)
            winScale = Double.valueOf(s);
        
        if ((s = getParameter("tabScale")) != null)
            tabScale = Double.valueOf(s);
        if ((s = getParameter("autoTabScale")) != null)
            autoTabScale = isTrue(s); 

        if ((s = getParameter("rows")) != null)
            rows = Integer.parseInt(s);
        if ((s = getParameter("cols")) != null)
            cols = Integer.parseInt(s);
        // setBorderWidth checks for a missing handler, so it can run here before the handler is
        // built below.
        if ((s = getParameter("border")) != null)
            setBorderWidth(Integer.parseInt(s)); 
        // Only '#'-prefixed values are decoded; anything else leaves the border color unset, and
        // getBorderColor then derives one from the background.
        if ((s = getParameter("borderColor")) != null && s.length() != 0
                && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setBorderColor(c);
        }

        if ((s = getParameter("selectable")) != null)
            this.selectable = Boolean.valueOf(s).booleanValue();
        // setEditable also switches the edit-structure action on for levels above 0.
        if ((s = getParameter("editable")) != null)
            setEditable(Integer.parseInt(s)); 
        if ((s = getParameter("importEnabled")) != null) {
            this.importEnabled = Boolean.valueOf(s).booleanValue();
            // The paste action follows the parameter immediately, since it was enabled
            // unconditionally in the constructor.
            getCommonActions().getPasteAction().setEnabled(importEnabled);
        }
        if ((s = getParameter("draggable")) != null) {
            setDraggable(Boolean.valueOf(s).booleanValue());
        }

        if ((s = getParameter("selectedIndex")) != null)
            setSelectedCellIndex(Integer.parseInt(s));

        
        this.animSynchronized = false;
        if ((s = getParameter("animSync")) != null)
            this.animSynchronized = Boolean.valueOf(s).booleanValue();

        if ((s = getParameter("background|bgcolor")) != null && s.length() != 0
                && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setBackground(c);
        }

        // The transfer button is made visible when the parameter is absent.
        if (getParameter("transferButtonVisible") == null)
            changeProperty("transferButtonVisible", "true");
        
        // Without the parameter the default carbon visibility is applied, so a previous setting
        // does not survive a re-initialisation.
        if ((s = getParameter("viewCarbonVisibility")) != null) {
            setViewCarbonVisibility(s);
        } else {
            setViewCarbonVisibility(getDefaultCarbonVisibility());
        }
        
        // Default help urls relative to the applet code base
        if (applet != null) {
            // Help pages are resolved against the applet's code base only when running as an
            // applet.
            URL base = applet.getCodeBase();
            defaultHelpURL = new URL(base, "help/view/view-index.html");
            defaultQuickHelpURL = new URL(base, "help/view/view.html");
        }

        // The "viewHandler" value has the form name or name:args, split at the first ':';
        // "GridBagView:x" loads class view.swing.GridBagView with args "x". Without the parameter
        // GridBagView is used with null args.
        String vhname = null, args = null;
        s = null;
        if ((vhname = getParameter("viewHandler")) != null) {
            int i = vhname.indexOf(':');
            if (i >= 0) {
                args = vhname.substring(i + 1);
                s = vhname.substring(0, i);
            } else {
                s = vhname;
            }
        } else
            s = "GridBagView";
        boolean createvh = true;
        MDocStorage docStorage = null;
        SequentialScheduler scheduler = null;
        int endRecordIndex = Integer.MAX_VALUE;
        // An existing handler hands over its storage, scheduler and end record index and is then
        // destructed. A new handler is built only when the parameter names a different
        // name-and-args string; otherwise the destructed handler is reinitialised below.
        if (viewHandler != null) {
            docStorage = viewHandler.getStorage();
            RecordFetcher oldrf = viewHandler.getRecordFetcher();
            scheduler = oldrf.getScheduler();
            endRecordIndex = oldrf.getEndRecordIndex();
            viewHandler.destruct();
            createvh = vhname != null && !vhname.equals(viewHandler.getNameAndArgs());
        }
        if (createvh) {
            // A new handler with nothing carried over gets an empty storage of size 0.
            if (docStorage == null)
                docStorage = new MDocStorage(0);
            // The handler class is found reflectively and must have a constructor taking (String,
            // MDocStorage, SequentialScheduler, int).
            viewHandler = (ViewHandler) MarvinModule.load(
                    "view.swing."+s, 
                    new Class[] { String.class, MDocStorage.class, 
                            SequentialScheduler.class, int.class }, 
                    new Object[] { args, docStorage, scheduler, new Integer(endRecordIndex) }, this);
        }
        // Binds the handler, new or reused, to this panel and the window from the second
        // constructor.
        viewHandler.init(this, molFrame0);
        // Arms the one-time load in startstop; the pending strings are loaded at the next start
        // rather than here.
        this.startLoad = true;
        if ((s = getParameter("detachable")) != null)
            setDetachable(Boolean.valueOf(s).booleanValue());

        // With a true "listenmouseevent" the applet itself becomes a mouse listener of cell 0's
        // canvas.
        if ((s = getParameter("listenmouseevent")) != null && applet != null
                && isTrue(s))                
            getCanvas(0).addMouseListener((MouseListener) applet);

        int nrec = viewHandler.getNumRecords();
        // "spin" applies to every cell through index -1; "spinN" and "scriptN" target record N and
        // are applied afterwards.
        if ((s = getParameter("spin")) != null) {
            double[] spin = readSpin(s);
            setSpin(-1, spin);
        }

        if (nrec > 0) {
            for (int i = 0; i < nrec; ++i) {
                if ((s = getParameter("spin" + i)) != null) {
                    double[] spin = readSpin(s);
                    setSpin(i, spin);
                }
                if ((s = getParameter("script" + i)) != null)
                    setScript(i, s);
            }
            // The plain "script" parameter is used for record 0 only when no "script0" already set
            // a script there.
            if ((this.rasmolScripts == null || this.rasmolScripts[0] == null)
                    && (s = getParameter("script")) != null)
                setScript(0, s);
        }
        
        // Only an exception whose message is "512" is reported; in both cases initialisation stops
        // here, skipping the display-option notification and the save menu update.
        try {
            visibleCells(true);
        } catch (ArrayIndexOutOfBoundsException ex) {
            if (ex.getMessage().equals("512")) {
                getErrorDisplay().error(
                        "Cannot display molecule cell(s) "
                                + "due to a limitation in the Java class library.\n"
                                + "The number of cells or data fields "
                                + "is probably too large for the GridBagLayout class to handle.\n",
                        ex);
            }
            return; 
        }
        fireDispoptsChange(0);
        updateSaveAsMenu();
    }

    protected void checkReadEnableActions(boolean v) {
    }

    public void initMolArrays(int nrec, int nm) {
        // Reads the "mol" parameter and sizes the pending string array to nrec. Selections,
        // scripts and scripters from a previous load are dropped; nm is not used.
        this.molString = getParameter("mol");
        this.molStrings = new String[nrec];
        this.moleculeSelections = null;
        this.rasmolScripts = null;
        this.rasmolScripters = null;
    }
    
    public void setAtomAndBondSets(int i) {
        // Reads selectionN, then the atom sets setN.K or atomSetN.K and the bond sets bondSetN.K
        // for K from 0 to 63; record 2, set 5 is read from "set2.5" or "atomSet2.5".
        MDocStorage ds = viewHandler.getStorage();
        String s;
        if ((s = getParameter("selection" + i)) != null)
            ds.setSelectedAtoms(i, null, s);
        for (int setSeq = 0; setSeq <= 63; ++setSeq) {
            String ss = String.valueOf(i) + "." + setSeq;
            if ((s = getParameter("set" + ss + "|atomSet" + ss)) != null)
                ds.setAtomSetSeq(i, null, s, setSeq);
        }
        for (int setSeq = 0; setSeq <= 63; ++setSeq) {
            String ss = String.valueOf(i) + "." + setSeq;
            if ((s = getParameter("bondSet" + ss)) != null)
                ds.setBondSetSeq(i, null, s, setSeq);
        }
    }

    public void startstop(boolean stopped) {
        // Local copies are taken before the fields are cleared, so the loads below use the strings
        // pending at this moment.
        String[] mstrs = molStrings;
        String mstr = molString;
        Vector[] scripts = rasmolScripts;

        // Runs once per molInit: only on a start, only while startLoad is set and only when
        // strings are pending.
        if (startLoad && !stopped && mstrs != null) {
            molStrings = null;
            molString = null;
            // The record count becomes the array length when the array is longer than the current
            // count or holds any string; three null strings against five records leave the count
            // unchanged.
            if (mstrs.length > viewHandler.getNumRecords() || !isEmpty(mstrs))
                viewHandler.setNumRecords(mstrs.length);

            // With a "mol" string the storage is filled with null records and every record gets
            // its atom and bond sets before loading starts.
            if (mstr != null) {
                MDocStorage ds = viewHandler.getStorage();
                ds.fillWithNulls();
                for (int i = 0; i < ds.getSize(); ++i)
                    setAtomAndBondSets(i);
            }
            for (int i = 0; i < mstrs.length; ++i) {
                // A record with a script vector is loaded in script mode, which molLoaderFinished
                // handles separately.
                boolean isScript = (scripts != null && scripts[i] != null);
                if (mstrs[i] != null)
                    startLoader(mstrs[i], null, i, isScript);
            }
            // The "mol" string is loaded with id -1, which molLoaderFinished spreads over records
            // that still have no document.
            if (mstr != null)
                startLoader(mstr, null, -1, scripts != null
                        && scripts.length != 0 && scripts[0] != null);

            // Cleared so later start and stop calls do not reload the strings.
            startLoad = false;
        }

        super.startstop(stopped);

        // The sketcher bridge, when loaded, is told whether the panel is stopped.
        if (skbridge != null)
            skbridge.callback("setStopped", stopped ? Boolean.TRUE
                    : Boolean.FALSE);

        if (stopped)
            jscripter = null;
    }

    private static boolean isEmpty(String[] mstrs) {
        // Returns true for a zero-length array as well as for one holding only nulls.
        boolean empty = true;
        for (int i = 0; i < mstrs.length; ++i)
            empty &= mstrs[i] == null;
        return empty;
    }

    ///////////  API  ////////////////////////////////////////////////////
    
    public boolean isDetachable() {
        return detachable;
    }


    public void setDetachable(boolean b) {
        // Needs a view handler, since the value is mirrored to it before listeners are told.
        Boolean old = detachable, val = b;

        detachable = b;
        viewHandler.setDetachable(b);

        changeListeners.firePropertyChange("detachable", old, val);
    }


    /**
     * Sets the window mode of a cell.
     */
    public void setWinmode(int mode, int icell) {
        // The handler decides how the mode applies; openViewer uses mode 1 to detach a cell.
        viewHandler.setWinmode(mode, icell);
    }


    /**
     * MouseListener implementation
     */
    public void mouseEntered(MouseEvent ev) {
    }


    public void mouseExited(MouseEvent ev) {
    }


    public void mousePressed(MouseEvent ev) {
        if (!isEnabled())
          return;
    }


    public void mouseClicked(MouseEvent ev) {
    }


    public void mouseReleased(MouseEvent ev) {
        // Disabled panels ignore releases; only releases over a MolButton are forwarded, and the
        // handler decides what the button does.
        if (!isEnabled())
            return;
        if(ev.getSource() instanceof MolButton) {
            MolButton b = (MolButton) ev.getSource();
            viewHandler.mouseReleasedOver(b);
        }
    }



    public void keyReleased(KeyEvent ev) {
    }

    public void keyPressed(KeyEvent ev) {
    }

    public void keyTyped(KeyEvent ev) {

    }


    ///////// end MouseListener interface //////////////////////////////////////
    
    public void doOpenMSpace() {
        // Any failure while opening the 3D viewer, including errors, is shown as a message instead
        // of propagating.
        try {
            openMSpace();
        } catch (Throwable th) {
            getErrorDisplay().error("Error opening MarvinSpace", th);
        }
    }
    
    public void doSource() {
        // When nothing is selected but the panel holds exactly one cell, cell 0 and its document
        // are used; this fallback recurs in most commands below.
        int icell = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
            doc = getDocument(0);
        }
        Molecule mol = (doc != null ? doc.getPrimaryMolecule() : null);
        // The source editor opens only when both a cell index and a primary molecule exist;
        // otherwise the user is asked to select a molecule.
        if (icell >= 0 && mol != null) {
            editSource(doc, icell, getPainter(icell));
        } else 
            showNoCellSelectedError();
    }

    public void doCopy() {
        // The format names "default", "smiles" and "dialog" used by the copy commands are passed
        // on to setMClipboardMol.
        doCopy("default");
    }
    
    public void doCut() {
    }
    
    public void doCopySMILES() {
        doCopy("smiles");
    }

    public void doCopyAs() {
        doCopy("dialog");
    }
    
    private void doCopy(String fmt) {
        // Copies the selected document, or the only one; when neither exists nothing happens and
        // no message is shown.
        int icell = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
            doc = getDocument(0);
        }
        
        if (doc != null) {
            beginHourglass();
            try {
                // The painter of the chosen cell travels along with the document; the hourglass
                // begun above is ended in the finally block even when the copy fails.
                setMClipboardMol(doc, viewHandler.getMolPainter(icell), fmt);
            } catch (SecurityException sex) {
                getErrorDisplay().firewallError(sex, null);
            } finally {
                endHourglass();
            }
        }
    }
    
    public void doPaste() {
        // Pastes only when a target cell exists, and does nothing when the clipboard holds no
        // molecule.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        if (icell >= 0) {
            beginHourglass();
            try {
                Molecule m = getMClipboardMol();
                if (m != null) {
                    Molecule[] mm = new Molecule[1];
                    mm[0] = m;
                    // The clipboard molecule replaces the document of the target index through
                    // molLoaded, and the paste listeners then receive its document with the same
                    // index.
                    molLoaded(mm, icell);
                    MDocument[] docs = { m.getDocument() };
                    for (int i = 0; i < pasteListeners.size(); ++i)
                        pasteListeners.get(i).mdocsPasted(docs, icell);
                }
            } catch (SecurityException sex) {
                getErrorDisplay().firewallError(sex, null);
            } finally {
                endHourglass();
            }
        }
    }

    public void doAromatize(boolean v) {
        aromatize(v);
    }

    private void aromatize(boolean arom) {
        // Cell -1 aromatizes every record and relays the cells; any other cell is mapped to its
        // record and field key. The storage puts a warning text into msg[0], which is shown after
        // the hourglass work.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        beginHourglass();
        try {
            final String[] msg = new String[1];
            MDocStorage ds = viewHandler.getStorage();
            boolean r = false;
            if (icell == -1) {
                // The aromatization method comes from the user settings for both branches.
                r = ds.aromatizeAll(arom, getUserSettings().getAromatizeMethod(), msg);
                if (r)
                    visibleCells(true);
            } else {
                final int irec = viewHandler.recordIndexFromMolCellIndex(icell);
                final String key = viewHandler.fieldKeyFromMolCellIndex(icell);
                r = ds.aromatize(irec, key, arom, getUserSettings().getAromatizeMethod(), msg);
                // The handler refreshes the cell only when it is currently visible.
                if (r && getVisibleCellIndex(icell) != -1)
                    viewHandler.setVisibleCell(icell);
            }
            if (r)
                viewHandler.repaintMolComponent(icell);
            if (msg[0] != null)
                JOptionPane.showMessageDialog(this, msg[0], "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    boolean clean0(int icell, final int dim, boolean usepm) {
        // Cleans one cell, or every record for cell -1, and returns false only when the user
        // cancels the progress dialog.
        boolean canceled = false;
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        beginHourglass();
        try {
            final String[] msg = new String[1];
            MDocStorage ds = viewHandler.getStorage();
            // Options for the given dimension come from the superclass.
            String opts = getCleanOpts(dim);
            boolean r = false;
            if (icell == -1) {
                r = ds.cleanAll(dim, opts, null, msg);
                if (r)
                    visibleCells(true);
            } else {
                final int irec = viewHandler.recordIndexFromMolCellIndex(icell);
                final String key = viewHandler.fieldKeyFromMolCellIndex(icell);
                // A progress dialog is shown only for a single-cell clean with usepm set.
                MProgressMonitor pm = (usepm 
                        ? new MDialogProgressMonitor(this, "Cleaning...")
                        : null);
                r = ds.clean(irec, key, dim, opts, pm, msg);
                // After a successful clean of a visible cell the stored center is recomputed from
                // the new coordinates before the cell is refreshed.
                if (r && getVisibleCellIndex(icell) != -1) {
                    try {
                        MDocument d = ds.getDoc(irec, key);
                        DPoint3 o = d.calcCenter();
                        execRasmolCommand("setCenter", icell, o);
                        viewHandler.setVisibleCell(icell);
                    } catch (MDocStorage.RecordUnavailableException ex) {
                        getErrorDisplay().error("Cannot clean molecule in non-existent record", ex);
                    } catch (IOException ex) {
                        getErrorDisplay().error("Cannot clean molecule in non-existent record", ex);
                    }
                }
                // The cancel state is read only in the single-cell branch, so cleaning every
                // record always counts as not canceled.
                canceled = pm != null && pm.isCanceled(); 
            }
            if (r)
                viewHandler.repaintMolComponent(icell);
            if (msg[0] != null)
                JOptionPane.showMessageDialog(this, msg[0], "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
        return !canceled;
    }
    
    public void doRegenBonds() {
        // Regenerates bonds in the selected or only cell, or tells the user to select a molecule.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        if (icell >= 0)
            regenBonds(icell);
        else 
            showNoCellSelectedError();  
    }
    
    
    public void doHydrogenize(boolean v) {
        // The flag is turned into the command string "hydrogenize" or "dehydrogenize" that
        // hydrogenize compares against.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        beginHourglass();
        String s = (v ? "hydrogenize" : "dehydrogenize");
        
        try {
            hydrogenize(s, icell);
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    public void doExpandSgroup(Object ppo) {
        doContractOrExpandSgroup(false);
    }
    
    
    public void doContractSgroup(Object ppo) {
        doContractOrExpandSgroup(true);
    }
    
    
    private void doContractOrExpandSgroup(boolean contr) {
        // Uses the selected or only cell; with neither, -1 makes the change apply to every record.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        contractOrExpandSgroups(contr, icell);
    }
    
    private void contractOrExpandSgroups(boolean contr, int icell) {
        // Same pattern as aromatize: -1 changes every record and relays cells, otherwise one
        // record field is changed and refreshed when visible.
        MDocStorage ds = viewHandler.getStorage();
        boolean r = false;
        if (icell == -1) {
            r = ds.contractOrExpandSgroupsAll(contr);
            if (r)
                visibleCells(true);
        } else {
            final int irec = viewHandler.recordIndexFromMolCellIndex(icell);
            final String key = viewHandler.fieldKeyFromMolCellIndex(icell);
            r = ds.contractOrExpandSgroups(irec, key, contr);
            if (r && getVisibleCellIndex(icell) != -1)
                viewHandler.setVisibleCell(icell);
        }
        if (r)
            viewHandler.repaintMolComponent(icell);
    }


    public void doClean(int dim) {
        // The clean itself happens in the superclass handler, which receives the dimension and the
        // chosen cell.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        cleanActionPerformed(dim, icell);
    }
    
    public void doClean2dWedgeBonds() {
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        // Unlike the other commands this reports a missing cell through the error display.
        if (icell < 0) {
            getErrorDisplay().error("No selected cell", new Exception("No selected cell"));
            return;
        }
        Molecule m = getDocument(icell).getPrimaryMolecule();
        clean2dWedgeBonds(icell, m);
    }
    

    protected void showConformers(int icell, Molecule m) {
        try{
        // The conformer module is looked up by name with a (int, Molecule, MolPanel, ErrorDisplay)
        // constructor, and modfunc(null) starts it; reflection failures go to the error display.
        MarvinModule mm = (MarvinModule)MarvinModule.load("view.swing.ShowConformers", 
                                        new Class[] { int.class, Molecule.class, 
                                                      MolPanel.class, ErrorDisplay.class }, 
                                        new Object[] { new Integer(icell), m, 
                                                      this, this.errorDisplay }, 
                                        this);
        mm.modfunc(null);
        }
        catch(ClassNotFoundException ex){
            errorDisplay.error(ex);
        }
        catch(NoSuchMethodException ex){
            errorDisplay.error(ex);
        }
        catch(InstantiationException ex){
            errorDisplay.error(ex);
        }
        catch(IllegalAccessException ex){
            errorDisplay.error(ex);
        }
        catch(InvocationTargetException ex){
            errorDisplay.error(ex);
        }
        
    }    

    public void doClean3dSelConf() {
        MDocument d;
        Molecule m;

        // Warns instead of failing when there is no cell or the cell has no primary molecule.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        if (icell < 0) {
            getErrorDisplay().warning("No selected cell.", null);
            return;
        }

        d = getDocument(icell);
        m = null;
        if (d != null)
            m = d.getPrimaryMolecule();

        if (m != null)
            clean3dSelConf(icell, m);
        else
            getErrorDisplay().warning("No molecule.", null);
    }   
    

    public void doResetView() {
		// With no selection every cell's canvas is reset; with one only that cell is reset.
		int selectedCell = getSelectedCellIndex();
		if (selectedCell < 0) {
				int molCount = getMolCount();
				for (int i = 0; i < molCount; i++) {
					ViewCanvas canvas = getCanvas(i);
					if (canvas != null) {
						canvas.resetView();
					}
				}
		}
		else {
			ViewCanvas canvas = (selectedCell >= 0 ? getCanvas(selectedCell) : null);
			if (canvas != null) {
				canvas.resetView();
			}
		}
        
    }
    
    
    public void doMsketch() {
        // Opens the sketcher for the selected or only cell.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        if (icell >= 0)
            launchSketcher(icell);
        else 
            showNoCellSelectedError();
    }

    

    public void doStartrot(boolean start) {
        // The animator's command encodes cell i as "i" to start and "-i-1" to stop, so stopping
        // cell 0 sends "-1" and stopping cell 3 sends "-4". Commands are sent only when the
        // current state differs from the requested one.
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        boolean animated = false;
        if (icell >= 0)
            animated = isAnimated(icell);
        if (start && !animated) {
            if (icell >= 0)
                animate(String.valueOf(icell));
            else
                showNoCellSelectedError();
        } else if (!start && animated) {
            if (icell >= 0)
                animate(String.valueOf(-(icell) - 1));
            else
                showNoCellSelectedError();
        }
        // The animation menu is refreshed after the change using the cell's frame count.
        if (icell >= 0)
            setAnimated(icell, getAnimLength(icell));
    }  

        
    public void doRewind() {
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        // The stop form of the index is sent before the canvas is rewound.
        animate(String.valueOf(-(icell) - 1));
        ViewCanvas canv = icell >= 0 ? getCanvas(icell) : null;
        if (canv != null)
            canv.rewind();
    }   
    
    public void doQuantSpin() {
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
        // Quantised spin is requested only for an animated cell, and only when the animator has
        // already been loaded.
        MarvinModule r = this.animator;
        if (icell >= 0 && isAnimated(icell) && r != null) {
            Object[] args = new Object[2];
            args[0] = new Integer(icell);
            args[1] = "quantSpin";
            r.modfunc(args);
        }
    }
    
    
    private int selectPrintDevice() {
        // Returns the index of the chosen option, 0 to 2, which generalPrint maps to a printing
        // class.
        String message = "Print Device";
        String[] options = { "Print", "Print to PDF", "Print Preview" };
        int res = MessagePanel.showOptionDialog(this, "Print Device", message,
                options, options[0]);
        return res;
    }

    private void generalPrint(int device, int mode) {
        // Devices 0, 1 and 2 select printing, PDF output and preview; any other value, such as a
        // closed dialog, prints nothing.
        String className = null;
        if (device == 0) {
            className = "beldetia.marvin.modules.print.Print2Device";
        } else if (device == 1) {
            className = "beldetia.marvin.modules.print.Print2Pdf";
        } else if (device != 2) {
            return;
        } else {
            className = "beldetia.marvin.modules.print.PrintPreview";
        }
        try {
            final PrintControl printControl = (PrintControl) Class.forName(
                    className).newInstance();
            printControl.setContent(this);
            printControl.initSettings(mode);
            // On the event thread the printing runs on a new thread so the interface stays
            // responsive; elsewhere it runs on the calling thread.
            if (SwingUtilities.isEventDispatchThread()) {
                Runnable r = new Runnable() {
                    public void run() {
                        printControl.doPrint();
                    }
                };
                new Thread(r).start();
            } else {
                printControl.doPrint();
            }
        } catch (ClassNotFoundException cnfex) {
            getErrorDisplay().error("Cannot find " + className, cnfex);
        } catch (IllegalAccessException iaex) {
            getErrorDisplay().error("Cannot instantiate " + className, iaex);
        } catch (InstantiationException insex) {
            getErrorDisplay().error("Cannot instantiate " + className, insex);
        } catch (CancelPrintException cpx) {
            // no need for error dlg
            System.err.println("interrupted printing:" + cpx.getMessage());
        }
    }

    public void doPrintAll() {
        // The print mode is 2 for all cells, 1 for the visible cells and 0 for the selected cell.
        generalPrint(selectPrintDevice(), 2);
    }
    
    public void doPrintVisible() {
        generalPrint(selectPrintDevice(), 1);
    }
    
    public void doPrintCell() {
        generalPrint(selectPrintDevice(), 0);
    }    
    
    public void doSaveAll() {
        doSave("saveAll");
    }

    public void doSaveSelected() {
        doSave("saveSelected");
    }
    
    private void doSave(String cmd) {
        // "saveSelected" without a canvas for the chosen cell becomes "saveMore". The molecule is
        // reduced to its R-group root unless the display-option bit reported by isEnableRgroups is
        // set.
        int icell = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
            doc = getDocument(0);
        }
        Molecule mol = (doc != null ? doc.getPrimaryMolecule() : null);
        ViewCanvas canv = icell >= 0 ? getCanvas(icell) : null;
        if (canv == null && cmd.equals("saveSelected"))
            cmd = "saveMore";
        boolean enableRgrps = (painterCommon.getDispopts() & 0x4000000) != 0;
        if (!enableRgrps && (mol instanceof RgMoleculeGraphIface)) 
            mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
        // Only the selected-cell save hands a painter to saveMolfile; the other commands pass the
        // command name through.
        if (cmd.equals("saveSelected")) {
            saveMolfile(null, null, "saveAs", mol, canv.getPainter(), true);
        } else
            saveMolfile(null, null, cmd, mol, null, true);
    }
        

    public void doSetDragToSpin(boolean v) {
        // Only turning drag-to-spin off has an effect here: an animated cell is told to stop
        // spinning.
        if (v == false) {
            int icell = getSelectedCellIndex();
            if (icell < 0 && getMolCount() == 1)
                icell = 0;
            MarvinModule r = this.animator;
            if (icell >= 0 && isAnimated(icell) && r != null) {
                Object[] args = new Object[2];
                args[0] = new Integer(icell);
                args[1] = "stopSpin";
                r.modfunc(args);
            }
        }
    }
    
    public void doFitPageWidth() {
        // The page commands work only with an explicit selection, without the single-cell
        // fallback, and do nothing when the cell has no canvas.
        int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);
            if (canvas != null) {
                canvas.fitPageWidth();
                canvas.repaint();
            }
        }
    }
    
    public void doFitPageHeight() {
        int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);
            if (canvas != null) {
                canvas.fitPageHeight();
                canvas.repaint();
            }    
        }     
    }   
    
    public void doFitPage() {
        int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);
            if (canvas != null) {
                canvas.fitPage();
                canvas.repaint();
            }    
        }     
    } 
    
    public void doPreviousPage() {
        int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);
            if (canvas != null) {
                canvas.previousPage();
            }    
        } 
    }
    
    public void doNextPage() {
        int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);
            if (canvas != null) {
                canvas.nextPage();
            }    
        } 
    }
    
    public void doFirstPage() {
        int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);
            if (canvas != null) {
                canvas.firstPage();
            }    
        }  
    }
    
    public void doLastPage() {
        int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);
            if (canvas != null) {
                canvas.lastPage();
            }    
        }  
    }
    
    public void doGoToPageFromMenu() {
        int selectedCell = getSelectedCellIndex();
        if (selectedCell >= 0) {
            ViewCanvas canvas = getCanvas(selectedCell);
            // The integer dialog module receives the canvas's document, the panel and the canvas
            // before it is shown.
            CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.IntegerDialog", this);
            if (mm != null) {
                mm.callback("setDocument", canvas.getDocument()); 
                mm.callback("setViewPanel", this);
                mm.callback("setViewCanvas", canvas);
                mm.callback("show", null);
            }
        }
    }
    
    public void doGoToPage() {
    }
    

    public void doSaveImage() {
        // The image is saved only when the chosen cell has a non-empty primary molecule and the
        // file chooser confirms.
        int icell = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
            doc = getDocument(0);
        }
        Molecule mol = (doc != null ? doc.getPrimaryMolecule() : null);
        ViewCanvas canv = icell >= 0 ? getCanvas(icell) : null;
        if (mol != null && !mol.isEmpty()) {
            if (showSaveImageFileChooser(3))
                canv.saveImage();
        } else
            showNoCellSelectedError();
    }
    
    
    /**
    * Handles action events of the GUI, e.g. the keyboard navigation
    * commands.
    */
    public void actionPerformed(ActionEvent ev) {
        // Commands starting with "clean2d-" and "clean3d-" clean in that dimension, "plugin_"
        // commands go to the plugin handler, and the vk commands from the navigation actions are
        // replayed to the handler as key codes.
        Object o = ev.getSource();
        String cmd = ev.getActionCommand();
        if (cmd == null)
            return;
        int icell = getSelectedCellIndex();
        // The record and slot computed here come from the selected index and are recomputed as 0
        // in the single-cell case.
        int nm = viewHandler.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        MDocument doc = getSelectedDocument();
        if (icell < 0 && getMolCount() == 1) {
            icell = 0;
            irec = 0;
            im = 0;
            doc = getDocument(0);
        }
        Molecule mol = (doc != null ? doc.getPrimaryMolecule() : null);
        ViewCanvas canv = icell >= 0 ? getCanvas(icell) : null;
        if (cmd.startsWith("clean2d-"))
            cleanActionPerformed(2, icell);
        else if (cmd.startsWith("clean3d-"))
            cleanActionPerformed(3, icell);
        else if (cmd.startsWith("plugin_"))
            pluginActionPerformed(cmd, icell);
        else if (cmd.equals("vkDown")) {
            viewHandler.keyPressed(KeyEvent.VK_DOWN);
        } else if (cmd.equals("vkEnd")) {
            viewHandler.keyPressed(KeyEvent.VK_END);
        } else if (cmd.equals("vkEnter")) {
            viewHandler.keyPressed(KeyEvent.VK_ENTER);
        } else if (cmd.equals("vkHome")) {
            viewHandler.keyPressed(KeyEvent.VK_HOME);
        } else if (cmd.equals("vkLeft")) {
            viewHandler.keyPressed(KeyEvent.VK_LEFT);
        } else if (cmd.equals("vkPageDown")) {
            viewHandler.keyPressed(KeyEvent.VK_PAGE_DOWN);
        } else if (cmd.equals("vkPageUp")) {
            viewHandler.keyPressed(KeyEvent.VK_PAGE_UP);
        } else if (cmd.equals("vkRight")) {
            viewHandler.keyPressed(KeyEvent.VK_RIGHT);
        } else if (cmd.equals("vkUp")) {
            viewHandler.keyPressed(KeyEvent.VK_UP);
        } 
    }

    protected void nextTransformMode() {
        // Cycles through the first three navigation modes: 0 to 1, 1 to 2 and 2 back to 0.
        DispOptsActions actions = getCommonActions().getDispOptsActions();
        ToggleButtonActionGroup a = actions.getNavmodeActions();
        int i = a.getSelectedIndex();
        a.setSelectedIndex((i + 1) % 3);        
    }
    
    /**
    * Update the panel
    * @param mol the molecule
    */
    public void updateConformerGrinvCC(Molecule mol){
        // Delegates to the superclass's conformer update for the given molecule.
        calcConformersUpdateGrinvCC(mol);
    }
    
    public void propertyChange(PropertyChangeEvent ev) {
        super.propertyChange(ev);
        String p = ev.getPropertyName();
        int icell = getSelectedCellIndex();
        if (icell < 0 && getMolCount() == 1)
            icell = 0;
    }
    
    
    protected void repaintMols() {
        // Tolerates a missing handler, since repaints can be requested before molInit or after
        // destroy.
        if (viewHandler != null) 
            viewHandler.repaintMols();
    }
    
    
    ///////// status //////////////////////////////////////////////////////////
    
    /**
    * Returns an array containing all documents in the ViewPanel. Note that
    * there can be null elements if not all records have a loaded document.
    * The lenght of the array will be maximal index +1  of the records
    * which have a non-null, not empty document.
    */
    public MDocument[] getDocuments() {
        // Two passes over the cached records: the first finds the last record with a non-empty
        // document, the second copies records up to it. With non-empty documents only at records 1
        // and 3 the result has length 4, and slots 0 and 2 hold whatever is cached there.
        int last = -1;
        boolean errshown = false;
        MDocStorage ds = viewHandler.getStorage();
        for (int irec = 0; irec < viewHandler.getNumRecords(); irec += 1) {
            MDocument doc = ds.getCachedDoc(irec, null);
            if (doc != null && !doc.isEmpty())
                last = irec;
        }
        MDocument[] docs = new MDocument[last + 1];
        for (int irec = 0; irec < docs.length; irec += 1) {
            docs[irec] = ds.getCachedDoc(irec, null);
        }
        
        return docs;
    }
    
    public ViewHandler getViewHandler() {
        return viewHandler;
    }
    
    public int getVisibleRows() {
        return viewHandler.getVisibleRows();
    }

    public int getVisibleCols() {
        return viewHandler.getVisibleCols();
    }
    
    public void setVerticalScrollBarMaximum ( int max ) {
        viewHandler.setVerticalScrollBarMaximum(max);
    }
    
    public int[] getScrollBarsMax() {
        return viewHandler.getScrollBarsMax();
    }

    public int[] getScrollBarsMin() {
        return viewHandler.getScrollBarsMin();
    }

    public int[] getScrollBarsValue() {
        return viewHandler.getScrollBarsValue();
    }

    /**
    * Sets atom size or bond length for all ViewCells
    */
    public void setAtomsize(double l) {
        super.setAtomsize(l);
        // The superclass keeps the shared size; the loop then updates every painter that exists,
        // using icell = irec * nm + im.
        if (viewHandler == null)
            return;
        for (int irec = 0; irec < viewHandler.getNumRecords(); irec += 1) {
            int nm = viewHandler.getNumMoleculesInRecord();
            for (int im = 0; im < nm; im += 1) {
                int icell = irec * nm + im;
                MolPainter p = viewHandler.getMolPainter(icell);
                if (p != null)
                    p.setAtomSize(l);
            }
        }        
    }

    /**
    * Sets atomic label font for all ViewCells
    */
    public void setAtomFont(Font f) {
        super.setAtomFont(f);
        // Painters only reset their fonts; the new font itself is kept by the superclass.
        if (viewHandler == null)
            return;
        for (int irec = 0; irec < viewHandler.getNumRecords(); irec += 1) {
            int nm = viewHandler.getNumMoleculesInRecord();
            for (int im = 0; im < nm; im += 1) {
                int icell = irec * nm + im;
                MolPainter p = viewHandler.getMolPainter(icell);
                if (p != null)
                    p.resetFonts();
            }
        }
    }

    
    public Font getFieldFont(String key) {
        // A null key gives the default font, and a key without its own entry gives null rather
        // than the default.
        if (key == null) 
            return defaultFieldFont;
        if (fieldFontMap != null) {
            return fieldFontMap.get(key);
        }
        return null;
    }
    
    public  void setFieldFont(String key, Font f) {
        // A null key sets the default font; otherwise a null font removes the key's entry.
        if (key == null) {
            defaultFieldFont = f;
        } else if (fieldFontMap == null) {
            if (f != null) {
                fieldFontMap = new HashMap<String, Font>();
                fieldFontMap.put(key, f);
            }
        } else if (f != null)
            fieldFontMap.put(key, f);
        else 
            fieldFontMap.remove(key);
    }
    

    /**
    * Gives total number of molecules inside the ViewPanel.
    */
    public int getMolCount() {
        // Cell count is records times molecules per record, so 4 records with 2 molecules each
        // give 8 cells.
        int nm = viewHandler.getNumMoleculesInRecord();
        return viewHandler.getNumRecords() * nm;
    }

    public int getAnimLength(int icell) {
        // Returns the frame count of a molecule movie, 1 for a document without a movie, and 0 for
        // a negative index, an index past the last record or a missing document.
        if (icell >= 0) {
            int nm = viewHandler.getNumMoleculesInRecord();
            int irec = icell / nm;            
            if (irec >= viewHandler.getNumRecords())
                return 0;
            int im = icell - irec * nm;
            MDocument doc = viewHandler.getCachedDocument(irec, im);
            if (doc != null) {
                MMoleculeMovie mmm = doc.getMoleculeMovie();
                if (mmm != null)
                    return mmm.getMoleculeCount();
                return 1;
            }
        }
        return 0;
    }

    public int getSpinAnimLength(int i) {
        MarvinModule r = this.animator;
        // The animator answers the key "spinAnimLength" followed by the index; without an animator
        // the length is 0.
        if (r != null)
            return ((Integer) r.getSomething("spinAnimLength" + i)).intValue();
        return 0;
    }

    public void setVisibleSize(int vrows, final int vcols) {
        // cols only grows here: a visible width of 5 raises cols from 3 to 5, while a width of 2
        // leaves it at 3.
        viewHandler.setVisibleSize(vrows, vcols);
        if (cols < vcols)
            cols = vcols;
    }
    
    /** Adds a recent file to the existing list from user settings 
     */ 
    public void addRecentFileToUserSettings(File f) {
        // The menu is rebuilt on the event thread even when the file is null.
        if (f != null)
            userSettings.addToViewRecentFileList(f);
        
        if (SwingUtilities.isEventDispatchThread()) 
            updateRecentFileListMenu();
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateRecentFileListMenu();
                }
            });    
        }
   
    }
    
    /** Sets a current working directory in user settings for saving purpose */
    public void setSaveCwdToUserSettings(File f) {
        // A file is replaced by its parent directory before being stored.
        if (f != null) {
            if (f.isFile())
                f = f.getParentFile();
            userSettings.setViewSaveWorkingDir(f.getAbsolutePath());
        }
    }
    
    /** Sets a current working directory in user settings for loading purpose */
    public void setLoadCwdToUserSettings(File f) {
        if (f != null) {
            if (f.isFile())
                f = f.getParentFile();
            userSettings.setViewLoadWorkingDir(f.getAbsolutePath());
        }
    }
    
    /** Returns the the current working directory for loading purpose from user settings */
    public File getLoadCwdFromUserSettings() {
        return userSettings.getViewLoadWorkingDir();
    }
    
    /** Returns the the current working directory for saving purpose from user settings */
    public File getSaveCwdFromUserSettings() {
        return userSettings.getViewSaveWorkingDir();
    }


    /** Returns the default background color for the cells. */
    public Color getDefaultMolbg() {
        // Any clean dimension other than 3 reads the 2D setting.
        return getDefaultMolbg(getCleanDim());
    }

    private Color getDefaultMolbg(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3 
                ? settings.getViewMolbg3d() 
                : settings.getViewMolbg2d());
    }


    /** Sets the default background color for the cells. */
    public void setDefaultMolbg(Color c) {
        UserSettings settings = getUserSettings();
        // Dimension 0 writes both the 3D and the 2D setting.
        int d = getCleanDim();
        if (d == 3 || d == 0)
            settings.setViewMolbg3d(c);
        if (d == 2 || d == 0)
            settings.setViewMolbg2d(c);
    }
    

    public Color getMolbg(int dim) {
        // The live background applies when the dimension matches the current one; otherwise the
        // user default for that dimension is returned.
        return (getCleanDim() == dim 
                ? getMolbg() 
                : getDefaultMolbg(dim));
    }
    
    public Color getMolbg(int dim, int icell) {
        // A color set for this cell by the "molbg" parameter takes precedence over the panel
        // background.
        if (molbgMap != null) {
            Color bg = molbgMap.get(new Integer(icell));
            if (bg != null)
                return bg;
        }
        return getMolbg(dim);
    }

    /** Gets the color of the enumerated atom set in the first ViewCell */
    public Color getAtomSetColor(int i) {
        // The color palette of cell 0's painter is used, so this needs at least one painter.
        MolPainter p = viewHandler.getMolPainter(0);
        return painterCommon.getAtomSetColor(i, null, p.getColors());
    }
    

    
    /** Sets the clean type (2D or 3D) */
    public void setCleanDim(int dim) {
        // After the superclass switches dimension, background, rendering and navigation mode are
        // taken from the user settings for that dimension, with 3 selecting the 3D set and any
        // other value the 2D set.
        super.setCleanDim(dim);
        UserSettings settings = getUserSettings();
        Color c;
        String r, nav;
        if (dim == 3) {
            c = settings.getViewMolbg3d();
            r = settings.getViewRendering3d();
            nav = settings.getViewNavmode3d();
        } else {
            c = settings.getViewMolbg2d();
            r = settings.getViewRendering2d();
            nav = settings.getViewNavmode2d();
        }
        setMolbg(c);
        setRendering(r);
        setNavmode(nav);
    }
    
    public void setColorScheme(String v) {
        // The chosen scheme is also written to the user settings.
        super.setColorScheme(v);
        userSettings.setViewColorScheme(v);
    }
    
    protected String getDefaultColorSchemePropertyName() {
        return "viewColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getViewColorScheme();
    }
    
    public void setDefaultColorScheme(String c) {
        setViewColorScheme(c);
    }
    
    public String getDefaultImplicitH() {
        return getUserSettings().getViewImplicitH();
    }
    
    public void setDefaultImplicitH(String s) {
        setViewImplicitH(s);
    }
    
    protected String getDefaultImplicitHPropertyName() {
        return "viewImplicitH";
    }    

    public boolean getDefaultExplicitH() {
        return getUserSettings().getViewExplicitH();
    }
    
    public void setDefaultExplicitH(boolean v) {
        setViewExplicitH(v);
    }
    
    public String getDefaultExplicitHPropertyName() {
        return "viewExplicitH";
    }
    
    public String getDefaultAnyBond(){
        return getUserSettings().getViewAnyBond();
    }
    
    public String getDefaultAnyBondPropertyName(){
        return "viewAnyBond";
    }
    
    /** Gets the default rendering type for the cells */
    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    public String getRendering(int dim) {
        return (getCleanDim() == dim
                ? getRendering() 
                : getDefaultRendering(dim));
    }

    private String getDefaultRendering(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3 
                ? settings.getViewRendering3d() 
                : settings.getViewRendering2d());
    }

    /** Sets the default rendering type for the cells */
    public void setDefaultRendering(String s) {
        UserSettings settings = getUserSettings();
        int d = getCleanDim();
        if (d == 3 || d == 0)
            settings.setViewRendering3d(s);
        if (d == 2 || d == 0)
            settings.setViewRendering2d(s);
    }

    private String getDefaultNavmode(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3 
                ? settings.getViewNavmode3d() 
                : settings.getViewNavmode2d());
    }

    /** Sets the default navigation mode for the cells */
    public void setDefaultNavmode(String s) {
        UserSettings settings = getUserSettings();
        int d = getCleanDim();
        if (d == 3 || d == 0)
            settings.setViewNavmode3d(s);
        if (d == 2 || d == 0)
            settings.setViewNavmode2d(s);
    }

    public String getDefaultRenderingPropertyName() {
        // The 3D property name is used only for dimension 3.
        return (getCleanDim() == 3 ? "viewRendering3d" : "viewRendering2d");
    }


    public void setBorderColor(Color c) {
        borderColor = c;
    }
    
    
    public Color getBorderColor() {
        // An explicit color wins; otherwise a light background is darkened and a dark one
        // brightened.
        if (borderColor != null)
            return borderColor;
        Color bg = getBackground();

        return ColorCollection.isLight(bg) ? bg.darker() : bg.brighter();
    }

    /**
     * Returns the border width. 
     */
    public int getBorderWidth() {
        return borderWidth;
    }

    /** Defines the border width */
    public void setBorderWidth(int b) {
        // The handler is updated only when it exists, because molInit may call this before the
        // handler is built.
        int prevb = borderWidth;

        borderWidth = b;
        if (viewHandler != null)
            viewHandler.setBorderWidth(b);

        Integer old = new Integer(prevb), val = new Integer(b);
        changeListeners.firePropertyChange("borderWidth", old, val);
    }


    /** Returns the content of a LabelButton of toolkit. */
    public String getL(int n) {
        // The toolkit label, button, check box and tooltip accessors below delegate to the view
        // handler with the same index.
        return viewHandler.getL(n);
    }

    /** Sets the content of a LabelButton of toolkit. */
    public void setL(int n, String s) {
        viewHandler.setL(n, s);
    }    

    /** Sets an action to a button of toolkit. */
    public void setActionB(int i, String s) {
        viewHandler.setActionB(i, s);
    }
    
    public void setActionC(int i, String s) {
        viewHandler.setActionC(i, s);
    }

    
    public boolean getC(int n) {
        return viewHandler.getC(n);
    }


    /** 
     * Sets the state of button `n' of the toolkit.
     */
    public void setC(int n, boolean s) {
        viewHandler.setC(n, s);
    }

    
    /**
     * Returns the tooltip text of button `n'
     */
    public String getT(int n) {
        return this.viewHandler.getT(n);
    }


    /**
     * Sets a tooltip text on button `n'
     */
    public void setT(int n, String s) {
        viewHandler.setT(n, s);
    }
    
    public AbstractButton getVisibleButtonB(int i) {
        return viewHandler.getVisibleButtonB(i);
    }
    
    public AbstractButton getVisibleButtonC(int i) {
        return viewHandler.getVisibleButtonC(i);
    }
    
    public int indexOfButtonC(AbstractButton cb) {
        return viewHandler.indexOfButtonC(cb);
    }
    
    public int indexOfButtonB(AbstractButton b) {
        return viewHandler.indexOfButtonB(b);
    }
    

    /**
     * Updates field information of cached record to its painter with 
     * cloning where appropiate.
     */     
    private void updateRecord(int irec, MDocument old, MDocument doc) {
        // Refreshes one record under the panel lock: painters are created or reset from the
        // documents, the main document is stored, atom selections are reapplied, centers are
        // recomputed and an animation is started for a movie with more than one frame. Listeners
        // get "doc" plus the record index with old and new documents before the handler updates
        // the record.
        ViewHandler vh = viewHandler;
        if (vh == null) 
            return;
        int nm = vh.getNumMoleculesInRecord(); 
        synchronized(getMolPanelLock()) {
            if (getDebug() > 1)
                System.err.println("ViewPanel.updateRecord(#" 
                        + Long.toHexString(irec) + ", "
                        + irec + "): making it visible");
            for (int im = 0; im < nm; im += 1) {
                int j = irec * nm + im;
                MolPainter p = vh.getMolPainter(j); 
                MDocument d = vh.getCachedDocument(irec, im);
                // No painter is created for a slot whose document is missing or empty.
                if (p == null) {
                    if (d == null || d.isEmpty()) 
                        continue; 
                    p = new MolPainter(painterCommon);
                }
                initMolPainter(p, d);
                vh.setMolPainter(irec, im, p);
            }
            vh.setMainDocumentInRecord(irec, doc);
            
            // Selections must be applied after the new main document is stored, because doSelect
            // reads the cached document.
            for (int im = 0; im < nm; im += 1)
                doSelect(irec, im);
                
            for (int im = 0; im < nm; im += 1) {
                int icell = irec * nm + im;
                DPoint3 p = vh.getMolCenter(icell);
                final MDocument d = vh.getCachedDocument(irec, im);
                // Slots that had a center or now hold a non-empty document get a fresh center; an
                // emptied slot gets null, which clears the old center.
                if (p != null || (d != null && !d.isEmpty())) {
                    MolPainter mp = vh.getMolPainter(icell);
                    p = (d != null ? d.calcCenter(null) : null);
                    vh.setMolCenter(icell, p);
                }
            }
            vh.initMainDocumentInRecord(irec, true);
            if (doc != null) {
                MMoleculeMovie mmm = doc.getMoleculeMovie();
                if (mmm != null && mmm.getMoleculeCount() > 1)
                    animate(String.valueOf(irec));
            }
            changeListeners.firePropertyChange("doc"+irec, old, doc);
            vh.updateRecord(irec);
        }
    }
    
    public MolPainter createMolPainter(MDocument d) {
        // Builds a painter on the shared painter settings and prepares it as updateRecord does for
        // its cells.
        MolPainter p = new MolPainter(painterCommon);
        initMolPainter(p, d);
        return p;
    }
    
    private void initMolPainter(MolPainter p, MDocument  d) {
        // The transform is reset first so a document without its own rotation does not inherit the
        // previous one; atom size comes from the user settings.
        p.setIdentityTransform();
        if (d != null) {
            p.setRTransformFromDocument(d);
        }
        p.setAtomSize(getUserSettings().getAtomSize());
        p.setCentralized(true);
    }

    

    /** Sets an enumerated molecule in the toolkit. */
    public void setM(int n, Molecule m) {
        // A null molecule clears record n. Otherwise atom and bond color sets of the incoming
        // document are copied into record n's cached document and a clone is loaded, so later
        // changes to m do not affect the panel.
        Molecule[] mols;
        if (m == null) {
            mols = null;
        } else {
            mols = new Molecule[1];
            MDocument doc = m.getDocument();
            MDocument mdoc = viewHandler.getStorage().getCachedDoc(n, null);
            if (mdoc != null && doc != null)
                ColorSetUtil.copySets(doc, mdoc);
            mols[0] = (doc != null 
                    ? doc.cloneMainMolecule() 
                    : m.cloneMolecule());
            mols[0].setGUIContracted(true);
        }
        molLoaded(mols, n);
    }
    

    public void setM(int n, String s, String opts) {
        // With a non-blank string the affected main documents are dropped before an asynchronous
        // loader starts. n = -1 drops every record, n = -2 only records holding empty documents,
        // and any other n just that record when it exists.
        boolean debug = getDebug() > 1; 
        String msg0 = (debug ? "ViewPanel.setM(" + n + ", ...): " : null); 
        if (s != null && s.trim().length() != 0) {
            if (debug)
                System.err.println(msg0 + "starting loader");
            int nrec = viewHandler.getNumRecords();
            if (nrec != 0) {
                MDocStorage ds = viewHandler.getStorage();
                if (n == -1) {
                    for (int irec = 0; irec < nrec; irec += 1)
                        viewHandler.setMainDocumentInRecord(irec, null);
                } else if (n == -2) {
                    for (int irec = 0; irec < nrec; irec += 1) {
                        final MDocument doc = ds.getCachedDoc(irec, null);
                        if (doc != null && doc.isEmpty())
                            viewHandler.setMainDocumentInRecord(irec, null);
                    }
                } else {
                    final MDocument doc = ds.getCachedDoc(n, null);
                    if (n < nrec && doc != null) 
                        viewHandler.setMainDocumentInRecord(n, null);
                }
            }
            startLoader(s, opts, n, false);
        } else {    
            // A blank string clears records immediately: every record for -1, nothing for -2,
            // record n otherwise.
            if (debug)
                System.err.println(msg0 + "empty molecule");
            if (n == -1) {
                for (int i = 0; i < viewHandler.getNumRecords(); i++) 
                    molLoaded(null, i);
            } else if (n != -2)
                molLoaded(null, n);
        }
    }


    public void setM(int n, File f, String opts) {
        // Reads the file on the calling thread and stores the result in record n.
        Molecule[] mols = readMols(f, opts);
        molLoaded(mols, n);
    }
    

    /** Gets a public access to an internal MolPainter object 
     * @see ViewHandler#getMolPainter
     */     
    public MolPainter getPainter(int icell) {
        return viewHandler.getMolPainter(icell);
    }
    
    /** Returns the main document associated with painted cell. */
    public MDocument getDocument(int icell) {
        // The absolute index is split into record and slot; with 3 molecules per record, cell 7 is
        // record 2, slot 1.
        int nm = viewHandler.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        return viewHandler.getCachedDocument(irec, im); 
    }

    
    public void repaintMolComponent(int icell) {
        viewHandler.repaintMolComponent(icell);
    }

    /**
     * Returns the ViewCanvas of n-th cell.
     * 
     * @param n
     *            the record index if there are multiple molecules in a record
     *            and the index of molecule otherwise
     */
    public ViewCanvas getCanvas(int n) {
        ViewHandler h = viewHandler;
        // Tolerates a missing handler by returning null.
        return (h != null ? h.getCanvas(n) : null);
    }

    public int getVisibleCellIndex(int absindex) {
        return viewHandler.getVisibleCellIndex(absindex);
    }

    public int getAbsoluteCellIndex(int visibleIndex) {
        return viewHandler.getAbsoluteCellIndex(visibleIndex);
    }

    public int getAbsoluteCellIndex(JComponent canvas) {
        // A ViewCanvas reports its absolute index through its "getIndex" callback; any other
        // component gives -1.
        if (canvas instanceof ViewCanvas) {
            Integer index = (Integer) ((ViewCanvas) canvas).callback("getIndex",
                    null);
            return index.intValue();
        }
        return -1;
    }

    public void setVisibleCanvas(int k, int icell) {
        // The animation menu is refreshed for the newly shown cell even when no handler exists.
        if (viewHandler != null)
            viewHandler.setVisibleCanvas(painterCommon, k, icell);
        setAnimatedIfNeeded(icell);
    }

    private double [] readSpin(String spinstr)
            throws NumberFormatException {
        // Format is "angle[, x[, y[, z]]]" with the angle in degrees, converted to radians. "90"
        // gives {π/2, 0, 1, 0}, the missing axis becoming (0, 1, 0); "45,1,0,0" gives {π/4, 1, 0,
        // 0}. An empty value gives null and a non-numeric token throws NumberFormatException.
        StringTokenizer st = new StringTokenizer(spinstr, ", \t\n");

        if (!st.hasMoreTokens())
            return null;
        double[] spin = new double[4];

        // first token is the angle in degrees
        spin[0] = Double.valueOf(st.nextToken()).doubleValue()
                * Math.PI/ 180.0;

        int i;
        for (i = 0; st.hasMoreTokens() && i < 3; i += 1)
            spin[i + 1] = Double.valueOf(st.nextToken()).doubleValue();
        if (i == 0)
            spin[2] = 1;
        return spin; 
    }

    private MarvinModule getAnimator() {
        // Loads the animator once and passes it the panel; a security failure is reported and null
        // returned, leaving the field unset so a later call tries again.
        MarvinModule r = this.animator;
        if (r == null) {
            try {
                r = this.animator = (MarvinModule) MarvinModule.load(
                        "view.swing.MViewAnimator", this);
            } catch (SecurityException sex) {
                getErrorDisplay().firewallError(sex, null);
                return null;
            }
            r.modfunc(this);
        }
        return r;
    }

    public void setMolString(int i, String s) {
        // Expects molStrings to have been sized by initMolArrays.
        molStrings[i] = s;
    }
    
    private void setScript(int i, String s) {
        // An empty vector marks record i as a script for startstop, and the script text is stored
        // as the record's molecule string.
        if (this.rasmolScripts == null) {
            this.rasmolScripts = new Vector[this.molStrings.length];
        }
        this.rasmolScripts[i] = new Vector();
        molStrings[i] = s;
    }    
    
    private void execScript(int i, MolPainter p) {
        // Runs record i's script on painter p through that record's own scripter. The scripter is
        // given the script, the index, the panel and the painter in that order, and the result of
        // the last call is reported when it is a Throwable.
        if (this.rasmolScripts == null) {
            return;
        }
        Vector script = this.rasmolScripts[i];
        if (script == null || p == null) {
            return;
        }
        if (this.rasmolScripters == null) {
            this.rasmolScripters = new MarvinModule[this.rasmolScripts.length];
        }        
        MarvinModule r = this.rasmolScripters[i];
        if (r == null) {
            r = (MarvinModule) MarvinModule.load("view.RasMolScripter", this);
            this.rasmolScripters[i] = r;
        }
        r.modfunc(script);
        r.modfunc(new Integer(i));
        r.modfunc(this);
        Object ret = r.modfunc(p);
        if (ret != null && ret instanceof Throwable) {
            Throwable ex = (Throwable) ret;
            getErrorDisplay().error(
                    "Error in rasmol script:\n" + ex.getMessage(), ex);
        }
    }


    public void setSelectedCellIndex(int i) {
        // The handler decides whether the index is accepted; only then is the previous cell
        // unselected, the save menu updated and "selectedIndex" fired with old and new values.
        if (viewHandler.setSelectedCellIndex(i)) {
            int oldi = this.selected;
            this.selected = i;

            if (i != oldi) {
                if (oldi >= 0) 
                    viewHandler.unselectMoleculeCell(oldi);
            }

            updateSaveAsMenu();
            changeListeners.firePropertyChange("selectedIndex",
                    new Integer(oldi), new Integer(selected));
        }
    }    
     

    public int getSelectedCellIndex() {
        return selected;
    }


    private MDocument getSelectedDocument() {
        return (selected >= 0 ? getDocument(selected) : null);
    }

    public int getVisibleSelectedCellIndex() {
        // In a 1×1 view the cell on display counts as selected even without an explicit selection.
        if (getVisibleRows() == 1 && getVisibleCols() == 1)
            return getAbsoluteCellIndex(0);
        return getSelectedCellIndex();
    }
    
    
    /**
    * Returns total number of molecule cells in toolkit
    */
    public int getCellCount() {
        return viewHandler.getCellCount();
    }


    /**
    * Returns number of document space (not visible) rows.
    */
    public int getRowCount0() {
        return rows;
    }


    /**
    * Returns number of document space (not visible) columns.
    */
    public int getColumnCount() {
        return cols;
    }


    /** Sets editing mode */
    public void setEditable(int e) {
        Integer old = new Integer(this.editable);
        // The edit-structure action is enabled for levels above 0 before listeners hear of the
        // change.
        this.editable = e;

        Integer val = new Integer(e);
        viewActions.getEditStructure().setEnabled(e > 0);
        changeListeners.firePropertyChange("editable", old, val);
    }


    /**
    * Returns editing level ---  0 = not editable, 1 = copying allowed,
    * 2 = copy and manipulation allowed.
    */
    public int getEditable() {
        return editable;
    }



    /**
    * Returns the importEnabled property, which controls whether
    * pasting is enabled.
    */
    public boolean isImportEnabled() {
        return this.importEnabled;
    }
    
    
    /** Sets the selectable property (user can select molecules by clicking). */
    public void setSelectable(boolean v) {
        // Turning selection off clears the selected index directly, without the "selectedIndex"
        // event that setSelectedCellIndex fires.
        Boolean old = this.selectable;
        if (! v && selected >= 0) {
            viewHandler.repaintMolComponent(selected);      //Unselect should be visible
            this.selected = -1;
        }
        Boolean val = v;
        this.selectable = v;
        changeListeners.firePropertyChange("selectable", old, val);
    }


    /** Gets the moleculeSelectable property. */
    public boolean isSelectable() {
        return this.selectable;
    }

   
    /** Selects the given atoms of a molecule (by atom number or atom sequence). */
    public void selectAllAtoms(int i, boolean v) throws IllegalArgumentException {
        // Runs through selectAtom with atom index -2, so the same range check, locking and repaint
        // apply.
        this.selectAtom(i, -2, v);
    }
    
    
    /** Selects the given atoms of a molecule (by atom number or atom sequence). */
    public void selectAtom(int icell, int atom, boolean v)
            throws IllegalArgumentException {
        synchronized (getMolPanelLock()) {
            // Fails only when both the selections and the handler are missing. The selection array
            // is sized to the cell count at its first use and grows when the cell count grows.
            if (moleculeSelections == null && viewHandler == null)
                throw new IllegalArgumentException("selectAtom "
                        + "called before initialization");
            // The selection array is sized to the current cell count; with 2 records of 2
            // molecules it covers cells 0 to 3 and cell 4 throws.
            int nrec = viewHandler.getNumRecords();
            int nm = viewHandler.getNumMoleculesInRecord();
            int ncells = nrec * nm;
            if (moleculeSelections == null)
                moleculeSelections = new AtomSelectionHandler[ncells];
            else if (moleculeSelections.length < ncells) {
                AtomSelectionHandler[] a = new AtomSelectionHandler[ncells];
                System.arraycopy(moleculeSelections, 0, a, 0, moleculeSelections.length);
                moleculeSelections = a;
            }
                
            if (icell < 0 || icell >= ncells)
                throw new IllegalArgumentException("selectAtom(" + icell + ", "
                        + atom + ", " + v + "): first "
                        + "argument is out of range [0, "
                        + moleculeSelections.length + "[");
            AtomSelectionHandler sel = moleculeSelections[icell];
            // A cell's selection handler is created on first use and kept, so doSelect can reapply
            // it when the record reloads.
            if (sel == null)
                moleculeSelections[icell] = sel = new AtomSelectionHandler();
            sel.selectAtom(atom, v);
            int irec = icell / nm;
            int im = icell - irec * nm;
            doSelect(irec, im);
            viewHandler.repaintMolComponent(icell);
        }
    }


    public void setAtomSetColor(int seq, Color color) {
        // A null color puts each cached document's set into color mode 2; otherwise the RGB value
        // is stored. The record count is reread after each record, so records added during the
        // loop are covered too.
        int nrec = viewHandler.getNumRecords();
        int nm = viewHandler.getNumMoleculesInRecord();
        int rgb = (color != null ? color.getRGB() : -1);
        int irec = 0;
        while (irec < nrec) {
            for (int im = 0; im < nm; im += 1) {
                MDocument doc = viewHandler.getCachedDocument(irec, im);
                if (doc != null) {
                    if (color == null)
                        doc.setAtomSetColorMode(seq, 2);
                    else
                        doc.setAtomSetRGB(seq, rgb);
                }
            }
            nrec = viewHandler.getNumRecords();
            irec += 1;
        }
        super.setAtomSetColor(seq, color);
    }

    public void setBondSetColor(int seq, Color color) {
        // Same pattern as setAtomSetColor, applied to bond sets.
        int nrec = viewHandler.getNumRecords();
        int nm = viewHandler.getNumMoleculesInRecord();
        int rgb = (color != null ? color.getRGB() : -1);
        int irec = 0;
        while (irec < nrec) {
            for (int im = 0; im < nm; im += 1) {
                MDocument doc = viewHandler.getCachedDocument(irec, im);
                if (doc != null) {
                    if (color == null)
                        doc.setBondSetColorMode(seq, 2);
                    else
                        doc.setBondSetRGB(seq, rgb);
                }
            }
            nrec = viewHandler.getNumRecords();
            irec += 1;
        }
        super.setBondSetColor(seq, color);
    }
    
    
    private void doSelect(int irec, int im) {
        // Nothing happens without a selection array, a cached document or a selection for this
        // cell; otherwise every primary molecule gets the selection while holding that molecule's
        // lock.
        if (moleculeSelections == null)
            return;
        final MDocument doc = viewHandler.getCachedDocument(irec, im);  
        if (doc == null)    
            return;
        int nm = viewHandler.getNumMoleculesInRecord();
        int k = irec * nm + im;
        AtomSelectionHandler sel = (k < moleculeSelections.length ? moleculeSelections[k] : null);
        if (sel == null)
            return;
        Molecule[] mols = doc.getPrimaryMolecules();
        for (int j = 0; j < mols.length; j++) {
            Molecule mol = mols[j];
            synchronized (mol.getLock()) {
                sel.apply(mol);
            }
        }
    }

     
    public Object[] getLoadSaveArgs(File f, String opts, String what, Molecule mol) {
        // "open" yields three entries (file, options, what); other requests add the molecule and
        // the current cell count.
        boolean isOpen = what.equals("open");
        Object[] v = new Object[isOpen ? 3 : 5];
        v[0] = f;
        v[1] = opts;
        v[2] = what;
        if (!isOpen) {
            v[3] = mol;
            v[4] = new Integer(getMolCount());
        }
        return v;
    }

     
    public void getCenter(int icell, DPoint3 q) {
        // Copies the stored center into q; a cell without a center yields a new default DPoint3.
        DPoint3 p = viewHandler.getMolCenter(icell);
        if (p == null)
            p = new DPoint3();
        q.x = p.x;
        q.y = p.y;
        q.z = p.z;
    }

    
    public void calcTransformedCenter(int icell, DPoint3 q) {
        // The stored center is moved by the painter's rotation transform, so the cell must have a
        // painter.
        MolPainter p = viewHandler.getMolPainter(icell);
        getCenter(icell, q);
        CTransform3D t = p.getRTransform();
        t.transform(q);
    }
    
    
    public void updateCleanDim(ViewCanvas c) {
        // A canvas reporting dimension 0 leaves the clean dimension unchanged.
        if (c != null) {
            int dim = c.getDim();
            if (dim != 0)
                setCleanDim(dim);
        }
    }

    public boolean molLoaderFinished(MolLoader loader) {
        // The superclass handles the loader first; a true result ends processing, and first runs
        // return false. On the second run the loader's id selects the target records, and ids from
        // 196608 up to 262144 return before the loader is cleared.
        boolean secondRun = loader.isSecondRun();
        if (super.molLoaderFinished(loader)) 
            return true; 
        if (!secondRun)
            return false;
        else { 
	    	long id = loader.getId();
	    	if (id >= 196608L && id < 262144L)
	    	    return false;
            Vector script = loader.getScript();
            // A script result is stored under the record given by the id and run on the painter of
            // that record's first cell when it exists.
            if (script != null) {
                int irec = (int) id;
                int nm = viewHandler.getNumMoleculesInRecord();
                synchronized (getMolPanelLock()) {
                    if (this.rasmolScripts == null)
                        this.rasmolScripts = new Vector[this.getMolCount()];
                    this.rasmolScripts[irec] = script;
                    MolPainter p = viewHandler.getMolPainter(irec*nm);        
                    if (p != null)
                        execScript(irec, p);
                }
            } else {
                Molecule[] m = loader.getMols();
                if (m != null) {
                    // Ids -1 and -2 distribute molecules over records without a cached document.
                    // An animated result goes as a whole into the first such record and the
                    // remaining empty records are cleared; when none is empty and the handler can
                    // grow, a record is appended.
                    if (id == -1 || id == -2) {
                        int nrec = viewHandler.getNumRecords();
                        MDocStorage ds = viewHandler.getStorage();
                        if (loader.isAnimated()) {
                            boolean loaded = false;
                            for (int irec = 0; irec < nrec; irec += 1) {
                                MDocument doc = ds.getCachedDoc(irec, null);
                                if (doc == null) {
                                    if (loaded)
                                        molLoaded(null, irec);
                                    else {
                                        molLoaded(m, irec);
                                        loaded = true;
                                    }
                                }
                            }
                            if (!loaded && viewHandler.isIncrementable()) {
                                viewHandler.setNumRecords(nrec + 1);
                                molLoaded(m, nrec);
                            }
                        } else {
                            // Otherwise one molecule goes into each empty record in order and
                            // leftover empty records are cleared. With records 1 and 3 empty and 5
                            // molecules, m[0] goes to 1, m[1] to 3, and m[2] to m[4] fill appended
                            // records 4 to 6 if the handler can grow.
                            int k = 0;
                            for (int irec = 0; irec < nrec; irec += 1) {
                                final MDocument doc = ds.getCachedDoc(irec, null);
                                if (doc == null) {
                                    if (k < m.length) {
                                        Molecule[] mm = new Molecule[1];
                                        mm[0] = m[k++];                                    
                                        molLoaded(mm, irec);
                                    } else 
                                        molLoaded(null, irec);
                                }
                            }
                            if (k < m.length && viewHandler.isIncrementable()) {
                                viewHandler.setNumRecords(nrec + m.length - k); 
                                for (int irec = nrec; k < m.length; irec += 1) {
                                    Molecule[] mm = new Molecule[1];
                                    mm[0] = m[k++];
                                    molLoaded(mm, irec);
                                }
                            }
                        }
                    } else             
                        molLoaded(m, id);
                } else 
                    molLoaded(null, id);            
            }           
	    	loader.clear();
	    }
        return false;
    }

    
    
    /**
     * Commands from the script modules: "zap" clears a record, "repaint" redraws a cell, "getM"
     * returns the primary molecule, "getCenter" fills the given point, "setCenter" stores a copy
     * of it, and "load" stores molecules. Only "getM" returns a value.
     */
    Object execRasmolCommand(String method, int index, Object arg) {
        if (method.equals("zap")) {
            MDocStorage ds = viewHandler.getStorage();
            MDocument doc = ds.getCachedDoc(index, null);
            updateRecord(index, doc, null);
        } else if (method.equals("repaint")) {
            viewHandler.repaintMolComponent(index);
        } else if (method.equals("getM")) {
            MDocument doc = getDocument(index);
            return (doc != null ? doc.getPrimaryMolecule() : null);
        }
        else if (method.equals("getCenter")) {
            DPoint3 q = (DPoint3) arg;
            getCenter(index, q);
        }
        else if (method.equals("setCenter")) {
            DPoint3 p = new DPoint3((DPoint3) arg);
            viewHandler.setMolCenter(index, p);
        }
        else if (method.equals("load")) {
            Molecule[] mols = (Molecule[])arg;
            molLoaded(mols, index);
        }
        return null;
    }
    
    
    
    public Object callback(String method, Object arg) {
        // A non-null answer from the superclass wins; the names below are handled only when it
        // returns null.
        Object ret = super.callback(method, arg);
        if (ret != null)
            return ret;
        else if (method.equals("setMol")) {
            // "setMol" both puts the canvas back and stores the sketched molecule; the other two
            // names do one step each.
            final Object[] args = (Object[]) arg;
            setMolRemoveSketch(args); 
            setMolImpl(args); 
        } else if (method.equals("removeSketch")) {
            setMolRemoveSketch((Object[]) arg);
        } else if (method.equals("setSketchMol")) {
            setMolImpl((Object[]) arg);
        }
        else if (method.equals("getMol")) {
            // An index from arg is used when non-negative, otherwise the visible selected cell. A
            // cloned document's main molecule is returned with its GUI-contracted flag cleared, so
            // the caller can change it freely.
            int i = -1;
            if (arg != null)
                i = ((Integer)arg).intValue();
            if (i < 0)
                i = getVisibleSelectedCellIndex();
            if (i < 0) {
                showNoCellSelectedError();
                return null;
            }
                
            if (getDocument(i) == null)
                return null;
            MDocument doc = getDocument(i).cloneDocument();
            Molecule m = (Molecule) doc.getMainMoleculeGraph();
            m.setGUIContracted(false);
            return m;
        } else if (method.startsWith("rasmol_")) {
        	// The "rasmol_" prefix is stripped and the array holds the index and the command
        	// argument.
        	final Object[] args = (Object[]) arg;
        	int index = ((Integer)args[0]).intValue();
        	return execRasmolCommand(method.substring(7), index, args[1]);
		}
		else if (method.equals("isImportEnabled")) {
			return isImportEnabled();
		} 
		else if (method.equals("saveAll") || method.equals("saveMore")) {
            saveCallback(method, (Object[]) arg);
        } 
		else if (method.equals("savePerformed")) {
		    updateRecentFileListMenu();
		}
		return null;
    }
    
    
    private void setMolRemoveSketch(final Object[] args) {
        // Returns the cell's canvas to the panel after sketching and tells the bridge to drop its
        // window for that cell.
        final int icell = ((Integer)args[1]).intValue();
        int nm = viewHandler.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        viewHandler.addCanvasAgain(irec, im);
        if (skbridge != null)
            skbridge.callback("remove", new Integer(icell));
    }
    
    
    private void setMolImpl(final Object[] args) {
        // args holds the document, the cell index and a changed flag; an unchanged sketch reloads
        // the cached document. When the slot maps to a field key the molecule is written into that
        // field of the record's main molecule and the record refreshed; otherwise it replaces the
        // record's main document.
        int icell = ((Integer)args[1]).intValue();
        int nm = viewHandler.getNumMoleculesInRecord();
        int irec = icell / nm;
        int im = icell - irec * nm;
        boolean changed = ((Boolean)args[2]).booleanValue();
        MDocument doc = null;
        if (changed) 
            doc = (MDocument)args[0];
        else 
            doc = viewHandler.getCachedDocument(irec, im);
        Molecule[] m = new Molecule[1];
        if (doc != null)
            m[0] = (Molecule) doc.getMainMoleculeGraph();
        else 
            m[0] = new Molecule();
        String key = viewHandler.fieldKeyFromMolCellIndex(im);
        if (key != null) {
            MDocStorage ds = viewHandler.getStorage();
            MDocument maindoc = ds.getCachedDoc(irec, null);
            Molecule mainmol = null;
            if (maindoc != null)
                mainmol = (Molecule)maindoc.getMainMoleculeGraph();
            MFieldAccessor fa = viewHandler.getStorage().getFieldAccessor();
            fa.setField(irec, mainmol, key, new MMoleculeProp(m[0]));
            MDocument d = m[0].getDocument();
            if (d == null)
                d = new MDocument(m[0]);
            viewHandler.setValueAt(d, irec, key);
            updateRecord(irec, maindoc, maindoc);
            updateSaveAsMenu();
        } else 
            molLoaded(m, irec);
    }
    
    private void saveAll(File f, MolExportModule cv, CallbackIface savemod,
            String format)
    throws MolExportException {
        // A SaveThread without an index iterator writes every main document, starting at 0.
        SequentialScheduler scheduler = viewHandler.getScheduler();
        Runnable r = new SaveThread(f, cv, savemod, format, scheduler, null);
        scheduler.invokeLater(r, 0, "saveAll");
    }

    // Writes the documents in scheduler steps; continues if records were added meanwhile.
    private class SaveThread implements Runnable {
        /**
         * File and export module shared by every step; startpos is where the next scheduled step
         * resumes.
         */
        private File f;
        private final MolExportModule cv;
        private final CallbackIface savemod;
        private final String format;
        private final SequentialScheduler scheduler;
        private final Iterator selectedIndexIt;
        private int startpos = 0;
        /**
         * Set by the first run so the hourglass is begun only once across rescheduled steps; end()
         * releases it.
         */
        private boolean isStartedHourglass = false;

        private SaveThread(File f, MolExportModule cv, CallbackIface savemod,
                String format, SequentialScheduler scheduler, Iterator sii) {
            this.f = f;
            this.cv = cv;
            this.savemod = savemod;
            this.format = format;
            this.scheduler = scheduler;
            this.selectedIndexIt = sii; 
            // In selected mode the first index is consumed at construction and becomes the
            // starting position.
            if (this.selectedIndexIt != null) 
                this.startpos = ((Integer)this.selectedIndexIt.next()).intValue();
         }
        
        private void end() {
            // The file is finished before the hourglass is released, even when finishing fails.
            try {
                endSave(f, cv, savemod, format);
            } finally {
                endHourglass(); 
            }
        }

        public void run() {
            // Writes main documents from startpos up to the current storage size. In selected mode
            // the loop follows the iterator and finishes the save when it runs out. If records
            // were added meanwhile the step is rescheduled: with 10 records and 3 added during the
            // step, the next run writes 10 to 12.
            MDocStorage ds = viewHandler.getStorage();
            int n = ds.getSize();
            int x = 0;
            if (!isStartedHourglass) {
                beginHourglass();
                isStartedHourglass = true;
            } 
            try {
                if (this.selectedIndexIt != null) {
                    try {
                        for (x = startpos; x < n; 
                            x = ((Integer)selectedIndexIt.next()).intValue()) { 
                            MDocument d = ds.getMainDoc(x);
                            saveMol(f, d, cv, savemod);
                        }
                        startpos = x;
                    } catch (NoSuchElementException nee) {
                        end();
                        return;
                    }
                } else { 
                    for (x = startpos; x < n; x++) { 
                        MDocument d = ds.getMainDoc(x);
                        saveMol(f, d, cv, savemod);
                    }
                    startpos = n;
                }
            } catch (final IOException ex) {
                end();
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        getErrorDisplay().error("Cannot convert molecule(s) to `"
                                        + format + "' format", ex);
                        callback("setFileFromLoadSave", ViewPanel.this);
                    }
                });
                return;
            } catch (MDocStorage.RecordUnavailableException ex) {
                end();
                return;
            }
            if (ds.getSize() == n) {
                end();
            } else {
                String name = (this.selectedIndexIt != null 
                        ? "saveAll(" + n + "-" 
                        : "saveMore(" + n + "-");
                this.scheduler.invokeLater(this, n, name);
            }
        }
    }
    
    private void saveMol(File f, MDocument d,
            MolExportModule cv, CallbackIface savemod)
            throws MolExportException {
        // Empty molecules are written as well, but only non-empty ones are reduced to their
        // R-group root.
        Molecule mol = (d != null ? d.getPrimaryMolecule() : null);
        if (mol != null && !mol.isEmpty() ) {
            boolean enableRgrps = (painterCommon.getDispopts() & 0x4000000) != 0;
            if (!enableRgrps && mol instanceof RgMoleculeGraphIface) 
                mol = (Molecule)((RgMoleculeGraphIface)mol).getRootG();
        }
        if (mol != null) {
            Object[] args = new Object[3];
            args[0] = f;
            // The converted text is passed to the save module's "simpleWrite"; the open step
            // passes FALSE as the third argument and the document and closing writes TRUE. A FALSE
            // answer ends the save with an exception.
            args[1] = (String) cv.convert(mol);
            args[2] = Boolean.TRUE;
            if (Boolean.FALSE.equals(savemod.callback("simpleWrite", args)))
                throw new MolExportException("Cannot write " + f);
        }
    }
    
    private void endSave(final File f, MolExportModule cv,
            CallbackIface savemod, final String format) {
        // Writes the export module's closing text, then "savePerformed" refreshes the recent-file
        // menu; failures are reported on the event thread.
        try {
            Object[] args = new Object[3];
            args[0] = f;
            args[1] = (String) cv.close();
            args[2] = Boolean.TRUE;
            if (Boolean.FALSE.equals(savemod.callback("simpleWrite", args)))
                throw new IOException("Cannot write " + f);
            callback("savePerformed", savemod);
        } catch (final IOException ex) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getErrorDisplay().error(
                            "Cannot convert molecule(s) to `"
                            + format + "' format", ex);
                    callback("setFileFromLoadSave", ViewPanel.this);
                }
            });
        }
    }
    
    private class IntArrayIterator implements Iterator {
        /**
         * Yields the ints boxed as Integer and throws NoSuchElementException when exhausted, which
         * SaveThread uses to detect the end of the selected cells.
         */
        private int[] array;
        private int index = 0;
        
        public IntArrayIterator(int[] array) {
            this.array = array;
        }
        
        public boolean hasNext() {
            return index < array.length;
        } 
        
        public Object next() {
            if (hasNext()) {
                return new Integer(array[index++]);
            }
            throw new NoSuchElementException("No more element");
        }
        
        public void remove() {
            throw new UnsupportedOperationException("Unsupported operation");
        }
    }
    
    private void saveCallback(String method, Object[] params) {
        // params holds the file, the format name, the save module and, at index 4, the selected
        // cell indices.
        File f = (File) params[0];
        String format = (String) params[1];
        CallbackIface savemod = (CallbackIface) params[2];
        int[] savecells = (int[]) params[4];
        beginHourglass();
        try {
            // A missing export module, like any other failure here, is reported and the panel's
            // file state reset.
            MolExportModule cv = MFileFormatUtil.createExportModule(format);
            if (cv == null)
                throw new Exception("Cannot load "
                        + "export module for `" + format + "'");
            
            // Licensable export modules are put into the "Single" license environment before use.
            if (cv instanceof Licensable)
                ((Licensable)cv).setLicenseEnvironment("Single");
            // Open the file for writing.
            Object[] args = new Object[3];
            args[0] = f;
            // The header from open() is written before any document, so the scheduled steps only
            // append.
            args[1] = (String) cv.open(format);
            args[2] = Boolean.FALSE;
            if (Boolean.FALSE.equals(savemod.callback("simpleWrite", args)))
                throw new IOException("Cannot write " + f);
            // "saveMore" walks the selected cells through an iterator; anything else writes every
            // record.
            if (method.equals("saveMore")) {
                SequentialScheduler scheduler = viewHandler.getScheduler();
                Iterator it = new IntArrayIterator(savecells);
                Runnable r = new SaveThread(f, cv, savemod, format, scheduler, it);
                scheduler.invokeLater(r, 0, "saveMore");
            } else {
                this.saveAll(f, cv, savemod, format);
            }
        } catch (SecurityException sex) {
            getErrorDisplay().firewallError(sex, null);
        } catch (Throwable ex) {
            getErrorDisplay().error(
                    "Cannot convert molecule(s) to `" + format + "' format",
                    ex);
            callback("setFileFromLoadSave", this);
        } finally {
            // This hourglass covers only the setup; the scheduled steps begin and end their own.
            endHourglass();
        }
    }    
    


    /**
    * Implementation of superclass's protected method.
    * The loaded molecules are stored as the main document of the record
    * given by the ID.
    * @param mols the appropriate Molecule array
    * @param id the record index
    */
    public void molLoaded(Molecule[] mols, long id) {
        // Unset color set palettes are filled from the current background before the molecules are
        // stored. No molecules gives a null document, which clears the record; one molecule keeps
        // its own document or gets a new one, and several are wrapped into one new document.
        // Nothing further happens while no handler exists.
        if (getDebug() > 1)
            System.err.println("ViewPanel.molLoaded(" + mols + ", #" 
                    + Long.toHexString(id) + ")");
        super.molLoaded(mols, id); 
        final ViewHandler vh = viewHandler;
        Color bg = getMolbg();
        if (mols != null) {
            for (int i = 0; i < mols.length; i++) {
                Molecule m = mols[i];
                if (m != null)
                    painterCommon.fillUnsetSetPaletteInDoc(m, bg);
            }
        }
        final int irec = (int)id;
        if (vh == null) 
            return;
        MDocument old = vh.getStorage().getCachedDoc(irec, null);
        MDocument doc = null;
        if (mols == null || mols.length == 0)
            doc = null;
        else {
            if (mols.length == 1) {
                doc = mols[0].getDocument();
                if (doc == null)
                    doc = new MDocument(mols[0]);
            } else 
                doc =  new MDocument(mols);
        }
        vh.setValueAt(doc, irec, null);
        // The previous document is passed along so the "doc" property event carries both values.
        updateRecord(irec, old, doc);
        updateSaveAsMenu();
    }


    /**
     * Implementation of superclass's method.
     */
     public void updateMol(int index, Molecule mol) {
    	// Stores the molecule as the only content of the given record.
    	molLoaded(new Molecule[]{mol}, index);
    }


    public ViewActions getViewActions() {
        return this.viewActions;
    }
    

    /** Generates the Edit menu */
    public void makeEditMenu(Container menu, boolean inPopup, Object target) {
        // Menu flags are 44 in popup menus and 0 otherwise, matching the other menu builders here.
        CommonActions actions = getCommonActions();
        int f = inPopup ? 44 : 0;
        actions.getCopyAction().addTo(menu, f, target);
        actions.getCopyAsAction().addTo(menu, f, target);
        actions.getCopySMILES().addTo(menu, f, target);
        actions.getPasteAction().addTo(menu, f, target);
        menu.add(new JSeparator());
        addEditCleanMenu(menu, inPopup);
        menu.add(new JSeparator());
        addEditAddMenu(menu, inPopup, target);
        addEditRemoveMenu(menu, inPopup, target);
        menu.add(new JSeparator());
        addEditBondsMenu(menu, inPopup);
        addEditSgroupMenu(menu, inPopup, target);
        viewActions.getEditStructure().addTo(menu, f, target);
        actions.getSource().addTo(menu, f, target);
        menu.add(new JSeparator());
        actions.getPreferences().addTo(menu, f, target);
    }
    
    /** 
     * Sets the `animation control' menuitems enabled/disabled according to
     * the parameters.
     */
    public void setAnimMenuItems(boolean animated, int l) {
        // The play item switches name and command between pause/stoprot and play/startrot. Play
        // needs at least one frame, rewind at least two, and quantised spin and drag-to-spin also
        // need a running animation; 1 frame and no animation enables only play.
        MAction play = viewActions.getAnimPlay();
        play.setNameAndMnemonic(ViewActions.RESOURCES.getString(
                animated ? "animPause" : "animPlay"));
        play.setActionCommand(animated ? "stoprot" : "startrot");
        play.setEnabled(l > 0);
        viewActions.getAnimRewind().setEnabled(l > 1);
        viewActions.getAnimQuantSpin().setEnabled(animated && l > 0);
        viewActions.getDragToSpin().setEnabled(animated && l > 0);
    }
    
    public void addAnimationMenu(Container menu, boolean inPopup, int index,
            Object target) {
        // The menu items are set for the given cell right after being added.
        int f = (inPopup ? 44 : 0);
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "animationMenuLabel",
                !inPopup);
        menu.add(submenu);
        
        viewActions.getAnimPlay().addTo(submenu, f, target);
        viewActions.getAnimRewind().addTo(submenu, f, target);
        viewActions.getAnimQuantSpin().addTo(submenu, f, target);
        viewActions.getDragToSpin().addTo(submenu, f, target);
        setAnimMenuItems(isAnimated(index), getAnimLength(index));
    }

    /** Generates the Print menu */
    public void addPrintMenu(Container menu, boolean inPopup, Object target) {
        int f = (inPopup ? 44 : 0);
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "printMenuLabel",
                !inPopup);
        menu.add(submenu);
        viewActions.getPrintAll().addTo(submenu, f, target);
        viewActions.getPrintVisible().addTo(submenu, f, target);
        viewActions.getPrintCell().addTo(submenu, f, target);
    }


    /** Generates the Save As menu */
    public void makeSaveAsMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        viewActions.getSaveAll().addTo(menu, f, target);
        viewActions.getSaveSelected().addTo(menu, f, target);
        updateSaveAsMenu();
    }


    /** Generates the RecentFileList menu */
    public void makeRecentFileListMenu(Container menu) {
        ViewRecentFileActions rfa = new ViewRecentFileActions(this);
        Action[] actions = rfa.getActions();
        // The recent-file submenu is added only outside applets.
        if (!Environment.APPLET) {
            JMenu submenu = BasicActions.createRecentFileListMenu();
            for (int i = 0; i < actions.length; i += 1)
                submenu.add(new JMenuItem(actions[i]));
            menu.add(submenu);
        }
    }


    private void updateSaveAsMenu() {
        // Saving is disabled in an untrusted environment, and saving selected cells also needs
        // more than one cell.
        viewActions.getSaveAll().setEnabled(!Environment.UNTRUSTED);
        viewActions.getSaveSelected().setEnabled(!Environment.UNTRUSTED
                && getMolCount() > 1);
    }

    
    public void updateRecentFileListMenu() {
        // Finds the menu named "file" and inside it the one named "recentfiles", both compared
        // case-insensitively, rebuilds its items from the user settings and hands the menu bar
        // back; a missing menu bar or menu leaves everything unchanged.
        Container menu = getMarvinMenuBar(getRootPane());
        if (menu != null) {
            Component[] comps = menu.getComponents();
            int i = 0;
            while(i < comps.length && 
                    (comps[i].getName() == null 
                            || comps[i].getName().equalsIgnoreCase("file") == false)) i++;  
            if (i < comps.length) {
                JPopupMenu tmp = ((JMenu)comps[i]).getPopupMenu();
                if (tmp != null) {
                    comps = tmp.getComponents();
                    i = 0;
                    while(i < comps.length && 
                            (comps[i].getName() == null 
                                    || comps[i].getName().equalsIgnoreCase("recentfiles") == false)) i++;
                    if (i < comps.length) {
                        JPopupMenu recentfiles = ((JMenu)comps[i]).getPopupMenu();
                        if (recentfiles != null) {
                            recentfiles.removeAll();
                            ViewRecentFileActions rfa = new ViewRecentFileActions(this);
                            Action[] actions = rfa.getActions();
                            for (int j = 0; j < actions.length; j += 1)
                                recentfiles.add(new JMenuItem(actions[j]));
                            updateMarvinMenuBar(getRootPane(), (JMenuBar)menu);
                        }
                    }
                }
            }   
        }
    }
    
    
    
    void launchSketcher(int index) {
        // The bridge is loaded once, initialised with the panel and given the molecule provider; a
        // load failure returns without showing anything. Afterwards the cell is removed from the
        // panel, and setMolRemoveSketch puts it back.
        if (skbridge == null) {
            try {
                skbridge = (CallbackIface)MarvinModule.load("view.swing.MViewSketch", this);
            } catch (SecurityException sex) {
                getErrorDisplay().firewallError(sex, null);
            }
            if (skbridge == null)
                return;
            skbridge.callback("init", this);
            skbridge.callback("setProvider", getSketchMoleculeProvider());
        }        
        skbridge.callback("show", new Integer(index));
        viewHandler.removeCellFromPanel(index);
    }
    
    
    public void setSketchMoleculeProvider(MoleculeProvider provider) {
        sketchMoleculeProvider = provider;
    }
    
    
    public MoleculeProvider getSketchMoleculeProvider() {
        // A default provider built on this panel is created on first request.
        if (sketchMoleculeProvider == null)
            sketchMoleculeProvider = new DefaultSketchMoleculeProvider(this);
        return sketchMoleculeProvider;
    }
    
    
    private void openMSpace() throws Exception {
        // The dialog is shown before molecules are added. With a visible selected cell only that
        // cell's cloned molecule is added and a returned exception is rethrown; otherwise the
        // viewer gets the visible rows × columns layout and the cells are added in order until one
        // lacks a document, so a 2×3 layout takes up to 6.
        CallbackIface msw = loadMSpaceViewer();
        JDialog mspaceDialog = getMSpaceDialog(msw);
        mspaceDialog.setVisible(true);

        int i = getVisibleSelectedCellIndex();
        if (i >= 0) {
            if (getDocument(i) == null)
                return;
            MDocument doc = getDocument(i).cloneDocument();
            Molecule m = (Molecule) doc.getMainMoleculeGraph();
            m.setGUIContracted(false);
            Object o = msw.callback("addMoleculeToEmptyCell", m);
            if (o != null && o instanceof Exception)
                throw (Exception) o;
        } else {
            int [] s = new int [] { getVisibleRows(), getVisibleCols() };
            msw.callback("setLayout", s);
            for (i = 0; i < s[0]*s[1] && getDocument(i) != null; i++) {
                MDocument doc = getDocument(i).cloneDocument();
                Molecule m = (Molecule) doc.getMainMoleculeGraph();
                m.setGUIContracted(false);
                msw.callback("addMoleculeToEmptyCell", m);                
            }
        }
    }
    
    
    public void doubleClick(int index) {
        // The sketcher opens only at editing level 2; otherwise the cell is detached when
        // detaching is allowed.
        if (!openSketcher(index)) {
            openViewer(index);
        }
    }
    
    
    public boolean isSketchOpened(int index) {
        // Without a bridge, or when it gives no answer, the sketch counts as closed.
        if (skbridge != null) {
            Object o = skbridge.callback("isOpened", new Integer(index));
            if (o != null)
                return ((Boolean)o).booleanValue();
        }
        return false;
    }

    
    public boolean openSketcher(int index) {
        boolean allowed = false;
        if (getEditable() == 2) {
            beginHourglass();
            try {
                launchSketcher(index);
                allowed = true;
            } finally {
                endHourglass();        
            }
        }
        return allowed;
    }
    
    
    public boolean openViewer(int index) {
        boolean allowed = false;
        if (isDetachable()) {
            beginHourglass();
            try {
                setWinmode(1, index);
                allowed = true;
            } finally {
                endHourglass();        
            }
        }
        return allowed;
    }


    public void closeSketcher(int index) {
        if (skbridge != null)
            skbridge.callback("close", new Integer(index));
    }

    
    public void destroySketcher() {
        if (skbridge != null) {
            skbridge.callback("destroy", null);
            skbridge = null;
        }
        
    }
    
    
    protected void clean(int icell) {
        final int dim = getCleanDim();
        // Always cleans with the current dimension and a progress dialog.
        clean0(icell, getCleanDim(), true);
    }
    
    
    private void hydrogenize(String cmd, int icell) {
        // Same pattern as aromatize; the command string chooses between adding and removing
        // hydrogens.
        final String[] msg = new String[1];
        MDocStorage ds = viewHandler.getStorage();
        boolean r = false;
        boolean hydr = cmd.equals("hydrogenize");
        if (icell == -1) {
            r = ds.hydrogenizeAll(hydr, msg);
            if (r)
                visibleCells(true);
        } else {
            final int irec = viewHandler.recordIndexFromMolCellIndex(icell);
            final String key = viewHandler.fieldKeyFromMolCellIndex(icell);
            r = ds.hydrogenize(irec, key, hydr, msg);
            if (r && getVisibleCellIndex(icell) != -1)
                viewHandler.setVisibleCell(icell);
        }
        if (r)
            viewHandler.repaintMolComponent(icell);
        if (msg[0] != null)
            JOptionPane.showMessageDialog(this, msg[0], "Cannot perform operation", JOptionPane.WARNING_MESSAGE);        
    }
    

    public void setAnimatedIfNeeded(final int icell) {
        // The menu items are set on the event thread: a record read in the background holds the
        // storage, which the event thread may wait for while it lays out the cells.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setAnimatedIfNeeded(icell);
                }
            });
            return;
        }
        int i = getSelectedCellIndex();   
        // The menu is updated when the selected cell is icell, when icell is negative and a cell
        // is selected, or when nothing is selected and only one cell exists; with cell 2 selected
        // an update for cell 5 is ignored.
        if ((i >= 0 && (i == icell || icell < 0)) || (i < 0 && getMolCount() == 1)) 
            setAnimated(i, getAnimLength(icell));
    }
    
    
    public String getAnimated() {
        MarvinModule r = this.animator;
        // Without a loaded animator there is no animation state to report.
        return (r != null ? (String)r.getSomething("getAnimated") : null);       
    }
    
    
    public boolean isAnimated(int icell) {
        MarvinModule r = this.animator;
        if (r != null && icell >= 0) {
            // The animator answers a query keyed by the boxed cell index with a Boolean.
            Boolean b = (Boolean) r.getSomething(new Integer(icell));
            return b.booleanValue();                
        }
        return false;
    }
    
    /** Sets animation mode for the specified cell. */
    public void setAnimated(int icell, int l) {
        JMenuItem[] mis = new JMenuItem[4];
        boolean v = false;
        // With no cell given, the only cell's state is used when the panel holds exactly one.
        if (icell >= 0)
            v = isAnimated(icell);
        else 
            if (getMolCount() == 1)
                v = isAnimated(0);
        setAnimMenuItems(v, l);
  
    }    

    public boolean isAnimSync() {
        return this.animSynchronized;
    }


    public void setAnimSync(boolean s) {
        Boolean old = this.animSynchronized;
        Boolean val = s;
        this.animSynchronized = s;
        changeListeners.firePropertyChange("animSync", old, val);
    }

    
    public void animate(String args) {
        // Loads the animator on first use before sending the command.
        MarvinModule r = getAnimator();
        r.modfunc("animate " + args);
    }


    public void setSpin(int i, double[] spin) {
        // Index -1 addresses every cell, as molInit uses for the "spin" parameter.
        Object[] args = new Object[2];
        args[0] = new Integer(i);
        args[1] = spin;
        MarvinModule r = getAnimator();
        if (r != null)
            r.modfunc(args);
    }
    
    
    public boolean getDragToSpin() {
        return viewActions.getDragToSpin().isSelected();
    }
    

    /** Returns winscale parameter (pixels per 1 angstrom bond length)  */
    public double getWinScale() {
        return winScale;
    }


    /**
     * Sets winscale parameter.
     */
    public void setWinScale(double scale) {
        // Needs a handler, since it applies the scale to every cell before listeners hear of it.
        Double old = new Double(this.winScale);
        this.winScale = scale;
        viewHandler.setWinScale(scale);

        Double val = new Double(scale);
        changeListeners.firePropertyChange("winScale", old, val);
    }
    
    
    private void initZoom() {
        // Every existing painter recomputes its zoom, as after a tab scale change.
        int nrec = viewHandler.getNumRecords();
        for (int irec = 0; irec < nrec; irec += 1) {
            int nm = viewHandler.getNumMoleculesInRecord();
            for (int im = 0; im < nm; im += 1) {
                int icell = irec * nm + im;
                MolPainter p = viewHandler.getMolPainter(icell);
                if (p != null)
                    p.initZoom();
            }
        }
    }
    
    
    /**
     * Gets the tabScale parameter 
     * (scaling of text fields in gridbag cells).
     */    
    public double getTabScale(boolean simpleIfCalcInProgress) {
        // With the flag set and a calculation running, the stored value is returned without
        // locking, so callers do not wait for the calculation. Otherwise a pending recalculation
        // runs first.
        if (simpleIfCalcInProgress && tabScaleCalcInProgress != 0)
            return this.tabScale;
        synchronized (tabScaleLock) {
            if (tabScaleCalcNeeded) {
                tabScaleCalcNeeded = false;
                setTabScale(getBestTabScale((MProgressMonitor)null));
            }
            return tabScale;
        }
    }
    
    
    /**
     * Gets the current tabScale parameter 
     * (scaling of text fields in gridbag cells).
     * It never triggers calculation of <code>tabScale</code> value when
     * it is expected to have negative value.
     */
    public double getTabScaleSimple() {
        synchronized (tabScaleLock) {
            return tabScale;
        }
    }
    
    
    /**
     * Sets the tabScale parameter 
     * (scaling of text fields in gridbag cells).
     */
    public void setTabScale(double scale) {
        // Painters are rezoomed and listeners told while the lock is held, so concurrent readers
        // see the new value only with its effects.
        synchronized (tabScaleLock) {
            Double old = new Double(this.tabScale);
            tabScale = scale;

            Double val = new Double(scale);
            initZoom();
            changeListeners.firePropertyChange("tabScale", old, val);
            repaint();
        }
    }

    public double getTabScale(int i) {
        synchronized(tabScaleLock) {
            // A non-positive stored value is replaced by the best value for that cell, without
            // storing it.
            double x = tabScale;
            return x > 0 ? x : getBestTabScale(i);
        }
    }
    

    
    /**
     * Calculates best tab scale based on visible molecules 
     * and field data size.
     */
    public double getBestTabScale(int icell) {
        synchronized(tabScaleLock) {
            // The cell is split into record and slot before the handler calculates.
            int nm = viewHandler.getNumMoleculesInRecord();
            int irec = icell/nm;
            int im = icell - nm*irec;
            return viewHandler.getBestTabScale(irec, im);
        }
    }
    
    
    /**
     * Calculates best tab scale based on cached molecules 
     * and field data size.
     */
    public double getBestTabScale(MProgressMonitor pmon) {
        // The counter rises before the lock is taken, so callers of getTabScale(true) stop waiting
        // even while this call is still blocked. The result is the smallest positive value over
        // every cell, or -1 if none is positive; 0.8, -1 and 0.5 give 0.5.
        tabScaleCalcInProgress++;
        try {
            synchronized (tabScaleLock) {
                double min = -1;
                int nrec = viewHandler.getNumRecords();
                if (pmon != null)
                    pmon.initProgressMonitor(null, 0, nrec);
                for (int irec = 0; irec < nrec; irec += 1) {
                    int nm = viewHandler.getNumMoleculesInRecord();
                    for (int im = 0; im < nm; im += 1) {
                        double x = getBestTabScale(irec * nm + im);
                        if ((min < 0 && x > 0) || (min > 0 && x > 0 && x < min))
                            min = x;
                    }
                    // the number of records may grow while calculating
                    int n = viewHandler.getNumRecords();
                    if (n != nrec) {
                        nrec = n;
                        if (pmon != null)
                            pmon.setMaximum(nrec);
                    }
                    if (pmon != null) {
                        pmon.setProgressValue(irec);
                        // Cancelling stops early and returns the minimum found so far.
                        if (pmon.isCanceled())
                            break;
                    }
                }
                if (pmon != null)
                    pmon.setProgressValue(nrec);
                return min;
            }
        } finally {
            tabScaleCalcInProgress--;
        }
    }

    
    /** 
     * Gets autoTabScale property (automatic 
     * scaling tabScale after adding new molecule).
     */
    public boolean getAutoTabScale() {
        return autoTabScale;
    }
    
    
    /**
     * Sets autoTabScale property 
     * (automatic scaling tabScale after adding new molecule)
     */
    public void setAutoTabScale(boolean v) {
        synchronized(tabScaleLock) {
            Boolean old = this.autoTabScale;
            Boolean val = v;
            this.autoTabScale = v;
            changeListeners.firePropertyChange("autoTabScale", old, val);
        }
    }
    
    
    /** Shows print dialog to print out view. */
    public void print() {
        // Options 0, 1 and 2 print all cells, the visible cells or the selected cell; closing the
        // dialog prints nothing.
        String message = "Print Mode";
        String[] options = { "All", "All Visible", "This Molecule" };
        int res = MessagePanel.showOptionDialog(this, "Print Mode", message,
                options, options[0]);
        if (res == 0) {
            doPrintAll();
        } else if (res == 1) {
            doPrintVisible();
        } else if (res == 2) {
            doPrintCell();
        }
    }

    
    private void visibleCells(boolean set) {
        // Cells are laid out here only when the storage has no document source.
        if (viewHandler.getStorage().getDocSource() == null) { 
            viewHandler.visibleCells(set);
        }
    }

    public void setDebug(int debug) {
        super.setDebug(debug);
        // The handler only takes a flag: any non-zero level turns its debugging on.
        if (viewHandler != null)
            viewHandler.setDebug(debug != 0);
    }
    
    
    public void destroy() {
        // Shutdown order: the animator, then the handler, then the sketcher bridge, and the
        // superclass last.
        MarvinModule animator = this.getAnimator(); 
        if (animator != null)
            animator.modfunc(new String("destroy") );
        if (viewHandler != null) {
        	viewHandler.destruct();
            viewHandler = null;
        }
        if (skbridge != null) {
            skbridge.callback("destroy", null);
            skbridge = null;
        }
        super.destroy();
    }    
    
    
    public void exit() {        
    	// The background for the current dimension and the hydrogen settings are always stored;
    	// the color scheme only when it was changed from the interface. A running record preread
    	// is cancelled before the superclass exits.
    	UserSettings settings = getUserSettings();
        
        if (getCleanDim() == 3) {
            settings.setViewMolbg3d(getMolbg());
        } else {
            settings.setViewMolbg2d(getMolbg());
        }
        
        if (colorSchemeChangedFromGUI) {
            settings.setViewColorScheme(getColorScheme());
        }
        
        settings.setViewImplicitH(getImplicitH());
        settings.setViewExplicitH(getExplicitH());
        
        ViewHandler vh = viewHandler;
        if (vh != null) {
        	RecordFetcher rf = vh.getRecordFetcher();
        	if (rf != null)
        		rf.cancelPreread();
        }
        super.exit();
    }    
    
    
    public void addActionListener(ActionListener l) {
        // Listeners also receive the navigation actions' events, matching what the constructor
        // does for the panel itself.
        super.addActionListener(l);
        addActionListenerToMyActions(l);
    }


    private void addActionListenerToMyActions(ActionListener l) {
        for (int i = 0; i < navigationActions.length; i += 1)
            navigationActions[i].addActionListener(l);
    }
    

    public void removeActionListener(ActionListener l) {
        super.removeActionListener(l);
        for (int i = 0; i < navigationActions.length; i += 1)
            navigationActions[i].removeActionListener(l);
    }
    
    
    public String getFormat() {
        // A missing format counts as "DEFAULT", which resolves to the selected document's input
        // format, or else to the first cached document that has one; records that cannot be read
        // are skipped, and "DEFAULT" remains if none has a format.
        String fmt = super.getFormat();
        if (fmt == null)
            fmt = "DEFAULT";
        if (fmt.equals("DEFAULT")) {
            MDocument doc = getSelectedDocument();
            String f = null;
            if (doc != null) {
                f = doc.getInputFormat();
                return f != null ? f : fmt;
            }
            MDocStorage ds = viewHandler.getStorage();
            int[] indices = ds.getCachedDocIndices();
            for (int i = 0; i < indices.length; ++i) {
                int k = indices[i];
                try {
                    doc = ds.getMainDoc(k);
                    if (doc == null) 
                        continue;
                    f = doc.getInputFormat();
                    if (f == null)
                        continue;
                    return f;
                } catch (MDocStorage.RecordUnavailableException ex) {
                } catch (IOException ex) {
                }
            }
        }
        return fmt;
    }


    MarvinModule getAnimatorForSaving(int i) {
        MarvinModule r = this.animator;
        // Asks the animator for a copy with the command "cloneForSaving" plus the index; null when
        // no animator is loaded.
        return (r != null ? (MarvinModule) r.modfunc("cloneForSaving" + i)
                : null);
    }
    
    
    private void showNoCellSelectedError() {
        JOptionPane.showMessageDialog(this, 
                "Select a molecule first.", 
                "No molecule selected", 
                JOptionPane.ERROR_MESSAGE);
    }
    
    protected void setMarvinCursor(Cursor cursor) {
        // The handler chooses the cursor itself.
        if (viewHandler != null)
            viewHandler.setMarvinCursor();
    }


    private void initActions() {
        viewActions = new ViewActions(this);
        // Drag-to-spin starts selected.
        viewActions.getDragToSpin().setSelected(true);
        getCommonActions().initAccelerators(this);
        
        // Nine navigation actions bound to the bare keys (mask 0); their command names are matched
        // in actionPerformed.
        navigationActions = new MAction[9];
        int keymask = 0;
        
        navigationActions[0] = createAction("vkDown", "vkDown",
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, keymask));
        navigationActions[1] = createAction("vkEnd", "vkEnd", KeyStroke
                .getKeyStroke(KeyEvent.VK_END, keymask));
        navigationActions[2] = createAction("vkEnter", "vkEnter", KeyStroke
                .getKeyStroke(KeyEvent.VK_ENTER, keymask));
        navigationActions[3] = createAction("vkHome", "vkHome", KeyStroke
                .getKeyStroke(KeyEvent.VK_HOME, keymask));
        navigationActions[4] = createAction("vkLeft", "vkLeft", KeyStroke
                .getKeyStroke(KeyEvent.VK_LEFT, keymask));
        navigationActions[5] = createAction("vkPageDown", "vkPageDown",
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, keymask));
        navigationActions[6] = createAction("vkPageUp", "vkPageUp", KeyStroke
                .getKeyStroke(KeyEvent.VK_PAGE_UP, keymask));
        navigationActions[7] = createAction("vkRight", "vkRight", KeyStroke
                .getKeyStroke(KeyEvent.VK_RIGHT, keymask));
        navigationActions[8] = createAction("vkUp", "vkUp", KeyStroke
                .getKeyStroke(KeyEvent.VK_UP, keymask));
    }
    
    
    private void initTransient() {
        // Recreates the transient lock, and lets an existing handler restore its own transient
        // state.
        tabScaleLock = new Object();
        if (viewHandler != null)
        	viewHandler.initTransientC();
    }

    
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException { 
        // Default deserialization leaves tabScaleLock null, so it is recreated before the panel is
        // used.
        in.defaultReadObject(); 
        initTransient();
    }

    
    /**
     * Counters shared by every instance and not synchronized.
     */
    private static long total = 0, live = 0;
    
    
    public static long getTotalInstanceNumber() {
        return total;
    }
    
    
    public static long getLiveInstanceNumber() {
        return live;
    }

    
    protected void finalize() throws Throwable {
        // Balances the live++ of the constructor.
        live--;
        if (getDebug() != 0)
            System.err.println("ViewPanel#" + hashCode() + " died");
        super.finalize();
    }


	public JMenu addPagesMenu(Container menu, boolean inPopup) {
		// The pages submenu is built by the shared page actions and also returned for the caller's
		// use.
		PagesActions pgactions = getCommonActions().getPagesActions();
		JMenu submenu = pgactions.createMenu(inPopup);
		menu.add(submenu); 
		return submenu;
	}



    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.MolPanel#getGlobalGUIProperties()
     */
    public MPropertyContainer getGlobalGUIProperties() {
        MPropertyContainer newPC = super.getGlobalGUIProperties();
        return newPC;
    }



    /* (non-Javadoc)
     * @see beldetia.marvin.common.swing.MolPanel#setGlobalGUIProperties(beldetia.struc.MPropertyContainer)
     */
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        // When global properties are set, the current background and rendering are written to the
        // user settings for the current dimension, the navigation mode is read back from them, and
        // the bond, implicit-hydrogen and color scheme values are stored too.
        super.setGlobalGUIProperties(gp);
        if (globalGUIProperties != null) {
            UserSettings userSettings = getUserSettings();
            if (getCleanDim() == 2) {
                userSettings.setViewMolbg2d(getMolbg());
                userSettings.setViewRendering2d(getRendering());
                String s = userSettings.getViewNavmode2d();
                setNavmode(s);
            }
            else {
                userSettings.setViewMolbg3d(getMolbg());
                userSettings.setViewRendering3d(getRendering());
                String s = userSettings.getViewNavmode3d();
                setNavmode(s);
            }
            userSettings.setViewAnyBond(getAnyBond());
            userSettings.setViewImplicitH(getImplicitH());
            userSettings.setViewColorScheme(getColorScheme());
        }        
    }



    public void setEnabled(boolean enabled) {
        // Only direct child components follow the enabled state.
        super.setEnabled(enabled);
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; ++i)
            comps[i].setEnabled(enabled);
    }

    public boolean isDraggable() {
        return draggable;
    }
    
    
    public void setDraggable(boolean b) {
        // No event is fired when the value does not change.
        if (draggable == b)
            return;
        Boolean old = draggable, val = b;
        draggable = b;
        changeListeners.firePropertyChange("draggable", old, val);
    }


	public void setValenceErrorVisibleInView(boolean v) {
	    // The shared painter settings and the superclass are updated under the same panel lock, so
	    // painting does not see them out of step.
	    synchronized (getMolPanelLock()) {
	        painterCommon.setValenceErrorVisibleInView(v);
	        super.setValenceErrorVisibleInView(v);
	    }
	}

    public boolean isEnableRgroups() {
        // Tests the same display-option bit that the save paths use to keep R-group structures
        // whole.
        return (painterCommon.getDispopts() & 0x4000000) != 0;
    }
    
}
