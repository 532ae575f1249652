package beldetia.marvin.paint.internal;
import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable
{

    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    /**
     * Not serialized, so it is null after deserialization until screen coordinates are set again.
     */
    private transient DPoint3[] screenCoords;
    private Map<Point, Color> ringColors = new HashMap<Point, Color>();

    private boolean anyBondIsSolidLine = false;
    private boolean isClipping = true;

    private DPoint3[][] getCoveringPolygons(Graphics2D g, MoleculeGraph umol,
            Object[] objs, MolBond b, int i, MolAtom a1, MolAtom a2,
            int index1, int index2) {
        ArrayList<DPoint3[]> polygonPoints = new ArrayList<DPoint3[]>();
        boolean explicitHOn = (common.getDispopts() & 4) != 0;
        int thickness = getLineThicknessAsInt();
        int w = 4 * thickness;
        // Only bonds after index i with the same parent are checked. Each crossing bond
        // contributes a polygon whose width depends on its type: 7x the thickness for triple, 4x
        // for double, 2x for single, and the last width for other types.
        for (int j = i + 1; j < objs.length; ++j) {
            if (objs[j] instanceof MolBond) {
                MolBond bb = (MolBond) objs[j];
                // Skipped when explicit hydrogens are off and both atoms of bond b are hydrogen.
                if ((bb.getParent() != b.getParent()) || (!explicitHOn
                        && a1.getAtno() == 1 && a2.getAtno() == 1)) {
                    continue;
                }
                DPoint3 p = crossing(umol, b, bb, a1, a2, index1, index2,
                        screenCoords);
                if (p != null) {
                    if (bb.getType() == 3) {
                        w = 7 * thickness;
                    } else if (bb.getType() == 2) {
                        w = 4 * thickness;
                    } else if (bb.getType() == 1) {
                        w = 2 * thickness;
                    }
                    polygonPoints.add(DrawingUtil.getBondBounds(w,
                            screenCoords[umol.indexOf(bb.getAtom1())],
                            screenCoords[umol.indexOf(bb.getAtom2())]));
                }
            }
        }
        DPoint3[][] ppoints = new DPoint3[polygonPoints.size()][];
        polygonPoints.toArray(ppoints);
        return ppoints;
    }

    private static String getSuperScript(Sgroup sg) {
        String superScript = sg.getSuperscript();
        // The total charge is appended to the superscript only for charge location 2 and a
        // non-zero charge.
        if (sg.getChargeLocation() == 2
                && sg.getTotalCharge() != 0) {
            superScript += LonePairPainter.getChargeString(sg.getTotalCharge());
        }
        return superScript;
    }

    private DPoint3[] calcScriptPositions(Sgroup sg, Graphics2D g,
            DPoint3[] q, DPoint3 sa) {
        DPoint3[] sc = null;
        if (sg != null) {
            Rectangle subScriptBounds = getTextBounds(g, sg.getSubscript());
            Rectangle superScriptBounds = getTextBounds(g, getSuperScript(sg));
            sc = DrawingUtil.calcScriptPosition(subScriptBounds,
                    superScriptBounds, q);
        }
        return sc;
    }

    private DPoint3[] drawSimplePolymerBracket(Graphics2D g, DPoint3 p1,
            DPoint3 p2, Sgroup sg) {
        DPoint3[] q = null;
        double r = p1.distance(p2);
        // For coincident points no bracket is drawn and q stays null.
        if (r > 0) {
            //scale factor to p1-p2 distance
            double ratio = 0.7;
            Sgroup parent = sg.getParentSgroup();
            //smaller bracket if the parent sgroup has crossing bonds
            if (sg.getType() == 2
                && parent != null
                && parent.getType() == 5
                && parent.findCrossingBonds().length > 0) {
                ratio = 0.1;
            }
            if (sg.getType() == 5) {
                ratio = 0.9;
            }
            q = DrawingUtil.calcSimplePolymerBracket(p1, p2, ratio);
            for (int i = 0; i < q.length; i++) {
                calcGP(q[i]);
            }
            // Draws the bracket spine from q[0] to q[1] and the two hooks from q[0] to q[2] and
            // from q[1] to q[3].
            g.drawLine((int) Math.round(q[0].x), (int) Math.round(q[0].y),
                    (int) Math.round(q[1].x), (int) Math.round(q[1].y));
            g.drawLine((int) Math.round(q[0].x), (int) Math.round(q[0].y),
                    (int) Math.round(q[2].x), (int) Math.round(q[2].y));
            g.drawLine((int) Math.round(q[1].x), (int) Math.round(q[1].y),
                    (int) Math.round(q[3].x), (int) Math.round(q[3].y));
        }
        return calcScriptPositions(sg, g, q, p1);
    }

    private static final boolean isOuterBondOfLinkNode(MolAtom a1, MolAtom a2) {

        // An index of -1 marks an unset outer atom and is never matched.
        int outer1 = a1.getLinkNodeOuterAtom(0);
        int outer2 = a1.getLinkNodeOuterAtom(1);
        return (outer1 != -1 && a1.getLigand(outer1) == a2) ||
                (outer2 != -1 && a1.getLigand(outer2) == a2);
    }

    private void drawLinkNodeBracket(Graphics2D g, MolAtom a, DPoint3 p1,
            DPoint3 p2) {
        int max = a.getMaxRepetitions();
        // No bracket is drawn for a repetition count of 1 or less, or for coincident points.
        if (max <= 1) {
            return;
        }
        double r = p1.distance(p2);
        if (r <= 0) {
            return;
        }
        // Half-width of the bracket. For example, a scale of 40 gives c = 40 * 1.54 / 4 = 15.4.
        double c = imageSize.scale * 1.54 / 4;
        double ex = (p1.x - p2.x) / r;
        double ey = (p1.y - p2.y) / r;
        double ez = (p1.z - p2.z) / r;
        // The bracket sits one third of the way from p1 toward p2.
        double x0 = (2 * p1.x + p2.x) / 3;
        double y0 = (2 * p1.y + p2.y) / 3;
        double z0 = (2 * p1.z + p2.z) / 3;
        double fx = -ey;
        double fy = +ex;
        double dx = c * fx;
        double dy = c * fy;
        double x1 = x0 - dx;
        double y1 = y0 - dy;
        double x2 = x0 + dx;
        double y2 = y0 + dy;
        int[] x = new int[4];
        int[] y = new int[4];
        x[0] = (int) Math.round(x1 + c * (ex - fx) / 3);
        y[0] = (int) Math.round(y1 + c * (ey - fy) / 3);
        x[1] = (int) Math.round(x1);
        y[1] = (int) Math.round(y1);
        x[2] = (int) Math.round(x2);
        y[2] = (int) Math.round(y2);
        x[3] = (int) Math.round(x2 - c * (ey - fy) / 3);
        y[3] = (int) Math.round(y2 + c * (ex - fx) / 3);
        // Draws 3 segments through the 4 points: a hook, the perpendicular bar, and a hook.
        for (int i = 0; i < 3; i++) {
            g.drawLine(x[i], y[i], x[(i + 1)], y[(i + 1)]);
        }
    }

    private void drawCircle(Graphics2D g, MolBond b, double[] ringCoords,
            boolean ismulticolors) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        /**
         * the key of MAP ringColors contains the ring center calculated by AromatiCalc
         * (ringCoords[0], ringCoords[1])
         */
        Point center = new Point((int) Math.round(ringCoords[0]), (int) Math.round(ringCoords[1]));
        Color ringColor = ringColors.get(center);
        boolean changedColor = false;
        /** first drawing time */
        if (ringColor == null) {
            ringColor = g.getColor();
            ringColors.put(center, ringColor);
            changedColor = true;
        }
        /** redraw ring circle */
        else {
            ColorCollection colors = getColors();
            /** selected bond drawn in selection color: redraw if the stored color differs and changing to multicolors */
            if (colors.getSelectionColor().equals(g.getColor()) && a1.isSelected() && a2.isSelected()) {
                if (!colors.getSelectionColor().equals(ringColor) && ismulticolors) {
                    changedColor = true;
                }
            }
            /** otherwise redraw if the stored color differs or if changing to multicolors */
            else if ((!ringColor.equals(g.getColor()) && !ringColor
                    .equals(colors.getForeground()) ||
                    (!ringColor.equals(colors.getForeground()) && ismulticolors))) {
                changedColor = true;
            }

            if (changedColor) {
                ringColor = colors.getForeground();
                ringColors.put(center, ringColor);
            }
        }

        if (changedColor) {

            Object old = GraphicsUtil.setStroke(g, getLineThickness());

            // Rounds the ring radius to the nearest integer.
            int r = (int) (ringCoords[3] + 0.5);
            Color oldcolor = g.getColor();
            g.setColor(ringColor);
            GraphicsUtil.drawEllipse(g, center.x, center.y, r , r);
            g.setColor(oldcolor);

            GraphicsUtil.setStroke(g, old);
        }
    }

    private void bondLine(Graphics2D g, LinePainter lpainter, MoleculeGraph mol, MolBond b,
            DPoint3 p1, int lab1, DPoint3 p2, int lab2,
            int flags, int halves, int dim, boolean chain, MDocument doc,
            Object[] objs, int index, MolAtom a1, MolAtom a2, int index1, int index2) {

        int dispopts = common.getDispopts();
        // Style is held in bits 17-19 of the display options. A value of 131072 or less means
        // neither bit 18 nor bit 19 is set.
        int style = dispopts & 0xe0000;
        boolean clkw = false, anticlkw = false;
        // Unpacks the bond flags: the low 4 bits give the type t (0 to 15), bits 4-5 give stereo1
        // (0, 16, 32 or 48), and bits 6-8 give stereo2, where 192 selects the crossed double bond.
        int t = flags & 0xf;
        int stereo1 = flags & 0x30;
        int stereo2 = flags & 0x1c0;
        boolean front;
        Shades shades;
        int setNo = b.getSetSeq();
        boolean near1;
        // Saves the wire and line thickness because a bond-set thickness may override them below.
        // Both are restored at the end, so the override never carries over to the next bond.
        double oldThickness = common.getWireThickness();
        double oldlpThickness = getLineThickness();

        if ((doc != null) && doc.getBondSetThickness(setNo) != 0) {
            double thickness = doc.getBondSetThickness(setNo);
            common.setWireThickness(thickness);

            lpainter.setLineThickness(getLineThickness());
        }

        // halves is used as a bit set. Bit 1 means the a1 end is drawn and bit 2 means the a2 end
        // is drawn, so 3 draws the whole bond in the bond's own shades instead of one atom's
        // shades.
        if (halves == 3) {
            shades = getShades(b, doc);
            // set near1 according to a1's bond count
            if (p2.z < p1.z) {
                near1 = (a1.getBondCount() == 1);
            }
            // set near1 according to a2's bond count
            else {
                near1 = (a2.getBondCount() == 1);
            }
            if (a1.getAtno() == 118) {
                p1 = a1.getLocation();
                calcGP(p1);
            }
            if (a2.getAtno() == 118) {
                p2 = a2.getLocation();
                calcGP(p2);
            }

        } else if (halves < 3) {
            // calculate the center of the bond and assign it to a1 or a2
            double x = (p1.x + p2.x) / 2;
            double y = (p1.y + p2.y) / 2;
            double z = (p1.z + p2.z) / 2;
            // Half-bond drawing moves p2 (or p1 in the else branch) to the midpoint in place, so
            // the caller's point objects are changed by this call.
            if (halves == 1) {
                near1 = (p2.z < p1.z) && (a1.getBondCount() == 1);
                p2.x = x;
                p2.y = y;
                p2.z = z;
                shades = getShades(a1, doc);
                if (a1.getAtno() == 118) {
                    p1 = a1.getLocation();
                    calcGP(p1);
                }
            } else {
                near1 = (p1.z < p2.z)  && (a2.getBondCount() == 1);
                p1.x = x;
                p1.y = y;
                p1.z = z;
                shades = getShades(a2, doc);
                if (a2.getAtno() == 118) {
                    p2 = a2.getLocation();
                    calcGP(p2);
                }
            }
        } else {
            shades = null;
            near1 = false;
        }
        // A bond is drawn in front if its type is outside 1 to 3, or if style 262144 is active and
        // the near end belongs to an atom with a single bond.
        front = (t < 1) || (t > 3) || (style == 262144 && near1);

        boolean arom = false;
        int aromdash = -1;
        boolean drawCircle = false;
        // If any bond is to be drawn solid, type 0 is drawn as a single bond instead of a dashed
        // line.
        if ((t == 0) && anyBondIsSolidLine) {
            t = 1;
        }

        /* for aromority */
        double[] ringCoords = common.tmpRingCoords;

        /* clip the crossing bonds */
        Shape savedClip = null;
        // Crossing bonds are clipped only for styles up to 131072 and for graphs with fewer than
        // 300 edges. With clipping on but 300 or more edges, neither clipping nor covering
        // polygons are used.
        if (objs != null && style <= 131072
                && mol.getEdgeCount() < 300 && isClipping){
            savedClip = coverCrossingBonds(g, mol, objs, b, index, a1, a2, index1, index2);
        }

        /* calculate covering polygons if not clipping */
        DPoint3[][] cpoints =
                (!isClipping && objs != null) ? getCoveringPolygons(
                        g, mol, objs, b, index, a1, a2, index1, index2):null;

        switch (t) {

            case 0:
                lpainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, 4, 0, g, shades);
                break;

            case 1:
                //if non wedge lined structure is wished:
                if (stereo1 == 0) {
                    lpainter.drawLine(g, p1.x, p1.y, p1.z,
                            p2.x, p2.y, p2.z, shades, front,  cpoints);

                }
                break;
            case 2:
                if (!chain && stereo2 != 192
                    && style <= 131072 && (lab1 <= 0 || lab2 <= 0)) {
                    AromatiCalc ac =
                            new AromatiCalc(screenCoords, mol, common.tmpVisited);
                    ac.setAromOnly(false);
                    // The anticlockwise side is checked only when no clockwise ring exists. If
                    // either side has a ring, setting aromdash to MAX_VALUE sends the double bond
                    // through the ring-side branch below instead of the centered pair.
                    clkw = ac.calc(b, a2, -1, ringCoords) > 0;
                    if (!clkw) {
                        anticlkw = (ac.calc(b, a2, 1, ringCoords) > 0);
                    }
                    if (clkw || anticlkw) {
                        aromdash = Integer.MAX_VALUE;
                    }
                }
                break;

            case 3:
                if ((stereo1 == 0) && (style > 131072)) {

                    lpainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, front);
                }
                break;
            // Cases 4 and 6 fall through on purpose. Each case sets aromdash only while it is
            // still -1, so type 4 keeps 3, type 6 gets 1 and type 7 gets 4, and all three share
            // the ring search and line drawing below.
            case 4:
                aromdash = 3;
            case 6:
                if (aromdash == -1) {
                    aromdash = 1;
                }
            case 7:
                if (aromdash == -1) {
                    aromdash = 4;
                }
                arom = true;

                int ca1 = a1.getSetSeq();
                int ca2 = a2.getSetSeq();
                int cb = b.getSetSeq();
                boolean ismulticolors = (dispopts & 0xc0)
                        == 64
                        && a1.getAtno() != a2.getAtno() && (ca1 <= 0 || ca1 != ca2) && cb <= 0;

                // aromatic ring
                AromatiCalc ac =
                        new AromatiCalc(screenCoords, mol, common.tmpVisited);
                ac.setAromOnly(true);
                clkw = ac.calc(b, a2, -1, ringCoords) > 0;
                /* check circle */
                if (clkw && dim == 2 && ringCoords[3] > 0.5) {
                    drawCircle(g, b, ringCoords, ismulticolors);
                    drawCircle = true;
                    /* do not draw an aromatic ring twice */
                    clkw = false;
                }
                anticlkw = ac.calc(b, a2, 1, ringCoords) > 0;
                if (anticlkw && dim == 2 && ringCoords[3] > 0.5) {
                    drawCircle(g, b, ringCoords, ismulticolors);
                    drawCircle = true;
                    anticlkw = false;
                }
                // If no convex aromatic ring is found on either side, non-convex rings are tried
                // next. If that also fails, the clockwise side is used, so an aromatic bond always
                // gets its second line.
                if (!clkw && !anticlkw && !drawCircle) {
                    ac.setConvexOnly(false);
                    clkw = ac.calc(b, a2, -1, ringCoords) > 0;
                    anticlkw = ac.calc(b, a2, 1, ringCoords) > 0;
                    if (!clkw && !anticlkw) {
                        clkw = true;
                    }
                }

                lpainter.drawLine(g, p1.x, p1.y, p1.z,
                        p2.x, p2.y, p2.z, shades, front);
                break;

            // Coordinative bonds touching an atom with atomic number 118 are drawn dashed. All
            // other type-9 bonds get an arrow, and antialiasing is switched back on afterwards.
            case 9:
                if (a1.getAtno() == 118
                        || a2.getAtno() == 118) {
                    lpainter.paintBondDashedCoordinative(g, shades, front, imageSize.scale * common.getBondSpacing(), p1, p2);
                    break;
                }

                lpainter.drawArrow(g, p1, p2, true, 0, cpoints);
                common.setAntialiasing(g, true);
        }

        /* draw reacting center symbol */
        int rcFlag = flags & 0x3c000000;
        if (rcFlag > 0) {
            lpainter.drawReactingCenter(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, front, rcFlag);
        }
        /* composed bond painting */
        if (t == 0
                || (t >= 2 && t <= 7)
                || (t == 1 && stereo1 != 0)) {
            double x12 = p2.x - p1.x;
            double y12 = p2.y - p1.y;

            double r12 = Math.sqrt(x12 * x12 + y12 * y12);
            double ex = x12 / r12;
            double ey = y12 / r12;

            /* paint inside bond lines */
            if (t != 0) {
                double d = imageSize.scale * common.getBondSpacing();
                if (t == 2) {
                    /* centralized  drawing */
                    if (aromdash < 0) {
                        d = d / 2;
                    }
                } else if (t == 1 && stereo1 != 0
                        && !common.isOnButton()) {
                    // Stereo wedge width is reduced to two thirds of the bond spacing, except when
                    // painting on a button.
                    d = d * (2.0 / 3.0);
                }
                // The offset is the unit bond direction turned by 90 degrees and scaled by d. For
                // example, a bond along +x with ex=1 and ey=0 gives dx=0 and dy=-d.
                double dx = d * ey;
                double dy = -d * ex;

                // shift
                double x1p = p1.x + dx;
                double y1p = p1.y + dy;
                double x1m = p1.x - dx;
                double y1m = p1.y - dy;
                double x2p = p2.x + dx;
                double y2p = p2.y + dy;
                double x2m = p2.x - dx;
                double y2m = p2.y - dy;

                if (aromdash >= 1) {
                    AromatiCalc ac =
                            new AromatiCalc(screenCoords, mol, common.tmpVisited);
                    ac.setAromOnly(arom);
                    if (clkw) {
                        /* aromatic bond elongation */
                        double d1 = 0, d2 = 0;
                        // Elongation is applied only at an end that is actually drawn (its halves
                        // bit is set) and whose atom has no label. The factor returned by calc is
                        // scaled by d.
                        if (((halves & 1) == 1) && (lab1 == 0)) {
                            d1 = d * ac.calc(b, a1, 1, null);
                        }
                        if (((halves & 2) == 2) && (lab2 == 0)) {
                            d2 = d * ac.calc(b, a2, -1, null);
                        }
                        if (isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        x1p = p1.x + dx + d1 * ex;
                        y1p = p1.y + dy + d1 * ey;
                        x2p = p2.x + dx - d2 * ex;
                        y2p = p2.y + dy - d2 * ey;
                        if (t == 2) {
                            lpainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y,
                                    x1p, y1p, x2p, y2p, getLineThickness(), cpoints);
                        } else {
                            lpainter.dashedLine(x1p, y1p, 0, x2p, y2p, 0, 7, aromdash, g, shades);
                        }
                    }
                    if (anticlkw) {
                        /* aromatic bond elongation */
                        double d1 = 0, d2 = 0;
                        if (((halves & 1) == 1) && (lab1 == 0)) {
                            d1 = d * ac.calc(b, a1, -1, null);
                        }
                        if (((halves & 2) == 2) && (lab2 == 0)) {
                            d2 = d * ac.calc(b, a2, 1, null);
                        }
                        if (isNaN(ex)) {
                            ex = x12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        if (isNaN(ey)) {
                            ey = y12 / Math.sqrt(x12 * x12 + y12 * y12);
                        }
                        x1m = p1.x - dx + d1 * ex;
                        y1m = p1.y - dy + d1 * ey;
                        x2m = p2.x - dx - d2 * ex;
                        y2m = p2.y - dy - d2 * ey;
                        if (t == 2) {
                            lpainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y,
                                    x1m, y1m, x2m, y2m, getLineThickness(), cpoints);
                        } else {
                            lpainter.dashedLine(x1m, y1m, 0, x2m, y2m, 0, 7, aromdash, g, shades);
                        }
                    }
                } /* \aromatic bond */
                else {

                    if (stereo2 == 192) {

                        lpainter.drawLine(g, x1p, y1p, 0, x2m, y2m, 0,  shades, front);
                        lpainter.drawLine(g, x1m, y1m, 0, x2p, y2p, 0, shades,front);
                    } else {

                        if (stereo1 == 16) {
                            lpainter.paintBondUp(g, p1, x2p, y2p, x2m, y2m);
                        } else if (stereo1 == 32) {
                            lpainter.paintBondDown(g, lpainter, shades, front, halves, ((dispopts & 0x100000) != 0), p1, x12, y12, r12, dx, dy);
                        } else if (stereo1 == 48) {
                            lpainter.paintBondEither(g, lpainter, shades, front, halves, p1, d, x12, y12, r12, dx, dy);
                        } else if (style <= 131072) {
                            lpainter.draw2or3Line(g, p1.x, p1.y, p2.x, p2.y,
                                    imageSize.scale * common.getBondSpacing(),
                                    getLineThickness(), t, cpoints);
                        } else {

                            if (halves < 3) {
                                x1p = p1.x + dx;
                                y1p = p1.y + dy;
                                x1m = p1.x - dx;
                                y1m = p1.y - dy;
                                x2p = p2.x + dx;
                                y2p = p2.y + dy;
                                x2m = p2.x - dx;
                                y2m = p2.y - dy;
                            }
                            lpainter.drawLine(g, x1p, y1p, 0, x2p, y2p, 0, shades, front);
                            lpainter.drawLine(g, x1m, y1m, 0, x2m, y2m, 0, shades, front);
                        }
                    }
                }
            }

        } /* \composed bond */

        /* clear clipping */
        if (savedClip != null) {
            g.setClip(savedClip);
        }

        common.setWireThickness(oldThickness);
        lpainter.setLineThickness(oldlpThickness);
    }

}
