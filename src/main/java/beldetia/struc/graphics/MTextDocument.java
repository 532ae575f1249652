package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.text.ColorParser;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Rich text: a string divided into sections, each with its own
 * {@link MTextAttributes}. There is always at least one section; only an
 * empty document has an empty one.
 * <p>
 * String form ({@link #toString}, {@link #readFromString}): plain text is
 * itself. Rich text is a series of sections, each an attribute block
 * <code>{key=value ...}</code> followed by its text, optionally preceded by
 * the default font as <code>{D font=family-STYLE-size}</code>. The keys are
 * sub (script level), fg (color as #rrggbb), font, scale, dx and dy.
 * In the text, backslash, '{' and '}' are escaped with a backslash.
 */
public class MTextDocument {

    /** The default font of new documents. */
    private static final MFont STANDARD_FONT = new MFont("SansSerif", MFont.PLAIN, 10);

    private MFont defaultFont = STANDARD_FONT;
    private List<Section> sections = new ArrayList<Section>();
    private int length = 0;

    /**
     * Creates an empty document.
     */
    public MTextDocument() {
        sections.add(new Section(0, "", MTextAttributes.DEFAULT));
    }

    /**
     * Copy constructor.
     */
    public MTextDocument(MTextDocument d) {
        defaultFont = d.defaultFont;
        for (Section s : d.sections) {
            sections.add(new Section(s.position, s.string, s.attributes));
        }
        length = d.length;
    }

    // ---------------------------- sections ----------------------------

    /**
     * A run of text with the same attributes.
     */
    public static class Section {
        private int position;
        private String string;
        private MTextAttributes attributes;

        Section(int pos, String s, MTextAttributes a) {
            position = pos;
            string = s;
            attributes = a;
        }

        public MTextAttributes getAttributes() {
            return attributes;
        }

        /**
         * Returns the position of the first character in the document.
         */
        public int getPosition() {
            return position;
        }

        public String getString() {
            return string;
        }

        public String substring(int i) {
            return string.substring(i);
        }

        public String substring(int i, int j) {
            return string.substring(i, j);
        }

        /**
         * Returns the metrics of the section's scaled font, or null if there is
         * no graphics.
         */
        public FontMetrics getFontMetrics(Graphics g, MFont deffnt) {
            if (g == null) {
                return null;
            }
            MFont f = (attributes.getBaseFont() != null) ? attributes.getBaseFont() : deffnt;
            return g.getFontMetrics(GraphicsUtil.scaleFont(f.getAWTFont(), attributes.getScale()));
        }
    }

    public int getSectionCount() {
        return sections.size();
    }

    public Section getSection(int k) {
        return sections.get(k);
    }

    /**
     * Returns the index of the section containing the i-th character; the
     * section count for positions at or after the end of a nonempty text.
     */
    public int getSectionIndexOfCharAt(int i) {
        for (int k = 0; k < sections.size(); k++) {
            Section s = sections.get(k);
            if (i < s.position + s.string.length()) {
                return k;
            }
        }
        return (length == 0) ? 0 : sections.size();
    }

    /**
     * Returns the upward shift of the baseline of section k in font units:
     * its vertical offset times its font size, added to the shift of the
     * section it is a script of.
     */
    public double getSectionShiftY(int k) {
        MTextAttributes a = sections.get(k).attributes;
        int l = Math.abs(a.getSubLevel());
        double shift = a.getDy() * getAttrFont(a).getSizeDouble() * a.getScale();
        if (l != 0) {
            for (int j = k - 1; j >= 0; j--) {
                if (Math.abs(sections.get(j).attributes.getSubLevel()) < l) {
                    return shift + getSectionShiftY(j);
                }
            }
        }
        return shift;
    }

    /**
     * Records the x where script levels start: if section k + 1 is a
     * deeper script than section k, it starts at x.
     * @param sublevX sublevX[n] is the x where level n + 1 began
     * @param x the x after section k
     * @param k section index
     */
    public void updateSubLevel(double[] sublevX, double x, int k) {
        if (k + 1 < sections.size()) {
            int l = Math.abs(sections.get(k).attributes.getSubLevel());
            int nl = Math.abs(sections.get(k + 1).attributes.getSubLevel());
            for (int j = l; j < nl && j < sublevX.length; j++) {
                sublevX[j] = x;
            }
        }
    }

    /**
     * Returns the number of sections of the specified script level in the
     * run of script sections around the position.
     */
    public int getScriptCount(int pos, int subl) {
        if (length == 0 || subl == 0) {
            return 0;
        }
        int k = getSectionIndexOfCharAt(Math.max(Math.min(pos - 1, length - 1), 0));
        int l = Math.abs(subl);
        int n = 0;
        for (int j = k; j >= 0 && isScriptOf(j, l); j--) {
            n += (sections.get(j).attributes.getSubLevel() == subl) ? 1 : 0;
        }
        for (int j = k + 1; j < sections.size() && isScriptOf(j, l); j++) {
            n += (sections.get(j).attributes.getSubLevel() == subl) ? 1 : 0;
        }
        return n;
    }

    private boolean isScriptOf(int k, int l) {
        return Math.abs(sections.get(k).attributes.getSubLevel()) >= l;
    }

    // ---------------------------- text ----------------------------

    public int length() {
        return length;
    }

    public char charAt(int i) {
        Section s = sections.get(getSectionIndexOfCharAt(i));
        return s.string.charAt(i - s.position);
    }

    public boolean endsWith(char c) {
        return length > 0 && charAt(length - 1) == c;
    }

    public String substring(int i, int j) {
        return getPlainText().substring(i, j);
    }

    /**
     * Returns the text without formatting.
     */
    public String getPlainText() {
        StringBuffer sb = new StringBuffer(length);
        for (Section s : sections) {
            sb.append(s.string);
        }
        return sb.toString();
    }

    /**
     * Sets the text without formatting.
     */
    public void setPlainText(String s) {
        sections.clear();
        sections.add(new Section(0, s, MTextAttributes.DEFAULT));
        normalize();
    }

    public MFont getDefaultFont() {
        return defaultFont;
    }

    public void setDefaultFont(MFont f) {
        defaultFont = f;
    }

    /**
     * Returns the font of the attributes, or the default font if they have
     * none.
     */
    public MFont getAttrFont(MTextAttributes attr) {
        return (attr != null && attr.getBaseFont() != null) ? attr.getBaseFont() : defaultFont;
    }

    /**
     * Returns a font with the specified parameters, the default font itself
     * if it has them.
     */
    public MFont reuseFont(String family, int style, double size) {
        MFont f = new MFont(family, style, size);
        return f.equals(defaultFont) ? defaultFont : f;
    }

    /**
     * Returns the part of the text from i (inclusive) to j (exclusive).
     */
    public Portion getPortion(int i, int j) {
        return new Portion(i, j);
    }

    // ---------------------------- editing ----------------------------

    /**
     * Appends text with the specified attributes (plain if null).
     */
    public void append(String s, MTextAttributes attr) {
        insert(length, s, attr);
    }

    /**
     * Inserts text with the specified attributes; null attributes mean those
     * of the text before the position.
     */
    public void insert(int pos, String s, MTextAttributes attr) {
        if (s.length() == 0) {
            return;
        }
        if (attr == null) {
            int k = (pos > 0) ? getSectionIndexOfCharAt(pos - 1) : 0;
            attr = sections.get(Math.min(k, sections.size() - 1)).attributes.createNext();
        }
        int k = split(pos);
        sections.add(k, new Section(pos, s, attr));
        normalize();
    }

    /**
     * Removes len characters from position start.
     */
    public void remove(int start, int len) {
        if (len <= 0) {
            return;
        }
        int k0 = split(start);
        int k1 = split(start + len);
        MTextAttributes first = sections.get(Math.min(k0, sections.size() - 1)).attributes;
        for (int k = k1 - 1; k >= k0; k--) {
            sections.remove(k);
        }
        if (sections.isEmpty()) {
            sections.add(new Section(0, "", first));
        }
        normalize();
    }

    /**
     * Replaces len characters from position start with the string, which
     * gets the attributes of the replaced text's first character.
     */
    public void replace(int start, int len, String s) {
        MTextAttributes attr = sections.get(Math.min(getSectionIndexOfCharAt(start),
                                                     sections.size() - 1)).attributes;
        remove(start, len);
        insert(start, s, attr);
    }

    /**
     * Returns the attributes of the first character of the range, with the
     * set flags telling which properties (the script level, the color and
     * those in set0) are the same all over the range.
     */
    public MTextAttributes getAttributes(int start, int len, int set0) {
        int k0 = getSectionIndexOfCharAt(start);
        if (k0 >= sections.size()) {
            k0 = sections.size() - 1;
        }
        MTextAttributes a0 = sections.get(k0).attributes;
        int set = a0.getCompatibleAttributes(a0, defaultFont, this, set0).getSet();
        for (int k = k0 + 1; k < sections.size()
                 && sections.get(k).position < start + len; k++) {
            set &= a0.getCompatibleAttributes(sections.get(k).attributes, defaultFont,
                                              this, set0).getSet();
        }
        return new MTextAttributes(set, a0.getSubLevel(), a0.getForeground(), a0.getBaseFont(),
                                   a0.getScale(), a0.getDx(), a0.getDy());
    }

    /**
     * Applies the properties set in attr to the range.
     */
    public void setAttributes(int start, int len, MTextAttributes attr) {
        int k0 = split(start);
        int k1 = split(start + len);
        for (int k = k0; k < k1; k++) {
            Section s = sections.get(k);
            s.attributes = s.attributes.createCompatible(attr, null, defaultFont, this);
        }
        normalize();
    }

    /**
     * Tells whether the whole range has the default font.
     */
    public boolean isFontDefaultInRange(int start, int len) {
        for (int k = rangeStart(start); k < sections.size()
                 && sections.get(k).position < start + len; k++) {
            if (!sections.get(k).attributes.isFontDefault(defaultFont)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the whole range has regular (not bold, not italic) fonts.
     */
    public boolean isFontRegularInRange(int start, int len) {
        for (int k = rangeStart(start); k < sections.size()
                 && sections.get(k).position < start + len; k++) {
            MFont f = getAttrFont(sections.get(k).attributes);
            if (f.getStyle() != MFont.PLAIN) {
                return false;
            }
        }
        return true;
    }

    private int rangeStart(int start) {
        return Math.min(getSectionIndexOfCharAt(start), sections.size() - 1);
    }

    /**
     * Splits the section containing the position so that a section starts
     * there, and returns the index of that section (the section count at the
     * end).
     */
    private int split(int pos) {
        for (int k = 0; k < sections.size(); k++) {
            Section s = sections.get(k);
            int end = s.position + s.string.length();
            if (pos == s.position) {
                return k;
            }
            if (pos < end) {
                int i = pos - s.position;
                sections.add(k + 1, new Section(pos, s.string.substring(i),
                                                s.attributes.createNext()));
                s.string = s.string.substring(0, i);
                return k + 1;
            }
        }
        return sections.size();
    }

    /**
     * Removes empty sections (but the last one of an empty text), merges
     * neighbours of the same attributes and recomputes the positions.
     */
    private void normalize() {
        for (int k = sections.size() - 1; k >= 0 && sections.size() > 1; k--) {
            if (sections.get(k).string.length() == 0) {
                sections.remove(k);
            }
        }
        for (int k = sections.size() - 1; k > 0; k--) {
            Section s = sections.get(k);
            Section p = sections.get(k - 1);
            if (s.attributes.hasSameValues(p.attributes.createNext())
                    && s.attributes.getDx() == 0) {
                p.string = p.string + s.string;
                sections.remove(k);
            }
        }
        int pos = 0;
        for (Section s : sections) {
            s.position = pos;
            pos += s.string.length();
        }
        length = pos;
    }

    // ---------------------------- portions ----------------------------

    /**
     * A part of the text, measured as it is drawn.
     */
    public class Portion {
        private final int start;
        private final int end;

        Portion(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStartPos() {
            return start;
        }

        public int getEndPos() {
            return end;
        }

        public int length() {
            return end - start;
        }

        public boolean endsWith(char c) {
            return end > start && charAt(end - 1) == c;
        }

        /**
         * Returns the part from i to j, relative to this portion.
         */
        public Portion getPortion(int i, int j) {
            return new Portion(start + i, start + j);
        }

        public String getPlainText() {
            return substring(start, end);
        }

        /**
         * Returns the width of the drawn text.
         */
        public double portionWidth(Graphics g, FontMetrics fm) {
            return measure(g, fm)[1];
        }

        /**
         * Returns the x where text following this portion would be drawn.
         */
        public double portionXAdvance(Graphics g, FontMetrics fm) {
            return measure(g, fm)[0];
        }

        /**
         * Returns the height above the baseline, at least the ascent of fm.
         */
        public double getAscent(Graphics g, FontMetrics fm) {
            return measure(g, fm)[2];
        }

        /**
         * Returns the depth below the baseline, at least the descent of fm.
         */
        public double getDescent(Graphics g, FontMetrics fm) {
            return measure(g, fm)[3];
        }

        /**
         * Lays out the portion the way the text box draws it: returns the
         * advance, the width, the ascent and the descent.
         */
        private double[] measure(Graphics g, FontMetrics fm) {
            double ascent = fm.getAscent();
            double descent = fm.getDescent();
            double x = 0;
            double maxx = 0;
            double[] sublevX = new double[256];
            if (end > start) {
                int k0 = getSectionIndexOfCharAt(start);
                int sublev = 0;
                for (int k = k0; k < sections.size() && sections.get(k).position < end; k++) {
                    Section sec = sections.get(k);
                    MTextAttributes a = sec.attributes;
                    String s = sec.string.substring(Math.max(start - sec.position, 0),
                                                    Math.min(end - sec.position, sec.string.length()));
                    int newsublev = a.getSubLevel();
                    if (k > k0) {
                        if (newsublev != 0 && newsublev == -sublev) {
                            x = sublevX[Math.abs(sublev) - 1];
                        }
                        x += a.getDx();
                    }
                    sublev = newsublev;
                    double shift = getSectionShiftY(k);
                    FontMetrics sfm = sec.getFontMetrics(g, defaultFont);
                    double w, asc, desc;
                    if (sfm != null) {
                        w = GraphicsUtil.doubleStringWidth(sfm, s, g);
                        asc = sfm.getAscent();
                        desc = sfm.getDescent();
                    } else {
                        // without graphics the default metrics are scaled to the section's font
                        double c = a.getScale() * getAttrFont(a).getSizeDouble()
                            / defaultFont.getSizeDouble();
                        w = fm.stringWidth(s) * c;
                        asc = fm.getAscent() * c;
                        desc = fm.getDescent() * c;
                    }
                    x += w;
                    maxx = Math.max(maxx, x);
                    ascent = Math.max(ascent, asc + shift);
                    descent = Math.max(descent, desc - shift);
                    updateSubLevel(sublevX, x, k);
                }
            }
            return new double[] {x, maxx, ascent, descent};
        }
    }

    // ---------------------------- string form ----------------------------

    /**
     * Returns the string form (see the class description).
     */
    public String toString() {
        boolean rich = sections.size() != 1 || !sections.get(0).attributes.isDefault();
        StringBuffer sb = new StringBuffer();
        if (!defaultFont.equals(STANDARD_FONT)) {
            sb.append("{D font=").append(defaultFont.getString()).append('}');
            rich = true;
        }
        for (Section s : sections) {
            if (rich) {
                appendAttributes(sb, s.attributes);
            }
            for (int i = 0; i < s.string.length(); i++) {
                char c = s.string.charAt(i);
                if (c == '\\' || c == '{' || c == '}') {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void appendAttributes(StringBuffer sb, MTextAttributes a) {
        List<String> l = new ArrayList<String>();
        if (a.getSubLevel() != 0) {
            l.add("sub=" + a.getSubLevel());
        }
        if (a.getForeground() != null) {
            l.add("fg=" + ColorParser.toString(a.getForeground()));
        }
        if (a.getBaseFont() != null) {
            l.add("font=" + a.getBaseFont().getString());
        }
        if (a.getScale() != 1.0) {
            l.add("scale=" + a.getScale());
        }
        if (a.getDx() != 0.0) {
            l.add("dx=" + a.getDx());
        }
        if (a.getDy() != 0.0) {
            l.add("dy=" + a.getDy());
        }
        sb.append('{');
        for (int i = 0; i < l.size(); i++) {
            sb.append(i > 0 ? " " : "").append(l.get(i));
        }
        sb.append('}');
    }

    /**
     * Sets the text from its string form (see the class description). A
     * brace block that is not a valid attribute block is read as text.
     */
    public void readFromString(String v) {
        sections.clear();
        defaultFont = STANDARD_FONT;
        MTextAttributes attr = MTextAttributes.DEFAULT;
        StringBuffer text = new StringBuffer();
        int i = 0;
        int n = v.length();
        while (i < n) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < n) {
                text.append(v.charAt(i + 1));
                i += 2;
            } else if (c == '{' && v.indexOf('}', i) > i) {
                int j = v.indexOf('}', i);
                String block = v.substring(i + 1, j);
                MTextAttributes a = null;
                MFont df = null;
                if (block.startsWith("D ")) {
                    df = parseDefaultFont(block.substring(2));
                } else {
                    a = parseAttributes(block);
                }
                if (a == null && df == null) {
                    text.append(c); // not an attribute block
                    i++;
                    continue;
                }
                if (text.length() != 0) {
                    sections.add(new Section(0, text.toString(), attr));
                    text.setLength(0);
                }
                if (df != null) {
                    defaultFont = df;
                } else {
                    attr = a;
                }
                i = j + 1;
            } else {
                text.append(c);
                i++;
            }
        }
        if (text.length() != 0 || sections.isEmpty()) {
            sections.add(new Section(0, text.toString(), attr));
        }
        normalize();
    }

    private static MFont parseDefaultFont(String s) {
        s = s.trim();
        if (!s.startsWith("font=")) {
            return null;
        }
        try {
            return new MFont(s.substring(5));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Parses an attribute block, returns null if it is not valid.
     */
    private static MTextAttributes parseAttributes(String block) {
        int set = 0;
        int sub = 0;
        Color fg = null;
        MFont font = null;
        double scale = 1.0, dx = 0.0, dy = 0.0;
        String[] items = block.trim().split("\\s+");
        try {
            for (int i = 0; i < items.length; i++) {
                String item = items[i];
                if (item.length() == 0) {
                    continue;
                }
                int k = item.indexOf('=');
                if (k < 0) {
                    return null;
                }
                String key = item.substring(0, k);
                String val = item.substring(k + 1);
                if (key.equals("sub")) {
                    sub = Integer.parseInt(val);
                    set |= MTextAttributes.SUBLEVEL;
                } else if (key.equals("fg")) {
                    fg = ColorParser.parseColor(val);
                    set |= MTextAttributes.FOREGROUND;
                } else if (key.equals("font")) {
                    font = new MFont(val);
                    set |= MTextAttributes.FAMILY | MTextAttributes.SIZE
                        | MTextAttributes.BOLD | MTextAttributes.ITALIC;
                } else if (key.equals("scale")) {
                    scale = Double.parseDouble(val);
                    set |= MTextAttributes.SCALE;
                } else if (key.equals("dx")) {
                    dx = Double.parseDouble(val);
                    set |= MTextAttributes.DX;
                } else if (key.equals("dy")) {
                    dy = Double.parseDouble(val);
                    set |= MTextAttributes.DY;
                } else {
                    return null;
                }
            }
        } catch (IllegalArgumentException ex) {
            return null;
        }
        return new MTextAttributes(set, sub, fg, font, scale, dx, dy);
    }

    // ---------------------------- serialization ----------------------------

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(0); // version
        out.writeObject(toString());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize text document with future version ("
                                  + version + ")");
        }
        readFromString((String)in.readObject());
    }
}
