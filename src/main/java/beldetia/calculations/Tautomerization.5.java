package beldetia.calculations;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Tautomerization {

    Molecule oMol;
    MolAtom[] atomArray;
    Interaction HBDA;
    LonePairCounter LPc;
    int[][] cHtab, bHtab;
    int[] Acceptors, Donors, delocAble;
    int atomCount, tautomerCount, latentTauCount, dCount, aCount;
    int sphereSize, exclAra, exclAli, araCount;
    int[] initHCount, initECount, nbCount;
    int[] initLPCount, initRCount, protonC;
    int[] sAtom, exAra, aAtom, exAli;
    int[][] di, initBonds;
    int[] heteroD, heteroA;
    double[] mass;
    boolean baseTautomer, restrict, latentTCreation, DDorAACouple;
    boolean insulatorAtom, tauStop, latentTauStop, radicalExist;
    boolean getResStructures = false;
    int tautomerType;
    int[] IslandIndex;
    /**
     * pL caps the distance y in the hetero and activity checks, and a c below pL/2 lowers it to
     * 2*c.
     */
    int pL = 4;   // for setting pi-limit of quasiaromatics

    //this method creates new terminal donors hidden 
    //by 1,5 or 1,3 tautomerization in delocAble pattern,
    //like COO or O=P(O)O coupled with (hidden) donor group
    private void addLatentCarbonAliDonors() {
        int[] td = new int[atomCount];
        int[] used = new int[atomCount];
        int a, c, j = 0, k = 0;
        int[] y = new int[4], z = new int[4];
        boolean find;

        for (int i = 0; i < aCount; i++) {
            a = Acceptors[i];
            if (!isArA(a)) {
                y = getNewTerminalCarbonDonor(a);
                if (y != null) {
                    k = 0;
                    c = 0;
                    while (y[k] != -1 && k < 4) {
                        restrict = false; //ensures delocalization without restriction
                        calcDelocPath(y[k], -1, -1);
                        c = getUnsaturatedBondCount(y[k]);
                        //direct deloc OXY even number of CC pattern
                        if (used[y[k]] == 0) {
                            if (isHeteroDonorExist(c)) {
                                td[j] = y[k];
                                used[y[k]] = 1;
                                j++;
                            } else if (HBDA.charge.isInRing[y[k]]) {
                                restrict = true;
                                z = getNbSphereAtoms(nbCount[y[k]]);
                                find = false;
                                for (int v = 0; v < 4 && !find; v++) {
                                    if (z[v] != -1 && HBDA.charge.isInRing[z[v]]) {
                                        calcDelocPath(y[k], z[v], y[k]);
                                        c = getUnsaturatedBondCount(y[k]);
                                        if (isHeteroDonorExist(c)) {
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
        //finally add atom(s) to Donors[] 
        // and heteroD[]
        //and delocAble[] with OXY pattern
        if (j != 0) {
            int[] d = new int[dCount]; //save
            for (int i = 0; i < dCount; i++) {
                d[i] = Donors[i];
            }
            Donors = new int[dCount + j]; //enlarge
            for (int i = 0; i < dCount; i++) {
                Donors[i] = d[i];
            }
            for (int i = dCount; i < dCount + j; i++) {
                Donors[i] = td[i - dCount]; //copy
                // New donors are marked delocalizable so that later bond and electron tables keep
                // them.
                delocAble[td[i - dCount]] = 1;
            }
            int[] h = new int[dCount]; //save
            for (int i = 0; i < dCount; i++) {
                h[i] = heteroD[i];
            }
            heteroD = new int[dCount + j]; //enlarge
            for (int i = 0; i < dCount; i++) {
                heteroD[i] = h[i];
            }
            for (int i = dCount; i < dCount + j; i++) {
                heteroD[i] = td[i - dCount]; //copy
            }
            // dCount is raised last because the copy loops above index with the old count. Donors
            // and heteroD grow by the same atoms in the same order, so they stay index-aligned.
            dCount = dCount + j;
        }

    }   //end of private void addLatentCarbonAliDonors()

    //returns up to L sphere atoms at distance 1 (direct neighbours), padded with -1
    private int[] getNbSphereAtoms(int L) {
        int sa, k = 0;
        int[] z = {-1, -1, -1, -1};
        // Only sphere atoms at distance 1 are taken. z has four slots, so L is expected to be at
        // most four.
        for (int i = 0; i < sphereSize && k < L; i++) {
            sa = sAtom[i];
            if (di[sa][1] == 1) {
                z[k] = sa;
                k++;
            }
        }
        return z;
    }    //end of int[] getNbSphereAtoms

    //it returns with the number of UU (un(der)saturated) "e-" pairs of a given atom
    private int getUnsaturatedBondCount(int a) {
        int sa, c = 0;
        for (int i = 0; i < sphereSize; i++) {
            sa = sAtom[i];
            for (int j = 0; j < initBonds[sa].length; j++) {
                if (initBonds[sa][j] == 3) {
                    c = c + 2;
                } else if (initBonds[sa][j] != 1) {
                    c++;
                }
            }
        }
        for (int j = 0; j < initBonds[a].length; j++) {
            if (initBonds[a][j] == 3) {
                c = c + 2;
            } else if (initBonds[a][j] != 1) {
                c++;
            }
        }
        // Both ends of a bond inside the sphere add to c, so halving gives bonds. A C=C seen from
        // both atoms adds 2 and yields 1, and a triple bond adds 4 and yields 2. A double bond
        // seen from one end only adds 1 and is lost to the integer division.
        return c / 2;
    }    //end of private int getUnsaturatedBondCount(int a)

    //this method returns true if there are suitable hetero donor or acceptor atoms
    private boolean isHeteroExist(int c) {
        int sa, j = 0, y;
        if (c == 0) {
            return false;
        }
        y = pL;
        // The distance limit follows the unsaturation: c=1 gives y=2, and any c of 2 or more gives
        // pL=4. Only non-carbon atoms at an even distance up to y are considered.
        if (c < (pL / 2)) {
            y = 2 * c;
        }
        while (j < sphereSize) {
            sa = sAtom[j];
            if (protonC[sa] != 6 && di[sa][1] <= y && !isOddNumber(di[sa][1])) {
                if (isDonor(sa)) {
                    if (isHeteroDCorrect(sa)) {
                        return true;
                    }
                } else if (isHeteroACorrect(sa)) {
                    return true;
                }
            }
            j++;
        }
        return false;
    }    //end of private boolean isHeteroExist(int c)

    private boolean isHeteroAcceptorExist(int c) {
        int sa, j = 0, y;
        if (c == 0) {
            return false;
        }
        y = pL;
        if (c < (pL / 2)) {
            y = 2 * c;
        }
        while (j < sphereSize) {
            sa = sAtom[j];
            if (protonC[sa] != 6 && di[sa][1] <= y && !isOddNumber(di[sa][1])) {
                if (isAcceptor(sa)) {
                    // An aromatic acceptor needs a double bond. Any other acceptor needs a
                    // multiple bond toward a nearer neighbour.
                    if (isArA(sa)) {
                        if (isDoubleBondedAtom(sa))
                        {
                            return true;
                        }
                    } else if (isUnsaturatedAcceptor(sa, di[sa][1])) {
                        return true;
                    }
                }
            }
            j++;
        }
        return false;
    }    //end of private boolean isHeteroAcceptorExist(int c)

    /**
     * Returns true for a fitting hetero donor or a fitting hetero acceptor alike, and false at
     * once when c is 0.
     */
    private boolean isHeteroDonorExist(int c) {
        int sa, j = 0, y;
        if (c == 0) {
            return false;
        }
        y = pL;
        if (c < (pL / 2)) {
            y = 2 * c;
        }
        while (j < sphereSize) {
            sa = sAtom[j];
            if (protonC[sa] != 6 && di[sa][1] <= y && !isOddNumber(di[sa][1])) {
                if (isDonor(sa)) {
                    if (isHeteroDCorrect(sa)) {
                        return true;
                    }
                } else if (isAcceptor(sa)) {
                    if (isHeteroACorrect(sa)) {
                        return true;
                    }
                }
            }
            j++;
        }
        return false;
    }    //end of private boolean isHeteroDonorExist(int c)


    //true if the acceptor has a multiple bond to a neighbour
    //that is nearer than the given distance
    private boolean isUnsaturatedAcceptor(int acc, int dist) {
        int nb, bt;

        for (int i = 0; i < cHtab[acc].length; i++) {
            nb = cHtab[acc][i];
            // Indices at or above atomCount are not in atomArray and are skipped.
            if (nb < atomCount) {
                bt = oMol.getBond(bHtab[acc][nb]).getType();
                if (bt != 1) {
                    // Only a multiple bond to a neighbour nearer than dist counts.
                    if (di[nb][1] < dist) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int[] getNewTerminalCarbonDonor(int a) {
        int c = 0, nb, k = 0;
        // Up to four candidates, padded with -1 so that the caller's loop can stop at the first
        // gap.
        int[] y = {-1, -1, -1, -1};

        for (int i = 0; i < cHtab[a].length; i++) {
            nb = cHtab[a][i];
            if (nb < atomCount) {
                if (!isDonor(nb) && !isAcceptor(nb)) {
                    if (isArA(nb)) {
                        c++;
                    } else if (initHCount[nb] != 0 && protonC[nb] == 6 && cHtab[nb].length == 4) {
                        y[k] = nb;
                        k++;
                    }
                } else {
                    c++;
                }
            }
        }
        // A candidate carbon needs an implicit H, four connections and no donor or acceptor role.
        // Null is returned unless the acceptor also has at least one aromatic, donor or acceptor
        // neighbour.
        if (c != 0 && k != 0) {
            return y;
        } else {
            return null;
        }
    }    // end of int[] getNewTerminalCarbonDonor(int a)

    //it excludes all terminal carbons, hidden by a up-level active
    //peripheric group, they doesn't exhibit any free tautomer form
    //and, by this method, they shouldn't refered as non-terminal so
    //they won't contribute to delocalization pathes
    private void excludeFalseDonAccAtom() {
        int a, t;
        int[] td = new int[atomCount];
        int[] h = new int[dCount];
        int j = 0, k = 0;

        for (int i = 0; i < dCount; i++) {
            a = Donors[i];
            if (protonC[a] == 6) {
                // A carbon donor already in an exclusion list is dropped without being copied.
                // Non-carbon donors are always kept, in their original order.
                if (!isExcludedAtom(a)) {
                    restrict = false;//ensures slope of delocPath
                    calcDelocPath(a, -1, -1);
                    t = getUnsaturatedBondCount(a);
                    if (isJustCarbon(a, t)) {
                        heteroD[i] = -1;
                    } else {
                        td[j] = a;
                        // heteroD is rebuilt from the same index, so it stays parallel to Donors.
                        h[j] = heteroD[i];
                        j++;
                    }
                }
            } else {
                td[j] = a;
                h[j] = heteroD[i];
                j++;
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
        heteroD = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            heteroD[i] = h[i];
        }
        //the same for acceptor excluded atoms

        int[] ta = new int[atomCount];
        int[] ha = new int[aCount];
        j = 0;
        for (int i = 0; i < aCount; i++) {
            a = Acceptors[i];
            if (protonC[a] == 6) {
                if (!isExcludedAtom(a)) {
                    restrict = false;//ensures slope of delocPath
                    calcDelocPath(a, -1, -1);
                    t = getUnsaturatedBondCount(a);
                    if (isJustCarbon(a, t)) {
                        heteroA[i] = -1;
                    } else { //remove double bonded acceptors from candidates, like N in acrylnitrile
                        if (isBlockedDBondedAcceptor(a)) {
                            heteroA[i] = -1;
                        } else {
                            ta[j] = a;
                            ha[j] = heteroA[i];
                            j++;
                        }
                    }
                }
            } else {
                ta[j] = a;
                ha[j] = heteroA[i];
                j++;
            }
        }
        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }
        heteroA = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            heteroA[i] = ha[i];
        }

    } //end of private void excludeFalseDonAccAtom()

    private void addExclAraAtoms(int ai) {
        int[] ea = new int[exclAra]; //save
        for (int i = 0; i < exclAra; i++) {
            ea[i] = exAra[i];
        }

        // Grows by one per call, copying all earlier entries. The new atom goes at the old exclAra
        // index.
        exAra = new int[exclAra + 1]; //enlarge
        for (int i = 0; i < exclAra; i++) {
            exAra[i] = ea[i]; //copy
        }
        exAra[exclAra] = ai;
        exclAra++;

    }//end of private void addExclAraAtoms(int ai)



    //true if the carbon is not activated by a hetero atom;
    //it will exclude Aromatic atoms too
    private boolean isJustCarbon(int ai, int c) {
        int nb;
        int[] z = new int[4];
        boolean find;
        // isActiveAtom must run before insulatorAtom is read here, because it sets insulatorAtom
        // as a side effect: it becomes false once any non-carbon sphere atom lies within the
        // distance limit.
        boolean active = isActiveAtom(c);
        boolean notIns = false;
        if (!insulatorAtom) {
            notIns = true;
        }
        // An unactivated carbon that is in a ring, or is a charged aromatic atom, may still be
        // activated by a restricted path through a neighbour of the same kind.
        if (!active && (HBDA.charge.isInRing[ai] || isChargedAra(ai))) {
            restrict = true;   //ensures slope of new delocPath
            z = getNbSphereAtoms(nbCount[ai]);
            find = false;
            for (int v = 0; v < 4 && !find; v++) {
                if (z[v] != -1) {
                    nb = z[v];
                    if (HBDA.charge.isInRing[nb] || isChargedAra(nb)) {
                        calcDelocPath(ai, nb, ai);
                        c = getUnsaturatedBondCount(ai);
                        active = isActiveAtom(c);
                        if (active) {
                            find = true;
                        }
                        if (!insulatorAtom) {
                            notIns = true;
                        }
                    }
                }
            }
        }
        //end of res-AI activation part


        if (active) {
            return false;
        } else if (!active) {
            if (cHtab[ai].length != 4) { //do not exclude saturated carbons !
                if (!isTerminalDBCarbonAcceptor(ai)) {
                    if (notIns && !isExcludedAtom(ai)) {
                        if (!isArA(ai)) {
                            // exAli is written in place, so it must already have room for every
                            // atom that can be excluded. exAra instead grows by one per call.
                            exAli[exclAli] = ai;
                            exclAli++;
                        } else {
                            addExclAraAtoms(ai);
                        }
                    }
                }
            } else {
                // A carbon with four connections is not excluded but is dropped from
                // delocalization. setInitECount and setInitBonds skip atoms marked -1, so this has
                // to happen before they run.
                delocAble[ai] = -1;
            }
        }//end of else(active==false) section
        return true;
    }//end of private boolean isJustCarbon(int ai, int c) 

    /**
     * Lets a charged aromatic atom take the restricted path in isJustCarbon even when it is not in
     * a ring.
     */
    private boolean isChargedAra(int ai) {
        if (isArA(ai) && atomArray[ai].getCharge() != 0) {
            return true;
        } else {
            return false;
        }
    }

    //true if the atom has a multiple bond and exactly one neighbour
    //that is a donor, acceptor or excluded atom
    private boolean isTerminalDBCarbonAcceptor(int ai) {
        int c = 0;
        int nb, nnb, bt;

        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                bt = oMol.getBond(bHtab[ai][nb]).getType();

                if (bt == 2 || bt == 3) {
                    // c is reset for every multiple bond, so with none it stays 0 and the result
                    // is false. Otherwise it counts the neighbours that are donors, acceptors or
                    // excluded atoms, and exactly one is required.
                    c = 0;
                    for (int j = 0; j < cHtab[ai].length; j++) {
                        nnb = cHtab[ai][j];
                        if (nnb < atomCount) {
                            if (isDonor(nnb) || isAcceptor(nnb) || isExcludedAtom(nnb)) {
                                c++;
                            }
                        }
                    }
                }
            }
        }

        if (c == 1) {
            return true;
        } else {
            return false;
        }
    }

    //exclude blocked double bonded acceptors like acrylnitrile's N (or even cyanate)
    private boolean isBlockedDBondedAcceptor(int ai) {
        int c = 0;
        int nb;
        boolean db = false;

        if (isDBonded(ai)) {
            db = true;
        }

        if (db) {
            for (int i = 0; i < cHtab[ai].length; i++) {
                nb = cHtab[ai][i];
                if (nb < atomCount) {
                    if (isDonor(nb) || isAcceptor(nb)) {
                        c++;
                    } else if (isExcludedAtom(nb)) {
                        c++;
                    }
                }

            }
        }
        if (c == 0) {
            return true;
        } else {
            return false;
        }
    }


    private boolean isTerminalDBondedAtom(int ai) {
        int c = 0;
        int nb;

        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {

                if (isDonor(nb) || isAcceptor(nb) || isExcludedAtom(nb)) {
                    c++;
                }

            }
        }

        if (c == 1) {
            return true;
        } else {
            return false;
        }
    }

    private void excludeTerminalDBondedAtom() {
        int[] exa = new int[exclAli];
        int k = 0;
        // Every check in this loop sees the unchanged exAli, so one removal never changes whether
        // another atom counts as excluded.
        for (int i = 0; i < exclAli; i++) {

            if (isTerminalDBondedAtom(exAli[i])) {
                exa[i] = -1;
                k++;
            } else {
                exa[i] = exAli[i];
            }
        }

        if (k != 0) {
            exclAli = exclAli - k;
            exAli = new int[exclAli];
            int y = 0;
            for (int i = 0; i < exclAli + k; i++) {
                if (exa[i] != -1) {
                    exAli[y] = exa[i];
                    y++;
                }
            }
        }

    }




    //determines wheather a given atom can be excluded from delocPath generation
    //(true active blocking)
    private boolean isActiveAtom(int c) {
        int j = 0, y;
        int sa;
        boolean active, inactive;

        if (c == 0) return false;

        y = pL;
        if (c < (pL / 2)) {
            y = 2 * c;
        }
        active = false;
        inactive = false;
        // insulatorAtom is a second result for the caller. It stays true only when no non-carbon
        // sphere atom is within y, whatever the parity of its distance.
        insulatorAtom = true; //to prevent C-C active checking

        while (j < sphereSize) {
            sa = sAtom[j];
            if (protonC[sa] != 6 && di[sa][1] <= y) {
                if (!isOddNumber(di[sa][1])) {
                    active = true;
                } else {
                    inactive = true;
                }
                insulatorAtom = false;
            }
            j++;
        }
        if (active) {
            return true;
        }
        return false;
    }//end of private boolean isActiveAtom(int c)
    
    private boolean isExcludedAtom(int ai) {
        // Aromatic atoms are looked up only in exAra, others only in exAli.
        if (isArA(ai)) {
            for (int i = 0; i < exclAra; i++) {
                if (exAra[i] == ai) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < exclAli; i++) {
                if (exAli[i] == ai) {
                    return true;
                }
            }
        }
        return false;
    }



    private void setInitHCount() {
        initHCount = new int[atomCount];
        for (int i = 0, j = 0; i < atomCount; i++) {
            initHCount[i] = atomArray[i].getImplicitHcount();
        }
    }

    private void setInitECount() {
        initECount = new int[atomCount];
        int i;
        for (i = 0; i < atomCount; i++) {
            if (delocAble[i] != -1) { //do not include inactive atoms
                initECount[i] = getBondingECount(i);
            } else {
                initECount[i] = 0;
            }

        }
    }

    private int getBondingECount(int ai) {
        int c = 0, nb, bt;

        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                bt = oMol.getBond(bHtab[ai][nb]).getType();
                if (delocAble[nb] != -1) {
                    // Each bond adds twice its type in electrons. One double and two single bonds
                    // to delocalizable neighbours give 4+2+2 = 8.
                    c = c + 2 * bt; //add up *electron* count
                }
            }
        }
        return c;
    } //end of private int getBondingECount(int ai)


    private void setNbCount() {
        nbCount = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            // Implicit hydrogens are subtracted from the cHtab row length.
            nbCount[i] = cHtab[i].length - atomArray[i].getImplicitHcount();
        }
    }

    private void setProtonCount() {
        protonC = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            protonC[i] = atomArray[i].getAtno();
        }
    }

    private void setMassNumber() {
        mass = new double[atomCount];
        for (int i = 0; i < atomCount; i++) {
            mass[i] = atomArray[i].getMass();
        }
    }

    private void setArAtoms() {
        MolAtom a;
        aAtom = new int[atomCount];
        araCount = 0;
        for (int i = 0; i < atomCount; i++) {
            a = oMol.getAtom(i);
            if (a.hasAromaticBond()) {
                // aAtom marks atoms with any aromatic bond, and araCount counts them.
                aAtom[i] = 1;
                araCount++;
            }
        }
    }


    //it is also used to handle OXY-CH question
    private void setInitBonds() {
        int nb, bt;
        int s, x, k;
        initBonds = new int[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            s = 0;
            for (x = 0; x < cHtab[i].length; x++) {
                if (cHtab[i][x] < atomCount) {
                    if (delocAble[cHtab[i][x]] != -1) {
                        s++;
                    }
                }
            }
            // Sized in a first pass so that it holds only the bonds to neighbours not marked -1 in
            // delocAble, in cHtab order.
            initBonds[i] = new int[s];
            k = 0;

            for (int j = 0; j < cHtab[i].length; j++) {
                nb = cHtab[i][j];
                if (nb < atomCount) {
                    if (delocAble[nb] != -1) {
                        bt = oMol.getBond(bHtab[i][nb]).getType();
                        initBonds[i][k] = bt;
                        k++;
                    }
                }
            }
        }
    }

    private void setLPCount() {
        initLPCount = new int[atomCount];

        LPc = new LonePairCounter();
        initLPCount = (int[]) LPc.callback("getLonePairCount", oMol);
    }

    private void setRCount() {
        int rc, i;
        radicalExist = false;
        initRCount = new int[atomCount];

        for (i = 0; i < atomCount; i++) {
            // Atoms with atomic number 111 keep a radical count of 0.
            if (protonC[i] != 111) {
                rc = atomArray[i].getRadical();
                // Radical codes map to counts: 1 to 1; 2, 6 and 10 to 2; 3, 7 and 11 to 3; any
                // other to 0.
                switch (rc) {
                    case 1:
                        rc = 1;
                        break;
                    case 2:
                        rc = 2;
                        break;
                    case 3:
                        rc = 3;
                        break;
                    case 6:
                        rc = 2;
                        break;
                    case 7:
                        rc = 3;
                        break;
                    case 10:
                        rc = 2;
                        break;
                    case 11:
                        rc = 3;
                        break;
                    default:
                        rc = 0;
                        break;
                }

                if (rc != 0) {
                    radicalExist = true;
                }
                initRCount[i] = rc;
            }
        }
        // Requesting resonance structures forces radicalExist, so getRadCount sums the counts even
        // without radicals.
        if (getResStructures) {
            radicalExist = true;
        }
    }

    //it may not sum up every atom's radical nature by tIndex
    //and simply works as a parity card whether the structure is
    //valid or not from radical aspect
    protected int getRadCount(int tindex) {
        if (radicalExist) {

            int rc = 0;
            // A tindex equal to tautomerCount selects the initial radical counts, and other
            // indices ask getResonantRCount per atom. When radicalExist is false the result is
            // always 0.
            if (tindex == tautomerCount) {
                for (int i = 0; i < atomCount; i++) {
                    rc = rc + initRCount[i];
                }
            } else {
                for (int i = 0; i < atomCount; i++) {
                    rc = rc + getResonantRCount(i, tindex);
                }
            }
            return rc;
        } else {
            return 0;
        }
    }


    private void initSimpleTauCreation() {
        baseTautomer = true;
        latentTCreation = false;
        DDorAACouple = false;
        tautomerType = 1;
    }

    //creates "hand made" tautomers simply estabilishing single - double bonds
    //for donor-acceptor, donor-donor and acceptor-acceptor couples
    //lying in the same delocIsland
    private void createSimpleTautomers() {
        int a, d, i;
        initSimpleTauCreation();
        //if delocPath of "a" from "d" is different, then
        //delocPath of "d" should be delocated from "a" too
        for (i = 0; i < dCount && !tauStop; i++) {
            for (int j = 0; j < aCount && !tauStop; j++) {
                a = Acceptors[j];
                d = Donors[i];
                // Each pair in one delocIsland is built in both directions, since the path from d
                // to a may differ from the path from a to d.
                if (IslandIndex[a] == IslandIndex[d]) { //search delocIsland's end
                    createDelocIsland(d, a); //a end
                    a = Donors[i];
                    d = Acceptors[j];
                    createDelocIsland(d, a); //d end                       
                }
            }
        } //end of delocIsland search and creation

        // Set before the donor-donor and acceptor-acceptor passes. j starts at i+1, so each
        // unordered pair is visited once, and the swap covers the reverse direction.
        DDorAACouple = true;
        for (i = 0; i < dCount - 1 && !tauStop; i++) {
            for (int j = i + 1; j < dCount && !tauStop; j++) {
                a = Donors[j];
                d = Donors[i];
                if (IslandIndex[a] == IslandIndex[d]) { //search delocIsland's end
                    createDelocIsland(d, a); //a end
                    a = Donors[i];
                    d = Donors[j];
                    createDelocIsland(d, a); //d end
                }
            }
        }
        for (i = 0; i < aCount - 1 && !tauStop; i++) {
            for (int j = i + 1; j < aCount && !tauStop; j++) {
                a = Acceptors[j];
                d = Acceptors[i];
                if (IslandIndex[a] == IslandIndex[d]) { //search delocIsland's end
                    createDelocIsland(d, a); //a end
                    a = Acceptors[i];
                    d = Acceptors[j];
                    createDelocIsland(d, a); //d end
                }
            }
        }
        // Reverse paths are set only if some tautomer was made and latent tautomer creation was
        // not stopped.
        if (tautomerCount != 0 && !latentTauStop) {
            setReverseLPath(latentTauCount);
        }
    }  //end of private void createSimpleTautomers()    

}
