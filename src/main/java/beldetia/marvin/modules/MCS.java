package beldetia.marvin.modules;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;
import beldetia.util.ArrayTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 *
 * Maximum Common Substructure (MCS) calculation.
 * Various speed/precision constraints and parameterization available.
 *
 */
public class MCS {
    public static final int DEFAULT_MIN_COMMON_SIZE = 9;
    public static final int MAX_NON_BREAKING_RING_SIZE = 8;

    public static final int MODE_EXACT = 1;
    public static final int MODE_TURBO = 3;
    public static final int MODE_FASTEST = MODE_TURBO;
    public static final int MODE_FAST = 2;

    /**
     * Fixed-capacity circular FIFO of ints. The empty flag tells an empty buffer from a full one,
     * since in both cases head sits just after tail. BFS pushes entries in pairs (parent, node),
     * so every pop is also done in pairs.
     */
    private class Queue {
        private int[] values = null;
        private int head = -1;
        private int tail = -1;
        private boolean empty = true;

        public Queue() {}

        /**
         * Grows the buffer only when a larger size is needed, so a large buffer is kept across
         * runs. The queue is always reset.
         */
        public void setMaxSize(int maxSize) {
            if (values == null || maxSize > values.length) {
                values = new int[maxSize];
            }
            clear();
        }
        /**
         * With tail at -1, the first addLast writes to index 0, which is where head points.
         */
        public void clear() {
            head = 0;
            tail = -1;
            empty = true;
        }
        public boolean isEmpty() {
            return empty;
        }
        /**
         * Fails on overflow rather than overwriting unread entries.
         */
        public void addLast(int value) throws RuntimeException {
            if (overflow()) {
                throw new RuntimeException("Queue overflow.");
            }
            tail = (tail + 1) % values.length;
            values[tail] = value;
            empty = false;
        }
        /**
         * Throws on underflow rather than returning a stale slot.
         */
        private int removeFirst() throws RuntimeException {
            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }
            int r = values[head];
            // Emptiness is decided before head moves: removing the element at head == tail leaves
            // the queue empty.
            empty = (head == tail);
            head = (head + 1) % values.length;
            return r;
        }
        /**
         * A full buffer looks like an empty one by indices alone, hence the !empty check.
         */
        private boolean overflow() {
            return !empty && (tail + 1) % values.length == head;
        }
    }

    /**
     * Search mode. MODE_TURBO forbids leaving a non-root position unmapped, and MODE_FAST and
     * MODE_TURBO both prune starting atoms after each improvement.
     */
    private int mode = MODE_FAST;

    private StaticMolecule targetMol = null;
    private StaticMolecule queryMol = null;
    private boolean queryMolChanged = true;

    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;
    /**
     * Set in init to the smaller atom count. A hit of this size cannot be beaten, so it ends
     * findFirst/findNext at once.
     */
    private int maxCommonSize = 0;

    private boolean ignoreAtomType = false;
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = false;
    private boolean ignoreHybridization = true;
    private boolean ignoreIsotopes = true;
    private boolean ignoreHydrogens = true;
    private boolean extendedAtomTypes = false;
    private boolean dontBreakRingBond = true;

    /**
     * A null array means every atom is allowed. It is reset whenever the matching molecule is
     * replaced, because atom indices change then.
     */
    private boolean allowedQueryAtoms[] = null;
    private boolean allowedTargetAtoms[] = null;
    private boolean allowedDisjoint = false;

    private MolAtom[] molAtom = null;
    /**
     * Result map indexed by query atom: the target atom index, or -1 when that query atom is not
     * in the common substructure.
     */
    private int[] mcs = null;
    /**
     * Query atoms in the order they are tried as BFS roots. Integer.MAX_VALUE marks a slot that is
     * skipped.
     */
    private int[] startBFSFromAtom = null;
    private Molecule substruct = null;
    /**
     * Every distinct map reported so far. It is used to suppress duplicate solutions.
     */
    private Vector allHits = new Vector();
    private int treeSize = 0;
    /**
     * BFS order of query atoms. Position p in the backtrack handles query atom route[p].
     */
    private int[] route = null;
    private boolean[] visited = null;
    /**
     * Holds (parent, node) pairs during the spanning-tree BFS.
     */
    private Queue visitQueue = new Queue();
    /**
     * Flattened query-by-target compatibility table, indexed by queryAtom * targetAtomCount +
     * targetAtom.
     */
    private boolean[] adequateAtoms = null;

    /**
     * Ring membership is kept as bitmasks: bit r of q/tAtomIsInRing means the atom is in ring r.
     * This limits the usable rings to the width of an int.
     */
    private int qRingCount = 0;
    private int[] qRingsSize = null;
    private int[] qRingsMappedAtomCount = null;
    private int[] qAtomIsInRing = null;
    /**
     * Bit s is set when the atom is in some ring of size s. Example: an atom shared by a 5- and a
     * 6-ring holds (1<<5)|(1<<6) = 96.
     */
    private int[] qAtomIsInRingOfSize = null;
    private int tRingCount = 0;
    private int[] tRingsSize = null;
    private int[] tRingsMappedAtomCount = null;
    private int[] tAtomIsInRing = null;
    private int[] tAtomIsInRingOfSize = null;

    /**
     * For each query ring, the union of target ring bits its mapped atoms fall in. It is used to
     * keep a query ring on the same target rings.
     */
    private int[] qRingToTRingMapped = null;
    /**
     * Backtrack as a mixed-radix counter: position p has baseNumber[p] choices, and state[p] is
     * the current digit. The last digit always means "leave unmapped".
     */
    private int[] baseNumber = null;
    private int[] state = null;
    /**
     * Set when the counter wraps past position 0, meaning this spanning tree is exhausted.
     */
    private boolean carry = false;
    private int pos = 0;

    /**
     * Row p lists the candidate target atoms for position p, followed by a final -1 for
     * "unmapped". That is why rows are one longer than the target atom count.
     */
    private int[][] valueToTargetAtomIndex = null;
    /**
     * -1 means the BFS predecessor is position p-1. Otherwise it holds an earlier bonded position,
     * or -2 when none exists, in which case p starts a new root.
     */
    private int[] parentQueryNode = null;
    private int startingNode = -1;
    private boolean[] targetAtomMapped = null;
    private boolean[] mappedAtPos = null;
    private int[] mappedQRingAtPos = null;
    private int[] mappedTRingAtPos = null;
    private int[] queryAtomIndexToPos = null;
    private int currentMapSize = 0;
    private int currentMaxCommonSize = 0;
    private int[] reverseMap = null;
    private long timeLimit = 0;
    private boolean timeLimitReached;
    private long startTime = 0;
    private long stepCountLimit = 0;
    private long stepCount;
    private boolean stepCountLimitReached;
    private boolean solutionFound = false;
    /**
     * Per-element atom counts of the query, indexed by atom type. Types at or above the array
     * length are not counted.
     */
    private int[] elemAnal = new int[109];

    public MCS() {}

    /**
     * Sets the query and target molecule.
     *
     * @param query the query molecule
     * @param target the target molecule
     */
    public void setMolecules(final Molecule query, final Molecule target) {
        // Both molecules are rebuilt, so exclusion masks are cleared and element counts and BFS
        // start order must be recomputed.
        queryMol = new StaticMolecule(query, true);
        queryMolChanged = true;
        targetMol = new StaticMolecule(target);
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        doElemAnal();
    }

    /**
     * Set query and target molecules.
     * @param query query molecule
     * @param target target molecule
     */
    public void setMolecules(final StaticMolecule query, final StaticMolecule target) {
        queryMol = query;
        queryMolChanged = true;
        targetMol = target;
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        doElemAnal();
    }

    /**
     * Sets the query molecule only.
     *
     * @param query the query molecule
     */
    public void setQuery(final Molecule query) {
        // Only the query feeds the element counts and BFS start order, so only a query change
        // refreshes them.
        queryMol = new StaticMolecule(query, true);
        allowedQueryAtoms = null;
        queryMolChanged = true;
        doElemAnal();
    }

    /**
     * Sets the target molecule only.
     *
     * @param target the target molecule
     */
    public void setTarget(final Molecule target) {
        // The element analysis is not redone because it depends on the query alone.
        targetMol = new StaticMolecule(target, true);
        allowedTargetAtoms = null;
    }

    /**
     * Sets the step count limit, zero or a negative value means no limit.
     *
     * @param stepCountLimit the limit
     */
    public void setStepCountLimit(final long stepCountLimit) {
        this.stepCountLimit = stepCountLimit;
    }

    /**
     * Sets the minimum common substructure size.
     *
     * @param minMCSsize min. MCS size
     */
    public void setMinimumCommonSize(final int minMCSsize) {
        minCommonSize = minMCSsize;
    }

    /**
     * Whether to ignore atom type matching.
     *
     * @param ignore ignore atom type
     */
    public void setIgnoreAtomType(final boolean ignore) {
        ignoreAtomType = ignore;
    }

    /**
     * Whether to ignore hybridization matching.
     *
     * @param ignore ignore hybridization
     */
    public void setIgnoreHybridization(final boolean ignore) {
        ignoreHybridization = ignore;
    }

    /**
     * Whether to ignore charge matching.
     *
     * @param ignore ignore charge
     */
    public void setIgnoreCharge(final boolean ignore) {
        ignoreCharge = ignore;
    }

    /**
     * Whether to ignore isoptope matching.
     *
     * @param ignore ignore isotope
     */
    public void setIgnoreIsotopes(final boolean ignore) {
        ignoreIsotopes = ignore;
    }

    /**
     * Whether to ignore bond type matching.
     *
     * @param ignore ignore bond type
     */
    public void setIgnoreBondType(final boolean ignore) {
        ignoreBondType = ignore;
    }

    /**
     * Whether to ignore hydrogen atoms in the common substructure.
     *
     * @param ignore ignore hydrogens
     */
    public void setIgnoreHydrogens(final boolean ignore) {
        ignoreHydrogens = ignore;
    }

    /**
     * Whether to allow breaking ring bonds.
     *
     * @param dontBreakRingBond dont break ring bonds
     */
    public void setDontBreakRingBonds(final boolean dontBreakRingBond) {
        this.dontBreakRingBond = dontBreakRingBond;
    }

    /**
     * Set run mode.
     *
     * @param newMode the run mode
     */
    public void setMode(final int newMode) {
        mode = newMode;
    }

    /**
     * Whether to match extended atom types or not.
     *
     * @param extendedAtomTypes extended atom types enabled.
     */
    public void setMatchExtendedAtomTypes(final boolean extendedAtomTypes) {
        this.extendedAtomTypes = extendedAtomTypes;
    }

    /**
     * Returns the number of steps the algorithm were look to get the result.
     *
     * @return number of steps
     */
    long getStepCount() {
        return stepCount;
    }

    /**
     * Excludes a query atom from the search.
     * @param excludedQueryAtom the atom to exclude
     */
    public void excludeQueryAtom(final int excludedQueryAtom) {
        // The mask is allocated lazily, all true, sized to the current query. Call it after
        // setting the query, since setting the query discards it.
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        allowedQueryAtoms[excludedQueryAtom] = false;
    }

    /**
     * Excludes a target atom from the search.
     *
     * @param excludedTargetAtom the atom to exclude from the search
     */
    public void excludeTargetAtom(final int excludedTargetAtom) {
        // Same lazy all-true mask for the target. It is discarded when the target is replaced.
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        allowedTargetAtoms[excludedTargetAtom] = false;
    }

    /**
     * Set time limit in milliseconds. Zero means unlimited.
     *
     * @param maxAllowedSearchTime time out in ms
     */
    public void setTimeLimit(final long maxAllowedSearchTime) {
        timeLimit = maxAllowedSearchTime;
    }

    /**
     * Search for all maximum common substructures.
     *
     * @return true if at least one common substructure found.
     */
    public boolean search() {
        // Keeps calling findNext until it reports nothing more, so mcs ends as the last (largest)
        // map found.
        if (!findFirst()) {
            return false;
        }

        while (findNext()) {
        }

        return true;
    }

    /**
     * Find the first maximum common substructure.
     *
     * @return true if found.
     */
    public boolean findFirst() {
        // init resets limits and hits, and recomputes rings and compatibility. It must run before
        // any spanning tree is built.
        init();

        startingNode = 0;
        while (startingNode < queryMol.getAtomCount()) {
            // Start atoms removed by pruning or exclusion are skipped.
            if (startBFSFromAtom[startingNode] != Integer.MAX_VALUE) {
                createSpannigTree(startBFSFromAtom[startingNode]);
                // A tree smaller than the minimum size cannot give an acceptable hit. The size is
                // checked again after setup because positions without candidates are dropped
                // there.
                if (treeSize >= minCommonSize) {
                    setupConstrainedBacktrack();
                    if (treeSize >= minCommonSize) {
                        carry = false;
                        pos = 0;
                        // Alternates between extending the current assignment (find) and advancing
                        // the counter (next) until the tree is exhausted or a limit trips.
                        while (!carry && !timeLimitReached && !stepCountLimitReached) {
                            if (find()) {
                                // Returns only once a hit spanning the full possible size is
                                // found. Smaller improvements are recorded, and the search
                                // continues.
                                if (solutionFound) {
                                    return true;
                                }
                            }
                            next();
                        }
                    }
                }
            }
            startingNode++;
        }

        // True if any hit of at least the minimum size was recorded, even if it is not of full
        // size.
        return (mcs != null);
    }

    /**
     * Find next maximum commmon substructure.
     *
     * @return true if another MCS has been found.
     */
    public boolean findNext() {
        if (timeLimitReached || stepCountLimitReached) {
            return false;
        }

        // All starting atoms have already been used up.
        if (startingNode == queryMol.getAtomCount()) {
            return false;
        }

        solutionFound = false;

        // Advances past the assignment that produced the previous result before searching again.
        if (!carry) {
            next();
        }

        while (true) {
            if (!carry && !timeLimitReached && !stepCountLimitReached) {
                if (find()) {
                    if (solutionFound) {
                        return true;
                    }
                }
                next();
            } else {
                carry = false;
                pos = 0;
                while (++startingNode < queryMol.getAtomCount()) {
                    if (startBFSFromAtom[startingNode] == Integer.MAX_VALUE) {
                        continue;
                    }
                    createSpannigTree(startBFSFromAtom[startingNode]);
                    if (treeSize < minCommonSize) {
                        continue;
                    }
                    setupConstrainedBacktrack();
                    if (treeSize >= minCommonSize) {
                        break;
                    }
                }

                // No further starting atom gave a large enough tree.
                if (startingNode == queryMol.getAtomCount()) {
                    return false;
                }
            }
        }
    }

    /**
     * Returns the maximum common substructure as an array of int.
     *
     * @return MCS
     */
    public int[] getResult() {
        return mcs;
    }

    /**
     * Returns the size of the maximum common substructure.
     *
     * @return MCS size
     */
    public int getResultSize() {
        return currentMaxCommonSize;
    }

    /**
     * Returns the maximum common substructure smiles.
     *
     * @param unique whether to create a unique smiles
     * @return smiles string
     */
    public String getResultAsSmiles(final boolean unique) {
        if (mcs == null) {
            return null;
        }

        return extractSubstructure(mcs, unique);
    }


    /**
     * Returns the MCS as Molecule.
     *
     * @return molecule if a substructure matched, null otherwise.
     */
    public Molecule getResultAsMolecule() {
        if (mcs == null) {
            return null;
        }

        extractSubstructure(mcs, false);
        return substruct;
    }

    /**
     * Returns the MCS as a new StaticMolecule.
     *
     * @return the MCS or null if no MCS has been found
     */
    public StaticMolecule getResultAsStaticMolecule() {
        if (mcs == null) {
            return null;
        }

        // Maps query atom index to the new atom index in sm. Only MCS atoms get entries.
        int[] molAtom = new int[queryMol.getAtomCount()];
        StaticMolecule sm = new StaticMolecule(currentMaxCommonSize);
        int ai = 0;
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (mcs[i] != -1) {
                molAtom[i] = ai++;
                sm.addAtom(molAtom[i], (byte) queryMol.getAtomType(i));
            }
        }
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (mcs[i] != -1) {
                // Only j < i is visited, so each bond is added once.
                for (int j = 0; j < i; j++) {
                    if (mcs[j] != -1 && queryMol.getBondOrder(i,j) != 0) {
                        sm.addBond(molAtom[i],molAtom[j],queryMol.getBondOrder(i,j));
                    }
                }
            }
        }

        // map R-group atoms
        int rgAtoms[] = getRGroupAtoms();
        for (int i = 0; i < rgAtoms.length; i++) {
            rgAtoms[i] = molAtom[rgAtoms[i]];
        }

        return sm;
    }

    /**
     * Get the list of R-group atoms.
     * These are atoms which connect the common substructure
     * to the non-common R-group atom.
     * The implementaton assumes that all atoms of the MCS
     * are included into a single connected component and
     * its neighbours are not part of this connected component.
     *
     * @return the list of R-group atoms
     */
    public int[] getRGroupAtoms() {
        // A query atom is appended once per outside neighbour in each molecule, so it may appear
        // several times. Twice the atom count is the space this allows.
        int[] rga = new int[2 * queryMol.getAtomCount()];
        int rgaCount = 0;

        // First pass: MCS atoms with a query neighbour that is not in the MCS.
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (mcs[i] != -1) {
                for (int j = 0; j < queryMol.getNeighborCount(i); j++) {
                    int n = queryMol.getNeighbor(i, j);
                    if (mcs[n] == -1) {
                        rga[rgaCount++] = i;
                    }
                }
            }
        }
        // Second pass: MCS atoms whose mapped target atom has a target neighbour that no query
        // atom maps to.
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (mcs[i] != -1) {
                int targetAtom = mcs[i];
                for (int j = 0; j < targetMol.getNeighborCount(targetAtom); j++) {
                    int n = targetMol.getNeighbor(targetAtom, j);
                    if (!ArrayTools.foundInArray(mcs, n)) {
                        rga[rgaCount++] = i;
                    }
                }
            }
        }
        int[] rgaFinal = new int[rgaCount];
        System.arraycopy(rga, 0, rgaFinal, 0, rgaCount);
        return rgaFinal;
    }

    /**
     * Returns the query atoms of a result.
     *
     * @return the query atoms
     */
    public int[] getResultQueryAtoms() {
        if (mcs == null) {
            return null;
        }

        // currentMaxCommonSize equals the number of non -1 entries in mcs, since mcs is always
        // stored together with that size.
        int[] resultAtoms = new int[currentMaxCommonSize];
        int j = 0;
        for (int i = 0; i < mcs.length; i++) {
            if (mcs[i] != -1) {
                resultAtoms[j++] = i;
            }
        }
        return resultAtoms;
    }

    /**
     * Returns the target atoms of a result MCS.
     *
     * @return target atoms
     */
    public int[] getResultTargetAtoms() {
        if (mcs == null) {
            return null;
        }

        int[] resultAtoms = new int[currentMaxCommonSize];
        int j = 0;
        for (int i = 0; i < mcs.length; i++) {
            if (mcs[i] != -1) {
                resultAtoms[j++] = mcs[i];
            }
        }
        return resultAtoms;
    }

    /*
     * Backtrack
     */

    /**
     * The core method which perfoms the backtrack.
     *
     * @return false if there is no more solution possible.
     */
    private boolean find() {
        // Extends positions one at a time from pos. It stops on the first position that cannot be
        // assigned, or when every position is assigned.
        while (pos != treeSize && !timeLimitReached && !stepCountLimitReached) {
            if (!good()) {
                return false;
            }
            // Every assignment that reaches the minimum size is offered as a hit.
            // addCommonSubstructure keeps only strict improvements.
            if (currentMapSize >= minCommonSize) {
                if (!dontBreakRingBond || ringsComplete()) {
                    addCommonSubstructure();
                }
            }
            pos++;
            timeLimitReached = (timeLimit!=0 && (System.currentTimeMillis()-startTime) > timeLimit);
            // The step counter only advances when a step limit is set.
            stepCountLimitReached = (stepCountLimit > 0 && (++stepCount) > stepCountLimit);
        }
        // On a full pass pos equals treeSize. Stepping back leaves it on the last assigned
        // position, which is what next() expects.
        pos--;
        return !timeLimitReached && !stepCountLimitReached;
    }

    /**
     * Whether a specific mapping between a query and a target atom can be perfomed.
     *
     * @return true if the mapping is good
     */
    private boolean good() {
        // The candidate may be -1 when state is the last ("unmapped") digit. Each branch handles
        // that digit before using targetAtom as an index.
        int targetAtom = valueToTargetAtomIndex[pos][state[pos]];

        // A root position, either the first or one with no bonded earlier atom, has no bond to
        // check. It must map to a real, still unused atom, or this branch fails.
        if (pos == 0 || parentQueryNode[pos] == -2) { // first atom
            if (state[pos] == baseNumber[pos] - 1 || targetAtomMapped[targetAtom]) {
                return false;
            }

            if (!matchAtoms(route[pos], targetAtom)) {
                return false;
            }
            if (!goodRings(targetAtom)) {
                return false;
            }

            targetAtomMapped[targetAtom] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;
            return true;
        } else if (state[pos] == baseNumber[pos] - 1) { // current query atom left unmapped?
            // The only choice is the unmapped digit, so there is nothing to try.
            if (baseNumber[pos] == 1) { // no candidate target atom?
                return true;
            }

            if (mode == MODE_TURBO) {
                return false;
            }
            
            int predecessorPos = (parentQueryNode[pos] == -1) ? (pos - 1) : parentQueryNode[pos];
            return (!dontBreakRingBond || qAtomIsInRing[route[pos]] == 0); // this tolerates broken ring bonds 
        } else if (targetAtomMapped[targetAtom]) {
            return false;
        } else {
            int predecessorPos = (parentQueryNode[pos] == -1) ? pos - 1 : parentQueryNode[pos];

            // A mapped atom must hang off a mapped predecessor, otherwise the partial map would
            // not stay connected.
            if (state[predecessorPos] == baseNumber[predecessorPos] - 1) {
                // the predecessor is left unmapped, so this atom cannot be attached to it
                return false;
            }

            try {
                if (!match(predecessorPos)) {
                    return false;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace(System.out);
                System.err.println("q=" + queryMol.toMolecule().toFormat("smiles"));
                System.err.println("t=" + targetMol.toMolecule().toFormat("smiles"));
                System.err.println("pos=" + pos + " predecessorPos=" + predecessorPos);
                dump();
                throw e;
            }
            if (!goodRings(targetAtom)) {
                return false;
            }

            /*
             * Check broken ring bonds. Checking every time asserts correctly
             * the case, wheb the avoided ring atoms only mapped to one gragh.
             * But when this rings mapped to more graphs ,then this assertion
             * gives too many false negative results, therefore we check only
             * in the last step or when all target atoms mapped. That is we
             * assert too brutally only.
             */
            if (dontBreakRingBond && ((pos + 1) == treeSize || allTargetAtomsMapped())) {
                if (!ringsComplete()) {
                    return false;
                }
            }

            // Bookkeeping that next() undoes when this position is revisited.
            targetAtomMapped[targetAtom] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;
            return true;
        }
    }

    /**
     * Check whether all target atoms were mapped into the current solution.
     *
     * @return true if all target atoms are included.
     */
    private boolean allTargetAtomsMapped() {
        // Used as an early cue that no further target atoms can extend the map.
        for (int i = 0; i < targetAtomMapped.length; i++) {
            if (!targetAtomMapped[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether dont brak ring bonds assumption are held.
     *
     * @return true if all rings are mapped completely or the ring bond is broken, but assumable
     */
    private boolean ringsComplete() {
        // A ring that is partly mapped is accepted only if it shares atoms with other rings, none
        // of which is itself partly mapped.
        for (int i = 0; i < qRingsMappedAtomCount.length; i++) {
            if (qRingsMappedAtomCount[i] != 0 && qRingsMappedAtomCount[i] != qRingsSize[i]) {
                if (!joinedRingCheck(i, qAtomIsInRing, qRingCount, qRingsMappedAtomCount, qRingsSize)) {
                    return false;
                }
            }
        }
        for (int i = 0; i < tRingsMappedAtomCount.length; i++) {
            if (tRingsMappedAtomCount[i] != 0 && tRingsMappedAtomCount[i] != tRingsSize[i]) {
                if (!joinedRingCheck(i, tAtomIsInRing, tRingCount, tRingsMappedAtomCount, tRingsSize)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Check ring compatibility with the local mapping attempt.
     * @param targetAtom the atom to map to the next query atom
     * @return true if mapping of targetAtom on the current query atom dont breaks a ring
     */
    private boolean goodRings(final int targetAtom) {
        if (!dontBreakRingBond) {
            return true;
        }

        // Chain atoms place no ring constraint on the mapping.
        if (qAtomIsInRing[route[pos]] == 0) { // non-ring atom
            return true;
        }
        // Room for 16 query rings through the current atom. tri is only reset and is not filled.
        int[] qri = new int[16];
        int[] tri = new int[16];

        if (!goodRingMapping(qri, tri, targetAtom)) {
            return false;
        }
        if ((pos + 1) == treeSize) {
        }
        updateRingMapping(qri, tri, targetAtom);
        return true;
    }

    /**
     * Look that qri mapped into tri respectively can be mapped or not.
     *
     * @param qRingIndices list of matching query rings
     * @param tRingIndices list of mathcing target rings
     * @param targetAtom target atom to map
     * @return true if the mapping of all ring is possible
     */
    private boolean goodRingMapping(final int[] qRingIndices, final int[] tRingIndices, final int targetAtom) {
        // -1 marks an empty slot. updateRingMapping skips those.
        fill(qRingIndices, -1);
        fill(tRingIndices, -1);

        int nqri = 0;
        int ringIndexBit = 1; // internal rings bits
        for (int i = 0; i < qRingCount; i++) {
            // Collects every query ring that contains the current query atom.
            if ((qAtomIsInRing[route[pos]] & ringIndexBit) != 0) {
                qRingIndices[nqri++] = i;
            }
            ringIndexBit = ringIndexBit << 1;
        }

        for (int i = 0; i < nqri; i++) {
            // A query ring already tied to target rings must stay on them. Rings whose tied target
            // rings exclude this target atom are dropped.
            if (qRingToTRingMapped[qRingIndices[i]] != 0
                    && (qRingToTRingMapped[qRingIndices[i]] & tAtomIsInRing[targetAtom]) == 0) {
                qRingIndices[i] = -1;
                nqri--;
            }
        }

        // The atom is rejected when none of its rings can take this target atom.
        if (nqri == 0) {
            return false;
        }

        return true;
    }

    /**
     * Update the query/target mappings with the local match.
     *
     * @param qRingIndices query ring atom
     * @param tRingIndices target ring atom
     * @param targetAtom atom to map
     */
    private void updateRingMapping(final int[] qRingIndices, final int[] tRingIndices, final int targetAtom) {
        for (int i = 0; i < qRingIndices.length; i++) {
            if (qRingIndices[i] == -1) {
                continue;
            }
            // Records which target rings this query ring now overlaps. next() later rebuilds
            // them from the positions that stay mapped.
            qRingToTRingMapped[qRingIndices[i]] |= tAtomIsInRing[targetAtom];
            qRingsMappedAtomCount[qRingIndices[i]]++;

            // The ring bits are remembered per position so that backtracking can undo exactly
            // these updates.
            mappedQRingAtPos[pos] |= (1 << qRingIndices[i]);
            mappedTRingAtPos[pos] |= tAtomIsInRing[targetAtom];
        }

        int tRingBit = 1;

        // Counts the new mapped atom in every target ring that contains the target atom.
        for (int j = 0; j < tRingsMappedAtomCount.length; j++) {
            if ((tAtomIsInRing[targetAtom] & tRingBit) != 0) { // internal rings
                tRingsMappedAtomCount[j]++;
            }
            tRingBit <<= 1;
        }
    }

    /**
     * Returns whether a spiro-ring configuration are good in a partial mapping.
     *
     * @param ringIndex the ring to check
     * @param atomInRing atom in ring vector
     * @param ringCount number of rings in the molecule
     * @param mappedAtomCount mapped atom's count at positions
     * @param ringSize ring sizes
     * @return true spiro-ring configuration are good
     */
    private boolean joinedRingCheck(final int ringIndex, final int[] atomInRing, final int ringCount, final int[] mappedAtomCount, final int[] ringSize) {
        int[] sharedAtom = new int[16];
        int sharedAtomCount = 0;

        int[] otherRings = new int[16];
        int otherRingCount = 0;

        // Finds every atom of this ring that also lies in another ring. For each other ring found,
        // one shared atom is recorded.
        int ringBitMask = 1 << ringIndex;
        for (int atom = 0; atom < atomInRing.length; atom++) {
            if ((atomInRing[atom] & ringBitMask) != 0 && (atomInRing[atom] - ringBitMask) != 0) { // atom shared with other rings
                // find matching rings
                int otherRingIndexes = atomInRing[atom] - ringBitMask;
                int riMask = 1;
                for (int ri = 0; ri < ringCount; ri++) {
                    if ((otherRingIndexes & riMask) != 0) {
                        boolean l = false;
                        for (int j = 0; !l && j < otherRingCount; j++) {
                            if (otherRings[j] == ri) {
                                l = true;
                            }
                        }
                        if (!l) {
                            otherRings[otherRingCount++] = ri;
                            sharedAtom[sharedAtomCount++] = atom;
                        }
                    }
                    riMask <<= 1;
                }
            }
        }
        // A ring sharing no atom with another ring cannot be partly mapped.
        if (sharedAtomCount == 0) {
            return false;
        }

        // Each other ring is tested by its index. The check fails if any of them is itself
        // partly mapped.
        for (int i = 0; i < otherRingCount; i++) {
            ringBitMask = 1;

            for (int b = 0; b < ringCount; b++) {
                if (otherRings[i] == b) {
                    if (mappedAtomCount[b] != 0 && mappedAtomCount[b] != ringSize[b]) {
                        return false;
                    }
                }
                ringBitMask <<= 1;
            }
        }
        return true;
    }

    /**
     * Match two atoms / bonds.
     * No need to go over all bonds at each matching steps. Simply check the predecessor
     * before current in the route array. See whether current query atom maps to a
     * target atom. If yes, check the bond between that target atom and the atom mapped to
     * the predecessor of current query atom (which always a direct path to that atom?)
     * @param predecessorPos position of predecessor.
     * @return true if query atom/bond could rega an associative target atom/bond.
     */
    private boolean match(final int predecessorPos) {
        // -1 when the predecessor took the unmapped digit. In that case no bond can be checked, so
        // the match fails.
        final int targetAtomMappedToPredecessor = ((state[predecessorPos] == baseNumber[predecessorPos] - 1)
                ? -1 : valueToTargetAtomIndex[predecessorPos][state[predecessorPos]]);
        if (targetAtomMappedToPredecessor == -1) {
            return false;
        }

        int atomAtPos = route[pos];
        final int targetAtomMappedToAtomAtPos = ((state[pos] == baseNumber[pos] - 1)
                ? -1 : valueToTargetAtomIndex[pos][state[pos]]);

        // check bond compatibility
        int targetBond = 0;
        try {
            if (targetAtomMappedToAtomAtPos != -1 && targetAtomMappedToPredecessor != -1) {
                // Two query atoms must not share one target atom.
                if (targetAtomMappedToAtomAtPos == targetAtomMappedToPredecessor) {
                    return false; // one of the neighbors uses the same vertex as current node
                }

                targetBond = targetMol.getBondOrder(
                        targetAtomMappedToAtomAtPos,
                        targetAtomMappedToPredecessor);
                // The target atoms must be bonded, just as the query atoms are along the
                // spanning-tree edge.
                if (targetBond == 0) {
                    return false;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.err.println("targetAtomMappedToAtomAtPos = " + targetAtomMappedToAtomAtPos);
            System.err.println("targetAtomMappedToPredecessor = " + targetAtomMappedToPredecessor);
            throw e;
        }
        // check atom  compatibility
        if (targetAtomMappedToAtomAtPos != -1) {
            if (!matchAtoms(atomAtPos, targetAtomMappedToAtomAtPos)) {
                return false;
            }
        }

        // check the current bond compatibility
        int predecessorAtom = route[predecessorPos];
        // Bond orders must be equal unless bond type is ignored.
        if (targetBond != 0 && !ignoreBondType) {
            int queryBond = queryMol.getBondOrder(atomAtPos, predecessorAtom);
            if (queryBond != targetBond) {
                return false;
            }
        }

        /*
         * Check whether queryAtomIndex and targetAtomIndex is the only path
         * to map the atom at pos to the query graph, or we hit some
         * obstacle.
         */
        if (targetAtomMappedToAtomAtPos != -1) {
            if (!checkQueryTargetInducedEdges(predecessorAtom, atomAtPos, targetAtomMappedToAtomAtPos)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check edges in the query graph for induced subgraph condition.
     *
     * @param predecessorAtom query neighbour
     * @param atomAtPos query atom
     * @param targetAtomAtPos target atom
     * @return true if its still the only path
     */
    private boolean checkQueryTargetInducedEdges(final int predecessorAtom, final int atomAtPos, final int targetAtomAtPos) {
        // Checks the other already-placed query neighbours of this atom. Where the target has a
        // bond, its order must match the query bond.
        for (int i = 0; i < queryMol.getNeighborCount(atomAtPos); i++) {
            int neigh = queryMol.getNeighbor(atomAtPos, i);
            if (neigh == predecessorAtom) {
                continue;
            }
            int neighPos = queryAtomIndexToPos[neigh];
            // Neighbours not yet reached in the BFS order are checked when they are placed.
            if (neighPos > pos) {
                continue;
            }
            int neighTargetAtom = valueToTargetAtomIndex[neighPos][state[neighPos]];
            // A placed neighbour that was left unmapped is skipped.
            if (neighTargetAtom == -1) {
                continue;
            }
            // A query ring bond without a target bond between the mapped atoms is a broken ring bond.
            if (dontBreakRingBond && queryMol.isRingBond(atomAtPos, neigh)
                    && targetMol.getBondOrder(targetAtomAtPos, neighTargetAtom) == 0) {
                return false;
            }
            if (!ignoreBondType) {
                int queryBond = queryMol.getBondOrder(atomAtPos, neigh);
                int targetBond = targetMol.getBondOrder(targetAtomAtPos, neighTargetAtom);
                // A missing target bond is tolerated here. Only a differing bond order rejects the
                // match.
                if (targetBond == 0) {
                    continue;
                }
                if (queryBond != targetBond) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Atom compability check.
     *
     * @param queryAtomIndex query atom
     * @param targetAtomIndex matching target atom.
     * @return false if atoms are not matching
     */
    private boolean matchAtoms(final int queryAtomIndex, final int targetAtomIndex) {
        // A positive atom map number on either side must equal the number on the other side.
        // Example: maps 3 and 0 do not match, and 0 and 0 do.
        if ((queryMol.getAtomMap(queryAtomIndex) > 0 || targetMol.getAtomMap(targetAtomIndex) > 0)
                && queryMol.getAtomMap(queryAtomIndex) != targetMol.getAtomMap(targetAtomIndex)) {
            return false;
        }
        // R-group and S-group query atoms were already paired by id in adequateAtoms, so any
        // atom-type test is skipped.
        if (queryMol.getRGroupId(queryAtomIndex) != -1 ||
            queryMol.getSGroupId(queryAtomIndex) != null)
            return true;
        int qa = queryMol.getAtomType(queryAtomIndex);
        int ta = targetMol.getAtomType(targetAtomIndex);
        if (!ignoreAtomType) {
            if (qa == 110) { // atom list
                if (!queryMol.inAtomList(queryAtomIndex, ta)) {
                    return false;
                }
            } else if (qa == 238) { // negated atom list
                if (queryMol.inAtomList(queryAtomIndex, ta)) {
                    return false;
                }
            } else if (qa == 113) { // neither hydrogen nor carbon
                if (ta == 1 || ta == 6) {
                    return false;
                }
            } else if (qa == 112) {
                // accept any atom type
            } else if (qa != ta) {
                return false;
            }
        } 
        if (!ignoreHybridization) {
            if (queryMol.getHybridizationState(queryAtomIndex) !=
                targetMol.getHybridizationState(targetAtomIndex)) {
                return false;
            }
        }
        if (!ignoreCharge && queryMol.getCharge(queryAtomIndex) != targetMol.getCharge(targetAtomIndex)) {
            return false;
        }
        if (!ignoreIsotopes && queryMol.getMassno(queryAtomIndex) != targetMol.getMassno(targetAtomIndex)) {
            return false;
        }
        return true;
    }

    /**
     * Calculates the next state. Descends down to a fresh state.
     */
    private void next() {
        while (true) {
            // Before taking the next digit, the mapping made at this position is reverted,
            // including its ring counters.
            if (mappedAtPos[pos]) { // undo current mapping
                int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
                targetAtomMapped[targetAtom] = false;
                currentMapSize--;
                mappedAtPos[pos] = false;

                if (mappedQRingAtPos[pos] != 0) {
                    int ringIndexBit = 1;
                    for (int i = 0; i < qRingCount; i++) {
                        if ((mappedQRingAtPos[pos] & ringIndexBit) != 0) {
                            // The target ring bits are rebuilt from the earlier positions that
                            // still map atoms of this ring.
                            qRingToTRingMapped[i] = 0;
                            for (int p = 0; p < pos; p++) {
                                if (mappedAtPos[p] && (mappedQRingAtPos[p] & ringIndexBit) != 0) {
                                    qRingToTRingMapped[i] |= tAtomIsInRing[valueToTargetAtomIndex[p][state[p]]];
                                }
                            }
                            qRingsMappedAtomCount[i]--;
                        }
                        ringIndexBit <<= 1;
                    }
                    ringIndexBit = 1;
                    for (int i = 0; i < tRingCount; i++) {
                        if ((mappedTRingAtPos[pos] & ringIndexBit) != 0) {
                            tRingsMappedAtomCount[i]--;
                        }
                        ringIndexBit <<= 1;
                    }
                    mappedQRingAtPos[pos] = 0;
                    mappedTRingAtPos[pos] = 0;
                }
            }
            // Increments this digit when possible. Otherwise it resets the digit to 0 and carries
            // into the previous position.
            if (state[pos] < baseNumber[pos] - 1) { // more values to try at this position?
                state[pos]++;
                carry = false;
                return;
            }
            // A carry out of position 0 means every combination for this tree has been tried.
            if (pos == 0) {
                carry = true;
                return;
            }
            state[pos--] = 0;
        }
    }

    private boolean allowDisjoint = false;

    /**
     * Creates a spanning tree over the subcomponents of query.
     *
     * @param startingNode starting node to start.
     */
    private void createSpannigTree(final int startingNode) {
        // The tree is left empty when the start atom is excluded.
        treeSize = 0;
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }

        if (!isAllowedQueryAtom(startingNode)) {
            return;
        }

        // The root is queued with parent -1, so no neighbour is skipped as its parent.
        visitQueue.addLast(-1);
        visitQueue.addLast(startingNode);
        visit();

        // find disconnected parts of query and consider with them
        // important assumption is that startingNode is in the MCS
        while (!visitQueue.empty && allowDisjoint) {
            visitQueue.clear();
            for (int i = 0; i < queryMol.getAtomCount(); i++) {
                if (!visited[i]) {
                    visitQueue.addLast(-1);
                    visitQueue.addLast(i);
                    break;
                }
            }
            visit();
        }
    }

    /**
     * Performs the body of tree visit part.
     */
    private void visit() {
        while (!visitQueue.isEmpty()) {
            int parent = visitQueue.removeFirst();
            int nodeIndex = visitQueue.removeFirst();
            // An atom can be queued once per visited neighbour in a ring. Only the first dequeue
            // counts.
            if (visited[nodeIndex]) {
                continue;
            }
            visited[nodeIndex] = true;
            // Hydrogens are marked visited but get no position, so they never enter the map.
            if (ignoreHydrogens && queryMol.getAtomType(nodeIndex) == 1) {
                continue;
            }
            route[treeSize++] = nodeIndex;
            for (int ni = 0; ni < queryMol.getNeighborCount(nodeIndex); ni++) {
                int neigh = queryMol.getNeighbor(nodeIndex, ni);
                // Skipping the parent avoids sending the edge just used back into the queue.
                if (neigh == parent) {
                    continue;
                }
                if (!isAllowedQueryAtom(neigh)) {
                    continue;
                }
                visitQueue.addLast(nodeIndex);
                visitQueue.addLast(neigh);
            }
        }
    }

    /**
     * Checks whether a query atom is allowed to include in the search.
     *
     * @param atom query atom
     * @return true if atom allowed.
     */
    private boolean isAllowedQueryAtom(final int atom) {
        return (allowedQueryAtoms == null || allowedQueryAtoms[atom]);
    }

    /**
     * Checks whether a target atom is allowed to to use in the search.
     *
     * @param atom the target atom to check
     * @return true if atom allowed
     */
    private boolean isAllowedTargetAtom(final int atom) {
        return (allowedTargetAtoms == null || allowedTargetAtoms[atom]);
    }

    /**
     * Set up constrained backtrack.
     */
    private void setupConstrainedBacktrack() {
        // Builds the candidate list of each route position from the allowed and compatible target
        // atoms.
        int ts = targetMol.getAtomCount();
        int position = 0;
        // Atoms that get no position (dropped or outside the tree) count as not yet placed.
        fill(queryAtomIndexToPos, Integer.MAX_VALUE);

        for (int i = 0; i < treeSize; i++) {
            baseNumber[position] = 0;
            for (int j = 0; j < ts; j++) {
                if (isAllowedTargetAtom(j) && adequateAtoms[route[i] * ts + j]) {
                    valueToTargetAtomIndex[position][baseNumber[position]++] = j;
                }
            }
            // no valid match for this atom
            if (baseNumber[position] == 0) {
                continue;
            }
            // The final "unmapped" choice is appended to every kept position.
            valueToTargetAtomIndex[position][baseNumber[position]++] = -1;
            // The route is compacted along with the positions, so route[p] stays the atom of p.
            queryAtomIndexToPos[route[i]] = position;
            route[position++] = route[i];
        }
        treeSize = position;

        for (int i = 0; i < treeSize; i++) {
            parentQueryNode[i] = -1;
        }

        // When route[i] is not bonded to route[i-1], the latest earlier bonded atom becomes its
        // parent. If there is none, it is marked -2 and acts as a new root.
        for (int i = 1; i < treeSize; i++) {
            if (queryMol.getBondOrder(route[i], route[i - 1]) == 0) {
                int j = i - 2;
                while (j >= 0) {
                    if (queryMol.getBondOrder(route[i], route[j]) != 0) {
                        break;
                    }
                    j--;
                }
                if (j < 0) {
                    parentQueryNode[i] = -2;
                } else {
                    parentQueryNode[i] = j;
                }
            }
        }

        solutionFound = false;

        // clear state
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
            mappedAtPos[i] = false;
        }
        for (int i = 0; i < targetAtomMapped.length; i++) {
            targetAtomMapped[i] = false;
        }

        currentMapSize = 0; // constrained backtrack starts with an empty map
    }

    /**
     * Whether query and target atoms can map to each other.
     *
     * @param queryAtomIndex query atom
     * @param targetAtomIndex target atom
     * @return true if adequate
     */
    private boolean adequateAtoms(int queryAtomIndex, int targetAtomIndex) {
        // r Groups only match each other
        if (queryMol.getRGroupId(queryAtomIndex) != -1) {
            return (targetMol.getRGroupId(targetAtomIndex) ==
                queryMol.getRGroupId(queryAtomIndex));
        } else if (queryMol.getSGroupId(queryAtomIndex) != null) {
            return (targetMol.getSGroupId(targetAtomIndex) != null &&
                targetMol.getSGroupId(targetAtomIndex).equals(
                        queryMol.getSGroupId(queryAtomIndex)));
        }
        int queryAtomType = queryMol.getAtomType(queryAtomIndex);
        int targetAtomType = targetMol.getAtomType(targetAtomIndex);

        // A pair is rejected whenever either side has atom type 118.
        if (queryAtomType == 118 || targetAtomType == 118) {
            return false;
        }
        // reject only if no atom type rule accepts the pair
        if (!ignoreAtomType && queryAtomType != 112
                && (queryAtomType != 113 || targetAtomType == 1 || targetAtomType == 6)
                && (queryAtomType != 110 || !queryMol.inAtomList(queryAtomIndex, targetAtomType))
                && (queryAtomType != 238 || queryMol.inAtomList(queryAtomIndex, targetAtomType))
                && (extendedAtomTypes || targetAtomType != queryAtomType)
                && (!extendedAtomTypes || !queryMol.matchingExtendedAtomType(queryAtomIndex,
                        targetMol.getExtendedAtomType(targetAtomIndex)))) {
            return false;
        }

        if (!ignoreHybridization) {
            if (queryMol.getHybridizationState(queryAtomIndex) !=
                targetMol.getHybridizationState(targetAtomIndex)) {
                return false;
            }
        }

        // With ring protection on, ring atoms map to ring atoms of a shared ring size. A chain
        // atom may map to a ring atom only if that ring atom also has a non-ring bond.
        if (dontBreakRingBond) {
            /*
             * as only chain and ring atoms can map chain and ring atoms respectively if
             * dont break ring bond flag enabled
             */
            if (qAtomIsInRing[queryAtomIndex] == 0 && tAtomIsInRing[targetAtomIndex] == 0) {
                // we can match
            } else if (qAtomIsInRing[queryAtomIndex] == 0 && tAtomIsInRing[targetAtomIndex] != 0) {
                // rule out chain atoms which connected only to ring-atoms because of the dont-break-ring-bond flag
                return hasChainBondedNeighbour(targetMol, targetAtomIndex);
            } else if (qAtomIsInRing[queryAtomIndex] != 0 && tAtomIsInRing[targetAtomIndex] == 0) {
                return hasChainBondedNeighbour(queryMol, queryAtomIndex);
            } else {
                /*
                 * ring atoms can map each other only if they are
                 * in rings of a common size
                 */
                return (qAtomIsInRingOfSize[queryAtomIndex] & tAtomIsInRingOfSize[targetAtomIndex]) != 0;
            }
        }
        return true;
    }

    /**
     * Whether atom is chain bonded to any other atom
     *
     * @param m molecule containing atom
     * @param atomIndex atom in question
     * @return true if atom is chain bonded to other atoms
     */
    private boolean hasChainBondedNeighbour(final StaticMolecule m, final int atomIndex) {
        // True as soon as one bond to a neighbour is not a ring bond.
        for (int ni = 0; ni < m.getNeighborCount(atomIndex); ni++) {
            if (!m.isRingBond(atomIndex, m.getNeighbor(atomIndex, ni))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the list of hits and the last known MCS.
     */
    private void addCommonSubstructure() {
        // Only strictly larger maps are recorded. The first map of each size wins, and equal-size
        // alternatives are not stored.
        if (currentMapSize <= currentMaxCommonSize)
            return;

        currentMaxCommonSize = currentMapSize;

        int[] map = new int[queryMol.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }

        // Positions 0..pos hold the current assignment. Unmapped positions write -1 back, which is
        // harmless.
        for (int i = 0; i <= pos; i++) {
            map[route[i]] = valueToTargetAtomIndex[i][state[i]];
        }
        
        // These modes prune later start atoms after each improvement.
        if (mode == MODE_FAST || mode == MODE_TURBO) {
            updateBFSStartingPoints(map);
        }

        if (isNewSolution(map)) {
            mcs = map;
            allHits.addElement(map);
            // Searching can stop once the map covers the smaller molecule entirely.
            solutionFound = (currentMaxCommonSize == maxCommonSize);
        }
    }

    /**
     * Update the reverse map -- map target atom index to query atom index.
     */
    private void updateReverseMap() {
        Arrays.fill(reverseMap, -1);
        for (int i = 0; i <= pos; i++) {
            reverseMap[valueToTargetAtomIndex[i][state[i]]] = route[i];
        }
    }

    /**
     * Check whether a map is already found.
     *
     * @param map the map to check
     * @return true if new map comes back from the search
     */
    private boolean isNewSolution(final int[] map) {
        // Maps are compared element by element. Every map has the query atom count as its length.
        for (int i = 0; i < allHits.size(); i++) {
            int[] m = (int[]) allHits.elementAt(i);
            boolean same = true;
            for (int j = 0; same && j < m.length; j++) {
                same = (m[j] == map[j]);
            }
            if (same) {
                return false;
            }
        }

        return true;
    }

    /**
     * Extract the common substructure as structure.
     *
     * @param map atom mapping
     * @param unique whether to generate unique smiles string
     * 
     * @return the substructure as smiles string
     */
    private String extractSubstructure(int[] map, boolean unique) {
        unique = false;
        int bondCount = queryMol.getBondCount();

        // Only query bonds that also match in the target are added, so the fragment keeps the MCS
        // atoms with just the agreeing bonds.
        substruct = new Molecule(null, currentMapSize, bondCount);

        // add the atoms
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            molAtom[i] = null;
            if (map[i] != -1) {
                molAtom[i] = new MolAtom(queryMol.getAtomType(i));
                substruct.add(molAtom[i]);
            }
        }

        // add the bonds
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            if (map[i] == -1) {
                continue;
            }

            // j < i visits each atom pair once.
            for (int j = 0; j < i; j++) {
                if ((map[j] != -1)
                        && queryMol.getBondOrder(i, j) != 0
                        && matchingBonds(i, j, map[i], map[j])) {
                    substruct.add(new MolBond(molAtom[i], molAtom[j], queryMol.getBondOrder(i, j)));
                }
            }
        }

        return substruct.toFormat("smiles" + ((unique) ? ":u" : ""));
    }

    /**
     * Whether a query and a target bond mathes to each bother.
     *
     * @param qa1 first query atom of the query bond
     * @param qa2 second query atom of the query bond
     * @param ta1 first target atom of the target bond
     * @param ta2 second target atom to match with
     * @return true if the bonds to map are mathing
     */
    public boolean matchingBonds(final int qa1, final int qa2, final int ta1, final int ta2) {
        // Both bonds must exist. Their orders must be equal unless bond type is ignored.
        if (queryMol.getBondOrder(qa1, qa2) == 0) {
            return false;
        }
        if (targetMol.getBondOrder(ta1, ta2) == 0) {
            return false;
        }
        if (ignoreBondType) {
            return true;
        }
        return (queryMol.getBondOrder(qa1, qa2) == targetMol.getBondOrder(ta1, ta2));
    }

    /**
     * Update starting nodes for all components.
     * Any new component (first found hit) must include
     * at least one node, which is not a new node in the
     * current solution
     *
     * The focus is therefore on the new nodes in the
     * current solution to keep down the number of nodes
     * we have to check again
     */
    private void updateBFSStartingPoints(final int[] map) {
        boolean found;

        for (int i = 0; i < map.length; i++) {
            if (map[i] == -1) {
                continue;
            }

            found = true;

            // Only map atoms with every query neighbour also mapped are used for pruning.
            for (int j = 0; found && j < queryMol.getNeighborCount(i); j++) {
                found = (map[queryMol.getNeighbor(i, j)] != -1);
            }

            if (!found) {
                continue;
            }

            // Marks at most one start slot as skipped per such atom. The loop stops at the first
            // slot that holds this query atom or an excluded atom.
            for (int j = 0; j < queryMol.getAtomCount(); j++) {
                if (startBFSFromAtom[j] == i || !isAllowedQueryAtom(j)) {
                    startBFSFromAtom[j] = Integer.MAX_VALUE;
                    break;
                }
            }
        }
    }

    /**
     * Allocates the required data structure ans initialize them to their initial values.
     */
    private void init() {
        timeLimitReached = false;
        stepCountLimitReached = false;
        startTime = System.currentTimeMillis();
        stepCount = 0;
        // The arrays are allocated before anything below fills them.
        alloc();
        mcs = null;
        allHits.removeAllElements();
        // Example: a 12-atom query and a 9-atom target cap the map at 9 atoms.
        maxCommonSize = Math.min(queryMol.getAtomCount(), targetMol.getAtomCount());
        currentMaxCommonSize = 0;
        // The start order is recomputed on every run, since the previous run pruned it.
        initBFSStartingPoints();
        if (dontBreakRingBond) {
            clear(mappedQRingAtPos);
            clear(mappedTRingAtPos);
            // Ring data must be ready before initAdequateAtoms, which reads it.
            findRingAtoms(); // rings are altered too for query/target
        }
        // Recomputed on every run, since atom type options may have changed since the last one.
        initAdequateAtoms(); // both query and target are altered
        queryMolChanged = false;
    }

    /**
     * Find Ring Atoms of Query and Target Molecule.
     */
    private void findRingAtoms() {
        SSSR rs = new SSSR();

        clear(qAtomIsInRing);
        clear(tAtomIsInRing);
        clear(qAtomIsInRingOfSize);
        clear(tAtomIsInRingOfSize);

        // rings of the query molelcule
        rs.setGraph(queryMol.toMolecule());
        rs.startRingSearch(false);
        int[][] qr = rs.getRings();
        qRingCount = rs.getRingCount();
        int ringIndexBit = 1; // internal rings bits
        // Ring i sets bit 1<<i on its atoms. Its size is also recorded as bit 1<<size.
        for (int i = 0; i < qr.length; i++) {
            qRingsSize[i] = qr[i].length;
            qRingsMappedAtomCount[i] = 0;
            for (int j = 0; j < qr[i].length; j++) {
                qAtomIsInRing[qr[i][j]] |= ringIndexBit;
                qAtomIsInRingOfSize[qr[i][j]] |= (1 << qRingsSize[i]);
            }
            ringIndexBit = ringIndexBit << 1;
        }

        // rings of target molecule
        rs.setGraph(targetMol.toMolecule());
        rs.startRingSearch(false);
        int[][] tr = rs.getRings();
        tRingCount = rs.getRingCount();
        ringIndexBit = 1; // internal rings bits
        for (int i = 0; i < tr.length; i++) {
            tRingsSize[i] = tr[i].length;
            tRingsMappedAtomCount[i] = 0;
            for (int j = 0; j < tr[i].length; j++) {
                tAtomIsInRing[tr[i][j]] |= ringIndexBit;
                tAtomIsInRingOfSize[tr[i][j]] |= (1 << tRingsSize[i]);
            }
            ringIndexBit = ringIndexBit << 1;
        }
    }

    /**
     * Orders the allowed query atoms by their score.
     * Find the optimum starting node for the spanning tree.
     */
    private void initBFSStartingPoints() {
        int qgSize = queryMol.getAtomCount();
        float[] scores = new float[qgSize];

        // Excluded atoms get the maximum score, so they are never chosen as start atoms.
        for (int i = 0; i < qgSize; i++) {
            scores[i] = (isAllowedQueryAtom(i))
                    ? atomScore(i)
                    : Integer.MAX_VALUE;
        }

        // Selection by repeated minimum: the lowest score comes first, and each chosen atom is
        // then set to the maximum.
        for (int i = 0; i < qgSize; i++) {
            int mini = findmin(scores);
            // Once only maximum scores remain, the later start slots are marked as skipped.
            if (scores[mini] == Integer.MAX_VALUE) { // all nodes are visited
                startBFSFromAtom[i] = Integer.MAX_VALUE;
                continue;
            }

            startBFSFromAtom[i] = mini;
            scores[mini] = Integer.MAX_VALUE;
        }
    }

    /**
     * Find the index of minimum value in the input array.
     *
     * @param a input array
     * @return index of minimum value
     */
    private int findmin(final float[] a) {
        // Ties keep the lowest index.
        int mini = 0;
        float min = a[mini];

        for (int i = 1; i < a.length; i++) {
            if (a[i] < min) {
                mini = i;
                min = a[i];
            }
        }

        return mini;
    }

    /**
     * Score atom.
     *
     * @param atomIndex the index of the atom
     * @return score
     */
    private float atomScore(final int atomIndex) {
        // R-group and S-group atoms get a fixed score of 1.
        if (queryMol.getRGroupId(atomIndex) != -1 ||
                queryMol.getSGroupId(atomIndex) != null) {
            return 1.0f;
        }
        // rare atoms are good root
        int atno = queryMol.getAtomType(atomIndex);
        // Rarer elements score lower and are tried first. Example: 6 carbons in a 10-atom query
        // give 0.6.
        float frequencyScore = (atno > 109)
                ? 1.f
                : ((float) elemAnal[atno]) / queryMol.getAtomCount();

        // A unique element or a terminal atom is scored by frequency alone.
        if ((atno < elemAnal.length && elemAnal[atno] == 1) || queryMol.getNeighborCount(atomIndex) == 1) {
            // atom's with value 1 are always good starting nodes.
            return frequencyScore;
        }

        // Example: a carbon with 3 neighbours, at frequency 0.6, scores 0.5*0.6 + 0.5*0.75 =
        // 0.675.
        float locationScore = queryMol.getNeighborCount(atomIndex) / 4f;
        return (0.5f * frequencyScore + 0.5f * locationScore);
    }

    /**
     * Initialize the adecuate atom array.
     */
    private void initAdequateAtoms() {
        if (extendedAtomTypes) {
            // Extended types must exist before adequateAtoms compares them.
            queryMol.generateExtendedAtomType(!ignoreHydrogens);
            targetMol.generateExtendedAtomType(!ignoreHydrogens);
        }
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            for (int j = 0; j < targetMol.getAtomCount(); j++) {
                adequateAtoms[i * targetMol.getAtomCount() + j] = adequateAtoms(i, j);
            }
        }
    }

    /**
     * Perfoms an atom count analysis.
     */
    private void doElemAnal() {
        for (int i = 0; i < elemAnal.length; i++) {
            elemAnal[i] = 0;
        }
        for (int i = 0; i < queryMol.getAtomCount(); i++) {
            int at = queryMol.getAtomType(i);
            if (at < elemAnal.length) {
                elemAnal[at]++;
            }
        }
    }

    // utility methods
    /**
     * Fill up array with a starting value.
     *
     * @param a the array to fill in
     * @param v the value
     */
    private void fill(boolean[] a, boolean v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /**
     * Fill up array with a starting value.
     *
     * @param a the array to fill
     * @param v the value.
     */
    private void fill(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /**
     * Clear the content of an array.
     *
     * @param a the array to clear
     */
    private void clear(final int[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] = 0;
        }
    }

    /**
     * Allocate the require memory.
     */
    private void alloc() {
        int qgSize = queryMol.getAtomCount();
        int tgSize = targetMol.getAtomCount();

        // The query-sized arrays are reallocated only when the query outgrows them. The
        // target-sized ones are created together with them in that case.
        if (route == null || qgSize > route.length) {
            startBFSFromAtom = new int[qgSize];
            route = new int[qgSize];
            visited = new boolean[qgSize];
            baseNumber = new int[qgSize];
            state = new int[qgSize];
            parentQueryNode = new int[qgSize];
            mappedAtPos = new boolean[qgSize];
            valueToTargetAtomIndex = new int[qgSize][tgSize + 1];
            targetAtomMapped = new boolean[tgSize];
            queryAtomIndexToPos = new int[qgSize];
            // The BFS queue holds two ints for each queued (parent, node) pair.
            visitQueue.setMaxSize(8 * qgSize);
            molAtom = new MolAtom[qgSize];
            if (adequateAtoms == null || qgSize * tgSize > adequateAtoms.length) {
                adequateAtoms = new boolean[qgSize * tgSize];
            }
            qRingsSize = new int[qgSize];
            qRingsMappedAtomCount = new int[qgSize];
            qAtomIsInRing = new int[qgSize];
            qAtomIsInRingOfSize = new int[qgSize];
            tRingsSize = new int[tgSize];
            tRingsMappedAtomCount = new int[tgSize];
            tAtomIsInRing = new int[tgSize];
            qRingToTRingMapped = new int[qgSize];
            tAtomIsInRingOfSize = new int[tgSize];
            mappedQRingAtPos = new int[qgSize];
            mappedTRingAtPos = new int[qgSize];
            return;
        }

        int minLength = 0;

        // Target-sized rows are reused only while every row and targetAtomMapped still have room
        // for the current target.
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
            valueToTargetAtomIndex = new int[route.length][tgSize + 1];
            targetAtomMapped = new boolean[tgSize];
        }
        if (qgSize * tgSize > adequateAtoms.length) {
            adequateAtoms = new boolean[qgSize * tgSize];
        }
        // Target ring arrays are always reallocated, so they always match the current target size.
        tRingsSize = new int[tgSize];
        tRingsMappedAtomCount = new int[tgSize];
        tAtomIsInRing = new int[tgSize];
        tAtomIsInRingOfSize = new int[tgSize];

        reverseMap = new int[tgSize];
    }

    /**
     * Doumps the state of the analyse. Used in debug.
     */
    public void dump() {
        int i, j;

        System.out.println("=== dump ===");

        System.out.println("treeSize = " + treeSize);

        for (i = 0; i < treeSize; i++) {
            System.out.println("route[ " + i + " ] = " + route[i]);
        }

        for (i = 0; i < treeSize; i++) {
            System.out.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
        }

        for (i = 0; i < treeSize; i++) {
            System.out.println("state[ " + i + " ] = " + state[i]);
        }

        for (i = 0; i < treeSize; i++) {
            System.out.print("valueToTargetAtomIndex[ " + i + " ] = ");
            for (j = 0; j < valueToTargetAtomIndex[i].length && valueToTargetAtomIndex[i][j] != -1; j++) {
                System.out.print(valueToTargetAtomIndex[i][j] + " ");
            }
            System.out.println();
        }

        for (i = 0; i < treeSize; i++) {
            System.out.println("parentQueryNode[ " + i + " ]= " + parentQueryNode[i]);
        }

        for (i = 0; i < treeSize; i++) {
            System.out.println("queryAtomIndexToPos[ " + i + " ]= " + queryAtomIndexToPos[i]);
        }

        if (mcs != null) {
            for (i = 0; i < mcs.length; i++) {
                System.out.println("mcs[" + i + "]=" + mcs[i]);
            }
        }

        System.out.println("qRingCount=" + qRingCount);
        for (i = 0; i < qRingCount; i++) {
            System.out.println("qRingsSize[" + i + "]=" + qRingsSize[i]);
        }
        for (i = 0; i < qAtomIsInRing.length; i++) {
            System.out.println("qAtomIsInRing[" + i + "]=" + qAtomIsInRing[i] + " size:" + qAtomIsInRingOfSize[i]);
        }

        System.out.println("tRingCount=" + tRingCount);
        for (i = 0; i < tRingCount; i++) {
            System.out.println("tRingsSize[" + i + "]=" + tRingsSize[i]);
        }
        for (i = 0; i < tAtomIsInRing.length; i++) {
            System.out.println("tAtomIsInRing[" + i + "]=" + tAtomIsInRing[i] + " size:" + tAtomIsInRingOfSize[i]);
        }

        for (i = 0; i < qRingToTRingMapped.length; i++) {
            System.out.println("qRingToTRingMapped[" + i + "]=" + qRingToTRingMapped[i]);
        }

        System.out.println("=== ---- ===");
    }

    public static void main(String[] args) throws IOException {
        MCS mcs = new MCS();

        // the arguments are read before the search, so a SMILES error ends the program
        // instead of a dump of a search that never started
        String fromStr = args.length > 0 ? args[0] : "NCC(=O)Nc1nccs1";
        String toStr = args.length > 1 ? args[1] : "CNS(=O)c1ccccc1";

        MolInputStream mis = new MolInputStream(new ByteArrayInputStream(fromStr.getBytes()));
        MolImporter mi = new MolImporter(mis, "smiles");
        Molecule from = mi.read();
        mis = new MolInputStream(new ByteArrayInputStream(toStr.getBytes()));
        mi = new MolImporter(mis, "smiles");
        Molecule to = mi.read();
        try {
            if (args.length > 2) {
                mcs.setMinimumCommonSize(Integer.parseInt(args[2]));
            }

            from.calcHybridization();
            from.aromatize();
            from.clean(2, null);
        
            to.calcHybridization();
            to.aromatize();
            to.clean(2, null);

            long t0 = System.currentTimeMillis();
            mcs.setMolecules(from, to);
            mcs.setIgnoreHybridization(true);
            mcs.setMinimumCommonSize(3);
            mcs.setIgnoreAtomType(false);
            mcs.setIgnoreBondType(false);
            mcs.setIgnoreCharge(false);
            mcs.setDontBreakRingBonds(false);
            mcs.setIgnoreHydrogens(false);
            mcs.setMode(MODE_FAST);
            if (mcs.findFirst()) {
                System.out.println(System.currentTimeMillis() - t0 + " ms");
                printResults(mcs);
                while (mcs.findNext()) {
                    System.out.println(System.currentTimeMillis() - t0 + " ms");
                    printResults(mcs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mcs.dump();
        }
    }

    private static void printResults(MCS mcs) {
        int[] m = mcs.getResult();
        if (m == null) {
            System.out.println("no hit found\n");
        } else {
            System.out.println("hit found");
            for (int j = 0; j < m.length; j++) {
                if (m[j] != -1) {
                    System.out.println((j + 1) + " -> " + (m[j] + 1));
                }
            }
            System.out.println();
        }
    }
}
