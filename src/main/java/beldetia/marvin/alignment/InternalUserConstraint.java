package beldetia.marvin.alignment;

/**
 * An internal user defined constraint. It is assigned to two points in the molecule.
 */
class InternalUserConstraint extends InternalLikeConstraint implements Mappable {
    private int p1ID;
    private int p2ID;

    /**
     *
     * @param molID the ID of the molecule
     * @param weight the weight of the applied potential
     * @param dist0 the distance imposed by the user
     * @param tolerance the tolerance for the distance
     * @param p1ID position 1: the first position on the drawing
     * @param p2ID position 2: the second position on the drawing
     * @param potToUse type of the potential: 0 is QuadraticPotential, 1 is InternalBowlPotential
     */
    public InternalUserConstraint(int molID, double weight, double dist0, double tolerance, int p1ID, int p2ID,
            int potToUse) {
        super(molID);
        this.p1ID = p1ID;
        this.p2ID = p2ID;
        // Any potToUse other than 0 or 1 leaves pot unassigned.
        if (potToUse == 0) {
            pot = new QuadraticPotential(weight, tolerance, dist0);
        } else if (potToUse == 1) {
            pot = new InternalBowlPotential(weight, tolerance, dist0);
        }
    }

    public int getP1ID() {
        return p1ID;
    }

    public int getP2ID() {
        return p2ID;
    }

    public String toString() {
        int one = 1;
        String s = "User" + super.toString()
                + "\tID1: " + p1ID + " ID2: " + p2ID
                + " Tolerance: " + pot.getTolerance()
                + " Dist0: " + df.format(getDist0())
                + " Disabled:" + disabledByRing;
        return s;
    }

    /**
     * Casts by potential type; this relies on pot being one of the two types built by the
     * constructor.
     */
    public double getDist0() {
        if (isUseQuadraticPot()) {
            return ((QuadraticPotential) pot).getR0();
        }
        return ((InternalBowlPotential) pot).getDist0();
    }

    /**
     * Squared deviation from the imposed distance. Example: distance 4.5, dist0 4.0 gives 0.25.
     */
    public double getMSDComponent() {
        return (getDist() - getDist0()) * (getDist() - getDist0());
    }

    /**
     * Order of the two IDs does not matter.
     */
    public boolean couldFind(int id1, int id2) {
        return (id1 == p1ID && id2 == p2ID) || (id2 == p1ID && id1 == p2ID);
    }

    /**
     * When p1ID equals p2ID, only the d side is ever mapped, because the first test returns early.
     */
    public boolean tryToMap(int atomSeq, double[] acrd, int pID) {
        if (pID == p1ID) {
            d = acrd;
            atomD = atomSeq;
            return true;
        }
        if (pID == p2ID) {
            e = acrd;
            atomE = atomSeq;
            return true;
        }
        return false;
    }
}
