package beldetia.marvin.paint.internal;

import beldetia.marvin.modules.LonePairPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

   
    private MolPainterCommon common;

    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
    private double trax = 0.0;
    private double tray = 0.0;
    private boolean centralized = false;
    
    private boolean fixbounds = false;
    private double[] boundsXYRR = new double[4];
    private double mag0; //current drawing scale
    private double atomSize = 0.4;
    
    private transient Font normalFont = null, italicFont = null, smallFont;
    private transient FontMetrics normalFontMetrics = null, italicFontMetrics = null, smallFontMetrics = null;

    //screen coordinates
    private transient DPoint3[] screenCoords;

    private ArrayList<RoundRectangle2D> coveringLabels = new ArrayList<RoundRectangle2D>();

    private CTransform3D transformMatrix = new CTransform3D();
    
    private CTransform3D preTransform = new CTransform3D();
    private CTransform3D invPreTransform = new CTransform3D();
    
    
    private static List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> atomPairs, MoleculeGraph m) {
        // Only the first atom of each pair is checked. Stays null, not empty, when the list is
        // null or nothing matches.
        List<MolAtom[]> found = null;
        if (atomPairs != null) {
            for (int i = 0; i < atomPairs.size(); i++) {
                MolAtom[] atoms = atomPairs.get(i);
                if (m.contains(atoms[0])) {
                    if (found == null) {
                        found = new ArrayList<MolAtom[]>();
                    }
                    found.add(atoms);
                    // Matched pairs are removed from the caller's list, so a pair goes to at most
                    // one molecule; i-- keeps the loop on the element that shifted into the freed
                    // index.
                    atomPairs.remove(i);
                    i--;
                }
            }
        }
        return found;
    }

    /**
     * Decodes a regno string (e.g., "MI<number>")
     * @return error msg. null means OK
     */
    private static String[] decodeRegno(MoleculeGraph mg) {
        Molecule m = (mg instanceof Molecule) ? (Molecule)mg : null;
        String s = (m != null) ? m.getProperty("$REGNO") : null;
        boolean reac = false;
        if ((s != null) && (s.length() > 2)) {
            char c1 = s.charAt(0), c12 = s.charAt(1);
            if (!((c1 == 'M') || (c1 == 'R')) || !((c12 == 'I') || (c12 == 'E'))){
                return new String[] {"Invalid regno:", s};
            }
            reac = (c1 == 'R');
            // Returns a message only for an empty molecule or a reaction flag that disagrees with
            // the leading R. For example, "RE12" on a plain molecule gives {"External reaction",
            // "regno = 12"}.
            if (m.isEmpty() || (m.isReaction() != reac)) {
                return new String[] {((c12 == 'I') ? "Internal" : "External") + ((reac) ? " reaction" : " molecule"), "regno = " + s.substring(2)};
            }
        }
        return null;
    }
    

    public void recalcScreenCoords(MoleculeGraph mol) {
        // The union makes the indices cover every fragment, so screenCoords[i] matches getAtom(i).
        mol = mol.getGraphUnion();

        //calculate new coordinates
        int na = mol.getNodeCount();
        // The array is rebuilt and the cached label shapes dropped only when the atom count
        // changes. The loop below fills in the real positions either way.
        if (screenCoords == null || screenCoords.length != na) {
            screenCoords = new DPoint3[na];
            coveringLabels.clear();    
            for (int i = 0; i < na; i++) {
                DPoint3 p = screenCoords[i] = new DPoint3();
                calcGP(p);
            }
        }
        for (int i = 0; i < na; i++) {
            DPoint3 p = screenCoords[i];
            mol.getAtom(i).getLocation(p);
            calcGP(p);
        }
    }

    public void ringAround(DPoint3 p1, DPoint3 p2, double r, Graphics2D g) {
        common.setAntialiasing(g, true);
        DPoint3 q1 = (DPoint3)p1.clone();
        DPoint3 q2 = (DPoint3)p2.clone();
        calcGP(q1);
        calcGP(q2);
        
        // The same 1.54 divisor is used by every marker here. maxScale multiplies by it to convert
        // back.
        r *= imageSize.scale / 1.54;
        
        // Diameter rounded to whole pixels, e.g. r = 2.3 gives w = 5.
        int w = (int)(2d * r + 0.5);

        int f = 0;
        double dx = q2.x - q1.x;
        double dy = q2.y - q1.y;
        double epsilon = 1.5400000000000001e-12;
        if (dx * dx + dy * dy > epsilon * epsilon) {
            // Gives an angle in 0..359. Example: dx > 0, dy = 0 gives f = 180, so each half arc
            // faces away from the other point. Near-coincident points keep f = 0.
            f = (int)(180.5 + Math.atan2(-dy, dx) * 180 / Math.PI) % 360;
        }
        
        g.drawArc((int)(q1.x - r), (int)(q1.y - r), w, w, f - 90, 180);
        g.drawArc((int)(q2.x - r), (int)(q2.y - r), w, w, f + 90, 180);
        common.setAntialiasing(g, false);
    }

    public void hilitAtom(MolAtom a, double r, Graphics2D g) {
        String chargeString = null;
        // The charge is drawn next to the ring only when the atom has one that is not already
        // shown.
        if (!LonePairPainter.isChargeVisible(a) && a.getCharge() != 0) {
            chargeString = LonePairPainter.getChargeString(a.getCharge());
        }
        hilitPoint(a.getLocation(), r, g, chargeString);
    }

    public void hilitPoint(DPoint3 p, double r, Graphics2D g, String chargeString) {
        common.setAntialiasing(g, true);
        hilitPoint0(new DPoint3(p), r, g, chargeString);
        common.setAntialiasing(g, false);
    }

    private void hilitPoint0(DPoint3 p, double r, Graphics2D g, String chargeString) {
        g.setColor(getColors().getAtomHighlightColor());
        calcGP(p);
        r *= imageSize.scale / 1.54;
        int w = (int)(2d * r + 0.5);
        g.drawOval((int)(p.x - r), (int)(p.y - r), w, w);

        if (chargeString != null) {
            int x = (int)(p.x + r + 0.5);
            int y = (int)(p.y - r - 0.5);
            // Needs the fonts from initFonts. Subtracting the ascent puts the text top at y.
            drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont,
                     smallFontMetrics, x, y - normalFontMetrics.getAscent(), 0, null, chargeString, true);
        }
    }

    private void hilitMulticenter(MolAtom a, MoleculeGraph molg, Graphics2D g) {
        if (a.getAtno() == 118 && molg instanceof Molecule) {
            Molecule molecule = (Molecule)molg;
            Sgroup sg = molecule.findContainingMulticenterSgroup(a);
            if (sg != null) {
                hilitSgroup(molecule, sg, g);
            }
        }
    }

    public void hilitBond(MoleculeGraph mol, MolBond b, double r, Graphics2D g) {
        if (b.getAtom1().getAtno() == 118) {
            hilitMulticenter(b.getAtom1(), mol, g);
        }
        if (b.getAtom2().getAtno() == 118) {
            hilitMulticenter(b.getAtom2(), mol, g);
        }
        hilitAtomPair(b.getAtom1(), b.getAtom2(), r, g);
        common.setAntialiasing(g, true);
        Object[] objs = new Object[] {b};

        // Locked because font setup and the shared tmpStringBuffer in common are shared state.
        synchronized (common) {
            if (normalFont == null) {
                initFonts(g);
            }
            setBondOptions(mol);
            StringBuffer sb = common.tmpStringBuffer;
            sb.setLength(0);
            AtomLabeller alabeller = new AtomLabeller(common);
            alabeller.setMol(mol);
            LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());
            paintBond(g, lpainter, objs, 0, mol.getGraphUnion(), alabeller, sb, mol.getDocument());
        }
        common.setAntialiasing(g, false);
    }

    public void hilitAtomPair(MolAtom a1, MolAtom a2, double r, Graphics2D g) {
        common.setAntialiasing(g, true);
        g.setColor(getColors().getAtomHighlightColor());
        DPoint3 p1 = a1.getLocation();
        DPoint3 p2 = a2.getLocation();
        ringAround(p1, p2, r, g);
        common.setAntialiasing(g, false);
    }

    public void hilitObject(MDocument doc, MObject o, Graphics2D g) {
        ColorCollection colors = getColors();
        common.setAntialiasing(g, true);
        
        Color c = o.getColor();
        if (c == null) {
            c = colors.getForeground();
        }
        // Bit 1 means quality rendering and bit 2 means the object has focus.
        int flags = (common.getDispQuality() > 0) ? 1 : 0;
        if (doc.getFocus() == o) {
            flags |= 2;
        }
        
        MoleculeGraph molg = doc.getMainMoleculeGraph();
        if (molg instanceof RgMolecule) {
            molg = ((RgMolecule)molg).getRoot();
        }
        
        if (isReactionArrowPoint(molg, o)) {
            // Midpoints that belong to the reaction arrow get no highlight. Its other points do.
            if (!(o instanceof MMidPoint)) {
                o.paint(g, transformMatrix, flags, c, colors.getSelectionColor(), colors.getAtomHighlightColor());
            }
        } else {
            o.paint(g, transformMatrix, flags, c, colors.getSelectionColor(),
                        (o instanceof MTextBox) ? colors.getTextBoxColor() : colors.getAtomHighlightColor());
        }
        
        common.setAntialiasing(g, false);
    }


    private static boolean isReactionArrowPoint(MoleculeGraph molg, MObject o) {
        // exclude reaction arrow's endpoints
         boolean isEndPoint = false;
         if (o instanceof MPoint && molg instanceof RxnMolecule) {
            MPolyline arrow = (MPolyline)((RxnMolecule)molg).getItsArrow();
            isEndPoint = arrow != null && o.isChildOf(arrow);
         }
        return isEndPoint;
    }

    public void hilitSgroup(MoleculeGraph mol, Sgroup sg, Graphics2D g) {
        common.setAntialiasing(g, true);
        SelectionMolecule m = new SelectionMolecule();
        g.setColor(getColors().getAtomHighlightColor());
        paintSgroupBrackets(g, sg, mol, m, false);
        double sr = getAtomSize() * 0.50;
        for (int i = 0; i < sg.getAtomCount(); i++) {
            hilitPoint(sg.getAtom(i).getLocation(), sr, g, null);
        }
        if (sg instanceof MulticenterSgroup) {
            MulticenterSgroup msg = (MulticenterSgroup)sg;
            if (msg.getCentralAtom() != null) {
                hilitPoint(msg.getCentralAtom().getLocation(), sr, g, null);
            }
        }
        if (sg instanceof DataSgroup) {
            hilitDataSgroup((DataSgroup)sg, g, mol);
        }
        common.setAntialiasing(g, false);
  }

    private void hilitDataSgroup(DataSgroup dsg, Graphics2D g, MoleculeGraph m) {
        // Works with null metrics too, since getDataLabelBounds then uses fixed sizes.
        Rectangle r = getDataLabelBounds(dsg, normalFontMetrics);
        // A detached label is boxed once at its own position. An attached one gets a box at every
        // atom.
        if (dsg.isDataDetached()) {
            DPoint3 p1 = dsg.getAbsoluteXY();
            calcGP(p1);
            g.drawRect((int)p1.x + r.x, (int)p1.y + r.y, r.width, r.height);
        } else {
            DPoint3 p1 = new DPoint3();
            p1.z = 0.;
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                MolAtom atom = dsg.getAtom(i);
                p1.x = atom.getX();
                p1.y = atom.getY();
                calcGP(p1);
                g.drawRect((int)p1.x + r.x, (int)p1.y + r.y, r.width, r.height);
            }
        }
    }

    public void movPic(DPoint3 p, double r, Graphics2D g) {
        common.setAntialiasing(g, true);                
        DPoint3 q = (DPoint3)p.clone();
        calcGP(q);                
        r *= imageSize.scale / 1.54;                
                
        int w = (int)(2d * r + 0.5);                
        g.setColor(getColors().getAtomHighlightColor());
        g.drawRect((int)(q.x - r), (int)(q.y - r), w, w);
        common.setAntialiasing(g, false);
    }

    public void rot2dPic(DPoint3 p, double r, double phi, Graphics2D g) {
        DPoint3 q = (DPoint3)p.clone();
        calcGP(q);
        rotPic(q, r, phi, null, 6, true, g);
    }

    public void rot3dPic(DPoint3 p, double r, double xphi, double yphi, double phi, Graphics2D g) {
        DPoint3 q = (DPoint3)p.clone();
        calcGP(q);
        CTransform3D t = new CTransform3D();
        // A zero axis would give no rotation direction, so it falls back to the x direction.
        if (xphi == 0d && yphi == 0d) {
            xphi = 1d;
        }
        t.setRotation(-yphi, xphi, 0d, Math.PI / 2d);
        t.setRotationCenter(q);
        rotPic(q, r, phi, t, 9, false, g);
    }

    private void rotPic(DPoint3 q, double r, double phi, CTransform3D t, int n, boolean saw, Graphics2D g) {
        common.setAntialiasing(g, true);
        r *= imageSize.scale / 1.54;
        double d = r / 3d;
        g.setColor(getColors().getAtomHighlightColor());
        LinePainter lpainter = new LinePainter(common, getColors(), getLineThickness(), getLineThicknessAsInt());

        // With saw, even indices lie on radius r and odd ones on r + d, so the closed ring zigzags
        // into teeth.
        DPoint3[] pts1 = new DPoint3[(saw) ? 2 * n : n], pts2 = new DPoint3[(saw) ? 2 * n : n];
        double dz = r / 3d;
        for (int i = 0; i < n; i++) {
            double f = phi + 2d * Math.PI * i / n;
            double c = Math.cos(f);
            double s = Math.sin(f);
            int k = (saw) ? 2 * i : i;
            pts1[k] = new DPoint3(q.x + r * c, q.y - r * s, q.z + dz);
            pts2[k] = new DPoint3(pts1[k].x, pts1[k].y, q.z - dz);
            if (saw) {
                pts1[k + 1] = new DPoint3(q.x + (r + d) * c, q.y - (r + d) * s, q.z + dz);
                pts2[k + 1] = new DPoint3(pts1[k + 1].x, pts1[k + 1].y, q.z - dz);
            }
        }
        if (t != null) {
            for (int i = 0; i < pts1.length; i++) {
                t.transform(pts1[i]);
                t.transform(pts2[i]);
            }
        }
        // With t null the upper ring sits at q.z + dz and never passes the z test. Only the lower
        // ring is drawn, and the side lines have zero length.
        for (int i = 0; i < pts1.length; i++) {
            // The modulo joins the last point back to the first to close the ring.
            int k = (i + 1) % pts1.length;
            if (pts1[i].z < q.z && pts1[k].z < q.z) {
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0.0, pts1[k].x, pts1[k].y, 0.0, null, false);
            }
            if (pts2[i].z < q.z && pts2[k].z < q.z) {
                lpainter.drawLine(g, pts2[i].x, pts2[i].y, 0.0, pts2[k].x, pts2[k].y, 0.0, null, false);
            }
            if (pts1[i].z < q.z || pts2[k].z < q.z) {
                lpainter.drawLine(g, pts1[i].x, pts1[i].y, 0.0, pts2[i].x, pts2[i].y, 0.0, null, false);
            }
        }
        common.setAntialiasing(g, false);
    }

    private static void gDrawLine(Graphics2D g, int x1, int y1, int x2, int y2) {
        try {
            g.drawLine(x1, y1, x2, y2);
        } catch (Throwable ex) {
            System.err.println("Graphics.drawLine bug " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + ex.getMessage());
        }
    }

    private static boolean isNaN(double v) {
        return Double.isNaN(v);
    }

    public void setScreen(Dimension d) {
        if (imageSize.width != d.width || imageSize.height != d.height) {
            imageSize.width = d.width;
            imageSize.height = d.height;
            // Recomputes the translation for the new size. Calling it again with the current flag
            // keeps the mode.
            setCentralized(centralized);
        }
    }

    /**
     * Retrieves the image size.
     */
    public MolImageSize getImageSize() {
        return (MolImageSize)imageSize.clone();
    }


    public boolean areBoundsSet() {
        synchronized (common) {
            // Bounds count as set only when both half-extents are nonzero.
            return (boundsXYRR != null && boundsXYRR[2] != 0 && boundsXYRR[3] != 0);
        }
    }

    public double maxScale(Dimension d) {
        synchronized (common) {
            // Requires set bounds, or the division gives infinity. Example: a 400×300 area with
            // half-extents 5 and 5 gives m = min(40, 30) = 30, returned as 46.2.
            double m1 = d.width / (2 * boundsXYRR[2]);
            double m2 = d.height / (2 * boundsXYRR[3]);
            double m = (m1 > m2) ? m2 : m1;
            return m * 1.54;
        }
    }

    public void setCentralized(boolean centralized) {
        synchronized (common) {
            this.centralized = centralized;
            if (centralized) {
                // Example: width 400, mag0 20 and rx 5 give trax = 400 / 40 − 5 = 5.
                trax = imageSize.width / (2 * mag0) - boundsXYRR[2];
                tray = imageSize.height / (2 * mag0) - boundsXYRR[3];
            }
            updateTransform();
        }
    }

    /**
     * Calculates the bounds of the molecule with the pretransform and converts
     * them back with the inverse pretransform.
     */
    public double[] preCalcBounds(MoleculeGraph m) {
        return preCalcBounds(m, false, false);
    }

    private double[] preCalcBounds(MoleculeGraph m, boolean templ, boolean issg) {
        double bnds[] = new double[6];
        MoleculeGraph[] mols = {m};
        calcBounds(common, mols, atomSize, common.getBondSpacing(),
                              templ, !issg, bnds, preTransform,
                              1 / Math.abs(preTransform.getScale()), imageSize);
        transformBounds(bnds);
        return bnds;
    }

    /**
     * Converts center/radius bounds into two corner points transformed
     * by the inverse pretransform.
     */
    private void transformBounds(double bnds[]) {
        // The input is center x, y plus half-widths. After this call the same array holds two
        // transformed corners, x1, y1, z1, x2, y2, z2, not center and radii.
        DPoint3 p1 = new DPoint3(bnds[0] - bnds[2], bnds[1] + bnds[3], 0d);
        DPoint3 p2 = new DPoint3(bnds[0] + bnds[2], bnds[1] - bnds[3], 0d);                
        invPreTransform.transform(p1);
        bnds[0] = p1.x;
        bnds[1] = p1.y;
        bnds[2] = p1.z;
        invPreTransform.transform(p2);
        bnds[3] = p2.x;
        bnds[4] = p2.y;
        bnds[5] = p2.z;
    }

    public Rectangle getBounds() {
        synchronized (common) {
            Point p = calcGP(boundsXYRR[0] - boundsXYRR[2], boundsXYRR[1] + boundsXYRR[3], 0.0);
            // Size is twice the half-extent times mag0, rounded. The corner with the larger y is
            // used as the origin.
            return new Rectangle(p.x, p.y, (int)(2d * boundsXYRR[2] * mag0 + 0.5),
                                 (int)(2d * boundsXYRR[3] * mag0 + 0.5));
        }
    }

    public Rectangle getBoundsFor(MoleculeGraph[] mols, double mag) {
        double[] xyrr = new double[4];
        MolImageSize imSize = new MolImageSize(imageSize);
        imSize.scale = mag;
        calcBounds(common, mols, atomSize * Math.abs(transformMatrix.getScale()),
                   common.getBondSpacing(), false, false, xyrr, transformMatrix, 1.0, imSize);
        // Origin moved up and left by one pixel, and each size grown by one.
        return new Rectangle((int)Math.round(xyrr[0] - xyrr[2] - 1), (int)Math.round(
                xyrr[1] - xyrr[3] - 1), (int)(2 * xyrr[2] + 0.5) + 1, (int)(2 * xyrr[3] + 0.5) + 1);
    }

    public Rectangle getBoundsFor(MDocument doc, double mag) {
        Molecule[] mols = doc.getAllMolecules();
        return getBoundsFor(mols, mag);
    }

    public FontMetrics getNormalFontMetrics() {
        return normalFontMetrics;
    }

    public static Rectangle getDataLabelBounds(DataSgroup dsg, FontMetrics fm) {
        // Fixed metrics for when no FontMetrics is available.
        int height = 16;
        int asc =  12;
        int desc = 3;

        if (fm != null) {
            height = fm.getHeight();
            asc = fm.getAscent();
            desc = fm.getDescent();
        }
        int lineCount = dsg.getDataLineCount();
        int displayedLines = dsg.getDisplayedLines();
        double minx = 0;
        double miny = 0 - asc;
        double maxx = minx;
        double maxy = miny;
        // Zero displayed lines means no limit, so all data lines count.
        if (displayedLines != 0 && (lineCount > displayedLines)) {
            lineCount = displayedLines;
        }

        for (int i = 0; i < lineCount; i++) {
            String line = dsg.getLineOnScreen(i);
            maxy += height;
            int lineWidth;
            if (fm != null) {
                lineWidth = fm.stringWidth(line);
            } else {
                // Rough width without metrics, e.g. 16 * 9 / 3 = 48 for nine characters.
                lineWidth = height * line.length() / 3;
            }
            if (minx + lineWidth > maxx) {
                maxx = minx + lineWidth;
            }
        }

        // Box is relative to the first baseline and padded by the descent on every side. With the
        // fixed metrics and one line, y runs from −15 to 7, so the height is 22.
        miny -= desc;
        maxy += desc;
        minx -= desc;
        maxx += desc;
        return new Rectangle((int)minx, (int)miny, (int)(maxx - minx), (int)(maxy - miny));
    }


    public void setBoundsFor(Molecule m, boolean istmpl, boolean calcHighlight) {
        setBoundsFor(m, istmpl, false, calcHighlight);
    }


    public void setBoundsFor(Molecule m, boolean istmpl, boolean inToolbar, boolean calcHightlight) {
        // Fixed bounds are never recomputed, and a null molecule is ignored.
        if (!fixbounds && m != null) {
            Molecule[] mols = {m};
            calcBounds(common, mols, atomSize,
                    common.getBondSpacing(), istmpl, inToolbar, true, boundsXYRR,
                    preTransform, 1 / Math.abs(preTransform.getScale()), imageSize, true, calcHightlight);
            // Reapplies the current centering to the new bounds.
            setCentralized(centralized);
        }
    }
}
