package beldetia.marvin.alignment;

/**
 * Proximity potential, a step function (bowl function)  having a minimum at a given inter atomic distance
 * (VDW0) and having a quadratic growth for shorter separations (to simulate van der Waals overlapping)
 */
class ProximityPotential extends BowlFunction implements PotentialFunction {
    private double vdw0;

    public ProximityPotential(double weight, double vdw0) {
        // The second weight passed to the bowl base is half the given weight.
        super(weight, weight / 2);
        this.vdw0 = vdw0;
    }

    public double getFunctionValue(double x) {
        // Uses only the lower side, so only distances shorter than vdw0 are penalized.
        return function(x, vdw0, false);
    }

    public double getFunctionDerivate(double x) {
        return functionDeriv(x, vdw0, false);
    }

    public double getVDW0() {
        return vdw0;
    }

    /**
     * Tolerance is the contact distance itself.
     */
    public double getTolerance() {
        return getVDW0();
    }

    public boolean isMatch(double x) {
        return x > getVDW0();
    }
}
