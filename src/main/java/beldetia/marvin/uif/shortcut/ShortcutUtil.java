/*
 * Converts between Swing KeyStroke objects and a space-separated text form such as "control shift
 * S", in which leading tokens name modifiers and the last token names a key. Key names come from
 * two static maps, code to name and name to code, filled lazily on first use by the synchronized
 * getters: normally by reflecting over the public static final int VK_ fields of KeyEvent and
 * stripping the prefix, or from a fixed table of constants when reflection is refused. stringToKey
 * turns tokens into modifier bits and a key code through those maps; keyToString writes modifier
 * names back in a fixed order followed by the key name.
 */
package beldetia.marvin.uif.shortcut;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * Utilities for converting {@link KeyStroke}s
 * from/to String.
 */
public class ShortcutUtil {

    /** Name for SHIFT modifier */
    public static final String SHIFT_MODIFIER = "shift";

    /** Name for ALT modifier */
    public static final String ALT_MODIFIER = "alt";

    /** Name for META modifier */
    public static final String META_MODIFIER = "meta";

    /** Name for CONTROL modifier */
    public static final String CONTROL_MODIFIER = "control";

    /** Name for SHORTCUT ("menu shortcut") modifier */
    public static final String SHORTCUT_MODIFIER = "shortcut";

    /** Mapping from key codes to their names */
    private static Map codeToName;

    /** Mapping from key names to their codes */
    private static Map nameToCode;

    /** No instance of this class is needed */
    private ShortcutUtil() {
    }

    /**
     * Lazily creates the properties maps from <code>VK_</code>
     * constants in {@link KeyEvent}.
     */
    private static synchronized void initKeyMaps() {

        // New maps are assigned before they are filled; both getters and this method are static
        // synchronized on the class, so no other thread reads the maps until filling finishes.
        codeToName = new HashMap();
        nameToCode = new HashMap();

        try {

            // getFields returns only public fields, inherited ones included; initKeyMapsFromFields
            // then keeps just the VK_ int constants.
            initKeyMapsFromFields(KeyEvent.class.getFields());

        } catch (SecurityException e) {
            // Reflection refused: the fallback clears both maps and fills them from the fixed
            // table instead.
            initKeyMapsFromConstants();
        }
    }
    
    /**
     * Fallback used when the fields of {@link KeyEvent} can't be read.
     */
    static void initKeyMapsFromConstants() {
        
        // The maps are cleared, not created, so this must run after initKeyMaps has assigned them;
        // called earlier, clear would throw NullPointerException.
        codeToName.clear();
        nameToCode.clear();

        // Each name is its VK_ constant without the prefix, so for every key listed here
        // stringToKey accepts the same spelling on either fill path.
        addKeyCode("0", KeyEvent.VK_0);
        addKeyCode("1", KeyEvent.VK_1);
        addKeyCode("2", KeyEvent.VK_2);
        addKeyCode("3", KeyEvent.VK_3);
        addKeyCode("4", KeyEvent.VK_4);
        addKeyCode("5", KeyEvent.VK_5);
        addKeyCode("6", KeyEvent.VK_6);
        addKeyCode("7", KeyEvent.VK_7);
        addKeyCode("8", KeyEvent.VK_8);
        addKeyCode("9", KeyEvent.VK_9);
        addKeyCode("A", KeyEvent.VK_A);
        addKeyCode("ACCEPT", KeyEvent.VK_ACCEPT);
        addKeyCode("ADD", KeyEvent.VK_ADD);
        addKeyCode("AGAIN", KeyEvent.VK_AGAIN);
        addKeyCode("ALL_CANDIDATES", KeyEvent.VK_ALL_CANDIDATES);
        addKeyCode("ALPHANUMERIC", KeyEvent.VK_ALPHANUMERIC);
        addKeyCode("ALT", KeyEvent.VK_ALT);
        addKeyCode("ALT_GRAPH", KeyEvent.VK_ALT_GRAPH);
        addKeyCode("AMPERSAND", KeyEvent.VK_AMPERSAND);
        addKeyCode("ASTERISK", KeyEvent.VK_ASTERISK);
        addKeyCode("AT", KeyEvent.VK_AT);
        addKeyCode("B", KeyEvent.VK_B);
        addKeyCode("BACK_QUOTE", KeyEvent.VK_BACK_QUOTE);
        addKeyCode("BACK_SLASH", KeyEvent.VK_BACK_SLASH);
        addKeyCode("BACK_SPACE", KeyEvent.VK_BACK_SPACE);
        addKeyCode("BRACELEFT", KeyEvent.VK_BRACELEFT);
        addKeyCode("BRACERIGHT", KeyEvent.VK_BRACERIGHT);
        addKeyCode("C", KeyEvent.VK_C);
        addKeyCode("CANCEL", KeyEvent.VK_CANCEL);
        addKeyCode("CAPS_LOCK", KeyEvent.VK_CAPS_LOCK);
        addKeyCode("CIRCUMFLEX", KeyEvent.VK_CIRCUMFLEX);
        addKeyCode("CLEAR", KeyEvent.VK_CLEAR);
        addKeyCode("CLOSE_BRACKET", KeyEvent.VK_CLOSE_BRACKET);
        addKeyCode("CODE_INPUT", KeyEvent.VK_CODE_INPUT);
        addKeyCode("COLON", KeyEvent.VK_COLON);
        addKeyCode("COMMA", KeyEvent.VK_COMMA);
        addKeyCode("COMPOSE", KeyEvent.VK_COMPOSE);
        addKeyCode("CONTROL", KeyEvent.VK_CONTROL);
        addKeyCode("CONVERT", KeyEvent.VK_CONVERT);
        addKeyCode("COPY", KeyEvent.VK_COPY);
        addKeyCode("CUT", KeyEvent.VK_CUT);
        addKeyCode("D", KeyEvent.VK_D);
        addKeyCode("DEAD_ABOVEDOT", KeyEvent.VK_DEAD_ABOVEDOT);
        addKeyCode("DEAD_ABOVERING", KeyEvent.VK_DEAD_ABOVERING);
        addKeyCode("DEAD_ACUTE", KeyEvent.VK_DEAD_ACUTE);
        addKeyCode("DEAD_BREVE", KeyEvent.VK_DEAD_BREVE);
        addKeyCode("DEAD_CARON", KeyEvent.VK_DEAD_CARON);
        addKeyCode("DEAD_CEDILLA", KeyEvent.VK_DEAD_CEDILLA);
        addKeyCode("DEAD_CIRCUMFLEX", KeyEvent.VK_DEAD_CIRCUMFLEX);
        addKeyCode("DEAD_DIAERESIS", KeyEvent.VK_DEAD_DIAERESIS);
        addKeyCode("DEAD_DOUBLEACUTE", KeyEvent.VK_DEAD_DOUBLEACUTE);
        addKeyCode("DEAD_GRAVE", KeyEvent.VK_DEAD_GRAVE);
        addKeyCode("DEAD_IOTA", KeyEvent.VK_DEAD_IOTA);
        addKeyCode("DEAD_MACRON", KeyEvent.VK_DEAD_MACRON);
        addKeyCode("DEAD_OGONEK", KeyEvent.VK_DEAD_OGONEK);
        addKeyCode("DEAD_SEMIVOICED_SOUND", KeyEvent.VK_DEAD_SEMIVOICED_SOUND);
        addKeyCode("DEAD_TILDE", KeyEvent.VK_DEAD_TILDE);
        addKeyCode("DEAD_VOICED_SOUND", KeyEvent.VK_DEAD_VOICED_SOUND);
        addKeyCode("DECIMAL", KeyEvent.VK_DECIMAL);
        addKeyCode("DELETE", KeyEvent.VK_DELETE);
        addKeyCode("DIVIDE", KeyEvent.VK_DIVIDE);
        addKeyCode("DOLLAR", KeyEvent.VK_DOLLAR);
        addKeyCode("DOWN", KeyEvent.VK_DOWN);
        addKeyCode("E", KeyEvent.VK_E);
        addKeyCode("END", KeyEvent.VK_END);
        addKeyCode("ENTER", KeyEvent.VK_ENTER);
        addKeyCode("EQUALS", KeyEvent.VK_EQUALS);
        addKeyCode("ESCAPE", KeyEvent.VK_ESCAPE);
        addKeyCode("EURO_SIGN", KeyEvent.VK_EURO_SIGN);
        addKeyCode("EXCLAMATION_MARK", KeyEvent.VK_EXCLAMATION_MARK);
        addKeyCode("F", KeyEvent.VK_F);
        addKeyCode("F1", KeyEvent.VK_F1);
        addKeyCode("F10", KeyEvent.VK_F10);
        addKeyCode("F11", KeyEvent.VK_F11);
        addKeyCode("F12", KeyEvent.VK_F12);
        addKeyCode("F13", KeyEvent.VK_F13);
        addKeyCode("F14", KeyEvent.VK_F14);
        addKeyCode("F15", KeyEvent.VK_F15);
        addKeyCode("F16", KeyEvent.VK_F16);
        addKeyCode("F17", KeyEvent.VK_F17);
        addKeyCode("F18", KeyEvent.VK_F18);
        addKeyCode("F19", KeyEvent.VK_F19);
        addKeyCode("F2", KeyEvent.VK_F2);
        addKeyCode("F20", KeyEvent.VK_F20);
        addKeyCode("F21", KeyEvent.VK_F21);
        addKeyCode("F22", KeyEvent.VK_F22);
        addKeyCode("F23", KeyEvent.VK_F23);
        addKeyCode("F24", KeyEvent.VK_F24);
        addKeyCode("F3", KeyEvent.VK_F3);
        addKeyCode("F4", KeyEvent.VK_F4);
        addKeyCode("F5", KeyEvent.VK_F5);
        addKeyCode("F6", KeyEvent.VK_F6);
        addKeyCode("F7", KeyEvent.VK_F7);
        addKeyCode("F8", KeyEvent.VK_F8);
        addKeyCode("F9", KeyEvent.VK_F9);
        addKeyCode("FINAL", KeyEvent.VK_FINAL);
        addKeyCode("FIND", KeyEvent.VK_FIND);
        addKeyCode("FULL_WIDTH", KeyEvent.VK_FULL_WIDTH);
        addKeyCode("G", KeyEvent.VK_G);
        addKeyCode("GREATER", KeyEvent.VK_GREATER);
        addKeyCode("H", KeyEvent.VK_H);
        addKeyCode("HALF_WIDTH", KeyEvent.VK_HALF_WIDTH);
        addKeyCode("HELP", KeyEvent.VK_HELP);
        addKeyCode("HIRAGANA", KeyEvent.VK_HIRAGANA);
        addKeyCode("HOME", KeyEvent.VK_HOME);
        addKeyCode("I", KeyEvent.VK_I);
        addKeyCode("INPUT_METHOD_ON_OFF", KeyEvent.VK_INPUT_METHOD_ON_OFF);
        addKeyCode("INSERT", KeyEvent.VK_INSERT);
        addKeyCode("INVERTED_EXCLAMATION_MARK", KeyEvent.VK_INVERTED_EXCLAMATION_MARK);
        addKeyCode("J", KeyEvent.VK_J);
        addKeyCode("JAPANESE_HIRAGANA", KeyEvent.VK_JAPANESE_HIRAGANA);
        addKeyCode("JAPANESE_KATAKANA", KeyEvent.VK_JAPANESE_KATAKANA);
        addKeyCode("JAPANESE_ROMAN", KeyEvent.VK_JAPANESE_ROMAN);
        addKeyCode("K", KeyEvent.VK_K);
        addKeyCode("KANA", KeyEvent.VK_KANA);
        addKeyCode("KANA_LOCK", KeyEvent.VK_KANA_LOCK);
        addKeyCode("KANJI", KeyEvent.VK_KANJI);
        addKeyCode("KATAKANA", KeyEvent.VK_KATAKANA);
        addKeyCode("KP_DOWN", KeyEvent.VK_KP_DOWN);
        addKeyCode("KP_LEFT", KeyEvent.VK_KP_LEFT);
        addKeyCode("KP_RIGHT", KeyEvent.VK_KP_RIGHT);
        addKeyCode("KP_UP", KeyEvent.VK_KP_UP);
        addKeyCode("L", KeyEvent.VK_L);
        addKeyCode("LEFT", KeyEvent.VK_LEFT);
        addKeyCode("LEFT_PARENTHESIS", KeyEvent.VK_LEFT_PARENTHESIS);
        addKeyCode("LESS", KeyEvent.VK_LESS);
        addKeyCode("M", KeyEvent.VK_M);
        addKeyCode("META", KeyEvent.VK_META);
        addKeyCode("MINUS", KeyEvent.VK_MINUS);
        addKeyCode("MODECHANGE", KeyEvent.VK_MODECHANGE);
        addKeyCode("MULTIPLY", KeyEvent.VK_MULTIPLY);
        addKeyCode("N", KeyEvent.VK_N);
        addKeyCode("NONCONVERT", KeyEvent.VK_NONCONVERT);
        addKeyCode("NUM_LOCK", KeyEvent.VK_NUM_LOCK);
        addKeyCode("NUMBER_SIGN", KeyEvent.VK_NUMBER_SIGN);
        addKeyCode("NUMPAD0", KeyEvent.VK_NUMPAD0);
        addKeyCode("NUMPAD1", KeyEvent.VK_NUMPAD1);
        addKeyCode("NUMPAD2", KeyEvent.VK_NUMPAD2);
        addKeyCode("NUMPAD3", KeyEvent.VK_NUMPAD3);
        addKeyCode("NUMPAD4", KeyEvent.VK_NUMPAD4);
        addKeyCode("NUMPAD5", KeyEvent.VK_NUMPAD5);
        addKeyCode("NUMPAD6", KeyEvent.VK_NUMPAD6);
        addKeyCode("NUMPAD7", KeyEvent.VK_NUMPAD7);
        addKeyCode("NUMPAD8", KeyEvent.VK_NUMPAD8);
        addKeyCode("NUMPAD9", KeyEvent.VK_NUMPAD9);
        addKeyCode("O", KeyEvent.VK_O);
        addKeyCode("OPEN_BRACKET", KeyEvent.VK_OPEN_BRACKET);
        addKeyCode("P", KeyEvent.VK_P);
        addKeyCode("PAGE_DOWN", KeyEvent.VK_PAGE_DOWN);
        addKeyCode("PAGE_UP", KeyEvent.VK_PAGE_UP);
        addKeyCode("PASTE", KeyEvent.VK_PASTE);
        addKeyCode("PAUSE", KeyEvent.VK_PAUSE);
        addKeyCode("PERIOD", KeyEvent.VK_PERIOD);
        addKeyCode("PLUS", KeyEvent.VK_PLUS);
        addKeyCode("PREVIOUS_CANDIDATE", KeyEvent.VK_PREVIOUS_CANDIDATE);
        addKeyCode("PRINTSCREEN", KeyEvent.VK_PRINTSCREEN);
        addKeyCode("PROPS", KeyEvent.VK_PROPS);
        addKeyCode("Q", KeyEvent.VK_Q);
        addKeyCode("QUOTE", KeyEvent.VK_QUOTE);
        addKeyCode("QUOTEDBL", KeyEvent.VK_QUOTEDBL);
        addKeyCode("R", KeyEvent.VK_R);
        addKeyCode("RIGHT", KeyEvent.VK_RIGHT);
        addKeyCode("RIGHT_PARENTHESIS", KeyEvent.VK_RIGHT_PARENTHESIS);
        addKeyCode("ROMAN_CHARACTERS", KeyEvent.VK_ROMAN_CHARACTERS);
        addKeyCode("S", KeyEvent.VK_S);
        addKeyCode("SCROLL_LOCK", KeyEvent.VK_SCROLL_LOCK);
        addKeyCode("SEMICOLON", KeyEvent.VK_SEMICOLON);
        // VK_SEPARATER and VK_SEPARATOR share one code, so nameToCode accepts both spellings while
        // codeToName keeps SEPARATOR, the later of the two puts.
        addKeyCode("SEPARATER", KeyEvent.VK_SEPARATER);
        addKeyCode("SEPARATOR", KeyEvent.VK_SEPARATOR);
        addKeyCode("SHIFT", KeyEvent.VK_SHIFT);
        addKeyCode("SLASH", KeyEvent.VK_SLASH);
        addKeyCode("SPACE", KeyEvent.VK_SPACE);
        addKeyCode("STOP", KeyEvent.VK_STOP);
        addKeyCode("SUBTRACT", KeyEvent.VK_SUBTRACT);
        addKeyCode("T", KeyEvent.VK_T);
        addKeyCode("TAB", KeyEvent.VK_TAB);
        addKeyCode("U", KeyEvent.VK_U);
        // Because this name is in the table, a stroke whose key code is VK_UNDEFINED prints as
        // UNDEFINED in keyToString rather than through the key-character fallback.
        addKeyCode("UNDEFINED", KeyEvent.VK_UNDEFINED);
        addKeyCode("UNDERSCORE", KeyEvent.VK_UNDERSCORE);
        addKeyCode("UNDO", KeyEvent.VK_UNDO);
        addKeyCode("UP", KeyEvent.VK_UP);
        addKeyCode("V", KeyEvent.VK_V);
        addKeyCode("W", KeyEvent.VK_W);
        addKeyCode("X", KeyEvent.VK_X);
        addKeyCode("Y", KeyEvent.VK_Y);
        addKeyCode("Z", KeyEvent.VK_Z);
    }

    /**
     * Adds one entry per matching field; when two fields share a code, codeToName keeps whichever
     * the array lists last, and getFields promises no particular order.
     */
    private static void initKeyMapsFromFields(final Field[] fields) {

        // Compared with == below, so a field carrying any extra modifier bit is skipped, not only
        // one lacking these three.
        final int expected_modifiers = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;

        for (int ii = 0; ii < fields.length; ii++) {
            try {
                if (fields[ii].getModifiers() == expected_modifiers && fields[ii].getType() == int.class
                    && fields[ii].getName().startsWith("VK_")) {
                    // substring(3) strips the VK_ prefix, so VK_ENTER becomes ENTER; getInt on a
                    // static field ignores its object argument.
                    addKeyCode(fields[ii].getName().substring(3), fields[ii].getInt(KeyEvent.class));
                }
            } catch (IllegalAccessException e) {
                // A failure on one field is reported and the loop goes on, so the maps may lack
                // that key but still hold the others.
                System.err.println("Failed to build key cache");
            }

        }
    }

    /**
     * Writes both directions together so the maps stay in step; a repeated name or code overwrites
     * the earlier entry in the matching map.
     */
    private static void addKeyCode(final String name, final int keyCode) {
        Integer key = new Integer(keyCode);
        codeToName.put(key, name);
        nameToCode.put(name, key);
    }

    /**
     * Builds both maps on the first call of either getter; later calls return the same map
     * objects, which callers here only read.
     */
    private static synchronized Map getCodeToNameMap() {
        if (codeToName == null) {
            initKeyMaps();
        }

        return codeToName;
    }

    /**
     * Same lazy check on the same class lock, so whichever getter runs first builds both maps.
     */
    private static synchronized Map getNameToCodeMap() {
        if (nameToCode == null) {
            initKeyMaps();
        }

        return nameToCode;
    }

    /**
     * Creates a {@link KeyStroke} instance from its string form.
     * String form is space separated list of tokens:
     * <ul><li><code>alt</code> for the ALT modifier</li>
     * <li><code>control</code> for CONTROL modifier</li>
     * <li><code>shift</code> for SHIFT modifier</li>
     * <li><code>meta</code> for META modifier</li>
     * <li><code>shortcut</code> for menu shortcut modifier</li>
     * <li><em>string</em> for key represented by its name (constants in
     * KeyEvent with <code>VK_</code> prefix)</li>
     * </ul>
     * @param text input string
     * @return a {@link KeyStroke} instance or <code>null</code>,
     * if string form can't be parsed
     */
    public static KeyStroke stringToKey(final String text) {

        if (text == null) {
            return null;
        }

        // Splits on single spaces: "control  S" gives control, an empty token and S, and the empty
        // token matches no modifier and is skipped. Trailing spaces are dropped by split; leading
        // ones leave an empty first token.
        String[] segments = text.split(" ");

        // Only text made of spaces alone, such as three spaces, gives an empty array; an empty
        // string gives one empty token, which then fails the key lookup and also yields null.
        if (segments.length == 0) {
            return null;
        }

        int modifiers = getModifiers(segments);
        // Modifiers come from every token but the last; the last is upper-cased, so "control s"
        // looks up S and resolves to VK_S.
        Integer keyCode = (Integer) getNameToCodeMap().get(segments[segments.length - 1].toUpperCase());

        // An unknown key name fails the whole string, even when every modifier token parsed.
        if (keyCode == null) {
            return null;
        }
        
        // getKeyStroke with a code and modifiers gives a key-pressed stroke; since modifier bits
        // are ORed, "shift control S" and "control shift S" give the same stroke.
        return KeyStroke.getKeyStroke(keyCode.intValue(), modifiers);
    }

    /**
     * Returns string representation of a {@link KeyStroke},
     * suitable for user presentation.
     * @return string representation of <code>key</code>
     */
    public static String keyToString(final KeyStroke key) {

        if (key == null) {
            return null;
        }

        StringBuffer result = new StringBuffer();

        // addModifiers reports whether it wrote anything, so the separating space appears only
        // when a modifier precedes the key: CTRL and SHIFT with VK_S give "control shift S", while
        // a bare VK_F5 gives "F5".
        if (addModifiers(result, key.getModifiers())) {
            result.append(' ');
        }

        // Codes missing from the map fall back to the stroke's key character instead of a name.
        String keyName = (String) getCodeToNameMap().get(new Integer(key.getKeyCode()));

        if (keyName != null) {
            result.append(keyName);
        } else {
            result.append(key.getKeyChar());
        }

        return result.toString();
    }

    /**
     * ORs the extended down-mask bit for each recognised token, matched without regard to case;
     * unrecognised tokens are skipped silently, and a repeated token sets the same bit again with
     * no effect.
     */
    private static int getModifiers(final String[] segments) {

        int modifier = 0;

        // Stops before the last token, which stringToKey reads as the key, so "shift" alone parses
        // as the key SHIFT with no modifiers.
        for (int ii = 0; ii < segments.length - 1; ii++) {

            if (segments[ii].equalsIgnoreCase(SHIFT_MODIFIER)) {
                modifier |= InputEvent.SHIFT_DOWN_MASK;
            } else if (segments[ii].equalsIgnoreCase(CONTROL_MODIFIER)) {
                modifier |= InputEvent.CTRL_DOWN_MASK;
            } else if (segments[ii].equalsIgnoreCase(ALT_MODIFIER)) {
                modifier |= InputEvent.ALT_DOWN_MASK;
            } else if (segments[ii].equalsIgnoreCase(META_MODIFIER)) {
                modifier |= InputEvent.META_DOWN_MASK;
            } else if (segments[ii].equalsIgnoreCase(SHORTCUT_MODIFIER)) {
                // The mask is read from the default Toolkit at parse time, so "shortcut" becomes
                // the platform's menu accelerator modifier; in a headless environment this call
                // throws HeadlessException.
                modifier |= Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            }
        }

        return modifier;
    }

    /**
     * Writes names in the fixed order control, alt, meta, shift, whatever order they were parsed
     * in; only these four bits are tested, so the word shortcut is never written back.
     */
    private static boolean addModifiers(final StringBuffer result, final int modifiers) {
        // The starting length shows whether anything was appended, and still works when result
        // already holds text.
        int length = result.length();        
        
        if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
            result.append(CONTROL_MODIFIER);
            result.append(' ');
        }
        if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0) {
            result.append(ALT_MODIFIER);
            result.append(' ');
        }

        if ((modifiers & InputEvent.META_DOWN_MASK) != 0) {
            result.append(META_MODIFIER);
            result.append(' ');            
        }

        if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0) {
            result.append(SHIFT_MODIFIER);
            result.append(' ');            
        }

        // Drops the space after the last name so keyToString adds exactly one separator; with no
        // tested bit set, result is left unchanged and false is returned.
        if (result.length() != length) {                      
            result.deleteCharAt(result.length() - 1);
            return true;
        }
        
        return false;
    }
}
