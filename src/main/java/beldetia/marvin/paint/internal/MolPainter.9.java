package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private MolPainterCommon common;

    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private double atomSize = 0.4;

    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font boldFont = null;
    private transient Font smallFont;
    private transient Font labelFont = null;
    private transient Font bigBoldFont = null;

    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;
    private transient FontMetrics labelFontMetrics = null;
    private transient FontMetrics bigBoldFontMetrics = null;


    private transient DPoint3[] screenCoords;



    private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<>();


    private CTransform3D preTransform = new CTransform3D();
    private CTransform3D invPreTransform = new CTransform3D();


    private boolean isTransparent = false;


    private boolean isClipping = true;


    /**
     * Each label sits at the bond midpoint, offset along the bond normal by twice the scaled bond
     * spacing.
     */
    private void paintBondLabels(MoleculeGraph mol, Graphics2D g) {
        ColorCollection colors = getColors();

        /* paint bond label
         */
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            String s = createBondLabel(b, mol, new StringBuffer());
            if (s != null) {
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                DPoint3 p1 = screenCoords[mol.indexOf(a1)];
                DPoint3 p2 = screenCoords[mol.indexOf(a2)];
                double dx = p2.x - p1.x;
                double dy = p2.y - p1.y;
                double dr = Math.sqrt(dx*dx + dy*dy);
                double nx = -dy/dr;
                double ny = dx/dr;
                // The normal is flipped so that nx is never negative. This keeps the label on the
                // same side whichever end is atom 1.
                if (nx < 0) {
                    nx = -nx;
                    ny = -ny;
                }
                double r = 2*common.getBondSpacing()*getScale();

                double x0 = 0.5*(p1.x+p2.x);
                double y0 = 0.5*(p1.y+p2.y);
                double x = x0 + nx*r;
                double y = y0 + ny*r;
                FontMetrics fm;
                Font f;
                // Quote marks, question marks, topology flags, coordinate bonds and conjugated
                // bonds get the normal font; all other labels get the small font.
                if (s.equals("\"") || s.equals("?") ||
                    (b.getFlags() & 0x3c000c00) > 0 ||
                    b.isCoordinate() || b.isConjugated()
                    ) {
                    fm = normalFontMetrics;
                    f = normalFont;
                } else {
                    fm = smallFontMetrics;
                    f = smallFont;
                }
                // Null metrics mean the fonts have not been initialized yet, so the label is
                // skipped.
                if (fm != null) {
                    drawText(g, f, fm, italicFont, italicFontMetrics,
                             f, fm, x, y, 3,
                             ((a1.isSelected() && a2.isSelected()) ?
                              colors.getSelectionColor() :
                              colors.getForeground()),
                             s, true);
                }
            }
        }
    }

    /**
     * The color has a fixed precedence: selection, then bond set color, then wedge coloring from
     * atom 1, then per-end atom colors.
     */
    private void paintBond(Graphics2D g, LinePainter lpainter,
                           Object[] objs, int i, MoleculeGraph mol,
                           AtomLabeller alabeller, StringBuffer sbuf, MDocument doc)
    {
        int dispopts = common.getDispopts();
        int dim = getDim(mol, dispopts);
        MolBond b = (MolBond)objs[i];
        int bondset = b.getSetSeq();
        int flags = b.getFlags();
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int style = common.getRenderingStyle();

        if (!common.isBondVisible(b)) {
            return;
        }
        ColorCollection colors = getColors();

        boolean selected = (a1.isSelected() && a2.isSelected());
        int stflags = flags & 0x3f0;
        if (selected ||
            (common.isSetColoringEnabled() &&
             doc != null && doc.getBondSetColor(bondset) != null)) {
            Color c;
            if (selected) {
                c = colors.getSelectionColor();
            } else {
                c = common.getBondSetColor(b.getSetSeq(),
                                    doc, colors);
            }
            g.setColor(c);
            bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc, i, objs);
        } else if (stflags != 0 && stflags != 128 && stflags != 64) {
            Color endColor = getColor(a1, doc);
            if (stflags == 16 ||
                stflags == 32 ||
                stflags == 48) {
                if (endColor != null) {
                    g.setColor(endColor);
                } else {
                    g.setColor(colors.getForeground());
                }
            } else {
                g.setColor(colors.getForeground());
            }
            bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc, i, objs);
        } else { // different color from each end if necessary :
            Color color1 = null, color2 = null;
            // An atom in a nonzero set is colored only when a document is given.
            if (a1.getSetSeq() == 0 || a1.getSetSeq() != 0 && doc != null) {
                color1 = getColor(a1, doc);
            }
            if (color1 == null) {
                color1 = colors.getForeground();
            }
            if (a2.getSetSeq() == 0 || a2.getSetSeq() != 0 && doc != null) {
                color2 = getColor(a2, doc);
            }
            if (color2 == null) {
                color2 = colors.getForeground();
            }
            
            g.setColor(color1);
            // This compares references, so two equal but distinct Color objects still take the
            // two-color path.
            if (color1 == color2) {
                bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc, i, objs);
            } else {
                // With a thick enough line and a style above 131072, the bond is drawn in two
                // pieces, the first in color1 and the second in color2. Otherwise the line painter
                // blends the end colors.
                if (style > 131072 &&
                    !(getLineThickness() < 1.5)) {
                    bondLine(g, lpainter, mol, b, 1, alabeller, dim, doc, i, objs);
                    g.setColor(color2);
                    bondLine(g, lpainter, mol, b, 2, alabeller, dim, doc, i, objs);
                } else {
                    lpainter.setEndColors(color1, color2);
                    bondLine(g, lpainter, mol, b, 3, alabeller, dim, doc, i, objs);
                    // The end colors are cleared so later bonds drawn with the same LinePainter
                    // are single-colored.
                    lpainter.setEndColors(null, null);
                }
            }
        }
    }



    /**
     * The fonts are transient and are built lazily here. If none can be made, an empty rectangle
     * is returned.
     */
    private Rectangle getTextBounds(Graphics2D g, String s) {
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return new Rectangle(0, 0);
            }
        }
        int ascent = normalFontMetrics.getAscent();
        int descent = normalFontMetrics.getDescent();
        TextGraphics txtg = new TextGraphics(s, null);
        int sldim = txtg.draw(0, 0, 0, g, null, getTextScale(),
                              normalFont, normalFontMetrics,
                              italicFont, italicFontMetrics,
                              smallFont, smallFontMetrics,
                              null, null);
        return new Rectangle(sldim, ascent+descent);
    }
    
    /**
     * Treats p as the text baseline: the private drawText adds the ascent back. The fonts must
     * already be initialized, because normalFontMetrics is read directly.
     */
    public void drawText(Graphics2D g, DPoint3 p, String s) {
        calcGP(p);
        drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics,
                 smallFont, smallFontMetrics, p.x, p.y - normalFontMetrics.getAscent(),
                 0, null, SimpleTeX.convertShort2TeX(s, 0), true);
    }
    
    /**
     * Draws a TeX-style label string with its top-left corner at (x, y). Bit 1 of align centers it
     * horizontally and bit 2 centers it vertically, so 3 centers it on the point. The caller's
     * color is restored afterwards, so painting a label never changes the color of later strokes.
     */
    private void drawText(Graphics2D g,
                         Font fnt, FontMetrics fm,
                         Font ifnt, FontMetrics ifm,
                         Font sfnt, FontMetrics sfm,
                         double x, double y,
                         int align, Color color, String s,
                         boolean clearBackground) {
        Color prevcolor = g.getColor();
        int ascent = fm.getAscent();
        int descent = fm.getDescent();

        TextGraphics txtg = new TextGraphics(s, null);
        // The first pass has no Graphics and only measures. The width comes back in the low 16
        // bits and any extra height in the high bits, which is added to ascent plus descent.
        int sldim = txtg.draw(0, 0, 0, null, null,
                              getTextScale(),
                              fnt, fm,
                              ifnt, ifm,
                              sfnt, sfm,
                              null, null);
        int w = sldim & 0xffff;
        int h = ascent + descent + (sldim >> 16);

        if ((align & 1) != 0) {
            x -= 0.5 * w;
        }
        if ((align & 2) != 0) {
            y -= 0.5 * h;
        }

        // Pass 2 clears the area behind the text before pass 1 draws the glyphs. With a
        // transparent or non-clipping painter, no background color is passed.
        if (clearBackground) {
            txtg.draw(2, (int)Math.round(x),
                      (int)Math.round(y+ascent),
                      g,
                      getTextScale(),
                      fnt, fm,
                      ifnt, ifm,
                      sfnt, sfm,
                      null,
                      false, coveringLabels, (isTransparent || !isClipping) ?
                      null : getBackground());
        }

        g.setColor((color != null) ? color : prevcolor); // color may be null: keep the current one
        
        txtg.draw(1, (int)Math.round(x),
                  (int)Math.round(y+ascent),
                  g,  
                  getTextScale(),
                  fnt, fm,
                  ifnt, ifm,
                  sfnt, sfm,
                  null,
                  false, coveringLabels, (isTransparent || !isClipping) ?
                  null : getBackground());
        
        g.setColor(prevcolor);
    }

    /**
     * Only bonds after index i in objs are checked, so each crossing pair is handled once. Each
     * gap square has side 2w+1 around the crossing; for example, thickness 2 gives w=4 and a 9x9
     * square.
     */
    private void paintBondCrossingPoints(Graphics2D g, MoleculeGraph umol, Object[] objs,
                                         MolBond b,
                                         int i, MolAtom a1, MolAtom a2,
                                         int index1, int index2)
    {
        CGraph pmol = b.getParent();
        ColorCollection colors = getColors();
        for (int j = i+1; j < objs.length; j++) {
            if (objs[j] instanceof MolBond) {
                MolBond bb = (MolBond)objs[j];
                if (bb.getParent() == pmol &&
                    common.isBondVisible(bb)
                    ) {
                    int f = bb.getFlags();
                    if ((f & 0x3f) == 1) {
                        DPoint3 p = crossing(umol, b, bb, a1, a2, index1, index2, screenCoords);
                        if (p != null) {
                            g.setColor(colors.getBackground());
                            if (isMarkushCrossingBond(b, pmol) || isMarkushCrossingBond(bb, pmol)) {
                                g.setColor(getShadowColor());
                            }
                            int w = 2*getLineThicknessAsInt();
                            int x = (int)Math.round(p.x);
                            int y = (int)Math.round(p.y);
                            g.fillRect(x-w, y-w, 2*w+1, 2*w+1);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when both atoms share the same smallest Sgroup, that Sgroup is multicenter, and it
     * has a non-coordinate bond.
     */
    private boolean isMarkushCrossingBond(MolBond b, CGraph pmol) {
        if (pmol instanceof Molecule) {
            Molecule mol = (Molecule) pmol;
            Sgroup sg1 = mol.findSmallestSgroupContaining(b.getAtom1());
            Sgroup sg2 = mol.findSmallestSgroupContaining(b.getAtom2());
            if (sg1 != null && sg2 != null && sg1 == sg2 &&
                sg1 instanceof MulticenterSgroup && ((MulticenterSgroup)sg1).hasNonCoordinateBond()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Works in model coordinates (atom locations), not screen coordinates.
     */
    public static DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int index1 = umol.indexOf(a1);
        int index2 = umol.indexOf(a2);
        return crossing(umol, b, bb, a1, a2, index1, index2, null);
    }

    /**
     * Returns null if the bonds share an atom, if any atom is not in umol, if the bonds are
     * parallel, or if they only touch at an endpoint.
     */
    private static DPoint3 crossing(MoleculeGraph umol, MolBond b, MolBond bb,
                                    MolAtom a1, MolAtom a2, int index1, int index2,
                                    DPoint3[] scrcoords)
    {
        /* Only bonds without a common atom
         * are checked for crossing.
         */
        MolAtom aa1 = bb.getAtom1();
        MolAtom aa2 = bb.getAtom2();
        if (a1 != aa1 && a1 != aa2 && a2 != aa1 && a2 != aa2) {
            int ii1 = umol.indexOf(aa1);
            int ii2 = umol.indexOf(aa2);
            if (index1 < 0 || index2 < 0 || ii1 < 0 || ii2 < 0) {
                return null;
            }

            DPoint3 p1, p2, q1, q2;
            if (scrcoords != null) {
                p1 = scrcoords[index1];
                p2 = scrcoords[index2];
                q1 = scrcoords[ii1];
                q2 = scrcoords[ii2];
            } else {
                p1 = a1.getLocation();
                p2 = a2.getLocation();
                q1 = aa1.getLocation();
                q2 = aa2.getLocation();
            }

            DPoint3 t1;
            DPoint3 t2;

            // Swapping guarantees the q bond is non-vertical whenever at least one bond is,
            // because the x range of q is tested below. If both bonds are vertical, g is 0 and
            // null is returned.
            if (q2.x - q1.x == 0) { /* second bond is vertical: swap the bonds */
                t1 = p1;
                t2 = p2;
                p1 = q1;
                p2 = q2;
                q1 = t1;
                q2 = t2;
            }

            double f = (p1.y - q1.y) * (q2.x - q1.x) - (p1.x - q1.x) * (q2.y - q1.y);
            double g = (p2.x - p1.x) * (q2.y - q1.y) - (p2.y - p1.y) * (q2.x - q1.x);
            if (g != 0) {
                // t is the position of the crossing along p1-p2. Both bounds are strict.
                double t = f/g;

                double d = q2.x - q1.x;

                // Normal intersection:
                if (t > 0 && t < 1 && d != 0) {
                    // tt is the crossing's x offset from q1. After the sign flip it must lie
                    // strictly inside (0, d).
                    double tt = p1.x - q1.x + t * (p2.x - p1.x);
                    if (d < 0) {
                        tt = -tt;
                        d = -d;
                    }
                    if (tt > 0 && tt < d) {
                        // z is interpolated along the first bond only.
                        return new DPoint3(p1.x + t * (p2.x - p1.x),
                                           p1.y + t * (p2.y - p1.y),
                                           p1.z + t * (p2.z - p1.z)
                                           );
                    }
                }
            }
        }
        return null;
    }


    /**
     * The parts are separated by spaces, except that E/Z goes on a new line. The query string is
     * appended with no separator. Returns null when there is nothing to show.
     */
    private String createBondLabel(MolBond b, MoleculeGraph mol,
                                   StringBuffer sbuf) {
        sbuf.setLength(0);
        /* topology indicator
         * E/Z indicator
         * bond length indicator
         * bond query string
         */
        int dispopts = common.getDispopts();
        int flags = b.getFlags();
        int stereo2 = flags & 0x1c0;
        if ((stereo2 & 0x100) != 0) {
            sbuf.append("C/T?");
        }
        int topology = flags & 0xc00;
        if (topology != 0) {
            if (sbuf.length() != 0) {
                sbuf.append(' ');
            }
            // 1024 gives "rng"; any other nonzero topology gives "chn".
            sbuf.append((topology == 1024) ? "rng" : "chn");
        }

        if ((dispopts & 0x10000) != 0) {
            if (sbuf.length() != 0) {
                sbuf.append('\n');
            }
            int ez = mol.getStereo2(b);
            if (ez != 0) {
                sbuf.append((ez == 128) ?
                            "\\small{(Z)}" :
                            ((ez == 64) ? "\\small{(E)}" : "\\small{(?)}"));
            }
        }

        if ((dispopts & 0x2000) != 0) {
            if (sbuf.length() != 0) {
                sbuf.append(' ');
            }
            // The length is rounded to hundredths. For example, 1.057 gives l=106, which prints as
            // "1.06"; 1.0 prints as "1.00". Prefixing "0" and keeping the last two characters pads
            // 5 to "05".
            int l = (int)(100 * b.getLength() + 0.5);
            sbuf.append(String.valueOf(l/100));
            sbuf.append('.');
            String s = "0"+l%100;
            sbuf.append(s.substring(s.length()-2,s.length()));
        }

        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();

        /* basepair connection labeling by the " char
         */
        if (a1.getAtno() == 115 || a2.getAtno() == 115) {
            // Both ends are checked, so a bond between two 115 atoms can receive two quote marks.
            for (int j = 0; j < 2; j++) {
                MolAtom a, aa;
                if (j == 0) {
                    a = a1;
                    aa = a2;
                } else {
                    a = a2;
                    aa = a1;
                }
                if (a.getAtno() == 115) {
                    int aaindex = mol.indexOf(aa);
                    int n = a.getBondCount();
                    if (n > 1) {
                        int k;
                        for (k = n-1; k >= 0; k--) {
                            CNode aaa = a.getLigand(k);
                            if (aaa != aa && mol.indexOf(aaa) > aaindex) {
                                break;
                            }
                        }
                        // The quote is added only when no other ligand of a has a higher index in
                        // mol than aa, and only if a has more than one bond.
                        if (k == -1) {
                            if (sbuf.length() != 0) {
                                sbuf.append(' ');
                            }
                            sbuf.append('\"');
                        }
                    }
                }
            }
        }

        String querystr = b.getQuerystr();
        if (querystr != null) {
            sbuf.append(querystr);
        }

        /* wedge bonds with unspecified stereo parity
         * get a "question mark" note
         */
        int stereo1 = flags & 0x30;
        if (stereo1 == 32 || stereo1 == 16) {
            // The "?" is driven by the end whose wedge matches the bond's stereo flags.
            MolAtom parityatom = (b.getStereo1(a1) == stereo1) ? a1 : a2;
            int chiralitySupport = ((dispopts & 0xc000) >> 14);

            int unspecparity = parityatom.getFlags() & 0x40;
            if (unspecparity == 64) {
                sbuf.append("?");
            }
        }


        return (sbuf.length() != 0) ? sbuf.toString() : null;
    }


    private void resetFonts0() {
        normalFont = null;
        normalFontMetrics = null;

        italicFont = null;
        italicFontMetrics = null;

        boldFont = null;
        boldFontMetrics = null;

        smallFont = null;
        smallFontMetrics = null;

        labelFont = null;
        labelFontMetrics = null;

        bigBoldFont = null;
        bigBoldFontMetrics = null;
    }
    
    /**
     * This also resets FontMaker's static state, so the next initFonts rebuilds every font.
     */
    public void resetFonts() {
        resetFonts0();
        FontMaker.staticReset();
    }


    private void initFonts(Graphics2D g) {

        Font[] fts;
        if (TextGraphics.JAVA12_TEXT_SCALING) {
            fts = new Font[] {
                    common.getBaseFont(),
                    common.getBaseItalicFont(),
                    common.getBaseSmallFont(),
                    common.getBaseLabelFont(),
                    common.getBaseBoldFont(),
                    common.getBaseBigBoldFont(),
            };
        } else {
            fts = FontMaker.initFonts(g,
                                      new Font[] {
                                          normalFont,
                                          italicFont,
                                          smallFont,
                                          labelFont,
                                      },
                                      imageSize.scale,
                                      atomSize,
                                      common.getBaseFont());
        }
        
        // The result must follow this order: normal, italic, small, label, bold, big bold. The
        // normal font is also made current on g.
        if ((normalFont = fts[0]) != null) {
            normalFontMetrics = getFontMetrics(fts[0], g);
            if (g != null) {
                g.setFont(fts[0]);
            }
        }

        if ((italicFont = fts[1]) != null) {
            italicFontMetrics = getFontMetrics(fts[1], g);
        }
        if ((smallFont = fts[2]) != null) {
            smallFontMetrics = getFontMetrics(fts[2], g);
        }
        if ((labelFont = fts[3]) != null) {
            labelFontMetrics = getFontMetrics(fts[3], g);
        }

        if ((boldFont = fts[4]) != null) {
            boldFontMetrics = getFontMetrics(fts[4], g);
        }
        if ((bigBoldFont = fts[5]) != null) {
            bigBoldFontMetrics = getFontMetrics(fts[5], g);
        }
    }

    /* Get adjacent bond weights.
     */
    private static int bondweights(MolAtom a, double[] w, String s, CTransform3D preTransform) {
        // dir is taken from the vertical weight before the weights are zeroed below.
        a.bondweights(w, preTransform);
        int dir = (w[1] < 0) ? 1 :
                  (w[1] > 0) ? -1 : 0;
        if (s != null) {
            int l = s.length();
            // Examples: "C" loses both components; "Cl" loses both; "NH" loses only the vertical
            // one. Only labels starting with '[' keep the vertical weight.
            if (l <= 1 || l == 2 && !s.equals(s.toUpperCase())) {
                w[0] = 0.0; // eliminate horizontal component
            }
            if (l >= 1 && s.charAt(0) != '[') {
                w[1] = 0.0; // eliminate vertical component
            }
        }    
        return dir;
    }

    private static FontMetrics getFontMetrics(Font f, Graphics2D g) {
        if (g != null) {
            return g.getFontMetrics(f);
        } else {
            // Without a Graphics, the toolkit metrics are used, so they may differ from the
            // rendering device.
            return Toolkit.getDefaultToolkit().getFontMetrics(f);
        }
    }

    public static Font makeFont(int style, int size, MolPainterCommon common) {
        return FontMaker.makeFont(style, size, common.getBaseFont());
    }



    
    private int getDim(MoleculeGraph mol, int opts) {
        return getDim(mol, opts, preTransform);
    }

    /**
     * Drawing is 3D if the molecule is 3D, the display bits 0x38 equal 24, or the pre-transform is
     * 3D.
     */
    private static int getDim(MoleculeGraph mol, int opts, CTransform3D t) {
        return (mol.getDim() == 3 ||
                (opts & 0x38) == 24 ||
                t.is3d()) ? 3 : 2;
    }

    public void initZoom() {
        // Both transforms are reset together so the inverse stays consistent with the forward
        // transform.
        preTransform.setScale(1.0);
        invPreTransform.setScale(1.0);
        updateTransform();
    }

    public static double[] getLargestBondAngle2D(MolAtom a) {
        int nb = a.getBondCount();
        int[] bi = new int[nb];
        for (int i = 0; i < nb; i++) {
            bi[i] = i;
        }
        return getLargestBondAngle2D(bi, bondAngles(a, bi));
    }

    /**
     * Reorders angles and bi in place. Returns {start angle, gap} of the widest gap; with no bonds
     * this is {0, 0}.
     */
    public static double[] getLargestBondAngle2D(int[] bi, double[] angles) {
        sortAngles(angles, bi, null);
        
        double[] diffs = calcAngleDiffs(angles, bi, null);
        double ldiff = 0.0;
        double langle = 0.0;
        for (int i = 0; i < angles.length; i++) {
            if (Math.abs(diffs[i]) > ldiff) {
                langle = angles[i];
                ldiff = diffs[i];
            }
        }
        return new double[] {langle, ldiff};
    }

    public static double[] bondAngles(MolAtom a0, int[] bi) {
        double[] angles = new double[bi.length];
        DPoint3 p0 = a0.getLocation();
        for (int i = 0; i < bi.length; i++) {
            MolAtom a = (MolAtom)a0.getLigand(bi[i]);
            angles[i] = p0.angle2D(a.getX(), a.getY());
        }
        return angles;
    }

    /**
     * Sorts its inputs in place. For sorted angles 0, π/2, π, the diffs are π/2, π/2, π; the last
     * value wraps around through 2π. A single bond gives a diff of 2π.
     */
    public static double[] calcAngleDiffs(double[] angles, int[] bi, int[] ai) {
        sortAngles(angles, bi, ai);
        int n = angles.length;
        double[] diffs = new double[n];
        for (int i = 0; i < n-1; i++) {
            diffs[i] = angles[i+1] - angles[i];
        }
        if (n > 0) {
            diffs[n-1] = angles[0] - angles[n-1] + 2 * Math.PI;
        }

        return diffs;
    }
}
