package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Tautomerization {

    Molecule oMol;
    Interaction HBDA;
    int[][] cHtab;
    int[][] bHtab;
    int[] Acceptors;
    int[] Donors;
    int dCount;
    int aCount;
    int atomCount;

    int sphereSize;

    int[][] di;

    int[] delocAble;

    int[] sAtom;
    int[] aAtom;



    int[][] initBonds;
    int[] initCharge;
    int[] initHCount;
    int[] initRCount;
    int[] nbCount;
    int[] protonC;


    boolean restrict;
    int[] IslandIndex;
    int islandCount;

    int pL = 4;
    int[] heteroD;

    int[] heteroA;

    /**
     * Counts first and then fills, so the array has exactly one slot per atom whose IslandIndex
     * equals indx. indx is compared as given, while setAnyBondType numbers islands from 1.
     */
    private MolAtom[] getIslandMolAtoms(int indx){
    int c = 0;
        for(int i = 0;i < atomCount; i++){
            if(IslandIndex[i] == indx)
                c++;
        }
        MolAtom[] y = new MolAtom[c];
        int k = 0;
        for(int i = 0;i < atomCount; i++){
            if(IslandIndex[i] == indx){
                y[k] = oMol.getAtom(i);
                k++;
            }
        }
        return y;
    }

    // Bonds lying inside the same island get bond type 0.
    private void setAnyBondType(){
        // The island numbers checked run from 1 to islandCount. Each bond inside an island is
        // reached from both ends, which only repeats the same setType(0).
        for(int indx = 0;indx < islandCount; indx++){
            for(int i = 0; i< atomCount;i++){
                if(IslandIndex[i] == indx + 1){
                    MolAtom a = oMol.getAtom(i);
                    for(int j = 0;j < a.getEdgeCount();j++){
                        MolBond actBond = a.getBond(j);
                        MolAtom aa = actBond.getOtherAtom(a);
                        int aindx = oMol.indexOf(aa);
                        if(IslandIndex[aindx] == indx + 1){
                            actBond.setType(0);
                        }
                    }
                }
            }
        }
    }


    /**
     * Drops non-aromatic carbon donors with four cHtab entries and marks them delocAble -1.
     * addLatentToluolCarbon3 later looks only at carbons with that mark. All other donors keep
     * their order.
     */
    private void excludeSaturatedAliCarbonDonors(){
        int j = 0;
        int[] td = new int[atomCount];
        for(int i = 0;i < dCount;i++){
            int a = Donors[i];
            if(isArA(a) == false){
                if(protonC[a] == 6){
                    if(cHtab[a].length != 4){
                        td[j] = a;
                        j++;
                    }
                    else{
                        delocAble[a] = -1;
                    }
                }
                else {
                    td[j] = a;
                    j++;
                }
            }
            else{
                td[j] = a;
                j++;
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for(int i = 0;i < dCount;i++){
            Donors[i] = td[i];
        }
    }



    /**
     * Donors is rebuilt from scratch in atom-index order. Current donors are kept, and saturated
     * carbons (four cHtab entries) are added when a hetero acceptor lies on their delocation path.
     * Each atom is added at most once, because find ends the ring retry.
     */
    private void createSaturatedAliCarbonDonors(){
        int j = 0;
        int[] td = new int[atomCount];
        int[] z = new int[4];
        for(int i = 0;i < atomCount;i++){
            if(isDonor(i)){
                td[j] = i;
                j++;
            }
            else if(protonC[i] == 6 && cHtab[i].length == 4){
                // restrict is set before every calcDelocPath call: false for an open search, and
                // true when the path starts through a chosen ring neighbour.
                restrict = false;
                calcDelocPath(i,-1,-1);
                int t = getUnsaturatedBondCount(i);
                if(isHeteroAcceptorExist(t)){
                    td[j] = i;
                    delocAble[i] = 1;
                    j++;
                }
                else{
                    if(HBDA.charge.isInRing[i]){
                        restrict = true;
                        z = getNbSphereAtoms(nbCount[i]);
                        boolean find = false;
                        for(int v = 0;v < 4 && find == false;v++){
                            // Slots of -1 from getNbSphereAtoms are skipped.
                            if(z[v] != -1 && HBDA.charge.isInRing[z[v]]){
                                calcDelocPath(i,z[v],i);
                                t = getUnsaturatedBondCount(i);
                                if(isHeteroAcceptorExist(t)){
                                    td[j] = i;
                                    delocAble[i] = 1;
                                    j++;
                                    find = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for(int i = 0;i < dCount;i++){
            Donors[i] = td[i];
        }
    }

    /**
     * heteroD is read by position, so it must still line up with Donors when this runs. An entry
     * of -1 drops the donor, and the kept donors stay in their original order.
     */
    private void excludeFalseHeteroDonor(){
        int j = 0;
        int[] td = new int[atomCount]; 
        for(int i = 0;i < dCount;i++){
            int a = Donors[i];
            if(heteroD[i] != -1){
                    td[j] = a;
                    j++;
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for(int i = 0;i < dCount;i++){
            Donors[i] = td[i];
        }
    }

    /**
     * Unconfirmed aromatic acceptors are moved to exAra, after any atoms already there. exa has
     * araCount slots, so no more than araCount acceptors may be moved. When nothing is moved,
     * Acceptors is left as it is.
     */
    private void excludeFalseHeteroAraAcceptor(){
        int j = 0;
        int[] ta = new int[atomCount];
        int k = 0;
        int[] exa = new int[araCount];
        for(int i = 0;i < aCount;i++){
            int a = Acceptors[i];
            if(isArA(a) && heteroA[i] == -1){
                exa[k] = a;
                k++;
            }
            else{
                ta[j] = a;
                j++;
            }
        }
        if(k != 0){
            int[] ea = new int[exclAra];
            for(int i = 0;i < exclAra;i++){
                ea[i] = exAra[i];
            }
            exAra = new int[exclAra + k];
            for(int i = 0;i < exclAra;i++){
                exAra[i] = ea[i];
            }
            for(int i = exclAra;i < exclAra + k;i++){
                exAra[i] = exa[i -exclAra];
            }
            exclAra = exclAra + k;
            aCount = j;
            Acceptors = new int[aCount];
            for(int i = 0;i < aCount;i++){
            	Acceptors[i] = ta[i];
            }
        }

    }

/**
 * Works like the aromatic case, except that carbons (protonC 6) stay in Acceptors even when
 * unconfirmed. exa has aCount slots, which always fits.
 */
private void excludeFalseHeteroAliAcceptor(){
        int j = 0;
        int[] ta = new int[atomCount]; 
        int k = 0;
        int[] exa = new int[aCount];
        for(int i = 0;i < aCount;i++){
            int a = Acceptors[i];
            if(isArA(a) == false && heteroA[i] == -1 && protonC[a] != 6){
                exa[k] = a;
                k++;
            }
            else{
                ta[j] = a;
                j++;
            }
        }
        if(k != 0){
            int[] ea = new int[exclAli];
            for(int i = 0;i < exclAli;i++){
                ea[i] = exAli[i];
            }
            exAli = new int[exclAli + k];
            for(int i = 0;i < exclAli;i++){
                exAli[i] = ea[i];
            }
            for(int i = exclAli;i < exclAli + k;i++){
                exAli[i] = exa[i -exclAli];
            }
            exclAli = exclAli + k;
            aCount = j;
            Acceptors = new int[aCount];
            for(int i = 0;i < aCount;i++){
                Acceptors[i] = ta[i];
            }
        }
    }

    /**
     * heteroD[i] belongs to Donors[i], and an entry holding the donor's own atom index marks it as
     * confirmed. Carbons, and atoms that fail isSingleBondedAlphaAtom, are confirmed at once. The
     * others need a beta acceptor or a suitable neighbour.
     */
    private void setTrueHeteroDonor(){
        for(int i = 0;i < dCount;i++){
                int a = Donors[i];
                if (protonC[a] != 6){
                    if(isSingleBondedAlphaAtom(a)){
                        if(isBetaAcceptor(a)){
                            heteroD[i] = a;
                        }
                        else{
                            for(int j = 0;j < cHtab[a].length;j++){
                                int nb = cHtab[a][j];
                                if(nb < atomCount){
                                    if (protonC[nb] == 6){
                                        if(isDonor(nb) || isAcceptor(nb)){
                                            heteroD[i] = a;
                                        }
                                    }
                                    else{
                                        // isHeteroDCorrect reads heteroD while this loop is still
                                        // filling it. A neighbour counts as confirmed only if it
                                        // was confirmed earlier in this loop or before the call,
                                        // so reordering Donors can change the result.
                                        if(isDonor(nb) && isHeteroDCorrect(nb)){
                                            heteroD[i] = a;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else{
                        heteroD[i] = a;
                    }
                }
                else{
                    heteroD[i] = a;
                }
            }
    }

    /**
     * Only entries that are still -1 are tested, and an entry that is already set is never cleared
     * here. isBetaDorAexist reads heteroA while this loop fills it, so the order of Acceptors
     * matters.
     */
    private void setTrueHeteroAcceptor(){
        for(int i = 0;i < aCount;i++){
            int a = Acceptors[i];
            if (heteroA[i] == -1){
                if(isBetaDorAexist(a)){
                    heteroA[i] = a;
                }
            }
        }
    }

    // Checks the alpha and beta neighbours of an acceptor for a matching donor or acceptor.
    private boolean isBetaDorAexist(int acc){
        // Returns on the first match. A non-aromatic neighbour over a single bond goes to the
        // first branch, and a multiple bond or an aromatic neighbour goes to the else branch. When
        // acc is a carbon (protonC 6), a donor match also needs a non-carbon partner or an
        // alpha-beta double bond found by isAlphaBetaDBExist.
        for(int i = 0;i < cHtab[acc].length;i++){
                int nb = cHtab[acc][i];
                if(nb < atomCount){
                    int bt = oMol.getBond(bHtab[acc][nb]).getType();
                    if(bt == MolBond.SINGLE && isArA(nb) == false){
                        if(isHeteroDCorrect(nb) || isHeteroACorrect(nb)){
                            for(int j = 0;j < cHtab[nb].length;j++){
                                int nnb = cHtab[nb][j];
                                if(nnb < atomCount){
                                    // nnb != acc stops the acceptor test from matching acc itself
                                    // along the path back.
                                    if(isHeteroACorrect(nb) && isHeteroACorrect(nnb) && nnb != acc){
                                        return true;
                                    }
                                    else{
                                        if(isHeteroDCorrect(nb) && isHeteroDCorrect(nnb)  ){
                                            if(protonC[acc] != 6){
                                                return true;
                                            }
                                            else{
                                                if(protonC[nnb] != 6){
                                                    return true;
                                                }
                                            }
                                        }
                                        if(isHeteroDCorrect(nb)){
                                            if(isDonor(nnb) || initHCount[nnb] != 0){
                                                if(protonC[acc] != 6){
                                                    return true;
                                                }
                                                else{
                                                    if(protonC[nnb] != 6){
                                                        return true;
                                                    }
                                                    else{
                                                        if(isAlphaBetaDBExist(acc,nb)){
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else{
                                            if(isHeteroACorrect(nb) ){
                                                if((isDonor(nnb) || initHCount[nnb] != 0)){
                                                    if(protonC[acc] != 6){
                                                        return true;
                                                    }
                                                    else{
                                                        if(protonC[nnb] != 6){
                                                            return true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else{
                        // A non-aromatic acceptor with a multiple bond to a confirmed aromatic
                        // acceptor counts at once.
                        if(isArA(acc) == false && bt != MolBond.SINGLE && isHeteroACorrect(nb) && isArA(nb)){
                            return true;
                        }
                        for(int j = 0;j < cHtab[nb].length;j++){
                            int nnb = cHtab[nb][j];
                            if(nnb < atomCount){
                                if(isHeteroACorrect(nb) && isHeteroACorrect(nnb) && nnb != acc){
                                    return true;
                                }
                                if(isHeteroDCorrect(nb) && isHeteroDCorrect(nnb)){
                                    if(protonC[acc] != 6){
                                        return true;
                                    }
                                    else{
                                        if(protonC[nnb] != 6){
                                            return true;
                                        }
                                    }
                                }
                                if(isDonor(nnb)){
                                    if(isHeteroDCorrect(nnb)){
                                        if(protonC[acc] != 6){
                                            return true;
                                        }
                                        else{
                                            if(protonC[nnb] != 6){
                                                return true;
                                            }
                                            else{
                                                if(isAlphaBetaDBExist(acc,nb)){
                                                    return true;
                                                }
                                            }
                                        }
                                    }
                                }
                                else{
                                    if(isAcceptor(nnb) && nnb != acc){
                                        if(initHCount[nnb] != 0){
                                            return true;
                                        }
                                        else{
                                            if(isHeteroACorrect(nnb)){
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        return false;
    }


    /**
     * True if a has any non-single bond to an atom other than nb. Neighbour entries at or above
     * atomCount are skipped, as in every loop of this class.
     */
    private boolean isDBExist(int a, int nb){

        for(int i = 0;i < cHtab[a].length;i++){
            int t = cHtab[a][i];
            if(t < atomCount && t != nb){
                int b = oMol.getBond(bHtab[a][t]).getType();
                if(b != MolBond.SINGLE){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * True when acc has a single bond to some neighbour t other than nb, and t has a non-single
     * bond to an atom other than acc. Example: acc-t single with t=u double gives true, while
     * acc-t single with t only single-bonded gives false.
     */
    private boolean isAlphaBetaDBExist(int acc, int nb){
        for(int i = 0;i < cHtab[acc].length;i++){
            int t = cHtab[acc][i];
            if(t < atomCount && t != nb){
                int b = oMol.getBond(bHtab[acc][t]).getType();
                if(b == MolBond.SINGLE){
                    if(isDBExist(t,acc)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches stored atom values, not positions, and -1 entries never match an atom index.
     */
    private boolean isHeteroDCorrect(int ai){
        for(int i = 0;i < heteroD.length; i++){
            if(heteroD[i] == ai){
                return true;
            }
        }
        return false;
    }

    private boolean isHeteroACorrect(int ai){
        for(int i = 0;i < heteroA.length;i++){
            if(heteroA[i] == ai){
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every entry in initBonds[a] is 1 and the atom has a nonzero initHCount,
     * initRCount or initCharge. An atom with no entries in initBonds returns false, since c stays
     * 0.
     */
    private boolean isSingleBondedAlphaAtom(int a){
        int c = 0;
        for(int i = 0;i < initBonds[a].length;i++){
            if(initBonds[a][i] != 1){
                return false;
            }
            else{
               if(initHCount[a] != 0 || initRCount[a] != 0 || initCharge[a] != 0){
                   c = 1;
               }
            }
        }
        if(c == 1){
            return true;
        }
        return false;
    }

    /**
     * True when a neighbour that is a donor or acceptor has an acceptor neighbour of its own. It
     * is also true when that neighbour has an aromatic double bond to a partner where a or the
     * partner is not a carbon. A neighbour that is neither donor nor acceptor counts when it is
     * aromatic and fails isSingleBondedAlphaAtom.
     */
    private boolean isBetaAcceptor(int a){
        for(int i = 0;i < cHtab[a].length;i++){
            int nb = cHtab[a][i];
            if(nb < atomCount){
                if(isDonor(nb) || isAcceptor(nb)){
                    for(int j =0;j < cHtab[nb].length;j++){
                        int nnb = cHtab[nb][j];
                        if(nnb < atomCount){
                            if (isAcceptor(nnb) )    {
                                return true;
                            }
                            else{
                                if(isArA(nb) && isArA(nnb) && oMol.getBond(bHtab[nb][nnb]).getType() == MolBond.DOUBLE){
                                    if(protonC[a] != 6){
                                        return true;
                                    }
                                    else{
                                        if(protonC[nnb] != 6){
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                    if(isArA(nb)){
                        if(isSingleBondedAlphaAtom(nb) == false){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }



    // Keeps only donors and acceptors that have a donor, acceptor or excluded atom as neighbour.
    private void excludeLoneDA(){
        int k = 0;
        int[] t = new int[atomCount];
        for(int i = 0;i < dCount;i++){
            int a = Donors[i];
            boolean find = false;
            for(int j = 0;j < cHtab[a].length && find == false;j++){
                int nb = cHtab[a][j];
                if(nb < atomCount && (isDonor(nb) || isAcceptor(nb) || isExcludedAtom(nb) ) ){
                    find = true;
                    t[k] = a;
                    k++;
                }
            }
        }
        // A donor or acceptor with no qualifying neighbour is dropped, and kept atoms keep their
        // order. Both passes use the same buffer t, and each pass copies it out before the next
        // one starts.
        dCount = k;
        Donors = new int[dCount];
        for(int i = 0;i < dCount;i++){
                Donors[i] = t[i];
        }


        k = 0;
        for(int i = 0;i < aCount;i++){
            int a = Acceptors[i];
            boolean find = false;
            for(int j = 0;j < cHtab[a].length && find == false;j++){
                int nb = cHtab[a][j];
                if(nb < atomCount && (isDonor(nb) || isAcceptor(nb)|| isExcludedAtom(nb) ) ){
                    find = true;
                    t[k] = a;
                    k++;
                }
            }
        }
        aCount = k;
        Acceptors = new int[aCount];
        for(int i = 0;i < aCount;i++){
                Acceptors[i] = t[i];
        }
    }

    int   exclAra;
    int   araCount;
    int[] exAra;
    int   exclAli;
    int[] exAli;
    /**
     * Each call resets exAra. Aromatic carbons that are neither donor nor acceptor are tested:
     * those whose delocation path reaches a hetero atom become acceptors, and the rest go to
     * exAra. c has araCount slots, so araCount must cover all such atoms.
     */
    private void addLatentCarbonAraAcceptors(){


            int[] c = new int[araCount];
            int j = 0;
            int[] ta = new int[atomCount];
            exclAra = 0;
            for(int i = 0;i < atomCount;i++){
                if(aAtom[i] == 1 && protonC[i] == 6 && isDonor(i) == false && isAcceptor(i) == false ){
                    restrict = false;
                    calcDelocPath(i,-1,-1);
                    int t = getUnsaturatedBondCount(i);
                    if(isHeteroExist(t)){
                        ta[j] = i;
                        j++;
                    }
                    else{
                        c[exclAra] = i;
                        exclAra++;
                    }
                }
            }

            exAra = new int[exclAra];
            for(int i = 0;i < exclAra;i++){
                    exAra[i] = c[i];
            }
            if(j != 0){
                int[] ac = new int[aCount];
                for(int i =0;i < aCount;i++){
                    ac[i] = Acceptors[i];
                }
                Acceptors = new int[aCount + j];
                for(int i =0;i < aCount;i++){
                    Acceptors[i] = ac[i];
                }
                for(int i = aCount;i < aCount + j;i++){
                    Acceptors[i] = ta[i - aCount];
                }
                // heteroA grows together with Acceptors so that both stay index-aligned. Each new
                // entry is the atom's own index, so isHeteroACorrect accepts it.
                int[] ha = new int[aCount];
                for(int i = 0; i < aCount;i++){
                    ha[i] = heteroA[i];
                }
                heteroA = new int[aCount + j];
                for(int i = 0;i < aCount;i++){
                    heteroA[i] = ha[i];
                }

                for(int i = aCount;i < aCount + j;i++){
                    heteroA[i] = ta[i - aCount];
                }


                aCount = aCount + j;
            }

    }

   

/**
 * Carbons returned by getNewTerminalCarbonDonor for each confirmed non-aromatic donor are tested.
 * used stops an atom that can be reached from two donors from being added twice.
 */
private void addTerminalCarbonAliDonors(){
        int[] td = new int[atomCount];
        int[] used = new int[atomCount];
        int j = 0;
        int k = 0;
        int c  = 0;
        int[] y = new int[4];
        int[] z = new int[4];
        for(int i = 0;i < dCount;i++){
            int a = Donors[i];
            if(heteroD[i] != -1 && isArA(a) == false ){
                y = getNewTerminalCarbonDonor(a);
                if(y != null){
                    k = 0;
                    // y holds up to 4 candidates, and -1 ends the list.
                    while(y[k] != -1 && k < 4){
                        restrict = false;
                        calcDelocPath(y[k],-1,-1);
                        c = getUnsaturatedBondCount(y[k]);
                        if(used[y[k]] == 0){
                            if(isHeteroExist(c)){
                                td[j] = y[k];
                                used[y[k]] = 1;
                                j++;
                            }
                            else if(HBDA.charge.isInRing[y[k]]){
                                restrict = true;
                                z = getNbSphereAtoms(nbCount[y[k]]);
                                boolean find = false;
                                for(int v = 0;v < 4 && find == false;v++){
                                    if(z[v] != -1 && HBDA.charge.isInRing[z[v]]){
                                        calcDelocPath(y[k],z[v],y[k]);
                                        c = getUnsaturatedBondCount(y[k]);
                                        if(isHeteroExist(c)){
                                            td[j] = y[k];
                                            used[y[k]] = 1;
                                            j++;
                                            find = true;
                                        }
                                    }
                                }
                            }
                        }
                        k++;
                    }
                }
            }
        }
            if(j != 0){
                int[] d = new int[dCount];
                for(int i = 0;i < dCount;i++){
                    d[i] = Donors[i];
                }
                Donors = new int[dCount + j];
                for(int i = 0;i < dCount;i++){
                    Donors[i] = d[i];
                }
                // New donors are appended after the existing ones, marked delocAble 1, and
                // confirmed in heteroD with their own index.
                for(int i = dCount;i < dCount + j;i++){
                    Donors[i] = td[i - dCount];
                    delocAble[td[i -dCount]] = 1;
                }
                int[] h = new int[dCount];
                for(int i = 0;i < dCount;i++){
                    h[i] = heteroD[i];
                }
                heteroD = new int[dCount + j];
                for(int i = 0;i < dCount;i++){
                    heteroD[i] = h[i];
                }
                for(int i = dCount;i < dCount + j;i++){
                    heteroD[i] = td[i - dCount];
                }
                dCount = dCount + j;
            }

    }


/**
 * Adds at most one donor: the first latent toluol-like carbon found from a confirmed non-carbon
 * donor. The new atom is appended to both Donors and heteroD so that they stay aligned.
 */
private void addLatentToluolCarbon1(){
    int newd = -1;
    int[] td = new int[atomCount];
        int j = 0;
        int i = 0;
        int c  = 0;
            boolean find = false;
            for(i = 0;i < dCount && find == false ;i++){
                int a = Donors[i];
                if(protonC[a] != 6 && heteroD[i] != -1){ 
                    restrict = false;
                    calcDelocPath(a,-1,-1);
                    c = getUnsaturatedBondCount(a);
                    int t = getLatentToluolCarbon(c);
                    if(t != -1){
                        newd = t;
                        find = true;
                    }
                }
            }
            if(find){
                int[] d = new int[dCount];
                for(i = 0;i < dCount;i++){
                    d[i] = Donors[i];
                }
                Donors = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    Donors[i] = d[i];
                }
                Donors[dCount] = newd;
                delocAble[newd] = 1;
                int[] h = new int[dCount];
                for(i = 0;i < dCount;i++){
                    h[i] = heteroD[i];
                }
                heteroD = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    heteroD[i] = h[i];
                }
                heteroD[dCount] = newd;
                dCount ++;
            }
    
}

    /**
     * Works like addLatentToluolCarbon1, but the search starts from confirmed non-carbon
     * acceptors. The carbon found is still added as a donor.
     */
    private void addLatentToluolCarbon2(){
    int newd = -1;
    int[] td = new int[atomCount];
        int j = 0;
        int i = 0;
        int c  = 0;
            boolean find = false;
            for(i = 0;i < aCount && find == false ;i++){
                int a = Acceptors[i];
                if(protonC[a] != 6 && heteroA[i] != -1){
                    restrict = false;
                    calcDelocPath(a,-1,-1);
                    c = getUnsaturatedBondCount(a);
                    int t = getLatentToluolCarbon(c);

                    if(t != -1){
                        newd = t;
                        find = true;
                    }
                }
            }
            if(find){
                
                int[] d = new int[dCount];
                for(i = 0;i < dCount;i++){
                    d[i] = Donors[i];
                }
                Donors = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    Donors[i] = d[i];
                }
                Donors[dCount] = newd;
                delocAble[newd] = 1;

                int[] h = new int[dCount];
                for(i = 0;i < dCount;i++){
                    h[i] = heteroD[i];
                }
                heteroD = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    heteroD[i] = h[i];
                }
                heteroD[dCount] = newd;
                dCount ++;
            }

}

    /**
     * Picks at most one carbon outside Donors. It must be marked delocAble -1, have four cHtab
     * entries, pass isHExist, have an aromatic neighbour, and have a delocation path that reaches
     * a hetero donor.
     */
    private void addLatentToluolCarbon3(){
    int newd = -1;
    int[] td = new int[atomCount];
        int j = 0;
        int i = 0;
        int c  = 0;
            boolean find = false;
            for(i = 0;i < atomCount && find == false ;i++){
                if(isDonor(i) == false && protonC[i] == 6 && delocAble[i] == -1 && cHtab[i].length == 4 && isHExist(i) && isAlphaAraExist(i)){
                    restrict = false;
                    calcDelocPath(i,-1,-1);
                    c = getUnsaturatedBondCount(i);
                    if(isHeteroDonorExist(c)){
                        newd = i;
                        find = true;
                    }
                }
            }
            if(find){

                int[] d = new int[dCount];
                for(i = 0;i < dCount;i++){
                    d[i] = Donors[i];
                }
                Donors = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    Donors[i] = d[i];
                }
                Donors[dCount] = newd;
                delocAble[newd] = 1;

                int[] h = new int[dCount];
                for(i = 0;i < dCount;i++){
                    h[i] = heteroD[i];
                }
                heteroD = new int[dCount + 1];
                for(i = 0;i < dCount;i++){
                    heteroD[i] = h[i];
                }
                heteroD[dCount] = newd;
                dCount ++;
            }

}


    private boolean isAlphaAraExist(int ai){
        for(int i = 0;i < cHtab[ai].length;i++){
            int nb = cHtab[ai][i];
            if(nb < atomCount ){
                if(isArA(nb)){
                    return true;
                }
            }
        }
        return false;
    }
    
    // Returns the first toluol-like sphere atom at an even distance within the limit, or -1.
    private int getLatentToluolCarbon(int c){
        if(c == 0){
            return -1;
        }
        else{
            // The distance limit is pL (4) unless c is below pL / 2, in which case it is 2 * c. So
            // c = 1 allows distances 0 and 2, and c = 3 allows 0, 2 and 4. A c of 0 returns -1
            // before any sphere atom is checked.
            int y = pL;
            if(c < (pL / 2) ){
                y = 2 * c;
            }
            int sa;
            for(int i = 0;i < sphereSize;i++){
                sa = sAtom[i];
                // Only even distances pass, an atom already in Donors is skipped, and the first
                // match in sAtom order is returned.
                if(isDonor(sa) == false && di[sa][1] <= y && isOddNumber(di[sa][1]) == false ){
                    if(isToluolLike(sa) ){
                        return sa;
                    }
                }
            }
            return -1;
        }
    }

}
