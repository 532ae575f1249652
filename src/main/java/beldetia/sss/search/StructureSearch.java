package beldetia.sss.search;

import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;
import beldetia.util.RingClassifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class StructureSearch extends Search {

    /** fix search mode. Neither explicit nor implicit H atoms are involved. */
    static final int INITMODE_NOHYDROGENS = 0;

    /** fix search mode. Explicit H atoms only are involved. */
    static final int INITMODE_EXPLICIT = 1;

    /** fix search mode. Both explicit and implicit H atoms are involved. */
    static final int INITMODE_ALL = 2;

    /** The mode of this structure search. (Default: explicit) */
    private int initMode = INITMODE_EXPLICIT;

    int[] matom;

    /** actual length of matom */
    protected int matomLength = -1;

    /** query isotope */
    int[] isotope;

    /** actual length of isotope array */
    private int isotopeLength = -1;

    protected boolean[] map;

    /** query map stack */
    private boolean[][] mapStack;

    protected int[] idx;

    /** bond flags changed */
    protected boolean changed;

    /** Flag if a target atom was used-up */
    protected boolean[] usd;

    protected int usdLength = -1;

    /** converts internal atom indexes to original ones. */
    protected int[] ind;

    private int indLength = -1;
    
    /** 
     * True if atom properties having effect to 
     * the initialization have been changed */
    boolean hasQueryProperty = false;

    private boolean initialized = false;

    /** Indicates if the 'queryproperty' block of inizialization was called yet.*/
    private boolean queryPropertiesInitialized = false;
    

    private boolean chiralityInitialized = false;
        
    
    /**
     * flags the presence of an explicit H atom.
     */
    private boolean hasExplicitHydrogen = false;

    /**
     * structural arrays for the molecule
     */
    MolAtom[] atoms;

    int atomsLength = -1;
    int[] atomIdxInAtomsArray;
    int atomIdxInAtomsArrayLength = -1;

    /** position of the atoms in the matom array */
    protected int[] idxAtomInMatomArray; // may be null!
    protected int idxAtomInMatomArrayLength = -1;

    /**
     * Bonds
     */
    int[] abonds;
    int[] bondidx;

    int[] btyp;

    /** actual length of btyp */
    int btypLength = -1;

    int[] bFrom;
    int[] bto;

    /** actual size of bto and bFrom */
    private int btoLength = -1;

    private int maxbonds = 0;

    private int[] lst;
    private int[] lstcnt;
    private int[] lstidx;

    /** atom charges */
    int[] acharge;

    /** describe radical status of the atoms */
    private int[] radical;

    int[] hcount;

    /** actual length of hcount */
    protected int hcountLength = -1;

    /** position of the explicit Hydrogen atoms in query */
    private int[] hidx;

    int[] hydrogens;
    private int hydrogensLength = -1;

    int[] connection;
    private int connectionLength = -1;

    int[] explConnection;
    private int explConnectionLength = -1;

    int[] valence;
    private int valenceLength = -1;

    int[] hydrogen;
    private int hydrogenLength = -1;
    private int[] hydrogenGreaterRelation;

    /** implicit hydrogen */
    int[] implH;
    private int implHLength = -1;

    /** aromaticity */
    int[] aromatic;
    private int aromaticLength = -1;

    /** number of rings per atom */
    int[] ringCount;
    private int ringCountLength = -1;

    /** Size of smallest ring
     */

    int[] smallestRingSize;
    private int smallestRingSizeLength = -1;

    private int[] substCount;
    private int substCountLength = -1;

    int[] ringBondCount;
    private int ringBondCountLength = -1;

    private boolean hasUnSaturatedFlag = false;

    /** atom stereo property for target molecules.
     */
    int[] atomStereo;
    private boolean hasAtomStereo;

    private int[] stereoGroupType ;
    
    private int[] stereoGroupNumber ;
    
    private int[] prevIndexInStereoGroup ;
    
    
    /** atom parity */
    int[] parity;
    
    private int[] gParity = null;
    
    private int parityLength = -1;

    /** queried structure. */
    protected StructureSearch sub;

    /** level of recursion */
    int depth;

    protected int strAtoms = 0;

    int qryAtoms = 0;

    ArrayList hits = null;

    protected int[][] hit2D = null;

    /* convenient storage to minimize allocation activity */
    protected int[] chneib = new int[10];

    /** holds if the structure has double bond stereo configuration */
    boolean hasDoubleBondStereo;

    /** when hits will be stored, should conversion be performed */
    protected boolean isHitArrayNeeded = true;

    private int[] excludedAtoms;

    /** actual length of array excludedAtoms */
    private int excludedAtomsLength = -1;

    protected boolean _IAmTheQuery = false; // true for the searcher holding the query

    
    private boolean foundZeroLineInMap = false;

    /** array of components number for every atom of the target, starts from 0 */
    protected int[] component = null;
        
	protected static final int NOT_MATCHING = -2; 



	protected static final int CTI_COUNT = 4;

    

    protected static final int CTI_INDEX_DB = 0;
    protected static final int CTI_INDEX_A1 = 1;
    protected static final int CTI_INDEX_A2 = 2;
    protected static final int CTI_INDEX_TYPE = 3;

    /** maximal number of neighbours collected at a double bond end */
    private static final int CTI_MAX_NEIB = 10;

    
    protected int ctiRecordsLength = 0;
    protected int[] ctiRecords = null;

    

    protected int[] dBSWaitsFor = null ;

    protected int [] dBSRecord = null;

    private boolean[] isSymmetrical = null;
    
    private boolean hasMultiValent = false;

    private boolean[] multiValentV = null; 

    protected Molecule molecule;

    HashMap recursiveSmartsResults = null;

    /** indicates if the user looks for perfect match. */
    private boolean isPerfectSearch = false;

    private boolean isFastSearch = true;

    private int[] stat_atomTypeCounts = null;

    private int stat_atomTypeCountsLength = 0;

    protected int[] stat_bondTypeCounts = null;

    private boolean isComponentInitialized = false;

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
     * field to ensure the correct mapping in
     * Markush search   
     */
    private int[] queryRearrangedToOrig; 
    private int[] queryOrigToRearranged;
   
    private int[] chiralAtoms ;
    private int[] chiralAtomWaitsFor;
    private int chiralAtomsLenght;

    /** stop flag */
    protected volatile boolean stopping = false;
    
    private int[] lPCount;
    private boolean hasLP;
    private IntVector lpIndices;
    
    protected int[] neib1 = new int[10];
    protected int[] neib2 = new int[10];
    
    boolean exactIsotopeFailed = false;
    
    ArrayList molcomparators = new ArrayList();
    
    ArrayList usedMolComparators = null;
    
    ArrayList maybeUsedMolComparators = new ArrayList();
    
    MolComparator[] userDefinedComparators = null;
    
    boolean areStandardMolComparatorsAdded = false;
   
    
    PolymerMatcher polymerSU = null;

    protected boolean isMarkushSearch = false;
    
    

    private static final int LOWMEM_MODE_AUTO = 0;
    private static final int LOWMEM_MODE_ON = 1;
    private static final int LOWMEM_MODE_OFF = 2;
    private int lowMemMode = LOWMEM_MODE_AUTO;
    private int currLowMemMode = LOWMEM_MODE_OFF ;
    /**
     * 1048576 is 1 << 20.
     */
    private static final long LOWMEM_MODE_LIMIT = 1048576l;

    /* Stereo matching matrix.
     * 
     * Rule: enhStereoMatching[query property][target property]
     *                              none    simple   absolute relative 
     *        query    none           T        T          T      T
     *     property  simple           F        T          F      F
     *               absolute         F        T          T      F 
     *               relative         F        T          T      T      
     */
    
    
    private static final boolean[][] enhStereoMatching =
    {
            {true,true,true,true},     
            {false,true,false,false},
            {false,true,true,false},
            {false,true,true,true}
    };
 
    

    private boolean hasSpecificAtomStereo = false;
    
    /**
     * Bits of the query property storing the queried aromaticity
     * of the current atom.
     */
    public static final int QUERY_AROMATICITY_SHIFT = 5;
    /**
     * 6 << 4 is 96 (binary 1100000): two bits starting at QUERY_AROMATICITY_SHIFT (5).
     */
    private static final int QUERY_AROMATICITY_MASK = 6 << 4;

    protected boolean hasAmbigArom = false;



    public static final Hashtable SPECIAL_PSEUDO_INDEXES;

    /**
     * indexes of the special pseudo atom labels in SPECIAL_PSEUDO_INDEXES
     */
    public static final int PSEUDO_IDX_AH = 0;
    public static final int PSEUDO_IDX_G1 = 1;
    /**
     * These indices must match the token order in the static block: G1 to G18 are 1 to 18, and G14
     * is 14.
     */
    public static final int PSEUDO_IDX_G14 = PSEUDO_IDX_G1 + 13;
    public static final int PSEUDO_IDX_G17 = PSEUDO_IDX_G1 + 16;
    
    /**
     * QH follows G18, giving 19; then M is 20, MH 21, X 22 and XH 23.
     */
    public static final int PSEUDO_IDX_QH = PSEUDO_IDX_G1 + 18;
    public static final int PSEUDO_IDX_M = PSEUDO_IDX_QH + 1;
    public static final int PSEUDO_IDX_MH = PSEUDO_IDX_M + 1;

    public static final int PSEUDO_IDX_X = PSEUDO_IDX_MH + 1;
    public static final int PSEUDO_IDX_XH = PSEUDO_IDX_X + 1;

    private int multiCenterCount = 0;

    static final int UNLABELLED_STEREOCENTER_AND_GROUP_LABEL = -2;

    /**
     * @return the special pseudo index of the given label, or -1 if it is not special
     */
    protected int getSpecialPseudoIndex(String key) {
        // Labels not in the table give -1.
        Object v = SPECIAL_PSEUDO_INDEXES.get(key);
        if (v == null) {
            return -1;
        }
        return (Integer) v;
    }

    protected int getSpecialPseudoIndex(int index) {
        // The alias is upper-cased because the table keys are upper case and lookup is
        // case-sensitive.
        return getSpecialPseudoIndex(atoms[index].getAliasstr().toUpperCase());
    }

    protected boolean undefinedRatomsExist = false;
    protected int fragCountCorrection = 0;
    private int steps = -1;

    static {
        SPECIAL_PSEUDO_INDEXES = new Hashtable(30);
        // The token position becomes the index, so reordering the tokens changes every PSEUDO_IDX
        // constant. Keys are upper case.
        StringTokenizer st =
            new StringTokenizer("AH G1 G2 G3 G4 G5 "
                    + "G6 G7 G8 G9 G10 "
                    + "G11 G12 G13 G14 G15 "
                    + "G16 G17 G18 "
                    + "QH M MH X XH");
        int i = 0;
        while (st.hasMoreElements()) {
            SPECIAL_PSEUDO_INDEXES.put(st.nextToken(),
                    new Integer(i++));
        }
    }

    /**
     * Constructor of the search class 
     */
    public StructureSearch() {
        // hits must never be null, because unInitialize clears it unconditionally.
        hits = new ArrayList();
    }

    /** 
     * @return sub's molecule
     */
    @Override
    public Molecule getQuery() {
        // This is null until setQuery has been called.
        return (sub != null) ? sub.getTarget() : null;
    }

    /**
     * @param mol
     *            the query molecule
     */
    @Override
    public void setQuery(Molecule mol) {
        // Each call builds a new query searcher, so state from an earlier query is never reused.
        sub = new StructureSearch();
        sub._IAmTheQuery = true;
        queryPropertiesInitialized = false;
        chiralityInitialized = false;
        
        clearMatch();
        // setTarget on the query searcher clears its exclusions. They are applied only afterwards
        // in setQuery(mol, exclude).
        sub.setTarget(mol);

        undefinedRatomsExist = false;
        fragCountCorrection = 0;
        
        unInitialize();
    }


    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
        sub.excludeAtoms(exclude);
    }

    @Override
    public Molecule getTarget() {
        return molecule;
    }

    /**
     * Sets the target molecule. S-groups are expanded on a clone.
     * @param mol
     *            the molecule from which the search target will be composed
     */
    @Override
    public void setTarget(Molecule mol) {

        Molecule molClone = mol;

        if (mol == null) {
            freeTargetMemory();
        } else {
            // The caller's molecule is cloned only when it has S-groups. If expansion fails, the
            // uncloned original is kept and used as the target.
            if (mol.getSgroupCount() > 0) {
                molClone = (Molecule) mol.clone();
                if (!molClone.expandSgroups()) {
                    molClone = mol;
                }
            }
        }
        molecule = molClone;

        //needed also for self search (query or target)
        excludedAtoms = null;
        excludedAtomsLength = -1;
        
        clearMatch();

        unInitialize();
    }

    protected void freeTargetMemory() {
        molecule = null;
        map = null;
        mapStack = null;
        // Comparators are detached from the target as well, so that none keeps the released
        // molecule.
        for (int i = 0; i < molcomparators.size(); i++) {
            MolComparator mc = (MolComparator) molcomparators.get(i);
            mc.setTarget(null);
        }
        atoms = null;
        atomsLength = -1;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        setTarget(mol);
        excludeAtoms(exclude);
    }

    public void addComparator(MolComparator mc) {
        molcomparators.add(mc);
        mc.setSearcher(this);
    }

    public void initUserComparators() {
        if (searchOptions.hasUserComparators()) {
            userDefinedComparators = searchOptions.getUserComparators();
            for (int i = userDefinedComparators.length - 1; i >= 0; i--) {
                // This reads sub.molecule, so setQuery must have been called before.
                userDefinedComparators[i].initAll(sub.molecule, molecule, this);
            }

            // The change flag is cleared only after every user comparator has been initialised.
            searchOptions.clearChangesInUserComparators();
        } else {
            userDefinedComparators = null;
        }
    }
    
    /**
     * Sets the atoms excluded from the search. Indexes out of range are
     * ignored, duplicates are removed.
     */
    
    private final void excludeAtoms(int[] exclude) {

        // A null or empty array leaves no exclusion. Lengths of -1 and 0 both mean none.
        int ec = (exclude != null && exclude.length != 0) ? exclude.length: 0;
        if (excludedAtomsLength > 0)
                excludedAtomsLength = 0;

        if (ec == 0) {
            return;
        } else {
            excludedAtoms = ArrayTools.initArray(excludedAtoms, ec, -1);
            excludedAtomsLength = 0;
            // Indices are checked against the molecule held here, which after S-group expansion
            // may be a clone. setTarget must therefore run first.
            int ac = molecule.getAtomCount();
            for (int i = 0; i < ec; i++) {
                int e = exclude[i];
                if (e > -1 && e < ac) {
                    excludedAtoms[excludedAtomsLength] = e;
                    excludedAtomsLength++;
                }
            }
            // Sorting is required because isExcluded and addExcluded use binary search.
            Arrays.sort(excludedAtoms, 0, excludedAtomsLength);
            //remove duplicates
            for (int i = 0; i < excludedAtomsLength - 1; i++) {
                if (excludedAtoms[i] == excludedAtoms[i + 1]) {
                    System.arraycopy(excludedAtoms, i + 1, excludedAtoms, i,
                            excludedAtomsLength - i - 1);
                    excludedAtomsLength--;
                    // i is stepped back so the shifted element is compared again. {5,2,5,9}
                    // becomes {2,5,5,9} after sorting, then {2,5,9} with length 3.
                    i--;
                }
            }
        }
    }

    private final void addExcluded(int ex) {
        // The search end is inclusive, so the last used slot is excludedAtomsLength - 1. An index
        // already present is not added again.
        int foundIndex = ArrayTools.binarySearch(excludedAtoms, ex, 0,
                excludedAtomsLength - 1);
        if (foundIndex >= 0) {
            return;
        }
        excludedAtoms = ArrayTools.extendArray(excludedAtoms,
                (excludedAtomsLength + 1));

        // A negative result is read as -(insertion point) - 1. Inserting there keeps the array
        // sorted and free of duplicates.
        int insertionPoint = -foundIndex - 1;
        if (insertionPoint < excludedAtomsLength) {
            System.arraycopy(excludedAtoms, insertionPoint, excludedAtoms,
                    insertionPoint + 1, excludedAtomsLength - insertionPoint);
        }
        excludedAtoms[insertionPoint] = ex;

        // A length of -1 means no exclusions yet, so the first insertion sets it to 1.
        if (excludedAtomsLength == -1) {
            excludedAtomsLength = 1;
        } else {
            excludedAtomsLength++;
        }
    }

    public final int excludedQueryAtomCount() {
        return (sub != null && sub.excludedAtomsLength > 0) ? sub.excludedAtomsLength: 0;
    }

    public final int excludedTargetAtomCount() {
        return (excludedAtomsLength > 0) ? excludedAtomsLength : 0;
    }

    /**
     * Resets the initialization state, so the search data structures
     * are built again before the next search.
     */
    public void unInitialize() {

        initialized = false;
        queryPropertiesInitialized = false;
        chiralityInitialized = false;
        isComponentInitialized = false;
        
        hits.clear();
        // The target's indicator is cleared first and then filled from the query's. The query
        // searcher itself only clears its own.
        if (targetInit != null) {
            targetInit.clear();

            if (!_IAmTheQuery && sub != null) {
                targetInit.fill(sub.targetInit);
            }

            smartsAtomTrees = null;
            if (recursiveSmartsResults != null) {
                 recursiveSmartsResults.clear();
            }
        }
        
        stat_atomTypeCountsLength = 0;
        // A length of -1 makes aromaticity count as not built for the next search.
        aromaticLength = -1;

        bondTopology = null;

        hasLP = false;
        
        if (lpIndices != null) {
            lpIndices.removeAllElements();
        }
        
        gParity = null;
    }

    final public boolean isExcluded(int index) {
        // This relies on excludedAtoms being sorted, which excludeAtoms and addExcluded maintain.
        if (excludedAtomsLength <= 0) {
            return false;
        } else {
            int foundIndex = ArrayTools
                    .binarySearch(excludedAtoms, index, 0, excludedAtomsLength - 1);
            if (foundIndex >= 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    private final int collectNeighbors(int atomidx, int bondIdx, int[] neib) {
        int c = 0;

        // Bonds of atomidx are read as a contiguous block starting at bondidx[atomidx],
        // abonds[atomidx] long. Only single bonds other than the double bond itself are collected.
        for (int i = 0; i < abonds[atomidx]; i++) {
            int otherBondIdx = bondidx[atomidx] + i;

            if (otherBondIdx != bondIdx && btyp[otherBondIdx] == MolBond.SINGLE) {
                int otherAtomIdx = bto[otherBondIdx];
                neib[c++] = otherAtomIdx;
                // Collection stops at CTI_MAX_NEIB (10), which is the size of neib1 and neib2.
                // More neighbours would overflow those arrays.
                if (c == CTI_MAX_NEIB) {
                    return c;
                }
            }
        }

        return c;
    }

    /**
     * stops the processing
     */
    @Override
    public void stop() {
        stopping = true;
    }

    /**
     * Stores the cis/trans records of the given double bond for every pair
     * of single bonded neighbours of its end atoms.
     */
    protected void storeCTIForBond(int bondIdx, MolBond bond, int atom1_idx, int atom2_idx) {
        // The lower index always becomes atom1, so the records of a bond do not depend on the
        // direction of the bond.
        if (atom1_idx > atom2_idx) {
            int t = atom1_idx;
            atom1_idx = atom2_idx;
            atom2_idx = t;
        }

        MolAtom atom1 = atoms[atomIdxInAtomsArray[atom1_idx]];
        int singleNeibCount1 = collectNeighbors(atom1_idx, bondIdx, neib1);

        MolAtom atom2 = atoms[atomIdxInAtomsArray[atom2_idx]];
        int singleNeibCount2 = collectNeighbors(atom2_idx, bondIdx, neib2);

        boolean isWigglyDoubleBond = isWigglyDoubleBond(atom1, atom2);
        
        int totalCovalentBondCount1 = getCovalentBondCount(atom1);
        int totalCovalentBond2 = getCovalentBondCount(atom2);
        
        //CT parity works only if the count of neigbours is 3 or less         
        if (singleNeibCount1 > 0 && totalCovalentBondCount1 <= 3 && 
           singleNeibCount2 > 0 && totalCovalentBond2  <= 3) {
                
            for (int j = 0; j < singleNeibCount1; j++) {
                for (int k = 0; k < singleNeibCount2; k++) {
                    int type;
                    // 448 is 0x1c0, the C (0x80), T (0x40) and U (0x100) bits together (128 + 64 +
                    // 256). This is the same value that the query branch below treats as undefined
                    // and does not store.
                    if (isWigglyDoubleBond) {
                        type = 448;
                    } else {

                        int n1 = atomIdxInAtomsArray[neib1[j]];
                        int n2 = atomIdxInAtomsArray[neib2[k]];
                        
                        // A negative position means the neighbour has no entry in atoms. The query
                        // and perfect search skip such a pair; otherwise it is stored with type
                        // -1, which printDBS shows as "IMP".
                        if (n1 >= 0 && n2 >= 0) {
                            type = getStereo2(bond, n1, n2);
                        } else {
                            if (_IAmTheQuery || isPerfectSearch) {
                                continue;
                            } else {
                                type = -1;
                            }
                        }
                    }
                    
                    if (searchOptions.verbose) {
                        printDBS(neib1[j], atom1_idx, atom2_idx, neib2[k], type);
                    }
                    
                    if (!_IAmTheQuery || isPerfectSearch) {
                        storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                    } else {
                        // For a query in non-perfect search, pairs whose masked type has all three
                        // bits set are not stored, so an undefined double bond places no
                        // constraint on the target. The target stores every pair, including type
                        // -1.
                        if ((type & 0x1c0) != 448) {
                            //undefined configuration is not stored for the query
                            storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                        }
                    }
                }
            }
        }
    }

    private int getCovalentBondCount(MolAtom atom1) {
        int c = 0;
        for (int i = atom1.getEdgeCount()-1; i >=0; i--) {
            MolBond b = atom1.getBond(i);
                int bt = b.getType();
                // Bonds of type 9 are not counted toward the three-bond limit.
                if (bt != 9) {
                    c++;
                }
            }
        return c;
    }

    private int getStereo2(MolBond bond, int n1, int n2) {
        boolean ssho = searchOptions.getStereoModel() == 2;
        // Only the C/T/U bits (0x1c0) of the result are kept. The stereo model 2 setting is passed
        // on as a flag.
        return (molecule.getStereo2(bond, atoms[n1], atoms[n2], ssho) & 0x1c0);
    }

    /**
     * Return true if either end atom has more than three bonds or has a wavy bond starting from it.
     */
    protected boolean isWigglyDoubleBond(MolAtom atom1, MolAtom atom2) {

        // More than three bonds at either end counts as wiggly. A bond with stereo value 48 counts
        // only when this atom is the bond's first atom.
        int bc1 = atom1.getBondCount();
        int bc2 = atom2.getBondCount();
        if (bc1 > 3 || bc2 > 3) {
            return true;
        } else {

            for (int i = 0; i < bc1; i++) {
                MolBond neighbourBond = atom1.getBond(i);
                int stereo1 = neighbourBond.getStereo1(atom1);
                if (stereo1 == 48 && atom1 == neighbourBond.getAtom1()) {
                    return true;
                }
            }
            for (int i = 0; i < bc2; i++) {
                MolBond neighbourBond = atom2.getBond(i);
                int stereo1 = neighbourBond.getStereo1(atom2);
                if (stereo1 == 48 && atom2 == neighbourBond.getNode1()) {
                    return true;
                }
            }
            return false;
        }

    }

    protected void storeCTInfo(int bondIdx, int neibOne, int neibTwo, int type) {
        // ctiRecords is flat, with CTI_COUNT (4) ints per record. The type of record 2 sits at 2 *
        // 4 + CTI_INDEX_TYPE = 11.
        ctiRecords = ArrayTools.extendArray(ctiRecords, (ctiRecordsLength + 1)
                * CTI_COUNT);

        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_DB] = bondIdx;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A1] = neibOne;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A2] = neibTwo;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_TYPE] = type;

        ctiRecordsLength++;

        // The target's isCTCheckNeeded reads this flag on sub. A query with no stored record turns
        // cis/trans checking off for non-exact matching.
        hasDoubleBondStereo = true;
    }

    protected boolean isCTCheckNeeded(MolBond bond, boolean daylightFormat) {

        // A target skips cis/trans checks when the query stored no double bond stereo, unless
        // exact stereo matching is on.
        if (!_IAmTheQuery && !searchOptions.isExactStereoMatching() && sub != null
                && !sub.hasDoubleBondStereo)
            return false;

        if (!searchOptions.isStereoSearch() || bond.getType() != MolBond.DOUBLE) {
            return false;
        } else {
            // For a query in non-exact mode, matching mode 1 checks only daylight-format bonds or
            // bonds with flag 0x200 (512). Any other nonzero mode checks none, and mode 0 checks
            // all.
            if (!searchOptions.isExactStereoMatching() && _IAmTheQuery
                    && (searchOptions.getDoubleBondStereoMatchingMode() != 0)) {
                if (searchOptions.getDoubleBondStereoMatchingMode() == 1) {
                    return (daylightFormat || (bond.getFlags() & 0x200) == 512);

                } else {
                    return false;
                }
            } else {
                return true;//default
            }
        }
    }

    protected void printDBS(int neighbourOne, int atomOne, int atomTwo, int neighbourTwo,
            int bondType) {
        System.err.print(_IAmTheQuery ? "Query : " : "Target: ");
        System.err.print("[" + neighbourOne + "]-[" + atomOne + "]=[" + atomTwo + "]-["
                + neighbourTwo + "] : ");
        if (bondType == -1) {
            System.err.print("IMP");
        } else {
            System.err.print(((bondType & 0x80) > 0) ? "C" : " ");
            System.err.print(((bondType & 0x40) > 0) ? "T" : " ");
            System.err.print(((bondType & 0x100) > 0) ? "U" : " ");
        }
        System.err.println("");
    }

    protected final int[] restoreHitIndexes(int[] hit)
    {   
        // There is one slot per non-excluded query atom, counting multicenter atoms and lone pairs
        // as well.
        int r = sub.getTotalOrigAtoms() + sub.multiCenterCount + 
                                    (sub.hasLP ? sub.lpIndices.size() : 0);
        int[] result = new int[r];
        
        // restore the original index mapping
        int j = 0;
        int k = 0;
        
        int totalOrigAtoms = getTotalOrigAtoms();
                
        // in the search mappings in query and target contain also excluded atoms
        for (int i = 0; i < sub.atomsLength; i++) {
          int atno = sub.atoms[i].getAtno();
          
             if (!sub.isExcluded(i)) {
                 if(atno == 118) {  //star atom needs special indexing
                      // Star atoms get Integer.MIN_VALUE + 2 instead of a target index.
                      result[k] =  -2147483646;
                 } else if (atno == 111) {
                      // multicenter atoms have no hit of their own
                 } else {
                     
                     // A hit at or beyond the ordinary atom count is a lone pair. It is reported
                     // as the negated index of the atom at the other end of its first bond.
                     if (hit[j] >= totalOrigAtoms) {
                         //it maps to a lone pair: negative value
                         result[k] = -atomIdxInAtomsArray[bto[bondidx[hit[j]]]]; 
                         // Negating index 0 would give 0, which cannot be told apart from a real
                         // hit, so Integer.MIN_VALUE is used instead.
                         if ( result[k] == 0) {
                             result[k] = Integer.MIN_VALUE;
                         }
                     } else {
                        result[k] = atomIdxInAtomsArray[hit[j]];
                     }
                     
                     j++;
                 }
                 
               k++;   
            }        
        } // for
      
          if (sub.hasLP) {
              for (int l=0; l < sub.lpIndices.size(); l++) {
                  int lpIndex = sub.lpIndices.elementAt(l);
                  
                  /*
                   * the index of the lone pair in the result is minus of the 
                   * corresponding lone pair center index.
                   */
                  MolAtom lpAtom = sub.atoms[lpIndex];
                  // A lone pair with no bond gets Integer.MIN_VALUE + 1. Otherwise it gets the
                  // negated result of its centre atom.
                  int lpHitValue = -2147483647;
                  if (lpAtom.getEdgeCount() > 0) {
                      int qNIndex = sub.molecule.indexOf(lpAtom.getLigand(0));
                      lpHitValue = - result[qNIndex];
                  }
                result[lpIndex] = lpHitValue;
              }
          }
          
          return result;
    }
    
    
    /**
     * 
     * @return the number of atoms without 
     * the excluded ones, lone pairs and multicenter atoms
     */
    private int getTotalOrigAtoms() {
        // Example: 12 atoms with 2 excluded, 1 lone pair and 1 multicenter atom gives 8.
        int r = atomsLength;
        
        if (excludedAtomsLength > 0) {
            r -= excludedAtomsLength;
        } 
        
        if (hasLP) {
            r -= lpIndices.size();
        }
        
        r -= multiCenterCount;
   
        return r;
    }

    protected int[] restoreRearrangedHitIndices(int[] actHit)
    {  
      // Each entry is moved back to the original query position. With map {2,0,1}, act {7,8,9}
      // becomes {8,9,7}. Polymer restoration runs after this reordering.
      if (isHitArrayNeeded && (sub.queryRearrangedToOrig != null)) {
            int[] origHit = new int[actHit.length];

            for (int i = 0; i < actHit.length; i++) {
                origHit[sub.queryRearrangedToOrig[i]] = actHit[i];
            }
            
            if (polymerSU != null) {
                origHit = polymerSU.restoreHitIndexes(origHit);
            }
            
            return origHit;
        } 

        if (polymerSU != null) {
            actHit = polymerSU.restoreHitIndexes(actHit);
        }
        
        return actHit;
    }

}
