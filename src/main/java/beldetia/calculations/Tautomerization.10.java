package beldetia.calculations;
import beldetia.struc.Molecule;

public class Tautomerization {
    
    Molecule oMol;
    Interaction HBDA;
    int[][] bHtab;
    int[] Donors;
    int[] Acceptors;
    int[] DonAcc;
    int dCount; //donor count
    int aCount; //acceptor count
    
    protected int[][] tAtoms;
    protected int[][] tPath;
    
    int tautomerCount;
    int atomCount;
    int[][] tECount;
    int[] protonC;
    int[][][] tCtab;
    
    int[][][] tBtab;
    
    boolean baseTautomer;
    boolean chargeFlag;
    boolean radicalExist;
    int ActDonorType;
    int ActAcceptorType;
    boolean getResStructures = false;
    int mainPath;
    int parentT1;
    int parentT2;
    int tautomerType;
    
    /* Compares the final tautomer "ti" electron count to the original
     * molecule's electron count.
     */
    private boolean isTautomerRight(int ti) {
        if (!isAromaticPathAlternate(ti)) { return false; }
        
        int ChildECount;
        int ParentECount;
        int hBalance;
        int ad;
        
        ChildECount = 0;
        ParentECount = 0;
        hBalance = 0;
        
        // One electron-count entry per atom is rebuilt on every call; atoms with no
        // connection-table row keep 0 and are skipped below.
        tECount[ti] = new int[atomCount];
        
        ad = 0;
        for (int i = 0; i < atomCount; i++) { // check all atoms
            if (tCtab[ti][i] != null) { 
                boolean find = false; // whether aromatic bond is in the valence shell
                int childInc;
                int parentInc;
                ad = 0;
                childInc = 0;
                for (int j = 0; j < tBtab[ti][i].length; j++) { // iterate over neighbours
                    int bt = tBtab[ti][i][j];
                    int aj = tCtab[ti][i][j];
                    // This also catches the -100 marker, so a tautomer with any bond still unset
                    // is rejected here.
                    if (bt <= 0) { return false; } // bond type not set
                    if (bt == 4) { // aromatic bond
                        if (!isArA(i) || !isArA(aj)) { return false; } // aromatic bond only between aromatic atoms
                        find = true;
                    }
                    else if (bt == 3) { // triple bond
                        if (isTenValencedNitrogen(i, aj)) { return false; }
                        ad += tBtab[ti][i][j];
                        childInc += tBtab[ti][i][j];
                    }
                    else { // single or double bond
                        ad += tBtab[ti][i][j];
                        childInc += tBtab[ti][i][j];
                    }
                }
                parentInc = getParentECount(i);
                ParentECount += parentInc;
                if (find) {
                    /* if aromatic bond found, add remaining electron number to childInc */
                    childInc += (parentInc - ad);
                }
                ChildECount += childInc;
                tECount[ti][i] = childInc;
                // Only donor/acceptor atoms of this tautomer (or its parents) may change count,
                // and never for type 2. getHCountChange clears falseTautomer on entry, so it must
                // be read right after each call.
                if (childInc != parentInc) {
                    if (!isADTauAtom(ti, i)) { return false; }
                    if (tautomerType == 2) { return false; }
                    hBalance += getHCountChange(i, ti, childInc, parentInc);
                    if (falseTautomer) { return false; }
                }
            }
        }
        /* correction depending on the actual donor/acceptor types */
        if (tautomerType == 1 || tautomerType == 3) {
            ChildECount -= getBondCorr();
        }
        if (ChildECount == ParentECount  && hBalance == 0) {
            return true;
        }
        return false;
    }
    
    /*
     * Checks whether a triple bond between i and aj is attached to a nitrogen
     * whose parent electron count is above 4.
     */
    private boolean isTenValencedNitrogen(int i, int aj) {
        if (protonC[i] == 7) { // if i is a Nitrogen, check the parent valence
            if (getParentECount(i) > 4) { return true; } // wrong structure
        }
        else if (protonC[aj] == 7) {
            if (getParentECount(aj) > 4) { return true; } // wrong structure
        }
        return false;
    }
    
    private boolean isExocyclicDBond(int ai, int aj, int bt) {
        if (isArA(ai) && !isArA(aj) && bt > 1) {
            return true;
        }
        if (isArA(aj) && !isArA(ai) && bt > 1) {
            return true;
        }
        if (HBDA.charge.isInRing[ai] && !HBDA.charge.isInRing[aj] && bt > 1) {
            return true;
        }
        if (HBDA.charge.isInRing[aj] && !HBDA.charge.isInRing[ai] && bt > 1) {
            return true;
        }
        return false;
    }
    
    /**
     * Electron count correction for the actual donor/acceptor type pair.
     */
    private int getBondCorr() {
        if (ActDonorType == 2 && ActAcceptorType == 5) {
            return -2;
        }
        else if (ActDonorType == 2 && ActAcceptorType == 3) {
            return -2;
        }
        else if (ActDonorType == 3 && ActAcceptorType == 4) {
            return 2;
        }
        else if (ActDonorType == 6 && ActAcceptorType == 6) {
            return -2;
        }
        else if (ActDonorType == 7 && ActAcceptorType == 7) {
            return 2;
        }
        return 0;
    }
    
    private int getHCountChange(int a, int ti, int cInc, int pInc) {
        // The path runs from the acceptor at index 0 to the donor at the last index.
        falseTautomer = false;
        int L = tPath[ti].length;
        int don = tPath[ti][L - 1];
        int acc = tPath[ti][0];
        // In this case the donor loses one H and the acceptor gains one, so hBalance sums to 0
        // only when both ends change. A change on any other atom rejects the tautomer.
        if (isHSender(don)) {
            if (a == don) {
                return -1;
            }
            else if (a == acc) {
                return 1;
            }
            else {
                falseTautomer = true;
                return 0;
            }
        }
        // A changed charge accounts for the changed electron count, so the atom is accepted with
        // no H change.
        if (chargeFlag) {
            int chiledChg = getChildCharge(a, ti);
            int parentChg = getParentCharge(a);
            if (chiledChg != parentChg) {
                return 0;
            }
        }
        // Without a charge change, a gain is only accepted as a lost radical and a loss only as a
        // new radical. Anything else marks the tautomer false.
        if (cInc > pInc) {
            if (isDeRadicalized(a, ti)) { return 0; }
            falseTautomer = true;
            return 0;
        }
        else if (cInc < pInc) {
            if (isRadicalized(a, ti)) { return 0; }
            falseTautomer = true;
            return 0;
        } else {
            falseTautomer = true;
            return 0;
        }
    }

    private boolean isRadicalized(int a, int tChild) {
        if (!radicalExist) { return false; }
        // Donor type 1 lets only the acceptor become a radical; type 6 lets either path end.
        if (ActDonorType == 1) {
            int acc = tPath[tChild][0];
            if (a == acc) {
                return true;
            }
        }
        if (ActDonorType == 6) {
            int don = tPath[tChild][tPath[tChild].length - 1];
            int acc = tPath[tChild][0];
            if (a == don || a == acc) {
                return true;
            }
        }
        return false;
    }

    private boolean isDeRadicalized(int a, int tChild) {
        if (!radicalExist) { return false; }
        if (ActDonorType == 1) {
            int don = tPath[tChild][tPath[tChild].length - 1];
            if (a == don) {
                return true;
            }
        }
        return false;
    }
    
    private int getResonantBondType(int a, int b, int texist) {
        int ind = 0;
        try {
            // An atom with no row in this tautomer throws on .length and falls back to the
            // molecule bond via bHtab. An atom that has a row but no neighbour b gives -1.
            while (ind < tCtab[texist][a].length) { // inside the tautomers bond table
                if (tCtab[texist][a][ind] == b) {
                    return tBtab[texist][a][ind];
                }
                ind += 1;
            }
            return -1;
        }
        /* no connection table for this atom: use the bond of the molecule */
        catch (NullPointerException e) {
            return oMol.getBond(bHtab[a][b]).getType();
        }
    }

    
    private int getParentBType(int a, int b) {
        if (tautomerType == 1) { // 1 tautomer
            return oMol.getBond(bHtab[a][b]).getType();
        }
        else if (tautomerType == 2) { // 2 tautomer
            int p = parentT1;
            // Type 2 looks in parentT1 first, then parentT2. A missing row in one parent is
            // ignored so the other is still searched.
            for (int i = 0; i < 2; i++) { // check both parents
                int ind = 0;
                try {
                    while (ind < tCtab[p][a].length) { // inside the tautomers bond table
                        if (tCtab[p][a][ind] == b) {
                            return tBtab[p][a][ind];
                        }
                        ind += 1;
                    }
                } catch (NullPointerException e) {}
                p = parentT2;
            }
            return -1;
        }
        else if (tautomerType == 3) { // 3 tautomer
            int ind = 0;
            try {
                while (ind < tCtab[parentT1][a].length) { // inside the tautomers bond table
                    if (tCtab[parentT1][a][ind] == b) {
                        return tBtab[parentT1][a][ind];
                    }
                    ind += 1;
                }
                return -1;
            } catch (NullPointerException e) {
                return -1;
            }
        }
        return -1;
    }
    
    /**
     * Returns with the bond type of (a,b) bond in the states of the "tChild" index
     * @param a    1st atom
     * @param b    2nd atom
     * @param tChild    index of the child substructure
     * @return     bond type of (a,b) bond in tautomer "tChild", -1 if not found
     */
    private int getChildBondType(int a, int b, int tChild) {
        int ind = 0;
        try {
            while (ind < tCtab[tChild][a].length) { // inside the child bond table
                if (tCtab[tChild][a][ind] == b) {
                    return tBtab[tChild][a][ind];
                }
                ind += 1;
            }
            return -1;
        } catch (NullPointerException e) {
            return -1;
        }
    }
    
    /**
     * Checks whether atom "a" is a donor/acceptor that takes part in
     * tautomer "ti" or in its parents.
     * @param ti tautomer index
     * @param a atom index
     */
    private boolean isADTauAtom(int ti, int a) {
        int ai = getDonAccIndex(a);
        if (ai == -1) { return false; }
        if (tautomerType == 1) {
            if (tAtoms[ti][ai] != 0) {
                return true;
            }
        } else if (tautomerType == 3) {
            if (tAtoms[parentT1][ai] != 0  || tAtoms[ti][ai] != 0) {
                return true;
            }
        } else if (tautomerType == 2) {
            if (tAtoms[parentT1][ai] != 0 || tAtoms[parentT2][ai] != 0) {
                return true;
            }
        }
        return false;
    }
    
    boolean commonParentAtom;
    boolean allowPosResonance;
    /**
     * Builds the neighbour rows of the new tautomer in slot tautomerCount. Rows of t1i are copied
     * first; t2i only fills atoms t1i lacks. For atoms both parents share, t1i's neighbour order
     * is kept and commonParentAtom is set.
     */
    private void setCombinedTCtab(int t1i, int t2i) {
        commonParentAtom = false;
        boolean cf = chargeFlag;
        boolean rf = allowPosResonance;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                tCtab[tautomerCount][i] = new int[tCtab[t1i][i].length];
                for (int j = 0; j < tCtab[t1i][i].length; j++) {
                    tCtab[tautomerCount][i][j] = tCtab[t1i][i][j];
                }
            }
        }
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t2i][i] != null) {
                if (tCtab[tautomerCount][i] == null) {
                    tCtab[tautomerCount][i] = new int[tCtab[t2i][i].length];
                    for (int j = 0; j < tCtab[t2i][i].length; j++) {
                        tCtab[tautomerCount][i][j] = tCtab[t2i][i][j];
                    }
                }
                else {
                    commonParentAtom = true;
                }
            }
        }
    }
        
    /**
     * -100 marks a bond not yet set. Rows match the tCtab rows in length, so tBtab[ti][i][j] is
     * the bond to tCtab[ti][i][j].
     */
    private void setEmptyTBtab(int ti) {
        /*
         * Mark all bonds of the tautomer as not yet set (-100)
         */
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                tBtab[ti][i] = new int[tCtab[ti][i].length];
                for (int j = 0; j < tCtab[ti][i].length; j++) {
                    tBtab[ti][i][j] = -100;
                }
            }
        }
    }
    
    boolean falseTautomer;
    /* Copies the fixed bonds of both parents 't1i' and 't2i' to the new tautomer */
    private void setFixTBonds(int t1i, int t2i) {
        int t = tautomerCount;
        int size = dCount + aCount;
        falseTautomer = false;
        try {
            // set fixations of 1st parent
            for (int i = 0; i < size; i++) {
                /* if the 'i' element of tAtoms is 1 or -1, the bonds of
                 * the donor or acceptor atom ai must be fixed
                */ 
                if (tAtoms[t1i][i] == 1 || tAtoms[t1i][i] == -1) {
                    // Each fixed bond is written from both ends so the two entries of a bond stay
                    // equal.
                    int ai = getDonAccAtom(i);
                    /* 
                     * modify j indexed bond types of ai donor or acceptor
                    */
                    for (int j = 0; j < tCtab[t1i][ai].length; j++) {
                        tBtab[t][ai][j] = tBtab[t1i][ai][j];
                        /* 
                         * set the other side of the bond as well
                        */
                        int a2 = getTCtabAtomIndex(ai, j, t);
                        int ind = getTCtabIndex(a2, ai, t);
                        tBtab[t][a2][ind] = tBtab[t1i][ai][j];    
                    }
                }
            }
        } catch (NullPointerException e) {
            falseTautomer = true;
            return;
        }
        try {
            // set fixations of 2nd parent and compare with previous
            for (int i = 0; i < size && !falseTautomer; i++) {
                if (tAtoms[t2i][i] == 1 || tAtoms[t2i][i] == -1) {
                    int ai = getDonAccAtom(i);
                    for (int j = 0; j < tCtab[t2i][ai].length; j++) {
                        int a2 = getTCtabAtomIndex(ai, j, t);
                        /* if the other atom of the bond is a donor/acceptor of the 1st parent,  
                         *  the new fixed bonds must be the same */
                        int adInd = getDonAccIndex(a2);
                        if (adInd != -1) {
                            // A bond already fixed by the 1st parent must get the same type from
                            // the 2nd. On a mismatch the row is still finished, then the outer
                            // loop stops.
                            if (tAtoms[t1i][adInd] != 0) {
                                if (tBtab[t2i][ai][j] != tBtab[t][ai][j]) {
                                    falseTautomer = true;
                                }
                            }
                        }
                        tBtab[t][ai][j] = tBtab[t2i][ai][j];
                        int ind = getTCtabIndex(a2, ai, t);
                        tBtab[t][a2][ind] = tBtab[t2i][ai][j];
                    }
                }
            }
        } catch (NullPointerException e) {
            falseTautomer = true;
            return;
        }
    }
    
    private void setNotFixBonds(int ti) {
        boolean ready = false;
        int e0 = 0;
        // Repeats passes until a pass attempts as many unset bonds as the one before. Each pass
        // can set bonds that depend on neighbours set earlier. Example: 10, then 4, then 4
        // attempts stop the loop with 4 bonds left at -100, which isTautomerRight then rejects. A
        // first pass with nothing unset ends at once.
        while (!ready) {
            int e = 0;
            for (int i = 0; i < atomCount; i++) {
                /* iterate over atoms */
                if (tCtab[ti][i] != null) {
                    for (int j = 0; j < tBtab[ti][i].length; j++) {
                        /* iterate over connections */
                        if (tBtab[ti][i][j] == -100) {
                            /* no bond-type generated yet */
                            int a2 = getTCtabAtomIndex(i, j, ti);
                            tBtab[ti][i][j] = getNotFixBondType(i, a2, ti);
                            int ind = getTCtabIndex(a2, i, ti);
                            // Mirror the value so the other end is not visited again as unset.
                            tBtab[ti][a2][ind] = tBtab[ti][i][j];
                            e++;
                        }
                    }
                }
            }
            if (e == e0) {
                ready = true;
            } else {
                e0 = e;
            }
        }                    
    }
    
    int fixBondType;
    private int getNotFixBondType(int a1, int a2, int ti) {
        // fixBondType is an output of isChangeAbleBond. It is reset first so a value from an
        // earlier bond is not reused.
        fixBondType = -1;
        if (isChangeAbleBond(a1, a2, ti)) {
            if (fixBondType != -1) {
                return fixBondType;
            }
            return getTBtabValue(a1, a2, ti);
        } else {
            // Not changeable: the bond stays unset for a later pass.
            return -100;
        }
    }
    
    private int getTCtabIndex(int a1, int a2, int ti) {
        try {
            for (int i = 0; i < tCtab[ti][a1].length; i++) {
                if (tCtab[ti][a1][i] == a2) { return i; }
            }
            return -1;
        }
        catch (NullPointerException e) {
            return -1;
        }
    }
    
    private int getTCtabAtomIndex(int ai, int aai, int ti) {
        return tCtab[ti][ai][aai];
    }
    
    private boolean isChangeAbleBond(int a1, int a2, int ti) {
        /* if both atoms are aromatics */
        if (isArA(a1) && isArA(a2)) {
            /* allowed if one of the atoms is the first path atom of a base tautomer */
            if (baseTautomer && (tPath[ti][0] == a1 || tPath[ti][0] == a2)) {
                fixBondType = 1;
                return true;
            }
        }
        else {
            /* both atoms are on the path */
            if (isPathBond(a1, a2, ti)) {
                if (isCommonBond(a1, a2)) {
                    if (isFixAbleCommonBond(a1, a2)) {
                        return true;
                    }
                    return false;
                }
                // isSeparatorBond sets mainPath as a side effect, and isNbPathBondExist reads it
                // next, so this order must stay.
                if (isSeparatorBond(a1, a2, ti)) {
                    fixBondType = getBondType(a1, a2);
                    return true;
                }
                if (isNbPathBondExist(a1, a2, mainPath)) {
                    return true;
                }
                return false;
            }
            /* not both atoms are on the path */
            else if (isRestBond(a1, a2, ti)) {
                fixBondType = getBondType(a1, a2);
                return true;
            }
        }
        if (isCrossBond(a1, a2, ti)) {
            if (isFixAbleCrossBond(a1, a2, ti)) {
                return true;
            }
            return false;    
        }
        else {
            if (isFixableBond(a1, a2, ti)) {
                return true;
            }
            return false;
        }
    }
    
     
    private boolean isPathBond(int a1, int a2, int ti) {
        if (isPathAtom(a1, ti) && isPathAtom(a2, ti)) {
            return true;
        }
        return false;
    }
    
    private boolean isRestBond(int a1, int a2, int ti) {
        if (isPathAtom(a1, ti) && isPathAtom(a2, ti)) {
            return false;    
        }
        return true;
    }
    
    private boolean isSeparatorBond(int a1, int a2, int ti) {
        // For a base tautomer the main path is its own path.
        if (baseTautomer) { mainPath = ti; return false; } // not valid for base tauts
        int t = parentT1; // checked path
        int c = 0;
        int p1 = -1;
        int p2 = -1;
        for (int i = 0; i < 2; i++) {
            /* main atom of the bond */
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a1) { 
                    c += 1;
                    p1 = t;
                    mainPath = p1;
                }
            }
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a2) {
                    c += 1;
                    p2 = t;
                    mainPath = p2;
                }
            }
            t = parentT2;
        }
        // True only when each atom appears once, on different parent paths. mainPath is left at
        // the last parent in which either atom was found.
        if (c == 2 && p1 >= 0 && p2 >=0 && p1 != p2) {
            /* the two atoms are on different parent paths */
            return true;
        }
        return false;
    }
    
    private boolean isCommonBond(int a1, int a2) {
        if (baseTautomer) { return false; }
        if (isCombinedPathAtom(a1) && isCombinedPathAtom(a2)) {
            return true;
        }
        return false;
    }
    
    private boolean isCombinedPathAtom(int a) {
        int t = parentT1;
        int c = 0;
        for (int i = 0; i < 2; i++) { // check both parents
            for (int j = 0; j < tPath[t].length; j++) {
                if (tPath[t][j] == a) {
                    c += 1;
                }
            }
            t = parentT2;
        }
        // An atom on both parent paths counts 2 when it appears once in each.
        if (c == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * Searches for an already set neighbouring bond of a1 or a2 on the main path
     * and fixes the (a1, a2) bond based on it.
     * @param a1 one side of the changeable bond
     * @param a2 other side of the changeable bond
     * @param mPath index of the main path
     * @return true if such a neighbouring bond was found
     */
    private boolean isNbPathBondExist(int a1, int a2, int mPath) {
        int a = a1;
        int aa = a2;
        int ti = mPath;
        for (int j = 0; j < 2; j++) {
            // Looks at a1's neighbours first, then a2's. The first neighbour on the main path
            // whose bond is already set decides this bond. Requires rows for both atoms in the
            // main-path tautomer.
            for (int i = 0; i < tCtab[mPath][a].length; i++) {
                int nb = tCtab[mPath][a][i];
                if (nb != aa) {
                    if (isMainPathAtom(nb, mPath)) {
                        if (isMainPathBond(a1, nb, mPath)) {
                            if (tBtab[ti][a][i] != -100) {
                                fixSinglePathBond(a, aa, i, ti);
                                return true;
                            }
                        }
                    }
                }
            }
            a = a2;
            aa = a1;
        }
        return false;
    }

    /**
     * Sets the bond between a and aa (a, aa) based on the fixed bond between a, b
     * @param a atom of the path
     * @param aa atom of the path fixed in bond with a
     * @param i CtabAtom index of a
     * @param ti tautomer state of a
     */
    private void fixSinglePathBond(int a, int aa, int i, int ti) {
        int bt = getBondType(aa, a); // a-b changeable bond type
        // Bonds along the path alternate: if the neighbouring bond went down, this one goes up;
        // otherwise it goes down, but not below single. Examples: bt 1 next to a decreased bond
        // gives 2; bt 2 next to a non-decreased one gives 1.
        if (isNbDecreased(a, i, ti)) { // if other a-b(fixed) bond is decreased
            fixBondType = bt + 1; // increase this one
        }
        else {
            if (bt > 1) {
                fixBondType = bt - 1; // otherwise decrease
            } else {
                fixBondType = bt; // except it's 1
            }
        } 
    }
    
    
    private boolean isNbDecreased(int a, int nbi, int ti) {
        int bt1;
        int bt2;
        int nb = tCtab[ti][a][nbi];
        bt1 = getBondType(a, nb);
        bt2 = tBtab[ti][a][nbi];
        // An aromatic original bond counts as decreased only when it is now single.
        if (bt1 > 3) {
            if (bt2 == 1) { return true; }
            return false;
        }
        if (bt1 > bt2) {
            return true;
        }
        return false;
    }  
    
    /**
     * Checks whether atom "ai" is the donor at the end of the path of
     * tautomer "ti" (only for tautomer types 1 and 3).
     * @param ti tautomer index
     * @param ai atom index
     */
    private boolean isSingleBondAllowed(int ti, int ai) {
        if (tautomerType == 1 || tautomerType == 3) {
            int don = tPath[ti][tPath[ti].length - 1];
            if (ai == don) { return true; }
        }
        return false;
    }
    
    private boolean isDBondAble(int tnew, int a) {
        int t = HBDA.charge.pg.carboxy[a];
        if (isArA(a)) {
            // Parses as (type not 2 and not 6) or not the path donor. So an aromatic atom is
            // refused only as the donor of type 2/6, or when isSingleBonded holds.
            if (ActDonorType != 2 && ActDonorType != 6 || !isSingleBondAllowed(tnew, a)) {
                if (!isSingleBonded(a)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        // Atoms with carboxy codes 1000 or 1100 may take a double bond only when resonance
        // structures are requested. The array is read before the aromatic test, so it must cover
        // every atom index.
        if (t != 1000 && t != 1100) {
            return true;
        }
        if (getResStructures) {
            return true;
        }
        return false;
    }
    
    private boolean isPyrNoxide(int a) {
        if (HBDA.charge.pg.carboxy[a] == 1200) {
            return true;
        }
        return false;
    }
    
    private int getPrevPathAtom(int ai, int tIndex) {
        int aindex = getPathAtomIndex(ai, tIndex);
        // -1 for the first path atom or an atom not on the path.
        if (aindex != -1 && aindex != 0) {
            return tPath[tIndex][aindex - 1];
        }
        return -1;
    }
    
    private int getNextPathAtom(int ai, int tIndex) {
        int aindex = getPathAtomIndex(ai, tIndex);
        // Must not be called with the last path atom, which has no next entry.
        if (aindex != -1) {
            return tPath[tIndex][aindex + 1];
        }
        return -1;
    }
    
    private int getPathAtomIndex(int ai, int tIndex) {
        for (int i = 0; i < tPath[tIndex].length; i++) {
            if (tPath[tIndex][i] == ai) {
                return i;
            }
        }
        return -1;
    }
    
    protected boolean isAcceptor(int a) {
        for (int i = 0; i < aCount; i++) {
            if (Acceptors[i] == a) {
                return true;
            }
        }
        return false;
    }
    
    protected boolean isDonor(int a) {
        for (int i = 0; i < dCount; i++) {
            if (Donors[i] == a) {
                return true;
            }
        }
        return false;
    }
    
    private int getDonorIndex(int d) {
        for (int i = 0; i < dCount; i++) {
            if (Donors[i] == d) {
                return i;
            }
        }
        return -1;
    }
    
    private int getAcceptorIndex(int a) {
        for (int i = 0; i < aCount; i++) {
            if (Acceptors[i] == a) {
                return i;
            }
        }
        return -1;
    }
    
    private int getDonAccAtom(int DonAccIndex) {
        return DonAcc[DonAccIndex];
    }
    
    private int getDonAccIndex(int a) {
        // The position in DonAcc is the column index used in tAtoms.
        for (int i = 0; i < dCount + aCount; i++) {
            if (DonAcc[i] == a) {
                return i;
            }
        }
        return -1;
    }
    
    /* base tautomer: own path; otherwise the paths of both parents */
    private boolean isPathAtom(int a, int tIndex) {
        if (baseTautomer) {
            for (int i = 0; i < tPath[tIndex].length; i++) {
                if (tPath[tIndex][i] == a) {
                    return true;
                }
            }
        } else {
            int t = parentT1;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < tPath[t].length; j++) {
                    if (tPath[t][j] == a) {
                        return true;
                    }
                }
                t = parentT2;
            }
        }
        return false;
    }
    
    private boolean isMainPathAtom(int a, int pi) {
        for (int i = 0; i < tPath[pi].length; i++) {
            if (tPath[pi][i] == a) {
                return true;
            }
        }
        return false;
    }
    
    /* checks whether nb is next to a1 on path pIndex */
    private boolean isMainPathBond(int a1, int nb, int pIndex) {
        int ind = 0;
        int L = tPath[pIndex].length;
        for (int i = 0; i < L; i++) {
            if (tPath[pIndex][i] == a1) {
                ind = i;
            }
        }
        if (ind - 1 >= 0 && tPath[pIndex][ind - 1] == nb) {
            return true;
        }
        if (ind + 1 < L && tPath[pIndex][ind + 1] == nb) {
            return true;
        }
        return false;
    }
        
}
