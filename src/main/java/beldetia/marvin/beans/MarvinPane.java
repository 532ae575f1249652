/*
 * Wraps a MolPanel in a root pane and exposes its settings as bean properties, most of them
 * one-line delegations to the panel. A subclass builds its MolPanel and passes it to init, which
 * installs it as the content pane and feeds it properties read at class load. Nearly every method
 * dereferences molPanel, so init must run first; before that only the popup-menu, molbg and
 * global-GUI accessors are guarded. Action events and ancestor (visibility) changes are relayed
 * between the panel and outside listeners. writeExternal and readExternal store the display
 * settings in one fixed binary layout that both methods must keep in step.
 */
package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Abstract base for Marvin bean panes wrapping a MolPanel.
 */
public abstract class MarvinPane extends JRootPane implements KeyListener,
                                                              PropertyChangeListener,
                                                              ComponentListener {
    private static final long serialVersionUID = -9042549845769941129L;
    public static final String VERSION = VersionInfo.MARVIN_VERSION;
    protected MolPanel molPanel;
    protected String params = "";
    /**
     * Created per instance in the constructor and not used elsewhere in this class.
     */
    private PropertyChangeSupport changeListeners;
    /**
     * Settings handed in at construction; init pushes them into the panel only when non-null,
     * otherwise the panel keeps its own.
     */
    private UserSettings userSettings = null;
    /**
     * Shared by all instances and filled by readResources; every call appends to it, so the text
     * init passes to setParams is all resource files read so far, in the order they were read.
     */
    private static StringBuffer resourceSbuf = new StringBuffer();

    /**
     * Static, so setting it through any pane changes what every pane returns from
     * getTopLevelContainer.
     */
    protected static Container topLevelContainer;

    static {
        // Runs once when the class loads, so the defaults are already buffered before any
        // constructor or init call.
        readResources(MarvinPane.class, "MarvinPane.properties");
    }

    protected MarvinPane() {
        this(null);
    }

    protected MarvinPane(final UserSettings settings) {
        changeListeners = new PropertyChangeSupport(this);
        userSettings = settings;
    }

    public void addMenuBarChangeListener(final MenuBarChangeListener l) {
        molPanel.addMenuBarChangeListener(l);
    }

    // Relays action events to the registered listeners; events coming from
    // the MolPanel are re-sourced to this listener.
    private class MarvinActionListener implements ActionListener, Serializable {
        private List<ActionListener> listeners = new ArrayList<ActionListener>();

        public int size() {
            return listeners.size();
        }

        public void add(final ActionListener l) {
            listeners.add(l);
        }

        public void remove(final ActionListener l) {
            listeners.remove(l);
        }

        @Override
        public void actionPerformed(final ActionEvent ev) {
            ActionEvent ev2 = ev;
            if (ev.getSource() == molPanel) {
                ev2 = new ActionEvent(this, ev.getID(), ev.getActionCommand(), ev.getModifiers());
            }
            for (int i = 0; i < listeners.size(); i++) {
                ActionListener l = listeners.get(i);
                l.actionPerformed(ev2);
            }
        }
    }
    /**
     * One relay per pane; it is attached to the panel lazily by addActionListener, not at
     * construction.
     */
    private MarvinActionListener actionListener = new MarvinActionListener();

    public void addActionListener(final ActionListener l) {
        // The relay is attached to the panel only on the first listener so the panel holds at most
        // one reference to it however many listeners are added; molPanel must already be set by
        // init.
        if (actionListener.size() == 0) {
            molPanel.addActionListener(actionListener);
        }
        // The list accepts duplicates, so a listener added twice is called twice per event and
        // needs two removals.
        actionListener.add(l);
    }

    public void removeActionListener(final ActionListener l) {
        // Removing an unknown listener leaves the list unchanged; if the list is then empty the
        // relay is detached from the panel even if it was never attached.
        actionListener.remove(l);
        if (actionListener.size() == 0) {
            molPanel.removeActionListener(actionListener);
        }
    }

    protected void init(final MolPanel m) {
        init(m, true);
    }

    /**
     * Order matters: settings and background go to the panel first, molPanel is assigned before
     * setParams because setParams reads user settings through molPanel, and m.init() runs last
     * once properties are set.
     */
    protected void init(final MolPanel m, boolean start) {
        if (userSettings != null) {
            m.setUserSettings(userSettings);
        }
        // Copies this pane's background to the panel only when one is set, so a null background
        // leaves the panel's default.
        Color bg = getBackground();
        if (bg != null) {
            m.setBackground(bg);
        }

        molPanel = m;
        setContentPane(m);
        m.setLoadingEnabled(start);
        // Applies the buffered resource text as the starting parameters; this also replaces any
        // params string set earlier.
        setParams(resourceSbuf.toString());
        m.init();
    }

    public MolPanel getMolPanel() {
        return molPanel;
    }

    public void keyPressed(final KeyEvent ev) {
        molPanel.keyPressed(ev);
    }

    public void keyTyped(final KeyEvent ev) {
        molPanel.keyTyped(ev);
    }

    public void keyReleased(final KeyEvent ev) {
        molPanel.keyReleased(ev);
    }

    public void propertyChange(final PropertyChangeEvent ev) {
        String name = ev.getPropertyName();
        final Object old = ev.getOldValue(),
            val = ev.getNewValue();
        // Ancestor changes are handled on the event dispatch thread: directly when already on it,
        // otherwise queued with invokeLater, which means the handling happens later than the
        // event.
        if (name.equals("ancestor")) {
            if (SwingUtilities.isEventDispatchThread()) {
                ancestorChange(old, val);
            } else {
                Runnable inAwtThread = new Runnable() {
                        @Override
                        public void run () {
                            ancestorChange(old, val);
                        }
                    };
                SwingUtilities.invokeLater(inAwtThread);
            }
        } else {
            // Any other property change is re-fired from this pane under the same name and values.
            super.firePropertyChange(name, old, val);
            // alias
            if (name.equals("scale")) {
                name = "mag";
            }
        }
    }

    private void ancestorChange(final Object old, final Object val) {
        // Re-fires the ancestor event from this pane before forwarding visibility.
        super.firePropertyChange("ancestor", old, val);
        // forward visibility to the MolPanel
        removeComponentListener(this);
        // Removing the listener before adding it back keeps at most one registration when the pane
        // is re-parented. A non-null new ancestor means the pane was attached: it is treated as
        // shown, then listens for later show and hide events; a null ancestor means detached and
        // is treated as hidden, with no listener left.
        if (val != null) {
            componentShown(new ComponentEvent(this, ComponentEvent.COMPONENT_SHOWN));
            addComponentListener(this);
        } else {
            componentHidden(new ComponentEvent(this, ComponentEvent.COMPONENT_HIDDEN));
        }
    }

    @Override
    public void componentResized(final ComponentEvent ev) {}

    @Override
    public void componentMoved(final ComponentEvent ev) {}

    @Override
    public void componentShown(final ComponentEvent ev) {
        // Only events whose source is this pane reach the panel, which gets startstop(false) when
        // shown.
        if (ev.getSource() == this) {
            molPanel.startstop(false);
        }
        // Re-applies the current enabled state, which through the setEnabled override pushes it to
        // the panel again.
        this.setEnabled(isEnabled());
    }

    @Override
    public void componentHidden(final ComponentEvent ev) {
        // Hiding calls startstop(true) on the panel, the opposite argument of componentShown.
        if (ev.getSource() == this) {
            molPanel.startstop(true);
        }
    }

    public boolean getPopupMenusEnabled() {
        return arePopupMenusEnabled();
    }

    public boolean arePopupMenusEnabled() {
        // Safe to call before init; it reports false when there is no panel yet.
        if (molPanel == null) {
            return false;
        }
        return molPanel.arePopupMenusEnabled();
    }

    public void setPopupMenusEnabled(boolean b) {
        // Before init the request is dropped, not stored for later.
        if (molPanel != null) {
            molPanel.setPopupMenusEnabled(b);
        }
    }

    public String getParams() {
        return params;
    }

    /**
     * Builds a Properties set from the user settings, then loads the string on top, so a key in
     * the string overrides the same key from the settings. For example, settings holding a=1 and
     * the string "a=2\nb=3" give the panel a=2 and b=3. The string goes through getBytes with the
     * default charset and Properties.load reads those bytes as ISO 8859-1. A null string throws
     * before anything changes.
     */
    public synchronized void setParams(final String s) {
        ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
        Properties props = new Properties();
        UserSettings settings = getUserSettings();
        settings.addTo(props);
        try {
            props.load(bais);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        molPanel.setProperties(props);
        // The raw string is stored only after the panel accepted the properties, so getParams
        // returns text as given, not the merged set.
        params = s;
    }

    public String getParameter(final String key) {
        return molPanel.getParameter(key);
    }

    // toplevel methods from UserSettings

    public Color getMolbg() {
        // Both molbg accessors tolerate a missing panel: the getter returns null and the setter
        // does nothing.
        return (molPanel != null) ? molPanel.getMolbg() : null;
    }

    public void setMolbg(final Color c) {
        if (molPanel != null) {
            molPanel.setMolbg(c);
        }
    }

    public double getAtomsize() {
        // Read from the panel's user settings, while the setter goes through the panel itself.
        return molPanel.getUserSettings().getAtomSize();
    }

    public void setAtomsize(final double r) {
        molPanel.setAtomsize(r);
    }

    public double getBondSpacing() {
        return molPanel.getBondSpacing();
    }

    public void setBondSpacing(final double w) {
        molPanel.setBondSpacing(w);
    }

    public int getCleanDim() {
        return molPanel.getCleanDim();
    }

    public void setCleanDim(final int d) {
        molPanel.setCleanDim(d);
    }

    public int getDispopts() {
        return molPanel.getDispopts();
    }

    public void setDispopts(final int f) {
        molPanel.setDispopts(f, false, true);
    }

    public String getColorScheme() {
        return molPanel.getColorScheme();
    }

    public void setColorScheme(final String s) {
        molPanel.setColorScheme(s);
    }

    public boolean isSetColoringEnabled() {
        return molPanel.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean v) {
        molPanel.setSetColoringEnabled(v);
    }

    public String getRendering() {
        return molPanel.getRendering();
    }

    public void setRendering(final String s) {
        molPanel.setRendering(s);
    }

    public int getDispQuality() {
        return molPanel.getDispQuality();
    }

    public void setDispQuality(final int q) {
        molPanel.setDispQuality(q);
    }

    public double getWireThickness() {
        return molPanel.getUserSettings().getWireThickness();
    }

    public void setWireThickness(final double d) {
        molPanel.setWireThickness(d);
    }

    public double getStickThickness() {
        return molPanel.getUserSettings().getStickThickness();
    }

    public void setStickThickness(final double d) {
        molPanel.setStickThickness(d);
    }

    public double getBallRadius() {
        return molPanel.getBallRadius();
    }

    public void setBallRadius(final double r) {
        molPanel.setBallRadius(r);
    }

    public String getDownWedge() {
        return molPanel.getUserSettings().getDownWedge();
    }

    public void setDownWedge(final String s) {
        molPanel.setDownWedge(s);
    }

    public boolean isAtomNumbersVisible() {
        return molPanel.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(final boolean v) {
        molPanel.setAtomNumbersVisible(v);
    }

    public boolean isAtomMappingVisible() {
        return molPanel.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean v) {
        molPanel.setAtomMappingVisible(v);
    }

    public boolean isAtomSymbolsVisible() {
        return molPanel.isAtomSymbolsVisible();
    }

    public void setAtomSymbolsVisible(final boolean v) {
        molPanel.setAtomSymbolsVisible(v);
    }

    public boolean getLonePairsVisible() {
        return molPanel.areLonePairsVisible();
    }

    public void setLonePairsVisible(final boolean v) {
        molPanel.setLonePairsVisible(v);
    }

    public boolean isGrinvVisible() {
        return molPanel.isGrinvVisible();
    }

    public void setGrinvVisible(final boolean v) {
        molPanel.setGrinvVisible(v);
    }

    public String getImplicitH() {
        return molPanel.getImplicitH();
    }

    public void setImplicitH(final String s) {
        molPanel.setImplicitH(s);
    }

    public boolean getExplicitH() {
        return molPanel.getExplicitH();
    }

    public void setExplicitH(final boolean show) {
        molPanel.setExplicitH(show);
    }

    public int getChiralitySupport() {
        return molPanel.getChiralitySupport();
    }

    public void setChiralitySupport(final int l) {
        molPanel.setChiralitySupport(l);
    }

    public boolean isEzVisible() {
        return molPanel.isEzVisible();
    }

    public void setEzVisible(final boolean v) {
        molPanel.setEzVisible(v);
    }

    public boolean isBondLengthVisible() {
        return molPanel.isBondLengthVisible();
    }

    public void setBondLengthVisible(final boolean v) {
        molPanel.setBondLengthVisible(v);
    }

    public long getInvisibleSets() {
        return molPanel.getInvisibleSets();
    }

    public synchronized void setInvisibleSets(final long v) {
        molPanel.setInvisibleSets(v);
    }

    public Color getAtomSetColor(final int i) {
        return molPanel.getAtomSetColor(i);
    }

    public synchronized void setAtomSetColor(final int i, final Color color) {
        molPanel.setAtomSetColor(i, color);
    }

    public synchronized void setBondSetColor(final int i, final Color color) {
        molPanel.setBondSetColor(i, color);
    }

    // file dialogs

    public String getFormat() {
        String fmt = molPanel.getFormat();
        // A null format from the panel is reported as "DEFAULT", and setFormat maps null the same
        // way, so a null round-trips as "DEFAULT".
        return (fmt == null) ? "DEFAULT" : fmt;
    }

    public void setFormat(final String fmt) {
        molPanel.setFormat((fmt == null) ? "DEFAULT" : fmt);
    }

    public File getFile() {
        return molPanel.getFile();
    }

    public void setFile(final File f) {
        molPanel.setFile(f);
    }

    public void showFileDialog(final String what, final Molecule mol) {
        // Only the exact string "open" opens a file; any other value, including unknown ones, is
        // handed to saveMolfile as its what argument together with the molecule. A null what
        // throws.
        if (what.equals("open")) {
            molPanel.openMolfile(null, null);
        } else {
            molPanel.saveMolfile(null, null, what, mol, null, false);
        }
    }

    public int getDebug() {
        return molPanel.getDebug();
    }

    public void setDebug(final int debug) {
        molPanel.setDebug(debug);
    }

    public void closeWindows() {
        molPanel.closeWindows();
    }

    public boolean isExitCanceled() {
        return molPanel.isExitCanceled();
    }

    public void exit() {
        molPanel.exit();
    }

    public UserSettings getUserSettings() {
        return molPanel.getUserSettings();
    }

    public void setUserSettings(final UserSettings settings) {
        molPanel.setUserSettings(settings);
    }

    public boolean isSaveIniEnabled() {
        return molPanel.isSaveIniEnabled();
    }

    public void setSaveIniEnabled(final boolean v) {
        molPanel.setSaveIniEnabled(v);
    }

    public File getDirectory() {
        return molPanel.getDirectory();
    }

    public void setDirectory(final File wd) {
        molPanel.setDirectory(wd);
    }

    public boolean isExperimentalEnabled() {
        // Reads and writes the panel's field directly rather than through a method.
        return molPanel.experimentalEnabled;
    }

    public void setExperimentalEnabled(final boolean v) {
        molPanel.experimentalEnabled = v;
    }

    public void showFileOpenDialog() {
        molPanel.openMolfile(null, null);
    }

    // related accessors

    public CommonActions getCommonActions() {
        return molPanel.getCommonActions();
    }

    public JMenu addToolsMenu(final Container m) {
        return molPanel.addToolsMenu(m, null);
    }

    public JMenu addHelpMenu(final Container m) {
        return molPanel.addHelpMenu(m, false, null);
    }

    public static ResourceBundle getResourceBundle(final String name) {
        return MolPanel.getResourceBundle(name);
    }

    public void beginHourglass() {
        molPanel.beginHourglass();
    }

    public void endHourglass() {
        molPanel.endHourglass();
    }

    public void showErrorDialog(final String msg, final Throwable ex) {
        molPanel.getErrorDisplay().error(msg, ex);
    }

    // utility functions

    protected static void readResources(Class cl, String fname) {
        // Appends each line of the resource plus a newline to the shared buffer. A resource that
        // cannot be found is skipped silently; an IOException while reading prints a message and
        // ends the whole JVM with status 1.
        StringBuffer sbuf = resourceSbuf;
        InputStream is = cl.getResourceAsStream(fname);
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String s;
            try {
                while ((s = br.readLine()) != null) {
                    sbuf.append(s).append('\n');
                }
            } catch (IOException ex) {
                System.err.println(fname + " not found");
                System.exit(1);
            }
        }
    }

    /**
     * Writes, in this order: version 1, a flag word, six ARGB colors, two shorts plus a chirality
     * code, a long, nine doubles and 21 UTF strings. readExternal reads the same fields in the
     * same order, so any field added, removed or moved here must change there too and normally
     * needs a version bump.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        UserSettings settings = molPanel.getUserSettings();
        out.writeInt(1);

        // Pack toplevel booleans
        int flags = 0;
        if (arePopupMenusEnabled()) { flags |= 1 << 0; }
        if (isSetColoringEnabled())  { flags |= 1 << 1; }
        if (isAtomSymbolsVisible())  { flags |= 1 << 2; }
        if (isAtomNumbersVisible())  { flags |= 1 << 3; }
        if (isAtomMappingVisible())  { flags |= 1 << 4; }
        if (isGrinvVisible())        { flags |= 1 << 5; }
        if (getExplicitH())         { flags |= 1 << 6; }
        if (settings.getViewExplicitH())      { flags |= 1 << 7; }
        if (isEzVisible())           { flags |= 1 << 8; }
        if (isBondLengthVisible())   { flags |= 1 << 9; }
        if (settings.isBondDraggedAlong())          { flags |= 1 << 10; }
        if (settings.isValenceErrorVisible())       { flags |= 1 << 11; }
        if (settings.isReactionErrorVisible())      { flags |= 1 << 12; }
        if (settings.isValenceErrorVisibleInView()) { flags |= 1 << 13; }
        out.writeInt(flags);

        // Packed mode-specific colors
        out.writeInt(getBackground().getRGB());
        out.writeInt(getMolbg().getRGB());
        out.writeInt(settings.getSketchMolbg2d().getRGB());
        out.writeInt(settings.getSketchMolbg3d().getRGB());
        out.writeInt(settings.getViewMolbg2d().getRGB());
        out.writeInt(settings.getViewMolbg3d().getRGB());

        // Misc values that don't have a modal version
        out.writeShort(getCleanDim());
        out.writeShort(getDispQuality());
        int chir = getChiralitySupport();
        // Maps chirality support to a code 0 to 2: the values 1 and 2 are kept and anything else,
        // such as 5, is written as 0, which is the only range readExternal can index.
        out.writeShort(chir == 1 ? 1 : chir == 2 ? 2 : 0);
        out.writeLong(getInvisibleSets());

        // Mode-independent doubles
        out.writeDouble(getAtomsize());
        out.writeDouble(getBondSpacing());
        out.writeDouble(getWireThickness());
        out.writeDouble(getStickThickness());
        out.writeDouble(getBallRadius());

        // Sketch-mode-only doubles
        out.writeDouble(settings.getSketchArrowHeadLength());
        out.writeDouble(settings.getSketchArrowHeadWidth());
        out.writeDouble(settings.getSketchArrowTailLength());
        out.writeDouble(settings.getSketchArrowTailWidth());

        // Misc generic strings
        out.writeUTF(molPanel.getColorScheme());
        out.writeUTF(settings.getSketchColorScheme());
        out.writeUTF(settings.getViewColorScheme());
        out.writeUTF(molPanel.getRendering());
        out.writeUTF(settings.getSketchRendering2d());
        out.writeUTF(settings.getSketchRendering3d());
        out.writeUTF(settings.getViewRendering2d());
        out.writeUTF(settings.getViewRendering3d());
        out.writeUTF(molPanel.getNavmode());
        out.writeUTF(settings.getViewNavmode2d());
        out.writeUTF(settings.getViewNavmode3d());
        out.writeUTF(getDownWedge());
        out.writeUTF(molPanel.getImplicitH());
        out.writeUTF(settings.getSketchImplicitH());
        out.writeUTF(settings.getViewImplicitH());
        out.writeUTF(molPanel.getAnyBond());
        out.writeUTF(settings.getSketchAnyBond());
        out.writeUTF(settings.getViewAnyBond());
        out.writeUTF(getFormat());
        out.writeUTF(settings.getClean2dOpts());
        out.writeUTF(settings.getClean3dOpts());
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // The panel must already exist, since settings are taken from it before anything is read.
        UserSettings settings = molPanel.getUserSettings();

        // Reject data written by a newer version
        int version = in.readInt();
        // Versions 1 and below are accepted; anything above 1 fails before any setting is touched.
        if (version > 1) {
            throw new IOException("Cannot deserialize MarvinPane with future version (" + version + ")");
        }

        // Unpack toplevel booleans
        int flags = in.readInt();
        // Each bit is tested with the same shift used by writeExternal; a bit set in a flag word
        // from newer data beyond bit 13 is ignored.
        setPopupMenusEnabled((flags & (1 << 0)) != 0);
        setSetColoringEnabled((flags & (1 << 1)) != 0);
        setAtomSymbolsVisible((flags & (1 << 2)) != 0);
        setAtomNumbersVisible((flags & (1 << 3)) != 0);
        setAtomMappingVisible((flags & (1 << 4)) != 0);
        setGrinvVisible((flags & (1 << 5)) != 0);
        setExplicitH((flags & (1 << 6)) != 0);
        molPanel.setViewExplicitH((flags & (1 << 7)) != 0);
        setEzVisible((flags & (1 << 8)) != 0);
        setBondLengthVisible((flags & (1 << 9)) != 0);
        molPanel.setBondDraggedAlong((flags & (1 << 10)) != 0);
        molPanel.setValenceErrorVisible((flags & (1 << 11)) != 0);
        molPanel.setReactionErrorVisible((flags & (1 << 12)) != 0);
        molPanel.setValenceErrorVisibleInView((flags & (1 << 13)) != 0);

        // Unpack mode-specific colors
        setBackground(new Color(in.readInt(), true));
        molPanel.setMolbg(new Color(in.readInt(), true));
        molPanel.setSketchMolbg2d(new Color(in.readInt(), true));
        // Version 0 data has no sketch 3D background, so the field is read only for version 1 and
        // the existing value is kept otherwise.
        if (version > 0) {
            molPanel.setSketchMolbg3d(new Color(in.readInt(), true));
        }
        molPanel.setViewMolbg2d(new Color(in.readInt(), true));
        molPanel.setViewMolbg3d(new Color(in.readInt(), true));

        // Misc values that don't have a modal version
        setCleanDim(in.readShort());
        setDispQuality(in.readShort());
        // The stored short indexes a table of 0, 1 and 2; a value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException after the earlier settings have been applied.
        int chirsupi = in.readShort();
        int[] chirsups = new int[3];
        chirsups[0] = 0;
        chirsups[1] = 1;
        chirsups[2] = 2;
        setChiralitySupport(chirsups[chirsupi]);
        setInvisibleSets(in.readLong());

        // Mode-independent doubles
        setAtomsize(in.readDouble());
        setBondSpacing(in.readDouble());
        setWireThickness(in.readDouble());
        setStickThickness(in.readDouble());
        setBallRadius(in.readDouble());

        // Sketch-mode-only doubles
        settings.setSketchArrowHeadLength(in.readDouble());
        settings.setSketchArrowHeadWidth(in.readDouble());
        settings.setSketchArrowTailLength(in.readDouble());
        settings.setSketchArrowTailWidth(in.readDouble());

        // Misc generic strings
        molPanel.setColorScheme(in.readUTF());
        molPanel.setSketchColorScheme(in.readUTF());
        molPanel.setViewColorScheme(in.readUTF());
        molPanel.setRendering(in.readUTF());
        molPanel.setSketchRendering2d(in.readUTF());
        // As with the 3D background, version 0 data lacks the sketch 3D rendering string, so
        // skipping this read keeps the following strings aligned.
        if (version > 0) {
            molPanel.setSketchRendering3d(in.readUTF());
        }
        molPanel.setViewRendering2d(in.readUTF());
        molPanel.setViewRendering3d(in.readUTF());
        molPanel.setNavmode(in.readUTF());
        molPanel.setViewNavmode2d(in.readUTF());
        molPanel.setViewNavmode3d(in.readUTF());
        setDownWedge(in.readUTF());
        molPanel.setImplicitH(in.readUTF());
        molPanel.setSketchImplicitH(in.readUTF());
        molPanel.setViewImplicitH(in.readUTF());
        molPanel.setAnyBond(in.readUTF());
        molPanel.setSketchAnyBond(in.readUTF());
        molPanel.setViewAnyBond(in.readUTF());
        setFormat(in.readUTF());
        molPanel.setClean2dOpts(in.readUTF());
        molPanel.setClean3dOpts(in.readUTF());
    }

    protected static void writeMol(ObjectOutput out, Molecule mol)
            throws IOException {
        // Stores the molecule as length-prefixed MRV bytes, which readDoc reads back by length.
        byte[] mrv = mol.toBinFormat("mrv");
        out.writeInt(mrv.length);
        out.write(mrv);
    }

    protected static Molecule readMol(ObjectInput in) throws IOException {
        // Takes the main molecule graph of the decoded document and casts it to Molecule.
        return (Molecule) readDoc(in).getMainMoleculeGraph();
    }

    protected static MDocument readDoc(ObjectInput in) throws IOException {
        int len = in.readInt();
        // The length prefix sizes the buffer directly; a negative value throws
        // NegativeArraySizeException and a short stream makes readFully throw EOFException.
        byte[] data = new byte[len];
        in.readFully(data);
        InputStream datain = new ByteArrayInputStream(data);
        // The bytes are decoded as MRV, the format writeMol produces.
        MolImporter mi = new MolImporter(datain, "mrv");
        return mi.readDoc(null, null);
    }

    ////////////////////////////////////////////////////////////////
    // Alias methods
    ////////////////////////////////////////////////////////////////

    public double getBondWidth() {
        return getBondSpacing();
    }

    public void setBondWidth(final double w) {
        setBondSpacing(w);
    }

    public Color getSetColor(final int i) {
        return getAtomSetColor(i);
    }

    public void setSetColor(final int i, final Color color) {
        setAtomSetColor(i, color);
    }

    public boolean getLabels() {
        // Goes straight to the panel rather than through isAtomSymbolsVisible; the result is the
        // same.
        return molPanel.isAtomSymbolsVisible();
    }

    public void setLabels(final boolean v) {
        molPanel.setAtomSymbolsVisible(v);
    }

    public boolean getAtomNumbersVisible() {
        return isAtomNumbersVisible();
    }

    public boolean isGrinv() {
        return isGrinvVisible();
    }

    public void setGrinv(final boolean v) {
        setGrinvVisible(v);
    }

    public static JMenu createMenu(ResourceBundle rc, String key) {
        return SwingUtil.createMenu(rc, key);
    }

    public static void initButton(AbstractButton b, ResourceBundle rc, String key) {
        SwingUtil.initButton(b, rc, key);
    }

    public static void initAction(Action action, ResourceBundle rc, String key, KeyStroke accel) {
        SwingUtil.initAction(action, rc, key, accel);
    }

    ////////////////////////////////////////////////////////////////
    // End alias methods
    ////////////////////////////////////////////////////////////////

    public abstract void doPaste();

    public void setTopLevelContainer(Container tlc) {
        topLevelContainer = tlc;
    }

    public Container getTopLevelContainer() {
        return topLevelContainer;
    }

    public boolean getReadGlobalGUIProperties() {
        // Returns the same value as getSaveGlobalGUIProperties; both are false before init.
        return getSaveGlobalGUIProperties();
    }

    public boolean getSaveGlobalGUIProperties() {
        return molPanel != null && molPanel.getSaveGlobalGUIProperties();
    }

    public void setGlobalGUIProperties(final MPropertyContainer gp) {
        molPanel.setGlobalGUIProperties(gp);
    }

    public void setEnabled(final boolean b) {
        // The pane's own state is set first, then the panel's; calling this before init sets the
        // pane and then throws on the missing panel.
        super.setEnabled(b);
        molPanel.setEnabled(b);
    }

    public synchronized void setRgroupsVisible(final boolean b) {
        molPanel.setRgroupsVisible(b);
    }

    public boolean isRgroupsVisible() {
        return molPanel.isRgroupsVisible();
    }
}
