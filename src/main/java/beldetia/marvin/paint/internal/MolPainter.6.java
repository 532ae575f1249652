package beldetia.marvin.paint.internal;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolPainter
        implements DispOptConsts, StereoConstants, Serializable {
    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private transient FontMetrics normalFontMetrics = null;
    private transient DPoint3[] screenCoords;


    /**
     * Grows xyminm (minx, miny, maxx, maxy) and sgds in place; lcenter, bwght, p and tmpPoint are
     * scratch storage overwritten per atom. h, maxascent and maxdescent are parameters, so
     * reassigning them here has no effect for the caller.
     */
    private static void calcMolBounds(
            MoleculeGraph graph, double onept, double[] xyminm, double h,
            boolean templ, boolean enlargeFor3dRot,
            MolPainterCommon common, AtomLabeller alabeller, DPoint3 p,
            CTransform3D pretrf, int[] lcenter, double bw, double[] bwght,
            DPoint3 tmpPoint, double maxascent, double[] sgds,
            double maxdescent, MolImageSize imSize, boolean calcHighlight) {

        int[] wsl = new int[2];
        int dispopts = common.getDispopts();

        Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics rfm = tk.getFontMetrics(common.getBaseFont());
        FontMetrics ifm = tk.getFontMetrics(common.getBaseItalicFont());
        FontMetrics sfm = tk.getFontMetrics(common.getBaseSmallFont());
        FontMetrics bfm = tk.getFontMetrics(common.getBaseBoldFont());
        tk.getFontMetrics(common.getBaseBigBoldFont());
        double thickness = getLineThickness(
                1.0, common.getWireThickness(),
                common.getStickThickness(), dispopts);
        double ascent = rfm.getAscent() * onept;
        double descent = rfm.getDescent() * onept;

        List rgdef = new ArrayList();
        if (graph instanceof Molecule) {
            Molecule mol = (Molecule)graph;
            /* add Sgroup sub/superscript bounds */
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sg = mol.getSgroup(i);
                if (sg.getType() == 0) {
                    continue;
                }

                // Data Sgroups (type 10) reserve the sub/superscript margin only when
                // calcHighlight is set; other non-zero types always do.
                if (sg.getType() != 10 ||
                    calcHighlight) {

                    sgds[1] = onept*(bfm.getHeight()+1);
                    sgds[3] = -onept*(sfm.getDescent()+1);

                    sgds[0] = -7*onept; /* special: left margin */

                    int ws = 0;

                    String sup = getSuperScript(sg);
                    String sub = sg.getSubscript();
                    int wsup = sfm.stringWidth(sup);
                    int wsub = bfm.stringWidth(sub);
                    ws = wsup > wsub ? wsup : wsub;
                    double d = onept*(7+ws);
                    // sgds[2] keeps the widest margin across Sgroups; with ws 20 and onept 0.1, d
                    // is 2.7.
                    if (d > sgds[2]) {
                        sgds[2] = d;
                    }
                }

                if (sg.getType() == 10) {
                    DataSgroup dsg = (DataSgroup)sg;
                    int m;
                    // A detached data label is measured once at its own position; an attached one
                    // once at each of its atoms.
                    if (dsg.isDataDetached()) {
                        DPoint3 dap1 = dsg.getAbsoluteXY();
                        pretrf.transform(dap1);
                        Rectangle r = getDataLabelBounds(dsg, bfm);
                        dap1.y += onept*r.y;
                        dap1.x += onept*r.x;
                        addToBounds(dap1, xyminm, onept*r.height,
                                    onept*r.width);
                    } else {
                        for (m = 0; m < dsg.getAtomCount(); m++) {
                            DPoint3 dap1 = dsg.getAtom(m).getLocation();
                            pretrf.transform(dap1);
                            Rectangle r = getDataLabelBounds(dsg, bfm);
                            dap1.y += onept*r.y;
                            dap1.x += onept*r.x;
                            addToBounds(dap1, xyminm, onept*r.height,
                                        onept*r.width);
                        }
                    }
                }
            }
            if (mol instanceof RgMoleculeGraphIface) {
                RgMoleculeGraphIface rgmol = (RgMoleculeGraphIface)mol;
                int rgcount = rgmol.getRgroupCount();
                int members = 0;
                for (int k = 0; k < rgcount; k++) {
                    // With bit 0x4000000 clear no members are collected, rgdef stays empty and
                    // only the root graph is measured below.
                    if ((dispopts & 0x4000000) == 0) {
                        members = 0;
                    } else {
                        members = rgmol.getRgroupMemberCount(k);
                    }
                    for (int l = 0; l < members; l++) {
                        // Entries go in pairs, member graph then its R-group id; the lookup in the
                        // atom loop reads them with a stride of 2 and must stay in step.
                        rgdef.add(rgmol.getRgroupMemberG(k, l));
                        rgdef.add(new Integer(rgmol.getRgroupId(k)));
                    }
                }
            }
            graph = (mol instanceof RgMoleculeGraphIface &&
                     ((dispopts & 0x4000000) == 0))
                    ? ((RgMoleculeGraphIface)mol).getRootG()
                    : mol.getGraphUnion();
        }

        // A lone atom adds no text height to the attachment boxes at the end of the loop.
        h = graph.isAtom() ? 0 : (ascent+descent);
        /* 3D rotation: the bounding box is enlarged so that the rotated
         * molecule is not clipped by the box.
         */
        DPoint3 center = graph.calcCenter();
        int dim = getDim(graph, dispopts, pretrf);

        for (int i = 0; i < graph.getNodeCount(); i++) {
            MolAtom a = graph.getAtom(i);
            for (int j = 0; j < lcenter.length; j++) {
                lcenter[j] = 0;
            }
            double rgw = 0;
            double radw = 0;
            if (!rgdef.isEmpty()) {
                int g = 0;
                int rgindex = -1;
                // g - indexing records consisting of
                // Object g of the rgdef.get(g) and id of root G
                while (g < rgdef.size() &&
                       ((rgdef.get(g) instanceof Molecule) &&
                        (rgindex == -1))) {
                    // The search stops at the first member containing the atom, or at the first
                    // entry that is not a Molecule.
                    rgindex = ((Molecule)rgdef.get(g)).indexOf(a) != -1
                            ? ((Integer)rgdef.get(g + 1)).intValue()
                            : -1;
                    g = g + 2;
                }
                if (rgindex != -1) {
                    String rgs = "R" + rgindex + " = ";
                    // Widths are masked to their low 16 bits before scaling, as with the other
                    // measured widths here.
                    rgw = onept*(rfm.stringWidth(rgs) & 0xffff);
                    rgw += 2*thickness;
                }
            }
            int radn = a.getRadical();
            if (radn > 0) {
                char radicalChar = MolAtom.RADICAL_CHAR;
                radw = onept * (rfm.charWidth(radicalChar) & 0xffff);
                radw += 2 * thickness;
            }

            a.getLocation(p);
            pretrf.transform(p);
            double stw = 0;
            if (a.getAttach() != 0 && isAttachVisible(a, common)) {
                // A copy keeps p at the transformed atom position used for the bounds below.
                DPoint3 pp = (DPoint3)p.clone();
                String st = prepareDrawAttach(a, pretrf, imSize.scale,
                                              pp, bwght);
                // Twice the text width is added on the right and to both vertical extents below.
                stw = 2. * onept * (bfm.stringWidth(st) & 0xffff);
            }


            MDocument doc = graph.getDocument();
            Font newFont = common.getAtomSetFont(a.getSetSeq(), doc);
            Font itf = null, sf = null;
            // Atoms in a set with its own font are measured with that font's metrics; rfm, ifm,
            // sfm, ascent and descent are not reset afterwards, so later atoms in the loop keep
            // them.
            if (newFont != null && !newFont.equals(common.getBaseFont())) {
                double n = newFont.getSize();

                itf = FontMaker.makeFont(Font.ITALIC, (int)n, newFont);
                sf = FontMaker.makeFont(newFont.getStyle(), (int)n, newFont);
                rfm = tk.getFontMetrics(newFont);
                ifm = tk.getFontMetrics(itf);
                sfm = tk.getFontMetrics(sf);
                ascent = rfm.getAscent()*onept;
                descent = rfm.getDescent()*onept;
                // Allows 1.5 small-font ascents above the baseline; with a small ascent of 8 and
                // onept 0.1 that is 1.2, raised to the regular ascent if larger.
                maxascent = sfm.getAscent()*onept*3./2;
                // The halving is integer division, so an ascent of 9 contributes 4.
                maxdescent = (sfm.getAscent()/2+sfm.getDescent())*onept;
                if (ascent > maxascent) {
                    maxascent = ascent;
                }
                if (descent > maxdescent) {
                    maxdescent = descent;
                }
            }

            // the label is always treated as visible
            int nb = countVisibleBonds(a, common);
            int labelit = alabeller.getLabelVisibility(a, nb, graph.getDim());
            // The visibility returned above is overridden; 5 sets bits 1 and 4, so the implicit
            // hydrogen test below depends only on templ and the hydrogen count.
            labelit = 5;

            boolean hydrit = !templ &&
                             a.getImplicitHcount() > 0 &&
                             ((labelit & 4) != 0);
            String s = getAtomSymbol(a, hydrit, false, dispopts, lcenter, pretrf);

            // findAtomSymbol is consulted only when getAtomSymbol left no positive center in
            // lcenter[0] or lcenter[1].
            if (lcenter[0] <= 0 && lcenter[1] <= 0) {
                findAtomSymbol(a, s, lcenter);
            }
            int vertdir = lcenter[2];
            double w = bw;
            int wl = 0;

            // -1 marks "no character range"; only the label drawing below can set it, and the
            // centring shift further down checks for it.
            lcenter[5] = -1;
            double sldy = 0;
            double relx = 0;
            bondweights(a, bwght, s, pretrf);

            // carbon labels are not measured in templates

            if (!templ || a.getAtno() != 6) {
                int atomIndex = graph.indexOf(a);
                String sel = alabeller.getLabels(a, atomIndex);
                TextGraphics txtg = new TextGraphics(s, lcenter);
                boolean hasRightNameLabel =
                        (a instanceof SgroupAtom &&
                         ((SgroupAtom)a).hasAlternativeName() &&
                         ((SgroupAtom)a).getRightName() != null);

                // The packed result holds the label width in the low 16 bits and the height in the
                // bits above; for 0x000C0030 and onept 0.1, w is 4.8 and sldy is 1.2.
                int sldim = txtg.draw(0, 0, 0, null, 1., newFont, rfm, itf,
                                      ifm, sf, sfm, lcenter, hasRightNameLabel,
                                      null, null);
                w = onept * (sldim & 0xffff);
                sldy = onept * (sldim >> 16);
                if (!sel.equals("")) {
                    txtg = new TextGraphics(sel, null);

                    int seldim = txtg.draw(0, 0, 0, null, 1.,
                                           common.getBaseFont(), rfm,
                                           common.getBaseItalicFont(), ifm,
                                           common.getBaseSmallFont(), sfm, null,
                                           hasRightNameLabel, null, null);
                    wl = seldim & 0xffff;
                    wsl[0] = wl;
                    wsl[1] = 0;
                    Point pl = getLabelsP(a, 0, 0, (int)Math.ceil(w), wsl,
                                          null, null, sfm, rfm, 0);
                    relx += onept * pl.x;
                    sldy += onept * Math.abs(pl.y) * 2;
                }
            }

            // s must not be empty here, as charAt(0) would throw; symbols starting with '[' are
            // not shifted.
            if (lcenter[5] >= 0 && lcenter[6] > 0 && s.charAt(0) != '[') {
                if (a instanceof SgroupAtom) {
                    SgroupAtom sa = (SgroupAtom)a;
                    int k = sa.getLabelCenter();
                    if (k == 0 && !sa.hasAlternativeName()) {
                        relx += -0.5 * w * (bwght[0] + 1);
                    } else {
                        // Centres on the character range starting at lcenter[5] with width
                        // lcenter[6]; for 10 and 8 the shift is -14 onept.
                        relx += -0.5 * onept * (2 * lcenter[5] + lcenter[6]);
                    }
                } else {
                    relx += -0.5 * onept * (2 * lcenter[5] + lcenter[6]);
                }
            }
            w += onept * wl;
            // For 3D rotation about the vertical axis an atom may swing anywhere within radius r
            // of the center in the x-z plane, so the horizontal bounds span center.x ± r instead
            // of the current x.
            if (dim == 3 && enlargeFor3dRot) {
                double dx = p.x - center.x;
                double dz = p.z - center.z;
                double r = Math.sqrt(dx * dx + dz * dz);
                double xl = center.x - r + relx;
                if (xl - rgw < xyminm[0]) {
                    xyminm[0] = xl - rgw;
                }
                xl = center.x + r + relx + w;
                if (xl > xyminm[2]) {
                    xyminm[2] = xl + w;
                }
            } else {
                double x = p.x;
                double xl = x + relx;
                // The left edge extends by the wider of the R-group prefix and the radical mark;
                // the right edge adds the radical and attachment widths.
                double extraw = Math.max(rgw, radw);
                if (xl - extraw < xyminm[0]) {
                    xyminm[0] = xl - extraw;
                }
                if ((xl + w + radw + stw) > xyminm[2]) {
                     xyminm[2] = xl + w + radw + stw;
                }
            }
            double aw = 0;
            Molecule aparent;
            if (((aparent =
                  (Molecule)a.getParent()) != null && aparent.isAbsStereo())) {
                // Room for the "&" line in absolute-stereo molecules.
                aw = onept*(bfm.getHeight() & 0xffff); /* for "&" */
            }
            double yl = p.y - ascent / 2;
            if (vertdir > 0)
                yl += sldy;
            else if (vertdir == 0)
                yl += sldy / 2;
            double y;
            if ((y = yl - maxdescent - sldy - radw - stw) < xyminm[1]) {
                xyminm[1] = y;
            }
            if ((y = yl + maxascent + radw + aw + stw) > xyminm[3]) {
                xyminm[3] = y;
            }

            if (a.getAttach() != 0 && isAttachVisible(a, common)) {
                // The clone keeps the caller's p unchanged; later atoms read into this copy.
                p = (DPoint3)p.clone();
                s = prepareDrawAttach(a, pretrf, 1.54, p, bwght);
                double sw = onept * rfm.stringWidth(s);
                DPoint3 q = tmpPoint;
                q.x = p.x - sw / 2;
                q.y = p.y - (ascent - (ascent + descent) / 2);
                addToBounds(q, xyminm, h, sw);
            }
        }

    }

    /**
     * Grows the bounds by a w × h box with corner q. q is moved to the opposite corner, so callers
     * must not rely on it afterwards.
     */
    private static void addToBounds(DPoint3 q, double[] xyminm,
                                    double h, double w) {
        if (q.x < xyminm[0]) {
            xyminm[0] = q.x;
        }
        if (q.y < xyminm[1]) {
            xyminm[1] = q.y;
        }
        q.x += w;
        if (q.x > xyminm[2]) {
            xyminm[2] = q.x;
        }
        q.y += h;
        if (q.y > xyminm[3]) {
            xyminm[3] = q.y;
        }
    }


    /**
     * Each connected document object grows the bounds itself.
     */
    private static void calcDocBounds(MDocument doc, double[] xyminm,
                                      CTransform3D pretrf, double onept) {
        for (int i = 0; i < doc.getConnectedObjectCount(); i++) {
            MObject mo = doc.getConnectedObject(i);
            mo.updateBoundingRect(xyminm, pretrf);
        }
    }

    /**
     * Checks if the attachment point of atom <code>a</code> is visible.
     * It is not visible if attachment points are hidden, or if the atom
     * belongs to an Sgroup and has a neighbour outside that Sgroup.
     *
     * @param a checked atom
     * @param common common renderer variables
     * @return true if the attachment point is visible
     */

    private static boolean isAttachVisible(MolAtom a,
                                           MolPainterCommon common) {
        if (!common.areAttachmentPointsVisible()) {
            return false;
        } else {
            CGraph g = a.getParent();
            if (g != null && g instanceof Molecule) {
                Molecule m = (Molecule)g;
                Sgroup sg = m.findSmallestSgroupContaining(a);

                if (sg != null) {
                    for (int i = 0; i < a.getBondCount(); i++) {
                        MolAtom aperi = (MolAtom)a.getLigand(i);
                        // A neighbour in another smallest Sgroup, or in none, hides the point.
                        if (m.findSmallestSgroupContaining(aperi) != sg) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public void bondLine(Graphics2D g, LinePainter lpainter, MoleculeGraph mol,
                         MolBond b, int halves,
                         AtomLabeller alabeller, int dim,
                         MDocument doc, int index, Object[] objs) {
        // Locked because the tmpPoints scratch points belong to common and are shared by every
        // painter using it.
        synchronized (common) {
            DPoint3[] tmpPoints = common.tmpPoints;
            DPoint3 p1 = tmpPoints[0];
            DPoint3 p2 = tmpPoints[1];
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);
            DPoint3 p10, p20;
            int style = common.getRenderingStyle();
            int lab1 = 0, lab2 = 0;

            // An atom missing from mol (index -1) or a style above 262144 takes the
            // model-coordinate branch instead of screenCoords.
            if (i1 >= 0 && i2 >= 0 && style <= 262144) {
                p10 = screenCoords[i1];
                p20 = screenCoords[i2];
                lab1 = getLabelVisibility(a1, alabeller, p10, mol) & 1;
                lab2 = getLabelVisibility(a2, alabeller, p20, mol) & 1;
                FontMetrics fm = normalFontMetrics;

                if (lab1 > 0 || lab2 > 0) {
                    if (fm != null) {
                        double dx = p20.x - p10.x;
                        double dy = p20.y - p10.y;
                        double dz = p20.z - p10.z;
                        double r = Math.sqrt(dx * dx + dy * dy);
                        int ascent = fm.getAscent();
                        // Fraction of the screen length trimmed at each labelled end; for ascent
                        // 12 and r 40, q is about 0.21. The cap of 0.5 keeps the two trims from
                        // crossing, and a zero r gives infinity, which the cap also catches.
                        double q = ascent / (r * Math.sqrt(2));

                        if (q > 0.5) {
                            q = 0.5;
                        }

                        dx *= q;
                        dy *= q;
                        dz *= q;
                        if (lab1 > 0) {
                            // Trimmed ends are written to separate scratch points so the
                            // screenCoords entries stay unchanged.
                            DPoint3 p = tmpPoints[3];
                            p.x = p10.x + dx;
                            p.y = p10.y + dy;
                            p.z = p10.z + dz;
                            p10 = p;
                        }

                        if (lab2 > 0) {
                            DPoint3 p = tmpPoints[4];
                            p.x = p20.x - dx;
                            p.y = p20.y - dy;
                            p.z = p20.z - dz;
                            p20 = p;
                        }
                    }
                }
            } else {
                p10 = a1.getLocation();
                p20 = a2.getLocation();
                // Ball style: each end is pulled in along the unit bond vector by the ball radius
                // factor times its atom's covalent radius, so the bond starts at the ball surface.
                // The r > 0 check keeps coincident atoms from dividing by zero.
                if (style == 393216) {
                    double dx = p20.x - p10.x;
                    double dy = p20.y - p10.y;
                    double dz = p20.z - p10.z;
                    double r = Math.sqrt(dx * dx + dy * dy + dz * dz);

                    if (r > 0) {
                        dx /= r;
                        dy /= r;
                        dz /= r;
                        double f = common.getBallRadius();
                        double rr = f *
                                    MolAtom.covalentRadiusOf(a1.getAtno(), 1);
                        p10.x += dx * rr;
                        p10.y += dy * rr;
                        p10.z += dz * rr;
                        rr = f * MolAtom.covalentRadiusOf(a2.getAtno(), 1);
                        p20.x -= dx * rr;
                        p20.y -= dy * rr;
                        p20.z -= dz * rr;
                    }
                }
                calcGP(p10);
                calcGP(p20);
            }

            int[] types = new int[2];
            int n = 5;

            /* flagged bonds get a square around their midpoint */
            int flags = b.getFlags();
            if ((flags & 0x200) != 0) {
                DPoint3 p = tmpPoints[2];
                p.x = (p10.x + p20.x) / 2;
                p.y = (p10.y + p20.y) / 2;
                p.z = (p10.z + p20.z) / 2;
                // Half side of the marker square, rounded; with scale 20 and spacing 0.18 r is 4,
                // giving an 8-pixel square.
                int r = (int)(imageSize.scale * common.getBondSpacing() + 0.5);
                g.drawRect((int)(p.x - r), (int)(p.y - r), 2 * r, 2 * r);
            }

            /* draw brackets for link nodes */
            if (a1.isLinkNode() && isOuterBondOfLinkNode(a1, a2)) {
                drawLinkNodeBracket(g, a1, p10, p20);
            }
            if (a2.isLinkNode() && isOuterBondOfLinkNode(a2, a1)) {
                drawLinkNodeBracket(g, a2, p20, p10);
            }

            // Only the low four bits select the pattern; type 5 is drawn as n segments alternating
            // line types 1 and 2, so with n = 5 the segments get 1, 2, 1, 2, 1.
            switch (flags & 0xf) {
            case 5:
                types[0] = 1; types[1] = 2;
                break;
            }

            if (types[0] != 0) {
                // Each segment is one fifth of the bond.
                double dx = (p20.x - p10.x) / n;
                double dy = (p20.y - p10.y) / n;
                double dz = (p20.z - p10.z) / n;
                for (int i = 0; i < n; i++) {
                    p1.x = p10.x + dx * i;
                    p1.y = p10.y + dy * i;
                    p1.z = p10.z + dz * i;
                    p2.x = p1.x + dx;
                    p2.y = p1.y + dy;
                    p2.z = p1.z + dz;
                    // p1 and p2 are shared scratch points, overwritten for every segment.
                    bondLine(g, lpainter, mol, b, p1, lab1, p2, lab2,
                             types[i & 1], halves, dim, true,
                             doc, objs, index, a1, a2, i1, i2);
                }
            } else {
                p1.x = p10.x;
                p1.y = p10.y;
                p1.z = p10.z;
                p2.x = p20.x;
                p2.y = p20.y;
                p2.z = p20.z;
                bondLine(g, lpainter, mol, b, p1, lab1, p2, lab2, flags,
                         halves, dim, false, doc, objs, index, a1, a2, i1, i2);
            }
        }
    }

    /**
     * Clips out the areas of the later bonds that cross bond b.
     * Returns the previous clip, or null if the clip was not changed.
     */

    private Shape coverCrossingBonds(Graphics2D g, MoleculeGraph umol,
                                     Object[] objs, MolBond b,
                                     int i, MolAtom a1, MolAtom a2,
                                     int index1, int index2) {
        Area clip = null;
        Shape savedClip = null;
        boolean explicitHOn = (common.getDispopts() & 4) != 0;
        int thickness = getLineThicknessAsInt();
        int w = 4 * thickness;

        /* only cover crossing bonds */
        for (int j = i + 1; j < objs.length; j++) {
            if (objs[j] instanceof MolBond) {
                MolBond bb = (MolBond)objs[j];

                // Only later bonds of the same parent graph are cut out of the clip.
                if (bb.getParent() != b.getParent()) {
                    continue;
                }

                // Bonds between two hydrogens cover nothing unless explicit hydrogens are shown.
                if (explicitHOn || a1.getAtno() != 1 || a2.getAtno() != 1) {
                    DPoint3 p = crossing(umol, b, bb, a1, a2, index1, index2,
                                         screenCoords);

                    if (p == null) {
                        continue;
                    }

                    // w is not reset per bond, so bond types other than 1, 2 and 3 reuse the width
                    // of the previous crossing bond, or 4 × thickness for the first.
                    if (bb.getType() == 3) {
                        w = 7 * thickness;
                    } else if (bb.getType() == 2) {
                        w = 4 * thickness;
                    } else if (bb.getType() == 1) {
                        w = 2 * thickness;
                    }
                    // The outline is six points: two straight sides joined by quadratic caps,
                    // closed into one path.
                    DPoint3[] polylinePoints =
                            DrawingUtil.getBondBounds(w,
                                                      screenCoords[umol.indexOf(bb.
                            getAtom1())],
                                                      screenCoords[umol.indexOf(bb.
                            getAtom2())]);

                    GeneralPath polyline =
                            new GeneralPath(GeneralPath.WIND_EVEN_ODD,
                                            polylinePoints.length);
                    polyline.moveTo(Math.round(polylinePoints[0].x),
                                    Math.round(polylinePoints[0].y));
                    polyline.quadTo(Math.round(polylinePoints[1].x),
                                    Math.round(polylinePoints[1].y),
                                    Math.round(polylinePoints[2].x),
                                    Math.round(polylinePoints[2].y));
                    polyline.lineTo(Math.round(polylinePoints[3].x),
                                    Math.round(polylinePoints[3].y));
                    polyline.quadTo(Math.round(polylinePoints[4].x),
                                    Math.round(polylinePoints[4].y),
                                    Math.round(polylinePoints[5].x),
                                    Math.round(polylinePoints[5].y));
                    polyline.closePath();
                    Area area = new Area(polyline);

                    // The original clip is saved on the first crossing only, so a null return
                    // means nothing changed and there is nothing to restore.
                    if (clip == null) {
                        savedClip = g.getClip();
                        clip = new Area(g.getClip());
                    }

                    clip.subtract(area);
                }
            }
        }

        if (clip != null) {
            g.setClip(clip);
        }
        return savedClip;
    }

}
