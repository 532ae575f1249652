package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ArrayTools;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Backtracking matcher in which this object holds the target and sub holds the query, as initQuery
 * and initTarget show. map is a qryAtoms by strAtoms boolean matrix with row q at offset q *
 * strAtoms, and idx[q] - 1 is the target atom currently assigned to query atom q.
 */
public class StructureSearch extends Search {
    int[] matom;
    protected int matomLength = -1;

    protected boolean[] map;
    private boolean[][] mapStack;

    protected int[] idx;
    protected boolean changed;
    private boolean initialized = false;

    int[] abonds;
    int[] bondidx;
    int[] btyp;
    int[] bto;
    int[] hcount;
    protected int hcountLength = -1;
    private boolean hasAtomStereo;
    int[] parity;

    protected int strAtoms = 0;
    int qryAtoms = 0;

    protected StructureSearch sub;
    int depth;
    ArrayList hits = null;

    protected int[][] hit2D = null;
    protected boolean isHitArrayNeeded = true;

    protected boolean _IAmTheQuery = false;

    private boolean foundZeroLineInMap = false;

    // 0,1,2,3,... : index of the components that the given atom belongs
    // -1 : index is undefined (uninitialized)
    // -2 : atom is forbidden
    protected int[] component = null;

    protected Molecule molecule;
    private boolean isFastSearch = true;

    private int[] stat_atomTypeCounts = null;
    private int stat_atomTypeCountsLength = 0;
    protected int[] stat_bondTypeCounts = null;

    private boolean isComponentInitialized = false;
    protected volatile boolean stopping = false;
    private int currLowMemMode = 2;

    protected boolean undefinedRatomsExist = false;
    protected int fragCountCorrection = 0;
    private int steps = -1;

    protected class ParityCannotBeEvaluatedYetException extends Exception {
        ParityCannotBeEvaluatedYetException() {
        }

        ParityCannotBeEvaluatedYetException(String message) {
            super(message);
        }
    }

    /**
     * Cheap pre-filter on element and bond counts; true only means the full search must still run.
     * The filter is skipped when polymer groups are present. Perfect searches need equal counts,
     * and others need each query count to be no higher than the target count.
     */
    protected boolean statCheck() {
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

    /**
     * True when either molecule has a polymer S-group, unless endgroup matching is on and monomers
     * are not transformed.
     */
    private boolean skipBecausePolymers() {
        boolean qPoly = PolymerUtil.hasPolymerSgroup(sub.molecule);
        boolean tPoly = PolymerUtil.hasPolymerSgroup(molecule);

        if ((searchOptions.isEndgroupMatching() && !searchOptions.areMonomersTransformed()) || !(qPoly || tPoly)) {
            return false;
        }
        return true;
    }

    protected boolean statBondCheck() {
        boolean r = true;
        for (int i = 1; i <= 4; i++) {
            if (sub.stat_bondTypeCounts[i] > stat_bondTypeCounts[i]) {
                r = false;
            }
        }
        return r;
    }

    /**
     * Only atomic numbers 2 to 108 are counted, so hydrogens never take part, and a bond of type 1
     * to 4 counts only if both ends are such atoms. stat_atomTypeCountsLength ends as the highest
     * counted atomic number, or 0 if none, in which case statCheck recounts on every call.
     */
    private final void initStats() {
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
        // Clears any stop request made before the call. stopping is volatile so another thread can
        // set it during the loop.
        stopping = false;
        int[] ret = findNext0();
        return ret;
    }

    private int[] findNext0() throws SearchException {
        // Changed search options, or either side not yet initialized, restart from the first hit.
        if (!(sub.initialized && initialized) || searchOptions.isDirty()) {
            return findFirst0();
        }

        if (qryAtoms == 0) {
            return null;
        }

        int[] actHit = null;

        boolean finished = false;
        // The step counter restarts on every call, so both limits apply per call, not per whole
        // search.
        steps = -1;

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
            // At the step limit fast search is swapped for exhaustive mode. Because of the
            // else-if, the timeout is not checked on that step.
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
                    addToHit(depth, idx[depth]);
                    clearRowColumn(depth, idx[depth]);
                    idx[depth]++;
                    depth++;
                    if (depth < qryAtoms) {
                        // refine is repeated until it reports no more changes. A query row left
                        // empty means the partial mapping cannot be completed.
                        while (refine()) {
                            ;
                        }
                        if (foundZeroLineInMap) {
                            stepBack = true;
                        }
                        if (!stepBack) {
                            // Saved only when the level survived refinement, so popMap can restore
                            // the state from before deeper levels narrowed it.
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
                // testNode may set changed, which ends the loop early and rejects the candidate
                // hit.
                for (int i = 0; !changed && i < qryAtoms; ++i) {
                    testNode(i, idx[i] - 1);
                }
                // Chirality is tested only in stereo searches where both sides carry atom stereo
                // or the query has SMARTS atom trees.
                if ((!changed) && (!searchOptions.isStereoSearch() || ((!hasAtomStereo || !sub.hasAtomStereo) && sub.smartsAtomTrees == null) || testChirality())) {

                    actHit = new int[qryAtoms];
                    for (int i = 0; i < actHit.length; ++i) {
                        actHit[i] = idx[i] - 1;
                    }
                    if (!isValidHitInner(actHit)) {
                        actHit = null;
                    }

                    // With isHitArrayNeeded off, hits are neither restored, deduplicated nor
                    // recorded, so the first hit accepted by isValidHitInner ends the search.
                    if (isHitArrayNeeded && actHit != null) {
                        actHit = restoreHitIndexes(actHit);
                        actHit = restoreRearrangedHitIndices(actHit);
                        if (isValidHit(actHit)) {
                            // The list keeps its own copy, so callers may change the returned
                            // array.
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
                if (depth > 0) {
                    removeFromHit(depth - 1, idx[depth - 1] - 1);
                }
                depth--;
                popMap();
            }

            if (stepBack) {
                // Unwinds one level per pass. It keeps going while depth is above sub.atomsLength
                // and sub.matom[depth] is 1, and depth below 0 ends the search.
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

    /**
     * In low-memory mode 1 only the level 0 snapshot is kept, and it holds the whole matrix.
     * Otherwise mapStack[depth] holds rows depth and beyond, starting at index 0.
     */
    private void pushMap() {
        if (currLowMemMode == 1 && depth != 0) {
            return;
        }
        int i = depth * strAtoms;
        System.arraycopy(map, i, mapStack[depth], 0, (qryAtoms - depth) * strAtoms);
    }

    /**
     * Mode 1 restores from the level 0 snapshot at offset depth * strAtoms. It then rebuilds the
     * lost pruning by clearing the columns of already assigned targets and refining again, which
     * is slower but needs only one snapshot.
     */
    private void popMap() throws SearchException {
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

    /**
     * Turns off fast search for this and sub, computes atom components, and rewinds to the first
     * level whose current pair isCompatibleIdx rejects, resetting idx for all deeper levels.
     * Always returns true.
     */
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
            // idx[depth] then points at the assigned target itself instead of the one after it.
            depth--;
            idx[depth]--;
        }

        // find the level, where structure changes
        int i = 0;
        while (i < depth) {
            int oldDepth = depth;
            depth = i;
            // The check runs with depth set to i and idx[i] pointing at the assigned pair, and
            // both are put back before moving on.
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
            System.arraycopy(mapStack[depth], 0, map, 0, (qryAtoms - depth) * strAtoms);
            break;
        }

        // reinitialize the map with the rest of the Q-S paris
        for (int j = 0; j < depth; j++) {
            // The restored map lacks the pruning of the kept pairs, so each is applied again, and
            // the pair at the rewound level is cleared as well.
            clearRowColumn(j, idx[j] - 1);
        }
        clearRowColumn(depth, idx[depth]);
        return true;
    }

    @Override
    public int[][] findAll() throws SearchException {
        stopping = false;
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
        // An index outside the node range gives false instead of an exception.
        if (atomIdx < m.getNodeCount() && atomIdx >= 0) {
            return m.getAtom(atomIdx).getAtno() == 1;
        }
        return false;
    }

    /**
     * <b>For internal use</b><br>
     */
    protected boolean isValidHit(int[] hit) throws SearchException {
        if (!searchOptions.isOrderSensitiveSearch() && !isNewHitIgnoreOrder(hits, hit)) {
            return false;
        }
        return isNewOrderedHit(hits, hit);
    }

    /**
     * <b>For internal use</b><br>
     */
    protected boolean isValidHitInner(int[] hit) throws SearchException {
        // Non-subgraph searches need every target atom whose matom entry is not 1 to be in the
        // hit. With undefined R-atoms and search type 4 the fragment counts must agree after
        // adding fragCountCorrection, so a query counting 2 fragments then needs a target with 3.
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
        // Turning off the hit array makes findFirst0 stop at the first match without deduplicating
        // it.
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

        // On the target side, an atom whose map column has no query candidate is marked -2. The
        // flood fill treats it as visited, so forbidden atoms split components.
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

    /**
     * Recursive flood fill over neighbours bto[bondidx[atom] + i]; recursion depth can reach the
     * size of one component.
     */
    protected void calculateComponentsSearch(int atom, int actualComponent) {
        if (component[atom] != -1) {
            return;
        }
        component[atom] = actualComponent;
        for (int i = 0; i < abonds[atom]; i++) {
            calculateComponentsSearch(bto[bondidx[atom] + i], actualComponent);
        }
    }

    protected void initQuery() throws SearchException {
        sub.initAtoms();
    }

    protected void initTarget() throws SearchException {
        initAtoms();
    }

    /**
     * @param hit mapping from query atoms to target atoms
     * @return H. key: group name, value: matching direction
     */
    @Override
    Hashtable getStereoMatchingDirections(int[] hit) {
        // Only the first atom of each key decides its direction. It is forward when the parity
        // agreement equals equalParities, and also when parity cannot be evaluated yet. Atoms
        // skipped by the condition below add no key.
        Hashtable ht = new Hashtable();

        for (int i = 0; i < getQuery().getAtomCount(); ++i) {
            String key;
            int esgt = sub.atoms[i].getStereoGroupType();
            if (esgt == 3) {
                key = "&" + sub.atoms[i].getStereoGroupNumber();
            } else if (esgt == 2) {
                key = "|" + sub.atoms[i].getStereoGroupNumber();
            } else {
                if (!sub.hasAtomStereo || sub.atomStereo[i] == 0 || sub.atomStereo[i] == 1024 || esgt == 1
                        || (esgt == 0 && (isQueryAbsoluteStereo() || getQuery().isAbsStereo()))) {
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
        // Bond types below 4 add their value, aromatic (4) adds 1, other types add nothing, and
        // hcount is added when it covers the atom. Example: two aromatic bonds, one double bond
        // and one hydrogen give 1+1+2+1 = 5, so true.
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
        // Rewrites undefined R-atoms of m in place, then passes m to sub.setTarget. False means m
        // was not passed on.
        if ((m == null) || (searchOptions.getUndefinedRAtom() != 2)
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
            // Case 1 falls through to case 0, so both count the atom in conn and reject two
            // undefined R-atoms sharing a nonzero R number. Case 1 also records the atom as
            // secondary.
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
        if (m instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) m;
            for (int i = rgMol.getRgroupCount() - 1; i >= 0; i--) {
                boolean existsH = false, existsOther = false;
                for (int j = rgMol.getRgroupMemberCount(i) - 1; j >= 0; j--) {
                    Molecule rg = rgMol.getRgroupMember(i, j);
                    for (int k = 0; k < rg.getAtomCount(); k++) {
                        MolAtom atom = rg.getAtom(k);
                        // Member atoms without an "s" value get their bond count plus 1 for
                        // attachment 1 or 2, or plus 2 for attachment 3. A group counts as mixed
                        // when its attachment atoms include both hydrogen and carbon.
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
        if (conn[1] == 1) {
            // fragIDs are read before the bond removal below.
            int[] fragIDs = m.getFragIds();
            int fragCompNo = -1;
            for (int i = 0; i < fragIDs.length; i++) {
                // All atoms in the secondary's fragment must share one "c" value or have none; two
                // different values stop the conversion.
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
            // With no value there, one above the highest in the molecule is used, e.g. 3 when 0
            // and 2 are set, or 0 when none is set.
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
            // Removing one of its two bonds is balanced by fragCountCorrection = 1 in
            // isValidHitInner.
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
            // Must run after the loop above, which sets "s" on every other atom including the
            // neighbours. For mixed R-groups the neighbour's value is reset to -1.
            for (int i = 0; i < l.length; i++) {
                if (l[i] == 0) {
                    MolAtom atom = m.getAtom(i);
                    Boolean mixed = mixedRgroupDefinitions.get(atom.getRgroup());
                    if (mixed != null && mixed) {
                        ((MolAtom) atom.getLigand(0)).setQProp("s", -1);
                    }
                }
            }
        }
        sub.setTarget(m);
        return true;
    }

    private int[] getUndefinedRatomBondCount(Molecule m) {
        // Gives -1 for atoms that are not undefined R-atoms (atomic number 115 without a defined
        // R-group), and bond count minus 1, so 0 or 1, for the rest. Returns null when none are
        // found or any has no bond; more than two bonds throws.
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
