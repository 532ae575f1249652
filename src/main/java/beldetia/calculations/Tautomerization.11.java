package beldetia.calculations;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

public class Tautomerization {

    Molecule oMol;
    MolAtom[] atomArray;
    Interaction HBDA;
    Ionizer ionizer;
    int[][] cHtab;
    int[][] bHtab;
    int dCount;
    int aCount;
    protected int[][] tPath;
    protected int[][] latentPath;
    int atomCount;
    int tautomerCount;
    int latentTauCount;
    int sphereSize;
    int[][] di;
    int[] delocAble;
    int[] sAtom;
    int[] aAtom;
    String[] tSmiles;
    int[] tExist;
    int[] initCharge;
    int[] initRCount;
    int[] nbCount;
    int[] protonC;
    double[] mass;
    int[] notSpontanDonor;
    int[] biasedDonor;
    int[] notSpontanAcceptor;
    int[][][] tCtab;
    int[][][] tBtab;
    int aSize;
    boolean tauStop;
    boolean latentTauStop;
    boolean latentTautomer;
    boolean latentTCreation;
    boolean restrict;
    boolean OpenChine;
    boolean chargeFlag;
    boolean DDorAACouple;
    boolean allowPosResonance;
    boolean radicalExist;
    boolean TauCreated;
    boolean methylDonor;
    boolean postFilterStep;
    boolean allowSymmetryFiltering = true;
    boolean getResStructures = false;
    boolean dominantTautomerization = false;
    int parentT1;
    int tautomerType;
    int tCount;
    int pL = 4; //path length
    boolean applyPathLengthCriteria = true;
    protected boolean protectExpH = true;
    boolean protectAromacity = true;
    boolean tSearch;
    int[] lAra;
    int[][] tauCouples;

    private boolean isAllowedCouple(int don, int acc, int ti) {
        int donChg, accChg, an1, an2;
        donChg = getParentCharge(don);
        accChg = getParentCharge(acc);

        if (getResStructures && methylDonor) {
            return false;
        }

        an1 = protonC[don];
        an2 = protonC[acc];

        if (dominantTautomerization) {
            int rdc = 0;
            if (radicalExist) {
                rdc = getParentRCount(don);
            }
            if (biasedDonor[don] == 1 && rdc == 0) {
                if (!isMicropKaCorrect(don)) return false;
            } else if (notSpontanDonor[don] == -1 &&
                       accChg == 0 && rdc == 0) {
                return false;
            }
            if (notSpontanAcceptor[acc] == -1) {
                return false;
            }
            if (isAraCAcc(acc)) {
                return false;
            }
        }

        if (!getResStructures && chargeFlag) {
            // A charged atom can donate a proton only
            // if there is another charged atom in the molecule
            if (accChg != 0 && donChg == 0) {
                return false;
            }
            if (accChg == 0 && donChg != 0) {
                return false;
            }
        }

        int donLPc = getParentLPCount(don);

        int rDon = getParentRCount(don);
        int rAcc = getParentRCount(acc);

        if (rDon > 0 || rAcc > 0) {
            return true;
        }

        // A negative donor with a positive acceptor is always allowed. Two like-charged partners
        // are never allowed.
        if (donChg < 0 && accChg > 0) {
            return true;
        } else if (donChg > 0 && accChg > 0) {
            return false;
        } else if (donChg < 0 && accChg < 0) { 
            return false;
        } else if (an1 == 6 && accChg > 0) {
            if (isArA(don)) {
                return true;
            } else if (isDBCarbon(don)) {
                return true;
            } else {
                return false;
            }
        } else if (!getResStructures && isArA(acc) && donChg == 0 && donLPc == 0
                   && rDon == 0 && getParentHCount(don) == 0) {
            return false;
        }

        // From here on the donor is neutral or positive and the acceptor neutral or negative.
        if (donChg >= 0 && accChg <= 0) {
            if (donChg > 0 && accChg == 0) {
                return true;
            }
            // A neutral carbon-to-carbon shift is allowed only for resonance structures.
            if (an1 == 6 && an2 == 6) {
                if (getResStructures) {
                    return true;
                }
                return false;
            }
            if (an1 == 6) {
                if (getResStructures) {
                    return true;
                }
                if (!isACEdgeCorrect(ti)) {
                    return false;
                }
                if (isRingEtenHdonor(don, donChg)) {
                    return false;
                }
                return true;
            } else if (an2 == 6 && isArA(acc)) {
                if (getResStructures) {
                    return true;
                }
                if (protectAromacity) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean isEtenEdonor(int cDon, int dChg) {
        if (protonC[cDon] != 6) {
            return false;
        }
        int n = nbCount[cDon] + getParentHCount(cDon);
        if (dChg < 0 && n == 2 && HBDA.charge.isInRing[cDon]) {
            return true;
        }
        return false;
    }

    /**
     * A neutral ring carbon that carries hydrogen and has fewer than four connections.
     */
    private boolean isRingEtenHdonor(int cDon, int dChg) {
        if (protonC[cDon] != 6) {
            return false;
        }
        int hc = getParentHCount(cDon);
        if (hc == 0) {
            return false;
        }
        int n = nbCount[cDon] + hc;
        if (dChg == 0 && n < 4 && HBDA.charge.isInRing[cDon]) {
            return true;
        }
        return false;
    }

    /**
     * True for a neutral carbon with fewer than four connections, or a negative carbon with
     * exactly two.
     */
    private boolean isDBCarbon(int don) {
        int n = nbCount[don] + getParentHCount(don);
        int chg = getParentCharge(don);
        int pc = protonC[don];
        if (pc == 6) {
            if (n < 4 && chg == 0) {
                return true;
            } else if (n == 2 && chg < 0) {
                return true;
            }
        }
        return false;
    }

    // Accepts a donor with four neighbours only if its microscopic pKa is at most 17
    private boolean isMicropKaCorrect(int don) {
        if (tautomerType == 3) {
            int n = nbCount[don] + getParentHCount(don);
            if (n == 4) {
                Molecule m;
                // protectExpH is switched off only to build the parent tautomer and is restored
                // before any return.
                boolean p = protectExpH;
                protectExpH = false;
                m = createTMolecule(parentT1, true);
                this.ionizer = new Ionizer();
                this.ionizer.setpKaPrefixType(1);
                m.dearomatize();
                m.aromatize(1);
                ionizer.setMolecule(m);
                ionizer.setLargeModelFlag(true);
                ionizer.setTautomerCalculationFlag(true);
                ionizer.micropKaCalc = true;
                ionizer.calculatepKa(0);
                ionizer.setLargeModelFlag(false);
                ionizer.setTautomerCalculationFlag(false);
                double apKa = ionizer.getpKa(don, -1);
                protectExpH = p;
                if (Double.isNaN(apKa)) {
                    return false;
                }
                if (apKa > 17.0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A carbon acceptor is rejected if it gains an aromatic bond once the parent tautomer is
     * aromatized. This applies only for tautomerType 3.
     */
    private boolean isAraCAcc(int acc) {
        if (tautomerType == 3) {
            if (protonC[acc] == 6) {
                Molecule m;
                boolean p = protectExpH;
                protectExpH = false;
                m = createTMolecule(parentT1, true);
                m.aromatize(1);
                MolAtom a = m.getAtom(acc);
                protectExpH = p;
                if (a.hasAromaticBond()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isCommonNbExist(int a, int d) {
        // cHtab entries at or above atomCount are hidden atoms and are never matched. Filtering
        // only a's list is enough, because a hidden index can then never be equal.
        for (int i = 0; i < cHtab[a].length; i++) {
            if (cHtab[a][i] >= atomCount) continue; //hidden atom
            for (int j = 0; j < cHtab[d].length; j++) {
                if (cHtab[a][i] == cHtab[d][j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for two atoms of the same element, each with one neighbour, with equal charge and
     * radical count, not an isotope pair, and sharing a neighbour.
     */
    private boolean isHiddenSymmetric(int a, int d) {
        if (protonC[a] !=  protonC[d]) {
            return false;
        }
        if (isIsotopeCouple(a, d)) { //unreal symmetry only
            return false;   
        }
        if (nbCount[a] != 1) { 
            return false;
        }
        if (nbCount[d] != 1) { 
            return false;
        }
        if (initCharge[a] != initCharge[d]) {
            return false;
        }
        if (initRCount[a] != initRCount[d]) {
            return false;
        }
        if (isCommonNbExist(a, d)) {
            return true;
        }
        return false;
    }

    private boolean isIsotopeCouple(int don, int acc) {
        if (protonC[don] == protonC[acc]) {
            if (mass[don] != mass[acc]) {
                return true;
            }
        }
        return false;
    }

    private boolean createDelocIsland(int donor, int acceptor) {
        if (donor == acceptor) {
            return false;
        }
        // A carbon-carbon couple is only considered when charges or radicals are present.
        if (!chargeFlag && !radicalExist) {
            if (protonC[donor] == 6 && protonC[acceptor] == 6) {
                return false;
            }
        }

        // Swapping a proton between two equivalent terminal atoms on one centre gives the same
        // structure, so such pairs are skipped.
        if (allowSymmetryFiltering) {
            if (isHiddenSymmetric(acceptor, donor)) {
                return false;
            }
        }

        boolean stop = false;
        int i = 0;
        int s = 0;
        int[] p = null;
        // t is the tautomer slot this pair writes into. It is refreshed after the adjacent-atom
        // step, because storing a neighbour couple may advance tautomerCount.
        int t = tautomerCount;
        int resA = -1;
        int resB = -1;
        int caseCount = 0;

        restrict = false;
        // For adjacent donor and acceptor, the direct two-atom couple is tried first. A non-ring,
        // non-aromatic neighbour pair stops here. Otherwise the search resumes with the direct
        // bond blocked.
        if (isNbAtoms(donor, acceptor)) {
            if (OpenChine && !chargeFlag && !radicalExist) {
                return false;
            }
            if (setResNeighBours(donor, acceptor)) {
                calcDelocPath(acceptor, resA, resB);
                if (isContiniousIsland(donor)) {
                    storeSimpleADorAAorDD(donor, acceptor, t);
                }
            }
            t = tautomerCount;
            if (OpenChine) {
                return true;
            }
            restrict = true;
            resA = donor;
            resB = acceptor;
        }

        // Retry loop. The first path found is saved in p. Each later pass blocks one bond of that
        // path (p[k+1] to p[k]) and searches again, so a different route between the same pair can
        // be tested. For example, a saved path of 5 atoms (s = 2) allows passes up to k = L - 2 =
        // 3. A path with s <= 0 gets only one retry, which blocks p[2] to p[1].
        int k = 0;
        int L = 0;
        while (!stop) {
            calcDelocPath(acceptor, resA, resB);
            if (isContiniousIsland(donor)){
                setResPath(donor, acceptor);
                if (isPathTauable(t, donor)) {
                    return true;
                }
                if (k == 0) {
                    p = new int[tPath[t].length];
                    for (int j = 0; j < tPath[t].length; j++) {
                        p[j] = tPath[t][j];
                    }
                    s = p.length - 3;
                    L = p.length;
                }
                if (s > 0) {
                    if (k <= L - 2) {
                        resA = p[k + 1];
                        resB = p[k];
                        restrict = true;
                    } else {
                        stop = true;
                    }
                } else {
                    if (k == 0) {
                        restrict = true;
                        resA = p[2];
                        resB = p[1];
                    } else {
                        stop = true;
                    }
                }
            } else {
                if (k == 0) {
                    stop = true;
                } else if (s > 0) {
                    if (k <= L - 2) {
                        resA = p[k + 1];
                        resB = p[k];
                        restrict = true;
                    } else {
                        stop = true;
                    }
                } else {
                    stop = true;
                }
            }
            k++;
        }
        return false;
    }

    /**
     * Tests the low bit, so negative odd values also return true.
     */
    protected boolean isOddNumber(int d) {
        int y = d & 1;
        if (y == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets OpenChine on every call. OpenChine is set only for adjacent atoms that are neither
     * both aromatic nor both in a ring.
     */
    private boolean isNbAtoms(int a1, int a2) {
        OpenChine = false;
        for (int i = 0; i < cHtab[a1].length; i++) {
            if (cHtab[a1][i] == a2) {
                if (isArA(a1) && isArA(a2)) {
                    return true;
                } else if (HBDA.charge.isInRing[a1]
                           && HBDA.charge.isInRing[a2]) {
                    return true;
                } else {
                    OpenChine = true;
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isContiniousIsland(int donor) {
        boolean find = false;
        for (int m = 0; m < sphereSize; m++) {
            if (!find) {
                if (sAtom[m] == donor) {
                    find = true;
                }
            }
        }
        if (!find) {
            return false;
        }
        return true;
    }

    /**
     * A direct two-atom path (acceptor, donor) is stored only if the bond is multiple, both atoms
     * are charged, or the donor has a lone pair or a radical.
     */
    private boolean setResNeighBours(int don, int acc) {
        boolean allowed = false;
        if (getBondType(don, acc) != 1) {
            allowed = true;
        } else if (getParentCharge(don) != 0 && getParentCharge(acc) != 0) {
            allowed = true;
        } else if (getParentLPCount(don) != 0) {
            allowed = true;
        } else if (getParentRCount(don) != 0) {
            allowed = true;
        }

        if (allowed) {
            tPath[tautomerCount] = new int[2];
            tPath[tautomerCount][0] = acc;
            tPath[tautomerCount][1] = don;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the path by following the parent links in di from a distance-1 atom until the donor
     * is reached. endAtom marks atoms already walked as -1 so they are not re-entered. The stored
     * path runs from acceptor (index 0) to donor (last index).
     */
    private void setResPath(int donor, int acceptor) {
        int aStart;
        int aDest = donor;
        int pLe;
        int b;
        int root;
        int a;
        int[] endAtom = new int[atomCount];
        int[] path = new int[atomCount];
        boolean find;
        path[0] = acceptor;
        find = false;
        pLe = 0;
        for (int i = 0; i < sphereSize; i++) {
            if (!find) {
                aStart = sAtom[i];
                if (di[aStart][1] == 1) {
                    int j = 0;
                    pLe = 1;
                    path[pLe] = aStart;
                    while (j < sphereSize && !find) {
                        a = aStart;
                        pLe = 2;
                        for (int k = 0; k < sphereSize; k++) {
                            if (!find) {
                                b = sAtom[k];
                                if (b != a && endAtom[b] != -1) {
                                    root = di[b][2];
                                    if (root == a) {
                                        a = b;
                                        if (a == aDest) {
                                            find = true;
                                        }
                                        path[pLe] = b;
                                        pLe++;
                                    }
                                }
                            }
                        }
                        j++;
                        endAtom[a] = -1;
                    }
                }
            }
        }
        if (find) {
            tPath[tautomerCount] = new int[pLe];
            for (int f = 0; f < pLe; f++) {
                tPath[tautomerCount][f] = path[f];
            }
        }
    }

    /**
     * With pL = 4, a path of more than 5 atoms is rejected unless resonance structures are
     * requested. An odd donor distance is rejected unless a positive charge lies on the island. In
     * that case the path needs at least 3 atoms.
     */
    private boolean isPathTauable(int ti, int don) {
        boolean odd;
        int bt1;
        int bt2;
        int a1;
        int a2;
        int F;
        int L;
        int acc;

        odd = isOddNumber(di[don][1]);
        acc = tPath[ti][0];

        if (!getResStructures && applyPathLengthCriteria && tPath[ti].length > pL + 1) {
            return false;
        }

        if (allowPosResonance) {
            if (tPath[ti].length < 3) {
                return false;
            }
        } else {
            if (odd) {
                return false;
            }
        }
        F = 1;
        L = tPath[ti].length - 1;

        // Only inner path atoms are checked. If an off-path neighbour has a double or triple bond
        // while the bond from the previous path atom is single, the path is kept as latent and not
        // turned into a tautomer here.
        for (int i = F; i < L; i++) {
            a1 = tPath[ti][i];
            for (int j = 0; j < cHtab[a1].length; j++) {
                int nb = cHtab[a1][j];
                if (nb >= atomCount) continue; //hidden atom
                if (!isPathAtom(nb, ti)) {
                    bt1 = getBondType(a1, nb);
                    if (bt1 == 2 || bt1 == 3) {
                        a2 = getPrevPathAtom(a1, ti);
                        bt2 = getBondType(a2, a1);
                        if (bt2 == 1) {
                            latentTautomer = true;
                            storeLatentPath(don, acc, ti);
                            return false;
                        }
                    }
                }
            }
        }
        storeSimpleADorAAorDD(don, acc, ti);
        if (!TauCreated) return false;
        return true;
    }

    private boolean isRightDirection(int ti) {
        if (DDorAACouple) {
            return true;
        } else {
            return isACEdgeCorrect(ti);
        }
    }

    /**
     * An acceptor-side bond that is not single always passes. A single bond passes only via a
     * donor or acceptor neighbour (type 1), an aromatic acceptor (type 3), or a positive acceptor
     * when charges are present.
     */
    private boolean isACEdgeCorrect(int ti) {
        int a1 = tPath[ti][0];
        int a2 = tPath[ti][1];
        if (chargeFlag) {
            if (getParentCharge(a1) > 0) {
                return true;
            }
        }
        if (getBondType(a2, a1) == 1) {
            if (tautomerType == 1) {
                if (isDonor(a2) || isAcceptor(a2)) {
                    return true;
                }
            } else if (tautomerType == 3) {
                if (isArA(a1)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Two aromatic atoms always report type 4. In latent creation mode the bond is read from the
     * tables of tautomer parentT1. When that row is null, or b is not in it, the type comes from
     * the input molecule instead.
     */
    private int getBondType(int a, int b) {
        if (latentTCreation) {
            int ind = 0;
            try {
                while (ind < tCtab[parentT1][a].length) {
                    if (tCtab[parentT1][a][ind] == b) {
                        return tBtab[parentT1][a][ind];
                    }
                    ind++;
                }
            } catch (NullPointerException e) {
                if (isArA(a) && isArA(b)) {
                    return 4;
                }
                return oMol.getBond(bHtab[a][b]).getType();
            }
        } else {
            if (isArA(a) && isArA(b)) {
                return 4;
            } 
        }
        return oMol.getBond(bHtab[a][b]).getType();
    }

    /**
     * Reaching aSize - 2 stops further tautomer or latent storage. The two slots below aSize stay
     * free.
     */
    private void storeLatentPath(int don, int acc, int ti) {
        int L;
        if (tautomerCount >= aSize - 2) {
            tauStop = true;
        }
        if (latentTauCount >= aSize - 2) {
            latentTauStop = true;
        }

        // An identical path already stored as latent is not stored twice.
        if (isLatentPathStoredYet(don, acc, ti)) {
            latentTautomer = false;
            return;
        }

        if (latentTautomer) {
            if (!latentTauStop) {
                L = tPath[ti].length;
                latentPath[latentTauCount] = new int[L];
                for (int i = 0; i < L; i++) {
                    latentPath[latentTauCount][i] = tPath[ti][i];
                }
                latentTauCount++;
                latentTautomer = false;
                if (latentTauCount >= aSize - 2) {
                    latentTauStop = true;
                }
            }
        }
    }

    private boolean isLatentPathStoredYet(int don, int acc, int ti) {
        int L;
        int c = 0;
        L = tPath[ti].length;
        for (int i = 0; i < latentTauCount; i++) {
            if (latentPath[i].length == L && latentPath[i][0] == acc
                && latentPath[i][L - 1] == don) {
                c = 0;
                for (int j = 0; j < L; j++) {
                    if (latentPath[i][j] == tPath[ti][j]) {
                        c++;
                    }
                }
                if (c == L) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for a different latent path among the first ltc that holds the same atoms in reverse
     * order, from donor to acceptor.
     */
    private boolean isReverseLPathStoredYet(int don, int acc, int ti, int ltc) {
        int L;
        int c = 0;
        L = latentPath[ti].length;
        for (int i = 0; i < ltc; i++) {
            boolean b;
            if (latentPath[i].length == L) {
                if (i != ti) {
                    b = latentPath[i][0] == don && latentPath[i][L - 1] == acc;
                    if (b) {
                        c = 0;
                        for (int j = 0; j < L; j++) {
                            if (latentPath[i][j] == latentPath[ti][L - 1 - j]) {
                                c++;
                            }
                        }
                        if (c == L) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void setDelocAbleAtoms() {
        delocAble = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            delocAble[i] = -1;
            if (isRightAtom(i)) {
                delocAble[i] = 1;
            }
        }
    }

    /**
     * Hydrogen is never delocalizable. Nitrogen with four connections counts only if neutral.
     * Carbon with four connections counts only if it is a donor or acceptor. In resonance mode
     * every other element counts; otherwise it needs a double bond, a hydrogen or a radical.
     */
    private boolean isRightAtom(int atom) {
        int protonCount;
        protonCount = protonC[atom];
        if (protonCount == 1) { // hydrogen
            return false;
        }
        if (protonCount == 7) {      // Nitrogen
            if (cHtab[atom].length != 4) {
                return true;
            } else if (cHtab[atom].length == 4) {
                if (atomArray[atom].getCharge() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
        // carbon
        if (protonCount == 6) {
            if (cHtab[atom].length != 4) {
                return true;
            } else if (isAcceptor(atom) || isDonor(atom)) {
                return true;
            } else {
                return false;
            }
        }
        if (!getResStructures) {
            if (isDBonded(atom)) {
                return true;
            } else if (isHexist(atom)) {
                return true;
            } else if (isRadical(atom)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Any neighbour index at or above atomCount is treated as a hydrogen.
     */
    private boolean isHexist(int ai) {
        int nb;
        for (int i = 0; i < cHtab[ai].length; i++) { //search for H
            nb = cHtab[ai][i];
            if (nb >= atomCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first search outward from the acceptor. For each reached atom, di[x][0] is the
     * visited flag, di[x][1] the bond distance and di[x][2] the parent atom. sAtom doubles as the
     * queue, in visit order. The acceptor never enters sAtom, and di[acc] is set only when at
     * least one atom was reached.
     */
    public void calcDelocPath(int acc, int resA, int resB) {
        boolean sChange;
        int distance;
        int pa, length, actAtom, i;
        int y;

        actAtom = acc;
        sphereSize = 0;
        allowPosResonance = false;
        di = new int[atomCount][3];
        for (int i2 = 0; i2 < atomCount; i2++) {
            sAtom[i2] = -1;
        }
        distance = 1;
        sChange = true;
        boolean jump = false;
        i = 0;

        y = atomCount + 1;

        while (distance < y & sChange) {
            sChange = false;
            length = cHtab[actAtom].length;
            for (int j = 0; j < length; j++) {
                pa = cHtab[actAtom][j];
                if (pa >= atomCount) continue; //hidden atoms
                if (restrict) {
                    jump = false;
                    // The blocked bond is skipped only from resB to resA. The reverse direction,
                    // resA to resB, can still be walked.
                    if (actAtom == resB && pa == resA) {
                        jump = true;
                    }
                }
                if (!jump && di[pa][0] != 1 && pa != acc
                    && delocAble[pa] == 1) {
                    if (!isBlocking(pa)) {
                        di[pa][0] = 1;
                        di[pa][1] = distance;
                        di[pa][2] = actAtom;
                        sAtom[sphereSize] = pa;
                        sphereSize++;
                        if (initCharge[pa] > 0) {
                            allowPosResonance = true;
                        }
                    }
                }
            }

            if (sAtom[i] != -1) {
                actAtom = sAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;
            if (i == atomCount) {
                sChange = false;
            }
        }

        if (sphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;

            if (initCharge[acc] > 0) {
                allowPosResonance = true;
            }
        }

        if (getResStructures) {
            allowPosResonance = true;
        }
    }

    /**
     * Atoms block the search only in tSearch mode, and then only if they are neither donor,
     * acceptor nor excluded.
     */
    private boolean isBlocking(int ai) {
         if (tSearch) {
             if (isDonor(ai)) {
                 return false;
             } else if (isAcceptor(ai)) {
                 return false;
             } else if (isExcludedAtom(ai)) {
                 return false;
             } else {
                 return true;
             }
        }
        return false;
    }

    /**
     * Indices at or above atomCount are hidden atoms and never aromatic. lAra is consulted only
     * for tautomerType 3.
     */
    private boolean isArA(int atom) {
        if (atom >= atomCount) return false; //hidden atom
        if (aAtom[atom] == 1) {
            return true;
        } else if (tautomerType == 3) {
            if (lAra[atom] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first whitespace token of CXSMILES is the plain SMILES without the extension block.
     * Returns null if the format throws IllegalArgumentException.
     */
    private String getSmiles(Molecule mol) {
        try {
            String cxsmiles = mol.toFormat("cxsmiles");
            StringTokenizer st = new StringTokenizer(cxsmiles);
            return st.nextToken();
        } catch (IllegalArgumentException e) {

        }
        return null;
    }

    /**
     * protectExpH is off during filtering and restored on both exits. If the input gives no
     * SMILES, the tautomer count becomes 0.
     */
    private void postFiltering() {
        Molecule m;
        String s;
        int indx;

        boolean pexpH = protectExpH;
        protectExpH = false;

        postFilterStep = true;
        setSimpleTauCount();
        tSmiles = new String[tautomerCount + 1];
        tExist = new int[tautomerCount + 1];
        
        for (int i = 0; i <= tautomerCount; i++) {
            tExist[i] = i;
        }

        m = oMol.cloneMoleculeWithDocument();
        setWigglyBond(m);
        s = getSmiles(m);
        if (s == null) {
            tautomerCount = 0;
            postFilterStep = false;
            protectExpH = pexpH;
            return;
        }

        // tCount starts at 1, so tExist[0..tCount-2] hold the indices of unique tautomers that
        // differ from the input. A repeat is recorded in tauCouples as {-1, earlier index}.
        int i = 0;
        tCount = 1;
        while (i < tautomerCount) {
            m = createTMolecule(i, true);
            tSmiles[i] = getSmiles(m);
            indx = isExistYet(tSmiles[i], i);
            if (indx == -1) { //new
                if (!s.equals(tSmiles[i])) {
                    tExist[tCount - 1] = i;
                    tCount++;
                }
            } else {
                tauCouples[i][0] = -1;
                tauCouples[i][1] = indx;
            }
            i++;
        }

        // The count now covers only unique tautomers that differ from the input.
        tautomerCount = tCount - 1;
        postFilterStep = false;
        protectExpH = pexpH;
    }
    
    /**
     * Maps a raw tautomer index to its position after filtering, following a duplicate to its
     * first copy. Returns -1 if no unique tautomer matches.
     */
    private int getSymFillteredTauIndx(int ti) {
        if (tauCouples[ti][0] == -1) {
            ti = tauCouples[ti][1];
        }
        for (int i = 0; i < tautomerCount; i++) {
            if (tExist[i] == ti) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Sums the absolute resonant charges over all donors and acceptors. It is 0 whenever there are
     * no charges and no radicals.
     */
    private int countChargedAtoms(int ti) {
        int cc = 0;
        int tc;
        if (chargeFlag || radicalExist) {
            int size = dCount + aCount;
            for (int i = 0; i < size; i++) {
                int ai = getDonAccAtom(i);
                tc = getResonantCharge(ai, ti);
                if (tc != 0) {
                    if (tc < 0) {
                        tc = -tc;
                    }
                    cc += tc;
                }
            }
        }
        return cc;
    }
    
}
