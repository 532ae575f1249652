package beldetia.marvin.alignment;

/**
 * A piecewise potential function which is zero up to a given point (r0),
 * grows cubically between r0 and r0+h, and quadratically beyond r0+h.
 * The parts are joined so that the value and the derivate are continuous.
 * For a decreasing potential the picture is mirrored around r0.
 * <p/>
 * The constructor takes the width of the cubic part (hAbs) and the weight.
 *
 */
class BowlFunction {

    double weight;
    double hAbs;

    /**
     *
     * @param weight all energy values calculated with this function will be mutiplied with this number.
     * @param h distance between r0 and the joining point of the two parts (cubic and quadratic).
     */
    public BowlFunction(double weight, double h) {
        this.weight = weight;
        this.hAbs = h;
    }

    /**
     *
     * @param x the position where the function is evaluated
     * @param r0 center of the bowl.
     * @param increasingPot if true, the function is non-zero above r0,
     * otherwise it is non-zero only for x less than r0.
     * @return function value
     */
    double function(double x, double r0, boolean increasingPot) {
        // For a decreasing potential hSign is -1, so every comparison flips and h turns negative,
        // mirroring the bowl around r0.
        int hSign=1;
        if (increasingPot == false) hSign = -1;
        double h = hAbs * hSign;
        if (hSign * x <= hSign * r0) {
            return 0;
        }
        // dx is negative on the non-zero side of an increasing potential, so -dx^3/(6h) is
        // positive.
        double dx = r0 - x;
        if ( (x * hSign) < (hSign * (r0 + h))) {
            return -weight * dx * dx * dx / (6 * h);
        } else {
            // At dx = -h both parts give weight*h^2/6, e.g. h=1 and weight=6 give 1, so the value
            // is continuous at the joint.
            return (weight / 6) * (h * h + 3  * h * dx + 3* dx * dx);
        }
    }

    /**
     * The function derivate of the method <code>function()</code>
     */
    double functionDeriv(double x, double r0,boolean increasingPot) {
        int hSign=1;
        if (increasingPot == false) hSign = -1;
        double h = hAbs * hSign;
        if (hSign * x <= hSign * r0) {
            return 0;
        }
        double dx = r0 - x;
        if ( (x * hSign) < (hSign * (r0 + h))) {
            // Derivative of -weight*dx^3/(6h) with respect to x; at dx = -h it equals weight*h/2,
            // matching the quadratic part.
            return weight * dx * dx / (2 * h);
        } else {
            return -weight * (dx + h / 2);
        }
    }


    public double getWeight() {
        return weight;
    }
}
