package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private static String os = System.getProperty("os.name"); // NOI18N
    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private double mag0;

    // fonts for atom and bond labelling
    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font smallFont;
    private transient Font labelFont = null;
    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics labelFontMetrics = null;
    private transient DPoint3[] screenCoords;

    private ArrayList<RoundRectangle2D> coveringLabels =
            new ArrayList<RoundRectangle2D>();

    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D preTransform = new CTransform3D();
    private int atomMinx;
    private int atomMiny;
    private boolean isTransparent = false;
    private boolean isClipping = true;

    private void paintAtom(
             Graphics2D g, LinePainter lpainter, 
             MolAtom a, MoleculeGraph umol,
             MoleculeGraph molg, RgMoleculeGraphIface rgmol,
             boolean showChiral[][], boolean is3d,
             AtomLabeller alabeller, List<MolAtom> attachpts, double[] bwght,
             MDocument doc) {
        int dispopts = common.getDispopts();
        boolean showRS = imageSize.scale >= 5 && 
                checkShowRS(a, umol, molg, rgmol, showChiral);

        int atomIndex = umol.indexOf(a);
        DPoint3 p = screenCoords[atomIndex];
        int intpx = (int) Math.round(p.x);
        int intpy = (int) Math.round(p.y);
        // The minimum screen position is tracked before the visibility test, so hidden atoms still
        // count toward it.
        if (intpx < atomMinx) {
            atomMinx = intpx;
        }
        if (intpy < atomMiny) {
            atomMiny = intpy;
        }
        // Attachment points are collected before the visibility return, so they are kept for
        // hidden atoms too.
        if (a.getAttach() != 0 && isAttachVisible(a, common)) {
            attachpts.add(a);
        }
        if (!common.isAtomVisible(a)) {
            return;
        }
        a.getFlags();
        int style = common.getRenderingStyle();
        int ballR = 0;

        int labelit = getLabelVisibility(a, alabeller, p, umol);
        // Bit 1 shows the symbol, bit 2 the extra labels, and bit 4 the hydrogens.
        boolean hydrit = (labelit & 4) != 0;

        if (style == 393216
                || style == 524288) {
            Image img = getBallImage(a, molg, imageSize.scale / 1.54);
            if (img != null) {
                double covr = MolAtom.covalentRadiusOf(a.getAtno(), 1);
                // The radius is the covalent radius in screen units, e.g. 0.77 at scale 30 gives
                // 30/1.54*0.77 = 15 px. The image is then drawn as a 30 px square from p - 15.
                double r = covr * imageSize.scale / 1.54;
                if (style == 393216) {
                    r *= common.getBallRadius();
                }
                ballR = (int) Math.round(r);
                int w = (int) (2.0 * r + 0.5);
                int x = (int) Math.round(p.x - r);
                int y = (int) Math.round(p.y - r);
                g.drawImage(img, x, y, w, w, null);
                if (x < atomMinx) {
                    atomMinx = x;
                }
                if (y < atomMiny) {
                    atomMiny = y;
                }
            }
        }
        boolean showLonePairs = 
                a.getElectronProp() > -3;
        boolean showRadical = a.getRadical() > 0;
        // && binds tighter than ||, so this early return also happens whenever normalFontMetrics
        // is null, even if the atom has labels. Zeroing the corners keeps an earlier label box
        // from staying on an atom drawn without a label.
        if (labelit == 0 && (!showRS || atomIndex < 0)
                && !showLonePairs && !showRadical || normalFontMetrics == null) {
            if (style == 131072) {
                Color color = getColor(a, doc);
                g.setColor(color);
                int w = getLineThicknessAsInt();
                // A square of side 2w+1 centered on the atom, e.g. w = 2 gives 5x5 pixels from p -
                // 2.
                g.fillRect((int) Math.round(p.x - w), (int) Math.round(p.y - w),
                        2 * w + 1, 2 * w + 1);
            }
            a.setCorners(0.0, 0.0, 0.0, 0.0);
            return;
        }
        int lcenter[] = new int[7];
        StringBuffer sym = new StringBuffer();
        String lab = ""; // NOI18N
        int lp = 0;
        boolean lppaint = 
                (dispopts & 0x1000000) != 0;
        boolean autocalc = 
                (dispopts & 0x8000000) != 0;
        if (autocalc && lppaint) {
            lp = molg.getLonePairCount(atomIndex);
        } else {
            lp = a.getElectronProp();
        }
        // -1 becomes one pair, -2 and -3 become none, and any other value is used as the count.
        if (lp == -1) {
            lp = 1;
        } else if (lp == -2
                  || lp == -3) {
            lp = 0;
        }
        // A radical always forces the lone-pair painter. If lone pairs were not requested, the
        // count is zeroed first.
        if (a.getRadical() != 0) {
            if (!lppaint) {
                lp = 0;
            }
            lppaint = true;
        }

        if ((labelit & 1) != 0) {
            lcenter[5] = -1;
            int aamap = a.getAtomMap();
            int atno = a.getAtno();
            // These atom numbers show a map label instead of a symbol. Resetting labelit to 1
            // drops the extra labels, but hydrit was already taken.
            if (atno == 209 || atno == 210) {
                sym.append(aamap == 0 ? "Unmap" : "Map:" + aamap); // NOI18N
                labelit = 1;
            } else {
                String s = getAtomSymbol(a, hydrit, lppaint, dispopts,
                        lcenter, preTransform);
                if (lcenter[0] <= 0 && lcenter[1] <= 0) {
                    findAtomSymbol(a, s, lcenter);
                }
                // Above style 262144 a bare "H" symbol is left out unless the atom is selected.
                if (style <= 262144
                        || !s.equals("H") // NOI18N
                        || a.isSelected()) {
                    sym.append(s);
                }
            }
        }
        if ((labelit & 2) != 0) {
            lab = alabeller.getLabels(a, atomIndex);
        }

        if (showRS) {
            int rs = umol.getChirality(atomIndex);
            if (rs != 0) {
                appendRS(sym, rs, lcenter);
            }
        }
        double x0 = p.x, y0 = p.y;

        if (sym.length() != 0 || lab.length() != 0) {
            paintAtomLabel(g, lpainter, a, atomIndex, sym.toString(), lab,
                    p, lcenter, bwght, is3d, ballR, style, doc);
        }

        if (lppaint) {
            Color color = getColor(a, doc);
            g.setColor(color);
            paintLonePairs(g, a, lp, hydrit);
        }
    }


    private static void appendRS(StringBuffer sym, int rs, int[] lcenter) {
        // Bit 0x40 adds "?", 0x80 gives R, and 0x100 gives S. R wins when both are set, e.g.
        // 0x80|0x40 gives "\italic{(R?)}".
        String unspec = ((rs & 0x40) == 64)
                ? "?" // NOI18N
                : "";
        String s;
        if ((rs & 0x80) == 128) {
            s = "\\italic{(R" + unspec + ")}"; // NOI18N
        } else if ((rs & 0x100) == 256) {
            s = "\\italic{(S" + unspec + ")}"; // NOI18N
        } else {
            s = ""; // NOI18N
        }
        // When R/S is the whole label, lcenter[1] is set to 3 for its placement.
        if (sym.length() == 0 && s.length() != 0) {
            lcenter[1] = 3;
        }
        sym.append(s);
    }


    private boolean checkShowRS(MolAtom a, MoleculeGraph umol,
            MoleculeGraph molg, RgMoleculeGraphIface rgmol,
            boolean showChiral[][]) {
        int dispopts = common.getDispopts();
        // Bits 14-15 give a level from 0 to 3, e.g. dispopts 0x8000 gives 2.
        int chiralitySupport = (dispopts & 0xc000) >> 14;
        boolean showRS = false;
        if (rgmol != null && rgmol.getRgroupCount() > 0) {
            int mind = molg.indexOf(a);
            // A root atom follows the root's absolute stereo flag. A substituent atom uses
            // showChiral[rgroup][member]. Atoms found in neither stay false.
            if (mind >= 0) {
                if (rgmol.getRootG().isAbsStereo()) {
                    showRS = true;
                }
            } else {
                long rs = rgmol.getRgroupMemberID(a);
                if (rs != -1) { // on substituent
                    int rgindex = rgmol.getRgroupIndex(rs);
                    int mindex = rgmol.getRgroupMemberIndex(rs);
                    if (showChiral[rgindex][mindex]) {
                        showRS = true;
                    }
                }
            }
            showRS = showRS && (chiralitySupport == 2
                    || chiralitySupport == 1);
        } else {
            // Parsed as 2 || (1 && (...)). Support level 2 always shows R/S. Level 1 shows it only
            // in absolute-stereo molecules or for atoms whose stereo group type is 1.
            showRS = chiralitySupport == 2
                    || chiralitySupport == 1
                    && (umol.isAbsStereo()
                    || a.getStereoGroupType() == 1);
        }
        return showRS;
    }


    private void paintAtomLabel(Graphics2D g, LinePainter lpainter,
            MolAtom a, int atom_index, 
            String sym, String lab, DPoint3 p, int lcenter[],
            double bwght[], boolean is3d, int ballR,
            int style, MDocument doc) {
        ColorCollection colors = getColors();

        TextGraphics symtxt = new TextGraphics(sym, lcenter);
        // The font fields are swapped for this atom's set font and restored at the end, so the
        // override never leaks to the next atom.
        Font oldNormal = normalFont;
        Font oldItalic = italicFont;
        Font oldSmall = smallFont;
        Font newFont = common.getAtomSetFont(a.getSetSeq(), doc);
        if (newFont != null) {
            // All factors are ints, so /12 is integer division before the result becomes a double.
            // For example, size 12 at scale 28 gives (int)11.7 = 11, then 12*11/12 = 11, and the
            // small font is (int)(11/1.3) = 8.
            double newSize = newFont.getSize() * (int) (imageSize.scale * 0.4 + 0.5) / 12;
            normalFont = FontMaker.makeFont(newFont.getStyle(), (int) newSize, newFont);
            italicFont = FontMaker.makeFont(Font.ITALIC, (int) newSize, newFont);
            smallFont = FontMaker.makeFont(newFont.getStyle(), (int) (newSize / 1.3), newFont);
        }
        FontMetrics fontm = getFontMetrics(normalFont, g);
        FontMetrics ifontm = getFontMetrics(italicFont, g);
        FontMetrics sfontm = getFontMetrics(smallFont, g);
        FontMetrics lfontm = labelFontMetrics;
        
        boolean hasRightNameLabel = a instanceof SgroupAtom ? ((SgroupAtom) a).hasAlternativeName() && ((SgroupAtom) a).getRightName() != null : false;
        // A null Graphics only measures. The result packs the width in the low 16 bits and the
        // vertical offset in the high bits, which are unpacked below.
        int symdim = symtxt.draw(0, 0, 0, null, getTextScale(),
                normalFont, fontm, italicFont, ifontm,
                smallFont, sfontm, lcenter, 
                hasRightNameLabel, null, null);

        int labdim = 0;
        int caldim_1 = 0;
        int caldim_2 = 0;
        int caldim_3 = 0;
        TextGraphics labtxt = null;
        TextGraphics labcoretxt = null;
        TextGraphics caltxt1 = null;
        TextGraphics caltxt2 = null;
        TextGraphics caltxt3 = null;
        
        if (!lab.equals("")) {       // NOI18N
            labcoretxt = labtxt = new TextGraphics(lab, null);
            labdim = labtxt.draw(0, 0, 0, null, null, getTextScale(),
                    normalFont, fontm, italicFont, ifontm,
                    labelFont, lfontm, 
                    null, null);
            String extraLabel = a.getExtraLabel();
            if(extraLabel != null && !extraLabel.equals("")){   // NOI18N
                // The core text is lab up to the first occurrence of extraLabel, closed with "}".
                // extraLabel must occur in lab, otherwise substring throws.
                labcoretxt = new TextGraphics(lab.substring(0, lab.indexOf(extraLabel)) + "}", null); // NOI18N
                if(extraLabel.indexOf("|") == -1){              // NOI18N
                    caltxt1 = new TextGraphics("_{"+extraLabel+"}", null);  // NOI18N
                    caldim_1 = caltxt1.draw(0, 0, 0, null, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, null);
                } else {
                    // Split at the first "|" into two subscripts joined by a subscript comma, e.g.
                    // "a|b" gives "_{a}", "_{,}", "_{b}".
                    int idx = extraLabel.indexOf("|");                  // NOI18N

                    caltxt1 = new TextGraphics("_{"+extraLabel.substring(0, idx)+"}", null);  // NOI18N
                    caldim_1 = caltxt1.draw(0, 0, 0, null, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, null);
                    caltxt2 = new TextGraphics("_{,}", null);           // NOI18N
                    caldim_2 = caltxt2.draw(0, 0, 0, null, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, null);
                    caltxt3 = new TextGraphics("_{"+extraLabel.substring(idx+1)+"}", null);   // NOI18N
                    caldim_3 = caltxt3.draw(0, 0, 0, null, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, null);
                }
            }
        }
        
        int wsym = symdim & 0xffff;
        int symdy = symdim >> 16;
        int ascent = fontm.getAscent();
        int descent = fontm.getDescent();
        int h = ascent + descent;
        int vertdir = lcenter[2];
        if (style <= 262144) {
            bondweights(a, bwght, sym, preTransform);
        }

        int xl = (int) Math.round(p.x);
        int yl = (int) Math.round(p.y);
        if (sym.length() > 0) {
            // lcenter[5] is -1 unless getAtomSymbol set it. A non-negative start with a positive
            // span centers the label on that span instead of on the whole text.
            if (lcenter[5] >= 0 && lcenter[6] > 0 && sym.charAt(0) != '[') {
                SgroupAtom sa = null;
                int k = 0;
                if (a instanceof SgroupAtom) {
                    sa = (SgroupAtom) a;
                    k = sa.getLabelCenter();
                }
                if (sa != null && k == 0 && !sa.hasAlternativeName()) {
                    xl = (int) Math.round(p.x - wsym * 0.5);
                } else {
                    xl = (int) Math.round(p.x - 0.5 * (2 * lcenter[5] + lcenter[6]));
                }
            } else {
                // Shift left by half the width times (1 + bwght[0]). With wsym 20 and bwght[0] at
                // 0 the shift is 10, at 1 it is 20, and at -1 it is 0.
                xl = (int) Math.round(p.x - 0.5 * wsym * (1 + bwght[0])); // normal
            }
        }
        // The baseline offset is taken from the max advance on Linux and from the font height
        // elsewhere.
        if (MolPainter.os.equals("Linux")) { // NOI18N
            yl = (int) Math.round(p.y + 0.225 * fontm.getMaxAdvance());
        } else {
            yl = (int) Math.round(p.y + 0.3 * fontm.getHeight());
        }
        // A positive vertdir raises the text by the whole vertical offset, and 0 by half of it.
        if (vertdir > 0) {
            yl -= symdy;
        } else if (vertdir == 0) {
            yl -= symdy / 2;
        }

        boolean selected = a.isSelected();
        boolean valenceerr = (common.isValenceErrorVisible()
                && common.isErrorVisible() || common.isValenceErrorVisibleInView()) && a.hasValenceError();
        g.setColor(selected ?
                (valenceerr ? Color.red : colors.getSelectionColor())
                : colors.getBackground());
        // The corners are taken from the label box in molecule coordinates and then passed through
        // preTransform, so the label box follows the same transform.
        DPoint3 nw = calcMolP(xl, yl - ascent);
        DPoint3 se = calcMolP(xl + wsym, yl + descent);
        preTransform.transform(nw);
        preTransform.transform(se);
        a.setCorners(nw.x, nw.y, se.x, se.y);

        int nb = countVisibleBonds(a, common);
        // Parsed as (style <= 262144 && nb != 0 && symbol non-empty) || selected, so a selected
        // atom always gets its background drawn.
        if (style <= 262144 && nb != 0
                && !sym.equals("") || selected // NOI18N
            ) {
            h += symdy;
            if (is3d) {
                int w = (int) (getLineThickness(
                        imageSize.scale / 1.54,
                        common.getWireThickness(), 1.0, 0) + 0.5);
                for (int y = -w; y <= w; y++) {
                    int xmax = (int) Math.round(Math.sqrt(w * w - y * y));
                    for (int x = -xmax; x <= xmax; x++) {
                    }
                }
            } else {
                int x = xl;
                // Widen a narrow symbol box to h/2 and keep it centered. With h 20 and wsym 6, x
                // moves left by 2 and wsym becomes 10. The wider wsym is also used for the labels
                // and the error underline.
                if (wsym < h / 2) {
                    x -= (h / 2 - wsym) / 2;
                    wsym = h / 2;
                }

                MoleculeGraph molg = doc == null ? null : doc.getMainMoleculeGraph();
                int cmd = selected ? 3 : 2;
                boolean toClear = true;
                // the background of an unselected atom in an S-group of type 14 is not cleared
                if (!selected && molg != null && molg instanceof Molecule) {
                    Molecule mol = (Molecule) molg;
                    Sgroup sg = mol.findSmallestSgroupContaining(a);
                    if (sg != null && sg.getType() == 14) {
                        toClear = false;
                    }
                }

                if (toClear) {
                    symtxt.draw(cmd, xl, yl, g, getTextScale(),
                            normalFont, fontm, italicFont, ifontm,
                            smallFont, sfontm, lcenter, 
                            hasRightNameLabel, coveringLabels, !isTransparent && isClipping ? getBackground() : null);
                }
            }
        }
        Color color = colors.getForeground();
        if (!selected) {
            if (style <= 262144) {
                color = getColor(a, doc);
            }
        }
        g.setColor(color);
        int one[] = new int[7];
        one[0] = one[1] = one[2] = one[3] = one[4] = one[5] = one[6] = 0;
        symtxt.draw(1, xl, yl, g, getTextScale(),
                normalFont, fontm, italicFont, ifontm,
                smallFont, sfontm, lcenter, 
                hasRightNameLabel, null, getBackground());
        if (labtxt != null) {
            g.setColor(colors.getForeground());
            int dims[] = new int[]{labdim, 0};
            Point elp = getLabelsP(a, xl, yl, wsym, dims, null, lcenter, sfontm, fontm, ballR);
            g.setColor(colors.getExtraLabelColor());
            labcoretxt.draw(1, elp.x, elp.y, g, null, getTextScale(),
                    normalFont, fontm, italicFont, ifontm,
                    labelFont, lfontm, 
                    null, getBackground());
            if(caltxt1 != null){
                // An extra label color of 0 means the foreground color is used.
                g.setColor(a.getExtraLabelColor(0) == 0 ? colors.getForeground() : new Color(a.getExtraLabelColor(0)));
                // The subscript pieces are right-aligned to the end of the label. With labdim 40
                // and widths 6, 3, 5 they start at offsets 26, 32 and 35.
                caltxt1.draw(1, elp.x+labdim-(caldim_1 + caldim_2 + caldim_3), elp.y, g, null, getTextScale(),
                    normalFont, fontm, italicFont, ifontm,
                    labelFont, lfontm, 
                    null, getBackground());
                if(caltxt2 != null){
                    g.setColor(color);
                    caltxt2.draw(1, elp.x+labdim-(caldim_2 + caldim_3), elp.y, g, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, getBackground());
                    g.setColor(a.getExtraLabelColor(1) == 0 ? colors.getForeground() : new Color(a.getExtraLabelColor(1)));
                    caltxt3.draw(1, elp.x+labdim-caldim_3, elp.y, g, null, getTextScale(),
                        normalFont, fontm, italicFont, ifontm,
                        labelFont, lfontm, 
                        null, getBackground());
                }
            }
            g.setColor(color);
        }
        if (xl < atomMinx) {
            atomMinx = xl;
        }
        if (yl - ascent < atomMiny) {
            atomMiny = yl - ascent;
        }
        if (valenceerr && !selected) {
            g.setColor(Color.red);
            lpainter.drawLine(g, xl, yl + 1, 0.0, xl + wsym, yl + 1, 0.0, null, false);
        }
        normalFont = oldNormal;
        italicFont = oldItalic;
        smallFont = oldSmall;
    }

    private void paintLonePairs(Graphics2D g, MolAtom a, int lp, boolean implh) {
        // The module is looked up by name on each call. The argument order must match what it
        // reads.
        MarvinModule mm = (MarvinModule) MarvinModule.load("LonePairPainter", null); // NOI18N
        Object args[] = new Object[]{
            g,
            preTransform,
            transformMatrix,
            a,
            new Double(0.4 * mag0 * 1.54),
            new Integer(lp),
            new Boolean(implh),
            smallFont
        };
        mm.modfunc(args);
    }

    private int getLabelVisibility(MolAtom a, AtomLabeller alabeller, 
                                   DPoint3 p, MoleculeGraph mol) {
        int nb = countVisibleBonds(a, common);
        int ret = alabeller.getLabelVisibility(a, nb, mol.getDim());

        // show the label of an atom between two nearly collinear bonds of the same type
        int style = common.getRenderingStyle();
        // This check applies only to style 0, 2D, exactly two visible bonds of one type, and a
        // symbol not already shown.
        if (style == 0
                && (ret & 1) == 0
                && nb == 2
                && a.getBond(0).getType() == a.getBond(1).getType()
                && mol.getDim() == 2) {
            MolBond b1 = a.getBond(0);
            MolBond b2 = a.getBond(1);
            // When explicit H bonds are not counted, bonds 0 and 1 may lead to hydrogens, so the
            // first two bonds to non-H atoms are used instead.
            if (nb != a.getBondCount()) { // there is H-atom
                b1 = b2 = null;
                int j = 0;
                while (b2 == null) {
                    MolBond b = a.getBond(j++);
                    MolAtom otherEnd = b.getOtherAtom(a);
                    if (otherEnd.getAtno() != 1) { // no H atom
                        if (b1 == null) {
                            b1 = b;
                        } else {
                            b2 = b;
                        }
                    }
                }
            }
            MolAtom a1 = b1.getOtherAtom(a);
            MolAtom a2 = b2.getOtherAtom(a);
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);
            if (i1 >= 0 && i2 >= 0) {
                DPoint3 p1 = screenCoords[i1];
                DPoint3 p2 = screenCoords[i2];
                double dx1 = p1.x - p.x;
                double dy1 = p1.y - p.y;
                double dx2 = p2.x - p.x;
                double dy2 = p2.y - p.y;
                // dot product of the bond vectors
                double c = dx1 * dx2 + dy1 * dy2;
                // c < 0 means the bonds point to opposite sides. Dividing c² by both squared
                // lengths gives cos², and cos² > 0.98 means the angle is within about 8 degrees of
                // a straight line (cos ≈ -0.99, about 172 degrees).
                if (c < 0) {
                    // squared cosine of the angle
                    c *= c / (dx1 * dx1 + dy1 * dy1)
                            / (dx2 * dx2 + dy2 * dy2);
                    if (c > 0.98) {
                        ret |= 1;
                        int h = a.getImplicitHcount() + a.getExplicitHcount();
                        int dispopts = common.getDispopts();
                        // Hydrogens are labelled too when the atom has any and display bits 0-1
                        // are set.
                        if (h != 0 && (dispopts & 3) != 0) {
                            ret |= 4;
                        }
                    }
                }
            }
        }
        // For bonded carbon, bits 0x30000000 override everything above. A value of 0 hides the
        // symbol, 0x20000000 forces it, and any other value keeps the computed visibility.
        if (a.getAtno() == 6 && a.getBondCount() != 0) {
            int f = 
                    common.getDispopts() & 0x30000000;
            if (f == 0) {
                ret &= ~1;
            } else if (f == 536870912) {
                ret |= 1;
            }
        }
        return ret;
    }


    private static int countVisibleBonds(MolAtom a, 
            MolPainterCommon common) {
        int nb = a.getBondCount();
        // When bit 4 is clear, explicit H atoms are not counted as visible bonds.
        if ((common.getDispopts() & 4) == 0) {
            nb -= a.getExplicitHcount();
        }
        return nb;
    }
    
    
}
