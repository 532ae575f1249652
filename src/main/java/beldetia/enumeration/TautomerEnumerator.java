package beldetia.enumeration;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Enumerates the tautomers of a molecule using the TautomerizationPlugin.
 * The original molecule is returned first, followed by its tautomers.
 */
public class TautomerEnumerator extends MolEnumerator {
    //The Molecule to enumerate
    protected Molecule mol = null;

    // Whether the enumeration has been run
    private boolean hasRun = false;

    private TautomerizationPlugin p;

    private int resultCount = 0;

    // the number of the actual structure
    private int actual = 0;

    // Results of tautomer enumeration.
    private Molecule[] results = null;

    private static final int SPECIAL_H_TO_REMOVE    = 0x3f;
    private static final int BT_SHIFT = 100;

    ////////////////////
    //   Construction //
    ////////////////////

    /**
     * Does nothing except creating itself an object. Use setMol to initialize
     * the enumerator.
     */
    public TautomerEnumerator() {
        super();
    }

    /**
     * Initializes the enumerator with given molecule.
     *
     * @param	molP	the molecule to enumerate.
     */
    public TautomerEnumerator(Molecule molP) {
        setMol(molP);
    }

    /**
     * Sets the molecule to enumerate. Currently it is the only good way to do
     * that.
     *
     * @param molP the tautomer to enumerate.
     *
     */
    public void setMol(Molecule molP) {
        // Enumeration runs on the simplified molecule, not on molP itself, and molP must not be
        // null. The following init creates a fresh plugin and clears hasRun, so the tautomers are
        // computed again for the new molecule.
        mol = molP.getSimplifiedMolecule();
        // work on the simplified form of the molecule
        init();
    }

    /**
     * Checks if the molecule has explicit H's, according to 'SPECIAL_H_TO_REMOVE'
     * 
     * @param mol the molecule to check
     * 
     * @return true if an implicitizable H atom is found
     * 
     */
    private boolean hasExplicitH(Molecule mol)
    {
    	for (int i = 0; i < mol.getAtomCount(); i++) {
    		MolAtom a = mol.getAtom(i);
	
    		if (a.isImplicitizableH(SPECIAL_H_TO_REMOVE))
    			return true;
    	}

    	return false;

    }  // hasExplicitH(Molecule)

    /**
     * Returns the common substructure of the original molecule and its
     * tautomers. Bond types, charges and radicals that differ between the
     * structures are generified.
     * 
     * Invocation of this method forces the calculation of the tautomers in 
     * case it has not been done yet.
     * 
     * For query molecules, or if the molecule can't be handled, a
     * generification of the original structure is returned.
     */
    public Molecule getCommonSubstructure() {
    	// Query molecules are never passed to the plugin.
    	if (mol.isQuery()) {
    		// the most simple way to guarantee that its independent from existing 
    		// structures
    		return generify(mol); 
    	}
    	doRun();
    	if (resultCount == 0) {
    		// can't handle this molecule
    		return generify(mol);
    	}
    	
        // resultCount includes the original at index 0, so merging starts with index 1.
        Molecule merged = (Molecule)results[0].clone();
        for (int i=1; i<resultCount; i++) {
        	merge(merged, results[i]);
        }
        return merged;
    }
    
    private Molecule generify(Molecule mol) {
    	Molecule clone = (Molecule)mol.clone();
    	for (int i=0; i<clone.getBondCount(); i++) {
    		MolBond b = clone.getBond(i);
    		b.setType(0);
    	}
    	for (int i=0; i<clone.getAtomCount(); i++) {
    		clone.getAtom(i).setCharge(0);
    		clone.getAtom(i).setRadical(0);
    	}
    	return clone;
    }


    
    /* bt1 needs to the value of the merged bond, bt2 is the value that needs to be 
     * merged with it. Returns the combined bond type, 0 if no combination fits.
     */
    private int mergeBondTypes(int bt1, int bt2) {
    	// Swapping so that bt1 >= bt2 makes the result independent of argument order.
    	if (bt1 < bt2) {
    		int temp = bt1;
    		bt1 = bt2;
    		bt2 = temp;
    	}
    	// Equal types stay as they are. If either type is 0, the result is 0.
    	if (bt1 == bt2 || bt2 == 0) return bt2;

    	// the larger type in the hundreds, the smaller one in the units
    	switch (bt1 * BT_SHIFT + bt2) {
    	// For example, 1 and 2 give 2*100+1 = 201, so 5. Likewise 4 and 1 give 401, so 6, while 3
    	// and 1 give 301, which matches no case and yields 0.
    	case 201:
    	case 501:
    	case 502:
    		return 5;

    	case 401:
    	case 601:
    	case 604:
    		return 6;

    	case 402:
    	case 702:
    	case 704:
    		return 7;
    	} 

    	return 0;

    }

    /*
     * Merges the bond types, charges and radicals of result into merged.
     */
    private void merge(Molecule merged, Molecule result)
    {
        // Bonds and atoms are paired by index, so result must have the same bond and atom order as
        // merged.
        for (int i=0; i<merged.getBondCount(); i++) {
            MolBond mergedBond = merged.getBond(i);
            int bt1 = mergedBond.getType();
            int bt2 = result.getBond(i).getType();
            int newBondType = mergeBondTypes(bt1, bt2);
            if (newBondType != bt1) {
            	mergedBond.setType(newBondType);
            }
        }         
        for (int i=0; i<merged.getAtomCount(); i++) {
            MolAtom mergedAtom = merged.getAtom(i);
            MolAtom otherAtom = result.getAtom(i);
            // A charge or radical that differs in any tautomer ends up 0.
            if (mergedAtom.getCharge() != otherAtom.getCharge()) {
            	mergedAtom.setCharge(0);
            }
            if (mergedAtom.getRadical() != otherAtom.getRadical()) {
            	mergedAtom.setRadical(0);
            }
        }
    } 

    /**
     * Refer to {@link MolEnumerator#clone()}.
     */
    public Object clone() {
        TautomerEnumerator en = (TautomerEnumerator)super.clone();
        en.mol = this.mol;
        // This forces doRun again in the copy, and doRun resets actual to 0, so the copy starts
        // from the first structure.
        en.init();
        return en;
    }

    ///////////////////////////
    //  Enumeration routines //
    ///////////////////////////

    /**
     * Initializes the enumeration
     * A simple initialization...
     */
    private void init() {
        if (mol != null) {
            p = new TautomerizationPlugin();
            hasRun = false;
        }
    }

    /**
     * Checks if there are any more tautomers
     */
    protected boolean hasMoreElements0() {
        // The plugin runs lazily, on the first query only.
        doRun();

        return resultCount > actual;
    }

    /*
     * tries to run the TautomerizationPlugin and tests if there are any
     * possible tautomers
     */
    private void doRun() {
        if (!hasRun) {
        	// Set first so that a molecule rejected by checkMolecule is not checked again on every
        	// call.
        	hasRun = true;

        	p.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
        	
        	try {
        		p.checkMolecule(mol);
        	} catch (PluginException e) {
        		// can't handle this molecule
        		actual = 0;
        		// resultCount 0 makes hasMoreElements0 return false and makes
        		// getCommonSubstructure fall back to generify.
        		resultCount = 0;
        		return;
        	}

        	try {
        		p.setSymmetryFiltering(true);
        		p.setExcludeAntiAromaticCompounds(false);
        		p.setProtectAromaticity(false);
        		p.setMolecule(mol, false);
        		p.run();
        		resultCount = p.getStructureCount();
        		actual = 0;
        		// One extra slot holds the original at index 0. For example, 3 tautomers give an
        		// array of 4 and a resultCount of 4.
        		results = new Molecule[resultCount + 1];

        		System.arraycopy(p.getStructures(), 0, results, 1, resultCount);
   
        		results[0] = mol; // add orig mol to the list of tautomers
        		resultCount++;
        	} catch (PluginException e) {
                // Failures after the check are rethrown unchecked. hasRun stays true, so no retry
                // happens.
                throw new RuntimeException(e.toString(), e);
        		
        	}
        }  // if (!hasRun)
    }

    /**
     * Returns the next tautomer
     */
    protected Molecule nextElement0() {
        if (hasMoreElements0()) {
            // The stored objects are returned, not copies, and the first one is the simplified
            // original.
            return results[actual++];
        }

        return null;
    }

    /**
     * @see beldetia.enumeration.MolEnumerator#nextElement(boolean)
     * 
     * @param random ignored
     * 
     * @return the next tautomer or null
     * 
     */
    protected Molecule nextElement0(boolean random)
    {
        return nextElement0();
    }

    /**
     * Sets the license environment, also for the plugin.
     *
     * @param env the license environment
     * 
     */
    public void setLicenseEnvironment(String env)
    {
        super.setLicenseEnvironment(env);
        // p exists only after setMol, so an environment set before that does not reach the plugin
        // here.
        if (p != null) {
        	p.setLicenseEnvironment(licenseEnvironment);
        }
    }

}
