/*
 * Builds, for every ionizable center that calcpKaCenters finds, a row of text descriptors in pType
 * that name the substituents around the center, each with its distance and its position relative
 * to aromatic rings; pTypeCount holds the length of each row. createpKaParamters caches aromatic
 * ring indices for each atom and classifies sp3 carbons in alkylC, then calls setFGroupParameters
 * once per selected center. For one center, setFGroupParameters fills the distance sphere, records
 * the aromatic rings next to the center's group, marks the delocalisation sphere, and walks the
 * sphere atom by atom. Before choosing a descriptor for an atom, it calls helpers that overwrite
 * the shared fields Sres, Lres, araSub, centGCorr, gAtom and actChargeState. These calls must run
 * in this order, because every descriptor is built from the values the helpers have just written.
 */
package beldetia.calculations;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Uses mol, atomCount, pkalc, centerIndex, centerType, getCenterCount and calcpKaCenters, which it
 * inherits from pKaCentrumType.
 */
public class pKaParameters extends pKaCentrumType {

    /**
     * One row per center with 40 slots. The main loop adds at most one entry per sphere atom and
     * stops at 30, and at most three more entries follow it, so "END" lands at index 33 or lower.
     */
    public String[][] pType;
    /**
     * Number of entries in each row before the "END" marker, counting a "CONSTANT" entry. It stays
     * 0 for centers that the ionizable-atom filter skips.
     */
    public int[] pTypeCount;
    /**
     * Clone made by the one-argument constructor, so it exists only when that constructor was
     * used.
     */
    Molecule molCopy;
    /**
     * Set from getCenterCount() in createpKaParamters and used as the row count of pType and
     * pTypeCount.
     */
    int cc;//array size-centrum count
    /**
     * Parallel with centLaraIdx and centGroupDist, filled by setCenterNbAraRing for the current
     * center with one entry per aromatic neighbour of the center or its group. All three are null
     * when the center has no such neighbour.
     */
    int[] centSaraIdx;
    int[] centLaraIdx;
    /**
     * Distance of the group atom that touches each ring. isParentRingExist copies it into
     * centGCorr.
     */
    int[] centGroupDist;
    /**
     * Smallest and largest aromatic ring index for each atom, or -1 for atoms that pkalc.isArA
     * rejects. Filled once per createpKaParamters call.
     */
    int[] sAraRingIndx;
    int[] lAraRingIndx;
    /**
     * Sres and Lres are written by isParentRingExist and at most one of them is true: Lres is only
     * set together with Sres = false, followed by a return. araCent is set per center and araSub
     * per sphere atom.
     */
    boolean Sres, Lres, araCent, araSub;
    /**
     * Subtracted from sphere distances, so that a substituent on a ring attached to the center is
     * measured from that ring rather than from the center.
     */
    int centGCorr;
    int subLi;//substituens largest ring index
    /**
     * Closest group atom found by getTheClosestGroupDist. Symbol and ring tests use it for group
     * descriptors.
     */
    int gAtom;
    String actChargeState;//CHARGE+ or CHARGE- prefix of the parameter
    String resPathState; // marks atoms on the delocalisation path of the center
    int diSphereSize;//resonance path for pi atoms
    /**
     * Each row holds [0] = 1 if the atom was reached, [1] = its step count from the start atom,
     * and [2] = the atom it was reached from.
     */
    int[][] di;//pi atom array for delocalisation study
    /**
     * Reached atoms in the order they were discovered. The first diSphereSize slots are valid and
     * the rest stay -1.
     */
    int[] diAtom;//evaluated path atom
    /**
     * Written by istheSameCentSubLrindx. It is true when the substituent's largest aromatic ring
     * is the largest ring of one of the center's aromatic neighbours.
     */
    boolean theSameRing;

    //Ionizable atom candidates
    int ionizableAtomCount = 0;
    /**
     * Only the first ionizableAtomCount entries are read. A count of 0 turns the filter off.
     */
    int[] ioAtoms;

    /**
     * Per-atom class set by setAlkylCarbon: 1 means an sp3 carbon with only carbon or hydrogen
     * neighbours, 2 means one neighbour is neither, and 0 covers everything else.
     */
    int[] alkylC;

    public pKaParameters() {
    }

    /**
     * Keeps the given molecule in the inherited mol field and also stores a clone of it.
     */
    public pKaParameters(Molecule m) {
        mol = m;
        molCopy = m.cloneMoleculeWithDocument();

    }

    /**
     * Must be called before createpKaParamters to take effect. The array reference is stored as
     * given, so later changes to it are seen by the filter.
     */
    protected void setIonizableAtoms(int ioc, int[] io) {
        ionizableAtomCount = ioc;
        ioAtoms = io;
    }

    /**
     * Main entry point. The ring caches and alkylC must be filled before any setFGroupParameters
     * call, because both that method and its helpers index into them.
     */
    protected void createpKaParamters() {
        initpKaCenters();
        cc = getCenterCount();
        // The 40-slot width fits the bound of 33 used slots described at pType.
        pType = new String[cc][40];
        pTypeCount = new int[cc];
        // Ring caches are sized by atomCount, so every atom index below atomCount is valid,
        // including non-aromatic atoms, which hold -1.
        sAraRingIndx = new int[atomCount];
        lAraRingIndx = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            lAraRingIndx[i] = -1;
            sAraRingIndx[i] = -1;
            if (pkalc.isArA(i)) {
                sAraRingIndx[i] = pkalc.findSmallestAraRing(i);
                lAraRingIndx[i] = pkalc.getLargestAraRingIndex(i);
            }

        }
        // alkylC must be ready before the center loop, because isAllowedAlkylGroup and the d == 2
        // and d == 3 branches read it.
        alkylC = new int[atomCount];
        setAlkylCarbon();
        // With a filter, centers whose atom is not listed get no row: their pType row stays null
        // and their pTypeCount stays 0.
        if (ionizableAtomCount != 0) {
            for (int i = 0; i < cc; i++) {
                int ai = centerIndex[i];
                if (isIonizableAtom(ai)) {
                    setFGroupParameters(ai, i);
                }
            }
        } else {
            // Without a filter, every center index from 0 to cc - 1 gets a row.
            for (int i = 0; i < cc; i++) {
                int ai = centerIndex[i];
                setFGroupParameters(ai, i);
            }
        }
    }

    /**
     * Linear scan over the first ionizableAtomCount entries. Duplicate entries do no harm.
     */
    private boolean isIonizableAtom(int ai) {
        for (int i = 0; i < ionizableAtomCount; i++) {
            if (ioAtoms[i] == ai) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes each center's index, type and descriptors to the error stream.
     */
    private void printpKaParameters() {
        for (int i = 0; i < cc; i++) {
            System.err.println("================================CENTRUM==================================== ");
            System.err.println("/ ");
            System.err.println("/ " + centerIndex[i] + "   " + centerType[i]);
            System.err.println("/ ");
            System.err.println("=========================================================================== ");
            System.err.println("CENTRUM PARAMETERS ");
            // Stops at the "END" marker rather than at pTypeCount.
            for (int j = 0; !(pType[i][j].equals("END")); j++) {
                System.err.println(pType[i][j]);
            }
        }
    }

    /**
     * calcpKaCenters must run before getCenterCount, so the center arrays are filled when
     * createpKaParamters sizes pType.
     */
    private void initpKaCenters() {
        calcpKaCenters();

    }

    /**
     * ridx is the center's non-aromatic ring index. -1 means the center is in no such ring, and
     * the result is then false.
     */
    private boolean isCommonAliRing(int ridx, int ai) {
        if (ridx == -1) {
            return false;
        }
        return pkalc.isTheSameRing(ridx, ai);
    }

    /**
     * False when the ring index is -1 or the substituent is not aromatic. Otherwise pkalc decides
     * membership.
     */
    private boolean isCommonAraRing(int centRi, int sub) {
        if (centRi == -1) {
            return false;
        }
        if (!pkalc.isArA(sub)) {
            return false;
        }
        return pkalc.isTheSameAraRing(centRi, sub);
    }

    /**
     * Fills row cIdx for center atom ai. Each sphere atom is classified by its group code in
     * pkalc.pg.carboxy, and if no code matches, by aromaticity, atomic number, basic type and
     * distance. Each branch builds a distance part: ",D<n>" optionally followed by ",A", or
     * ",R<n>" when Lres, or an ortho/meta/para word when Sres. Multi-atom groups are reported
     * once, at their closest atom. Aromatic carbons far from the center are folded into a single
     * "AROMATIC GROUP" entry after the loop.
     */
    private void setFGroupParameters(int ai, int cIdx) {
        //for substituted sp2 aromatic
        boolean minArADist3 = false;
        boolean minArADist4 = false;
        boolean minArADist2 = false;
        int minAdist = 100;

        int FCount = 0;
        int ClCount = 0;
        // Counts the ETIN entries added for this center.
        int etinCount = 0;
        int sarc = pkalc.getSemiAromaticRingCount();
        int arc = pkalc.getARingNum();
        // One flag per functional group. A group with several atoms in the sphere is reported on
        // its first atom and skipped on the rest.
        boolean[] usedGroup = new boolean[pkalc.pg.gCount];
        // Indexed by lAraRingIndx. A value of 1 means that ring has already been reported as
        // "AROMATIC RING".
        int[] usedAring = new int[sarc + arc];
        int ri = -1, ara2 = -1, ara3 = -1, ara4 = -1;

        for (int i = 0; i < pkalc.pg.gCount; i++) {
            usedGroup[i] = false;
        }

        // The center's own group is marked as used, so it is never listed as a substituent of
        // itself.
        int gai = pkalc.pg.groupIndex[ai];

        if (gai != -1) {
            usedGroup[gai] = true;//function group is counted
        }
        // ri stays -1 when the center is outside rings. isCommonAliRing then answers false.
        if (pkalc.isInRing[ai]) {
            ri = pkalc.getNonARingIndex(ai);//ri:center ring index

        }
        int z = 0;
        int k = 0;
        // Ring indices of phenyl groups already reported, terminated by -1. The 50 slots exceed
        // the 30-entry cap, so isResAra always finds a -1.
        int[] v = new int[50];
        for (int i = 0; i < 50; i++) {
            v[i] = -1;
        }

        // araCent is reset for each center because it is an instance field that getOMPPrefix
        // reads.
        araCent = false;
        araSub = false;
        if (pkalc.isArA(ai)) {
            araCent = true;
        }

        // The loop below reads pkalc.sphere, pkalc.sphereSize and pkalc.dist after this call.
        pkalc.getAtomDistances(ai, 10);

        // Must run before the loop, because isParentRingExist reads the arrays it fills. The
        // calcDelocPath call that follows builds the di marks used for the ",A" suffix.
        setCenterNbAraRing(ai);
        //simple pi-sphere
        calcDelocPath(ai, 0, 0);

        // z grows by at most one per iteration, so the z < 30 test caps the entries the loop can
        // add at 30.
        for (int i = 0; i < pkalc.sphereSize && z < 30; i++) {

            int a = pkalc.sphere[i];
            int chg = pkalc.atomArray[a].getCharge();
            // Reset per atom from the atom's own charge. Group branches replace it through
            // getTheClosestGroupDist with the charge state of the whole group.
            actChargeState = "";
            if (chg < 0) {
                actChargeState = "CHARGE-,";
            } else if (chg > 0) {
                actChargeState = "CHARGE+,";
            }

            // Resets Sres, Lres and araSub on every call. centGCorr and subLi are rewritten only
            // when the substituent passes isRightSubstituent.
            isParentRingExist(ai, a);//sets Sres, Lres and centGCorr
            // Example: an atom 5 bonds from the center, on a ring that the center's group reaches
            // through an atom at distance 2, gets d = 5 - 2 = 3.
            int d = pkalc.dist[a] - centGCorr;
            resPathState = "";
            // ",A" marks atoms that calcDelocPath reached through delocalisable atoms.
            if (di[a][0] == 1) {
                resPathState = ",A";
            }

            //*****cyano
            if (pkalc.pg.carboxy[a] == 400) {
                // Code 400 is reported only for a carbon or a positively charged atom. Example
                // output: "CYANO,D3,A", or "CHARGE+,CYANO,meta" when Sres is set and the atom is
                // charged.
                String symb = pkalc.getSymbol(a);
                if (symb.equals("C") || chg > 0) {
                    String x = ",D" + String.valueOf(d) + resPathState;
                    if (Lres) {
                        x = ",R" + String.valueOf(d);
                    } else if (Sres) {
                        x = "," + getOMPPrefix(d);
                    }
                    if (chg > 0) {
                        pType[cIdx][z] = "CHARGE+,CYANO" + x;
                    } else {
                        pType[cIdx][z] = "CYANO" + x;
                    }
                    z++;
                }

            } else if (pkalc.pg.carboxy[a] == 2 || pkalc.pg.carboxy[a] == 1830 || pkalc.pg.carboxy[a] == 600
                    || pkalc.pg.carboxy[a] == 700) {
                //ester, oxime ester, carbamoyl
                if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                    // Distance is measured to the closest atom of the group, not to atom a, so the
                    // group is reported at its nearest point. pkalc.pg.groupIndex[a] is used as an
                    // index here, so atoms with these codes must belong to a group.
                    int gDist = getTheClosestGroupDist(a) - centGCorr;
                    String x = "";
                    if (pkalc.pg.carboxy[a] == 2) {
                        x = "ESTER";
                    } else if (pkalc.pg.carboxy[a] == 1830) {
                        x = "OXYM_ESTER";
                    } else if (pkalc.pg.carboxy[a] == 600) {
                        x = "CARBAMOYL";
                    } else if (pkalc.pg.carboxy[a] == 700) {
                        x = "PhCARBAMOYL";
                    }
                    String w = ",D" + String.valueOf(gDist) + resPathState;
                    if (Sres) {
                        w = "," + getOMPPrefix(gDist);
                    } else if (Lres) {
                        w = ",R" + String.valueOf(gDist);
                    }
                    // Symbol of the closest group atom, not of the sphere atom a.
                    String symb = "," + pkalc.getSymbol(gAtom);
                    usedGroup[pkalc.pg.groupIndex[a]] = true;
                    // ",in common ring" is added when the closest group atom lies in the center's
                    // non-aromatic ring.
                    if (isCommonAliRing(ri, gAtom)) {

                        pType[cIdx][z] = actChargeState + x + w + ",in common ring" + symb;
                    } else {
                        pType[cIdx][z] = actChargeState + x + w + symb;
                    }
                    z++;
                }

            } else if (pkalc.pg.carboxy[a] == 200 || pkalc.pg.carboxy[a] == 500 || pkalc.pg.carboxy[a] == 800) {
                //amides, sulfonamides
                if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                    int gDist = getTheClosestGroupDist(a) - centGCorr;
                    String x = "";
                    // groupProperty codes 410, 420 and 409 are tested before the plain carboxy
                    // codes, so they win over "CONH2", "PhCONH2" and "RNHSO2".
                    if (pkalc.pg.groupProperty[a] == 410) {
                        x = "RCONHCOR";
                    } else if (pkalc.pg.groupProperty[a] == 420) {
                        x = "SEMIARACARBAZID";
                    } else if (pkalc.pg.groupProperty[a] == 409) {
                        x = "RCONHR";
                    } else if (pkalc.pg.carboxy[a] == 200) {
                        x = "CONH2";
                    } else if (pkalc.pg.carboxy[a] == 500) {
                        x = "PhCONH2";
                    } else if (pkalc.pg.carboxy[a] == 800) {
                        x = "RNHSO2";
                    }

                    String w = ",D" + String.valueOf(gDist) + resPathState;
                    if (Sres) {
                        w = "," + getOMPPrefix(gDist);
                    } else if (Lres) {
                        w = ",R" + String.valueOf(gDist);
                    }
                    String symb = "," + pkalc.getSymbol(gAtom);
                    usedGroup[pkalc.pg.groupIndex[a]] = true;
                    if (isCommonAliRing(ri, gAtom)) {
                        pType[cIdx][z] = actChargeState + x + w + ",in common ring" + symb;
                    } else {
                        pType[cIdx][z] = actChargeState + x + w + symb;
                    }
                    z++;
                }

            } else if (pkalc.pg.carboxy[a] == 300) {
                //carboxyl
                if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                    // The group is marked as used before its distance is read, so its other atoms
                    // later in the sphere add nothing.
                    usedGroup[pkalc.pg.groupIndex[a]] = true;
                    int gDist = getTheClosestGroupDist(a) - centGCorr;
                    String w = ",D" + String.valueOf(gDist) + resPathState;
                    // Sres and Lres are never both true, so the two separate tests give the same
                    // result as an else-if.
                    if (Sres) {
                        w = "," + getOMPPrefix(gDist);
                    }
                    if (Lres) {
                        w = ",R" + String.valueOf(gDist);
                    }
                    pType[cIdx][z] = actChargeState + "CARBOXYL" + w;
                    z++;
                }

            } else if (pkalc.pg.carboxy[a] == 100 || pkalc.pg.carboxy[a] == 1300) {
                //nitro
                if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                    usedGroup[pkalc.pg.groupIndex[a]] = true;
                    int gDist = getTheClosestGroupDist(a) - centGCorr;
                    String x;
                    // The choice between "ARNO2" and "NO2" depends on pkalc.isAraNB for the
                    // closest group atom, not for atom a.
                    if (pkalc.isAraNB(gAtom)) {
                        x = "ARNO2";
                    } else {
                        x = "NO2";
                    }
                    String w = ",D" + String.valueOf(gDist) + resPathState;
                    if (Sres) {
                        w = "," + getOMPPrefix(gDist);
                    } else if (Lres) {
                        w = ",R" + String.valueOf(gDist);
                    }
                    pType[cIdx][z] = actChargeState + x + w;
                    z++;
                }

            } else if (pkalc.pg.carboxy[a] == 1500 || pkalc.pg.carboxy[a] == 1600) {
                //amidine, guanidine
                if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                    int gDist = getTheClosestGroupDist(a) - centGCorr;
                    String x = "";
                    if (pkalc.pg.carboxy[a] == 1500) {
                        x = "AMIDINE";
                    } else if (pkalc.pg.carboxy[a] == 1600) {
                        x = "GUANIDINE";
                    }
                    String w = ",D" + String.valueOf(gDist) + resPathState;
                    if (Sres) {
                        w = "," + getOMPPrefix(gDist);
                    } else if (Lres) {
                        w = ",R" + String.valueOf(gDist);
                    }
                    String symb = "," + pkalc.getSymbol(gAtom);
                    usedGroup[pkalc.pg.groupIndex[a]] = true;
                    if (isCommonAliRing(ri, gAtom)) {
                        pType[cIdx][z] = actChargeState + x + w + ",in common ring" + symb;
                    } else {
                        pType[cIdx][z] = actChargeState + x + w + symb;
                    }
                    z++;
                }

            } else if (pkalc.pg.carboxy[a] == 1800) {
                //oxime
                if (gai == pkalc.pg.groupIndex[a]) {
                    usedGroup[pkalc.pg.groupIndex[a]] = true;
                }
                if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                    int gDist = getTheClosestGroupDist(a) - centGCorr;
                    String x = "OXYM";
                    String w = ",D" + String.valueOf(gDist) + resPathState;
                    if (Sres) {
                        w = "," + getOMPPrefix(gDist);
                    } else if (Lres) {
                        w = ",R" + String.valueOf(gDist);
                    }
                    String symb = "," + pkalc.getSymbol(gAtom);
                    usedGroup[pkalc.pg.groupIndex[a]] = true;
                    pType[cIdx][z] = actChargeState + x + w + symb;
                    z++;
                }

            } else if (pkalc.pg.carboxy[a] == 900) {
                //hydroxyl
                String symb = "," + pkalc.getSymbol(a);
                // Hydroxyl, ether and halogen branches use no group flag. Each matching atom is
                // reported at its own distance d.
                String x;
                if (pkalc.isAraNB(a)) {
                    x = "AROH";
                } else {
                    x = "OH";
                }
                String w = ",D" + String.valueOf(d) + resPathState;
                if (Lres) {
                    w = ",R" + String.valueOf(d);
                } else if (Sres) {
                    w = "," + getOMPPrefix(d);
                }
                pType[cIdx][z] = actChargeState + x + w + symb;
                z++;

            } else if (pkalc.pg.carboxy[a] == 1000) {
                //ether
                String x = "";
                String w = "";
                String symb = "," + pkalc.getSymbol(a);
                // groupType 23 selects "AROR"; every other ether becomes "ROR".
                if (pkalc.pg.groupType[a] == 23) {
                    x = "AROR";
                } else {
                    x = "ROR";
                }
                w = ",D" + String.valueOf(d) + resPathState;
                if (Lres) {
                    w = ",R" + String.valueOf(d);
                } else if (Sres) {
                    w = "," + getOMPPrefix(d);
                }
                pType[cIdx][z] = actChargeState + x + w + symb;
                z++;

            } else if (pkalc.pg.carboxy[a] == 1) {
                //keto
                String x = "";
                // Keto groups are reported once, at the closest group atom, with the symbol of the
                // double-bonded terminal atom from getKetoSymbol.
                String w = "";
                if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                    usedGroup[pkalc.pg.groupIndex[a]] = true;
                    int gDist = getTheClosestGroupDist(a) - centGCorr;
                    x = "KETO";
                    w = ",D" + String.valueOf(gDist) + resPathState;
                    String symb = "," + getKetoSymbol(a);
                    if (Lres) {
                        w = ",R" + String.valueOf(gDist);
                    } else if (Sres) {
                        w = "," + getOMPPrefix(gDist);
                    }
                    if (isCommonAliRing(ri, gAtom)) {
                        pType[cIdx][z] = actChargeState + x + w + ",in common ring" + symb;
                        z++;
                    } else if (pkalc.isInRing[a]) {
                        // A carbonyl atom in a non-aromatic ring of 6 or fewer atoms gets ",IN
                        // RING6"; a larger ring gets ",IN RING LARGE".
                        int rInd = pkalc.getNonARingIndex(a);
                        int size = pkalc.nonAring[rInd].length;
                        if (size <= 6) {
                            pType[cIdx][z] = actChargeState + x + w + symb + ",IN RING6";
                        } else {
                            pType[cIdx][z] = actChargeState + x + w + symb + ",IN RING LARGE";
                        }
                        z++;
                    } else {
                        pType[cIdx][z] = actChargeState + x + w + symb;
                        z++;
                    }
                }

            } else if (pkalc.pg.carboxy[a] == 1400) {
                //halogen
                String x = "";
                String w = "";
                String symb = "," + pkalc.getSymbol(a);
                // The AR/ALKYL choice comes from pkalc.isArAConnectHalogen. The distance part
                // follows the shared Lres/Sres/D rule.
                if (pkalc.isArAConnectHalogen(a)) {
                    x = "AR-HALOGEN";
                } else {
                    x = "ALKYL-HALOGEN";
                }
                w = ",D" + String.valueOf(d) + resPathState;
                if (Lres) {
                    w = ",R" + String.valueOf(d);
                } else if (Sres) {
                    w = "," + getOMPPrefix(d);
                }
                pType[cIdx][z] = actChargeState + x + w + symb;
                z++;

            } else {
                // protonCount holds the atomic number from getAtno, which the switch matches: 6 C,
                // 7 N, 8 O, 16 S, 34 Se, 52 Te.
                int protonCount;
                String x = "";
                String w = "";         //path len
                String symb;
                protonCount = pkalc.atomArray[a].getAtno();

                // Covers atoms that pkalc.isArA accepts or whose sAra flag is 1.
                if (pkalc.isArA(a) || pkalc.sAra[a] == 1) {
                    switch (protonCount) {
                        // Charged carbons only set x here; their entry is written after the
                        // switch. A neutral carbon in a ring without heteroatoms or charges gives
                        // either a "PHENYL GROUP" entry or a distance flag, never both.
                        case 6:
                            boolean chargedRing = false;
                            // lAraRingIndx[a] is valid here because pkalc.isArA(a) was checked
                            // first.
                            if (pkalc.isArA(a) && usedAring[lAraRingIndx[a]] == 1) {
                                chargedRing = true;
                            }
                            if (chg != 0) {
                                if (chg < 0) {
                                    x = ",ARC(-)";
                                } else if (chg > 0) {
                                    x = ",ARC(+)";
                                }
                            } else if (!isHeteroOrChargedRing(a) && !chargedRing) {
                                // "PHENYL GROUP" requires a ring linked to the center's small
                                // aromatic ring (Sres) and a substituent outside that ring (araSub
                                // false).
                                if (Sres && !araSub) {
                                    w = "," + getOMPPrefix(d);
                                    x = "PHENYL GROUP";
                                    pType[cIdx][z] = actChargeState + x + w;
                                    z++;
                                    // Stores the ring index so that isResAra suppresses the other
                                    // carbons of the same ring.
                                    v[k] = subLi;
                                    k++;
                                } else if (!isResAra(v, a) && !theSameRing) {
                                    // Distances other than 2, 3 and 4 set no flag, so such carbons
                                    // add nothing.
                                    if (d == 3) {
                                        minArADist3 = true;
                                        ara3 = a;

                                    } else if (d == 4) {
                                        minArADist4 = true;
                                        ara4 = a;

                                    } else if (d == 2) {
                                        minArADist2 = true;
                                        ara2 = a;

                                    }
                                }
                            }
                            break;
                        // Nitrogen: "Pyr-N" when pkalc.isPyrroleLike or isSemiAraPyrrole holds. A
                        // charged nitrogen gets "AR(N+)R" when it has no hydrogen entries and
                        // "ARN" when it has. Any other nitrogen gets "ARN".
                        case 7:
                            if (pkalc.isPyrroleLike(a)) {
                                x = ",Pyr-N";
                            } else if (chg > 0) {
                                if (!isProtonated(a)) {
                                    x = ",AR(N+)R";
                                } else {
                                    x = ",ARN";
                                }
                            } else if (isSemiAraPyrrole(a)) {
                                x = ",Pyr-N";
                            } else {
                                x = ",ARN";
                            }
                            break;
                        case 8:
                            x = ",ARO";
                            break;
                        case 16:
                            x = ",ARS";
                            break;
                        case 34:
                            x = ",ARSe";
                            break;
                        case 52:
                            x = ",ARTe";
                            break;
                    }//switch
                    // Neutral carbons were fully handled above. Atomic numbers outside the switch
                    // keep x empty and end up as "HETERO" or "SEMI-HETERO" with a distance part.
                    if (!(protonCount == 6 && chg == 0)) {
                        w = ",D" + String.valueOf(d) + resPathState;
                        if (Lres) {
                            w = ",R" + String.valueOf(d);
                        } else if (Sres) {
                            // When the center and the substituent are both aromatic, d is raised
                            // by one before naming the position. Example: d = 3 becomes 4, which
                            // getOMPPrefix maps to "para".
                            if (araCent && araSub) {
                                d = d + 1;
                            }
                            w = "," + getOMPPrefix(d);
                        }
                        // The prefix is chosen by pkalc.isArA first, so atoms that are both
                        // aromatic and have sAra == 1 get "HETERO".
                        if (pkalc.isArA(a)) {
                            x = "HETERO" + x;
                        } else if (pkalc.sAra[a] == 1) {
                            x = "SEMI-HETERO" + x;
                        }

                        // A charged ring carbon adds one "AROMATIC RING" entry per ring, tracked
                        // in usedAring. Later charged carbons of that ring add nothing. Charged
                        // carbons with only sAra == 1 add nothing either.
                        if (chg != 0 && protonCount == 6) {
                            if (pkalc.isArA(a)) {
                                int ridx = lAraRingIndx[a];
                                if (usedAring[ridx] != 1) {
                                    x = "AROMATIC RING";
                                    z++;
                                    usedAring[ridx] = 1;
                                    pType[cIdx][z - 1] = actChargeState + x + w;
                                }

                            }
                        } else {
                            pType[cIdx][z] = actChargeState + x + w;
                            z++;
                        }

                    }

                } else {
                    // Atoms with hconj == 1 add "HYPERCONJUGATION" only when they are tied to the
                    // center's aromatic rings (Sres or Lres), have no aromatic heteroatom
                    // neighbour, and centGCorr is at most 1.
                    if (pkalc.hconj[a] == 1) {
                        boolean hypeAllowed = true;
                        if (Lres) {
                            w = ",R" + String.valueOf(d);
                        } else if (Sres) {
                            w = "," + getOMPPrefix(d);
                        } else {
                            w = ",D" + String.valueOf(d) + resPathState;
                            hypeAllowed = false;
                        }
                        if (hypeAllowed && !isHeteroAraNbExist(a) && isHyperConjAllowed()) {
                            pType[cIdx][z] = actChargeState + "HYPERCONJUGATION" + w;
                            z++;
                        }

                    } else if (pkalc.pg.carboxy[a] == 1840) {
                        // Code 1840 is reported once per group, at the distance of the sphere atom
                        // that reaches this branch first.
                        if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                            usedGroup[pkalc.pg.groupIndex[a]] = true;
                            w = ",D" + String.valueOf(d) + resPathState;
                            if (Lres) {
                                w = ",R" + String.valueOf(d);
                            } else if (Sres) {
                                w = "," + getOMPPrefix(d);
                            }
                            pType[cIdx][z] = actChargeState + "ETIN" + w;
                            z++;
                            etinCount++;
                        }

                    } else if (pkalc.pg.carboxy[a] == 1700) {
                        if (!usedGroup[pkalc.pg.groupIndex[a]]) {
                            usedGroup[pkalc.pg.groupIndex[a]] = true;
                            w = ",D" + String.valueOf(d) + resPathState;
                            if (Lres) {
                                w = ",R" + String.valueOf(d);
                            } else if (Sres) {
                                w = "," + getOMPPrefix(d);
                            }
                            pType[cIdx][z] = actChargeState + "IMIDLIKE" + w;
                            z++;
                        }

                    } else if (pkalc.pkaBasicType[a][0] == 1) {

                        // Basic type 1 adds "ANILINE" at any distance.
                        w = ",D" + String.valueOf(d) + resPathState;
                        if (Lres) {
                            w = ",R" + String.valueOf(d);
                        } else if (Sres) {
                            w = "," + getOMPPrefix(d);
                        }
                        pType[cIdx][z] = actChargeState + "ANILINE" + w;
                        z++;

                    } else if (d >= 4) {
                        // At distance 4 or more, only basic types 1000, 5 and 2000 and charged
                        // atoms add entries. Neutral atoms such as plain carbons are ignored.
                        w = ",D" + String.valueOf(d) + resPathState;
                        symb = "," + pkalc.getSymbol(a);
                        if (pkalc.pkaBasicType[a][0] == 1000) {
                            pType[cIdx][z] = actChargeState + "ALIPHATIC-N" + w;
                            z++;
                        } else if (pkalc.pkaBasicType[a][0] == 5) {
                            pType[cIdx][z] = actChargeState + "IMIDE" + w;
                            z++;
                        } else if (pkalc.pkaBasicType[a][0] == 2000) {
                            pType[cIdx][z] = actChargeState + "P-BASE" + w;
                            z++;
                        } else if (chg > 0) {
                            pType[cIdx][z] = "CHARGE+" + w + symb;
                            z++;
                        } else if (chg < 0) {
                            pType[cIdx][z] = "CHARGE-" + w + symb;
                            z++;
                        }

                    } else if (d == 3) {
                        // At distance 3, basic N and P types, exocyclic double bonds on the
                        // center's ring, charges and permitted alkyl carbons each add an entry.
                        w = ",D" + String.valueOf(d) + resPathState;
                        x = "";
                        symb = "," + pkalc.getSymbol(a);

                        // ",in common ring" is added when the atom shares the center's
                        // non-aromatic ring.
                        if (pkalc.pkaBasicType[a][0] == 1000 || pkalc.pkaBasicType[a][0] == 2000) {
                            if (pkalc.pkaBasicType[a][0] == 1000) {
                                x = "ALIPHATIC-N";
                            } else if (pkalc.pkaBasicType[a][0] == 2000) {
                                x = "P-BASE";
                            }
                            if (isCommonAliRing(ri, a)) {
                                pType[cIdx][z] = actChargeState + x + w + ",in common ring";
                            } else {
                                pType[cIdx][z] = actChargeState + x + w;
                            }
                            z++;
                        } else if (pkalc.sigmaAtomType[a] == 2) {
                            if (pkalc.isRingEten(a, ri)) {
                                pType[cIdx][z] = actChargeState + "EXOCYCLIC-DOUBLE-BOND" + w;
                                z++;
                            }
                        } else {
                            if (chg > 0) {
                                pType[cIdx][z] = "CHARGE+" + w + symb;
                                z++;
                            } else if (chg < 0) {
                                pType[cIdx][z] = "CHARGE-" + w + symb;
                                z++;
                            } else {
                                // isAllowedAlkylGroup drops carbons whose neighbour at distance 2
                                // is an alkyl carbon of the same or a lower class.
                                if (isAllowedAlkylGroup(a)) {
                                    if (alkylC[a] == 1) {
                                        pType[cIdx][z] = actChargeState + "ALKYL GROUP" + w;
                                        z++;
                                    } else if (alkylC[a] == 2) {
                                        pType[cIdx][z] = actChargeState + "ALKYL X GROUP" + w;
                                        z++;
                                    }
                                }
                            }
                        }
                    } else if (d == 2) {
                        // The distance 2 branch is the last one. Non-aromatic atoms at distance 0
                        // or 1, or at a negative corrected distance, add nothing.
                        w = ",D" + String.valueOf(d) + resPathState;
                        symb = "," + pkalc.getSymbol(a);
                        // "TERT-BUTYL GROUP" carries no charge prefix and takes priority over the
                        // other distance 2 tests.
                        if (pkalc.isTertButylGroup(a)) {
                            pType[cIdx][z] = "TERT-BUTYL GROUP" + w;
                            z++;
                        } else if (pkalc.pkaBasicType[a][0] == 1000) {
                            x = "ALIPHATIC-N";

                            pType[cIdx][z] = actChargeState + x + w;
                            z++;

                        } else if (chg > 0) {
                            pType[cIdx][z] = "CHARGE+" + w + symb;
                            z++;
                        } else if (chg < 0) {
                            pType[cIdx][z] = "CHARGE-" + w + symb;

                            z++;
                        } else if (alkylC[a] == 1) {
                            pType[cIdx][z] = actChargeState + "ALKYL GROUP" + w;
                            z++;
                        } else if (alkylC[a] == 2) {
                            pType[cIdx][z] = actChargeState + "ALKYL X GROUP" + w;
                            z++;
                        }

                    }

                }
            }

        }

        // Only centers of basic type 1000 or 2000 get ring-strain descriptors, and these use the
        // actChargeState left over from the loop.
        if (pkalc.pkaBasicType[ai][0] == 1000 || pkalc.pkaBasicType[ai][0] == 2000) {

            if (setStericHidrance(ai)) {
                pType[cIdx][z] = actChargeState + "AMINE in strained ring";
                z++;
            }

            // Index 3 of pkaBasicType equal to 2, a ring membership, and a nonzero
            // pkalc.getSpecNonARingIncrement are all needed.
            if (pkalc.pkaBasicType[ai][3] == 2 && pkalc.isInRing[ai]) {
                if (pkalc.getSpecNonARingIncrement(ai) != 0) {
                    pType[cIdx][z] = actChargeState + "AMINE in pyrrolidine ring";
                    z++;
                }
            }
        }

        // At most one "AROMATIC GROUP" entry is added, at the shortest flagged distance. For
        // example, rings flagged at D3 and at D4 give only ",D3".
        if (minArADist2) {
            pType[cIdx][z] = actChargeState + "AROMATIC GROUP,D2";
            z++;
        } else if (minArADist3) {
            pType[cIdx][z] = actChargeState + "AROMATIC GROUP,D3";
            z++;
        } else if (minArADist4) {
            pType[cIdx][z] = actChargeState + "AROMATIC GROUP,D4";
            z++;
        }

        // A center with no descriptor at all gets "CONSTANT", so every row has at least one entry
        // before "END".
        if (z == 0) {
            pType[cIdx][z] = "CONSTANT";
            z++;
        }
        // "END" is not counted in pTypeCount.
        pType[cIdx][z] = "END";
        pTypeCount[cIdx] = z;

    }

    /**
     * Accepts a non-aromatic alkyl carbon unless one of its neighbours at distance 2 from the
     * center has a nonzero class not higher than its own. Example: class 1 with a class 1
     * neighbour gives false; class 1 with a class 2 neighbour gives true.
     */
    private boolean isAllowedAlkylGroup(int ai) {
        int type3 = alkylC[ai];
        if (!(alkylC[ai] == 0 || pkalc.isArA(ai))) {
            for (int i = 0; i < pkalc.cHtab[ai].length; i++) {
                int nb = pkalc.cHtab[ai][i];
                // Entries at or above atomCount in cHtab are hydrogens, as setAlkylCarbon counts
                // them. They have no distance or class.
                if (nb < atomCount) {
                    int d2 = pkalc.dist[nb];
                    if (d2 == 2) {
                        int type2 = alkylC[nb];
                        if (!(type2 == 0) && type3 >= type2) {
                            return false;
                        }
                    }
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Example: the CH2 of an ethanol fragment has 1 carbon, 2 hydrogen entries and 1 oxygen, so 1
     * + 2 = 3 gives class 2. A CH3 bonded to carbon gives 1 + 3 = 4, which is class 1.
     */
    private void setAlkylCarbon() {

        for (int i = 0; i < atomCount; i++) {
            int pc = pkalc.atomArray[i].getAtno();
            int impH = 0;
            int carbon = 0;
            int hetero = 0;
            //only sp3 carbons are examined
            if (pc == 6 && pkalc.hconj[i] != 1 && pkalc.cHtab[i].length == 4) {
                // Only carbons with exactly four cHtab entries and hconj other than 1 are counted.
                // For any other atom both counts stay 0, so alkylC stays 0.
                for (int j = 0; j < pkalc.cHtab[i].length; j++) {
                    int nb = pkalc.cHtab[i][j];
                    if (nb < atomCount) {
                        pc = pkalc.atomArray[nb].getAtno();
                        if (pc == 6) {
                            carbon++;
                        }
                    } else {
                        impH++;
                    }
                }
            }
            // Any sum other than 3 or 4 leaves alkylC at 0.
            if (impH + carbon == 4) {
                alkylC[i] = 1;
            } else if (impH + carbon == 3) {
                alkylC[i] = 2;
            }
        }
    }

    /**
     * True as soon as one neighbour is aromatic and not carbon. Hydrogen entries are skipped.
     */
    private boolean isHeteroAraNbExist(int ha) {
        for (int i = 0; i < pkalc.cHtab[ha].length; i++) {
            int nb = pkalc.cHtab[ha][i];
            if (nb < atomCount && pkalc.isArA(nb) && pkalc.atomArray[nb].getAtno() != 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when centGCorr is above 1, so hyperconjugation is counted only for rings reached
     * through a group atom at distance 0 or 1.
     */
    private boolean isHyperConjAllowed() {
        if (centGCorr > 1) {
            return false;
        }
        return true;
    }

    /**
     * Uses the atom's largest aromatic ring. It is true when that ring holds a charged atom or any
     * atom other than carbon, and false when the atom has no such ring.
     */
    private boolean isHeteroOrChargedRing(int carbon) {
        int rIndx = lAraRingIndx[carbon];
        if (rIndx == -1) {
            return false;
        }
        if (isChargedRing(carbon)) {
            return true;
        }
        for (int i = 0; i < pkalc.aAtoms[rIndx].length; i++) {
            int ri = pkalc.aAtoms[rIndx][i];
            if (pkalc.atomArray[ri].getAtno() != 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any cHtab entry is a hydrogen index, that is, at least atomCount.
     */
    private boolean isProtonated(int ai) {
        for (int i = 0; i < pkalc.cHtab[ai].length; i++) {
            int nb = pkalc.cHtab[ai][i];
            if (nb >= atomCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * When Sres or Lres is set it returns true without scanning. Otherwise it is true only if a is
     * in a ring already recorded in v. The scan relies on the -1 terminator.
     */
    private boolean isResAra(int[] v, int a) {
        if (!Sres && !Lres) {
            for (int k = 0; v[k] != -1; k++) {
                if (pkalc.isTheSameAraRing(v[k], a)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * d = 2 always gives "ortho" and d = 5 gives "para". For 3 and 4 the answer depends on araCent
     * and araSub: with both false, 3 and 4 give "ortho" and "meta"; otherwise they give "meta" and
     * "para". Any other d gives "R<d>".
     */
    private String getOMPPrefix(int d) {
        String x = "";
        if (d == 2) {
            x = "ortho";
        } else if (d == 3) {
            x = !araCent && !araSub ? "ortho" : "meta";
        } else if (d == 4) {
            x = !araCent && !araSub ? "meta" : "para";
        } else if (d == 5) {
            x = "para";
        } else {
            x = "R" + String.valueOf(d);
        }
        return x;
    }

    /**
     * Looks through each aromatic ring pair of the center for a bond from the substituent, or from
     * any atom of its group, to an atom of that ring. A match on the largest ring sets Lres and
     * returns. A match on the smallest ring returns at once only when it is also the largest ring;
     * otherwise the search goes on and Sres stays true unless a later largest-ring match replaces
     * it.
     */
    private boolean isParentRingExist(int c, int s) {
        Sres = false;
        Lres = false;
        araSub = false;
        // Neutral aromatic carbons in the center's own largest ring stop here, and Sres, Lres and
        // araSub stay false for them.
        boolean rs = isRightSubstituent(c, s);
        if (!rs) {
            return false;
        }
        int gInd = pkalc.pg.groupIndex[s];
        centGCorr = 0;
        subLi = -1;
        // A center without aromatic neighbours leaves centGCorr at 0, so no ring relation is
        // possible.
        if (centSaraIdx != null) {
            for (int i = 0; i < centSaraIdx.length; i++) {
                int Si = centSaraIdx[i];
                int Li = centLaraIdx[i];
                // Group atoms are checked through all their neighbours. An atom outside any group
                // is checked through its own neighbours only.
                if (gInd != -1) {
                    for (int j = 0; j < pkalc.pg.groups[gInd].length; j++) {
                        int a = pkalc.pg.groups[gInd][j];
                        for (int k = 0; k < pkalc.cHtab[a].length; k++) {
                            int nb = pkalc.cHtab[a][k];
                            if (pkalc.isArA(nb)) {
                                if (pkalc.isTheSameAraRing(Si, nb)) {
                                    Sres = true;
                                    centGCorr = centGroupDist[i];
                                    // araSub and subLi are set only on the returning paths. A
                                    // small-ring match that keeps searching leaves them at their
                                    // reset values.
                                    if (Li == Si) {
                                        araSub = isCommonAraRing(Si, s);
                                        if (pkalc.isArA(a)) {
                                            subLi = lAraRingIndx[a];
                                        }
                                        return true;
                                    }
                                } else if (Li != Si && pkalc.isTheSameAraRing(Li, nb)) {
                                    // Setting Sres to false here clears any earlier small-ring
                                    // match, which keeps the two flags exclusive.
                                    Lres = true;
                                    Sres = false;
                                    centGCorr = centGroupDist[i];
                                    araSub = isCommonAraRing(Li, s);
                                    if (pkalc.isArA(a)) {
                                        subLi = lAraRingIndx[a];
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                } else if (gInd == -1) {
                    for (int j = 0; j < pkalc.cHtab[s].length; j++) {
                        int nb = pkalc.cHtab[s][j];
                        if (pkalc.isArA(nb)) {
                            if (pkalc.isTheSameAraRing(Si, nb)) {
                                Sres = true;
                                centGCorr = centGroupDist[i];
                                if (Li == Si) {
                                    araSub = isCommonAraRing(Si, s);
                                    if (pkalc.isArA(s)) {
                                        subLi = lAraRingIndx[s];
                                    }
                                    return true;
                                }
                            } else if (Li != Si && pkalc.isTheSameAraRing(Li, nb)) {
                                Lres = true;
                                Sres = false;
                                centGCorr = centGroupDist[i];
                                araSub = isCommonAraRing(Li, s);
                                if (pkalc.isArA(s)) {
                                    subLi = lAraRingIndx[s];
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Non-aromatic atoms always pass. Aromatic atoms pass when they are charged, are not carbon,
     * or lie outside every largest ring of the center's aromatic neighbours.
     */
    private boolean isRightSubstituent(int c, int s) {
        if (pkalc.isArA(s)) {
            // This call sets theSameRing, which setFGroupParameters reads later in the same
            // iteration.
            istheSameCentSubLrindx(c, s);
            int protonCount = pkalc.atomArray[s].getAtno();
            int chg = pkalc.atomArray[s].getCharge();
            if (chg != 0) {
                return true;
            }
            if (protonCount != 6) {
                return true;
            }
            if (!theSameRing) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * True when the substituent's largest ring index equals the largest ring index stored for any
     * of the center's aromatic neighbours.
     */
    private boolean istheSameCentSubLrindx(int c, int s) {
        int sLi = lAraRingIndx[s];
        theSameRing = false;
        if (centSaraIdx != null) {
            for (int i = 0; i < centSaraIdx.length; i++) {
                int cLi = centLaraIdx[i];
                if (sLi == cLi) {
                    theSameRing = true;
                }
            }
        }
        return theSameRing;
    }

    /**
     * Checks every atom of the atom's largest aromatic ring for a nonzero charge. It is false when
     * the atom has no such ring.
     */
    private boolean isChargedRing(int ai) {
        int ri = lAraRingIndx[ai];
        if (ri != -1) {
            for (int i = 0; i < pkalc.aAtoms[ri].length; i++) {
                int ra = pkalc.aAtoms[ri][i];
                int chg = pkalc.atomArray[ra].getCharge();
                if (chg != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides whether the amine center sits in a strained or crowded ring system. It runs after
     * the main loop, so pkalc.sphere and pkalc.dist still hold distances from the same center.
     * When nonAring.length is exactly 18, neither branch runs and the result is false.
     */
    private boolean setStericHidrance(int atom) {
        int rInd = pkalc.getNonARingIndex(atom);
        int rc = 0;
        int size = 0;
        // Requires a ring index for the atom and fewer than 18 non-aromatic rings in total.
        if (rInd != -1 && pkalc.nonAring.length < 18) {
            if (pkalc.nonAring.length > 3) {
                for (int j = 0; j < pkalc.nonAring[rInd].length; j++) {
                    int rAtom = pkalc.nonAring[rInd][j];
                    rc += pkalc.getAllNonAringIndex(rAtom);
                }
            }
            // rc sums pkalc.getAllNonAringIndex over the atoms of the center's ring, and is summed
            // only when there are more than 3 rings. A sum above 16 counts as strain.
            if (rc > 16) {
                return true;
            }
            // In the second test, a largest ring of more than 10 atoms with a pkalc.getACount of
            // at least 8 also counts as strain.
            rInd = pkalc.getLargestRingIndex(atom);
            if (pkalc.nonAring[rInd].length > 10) {
                rc = pkalc.getACount(rInd);
                if (rc >= 8) {
                    return true;
                }
            }
        } else if (pkalc.nonAring.length > 18) {
            // Looks for atoms at distance 3 that close a ring back toward the center through two
            // or three neighbours at distance 2.
            int ringCounter = 0;
            boolean ringCond = false;
            int[] keyAtoms = new int[10];
            for (int i = 0; i < pkalc.sphereSize; i++) {
                int a = pkalc.sphere[i];
                if (pkalc.dist[a] == 3) {
                    int k = 0;
                    for (int j = 0; j < pkalc.cHtab[a].length; j++) {
                        int nb = pkalc.cHtab[a][j];
                        // k counts neighbours at distance 2. For the first closing atom they are
                        // stored in keyAtoms from slot 1 on, and the atom itself goes in slot 0.
                        if (nb < pkalc.MOLATOMS && pkalc.dist[nb] == 2) {
                            k++;
                            if (ringCounter == 0) {
                                keyAtoms[k] = nb;
                            }
                        }
                    }
                    // Exactly two such neighbours counts as one ring closure.
                    if (k == 2) {
                        if (ringCounter == 0) {
                            keyAtoms[0] = a;
                        }
                        ringCounter++;
                    }
                    // Three such neighbours force ringCounter to 2, which makes the result true.
                    if (k == 3) {
                        ringCounter = 2;
                    }
                }
            }
            // With one closure, pkalc.isRingHidrance decides using the other atoms at distance 3
            // and the key atoms.
            if (ringCounter == 1) {
                for (int i = 0; i < pkalc.sphereSize; i++) {
                    int a = pkalc.sphere[i];
                    if (pkalc.dist[a] == 3 && a != keyAtoms[0] && pkalc.isRingHidrance(a, keyAtoms)) {
                        return true;
                    }
                }
            } else if (ringCounter != 0) {
                // Two or more closures count as hindrance.
                return true;
            }
        }
        return false;
    }

    /**
     * An aromatic center that pkalc.isCrossArA rejects gets its own ring pair with group distance
     * 0. Any other center gets one entry per bond from its group atoms, or from itself when it has
     * no group, to an aromatic atom, tagged with the distance of the bonded group atom.
     */
    private void setCenterNbAraRing(int ai) {
        int gInd = pkalc.pg.groupIndex[ai];
        centSaraIdx = null;
        centLaraIdx = null;
        centGroupDist = null;
        if (pkalc.isArA(ai) && !pkalc.isCrossArA(ai)) {
            centSaraIdx = new int[1];
            centLaraIdx = new int[1];
            centGroupDist = new int[1];
            centSaraIdx[0] = sAraRingIndx[ai];
            centLaraIdx[0] = lAraRingIndx[ai];
            centGroupDist[0] = 0;
            return;
        }
        int j = 0;
        int size = 0;
        // The temporary arrays are sized by the total neighbour count, an upper bound on the
        // matches. Only the first j entries are copied out.
        if (gInd != -1) {
            for (int i = 0; i < pkalc.pg.groups[gInd].length; i++) {
                int a = pkalc.pg.groups[gInd][i];
                size += pkalc.cHtab[a].length;
            }
        } else {
            size = pkalc.cHtab[ai].length;
        }
        int[] r = new int[size];
        int[] rr = new int[size];
        int[] d = new int[size];
        if (gInd != -1) {
            for (int i = 0; i < pkalc.pg.groups[gInd].length; i++) {
                int a = pkalc.pg.groups[gInd][i];
                int dist = pkalc.dist[a];
                for (int k = 0; k < pkalc.cHtab[a].length; k++) {
                    int nb = pkalc.cHtab[a][k];
                    // The same ring can appear more than once if several group atoms touch it.
                    // isParentRingExist handles each entry in turn.
                    if (pkalc.isArA(nb)) {
                        r[j] = sAraRingIndx[nb];
                        rr[j] = lAraRingIndx[nb];
                        d[j] = dist;
                        j++;
                    }
                }
            }
        } else if (gInd == -1) {
            for (int i = 0; i < size; i++) {
                int nb = pkalc.cHtab[ai][i];
                int dist = pkalc.dist[ai];
                if (pkalc.isArA(nb)) {
                    r[j] = sAraRingIndx[nb];
                    rr[j] = lAraRingIndx[nb];
                    d[j] = dist;
                    j++;
                }
            }
        }
        // When j is 0 the three arrays stay null, which isParentRingExist and
        // istheSameCentSubLrindx both check for.
        if (j != 0) {
            centSaraIdx = new int[j];
            centLaraIdx = new int[j];
            centGroupDist = new int[j];
            for (int i = 0; i < j; i++) {
                centSaraIdx[i] = r[i];
                centLaraIdx[i] = rr[i];
                centGroupDist[i] = d[i];
            }
        }
    }

    // returns the distance of the group atom closest to the center and sets gAtom and actChargeState
    private int getTheClosestGroupDist(int ai) {
        // The atom's group index must not be -1, because the group's member list is indexed with
        // it. Example: group atoms at distances 4, 3 and 0 give 3, and gAtom becomes the atom at
        // distance 3.
        int gInd = pkalc.pg.groupIndex[ai];
        int d0 = 100;
        gAtom = ai;
        actChargeState = "";
        for (int i = 0; i < pkalc.pg.groups[gInd].length; i++) {
            int a = pkalc.pg.groups[gInd][i];
            int dist = pkalc.dist[a];
            // Atoms at distance 0 are skipped. If no other atom exists, 100 is returned and gAtom
            // stays as ai.
            if (dist < d0 && dist != 0) {
                d0 = dist;
                gAtom = a;
            }
            // Codes 1000 and 900 set a negative or positive prefix. If several atoms carry codes,
            // the last one in the group order wins.
            if (pkalc.pg.chargeState[a] == 1000) {
                actChargeState = "CHARGE-,";
            } else if (pkalc.pg.chargeState[a] == 900) {
                actChargeState = "CHARGE+,";
            }
        }
        return d0;
    }

    /**
     * Returns the symbol of a neighbour that has exactly one connection and is joined to ai by a
     * bond whose type is above 1. It falls back to "O" when there is none.
     */
    private String getKetoSymbol(int ai) {
        for (int i = 0; i < pkalc.cHtab[ai].length; i++) {
            int nb = pkalc.cHtab[ai][i];
            // Indices of MOLATOMS or more are skipped before cHtab[nb] and bHtab are read.
            if (nb < pkalc.MOLATOMS && pkalc.cHtab[nb].length == 1 && isDBbonded(ai, nb)) {
                return pkalc.getSymbol(nb);
            }
        }
        return "O";
    }

    private boolean isDBbonded(int a1, int a2) {
        // bHtab maps an atom pair to a bond index in pkalc.mol, and any bond type above 1 counts
        // as double.
        MolBond mb = pkalc.mol.getBond(pkalc.bHtab[a1][a2]);
        if (mb.getType() > 1) {
            return true;
        }
        return false;
    }

    /**
     * True for non-aromatic atoms with exactly three cHtab entries. It is reached only after
     * pkalc.isPyrroleLike has failed.
     */
    private boolean isSemiAraPyrrole(int ai) {
        if (pkalc.isArA(ai)) {
            return false;
        }
        if (pkalc.cHtab[ai].length == 3) {
            return true;
        }
        return false;
    }

    // breadth-first walk over delocalisable atoms starting from acc
    public void calcDelocPath(int acc, int resA, int resB) {
        // restrict is never set to true, so jump stays false and resA and resB do not affect the
        // walk. di and diAtom are reallocated on every call.
        boolean restrict = false;
        int actAtom = acc;
        diSphereSize = 0;
        di = new int[atomCount][3];
        diAtom = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            diAtom[i] = -1;
        }
        int distance = 1;
        boolean sChange = true;
        boolean jump = false;
        int i = 0;
        // Bounds the loop, so it also ends if the queue never empties.
        int y = atomCount + 1;
        while (distance < y & sChange) {
            sChange = false;
            int length = pkalc.cHtab[actAtom].length;
            for (int j = 0; j < length; j++) {
                int pa = pkalc.cHtab[actAtom][j];
                if (restrict) {
                    jump = false;
                    if (actAtom == resB && pa == resA) {
                        jump = true;
                    }
                }
                // An atom is added only if it is a real atom, not yet reached, not the start atom,
                // and has delocAble equal to 1. Example: start atom S bonded to p1, and p1 bonded
                // to p2; p1 gets distance 1 with parent S, then p2 gets distance 2 with parent p1.
                if (pa < atomCount && !jump && di[pa][0] != 1 && pa != acc && pkalc.delocAble[pa] == 1) {
                    di[pa][0] = 1;
                    di[pa][1] = distance;
                    di[pa][2] = actAtom;
                    diAtom[diSphereSize] = pa;
                    diSphereSize++;
                }
            }
            // diAtom works as the queue. The next atom to expand is taken at index i, and its
            // neighbours get its distance plus one.
            if (diAtom[i] != -1) {
                actAtom = diAtom[i];
                distance = di[actAtom][1] + 1;
                sChange = true;
            } else {
                sChange = false;
            }
            i++;
            // Also stops after atomCount expansions, since no more atoms can be queued than exist.
            if (i == atomCount) {
                sChange = false;
            }
        }
        // The start atom is marked with distance 0 only when at least one atom was reached, so an
        // isolated start leaves di all zero.
        if (diSphereSize != 0) {
            di[acc][0] = 1;
            di[acc][1] = 0;
        }
    }

    /**
     * True when ai is among the atoms reached by the last calcDelocPath call.
     */
    private boolean isContiniousIsland(int ai) {
        boolean find = false;
        for (int m = 0; m < diSphereSize && !find; m++) {
            if (diAtom[m] == ai) {
                find = true;
            }
        }
        if (!find) {
            return false;
        }
        return true;
    }

    /**
     * For each atom at step 1, follows the di parent links forward by scanning for atoms whose
     * recorded parent is the current atom, appending each to path after the acceptor, and stops
     * once the donor is reached. path and endAtom are local, so the result stays inside this
     * method.
     */
    private void setResPath(int donor, int acceptor) {
        int aDest = donor;
        int[] endAtom = new int[atomCount];
        int[] path = new int[atomCount];
        path[0] = acceptor;
        int pLe = 0;
        boolean find = false;
        for (int i = 0; i < diSphereSize && !find; i++) {
            int aStart = diAtom[i];
            if (di[aStart][1] == 1) {
                int j = 0;
                pLe = 1;
                path[pLe] = aStart;
                while (j < diSphereSize && !find) {
                    int a = aStart;
                    pLe = 2;
                    // endAtom[b] equal to -1 marks atoms where an earlier pass ended, so later
                    // scans skip them.
                    for (int k = 0; k < diSphereSize && !find; k++) {
                        int b = diAtom[k];
                        if (b != a && endAtom[b] != -1) {
                            int root = di[b][2];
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
                    j++;
                    endAtom[a] = -1;
                }
            }
        }
    }

    /**
     * Tests the lowest bit. For example, 7 and -3 both give 1 and return true, and 0 returns
     * false.
     */
    protected boolean isOddNumber(int d) {
        int y = d & 1;
        if (y == 1) {
            return true;
        }
        return false;
    }
}
