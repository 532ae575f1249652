/*
 * Tracks one ring of a molecule whose bonds may be opened one at a time so the ring can flex
 * during alignment. The ring is a cyclic array of atom indices: bond i joins atoms[i] and
 * atoms[(i+1) mod n], and two BitSets indexed by that bond number mark rotatable and non-deletable
 * bonds. createConstraintsForThisRing advances ringSeq to the next deletable bond, removes it from
 * the caller's bond and connection tables, and returns ring constraints that hold the opened
 * ring's geometry. restore writes that same bond back, so it must follow a successful call; reset
 * returns ringSeq to -1 so the next search starts at bond 0.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

class FlexibleRing {
    private int[] atoms;
	//We do not store the Molecule - bonds may be deleted and recreated in the molecule but the indices are saved.

    private BitSet isRotatablebondInRing;
	private BitSet isNotDeletablebondInRing;

	private boolean currentlyAffected = false;

	private int ringSeq = -1;
	/**
	 * bondSeqToDeleteInMol, a1CtabPos and a2CtabPos record what was removed from btabMod and ctab
	 * so restore can put it back.
	 */
	private int bondSeqToDeleteInMol = -1;
	private int a1CtabPos = -1;
	private int a2CtabPos = -1;

	private int ringID;

	private RingConstraint[] rcs;
	private double weight;


    /**
     * Coordinate rows from which each ring constraint measures its target distance.
     */
    double[][] crd;

    public int getA1(){
		return atoms[ringSeq];
    }

    public int getA2(){
		return atoms[getNextAtomIndex(ringSeq)];
    }

    public int numberOfRotBondInRing(){
		return isRotatablebondInRing.cardinality();
    }

    public boolean isRotatable(int bondIndex){
	return isRotatablebondInRing.get(bondIndex);
    }

    public void removeRotatableFlag(int bondIndex){
	if ( !isRotatable(bondIndex) ) {
	    throw new UnsupportedOperationException("Not rotatable");
	}
	isRotatablebondInRing.set(bondIndex, false);
    }

    /**
     * Does nothing before any bond has been opened; otherwise reinserts the bond at the ctab
     * positions saved when they were marked -2.
     */
    public void restore(int [][] btabMod,int[][] ctab){//original btab needed
	if(ringSeq == -1) return;
	int a1 = getA1();
	int a2 = getA2();
	btabMod[a1][a2] = bondSeqToDeleteInMol;
	btabMod[a2][a1] = bondSeqToDeleteInMol;
	ctab[a1][a1CtabPos] = a2;
	ctab[a2][a2CtabPos] = a1;
    }

    private RingConstraint createRingConstraint(int aa1,int aa2,boolean isBond){
	double r = Math.sqrt(MolGeom.getDistSq(crd[aa1],crd[aa2]));
	RingConstraint rc = new RingConstraint(weight,r,getRingID());
	rc.setE(crd[aa2],aa2);
	rc.setD(crd[aa1],aa1);
	return rc;
    }



    public int getBondSeqToDeleteInMol() {
	return bondSeqToDeleteInMol;
    }

    public void setBondSeqToDeleteInMol(int bondSeqToDeleteInMol) {
	this.bondSeqToDeleteInMol = bondSeqToDeleteInMol;
    }

	@Override
	public String toString(){

		String s = "Ring ID:" + ringID + "\n";
		s+= "currentlyAffected: " + currentlyAffected + "\n";

		for (int i = 0; i < atoms.length; i++) {
			final int j = atoms[i];
			final int jnext = atoms[getNextAtomIndex(i)];
			s += (""+(j+1)) + "\t" + (jnext+1) + "\t rot?";
			s += ""  + isRotatablebondInRing.get(i) + "\t del?" + (!isNotDeletablebondInRing.get(i)) + "\n";
		}


		s += skippedAtomsToString();


		return s;
	}

	/**
	 * Returns 0 when either atom is outside the ring, 2 when the two are ring neighbours joined by
	 * a rotatable bond, and 1 for a non-rotatable ring bond; atoms that are both in the ring but
	 * not adjacent throw.
	 */
	public int isAcceptableBond(int atom1,int atom2){

		int index1 = -1;
		int index2 = -1;

		for(int idx = 0 ;idx < atoms.length ; idx++){
			if(atoms[idx] == atom1){ index1 = idx;}
			if(atoms[idx] == atom2){ index2 = idx;}
		}
		if(index1 == -1 || index2 == -1){ return 0;}

		// Orders the pair so that index2 follows index1 around the ring; in a six-ring, indices 0
		// and 5 become index1 5 and index2 0, which is bond 5.
		if( index1 > index2 && !(index1 == (atoms.length-1) &&  index2 == 0) || (index2 == (atoms.length-1) && index1 == 0)){
			int swap = index1;
			index1 = index2;
			index2 = swap;
		}

		if(index2 != getNextAtomIndex(index1)){
			System.out.println("ERROR");
			System.out.println("requested atoms: " + atom1 + " " + atom2);
			System.out.println("requested atoms: " + index1 + " " + index2);
			MolGeom.wr(atoms);
			throw new UnsupportedOperationException("bondatoms mismatch in ring");
		} else {
			if (isRotatablebondInRing.get(index1)) {
				return 2;
			} else {
				return 1;
			}
		}
	}

	public boolean isCurrentlyAffected() {
		return currentlyAffected;
	}

	public void setCurrentlyAffected(boolean currentlyAffected) {
		this.currentlyAffected = currentlyAffected;
	}

    public FlexibleRing(int ringID,int[] atoms,BitSet rotatable,BitSet notDeletable,double weight , double [][] crd) {
		this.ringID = ringID;
		this.atoms = atoms;
		isRotatablebondInRing = rotatable;
		isNotDeletablebondInRing = notDeletable;
		this.weight = weight;
		this.crd = crd;
	}

	public int getNextAtomIndex(int nextTo){
		int ret = nextTo + 1;
		if(ret == atoms.length) ret = 0;
		return ret;
	}

	public int getNextDeletable(){
		while(isNotDeletablebondInRing.get(ringSeq)){
			ringSeq = getNextAtomIndex(ringSeq);
		}
		System.out.println("RingSeq increased to :" + ringSeq);
		return ringSeq;
	}

	public int getPrevAtom(int prevTo){
		int ret = prevTo - 1;
		if(ret == -1) ret = atoms.length - 1;
		return ret;
	}

	public void reset(){
		ringSeq = -1;
		bondSeqToDeleteInMol = -1;
	}

	public String skippedAtomsToString(){
		if(ringSeq == -1){
			return "No skipped atoms yet.";
		} else {
			int next = getNextAtomIndex(ringSeq);
			String s = "Skipping atoms : " + (atoms[ringSeq]+1) + " "+ (atoms[next]+1);
			s += " (" + ringSeq + " out of " + atoms.length +")";
			return s;
		}
	}

	/**
	 * After reset, ringSeq is -1, so the first search tests bond 0 first.
	 */
	RingConstraint[] createConstraintsForThisRing(int[][] btabMod,int[][]ctab) {

		int next = getNextAtomIndex(ringSeq);
		int ringSeqInit = ringSeq;
		while(isNotDeletablebondInRing.get(ringSeq = getNextAtomIndex(ringSeq)));
		// An index no larger than the start means the search wrapped around, so every deletable bond
		// has been used.
		if(ringSeqInit >= ringSeq){
			return null;//there is no right constraint for this ring
		}
		next = getNextAtomIndex(ringSeq);

		final int a1 = atoms[ringSeq];
		final int a2 = atoms[next];
		
		//Delete bond:
		bondSeqToDeleteInMol = btabMod[a1][a2];
		// btabMod marks the removed bond with -1 in both directions, while the connection table
		// marks the partner with -2 instead.
		btabMod[a1][a2] = -1;
		btabMod[a2][a1] = -1;
		a1CtabPos = disconnectCtab(a1,a2,ctab);
		a2CtabPos = disconnectCtab(a2,a1,ctab);

		int nextToNext = getNextAtomIndex(next);
		int prev = getPrevAtom(ringSeq);

		boolean addOnlyThree = false;
		if(addOnlyThree){
			rcs = new RingConstraint[2];
			rcs[0] = createRingConstraint(a1,atoms[nextToNext],false);
			rcs[1] = createRingConstraint(atoms[prev],a2,false);
		} else {
			// Sizes the array for one constraint from a2 to each other neighbour of a1, one from
			// a1 to each other neighbour of a2, and a final slot for the opened bond. For example,
			// a1 with 3 neighbours and a2 with 2 give 2 + 1 + 1 = 4.
			int length = ctab[a1].length-1 + (ctab[a2].length - 1) + 1;
			rcs = new RingConstraint[length];
			length = 0;
			for (int i = 0; i < ctab[a1].length ; i++) {
				int other = ctab[a1][i];
				// -2 skips the partner just disconnected, along with any other entry already
				// marked as disconnected.
				if(other == -2){continue;}
				rcs[length++] = createRingConstraint(a2,other,false);
			}
			for (int i = 0; i < ctab[a2].length ; i++) {
				int other = ctab[a2][i];
				if(other == -2){continue;}
				rcs[length++] = createRingConstraint(a1,other,false);
			}
		}
		// The last slot always holds the a2–a1 distance of the removed bond, so the opened ring is
		// pulled back to its closure length.
		rcs[rcs.length-1] = createRingConstraint(a2,a1,true);
		return rcs;
	}

	// marks a2 as disconnected (-2) in the ctab row of a1, returns its former position or -1
    private int disconnectCtab(int a1, int a2, int[][] ctab) {
        int [] ct = ctab[a1];
        for (int i = 0; i < ct.length; i++) {
            if(ct[i] == a2){ct[i] = -2; return i;}
        }
        return -1;
    }

	public int [] getAtoms() {return atoms;}

	public int getRingID() {
		return ringID;
	}

}
