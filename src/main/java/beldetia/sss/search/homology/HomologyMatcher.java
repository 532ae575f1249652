package beldetia.sss.search.homology;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.atomic.ActinideMatcher;
import beldetia.sss.search.homology.atomic.AlkaliMetalMatcher;
import beldetia.sss.search.homology.atomic.AnyAtomMatcher;
import beldetia.sss.search.homology.atomic.LanthanideMatcher;
import beldetia.sss.search.homology.atomic.MetalMatcher;
import beldetia.sss.search.homology.atomic.OtherMetalMatcher;
import beldetia.sss.search.homology.atomic.TransitionMetalMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.IntVector;

import java.util.Arrays;

/**
 * Abstract class implementing the basic features of a matchers of pseudo atoms.
 */
public abstract class HomologyMatcher {
    
    /** The SubstructureSearch object that uses this matcher. */
    protected HomologySGSearch searcher = null;

    /** State if the current symbol is used on the query side. */
    protected boolean queryHG;
    
    /** The atom index where the homology symbol is. */
    protected int hgIndex = -1;
    
    /** The abstract core of this pseudo atom descriptor. 
     * In general these atoms need to be mapped that is critical.
     */
    protected int[][] criticalParts = (int[][])null;
    
    /** The atoms that can be unmapped formes a tree with one root. Booleans can combine these as well.
     * Optional atoms are always connected to the nearest critical. */
    protected int[][] optionalParts = (int[][])null;
    /** for each optional atom (from 0) which is the upper neighbour in the tree. 
     * For critical atoms (indexing beginning from -1) its the symbol's atom. */
    protected int[][] innerNeighbour = (int[][])null;
    
    /** Non critical atoms that are connected to the homology symbol. */
    protected int[][] borderAtoms = (int[][])null;
    
    /** Number of atoms correctly added to the map (number of atoms that were matched, in absence of homology symbol.) */
    protected int atomsAdded = 0;
    
    /** Atoms that should be processed during expansion. */
    protected IntVector toProcessExp = null;
    /** Optional atoms can be formed on request, this boolean stores this option. */
    protected boolean lazyInit = false;
    
    /** state if there are multioptional parts, or one is enough. 
     * If multiOptional is on, the outputs shouldn't differ if more homology can represent the same compound together.
     */
    protected boolean multiOptional = true;
    
    /** state if ligands on optional parts are allowed to be map free. If this is on, some of the described problems in multiOptional case will show up.
     * <br/>Note: this is only applicable to non critical parts (below the first critical appearance), and only when multiOptional is on.
     */
    protected boolean ligandOnOptional = true;
    
    /** state if critical atoms can be neighbours, this is an assumption of pseudo implementations, but can be turned on, if fulfilled and preferred! */
    protected boolean neighbouringCritical = false;
    
    /** state if the homology symbol is complete and at the actual desciber level it is final (disc=1.00) */
    protected boolean completeHG = true;
    
    /** Default constructor, should use #createMatcher(String, int, HomologySGSearch). */
    protected HomologyMatcher(int hgIdx, HomologySGSearch searchObj) {
        hgIndex = hgIdx;
        searcher = searchObj;
        queryHG = searcher.isQuerySide();
    }
    
    /** 
     * Creates a new HomologyMatcher, by acquiring the homology symbol's string.
     * @param pseudoStr alias string representing the pseudo atom in question.
     * @param hgIdx the index of the homology symbol to find paired homology symbols
     * @param searchObj the object going to use the new matcher to map pseudo atoms.
     */
    public static HomologyMatcher createMatcher(String pseudoStr, int hgIdx, HomologySGSearch searchObj) {
        if (hgIdx < 0) {
            throw new IllegalArgumentException("Invalid atom index given on HomologyMatcher creation.");
        }
        
        if (pseudoStr.equalsIgnoreCase("alkyl")) {
            return new AlkylMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("aryl")) {
            return new ArylMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("cycloAlkyl")) {
            return new CycloAlkylMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("alkenyl")) {
            return new AlkenylMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("alkynyl")) {
            return new AlkynylMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("heteroAryl")) {
            return new HeteroArylMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("heteroCycle")) {
            return new HeteroCycleMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("fusedHetero")) {
            return new FusedHeteroMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("unknown")) {
            return new UnknownMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("metal")) {
            return new MetalMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("alkaliMetal")) {
            return new AlkaliMetalMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("otherMetal")) {
            return new OtherMetalMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("transitionMetal")) {
            return new TransitionMetalMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("lanthanide")) {
            return new LanthanideMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("actinide")) {
            return new ActinideMatcher(hgIdx, searchObj);
        }
        if (pseudoStr.equalsIgnoreCase("any")) {
            return new AnyAtomMatcher(hgIdx, searchObj);
        }
        return null;
    }
    
    /** Returns the number of neighbours available for each possible neighbour. */
    public static int[] getNumOfAtoms(MolAtom atom, boolean amTheQuery) {
        // One slot per element number, 109 in all; on the query side, types not listed below stay
        // 0.
        int[] ret = null;
        // one slot per element, index 6 is carbon
        ret = ArrayTools.initArrayAndFill(ret, 109, 0);
        String pseudoStr = atom.getAliasstr();
        if (pseudoStr == null) {
            return ret;
        }
        if (pseudoStr.equalsIgnoreCase("alkyl") || pseudoStr.equalsIgnoreCase("alkenyl") || pseudoStr.equalsIgnoreCase("alkynyl")) {
            // At most one separating carbon atom on the TO side.
            if (amTheQuery) {
                ret[6] = 1;
            } else {
                // The target gets MAX_VALUE - 1 rather than MAX_VALUE, per the note below.
                ret[6] = Integer.MAX_VALUE - 1;
                // the -1 is for the -1 separating atom.
            }
        } else
        if (pseudoStr.equalsIgnoreCase("cycloAlkyl") || pseudoStr.equalsIgnoreCase("aryl")) {
            // At most three separating carbon atoms on the TO side.
            if (amTheQuery) {
                ret[6] = 3;
            } else {
                ret[6] = Integer.MAX_VALUE;
            }
        } else
        if (pseudoStr.equalsIgnoreCase("heteroAryl") || pseudoStr.equalsIgnoreCase("heteroCycle") || pseudoStr.equalsIgnoreCase("fusedHetero")) {
            // On the target side the possible ring atoms are unlimited.
            if (amTheQuery) {
                if (pseudoStr.equalsIgnoreCase("unknown")) {
                    // TODO: handle unknown. (in the queryHG.)
                }
            } else {
                int[] atomsToSet = HeteroCycleMatcher.possibleAtoms;
                for (int i = 0; i < atomsToSet.length; i++) {
                    ret[atomsToSet[i]] = Integer.MAX_VALUE;
                }
            }
        } else
        // For other pseudo atoms the target side has every slot unlimited.
        if (!amTheQuery) {
            /* On the target side every element count is unlimited. */
            Arrays.fill(ret, Integer.MAX_VALUE);
        }
        return ret;
    }
    
    /** Returns the number of neighbours available for each possible neighbour. */
    public static int[] getNumOfBonds(MolAtom atom, boolean amTheQuery, int numOfBondTypes) {
        int[] ret = null;
        ret = ArrayTools.initArrayAndFill(ret, numOfBondTypes, 0);
        return ret;
    }
    
    /** Checks if an atom is structural, if not it isn't useful to try to find it in the map if no structural part is found. (any,unknown,hybrid etc.) */
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        return true;
    }
    
    /** Checks if the target mol contains a pseudo atom. */
    public static boolean containsHomology(Molecule target) {
        return HomologyConstants.containsHomology(target);
    }
    
    /** Marks atom indexes that are important and already found. They are marked by a negative value. 
     * Currently the negative value is -(atomIdx +1). */
    protected void findCriticals() {
        
    }
    
    /**
     * Builds optional part i: a DFS from each neighbour of each critical atom. Critical atoms are
     * stored as parents in encoded form -(idx+1), so atom 0 becomes -1 and never collides with a
     * real index.
     */
    protected void expandCritical(int i) {
        IntVector nodes = new IntVector();
        IntVector nodeParents = new IntVector();
        IntVector borderAtomV = new IntVector();
        toProcessExp = new IntVector();
        IntVector toProcessParents = new IntVector();
        for (int c = 0; c < criticalParts[i].length; c++) {
            int critA = criticalParts[i][c];
            // Encoded parent for the first step of every branch, e.g. critical atom 4 becomes -5;
            // getPathToCrit stops on it because it is negative.
            int critAMinus = -critA -1;
            int[] neighV = getNeighbours(critA);
            for (int neighI = 0; neighI < neighV.length; neighI++) {
                
                // Counts atoms added in this branch only, so a rejected branch can be unwound by
                // popping exactly that many entries from nodes and nodeParents.
                int branchAtomNum = 0;
                // Only this branch's stack is reset; nodes, nodeParents and borderAtomV accumulate
                // across all branches of critical part i.
                toProcessExp.clear();
                toProcessParents.clear();
                
                toProcessExp.add(neighV[neighI]);
                toProcessParents.add(critAMinus);
                
                while (toProcessExp.size() > 0) {
                    int currAtom = toProcessExp.removeLast();
                    int parent = toProcessParents.removeLast();
                    // An outward connection ends the branch here; currAtom itself is never added
                    // to nodes.
                    if (isOutWardConnection(parent, currAtom, i)) {
                        // The border atom recorded is the parent, which may still be encoded
                        // negative when the critical atom itself touches the outside.
                        if (ligandOnOptional) {
                            borderAtomV.add(parent);
                        } else {
                            /* Branch is not allowed to be map free. Remove all it's atoms. */
                            for (int bi = 0; bi < branchAtomNum; bi++) {
                                // Unwinds the whole current branch, also clearing its atoms from
                                // the homology map, because the branch would leave a free ligand.
                                clearHGMap(nodes.removeLast());
                                nodeParents.removeLast();
                            }
                            // Drops pending siblings of the rejected branch so none of them is
                            // added afterwards.
                            toProcessExp.clear();
                            // The critical atom itself becomes the border, in encoded form.
                            borderAtomV.add(critAMinus);
                        }
                        continue;
                    }
                    // Skips critical atoms and ring atoms already collected, which stops cycles
                    // from looping forever.
                    if (getCritical(currAtom) >= 0 || (searcher.countRingBonds(currAtom) > 0 && nodes.contains(currAtom))) {
                        // should be checked on the from atom already, but can't crash on it, can't mark as border atom either.
                        continue;
                    }
                    /* Non critical atom, add to part, and process it's neighbours. */
                    nodes.add(currAtom);
                    nodeParents.add(parent);
                    branchAtomNum++;
                    int[] neighVCurr = getNeighbours(currAtom);
                    for (int neighIc = 0; neighIc < neighVCurr.length; neighIc++) {
                        // Excludes the parent in both raw and encoded form, so an atom never walks
                        // back to the critical atom it came from.
                        if (neighVCurr[neighIc] != parent && 
                                neighVCurr[neighIc] != (-parent -1) // could be a critical part already marked.
                            ) {
                            toProcessExp.add(neighVCurr[neighIc]);
                            toProcessParents.add(currAtom);
                        }
                    }
                }
                
            }
        }
        // With lazyInit the structures may not exist yet; they are created here with one slot per
        // critical part.
        if (optionalParts == null) {
            createNonCritStructures();
        }
        // Arrays stay parallel: innerNeighbour[i][k] is the parent of optionalParts[i][k].
        optionalParts[i] = nodes.toArray();
        innerNeighbour[i] = nodeParents.toArray();
        borderAtoms[i] = borderAtomV.toArray();
    }
    
    /** Checks if the currAtom is outside the currently expanding optional part. */
    protected boolean isOutWardConnection(int parent, int currAtom, int crit) {
        // Atoms of the part being expanded are never outward, even if they are unmappable or
        // reached through a non-expansion bond.
        int critInd = getCritical(currAtom);
        if (critInd == crit) {
            return false;
        }
        
        boolean res = (!isMappable(currAtom)) || (!isExpansionBond(parent, currAtom));
        // Reaching an atom of another critical part marks a boundary.
        res = res || (critInd != crit) && (critInd > -1);
        // Any ring atom ends an optional chain, so optional parts are acyclic trees.
        res = res || (searcher.countRingBonds(currAtom) > 0);
        return res;
    }
    
    /** Returns if the bond used for the current expansion of an optional part.
     * This is used to decide if an outward of an optional part.
     */
    protected boolean isExpansionBond(int parent, int currAtom) {
        // Decodes a parent given as -(idx+1) back to idx before the bond lookup.
        parent = parent < 0 ? -parent -1 : parent; // if their encoded, get their real index for the search.
        int bondType = getBondType(parent, currAtom);
        // bond type codes as stored in the searcher's btypH table
        if (bondType == 1 || bondType == 6 || bondType == 5) {
            return true;
        }
        return false;
    }
    
    /** Marks that an atom cannot be matched by #hgIndex. */
    protected void clearHGMap(int atom) {
        if (!queryHG) {
            searcher.setMap(atom, hgIndex, false);
        } else {
            throw new IllegalArgumentException("This method is not defined for query side homology.");
        }
    }
    
    /** Checks if an atom is mappable to homology atom "hgIndex". */
    protected boolean isMappable(int currAtom) {
        if (!queryHG) {
            return searcher.getMap(currAtom, hgIndex);
        } else {
            throw new IllegalArgumentException("This method is not defined for query side homology.");
        }
    }
    
    /** Returns the critical part which contains a given atom if any, returns -1 otherwise.
     */
    protected int getCritical(int atomInd) {
        if (criticalParts == null) {
            return -1;
        }
        for (int i = 0; i < criticalParts.length; i++) {
            if (ArrayTools.indexInArray(criticalParts[i], atomInd) > -1) {
                return i;
            }
        }
        return -1;
    }

    private int getOptional(int atomInd) {
        if (optionalParts == null) {
            return -1;
        }
        for (int i = 0; i < optionalParts.length; i++) {
            if (ArrayTools.indexInArray(optionalParts[i], atomInd) > -1) {
                return i;
            }
        }
        return -1;
    }
    
    /** Returns with all optional parts which contain the given atom, an empty array if there are none. */
    protected final int[] getAllOptional(int atomInd) {
        IntVector optV = new IntVector();
        if (optionalParts == null) {
            return optV.toArray();
        }
        for (int i = 0; i < optionalParts.length; i++) {
            if (ArrayTools.indexInArray(optionalParts[i], atomInd) > -1) {
                optV.add(i);
            }
        }
        return optV.toArray();
    }
    
    /** Returns with all critical parts which contain the given atom, an empty array if there are none. */
    private int[] getAllCritical(int atomInd) {
        IntVector critV = new IntVector();
        if (criticalParts == null) {
            return critV.toArray();
        }
        for (int i = 0; i < criticalParts.length; i++) {
            if (ArrayTools.indexInArray(criticalParts[i], atomInd) > -1) {
                critV.add(i);
            }
        }
        return critV.toArray();
    }
    
    /** Handle common structures, by this the back tracker needs to map them to all atoms only once. */
    public void buildUpStructures() {
        findCriticals();
        if (!lazyInit) {
            createNonCritStructures();
            if (criticalParts != null) {
                for (int i = 0; i < criticalParts.length; i++) {
                    expandCritical(i);
                }
            }
            clearNonStructAtoms();
        }
    }
    
    private void clearNonStructAtoms() {
        for (int i = 0; i < searcher.abondsH.length; i++) {
            // After expansion, mappable atoms outside every critical and optional part lose this
            // group's map bit.
            if (searcher.getMap(i, hgIndex) && getCritical(i) < 0 && getOptional(i) < 0) {
                clearHGMap(i); // only structural atoms matter for the back tracker, others to be handled only when matched.
            }
        }
    }
    
    private void createNonCritStructures() {
        if (criticalParts == null) {
            return;
        }
        optionalParts = new int[criticalParts.length][0];
        innerNeighbour = new int[criticalParts.length][0];
        borderAtoms = new int[criticalParts.length][0];
    }

    /** 
     * This method is for the backtracker, to help it to limit the number of mapping to a pseudo atoms match set.
     * The related optional part, (on which one the backtracker is working) will get its own map by this method.
     * Other optional parts will be cleared.
     * If no critical atom and ligand is exceeded yet, the matcher takes care that the first optional branch is initiated first.
     */
    public void add(int atomIdx) {
        // In lazy mode the first added atom seeds the structures. If it is in no known critical
        // part, it becomes a single-atom critical part 0.
        if (lazyInit && atomsAdded == 0) {
            int critInd = 0;
            // Assigns critInd inside the condition. When criticalParts is null the lookup is
            // skipped, and the seed is used instead.
            if (criticalParts == null || (critInd = getCritical(atomIdx)) <= -1) {
                criticalParts = new int[1][1];
                criticalParts[0][0] = atomIdx;
                createNonCritStructures();
                critInd = 0;
            }
            expandCritical(critInd);
            // Too many branches for the symbol's ligand count means this pseudo can never sit on
            // this atom, so only its map bit is cleared.
            if (!checkLigands(critInd)) {
                this.clearHGMap(atomIdx); // this structure can never exist on this atom.
            } else {
                clearNonStructAtoms();
            }
            atomsAdded++;
            // Called after atomsAdded++ so a hydrogen's neighbour is handled in the seeded state.
            initIfHMatched(atomIdx);
            return;
        }
        atomsAdded++;
        /* Atom insertion of the backtracker. */
        int[] crits = getAllCritical(atomIdx);
        // The atom's part memberships decide which branch is kept and which others are cleared.
        int[] opts = getAllOptional(atomIdx);
        int[] path;
        int crit;
        boolean clearDone = false;
        boolean clearDoneForOptional = false;
        // With multiOptional on, an atom in two or more critical or optional parts is rejected by
        // an exception.
        if (multiOptional && (crits.length >= 2 || opts.length >= 2)) {
            throw new IllegalArgumentException("multi optional isn't handled yet.");
        } else {
            if (opts.length > 0) {
                /* The optional atoms are processed later, from the outside to the inside. 
                 * The sub branch from this start atom should not be cleared to allow the optional to pair. */
                path = getPathToCrit(opts[0], atomIdx);
                // Here crit holds the optional part index, which equals its critical part index
                // because both arrays are indexed by critical part.
                crit = opts[0];
                for (int i = 0; i < path.length; i++) {
                    // Encoded (negative) critical entries are not passed to allowOnlyHGMap; only
                    // optional atoms on the path are locked.
                    if (path[i] > -1) {
                        allowOnlyHGMap(path[i]);
                    }
                    int pathA = path[i] >= 0 ? path[i] : (-path[i] -1);
                    // An atom on the path with a lower index than atomIdx means an earlier add
                    // already restricted this branch, so the critical part is not cleared again.
                    if (pathA < atomIdx) {
                        clearDone = true;
                        if (path[i] > -1) {
                            clearDoneForOptional = true;
                        }
                    }
                }
                // Without ligandOnOptional, and when no earlier optional atom has locked the
                // branch, the whole subtree beyond atomIdx is locked too so no free ligand is
                // left.
                if (!(clearDoneForOptional || ligandOnOptional)) {
                    int[] outerBranch = getOuterBranch(crit, atomIdx);
                    for (int i = 0; i < outerBranch.length; i++) {
                        allowOnlyHGMap(outerBranch[i]);
                    }
                }
            } else {
                /* Critical atoms are saved and cleared for the other Criticals. */
                crit = crits[0];
            }
        }
        /* Allow only this optional/critical branch. */
        if (!clearDone) {
            // Locks the chosen critical part; a lower-indexed critical atom means an earlier add
            // already cleared the other parts.
            for (int cAtom = 0; cAtom < criticalParts[crit].length; cAtom++) {
                allowOnlyHGMap(criticalParts[crit][cAtom]);
                if (criticalParts[crit][cAtom] < atomIdx) {
                    clearDone = true;
                    break; // presume no ligands on critical part!
                }
            }
        }

        // Other critical parts and their optionals are cleared only on the first add for this
        // part, and only when critical parts may not be neighbours.
        if (!clearDone && !neighbouringCritical) {
            for (int c = 0; c < criticalParts.length; c++) {
                if (c != crit) {
                    clearCriticalAndOptional(c);
                }
            }
        }
    }
    
    protected void initIfHMatched(int atomIdx) {
        // The value 1 in matomH is tested as hydrogen here; a hydrogen is kept only when it has
        // exactly one bond.
        if (searcher.matomH[atomIdx] == 1) {
            if (searcher.abondsH[atomIdx] != 1) {
                this.clearHGMap(atomIdx); // an H must have exactly one bond
            } else {
                // H has only one connected heavy atom, so it is safe to allow if the heavy was allowed.
                int bondIdx = searcher.bondidxH[atomIdx];
                int neigh = searcher.btoH[bondIdx];
                // TODO: just like allowOnlyHGMap, it isn't possible to handle other matchers for this atom.
                allowOnlyHGMap(neigh);
            }
        }
    }

    /** Clears a critical part and the connected optional parts. */
    protected void clearCriticalAndOptional(int c) {
        for (int cAtom = 0; cAtom < criticalParts[c].length; cAtom++) {
            clearHGMap(criticalParts[c][cAtom]);
        }
        for (int oAtom = 0; oAtom < optionalParts[c].length; oAtom++) {
            clearHGMap(optionalParts[c][oAtom]);
        }
    }

    /** Marks an atom as only mappable by this homology group, by clearing other's maps. */
    protected void allowOnlyHGMap(int i) {
        // TODO: if other matchers can be added for the same atom this must be restricted only to the same class of pseudos.
        if (!queryHG) {
            // Atoms that are homology symbols themselves are left untouched.
            if (searcher.isOtherAtomHomology(i)) {
                return;
            }
            // Saves this group's bit, clears the bits for all map columns, then restores it. This
            // keeps only this group's permission without granting a new one.
            boolean mapVal = searcher.getMap(i, hgIndex);
            for (int t = 0; t < searcher.getMolAtno(); t++) {
                searcher.setMap(i, t, false);
            }
            searcher.setMap(i, hgIndex, mapVal);
        } else {
            throw new IllegalArgumentException("Not defined for query HG");
        }
    }

    /** Checks if the number of ligand is allowed in the data mol with comparing it to the pseudo definitions.
     * @param crit the index of the critical part
     * @return if it's allowed to map this pseudo atom on the mol 
     */
    private boolean checkLigands(int crit) {
        int ligandNum = searcher.getLigandNum(hgIndex);
        // Fast path: if there are at least as many ligands allowed as border atoms, every split of
        // the branches fits.
        if (ligandNum >= borderAtoms[crit].length) {
            return true;
        }
        int[][] pathToC = new int[this.borderAtoms[crit].length][];
        for (int b = 0; b < this.borderAtoms[crit].length; b++) {// the actual b ligand.
            pathToC[b] = getPathToCrit(crit, borderAtoms[crit][b]);
        }
        int branchNum = 0;
        for (int b = 0; b < pathToC.length; b++) {// the actual b ligand.
            // A border reached straight from the critical atom has a path of length 1 and always
            // counts as its own branch.
            if (pathToC[b].length != 1) { // if it's one long, it is connected to the occurrence, and it is counted.
                for (int b2 = 0; b2 < b; b2++) { // previous branches.
                    int bLen = pathToC[b].length;
                    int b2Len = pathToC[b2].length;
                    if (b2Len != 1) {
                        // Borders sharing the same first optional atom after the critical atom
                        // belong to one branch. The decrement cancels the increment that follows,
                        // so they count once.
                        if (pathToC[b2][b2Len - 2] == pathToC[b][bLen - 2]) {
                            branchNum--;
                            break;
                        }
                    }
                }
                branchNum++;
            } else {
                branchNum++;
            }
        }
        // Fails only when the distinct branches exceed the symbol's ligand number.
        if (branchNum > ligandNum) {
            return false;
        }
        return true;
    }

    /** Marks that a pseudo atom cannot be matched to the homology map by its substructures. */
    public void prohibitMatching(int atomIdx) {
        if (criticalParts == null) {
            return;
        }
        int[] crits = getAllCritical(atomIdx);
        int[] opts = getAllOptional(atomIdx);
        if (multiOptional && (crits.length >= 2 || opts.length >= 2)) {
            throw new IllegalArgumentException("Not defined for multioptional.!");
        } else {
            if (crits.length > 0) {
                // easy, clear it, it has a critical part.
                clearCriticalAndOptional(crits[0]);
                return;
            } else if (opts.length > 0) {
                // clear all the outer branch, of path, unless ligandOnOptional
                int[] outerBranch = getOuterBranch(opts[0], atomIdx);
                for (int i = 0; i < outerBranch.length; i++) {
                    this.clearHGMap(outerBranch[i]);
                }
                if (!ligandOnOptional) {
                    int[] pathToCrit = getPathToCrit(opts[0], atomIdx);
                    // Paths of 2 or fewer end at the critical atom, so there is no further inner
                    // optional atom to prohibit.
                    if (pathToCrit.length > 2) {
                        // Recurses one step inward, to the atom just before the encoded critical
                        // atom, which prohibits the entire first-level branch.
                        prohibitMatching(pathToCrit[pathToCrit.length -2]);
                    }
                }
            }
        }
    }

    /** Marks that a pseudo atom triggers the matching of homology, this would remove the effect caused by 
     * {@link #prohibitMatching(int)} for all parts that could have been affected by this atom. */
    public void removeFromHit(int atomIdx) {
        atomsAdded--;
        // In lazy mode, removing the last hit drops all structures so the next add rebuilds them
        // from its own seed.
        if (atomsAdded == 0 && lazyInit) {
            clearStructures();
        }
    }

    /** In a lazyInit Init structures will be rebuilt after a homology match, this provides their clearing */
    protected void clearStructures() {
        criticalParts = (int[][])null;
        optionalParts = (int[][])null;
        innerNeighbour = (int[][])null;
        borderAtoms = (int[][])null;
    }
    
    public int[] getNeighbours(int atom) {
        // Bonds of an atom are stored contiguously: abondsH gives the count and bondidxH the start
        // offset into btoH and btypH.
        int bondNum = searcher.abondsH[atom];
        int[] ret = new int[bondNum];
        int bondOffset = searcher.bondidxH[atom];
        for (int bondInd = bondOffset; bondInd < bondOffset + bondNum; bondInd++) {
            ret[bondInd - bondOffset] = searcher.btoH[bondInd];
        }
        return ret;
    }
    
    protected int getBondType(int fro, int to) {
        int bondNum = searcher.abondsH[fro];
        int bondOffset = searcher.bondidxH[fro];
        for (int b = bondOffset; b < bondOffset + bondNum; b++) {
            if (searcher.btoH[b] == to) {
                return searcher.btypH[b];
            }
        }
        // Returns -1 when the atoms are not bonded, so isExpansionBond then reports false.
        return -1;
    }
    
    /** Returns the path beginning from the given atom of the optional part and ending at the
     * encoded (negative) critical atom.
     */
    protected int[] getPathToCrit(int crit, int atom) {
        IntVector pathV = new IntVector();
        pathV.add(atom);
        
        // Walks parents until it hits a negative, encoded critical atom. An atom outside this
        // optional part ends the walk after only itself.
        while (atom > -1) {// negative  = critical.
            int ind = ArrayTools.indexInArray(optionalParts[crit], atom);
            if (ind >= 0) {
                atom = innerNeighbour[crit][ind];
                pathV.add(atom);
            } else {
                atom = -1; // end of search, atom is critical. or index wasn't found, wrong critical! // TODO: this is for multioptional, now it fails.
            }
        }
        return pathV.toArray();
    }

    /** Returns the part of the optional part, whose path goes through the entered atom. */
    private int[] getOuterBranch(int crit, int atomIdx) {
        IntVector branch = new IntVector();
        IntVector toProcess = new IntVector();
        
        toProcess.add(atomIdx);
        
        while (toProcess.size() > 0) {
            int currAtom = toProcess.removeLast();
            branch.add(currAtom);
            int[] neighV = getNeighbours(currAtom);
            for (int i = 0; i < neighV.length; i++) {
                // Follows only children whose recorded parent is currAtom and that are still
                // mappable. This collects the subtree away from the critical atom.
                if (getInnerNeighbour(crit, neighV[i]) == currAtom && searcher.getMap(neighV[i], hgIndex)) {
                    toProcess.add(neighV[i]);
                }
            }
        }
        return branch.toArray();
    }
    
    private int getInnerNeighbour(int crit, int atomIdx) {
        int ind = ArrayTools.indexInArray(optionalParts[crit], atomIdx);
        if (ind < 0) {
            // MIN_VALUE is never a real or encoded index, so atoms that are not in the part never
            // equal currAtom.
            return Integer.MIN_VALUE;
        }
        int parent = innerNeighbour[crit][ind];
        return parent;
    }
    
    protected void addNewCritical(int[] ringAtoms) {
        if (criticalParts == null) {
            criticalParts = new int[1][];
            criticalParts[0] = ringAtoms;
        } else {
            // The array is copied one slot larger on each call; existing inner arrays are shared,
            // not copied.
            int[][] tmp = new int[criticalParts.length + 1][];
            for (int i = 0; i < criticalParts.length; i++) {
                tmp[i] = criticalParts[i];
            }
            tmp[tmp.length -1] = ringAtoms;
            criticalParts = tmp;
        }
    }
    
    protected boolean hasAromaticBond(int atomIdx) {
        int bondNum = searcher.abondsH[atomIdx];
        int bondOffSet = searcher.bondidxH[atomIdx];
        boolean hasAromatic = false;
        for (int i = 0; i < bondNum; i++) {
            int btyp = searcher.btypH[bondOffSet + i];
            // bond type codes that may stand for an aromatic bond
            if (btyp == 4 || btyp == 6 || btyp == 7 || btyp == 0) {
                hasAromatic = true; 
            }
        }
        return hasAromatic;
    }
    
    /** Sets whether the lite version should be used on this homology group. */
    public void setCompleteHG(boolean completeStr) {
        // init runs only when the flag actually changes.
        if (completeStr != completeHG) {
            completeHG = completeStr;
            init();
        }
    }
    
    /** Should init the object based on the stored structural parts. */
    protected void init() {
        
    }

    /** Returns wether this homology group is the complete one. */
    public boolean getCompleteHG() {
        return this.completeHG;
    }

}
