package beldetia.marvin.alignment;

/**
 * A potential that pushes two points apart: value = weight / x, falling as the distance x grows,
 * so the optimizer extends the distance. It has no target distance, so it never counts as a match.
 */
class ExpandingPotential implements PotentialFunction {

    double weight;

    public ExpandingPotential(double weight) {
        this.weight = weight;
    }

    public double getFunctionValue(double x) {
        return weight / x;
    }

    public double getFunctionDerivate(double x) {
        return -weight / (x * x);
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }

    public double getTolerance() {
        return 0;
    }

    public boolean isMatch(double x) {
        return false;
    }
}
