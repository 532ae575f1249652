package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Tautomerization {
    /**
     * To indicate the running process
     */
    private MProgressMonitor progressMonitor = null;

    /* Key information: */

    /* Molecule: */
    Molecule mol;
    Molecule oMol;     // original structure

    /* Acid-base info: */
    Interaction HBDA;
    int[][] cHtab;      // attached atom table
    int[][] bHtab;      // attached bond table
    int[] Acceptors;
    int[] Donors;
    int dCount;
    int aCount;

    /* Tautomer data containers: */
    protected int[][] tAtoms;
    protected int[][] tPath;
    protected int[][] latentPath;
    int atomCount;
    int[] sumTautomer;
    int tautomerCount;
    int latentTauCount;
    int[][] di;
    int[] delocAble; //atom deloc-able if 1

    /* Original Tautomer data */
    int[][] tCharge;
    int[][] tHCount;
    int[][] tExpHCount;
    int[][] tECount;
    int[][] tLPCount;
    int[][] tRCount;
    int[][] implicitRCount;
    int[] tExist;
    int[] initHCount;
    int[][][] tCtab;
    int[][][] tBtab;
    int aSize;

    /* Dominant tautomer calculations: */
    double pH = Double.NaN;
    double calcStatus;
    /**
     * max tautomer count
     */
    int Tmax = 5000;
    boolean chargeFlag;
    boolean radicalExist;
    boolean allowSymmetryFiltering = true;
    /**
     * if true then tautomerization calculated only for resonance forms
     */
    boolean getResStructures = false;

    /**
     * if true then major resonance structures are calculated
     */
    boolean getMajorRestructures = true;
    /**
     * Displacement of Hs should be calculated to achieve
     * dominant tautomers at a given pH.
     */
    boolean dominantTautomerization = false;
    int tautomerType;
    int tCount;
    boolean canTaur;
    boolean canReso;
    boolean dominantTauDistCalc = false;
    protected boolean protectExpH = true;
    boolean structError;
    /**
     * -1 for atoms of a protected double bond
     */
    int[] protectedDB;
    /**
     * tautomer couple type
     * 1 - simple
     * 2 - combined
     * 3 - latent
     */
    int tauCoupleType;
    /**
     * Double bond geometric isomerism protection
     */
    boolean protectCisTransinfo = false;
    /**
     * Chiral atoms are excluded
     * (oMol.getLocalParity(atomNum)!=0)
     */
    boolean excludeChiralCenters = false;
    /**
     * Chiral atoms are excluded
     * (oMol.getLocalParity(atomNum)!=0 with absolute stereo or a stereo group)
     */
    boolean excludeStrictChiralCenters = false;
    int[] expHCount;
    /**
     * tau couple information
     */
    int[][] tauCouples;
    int simpleTauCount;

    /****************************************************************************
     * Sets cis flags on double bonds in small aliphatic rings (up to 7 atoms)
     * at donor, acceptor or excluded atoms.
     * @return the modified molecule */
    private Molecule setCTforSmallRing(Molecule m) {
        int ac = m.getAtomCount();
        int[] used = new int[ac];
        for (int i = 0; i < ac; i++) {
            int adIndx;
            // With protectExpH the index in m is mapped through getExpAtomIdx for the donor,
            // acceptor and exclusion tests. The bond work below keeps m's own indices.
            if (protectExpH)
                adIndx = getExpAtomIdx(i);
            else
                adIndx = i;
            if (isDonor(adIndx) || isAcceptor(adIndx) || isExcludedAtom(adIndx)) {
                MolAtom a = m.getAtom(i);
                int bc = a.getEdgeCount();
                for (int j = 0; j < bc; j++) {
                    MolBond mb = a.getBond(j);
                    if (mb.getType() == MolBond.DOUBLE) {
                        MolAtom aa = mb.getOtherAtom(a);
                        int indx1 = m.indexOf(a);
                        int indx2 = m.indexOf(aa);
                        // A bond is skipped only when both ends are already marked. A bond
                        // touching one unmarked atom is still examined.
                        if (used[indx1] != -1 || used[indx2] != -1)
                            if (m.canBeCT(indx1, indx2)) {
                                int ridx = isAliphaticRingDB(indx1, indx2);
                                if (ridx != -1) {
                                    int size = HBDA.charge.nonAring[ridx].length;
                                    if (size <= 7) {
                                        MolAtom a1 = m.getAtom(getA1Indx(indx1, indx2, ridx));
                                        MolAtom a4 = m.getAtom(getA4Indx(indx1, indx2, ridx));
                                        mb.setStereo2Flags(a1, a4, 128);
                                        used[indx1] = -1;
                                        used[indx2] = -1;
                                    }
                                }
                            }
                    }
                }
            }
        }
        return m;
    }

    /********************************************************************************/
    private void deleteWedgeBond(int protectEnhancedStereo, boolean molAbsStereo) {
        int[] used = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i) || isAcceptor(i) || isExcludedAtom(i)) {
                MolAtom a = oMol.getAtom(i);
                int enhance = 0;
                int L = cHtab[i].length;
                // enhance stays 0 in mode 3 and for atoms with fewer than four cHtab entries, and
                // only then is the parity of a wedged centre cleared. Mode 2 keeps such centres
                // only when the molecule is absolute or the atom belongs to a stereo group.
                if (protectEnhancedStereo == 1 && L >= 4)
                    enhance = 11;
                else if (protectEnhancedStereo == 2 && L >= 4) {
                    if (molAbsStereo)
                        enhance = 111;
                    else
                        enhance = a.getStereoGroupType();
                }


                int bc = a.getEdgeCount();
                int j = 0;

                int par = oMol.getLocalParity(i);
                // Parity is cleared for each wedge bond found, and stereoClean runs only after
                // every atom has been processed.
                if (par != 0 && enhance == 0) {
                    for (; j < bc; j++) {
                        MolBond mb = a.getBond(j);
                        if (mb.getStereo1(a) != 0) {
                            oMol.setParity(i, 0);
                            MolAtom aa = mb.getOtherAtom(a);
                            int indx1 = oMol.indexOf(a);
                            int indx2 = oMol.indexOf(aa);
                            if (used[indx1] != -1 || used[indx2] != -1) {
                                used[indx1] = -1;
                                used[indx2] = -1;
                            }
                        }
                    }
                }
            }
        }
        oMol.stereoClean();
    }

    /****************************************************************************/
    private void addCTinfo() {
        protectedDB = new int[atomCount];
        boolean ff = false;
        int nb;
        for (int i = 0; i < atomCount; i++) {
            if (isDonor(i) || isAcceptor(i)) {

                for (int j = 0; j < cHtab[i].length; j++) {
                    nb = cHtab[i][j];
                    if (nb < atomCount)
                        if (protectedDB[nb] != -1) {
                            // bHtab[nb][i] is the bond joining nb and i.
                            MolBond mb = oMol.getBond(bHtab[nb][i]);

                            if (mb.getType() == MolBond.DOUBLE) {
                                // A double bond that already carries cis/trans stereo is only
                                // protected, never re-flagged. An unflagged ring double bond is
                                // protected when protectCisTransinfo is set. In rings of up to
                                // seven atoms it gets the cis flag whether or not that option is
                                // set.
                                if (oMol.getStereo2(mb) != 0) {
                                    if (protectCisTransinfo) {
                                        ff = true;
                                        protectedDB[nb] = -1;
                                        protectedDB[i] = -1;
                                    }
                                } else {
                                    if (oMol.canBeCT(nb, i)) {
                                        int ridx = isAliphaticRingDB(nb, i);
                                        if (ridx != -1) {
                                            if (protectCisTransinfo) {
                                                ff = true;
                                                protectedDB[nb] = -1;
                                                protectedDB[i] = -1;
                                            }
                                            int size = HBDA.charge.nonAring[ridx].length;
                                            if (size <= 7) {
                                                MolAtom a1 = oMol.getAtom(getA1Indx(nb, i, ridx));
                                                MolAtom a4 = oMol.getAtom(getA4Indx(nb, i, ridx));
                                                mb.setStereo2Flags(a1, a4, 128);
                                            }
                                        }
                                    }

                                }
                            }
                        }

                }

            }

        }
        ///break the couple and delete wedgebonds

        int[] td = new int[atomCount];
        int[] ta = new int[atomCount];
        int nd = 0;
        int na = 0;
        boolean findD = false;
        boolean findA = false;
        //molecule  absolute stereochemistry.When a stereoisomer is written for a molecule,
        // and the atoms in that structure have absolute configuration and is not
        // composed of successive fragments and does not contain covalent
        // attachment points (used in Markush structures.).
        boolean molAbsStereo = false;
        // Atoms of protected double bonds leave the donor and acceptor lists and become
        // non-delocalizable. The lists are rebuilt before electron counts and bonds are
        // recomputed.
        if (ff) {
            for (int i = 0; i < atomCount; i++) {
                if (protectedDB[i] == -1)
                    delocAble[i] = -1;
                if (isDonor(i) && protectedDB[i] != -1) {
                    td[nd] = i;
                    nd++;
                }
                if (isAcceptor(i) && protectedDB[i] != -1) {
                    ta[na] = i;
                    na++;
                }
            }
            // new Donors & Acceptors
            dCount = nd;
            Donors = new int[dCount];
            for (int i = 0; i < dCount; i++)
                Donors[i] = td[i];

            aCount = na;
            Acceptors = new int[aCount];
            for (int i = 0; i < aCount; i++)
                Acceptors[i] = ta[i];
            setDonAccArray();

            setInitECount();
            setInitBonds();
        }

        // The scratch lists are reused for the chiral exclusion below.
        for (int i = 0; i < atomCount; i++) {
            ta[i] = 0;
            td[i] = 0;
        }
        nd = 0;
        na = 0;
        findD = false;
        findA = false;
        if (oMol.isAbsStereo())
            molAbsStereo = true;
        // Donors and acceptors with any local parity are dropped. In the strict branch only those
        // whose parity is backed by absolute stereo or a stereo group are dropped.
        if (excludeChiralCenters) {  //Donor no wedgebond
            for (int i = 0; i < atomCount; i++) {
                int par = oMol.getLocalParity(i);
                MolAtom ma = oMol.getAtom(i);
                if (isDonor(i)) {
                    if (par != 0) {
                        findD = true;
                        delocAble[i] = -1;
                    } else {
                        td[nd] = i;
                        nd++;
                    }
                } else if (isAcceptor(i)) {
                    if (par != 0) {
                        findA = true;
                        delocAble[i] = -1;
                    } else {
                        ta[na] = i;
                        na++;
                    }
                }
            }
            // This runs before Donors and Acceptors are replaced, so isDonor and isAcceptor still
            // include the excluded chiral atoms. Mode 1 keeps their parity when they have four or
            // more cHtab entries.
            deleteWedgeBond(1, molAbsStereo);
        } else if (excludeStrictChiralCenters) {
            for (int i = 0; i < atomCount; i++) {
                int par = oMol.getLocalParity(i);
                MolAtom ma = oMol.getAtom(i);
                int enhance;
                if (molAbsStereo)
                    enhance = 111;
                else
                    enhance = ma.getStereoGroupType();
                if (isDonor(i)) {
                    if (par != 0 && enhance != 0) {
                        findD = true;
                        delocAble[i] = -1;
                    } else {
                        td[nd] = i;
                        nd++;
                    }
                } else if (isAcceptor(i)) {
                    if (par != 0 && enhance != 0) {
                        findA = true;
                        delocAble[i] = -1;
                    } else {
                        ta[na] = i;
                        na++;
                    }
                }
            }
            deleteWedgeBond(2, molAbsStereo);
        } else {
            // Without exclusion, the stereo labels of donors and acceptors are removed instead.
            deleteChiralLabel();
            deleteWedgeBond(3, molAbsStereo);
        }


        // The lists are replaced only when an atom was excluded, and donors and acceptors are
        // replaced independently. Otherwise the counts gathered above go unused.
        if (findD) {
            dCount = nd;
            Donors = new int[dCount];
            for (int i = 0; i < dCount; i++)
                Donors[i] = td[i];
        }
        if (findA) {
            // new Donors & Acceptors
            aCount = na;
            Acceptors = new int[aCount];
            for (int i = 0; i < aCount; i++)
                Acceptors[i] = ta[i];
        }
        if (findA || findD) {
            setDonAccArray();
            setInitECount();
            setInitBonds();
        }
    }

    /********************************************************************************/
    private int isAliphaticRingDB(int nb, int i) {
        if (HBDA.charge.isInRing[nb] && HBDA.charge.isInRing[i]) {

            // Only the non-aromatic ring found for nb is tested, and i must lie in that same ring.
            int ri = HBDA.charge.getNonARingIndex(nb);
            int s = HBDA.charge.nonAring[ri].length;
            if (isTheSameAliphaticRing(ri, i)) {
                return ri;
            }
        }
        return -1;
    }

    /********************************************************************************/
    private int getA1Indx(int A2, int A3, int ridx) {
        // This returns the neighbour of A2, other than A3, that lies in ring ridx. With no such
        // neighbour it returns the last neighbour scanned, or 0 if A2 has none.
        int L = HBDA.charge.nonAring[ridx].length;
        int A1 = 0;
        for (int i = 0; i < cHtab[A2].length; i++) {
            A1 = cHtab[A2][i];
            if (A1 < atomCount)
                if (HBDA.charge.isInRing[A1] && A1 != A3)
                    if (isTheSameAliphaticRing(ridx, A1)) {
                        return A1;
                    }

        }
        return A1;

    }

    /********************************************************************************/
    private int getA4Indx(int A2, int A3, int ridx) {
        // Mirror of getA1Indx for the A3 end of the bond.
        int A4 = 0;
        for (int i = 0; i < cHtab[A3].length; i++) {
            A4 = cHtab[A3][i];
            if (A4 < atomCount)
                if (HBDA.charge.isInRing[A4] && A4 != A2)
                    if (isTheSameAliphaticRing(ridx, A4)) {
                        return A4;
                    }

        }
        return A4;
    }

    /********************************************************************************/
    private boolean isTheSameAliphaticRing(int ri, int ai) {
        // -1 means no ring, so nothing matches.
        if (ri == -1) return false;
        for (int i = 0; i < HBDA.charge.nonAring[ri].length; i++) {
            if (HBDA.charge.nonAring[ri][i] == ai)
                return true;
        }
        return false;
    }

    /********************************************************************************/
    private void deleteChiralLabel() {
        // An absolute-stereo molecule only loses its absolute flag, and atom stereo groups are
        // left untouched in that case.
        if (oMol.isAbsStereo()) {
            oMol.setAbsStereo(false);
            return;
        }
        int enhance = 0;
        for (int i = 0; i < atomCount; i++) {

            int par = oMol.getLocalParity(i);
            MolAtom ma = oMol.getAtom(i);

            enhance = ma.getStereoGroupType();
            if (isDonor(i)) {
                if (par != 0 && enhance != 0) {
                    ma.setStereoGroupType(0);
                }
            } else if (isAcceptor(i))
                if (par != 0 && enhance != 0) {
                    ma.setStereoGroupType(0);
                }
        }
    }

    /********************************************************************************/
    public void createDACouples() {
        calculateDACouples();
    }

    /****************************************************************************/
    private void calculateDACouples() {
        // initCalc runs before the counters are reset. A structure error marks the charge
        // calculation as critical and returns before any progress is reported.
        initCalc();
        tautomerCount = 0;
        latentTauCount = 0;
        tCount = 0;
        if (structError) {
            HBDA.charge.criticalError = true;
            return;
        }
        if (HBDA.charge.criticalError)
            return;

        if (isTauAble()) {
            initProgressMonitor();
            setProgressValue(10);


            setDACalcVariables();
            createSimpleTautomers();
            setProgressValue(35);
            createCombinedTautomers();
            if (latentTauCount == 0)
                setProgressValue(65);
            else
                setProgressValue(40);
            boolean LatCreation = true;
            // Latent tautomers are skipped only when both resonance flags are set and canReso
            // holds.
            if (getResStructures && getMajorRestructures)
                if (canReso)
                    LatCreation = false;
            if (LatCreation) {
                createLatentTautomers();
                tautomerType = -1; //type not fixed..
            }
            setProgressValue(70);
            // setSimpleTauCount runs after postFiltering. getSimpleTauBlocks and
            // getSimpleTautomers size their arrays from that count.
            if (allowSymmetryFiltering)
                postFiltering();
            setProgressValue(75);
            setSimpleTauCount();
        } else
            initProgressMonitor();
        setProgressValue(100);
        // This array is sized from oMol whether or not tautomerization ran.
        expHCount = new int[oMol.getAtomCount()];

        // A NaN pH means unset. Without dominantTauDistCalc, the distribution needs both dominant
        // tautomerization and an explicit pH.
        if (dominantTauDistCalc)
            calcTautomerDistr();
        else if (dominantTautomerization && !Double.isNaN(pH))
            calcTautomerDistr();
    }

    /****************************************************************************/
    private void setSimpleTauCount() {
        int s = 0;
        // Only indices below tautomerCount are counted.
        for (int i = 0; i < tautomerCount; i++) {
            if (isSimpleTau(i))
                s++;

        }
        simpleTauCount = s;
    }

    /****************************************************************************/
    private int[] getTauParents(int texist) {
        // Encoding of tauCouples: {0,0} marks a simple tautomer, for which tautomerCount is
        // returned as the only parent. Two non-negative entries name the two parents of a combined
        // tautomer. {-1, y} defers to entry y, followed recursively. Any other entry is latent,
        // with its parent in slot 0. The kind is left in tauCoupleType as a side effect.
        int[] tp = {-1, -1};
        if (tauCouples[texist][0] == 0 && tauCouples[texist][1] == 0) {
            tp[0] = tautomerCount;
            tauCoupleType = 1;
        } else if (tauCouples[texist][0] >= 0 && tauCouples[texist][1] >= 0) {
            tp[0] = tauCouples[texist][0];
            tp[1] = tauCouples[texist][1];
            tauCoupleType = 2;
        } else {
            if (tauCouples[texist][0] == -1) {
                int y = tauCouples[texist][1];
                return getTauParents(y);
            }
            tp[0] = tauCouples[texist][0];
            tauCoupleType = 3;
        }
        return tp;
    }

    /*****************************************************************************/
    private int[] getSimpleADCouple(int texist) {
        // The result is {acceptor, donor}. The donor is the first one carrying explicit H whose H
        // count in this tautomer differs from its starting count. The acceptor is the first one
        // whose count changed. The result is {-1,-1} when texist is negative or no donor
        // qualifies, and the acceptor slot can stay -1 on its own.
        int[] ac = {-1, -1};
        if (texist < 0) return ac;
        for (int i = 0; i < dCount; i++) {
            int ai = Donors[i];
            if (isExphExist(ai)) {
                int hc = getResonantHCount(ai, texist);
                int hp = initHCount[ai];
                if (hc != hp) {

                    ac[0] = getAccCoupleOfHDonor(texist);
                    ac[1] = ai;
                    return ac;
                }
            }
        }
        return ac;
    }

    /*****************************************************************************/
    private int[] getLatentADCouple(int parent, int child) {
        int[] ac = {-1, -1};
        if (parent < 0 || child < 0) return ac;

        // Slot 0 takes an atom that gains H from parent to child, and slot 1 one that loses H.
        // Later matches overwrite earlier ones, so acceptors, checked second, take precedence.
        for (int i = 0; i < dCount; i++) {
            int ai = Donors[i];
            int hc = getResonantHCount(ai, child);
            int hp = getResonantHCount(ai, parent);
            if (hc > hp)
                ac[0] = ai;
            else if (hp > hc)
                ac[1] = ai;
        }
        for (int i = 0; i < aCount; i++) {
            int ai = Acceptors[i];
            int hc = getResonantHCount(ai, child);
            int hp = getResonantHCount(ai, parent);
            if (hc < hp)
                ac[1] = ai;
            else if (hc > hp)
                ac[0] = ai;

        }
        return ac;
    }

    /*****************************************************************************/
    private int[] getSimpleTauBlocks(int aidx, int texist) {
        // The result always has 2*simpleTauCount entries, with -1 wherever no pair is found. Atoms
        // that are neither donor nor acceptor get all -1, and a simple tautomer fills only the
        // first pair.
        int[] ac = {-1, -1};
        int[] allAc = new int[simpleTauCount * 2];
        for (int i = 0; i < 2 * simpleTauCount; i++) {
            allAc[i] = -1;
        }
        if (isDonor(aidx) || isAcceptor(aidx)) {
            // This call sets tauCoupleType, which selects the branch below.
            int[] tp = getTauParents(texist);
            int[] simpleTau = new int[simpleTauCount];
            int y = 0;
            if (tauCoupleType == 1) {
                ac = getSimpleADCouple(texist);
                allAc[y] = ac[0];
                allAc[y + 1] = ac[1];
            } else if (tauCoupleType == 2) {
                simpleTau = getSimpleTautomers(tp);
                y = 0;
                for (int i = 0; i < simpleTauCount; i++) {
                    ac = getSimpleADCouple(simpleTau[i]);
                    allAc[y] = ac[0];
                    allAc[y + 1] = ac[1];
                    y += 2;
                }
            } else if (tauCoupleType == 3) {
                simpleTau = getSimpleTautomers(tp);
                y = 0;
                for (int i = 0; i < simpleTauCount; i++) {
                    ac = getLatentADCouple(simpleTau[i], texist);
                    allAc[y] = ac[0];
                    allAc[y + 1] = ac[1];
                    y += 2;
                }
            }

        }
        return allAc;
    }

    /*****************************************************************************/
    private boolean isSimpleTau(int texist) {
        if (texist < 0) return false;
        // Only one level of {-1, y} indirection is followed here, whereas getTauParents follows
        // the chain to its end.
        if (tauCouples[texist][0] == 0 && tauCouples[texist][1] == 0)
            return true;
        if (tauCouples[texist][0] == -1) {
            int y = tauCouples[texist][1];
            if (tauCouples[y][0] == 0 && tauCouples[y][1] == 0)
                return true;
        }
        return false;
    }

    /***************************************************************************/
    private boolean isLatentTau(int texist) {
        if (tauCouples[texist][0] >= 0 && tauCouples[texist][1] == -1)
            return true;
        return false;
    }

    /** *******************************************************************************/
    private boolean isCombTau(int texist) {
        // An entry of {0,0} also passes this test, so the simple case has to be checked first.
        if (tauCouples[texist][0] >= 0 && tauCouples[texist][1] >= 0)
            return true;
        return false;
    }

    /** *******************************************************************************/
    private int[] getSimpleTautomers(int[] tp) {

        int[] simpleTau = new int[simpleTauCount];
        for (int i = 0; i < simpleTauCount; i++)
            simpleTau[i] = -1;
        int k = 0;
        int j = 0;

        int L = tautomerCount;
        // With symmetry filtering the marker arrays are sized from tExist rather than from
        // tautomerCount.
        if (allowSymmetryFiltering)
            L = tExist.length - 1;
        int[] y = new int[L];
        int[] yid = new int[L];
        // y marks tautomers: -1 not seen, 1 waiting to be visited, -2 already visited. yid stacks
        // the waiting ones, so the most recently queued parent is visited next. Simple ancestors
        // are gathered into simpleTau.
        for (int i = 0; i < L; i++)
            y[i] = -1; // 1: parent to visit, -2: parent already visited
        boolean find;
        boolean stop = false;
        while (!stop) {

            for (int i = 0; i < 2; i++) {


                if (isSimpleTau(tp[i])) {
                    simpleTau[k] = tp[i];


                    k++;

                    if (y[tp[i]] == 1)
                        y[tp[i]] = -1;
                } else if (tp[i] != -1) {

                    if (y[tp[i]] == -1) { y[tp[i]] = 1;
                        yid[j] = tp[i];
                        j++;
                    }
                }
            }

            // find the next parent to visit
            if (j > 0) {
                find = false;
                for (int t = j; t >= 0 && !find; t--) {
                    if (y[yid[t]] == 1) {
                        tp = getTauParents(yid[t]);
                        y[yid[t]] = -2;
                        find = true;

                    }
                }
                if (!find) stop = true;
            } else stop = true;

        }
        return simpleTau;
    }

    /*****************************************************************************/
    private boolean isExphExist(int ai) {
        int oidx = getExpAtomIdx(ai);
        MolAtom a = mol.getAtom(oidx);
        if (a.getExplicitHcount() != 0) return true;
        return false;

    }

    /********************************************************************************/
    private int getAccCoupleOfHDonor(int texist) {
        for (int i = 0; i < aCount; i++) {
            int ai = Acceptors[i];
            int hc = getResonantHCount(ai, texist);
            int hp = initHCount[ai];
            if (hc != hp)
                return ai;
        }
        return -1;
    }

    /********************************************************************************/
    private boolean isTauAble() {
        if (dCount > 0 && aCount > 0) return true;
        // With both lists non-empty the method has already returned true, and with both empty it
        // always ends in false. With only donors or only acceptors it returns true when
        // chargeFlag, canTaur or radicalExist is set, or when that single list holds more than one
        // atom.
        if ((aCount <= 0 && dCount <= 0) || !chargeFlag) {
            if ((aCount <= 0 && dCount <= 0) || !canTaur) {
                if ((aCount <= 0 && dCount <= 0) || !radicalExist) {
                    if (dCount <= 1 && aCount <= 1) return false;
                    return true;
                }
            }
        }
        return true;
    }

    /*********************************************************************************/
    private void setDACalcVariables() {


        aSize = getSize(dCount, aCount);
        // For dominant-tautomer runs the buffer is held at 500 rows, or at Tmax if that is
        // smaller. Only tAtoms and tauCouples get full rows here; the other tables get only their
        // outer array.
        if (dominantTautomerization && aSize > 500) {
            aSize = 500;
            if (aSize > Tmax)
                aSize = Tmax;
        }
        int size = (dCount + aCount);

        // Each tAtoms row has one slot per donor and acceptor, and resetTa clears the same width.
        tAtoms = new int[aSize][size];
        latentPath = new int[aSize][];
        tPath = new int[aSize][];
        tCtab = new int[aSize][][];
        tBtab = new int[aSize][][];
        tCharge = new int[aSize][];
        tHCount = new int[aSize][];
        tExpHCount = new int[aSize][];
        tECount = new int[aSize][];
        tLPCount = new int[aSize][];
        tRCount = new int[aSize][];
        implicitRCount = new int[aSize][];
        sumTautomer = new int[size];
        tauCouples = new int[aSize][2];
    }

    /****************************************************************************/
    private int getSize(int dC, int aC) {
        // Worked numbers: dC=3, aC=2 gives 3^4=81. With chargeFlag set this becomes 3*3*2*3=54,
        // which is then tripled to 162. dC=aC=2 gives 2*2*2*2=16, which is then raised to 100.
        int s = 0;
        int dif = 0;
        if (dC > aC)
            dif = dC - aC;

        else if (aC > dC)
            dif = aC - dC;

        if (dif != 0) {
            if (dC > aC)
                s = dC * dC * dC * dC;

            else
                s = aC * aC * aC * aC;
        } else s = dC * aC * dC * aC;
        // When one side is empty, the fourth power of the other side replaces the value computed
        // above. The charged variant applies only when both sides are present.
        if (dC == 0)
            s = aC * aC * aC * aC;
        else if (aC == 0)
            s = dC * dC * dC * dC;
        else if (chargeFlag) {
            if (aC > dC)
                s = aC * aC * dC * aC;
            else if (dC > aC)
                s = dC * dC * aC * dC;
        }
        // Charges or radicals triple the estimate before it is capped at Tmax. A result under 60
        // is raised to 100, not to 60.
        if (chargeFlag || radicalExist)
            s = 3 * s;

        if (s > Tmax)
            s = Tmax;
        if (s < 60)
            s = 100;
        return s;
    }

    /********************************************************************************/
    private void initProgressMonitor() {
        if (progressMonitor != null) {
            // Each run replaces the monitor with a fresh instance. With no monitor, the status is
            // still tracked in calcStatus.
            progressMonitor = progressMonitor.newInstance();
            progressMonitor.initProgressMonitor("calculation in progress ...", 0, 100);
        }
        setProgressValue(0);
    }

    /**
     * @param value new status
     */
    private void setProgressValue(double value) {
        calcStatus = value;
        if (progressMonitor != null) {
            // A fractional status is truncated when passed to the monitor.
            progressMonitor.setProgressValue((int) calcStatus);
        }
    }

    /**
     * @param value status increment
     */
    private void incProgressValue(double value) {
        setProgressValue(calcStatus + value);
    }

    /**
     * @param ti tautomer index whose atom row is cleared
     */
    private void resetTa(int ti) {
        int size = dCount + aCount;
        for (int i = 0; i < size; i++)
            tAtoms[ti][i] = 0;
    }

    /****************************************************************************/
    private void setTautomer(int ti) {
        tCtab[ti] = new int[atomCount][];
        tBtab[ti] = new int[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            // Only atoms with di[i][0]==1 get a row, listing their neighbours that also qualify,
            // and rows for other atoms stay null. Counting first sizes each row exactly.
            if (di[i][0] == 1) {
                int c = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount)
                        if (di[nb][0] == 1)
                            c++;

                }
                tCtab[ti][i] = new int[c];
                int k = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                    int nb = cHtab[i][j];
                    if (nb < atomCount)
                        if (di[nb][0] == 1) {
                            tCtab[ti][i][k] = nb;
                            k++;
                        }

                }
            }
        }
        // The bond table is emptied before the new one is filled.
        setEmptyTBtab(ti);
        setNewTBtab(ti);

    }

    /****************************************************************************/

}
