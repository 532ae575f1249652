package beldetia.marvin.alignment;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * There can be two types of constraints:
 * - internal, used by one molecule
 * - external, used by two or more molecules - there is a need for reference points
 */
abstract class Constraint implements Serializable {
    
    static final DecimalFormat df = new DecimalFormat("0.00000");
    
    PotentialFunction pot;

    double[] e;
    double[] d;
    /**
     * -1 marks a distance that has not been computed yet; a real distance is never negative.
     */
    double dist=-1;

    public Constraint() {
    }

    public double[] getD() {
        return d;
    }

    public double[] getE() {
        return e;
    }
    
    public void resetDist() {
    	dist=-1;
    }

    /**
     * 
     * @return the distance between two points (C):
     * <p>C = sqrt( (e_1 - d_1)sup(2) + (e_2 - d_2)sup(2) + (e_3 - d_3)sup(2) )</p>
     * where e and d are 3 dimensional vectors
     */
    public double getDist() {
    	// The cached distance is not refreshed when e or d move, so resetDist must be called after
    	// coordinates change.
    	if (dist!=-1) return dist;
    	dist=Math.sqrt(getDistSQ());
        return dist;
    }

    public double getDistSQ() {
        double dx = e[0] - d[0];
        double dy = e[1] - d[1];
        double dz = e[2] - d[2];
        return  dx * dx + dy * dy + dz * dz;
    }

    public double getEnergy() {
        return pot.getFunctionValue(getDist());
    }

    public double getEnergyDerivate() {
        return pot.getFunctionDerivate(getDist());
    }


    public double getWeight() {
        return pot.getWeight();
    }

    public boolean isUseQuadraticPot() {
        return pot instanceof QuadraticPotential;
    }

    public String toString() {
        String s = " Weight: " + getWeight() + " isQuadratic: " + isUseQuadraticPot();
        // Distance and match are printed only once both points are set, since getDist would read
        // null arrays.
        if (!((e==null)||(d==null))) {
            s += " isMatch: " + isMatch()+" Dist: " + df.format(getDist());
        }
        return s;
    }
    
    public boolean isMatch() {
        return pot.isMatch(getDist());
    }


}
