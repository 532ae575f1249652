package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.LoadSave;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.ActionRadioButtonMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MActionComponent;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.ExternalFileLoader;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MFontProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MStringProp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Subclasses supply the molecule cells (getMolCount, getDocument, repaintMols, updateMol), the
 * names and values of the per-mode defaults, cleaning and the real cursor handling. This class
 * adds the shared plumbing on top of them: option setters, parameter parsing, loader scheduling,
 * child-window bookkeeping, menu building and module loading. The panel registers itself as a
 * listener on plugin actions (initPluginActions) and, for a child panel, on the parent's
 * UserSettings, so propertyChange can be entered from several sources.
 */
public abstract class MolPanel extends JPanel
                               implements DispOptConsts,
                                          BasicActions.CCCPListener,
                                          PagesActions.Listener,
                                          HourglassHandler,
                                          CallbackIface,
                                          KeyListener,
                                          ActionListener,
                                          PropertyChangeListener,
                                          ParentPanelIface,
                                          GuiPropertiesIface,
                                          MolLoader.Handler {

     private static final long serialVersionUID = -19578023165217718L;
    /**
     * Version string that getVersion returns and that doHelp passes to the about dialog.
     */
    public static final String mver = 
        beldetia.marvin.VersionInfo.MARVIN_VERSION;
    /**
     * Selectors for doHelp(int): HELP_CONTENTS and HELP_QUICKHELP pick a help URL, while
     * HELP_LICENSES and HELP_ABOUTJVM open dialogs; any other value falls into the URL branch with
     * no URL chosen.
     */
    public static final int HELP_CONTENTS   = 0;
    public static final int HELP_QUICKHELP  = 1;
    public static final int HELP_LICENSES   = 2;

    public static final int HELP_ABOUTJVM   = 4;

    /**
     * Computed once in the static block; true only when the "browser" system property is readable
     * and set, the OS is macOS with a 10.2 version and the Java version starts with 1.3.1.
     * changeFocus and allowKeyListener consult it.
     */
    public static final boolean NETSCAPE_FOCUS_CRASH_BUG;
    /**
     * Instance of beldetia.marvin.util.U12 created by reflection in the static block, or null when
     * that fails; loadCursor calls it for "createCursor" and showWindow for "unminimizeFrame".
     */
    protected static final CallbackIface JAVA12_UTIL;
    public static final int LS_FILE = 0;
    public static final int LS_FMT = 1;
    public static final int LS_CMD = 2;
    public static final int LS_MOL = 3;
    public static final int LS_MOLCOUNT = 4;
    /**
     * Global bundle used by createMenuG and getDefaultLocales; RESOURCES below holds the texts
     * specific to this class.
     */
    public static final ResourceBundle GRESOURCES; //global resources for all applets
    private static final ResourceBundle RESOURCES;
    /**
     * Text from RESOURCES shown by testNewThreadBug and by startLoader when creating a loader
     * throws SecurityException.
     */
    private static final String NEW_THREAD_BUG_DESC; // Sun JVM bug description
    private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);
    /**
     * Monitor for waitcount, setFile from molLoaderFinished and the aromatize loops; transient, so
     * initTransient recreates it and getMolPanelLock creates it on demand if still null.
     */
    private transient Object molPanelLock; // not a Mutex
    /**
     * Set by the static block when a plugin configuration resource can be opened; pluginsAvailable
     * also accepts a "toolfiles" parameter instead.
     */
    private static boolean isPluginsConfigExists = false;

    // these flags can be switched off from the extending classes...
    private boolean writeEnabled   = true;
    private boolean popupMenusEnabled = true;
    /**
     * Menu built by the last addToolsMenu call; pluginActionPerformed disables it while a plugin
     * runs and re-enables it afterwards.
     */
    private transient JMenu toolsMenu = null;

    public boolean experimentalEnabled = false;

    /**
     * store clean functions dimension. 2 or 3
     * @see #getCleanDim()
     * @see #setCleanDim(int)
     */
    private int cleanDim = 2;

    /**
     * Shared painter state: the dispopts int, the invisible-set mask, set colors and size values.
     * Getters read it directly, and fireDispoptsChange compares its dispopts before and after a
     * change.
     */
    public final MolPainterCommon painterCommon = new MolPainterCommon();

    /**
     * Background of the molecule canvas, kept apart from the Swing background that setBackground
     * changes.
     */
    private Color molbg; //molecule background
    /**
     * Becomes true only when doSetColorScheme selects a scheme index different from the current
     * one; nothing in this class resets it.
     */
    protected boolean colorSchemeChangedFromGUI=false;
    
    /**
     * Listener support created on demand by createVecs. Several setters (setInvisibleSets,
     * setAutoScale, setFile, setDirectory, setAnimFPS, setDebug) use it without calling
     * createVecs, so they rely on init(0), setFormat or addPropertyChangeListener having created
     * it first.
     */
    public PropertyChangeSupport changeListeners = null;

    protected List<MDocPasteListener> pasteListeners = new ArrayList<MDocPasteListener>();

    /**
     * Level the no-argument init() runs next; init(n) stores n + 1, so repeated init() calls step
     * through 0 and 1 and then do nothing.
     */
    protected int initlevel = 0;

    /**
     * applet reference, can be null if the class is not subclass of
     * MarvinApplet
     */
    protected JApplet applet = null;

    /**
     * For displaying exceptions.
     * This field always contains a {@link SwingErrorDisplay}.
     */
    protected ErrorDisplay errorDisplay;

    //helpMenu items
    protected CallbackIface helpModule = null;
    protected boolean  javaHelpRequested = false;
    protected boolean autoScale = false;

    protected double bondFudge = 1.12;
    protected boolean guessBonds = false;
    /**
     * Table of 256 entries, each set to Integer.MAX_VALUE by the constructor; regenBonds hands it
     * to the RegenBonds module and replaces it with the array the module returns.
     */
    protected int[] maxBonds = new int[256];

    protected Vector menuBarChangeListeners = new Vector();
    protected List<ActionListener> actionListeners = new ArrayList<ActionListener>();

    protected URL defaultHelpURL = null;
    protected URL defaultQuickHelpURL = null;

    protected transient boolean isSavedBeforeExit = false;

    /**
     * Format string returned by getFormat; setFormat and the "molFormat" parameter replace it.
     */
    private String molFormat = "DEFAULT";

    private MolPanel parentMolPanel;	// parent molpanel association
    /**
     * Pending and running loaders; every access synchronizes on the list itself. It is transient
     * and rebuilt by initTransient, both in the constructor and after deserialization.
     */
    private transient List<MolLoader> loaders; // see startLoader()
    private int autoAromatize = 0; //cmdline property. 0=off, -1=-arom, +1=+arom.
    private int autoHydrogenize = 0; //cmdline property. 0=off, -1=-hyd, +1=+hyd.
    private boolean autoClean = false; //cmdline property.
    /**
     * Parameter table read by getParameter; setProperties and changeProperty store every key
     * lower-cased, and getParameter lower-cases the query, so lookups ignore case.
     */
    private Properties properties = new Properties(); //default parameters, and the user parameters

    protected UserSettings userSettings;

    private boolean loadingEnabled = true;
    private int debug = 0;

    /**
     * Edit-source window cached by editSource so only one is created; closeEditSource clears it.
     */
    private CallbackIface edsrcwin = null; //singleton edit source window
    /**
     * Current molecule file; setFile keeps it null when given null or a directory, and
     * moleculeDirectory then holds the directory.
     */
    private File moleculeFile = null;
    private File moleculeDirectory = null;
    private SaveImageTool saveImageTool;
    private boolean saveIniEnabled = false;

    /**
     * Load/save module created on the first saveMolfile or openMolfile call and reused afterwards.
     */
    private transient CallbackIface loadsave = null;
    private transient CallbackIface multiMoleculeSave = null;
    private CommonActions commonActions;
    /**
     * Navigation-mode mapping and label handed to CommonActions when initActions builds the
     * actions.
     */
    private int[] navmodeMap;
    private String navmodeNoneLabel = null;

    //props and actions
    protected transient MPropertyContainer globalGUIProperties;
    /**
     * Registered child windows mapped to a visibility counter: showWindow stores 1, hideWindow 0,
     * and startstop moves it by one per stop or start. All access synchronizes on the map.
     */
    private Map<Window,Integer> vframes = new HashMap<Window,Integer>();
    /**
     * Molecules keyed by loader path, filled by molLoaderFinished for preloaded ids or when
     * cacheMols is on, and read by getFromMolCache.
     */
    private Map<String, Molecule[]> molCache = new Hashtable<String, Molecule[]>();
    private boolean cacheMols = false;

    private Cursor cursor = null;
    /**
     * Eight cursors indexed by the navigation-mode field of dispopts; entries 1, 3 and 4 are
     * loaded from images and the rest use the default cursor.
     */
    protected final Cursor[] navmodeCursors;
    /**
     * Number of beginHourglass calls not yet matched by endHourglass; above zero getCurrentCursor
     * returns the wait cursor.
     */
    private int waitcount = 0;
    private boolean javaChecked = false;

    /**
     * Animation frame rate; molInit sets it to 10 unless the "animFPS" parameter gives another
     * value.
     */
    private double animFPS;
    private double animDelay;

    private transient CallbackIface pluginManager = null;
    /**
     * Parallel arrays indexed by plugin number and filled together by initPluginActions: the
     * action, its group name and the group mnemonic.
     */
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;
    protected transient MarvinModule jscripter = null;
     /**
      * '\0' means no escape character; molInit takes the first character of the "escapeChar"
      * parameter, and getParameter and createMStringTokenizer apply it.
      */
     private char escapeChar = '\0';

    static {
        // Environment probes used only to compute NETSCAPE_FOCUS_CRASH_BUG below.
        String ver = System.getProperty("java.version");
        String osver = System.getProperty("os.version");

        String browser = null;
        try {
            // Reading this property may be refused; browser then stays null and the flag is false.
            browser = System.getProperty("browser");
        } catch (SecurityException se) {}
        NETSCAPE_FOCUS_CRASH_BUG = (browser != null &&
                                    Environment.MACOS &&
                                    osver.startsWith("10.2") &&
                                    ver.startsWith("1.3.1"));
        // The global bundle is loaded first. getResourceBundle asks getDefaultLocales, which reads
        // GRESOURCES, so this first lookup gets null locales and the later one uses the LOCALES
        // entry of the global bundle.
        GRESOURCES = getResourceBundle("beldetia/marvin/dict");
        RESOURCES = getResourceBundle(MolPanel.class.getName());

        NEW_THREAD_BUG_DESC = RESOURCES.getString("newThreadBugDesc");

        CallbackIface util = null;
        try {
            // Any failure (class missing, instantiation error) leaves util null, and JAVA12_UTIL
            // is null from then on.
            Class cl = Class.forName("beldetia.marvin.util.U12");
            util =  (CallbackIface)cl.newInstance();
        } catch (Exception ex) {}
        JAVA12_UTIL = util;
        
        InputStream is = null;
        // Looks for an external plugins/plugins.properties first and falls back to
        // /xjars/plugins.properties on the classpath.
        ExternalFileLoader ppLoader = new ExternalFileLoader("plugins/plugins.properties");
        is = ppLoader.openFileOutJar();
        if (is == null) 
        	is = Environment.getResourceAsStream(MolPanel.class, "/xjars/plugins.properties");
        // Only the existence of the file matters here, so the stream is closed at once; it is read
        // again later by the plugin manager, if at all.
        if (is != null) {
            try {
                is.close();
                isPluginsConfigExists = true;
            } catch (IOException e) {
                System.err.println("Error reading plugin configuration:\n" +
                                   "/xjars/plugins.properties.");
            }
        }
    }

    /**
     * Two kinds of panel come out of this: a top-level one (parent null or a JApplet) that owns
     * its settings, and a child one (parent is a MolPanel) that borrows the parent's applet and
     * settings. For any other parent neither branch runs, and userSettings stays as passed in. The
     * order matters: settings are fixed before errorDisplay, properties, initActions and
     * setCleanDim, which all read or write them.
     */
    public MolPanel(Component parent, int dim, UserSettings settings, int[] navmap, String navnonelabel) {
        molbg = Color.white;
        userSettings = settings;
        navmodeMap = navmap;
        navmodeNoneLabel = navnonelabel;

        // A null parent casts to a null JApplet, so an application panel gets applet == null and
        // takes this branch too.
        if (parent ==  null || parent instanceof JApplet){
            parentMolPanel = null;
            applet = (JApplet)parent;
            if (settings == null) {
                userSettings = new UserSettings();
                /*
                 * try to load only if it is an application, otherwise
                 * the settings are added after the 'setProperties' call
                 */

                if (applet == null) userSettings.tryToLoad();
            }
            // Top-level panels register as owners; exit saves the settings file only when
            // getOwnerCount() is 1.
            userSettings.addOwner(this);
        }
        else if (parent instanceof MolPanel) {
            // A child shares the parent's settings object when none is given and listens to it, so
            // propertyChange sees changes the parent makes.
            parentMolPanel = (MolPanel)parent;
            applet = parentMolPanel.getApplet();
            if (settings == null) userSettings = parentMolPanel.userSettings;
            userSettings.addPropertyChangeListener(this);
        }
        //if parent is a MolPanel and the settings is null
        //then its settings will be given by its parent panel

        errorDisplay = new SwingErrorDisplay(this, applet, this);

        // load the stored My Templates in applet mode
        if (applet != null && isMyTemplatesEnabled()) {
            // Reads the stored settings into a scratch table and copies the "tmpls128" entry
            // unless it holds the "*My Templates*" placeholder. isMyTemplatesEnabled returns false
            // in this class, so this runs only when a subclass enables it.
            Properties props = new Properties();
            userSettings.tryToLoad(props);
            String mytemplstr = props.getProperty("tmpls128");
            if (mytemplstr != null && !mytemplstr.equals("*My Templates*"))
            	userSettings.put("tmpls128", mytemplstr);
        }
        // Seeds the parameter table with the user's settings under lower-cased keys, so
        // getParameter finds them before any explicit parameter is set.
        userSettings.addWithLCKeysTo(properties); // implicit properties of the user
        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        // Each bond-count limit starts at Integer.MAX_VALUE, meaning no limit, until the
        // RegenBonds dialog returns new values.
        for (int i = 0; i < maxBonds.length; i++) {
            maxBonds[i] = Integer.MAX_VALUE;
        }

        // addPropertyChangeListener creates the tool on demand too, so whichever runs first makes
        // the only instance.
        if (saveImageTool == null)
            saveImageTool = new SaveImageTool(this, this, this);

        // Builds CommonActions and syncs the clean, aromatize and display-option groups from
        // userSettings, so settings must already be assigned.
        initActions(); // create actions

        // Creates the loader list and the lock before anything can call startLoader or
        // beginHourglass.
        initTransient(); 
        // Also writes "dimension" into the settings.
        setCleanDim(dim);
        // Array with all eight entries set to the default cursor, then 1, 3 and 4 replaced with
        // image cursors; getCurrentCursor indexes it by the navigation-mode field.
        navmodeCursors = new Cursor[8];
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i = 1; i < navmodeCursors.length; i++) {
            navmodeCursors[i] = navmodeCursors[0];
        }
        navmodeCursors[1] = loadCursor("zoom_32x32.png");
        navmodeCursors[4] = loadCursor("zoomrot_32x32.png");
        navmodeCursors[3] = loadCursor("rot3d_32x32.png");
        // Whenever a "file" event carries a File (not null), the file is added to the recent-file
        // list kept in the settings.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void  propertyChange(PropertyChangeEvent evt) {
                if ("file".equals(evt.getPropertyName())) {
                    Object newval = evt.getNewValue(); // null or file
                    if (newval instanceof File) {
                        addRecentFileToUserSettings((File)newval);
                    }
                }
            }
        });
    }
    
    /**
     * Looks at the nearest Window ancestor; false when the panel is not yet in a window or sits in
     * a Frame.
     */
    public boolean isParentWindowDialog() {
        Window owner = SwingUtilities.getWindowAncestor(this);
        // note that this returns false for a Frame ancestor
        return owner instanceof Dialog;
    }
    
    public Dialog getParentDialog() {
        Window owner = SwingUtilities.getWindowAncestor(this);
        return owner instanceof Dialog ? (Dialog)owner : null;
    }
    
    public Frame getParentFrame() {
        Window owner = SwingUtilities.getWindowAncestor(this);
        return owner instanceof Frame ? (Frame)owner : null;
    }
    
    /**
     * Loads an image from /beldetia/marvin/common/images/ and turns it into a cursor through
     * JAVA12_UTIL; the constructor calls it for three navigation cursors.
     */
    private Cursor loadCursor(String name) {
        return  (Cursor)JAVA12_UTIL.callback("createCursor",
        new Object[] {getClass().getResource("/beldetia/marvin/common/images/" + name), this});
    }


    public MolPanel getParentMolPanel(){
        return parentMolPanel;
    }

    public void init() {
        init(initlevel);
    }

    /**
     * Level 0 creates the listener support, sets the font, reads "debug", then runs molInit,
     * checkRead and checkWrite; level 1 runs molStart. Any Throwable is caught, the panel's
     * children are removed and the error is shown. A NumberFormatException from a numeric
     * parameter gets a message naming the bad text. Other levels only advance initlevel.
     */
    public void init(int initlevel) {
        Throwable ex = null;
        if (initlevel == 0) {
            createVecs();
            setFont(normalFont);
            String s;
            // Parsed before the try block, so a non-numeric "debug" value propagates out of init
            // instead of being shown by errorDisplay.
            if ((s = getParameter("debug")) != null){
                int debug = Integer.parseInt(s);
                setDebug(debug);
            }
        }

        String msg = null; //some text together with an exception, otherwise null
        try {
            switch(initlevel){
            case 0:
                if (this.debug != 0) {
                    String classname = getClass().getName();
                    // Keeps only the simple class name, e.g. "a.b.Sketch" becomes "Sketch".
                    classname = classname.substring(classname.lastIndexOf(".")+1);
                    System.err.println("INIT " + classname);
                }
                molInit();
                checkRead();
                checkWrite();
                break;
            case 1:
                if (this.debug != 0) {
                    String classname = getClass().getName();
                    classname = classname.substring(classname.lastIndexOf(".")+1);
                    System.err.println("START " + classname);
                }
                molStart();
                break;
            }
        }catch (NumberFormatException nfex){
            msg = "cannot read an applet parameter: \""+nfex.getMessage()+
                "\" is not a number";
            ex = nfex;
        }catch (Throwable _ex){
            ex = _ex;
        }
        // Clearing the children leaves only the error shown by errorDisplay in place of a
        // half-initialized panel.
        if (ex != null) {
            removeAll();
            errorDisplay.error(msg, ex);
        }
        // Stored whether or not an error happened, so init() moves on to the next level anyway.
        this.initlevel = initlevel + 1;

        // The Java version warning is shown at most once per panel.
        if (!javaChecked) {
            checkJavaVer();
            javaChecked = true;
        }
    }

    /**
     * Warns only for Java 1.4.1_01 on Windows and does nothing otherwise.
     */
    private void checkJavaVer() {
        if (System.getProperty("java.version").equals("1.4.1_01")) {
            if (Environment.MSWINDOWS) {
                JOptionPane.showMessageDialog(this,
                                              "You are using Marvin with a buggy Java environment (1.4.1_01).\n"+
                                              "This can cause severe errors during running. Please upgrade\n"+
                                              "your Java environment or select another one to run Marvin.",
                                              "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }
    
    /**
     * Created on first use, because after deserialization the transient field starts null.
     */
    public Object getMolPanelLock() {
        if (molPanelLock == null) molPanelLock = new Object(); // lazy creation
        return molPanelLock;
    }

    /**
     * On start, each name in the comma-separated "loadMols" parameter that is not already cached
     * is loaded with an id counting up from 196608; the id advances for cached names too, so each
     * name keeps its position. Then every registered window's counter is decremented on stop or
     * incremented on start and capped at 1: at 1 the window is shown, otherwise it is hidden and
     * disposed. Example: a shown window (1) goes to 0 on stop and back to 1 on start; a window
     * hidden by hideWindow (0) goes to -1 on stop and only to 0 on the next start, so it stays
     * hidden.
     */
    public void startstop(boolean stopped) {
        String s;
        if (!stopped && (s = getParameter("loadMols")) != null) {
            MStringTokenizer mst = new MStringTokenizer(s, ',', '\0');
            int id = 196608; // ids of the preloaded molecules
            while ((s = mst.trimNextToken()) != null) {
                // molLoaderFinished caches these ids, so a second start does not load them again.
                if (!molCache.containsKey(s)) {
                    startLoader(s, null, id, false);
                }
                id++;
            }
        }
        // Works on a copy of the key set because removeDeadWindows may remove entries while the
        // map is being scanned.
        synchronized (vframes) {
            removeDeadWindows();
            Window[] windows = vframes.keySet().toArray(new Window[vframes.keySet().size()]);
            for (int j = 0; j < windows.length; j++) {
                Window f = windows[j];
                Integer iobj = vframes.get(f);
                int i = iobj.intValue();
                if (stopped) {
                    i--;
                } else {
                    i++;
                }
                // Caps the counter so repeated starts never push it above 1.
                if (i > 1) {		// only once restarted
                    i = 1;
                }
                if (i == 1) {   // restart
                    showWindow(f);
                } else {		// destroy
                    vframes.put(f, new Integer(i));
                    f.setVisible(false);
                    f.dispose();
                }
            }
        }
    }
    
    /**
     * Unregisters and disposes every tracked window that is neither the panel's own window nor
     * owned by it. When the panel has no ancestor window, ownedWindows stays null and nothing is
     * removed.
     */
    private void removeDeadWindows() {
        Window parent = SwingUtilities.getWindowAncestor(this);
        Set ownedWindows = null;
        if (parent != null) {
            ownedWindows = new HashSet(Arrays.asList(parent.getOwnedWindows()));
        }
        
        Window[] windows = vframes.keySet().toArray(new Window[vframes.keySet().size()]);
        for (int j = 0; j < windows.length; j++) {
            Window f = windows[j];
            if (ownedWindows != null && f != parent && !ownedWindows.contains(f)) {
                unregWindow(f);
            }
        }
    }

    public void closeWindows() {
        unregWindows();
    }
    
    public boolean isLoadingEnabled() {
        return loadingEnabled;
    }

    public void setLoadingEnabled(boolean v) {
        loadingEnabled = v;
    }

    /**
     * Returns false here, so nothing stops an exit at this level.
     */
    public boolean isExitCanceled() {
        return false;
    }

    /**
     * Destruction of the molpanel.
     */
    public void destroy(){
        // Disposes every registered window, drops this panel as settings owner and releases the
        // clipboard OLE references if any are held.
        closeWindows();
        userSettings.removeOwner(this);
        if (ClipboardHandler.OLEReferenceHolder != null) { // on exit release references
            ClipboardHandler.OLEReferenceHolder.release();
        }
        
    }
    
    /**
     * Same like {@link #exit(boolean)} with argument 'true'.
     */
    public void exit() { exit(true); }
    
    /**
     * Saves preferences to disk if needed.
     * @param destroy if true then destroy molpanel resources.
     */
    public void exit(boolean destroy) {
        // Saving happens only when this panel is the last owner of the settings and either ini
        // saving is on or, in an applet with templates enabled, just the templates are to be
        // stored. checkBeforeSave fills p with the file's contents and v with the keys that
        // changed on disk; if any did, the user is asked whether to overwrite. Any exception is
        // printed and does not stop the exit.
        boolean isSaveOnlyTemplates = applet != null && isMyTemplatesEnabled();
        if (userSettings.getOwnerCount() == 1
            && (saveIniEnabled  || isSaveOnlyTemplates)) {
            try {
                Properties p = new Properties();
                Vector v = new Vector();
                if (saveIniEnabled && userSettings.checkBeforeSave(p, v)) {

                    boolean overwrite = true;
                    // Builds one line per changed key from UserSettings.getDescription, then asks
                    // Yes/No; No leaves the file untouched.
                    if (v.size() != 0) {

                        StringBuffer msg = new StringBuffer();
                        msg.append("User preferences file changed, probably by another Marvin process.\nChanges:\n");
                        for (int i = 0; i < v.size(); i++){
                            String key = (String)v.elementAt(i);
                            String val = p.getProperty(key);
                            String s = UserSettings.getDescription(key, val);
                            msg.append("    - ").append(s).append('\n');
                        }
                        msg.append("Overwrite?");
                        int r = JOptionPane.showConfirmDialog(this, msg.toString(),
                                                              "User Preferences File Changed",
                                                              JOptionPane.YES_NO_OPTION,
                                                              JOptionPane.WARNING_MESSAGE
                                                              );
                        overwrite = (r == JOptionPane.YES_OPTION);
                    }
                    if (overwrite){
                        // may throw IOException
                        userSettings.save("Marvin parameters");
                    }
                }else if (isSaveOnlyTemplates) {
                    // Reached when ini saving is off or checkBeforeSave returned false, and only
                    // in templates mode.
                    saveMyTemplates();
                }
            }catch (Exception ex){
                System.err.println("Marvin cannot save properties file");
                ex.printStackTrace();
            }
        }

        // The plugin manager gets its own save call whether or not the settings were saved.
        if (pluginManager != null) {
            pluginManager.callback("saveParameterSettings", null);
        }
        if (destroy) destroy();
    }
    
    public void saveMyTemplates() throws IOException {
        userSettings.save("Marvin parameters", true);
    }
    
    public void loadMyTemplates() {
        userSettings.tryToLoadTemplates();
    }

    /**
     * disposeFrame does not touch the map, so iterating the key set while disposing is possible;
     * the map is cleared afterwards in one step.
     */
    protected final void unregWindows(){
        synchronized (vframes){
            Iterator it = vframes.keySet().iterator();
            while (it.hasNext()){
                Window f = (Window)it.next();
                disposeFrame(f);
            }
            vframes.clear();
        }
    }

    /**
     * Removes under the map's lock but disposes outside it.
     */
    public final void unregWindow(Window f) {
        synchronized (vframes){
            vframes.remove(f);
        }
        disposeFrame(f);
    }

    /**
     * Records the window as shown (counter 1) and un-minimizes frames when the reflective helper
     * exists; setVisible runs after the lock is released.
     */
    public final void showWindow(Window f) {
        synchronized (vframes) {
            vframes.put(f, new Integer(1));
            if (f instanceof Frame && JAVA12_UTIL != null) {
                JAVA12_UTIL.callback("unminimizeFrame", f);
            }
        }
        f.setVisible(true);
    }

    /**
     * Counter 0 marks it hidden by request; a later start in startstop raises it only to 1 when it
     * was at 0, so such a window reappears on the next start.
     */
    public final void hideWindow(Window f) {
        if (f != null) {
            synchronized (vframes) {
                vframes.put(f, new Integer(0));
                f.setVisible(false);
                f.dispose();
            }
        }
    }

    public final JApplet getApplet(){
        return applet;
    }

    /**
     * Copies every entry with its key lower-cased, adds the user's settings again, then runs
     * init(0), so calling this starts initialization over with the new table.
     */
    public void setProperties(Properties p){
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()){
            String key = (String)e.nextElement();
            properties.put(key.toLowerCase(), p.getProperty(key));
        }
        userSettings.addWithLCKeysTo(properties);
        init(0);
    }

    /**
     * Returns a copy, so callers cannot change the panel's table.
     */
    public final Properties getProperties(){
        return (Properties)properties.clone();
    }

    /**
     * The key may list aliases separated by "|"; each is tried in order and the first value found
     * wins. Example: "bondSpacing|bondWidth" returns the "bondspacing" value if present, otherwise
     * "bondwidth". A missing key is asked from the applet, except that a child panel never asks
     * for "mol" or keys starting with "cell". The value goes through EncodingUtil.decodeJs; when
     * that returns the same object and an escape character is set, the value is run through an
     * MStringTokenizer with that escape and its first token returned.
     */
    public final String getParameter(String key){
        key = key.toLowerCase();
        StringTokenizer st = new StringTokenizer(key, "|");
        while (st.hasMoreTokens()){
            key = st.nextToken();
            String s = properties.getProperty(key);
            if (s == null && applet != null){
                if (parentMolPanel != null
                    && (key.equals("mol") || key.startsWith("cell"))) return null;
                s = applet.getParameter(key);
            }
            if (s != null) {
                String ss = EncodingUtil.decodeJs(s);
                char esc = escapeChar;
                // The identity test (==), not equals, decides whether decodeJs produced a new
                // string.
                if (ss == s && esc != '\0')
                {
                    MStringTokenizer mst =
                        new MStringTokenizer(ss, '\0', esc);
                    ss = mst.nextToken();
                }
                return ss;
            }
        }
        return null;
    }
    
    /**
     * Does nothing until createVecs has made the listener support.
     */
    public void firePropertyChangeEvent(String name, Object oldval, Object newval) {
        if (changeListeners != null) {
            changeListeners.firePropertyChange(name, oldval, newval);
        }
    }

    /**
     * Goes over the listeners from last to first and skips this panel, so an event received from
     * the settings is passed on without re-entering propertyChange.
     */
    private void forwardPropertyChangeEvent(PropertyChangeEvent evt) {
        // forward the event ignoring ourself
        PropertyChangeListener[] listeners = changeListeners.getPropertyChangeListeners();
        for (int i=listeners.length-1; i>=0; --i) {
            if (listeners[i] != this) {
                listeners[i].propertyChange(evt);
            }
        }

    }

    /**
     * The listener is registered in three places: the JComponent support, this panel's own
     * changeListeners and the SaveImageTool, which is created here if the constructor has not made
     * it yet.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        createVecs();
        super.addPropertyChangeListener(l);
        changeListeners.addPropertyChangeListener(l);
        if (saveImageTool == null) {
            saveImageTool = new SaveImageTool(this, this, this);
        }
        saveImageTool.addPropertyChangeListener(l);
    }

    /**
     * Also removes the listener from userSettings, although addPropertyChangeListener never
     * registers it there.
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        super.removePropertyChangeListener(l);
        createVecs();
        changeListeners.removePropertyChangeListener(l);
        userSettings.removePropertyChangeListener(l);
    }

    /**
     * Walks a popup or menu tree depth-first and turns off lightweight popups on each popup found;
     * plain menu items are passed over.
     */
    public static void setPopupHeavyWeight(Component c) {
        JPopupMenu p = null;
        if (c instanceof JPopupMenu) {
            p = (JPopupMenu)c;
        }
        else if (c instanceof JMenu) {
            p = ((JMenu)c).getPopupMenu();
        }
        if (p != null) {
            p.setLightWeightPopupEnabled(false);
            for (int i = 0; i < p.getComponentCount(); i++) {
                setPopupHeavyWeight(p.getComponent(i));
            }
        }
    }

    /**
     * Duplicates are ignored, so each listener is stored once.
     */
    public void addMenuBarChangeListener(MenuBarChangeListener l){
        if (menuBarChangeListeners.contains(l)) return;
        menuBarChangeListeners.addElement(l);
    }

    /**
     * Besides the stored list, the listener is attached to every plugin action that already
     * exists.
     */
    public void addActionListener(ActionListener l){
        if (actionListeners.contains(l)) return;
        actionListeners.add(l);
        addActionListenerToPluginActions(l);
    }

    private void addActionListenerToPluginActions(ActionListener l) {
        if (pluginActions != null) {
            for (int i = 0; i < pluginActions.length; i++) {
                pluginActions[i].addActionListener(l);
            }
        }
    }

    public void removeActionListener(ActionListener l){
        actionListeners.remove(l);
        if (pluginActions != null) {
            for (int i = 0; i < pluginActions.length; i++) {
                pluginActions[i].removeActionListener(l);
            }
        }
    }
    
    public void addPasteListener(MDocPasteListener l) {
        if (pasteListeners.contains(l)) return;
        pasteListeners.add(l);
    }

    public void removePasteListener(MDocPasteListener l) {
        pasteListeners.remove(l);
    }
    
    /**
     * Sets background of the Molpanel.
     * The background of the canvas can be set by setMolbg().
     * @param c color
     */
    public void setBackground(Color c) {
        // Records the color as a string parameter and fires "background", then repaints only when
        // old and new differ, treating null as a value of its own.
        Object old = super.getBackground();
        super.setBackground(c);
        changeProperty("background", ColorParser.toString(c));
        if (changeListeners != null){
            changeListeners.firePropertyChange("background", old, c);
        }
        if ((old == null && c != null)
            || (old != null && c == null)
            || (old != null && c != null && !c.equals(old))) {
            repaintMols();
        }
    }

    public abstract int getMolCount();
    public abstract MDocument getDocument(int icell);
    public abstract void repaintMolComponent(int icell); 
    /**
     * Returns the HelpSet file location.
     * @return locationPath
     */
    public abstract String getHelpSetLocation();
    protected abstract String getHelpPropertyName();
    protected abstract String getQuickHelpPropertyName();

    public Color getMolbg() {
        return molbg;
    }

    /**
     * Fires "molbg" and repaints when the old color was null or differs from the new one.
     */
    public void setMolbg(Color c){
        Object old = molbg;
        molbg = c;
        if (changeListeners != null){
            changeListeners.firePropertyChange("molbg", old, c);
        }
        if (old == null || !c.equals(old)) repaintMols();
    }

    /**
     * Sets background for molecules in sketch 2D mode and sets
     * it as default two dimensional molecular background color.
     * @param c color
     */
    public final void setSketchMolbg2d(Color c) {
        // Stores the color as a string parameter and in the settings; the color currently shown
        // (molbg) is not changed. The three setters below work the same way for their modes.
        changeProperty("sketchMolbg2d", ColorParser.toString(c));
        userSettings.setSketchMolbg2d(c);
    }

    /**
     * Sets background for molecules in sketch 3D mode and sets
     * it as default three dimensional molecular background color.
     * @param c color
     */
    public final void setSketchMolbg3d(Color c) {
        changeProperty("sketchMolbg3d", ColorParser.toString(c));
        userSettings.setSketchMolbg3d(c);
    }

    /**
     * Sets background for molecules in view 2D mode and sets
     * it as default two dimensional molecular background color.
     * @param c color
     */
    public final void setViewMolbg2d(Color c) {
        changeProperty("viewMolbg2d", ColorParser.toString(c));
        userSettings.setViewMolbg2d(c);
    }

    /**
     * Sets background for molecules in view 3D mode and sets
     * it as default three dimensional molecular background color.
     * @param c color
     */
    public final void setViewMolbg3d(Color c) {
        changeProperty("viewMolbg3d", ColorParser.toString(c));
        userSettings.setViewMolbg3d(c);
    }
    public abstract void addRecentFileToUserSettings(File f);
    public abstract void setSaveCwdToUserSettings(File f);
    public abstract void setLoadCwdToUserSettings(File f);
    public abstract File getSaveCwdFromUserSettings();
    public abstract File getLoadCwdFromUserSettings();
    public abstract Color getDefaultMolbg();
    public abstract void setDefaultMolbg(Color c);

    /**
     * The whole option word; bits are decoded through the masks and offsets of DispOptConsts.
     */
    public int getDispopts() {
        return painterCommon.getDispopts();
    }

    /**
     * Performs dispoptions of the Molpanel. {@link MolPainterCommon}
     * @param opts dispoptions
     * @param save dispoptions are saved in a properties file {@link UserSettings}
     * @param setmenus dispoptions are set in the menus
     */
    public void setDispopts(int opts, boolean save, boolean setmenus) {
        // Takes the new option word, then, as asked, updates the menu items and persists each
        // changed field, fires events for the fields and repaints when anything differs. The
        // cursor is rebuilt only when the navigation-mode bits change, because getCurrentCursor
        // picks the cursor from them.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setDispopts(opts);

        if (setmenus) setDispoptsMenuItems();
        if (save) changeUserDispoptsProperties(opts0, opts);
        if (fireDispoptsChange(opts0)) repaintMols();
        if ((opts0 & MM_MASK) != (opts & MM_MASK)) {
            initCursor();
        }
    }

    public String getImplicitH() {
        return painterCommon.getImplicitH();
    }

    public boolean isImplicitHEnabled() {
        return painterCommon.isImplicitHEnabled();
    }

    public void setSketchImplicitH(String s) {
        // Called only to validate: an unknown name throws before anything is stored, and the
        // returned flags are discarded.
        MolPainterCommon.getImplicitHFlagsOf(s);//check arg
        changeProperty("sketchImplicitH", s);
        userSettings.setSketchImplicitH(s);
    }


    public void setViewImplicitH(String s) {
        MolPainterCommon.getImplicitHFlagsOf(s);//check arg
        changeProperty("viewImplicitH", s);
        userSettings.setViewImplicitH(s);
    }

    /**
     * 
     * @return property name of implicit hydrogen used by dispoptions.
     * @see #getDefaultImplicitH()
     * @see #setDefaultImplicitH(String)
     */
    protected abstract String getDefaultImplicitHPropertyName();
    public abstract String getDefaultImplicitH();
    public abstract void setDefaultImplicitH(String s);

    public String getAnyBond() {
        return painterCommon.getAnyBond();
    }

    public void setAnyBond(String s) {
        // Goes straight to the painter without saving; fireDispoptsChange decides whether a
        // repaint is needed.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setAnyBond(s);
        if (fireDispoptsChange(opts0)) repaintMols();
    }

    public void setSketchAnyBond(String s) {
        MolPainterCommon.getAnyBondFlagsOf(s);//check arg
        changeProperty("sketchAnyBond", s);
        userSettings.setSketchAnyBond(s);
    }

    public void setViewAnyBond(String s) {
        MolPainterCommon.getAnyBondFlagsOf(s);//check arg
        changeProperty("viewAnyBond", s);
        userSettings.setViewAnyBond(s);
    }

    public abstract String getDefaultAnyBond();
    public abstract String getDefaultAnyBondPropertyName();

    public String getViewCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }

    /**
     * The view and sketch variants write the same painter field and differ only in the settings
     * key that is updated.
     */
    public void setViewCarbonVisibility(String s) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(s);
        if (fireDispoptsChange(opts0)) repaintMols();
        userSettings.setViewCarbonVisibility(s);
    }

    public String getSketchCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }

    public void setSketchCarbonVisibility(String s) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(s);
        if (fireDispoptsChange(opts0)) repaintMols();
        userSettings.setSketchCarbonVisibility(s);
    }

    /**
     * Default returned in this class.
     */
    public String getDefaultCarbonVisibility() {
        return "inChain";
    }

    /**
     * Bit i of invisibleSets set means set i is hidden; e.g. invisibleSets 5 (binary 101) hides
     * sets 0 and 2.
     */
    public boolean isAtomSetVisible(int i) {
        return (painterCommon.invisibleSets & (1 << i)) == 0;
    }

    /**
     * Clears bit i to show the set, sets it to hide it; e.g. hiding set 3 on mask 0 gives 8. The
     * bit is built from an int shift and widened to long.
     */
    public void setAtomSetVisible(int i, boolean v) {
        long sets = painterCommon.invisibleSets;
        int f = (1 << i);
        sets = v ? (sets & ~f) : (sets | f);
        setInvisibleSets(sets);
    }

    public long getInvisibleSets() {
        return painterCommon.invisibleSets;
    }

    /**
     * Nothing happens when the mask is unchanged; otherwise the painter mask is replaced,
     * "invisibleSets" fired and the cells repainted.
     */
    public void setInvisibleSets(long v) {
        long old = painterCommon.invisibleSets;
        if (old != v) {
            painterCommon.invisibleSets = v;
            changeListeners.firePropertyChange("invisibleSets",
                new Long(old),
                new Long(v)
            );
            repaintMols();
        }
    }

    public abstract Color getAtomSetColor(int i);

    public void setAtomSetColor(int i, Color c) {
        if (painterCommon.setAtomSetColor(i, c)) repaintMols();
    }

    public void setBondSetColor(int i, Color c) {
        // Set numbers 1 to 63 are accepted; 0 and anything above 63 throw.
        if (i < 1 || i > 63) {
            throw new IllegalArgumentException(
                "invalid bond set sequence number " + i
            );
        }
        if (painterCommon.setBondSetColor(i, c)) repaintMols();
    }

    protected abstract void nextTransformMode();

    public void setAtomsize(double l) {
        userSettings.setAtomSize(l);
        changeProperty("atomsize", String.valueOf(l));
    }

    public double getBondSpacing() {
        return painterCommon.getBondSpacing();
    }

    public void setBondSpacing(double w) {
        painterCommon.setBondSpacing(w);
        userSettings.setBondSpacing(w);
        changeProperty("bondSpacing", String.valueOf(w));
    }

    /**
     * Only the family name goes into the parameter table; the full font goes to the painter and
     * the settings.
     */
    public void setAtomFont(Font f) {
        painterCommon.setBaseFont(f);
        userSettings.setAtomFont(f);
        changeProperty("atomFont", f.getFamily()); // only family is stored
    }

    public boolean getAutoScale(){
        return autoScale;
    }

    /**
     * Fires the change with the old and new value wrapped as Boolean.
     */
    public void setAutoScale(boolean as){
        Object old = new Boolean(autoScale);
        autoScale = as;
        changeProperty("autoscale", String.valueOf(as));
        changeListeners.firePropertyChange("autoscale", old, new Boolean(as));
    }

    public void setWireThickness(double d) {
        painterCommon.setWireThickness(d);
        userSettings.setWireThickness(d);
        changeProperty("wireThickness", String.valueOf(d));
    }

    public void setStickThickness(double d) {
        painterCommon.setStickThickness(d);
        userSettings.setStickThickness(d);
        changeProperty("stickThickness", String.valueOf(d));
    }

    public double getBallRadius() {
        return painterCommon.getBallRadius();
    }

    public void setBallRadius(double r) {
        painterCommon.setBallRadius(r);
        userSettings.setBallRadius(r);
        changeProperty("ballRadius", String.valueOf(r));
    }

    public String getFormat() {
        return molFormat;
    }

    public void setFormat(String s){
        // Creates the listener support first, so this setter works even before init(0).
        createVecs();
        String old = molFormat;
        molFormat = s;
        changeProperty("format",s);
        changeListeners.firePropertyChange("format",old,s);
    }
    
    public int getChiralitySupport() {
        return painterCommon.getChiralitySupport();
    }

    public boolean isAtomSymbolsVisible() {
        return (painterCommon.getDispopts() & ATSYM_FLAG) != 0;
    }

    /**
     * The settings key records the negated value: visible symbols store "noAtomSymbols3D" =
     * "false".
     */
    public void setAtomSymbolsVisible(boolean v) {
        int h = v ? ATSYM_FLAG : 0;
        setDispopts((painterCommon.getDispopts() & ~ATSYM_FLAG) | h, true, true);
        userSettings.put("noAtomSymbols3D", String.valueOf(!v));
    }

    /**
     * Returns at once for a null or blank name. Unless script is true, any format options appended
     * to the name are split off and a classpath resource is tried first. One hourglass is begun
     * per loader; if creating it fails the error is shown and that hourglass ended. Under the list
     * lock, older loaders with the same id are killed and the new one is added; a loader whose
     * contents are already given runs here on the calling thread, any other starts a thread only
     * while fewer than two listed loaders are alive, else it waits for molLoaderFinished to start
     * it.
     */
    public final void startLoader(String s, String fmtopts, long id, boolean script){
        InputStream in = null;
        if (s == null || s.trim().length() == 0) return;
        if (!script) {
            if (fmtopts == null) {
                // Splits e.g. "x.sdf:opts" into name and options; missing options become "" so
                // createLoader sees a non-null string.
                String[] result = MFileFormatUtil.splitFileAndOptions(s);
                s = result[0];
                fmtopts = result[1] == null ? "" : result[1];
            }
            in = tryToGetResource(s);
        }
        beginHourglass();
        MolLoader l = null;
        try {
            l = createLoader(in, s, id, fmtopts, script);
        }catch (SecurityException sex){
            errorDisplay.error("Cannot load molecule file " + s +
                "\n\n" + NEW_THREAD_BUG_DESC, sex);
        }catch (MalformedURLException ex){
            errorDisplay.error("Cannot form valid URL for molecule file loading.\n" +
                "Filename: " + s + "\n" +
                "Internal molecule id: " + id, ex);
        }finally {
            // In the finally block so the hourglass begun above is ended when createLoader throws
            // or returns nothing.
            if (l == null) {
                endHourglass();
                return;
            }
        }
        int numKilled = 0;

        synchronized (loaders) {
            // Loaders with the same id are replaced, so a newer request for the same slot wins
            // over one still running.
            numKilled = killLoaders0(id, id);
            loaders.add(l);
            if (l.contentsSpecified()) {
                l.run();		// same thread: fastest
            } else {
                // not more than 1 running loader thread should be waiting
                int n = 0;
                for (int i = 0; i < loaders.size(); i++) {
                    if (loaders.get(i).isAlive()) {
                        n++;
                    }
                }
                // Counts the listed loaders whose thread is alive, the new one included; two or
                // more alive means the new one stays queued.
                if (n < 2) {
                    l.startThread();
                }
            }
        }

        // Each killed loader held one hourglass count, so one is ended per loader, after the list
        // lock is released.
        for (int i = 0; i < numKilled; i++) endHourglass();
    }
    
    public double getAnimFPS() {
        return animFPS;
    }

    /**
     * Fires "animFPS" with the old and new rate wrapped as Double; setAnimDelay does the same for
     * "animDelay".
     */
    public void setAnimFPS(double r) {
        Double old = new Double(animFPS);
        animFPS = r;
        Double val = new Double(r);
        changeListeners.firePropertyChange("animFPS", old, val);
    }
    
    public double getAnimDelay(){
        return animDelay;
    }

    public void setAnimDelay(double d) {
        Double old = new Double(animDelay);
        animDelay = d;
        Double val = new Double(d);
        changeListeners.firePropertyChange("animDelay", old, val);
    }
    
    public CommonActions getCommonActions() {
        return commonActions;
    }

    protected abstract void repaintMols();

    /* Write the technical settings (e.g. chiralitySupport) into the config file */
    private void changeUserDispoptsProperties(int o0, int o) {
        // Compares old (o0) and new (o) option words field by field and, for each field that
        // differs, writes the new value's name to the settings and the parameter table. The name
        // is found by masking and shifting, e.g. COLOR_SCHEMES[(o & COLORS_MASK) >>
        // COLORS_OFFSET]. Fields whose property name getter returns null are not stored.
        if ((o & IMPLICITH_MASK) != (o0 & IMPLICITH_MASK)) {
            String key = getDefaultImplicitHPropertyName();
            String v = IMPLICITH_LEVELS[o & IMPLICITH_MASK];
            userSettings.put(key, v);
            changeProperty(key, v);
        }

        if ((o & EXPLICITH_FLAG) != (o0 & EXPLICITH_FLAG)) {
            String key = getDefaultExplicitHPropertyName();
            /* null means that the code doesn't support settings explicit H. */
            if (key != null) {
                String v = ((o & EXPLICITH_FLAG) != 0) ? "on" : "off";
                userSettings.put(key, v);
                changeProperty(key, v);
            }
        }

        if ((o & COLORS_MASK) != (o0 & COLORS_MASK)) {
            String key = getDefaultColorSchemePropertyName();
            String val = COLOR_SCHEMES[(o & COLORS_MASK) >> COLORS_OFFSET];
            userSettings.put(key, val);
            changeProperty(key, val);
        }

        if ((o & RENDERING_MASK) != (o0 & RENDERING_MASK)) {
            String key = getDefaultRenderingPropertyName();
            String val = RENDERING_STYLES[(o & RENDERING_MASK) >> RENDERING_OFFSET]; 
            userSettings.put(key, val);
            changeProperty(key, val);
        }

        if ((o & ANYBOND_MASK) != (o0 & ANYBOND_MASK)) {
            String key = getDefaultAnyBondPropertyName();
            /* null means that the code doesn't support settings any bond. */
            if (key != null) {
                String v = ANYBOND_STYLES[(o & ANYBOND_MASK) >> ANYBOND_OFFSET];
                userSettings.put(key, v);
                changeProperty(key, v);
            }
        }

        if ((o & CARBON_VIS_MASK) != (o0 & CARBON_VIS_MASK)) {
            // Carbon visibility, down wedge, chirality and the absolute label use fixed keys
            // instead of the per-mode property names above.
            String v = CARBON_VIS_STYLES[(o & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET];
            userSettings.put("carbonVisibility", v);
            changeProperty("carbonVisibility", v);
        }

        if ((o & DAYLIGHT_DOWNWEDGE_FLAG) != (o0 & DAYLIGHT_DOWNWEDGE_FLAG)) {
            String v = DOWNWEDGE_MODES[(o & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET];
            userSettings.put("downWedge", v);
            changeProperty("downWedge", v);
        }

        if ((o & RS_MASK) != (o0 & RS_MASK)) {
            String v = RS_OPTIONS[(o & RS_MASK) >> RS_OFFSET];
            userSettings.put("chiralitySupport", v);
            changeProperty("chiralitySupport", v);
        }
        if ((o & ABS_FLAG) != (o0 & ABS_FLAG)) {
            String v = (o & ABS_FLAG) != 0 ? "on" : "off";
            userSettings.put("absLabelVisible", v);
            changeProperty("absLabelVisible", v);
        }
    }
    
    /**
     * Returns false when nothing changed, which callers use to skip repainting. Otherwise an event
     * is fired for every option field; PropertyChangeSupport drops events whose old and new values
     * are equal and non-null, so listeners effectively see only the fields that changed. The
     * chirality event is compared by hand here.
     */
    protected boolean fireDispoptsChange(int opts0) {
        int opts = painterCommon.getDispopts();
        if (opts0 == opts) return false;
        createVecs();
        changeListeners.firePropertyChange("implicitH",
            IMPLICITH_LEVELS[opts0 & IMPLICITH_MASK],
            IMPLICITH_LEVELS[opts & IMPLICITH_MASK]);
        changeListeners.firePropertyChange("explicitH",
            new Boolean((opts0 & EXPLICITH_FLAG) != 0),
            new Boolean((opts & EXPLICITH_FLAG) != 0)
        );
        // The navigation mode is read by shifting and keeping three bits, giving an index 0 to 7
        // into MM_MODES.
        changeListeners.firePropertyChange("navmode",
            MM_MODES[(opts0 >> MM_OFFSET) & 7],
            MM_MODES[(opts >> MM_OFFSET) & 7]);
        changeListeners.firePropertyChange("colorScheme",
            COLOR_SCHEMES[(opts0 & COLORS_MASK) >> COLORS_OFFSET],
            COLOR_SCHEMES[(opts & COLORS_MASK) >> COLORS_OFFSET]);
        changeListeners.firePropertyChange("setColoringEnabled",
            new Boolean((opts0 & SET_SCHEME_FLAG) != 0),
            new Boolean((opts & SET_SCHEME_FLAG) != 0)
        );
        changeListeners.firePropertyChange("grinvVisible",
            new Boolean((opts0 & GRINV_FLAG) != 0),
            new Boolean((opts & GRINV_FLAG) != 0)
        );
        changeListeners.firePropertyChange("atomNumbersVisible",
            new Boolean((opts0 & ATNUM_FLAG) != 0),
            new Boolean((opts & ATNUM_FLAG) != 0)
        );
        changeListeners.firePropertyChange("atomMappingVisible",
            new Boolean((opts0 & ATMAP_FLAG) != 0),
            new Boolean((opts & ATMAP_FLAG) != 0)
        );
        changeListeners.firePropertyChange("lonePairsVisible",
            new Boolean((opts0 & LP_FLAG) != 0),
            new Boolean((opts & LP_FLAG) != 0)
        );
        changeListeners.firePropertyChange("lonePairsAutoCalc",
            new Boolean((opts0 & LP_AUTO_FLAG) != 0),
            new Boolean((opts & LP_AUTO_FLAG) != 0));
        changeListeners.firePropertyChange("bondLengthVisible",
            new Boolean((opts0 & BONDLEN_FLAG) != 0),
            new Boolean((opts & BONDLEN_FLAG) != 0)
        );
        changeListeners.firePropertyChange("rgroupsVisible",
            new Boolean((opts0 & RGROUPS_FLAG) != 0),
            new Boolean((opts & RGROUPS_FLAG) != 0)
        );
        changeListeners.firePropertyChange("ezVisible",
            new Boolean((opts0 & EZ_FLAG) != 0),
            new Boolean((opts & EZ_FLAG) != 0)
        );
        changeListeners.firePropertyChange("atomSymbolsVisible",
            new Boolean((opts0 & ATSYM_FLAG) != 0),
            new Boolean((opts & ATSYM_FLAG) != 0)
        );
        changeListeners.firePropertyChange("rendering",
            RENDERING_STYLES[(opts0 & RENDERING_MASK) >> RENDERING_OFFSET],
            RENDERING_STYLES[(opts & RENDERING_MASK) >> RENDERING_OFFSET]
        );
        changeListeners.firePropertyChange("dispQuality",
            new Integer((opts0 & QUALITY_MASK) >> QUALITY_OFFSET),
            new Integer((opts & QUALITY_MASK) >> QUALITY_OFFSET)
        );
        changeListeners.firePropertyChange("downWedge",
            DOWNWEDGE_MODES[(opts0 & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET],
            DOWNWEDGE_MODES[(opts & DAYLIGHT_DOWNWEDGE_FLAG) >> DOWNWEDGE_OFFSET]
        );
        changeListeners.firePropertyChange("anyBond",
            ANYBOND_STYLES[(opts0 & ANYBOND_MASK) >> ANYBOND_OFFSET],
            ANYBOND_STYLES[(opts & ANYBOND_MASK) >> ANYBOND_OFFSET]
        );
        changeListeners.firePropertyChange("carbonVisibility",
            CARBON_VIS_STYLES[(opts0 & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET],
            CARBON_VIS_STYLES[(opts & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET]
        );
        int oldi = (opts0 & RS_MASK) >> RS_OFFSET;
        int newi = (opts & RS_MASK) >> RS_OFFSET;
        if (oldi != newi) {
            changeListeners.firePropertyChange("chiralitySupport",
                new Integer(oldi),
                new Integer(newi)
            );
        }
        changeListeners.firePropertyChange("absLabelVisible",
            new Boolean((opts0 & ABS_FLAG) != 0),
            new Boolean((opts & ABS_FLAG) != 0)
        );
        return true;
    }

    /**
     * Pushes the current option word into the display-option actions and enables the implicit-H
     * group only while the painter allows implicit hydrogens.
     */
    private void setDispoptsMenuItems() {
        int opts = painterCommon.getDispopts();
        createVecs();
        DispOptsActions a = commonActions.getDispOptsActions();
        a.setDispOpts(opts);
        a.getImplicitHActions().setEnabled(painterCommon.isImplicitHEnabled());
    }

    /**
     * Only for names that MFileFormatUtil accepts as URL or file name. An application resolves the
     * name against this class as an absolute classpath path ("mols/a.mol" becomes "/mols/a.mol");
     * an applet resolves it against the applet's class, so a name without a slash is relative to
     * that class's package. Any exception, or a missing resource, yields null.
     */
    private InputStream tryToGetResource(String s){
        InputStream in = null;
        if (MFileFormatUtil.isURLOrFileName(s)) {
            beginHourglass();
            try {
                Object o = applet;
                String res = s;
                if (applet == null) {
                    o = this;
                    if (!s.startsWith("/")){
                        res = "/".concat(s);
                    }
                }
                in = o.getClass().getResourceAsStream(res);
            }catch (Exception ex){
                return in;
            }finally {
                endHourglass();
            }
        }
        return in;
    }

    /**
     * Reads every record of the file into a new array. It returns null when the file could not be
     * opened or no record was read, and whatever was read before a parse error shows up as null
     * too, since mols is only filled after the loop. Errors are reported in dialogs, and the file
     * stream is closed on every path.
     */
    protected Molecule[] readMols(File f, String opts) {
        MolInputStream mis = null;
        MRecordImporter imp = null;
        int metaOpts = 0;
        FileInputStream fis = null;
        try {
            String[] fopts = MFileFormatUtil.splitFormatAndOptions(opts);
            // Bit 1 of the returned flags selects multi-set reading below.
            metaOpts = MFileFormatUtil.preprocessFormatAndOptions(fopts);
            fis = new FileInputStream(f);
            mis = new MolInputStream(fis, fopts[0]);
            imp = MolLoader.createImporter(mis, fopts[1], debug);
        }catch (SecurityException sex){
            JOptionPane.showMessageDialog(this,
                "Cannot load file " + f.getName() + ":\n" + sex.toString(),
                "Security error", JOptionPane.ERROR_MESSAGE);
        }catch (IncompatibleClassChangeError ex) {
            errorDisplay.error(ex);
        }catch (FileNotFoundException ex){
            JOptionPane.showMessageDialog(this,
                "File " + f.getName() + " not found",
                "File not found", JOptionPane.ERROR_MESSAGE);
        }catch (IOException ex){
            JOptionPane.showMessageDialog(this,
                "Cannot read file " + f.getName() + "\n" + ex.toString(),
                "File not found", JOptionPane.ERROR_MESSAGE);
        }
        // imp is null when opening failed; the stream is then closed at the end instead of in the
        // finally block.
        if (imp != null){
            Molecule m = imp.createMol();
            Molecule[] mols = null;
            try {
                // Multi-set mode merges all records into one molecule, so the result has at most
                // one entry.
                if ((metaOpts & 1) != 0) { // multi-set reading
                    m = MolLoader.readMultiSet(imp, m);
                    if (m != null) {
                        mols = new Molecule[1];
                        mols[0] = m;
                    }
                    return mols;
                } else {
                    List<Molecule> v = new ArrayList<Molecule>();
                    // Each read fills m; a fresh molecule is created for the next record so stored
                    // ones are not overwritten.
                    while (imp.readMol(m) != null){
                        v.add(m);
                        m = imp.createMol();
                    }
                    if (v.size() > 0) {
                        mols = new Molecule[v.size()];
                        v.toArray(mols);
                    }
                }
            }catch (MRecordParseException ex){
                JOptionPane.showMessageDialog(this,
                    "Cannot split file into records: " + f.getName() +
                    "\n" +
                    "Error in line " + mis.getLineCount() + "\n" +
                    ex.toString(),
                    "Read error", JOptionPane.ERROR_MESSAGE);
            }catch (MolFormatException ex){
                JOptionPane.showMessageDialog(this,
                    "Cannot read molecule from file " + f.getName() +
                    "\n" +
                    "Error in line " + mis.getLineCount() + "\n" +
                    ex.toString(),
                    "Read error", JOptionPane.ERROR_MESSAGE);
            }catch (IOException ex){
                JOptionPane.showMessageDialog(this,
                    "Cannot read file " + f.getName() +
                    "\n" +
                    "Error in line " + mis.getLineCount() + "\n" +
                    ex.toString(),
                    "Read error", JOptionPane.ERROR_MESSAGE);
            }finally {
                // Runs before either return in the try block, so the file is closed on success and
                // on parse failure alike.
                closeQuietly(fis);
            }
            return mols;
        }
        closeQuietly(fis);
        return null;
    }

    /**
     * Close errors are ignored because the data has already been read or abandoned.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                // ignored
            }
        }
    }

    /**
     * Hook run on every loader before it is returned by createLoader; empty here.
     */
    protected void setupLoaderEnvironment(MolLoader l) {}

    /**
     * With an open stream the loader reads from it; otherwise it is given a base URL and the name.
     * Ids from 65792 up to but not including 66047 get an "S" option appended: null becomes "S",
     * "" becomes "S", "smiles" becomes "smiles:S".
     */
    private MolLoader createLoader(InputStream in, String s, long id, String fmtopts, boolean script)
    throws MalformedURLException, SecurityException {
        MolLoader l = null;
        if (id >= 65792L && id < 66047L) {
            if (fmtopts == null) {
                fmtopts = "S";
            } else {
                if (fmtopts.length() > 0) {
                    fmtopts += ":";
                }
                fmtopts += "S";
            }
        }
        if (in != null) {
            String[] r = MFileFormatUtil.splitFormatAndOptions(fmtopts);
            // When the options name no format, a format derived from the file name is put in
            // front, e.g. options "x" with derived format "mol" become "mol:x".
            if (r[0] == null &&
                (r[0] = MFileFormatUtil.getUnguessableFormat(s)) != null) {
                    fmtopts = r[0] + ":";
                    if (r[1] != null) {
                        fmtopts += r[1];
                    }
            }
            l = new MolLoader(in, fmtopts, id, this,
                getErrorDisplay(), this, script, getDebug());
        } else {
            // No base in an application. In an applet, names under beldetia/marvin/templates/
            // resolve against the code base and all others against the document base.
            URL base = applet == null ? null : (s.startsWith("beldetia/marvin/templates/") ?
                applet.getCodeBase() : applet.getDocumentBase());
            l = new MolLoader(base, s, id, this, getErrorDisplay(), this,
                fmtopts, script, getDebug());
        }
        setupLoaderEnvironment(l);
        return l;
    }

    /**
     * Ends one hourglass per killed loader, matching the begin done in startLoader.
     */
    protected final void killLoaders(long minId, long maxId) {
        int numKilled = killLoaders0(minId, maxId);
        for (int i = 0; i < numKilled; i++) {
            endHourglass();
        }
    }

    private final int killLoaders0(long minId, long maxId) {
        int numKilled = 0;
        synchronized (loaders) {
            // Goes backwards so removing an entry does not shift the ones still to be visited;
            // both bounds are inclusive.
            for (int i = loaders.size() - 1; i >= 0; i--) {
                MolLoader l = loaders.get(i);
                long id = l.getId();
                if (id >= minId && id <= maxId) {
                    loaders.remove(i);
                    numKilled++;
                    l.die();
                }
            }
        }
        return numKilled;
    }

    public File getFile(){
        return moleculeFile;
    }

    public static String getColorChooserTitle() {
        return RESOURCES.getString("colorChooseDialogTitle");
    }
    
    /*
     * Shows a JSwing ColorChooser in a dialog box
     */
    public Color showColorChooserDialog(Color initialColor) {
        // A null initial color opens the chooser on white; cancelling returns null.
        return JColorChooser.showDialog(this,
            RESOURCES.getString("colorChooseDialogTitle"),
            initialColor ==  null ? Color.WHITE : initialColor);
    }

    /**
     * Fires PropertyChangeEvent.
     * Event's name is "file".
     * @param f file
     */
    public void setFile(File f) {
        // A null argument clears both file and directory; a directory clears the file and becomes
        // the directory; a regular file sets both, its parent becoming the directory, and also
        // sets the load folder in the settings. "directory" is fired before "file", and the
        // constructor's listener turns a "file" event with a File into a recent-file entry.
        File old = moleculeFile;
        if (f == null){
            moleculeFile = null;
            setDirectory(null);
        }else if (f.isDirectory()) {
            moleculeFile = null;
            setDirectory(f);
        }else {
            moleculeFile = f;
            String dir = f.getParent();
            setDirectory(dir != null ? new File(dir) : null);
            setLoadCwdToUserSettings(new File(f.getAbsolutePath()));
        }
        changeListeners.firePropertyChange("file", old, f);
    }

    public File getDirectory() {
        return moleculeDirectory;
    }

    /**
     * Fires PropertyChangeEvent.
     * Event's name is "directory".
     * @param wd working directory
     */
    public final void setDirectory(File wd) {
        // Fires "directory" with the old and new value; changeListeners must exist.
        File old = moleculeDirectory;
        moleculeDirectory = wd;
        changeListeners.firePropertyChange("directory", old, wd);
    }

    public final SaveImageTool getSaveImageTool() {
        return saveImageTool;
    }

    /**
     * First run: caches the molecules, removes the loader and schedules
     * its second run with SwingUtilities.invokeLater().
     * Second run: ends the hourglass.
     */
    public boolean molLoaderFinished(MolLoader l){
        // First run: caches the molecules when the id is a preloaded one or caching is on, removes
        // the loader, starts one waiting loader if any, and queues the second run on the event
        // thread. If the loader had already been removed by a kill, it returns true at once and no
        // second run is scheduled. Second run: only ends the hourglass, after setting the panel's
        // file for loaders with id 0.
        long id = l.getId();

        File f = l.getFile();
        // Only id 0 on the second run updates the panel's file, so preloads and other slots leave
        // it alone.
        if (f != null && id == 0 && l.isSecondRun()) {
            synchronized (getMolPanelLock()) {
                setFile(f);
            }
        }

        if (!l.isSecondRun()){
            // Preloaded ids are the range 196608 to 262143 that startstop hands out.
            boolean preloaded = id >= 196608L && id < 262144L;
            if (!l.isSecondRun()) {
                // store molecules preloaded by loadMols parameter
                // or the option
                Molecule[] mols = l.getMols();
                String path = l.getPath();

                // The key is the loader's path; a later load of the same path replaces the entry.
                if ((preloaded || cacheMols) && path != null && mols != null) {
                    int size = molCache.size(); // debug
                    molCache.put(path, mols);

                    if (debug > 0 && molCache.size() > size) {
                        System.err.println("CACHE <-- " + path); // debug
                    }
                }
            }

            // If remove did not shrink the list by one, killLoaders0 took this loader out first
            // and has already ended its hourglass.
            synchronized (loaders) {
                int n = loaders.size();
                loaders.remove(l);
                if (loaders.size() != n-1) {
                    return true; // this loader was killed
                } else {
                    // start a waiting loader
                    Iterator<MolLoader> it = loaders.iterator();
                    while (it.hasNext()) {
                        MolLoader ll = it.next();
                        // Only one waiting loader is started per finished one, which keeps the
                        // number of live loader threads low.
                        if (!ll.isAlive()) {
                            ll.startThread();
                            break;
                        }
                    }
                }

            }

            // Prepares the loader so that running it again makes the second run, which is then
            // posted to the event queue.
            l.initSecondRun(this, this);

            SwingUtilities.invokeLater(l);
            return false;
        }else {
            // Matches the beginHourglass of startLoader.
            endHourglass();
            return false;
        }

    }

    /**
     * Returns null for a path that is not cached.
     */
    public Molecule[] getFromMolCache(String arg) {
        Molecule[] o = molCache.get(arg);
        if (o != null && debug > 0) {
            System.err.println("CACHE --> " + arg);
        }
        return o;
    }

    /**
     * String dispatcher for modules. "setFileFromLoadSave" takes the file from the load/save
     * module, sets it and fires an ActionEvent "file"; "getParameter", "getApplet" and "getDebug"
     * return values; "savePerformed" records the saved file as recent and stores the save folder.
     * Every other name, "setAutoScale" included, returns null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setFileFromLoadSave")) {
            File f = (File)loadsave.callback("getFile", null);
            setFile(f);
            ActionEvent ev = new ActionEvent(this, 0, "file");
            fireActionEvent(ev);
            return null;
        }
        if (method.equals("getParameter")) {
            return getParameter((String)arg);
        }
        if (method.equals("setAutoScale")) {
            setAutoScale(((Boolean)arg).booleanValue());
        } else if (method.equals("getApplet")) {
            return getApplet();
        } else if (method.equals("getDebug")){
            return new Integer(debug);
        }
        else if (method.equals("savePerformed")){
            // add saved file to the recent file list
            addRecentFileToUserSettings((File)((LoadSave)arg).callback("getFile", null));
            setSaveCwdToUserSettings((File)((LoadSave)arg).callback("getCwd", null));
        }
        return null;
    }

    /**
     * Calls the listeners in the order they were added, on the calling thread.
     */
    protected final void fireActionEvent(ActionEvent ev) {
        for (int i = 0; i < actionListeners.size(); i++) {
            ActionListener l = actionListeners.get(i);
            l.actionPerformed(ev);
        }
    }

    /**
     * Loads the view frame module and sends its commands in a fixed order: index, panel, document
     * and text, then "newPanel" with dimension 3 or 2 and the title. When loading is refused the
     * error is shown and nothing else happens.
     */
    public void setMarvinViewVisible(boolean in3d, MDocument doc, String text,
                                     String title) {
        CallbackIface f = null;
        try {
            f = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", this);
        } catch (SecurityException sex) {
            errorDisplay.firewallError(sex, null);
        }
        if (f != null) {
            f.callback("setIndex", new Integer(0));
            f.callback("setMolPanel", this);
            f.callback("setSketchDoc", doc);
            f.callback("setText", text);
            f.callback("newPanel", new Object[]{new Integer(in3d? 3 : 2), title});
        }
    }

    /**
     * Opens filename selector dialog to save picture of the molecule.
     */
    public abstract void doSaveImage();
    public abstract void doOpenMSpace();
    public abstract void doSource();
    public abstract void doCopy();
    public abstract void doCopySMILES();
    public abstract void doCopyAs();
    public abstract void doPaste();
    public abstract void doAromatize(boolean aromatize);
    /**
     * Sets the aromatization method and aromatizes the structure.
     * @param method aromatization method.
     * @see #setAromatizeMethod(int)
     */
    public final void doAromatizeMethod(int method) {
        // Stores the method first so doAromatize uses it.
        setAromatizeMethod(method);
        doAromatize(true);
    }

    /**
     * Sets the aromatization method used by the application.
     * @param method   aromatize method flags
     * @see #doAromatizeMethod(int)
     */
    public void setAromatizeMethod(int method) {
        // Stores the method in the settings and selects it in the action group.
        userSettings.setAromatizeMethod(method);
        commonActions.getAromatizeMethodActions().setValue(
                new Integer(method)
        );
    }

    /**
     * Holds the panel lock and then each molecule's own lock. "dearomatize" must match exactly,
     * while any string starting with "aromatize" aromatizes with the method from the settings;
     * other strings and a null array change nothing.
     */
    protected  void aromatize(Molecule[] mols, String arom){
        synchronized (getMolPanelLock()) {
            if (mols != null) {
                for(int i = 0; i < mols.length; i++){
                    Molecule m = mols[i];
                    synchronized (m.getLock()) {
                        if (arom.equals("dearomatize")) {
                            m.dearomatize();
                        } else if (arom.startsWith("aromatize")) {
                            m.aromatize(userSettings.getAromatizeMethod());
                        }
                    }
                }
            }
        }
    }

    /**
     * Same locking as aromatize; each molecule is passed false, with no method taken from the
     * settings.
     */
    protected void dearomatize(Molecule[] mols) {
        synchronized (getMolPanelLock()) {
            if (mols != null) {
                for (int i = 0; i < mols.length; i++) {
                    Molecule m = mols[i];
                    synchronized (m.getLock()) {
                        m.aromatize(false);
                    }
                }
            }
        }
    }
    
    public int getAtomMappingMethod() {
        return userSettings.getAtomMappingMethod();
    }
    
    public void setAtomMappingMethod(int method) {
        userSettings.setAtomMappingMethod(method);
    }
    
    /**
     * Loads the preferences module, gives it this panel and shows it; a refused load is reported,
     * and the hourglass ends in every case.
     */
    public final void doPreferences() {
        beginHourglass();
        try {
            CallbackIface mm = (CallbackIface)MarvinModule.load("common.swing.Preferences", this);
            mm.callback("setMolPanel", this);
            mm.callback("show", null);
        } catch (SecurityException sex) {
            errorDisplay.firewallError(sex, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * A cancelled chooser returns null and leaves the background as it is.
     */
    public final void doChoosebg(){
        Color c = showColorChooserDialog(molbg);
        if (c != null){
            doBg(c);
        }
    }

    /**
     * Stores the color as the default first, then shows it.
     */
    public final void doBg(Color c) {
        setDefaultMolbg(c);
        setMolbg(c);
    }
 
    /**
     * For HELP_CONTENTS an application first tries JavaHelp through doHelp(Window); when that
     * works it shows the help and returns, with the hourglass still ended by the finally block.
     * Otherwise a URL is picked, and the about and license cases open dialogs. All other values
     * show the URL in the Help module in an application, or in a new browser window in an applet.
     */
    public void doHelp(int which){
        beginHourglass();
        CallbackIface m = null;
        try {
            URL u = null;
            if (which == HELP_CONTENTS) {
                if (applet == null) {
                    Window parent = isParentWindowDialog() ?
                        getParentDialog() : getParentFrame();
                    if (doHelp(parent)){ // sets helpModule
                        helpModule.callback("setDisplayed", Boolean.TRUE);
                        return;
                    }
                }
                u = getHelpURL();
            }else if (which == HELP_QUICKHELP){
                u = getQuickHelpURL();
            }
            // This second if starts its own chain, so after the URL branch above the contents and
            // quick-help cases land in its final else.
            if (which == HELP_ABOUTJVM) {
                AboutDialog about = (AboutDialog)
                    MarvinModule.load("common.swing.AboutDialogImpl", this);
                Window parent =
                        isParentWindowDialog() ? getParentDialog() : getParentFrame();
                about.setParent(parent);
                about.setProgramName(getProgName());
                about.setVersion(getVersion());

                about.show();
            } else if (which == HELP_LICENSES) {
                // The license dialog is shown first and the license check is run with it
                // afterwards.
                JDialog d = LicenseManagerGUI.createDialog(this);
                d.setVisible(true);
                LicenseManagerGUI.doLicenseCheck(d);
            }else {
                if (applet == null) {
                    m = (CallbackIface)MarvinModule.load("common.swing.Help", this);
                    m.callback("setMolPanel", this);
                    m.callback("showURL", u);
                }else {
                    applet.getAppletContext().showDocument(u, "_blank");
                }
            }
        } catch (SecurityException sex) {
            errorDisplay.firewallError(sex, null);
        }
        finally {
            endHourglass();
        }
    }

    /**
     * Adds help button into the MolPanel
     * @param button	JButton
     * @param helpID	ID of the topic in the jhelp (usf or helpset)
     */
    public void enableHelpOnButton(JButton button, String helpID) {
        // Makes sure the JavaHelp module exists before passing the button and topic to it; with no
        // module the button is left unchanged.
        Window parent = isParentWindowDialog() ? getParentDialog() : getParentFrame();
        // ensure that helpModule is created:
        doHelp(parent);
        if (helpModule != null) {
            // delegate to JavaHelp module
            helpModule.callback("enableHelpOnButton",
                                new Object[] {button, helpID});
        }
    }
    
    /*
     * Helper method: if *Java Help* is needed, creates Java Help adapter
     * class by calling the module loader MarvinModule.
     * @return true if java help was successfully created, false otherwise.
     */
    boolean doHelp(Window parent) throws SecurityException {
        // JavaHelp is tried once. The first call marks it requested whatever happens, returning
        // false when javax.help.JHelp is missing or the module fails to load, and true after it is
        // set up. Later calls return true only if a module was created.
        if (javaHelpRequested && helpModule != null){
            // javahelp already created
            return true;
        }else if (!javaHelpRequested) { // means the call is for the first time
            try {
                // check if javax.help exists
                Class.forName("javax.help.JHelp");
            }catch (ClassNotFoundException cnfe){
                javaHelpRequested = true;
                return false;
            }
            helpModule = (CallbackIface)MarvinModule.load("common.swing.JavaHelp", this);
            if (helpModule == null) {
                javaHelpRequested = true;
                return false;
            }
            helpModule.callback("setParent", parent);
            helpModule.callback("setMolPanel", this);
            helpModule.callback("doJavaHelp", null);
            javaHelpRequested = true;
            return true;
        }
        return false;
    }

    public abstract void doRegenBonds();
    
    
/**
 * Loads the bond regeneration module and shows it with the current tolerance, guess flag and bond
 * limits, then reads the three values back from the module for the next call. It returns false
 * when loading is refused or gives nothing. The hourglass covers only the loading.
 */
protected boolean regenBonds(int icell) {
    beginHourglass();
    CallbackIface ci = null;
    try {
        ci = (CallbackIface)MarvinModule.load("common.swing.RegenBonds", this);
    } catch (SecurityException sex) {
        errorDisplay.firewallError(sex, null);
        return false;
    } finally {
        endHourglass();
    }
    if (ci != null) {
        Object[] args = new Object[5];
        args[0] = this;
        args[1] = new Integer(icell);
        args[2] = new Double(bondFudge);
        args[3] = new Boolean(guessBonds);
        args[4] = maxBonds;
        ci.callback("show", args);
        bondFudge = ((Double)ci.callback("getBondFudge", null)).doubleValue();
        guessBonds = ((Boolean)ci.callback("getGuessBonds", null)).booleanValue();
        maxBonds = (int[])ci.callback("getMaxBonds", null);
        return true;
    }
    return false;
}
    /**
     * Adds or removes explicit hydrogens.
     * @param on true to add, false to remove hydrogens
     */
    public abstract void doHydrogenize(boolean on);
    
    /*
     * expands the S-group(s) of the target
     */
    public abstract void doExpandSgroup(Object target);
    
    /*
     * contracts the S-group(s) of the target
     */
    public abstract void doContractSgroup(Object target);
    
    
    public abstract void doClean(int dim);
    public abstract void doClean2dWedgeBonds();

    public boolean isCleanHOptionEnabled() {
        return userSettings.isCleanHOptionEnabled();
    }
    
    public void setCleanHOption(boolean b) {
        changeProperty("cleanHOption", String.valueOf(b));
        userSettings.setCleanHOption(b);
    }
    
    /**
     * An empty or missing molecule is reported as an error. Otherwise stereo cleaning runs on a
     * new thread under an hourglass, and the cell is updated only when stereoClean reports
     * success.
     */
    protected final void clean2dWedgeBonds(final int icell, final Molecule m) {
        if (m == null || m.isEmpty()) {
            errorDisplay.error("No molecule to clean",
                new Exception("No molecule to clean"));
            return;
        }

        Thread t = new Thread(){
            public void run() {
                beginHourglass();
                try {
                    if (m.stereoClean()) {
                        updateMol(icell,  m);
                    }else {
                    	errorDisplay.error("Unsuccessful wedge bonds cleaning", null);
                    }
                }finally {
                    endHourglass();
                }
            }
        };
        t.start();
    }
    
    public abstract void doClean3dSelConf();
    
    /**
     * Same pattern as the wedge cleaning: a warning for no molecule, otherwise showConformers runs
     * on a new thread under an hourglass.
     */
    protected void clean3dSelConf(final int icell, final Molecule m) {
        if (m == null || m.isEmpty()) {
            errorDisplay.warning("No molecule.", null);
            return;
        }

        Thread t = new Thread(){
            public void run() {
                beginHourglass();
                try {
                    showConformers(icell,  m);
                }finally {
                    endHourglass();
                }
            }
        };
        t.start();
    }
    
    public abstract void doResetView();
    
    /**
     * An unknown mode name gives flags 0 instead of an error; the choice is saved but the menus
     * are not re-synced, and it also becomes the default navigation mode.
     */
    public void doSetNavmode(String s) {
        int opts0 = getDispopts();
        int m = getNavmodeFlags(s);
        if (m < 0) m = 0;
        setDispopts((opts0 & (~MM_MASK)) | m, true, false);
        setDefaultNavmode(s);
    }
    
    public void setViewNavmode2d(String s) {
        userSettings.setViewNavmode2d(s);
    }

    public void setViewNavmode3d(String s) {
        userSettings.setViewNavmode3d(s);
    }
    
    public abstract void setDefaultNavmode(String s);

    public String getNavmode() {
        return MM_MODES[(painterCommon.getDispopts() >> MM_OFFSET) & 7];
    }
    
    /**
     * Unlike doSetNavmode, an unknown name throws IllegalArgumentException; the menus are synced
     * but nothing is saved.
     */
    public void setNavmode(String s) {
        int m = getNavmodeFlags(s);
        if (m >= 0) {
            setDispopts(
                (painterCommon.getDispopts() & (~MM_MASK)) | m, false, true
            );
        }else {
            throw new IllegalArgumentException(
                "setNavmode(\"" + s + "\"): bad argument"
            );
        }
    }
        
    /**
     * Returns the mode's position in MM_MODES shifted into place, e.g. position 2 gives 2 <<
     * MM_OFFSET, or -1 when the name is unknown.
     */
    private static int getNavmodeFlags(String s) {
        for (int i = 0; i < MM_MODES.length; i++) {
            if (MM_MODES[i].equals(s)) {
                return i << MM_OFFSET;
            }
        }
        return -1;
    }
    
    /**
     * h must already be a flag value in the implicit-H field's position; it replaces that field,
     * and the change is saved without re-syncing menus.
     */
    public void doSetImplicitH(int h) {
        int opts0 = getDispopts();
        setDispopts(
            (opts0 & (~IMPLICITH_MASK)) | h, true, false
        );
    }

    public void setImplicitH(String s) {
        int i = MolPainterCommon.getImplicitHFlagsOf(s);
        setDispopts(
            (painterCommon.getDispopts() & (~IMPLICITH_MASK)) | i, true, true
        );
    }

    /**
     * k is an index into COLOR_SCHEMES and is shifted into the color field. The GUI flag is raised
     * only when k differs from the current index.
     */
    public void doSetColorScheme(int k) {
        int opts0 = getDispopts();
        int prev = (opts0 & COLORS_MASK) >> COLORS_OFFSET;
        setDispopts(
            (opts0 & ~COLORS_MASK) | (k << COLORS_OFFSET), true, false
        );
        if (k != prev) {
            // color scheme changed from GUI
            colorSchemeChangedFromGUI = true;
        }
    }

    /**
     * Besides saving, the chosen style becomes the default rendering, and the implicit-H actions
     * are enabled or disabled to match what the painter now allows.
     */
    public void doSetRendering(int k) {
        int opts0 = getDispopts();
        setDispopts(
            (opts0 & ~RENDERING_MASK) | (k << RENDERING_OFFSET), true, false
        );
                                         
        setDefaultRendering(RENDERING_STYLES[k]);
        DispOptsActions actions = commonActions.getDispOptsActions();
        ToggleButtonActionGroup implhactions = actions.getImplicitHActions();
        implhactions.setEnabled(painterCommon.isImplicitHEnabled());
                
    }

    public String getRendering() {
        return painterCommon.getRendering();
    }

    /**
     * Validates the name first, sets it on the painter, selects it in the rendering group and
     * fires; it is not saved here.
     */
    public void setRendering(String s) {
        MolPainterCommon.getRenderingFlagsOf(s); // check argument
        int opts0 = painterCommon.getDispopts();                
        painterCommon.setRendering(s);
        DispOptsActions dispoptsActions =
                commonActions.getDispOptsActions();
        dispoptsActions.getRenderingActions().setValue(s);
        createVecs();
        if (fireDispoptsChange(opts0)) repaintMols();
    }

    public void setSketchRendering2d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s); // check argument
        changeProperty("sketchRendering2d", s);
        userSettings.setSketchRendering2d(s);
    }

    public void setSketchRendering3d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s); // check argument
        changeProperty("sketchRendering3d", s);
        userSettings.setSketchRendering3d(s);
    }

    public void setViewRendering2d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s); // check argument
        changeProperty("viewRendering2d", s);
        userSettings.setViewRendering2d(s);
    }


    public void setViewRendering3d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s); // check argument
        changeProperty("viewRendering3d", s);
        userSettings.setViewRendering3d(s);
    }
    
    public abstract String getDefaultRendering();
    public abstract void setDefaultRendering(String s);
    public abstract String getDefaultRenderingPropertyName();

    /**
     * A quality above 0 stores "noAntialias" = "false", and 0 or below stores "true".
     */
    public void doSetDispQuality(int k) {
        int opts0 = getDispopts();
        setDispopts(
            (opts0 & ~QUALITY_MASK) | (k << QUALITY_OFFSET), true, false
        );
        userSettings.put("noAntialias", k > 0 ? "false" : "true");
    }

    public int getDispQuality() {
        return painterCommon.getDispQuality();
    }

    /**
     * Sets the painter directly, records the parameter, selects the value in its action group,
     * fires and repaints if needed, and stores the same antialias flag as doSetDispQuality.
     */
    public void setDispQuality(int k) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setDispQuality(k);
        changeProperty("dispQuality", String.valueOf(k));
        DispOptsActions dispoptsActions =
            commonActions.getDispOptsActions();
        dispoptsActions.getDispQualityActions().setValue(new Integer(k));
        if (fireDispoptsChange(opts0)) repaintMols();
        userSettings.put("noAntialias", k > 0 ? "false" : "true");
    }

    public void doSetChiralitySupport(int k) {
        setChiralitySupport(k);
    }

    public void setChiralitySupport(int l) {
        setDispopts((painterCommon.getDispopts() & (~RS_MASK))
                | (l << RS_OFFSET), true, true);
        userSettings.put("chiralitySupport", String.valueOf(1));
    }

    /**
     * The do* setters save the change (save true) without re-syncing the menus; the matching set*
     * setters are the ones that update menu items.
     */
    public void doSetSetColoringEnabled(boolean s) {
        int opts0 = getDispopts();
        setDispopts(opts0 & (~SET_SCHEME_FLAG) | (s ? SET_SCHEME_FLAG : 0), true, false);
    }
    
    public void doSetExplicitH(boolean s) {
        int opts0 = getDispopts();
        setDispopts(opts0 & (~EXPLICITH_FLAG) | (s ? EXPLICITH_FLAG : 0), true, false);
        userSettings.put("explicitH", Boolean.toString(s));
    }

    public boolean getExplicitH() {
        return painterCommon.isExplicitHVisible();
    }

    /**
     * Saves the change, syncs the menus and stores the value in the settings.
     */
    public void setExplicitH(boolean show) {
        int h = show ? 4 : 0;
        setDispopts(
            (painterCommon.getDispopts() & (~EXPLICITH_FLAG)) | h, true, true
        );
        userSettings.put("explicitH", Boolean.toString(show));
    }

    /**
     * Sets the explicit hydrogen atom visibility of the view.
     * @param v  boolean variable
     * @see #getDispopts()
     * @see #setDispopts(int,boolean,boolean)
     */
    public void setViewExplicitH(boolean v) {
        changeProperty("viewExplicitH", v ? "on" : "off");
        userSettings.setViewExplicitH(v);
    }

    /**
     * Defaults returned in this class; the explicit-H property name is null, so
     * changeUserDispoptsProperties never stores explicit-H changes here.
     */
    public boolean getDefaultExplicitH() {
        return true;
    }

    public void setDefaultExplicitH(boolean v) {
        // does nothing
    }

    public String getDefaultExplicitHPropertyName() {
        // if the code doesn't support explicit H visibility, return null.
        return null;
    }
    
    public void doSetAtomSymbolsVisible(boolean s) {
        int opts0 = getDispopts();
        setDispopts(opts0 & (~ATSYM_FLAG) | (s ? ATSYM_FLAG : 0)
                , true, false);
        userSettings.put("noAtomSymbols3D", String.valueOf(!s));
    }

    public void doSetGrinvVisible(boolean s) {
        int opts0 = getDispopts();
        setDispopts(opts0 & (~GRINV_FLAG) | (s ? GRINV_FLAG : 0), true, false);
    }

    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    /**
     * Goes straight to the painter and ticks the menu check box; only the parameter table records
     * it, not the settings.
     */
    public void setGrinvVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setGrinvVisible(v);
        changeProperty("grinvVisible", String.valueOf(v));
        DispOptsActions actions =
            commonActions.getDispOptsActions();
        actions.getGrinvVisibleAction().setSelected(v);
        if (fireDispoptsChange(opts0)) repaintMols();
    }

    public void doSetAtomNumbersVisible(boolean s) {
        int opts0 = getDispopts();
        setDispopts(opts0 & (~ATNUM_FLAG) | (s ? ATNUM_FLAG : 0), true, false);
        userSettings.put("atomNumbersVisible", String.valueOf(s));
    }

    public boolean isAtomNumbersVisible() {
        return painterCommon.isAtomNumbersVisible();
    }

    /**
     * Like setGrinvVisible, but also stores the value in the settings.
     */
    public void setAtomNumbersVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setAtomNumbersVisible(v);
        changeProperty("atomNumbersVisible", String.valueOf(v));
        DispOptsActions actions =
            commonActions.getDispOptsActions();
        actions.getAtomNumbersVisibleAction().setSelected(v);
        if (fireDispoptsChange(opts0)) repaintMols();
        userSettings.put("atomNumbersVisible", String.valueOf(v));
    }

    public void doSetAtomMappingVisible(boolean s) {
        int opts0 = getDispopts();
        setDispopts(opts0 & (~ATMAP_FLAG) | (s ? ATMAP_FLAG : 0), true, false);
        userSettings.put("atomMappingVisible", String.valueOf(s));
    }

    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }
    
    public void setAtomMappingVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setAtomMappingVisible(v);
        changeProperty("atomMappingVisible", String.valueOf(v));
        DispOptsActions actions =
            commonActions.getDispOptsActions();
        actions.getAtomMappingVisibleAction().setSelected(v);
        if (fireDispoptsChange(opts0)) repaintMols();
        userSettings.put("atomMappingVisible", String.valueOf(v));
    }

    public void doSetLonePairsVisible(boolean s) {
        int opts0 = getDispopts();
        setDispopts(opts0 & (~LP_FLAG) | (s ? LP_FLAG : 0), true, false);
        userSettings.put("lonePairsVisible", String.valueOf(s));
    }

    public void doSetLonePairsAutoCalc(boolean s) {
        int opts0 = getDispopts();
        setDispopts(opts0 & (~LP_AUTO_FLAG) | (s ? LP_AUTO_FLAG : 0), true, false);
    }

    public boolean areLonePairsVisible() {
        return painterCommon.areLonePairsVisible();
    }

    public void setLonePairsVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setLonePairsVisible(v);
        changeProperty("lonePairsVisible", String.valueOf(v));
        DispOptsActions actions =
            commonActions.getDispOptsActions();
        actions.getLonePairsVisibleAction().setSelected(v);
        if (fireDispoptsChange(opts0)) repaintMols();
        userSettings.put("lonePairsVisible", String.valueOf(v));
    }
    /**
     * 
     * @param v  true if autocalculation of lonepairs are enabled
     */
    public void setLonePairsAutoCalc(boolean v) {
        // Stores the value with the settings' own setter rather than a string key.
        int opts0 = painterCommon.getDispopts();
        painterCommon.setLonePairsAutoCalc(v);
        changeProperty("lonePairsAutoCalc", String.valueOf(v));
        DispOptsActions actions =
            commonActions.getDispOptsActions();
        actions.getLonePairsAutoCalcAction().setSelected(v);
        if (fireDispoptsChange(opts0)) repaintMols();
        userSettings.setLonePairAutoCalc(v);
    }

    public void doSetBondLengthVisible(boolean s) {
        int opts0 = painterCommon.getDispopts();
        setDispopts(opts0 & (~BONDLEN_FLAG)
                | (s ? BONDLEN_FLAG : 0), true, false);
    }

    public boolean isBondLengthVisible() {
        return (painterCommon.getDispopts() & BONDLEN_FLAG) != 0;
    }

    /**
     * Syncs the menus but saves nothing.
     */
    public void setBondLengthVisible(boolean v) {
        int h = v ? BONDLEN_FLAG : 0;
        setDispopts((painterCommon.getDispopts() & (~BONDLEN_FLAG)) | h,
                false, true);
    }
    
    public void doSetRgroupsVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? RGROUPS_FLAG : 0;
        setDispopts((opts0 & (~RGROUPS_FLAG)) | h, true, false);
    }

    public boolean isRgroupsVisible() {
        return (painterCommon.getDispopts() & RGROUPS_FLAG) != 0;
    }

    /**
     * Syncs the menus without saving the option word, then records the value as a parameter.
     */
    public void setRgroupsVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? RGROUPS_FLAG : 0;
        setDispopts((opts0 & (~RGROUPS_FLAG)) | h, false, true);
        changeProperty("rgroupsVisible", String.valueOf(v));
    }
    
    public void doSetEzVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? EZ_FLAG : 0;
        setDispopts((opts0 & (~EZ_FLAG)) | h, true, false);
        userSettings.put("EZVisible", String.valueOf(v));
    }
    
    public boolean isEzVisible() {
        return (painterCommon.getDispopts() & EZ_FLAG) != 0;
    }
    
    public void setEzVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? EZ_FLAG : 0;
        setDispopts((opts0 & (~EZ_FLAG)) | h, true, true);
        userSettings.put("EZVisible", String.valueOf(v));
    }
    
    public void doSetAbsLabelVisible(boolean v) {
        int opts0 = painterCommon.getDispopts();
        int h = v ? ABS_FLAG : 0;
        setDispopts((opts0 & (~ABS_FLAG)) | h, 
                true, false);
    }

    public boolean isAbsLabelVisible() {
        return painterCommon.isAbsLabelVisible();
    }

    public void setAbsLabelVisible(boolean l) {
        int opts0 = painterCommon.getDispopts();
        int h = l ? ABS_FLAG : 0;
        setDispopts((opts0 & (~ABS_FLAG)) | h, 
                true, true);
    }

    /**
     * Stores the options and then cleans in 2D with them.
     */
    public void doSetClean2dOpts(String v) {
        setClean2dOpts(v);
        doClean(2);
    }

    /**
     * Returns null for null input. A tokenizer that did not get an escape character from its input
     * takes the panel's escape character.
     */
    public MStringTokenizer createMStringTokenizer(String s) {
        if (s != null) {
            MStringTokenizer mst = new MStringTokenizer(s);
            if (mst.getEscapeChar() == '\0') {
                mst.setEscapeChar(escapeChar);
            }
            return mst;
        }
        return null;
    }

    public String getClean2dOpts() {
        return userSettings.getClean2dOpts();
    }
    
    /**
     * Stores the options and selects the matching group entry; a value the group does not know
     * deselects every entry instead of throwing.
     */
    public void setClean2dOpts(String s) {
        userSettings.setClean2dOpts(s);
        ToggleButtonActionGroup group =
            commonActions.getClean2dOptActions();
        try {
            group.setValue((Object)s);
        } catch (IllegalArgumentException ex) {
            group.setSelectedIndex(-1); // deselect all
        }
    }
    
    public void doSetClean3dOpts(String v) {
        setClean3dOpts(v);
        doClean(3);
    }
    
    public String getClean3dOpts() {
        return userSettings.getClean3dOpts();
    }
    
    public void setClean3dOpts(String s) {
        userSettings.setClean3dOpts(s);
        ToggleButtonActionGroup group =
            commonActions.getClean3dOptActions();
        try {
            group.setValue((Object)s);
        } catch (IllegalArgumentException ex) {
            group.setSelectedIndex(-1); // deselect all
        }
    }

    public Clipboard getMClipboard(){
        return ClipboardHandler.getClipboard();
    }

    /**
     * Builds the dialog by reflection with a constructor of (Dialog or Frame, format list, current
     * format); the owner type follows whichever parent window exists. Any reflection error is
     * turned into a SecurityException carrying the original stack trace. If the dialog is not
     * cancelled, the main molecule is copied in the chosen format with its drawn width and height,
     * and the format is remembered in the settings.
     */
    public void openCopyAsDialog(MDocument doc, MolPainter painter)
           throws SecurityException {
        CallbackIface copyAsDialog = null;
        final int E = 0;
        final int F = 1;
        final int OBJ = 2;
        Class argcl[] = new Class[3];
        Object args[] = new Object[3];
        args[E] = getParentDialog();
        argcl[E] = Dialog.class;
        // With no parent dialog the frame is used, and the Frame constructor is picked even when
        // that frame is null too.
        if (args[E] == null) {
            args[E] = getParentFrame();
            argcl[E] = Frame.class;
        }
        args[F] = UserSettings.getSupportedCopyAsFormats();
        argcl[F] = List.class;
        args[OBJ] = userSettings.getCopyAsFormat();
        argcl[OBJ] = String.class;
        Exception e = null; // see 'finally' below
        try {
            copyAsDialog = (CallbackIface)MarvinModule.loadClass(
                    "beldetia.marvin.modules.datatransfer.CopyAsDialog", argcl, args, this);
        } catch (IllegalAccessException iaex) {
            e = iaex;
        } catch (InstantiationException instex) {
            e = instex;
        } catch (NoSuchMethodException nsmex) {
            e = nsmex;
        } catch (ClassNotFoundException cnfex) {
            e = cnfex;
        } catch (InvocationTargetException itex) {
            e = itex;
        } finally {
            // In the finally block so every caught reflection exception leaves as one type that
            // callers already handle.
            if (e != null) {
                SecurityException sex = new SecurityException();
                sex.setStackTrace(e.getStackTrace());
                throw sex;
            }
        }
        
        if (copyAsDialog != null) {
            copyAsDialog.callback("open", null); // modal dialog: waits here
            // The dialog answers with a string, so "true" means cancelled and anything else, null
            // included, means go on.
            if (!Boolean.parseBoolean((String)copyAsDialog.callback("canceled", null))) {
                String selfmt = (String)copyAsDialog.callback("getFormat", null);
                Molecule mol = (Molecule)doc.getMainMoleculeGraph();
                Properties props = new Properties();
                userSettings.addTo(props);

                Rectangle r = painter.getBoundsFor(mol.getDocument(), painter.getScale());
                props.setProperty("width", Integer.toString(r.width));
                props.setProperty("height", Integer.toString(r.height));
                beginHourglass();
                // A single-thread executor runs the tasks one after another in submission order,
                // so the clipboard is cleared before new data is put on it; this call returns
                // without waiting.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(ClipboardHandler.getClipboardClearerTask());

                // Only the non-OLE path drops "copyOpts" from the properties before the transfer.
                if (!selfmt.equals("Marvin Object (OLE)")) {
                    props.remove("copyOpts");
                    executor.submit(ClipboardHandler.
                            getMarvinDataTransferToClipboardTask(mol, props, selfmt));
                } else {
                    executor.submit(ClipboardHandler.getMarvinOLETransferToClipboardTask(mol, props));
                }
                /* The submitted tasks still run after shutdown. */
                executor.shutdown();

                // Ends right after the tasks are submitted, not when they finish.
                endHourglass();

                /* Remember the setting for the next invocation. */
                userSettings.setCopyAsFormat(selfmt);
            }
        }
    }

    /**
     * When the selection lies in a text box, only the selected text is copied. Otherwise "dialog"
     * opens the copy-as dialog and "smiles" copies a SMILES string; if the SMILES export fails,
     * the error is printed and the general copy below runs instead. The general copy clears the
     * clipboard, puts the default transfer and, when OLE is supported and the copy options list
     * the OLE format, also an OLE transfer sized to the drawn bounds.
     */
    public void setMClipboardMol(MDocument doc, MolPainter painter, String fmt)
              throws SecurityException {
        MObject selobj = doc == null ? null : doc.getObjectContainingSelection();
        // A null document gives a null selection, so it skips this branch.
        if (selobj != null && selobj instanceof MTextBox) {
            MTextBox tb = (MTextBox)selobj;
            beginHourglass();
            ClipboardHandler.putStringToClipboard(tb.getSelectedString());
            endHourglass();
        } else {
            if ("dialog".equals(fmt)) {
                openCopyAsDialog(doc, painter);
                return;
            }
            Molecule mol = (Molecule) doc.getMainMoleculeGraph();
            if ("smiles".equals(fmt)) {
                try {
                    String[] tmp = MFileFormatUtil.convertToSmilingFormat(mol);
                    beginHourglass();
                    ClipboardHandler.putStringToClipboard(tmp[0]);
                    endHourglass();
                    return;
                } catch (MolExportException e) {
                    // No return here, so a failed SMILES export continues to the default copy.
                    e.printStackTrace();
                }
            }

            Properties props = new Properties();
            userSettings.addTo(props);

            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.submit(ClipboardHandler.getClipboardClearerTask());

            executor.submit(ClipboardHandler.
                    getMarvinDataTransferToClipboardTask(mol, props, null));

            // Width and height are added to props before the OLE task is submitted; the default
            // transfer task above was given the same props object earlier.
            if (Environment.isOLESupported() &&
                    userSettings.getCopyOpts().contains("Marvin Object (OLE)")) {
                Rectangle r = painter.getBoundsFor(mol.getDocument(), painter.getScale());
                props.setProperty("width", Integer.toString(r.width));
                props.setProperty("height", Integer.toString(r.height));

                executor.submit(ClipboardHandler.getMarvinOLETransferToClipboardTask(mol, props));
            }
            /* The submitted tasks still run after shutdown. */
            executor.shutdown();
        }
    }
    
    public Molecule getMClipboardMol() {
        return (Molecule)ClipboardHandler.getObjectFromClipboard(false);
    }
    
    public abstract String getProgName();
    public abstract String getAboutPath();
    /**
     * The parameter value is treated as a classpath path and given a leading slash, e.g.
     * "help/index.html" becomes "/help/index.html". It returns null when the parameter is missing,
     * the resource is absent or access is refused.
     */
    private URL getURLProperty(String propname){
        String s = getParameter(propname);
        if (s != null) {
            if (!s.startsWith("/")) s = "/".concat(s);
            try {
                return getClass().getResource(s);
            }catch (SecurityException ex){
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Falls back to defaultHelpURL when the parameter gives no resource; getQuickHelpURL does the
     * same with defaultQuickHelpURL.
     */
    public URL getHelpURL(){
        URL u = getURLProperty(getHelpPropertyName());
        return (u != null) ? u : defaultHelpURL;
    }
    
    private URL getQuickHelpURL(){
        URL u = getURLProperty(getQuickHelpPropertyName());
        return (u != null) ? u : defaultQuickHelpURL;
    }
    
    /**
     * Inserts a new menu into a menubar.
     * This static method modifies the menu bar of the application.
     * @param rc resourcebundle
     * @param key identifier of the menu object
     * @param name name of the menu object
     * @param after name of that menu component after which the menu will be inserted 
     * @param root reference of the molpanel's rootpane
     */
    protected static JMenu insertMenu(ResourceBundle rc, String key, String name, 
                                        String after, JRootPane root) {
        // Scans the bar for a menu named name and remembers the index of the menu named after,
        // stopping once the target is found. A new menu is inserted just after the after menu:
        // with menus file, edit, view and after "edit", it goes to index 2, and with no after
        // match to index 0. An existing menu has its label and mnemonic reset from the bundle.
        // Either way all its items are removed before it is returned.
        JMenuBar menubar = getMarvinMenuBar(root);
        int i = -1;
        JMenu menu = null;
        for (int j = 0; menubar != null && j < menubar.getMenuCount() && menu == null; j++) {
            JMenu m = menubar.getMenu(j);
            String s = m.getName();
            if (s != null) {
                if (s.equals(name)) {
                    menu = m;
                }else if (s.equals(after)) {
                    i = j;
                }
            }
        }
        if (menu == null) {
            menu = SwingUtil.createMenu(rc, key);
            menu.setName(name);
            if (menubar != null) {
                // The bar is set again on its container so the inserted menu shows.
                menubar.add(menu,i+1);
                updateMarvinMenuBar(root, menubar);
            }
        }else {
            SwingUtil.initButton(menu, rc, key);
        }
        menu.removeAll();
        return menu;
    }
    
    /**
     * Removes a menu from a menubar. 
     * This static method modifies the menu bar of the application.
     * @param root reference of the molpanel's rootpane      
     */
    protected static void removeMenu(String name, JRootPane root) {
        // Removes only the first menu with that name; a missing bar or name does nothing.
        JMenuBar menubar = getMarvinMenuBar(root);
        if (menubar == null) return;
        for (int i = 0; i < menubar.getMenuCount(); i++) {
            String s = menubar.getMenu(i).getName();
            if (s != null && s.equals(name)) {
                menubar.remove(i);
                updateMarvinMenuBar(root, menubar);
                return;
            }
        }
    }
    
    /**
     * Builds a clean menu with 2D and 3D submenus filled by CommonActions; mnemonics are set only
     * outside popups.
     */
    public JMenu addEditCleanMenu(Container menu,  boolean inPopup) {
        createVecs();
        JMenu cleanmenu = createMenuG("clean", !inPopup);
        menu.add(cleanmenu);
            
        JMenu submenu;
        cleanmenu.add(submenu = new JMenu("2D"));
        if (!inPopup) submenu.setMnemonic('2');
        
        commonActions.addClean2DMenuItems(submenu, inPopup);
        
        cleanmenu.add(submenu = new JMenu("3D"));
        if (!inPopup) submenu.setMnemonic('3');
        commonActions.addClean3DMenuItems(submenu, inPopup);
        
        return cleanmenu;   
    }
    
    public void addEditBondsMenu(Container menu, boolean inPopup) {
        // Popup menus pass the flag value 44 to addTo and menu bars pass 0; the other menu
        // builders below use the same rule.
        int f = inPopup ? 44 : 0;
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "bonds", !inPopup);
        menu.add(submenu);
            
        commonActions.getAromatize().addTo(submenu, f);
        submenu.addSeparator();
            
        commonActions.getAromatizeMethodActions().addTo(submenu, 0, f);
        submenu.addSeparator();
            
        commonActions.getDearomatize().addTo(submenu, f);
        commonActions.getRegenBondsAction().addTo(submenu, f);
    }

    public JMenu addEditAddMenu(Container menu, boolean inPopup,
                                         Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "editAddMenuLabel", !inPopup);
        menu.add(submenu);
        commonActions.getHydrogenizeAction().addTo(submenu, f, target);
        return submenu;
    }

    public JMenu addEditRemoveMenu(Container menu, boolean inPopup,
                                         Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "editRemoveMenuLabel", !inPopup);
        menu.add(submenu);
        commonActions.getDehydrogenizeAction().addTo(submenu, f, target);
        return submenu;
    }
    
    public JMenu addEditSgroupMenu(Container menu, boolean inPopup, Object target) {
        int f = inPopup ? 44 : 0;
        JMenu submenu = createMenuG("groups", !inPopup);
        menu.add(submenu);

        commonActions.getContractSgroupAction().addTo(submenu, f, target);
        commonActions.getExpandSgroupAction().addTo(submenu, f, target);
        return submenu;
    }
    
    public JMenu addEditDataMenu(Container menu, boolean inPopup, Object target) {
        JMenu submenu = createMenuG("data", !inPopup);
        menu.add(submenu);

        return submenu;
    }

    /**
     * Returns null when no plugin configuration is available. Plugins with a non-empty group go
     * into one submenu per group name, created at the group's first plugin with that plugin's
     * group mnemonic; the others go straight into the tools menu. The menu is kept in toolsMenu
     * for pluginActionPerformed.
     */
    public JMenu addToolsMenu(Container parentMenu, Object target) {
        if (!pluginsAvailable()) return null;
        if (pluginActions == null) initPluginActions();
        toolsMenu = createMenuG("tools");
        if (parentMenu != null) parentMenu.add(toolsMenu);
        HashMap subMenuMap = new HashMap();
        
        for (int i = 0; i < pluginActions.length; i++) {
            if (pluginGroups[i] != null && !pluginGroups[i].equals("")) {
                if (!subMenuMap.containsKey(pluginGroups[i])) {
                    JMenu subMenu = new JMenu(pluginGroups[i]);
                    subMenu.setMnemonic(pluginGroupMnemonics[i]);
                    toolsMenu.add(subMenu);
                    subMenuMap.put(pluginGroups[i], subMenu);
                }
                pluginActions[i].addTo((JMenu)subMenuMap.get(pluginGroups[i]), 0, target);
            } else {
                pluginActions[i].addTo(toolsMenu, 0, target);
            }
        }
        toolsMenu.setName("tools");
        return toolsMenu;
    }
    
    /**
     * Adds display and color submenus plus the hydrogen and miscellaneous menus, then syncs every
     * display-option item with the current option word so new items show the right state.
     */
    public void addViewSubmenus(Container menu, boolean inPopup) {
        int f = inPopup ? 44 : 0;
        DispOptsActions dispoptsActions =
            commonActions.getDispOptsActions();
        createVecs();
        JMenu submenu;
        menu.add(submenu = createMenuG("display", !inPopup));
        submenu.setName("display.view");

        dispoptsActions.getAtomSymbolsVisibleAction().addTo(submenu, f);
        submenu.addSeparator();
        
        dispoptsActions.getRenderingActions().addTo(submenu, 0, f);
        submenu.addSeparator();
        
        JMenu subsubmenu;
        submenu.add(subsubmenu = SwingUtil.createMenu(RESOURCES,
                "viewDisplayQualityMenuLabel", !inPopup));
        dispoptsActions.getDispQualityActions().addTo(subsubmenu, 0, f);
            
        menu.add(submenu = createMenuG("colors", !inPopup));
        submenu.setName("colors.view");
        dispoptsActions.getColorSchemeActions().addTo(submenu, 0, f);
        dispoptsActions.getSetColoringEnabledAction().addTo(submenu, f);
        submenu.addSeparator();

        commonActions.getChoosebg().addTo(submenu, f);
        commonActions.getWhitebg().addTo(submenu, f);
        commonActions.getBlackbg().addTo(submenu, f);

        menu.add(submenu = dispoptsActions.createHydrogenMenu(inPopup));
        menu.add(submenu = dispoptsActions.createMiscMenu(inPopup));

        setDispoptsMenuItems();
    }

    /**
     * Adds a separator and a help submenu to the popup menu.
     */
    public void addHelp2Popup(Container menu){
        // Adds nothing when menu is null; the help items are added with popup set to true.
        if (menu != null){
            menu.add(new JSeparator());
            JMenu mu = createMenuG("help", false);
            menu.add(mu);
            makeHelpMenu(mu, true, null);
        }

    }
    /**
     * Adds the help menu and its items.
     */
    public JMenu addHelpMenu(Container menu, boolean popup, Object target){
        JMenu submenu = createMenuG("help", !popup);
        menu.add(submenu);
        makeHelpMenu(submenu, popup, target);

        // The call is wrapped because setHelpMenu may throw an Error, which is ignored.
        if (menu  instanceof JMenuBar) {
            JMenuBar menubar = (JMenuBar)menu;
            try {
                menubar.setHelpMenu(submenu); // may not be implemented
            }catch (Error ex){
            }
        }

        return submenu;
    }

    /**
     * The contents and quick-help items appear only when their URL resolves; the license and about
     * items are always added.
     */
    public void makeHelpMenu(Container menu, boolean popup, Object target) {
        int f = popup ? 44 : 0;

        if (getHelpURL() != null) {
            commonActions.getHelpContents().addTo(menu, f, target);
        }
        if (getQuickHelpURL() != null) {
            commonActions.getQuickHelp().addTo(menu, f, target);
        }
        menu.add(new JSeparator());
        commonActions.getLicenses().addTo(menu, f, target);
        menu.add(new JSeparator());
        commonActions.getAboutJVM().addTo(menu, f, target);
    }

    /**
     * True when writing to disk is disabled and an upload URL for images is set; the file chooser
     * is then skipped.
     */
    protected boolean isImagePosted() {
        return !writeEnabled && saveImageTool.getImageSaveURL() != null;
    }
    
    /**
     * Offers the current file name as the default image name and returns true without a chooser
     * when images are posted.
     */
    public boolean showSaveImageFileChooser(int types) {
        if (isImagePosted()) return true;
        String defname = moleculeFile != null ? moleculeFile.getName() : null;
        return saveImageTool.showFileChooser(types, defname);
    }

    /**
     * Creates "Transform" menu
     */
    public JMenu createTransformMenu(boolean inPopup) {
        return SwingUtil.createMenu(RESOURCES, "transformMenuLabel", !inPopup);
    }
    
    public void addTransformViewMenuItems(JMenu menu, boolean inPopup, Object target) {
        DispOptsActions dispoptsActions =
            commonActions.getDispOptsActions();
        int f = inPopup ? 44 : 0;
        dispoptsActions.getNavmodeActions().addTo(menu, 0, f, target);
        setDispoptsMenuItems();

        menu.addSeparator();
        
        commonActions.getResetViewAction().addTo(menu, f, target);
    }
    
    /**
     * Adds the "Open MarvinSpace Model" menu item
     */
    public void addOpenMSpaceMenuItem(Container menu) {
        commonActions.getOpenMSpaceAction().addTo(menu);
    }
    
    /**
     * Removes actions/action group from menu structure to avoid the
     * action memory leak e.g. when the menu structure becomes unused at exit.
     */
    public static void removeFromActionsRecursively(Container menu) {
        // Visits items from last to first so removing one does not shift the rest. For a JMenu it
        // uses its item list, the popup's children, instead of the menu's own components; submenus
        // are cleared recursively before being removed.
        if (menu == null) return;

        int elemcount = menu.getComponentCount();
        if (menu instanceof JMenu) {
            elemcount = ((JMenu)menu).getItemCount();
        }
        for (int i = elemcount - 1; i >= 0; i--) {
            Component c = menu instanceof JMenu ?
                ((JMenu)menu).getItem(i) : menu.getComponent(i);

            if (c instanceof JMenu) {
                removeFromActionsRecursively((Container)c);
            }
            if (c instanceof MActionComponent) {
                ((MActionComponent)c).removeFromAction();
            }
            menu.remove(i);
        }
    }

    public void cleanupActionGroups() {
        commonActions.cleanupActionGroups();
    }

    public int getCleanDim() {
        return cleanDim;
    }

    /**
     * Also stores the dimension in the settings under "dimension".
     */
    public void setCleanDim(int dim) {
        cleanDim = dim;
        userSettings.put("dimension", Integer.toString(dim));
    }
    
    /**
     * Any dimension other than 3 gets the 2D options.
     */
    public String getCleanOpts(int dim) {
        return dim == 3 ? 
            userSettings.getClean3dOpts() :
            userSettings.getClean2dOpts();
    }

    /**
     * Unregisters the window only if it is tracked, and in every case forgets the cached editor so
     * the next editSource creates a new one.
     */
    public void closeEditSource(Window w) {
        synchronized (vframes) {
            if (vframes.containsKey(w)) {
                unregWindow(w);
            }
        }
        edsrcwin = null;
    }

    public void closePreferences(CallbackIface mm) {
        // nothing to do
    }

    protected void editSource(MDocument doc, int icell, MolPainter p) {
        editSource(doc, icell, p, false);
    }
    
    /**
     * The painter's rotation is stored into the document first so the source shown matches the
     * view. The editor window is created on first use and reused; any failure to create it returns
     * without showing anything.
     */
    protected void editSource(MDocument doc, int icell, MolPainter p, boolean naming) {
        p.storeRTransformInDocument(doc);

        CallbackIface f = edsrcwin;
        try {
            if (f == null) {
                f = (CallbackIface)MarvinModule.load(
                        "common.swing.EditMolfileFrame", null, null, this);
                f.callback("setMolPanel", this);
                edsrcwin = f;
            }
        }  catch (SecurityException sex) {
            errorDisplay.firewallError(sex, null);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        f.callback("setNaming", naming);
        f.callback("setIndex", new Integer(icell));
        f.callback("show", doc);
    }

    /**
     * Records the dimension before starting a thread that cleans the cell under an hourglass.
     */
    protected void cleanActionPerformed(final int dim, final int icell) {
        setCleanDim(dim);
        Thread t = new Thread(){
            public void run(){
                beginHourglass();
                try {
                    clean(icell);
                }finally {
                    endHourglass();
                }
            }
        };
        t.start();
    }

    public abstract void updateMol(int icell, Molecule mol);
    public abstract void updateConformerGrinvCC(Molecule mol);

    /**
     * Calculates and displays all Alternative conformers of the 3D
     * structure in a new sketch
     */
    protected abstract void showConformers(int icell, Molecule mol);
    
    /**
     * Ensure that at least one conformer is calculated.
     * @param m  input molecule
     */
    protected void calcConformersUpdateGrinvCC(Molecule m)  {

    }

    /**
     * Acts only on commands starting with "plugin_", whose rest is the plugin key. The molecule
     * comes from callback("getMol"); this class's callback answers null for that name, so a
     * molecule arrives only through an overriding callback. The plugin runs on its own thread
     * under an hourglass while the tools menu is disabled.
     */
    protected void pluginActionPerformed(String cmd, final int icell) {
        if (pluginManager == null) initPluginManager();
        if (!cmd.startsWith("plugin_") || pluginManager == null) return;
        final String key = cmd.substring("plugin_".length());
        final Integer index = new Integer(icell);
        final Molecule mol = (Molecule)callback("getMol", index);
        if (mol == null) return;
        // toolsMenu is set by addToolsMenu, so a plugin command is expected only after that menu
        // has been built.
        toolsMenu.setEnabled(false);
        Thread t = new Thread() {
            public void run() {
                beginHourglass();
                try {
                    if (pluginManager == null) initPluginManager();
                    try {
                        pluginManager.callback(
                            "runPlugin",
                            new Object[] {
                                key,
                                mol,
                                index,
                                "SingleModeLicenseEnvironment"}
                        );
                    }finally {
                        // Restores the menu to the panel's own enabled state, not simply to
                        // enabled.
                        toolsMenu.setEnabled(isEnabled());
                    }
                }finally {
                    endHourglass();
                }
            }
        };
        t.start();
    }

    /**
     * Status text goes to the applet's status line and is dropped in an application.
     */
    public void showStatus(String s) {
        if (applet != null) applet.showStatus(s);
    }

    /**
     * In an applet the page, relative to the code base, opens in a new browser window. In an
     * application it is looked up as an absolute classpath resource and shown in the Help module.
     * Every path ends the hourglass begun here once.
     */
    public void showPage(String urlstr){
        CallbackIface m = null;
        URL u = null;
        beginHourglass();
        if (applet != null){
            try {
                u = new URL(applet.getCodeBase(), urlstr);
                applet.getAppletContext().showDocument(
                        u,
                        "_blank"
                );
            }catch (MalformedURLException muex){
                errorDisplay.error("Invalid URL:"+urlstr, muex);
                return;
            }catch (SecurityException ex){
                errorDisplay.firewallError(ex, null);
                return;
            }finally {
                endHourglass();
            }
            return;
        }
        // "doc/x.html" becomes "/doc/x.html", matching getURLProperty.
        if (!urlstr.startsWith("/")) urlstr = "/".concat(urlstr);
        try {
            u = getClass().getResource(urlstr);
        }catch (SecurityException ex){
            ex.printStackTrace();
            urlstr = null;
        }

        // urlstr may have been set to null above, and the message then starts with "null".
        if (u == null){
            errorDisplay.error(urlstr + " is not found", new IOException());
            endHourglass();
            return;
        }
        try{
            m = (CallbackIface)MarvinModule.load("common.swing.Help", this);
            m.callback("setMolPanel", this);
            m.callback("showURL", u);
        }catch (SecurityException ex){
            errorDisplay.firewallError(ex, null);
            return;
        }
        finally {
            endHourglass();
        }
    }

    /**
     * Only the call that lifts the counter to 1 rebuilds the cursor; nested calls only count. Each
     * call also sets the status line.
     */
    public final void beginHourglass(){
        synchronized (getMolPanelLock()) {
            showStatus("Module is loading...");
            waitcount++;
            if (waitcount <= 1) initCursor();
        }
    }

    /**
     * The cursor goes back once the counter drops to 0 or below; unmatched ends therefore let it
     * go negative.
     */
    public final void endHourglass(){
        synchronized (getMolPanelLock()) {
            waitcount--;
            if (waitcount <= 0) initCursor();
            showStatus("");
        }
    }

    public ErrorDisplay getErrorDisplay(){
        return errorDisplay;
    }

    /**
     * Only tries to create a Thread object; a SecurityException is explained in a dialog with the
     * stored description.
     */
    public static void testNewThreadBug(){
        try {
            new Thread();
        }catch (SecurityException sex){
            JOptionPane.showMessageDialog(null,
                NEW_THREAD_BUG_DESC + "\n\n\n" +
                sex.getClass().getName() + ":\n" + sex.getMessage(),
                "JVM bug", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the current color scheme used by the application
     * @return color scheme used by the application
     */
    public String getColorScheme(){
        return painterCommon.getColorScheme();
    }

    /**
     * Sets color scheme used by the application.
     *
     * @param v color scheme used by the application
     */
    public void setColorScheme(String v) {
        // Sets the scheme on the painter, selects it in the action group, fires and repaints if
        // needed, and stores it under "setColorScheme".
        int opts0 = painterCommon.getDispopts();
        painterCommon.setColorScheme(v);
        DispOptsActions dispoptsActions =
            commonActions.getDispOptsActions();
        dispoptsActions.getColorSchemeActions().setValue(v);
        if (fireDispoptsChange(opts0)) repaintMols();
        userSettings.put("setColorScheme", v);
    }

    /**
     * Determined the SetColoring status
     * @return true if setcoloring is enabled, otherwise false
     */
    public boolean isSetColoringEnabled() {
        return painterCommon.isSetColoringEnabled();
    }

    /**
     * Sets variable to enable or disable setcoloring
     * @param v true if setcoloring is enabled
     */
    public void setSetColoringEnabled(boolean v) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setSetColoringEnabled(v);
        DispOptsActions actions =
            commonActions.getDispOptsActions();
        actions.getSetColoringEnabledAction().setSelected(v);
        if (fireDispoptsChange(opts0)) repaintMols();
    }

    public void setSketchColorScheme(String c) {
        changeProperty("sketchColorScheme", c);
        userSettings.setSketchColorScheme(c);
    }

    public void setViewColorScheme(String c) {
        changeProperty("viewColorScheme", c);
        userSettings.setViewColorScheme(c);
    }

    protected abstract String getDefaultColorSchemePropertyName();
    public abstract String getDefaultColorScheme();
    public abstract void setDefaultColorScheme(String s);
        
    /**
     * Stores the mode and repaints only when the down-wedge bit of the option word actually
     * changed; no event is fired.
     */
    public void setDownWedge(String s) {
        int opts0 = painterCommon.getDispopts();
        painterCommon.setDownWedge(s);
        int opts = painterCommon.getDispopts();
        changeProperty("downWedge", s);
        userSettings.setDownWedge(s);
        if ((opts0 & DAYLIGHT_DOWNWEDGE_FLAG) != (opts & DAYLIGHT_DOWNWEDGE_FLAG)) repaintMols();
    }

    public void setBondDraggedAlong(boolean v) {
        changeProperty("bondDraggedAlong", String.valueOf(v));
        userSettings.setBondDraggedAlong(v);
    }
    
    public void setValenceErrorVisible(boolean v) {
        changeProperty("valenceErrorVisible",String.valueOf(v));
        userSettings.setValenceErrorVisible(v);
    }
    
    public void setValenceErrorVisibleInView(boolean v) {
        changeProperty("valenceErrorVisibleInView", String.valueOf(v));
        userSettings.setValenceErrorVisibleInView(v);
    }
    
    public void setReactionErrorVisible(boolean v) {
        changeProperty("reactionErrorVisible", String.valueOf(v));
        userSettings.setReactionErrorVisible(v);
    }

    public boolean arePopupMenusEnabled() {
        return popupMenusEnabled;
    }

    public void setPopupMenusEnabled(boolean b) {
        // The Boolean values are autoboxed, so the usual equal-value suppression of
        // PropertyChangeSupport applies.
        boolean old = arePopupMenusEnabled();
        popupMenusEnabled = b;
        changeProperty("popupMenusEnabled", String.valueOf(b));
        changeListeners.firePropertyChange("popupMenusEnabled", old, b);
    }

    public int getAutoAromatize() {
        return autoAromatize;
    }

    public void setAutoAromatize(int v) {
        autoAromatize = v;
    }

    public int getAutoHydrogenize() {
        return autoHydrogenize;
    }

    public void setAutoHydrogenize(int v) {
        autoHydrogenize = v;
    }

    public boolean getAutoClean() {
        return autoClean;
    }

    public void setAutoClean(boolean b) {
        autoClean = b;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int d){
        Object old = new Integer(debug);
        debug = d;
        changeProperty("debug", String.valueOf(d));
        changeListeners.firePropertyChange("debug", old, new Integer(d));
    }

    /**
     * Helper method to get arguments for the load/save module.
     * @param f file
     * @param opts options
     * @param fcmd command
     * @param mol moleculegraph
     * @return object[]
     */
    public abstract Object[] getLoadSaveArgs(File f, String opts, String fcmd, Molecule mol);

    /**
     * Save molfile
     * @param f target file
     * @param opts file format
     * @param fcmd command
     * @param mol molecule which will be saved
     * @param p the MolPainter is needed for storing 2D transform to file
     * @param inNewFile boolean
     */
    public final void saveMolfile(File f, String opts, String fcmd, Molecule mol, MolPainter p, boolean inNewFile) {
    	// Same as the full version with the save run on a new thread.
    	saveMolfile(f, opts, fcmd, mol, p, inNewFile, true);
    }

    /**
     * Before saving, the painter's rotation is stored into the molecule's document and, when the
     * settings ask for it, the painter scale goes in as property "scale". The module then gets the
     * save folder and the thread and new-file flags, and only after them the command.
     */
    public final void saveMolfile(File f, String opts, String fcmd, Molecule mol, MolPainter p, boolean inNewFile,
    						boolean inNewThread) {
        if (mol != null) {
            MDocument doc = mol.getDocument();
            if (doc != null && p != null) {
                p.storeRTransformInDocument(doc);
                if (userSettings != null && userSettings.getSaveLoadZoomFactorToMRV()) {
                    doc.properties().setObject("scale", new Double(p.getScale()));
                }
            }
        }
        // The module is created on first use; a later inNewFile value does not change the file it
        // was first given.
        loadLoadSaveModule(inNewFile);
        Object[] v = getLoadSaveArgs(f, opts, fcmd, mol);
        loadsave.callback("setCwd", getSaveCwdFromUserSettings());
        loadsave.callback("setInNewThread", new Boolean(inNewThread));
        loadsave.callback("setInNewFile", Boolean.valueOf(inNewFile));
        loadsave.callback("setCommand", v);
    }

    /**
     * Open molfile
     * @param f source file
     * @param opts file format
     */
    public final void openMolfile(File f, String opts) {
        // The module is created with the current file. Only when no file is given is the load
        // folder from the settings sent before the command.
        loadLoadSaveModule(false);
        Object[] v = getLoadSaveArgs(f, opts, "open", null);
        if (f == null) {
            loadsave.callback("setCwd", getLoadCwdFromUserSettings());
        }
        loadsave.callback("setCommand", v);
    }

    protected String getLoadSaveModuleName() {
        return "common.swing.LoadSave";
    }

    /**
     * Creates the module once and binds it to this panel. Its starting file is the current file
     * unless saving to a new file, and the current directory when there is no such file.
     */
    private void loadLoadSaveModule(boolean inNewFile) {
        // Bind LoadSave to this panel
        if (loadsave == null){
            loadsave = (CallbackIface)MarvinModule.load(getLoadSaveModuleName(), this);
            if (loadsave != null) {
                loadsave.callback("setMolPanel", this);
                File ff = null;
                if (!inNewFile) ff = moleculeFile;
                if (ff == null) ff = moleculeDirectory;
                if (ff != null) {
                    loadsave.callback("setFile", ff);
                }
            }
        }
    }

    /**
     * Creates the module once with the current directory, then hands it the molecules for each
     * call.
     */
    public final void showMultiMoleculeSaveDialog(Molecule[] mols) {
        if (multiMoleculeSave == null){
            multiMoleculeSave = (CallbackIface)MarvinModule.load(
                    "common.swing.MultiMoleculeSave", this);
            if (multiMoleculeSave != null) {
                multiMoleculeSave.callback("setMolPanel", this);
                File f = moleculeDirectory;
                if (f != null) {
                    multiMoleculeSave.callback("setFile", f);
                }
            }
        }
        multiMoleculeSave.callback("setMols", mols);
    }
    
    /**
     * Determines whether a button1 was clicked by inspecting the InputEvent
     * modifiers.
     */
    public static boolean isButton1(InputEvent ev) {
        // True when neither the button-2 nor the button-3 modifier is set, so an event carrying no
        // button flags also counts as button 1.
        final int mask = InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK;
        return (ev.getModifiers() & mask) == 0;
    }

    /**
     * Returns the index of the navigation mode represented by
     * <code>name</code>, or 0 if it is not found.
     */
    public static int getNavMode(Object name) {
        // Unlike getNavmodeFlags, an unknown name gives 0 rather than -1, and the value is not
        // shifted.
        for (int i = 0; i < MM_MODES.length; i++) {
            if (MM_MODES[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A null array means loading failed and nothing is done. Each molecule is contracted for
     * display, then aromatized or dearomatized and hydrogenized or dehydrogenized according to the
     * sign of the importConv settings (0 skips), and cleaned in the current clean dimension when
     * it has no coordinates (dimension 0) or auto clean is on. Errors are shown as firewall or
     * clean errors, and the hourglass ends in every case.
     */
    public void molLoaded(Molecule[] mols, long id) {
        if (mols == null) return; //error happened during loading
        try {
            beginHourglass();
            int a = getAutoAromatize();
            int h = getAutoHydrogenize();
            for (int i = 0; i < mols.length; i++) {
                Molecule m = mols[i];
                if (m != null) {
                    m.setGUIContracted(true);
                    if (a !=  0) m.aromatize(a > 0);
                    if (h !=  0) m.hydrogenize(h > 0);
                    if (m.getDim() == 0 || getAutoClean()) {
                        m.clean(cleanDim, getCleanOpts(cleanDim));
                    }
                }
            }
        } catch (SecurityException sex) {
            errorDisplay.firewallError(sex, null);
        }catch (Throwable ex){
            errorDisplay.error("Error in module Clean"+cleanDim+"D", ex);
        } finally {
            endHourglass();
        }
    }

    /**
     * Reads the parameters in a fixed order. escapeChar comes before the others so later
     * getParameter calls can apply it, cleanDim comes before cleanOpts because it decides whether
     * those are 2D or 3D options, and the per-mode backgrounds come before "molbg", which
     * overrides all four. A missing parameter usually means the subclass default is applied. Bad
     * numbers throw NumberFormatException, which init reports.
     */
    protected void molInit() throws Throwable{
        if (applet != null && isMyTemplatesEnabled()) {
            setLoadingEnabled(true);
        }

        String s;

        if ((s = getParameter("devel")) != null){
            experimentalEnabled = isTrue(s);
        }
        
        // An empty value clears the escape character ('\0').
        if ((s = getParameter("escapeChar")) != null) {
            escapeChar = s.length() != 0 ? s.charAt(0) : '\0';
        }
        if ((s = getParameter("cleanDim")) != null){
            setCleanDim(Integer.parseInt(s));
        }
        if ((s = getParameter("cleanOpts")) != null) {
            // The 3D shorthands "O0" and "OD" become "S{fast}" and "S{fine}"; the same mapping is
            // applied to "clean3dOpts" below.
            if (cleanDim == 3) {
                if (s.equals("O0")) {
                    s = "S{fast}";
                } else if (s.equals("OD")) {
                    s = "S{fine}";
                }
                setClean3dOpts(s);
            } else {
                setClean2dOpts(s);
            }
        }

        if ((s = getParameter("clean2dOpts")) != null) {
            setClean2dOpts(s);
        }
        
        if ((s = getParameter("clean3dOpts")) != null) {
            if (s.equals("O0")) {
                s = "S{fast}";
            } else if (s.equals("OD")) {
                s = "S{fine}";
            }
            setClean3dOpts(s);
        }

        // Background used for the mode backgrounds that have no parameter of their own; it falls
        // back to the applet's background when the panel has none.
        Color background = getBackground();
        if (background == null && applet != null) {
            background = applet.getBackground();
        }
        //molbg
        if ((s = getParameter("sketchMolbg2d|sketchMolbg")) != null
                && s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setSketchMolbg2d(c);
        } else {
            setSketchMolbg2d(background);
        }
        
        if ((s = getParameter("sketchMolbg3d")) != null
                && s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setSketchMolbg3d(c);
        } else {
            setSketchMolbg3d(background);
        }
        
        if ((s = getParameter("viewMolbg2d")) != null
                && s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setViewMolbg2d(c);
        } else if (cleanDim != 3) {
            setViewMolbg2d(background);
        }
        
        if ((s = getParameter("viewMolbg3d")) != null
                && s.length() != 0 && s.charAt(0) == '#') {
            Color c = Color.decode(s);
            setViewMolbg3d(c);
        } else {
            // The 3D view background defaults to black instead of the panel background.
            setViewMolbg3d(Color.black);
        }
        //default molbg
        if ((s = getParameter("molbg")) != null
                && s.length() != 0 && s.charAt(0) == '#') {
            // Only the first color of a comma list is used: "#ff0000,#000000" sets red for all
            // four modes and as the current canvas background.
            int i = s.indexOf(',');
            if (i >= 0) { // ignore the rest
                s =  s.substring(0, i);
            }
            Color bgcolor = Color.decode(s);
            setSketchMolbg2d(bgcolor);
            setSketchMolbg3d(bgcolor);
            setViewMolbg2d(bgcolor);
            setViewMolbg3d(bgcolor);       
            setMolbg(bgcolor);
        } else {
            //set default molbg if molbg is not set by cmd
            setMolbg(getDefaultMolbg());
        }

        if ((s = getParameter("atomFont")) != null){
            setAtomFont(new Font(s, Font.PLAIN, 12));
        }
        if ((s = getParameter("atomsize")) != null){
            setAtomsize(Double.valueOf(s).doubleValue());
        }
        if ((s = getParameter("bondSpacing|bondWidth")) != null) {
            setBondSpacing(Double.valueOf(s).doubleValue());
        }
        if ((s = getParameter("wireThickness")) != null){
            setWireThickness(Double.valueOf(s).doubleValue());
        }
        if ((s = getParameter("stickThickness")) != null){
            setStickThickness(Double.valueOf(s).doubleValue());
        }
        if ((s = getParameter("ballRadius")) != null){
            setBallRadius(Double.valueOf(s).doubleValue());
        }
        if ((s = getParameter("sketchArrowHeadLength")) != null) {
            userSettings.setSketchArrowHeadLength(Double.valueOf(s).doubleValue());
        }
        if ((s = getParameter("sketchArrowHeadWidth")) != null){
            userSettings.setSketchArrowHeadWidth(Double.valueOf(s).doubleValue());
        }
       
        if ((s = getParameter("sketchArrowTailLength")) != null){
            userSettings.setSketchArrowTailLength(Double.valueOf(s).doubleValue());
        }
       
        if ((s = getParameter("sketchArrowTailWidth")) != null){
            userSettings.setSketchArrowTailWidth(Double.valueOf(s).doubleValue());
        }
        if ((s = getParameter("molFormat")) != null) {
            molFormat = s;
        }
        if ((s = getParameter("showSets")) != null){
        	MStringTokenizer st = 	new MStringTokenizer(s, ',', '\0');
            // Starts with every set hidden (all bits 1) and clears the bit of each listed set,
            // e.g. "0,2" leaves sets 0 and 2 visible.
            long f = -1;
            while ((s = st.trimNextToken()) != null){
                int id = Integer.parseInt(s);
                f &= ~(1 << id);
            }
            painterCommon.invisibleSets = f;
        }
        if ((s = getParameter("cacheMols")) != null) {
            cacheMols = isTrue(s);
        }
        if ((s = getParameter("imageSaveURL")) != null) {
            if (applet != null) {
                // In an applet the URL is resolved against the page's address; in an application
                // it must be absolute.
                saveImageTool.setImageSaveURL(new URL(applet.getDocumentBase(), s));
            }else {
                saveImageTool.setImageSaveURL(new URL(s));
            }
        }
        if ((s = getParameter("imageSaveFormat")) != null) {
            saveImageTool.setFormat(s);
        }
        if ((s = getParameter("imageShowURL")) != null) {
            if (applet != null) {
                saveImageTool.setImageShowURL(new URL(applet.getDocumentBase(), s));
            }else {
                saveImageTool.setImageShowURL(new URL(s));
            }
        }


        if ((s = getParameter("sketchColorScheme")) != null) {
            setSketchColorScheme(s);
        }

        if ((s = getParameter("viewColorScheme")) != null) {
            setViewColorScheme(s);
        }

        // The color scheme and the rendering are always set, from the parameter or from the
        // subclass default, so the painter leaves molInit in a known state.
        if ((s = getParameter("colorScheme")) != null) {
            setColorScheme(s);
        } else {
            // default color scheme
            setColorScheme(getDefaultColorScheme());
        }
        if ((s = getParameter("setColoringEnabled")) != null) {
            setSetColoringEnabled(isTrue(s));
        }

        if ((s = getParameter("sketchRendering2d|sketchRendering")) != null){
            setSketchRendering2d(s);
        }
        if ((s = getParameter("sketchRendering3d")) != null){
            setSketchRendering3d(s);
        }
        if ((s = getParameter("viewRendering2d")) != null){
            setViewRendering2d(s);
        }
        if ((s = getParameter("viewRendering3d")) != null){
            setViewRendering3d(s);
        }

        // One "rendering" value sets all four mode defaults and the current rendering.
        if ((s = getParameter("rendering")) != null) {
            setSketchRendering2d(s);
            setSketchRendering3d(s);
            setViewRendering2d(s);
            setViewRendering3d(s);
            //sets rendering
            setRendering(s);
        } else {
            //set default rendering if it is not set by cmd
            setRendering(getDefaultRendering());
        }

        if ((s = getParameter("dispQuality")) != null){
            int v = Integer.parseInt(s);
            setDispQuality(v);
        }

        if ((s = getParameter("bondDraggedAlong")) != null) {
            setBondDraggedAlong(isTrue(s));
        }

        // "simpView" 0 turns dragging bonds along on, and any other number turns it off.
        if ((s = getParameter("simpView")) != null) {
            setBondDraggedAlong(Integer.parseInt(s) == 0);
        }
        
        if ((s = getParameter("downWedge")) != null) {
            setDownWedge(s);
        }
        
        if ((s = getParameter("valenceErrorVisible")) != null) {
            setValenceErrorVisible(isTrue(s));
        }
        if ((s = getParameter("valenceErrorVisibleInView")) != null) {
            setValenceErrorVisibleInView(isTrue(s));
        }
        if ((s = getParameter("reactionErrorVisible")) != null){
            setReactionErrorVisible(isTrue(s));
        }
                
        if ((s = getParameter("atomNumbersVisible")) != null){
            setAtomNumbersVisible(isTrue(s));
        }
        if ((s = getParameter("atomMappingVisible")) != null){
            setAtomMappingVisible(isTrue(s));
        }
        else {
            // Atom mapping, lone-pair auto calculation, R-groups and atom symbols default to on
            // when their parameters are missing.
            setAtomMappingVisible(true); // default
        }
        if ((s = getParameter("lonePairsVisible")) != null) {
            setLonePairsVisible(isTrue(s));
        }
        if ((s = getParameter("lonePairsAutoCalc")) != null) {
            setLonePairsAutoCalc(isTrue(s));
        } else {
            setLonePairsAutoCalc(true); // default
        }

        // Here the value is parsed with new Boolean, which accepts only "true" (any case), unlike
        // isTrue, which also accepts "on" and "all".
        if ((s = getParameter("grinvVisible|grinv")) != null) {
            setGrinvVisible(new Boolean(s));
        }

        if ((s = getParameter("skin")) != null && Environment.isSkinEnabled()){
            setSkin(s);
        }

        if ((s = getParameter("autoscale")) != null) {
            setAutoScale(isTrue(s));
        }
        
        if ((s = getParameter("sketchAnyBond")) != null){
            setSketchAnyBond(s);
        }
        
        if ((s = getParameter("viewAnyBond")) != null){
            setViewAnyBond(s);
        }
        
        if ((s = getParameter("anyBond")) != null) {
            setAnyBond(s);
        }else {
            setAnyBond(getDefaultAnyBond());
        }
    
        // Tokens are split on commas, spaces and tabs. A '+' or '-' sets the sign for the letters
        // after it, 'a' sets auto aromatize, 'H' auto hydrogenize and 'c' turns auto clean on.
        // Example: "+a-H c" gives aromatize +1, hydrogenize -1 and auto clean on.
        if ((s = getParameter("importConv")) != null) {
            StringTokenizer st = new StringTokenizer(s, ", \t");
            while (st.hasMoreTokens()){
                String ss = st.nextToken();
                // The sign starts at +1 for every token, so "a" alone means +1.
                int sign = 1; // neg. if -
                for (int i = 0; i < ss.length(); i++){
                    char c = ss.charAt(i);
                    if (c == '+' || c == '-') {
                        sign = c == '+' ? 1 : -1;
                    } else if (c == 'a') {
                        setAutoAromatize(sign);
                    } else if (c == 'H') {
                        setAutoHydrogenize(sign);
                    } else if (c == 'c') {
                        setAutoClean(true);
                    }
                }
            }
        }

        if ((s = getParameter("sketchImplicitH")) != null) {
            setSketchImplicitH(s);
        }
        if ((s = getParameter("viewImplicitH")) != null) {
            setViewImplicitH(s);
        }
        if ((s = getParameter("implicitH")) != null) {
            setImplicitH(s);
        } else {
            setImplicitH(getDefaultImplicitH());
        }   
        /*
         * explicit hydrogen and view explicit hydrogen
         */
        if ((s = getParameter("viewExplicitH")) != null) {
            setViewExplicitH(isTrue(s));
        }
        if ((s = getParameter("explicitH")) != null) {
            setExplicitH(isTrue(s));
        } else {
            setExplicitH(getDefaultExplicitH());
        }


        if ((s = getParameter("viewNavmode2d")) != null){
            setViewNavmode2d(s);
        }
        
        if ((s = getParameter("viewNavmode3d")) != null){
            setViewNavmode3d(s);
        }
        
        if ((s = getParameter("navmode")) != null){
            setNavmode(s);
        }
                
        if ((s = getParameter("chiralitySupport")) != null) {
            // The name is matched against RS_OPTIONS from the end, and its index becomes the
            // chirality value; an unknown name is ignored.
            for (int i = RS_OPTIONS.length-1; i >= 0; i--) {
                if (RS_OPTIONS[i].equals(s)) {
                    setChiralitySupport(i);
                    break;
                }
            }
        }
        

        if ((s = getParameter("absLabelVisible|absLabel")) != null) {
            setAbsLabelVisible(isTrue(s));
        }

        if ((s = getParameter("ezVisible")) != null) {
            setEzVisible(isTrue(s));
        }
        
        if ((s = getParameter("bondLengthVisible")) != null) {
            setBondLengthVisible(isTrue(s));
        }
        
        if ((s = getParameter("rgroupsVisible")) != null) {
            setRgroupsVisible(isTrue(s));
        }else {
            setRgroupsVisible(true);
        }
        
        if ((s = getParameter("label|atomSymbolsVisible")) != null) {
            setAtomSymbolsVisible(isTrue(s));
        }else {
            setAtomSymbolsVisible(true);
        }
        // Colors for sets 0 to 63 are read under either "setColorN" or "atomSetColorN"; only '#'
        // values are decoded and written into the painter directly, without a repaint.
        for (int i = 0; i <= 63; i++) {
            s = getParameter("setColor" + i + "|atomSetColor" + i);
            if (s != null && s.length() != 0 && s.charAt(0) == '#') {
                painterCommon.setAtomSetColor(i, Color.decode(s));
            }
        }
        
        for (int i = 0; i <= 63; i++) {
            s = getParameter("bondSetColor" + i);
            if (s != null && s.length() != 0 && s.charAt(0) == '#') {
                painterCommon.setBondSetColor(i, Color.decode(s));
            }
        }
        
        // The animation values are reset to 10 frames per second and no delay before the
        // parameters are read.
        animFPS = 10;
        if ((s = getParameter("animFPS")) != null) {
            animFPS = Double.valueOf(s).doubleValue();
        }

        animDelay = 0;
        if ((s = getParameter("animDelay")) != null){
            animDelay = Double.valueOf(s).doubleValue();
        }
        if ((s = getParameter("copyAsFormat")) != null) {
            userSettings.setCopyAsFormat(s);
        }
        if ((s = getParameter("copyOpts")) != null) {
            userSettings.setCopyOpts(s);
        }
        if ((s = getParameter("defaultSaveFormat")) != null) {
            userSettings.setDefaultSaveFormat(s);
        }
    }

    protected void molStart(){
    }

    /**
     * Write access is probed on a test.mol path in the user's home folder through the security
     * manager, without creating the file; no security manager means writing is allowed.
     */
    protected void checkWrite(){
        try {
            SecurityManager security = System.getSecurityManager();
            if (security != null){
                String home = System.getProperty("user.home");
                File f = new File(home, "test.mol");
                security.checkWrite(f.getPath());
            }
            checkWriteEnableActions(true);
        }catch (SecurityException sex){
            checkWriteEnableActions(false);
        }
    }

    protected void checkRead(){
        checkReadEnableActions(isReadEnabled());
    }

    /**
     * Same probe as checkWrite but for reading; a SecurityException means reading is not allowed.
     */
    public boolean isReadEnabled() {
        try {
            SecurityManager security = System.getSecurityManager();
            if (security != null){
                String home = System.getProperty("user.home");
                File f = new File(home, "test.mol");
                security.checkRead(f.getPath());
            }
            
            return true;
        }catch (SecurityException sex){
            return false;
        }

    }

    protected abstract void checkReadEnableActions(boolean enabled);
    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    /**
     * Subclasses may override this to enable actions; this version only records the flag that
     * isImagePosted reads.
     */
    protected void checkWriteEnableActions(boolean v){
        writeEnabled = v;
    }

    /**
     * Applies the colors to the container and its whole component tree; children that are
     * containers are visited twice, once here and once in their own call.
     */
    public static void setColors(Container container, Color bg, Color fg) {
        container.setBackground(bg);
        container.setForeground(fg);
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            c.setBackground(bg);
            c.setForeground(fg);
            if (c instanceof Container) setColors((Container)c, bg, fg);
        }
    }

    /**
     * Goes through submenus recursively and adds or removes the listener only on plain menu items;
     * Action-based items are skipped because they already have listeners.
     */
    protected static void addOrRmActionListener(JMenu menu, ActionListener l, boolean rm){
        Component[] comps = menu.getMenuComponents();
        for (int i = 0; i < comps.length; i++){
            if (comps[i] instanceof JMenuItem){
                JMenuItem mi = (JMenuItem)comps[i];
                if (mi instanceof JMenu) {
                    addOrRmActionListener((JMenu)mi, l, rm);
                } else if (!(mi instanceof ActionMenuItem
                             // these already have listeners:
                          || mi instanceof ActionCheckBoxMenuItem
                          || mi instanceof ActionRadioButtonMenuItem)
                        ){
                    if (rm) {
                        mi.removeActionListener(l);
                    }
                    else {
                        mi.addActionListener(l);
                    }
                }
            }
        }
    }
    
    /**
     * Keys are lower-cased to match getParameter; a null value removes the entry.
     */
    protected final void changeProperty(String name, String val) {
        Properties p = properties;
        if (p != null) {
            if (val != null) {
                p.put(name.toLowerCase(), val);
            } else {
                p.remove(name.toLowerCase());
            }
        }
    }
    /**
     * While any hourglass is open the wait cursor wins; otherwise the cursor of the current
     * navigation mode is used.
     */
    public Cursor getCurrentCursor(){
        if (waitcount > 0) {
            return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        }else {
            return navmodeCursors[(getDispopts() & MM_MASK) >> MM_OFFSET];
        }
    }
    
     protected void initCursor(){
    	  initCursor(this);
     }

    /* Sets the cursor of the ancestor window; outside the event dispatch
     * thread it is done by a separate thread calling invokeAndWait. */
    protected final void initCursor(Component c) {
        // Walks up to the window that holds the panel and does nothing when there is none. On the
        // event thread the cursor is set at once. From other threads a helper thread calls
        // invokeAndWait, so the caller, which may hold the panel lock in beginHourglass, is not
        // blocked waiting for the event thread. If the thread cannot be started, the cursor is set
        // directly from the calling thread.
        for (; c != null && !(c instanceof Window); c = c.getParent());
        if (c != null) {
            cursor = getCurrentCursor();
            if (EventQueue.isDispatchThread()) {
                setMarvinCursor(cursor, c);
            } else {
                try {
                    final Component fc = c;
                    Runnable r = new Runnable(){
                        public void run() {
                            try {
                                SwingUtilities.invokeAndWait(new Runnable(){
                                    public void run() {
                                        setMarvinCursor(cursor, fc);
                                    }
                                });
                            }catch (InterruptedException ex){
                                System.err.println("MolPanel.run: invokeAndWait: "+ex.toString());
                            }catch (InvocationTargetException ex){
                                System.err.println("MolPanel.run: invokeAndWait: "+ex.toString());
                            }
                        }
                    };
                    new Thread(r, "MRV-setCursor").start();
                }catch (SecurityException sex){
                    System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
                    System.err.flush();
                    setMarvinCursor(cursor, c);
                    System.err.println(" survived!");
                }
            }
        }
    }

    protected abstract void setMarvinCursor(Cursor cursor);

    /**
     * The default and wait cursors go onto the panel and its window directly; any other cursor
     * leaves both on the default cursor. The subclass setMarvinCursor(Cursor) then receives the
     * cursor in every case.
     */
    private void setMarvinCursor(Cursor cursor, Component c) {
        int t = cursor != null ? cursor.getType() : Cursor.DEFAULT_CURSOR;
        if (t == Cursor.DEFAULT_CURSOR || t == Cursor.WAIT_CURSOR) {
            setCursor(cursor);
            c.setCursor(cursor);
        } else {
            // other cursors are set only through setMarvinCursor(Cursor)
            Cursor defcrsr = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            setCursor(defcrsr);
            c.setCursor(defcrsr);
        }
        setMarvinCursor(cursor);
    }
    
    protected abstract void clean(int dim);

    /**
     * Case-insensitive; "true", "on" and "all" give true, and everything else, null included,
     * gives false.
     */
    public static boolean isTrue(String s){
        if (s != null){
            s = s.toLowerCase();
            return s.equals("true") || s.equals("on") || s.equals("all");
        }
        return false;
    }
    
    private Point getAbsoluteLocation() {
        Point p = null;
        for (Component c = this; c != null; c = c.getParent()) {
            p = c.getLocation();
        }
        return p;
    }

    /**
     * In an applet the name is resolved against the page's address and a malformed result gives
     * null; in an application it is a file name for the toolkit.
     */
    public Image getImage(String s) {
        Image img = null;
        if (applet != null) {
            try {
                URL u = new URL(applet.getDocumentBase(), s);
                img = applet.getImage(u);
            } catch (MalformedURLException ex){}
        }
        else {
            img = Toolkit.getDefaultToolkit().getImage(s);
        }
        return img;
    }

    /**
     * A window that listens to this panel is removed from its listeners before being hidden and
     * disposed.
     */
    private void disposeFrame(Window f){
        if (f instanceof PropertyChangeListener && changeListeners != null){
            changeListeners.removePropertyChangeListener((PropertyChangeListener)f);
        }
        if (f.isVisible()) f.setVisible(false);
            f.dispose();
    }

    private void createVecs(){
        if (changeListeners == null){
            changeListeners = new PropertyChangeSupport(this);
        }

    }
        
    /**
     * Creates the common actions and binds one key stroke (every modifier with MINUS) to "none" in
     * the focused input map. It then syncs the display-option, clean and aromatize groups with the
     * current settings, so it needs userSettings set.
     */
    private void initActions() {
        commonActions = new CommonActions(this, navmodeMap, navmodeNoneLabel);
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("control shift meta alt altGraph MINUS"), "none");

        DispOptsActions actions =
            commonActions.getDispOptsActions();
        actions.setDispOpts(getDispopts());
        actions.getImplicitHActions().setEnabled(painterCommon.isImplicitHEnabled());
        setClean2dOpts(userSettings.getClean2dOpts());
        setClean3dOpts(userSettings.getClean3dOpts());
        setAromatizeMethod(userSettings.getAromatizeMethod());
    }
    
    /**
     * The accelerator, when present, is bound through initAccelerators; without one only the
     * action map entry is made.
     */
    protected final MAction createAction(String cmd, String label, KeyStroke accel) {
        MAction action = new MAction(cmd, label, accel);
        initAccelerators(action, accel != null ?
            new KeyStroke[] {accel} : null
        );
        return action;
    }
    
    /**
     * Every stroke is bound to the action's command key in both the focused and the
     * ancestor-of-focused input maps, and the action is put into the action map under the same
     * key, even with no strokes.
     */
    protected final void initAccelerators(Action action, KeyStroke[] strokes) {
        Object key = action.getValue(Action.ACTION_COMMAND_KEY);
        if (strokes != null) {
            for (int i = 0; i < strokes.length; i++) {
                KeyStroke stroke = strokes[i];
                getInputMap(WHEN_FOCUSED).put(stroke, key);
                getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key);
            }
        }
        getActionMap().put(key, action);
    }
    
    /**
     * True when a plugin configuration file was found at class load or a "toolfiles" parameter is
     * set.
     */
    private boolean pluginsAvailable() {
        return isPluginsConfigExists || getParameter("toolfiles") != null;
    }
    
    /**
     * Rebuilds the transient list and lock; used by the constructor and by readObject.
     */
    private void initTransient() { // reconstruction
    	loaders = new ArrayList<MolLoader>();
        molPanelLock = new Object();
    }
    
    /**
     * Creates the manager by reflection; it is kept only when its "init" callback returns
     * non-null. Any exception leaves it null, and callers treat null as no plugins.
     */
    private void initPluginManager(){
        if (!pluginsAvailable()) return;
        try {
            Class cl = Class.forName("beldetia.marvin.plugin.PluginManager");
            pluginManager = (CallbackIface)cl.newInstance();
            if (pluginManager.callback("init", this) != null) {
                return;
            }
            pluginManager = null;
            return;
        }catch (Exception e){
            // class not found etc.
        }
    }
    
    /**
     * Asks the manager for the plugin count and for each plugin builds an action with command
     * "plugin_" + key. The label gets a "'m'" prefix when a mnemonic is given, e.g. mnemonic 'C'
     * and menu "Charge" give "'C'Charge", the form getLabelResource strips. The panel itself is
     * added as listener to every action.
     */
    private void initPluginActions() {
        if (pluginManager == null) initPluginManager();
        if (pluginManager == null) return;
        int n = ((Integer)pluginManager.callback("getCount", null)).intValue();
        pluginActions = new MAction[n];
        pluginGroups = new String[n];
        pluginGroupMnemonics = new char[n];
        for (int i = 0; i < n; i++) {
            Integer I = new Integer(i);
            String menu  = (String)pluginManager.callback("getMenu", I);
            String key  = (String)pluginManager.callback("getKey", I);
            Character mnemonic  = (Character)pluginManager.callback("getMnemonic", I);
            if (mnemonic != null)
            	menu = "'" + mnemonic + "'" + menu;
            String group  = (String)pluginManager.callback("getGroup", I);
            Character groupmnemonic  = (Character)pluginManager.callback("getGroupMnemonic", I);
            pluginActions[i] = new MAction("plugin_" + key, menu);
            
            pluginGroups[i] = group;
            pluginGroupMnemonics[i] = groupmnemonic;
        }
        
        addActionListenerToPluginActions(this);
    }

    /**
     * Rebuilds the transient state before touching the menus, then shows each window whose counter
     * is not 0 and hides the rest.
     */
    private void readObject(ObjectInputStream in)
        throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        initTransient();
        setDispoptsMenuItems();

        for (Iterator it = vframes.keySet().iterator(); it.hasNext();) {
               Window f = (Window)it.next();
               Integer v = vframes.get(f);
               f.setVisible(v != null && v.intValue() != 0);
           }
    }

    /**
     * Returns false when the look and feel cannot be set, and then nothing is stored. Otherwise
     * the name is saved, and the applet, this panel, its window and each registered window are
     * updated once; the updated list stops a component from being handled twice. Registered
     * windows are also repacked.
     */
    public boolean setSkin(String skin) {
        // Set the Look and Feel
        try {
            UIManager.setLookAndFeel(skin);
            userSettings.put("skin", skin);
            changeProperty("skin", skin);
        } catch (Exception e) {
            return false;
        }
        Container parent;
        Vector updated = new Vector();
        if (applet != null) {
            SwingUtilities.updateComponentTreeUI(applet);
            applet.validate();
            updated.addElement(applet);
        }
        SwingUtilities.updateComponentTreeUI(this);
        validate();
        updated.addElement(this);
        for (parent = this; parent != null && !(parent instanceof Window)
                ; parent = parent.getParent());
        if (parent != null && !updated.contains(parent)) {
            SwingUtilities.updateComponentTreeUI(parent);
            parent.validate();
        }
        Iterator itm = vframes.keySet().iterator();
        while (itm.hasNext()) {
            try {
                Window win = (Window)itm.next();
                if (!updated.contains(win)) {
                    SwingUtilities.updateComponentTreeUI(win);
                    win.pack();
                    updated.addElement(win);
                }
            } catch (ClassCastException cce) {
            }
        }

        return true;
    }

    /**
     * Returns user-readable color scheme name of the key.
     * @param key   key of colorscheme
     * @return user-readable color scheme name of the key
     */
    public static String getColorSchemeName(String key) {
        return DispOptsActions.getColorSchemeName(key);
    }

    public boolean isSaveIniEnabled() {
        return saveIniEnabled;
    }

    /**
     * Enables marvin to save preferences in prefs.ini file
     * @param v boolean.
     */
    public void setSaveIniEnabled(boolean v) {
        if (getParentMolPanel() != null)
            throw new IllegalArgumentException("Cannot enable ini file saving for child window");
        saveIniEnabled = v;
    }

    public UserSettings getUserSettings(){
        return userSettings;
    }

    public void setUserSettings(UserSettings settings) {
        userSettings = settings;
    }

    /**
     * Size, font and down-wedge keys are applied from any source and repainted at once. Other keys
     * are handled only when they come from userSettings: the clean and aromatize choices are
     * resynced, and the event is passed on to this panel's listeners.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        // Returns early when painterCommon is not set yet.
        if (painterCommon == null) { // not initialized
            return;         	 
        }
        Object src = ev.getSource(); // sometimes null
        String key = ev.getPropertyName();
        Object val = ev.getNewValue(); // null if the property disappears

        if (key.equals("downWedge")) {
            painterCommon.setDownWedge((String)val);
            repaintMols();
        } else if (key.equals("atomFont")) {
            setAtomFont((Font)val);
            repaintMols();
        } else if (key.equals("atomsize")) {
            setAtomsize(((Double)val).doubleValue());
            repaintMols();
        } else if (key.equals("wireThickness")) {
            painterCommon.setWireThickness(((Double)val).doubleValue());
            repaintMols();
        } else if (key.equals("stickThickness")) {
            painterCommon.setStickThickness(((Double)val).doubleValue());
            repaintMols();
        } else if (key.equals("ballRadius")) {
            painterCommon.setBallRadius(((Double)val).doubleValue());
            repaintMols();
        } else if (src == userSettings) {
            if (key.equals("clean2dOpts")) {
                setClean2dOpts(userSettings.getClean2dOpts());
            } else if (key.equals("clean3dOpts")) {
                setClean3dOpts(userSettings.getClean3dOpts());
            }  else if (key.equals("aromatizeMethod")) {
                setAromatizeMethod(userSettings.getAromatizeMethod());
            }
            forwardPropertyChangeEvent(ev);
        }
    }  
    
    public Font getSmallFont() {
        return smallFont;
    }
    
    
    /**
     * Locates which ancestor of molpanel has the JMenuBar.
     * @param root molpanel rootpane
     */
    private static Component getMarvinMenuBarContainer(JRootPane root) {
        // Walks up from the root pane and returns the first root pane or frame that actually has a
        // menu bar, or null.
        for (Component c = root; c != null; c = c.getParent()) {
            JMenuBar mb = null;
            if (c instanceof JRootPane) mb = ((JRootPane)c).getJMenuBar();
            if (c instanceof JFrame) mb = ((JFrame)c).getJMenuBar();
            if (mb != null) return c;
        }
        return null;
    }
    
    /**
     * Returns molecule panel's menubar.
     * @param root molpanel rootpane
     */
    public static JMenuBar getMarvinMenuBar(JRootPane root) {
        // Returns the bar found by getMarvinMenuBarContainer, or null.
        Component c = getMarvinMenuBarContainer(root);
        if (c == null) return null;
        if (c instanceof JRootPane) {
            return ((JRootPane)c).getJMenuBar();
        }else if (c instanceof JFrame) {
            return ((JFrame)c).getJMenuBar();
        }
        return null;
    }

    /**
     * Sets the bar again on the container found above, validating a root pane; it returns false
     * when there is no container with a bar.
     */
    protected static boolean updateMarvinMenuBar(JRootPane root, JMenuBar mb) {
        Component c = getMarvinMenuBarContainer(root);
        if (c != null) {
            if (c instanceof JRootPane) {
                JRootPane croot = (JRootPane)c;
                croot.setJMenuBar(mb);
                c.validate();
                return true;
            }else if (c instanceof JFrame) {
                JFrame f = (JFrame)c;
                f.setJMenuBar(mb);
                return true;
            }
        }
        return false;
    }


    /**
     * Menu from the global bundle with mnemonics on.
     */
    public static JMenu createMenuG(String key) {
        return SwingUtil.createMenu(GRESOURCES, key, true);
    }
    
    public static JMenu createMenuG(String key, boolean mnemo) {
        return SwingUtil.createMenu(GRESOURCES, key, mnemo);
    }

    protected static String getDefaultLocales() {
	// Returns the "LOCALES" entry of the global bundle, or null when the bundle is not loaded yet
	// or has no such entry.
	String locales = null;
	if (GRESOURCES != null) {
	    try {
		locales = GRESOURCES.getString("LOCALES");
	    } catch (MissingResourceException ex) {
	    }
	}
	return locales;
    }

    public static ResourceBundle getResourceBundle(String name) {
	// Loads the bundle through CommandPlugger with the default locale list.
	String locales = getDefaultLocales();
	return CommandPlugger.getResourceBundle(name, locales);
    }

    public static String getLabelResource(ResourceBundle rc, String key) {
        // A label of the form "'X'Text" (quote, one character, quote) loses its first three
        // characters, so "'F'File" becomes "File"; other labels are returned as they are,
        // including "'F'" itself, which is only three characters long.
        String label = rc.getString(key);
        if (label.startsWith("'") &&
            label.length() > 3 && label.charAt(2) == '\'') {
            return label.substring(3);
        }
        return label;
    }

    /*
     * Requests focus for the component unless the focus crash bug is
     * present. Returns 'false' if the focus change was skipped.
     */
    public static final boolean changeFocus(Component owner) {
        // Focus is requested only when the focus flag is off.
        if (!NETSCAPE_FOCUS_CRASH_BUG) {
            requestFocusInWindow(owner);
            return true;
        }
        return false;
    }
    
    /*
     * Registers the key listener on the target, except when the focus crash
     * bug is present and the target is not a Window. Always returns true.
     */
    public static final boolean allowKeyListener(Component target, KeyListener listener) {
        // The condition reduces to "flag off, or the target is a Window".
        if (!NETSCAPE_FOCUS_CRASH_BUG
            || (target instanceof Window && NETSCAPE_FOCUS_CRASH_BUG)) {
            target.addKeyListener(listener);
            return true;
        }
        return true;
    }
    /**
     * Returns false in this class; subclasses override it to enable template storage in applets.
     */
    public boolean isMyTemplatesEnabled() {
        return false;
    }

    /**
     * Runs only in an applet. The scripter module is loaded once and given the applet, then each
     * call passes it the script.
     */
    public void js(String script) {
        if (applet == null) return;
        try {
            beginHourglass();
            try {
                if (jscripter == null) {
                    jscripter = (MarvinModule)MarvinModule.load(
                            "view.JavaScripter",
                            this
                        );
                    if (jscripter != null) {
                        jscripter.modfunc(applet);
                    }
                }
            }  finally{
                endHourglass();
            }
            if (jscripter != null) {
                jscripter.modfunc(script);
            }
        }  catch (SecurityException sex) {
            errorDisplay.firewallError(sex, null);
        }
    }
    public final String getVersion(){
        return mver;
    }

    /**
     * Attempts to set the focusable state of the component
     * <code>c</code> via reflection. Failures are ignored.
     */
    public static void allowFocus(Component c, boolean b) {
        // setFocusable is looked up and called by reflection, so the code runs on runtimes without
        // it.
        try {
            Class[] paramtypes = new Class[] { boolean.class };
            Method setFocusable = c.getClass().getMethod("setFocusable", paramtypes);
            Object[] params = new Object[] { new Boolean(b) };
            setFocusable.invoke(c, params);
        }
        catch (Throwable thw) {
            // setFocusable is not available
        }
    }
    
    /**
     * Tries to set the focus by calling the component's
     * requestFocusInWindow via reflection, otherwise
     * falls back to requestFocus.
     */
    public static void requestFocusInWindow(Component c) {
        if (c == null) return;
        try {
            // requestFocusInWindow is called by reflection when present; any failure falls back to
            // requestFocus.
            Method requestFocusInWindow = c.getClass().getMethod("requestFocusInWindow");
            Object[] args = new Object[0];
            requestFocusInWindow.invoke(c, args);
        }
        catch (Throwable thw) {
            // no requestFocusInWindow; use requestFocus
            c.requestFocus();
        }
    }
    
    /**
     * Applies only to an MrvExport when the settings ask to save GUI properties. The shared
     * container is cleared and then holds just the canvas background as an RGB string.
     */
    public void storeGlobalGUIProperties(MolExportModule cv) {
    	if (cv != null && cv instanceof MrvExport && userSettings.getSaveGUIPropertiesInMRV()) {
            if (globalGUIProperties == null) globalGUIProperties = new MPropertyContainer();
            globalGUIProperties.clear();
            String rgb = ColorParser.toString(getMolbg());
            MStringProp backgroundRGB = new MStringProp(rgb);

            globalGUIProperties.set("backgroundRGB", backgroundRGB);
            ((MrvExport)cv).setGlobalGUIProperties(globalGUIProperties);
        }
    }
    
    /**
     * Applies each known key that is present, in a fixed order. Each value must have the property
     * type expected for its key, or the cast fails. Keys mirror getGlobalGUIProperties, including
     * "lonePairAutoCalc", "atomSymbolVisible3D" and "viewNavMode2d". "colorScheme" is applied
     * after rendering and the other visual options.
     */
    public void setGlobalGUIProperties(MPropertyContainer gp) {
        globalGUIProperties = gp;
        if (globalGUIProperties != null) {
            MBooleanProp bProp =
                (MBooleanProp)globalGUIProperties.get("setColoringEnabled");
            if (bProp != null) {
                setSetColoringEnabled(bProp.booleanValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("atomNumbersVisible");
            if (bProp != null){
                setAtomNumbersVisible(bProp.booleanValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("atomMappingVisible");
            if (bProp != null){
                setAtomMappingVisible(bProp.booleanValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("grinvVisible");
            if (bProp != null) {
                setGrinvVisible(bProp.booleanValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("viewExplicitH");
            if (bProp != null) {
                setViewExplicitH(bProp.booleanValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("explicitH");
            if (bProp != null) {
                setExplicitH(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp)globalGUIProperties.get("ezVisible");
            if (bProp != null) {
                setEzVisible(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp)globalGUIProperties.get("bondLengthVisible");
            if (bProp != null) {
                setBondLengthVisible(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp)globalGUIProperties.get("bondDraggedAlong");
            if (bProp != null) {
                userSettings.setBondDraggedAlong(bProp.booleanValue());
            }
            
            bProp = (MBooleanProp)globalGUIProperties.get("valenceErrorVisible");
            if (bProp != null) {
                boolean ve = bProp.booleanValue();
                setValenceErrorVisible(ve);
            }
            
            bProp = (MBooleanProp)globalGUIProperties.get("valenceErrorVisibleInView");
            if (bProp != null) {
                boolean ve = bProp.booleanValue();
                setValenceErrorVisibleInView(ve);
            }
            
            bProp = (MBooleanProp)globalGUIProperties.get("reactionErrorVisible");
            if (bProp != null) {
                boolean re = bProp.booleanValue();
                setReactionErrorVisible(re);
            }
            
            MIntegerProp iProp =
                (MIntegerProp)globalGUIProperties.get("dispQuality");
            if (iProp != null) {
                setDispQuality(iProp.intValue());
            }
            
            iProp = (MIntegerProp)globalGUIProperties.get("chiralitySupport");
            if (iProp != null) {
                setChiralitySupport(iProp.intValue());
            }
            
            // The set mask is stored as a decimal string, e.g. "5" hides sets 0 and 2.
            MStringProp sProp = (MStringProp)globalGUIProperties.get("invisibleSets");
            if (sProp != null) {
            	Long lVal = new Long(sProp.stringValue());
            	setInvisibleSets(lVal.longValue());
            }
            MDoubleProp dProp = (MDoubleProp)globalGUIProperties.get("atomsize");
            if (dProp != null) {
                setAtomsize(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("bondSpacing");
            if (dProp != null) {
                setBondSpacing(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("wireThickness");
            if (dProp != null) {
                setWireThickness(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("stickThickness");
            if (dProp != null) {
                setStickThickness(dProp.doubleValue());
            }
            dProp = (MDoubleProp)globalGUIProperties.get("ballRadius");
            if (dProp != null) {
                setBallRadius(dProp.doubleValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("rendering");
            if (sProp != null) {
                setRendering(sProp.stringValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("downWedge");
            if (sProp != null) {
                setDownWedge(sProp.stringValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("anybond");
            if (sProp != null) {
                setAnyBond(sProp.stringValue());
            }
            
            sProp = (MStringProp)globalGUIProperties.get("viewCarbonVisibility");
            if (sProp != null) {
                setViewCarbonVisibility(sProp.stringValue());
            }
            
            sProp = (MStringProp)globalGUIProperties.get("sketchCarbonVisibility");
            if (sProp != null) {
                setSketchCarbonVisibility(sProp.stringValue());
            }
            
            bProp = (MBooleanProp)globalGUIProperties.get("atomSymbolVisible3D");
            if (bProp != null) {
                setAtomSymbolsVisible(bProp.booleanValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("implicitH");
            if (sProp != null) {
                setImplicitH(sProp.stringValue());
            }
            String s = null;
            sProp = (MStringProp)globalGUIProperties.get("molbg");
            if (sProp != null) {
                s = sProp.stringValue();
                // Only '#' values are decoded; other text is ignored.
                if (s.length() != 0 && s.charAt(0) == '#') {
                    Color c = Color.decode(s);
                    setMolbg(c);
                }
            }
            bProp = (MBooleanProp)globalGUIProperties.get("lonePairsVisible");
            if (bProp != null) {
                setLonePairsVisible(bProp.booleanValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("rgroupsVisible");
            if (bProp != null) {
                setRgroupsVisible(bProp.booleanValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("viewNavMode2d");
            if (sProp != null) {
                setViewNavmode2d(sProp.stringValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("viewNavMode3d");
            if (sProp != null) {
                setViewNavmode3d(sProp.stringValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("autoScale");
            if (bProp != null) {
                setAutoScale(bProp.booleanValue());
            }
            bProp = (MBooleanProp)globalGUIProperties.get("absLabelVisible");
            if (bProp != null) {
                setAbsLabelVisible(bProp.booleanValue());
            }
            sProp = (MStringProp)globalGUIProperties.get("colorScheme");
            if (sProp != null) {
                setColorScheme(sProp.stringValue());
            }

            bProp = (MBooleanProp)globalGUIProperties.get("lonePairAutoCalc");
            if (bProp != null) {
                setLonePairsAutoCalc(bProp.booleanValue());
            }
        }
    }
    
    /**
     * Builds a new container from the current state when the settings ask for it, and otherwise
     * clears the cached container and returns null. The key names are those that
     * setGlobalGUIProperties reads back.
     */
    public MPropertyContainer getGlobalGUIProperties() {
        boolean doSaveProperties = userSettings.getSaveGUIPropertiesInMRV();
        if (doSaveProperties) {
            MPropertyContainer newPC = new MPropertyContainer();
            MBooleanProp doSave = new MBooleanProp(true);
            newPC.set("saveproperties", doSave);
            newPC.set("setColoringEnabled", new MBooleanProp(isSetColoringEnabled()));
            newPC.set("atomNumbersVisible", new MBooleanProp(isAtomNumbersVisible()));
            newPC.set("atomMappingVisible", new MBooleanProp(isAtomMappingVisible()));
            newPC.set("grinvVisible", new MBooleanProp(isGrinvVisible()));
            newPC.set("explicitH", new MBooleanProp(getExplicitH()));
            newPC.set("viewExplicitH", new MBooleanProp(userSettings.getViewExplicitH()));
            newPC.set("ezVisible", new MBooleanProp(isEzVisible()));

            newPC.set("bondLengthVisible", new MBooleanProp(isBondLengthVisible()));
            
            newPC.set("bondDraggedAlong", new MBooleanProp(userSettings.isBondDraggedAlong()));
            newPC.set("valenceErrorVisible", new MBooleanProp(userSettings.isValenceErrorVisible()));
            newPC.set("valenceErrorVisibleInView", new MBooleanProp(userSettings.isValenceErrorVisibleInView()));
            newPC.set("reactionErrorVisible", new MBooleanProp(userSettings.isReactionErrorVisible()));
            newPC.set("atomSymbolVisible3D", new MBooleanProp(isAtomSymbolsVisible()));
            newPC.set("rgroupsVisible", new MBooleanProp(isRgroupsVisible()));
            
            newPC.set("lonePairAutoCalc", new MBooleanProp(userSettings.isLonePairAutoCalc()));

            String molbgStr = null;
            try {
                Color molbg = getMolbg();
                molbgStr = ColorParser.toString(molbg);
                newPC.set("molbg", new MStringProp(molbgStr));
            } catch (IllegalArgumentException iaex) {
                // molbg is not stored
            }
            newPC.set("dispQuality", new MIntegerProp(getDispQuality()));
            newPC.set("chiralitySupport", new MIntegerProp(getChiralitySupport()));
            newPC.set("invisibleSets", new MStringProp(Long.toString(getInvisibleSets())));
            newPC.set("atomsize", new MDoubleProp(userSettings.getAtomSize()));
            newPC.set("bondSpacing", new MDoubleProp(userSettings.getBondSpacing()));
            newPC.set("wireThickness", new MDoubleProp(userSettings.getWireThickness()));
            newPC.set("stickThickness", new MDoubleProp(userSettings.getStickThickness()));
            newPC.set("ballRadius", new MDoubleProp(getBallRadius()));
            newPC.set("rendering", new MStringProp(getRendering()));
            newPC.set("downWedge", new MStringProp(userSettings.getDownWedge()));
            newPC.set("anybond", new MStringProp(getAnyBond()));
            
            newPC.set("atomFont", new MFontProp(userSettings.getAtomFont()));
            newPC.set("implicitH", new MStringProp(getImplicitH()));
            newPC.set("lonePairsVisible", new MBooleanProp(areLonePairsVisible()));
            newPC.set("viewNavMode2d", new MStringProp(userSettings.getViewNavmode2d()));
            newPC.set("viewNavMode3d", new MStringProp(userSettings.getViewNavmode3d()));
            newPC.set("autoScale", new MBooleanProp(getAutoScale()));
            newPC.set("absLabelVisible", new MBooleanProp(isAbsLabelVisible()));
            newPC.set("colorScheme", new MStringProp(getColorScheme()));
            
            newPC.set("viewCarbonVisibility", new MStringProp(userSettings.getViewCarbonVisibility()));
            newPC.set("sketchCarbonVisibility", new MStringProp(userSettings.getSketchCarbonVisibility()));
            
            globalGUIProperties = newPC;
        } else {
            globalGUIProperties = null;
        }
        return globalGUIProperties;
    }
    
    /**
     * Reads the setting and also writes it into the container as "saveguiproperties", creating the
     * container when needed; the read variants below just delegate.
     */
    public boolean getSaveGlobalGUIProperties() {
        boolean saveProps = userSettings.getSaveGUIPropertiesInMRV();
        if (globalGUIProperties == null) {
            globalGUIProperties = new MPropertyContainer();
        }
        MBooleanProp sp = new MBooleanProp(saveProps);
        globalGUIProperties.set("saveguiproperties", sp);
        return saveProps;
    }
    
    public void setSaveGlobalGUIProperties(boolean flag) {
        userSettings.setSaveGUIPropertiesInMRV(flag);
        if (globalGUIProperties == null) {
            globalGUIProperties = new MPropertyContainer();
        }
        MBooleanProp sp = new MBooleanProp(flag);
        globalGUIProperties.set("saveguiproperties", sp);
    }

    public boolean getReadGlobalGUIProperties() {
        return getSaveGlobalGUIProperties();
    }

    public void setReadGlobalGUIProperties(boolean flag) {
        setSaveGlobalGUIProperties(flag);
    }
    
    /**
     * Generates a CallbackIface of MSpaceViewer
     * over instantiating it will be possible to
     * load models into the viewer.
     */
    protected CallbackIface loadMSpaceViewer() throws Exception {
        /*
         * try to load classes separately so we can determine 
         * if we have Marvin Space and Jogl or not
         */
        try {
            // A missing viewer class or OpenGL binding class is reported but not thrown; the
            // viewer class itself is then loaded, and Class.forName throws if it is absent. An
            // applet uses the (boolean, URL, boolean) constructor with the code base, an
            // application the (boolean, URL) one with no URL.
            Class.forName( "beldetia.marvin.space.gui.MSpace" );
        } catch (ClassNotFoundException cne ) {
            errorDisplay.error("MarvinSpace is not available", cne);
        }
        try {
            Class.forName( "com.sun.opengl.impl.NativeLibLoader" );
        } catch (ClassNotFoundException cne ) {
            errorDisplay.error("Jogl is not available", cne);        
        }
        Class MSpaceViewerClass = Class.forName("beldetia.marvin.space.gui.MSpaceViewer");
        CallbackIface msw = null;
        if (applet != null) {
            msw = (CallbackIface)MSpaceViewerClass.
                getConstructor( new Class[] { boolean.class, URL.class, boolean.class }).
                newInstance(
                new Object[] { Boolean.TRUE, applet.getCodeBase(), Boolean.FALSE}
            );
        } else {
            msw = (CallbackIface)MSpaceViewerClass.
                getConstructor( new Class[] { boolean.class, URL.class }).
                newInstance(
                new Object[] { Boolean.TRUE, null }
            );
        }
        return msw;
    }
    
    /**
     * Returns a JDialog which includes MSpaceViewer
     * @param msw  MSpaceViewer instance
     * @return     a Dialog including MSpaceViewer
     * @throws java.lang.Exception
     */    
    protected JDialog getMSpaceDialog( CallbackIface msw ) throws Exception {
        // The viewer answers with a dialog or with a Throwable object. When the cast fails, a link
        // error mentioning "already loaded in another classloader" is shown as a restart message,
        // other link errors and exceptions are thrown, and anything else is reported as an
        // internal error; the method then returns null.
        if ( msw == null ) {
            return null;
        }
        Object msf = msw.callback("getMSpaceDialog", this);
        JDialog mspaceDialog = null;
        try {
            mspaceDialog = (JDialog)msf;
        } catch ( ClassCastException e ) {
            //ClassCastException ==> is one of the jars absent or an Error raised
            if (msf instanceof UnsatisfiedLinkError) {
                // an UnsatisfiedLinkError thrown
                UnsatisfiedLinkError ule = (UnsatisfiedLinkError)msf;
                // lastIndexOf(...) > 0 requires the phrase to appear past the first character of
                // the message.
                if (ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
                    // particular case when the libraries already loaded in another classloader
                    errorDisplay.error("MarvinSpace libraries are already loaded " + 
                    "in another classloader. Please restart your browser.", ule);
                } else {
                    // some other error; rethrow it
                    throw ule;
                }
            } else if (msf instanceof Exception) {
                // an exception has been thrown
                throw (Exception)msf;
            } else {
                errorDisplay.error("Internal error creating MarvinSpace Viewer",e);
            }
        }        
        return mspaceDialog;
    }
    
    /**
     * Prepares a molecule for MarvinView: sets the flags of the
     * uncharged atoms without radical.
     * @param molecule the molecule
     */
    public void prepareMol(MoleculeGraph molecule) {
        // For every atom with zero charge and no radical, setFlags(-9, 8) is called; charged or
        // radical atoms are left unchanged.
        for (int i=0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getCharge() == 0 && atom.getRadical() == 0) {
                molecule.getAtom(i).setFlags(-9, 8);
            }
        }
    }
    
    
}
