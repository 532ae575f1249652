package beldetia.marvin.alignment;

/**
 * A constraint that ties a point of a molecule to a point outside it: a user given position or an
 * atom of another molecule. The molecule's own atom is kept on the d side of the pair.
 */
abstract class ExternalLikeConstraint extends AssignedConstraint {

    int potToUse;
    double weight;
    double tolerance;

    /**
     * @param molID the ID of the molecule
     * @param weight the weight of the applied potential
     * @param tolerance the tolerance for the distance of the two points
     * @param potType 0 quadratic, 1 bowl, 2 Gaussian, 3 double Gaussian; any other type leaves
     * pot unassigned
     */
    public ExternalLikeConstraint(int molID, double weight, double tolerance, int potType) {
        super(molID);
        this.weight = weight;
        this.tolerance = tolerance;
        potToUse = potType;
        pot = createPot(potType, weight, tolerance);
    }

    public int getPotToUse() {
        return potToUse;
    }

    /**
     * Replaces the potential by one of the given type, keeping the weight and the tolerance given
     * at construction.
     */
    public void changePot(int potType) {
        pot = createPot(potType, weight, tolerance);
        potToUse = potType;
    }

    /**
     * @return the potential of the given type, null for an unknown type
     */
    static PotentialFunction createPot(int potType, double weight, double tolerance) {
        if (potType == FlexibleAlignmentBase.QUADRATIC_POT) {
            return new QuadraticPotential(weight, tolerance, 0);
        } else if (potType == FlexibleAlignmentBase.BOWL_POT) {
            return new InternalBowlPotential(weight, tolerance, 0);
        } else if (potType == FlexibleAlignmentBase.GAUSSIAN_POT) {
            return new GaussianPotential(weight, tolerance);
        } else if (potType == FlexibleAlignmentBase.GAUSSIAN_D_POT) {
            return new GaussianDouble(weight, tolerance);
        }
        return null;
    }

    public double getTolerance() {
        return pot.getTolerance();
    }

    /**
     * The quaternion fit weights the points by the square root of the weight.
     */
    public double getWeightSqrt() {
        return Math.sqrt(getWeight());
    }

    /**
     * The two points should coincide, so the squared distance is the deviation.
     */
    public double getMSDComponent() {
        return getDistSQ();
    }

    /**
     * @return the coordinates of the point that lies on the molecule molID, or null
     */
    public abstract double[] assignedCrd(int molID);

    /**
     * @return the coordinates of the point paired with the one on the molecule molID, or null
     */
    public abstract double[] assignedCrdToOther(int molID);

    /**
     * @return the atom of the molecule molID on which this constraint lies, -1 if none
     */
    abstract int getAssignedAtomSeq(int molID);
}
