package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The display settings shared by the painters of one panel: the display option bits
 * (see {@link DispOptConsts}), line and ball sizes, fonts, atom and bond set colors, error
 * display flags, and the color collections of the backgrounds in use. The scratch objects
 * (tmp...) are shared by the painters; they use them while holding the lock of this object.
 */
public class MolPainterCommon implements DispOptConsts {
    public static final Font DEFAULT_BASE_FONT = new Font("SansSerif", Font.PLAIN, 12);

    private static final int SETS = 64;

    /** Bit i set: the atoms of set i are not painted. */
    public long invisibleSets = 0;

    // scratch objects of the painters
    public final StringBuffer tmpStringBuffer = new StringBuffer();
    public final double[] tmpBondWeights = new double[3];
    public final List<MolAtom> tmpAttachpts = new ArrayList<MolAtom>();
    public final DPoint3[] tmpPoints = {new DPoint3(), new DPoint3(), new DPoint3(), new DPoint3(), new DPoint3()};
    public final double[] tmpRingCoords = new double[4];
    public final List<MolBond> tmpVisited = new ArrayList<MolBond>();

    private int dispopts = IMPLICITH_HETEROTERM | CPK_SCHEME | SET_SCHEME_FLAG | ATSYM_FLAG;
    private double bondSpacing = 0.18;
    private double wireThickness = 0.064;
    private double stickThickness = 0.10;
    private double ballRadius = 0.5;

    private Font baseFont = DEFAULT_BASE_FONT;
    private Font baseItalicFont, baseSmallFont, baseLabelFont, baseBoldFont, baseBigBoldFont;

    private final Color[] atomSetColors = new Color[SETS];
    private final Color[] bondSetColors = new Color[SETS];
    private final Font[] atomSetFonts = new Font[SETS];
    private final double[] bondSetThickness = new double[SETS];
    private final Color[] extraLabelSetColors = new Color[SETS];

    private boolean errorVisible = true;
    private boolean valenceErrorVisible = true;
    private boolean valenceErrorVisibleInView = false;
    private boolean reactionErrorVisible = false;
    private boolean attachmentPointsVisible = true;

    private Color transparentBackground = null;
    private Object transparentImageCreator = null;

    private final Map colorCollections = new HashMap();
    private final Map colorUsers = new HashMap();
    private final Map shades = new HashMap();

    public MolPainterCommon() {
        deriveFonts();
    }

    /*------------------------- display options -----------------------------*/

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int opts) {
        dispopts = opts;
    }

    /** Sets the option bits of the mask to those of opts. */
    public void setDispopts(int opts, int mask) {
        dispopts = (dispopts & ~mask) | (opts & mask);
    }

    private void setFlag(int flag, boolean v) {
        dispopts = v ? (dispopts | flag) : (dispopts & ~flag);
    }

    private static int indexOf(String[] names, String s, String what) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("invalid " + what + ": " + s);
    }

    /** The implicit hydrogen option bits of the level name (off, hetero, heteroterm, all). */
    public static int getImplicitHFlagsOf(String s) {
        return indexOf(IMPLICITH_LEVELS, s, "implicit H level");
    }

    /** The any bond style bits of the style name (auto, dashed, solid). */
    public static int getAnyBondFlagsOf(String s) {
        return indexOf(ANYBOND_STYLES, s, "any bond style") << ANYBOND_OFFSET;
    }

    /** The rendering style bits of the style name (wireframe, wireknobs, sticks, ...). */
    public static int getRenderingFlagsOf(String s) {
        return indexOf(RENDERING_STYLES, s, "rendering style") << RENDERING_OFFSET;
    }

    /** The carbon visibility bits of the name (off, inChain, on). */
    public static int getCarbonVisibilityFlagsOf(String s) {
        return indexOf(CARBON_VIS_STYLES, s, "carbon visibility") << CARBON_VIS_OFFSET;
    }

    /** The down wedge bit of the mode name (mdl or daylight). */
    public static int getDownWedgeOption(Object value) {
        return indexOf(DOWNWEDGE_MODES, String.valueOf(value), "down wedge mode") != 0
               ? DAYLIGHT_DOWNWEDGE_FLAG : 0;
    }

    public String getImplicitH() {
        return IMPLICITH_LEVELS[dispopts & IMPLICITH_MASK];
    }

    public void setImplicitH(String s) {
        setDispopts(getImplicitHFlagsOf(s), IMPLICITH_MASK);
    }

    public boolean isImplicitHEnabled() {
        return (dispopts & IMPLICITH_MASK) != IMPLICITH_OFF;
    }

    public String getAnyBond() {
        return ANYBOND_STYLES[(dispopts & ANYBOND_MASK) >> ANYBOND_OFFSET];
    }

    public void setAnyBond(String s) {
        setDispopts(getAnyBondFlagsOf(s), ANYBOND_MASK);
    }

    public String getRendering() {
        int i = (dispopts & RENDERING_MASK) >> RENDERING_OFFSET;
        return i < RENDERING_STYLES.length ? RENDERING_STYLES[i] : RENDERING_STYLES[0];
    }

    public void setRendering(String s) {
        setDispopts(getRenderingFlagsOf(s), RENDERING_MASK);
    }

    /** The rendering style bits (WIREFRAME ... SPACEFILL). */
    public int getRenderingStyle() {
        return dispopts & RENDERING_MASK;
    }

    public String getCarbonVisibility() {
        int i = (dispopts & CARBON_VIS_MASK) >> CARBON_VIS_OFFSET;
        return i < CARBON_VIS_STYLES.length ? CARBON_VIS_STYLES[i] : CARBON_VIS_STYLES[0];
    }

    public void setCarbonVisibility(String s) {
        setDispopts(getCarbonVisibilityFlagsOf(s), CARBON_VIS_MASK);
    }

    public String getColorScheme() {
        return COLOR_SCHEMES[(dispopts & COLORS_MASK) >> COLORS_OFFSET];
    }

    public void setColorScheme(String s) {
        setDispopts(indexOf(COLOR_SCHEMES, s, "color scheme") << COLORS_OFFSET, COLORS_MASK);
    }

    public void setDownWedge(String s) {
        setDispopts(getDownWedgeOption(s), DAYLIGHT_DOWNWEDGE_FLAG);
    }

    /** The chirality support: 0 off, 1 selected, 2 all. */
    public int getChiralitySupport() {
        return (dispopts & RS_MASK) >> RS_OFFSET;
    }

    public void setChiralitySupport(int v) {
        setDispopts(v << RS_OFFSET, RS_MASK);
    }

    /** The display quality: 0 low, 1 high (antialiasing). */
    public int getDispQuality() {
        return (dispopts & QUALITY_MASK) >> QUALITY_OFFSET;
    }

    public void setDispQuality(int q) {
        setDispopts(q << QUALITY_OFFSET, QUALITY_MASK);
    }

    public boolean isSetColoringEnabled() {
        return (dispopts & SET_SCHEME_FLAG) != 0;
    }

    public void setSetColoringEnabled(boolean v) {
        setFlag(SET_SCHEME_FLAG, v);
    }

    public boolean isAtomMappingVisible() {
        return (dispopts & ATMAP_FLAG) != 0;
    }

    public void setAtomMappingVisible(boolean v) {
        setFlag(ATMAP_FLAG, v);
    }

    public boolean isAtomNumbersVisible() {
        return (dispopts & ATNUM_FLAG) != 0;
    }

    public void setAtomNumbersVisible(boolean v) {
        setFlag(ATNUM_FLAG, v);
    }

    public boolean isGrinvVisible() {
        return (dispopts & GRINV_FLAG) != 0;
    }

    public void setGrinvVisible(boolean v) {
        setFlag(GRINV_FLAG, v);
    }

    public boolean isExplicitHVisible() {
        return (dispopts & EXPLICITH_FLAG) != 0;
    }

    public boolean isAtomSymbolsVisible3D() {
        return (dispopts & ATSYM_FLAG) != 0;
    }

    public boolean isAbsLabelVisible() {
        return (dispopts & ABS_FLAG) != 0;
    }

    public boolean areLonePairsVisible() {
        return (dispopts & LP_FLAG) != 0;
    }

    public void setLonePairsVisible(boolean v) {
        setFlag(LP_FLAG, v);
    }

    public boolean areLonePairsAutoCalc() {
        return (dispopts & LP_AUTO_FLAG) != 0;
    }

    public void setLonePairsAutoCalc(boolean v) {
        setFlag(LP_AUTO_FLAG, v);
    }

    /*------------------------- sizes and fonts -----------------------------*/

    public double getBondSpacing() {
        return bondSpacing;
    }

    public void setBondSpacing(double d) {
        bondSpacing = d;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double d) {
        wireThickness = d;
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double d) {
        stickThickness = d;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double r) {
        ballRadius = r;
    }

    public Font getBaseFont() {
        return baseFont;
    }

    public void setBaseFont(Font f) {
        baseFont = f;
        deriveFonts();
    }

    private void deriveFonts() {
        baseItalicFont = baseFont.deriveFont(Font.ITALIC);
        baseSmallFont = baseFont.deriveFont(baseFont.getSize2D() / 1.3f);
        baseLabelFont = baseFont.deriveFont(Font.ITALIC, baseFont.getSize2D() / 1.3f);
        baseBoldFont = baseFont.deriveFont(Font.BOLD);
        baseBigBoldFont = baseFont.deriveFont(Font.BOLD, baseFont.getSize2D() * 1.5f);
    }

    public Font getBaseItalicFont() {
        return baseItalicFont;
    }

    public Font getBaseSmallFont() {
        return baseSmallFont;
    }

    public Font getBaseLabelFont() {
        return baseLabelFont;
    }

    public Font getBaseBoldFont() {
        return baseBoldFont;
    }

    public Font getBaseBigBoldFont() {
        return baseBigBoldFont;
    }

    /*------------------------- visibility and errors -----------------------------*/

    public boolean isSetVisible(int set) {
        return (invisibleSets & (1L << set)) == 0;
    }

    public boolean isAtomVisible(MolAtom a) {
        return isSetVisible(a.getSetSeq());
    }

    public boolean isBondVisible(MolBond b) {
        return isAtomVisible(b.getAtom1()) && isAtomVisible(b.getAtom2());
    }

    public boolean isErrorVisible() {
        return errorVisible;
    }

    public void setErrorVisible(boolean v) {
        errorVisible = v;
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean v) {
        valenceErrorVisible = v;
    }

    public boolean isValenceErrorVisibleInView() {
        return valenceErrorVisibleInView;
    }

    public void setValenceErrorVisibleInView(boolean v) {
        valenceErrorVisibleInView = v;
    }

    public boolean isReactionErrorVisible() {
        return reactionErrorVisible;
    }

    public void setReactionErrorVisible(boolean v) {
        reactionErrorVisible = v;
    }

    public boolean areAttachmentPointsVisible() {
        return attachmentPointsVisible;
    }

    public void setAttachmentPointsVisible(boolean v) {
        attachmentPointsVisible = v;
    }

    /** The painters of this object do not paint on buttons. */
    public boolean isOnButton() {
        return false;
    }

    /**
     * Sets the transparent background color and the image creator (a CallbackIface module or a
     * component) used for drawing on a transparent background; null, null for opaque drawing.
     */
    public void setTransparentMode(Color bg, Object imageCreator) {
        transparentBackground = bg;
        transparentImageCreator = imageCreator;
    }

    /*------------------------- colors -----------------------------*/

    /**
     * Returns the color collection of the background, shared by the painters that use the same
     * background. Release it with {@link #freeColorCollection(ColorCollection)}.
     */
    public synchronized ColorCollection reuseColorCollection(Color bg) {
        ColorCollection c = (ColorCollection) colorCollections.get(bg);
        if (c == null) {
            c = new ColorCollection(bg);
            colorCollections.put(bg, c);
            colorUsers.put(bg, new int[1]);
        }
        ++((int[]) colorUsers.get(bg))[0];
        return c;
    }

    public synchronized void freeColorCollection(ColorCollection c) {
        if (c == null) {
            return;
        }
        Color bg = c.getBackground();
        int[] users = (int[]) colorUsers.get(bg);
        if (users != null && --users[0] <= 0 && colorCollections.get(bg) == c) {
            colorCollections.remove(bg);
            colorUsers.remove(bg);
        }
    }

    public Color getMultipageMarginColor() {
        return Color.gray;
    }

    /**
     * Sets the palette color of an atom set (null: default).
     * @return true if the color changed
     */
    public boolean setAtomSetColor(int i, Color c) {
        boolean changed = c == null ? atomSetColors[i] != null : !c.equals(atomSetColors[i]);
        atomSetColors[i] = c;
        return changed;
    }

    /**
     * Sets the palette color of a bond set (null: default).
     * @return true if the color changed
     */
    public boolean setBondSetColor(int i, Color c) {
        boolean changed = c == null ? bondSetColors[i] != null : !c.equals(bondSetColors[i]);
        bondSetColors[i] = c;
        return changed;
    }

    public void setAtomSetFont(int i, Font f) {
        atomSetFonts[i] = f;
    }

    public void setBondSetLineThickness(int i, double t) {
        bondSetThickness[i] = t;
    }

    public void setExtraLabelSetColors(int i, Color c) {
        extraLabelSetColors[i] = c;
    }

    public void clearSetPalette() {
        Arrays.fill(atomSetColors, null);
        Arrays.fill(bondSetColors, null);
        Arrays.fill(atomSetFonts, null);
        Arrays.fill(bondSetThickness, 0);
        Arrays.fill(extraLabelSetColors, null);
    }

    /**
     * Gives the atom and bond sets of the molecule's document that have no color of their own
     * the palette colors; the other sets keep theirs.
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol, Color bg) {
        MDocument doc = mol != null ? mol.getDocument() : null;
        if (doc == null) {
            return;
        }
        for (int i = 1; i < SETS; i++) {
            if (atomSetColors[i] != null && doc.getAtomSetColor(i) == null) {
                doc.setAtomSetRGB(i, atomSetColors[i].getRGB());
            }
            if (bondSetColors[i] != null && doc.getBondSetColor(i) == null) {
                doc.setBondSetRGB(i, bondSetColors[i].getRGB());
            }
        }
    }

    /**
     * The color of an atom set: the document's, else the palette's, else the foreground.
     */
    public Color getAtomSetColor(int i, MDocument doc, ColorCollection colors) {
        Color c = doc != null ? doc.getAtomSetColor(i) : null;
        if (c == null) {
            c = atomSetColors[i];
        }
        return c != null ? c : colors.getForeground();
    }

    /**
     * The color of a bond set: the document's, else the palette's, else the foreground.
     */
    public Color getBondSetColor(int i, MDocument doc, ColorCollection colors) {
        Color c = doc != null ? doc.getBondSetColor(i) : null;
        if (c == null) {
            c = bondSetColors[i];
        }
        return c != null ? c : colors.getForeground();
    }

    /**
     * The font of an atom set: the document's, else the palette's, else null.
     */
    public Font getAtomSetFont(int i, MDocument doc) {
        MFont f = doc != null ? doc.getAtomSetFont(i) : null;
        return f != null ? f.getAWTFont() : atomSetFonts[i];
    }

    /**
     * The color of an atom: its set color (with set coloring, for the sets other than 0), else
     * the element color in the CPK scheme, else the foreground.
     */
    public Color getColor(MolAtom a, MDocument doc, ColorCollection colors) {
        int set = a != null ? a.getSetSeq() : 0;
        if (set != 0 && isSetColoringEnabled()) {
            Color c = doc != null ? doc.getAtomSetColor(set) : null;
            if (c == null) {
                c = atomSetColors[set];
            }
            if (c != null) {
                return c;
            }
        }
        if (a != null && (dispopts & COLORS_MASK) != MONO_SCHEME) {
            return ColorCollection.getColor(a.getAtno(), !colors.isLight());
        }
        return colors.getForeground();
    }

    public Shades getShades(MolAtom a, MDocument doc, ColorCollection colors) {
        return shadesOf(getColor(a, doc, colors));
    }

    public Shades getShades(MolBond b, MDocument doc, ColorCollection colors) {
        int set = b.getSetSeq();
        if (set != 0 && isSetColoringEnabled()) {
            return shadesOf(getBondSetColor(set, doc, colors));
        }
        return shadesOf(colors.getForeground());
    }

    private synchronized Shades shadesOf(Color c) {
        Shades s = (Shades) shades.get(c);
        if (s == null) {
            s = new Shades(c);
            shades.put(c, s);
        }
        return s;
    }

    /*------------------------- painting -----------------------------*/

    public void setAntialiasing(Graphics g, boolean on) {
        if (g instanceof Graphics2D) {
            setAntialiasing((Graphics2D) g, on);
        }
    }

    /**
     * Switches antialiasing on (at display quality above 0) or off.
     */
    public void setAntialiasing(Graphics2D g, boolean on) {
        Object v = on && getDispQuality() > 0 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, v);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, on && getDispQuality() > 0
                           ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /**
     * Sorts the first n objects (atoms, bonds and other objects) for 3D painting: the farthest
     * (lowest screen z) first, the other objects before the atoms and bonds.
     */
    public void zsort(final MoleculeGraph mol, final DPoint3[] screenCoords, int n, Object[] objs,
                      CTransform3D t) {
        final Map z = new HashMap();
        for (int i = 0; i < n; i++) {
            Object o = objs[i];
            double v = Double.NEGATIVE_INFINITY;
            if (o instanceof MolAtom) {
                v = zOf(mol, screenCoords, (MolAtom) o);
            } else if (o instanceof MolBond) {
                MolBond b = (MolBond) o;
                v = (zOf(mol, screenCoords, b.getAtom1()) + zOf(mol, screenCoords, b.getAtom2())) / 2;
            }
            z.put(o, new Double(v));
        }
        Arrays.sort(objs, 0, n, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Double) z.get(o1)).compareTo((Double) z.get(o2));
            }
        });
    }

    private static double zOf(MoleculeGraph mol, DPoint3[] screenCoords, MolAtom a) {
        int i = mol.indexOf(a);
        return i >= 0 && i < screenCoords.length && screenCoords[i] != null ? screenCoords[i].z : 0;
    }
}
