package beldetia.struc;

import java.io.Serializable;

/**
 * A point (or vector) in the 3D space with double precision coordinates.
 */
public class DPoint3 implements Cloneable, Serializable {
    private static final long serialVersionUID = 3371806151430419208L;

    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(DPoint3 p) {
        set(p.x, p.y, p.z);
    }

    /**
     * Distance from the other point.
     */
    public double distance(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Distance from the other point in the xy plane.
     */
    public double distance2D(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle of the vector from this point to (px, py) with the x axis, in the range -pi..pi.
     */
    public double angle2D(double px, double py) {
        return Math.atan2(py - y, px - x);
    }

    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        return x == p.x && y == p.y && z == p.z;
    }

    public int hashCode() {
        long h = Double.doubleToLongBits(x) + 31 * Double.doubleToLongBits(y) + 961 * Double.doubleToLongBits(z);
        return (int) (h ^ (h >>> 32));
    }

    public Object clone() {
        return new DPoint3(this);
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
