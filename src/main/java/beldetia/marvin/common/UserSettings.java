/*
 * Holds the viewer and sketcher preferences in two forms: typed fields with defaults, and the
 * Properties map userprops that the setters keep in step and that is read from and written to the
 * marvin.properties dotfile through DotfileUtil. Most setters do nothing when the value is
 * unchanged; otherwise they update the field, write a string form into userprops and, for many
 * properties, fire a PropertyChangeEvent to listeners and owners. tryToLoad fills userprops but
 * does not itself update the typed fields. Before saving, checkBeforeSave compares a snapshot
 * built from the fields with the file on disk and lists keys changed on disk since lastModified
 * was recorded, in the order the resource bundle gives. Transient keys are stripped on every load
 * and save.
 */
package beldetia.marvin.common;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.ClipboardHandler;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Contains user settings that are saved to the marvin.properties dotfile.
 */
public class UserSettings implements Serializable, DispOptConsts {

    private static final long serialVersionUID = 845433654876173303L;

    /**
     * The default length of the arrow head.
     */
    public static final double DEFAULT_SKETCH_ARROW_HEAD_LENGTH = 0.8;

    /**
     * The default width of the arrow head.
     */
    public static final double DEFAULT_SKETCH_ARROW_HEAD_WIDTH = 0.5;

    /**
     * Forms the userprops key of the personal templates group: getMyTemplatesKey appends it to
     * "tmpls", giving "tmpls128".
     */
    public static final int MYTEMPLATES_GROUP_INDEX = 128;
    /**
     * Serves both as the userprops key and as the event name used by setCleanHOption.
     */
    public static final String CLEAN_H_OPTION = "cleanHOption";
    /**
     * Bounds and default for the two recent-file lists; the size setters clamp into [MIN, MAX],
     * and the getters fall back to DEFAULT when neither the field nor userprops holds a size.
     */
    public static final int MAX_VIEW_RECENT_FILE_LIST_SIZE = 10;
    public static final int MIN_VIEW_RECENT_FILE_LIST_SIZE = 1;
    public static final int DEFAULT_VIEW_RECENT_FILE_LIST_SIZE = 4;
    public static final int MAX_SKETCH_RECENT_FILE_LIST_SIZE = 10;
    public static final int MIN_SKETCH_RECENT_FILE_LIST_SIZE = 1;
    public static final int DEFAULT_SKETCH_RECENT_FILE_LIST_SIZE = 4;
    /**
     * Initial value of lonePairAutoCalc.
     */
    public static final boolean DEFAULT_LONE_PAIR_AUTOCALC = true;
    public static final boolean DEFAULT_BOND_IN_HAND = true;
    /**
     * checkBeforeSave never adds these working-directory keys to its list of keys changed on disk.
     * A difference in them can still make it decide to overwrite, because the first comparison
     * loop does not skip them.
     */
    private final String[] WITHOUT_CHECK_OVERWRITEABLE_PROPS = {"sketchLoadWorkingDir", "sketchSaveWorkingDir", "viewLoadWorkingDir", "viewSaveWorkingDir"};
    /**
     * Loaded once by the static initializer; getDescription reads labels from it, and its "order"
     * entry fills propertyOrder.
     */
    private static ResourceBundle resources;
    /**
     * Position of each key in the bundle's "order" list; addPropertyNameInOrder sorts by it, and
     * keys missing here sort last.
     */
    private static Hashtable<String, Integer> propertyOrder; // property-name -> Integer
    /**
     * The map that is loaded from and saved to the dotfile. Setters mirror typed fields into it,
     * though some fields (clean2dOpts, clean3dOpts, atomMappingLevel) are never written here and
     * so are not saved.
     */
    private Properties userprops = new Properties();
    /**
     * Dispatches events to both owners and plain listeners; the setters call firePropertyChange on
     * it.
     */
    private PropertyChangeSupport changeListeners = new PropertyChangeSupport(this);
    /**
     * Owners are registered with changeListeners as well; this vector exists so getOwnerCount can
     * report how many there are.
     */
    private Vector<PropertyChangeListener> owners = new Vector<PropertyChangeListener>();

    static {
        // Builds propertyOrder from the comma- or space-separated "order" entry. For example "a,
        // b,c" maps a to 0, b to 1 and c to 2; a key listed twice keeps its later position,
        // because put overwrites.
        propertyOrder = new Hashtable<String, Integer>();
        try {
            // Asks for the root locale so that the base bundle named after this class is used.
            resources = ResourceBundle.getBundle(UserSettings.class.getName(), new Locale("", ""));
            String order = resources.getString("order");
            StringTokenizer st = new StringTokenizer(order, ", ");
            int i = 0;
            while (st.hasMoreTokens()) {
                String key = st.nextToken();
                propertyOrder.put(key, new Integer(i));
                i++;
            }
        } catch (MissingResourceException ex) {
            // Without the bundle, neither the order table nor the descriptions can work, so the
            // whole JVM is terminated here rather than only failing this class.
            System.err.println("UserSettings.properties not found");
            System.exit(1);
        }
    }

    /**
     * Seeds four keys whose values equal the field defaults, so they are in userprops before any
     * setter runs; a later tryToLoad overwrites them with any stored values.
     */
    public UserSettings() {
        userprops.put("viewImplicitH", "heteroterm");
        userprops.put("viewAnyBond", ANYBOND_STYLES[0]);
        userprops.put("viewCarbonVisibility", "inChain");
        userprops.put("downWedge", "mdl");
    }

    /**
     * Registers o twice over: as an owner that getOwnerCount counts, and as a listener for every
     * change event. Adding the same object twice stores it twice in both places, and removeOwner
     * then removes only one occurrence from each.
     */
    public synchronized void addOwner(PropertyChangeListener o) {
        owners.addElement(o);
        changeListeners.addPropertyChangeListener(o);
    }

    public synchronized void removeOwner(PropertyChangeListener o) {
        owners.removeElement(o);
        changeListeners.removePropertyChangeListener(o);
    }

    public int getOwnerCount() {
        return owners.size();
    }

    /**
     * Raw write that bypasses the typed fields and fires no event; the value takes effect only for
     * code that reads userprops directly, such as save.
     */
    public synchronized void put(String key, String v) {
        userprops.setProperty(key, v);
    }

    /**
     * Returns null for a key that has not been set or loaded.
     */
    public synchronized String get(String key) {
        return userprops.getProperty(key);
    }

    /**
     * Copies every entry into p, replacing any value p already holds under the same key.
     */
    public synchronized void addTo(Properties p) {
        Enumeration<?> e = userprops.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            p.put(key, userprops.getProperty(key));
        }
    }

    /**
     * Lowercases keys as it copies them. Two keys differing only in case collapse into one, and
     * whichever one the enumeration reaches last wins.
     */
    public synchronized void addWithLCKeysTo(Properties p) {
        Enumeration<?> e = userprops.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            p.put(key.toLowerCase(), userprops.getProperty(key));
        }
    }

    /**
     * Returns the keys of the live map, not a copy, and does not take this object's lock.
     */
    public Enumeration<Object> keys() {
        return userprops.keys();
    }

    /**
     * Records the file's timestamp before reading, so checkBeforeSave can tell whether another
     * writer touched the file since. Entries merge into props, overwriting existing keys, and
     * transient keys are then removed. Returns false on I/O or security failure; by then
     * lastModified may already have been updated.
     */
    public boolean tryToLoad(Properties props) {
        try {
            lastModified = DotfileUtil.lastModified("marvin.properties");
            InputStream is = DotfileUtil.open("marvin.properties");
            props.load(is);
            removeTransientProperties(props);
            return true;
        } catch (IOException ex) {
            return false;
        } catch (SecurityException sex) {
            return false;
        }
    }

    /**
     * Merges the dotfile into the live settings map.
     */
    public boolean tryToLoad() {
        return tryToLoad(userprops);
    }

    /**
     * Reads into a scratch map so that only the templates entry reaches userprops. When the file
     * lacks that key, the default "*My Templates*" is stored instead; when reading fails,
     * userprops is left untouched.
     */
    public boolean tryToLoadTemplates() {
        Properties props = new Properties();
        if (tryToLoad(props)) {
            userprops.setProperty(getMyTemplatesKey(), getMyTemplatesValue(props));
            return true;
        }
        return false;
    }

    public void save(String comment) throws IOException {
        save(comment, false);
    }

    /**
     * Gives "tmpls128" with the current group index.
     */
    public static String getMyTemplatesKey() {
        return "tmpls" + MYTEMPLATES_GROUP_INDEX;
    }

    /**
     * Falls back to the fixed default label when props has no templates entry.
     */
    public static String getMyTemplatesValue(Properties props) {
        String myTemplates = props.getProperty(getMyTemplatesKey());
        if (myTemplates == null) {
            myTemplates = getDefaultMyTemplatesValue();
        }
        return myTemplates;
    }

    public String getMyTemplatesValue() {
        return getMyTemplatesValue(userprops);
    }

    public static String getDefaultMyTemplatesValue() {
        return "*My Templates*";
    }
    
    /**
     * With templatesOnly, the file is reread so every other key on disk is written back unchanged
     * and only the templates entry comes from memory; if that read fails, the file is rewritten
     * holding just the templates entry. Otherwise a clone of userprops is written, so stripping
     * transient keys leaves the live map intact. lastModified is refreshed after writing, so the
     * next checkBeforeSave sees the file as unchanged.
     */
    public void save(String comment, boolean templatesOnly) throws IOException {
        Properties props = null;

        if (templatesOnly) {
            props = new Properties();
            tryToLoad(props);
            props.put(getMyTemplatesKey(), getMyTemplatesValue(userprops));
        } else {
            props = (Properties) userprops.clone();
        }

        removeTransientProperties(props);
        props.store(DotfileUtil.create("marvin.properties"), comment);
        lastModified = DotfileUtil.lastModified("marvin.properties");
    }

    /**
     * Plain listeners are not added to owners and so do not count in getOwnerCount.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        changeListeners.addPropertyChangeListener(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        changeListeners.removePropertyChangeListener(l);
    }

    /**
     * Default is the second entry of COLOR_SCHEMES from DispOptConsts. The setter fires no event,
     * and c must not be null, because userprops rejects null values.
     */
    private String viewColorScheme = COLOR_SCHEMES[1];

    public String getViewColorScheme() {
        return viewColorScheme;
    }

    public synchronized void setViewColorScheme(String c) {
        Object old = viewColorScheme;
        if (old == null || !old.equals(c)) {
            viewColorScheme = c;
            userprops.setProperty("viewColorScheme", c);
        }
    }

    private String sketchColorScheme = COLOR_SCHEMES[1];

    public String getSketchColorScheme() {
        return sketchColorScheme;
    }

    public synchronized void setSketchColorScheme(String c) {
        Object old = sketchColorScheme;
        if (old == null || !old.equals(c)) {
            sketchColorScheme = c;
            userprops.setProperty("sketchColorScheme", c);
        }
    }

    /**
     * The four background-color setters below store colors through ColorParser.toString and fire
     * no event; the values are also rewritten into the snapshot built by getAllProperties.
     */
    private Color sketchMolbg2d = Color.white;

    public Color getSketchMolbg2d() {
        return sketchMolbg2d;
    }

    public synchronized void setSketchMolbg2d(Color c) {
        Object old = sketchMolbg2d;
        if (old == null || !old.equals(c)) {
            sketchMolbg2d = c;
            userprops.setProperty("sketchMolbg2d", ColorParser.toString(c));
        }
    }

    private Color sketchMolbg3d = Color.black;

    public Color getSketchMolbg3d() {
        return sketchMolbg3d;
    }

    public synchronized void setSketchMolbg3d(Color c) {
        Object old = sketchMolbg3d;
        if (old == null || !old.equals(c)) {
            sketchMolbg3d = c;
            userprops.setProperty("sketchMolbg3d", ColorParser.toString(c));
        }
    }

    private Color viewMolbg2d = Color.white;

    public Color getViewMolbg2d() {
        return viewMolbg2d;
    }

    public synchronized void setViewMolbg2d(Color c) {
        Object old = viewMolbg2d;
        if (old == null || !old.equals(c)) {
            viewMolbg2d = c;
            userprops.setProperty("viewMolbg2d", ColorParser.toString(c));
        }
    }

    private Color viewMolbg3d = Color.black;

    public Color getViewMolbg3d() {
        return viewMolbg3d;
    }

    public synchronized void setViewMolbg3d(Color c) {
        Object old = viewMolbg3d;
        if (old == null || !old.equals(c)) {
            viewMolbg3d = c;
            userprops.setProperty("viewMolbg3d", ColorParser.toString(c));
        }
    }

    /**
     * Persisted under "bondDraggedAlong", without the "sketch" prefix the field carries.
     */
    private boolean sketchBondDraggedAlong = true;

    public boolean isBondDraggedAlong() {
        return sketchBondDraggedAlong;
    }

    public synchronized void setBondDraggedAlong(boolean v) {
        boolean old = sketchBondDraggedAlong;
        if (old != v) {
            sketchBondDraggedAlong = v;
            userprops.setProperty("bondDraggedAlong", String.valueOf(v));
            changeListeners.firePropertyChange("bondDraggedAlong", new Boolean(old), new Boolean(v));
        }
    }

    /**
     * Null until first read, when getCopyAsFormat fills it from ClipboardHandler's default
     * transfer format.
     */
    private String copyAsFormat = null;
    /**
     * Static, so every instance shares one value, while each instance writes it into its own
     * userprops.
     */
    private static String copyOpts = null;

    public static String getDefaultCopyAsFormat() {
        return ClipboardHandler.getDefaultTransferFormat();
    }

    public static List<String> getSupportedCopyAsFormats() {
        return Collections.unmodifiableList(ClipboardHandler.getOutputTransferFormatNames());
    }

    public String getCopyAsFormat() {
        if (copyAsFormat == null) {
            copyAsFormat = getDefaultCopyAsFormat();
        }
        return copyAsFormat;
    }

    /**
     * A legacy short name is translated first, so "bitmap" is stored as "Bitmap Image". The
     * comparison is against the translated value, so passing "bitmap" when "Bitmap Image" is
     * already set fires nothing.
     */
    public void setCopyAsFormat(String s) {
        String old = getCopyAsFormat();
        if (isOldCopyOpt(s)) {
            s = translateOldCopyOpt(s);
        }
        if ((old == null) || !old.equals(s)) {
            copyAsFormat = s;
            userprops.setProperty("copyAsFormat", copyAsFormat);
            changeListeners.firePropertyChange("copyAsFormat", old, copyAsFormat);
        }
    }

    // Sets and stores copyopts if they have been changed.
    // Returns true if an error occured, otherwise false.
    public boolean setCopyOpts(String s) {
        // Rebuilds the list token by token: unsupported, non-legacy tokens only set hasError;
        // legacy names are translated; "Chemical Structure" is always ensured. For example, "text"
        // becomes "Molecule Source (Plain Text)," and then "Molecule Source (Plain Text),Chemical
        // Structure". With an error, the default options are appended after a comma. An empty s
        // leaves tmp empty, so copyOpts becomes "", which getCopyOpts later replaces with the
        // defaults.
        boolean hasError = false;
        String old = copyOpts;

        // Returns early when s equals what is already stored, before any parsing.
        if (s.equals(old)) {
            return hasError;
        }

        StringBuilder tmp = new StringBuilder();
        if (s != null && !s.equals("")) {
            StringTokenizer stk = new StringTokenizer(s, ",");

            while (stk.hasMoreTokens()) {
                String opt = stk.nextToken();
                if (!isSupportedCopyOpt(opt) && !isOldCopyOpt(opt)) {
                    if (!hasError) {
                        hasError = true;
                    }
                } else {
                    if (!isOldCopyOpt(opt)) {
                        tmp.append(opt + ",");
                    } else {
                        tmp.append(translateOldCopyOpt(opt) + ",");
                    }
                }
            }

            // This is a substring test, so any token that merely contains "Chemical Structure"
            // also satisfies it.
            if (!tmp.toString().contains("Chemical Structure")) {
                tmp.append("Chemical Structure");
            }

            // A trailing comma remains only when "Chemical Structure" was already among the
            // tokens. For example, "Chemical Structure" (if supported) becomes "Chemical
            // Structure," and the comma is removed here.
            if (!hasError && tmp.lastIndexOf(",") == tmp.length() - 1) {
                tmp.deleteCharAt(tmp.length() - 1);
            }

            if (hasError || tmp.length() == 0) {
                if (tmp.length() > 0 && tmp.charAt(tmp.length() - 1) != ',') {
                    tmp.append(',');
                }
                tmp.append(getDefaultCopyOpts());
            }
        }

        // The input may differ from the stored text and still normalize to it, for example "text"
        // against "Molecule Source (Plain Text),Chemical Structure"; then nothing is stored or
        // fired.
        if (tmp.toString().equals(old)) {
            return hasError;
        }

        copyOpts = tmp.toString();
        userprops.setProperty("copyOpts", copyOpts);
        // The new value given to listeners is the StringBuilder tmp, not the String just stored.
        changeListeners.firePropertyChange("copyOpts", old, tmp);
        return hasError;
    }

    /**
     * This is a substring test against the joined list, so besides the four names, pieces such as
     * "ole,emf" also count as legacy; translateOldCopyOpt returns those unchanged.
     */
    private boolean isOldCopyOpt(String s) {
        return "text,bitmap,ole,emf".contains(s);
    }

    /**
     * Maps each of the four legacy short names to its full transfer-format name; anything else
     * comes back as given.
     */
    private String translateOldCopyOpt(String s) {
        if (s.equals("text")) {
            return "Molecule Source (Plain Text)";
        }
        if (s.equals("bitmap")) {
            return "Bitmap Image";
        }
        if (s.equals("ole")) {
            return "Marvin Object (OLE)";
        }
        if (s.equals("emf")) {
            return "Vector Graphics (Enhanced Meta File)";
        }
        return s;
    }

    /**
     * Resets to the defaults when the stored value is null, empty or names none of the five known
     * formats. That reset goes through setCopyOpts, so a read can store the value and fire a
     * "copyOpts" event.
     */
    public String getCopyOpts() {
        if (copyOpts == null || copyOpts.equals("") ||
                (!copyOpts.contains("Marvin Object (OLE)") &&
                !copyOpts.contains("Vector Graphics (Enhanced Meta File)") &&
                !copyOpts.contains("Bitmap Image") &&
                !copyOpts.contains("Chemical Structure") &&
                !copyOpts.contains("Molecule Source (Plain Text)"))) {
            setCopyOpts(getDefaultCopyOpts());
        }
        return copyOpts;
    }

    /**
     * Joins ClipboardHandler's default format names with commas and then drops the trailing comma,
     * so [A, B] becomes "A,B".
     */
    public static String getDefaultCopyOpts() {
        StringBuilder sb = new StringBuilder();
        List<String> tns = ClipboardHandler.getDefaultOutputTransferFormatNames();
        for (String s : tns) {
            sb.append(s + ",");
        }
        if (sb.lastIndexOf(",") == sb.length() - 1) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    public static boolean isSupportedCopyOpt(String s) {
        return ClipboardHandler.isSupportedTransferFormat(s);
    }

    private String defaultSaveFormat = "mrv";

    public String getDefaultSaveFormat() {
        return defaultSaveFormat;
    }

    /**
     * A null format is replaced with "mrv" before the comparison, so setting null when the value
     * is already "mrv" does nothing.
     */
    public void setDefaultSaveFormat(String s) {
        if (s == null) {
            s = "mrv";
        }
        String old = defaultSaveFormat;
        if (!s.equals(old)) {
            defaultSaveFormat = s;
            userprops.setProperty("defaultSaveFormat", s);
            changeListeners.firePropertyChange("defaultSaveFormat", old, s);
        }
    }

    /**
     * Persisted as "valenceErrorVisible"; the view counterpart, viewValenceErrorVisible, uses a
     * separate key and defaults to false.
     */
    private boolean sketchValenceErrorVisible = true;

    public boolean isValenceErrorVisible() {
        return sketchValenceErrorVisible;
    }

    public synchronized void setValenceErrorVisible(boolean v) {
        boolean old = sketchValenceErrorVisible;
        if (old != v) {
            sketchValenceErrorVisible = v;
            userprops.setProperty("valenceErrorVisible", String.valueOf(v));
            changeListeners.firePropertyChange("valenceErrorVisible", new Boolean(old), new Boolean(v));
        }
    }
    private boolean sketchReactionErrorVisible = true;

    public boolean isReactionErrorVisible() {
        return sketchReactionErrorVisible;
    }

    public synchronized void setReactionErrorVisible(boolean v) {
        boolean old = sketchReactionErrorVisible;
        if (old != v) {
            sketchReactionErrorVisible = v;
            userprops.setProperty("reactionErrorVisible", String.valueOf(v));
            // This fires under the "reactionErrorVisible" name, not "valenceErrorVisible".
            // Listeners keyed by name see it as a reaction change.
            changeListeners.firePropertyChange("reactionErrorVisible", new Boolean(old), new Boolean(v));
        }
    }

    /**
     * Indicates if lone pair autocalculation is enabled in sketcher.
     *
     * @see #setLonePairAutoCalc
     */
    private boolean lonePairAutoCalc = DEFAULT_LONE_PAIR_AUTOCALC;

    /**
     * Returns if lone pair autocalculation is enabled in sketcher.
     */
    public boolean isLonePairAutoCalc() {
        return lonePairAutoCalc;
    }

    /**
     * Sets if lone pair autocalculation is enabled in sketcher.
     */
    public void setLonePairAutoCalc(boolean v) {
        // Unlike most setters here, this one is not synchronized.
        boolean old = lonePairAutoCalc;
        if (old != v) {
            lonePairAutoCalc = v;
            userprops.setProperty("lonePairAutoCalc", String.valueOf(v));
            changeListeners.firePropertyChange("lonePairAutoCalc", Boolean.valueOf(old), Boolean.valueOf(v));
        }
    }

    private String sketchImplicitH = "heteroterm";

    public String getSketchImplicitH() {
        return sketchImplicitH;
    }

    /**
     * The flag lookup's result is discarded; it runs before any state changes, so if it throws for
     * an unrecognized value, nothing is updated. No event is fired.
     */
    public synchronized void setSketchImplicitH(String s) {
        MolPainterCommon.getImplicitHFlagsOf(s);
        Object old = sketchImplicitH;
        if (old == null || !old.equals(s)) {
            sketchImplicitH = s;
            userprops.setProperty("sketchImplicitH", s);
        }
    }

    private String viewImplicitH = "heteroterm";

    public String getViewImplicitH() {
        return viewImplicitH;
    }

    /**
     * Same check-then-store pattern as setSketchImplicitH, for the viewer's key.
     */
    public synchronized void setViewImplicitH(String s) {
        MolPainterCommon.getImplicitHFlagsOf(s);
        Object old = viewImplicitH;
        if (old == null || !old.equals(s)) {
            viewImplicitH = s;
            userprops.setProperty("viewImplicitH", s);
        }
    }

    private boolean viewExplicitH = true;

    /**
     * Persisted as "on" or "off" rather than "true" or "false", here and in getAllProperties.
     */
    public boolean getViewExplicitH() {
        return viewExplicitH;
    }

    public synchronized void setViewExplicitH(boolean v) {
        boolean old = viewExplicitH;
        if (old != v) {
            viewExplicitH = v;
            userprops.setProperty("viewExplicitH", v ? "on" : "off");
        }
    }

    private String viewAnyBond = ANYBOND_STYLES[0];

    public String getViewAnyBond() {
        return viewAnyBond;
    }

    /**
     * Stores the canonical style name, not v: the any-bond flags are shifted down by
     * ANYBOND_OFFSET to index ANYBOND_STYLES. The early check compares the raw v, so an input that
     * normalizes to the current style still rewrites the same value. No event is fired.
     */
    public synchronized void setViewAnyBond(String v) {
        String old = viewAnyBond;
        if (!old.equals(v)) {
            int i = MolPainterCommon.getAnyBondFlagsOf(v) >> ANYBOND_OFFSET;
            String s = ANYBOND_STYLES[i];
            viewAnyBond = s;
            userprops.setProperty("viewAnyBond", s);
        }
    }

    private String sketchAnyBond = ANYBOND_STYLES[0];

    public String getSketchAnyBond() {
        return sketchAnyBond;
    }

    /**
     * Same normalization through ANYBOND_STYLES as setViewAnyBond, for the sketcher's key.
     */
    public synchronized void setSketchAnyBond(String v) {
        String old = sketchAnyBond;
        if (!old.equals(v)) {
            int i = MolPainterCommon.getAnyBondFlagsOf(v) >> ANYBOND_OFFSET;
            String s = ANYBOND_STYLES[i];
            sketchAnyBond = s;
            userprops.setProperty("sketchAnyBond", s);
        }
    }

    private String downWedge = "mdl";

    public String getDownWedge() {
        return downWedge;
    }

    /**
     * s must not be null; s.equals is called before anything else.
     */
    public synchronized void setDownWedge(String s) {
        String old = downWedge;
        if (!s.equals(old)) {
            downWedge = s;
            userprops.setProperty("downWedge", s);
            changeListeners.firePropertyChange("downWedge", old, s);
        }
    }

    private boolean viewValenceErrorVisible = false;

    public boolean isValenceErrorVisibleInView() {
        return viewValenceErrorVisible;
    }

    public synchronized void setValenceErrorVisibleInView(boolean v) {
        boolean old = viewValenceErrorVisible;
        if (old != v) {
            viewValenceErrorVisible = v;
            userprops.setProperty("valenceErrorVisibleInView", String.valueOf(v));
            changeListeners.firePropertyChange("valenceErrorVisibleInView", new Boolean(old), new Boolean(v));
        }
    }

    private String sketchRendering2d = "wireframe";

    public String getSketchRendering2d() {
        return sketchRendering2d;
    }

    /**
     * Validates through the rendering-flag lookup before comparing; the discarded result means
     * only that call's side effects matter. Unlike the implicit-H setters, this one fires an
     * event.
     */
    public synchronized void setSketchRendering2d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        String old = sketchRendering2d;
        if (!s.equals(old)) {
            sketchRendering2d = s;
            userprops.setProperty("sketchRendering2d", s);
            changeListeners.firePropertyChange("sketchRendering2d", old, s);
        }
    }

    private String sketchRendering3d = "wireframe";

    public String getSketchRendering3d() {
        return sketchRendering3d;
    }

    public synchronized void setSketchRendering3d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        String old = sketchRendering3d;
        if (!s.equals(old)) {
            sketchRendering3d = s;
            userprops.setProperty("sketchRendering3d", s);
            changeListeners.firePropertyChange("sketchRendering3d", old, s);
        }
    }

    private String viewRendering2d = "wireframe";

    public String getViewRendering2d() {
        return viewRendering2d;
    }

    public synchronized void setViewRendering2d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        String old = viewRendering2d;
        if (!s.equals(old)) {
            viewRendering2d = s;
            userprops.setProperty("viewRendering2d", s);
            changeListeners.firePropertyChange("viewRendering2d", old, s);
        }
    }

    private String viewRendering3d = "ballstick";

    public String getViewRendering3d() {
        return viewRendering3d;
    }

    public synchronized void setViewRendering3d(String s) {
        MolPainterCommon.getRenderingFlagsOf(s);
        String old = viewRendering3d;
        if (!s.equals(old)) {
            viewRendering3d = s;
            userprops.setProperty("viewRendering3d", s);
            changeListeners.firePropertyChange("viewRendering3d", old, s);
        }
    }
    private String viewNavmode2d = "rotZ";

    public String getViewNavmode2d() {
        return viewNavmode2d;
    }

    /**
     * No validation is done on the navigation mode; any non-null string is accepted and persisted.
     */
    public synchronized void setViewNavmode2d(String s) {
        String old = viewNavmode2d;
        if (!s.equals(old)) {
            viewNavmode2d = s;
            userprops.setProperty("viewNavmode2d", s);
            changeListeners.firePropertyChange("viewNavmode2d", old, s);
        }
    }
    private String viewNavmode3d = "rot3d";

    public String getViewNavmode3d() {
        return viewNavmode3d;
    }

    public synchronized void setViewNavmode3d(String s) {
        String old = viewNavmode3d;
        if (!s.equals(old)) {
            viewNavmode3d = s;
            userprops.setProperty("viewNavmode3d", s);
            changeListeners.firePropertyChange("viewNavmode3d", old, s);
        }
    }

    private String clean2dOpts = "";

    public String getClean2dOpts() {
        return clean2dOpts;
    }

    /**
     * A null s is ignored. The value is never written to userprops, so it lives only for the
     * session and reaches others only through the event.
     */
    public synchronized void setClean2dOpts(String s) {
        if (s != null && (!s.equals(clean2dOpts))) {
            String old = clean2dOpts;
            clean2dOpts = s;
            changeListeners.firePropertyChange("clean2dOpts", old, s);
        }
    }

    private boolean cleanHOption = false;

    public boolean isCleanHOptionEnabled() {
        return cleanHOption;
    }

    /**
     * Not synchronized; the event carries autoboxed Booleans.
     */
    public void setCleanHOption(boolean b) {
        boolean old = cleanHOption;
        if (b != cleanHOption) {
            cleanHOption = b;
            userprops.put(CLEAN_H_OPTION, String.valueOf(b));
            changeListeners.firePropertyChange(CLEAN_H_OPTION, old, b);
        }
    }

    private String clean3dOpts = "S{fine}";

    public String getClean3dOpts() {
        return clean3dOpts;
    }

    /**
     * Legacy codes are rewritten before the comparison: "O0" becomes "S{fast}" and "OD" becomes
     * "S{fine}". Like clean2dOpts, the value is never written to userprops.
     */
    public synchronized void setClean3dOpts(String s) {
        if (s != null && s.equals("O0")) {
            s = "S{fast}";
        } else if (s != null && s.equals("OD")) {
            s = "S{fine}";
        }
        if (s != null && (!s.equals(clean3dOpts))) {
            String old = clean3dOpts;
            clean3dOpts = s;
            changeListeners.firePropertyChange("clean3dOpts", old, s);
        }
    }

    /**
     * Persisted under "aromatizeMethod", matching the accessor names rather than the field name.
     */
    private int aromatizeLevel = 2;

    public int getAromatizeMethod() {
        return aromatizeLevel;
    }

    public void setAromatizeMethod(int method) {
        int old = aromatizeLevel;

        if (old != method) {
            aromatizeLevel = method;
            userprops.setProperty("aromatizeMethod", Integer.toString(aromatizeLevel));
            changeListeners.firePropertyChange("aromatizeMethod", new Integer(old), new Integer(method));
        }
    }

    /**
     * Only fires an event; the value is never written to userprops, so it is not saved.
     */
    private int atomMappingLevel = 27;

    public int getAtomMappingMethod() {
        return atomMappingLevel;
    }

    public void setAtomMappingMethod(int method) {
        int old = atomMappingLevel;
        if (old != method) {
            atomMappingLevel = method;
            changeListeners.firePropertyChange("atomMappingMethod", new Integer(old), new Integer(method));
        }
    }

    private Font atomFont = MolPainterCommon.DEFAULT_BASE_FONT;

    public Font getAtomFont() {
        return atomFont;
    }

    /**
     * Only the font family is persisted, so size and style do not survive a save and load. f must
     * not be null.
     */
    public void setAtomFont(Font f) {
        Object old = atomFont;
        if (!f.equals(old)) {
            atomFont = f;
            userprops.setProperty("atomFont", GraphicsUtil.getFontFamily(f));
            changeListeners.firePropertyChange("atomFont", old, f);
        }
    }

    private double atomSize = 0.4;

    public double getAtomSize() {
        return atomSize;
    }

    /**
     * Persisted under the lowercase key "atomsize". The comparison is exact double equality, so
     * any bitwise-different value fires an event.
     */
    public void setAtomSize(double r) {
        Double old = new Double(atomSize);
        if (r != atomSize) {
            atomSize = r;
            userprops.setProperty("atomsize", String.valueOf(r));
            changeListeners.firePropertyChange("atomsize", old, new Double(r));
        }
    }

    private double bondSpacing = 0.18;

    public double getBondSpacing() {
        return bondSpacing;
    }

    public void setBondSpacing(double w) {
        Double old = new Double(bondSpacing);
        if (w != bondSpacing) {
            bondSpacing = w;
            userprops.setProperty("bondSpacing", String.valueOf(w));
            changeListeners.firePropertyChange("bondSpacing", old, new Double(w));
        }
    }

    private double wireThickness = 0.064;

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double d) {
        Double old = new Double(wireThickness);
        if (d != wireThickness) {
            wireThickness = d;
            userprops.setProperty("wireThickness", String.valueOf(d));
            changeListeners.firePropertyChange("wireThickness", old, new Double(d));
        }
    }

    private double stickThickness = 0.10;

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double d) {
        Double old = new Double(stickThickness);
        if (d != stickThickness) {
            stickThickness = d;
            userprops.setProperty("stickThickness", String.valueOf(d));
            changeListeners.firePropertyChange("stickThickness", old, new Double(d));
        }
    }

    private double ballRadius = 0.5;

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double r) {
        Double old = new Double(ballRadius);
        if (r != ballRadius) {
            ballRadius = r;
            userprops.setProperty("ballRadius", String.valueOf(r));
            changeListeners.firePropertyChange("ballRadius", old, new Double(r));
        }
    }

    /**
     * The four arrow setters below follow one pattern: exact double comparison, a String.valueOf
     * value in userprops and an event under the same key.
     */
    private double sketchArrowHeadLength = DEFAULT_SKETCH_ARROW_HEAD_LENGTH;

    public double getSketchArrowHeadLength() {
        return sketchArrowHeadLength;
    }

    public void setSketchArrowHeadLength(double d) {
        Double old = new Double(sketchArrowHeadLength);
        if (d != sketchArrowHeadLength) {
            sketchArrowHeadLength = d;
            userprops.setProperty("sketchArrowHeadLength", String.valueOf(d));
            changeListeners.firePropertyChange("sketchArrowHeadLength", old, new Double(d));
        }
    }

    private double sketchArrowHeadWidth = DEFAULT_SKETCH_ARROW_HEAD_WIDTH;

    public double getSketchArrowHeadWidth() {
        return sketchArrowHeadWidth;
    }

    public void setSketchArrowHeadWidth(double d) {
        Double old = new Double(sketchArrowHeadWidth);
        if (d != sketchArrowHeadWidth) {
            sketchArrowHeadWidth = d;
            userprops.setProperty("sketchArrowHeadWidth", String.valueOf(d));
            changeListeners.firePropertyChange("sketchArrowHeadWidth", old, new Double(d));
        }
    }

    private double sketchArrowTailLength = 0.8;

    public double getSketchArrowTailLength() {
        return sketchArrowTailLength;
    }

    public void setSketchArrowTailLength(double d) {
        Double old = new Double(sketchArrowTailLength);
        if (d != sketchArrowTailLength) {
            sketchArrowTailLength = d;
            userprops.setProperty("sketchArrowTailLength", String.valueOf(d));
            changeListeners.firePropertyChange("sketchArrowTailLength", old, new Double(d));
        }
    }

    private double sketchArrowTailWidth = 0.5;

    public double getSketchArrowTailWidth() {
        return sketchArrowTailWidth;
    }

    public void setSketchArrowTailWidth(double d) {
        Double old = new Double(sketchArrowTailWidth);
        if (d != sketchArrowTailWidth) {
            sketchArrowTailWidth = d;
            userprops.setProperty("sketchArrowTailWidth", String.valueOf(d));
            changeListeners.firePropertyChange("sketchArrowTailWidth", old, new Double(d));
        }
    }

    /**
     * Rebuilt on every access by initViewRecentFileList, so it holds no state between calls beyond
     * what userprops and the file hold.
     */
    private List<String> viewRecentFileList = null;

    /**
     * Returns a read-only view of a freshly built list, so later additions do not show up in a
     * view already obtained.
     */
    public List<String> getViewRecentFileList() {
        initViewRecentFileList();
        return Collections.unmodifiableList(viewRecentFileList);
    }

    /**
     * Keeps most-recent-first order within the size limit. With a limit of 4 and [a,b,c,d], adding
     * e drops d and gives [e,a,b,c]; adding c then gives [c,e,a,b]. The list is stored as its
     * toString form, "[c, e, a, b]", and all settings are saved at once, ignoring write errors.
     */
    public void addToViewRecentFileList(File f) {
        initViewRecentFileList();
        if (!viewRecentFileList.contains(f.getAbsolutePath())) {
            if (viewRecentFileList.size() >= getViewRecentFileListSize()) {
                viewRecentFileList.remove(viewRecentFileList.size() - 1);
            }
            viewRecentFileList.add(0, f.getAbsolutePath());
        } else {
            int index = viewRecentFileList.indexOf(f.getAbsolutePath());
            if (index != 0) {
                viewRecentFileList.add(0, viewRecentFileList.remove(index));
            }
        }

        userprops.setProperty("viewRecentFileList", viewRecentFileList.toString());
        try {
            save("Marvin parameters");
        } catch (IOException ex) {
        }
    }

    /**
     * Reads the disk copy into a scratch map and restores lastModified afterward, so this read
     * does not hide another writer's changes from checkBeforeSave. The disk value replaces the
     * in-memory one when both exist and differ; if userprops lacks the key, the list stays empty
     * even when the file has one.
     */
    private void initViewRecentFileList() {
        viewRecentFileList = new LinkedList<String>();

        String s = userprops.getProperty("viewRecentFileList");
        Properties props = new Properties();
        long loaded = lastModified;
        tryToLoad(props);
        lastModified = loaded;

        if (s != null) {
            if (props.getProperty("viewRecentFileList") != null && !s.equals(props.getProperty("viewRecentFileList"))) {
                s = props.getProperty("viewRecentFileList");
            }
            // Undoes List.toString: drops the first and last characters (the brackets), splits on
            // commas, trims each path and stops at the current size limit.
            String[] st = s.substring(1, s.length() - 1).split(",");

            for (int i = 0; i < st.length && i < getViewRecentFileListSize(); i++) {
                viewRecentFileList.add(st[i].trim());
            }
        }
    }

    /**
     * -1 means unset; the getter then consults userprops and finally the default.
     */
    private int viewRecentFileListSize = -1;

    public int getViewRecentFileListSize() {
        if (viewRecentFileListSize != -1) {
            return viewRecentFileListSize;
        }
        if (userprops.getProperty("viewRecentFileListSize") != null) {
            // A stored size is used as is, without clamping; a non-numeric value makes parseInt
            // throw NumberFormatException.
            return Integer.parseInt(userprops.getProperty("viewRecentFileListSize"));
        } else {
            return DEFAULT_VIEW_RECENT_FILE_LIST_SIZE;
        }
    }

    /**
     * Clamps into [1, 10], so 0 becomes 1 and 15 becomes 10. A list already longer than the new
     * limit is trimmed the next time it is rebuilt.
     */
    public void setViewRecentFileListSize(int size) {
        if (size < MIN_VIEW_RECENT_FILE_LIST_SIZE) {
            size = MIN_VIEW_RECENT_FILE_LIST_SIZE;
        }

        if (size > MAX_VIEW_RECENT_FILE_LIST_SIZE) {
            size = MAX_VIEW_RECENT_FILE_LIST_SIZE;
        }

        this.viewRecentFileListSize = size;
        userprops.setProperty("viewRecentFileListSize", Integer.toString(this.viewRecentFileListSize));
    }

    private List<String> sketchRecentFileList = null;

    public List<String> getSketchRecentFileList() {
        initSketchRecentFileList();
        return Collections.unmodifiableList(sketchRecentFileList);
    }

    /**
     * Same most-recent-first update as addToViewRecentFileList. Here an entry already at index 0
     * is removed and reinserted at 0, which leaves the order unchanged.
     */
    public void addToSketchRecentFileList(File f) {
        initSketchRecentFileList();
        if (!sketchRecentFileList.contains(f.getAbsolutePath())) {
            if (sketchRecentFileList.size() >= getSketchRecentFileListSize()) {
                sketchRecentFileList.remove(sketchRecentFileList.size() - 1);
            }
            sketchRecentFileList.add(0, f.getAbsolutePath());
        } else {
            int index = sketchRecentFileList.indexOf(f.getAbsolutePath());
            sketchRecentFileList.add(0, sketchRecentFileList.remove(index));
        }

        userprops.setProperty("sketchRecentFileList", sketchRecentFileList.toString());
        try {
            save("Marvin parameters");
        } catch (IOException ex) {
        }
    }

    /**
     * Mirrors initViewRecentFileList for the sketcher's key, including the restoration of
     * lastModified.
     */
    private void initSketchRecentFileList() {
        sketchRecentFileList = new LinkedList<String>();

        String s = userprops.getProperty("sketchRecentFileList");
        Properties props = new Properties();
        long loaded = lastModified;
        tryToLoad(props);
        lastModified = loaded;

        if (s != null) {
            if (props.getProperty("sketchRecentFileList") != null && !s.equals(props.getProperty("sketchRecentFileList"))) {
                s = props.getProperty("sketchRecentFileList");
            }
            String[] st = s.substring(1, s.length() - 1).split(",");

            for (int i = 0; i < st.length && i < getSketchRecentFileListSize(); i++) {
                sketchRecentFileList.add(st[i].trim());
            }
        }
    }

    private int sketchRecentFileListSize = -1;

    public int getSketchRecentFileListSize() {
        if (sketchRecentFileListSize != -1) {
            return sketchRecentFileListSize;
        }
        if (userprops.getProperty("sketchRecentFileListSize") != null) {
            return Integer.parseInt(userprops.getProperty("sketchRecentFileListSize"));
        } else {
            return DEFAULT_SKETCH_RECENT_FILE_LIST_SIZE;
        }
    }

    /**
     * Clamps into [1, 10] like setViewRecentFileListSize.
     */
    public void setSketchRecentFileListSize(int size) {
        if (size < MIN_SKETCH_RECENT_FILE_LIST_SIZE) {
            size = MIN_SKETCH_RECENT_FILE_LIST_SIZE;
        }

        if (size > MAX_SKETCH_RECENT_FILE_LIST_SIZE) {
            size = MAX_SKETCH_RECENT_FILE_LIST_SIZE;
        }

        sketchRecentFileListSize = size;
        userprops.setProperty("sketchRecentFileListSize", Integer.toString(sketchRecentFileListSize));
    }
    private String viewLoadWorkingDir = null;

    /**
     * The result depends on getLoadSaveLocation. saveLastLocation tries the field, then userprops
     * (caching the value in the field), then user.home. saveStartupLocation tries only the field,
     * then user.dir. saveCustomLocation defers to getLoadWorkingDir, which may return null. Any
     * other mode value, and a SecurityException when reading the system property, give null.
     */
    public File getViewLoadWorkingDir() {
        if ("saveLastLocation".equals(getLoadSaveLocation())) {
            if (viewLoadWorkingDir != null) {
                return new File(viewLoadWorkingDir);
            }
            if (userprops.getProperty("viewLoadWorkingDir") != null) {
                viewLoadWorkingDir = userprops.getProperty("viewLoadWorkingDir");
                return new File(viewLoadWorkingDir);
            }
            try {
                return new File(System.getProperty("user.home"));
            } catch (SecurityException ex) {
                return null;
            }
        } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
            if (viewLoadWorkingDir != null) {
                return new File(viewLoadWorkingDir);
            }
            try {
                return new File(System.getProperty("user.dir"));
            } catch (SecurityException ex) {
                return null;
            }
        } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return this.getLoadWorkingDir();
        }
        return null;
    }

    /**
     * A null s removes the stored key, so the lookup chain falls back to the home or startup
     * directory.
     */
    public void setViewLoadWorkingDir(String s) {
        viewLoadWorkingDir = s;
        if (s != null) {
            userprops.setProperty("viewLoadWorkingDir", viewLoadWorkingDir);
        } else {
            userprops.remove("viewLoadWorkingDir");
        }
    }

    private String viewSaveWorkingDir = null;

    /**
     * Same mode rules as the load directory, except that saveLastLocation falls back to the view
     * load directory instead of going straight to user.home.
     */
    public File getViewSaveWorkingDir() {
        if ("saveLastLocation".equals(getLoadSaveLocation())) {
            if (viewSaveWorkingDir != null) {
                return new File(viewSaveWorkingDir);
            }
            if (userprops.getProperty("viewSaveWorkingDir") != null) {
                viewSaveWorkingDir = userprops.getProperty("viewSaveWorkingDir");
                return new File(viewSaveWorkingDir);
            }
            return this.getViewLoadWorkingDir();
        } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
            if (viewSaveWorkingDir != null) {
                return new File(viewSaveWorkingDir);
            }
            try {
                return new File(System.getProperty("user.dir"));
            } catch (SecurityException ex) {
                return null;
            }
        } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return this.getLoadWorkingDir();
        }
        return null;
    }

    public void setViewSaveWorkingDir(String s) {
        viewSaveWorkingDir = s;
        if (s != null) {
            userprops.setProperty("viewSaveWorkingDir", viewSaveWorkingDir);
        } else {
            userprops.remove("viewSaveWorkingDir");
        }
    }
    private String sketchLoadWorkingDir = null;

    /**
     * Same resolution as getViewLoadWorkingDir, using the sketcher's field and key.
     */
    public File getSketchLoadWorkingDir() {
        if ("saveLastLocation".equals(getLoadSaveLocation())) {
            if (sketchLoadWorkingDir != null) {
                return new File(sketchLoadWorkingDir);
            }
            if (userprops.getProperty("sketchLoadWorkingDir") != null) {
                sketchLoadWorkingDir = userprops.getProperty("sketchLoadWorkingDir");
                return new File(sketchLoadWorkingDir);
            }
            try {
                return new File(System.getProperty("user.home"));
            } catch (SecurityException ex) {
                return null;
            }
        } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
            if (sketchLoadWorkingDir != null) {
                return new File(sketchLoadWorkingDir);
            }
            try {
                return new File(System.getProperty("user.dir"));
            } catch (SecurityException ex) {
                return null;
            }
        } else if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return this.getLoadWorkingDir();
        }
        return null;
    }

    public void setSketchLoadWorkingDir(String s) {
        sketchLoadWorkingDir = s;
        if (s != null) {
            userprops.setProperty("sketchLoadWorkingDir", sketchLoadWorkingDir);
        } else {
            userprops.remove("sketchLoadWorkingDir");
        }
    }
    private String sketchSaveWorkingDir = null;

    /**
     * Checks the custom mode first, but the outcome for each mode matches getViewSaveWorkingDir,
     * falling back to the sketcher's load directory.
     */
    public File getSketchSaveWorkingDir() {
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return this.getLoadWorkingDir();
        } else if ("saveLastLocation".equals(getLoadSaveLocation())) {
            if (sketchSaveWorkingDir != null) {
                return new File(sketchSaveWorkingDir);
            }
            if (userprops.getProperty("sketchSaveWorkingDir") != null) {
                sketchSaveWorkingDir = userprops.getProperty("sketchSaveWorkingDir");
                return new File(sketchSaveWorkingDir);
            }
            return this.getSketchLoadWorkingDir();
        } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
            if (sketchSaveWorkingDir != null) {
                return new File(sketchSaveWorkingDir);
            }
            try {
                return new File(System.getProperty("user.dir"));
            } catch (SecurityException ex) {
                return null;
            }
        }
        return null;
    }

    public void setSketchSaveWorkingDir(String s) {
        sketchSaveWorkingDir = s;
        if (s != null) {
            userprops.setProperty("sketchSaveWorkingDir", sketchSaveWorkingDir);
        } else {
            userprops.remove("sketchSaveWorkingDir");
        }
    }
    private String loadSaveLocation = null;

    /**
     * Valid modes are saveLastLocation, saveCustomLocation and saveStartupLocation. An unknown
     * stored value is overwritten in userprops with saveLastLocation, and saveLastLocation is
     * returned; with nothing stored, saveLastLocation is returned without writing anything.
     */
    public String getLoadSaveLocation() {
        if (loadSaveLocation != null) {
            return loadSaveLocation;
        }
        if (userprops.getProperty("loadSaveLocation") != null) {
            loadSaveLocation = userprops.getProperty("loadSaveLocation");
            if (loadSaveLocation.equals("saveLastLocation") || loadSaveLocation.equals("saveCustomLocation") || loadSaveLocation.equals("saveStartupLocation")) {
                return loadSaveLocation;
            } else {
                userprops.setProperty("loadSaveLocation", "saveLastLocation");
            }
        }
        return "saveLastLocation";
    }

    /**
     * No validation is done; the field is returned as is by later getLoadSaveLocation calls, and a
     * value outside the three modes makes the directory getters return null.
     */
    public void setLoadSaveLocation(String s) {
        loadSaveLocation = s;
        if (loadSaveLocation != null) {
            userprops.setProperty("loadSaveLocation", loadSaveLocation);
        } else {
            userprops.remove("loadSaveLocation");
        }
    }
    private String loadWorkingDir = null;

    /**
     * Only consulted in custom mode; in every other mode it returns null regardless of what is
     * stored.
     */
    public File getLoadWorkingDir() {
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            if (loadWorkingDir != null) {
                return new File(loadWorkingDir);
            }
            if (userprops.getProperty("loadWorkingDir") != null) {
                loadWorkingDir = userprops.getProperty("loadWorkingDir");
                return new File(loadWorkingDir);
            }
        }
        return null;
    }

    /**
     * Silently ignored unless the mode is already saveCustomLocation, so setLoadSaveLocation must
     * be called first.
     */
    public void setLoadWorkingDir(String s) {
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            loadWorkingDir = s;
            if (loadWorkingDir != null) {
                userprops.setProperty("loadWorkingDir", loadWorkingDir);
            } else {
                userprops.remove("loadWorkingDir");
            }
        }
    }
    private boolean saveLoadZoomFactorToMRV = false;

    public void setSaveLoadZoomFactorToMRV(boolean b) {
        this.saveLoadZoomFactorToMRV = b;
        userprops.setProperty("saveLoadZoomFactorToMRV", Boolean.toString(saveLoadZoomFactorToMRV));
    }

    /**
     * Rereads userprops only while the field is false; the string test ignores case, so "TRUE"
     * counts. Once true, it stays true until the setter is called.
     */
    public boolean getSaveLoadZoomFactorToMRV() {
        if (!saveLoadZoomFactorToMRV) {
            String s = (String) userprops.get("saveLoadZoomFactorToMRV");
            saveLoadZoomFactorToMRV = s != null && s.equalsIgnoreCase("true");
        }
        return saveLoadZoomFactorToMRV;
    }

    /**
     * Starts from a copy of userprops and overwrites it with the current field values, so defaults
     * of never-set fields appear too. Reading copyOpts can fire an event, and building the
     * recent-file lists reads the dotfile. Unset list sizes are written as "-1", and the two
     * location keys only when non-null.
     */
    private Properties getAllProperties() {
        Properties p = (Properties) userprops.clone();

        p.setProperty("sketchColorScheme", sketchColorScheme);
        p.setProperty("viewColorScheme", viewColorScheme);
        p.setProperty("sketchMolbg2d", ColorParser.toString(sketchMolbg2d));
        p.setProperty("sketchMolbg3d", ColorParser.toString(sketchMolbg3d));
        p.setProperty("viewMolbg2d", ColorParser.toString(viewMolbg2d));
        p.setProperty("viewMolbg3d", ColorParser.toString(viewMolbg3d));
        p.setProperty("bondDraggedAlong", String.valueOf(sketchBondDraggedAlong));
        p.setProperty("valenceErrorVisible", String.valueOf(sketchValenceErrorVisible));
        p.setProperty("reactionErrorVisible", String.valueOf(sketchReactionErrorVisible));

        p.setProperty("sketchImplicitH", sketchImplicitH);
        p.setProperty("viewImplicitH", viewImplicitH);
        p.setProperty("viewExplicitH", viewExplicitH ? "on" : "off");
        p.setProperty("viewAnyBond", viewAnyBond);
        p.setProperty("valenceErrorVisibleInView", String.valueOf(viewValenceErrorVisible));
        p.setProperty("downWedge", downWedge);

        p.setProperty("sketchRendering2d", sketchRendering2d);
        p.setProperty("sketchRendering3d", sketchRendering3d);
        p.setProperty("viewRendering2d", viewRendering2d);
        p.setProperty("viewRendering3d", viewRendering3d);

        p.setProperty("atomFont", GraphicsUtil.getFontFamily(atomFont));
        p.setProperty("atomsize", String.valueOf(atomSize));
        p.setProperty("bondSpacing", String.valueOf(bondSpacing));
        p.setProperty("wireThickness", String.valueOf(wireThickness));
        p.setProperty("stickThickness", String.valueOf(stickThickness));
        p.setProperty("ballRadius", String.valueOf(ballRadius));

        p.setProperty("copyAsFormat", getCopyAsFormat());
        p.setProperty("copyOpts", getCopyOpts());
        p.setProperty("defaultSaveFormat", defaultSaveFormat);
        p.setProperty("viewRecentFileList", getViewRecentFileList().toString());
        p.setProperty("sketchRecentFileList", getSketchRecentFileList().toString());

        if (loadSaveLocation != null) {
            p.setProperty("loadSaveLocation", loadSaveLocation);
        }
        if (loadWorkingDir != null) {
            p.setProperty("loadWorkingDir", loadWorkingDir);
        }

        p.setProperty("viewRecentFileListSize", Integer.toString(viewRecentFileListSize));
        p.setProperty("sketchRecentFileListSize", Integer.toString(sketchRecentFileListSize));
        p.setProperty("saveLoadZoomFactorToMRV", Boolean.toString(saveLoadZoomFactorToMRV));
        p.setProperty("viewCarbonVisibility", viewCarbonVisibility);
        p.setProperty("sketchCarbonVisibility", sketchCarbonVisibility);
        return p;
    }

    /**
     * Timestamp of the dotfile as of the last load or save; checkBeforeSave compares it with the
     * file's current one to detect outside changes.
     */
    private long lastModified = 0L;

    /**
     * Returns true when a save should go ahead and false when nothing differs or the file cannot
     * be accessed; p receives the disk contents. For example: loaded at time 1000, the file is
     * rewritten to atomsize 0.5 at 2000, and memory holds 0.4. The sizes differ, so overwrite is
     * true; the times differ, so "atomsize" is added to changed.
     */
    public boolean checkBeforeSave(Properties p, Vector<String> changed) {
        long t = DotfileUtil.lastModified("marvin.properties");
        try {
            InputStream is = DotfileUtil.open("marvin.properties");
            p.load(is);
        } catch (IOException ex) {
            // A missing or unreadable file counts as nothing to conflict with, so saving may
            // proceed.
            return true; // no previous settings were there
        } catch (SecurityException sex) {
            return false; // no access -> no save
        }

        if (p == null) {
            return true;
        }

        boolean overwrite = false;
        Properties my = getAllProperties();
        // some properties have been changed? (memory is newer then p)
        Enumeration<?> en = my.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            String v1 = my.getProperty(key);
            String v2 = p.getProperty(key);
            // Any in-memory key that is absent on disk or holds a different value is enough to
            // require a save.
            if (v2 == null || (!v1.equals(v2))) {
                overwrite = true;
                break;
            }
        }
        if (overwrite) { // was the file modified since the last load or save?
            if (t != lastModified) { // if yes, find out what changes have been done
                // Only keys present on disk are examined, so keys that exist only in memory never
                // appear in changed.
                en = p.keys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();

                    if (Arrays.asList(WITHOUT_CHECK_OVERWRITEABLE_PROPS).contains(key)) {
                        continue;
                    }

                    String v1 = my.getProperty(key);
                    String v2 = p.getProperty(key);
                    if (v1 == null || !v1.equals(v2)) {
                        addPropertyNameInOrder(changed, key);
                    }
                }
            }
            return true;
        }
        // same properties...
        return false;
    }

    /**
     * Insertion by bundle order: key goes before the first element with a higher position. With
     * a=0, b=1, c=2 and v=[a,c], adding b gives [a,b,c]. Unknown keys get MAX_VALUE and append in
     * arrival order.
     */
    private static void addPropertyNameInOrder(Vector<String> v, String key) {
        Integer order = propertyOrder.get(key);
        int o = order == null ? Integer.MAX_VALUE : order.intValue();
        for (int i = 0; i < v.size(); i++) {
            order = propertyOrder.get(v.elementAt(i));
            int oi = order == null ? Integer.MAX_VALUE : order.intValue();
            if (o < oi) {
                v.insertElementAt(key, i);
                return;
            }
        }
        v.addElement(key);
    }

    /**
     * Tries "key.val" first, then "key", and finally returns key itself. For example,
     * ("downWedge", "mdl") looks up "downWedge.mdl" before "downWedge".
     */
    public static String getDescription(String key, String val) {
        String s = null;
        if (val != null) {
            try {
                s = resources.getString(key + "." + val);
            } catch (MissingResourceException ex) {
            }
        }
        if (s == null) {
            try {
                s = resources.getString(key);
            } catch (MissingResourceException ex) {
            }
        }
        return s != null ? s : key;
    }

    /**
     * Writes only saveGUIProperties; readGUIProperties is left as it was.
     */
    public void setSaveGUIPropertiesInMRV(boolean flag) {
        String propStr = flag ? "true" : "false";
        userprops.setProperty("saveGUIProperties", propStr);
    }

    /**
     * True if either saveGUIProperties or readGUIProperties is exactly "true". A missing key is
     * written back as "false", so this getter can change userprops.
     */
    public boolean getSaveGUIPropertiesInMRV() {
        String propStr = (String) userprops.get("saveGUIProperties");
        String propStr2 = (String) userprops.get("readGUIProperties");

        if (propStr == null) {
            propStr = "false";
            userprops.setProperty("saveGUIProperties", propStr);
        }
        if (propStr2 == null) {
            propStr2 = "false";
            userprops.setProperty("readGUIProperties", propStr2);
        }

        return propStr.equals("true") || propStr2.equals("true");
    }

    /**
     * Same as {@link #getSaveGUIPropertiesInMRV()}.
     */
    public boolean getReadGUIPropertiesFromMRV() {
        return getSaveGUIPropertiesInMRV();
    }

    /**
     * Routes to the saveGUIProperties key, so reading and saving share one switch here.
     */
    public void setReadGUIPropertiesFromMRV(boolean flag) {
        setSaveGUIPropertiesInMRV(flag);
    }

    /**
     * Keys that are never persisted: they are removed after every load and from every copy that is
     * saved.
     */
    private static String[] transientProperties = {"customizationEnabled", "menuconfig", "shortcuts", "lazyMenus",
        "chiralitySupport", "imageScale", "setColorScheme", "noAntialias",
        "atomMappingVisible", "atomNumbersVisible", "lonePairsVisible", "noAtomSymbols3D", "EZVisible", "dimension", "isSketcher"
    };

    private static void removeTransientProperties(Properties p) {
        for (int i = 0; i < transientProperties.length; i++) {
            p.remove(transientProperties[i]);
        }
    }

    private String viewCarbonVisibility = "inChain";

    public String getViewCarbonVisibility() {
        return viewCarbonVisibility;
    }

    /**
     * Stores the canonical name from CARBON_VIS_STYLES, indexed by the carbon-visibility flags
     * shifted down by CARBON_VIS_OFFSET. As with the any-bond setters, the check compares the raw
     * v, and no event is fired.
     */
    public synchronized void setViewCarbonVisibility(String v) {
        String old = viewCarbonVisibility;
        if (!old.equals(v)) {
            int i = MolPainterCommon.getCarbonVisibilityFlagsOf(v) >> CARBON_VIS_OFFSET;
            String s = CARBON_VIS_STYLES[i];
            viewCarbonVisibility = s;
            userprops.setProperty("viewCarbonVisibility", s);
        }
    }

    private String sketchCarbonVisibility = "inChain";

    public String getSketchCarbonVisibility() {
        return sketchCarbonVisibility;
    }

    /**
     * Same normalization through CARBON_VIS_STYLES, for the sketcher's key.
     */
    public synchronized void setSketchCarbonVisibility(String v) {
        String old = sketchCarbonVisibility;
        if (!old.equals(v)) {
            int i = MolPainterCommon.getCarbonVisibilityFlagsOf(v) >> CARBON_VIS_OFFSET;
            String s = CARBON_VIS_STYLES[i];
            sketchCarbonVisibility = s;
            userprops.setProperty("sketchCarbonVisibility", s);
        }
    }
}
