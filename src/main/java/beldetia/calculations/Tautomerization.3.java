package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

public class Tautomerization {

    MolAtom[] atomArray;
    Molecule oMol;

    int atomCount;

    int[] notSpontanDonor;
    int[] notSpontanAcceptor;

    int[] initHCount;
    int[] initLPCount;

    int[] heteroD;
    int[] heteroA;

    int[] DonAcc;

    int exclAra;
    int[] exAra;
    int exclAli;
    int[] exAli;

    int islandCount;
    /**
     * 0 means unassigned, -1 means dropped, and 1 to islandCount is the island number.
     */
    int[] IslandIndex;

    Interaction HBDA;

    int[] initExpHCount;

    int chgCount;

    int[] sAtom;

    boolean tSearch = false;
    int dCount;
    int aCount;
    int[] Donors;
    int[] Acceptors;
    int[] protonC;

    // Keeps the donor and acceptor atoms whose group type allows a tautomeric shift
    private void fixStableGroups() {
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int j = 0;  //Donor count
        int k = 0;  //Acceptors count
        for(int i=0;i<atomCount;i++){
            if(isDonor(i)){
                int type = HBDA.charge.pg.carboxy[i];
                int prop = HBDA.charge.pg.groupProperty[i];
                // An empty branch drops the atom. Donor tests come first, so an atom that is both
                // donor and acceptor is judged only by the donor rules and lands only in Donors.
                // td and ta hold at most atomCount entries because each atom is added once.
                if(((type == 1200) && (cHtab[i].length == 4)) ||
                        (prop == 422) ||
                        (type == 1400) ||
                        (type == 2) ||
                        (type == 700) ||
                        (type == 600) ||
                        (type == 100) ||
                        (type == 1300)){
                }
                else if(prop == 600){
                    td[j] = i;
                    j++;
                }
                else if(prop == 800){
                    td[j] = i;
                    j++;
                }
                else if((type == 300) ||
                        (type == 1000) ||
                        (type == 100) ||
                        (type == 400)){
                }
                else if(type == 800){
                }
                else if((type == 200) || (type == 500)){
                    // Types 200 and 500 stay unless their property is 410 or 411. Property 409
                    // stays only when isPartOfDelocAbleRing holds.
                    if(((prop != 409) || isPartOfDelocAbleRing(i)) && (prop != 411) && (prop != 410)){
                        td[j] = i;
                        j++;
                    }
                }
                else {
                    td[j] = i;
                    j++;
                }
            }
            else if(isAcceptor(i)){
                int type = HBDA.charge.pg.carboxy[i];
                int prop = HBDA.charge.pg.groupProperty[i];
                if(((type == 1200) && (cHtab[i].length == 4)) ||
                        (prop == 422) ||
                        (type == 1400) ||
                        (type == 2) ||
                        (type == 100) ||
                        (type == 1300) ||
                        (prop == 600) ||
                        (type == 700) ||
                        (type == 600)){
                }
                else if((type == 200) || (type == 500)){
                    if(((prop != 409) || isPartOfDelocAbleRing(i)) && (prop != 411) && (prop != 410)){
                        ta[k] = i;
                        k++;
                    }
                }
                else if((type == 300) ||
                        (type == 1000) ||
                        (type == 100) ||
                        (type == 400) ||
                        (type == 800)){
                }
                else{
                    ta[k] = i;
                    k++;
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for(int i=0;i<dCount;i++)
            Donors[i] = td[i];

        aCount = k;
        Acceptors = new int[aCount];
        for(int i=0;i<aCount;i++)
            Acceptors[i] = ta[i];
    }

    private boolean isPartOfDelocAbleRing(int ai){
        // A ring atom counts when its ring is not stable. A chain atom is judged by its first ring
        // neighbour in cHtab order, so any later ring neighbours are never examined.
        if(HBDA.charge.isInRing[ai])
            return !isStableRing(ai);
        else{
            if(protonC[ai]==7)
                return false;
            for(int i=0;i<cHtab[ai].length;i++){
                int nb = cHtab[ai][i];
                if(nb<atomCount){
                    if(HBDA.charge.isInRing[nb])
                        return !isStableRing(nb);
                }
            }
        }
        return false;
    }


    private void excludeLoneCarbonDonors(){
        int k=0;
        int[] td = new int[dCount];
        for(int i=0;i<dCount;i++){
            int a = Donors[i];
            td[i] = a;
            // Only donors with protonC 6 and exactly four cHtab entries are tested. One donor or
            // acceptor among their heavy neighbours keeps them.
            if((protonC[a] == 6) && (cHtab[a].length == 4)){
                boolean find = false;
                for(int j=0;(!find)&&(j<4);j++){
                    int nb = cHtab[a][j];
                    if(nb<atomCount){
                        if(isDonor(nb)||isAcceptor(nb)){
                            find = true;
                        }
                    }
                }
                if(!find){
                    // -1 marks removal for the compaction below. No atom index is negative, so the
                    // mark is never mistaken for an atom.
                    td[i] = -1;
                    k++;
                }
            }
        }
        int d = dCount - k;
        Donors = new int[d];
        k = 0;
        for(int i=0;i<dCount;i++){
            if(td[i] != -1){
                Donors[k] = td[i];
                k++;
            }
        }
        dCount = d;
    }

    private void excludeNonSpontanDonAcc(){
        int d;
        int[] td = new int[dCount];
        int k=0;
        for(int i=0;i<dCount;i++){
            int a = Donors[i];
            td[i] = a;
            // An atom is removed only when it is flagged -1 in both notSpontan arrays. The same
            // rule is applied to Acceptors further down.
            if((notSpontanDonor[a] == -1) && (notSpontanAcceptor[a] == -1)){
                    td[i] = -1;
                    k++;
            }
        }
        d = dCount - k;
        Donors = new int[d];
        k = 0;
        for(int i=0;i<dCount;i++){
            if(td[i] != -1){
                Donors[k] = td[i];
                k++;
            }
        }
        dCount = d;

        int[] ta = new int[aCount];
        k=0;
        for(int i=0;i<aCount;i++){
            int a = Acceptors[i];
            ta[i] = a;
            if((notSpontanDonor[a] == -1) && (notSpontanAcceptor[a] == -1)){
                    ta[i] = -1;
                    k++;
            }
        }
        d = aCount - k;
        Acceptors = new int[d];
        k = 0;
        for(int i=0;i<aCount;i++){
            if(ta[i] != -1){
                Acceptors[k] = ta[i];
                k++;
            }
        }
        aCount = d;
    }
    private boolean isStableRing(int ai){
        // A ring is stable when every heavy neighbour either has protonC 6 with four cHtab entries
        // or shares ai's groupIndex.
        for(int i=0;i<cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb<atomCount){
                if(protonC[nb] !=6 || cHtab[nb].length != 4)
                    if(HBDA.charge.pg.groupIndex[nb] != HBDA.charge.pg.groupIndex[ai])
                        return false;
            }
        }
        return true;
    }

    private boolean isAlphaLpDonorNb(int ai){
        boolean a = false;
        boolean b = false;
        for(int i=0;i<cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb<atomCount){
                if(isDonor(nb))
                    if(initLPCount[nb] != 0)
                        a = true;
            }
            else
                b = true;
        }
        // True when ai itself starts with hydrogens and some heavy neighbour is a donor with lone
        // pairs.
        if(a)
            if(initHCount[ai] != 0)
                return true;
        return false;
    }

    private boolean isBetaLpDonorNb(int ai){
        boolean a = false;
        boolean b = false;
        for(int i=0;i<cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb<atomCount){
                if(isDonor(nb))
                    if(isAlphaLpDonorNb(nb))
                        a = true;
            }
            else
                b = true;
        }
        // Needs both a donor neighbour that passes isAlphaLpDonorNb and at least one hydrogen
        // entry, that is, an index at or above atomCount.
        if(a)
            if(b)
                return true;
        return false;
    }

    int[] initCharge;
    boolean chargeFlag;
    private void setInitCharge(){
        initCharge = new int[atomCount];
        chgCount = 0;
        for(int i=0;i<atomCount;i++){
            initCharge[i] = atomArray[i].getCharge();
            if(initCharge[i] != 0)
                chgCount++;
        }
    }

    boolean protectCharge = true;
    boolean chargeResonance = true;
    boolean getResStructures = false;

    private void setChargeFlag(){
        chargeFlag = false;
        // The early returns run in priority order. protectCharge wins unless resonance structures
        // are requested. Requesting them sets the flag even when no atom is charged.
        if(protectCharge && !getResStructures)
            return;
        if(!chargeResonance)
            return;

        if(getResStructures){
            chargeFlag = true;
            return;
        }
        if(chgCount==0)
            return;

        boolean nCharge = false;
        boolean pCharge = false;
        boolean rXdb = false;

        //for aci form + ketone
        int[] d = new int[chgCount];
        int x,i,k;
        for(x=0;x<chgCount;x++)
            d[x] = -1;
        k=0;
        for(i=0;i<atomCount;i++){
            if((initCharge[i] != 0) && isDelocNeighbours(i)){
                if(isDonor(i) || isAcceptor(i)){
                    chargeFlag = true;
                    if(initCharge[i] < 0)
                        nCharge = true;
                    else if(initCharge[i] > 0){
                        if(isDBonded(i))
                            pCharge = true;
                        else if (isEmptyShell(i))
                            pCharge = true;

                    }

                }
                else{
                    if(initCharge[i] > 0)
                        if(isDBonded(i)){
                            d[k] = i;
                            k++;
                            rXdb = true;
                        }
                }
            }

        }


        // A negative donor/acceptor together with a positive, double-bonded atom that is neither
        // donor nor acceptor takes precedence. The positive atoms are appended to Acceptors before
        // the count reduction.
        if(nCharge && rXdb){
            setAccPlusKeto(d);
            chargeFlag = true;
            //hardcode for all salts
            reduceDonAccCount();

            return;
        }

        if(pCharge && nCharge){
            if(pCharge && nCharge){
                chargeFlag = true;

                //hardcode for all salts
                reduceDonAccCount();

                return;
            }
            return;
        }

        // Reached when no salt-like pair was found, so any flag set inside the atom loop is
        // discarded.
        chargeFlag = false;
    }


    private void setAccPlusKeto(int[] p){
        int i;
        // Sized atomCount, which assumes aCount plus the appended atoms fits. The appended atoms
        // were neither donors nor acceptors, so they are not duplicates.
        int[] ta = new int[atomCount];
        for(i=0;i<aCount;i++)
           ta[i] = Acceptors[i];
        int j = aCount;
        for(i=0;i<chgCount;i++)
            if(p[i] != -1){
                ta[j] = p[i];
                j++;
            }
        aCount = j;
        Acceptors = new int[aCount];
        for(i=0;i<aCount;i++)
            Acceptors[i] = ta[i];
    }

    int[] delocAble;
    int sphereSize;

    private boolean isDBonded(int ai){
        for(int i=0;i<cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb<atomCount){
                // bHtab[ai][nb] gives the bond index for the atom pair. A type above 1 counts, and
                // so does any aromatic neighbour.
                if(oMol.getBond(bHtab[ai][nb]).getType() > 1 )
                    return true;
                if(isArA(nb))
                    return true;
            }
        }
        return false;
    }


private boolean isDelocNeighbours(int a){
        for(int i=0;i<cHtab[a].length;i++){
                int nb = cHtab[a][i];
                if(nb< atomCount){
                        if(delocAble[nb] == 1)
                            return true;
                }
        }
    return false;
}


    boolean dominantTautomerization = false;

    boolean restrict;

    int[][] cHtab;
    int[][] bHtab;

    // Donors first, then Acceptors
    private void setDonAccArray(){
        int i = 0;
        int j = 0;
        DonAcc = new int[dCount + aCount];
        for(;i<dCount;i++)
            DonAcc[i] = Donors[i];
        while(i<dCount + aCount){
            DonAcc[i] = Acceptors[j];
            i++;
            j++;
        }
    }

    private void setDonAccIslands(){
        excludeSaturatedAliCarbonDonors();
        setDonAccArray();               //Refresh for delocalization path start

        createSaturatedAliCarbonDonors();
        setDonAccArray();              //Refresh for delocalization path start

        int x,y,p;
        heteroD = new int[dCount];      //hetero atoms donors indexing
         for(x=0;x<dCount;x++){
              heteroD[x] = -1;
          }
        heteroA = new int[aCount];      //hetero atoms acceptors indexing
         for(x=0;x<aCount;x++){
              // heteroA starts with every acceptor index and heteroD with -1. The outer loop
              // repeats while the number of non -1 entries in either array still changes.
              heteroA[x] = Acceptors[x];
          }
          int dc0,dc,dd0,aa0,a0,d0;
          // d0 and a0 start one above the counts, so the outer loop always makes its first pass.
          d0 = dCount+1;
          a0 = aCount+1;
          int x0 = 0;
          int p0 = 0;

          boolean next = false;
          dc0 = dCount;dc=0;
          dd0 = dCount;aa0 = aCount;


        // repeat until the donor/acceptor counts and the hetero atom counts are stable
        while(((dd0 != d0 || aa0 != a0)) || next)
        {
                d0 = dCount;
                a0 = aCount;
                setTrueHeteroDonor();
                addLatentCarbonAraAcceptors();
                dc0 = dCount;
                dc = 0;
                // Repeats until a pass leaves dCount unchanged.
                while(dc0 != dc){
                        dc = dCount;
                        addTerminalCarbonAliDonors();
                        dc0 = dCount;
                }
                dc0 = dCount;
                // Setting dc one above dc0 forces at least one pass.
                dc = dc0 + 1;
                while(dc0 != dc){
                        dc0 = dCount;
                        addLatentCarbonAliDonors();
                        dc = dCount;
                }
                dc0 = dCount;
                dc = dc0 + 1;
                while(dc0 != dc){
                        dc = dCount;
                        addLatentToluolCarbon3();
                        dc0 = dCount;
                }
                dd0 = dCount; aa0 = aCount;
                x = 0;
                p = 0;
                for(y=0;y<heteroA.length;y++)
                    if(heteroA[y]!=-1)
                        x++;
                for(y=0;y<heteroD.length;y++)
                    if(heteroD[y]!=-1)
                        p++;
                next = false;
                if((x != x0)||(p != p0)){
                    x0 = x;
                    p0 = p;
                    next = true;
                }
        }
        exAli = new int[dCount + aCount];
        exclAli = 0;
        for(int i=0;i<dCount + aCount;i++)
            exAli[i] = -1;

        int w0 = dCount + aCount;
        // wc starts above w0 to force a first pass. The loop ends once excludeFalseDonAccAtom
        // removes nothing. Removals by excludeTerminalDBondedAtom are only seen in the next pass's
        // wc.
        int wc = w0 + 1;
        while(w0 < wc){
            wc = dCount + aCount;
            excludeFalseDonAccAtom();
            w0 = dCount + aCount;
            excludeTerminalDBondedAtom();
        }
        excludeFalseHeteroDonor();

        excludeFalseHeteroAraAcceptor();

        excludeLoneDA();

        setDonAccArray();   //initial  Donors / Acceptors array refresh
        setInitECount();
        setInitBonds();

        // Without both donors and acceptors, every atom is dropped unless a ketene form can exist.
        if((dCount == 0)||(aCount == 0))
            if(!isKetenCanExist(0))
                excludeAllDA();
    }

     private boolean isDomExcl(int ai){


            if(!dominantTautomerization)
                return false;
            if((notSpontanDonor[ai] == -1) && (notSpontanAcceptor[ai] == -1))
                return true;
            return false;
    }


    private boolean isKetenCanExist(int islandIndx){

        if(aCount != 0){
        boolean ha = false;
            for (int i=0;i<aCount;i++)
                {
                int a = Acceptors[i];
                // Compares against islandCount, the island currently being built, and not against
                // the parameter.
                if(IslandIndex[a] == islandCount)
                    if(protonC[a] !=6)
                        if(isHExist(a))
                            if(HBDA.charge.pg.groupProperty[a] == 3200)
                                return true;
                }
       }

        if(isKeteneCanBeFormed(islandIndx))
            return true;

      return false;

    }

    private boolean isKeteneCanBeFormed(int islandIndx){
         if(aCount != 0){
            boolean cond1 = false;
            boolean cond2 = false;

            for(int i=0;i<aCount;i++){
                int a = Acceptors[i];
                if(IslandIndex[a] == islandCount)
                    if(isDBonded(a)){
                        if(isHExist(a))
                            cond2 = true;
                        else if(protonC[a] !=6)
                            cond1 = true;
                    }
            }
            // Needs one double-bonded acceptor that carries hydrogen and another double-bonded
            // acceptor, protonC not 6, that carries none.
            if(cond1 && cond2)
                return true;
         }
        return false;
    }

    private boolean isSingleBondedAccNbExist(int ai){
            for(int i=0;i<cHtab[ai].length;i++){
                    int nb = cHtab[ai][i];
                    if(nb<atomCount)
                            if(oMol.getBond(bHtab[ai][nb]).getType() == 1)
                                    if(isAcceptor(nb))
                                            return true;
            }
        return false;
    }


    private boolean isHExist(int a){
        for(int i=0;i<cHtab[a].length;i++){
            int nb = cHtab[a][i];
            // Neighbour entries at or above atomCount stand for hydrogens here and in every
            // nb<atomCount test.
            if(nb >=atomCount)
                return true;
        }
        return false;
    }



    private int getExAraIndx(int ai){
        // Only the first exclAra entries are live. -1 means the atom is not excluded.
        for(int i=0;i<exclAra;i++)
            if(exAra[i] == ai)
                return i;
        return -1;
    }

    private boolean isExAraAtom(int ai){
        for(int i=0;i<exclAra;i++)
            if(exAra[i] == ai)
                return true;
        return false;
    }


    private void excludeAllDA(){
        dCount = 0;
        // Empty arrays rather than null, so later loops over Donors and Acceptors still run with
        // zero length.
        Donors = new int[0];

        aCount = 0;
        Acceptors = new int[0];
    }

     private void setTauIslands(){
         tSearch = true;
         int i;
         int size0 = dCount + aCount;
         double tauID[][] = null;
         islandCount = 0;
         int keyAtom = 0;

         clearFalseAraIslands();


         int[] tauAtoms = new int[size0];
         for(i=0;i<size0;i++)
             tauAtoms[i] = getDonAccAtom(i);

         boolean find = false;
         if(size0 != 0){
             find = true;
             islandCount = 1;
             keyAtom = tauAtoms[0];
         }

         int j;
         while(find){
             restrict = false;
             calcDelocPath(keyAtom,-1,-1);

            // calcDelocPath fills the first sphereSize entries of sAtom, which are read below. The
            // key atom is numbered separately.
            IslandIndex[keyAtom] = islandCount;
            j = 0;
            int ya = 0;
            int yd = 0;
            if(isDonor(keyAtom))
                yd++;
            if(isAcceptor(keyAtom))
                ya++;
            while(j<sphereSize){
                int sa = sAtom[j];
                if(isDonor(sa)){
                   IslandIndex[sa] = islandCount;
                   yd++;
                }
                else if(isAcceptor(sa))
                {
                   IslandIndex[sa] = islandCount;
                   ya++;

                }
                else if(isExcludedAtom(sa)){
                    IslandIndex[sa] = islandCount;
                }
                j++;
            }
            // An island with no donors or no acceptors is dropped unless a ketene can form. Its
            // atoms get -1 so they are never picked as key atoms again, and the number is reused
            // by the next island.
            if((ya == 0)||(yd==0)){
                if(!isKetenCanExist(islandCount))
                {
                   for(i=0;i<atomCount;i++)
                        if(IslandIndex[i] == islandCount)
                            IslandIndex[i] = -1;
                   islandCount--;
                }
            }

            find = false;
            for(int k=0;(k<size0) && (!find);k++)
                if(IslandIndex[tauAtoms[k]] == 0){
                    find = true;
                    keyAtom = tauAtoms[k];
                    islandCount++;
                }
         }
    tSearch = false;
    }

     private void clearFalseAraIslands(){
        int i;
        int c,ind = 0;
        int a;
        int[] used = new int[atomCount];
        for(i=0;i<atomCount;i++)
            if(isArA(i))
                if(used[i] == 0){
                    ind = HBDA.charge.getLargestAraRingIndex(i);
                    if(ind != -1){
                        c = 0;
                        for(int j=0;j<HBDA.charge.aAtoms[ind].length;j++){
                            a = HBDA.charge.aAtoms[ind][j];
                            // Marks the whole ring so its other atoms do not process it again.
                            used[a] = 1;
                            if(isExAraAtom(a))
                                c++;
                        }
                        // When every atom of the largest aromatic ring through i is excluded, all
                        // of them are readmitted. getExAraIndx cannot return -1 here because c
                        // counted each one.
                        if(c==HBDA.charge.aAtoms[ind].length){
                          for(int j=0;j<HBDA.charge.aAtoms[ind].length;j++){
                                a = HBDA.charge.aAtoms[ind][j];
                                exAra[getExAraIndx(a)] = -1;
                            }
                        }
                    }
                }
    }




    private void createDataSgroups()//Only electron density
    {
       int hd = 0;
       int ht = 0;
       int indx;
       int[] hType = new int[9];
       for(int i=0;i<islandCount;i++){
           // Islands are numbered from 1, so island i of the loop is i+1.
           MolAtom[] a = getIslandMolAtoms(i+1);
           DataSgroup dsg = new DataSgroup(oMol);
	   for(int j=0;j<a.length;j++){
	      oMol.setSgroupParent(a[j],dsg,true);
              indx = oMol.indexOf(a[j]);
              if(isDonor(indx) || isAcceptor(indx)){
                hType = getExpHDTCountTypes(initExpHCount[indx]);
                hd += hType[1] + hType[4];
                ht += hType[0] + hType[5];
                removeIsotopeHydrogens(hType,indx);
              }
	    }
	    dsg.setFieldName("BEC");
            String be = String.valueOf(getBondingElectronCount(i+1));
            // The data string reads "<bonding electrons>e<hd>D<ht>T", for example 8e1D0T.
            be = be + "e"+String.valueOf(hd)+"D" + String.valueOf(ht) + "T";
            dsg.setData(be);   //Bonding Electrones count information
	}
        // Bond types are changed only after getBondingElectronCount has read them for every
        // island.
        setAnyBondType();
        setExplicitHydrogens(oMol,-1);



    }


    private void removeIsotopeHydrogens(int[] hType, int aindx){
            // initExpHCount packs counts by decimal weight: 1 for hType[0], 10 for hType[1], 10000
            // for hType[4] and 100000 for hType[5]. For example, hType[0]=2 and hType[1]=1
            // subtract 12.
            initExpHCount[aindx] += -100000 * hType[5] - 10000 * hType[4] - 10 * hType[1] - hType [0];
       }


    private int getBondingElectronCount(int rIndex){
        int sing = 0;
        int doub = 0;
        int trip = 0;
        int impH = 0;
        int bt;
        for(int aind = 0;aind<atomCount;aind++){
            if(IslandIndex[aind] == rIndex){
                MolAtom a = oMol.getAtom(aind);
                for(int kk=0;kk<cHtab[aind].length;kk++){
                    int nb = cHtab[aind][kk];
                    if(nb< atomCount){
                        if(IslandIndex[nb] == rIndex){
                            // Each bond inside the island is visited from both ends, so it is
                            // counted twice. A single C=O island gives doub=2 and returns 4. Bond
                            // types other than 1 to 3 add nothing.
                            bt = oMol.getBond(bHtab[nb][aind]).getType();
                            switch(bt){
                                case 1: sing++;
                                    break;
                                case 2: doub++;
                                    break;
                                case 3: trip++;
                                    break;
                            }
                        }
                    }
                    else
                        impH++;
                }
            }
        }
        return 1*sing+2*doub+3*trip;
    }

}
