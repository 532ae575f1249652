package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A handle of a rectangle: one of its corners (positions 0 to 3, NW, NE,
 * SE, SW) or edge midpoints (4 to 7, between corners i-4 and i-3).
 * Moving a corner resizes the rectangle with the opposite corner fixed,
 * moving an edge midpoint moves that edge.
 */
public class MRectanglePoint extends MPoint {

    private static final long serialVersionUID = 2315716296735281413L;

    private transient MRectangle parentRect;
    private transient int pos;

    /**
     * Creates a handle of a rectangle.
     * @param r the rectangle, may be null
     * @param pos the position (0-7)
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public MRectanglePoint(MRectangle r, int pos, double x, double y, double z) {
        super(x, y, z);
        parentRect = r;
        this.pos = pos;
    }

    protected MRectanglePoint(MRectanglePoint p) {
        super(p);
        parentRect = p.parentRect;
        pos = p.pos;
    }

    public Object clone() {
        return new MRectanglePoint(this);
    }

    /**
     * Returns the rectangle, or null.
     */
    public MRectangle getParentRect() {
        return parentRect;
    }

    /**
     * Returns the position of the handle (0-7).
     */
    public int getPositionInRect() {
        return pos;
    }

    /**
     * Attaches the point to another rectangle.
     */
    public void setParentRect(MRectangle r) {
        parentRect = r;
    }

    public boolean isChildOf(MObject o) {
        return o != null && o == parentRect;
    }

    public void setLocation(DPoint3 p, CTransform3D t) {
        DPoint3 old = getLocation();
        super.setLocation(p, t);
        moveRect(old, getLocation());
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        DPoint3 old = getLocation();
        super.transform(t, opts, trot);
        moveRect(old, getLocation());
    }

    /**
     * Moves the corners of the rectangle so that the handle moves from old to
     * q; the move is split along the two edge directions of the rectangle.
     */
    private void moveRect(DPoint3 old, DPoint3 q) {
        MRectangle r = parentRect;
        if (r == null || pos < 0 || pos > 7 || r.getPointCount() != 4) {
            return;
        }
        DPoint3[] c = new DPoint3[4];
        for (int i = 0; i < 4; i++) {
            c[i] = r.getPoint(i).getLocation();
        }
        double[] eu = unit(c[0], c[1], 1, 0);
        double[] ev = unit(c[0], c[3], 0, -1);
        double dx = q.x - old.x;
        double dy = q.y - old.y;
        double dz = q.z - old.z;
        double a = dx * eu[0] + dy * eu[1] + dz * eu[2];
        double b = dx * ev[0] + dy * ev[1] + dz * ev[2];
        // shift along the width (u) and along the height (v) of each corner
        double[] su = new double[4];
        double[] sv = new double[4];
        if (pos < 4) {
            // the corner moves both ways, its neighbour along the width keeps its u coordinate,
            // the one along the height its v coordinate
            int nu = (pos == 0) ? 1 : (pos == 1) ? 0 : (pos == 2) ? 3 : 2;
            int nv = 3 - pos;
            su[pos] = a;
            sv[pos] = b;
            sv[nu] = b;
            su[nv] = a;
        } else {
            int i = pos - 4;
            int j = (i + 1) & 3;
            if (i == 0 || i == 2) {
                sv[i] = sv[j] = b; // N or S edge
            } else {
                su[i] = su[j] = a; // E or W edge
            }
        }
        for (int i = 0; i < 4; i++) {
            if (su[i] != 0 || sv[i] != 0) {
                DPoint3 p = c[i];
                p.x += su[i] * eu[0] + sv[i] * ev[0];
                p.y += su[i] * eu[1] + sv[i] * ev[1];
                p.z += su[i] * eu[2] + sv[i] * ev[2];
                r.getPoint(i).setLocation(p, null);
            }
        }
    }

    /**
     * Returns the unit vector from p to q, or the given default for coincident
     * points.
     */
    private static double[] unit(DPoint3 p, DPoint3 q, double x0, double y0) {
        double x = q.x - p.x;
        double y = q.y - p.y;
        double z = q.z - p.z;
        double d = Math.sqrt(x * x + y * y + z * z);
        return (d < 1e-9) ? new double[] {x0, y0, 0} : new double[] {x / d, y / d, z / d};
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.writeObject(parentRect);
        oos.writeInt(pos);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize rectangle point object with future version ("
                                  + version + ")");
        }
        parentRect = (MRectangle)ois.readObject();
        pos = ois.readInt();
    }

    /**
     * A point of another object that stays at a handle of a rectangle: it
     * follows the rectangle and is not moved by itself.
     */
    public static class Sticky extends MRectanglePoint {

        private static final long serialVersionUID = -3003413722458618683L;

        public Sticky(MRectangle r, int pos) {
            super(r, pos, 0, 0, 0);
        }

        public Object clone() {
            return new Sticky(getParentRect(), getPositionInRect());
        }

        public void getLocation(DPoint3 p, CTransform3D t) {
            MRectangle r = getParentRect();
            int k = getPositionInRect();
            if (r == null || k < 0 || k >= r.getPointRefCount() || r.getPointCount() != 4) {
                super.getLocation(p, t);
                return;
            }
            r.getPointRef(k, null).getLocation(p, t);
        }

        public void setLocation(DPoint3 p, CTransform3D t) {
        }

        public void transform(CTransform3D t, int opts, CTransform3D trot) {
        }

        /**
         * Attaches the point to the copy of its rectangle in the new document.
         */
        public void finishCloning(MDocument olddoc, MDocument newdoc) {
            int k = olddoc.indexOf(getParentRect());
            if (k >= 0) {
                setParentRect((MRectangle)newdoc.getObject(k));
            }
        }
    }
}
