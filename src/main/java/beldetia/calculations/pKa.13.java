package beldetia.calculations;

public class pKa extends Charge {

    private int atomCount;
    /**
     * setAtomSphere fills this breadth-first with sphereSize entries followed by -1. The
     * correction helpers read it together with dist.
     */
    protected int [] sphere;

    protected int [][] pkaAcidType = null;
    protected int [][] pkaBasicType = null;
    protected int [] pkaActiveAtoms = null;

    protected double [] mpk0 = null;

    protected int []    hbtAIndex = null;

    protected int pkaAtomCount;
    protected int [][] HBT = null;

    protected int [] dist = null;

    boolean phosphine;

    protected int sphereSize;
    /**
     * setHBondTable only increments these counts and never resets them, so repeated calls keep
     * adding.
     */
    private int aliAminCount;
    private int aliCarboxylCount;

    public double setAtomSphere(int atom, int shellCount, double dFact) {

        int MAXSPHERE = shellCount;

        int distance, hCount;
        boolean sChange;
        int [] sAtom;

        int actAtom = atom;

        // This overwrites the shared sphere, sphereSize and atomCount, which later helpers read.
        sphereSize = 0;
        hCount = 0;
        sAtom = new int[MOLATOMS];

        sphere = new int[MOLATOMS];
        for (int i = 0; i < MOLATOMS; i++)
            sphere[i] = -1;
        distance = 1;
        sChange = true;

        double hInc, sum1, sum2, apol;
        hInc = sum1 = sum2 = apol = 0.0;

        double [] res = {0.0, 0.0, 0.0};

        // breadth-first walk over the neighbour shells up to MAXSPHERE
        int i =0;
        while (distance < MAXSPHERE+1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                int length = cHtab[actAtom].length;
                for (int j = 0; j < length; j++) {
                    int sphereAtom = cHtab[actAtom][j];
                    if (sphereAtom < MOLATOMS) {
                        // An sAtom value of 0 means the atom has not been reached yet. The start
                        // atom is excluded explicitly because its own entry stays 0, and a ring
                        // would otherwise add it back.
                        if ((sAtom[sphereAtom] == 0) & (sphereAtom != atom)) {
                            sAtom[sphereAtom] = distance;
                            sphere[sphereSize] = sphereAtom;
                            sphereSize++;
                        }
                    } else {
                        // Neighbour indices at or above MOLATOMS are hydrogens; they are counted
                        // but never walked. Each adds 0.314*dFact^(distance-1); with dFact 0.5, a
                        // hydrogen in the second shell adds 0.157.
                        hCount++;
                        hInc += 0.314*Math.pow(dFact,distance-1);
                    }
                }
            }
            // A -1 here means every discovered atom has already been expanded.
            if (sphere[i] != -1) {
                actAtom = sphere[i];
                // Atoms are expanded in discovery order, so shells come out breadth-first and each
                // new shell is one deeper than the atom being expanded. Once an atom at MAXSPHERE
                // is expanded, distance becomes MAXSPHERE+1 and the loop ends, so recorded
                // distances stay within 1..MAXSPHERE.
                distance = sAtom[actAtom] + 1;
                sChange = true;
            } else sChange = false;
            i++;
            // sphere holds MOLATOMS slots, so i stops there and cannot index past the buffer.
            if (i == MOLATOMS) sChange = false;
        }

        atomCount = 0;

        for (i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            distance = sAtom[a];
            res = getAtomPol_pKa(a);
            // Heavy atoms are damped the same way; with dFact 0.5, an atom at distance 3 weights
            // res[0] by 0.25. res[1] enters undamped.
            sum1 += Math.pow(dFact, distance - 1) * res[0];
            atomCount++;
            sum2 += res[1];
        }

        sum2 += hCount;
        sum1 = Math.pow((sum1 + hInc), 2);
        // apol = 4*(weighted sum + hInc)^2 / (sum of res[1] + hCount). An atom with no heavy
        // neighbours and no hydrogens gives 0/0, which is NaN in double arithmetic.
        apol = 4 * sum1 / sum2;

        return apol;
    }

    private double getAliphaticPolInc(int atom, int shellCount, double dFact) {

        int MAXSPHERE = shellCount;

        int distance, hCount, s;
        int j;
        boolean sChange;
        int [] sAtom;
        int a;

        int actAtom = atom;

        s = 0;
        hCount = 0;
        sAtom = new int[MOLATOMS];

        int [] c = new int[MOLATOMS];
        for (int i = 0; i < MOLATOMS; i++)
            c[i] = -1;
        distance = 1;
        sChange = true;

        double hInc, sum1, sum2, apol;
        hInc = sum1 = sum2 = apol = 0.0;

        double [] res = {0.0, 0.0, 0.0};

        // same shell walk as setAtomSphere, skipping aromatic atoms
        int i =0;
        while (distance < MAXSPHERE+1 & sChange) {
            sChange = false;
            if (actAtom != -1) {
                int length = cHtab[actAtom].length;
                for (j = 0; j < length; j++) {
                    int sphereAtom = cHtab[actAtom][j];
                    if (sphereAtom < MOLATOMS) {
                        // Aromatic atoms are never recorded, so the walk does not pass through
                        // them. Hydrogens on the atoms it does expand are still counted. The local
                        // buffer leaves sphere and sphereSize alone, but atomCount is overwritten.
                        if ((sAtom[sphereAtom] == 0) & (sphereAtom != atom) && (!isArA(sphereAtom))) {
                            sAtom[sphereAtom] = distance;
                            c[s] = sphereAtom;
                            s++;
                        }
                    } else {
                        hCount++;
                        hInc += 0.314*Math.pow(dFact, distance-1);
                    }
                }
            }
            if (c[i] != -1) {
                actAtom = c[i];
                distance = sAtom[actAtom] + 1;
                sChange = true;
            } else sChange = false;
            i++;
            if (i == MOLATOMS) sChange = false;
        }

        atomCount = 0;

        for (i = 0; i < s; i++) {
            a = c[i];
            distance = sAtom[a];
            res = getAtomPol_pKa(a);
            sum1 += Math.pow(dFact, distance - 1) * res[0];
            atomCount++;
            sum2 += res[1];
        }

        sum2 += hCount;
        sum1 = Math.pow((sum1 + hInc), 2);
        apol = 4 * sum1 / sum2;

        return apol;
    }

    public void setHBondTable() {

        int chg;

        boolean start = true;

        // Every branch only adds into cyanoInc, and some also write HBT, so running this twice
        // doubles each correction. The else-if chain means an atom with pkaAcidType[atom][5] equal
        // to 1 never reaches the basic-type branches. Corrections apply only to neutral atoms,
        // except setAminHCount and the carboxy 500 case.
        for(int i = 0; i< pkaAtomCount; i++) {

            int atom = pkaActiveAtoms[i];
            int acidType1 = pkaAcidType[atom][0];

            if (pkaAcidType[atom][5] == 1) {
                if ((acidType1 == 0) || (acidType1 == 1)) {
                    chg = atomArray[atom].getCharge();

                    if (chg == 0) {
                        int abAtom = (acidType1 == 0 ? pkaAcidType[atom][1] : pkaAcidType[atom][2]);

                        sethBond1(atom, abAtom, acidType1);

                        if (acidType1 == 0) {
                            setSimplePhenol(abAtom, atom);
                            setEsterHbond(atom, abAtom);

                            setArOHDelocalization(atom);
                            setParaMetaCorr(atom, abAtom);
                            setArOHBond(atom, abAtom);
                            setOrthoCorr(atom, abAtom);

                            if (pkaAcidType[atom][7] != 10) setAzaOHBond(atom);
                        }
                        if (acidType1 == 1) {
                            setOrthoEffect(atom, abAtom);
                            setParaMeataEffect(atom, abAtom);
                        }
                    }
                } else if (acidType1 == 15) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) setCarboxylCN(atom);
                }

                if ((acidType1 == 8) || (acidType1 == 15)) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) {
                        // The helpers below read sphere, sphereSize and dist, so each distance
                        // call stays ahead of them, and its range bounds what they see.
                        getAtomDistances(atom, 10);
                        setAlphaAminInc(atom);
                        setHaloCorrection(atom);
                        setMalonCorrection(atom);
                        setabCOOH(atom);
                        aliCarboxylCount++;
                    }
                } else if (acidType1 == 10) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) {
                        // Here distances are measured from pkaAcidType[atom][3], not from the
                        // acidic atom itself.
                        getAtomDistances(pkaAcidType[atom][3], 4);
                        setEWDeffect(atom);
                    }
                } else if (acidType1 == 6) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) {
                        getAtomDistances(atom, 4);
                        setSO2Corr(atom);
                    }
                }
            } else if (pkaBasicType[atom][0] == 1000) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    getAtomDistances(atom, 10);
                    if (pkaBasicType[atom][3] == 3) setStericHidrance(atom);
                    if (isInRing[atom] && !isHeteroNbExist(atom)) setPyrrolidineInc(atom, pkaBasicType[atom][3]);
                    setAminCN(atom);

                    if (mpk0[atom] > 4.0) {
                        if (!isAlphaAmineAcid()) aliAminCount++;
                    }
                }
            } else if (pkaBasicType[atom][0] == 2000) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    // phosphine is true only for this setAminCN call and is reset afterwards, so
                    // every other setAminCN call sees it false.
                    phosphine = true;
                    getAtomDistances(atom, 10);
                    setAminCN(atom);
                    phosphine = false;
                }
            } else if (pkaBasicType[atom][0] == 200) {
                // This needs at least two entries in cHtab[atom], and the first two must both be
                // carbon.
                if ((getSymbol(cHtab[atom][0]).equals("C")) && (getSymbol(cHtab[atom][1]).equals("C"))) {
                    chg = atomArray[atom].getCharge();
                    if (chg == 0) {
                        getAtomDistances(atom, 3);
                        int ri = findSmallestAraRing(atom);
                        setAzaInc(atom, ri);
                    }
                }
            } else if ((pkaBasicType[atom][0] == 500) || (pkaBasicType[atom][0] == 600)) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    getAtomDistances(atom, 5);
                    if (pkaBasicType[atom][0] == 500) setHBond3(atom);
                    setHaloAndPyrazineInc(atom);
                    setDecreasedHyperConj(atom);
                    setCyanoCorrection(atom);
                }
            } else if (pkaBasicType[atom][0] == 1) {
                setAminHCount(atom);
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    for (int j = 0; j < cHtab[atom].length; j++) {
                        if (isArA(cHtab[atom][j])) {
                            int abAtom = cHtab[atom][j];
                            setAnilinOrthoEffect(atom, abAtom, start);
                            // start is set once for the whole loop, not per atom. Only the first
                            // aromatic neighbour of the first matching atom is passed true; every
                            // later call gets false.
                            start = false;
                            setAnilinParaEffect(atom, abAtom, pkaBasicType[atom][3]);
                        }
                    }
                }
            } else if (pkaAcidType[atom][5] == 2) {
                chg = atomArray[atom].getCharge();
                if (pg.carboxy[atom] == 500) {
                    if (!isArA(atom)) setCarboAmidHBond(atom);
                } else if ((pkaAcidType[atom][0] == 0) && (chg == 0)) {
                    getAtomDistances(atom, 3);
                    setAraNHAliCHAcidInc(atom);
                    setAraNHNO2Inc(atom);
                    setArANHInc(atom);
                } else if ((pkaAcidType[atom][0] == 17) && (chg == 0)) {
                    int a = getKetoRoot(atom);
                    getAtomDistances(a, 10);
                    setCONHHaloCorrection(atom);
                } else if ((pkaAcidType[atom][0] == 16) && (chg == 0)) {
                    getAtomDistances(atom, 10);
                    setCONHHaloCorrection(atom);
                }
            } else if (pkaBasicType[atom][0] == 3) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) {
                    int y = pkaBasicType[atom][1];
                    if ((y == 1) || (y == 2)) {
                        setCHAcidCorrection(atom);
                        if (y == 1) {
                            getAtomDistances(atom, 5);
                            setAminCN(atom);
                        }
                    } else if ((y == 120) || (y == 121) || (y == 122)) {
                        setOrthoAmidinInc(atom);
                        if (sAra[atom] == 1) {
                            getAtomDistances(atom, 4);
                            setCyanoCorrection(atom);
                        }
                    } else {
                        if (sAra[atom] == 1) {
                            getAtomDistances(atom, 4);
                            setCyanoCorrection(atom);
                        }
                    }
                    if (mpk0[atom] > 4.0) {
                        // isAlphaAmineAcid only looks for an atom at distance 2, so range 2 is
                        // enough here.
                        getAtomDistances(atom, 2);
                        if (!isAlphaAmineAcid()) aliAminCount++;
                    }
                }
            } else if (pkaBasicType[atom][0] == 5) {
                chg = atomArray[atom].getCharge();
                if (chg == 0) setHeteroAraCorr(atom);
            } else if (pkaAcidType[atom][5] == 4) {
                chg = atomArray[atom].getCharge();
                if ((pkaAcidType[atom][0] == 67) && (chg == 0)) {
                    getAtomDistances(atom, 5);
                    setCHAcidCorr(atom);
                }
            }
        }
    }

    private void setEWDeffect(int atom) {
        for (int i = 0; i < sphereSize; i++) {
            // Breaking out of the labelled block ends the current atom, so an atom matched at
            // distance 3 is not also tested at 4.
            range: {
                int a = sphere[i];
                if (dist[a] == 3) {
                    if (pg.carboxy[a] == 900) cyanoInc[atom] += 0.25;
                    else if ((pg.carboxy[a] == 3) || (pg.carboxy[a] == 1000)) cyanoInc[atom] += 0.25;
                    break range;
                }
                if (dist[a] ==4) {
                    if (pg.carboxy[a] == 900) cyanoInc[atom] += 0.15;
                    else if ((pg.carboxy[a] == 3) || (pg.carboxy[a] == 1000)) cyanoInc[atom] += -0.1;
                    break range;
                }
            }
        }
    }

    private boolean isHeteroNbExist(int atom) {
        for (int i = 0; i< cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            // Indices at or above MOLATOMS are skipped, so hydrogens never count as hetero
            // neighbours.
            if ((nb < MOLATOMS) && (!getSymbol(nb).equals("C"))) return true;
        }
        return false;
    }

    private void setPyrrolidineInc(int atom, int type) {
        int ri = getNonARingIndex(atom);
        if (ri != -1) {
            int size = nonAring[ri].length;
            // This applies only in a four- or five-membered non-aromatic ring; type values other
            // than 2 and 3 add nothing.
            if ((size == 5) || (size == 4)) {
                if (type == 2) cyanoInc[atom] += 1.23;
                else if (type == 3) cyanoInc[atom] += 0.6;
            }
        }
    }

    private void setHaloAndPyrazineInc(int atom) {
        int ri = findSmallestAraRing(atom);
        int rSize = aAtoms[ri].length;
        int nCount = 0;
        int h = 0;

        for (int i = 0; i < rSize; i++) if (getSymbol(aAtoms[ri][i]).equals("N")) nCount++;

        // This loop runs only for a six-membered ring holding one nitrogen. Each carboxy 1400
        // sphere atom whose first neighbour lies in that same aromatic ring adds -0.8.
        if ((nCount == 1) && (rSize == 6)) {
            for (int i = 0; i< sphereSize; i++) {
                int a = sphere[i];
                if (pg.carboxy[a] == 1400) {
                    int nb0 = cHtab[a][0];
                    if ((isArA(nb0)) && (isTheSameAraRing(ri, nb0))) {
                        cyanoInc[atom] += -0.8;
                        h++;
                    }
                }
            }
        }

        // The two-nitrogen test does not check ring size.
        if (nCount == 2) {
            boolean pyrazine = false;
            for (int i = 0; i <rSize; i++) {
                int ra = aAtoms[ri][i];
                if ((ra != atom) && (getSymbol(ra).equals("N"))) {
                    if (dist[ra] == 3) pyrazine = true;
                }
            }
            if (pyrazine) {
                int riL = getLargestAraRingIndex(atom);
                // The value is -2.4 when the largest aromatic ring holding the atom is
                // six-membered, otherwise -1.2.
                if (aAtoms[riL].length == 6) cyanoInc[atom] += -2.4;
                else cyanoInc[atom] += -1.2;
            }
        }
    }

    private void setCHAcidCorr(int cH) {
        double sum = 0.0;
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int d = dist[a];
            int chg = atomArray[a].getCharge();

            if ((pkaBasicType[a][0] != -1) && (chg == 0)) {
                if (mpk0[a] < 0) {
                    // Neutral basic atoms lower the value by mpk0/(d*5), or by mpk0/(d*10) when
                    // mpk0 is negative. For example, mpk0 9 at d 3 gives -0.6, and mpk0 -2 at d 2
                    // gives +0.1. A positively charged basic atom falls through to the next
                    // branch.
                    sum += -mpk0[a] / (d * 10);
                } else {
                    sum += -mpk0[a] / (d * 5);
                }
            } else if (atomArray[a].getCharge() > 0) {
                // Any positively charged atom adds -10/(4d), e.g. -1.25 at d 2. Negatively charged
                // atoms add nothing.
                sum += -10.0/(d * 4.0);
            }

        }
        cyanoInc[cH] += sum;
    }

    private void setHeteroAraCorr(int nitrogen) {
        // This sets its own distances with range 4 rather than relying on the caller.
        getAtomDistances(nitrogen, 4);
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int chg = atomArray[a].getCharge();
            if ((pkaBasicType[a][0] == 200) && (chg == 0)) {
                if (dist[a] == 4) cyanoInc[nitrogen] += 0.5;
                else if (dist[a] == 3) cyanoInc[nitrogen] += 1.0;
            }
        }
    }

    private void setSO2Corr(int oh) {
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if ((pg.carboxy[a] == 800) && (getSymbol(a).equals("S"))) {
                if (dist[a] == 4) cyanoInc[oh] += -1.3;
                else if (dist[a] == 3) cyanoInc[oh] += -2.0;
            }
        }
    }

    private void setArANHInc(int araNH) {
        for (int i = 0; i < cHtab[araNH].length; i++) {
            int nb = cHtab[araNH][i];
            if ((nb < MOLATOMS) && (isArA(nb))) {
                for (int j = 0; j < cHtab[nb].length; j++) {
                    int nnb = cHtab[nb][j];
                    if ((nnb < MOLATOMS) && (!isArA(nnb)) && (getSymbol(nnb).equals("O"))) {
                        int chg = atomArray[nnb].getCharge();
                        if ((pkaAcidType[nnb][0] == 0) && (chg == 0)) {
                            cyanoInc[araNH] += 2.2;
                            // The same 2.2 is shifted from the oxygen to the nitrogen, once per
                            // qualifying oxygen on each aromatic neighbour.
                            cyanoInc[nnb] += -2.2;
                        }
                    }
                }
            }
        }
    }

    private void setAraNHAliCHAcidInc(int nh) {
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if (getSymbol(a).equals("C")) {
                int chg = atomArray[a].getCharge();
                if ((pkaAcidType[a][0] >= 0) && (chg == 0) && (mpk0[a] != 0) && (mpk0[a] < 11)) {
                    if ((dist[a] == 3) || (dist[a] == 2)) cyanoInc[nh] += -1.0;
                    // The carbon is recorded even outside distances 2 and 3, and a later match
                    // overwrites an earlier one. hbtAIndex[nh] must be a valid HBT row.
                    HBT[hbtAIndex[nh]][19] = a;
                }
            }
        }
    }

    private void setAraNHNO2Inc(int nh) {
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if (getSymbol(a).equals("N")) {
                if (pg.carboxy[a] == 1820) {
                    if (dist[a] == 3) cyanoInc[nh] += -0.9;
                    else if (dist[a] == 2) cyanoInc[nh] += -0.9;
                } else if (pg.carboxy[a] == 1300) {
                    if (dist[a] == 3) cyanoInc[nh] += 1.5;
                } else if (isArA(a)) {
                    if (dist[a] == 2) {
                        int ind1 = findSmallestAraRing(a);
                        int ind2 = findSmallestAraRing(nh);
                        // An aromatic nitrogen two steps away counts only if its smallest aromatic
                        // ring differs from that of nh.
                        if (ind1 != ind2) {
                            // Only the last qualifying nitrogen stays recorded in column 10.
                            HBT[hbtAIndex[nh]][10] = a;
                            cyanoInc[nh] += 2.5;
                        }
                    }
                } else if (sAra[a] == 1) {
                    if (dist[a] == 2) {
                        HBT[hbtAIndex[nh]][10] = a;
                        cyanoInc[nh] += 3;
                    }
                } else {
                    if (dist[a] == 2) {
                        int chg = atomArray[a].getCharge();
                        if ((pkaBasicType[a][1] >= 901) && (pkaBasicType[a][1] <= 905) && (chg == 0)) {
                            cyanoInc[nh] += 2.2;
                        }
                    }
                }
            } else if (getSymbol(a).equals("S")) {
                if ((pg.carboxy[a] == 800) && (dist[a] == 3)) cyanoInc[nh] += 2.0;
            } else if (getSymbol(a).equals("C")) {
                if ((pg.carboxy[a] == 1) || (pg.carboxy[a] == 2)) {
                    if (dist[a] == 3) {
                        if (pg.groupType[a] == 18) cyanoInc[nh] += -2.5;
                        else if (pg.groupType[a] == 22) cyanoInc[nh] += -2.0;
                    }
                } else if (pg.carboxy[a] == 200) {
                    if (dist[a] == 3) {
                        if ((pg.groupType[a] == 11) || (pg.groupType[a] == 12)) {
                            cyanoInc[nh] += -2.5;
                        } else {
                            if (isAcidCONH2(a)) cyanoInc[nh] += -1;
                        }
                        if (sAra[a] == 1) cyanoInc[nh] += 0.7;
                    } else if ((sAra[a] == 1) && (dist[a] == 2)) cyanoInc[nh] += 0.7;
                }
            }
        }
    }

    private boolean isAcidCONH2(int ketoCarbon) {
        for (int i = 0; i < cHtab[ketoCarbon].length; i++) {
            int nb = cHtab[ketoCarbon][i];
            // Hydrogen indices are skipped here as well.
            if ((nb < MOLATOMS) && (pkaAcidType[nb][5] == 2)) return true;
        }
        return false;
    }

    private void setOrthoAmidinInc(int atom) {
        int alpha = pkaBasicType[atom][4];
        // Distances are measured from pkaBasicType[atom][4], and each matching atom adds 1.35
        // again.
        getAtomDistances(alpha, 2);
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if ((dist[a] == 2) && ((pg.carboxy[a] == 1000) || (pg.carboxy[a] == 1100)))
                cyanoInc[atom] += 1.35;
        }
    }

    protected boolean isAlphaAmineAcid() {
        // This reads sphere and dist as left by the most recent distance call, so callers set them
        // first.
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            if ((dist[a] == 2) && (pg.carboxy[a] == 300)) return true;
        }
        return false;
    }

    private void setArOHDelocalization(int oh) {
        getDelIsland(oh, 11);

        double sum = 0.0;
        int chg = 0;

        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];
            int y = dist[a];

            chg = atomArray[a].getCharge();
            // Distances 1 and 2, and anything above 11, have no case and add nothing. Only the
            // -0.5 nitrogen branch checks charge.
            switch (y) {
                case 3 :
                    if (isNitrogen(a)) {
                        if (pg.carboxy[a] == 1300) {
                            sum += -0.15;
                        } else if (pg.carboxy[a] == 1200) {
                            sum += 0.6;
                        }
                    }
                    break;
                case 4:
                case 6:
                case 8:
                case 10:
                    if ((getSymbol(a).equals("C")) && (pg.carboxy[a] == 400)) {
                        // This is linear in distance: about -0.5 at 4, -0.39 at 6 and -0.17 at 10.
                        sum += (0.05556*(double)dist[a] - 0.7222);
                    }
                    break;
                case 5:
                case 7:
                case 9:
                case 11:
                    if (isNitrogen(a)) {
                        if (pg.carboxy[a] == 1300) {
                           // This gives -1.0 at 5, -0.75 at 7, -0.5 at 9 and -0.25 at 11.
                           sum += 0.125 * (double) dist[a] - 1.625;
                        } else if (pg.carboxy[a] == 100) {
                            sum += 0.125 * (double) dist[a] - 1.625;
                        } else if ((chg == 0) && (pkaBasicType[a][0] == 1)
                                    && (pkaBasicType[a][1] == 901)) {
                            sum += -0.5;
                        }
                    } else if (getSymbol(a).equals("C")) {
                        if (pg.carboxy[a] == 400) {
                            // This gives -1.15 at 5 and -0.25 at 11.
                            sum += 0.15 * (double) dist[a] - 1.90;
                        } else if (pg.carboxy[a] == 1) {
                            sum += -0.4;
                        }
                    }
                    break;
            }
        }
        cyanoInc[oh] += sum;
    }

}
