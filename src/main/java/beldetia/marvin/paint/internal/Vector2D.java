package beldetia.marvin.paint.internal;

import java.awt.geom.Point2D;

/**
 * A 2D vector for the clipping calculations of DrawingUtil. The instance operations return new
 * vectors and leave this one unchanged.
 */
class Vector2D {
    double x;
    double y;

    Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    void set(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Returns this - v. */
    Vector2D subtract(Vector2D v) {
        return new Vector2D(x - v.x, y - v.y);
    }

    /** Returns this + v. */
    Vector2D add(Vector2D v) {
        return new Vector2D(x + v.x, y + v.y);
    }

    /** Returns this * f. */
    Vector2D scalar(double f) {
        return new Vector2D(x * f, y * f);
    }

    Point2D toPoint2D() {
        return new Point2D.Double(x, y);
    }

    /** Sets r to a - b. */
    static void subtract(Vector2D r, Vector2D a, Vector2D b) {
        r.x = a.x - b.x;
        r.y = a.y - b.y;
    }

    /** The perp product (z of the cross product) a.x * b.y - a.y * b.x. */
    static double perp(Vector2D a, Vector2D b) {
        return a.x * b.y - a.y * b.x;
    }
}
