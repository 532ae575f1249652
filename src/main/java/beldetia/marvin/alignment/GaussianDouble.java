/*
 * Adds two Gaussian wells together: a wide one with the given weight and tolerance, and a narrow
 * one with both scaled by magic (0.2). Weight and tolerance report the wide well, but a match
 * needs the narrow one, so tolerance 4 matches only below 0.8.
 */
package beldetia.marvin.alignment;

class GaussianDouble implements PotentialFunction{
    GaussianPotential g1;
    GaussianPotential g2;
    double magic = 0.2;

    public GaussianDouble (double weight,double tolerance){
        g1 = new GaussianPotential(weight,tolerance);
        g2 = new GaussianPotential(weight * magic,tolerance * magic);
    }

    public double getFunctionValue(double x){
        return g1.getFunctionValue(x) + g2.getFunctionValue(x);
    }

    public double getFunctionDerivate(double x){
        return g1.getFunctionDerivate(x) + g2.getFunctionDerivate(x);
    }

    public double getWeight(){
        return g1.getWeight();
    }

    public double getTolerance(){
        return g1.getTolerance();
    }

    public boolean isMatch(double x){
        return g2.isMatch(x);
    }
}
