/*
 * Finds stored library fragments in a molecule and maps them onto its atoms. A constructor clones
 * the molecule and loads the fragment library into a static FragmentMine that all instances share,
 * but only when none is loaded yet. findFragments searches single atoms with more than four
 * neighbours and every SSSR ring, optionally adding unknown ones to the library, and groups the
 * hits by matched library fragment. It then records, for each atom, which targets and match
 * positions cover it. retrieveFragments calls findFragments if it has not yet run, reorders each
 * 3D fragment's conformer coordinates, and extends each match list to neighbouring atoms outside
 * the matched set.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.build.FragmentMine.SearchTarget;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

public class FragmentDistributor {
		
	/* Fragment library locations under the user's BeldeTia directory */

	String CXLib=getBeldetiaLib();
	public final String fragmentPath = CXLib+File.separator+"fragments";
	String centerPath = CXLib+File.separator+"fragments"+File.separator+"centers";
	String ringPath = CXLib+File.separator+"fragments"+File.separator+"rings";
	String chainPath = CXLib+File.separator+"fragments"+File.separator+"chains";

	/**
	 * Holds one SearchTarget per distinct library fragment matched, each collecting every match
	 * list for it in matchVec; it stays null until findFragments runs, which retrieveFragments
	 * checks.
	 */
	public Vector targetVec = null;
	/**
	 * Indexed by molecule atom; each entry holds int pairs {index into targetVec, position in that
	 * match list} for every match covering the atom.
	 */
	Vector[] fragIndexVec=null;
	/**
	 * Per molecule atom, bit n is set when target n of targetVec covers that atom.
	 */
	BitSet[] atomInFrag=null;

	Vector retVec = null;

    /**
     * Static, so the library is read from disk only while it is still null and is then shared by
     * every instance, including any fragments added while collecting.
     */
    public static FragmentMine fragmentMine = null;
    
    public Molecule m = null;
    public myMolecule myM = null;
    
    /**
     * Taken from the clone m, so these per-atom neighbour lists use the same atom indices as the
     * match lists.
     */
    public int [][] cTab = null, bTab = null;
    	
	long lastTime;
	
	boolean molDump = false;
	boolean collectFragments = false;
	
	/* Init, constructor */
	
	public FragmentDistributor(Molecule mol) {
		init(mol);
    }
	
	public FragmentDistributor(Molecule mol, boolean store) {
		collectFragments = store;
		init(mol);
    }
		
	public FragmentDistributor(myMolecule myMol) {
		myM = myMol;
		init(myM.getOriginalMolCopy());
    }
		
	public FragmentDistributor(myMolecule myMol, boolean store) {
		collectFragments = store;
		myM = myMol;
		init(myM.getOriginalMolCopy());
    }
		
	/**
	 * Works on a clone of the given molecule; doInit only decides whether to print the load time.
	 */
	void init(Molecule mol) {
		lastTime = System.currentTimeMillis();

		boolean doInit = false;
		    	
		m=mol.cloneMolecule();
		
		cTab = m.getCtab();
		bTab = m.getBtab();
		
		if(fragmentMine==null) {
			doInit = true;
			
			System.err.println("Common fragments read in Distributor initialization from "+fragmentPath);

			fragmentMine = new FragmentMine(fragmentPath);
			
			System.err.println("Total number of fragments is:"+fragmentMine.fragVec.size());
		}		
		if (doInit) {
			System.err.println("FragmentDistributor initialization done in "+(System.currentTimeMillis()-lastTime)+" ms.");
		}
	}

	/**
	 * Targets are grouped by identity of their matched fragment (==), not by equality, so two hits
	 * on the same library fragment share one entry; a new target starts its own matchVec holding
	 * its own list.
	 */
	void addToTarget(FragmentMine.SearchTarget sTarget) {
		boolean found = false;
        SearchTarget target;
		for(int i=0;i<targetVec.size();i++) {
			target=(SearchTarget )targetVec.elementAt(i);
			if(target.match == sTarget.match) {
				target.matchVec.addElement(sTarget.matchList);
				found = true;
			}
		}
		if(!found) {
			sTarget.matchVec = new Vector();
			sTarget.matchVec.addElement(sTarget.matchList);
			targetVec.addElement(sTarget);
		}
	}
			
    /**
     * Negative entries mark fragment atoms with no molecule counterpart and are skipped; e.g.
     * match list {5,-1,2} for target 3 adds {3,0} to atom 5 and {3,2} to atom 2, and sets bit 3 on
     * both.
     */
    void fillAtomFlags(int index, SearchTarget target) {
		int [] fragInd;
		int [] matchList;
		int iAtom;
        for (int iT = 0; iT < target.matchVec.size(); iT++) {
            matchList = (int[]) target.matchVec.elementAt(iT);
            for(int i=0;i<matchList.length;i++) {
				iAtom = matchList[i];
                if (iAtom>=0) {
					fragInd = new int [2];
					fragInd[0] = index;
					fragInd[1] = i;
					fragIndexVec[iAtom].addElement(fragInd);
					atomInFrag[iAtom].set(index);
                }
            }
        }
    }

		
	public void findFragments() {
		System.err.println("Enter findFragments.");
				
		SearchTarget target;
		
		lastTime = System.currentTimeMillis();
	
		// Per-atom tables are rebuilt on each call, sized from the clone's atom count.
		targetVec = new Vector();
		fragIndexVec = new Vector[m.getAtomCount()];
		atomInFrag = new BitSet[m.getAtomCount()];
		for(int i=0;i<m.getAtomCount();i++) {
			fragIndexVec[i] = new Vector();
			atomInFrag[i] = new BitSet();
        }

		for (int i = 0; i < m.getAtomCount(); i++) {
			// Only atoms with more than four neighbours are searched as single-atom centres, and a
			// centre hit is kept only if its library fragment is 3D.
			if (cTab[i].length > 4) {
				target = fragmentMine.findFragment(m, new int[]{i});
				if (target != null && target.match.mol.getDim() == 3) {
					addToTarget(target);
				}
				else if (collectFragments && target == null) {
                    // With collecting on, an unknown centre is added to the library and searched
                    // again so the new entry yields a SearchTarget.
                    fragmentMine.addFragment(m, new int[]{i});
                    target = fragmentMine.findFragment(m, new int[]{i});
                    if (target==null) {
                            System.err.println("FragmentMine (center) error.");
                    }
                    else if (target.match.mol.getDim() == 3) {
						addToTarget(target);
					}
				}
			}
		}
					
		System.err.println("Geting SSSR.");
		int[][] rSSSR = m.getSSSR();
        for (int i = 0; i < rSSSR.length; i++) {
			target = fragmentMine.findFragment(m, rSSSR[i]);
			// Rings are added to the library only when they have fewer than 8 atoms; unlike
			// centres, ring hits are kept whatever their dimension.
			if (collectFragments && target == null && rSSSR[i].length < 8) {
				if (fragmentMine.addFragment(m, rSSSR[i])) {
					target=fragmentMine.findFragment(m, rSSSR[i]);
				}
				else {
					System.err.println("FragmentMine consistency error.");
				}
				if (target==null) {
						System.err.println("FragmentMine (ring) error.");
				}
            }
		    if (target != null) {
				if (molDump) {
					ErrPrint.errPrint("Next fragment:", target.match.mol);
					ErrPrint.errPrintAtomList("SSSR:", rSSSR[i]);
					ErrPrint.errPrintAtomList("matchList:", target.matchList);
                }
				addToTarget(target);
		    }
        }

        // Runs after all grouping so each index i is the target's final position in targetVec.
        for (int i = 0; i < targetVec.size(); i++) {
			fillAtomFlags(i,(SearchTarget )targetVec.elementAt(i));
        }

		System.err.println("FragmentDistributor.FindFragments done in "+(System.currentTimeMillis()-lastTime)+" ms.");
	}
	
	public Vector retrieveFragments() {
		Molecule mol;
		Molecule frag;
		SearchTarget sTarget;
		int[][] molCTab;
		int[][] fragCTab;
		int[] atomList;
		int[] commonList;
		int[] anchorList;
		int [] molList;
		int [] fragList;
		int [] atomL;
		BitSet fragCommon;
		BitSet molCommon;
		double[][][] c0;
		double[][][] coords;
		int fI,mI;
		ConformersDescriptor cD;
		int commonCount;
		int anchorCount;

		if (retVec!=null) return retVec;

		// findFragments runs lazily here, so callers need not call it first.
		if (targetVec==null) findFragments();

		lastTime = System.currentTimeMillis();
		
		mol = m;

		if (molDump) ErrPrint.errPrint("Original molecule:",mol);

		molCTab = cTab;
			
		retVec = new Vector();
		
		for (int i = 0; i < targetVec.size(); i++) {
			sTarget = (SearchTarget)targetVec.elementAt(i);
			
			frag = sTarget.match.mol;
			
			if (molDump) ErrPrint.errPrint("Fragment #" + i + ":", frag);
			
			// Only 3D fragments are expanded; they are expected to carry the conformer descriptor
			// read below.
			if (frag.getDim() == 3) {
				cD = (ConformersDescriptor)frag.properties().get("Clean3DConformersDescriptor");
				// swap position ConfId and Atom: 
				c0=cD.getCoords();
				// Source coordinates are [conformer][atom][xyz]; the copy is
				// [atom][conformer][xyz], so 4 conformers of a 10-atom fragment turn a 4x10x3
				// array into 10x4x3.
				coords = new double[c0[0].length][c0.length][3];
				for(int ii=0;ii<c0[0].length;ii++) { //atoms
					for(int j=0;j<c0.length;j++) { //conformers
						for(int k=0;k<3;k++) { //coordinates
	                        
							coords[ii][j][k]=c0[j][ii][k];
						}
					}
				}
				fragCTab = frag.getCtab();
				for (int j = 0; j < sTarget.matchVec.size(); j++) {
					atomL = (int []) sTarget.matchVec.elementAt(j);
					// The clone receives the newly paired atoms while the list stored in matchVec
					// keeps its original entries, and the outer loop below walks atomL, so only
					// originally matched atoms are expanded.
					atomList = atomL.clone();
					// Matched positions count as common and the rest as anchor slots; e.g.
					// {3,-1,7} gives commonList {3,7}, anchorCount 1, fragCommon bits 0 and 2,
					// molCommon bits 3 and 7.
					commonCount = 0;
					for(int k=0;k<atomList.length;k++) {
						if (atomList[k] >= 0) commonCount++;
					}
					commonList = new int[commonCount];
					anchorCount = atomList.length-commonCount;
					anchorList = new int [anchorCount];
					fragCommon = new BitSet(frag.getAtomCount());
					molCommon = new BitSet(mol.getAtomCount());
					commonCount = 0;
					for(int k=0;k<atomList.length;k++) {
						if (atomList[k] >= 0) {
							commonList[commonCount] = atomList[k];
							fragCommon.set(k);
							molCommon.set(atomList[k]);
                            commonCount++;
						}
					}
					anchorCount = 0;
					for(int k=0;k<atomL.length;k++) {
						if (atomL[k] >= 0) {
							molList = molCTab[atomList[k]];
							fragList = fragCTab[k];
							mI=0;
							fI=0;
							// pair up the neighbours that are not yet matched in molecule and fragment
							while(mI < molList.length && fI < fragList.length) {
								while(mI < molList.length && molCommon.get(molList[mI])){
									if (molCommon.get(molList[mI])) mI++;
								}
								while(fI < fragList.length && fragCommon.get(fragList[fI])){
									if (fragCommon.get(fragList[fI])) fI++;
								}
								if(fI < fragList.length && mI < molList.length) {
									int fAt = fragList[fI];
									int mAt = molList[mI];
									fragCommon.set(fAt);
									molCommon.set(mAt);
									atomList[fAt] = mAt;
									anchorList[anchorCount] = mAt;
									anchorCount++;
									fI++;
									mI++;
								}
								else {
									// If one list runs out while the other still has an unmatched
									// neighbour, the atom's degree differs between fragment and
									// molecule; the state is printed and an
									// UnsupportedOperationException ends the retrieval.
									if ((fI >= fragList.length && mI < molList.length && !molCommon.get(molList[mI])) || 
								   		(fI < fragList.length && mI >= molList.length && !fragCommon.get(fragList[fI]))) {
										System.err.println("Error: Fragment/molecule mismatch in FragmentDistributor:");
										System.err.println("fragList: "+fI);
										ErrPrint.errPrintAtomList(fragList);
										System.err.println("molList: "+mI);
										ErrPrint.errPrintAtomList(molList);
										ErrPrint.errPrint("Fragment:",frag);
										ErrPrint.errPrint("Molecule:", mol);
										fI++;
										mI++;
										throw new UnsupportedOperationException("makeTarget");
									}
								}
							}
						}
					}
				}
			}
		}
		System.err.println("FragmentDistributor.retrieveFragments done in "+(System.currentTimeMillis()-lastTime)+" ms.");
		throw new UnsupportedOperationException();
	}

	
    
	/**
	 * Builds the library root from the user.home system property; the fragment, centre, ring and
	 * chain paths in the fields are directories below it.
	 */
	static String getBeldetiaLib() {
		String cxLib;
		String home=System.getProperty("user.home");
		String fsep = File.separator;
		// Unix-style separators use the hidden ".beldetia" directory; other platforms use
		// "beldetia".
		if(fsep.equals("/")) cxLib = home + fsep + ".beldetia" + fsep + "lib";
		else cxLib = home + fsep + "beldetia" + fsep + "lib";
		return cxLib;
	}	
}
