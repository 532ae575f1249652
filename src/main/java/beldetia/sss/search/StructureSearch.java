/*
 * Finds substructure, perfect and related matches of a query molecule in a target molecule by
 * backtracking over a boolean candidate table. This searcher holds the target, and a second
 * StructureSearch in sub, flagged as the query, holds the query. initSearch makes both sides
 * flatten their molecules into per-atom arrays (types, bond slots in bto and btyp, charges, query
 * properties, aromaticity, parities); it must run before any matching, and findFirst0 calls it.
 * initMaps fills map with atom-level tests, and refine then removes candidates whose
 * neighbourhoods cannot match until a pass changes nothing. findNext0 walks query rows in order,
 * picks a target candidate for each, clears that row and column, refines the rows below and saves
 * them in mapStack so they can be restored on backtrack. A complete assignment is tested again,
 * mapped back to original atom indexes and recorded in hits, with comparators and stereo checks
 * consulted along the way.
 */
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
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.CNode;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.Dumper;
import beldetia.util.IntIntQuickSort;
import beldetia.util.MolHandler;
import beldetia.util.BondClassifier;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.sss.SearchConstants;
import beldetia.struc.StereoConstants;

/**
 * The superclass of the structure search objects.
 *
 * Structure search.
 *
 * Holds per-atom property arrays for one structure. The matching methods read query values through
 * sub and target values from this instance.
 * 
 * Implementation of the structure search algorithm.
 *
 * Backtracking matcher in which this object holds the target and sub holds the query, as initQuery
 * and initTarget show. map is a qryAtoms by strAtoms boolean matrix with row q at offset q *
 * strAtoms, and idx[q] - 1 is the target atom currently assigned to query atom q.
 */
public class StructureSearch extends Search {

    /** fix search mode. Neither explicit nor implicit H atoms are involved. */
    static final int INITMODE_NOHYDROGENS = 0;

    /** fix search mode. Explicit H atoms only are involved. */
    static final int INITMODE_EXPLICIT = 1;

    /** fix search mode. Both explicit and implicit H atoms are involved. */
    static final int INITMODE_ALL = 2;

    /**
     * The mode of this structure search. (Default: explicit)
     *
     * Initialization mode of the molecule. If it is not 0, hydrogen neighbours are not
     * counted as heavy-atom connections when hydrogens are compared.
     */
    private int initMode = INITMODE_EXPLICIT;

    /**
     * atom type array
     */
    int[] matom;

    /**
     * actual length of matom
     *
     * Length of the stuff stored in the matom, abonds, bondidx, bto, btyp arrays.
     *
     * matom array's length, -1 if unspecified
     */
    protected int matomLength = -1;

    /** query isotope */
    int[] isotope;

    /** actual length of isotope array */
    private int isotopeLength = -1;

    /**
     * Row-major map of qryAtoms rows by strAtoms columns. Cell q * strAtoms + t tells whether
     * query atom q can still map to target atom t.
     *
     * Candidate table of qryAtoms rows by strAtoms columns, row-major: query atom i and target
     * atom j share entry i * strAtoms + j.
     */
    protected boolean[] map;

    /** query map stack */
    private boolean[][] mapStack;

    //path storage, indexes constitute the path
    /**
     * idx[k]-1 is the target atom matched to query atom k.
     *
     * For query atoms already assigned, idx holds the target index plus one; the atom being placed
     * holds its 0-based candidate.
     */
    protected int[] idx;

    /** bond flags changed */
    protected boolean changed;

    /** Flag if a target atom was used-up */
    protected boolean[] usd;

    /**
     * Number of usable entries in usd, set to maxbonds + 1 by initMolecule; the lookahead in
     * testNode marks target neighbour slots of the atom being tested here, so the widest atom
     * decides the length.
     */
    protected int usdLength = -1;

    /** converts internal atom indexes to original ones. */
    protected int[] ind;

    /**
     * Number of usable entries in ind; on the query searcher it holds one neighbour-slot cursor
     * per query neighbour during the testNode lookahead, so it also follows maxbonds + 1 of its
     * own molecule.
     */
    private int indLength = -1;
    
    /** 
     * True if atom properties having effect to 
     * the initialization have been changed */
    boolean hasQueryProperty = false;

    /**
     * Set at the end of initMolecule and cleared by unInitialize; initSearch rebuilds the atom and
     * bond tables while it is false, and findNext0 falls back to findFirst0 when either side is
     * not initialized.
     */
    private boolean initialized = false;

    /** Indicates if the 'queryproperty' block of inizialization was called yet.*/
    private boolean queryPropertiesInitialized = false;
    

    /**
     * Set by initChirality and cleared by setQuery and unInitialize, so parities and stereo groups
     * are computed again for the next search.
     */
    private boolean chiralityInitialized = false;
        
    
    /**
     * flags the presence of an explicit H atom.
     */
    private boolean hasExplicitHydrogen = false;

    // the atoms of the molecule, modified for searching
    /**
     * structural arrays for the molecule
     *
     * Atom array of the current Molecule.
     */
    MolAtom[] atoms;

    /**
     * Length of the stuff stored in the atoms array.
     */
    int atomsLength = -1;
    //original index of atoms in structure arrays
    int[] atomIdxInAtomsArray;
    /**
     * valid length of the atomIdxInAtomsArray array
     */
    int atomIdxInAtomsArrayLength = -1;

    //original index of atoms in Molecule
    /**
     * position of the atoms in the matom array
     *
     * Index of the given atom in the matom arrays. -1 iff the given atom is hidden/root.
     *
     * Index of each atom in the matom array, -1 if it has none.
     */
    protected int[] idxAtomInMatomArray; // may be null!
    /**
     * Valid length of idxAtomInMatomArray, the molecule atom count after initMolecule; initMaps
     * checks pre-matched atom indexes against it before translating them.
     */
    protected int idxAtomInMatomArrayLength = -1;

    // how much bond from this atom
    /**
     * Bonds
     *
     * Number of non-hidden atoms bonded to a given atom.
     */
    int[] abonds;
    // index of the atom's first bond in bto and btyp
    /**
     * Start Index of the atom in the bto, atom and bond arrays.
     * The indexes of the neighbours of an atom are stored at bondidx .. bondidx + abonds,
     * the indexes of the atom-neighbour bonds are stored at the same indexes in btyp.
     *
     * The bonds of atom a are bondidx[a] through bondidx[a]+abonds[a]-1 in bto and btyp.
     */
    int[] bondidx;

    /**
     * Bond types, the positions are defined by bondidx and abonds.
     *
     * bond type for all bonds
     */
    int[] btyp;

    /** actual length of btyp */
    int btypLength = -1;

    /**
     * Internal index of the atom each bond slot starts from, parallel to bto; together they give
     * both ends of a slot, which initDBStereo, initDBSWaitsFor and compareBonds rely on.
     */
    int[] bFrom;
    /**
     * Indexes of neighbour atoms, the positions are defined by bondidx and abonds.
     */
    int[] bto;

    /** actual size of bto and bFrom */
    private int btoLength = -1;

    /**
     * Largest abonds value seen by initMolecule, used to size usd and ind; it is only ever raised,
     * so after a smaller molecule it can exceed what is needed.
     */
    private int maxbonds = 0;

    /**
     * Atomic numbers of all list and not-list members packed one after another; lstidx and lstcnt
     * locate the slice of each internal atom.
     */
    private int[] lst;
    /**
     * Number of list members of each internal atom, 0 for atoms that are neither lists nor
     * not-lists.
     */
    private int[] lstcnt;
    /**
     * Start of each atom's slice in lst, -1 for atoms that are not lists.
     */
    private int[] lstidx;

    /**
     * atom charges
     *
     * atomic charge array
     */
    int[] acharge;

    /**
     * describe radical status of the atoms
     *
     * atomic radical array
     */
    private int[] radical;

    /**
     * count of attached hydrogens array
     */
    int[] hcount;

    /** actual length of hcount */
    protected int hcountLength = -1;

    /** position of the explicit Hydrogen atoms in query */
    private int[] hidx;

    /**
     * Filled only in init mode 0: starting at hidx for each heavy atom, the molecule indexes of
     * its omitted explicit H neighbours, then one negative entry per implicit H holding the
     * negated atom index, with Integer.MIN_VALUE for atom 0 because -0 would read as 0.
     */
    int[] hydrogens;
    /**
     * Valid length of hydrogens; compareHydrogens takes a positive value to mean that hydrogens
     * were folded into hcount instead of being kept as atoms.
     */
    private int hydrogensLength = -1;

    //heavy atom connection count
    int[] connection;
    /**
     * Valid length of connection, the X query property; -1 until a query value or a target need
     * allocates it, and the exact-mode comparison reads the array only while this is positive.
     */
    private int connectionLength = -1;

    //explicit connection count
    int[] explConnection;
    /**
     * Valid length of explConnection, the D query property, -1 when no query atom has one.
     */
    private int explConnectionLength = -1;

    //total connection count
    int[] valence;
    /**
     * Valid length of valence, taken from getValenceProp on the query and from getValence on the
     * target.
     */
    private int valenceLength = -1;

    //attached H count
    int[] hydrogen;
    /**
     * Valid length of hydrogen and hydrogenGreaterRelation, the H query property; -1 when no query
     * atom constrains its total H count.
     */
    private int hydrogenLength = -1;
    //either '=' or '>'
    private int[] hydrogenGreaterRelation;

    //implicit H count
    /**
     * implicit hydrogen

     */
    int[] implH;
    /**
     * Valid length of implH, the h query property; the target side reads implicit H counts from
     * its atoms directly instead of from an array.
     */
    private int implHLength = -1;

    /**
     * aromaticity
     *
     * aromaticity of atoms.
     */
    int[] aromatic;
    /**
     * Valid length of aromatic; -1 means no array, which isAromaticityNeededInTarget reads on the
     * query to decide whether the target needs aromaticity at all.
     */
    private int aromaticLength = -1;

    /** number of rings per atom */
    int[] ringCount;
    /**
     * Valid length of ringCount, filled from the R property and from r when its value is 256.
     */
    private int ringCountLength = -1;

    /** Size of smallest ring
     */

    int[] smallestRingSize;
    /**
     * Valid length of smallestRingSize, the r query property for values other than 256.
     */
    private int smallestRingSizeLength = -1;

    /**
     * Substituent count per internal atom. Query values are -1 for none, 6 for six or more, or
     * 1000000 + 1000 * forced substituents + how many of them may be H; target values count
     * neighbours that are not H or are isotopic H.
     */
    private int[] substCount;
    /**
     * Valid length of substCount; the target allocates its array whenever this is not -1 on the
     * query.
     */
    private int substCountLength = -1;

    /**
     * Ring bond count per internal atom. Query values above 4 are capped at 4, meaning four or
     * more, and values from 1000 up are 1000 plus a count taken from the query's own ring bonds;
     * target values count bonds the ring classifier marks as ring bonds.
     */
    int[] ringBondCount;
    /**
     * Valid length of ringBondCount, the rb query property.
     */
    private int ringBondCountLength = -1;

    //if the query's query properties include "u"
    private boolean hasUnSaturatedFlag = false;

    /** atom stereo property for target molecules.
     *
     * Stereo value of each atom, 0 if the atom is not a stereo atom.
     *
     * atom stereo descriptor array
     */
    int[] atomStereo;
    /**
     * True once any internal atom has a nonzero atomStereo, or on the query also when the target
     * needs chirality; stereoGroupType, stereoGroupNumber and prevIndexInStereoGroup exist only
     * while it is true.
     */
    private boolean hasAtomStereo;

    /**
     * Stereo group type of each atom.
     * Atoms without a defined group type get type 3 (group number -2) or type 1,
     * depending on the absolute stereo settings.
     */
    private int[] stereoGroupType ;
    
    /**
     * The enhanced stereo group number, -1 if not set.
     */
    private int[] stereoGroupNumber ;
    
    /**
     * Index of the previous chiral atom with the same stereo group, -1 if there is none.
     * Only filled for the query.
     */
    private int[] prevIndexInStereoGroup ;
    
    
    /**
     * atom parity
     *
     * Parity value of an atom.
     *
     * atom parity array
     */
    int[] parity;
    
    // cached parities of the target atoms, -1: unknown
    private int[] gParity = null;
    
    /**
     * Valid length of parity and atomStereo, matomLength after initChirality.
     */
    private int parityLength = -1;

    /**
     * queried structure.
     *
     * The search object of the query.
     */
    protected StructureSearch sub;

    // depth shows the depth of DFS algorithm
    /**
     * level of recursion
     *
     * Query rows below depth are already mapped. Filtering touches only rows from depth onward.
     */
    int depth;

    /**
     * Number of internal target atoms and the column count of map; findFirst0 sets it from
     * matomLength.
     */
    protected int strAtoms = 0;

    /**
     * Number of internal query atoms, the row count of map and the depth at which an assignment is
     * complete.
     */
    int qryAtoms = 0;

    /**
     * Hits found so far, in restored molecule index form; isValidHit compares each new hit against
     * them and findAll returns them.
     */
    ArrayList hits = null;

    /**
     * Returned as is by get2DHit.
     */
    protected int[][] hit2D = null;

    /* convenient storage to minimize allocation activity */
    // only chirality comparison needs this
    // temporary storage for the chiral neighbours of an atom
    protected int[] chneib = new int[10];

    /** holds if the structure has double bond stereo configuration */
    boolean hasDoubleBondStereo;

    /** when hits will be stored, should conversion be performed */
    protected boolean isHitArrayNeeded = true;

    /**
     * Molecule atom indexes left out of the search, kept sorted and free of duplicates in the
     * first excludedAtomsLength entries so isExcluded can binary search them.
     */
    private int[] excludedAtoms;

    /** actual length of array excludedAtoms */
    private int excludedAtomsLength = -1;

    protected boolean _IAmTheQuery = false; // true for the searcher holding the query

    
    /**
     * Set when some query row from depth onward has no true cell, so no complete match exists
     * under the current assignments; initMaps, refine and findNext0 use it to stop early or to
     * step back.
     */
    private boolean foundZeroLineInMap = false;

    // 0,1,2,3,... : index of the components that the given atom belongs
    // -1 : index is undefined (uninitialized)
    // -2 : atom is forbidden
    /**
     * array of components number for every atom of the target, starts from 0

     */
    protected int[] component = null;
        
	/**
	 * Has the value -2, the same value calculateComponents writes for target atoms that no query
	 * atom can map to.
	 */
	protected static final int NOT_MATCHING = -2; 



	/**
	 * Number of ints in one cis/trans record of ctiRecords: bond slot, first neighbour, second
	 * neighbour and stereo type.
	 */
	protected static final int CTI_COUNT = 4;

    

    /**
     * Offsets inside a record, so field f of record r sits at r * CTI_COUNT + f.
     */
    protected static final int CTI_INDEX_DB = 0;
    protected static final int CTI_INDEX_A1 = 1;
    protected static final int CTI_INDEX_A2 = 2;
    protected static final int CTI_INDEX_TYPE = 3;

    /** maximal number of neighbours collected at a double bond end */
    private static final int CTI_MAX_NEIB = 10;

    
    /**
     * Number of records in ctiRecords; reset to 0 by initMolecule before initDBStereo appends them
     * in ascending bond slot order, which the binary search in findCTIRecs depends on.
     */
    protected int ctiRecordsLength = 0;
    /**
     * Cis/trans records, CTI_COUNT ints each; grown one record at a time by storeCTInfo.
     */
    protected int[] ctiRecords = null;

    

    /**
     * For each cis/trans record, the highest internal index among the two bond ends and the two
     * neighbours, sorted ascending by initDBSWaitsFor together with dBSRecord.
     */
    protected int[] dBSWaitsFor = null ;

    /**
     * Record numbers permuted in step with dBSWaitsFor by the sort, so entry i names the record
     * whose key is dBSWaitsFor[i].
     */
    protected int [] dBSRecord = null;

    /**
     * Per bond slot, true when initDBStereo found under the comprehensive stereo model that one
     * end of the double bond has two equivalent substituents; compareCT then accepts that target
     * bond even when the records differ.
     */
    private boolean[] isSymmetrical = null;
    
    /**
     * True when any internal atom is multivalent; preCheck does not reject on missing target
     * stereo when the target has such an atom.
     */
    private boolean hasMultiValent = false;

    /**
     * Per internal atom, the result of isMultivalent; stereo comparisons accept a target atom
     * marked here.
     */
    private boolean[] multiValentV = null; 

    // the molblock of the target, modified for searching
    // represent the original molecule where the search is executed
    /**
     * Local link to the query or target molecule.
     *
     *  The molecule handled by this instance (query or target)
     */
    protected Molecule molecule;

    /**
     * Cache emptied by unInitialize whenever the search is reset.
     */
    HashMap recursiveSmartsResults = null;

    /** indicates if the user looks for perfect match. */
    private boolean isPerfectSearch = false;

    // for detection of fastsearch
    private boolean isFastSearch = true;

    /**
     * Count of each atomic number from 2 to 108 in the molecule, indexed by atomic number;
     * statCheck compares query and target counts before any table is built.
     */
    private int[] stat_atomTypeCounts = null;

    /**
     * Highest atomic number counted by initStats, 0 until it has run; statCheck uses 0 to trigger
     * it and compares indexes 1 through this value.
     */
    private int stat_atomTypeCountsLength = 0;

    /**
     * Counts of bond types 1 to 4 between atoms with atomic numbers from 2 to 108, indexed by bond
     * type.
     */
    protected int[] stat_bondTypeCounts = null;

    /**
     * Set by calculateComponents so components are computed only once per initialization;
     * unInitialize clears it.
     */
    private boolean isComponentInitialized = false;

    /**
     * Parsed SMARTS tree per molecule atom index, built for the query by SmartsAtomMatcher; when
     * an atom has one, compareAtomQueryProperties returns the tree's verdict in place of the
     * remaining checks.
     */
    public SimpleNode[] smartsAtomTrees = null;

    /**
     * The initialization flags of the target.
     */
    InitializationIndicator targetInit = new InitializationIndicator();

    /**
     * Classifier built by initQueryProperties when the target must answer ring membership;
     * compareAtomQueryProperties, compareBonds and the target ring bond counts query it with
     * molecule atom indexes.
     */
    RingClassifier targetRingClassifier = null;

    //optional
    int[] bondTopology = null;

    /*
     * SMARTS bond trees of the bonds
     */
    public SimpleNode[] smartsBondTrees = null;

    /**
     * Component group per internal atom: for the query the c property or -1, for the target the
     * fragment id of the atom, or of the heavy atom an appended implicit H is bonded to.
     */
    private int[] componentLevelGrouping = null;

    /**
     * Valid length of componentLevelGrouping, -1 until a c property or target need allocates it.
     */
    private int componentLevelGroupingLength = -1;

 

    
    
    /**
     * Reset by initMaps; when true and SMARTS trees exist, testChirality evaluates every query
     * atom's tree again against the complete hit.
     */
    boolean needToRepeatChiralCheck = false;

    
    /**
     * The query molecule as given, kept while molecule holds the rearranged copy made by
     * AtomRearranger; null when no rearrangement was made.
     */
    private Molecule origQuery;
    
    /**
     * field to ensure the correct mapping in
     * Markush search   
     *
     *  REARRANGED to ORIGINAL atom map of query molecule
     */
    private int[] queryRearrangedToOrig; 
    /**
     *  ORIGINAL to REARRANGED atom map of query molecule
     */
    private int[] queryOrigToRearranged;
   
    /**
     * Chirality Atoms and their neighbour atoms having a higher index. (Maximum) These chiral atom can
     * be found only after
     * all of it's neighbours are set.
     * Only query atoms with stereo flags are here.
     * Ordered by the second index.
     */
    private int[] chiralAtoms ;
    /**
     * Parallel to chiralAtoms: for each stereo query atom the highest internal index among itself
     * and its neighbours, sorted ascending so testChiralityInTheMiddle can binary search the atoms
     * that become checkable at a given depth.
     */
    private int[] chiralAtomWaitsFor;
    /**
     * Number of used entries in chiralAtoms and chiralAtomWaitsFor.
     */
    private int chiralAtomsLenght;

    /** stop flag */
    protected volatile boolean stopping = false;
    
    //lone pair counts of the atoms
    private int[] lPCount;
    //this is set true if at least one atom of the query has lone pair specification
    private boolean hasLP;
    /**
     * Molecule indexes of the lone pair atoms found by initMolecule; restoreHitIndexes gives each
     * of them a result slot.
     */
    private IntVector lpIndices;
    
    /**
     * Scratch buffers filled by collectNeighbors with the single-bonded neighbours at each end of
     * a double bond; collectNeighbors stops at CTI_MAX_NEIB, the length of these arrays.
     */
    protected int[] neib1 = new int[10];
    protected int[] neib2 = new int[10];
    
    /**
     * Set by compareAtoms when isotopes differ but a SMARTS tree on the query atom is left to
     * decide; compareAtoms still returns false for the pair once the stereo checks have run.
     */
    boolean exactIsotopeFailed = false;
    
    /**
     * Every comparator registered through addComparator; setQueryForComparators sorts them into
     * usedMolComparators and maybeUsedMolComparators.
     */
    ArrayList molcomparators = new ArrayList();
    
    //filled up with the used molecule comparator(s)
    /**
     * MolComparator items used to check the partial hits during the search.
     */
    ArrayList usedMolComparators = null;
    
    //filled up with the molecule comparator(s) that are possibly usefull
    //during the search
    ArrayList maybeUsedMolComparators = new ArrayList();
    
    /**
     * Comparators taken from the search options by initUserComparators; compareAtoms, compareBonds
     * and isCompatibleIdx call them in reverse order.
     */
    MolComparator[] userDefinedComparators = null;
    
    /**
     * Guards createMolComparators so the standard comparators are registered once per searcher.
     */
    boolean areStandardMolComparatorsAdded = false;
   
    
    /**
     * Created lazily by transformPolymers when polymer matching is on and either molecule has a
     * polymer S-group; restoreRearrangedHitIndices also uses it to map hits back.
     */
    PolymerMatcher polymerSU = null;

    /**
     * When true, preCheck does not reject on differing atom and bond slot counts.
     */
    protected boolean isMarkushSearch = false;
    
    

    /**
     * Values for lowMemMode and currLowMemMode; initMapStack compares against the literals 0, 1
     * and 2 that they equal.
     */
    private static final int LOWMEM_MODE_AUTO = 0;
    private static final int LOWMEM_MODE_ON = 1;
    private static final int LOWMEM_MODE_OFF = 2;
    // 0: automatic choice, 1: low memory mode, 2: normal mode
    private int lowMemMode = LOWMEM_MODE_AUTO;
    /**
     * Mode in effect for the current search, chosen by initMapStack when lowMemMode is automatic:
     * 1 keeps only level 0 of the map stack and rebuilds deeper levels in popMap, 2 keeps one
     * level per depth.
     */
    private int currLowMemMode = LOWMEM_MODE_OFF ;
    /**
     * Equals 1048576, the 1024 * 1024 cell count that initMapStack compares the full stack size
     * against.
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
    
    
    // matching table of the enhanced stereo labels, indexed by query label and target label
    private static final boolean[][] enhStereoMatching =
    {
            {true,true,true,true},     
            {false,true,false,false},
            {false,true,true,false},
            {false,true,true,true}
    };
 
    

    /**
     * True if some stereo atom has a parity without the PARITY_UNSPEC flag.
     */
    private boolean hasSpecificAtomStereo = false;
    
    /**
     * Bits of the query property storing the queried aromaticity
     * of the current atom.
     */
    public static final int QUERY_AROMATICITY_SHIFT = 5;
    /**
     * Equals 0x60, the bit at QUERY_AROMATICITY_SHIFT and the one above it; compareAromaticity
     * clears these bits to get the plain aromaticity value.
     */
    private static final int QUERY_AROMATICITY_MASK = 6 << 4;

    /**
     * Cleared by initAromatic at every initialization.
     */
    protected boolean hasAmbigArom = false;



    /**
     * Maps each special pseudo atom label in upper case to its position in the static list: AH 0,
     * G1 to G18 as 1 to 18, QH 19, M 20, MH 21, X 22 and XH 23.
     */
    public static final Hashtable SPECIAL_PSEUDO_INDEXES;

    /**
     * indexes of the special pseudo atom labels in SPECIAL_PSEUDO_INDEXES
     */
    public static final int PSEUDO_IDX_AH = 0;
    public static final int PSEUDO_IDX_G1 = 1;
    /**
     * G14 and G17 therefore equal 14 and 17, their group numbers.
     */
    public static final int PSEUDO_IDX_G14 = PSEUDO_IDX_G1 + 13;
    public static final int PSEUDO_IDX_G17 = PSEUDO_IDX_G1 + 16;
    
    /**
     * QH follows G18 at 19, M is 20 and MH 21.
     */
    public static final int PSEUDO_IDX_QH = PSEUDO_IDX_G1 + 18;
    public static final int PSEUDO_IDX_M = PSEUDO_IDX_QH + 1;
    public static final int PSEUDO_IDX_MH = PSEUDO_IDX_M + 1;

    /**
     * X is 22 and XH 23, the last two tokens of the static list.
     */
    public static final int PSEUDO_IDX_X = PSEUDO_IDX_MH + 1;
    public static final int PSEUDO_IDX_XH = PSEUDO_IDX_X + 1;

    /**
     * Number of atoms with atomic number 118 counted by initMolecule; they get no internal index,
     * and getTotalOrigAtoms and restoreHitIndexes correct for them.
     */
    private int multiCenterCount = 0;

    /**
     * The same value -2 that initChirality gives as group number to stereo atoms without a group
     * when neither the molecule nor the options use absolute stereo.
     */
    static final int UNLABELLED_STEREOCENTER_AND_GROUP_LABEL = -2;

    /**
     * @return the special pseudo index of the given label, or -1 if it is not special
     */
    protected int getSpecialPseudoIndex(String key) {
        // The key must already be upper case because the table holds upper case labels; any other
        // string gives -1.
        Object v = SPECIAL_PSEUDO_INDEXES.get(key);
        if (v == null) {
            return -1;
        }
        return (Integer) v;
    }

    protected int getSpecialPseudoIndex(int index) {
        // Upper-cases the alias, so a lower case label such as g1 finds the same entry.
        return getSpecialPseudoIndex(atoms[index].getAliasstr().toUpperCase());
    }

    //
    //      Finding all matchings
    //
    protected boolean undefinedRatomsExist = false;
    /**
     * Set to 1 by convertUndefinedRatoms when it cuts the bond of a two-connected undefined R
     * atom, which adds a fragment to the query; isValidHitInner adds it back when comparing
     * fragment counts.
     */
    protected int fragCountCorrection = 0;
    /**
     * number of search steps so far
     */
    private int steps = -1;

    static {
        // Numbers the tokens from 0 in order of appearance, so reordering the label string would
        // change what every PSEUDO_IDX constant and every literal index used in the matching
        // methods refers to.
        SPECIAL_PSEUDO_INDEXES = new Hashtable(30);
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
        // Only the hit list is created here; every search array is built later by initSearch.
        hits = new ArrayList();
    }

    /** 
     * @return sub's molecule
     */
    @Override
    public Molecule getQuery() {
        // The query molecule lives in the sub searcher, where it is that searcher's target; after
        // initAtoms this can be the rearranged copy rather than the molecule passed to setQuery.
        return (sub != null) ? sub.getTarget() : null;
    }

    /**
     * @param mol
     *            the query molecule
     */
    @Override
    public void setQuery(Molecule mol) {
        // Each call replaces the query searcher with a fresh one, so every query-side array and
        // cache starts empty.
        sub = new StructureSearch();
        // Marks the new searcher as the query side; initAtoms, initMolecule, initQueryProperties,
        // initAromatic, initChirality and storeCTIForBond branch on this flag.
        sub._IAmTheQuery = true;
        // The target's query-dependent properties and chirality must be recomputed for the new
        // query.
        queryPropertiesInitialized = false;
        chiralityInitialized = false;
        
        clearMatch();
        sub.setTarget(mol);

        // Undefined R atom conversion and its fragment correction are redone for the new query by
        // initSearch.
        undefinedRatomsExist = false;
        fragCountCorrection = 0;
        
        // Clears the target's initialization and copies the fresh query's initialization flags
        // into targetInit.
        unInitialize();
    }


    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
        // Exclusion is applied after setQuery because setTarget on the query searcher drops any
        // earlier exclusion.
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

        // The given molecule is used directly unless it has S-groups; then a clone is expanded so
        // the caller's molecule is not changed, and the original is used if expansion fails.
        Molecule molClone = mol;

        if (mol == null) {
            // A null molecule releases the molecule-sized data instead of keeping it for the next
            // search.
            freeTargetMemory();
        } else {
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
        // Exclusions refer to atom indexes of the previous molecule; the two-argument overload
        // applies new ones after this call.
        excludedAtomsLength = -1;
        
        clearMatch();

        unInitialize();
    }

    /**
     * Drops the molecule, the candidate table, the map stack and the atom array, and detaches
     * every registered comparator from the target; the remaining arrays are kept for reuse.
     */
    protected void freeTargetMemory() {
        molecule = null;
        map = null;
        mapStack = null;
        for (int i = 0; i < molcomparators.size(); i++) {
            MolComparator mc = (MolComparator) molcomparators.get(i);
            mc.setTarget(null);
        }
        atoms = null;
        atomsLength = -1;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        // Exclusion has to follow setTarget, which resets it.
        setTarget(mol);
        excludeAtoms(exclude);
    }

    /**
     * Registers the comparator and hands it this searcher; it is consulted only after
     * setQueryForComparators or setTargetForComparators puts it in use.
     */
    public void addComparator(MolComparator mc) {
        molcomparators.add(mc);
        mc.setSearcher(this);
    }

    public void initUserComparators() {
        // Each user comparator is initialized with the query molecule, the target molecule and
        // this searcher, and the change flag is cleared so initSearch does not repeat this until
        // the options change again.
        if (searchOptions.hasUserComparators()) {
            userDefinedComparators = searchOptions.getUserComparators();
            for (int i = userDefinedComparators.length - 1; i >= 0; i--) {
                userDefinedComparators[i].initAll(sub.molecule, molecule, this);
            }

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

        // A null or empty array counts as no exclusion.
        int ec = (exclude != null && exclude.length != 0) ? exclude.length: 0;
        // A previous exclusion is dropped first, while a length of -1, meaning never set, is kept.
        if (excludedAtomsLength > 0)
                excludedAtomsLength = 0;

        if (ec == 0) {
            return;
        } else {
            // The array is reused when large enough, and only indexes from 0 to atomCount - 1 are
            // kept: for exclude {3, -1, 3, 99} on a 10-atom molecule the kept entries are {3, 3},
            // and duplicate removal leaves {3}.
            excludedAtoms = ArrayTools.initArray(excludedAtoms, ec, -1);
            excludedAtomsLength = 0;
            int ac = molecule.getAtomCount();
            for (int i = 0; i < ec; i++) {
                int e = exclude[i];
                if (e > -1 && e < ac) {
                    excludedAtoms[excludedAtomsLength] = e;
                    excludedAtomsLength++;
                }
            }
            Arrays.sort(excludedAtoms, 0, excludedAtomsLength);
            //remove duplicates
            for (int i = 0; i < excludedAtomsLength - 1; i++) {
                if (excludedAtoms[i] == excludedAtoms[i + 1]) {
                    System.arraycopy(excludedAtoms, i + 1, excludedAtoms, i,
                            excludedAtomsLength - i - 1);
                    excludedAtomsLength--;
                    // The index steps back after a removal so the same position is compared with
                    // the element that moved into it.
                    i--;
                }
            }
        }
    }

    private final void addExcluded(int ex) {
        // A negative result is decoded below as -(insertion point) - 1; an index already present
        // returns without change.
        int foundIndex = ArrayTools.binarySearch(excludedAtoms, ex, 0,
                excludedAtomsLength - 1);
        if (foundIndex >= 0) {
            return;
        }
        // Grows the array to hold one more element before the tail is shifted.
        excludedAtoms = ArrayTools.extendArray(excludedAtoms,
                (excludedAtomsLength + 1));

        int insertionPoint = -foundIndex - 1;
        // Shifts the tail right by one to open the slot; for {2, 5, 9} and ex = 6 the insertion
        // point is 2 and the list becomes {2, 5, 6, 9}.
        if (insertionPoint < excludedAtomsLength) {
            System.arraycopy(excludedAtoms, insertionPoint, excludedAtoms,
                    insertionPoint + 1, excludedAtomsLength - insertionPoint);
        }
        excludedAtoms[insertionPoint] = ex;

        // A length of -1 means no exclusion was ever set, so the first insertion gives length 1.
        if (excludedAtomsLength == -1) {
            excludedAtomsLength = 1;
        } else {
            excludedAtomsLength++;
        }
    }

    public final int excludedQueryAtomCount() {
        // Reports 0 instead of -1 when nothing is excluded on the query side.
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

        // Clearing the flags makes initSearch rebuild the atom tables, the property arrays,
        // chirality and components on the next search.
        initialized = false;
        queryPropertiesInitialized = false;
        chiralityInitialized = false;
        isComponentInitialized = false;
        
        // Hits refer to the old state, so they are discarded.
        hits.clear();
        if (targetInit != null) {
            targetInit.clear();

            // The target inherits what the query asked for, such as ring data or hydrogen counts,
            // from the query's flags; the query searcher inherits nothing.
            if (!_IAmTheQuery && sub != null) {
                targetInit.fill(sub.targetInit);
            }

            smartsAtomTrees = null;
            if (recursiveSmartsResults != null) {
                 recursiveSmartsResults.clear();
            }
        }
        
        // A zero length makes statCheck recount the statistics, and aromaticLength -1 marks that
        // no aromaticity array is valid.
        stat_atomTypeCountsLength = 0;
        aromaticLength = -1;

        // storeBond creates bondTopology again only if some bond carries a topology flag.
        bondTopology = null;

        hasLP = false;
        
        if (lpIndices != null) {
            lpIndices.removeAllElements();
        }
        
        // compareChiralities recomputes the cached global parities of target atoms on demand.
        gParity = null;
    }

    final public boolean isExcluded(int index) {
        // Binary search over the sorted exclusion list; with no exclusion set it returns false at
        // once.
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

    /**
     * Fills neib with internal indexes of neighbours reached through single-bond slots other than
     * bondIdx, stopping after CTI_MAX_NEIB, and returns how many were stored.
     */
    private final int collectNeighbors(int atomidx, int bondIdx, int[] neib) {
        int c = 0;

        for (int i = 0; i < abonds[atomidx]; i++) {
            int otherBondIdx = bondidx[atomidx] + i;

            if (otherBondIdx != bondIdx && btyp[otherBondIdx] == MolBond.SINGLE) {
                int otherAtomIdx = bto[otherBondIdx];
                neib[c++] = otherAtomIdx;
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
        // Only sets the volatile flag; initMaps and findNext0 check it and return early, and
        // findAll then returns null.
        stopping = true;
    }

    /**
     * Stores the cis/trans records of the given double bond for every pair
     * of single bonded neighbours of its end atoms.
     */
    protected void storeCTIForBond(int bondIdx, MolBond bond, int atom1_idx, int atom2_idx) {
        // Puts the lower internal index first so the records of a bond do not depend on which end
        // its slot starts from.
        if (atom1_idx > atom2_idx) {
            int t = atom1_idx;
            atom1_idx = atom2_idx;
            atom2_idx = t;
        }

        // atomIdxInAtomsArray turns internal indexes back into positions in the atoms array.
        MolAtom atom1 = atoms[atomIdxInAtomsArray[atom1_idx]];
        int singleNeibCount1 = collectNeighbors(atom1_idx, bondIdx, neib1);

        MolAtom atom2 = atoms[atomIdxInAtomsArray[atom2_idx]];
        int singleNeibCount2 = collectNeighbors(atom2_idx, bondIdx, neib2);

        // More than three bonds or a stereo value 48 bond at either end gives every record of this
        // bond the combined CTUMASK type.
        boolean isWigglyDoubleBond = isWigglyDoubleBond(atom1, atom2);
        
        // Coordinative bonds are not counted, so such a ligand does not push an end over the
        // three-bond limit below.
        int totalCovalentBondCount1 = getCovalentBondCount(atom1);
        int totalCovalentBond2 = getCovalentBondCount(atom2);
        
        //CT parity works only if the count of neigbours is 3 or less         
        if (singleNeibCount1 > 0 && totalCovalentBondCount1 <= 3 && 
           singleNeibCount2 > 0 && totalCovalentBond2  <= 3) {
                
            for (int j = 0; j < singleNeibCount1; j++) {
                for (int k = 0; k < singleNeibCount2; k++) {
                    int type;
                    // CTUMASK (448) is 0x1c0, the C (0x80), T (0x40) and U (0x100) bits together (128 + 64 +
                    // 256). This is the same value that the query branch below treats as undefined
                    // and does not store.
                    if (isWigglyDoubleBond) {
                        type = StereoConstants.CTUMASK;
                    } else {

                        int n1 = atomIdxInAtomsArray[neib1[j]];
                        int n2 = atomIdxInAtomsArray[neib2[k]];
                        
                        // A neighbour without a molecule atom, such as an appended implicit H, has
                        // no geometry: the query and perfect search skip the pair, while the
                        // target records type -1, which areMatchingCTITypes accepts against any
                        // query type outside exact mode.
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
                    
                    // The target, and both sides in perfect search, store every pair; the query in
                    // other searches drops pairs whose type has all CTUMASK bits set, so only
                    // specified configurations constrain the match.
                    if (!_IAmTheQuery || isPerfectSearch) {
                        storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                    } else {
                        if ((type & StereoConstants.CTUMASK) != StereoConstants.CTUMASK) {
                            //undefined configuration is not stored for the query
                            storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts the atom's bonds whose type is not COORDINATIVE, including bonds to atoms the search
     * leaves out.
     */
    private int getCovalentBondCount(MolAtom atom1) {
        int c = 0;
        for (int i = atom1.getEdgeCount()-1; i >=0; i--) {
            MolBond b = atom1.getBond(i);
                int bt = b.getType();
                if (bt != MolBond.COORDINATIVE) {
                    c++;
                }
            }
        return c;
    }

    private int getStereo2(MolBond bond, int n1, int n2) {
        // The neighbours are positions in the atoms array; the result keeps only the CTUMASK bits,
        // with the global model flag passed when the stereo model is global.
        boolean ssho = searchOptions.getStereoModel() == SearchConstants.STEREO_MODEL_GLOBAL;
        return (molecule.getStereo2(bond, atoms[n1], atoms[n2], ssho) & StereoConstants.CTUMASK);
    }

    /**
     * Return true if either end atom has more than three bonds or has a wavy bond starting from it.
     */
    protected boolean isWigglyDoubleBond(MolAtom atom1, MolAtom atom2) {

        int bc1 = atom1.getBondCount();
        int bc2 = atom2.getBondCount();
        // Either end having more than three bonds ends the check at once.
        if (bc1 > 3 || bc2 > 3) {
            return true;
        } else {

            for (int i = 0; i < bc1; i++) {
                MolBond neighbourBond = atom1.getBond(i);
                int stereo1 = neighbourBond.getStereo1(atom1);
                // Only a bond whose stereo value is 48 and whose first atom is this end counts, so
                // the marked bond must start at the double bond atom.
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
        // Appends one record; the third record (ctiRecordsLength 2) occupies positions 8 to 11.
        ctiRecords = ArrayTools.extendArray(ctiRecords, (ctiRecordsLength + 1)
                * CTI_COUNT);

        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_DB] = bondIdx;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A1] = neibOne;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A2] = neibTwo;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_TYPE] = type;

        ctiRecordsLength++;

        // Any stored record marks the molecule as having double bond stereo, which isCTCheckNeeded
        // on the target reads from the query.
        hasDoubleBondStereo = true;
    }

    protected boolean isCTCheckNeeded(MolBond bond, boolean daylightFormat) {

        // A target needs no records when the query has none and stereo matching is not exact,
        // because compareCT0 would find no query record to satisfy.
        if (!_IAmTheQuery && !searchOptions.isExactStereoMatching() && sub != null
                && !sub.hasDoubleBondStereo)
            return false;

        // Only double bonds are considered, and only in a stereo search.
        if (!searchOptions.isStereoSearch() || bond.getType() != MolBond.DOUBLE) {
            return false;
        } else {
            // For a query in non-exact mode, matching mode 1 checks only daylight-format bonds or
            // bonds with flag STEREO2_CARE. Any other nonzero mode checks none, and mode 0 checks
            // all.
            if (!searchOptions.isExactStereoMatching() && _IAmTheQuery
                    && (searchOptions.getDoubleBondStereoMatchingMode() != 0)) {
                if (searchOptions.getDoubleBondStereoMatchingMode() == 1) {
                    return (daylightFormat || (bond.getFlags() & MolBond.STEREO2_CARE) == MolBond.STEREO2_CARE);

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
        // Prints the neighbour, end, end, neighbour chain followed by the C, T and U flags, or IMP
        // for the -1 type stored for a neighbour without a molecule atom.
        System.err.print(_IAmTheQuery ? "Query : " : "Target: ");
        System.err.print("[" + neighbourOne + "]-[" + atomOne + "]=[" + atomTwo + "]-["
                + neighbourTwo + "] : ");
        if (bondType == -1) {
            System.err.print("IMP");
        } else {
            System.err.print(((bondType & StereoConstants.CIS) > 0) ? "C" : " ");
            System.err.print(((bondType & StereoConstants.TRANS) > 0) ? "T" : " ");
            System.err.print(((bondType & StereoConstants.CTUNSPEC) > 0) ? "U" : " ");
        }
        System.err.println("");
    }

    protected final int[] restoreHitIndexes(int[] hit)
    {   
        // Result length: query atoms that are not excluded, lone pairs or type 118 atoms, plus
        // those lone pairs and type 118 atoms again, which equals the number of non-excluded query
        // atoms.
        int r = sub.getTotalOrigAtoms() + sub.multiCenterCount + 
                                    (sub.hasLP ? sub.lpIndices.size() : 0);
        int[] result = new int[r];
        
        // restore the original index mapping
        int j = 0;
        // j walks the hit, which holds entries only for atoms with an internal index, while k
        // walks the result, which has one slot per non-excluded query atom.
        int k = 0;
        
        // Target internal indexes at or above this count belong to atoms appended after the kept
        // molecule atoms, which have no molecule index of their own.
        int totalOrigAtoms = getTotalOrigAtoms();
                
        // in the search mappings in query and target contain also excluded atoms
        for (int i = 0; i < sub.atomsLength; i++) {
          int atno = sub.atoms[i].getAtno();
          
             if (!sub.isExcluded(i)) {
                 // A type 118 query atom gets a fixed marker value and consumes no hit entry; a
                 // lone pair atom gets its value in the loop below and consumes none either.
                 if(atno == 118) {  //star atom needs special indexing
                      result[k] =  -2147483646;
                 } else if (atno == 111) {
                      // multicenter atoms have no hit of their own
                 } else {
                     
                     // An appended target atom is reported through its first neighbour: a
                     // neighbour at molecule index 7 gives -7, and neighbour 0 gives
                     // Integer.MIN_VALUE because -0 would read as atom 0.
                     if (hit[j] >= totalOrigAtoms) {
                         //it maps to a lone pair: negative value
                         result[k] = -atomIdxInAtomsArray[bto[bondidx[hit[j]]]]; 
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
      
          // Each lone pair slot, addressed by its molecule index, gets the negated result of the
          // atom it is attached to, or -2147483647 when it is isolated.
          if (sub.hasLP) {
              for (int l=0; l < sub.lpIndices.size(); l++) {
                  int lpIndex = sub.lpIndices.elementAt(l);
                  
                  /*
                   * the index of the lone pair in the result is minus of the 
                   * corresponding lone pair center index.
                   */
                  MolAtom lpAtom = sub.atoms[lpIndex];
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
        // For 12 atoms with 2 excluded, 1 lone pair and 1 type 118 atom the result is 8.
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
      // When the query was rearranged, entry i belongs to rearranged atom i and moves to
      // queryRearrangedToOrig[i]: for newToOld {2, 0, 1} and hit {10, 11, 12} the result is {11,
      // 12, 10}.
      if (isHitArrayNeeded && (sub.queryRearrangedToOrig != null)) {
            int[] origHit = new int[actHit.length];

            for (int i = 0; i < actHit.length; i++) {
                origHit[sub.queryRearrangedToOrig[i]] = actHit[i];
            }
            
            // The polymer matcher then maps the hit back from its transformed molecules.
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


    protected void initSearch() throws SearchException {

        // Undefined R atoms are rewritten once per query; while such a rewrite is in effect the
        // search runs as a subgraph search without full fragment matching.
        if(!undefinedRatomsExist) {
            undefinedRatomsExist = convertUndefinedRatoms(sub.getTarget());
        }

        if (undefinedRatomsExist) {
            searchOptions.setSubgraphSearch(true);
            searchOptions.setFullFragment(false);
        }
        
        // Changed options invalidate everything built before.
        if (searchOptions.isDirty())
        	unInitialize();

        hits.clear();

        // The flag is copied to the query because the query's storeCTIForBond, run by initMolecule
        // below, reads it.
        isPerfectSearch = isPerfectSearchType();
        sub.isPerfectSearch = isPerfectSearch;

        // copy options of the user to the subsearch object
        sub.setSearchOptions(searchOptions);

        //Use Query stereo info to Target optionally
        sub.getSearchOptions().setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());

        // The query is prepared before the target: its SMARTS analysis and property scan set flags
        // in its targetInit, which are copied here so the target knows what to compute.
        if (!sub.initialized) {
        	// sub is the query, this is in position 1
			transformPolymers(true);
            sub.initAtoms(); // transforming the query
            targetInit.fill(sub.targetInit);
        }
        if (!initialized) {
        	// this is in position 0
			transformPolymers(false);
            initAtoms(); // transforming the target molecule
        }

        //------------- preprocessing ------------
        // fill: atoms, atomsLength, molecule, targetInit,
        //       sub.atoms, sub.atomsLength, sub.molecule, sub.targetInit

        selectInitMode();

        // Standard comparators are created once per searcher; user comparators are refreshed
        // whenever the options report a change.
        if (!areStandardMolComparatorsAdded) {
            createMolComparators();
            areStandardMolComparatorsAdded = true;
        }
        if (searchOptions.hasChangesInUserComparators()) {
            initUserComparators();
        }

        // The query's bond tables and SMARTS bond trees are built here, and comparators learn the
        // query only afterwards.
        if (!sub.initialized) {
            sub.initMolecule();
            // the "molecule" is the query molecule
            // (the method name is not precise)
            targetInit.fill(sub.targetInit);
            setQueryForComparators();
        }
        // Query properties and aromaticity come first, since the target branches of these methods
        // look at the query's arrays and flags.
        if (!sub.queryPropertiesInitialized) {
            sub.initQueryProperties();
            sub.initAromatic();
            targetInit.fill(sub.targetInit);
        }

        // The target's tables and comparators are prepared only after the query is complete.
        if (!initialized) {
            initMolecule();
            // now, the "molecule" is the target molecule
            setTargetForComparators();
        }
        if (!queryPropertiesInitialized) {
            initQueryProperties();
            initAromatic();
        }
        
        //==============================================================
        //            Setting Chirality info in the sub search
        //==============================================================
        if(searchOptions.isStereoSearch() && (!sub.chiralityInitialized)) {
            // Query chirality is prepared in every stereo search; target chirality only when the
            // query has stereo atoms, the query asks for chirality, or stereo matching is exact.
            sub.initChirality();
        }

        //==============================================================
        //             Setting Chirality information
        //==============================================================
        if(searchOptions.isStereoSearch() && (!chiralityInitialized) &&
           (sub.hasAtomStereo || targetInit.isChiralityNeeded ||
             searchOptions.isExactStereoMatching())) {
            initChirality();
        }
        
        //==============================================================
        //                  Setting up hybridization
        //==============================================================
        if (searchOptions.getCheckSpHyb()){
            // Hybridization is computed only when sp hybridization checking is on, because
            // checkSpHyb is its only reader.
            initHybridization();
        }

        // Each search starts in fast mode; findNext0 switches to exhaustive mode after too many
        // steps.
        isFastSearch = true;
        searchOptions.setDirty(false);

        //==============================================================
        //               Homology matchers
        //==============================================================
        createHomologyMatchers();
    }
    
    private void transformPolymers(boolean transformQuery){
        // Runs only when polymer matching is on and either molecule has a polymer S-group;
        // initSearch calls it once for the query and once for the target, the flag telling which
        // one to transform.
        if(searchOptions.isPolymerMatching() && 
               (PolymerUtil.hasPolymerSgroup(sub.molecule) || PolymerUtil.hasPolymerSgroup(molecule))){
            // Molecules should be polymeric, dependent on searchOptions
            if(polymerSU == null) {
                polymerSU = new PolymerMatcher();
            }
            polymerSU.setSearchOptions(searchOptions);
            if (transformQuery) {
                polymerSU.setQuery(sub.molecule);
                polymerSU.transform(transformQuery);
            } else {
                polymerSU.setTarget(molecule);
                polymerSU.transform(transformQuery);
            }
        }
    }

    private void doValenceCheckIfNeeded(){
        // Runs a valence check on SMARTS and CXSMARTS queries, and on the non-enumerated molecule
        // stored in the query's properties, when sp hybridization checking is on.
        if(searchOptions.getCheckSpHyb() && (sub.molecule.getInputFormat().equalsIgnoreCase("cxsmarts") ||
                                             sub.molecule.getInputFormat().equalsIgnoreCase("smarts"))){
            sub.molecule.valenceCheck();
            Object nonEnumObj = null;
            if((nonEnumObj = sub.molecule.getPropertyObject("nonEnumeratedMol"))!=null) {
                Molecule nonEnum = (Molecule) nonEnumObj;
                nonEnum.valenceCheck();
            }
        }
    } 

    /**
     * Does nothing in this class; initSearch calls it last.
     */
    protected void createHomologyMatchers() {
    }


    private void initHybridization() {
        // The query side is computed on the non-enumerated molecule kept in its properties when
        // there is one, since checkSpHyb reads the query value from there.
        molecule.calcHybridization();
        Object nonEnumObj;
        if((nonEnumObj = sub.molecule.getPropertyObject("nonEnumeratedMol"))!=null) {
            Molecule nonEnum = (Molecule) nonEnumObj;
            nonEnum.calcHybridization();

        }
        else
            sub.molecule.calcHybridization();

    } //private void initHybridization


    private boolean checkSpHyb(int queryAtom, int targetAtom) {
        // Atoms without a molecule atom, such as appended hydrogens, always pass.
        if(atomIdxInAtomsArray[targetAtom] >= 0 && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
            int tHyb = molecule.getAtom(atomIdxInAtomsArray[targetAtom]).getHybridizationState();
            int qHyb = 0;
            Object nonEnumObj;
            if((nonEnumObj = sub.molecule.getPropertyObject("nonEnumeratedMol"))!=null) {
                Molecule nonEnum = (Molecule) nonEnumObj;
                int qInd = 0;
                // With a non-enumerated query the atom is taken by its molecule position, mapped
                // back through queryRearrangedToOrig when the query was rearranged, so it is
                // looked up in the original query order.
                if(sub.queryRearrangedToOrig == null) {
                    qInd = sub.atomIdxInAtomsArray[queryAtom];
                } else {
                    qInd = sub.queryRearrangedToOrig[sub.atomIdxInAtomsArray[queryAtom]];
                }
                qHyb = nonEnum.getAtom(qInd).getHybridizationState();
            } else {
                qHyb = sub.molecule.getAtom(sub.atomIdxInAtomsArray[queryAtom]).getHybridizationState();
            }


            //failed if not equal and none of them is "do not care"
            if(tHyb != qHyb && tHyb != 0 && qHyb != 0) {
                return false;
            }
            else {
                return true;
            }
        }
        return true;
    }

    private final void setTargetForComparators() {
        //---------------------------------------------------------------------------
        //  calc the target dependent parts of comparators
        //---------------------------------------------------------------------------
        int mcNo = maybeUsedMolComparators.size();
        // Comparators left undecided for the query are put in use when they report 0 for the
        // target; every comparator in use then receives the target.
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = (MolComparator) maybeUsedMolComparators.get(i);
            mc.setTarget(molecule);
            if (mc.isUsefulForTarget() == 0) {
                addToUsedMolComparators(mc);
            }
        }
        if (usedMolComparators != null) {
            mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; i++) {
                MolComparator mc = (MolComparator) usedMolComparators.get(i);
                mc.setTarget(molecule);
            }
        }
    } // setTargetForComparators


    private final void setQueryForComparators() {
        //---------------------------------------------------------------------------
        //  calc the query dependent parts of comparators
        //---------------------------------------------------------------------------
        // reset both lists, then sort the comparators by their usefulness
        // for the query
        usedMolComparators = null;
        maybeUsedMolComparators.clear();

        int mcNo = molcomparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = (MolComparator) molcomparators.get(i);
            mc.setQuery(sub.molecule);

            int usefulForQuery = mc.isUsefulForQuery();
            if (usefulForQuery == 0) {
                addToUsedMolComparators(mc);
            } else {
                if (usefulForQuery == 1) {
                    maybeUsedMolComparators.add(mc);
                }
            }
        }
    } // setQueryForComparators


    private final void addToUsedMolComparators(MolComparator mc) {
        // At most one comparator of each class is kept, compared by class name.
        if (usedMolComparators == null) {
            usedMolComparators = new ArrayList();
        } else {
            // check to avoid adding twice a comparator consistently
            String currClassName = mc.getClass().getName();
            for (int i = 0; i < usedMolComparators.size(); i++) {
                if (currClassName.equals(usedMolComparators.get(i).getClass().getName())) {
                    return;
                }
            }
        }
        usedMolComparators.add(mc);
    } // addToUsedMolComparators


    /**
     * Adds the standard molecule comparators: the data S-group comparator
     * (if attached data matching is set), the bracket comparator (if mixture
     * S-group or polymer matching is set) and the reacting center comparator.
     */
    protected void createMolComparators() {
        // The data S-group comparator is added only when attached data matching is not set to
        // ignore.
        if (searchOptions.getAttachedDataMatch() != SearchConstants.ATTACHED_DATA_MATCH_IGNORE)
            addComparator(
                    new DataSgroupComparator(
                            searchOptions.getAttachedDataMatch(),
                            searchOptions.getAttachedDataPrefixes()));

        if (searchOptions.isMixSgroupMatching() || searchOptions.isPolymerMatching()) {
            BracketComparator bComp = new BracketComparator();
            addComparator(bComp);
            // The bracket comparator is shared with the polymer matcher.
            if (polymerSU != null) {
                polymerSU.setComparator(bComp);
            }
        }

        addComparator(new ReactingCenterComparator());
    } // createMolComparators


    protected void selectInitMode() {
        // Chooses how hydrogens are represented: mode 0 drops them, 1 keeps explicit H atoms, 2
        // adds implicit H as atoms. The target gets mode 2 whenever the query has an H that
        // matters, an atom that can stand for H, or the target has a special H, and never a lower
        // mode than the query.
        int queryMode = 0; // what is the minimum?
        int impHMatch = searchOptions.getImplicitHMatching();

        // Implicit H matching modes 0 and 1 decide from the molecules; mode 2 sets both sides to
        // 1; any other value leaves the target mode as it was and sets the query to 0.
        if (impHMatch == 0 ||
                impHMatch == 1) {
            // query
            int atomNo = 0;

            int atomCount = 0;
            int targetMode = 0;
            atomCount = sub.atomsLength;
            int i;
            // Stops at the first query atom that is an H relevant to the hit (every H when hit
            // arrays are needed) or an atom type that canContainH accepts.
            for (i = 0; i < atomCount; i++) {
                atomNo = sub.atoms[i].getAtno();
                if (atomNo == 1 && (
                        (isHitArrayNeeded || isSpecialH(sub.atoms[i], sub.molecule)))
                        || sub.canContainH(atomNo, i)
                   ) {
                    break;
                }
            }
            if (i < atomCount) {
                targetMode = Math.max(targetMode, 2);
                // With full fragment matching and exact radical, isotope or charge matching, the
                // query also turns its implicit H into atoms.
                if (searchOptions.isFullFragment() &&
                        (searchOptions.getRadicalMatching() == SearchConstants.RADICAL_MATCHING_EXACT ||
                        searchOptions.getIsotopeMatching() == SearchConstants.ISOTOPE_MATCHING_EXACT ||
                        searchOptions.getChargeMatching() == SearchConstants.CHARGE_MATCHING_EXACT)) {
                    queryMode = Math.max(queryMode, 2);
                } else {
                    queryMode = Math.max(queryMode, 1);
                }
            }
            // A pre-matched query hydrogen, looked up in the original query order, needs explicit
            // H atoms in the query.
            if (queryMode == 0) { // still
                for (int j = 0; j < preMatchLength; j++) {
                    if (isHydrogen(preMatchQueryAtoms[j], sub.origQuery==null?sub.molecule:sub.origQuery)){
                        queryMode = Math.max(queryMode, 1);
                    }
                }
            }

            // target

            atomCount = atomsLength;
            // The target is scanned only when the query has not already forced mode 2.
            if (targetMode != 2) {
                for (i = 0; i < atomCount; i++) {
                    atomNo = atoms[i].getAtno();
                    if (atomNo == 1
                            && isSpecialH(atoms[i], molecule)
                       ) {
                        break;
                    }
                }
                if (i < atomCount) {
                    targetMode = Math.max(targetMode, 2);
                    if (searchOptions.isFullFragment()) {
                        queryMode = Math.max(queryMode, 2);
                    } else {
                        queryMode = Math.max(queryMode, 1);
                    }
                }
            }

            // A SMARTS H reference in the query needs every target hydrogen as an atom.
            if (targetInit.isAllHydrogensNeeded) {
                targetMode = Math.max(targetMode, 2);
                if (queryMode == 0) {
                    queryMode = Math.max(queryMode, 1);
                }
            }

            // A pre-matched target hydrogen needs at least explicit H atoms in the target.
            if (targetMode == 0) {
                for (int j = 0; j < preMatchLength; j++) {
                    if (isHydrogen(preMatchTargetAtoms[j], molecule)){
                        targetMode = Math.max(targetMode, 1);
                    }
                }
            }


            // The target never uses fewer hydrogen atoms than the query.
            if (targetMode < queryMode) {
                targetMode = queryMode;
            }
            setInitMode(targetMode);
        } else if (impHMatch == 2) {
            setInitMode(1);
            queryMode = 1;
        }


        // sub.targetInit is detached while the query mode is set, so the unInitialize that a mode
        // change triggers keeps the query's flags and SMARTS trees; the flags are put back right
        // after.
        InitializationIndicator savedTargetInit = sub.targetInit;
        sub.targetInit = null;
        sub.setInitMode(queryMode);
        sub.targetInit = savedTargetInit;
    } // selectInitMode


    private boolean canContainH(int atomType, int index) {
        // True for R atoms, atom lists and not-lists, and for the pseudo labels AH, G1, QH, MH and
        // XH by their positions in SPECIAL_PSEUDO_INDEXES.
        if(atomType == 115 ||
           atomType == 110 ||
           atomType == 238) {
            return true;
        }
        if(atomType == 117) {
            int i = getSpecialPseudoIndex(index);
            if(i == 0 ||
               i == 21 ||
               i == 19 ||
               i == 23 ||
               i == 1){
                return true;
            }
        }
        return false;
    }


    private boolean isSpecialH(MolAtom atom, Molecule mol) {
        // An H is special when it cannot stand in for an ordinary implicit H: it is isolated, has
        // isotope, charge or radical, has query bonds, is bonded to another H, or its neighbour
        // has exactly two bonds and the other one is a double bond whose getStereo2 value is
        // exactly 128 or 64.
        boolean isCTspecificH = false;
        if(atom.getBondCount()>0) {
            MolAtom ligand = (MolAtom)atom.getLigand(0);
            int ne = ligand.getEdgeCount();
            if(ne == 2) {
                MolBond bond;
                if(ligand.getLigand(0) == atom) {
                    bond = ligand.getBond(1);
                } else {
                    bond = ligand.getBond(0);
                }
                if(bond.getType() == MolBond.DOUBLE) {
                    CNode ct1 = bond.getCTAtom1();
                    CNode ct4 = bond.getCTAtom4();
                    if(ct1 != null && ct4 != null){
                        int stereo = mol.getStereo2(bond, ct1, ct4, true);
                        if(stereo == 128 ||
                           stereo == 64) {
                            isCTspecificH = true;
                        }
                    }
                }
            }
        }
        return (atom.getEdgeCount()==0 ||
                atom.getMassno() != 0 ||
                atom.getCharge() != 0 ||
                atom.getRadical() != 0 ||
                atom.hasQueryBonds() ||
                (atom.getEdgeCount() == 1 && ((MolAtom)atom.getLigand(0)).getAtno()==1) ||
                isCTspecificH);

    }

    protected final void setInitMode(int mode) {
        // Changing the mode invalidates every table, since the number and order of internal atoms
        // depend on it.
        if (initMode != mode) {
            initMode  = mode;
            unInitialize();
        }
    } // setInitMode

    final int getInitMode() {
        return initMode;
    }

    /**
     * Builds the atom and bond tables of the molecule used by the search.
     */
    protected void initMolecule() throws SearchException {
        hasLP = false;
        int ac = this.atomsLength;
        // ic keeps each atom's implicit H count for the later passes; entries for H, lone pairs,
        // type 118 and excluded atoms stay 0.
        int[] ic = new int[ac];
        int eh = 0;
        int ih = 0;
        int nonieh = 0;
        int ex = 0;
        int lpc = 0;
        this.multiCenterCount = 0;

        this.idxAtomInMatomArray = ArrayTools.initArray(this.idxAtomInMatomArray, ac);
        this.idxAtomInMatomArrayLength = ac;

        for (int i = 0; i < ac; i++) {
            if (this.isExcluded(i)) {
                ex++; //count the excluded atoms
                continue;
            } else {
                int atno = this.atoms[i].getAtno();
                switch (atno) {
                case 1:
                    eh++; //count the explicit H atoms
                    break;
                case 111: // lone pair
                    this.hasLP = true;
                    if (this.lpIndices == null) {
                        this.lpIndices = new IntVector();
                    }
                    this.lpIndices.addElement(i);
                    lpc++;
                    break;
                case 118: // multicenter atom
                    this.multiCenterCount++;
                    break;
                default:
                    ic[i] = this.atoms[i].getImplicitHcount();
                    if (ic[i] >= 0) {
                        ih += ic[i];
                    }
                } // switch
            }
        } // for all atoms

        this.hasExplicitHydrogen = (eh != 0);
        // For 10 atoms with 1 excluded, 1 lone pair, 3 explicit H and 4 implicit H this is 8, then
        // 5 in mode 0 where H are dropped, or 12 in mode 2 where implicit H are added.
        int atomsInSearch = ac - ex - lpc - this.multiCenterCount; // number of atoms in the search
        if (this.initMode == 0) {
            atomsInSearch -= eh; // explicit hydrogens are left out
        } else
         if (this.initMode == 2) {
            atomsInSearch += ih; // implicit hydrogens are added as atoms
        }
        this.matom = ArrayTools.initArray(this.matom, atomsInSearch);
        this.abonds = ArrayTools.initArray(this.abonds, atomsInSearch);
        this.isotope = ArrayTools.initArray(this.isotope, atomsInSearch, 0);
        this.atomIdxInAtomsArray = ArrayTools.initArray(this.atomIdxInAtomsArray, atomsInSearch);

        this.matomLength = atomsInSearch;
        this.isotopeLength = atomsInSearch;
        this.atomIdxInAtomsArrayLength = atomsInSearch;

        // This pass gives consecutive internal indexes k to the kept atoms and counts their
        // internal bonds.
        int k = 0, i = 0, bondsCount = 0, b = 0;
        for (; i < ac; i++) {
            this.idxAtomInMatomArray[i] = -1;
            MolAtom ma = this.atoms[i];
            int an = ma.getAtno();
            if (isExcludedOrLP(i, an) || an == 118) {
                continue; // search doesn't depend on this atom: skip
            }
            int internalBondCount = ma.getEdgeCount(); // num of bonds of an atom
            int numLigands = internalBondCount;

            // The edge count is corrected neighbour by neighbour when a neighbour may be dropped
            // (excluded or lone pair) or stand for several atoms (a type 118 atom counts as the
            // internal atoms of its multicenter group).
            if ((this.initMode == 0 && this.hasExplicitHydrogen) || lpc > 0 || excludedAtomsLength > 0 || multiCenterCount > 0) {
                for (int j = 0; j < numLigands; j++) {
                    MolAtom oatom = (MolAtom) ma.getLigand(j);
                    int oAtomIndex = this.molecule.indexOf(oatom);
                    int atno = oatom.getAtno();
                    if (isExcludedOrLP(oAtomIndex, atno)) {
                        internalBondCount--; //adjacent excluded atoms and adjacent LP atoms
                    } else
                        if (atno == 118) {
                            internalBondCount--;
                            internalBondCount += getMultiCenterInternalAtomCount(oatom);
                        }
                }

                if (this.multiCenterCount >= 0) {
                    // An atom of a multicenter group also gets a bond to every internal neighbour
                    // of the group's central atom, with type 118 neighbours counted by the
                    // internal atoms of their own group.
                    for (int l = this.molecule.getSgroupCount() - 1; l >= 0; l--) {
                        Sgroup sg = this.molecule.getSgroup(l);
                        if (sg instanceof MulticenterSgroup) {
                            if (sg.indexOf(ma) != -1) {
                                MulticenterSgroup msg = (MulticenterSgroup) sg;
                                MolAtom c = msg.getCentralAtom();
                                for (int m = c.getBondCount() - 1; m >= 0; m--) {
                                    MolAtom coatom = (MolAtom) c.getLigand(m);
                                    int coAtomIndex = this.molecule.indexOf(coatom);
                                    int coatno = coatom.getAtno();
                                    if (coatno == 118) {
                                        internalBondCount += getMultiCenterInternalAtomCount(coatom);
                                    } else
                                        if (isInternalAtom(coAtomIndex, coatno)) {
                                            internalBondCount++;
                                        }
                                }
                            }
                        }
                    }
                }

            }
            // In mode 0 hydrogens get no internal index and the atom's explicit H bonds are
            // subtracted; in mode 2 each implicit H adds one bond slot.
            if (this.initMode == 0) {
                if (an == 1) {
                    continue; // H atom should be omitted - skip
                } else {
                    internalBondCount -= ma.getExplicitHcount();
                }
            } else
                if (this.initMode == 2) {
                internalBondCount += ic[i];
            }

            this.abonds[k] = internalBondCount; // number of bonds
            if (this.maxbonds < this.abonds[k]) { // determining maxbonds
                this.maxbonds = this.abonds[k];
            }
            bondsCount += this.abonds[k];
            // List and not-list atoms reserve room in lst for their members.
            if (an == 110 || an == 238) { // determining number of LST members
                b += this.atoms[i].getList().length;
            }
            this.matom[k] = an;
            this.isotope[k] = ma.getMassno();
            this.atomIdxInAtomsArray[k] = i;
            // Both directions of the index mapping are kept; skipped atoms keep -1 in
            // idxAtomInMatomArray.
            this.idxAtomInMatomArray[i] = k;
            k++;
        } // for
        // Each appended implicit H also has one bond slot of its own.
        if (this.initMode == 2) {
            bondsCount += ih;
        }

        this.bto = ArrayTools.initArray(this.bto, bondsCount);
        this.bFrom = ArrayTools.initArray(this.bFrom, bondsCount);
        this.btyp = ArrayTools.initArray(this.btyp, bondsCount);
        this.btoLength = bondsCount;
        this.btypLength = bondsCount;
        this.lst = ArrayTools.initArray(this.lst, b);
        this.bondidx = ArrayTools.initArray(this.bondidx, atomsInSearch);
        this.lstidx = ArrayTools.initArray(this.lstidx, atomsInSearch, 0);
        this.lstcnt = ArrayTools.initArray(this.lstcnt, atomsInSearch, 0);
        this.acharge = ArrayTools.initArray(this.acharge, atomsInSearch, 0);
        this.radical = ArrayTools.initArray(this.radical, atomsInSearch, 0);
        // usd and ind are sized by the widest atom because the testNode lookahead indexes them by
        // neighbour position.
        this.usd = ArrayTools.initArray(this.usd, this.maxbonds + 1);
        this.ind = ArrayTools.initArray(this.ind, this.maxbonds + 1);
        this.usdLength = this.maxbonds + 1;
        this.indLength = this.maxbonds + 1;

        hasDoubleBondStereo = false;
        ctiRecordsLength = 0;

        boolean isDaylightFormat = MolHandler.isDaylightFormat(this.molecule.getInputFormat());

        boolean hadDBSInSmarts = this.smartsBondTrees != null && this.hasDoubleBondStereo; // SMARTS double bond stereo in the query
        // In mode 0, hcount and hidx get one entry per internal atom, and hydrogens gets room for
        // the omitted explicit and implicit hydrogens.
        if (this.initMode == 0) {
            this.hcount = ArrayTools.initArray(this.hcount, atomsInSearch, 0);
            this.hidx = ArrayTools.initArray(this.hidx, atomsInSearch, 0);
            this.hcountLength = atomsInSearch;
            this.hydrogens = ArrayTools.initArray(this.hydrogens, (eh + ih) * 3, 0);
            this.hydrogensLength = (eh + ih) * 3;
        } else {
            // Other modes mark these arrays empty, keeping -1 for arrays that were never
            // allocated.
            if (this.hcountLength != -1) {
                this.hcountLength = 0;
            }
            if (this.hydrogensLength != -1) {
                this.hydrogensLength = 0;
            }
        }
        k = 0;
        bondsCount = 0;
        b = 0;
        int h = 0;
        // This pass fills lists, charges, radicals and bond slots in the same atom order as the
        // previous one, so k names the same internal atom.
        for (i = 0; i < ac; i++) {
            MolAtom ma = this.atoms[i];
            int an = ma.getAtno();
            if (isExcludedOrLP(i, an) || an == 118 || (this.initMode == 0 && an == 1)) {
                continue; // search doesn't depend on this atom: skip
            }
            if (an != 110 && an != 238) { // set LST fields
                this.lstcnt[k] = 0; // number of LST members
                this.lstidx[k] = -1; // LST index - negative means the atom is not a list atom
            } else {
                int[] list = ma.getList(); // fill with atomic numbers
                this.lstcnt[k] = list.length; // number of LST members
                this.lstidx[k] = b; // LST index
                for (int j = 0; j < this.lstcnt[k]; j++) {
                    this.lst[(b + j)] = list[j]; // listing LST members
                }
                b += this.lstcnt[k]; //count LST members
            }
            this.acharge[k] = ma.getCharge();
            this.radical[k] = ma.getRadical();
            // Bond slots are laid out atom after atom, so an atom's slots are contiguous from
            // bondidx[k] and every bond appears once from each end.
            this.bondidx[k] = bondsCount; //index of the first bond of this atom
            if (this.initMode == 0) {
                this.hidx[k] = h;
            }
            int edgeCount = ma.getEdgeCount();
            ih = ic[i];
            if (this.hcountLength > k) {
                this.hcount[k] = 0;
            }
            //process ligands
            for (int j = 0; j < edgeCount; j++) {
                MolBond bond = (MolBond) ma.getEdge(j);
                MolAtom oatom = (MolAtom) bond.getOtherNode(ma);
                int o = this.molecule.indexOf(oatom);
                int oAtno = oatom.getAtno();
                if (isExcludedOrLP(o, oAtno)) {
                    continue;
                }
                // In mode 0 an H neighbour becomes an entry of hydrogens and a count in hcount
                // instead of a bond slot.
                if (this.initMode == 0 && oAtno == 1) { // Hydrogen has to be omitted
                    this.hydrogens[h] = o;
                    this.hcount[k]++;
                    h++;
                } else {
                    // storeBond can write several slots when the neighbour is a type 118 atom, so
                    // bondsCount advances by its return value.
                    bondsCount += storeBond(bondsCount, i, o, oatom, oAtno, bond.getType(), bond.getFlags() & MolBond.TOPOLOGY_MASK);
                }
            }
            if (multiCenterCount > 0) {
                for (int l = this.molecule.getSgroupCount() - 1; l >= 0; l--) {
                    Sgroup sg = this.molecule.getSgroup(l);
                    if (sg instanceof MulticenterSgroup) {
                        if (sg.indexOf(ma) != -1) {
                            MulticenterSgroup msg = (MulticenterSgroup) sg;
                            MolAtom centralAtom = msg.getCentralAtom();
                            for (int m = centralAtom.getBondCount() - 1; m >= 0; m--) {
                                MolBond bond = centralAtom.getBond(m);
                                MolAtom oatom = (MolAtom) bond.getOtherNode(centralAtom);
                                int oIdx = this.molecule.indexOf(oatom);
                                int oAtno = oatom.getAtno();
                                if (isInternalAtom(oIdx, oAtno)) {
                                    bondsCount += storeBond(bondsCount, i, oIdx, oatom, oAtno, bond.getType(), bond.getFlags() & MolBond.TOPOLOGY_MASK);
                                }
                            }
                        }
                    }
                }
            }
            // Mode 2 leaves the last ih slots of the atom empty for its implicit H bonds, filled
            // after this loop; mode 0 records each implicit H as a negative entry in hydrogens.
            if (this.initMode == 2) {
                bondsCount += ih;
            } else
                if (this.initMode == 0) {
                for (int j = 0; j < ih; j++) {
                    this.hydrogens[h] = i == 0 ? Integer.MIN_VALUE : -i; // implicit hydrogens
                    h++;
                }
                this.hcount[k] += ih;
            }
            k++;
        }
        // Implicit H atoms are appended after the kept molecule atoms, from internal index ac - ex
        // - lpc - multiCenterCount; each gets one single bond back to its heavy atom and fills one
        // of the slots reserved at the end of that atom's range.
        if (this.initMode == 2) {
            // add implicit hydrogens
            h = ac - ex - lpc - this.multiCenterCount;
            for (i = 0; i < ac; i++) {
                int intI = this.idxAtomInMatomArray[i];
                ih = ic[i];
                for (int j = 0; j < ih; j++) {
                    this.abonds[h] = 1;
                    this.matom[h] = 1;
                    this.isotope[h] = 0;
                    this.acharge[h] = 0;
                    this.radical[h] = 0;
                    this.atomIdxInAtomsArray[h] = -1;
                    this.bondidx[h] = bondsCount;
                    this.lstcnt[h] = 0;
                    this.lstidx[h] = -1;
                    this.bto[bondsCount] = intI;
                    this.bFrom[bondsCount] = h;
                    this.btyp[bondsCount] = 1;
                    // For a heavy atom with abonds 4 and ih 2 whose slots start at 10, its
                    // hydrogens go to slots 12 and 13.
                    this.bto[this.bondidx[intI] + this.abonds[intI] - ih + j] = h;
                    this.bFrom[this.bondidx[intI] + this.abonds[intI] - ih + j] = intI;
                    this.btyp[this.bondidx[intI] + this.abonds[intI] - ih + j] = 1;
                    h++;
                    bondsCount++;
                }
            }
        }
        // multivalency check initialization
        this.multiValentV = ArrayTools.initArray(this.multiValentV, this.matomLength);
        // Needs hcount and the bond slots, so it runs after all bonds are stored.
        for (i = 0; i < this.matomLength; i++) {
            this.multiValentV[i] = isMultivalent(i);
            // true if at least one atom is multivalent
            this.hasMultiValent = this.hasMultiValent || this.multiValentV[i];
        }

        // SMARTS bond trees are prepared for the query, and for the target only in exact bond
        // matching, where compareBonds compares the trees of both sides.
        if (this._IAmTheQuery || this.searchOptions.isExactBondMatching()) {
            try {
                SmartsBondMatcher.prepareSMARTSTrees(this);
            } catch (ParseException e) {
                throw new SearchException(e);
            }
            SmartsBondMatcher.analyseTrees(this, this.targetInit);
        }

        // set up double bond stereo constraints

        if (hadDBSInSmarts) {
            this.hasDoubleBondStereo = true;
        }
        // Cis/trans records need the final bond tables, so they are built last.
        initDBStereo(isDaylightFormat);
        this.initialized = true;
    } // initMolecule


    private int getMultiCenterInternalAtomCount(MolAtom oatom) {
        // Counts the atoms of the multicenter group containing oatom that get an internal index; 0
        // when no group contains it.
        int mcInnerAtoms = 0;
        MulticenterSgroup msg = this.molecule.findContainingMulticenterSgroup(oatom);
        if (msg != null) {
            for (int l = msg.getAtomCount() - 1; l >= 0; l--) {
                MolAtom sgAtom = msg.getAtom(l);
                int sgAtomIdx = this.molecule.indexOf(sgAtom);
                if (isInternalAtom(sgAtomIdx, sgAtom.getAtno())) {
                    mcInnerAtoms++;
                }
            }
        }
        return mcInnerAtoms;
    }

    private boolean isExcludedOrLP(int o, int oAtno) {
        return isExcluded(o) || oAtno == 111;
    }

    private boolean isInternalAtom(int oAtomIndex, int atno) {
        // Internal atoms are those kept by initMolecule: not excluded, not a lone pair, and not a
        // hydrogen in mode 0.
        return !isExcluded(oAtomIndex) && !(this.initMode == 0 && atno == 1) && atno != 111;
    }

    private int storeBond(int bondIdx, int fromAtom, int toAtomIdx, MolAtom toAtom, int toAtno, int type, int topology) {
        // Writes bond slots from fromAtom, both ends given as molecule indexes and stored as
        // internal ones; a type 118 neighbour is replaced by one slot per internal atom of its
        // group. Returns the number of slots written.
        int deposited = 0;
        if (toAtno == 118) {
            MulticenterSgroup msg = this.molecule.findContainingMulticenterSgroup(toAtom);
            if (msg != null) {
                for (int l = msg.getAtomCount() - 1; l >= 0; l--) {
                    MolAtom sgAtom = msg.getAtom(l);
                    int sgAtomIdx = this.molecule.indexOf(sgAtom);
                    int sgAtomNo = sgAtom.getAtno();
                    if (isInternalAtom(sgAtomIdx, sgAtomNo)) {
                        deposited += storeBond(bondIdx + deposited, fromAtom, sgAtomIdx, sgAtom, sgAtomNo, type, topology);
                    }
                }
            }
        } else {
            this.bto[bondIdx] = this.idxAtomInMatomArray[toAtomIdx];
            this.bFrom[bondIdx] = this.idxAtomInMatomArray[fromAtom];
            this.btyp[bondIdx] = type;
            // A topology flag allocates bondTopology lazily and tells this side that ring
            // membership is needed.
            if (topology != 0) {
                this.targetInit.isRingMembershipNeeded = true;
                this.bondTopology = ArrayTools.initArray(this.bondTopology, btypLength, 0);
                this.bondTopology[bondIdx] = topology;
            }
            deposited++;
        }
        return deposited;
    }

    /* initialize DB stereo constraint */
    protected void initDBStereo(boolean isDaylightFormat) {
        // grinv is computed at most once per call, and only when an end has to be tested for
        // symmetry.
        int[] grinv = null;

        for (int bondIdx = 0; bondIdx < this.btoLength; bondIdx++) {
            // Each double bond has one slot at each end, and both slots get records under their
            // own slot index.
            if (this.btyp[bondIdx] == 2) {
                int atom1 = this.bFrom[bondIdx], atom2 = this.bto[bondIdx];
                int origAtom1 = this.atomIdxInAtomsArray[atom1];
                int origAtom2 = this.atomIdxInAtomsArray[atom2];
                // The molecule bond is found from the molecule indexes of both ends.
                int origBondIdx = this.molecule.getBtab()[origAtom1][origAtom2];
                MolBond bond = this.molecule.getBond(origBondIdx);

                if (isCTCheckNeeded(bond, isDaylightFormat)) {

                    storeCTIForBond(bondIdx, bond, atom1, atom2);

                    if (this.searchOptions.getStereoModel() == SearchConstants.STEREO_MODEL_COMPREHENSIVE) {
                        if (grinv == null) { // calculate grinv only on demand
                            grinv = new int[this.molecule.getAtomCount()];
                            this.molecule.getGrinv(grinv, 3);
                        }

                        // Under the comprehensive model a double bond with a symmetric end is
                        // marked, and compareCT accepts it against any query configuration.
                        if (isSymm(atom1, atom2, grinv, origAtom1) || isSymm(atom2, atom1, grinv, origAtom1)) {
                            this.isSymmetrical = ArrayTools.initArray(isSymmetrical, this.btypLength);
                            this.isSymmetrical[bondIdx] = true;
                        }
                    }
                }
            }
        }
    }

    // checks if both neighbors of an endpoint atom have the same connectivity using an invariant;
    // generated hydrogens (no original atom) count as equivalent to each other
    private boolean isSymm(int atom1, int atom2, int[] grinv, int origAtom1) {
        // use grinv invariant
        int nBonds = this.abonds[atom1];
        // Ends with one neighbour, or with four or more, are never treated as symmetric.
        if (nBonds >= 4 || nBonds <= 1) {
            return false;
        }
        // collect the neighbors other than atom2
        int[] n = new int[2];
        int nc = 0;
        for (int i = 0; i < nBonds; i++) {
            int n1 = this.bto[this.bondidx[atom1] + i];
            if (n1 != atom2) {
                n[nc++] = n1;
            }
        }
        for (int i = 0; i < nc; i++) {
            // convert back to the original atom index
            n[i] = this.atomIdxInAtomsArray[n[i]];
        }

        if (nc == 2) {
            // both neighbors exist
            int g0 = n[0] == -1 ? -1 : grinv[n[0]];
            int g1 = n[1] == -1 ? -1 : grinv[n[1]];

            // Two other neighbours are equivalent when their graph invariants are equal; two
            // appended hydrogens, both -1, also count as equal.
            return g0 == g1; // true iff both neighbors are equivalent
        } else {
            // one neighbor besides atom2
            int g0 = n[0] == -1 ? -1 : grinv[n[0]];

            // With a single other neighbour, only an appended hydrogen counts, and only when the
            // atom has exactly one hydrogen in total.
            if (g0 == -1) {
                // the neighbor is a generated hydrogen, check the hydrogen count of the atom
                MolAtom a = atoms[origAtom1];
                return (a.getImplicitHcount() + a.getExplicitHcount()) == 1;
            } else {
                return false;
            }
        }
    }

    protected void initDBSWaitsFor() {
        // For each record takes the largest internal index among its two neighbours and the two
        // ends of its bond slot, then sorts record numbers by it; a record with neighbours 3 and 8
        // on a bond from 4 to 5 gets 8.
        this.dBSWaitsFor = ArrayTools.initArray(this.dBSWaitsFor, this.ctiRecordsLength);
        this.dBSRecord = ArrayTools.initArray(this.dBSRecord, this.ctiRecordsLength);
        for (int i = 0; i < this.ctiRecordsLength; i++) {
            this.dBSRecord[i] = i;
            // dBSWaitsFor is the maximum of the atoms that determine the stereo
            int max, bi;
            max = this.ctiRecords[i * 4 + 1];
            max = Math.max(max, (this.ctiRecords[i * 4 + 2]));
            bi = this.ctiRecords[i * 4 + 0]; // bond index
            max = Math.max(max, this.bFrom[bi]);
            max = Math.max(max, (this.bto[bi]));

            this.dBSWaitsFor[i] = max;
        }
        IntIntQuickSort sorter = new IntIntQuickSort(1, this.dBSWaitsFor, this.dBSRecord);
        sorter.qsort(0, this.ctiRecordsLength - 1);
        if (this.searchOptions.verbose) {
            System.err.println("DBSWaitsFor:" + Dumper.dumpIntArray(this.dBSWaitsFor));
            System.err.println("DBSRecord  :" + Dumper.dumpIntArray(this.dBSRecord));
        }
    }

    private void initChirality() {
        int ac = atomsLength;

        atomStereo = ArrayTools.initArray(atomStereo, matomLength);
        parity = ArrayTools.initArray(parity, matomLength);
        parityLength = matomLength;
        hasAtomStereo = false;
        hasSpecificAtomStereo = false;
        stereoGroupType = null;
        stereoGroupNumber = null;
        prevIndexInStereoGroup = null;
        int k = 0, i;
        for (i = 0; i < ac; i++) {
            // Atoms without an internal index get no parity or stereo entry.
            if (idxAtomInMatomArray[i] == -1) {
                continue;
            }
            parity[k] = getParity(i);

            atomStereo[k] = getAtomStereo(atoms[i], parity[k]);
            if (atomStereo[k] != 0) {
                if (!hasAtomStereo) {
                    hasAtomStereo = true;
                    initEnhStereoArrays();
                }
                if ((parity[k] & StereoConstants.PARITY_UNSPEC) == 0) {
                    hasSpecificAtomStereo = true;
                }
                MolAtom ma = molecule.getAtom(i);
                int sgt = ma.getStereoGroupType();
                int sgtn = -1;
                // Group numbers are kept only for group types 2 and 3; an atom without a group
                // becomes type 3 with number -2 unless the molecule or the options use absolute
                // stereo, in which case it becomes type 1.
                if (2 == sgt || 3 == sgt) {
                    sgtn = ma.getStereoGroupNumber();
                }
                if (0 == sgt) {
                    // defaults
                    if (!molecule.isAbsStereo() && !searchOptions.isTargetAbsoluteStereo()) {
                        sgt = 3;
                        sgtn = - 2;
                    } else {
                        sgt = 1;
                    }
                }
                stereoGroupType[k] = sgt;
                stereoGroupNumber[k] = sgtn;
            }
            k++;
        }
        // initializing parity and atomsStereo for the hidden/root part of the query.
        for (i = ac; i < parityLength; i++) {
            atomStereo[i] = 0;
            parity[i] = 0;
        }

        // initialize the chiralAtomes array which contains
        // the indices of the chiral atoms
        // ordered by the second index

        // Not at the Target
        if (_IAmTheQuery) {

            // The query needs the stereo arrays also when the target asks for chirality, even
            // without stereo atoms of its own.
            if (targetInit.isChiralityNeeded && !hasAtomStereo) {
                hasAtomStereo = true;
                initEnhStereoArrays();
            }


            if (hasAtomStereo) {
                // chiralAtoms is kept sorted by the highest internal index among each stereo atom
                // and its neighbours, inserting by binary search; a stereo atom 2 with neighbours
                // 1, 5 and 3 gets key 5.
                chiralAtoms = new int[matomLength];
                chiralAtomWaitsFor = new int[matomLength];
                chiralAtomsLenght = 0;
                for (int j = 0; j < matomLength; j++) {
                    if (atomStereo[j] != 0) {
                        int max = j;
                        for (int l = 0; l < abonds[j]; l++) {
                            int neigh = bto[bondidx[j] + l];
                            if (neigh > max) {
                                max = neigh;
                            }
                        }
                        // inserting atom //
                        int insertionPoint = ArrayTools.binarySearch(chiralAtomWaitsFor, max, 0, chiralAtomsLenght - 1);
                        // A negative result is decoded to the insertion point; when an equal key
                        // is found the new atom goes at that position.
                        if (insertionPoint < 0) {
                            insertionPoint = -1 - insertionPoint;
                        }
                        System.arraycopy(
                                chiralAtoms,
                                insertionPoint,
                                chiralAtoms,
                                insertionPoint + 1,
                                chiralAtomsLenght - insertionPoint);
                        System.arraycopy(
                                chiralAtomWaitsFor,
                                insertionPoint,
                                chiralAtomWaitsFor,
                                insertionPoint + 1,
                                chiralAtomsLenght - insertionPoint);
                        chiralAtoms[insertionPoint] = j;
                        chiralAtomWaitsFor[insertionPoint] = max;
                        chiralAtomsLenght++;
                    }
                }
                if (searchOptions.verbose) {
                    System.err.println("chiralAtomsLength = " + chiralAtomsLenght);
                    System.err.println("chiralAtoms:" + Dumper.dumpIntArray(chiralAtoms));
                    System.err.println("chiralAtomWaitsFor:" + Dumper.dumpIntArray(chiralAtomWaitsFor));
                }
                if (hasAtomStereo) {
                    // Each chiral atom of a group type other than 0 or 1 is linked to the first
                    // atom in the list with the same group type and number; the first atom of a
                    // group keeps -1.
                    for (i = 1; i < chiralAtomsLenght; i++) {
                        int chAtom = chiralAtoms[i];
                        int stGT = stereoGroupType[chAtom];
                        if (stGT != 0 && stGT != 1) {
                            // first chiral atom in the list with the same stereo group
                            int otherChIdx = 0;
                            int otherChAtom = chiralAtoms[otherChIdx];
                            while (stereoGroupType[otherChAtom] != stereoGroupType[chAtom]
                                    || stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
                                otherChIdx++;
                                otherChAtom = chiralAtoms[otherChIdx];
                            }
                            if (otherChAtom != chAtom) {
                                prevIndexInStereoGroup[chAtom] = otherChAtom;
                            }
                        }
                    }
                    for (int j = 0; j < matomLength; j++) {
                    }
                }
            }
        }

        if (searchOptions.verbose) {
            System.err.println("parity:" + Dumper.dumpIntArray(parity));
        }
        chiralityInitialized = true;
    }

    private void initEnhStereoArrays() {
        // Type 0, number -1 and no previous group member are the defaults for every internal atom.
        stereoGroupType = ArrayTools.initArrayAndFill(stereoGroupType, matomLength, 0);
        stereoGroupNumber = ArrayTools.initArrayAndFill(stereoGroupNumber, matomLength, -1);
        prevIndexInStereoGroup = ArrayTools.initArrayAndFill(prevIndexInStereoGroup, matomLength, -1);
    }

    private final int getParity(int i) {
        // The global model asks the molecule for its global parity, any other model for its local
        // parity.
        if (searchOptions.getStereoModel() == SearchConstants.STEREO_MODEL_GLOBAL) {
            return molecule.getParity(i);
        } else {
            return molecule.getLocalParity(i);
        }
    }

    private void initAromatic() {
        aromaticLength = -1;
        hasAmbigArom = false;
        // The target computes aromaticity only when the query has an aromaticity array or asked
        // for it, and never in exact query atom matching, where it uses the query encoding as
        // well.
        if (!_IAmTheQuery && !searchOptions.isExactQueryAtomMatching()) {
            // Initializing the aromatic for the target
            if (!isAromaticityNeededInTarget()) {
                return;
            }
            aromatic = ArrayTools.initArray(aromatic, matomLength);
            aromaticLength = matomLength;
            int j = 0;
            int i;
            for (i = 0; i < atomsLength; i++) {
                if (idxAtomInMatomArray[i] == -1) {
                    continue;
                }
                aromatic[j] = getTargetAromaticity(j);
                j++;
            }
            // Appended implicit hydrogens get 2, the value getTargetAromaticity gives atoms
            // without aromatic bonds.
            if (initMode == 2) {
                for (i = atomsLength; i < matomLength; i++) {
                    aromatic[i] = 2;
                }
            }
        } else {
            // The array is allocated at the first atom with a nonzero value, so a query without
            // any keeps aromaticLength at -1 and the target skips aromaticity.
            int j = 0;
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = atoms[i];
                if (idxAtomInMatomArray[i] == -1) {
                    continue;
                }
                int value = getQueryAromaticity(atom, j);
                if (value != 0) {
                    if (aromaticLength < matomLength) {
                        aromatic = ArrayTools.initArrayAndFill(aromatic, matomLength, 0);
                        aromaticLength = matomLength;
                    }
                    // the target needs aromaticity too
                    targetInit.isAromaticityNeeded = true;
                    // A remaining value of exactly 3 is stored as 0.
                    aromatic[j] = value == 3 ? 0 : value;
                }
                j++;
            }
        }
    }

    /**
     * Whether aromaticity information is needed in the target.
     */
    protected boolean isAromaticityNeededInTarget() {
        return sub.aromaticLength >= 0 || targetInit.isAromaticityNeeded;
    }

    private int getQueryAromaticity(MolAtom atom, int atomIdx) {
        // Query values 1 and 2 are returned unchanged and 3 is read as 0; for other values the
        // atom's own bond aromaticity is added only when it is 1. In exact mode the value is also
        // kept shifted by QUERY_AROMATICITY_SHIFT, so 1 becomes 32 | 1 = 33.
        int v = atom.getQueryAromaticity();
        if (v == 3) {
            v = 0;
        }

        final int vq = v;
        if (searchOptions.isExactQueryAtomMatching()) {
            v <<= 5;
            v |= vq;
        }
        /*
         * Unless the query atom is aromatic (1) or aliphatic (2),
         * the aromaticity of the atom's own bonds is added.
         */
        if (vq != 1 && vq != 2) {
            int ta = getTargetAromaticity(atomIdx);
            if (ta == 2 || ta == 3) {
                ta = 0;
            }
            v |= ta;
            return v;
        }
        return v;
    }

    /**
     * Returns 1 if the atom has an aromatic bond, 2 otherwise.
     */
    protected int getTargetAromaticity(int atomIdx) {
        // Bond type 4 is treated as aromatic here, as in isMultivalent and isUnsaturatedAtom.
        int bi = bondidx[atomIdx];
        for (int i = 0; i < abonds[atomIdx]; i++) {
            if (btyp[bi + i] == 4) {
                return 1;
            }
        }
        return 2;
    }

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

		// Query branch: each property found becomes a per-internal-atom array filled with -1,
		// meaning no constraint, and sets the targetInit flag so the target computes the same
		// property.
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
							// Under equal matching, or auto matching with a Daylight format query,
							// the count must equal the target's; otherwise 0 still means exactly
							// none, and other values become at-least limits with the atom's
							// explicit H count added, so H1 on an atom with one explicit H
							// requires at least 2.
							if (searchOptions.getHCountMatching() == SearchConstants.HCOUNT_MATCHING_EQUAL
									|| searchOptions.getHCountMatching() == SearchConstants.HCOUNT_MATCHING_AUTO && MolHandler.isDaylightFormat(molecule.getInputFormat())) {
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
							// R0 and the value 256 ask only about ring membership, which the ring
							// classifier answers; other values need full ring counts from the
							// SSSR.
							if (value == 256 || value == 0) {
								this.targetInit.isRingMembershipNeeded = true;
							} else {
								this.targetInit.isRingCountNeeded = true;
							}
							ringCount[k] = value;
						}

						value = atom.getQPropAsInt("r");
						if (value != -1) {
							// r with 256 is stored as a ring membership question in ringCount;
							// other values are smallest ring sizes.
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
							
							// Values above 6 are capped at 6, which compareAtomQueryProperties
							// reads as six or more.
							if (value > 6) {
								value = 6;
							} else if (value == -2){ // solve !H
								// encoded as 1000000 + 1000 * (number of forced non-H bonds)
								// + (number of forced non-H bonds that could match to H too)
								
								int qSubst = 0;
								int qCanBeH = 0;
								// For an atom with three query neighbours that are not plain H,
								// one of which could match H, and no attachment point, the value
								// becomes 1000000 + 3000 + 1 = 1003001, accepting 2 or 3 target
								// substituents.
								for	(int j = 0; j < abonds[k]; j++){
									int n = bto[bondidx[k] + j];
									if (!isPlainH(n)){
										qSubst++;
										if (canMatchToH(n, true)){
											qCanBeH++;
										}
									}	
								}
								
								int att = atom.getAttach();
								// Attachment points add forced substituents: one for types 1 and
								// 2, two for type 3.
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
							// The count is taken from the query's own ring bonds or bonds flagged
							// TOPOLOGY_RING; two such bonds give 1002, compared as exactly 2.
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
									// bond when the flag equals TOPOLOGY_RING, even if the classifier finds
									// no ring.
									int top = bond.getFlags() & MolBond.TOPOLOGY_MASK;
									// ring bond, or bond whose topology flag is TOPOLOGY_RING
									if (qbc.isRingBond(atomiInMol, n) || top == MolBond.TOPOLOGY_RING) {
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
			// Bond topology or SMARTS bond trees also count as query properties, so the target
			// prepares its side.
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
				
				
			// Target arrays are allocated only for what the query flagged; ring counts and sizes
			// start at 0 so they can be incremented below.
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
				ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, 0);
				ringCountLength = matomLength;
			}

			if (this.targetInit.isRingSizeNeeded) {
				smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, 0);
				smallestRingSizeLength = matomLength;
			}
			
			// The target computes substituent counts whenever the query has any s value.
			if (sub.substCountLength != -1) {
				substCount = ArrayTools.initArrayAndFill(substCount, matomLength, 0);
				substCountLength = matomLength;
			}
			
			
			if ((sub.ringBondCountLength != -1) ||  this.targetInit.isRingBondCountNeeded ) {
				ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, 0);
				ringBondCountLength = matomLength;
			}


			int[][] rings;
			// SSSR rings are fetched only for ring counts or smallest ring sizes.
			if (this.targetInit.isRingCountNeeded || this.targetInit.isRingSizeNeeded) {
				rings = molecule.getSSSR();
			} else {
				rings = null;
			}
			
			
			
			
			// Fragment ids give each target atom its component group; an appended implicit H takes
			// the id of the heavy atom in its only bond slot.
			if (this.targetInit.isComponentNumberNeeded){
			    componentLevelGrouping = ArrayTools.initArrayAndFill (componentLevelGrouping, matomLength, -1);
			    componentLevelGroupingLength = matomLength;
			    int[] fragIds = molecule.getFragIds ();
     		    for (int l = 0; l < componentLevelGroupingLength; l++){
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

			

			// One classifier serves ring atom, ring bond and ring bond count questions.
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
							// Connection counts edges plus implicit H, so explicit and implicit
							// hydrogens are both included.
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
									if (rings[l][m] == i) {
										if (this.targetInit.isRingCountNeeded) {
											ringCount[k]++;
										}
										if (this.targetInit.isRingSizeNeeded) {
											// The first SSSR ring listing the atom sets its ring
											// size; later rings leave it.
											if (smallestRingSize[k] == 0) {
												smallestRingSize[k] = rings[l].length;
											}
										}
										// Stops after the atom is found in this ring, so each ring
										// adds at most one to the count.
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
								// Counts molecule neighbours that are not H or are isotopic H,
								// including neighbours the search leaves out.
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
								if (targetRingClassifier.isRingBond(atomidx, neighidx)) {
									ringBondCount[k]++;
								}
							}
						}
						
						
						
						
						

						k++;
					}
					
				}
			}
			
			// Appended implicit hydrogens have one connection and valence 1.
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
	

    /**
     * Returns a new BondClassifier on every call.
     */
    protected RingClassifier getTargetRingClassifier () {
        return new BondClassifier ();
    }
    
    private void initLPQuery(){
	    	// Counts for each internal atom the lone pair atoms bonded to it; an isolated lone
	    	// pair only produces a warning.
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
    
    
    private void initLPTarget(){
		// Starts from the lone pair counts the molecule reports for each real atom, then adds
		// explicit lone pair atoms bonded to it.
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
	        
	    // Only the query is rearranged, once per query, and not when the options ask to keep the
	    // query order.
	    if (! _IAmTheQuery || origQuery != null || searchOptions.isKeepQueryOrder()) {
	    } else {
	    	
	    	AtomRearranger ar = new AtomRearranger(molecule);
	    	origQuery = molecule;
	    	
	    	Molecule mol = ar.getRearrangedMolecule();
	    	// An unchanged molecule means no index mapping is needed.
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
		// The array is reused when large enough; trailing slots are nulled so atoms of a larger
		// earlier molecule are not referenced.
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

	private void fillWithSpaces(StringBuffer sb, int value, int length) {
		// A non-negative value replaces the buffer content with the number; in both cases the
		// buffer is then padded with spaces to length.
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
		// Prints map as a grid of T and dot marks, with the diagonal cell in parentheses in
		// perfect search, followed by depth and the assigned idx entries.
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

		// Every pair starts as a candidate.
		for (int i = 0; i < mapLength; i++) {
			map[i] = true;
		}
		// Pre-matched pairs fix their query row and target column; indexes are moved to the
		// rearranged query and then to internal indexes, and pairs out of range or without an
		// internal atom are ignored.
		for (int i = 0; i < preMatchLength; i++) {			
			int tAtom = preMatchTargetAtoms[i];
			int qAtom = preMatchQueryAtoms[i];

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

		// Atom tests run only on cells still true, so cells removed by pre-matching are not
		// tested; a row with no candidate ends initialization with foundZeroLineInMap set, which
		// findFirst0 reads as no hit.
		for (int k = 0, i = 0; i < qryAtoms; i++) {
			idx[i] = 0;
			foundZeroLineInMap = true;
			if (stopping) {
				return;
			}
			for (int j = 0; j < strAtoms; j++, k++) {
				if (map[k]) {
					map[k] = compareAtoms(i, j);
				}
				if (map[k]) {
					map[k] = compareHydrogens(i, j);
				}
				if (map[k]) {
					foundZeroLineInMap = false;
				}
			}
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

		// Neighbourhood refinement repeats until a pass removes nothing, because each removed cell
		// can invalidate others.
		do {

			c = refine();
		} while (c);

		if (searchOptions.verbose) {
			System.err.println("Refined:");
			printMap();
		}
		if (foundZeroLineInMap) {
			if (searchOptions.verbose) {
				System.err.println("Found zero line during refining. Exiting..");
			}
			return;
		}
		// Homology setup follows refinement and precedes the first map snapshot, so its changes
		// are part of level 0 of the stack.
		initHomology();
		initMapStack();

		if (searchOptions.verbose) {
			System.err.println("After HomologyInit:");
			printMap();
		}
		pushMap();
	}


    protected void initHomology(){
    }

//************************* FILTERING *****************************************

    /**
     * Clears map atoms which can not match to tAtom during the search.
     * @param qAtom query atom index.
     * @param tAtom target atom index.
     */
    protected void clearRowColumn(int qAtom, int tAtom) {
        // Keeps only cell (qAtom, tAtom) in the row, at its previous value, and clears the column
        // for rows from depth onward; assigning query 2 to target 5 makes 5 unavailable to those
        // rows but keeps row 2's cell if it was true.
        boolean interSect = getMap(qAtom, tAtom);
        for (int x = qAtom * strAtoms; x < (qAtom + 1) * strAtoms; x++) //clear row
        {
            map[x] = false;
        }
        clearColumn(tAtom);
        setMap(qAtom, tAtom, interSect);
    }

    /**
     * Clears possible maps in the given column. This method assumes
     * that the atoms corresponding to rows in question
     * can not be mapped to the tAtom target atom.
     * @param tAtom target atom (column) index.
     */
    protected final void clearColumn(int tAtom) {
        // Rows below depth are assigned already and are left untouched.
        for (int i = depth; i < qryAtoms; i++) {
            setMap(i,tAtom, false);
        }
    }


    private void initMapStack() {
        int stackSize = qryAtoms;

        // Level l saves rows l onward, strAtoms * (qryAtoms - l) cells, so all levels together
        // need strAtoms * qryAtoms * (qryAtoms + 1) / 2; 100 target and 50 query atoms give
        // 127500, under the limit, so every level is kept.
        if (lowMemMode == 0) {
            // choose the mode by the memory the full map stack would need
            long memoryNeed = ((((strAtoms * qryAtoms) * (qryAtoms + 1)) / 2));
            if (memoryNeed > 1024 * 1024) {
                currLowMemMode = 1;
            }
            else {
                currLowMemMode = 2;
            }
        }

        // low memory mode keeps a single map stack level
        if (currLowMemMode == 1) {
            stackSize = 1;
        }
        // The stack array only grows; existing level arrays are reused by initArray.
        if (mapStack == null || mapStack.length < stackSize) {
            final boolean[][] newMapStack = new boolean[stackSize][];
            if (mapStack != null) {
                System.arraycopy(
                        mapStack, 0,
                        newMapStack, 0,
                        mapStack.length);
            }
            mapStack = newMapStack;
        }
        for(int l = 0;l<stackSize;l++){
            mapStack[l] = ArrayTools.initArray(mapStack[l], strAtoms*(qryAtoms-l));
        }
    }

//*****************************************************************************
//**************** Atom and Bond Matching *************************************
//*****************************************************************************

    /**
     * Compares atom types of queryAtom and targetAtom.
     * @param queryAtom query atom index.
     * @param targetAtom target atom index.
     * @return true if the atoms match.
     */
    protected boolean compareAtomTypes(int queryAtom, int targetAtom) {
        int l;
        // Exact query atom matching needs equal internal types, lists holding the query members,
        // the same R group number for R atoms and the same alias for pseudo atoms, and finally
        // equal query strings, two nulls counting as equal.
        if (searchOptions.isExactQueryAtomMatching()) {
            if (sub.matom[queryAtom] != matom[targetAtom]) {
                return false;
            }
            switch (sub.matom[queryAtom]) {
            case 110: // atom list
            case 238: // not list
                if (sub.lstcnt[queryAtom] != lstcnt[targetAtom]) {
                    return false;
                }
                for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                    int m;
                    for (m = 0; m < lstcnt[targetAtom] &&
                                sub.lst[sub.lstidx[queryAtom] + l] != lst[lstidx[targetAtom] + m]; m++){ }
                    if (m == lstcnt[targetAtom]) {
                        return false;
                    }
                }
                break;
            case 115: // R atom
                if (sub.atoms[sub.atomIdxInAtomsArray[queryAtom]].getRgroup() !=
                    atoms[atomIdxInAtomsArray[targetAtom]].getRgroup()) {
                    return false;
                }
                break;
            case 117: // pseudo atom
                if (!isPseudoMatching(queryAtom, targetAtom)) {
                    return false;
                }
                break;
            }
            // querystrs match if they are the same
            int queryAtomsIndex = sub.atomIdxInAtomsArray[queryAtom];
            String qs = (queryAtomsIndex != -1) ? sub.atoms[queryAtomsIndex].getQuerystr() : null;
            int targetAtomsIndex = atomIdxInAtomsArray[targetAtom];
            String ts = (targetAtomsIndex != -1) ? atoms[targetAtomsIndex].getQuerystr() : null;
            if(qs == null){
                return (ts == null);
            }else{
                return qs.equals(ts);
            }
        } else {
            switch (sub.matom[queryAtom]) {
                case 110: // atom list
                    // The target type must be one of the list members: for list [7, 8] a target
                    // nitrogen passes and a carbon fails.
                    for (l = 0; l < sub.lstcnt[queryAtom] &&
                                sub.lst[sub.lstidx[queryAtom] + l] !=
                                matom[targetAtom]; l++){ }
                    if (l == sub.lstcnt[queryAtom]) {
                        return false;
                    }
                    break;
                case 113: // heteroatom: carbon does not match
                    if (matom[targetAtom] == 6) {
                        return false;
                    }
                // Any non-H target matches; a plain H matches only if the query atom may map to H;
                // any other H needs a Daylight format query or an H reference in the query's
                // SMARTS.
                case 112: // any atom
                    if (matom[targetAtom] != 1) {
                        return true; //not hydrogen
                    }
                    if(isPlainH(targetAtom)){
                        return sub.canMatchToH(queryAtom, true);
                    }
                    if (!MolHandler.isDaylightFormat(
                                 getQuery().getInputFormat()) &&
                        !sub.hasHReferenceInSMARTS(queryAtom)) {
                        return false;
                    }
                    break;
                case 115: // R atom
                    // Undefined R atom option 1 requires a target R atom; every other value
                    // accepts any target atom.
                    switch (searchOptions.getUndefinedRAtom()) {
                    case 0:
                        return true;
                    case 1:
                        if (matom[targetAtom] != 115) {
                            return false;
                        }
                        return true;
                    default:
                    }
                    return true;
                case 117: // pseudo atom
                    if (!isSpecialPseudoMatching(queryAtom,targetAtom)) {
                        return false;
                    }
                    break;
                case 238: // not list
                    // A not-list fails on any listed type, and on a plain H unless the query atom
                    // may map to H.
                    for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                        if (sub.lst[sub.lstidx[queryAtom] + l] ==
                            matom[targetAtom]) {
                            return false;
                        }
                    }
                    if (isPlainH(targetAtom) && !sub.canMatchToH(queryAtom, true)) {
                        return false;
                    }
                    break;
                default:
                    // All other types must be identical.
                    if (sub.matom[queryAtom] != matom[targetAtom]) {
                        return false;
                    }
            }
        }
        return true;
    }

    private final boolean canMatchToH(int queryAtom, boolean toPlainH) {
        // Tells whether a query atom, by internal index on the query searcher, may map to a
        // hydrogen. H and R atoms always may, lists only if they contain 1; a not-list without 1
        // may in non-Daylight formats and otherwise falls to the any-atom rule, which needs an H
        // reference in SMARTS unless toPlainH is false and the target is in a Daylight format.
        switch (matom[queryAtom]) {
        case 1:
        case 115:
            return true;
        case 110: {
            int idx = lstidx[queryAtom];
            for (int i = 0; i < lstcnt[queryAtom]; i++) {
                if (lst[idx + i] == 1) {
                    return true;
                }
            }
            return false;
        }
        case 238: {
            int idx = lstidx[queryAtom];
            for (int i = 0; i < lstcnt[queryAtom]; i++) {
                if (lst[idx + i] == 1) {
                    return false;
                }
            }
            if(!MolHandler.isDaylightFormat(molecule.getInputFormat())){
                return true;
            }
        }
        case 112:
            if (!hasHReferenceInSMARTS(queryAtom) &&
                (toPlainH || !MolHandler.isDaylightFormat(getTarget().
                                                          getInputFormat()))) {
                return false;
            }
            return true;
        case 117: {
            // special pseudo atom lists which can contain hydrogen
            int qPseudoIdx = getSpecialPseudoIndex(queryAtom);
            // Of the special pseudo labels, AH, G1, QH, MH and XH may stand for hydrogen.
            return qPseudoIdx == 0 || qPseudoIdx == 1 || qPseudoIdx == 21
                    || qPseudoIdx == 19 || qPseudoIdx == 23;
        }
        default:
            return false;
        }
    }

    private boolean hasHReferenceInSMARTS(int queryAtom) {
        // Only SMARTS query strings mentioning #1 or opening a bracket with H count, and only
        // while the target keeps all hydrogens as atoms.
        if(smartsAtomTrees == null || smartsAtomTrees[queryAtom] == null || !targetInit.isAllHydrogensNeeded){
            return false;
        }
        String querystr = atoms[atomIdxInAtomsArray[queryAtom]].getQuerystr();
        if(querystr.indexOf("#1") != -1){
            return true;
        }
        if(querystr.indexOf("[H") != -1){
            return true;
        }
        return false;
    }

    private boolean isPseudoMatching(int queryAtom, int targetAtom){
        // Used in exact matching: a query atom that is not a pseudo atom passes, otherwise the
        // target must be a pseudo atom with the same alias ignoring case.
        int qmi = sub.atomIdxInAtomsArray[queryAtom];
        boolean isQNotPseudo = (qmi == -1) || sub.atoms[qmi] == null || !(sub.atoms[qmi].isPseudo());
        if (isQNotPseudo) {
            return true;
        }
        int tmi = atomIdxInAtomsArray[targetAtom];
        if ((tmi == -1) || atoms[tmi] == null || !atoms[tmi].isPseudo()) {
            return false;
        }
        if (!sub.atoms[qmi].getAliasstr().equalsIgnoreCase(atoms[tmi].getAliasstr())) {
            return false;
        }
        return true;
    }

    private boolean isSpecialPseudoMatching(int queryAtom, int targetAtom){
        // AH matches anything. Against a real element up to atomic number 109, G1 to G18 match by
        // periodic column, QH anything but carbon, M metals, MH metals or H, X halogens except
        // astatine and XH the same or H, while an unknown alias matches no element. Against
        // another pseudo atom both labels must be the same special label, or equal aliases when
        // neither is special.
        int qmi = sub.atomIdxInAtomsArray[queryAtom];
        boolean isQNotPseudo = (qmi == -1) || sub.atoms[qmi] == null || !(sub.atoms[qmi].isPseudo());
        if (isQNotPseudo) {
            return true;
        }
        String qAlias = sub.atoms[qmi].getAliasstr().toUpperCase();
        int qPseudoIdx = getSpecialPseudoIndex(qAlias);
        if(qPseudoIdx == 0){
            return true;
        }
        int tmi = atomIdxInAtomsArray[targetAtom];
        boolean isTNotPseudo = (tmi == -1) || atoms[tmi] == null || !atoms[tmi].isPseudo();
        if (isTNotPseudo) {
            int targetAtomType = matom[targetAtom];
            if(targetAtomType > 109){
                return false;
            }
            switch (qPseudoIdx) {
                case -1:{
                    return false;
                }
                case 17:{
                    // halogens, checked after the switch
                    break;
                }
                case 19:{
                    // anything but carbon
                    if(targetAtomType == 6){
                        return false;
                    }
                    return true;
                }
                // Falls through to the metal test when the target is not hydrogen.
                case 21:{
                    // metals or hydrogen
                    if(targetAtomType == 1){
                        return true;
                    }
                }
                case 20:{
                    if(PeriodicSystem.isMetal(targetAtomType)){
                        return true;
                    }
                    else{
                        return false;
                    }
                }
                // Falls through to the halogen test when the target is not hydrogen.
                case 23:{
                    // halogens (without astatine) or hydrogen
                    if(targetAtomType == 1){
                        return true;
                    }
                }
                case 22:{
                    // halogens without astatine
                    if(targetAtomType == 85){
                        return false;
                    }
                    break;
                }
                default:{
                    // periodic table column
                    if(qPseudoIdx < 19 && qPseudoIdx == PeriodicSystem.
                                         getColumn(targetAtomType)){
                        return true;
                    }
                    return false;
                }
            }
            // Reached from G17, X and XH: the target must be in column 17.
            if (PeriodicSystem.getColumn(targetAtomType) == 17) {
                return true;
            } else {
                return false;
            }
        }
        String tAlias = atoms[tmi].getAliasstr().toUpperCase();
        int tPseudoIdx = getSpecialPseudoIndex(tAlias);
        if (qPseudoIdx != tPseudoIdx) {
            return false;
        } else {
            if(qPseudoIdx == -1){
                //not special aliases: compare the alias strings
                return tAlias.equals(qAlias);
            }
            return true;
        }
    }

    /**
     * Compares aromaticity attribute of queryAtom and targetAtom.
     * @param queryAtom query atom index.
     * @param targetAtom target atom index.
     * @return true if matches.
     */
    protected boolean compareAromaticity(int queryAtom, int targetAtom) {
        // Outside exact mode a query value 0 or a target value 3 matches anything; otherwise
        // values must be equal after clearing QUERY_AROMATICITY_MASK. In exact mode the shifted
        // query bits must also agree, so query 33 against target 1 fails since 1 and 0 differ.
        int aroQ = 0;
        int aroT = 0;

        if (sub.aromaticLength > 0) {
            aroQ = sub.aromatic[queryAtom];
        }
        if (aromaticLength > 0) {
            aroT = aromatic[targetAtom];
        }
        if (searchOptions.isExactQueryAtomMatching()) {
            int aroQQ = (aroQ >> 5);
            int aroQT = (aroT >> 5);
            if (aroQQ != aroQT) {
                return false;
            }
        }
        aroQ = aroQ & ~0x60;
        aroT = aroT & ~0x60;
        if (!((aroQ == 0) || (aroT == 3))) {
            return (aroQ == aroT);
        }
        return true;
    }

    /**
     * Compares the query properties of queryAtom and targetAtom.
     * @param queryAtom query atom index.
     * @param targetAtom target atom index.
     * @return true if the query properties match.
     */
    protected boolean compareAtomQueryProperties(int queryAtom, int targetAtom) throws SearchException {
        // Exact query atom matching needs every property to be identical on both sides, a missing
        // array counting as -1; valence differences are retried with the atoms' own valence, and
        // lone pair counts fall back to the molecule's when a side reports 0.
        if (searchOptions.isExactQueryAtomMatching()) {
            int conQ = -1;
            int conT = -1;

            if(sub.connectionLength > 0){
                conQ = sub.connection[queryAtom];
            }
            if(connectionLength > 0){
                conT = connection[targetAtom];
            }
            if (conQ != conT) {
                return false;
            }
            int valQ = -1;
            int valT = -1;
            if(sub.valenceLength > 0){
                valQ = sub.valence[queryAtom];
            }
            if(valenceLength > 0){
                valT = valence[targetAtom];
            }
            if (valQ != valT) {
                // An appended hydrogen without a molecule atom counts as valence 1.
                MolAtom qAtom = sub.getAtom(queryAtom);
                if (qAtom != null) {
                    valQ = qAtom.getValence();
                }
                else {
                    valQ = 1;
                }
                MolAtom tAtom = getAtom(targetAtom);
                if (tAtom != null) {
                    valT = tAtom.getValence();
                }
                else {
                    valT = 1;
                }
                if (valQ != valT) {
                    return false;
                }
            }
            int rcoQ = -1;
            int rcoT = -1;
            if(sub.ringCountLength > 0){
                rcoQ = sub.ringCount[queryAtom];
            }
            if(ringCountLength > 0){
                rcoT = ringCount[targetAtom];
            }
            if (rcoQ != rcoT) {
                return false;
            }
            int srsQ = -1;
            int srsT = -1;
            if(sub.smallestRingSizeLength > 0){
                srsQ = sub.smallestRingSize[queryAtom];
            }
            if(smallestRingSizeLength > 0){
                srsT = smallestRingSize[targetAtom];
            }
            if (srsQ != srsT) {
                return false;
            }
            int hydQ = -1;
            int hydT = -1;
            int hydQR = 0x3D;
            int hydTR = 0x3D;
            if(sub.hydrogenLength > 0){
                hydQ = sub.hydrogen[queryAtom];
                hydQR = sub.hydrogenGreaterRelation[queryAtom];
            }
            if(hydrogenLength > 0){
                hydT = hydrogen[targetAtom];
                hydTR = hydrogenGreaterRelation[targetAtom];
            }
            if ((hydQR != hydTR) || (hydQ != hydT)) {
                return false;
            }
            int implHQ = -1;
            int implHT = -1;
            if(sub.implHLength > 0){
                implHQ = sub.implH[queryAtom];
            }
            if(implHLength > 0){
                implHT = implH[targetAtom];
            }
            if (implHQ != implHT) {
                return false;
            }
            int explCQ = -1;
            int explCT = -1;
            if(sub.explConnectionLength > 0){
                explCQ = sub.explConnection[queryAtom];
            }
            if(explConnectionLength > 0){
                explCT = explConnection[targetAtom];
            }
            if (explCQ != explCT) {
                return false;
            }
            int scQ = -1;
            int scT = -1;
            if(sub.substCountLength > 0){
                scQ = sub.substCount[queryAtom];
            }
            if(substCountLength > 0){
                scT = substCount[targetAtom];
            }
            if (scQ != scT) {
                return false;
            }
            int rbQ = -1;
            int rbT = -1;
            if(sub.ringBondCountLength > 0){
                rbQ = sub.ringBondCount[queryAtom];
            }
            if(ringBondCountLength > 0){
                rbT = ringBondCount[targetAtom];
            }
            if (rbQ != rbT) {
                return false;
            }
            int uQ = -1;
            int uT = -1;
            if (sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                uQ = atom.getQPropAsInt("u");
            }
            if (hasUnSaturatedFlag && atomIdxInAtomsArray[targetAtom] >= 0) {
                MolAtom atom = atoms[atomIdxInAtomsArray[targetAtom]];
                uT = atom.getQPropAsInt("u");
            }
            if (uQ != uT) {
                return false;
            }
            //if at least one of the query or target has LP property
            if(sub.hasLP || hasLP ){
                int qLPCount = sub.hasLP ? sub.lPCount[queryAtom] : 0;
                int tLPCount = hasLP ? lPCount[targetAtom] : 0;
                if(qLPCount != tLPCount){
                    if(qLPCount == 0){
                        //if query has no valid LP specification => use implicitely from the original query
                        int mqa = sub.atomIdxInAtomsArray[queryAtom];
                        if(mqa >= 0){
                            qLPCount = sub.molecule.getLonePairCount(mqa);
                        }
                    }
                    if(tLPCount == 0){
                        //if target has no valid LP specification => use implicitely from the original target
                        int mta = atomIdxInAtomsArray[targetAtom];
                        if(mta >= 0){
                            tLPCount = molecule.getLonePairCount(mta);
                        }
                    }
                    if(qLPCount != tLPCount){
                        return false;
                    }
                }
            }

            return true;
        } else {
            // Outside exact mode each query constraint is checked only where the query value is
            // not -1, and nothing is checked when the query has no properties at all.
            if(sub.hasQueryProperty){
                if(sub.connectionLength > 0){
                    if(sub.connection[queryAtom] != -1){
                        //if there is any query
                        if (connection[targetAtom] != sub.connection[queryAtom]) {
                            return false;
                        }
                    }
                }
                if(sub.explConnectionLength > 0){
                    if(sub.explConnection[queryAtom] != -1){
                        //if there is any query
                        int edgeCount = getExplicitEdgeCount(targetAtom);
                        if (sub.explConnection[queryAtom] != edgeCount) {
                            return false;
                        }
                    }
                }
                // Valence is compared only when valence matching is switched on.
                if ((searchOptions.isValenceMatching()) && sub.valenceLength > 0) {
                    if (sub.valence[queryAtom] != -1) {
                        //if there is any valence query
                        if (valence[targetAtom] != sub.valence[queryAtom]) {
                            return false;
                        }
                    }
                }
                if ((sub.hydrogenLength > 0)) {
                    if (sub.hydrogen[queryAtom] != -1) {
                        //if there is any hydrogen query
                        if ((sub.hydrogenGreaterRelation[queryAtom] == 0x3D) &&
                            (hcount[targetAtom] != sub.hydrogen[queryAtom])) {
                            return false;
                        } else if ((sub.hydrogenGreaterRelation[queryAtom] == 0x3E) &&
                                   (hcount[targetAtom] < sub.hydrogen[queryAtom])) {
                            return false;
                        }
                    }
                }
                if (sub.implHLength > 0) {
                    if (sub.implH[queryAtom] != -1) {
                        //if there is any H query
                        int atomidx = atomIdxInAtomsArray[targetAtom];
                        int implHT = 0;
                        if (atomidx >= 0) {
                            MolAtom atom = atoms[atomidx];
                            implHT = atom.getImplicitHcount();
                        }
                        if (implHT != sub.implH[queryAtom]) {
                            return false;
                        }
                    }
                }
                if (sub.smallestRingSizeLength > 0) {
                    if ((sub.smallestRingSize[queryAtom] != -1) &&
                        (sub.smallestRingSize[queryAtom] !=
                         smallestRingSize[targetAtom])) {
                        return false;
                    }
                }
                if (sub.ringCountLength > 0) {
                    if (sub.ringCount[queryAtom] != -1) {
                        // 256 asks for any ring atom and 0 for a chain atom, both answered by the
                        // classifier; other values compare SSSR ring counts.
                        if (sub.ringCount[queryAtom] == 256) { //is any ring atom
                            if (!targetRingClassifier.isRingAtom(
                                        atomIdxInAtomsArray[targetAtom])) {
                                return false;
                            }
                        } else if (sub.ringCount[queryAtom] == 0) { //is not a ring atom
                            if (targetRingClassifier.isRingAtom(
                                        atomIdxInAtomsArray[targetAtom])) {
                                return false;
                            }
                        } else if (sub.ringCount[queryAtom] !=
                                   ringCount[targetAtom]) {
                            return false;
                        }
                    }
                }

                if (sub.substCountLength > 0) {
                    if (sub.substCount[queryAtom] != -1) {
                        //-1 means no substitution count query
                        if(sub.substCount[queryAtom] >= 1000000){ //range: 1000000 + 1000 * max + allowed H count
                            final int value = sub.substCount[queryAtom] -
                                              1000000;
                            // 1002000, for example, gives qSubst 2 and qCanBeH 0, so exactly two
                            // target substituents are accepted.
                            int qSubst = value / 1000;
                            int qCanBeH = value % 1000;
                            if (substCount[targetAtom] > qSubst) {
                                return false;
                            }
                            if (substCount[targetAtom] < qSubst - qCanBeH) {
                                return false;
                            }
                        }
                        else{
                            int tSubst = substCount[targetAtom];
                            int qSubst = sub.substCount[queryAtom];
                            if(qSubst == 6 && tSubst > 6){
                                tSubst = 6; //6 matches to 6 or more substituents
                            }
                           if (qSubst != tSubst) {
                                return false;
                            }
                        }
                    }
                }
                if (sub.ringBondCountLength > 0) {
                    if (sub.ringBondCount[queryAtom] != -1) {
                        //-1 means no ring bond count query
                        int actRbQ = sub.ringBondCount[queryAtom];
                        int actRbT = ringBondCount[targetAtom];
                        // A count derived from the query itself loses its 1000 offset and is
                        // compared exactly; otherwise query 4 also accepts more than four ring
                        // bonds.
                        if (actRbQ >= 1000) {
                            actRbQ -= 1000;
                        }
                        else if(actRbQ == 4 &&  actRbT > 4){
                            //4 matches to 4 or more ring bonds
                            actRbT = 4;
                        }
                        if (actRbQ != actRbT) {
                            return false;
                        }
                    }
                }
                // A u value of 1 requires a double, triple or aromatic bond at the target atom.
                if (sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                    MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                    int uQ = atom.getQPropAsInt("u");
                    if (uQ == 1) {
                        if (!isUnsaturatedAtom(targetAtom)) {
                            return false;
                        }
                    }
                }
                // A SMARTS tree decides the rest of the comparison, so the lone pair check below
                // runs only for atoms without a tree.
                if (sub.smartsAtomTrees != null &&
                    (sub.atomIdxInAtomsArray[queryAtom] != -1 &&
                     sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]] !=
                     null)) {
                    final SimpleNode node = sub.smartsAtomTrees[sub.
                            atomIdxInAtomsArray[queryAtom]];
                    return SmartsAtomMatcher.evaluateSmartsAtomTree(sub, node,
                            queryAtom, this, targetAtom);
                }
                if(sub.hasLP){
                    //check the number of LP only if the query atom has one
                    if(sub.lPCount[queryAtom] > lPCount[targetAtom]){
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Returns the edge count of a target atom.
     * @param targetAtom the 0 based index of the atom in the target array of [matom]
     * @return the edge count of the atom, or 0 if it is not in the atoms array.
     */
    int getExplicitEdgeCount(int targetAtom) {
        int edgeCount;
        int atomsIdx = atomIdxInAtomsArray[targetAtom];
        if (atomsIdx < 0) {
            //the atom is not in the atoms array
            edgeCount = 0;
        }
        else {
            edgeCount = atoms[atomsIdx].getEdgeCount();
        }
        return edgeCount;
    }

    /**
     * Returns with the atom represented by the atom index.
     *
     * @param atom An index of an atom in the structure.
     * @return the atom, or null if the index is out of range or
     * the atom is not in the atoms array.
     */
    private MolAtom getAtom(int atom) {
        if (atom < atomIdxInAtomsArrayLength) {
            int atomsIdx = atomIdxInAtomsArray[atom];
            if (atomsIdx != -1) {
                return atoms[atomsIdx];
            }
        }
        return null;
    }

    private final boolean isUnsaturatedAtom(int targetAtom) {
        // Looks at the molecule atom's bonds, including bonds to atoms the search leaves out;
        // appended hydrogens are never unsaturated.
        if (atomIdxInAtomsArray[targetAtom] >= 0) {
            MolAtom atom = atoms[atomIdxInAtomsArray[targetAtom]];
            final int bondCount = atom.getEdgeCount();
            for (int i = 0; i < bondCount; i++) {
                int type = atom.getBond(i).getType();
                // double, triple or aromatic bond
                if (type == 2 ||
                    type == 3 ||
                    type == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean compareAtoms(int i, int j) throws SearchException {
        // i is a query and j a target internal index; cheap checks come first: type, aromaticity,
        // isotope, charge, radical, query properties, stereo, hybridization, then comparators.
        exactIsotopeFailed = false;
        
        if (!compareAtomTypes(i, j)) {
            return false;
        }
        
        if(!compareAromaticity(i,j))
            return false;      
                    
        // Isotope option 2 ignores isotopes; option 1 needs equality, except that a query atom
        // without isotope but with a SMARTS tree only sets exactIsotopeFailed; other options let a
        // query without isotope match any.
        int io = searchOptions.getIsotopeMatching(); 
        if (io!=2 && sub.isotope[i] != isotope[j]) {
            if(!(io!=1 && 0==sub.isotope[i])){
                if(!(sub.isotope[i] == 0 && io==1 && sub.smartsAtomTrees != null && sub.smartsAtomTrees[i]!=null)){
                    return false;
                } else {
                    exactIsotopeFailed = true;
                }                            
            }                             
        }          
                
        // Charge option 2 ignores charges, 1 needs equality, and other options let an uncharged
        // query match any charge.
        int co = searchOptions.getChargeMatching(); 
        if (co != 2 && sub.acharge[i] != acharge[j]) {
            if(!(co!=1 && 0==sub.acharge[i])){
                return false;
            }
        }
              
        // Radical option 0 accepts a query without radical, an equal radical, or query value 2
        // against target 6 or 10; option 1 needs equality; other options ignore radicals.
        int ro = searchOptions.getRadicalMatching();  
        if (ro == 0) {
            if (sub.radical[i] != 0 && sub.radical[i] != radical[j]) {
                if (!(sub.radical[i] == 2 && (radical[j] == 6 || radical[j] == 10))) {
                    return false;
                }
            }
        } else if (ro == 1) {
            if (sub.radical[i] != radical[j]) {
                return false;
            }
        }
        
        if(!compareAtomQueryProperties(i,j)){
            return false;
        }
        
        if(searchOptions.isStereoSearch()){
            // Query stereo is rejected against a target atom without stereo, unless the query
            // parity has bit PARITY_UNSPEC, the target is multivalent, or the stereo model is 1.
            if((0!=sub.atomStereo[i]) && ((sub.parity[i]&StereoConstants.PARITY_UNSPEC)==0) && (0==atomStereo[j] && !multiValentV[j]) && searchOptions.getStereoModel() != SearchConstants.STEREO_MODEL_COMPREHENSIVE)
                return false;
            
            // The exact stereo search type also needs identical atom stereo values, unless the
            // query atom has too few bonds for stereo, the target is multivalent, or the model is
            // comprehensive.
            if (searchOptions.getStereoSearchType() == SearchConstants.STEREO_EXACT){
                if (searchOptions.getStereoModel() != SearchConstants.STEREO_MODEL_COMPREHENSIVE && sub.hasEnoughBondsForStereo(i) && !multiValentV[j])
                    if (sub.atomStereo[i] != atomStereo[j])
                        return false;                  
            }
            
        }        
                    
        // The isotope decision deferred above fails the pair only now, after the stereo checks.
        if(exactIsotopeFailed)
            return false;

        if (searchOptions.getCheckSpHyb()) {
            if (!checkSpHyb(i, j))
                return false;
        }

        // Comparators in use and user comparators must all accept the pair.
        if(usedMolComparators!=null){
            int mcNo = usedMolComparators.size();
            for(int ii = 0;ii<mcNo;ii++){
                MolComparator mc = (MolComparator)usedMolComparators.get(ii);
                if(!mc.compareAtoms(i, j))
                    return false;            
            }            
        }                   
                
        if(searchOptions.hasUserComparators()){
            for(int ii = userDefinedComparators.length-1;ii>=0;ii--){
                if(!userDefinedComparators[ii].compareAtoms(i, j))
                    return false;            
            }            
         }
        return true;
    }
    
    /**
     * Check whether the atom has enough bond
     * @param queryAtom index of the query atom
     * @return true if the atom has enough non-hydrogen ligands and no triple bond
     */
    private boolean hasEnoughBondsForStereo(int queryAtom) {
        // An atom qualifies with at least two non-H neighbours when it has a double bond, or three
        // otherwise; a triple bond disqualifies it, and only plain H neighbours are left out of
        // the count.
        int bNum = abonds[queryAtom];
        if(bNum<2)
            return false;
        int nonHLigands = 0;
        int b = bondidx[queryAtom];
        boolean hasDoubleBond = false;
        for(int i=0;i<bNum;i++){
            switch(btyp[b+i]){            
                case 2:
                    hasDoubleBond = true;
                    break;
                case 3:
                    return false;
            }          
            nonHLigands = isPlainH(bto[b+i])?nonHLigands:(nonHLigands+1);
        }

        if(hasDoubleBond){
            if(nonHLigands<2)
                return false;
        } else {
            if(nonHLigands<3)
               return false;
        }
        
        return true;
    }
        
    protected boolean compareBonds(int i, int j) throws SearchException {
        // i is a query and j a target bond slot. Double bonds in a stereo search compare cis/trans
        // records; exact bond matching then needs equal topology and equal SMARTS trees, otherwise
        // ring or chain flags are checked against the target classifier, and a SMARTS result is
        // returned without asking the comparators.
        if(!compareBondType(i,j))
            return false;
        
        if(searchOptions.isStereoSearch() && 2 == sub.btyp[i]){
            if (2 == btyp[j] && !compareCT(i, j))
                return false;
        }
        
        if(searchOptions.isExactBondMatching()){
            int qTopology = 0;
            int tTopology = 0;
            
            if(sub.bondTopology != null)
                qTopology = sub.bondTopology[i];
            
             if(bondTopology != null)
                tTopology = bondTopology[j];
             
            if(qTopology != tTopology)
                return false;
            
            // Checking the smarts bond tree, if there applies one
            if(sub.smartsBondTrees != null && sub.smartsBondTrees[i]!=null){
               if(smartsBondTrees==null || smartsBondTrees[j]==null)
                   return false;
               return SimpleNode.compareSMARTSBondTrees(sub.smartsBondTrees[i], smartsBondTrees[j]);
                          
            }
            
                      
        } else {
                        
            if (sub.bondTopology != null && sub.bondTopology[i] != 0){
                int qTopology = sub.bondTopology[i];

                int at1 = atomIdxInAtomsArray[bto[j]];
                int at2 = atomIdxInAtomsArray[bFrom[j]];

                // TOPOLOGY_RING: the target bond has to be a ring bond, TOPOLOGY_CHAIN: it must not be one
                if(qTopology == MolBond.TOPOLOGY_RING && (at1==-1 || at2 ==-1 || !targetRingClassifier.isRingBond(at1, at2)))
                    return false;
                if(qTopology == MolBond.TOPOLOGY_CHAIN && (at1!=-1 && at2 !=-1 && targetRingClassifier.isRingBond(at1, at2)))
                    return false;
            }
            
            // Check for smarts bond expressions
            if (sub.smartsBondTrees != null && sub.smartsBondTrees[i] != null) {
                return SmartsBondMatcher.evaluateSmartsBondTree(sub, sub.smartsBondTrees[i], i, this, j);     
            }
        }
         
        if(usedMolComparators!=null){
            int mcNo = usedMolComparators.size();
            for(int ii = 0;ii<mcNo;ii++){
                MolComparator mc = (MolComparator)usedMolComparators.get(ii);
                if(!mc.compareBonds(i, j))
                    return false;            
            }            
        }           
        
        if(searchOptions.hasUserComparators()){
            for(int ii = userDefinedComparators.length-1;ii>=0;ii--){
                if(!userDefinedComparators[ii].compareBonds(i, j))
                    return false;                     
            }
        }        
        return true;
    }
    
    /**
     * Compares the query bond and the target bond.
     * @param i query bond index
     * @param j target bond index
     * @return true if the bonds match, otherwise false
     */
    protected boolean compareBondType(int i, int j) {
       // Delegates to the shared bond type rule, strict in exact bond matching.
       return Search.areMatchingBondTypes(sub.btyp[i], btyp[j], searchOptions.isExactBondMatching());
    }

    /**
     * Compare double bond cti records (nonchirality). Ensures flipping
     * possibility in non-rigid double bonds.
     */
    protected boolean compareCT(int i, int j) {
        boolean cct = compareCT0(i, j);
        if(cct)
            return true;
        // A failed record comparison is accepted for target bonds marked symmetric under the
        // comprehensive model.
        if(searchOptions.getStereoModel() == SearchConstants.STEREO_MODEL_COMPREHENSIVE && isSymmetrical != null){
            if(isSymmetrical[j]) {
                return true;                
            }
        }
        return cct;
    }

    /**
     * real match comparison of CT arrays
     * @param a query bond index
     * @param b target bond index
     * @return true if the double bond stereo records match
     */
    protected boolean compareCT0(int a, int b) {
        // Mode 2 ignores double bond stereo altogether.
        if(searchOptions.getDoubleBondStereoMatchingMode() == 2)
            return true;
        
        int ai = sub.findCTIRecs(a);
        int bi = findCTIRecs(b);
        
        // Without query records the bond matches, except in exact matching where a query bond
        // whose ends both have enough bonds for stereo needs a target bond without records.
        if(ai == -1){//query doesn't have special double bond directions
            if(searchOptions.isExactStereoMatching()){
                int qFrom = sub.bFrom[a];
                int qTo = sub.bto[a];
                
                if(sub.hasEnoughBondsForStereo(qFrom) && sub.hasEnoughBondsForStereo(qTo)){
                    return bi == -1;
                }
            }
            
            return true;
        } else {//query has special double bond direction
            // With query records, a target bond without records matches only when one of its ends
            // is multivalent.
            if(ai != -1 && bi == -1){//target has no special double bond direction
                   return (multiValentV[bto[b]] || multiValentV[bFrom[b]]); // for example n1ccccc1F.CC1==CC==C(F2)N=C12 were the double bond is unspecified
            }
        }
                        
        // Both query and the target can have special double bond directions
        for (int i = ai; i < sub.ctiRecordsLength && sub.ctiRecords[i*4+0]==a; i++) {
            boolean found = false;
            final int qT = sub.ctiRecords[i*4+3];
            final int qA1 = sub.ctiRecords[i*4+1];
            final int qA2 = sub.ctiRecords[i*4+2];
            for (int j = bi ; j < ctiRecordsLength && ctiRecords[j*4+0]==b;j++) {         
                final int tT = ctiRecords[j*4+3];
                final int tA1 = ctiRecords[j*4+1];
                final int tA2 = ctiRecords[j*4+2];
                if(!areMatchingCTITypes(qT, tT)) // compare the CTI types of the query and the target
                    continue;
                // Uses the current candidate table, so for assigned atoms this tests the chosen
                // target atom.
                if(getMap(qA1, tA1) && getMap(qA2,tA2) || getMap(qA1, tA2) && getMap(qA2,tA1)){
                    found = true;
                    break;
                }
            }

            if(!found)
               return false;
        }
        return true;
    }
    
    /**
     * Compares the CTI bond type values.
     * @param qtype CTI bond type of the query
     * @param stype CTI bond type of the target
     * @return true if the CTI bond types match, otherwise false
     */
    final boolean areMatchingCTITypes(int qtype,int stype){

        // Types 0 and 192 are both read as CTUMASK (448, 0x1c0), so they match each other. Example: query 0
        // becomes 448, whose 0xc0 bits give 192, so outside exact mode it matches any target.
        if(qtype==0 || qtype==192)
            qtype = StereoConstants.CTUMASK;
        
        if(stype==0 || stype==192)
            stype = StereoConstants.CTUMASK;
        
        // Exact matching compares the normalised values as they are, so a target -1 only matches a
        // query -1.
        if(searchOptions.isExactStereoMatching())

            return (qtype == stype);
        
        if (stype == -1) // false in the target 
            return true;
        
        if((qtype & 0xc0)==192) // query both unspecified
            return true;
        // A target counts as unspecified when its CTUNSPEC bit is set or both cis and trans bits
        // are; an unspecified query then passes and a specified one fails.
        boolean sUnspec = ((stype & StereoConstants.CTUNSPEC) > 0 || (stype & 0xc0) == 192);
        if ((qtype & StereoConstants.CTUNSPEC) > 0 && sUnspec) // query and the target are unspecified
            return true;
        if ((qtype & StereoConstants.CTUNSPEC) == 0 && sUnspec) // query specified and target unspecified
            return false;

        // Otherwise only the cis and trans bits decide.
        qtype &= 0xc0;
        stype &= 0xc0;

        return (stype == qtype) ;
    }
    
    /**
     * Returns a non-negative number if the proper stereo information was found
     * for the given bond. This number refers to the index in actual StructureSearch's ctiRecords array
     * @param bondIndex The index of the bond whose stereo information is requested
     * @return negative number if there is no proper stereo information embedded to the Molecule structures
     */
    final protected int findCTIRecs(int bondIndex){
        // Binary search for the first record of the slot, keeping lower below it and upper at or
        // after it; for record bonds {1, 1, 4, 6}, index 4 returns 2 and index 5 returns -1.
        int upper = ctiRecordsLength;
        int lower = -1;
        while(upper-lower>1){
            int mid = (upper+lower)/2;
            if(ctiRecords[4*mid+0] < bondIndex)
                lower = mid;
            else
                upper = mid;
        }
        if(upper!=ctiRecordsLength && ctiRecords[4*upper+0] == bondIndex)
            return upper;
        return -1;
    }
    
    /**
     * Compares the heavy-atom connections and hydrogen counts of a query and a target atom.
    * */  
    protected boolean compareHydrogens(int i, int j) {
        
        // list counts query neighbours that are not H but may match H; a target hydrogen can
        // absorb them, so they are subtracted from what the query needs in heavy neighbours and
        // hydrogens.
        int nonHConnection;
        int list = 0;
        if (!searchOptions.isExactQueryAtomMatching()) {
            for (int k = 0; k < sub.abonds[i]; k++) {
                int atomId = sub.bto[sub.bondidx[i] + k];
                int atype = sub.matom[atomId];
                if (atype == 1 || !sub.canMatchToH(atomId, false))
                    continue;
                ++list;
            }
        }
        int k;
        // pn counts query neighbours that are not H atoms when hydrogens are atoms, init mode
        // other than 0.
        int pn = sub.abonds[i];
        // atoms not connecting with hydrogens in query molecule
        if (sub.initMode != 0) {
            for (k = 0; k < sub.abonds[i]; k++) {
                if (sub.matom[sub.bto[sub.bondidx[i] + k]] == 1) {
                    pn--;
                }
            }
        }
        nonHConnection = abonds[j];
        // atoms not connecting with hydrogens in target molecule
        if (initMode != 0) {
            for (k = 0; k < abonds[j]; k++) {
                if (matom[bto[bondidx[j]+k]] == 1) {
                    nonHConnection--;
                }
            }
        }
        // Perfect search needs equal heavy neighbour counts, and full fragment matching forbids
        // extra heavy neighbours on the target.
        if (isPerfectSearch) {
            if (pn != nonHConnection) {
                return false;
            }
        }  else if (searchOptions.isFullFragment() && nonHConnection > pn) {
            return false;
        }
        
        // A query atom with 3 heavy neighbours, one of which may match H, fits a target atom with
        // only 2 heavy neighbours.
        if(pn - list > nonHConnection){
            return false;
        }
        
        int pHCount;
        
        // In mode 0 the query H count comes from hcount, skipping the negative implicit entries
        // outside perfect search; otherwise it is the number of H neighbour atoms.
        if(sub.hydrogensLength>0){
            if (isPerfectSearch) {
                pHCount = sub.hcount[i];
            } else {
                pHCount = 0;
                for (k = 0; k < sub.hcount[i]; k++)
                    if(sub.hydrogens[sub.hidx[i]+k]<0)//ignore wildcard attachments
                        continue;
                    else 
                        pHCount++;
            } 
        } else {
            pHCount = sub.abonds[i] - pn;
        }
            
        int nHCount;
        if(hydrogensLength>0){
            nHCount = hcount[j];
        } else {
            nHCount = abonds[j] - nonHConnection;
        }
        
        
        // Perfect search on a real element needs the same H count after the list correction;
        // otherwise the target may have more.
        if (isPerfectSearch && sub.matom[i]>0 && sub.matom[i]<=109) {
            if (pHCount - list != nHCount) {
                return false;
            }
        } else if (pHCount - list > nHCount) {
            return false;
        }

        return true;
    }
    
    private final boolean compareEnhParities(int i,int j,int prevInGroupMatchingType) {
        // stereo group types 2 and 3 are the AND and OR groups
    	if (this.sub.hasAtomStereo && (2 == this.sub.stereoGroupType[i] || 3 == this.sub.stereoGroupType[i])) {
            if (-1 == prevInGroupMatchingType) 
                return true;
            if (0 == prevInGroupMatchingType) {
                try {
                    return (this.sub.parity[i] == this.parity[j]) == this.equalParities(i,j);
                } catch (ParityCannotBeEvaluatedYetException e) {
                    return true;
                }
            } else {
                try {
                    return (this.sub.parity[i] == this.parity[j]) != this.equalParities(i,j);
                } catch (ParityCannotBeEvaluatedYetException e) {
                    return true;
                }
            }
        } else {
            try {
                boolean isQAtomABS = this.isQueryAbsoluteStereo() || getQuery().isAbsStereo() || (this.sub.hasAtomStereo ? (this.sub.stereoGroupType[i] == 1) : false);
                boolean isTAtomABS = this.isTargetAbsoluteStereo() || getTarget().isAbsStereo() || (this.hasAtomStereo ? (this.stereoGroupType[j] == 1) : false);
				return (this.sub.parity[i] == this.parity[j]) == this.equalParities(i,j)
					&& isQAtomABS == isTAtomABS;
            } catch (ParityCannotBeEvaluatedYetException e) {
                return true;
            }
        }
    }

    /**
     * Returns -1 when either atom has stereo value ATOMSTEREO_EITHER or its parity cannot be evaluated yet.
     * Otherwise it returns 0 or 1 depending on whether parity equality agrees with equalParities.
     */
    private final int getMatchingTypeForwardOrReverse(int i,int j) {
        int rv = -1;
        try {
            // An either-type stereo value on either side gives -1, leaving the relation open.
            if(this.sub.atomStereo[i] == StereoConstants.ATOMSTEREO_EITHER || this.atomStereo[j] == StereoConstants.ATOMSTEREO_EITHER ) {
                rv = -1;
            }else if((this.sub.parity[i] == this.parity[j]) == this.equalParities(i,j)) {
                rv = 0;
            } else {
                rv = 1;
            }
        } catch (ParityCannotBeEvaluatedYetException e) {
            rv = -1;//"Can not determine the exact matching rule"
        }
        return rv;
    }    
    
    final boolean compareEnhLabels(final int i,final int j){
        int enhLabelI;        
    	// Looks up enhStereoMatching with the query and target group types, an ungrouped specific
    	// stereocentre taking type 1; query type 1 against target type 2 reads row 1, column 2,
    	// which is false.
    	if (this.sub.hasAtomStereo)
    		enhLabelI = this.sub.stereoGroupType[i];
    	else
    		enhLabelI = 0;
    	// a stereocenter outside any stereo group counts as absolute
    	if (0 == enhLabelI && StereoConstants.ATOMSTEREO_SPECIFIC == this.sub.atomStereo[i])
    		enhLabelI = 1;
    	
        int enhLabelJ ;
        
        if (this.hasAtomStereo)
        	enhLabelJ = this.stereoGroupType[j];
        else
        	enhLabelJ = 0;
        if (0 == enhLabelJ && StereoConstants.ATOMSTEREO_SPECIFIC == this.atomStereo[j])
            	enhLabelJ = 1;
        	
        return enhStereoMatching[enhLabelI][enhLabelJ];
    }
    

    
    // chirality comparison that also accepts bi-directional and multivalent target atoms
    protected boolean compareChiralities(int i, int j) {
        // Under the comprehensive model a target atom whose global parity is 0 is accepted, the
        // parity being cached in gParity; a multivalent target atom is accepted in any model.
        boolean cc = compareChiralities0(i, j);
        
        if (!cc) {
            /* In the case of GLOBAL matching, we can modify cc according to knowledge
            on bidirectonal atoms.
            If cc is false, but the current db atom is BiDirectional then the match is true. */
                        
            if(searchOptions.getStereoModel() == SearchConstants.STEREO_MODEL_COMPREHENSIVE){
                if(gParity == null)
                    gParity = ArrayTools.initArray(gParity, matomLength, -1); // -1: unknown, 0: bi-directional
                int gp = gParity[j];
                    if(gp == -1){ // we don't know
                    int origT = atomIdxInAtomsArray[j];
                    if(origT==-1){
                        return cc;
                    }
                    gp = molecule.getParity(origT);
                    gParity[j] = gp;
                }
                if(gp==0)
                    cc = true;
            }
            
            if(!cc){ // Check for multi valency
                if(multiValentV[j])
                    cc = true;
            }
        }
        return cc;
    }

    // Chirality comparison of a query and a target atom
    final boolean compareChiralities0(int i, int j) {    
        // prevInGroupMatchingType stays -1 unless the query atom has an earlier member of its
        // stereo group already assigned.
        int prevInGroupMatchingType = -1;
        int q = sub.parity[i];
        int t = parity[j];
        int qs = sub.atomStereo[i];
        int ts = atomStereo[j];
        // Exact matching
        if (searchOptions.isExactStereoMatching()) {
            // Atoms listed in ignoreChiralityForAtoms are accepted in exact matching.
            if(searchOptions.ignoreChiralityForAtoms!=null){
                if(searchOptions.ignoreChiralityForAtoms.contains(idxAtomInMatomArray[i]))
                    return true;
            }
            if (qs == StereoConstants.ATOMSTEREO_SPECIFIC) {
                // A specific query centre needs the same group type on the target and group
                // membership consistent with earlier assignments, checked from the query side and
                // then from the target side.
                if (this.sub.hasAtomStereo && (0 != this.sub.stereoGroupType[i] && !this.hasAtomStereo || this.sub.stereoGroupType[i] != this.stereoGroupType[j]))
                    return false;
                if (this.sub.hasAtomStereo && this.sub.prevIndexInStereoGroup[i] != -1) {
                    // Assigned rows hold target index plus one, so the target of the previous
                    // group member is idx - 1.
                    int jGroupMember = this.idx[this.sub.prevIndexInStereoGroup[i]]-1;
                    if (this.hasAtomStereo && (this.stereoGroupType[jGroupMember] != this.stereoGroupType[j] || this.stereoGroupNumber[jGroupMember] != this.stereoGroupNumber[j]))
                            return false;
                    prevInGroupMatchingType = this.getMatchingTypeForwardOrReverse(this.sub.prevIndexInStereoGroup[i],jGroupMember);
                }
                if (this.hasAtomStereo && this.prevIndexInStereoGroup[j] != -1) {
                    int iGroupMember = -1;
                    // Searches the assigned query rows for the one mapped to the target's previous
                    // group member.
                    for (int k = 0; k < this.depth; k++) {
                        if (((this.idx[k]-1) == this.prevIndexInStereoGroup[j])) {
                            iGroupMember = k;
                            break;
                        }
                    }
                    if (this.sub.hasAtomStereo && ((-1 != iGroupMember) && (this.sub.stereoGroupType[iGroupMember] != this.sub.stereoGroupType[i] || this.sub.stereoGroupNumber[iGroupMember] != this.sub.stereoGroupNumber[i])))
                        return false;
                }
                // The target must be an ATOMSTEREO_SPECIFIC centre with the same PARITY_UNSPEC bit
                // and compatible enhanced parity.
                return ts == StereoConstants.ATOMSTEREO_SPECIFIC && (q & StereoConstants.PARITY_UNSPEC) == (t & StereoConstants.PARITY_UNSPEC) &&
                    this.compareEnhParities(i,j,prevInGroupMatchingType);
            } else {
                // the value does not matter
                return qs == ts || !sub.hasEnoughBondsForStereo(i)  ;
            }
        } else {
            // Search without exact matching

            switch (qs) {// sub is query is atom i
                case 0:
                    // Undef stereocenter matches always with stereocenters
                    return true;
                case StereoConstants.ATOMSTEREO_EITHER:
                    // Allenic center always matches with surely non-undef stereocenterhs 
                    return ts != 0;
                default:
                    // Diastereomer matching only needs the target to be a stereocentre.
                    if (searchOptions.isDiastereomerMatching()) {
                        return ts != 0;
                    }
                    // A query parity with PARITY_UNSPEC set matches non-ATOMSTEREO_SPECIFIC targets.
                    // Otherwise, parities compared without that bit must agree with equalParities.
                    if ((q & StereoConstants.PARITY_UNSPEC) != 0) {
                        try {
                            return ts != StereoConstants.ATOMSTEREO_SPECIFIC || ((q & ~StereoConstants.PARITY_UNSPEC) == (t & ~StereoConstants.PARITY_UNSPEC)) == this.equalParities(i,j);
                        } catch (ParityCannotBeEvaluatedYetException e) {
                            return true;
                        }
                    } else {
                        // The relation found for the previous group member decides how this atom's
                        // parity must compare.
                        if (this.sub.hasAtomStereo && this.sub.prevIndexInStereoGroup[i] != -1) {
                            int jGroupMember = this.idx[this.sub.prevIndexInStereoGroup[i]]-1;
                            if (this.hasAtomStereo && (this.stereoGroupType[jGroupMember] != this.stereoGroupType[j] || this.stereoGroupNumber[jGroupMember] != this.stereoGroupNumber[j]))
                                return false;
                            prevInGroupMatchingType = this.getMatchingTypeForwardOrReverse(sub.prevIndexInStereoGroup[i],jGroupMember);
                        }

                        return ts == StereoConstants.ATOMSTEREO_SPECIFIC && this.compareEnhLabels(i,j) &&
                            this.compareEnhParities(i,j,prevInGroupMatchingType);
                    }
            }
        }
    }


    /**
     * Thrown when the parity of a stereocenter cannot be evaluated yet.
     */
    protected class ParityCannotBeEvaluatedYetException extends Exception {
        ParityCannotBeEvaluatedYetException(){}
        ParityCannotBeEvaluatedYetException(String s){
            super(s);
        }
    }
    

    /**
     * Compares a query and a target tetrahedral parity.
     * The neighbors of atomIndex should currently be filled into chneib array
     * @param atomIndex Index of query atom
     * @param targetAtom Index of the matched target atom
     * @return true, if the query atom and the target atom match with respect to tetrahedral stereo descriptors
     * @throws ParityCannotBeEvaluatedYetException if the chiral neighbors could not be set
     */
    private final boolean equalParities(int atomIndex,int targetAtom) throws ParityCannotBeEvaluatedYetException{
    	// setChiralNeighbors fills the query and target neighbour lists in corresponding order, so
    	// isSameParityClass compares like with like.
    	if (this.setChiralNeighbors(atomIndex))
    		return MolAtom.isSameParityClass(this.sub.chneib[0],this.sub.chneib[1],this.sub.chneib[2],this.sub.chneib[3],
    				this.chneib[0],this.chneib[1],this.chneib[2],this.chneib[3]);
    	else
    		throw new ParityCannotBeEvaluatedYetException();
    }
    
    protected boolean testChiralityInTheMiddle(int d){  
        
        // Checks, while query atom d is being placed, every chiral query atom whose neighbourhood
        // becomes complete at d. idx[depth] holds the 0-based candidate during the scan, so it is
        // raised by one for the check and lowered afterwards to the form assigned rows use.
        if ( !searchOptions.isExactStereoMatching() && !sub.hasAtomStereo || !searchOptions.isStereoSearch())
            return true;//nothing to check here
        
        int index = ArrayTools.binarySearchForFirst(sub.chiralAtomWaitsFor, d, 0, sub.chiralAtomsLenght-1);
        
        if (index >= 0) {
            idx[depth]++;
            while (index < sub.chiralAtomsLenght && sub.chiralAtomWaitsFor[index] == d) {
                int chiralAtom = sub.chiralAtoms[index++];
                if (!compareChiralities(chiralAtom, idx[chiralAtom]-1)) {
                    idx[depth]--;
                    return false;
                }            
            }
            idx[depth]--;
        }
        
        return true;
    }

    /**
     * Checks whether the assignment idx[d] of query atom d is compatible
     * with the previous assignments.
     */
    protected boolean isCompatibleIdx(int d) {
        boolean c;
        boolean c2 = false;

        // c starts true when atom d has no component group, which skips the group checks.
        c = sub.componentLevelGrouping == null || sub.componentLevelGrouping[d] == -1;
        if (d == 0) {
            return true;
        }

        // idx[d] is still the 0-based candidate here, while earlier rows hold target index plus
        // one.
        int idx_d = idx[d];
        int idx_i;

        int compDT = -1; // component d target
        if (componentLevelGroupingLength > idx_d) {
            compDT = componentLevelGrouping[idx_d];
        }

        // comparing idx[d] with all previous assignments
        for (int i = 0; i < d; i++) {
            idx_i = idx[i] - 1;

            // Query atoms of one group must land in one target fragment, and atoms of different
            // groups must not share one; once an earlier atom of the same group has been checked,
            // c stops further group checks.
            if (targetInit.isComponentNumberNeeded
                    && (!c)) {
                // has component grouping 
                int compIT = -1; // component i target
                if (componentLevelGroupingLength > idx_i) {
                    compIT = componentLevelGrouping[idx_i];
                }
                
                if (sub.componentLevelGrouping[d] == sub.componentLevelGrouping[i]) {
                    if (compIT != compDT) {
                        return false;
                    }
                    c = true;
                }
                
                if (sub.componentLevelGrouping[d] != sub.componentLevelGrouping[i]
                        && sub.componentLevelGrouping[i] != -1
                        && sub.componentLevelGrouping[d] != -1
                        && compDT == compIT) {                   
                    return false;
                }
            }
           
            // In exhaustive mode the first earlier query atom in the same query component must map
            // into the same target component.
            if (!isFastSearch && !c2 && 
                    sub.component[d] == sub.component[i]) {
                
                if (component[idx_d] != component[idx_i]) {
                    return false;
                }
                c2 = true;
            }
        } // for i=0..d-1

        // chirality test
        if (!testChiralityInTheMiddle(d)) {
            return false;
        }

        // stereogroup test
        if (hasAtomStereo && searchOptions.isExactStereoMatching()
                && sub.hasAtomStereo
                && sub.stereoGroupNumber[d] != -1) {
            // Query atoms of the same group type but different group numbers must not land in one
            // target group.
            int qSGNd = sub.stereoGroupNumber[d];    // query stereo group number
            int qSGTd = sub.stereoGroupType[d];      // query stereo group type
            for (int i = 0; i < d; i++) {
                if (sub.stereoGroupType[i] == qSGTd
                        && sub.stereoGroupNumber[i] != qSGNd) {
                    idx_i = idx[i] - 1;
                    if (stereoGroupNumber[idx_i] ==
                            stereoGroupNumber[idx_d]) {
                        return false;
                    }
                }
            }
        }

        // Molcomparator tests
        if (usedMolComparators != null) {
            // Comparators see idx in the plus-one form for all d + 1 placed rows, so idx[d] is
            // raised for the call and restored on every path.
            idx[d]++;
            int mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; i++) {
                MolComparator mc =
                        (MolComparator) usedMolComparators.get(i);
                if (!mc.compareHit(idx, d + 1)) { // d+1 is the complete size of idx for mc
                    idx[d]--;
                    return false;
                }
            }
            idx[d]--;
        }
        
        // User defined comparator tests
        if (searchOptions.hasUserComparators()) {
            idx[d]++;
            for (int i = userDefinedComparators.length - 1;
                 i >= 0; i--) {
                if (!userDefinedComparators[i].compareHit(idx, d + 1)) {
                    idx[d]--;
                    return false;
                }
            }
            idx[d]--;
        }        
        
        return true;
        
    } // isCompatibleIdx(int)

    private final boolean findNextSNforThisQN(int d) {
        // Advances idx[d] from its current value to the next target atom that is still a candidate
        // in row d and passes isCompatibleIdx, leaving it there and returning true, or stops at
        // strAtoms and returns false.
        boolean inSearch = true;
        boolean reply = false;
        while (inSearch) {
            if (idx[d] < strAtoms) {
                if (map[d * strAtoms + idx[d]]) {
                    
                    if (isCompatibleIdx(d)) {
                        reply = true;
                        inSearch = false;
                    } else {
                        idx[d]++;
                    }
                } else {
                    idx[d]++;
                }
            } else {
                inSearch = false;
            }
        }
        return reply;
    } // findNextSNforThisQN(int)

    private final boolean refine() throws SearchException {
        // Adds about one step per 500 scanned cells, rounded, so refinement counts toward the
        // exhaustive and timeout limits; 20 rows of 100 cells add 4.
        steps += (((qryAtoms - depth) * strAtoms + 250) / 500);
        changed = false;
        int i, j, k = depth * strAtoms;
        // Only unassigned rows are re-tested; true is returned when a cell was cleared, so callers
        // loop until false, and an emptied row stops the pass with foundZeroLineInMap set.
        for (i = depth; i < qryAtoms; i++) {
            foundZeroLineInMap = true;
            for (j = 0; j < strAtoms; j++) {
                if (map[k++]) {
                    testNode(i, j);
                    if (map[k - 1]) {
                        foundZeroLineInMap = false;
                    }
                }
            }
            if (foundZeroLineInMap) {
                return false;
            }
        }
        return changed;
    } // refine()    

    /**
     * This method returns the current state in the mapping table,
     * assigning the <code>qryAtoms[i]</code> query node to the
     * <code>strAtoms[j]</code> structure node.
     * @param i number of the query atom
     * @param j number of the structure atom
     * @return <code>true</code> and <code>false</code> resp. if the
     * query and structure nodes are compatible to each other at the
     * current stage
     */
    public final boolean getMap(int i, int j) {
        return (map[i * strAtoms + j]);
    }
    public void setMap(int i, int j, boolean b) {
        map[i * strAtoms + j] = b;
    }

    /** tests whether the type of the query and target bonds are
     * <code>compareBonds(i,j)</code>, and the query atom which is on
     * the <code>i</code>th bond and the target atom which is on the
     * <code>j</code>th bond are compatible */
    protected final boolean areCompatibleBondsAndMapped(
            final int queryBond, final int targetBond)
    throws SearchException {
        // The far end of the query bond must still be allowed on the far end of the target bond,
        // and the bonds themselves must match.
        return (getMap(sub.bto[queryBond], bto[targetBond])
                && compareBonds(queryBond, targetBond));
    }
    
    /**
     * tests if the query node i is compatible with the structure node j
     * (the local neighbourhood is examined)
     */
    protected boolean testNode(int i, int j) throws SearchException {
        int qi = sub.bondidx[i];
        int si = bondidx[j];
        int pos = i * strAtoms + j;
        boolean b;
        final int sabonds_j =  abonds[j];
        
        // Packs the two neighbour counts as query * 16 + target, so one query neighbour against
        // two target neighbours is 18 and two against three is 35; targets with 16 or more
        // neighbours use the general lookahead.
        final int hashCode = (sabonds_j < 16) ? 
                sub.abonds[i] * 16 + abonds[j] : -1;
        switch (hashCode) {
            // One query neighbour: one of the target's one to four bonds must fit.
            case 17:
                if (!areCompatibleBondsAndMapped(qi, si)) {
                    changed = true;
                    map[pos] = false;
                }
                break;
            case 18:
                if (!areCompatibleBondsAndMapped(qi, si) &&
                        !areCompatibleBondsAndMapped(qi, si + 1)) {
                    changed = true;
                    map[pos] = false;
                }
                break;
            case 19:
                if (!areCompatibleBondsAndMapped(qi, si) &&
                        !areCompatibleBondsAndMapped(qi, si + 1) &&
                        !areCompatibleBondsAndMapped(qi, si + 2)) {
                    changed = true;
                    map[pos] = false;
                }
                break;
            case 20:
                if (!areCompatibleBondsAndMapped(qi, si) &&
                        !areCompatibleBondsAndMapped(qi, si + 1) &&
                        !areCompatibleBondsAndMapped(qi, si + 2) &&
                        !areCompatibleBondsAndMapped(qi, si + 3)) {
                    changed = true;
                    map[pos] = false;
                }
                break;
            // Two against two: the bonds must fit in one of the two pairings.
            case 34:
                if ((areCompatibleBondsAndMapped(qi, si) &&
                        areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                        areCompatibleAtoms(bto[si], bto[si + 1])) ||
                        (areCompatibleBondsAndMapped(qi, si + 1) &&
                                areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si], bto[si + 1]))) {
                } else {
                    changed = true;
                    map[pos] = false;
                }
                break;
            // Two against three: the first query bond tries each target bond and the second one of
            // the other two.
            case 35:
                b = false;
                if ((areCompatibleBondsAndMapped(qi, si) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                                areCompatibleAtoms(bto[si], bto[si + 1])) ||
                                (areCompatibleBondsAndMapped(qi + 1, si + 2) &&
                                        areCompatibleAtoms(bto[si], bto[si + 2]))))) {
                    b = true;
                } else if ((areCompatibleBondsAndMapped(qi, si + 1) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si + 1], bto[si])) ||
                                (areCompatibleBondsAndMapped(qi + 1, si + 2) &&
                                        areCompatibleAtoms(bto[si + 1], bto[si + 2]))))) {
                    b = true;
                } else if ((areCompatibleBondsAndMapped(qi, si + 2) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si + 2], bto[si])) ||
                                (areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                                        areCompatibleAtoms(bto[si + 2], bto[si + 1]))))) {
                    b = true;
                }
                if (!b) {
                    changed = true;
                    map[pos] = false;
                }
                break;
            // A query atom without neighbours against fewer than nine target neighbours needs no
            // check, so nothing changes.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return false;
            // General lookahead: sub.ind[dep] is the target slot tried for query neighbour dep and
            // usd marks target slots already taken; the search advances like an odometer and
            // clears the cell when every combination fails.
            default:
                /*
                 * Lookahead: backtrack search for a compatible assignment
                 * of the neighbours of query atom i to the unused
                 * neighbours of target atom j.
                 */
                int dep = 0;
                boolean snirSzakad, f;
                int m;
                snirSzakad = true;
                for (m = 0; m < sub.indLength; m++) {
                    sub.ind[m] = 0;
                }
                for (m = 0; m < usdLength; m++) {
                    usd[m] = false;
                }
                while (snirSzakad) {
                    if ((dep < sub.abonds[i])) {
                        f = false;
                        while (
                                (!f & (sub.ind[dep] < abonds[j]))) {
                            f = !(usd[sub.ind[dep]]) &&
                                    areCompatibleBondsAndMapped(qi + dep,
                                    si + sub.ind[dep]) &&
                                    isCompatibleWithTheRest(dep, si, bto[si + sub.ind[dep]]);
                            // ind moves past the tested slot even on success, so it is stepped
                            // back by one when a fit was found.
                            sub.ind[dep]++;
                        }
                        if (f) {
                            sub.ind[dep]--;
                            usd[sub.ind[dep]] = true;
                            dep++;
                        } else {
                            sub.ind[dep] = 0;
                            dep--;
                            if (dep >= 0) {
                                usd[sub.ind[dep]] = false;
                                sub.ind[dep]++;
                            } else {
                                map[pos] = false;
                                changed = true;
                                snirSzakad = false;
                            }
                        }
                    } else {
                        snirSzakad = false;
                    }
                }
        } //~switch
        return changed;
    } // testNode(int, int)

    /**
     * tests a new neighbour assignment during the lookahead of
     * testNode(int, int); always <code>true</code> here
     */
    protected boolean isCompatibleWithTheRest(int dep, int si, int newAtomNumber) {
        // Always accepts in this class; the lookahead in testNode asks it for each tentative
        // neighbour.
        return true;
    }

    /**
     * tests if query atom i and target atom j are compatible
     */
    protected boolean areCompatibleAtoms(int queryAtomIndex, int targetAtomIndex) {
        return true;
    }

    /**
     * initialize chiral neighbours in the case of query/target mols have chiral atom
     */
    protected boolean setChiralNeighbors(int i) {
        // Fills sub.chneib with the query neighbours of atom i and chneib with their assigned
        // targets, using Integer.MAX_VALUE for plain hydrogens so they compare equal; fails while
        // a neighbour beyond depth is unassigned or there are more than ten neighbours.
        int k, j, ncq = sub.abonds[i];
        int neib;

        // looking for stereoatom in the centre (XLP or LP)
        boolean hasAtomInTheCentre = (sub.hasLP || this.hasLP)
                && isLPStereoCentre(i);
        // Lone pair centres are handled on molecule indexes, since lone pair atoms have no
        // internal index.
        if (hasAtomInTheCentre) {
            try {
                return setChiralNeighboursFromMolecule(i);
            } catch (ParityCannotBeEvaluatedYetException e) {
                return false;
            }
        }
        
        // atom i is not an LP stereo centre

        int bondIndex = sub.bondidx[i];
        for (k = 0; k < ncq; k++) {
            neib = sub.bto[bondIndex + k];
            if (neib > depth || k >= 10) {
                return false;
            }
            sub.chneib[k] = sub.isPlainH(neib) ?
                    Integer.MAX_VALUE : neib;

            neib = idx[neib] - 1;
            chneib[k] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
        } // for k
        // A three-neighbour query centre gets a virtual H as fourth neighbour; on a four-neighbour
        // target the neighbour not among the three mapped ones fills the fourth slot.
        if (ncq == 3) {
            sub.chneib[3] = Integer.MAX_VALUE;
            int ncs = abonds[idx[i] - 1];
            if (ncs == 4) { // looking for "H" atom in target
                boolean hFound;
                bondIndex = bondidx[idx[i] - 1];
                for (k = 0; k < 4; k++) {
                    neib = bto[bondIndex + k];
                    hFound = false;
                    for (j = 0;
                         (j < 3) && !hFound; hFound = (chneib[j] == neib), j++) {
                    } // for j
                    if (!hFound) { // str "h" atom found
                        chneib[3] = isPlainH(neib) ?
                                Integer.MAX_VALUE : neib;
                        return true;
                    }
                } // for k
            } else {
                chneib[3] = Integer.MAX_VALUE;
            }
        }
        return true;
    } // setChiralNeighbors(int)

    /**
     * sets the chiral neighbours of query atom i and of its target atom
     * from the query and target molecules
     */
    protected boolean setChiralNeighboursFromMolecule(int i)
    throws ParityCannotBeEvaluatedYetException {
        MolAtom qca = sub.atoms[
                                sub.atomIdxInAtomsArray[i]];
        Molecule qMol = sub.molecule, tMol = molecule;

        // Fewer than three query neighbours cannot define a parity.
        int ncq = setQueryChiralNeighboursFromMolecule(qMol, qca);
        if (ncq < 3) {
            return false;
        }

        MolAtom tca = atoms[atomIdxInAtomsArray[idx[i] - 1]];
        try {
            int nct = setTargetChiralNeighboursFromMolecule(
                    ncq, qMol, qca, tMol, tca);
            if (nct == 4) {
                return true;
            }
        } catch (SearchException e) {
            e.printStackTrace();
        }

        return false;
    } // setChiralNeighboursFromMolecule(int)

    protected int setTargetChiralNeighboursFromMolecule(
            int nqn, Molecule qMol, MolAtom qAtom,
            Molecule tMol, MolAtom tAtom) throws SearchException,
            ParityCannotBeEvaluatedYetException {
        // Maps each query neighbour through its internal index and current assignment to a target
        // molecule index, keeping the H and lone pair markers, then completes a fourth neighbour.
        for (int i = 0; i < nqn; i++) {
            if (sub.chneib[i] == Integer.MAX_VALUE) {
                chneib[i] = Integer.MAX_VALUE;
            } else if (sub.chneib[i] == 2147483646) {
                chneib[i] = 2147483646;
            } else { // normal neighbour 
                int qNeighInternalIdx = sub.idxAtomInMatomArray[
                                                                sub.chneib[i]];
                if (qNeighInternalIdx < 0) {
                    throw new SearchException("Could not assign chiral neighbor: " +
                            "(neighbor " + i + " of query atom " +
                            qMol.indexOf(qAtom) + " is missing.");
                }
                chneib[i] = atomIdxInAtomsArray[idx[qNeighInternalIdx] - 1];
            }
        }
        addImplHChiralNeighbours(nqn, tAtom, tMol);

        return 4; // at the moment the number of neighbours on target is always 4
    } // setTargetChiralNeighboursFromMolecule()
    
    protected void addImplHChiralNeighbours(int nqn, MolAtom tAtom,
                                      MoleculeGraph tMol)
        throws ParityCannotBeEvaluatedYetException {
        // With three query neighbours the fourth target neighbour is the remaining ligand of a
        // four-bonded target, or for a three-bonded target an implicit H when it has one and the
        // lone pair marker otherwise; other bond counts cannot be evaluated yet.
        if (nqn == 3) {
            // adding a hydrogen or lone pair to the chiral neighbours
            int tBondCount = tAtom.getEdgeCount();
            if (tBondCount != 3) {
                if (tBondCount == 4) {
                    for (int k = 0; k < 4; k++) {
                        MolAtom tna = (MolAtom) tAtom.getLigand(k);
                        int neib = tMol.indexOf(tna), j;
                        boolean hFound = false;
                        for (j = 0;
                             (j < 3) && !hFound; hFound = (chneib[j] == neib), j++) {
                        }
                        if (!hFound) {
                            if (MolHandler.isPlainH(tna)) {
                                chneib[3] = Integer.MAX_VALUE;
                            } else if (tna.getAtno() == 111) {
                                chneib[3] = 2147483646;
                            } else {
                                chneib[3] = neib;
                            }
                            return;
                        }
                    }
                } else {
                    throw new ParityCannotBeEvaluatedYetException("" + nqn);
                }
            } else { // the fourth neighbour is an implicit H or not
                if (tAtom.getImplicitHcount() >= 1) {
                    chneib[3] = Integer.MAX_VALUE;
                } else {
                    chneib[3] = 2147483646;
                }
            }
        }
    } // addImplHChiralNeighbours(int, MolAtom, MoleculeGraph)

    protected int setQueryChiralNeighboursFromMolecule(Molecule qMol, MolAtom qAtom) {
        int qneib;
        int qneibInternal;
        MolAtom qna;

        // Returns the query atom's bond count, or -1 when a neighbour's internal index is beyond
        // depth or there are more than ten neighbours.
        int ncq = qAtom.getBondCount();
        for (int k = 0; k < ncq; k++) {
            qna = (MolAtom) qAtom.getLigand(k);
            qneib = qMol.indexOf(qna);
            qneibInternal = sub.idxAtomInMatomArray[qneib];
            if (qneibInternal > depth || k >= 10) {
                return -1;
            }

            if (MolHandler.isPlainH(qna)) {
                sub.chneib[k] = Integer.MAX_VALUE;
            } else if (qna.getAtno() == 111) {
                sub.chneib[k] = 2147483646;
            } else {
                sub.chneib[k] = qneib;
            }
        }

        if ((ncq == 3)) {
            sub.chneib[3] = Integer.MAX_VALUE;
        }
        return ncq;
    } // setQueryChiralNeighboursFromMolecule(Molecule, MolAtom)
    
    private int findLPNeighbor(MolAtom ma) {
        // Molecule index of the first lone pair atom bonded to ma, or -1.
        int bondCount = ma.getEdgeCount();
        for (int i = 0; i < bondCount; i++) {
            MolAtom n2 = (MolAtom) ma.getLigand(i);
            if (n2.getAtno() == 111) {
                return molecule.indexOf(n2);
            }
        }
        return -1;
    } // findLPNeighbor(MolAtom)
    
    private boolean isLPStereoCentre(int i) {
        int j = idx[i] - 1;
        // Both atoms of the assigned pair need lone pairs, and at least one side needs an explicit
        // lone pair atom bonded to it.
        if ((sub.lPCount == null) || (sub.lPCount[i] == 0) || 
                (lPCount == null) || (lPCount[j] == 0)) {
            return false;
        }
        
        MolAtom qma = sub.atoms[sub.atomIdxInAtomsArray[i]],
                tma = atoms[atomIdxInAtomsArray[j]];
        if ((!sub.hasXLP(qma)) && (!hasXLP(tma))) { // no stereo atom in the centre
            return false;
        }
        return true;

    } // isLPStereoCentre(int)
    
    private boolean hasXLP(MolAtom ma) {
        return findLPNeighbor(ma) != -1;
    } // hasXLP(MolAtom)
    
    final boolean isPlainH(int i) {
        // Hydrogen without isotope or charge; appended implicit hydrogens always qualify.
        return (matom[i] == 1)
                && (isotope[i] == 0) && (acharge[i] == 0);
    }
        
    private boolean testChirality()
    throws SearchException {
        // Runs on a complete assignment: every query atom's chirality, then the SMARTS trees again
        // when needToRepeatChiralCheck is set.
        if (!((searchOptions.isExactStereoMatching()
                || sub.hasAtomStereo) && searchOptions.isStereoSearch())) {
            return true;
        }
        int i;
        for (i = 0; i < qryAtoms; i++) {
            if (!compareChiralities(i, idx[i] - 1)) {
                return false;
            }
        }
        if (sub.smartsAtomTrees != null && needToRepeatChiralCheck) {
            // re check, if needed...
            for (i = 0; i < qryAtoms; i++) {
                if (sub.smartsAtomTrees[
                                        sub.atomIdxInAtomsArray[i]] != null &&
                        !SmartsAtomMatcher.evaluateSmartsAtomTree(
                                sub, sub.smartsAtomTrees[
                                                         sub.atomIdxInAtomsArray[i]], i, this, idx[i] - 1)) {
                    return false;
                }
            }
        }
        return true;
    } // testChirality()

    boolean isNewOrderedHit(ArrayList list, int[] hit) {
        // Only order-sensitive searches of a query with explicit H against a target with appended
        // atoms compare the hit position by position with earlier hits; elsewhere every hit counts
        // as new.
        if (searchOptions.isOrderSensitiveSearch() &&
                sub.hasExplicitHydrogen &&
                atomsLength != matomLength) {
            boolean sameAsThisHit = true;
            int[] listElem;
            for (int i = 0; i < list.size(); i++) {
                sameAsThisHit = true;
                listElem = (int[]) list.get(i);
                for (int j = 0; j < hit.length; j++) {
                    if (hit[j] != listElem[j]) {
                        sameAsThisHit = false;
                        break;
                    }
                }
                if (sameAsThisHit) {
                    return false;
                }
            }
            return true;
        }
        return true;
    } // isNewOrderedHit(ArrayList, int[])
    
    boolean isNewHitIgnoreOrder(ArrayList list, int[] hit) {
        // A hit equals an earlier one when every entry of each appears in the other, ignoring
        // order, so {3, 5} repeats {5, 3}.
        boolean sameAsThisHit;
        int[] listElem;
        for (int i = 0; i < list.size(); i++) {
            listElem = (int[]) list.get(i);
            sameAsThisHit = true;
            for (int j = 0; j < hit.length; j++) {
                if (!(ArrayTools.foundInArray(listElem, hit[j]) &&
                        ArrayTools.foundInArray(hit, listElem[j]))) {
                    sameAsThisHit = false;
                    break;
                }
            }
            if (sameAsThisHit) {
                return false;
            }
        }
        return true;
    } // isNewHitIgnoreOrder(ArrayList, int[])
    
    /**
     * This method evaluates all precheks.
     */
    protected boolean preCheck() {
        // Applies only when both sides use init mode 0 or both use mode 2, so their counts are
        // comparable.
        if (sub.initMode == 0 &&
                initMode == 0 ||
                sub.initMode == 2 &&
                initMode == 2) {
            // A missing or CXSMARTS format is treated as SMARTS.
            String inputFormat = getQuery().getInputFormat();
            if (inputFormat == null || inputFormat.equals("cxsmarts")) {
                inputFormat = "smarts";
            }
            // Outside subgraph and Markush search with exact radical matching, a non-SMARTS query
            // needs the same atom and bond slot counts, and exact stereo the same record count.
            if ((!searchOptions.isSubgraphSearch()) && 
                    !isMarkushSearch && 
                    searchOptions.getRadicalMatching() == SearchConstants.RADICAL_MATCHING_EXACT) {
                if (!inputFormat.equals("smarts") && (strAtoms != qryAtoms ||
                        btoLength != sub.btoLength)) {
                    return false;
                }
                if (searchOptions.isExactStereoMatching() &&
                        sub.ctiRecordsLength != ctiRecordsLength) {
                    return false;
                }
            }
            
            // A query with specific stereo fails on a target without any, unless the model is
            // comprehensive or the target has multivalent atoms.
            if (chiralityInitialized && sub.chiralityInitialized && 
                    sub.hasSpecificAtomStereo && !hasSpecificAtomStereo &&
                    searchOptions.getStereoModel() != SearchConstants.STEREO_MODEL_COMPREHENSIVE &&
                    !hasMultiValent) {
                return false;
            }    
            
            if (chiralityInitialized && sub.chiralityInitialized && 
                    searchOptions.getStereoModel() != SearchConstants.STEREO_MODEL_COMPREHENSIVE &&
                    isExactStereoMatching() && !hasMultiValent) {
                // For search types 4 and 5, presence of atom stereo must also be equal on both
                // sides.
                if (sub.hasAtomStereo && !hasAtomStereo) {
                    return false;
                } else if (((searchOptions.getSearchType() == 4) ||
                        (searchOptions.getSearchType() == 5)) &&
                        (sub.hasAtomStereo != hasAtomStereo)) {
                    return false;
                }
            }
        }
        return true;
    } // preCheck()

    @Override
    public int[] findFirst() throws SearchException {
        // Clears a previous stop request before searching.
        stopping = false;
        return findFirst0();
    }    
    
    /*
     * Performs the search for the first hit; findFirst() resets the stop
     * flag before calling it.
     */
    protected int[] findFirst0() throws SearchException {
        // Element and bond counts can rule out a hit before any table is built.
        if (!statCheck()) {
            return null;
        }

        initSearch();
        strAtoms = matomLength;
        qryAtoms = sub.matomLength;
        // An empty query: search type 5 finds nothing, type 4 matches only an empty target, and
        // every other type matches with an empty hit.
        if (qryAtoms == 0) {
            if (searchOptions.getSearchType() == 5) {
                return null;
            }
            if (searchOptions.getSearchType() == 4) {
                return (strAtoms == 0) ? (new int[0]) : null;
            }
            return new int[0];
        }
        
        if (!preCheck()) {
            return null;
        }
        depth = 0;
        
        initMaps();
        
        // A query atom without any candidate means no hit.
        if (foundZeroLineInMap) {
            return null;
        }

        return findNext0();
       
    } // findFirst0()

    protected boolean statCheck() {
        // Polymer cases skip the statistics; perfect search types need equal counts, others need
        // the target to have at least as many of each element and bond type.
        if (skipBecausePolymers()) {
            return true;
        }
        if (sub.stat_atomTypeCountsLength == 0) {
            sub.initStats();
        }
        if (stat_atomTypeCountsLength == 0) {
            initStats();
        }

        if (isPerfectSearchType()) {
            for (int i = 1; i <= sub.stat_atomTypeCountsLength; i++) {
                if (sub.stat_atomTypeCounts[i] != stat_atomTypeCounts[i]) {
                    return false;
                }
            }
            for (int i = 1; i <= 4; i++) {
                if (sub.stat_bondTypeCounts[i] != stat_bondTypeCounts[i]) {
                    return false;
                }
            }
        } else {
            for (int i = 1; i <= sub.stat_atomTypeCountsLength; i++) {
                if (sub.stat_atomTypeCounts[i] > stat_atomTypeCounts[i]) {
                    return false;
                }
            }
            if (!statBondCheck()) {
                return false;
            }
        }
        return true;
    }

    private boolean skipBecausePolymers() {
        // Returns true, skipping the statistics, when either molecule has a polymer S-group,
        // unless end group matching is on with monomers not yet transformed.
        boolean qPoly = PolymerUtil.hasPolymerSgroup(sub.molecule);
        boolean tPoly = PolymerUtil.hasPolymerSgroup(molecule);

        if ((searchOptions.isEndgroupMatching() && !searchOptions.areMonomersTransformed()) || !(qPoly || tPoly)) {
            return false;
        }
        return true;
    }

    protected boolean statBondCheck() {
        // Fails when the query has more bonds of any type 1 to 4 between counted atoms than the
        // target.
        boolean r = true;
        for (int i = 1; i <= 4; i++) {
            if (sub.stat_bondTypeCounts[i] > stat_bondTypeCounts[i]) {
                r = false;
            }
        }
        return r;
    }

    private final void initStats() {
        // Hydrogen and atomic numbers from 109 up are not counted; ethanol without H atoms counts
        // two carbons, one oxygen and two bonds of type 1.
        stat_atomTypeCounts = ArrayTools.initArrayAndFill(stat_atomTypeCounts, 109, 0);
        stat_atomTypeCountsLength = 0;
        stat_bondTypeCounts = ArrayTools.initArrayAndFill(stat_bondTypeCounts, 4 + 1, 0);

        // count occurences of atom types
        int ac = molecule.getAtomCount();
        for (int atomIdx = 0; atomIdx < ac; atomIdx++) {
            MolAtom atom = molecule.getAtom(atomIdx);
            int atomType = atom.getAtno();
            if (1 < atomType && atomType < 109) {
                stat_atomTypeCounts[atomType]++;
                if (stat_atomTypeCountsLength < atomType) {
                    stat_atomTypeCountsLength = atomType;
                }
            }
        }

        // count occurrences of bond types
        int bondCount = molecule.getBondCount();
        for (int i = 0; i < bondCount; i++) {
            MolBond bond = molecule.getBond(i);
            int bt = bond.getType();
            if (1 <= bt && bt <= 4) {
                int at1 = bond.getAtom1().getAtno();
                int at2 = bond.getAtom2().getAtno();
                if (1 < at1 && at1 < 109 && 1 < at2 && at2 < 109) {
                    stat_bondTypeCounts[bt]++;
                }
            }
        }
    }

    @Override
    public int[] findNext() throws SearchException {
        // Clears a previous stop request and continues from the saved state.
        stopping = false;
        int[] ret = findNext0();
        return ret;
    }

    private int[] findNext0() throws SearchException {
        // Depth-first search over query rows that returns at the first hit, so the next call
        // continues from the same state; a reset or changed options restart the search from
        // scratch.
        if (!(sub.initialized && initialized) || searchOptions.isDirty()) {
            return findFirst0();
        }

        if (qryAtoms == 0) {
            return null;
        }

        int[] actHit = null;

        boolean finished = false;
        steps = -1;

        // Depth below 0 means the search space was exhausted earlier.
        if (depth < 0) {
            return actHit;
        }

        final int exhaustiveModeLimit = searchOptions.getExhaustiveModeLimit();
        final int timeoutLimit = searchOptions.getTimeoutLimit();
        while (actHit == null && !finished) {
            boolean stepBack = false;
            steps++;
            if (stopping) {
                return null;
            }
            // Past the exhaustive limit, fast mode gives way to component checks; past a timeout
            // other than -1, the search gives up after printing both molecules.
            if (steps >= exhaustiveModeLimit && isFastSearch) {
                if (searchOptions.verbose) {
                    System.err.println("StructureSearch.findNext(): switching to exhaustive mode at step " + steps + ".");
                }
                if (!switchToExhaustiveMode()) {
                    return null;
                }
            } else if (steps > timeoutLimit && timeoutLimit != -1) {// -1 means no timeout
                System.err.println("StructureSearch.findNext(): Warning:timed out at step " + steps + ".");
                System.err.println("\nQ:\n" + getQuery().toFormat("mrv") + "\n-----");
                System.err.println("\nT:\n" + getTarget().toFormat("mrv") + "\n-----");
                return actHit;
            }
            if (depth < qryAtoms) {
                //**********************************************************************************
                //GO FORWARD
                //**********************************************************************************

                if (findNextSNforThisQN(depth)) {//Go forward
                    // After clearRowColumn the assignment is stored as target index plus one, the
                    // form idx keeps for assigned rows.
                    addToHit(depth, idx[depth]);
                    clearRowColumn(depth, idx[depth]);
                    idx[depth]++;
                    depth++;
                    if (depth < qryAtoms) {
                        // Rows below are refined to a fixed point; an emptied row forces a step
                        // back and no snapshot is saved.
                        while (refine()) {
                            ;
                        }
                        if (foundZeroLineInMap) {
                            stepBack = true;
                        }
                        if (!stepBack) {
                            pushMap();
                        }
                    }
                } else {//Go back
                    stepBack = true;
                }
            } else {
                //**********************************************************************************
                //HIT CHECK
                //**********************************************************************************
                //Check for full Hit

                changed = false;
                // A full assignment is re-tested node by node, since refinement only covered rows
                // below each depth.
                for (int i = 0; !changed && i < qryAtoms; ++i) {
                    testNode(i, idx[i] - 1);
                }
                // Chirality is tested only when both sides have atom stereo or the query has
                // SMARTS trees.
                if ((!changed) && (!searchOptions.isStereoSearch() || ((!hasAtomStereo || !sub.hasAtomStereo) && sub.smartsAtomTrees == null) || testChirality())) {

                    actHit = new int[qryAtoms];
                    for (int i = 0; i < actHit.length; ++i) {
                        actHit[i] = idx[i] - 1;
                    }
                    // isValidHitInner works on internal indexes, isValidHit on the restored
                    // molecule indexes.
                    if (!isValidHitInner(actHit)) {
                        actHit = null;
                    }

                    if (isHitArrayNeeded && actHit != null) {
                        actHit = restoreHitIndexes(actHit);
                        actHit = restoreRearrangedHitIndices(actHit);
                        if (isValidHit(actHit)) {
                            // The stored copy stays independent of the array returned to the
                            // caller.
                            hits.add(actHit.clone());
                        } else {
                            actHit = null;
                        }
                    }
                }

                for (int i = 0; i < depth; i++) {
                    //Setting to True S's that has already been used for any Q
                    map[i * strAtoms + idx[i] - 1] = true;
                }
                // The last assignment is undone and its saved rows restored, so the next round
                // tries the next candidate of the deepest row.
                if (depth > 0) {
                    removeFromHit(depth - 1, idx[depth - 1] - 1);
                }
                depth--;
                popMap();
            }

            if (stepBack) {
                // Keeps stepping back while depth points at an appended hydrogen row beyond the
                // query's molecule atoms.
                do {
                    //**********************************************************************************
                    //GO BACK
                    //**********************************************************************************
                    if (depth > 0) {
                        removeFromHit(depth - 1, idx[depth - 1] - 1);
                    }
                    idx[depth] = 0;
                    depth--;
                    if (depth < 0) {
                        finished = true;
                    } else {
                        popMap();
                    }
                } while (!(depth <= sub.atomsLength || sub.matom[depth] != 1));
            }
        }
        return actHit;
    }

    protected void removeFromHit(int q, int t) {
    }

    protected void addToHit(int q, int t) {
    }

    private void pushMap() {
        // Saves rows depth onward into level depth of the stack; in low memory mode only level 0
        // is ever saved.
        if (currLowMemMode == 1 && depth != 0) {
            return;
        }
        int i = depth * strAtoms;
        System.arraycopy(map, i, mapStack[depth], 0, (qryAtoms - depth) * strAtoms);
    }

    private void popMap() throws SearchException {
        // Restores rows depth onward; in low memory mode they come from the level 0 copy, and the
        // columns of assigned atoms are cleared and refinement rerun to rebuild the state that was
        // not saved.
        int i = depth * strAtoms, stackIdx, stackSrcIdx;
        if (currLowMemMode == 1) {
            stackIdx = 0;
            stackSrcIdx = i;
        } else {
            stackIdx = depth;
            stackSrcIdx = 0;
        }
        System.arraycopy(mapStack[stackIdx], stackSrcIdx, map, i, (qryAtoms - depth) * strAtoms);
        if (currLowMemMode == 1) {
            for (int q = 0; q < depth; q++) {
                int t = idx[q] - 1;
                clearColumn(t);
            }
            while (refine()) {
                ;
            }
        }
    }

    private boolean switchToExhaustiveMode() {
        // turn off fast search for this & sub
        isFastSearch = false;
        sub.isFastSearch = false;

        // restore the zero-th map
        System.arraycopy(mapStack[0], 0, map, 0, qryAtoms * strAtoms);

        // calculate atom components for this and sub
        sub.calculateComponents();
        calculateComponents();

        // step back
        if (depth == qryAtoms) {
            // A complete assignment is reopened at its last row first.
            depth--;
            idx[depth]--;
        }

        // find the level, where structure changes
        int i = 0;
        while (i < depth) {
            int oldDepth = depth;
            depth = i;
            // idx[i] is lowered to its 0-based form around isCompatibleIdx, which expects that
            // form for the row being checked.
            idx[i]--;
            boolean isWrong = !isCompatibleIdx(i);
            idx[i]++;
            depth = oldDepth;

            if (!isWrong) {
                i++;
                continue;
            }
            oldDepth = depth;
            depth = i;
            idx[depth]--;
            for (int j = depth + 1; j < oldDepth; j++) {
                idx[j] = 0;
            }
            System.arraycopy(mapStack[depth], 0, map, depth * strAtoms, (qryAtoms - depth) * strAtoms);
            break;
        }

        // reinitialize the map with the rest of the Q-S paris
        for (int j = 0; j < depth; j++) {
            clearRowColumn(j, idx[j] - 1);
        }
        // The row at depth is reduced to the candidate it held, which findNextSNforThisQN tests
        // again with the component rule active.
        clearRowColumn(depth, idx[depth]);
        return true;
    }

    @Override
    public int[][] findAll() throws SearchException {
        stopping = false;
        // findNext0 adds every valid hit to hits, so after the loop the list holds all of them;
        // null is returned when there are none or the search was stopped.
        int[] hit = findFirst0();
        if (hit == null) {
            return null;
        }
        while (hit != null) {
            hit = findNext0();
        }
        if (stopping) {
            return null;
        }
        int[][] hitsArray = null;
        if (hits.size() > 0) {
            hitsArray = new int[hits.size()][];
            for (int i = 0; i < hits.size(); ++i) {
                hitsArray[i] = (int[]) hits.get(i);
            }
        }
        return hitsArray;
    }

    static boolean isHydrogen(int atomIdx, Molecule m) {
        // Indexes outside the molecule give false.
        if (atomIdx < m.getNodeCount() && atomIdx >= 0) {
            return m.getAtom(atomIdx).getAtno() == 1;
        }
        return false;
    }

    /**
     * <b>For internal use</b><br>
     */
    protected boolean isValidHit(int[] hit) throws SearchException {
        // Order-insensitive searches reject permutations of earlier hits; isNewOrderedHit then
        // rejects exact repeats in the cases it checks.
        if (!searchOptions.isOrderSensitiveSearch() && !isNewHitIgnoreOrder(hits, hit)) {
            return false;
        }
        return isNewOrderedHit(hits, hit);
    }

    /**
     * <b>For internal use</b><br>
     */
    protected boolean isValidHitInner(int[] hit) throws SearchException {
        // A search that is not a subgraph search needs every non-H target atom in the hit; with
        // converted undefined R atoms and search type 4, fragment counts must agree after the
        // correction.
        if (!searchOptions.isSubgraphSearch()) {
            for (int i = 0; i < matomLength; i++) {
                if (matom[i] != 1 && !ArrayTools.foundInArray(hit, i)) {
                    return false;
                }
            }
        } else if (undefinedRatomsExist && searchOptions.getSearchType() == 4) {
            return sub.molecule.getFragCount() + fragCountCorrection == molecule.getFragCount();
        }
        return true;
    }

    @Override
    public boolean isMatching() throws SearchException {
        stopping = false;
        return isMatching0();
    }

    private boolean isMatching0() throws SearchException {
        // Hit conversion is switched off while one match is sought, so no hit is restored or
        // stored.
        isHitArrayNeeded = false;
        boolean result = findFirst0() != null;
        isHitArrayNeeded = true;
        return result;
    }

    protected void calculateComponents() {
        // only needed in exhaustive mode, and only once
        if (isFastSearch || isComponentInitialized) {
            return;
        }

        int startingAtom = 0;
        int actualComponent = 0;
        component = ArrayTools.initArrayAndFill(component, matomLength, -1);
        isComponentInitialized = true;

        if (!_IAmTheQuery) {
            //mark forbidden atoms: atoms that have no match at all
            for (int a = 0; a < matomLength; ++a) {
                boolean zeroCol = true;
                for (int i = 0; i < sub.matomLength; i++) {
                    if (getMap(i, a)) {
                        zeroCol = false;
                        break;
                    }
                }
                if (zeroCol) {
                    component[a] = -2;
                }
            }
        }

        //iterate searching
        while (startingAtom < matomLength) {
            while (startingAtom < matomLength && component[startingAtom] != -1) {
                startingAtom++;
            }
            if (startingAtom >= matomLength) {
                break;
            }
            calculateComponentsSearch(startingAtom, actualComponent);
            actualComponent++;
        }
    }

    protected void calculateComponentsSearch(int atom, int actualComponent) {
        // Recursive flood fill along bond slots; recursion depth can reach the size of the
        // component.
        if (component[atom] != -1) {
            return;
        }
        component[atom] = actualComponent;
        for (int i = 0; i < abonds[atom]; i++) {
            calculateComponentsSearch(bto[bondidx[atom] + i], actualComponent);
        }
    }

    protected void initQuery() throws SearchException {
        // Prepares only the query's atom array and SMARTS trees.
        sub.initAtoms();
    }

    protected void initTarget() throws SearchException {
        // Prepares only this side's atom array.
        initAtoms();
    }

    /**
     * @param hit mapping from query atoms to target atoms
     * @return H. key: group name, value: matching direction
     */
    @Override
    Hashtable getStereoMatchingDirections(int[] hit) {
        // For each AND and OR group, and one shared key for relative stereocentres, records
        // whether the first query atom of that key maps forward, parities agreeing with
        // equalParities, or reversed.
        Hashtable ht = new Hashtable();

        for (int i = 0; i < getQuery().getAtomCount(); ++i) {
            String key;
            int esgt = sub.atoms[i].getStereoGroupType();
            if (esgt == StereoConstants.STGRP_AND) {
                key = "&" + sub.atoms[i].getStereoGroupNumber();
            } else if (esgt == StereoConstants.STGRP_OR) {
                key = "|" + sub.atoms[i].getStereoGroupNumber();
            } else {
                if (!sub.hasAtomStereo || sub.atomStereo[i] == 0 || sub.atomStereo[i] == StereoConstants.ATOMSTEREO_EITHER || esgt == StereoConstants.STGRP_ABS
                        || (esgt == StereoConstants.STGRP_NONE && (isQueryAbsoluteStereo() || getQuery().isAbsStereo()))) {
                    continue;
                }
                key = "rel";
            }

            if (!ht.containsKey(key)) {
                boolean isFwdMatching = true;
                try {
                    if (sub.parity != null && parity != null) {
                        isFwdMatching = (sub.parity[i] == parity[hit[i]]) == equalParities(i, hit[i]);
                    }
                } catch (ParityCannotBeEvaluatedYetException e) {
                    isFwdMatching = true;
                }
                ht.put(key, new Boolean(isFwdMatching));
            }
        }
        return ht;
    }

    public boolean isFastSearch() {
        return isFastSearch;
    }

    public void setFastSearch(boolean fastSearch) {
        isFastSearch = fastSearch;
    }

    public int[][] get2DHit() {
        return hit2D;
    }

    /**
     * Whether the bonds and implicit hydrogens of the target atom count more than four electrons.
     */
    protected boolean isMultivalent(int targetAtom) {
        // Adds bond orders, 1 for aromatic type 4, plus the H count when hcount covers the atom;
        // two double bonds and one single bond give 5, above the limit of 4.
        int eNum = 0;
        int bInd = bondidx[targetAtom];
        for (int i = 0; i < abonds[targetAtom]; i++) {
            if (btyp[bInd + i] < 4) {
                eNum += btyp[bInd + i];
            } else if (btyp[bInd + i] == 4) {
                eNum++;
            }
        } // this is to add aromatic bonds (btyp = 4)
        if (hcountLength > targetAtom) {
            eNum += hcount[targetAtom];
        }
        return eNum > 4;
    }

    private boolean convertUndefinedRatoms(Molecule m) {
        // Rewrites undefined R atoms of the query for group matching and returns true when it did;
        // ordinary R matching, exact query atoms and search type 5 are left alone.
        if ((m == null) || (searchOptions.getUndefinedRAtom() != SearchConstants.UNDEF_R_MATCHING_GROUP)
                || searchOptions.isExactQueryAtomMatching() || (searchOptions.getSearchType() == 5)) {
            return false;
        }
        int secondary = -1;
        int[] l = getUndefinedRatomBondCount(m);
        if (l == null) {
            return false;
        }
        int[] conn = new int[2];
        ArrayList<Integer> al = new ArrayList<Integer>();
        int helper;
        for (int i = 0; i < l.length; i++) {
            // l[i] is bond count minus one; case 1 falls through so it is counted too, and
            // numbered R atoms must be distinct.
            switch (l[i]) {
                case 1:
                    secondary = i;
                case 0:
                    conn[l[i]]++;
                    helper = m.getAtom(i).getRgroup();
                    if ((helper != 0) && al.contains(helper)) {
                        throw new IllegalArgumentException("No undefined, numbered r-atoms with same number (R" + helper + ") are allowed!");
                    }
                    al.add(helper);
                    break;
                default:
                    break;
            }
        }
        if (conn[1] > 1) { //Order of conditions is important!
            throw new IllegalArgumentException("No more than 1 undefined r-atom with 2 connections is allowed!");
        } else if (conn[1] == 1 && conn[0] > 0) {
            throw new IllegalArgumentException("Query structure containing undefined r-atoms with both 1 and 2 connections is not allowed!");
        }
        Hashtable<Integer, Boolean> mixedRgroupDefinitions = new Hashtable<Integer, Boolean>();
        // R group members get explicit substituent counts of bonds plus attachment points; a group
        // with an H member and a carbon member, each with attachment type 1 or 2, is marked mixed.
        if (m instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) m;
            for (int i = rgMol.getRgroupCount() - 1; i >= 0; i--) {
                boolean existsH = false, existsOther = false;
                for (int j = rgMol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    Molecule rg = rgMol.getRgroupMember(i, j);
                    for (int k = 0; k < rg.getAtomCount(); k++) {
                        MolAtom atom = rg.getAtom(k);
                        helper = atom.getQPropAsInt("s");
                        if (helper == -1) {
                            helper = atom.getBondCount();
                            switch (atom.getAttach()) {
                                case 1:
                                case 2:
                                    helper++;
                                    switch (atom.getAtno()) {
                                        case 1:
                                            existsH = true;
                                            break;
                                        case 6:
                                            existsOther = true;
                                            break;
                                        default: //Intentionally left blank
                                            break;
                                    }
                                    break;
                                case 3:
                                    helper += 2;
                                default: //Intentionally left blank
                                    break;
                            }
                            atom.setQProp("s", helper);
                        }
                    }
                }
                mixedRgroupDefinitions.put(rgMol.getRgroupId(i), existsH && existsOther);
            }
        }
        // A single two-connected R atom is cut from its second bond and becomes an any-atom, and
        // its fragment's atoms share one component group.
        if (conn[1] == 1) {
            int[] fragIDs = m.getFragIds();
            int fragCompNo = -1;
            for (int i = 0; i < fragIDs.length; i++) {
                if (fragIDs[i] == fragIDs[secondary]) {
                    int compNo = m.getAtom(i).getQPropAsInt("c");
                    if (compNo > -1) {
                        if (compNo != fragCompNo) {
                            if (fragCompNo != -1) { //Multiple component-no is not allowed!
                                return false;
                            }
                            fragCompNo = compNo;
                        }
                    }
                }
            }
            // Without a component number in the fragment, one above the highest number in use is
            // taken.
            if (fragCompNo == -1) {
                for (int i = 0; i < m.getAtomCount(); i++) {
                    fragCompNo = Math.max(fragCompNo, m.getAtom(i).getQPropAsInt("c"));
                }
                fragCompNo++;
            }
            for (int i = 0; i < fragIDs.length; i++) {
                if (i != secondary) {
                    MolAtom atom = m.getAtom(i);
                    if (atom.getQPropAsInt("s") == -1) {
                        atom.setQProp("s", atom.getBondCount());
                    }
                    if (fragIDs[i] == fragIDs[secondary]) {
                        atom.setQProp("c", fragCompNo);
                    }
                }
            }
            MolAtom atom = m.getAtom(secondary);
            m.removeEdge(atom.getBond(0));
            fragCountCorrection = 1;
            atom.setAtno(112);
        } else if (conn[0] > 0) {
            for (int i = 0; i < l.length; i++) {
                MolAtom atom = m.getAtom(i);
                if (l[i] == 0) {
                    // undefined R-atom with a single connection gets atom number 112
                    atom.setAtno(112);
                    atom.setQProp("rb", 0);
                } else if (atom.getQPropAsInt("s") == -1) {
                    atom.setQProp("s", atom.getBondCount());
                }
            }
            for (int i = 0; i < l.length; i++) {
                if (l[i] == 0) {
                    MolAtom atom = m.getAtom(i);
                    Boolean mixed = mixedRgroupDefinitions.get(atom.getRgroup());
                    // A mixed R group frees the substituent count of the atom the R atom is bonded
                    // to.
                    if (mixed != null && mixed) {
                        ((MolAtom) atom.getLigand(0)).setQProp("s", -1);
                    }
                }
            }
        }
        // Setting the query again resets the query searcher's tables for the rewritten molecule.
        sub.setTarget(m);
        return true;
    }

    private int[] getUndefinedRatomBondCount(Molecule m) {
        // Per atom, bond count minus one for R atoms without a defined R group and -1 otherwise;
        // null when there are none or one is isolated, and more than two bonds throws.
        boolean found = false;
        boolean rgMol = m instanceof RgMolecule;
        int[] ret = new int[m.getAtomCount()];
        for (int i = 0; i < ret.length; i++) {
            MolAtom atom = m.getAtom(i);
            if (atom.getAtno() != 115) {
                ret[i] = -1;
            } else if (rgMol && (((RgMolecule) m).findRgroupIndex(atom.getRgroup()) != -1)) {
                ret[i] = -1; //R-atoms with a defined R-group are skipped
            } else {
                int l = atom.getBondCount();
                if (l < 1) {
                    return null;
                } else if (l > 2) {
                    throw new IllegalArgumentException("Undefined r-atom with more than 2 connections is not allowed!");
                }
                ret[i] = l - 1;
                found = true;
            }
        }
        return found ? ret : null;
    }
}
