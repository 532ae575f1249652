/*
 * Enumerates rearrangements of fragment 1's atom list in which substituent atoms bonded to the
 * same common atom swap places. init reads the molecule's connection table and marks common,
 * fragment and substituent atoms in bit sets. It also gathers, for each common atom with two or
 * more substituent neighbours, those neighbours as one center. next rewrites frag1Atoms in place
 * from the permutation indices in centerInd, which the inner PermIter advances over one
 * PermutationIterator per center. Without any center, a single unchanged result is produced.
 */
package beldetia.marvin.modelling.build;

import beldetia.math.discrete.PermutationIterator;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Iterator;

public class FindSubstitutions implements Iterator {
    Molecule m;
    /**
     * next overwrites this array in place, and every result hands out this same array.
     */
    int[]frag1Atoms, frag2Atoms; //except commons!!!
    int[]commons,frag1Subst;
    double[][][]frag1Coords, frag2Coords;
    int[]mLabels = null;
    int[][]cTab = null;
    int[][]centers, centerInd;
    BitSet isCommon, isFrag1, isFrag2, isSubst;
    boolean topologyMode = true; //both fragments are with unmodified topology
    boolean dummyMode = false; //just proxy another iteration method...
    int[][]storedPermutations = null;
    int[]frag1Inv = null; //inverse mapping of frag1Atoms;
    PermutationIterator[]allPermutations;
    PermIter centerIt;
    /**
     * One SubstFrag instance is reused and returned by every next call, so its fields change under
     * the caller on the following call.
     */
    SubstFrag result = new SubstFrag();
    int counter=0;

    public FindSubstitutions(Molecule m, int[]frag1Atoms, int[]commons, int[] frag1Subst, 						 double[][][]frag1Coords){
    	this.m = m;
    	// Fewer than two substituents cannot give a swap, so only the unchanged fragment will be
    	// offered.
    	if (frag1Subst==null || frag1Subst.length<2){
    		this.frag1Atoms = frag1Atoms;
    		dummyMode = true;
    	}
    	else this.frag1Atoms = frag1Atoms;
    	this.frag2Atoms = null;
    	this.commons = commons;
    	this.frag1Subst = frag1Subst;
    	this.frag1Coords = frag1Coords;
    	this.frag2Coords = null;
    	init();
    }

    /**
     * A non-null frag2Atoms makes init switch topologyMode off.
     */
    public FindSubstitutions(Molecule m, int[]frag1Atoms, int[]frag2Atoms,
    									   int[]commons, int[]frag1Subst, 						 double[][][]frag1Coords, double[][][]frag2Coords){
    	this.m = m;
    	dummyMode = frag1Subst==null || frag1Subst.length<2;
    	this.frag1Atoms = frag1Atoms;
    	this.frag2Atoms = frag2Atoms;
    	this.commons = commons;
    	this.frag1Subst = frag1Subst;
    	this.frag1Coords = frag1Coords;
    	this.frag2Coords = frag2Coords;
    	init();
    }

    //those atoms get a TRUE bit of which the index is listed; all others get false
    BitSet fillBits(int len, int[]elements){
    	BitSet bSet = new BitSet(len);
    	if (elements == null) return bSet;
    	for (int i=0; i<elements.length; i++){
    		bSet.set(elements[i]);
    	}
    	return bSet;
    }

    void init(){
    	cTab = m.getCtab();
    	mLabels = new int[cTab.length];
    	m.getGrinv(mLabels);
    	isCommon = fillBits(m.getAtomCount(),commons);
    	isFrag1 = fillBits(m.getAtomCount(),frag1Atoms);
    	if (frag2Atoms != null){
    		isFrag2 = fillBits(m.getAtomCount(),frag2Atoms);
    		topologyMode = false;
    	}
    	isSubst = fillBits(m.getAtomCount(),frag1Subst);
    	//for each common atom, count substituents on branch 1
    	int nCenter =0;
    	// This first pass only counts centers, so the arrays below can be sized. A neighbour
    	// outside fragment 1 is reported on stderr but still counted.
    	for (int i=0; i<commons.length; i++){
    		int iAt = commons[i];
    		int nSubst = 0;
    		for (int j=0; j<cTab[iAt].length; j++){
    			int jAt = cTab[iAt][j];
    			if (!isFrag1.get(jAt)){
    				System.err.println("Consistency error in FindSustitutions.");
    			}
    			if (isSubst.get(jAt)) nSubst++;
    		}
    		if (nSubst>1) nCenter++;
    	}
    	if (nCenter==0) dummyMode = true; //no substvariant exists
    	else {
	    	centers = new int[nCenter][];
	    	centerInd = new int[nCenter][];
	    	allPermutations = new PermutationIterator[nCenter];
	    	storedPermutations = new int[nCenter][];
	    	int iCenter = 0;
	    	for (int i=0; i<commons.length; i++){
	    		int iAt = commons[i];
	    		int nSubst = 0;
	    		for (int j=0; j<cTab[iAt].length; j++){
	    			int jAt = cTab[iAt][j];
	    			if (isSubst.get(jAt)) nSubst++;
	    		}
	    		// Example: a common atom with neighbours 7, 3, 9 in cTab order, where 7 and 9 are
	    		// substituents, gives the centers row {7, 9} and an iterator over 2 positions. Its
	    		// first permutation is taken into centerInd at once.
	    		if (nSubst>1){
	    			centers[iCenter] = new int[nSubst];
	    			allPermutations[iCenter] = new PermutationIterator(nSubst);
	    			centerInd[iCenter] = allPermutations[iCenter].next();
	    			int iSubst = 0;
	    			for (int j=0; j<cTab[iAt].length; j++){
	    				int jAt = cTab[iAt][j];
		    			if (isSubst.get(jAt)){
		    				centers[iCenter][iSubst] = jAt;
		    				iSubst++;
		    			}
		    		}
		    		iCenter++;
		    	}
	    	}
	    	// Maps an atom index to its slot in frag1Atoms, or -1 outside fragment 1. It is built
	    	// once from the starting array, so it keeps naming the original slots after next
	    	// changes their contents.
	    	frag1Inv = new int[cTab.length];
	    	for (int i=0; i<frag1Inv.length; i++) frag1Inv[i] = -1;
	    	for (int i=0; i<frag1Atoms.length; i++){
	    		frag1Inv[frag1Atoms[i]] = i;
	    	}
	    	centerIt = new PermIter();
	    	// Clears any dummy flag the constructor set, because at least one center exists here.
	    	dummyMode = false;
	    }
    }

    public boolean hasNext(){
    	// In dummy mode exactly one result is offered, since the first next call raises counter.
    	if (dummyMode) return counter==0;
    	else return centerIt.hasNext();
    }

    public Object next(){
    	if (dummyMode) counter++;
    	else {//...constructs frag1Atoms accordingly
    		//...into result.frag1Atoms
    		centerIt.next();
    		//reposition
    		for (int i=0; i<centers.length; i++){
	    		for (int j=0; j<centers[i].length; j++){
	    			// The slot that first held substituent j of center i receives the substituent
	    			// picked by centerInd[i][j]. With the row {7, 9} and indices {1, 0}, the slot
	    			// of 7 gets 9 and the slot of 9 gets 7.
	    			int cAt = centers[i][centerInd[i][j]];
	    			int indx = frag1Inv[centers[i][j]];
	    			frag1Atoms[indx] = cAt;
	    		}
	    	}
    	}
    	result.frag1Atoms = frag1Atoms;
    	result.frag1Coords = frag1Coords;
    	result.frag2Atoms = frag2Atoms;
    	result.frag2Coords = frag2Coords;
    	return result;
    }

    public void remove(){
    }

    ////////////////////////////////////////
    public class SubstFrag {
	public int[]frag1Atoms, frag2Atoms;
	public double[][][]frag1Coords, frag2Coords;
    }

    //...an iterator to traverse all posible allocations of top substitutes
    class PermIter implements Iterator {
	public boolean hasNext(){
		for (int i=0; i<allPermutations.length; i++){
			if (allPermutations[i].hasNext()) return true;
		}
		return false;
	}

	/**
	 * Finds the last center whose iterator is not exhausted, resets every later center to its
	 * first permutation, then advances that center, so the last center varies fastest. The
	 * returned centerInd is the outer class's own array.
	 */
	public Object next(){
		int nPerm = allPermutations.length;
		int iPerm = nPerm-1;
		while (!allPermutations[iPerm].hasNext()) iPerm--;
		if (iPerm != nPerm-1){//...step to next perm
			for (int i=iPerm+1; i<nPerm; i++){
				allPermutations[i].reset();
				centerInd[i] = allPermutations[i].next();
			}
		}
		centerInd[iPerm] = allPermutations[iPerm].next();
		return centerInd;
	}

	public void remove(){
	}
    }

}
