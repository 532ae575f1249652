package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.IntVector;
import beldetia.util.MolHandler;
import beldetia.util.RingClassifier;

public class StructureSearch extends Search {


	private int initMode = 1;

	protected int matomLength = -1;
	protected boolean[] map;
	protected int[] idx;

	
	boolean hasQueryProperty = false;
	private boolean queryPropertiesInitialized = false;

	MolAtom[] atoms;
	int atomsLength = -1;
	int[] atomIdxInAtomsArray;
	/**
	 * Index of each atom in the matom array, -1 if it has none.
	 */
	protected int[] idxAtomInMatomArray;
	protected int idxAtomInMatomArrayLength = -1;

	int[] abonds;
	int[] bondidx;
	int[] bto;
	int[] hcount;
	protected int hcountLength = -1;

	int[] connection;
	private int connectionLength = -1;
	int[] explConnection;
	private int explConnectionLength = -1;
	int[] valence;
	private int valenceLength = -1;
	int[] hydrogen;
	private int hydrogenLength = -1;
	private int[] hydrogenGreaterRelation;
	int[] implH;
	private int implHLength = -1;
	int[] ringCount;
	private int ringCountLength = -1;
	int[] smallestRingSize;
	private int smallestRingSizeLength = -1;
	private int[] substCount;
	private int substCountLength = -1;
	int[] ringBondCount;
	private int ringBondCountLength = -1;
	private boolean hasUnSaturatedFlag = false;
	

	protected int strAtoms = 0;
	int qryAtoms = 0;

	
	
	protected StructureSearch sub;
	int depth;

	protected boolean _IAmTheQuery = false;

	private boolean foundZeroLineInMap = false;

	/**
	 *  The molecule handled by this instance (query or target)
	 */
	protected Molecule molecule;

	private boolean isPerfectSearch = false;

	public SimpleNode[] smartsAtomTrees = null;
	InitializationIndicator targetInit = new InitializationIndicator();
	RingClassifier targetRingClassifier = null;

	int[] bondTopology = null;
	public SimpleNode[] smartsBondTrees = null;

	private int[] componentLevelGrouping = null;
	private int componentLevelGroupingLength = -1;

	boolean needToRepeatChiralCheck = false;

	private Molecule origQuery;

	/**
	 *  REARRANGED to ORIGINAL atom map of query molecule
	 */
	private int[] queryRearrangedToOrig;
	/**
	 *  ORIGINAL to REARRANGED atom map of query molecule
	 */
	private int[] queryOrigToRearranged;

	protected volatile boolean stopping = false;


	private int[] lPCount;
	private boolean hasLP;
	private IntVector lpIndices;

	/**
	 * Fills per-atom constraint arrays indexed by matom position k. On the query side -1 means "no
	 * constraint". On the target side only the properties flagged in targetInit or allocated by
	 * the query instance (sub) are computed. Cached lengths are reset first, so arrays are
	 * refilled on every call.
	 */
	private void initQueryProperties() throws beldetia.sss.search.SearchException {
		// reseting cached array lengths
		connectionLength = -1;
		valenceLength = -1;
		hydrogenLength = -1;
		ringCountLength = -1;
		smallestRingSizeLength = -1;
		implHLength = -1;
		explConnectionLength = -1;
		substCountLength = -1;
		ringBondCountLength = -1;
		hasUnSaturatedFlag = false;

		if (_IAmTheQuery || searchOptions.isExactQueryAtomMatching()) {
			hasQueryProperty = false;
			for (int k = 0, i = 0; i < atomsLength; i++) {
				MolAtom atom = atoms[i];
				if (-1 != idxAtomInMatomArray[i]) {
					if (smartsAtomTrees != null && smartsAtomTrees[i] != null) {
						hasQueryProperty = true;
					}
					// H search is carried out by ligand count if implicit
					if ((initMode != 0) || (atom.getAtno() != 1)) {
						int value;

						value = atom.getQPropAsInt("X");
						if (value != -1) {
							// Arrays are allocated lazily, on the first atom that carries the
							// property.
							if (connectionLength < matomLength) {
								connection = ArrayTools.initArrayAndFill(connection, matomLength, -1);
								connectionLength = matomLength;
							}
							this.targetInit.isConnectionNeeded = true;
							hasQueryProperty = true;
							connection[k] = value;
						}

						value = atom.getValenceProp();
						if (value != -1) {
							if (valenceLength < matomLength) {
								valence = ArrayTools.initArrayAndFill(valence, matomLength, -1);
								valenceLength = matomLength;
							}
							this.targetInit.isValenceNeeded = true;
							hasQueryProperty = true;
							valence[k] = value;
						}

						value = atom.getQPropAsInt("H");
						if (value != -1) {
							if (hydrogenLength < matomLength) {
								hydrogen = ArrayTools.initArrayAndFill(hydrogen, matomLength, -1);
								hydrogenGreaterRelation = ArrayTools.initArrayAndFill(hydrogenGreaterRelation, matomLength, -1);
								hydrogenLength = matomLength;
							}
							this.targetInit.isHydrogenCountNeeded = true;
							hasQueryProperty = true;
							hydrogen[k] = value;
							// Exact H match applies in mode 1, or in mode 0 for Daylight input.
							// Otherwise H0 stays exact, and any other count means "more than",
							// with explicit H neighbours added, e.g. H1 plus 2 explicit H gives 3
							// with '>'.
							if (searchOptions.getHCountMatching() == 1
									|| searchOptions.getHCountMatching() == 0 && MolHandler.isDaylightFormat(molecule.getInputFormat())) {
								hydrogenGreaterRelation[k] = 61; // '=' relation
							} else { // other matching modes, or 0 for non-Daylight formats
								if (hydrogen[k] == 0) {
									hydrogenGreaterRelation[k] = 61; // '=' relation
								} else {
									hydrogenGreaterRelation[k] = 62; // '>' relation
								}
								hydrogen[k] += atoms[atomIdxInAtomsArray[k]].getExplicitHcount();
							}
						}

						value = atom.getQPropAsInt("h");
						if (value != -1) {
							if (implHLength < matomLength) {
								implH = ArrayTools.initArrayAndFill(implH, matomLength, -1);
								implHLength = matomLength;
							}
							hasQueryProperty = true;
							implH[k] = value;
						}

						value = atom.getQPropAsInt("D");
						if (value != -1) {
							if (explConnectionLength < matomLength) {
								explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, -1);
								explConnectionLength = matomLength;
							}
							hasQueryProperty = true;
							explConnection[k] = value;
						}

						value = atom.getQPropAsInt("R");
						if (value != -1) {
							if (ringCountLength < matomLength) {
								ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
								ringCountLength = matomLength;
							}
							hasQueryProperty = true;
							// R0 and the 256 value only need ring membership. Any other R needs
							// actual ring counts.
							if (value == 256 || value == 0) {
								this.targetInit.isRingMembershipNeeded = true;
							} else {
								this.targetInit.isRingCountNeeded = true;
							}
							ringCount[k] = value;
						}

						value = atom.getQPropAsInt("r");
						if (value != -1) {
							// An "r" of 256 is stored in ringCount, not smallestRingSize.
							if (value == 256) {
								this.targetInit.isRingMembershipNeeded = true;
								if (ringCountLength < matomLength) {
									ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
									ringCountLength = matomLength;
								}
								hasQueryProperty = true;
								ringCount[k] = value;
							} else { // we have r size query
								if (smallestRingSizeLength < matomLength) {
									smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, -1);
									smallestRingSizeLength = matomLength;
								}
								this.targetInit.isRingSizeNeeded = true;
								hasQueryProperty = true;
								smallestRingSize[k] = value;
							}
						}
						
						value = atom.getQPropAsInt ("c");
                      		                  	if (value != -1){
						    if (componentLevelGroupingLength < matomLength){
							    componentLevelGrouping = ArrayTools.initArrayAndFill (componentLevelGrouping, matomLength, -1);
							    componentLevelGroupingLength = matomLength;
							}
						    hasQueryProperty = true;
						    targetInit.isComponentNumberNeeded = true;
						    componentLevelGrouping[k] = value;
						}			

						value = atom.getQPropAsInt("s");
						if (value != -1) {
							if (substCountLength < matomLength) {
								substCount = ArrayTools.initArrayAndFill(substCount, matomLength, -1);
								substCountLength = matomLength;
							}
							hasQueryProperty = true;
							
							// A "s" value above 6 is capped at 6. The value -2 (!H) is encoded
							// from the query itself, e.g. 3 non-H neighbours, one of which can
							// also match H, no attach: 1000000 + 3*1000 + 1 = 1003001.
							if (value > 6) {
								value = 6;
							} else if (value == -2){ // solve !H
								// encoded as 1000000 + 1000 * (number of forced non-H bonds)
								// + (number of forced non-H bonds that could match to H too)
								
								int qSubst = 0;
								int qCanBeH = 0;
								for	(int j = 0; j < abonds[k]; j++){
									int n = bto[bondidx[k] + j];
									if (!isPlainH(n)){
										qSubst++;
										if (canMatchToH(n, true)){
											qCanBeH++;
										}
									}	
								}
								
								// Attach 1 or 2 adds one forced substituent and attach 3 adds two.
								int att = atom.getAttach();
								switch (att) {
								case 1://x
								qSubst++;
								break;
								case 2://xx
								qSubst++;
								break;
								case 3://xxx
								qSubst+=2;
								break;
								}
								value = 1000000 + 1000 * qSubst + qCanBeH;
							}
							substCount[k] = value;
						}


						value = atom.getQPropAsInt("rb");
						if (value != -1) {
							if (ringBondCountLength < matomLength) {
								ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, -1);
								ringBondCountLength = matomLength;
							}
							hasQueryProperty = true;
							targetInit.isRingMembershipNeeded = true;
							// A -2 "rb" is encoded as 1000 plus the query atom's own ring bonds,
							// e.g. two ring bonds give 1002. Other values are capped at 4.
							if (value == -2) {
								value = 1000; // offset marking the count taken from the query itself
								BondClassifier qbc = new BondClassifier();
								qbc.classify(molecule);
								int atomiInMol = molecule.indexOf(atom);
								int[] ctabForAtom = molecule.getCtab()[atomiInMol];
								for (int j = 0; j < ctabForAtom.length; j++) {
									int n = ctabForAtom[j];
									MolBond bond = atom.getBond(j);
									// Masks the bond's topology bits. Such a bond counts as a ring
									// bond when the flag equals 1024, even if the classifier finds
									// no ring.
									int top = bond.getFlags() & 0xc00;
									// ring bond, or bond whose topology flag is 1024
									if (qbc.isRingBond(atomiInMol, n) || top == 1024) {
										value++;
									}
								}
							} else if (value > 4) { // 4 means 4 and 4+
								value = 4;
							}
							ringBondCount[k] = value;
						}
						
						value = atom.getQPropAsInt ("u");
						if (value != -1) {
							hasUnSaturatedFlag = true;
							hasQueryProperty = true;
						}


						k++;
					}
					
				}
			}
			// Bond topology or SMARTS bond trees also count as query properties.
			if (bondTopology == null && smartsBondTrees == null) {
				
			} else {
				hasQueryProperty = true;
			}
			
			
			if (hasLP){
			    initLPQuery();    
			}
			
			
		} else {
			// get the target properties
			
			
			if (! sub.hasQueryProperty){ // query doesn't have props, so the target needs none
			    return;  
			}
				
				
			if (this.targetInit.isConnectionNeeded) {
				connection = ArrayTools.initArray(connection, matomLength);
				connectionLength = matomLength;
			}
			if (this.targetInit.isValenceNeeded) {
				valence = ArrayTools.initArray(valence, matomLength);
				valenceLength = matomLength;
			}
			if (this.targetInit.isHydrogenCountNeeded) {
				hcount = ArrayTools.initArray(hcount, matomLength);
				hcountLength = matomLength;
			}

			if (this.targetInit.isRingCountNeeded) {
				// Counts start at 0 because the ring loop below increments them.
				ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, 0);
				ringCountLength = matomLength;
			}

			if (this.targetInit.isRingSizeNeeded) {
				smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, 0);
				smallestRingSizeLength = matomLength;
			}
			
			// Target arrays are allocated only when the query allocated its own, i.e. its length
			// is not -1.
			if (sub.substCountLength != -1) {
				substCount = ArrayTools.initArrayAndFill(substCount, matomLength, 0);
				substCountLength = matomLength;
			}
			
			
			if ((sub.ringBondCountLength != -1) ||  this.targetInit.isRingBondCountNeeded ) {
				ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, 0);
				ringBondCountLength = matomLength;
			}


			int[][] rings;
			// SSSR is computed only when ring counts or sizes are needed.
			if (this.targetInit.isRingCountNeeded || this.targetInit.isRingSizeNeeded) {
				rings = molecule.getSSSR();
			} else {
				rings = null;
			}
			
			
			
			
			if (this.targetInit.isComponentNumberNeeded){
			    componentLevelGrouping = ArrayTools.initArrayAndFill (componentLevelGrouping, matomLength, -1);
			    componentLevelGroupingLength = matomLength;
			    int[] fragIds = molecule.getFragIds ();
     		    for (int l = 0; l < componentLevelGroupingLength; l++){
     		        // An implicit-H position takes the fragment id of its first bonded neighbour.
     		        // That neighbour must itself have an atom.
     		        if (atomIdxInAtomsArray[l] == -1){ // atom is implH or implH is counted for it
     		            int nextAtom = bto[bondidx[l]]; // the neighbour of the implH ...
     		            if (atomIdxInAtomsArray[nextAtom] == -1){ // if that is implH of itself, then exception
     					    throw new beldetia.sss.search.SearchException("Error at CLG.");
     		            }
     		            componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[nextAtom]];
     		        } else {
     		            componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[l]];
     		        }
     		    }
			}

			

			if (this.targetInit.isRingMembershipNeeded) {
				targetRingClassifier = getTargetRingClassifier();
				targetRingClassifier.classify(molecule);
			}
			
			if (sub.hasLP){
			    initLPTarget();    
			}

			for (int k = 0, i = 0; i < atomsLength; i++) {
				MolAtom atom = atoms[i];
				if (-1 != idxAtomInMatomArray[i]) {
					if (initMode != 0 || atom.getAtno() != 1) {

						if (this.targetInit.isConnectionNeeded) {
							connection[k] = atom.getEdgeCount() + atom.getImplicitHcount();
						}

						if (this.targetInit.isValenceNeeded) {
							valence[k] = atom.getValence();
						}


						if (this.targetInit.isHydrogenCountNeeded) {
							hcount[k] = atom.getImplicitHcount() + atom.getExplicitHcount();
						}


						if (rings != null) {
							for (int l = 0; l < rings.length; l++) {
								for (int m = 0; m < rings[l].length; m++) {
									// Atom i is compared with SSSR indices, valid because atoms[i]
									// is molecule atom i. The break counts each ring once per
									// atom.
									if (rings[l][m] == i) {
										if (this.targetInit.isRingCountNeeded) {
											ringCount[k]++;
										}
										if (this.targetInit.isRingSizeNeeded) {
											// Only the first SSSR ring containing the atom sets
											// the size. Later rings don't overwrite it.
											if (smallestRingSize[k] == 0) {
												smallestRingSize[k] = rings[l].length;
											}
										}
										break;
									}
								}
							}
						}


						if (substCountLength > 0) {
							substCount[k] = 0;
							int atomiInMol = molecule.indexOf(atom);
							int[] ctabForAtom = molecule.getCtab()[atomiInMol];
							for (int l = 0; l < ctabForAtom.length; l++) {
								MolAtom nAtom = molecule.getAtom(ctabForAtom[l]);
								// Substituents are non-hydrogen neighbours or isotope-labelled
								// hydrogens (nonzero mass number).
								if ((nAtom.getAtno() != 1) || (nAtom.getMassno() != 0)) {
									substCount[k]++;
								}
							}
						}
						
						
						
						
						if ((ringBondCountLength > 0)) {
							ringBondCount[k] = 0; 
							int bondCount = atom.getEdgeCount();
							for (int l = 0; l < bondCount; l++) {
								int atomidx = molecule.indexOf(atom);
								int neighidx = molecule.indexOf(atom.getLigand(l));
								// targetRingClassifier is set above only when ring membership is
								// needed.
								if (targetRingClassifier.isRingBond(atomidx, neighidx)) {
									ringBondCount[k]++;
								}
							}
						}
						
						
						
						
						

						k++;
					}
					
				}
			}
			
			// In mode 2, matom positions beyond the real atoms get connection and valence 1.
			if (initMode == 2) {
				for (int i = atomsLength; i < matomLength; i++) {

					if (this.targetInit.isConnectionNeeded) {
						connection[i] = 1;
					}
					if (this.targetInit.isValenceNeeded) {
						valence[i] = 1;
					}
				}
			}

		}
		queryPropertiesInitialized = true;
	}
	

    protected RingClassifier getTargetRingClassifier () {
        return new BondClassifier ();
    }
    
    /**
     * Each lone-pair atom adds 1 to the count of each neighbour that has a matom position. An
     * isolated lone pair only prints a warning.
     */
    private void initLPQuery(){
	    	hasQueryProperty = true;
	    	lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);
	    	
	        for (int l = 0; l<lpIndices.size(); l++){
	            int i1 = lpIndices.elementAt(l);
	            MolAtom atom = atoms[i1];
	            
	            int edgeCount = atom.getEdgeCount();
	            if (edgeCount == 0){    
	                System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
	            }
	            for (int i = 0; i<edgeCount; i++){
	                int nIndex = molecule.indexOf(atom.getLigand(i));
	                int nIndInMatom = idxAtomInMatomArray[nIndex];
	                if (nIndInMatom != -1){
	                    lPCount[nIndInMatom]++;
	                }
	            }
	        }
    }
    
    
    /**
     * Starts from the molecule's own lone-pair count per atom, then adds explicit lone-pair atoms
     * as in the query case.
     */
    private void initLPTarget(){
		lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);
        
		for (int i = 0; i<matomLength; i++){
            int atomIdx = atomIdxInAtomsArray[i];
            if (atomIdx>=0){
                lPCount[i] = molecule.getLonePairCount(atomIdx);
            }
        }
        
        if (lpIndices!=null){ // molecule has lone pair atoms
        	
            for (int l = 0; l<lpIndices.size(); l++){
                int i1 = lpIndices.elementAt(l);
                MolAtom atom = atoms[i1];
                
                int edgeCount = atom.getEdgeCount();
                if (edgeCount == 0){    
                    System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
                }
                for (int i = 0; i<edgeCount; i++){
                    int nIndex = molecule.indexOf(atom.getLigand(i));
                    int nIndInMatom = idxAtomInMatomArray[nIndex];
                    if (nIndInMatom != -1){
                        lPCount[nIndInMatom]++;
                    }
                }
            }
        }
    }
	
	
	
	private void initAtoms() throws beldetia.sss.search.SearchException {	        
	        
	    // The query is rearranged at most once (origQuery null) and not when the query order must
	    // be kept.
	    if (! _IAmTheQuery || origQuery != null || searchOptions.isKeepQueryOrder()) {
	    } else {
	    	
	    	AtomRearranger ar = new AtomRearranger(molecule);
	    	origQuery = molecule;
	    	
	    	Molecule mol = ar.getRearrangedMolecule();
	    	// Same molecule returned: nothing was rearranged, so the maps are cleared and
	    	// origQuery dropped.
	    	if (mol == molecule) {
	    		origQuery = null;
	    		queryRearrangedToOrig = null;
	    		queryOrigToRearranged = null;
	    	} else {
	    		molecule = mol;
	    		queryRearrangedToOrig = ar.getNewToOld();
	    		queryOrigToRearranged = ar.getOldToNew();
	    	}
	    	
	    }
	    
		int ac = molecule.getAtomCount();
		// The atoms array is reused when large enough. Its tail is nulled so stale atoms are not
		// kept.
		if (atomsLength == -1 || atoms.length < ac) {
			atoms = new MolAtom[ac];
		}
		atomsLength = ac;
		for (int i = 0; i < ac; i++) {
			atoms[i] = molecule.getAtom(i);
		}
		for (int j = ac; j < atoms.length; j++) {
			atoms[j] = null;
		}
		// prepare and analyse the SMARTS trees of the query atoms
		if (_IAmTheQuery && ! searchOptions.isExactQueryAtomMatching()) {
			try {
                SmartsAtomMatcher.prepareSMARTSTrees(this);
                SmartsAtomMatcher.analyseTrees(this, targetInit);
			} catch (ParseException e1) {
				throw new beldetia.sss.search.SearchException(e1);
			}
		}
	}

	/**
	 * A negative value keeps the buffer's content and only pads it to length.
	 */
	private void fillWithSpaces(StringBuffer sb, int value, int length) {
		if (value < 0) {
		} else {
			sb.setLength(0);
			sb.append(value);
		}
		while (sb.length() < length) {
			sb.append(" ");
		}
	}

	private void printMap() {
		int itemLength = 3;
		StringBuffer sb = new StringBuffer(itemLength + 3);

		System.err.println("");

		sb.setLength(0);
		fillWithSpaces(sb, -1, itemLength);
		System.err.println("  " + sb + " Target atoms");

		System.err.print("  " + sb + " [ ");
		int i, j;
		for (i = 0; i < strAtoms; i++) {
			fillWithSpaces(sb, i, itemLength);
			System.err.print(sb + " ");
		}
		System.err.println("]");
		System.err.println("Query atoms");

		int k = 0;
		for (i = 0; i < qryAtoms; i++) {
			fillWithSpaces(sb, i, itemLength);
			System.err.print("  " + sb + " [ ");
			for (j = 0; j < strAtoms; j++) {
				// Map rows are query atoms and columns target atoms. In a perfect search the
				// diagonal cell is shown in parentheses.
				sb.setCharAt(0, (map[k] ? 'T' : '.'));
				sb.setLength(1);
				if (isPerfectSearch) {
					if (i == j) {
						sb.append(')');
						sb.insert(0, '(');
					} else {
						sb.insert(0, ' ');
					}
				}
				fillWithSpaces(sb, -1, itemLength);
				System.err.print(sb + " ");
				k++;
			}
			System.err.println("]");
		}

		System.err.println("");
		System.err.println("depth = " + depth);

		System.err.print("idx = [");
		for (int l = 0; l < depth; l++) {
			System.err.print(idx[l] + " ");
		}
		System.err.println("]");
	}

	private void initMaps() throws beldetia.sss.search.SearchException {
		boolean c;

		idx = ArrayTools.initArray(idx, qryAtoms);

		// Allocating the map
		int mapLength = qryAtoms * strAtoms;
		map = ArrayTools.initArray(map, mapLength);

		needToRepeatChiralCheck = false;

		for (int i = 0; i < mapLength; i++) {
			map[i] = true;
		}
		for (int i = 0; i < preMatchLength; i++) {			
			int tAtom = preMatchTargetAtoms[i];
			int qAtom = preMatchQueryAtoms[i];

			// Pre-match pairs out of range are ignored. The query index is converted from original
			// to rearranged order before the matom lookup.
			if (qAtom < sub.idxAtomInMatomArrayLength && qAtom >= 0 && tAtom < idxAtomInMatomArrayLength && tAtom >= 0) {
				if (sub.origQuery != null) {
					qAtom = sub.queryOrigToRearranged[qAtom];
				}
				qAtom = sub.idxAtomInMatomArray[qAtom];
				tAtom = idxAtomInMatomArray[tAtom];
				if (-1 == qAtom || -1 == tAtom) {
					continue;
				} else {
					clearRowColumn(qAtom, tAtom);					
				}
			}
		}

		for (int k = 0, i = 0; i < qryAtoms; i++) {
			idx[i] = 0;
			foundZeroLineInMap = true;
			if (stopping) {
				return;
			}
			for (int j = 0; j < strAtoms; j++, k++) {
				if (map[k]) {
					// Hydrogens are compared only when the atoms already match.
					map[k] = compareAtoms(i, j);
				}
				if (map[k]) {
					map[k] = compareHydrogens(i, j);
				}
				if (map[k]) {
					foundZeroLineInMap = false;
				}
			}
			// A query atom with no candidate means no match. The method returns before refining
			// and before pushMap.
			if (foundZeroLineInMap) {
				if (searchOptions.verbose) {
					System.err.println("Found zero line during filling. Exiting..");
					printMap();
				}
				return;
			}
		}

		if (searchOptions.verbose) {
			System.err.println("Query:" + getQueryAsString());
			System.err.println("Target:" + getTargetAsString());
			System.err.println("");
			System.err.println("Compared atoms:");
			printMap();
		}

		// Refining repeats until refine reports no further change.
		do {

			c = refine();
		} while (c);

		if (searchOptions.verbose) {
			System.err.println("Refined:");
			printMap();
		}
		// Checked again, since the map may have changed during refining.
		if (foundZeroLineInMap) {
			if (searchOptions.verbose) {
				System.err.println("Found zero line during refining. Exiting..");
			}
			return;
		}
		initHomology();
		initMapStack();

		if (searchOptions.verbose) {
			System.err.println("After HomologyInit:");
			printMap();
		}
		pushMap();
	}

}
