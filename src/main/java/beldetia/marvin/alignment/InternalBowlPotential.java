package beldetia.marvin.alignment;

/**
 * A harmonic potential (bowl function) inside a tolerated interval accompanied by a quadratic potential.
 * This penalty functions are associated with a constraint.
 */
class InternalBowlPotential extends BowlFunction implements PotentialFunction {
    /**
     * Scale of the tolerance giving the distance from 'dist0' where the bowl function starts to grow.
     */
    public static final double INTERNAL_RADIUS_SCALE = 0.7;
    double dist0;
    double tolerance;
    /**
     * <p>Creates a potential with the given parameters.</p>
     * For the moment, the input parameters are not set immutable.
     * @param weight the weight of the potential
     * @param tolerance the tolerance for the distance
     * @param dist0 the imposed distance
     */
    public InternalBowlPotential(double weight, double tolerance, double dist0) {
        // The second weight passed to the bowl base is half the given weight; the bowl shape
        // itself is defined in BowlFunction.
        super(weight, weight/2);
        this.dist0 = dist0;
        this.tolerance = tolerance;
    }
    public double getFunctionValue(double x) {
        boolean isIncrease;
        double r0;
        // x equal to dist0 takes the lower branch, so the bowl edge is dist0 - 0.7*tolerance.
        // Example: dist0 3.0, tolerance 1.0 gives edges at 2.3 and 3.7.
        if (x > dist0) {
            isIncrease = true;
            r0 = dist0 + INTERNAL_RADIUS_SCALE * tolerance;
        } else {
            isIncrease = false;
            r0 = dist0 - INTERNAL_RADIUS_SCALE * tolerance;
        }
        return function(x, r0, isIncrease);
    }

    /**
     * Must pick the same branch and edge as getFunctionValue, or the derivative will not match the
     * value.
     */
    public double getFunctionDerivate(double x) {
        boolean isIncrease;
        double r0;
        if (x > dist0) {
            isIncrease = true;
            r0 = dist0 + INTERNAL_RADIUS_SCALE * tolerance;
        } else {
            isIncrease = false;
            r0 = dist0 - INTERNAL_RADIUS_SCALE * tolerance;
        }
        return functionDeriv(x,r0,isIncrease);
    }

    public double getDist0() {
        return dist0;
    }

    public double getTolerance() {
        return tolerance;
    }

    /**
     * Strict test on the full tolerance, not the 0.7 scaled radius, so a distance can match while
     * already on the rising part of the bowl.
     */
    public boolean isMatch(double x) {
        return Math.abs(x - dist0) < tolerance;
    }

}
