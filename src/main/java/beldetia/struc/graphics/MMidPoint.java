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
 * The midpoint of a segment of a polyline (on the arc for an arc line).
 * Moving it bends a two-point line into an arc through the new location,
 * or moves the segment of a longer polyline.
 */
public class MMidPoint extends MPoint {

    private static final long serialVersionUID = -1585264810838124390L;

    private transient MPolyline parentLine;
    private transient int pos;

    /**
     * Creates the midpoint of a segment.
     * @param l the polyline, may be null
     * @param pos index of the segment (its first point)
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public MMidPoint(MPolyline l, int pos, double x, double y, double z) {
        super(x, y, z);
        parentLine = l;
        this.pos = pos;
    }

    protected MMidPoint(MMidPoint p) {
        super(p);
        parentLine = p.parentLine;
        pos = p.pos;
    }

    public Object clone() {
        return new MMidPoint(this);
    }

    /**
     * Returns the polyline, or null.
     */
    public MPolyline getParentLine() {
        return parentLine;
    }

    /**
     * Returns the index of the segment.
     */
    public int getPositionInPolyline() {
        return pos;
    }

    void setParentLine(MPolyline l) {
        parentLine = l;
    }

    public boolean isChildOf(MObject o) {
        return o != null && o == parentLine;
    }

    public void setLocation(DPoint3 p, CTransform3D t) {
        super.setLocation(p, t);
        if (parentLine != null) {
            parentLine.moveMidPoint(pos, getLocation());
        }
    }

    public void transform(CTransform3D t, int opts, CTransform3D trot) {
        super.transform(t, opts, trot);
        if (parentLine != null) {
            parentLine.moveMidPoint(pos, getLocation());
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version
        oos.writeObject(parentLine);
        oos.writeInt(pos);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize midpoint object with future version ("
                                  + version + ")");
        }
        parentLine = (MPolyline)ois.readObject();
        pos = ois.readInt();
    }

    /**
     * A point of another object that stays at the midpoint of a polyline's
     * segment: it follows the polyline and is not moved by itself.
     */
    public static class Sticky extends MMidPoint {

        private static final long serialVersionUID = 3361950040599587441L;

        public Sticky(MPolyline l, int pos) {
            super(l, pos, 0, 0, 0);
        }

        public Object clone() {
            return new Sticky(getParentLine(), getPositionInPolyline());
        }

        public void getLocation(DPoint3 p, CTransform3D t) {
            MPolyline l = getParentLine();
            if (l == null || l.getPointCount() < 2) {
                super.getLocation(p, t);
                return;
            }
            p.set(l.calcMidPoint(getPositionInPolyline()));
            if (t != null) {
                t.transform(p);
            }
        }

        public void setLocation(DPoint3 p, CTransform3D t) {
        }

        public void transform(CTransform3D t, int opts, CTransform3D trot) {
        }

        /**
         * Attaches the point to the copy of its polyline in the new document.
         */
        public void finishCloning(MDocument olddoc, MDocument newdoc) {
            int k = olddoc.indexOf(getParentLine());
            if (k >= 0) {
                setParentLine((MPolyline)newdoc.getObject(k));
            }
        }
    }
}
