package beldetia.calculations;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Tautomerization {
    MolAtom[] atomArray;
    Interaction HBDA;
    int[][] cHtab;
    int dCount;
    int aCount;
    protected int[][] tAtoms;
    protected int[][] tPath;
    protected int[][] latentPath;
    int atomCount;
    int tautomerCount;
    int latentTauCount;
    int[][] tCharge;
    int[][] tHCount;
    int[][] tECount;
    int[][] tLPCount;
    int[][] tRCount;
    int[][] implicitRCount;
    int[][] initBonds;
    int[] initCharge;
    int[] initHCount;
    int[] initECount;
    int[] initLPCount;
    int[] initRCount;
    int[] protonC;
    int[] donorType;
    int[] acceptorType;
    int[][][] tCtab;
    int[][][] tBtab;
    int aSize;
    int actMultiplicity;
    boolean tauStop;
    boolean latentTauStop;
    boolean baseTautomer;
    boolean latentTCreation;
    boolean chargeFlag;
    boolean falseTautomer;
    boolean radicalExist;
    boolean itStep;
    boolean resChgCalc;
    int ActDonorType;
    int ActAcceptorType;
    boolean getResStructures = false;
    boolean getMajorRestructures = true;
    int parentT1;
    int parentT2;
    int tautomerType;
    int pL = 4;
    boolean applyPathLengthCriteria = true;
    protected boolean protectExpH = true;
    boolean protectAromacity = true;
    boolean excludeAntiAromaticity = true;
    boolean protectRadicalCount = true;
    int[] protectedDB;
    int[] lAra;
    int[][] tauCouples;
    int actAraCount;

    /**
     * The check is true if any ring donor/acceptor atom has two or more bonds of order 2 or more
     * to ring neighbours in tautomer ti. Neighbour indexes at or above atomCount are skipped.
     */
    private boolean isRingKetenFormed(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++) {
            int ai = getDonAccAtom(i);
            int c = 0;
            if (HBDA.charge.isInRing[ai] && tCtab[ti][ai] != null) {
                for (int j = 0; j < cHtab[ai].length; j++) {
                    int nb = cHtab[ai][j];
                    if (nb < atomCount && HBDA.charge.isInRing[nb]) {
                        int bt = getResonantBondType(ai, nb, ti);
                        if (bt >= 2) {
                            c++;
                        }
                    }
                }
                if (c >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Radicals summed over the donor/acceptor atoms (explicit plus implicit) are compared with the
     * input sum, e.g. 1 against 0 gives true. The check is only made when radicalExist is set.
     */
    private boolean isRadicalCountIncreased(int ti) {
        if (radicalExist) {
            int size = dCount + aCount;
            int rc = 0;
            int ac = 0;
            for (int i = 0; i < size; i++) {
                int a = getDonAccAtom(i);
                rc += getResonantRCount(a, ti) + implicitRCount[ti][i];
                ac += initRCount[a];
            }
            if (rc > ac) {
                return true;
            }
        }
        return false;
    }

    private boolean isChargeRepulsionCouple(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int chg = getResonantCharge(a, ti);
        if (chg == 0) {
            return false;
        }
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                if (chg < 0 && chgNb < 0 || chg > 0 && chgNb > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The check is true when a charged carbon is bonded to a carbon with a different nonzero
     * charge.
     */
    private boolean isCarbonChegedBond(int ai, int ti) {
        int a = getDonAccAtom(ai);
        int chg = getResonantCharge(a, ti);
        if (chg == 0) {
            return false;
        }
        for (int i = 0; i < cHtab[a].length; i++) {
            int nb = cHtab[a][i];
            if (nb < atomCount) {
                int chgNb = getResonantCharge(nb, ti);
                if (chg != chgNb && chgNb != 0 && this.protonC[a] == 6 && this.protonC[a] == this.protonC[nb]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The check applies only when both path ends are charged and the donor/acceptor types are 2
     * and 3. It then allows the change when the acceptor's electronegativity is not above the
     * donor's.
     */
    private boolean isAllowedChargeFormation(int ai, int ti) {
        int L = this.tPath[ti].length;
        int don = this.tPath[ti][L - 1];
        int acc = this.tPath[ti][0];
        int donChg = getResonantCharge(don, ti);
        int accChg = getResonantCharge(acc, ti);
        if (donChg != 0 && accChg != 0 && this.ActDonorType == 2 && this.ActAcceptorType == 3) {
            MolAtom atom = this.atomArray[acc];
            int Enacc = MolAtom.electronegOf(this.protonC[acc]);
            MolAtom atom1 = this.atomArray[don];
            int Endon = MolAtom.electronegOf(this.protonC[don]);
            if (Enacc < Endon) {
                return true;
            }
            if (Enacc == Endon) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reverse of each of the first ltc latent paths is appended unless it is already stored,
     * so each path can be used in both directions. Example: [3,5,7] adds [7,5,3]. Appending stops
     * once latentTauCount reaches aSize-2.
     */
    private void setReverseLPath(int ltc) {
        for (int i = 0; i < ltc && !this.latentTauStop; i++) {
            int L = this.latentPath[i].length;
            if (!isReverseLPathStoredYet(this.latentPath[i][L - 1], this.latentPath[i][0], i, ltc)) {
                this.latentPath[this.latentTauCount] = new int[L];
                for (int j = 0; j < L; j++) {
                    this.latentPath[this.latentTauCount][j] = this.latentPath[i][(L - 1) - j];
                }
                this.latentTauCount++;
                if (this.latentTauCount >= this.aSize - 2) {
                    this.latentTauStop = true;
                }
            }
        }
    }

    /**
     * Each round pairs every tautomer i with the tautomers j from p2 up. After the first round p2
     * moves to the first slot made in the previous round, so only new tautomers are paired again.
     * Example: slots 0-3 exist and the round adds 4 and 5, so the next round uses p2=4 and
     * actTCount=6. Rounds stop when one adds nothing or when tautomerCount passes aSize-2.
     */
    private void createCombinedTautomers() {
        if (this.resChgCalc) {
            return;
        }
        this.tautomerType = 2;
        if (this.tautomerCount != 0) {
            this.baseTautomer = false;
            int actTCount = this.tautomerCount;
            boolean search = true;
            int p2 = 0;
            while (search && !this.tauStop) {
                boolean find = false;
                for (int i = 0; i < actTCount && !this.tauStop; i++) {
                    for (int j = p2; j < actTCount && !this.tauStop; j++) {
                        if (i != j) {
                            this.parentT1 = i;
                            this.parentT2 = j;
                            if (isNewADCombination(i, j)) {
                                addTautomers(i, j);
                                if (!this.falseTautomer) {
                                    // The parents are recorded in the slot being filled.
                                    // tautomerCount only advances for an accepted candidate, so a
                                    // rejected one is reset and its slot is reused.
                                    this.tauCouples[this.tautomerCount][0] = this.parentT1;
                                    this.tauCouples[this.tautomerCount][1] = this.parentT2;
                                    this.tautomerCount++;
                                    if (this.tautomerCount > this.aSize - 2) {
                                        this.tauStop = true;
                                    }
                                    find = true;
                                } else {
                                    resetTa(this.tautomerCount);
                                }
                            }
                        }
                    }
                }
                if (!find) {
                    search = false;
                } else {
                    p2 = actTCount;
                    actTCount = this.tautomerCount;
                }
            }
        }
    }

    private void createLatentTautomers() {
        if (this.resChgCalc) {
            return;
        }
        this.latentTCreation = true;
        this.baseTautomer = true;
        this.tautomerType = 3;
        int actTCount = this.tautomerCount;
        this.itStep = true;
        if (this.tautomerCount == 0) {
            this.itStep = false;
        }
        while (this.itStep) {
            this.itStep = false;
            for (int i = 0; i < this.latentTauCount && !this.tauStop; i++) {
                makeLatentTau(i, this.tautomerCount);
            }
        }
    }

    /**
     * actTCount is the next free slot, and the path must be copied into it before every candidate.
     * The loop bound reads tautomerCount, which is only updated at the end, so tautomers added in
     * this call are not used as parents until the next itStep round.
     */
    private void makeLatentTau(int i, int actTCount) {
        int j = 0;
        setLatentPath(i, actTCount);
        for (; j < this.tautomerCount && !this.tauStop; j++) {
            boolean latentPTauAble = isLatentPathExist(i, j, actTCount);
            if (latentPTauAble) {
                for (int k = 0; k < this.actMultiplicity && !this.tauStop; k++) {
                    this.ActDonorType = this.donorType[k];
                    this.ActAcceptorType = this.acceptorType[k];
                    if (this.ActDonorType != -1) {
                        // copytCtab clears falseTautomer, so the rejections set by the later
                        // checks apply only to this candidate.
                        copytCtab(j, actTCount);
                        if (!this.falseTautomer) {
                            setEmptyTBtab(actTCount);
                            setNewTBtab(actTCount);
                            if (isTautomerRight(actTCount)) {
                                setLatentTauCounter(j, actTCount);
                                if (!this.falseTautomer && !isTauExistYet(actTCount)) {
                                    actTCount++;
                                    if (actTCount < this.aSize - 2) {
                                        // A second parent of -1 marks a latent tautomer made from
                                        // a single parent. The path is copied again into the new
                                        // free slot for the next candidate.
                                        this.tauCouples[actTCount - 1][0] = j;
                                        this.tauCouples[actTCount - 1][1] = -1;
                                        setLatentPath(i, actTCount);
                                        this.itStep = true;
                                    } else {
                                        this.itStep = false;
                                        this.tauStop = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The unused slot at actTCount is cleared before the count is published.
        resetTa(actTCount);
        this.tautomerCount = actTCount;
    }

    /**
     * This debug output goes to standard error.
     */
    private void printLPath(int lti) {
        System.err.print("  NO= " + lti + "    ");
        for (int u = 0; u < this.latentPath[lti].length; u++) {
            System.err.print(this.latentPath[lti][u] + " ");
        }
        System.err.println();
    }

    /**
     * Each check may set falseTautomer, and later checks are skipped or ignored once it is set.
     * The atoms are added only if every check passed. The aromatic check rejects a candidate with
     * fewer aromatic atoms than actAraCount.
     */
    private void setLatentTauCounter(int j, int actTCount) {
        if (this.chargeFlag) {
            setLTauCharge(j, actTCount);
        }
        setLTauHCount(j, actTCount);
        setTauLPCount(actTCount);
        if (this.getResStructures && this.getMajorRestructures && !this.falseTautomer) {
            isLowEnergyLewisStructure(actTCount);
        }
        if (!this.getResStructures && this.protectRadicalCount) {
            isRadicalCountChanged(actTCount);
        }
        if (!this.falseTautomer && !this.getResStructures && this.protectAromacity && this.actAraCount > getAromaticAtomCount(actTCount)) {
            this.falseTautomer = true;
        }
        if (!this.falseTautomer && !this.getResStructures && this.excludeAntiAromaticity) {
            isAntiAromatic(actTCount);
        }
        if (!this.falseTautomer) {
            addLTatoms(j, actTCount);
        }
    }

    /**
     * Two slots count as the same tautomer unless some atom differs in whether it has a bond
     * table, in table length, in H count, in charge (only when chargeFlag is set) or in radical
     * count (only when radicalExist is set). A differing bond order at the same position is
     * ignored when both ends are aromatic atoms, so alternate Kekulé forms of one ring match. A
     * child equal to the input molecule also counts as existing.
     */
    private boolean isTauExistYet(int child) {
        for (int parent = 0; parent < child; parent++) {
            boolean NextTau = false;
            for (int j = 0; j < this.atomCount && !NextTau; j++) {
                if (this.tBtab[child][j] != null) {
                    if (this.tBtab[parent][j] != null) {
                        int Lexist = this.tBtab[parent][j].length;
                        int Lnew = this.tBtab[child][j].length;
                        if (Lexist == Lnew) {
                            int k = 0;
                            if (this.chargeFlag && getResonantCharge(j, child) != getResonantCharge(j, parent)) {
                                NextTau = true;
                            }
                            if (getResonantHCount(j, child) != getResonantHCount(j, parent)) {
                                NextTau = true;
                            }
                            if (this.radicalExist && getResonantRCount(j, child) != getResonantRCount(j, parent)) {
                                NextTau = true;
                            }
                            for (; k < Lexist && !NextTau; k++) {
                                if (this.tBtab[parent][j][k] != this.tBtab[child][j][k]) {
                                    int x = this.tCtab[parent][j][k];
                                    if (!isArA(j) || !isArA(x)) {
                                        NextTau = true;
                                    }
                                }
                            }
                        }
                    } else {
                        NextTau = true;
                    }
                } else if (this.tBtab[parent][j] != null) {
                    NextTau = true;
                }
            }
            if (!NextTau) {
                return true;
            }
        }
        if (isOriginalMol(child)) {
            return true;
        }
        return false;
    }

    private boolean isOriginalMol(int tChild) {
        for (int i = 0; i < this.atomCount; i++) {
            if (this.tBtab[tChild][i] != null) {
                int L = this.initBonds[i].length;
                if (L != this.tBtab[tChild][i].length) {
                    return false;
                }
                int k = 0;
                if (this.initCharge[i] != getResonantCharge(i, tChild)) {
                    return false;
                }
                if (this.initHCount[i] != getResonantHCount(i, tChild)) {
                    return false;
                }
                if (this.initRCount[i] != getResonantRCount(i, tChild)) {
                    return false;
                }
                for (; k < L; k++) {
                    if (this.initBonds[i][k] != this.tBtab[tChild][i][k]) {
                        int x = this.tCtab[tChild][i][k];
                        if (!isArA(i) || !isArA(x)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Combined tautomers always pass. Along the path, an inner aromatic atom with aromatic atoms
     * on both path sides must have different bond orders to them.
     */
    private boolean isAromaticPathAlternate(int ti) {
        if (this.tautomerType == 2) {
            return true;
        }
        for (int i = 1; i < this.tPath[ti].length - 1; i++) {
            int a = this.tPath[ti][i];
            if (isArA(a)) {
                int a1 = getPrevPathAtom(a, ti);
                int a2 = getNextPathAtom(a, ti);
                if (a1 != -1 && a2 != -1 && isArA(a1) && isArA(a2)) {
                    int t1 = getResonantBondType(a1, a, ti);
                    int t2 = getResonantBondType(a2, a, ti);
                    if (t1 == t2) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * This sets parentT1 as a side effect, and the getParent* methods read it. Slot 0 of a path is
     * the acceptor and the last slot is the donor. With pL=4, paths longer than 5 atoms are
     * rejected, except when building resonance structures.
     */
    private boolean isLatentPathExist(int lti, int texist, int tnew) {
        this.lAra = new int[this.atomCount];
        if (!this.getResStructures && this.applyPathLengthCriteria && this.latentPath[lti].length > this.pL + 1) {
            return false;
        }
        this.parentT1 = texist;
        int acc = this.tPath[tnew][0];
        int don = this.tPath[tnew][this.tPath[tnew].length - 1];
        setLatentAromaticAtom(this.parentT1);
        setDonorType(don, tnew);
        setAcceptorType(acc, tnew);
        if (!isAllowedCouple(don, acc, tnew)) {
            return false;
        }
        // at least one acceptor type must remain usable
        int c = 0;
        for (int i = 0; i < this.actMultiplicity; i++) {
            if (this.acceptorType[i] != -1) {
                c++;
            }
        }
        if (c == 0) {
            return false;
        }
        int L = this.latentPath[lti].length;
        int k = 1;
        boolean available = true;
        return available;
    }

    /**
     * A path atom is an acceptor unless both of its path bonds are single. isPathDonorNow gives
     * the exact opposite.
     */
    private boolean isPathAcceptorNow(int a, int tnew) {
        int a1 = getPrevPathAtom(a, tnew);
        int a2 = getNextPathAtom(a, tnew);
        int bt1 = getBondType(a, a1);
        int bt2 = getBondType(a, a2);
        if (bt1 == 1 && bt2 == 1) {
            return false;
        }
        return true;
    }

    private boolean isPathDonorNow(int a, int tnew) {
        int a1 = getPrevPathAtom(a, tnew);
        int a2 = getNextPathAtom(a, tnew);
        int bt1 = getBondType(a, a1);
        int bt2 = getBondType(a, a2);
        if (bt1 == 1 && bt2 == 1) {
            return true;
        }
        return false;
    }

    /**
     * With charges, a negative atom is a donor and a positive one is not. A radical makes an atom
     * a donor. Otherwise an atom is a donor only if it has no multiple bond in the parent.
     */
    private boolean isParentDonorNow(int a, int texist) {
        if (this.chargeFlag) {
            if (getParentCharge(a) < 0) {
                return true;
            }
            if (getParentCharge(a) > 0) {
                return false;
            }
        }
        if (getParentRCount(a) > 0) {
            return true;
        }
        for (int i = 0; i < this.tCtab[texist][a].length; i++) {
            int nb = this.tCtab[texist][a][i];
            if (getBondType(nb, a) > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A positive charge or any multiple bond in the parent makes an atom an acceptor. Radicals are
     * not considered here.
     */
    private boolean isParentAcceptorNow(int a, int texist) {
        if (this.chargeFlag) {
            if (getParentCharge(a) < 0) {
                return false;
            }
            if (getParentCharge(a) > 0) {
                return true;
            }
        }
        for (int i = 0; i < this.tCtab[texist][a].length; i++) {
            int nb = this.tCtab[texist][a][i];
            if (getBondType(nb, a) > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only donor/acceptor atoms get per-tautomer values. All other atoms keep their input values.
     */
    private int getResonantLPCount(int a, int texist) {
        int ai = getDonAccIndex(a);
        if (ai != -1) {
            return this.tLPCount[texist][ai];
        }
        return this.initLPCount[a];
    }

    private int getResonantRCount(int a, int texist) {
        if (!this.radicalExist) {
            return this.initRCount[a];
        }
        int ai = getDonAccIndex(a);
        if (ai != -1) {
            return this.tRCount[texist][ai];
        }
        return this.initRCount[a];
    }

    /**
     * tautomerType selects the source of parent values. 1 reads the input values, 3 reads the
     * single parent parentT1, and 2 reads the first of parentT1 and parentT2 that marks the atom
     * in tAtoms, preferring parentT1. Atoms marked in neither fall back to the input values.
     */
    private int getParentRCount(int a) {
        if (this.tautomerType == 1) {
            return this.initRCount[a];
        }
        if (this.tautomerType == 3) {
            return getResonantRCount(a, this.parentT1);
        }
        if (this.tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (this.tAtoms[this.parentT1][ai] != 0) {
                    return getResonantRCount(a, this.parentT1);
                }
                if (this.tAtoms[this.parentT2][ai] != 0) {
                    return getResonantRCount(a, this.parentT2);
                }
            }
        }
        return this.initRCount[a];
    }

    /**
     * Without chargeFlag, charges never change from the input.
     */
    private int getResonantCharge(int a, int texist) {
        if (!this.chargeFlag) {
            return this.initCharge[a];
        }
        int ai = getDonAccIndex(a);
        if (ai != -1) {
            return this.tCharge[texist][ai];
        }
        return this.initCharge[a];
    }

    private int getParentCharge(int a) {
        if (this.tautomerType == 1) {
            return this.initCharge[a];
        }
        if (this.tautomerType == 3) {
            return getResonantCharge(a, this.parentT1);
        }
        if (this.tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (this.tAtoms[this.parentT1][ai] != 0) {
                    return getResonantCharge(a, this.parentT1);
                }
                if (this.tAtoms[this.parentT2][ai] != 0) {
                    return getResonantCharge(a, this.parentT2);
                }
            }
        }
        return this.initCharge[a];
    }

    /**
     * When building resonance structures, H counts are fixed at the input values.
     */
    private int getResonantHCount(int a, int texist) {
        if (this.getResStructures) {
            return this.initHCount[a];
        }
        int ai = getDonAccIndex(a);
        if (ai != -1) {
            return this.tHCount[texist][ai];
        }
        return this.initHCount[a];
    }

    private int getParentHCount(int a) {
        if (this.getResStructures) {
            return this.initHCount[a];
        }
        if (this.tautomerType == 1) {
            return this.initHCount[a];
        }
        if (this.tautomerType == 3) {
            return getResonantHCount(a, this.parentT1);
        }
        if (this.tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (this.tAtoms[this.parentT1][ai] != 0) {
                    return getResonantHCount(a, this.parentT1);
                }
                if (this.tAtoms[this.parentT2][ai] != 0) {
                    return getResonantHCount(a, this.parentT2);
                }
            }
        }
        return this.initHCount[a];
    }

    /**
     * The input electron count is halved, e.g. initECount 4 gives 2. tECount is indexed by atom
     * index, unlike the other per-tautomer counts, which use the donor/acceptor index.
     */
    private int getParentECount(int a) {
        if (this.tautomerType == 1) {
            int inc = this.initECount[a] / 2;
            return inc;
        }
        if (this.tautomerType == 3) {
            return this.tECount[this.parentT1][a];
        }
        if (this.tautomerType == 2) {
            int ai = getDonAccIndex(a);
            if (ai != -1) {
                if (this.tAtoms[this.parentT1][ai] != 0) {
                    return this.tECount[this.parentT1][a];
                }
                if (this.tAtoms[this.parentT2][ai] != 0) {
                    return this.tECount[this.parentT2][a];
                }
            }
        }
        return this.initECount[a] / 2;
    }

    private int getParentLPCount(int a) {
        int ai = getDonAccIndex(a);
        if (ai == -1) {
            return this.initLPCount[a];
        }
        if (this.tautomerType == 1) {
            int lpc = this.initLPCount[a];
            return lpc;
        }
        if (this.tautomerType == 3) {
            // Half the implicit radical count is added to the lone pairs, e.g. tLPCount 1 and
            // implicitRCount 2 give 2.
            int lpc2 = this.tLPCount[this.parentT1][ai] + (this.implicitRCount[this.parentT1][ai] / 2);
            return lpc2;
        }
        if (this.tautomerType == 2 && ai != -1) {
            if (this.tAtoms[this.parentT1][ai] != 0) {
                int lpc3 = this.tLPCount[this.parentT1][ai] + (this.implicitRCount[this.parentT1][ai] / 2);
                return lpc3;
            }
            if (this.tAtoms[this.parentT2][ai] != 0) {
                int lpc4 = this.tLPCount[this.parentT2][ai] + (this.implicitRCount[this.parentT2][ai] / 2);
                return lpc4;
            }
        }
        return this.initLPCount[a];
    }

    /**
     * The path is blocked when a1 has a double or triple bond to an atom off the path while its
     * bond to the previous path atom is single.
     */
    private boolean isPathAvailable(int a1, int tnew) {
        for (int j = 0; j < this.cHtab[a1].length; j++) {
            int nb = this.cHtab[a1][j];
            if (nb < this.atomCount && !isPathAtom(nb, tnew)) {
                int bt1 = getBondType(a1, nb);
                if (bt1 == 2 || bt1 == 3) {
                    int a2 = getPrevPathAtom(a1, tnew);
                    int bt2 = getBondType(a2, a1);
                    if (bt2 == 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * In tAtoms, 1 marks the acceptor, -1 marks the donor and 0 marks an atom outside the path.
     * Both path ends must be donor/acceptor atoms, because an index of -1 would fail here.
     */
    private void setLatentPath(int lti, int ti) {
        int L = this.latentPath[lti].length;
        int ai = getDonAccIndex(this.latentPath[lti][0]);
        int di = getDonAccIndex(this.latentPath[lti][L - 1]);
        this.tAtoms[ti][ai] = 1;
        this.tAtoms[ti][di] = -1;
        this.tPath[ti] = new int[this.latentPath[lti].length];
        for (int j = 0; j < this.latentPath[lti].length; j++) {
            this.tPath[ti][j] = this.latentPath[lti][j];
        }
    }

    /**
     * The neighbour lists are copied row by row, so edits to the child do not touch the parent.
     * The candidate is rejected unless both the acceptor and the donor have rows in the parent.
     */
    private void copytCtab(int parenT, int childT) {
        this.tCtab[childT] = new int[this.atomCount][];
        this.tBtab[childT] = new int[this.atomCount][];
        int acc = this.tPath[childT][0];
        int don = this.tPath[childT][this.tPath[childT].length - 1];
        int check = 0;
        this.falseTautomer = false;
        for (int i = 0; i < this.atomCount; i++) {
            if (this.tCtab[parenT][i] != null) {
                this.tCtab[childT][i] = new int[this.tCtab[parenT][i].length];
                for (int j = 0; j < this.tCtab[parenT][i].length; j++) {
                    this.tCtab[childT][i][j] = this.tCtab[parenT][i][j];
                }
                if (i == acc || i == don) {
                    check++;
                }
            }
        }
        if (check != 2) {
            this.falseTautomer = true;
        }
    }

    /**
     * The molecule is aromatized first so that double-bond and cis/trans tests see the aromatic
     * form. With protectExpH, molecule indexes are mapped to internal indexes.
     */
    private Molecule setWigglyBond(Molecule m) {
        m.aromatize(2);
        int ac = m.getAtomCount();
        int[] used = new int[ac];
        for (int i = 0; i < ac; i++) {
            int adIndx;
            if (this.protectExpH) {
                adIndx = getExpAtomIdx(i);
            } else {
                adIndx = i;
            }
            if (isDonor(adIndx) || isAcceptor(adIndx) || isExcludedAtom(adIndx)) {
                MolAtom a = m.getAtom(i);
                int bc = a.getEdgeCount();
                for (int j = 0; j < bc; j++) {
                    MolBond mb = a.getBond(j);
                    if (mb.getType() == 2 && this.protectedDB[adIndx] != -1) {
                        MolAtom aa = mb.getOtherAtom(a);
                        int indx1 = m.indexOf(a);
                        int indx2 = m.indexOf(aa);
                        // A double bond is skipped only when both of its atoms already carry a
                        // wiggly bond. Atoms whose protectedDB entry is -1 are never changed.
                        if ((used[indx1] != -1 || used[indx2] != -1) && m.canBeCT(indx1, indx2)) {
                            MolAtom a1 = mb.getCTAtom1();
                            MolAtom a4 = mb.getCTAtom4();
                            mb.setStereo2Flags(a1, a4, 192);
                            used[indx1] = -1;
                            used[indx2] = -1;
                        }
                    }
                }
            }
        }
        CleanUtil.setCTWigglyBond(m);
        // The molecule is dearomatized before the small-ring cis fix so that fix works on explicit
        // single and double bonds.
        m.dearomatize();
        SmilesImport.fixCisInSmallRings(m);
        return m;
    }
}
