package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;

/**
 * Formatting of a run of text in a {@link MTextDocument}: script level
 * (positive for superscripts, negative for subscripts), color, font, scale
 * and offsets. The offsets are in units of the font size; the horizontal
 * offset applies before the first character of a section only.
 * <p>
 * The set flags tell which properties are meant: set explicitly when the
 * attributes are applied to text, or uniform over a range when they
 * describe it. Bits: 1 script level, 2 color, 4 default font, 8 font family,
 * 16 font size, 32 bold, 64 italic, 128 scale, 256 horizontal offset,
 * 512 vertical offset.
 */
public class MTextAttributes implements Serializable {

    private static final long serialVersionUID = 7392046728264811513L;

    static final int SUBLEVEL = 1;
    static final int FOREGROUND = 2;
    static final int DEFAULT_FONT = 4;
    static final int FAMILY = 8;
    static final int SIZE = 16;
    static final int BOLD = 32;
    static final int ITALIC = 64;
    static final int SCALE = 128;
    static final int DX = 256;
    static final int DY = 512;

    /** Plain text attributes: main line, default color and font, no scaling. */
    public static final MTextAttributes DEFAULT =
        new MTextAttributes(0, 0, null, null, 1.0, 0.0, 0.0);

    private final int set;
    private final int subLevel;
    private final Color foreground;
    private final MFont baseFont;
    private final double scale;
    private final double dx;
    private final double dy;

    /**
     * Creates text attributes.
     * @param set the set flags
     * @param subLevel script level, 0 for the main line
     * @param fg color, null for the default
     * @param font font, null for the document's default font
     * @param scale scale of the font
     * @param dx horizontal offset before the first character
     * @param dy vertical offset (upwards)
     */
    public MTextAttributes(int set, int subLevel, Color fg, MFont font,
                           double scale, double dx, double dy) {
        this.set = set;
        this.subLevel = subLevel;
        this.foreground = fg;
        this.baseFont = font;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    public int getSet() {
        return set;
    }

    public int getSubLevel() {
        return subLevel;
    }

    public Color getForeground() {
        return foreground;
    }

    public MFont getBaseFont() {
        return baseFont;
    }

    public double getScale() {
        return scale;
    }

    public double getDx() {
        return dx;
    }

    public double getDy() {
        return dy;
    }

    /**
     * Tells whether these are plain text attributes.
     */
    public boolean isDefault() {
        return subLevel == 0 && foreground == null && baseFont == null
            && scale == 1.0 && dx == 0.0 && dy == 0.0;
    }

    /**
     * Returns the attributes of text continuing a section: the same without
     * the horizontal offset.
     */
    public MTextAttributes createNext() {
        return (dx == 0.0) ? this
            : new MTextAttributes(set, subLevel, foreground, baseFont, scale, 0.0, dy);
    }

    /**
     * Tells whether the font is the default font.
     */
    public boolean isFontDefault(MFont deffont) {
        return baseFont == null || baseFont.equals(deffont);
    }

    /**
     * Tells whether the font is neither bold nor italic.
     */
    public boolean isFontRegular() {
        return baseFont == null || baseFont.getStyle() == MFont.PLAIN;
    }

    /**
     * Returns these attributes with the set flags telling which properties
     * agree with those of <code>a</code>; the script level and the color
     * are always compared, the font properties of <code>set0</code> too.
     */
    public MTextAttributes getCompatibleAttributes(MTextAttributes a, MFont deffont,
                                                   MTextDocument text, int set0) {
        MFont f1 = (baseFont != null) ? baseFont : deffont;
        MFont f2 = (a.baseFont != null) ? a.baseFont : deffont;
        int s = 0;
        if (subLevel == a.subLevel) {
            s |= SUBLEVEL;
        }
        if (foreground == null ? a.foreground == null : foreground.equals(a.foreground)) {
            s |= FOREGROUND;
        }
        if ((baseFont == null) == (a.baseFont == null)) {
            s |= DEFAULT_FONT;
        }
        if (f1.getFamily().equals(f2.getFamily())) {
            s |= FAMILY;
        }
        if (f1.getSizeDouble() == f2.getSizeDouble()) {
            s |= SIZE;
        }
        if (f1.isBold() == f2.isBold()) {
            s |= BOLD;
        }
        if (f1.isItalic() == f2.isItalic()) {
            s |= ITALIC;
        }
        if (scale == a.scale) {
            s |= SCALE;
        }
        if (dx == a.dx) {
            s |= DX;
        }
        if (dy == a.dy) {
            s |= DY;
        }
        s &= SUBLEVEL | FOREGROUND | set0;
        return new MTextAttributes(s, subLevel, foreground, baseFont, scale, dx, dy);
    }

    /**
     * Returns these attributes changed by the properties that are set in
     * <code>attr</code>. A font equal to the default font is stored as null.
     * @param attr the attributes to apply
     * @param prev not used
     * @param deffont the default font of the document
     * @param text the document
     */
    public MTextAttributes createCompatible(MTextAttributes attr, MTextAttributes prev,
                                            MFont deffont, MTextDocument text) {
        int s = attr.set;
        int sub = ((s & SUBLEVEL) != 0) ? attr.subLevel : subLevel;
        Color fg = ((s & FOREGROUND) != 0) ? attr.foreground : foreground;
        MFont f = (baseFont != null) ? baseFont : deffont;
        MFont af = (attr.baseFont != null) ? attr.baseFont : deffont;
        if ((s & DEFAULT_FONT) != 0) {
            f = af;
        }
        String family = ((s & FAMILY) != 0) ? af.getFamily() : f.getFamily();
        double size = ((s & SIZE) != 0) ? af.getSizeDouble() : f.getSizeDouble();
        int style = f.getStyle();
        if ((s & BOLD) != 0) {
            style = (style & ~MFont.BOLD) | (af.getStyle() & MFont.BOLD);
        }
        if ((s & ITALIC) != 0) {
            style = (style & ~MFont.ITALIC) | (af.getStyle() & MFont.ITALIC);
        }
        MFont font = text.reuseFont(family, style, size);
        if (font.equals(deffont)) {
            font = null;
        }
        return new MTextAttributes(set | s, sub, fg, font,
                                   ((s & SCALE) != 0) ? attr.scale : scale,
                                   ((s & DX) != 0) ? attr.dx : dx,
                                   ((s & DY) != 0) ? attr.dy : dy);
    }

    /**
     * Tells whether the two attributes have the same values (the set flags
     * are not compared).
     */
    boolean hasSameValues(MTextAttributes a) {
        return subLevel == a.subLevel
            && (foreground == null ? a.foreground == null : foreground.equals(a.foreground))
            && (baseFont == null ? a.baseFont == null : baseFont.equals(a.baseFont))
            && scale == a.scale && dx == a.dx && dy == a.dy;
    }
}
