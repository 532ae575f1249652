package beldetia.sss.search;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * The superclass of the structure search objects.
 */

public class StructureSearch extends Search {

    private int initMode = 1;
    private boolean initialized = false;
    private boolean queryPropertiesInitialized = false;
    private boolean chiralityInitialized = false;
    MolAtom[] atoms; // the atoms of the molecule, modified for searching
    int atomsLength = -1;

    int[] atomIdxInAtomsArray;

    protected StructureSearch sub;

    ArrayList hits = null;
    protected boolean isHitArrayNeeded = true;

    protected Molecule molecule;  // the molblock of the target, modified for searching

    private boolean isPerfectSearch = false;
    private boolean isFastSearch = true;

    InitializationIndicator targetInit = new InitializationIndicator();

    ArrayList molcomparators = new ArrayList();
    //filled up with the used molecule comparator(s)
    ArrayList usedMolComparators = null;
    //filled up with the molecule comparator(s) that are possibly usefull
    //during the search
    ArrayList maybeUsedMolComparators = new ArrayList();

    boolean areStandardMolComparatorsAdded = false;

    PolymerMatcher polymerSU = null;

//
//      Finding all matchings
//
    protected boolean undefinedRatomsExist=false;

    protected void initSearch() throws SearchException {

        // Once undefined R-atoms are found, the flag stays true on later calls. Every later search
        // is then forced into subgraph mode without full fragment matching.
        if(!undefinedRatomsExist) {
            undefinedRatomsExist = convertUndefinedRatoms(sub.getTarget());
        }

        if (undefinedRatomsExist) {
            searchOptions.setSubgraphSearch(true);
            searchOptions.setFullFragment(false);
        }
        
        if (searchOptions.isDirty())
        	unInitialize();

        // hits must already be non-null here, because it is only cleared, never created.
        hits.clear();

        isPerfectSearch = isPerfectSearchType();
        sub.isPerfectSearch = isPerfectSearch;

        // copy options of the user to the subsearch object
        sub.setSearchOptions(searchOptions);

        //Use Query stereo info to Target optionally
        sub.getSearchOptions().setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());

        // The query side is transformed before the target side, and its indicator is filled into
        // targetInit before initAtoms() runs on the target, so the target steps can see what the
        // query requires.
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

        // Standard comparators are created only once per search object. This runs after
        // transformPolymers(), so the bracket comparator can be linked to a polymer matcher
        // created there.
        if (!areStandardMolComparatorsAdded) {
            createMolComparators();
            areStandardMolComparatorsAdded = true;
        }
        if (searchOptions.hasChangesInUserComparators()) {
            initUserComparators();
        }

        if (!sub.initialized) {
            sub.initMolecule();
            // the "molecule" is the query molecule
            // (the method name is not precise)
            targetInit.fill(sub.targetInit);
            // This must run before setTargetForComparators(). It clears both comparator lists, and
            // the target pass reads maybeUsedMolComparators.
            setQueryForComparators();
        }
        if (!sub.queryPropertiesInitialized) {
            sub.initQueryProperties();
            sub.initAromatic();
            targetInit.fill(sub.targetInit);
        }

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
            initHybridization();
        }

        // The dirty flag is cleared only at the end. If an earlier step throws, the options stay
        // dirty, and the next call runs unInitialize() again.
        isFastSearch = true;
        searchOptions.setDirty(false);

        //==============================================================
        //               Homology matchers
        //==============================================================
        createHomologyMatchers();
    }
    
    /**
     * The polymer matcher is created only if polymer matching is on and at least one molecule has
     * a polymer S-group. It is reused across calls, and the current options are passed to it each
     * time.
     */
    private void transformPolymers(boolean transformQuery){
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

    protected void createHomologyMatchers() {
    }


    /**
     * When the query carries a non-enumerated molecule, hybridization is calculated on that
     * molecule, because checkSpHyb() reads the query values from it.
     */
    private void initHybridization() {
        molecule.calcHybridization();
        Object nonEnumObj;
        if((nonEnumObj = sub.molecule.getPropertyObject("nonEnumeratedMol"))!=null) {
            Molecule nonEnum = (Molecule) nonEnumObj;
            nonEnum.calcHybridization();

        }
        else
            sub.molecule.calcHybridization();

    } //private void initHybridization


    /**
     * A pair passes if either atom has a negative array index. It also passes if either
     * hybridization is 0. For example, target 2 and query 3 fail, while target 0 and query 3 pass.
     */
    private boolean checkSpHyb(int queryAtom, int targetAtom) {
        if(atomIdxInAtomsArray[targetAtom] >= 0 && sub.atomIdxInAtomsArray[queryAtom] >= 0) {
            int tHyb = molecule.getAtom(atomIdxInAtomsArray[targetAtom]).getHybridizationState();
            int qHyb = 0;
            Object nonEnumObj;
            if((nonEnumObj = sub.molecule.getPropertyObject("nonEnumeratedMol"))!=null) {
                Molecule nonEnum = (Molecule) nonEnumObj;
                int qInd = 0;
                // The non-enumerated molecule is indexed by original query positions, so a
                // rearranged index is mapped back first.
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
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = (MolComparator) maybeUsedMolComparators.get(i);
            mc.setTarget(molecule);
            // Comparators whose usefulness for the query depended on the target are promoted here
            // when isUsefulForTarget() returns 0. The second loop then sets the target on every
            // used comparator, including the newly promoted ones.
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

            // 0 means always used and 1 means decided per target. Any other value drops the
            // comparator for this query.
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


    /**
     * Comparators are deduplicated by class name. If two instances of the same class are added,
     * only the first one is kept.
     */
    private final void addToUsedMolComparators(MolComparator mc) {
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
        if (searchOptions.getAttachedDataMatch() != 0)
            addComparator(
                    new DataSgroupComparator(
                            searchOptions.getAttachedDataMatch(),
                            searchOptions.getAttachedDataPrefixes()));

        if (searchOptions.isMixSgroupMatching() || searchOptions.isPolymerMatching()) {
            BracketComparator bComp = new BracketComparator();
            addComparator(bComp);
            if (polymerSU != null) {
                polymerSU.setComparator(bComp);
            }
        }

        addComparator(new ReactingCenterComparator());
    } // createMolComparators


    protected void selectInitMode() {
        int queryMode = 0; // what is the minimum?
        int impHMatch = searchOptions.getImplicitHMatching();

        if (impHMatch == 0 ||
                impHMatch == 1) {
            // query
            int atomNo = 0;

            int atomCount = 0;
            int targetMode = 0;
            atomCount = sub.atomsLength;
            int i;
            // The loop stops at the first query atom that needs explicit H handling. Afterwards, i
            // < atomCount means such an atom was found.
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
                if (searchOptions.isFullFragment() &&
                        (searchOptions.getRadicalMatching() == 1 ||
                        searchOptions.getIsotopeMatching() == 1 ||
                        searchOptions.getChargeMatching() == 1)) {
                    queryMode = Math.max(queryMode, 2);
                } else {
                    queryMode = Math.max(queryMode, 1);
                }
            }
            if (queryMode == 0) { // still
                for (int j = 0; j < preMatchLength; j++) {
                    if (isHydrogen(preMatchQueryAtoms[j], sub.origQuery==null?sub.molecule:sub.origQuery)){
                        queryMode = Math.max(queryMode, 1);
                    }
                }
            }

            // target

            atomCount = atomsLength;
            // The target scan is skipped when the query has already forced mode 2, since the modes
            // can only rise.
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

            // An indicator asking for all hydrogens raises the target to mode 2, but the query
            // only to mode 1.
            if (targetInit.isAllHydrogensNeeded) {
                targetMode = Math.max(targetMode, 2);
                if (queryMode == 0) {
                    queryMode = Math.max(queryMode, 1);
                }
            }

            if (targetMode == 0) {
                for (int j = 0; j < preMatchLength; j++) {
                    if (isHydrogen(preMatchTargetAtoms[j], molecule)){
                        targetMode = Math.max(targetMode, 1);
                    }
                }
            }


            // The target is always initialized at least as fully as the query. For example,
            // queryMode 2 with targetMode 1 gives init mode 2.
            if (targetMode < queryMode) {
                targetMode = queryMode;
            }
            setInitMode(targetMode);
        } else if (impHMatch == 2) {
            setInitMode(1);
            queryMode = 1;
        }


        // The same indicator object is put back after the call. Only sub.setInitMode() sees
        // sub.targetInit as null.
        InitializationIndicator savedTargetInit = sub.targetInit;
        sub.targetInit = null;
        sub.setInitMode(queryMode);
        sub.targetInit = savedTargetInit;
    } // selectInitMode


    private boolean canContainH(int atomType, int index) {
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


    /**
     * A hydrogen counts as special if it is isolated, isotopic, charged or a radical, if it has
     * query bonds, if it is bonded to another hydrogen, or if it sits on an atom whose other bond
     * is a double bond with one of the two stereo values checked below.
     */
    private boolean isSpecialH(MolAtom atom, Molecule mol) {
        boolean isCTspecificH = false;
        if(atom.getBondCount()>0) {
            MolAtom ligand = (MolAtom)atom.getLigand(0);
            int ne = ligand.getEdgeCount();
            // Only a ligand with exactly two edges is checked, so the other bond can be picked
            // directly.
            if(ne == 2) {
                MolBond bond;
                if(ligand.getLigand(0) == atom) {
                    bond = ligand.getBond(1);
                } else {
                    bond = ligand.getBond(0);
                }
                if(bond.getType() == 2) {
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

    /**
     * Changing the mode discards earlier initialization. Setting the same mode keeps it.
     */
    protected final void setInitMode(int mode) {
        if (initMode != mode) {
            initMode  = mode;
            unInitialize();
        }
    } // setInitMode

    final int getInitMode() {
        return initMode;
    }
}
