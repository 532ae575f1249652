package beldetia.marvin.alignment;

/**
 * A simplified proximity potential. Instead of using
 * a step function, the function is a cubic function going smoothly to zero at r0.
 */
class ProximityPotentialSimple implements PotentialFunction {
    private double r0;
    double weight;
    boolean debug = false;

    public ProximityPotentialSimple(double weight, double vdw0) {
        this.weight = weight;
        this.r0 = vdw0;
    }

    public double getFunctionValue(double x) {
        // Zero beyond r0, so there is no attraction at long range.
        if (x > r0) {
            return 0;
        }
        double dx = r0 - x;
        // Cubic penalty. Example: weight 2, r0 3, x 2.5 gives 2*0.125 = 0.25.
        return weight * dx * dx * dx;
    }

    public double getFunctionDerivate(double x) {
        if (x > r0) {
            return 0;
        }
        double dx = r0 - x;
        // Negative derivative, so the force pushes the atoms apart; it goes smoothly to zero at
        // r0.
        return -3 * weight * dx * dx;
    }

    public double getVDW0() {
        return this.r0;
    }

    public double getTolerance() {
        return getVDW0();
    }

    public boolean isMatch(double x) {
        return x > getVDW0();
    }

    public double getWeight() {
        return weight;
    }
}
