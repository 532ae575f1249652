/*
 * Matches polymer bracket groups (sgroups) of a query molecule against a target molecule during
 * substructure search. The static areMatching compares two sgroups by type, subtype, connectivity,
 * flipping and ladder content. Otherwise the order is: setSearchOptions, then setQuery and
 * setTarget, then transform for each side. transform polymerizes the molecule in place, then
 * removes star atoms and, unless end groups are matched, end-group branches. Along the way it
 * records border atoms, crossed brackets, head/tail sides, ring neighbours and phase-shift flags,
 * plus index maps between the numbering before and after removal. compareCrossings, checkHit and
 * restoreHitIndexes then read these arrays, translating search indices through the comparator
 * given to setComparator.
 */
package beldetia.sss.search.bracket;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.BracketComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.ArrayTools;
import beldetia.util.BondClassifier;
import beldetia.util.IntVector;

public class PolymerMatcher {


    
    private static final int[] SRUinRecent = {6, 15, 7};    
    /**
     * Clones taken in setQuery/setTarget before any transform; getConnectedBorderAtom compares
     * bonds against them and restoreHitIndexes sizes and maps results with them.
     */
    Molecule origQuery = null;
    Molecule origTarget = null;
    /**
     * The very objects passed to setQuery/setTarget; transform edits them in place, adding bonds
     * and removing atoms.
     */
    Molecule query = null;
    Molecule target = null;
    SearchOptions sOpts = null;
    /**
     * Ascending list giving, for each atom index after star/end-group removal, that atom's index
     * in the polymerized molecule before removal.
     */
    int[] tr2OrQ = null; //transformed to original
    int[] tr2OrT = null;
    /**
     * Inverse of tr2OrQ, indexed by pre-removal index; removed atoms hold -1.
     */
    int[] or2TrQ = null;
    int[] or2TrT = null;
    /**
     * Per pre-removal atom index, the sgroups the atom's bond to its external neighbour crosses;
     * null for atoms that are not border atoms.
     */
    int[][] crossBrackQ = null;
    int[][] crossBrackT = null;    
    /**
     * Per sgroup, the pre-removal indices of atoms whose first-listed sgroup is this one and that
     * have an external neighbour.
     */
    private IntVector[] borderAtomsQ = null; //[sgroup index]
    private IntVector[] borderAtomsT = null; //without poly.atoms
    /**
     * Per sgroup, either empty or parallel to the matching borderAtoms vector, so position k tags
     * border atom k as head (0) or tail (1).
     */
    private IntVector[] headTailBorderQ = null; //[sgr_ind] <- 0 : head atom, 1: tail atom
    private IntVector[] headTailBorderT = null;
    /**
     * Per pre-removal atom index, the sgroup index list from BracketComparator.initSgroupData
     * limited to the relevant polymer types; element 0 is used everywhere as the atom's own
     * sgroup.
     */
    int[][] qSgInd = null;
    int[][] tSgInd = null;
    /**
     * Per pre-removal atom index, whether hasAtomEndgroup found an end group beyond this border
     * atom.
     */
    boolean[] hasEndgrQ = null;
    boolean[] hasJunctionQ = null;
    boolean[] hasEndgrT = null;
    boolean[] hasJunctionT = null;
    /**
     * Lazily allocated per-sgroup cache, filled by hasPhaseShiftBinding and reset to null by
     * unInitialize.
     */
    int[] phShiftableQ = null; //-1: undefined, 0 false, 1 true
    int[] phShiftableT = null;
    /**
     * Set for a query sgroup whose crossing bonds meet at one inner atom or at two bonded inner
     * atoms; compareCrossings uses it to reject phase-shifted target matches.
     */
    boolean[] isNeighBorderAtQ = null; //[sgr_ind]
    /**
     * Per pre-removal atom index, the ring-bonded neighbours of ring atoms in two-border-atom
     * sgroups, captured before the bond closing that sgroup is added.
     */
    int[][] ringNeighBefQ = null;
    int[][] ringNeighBefT = null;    
    BondClassifier bClassQ = null;
    BondClassifier bClassT = null;
    /**
     * Converts between search-order indices and transformed atom indices; checkHit and its helpers
     * need it set through setComparator first.
     */
    private BracketComparator bComp = null;
    /**
     * Kept after transform so restoreHitIndexes can map back to the unpolymerized numbering with
     * getMap.
     */
    private PolymerizationUtil puQ = null;
    private PolymerizationUtil puT = null;

    /**
     * Every criterion is ANDed into one result. A query subtype or connectivity of 0 acts as a
     * wildcard except in perfect search, and flipping is compared only when the query connectivity
     * is set or the search is perfect. For example, query connectivity 0 in a non-perfect search
     * passes both the connectivity and flipping checks whatever the target holds.
     */
    public static boolean areMatching(Sgroup qSg, Sgroup tSg, MolSearchOptions sOpts) {
        boolean matching;
        boolean isPerfectSearch = sOpts.isPerfectSearchType();

        matching = compareTypes(qSg, tSg, isPerfectSearch);

        //subtype
        matching &= (qSg.getSubType() == 0 && !isPerfectSearch)
                || qSg.getSubType() == tSg.getSubType();

        //query's connectivity
        matching &= (qSg.getConnectivity() == 0 && !isPerfectSearch)
                || qSg.getConnectivity() == tSg.getConnectivity();

        //copoly order type
        matching &= (qSg.getConnectivity() == 0 && !isPerfectSearch)
                || PolymerUtil.getFlipping(qSg) == PolymerUtil.getFlipping(tSg);

        // if the 'tSg' is not inside a parent polymer sgroup
        if (sOpts.isCopolymerMatching()){
            // With copolymer matching on, a target group nested in a polymer parent only matches a
            // query group that is nested in one too.
            matching &= !isParentPolymer(tSg) || isParentPolymer(qSg);
        }
        matching &= compareSRUs(qSg, tSg);

        return matching;
    }

    /**
     * Equal types always match; the one extra case widens query type 11 as stated below.
     */
    private static boolean compareTypes(Sgroup qSg, Sgroup tSg, boolean isPerfectSearch) {
        int qType = qSg.getType();
        int tType = tSg.getType();
        boolean matching = qType == tType;

        //query type 11 also matches target types 2 and 3
        if (qType == 11){
            matching |= tType == 2 || tType == 3;
        }
        return matching;
    }

    private static boolean compareSRUs(Sgroup qSg, Sgroup tSg) {
        if (qSg instanceof RepeatingUnitSgroup && tSg instanceof RepeatingUnitSgroup){
            RepeatingUnitSgroup qRSg = (RepeatingUnitSgroup) qSg;
            RepeatingUnitSgroup tRSg = (RepeatingUnitSgroup) tSg;
            //if connectivity type of query is unspecified (0) we dont set this query and target as non-matching
            //anyway we cannot decide if target is e.g. copolymer or ladder polymer... (tRSg contains)
            return qRSg.getConnectivity() == 0 || qRSg.containsLadderTypePolymer() == tRSg.containsLadderTypePolymer();

        } else {
            // Pairs that are not both repeating units are never rejected here.
            return true;
        }
        
    }

    /**
     * It performs the polymerization in the query or the target, e.g. filters out the STARS,
     * removes the end group atoms etc.
     * @param transformQuery true to transform the query, false to transform the target
     */
    public void transform(boolean transformQuery){
        // sOpts must already be set, because removeStarAtoms reads the end-group option.
        Molecule mol = transformQuery ? query : target;
        PolymerizationUtil pu = transformQuery ? puQ : puT;
        // A fresh utility is used on every call, and the field is replaced only after star removal
        // has finished.
        pu = new PolymerizationUtil();
        pu.polymerize(mol);
        removeStarAtoms(transformQuery);
        if (transformQuery){
            puQ = pu;
        } else {
            puT = pu;
        }
    }

    /**
     * All indices recorded here refer to the polymerized molecule before any atom is removed;
     * removal happens only in the last loop, so every collected index is still valid while the
     * data is gathered.
     */
    private void removeStarAtoms(boolean isQuery) {

        Molecule mol = isQuery ? query : target;

        IntVector types = new IntVector();
        PolymerUtil.getRelevantTypes(types);
        int[][] sgInd = null;
        // sgInd[i] lists the relevant sgroups containing atom i, or is null/empty when there are
        // none.
        sgInd = BracketComparator.initSgroupData(mol, sgInd, types);
        int[][] crossBrack = null;
        crossBrack = new int[mol.getAtomCount()][];

        boolean[] hasEndGr = null;
        hasEndGr = ArrayTools.initBooleanArrayAndFill(hasEndGr, mol.getAtomCount(), false); //[atomsInSearch]


        IntVector endGroups2remove = new IntVector();
        IntVector starAtoms = new IntVector();
        int starAtNo = MolAtom.numOf("*");
        // One vector per sgroup, indexed the same way as mol.getSgroup.
        IntVector[] borderAtoms = initIntVectForSgroups(mol); //length: sgroupCount
        IntVector[] headTailBorder = initIntVectForSgroups(mol); //length: sgroupCount
        // Only atoms that sit in a relevant sgroup and have a bond leaving their bracket are
        // processed; all other atoms keep null/false entries.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int extAInd = getExternalNeigh(mol, i, sgInd);
            //if not external, or not in any sgroup
            if (extAInd == -1 || sgInd[i] == null || sgInd[i].length == 0){
                continue;
            }

            // With end-group matching off, the whole branch reached through the external neighbour
            // is scheduled for removal.
            hasEndGr[i] = hasAtomEndgroup(mol, i, extAInd, sgInd);
            if (hasEndGr[i] && !sOpts.isEndgroupMatching()){
                addEndGrIndexes(endGroups2remove, mol, extAInd, i, sgInd);
            } 
            // Star neighbours are never end groups, because hasAtomEndgroup returns false for
            // them, so every star just outside a bracket is collected here whatever the options.
            if (!hasEndGr[i] && mol.getAtom(extAInd).getAtno() == starAtNo){
                starAtoms.add(extAInd);
            }

            // Called only to fill the phShiftable cache (and isNeighBorderAtQ) for this atom's
            // sgroup; the boolean result is not used. This also allocates the arrays that
            // setPhShiftable in bindPhaseShift writes to.
            isPhaseShiftable(isQuery, sgInd[i][0]);
            storeBorderAtomData(mol, i, extAInd, sgInd, crossBrack, headTailBorder, borderAtoms);
        } //i cycle

        //endgroup ertek miatt nem mindegy, hogy peldaul ladderszerkezet-e vagy sem
        bindPhaseShift(mol, borderAtoms, isQuery);

        // tr2Or is built by inserting at the front while walking downward, so it ends up
        // ascending.
        IntVector tr2Or = new IntVector();
        int[] or2Tr = new int[mol.getAtomCount()];

        //start from the end
        for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            // Walking from the highest index down means removing atom i only shifts atoms above i,
            // which were already visited. This keeps the indices in starAtoms and endGroups2remove
            // valid.
            if (starAtoms.contains(i) || endGroups2remove.contains(i)){
                mol.removeNode(mol.getAtom(i));
                or2Tr[i] = -1;
            } else {
                tr2Or.add(0, i);
            }
        }
        // Renumbers kept atoms consecutively. With 5 atoms where 1 and 3 are removed, or2Tr
        // becomes [0,-1,1,-1,2] and tr2Or is [0,2,4].
        int k = 0;
        for (int i = 0; i < or2Tr.length; i++){
            if (or2Tr[i] != -1){
                or2Tr[i] = k++;
            }
        }
        // Results go to the query or target fields, overwriting any earlier transform of that
        // side.
        if (isQuery){
            crossBrackQ = crossBrack;
            hasEndgrQ = hasEndGr;
            tr2OrQ = tr2Or.toArray();
            or2TrQ = or2Tr;
            qSgInd = sgInd;
            borderAtomsQ = borderAtoms;
            headTailBorderQ = headTailBorder;
        } else {
            crossBrackT = crossBrack;
            hasEndgrT = hasEndGr;
            tr2OrT = tr2Or.toArray();
            or2TrT = or2Tr;
            tSgInd = sgInd;
            borderAtomsT = borderAtoms;
            headTailBorderT = headTailBorder;
        }
    }

    /**
     * Atom i is filed under its first sgroup. crossBrack[i] takes i's sgroup list up to, but not
     * including, the external neighbour's first sgroup. For example, sgInd[i]={3,1,0} and
     * sgInd[ext]={1,0} give {3}; if ext is in no sgroup the whole list {3,1,0} is kept.
     */
    private void storeBorderAtomData(Molecule mol, int i, int extAInd,
            int[][] sgInd, int[][] crossBrack, IntVector[] headTailBorder, IntVector[] borderAtoms) {

        if (sgInd[i] == null || sgInd[i].length == 0){
            return;
        }
        
        int currSgInd = sgInd[i][0];
        borderAtoms[currSgInd].add(i);

        //ha a meselt atom mar nem a legbelso zarojelben van, akkor az inner atomot nem soroljuk bele
        int firstOuterBracket = sgInd[extAInd] != null && sgInd[extAInd].length > 0
                ? sgInd[extAInd][0] : -1;
        IntVector crossedBr = new IntVector();
        for (int b = 0; b < sgInd[i].length; b++){
            if (sgInd[i][b] == firstOuterBracket){
                break;
            }            
            crossedBr.add(sgInd[i][b]);
        }
        crossBrack[i] = crossedBr.toArray();


        Sgroup sg = mol.getSgroup(currSgInd);
        // Head/tail tags are kept only for repeating units with a set connectivity, so
        // headTailBorder stays empty for other sgroups.
        if (sg.getConnectivity() != 0
                && sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            MolBond[] headBonds = rsg.getHeadCrossingBonds();
            MolBond[] tailBonds = rsg.getTailCrossingBonds();

            if (headBonds == null || tailBonds == null){
                return;
            }

            MolAtom borderA = mol.getAtom(i);
            MolAtom outerA = mol.getAtom(extAInd);
            MolBond crossingB = (MolBond) borderA.getEdgeTo(outerA);

            //0: head, 1: tail
            if (crossingB == headBonds[0] || crossingB == headBonds[1]){
                headTailBorder[currSgInd].add(0);
            } else {
                headTailBorder[currSgInd].add(1);
            }

        }

    }


    /**
     * Sgroups with 4 border atoms are marked non-shiftable. For sgroups with 2, ring neighbours
     * are saved first and then the two border atoms are joined by a new bond, so the repeat unit
     * is closed into a ring in the transformed molecule.
     */
    private void bindPhaseShift(Molecule mol, IntVector[] borderAtoms, boolean isQuery) {

        for (int i = 0; i < borderAtoms.length; i++){
            int atNum = borderAtoms[i].size();
            // Together with the check below, only sgroups with exactly 2 or 4 border atoms are
            // handled; all other counts are skipped.
            if (atNum == 0 || atNum != 2 && atNum != 4){
                continue;
            }
            if (borderAtoms[i].size() > 2){
                setPhShiftable(isQuery, i, 0);
            } else {

                //  only ring atoms are saved [atomNo, atomNo]
                storeRingBondInfo(mol, i, isQuery);

                int atom1Ind = borderAtoms[i].get(0);
                int atom2Ind = borderAtoms[i].get(1);
                MolAtom atom1 = mol.getAtom(atom1Ind);
                MolAtom atom2 = mol.getAtom(atom2Ind);
                // No bond is added when one atom carries both crossing bonds or the two atoms are
                // already bonded.
                if (!(atom1.isBoundTo(atom2) || atom1 == atom2)){
                    MolBond cyclBond = new MolBond(atom1, atom2);
                    mol.add(cyclBond);
                }
            }
        }
    }

    /**
     * neighInd is allocated once per side at the current atom count and shared by every sgroup, so
     * entries from earlier sgroups are kept. When the field is null the ring classification is
     * made on the molecule as it is now, which includes bonds already added for sgroups handled
     * earlier in bindPhaseShift.
     */
    private void storeRingBondInfo(Molecule mol, int sgInd, boolean isQuery){

        int[][] neighInd = isQuery ? ringNeighBefQ : ringNeighBefT;
        int atNum = mol.getAtomCount();
        if (neighInd == null){
            neighInd = new int[atNum][];
        }

        //prepare fast check for ring atoms & bonds
        BondClassifier bClass = isQuery ? bClassQ : bClassT;
        if (bClass == null){
            bClass = new BondClassifier();
            bClass.classify(mol);
        }
        MoleculeGraph sgroupGr = mol.getSgroup(sgInd).getSgroupGraph();
        for (int i = 0; i < sgroupGr.getAtomCount(); i++){

            MolAtom atom = sgroupGr.getAtom(i);
            int atomMolInd = mol.indexOf(atom);
            // Only ring atoms get an entry; every other atom stays null, and checkPhaseShift reads
            // null as no ring bond.
            if (bClass.isRingAtom(atomMolInd)){
                IntVector ringNeighV = new IntVector(); //ring neighbor atoms
                // Scans every atom of the molecule to find partners joined to this atom by a ring
                // bond.
                for (int j = 0; j < mol.getAtomCount(); j++){
                    if (bClass.isRingBond(atomMolInd, j)){
                        ringNeighV.add(j);
                    }
                }
                neighInd[atomMolInd] = ringNeighV.toArray();
            }
        }
            
        if (isQuery){
            ringNeighBefQ = neighInd;
        } else {
            ringNeighBefT = neighInd;
        }        
    }

    /**
     * Every slot holds an empty vector, so callers can add without null checks.
     */
    private IntVector[] initIntVectForSgroups(Molecule mol) {
        IntVector[] borderAtoms = new IntVector[mol.getSgroupCount()]; //length: sgroupCount
        for (int i = 0; i < borderAtoms.length; i++){
            borderAtoms[i] = new IntVector();
        }
        return borderAtoms;
    }




    /**
     * Depth-first walk from extAInd that never steps back to the atom it came from. The contains
     * check stops revisits in rings and keeps each index once, and the walk follows every bond,
     * not only those inside brackets.
     */
    private void addEndGrIndexes(IntVector endGroups, Molecule mol, int extAInd, int parentInd, int[][] sgInd) {

        endGroups.add(extAInd);
        MolAtom extAtom = mol.getAtom(extAInd);
        MolAtom parentAtom = mol.getAtom(parentInd);


        for (int i = 0; i < extAtom.getBondCount(); i++){
            MolAtom other = extAtom.getBond(i).getOtherAtom(extAtom);
            if (other != parentAtom){
                int otherInd = mol.indexOf(other);

                //multiply added atoms should be avoided
                if (!endGroups.contains(otherInd)){
                    addEndGrIndexes(endGroups, mol, otherInd, extAInd, sgInd);
                }
            }
        }
    }

    //star atoms are not endgroups here (see the calling method)
    private boolean hasAtomEndgroup(Molecule mol, int i, int extAInd, int[][] sgInd){
        // True only when the atom's own sgroup has no polymer parent and the external neighbour is
        // not a star atom.
        if (sgInd[i] != null && sgInd[i].length > 0){
            Sgroup atomsSg = mol.getSgroup(sgInd[i][0]);
            if (!isParentPolymer(atomsSg)){
                //the star atom is not an endgroup
                return mol.getAtom(extAInd).getAtno() != MolAtom.numOf("*");
            }
        }
        return false;
    }

    /**
     * Returns the first external neighbor of the atom, or -1 if it has none
     * or is not member of any sgroup.
     */
    private int getExternalNeigh(Molecule mol, int i, int[][] sgInd) {

        MolAtom atom = mol.getAtom(i);
        int[] sgV = sgInd[i];

        //if the atom is not member of any sgroup
        if (sgV == null || sgV.length == 0){
            return -1;
        }

        mol.getSgroup(0);
        // Returns the first neighbour, in bond order, that is either in no sgroup, or whose first
        // sgroup differs while its sgroup list is no longer than this atom's. For example,
        // sgV={2,0} with neighbour {0} is external, but a neighbour {5,2,0} is nested deeper and
        // is skipped.
        for (int b = 0; b < atom.getBondCount(); b++){
            MolAtom other = atom.getBond(b).getOtherAtom(atom);
            int otherInd = mol.indexOf(other);
            int[] sgVOther = sgInd[otherInd];

            if (sgVOther == null || sgVOther.length == 0){
               return otherInd;
            }
            //external bond (if connected atom's bracket set is  smaller than the
            // query atom's set, the query atom is exocyclic)
            if (sgV[0] != sgVOther[0] && sgV.length >= sgVOther.length){
                return otherInd;
            }
        }

        return -1;

    }

    /**
     * Each exit writes 0 or 1 into the cache, so after one call the sgroup is never left at -1.
     */
    private boolean hasPhaseShiftBinding(boolean isQuery, int sgroupInd){


        int[] phShiftable = isQuery ? phShiftableQ : phShiftableT;
        Molecule mol = isQuery ? query : target;
        // When the cache is missing, the field arrays for this side are allocated filled with -1;
        // isNeighBorderAtQ is allocated only on the query side.
        if (phShiftable == null){
            phShiftable = ArrayTools.initArrayAndFill(phShiftable, mol.getSgroupCount(), -1);
            if (isQuery){
                phShiftableQ = ArrayTools.initArrayAndFill(phShiftableQ, mol.getSgroupCount(), -1);
                isNeighBorderAtQ = ArrayTools.initBooleanArrayAndFill(isNeighBorderAtQ,
                        mol.getSgroupCount(), false);
            } else {
                phShiftableT = ArrayTools.initArrayAndFill(phShiftableT, mol.getSgroupCount(), -1);
            }
        }        

        Sgroup lowestSg = mol.getSgroup(sgroupInd);
        if (!(lowestSg instanceof RepeatingUnitSgroup)){
            setPhShiftable(isQuery, sgroupInd, 0);
            return false;
        }
        RepeatingUnitSgroup rSg = (RepeatingUnitSgroup)lowestSg;
        MolBond[] crossingBonds = rSg.findCrossingBonds();
        MolAtom[] innerAtoms = new MolAtom[crossingBonds.length];
        int starAtNo = MolAtom.numOf("*");
        for (int i = 0; i < crossingBonds.length; i++){

            MolBond bond = crossingBonds[i];

            //if connecting atom is not star
            if (bond.getAtom1().getAtno() != starAtNo && bond.getAtom2().getAtno() != starAtNo){

                //if the query has no connection point
                if (sOpts.isEndgroupMatching() && sOpts.isPerfectSearchType()){
                    setPhShiftable(isQuery, sgroupInd, 0);
                    return false;
                }
            }
            

            // The inner atom is the end that is not a star; when neither end is a star, atom1 is
            // taken.
            innerAtoms[i] = bond.getAtom1().getAtno() == starAtNo ? bond.getAtom2() : bond.getAtom1();
        }

        //if it has two connecting atoms that are in direct connection
        for (int i = 0; i < innerAtoms.length; i++){
            for (int j = 0; j < i; j++){
                if (innerAtoms[i] == innerAtoms[j] || innerAtoms[i].isBoundTo(innerAtoms[j])){
                    if (isQuery){
                        isNeighBorderAtQ[sgroupInd] = true;
                    }
                    //not shiftable                    
                    setPhShiftable(isQuery, sgroupInd, 0);
                    return false;
                }
            }
        }
        
        //only connectivity type 2 is phase shiftable
        if (lowestSg.getConnectivity() != 2){            
            setPhShiftable(isQuery, sgroupInd, 0);
            return false;
        } else {
            setPhShiftable(isQuery, sgroupInd, 1);
            return true;
        }
    }

    /**
     * Computes the flag on a cache miss and reads the field again, since hasPhaseShiftBinding may
     * have just allocated it. Only a cached 1 gives true.
     */
    private boolean isPhaseShiftable(boolean isQuery, int sgroupInd) {

        int[] phShiftable = isQuery ? phShiftableQ : phShiftableT;
        Molecule mol = isQuery ? query : target;
        if (phShiftable == null || phShiftable[sgroupInd] == -1){
            hasPhaseShiftBinding(isQuery, sgroupInd);
            phShiftable = isQuery ? phShiftableQ : phShiftableT;
        }

        if (phShiftable[sgroupInd] != -1){
            return phShiftable[sgroupInd] == 1;
        }

        return false;
    }


    /**
     * Requires phShiftableQ or phShiftableT to be allocated already, which hasPhaseShiftBinding
     * does before writing.
     */
    private void setPhShiftable(boolean isQuery, int sgroupInd, int value){
        if (isQuery){
            phShiftableQ[sgroupInd] = value;
        } else {
            phShiftableT[sgroupInd] = value;
        }
    }

    /**
     * Looks only at the direct parent, not at higher ancestors.
     */
    private static boolean isParentPolymer(Sgroup sg){
        Sgroup parent = sg.getParentSgroup();
        if (parent != null && PolymerUtil.isPolymerSgroup(parent)){
            return true;
        }
        return false;

    }

    private int[] getMapping(Molecule mol) {

        int starAtNo = MolAtom.numOf("*");
        IntVector v = new IntVector();
        for (int i = 0; i < mol.getAtomCount(); i++){
            if (mol.getAtom(i).getAtno() != starAtNo){
                v.add(i);
            }
        }
        return v.toArray();
    }

    public void setSearchOptions(SearchOptions searchOptions) {
        sOpts = searchOptions;
    }

    /**
     * Clones before any transform so the original structure is kept, then clears this side's
     * caches so the next transform recomputes them.
     */
    public void setQuery(Molecule molecule) {
        this.query = molecule;
        this.origQuery = molecule.cloneMolecule();
        unInitialize(true);
    }

    public void setTarget(Molecule molecule) {
        this.target = molecule;
        this.origTarget = molecule.cloneMolecule();
        unInitialize(false);
    }

    /**
     * Resets cached data after setting a new query or target.
     */
    private void unInitialize(boolean isQuery){
        if (isQuery){
            ringNeighBefQ = null;
            bClassQ = null;
            phShiftableQ = null;
            isNeighBorderAtQ = null;
        } else {
            ringNeighBefT = null;
            bClassT = null;
            phShiftableT = null;
        }
    }


    /**
     * When hit of multiple matching is requested.
     * @param origHit
     */
    public int[] restoreHitIndexes(int[] origHit){
        // Rebuilds a hit in the unpolymerized numbering. origHit[i] is the transformed target
        // index matched to transformed query index i. Both are first lifted to pre-removal indices
        // and then passed through the PolymerizationUtil maps. For example, origHit={1},
        // tr2OrQ={0,2} and tr2OrT={0,3} give newHit[0]=3. Positions with no match keep the
        // sentinel starHit.
        int[] newHit = null;
        int starHit = -Integer.MAX_VALUE + 2;
        newHit = ArrayTools.initArrayAndFill(newHit, origQuery.getAtomCount(), starHit);
        for (int i = 0; i < origHit.length; i++){
            int newQInd = tr2OrQ[i];
            int newTInd = tr2OrT[origHit[i]];
            newHit[newQInd] = newTInd;
        }
        int[] nonPolymerizatedHit = null;
        nonPolymerizatedHit = ArrayTools.initArrayAndFill(nonPolymerizatedHit, puQ.getOrigAtomNum(),
                   starHit);

        
        int[] or2nonPolyQ = puQ.getMap(origQuery);
        int[] or2nonPolyT = puT.getMap(origTarget);
        
        for (int i = 0; i < newHit.length; i++){
            int nonPolQInd = or2nonPolyQ[i];
            //removed atoms are marked with -1 and have no place in the result
            if (nonPolQInd >= 0){
                int nonPolTInd = newHit[i] != starHit
                        ? or2nonPolyT[newHit[i]] : starHit;
                nonPolymerizatedHit[nonPolQInd] = nonPolTInd;
            }
        }
        return nonPolymerizatedHit;
    }


    /**
     * Takes transformed indices and converts them to pre-removal ones. If both atoms lie in
     * sgroups, the phase-shift rules below can decide early. Otherwise a query atom that is not a
     * border atom matches anything, a query border atom needs a target border atom, and the query
     * may not cross more brackets than the target. For example, query crossings {4} against target
     * {2,1} gives 1 <= 2, which is accepted.
     */
    public boolean compareCrossings(int qTrMol1, int tTrMol1){        
        int qOrMol = tr2OrQ[qTrMol1];
        int tOrMol = tr2OrT[tTrMol1];
        int[] qCrossedBr = crossBrackQ[qOrMol];
        int[] tCrossedBr = crossBrackT[tOrMol];
        
        int[] targetSgV = tSgInd[tOrMol];
        int[] querySgV = qSgInd[qOrMol];

        //if the candidate to add belongs to a polymer group
        if (targetSgV != null && targetSgV.length > 0 && querySgV != null && querySgV.length > 0){

            Sgroup qSg = query.getSgroup(querySgV[0]);
                       
            //endgroup binding issue
            if (isPhaseShiftable(false, targetSgV[0]) && isNeighBorderAtQ[querySgV[0]]){                
                return false;        
            }

            // Early accept needs all four conditions: a shiftable target group, a query group
            // outside any polymer parent, phase-shifted matching enabled, and a query group that
            // is shiftable or has connectivity 0.
            if ( isPhaseShiftable(false, targetSgV[0])
                && !isParentPolymer(qSg)  //copoly issue
                && sOpts.isPhaseShiftedMatching()
                && (isPhaseShiftable(true, querySgV[0]) || qSg.getConnectivity() == 0)){

                
                return true;
            }

        }

        if (qCrossedBr == null){ //if query atom is not in a bracket
            return true;
        } else if (tCrossedBr == null){ //...but target's atom
            return false;
        }

        //the query is nested deeper (the bracket depth)
        return qCrossedBr.length <= tCrossedBr.length;
    }

    public boolean compareEndGrExistence(int qTrMol1, int tTrMol1){
        return true;
    }

    /**
     * internalHit stores 1-based target search indices per query search index, and only the most
     * recently added pair (internalHitLength-1) is checked.
     */
    public boolean checkHit(int[] internalHit, int internalHitLength){        
        if (!checkLadderType(internalHit, internalHitLength)){
            return false;
        }
        if (!checkPhaseShift(internalHit, internalHitLength)){
           return false;
        }

        return true;
    }

    /**
     * Applies only to query sgroups with four tagged border atoms. When the last-added query atom
     * is one of them, its partner with the same head/tail tag is located. For example, tags
     * [0,1,0,1] with the third atom last added give the first atom as partner. If the partner is
     * already matched, both matched target atoms must be border atoms of the target sgroup and
     * carry equal tags.
     */
    private boolean checkLadderType(int[] internalHit, int internalHitLength) {
        int qIndex = internalHitLength - 1;
        int tIndex = internalHit[qIndex] - 1;

        int origQIndex = searchInd2OrigInd(qIndex, true);
        int origTIndex = searchInd2OrigInd(tIndex, false);

        //if added is outside polymer
        if (origQIndex == -1 || origTIndex == -1){
            return true;
        }
        if (qSgInd[origQIndex] == null || qSgInd[origQIndex].length == 0){
            return true;

        }

        int qSgIndex = qSgInd[origQIndex][0];

        //only sgroups with four head/tail border atoms are checked
        if (headTailBorderQ[qSgIndex].size() != 4){ 
            return true;
        }
        //a belso atomok is mar mindenkeppen be vannak barva
        int bordIndLastQ = borderAtomsQ[qSgIndex].indexOf(origQIndex);
        if (bordIndLastQ == -1){
            return true;
        }

        int headTail = headTailBorderQ[qSgIndex].get(bordIndLastQ);

        int bordIndOtherQ = -1;
        //find the other border atom on the same (head or tail) side
        for (int i = 0; i < headTailBorderQ[qSgIndex].size(); i++){
            if (i != bordIndLastQ && headTailBorderQ[qSgIndex].get(i) == headTail){
                bordIndOtherQ = i;
                break;
            }
        }
        int origQIndexOther = borderAtomsQ[qSgIndex].get(bordIndOtherQ);
        // The partner's search index; if it comes later in the search order it is not matched yet
        // and the check is deferred.
        int qIndexOther = bComp.getSearchIndOfAtom(or2TrQ[origQIndexOther], true);

        if (qIndexOther > qIndex){
            return true;
        }
        
           
        int tIndexOther = internalHit[qIndexOther] - 1;
        int origTIndexOther = searchInd2OrigInd(tIndexOther, false);

        // The target sgroup is taken from the target atom matched to the last query atom.
        int tSgIndex = tSgInd[origTIndex][0];
        int bordIndT = borderAtomsT[tSgIndex].indexOf(origTIndex);
        int bordIndTOther = borderAtomsT[tSgIndex].indexOf(origTIndexOther);


        //the matched target border atoms should be on the same side as well
        if (bordIndT != -1 && bordIndTOther != -1){
            return headTailBorderT[tSgIndex].get(bordIndT) == headTailBorderT[tSgIndex].get(bordIndTOther);
        } else {
            return false;

        }


    }

    /**
     * Goes from search index to transformed index through the comparator, then to pre-removal
     * index; -1 when the comparator reports no atom.
     */
    private int searchInd2OrigInd(int index, boolean isQuery) {

        int transfInd = isQuery ? bComp.getOrigQueryAtom(index) : bComp.getOrigTargetAtom(index);
        if (transfInd == -1){            
            return -1;
        }
        return isQuery ? tr2OrQ[transfInd] : tr2OrT[transfInd];
    }

    private boolean checkPhaseShift(int[] internalHit, int internalHitLength) {

        //check cyclizing bond
        if (!checkCyclizationBond(internalHit, internalHitLength)) {
            return false;
        }

        // With no ring data on the query side nothing is checked; if the query has ring data but
        // the target has none, the hit is rejected.
        if (ringNeighBefQ == null){ //no ring bond of query
            return true;
        }
        if (ringNeighBefT == null){ 
            return false;
        }

        int qIndex = internalHitLength - 1;
        int tIndex = internalHit[qIndex] - 1;

        int origQIndex = searchInd2OrigInd(qIndex, true);
        int origTIndex = searchInd2OrigInd(tIndex, false);

        if (origQIndex == -1 || origTIndex == -1){
            return true;
        }

        int[] qNeigh = ringNeighBefQ[origQIndex];
        int[] tNeigh = ringNeighBefT[origTIndex];

        //no ring bond connected
        if (qNeigh == null){
            return true;
        }
        if (tNeigh == null){
            return false;
        }
        // The target atom needs at least as many ring neighbours as the query atom. Each query
        // ring neighbour already matched must map into tNeigh; for example, qNeigh={5,7} with 5
        // matched to target 12 passes only if 12 is in tNeigh.
        if (tNeigh.length < qNeigh.length){
            return false;
        }

        for (int i = 0; i < qNeigh.length; i++){
            int qOrNeighInd = qNeigh[i];

            // only ring neighbors already added to the search are checked
            int qNeighInd = bComp.getSearchIndOfAtom(or2TrQ[qOrNeighInd], true);
            if (qNeighInd != -1 && qNeighInd < qIndex){
                int neighHitInd = internalHit[qNeighInd] - 1;
                int origNeighHitInd = searchInd2OrigInd(neighHitInd, false);
                if (origNeighHitInd != -1){
                    if (!ArrayTools.foundInArray(tNeigh, origNeighHitInd)){
                        return false; //the given ring neighbor is not mapped with the
                                      //corresponding query ring atom
                    }
                }

            }

        }

        return true;
    }

    //currently this method checks only the cyclization bond
    private boolean checkCyclizationBond(int[] internalHit, int internalHitLength) {
        // Looks at the last pair only. If the target atom is a border atom of a shiftable sgroup,
        // its closing-bond partner is found. If that partner already appears in the hit, the query
        // atoms matched to these two target atoms must be bonded, or else both must be query
        // border atoms of a non-shiftable sgroup.
        int sti = internalHit[internalHitLength - 1] - 1; //search mol ind -> target
        int oti = searchInd2OrigInd(sti, false);
        int oqi = searchInd2OrigInd(internalHitLength - 1, true);
        if (oti == -1 || oqi == -1){
            return true;
        }

        if (crossBrackT == null || crossBrackT[oti] == null || crossBrackT[oti].length == 0){
            return true;
        }
        if (tSgInd[oti] == null || tSgInd[oti].length == 0){
            return true;
        }
        
        int tSg = tSgInd[oti][0];
        if (!isPhaseShiftable(false, tSg)){
            return true;
        }
        int otni = getConnectedBorderAtom(oti, borderAtomsT[tSg], false);
        int stni = bComp.getSearchIndOfAtom(or2TrT[otni], false);
        int sqni = -1;

        // Linear search for the query search index whose target is stni; reaching
        // internalHitLength means the partner is unmatched, which is accepted.
        for (sqni = 0; sqni < internalHitLength; sqni++){
            if (internalHit[sqni] - 1 == stni){
                break;
            }
        }
        
        if (sqni == internalHitLength){
            return true;
        }
        
        int tqi = or2TrQ[oqi];
        int tqni = bComp.getOrigQueryAtom(sqni);
        if (tqni == -1){ //exoc atom is not in the search mol
            return true;
        }

        //query cyclization atoms should be connected
        int oqni = tr2OrQ[tqni];
        // A bond in the transformed query, for example one added by bindPhaseShift, satisfies the
        // cyclization requirement.
        if (query.getAtom(tqi).isBoundTo(query.getAtom(tqni))){
            return true;
        }

        int qSg = qSgInd[oqi][0];

        //if the query has two end-groups
        if (!isPhaseShiftable(true, qSg)){
            if (crossBrackQ[oqi] != null && crossBrackQ[oqni] != null &&
                    crossBrackQ[oqi].length > 0 && crossBrackQ[oqni].length > 0){
                return true;
            }           
        }


        return false;
    }

    /**
     * With two border atoms the result is simply the other one. Otherwise it is the first other
     * border atom bonded in the transformed molecule but not in the clone taken by
     * setQuery/setTarget. It returns -1 when no such atom exists.
     */
    private int getConnectedBorderAtom(int oi, IntVector borderAtoms, boolean isQuery){
        if (borderAtoms.size() == 2){
            return borderAtoms.get(0) == oi ? borderAtoms.get(1) : borderAtoms.get(0);
        }

        int[] or2Tr = isQuery ? or2TrQ : or2TrT;
        Molecule mol = isQuery ? query : target;
        Molecule origMol = isQuery ? origQuery : origTarget;
        int oni = -1;
        int ti = or2Tr[oi];
        for (int i = 0; i < borderAtoms.size(); i++){
            int coi = borderAtoms.get(i);
            if (coi == oi){
                continue;
            }
            int cti = or2Tr[coi];
            if (mol.getAtom(ti).isBoundTo(mol.getAtom(cti))
                    && !origMol.getAtom(oi).isBoundTo(origMol.getAtom(coi))){
                return coi;
            }
        }

        return -1;
    }

    public void setComparator(BracketComparator comp) {
        bComp = comp;
    }

    /**
     * Replaces any earlier options with fresh ones. Because end-group matching is off, transform
     * removes end-group branches.
     */
    public void setFingerprintOptions() {
        SearchOptions so = new SearchOptions();
        so.setPolymerMatching(true);
        so.setEndgroupMatching(false);
        so.setMonomerTransform(true);
        setSearchOptions(so);
    }
    



}
