package beldetia.struc;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents a single point in 3D space. An MPoint can be added to a
 * MDocument, and it is painted as a small circle.
 * 
 * 
 * @see MDocument
 */
public class MPoint extends MObject {

    /**
     * Fields are transient and written by this class's own writeObject, so the stream layout is
     * defined there.
     */
    private static final long serialVersionUID = -3067277054033050963L;

    private transient DPoint3 location;

    /**
     * Constructs a MPoint with the specified coordinates. Coordinates
     * provided determine the position of this point in the coordinate system of
     * the document where this object is added.
     */
    public MPoint(double x, double y, double z) {
        // Colors start null, so painting falls back to the caller's color or the graphics color.
        super(null, null, null);
        location = new DPoint3(x, y, z);
    }

    /**
     * Constructs a MPoint with the specified coordinates. Coordinates
     * provided determine the position of this point in the coordinate system of
     * the document where this object is added.
     */
    public MPoint(double x, double y) {
        this(x, y, 0.0);
    }

    /**
     * Constructs a MPoint with the specified location as the coordinates.
     *
     * @param point a DPoint3 instance specifying (x,y,z) location
     */
    public MPoint(DPoint3 point) {
        this(point.x, point.y, point.z);
    }

    /**
     * Constructs a MPoint with using the coordinates  of another MPoint instance.
     *
     * @param mpoint a MPoint instance
     */
    public MPoint(MPoint mpoint) {
        super(mpoint);
        // The location is duplicated so the copy and the original move independently.
        location = new DPoint3(mpoint.location);
    }

    /**
     * Returns true if the points have the same coordinates. Coordinates are checked
     * only.
     *
     * @return boolean status
     */
    public boolean equals(MPoint mpt) {
        // Only coordinates are compared; colors and selection are ignored. hashCode is not
        // overridden to match.
        return location.equals(mpt.location);
    }

    /**
     * Returns true if the specified object has the same coordinates.
     */
    public boolean equals(Object obj) {
        return (obj instanceof MPoint) && equals((MPoint)obj);
    }

  /**
   * Checks if this MPoint is one of the point references of mobj
   * 
   * @param mobj the possible parent
   * @return true if this MPoint is a point reference of mobj
   */
    public boolean isChildOf(MObject mobj) {
        // Identity, not equals, is tested: a point with equal coordinates that is not the same
        // reference is not a child.
        for (int i = 0; i < mobj.getPointRefCount(); i++) {
            // The transform argument is null here, so the parent's getPointRef must accept null.
            MPoint pt = mobj.getPointRef(i, null);

            if (pt == this) {
                return true;
            }
        }

        return false;
    }
    
    public boolean isInternalSelectable() {
        return true;
    }
    
    /**
     * Returns a clone instance of this object.
     * 
     * @return clone object
     */
    public Object clone() {
        return new MPoint(this);
    }

    /**
     * Stores position of the point to a DPoint3 container.
     * 
     * @param point point
     * @param transform transformation
     */
    public void getLocation(DPoint3 point, CTransform3D transform) {
        point.x = location.x;
        point.y = location.y;
        point.z = location.z;

        if (transform != null) {
            transform.transform(point);
        }
    }

    /**
     * Returns a DPoint3 representing the coordinates of this point.
     * 
     * @param transform transformation
     * @return location
     */
    public final DPoint3 getLocation(CTransform3D transform) {
        DPoint3 dpoint3 = new DPoint3(0, 0, 0);

        getLocation(dpoint3, transform);

        return dpoint3;
    }

    /**
     * Returns a DPoint3 representing the coordinates of this point.
     */
    public final DPoint3 getLocation() {
        DPoint3 dpoint3 = new DPoint3(0, 0, 0);

        getLocation(dpoint3, null);
        return dpoint3;
    }

    /**
     * Sets position of point. If a transformation is specified, the location
     * is transformed back with its inverse.
     */
    public void setLocation(DPoint3 location, CTransform3D transform) {
        // Coordinates are copied into the existing DPoint3, so references held by callers to the
        // argument are not kept.
        this.location.set(location);

        if (transform != null) {
            // The inverse is taken on a copy so the caller's transform is not modified.
            CTransform3D invt = new CTransform3D(transform);

            invt.invert();
            invt.transform(this.location);
        }
    }

    /**
     * Returns 1.
     * 
     * @return 1
     */
    public int getPointCount() {
        return 1;
    }

    /**
     * Returns a new MPoint instance initialized with the coordinates of this
     * one.
     * 
     * @param index must be 0
     * @return a copy of this MPoint object
     */
    public MPoint getPoint(int index) {
        // getPointRef rejects any index other than 0, so getPoint throws
        // ArrayIndexOutOfBoundsException for them too.
        return new MPoint(getPointRef(index, null));
    }

    /**
     * This method is implemented since MPoint itself is a point.
     * 
     * @return 1
     * @see #getPointRef
     */
    public int getPointRefCount() {
        return 1;
    }

    /**
     * This method is implemented since MPoint itself is a point.
     * 
     * @param index must be 0
     * @param transf ignored
     * @return this MPoint object
     * @see #getPointRefCount
     */
    public MPoint getPointRef(int index, CTransform3D transf) {
        if (index != 0) {
            throw new ArrayIndexOutOfBoundsException(
                                "MPoint stores only one point");
        }

        // The live object is returned, so changing it moves this point; getPoint returns a copy
        // instead.
        return this;
    }

    /**
     * Transforms the point with the specified transformation.
     * 
     * @param trf transformation
     * @param opts options
     * @param refrot - uninterpreted here
     */
    public void transform(CTransform3D trf, int opts, CTransform3D refrot) {
        // Options and refrot are not used; trf must be non-null.
        trf.transform(location);
    }

    /**
     * Stores position of the point to a DPoint3 container with a tranformation.
     * 
     * @param location point
     * @param transform transformation
     */
    public final void calcCenter(DPoint3 location, CTransform3D transform) {
        getLocation(location, transform);
    }

    /**
     * Returns the distance of this point from the specified (x,y) coordinates.
     * 
     * @param x coordinate
     * @param y coordinate
     * @param transform transformation
     * @return distance
     */
    public final double distanceFrom(double x, double y, CTransform3D transform) {
        DPoint3 dp = getLocation(transform);

        double dx = dp.x - x;
        double dy = dp.y - y;

        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Paints this point with the graphics.
     * 
     * @param g graphics
     * @param transform tranformation
     * @param options painter options
     */
    public void paint(Graphics2D g, CTransform3D transform, int options,
                      Color color, Color selectColor, Color focusColor) {

        if ((options & PAINT_ANTIALIAS) != 0) {
            GraphicsUtil.setAntialias(g, true);
        }

        DPoint3 dpoint3 = getLocation(transform);

        paintCircle(g, dpoint3, transform, options, color, selectColor);

        if ((options & PAINT_ANTIALIAS) != 0) {
            GraphicsUtil.setAntialias(g, false);
        }
    }

    /**
     * Paints the circle with the specified options.
     * 
     * @param g graphics
     * @param dpoint3 center to draw
     * @param transform tranformation
     * @param options painter options
     */
    private void paintCircle(Graphics2D g, DPoint3 dpoint3,
            CTransform3D transform, int options, Color color,
                             Color selectColor) {
        // Radius is 0.2 in document units scaled to screen, e.g. scale 20 gives 4 pixels;
        // transform must be non-null here.
        double r = 0.2 * transform.getScale();
        int x1 = (int) Math.round(dpoint3.x - r);
        int y1 = (int) Math.round(dpoint3.y - r);
        int x2 = (int) Math.round(dpoint3.x + r);
        int y2 = (int) Math.round(dpoint3.y + r);


        // Taking min and abs keeps width and height non-negative even if the transform flips an
        // axis.
        int x = x1 < x2 ? x1 : x2;
        int y = y1 < y2 ? y1 : y2;

        int w = Math.abs(x1 - x2);
        int h = Math.abs(y1 - y2);

        // The graphics color is saved so it can be restored after the white fill and the outline.
        Color color2 = g.getColor();

        g.setColor(Color.white);
        g.fillOval(x, y, w, h);

        // Selection wins over the given color, which wins over the graphics color.
        g.setColor((isSelected() ? selectColor : (color != null) ? color : color2));
        g.drawOval(x, y, w, h);
        g.setColor(color2);
    }

    /**
     * Serialization method; the x, y and z coordinates are stored.
     * @serialData current version: <br>
     * &nbsp; byte version  <br>
     * &nbsp; three double x, y and z coordinates <br>
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0); // version

        oos.writeDouble(location.x);
        oos.writeDouble(location.y);
        oos.writeDouble(location.z);

    }

    /**
     * Deserialization method; reads the coordinates of the point.
     * @see #writeObject
     */
    private void readObject(ObjectInputStream ois)
                         throws ClassNotFoundException, IOException {
        // The byte is signed, so values above 127 read as negative and are not rejected.
        int version = ois.readByte();

        if (version > 0) {
            throw new IOException(
                        "Cannot deserialize point object with future version (" +
                        version + ")");
        }

        double x = ois.readDouble();
        double y = ois.readDouble();
        double z = ois.readDouble();

        // The superclass readObject has already restored the colors before this runs, as the
        // stream holds the MObject part first.
        location = new DPoint3(x, y, z);
    }
}
