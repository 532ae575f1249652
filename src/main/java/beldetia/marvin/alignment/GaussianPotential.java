/*
 * Gives an inverted Gaussian well, prefix·(1 − exp(−x²/2t²)) with prefix = weight/(√(2π)·t). It is
 * zero at x = 0 and rises toward prefix as |x| grows, and getFunctionDerivate returns its exact
 * derivative.
 */
package beldetia.marvin.alignment;

class GaussianPotential implements PotentialFunction{

    double prefix;
    double denom;
    double weight;
    double tolerance;
    public GaussianPotential(double weight,double tolerance) {
        // With weight 1 and tolerance 4, prefix is about 0.0997 and denom is 32.
        prefix = weight/Math.sqrt(2*Math.PI)/tolerance;
        denom = 2*tolerance * tolerance;
        this.weight = weight;
        this.tolerance = tolerance;
    }

    public double getFunctionValue(double x){
        return prefix - prefix * Math.exp(-x*x/denom);
    }

    public double getFunctionDerivate(double x){
        return 2 * x/denom * prefix * Math.exp(-x * x/denom);
    }

    /**
     * prefix is fixed at construction, so this changes only what getWeight reports, not the
     * function values.
     */
    public void setWeight(double weight){
        this.weight = weight;
    }

    public double getWeight(){
        return weight;
    }

    public double getTolerance(){
        return tolerance;
    }

    public boolean isMatch(double x){
        return (x < tolerance);
    }
}
