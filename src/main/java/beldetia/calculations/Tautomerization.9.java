package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Builds and checks bond tables, atom sets, paths and counts for tautomer structures.
 */
public class Tautomerization {

    Molecule oMol;
    int[][][] tCtab; //Csc.get i.e old CSC
    /**
     * Row tBtab[t][a] runs parallel to tCtab[t][a]: entry j is the bond type to neighbour
     * tCtab[t][a][j]. Every bond is stored at both ends, so each write is mirrored through
     * getTCtabIndex.
     */
    int[][][] tBtab; //B as bonds
    protected int[][] tPath; //list of mapping
    /**
     * Entries are -1 for a donor, 1 for an acceptor and 0 for an unused slot, over dCount + aCount
     * positions.
     */
    protected int[][] tAtoms; // donor and acceptor
    int atomCount;
    int tautomerCount;
    int[] nbCount;
    int[] protonC;
    int[][] cHtab; //connection Tab
    int[][] bHtab; //bondTab
    int dCount; //donor counts
    int aCount; //acceptor counts
    int[] sumTautomer;
    boolean chargeFlag;
    boolean getResStructures = false;
    boolean getMajorRestructures = true;
    boolean falseTautomer;
    boolean commonParentAtom;
    int parentT1;
    int parentT2;
    int ActDonorType;
    int ActAcceptorType;
    int tautomerType;

    /**
     * The path runs from the acceptor at index 0 to the donor at the last index. setTRestBonds
     * runs last because it fills only entries still at -100, so the earlier, more specific rules
     * take priority.
     */
    private void setNewTBtab(int tnew) {
        int acc = tPath[tnew][0];
        int a2 = tPath[tnew][1];
        //set accptor path bond
        int ind = getTCtabIndex(acc, a2, tnew);
        tBtab[tnew][acc][ind] = getAccBtype(acc, a2);
        ind = getTCtabIndex(a2, acc, tnew);
        tBtab[tnew][a2][ind] = getAccBtype(acc, a2);
        // With a two-atom path a2 is the donor and a3 the acceptor, so both steps write the same
        // bond and the donor rule wins.
        int L = tPath[tnew].length;
        int a3 = tPath[tnew][L - 2];
        int don = tPath[tnew][L - 1];
        //set donor path bond
        ind = getTCtabIndex(a3, don, tnew);
        tBtab[tnew][a3][ind] = getDonorBtype(a3, don);
        ind = getTCtabIndex(don, a3, tnew);
        tBtab[tnew][don][ind] = getDonorBtype(a3, don);
        setFixAbleDonors(tnew, don);
        setLatentFixablePAthBond(don, acc, tnew);
        setNotFixBonds(tnew);
        setTRestBonds(tnew);
    }

    /**
     * A direct donor-acceptor bond gets its parent type back, except when the donor is the
     * acceptor's neighbour on the path.
     */
    private void setFixableNbDACouple(int don, int acc, int tnew) {
        int accNb = tPath[tnew][1];
        for (int j = 0; j < tCtab[tnew][acc].length; j++) {
            int a2 = tCtab[tnew][acc][j];
            //donorNeighbour
            if (a2 == don) {
              //donorNeighbourNotAccNB
                if (a2 != accNb) {
                    //set new value in real bond
                    tBtab[tnew][acc][j] = getParentBType(acc, don);
                    int ind = getTCtabIndex(don, acc, tnew);
                    tBtab[tnew][don][ind] = tBtab[tnew][acc][j];
                }
            }
        }
    }

    /**
     * Restores parent bond types on chords, meaning bonds between two path atoms that are not
     * consecutive on the path. Neighbours come from cHtab, so each such neighbour must also be in
     * tCtab[tnew][ai]. The last path atom is never ai, but its chords are written from the other
     * end.
     */
    private void setLatentFixablePAthBond(int don, int acc, int tnew) {
        int L = tPath[tnew].length;
        int prev = -1;
        int next = -1;
        // prev keeps both path neighbours excluded; it is -1 for the first atom.
        for (int i = 0; i < L - 1; i++) {
            int ai = tPath[tnew][i];
            next = tPath[tnew][i + 1];
            for (int j = 0; j < cHtab[ai].length; j++) {
                int nb = cHtab[ai][j];
                //if neighbor is a path atom but not the previous or next one on the path
                if (isPathAtom(nb, tnew) && nb != next && nb != prev) {
                    int ind0 = getTCtabIndex(ai, nb, tnew);
                    tBtab[tnew][ai][ind0] = getParentBType(ai, nb);
                    int ind1 = getTCtabIndex(nb, ai, tnew);
                    tBtab[tnew][nb][ind1] = tBtab[tnew][ai][ind0];
                }
            }
            prev = ai;
        }
    }

    
    /**
     * With resonance structures requested, an ArA active donor of type 2 with protonC 6 or 14 gets
     * all bonds single. Each tautomerType then revisits ArA atoms; the else-if chains are ordered,
     * so the first matching test decides.
     */
    private void setFixAbleDonors(int tnew, int actDon) {
        if (getResStructures && isArA(actDon) && ActDonorType == 2) {
            int pc = protonC[actDon];
            if ((pc == 6) || (pc == 14)) {
                for (int j = 0; j < tCtab[tnew][actDon].length; j++) {
                    int a2 = tCtab[tnew][actDon][j];
                    tBtab[tnew][actDon][j] = 1;
                    int ind = getTCtabIndex(a2, actDon, tnew);
                    tBtab[tnew][a2][ind] = tBtab[tnew][actDon][j];
                }
            }
        }
        if (tautomerType == 1) {
            for (int a1 = 0; a1 < atomCount; a1++) {
                if (isArA(a1)) {
                    if (tCtab[tnew][a1] != null) {
                        boolean cond = false;
                        boolean cond2 = false; //for fixable ArA aliphatic
                        boolean sb = isSingleBonded(a1);
                        // An atom with some bond already set is only touched here when
                        // isFixableAraAliBond holds, and then only its bonds to ArA neighbours
                        // return to parent type.
                        if (!isEmptyBond(tnew, a1)) {
                            //fixableAraAliBond
                            if (isFixableAraAliBond(tnew, a1)) {
                                cond2 = true;
                            } else {
                                cond = false;
                            }
                        } else if (a1 == actDon) {
                            //actualDonor
                            cond = false;
                        } else if (isDonor(a1) && sb) {
                            cond = true;
                        } else if (getParentRCount(a1) > 0 && sb) {
                            cond = true;
                        } else if (nbCount[a1] == 2) {
                            if (sb) {
                                cond = true;
                            }
                        } else if (nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
                            cond = true;
                        }
                        if (cond) {
                            for (int j = 0; j < tCtab[tnew][a1].length; j++) {
                                int a2 = tCtab[tnew][a1][j];
                                tBtab[tnew][a1][j] = getUnUsedBondType(a1, a2);
                                int ind = getTCtabIndex(a2, a1, tnew);
                                tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
                            }
                        } else if (cond2) {
                            for (int j = 0; j < tCtab[tnew][a1].length; j++) {
                                int a2 = tCtab[tnew][a1][j];
                                if (isArA(a2)) {
                                    tBtab[tnew][a1][j] = getParentBType(a1, a2);
                                    int ind = getTCtabIndex(a2, a1, tnew);
                                    tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];

                                }
                            }
                        }
                    }
                }
            }
        } else if (tautomerType == 2) {
            for (int a1 = 0; a1 < atomCount; a1++) {
                if (isArA(a1)) {
                    if (tCtab[tnew][a1] != null) {
                        boolean cond = false;
                        boolean sb = isSingleBonded(a1);
                        if (!isEmptyBond(tnew, a1)) {
                            cond = false;
                        } else if (isDonor(a1) && sb) {
                            cond = true;
                        } else if (getParentRCount(a1) > 0 && sb) {
                            cond = true;
                        } else if (nbCount[a1] == 2) {
                            if (sb) {
                                cond = true;
                            }
                        } else if (nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
                            cond = true;
                        }
                        if (cond) {
                            for (int j = 0; j < tCtab[tnew][a1].length; j++) {
                                int a2 = tCtab[tnew][a1][j];
                                tBtab[tnew][a1][j] = getUnUsedBondType(a1, a2);
                                int ind = getTCtabIndex(a2, a1, tnew);
                                tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
                            }
                        }
                    }
                }
            }

        } else if (tautomerType == 3) {
            for (int a1 = 0; a1 < atomCount; a1++) {
                if (isArA(a1)) {
                    if (tCtab[tnew][a1] != null) {
                        boolean cond = false;
                        boolean sb = isSingleBonded(a1);
                        if (!isEmptyBond(tnew, a1)) {
                            cond = false;
                        } else if (a1 == actDon) {
                            //actualDonor
                            cond = false;
                        } else if (isDonor(a1) && sb) {
                            if (isParentDonorNow(a1, parentT1)) {
                                cond = true;
                            }
                        } else if (getParentRCount(a1) > 0 && sb) {
                            cond = true;
                        } else if (nbCount[a1] == 2) {
                            if (sb) {
                                cond = true;
                            }
                        } else if (nbCount[a1] == 3 && sb && getParentCharge(a1) == 0) {
                            cond = true;
                        }
                        if (cond) {
                            for (int j = 0; j < tCtab[tnew][a1].length; j++) {
                                // Copies by position j, so the neighbour order of a1 in
                                // tCtab[tnew] must match its order in tCtab[parentT1].
                                tBtab[tnew][a1][j] = getParentBondType(a1, j, parentT1);
                                int a2 = tCtab[tnew][a1][j];
                                int ind = getTCtabIndex(a2, a1, tnew);
                                tBtab[tnew][a2][ind] = tBtab[tnew][a1][j];
                            }
                        }
                    }

                }
            }

        }

    }

    // -100 marks a bond whose type is not set yet
    private boolean isEmptyBond(int ti, int a1) {
        // An atom with no neighbours in this tautomer counts as empty.
        for (int j = 0; j < tCtab[ti][a1].length; j++) {
            if (tBtab[ti][a1][j] != -100) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the atom has at least one set bond, every set bond leads to a non-ArA atom,
     * and none of its unset bonds is a path bond.
     */
    private boolean isFixableAraAliBond(int ti, int a1) {
        boolean find = false;
        for (int j = 0; j < tCtab[ti][a1].length; j++) {
            int a2 = tCtab[ti][a1][j];
            if (tBtab[ti][a1][j] != -100) {
                if (isArA(a2)) {
                    return false;
                } else {
                    find = true;
                }
            } else if (isPathBond(a1, a2, ti)) {
                return false;
            }
        }
        return find;
    }

    /**
     * Neighbour indexes at or above atomCount are skipped. The parent type falls back to the
     * molecule bond when it is -1. An atom without neighbours counts as single-bonded.
     */
    private boolean isSingleBonded(int a) {
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int bt = getParentBType(nb, a);
                if (bt == -1) {
                    bt = oMol.getBond(bHtab[nb][a]).getType();
                }
                if (bt != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Types above 3 map to a fixed single or double bond. Lower types move by one order according
     * to ActDonorType, e.g. type 1 turns single into double. Unhandled donor types, including 7 on
     * a type above 3, yield -1.
     */
    private int getDonorBtype(int nbDon, int don) {
        int bt = getBondType(nbDon, don);
        if (bt > 3) {
            if (ActDonorType == 1) {
                return 2;
            } else if (ActDonorType == 2) {
                return 1;
            } else if (ActDonorType == 3) {
                return 2;
            } else if (ActDonorType == 6) {
                return 1;
            } else if (ActDonorType == 8) {
                return getParentBType(don, nbDon);
            }
        } else {
            if (ActDonorType == 1) {
                return bt + 1;
            } else if (ActDonorType == 2) {
                return bt - 1;
            } else if (ActDonorType == 3) {
                return bt + 1;
            } else if (ActDonorType == 6) {
                return bt - 1;
            } else if (ActDonorType == 8) {
                return bt;
            } else if (ActDonorType == 7) {
                return bt + 1;
            }
        }
        return -1;
    }

    /**
     * Same scheme for the acceptor end. Acceptor type 3 on an ArA atom always gives single.
     * Unhandled types, including 7 above 3, yield -1.
     */
    private int getAccBtype(int acc, int a2) {
        int bt = getBondType(acc, a2);
        if (bt > 3) {
            if (ActAcceptorType == 4) {
                return 2;
            } else if (ActAcceptorType == 5) {
                return 1;
            } else if (ActAcceptorType == 3) {
                return 1;
            } else if (ActAcceptorType == 6) {
                return 1;
            } else if (ActAcceptorType == 8) {
                return getParentBType(acc, a2);
            }
        } else {
            if (ActAcceptorType == 4) {
                return bt + 1;
            } else if (ActAcceptorType == 5) {
                return bt - 1;
            } else if (ActAcceptorType == 3) {
                if (isArA(acc)) {
                    return 1;
                } else {
                    return bt - 1;
                }
            } else if (ActAcceptorType == 6) {
                return bt - 1;
            } else if (ActAcceptorType == 8) {
                return bt;
            } else if (ActAcceptorType == 7) {
                return bt + 1;
            }
        }
        return -1;
    }

    private int getParentBondType(int a1, int a2i, int texist) {
        return tBtab[texist][a1][a2i];
    }

    /**
     * Side result of isCrossBond. isFixableBond reads it, so isCrossBond must run for the same
     * pair first or a stale value is used.
     */
    int crossAtom;

    /**
     * crossAtom becomes the end with more than two neighbours (a2 when both have), or -1 when
     * neither has; true only when both do.
     */
    private boolean isCrossBond(int a1, int a2, int ti) {
        int c = 0;
        crossAtom = -1;
        if (tCtab[ti][a1].length > 2) {
            c = c + 1;
            crossAtom = a1;
        }
        if (tCtab[ti][a2].length > 2) {
            c = c + 1;
            crossAtom = a2;
        }
        if (c == 2) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Example: nbCount 3, two neighbours in the tautomer table and one child H give 3 - 2 + 1 = 2.
     */
    private int getNbInc(int ai, int tnew) {
        int d = nbCount[ai] - tCtab[tnew][ai].length + getChildHcount(ai, tnew);
        return d;
    }

    /**
     * Any set bond above single at either end makes it fixable at once. Otherwise each end counts
     * its set bonds, plus getNbInc when nonzero; the branching end (crossAtom) needs more than
     * one, the other end needs one.
     */
    private boolean isFixableBond(int a1, int a2, int ti) {
        int b1 = tBtab[ti][a1].length;
        int c1 = 0;
        int c2 = 0;
        for (int i = 0; i < b1; i++) {
            if (tBtab[ti][a1][i] != -100) {
                int a = tCtab[ti][a1][i];
                c1 = c1 + 1;
                if (tBtab[ti][a1][i] > 1) {
                    return true;
                }
            }
        }
        if (c1 != 0) {
            c1 = c1 + getNbInc(a1, ti);
        }
        b1 = tBtab[ti][a2].length;
        for (int i = 0; i < b1; i++) {
            if (tBtab[ti][a2][i] != -100) {
                int a = tCtab[ti][a2][i];
                c2 = c2 + 1;
                if (tBtab[ti][a2][i] > 1) {
                    return true;
                }
            }
        }
        if (c2 != 0) {
            c2 = c2 + getNbInc(a2, ti);
        }
        if (crossAtom == -1) {
            if ((c1 >= 1) || (c2 >= 1)) {
                return true;
            }
        } else {
            if (crossAtom == a1) {
                if ((c2 >= 1) || (c1 > 1)) {
                    return true;
                }
            } else if (crossAtom == a2) {
                if ((c1 >= 1) || (c2 > 1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any set bond above single makes it fixable. Otherwise false only when both ends still have
     * at least two unset bonds; e.g. three bonds with none set gives 0 < 2.
     */
    private boolean isFixAbleCrossBond(int a1, int a2, int ti) {
        int c1 = 0;
        int c2 = 0;
        int b1 = tBtab[ti][a1].length;
        for (int i = 0; i < b1; i++) {
            if (tBtab[ti][a1][i] != -100) {
                c1 = c1 + 1;
                if (tBtab[ti][a1][i] > 1) {
                    return true;
                }
            }
        }
        int b2 = tBtab[ti][a2].length;
        for (int i = 0; i < b2; i++) {
            if (tBtab[ti][a2][i] != -100) {
                c2 = c2 + 1;
                if (tBtab[ti][a2][i] > 1) {
                    return true;
                }
            }
        }
        if ((c2 < b2 - 1) && (c1 < b1 - 1)) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isFixAbleCommonBond(int a1, int a2) {
        return true;
    }

    /**
     * After the mirror write the other end's entry is no longer -100 when the loop reaches it, so
     * each bond is filled once. Every filled bond touching an ArA reruns setNotFixBonds over the
     * whole tautomer.
     */
    private void setTRestBonds(int ti) {
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[ti][i] != null) {
                for (int j = 0; j < tCtab[ti][i].length; j++) {
                    if (tBtab[ti][i][j] == -100) {
                        int a = getTCtabAtomIndex(i, j, ti);
                        tBtab[ti][i][j] = getUnUsedBondType(i, a);
                        int ind = getTCtabIndex(a, i, ti);
                        tBtab[ti][a][ind] = tBtab[ti][i][j];
                        if (isArA(i) || isArA(a)) {
                            setNotFixBonds(ti);
                        }
                    }
                }
            }
        }
    }

    /**
     * Any bond touching an ArA atom defaults to single.
     */
    private int getUnUsedBondType(int a, int b) {
        if (isArA(a) || isArA(b)) {
            return 1;
        } else {
            return getBondType(a, b);
        }
    }

    private void printTBtab(int ti) {
        System.err.println();
        int j;
        int a;
        for (int i = 0; i < atomCount; i++) {
            if (tBtab[ti][i] != null) {
                for (j = 0; j < tBtab[ti][i].length; j++) {
                    a = getTCtabAtomIndex(i, j, ti);
                    // Printed atom numbers are 1-based.
                    int x = i + 1, y = a + 1;
                    System.err.println("T =" + ti + "  a1=" + x + " a2=" + y + " btype = " + tBtab[ti][i][j]);
                }
            }
        }
        System.err.println();
    }

    /**
     * Scans all bonds of both atoms, not only the a1-a2 bond. A double bond, or a free single
     * where an end fails isDBondAble, forces 1 and beats 2. 2 needs free singles with both ends
     * passing isDBondAble; with neither case, -100.
     */
    private int getTBtabValue(int a1, int a2, int ti) {
        int type1 = 0;
        int type2 = 0;
        for (int i = 0; i < tBtab[ti][a1].length; i++) {
            if (tBtab[ti][a1][i] == 2) {
                type1 = 1;
            } else if (tBtab[ti][a1][i] == 1) {
                //free bond                
                if (isDBondAble(ti, a1) && isDBondAble(ti, a2)) {
                    type2 = 2;
                } else {
                    type1 = 1;
                }
            }
        }
        for (int i = 0; i < tBtab[ti][a2].length; i++) {
            if (tBtab[ti][a2][i] == 2) {
                type1 = 1;
            } else if (tBtab[ti][a2][i] == 1) {
                //free bond                
                if (isDBondAble(ti, a2) && isDBondAble(ti, a1)) {
                    type2 = 2;
                } else {
                    type1 = 1;
                }
            }
        }
        if (type1 != 0) {
            return 1;
        } else if (type2 != 0) {
            return 2;
        } else {
            return -100;
        }

    }

    /**
     * The order of the tests matters. isCorrectCombination fills sumTautomer, which
     * isTautomerCreatedYet then reads. isAllowedDelocalization runs last because it builds tables
     * in slot tautomerCount.
     */
    private boolean isNewADCombination(int t1i, int t2i) {
        if ((isCorrectCombination(t1i, t2i))
                && (!isCommonADExist(t1i, t2i))
                && (!isTautomerCreatedYet(sumTautomer))) {
            if (isAllowedDelocalization(t1i, t2i)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True when some slot holds the same nonzero role in both tautomers; a slot set in only one
     * never matches.
     */
    private boolean isCommonADExist(int t1i, int t2i) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            if ((tAtoms[t1i][i] != 0) || (tAtoms[t2i][i] != 0)) {
                if ((tAtoms[t1i][i]) == (tAtoms[t2i][i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each parent must differ from the merged set by as many donors as acceptors. Example: two
     * parents, each with one donor and one acceptor in distinct slots, merge to 2 and 2; both give
     * -1 and -1, so they pass.
     */
    private boolean isCorrectCombination(int t1, int t2) {
        int c1[] = getTautomerDACount(tAtoms[t1]);
        int c2[] = getTautomerDACount(tAtoms[t2]);
        setSumTautomer(t1, t2);
        int s[] = getTautomerDACount(sumTautomer); //0 index for d
        if ((((c1[0] - s[0]) == (c1[1] - s[1]))) && ((c2[0] - s[0]) == (c2[1] - s[1]))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Where both tautomers set a slot, t2 wins.
     */
    private void setSumTautomer(int t1, int t2) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            sumTautomer[i] = 0;
            if (tAtoms[t1][i] != 0) {
                sumTautomer[i] = tAtoms[t1][i];
            }
            if (tAtoms[t2][i] != 0) {
                sumTautomer[i] = tAtoms[t2][i];
            }
        }
    }

    /**
     * True only when some tautomer 0..tautomerCount-1 matches t in every slot; the inner loop
     * stops at the first mismatch.
     */
    private boolean isTautomerCreatedYet(int t[]) {
        int size = dCount + aCount;
        for (int i = 0; i < tautomerCount; i++) {
            int c = 0;
            boolean passed = false;
            for (int j = 0; j < size && (!passed); j++) {
                if (tAtoms[i][j] == t[j]) {
                    c = c + 1;
                } else {
                    passed = true;
                }
            }
            if (c == size) {
                return true;
            }
        }
        return false;
    }

    private int[] getTautomerDACount(int[] t) {
        int a[] = {0, 0};
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            if (t[i] == -1) {
                a[0]++;
            } else if (t[i] == 1) {
                a[1]++;
            }
        }
        return a;
    }

    /**
     * Writes into slot tautomerCount, which is not advanced here. falseTautomer is cleared before
     * the optional Lewis-structure check.
     */
    private void addTautomers(int t1, int t2) {
        addTAtoms(t1, t2, tautomerCount);
        addTPathes(t1, t2);
        addLPCount(t1, t2, tautomerCount);
        addRCounts(t1, t2, tautomerCount);
        if (chargeFlag || getResStructures) {
            addCharges(t1, t2, tautomerCount);
        }
        addHCounts(t1, t2, tautomerCount);
        falseTautomer = false;
        if ((getResStructures) && (getMajorRestructures)) {
            isLowEnergyLewisStructure(tautomerCount);
        }
    }

    /**
     * t2 wins on conflict. Slots that are zero in both keep whatever tnew held, so tnew must start
     * zeroed; unlike setSumTautomer, nothing is cleared.
     */
    private void addTAtoms(int t1, int t2, int tnew) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            if (tAtoms[t1][i] != 0) {
                tAtoms[tnew][i] = tAtoms[t1][i];
            }
            if (tAtoms[t2][i] != 0) {
                tAtoms[tnew][i] = tAtoms[t2][i];
            }
        }
    }

    /**
     * Merges texist into tnew, tnew winning on conflict. sumTautomer is scratch and is
     * overwritten.
     */
    private void addLTatoms(int texist, int tnew) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            sumTautomer[i] = 0;
            if (tAtoms[texist][i] != 0) {
                sumTautomer[i] = tAtoms[texist][i];
            }
            if (tAtoms[tnew][i] != 0) {
                sumTautomer[i] = tAtoms[tnew][i];
            }
        }
        for (int i = 0; i < size; i++) {
            tAtoms[tnew][i] = sumTautomer[i];
        }
    }

    /**
     * Puts tnew's path after texist's and replaces tPath[tnew]; e.g. lengths 3 and 4 give 7.
     * Shared atoms appear twice.
     */
    private void addLPathes(int texist, int tnew) {
        int L = tPath[texist].length + tPath[tnew].length;
        int temp[] = new int[L];
        int i, j, k;
        for (i = 0; i < tPath[texist].length; i++) {
            temp[i] = tPath[texist][i];
        }

        for (j = 0; j < tPath[tnew].length; j++) {
            temp[i] = tPath[tnew][j];
            i++;
        }
        tPath[tnew] = new int[L];
        //over write
        for (k = 0; k < L; k++) {
            tPath[tnew][k] = temp[k];
        }
    }

    /**
     * The new path is t1's path followed by t2's, with repeats kept.
     */
    private void addTPathes(int t1, int t2) {
        tPath[tautomerCount] = new int[tPath[t1].length + tPath[t2].length];
        int i, j;
        for (i = 0; i < tPath[t1].length; i++) {
            tPath[tautomerCount][i] = tPath[t1][i];
        }
        for (j = 0; j < tPath[t2].length; j++) {
            tPath[tautomerCount][i] = tPath[t2][j];
            i++;
        }
    }

    /**
     * Builds the tables of slot tautomerCount even when it returns false. With a common parent
     * atom the bonds are rebuilt from empty, and falseTautomer from setFixTBonds stops early;
     * otherwise the parents' bond types are copied.
     */
    private boolean isAllowedDelocalization(int t1i, int t2i) {
        tCtab[tautomerCount] = new int[atomCount][];
        tBtab[tautomerCount] = new int[atomCount][];
        setCombinedTCtab(t1i, t2i);
        if (commonParentAtom) {
            setEmptyTBtab(tautomerCount);
            setFixTBonds(t1i, t2i);
            if (falseTautomer) {
                return false;
            }
            setFixAbleDonors(tautomerCount, 0);
            setNotFixBonds(tautomerCount);
            setTRestBonds(tautomerCount);
        } else {
            addTBTabs(tautomerCount);
        }
        if (isTautomerRight(tautomerCount)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the fields parentT1 and parentT2, not parameters; parentT1 takes precedence for atoms
     * present in both. All rows are allocated in the first loop because the mirror writes in the
     * second loop reach rows of atoms not yet visited.
     */
    private void addTBTabs(int t) {
        int t1i = parentT1;
        int t2i = parentT2;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                tBtab[t][i] = new int[tCtab[t1i][i].length];
            } else if (tCtab[t2i][i] != null) {
                tBtab[t][i] = new int[tCtab[t2i][i].length];
            }
        }
        int ind, a2;
        for (int i = 0; i < atomCount; i++) {
            if (tCtab[t1i][i] != null) {
                for (int j = 0; j < tCtab[t1i][i].length; j++) {
                    tBtab[t][i][j] = tBtab[t1i][i][j];
                    a2 = getTCtabAtomIndex(i, j, t);
                    ind = getTCtabIndex(a2, i, t);
                    tBtab[t][a2][ind] = tBtab[t1i][i][j];
                }
            } else if (tCtab[t2i][i] != null) {
                for (int j = 0; j < tCtab[t2i][i].length; j++) {
                    tBtab[t][i][j] = tBtab[t2i][i][j];
                    a2 = getTCtabAtomIndex(i, j, t);
                    ind = getTCtabIndex(a2, i, t);
                    tBtab[t][a2][ind] = tBtab[t2i][i][j];
                }
            }
        }
    }
}
