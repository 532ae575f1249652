package beldetia.sss.search;

import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ArrayTools;
import beldetia.util.MolHandler;
import beldetia.util.RingClassifier;

/**
 * Holds per-atom property arrays for one structure. The matching methods read query values through
 * sub and target values from this instance.
 */
public class StructureSearch extends Search {

    int matom[];
    /**
     * Row-major map of qryAtoms rows by strAtoms columns. Cell q * strAtoms + t tells whether
     * query atom q can still map to target atom t.
     */
    protected boolean map[];
    private boolean[][] mapStack;
    MolAtom[] atoms;
    /**
     * An entry of -1 means the atom has no MolAtom in atoms. Readers check for this before
     * indexing.
     */
    int[] atomIdxInAtomsArray;
    /** valid length of the atomIdxInAtomsArray array */
    int atomIdxInAtomsArrayLength = -1;
    /**
     * The list of atom a is stored at lst[lstidx[a]] up to lst[lstidx[a] + lstcnt[a] - 1].
     */
    private int lst[];
    private int lstcnt[];
    private int lstidx[];
    int hcount[];
    int[] connection; //heavy atom connection count
    private int connectionLength = -1;
    int[] explConnection; //explicit connection count
    private int explConnectionLength = -1;
    int[] valence; //total connection count
    private int valenceLength = -1;
    int[] hydrogen; //attached H count
    private int hydrogenLength = -1;
    private int[] hydrogenGreaterRelation; //either '=' or '>'
    int[] implH; //implicit H count
    private int implHLength = -1;
    int[] aromatic;
    private int aromaticLength = -1;
    int[] ringCount;
    private int ringCountLength = -1;

    int[] smallestRingSize;
    private int smallestRingSizeLength = -1;
    private int[] substCount;
    private int substCountLength = -1;
    int[] ringBondCount;
    private int ringBondCountLength = -1;

    private boolean hasUnSaturatedFlag = false; //if the query's query properties include "u"

    //lone pair counts of the atoms
    private int[] lPCount;
    //this is set true if at least one atom of the query has lone pair specification
    private boolean hasLP;

    protected int strAtoms = 0;
    int qryAtoms = 0;

    protected StructureSearch sub;

    /**
     * Query rows below depth are already mapped. Filtering touches only rows from depth onward.
     */
    int depth;
    protected Molecule molecule;

    public SimpleNode[] smartsAtomTrees = null;

    InitializationIndicator targetInit = new InitializationIndicator();
    // 0: automatic choice, 1: low memory mode, 2: normal mode
    private int lowMemMode = 0;
    /**
     * 1 is low memory mode and 2 is normal mode. When lowMemMode is 0, initMapStack chooses
     * between them.
     */
    private int currLowMemMode = 2;

    RingClassifier targetRingClassifier = null;


    protected void initHomology(){
    }

//************************* FILTERING *****************************************

    /**
     * Clears map atoms which can not match to tAtom during the search.
     * @param qAtom query atom index.
     * @param tAtom target atom index.
     */
    protected void clearRowColumn(int qAtom, int tAtom) {
        // Save the cell where row and column cross, because clearing both would also erase it; it
        // is restored at the end.
        boolean interSect = getMap(qAtom, tAtom);
        // The map is row-major with one row of strAtoms cells per query atom. Example: strAtoms 5
        // and qAtom 2 clear cells 10 to 14.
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
        // Rows below depth belong to query atoms that are already mapped and are left unchanged.
        for (int i = depth; i < qryAtoms; i++) {
            setMap(i,tAtom, false);
        }
    }


    private void initMapStack() {
        int stackSize = qryAtoms;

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
        // The stack only grows; existing levels are copied so their arrays can be reused by
        // initArray.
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
        // Level l has rows only for the qryAtoms - l query atoms not yet mapped at that depth.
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
                                sub.lst[sub.lstidx[queryAtom] + l] != matom[targetAtom]; m++){ }
                    if (m != lstcnt[targetAtom]) {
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
                    for (l = 0; l < sub.lstcnt[queryAtom] &&
                                sub.lst[sub.lstidx[queryAtom] + l] !=
                                matom[targetAtom]; l++){ }
                    if (l == sub.lstcnt[queryAtom]) {
                        return false;
                    }
                    break;
                // Falls through on purpose: after rejecting carbon, a heteroatom follows the same
                // hydrogen rules as any atom.
                case 113: // heteroatom: carbon does not match
                    if (matom[targetAtom] == 6) {
                        return false;
                    }
                case 112: // any atom
                    if (matom[targetAtom] != 1) {
                        return true; //not hydrogen
                    }
                    // A plain hydrogen target matches only if the query atom can match hydrogen.
                    // Other hydrogen targets are rejected unless the query is in Daylight format
                    // or its SMARTS names hydrogen.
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
                    // Option 0 lets an R atom match any target, and 1 only R atom targets. Any
                    // other value matches any target.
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
                    for (l = 0; l < sub.lstcnt[queryAtom]; l++) {
                        if (sub.lst[sub.lstidx[queryAtom] + l] ==
                            matom[targetAtom]) {
                            return false;
                        }
                    }
                    // A hydrogen target needs an explicit allowance even when hydrogen is not on
                    // the list.
                    if (isPlainH(targetAtom) && !sub.canMatchToH(queryAtom, true)) {
                        return false;
                    }
                    break;
                default:
                    if (sub.matom[queryAtom] != matom[targetAtom]) {
                        return false;
                    }
            }
        }
        return true;
    }

    /**
     * Runs on the query's instance, so matom, lst and lstidx here describe query atoms.
     */
    private final boolean canMatchToH(int queryAtom, boolean toPlainH) {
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
            // A not list from a Daylight-format query falls through to the any-atom rule.
            if(!MolHandler.isDaylightFormat(molecule.getInputFormat())){
                return true;
            }
        }
        case 112:
            // Without a hydrogen reference in the SMARTS, a match happens only for a non-plain
            // hydrogen when the target is in Daylight format.
            if (!hasHReferenceInSMARTS(queryAtom) &&
                (toPlainH || !MolHandler.isDaylightFormat(getTarget().
                                                          getInputFormat()))) {
                return false;
            }
            return true;
        case 117: {
            // special pseudo atom lists which can contain hydrogen
            int qPseudoIdx = getSpecialPseudoIndex(queryAtom);
            return qPseudoIdx == 0 || qPseudoIdx == 1 || qPseudoIdx == 21
                    || qPseudoIdx == 19 || qPseudoIdx == 23;
        }
        default:
            return false;
        }
    }

    private boolean hasHReferenceInSMARTS(int queryAtom) {
        // Without SMARTS trees, or when the target was not prepared with all hydrogens, no
        // hydrogen reference is reported.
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
            // Codes above 109 are the special query codes, such as lists, R atoms and pseudo
            // atoms, and never satisfy a special pseudo query.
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
                // Falls through: if the target is not hydrogen, astatine is excluded and the
                // halogen column test after the switch decides.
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
                // Indices below 19 name a periodic table column that the target element must be
                // in.
                default:{
                    // periodic table column
                    if(qPseudoIdx < 19 && qPseudoIdx == PeriodicSystem.
                                         getColumn(targetAtomType)){
                        return true;
                    }
                    return false;
                }
            }
            if (PeriodicSystem.getColumn(targetAtomType) == 17) {
                return true;
            } else {
                return false;
            }
        }
        String tAlias = atoms[tmi].getAliasstr().toUpperCase();
        int tPseudoIdx = getSpecialPseudoIndex(tAlias);
        // Two pseudo atoms match only when they share the same special index. Ordinary aliases,
        // with index -1, must be equal ignoring case, since both were upper-cased.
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
        int aroQ = 0;
        int aroT = 0;

        if (sub.aromaticLength > 0) {
            aroQ = sub.aromatic[queryAtom];
        }
        if (aromaticLength > 0) {
            aroT = aromatic[targetAtom];
        }
        if (searchOptions.isExactQueryAtomMatching()) {
            // In exact mode the flag bits 5 and 6 (mask 0x60) must agree. They are then masked off
            // for the remaining test.
            int aroQQ = (aroQ >> 5);
            int aroQT = (aroT >> 5);
            if (aroQQ != aroQT) {
                return false;
            }
        }
        aroQ = aroQ & ~0x60;
        aroT = aroT & ~0x60;
        // A query value of 0 matches any target, and a target value of 3 matches any query.
        // Otherwise the values must be equal.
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
        // In exact mode each property array missing on one side reads as -1, so a property set on
        // only one side rejects the match.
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
            // Differing valence arrays are rechecked on the atoms themselves, with a missing atom
            // counting as valence 1.
            if (valQ != valT) {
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
                // A lone pair count of 0 on either side is replaced by the count stored in that
                // side's molecule before comparing.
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
                        // Target atoms outside the atoms array count as having no implicit
                        // hydrogens.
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
                            // The value packs a range as 1000000 + 1000 * max + allowed H count;
                            // the target matches with between max - allowed and max substituents.
                            // Example: 1002001 gives value 2001, max 2 and allowed 1, so a target
                            // with 1 or 2 substituents matches.
                            final int value = sub.substCount[queryAtom] -
                                              1000000;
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
                        // Values of 1000 or more ask for an exact count without the "or more"
                        // rule. Example: 1004 matches exactly 4 ring bonds, while 4 matches 4 or
                        // more.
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
                if (sub.hasUnSaturatedFlag && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                    MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                    int uQ = atom.getQPropAsInt("u");
                    // Only the value 1 is checked: the target must then have a double, triple or
                    // aromatic bond.
                    if (uQ == 1) {
                        if (!isUnsaturatedAtom(targetAtom)) {
                            return false;
                        }
                    }
                }
                if (sub.smartsAtomTrees != null &&
                    (sub.atomIdxInAtomsArray[queryAtom] != -1 &&
                     sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]] !=
                     null)) {
                    final SimpleNode node = sub.smartsAtomTrees[sub.
                            atomIdxInAtomsArray[queryAtom]];
                    // The SMARTS tree result is final, so the lone pair check below is skipped for
                    // such atoms.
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
        // Indices at or beyond the valid length give null even if the array itself is longer.
        if (atom < atomIdxInAtomsArrayLength) {
            int atomsIdx = atomIdxInAtomsArray[atom];
            if (atomsIdx != -1) {
                return atoms[atomsIdx];
            }
        }
        return null;
    }

    private final boolean isUnsaturatedAtom(int targetAtom) {
        // Atoms outside the atoms array are treated as saturated.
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
}
