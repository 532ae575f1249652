/*
 * Models a rectangle as a four-point polyline: corners 0 to 3 are built from two diagonal points,
 * and four edge midpoints are exposed as extra point refs 4 to 7. tCenter chooses an anchor among
 * the corners, the edge midpoints and the overall center; calcCenter, transformTo2D and the
 * no-rotation mode use it. When tOption has T_NOROT, convertTransform replaces the transform given
 * to transform, paint and distanceFrom with a plain scale about that anchor. Both settings are
 * also read and written as the string attributes "toption" and "tcenter". They travel through a
 * versioned, hand-written serialization together with the internal point selection state.
 */
package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class MRectangle extends MPolyline {

    private static final long serialVersionUID = 2948229815278089239L;

    /**
     * convertTransform tests this bit in tOption, while getAttribute accepts only 0 or exactly
     * this value.
     */
    public static final int T_NOROT = 1;
    /**
     * calcCenter takes P_N to P_W as the midpoints of corners 0-1, 1-2, 2-3 and 0-3, the same
     * pairs getPointRef returns for refs 4 to 7, so each edge constant is one above its point-ref
     * index.
     */
    public static final int P_NW = 0;
    public static final int P_NE = 1;
    public static final int P_SE = 2;
    public static final int P_SW = 3;
    public static final int P_CENTER = 4;
    public static final int P_N = 5;
    public static final int P_E = 6;
    public static final int P_S = 7;
    public static final int P_W = 8;

    /**
     * Indexed by the constants, so getAttribute and setAttribute translate between a tCenter value
     * and its name by array position.
     */
    private static final String[] P_NAMES = new String[9];
    static {
        P_NAMES[P_NE] = "NE";
        P_NAMES[P_NW] = "NW";
        P_NAMES[P_SW] = "SW";
        P_NAMES[P_SE] = "SE";
        P_NAMES[P_CENTER] = "CENTER";
        P_NAMES[P_N] = "N";
        P_NAMES[P_E] = "E";
        P_NAMES[P_S] = "S";
        P_NAMES[P_W] = "W";
    }

    private transient byte tOption;
    private transient byte tCenter;

    public MRectangle() {
        this(new MPoint(0, 0, 0), new MPoint(0, 0, 0), null, null);
    }

    public MRectangle(MPoint p1, MPoint p2) {
        this(p1, p2, null, null);
    }

    /**
     * Starts with no transform options, the overall center as anchor and the internal selection
     * cleared, before setCorners builds the four corners.
     */
    public MRectangle(MPoint p1, MPoint p2, Color c, Color bg) {
        super(true, c, bg);
        this.tOption = 0;
        this.tCenter = P_CENTER;
        this.internalPointPos = 0;
        this.internalPointAddCount = 0;
        setCorners(p1, p2);
    }

    /**
     * The copy keeps both transform settings, but its internal point selection starts cleared.
     */
    protected MRectangle(MRectangle r) {
        super(r);
        this.tOption = r.tOption;
        this.tCenter = r.tCenter;
        this.internalPointPos = 0;
        this.internalPointAddCount = 0;
    }

    /**
     * Calculates the transformation center point of this rectangle.
     *
     * @param p the DPoint3 to which the result is written
     * @param t the transformation
     */
    public void calcCenter(DPoint3 p, CTransform3D t) {
        // For a corner, the anchor is that corner mapped by t. Any value outside the nine handled
        // ones, such as a negative value or one above 8 from setTCenter, falls through to the last
        // branch and uses the midpoint of corners 0 and 3.
        if (this.tCenter >= 0 && this.tCenter < P_CENTER) {
            getPointRef(this.tCenter - 0, t).getLocation(p, t);
        } else if (this.tCenter == P_CENTER) {
            super.calcCenter(p, t);
        } else {
            int i, j;
            if (this.tCenter == P_N) {
                i = 0;
                j = 1;
            } else if (this.tCenter == P_E) {
                i = 1;
                j = 2;
            } else if (this.tCenter == P_S) {
                i = 2;
                j = 3;
            } else {
                i = 0;
                j = 3;
            }
            DPoint3 p1 = getPointRef(i, t).getLocation(t);
            DPoint3 p2 = getPointRef(j, t).getLocation(t);
            p.x = (p1.x + p2.x) / 2.0;
            p.y = (p1.y + p2.y) / 2.0;
            p.z = (p1.z + p2.z) / 2.0;
        }
    }


    /**
     * Passes paint as false, so with a negative scale and T_NOROT all three axes keep the negative
     * factor.
     */
    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        t = convertTransform(t, false);
        super.transform(t, opts, trot);
    }
    
    /**
     * Lays the rectangle flat in the xy plane, keeping its side lengths
     * and its transformation center point.
     */
    public void transformTo2D() {
        DPoint3 center = new DPoint3();
        calcCenter(center, null);

        DPoint3[] p = new DPoint3[4];
        for (int i = 0; i < p.length; i++) {
            p[i] = super.getPointRef(i, null).getLocation();
        }
        // hr is the length of edge 0-1 and vr the length of edge 0-3, measured in 3D, so a tilted
        // rectangle keeps its side lengths.
        double hx = p[1].x - p[0].x;
        double hy = p[1].y - p[0].y;
        double hz = p[1].z - p[0].z;
        double hr = Math.sqrt(hx * hx + hy * hy + hz * hz);
        double vx = p[3].x - p[0].x;
        double vy = p[3].y - p[0].y;
        double vz = p[3].z - p[0].z;
        double vr = Math.sqrt(vx * vx + vy * vy + vz * vz);
        DPoint3[] q = new DPoint3[4];

        // Each case places the anchor at the origin, with corners 0 and 1 on the higher y;
        // P_CENTER with hr 4 and vr 2 gives (-2,1), (2,1), (2,-1), (-2,-1) before the center is
        // added.
        if (tCenter == P_NW) {
            q[0] = new DPoint3(0, 0, 0);
            q[1] = new DPoint3(hr, 0, 0);
            q[2] = new DPoint3(hr, -vr, 0);
            q[3] = new DPoint3(0, -vr, 0);
        } else if (tCenter == P_NE) {
            q[0] = new DPoint3(-hr, 0, 0);
            q[1] = new DPoint3(0, 0, 0);
            q[2] = new DPoint3(0, -vr, 0);
            q[3] = new DPoint3(-hr, -vr, 0);
        } else if (tCenter == P_SE) {
            q[0] = new DPoint3(-hr, vr, 0);
            q[1] = new DPoint3(0, vr, 0);
            q[2] = new DPoint3(0, 0, 0);
            q[3] = new DPoint3(-hr, 0, 0);
        } else if (tCenter == P_SW) {
            q[0] = new DPoint3(0, vr, 0);
            q[1] = new DPoint3(hr, vr, 0);
            q[2] = new DPoint3(hr, 0, 0);
            q[3] = new DPoint3(0, 0, 0);
        } else if (tCenter == P_CENTER) {
            q[0] = new DPoint3(-hr / 2, vr / 2, 0);
            q[1] = new DPoint3(hr / 2, vr / 2, 0);
            q[2] = new DPoint3(hr / 2, -vr / 2, 0);
            q[3] = new DPoint3(-hr / 2, -vr / 2, 0);
        } else if (tCenter == P_N) {
            q[0] = new DPoint3(-hr / 2, 0, 0);
            q[1] = new DPoint3(hr / 2, 0, 0);
            q[2] = new DPoint3(hr / 2, -vr, 0);
            q[3] = new DPoint3(-hr / 2, -vr, 0);
        } else if (tCenter == P_E) {
            q[0] = new DPoint3(-hr, vr / 2, 0);
            q[1] = new DPoint3(0, vr / 2, 0);
            q[2] = new DPoint3(0, -vr / 2, 0);
            q[3] = new DPoint3(-hr, -vr / 2, 0);
        } else if (tCenter == P_S) {
            q[0] = new DPoint3(-hr / 2, vr, 0);
            q[1] = new DPoint3(hr / 2, vr, 0);
            q[2] = new DPoint3(hr / 2, 0, 0);
            q[3] = new DPoint3(-hr / 2, 0, 0);
        } else if (tCenter == P_W) {
            q[0] = new DPoint3(0, vr / 2, 0);
            q[1] = new DPoint3(hr, vr / 2, 0);
            q[2] = new DPoint3(hr, -vr / 2, 0);
            q[3] = new DPoint3(0, -vr / 2, 0);
        }

        // The shift uses the anchor computed before any point moved, so the anchor stays in place
        // and every corner takes its z.
        for (int i = 0; i < 4; i++) {
            q[i].x += center.x;
            q[i].y += center.y;
            q[i].z += center.z;
            super.getPointRef(i, null).setLocation(q[i], null);
        }
    }


    /**
     * With T_NOROT, t only supplies its scale and where the anchor lands. The replacement is a
     * diagonal scale plus a translation that still maps the anchor to p. For scale 2 and anchor
     * (1,1,0) mapped to (10,5,0), m03 = 10 - 2 = 8 and m13 = 5 - 2 = 3, so (1,1,0) still lands on
     * (10,5,0). Without the flag, t is returned unchanged.
     */
    protected CTransform3D convertTransform(CTransform3D t, boolean paint) {
        if ((this.tOption & T_NOROT) != 0) {
            DPoint3 center = new DPoint3();
            this.calcCenter(center, null);

            double scale = t.getScale();
            DPoint3 p = new DPoint3(center);
            t.transform(p);
            t = new CTransform3D();
            t.setZero();
            // When painting with a negative scale, x and z get -scale and only y keeps the
            // negative factor. m03 and m23 flip sign to match, so x' = -scale*c.x + p.x +
            // scale*c.x = p.x still.
            if (paint && scale < 0) {
                t.m00 = -scale;
                t.m11 = scale;
                t.m22 = -scale;
                t.m03 = p.x + scale * center.x;
                t.m13 = p.y - scale * center.y;
                t.m23 = p.z + scale * center.z;
            } else {
                t.m00 = scale;
                t.m11 = scale;
                t.m22 = scale;
                t.m03 = p.x - scale * center.x;
                t.m13 = p.y - scale * center.y;
                t.m23 = p.z - scale * center.z;
            }
            t.m33 = 1;
        }
        return t;
    }

    public void paint(Graphics2D g, CTransform3D t, int f, Color c, Color selc, Color focusc) {
        t = convertTransform(t, true);
        super.paint(g, t, f, c, selc, focusc);
    }

    public void addAttributeKeys(List<String> l) {
        super.addAttributeKeys(l);
        l.add("toption");
        l.add("tcenter");
    }

    /**
     * The superclass answers first. For "toption", null means no options and "NOROT" means the
     * flag; any other stored value throws. For "tcenter", null means the default P_CENTER,
     * otherwise the corner or edge name is returned.
     */
    public String getAttribute(String s) {
        String v = super.getAttribute(s);
        if (v != null) {
            return v;
        }
        if (s.equalsIgnoreCase("toption")) {
            if (this.tOption != 0) {
                if (this.tOption == T_NOROT) {
                    return "NOROT";
                }
                throw new RuntimeException("Illegal MRectangle transform options: " + this.tOption);
            }
        } else if (s.equalsIgnoreCase("tcenter")) {
            if (this.tCenter != P_CENTER) {
                return P_NAMES[this.tCenter];
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Keys match case-insensitively, values case-sensitively. toption takes null or "ALLOW_ALL" to
     * clear and "NOROT" to set, and throws on anything else. An unknown tcenter name, a lower-case
     * one or null leaves tCenter unchanged.
     */
    public void setAttribute(String s, String v) {
        if (s.equalsIgnoreCase("toption")) {
            if (v == null || v.equals("ALLOW_ALL")) {
                this.tOption = 0;
            } else if (v.equals("NOROT")) {
                this.tOption = T_NOROT;
            } else {
                throw new RuntimeException("Illegal MRectangle transform options: " + this.tOption);
            }
        } else if (s.equalsIgnoreCase("tcenter")) {
            for (int i = 0; i < P_NAMES.length; i++) {
                if (P_NAMES[i].equals(v)) {
                    this.tCenter = (byte) i;
                    break;
                }
            }
        } else {
            super.setAttribute(s, v);
        }
    }

    /**
     * Hit-testing uses the same converted transform as paint, so the tested geometry matches the
     * drawn one.
     */
    public double distanceFrom(double x, double y, CTransform3D t) {
        t = convertTransform(t, true);
        return super.distanceFrom(x, y, t);
    }

    /**
     * p1 and p2 become opposite corners 0 and 2, and corners 1 and 3 cross their x and y at the
     * mean z: p1 (0,0,0) and p2 (4,2,2) give (0,0,0), (4,0,1), (4,2,2), (0,2,1).
     */
    public void setCorners(MPoint p1, MPoint p2) {
        MPoint[] points = new MPoint[4];
        DPoint3 q1 = p1.getLocation();
        DPoint3 q2 = p2.getLocation();
        double z = (q1.z + q2.z) / 2.0;
        points[0] = new MPoint(p1);
        points[1] = new MPoint(q2.x, q1.y, z);
        points[2] = new MPoint(p2);
        points[3] = new MPoint(q1.x, q2.y, z);
        setPoints(points);
    }

    public int getTOption() {
        return (int) this.tOption;
    }

    /**
     * No range check is made; the value is truncated to a byte.
     */
    public void setTOption(int opts) {
        this.tOption = (byte) opts;
    }

    public int getTCenter() {
        return (int) this.tCenter;
    }

    public void setTCenter(int t) {
        this.tCenter = (byte) t;
    }


    public Object clone() {
        return new MRectangle(this);
    }

    /**
     * Ignores the request, so the four corner points stay.
     */
    public void removeChild(MObject o) {
        // do nothing
    }


    // ----------------- transient fields -----------------

    transient byte internalPointPos = 0;
    /**
     * While internalPointAddCount is nonzero, getPointRef marks the ref whose index equals
     * internalPointPos as selected.
     */
    transient int internalPointAddCount = 0;

    /**
     * Four corners plus four edge midpoints.
     */
    public int getPointRefCount() {
        return 8;
    }


    /**
     * Each call builds a new MRectanglePoint from untransformed coordinates. Refs 4 to 7 average
     * corners i&3 and (i+1)&3, so ref 7 averages corners 3 and 0.
     */
    public MPoint getPointRef(int i, CTransform3D trot) {
        double x, y, z;
        if (i < 4) {
            DPoint3 p = super.getPointRef(i, trot).getLocation(null);
            x = p.x;
            y = p.y;
            z = p.z;
        } else {
            DPoint3 p1 = super.getPointRef(i & 3, trot).getLocation(null);
            DPoint3 p2 = super.getPointRef(((i + 1) & 3), trot).getLocation(null);
            x = (p1.x + p2.x) / 2.0;
            y = (p1.y + p2.y) / 2.0;
            z = (p1.z + p2.z) / 2.0;
        }
        MPoint p = new MRectanglePoint(this, i, x, y, z);
        if (this.internalPointAddCount != 0 && this.internalPointPos == i) {
            p.setSelected(true);
        }
        return p;
    }

    /**
     * objarr0 holds originals and objarr their clones at matching indices, and objarr0 must be at
     * least as long as objarr. Each Sticky point of an original polyline whose rectangle is in
     * objarr0 has its cloned counterpart re-pointed to the cloned rectangle at that index. Other
     * points are left as cloned.
     */
    public static void fixRectanglePointClones(MObject[] objarr0, MObject[] objarr) {
        for (int i = 0; i < objarr.length; i++) {
            MObject oi0 = objarr0[i];
            if (oi0 instanceof MPolyline) {
                MObject oi = objarr[i];
                for (int j = 0; j < oi0.getPointCount(); j++) {
                    MObject oij0 = oi0.getPointRef(j, null);
                    if (oij0 instanceof MRectanglePoint.Sticky) {
                        MRectanglePoint.Sticky rpij = (MRectanglePoint.Sticky) oi.getPointRef(j, null);
                        int k = findParentRect(oij0, objarr0);
                        if (k >= 0) {
                            rpij.setParentRect((MRectangle) objarr[k]);
                        }
                    }
                }
            }
        }
    }

    /**
     * The first matching rectangle wins, and -1 means o is a child of no rectangle in the array.
     */
    private static int findParentRect(MObject o, MObject[] objarr0) {
        for (int k = 0; k < objarr0.length; k++) {
            MObject ok0 = objarr0[k];
            if (ok0 instanceof MRectangle && o.isChildOf(ok0)) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Maps the corners through t, pushes both ends of each diagonal one unit further apart, then
     * rounds. Corners (0,0), (10,0), (10,5), (0,5) become (-1,0), (11,0), (11,5), (-1,5), which
     * are axis-aligned and give Rectangle(-1,0,13,6). Any other shape becomes a Polygon.
     */
    protected final Shape getClip(CTransform3D t) {
        DPoint3[] p = new DPoint3[4];
        for (int i = 0; i < p.length; i++) {
            p[i] = super.getPointRef(i, t).getLocation(t);
        }
        double ex = p[0].x - p[2].x;
        double ey = p[0].y - p[2].y;
        double er = Math.sqrt(ex * ex + ey * ey);
        ex /= er;
        ey /= er;
        p[0].x += ex;
        p[0].y += ey;
        p[2].x -= ex;
        p[2].y -= ey;
        ex = p[1].x - p[3].x;
        ey = p[1].y - p[3].y;
        er = Math.sqrt(ex * ex + ey * ey);
        ex /= er;
        ey /= er;
        p[1].x += ex;
        p[1].y += ey;
        p[3].x -= ex;
        p[3].y -= ey;
        int[] xx = new int[p.length];
        int[] yy = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            xx[i] = (int) Math.round(p[i].x);
            yy[i] = (int) Math.round(p[i].y);
        }
        if (xx[0] == xx[3] && xx[1] == xx[2] && yy[0] == yy[1] && yy[2] == yy[3]) {
            int xmin = Math.min(xx[0], xx[1]);
            int ymin = Math.min(yy[0], yy[2]);
            int xmax = Math.max(xx[0], xx[1]);
            int ymax = Math.max(yy[0], yy[2]);
            return new Rectangle(xmin, ymin, xmax - xmin + 1, ymax - ymin + 1);
        }
        return new Polygon(xx, yy, xx.length);
    }

    // -------------------- serialization -----------------------


    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Version 1 appends tOption and tCenter; for version 0 streams readObject sets the
        // constructor defaults.
        oos.writeByte(1);

        oos.writeByte(this.internalPointPos);
        oos.writeInt(this.internalPointAddCount);

        // version 1
        oos.writeByte(this.tOption);
        oos.writeByte(this.tCenter);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 1) {
            throw new IOException("Cannot deserialize rectangle object with future version ("
                    + version + ")");
        }

        // Read in the same order writeObject writes them; version 0 streams end after these two
        // fields.
        this.internalPointPos = ois.readByte();
        this.internalPointAddCount = ois.readInt();

        if (version > 0) {
            // version 1
            this.tOption = ois.readByte();
            this.tCenter = ois.readByte();
        } else {
            this.tOption = 0;
            this.tCenter = P_CENTER;
        }
    }
}
