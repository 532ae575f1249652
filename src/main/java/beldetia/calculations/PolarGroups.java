/*
 * Sorts the atoms of a Molecule into polar functional groups and writes per-atom labels into
 * parallel arrays indexed by atom number. setGroups drives the work: init builds the neighbour and
 * bond tables, then every atom passes through isDbBonded. That call reports terminal multiply
 * bonded atoms and terminal halogens, and as a side effect records charge states and assigns
 * groups for two-neighbour N and C atoms. A terminal atom's group is built from its root neighbour
 * and the root's other neighbours, while unlabelled two-neighbour O or S atoms become ether or
 * hydroxyl groups. resetAlcohol then merges hydroxyls, hydrazide nitrogens and anionic atoms into
 * nearby groups, and setAtomicGroups turns the groupIndex labels into one atom list per group.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class PolarGroups {

    /**
     * Marks an unassigned slot in every label array and an empty entry in the six-slot scratch
     * arrays of setGroups.
     */
    final int UNKNOWN = -1;
    /**
     * Codes written into carboxy, groupType, groupProperty and chargeState. Values repeat across
     * the blocks: PhCONH2 and ESTER_ROR are both 500, ROH and PROTONATED both 900, ROR and
     * DEPROTONATED both 1000, ArOAr and ARA_KETO both 1100. A code therefore only means something
     * together with the array it was read from. ESTER (2) is also compared with bond types in
     * isKetene and setGuaOrAmidine, where it matches a double bond.
     */
    protected final int ALKOXY = 3,
                        ESTER = 2,
                        KETO = 1,
                        NO2 = 100,
                        CONH2 = 200,
                        CARBOXYL = 300,
                        CYANO = 400,
                        PhCONH2 = 500,
                        CARBAMOYL = 600,
                        PhCARBAMOYL = 700,
                        RNHSO2 = 800,
                        ROH = 900,
                        ROR = 1000,
                        ArOAr = 1100,
                        RNO = 1200,
                        ARNO2 = 1300,
                        HALOGEN = 1400,
                        AMIDINE = 1500,
                        GUANIDINE = 1600,
                        IMIDLIKE = 1700,
                        OXYM = 1800,
                        HYDRAZIDE = 1820,
                        OXYM_ESTER = 1830,
                        ETIN = 1840,

                        // by type
                        CARBAMIDE = 10,
                        THIOAMIDE = 11,
                        THIOCARBAMIDE = 12,
                        AMIDE = 13,
                        COOR = 14,
                        ARNHCOOR = 15,
                        RNHCOOR = 16,
                        CARBACID = 17,
                        THIOKETO= 18,
                        SULFATEESTER = 19,
                        PHOSPHATEESTER = 20,
                        OKETO = 21,
                        CSOR = 22,
                        AROR = 23,
                        ARACYANO = 24,

                        // by property
                        SULFONAMIDE = 850,
                        RCONHR = 409,
                        RCONHCOR = 410,
                        RNHCONHR = 411,
                        SEMIARAESTHER = 412,
                        SEMIARACARBAZID = 420,
                        ALDEHYDE = 421,
                        RSO2 = 422,
                        ESTER_ROR = 500,
                        NITRONICACID = 600,
                        RSO3H = 700,
                        PRE_RSO2 = 800,
                        PROTONATED = 900,
                        DEPROTONATED = 1000,
                        ARA_KETO = 1100,
                        H3PO4 = 3000,
                        ISOCYANATE = 3100,
                        KETENEROOT = 3200,
                        SEMI_RSO2 = 3500,
                        DIAZONIUM_CATION = 3600;


    /**
     * Parallel per-atom arrays of length atomCount, reset by setGroups to UNKNOWN (chargeState to
     * 0). carboxy holds the group code, groupIndex the group number from 0 to gCount-1, and
     * groupType and groupProperty refine it. groups is filled last, with one array of atom indices
     * per group number.
     */
    protected int groupIndex[],
                  groupType[],
                  groupProperty[],
                  chargeState[],
                  groups[][],
                  carboxy[];

    /**
     * Each flag is set to true when a nitro, ester, ether, keto or nitrile group is labelled.
     * Nothing in this class sets them back to false, so they keep results from earlier setGroups
     * calls.
     */
    boolean nitroFlag = false,
            esterFlag = false,
            etherFlag = false,
            ketoFlag = false,
            cyanoFlag = false;

    /**
     * Number of heavy atoms in mol. Neighbour indices at or above it stand for hydrogens.
     */
    int atomCount;
    Molecule mol;
    /**
     * cHtab[i] lists the neighbours of atom i. An index at or above atomCount is a hydrogen, which
     * is why getSymbol returns "H" for it and why most loops test nb < atomCount before asking mol
     * for the atom. bHtab[a][b] is the bond index passed to mol.getBond to read the bond order.
     */
    int cHtab[][],
        bHtab[][];
    /**
     * True for atoms with at least one aromatic bond. isArA reads it and answers false for
     * hydrogen indices.
     */
    boolean isArom[];

    boolean cantaurFlag = false;
    /**
     * Next free group number. Every new group takes gCount and then increments it, so after
     * setGroups it is also the length of groups.
     */
    protected int gCount;

    public PolarGroups(){
    }

    /**
     * setGroups calls init, which reads the molecule, so a molecule must be supplied here or
     * through setMolecule before that call.
     */
    public PolarGroups(Molecule molecule){
        this.mol = molecule;
    }

    public void setMolecule(Molecule molecule){
        this.mol = molecule;
    }

    /**
     * Rebuilds the tables and allocates fresh label arrays for the current molecule, so results
     * from an earlier molecule are replaced rather than mixed in.
     */
    private void init(){
        atomCount = mol.getAtomCount();
        cHtab = mol.createCHtab();
        bHtab = mol.createBHtab();
        isArom = new boolean[atomCount];
        carboxy = new int[atomCount];
        groupIndex = new int[atomCount];
        groupType = new int[atomCount];
        groupProperty = new int[atomCount];
        chargeState = new int[atomCount];
   
        for(int i=0;i<atomCount;i++){
            MolAtom a;
            a = mol.getAtom(i);
            isArom[i] = a.hasAromaticBond();
        }    
    }

    private MolAtom getAtom(int ai){
        return mol.getAtom(ai);
    }

    protected void setCanonicTauFlag(boolean flag){
        cantaurFlag = flag;
    }

    /**
     * Entry point: resets the labels, classifies each atom in index order, then runs resetAlcohol
     * and setAtomicGroups. An atom labelled while an earlier atom was processed can be relabelled
     * later when a later terminal atom claims it, so the final labels depend on atom order.
     */
    protected void setGroups(){
        init();
        // The reset matters because the branches below test for UNKNOWN, and isGroupAssignedYet
        // treats any property other than UNKNOWN as an existing group to join.
        gCount = 0;
        for(int i=0;i<atomCount;i++){
            carboxy[i] = UNKNOWN;
            groupIndex[i] = UNKNOWN;
            groupType[i] = UNKNOWN;
            groupProperty[i] = UNKNOWN;
            chargeState[i] = 0;
        }
        // Per-terminal-atom flags, cleared again for each atom. alphaAra means some amide-like N
        // on the root has an aromatic neighbour. crossAtom means the root carries a second
        // terminal chalcogen. vinil means the root has a multiple bond to carbon or a neutral
        // two-neighbour N.
        boolean alphaAra = false, alkoxy = false,
                keto = false, alkohol = false,
                amide = false, nitro = false, cyano = false,
                halo = false, crossAtom = false, nitroso = false,
                plusChg = false, minusChg = false, vinil = false;

        int nb, rootC = UNKNOWN, amideN, OR = UNKNOWN,
            OH = UNKNOWN, RXO2 = UNKNOWN, c[],
            ketoCount = 0, aCount, carbon, orCount,
            ohCount;

        // Scratch arrays of six atom indices. aN gathers the amide-like nitrogens on the root and
        // amideNType tags each one ARA or ALI. ORIndex and OHIndex gather the ether-like and
        // hydroxyl-like chalcogens on the root. Filled slots sit at the front, so the while loops
        // further down stop at the first UNKNOWN.
        int[] aN = {-1,-1,-1,-1,-1,-1},
              amideNType = {-1,-1,-1,-1,-1,-1},
              aIndex = {-1,-1,-1,-1,-1,-1},
              aType = {-1,-1,-1,-1,-1,-1},

              // atom idx (number) of kovalens bonded O atoms
              ORIndex = {-1,-1,-1,-1,-1,-1},
              OHIndex = {-1,-1,-1,-1,-1,-1};

        int t, q, nnb, chg;
        // Used only as tags in amideNType.
        int ARA = 1, ALI = 2;
       
        int gt=0;     
 
        String symb, symb2;

        for(int i=0;i<atomCount;i++){
            t=0;q=0;  // q : group type ARYL-CONH-LAKYL stb...
            // isDbBonded runs for every atom, not only as a test. It returns true for a terminal
            // multiply bonded atom, a terminal halogen, or a protonated doubly bonded atom whose
            // other neighbour is hydrogen. Along the way it sets chargeState and may already label
            // amidine, guanidine, oxime, imine-like and alkyne groups.
            if(isDbBonded(i)){
                symb = getSymbol(i);
                // The first neighbour is the root the group is built around, for example the
                // carbon, sulfur, phosphorus or nitrogen that carries the terminal atom.
                nb = cHtab[i][0];
                rootC = nb; 
                alphaAra=false; 
                alkoxy = false; 
                keto = false; 
                alkohol = false; 
                amide = false; 
                nitro = false; 
                nitroso = false; 
                cyano = false;  
                crossAtom = false; 
                halo = false; 
                plusChg = false;
                minusChg = false; 
                vinil = false;
                OR = UNKNOWN;
                OH = UNKNOWN; 
                RXO2 = UNKNOWN; 
                ketoCount = 0; 
                aCount = 0; 
                carbon = UNKNOWN;
                orCount = 0; 
                ohCount = 0;
                // The arrays must be cleared for each atom because the ester and acid loops read
                // them up to the first UNKNOWN.
                for(int j=0;j<6;j++){
                    amideNType[j] = UNKNOWN;  
                    aN[j] = UNKNOWN;
                    ORIndex[j] = UNKNOWN;
                    OHIndex[j] = UNKNOWN;
                }
                // A hydrogen atom, or a root index that is a hydrogen, builds no group.
                if( !symb.equals("H") && rootC < atomCount ){  
                    if( (symb.equals("O")) || (symb.equals("S")) || (symb.equals("Se")) || (symb.equals("Te")) ){
                        if( getSymbol(nb).equals("N") ) nitro = true;
                        keto = true;
                        for(int j=0;j<cHtab[nb].length;j++){
                            nnb = cHtab[nb][j];
                            if( (nnb != i) & (nnb < atomCount) ){
                                symb2 = getSymbol(nnb);
                                if( ! ((symb2.equals("O")) || (symb2.equals("S")) || (symb2.equals("Se")) || (symb2.equals("Te")))){ 
                                    if( symb2.equals("N") ){
                                        // A nitrogen counts as amide-like when it has three
                                        // neighbours and is not +1, has four neighbours and is +1,
                                        // or has two neighbours and a negative charge. A neutral
                                        // or positive two-neighbour N sets vinil instead. Example:
                                        // in C-C(=O)-NH-Ph the N has three neighbours, one of them
                                        // aromatic, so aN[0] is that N, tagged ARA, and alphaAra
                                        // is set.
                                        if( cHtab[nnb].length == 3 ){
                                            if( getAtom(nnb).getCharge() != 1 ){
                                                amide = true;
                                                aN[aCount] = nnb;
                                                amideNType[aCount] = ALI;
                                                for(int k=0;k<cHtab[nnb].length;k++){
                                                    if( isArA(cHtab[nnb][k]) ){
                                                        alphaAra = true;
                                                        amideNType[aCount] = ARA;
                                                    }
                                                }
                                                aCount++;
                                            }
                                        }else if( cHtab[nnb].length == 4 ){
                                            if( getAtom(nnb).getCharge() == 1 ){
                                                amide = true;
                                                aN[aCount] = nnb;
                                                amideNType[aCount] = ALI;
                                                for(int k=0;k<cHtab[nnb].length;k++){
                                                    if( isArA(cHtab[nnb][k]) ){
                                                        alphaAra = true;
                                                        amideNType[aCount] = ARA;
                                                    }
                                                }
                                                aCount++;                                            
                                            }
                                        }else if( cHtab[nnb].length == 2 ){
                                            chg = getAtom(nnb).getCharge();
                                            if( chg < 0 ){ 
                                                amide = true; 
                                                aN[aCount] = nnb;
                                                amideNType[aCount] = ALI;
                                                for(int k=0;k<cHtab[nnb].length;k++){
                                                    if( isArA(cHtab[nnb][k]) ){
                                                        alphaAra = true;
                                                        amideNType[aCount] = ARA;
                                                    }
                                                }
                                                aCount++;  
                                            }else vinil = true;                                         
                                        }
                                    }else if( symb2.equals("C") ){
                                        // Keeps the last carbon neighbour found. Only the nitro
                                        // branch reads it, to test for an aromatic carbon.
                                        carbon = nnb;
                                        if( isVinyl(nb,nnb) )vinil=true;
                                    }
                                }else if( cHtab[nnb].length == 2 ){
                                    // A two-neighbour chalcogen is hydroxyl-like when one
                                    // neighbour is hydrogen and ether-like otherwise. OH and OR
                                    // keep only the last one found, while OHIndex and ORIndex keep
                                    // them all.
                                    int ind = isAlkohol(nnb); // t alkohol e vagy eter
                                    if( ind == ROH){ 
                                        OH=nnb; 
                                        alkohol = true; 
                                        OHIndex[ohCount] = OH;  ohCount++;
                                    }else if( ind == ROR){  
                                        OR=nnb; 
                                        alkoxy = true;
                                        ORIndex[orCount] = OR;   orCount++;
                                    }
                                }else if( cHtab[nnb].length == 1 ){
                                    // Second terminal chalcogen on the root. Neutral or positive
                                    // sets crossAtom and RXO2, as with the two terminal oxygens on
                                    // an S(=O)=O root. A negative one is treated as a hydroxyl.
                                    chg = getAtom(nnb).getCharge(); // [ONH]     X=O X-OH    X(OH2)
                                    if( chg == 0 ) { 
                                        crossAtom = true; 
                                        RXO2=nnb; 
                                    }else if(chg>0) { 
                                        crossAtom = true; 
                                        RXO2=nnb; 
                                    }else if(chg<0) { 
                                        OH = nnb; 
                                        alkohol = true; 
                                        OHIndex[ohCount] = OH;  ohCount++;
                                    }
                                }                                
                            }
                        }
                    } 
                    else if(symb.equals("N")){
	                // e.g. Urilil jellegu
                        cyano = true; 
                    }else if ( (symb.equals("F")) || (symb.equals("Cl")) || (symb.equals("Br")) || (symb.equals("I")) )
                        halo = true;
                }
                // isNitroso counts the terminal chalcogens on the nitrogen root and reports true
                // only when there is exactly one.
                if( nitro ){
                    if( isNitroso(rootC) )nitroso = true; else nitroso = false;
                }
                // The first matching test wins, so the amide tests are made before the nitro,
                // ester and acid tests, and plain keto comes last as the fallback for any terminal
                // chalcogen. This branch needs an amide-like N together with a second terminal
                // chalcogen. Only aN[0] joins, and every member is typed SULFONAMIDE with property
                // RCONHCOR.
                if( amide && crossAtom ){
                        // (C=O-N=S(=O)=O)
                    carboxy[i] = RNHSO2; carboxy[rootC] = RNHSO2; carboxy[RXO2] = RNHSO2;
                    amideN = aN[0]; carboxy[amideN] = CONH2;
                    // If the terminal atom or an amide N already belongs to a group, for example
                    // an N shared with an earlier carbonyl, the sulfonyl atoms join that group. An
                    // RCONHR or RNHCONHR group is first relabelled RCONHCOR in full.
                    c = isGroupAssignedYet(i,aN,rootC);
                    if( c[0] == RCONHCOR ){
                        groupIndex[i] = c[2]; groupIndex[rootC] = c[2]; 
                        groupIndex[RXO2] = c[2]; groupIndex[amideN] = c[2]; 
                        groupType[i] = SULFONAMIDE;  groupType[rootC] = SULFONAMIDE; 
                        groupType[RXO2]= SULFONAMIDE; groupType[amideN] = SULFONAMIDE;
                        groupProperty[i] = RCONHCOR; groupProperty[rootC] = RCONHCOR; 
                        groupProperty[RXO2]= RCONHCOR; groupProperty[amideN] = RCONHCOR;
                    }else if( (c[0] == RCONHR) || (c[0] == RNHCONHR) ){
                        for(int k=0;k<atomCount;k++){
                            if(groupIndex[k] == c[2]) groupProperty[k] = RCONHCOR;
                        }
                        groupIndex[i] = c[2]; groupIndex[rootC] = c[2]; 
                        groupIndex[RXO2] = c[2]; groupIndex[amideN] = c[2]; 
                        groupType[i] = SULFONAMIDE;  groupType[rootC] = SULFONAMIDE; 
                        groupType[RXO2]= SULFONAMIDE; groupType[amideN] = SULFONAMIDE;
                        groupProperty[i] = RCONHCOR; groupProperty[rootC] = RCONHCOR; 
                        groupProperty[RXO2]= RCONHCOR; groupProperty[amideN] = RCONHCOR;
                    }else{ 
                        // No earlier group found, so a new group number is opened.
                        groupIndex[i] = gCount; groupIndex[rootC] = gCount; 
                        groupIndex[RXO2] = gCount; groupIndex[amideN] = gCount; 
                        groupType[i] = SULFONAMIDE;  groupType[rootC] = SULFONAMIDE; 
                        groupType[RXO2]= SULFONAMIDE; groupType[amideN] = SULFONAMIDE;
                        groupProperty[i] = RCONHCOR; groupProperty[rootC] = RCONHCOR;
                        groupProperty[RXO2]= RCONHCOR; groupProperty[amideN] = RCONHCOR;
                        gCount++;
                    }
                }else if( amide & (alkoxy || alkohol) & !alphaAra ){
                    // Amide N plus a hydroxyl or ether chalcogen on the same root, with no
                    // aromatic N neighbour, is labelled carbamate-like RNHCOOR. Only aN[0] joins
                    // even when two amide nitrogens were found. A hydroxyl atom gets CARBOXYL
                    // rather than CARBAMOYL.
                    carboxy[i] = CARBAMOYL; 
                    groupIndex[i] = gCount;
                    groupType[i] = RNHCOOR;
	            if( alkoxy ){
                        carboxy[OR] = CARBAMOYL; 
                        groupIndex[OR] = gCount; 
                        groupType[OR] = RNHCOOR;
                    }
                    if( alkohol ){ 
                        carboxy[OH] = CARBOXYL; 
                        groupIndex[OH] = gCount; 
                        groupType[OH] = RNHCOOR; 
                    }
                    amideN = aN[0]; 
                    carboxy[amideN] = CARBAMOYL; 
                    groupIndex[amideN] = gCount; 
                    groupType[amideN] = RNHCOOR;
                    carboxy[rootC] = CARBAMOYL; 
                    groupIndex[rootC] = gCount; 
                    groupType[rootC] = RNHCOOR;
                		
                    // A sulfur root with five neighbours additionally gets property SEMI_RSO2 on
                    // the terminal atom, root and nitrogen.
                    if( getSymbol(rootC).equals("S") && cHtab[rootC].length == 5 ){
                        groupProperty[i] = SEMI_RSO2;
                        groupProperty[rootC] = SEMI_RSO2;
                        groupProperty[amideN] = SEMI_RSO2;
                    }
                    gCount++;
	        }else if( amide & (alkoxy || alkohol) & alphaAra ){
                    carboxy[i] = PhCARBAMOYL; 
                    groupIndex[i] = gCount;
                    groupType[i] = ARNHCOOR;
                    if(alkoxy){ 
                        carboxy[OR] = PhCARBAMOYL; 
                        groupIndex[OR] = gCount;
                        groupType[OR] = ARNHCOOR;
                    }
                    if( alkohol ){ 
                        carboxy[OH] = CARBOXYL; 
                        groupIndex[OH] = gCount; 
                        groupType[OH] = ARNHCOOR;
                    }
                    
                    amideN = aN[0]; 
                    carboxy[amideN] = PhCARBAMOYL; 
                    groupIndex[amideN] = gCount; 
                    groupType[amideN] = ARNHCOOR;                
                    carboxy[rootC] = PhCARBAMOYL; 
                    groupIndex[rootC] = gCount; 
                    groupType[rootC] = ARNHCOOR;
	            
                    if( getSymbol(rootC).equals("S") && cHtab[rootC].length == 5 ){
                        groupProperty[i] = SEMI_RSO2;
                        groupProperty[rootC] = SEMI_RSO2;
                        groupProperty[amideN] = SEMI_RSO2;
                    }
                    gCount++;
                }else if( amide & alphaAra & (aCount == 1) ){ 
                    // Exactly one amide-like N with an aromatic neighbour. The type is AMIDE for
                    // an oxygen and THIOAMIDE for any other chalcogen.
                    q = getSymbol(i).equals("O") ? AMIDE:THIOAMIDE;
                    carboxy[i] = PhCONH2; carboxy[aN[0]] = PhCONH2; carboxy[rootC] = PhCONH2;    
                    c = isGroupAssignedYet(i,aN,rootC);
                    // Four outcomes come from isGroupAssignedYet. UNKNOWN opens a new RCONHR
                    // group. RCONHR means another amide already holds the nitrogen: that whole
                    // group becomes RCONHCOR and these atoms join it. RCONHCOR is joined as it
                    // stands. RNHCONHR is relabelled RCONHCOR and joined. Example: in
                    // C-C(=O)-NH-C(=O)-C the first oxygen opens group g as RCONHR, and the second
                    // oxygen finds RCONHR on the shared N, so group g becomes RCONHCOR with both
                    // carbonyls in it.
                    if( c[0] == UNKNOWN ){
                        groupIndex[i] = gCount; groupIndex[aN[0]] = gCount; groupIndex[rootC] = gCount;
                        groupType[i] = q; groupType[aN[0]] = q; groupType[rootC] = q;
                        groupProperty[i] = RCONHR; groupProperty[aN[0]] = RCONHR; groupProperty[rootC] = RCONHR;
                        gCount++;
                    }else if( c[0] == RCONHR ){
                        for(int k=0;k<atomCount;k++){
                            if(groupIndex[k] == c[2]){ 
                                groupType[k] = q; 
                                groupProperty[k] = RCONHCOR;
                            }
                        }
                        groupProperty[i] = RCONHCOR; groupProperty[aN[0]] = RCONHCOR; groupProperty[rootC] = RCONHCOR;
                        groupType[i] = c[1]; groupType[aN[0]] = c[1]; groupType[rootC] = c[1];
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[rootC] = c[2];
                        // A nitrogen shared by two groups is relabelled CONH2, replacing the
                        // PhCONH2 set above.
                        carboxy[aN[0]] = CONH2;
                    }else if( c[0] == RCONHCOR ){
                        groupProperty[i] = c[0]; groupProperty[aN[0]] = c[0]; groupProperty[rootC] = c[0];
                        groupType[i] = c[1]; groupType[aN[0]] = c[1]; groupType[rootC] = c[1];
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[rootC] = c[2];
                        carboxy[aN[0]] = CONH2;
                    }else if( c[0] == RNHCONHR ){
                        for(int k=0;k<atomCount;k++){
                            if(groupIndex[k] == c[2]){ 
                                groupType[k] = q; 
                                groupProperty[k] = RCONHCOR;
                            }
                        }
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[rootC] = c[2];
                        groupType[i] = q; groupType[aN[0]] = q; groupType[rootC] = q;
                        groupProperty[i] = RCONHCOR; groupProperty[aN[0]] = RCONHCOR; groupProperty[rootC] = RCONHCOR;
                        carboxy[aN[0]] = CONH2;
                    }
                }else if( amide & alphaAra & (aCount == 2) ){ 
                    // Two amide-like nitrogens with at least one aromatic neighbour among them,
                    // typed as urea CARBAMIDE or THIOCARBAMIDE. Each nitrogen's carboxy code
                    // follows its own ARA or ALI tag.
                    q = getSymbol(i).equals("O") ? CARBAMIDE:THIOCARBAMIDE;
                    carboxy[i] = PhCONH2; carboxy[rootC] = PhCONH2;
                    carboxy[aN[0]] = (amideNType[0]==ARA) ? PhCONH2:CONH2;
                    carboxy[aN[1]] = (amideNType[1]==ARA) ? PhCONH2:CONH2;
                    c = isGroupAssignedYet(i,aN,rootC);
                    if( c[0] == UNKNOWN ){
                        groupIndex[i] = gCount; groupIndex[aN[0]] = gCount; groupIndex[aN[1]] = gCount; groupIndex[rootC] = gCount;
                        groupType[i] = q; groupType[aN[0]] = q; groupType[aN[1]] = q; groupType[rootC] = q;
                        groupProperty[i] = RNHCONHR; groupProperty[aN[0]] = RNHCONHR; groupProperty[aN[1]] = RNHCONHR;
                        groupProperty[rootC] = RNHCONHR; 
                        gCount++;
                    }else if( (c[0] == RCONHCOR) || (c[0] == RCONHR) ){
                        if( c[0] == RCONHR ){
                            for(int k=0;k<atomCount;k++){
                                if(groupIndex[k] == c[2]){
                                    groupType[k] = q; 
                                    groupProperty[k] = RCONHCOR;
                                }
                            }
                        }
                        groupProperty[i] = RCONHCOR; groupProperty[aN[0]] = RCONHCOR; groupProperty[aN[1]] = RCONHCOR; groupProperty[rootC] = RCONHCOR;
                        groupType[i] = c[1]; groupType[aN[0]] = c[1]; groupType[aN[1]] = c[1]; groupType[rootC] = c[1];
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[aN[1]] = c[2]; groupIndex[rootC] = c[2];
                        carboxy[aN[0]] = CONH2; carboxy[aN[1]] = CONH2;
                    }else if( c[0] == RNHCONHR ){
                        // When joining an RNHCONHR group, this branch relabels that group RCONHR,
                        // not RCONHCOR as the other branches do.
                        for(int k=0;k<atomCount;k++){
                            if(groupIndex[k] == c[2]){
                                groupType[k] = q; 
                                groupProperty[k] = RCONHR;
                            }
                        }
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[aN[1]] = c[2]; groupIndex[rootC] = c[2];
                        groupType[i] = q; groupType[aN[0]] = q; groupType[aN[1]] = q; groupType[rootC] = q;
                        groupProperty[i] = RCONHR; groupProperty[aN[0]] = RCONHR; groupProperty[aN[1]] = RCONHR; groupProperty[rootC] = RCONHR;
                        carboxy[aN[0]] = CONH2; carboxy[aN[1]] = CONH2;
                    }
                }else if( amide && keto && (aCount ==1) && (!nitro) ){ 
                    // Aliphatic amide with one nitrogen. The !nitro test keeps nitrogen roots out.
                    // Three or more amide-like nitrogens match none of the amide branches and fall
                    // through to the branches below.
                    q = getSymbol(i).equals("O") ? AMIDE:THIOAMIDE;
                    carboxy[i] = CONH2; carboxy[aN[0]] = CONH2; carboxy[rootC] = CONH2;  
                    c = isGroupAssignedYet(i,aN,rootC);
                    if( c[0] == UNKNOWN ){ 
                        groupIndex[i] = gCount; groupIndex[aN[0]] = gCount; groupIndex[rootC] = gCount;
                        groupType[i] = q; groupType[aN[0]] = q; groupType[rootC] = q;
                        groupProperty[i] = RCONHR; groupProperty[aN[0]] = RCONHR; groupProperty[rootC] = RCONHR;
                        gCount++;
                    }else if( c[0] == RCONHR ){
                        for(int k=0;k<atomCount;k++){
                            if(groupIndex[k] == c[2]){ 
                                groupType[k] = q; 
                                groupProperty[k] = RCONHCOR;
                            }
                        }
                        groupProperty[i] = RCONHCOR; groupProperty[aN[0]] = RCONHCOR; groupProperty[rootC] = RCONHCOR;
                        groupType[i] = c[1]; groupType[aN[0]] = c[1]; groupType[rootC] = c[1];
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[rootC] = c[2];
                        carboxy[aN[0]] = CONH2;
                    }else if( c[0] == RCONHCOR ){
                        groupProperty[i] = c[0]; groupProperty[aN[0]] = c[0]; groupProperty[rootC] = c[0];
                        groupType[i] = c[1]; groupType[aN[0]] = c[1]; groupType[rootC] = c[1];
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[rootC] = c[2];
                        carboxy[aN[0]] = CONH2;
                    }else if( c[0] == RNHCONHR ){
                        for(int k=0;k<atomCount;k++){
                            if(groupIndex[k] == c[2]){ 
                                groupType[k] = q; 
                                groupProperty[k] = RCONHCOR;
                            }
                        }
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[rootC] = c[2];
                        groupType[i] = q; groupType[aN[0]] = q; groupType[rootC] = q;
                        groupProperty[i] = RCONHCOR; groupProperty[aN[0]] = RCONHCOR; groupProperty[rootC] = RCONHCOR;
                        carboxy[aN[0]] = CONH2;
                    }
                }else if( amide && keto && (aCount == 2) && (!nitro) ){ 
                    // Aliphatic urea with two amide-like nitrogens. Existing groups are merged
                    // with the same four outcomes as the single-nitrogen branch.
                    q = getSymbol(i).equals("O") ? CARBAMIDE:THIOCARBAMIDE;
                    carboxy[i] = CONH2; carboxy[aN[0]] = CONH2; carboxy[aN[1]] = CONH2; carboxy[rootC] = CONH2;
                    c = isGroupAssignedYet(i,aN,rootC);
                    if( c[0] == UNKNOWN ){ 
                        groupIndex[i] = gCount; groupIndex[aN[0]] = gCount; groupIndex[aN[1]] = gCount; groupIndex[rootC] = gCount;
                        groupType[i] = q; groupType[aN[0]] = q; groupType[aN[1]] = q; groupType[rootC] = q;
                        groupProperty[i] = RNHCONHR; groupProperty[aN[0]] = RNHCONHR; groupProperty[aN[1]] = RNHCONHR;
                        groupProperty[rootC] = RNHCONHR; 
                        gCount++;
                    }else if( c[0] == RCONHR ){
                        for(int k=0;k<atomCount;k++){
                            if(groupIndex[k] == c[2]){
                                groupType[k] = q; 
                                groupProperty[k] = RCONHCOR;
                            }
                        }
                        groupProperty[i] = RCONHCOR; groupProperty[aN[0]] = RCONHCOR; groupProperty[aN[1]] = RCONHCOR; groupProperty[rootC] = RCONHCOR;
                        groupType[i] = c[1]; groupType[aN[0]] = c[1]; groupType[aN[1]] = c[1]; groupType[rootC] = c[1];
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[aN[1]] = c[2]; groupIndex[rootC] = c[2];
                        carboxy[aN[0]] = CONH2; carboxy[aN[1]] = CONH2;
                    }else if( c[0] == RCONHCOR ){
                        groupProperty[i] = c[0]; groupProperty[aN[0]] = c[0]; groupProperty[aN[1]] = c[0]; groupProperty[rootC] = c[0];
                        groupType[i] = c[1]; groupType[aN[0]] = c[1]; groupType[aN[1]] = c[1]; groupType[rootC] = c[1];
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[aN[1]] = c[2]; groupIndex[rootC] = c[2];
                        carboxy[aN[0]] = CONH2; carboxy[aN[1]] = CONH2;
                    }else if( c[0] == RNHCONHR ){
                        for(int k=0;k<atomCount;k++){
                            if(groupIndex[k] == c[2]){ 
                                groupType[k] = q; 
                                groupProperty[k] = RCONHCOR;
                            }
                        }
                        groupIndex[i] = c[2]; groupIndex[aN[0]] = c[2]; groupIndex[aN[1]] = c[2]; groupIndex[rootC] = c[2];
                        groupType[i] = q; groupType[aN[0]] = q; groupType[aN[1]] = q; groupType[rootC] = q;
                        groupProperty[i] = RCONHCOR; groupProperty[aN[0]] = RCONHCOR; groupProperty[aN[1]] = RCONHCOR;
                        groupProperty[rootC] = RCONHCOR;
                        carboxy[aN[0]] = CONH2; carboxy[aN[1]] = CONH2;
                    }
                }else if( alkohol && nitroso ){ 
                    // Nitrogen root with one counted terminal chalcogen plus a hydroxyl-like
                    // neighbour: property NITRONICACID, carboxy CARBOXYL, and groupType left
                    // unset.
                    carboxy[i] = CARBOXYL; groupIndex[i] = gCount; groupProperty[i] = NITRONICACID;
                    carboxy[OH] = CARBOXYL; groupIndex[OH] = gCount; groupProperty[OH] = NITRONICACID;
                    carboxy[rootC] = CARBOXYL; groupIndex[rootC] = gCount; groupProperty[rootC] = NITRONICACID;
                    gCount++; 
                }else if( alkoxy && nitroso ){ 
                    // Nitrogen root with one counted terminal chalcogen and an ether-like
                    // neighbour is labelled as an ester of type COOR.
                    carboxy[i] = ESTER; groupIndex[i] = gCount; groupType[i] = COOR;
                    carboxy[OR] = ESTER; groupIndex[OR] = gCount; groupType[OR] = COOR;
                    carboxy[rootC] = ESTER; groupIndex[rootC] = gCount; groupType[rootC] = COOR;
                    esterFlag = true;
                    gCount++; 
                }else if( nitroso ){ 
                    // A nitroso root with neither hydroxyl nor ether makes a two-atom RNO group.
                    carboxy[i] = RNO; groupIndex[i] = gCount;
                    carboxy[rootC] = RNO; groupIndex[rootC] = gCount;
                    gCount++; 
                }else if( nitro ){
                    // Any other nitrogen root is labelled NO2, or ARNO2 when the last carbon
                    // neighbour of the root is aromatic. The second terminal chalcogen joins when
                    // one was found.
                    t = NO2;
                    if( (carbon != UNKNOWN) && isArA(carbon) )t = ARNO2;
                    carboxy[i] = t; groupIndex[i] = gCount;
                    carboxy[rootC] = t; groupIndex[rootC] = gCount;
                    if( RXO2 != UNKNOWN ){
                        carboxy[RXO2] = t; groupIndex[RXO2] = gCount;
                    }
                    nitroFlag = true;
                    gCount++;
                }else if( cyano ){
                    // Terminal multiply bonded nitrogen. The type is ARACYANO when any heavy
                    // neighbour of the root is aromatic, and the property is DIAZONIUM_CATION when
                    // the root is a +1 nitrogen.
                    carboxy[i] = CYANO; groupIndex[i] = gCount;
                    carboxy[rootC] = CYANO; groupIndex[rootC] = gCount;
                    cyanoFlag = true;
                    if( isAraNbExist(rootC) ){ groupType[i] = ARACYANO; groupType[rootC] = ARACYANO; }
                    if( getAtom(rootC).getCharge() == 1 && getSymbol(rootC).equals("N")) {
                        groupProperty[i] = DIAZONIUM_CATION; groupProperty[rootC] = DIAZONIUM_CATION;
                    }
                    gCount++;
                }else if( alkoxy && keto && alkohol ){ 
                    // Root carrying a hydroxyl, an ether and a terminal chalcogen: SULFATEESTER
                    // for a sulfur root, PHOSPHATEESTER for any other.
                    if( getSymbol(rootC).equals("S") )q = SULFATEESTER;
                    else q = PHOSPHATEESTER;
                    // For a phosphorus root, an ether oxygen that already has property PhCONH2 was
                    // bridged into an earlier phosphate group, so that group number g is reused
                    // and linked centres form one group. gCount still increments in that case,
                    // leaving a group number with no atoms.
                    int z=0, g=gCount;
                    while(  (ORIndex[z] != UNKNOWN) && (z<6) ){
                        if(  (q==PHOSPHATEESTER) && (groupProperty[ORIndex[z]] == PhCONH2)  ){
                            g = groupIndex[ORIndex[z]];
                        }
                        z++;
                    }
                    // egyes atomokra (OR, s=o ll.) kulon kell vegigmenni, ez manualis
                    z = 0;
                    // Every ether oxygen gets PhCONH2 as its property. This is the mark the lookup
                    // above uses to find bridging oxygens.
                    while(  (ORIndex[z] != UNKNOWN) && (z<6) ){
                        carboxy[ORIndex[z]] = ESTER; groupIndex[ORIndex[z]] = g; groupType[ORIndex[z]] = q; groupProperty[ORIndex[z]] = PhCONH2;
                        z++;
                    }
                    z = 0;
                    while(  (OHIndex[z] != UNKNOWN) && (z<6) ){
                        carboxy[OHIndex[z]] = CARBOXYL; groupIndex[OHIndex[z]] = g; groupType[OHIndex[z]] = CARBACID;
                        // Only phosphate hydroxyls get property H3PO4. Sulfate hydroxyls keep
                        // their earlier property.
                        if(q==PHOSPHATEESTER) groupProperty[OHIndex[z]] = H3PO4;
                        z++;
                    }
                    if(crossAtom){ carboxy[RXO2] = CARBOXYL; groupIndex[RXO2] = g; groupType[RXO2] = CARBACID; }
                    carboxy[i] = CARBOXYL; groupIndex[i] = g; groupType[i] = CARBACID;
                    carboxy[rootC] = CARBOXYL; groupIndex[rootC] = g; groupType[rootC] = CARBACID;
                    esterFlag = true;
                    gCount++; 
                }else if( alkoxy && keto ){ 
                    // Ether and terminal chalcogen without hydroxyl. With a second terminal
                    // chalcogen it is a sulfate or phosphate ester that takes all ether oxygens.
                    // Otherwise it is a plain ester over the last ether oxygen only, typed CSOR
                    // for a sulfur terminal atom and COOR for any other.
                    int z=0;
                    if(crossAtom){
                        if( getSymbol(rootC).equals("S") ) q = SULFATEESTER;
                        else q = PHOSPHATEESTER;
                        carboxy[i] = ESTER; groupIndex[i] = gCount; groupType[i] = q;
                        carboxy[rootC] = ESTER; groupIndex[rootC] = gCount; groupType[rootC] = q;
                        while(  (ORIndex[z] != UNKNOWN) && (z<6) ){
                            carboxy[ORIndex[z]] = ESTER; groupIndex[ORIndex[z]] = gCount; groupType[ORIndex[z]] = q ; 
                            groupProperty[ORIndex[z]] = PhCONH2;
                            z++;
                        }
                    }else{
                        carboxy[i] = ESTER; groupIndex[i] = gCount;
                        carboxy[OR] = ESTER; groupIndex[OR] = gCount;
                        carboxy[rootC] = ESTER; groupIndex[rootC] = gCount;
                        groupProperty[OR] = PhCONH2;
                        if( getSymbol(i).equals("S")){
                            groupType[i] = CSOR; groupType[OR] = CSOR; groupType[rootC] = CSOR;
                        }else{
                            groupType[i] = COOR; groupType[OR] = COOR; groupType[rootC] = COOR;
                        }
                    }
                    esterFlag = true;
	            gCount++;
	        }else if( alkohol && keto ){
                    // Terminal chalcogen plus hydroxyl makes an acid group, and every hydroxyl on
                    // the root joins it. The property becomes RSO3H when a second terminal
                    // chalcogen exists, or PRE_RSO2 for a non-carbon root that passes isCrossAtom.
                    carboxy[i] = CARBOXYL; groupIndex[i] = gCount; groupType[i] = CARBACID;
                    carboxy[rootC] = CARBOXYL; groupIndex[rootC] = gCount; groupType[rootC] = CARBACID;
                    for(int k=0;k<ohCount;k++){
                        carboxy[OHIndex[k]] = CARBOXYL; groupIndex[OHIndex[k]] = gCount; groupType[OHIndex[k]] = CARBACID;
                    }
                    if(crossAtom){
                        groupProperty[i] = RSO3H; groupProperty[OH] = RSO3H; groupProperty[rootC] = RSO3H;
                        groupProperty[RXO2] = RSO3H;
                        carboxy[RXO2] = CARBOXYL; groupIndex[RXO2] = gCount; groupType[RXO2] = CARBACID;
                    }else{
                        if( !getSymbol(rootC).equals("C") && isCrossAtom(rootC) ){ 
                            groupProperty[i] = PRE_RSO2; groupProperty[OH] = PRE_RSO2; groupProperty[rootC] = PRE_RSO2;
                        }
                    }
	            gCount++; 
                }else if( keto ){ 
                    // Fallback for any remaining terminal chalcogen, typed OKETO for oxygen and
                    // THIOKETO otherwise. ARA_KETO marks an aromatic root but is overwritten by
                    // RSO2 when a second terminal chalcogen exists.
                    if( getSymbol(i).equals("O") ) q = OKETO;
                    else q = THIOKETO; 
                    carboxy[i] = KETO; carboxy[rootC] = KETO;
                    if( isArA(rootC) ){ 
                        groupProperty[rootC] = ARA_KETO; 
                        groupProperty[i] = ARA_KETO;
                    }
                    groupIndex[rootC] = gCount; groupIndex[i] = gCount; 
                    groupType[i] = q; groupType[rootC] = q;
	            if(crossAtom) {
                        groupProperty[rootC] = RSO2; 
                        groupProperty[i] = RSO2;
                        groupProperty[RXO2] = RSO2;
                    }else{ 
                        // isAldehyde returns 1 for a root with one other heavy neighbour and a
                        // hydrogen, giving ALDEHYDE. It returns 2 for a hydrogen-free root whose
                        // two heavy neighbours are both non-carbon, giving ISOCYANATE together
                        // with that other neighbour. A multiple bond from the root otherwise gives
                        // SEMI_RSO2.
                        int g[] = isAldehyde(rootC,i);
                        if( g[0] == 1 ){
                            groupProperty[rootC] = ALDEHYDE; groupProperty[i] = ALDEHYDE;    
                        }else if( g[0] == 2 ){
                            groupProperty[rootC] = ISOCYANATE; groupProperty[i] = ISOCYANATE; groupProperty[g[1]] = ISOCYANATE;
                        }else if( vinil ){
			    groupProperty[rootC] = SEMI_RSO2; groupProperty[i] = SEMI_RSO2;
                        }
                    }
                    ketoFlag = true;
                    gCount++; 
                }
                // A terminal halogen forms a group of its own. Its root is not added.
                if(halo){ carboxy[i] = HALOGEN; groupIndex[i] = gCount; gCount++; }

             }
             // owned atoms
             else if( (cHtab[i].length == 2) && (carboxy[i] == UNKNOWN) ){
                // Atoms rejected by isDbBonded: only two-neighbour S or O that no earlier group
                // has labelled are handled here.
                symb = getSymbol(i);
                if( symb.equals("S") || symb.equals("O") ){
                    if( getAtom(i).getCharge() == 1 ){  
                        // A +1 chalcogen with a nitrogen neighbour makes an RNO group. The
                        // nitrogen joins only if it is still unlabelled, and with no nitrogen
                        // neighbour the atom stays unlabelled.
                        int nitrogen = chargedNitroso(i);
                        if( nitrogen != UNKNOWN ){
                            carboxy[i] = RNO; groupIndex[i] = gCount;
	                    if( carboxy[nitrogen] == -1 ){ carboxy[nitrogen] = RNO; groupIndex[nitrogen] = gCount; }
                            gCount++;
                        } 
                            // onlyOXYgen or Sulfur
                    }else{
                        // The ROH or ROR code from isAlkohol is stored directly as the group code,
                        // and each such atom gets its own group number. Ether oxygens become ArOAr
                        // when both neighbours are aromatic, or get type AROR when only one is. A
                        // later terminal atom can still take this oxygen over as its OR or OH,
                        // which leaves this group number with no atoms.
                        carboxy[i] = isAlkohol(i);
                        if( carboxy[i] == ROR){ 
                            etherFlag = true;
                            if( isDiArylEther(i) ){ carboxy[i] = ArOAr; groupIndex[i] = gCount;}
                            else if( isArOR(i) ) groupType[i] = AROR;
                        }
	                groupIndex[i] = gCount;
                        gCount++;
                    }
                }
            }
        }
        // resetAlcohol can relabel atoms and open HYDRAZIDE groups, which raises gCount, so it
        // must run before setAtomicGroups sizes the group arrays.
        resetAlcohol();
        setAtomicGroups();
    }


    private void print(){

       int a;
       int i,j;

      for(i=0;i<gCount;i++){
         for(j=0;j<groups[i].length;j++){
          System.out.print(groups[i][j]+"  "); 
           a = groups[i][j];
          System.out.println("atom = "+a+"  "+carboxy[a]+"  "+groupProperty[a]+"  "+groupType[a]+"  "+chargeState[a]+"  "+groupIndex[a]);
         }
      }
    }

    private boolean isVinyl(int nnb, int nb){
       // True when the bond joining the two atoms has order above 1.
       if ( mol.getBond(bHtab[nnb][nb]).getType() > 1 )return true;
       return false;
    }

    /**
     * A counting pass sizes each group, then a filling pass places the atoms, so the atoms of a
     * group come out in ascending atom order. Atoms whose carboxy is UNKNOWN belong to no group,
     * and a group number left with no atoms gets an empty array. Example: groupIndex 0 on atoms 3,
     * 4 and 7 gives gc[0] = 3 and groups[0] = {3, 4, 7}.
     */
    private void setAtomicGroups(){
        groups = new int[gCount][];
        int gi, gSize;
        int[] gc = new int[gCount];
        for(int i=0;i<atomCount;i++){
            if( carboxy[i] != UNKNOWN ){
                gi = groupIndex[i];
                gc[gi]++;
            }
        }

        for(int i=0;i<gCount;i++){
            gSize = gc[i];
            groups[i] = new int[gSize];
            for(int j=0;j<gSize;j++)groups[i][j] = UNKNOWN;
        }

        for(int i=0;i<atomCount;i++){
            if(carboxy[i] != UNKNOWN ){
                gi = groupIndex[i];
                int k = 0;
                while(groups[gi][k] != UNKNOWN)k++;
                groups[gi][k] = i;
            }
        }

    }

    /**
     * Returns true for a terminal atom that is not -1 and is multiply bonded to a heavy atom, for
     * a terminal F, Cl, Br or I, and for a +1 two-neighbour atom with a double bond whose other
     * neighbour is hydrogen. Negative atoms get chargeState ROR and the protonated case gets ROH.
     * Any two-neighbour atom that reaches the end is also checked for amidine, guanidine, oxime,
     * imine-like or alkyne groups.
     */
    private boolean isDbBonded(int i){

        int nb, nb1, nb2;
        String symb;

        if( cHtab[i].length == 1 ){
            // A terminal -1 atom is never a group start. It is marked ROR in chargeState, and
            // resetAlcohol later attaches it to a labelled neighbour.
            if( getAtom(i).getCharge() != -1 ){
                nb = cHtab[i][0];
                if( ( nb<atomCount ) && (mol.getBond(bHtab[i][nb]).getType() > 1) ){
                   return true;
                }else{
                      symb = getSymbol(i);
                      if( (symb.equals("F")) || (symb.equals("Cl")) || (symb.equals("Br")) || (symb.equals("I")) ){
                        return true;
                      }
                }
            }else chargeState[i] = ROR;  // [O-]

           // KOVALENS OXIGENEK TOLTOTT ALLAPOTBA HOZASA
        }else if( cHtab[i].length == 2 ){
            // Protonated double-bonded atom such as an [OH+]=C oxygen: it is marked ROH in
            // chargeState and treated like a terminal atom.
            if( getAtom(i).getCharge() == 1 ){

               nb1 = cHtab[i][0];
               nb2 = cHtab[i][1];

               if( nb1<atomCount ){
                   if( mol.getBond(bHtab[i][nb1]).getType() > 1 ){
                        // DOUBLE BONDED OXIGEN TOLTOTT
                       if( nb2 >= atomCount){
                            chargeState[i] = ROH;
                            return true;
                       }else if(getSymbol(i).equals("H")){
                                 chargeState[i] = ROH;
                                 return true;
                             }
                   }
               }else if( nb2<atomCount ){
                        if( mol.getBond(bHtab[i][nb2]).getType() > 1 ){
                            if( nb1 >= atomCount ){
                                 chargeState[i] = ROH;
                                 return true;
                            }else if(getSymbol(i).equals("H")){
                                 chargeState[i] = ROH;
                                 return true;
                            }
                         }
                     }
            }else if( getAtom(i).getCharge() == -1 ) chargeState[i] = ROR;    // [CO-]

           // KOVALENS NITROGENEK TOLTOTT ALLAPOTBA HOZASA
        }else {
           if( getAtom(i).getCharge() == -1 ) chargeState[i] = ROR;    // [CNN-]
        }

        // The checks below can label atoms while the main loop is still running. A nitrogen tries
        // amidine, guanidine and oxime first and falls back to the imine-like test only if it is
        // still unlabelled. A non-aromatic carbon is tested for a triple bond.
        if( cHtab[i].length == 2 ){
            symb = getSymbol(i);
            if( symb.equals("N") ){
                if( !setGuaOrAmidine(i) )
                if( carboxy[i] == -1 ) setImidLikeN(i);
            }else if( !isArA(i) ){
               if( getSymbol(i).equals("C") ) {
                    isTripBondExist(i);
               }
           }
        }
        // Every path that reaches here returns false, including the two-neighbour atoms just
        // labelled, so those are not treated as terminal atoms.
        return false;
    }

    /**
     * Only the first triple bond found is used. Both atoms become an ETIN group unless the partner
     * is nitrogen (atomic number 7), though the method returns true in either case.
     */
    private boolean isTripBondExist(int ai){
       int nb,bt,pc;
       for(int i=0;i<cHtab[ai].length;i++){
          nb = cHtab[ai][i];
          if( nb < atomCount ){
              bt = mol.getBond(bHtab[ai][nb]).getType();
              if(bt == 3){
                  pc = mol.getAtom(nb).getAtno();
                  if( pc != 7 ){
                      carboxy[ai] = ETIN;
                      groupIndex[ai] = gCount;
                      carboxy[nb] = ETIN;
                      groupIndex[nb] = gCount;
                      gCount++;
                  }
                  return true;
              }
          }
       }
      return false;
    }

    /**
     * True when any heavy neighbour is joined by a bond of order above 1.
     */
    private boolean isDBExist(int ai){
       int nb;
       for(int i=0;i<cHtab[ai].length;i++){
          nb = cHtab[ai][i];
          if( (nb < atomCount) && (mol.getBond(bHtab[ai][nb]).getType() > 1) ){
              return true;
          }

       }
      return false;
    }

    // nitrogenes guanidin diamidin -----------------
    private void setImidLikeN(int ai){
       // A two-neighbour N becomes an IMIDLIKE group with its root when it has at least one
       // multiple bond, the last such neighbour being the root, and at least one single bond or
       // hydrogen. Example: R-N=C gives a group of the N and that C. The nitrogen gets KETENEROOT
       // when the root also carries another double bond, as in C=C=N.
       int nb, a=0, b=0;
       int root = 0;

       for(int i=0;i<cHtab[ai].length;i++){
          nb = cHtab[ai][i];
          if( nb < atomCount ){
              if( mol.getBond(bHtab[ai][nb]).getType() > 1 ){
                      b = 1;
                      root = nb;
              }else a = 1;
          }else a = 1;
       }

       if(a==1 && b==1){
           carboxy[ai] = IMIDLIKE;
           groupIndex[ai] = gCount;
           carboxy[root] = IMIDLIKE;
           groupIndex[root] = gCount;
           if( isKetene(ai,root) ) groupProperty[ai] = KETENEROOT;
           gCount++;
       }

    }

    /**
     * True when atom c has a heavy neighbour other than n joined by a bond of type ESTER, whose
     * value 2 makes this a double-bond test.
     */
    private boolean isKetene(int n, int c){
      int nb;
       for(int i=0;i<cHtab[c].length;i++){
          nb = cHtab[c][i];
          if( (nb < atomCount) && (nb!=n) ){
              int b = mol.getBond(bHtab[nb][c]).getType();
              if( b==ESTER )return true; 
          }
       }

      return false;
    }

    /**
     * For a two-neighbour N, the carbon joined by a double bond is the root, and a second such
     * carbon makes the method return false. Unlabelled nitrogens on the root that carry no
     * multiple bond are collected into n. Non-carbon neighbours of the N are tested as
     * hydroxyl-like or ether-like. The method returns true only when it labelled a group.
     */
    private boolean setGuaOrAmidine(int ai){
       int nb, nnb;
       int k=0;
       int[] n = {-1,-1};
       int root = 0;
       int i,j;
       int c=0;
       int a=0;
       int eb=0;
       int w=0;

       for( i=0;i<cHtab[ai].length;i++){
          nb = cHtab[ai][i];
          if( nb < atomCount ){

              if( getSymbol(nb).equals("C") ){
                    if( mol.getBond(bHtab[ai][nb]).getType() == ESTER ){
                        root = nb;
                        c++; if(c>1)return false;
                        for( j=0;j<cHtab[nb].length;j++){
                           nnb = cHtab[nb][j];
                           // n has two slots, so at most two extra nitrogens are expected on the
                           // root.
                           if( (nnb < atomCount) && (nnb != ai) && (getSymbol(nnb).equals("N")) ){
                               if( !isDBExist(nnb) ){
                                   if( nnb!= ai && carboxy[nnb] == -1 ){
                                    n[k] = nnb;
                                    k++;
                                   }
                               }
                           }
                       }
                    }
              }else{

                  int y = isMaybeAlkohol(nb);

                  if( y == ROH )a++;
                  else if( y == ROR ){ eb++; w = nb;}
              }

          }
       }

       // Priority order is a hydroxyl on the N (OXYM), then one extra nitrogen (AMIDINE), then two
       // (GUANIDINE), then an ether on the N (OXYM_ESTER with that oxygen). The hydroxyl atom
       // itself is not added here. When it is later labelled ROH, resetAlcohol copies this OXYM
       // group onto it.
       if( a != 0 ){
           carboxy[ai] = OXYM;
           if(k==1){
	       carboxy[n[0]] = OXYM; groupIndex[n[0]] = gCount;
	   }else if(k==2){
               carboxy[n[0]] = OXYM; groupIndex[n[0]] = gCount;
               carboxy[n[1]] = OXYM; groupIndex[n[1]] = gCount;
           }

           groupIndex[ai] = gCount;
           carboxy[root] = OXYM;
           groupIndex[root] = gCount;
           gCount++;
           return true;
       }

       if( k == 1 ){
          carboxy[ai] = AMIDINE;
          carboxy[n[0]] = AMIDINE;
          groupIndex[ai] = gCount;
          groupIndex[n[0]] = gCount;
          carboxy[root] = AMIDINE;
          groupIndex[root] = gCount;
          gCount++;
          return true;
       }else if( k == 2 ){
           carboxy[ai] = GUANIDINE;
           carboxy[n[0]] = GUANIDINE;
           carboxy[n[1]] = GUANIDINE;
           groupIndex[ai] = gCount;
           groupIndex[n[0]] = gCount;
           groupIndex[n[1]] = gCount;
           carboxy[root] = GUANIDINE;
           groupIndex[root] = gCount;
           gCount++;
           return true;
       }

       if( eb != 0 ){
           carboxy[ai] = OXYM_ESTER;
           carboxy[root] = OXYM_ESTER;
           carboxy[w] = OXYM_ESTER;
           groupIndex[ai] = gCount;
           groupIndex[root] = gCount;
           groupIndex[w] = gCount;
           gCount++;
           return true;
       }
       return false;
    }

    /**
     * True when the atom has two or more multiple bonds, or when its bond orders sum above 4 with
     * each hydrogen counted as 1. Example: bonds of order 2, 1, 1 and 1 sum to 5 and count, while
     * 2, 1 and 1 sum to 4 and do not.
     */
    private boolean isCrossAtom(int ai){
       int nb;
       int c=0;
       int bt=0;
       int b=0;

       for(int i=0;i<cHtab[ai].length;i++){
          nb = cHtab[ai][i];
          if( nb < atomCount ){
              bt = mol.getBond(bHtab[ai][nb]).getType();
              b += bt;
              if( bt > 1 ) c++;
          }else b++;
       }
       if(c>=2) return true;
       if(b>4) return true;

       return false;

    }

    private boolean isAraNbExist(int ai){
      int nb;
      for(int i=0;i<cHtab[ai].length;i++){
         nb = cHtab[ai][i];
         if( (nb < atomCount) && isArA(nb) ) return true;
      }
      return false;
    }

    /**
     * Counts chalcogen neighbours of the nitrogen that are terminal and not -1, plus protonated
     * two-neighbour chalcogens joined by a double bond, and accepts a count of exactly one.
     * Example: a nitrogen with two neutral terminal oxygens counts 2 and fails, while one neutral
     * terminal oxygen and one -1 oxygen count 1 and pass.
     */
    private boolean isNitroso(int nitrogen){
        int oCount=0;
        for(int i=0;i<cHtab[nitrogen].length;i++){
             int nb = cHtab[nitrogen][i];
             if( getSymbol(nb).equals("O") || getSymbol(nb).equals("S")){
                  if( (cHtab[nb].length == 1) && (getAtom(nb).getCharge() != -1 )){
                      oCount++;
                  }else if( (cHtab[nb].length == 2) && (chargeState[nb] == ROH) ){
                            // [CH+]-O  O=N[+]=O (=BOND)
                     if( mol.getBond(bHtab[nitrogen][nb]).getType() == 2 )oCount++;
                  }
             }
        }
       if(oCount==1) return true;
       return false;
    }

    /**
     * Hydrogen indices at or above atomCount are answered "H" without asking the molecule.
     */
    private String getSymbol(int i){
      if( i >= atomCount )return "H";
      MolAtom a;
      a = mol.getAtom(i);
      return a.getSymbol();
    }

    /**
     * Returns ROH or ROR for a two-neighbour chalcogen, ROH for a terminal chalcogen with negative
     * charge, and UNKNOWN for anything else.
     */
    private int isMaybeAlkohol(int atom){
       int chg;
       String symb2 = getSymbol(atom);
       if( symb2.equals("O") || symb2.equals("S") || symb2.equals("Se") || symb2.equals("Te") ){

            if(cHtab[atom].length == 2)return  isAlkohol(atom);

            else if( cHtab[atom].length == 1 ){

              chg = getAtom(atom).getCharge();
              if( chg < 0 )return ROH;
            }
        }
        return UNKNOWN;
    }

    /**
     * Reads only the first two neighbours, so the atom must have at least two. Returns ROR when
     * neither is hydrogen and ROH otherwise.
     */
    private int isAlkohol(int atom){
        int nb1 = cHtab[atom][0], nb2 = cHtab[atom][1];

        if( !(getSymbol(nb1).equals("H") || getSymbol(nb2).equals("H")) ) return ROR;
        return ROH;
    }
   
    /**
     * Runs once after the main loop and handles three cases in one pass over the atoms. When
     * several neighbours qualify, the last one in neighbour order decides.
     */
    private void resetAlcohol(){
      int nb;
      for(int i=0;i<atomCount;i++){
        // A hydroxyl labelled ROH in the main loop joins a neighbouring KETO, CARBOXYL, RNO or
        // OXYM group, copying all four labels.
        if( carboxy[i] == ROH ){
            for(int j=0;j<cHtab[i].length;j++){
               nb = cHtab[i][j];
               if( nb < atomCount ) {
                    if ( (carboxy[nb] == KETO) || (carboxy[nb] == CARBOXYL) || (carboxy[nb] == RNO) || (carboxy[nb] == OXYM) ){
                        carboxy[i] = carboxy[nb];
                        groupIndex[i] = groupIndex[nb];
                        groupType[i] = groupType[nb];
                        groupProperty[i] = groupProperty[nb];
                    }
               }
            }
        }else if( carboxy[i] == CONH2 ){
                  // The nitrogen of an amide group passes its type and property to an unlabelled
                  // nitrogen neighbour. That neighbour opens its own HYDRAZIDE group, which raises
                  // gCount.
                  if( getSymbol(i).equals("N") ){
                    for(int j=0;j<cHtab[i].length;j++){
                       nb = cHtab[i][j];
                       if( nb < atomCount ){
                             if( getSymbol(nb).equals("N") ){
                                if( carboxy[nb] == UNKNOWN ){
                                   carboxy[nb] = HYDRAZIDE;
                                   groupIndex[nb] = gCount;
                                   groupType[nb] = groupType[i];
                                   groupProperty[nb] = groupProperty[i];
                                   gCount++;
                                }
                             }
		       }
                    }
                  }
           }else if( carboxy[i] == UNKNOWN ){
               // An unlabelled atom that isDbBonded marked as negatively charged takes over the
               // whole label set of any labelled neighbour.
               if( (chargeState[i] == ROR) ){
                   for(int j=0;j<cHtab[i].length;j++){
                     nb = cHtab[i][j];
                     if( nb < atomCount ){
                         if( carboxy[nb] != -1 ){
                            carboxy[i] = carboxy[nb];
                            groupIndex[i] = groupIndex[nb];
                            groupType[i] = groupType[nb];
                            groupProperty[i] = groupProperty[nb];
                         }
                     }
                   }
               }
        }
      }

    }

    /**
     * True when either of the first two neighbours is aromatic. isDiArylEther below requires both.
     */
    private boolean isArOR(int atom){
        if( isArA(cHtab[atom][0]) || isArA(cHtab[atom][1]) )return true;
        else return false;
    }

    private boolean isArA(int atom){
       if( atom >= atomCount ) return false;
       return isArom[atom];
    }

    private boolean isDiArylEther(int atom){
       if( isArA(cHtab[atom][0]) && isArA(cHtab[atom][1]) )return true;
       return false;
    }

    /**
     * Counts heavy neighbours of the root, the terminal atom included, and how many of them are
     * not carbon. Example: in C-CH=O the root has 2 heavy neighbours plus a hydrogen, giving {1,
     * -1}. In R-N=C=O the root has 2 heavy non-carbon neighbours and no hydrogen, giving {2, index
     * of the N}. Any other root gives {-1, -1}.
     */
    private int[] isAldehyde(int ketoRoot, int keto){
        int nb, c=0, Hexist=0, hetero = 0;
        int[] r = {-1,-1};
        for(int i=0;i<cHtab[ketoRoot].length;i++){
           nb = cHtab[ketoRoot][i];
           if( nb < atomCount ){ c++;
                if( !getSymbol(nb).equals("C") ) hetero++;
           }else Hexist=1;
        }
        if( c==2 ){
            if(Hexist==1){ r[0] = 1; return r;}
            else if(Hexist == 0 && hetero == 2){
                     r[0] = 2;
                     if( cHtab[ketoRoot][0] != keto )r[1] = cHtab[ketoRoot][0];
                     else r[1] = cHtab[ketoRoot][1];
                     return r;
                 }
        }
        return r;
    }

    /**
     * Returns the first of the atom's two neighbours that is nitrogen, or UNKNOWN. Hydrogen
     * neighbours are left as empty strings and never match.
     */
    private int chargedNitroso(int SorO){
         String symb1="",symb2="";
         if( cHtab[SorO][0] < atomCount ) symb1 = getSymbol(cHtab[SorO][0]);
         if( cHtab[SorO][1] < atomCount ) symb2 = getSymbol(cHtab[SorO][1]);
         if( symb1.equals("N") )return cHtab[SorO][0];
         else if( symb2.equals("N") )return cHtab[SorO][1];
         else return UNKNOWN;
    }

    /**
     * Returns the property, type and group number of the first atom among the terminal atom, aN[0]
     * and aN[1] that already has a property. When none does, all three entries are UNKNOWN.
     */
    private int[] isGroupAssignedYet(int i, int[] aN, int rootC){
       int[] c = {UNKNOWN,UNKNOWN,UNKNOWN};
       if( groupProperty[i] != UNKNOWN  ){
            c[0] = groupProperty[i];  c[1] = groupType[i];  c[2] = groupIndex[i];
            return c;
       }else if( (aN[0] != UNKNOWN) && (groupProperty[aN[0]] != UNKNOWN) ){
                 c[0] = groupProperty[aN[0]];  c[1] = groupType[aN[0]];  c[2] = groupIndex[aN[0]];
                 return c;
       }else if( (aN[1] != UNKNOWN)&&(groupProperty[aN[1]] != UNKNOWN) ){
                 c[0] = groupProperty[aN[1]];  c[1] = groupType[aN[1]];  c[2] = groupIndex[aN[1]];
                 return c;
       }else if( groupProperty[i] != UNKNOWN ){
                 c[0] = groupProperty[rootC]; c[1] = groupType[rootC]; c[2] = groupIndex[rootC];
                 return c;
       }
       return c;
    }


    /**
     * These getters hand out the internal arrays themselves, filled by the last setGroups call, so
     * a caller's changes are seen by this object too. getGroups returns the per-atom group codes,
     * not the per-group atom lists.
     */
    public int[] getGroupIndex(){
        return groupIndex;
    }
    public int[] getGroupType(){
        return groupType;
    }
    public int[] getGroupProperty(){
        return groupProperty;
    }
    public int[] getGroups(){
        return carboxy;
    }
    public int[] getChargeState(){
        return chargeState;
    }
    public boolean getNitroFlag(){
        return nitroFlag;
    }

    public boolean getEsterFlag(){
        return esterFlag;
    }

    public boolean getEtherFlag(){
        return etherFlag;
    }

    public boolean getKetoFlag(){
        return ketoFlag;
    }

    public boolean getCyanoFlag(){
        return cyanoFlag;
    }
}
