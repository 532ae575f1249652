/*
 * Tracks a lasso (polygon) or rectangle selection drawn with the pointer, works out which atoms
 * and other objects fall inside it as the pointer moves, and merges them into the editor's
 * selection on release. Pointer positions and transformed atom locations are scaled by 1000 and
 * rounded to ints so they fit java.awt.Polygon and Rectangle. A begin method must run first to
 * create the shape; doS then grows the shape and refills tmpSel; endS calls doS once more, copies
 * tmpSel into the selection document and drops the shape. paintTemps1 draws the outline by mapping
 * the scaled points back through the inverse rotation transform. Serialization writes the editor
 * and the shapes but not tmpSel, which readObject rebuilds empty.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * SelectUtil class is a utility class for selection rectangle painting and selection computation.
 *
 */
public class SelectUtil implements Cloneable, Serializable
{
    private static final long serialVersionUID = 4143211204478415057L;

    /**
     * Transient, yet writeObject and readObject handle it explicitly, and readObject needs it
     * before it can rebuild tmpSel.
     */
    private transient MolEditor medit = null;
    /**
     * Candidates found inside the current shape; doS clears and refills it on each change, and
     * only endS merges it into the real selection.
     */
    transient MDocument tmpSel;
    /**
     * Lasso vertices in the ×1000 scaled units; non-null only while a lasso is in progress, and
     * beginRectangleSelection nulls it.
     */
    public transient Polygon selPoly = null;
    public transient Rectangle selRect = null; // if not null, screen rectangle selection
    /**
     * Kept apart from selRect because doS normalizes selRect to non-negative width and height, so
     * its corner need not be the anchor.
     */
    transient Point selFirst = null; // the first selected point of the selection rectangle

    public SelectUtil(MolEditor e) {
        medit = e;
        // Built from the editor's current document, so the editor must already have one.
        tmpSel = MolEditor.createSelectionDoc(medit.getDocument());
    }

    @Override
    public Object clone() {
        // The clone gets its own copies of the shapes, but the tmpSel reference is shared,
        // replacing the one its constructor created.
        SelectUtil su = new SelectUtil(medit);
        su.tmpSel = tmpSel;
        if (selPoly != null)
            su.selPoly = new Polygon(selPoly.xpoints, selPoly.ypoints, selPoly.npoints);
        if (selRect != null)
            su.selRect = new Rectangle(selRect.x, selRect.y, selRect.width, selRect.height);
        if (selFirst != null)
            su.selFirst = new Point(selFirst.x, selFirst.y);
        return su;
    }

    /**
     * Called when the drawing/selection mode is activated and button1 pressed
     *
     * @param modifiers indicates whether shift is pressed or not
     */
    public void begPS(int modifiers) {
        selRect = null;
        // Shift held or nothing selected yet starts a lasso; otherwise the press only unselects
        // everything and starts no new shape.
        if ((modifiers & InputEvent.SHIFT_MASK) != 0 ||
            medit.getSelectionDocument().isEmpty()) {
            beginPolygonSelection();
        } else {
            medit.edit0(MolEditor.UNSELECTALL);
        }
    }

    /**
     * called when the drawing/selection mode is activated and mouse button1 is pressed
     * the selection rectangle is reset
     */
    public void beginPolygonSelection() {
        // Clears any rectangle so that doS follows only the polygon.
        selRect = null;
        DPoint3 ptr = medit.getScreenPointerPos();
        // Example: a pointer x of 1.2345 gives Math.round(1234.5) = 1235.
        int x = (int)Math.round(1000 * ptr.x);
        int y = (int)Math.round(1000 * ptr.y);
        selPoly = new Polygon();
        selPoly.addPoint(x, y);
    }

    /**
     * called when selection with rectangle mode is activated and button1 is pressed
     */
    public void begRS() {
        // A rectangle is started only when no lasso is in progress.
        if (selPoly == null)
            beginRectangleSelection();
    }

    /**
     * called when selection with rectangle mode is activated and button1 is pressed
     */
    public void beginRectangleSelection() {
        selPoly = null;
        DPoint3 ptr = medit.getScreenPointerPos();
        int x = (int)Math.round(1000 * ptr.x);
        int y = (int)Math.round(1000 * ptr.y);
        Point p = new Point(x, y);
        selFirst = p;
        // Zero-size rectangle at the anchor; doS widens it from selFirst as the pointer moves.
        selRect = new Rectangle(p.x, p.y, 0, 0);
    }

    /**
     * Selects any objects intersecting with the actual selection shapes
     *
     * @return true if selection state changes occurs
     */
    public boolean doS() {
        // Returns true when the shape changed or an object-containing selection was cleared;
        // returns false when neither a polygon nor a rectangle is active and nothing had to be
        // cleared.
        DPoint3 ptr = medit.getScreenPointerPos();
        boolean dirty = false;
        int x = (int)Math.round(1000 * ptr.x);
        int y = (int)Math.round(1000 * ptr.y);
        MDocument doc = medit.getDocument();
        MoleculeGraph tmpg = tmpSel.getMainMoleculeGraph();
        if (selPoly != null) {
            int rx = selPoly.xpoints[selPoly.npoints - 1] - x;
            int ry = selPoly.ypoints[selPoly.npoints - 1] - y;
            // A vertex is added only when the pointer moved more than 10 scaled units from the
            // last one (squared distance over 100): an offset of (8,8) gives 128 and adds a
            // vertex, while (7,7) gives 98 and is ignored.
            if (rx * rx + ry * ry > 100) {
                tmpSel.clear();
                selPoly.addPoint(x, y);
                selPoly = new Polygon(selPoly.xpoints, selPoly.ypoints, selPoly.npoints);
                // Containment is tested only from three vertices on, the fewest that enclose an
                // area; until then tmpSel stays empty after the clear.
                if (selPoly.npoints > 2) {
                    CTransform3D trot = medit.getPainter().getRTransformRef();
                    DPoint3 p = new DPoint3();
                    for (int i = 0; i < doc.getConnectedObjectCount(); i++) {
                        MObject o = doc.getConnectedObject(i);
                        if (o instanceof MChemicalStruct) {
                            MChemicalStruct mm = (MChemicalStruct)o;
                            MoleculeGraph m = mm.getMoleculeGraph();
                            MoleculeGraph u;
                            // With R-groups enabled, or for a graph that is not an R-group graph,
                            // the atoms of the whole graph union are tested; otherwise only those
                            // of the root graph.
                            if (medit.enableRgroups() || !(m instanceof RgMoleculeGraphIface)) {
                                u = m.getGraphUnion();
                            } else {
                                u = (Molecule)((RgMoleculeGraphIface)m).getRootG();
                            }
                            for (int j = 0; j < u.getAtomCount(); j++) {
                                MolAtom a = u.getAtom(j);
                                a.getLocation(p);
                                // Atom locations go through the same rotation transform and ×1000
                                // scaling as the pointer, so they are compared in the same units;
                                // p is reused for every atom.
                                trot.transform(p);
                                int ax = (int)Math.round(1000 * p.x);
                                int ay = (int)Math.round(1000 * p.y);
                                if (selPoly.contains(ax, ay)) {
                                    tmpg.add(a);
                                }
                            }
                        } else {
                            // Objects other than structures are taken only when every one of their
                            // points lies inside.
                            if (insidePolygon(o, selPoly)) {
                                tmpSel.addObject(o);
                            }
                        }
                    }
                }
                dirty = true;
            }
        } else if (selRect != null) {
            int sx = selFirst.x;
            int sy = selFirst.y;
            // Normalizes to non-negative size: anchor (500,800) with pointer (300,900) gives sw =
            // -200, so sx = 300 and sw = 200, and the rectangle becomes (300,800,200,100).
            int sw = x - sx;
            int sh = y - sy;
            if (sw < 0) {
                sx += sw;
                sw = -sw;
            }
            if (sh < 0) {
                sy += sh;
                sh = -sh;
            }
            Rectangle r = new Rectangle(sx, sy, sw, sh);
            // The document is rescanned only when the rectangle actually changed, so a still
            // pointer costs nothing.
            if (!r.equals(selRect)) {
                tmpSel.clear();
                selRect = r;
                CTransform3D trot = medit.getPainter().getRTransformRef();
                DPoint3 p = new DPoint3();
                for (int i = 0; i < doc.getConnectedObjectCount(); i++) {
                    MObject o = doc.getConnectedObject(i);
                    if (o instanceof MChemicalStruct) {
                        MChemicalStruct mm = (MChemicalStruct)o;
                        MoleculeGraph m = mm.getMoleculeGraph();
                        MoleculeGraph u;
                        if (medit.enableRgroups() || !(m instanceof RgMoleculeGraphIface)) {
                            u = m.getGraphUnion();
                        } else {
                            u = (Molecule)((RgMoleculeGraphIface)m).getRootG();
                        }
                        for (int j = 0; j < u.getAtomCount(); j++) {
                            MolAtom a = u.getAtom(j);
                            a.getLocation(p);
                            trot.transform(p);
                            int ax = (int)Math.round(1000 * p.x);
                            int ay = (int)Math.round(1000 * p.y);
                            if (selRect.contains(ax, ay)) {
                                tmpg.add(a);
                            }
                        }
                    } else {
                        if (insideRectangle(o, r)) {
                            tmpSel.addObject(o);
                        }
                    }
                }
                dirty = true;
            }
        }
        // Runs on every call, whether or not the shape changed.
        tmpg.regenEdges();
        // Clears any object-containing selection in both the document and the selection document,
        // and reports that as a change.
        if (doc.getObjectContainingSelection() != null) {
            doc.setObjectContainingSelection(null);
            medit.getSelectionDocument().setObjectContainingSelection(null);
            dirty = true;
        }
        return dirty;
    }

    /**
     * called when selection with rectangle mode is activated, button1 is released
     */
    public void endS() {
        // A final doS makes the last pointer position count before the result is committed.
        doS();

        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();

        for (int i = 0; i < tmpSel.getObjectCount(); i++) {
            MObject o = tmpSel.getObject(i);
            // Structures have their atoms selected one by one through MolEditor.selectNode; other
            // objects are added to the selection document only if it does not hold them yet, so
            // nothing is added twice.
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct)o).getMoleculeGraph();
                int na = g.getAtomCount();
                for (int j = 0; j < na; j++) {
                    MolEditor.selectNode(g.getAtom(j), selmol);
                }
            } else {
                if (!seldoc.contains(o)) {
                    seldoc.addObject(o);
                }
            }
        }
        medit.rationalizeSelection();

        // After this isSelecting returns false; selFirst is left set but is not read again until a
        // new rectangle begins.
        tmpSel.clear();
        selPoly = null;
        selRect = null;
    }

    /**
     * Drops an in-progress selection without committing anything to the selection document.
     */
    public void reset() {
        tmpSel.clear();
        selPoly = null;
        selRect = null;
    }
    /**
     * Paints anti aliased temporary polygon and rectangle selections.
     *
     * @param g Graphics2D
     */
    public void paintTemps1(Graphics2D g) {
        // Draws only while a shape is active; antialiasing is switched on just for the outline and
        // off again afterwards.
        if (selPoly != null || selRect != null) {
            MolPainter painter = medit.getPainter();
            MolPainterCommon common = painter.getCommon();
            common.setAntialiasing(g, true);
            g.setColor(painter.getColors().getAtomHighlightColor());
            if (selPoly != null) {
                drawSel(g, selPoly, painter);
            }
            if (selRect != null) {
                drawSel(g, selRect, painter);
            }
            common.setAntialiasing(g, false);
        }
    }

    /**
     * Called before any painting.
     * Prepares molecule to be redrawn with selection modification: its objects are deselected,
     * and selection union graph is polluted with temporal additions.
     *
     */
    public void prepareMolPaint() {
        // Every document object is deselected first, so that after the steps below only objects of
        // the selection document and of tmpSel are marked selected.
        medit.getDocument().selectAllObjects(false);

        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph selmol = seldoc.getMainMoleculeGraph();
        MoleculeGraph tmpg = tmpSel.getMainMoleculeGraph();

        if (!seldoc.isEmpty() || !tmpSel.isEmpty()) {
            SelectionMolecule s = new SelectionMolecule();
            selmol.clonelesscopy(s);
            // Temporary candidates are fused only while the pointer is inside the editor or
            // dragging.
            if (medit.mouseInside || medit.isDragged()) {
                s.fuse(tmpg);
            }
            seldoc.selectAllObjects(true);
            tmpSel.selectAllObjects(true);
        }
    }

    /**
     * True only when every point of the object lies inside the polygon after the same transform
     * and scaling used for atoms; an object with no points counts as inside.
     */
    private boolean insidePolygon(MObject o, Polygon pg) {
        int n = o.getPointCount();
        CTransform3D trot = medit.getPainter().getRTransformRef();
        for (int i = 0; i < n; i++) {
            MPoint p = o.getPoint(i);
            DPoint3 pp = p.getLocation();
            trot.transform(pp);
            int x = (int)Math.round(1000 * pp.x);
            int y = (int)Math.round(1000 * pp.y);
            if (!pg.contains(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as insidePolygon against the rectangle; an object with no points counts as inside.
     */
    private boolean insideRectangle(MObject o, Rectangle r) {
        int n = o.getPointCount();
        CTransform3D trot = medit.getPainter().getRTransformRef();
        for (int i = 0; i < n; i++) {
            MPoint p = o.getPoint(i);
            DPoint3 pp = p.getLocation();
            trot.transform(pp);
            int x = (int)Math.round(1000 * pp.x);
            int y = (int)Math.round(1000 * pp.y);
            if (!r.contains(x, y)) {
                return false;
            }
        }
        return true;
    }

    public boolean isSelecting() {
        return selRect != null || selPoly != null;
    }

    /**
     * Undoes the ×1000 scaling (r.x = 1500 becomes 1.5), maps both corners through the inverse
     * rotation transform and calcGP, then draws the four edges between them.
     */
    private static void drawSel(Graphics2D g, Rectangle r, MolPainter painter) {
        DPoint3 p1 = new DPoint3(0.001 * r.x, 0.001 * r.y, 0);
        DPoint3 p2 = new DPoint3(0.001 * (r.x + r.width), 0.001 * (r.y + r.height), 0);
        CTransform3D t = painter.getInvRTransformRef();
        t.transform(p1);
        t.transform(p2);
        painter.calcGP(p1);
        painter.calcGP(p2);
        drawLine(g, p1.x, p1.y, p2.x, p1.y);
        drawLine(g, p2.x, p1.y, p2.x, p2.y);
        drawLine(g, p2.x, p2.y, p1.x, p2.y);
        drawLine(g, p1.x, p2.y, p1.x, p1.y);
    }

    private static void drawSel(Graphics2D g, Polygon pg, MolPainter painter) {
        int[] xpoints = new int[pg.npoints];
        int[] ypoints = new int[pg.npoints];

        double prevx = 0, prevy = 0;
        DPoint3 p = new DPoint3();
        CTransform3D t = painter.getInvRTransformRef();
        MolPainterCommon common = painter.getCommon();
        // Runs npoints + 1 times and wraps the index with modulo, so the last edge closes the loop
        // back to the first vertex; a polygon with no points would make the modulo throw, but
        // beginPolygonSelection always adds one.
        for (int i = 0; i < (pg.npoints + 1); i++) {
            int j = i % pg.npoints;
            p.x = 0.001 * pg.xpoints[j];
            p.y = 0.001 * pg.ypoints[j];
            p.z = 0;
            t.transform(p);
            painter.calcGP(p);

            if (i != 0) {
                // Only the closing edge is drawn in the highlight color; the others use the color
                // set by the caller.
                if (i == pg.npoints)
                    g.setColor(painter.getColors().getHighlightColor());
                drawLine(g, prevx, prevy, p.x, p.y);
            }
            prevx = p.x;
            prevy = p.y;
        }
    }

    /**
     * Rounds the end points to pixels; any Throwable from drawLine is printed to standard error
     * and swallowed, so painting goes on.
     */
    private static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
        int u1 = (int)Math.round(x1);
        int v1 = (int)Math.round(y1);
        int u2 = (int)Math.round(x2);
        int v2 = (int)Math.round(y2);
        try {
            g.drawLine(u1, v1, u2, v2);
        } catch (Throwable ex) {
            System.err.println("Graphics.drawLine bug " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + ex.getMessage());
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Layout: version byte, editor, polygon vertex count followed by its x,y pairs (0 when
        // there is no polygon), a flag int with bit 0x1 for selRect and 0x2 for selFirst, then the
        // ints of each flagged shape.
        oos.writeByte(0); // version

        oos.writeObject(medit);

        if (selPoly != null) {
            oos.writeInt(selPoly.npoints);
            for (int i = 0; i < selPoly.npoints; i++) {
                oos.writeInt(selPoly.xpoints[i]);
                oos.writeInt(selPoly.ypoints[i]);
            }
        } else {
            oos.writeInt(0);
        }

        int f = 0;
        if (selRect != null) {
            f |= 0x1;
        }
        if (selFirst != null) {
            f |= 0x2;
        }
        oos.writeInt(f);
        if ((f & 0x1) != 0) {
            oos.writeInt(selRect.x);
            oos.writeInt(selRect.y);
            oos.writeInt(selRect.width);
            oos.writeInt(selRect.height);
        }
        if ((f & 0x2) != 0) {
            oos.writeInt(selFirst.x);
            oos.writeInt(selFirst.y);
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // A version above 0 is rejected; tmpSel is rebuilt empty from the document of the editor
        // read just before it.
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("
                                      + version + ")");
        }

        medit = (MolEditor)ois.readObject();
        tmpSel = MolEditor.createSelectionDoc(this.medit.getDocument());

        int n = ois.readInt();
        if (n == 0) {
            selPoly = null;
        } else {
            int[] x = new int[n];
            int[] y = new int[n];
            for (int i = 0; i < n; i++) {
                x[i] = ois.readInt();
                y[i] = ois.readInt();
            }
            selPoly = new Polygon(x, y, n);
        }

        int f = ois.readInt();
        // Absent flag bits leave selRect or selFirst at their transient default of null.
        if ((f & 0x1) != 0) {
            int x = ois.readInt();
            int y = ois.readInt();
            int w = ois.readInt();
            int h = ois.readInt();
            selRect = new Rectangle(x, y, w, h);
        }
        if ((f & 0x2) != 0) {
            int x = ois.readInt();
            int y = ois.readInt();
            selFirst = new Point(x, y);
        }
    }
}
