package beldetia.sss.search;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ArrayTools;
import beldetia.util.RingClassifier;

import java.util.ArrayList;

/** 
 * Implementation of the structure search algorithm.
 */
public class StructureSearch extends Search {
   
    // matching table of the enhanced stereo labels, indexed by query label and target label
    static private final boolean[][] enhStereoMatching = new boolean[][]
     {
        {true, true, true, true},
        {false, true, false, false},
        {false, true, true, false},
        {false, true, true, true},
    };
            
    
    /**
     * Initialization mode of the molecule. If it is not 0, hydrogen neighbours are not
     * counted as heavy-atom connections when hydrogens are compared.
     */
    private int initMode = 1;

    /**
     * atom type array
     */
    int[] matom;
    /**
     * matom array's length, -1 if unspecified
     */
    protected int matomLength = -1;
    
    int[] isotope;
   
    /**
     * idx[k]-1 is the target atom matched to query atom k.
     */
    protected int[] idx;//path storage, indexes constitute the path
    int[] atomIdxInAtomsArray;//original index of atoms in structure arrays
    protected int[] idxAtomInMatomArray;//original index of atoms in Molecule
    
    int[] abonds; // how much bond from this atom
    
    /**
     * The bonds of atom a are bondidx[a] through bondidx[a]+abonds[a]-1 in bto and btyp.
     */
    int[] bondidx; // index of the atom's first bond in bto and btyp
    /** bond type for all bonds */
    int[] btyp;
    int[] bFrom;
    int[] bto;
    /** atomic charge array */
    int[] acharge;
    /** atomic radical array */
    private int[] radical;
    
    /** count of attached hydrogens array */
    int[] hcount;
    private int hydrogensLength = -1;
        
    /** atom stereo descriptor array */
    int[] atomStereo;
    private boolean hasAtomStereo;
    private int[] stereoGroupType;
    private int[] stereoGroupNumber;
    private int[] prevIndexInStereoGroup;
    
    /** atom parity array */
    int[] parity;
    // cached parities of the target atoms, -1: unknown
    private int[] gParity = null;
    
    /** The search object of the query. */
    protected StructureSearch sub;
    
    // depth shows the depth of DFS algorithm
    int depth;
        
    // only chirality comparison needs this
    // temporary storage for the chiral neighbours of an atom
    protected int[] chneib = new int[10];

    protected int ctiRecordsLength = 0;
    /**
     * Four ints per record (bond, atom, atom, type), sorted by bond for findCTIRecs.
     */
    protected int[] ctiRecords = null;

    
    private boolean[] isSymmetrical = null;
      
    private boolean[] multiValentV = null;
    
    // represent the original molecule where the search is executed
    protected Molecule molecule;
    
    private boolean isPerfectSearch = false;
    
    RingClassifier targetRingClassifier = null;
    
    /**
     * When null, every bond counts as topology 0.
     */
    int[] bondTopology = null;//optional
    
    /*
     * SMARTS bond trees of the bonds
     */
    public SimpleNode[] smartsBondTrees = null;
    
    boolean exactIsotopeFailed = false;
    
    ArrayList usedMolComparators = null;
    
    MolComparator[] userDefinedComparators = null;

    /**
     * exactIsotopeFailed is reset on each call. When set, it rejects the pair only after the
     * charge, radical, property and stereo checks, and it keeps its value after the call returns.
     */
    protected boolean compareAtoms(int i, int j) throws SearchException {
        exactIsotopeFailed = false;
        
        if (!compareAtomTypes(i, j)) {
            return false;
        }
        
        if(!compareAromaticity(i,j))
            return false;      
                    
        // Isotope mode 2 ignores isotopes. In modes other than 1, query isotope 0 matches any
        // target isotope. Example: query 0 against target 13 passes in mode 0 but fails in mode 1.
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
                
        // Charge mode 2 ignores charges. In modes other than 1, query charge 0 matches any target
        // charge.
        int co = searchOptions.getChargeMatching(); 
        if (co != 2 && sub.acharge[i] != acharge[j]) {
            if(!(co!=1 && 0==sub.acharge[i])){
                return false;
            }
        }
              
        // In radical mode 0, query radical 0 matches anything and query 2 also accepts target 6 or
        // 10. Mode 1 needs equal values, and any other mode ignores radicals.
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
            // parity has bit 0x40, the target is multivalent, or the stereo model is 1.
            if((0!=sub.atomStereo[i]) && ((sub.parity[i]&0x40)==0) && (0==atomStereo[j] && !multiValentV[j]) && searchOptions.getStereoModel() != 1)
                return false;
            
            if (searchOptions.getStereoSearchType() == 2){
                if (searchOptions.getStereoModel() != 1 && sub.hasEnoughBondsForStereo(i) && !multiValentV[j])
                    if (sub.atomStereo[i] != atomStereo[j])
                        return false;                  
            }
            
        }        
                    
        if(exactIsotopeFailed)
            return false;

        if (searchOptions.getCheckSpHyb()) {
            if (!checkSpHyb(i, j))
                return false;
        }

        // Library comparators run in list order and user comparators run from last to first. The
        // first failure stops the pair. userDefinedComparators must be set whenever the options
        // report user comparators.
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
        // Needs at least two bonds, and any triple bond disqualifies the atom. Example: one double
        // bond with two heavy ligands passes, and with no double bond three heavy ligands are
        // needed.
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
        if(!compareBondType(i,j))
            return false;
        
        // Cis/trans is compared only when both the query and target bonds have type 2.
        if(searchOptions.isStereoSearch() && 2 == sub.btyp[i]){
            if (2 == btyp[j] && !compareCT(i, j))
                return false;
        }
        
        // In exact mode a missing topology array counts as 0. A query SMARTS tree decides the
        // result directly, so the comparators below are not consulted for that bond.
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

                // -1 means the atom has no entry in the original arrays. Such a bond fails the
                // ring requirement and passes the chain one.
                int at1 = atomIdxInAtomsArray[bto[j]];
                int at2 = atomIdxInAtomsArray[bFrom[j]];

                // 1024: the target bond has to be a ring bond, 2048: it must not be one
                if(qTopology == 1024 && (at1==-1 || at2 ==-1 || !targetRingClassifier.isRingBond(at1, at2)))
                    return false;
                if(qTopology == 2048 && (at1!=-1 && at2 !=-1 && targetRingClassifier.isRingBond(at1, at2)))
                    return false;
            }
            
            // Check for smarts bond expressions
            if (sub.smartsBondTrees != null && sub.smartsBondTrees[i] != null) {
                // The SMARTS expression alone decides the result, and the comparators are skipped.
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
        // Under stereo model 1 a target bond marked symmetrical accepts a failed record
        // comparison.
        if(searchOptions.getStereoModel() == 1 && isSymmetrical != null){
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
        // Mode 2 turns off double-bond stereo matching.
        if(searchOptions.getDoubleBondStereoMatchingMode() == 2)
            return true;
        
        int ai = sub.findCTIRecs(a);
        int bi = findCTIRecs(b);
        
        // A query without records matches anything. In exact stereo mode, when both query ends
        // have enough bonds, the target must have no records either.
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
            // A query with records against a target without them matches only if one target end is
            // multivalent.
            if(ai != -1 && bi == -1){//target has no special double bond direction
                   return (multiValentV[bto[b]] || multiValentV[bFrom[b]]); // for example n1ccccc1F.CC1==CC==C(F2)N=C12 were the double bond is unspecified
            }
        }
                        
        // Both query and the target can have special double bond directions
        for (int i = ai; i < sub.ctiRecordsLength && sub.ctiRecords[i*4+0]==a; i++) {
            // Each query record of the bond needs some target record of the bond with a matching
            // type whose two atoms map to the query's atoms in either order. One unmatched record
            // rejects the bond.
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

        // Types 0 and 192 are both read as 448 (0x1c0), so they match each other. Example: query 0
        // becomes 448, whose 0xc0 bits give 192, so outside exact mode it matches any target.
        if(qtype==0 || qtype==192)
            qtype = 448;
        
        if(stype==0 || stype==192)
            stype = 448;
        
        if(searchOptions.isExactStereoMatching())

            return (qtype == stype);
        
        if (stype == -1) // false in the target 
            return true;
        
        if((qtype & 0xc0)==192) // query both unspecified
            return true;
        boolean sUnspec = ((stype & 0x100) > 0 || (stype & 0xc0) == 192);
        if ((qtype & 0x100) > 0 && sUnspec) // query and the target are unspecified
            return true;
        if ((qtype & 0x100) == 0 && sUnspec) // query specified and target unspecified
            return false;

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
        // Binary search over records of four ints (bond, atom, atom, type), which must be sorted
        // ascending by bond. It returns the first record of the bond. Example: bonds 2,5,5,7
        // searched for 5 give 1.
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
        
        // list counts query neighbours that are not hydrogen but can match hydrogen. They relax
        // both the connection and hydrogen limits.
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
        // With initMode not 0, neighbours of atom type 1 are not counted as connections. Example:
        // three bonds, one to H, give pn 2.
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
        // Perfect search needs equal heavy connections. Full-fragment search forbids extra target
        // connections.
        if (isPerfectSearch) {
            if (pn != nonHConnection) {
                return false;
            }
        }  else if (searchOptions.isFullFragment() && nonHConnection > pn) {
            return false;
        }
        
        if(pn - list > nonHConnection){
            return false;
        }
        
        int pHCount;
        
        // Explicit hydrogen entries are counted when present, and outside perfect search negative
        // entries are skipped. Otherwise the count is the query's atom-type-1 neighbours.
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
        
        
        // Perfect search with atom type 1..109 needs an exact hydrogen count. Otherwise the target
        // must have at least pHCount minus list.
        if (isPerfectSearch && sub.matom[i]>0 && sub.matom[i]<=109) {
            if (pHCount - list != nHCount) {
                return false;
            }
        } else if (pHCount - list > nHCount) {
            return false;
        }

        return true;
    }
    
    /**
     * prevInGroupMatchingType -1 accepts, 0 requires the same parity relation as the previous
     * group member, and 1 requires the opposite. Parities that cannot be evaluated yet are
     * accepted here.
     */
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
				// Outside AND/OR groups the parities must agree, and both atoms or neither must
				// count as absolute.
				return (this.sub.parity[i] == this.parity[j]) == this.equalParities(i,j)
					&& isQAtomABS == isTAtomABS;
            } catch (ParityCannotBeEvaluatedYetException e) {
                return true;
            }
        }
    }

    /**
     * Returns -1 when either atom has stereo value 1024 or its parity cannot be evaluated yet.
     * Otherwise it returns 0 or 1 depending on whether parity equality agrees with equalParities.
     */
    private final int getMatchingTypeForwardOrReverse(int i,int j) {
        int rv = -1;
        try {
            if(this.sub.atomStereo[i] == 1024 || this.atomStereo[j] == 1024 ) {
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
    
    /**
     * Labels index the 4x4 table, so they must stay within 0..3. Query label 0 matches any target
     * label. Example: query 3 against target 2 matches, query 2 against target 3 does not.
     */
    final boolean compareEnhLabels(final int i,final int j){
        int enhLabelI;        
    	if (this.sub.hasAtomStereo)
    		enhLabelI = this.sub.stereoGroupType[i];
    	else
    		enhLabelI = 0;
    	// a stereocenter outside any stereo group counts as absolute
    	if (0 == enhLabelI && 512 == this.sub.atomStereo[i])
    		enhLabelI = 1;
    	
        int enhLabelJ ;
        
        if (this.hasAtomStereo)
        	enhLabelJ = this.stereoGroupType[j];
        else
        	enhLabelJ = 0;
        if (0 == enhLabelJ && 512 == this.atomStereo[j])
            	enhLabelJ = 1;
        	
        return enhStereoMatching[enhLabelI][enhLabelJ];
    }
    

    
    // chirality comparison that also accepts bi-directional and multivalent target atoms
    protected boolean compareChiralities(int i, int j) {
        // Under stereo model 1, target parity is read lazily from the molecule and cached in
        // gParity. Parity 0 accepts the atom, and atoms without an original index keep the failed
        // result.
        boolean cc = compareChiralities0(i, j);
        
        if (!cc) {
            /* In the case of GLOBAL matching, we can modify cc according to knowledge
            on bidirectonal atoms.
            If cc is false, but the current db atom is BiDirectional then the match is true. */
                        
            if(searchOptions.getStereoModel() == 1){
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
            
            // A multivalent target atom accepts any failed chirality comparison.
            if(!cc){ // Check for multi valency
                if(multiValentV[j])
                    cc = true;
            }
        }
        return cc;
    }

    // Chirality comparison of a query and a target atom
    final boolean compareChiralities0(int i, int j) {    
        int prevInGroupMatchingType = -1;
        int q = sub.parity[i];
        int t = parity[j];
        int qs = sub.atomStereo[i];
        int ts = atomStereo[j];
        // Exact matching
        if (searchOptions.isExactStereoMatching()) {
            // Atoms whose idxAtomInMatomArray entry is listed skip chirality entirely.
            if(searchOptions.ignoreChiralityForAtoms!=null){
                if(searchOptions.ignoreChiralityForAtoms.contains(idxAtomInMatomArray[i]))
                    return true;
            }
            if (qs == 512) {
                // A query stereocenter's group type must equal the target's.
                if (this.sub.hasAtomStereo && (0 != this.sub.stereoGroupType[i] && !this.hasAtomStereo || this.sub.stereoGroupType[i] != this.stereoGroupType[j]))
                    return false;
                if (this.sub.hasAtomStereo && this.sub.prevIndexInStereoGroup[i] != -1) {
                    // idx holds target index plus one for each matched query atom. The query's
                    // previous group member is therefore already mapped, and its target must share
                    // j's group type and number.
                    int jGroupMember = this.idx[this.sub.prevIndexInStereoGroup[i]]-1;
                    if (this.hasAtomStereo && (this.stereoGroupType[jGroupMember] != this.stereoGroupType[j] || this.stereoGroupNumber[jGroupMember] != this.stereoGroupNumber[j]))
                            return false;
                    prevInGroupMatchingType = this.getMatchingTypeForwardOrReverse(this.sub.prevIndexInStereoGroup[i],jGroupMember);
                }
                // Reverse check: if j's previous group member is already matched at a depth below
                // the current one, its query atom must be in the same group as i.
                if (this.hasAtomStereo && this.prevIndexInStereoGroup[j] != -1) {
                    int iGroupMember = -1;
                    for (int k = 0; k < this.depth; k++) {
                        if (((this.idx[k]-1) == this.prevIndexInStereoGroup[j])) {
                            iGroupMember = k;
                            break;
                        }
                    }
                    if (this.sub.hasAtomStereo && ((-1 != iGroupMember) && (this.sub.stereoGroupType[iGroupMember] != this.sub.stereoGroupType[i] || this.sub.stereoGroupNumber[iGroupMember] != this.sub.stereoGroupNumber[i])))
                        return false;
                }
                // The target must be a 512 centre with the same 0x40 bit and compatible enhanced
                // parity.
                return ts == 512 && (q & 0x40) == (t & 0x40) &&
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
                case 1024:
                    // Allenic center always matches with surely non-undef stereocenterhs 
                    return ts != 0;
                default:
                    if (searchOptions.isDiastereomerMatching()) {
                        return ts != 0;
                    }
                    // A query parity with 0x40 set matches non-512 targets. Otherwise, parities
                    // compared without that bit must agree with equalParities.
                    if ((q & 0x40) != 0) {
                        try {
                            return ts != 512 || ((q & ~0x40) == (t & ~0x40)) == this.equalParities(i,j);
                        } catch (ParityCannotBeEvaluatedYetException e) {
                            return true;
                        }
                    } else {
                        if (this.sub.hasAtomStereo && this.sub.prevIndexInStereoGroup[i] != -1) {
                            int jGroupMember = this.idx[this.sub.prevIndexInStereoGroup[i]]-1;
                            if (this.hasAtomStereo && (this.stereoGroupType[jGroupMember] != this.stereoGroupType[j] || this.stereoGroupNumber[jGroupMember] != this.stereoGroupNumber[j]))
                                return false;
                            prevInGroupMatchingType = this.getMatchingTypeForwardOrReverse(sub.prevIndexInStereoGroup[i],jGroupMember);
                        }

                        return ts == 512 && this.compareEnhLabels(i,j) &&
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
    	// The neighbours of atomIndex must already be in chneib. If setChiralNeighbors returns
    	// false, the exception lets callers defer the decision instead of rejecting.
    	if (this.setChiralNeighbors(atomIndex))
    		return MolAtom.isSameParityClass(this.sub.chneib[0],this.sub.chneib[1],this.sub.chneib[2],this.sub.chneib[3],
    				this.chneib[0],this.chneib[1],this.chneib[2],this.chneib[3]);
    	else
    		throw new ParityCannotBeEvaluatedYetException();
    }
    
    protected boolean testChiralityInTheMiddle(int d){  
        
        // Nothing is checked when stereo search is off, or when neither exact stereo matching nor
        // query atom stereo is present.
        if ( !searchOptions.isExactStereoMatching() && !sub.hasAtomStereo || !searchOptions.isStereoSearch())
            return true;//nothing to check here
        
        // chiralAtomWaitsFor must be sorted, because the search returns the first chiral atom that
        // becomes checkable at depth d.
        int index = ArrayTools.binarySearchForFirst(sub.chiralAtomWaitsFor, d, 0, sub.chiralAtomsLenght-1);
        
        if (index >= 0) {
            // idx[depth] is raised only while the waiting atoms are compared, and it is lowered
            // again on both exits, so the path is left unchanged.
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


}
