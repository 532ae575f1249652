package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Tautomerization {
    Molecule oMol;
    MolAtom[] atomArray;
    Interaction HBDA;
    Ionizer ionizer;
    /**
     * isToluolLike and isAraNbExist count entries at or above atomCount as hydrogens, and the
     * other loops skip them.
     */
    int[][] cHtab; //connection table
    /**
     * Indexed by two atom indices. The value is the bond index passed to oMol.getBond.
     */
    int[][] bHtab; //bond table

    int[] Acceptors;
    int[] Donors;
    int dCount;
    int aCount;

    int atomCount;

    int[] delocAble;
    int[] initCharge;
    int[] initHCount;
    int[] initLPCount;
    int[] initRCount;
    /**
     * Indexed by protonC, which holds the atomic number. See setGroupNumber.
     */
    int[] gn;
    int[] protonC;

    int[] notSpontanDonor;
    int[] biasedDonor;
    int[] notSpontanAcceptor;


    private void setDominanceConditions() {
        //setting the correct aromatization and dearomatization to enable
        //pKa calculations

        int atomCount;
        // Works on a copy, so the dearomatize/aromatize round trip and the pKa run do not change
        // oMol.
        Molecule ooMol = oMol.cloneMoleculeWithDocument();

        atomCount = ooMol.getAtomCount();
        // Sized from the copy. A -1 in these arrays marks a restriction and 0 leaves the atom
        // free. biasedDonor is set to 1 only at the hydroxymethyl case.
        notSpontanDonor = new int[atomCount];
        biasedDonor = new int[atomCount];
        notSpontanAcceptor = new int[atomCount];

        ionizer = new Ionizer();
        ionizer.setpKaPrefixType(1);
        ooMol.dearomatize();
        ooMol.aromatize(1);
        this.ionizer.setMolecule(ooMol);
        // The large-model and tautomer flags are on only for this pKa run and are switched off
        // right after it.
        this.ionizer.setLargeModelFlag(true);
        this.ionizer.setTautomerCalculationFlag(true);
        this.ionizer.micropKaCalc = true;
        ionizer.calculatepKa(0.0);
        this.ionizer.setLargeModelFlag(false);
        this.ionizer.setTautomerCalculationFlag(false);
        this.HBDA.charge.criticalError = this.ionizer.getCriticalErrorFlag();
        // On a critical error the three arrays stay allocated but all zero, which means no
        // restriction for any atom.
        if (HBDA.charge.criticalError) {
            return;
        }

        int cType;
        int gProperty;
        double apKa;
        int bType;
        int sbType;
        int araType;

        for (int i = 0; i < atomCount; i++) {
            if (!(isDonor(i) || isAcceptor(i))) {
                notSpontanDonor[i] = -1;
                notSpontanAcceptor[i] = -1;
                biasedDonor[i] = -1;
            } else {
                cType = this.HBDA.charge.pg.carboxy[i];
                gProperty = this.HBDA.charge.pg.groupProperty[i];
                apKa = ionizer.getpKa(i, -1);
                bType = ionizer.pkalc.pkaBasicType[i][0];
                sbType = ionizer.pkalc.pkaBasicType[i][1];
                araType = ionizer.pkalc.pkaBasicType[i][7];

                //if the C atom is conjunted to a double bond containing 
                //heteroatom than the proton could move only if these atoms 
                //are not aromatic or if they are in an aromatic heterocyclic
                //with six atoms and the protonation lead to an aromatic base 
                //protonated structure
                if (cType != 1600) {
                    if (bType == 1000) {
                        if ((sbType == 20) ||
                                (sbType == 25)) {
                            if (araType == -1) {
                                // A NaN pKa fails both comparisons, so such an atom falls into the
                                // last branch and is restricted.
                                if (HBDA.charge.isInRing[i] &&
                                        (apKa < 25.0)) {
                                    //protonation leads to aromatic
                                    //heterocyclic
                                } else if (apKa < 22.0) {
                                    //protonation leads to aromatic ring
                                } else {
                                    notSpontanDonor[i] = -1;
                                    notSpontanAcceptor[i] = -1;
                                }
                            } else {
                                //pyrazole, imidazole, pyridazine...
                                if (apKa < 25.0) {
                                } else {
                                    //heterocyclic attached to aromatic ring 
                                    notSpontanDonor[i] = -1;
                                    notSpontanAcceptor[i] = -1;
                                }
                            }
                        }
                    } else {
                        // With a NaN pKa only carbon atoms can stay unrestricted donors.
                        // Four-connected carbons are marked biased, and other carbons are
                        // restricted only when initRCount is 0.
                        if (Double.isNaN(apKa)) {
                            //OH,NH groups attached to SP3 C atoms
                            if (protonC[i] == 6) { //C
                                if (cHtab[i].length == 4) { //sp3
                                    //hydroxymethyl group within a chain
                                    biasedDonor[i] = 1;
                                } else if (initRCount[i] == 0) {
                                    if (isCX(cType)) {
                                        notSpontanAcceptor[i] = -1;
                                    }
                                    notSpontanDonor[i] = -1;
                                }
                            } else {
                                notSpontanDonor[i] = -1;
                            }
                        } else {
                            // Any pKa above 17 restricts the donor regardless of type.
                            if (apKa > 17.0) {
                                notSpontanDonor[i] = -1;
                            } else {
                                if (cType == 300) {
                                    if (gProperty != 600 && gProperty != 800) {
                                        notSpontanDonor[i] = -1;
                                    }
                                } else if (cType == 200 ||
                                        cType == 800 ||
                                        cType == 500 ||
                                        cType == 600 ||
                                        cType == 700) {
                                    // For these types, a non-aromatic atom with a pKa above 7
                                    // stays a donor if its pKa is below 10. In a ring it also
                                    // stays if isSemiAromaticRing rates the largest ring 100 or
                                    // 200.
                                    if (!isArA(i) && apKa > 7.0) {
                                        if (HBDA.charge.isInRing[i]) {
                                            int RI = HBDA.charge.getLargestRingIndex(i);
                                            int ra = HBDA.charge.isSemiAromaticRing(RI);
                                            if (ra == 200 ||
                                                    ra == 100 ||
                                                    (apKa < 10.0)) {
                                                //aromatic NH (Pyrrole...)
                                            } else {
                                                notSpontanDonor[i] = -1;
                                            }
                                        } else {
                                            if (apKa < 10.0) {
                                                //molecular=non aromatic
                                            } else {
                                                notSpontanDonor[i] = -1;
                                            }
                                        }
                                    }

                                }
                            }

                        }


                    }
                }

                if (cType == 400) {
                    notSpontanAcceptor[i] = -1;
                } else if (cType == 2) {
                    int s = getNb(i);
                    if (s != -1) {
                        apKa = ionizer.getpKa(s, -1);
                        // The acceptor is kept only if the atom found by getNb has a pKa below
                        // 7.0. A NaN pKa also leads to the restriction.
                        if (apKa < 7.0) {
                        } else {
                            notSpontanAcceptor[i] = -1;
                        }
                    } else {
                        notSpontanAcceptor[i] = -1;
                    }


                } else if (cType == 300) {
                    notSpontanAcceptor[i] = -1;
                }


            }

        }


        // Runs only after every atom is classified. A non-carbon atom whose acceptor role was left
        // unrestricted gets its donor restriction reset to 0, so a heteroatom that may accept may
        // also donate. Atoms outside both sets keep -1 because their acceptor flag is -1.
        for (int i = 0; i < atomCount; i++) {
            if (!(notSpontanAcceptor[i] == -1) && !(protonC[i] == 6)) {
                notSpontanDonor[i] = 0;
            }
        }


    }

    private boolean isCX(int CarbonType) {
        //check whether the carbon type could capture hydrogen
        if (CarbonType == 1600) {
            return true;
        }
        if (CarbonType == 1500) {
            return true;
        }
        if (CarbonType == 1) {
            return true;
        }
        return false;
    }

    //get the heteroatom connected with its C atom (used in case of
    // C(=O)OH groups)
    private int getNb(int ai) {
        // Walks two bonds out: through each heavy neighbour with exactly three connection entries,
        // hydrogen entries included, to the first atom whose carboxy type is not 2. The caller's
        // atom has type 2, so it is never returned itself. Returns -1 when nothing matches.
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < atomCount) {
                int len = cHtab[nb].length;
                if (len == 3) {
                    for (int j = 0; j < cHtab[nb].length; j++) {
                        int nnb = cHtab[nb][j];
                        if (nnb < atomCount) {
                            int carboxyType = HBDA.charge.pg.carboxy[nnb];
                            if (carboxyType != 2) {
                                return nnb;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }


    /**
     * The method corrects the donor and acceptor atomic species
     * sets
     * according to the
     * dominance rules.
     */

    //dominance criteria
    private void reduceDonAccCount() {

        // Donors and Acceptors are filtered by the same rule. An aromatic atom stays only if it is
        // a nitrogen that is not of the isNMePyrroleType kind, a non-carbon, or a charged carbon.
        // Non-aromatic atoms always stay, and order is kept.
        int a;
        int[] td = new int[dCount];
        int j = 0;
        for (int i = 0; i < dCount; i++) {
            a = Donors[i];
            if (isArA(a)) {
                if (protonC[a] == 7) { //nitrogen
                    if (!isNMePyrroleType(a)) {
                        td[j] = a;
                        j++;
                    }
                } else if (protonC[a] != 6) {
                    td[j] = a;
                    j++;
                } else if (initCharge[a] != 0) {
                    td[j] = a;
                    j++;
                }
            } else {
                td[j] = a;
                j++;
            }


        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

        int[] ta = new int[aCount];

        j = 0;
        for (int i = 0; i < aCount; i++) {
            a = Acceptors[i];
            if (isArA(a)) {
                if (protonC[a] == 7) { //nitrogen
                    if (!isNMePyrroleType(a)) {
                        ta[j] = a;
                        j++;
                    }

                } else if (protonC[a] != 6) {
                    ta[j] = a;
                    j++;
                } else if (initCharge[a] != 0) {
                    ta[j] = a;
                    j++;
                }
            } else {
                ta[j] = a;
                j++;
            }
        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }


    }

    private boolean isNMePyrroleType(int ai) {
        // True for no hydrogen, three connection entries and zero charge.
        if (initHCount[ai] == 0 && cHtab[ai].length == 3
                && initCharge[ai] == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setGroupNumber() {
        // Indexed by atomic number up to 119. Elements not listed get group 0.
        gn = new int[120];
        gn[1] = 1;
        gn[3] = 1;
        gn[11] = 1;
        gn[19] = 1;
        gn[37] = 1;
        gn[55] = 1;
        gn[87] = 1;
        gn[4] = 2;
        gn[12] = 2;
        gn[20] = 2;
        gn[38] = 2;
        gn[56] = 2;
        gn[88] = 2;
        gn[5] = 3;
        gn[6] = 4;
        gn[14] = 4;
        gn[7] = 5;
        gn[15] = 5;
        gn[33] = 5;
        gn[8] = 6;
        gn[16] = 6;
        gn[34] = 6;
        gn[52] = 6;
        gn[9] = 7;
        gn[17] = 7;
        gn[35] = 7;
        gn[53] = 7;
        gn[85] = 7;
        gn[2] = 8;
        gn[10] = 8;
        gn[18] = 8;
        gn[36] = 8;
        gn[54] = 8;
        gn[86] = 8;
    }

    protected int getGroupNumber(int protonCount) {
        return (gn[protonCount]);
    }


    private void extendAccCount() {

        int[] ta = new int[atomCount];

        int j = 0;
        int v;
        for (int i = 0; i < atomCount; i++) {
            // The v flag keeps an atom that is already an acceptor from being added twice. Only
            // non-donors with an empty shell are added as new acceptors.
            v = 1;
            if (isAcceptor(i)) {
                ta[j] = i;
                j++;
                v = 0;
            }
            if (!isDonor(i) && (v == 1) &&
                    isEmptyShell(i)) {
                ta[j] = i;
                j++;
            }

        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }

    }

    private boolean isEmptyShell(int a) {
        // Atoms marked -1 in delocAble never count.
        if (this.delocAble[a] == -1) {
            return false;
        }

        // Counts electrons around the atom: two per lone pair, two per hydrogen, one per radical,
        // and twice the bond type for each heavy-atom bond. A boron with three single bonds and
        // nothing else gives 6, which is below 8, so it counts as an empty shell.
        int be = 2 * this.initLPCount[a] + 2 * this.initHCount[a] +
                this.initRCount[a];

        int b;
        for (int i = 0; i < cHtab[a].length; i++) {
            b = cHtab[a][i];
            if (b < this.atomCount) {
                be += 2 * this.oMol.getBond(bHtab[a][b]).getType();
            }
        }

        if (be < 8) {
            return true;
        }
        // At exactly 8 the atom still counts if its charge is above +1, or if it is charged, has
        // more than 9 protons and is in group 5 or higher.
        if (be == 8) {
            if (this.initCharge[a] > 1) {
                return true;
            }
            if ((this.initCharge[a] != 0)) {
                if (this.protonC[a] > 9) {
                    if (getGroupNumber(protonC[a]) >= 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void excludeRNO() {

        int j = 0;
        int a;
        int b;
        int type;
        // Has one slot per acceptor position, not per atom. A -1 marks removal and every other
        // slot stays 0.
        int[] ta = new int[aCount];

        for (int i = 0; i < aCount; i++) {
            a = Acceptors[i];
            if (protonC[a] == 7) {
                if (this.initCharge[a] == 0) {
                    if (cHtab[a].length == 4) {
                        type = HBDA.charge.pg.carboxy[a];
                        // A neutral four-connected nitrogen of carboxy type 1200 leaves the list
                        // together with each partner it is double-bonded to. The partner is found
                        // by its position in Acceptors.
                        if (type == 1200) {
                            for (int k = 0; k < cHtab[a].length; k++) {
                                b = cHtab[a][k];
                                if (b < this.atomCount) {
                                    if (this.oMol.getBond(bHtab[b][a]).
                                            getType() == 2) {
                                        ta[i] = -1;
                                        ta[this
                                                .getAcceptorIndex(b)] = -1;

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        int c = 0;
        for (int i = 0; i < aCount; i++) {
            if (ta[i] == -1) {
                c++;
            }
        }
        int[] r = new int[aCount - c];
        j = 0;
        for (int i = 0; i < aCount; i++) {
            if (ta[i] != -1) {
                r[j] = this.Acceptors[i];
                j++;
            }
        }
        aCount -= c;

        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = r[i];
        }

    }

    /**
     * Radical atoms become donors. A radical atom stays an acceptor only if isDonor is false for
     * it.
     */
    private void extendDonAccCount() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {

            if (this.initRCount[i] != 0) {
                td[j] = i;
                j++;
            } else if (this.isDonor(i)) {
                td[j] = i;
                j++;
            }
        }

        this.dCount = j;
        // Donors is replaced before the acceptor pass below, so the isDonor calls in that pass run
        // after the radical atoms were added here.
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

        int[] ta = new int[atomCount];

        j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (this.initRCount[i] != 0) {
                if (this.isAcceptor(i) && (!isDonor(i))) {
                    ta[j] = i;
                    j++;
                }
            } else if (this.isAcceptor(i)) {
                ta[j] = i;
                j++;
            }

        }

        aCount = j;
        Acceptors = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }

    }


    private void extendLPDonors() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (this.isDonor(i)) {
                td[j] = i;
                j++;
            } else {
                // A non-acceptor atom with lone pairs becomes a donor unless its carboxy type is
                // 1400. Existing donors are kept, in atom index order.
                if ((this.initLPCount[i] != 0) && (!isAcceptor(i))) {
                    int carboxyType = this.HBDA.charge.pg.carboxy[i];
                    if (carboxyType != 1400) {
                        td[j] = i;
                        j++;
                    }
                }
            }
        }
        dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

    }

    private void addHyperConjugateCarbon() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (!isDonor(i)) {
                if (isToluolLike(i)) {
                    td[j] = i;
                    j++;
                }
            }
        }

        // Existing donors keep their positions and the new carbons are appended after them. dCount
        // is raised only after the copy loops, which read the old count.
        int[] dd = new int[(dCount + j)];
        for (int i = 0; i < dCount; i++) {
            dd[i] = Donors[i];
        }
        Donors = new int[dCount + j];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = dd[i];
        }
        for (int i = dCount; i < (dCount + j); i++) {
            Donors[i] = td[i - dCount];
        }
        dCount += j;

    }

    private void excludeDualAccDonAtoms() {
        // The marks go into the copy y, so Acceptors does not change while getAcceptorIndex is
        // still being called. If no atom qualifies, Acceptors is left as it was.
        int[] y = new int[aCount];
        for (int i = 0; i < aCount; i++) {
            y[i] = Acceptors[i];
        }
        int c = 0;
        for (int i = 0; i < dCount; i++) {
            if (isAcceptor(Donors[i])) {
                // An atom on both lists with a negative charge leaves Acceptors but stays a donor.
                if (atomArray[Donors[i]].getCharge() < 0) {
                    y[getAcceptorIndex(Donors[i])] = -1;
                    c++;
                }
            }
        }
        int k;
        if (c != 0) {

            aCount -= c;
            Acceptors = new int[aCount];
            k = 0;
            // Iterates over the old length, aCount + c.
            for (int i = 0; i < (aCount + c); i++) {
                if (y[i] != -1) {
                    Acceptors[k] = y[i];
                    k++;
                }
            }
        }

    }

    private void extendHeteroAcceptors() {
        int ta[];
        ta = new int[atomCount];
        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            // Appends hydrogen-free, non-carbon, non-aromatic atoms that are in neither list and
            // carry a double bond. Acceptors is reallocated only when at least one atom qualifies.
            if (this.initHCount[i] == 0) {
                if (protonC[i] != 6) {
                    if (!this.isArA(i)) {
                        boolean a = this.isAcceptor(i);
                        boolean d = this.isDonor(i);
                        if (!a && !d) {
                            if (isDoubleBondedAtom(i)) {
                                ta[j] = i;
                                j++;
                            }
                        }
                    }
                }
            }
        }
        if (j != 0) {
            int ac[] = new int[aCount];
            for (int i = 0; i < aCount; i++) {
                ac[i] = Acceptors[i];
            }
            Acceptors = new int[aCount + j];
            for (int i = 0; i < aCount; i++) {
                Acceptors[i] = ac[i];
            }
            for (int i = aCount; i < (aCount + j); i++) {
                Acceptors[i] = ta[i - aCount];
            }
            aCount += j;
        }
    }

    /**
     * True for a non-aromatic carbon with four connection entries, at least one hydrogen entry and
     * at least one aromatic neighbour. The methyl of toluene has 3 and 1.
     */
    private boolean isToluolLike(int ai) {
        int h = 0;
        int a = 0;
        int nb;
        if (isArA(ai)) {
            return false;
        }
        if (protonC[ai] != 6) {
            return false;
        }
        if (cHtab[ai].length != 4) {
            return false;
        }
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    a++;
                }
            } else {
                h++;
            }
        }

        if ((h > 0) && (a > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds Donors in atom index order rather than appending. It adds non-acceptor
     * four-connected carbons that have a hydrogen and an aromatic neighbour.
     */
    private void extendWithHconjDonors() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (this.isDonor(i)) {
                td[j] = i;
                j++;
            } else {
                if ((!isAcceptor(i)) && (protonC[i] == 6) &&
                        (cHtab[i].length == 4)) {
                    if (isAraNbExist(i)) {
                        td[j] = i;
                        j++;
                    }
                }
            }
        }
        this.dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }

    }

    /**
     * Uses the same neighbour count as isToluolLike but does not check the element, aromaticity or
     * connection count. The caller checks element and connection count itself.
     */
    private boolean isAraNbExist(int ai) {
        int h = 0;
        int c = 0;
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < atomCount) {
                if (isArA(nb)) {
                    c++;
                }
            } else {
                h++;
            }
        }
        if ((h != 0) && (c != 0)) {
            return true;
        } else {
            return false;
        }
    }


    private void reduceHDonors() {
        int[] td = new int[atomCount];

        int j = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
                // Drops donors that are four-connected carbon or silicon. Every other donor is
                // kept.
                if ((protonC[i] != 6) && (protonC[i] != 14)) {
                    //neither carbon nor silicon
                    td[j] = i;
                    j++;
                } else {
                    if (cHtab[i].length != 4) { //non sp3 C
                        td[j] = i;
                        j++;
                    }
                }
            }
        }
        this.dCount = j;
        Donors = new int[dCount];
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
    }


    //methods excluding some of the Donors and Acceptors that were defined
    //because of some special rules but are not proper acceptor / donor sites
    protected void exludeStableGroups() {
        // Donors and acceptors share one set of exclusion rules. Both results are in atom index
        // order.
        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int cType;
        int gProperty;
        int j = 0;
        int k = 0;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i)) {
                cType = this.HBDA.charge.pg.carboxy[i];
                gProperty = this.HBDA.charge.pg.groupProperty[i];

                if (cType == 2 &&
                        gProperty == 500) {
                    //excluded
                } else if (cType == 1200 && cHtab[i].length == 4) {
                    //excluded
                } else if (gProperty == 700) {
                    //excluded
                } else if (cType == 300) {
                    //excluded
                } else if (cType == 1000 ||
                        cType == 100) {
                    //excluded
                } else if (cType == 400) {
                    //excluded
                } else if (cType == 800) {
                    //excluded
                } else {
                    td[j] = i;
                    j++;
                }
            } else if (this.isAcceptor(i)) {
                // Reached only when isDonor is false. An atom on both lists therefore ends up in
                // Donors or in neither list, never in Acceptors.
                cType = this.HBDA.charge.pg.carboxy[i];
                gProperty = this.HBDA.charge.pg.groupProperty[i];

                if (cType == 2 &&
                        gProperty == 500) {
                    //excluded
                } else if (cType == 1200 && cHtab[i].length == 4) {
                    //excluded
                } else if (gProperty == 700) {
                    //excluded
                } else if (cType == 300) {
                    //excluded
                } else if (cType == 1000 ||
                        cType == 100) {
                    //excluded
                } else if (cType == 400) {
                    //excluded
                } else if (cType == 800) {
                    //excluded
                } else {
                    ta[k] = i;
                    k++;
                }
            }
        }
        Donors = new int[j];
        dCount = j;
        for (int i = 0; i < dCount; i++) {
            Donors[i] = td[i];
        }
        Acceptors = new int[k];
        aCount = k;
        for (int i = 0; i < aCount; i++) {
            Acceptors[i] = ta[i];
        }

    }


}
