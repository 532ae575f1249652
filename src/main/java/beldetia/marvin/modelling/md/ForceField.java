/*
 * Abstract energy and force model: Energy(coords) and Force(coords) delegate to the subclass
 * hooks.
 */
package beldetia.marvin.modelling.md;

public abstract class ForceField{

    /**
     * NaN until a subclass evaluation sets it.
     */
    protected double lastEnergy=Double.NaN;

    protected abstract double[] CalcForce(double[] coords) throws MDException;
    
    
    public double Energy(double coords[]) throws MDException{
    	return CalcEnergy(coords);
    }
    public double Energy() 						throws MDException
    {
        return lastEnergy;
    }
    
    
    protected abstract double CalcEnergy(double[] coords) throws MDException;


    public double[] Force(double coords[]) throws MDException
    {
        return CalcForce(coords);
    }

}
