/*
 * Evaluates Dreiding energy and gradients for a single-fragment molecule through
 * Opt3D.MMOptimization behind the ForceField interface. The constructor prepares the fragment,
 * fills its Dreiding descriptors, then builds the optimization object and keeps its variable and
 * gradient scratch arrays. Each evaluation copies coordinates into that variable array, calls
 * GetFunction with a flag set, and multiplies the results by scale. lastEnergy is updated on every
 * successful call.
 */
package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

public class DreidingFF extends ForceField {
    BitSet funcFlags = new BitSet(4);
    Optimization.FunctionOptimization funct = null;
    myMolecule molFrag=null;
    SelectionMolecule[] selMol;

    double var[]=null;
    double grad[]=null;
    static final double scale=627.51d;

    public DreidingFF(Molecule mol) throws MDException
    {
        super();
        if (mol == null || mol.isEmpty())
            throw new MDException("Molecule is empty.");

        if (mol.getFragCount() > 1){
            if((Debug.debuglevel&8) >0)
                Debug.debugstream.println("FATAL: Multiple fragments!!!");
            throw new MDException("Can't handle multiple fragment molecule.");
        }

        // Any failure here, including from findFrags or descriptor filling, surfaces as
        // MDException with a fixed message.
        try{
            selMol = mol.findFrags();
            molFrag= new myMolecule( selMol[0],null, null );
            molFrag.fillDreidingDescriptors();
            funct = new Opt3D.MMOptimization(molFrag ,null);
            
            // Both arrays belong to funct. Writing into var is how coordinates reach GetFunction.
            var = funct.getVariablesScratch();
            grad = funct.getGradientsScratch(); 
        }
        catch (Exception e){ 
            throw new MDException("Dreiding initialization failed."); 
        }
    }


    protected double CalcEnergy(double[] coords) throws MDException
    {
        double energy;

        try {
	        BitSet funcFlags = new BitSet(4);
	        // coords longer than var throws, which is rethrown as MDException.
	        System.arraycopy(coords, 0, var, 0, coords.length);

	        funcFlags.set(3);
	        funcFlags.set(0);
	        energy = funct.GetFunction(funcFlags)*scale;
	        
	        if((Debug.debuglevel&4) >0)
	        	Debug.debugstream.println("Dreiding.Energy:"+energy);
	    	lastEnergy = energy;
	        return energy;
        }
        catch (Exception e){
        	throw new MDException("Error in Dreiding energy calculation."); 	
        }
    }

    protected double[] CalcForce(double[] coords) throws MDException
    {
        try{
	        BitSet funcFlags = new BitSet(4);
	        System.arraycopy(coords, 0, var, 0, coords.length);
	
	        funcFlags.set(3);
	        funcFlags.set(0);
	        funcFlags.set(1);
	        
	        lastEnergy = funct.GetFunction(funcFlags)*scale;  

	        // grad is scaled in place and returned as the same array, so the caller shares it and
	        // the next call overwrites it.
	        for (int i = 0; i < grad.length; i++) 
	            grad[i]*=scale;    
	        
	        if((Debug.debuglevel&4) >0){
	        	int j=1;
	        	Debug.debugstream.println("Dreiding.Gradients:");  
	            // Prints one line per atom as x, y, z triples numbered from 1, which expects
	            // grad.length to be a multiple of three.
	            for (int i = 0; i < grad.length; i+=3,j++) {                    
	              Debug.debugstream.println(j+". "+grad[i] +"\t"+grad[i+1]+"\t"+grad[i+2]);
	                }
	              Debug.debugstream.println();
	            }
	        
	        return grad;
        }
    	catch (Exception e){
    		throw new MDException("Error in Dreiding force calculation."); 	
    	}
    }
}
