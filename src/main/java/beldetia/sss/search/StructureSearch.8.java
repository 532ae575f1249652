package beldetia.sss.search;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.ArrayTools;
import beldetia.util.MolHandler;

import java.util.ArrayList;

public class StructureSearch extends Search {

    private int initMode = 1;

    int[] matom;
    protected int matomLength = -1;
    int[] isotope;
    /**
     * Candidate table of qryAtoms rows by strAtoms columns, row-major: query atom i and target
     * atom j share entry i * strAtoms + j.
     */
    protected boolean[] map;
    /**
     * For query atoms already assigned, idx holds the target index plus one; the atom being placed
     * holds its 0-based candidate.
     */
    protected int[] idx;
    protected boolean changed;
    protected boolean[] usd;
    protected int usdLength = -1;
    private boolean chiralityInitialized = false;

    MolAtom[] atoms;
    int atomsLength = -1;
    int[] atomIdxInAtomsArray;
    int[] abonds;
    int[] bondidx;
    int[] bto;
    private int btoLength = -1;
    int[] acharge;

    private boolean hasAtomStereo;
    private int[] stereoGroupNumber;

    protected int strAtoms = 0;
    int qryAtoms = 0;
    protected StructureSearch sub;
    
    int depth;
    /**
     * Ten slots, so stereo centres with more than ten neighbours are rejected before the array is
     * filled.
     */
    protected int[] chneib = new int[10];

    private boolean foundZeroLineInMap = false;

    protected int[] component = null;
    protected int ctiRecordsLength = 0;
    
    private boolean hasMultiValent = false;

    protected Molecule molecule;

    // for detection of fastsearch
    private boolean isFastSearch = true;

    InitializationIndicator targetInit = new InitializationIndicator();

    private int[] componentLevelGrouping = null;
    private int componentLevelGroupingLength = -1;

    boolean needToRepeatChiralCheck = false;

    protected volatile boolean stopping = false;
    
    private int [] lPCount;
    private boolean hasLP; 

    /**
     * MolComparator items used to check the partial hits during the search.
     */
    ArrayList usedMolComparators = null;
    MolComparator[] userDefinedComparators = null;
    
    protected boolean isMarkushSearch = false;
    private boolean hasSpecificAtomStereo = false;

    /** number of search steps so far */
    private int steps = -1;

    /**
     * Thrown when the parity of a stereo centre cannot be evaluated yet.
     */
    protected class ParityCannotBeEvaluatedYetException extends Exception {
        ParityCannotBeEvaluatedYetException() {}
        ParityCannotBeEvaluatedYetException(String s) {
            super(s);
        }
    }

    /**
     * Checks whether the assignment idx[d] of query atom d is compatible
     * with the previous assignments.
     */
    protected boolean isCompatibleIdx(int d) {
        boolean c;
        boolean c2 = false;

        // c is true when there is no component grouping or query atom d belongs to no group; then
        // the grouping tests below are skipped.
        c = sub.componentLevelGrouping == null || sub.componentLevelGrouping[d] == -1;
        if (d == 0) {
            return true;
        }

        int idx_d = idx[d];
        int idx_i;

        int compDT = -1; // component d target
        // compDT stays -1 when the target atom lies beyond the grouping array.
        if (componentLevelGroupingLength > idx_d) {
            compDT = componentLevelGrouping[idx_d];
        }

        // comparing idx[d] with all previous assignments
        for (int i = 0; i < d; i++) {
            idx_i = idx[i] - 1;

            if (targetInit.isComponentNumberNeeded
                    && (!c)) {
                // has component grouping 
                int compIT = -1; // component i target
                if (componentLevelGroupingLength > idx_i) {
                    compIT = componentLevelGrouping[idx_i];
                }
                
                // Query atoms of one group must land in one target component. After the first
                // matching earlier atom, c skips the grouping tests for the rest of the loop.
                if (sub.componentLevelGrouping[d] == sub.componentLevelGrouping[i]) {
                    if (compIT != compDT) {
                        return false;
                    }
                    c = true;
                }
                
                // Two atoms of different, defined groups must not land in the same target
                // component.
                if (sub.componentLevelGrouping[d] != sub.componentLevelGrouping[i]
                        && sub.componentLevelGrouping[i] != -1
                        && sub.componentLevelGrouping[d] != -1
                        && compDT == compIT) {                   
                    return false;
                }
            }
           
            // Outside fast search, atoms of one query component must map into one target
            // component. Only the first earlier atom of that component is compared, as c2 then
            // stops the test.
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
            // Comparators read every idx entry as index plus one, so idx[d] is shifted for the
            // call and restored on every exit path.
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
            // User comparators are asked from the last to the first, and the first refusal ends
            // the test.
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

    /**
     * Scans upward from the current idx[d] and stops at the first candidate that passes
     * isCompatibleIdx, leaving idx[d] on it; if none is found, idx[d] ends at strAtoms and false
     * is returned.
     */
    private final boolean findNextSNforThisQN(int d) {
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
        // Step cost is the remaining table size over 500, rounded: 10 remaining query atoms
        // against 100 target atoms add (1000 + 250) / 500 = 2.
        steps += (((qryAtoms - depth) * strAtoms + 250) / 500);
        changed = false;
        int i, j, k = depth * strAtoms;
        for (i = depth; i < qryAtoms; i++) {
            foundZeroLineInMap = true;
            for (j = 0; j < strAtoms; j++) {
                // k runs along the table from row depth, so rows of already assigned atoms are not
                // refined.
                if (map[k++]) {
                    testNode(i, j);
                    if (map[k - 1]) {
                        foundZeroLineInMap = false;
                    }
                }
            }
            // A query atom with no candidate left makes the partial mapping impossible; false is
            // returned at once and the flag stays set for the caller.
            if (foundZeroLineInMap) {
                return false;
            }
        }
        // Otherwise reports whether any entry was cleared.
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
        // A bond pair counts only if the atom at the far end of the query bond is still a
        // candidate for the atom at the far end of the target bond.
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
        
        // The key packs the query neighbour count times 16 plus the target count: a query atom
        // with 2 neighbours against a target atom with 3 gives 35. Targets with 16 or more
        // neighbours get -1 and use the general search.
        final int hashCode = (sabonds_j < 16) ? 
                sub.abonds[i] * 16 + abonds[j] : -1;
        switch (hashCode) {
            // Cases 17 to 20: one query neighbour against one to four target neighbours; any
            // matching target bond keeps the entry.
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
            // Two query neighbours against two target neighbours, in either pairing.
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
            // Two query neighbours against three target neighbours: tries every ordered pair of
            // distinct target bonds.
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
            // A query atom without neighbours is never cleared here when the target has up to 8
            // neighbours.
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
            default:
                /*
                 * Lookahead: backtrack search for a compatible assignment
                 * of the neighbours of query atom i to the unused
                 * neighbours of target atom j.
                 */
                int dep = 0;
                boolean snirSzakad, f;
                int m;
                // sub.ind[dep] is the next target neighbour offset to try for query neighbour dep,
                // and usd marks target neighbours already taken, so no target neighbour is used
                // twice.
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
                            sub.ind[dep]++;
                        }
                        if (f) {
                            // The loop advanced past the match, so the offset is stepped back to
                            // the bond actually taken.
                            sub.ind[dep]--;
                            usd[sub.ind[dep]] = true;
                            dep++;
                        } else {
                            // Backtrack: reset this level, release the target neighbour of the
                            // previous level and try its next offset.
                            sub.ind[dep] = 0;
                            dep--;
                            if (dep >= 0) {
                                usd[sub.ind[dep]] = false;
                                sub.ind[dep]++;
                            } else {
                                // No injective assignment of the neighbours exists, so the pair is
                                // dropped.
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
        // Returns false when the neighbours cannot be compared yet, for example when one is still
        // unassigned.
        int k, j, ncq = sub.abonds[i];
        int neib;

        // looking for stereoatom in the centre (XLP or LP)
        boolean hasAtomInTheCentre = (sub.hasLP || this.hasLP)
                && isLPStereoCentre(i);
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
            // Every neighbour must already be assigned (index not above depth).
            if (neib > depth || k >= 10) {
                return false;
            }
            // Plain hydrogens all become Integer.MAX_VALUE, so any hydrogen matches any other.
            sub.chneib[k] = sub.isPlainH(neib) ?
                    Integer.MAX_VALUE : neib;

            neib = idx[neib] - 1;
            chneib[k] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
        } // for k
        // A three-neighbour query centre gets Integer.MAX_VALUE as its fourth neighbour; on a
        // four-neighbour target, the neighbour not among the three mapped ones fills the fourth
        // slot.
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

        int ncq = setQueryChiralNeighboursFromMolecule(qMol, qca);
        // Fewer than three neighbours, or -1 for an unassigned neighbour, give no evaluable
        // parity.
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
            // A neighbour that cannot be mapped is printed and treated as no match.
            e.printStackTrace();
        }

        return false;
    } // setChiralNeighboursFromMolecule(int)

    /**
     * Query neighbours are mapped through idxAtomInMatomArray, idx (minus one) and
     * atomIdxInAtomsArray to target molecule indices; the Integer.MAX_VALUE and 2147483646 markers
     * are copied.
     */
    protected int setTargetChiralNeighboursFromMolecule(
            int nqn, Molecule qMol, MolAtom qAtom,
            Molecule tMol, MolAtom tAtom) throws SearchException,
            ParityCannotBeEvaluatedYetException {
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
        // Only a three-neighbour query centre needs a fourth target neighbour. Three target bonds
        // use MAX_VALUE with an implicit hydrogen and 2147483646 without; four bonds use the first
        // ligand not already mapped; any other count throws.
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

        int ncq = qAtom.getBondCount();
        for (int k = 0; k < ncq; k++) {
            qna = (MolAtom) qAtom.getLigand(k);
            qneib = qMol.indexOf(qna);
            qneibInternal = sub.idxAtomInMatomArray[qneib];
            // -1 when a neighbour is not yet assigned or there are more than ten.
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
        // Both the query atom and its target need a nonzero lPCount; then at least one of them
        // must have a neighbour of atomic number 111.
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
    
    /**
     * Only a matom entry of 1 with isotope 0 and charge 0 counts.
     */
    final boolean isPlainH(int i) {
        return (matom[i] == 1)
                && (isotope[i] == 0) && (acharge[i] == 0);
    }
        
    private boolean testChirality()
    throws SearchException {
        // Runs only for stereo search with exact stereo matching or query atom stereo.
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
        // SMARTS atom trees are evaluated again on the full mapping when needToRepeatChiralCheck
        // is set.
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
        // Duplicates are looked for only when the search is order sensitive, the query has
        // explicit hydrogens and atomsLength differs from matomLength; otherwise every hit is new.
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
    
    /**
     * Hits with the same atoms in any order are duplicates: {3, 5} equals {5, 3}. Membership is
     * checked in both directions.
     */
    boolean isNewHitIgnoreOrder(ArrayList list, int[] hit) {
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
        // All checks apply only when both initModes are 0 or both are 2.
        if (sub.initMode == 0 &&
                initMode == 0 ||
                sub.initMode == 2 &&
                initMode == 2) {
            String inputFormat = getQuery().getInputFormat();
            // A null or cxsmarts format is treated as smarts.
            if (inputFormat == null || inputFormat.equals("cxsmarts")) {
                inputFormat = "smarts";
            }
            if ((!searchOptions.isSubgraphSearch()) && 
                    !isMarkushSearch && 
                    searchOptions.getRadicalMatching() == 1) {
                // A full, non-Markush search with radical matching 1 requires equal atom and
                // neighbour counts for non-SMARTS queries.
                if (!inputFormat.equals("smarts") && (strAtoms != qryAtoms ||
                        btoLength != sub.btoLength)) {
                    return false;
                }
                if (searchOptions.isExactStereoMatching() &&
                        sub.ctiRecordsLength != ctiRecordsLength) {
                    return false;
                }
            }
            
            // A specific query atom stereo needs a target with one, unless the stereo model is 1
            // or the target has multivalent atoms.
            if (chiralityInitialized && sub.chiralityInitialized && 
                    sub.hasSpecificAtomStereo && !hasSpecificAtomStereo &&
                    searchOptions.getStereoModel() != 1 &&
                    !hasMultiValent) {
                return false;
            }    
            
            if (chiralityInitialized && sub.chiralityInitialized && 
                    searchOptions.getStereoModel() != 1 &&
                    isExactStereoMatching() && !hasMultiValent) {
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
        // Clears a stop request left from an earlier search.
        stopping = false;
        return findFirst0();
    }    
    
    /*
     * Performs the search for the first hit; findFirst() resets the stop
     * flag before calling it.
     */
    protected int[] findFirst0() throws SearchException {
        if (!statCheck()) {
            return null;
        }

        initSearch();
        strAtoms = matomLength;
        qryAtoms = sub.matomLength;
        // Empty query: search type 5 never matches, type 4 matches only an empty target, and other
        // types give an empty hit.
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
        
        // Set by initMaps when some query atom has no candidate at all.
        if (foundZeroLineInMap) {
            return null;
        }

        return findNext0();
       
    } // findFirst0()

}
