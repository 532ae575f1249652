package beldetia.calculations;

public class pKa extends Charge {

    protected int sphere[];     //atoms reached along the vinyl path
    protected int[][] pkaBasicType = null; //basic centers' types, only required kinds of information
    /**
     * Rows are indexed by getNind; storeVinilPath fills up to 12 slots, isJustC reads the first 7,
     * and -1 marks an empty slot.
     */
    protected int[][] vinilPath = null;
    private int[][] nVinilInfo = null; //alkene information of N centers, indexed by getNind
    protected int[] dist = null;
    protected int sphereSize; //size of sphere[] array
    /**
     * Set by calcVinilPath when a skipped group has a nonzero getVinilBreakerInc.
     */
    private boolean vinilPathBreaked = false;
    int actAraNb;

    /**
     * Only subtypes 20 and 25 are examined. Returns 500 when a ring with info 100 or 200 is
     * reached through the alkene neighbours, -500 when the atom's own largest ring gives 100, and
     * 0 otherwise.
     */
    private int isSemiAromaticRingMember(int atom) {
        int basicSub = pkaBasicType[atom][1];
        int info = 0;

        if (basicSub == 20 || basicSub == 25) {

            int rInd, ri, Ri, Ni;

            if (!isInRing[atom]) {
                for (int i = 0; i < 6; i++) {

                    Ri = nVinilInfo[getNind(atom)][i];

                    if (Ri == -1) {
                        continue;
                    }

                    if (isInRing[Ri]) {

                        info = isSemiAromaticRing(getLargestRingIndex(Ri));

                        if (info == 100 || info == 200) {
                            return 500;
                        }
                    }
                }
            } else {

                rInd = getLargestRingIndex(atom);

                info = isSemiAromaticRing(rInd);

                if (info == 200) {
                    // Side effect: every call that reaches this line lowers cyanoInc again by 1.3.
                    cyanoInc[atom] += -1.3;
                    return 500;
                }

                if (info == 100) {
                    return -500;
                }

                // nVinilInfo rows have 6 slots, with -1 marking an empty one.
                for (int i = 0; i < 6; i++) {

                    Ri = nVinilInfo[getNind(atom)][i];

                    if (Ri == -1) {
                        continue;
                    }
                    for (int n = 0; n < cHtab[Ri].length; n++) {

                        Ni = cHtab[Ri][n];

                        // Only ring neighbours other than the atom itself count; those in the
                        // atom's own largest ring are skipped next.
                        if (Ni >= MOLATOMS || isInRing[Ni] == false || Ni == atom) continue;

                        ri = getLargestRingIndex(Ni);

                        if (ri == rInd)
                            continue;

                        info = isSemiAromaticRing(ri);

                        if (info == 100 || info == 200) {
                            return 500;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reads only the first two neighbours, so the atom needs at least two. Returns 2 when both
     * have two aromatic (type 4) bonds to other aromatic atoms, 1 when one does, and 0 otherwise.
     */
    private int isCrossArom(int atom) {

        int NA = cHtab[atom][0];
        int NB = cHtab[atom][1];
        int countA = 0;
        int countB = 0;

        // bond type 4: aromatic
        for (int i = 0; i < cHtab[NA].length; i++) {
            int nb = cHtab[NA][i];
            if (nb != atom && isArA(nb) &&
                    mol.getBond(bHtab[nb][NA]).getType() == 4) {
                countA++;
            }
        }
        for (int i = 0; i < cHtab[NB].length; i++) {
            int nb = cHtab[NB][i];

            if (nb != atom && isArA(nb) &&
                    mol.getBond(bHtab[nb][NB]).getType() == 4) {
                countB++;
            }
        }
        if (countA == 2 && countB == 2)
            return 2;

        else if (countA == 2 || countB == 2)
            return 1;
        else
            return 0;
    }

    /**
     * True when at least three ring neighbours share a nonAring ring with ai.
     */
    private boolean isCrossAliAtom(int ai) {
        int count = 0;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < MOLATOMS && isInRing[nb] && isAliRingBond(ai, nb)) {
                count++;
            }
        }
        if (count >= 3)
            return true;
        return false;
    }

    /**
     * Checks only that both atoms appear in the same nonAring ring, not that they are adjacent in
     * it.
     */
    private boolean isAliRingBond(int ai, int nb) {
        for (int i = 0; i < nonAring.length; i++) {
            int c = 0;
            for (int j = 0; j < nonAring[i].length; j++) {
                int ra = nonAring[i][j];
                if (ra == ai || ra == nb) c++;
            }
            if (c == 2)
                return true;
        }
        return false;
    }

    /**
     * True for two neighbours at any charge but -1, or three neighbours at charge +1.
     */
    private boolean isImin(int atom) {
        double charge = atomArray[atom].getCharge();

        if (cHtab[atom].length == 2 & charge != -1)
            return true;
        else if (cHtab[atom].length == 3 & charge == 1.0)
            return true;
        else
            return false;
    }

    /**
     * H is counted by neighbour symbol. Tests run in order, so a two-neighbour N with two H is
     * type 1, not 4, and a four-neighbour N with one H is 0. The type is also stored in column 3.
     */
    private int getAliphaticAminType(int atom) {
        int nb = cHtab[atom].length;
        int hCount = 0;
        int type = 0;

        for (int i = 0; i < nb; i++) {
            String Symb = getSymbol(cHtab[atom][i]);
            if (Symb.equals("H")) hCount++;
        }
        if (hCount >= 2)
            type = 1;
        else if (hCount == 1 & nb == 3)
            type = 2;
        else if (hCount == 0 & nb == 3)
            type = 3;
        else if (nb == 2)
            type = 4;

        pkaBasicType[atom][3] = type;

        return type;
    }

    /**
     * Copies at most 12 entries; slots past sphereSize keep their earlier content.
     */
    private void storeVinilPath(int atom) {
        int ind = getNind(atom);

        for (int j = 0, i = 0; i < sphereSize && j < 12; i++, j++) {
            int atomIdx = sphere[i];
            vinilPath[ind][j] = atomIdx;
        }
    }

    /**
     * Breadth-first walk that uses sphere[] as a queue and dist[] == 0 as the unvisited mark. From
     * the source, only neighbours across a double bond start the walk; after that every delocAble
     * neighbour is followed. Aromatic or carboxy atoms are never queued, and each such group (by
     * pg.groupIndex) is tested only once as a path breaker.
     */
    private void calcVinilPath(int atom, int maxDistance) {
        int actAtom = atom;             //actual atom

        sphereSize = 0;
        dist = new int[MOLATOMS];
        sphere = new int[MOLATOMS];

        for (int i = 0; i < MOLATOMS; i++) {
            sphere[i] = -1;
        }

        int distance = 1;         //actual distance from 'atom'
        boolean sChange = true;                //sphere changed
        boolean direction = false;                //vinil bond
        int i = 0;                              //sphere index use
        int bondOrder = 0;
        // maxDelocLength stays 0 when no atom is reached.
        maxDelocLength = 0;

        boolean[] usedGroupIndex = new boolean[MOLATOMS];
        for (int k = 0; k < MOLATOMS; k++) usedGroupIndex[k] = false;
        vinilPathBreaked = false;

        // Stops when the queue runs dry or the next distance would pass maxDistance.
        while (distance < maxDistance + 1 && sChange == true) {

            sChange = false;

            if (actAtom != -1) {

                int length = cHtab[actAtom].length; //neighbour to actual atom

                for (int j = 0; j < length; j++) {

                    int sphereAtom = 0;
                    sphereAtom = cHtab[actAtom][j];

                    if (sphereAtom >= MOLATOMS)
                        continue;

                    if (actAtom == atom) {
                        bondOrder = mol.getBond(bHtab[atom][sphereAtom]).getType();
                        if (bondOrder == 2)
                            direction = true;
                        else
                            direction = false;
                    }

                    if (direction & dist[sphereAtom] == 0 & sphereAtom != atom) {

                        if (delocAble[sphereAtom] == 1) {

                            if (!isArA(sphereAtom) && pg.carboxy[sphereAtom] == -1) {
                                dist[sphereAtom] = distance;

                                sphere[sphereSize] = sphereAtom;
                                sphereSize++;
                            } else if (pg.groupIndex[sphereAtom] != -1 && usedGroupIndex[pg.groupIndex[sphereAtom]] == false) {
                                usedGroupIndex[pg.groupIndex[sphereAtom]] = true;
                                if (getVinilBreakerInc(sphereAtom) != 0) {
                                    vinilPathBreaked = true;
                                }
                            }

                        }
                    }
                }//for j

            }

            // Once the queue head moves on, direction stays true, so bond order no longer limits
            // the walk.
            if (sphere[i] != -1) {
                actAtom = sphere[i];                                                            //new atom in sphere
                distance = dist[actAtom] + 1;                                                 //new distance
                sChange = true;
                direction = true;
            } else
                sChange = false;

            i++;
        }

        /* Delocalization detected. */
        if (sphereSize != 0) {
            dist[atom] = 0;                                                                //reset source atom
            // The source atom is counted, so three reached atoms give 4.
            maxDelocLength = sphereSize + 1;
        }
    }

    /**
     * Codes not listed give 0, which calcVinilPath treats as not breaking the path.
     */
    private double getVinilBreakerInc(int atom) {
        int carboxyType = pg.carboxy[atom];
        double sum = 0;

        switch (carboxyType) {
            case 1:
                sum = -2.5;
                break;
            case 2:
                sum = -1.5;
                break;
            case 100:
                sum = -2.2;
                break;
            case 200:
                sum = -2.5;
                break;
            case 300:
                sum = -1.0;
                break;
            case 400:
                sum = -2.5;
                break;
            case 500:
                sum = -2.2;
                break;
            case 600:
                sum = -2.0;
                break;
            case 700:
                sum = -2.0;
                break;
            case 800:
                sum = -2.0;
                break;
            case 1200:
                sum = -2.5;
                break;
            case 1300:
                sum = -2.5;
                break;
        }
        return sum;
    }

    /**
     * Slot 0 is exempt and -1 slots are ignored. Returns false when the atom has no getNind entry,
     * and true for an empty path.
     */
    private boolean isJustC(int atom) {
        int ind = getNind(atom);
        if (ind == -1) return false;

        for (int i = 0; i < 7; i++) {
            if (vinilPath[ind][i] != -1) {
                int protonCount = atomArray[vinilPath[ind][i]].getAtno();

                if (protonCount != 6 && i != 0) return false;
            }
        }
        return true;
    }

    /**
     * Only a largest ring with rInfo[2] == 1 can give indole (101) or pyrrole (0 or -1) types;
     * every other case ends as NOTDELOC. rInfo[3] is used as pNitrogen and kept in column 3.
     */
    private void getCarbonBasicType(int atom) {
        final int NOTDELOC = -2;

        int baseType = -1;
        int pNitrogen = -1;

        int[] rInfo = findLargestRing(atom);
        boolean indole = false;
        boolean pyrrole = false;

        if (rInfo[2] == 1) {

            pNitrogen = rInfo[3];
            pkaBasicType[atom][3] = pNitrogen;

            int nr = aAtoms.length;
            int nra = aAtoms[rInfo[0]].length;
            int valenceState = getValenceState(atom);

            // Indole is chosen when any 9-atom aromatic set shares an atom with the first five
            // atoms of this ring; otherwise the ring is treated as pyrrole.
            if (nra == 5 & valenceState != 12) {
                /* Purin or purin analog indole system.*/
                for (int rIndex = 0; rIndex < nr & !indole; rIndex++) {
                    nra = aAtoms[rIndex].length;
                    if (nra == 9) {
                        for (int j = 0; j < 9 & !indole; j++) {
                            for (int k = 0; k < 5 & !indole; k++) {
                                if (aAtoms[rIndex][j] == aAtoms[rInfo[0]][k]) {
                                    indole = true;
                                }
                            }
                        }
                    }
                }
                /* Pyrrol tautomer */
                if (indole == false) {
                    pyrrole = true;

                    int nbCount = cHtab[rInfo[3]].length;
                    int nb = -1;
                    int nb1 = cHtab[pNitrogen][0];
                    int nb2 = cHtab[pNitrogen][1];
                    int nb3 = -1;
                    if (nbCount == 3) {
                        nb3 = cHtab[pNitrogen][2];
                    }
                    // Only a neighbour of pNitrogen enters here; for any other atom in the pyrrole
                    // case, column 0 is left as it was.
                    if (atom == nb1 || atom == nb2 || atom == nb3) {
                        baseType = 0;

                        nb = cHtab[pNitrogen][0];
                        if (isRingAtom(aAtoms[rInfo[0]], nb))
                            nb1 = nb;
                        nb = cHtab[pNitrogen][1];
                        if (isRingAtom(aAtoms[rInfo[0]], nb))
                            nb2 = nb;
                        else
                            nb2 = cHtab[pNitrogen][2];

                        // Exactly one of nb1 and nb2 gets 0: the one with lower Qsum, or nb2 on a
                        // tie.
                        pkaBasicType[nb1][0] = Qsum[nb1] < Qsum[nb2] ? baseType : -1;
                        pkaBasicType[nb2][0] = pkaBasicType[nb1][0] == baseType ? -1 : baseType;
                    }
                }
                /* Indol tautomere */
                else if (indole) {
                    int nbCount = cHtab[rInfo[3]].length;
                    int nb1 = cHtab[pNitrogen][0];
                    int nb2 = cHtab[pNitrogen][1];
                    int nb3 = -1;
                    if (nbCount == 3) {
                        nb3 = cHtab[pNitrogen][2];
                    }
                    // Atoms not bonded to pNitrogen get 101; its neighbours get -1.
                    if (atom != nb1 & atom != nb2 & atom != nb3) {
                        baseType = 101;
                        pkaBasicType[atom][0] = baseType;
                    } else
                        pkaBasicType[atom][0] = -1;

                }
            }
        }

        if (!indole & !pyrrole) {
            pkaBasicType[atom][0] = NOTDELOC;
        }
    }

    private boolean isRingAtom(int[] ring, int atom) {
        for (int i = 0; i < ring.length; i++) {
            if (ring[i] == atom)
                return true;
        }
        return false;
    }

    /**
     * True when exactly two neighbour indices are at or above MOLATOMS.
     */
    private boolean isH2OType(int a) {
        int c = 0;
        for (int i = 0; i < cHtab[a].length; i++) {
            if (cHtab[a][i] >= MOLATOMS) {
                c++;
            }
        }
        if (c == 2)
            return true;

        return false;
    }

    /**
     * Columns 0 to 10 start as UNKNOWN. Order matters: carboxy codes 900, 1000 and 1100 return
     * first, and an aromatic N first neighbour takes precedence over the remaining codes.
     */
    private void getOxigenBasicType(int atom) {
        final int UNKNOWN = -1;
        final int NOTDELOC = -2;

        int aN = -1;
        int baseType;

        for (int i = 0; i < 11; i++) {
            pkaBasicType[atom][i] = UNKNOWN;
        }

        if (pg.carboxy[atom] == 900) {    //HCO-like
            // Reads the first two neighbours, so a 900 oxygen needs at least two.
            if (!isArA(cHtab[atom][0]) && !isArA(cHtab[atom][1])) {
                baseType = 2500;
                pkaBasicType[atom][0] = baseType;
                if (isH2OType(atom))
                    pkaBasicType[atom][1] = 100;
                return;
            } else {
                baseType = 2600;
                pkaBasicType[atom][0] = baseType;
                return;
            }
        }
        if (pg.carboxy[atom] == 1000) {   // Aldehydehidrate
            baseType = 2700;
            pkaBasicType[atom][0] = baseType;
            return;
        }
        if (pg.carboxy[atom] == 1100) {   // Ketohidrate
            baseType = 2800;
            pkaBasicType[atom][0] = baseType;
            return;
        }
        if (isArA(cHtab[atom][0]) && getSymbol(cHtab[atom][0]).equals("N")) { //aniline
            baseType = 2000;
            aN = cHtab[atom][0];

            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][3] = aN;
        } else if (pg.carboxy[atom] == 1200) {                /* N=N */
            baseType = 3000;
            aN = cHtab[atom][0];

            pkaBasicType[atom][3] = aN;
            for (int j = 0; j < cHtab[aN].length; j++) {
                if (isArA(cHtab[aN][j])) {
                    baseType = 4000;
                    if (aza[aN] != -1) {
                        pkaBasicType[atom][1] = 100;
                    }
                }
            }
            pkaBasicType[atom][0] = baseType;
        } else if (pg.carboxy[atom] == 2 && cHtab[atom].length == 1) {  /*OH */
            baseType = 2900;
            pkaBasicType[atom][0] = baseType;
            return;
        } else if (pg.carboxy[atom] == 100) {                 /*OH phenol*/
            baseType = 4100;
            pkaBasicType[atom][0] = baseType;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;

        } else if (pg.carboxy[atom] == 1300) {
            baseType = 4200;
            pkaBasicType[atom][0] = baseType;
            aN = cHtab[atom][0];
            pkaBasicType[atom][3] = aN;

            isAraNBexist(aN); //need to set actAraNb
            getLargestRing(actAraNb);
            pkaBasicType[atom][2] = ringIndex;
        } else if (pg.carboxy[atom] == 1) {                   /*Carbonic acid*/
            baseType = 4300;
            pkaBasicType[atom][0] = baseType;
            int alphaAtom;

            // With two neighbours, the one below MOLATOMS is taken as the alpha atom.
            if (cHtab[atom].length == 2) { //bicarbonate
                if (cHtab[atom][0] < MOLATOMS)
                    alphaAtom = cHtab[atom][0];
                else
                    alphaAtom = cHtab[atom][1];
            } else {
                alphaAtom = cHtab[atom][0];
            }
            pkaBasicType[atom][2] = alphaAtom;

            if (isBetaAra(alphaAtom))   // alpha is in aromatic ring
                pkaBasicType[atom][1] = 200;
            else if (isVinilTypeKeto(alphaAtom, atom))
                pkaBasicType[atom][1] = 300;

        } else if (pg.carboxy[atom] == 300) {                   /*Carboxylic acid*/
            baseType = 4400;
            int alphaAtom;

            if (cHtab[atom].length == 2 && pg.chargeState[atom] == 900) {      /*CO2^-*/
                if (cHtab[atom][0] < MOLATOMS)
                    alphaAtom = cHtab[atom][0];
                else
                    alphaAtom = cHtab[atom][1];
            } else if (cHtab[atom].length == 1 && pg.chargeState[atom] != 1000) {      /*CO2H*/
                alphaAtom = cHtab[atom][0];
            } else {
                // Any other neighbour count and charge state returns with column 0 still UNKNOWN,
                // not NOTDELOC.
                return;
            }

            pkaBasicType[atom][0] = baseType;
            pkaBasicType[atom][2] = alphaAtom;

            if (isBetaAra(alphaAtom))   /* alpha carbon is in aromatic ring*/
                pkaBasicType[atom][1] = 200;
        } else
            pkaBasicType[atom][0] = NOTDELOC;
    }

    /**
     * Stores up to three pairs in keto's columns 11 down to 6, each as the double-bond partner
     * followed by the neighbour in the column below. For example, two vinyl neighbours fill 11,
     * 10, 9 and 8 and leave k = 4. Further pairs only raise k, so the result is true whenever one
     * is found. Rows need at least 12 columns.
     */
    private boolean isVinilTypeKeto(int alpha, int keto) {
        int nb, nnb;
        int k = 0;
        boolean vinil;

        for (int i = 0; i < cHtab[alpha].length; i++) {
            nb = cHtab[alpha][i];
            if (nb == keto || nb >= MOLATOMS)
                continue;

            vinil = false;
            // The inner loop stops at the first such bond, so each neighbour yields at most one
            // pair.
            for (int j = 0; !vinil && j < cHtab[nb].length; j++) {
                nnb = cHtab[nb][j];
                if (nnb == alpha) continue;

                // bond type at least double
                if (nnb < MOLATOMS &&
                        mol.getBond(bHtab[nb][nnb]).getType() >= 2) {

                    if (k < 6) {
                        pkaBasicType[keto][11 - k] = nnb;
                        k++;
                        pkaBasicType[keto][11 - k] = nb;
                    }
                    k++;
                    vinil = true;
                }
            }
        }
        if (k != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests the neighbours of ai, not ai itself.
     */
    private boolean isBetaAra(int ai) {
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < MOLATOMS && isArA(nb))
                return true;
        }
        return false;
    }


}
