/*
 * Yields at most one element per molecule given to setMol: the molecule with its homology groups
 * converted by HomologyConversionUtil, offered only while the molecule contains homology and the
 * result has not been taken yet.
 */
package beldetia.enumeration;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.struc.Molecule;

public class HomologyEnumerator extends MolEnumerator {

    Molecule mol = null;
    HomologyConversionUtil hcu = null;
    /**
     * Set by nextElement0 and cleared by setMol, so each molecule gives one result.
     */
    boolean resRetrieved = false;

    @Override
    protected boolean hasMoreElements0(){
        return !resRetrieved && HomologyConstants.containsHomology(mol);
    }
    
    @Override
    protected Molecule nextElement0(boolean random) {
        resRetrieved = true;
        hcu = new HomologyConversionUtil(mol, true);
        return hcu.getConvertedMol();
    }
    
    /**
     * Sets the molecule that will be processed in the transformation.
     *
     * @param mol the input molecule
     */
    @Override
    public void setMol(Molecule mol) {
        // Clearing the flag lets a new molecule produce its own result.
        this.resRetrieved = false;
        this.mol = mol;
    }
}
