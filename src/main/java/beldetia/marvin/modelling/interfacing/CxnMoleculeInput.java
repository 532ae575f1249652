/*
 * Wraps a structure as calculation input: either a whole Molecule, or a SelectionMolecule fragment
 * together with its atom indices in the parent structure. findFrags splits the structure into
 * per-fragment inputs once and caches them, getAtomToFrag inverts their index arrays, and
 * isSingleFrag caches a connectivity test. getSelMolFrag turns a selection-backed input into
 * cached Fragment models for the builders. The coordinate getters present the current atom
 * positions as a single conformer, and the store methods write results back onto the wrapped
 * Molecule, so they apply to inputs built from a Molecule.
 */
package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

public class CxnMoleculeInput implements CalculationInput {

    private Molecule mol = null;
    private SelectionMolecule selMol = null;
    /**
     * Cache for isSingleFrag: 0 means not yet computed, 1 means one connected fragment, and 2
     * means more than one.
     */
    int singleFragStatus = 0;
    
    /**
     * Set only by the constructor that takes indices; entry i is the parent-structure index of
     * this input's atom i.
     */
    private int[] fragIndex = null;
    /**
     * Lazily built inverse of the fragments' index arrays, mapping each atom of this input to the
     * number of the fragment that holds it.
     */
    private int[] atomToFrag = null;
    
    private CxnMoleculeInput[] infrags = null;
    
    public int[] getAtomToFrag() {
	// Built on the first call. Every slot starts at -1, then each fragment writes its number into
	// the slots of its atoms. For four atoms split into fragments {0,2} and {1,3}, the result is
	// [0,1,0,1]. An atom claimed by two fragments raises UnsupportedOperationException.
	if (atomToFrag == null) {
	    findFrags();
	    
	    atomToFrag = new int[getAtomCount()];
	    for (int i = 0; i < atomToFrag.length; i++)
		atomToFrag[i] = -1;
	    for (int i = 0; i < infrags.length; i++) {
		int[] ai = infrags[i].getFragIndex();
		for (int j = 0; j < ai.length; j++) {
		    if (atomToFrag[ai[j]] != -1)
			throw new UnsupportedOperationException(); // egy atom csak egy fragmentumhoz tartozhat
		    atomToFrag[ai[j]] = i; 
		}
	    }
	}

	return atomToFrag;
    }


    /** Konkretizalatlan (kimodositott) molekula inputkent 
     * @param molecule CXN molekula
     */
    public CxnMoleculeInput(Molecule molecule) {
	mol = molecule;
    }
    /** Konkretizalatlan (kimodositott) molekulafragmentum inputkent 
     * @param selectionMolecule CXN molekula
     */
    public CxnMoleculeInput(SelectionMolecule selectionMolecule) {
	selMol = selectionMolecule;
    }
    /** Konkretizalatlan (kimodositott) molekulafragmentum inputkent 
     * @param selectionMolecule CXN molekula
     * @param fragIndices CGraph fragmentum atom indexei
     */
    public CxnMoleculeInput(SelectionMolecule selectionMolecule, int[] fragIndices) {
	selMol = selectionMolecule;
	fragIndex = fragIndices;
    }

    /** Indicizalt fragmentum eseten, az ez az input altal kepviselt molekula atomjai adjak meg
     * az eredeti molekula szamozasabol, melyik atomot fedik le (array-indexe legyen i, 
     * a tartalma meg az eredeti atom indexe)
     * @return az eredeti atomindexek tombje, vagy null
     */
    public int[] getFragIndex() {
	return fragIndex;
    }

    //#################################################################### Architecture

    private boolean isSelMolPresent() {
	return selMol != null;
    }
    private boolean isMolPresent() {
	return mol != null;
    }

    //#################################################################### Geterek

    public Molecule getMol() {
	return mol;
    }

    public SelectionMolecule getSelMol() {
	return selMol;
    }

    public int getAtomCount() {
	// An input holding neither structure throws UnsupportedOperationException; getCGraph follows
	// the same rule.
	if (isMolPresent()) {
	    return getMol().getAtomCount();
	} else if (isSelMolPresent()) {
	    return getSelMol().getAtomCount();
	} else 
	    throw new UnsupportedOperationException();
    }

    //################################################################### CalculationInput

    /** Molekula szetszedese fragmentumokra.
	Az eredmenyt megjegyzi; minden fragmentumhoz letarolja az eredeti
	molekulabeli atomindexeket is.
    */
    public CalculationInput[] findFrags() {
	// Computed once, so later calls return the same array; the children and their index arrays
	// therefore stay stable for getAtomToFrag and for the multifragment merge.
	if (infrags == null) {

	    CGraph orig = null; // az eredeti molekula
	    
	SelectionMolecule[] frags;
	if (isMolPresent()) {
	    orig = getMol();
	    frags = getMol().findFrags();
	    for (int i = 0; i < frags.length; i++)
		frags[i].setDim(getMol().getDim()); // a fragmentumok atveszik a molekula dimenziojat
	} else if (isSelMolPresent()) {
	    orig = getSelMol();
	    frags = getSelMol().findFrags(SelectionMolecule.class);
	    for (int i = 0; i < frags.length; i++)
		frags[i].setDim(getSelMol().getDim()); // a fragmentumok atveszik a molekula dimenziojat
	} else
	    throw new UnsupportedOperationException();
	    
	infrags = new CxnMoleculeInput[frags.length];
	for (int i = 0; i < infrags.length; i++) {
	    // ai maps each fragment-local atom index to the index of the same atom in orig. For a
	    // SelectionMolecule input, that is the selection's own numbering, not the numbering of an
	    // outer molecule.
	    int[] ai = new int[frags[i].getAtomCount()];
	    for (int j = 0; j < ai.length; j++) 
		ai[j] = orig.indexOf(frags[i].getAtom(j));
	    infrags[i] = new CxnMoleculeInput(frags[i],ai);
	}
	
	}
	return infrags;
    }

    /** A tarolt molekula CGraph-kent */
    public CGraph getCGraph() {
	if (isMolPresent()) {
	    return getMol();
	} else if (isSelMolPresent()) {
	    return getSelMol();
	} else
	    throw new UnsupportedOperationException();
    }

    /** Megvizsgalja, hogy a molekula egyetlen osszefuggo fragmentum-e.
     *  Az eredmenyt megjegyzi.
     */
    public boolean isSingleFrag() {

	// Iterative depth-first search from atom 0 over the ctab neighbour lists; the answer is cached
	// in singleFragStatus.
	if (singleFragStatus == 0) {

	    CGraph graph = getCGraph();

	    BitSet visited = new BitSet(graph.getNodeCount());
	    visited.set(0);

	    // An atom is marked visited when it is pushed, so each atom enters the stack at most once
	    // and a stack of node-count size cannot overflow.
	    int atomsToVisit[] = new int[graph.getNodeCount()];
	    atomsToVisit[0] = 0;
	    int atomsToVisitSize = 1;

	    int ctab[][] = graph.getCtab();

	    while (atomsToVisitSize > 0) {
		atomsToVisitSize--;

		int ai = atomsToVisit[atomsToVisitSize];
		for (int i = 0; i < ctab[ai].length; i++) {
		    int a = ctab[ai][i];
		    if (!visited.get(a)) {
			visited.set(a);
			atomsToVisit[atomsToVisitSize++] = a;
		    }
		}
	    }
	    
	    // The structure counts as connected only if the search reached every node; for example,
	    // two unbonded rings leave the second ring unvisited and give status 2.
	    singleFragStatus = visited.cardinality() == graph.getNodeCount() ? 1 : 2;
	}
	return singleFragStatus == 1;
    }


    //#################################################################### Tarolas
    
    
    public void storeConformer(MultipleConformerResult res, boolean fillConfDesc) {
	// Conformer 0's coordinates become the molecule's atom positions and the dimension is set to
	// 3. With fillConfDesc, all conformers and their energies are also passed to
	// ConformersDescriptor.
	ConformersDescriptor.writeCoords(mol,res.getCoordinates(0), true);
	mol.setDim(3);
	if (fillConfDesc) {
		ConformersDescriptor.createAndStoreConformersDescriptor(mol, res.getCoordinates(), res.getEnergy());
	    }
    }

    /**
     * Property key for the energy; the two constants below are written in place of a number when a
     * run was aborted or failed.
     */
    public static String ENERGYPROPLABEL = "Energy";
    public static String ENERGYPROPABORTEDVALUE = "CLEAN3D_ABORTED";
    public static String ENERGYPROPFAILEDVALUE = "CLEAN3D_FAILED";

    public void storeEnergy(double energy) {
	// The energy is rounded to two decimals before conversion: 12.3456 gives rint(1234.56) = 1235,
	// stored as "12.35". Math.rint rounds halves to even, so 0.125 becomes "0.12".
	String propString = ""+Math.rint(energy*100)/100d;
	mol.setProperty(ENERGYPROPLABEL, propString);
    }
    public void storeEnergyAborted() {
	mol.setProperty(ENERGYPROPLABEL,ENERGYPROPABORTEDVALUE);
    }
    public void storeEnergyFailed() {
	mol.setProperty(ENERGYPROPLABEL,ENERGYPROPFAILEDVALUE);
    }
    public void removeEnergyProperty() {
	mol.setProperty(ENERGYPROPLABEL,null);
    }


    //#################################################################### Konverziok
    
    /** Eldonti, hogy a molekula ervenyes 3D koordinatakkal rendelkezik-e.
     * @return false, ha nem 3D, hibas koordinataja van, vagy az atomtavolsagok nem elfogadhatok
     */
    public boolean isMolecule3D() {
        
        // Checks the declared dimension first, then each fragment on its own, so atom pairs that
        // lie in different fragments are never compared.
        if (getMol().getDim()!=3) return false;
        
        Molecule m = getMol();
        
        CGraph[] mols = m.findFrags(SelectionMolecule.class);
        for (int fragNo = 0; fragNo < mols.length; fragNo++) {
            SelectionMolecule frag = (SelectionMolecule)mols[fragNo];
            
            // btab[i][j] is -1 for an atom pair without a bond, which selects the lower-bound-only
            // test below.
            int btab[][] = frag.getBtab();
            // coordinata tabla
            double ca[][] = new double[frag.getAtomCount()][3];
            for (int i = 0; i < ca.length; i++) {
                MolAtom a = frag.getAtom(i);
                ca[i][0] = a.getX();
                ca[i][1] = a.getY();
                ca[i][2] = a.getZ();
            }
            if (!U.isDoubleOK(ca)) return false;
            
            // sima ellenorzes
            for (int i = 1; i < frag.getAtomCount(); i++)
                for (int j = 0; j < i; j++) {
                    // Examples: a bonded pair 1.5 apart passes, a bonded pair 5.5 apart fails, and
                    // an unbonded pair 0.8 apart fails.
                    double d = V.vectLen(ca[i], ca[j]);
                    if (btab[i][j]==-1) {
                        // ez tul kozeli atom, ha nem kotott
                        if (d<1) return false;
                    } else {
                        // kotott atomparnal tul kozeli vagy tul messze levo atom
                        if (d<0.6 || d>5) return false;
                    }
                    
                }
            
        }
        
        return true;
    }




    //#################################################################### Fragmentum eloallitas

    /** A hidrogenezett es a nem hidrogenezett fragmentumot megjegyzi. */
    private Fragment selMolFragH = null;
    private Fragment selMolFragNonH = null;

    /**
     * @param hydrogenize true: hidrogenezett fragmentum
     */
    public Fragment getSelMolFrag(boolean hydrogenize, CleanSettings settings) {
	// Each hydrogenize flag has its own cache, so each variant is built at most once. The
	// selection is cloned into tmp, so hydrogenization acts on the copy, and this input's atom
	// count must equal the copy's.
	if ((hydrogenize ? selMolFragH : selMolFragNonH) == null) {

	    debugPrintout debug = CleanArgs.getDebug();

	    
Molecule tmp = new Molecule();
getSelMol().clonecopy(tmp);

// Atomszam ellenorzes!
if (getAtomCount() != tmp.getAtomCount())
    throw new UnsupportedOperationException();

if (hydrogenize && !tmp.hydrogenize(true)) {
    throw new UnsupportedOperationException("Hydrogenize failed"); 
}
// The first fragment of the copy must cover all of its atoms, added hydrogens included, so a
// disconnected selection throws UnsupportedOperationException here.
SelectionMolecule selmol = tmp.findFrags()[0];

if (selmol.getAtomCount() != tmp.getAtomCount())
    throw new UnsupportedOperationException();

// Adat generalas:
myMolecule mymol = new myMolecule(selmol,debug, settings);
if (debug!=null) {
    mymol.placeApplet("Molecule");
    debug.incLevel("MyMole details");
    mymol.printout(debug);
    debug.decLevel();
}

// fragment allitasa
StereoCriteriaList stereo = new StereoCriteriaList(selmol, settings, 
						   mymol.ctab, mymol.bat, 
						   mymol.bonds);
if (debug!=null)
    stereo.printout(debug, mymol);

// The stereo criteria come from the same myMolecule tables that the Fragment wraps, and are then
// attached to that Fragment.
Fragment fragment = new Fragment(mymol,settings);
fragment.setStereo(stereo);

if (hydrogenize) selMolFragH = fragment;
else selMolFragNonH = fragment;
	    }
	    
return hydrogenize ? selMolFragH : selMolFragNonH;
    }



/** Az atomkoordinatak kimasolasa X Y Z tablaba */
public double[][] getSingleFragCoordinates() {
    // Reads each atom's current x, y and z, using the selection when present and the Molecule
    // otherwise; each call returns a new array.
    double[][] ret = new double[getAtomCount()][3];

    if (isSelMolPresent()) {
	SelectionMolecule sm = getSelMol();
	for (int i = 0; i < ret.length; i++) {
	    ret[i][0] = sm.getAtom(i).getX();
	    ret[i][1] = sm.getAtom(i).getY();
	    ret[i][2] = sm.getAtom(i).getZ();
	}
    } else {
	Molecule sm = getMol();
	for (int i = 0; i < ret.length; i++) {
	    ret[i][0] = sm.getAtom(i).getX();
	    ret[i][1] = sm.getAtom(i).getY();
	    ret[i][2] = sm.getAtom(i).getZ();
	}
    }
    
    return ret;
}




    public double[][] getCoordinates(int conf) {
	// A plain input has only conformer 0, because its coordinates are the structure's current
	// positions.
	if (conf != 0)
	    throw new IndexOutOfBoundsException();
	
	return getSingleFragCoordinates();
    }
    public double[][][] getCoordinates() {
	return new double[][][] { getSingleFragCoordinates() };
    }
    /**
     * Energies are never available; isEnergyAvailable returns false, so callers can check before
     * calling these.
     */
    public double getEnergy(int conf) {
	throw new UnsupportedOperationException();
    }
    public double[] getEnergy() {
	throw new UnsupportedOperationException();
    }
    public boolean isEnergyAvailable() {
	return false;
    }
    public boolean isCoordinatesAvailable() {
	return true;
    }

    /**
     * Returns itself, which CxnMoleculeAdapter casts back to CxnMoleculeInput.
     */
    public CalculationInput getInputDescriptor() {
	return this;
    }
}
