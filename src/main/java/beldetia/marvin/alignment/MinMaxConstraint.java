package beldetia.marvin.alignment;

/**
 * distances between two atoms  (of molecule D) in order to maximize/minimize distance
 */
class MinMaxConstraint extends InternalLikeConstraint {
    //fields needed in the implementation of the MinMaxDistance class
    QuadraticPotential qp;
    ExpandingPotential ep;

    /**
     * Creates a span object. A span object is an internal constraint with MM potential: the distance
     * between the defining two atoms are either minimized or maximized by the MM motor.
     * @param molID molecule id
     * @param weight the initial weight for the MM potential
     */
    public MinMaxConstraint(int molID, double weight) {
        // Starts in extend mode; qp is kept for switching to a fixed distance later.
        super(molID);
        // Quadratic part starts at r0 0 with tolerance 0.01 until setDist0 moves it.
        qp = new QuadraticPotential(weight, 0.01, 0);
        ep = new ExpandingPotential(weight);
        pot = ep;
    }

    /**
     * Sets the stiff position.
     * @param dist0 the position where the spring is attached (for extending springs the
     * value is set to -1). In such a case the ExpandingPotential is used internally.
     */
    public void setDist0(double dist0) {
        // -1 is the sentinel for extend mode, so -1 can never be used as a real distance.
        if (dist0 == -1) {
            pot = ep;
        } else {
            qp.setR0(dist0);
            pot = qp;
        }
    }

    /**
     * Is the potential used to extend the molecule.
     * @return true if extend, false if not
     */
    public boolean isExtend() {
        return pot instanceof ExpandingPotential;
    }

    /**
     * A very short summary.
     * @return String describing the constraint
     */
    public String toString() {
        String s = "Span" + super.toString();
        return s;
    }

    /**
     * Changes the weight of both the quadratic and the expanding potential.
     * @param weight the new weight
     */
    public void setWeight(double weight) {
        // Both potentials are updated so switching modes keeps the same weight.
        qp.setWeight(weight);
        ep.setWeight(weight);

    }

    /**
     * Extend mode adds nothing to the mean square deviation; otherwise the squared distance is
     * used.
     */
    public double getMSDComponent() {
        if (isExtend()) {
            return 0;
        } else {
            return getDistSQ();
        }
    }

    /**
     * Sets the coordinate of the 'e' point.
     * @param acrd atomic coordinates
     * @param atomSeq the ID of the atom
     */
    public void mapOnE(int atomSeq, double[] acrd) {
        e = acrd;
        atomE = atomSeq;
    }

    /**
     * Sets the coordinate of the 'd' point
     * @param acrd atomic coordinates
     * @param atomSeq the ID of the atom
     */
    public void mapOnD(int atomSeq, double[] acrd) {
        d = acrd;
        atomD = atomSeq;
    }
}
