package beldetia.marvin.modelling.struc;

import beldetia.calculations.ElementalAnalyser;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.util.BitSet;
import java.util.Vector;

/**   A class performing substructure searches utilizing light weight conformer
 *    comparison. It uses JQuatFit to do the geometry fitting.
 *    This implementation can control for high priority query atoms which will be matched first.
 */

public class Substructure3DSearch {

    /**
     * Smallest allowed size of a common substructure.
     * Default value 3.
     */
    public static final int DEFAULT_MIN_COMMON_SIZE = 3;
 
    /** A fixed size circular queue for BFS tree traversal.
     */
    private class Queue {

        private int[] values = null;

        private int head = -1;
        private int tail = -1;
        private boolean empty = true;

        /**
         * Default constructor.
         */
        public Queue() {
        }

        /**
         * Resizes the queue to the given max size and clears the queue.
         *
         * @param maxSize queue max size to set.
         */
        public void setMaxSize(int maxSize) {
            // The array only grows, so a queue sized for a larger query keeps its capacity for
            // later, smaller ones.
            if (values == null || maxSize > values.length) {
                // resize
                values = new int[maxSize];
            }
            clear();
        }

        /**
         * Clears queue contents.
         */
        public void clear() {
            head = 0;
            tail = -1;
            empty = true;
        }

        /**
         * Checks if queue is empty.
         */
        public boolean isEmpty() {
            return empty;
        }

        /**
         * Adds integer to end of queue.
         *
         * @param value
         * @throws RuntimeException if queue is full.
         */
        public void addLast(int value) throws RuntimeException {
            if (overflow()) {
                throw new RuntimeException("Queue overflow.");
            }
            // Queue slots are reused modulo the array length; the first addLast after clear()
            // moves tail from -1 to 0, matching head 0.
            tail = (tail + 1) % values.length;
            values[tail] = value;
            empty = false;
        }

        /**
         * Removes first element in queue, and returns it.
         *
         * @throws RuntimeException if queue is empty.
         */
        private int removeFirst() throws RuntimeException {
            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }
            int r = values[head];
            // Empty is decided before head moves: when head equals tail, the element just read was
            // the only one left.
            empty = (head == tail);
            head = (head + 1) % values.length;
            return r;
        }

        private boolean overflow() {
            // Full means tail sits just before head; the separate empty flag is needed because
            // head == tail+1 also holds for an empty queue after clear().
            return (!empty && (tail + 1) % values.length == head);
        }

    }

    private Molecule targetMol = null;
    private Molecule queryMol = null;
    private boolean queryMolChanged = true;
    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;
    private boolean ignoreAtomType = false;
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = true;
    private boolean ignoreHybridization = true;
    private boolean ignoreIsotopes = true;
    private boolean ignoreQueryProperties = true;
    private boolean ignoreGeometryMatching = true;
    private boolean ignoreGeometryConstraints = true;
    private boolean ignoreExactMatching = true;
    private double geometryTolerance = 0;
    private double[][] queryCoordinates = null;
    private double[][] targetCoordinates = null;
    private int[] queryInvariant = null;
    private int[] targetInvariant = null;
    private JQuatFit jQF = null;
    private int fitSize = 0;
    /** site association, once set, query atom i can only be matched
     * to target atom frozenMatch[i] (if it is not negative).
     */
    private int[] frozenMatch = null; 
    private boolean ignoreRadicals = true;
    private boolean[] allowedQueryAtoms = null;
    private boolean[] allowedTargetAtoms = null;

    /**
     * High priority query atoms.
     * This attribute is set when calling setHighPriorityQueryAtoms(int[] queryAtoms).
     * This is taken into consideration while building the spanning tree and when
     * looking for the starting query node (atom).
     */
    private int[] highPriorityQueryAtoms = null;
    private int largestHighPriorityIndex = 0;  // if highPriorityQueryAtoms set this is the largest route position of any of them
    private int lowestHighPriorityIndex = -1; 

    BitSet highPriority = null;  // if highPriorityQueryAtoms set this will be set
    boolean lowPrioritySearch = false;
    /** Variations in case of high priority searches. */
    int maxVariation = 10000000;

    /** Connection matrix (bond table) of the query graph */
    private int[][] connectionMatrix = null;

    /** The result found at the last findFirst() or findNext() call */
    private int[] lastSSMap = null;

    /** The atom in the query graph where the BFS starts
     */
    private int[] startBFSFromAtom = null;

    /** The list of all hits so far */
    private Vector allHits = new Vector();

    // ---------------------------------------
    // Spanning tree parameters
    // ---------------------------------------

    /** The number of the nodes in the spanning tree  */
    private int treeSize = 0;
    /** The actual BFS tree traversal nodes:
        route [ i ] = the query atom index of the ith node
        in the spanning tree
    */
    private int[] route = null;

    /** Visited array to aid the BFS tree expansion */
    private boolean[] visited = null;

    /** The BFS traversal queue */
    private Queue visitQueue = new Queue();

    // ---------------------------------------
    // Constrained backtrack parameters
    // ---------------------------------------
    /** A two dimensional table to describe if
        atom i of the query graph is adequate for
        mapping onto atom j of the target graph.
     */
    private boolean[] adequateAtoms = null;
    /** The number of atoms in the target graph to which the
        ith atom of the query graph is mapped */
    private int[] baseNumber = null;

    /* The position of the iterator in the iterator
        valueToTargetAtomIndex [i][state [i]] runs on each level:
        what atom of the target graph should be mapped onto
        the (route [i]) atom of the query
    */
    private int[] state = null;

    /* If carry is the head element of the state
        array has been incremented beyond its upper bound
    */
    private boolean carry = false;

    /* The processed level */
    private int pos = 0;

    /** valueToTargetAtomIndex  i,j : valueToTargetAtomIndex to map
        jth element of the target graph
        structure on the (route [i]) node of the query graph
        Example:
        atoms 3,5,9 can be mapped on
        the id. (route [i]) node:
        valueToTargetAtomIndex [i]  =>  [3]
        [5]
        [9]
     */
    private int[][] valueToTargetAtomIndex = null;

    /** parentQueryNode [i] is the predecessor
        position of node route [i] in the
        spanning tree
     */
    private int[] parentQueryNode = null;

    /** if the atom [j] of the target graph
        is already mapped anywhere on the
        current path
     */
    private boolean[] targetAtomMapped = null;

    /** This array indicates that the target atom at the given
        position is matched to if the query atom at the given
        index.
        If it is set 'true' the atom at that position is
        mapped.
        It must be set to 'false' if the atom is backtracked
     **/

    private boolean[] mappedAtPos = null;

    /** mapped position of the given query atom */
    private int[] queryAtomIndexToPos = null;

    /** current match size */
    private int currentMapSize = 0;

    private beldetia.calculations.ElementalAnalyser elemAnal = new beldetia.calculations.ElementalAnalyser();

    /** The ring counts of the target atoms (SSR) */
    private int[] ringCountOfAtoms = null;
    /** is ring counting set */
    private boolean isRingCountOfAtomsSet = false;


    /**
     * Sets query and target structures at once.
     */
    public void setMolecules(Molecule query, Molecule target) {
        queryMol = query;
        queryMolChanged = true;
        targetMol = target;
        allowedQueryAtoms = null;
        allowedTargetAtoms = null; 
        queryCoordinates = null;
        targetCoordinates = null;
        frozenMatch = null;
        jQF = null;
        queryInvariant = null;
        targetInvariant = null;
    }

    /**
     * Sets query structure.
     */
    public void setQuery(Molecule query) {
        queryMol = query;
        allowedQueryAtoms = null;
        queryMolChanged = true;
        queryCoordinates = null;
        frozenMatch = null; 
        jQF = null;  // for geometry check
        queryInvariant = null;  // for exact match search
    }

    /**
     * Sets target structure.
     */
    public void setTarget(Molecule target) {
        targetMol = target;
        allowedTargetAtoms = null;
        targetCoordinates = null;
        frozenMatch = null; 
        targetInvariant = null;  // for exact match search
    }

    /**
     * Set target coordinates where the order of coordinates correspond to atom numbering. 
     * These coordinates will always override the ones stored in the molecule. 
     * @param coords
     */
    public void setTargetCoordinates(double[][] coords) {                
        allowedTargetAtoms = null;
        targetCoordinates = coords.clone();
    }

    /**
     * Set query coordinates where the order of coordinates correspond to atom numbering. 
     * These coordinates will always override the ones stored in the molecule. 
     * @param coords
     */
    public void setQueryCoordinates(double[][] coords) {
        allowedQueryAtoms = null;
        queryMolChanged = true;
        queryCoordinates = coords.clone();
        jQF = null;
    }

    /** Sets atom to atom association: a query atom with a non-negative entry
     * can only be matched to the target atom given here. 
     * @param frozen
     */
    public void setFrozenMatch(int[] frozen) {
        frozenMatch = frozen;
    }

    /**
     * Allow or disallow atom type matching in the search. When set to true, atom types
     * (elements and query atom types) are not compared. The value can be changed
     * between find calls.
     * @param ignore Default is <code>false</code>.
     */
    public void setIgnoreAtomType(boolean ignore) {
        ignoreAtomType = ignore;
    }

    /**
     * Allow or disallow hybridization matching in the search. The value can be changed
     * between find calls.
     * @param ignore Default is <code>true</code>.
     */
    public void setIgnoreHybridization(boolean ignore) {
        ignoreHybridization = ignore;
    }

    /**
     * Allow or disallow charge matching in the search. The value can be changed
     * between find calls.
     * @param ignore Default is <code>true</code>.
     */
    public void setIgnoreCharge(boolean ignore) {
        ignoreCharge = ignore;
    }

    /**
     * Set whether isotopes are considered.
     * @param ignore if this is true isotopes are ignored.
     */
    public void setIgnoreIsotopes(boolean ignore) {
        ignoreIsotopes = ignore;
    }
       

    /**
     * Allow or disallow bond type matching in the search.
     * The value can be changed between find calls.
     * @param ignore Default is <code>false</code>.
     */
    public void setIgnoreBondType(boolean ignore) {
        ignoreBondType = ignore;
    }

    /**
     * Allow or disallow matching of query atom properties in the search.
     * The value can be changed between find calls.
     * @param ignore Default is <code>true</code>.
     */
    public void setIgnoreQueryProperties(boolean ignore) {
        ignoreQueryProperties = ignore;
    }

    /**
     * Allow or disallow geometry matching of the query and target coordinates.
     * Enabling it (calling it with false) also forces ignoring geometry constraints.
     * @param ignore Default is <code>true</code>.
     * @param tolerance Geometry fit tolerance, applies only when ignore is false.
     */
    public void setIgnoreGeometryMatching(boolean ignore, double tolerance) {
        ignoreGeometryMatching = ignore;
        if (!ignore) {
            ignoreGeometryConstraints = true; 
            geometryTolerance = tolerance; 
            if (CleanArgs.verboseLevel > 1) {    
                CleanArgs.verbose("Set geometry tolerance to " + geometryTolerance);
            }
        }
    }

    /**
     * Allow or disallow geometry constraint matching, where the matched target atoms
     * take the coordinates of the query atoms.
     * Enabling it (calling it with false) also forces ignoring geometry matching and sets
     * the tolerance to 0.001.
     * @param ignore Default is <code>true</code>.
     */
    public void setIgnoreGeometryConstraints(boolean ignore) {
        ignoreGeometryConstraints = ignore;
        if (!ignore) {
            ignoreGeometryMatching = true;
            geometryTolerance = 0.001; 
        }        
    }
    
    /**
     * Allow or disallow exact matching. When not ignored, matched atoms must also have
     * equal graph invariants and, unless atom types are ignored, equal chirality.
     * The value can be changed between find calls.
     * @param ignore Default is <code>true</code>.
     */    
    public void setIgnoreExactMatching(boolean ignore) {
        ignoreExactMatching = ignore;
    }

  
    /**
     * Allow or disallow radical matching in the search.
     * The value can be changed between find calls.
     * @param ignore Default is <code>true</code>.
     */
    public void setIgnoreRadicals(boolean ignore) {
        ignoreRadicals = ignore;
    }

    /**
     * Sets the query atoms that are matched first.
     */
    public void setHighPriorityQueryAtoms(int[] queryAtoms) {        
        highPriorityQueryAtoms = queryAtoms;
        queryMolChanged = true;
    }

    /**
     * Restricts matching to a subset of the atoms of the target graph.
     *
     * @param targetAtoms The non-negative indices of the atoms that the match
     *                    is restricted to.
     */
    public void restrictMatching(int[] targetAtoms) {
        allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
        for (int i = 0; i < targetAtoms.length; i++) {
            allowedTargetAtoms[targetAtoms[i]] = true;
        }
    }

    /**
     * Excludes query and target atoms from matching.
     */
    public void excludeAtoms(int[] excludedQueryAtoms, int[] excludedTargetAtoms) {
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        for (int i = 0; i < excludedQueryAtoms.length; i++) {
            allowedQueryAtoms[excludedQueryAtoms[i]] = false;
        }
        for (int i = 0; i < excludedTargetAtoms.length; i++) {
            allowedTargetAtoms[excludedTargetAtoms[i]] = false;
        }
    }

    /**
     * Excludes a query atom from matching.
     */
    public void excludeQueryAtom(int excludedQueryAtom) {
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        allowedQueryAtoms[excludedQueryAtom] = false;
    }

    /**
     * Excludes a target atom from matching.
     */
    public void excludeTargetAtom(int excludedTargetAtom) {
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        allowedTargetAtoms[excludedTargetAtom] = false;
    }

    /**
     * Finds all hits.
     */
    public boolean search() {
        if (!findFirst()) {
            return false;
        }
        while (findNext());
        return true;
    }

    /** Finds the first mapping of the query graph onto the target graph.
     *  The mapping can be retrieved by {@link #getResult()}.
     *
     *  @return true if a mapping is found, false otherwise.
     */
    public boolean findFirst() {
        if (queryMol.getAtomCount() > targetMol.getAtomCount()) {
            return false;
        }

        // initialize the spanning tree and
        // constrained backtrack arrays

        init();
        
        if (highPriorityQueryAtoms != null) {
            highPriority = new BitSet();
            for (int i = 0; i<highPriorityQueryAtoms.length; i++) {
                highPriority.set(highPriorityQueryAtoms[i]);
            }
        }

        // create the spanning tree
        // on the most significant atoms
        createSpannigTree(startBFSFromAtom[0]);

        setupConstrainedBacktrack();
        if (highPriorityQueryAtoms != null) {
            for (int i = 0; i<treeSize; i++) {
                if (highPriority.get(route[i]) ) {
                    if (lowestHighPriorityIndex == -1) {
                        lowestHighPriorityIndex = i;                        
                    }
                    largestHighPriorityIndex = i;                        
                }
            }
            if (tooManyHighPriorityVariations()) {
                return false;
            }
        }

        // Do a constrained backtrack on the spanning tree
        carry = false;
        pos = 0;
        while (!carry) {
            if (find()) {
                return true;
            }
            next();
        }
        return false;  // no solution found
    }


    /** Finds the next mapping after a previous findFirst() or findNext() call.
     *  The mapping can be retrieved by {@link #getResult()}.
     *
     * @return true if a further mapping is found, false otherwise.
     */
    public boolean findNext() {
        if (carry) {return false;}
        lastSSMap = null;

        // Move the iterators into
        // their next valid state
        next();
        while (!carry) {
            if (find()) {
                return true;
            }
            next();
        }
        return false; // no solution found
    }

    /**
     * Returns latest mapping found by {@link #findFirst} and {@link #findNext} calls, 
     * zero based.
     * @return the mapping found.
     */
    public int[] getResult() {
        return lastSSMap;
    }

    /**
     * Returns number of results found so far in a {@link #search} call.
     * @return number of results.
     */
    public int getResultCount() {
        return allHits.size();
    }

    /**
     * Returns a specific result found so far in a {@link #search} call.
     * @param resultIndex index of the result, zero based.
     */
    public int[] getResult(int resultIndex) {
        return (int[])allHits.get(resultIndex);
    }

    // Searches for a larger substructure by moving forward on the spanning tree.
    // If true is returned an atom mapping is found that is larger then the minimum size

    private boolean find() {
        // Move forward on values of tree array using depth first search
        while (pos != treeSize) {
            if (!good()) {
                return false;
            }
            pos++;
        }
        pos--;

        // A solution is found
        if (!isNewHighPrioritySolution()) {
            return false;
        }

        if (!addCommonSubstructure()) {
            return false;
        }
        setHighPriorityIndex();
        return true;
    }

    private boolean good() {

        int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
        if (pos == 0) {
            // The last slot of each value list is the -1 sentinel added in
            // setupConstrainedBacktrack, so reaching it at the root means no real target atom is
            // left to try.
            if (state[pos] == baseNumber[pos] - 1) { //-1 for the -1 value as backtrack jump.
                return false;
            }
            if (!matchAtoms(route[pos], targetAtom)) {
               return false;
            }

            targetAtomMapped[targetAtom] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;

            return true;
        }
        // At deeper levels the sentinel state means "leave this query atom unmapped"; good()
        // rejects it so the forward search stops here.
        if (state[pos] == baseNumber[pos] - 1) { //-1 for the -1 value as backtrack jump.
            return false;
        }
        // A target atom already used on the current path cannot take a second query atom; this
        // keeps the mapping injective.
        if (targetAtomMapped[targetAtom]) {
            return false;
        }

        // -2 marks a tree node with no bonded predecessor, which only happens in high priority
        // mode; such nodes skip the bond check to a parent.
        if (parentQueryNode[pos] != -2) {
            // -1 is short notation for "the parent is the previous position", so pos - 1 is used
            // as predecessor.
            int predecessorPos = (parentQueryNode[pos] == -1)?
                             (pos - 1):parentQueryNode[pos];

            // An unmapped predecessor cannot anchor a mapped child, so the child is rejected.
            if ((state[predecessorPos] == baseNumber[predecessorPos] - 1) &&
                    (state[pos] != baseNumber[pos] - 1)) {
                return false;
            }
            if (!match(predecessorPos)) {
                return false;
            }
        }

        // Geometry is checked before the bond check and before the atom is marked mapped, so a
        // failed fit leaves no state to undo.
        if (!matchGeometry() ) {
            return false;
        }
        if (! bondsOK(pos) ) {  // check bonds to the atoms mapped at earlier positions
            return false;
        }
        // Marking here must stay paired with the unmarking in next() and setHighPriorityIndex(),
        // or currentMapSize and targetAtomMapped drift.
        targetAtomMapped[targetAtom] = true;
        mappedAtPos[pos] = true;
        currentMapSize++;
        return true;
    }

    private boolean match(int predecessorPos) {
        // A predecessor in its sentinel state has no target atom; -1 stands for that here.
        int targetAtomMappedToPredecessor = (state[predecessorPos] == baseNumber[predecessorPos] - 1) ?
                                                -1 :
                                                valueToTargetAtomIndex[predecessorPos][state[predecessorPos]];


        int atomAtPos = route[pos];
        int targetAtomMappedToAtomAtPos = (state[pos] == baseNumber[pos] - 1) ?
                                                -1 :
                                                valueToTargetAtomIndex[pos][state[pos]];
        int targetBondIndex = -1;
        if (targetAtomMappedToAtomAtPos != -1 && targetAtomMappedToPredecessor != -1) {
            // Btab holds the bond index between two atoms or -1 when they are not bonded; a query
            // tree edge requires a target bond.
            targetBondIndex = targetMol.getBtab()[targetAtomMappedToAtomAtPos][targetAtomMappedToPredecessor];
            if (targetBondIndex == -1) {
                return false;
            }
        }


        if (targetAtomMappedToAtomAtPos != -1) {
            if (!matchAtoms(atomAtPos, targetAtomMappedToAtomAtPos)) {
                return false;
            }
        }
        int predecessorAtom = route[predecessorPos];

        // Bond order is compared only when both ends are mapped, since targetBondIndex stays -1
        // otherwise.
        if (targetBondIndex != -1 && !ignoreBondType) {
            int queryBondIndex = connectionMatrix[atomAtPos][predecessorAtom];
            if (!matchBonds(queryBondIndex, targetBondIndex)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchAtoms(int queryAtomIndex, int targetAtomIndex){
        MolAtom qa = queryMol.getAtom(queryAtomIndex);
        MolAtom ta = targetMol.getAtom(targetAtomIndex);


        if (!ignoreAtomType) {
            // Query atom numbers 110, 238, 113 and 112 are special query atom types handled by
            // list or class checks instead of element equality; 110 requires the target element to
            // be in the list, 238 requires it not to be.
            if (qa.getAtno() == 110){
                if (!atomInList(ta.getAtno(), qa.getList())) {
                    return false;
                }
            }
            else if (qa.getAtno() == 238) {
                if (atomInList(ta.getAtno(), qa.getList())) {
                    return false;
                }
            }
            else if(qa.getAtno() == 113){
                // Type 113 matches any element except hydrogen (1) and carbon (6).
                if(ta.getAtno() == 1 || ta.getAtno() == 6){
                    return false;
                }
            }
            else {
                // Type 112 matches any element; every other query atom needs the same atomic
                // number.
                if (qa.getAtno() != 112 && qa.getAtno() != ta.getAtno()) {
                    return false;
                }
            }
            // Chirality is compared only in exact matching, and only when atom types are checked
            // at all.
            if (!ignoreExactMatching && 
                    queryMol.getChirality(queryAtomIndex) != targetMol.getChirality(targetAtomIndex)) {
                return false;
            }
        }

        if (!ignoreRadicals &&
            qa.getRadical() != ta.getRadical()) {
            return false;
        }

        if (!ignoreHybridization &&
            qa.getHybridizationState() != ta.getHybridizationState()) {
            return false;
        }

        if (!ignoreCharge &&
            qa.getCharge() != ta.getCharge()) {
            return false;
        }

        if (!ignoreIsotopes &&
            qa.getMassno() != ta.getMassno()) {
            return false;
        }

        if (!ignoreQueryProperties) {
            return matchQueryProperties(queryAtomIndex, targetAtomIndex);
        }
        return true;
    }

    private boolean matchBonds(int queryBondIndex, int targetBondIndex){
        // the low 4 bits of the flags hold the bond type
        return (
                (targetMol.getBond(targetBondIndex).getFlags() & MolBond.TYPE_MASK) ==
                (queryMol.getBond(queryBondIndex).getFlags() & MolBond.TYPE_MASK)
        );
    }
    

    private boolean matchQueryProperties(int queryAtomIndex, int targetAtomIndex) {
        MolAtom qa = queryMol.getAtom(queryAtomIndex);
        MolAtom ta = targetMol.getAtom(targetAtomIndex);

        int cc = qa.getQPropAsInt("X");
        // A query property value of -1 means the property is not set and is not checked.
        if (cc != -1 && ta.getBondCount() + ta.getImplicitHcount() != cc) {
            return false;
        }

        int hc = qa.getQPropAsInt("H");
        if (hc != -1 && ta.getExplicitHcount() + ta.getImplicitHcount() != hc) {
            return false;
        }

        int rc = qa.getQPropAsInt("R");
        if (rc != -1) {
            // SSSR ring counts are computed lazily on the first "R" query and cached until init()
            // clears them for the next search.
            if (!isRingCountOfAtomsSet) {
                int[][] rings = targetMol.getSSSR();
                for (int i = 0; i < rings.length; i++) {
                    int[] r = rings[i];
                    for (int j = 0; j < r.length; j++) {
                        ringCountOfAtoms[r[j]] += 1;
                    }
                }
                isRingCountOfAtomsSet = true;
            }

            // The value 256 means "in any ring"; any other value requires that exact number of
            // SSSR rings through the target atom.
            return (rc == 256 && ringCountOfAtoms[targetAtomIndex] != 0) ||
                   (rc != 256 && ringCountOfAtoms[targetAtomIndex] == rc);
        }
        return true;
    }

    private boolean matchGeometry() {
 
        // Geometry is only tested when either geometry matching or geometry constraints are
        // enabled; the two setters keep at most one of them active.
        if (ignoreGeometryMatching && ignoreGeometryConstraints) {
            return  true;
        }
        
        // geometry can only be checked with 3D molecules or explicitly set coordinates
        if (queryMol.getDim() != 3 && queryCoordinates == null)
            return false;
        // With constraints the target coordinates are written from the query, so only plain
        // geometry matching needs a 3D target.
        if (ignoreGeometryConstraints && targetMol.getDim() != 3 && targetCoordinates == null)
            return false;
        
        // Positions 0 and 1 pass unchecked, so a fit is first made with three pairs.
        if (pos < 2) {  // will always be OK, as this is only appropriate when at least 3 atoms are in.
            return true;
        }
        if (queryCoordinates == null) {
            queryCoordinates = getMolCoordinates(queryMol); 
            jQF = null;
        }
        if (targetCoordinates == null) {
            if (!ignoreGeometryConstraints) {
                // For constraints the target starts as zeros and receives query coordinates for
                // each matched atom below.
                targetCoordinates = new double[targetMol.getAtomCount()][3];
            } else {
                targetCoordinates = getMolCoordinates(targetMol);
            }
        }
        // This branch compares one distance between the new pair and the first mapped earlier
        // pair, and returns straight after that single comparison. Example: query distance 1.54
        // and target distance 1.50 differ by 0.04 and pass a tolerance of 0.1.
        if (currentMapSize == 1) {
            int qAt0 = route[pos];
            int tAt0 = valueToTargetAtomIndex[pos][state[pos]];
            int qAt1, i;
            for (i = 0; i<pos; i++) {
                if (mappedAtPos[i]) {
                    qAt1 = route[i];
                    int tAt1 = valueToTargetAtomIndex[i][state[i]];
                    double dq = 0, dt = 0, dd;
                    dd = queryCoordinates[qAt0][0]-queryCoordinates[qAt1][0];
                    dq += dd*dd;
                    dd = queryCoordinates[qAt0][1]-queryCoordinates[qAt1][1];
                    dq += dd*dd;
                    dd = queryCoordinates[qAt0][2]-queryCoordinates[qAt1][2];
                    dq += dd*dd;
                    dq = Math.sqrt(dq);
                    
                    dd = targetCoordinates[tAt0][0]-targetCoordinates[tAt1][0];
                    dt += dd*dd;
                    dd = targetCoordinates[tAt0][1]-targetCoordinates[tAt1][1];
                    dt += dd*dd;
                    dd = targetCoordinates[tAt0][2]-targetCoordinates[tAt1][2];
                    dt += dd*dd;
                    dt = Math.sqrt(dt);
                    if (Math.abs(dt-dq) > geometryTolerance)
                        return false;
                    else return true;
                }
            }
        }
        
        if (jQF == null) {
            jQF = new JQuatFit(queryCoordinates);
        } else {
            // The shortcut applies only inside the route, away from its first and last positions,
            // and only when the last fit did not already include this position.
            if (pos > 3 && pos < treeSize-2 && fitSize <= pos) {
                /* If the newly added atom is already within tolerance of its query
                 * position, the previous fit is good enough and no new fit is made. */
                int qAt = route[pos];
                int tAt = valueToTargetAtomIndex[pos][state[pos]];
                double diff = 0, dd = 0;
                dd = queryCoordinates[qAt][0] - targetCoordinates[tAt][0];
                diff += dd*dd;
                dd = queryCoordinates[qAt][1] - targetCoordinates[tAt][1];
                diff += dd*dd;
                dd = queryCoordinates[qAt][2] - targetCoordinates[tAt][2];
                diff += dd*dd;
                diff = Math.sqrt(diff);
                if (diff < geometryTolerance) {
                    return true;
                }
            }
        }

        // Every pair from position 0 to pos is refitted, including pairs at sentinel states.
        fitSize = pos+1;
        int[][] pairs = new int[2][fitSize];

        for (int i = 0; i <= pos; i++) {  // pos here runs from 0 to actual pos
            pairs[0][i] = route[i];
            pairs[1][i] = valueToTargetAtomIndex[i][state[i]];
        }
        // copy the query sites into the target coordinates of the matched atoms
        if (!ignoreGeometryConstraints) {
            for (int i = 0; i<pairs[0].length;i++) {
                // The row array of the query is shared, not copied, so the target row is the same
                // array object as the query row.
                targetCoordinates[pairs[1][i]] = queryCoordinates[pairs[0][i]];                   
            }
        }

        // The fit is accepted only when its deviation is strictly below the tolerance; a tolerance
        // of 0 therefore rejects every fit.
        double diff = jQF.quatfit(targetCoordinates,  pairs);
        if (diff >= geometryTolerance) {
            if (CleanArgs.verboseLevel > 2) {
                CleanArgs.verbose("Geom fit failed for pos " + pos + " diff is " + 
                    diff + " with tolerance of " + geometryTolerance);
            }
            return false;
        } else {
            if (CleanArgs.verboseLevel > 2) {
                CleanArgs.verbose("Geom fit is OK for pos " + pos + " diff is " + 
                    diff + " with tolerance of " + geometryTolerance);
            }
            return true;
        }
    }

    public static double[][] getMolCoordinates(Molecule m) {
        DPoint3[] c = m.getPoints();
        double [][] coord = new double[c.length][3];
        for (int i = 0; i< coord.length;i++){
            coord[i][0] = c[i].x;
            coord[i][1] = c[i].y;
            coord[i][2] = c[i].z;
        }
        return coord;
    }

    /**
     * Odometer style step: the current level is unmapped, then advanced. A level that has run out
     * resets to 0 and the step moves one level up. When the root has run out, carry is set and the
     * search ends.
     */
    private void next() {
        while (true) {
            if (mappedAtPos[pos]) {
                int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
                targetAtomMapped[targetAtom] = false;
                mappedAtPos[pos] = false;
                currentMapSize--;
            }
            if (state[pos] < baseNumber[pos] - 1) {
                state[pos]++;
                carry = false;
                return;
            }
            if (pos == 0) {
                carry = true;
                return;
            }
            // Resetting to 0 before pos is decremented lets the next descent restart this level
            // from its first candidate.
            state[pos--] = 0;
        }
    }

    /* Creates the spanning tree of the allowed query atoms
       by a breadth first search from the given starting node.

       Updates arrays:

          route
          treeSize

     */
    private void createSpannigTree(int startingNode) {
        treeSize = 0;
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        if (!isAllowedQueryAtom(startingNode)) {
            return;
        }

        // add startingNode to BFS queue
        visitQueue.addLast(-1);
        visitQueue.addLast(startingNode);
        //step 4 BFS on startBFSFromAtom
        if (highPriorityQueryAtoms != null) {
            visitHighPriority();
        } else {
            visit();
        }
    }

    private void visit() {
        while (!visitQueue.isEmpty()) {
            int parent = visitQueue.removeFirst();
            int nodeIndex = visitQueue.removeFirst();

            if (visited[nodeIndex]) {
                continue;
            }
            visited[nodeIndex] = true;
            route[treeSize++] = nodeIndex;
            // Ctab rows list the neighbour atom indices of each atom.
            int[] neighbours = queryMol.getCtab()[nodeIndex];

            for (int ni = 0; ni < neighbours.length; ni++) {
                // Only the direct parent is skipped; already visited nodes may be queued again and
                // are dropped when dequeued.
                if (neighbours[ni] == parent || !isAllowedQueryAtom(neighbours[ni])) {
                    continue;
                }
                visitQueue.addLast(nodeIndex);
                visitQueue.addLast(neighbours[ni]);
            }
        }
    }

    /**
     * Builds the route in three passes. First come the high priority atoms reachable from the
     * start, in BFS order. Next, their unvisited direct neighbours are queued. Last comes a BFS
     * over the rest. Because of this the route can have consecutive atoms that are not bonded,
     * which is why parents may stay -2.
     */
    private void visitHighPriority() {

        // step 4.1 visit high priorities first
        while (!visitQueue.isEmpty()) {
            int parent = visitQueue.removeFirst();
            int nodeIndex = visitQueue.removeFirst();

            if (visited[nodeIndex]) {
                continue;
            }
            visited[nodeIndex] = true;
            // Non priority atoms are still traversed here, so priority atoms reachable only
            // through them are found, but they are not put on the route yet.
            if (highPriority.get(nodeIndex)) {  // other atoms are added in steps 4.2 and 4.3
                route[treeSize++] = nodeIndex;
            }
            
            int[] neighbours = queryMol.getCtab()[nodeIndex];

            for (int ni = 0; ni < neighbours.length; ni++) {
                if (neighbours[ni] == parent || !isAllowedQueryAtom(neighbours[ni])) {
                    continue;
                }

                visitQueue.addLast(nodeIndex);
                visitQueue.addLast(neighbours[ni]);
            }
        }


        // step 4.2 add untouched direct neighbors of high priorities (to catch terminals that directly extend high priority

        // first flag atoms from route as visited (assuming no double entries)
        for (int i = 0; i < visited.length; i++) {
            // visited is rebuilt from the route alone so the non priority atoms walked in the
            // first pass can be added in the later passes.
            visited[i] = false;
        }
        for (int i = 0; i < treeSize; i++) {
            int nodeIndex = route[i];
            visited [nodeIndex] = true;
        }

        for (int i = 0; i<treeSize; i++) {
            int nodeIndex = route[i];
            int[] neighbours = queryMol.getCtab()[nodeIndex];
            for (int ni = 0; ni < neighbours.length; ni++) {
                if (visited[neighbours[ni]] || !isAllowedQueryAtom(neighbours[ni])) continue;
                visitQueue.addLast(nodeIndex);
                visitQueue.addLast(neighbours[ni]);
                // Marking on enqueue keeps a neighbour shared by two priority atoms from being
                // queued twice.
                visited[neighbours[ni]] = true;
            }          
        }

        // step 4.3 visit remaining atoms
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        for (int i = 0; i < treeSize; i++) {
            int nodeIndex = route[i];
            visited [nodeIndex] = true;
        }
        while (!visitQueue.isEmpty()) {
            visitQueue.removeFirst();  // parent is not needed here
            int nodeIndex = visitQueue.removeFirst();

            if (visited[nodeIndex]) {
                continue;
            }
            visited[nodeIndex] = true;
            route[treeSize++] = nodeIndex;
            
            int[] neighbours = queryMol.getCtab()[nodeIndex];

            for (int ni = 0; ni < neighbours.length; ni++) {
                // Disallowed atoms are never queued here or in the step above.
                if (visited[neighbours[ni]] || !isAllowedQueryAtom(neighbours[ni])) {
                    continue;
                }

                visitQueue.addLast(nodeIndex);
                visitQueue.addLast(neighbours[ni]);
            }
        }
    }


    private boolean isAllowedQueryAtom(int atom){
        return (allowedQueryAtoms == null || allowedQueryAtoms[atom]);
    }

    private boolean isAllowedTargetAtom(int atom){
        return (allowedTargetAtoms == null || allowedTargetAtoms[atom]);
    }

    /* Initializes constrained backtrack parameters.
       Gathers from the target molecule, which atom
       can be mapped to an atom of the query molecule
       by consulting the adequateAtoms table
     */
    private void setupConstrainedBacktrack() {
        int ts = targetMol.getAtomCount();
        for (int i = 0; i < treeSize; i++) {
            // Atoms not on the route keep their queryAtomIndexToPos entries from earlier searches;
            // bondsOK(int) reads these entries.
            queryAtomIndexToPos [route[i]] = i;
            baseNumber[i] = 0;
            for (int j = 0; j < ts; j++) {
                // adequateAtoms is a flattened query by target matrix: entry query*ts + target.
                // Example: with 10 target atoms, query atom 2 to target atom 7 is index 27.
                if (isAllowedTargetAtom(j) && adequateAtoms[route[i] * ts + j]) {
                    valueToTargetAtomIndex[i][baseNumber[i]++] = j;
                }
            }
            // setting backtrack jump from unique matches
            valueToTargetAtomIndex[i][baseNumber[i]++] = -1;
        }

        parentQueryNode[0] = -1;
        for (int i = 1; i < treeSize; i++) {
            parentQueryNode[i] = -2;
        }

        /* Setup predecessor query atom map
           (understand the iteration scheme)
           used to generate valueToTargetAtomIndex[pos][state[pos]] (TargetAtom) values that
           are present in the edges that connect the given query
           atoms
         */
        for (int i = 1; i < treeSize; i++) {
            // The parent is the nearest earlier route position bonded to this atom. -1 means the
            // atom is bonded to the previous position.
            if (connectionMatrix[route[i]][route[i - 1]] == -1) {
                int j = i - 2;
                while (j >= 0 &&
                       connectionMatrix[route[i]][route[j]] == -1) {
                    j--;
                }
                if (j < 0) {
                    // Outside high priority mode the BFS route always has a bonded earlier atom,
                    // so failing to find one signals an inconsistent connection table.
                    if (highPriorityQueryAtoms == null) {
                        throw new RuntimeException("Unrecoverable error: corrupt query graph.");
                    } else {
                        continue;
                    }
                }
                parentQueryNode[i] = j;
            }
            else {
                parentQueryNode[i] = -1; // short notation
            }
        }

        // initializing the helper arrays of the generation to their start value
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
            mappedAtPos[i] = false;
        }

        for (int i = 0; i < targetAtomMapped.length; i++) {
            targetAtomMapped[i] = false;
        }

        currentMapSize = 0;
    }

    private boolean adequateAtoms(MolAtom queryAtom, MolAtom targetAtom) {
        int queryAtomType = queryAtom.getAtno();

        if (!ignoreAtomType) {
            // This is the same atom type rule as in matchAtoms, written as one negated condition:
            // any one passing special case or equal atomic number keeps the pair.
            if (queryAtomType != 112                                                        &&
                !(queryAtomType == 113 && targetAtom.getAtno() != 1 &&
                  targetAtom.getAtno() != 6)                                                &&
                !(queryAtomType == 110 &&
                  atomInList(targetAtom.getAtno(), queryAtom.getList()))                    &&
                !(queryAtomType == 238  &&
                  !atomInList(targetAtom.getAtno(), queryAtom.getList()))                   &&
                targetAtom.getAtno() != queryAtomType                                       ) {
                return false;
            }
        }

        if (!ignoreHybridization &&
            queryAtom.getHybridizationState() != targetAtom.getHybridizationState()) {
            return false;
        }

        if (!ignoreCharge && queryAtom.getCharge() != targetAtom.getCharge()) {
            return false;
        }

        // A query atom with more bonds than the target atom can never have all its bonds mapped.
        if (queryAtom.getBondCount() > targetAtom.getBondCount()) {
            return false;
        }

        return true;
    }

    /* Gathers the mapped substructure from the tree array and
       its actual valueToTargetAtomIndex[pos][state[pos]] values

       The mapping is transferred to the map array by the following
       the edges navigated on the graphTree
     *
     * @returns true if the current solution is new false otherwise
     */
    private boolean addCommonSubstructure() {
        // init() sets minCommonSize to the query atom count, so only complete mappings are
        // reported. In high priority mode the setHighPriorityIndex() reset can lower
        // currentMapSize below this.
        if (currentMapSize < minCommonSize) {
            return false;
        }

        int[] map = new int[queryMol.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }

        for (int i = 0; i < treeSize; i++) {
            // Sentinel levels write -1, so query atoms left unmapped appear as -1 in the result.
            map[route[i]] = valueToTargetAtomIndex[i][state[i]];
       	}

        if (isNewSolution(map) && bondsOK(map)) {
            lastSSMap = map;
            allHits.addElement(map);
            return true;
        }
        else {
            return false;
        }
    }

    private boolean bondsOK(int[] map) {
        int[][] qCTab = queryMol.getCtab();
        int[][] tBTab = targetMol.getBtab();
        for (int i = 0; i<map.length; i++) {
            if (map[i]> -1) {
                int iQAt = i;
                int iTAt = map[i];
                for (int j = 0;j<qCTab[i].length; j++) {
                    int jQAt = qCTab[i][j];
                    int jTAt = map[jQAt];
                    // Each query bond is seen from both ends; testing only the lower index visits
                    // it once.
                    if (jQAt < iQAt) {  // only checks bonds once
                        if (jTAt > -1) {  // atom is mapped
                            if (tBTab[iTAt][jTAt] == -1) { // no bond there in the target
                                if (CleanArgs.verboseLevel > 2) {
                                    CleanArgs.verbose("bondsOK found a match error in Substructure3DSEarch.");
                                }
                                return false;
                            }
                        }                    
                    }                
                }
            } 
        }
        if (CleanArgs.verboseLevel > 2) {
            CleanArgs.verbose("bondsOK checked a good match in Substructure3DSEarch");
        }
        return true;
    }

    private boolean bondsOK() {
        int[] map = new int[queryMol.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }

        // Only the first currentMapSize+1 route positions are copied, capped at the query size.
        for (int i = 0; i < Math.min(currentMapSize+1,map.length) ; i++) {
            map[route[i]] = valueToTargetAtomIndex[i][state[i]];
       	}
        return bondsOK(map);
    }

    private boolean bondsOK(int pos) {
        int[][] qCTab = queryMol.getCtab();
        int[][] tBTab = targetMol.getBtab();
        int iQAt = route[pos];
        int iTAt = valueToTargetAtomIndex[pos][state[pos]];
        for (int j = 0;j<qCTab[iQAt].length; j++) {
            int jQAt = qCTab[iQAt][j];
            // A neighbour with a later position is not yet assigned and is skipped; that bond is
            // checked when the neighbour itself is placed.
            int jPos = queryAtomIndexToPos[jQAt];
            
            if (jPos < pos && route[jPos] == jQAt) {  // only checks with mapped atoms
                int jTAt = valueToTargetAtomIndex[jPos][state[jPos]];
                if (tBTab[iTAt][jTAt] == -1) { // no bond there in the target
                    if (CleanArgs.verboseLevel > 2) {
                        CleanArgs.verbose("bondsOK found a match error in Substructure3DSEarch.");
                    }
                    return false;
                }                    
            }                     
        }
        if (CleanArgs.verboseLevel > 2) {
            CleanArgs.verbose("bondsOK checked a good match in Substructure3DSEarch");
        }
        return true;
    }

    /** Checks if the given substructure is found for the first time.
     *
     *  @param map the substructure to check.
     *  @return true if the substructure is new; otherwise return false.
     */
    private boolean isNewSolution(int[] map) {
        for (int i = 0; i < allHits.size(); i++) {
            int[] m = (int[])allHits.elementAt(i);
            boolean same = true;
            for (int j = 0; same && j < m.length; j++) {
                same = m[j] == map[j];
            }
            if (same) {
                return false;
            }
        }
        return true;
    }

    /** Checks if the given substructure is found for the first time for high priority atoms
     *
     *  @return true if high priority substructure is new; otherwise return false.
     */
    private boolean isNewHighPrioritySolution() {
        if (highPriorityQueryAtoms == null) {
            return true;
        }

        int[] map = new int[queryMol.getAtomCount()];
        int nMatch;

        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }

        // A solution reached with pos at the last level covers the whole tree; a smaller pos
        // limits the partial map to positions 0..pos.
        nMatch = treeSize;
        if (pos < nMatch) {
            nMatch = pos + 1;
        }

        for (int i = 0; i < nMatch ; i++) {
            map[route[i]] = valueToTargetAtomIndex[i][state[i]];
       	}


        for (int i = 0; i < allHits.size(); i++) {
            int[] m = (int[])allHits.elementAt(i);
            boolean same = true;
            for (int j = 0; same && j < highPriorityQueryAtoms.length; j++) {
                // An earlier hit counts as the same when each of its high priority atoms is either
                // unmapped or mapped to the same target atom as now.
                same = (m[highPriorityQueryAtoms[j]] == -1 ||
                        m[highPriorityQueryAtoms[j]] == map[highPriorityQueryAtoms[j]]);
            }
            if (same) {
                // A repeat still prunes the levels past the last high priority position, so the
                // search does not list low priority variants of the same priority match.
                setHighPriorityIndex();
                return false;
            }
        }
        
        return true;
    }

    private void setHighPriorityIndex() {
        if (highPriorityQueryAtoms == null) {
            return;
        }

        // Every level past the last high priority position is unmapped and set to its sentinel.
        // Backtracking then returns straight to the high priority levels, and each priority
        // assignment is reported once.
        if (pos > largestHighPriorityIndex) {
            for (int i=largestHighPriorityIndex+1; i<treeSize; i++) {
                if (mappedAtPos[i]) {
                    int targetAtom = valueToTargetAtomIndex[i][state[i]];
                    targetAtomMapped[targetAtom] = false;
                    mappedAtPos[i] = false;
                    currentMapSize--;
                }  
                // instruct forward search that all high priority matches are already set
                state[i] = baseNumber[i]-1;                
            }
        }
    }

    private boolean atomInList(int atno, int[] atnoList) {
        for (int i = 0; i < atnoList.length; i++) {
            if (atnoList[i] == atno) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initializes arrays of this object.
     */
    private void init() {
        alloc();
        // Each findFirst() starts a new result set: earlier hits are dropped, and earlier
        // duplicates no longer suppress new ones.
        lastSSMap = null;  // if called for a second time the returned answer is expected to be a full reset
        allHits.removeAllElements();
        connectionMatrix = queryMol.getBtab();
        // This overrides DEFAULT_MIN_COMMON_SIZE on every search.
        minCommonSize = queryMol.getAtomCount();
        clear(ringCountOfAtoms);
        isRingCountOfAtomsSet = false;
        // The start order is recomputed only when the query or its priorities changed, since it
        // depends only on the query.
        if (queryMolChanged) findStartingNode();
        initAdequateAtoms();
        queryMolChanged = false;

        // only target coordinates of the right size are usable
        if (!ignoreGeometryConstraints && targetCoordinates != null && targetCoordinates.length != targetMol.getAtomCount())
            targetCoordinates = null;
 
    }

    /**
     * Orders the allowed query atoms by a score based on element frequency and bond count.
     * In high priority mode the score is weighted so that high priority atoms come first.
     */
    private void findStartingNode() {
        boolean highPriorityMode = (highPriorityQueryAtoms != null);
                
        if (!ignoreExactMatching && queryInvariant == null) {
            queryInvariant = new int[queryMol.getAtomCount()];
            queryMol.getGrinv(queryInvariant,0);
        }
        elemAnal.setMolecule(queryMol);

        int qgSize = queryMol.getAtomCount();

        for (int i = 0; i < qgSize; i++) {
            // Disallowed atoms get -1 and score highest in the sort, so they move behind the
            // allowed ones.
            startBFSFromAtom[i] = isAllowedQueryAtom(i) ? i : -1;
        }

        int[] highPriorityFactor = null;
        if (highPriorityMode) {
            highPriorityFactor = new int[qgSize];
            for (int i = 0; i<qgSize; i++) {
                int qi = 0;
                if (!ignoreExactMatching) 
                    qi = qgSize- queryInvariant[i];
                // Non priority atoms get 1000 plus the term and priority atoms get 1 plus the
                // term. After multiplication, priority atoms get far lower scores and sort first.
                // The invariant term enters only in exact matching.
                highPriorityFactor[i] = 1000+qi;
            }
            for (int i = 0; i<highPriorityQueryAtoms.length; i++) {
                int qi = 0;                
                if (!ignoreExactMatching) 
                    qi = qgSize- queryInvariant[highPriorityQueryAtoms[i]];
                highPriorityFactor[highPriorityQueryAtoms[i]] = 1+qi;
            }
        }

        // Selection sort by ascending score, so startBFSFromAtom[0] becomes the rarest, least
        // bonded allowed atom. The factor array is swapped along with it so each factor stays with
        // its atom.
        for (int i=0; i<qgSize-1; i++) {
            int ai = startBFSFromAtom[i];
            double scorei = Double.MAX_VALUE;
            if (ai != -1) {
                int atnoi = queryMol.getAtom(ai).getAtno();
                scorei = atomScore(ai, atnoi);           
                if (highPriorityMode) {
                    // The factor is indexed by position i, so it follows the atom as the factor array
                    // is swapped along.
                    scorei *= (double) (highPriorityFactor[i]);
                }
            }
            for (int j=i+1; j<qgSize; j++) {
                int aj = startBFSFromAtom[j];
                if (aj == -1) {
                    continue;
                }

                int atnoj = queryMol.getAtom(aj).getAtno();
                // Unlike scorei, scorej has no -1 guard issue; -1 entries were skipped above.
                double scorej = atomScore(aj, atnoj);

                if (highPriorityMode) {
                    scorej *= (double) (highPriorityFactor[j]);
                }

                if (scorej < scorei) {
                    int w = startBFSFromAtom[i];
                    startBFSFromAtom[i] = startBFSFromAtom[j];
                    startBFSFromAtom[j] = w;

                    if (highPriorityMode) {
                        w = highPriorityFactor[i];
                        highPriorityFactor[i] = highPriorityFactor[j];
                        highPriorityFactor[j] = w;
                    }
                    ai = startBFSFromAtom[i];
                    scorei = scorej;
                }
            }
        }
    }

    private int atomScore(int atomIndex, int atno) {
        // Carbon and the generic query types count as frequency 3, so their scores do not depend
        // on their element count in the query. Example: an oxygen appearing once with two bonds
        // scores 2*1+2 = 4.
        return 2*(((atno == 6) || (atno == 112) ||
                (atno == 110) || (atno == 113))?3:elemAnal.atomCount(atno)) +
                queryMol.getAtom(atomIndex).getBondCount();
    }

    private void initAdequateAtoms() {
        if (!ignoreExactMatching) {
            if (queryInvariant == null) {
                queryInvariant = new int[queryMol.getAtomCount()];
                queryMol.getGrinv(queryInvariant,0);
            }
            if (targetInvariant == null) {
                targetInvariant = new int[targetMol.getAtomCount()];
                targetMol.getGrinv(targetInvariant,0);
            }        
        }

        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            MolAtom queryAtom = queryMol.getAtom(i);
            // A frozen query atom keeps only its assigned target atom as candidate. Type, charge
            // and invariant checks are skipped for it.
            if (frozenMatch != null && frozenMatch[i] >= 0) {
                for (int j = 0; j < targetMol.getAtomCount(); j++) {
                    adequateAtoms [i*targetMol.getAtomCount()+j] = false; 
                }
                adequateAtoms [i*targetMol.getAtomCount()+frozenMatch[i]] = true;
            } else {
                if (!ignoreExactMatching) {
                    for (int j = 0; j < targetMol.getAtomCount(); j++) {
                        // Exact matching also requires equal graph invariants before the ordinary
                        // atom checks.
                        if (queryInvariant[i] == targetInvariant[j]) {
                            MolAtom targetAtom = targetMol.getAtom(j);
                            adequateAtoms [i*targetMol.getAtomCount()+j] =  adequateAtoms(queryAtom, targetAtom);
                        } else {
                            adequateAtoms [i*targetMol.getAtomCount()+j] = false;
                        }            
                    }
                } else {
                    for (int j = 0; j < targetMol.getAtomCount(); j++) {
                        MolAtom targetAtom = targetMol.getAtom(j);
                        adequateAtoms [i*targetMol.getAtomCount()+j] =  adequateAtoms(queryAtom, targetAtom);        
                    }
                }            
            }
        }
    }
    
    boolean tooManyHighPriorityVariations() {
        if (highPriority != null) {
            int[][] cTab = queryMol.getCtab();
            boolean tooMuch = false;
            long nVariations = 1;
            int count  = 0;
            int mNeigh = 0;
            for (int i = 0; i<treeSize; i++) {
                if (highPriority.get(route[i]) ) {
                    if (mNeigh < cTab[route[i]].length ) 
                        mNeigh = cTab[route[i]].length;
                    count ++;                    
                    // The -1 removes the sentinel, so this counts real candidates. The product is
                    // a long, and a single level with zero candidates makes the total 0.
                    int nVar = baseNumber[i]-1;
                    nVariations *= nVar;
                    if (nVariations > maxVariation) {
                        tooMuch = true;
                    }
                }
            }
            if (CleanArgs.verboseLevel > 0)
                CleanArgs.verbose ("Number of high priority variations in Substructure3DSearch: " + nVariations + " ("+maxVariation+")");
            // Pruning by count happens only when some priority atom has more than five neighbours.
            if (mNeigh > 5 && tooMuch) {
                if (CleanArgs.verboseLevel > 0)
                    CleanArgs.verbose ("Too many possibilities in Substructure3DSearch: " + nVariations + " > "+maxVariation);
                return true;                
            }
        }
        return false;        
    }


    /** Fills the array with the given value. */
    private void fill(boolean[] a, boolean v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /** Clears the array completely */
    private void clear(int[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = 0;
        }
    }

    /**  
     * Allocates auxiliary arrays.
     */
    private void alloc() {
        int qgSize = queryMol.getAtomCount();
        int tgSize = targetMol.getAtomCount();

        // Earlier buffers are reused when they are large enough for the current query and target.
        // Target-sized arrays are reallocated only if some row is shorter than the new target
        // size.
        if (route != null && qgSize <= route.length) {
            int minLength = 0;
            if (valueToTargetAtomIndex != null) {
                minLength = valueToTargetAtomIndex[0].length;
                for (int i = 1; i < valueToTargetAtomIndex.length; i++) {
                    if (valueToTargetAtomIndex[i].length < minLength) {
                        minLength = valueToTargetAtomIndex[i].length;
                    }
                }
                if (targetAtomMapped.length < minLength) {
                    minLength = targetAtomMapped.length;
                }
            }
            if (valueToTargetAtomIndex == null || tgSize > minLength) {
                // Rows hold up to tgSize candidates plus the -1 sentinel.
                valueToTargetAtomIndex = new int[route.length][tgSize+1];
                targetAtomMapped =new boolean[tgSize];
                ringCountOfAtoms = new int [tgSize];
            }
            if (qgSize*tgSize > adequateAtoms.length) {
                adequateAtoms = new boolean[qgSize*tgSize];
            }
            return;
        }

        startBFSFromAtom = new int[qgSize];
        route = new int[qgSize];
        visited = new boolean[qgSize];

        baseNumber = new int[qgSize];
        state = new int[qgSize];
        parentQueryNode = new int[qgSize];

        mappedAtPos =new boolean[qgSize];

        // One extra column per row holds the -1 sentinel added after the candidates.
        valueToTargetAtomIndex = new int[qgSize][tgSize+1];
        targetAtomMapped =new boolean[tgSize];

        queryAtomIndexToPos =new int[qgSize];

        // Each BFS step enqueues a (parent, node) pair per allowed neighbour, so capacity must
        // cover two slots per queued edge; 10 slots per query atom is the bound used here, and
        // exceeding it throws "Queue overflow."
        visitQueue.setMaxSize(10*qgSize);

        ringCountOfAtoms = new int [tgSize];

        if (adequateAtoms == null || qgSize*tgSize > adequateAtoms.length) {
            adequateAtoms = new boolean[qgSize*tgSize];
        }
    }

    /** Dumps the actual settings of the
        engine
     */
    public void dump() {
        System.err.println("=== dump ===");

        System.err.println("treeSize = " + treeSize);

        for (int i = 0; i < treeSize; i++) {
            System.err.println("route[ " + i + " ] = " + route[i]);
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.println("state[ " + i + " ] = " + state[i]);
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.print("valueToTargetAtomIndex[ " + i + " ] = ");
            int j = 0;
            // Printing stops at the sentinel -1, so each line shows only the real candidates.
            while (j < valueToTargetAtomIndex[i].length && valueToTargetAtomIndex[i][j] != -1) {
                System.err.print(valueToTargetAtomIndex[i][j] + " ");
                j++;
            }
            System.err.println();
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.println("parentQueryNode[ " + i + " ]= " + parentQueryNode[i]);
        }

        for (int i = 0; i < treeSize; i++) {
            System.err.println("queryAtomIndexToPos[ " + i + " ]= " + queryAtomIndexToPos[i]);
        }

        if (lastSSMap != null) {
            for (int i = 0; i < lastSSMap.length; i++) {
                System.err.println("lastSSMap[" + i + "]=" + lastSSMap[i]);
            }
        }

        System.err.println("=== ---- ===");

        Molecule mol = queryMol.cloneMolecule();

        if (queryCoordinates != null) {
            ConformerEquivalenceUtils.setMolCoordinates(mol, queryCoordinates);
            mol.setDim(3);
        }

        writeMolecule(mol);

        mol = targetMol.cloneMolecule();
        if (targetCoordinates != null) {
            ConformerEquivalenceUtils.setMolCoordinates(mol, targetCoordinates);
            mol.setDim(3);
        }

        writeMolecule(mol);
    }

    /**
     * Debugging utility, appends the given molecule to a debug file so the whole debug
     * output won't be lost if the program crashes.
     * @param mol the molecule to write
     */
     public void writeMolecule(Molecule mol)   {
        String fileName = "SubStructure3DSearchDebug.sdf";

        System.err.println("Appending molecule to \"" + fileName + "\".");
        try {
            // The file is opened in append mode so output from several calls accumulates.
            FileOutputStream molOut = new FileOutputStream(fileName, true);
            MolExporter mExporter = new MolExporter(molOut, "sdf");
            mExporter.write(mol);
            molOut.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }



    // actual test code

    public static void main(String[] args) {
    	int hc = 0; // number of hits
    	int sc = 0; // number of substances
    	Substructure3DSearch ss = new Substructure3DSearch();
        ss.setIgnoreHybridization(true);

    	try {
            MolImporter mi;

            mi = new MolImporter();
            mi.setFileName(args[0]);
            Molecule q = mi.read();
            q.aromatize();
            ss.setQuery(q);

            mi.setFileName(args[1]);
            for(Molecule t = mi.read();t != null;t = mi.read()) {
                t.aromatize();
                ss.setTarget(t);
                sc++;
                if(ss.findFirst()) {
                    System.out.println(t.toFormat("smiles"));
                    hc++;
                }
            }

            System.out.println("found/processed = " + hc + "/" + sc);
        } catch(Exception e) {
            e.printStackTrace();
            ss.dump();
        }
    }

    private static void printResults(Substructure3DSearch mcs) {
        int[] m = mcs.getResult();

        if(m == null) {
            System.out.println("no hit found\n");
        }
        else {
            System.out.println("hit found");
            for(int j = 0;j < m.length;j++ ) {
                if(m[j] != -1) {
                    System.out.println((j + 1) + " -> " + (m[j] + 1));
                }
            }
            System.out.println();
        }
    }
}
