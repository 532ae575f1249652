package beldetia.struc.graphics;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.List;

/**
 * Polyline (or polygon) through a list of points, with optional arrow heads
 * at its two ends. A line of two points can be drawn as an arc.
 * <p>
 * The end at the first point is the tail ({@link #TAIL}), the end at the
 * last point is the head ({@link #HEAD}). An end has an arrow head if its
 * arrow width is nonzero. A head points forward, along the line from the
 * first point to the last, unless its {@link #ARROW_BACK_FLAG} is set.
 * <p>
 * Besides its points, the polyline offers the midpoints of its segments as
 * point references ({@link MMidPoint}).
 */
public class MPolyline extends MObject {

    private static final long serialVersionUID = -4283741236745236157L;

    /** Index of the tail end (the first point). */
    public static final int TAIL = 0;
    /** Index of the head end (the last point). */
    public static final int HEAD = 1;

    /** Flag: the last point is connected to the first one. */
    public static final int CLOSED_FLAG = 1;

    /** Arrow flag: the arrow head points backwards. */
    public static final int ARROW_BACK_FLAG = 1;
    /** Arrow flag: only the left half of the arrow head is drawn. */
    public static final int ARROW_HALF_LEFT = LinePainter.ARROW_HALF_LEFT;
    /** Arrow flag: only the right half of the arrow head is drawn. */
    public static final int ARROW_HALF_RIGHT = LinePainter.ARROW_HALF_RIGHT;
    /** Mask of the half arrow flags. */
    public static final int ARROW_HALF_MASK = LinePainter.ARROW_HALF_MASK;

    /** Default line thickness. */
    public static final double DEFAULT_THICKNESS = 0.1;

    private transient MPoint[] points;
    private transient int flags;
    private transient double thickness = DEFAULT_THICKNESS;
    private transient double arcAngle = 0;
    /** Arrow flags of the tail and the head. */
    protected transient int[] arrowFlags = new int[2];
    private transient double[] arrowLength = new double[2];
    private transient double[] arrowWidth = new double[2];
    private transient double[] skip = new double[2];

    /**
     * Creates an empty polyline.
     */
    public MPolyline() {
        this(false, null, null);
    }

    /**
     * Creates a line between two points.
     */
    public MPolyline(MPoint p1, MPoint p2) {
        this(p1, p2, null, null);
    }

    /**
     * Creates a line between two points with the specified colors.
     * @param c color, may be null
     * @param bg background color, may be null
     */
    public MPolyline(MPoint p1, MPoint p2, Color c, Color bg) {
        this(false, c, bg);
        points = new MPoint[] {p1, p2};
    }

    /**
     * Creates a polyline without points.
     * @param closed whether it is a closed polygon
     * @param c color, may be null
     * @param bg background color, may be null
     */
    protected MPolyline(boolean closed, Color c, Color bg) {
        super(c, null, bg);
        points = new MPoint[0];
        flags = closed ? CLOSED_FLAG : 0;
    }

    /**
     * Copy constructor; the points are cloned.
     */
    public MPolyline(MPolyline l) {
        super(l);
        points = new MPoint[l.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = (MPoint)l.points[i].clone();
        }
        l.copyProperties0(this);
    }

    /**
     * Creates a polyline from the specified one extended by a new last point.
     * The points of <code>l</code> are shared.
     */
    public MPolyline(MPolyline l, MPoint p) {
        super(l);
        int n = l.points.length;
        points = new MPoint[n + 1];
        System.arraycopy(l.points, 0, points, 0, n);
        points[n] = p;
        l.copyProperties0(this);
    }

    public Object clone() {
        return new MPolyline(this);
    }

    /**
     * Copies the properties of this polyline (colors, flags, thickness, arc
     * angle, arrows and skips) into <code>l</code>.
     */
    public void copyProperties(MPolyline l) {
        l.setColor(getColor());
        l.setLineColor(getLineColor());
        l.setBackground(getBackground());
        copyProperties0(l);
    }

    private void copyProperties0(MPolyline l) {
        l.flags = flags;
        l.thickness = thickness;
        l.arcAngle = arcAngle;
        l.arrowFlags = arrowFlags.clone();
        l.arrowLength = arrowLength.clone();
        l.arrowWidth = arrowWidth.clone();
        l.skip = skip.clone();
    }

    // ------------------------ points -------------------------

    public int getPointCount() {
        return points.length;
    }

    /**
     * Returns the i-th point itself.
     */
    public MPoint getPoint(int i) {
        return points[i];
    }

    /**
     * Returns a copy of the array of the points (the points are not copied).
     */
    public MPoint[] getPoints() {
        return points.clone();
    }

    /**
     * Sets the points (the array is copied, the points are not).
     */
    public void setPoints(MPoint[] p) {
        points = p.clone();
    }

    /**
     * Reverses the order of the points.
     */
    public void reverse() {
        int n = points.length;
        for (int i = 0; i < n / 2; i++) {
            MPoint p = points[i];
            points[i] = points[n - 1 - i];
            points[n - 1 - i] = p;
        }
    }

    /**
     * Returns the number of points plus the number of segment midpoints.
     */
    public int getPointRefCount() {
        int n = points.length;
        return (n < 2) ? n : n + getSegmentCount();
    }

    /**
     * Returns the i-th point if i is less than the point count, otherwise
     * a new midpoint of segment <code>i - getPointCount()</code>.
     */
    public MPoint getPointRef(int i, CTransform3D trot) {
        int n = points.length;
        if (i < n) {
            return points[i];
        }
        DPoint3 p = calcMidPoint(i - n);
        return new MMidPoint(this, i - n, p.x, p.y, p.z);
    }

    private int getSegmentCount() {
        int n = points.length;
        return isClosed() ? n : n - 1;
    }

    /**
     * Calculates the midpoint of segment k (between points k and k+1), on
     * the arc if the line is an arc.
     */
    DPoint3 calcMidPoint(int k) {
        int n = points.length;
        DPoint3 p1 = points[k % n].getLocation();
        DPoint3 p2 = points[(k + 1) % n].getLocation();
        DPoint3 m = new DPoint3((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, (p1.z + p2.z) / 2);
        double angle = (n == 2) ? -arcAngle : 0;
        if (angle != 0) {
            // the arc point is off the chord by half the chord times tan(angle/4), on the side
            // opposite to the center
            double c = p1.distance2D(p2);
            if (c != 0) {
                double t = -c / 2 * Math.tan(angle * Math.PI / 720);
                m.x += t * -(p2.y - p1.y) / c;
                m.y += t * (p2.x - p1.x) / c;
            }
        }
        return m;
    }

    /**
     * Sets the arc angle of a two-point line so that the arc goes through the
     * specified point; for other polylines, moves the two ends of segment k
     * so that its midpoint gets to the point.
     */
    void moveMidPoint(int k, DPoint3 q) {
        int n = points.length;
        if (n == 2) {
            DPoint3 p1 = points[0].getLocation();
            DPoint3 p2 = points[1].getLocation();
            double c = p1.distance2D(p2);
            if (c != 0) {
                double mx = (p1.x + p2.x) / 2;
                double my = (p1.y + p2.y) / 2;
                double t = ((q.x - mx) * -(p2.y - p1.y) + (q.y - my) * (p2.x - p1.x)) / c;
                arcAngle = 4 * Math.atan(2 * t / c) * 180 / Math.PI;
            }
        } else {
            DPoint3 m = calcMidPoint(k);
            CTransform3D t = new CTransform3D();
            t.setTranslation(q.x - m.x, q.y - m.y, q.z - m.z);
            points[k % n].transform(t, 0, null);
            if ((k + 1) % n != k % n) {
                points[(k + 1) % n].transform(t, 0, null);
            }
        }
    }

    // ------------------------ properties ---------------------

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    private boolean isClosed() {
        return (flags & CLOSED_FLAG) != 0;
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double w) {
        thickness = w;
    }

    /**
     * Returns the arc angle in degrees; 0 for a straight line.
     */
    public double getArcAngle() {
        return arcAngle;
    }

    public void setArcAngle(double a) {
        arcAngle = a;
    }

    /**
     * Returns the arrow flags of the head or the tail.
     * @param i {@link #HEAD} or {@link #TAIL}
     */
    public int getArrowFlags(int i) {
        return arrowFlags[i];
    }

    public void setArrowFlags(int i, int f) {
        arrowFlags[i] = f;
    }

    /**
     * Returns the arrow flags with the left and right halves exchanged, for an
     * arrow head drawn in the opposite direction.
     */
    protected int getMirroredArrowFlags(int i) {
        int f = arrowFlags[i];
        int half = f & ARROW_HALF_MASK;
        int m = (half == ARROW_HALF_LEFT) ? ARROW_HALF_RIGHT
                : (half == ARROW_HALF_RIGHT) ? ARROW_HALF_LEFT : half;
        return (f & ~ARROW_HALF_MASK) | m;
    }

    public double getArrowLength(int i) {
        return arrowLength[i];
    }

    public void setArrowLength(int i, double l) {
        arrowLength[i] = l;
    }

    /**
     * Returns the arrow width of the head or tail; 0 means no arrow head.
     */
    public double getArrowWidth(int i) {
        return arrowWidth[i];
    }

    public void setArrowWidth(int i, double w) {
        arrowWidth[i] = w;
    }

    /**
     * Returns the length by which the head or tail end of the line is
     * shortened.
     */
    public double getSkip(int i) {
        return skip[i];
    }

    public void setSkip(int i, double d) {
        skip[i] = d;
    }

    public boolean hasLineColor() {
        return true;
    }

    /**
     * Closed polylines can be filled with the background color.
     */
    public boolean hasBackground() {
        return isClosed();
    }

    /**
     * Returns true if the polyline is closed and filled.
     */
    public boolean hasFace() {
        return isClosed() && getBackground() != null;
    }

    public boolean isEmpty() {
        return points.length == 0;
    }

    // ------------------------ arcs ---------------------------

    /**
     * Returns the radius of the arc of a two-point line, with the points
     * transformed by the optional transformation; infinite for a straight line.
     */
    public double getArcRadius(CTransform3D trot) {
        DPoint3 p1 = points[0].getLocation(trot);
        DPoint3 p2 = points[points.length - 1].getLocation(trot);
        return getArcRadius(p1, p2, arcAngle);
    }

    /**
     * Returns the radius of the arc of the specified angle (in degrees)
     * between two points; infinite for 0 degrees.
     */
    public static double getArcRadius(DPoint3 p1, DPoint3 p2, double angle) {
        double s = Math.abs(Math.sin(angle * Math.PI / 360));
        return (s == 0) ? Double.POSITIVE_INFINITY : p1.distance2D(p2) / (2 * s);
    }

    /**
     * Returns the center of the arc from p1 to p2 of the specified angle:
     * rotating p1 by the angle (counterclockwise in the coordinate system of
     * the points) around the center gives p2.
     */
    public static DPoint3 getArcCenter(DPoint3 p1, DPoint3 p2, double angle) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double d = 0.5 / Math.tan(angle * Math.PI / 360);
        return new DPoint3((p1.x + p2.x) / 2 - dy * d, (p1.y + p2.y) / 2 + dx * d,
                           (p1.z + p2.z) / 2);
    }

    /**
     * Rotates p around the center in the xy plane by phi radians.
     */
    public static void rotate(DPoint3 center, double phi, DPoint3 p) {
        double c = Math.cos(phi);
        double s = Math.sin(phi);
        double x = p.x - center.x;
        double y = p.y - center.y;
        p.x = center.x + x * c - y * s;
        p.y = center.y + x * s + y * c;
    }

    /**
     * Draws the arc of the specified angle from p1 to p2.
     */
    protected static void drawArc(Graphics2D g, DPoint3 p1, DPoint3 p2, double angle) {
        DPoint3 c = getArcCenter(p1, p2, angle);
        double r = c.distance2D(p1);
        double start = Math.atan2(-(p1.y - c.y), p1.x - c.x) * 180 / Math.PI;
        // the arc angle turns the points counterclockwise in raw coordinates, which is clockwise
        // in the y-down system of the graphics
        g.draw(new Arc2D.Double(c.x - r, c.y - r, 2 * r, 2 * r, start, -angle, Arc2D.OPEN));
    }

    /**
     * Calculates the arrow heads of the line from p1 to p2 (the tail at p1,
     * the head at p2) drawn with the specified scale and arc angle.
     * For each end i, q1[i] is the base and q2[i] the tip of a forward arrow
     * head (the tip is at the end point for the head, the base for the tail),
     * arw[i] is the arrow length (0 if there is no arrow head) and ct[i] the
     * half width to length ratio.
     * @return the ends of the line drawn beside the arrow heads; angle1[0]
     *         is set to the arc angle of that line
     */
    protected DPoint3[] calcArrowHeads(DPoint3 p1, DPoint3 p2, double scale, double angle,
                                       DPoint3[] q1, DPoint3[] q2, double[] arw,
                                       double[] angle1, double[] ct) {
        return calcArrowHeads(p1, p2, scale, angle, q1, q2, arw, angle1, ct, true, true);
    }

    private DPoint3[] calcArrowHeads(DPoint3 p1, DPoint3 p2, double scale, double angle,
                                     DPoint3[] q1, DPoint3[] q2, double[] arw,
                                     double[] angle1, double[] ct,
                                     boolean tailEnd, boolean headEnd) {
        DPoint3 np1 = new DPoint3(p1);
        DPoint3 np2 = new DPoint3(p2);
        double newAngle = angle;
        DPoint3 center = (angle != 0) ? getArcCenter(p1, p2, angle) : null;
        double r = (angle != 0) ? center.distance2D(p1) : 0;
        double c = p1.distance(p2);
        for (int i = 0; i < 2; i++) {
            DPoint3 end = (i == HEAD) ? p2 : p1;
            boolean isEnd = (i == HEAD) ? headEnd : tailEnd;
            double len = arrowLength[i] * scale;
            double w = arrowWidth[i] * scale;
            if (!isEnd || w == 0 || len == 0 || c == 0) {
                arw[i] = 0;
                ct[i] = 0;
                q1[i] = new DPoint3(end);
                q2[i] = new DPoint3(end);
                continue;
            }
            arw[i] = len;
            ct[i] = w / (2 * len);
            DPoint3 other = new DPoint3(end);
            double dangle = 0;
            if (angle != 0) {
                // the other point of the head lies on the arc, len farther along it
                double dphi = (angle > 0 ? 1 : -1) * len / r;
                rotate(center, (i == HEAD) ? -dphi : dphi, other);
                dangle = dphi * 180 / Math.PI;
            } else {
                double f = (i == HEAD ? -len : len) / c;
                other.x += (p2.x - p1.x) * f;
                other.y += (p2.y - p1.y) * f;
                other.z += (p2.z - p1.z) * f;
            }
            q1[i] = (i == HEAD) ? other : new DPoint3(end);
            q2[i] = (i == HEAD) ? new DPoint3(end) : other;
            // the line stops at the base of a head whose tip is at the end point
            boolean tipAtEnd = (i == HEAD) == ((arrowFlags[i] & ARROW_BACK_FLAG) == 0);
            if (tipAtEnd) {
                if (i == HEAD) {
                    np2 = new DPoint3(other);
                } else {
                    np1 = new DPoint3(other);
                }
                newAngle -= dangle;
            }
        }
        angle1[0] = newAngle;
        return new DPoint3[] {np1, np2};
    }

    /**
     * Shifts an end point of the line, see
     * {@link MPolylineModule#shiftEndPoint}.
     */
    protected double shiftEndPoint(double d, DPoint3 p1o, DPoint3 p2o, DPoint3 p1, DPoint3 p2,
                                   int which, DPoint3 pfront, DPoint3 pback, double sign) {
        return MPolylineModule.shiftEndPoint(this, d, p1o, p2o, p1, p2, which, pfront, pback, sign);
    }

    // ------------------------ painting -----------------------

    public void paint(Graphics2D g, CTransform3D t, int f, Color c, Color selc, Color focusc) {
        int n = points.length;
        if (n == 0) {
            return;
        }
        if ((f & PAINT_ANTIALIAS) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }
        Color oldColor = g.getColor();
        double strokew = thickness * Math.abs(t.getScale());
        boolean filled = hasFace() && getBackground() != null;
        if (filled) {
            double[] xx = new double[n];
            double[] yy = new double[n];
            for (int i = 0; i < n; i++) {
                DPoint3 p = points[i].getLocation(t);
                xx[i] = p.x;
                yy[i] = p.y;
            }
            g.setColor(getBackground());
            GraphicsUtil.fillPolygon(g, xx, yy, n);
        }
        // a filled polygon without line color has no visible border
        if (getLineColor() != null || !filled) {
            Color lc = getLineColor() != null ? getLineColor() : getColor() != null ? getColor() : c;
            if (isSelected() && selc != null) {
                lc = selc;
            } else if ((f & PAINT_FOCUSED) != 0 && focusc != null) {
                lc = focusc;
            }
            if (lc != null) {
                g.setColor(lc);
            }
            Stroke oldstroke = g.getStroke();
            Stroke stroke = new BasicStroke((float)strokew, BasicStroke.CAP_ROUND,
                                            BasicStroke.JOIN_ROUND);
            g.setStroke(stroke);
            for (int i = 0; i < getSegmentCount(); i++) {
                connect(g, t, i, (i + 1) % n, new DPoint3(), new DPoint3(), stroke, strokew);
            }
            g.setStroke(oldstroke);
        }
        g.setColor(oldColor);
        if ((f & PAINT_ANTIALIAS) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }
    }

    /**
     * Draws the segment between points idx1 and idx2, with the arrow heads
     * and skips of the polyline's ends if the segment is at an end.
     */
    protected void connect(Graphics2D g, CTransform3D t, int idx1, int idx2,
                           DPoint3 p1, DPoint3 p2, Stroke arrowstroke, double strokew) {
        int n = points.length;
        points[idx1].getLocation(p1, t);
        points[idx2].getLocation(p2, t);
        boolean open = !isClosed();
        boolean tailEnd = open && idx1 == 0;
        boolean headEnd = open && idx2 == n - 1;
        double scale = Math.abs(t.getScale());
        double sign = (t.determinant2D() > 0 ? -1 : 1);
        double angle = (n == 2) ? sign * arcAngle : 0;

        DPoint3[] q1 = new DPoint3[2];
        DPoint3[] q2 = new DPoint3[2];
        double[] arw = new double[2];
        double[] ct = new double[2];
        double[] angle1 = new double[1];
        DPoint3 p1orig = p1, p2orig = p2;
        DPoint3[] p12 = calcArrowHeads(p1orig, p2orig, scale, angle, q1, q2, arw, angle1, ct,
                                       tailEnd, headEnd);
        angle = angle1[0];
        p1 = p12[0];
        p2 = p12[1];
        double[] tmpx = new double[4];
        double[] tmpy = new double[4];
        for (int i = 0; i < 2; i++) {
            boolean isEnd = (i == HEAD) ? headEnd : tailEnd;
            DPoint3 pback = q1[i];
            DPoint3 pfront = q2[i];
            if (isEnd && skip[i] != 0) {
                angle -= shiftEndPoint(skip[i] * scale, p1orig, p2orig, p1, p2, i,
                                       pfront, pback, (n == 2) ? sign : 0);
            }
            if (arw[i] != 0) {
                int arf;
                if ((arrowFlags[i] & ARROW_BACK_FLAG) != 0) {
                    DPoint3 tmp = pfront;
                    pfront = pback;
                    pback = tmp;
                    arf = getMirroredArrowFlags(i);
                } else {
                    arf = getArrowFlags(i);
                }
                LinePainter.drawArrowHead(g, pback, pfront, ct[i], tmpx, tmpy, arf);
            }
        }
        if (arw[0] != 0 || arw[1] != 0) {
            g.setStroke(new BasicStroke((float)strokew, BasicStroke.CAP_BUTT,
                                        BasicStroke.JOIN_MITER));
        }
        if (angle == 0) {
            GraphicsUtil.drawLine(g, p1.x, p1.y, p2.x, p2.y);
        } else {
            drawArc(g, p1, p2, angle);
        }
        g.setStroke(arrowstroke);
    }

    // ------------------------ geometry -----------------------

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        for (int i = 0; i < points.length; i++) {
            points[i].transform(t, opts, trot);
        }
        // a mirroring transformation reverses the direction of arcs
        if (t.determinant2D() < 0) {
            arcAngle = -arcAngle;
        }
    }

    /**
     * Calculates the average of the points.
     */
    public void calcCenter(DPoint3 p, CTransform3D t) {
        p.x = p.y = p.z = 0;
        int n = points.length;
        for (int i = 0; i < n; i++) {
            DPoint3 q = points[i].getLocation(t);
            p.x += q.x;
            p.y += q.y;
            p.z += q.z;
        }
        if (n > 0) {
            p.x /= n;
            p.y /= n;
            p.z /= n;
        }
    }

    public double distanceFrom(double x, double y, CTransform3D t) {
        return MPolylineModule.distanceFrom(this, x, y, t);
    }

    // ------------------------ atoms and documents ------------

    public boolean containsAtom(MolAtom a) {
        for (int i = 0; i < points.length; i++) {
            if (points[i].containsAtom(a)) {
                return true;
            }
        }
        return false;
    }

    public void replaceAtom(MolAtom orig, MolAtom a) {
        for (int i = 0; i < points.length; i++) {
            points[i].replaceAtom(orig, a);
        }
    }

    public boolean checkValidity(MDocument doc, Collection invObj) {
        boolean ok = true;
        for (int i = 0; i < points.length; i++) {
            ok = points[i].checkValidity(doc, invObj) && ok;
        }
        return ok;
    }

    public void finishCloning(MDocument olddoc, MDocument newdoc) {
        for (int i = 0; i < points.length; i++) {
            points[i].finishCloning(olddoc, newdoc);
        }
    }

    // ------------------------ attributes ---------------------

    private static final String[] END_NAMES = {"tail", "head"};

    public void addAttributeKeys(List<String> l) {
        super.addAttributeKeys(l);
        l.add("closed");
        l.add("thickness");
        l.add("arcAngle");
        for (int i = HEAD; i >= TAIL; i--) {
            l.add(END_NAMES[i] + "Length");
            l.add(END_NAMES[i] + "Width");
            l.add(END_NAMES[i] + "Flags");
            l.add(END_NAMES[i] + "Skip");
        }
    }

    /**
     * Returns the attribute of the specified key, or null if it has its
     * default value. Arrow flags are written as a comma separated list of
     * BACK, HALF_LEFT and HALF_RIGHT.
     */
    public String getAttribute(String s) {
        String v = super.getAttribute(s);
        if (v != null) {
            return v;
        }
        if (s.equalsIgnoreCase("closed")) {
            return isClosed() ? "true" : null;
        } else if (s.equalsIgnoreCase("thickness")) {
            return (thickness != DEFAULT_THICKNESS) ? String.valueOf(thickness) : null;
        } else if (s.equalsIgnoreCase("arcAngle")) {
            return (arcAngle != 0) ? String.valueOf(arcAngle) : null;
        }
        for (int i = 0; i < 2; i++) {
            String name = END_NAMES[i];
            if (s.equalsIgnoreCase(name + "Length")) {
                return (arrowWidth[i] != 0) ? String.valueOf(arrowLength[i]) : null;
            } else if (s.equalsIgnoreCase(name + "Width")) {
                return (arrowWidth[i] != 0) ? String.valueOf(arrowWidth[i]) : null;
            } else if (s.equalsIgnoreCase(name + "Skip")) {
                return (skip[i] != 0) ? String.valueOf(skip[i]) : null;
            } else if (s.equalsIgnoreCase(name + "Flags")) {
                return arrowFlagsToString(arrowFlags[i]);
            }
        }
        return null;
    }

    public void setAttribute(String s, String v) {
        if (s.equalsIgnoreCase("closed")) {
            flags = Boolean.valueOf(v).booleanValue() ? (flags | CLOSED_FLAG) : (flags & ~CLOSED_FLAG);
            return;
        } else if (s.equalsIgnoreCase("thickness")) {
            thickness = Double.parseDouble(v);
            return;
        } else if (s.equalsIgnoreCase("arcAngle")) {
            arcAngle = Double.parseDouble(v);
            return;
        }
        for (int i = 0; i < 2; i++) {
            String name = END_NAMES[i];
            if (s.equalsIgnoreCase(name + "Length")) {
                arrowLength[i] = Double.parseDouble(v);
                return;
            } else if (s.equalsIgnoreCase(name + "Width")) {
                arrowWidth[i] = Double.parseDouble(v);
                return;
            } else if (s.equalsIgnoreCase(name + "Skip")) {
                skip[i] = Double.parseDouble(v);
                return;
            } else if (s.equalsIgnoreCase(name + "Flags")) {
                arrowFlags[i] = parseArrowFlags(v);
                return;
            }
        }
        super.setAttribute(s, v);
    }

    private static String arrowFlagsToString(int f) {
        StringBuffer sb = new StringBuffer();
        if ((f & ARROW_BACK_FLAG) != 0) {
            sb.append("BACK");
        }
        int half = f & ARROW_HALF_MASK;
        if (half == ARROW_HALF_LEFT || half == ARROW_HALF_RIGHT) {
            sb.append(sb.length() != 0 ? "," : "");
            sb.append(half == ARROW_HALF_LEFT ? "HALF_LEFT" : "HALF_RIGHT");
        }
        return (sb.length() != 0) ? sb.toString() : null;
    }

    private static int parseArrowFlags(String v) {
        int f = 0;
        String[] names = v.split(",");
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.equals("BACK")) {
                f |= ARROW_BACK_FLAG;
            } else if (name.equals("HALF_LEFT")) {
                f |= ARROW_HALF_LEFT;
            } else if (name.equals("HALF_RIGHT")) {
                f |= ARROW_HALF_RIGHT;
            } else if (name.length() != 0) {
                throw new IllegalArgumentException("unknown arrow flag " + name);
            }
        }
        return f;
    }

    // ------------------------ serialization ------------------

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.writeInt(points.length);
        for (int i = 0; i < points.length; i++) {
            oos.writeObject(points[i]);
        }
        oos.writeInt(flags);
        oos.writeDouble(thickness);
        oos.writeDouble(arcAngle);
        for (int i = 0; i < 2; i++) {
            oos.writeInt(arrowFlags[i]);
            oos.writeDouble(arrowLength[i]);
            oos.writeDouble(arrowWidth[i]);
            oos.writeDouble(skip[i]);
        }
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize polyline object with future version ("
                                  + version + ")");
        }
        int n = ois.readInt();
        points = new MPoint[n];
        for (int i = 0; i < n; i++) {
            points[i] = (MPoint)ois.readObject();
        }
        flags = ois.readInt();
        thickness = ois.readDouble();
        arcAngle = ois.readDouble();
        arrowFlags = new int[2];
        arrowLength = new double[2];
        arrowWidth = new double[2];
        skip = new double[2];
        for (int i = 0; i < 2; i++) {
            arrowFlags[i] = ois.readInt();
            arrowLength[i] = ois.readDouble();
            arrowWidth[i] = ois.readDouble();
            skip[i] = ois.readDouble();
        }
    }
}
