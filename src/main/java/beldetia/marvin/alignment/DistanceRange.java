package beldetia.marvin.alignment;

/**
 * The distance of two atoms widened by a tolerance to the range [dist - tolerance, dist + tolerance].
 */
class DistanceRange {

    double min;
    double max;

    public DistanceRange(double dist, double tolerance) {
        min = dist - tolerance;
        max = dist + tolerance;
    }

    /**
     * Tanimoto similarity of the two ranges: the length of their overlap over the length of their
     * union. Disjoint ranges give 0, identical ranges 1.
     */
    public double getSimilarity(DistanceRange other) {
        double overlap = Math.min(max, other.max) - Math.max(min, other.min);
        if (overlap <= 0) {
            return 0;
        }
        double union = Math.max(max, other.max) - Math.min(min, other.min);
        return overlap / union;
    }
}
