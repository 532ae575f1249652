package beldetia.marvin.alignment;

/**
 * Geometry optimizing constraints emulate molecular-mechanics-like constraints. These are
 * either simple harmonic potentials or complex ones (for dihedral angles, for example). Otherwise
 * they are internally saved similarly to each other: the MM potential is encapsulated by a constraint
 * object. The getFunctionValue method makes their treatment a bit more transparent than their implementation
 * is.
 */
class QuadraticPotential implements PotentialFunction {
    /**
     * A simple harmonic potential of the form value= weight *(x-r0)^2
     *
     */
    double weight;
    double r0;
    double tolerance;

    /**
     * Creates a quadratic potential, with the given parameters.
     * @param weight the weight of the potential
     * @param tolerance the tolerance for the inter atomic distance
     * @param r0 the imposed distance
     */
    public QuadraticPotential(double weight, double tolerance, double r0) {
        this.weight = weight;
        this.r0 = r0;
        this.tolerance = tolerance;
    }

    public double getFunctionValue(double x) {
        double dx = r0 - x;
        return weight * dx * dx;
    }

    public double getFunctionDerivate(double x) {
        double dx = r0 - x;
        // Example: weight 1, r0 2, x 3 gives dx -1 and derivative 2.
        return -weight * 2 * dx;
    }

    /**
     * Sets the weight of the potential
     * @param weight the new weight
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * Sets the imposed distance of the potential
     * @param r0 the imposed distance
     */
    public void setR0(double r0) {
        // Changing r0 also moves the isMatch window.
        this.r0 = r0;
    }

    public double getWeight() {
        return weight;
    }

    public double getR0() {
        return r0;
    }

    public double getTolerance() {
        return this.tolerance;
    }

    public boolean isMatch(double x) {
        // Strict inequality: a deviation exactly equal to tolerance does not match.
        return Math.abs(x - r0) < tolerance;
    }
}
