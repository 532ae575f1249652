package beldetia.marvin.util.text;

import java.util.ArrayList;

/**
 * Parses label text written in a small TeX-like notation into strings with
 * attributes, and converts between that notation and the short notation.
 * <p>TeX notation: plain characters, <code>_{..}</code> (subscript),
 * <code>^{..}</code> (superscript), <code>_c</code> and <code>^c</code> for
 * a single character, <code>\small{..}</code> (small font),
 * <code>\italic{..}</code> (italic font), <code>\n</code> (new line) and
 * <code>\\</code>, <code>\{</code>, <code>\}</code>, <code>\_</code>,
 * <code>\^</code> for the characters themselves. The groups can be nested.
 * <p>Short notation: plain characters, <code>\s</code> makes the following
 * run of digits and signs (or the next character) a subscript,
 * <code>\S</code> a superscript, <code>\n</code> is a new line and
 * <code>\\</code> a backslash.
 */
public class SimpleTeX {

    /** Attribute bit of subscripts. */
    private static final int SUB = 1;
    /** Attribute bit of superscripts. */
    private static final int SUP = 2;
    /** Attribute bit of small text. */
    private static final int SMALL = 4;
    /** Attribute bit of italic text. */
    private static final int ITALIC = 8;
    /** Attribute bit of the last string of a line. */
    private static final int NEWLINE = 16;

    private final ArrayList strings = new ArrayList();
    private final ArrayList attributes = new ArrayList();
    private int alignStringIndex = -1;
    private int alignCharIndex = -1;

    /**
     * Parses the TeX notation text.
     * @param tex      the text
     * @param alignPos index of a character in <code>tex</code> whose place
     *                 is reported by getAlignStringIndex and getAlignCharIndex,
     *                 or -1
     */
    public SimpleTeX(String tex, int alignPos) {
        StringBuffer cur = new StringBuffer();
        int[] stack = new int[tex.length() + 1];
        int sp = 0;
        int attr = 0;
        int n = tex.length();
        for (int i = 0; i < n; i++) {
            char c = tex.charAt(i);
            if (c == '\\' && i + 1 < n) {
                char d = tex.charAt(i + 1);
                if (d == 'n') {
                    if (cur.length() == 0 && !strings.isEmpty()) {
                        int last = strings.size() - 1;
                        attributes.set(last, new Integer(getAttributes(last) | NEWLINE));
                    } else {
                        flush(cur, attr | NEWLINE, true);
                    }
                    i++;
                    continue;
                }
                if (d == '\\' || d == '{' || d == '}' || d == '_' || d == '^') {
                    if (i + 1 == alignPos) {
                        markAlign(cur);
                    }
                    cur.append(d);
                    i++;
                    continue;
                }
                int bit = 0;
                int len = 0;
                if (tex.startsWith("small{", i + 1)) {
                    bit = SMALL; len = 6;
                } else if (tex.startsWith("italic{", i + 1)) {
                    bit = ITALIC; len = 7;
                }
                if (bit != 0) {
                    flush(cur, attr, false);
                    stack[sp++] = attr;
                    attr |= bit;
                    i += len;
                    continue;
                }
            } else if ((c == '_' || c == '^') && i + 1 < n) {
                int bit = (c == '_') ? SUB : SUP;
                flush(cur, attr, false);
                if (tex.charAt(i + 1) == '{') {
                    stack[sp++] = attr;
                    attr |= bit;
                    i++;
                } else {
                    if (i + 1 == alignPos) {
                        markAlign(cur);
                    }
                    cur.append(tex.charAt(++i));
                    flush(cur, attr | bit, false);
                }
                continue;
            } else if (c == '}' && sp > 0) {
                flush(cur, attr, false);
                attr = stack[--sp];
                continue;
            }
            if (i == alignPos) {
                markAlign(cur);
            }
            cur.append(c);
        }
        flush(cur, attr, false);
    }

    private void markAlign(StringBuffer cur) {
        alignStringIndex = strings.size();
        alignCharIndex = cur.length();
    }

    private void flush(StringBuffer cur, int attr, boolean force) {
        if (cur.length() > 0 || force) {
            strings.add(cur.toString());
            attributes.add(new Integer(attr));
            cur.setLength(0);
        }
    }

    /** Returns the number of strings. */
    public int getStringCount() {
        return strings.size();
    }

    /** Returns the i-th string. */
    public String getString(int i) {
        return (String) strings.get(i);
    }

    /**
     * Returns the attributes of the i-th string: bit 1 subscript, bit 2
     * superscript, bit 4 small, bit 8 italic, bit 16 last string of a line.
     */
    public int getAttributes(int i) {
        return ((Integer) attributes.get(i)).intValue();
    }

    /** Returns the index of the string holding the align character, or -1. */
    public int getAlignStringIndex() {
        return alignStringIndex;
    }

    /** Returns the index of the align character in its string, or -1. */
    public int getAlignCharIndex() {
        return alignCharIndex;
    }

    private static boolean isScriptChar(char c) {
        return Character.isDigit(c) || c == '+' || c == '-';
    }

    /**
     * Converts short notation to TeX notation.
     * @param s    the text in short notation
     * @param mode 0: only the escapes make scripts; 1: also digits that
     *             follow a letter or a closing bracket become subscripts
     *             (as in chemical labels such as CO2H)
     */
    public static String convertShort2TeX(String s, int mode) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < n) {
                char d = s.charAt(++i);
                if (d == 's' || d == 'S') {
                    int j = i + 1;
                    while (j < n && isScriptChar(s.charAt(j))) {
                        j++;
                    }
                    if (j == i + 1 && j < n) {
                        j++;
                    }
                    sb.append(d == 's' ? "_{" : "^{");
                    appendEscaped(sb, s.substring(i + 1, j));
                    sb.append('}');
                    i = j - 1;
                } else if (d == 'n') {
                    sb.append("\\n");
                } else {
                    appendEscaped(sb, String.valueOf(d));
                }
            } else if (mode == 1 && Character.isDigit(c) && i > 0
                       && (Character.isLetter(s.charAt(i - 1)) || s.charAt(i - 1) == ')'
                           || s.charAt(i - 1) == ']')) {
                int j = i;
                while (j < n && Character.isDigit(s.charAt(j))) {
                    j++;
                }
                sb.append("_{").append(s.substring(i, j)).append('}');
                i = j - 1;
            } else {
                appendEscaped(sb, String.valueOf(c));
            }
        }
        return sb.toString();
    }

    private static void appendEscaped(StringBuffer sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '{' || c == '}' || c == '_' || c == '^') {
                sb.append('\\');
            }
            sb.append(c);
        }
    }

    /**
     * Converts TeX notation to short notation. Small and italic text become
     * plain text.
     * @param tex  the text in TeX notation
     * @param mode 0: every subscript is written with its escape; 1: digit
     *             subscripts after a letter or a closing bracket are written
     *             plainly (the inverse of mode 1 of convertShort2TeX)
     */
    public static String convertTeX2Short(String tex, int mode) {
        if (tex == null) {
            return null;
        }
        SimpleTeX t = new SimpleTeX(tex, -1);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < t.getStringCount(); i++) {
            String s = t.getString(i);
            int attr = t.getAttributes(i);
            StringBuffer esc = new StringBuffer();
            for (int k = 0; k < s.length(); k++) {
                if (s.charAt(k) == '\\') {
                    esc.append('\\');
                }
                esc.append(s.charAt(k));
            }
            if ((attr & (SUB | SUP)) != 0 && s.length() > 0) {
                char prev = sb.length() > 0 ? sb.charAt(sb.length() - 1) : ' ';
                boolean plain = mode == 1 && (attr & SUB) != 0 && isDigits(s)
                    && (Character.isLetter(prev) || prev == ')' || prev == ']');
                if (plain) {
                    sb.append(esc);
                } else {
                    for (int k = 0; k < s.length(); ) {
                        int j = k;
                        while (j < s.length() && isScriptChar(s.charAt(j))) {
                            j++;
                        }
                        if (j == k) {
                            j++;
                        }
                        sb.append((attr & SUB) != 0 ? "\\s" : "\\S");
                        sb.append(s.substring(k, j).replace("\\", "\\\\"));
                        k = j;
                    }
                }
            } else {
                sb.append(esc);
            }
            if ((attr & NEWLINE) != 0) {
                sb.append("\\n");
            }
        }
        return sb.toString();
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
