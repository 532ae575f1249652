package beldetia.marvin.modelling.linalg;

/**
 * Scalar helpers beside the vector helpers of V.
 */
public class M {

    /** x*x */
    public static double sqr(double x) {
        return x * x;
    }

    /** Degrees to radians. */
    public static double deg2rad(double deg) {
        return deg * Math.PI / 180.0;
    }

    /** The smallest of the values. */
    public static double min(double a, double b, double c, double d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }
}
