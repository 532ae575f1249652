package beldetia.calculations;

/**
 * pKa calculator with special pKa parameters and methods for
 * heteroaromatic compounds.
 *
 */
public class pKa extends Charge {

    /**
     * Both flags are overwritten by the state setters on each call, not accumulated.
     */
    public boolean deprotonation = false;
    public boolean protonation = false;

    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    protected int[] pkaActiveAtoms = null;
    protected int[] hbtAIndex = null;
    protected int pkaAtomCount;
    protected int[][] HBT = null;
    boolean phosphine;
    boolean araImine;
    protected int sphereSize;
    private boolean acidTypesAvailable = false;
    private boolean baseTypesAvailable = false;


    /**
     * Calculates the correction from the substituents of the atoms of the given non-aromatic ring.
     */
    private double addSideCorr(int rInd, int atom) {
        // A ring index of -1 means there is no ring, so no correction applies.
        if (rInd == -1) {
            return 0;
        }

        double sum = 0;
        for (int i = 0; i < nonAring[rInd].length; i++) {
            int ra = nonAring[rInd][i];
            for (int j = 0; j < cHtab[ra].length; j++) {
                int nb = cHtab[ra][j];
                // Neighbour indices at or above MOLATOMS are skipped before any per-atom array is
                // indexed.
                if (nb >= MOLATOMS) {
                    continue;
                }
                // Substituents from the atom's own group are left out so the group does not
                // correct itself.
                if (pg.groupIndex[nb] == pg.groupIndex[atom]) {
                    continue;
                }

                if (pg.carboxy[nb] != -1) {
                    if (pg.carboxy[nb] == 100) {// COOH
                        sum += -2.0;
                    } else if (pg.carboxy[nb] == 400) { // SO3H
                        sum += -3.5;
                    } else if (pg.carboxy[nb] == 200) { // gem
                        sum += -0.5;
                    } else if (pg.carboxy[nb] == 1400) { //pOH
                        sum += -0.3;
                    } else if (pg.carboxy[nb] == 2) { //OH
                        sum += -0.3;
                    } else if (pg.carboxy[nb] == 1) { // SH
                        sum += -0.3;
                    }

                } else if (getSymbol(nb).equals("C") && cHtab[nb].length == 4) { // CH3
                    double r;
                    if (getSymbol(ra).equals("C")) {
                        // For a carbon ring atom the ring atom's own charge is subtracted, which
                        // makes r a charge difference.
                        r = getBondCharge2(nb) - Qsum[ra];
                    } else {
                        r = getBondCharge2(nb);
                    }
                    if (r < 0) {
                        sum += 0.3;
                    }
                }
            }
        }
        return sum;
    }


    /**
     * Sets the increase/decrease of pKa base on an other hetero atom next to
     * a keto group.
     *
     * @param ketoCarbon The keto carbon.
     * @return the increment required.
     */
    private double addHeteroKetoCorrection(int ketoCarbon) {
        String symb = getSymbol(ketoCarbon);
        // Only a phosphorus keto atom changes the pKa, by -3.
        if (symb.equals("P")) {
            return -3.0;
        }
        return 0;
    }


    /**
     * Sets the increase/decrease of ketoAlpha type pKa
     * based on the surrounding ohter keto groups.
     *
     * @param keto1 The ketoAlpha carbon.
     * @param keto2 The ketoAlpha carbon.
     * @return the increment required.
     */
    private double addKetoKetoCorr(int keto1, int keto2) {
        double c = 0;
        for (int i = 0; i < cHtab[keto1].length; i++) {
            int nb = cHtab[keto1][i];
            if (nb >= MOLATOMS) {
                continue;
            }

            int t = pg.carboxy[nb];
            if (t == 100) {
                c += -3.5;
            } else if (t == 400) {
                c -= 4;
            } else if (t == 1200 || t == 1) {
                c += -3.3;
            } else if (t == 2) {
                c += -2.2;
            }
            // A neighbour has a single carboxy code, so this separate test still adds at most one
            // increment per neighbour.
            if (t == 800) {
                c += -2.5;
            }
        }

        for (int i = 0; i < cHtab[keto2].length; i++) {
            int nb = cHtab[keto2][i];
            if (nb >= MOLATOMS) {
                continue;
            }
            int t = pg.carboxy[nb];
            if (t == 100) {
                c += -3.5;
            } else if (t == 400) {
                c -= 4;
            } else if (t == 1200 || t == 1) {
                c += -3.3;
            } else if (t == 2) {
                c += -2.2;
            } else if (t == 800) {
                c += -2.5;
            }
        }

        return c;
    }

    /**
     * Returns true if there is at least one neighbour which has -1 charge.
     *
     * @param atom the atom whose neighbours are checked
     * @return true if a neighbour has -1 charge
     */
    private boolean isNegativeNb(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb >= MOLATOMS) {
                continue;
            }
            if (atomArray[nb].getCharge() == -1) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns the carbamide correction of the given keto group atom.
     *
     * @param ketoX the keto group atom
     * @return the increment required
     */
    private double addCarbamideCorrection(int ketoX) {
        // Code 700 is excluded before the group type test, so it never gets the carbamide
        // increment.
        if (pg.carboxy[ketoX] == 700) {
            return 0;
        }

        if (pg.groupType[ketoX] == 10 || pg.groupType[ketoX] == 12) {
            return 2;
        }
        return 0;
    }


    private double addCarbamoylCorrection(int ketoX) {
        // Code 700 is exactly the case excluded from the carbamide correction above.
        if (pg.carboxy[ketoX] == 700) {
            return 2.5;
        }
        return 0;
    }


    /**
     * Returns the increment based on the charge of the H-bond partner.
     *
     * @param atom    the atom
     * @param bcharge the charge used in the increment
     * @return the increment
     */
    private double getHBondInc(int atom, double bcharge) {
        double inc = 0;
        // hbtAIndex maps the atom to its HBT row, and column 11 holds the H-bond partner index or
        // -1. Example: bcharge = -0.1 with a +1 partner gives 49.64 * -0.1 + 8.02 = 3.056.
        if (HBT != null && HBT[hbtAIndex[atom]][11] != -1) {
            if (atomArray[HBT[hbtAIndex[atom]][11]].getCharge() == 1) {
                inc = 49.64 * bcharge + 8.02;
            } else {
                inc = 60.77 * bcharge + 9.18;
            }
        }
        return inc;
    }


    private double getRingResInc(int atom) {
        // Columns 0 and 3 of each row are checked. RRPairs must have at least as many rows as the
        // aromatic atom count.
        if (RRPairs != null) {
            int ac = getAromaticAtomCount();
            for (int i = 0; i < ac; i++) {
                if (RRPairs[i][0] == atom || RRPairs[i][3] == atom) {
                    return 2.2;
                }
            }
        }
        return 0;
    }

    private double addCHAcidInc(int nh, double pka) {
        double inc = 0;
        if (HBT != null) {
            int a = HBT[hbtAIndex[nh]][19];

            if (a != -1) {
                // The increment grows with the pKa it corrects: pka = 10 gives -(2.38 - 0.32) =
                // -2.06. Column 19 of the HBT row must not be -1.
                inc = -(0.238 * pka - 0.32);

            }
        }
        return inc;
    }

    private double addBetaPyrNInc(int nh) {
        if (HBT != null) {
            int a = HBT[hbtAIndex[nh]][10];
            if (a != -1 && atomArray[a].getCharge() == 1) {
                return 2.4;
            }
        }

        return 0;
    }

    private double getNHXIncrement(int atom) {
        // Any nitrogen neighbour gives -3 once, however many there are.
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (nb >= MOLATOMS) {
                continue;
            }
            if (isNitrogen(nb)) {
                return -3.0;
            }
        }
        return 0;
    }


    /**
     * Return the increment for an N atom next to an aromatic carbon neighbour.
     *
     * @return the increment based on the hetero atoms in meta position
     */
    private double addMetaAzaCorr(int aAroma, int atom) {
        int hc = 0;
        for (int i = 0; i < cHtab[aAroma].length; i++) {
            int n = cHtab[aAroma][i];
            if (n == atom) {
                continue;
            }
            if (isArA(n)) {
                for (int j = 0; j < cHtab[n].length; j++) {
                    int nn = cHtab[n][j];
                    if (nn == n) {
                        continue;
                    }
                    if (isArA(nn)) {
                        if (!getSymbol(nn).equals("C")) {
                            hc++;
                        }
                    }
                }
            }
        }

        // Maps the count of non-carbon aromatic atoms found to an increment; a count of 0 returns
        // 0.
        if (hc == 1) return 3.2;
        if (hc == 2) return 4.2;
        if (hc > 2) return 5.;
        return hc;
    }


    /**
     * Calculates the heteroatom correction increment based on the near hetero atoms of the given aromatic carbon.
     *
     * @param aAroma The aromatic carbon.
     * @param atom   The aromatic nitrogen.
     * @return the increment required.
     */
    private double getHeteroCorrection(int aAroma, int atom, int aType) {
        int nCount = 0;
        int oCount = 0;
        int nhCount = 0;
        int nnCount = 0;
        int sCount = 0;

        // Only the first three neighbour entries are read, so aAroma must have at least three
        // entries in cHtab. The nitrogen being corrected is excluded from the counts.
        for (int i = 0; i < 3; i++) {
            int n = cHtab[aAroma][i];
            if (n != atom) {
                if (isNitrogen(n)) {
                    if (cHtab[n].length == 3 & atomArray[n].getCharge() != 1) {
                        nhCount++;
                    } else if (cHtab[n].length == 2 && atomArray[n].getCharge() == -1) {
                        nnCount++;
                    } else {
                        nCount++;
                    }
                } else if (getSymbol(n).equals("O")) {
                    oCount++;
                } else if (getSymbol(n).equals("S")) {
                    sCount++;
                }
            }
        }

        // Example for types 3 and 4: two plain nitrogens and no NH give |2 - 0| * 1.6 = 3.2.
        if (aType == 4 || aType == 3) {
            return Math.abs(nCount - nhCount) * 1.6;
        } else if (aType == 12) { // hydrazone
            double x = nnCount * -3.5;
            if (oCount != 0) {
                return x + Math.abs(nCount + oCount) * 1.2;
            }
            if (nCount != 0 || nhCount == 0) {
                return x + Math.abs(nCount - nhCount) * 1.6;
            }
            return x;
        } else if (aType == 11) { // oxime
            return Math.abs(nCount - nhCount + oCount + sCount) * 1.0;
        } else if (aType == 6) { // imin
            // Example: one plain nitrogen and nothing else gives |2| + 1.2 = 3.2; two or more of
            // one kind add only 0.5.
            double c = Math.abs(2 * nCount - nhCount + 2 * oCount + 2 * sCount) * 1.0;
            if (nCount == 1 || oCount == 1 || sCount == 1) {
                c += 1.2;
            } else if (nCount > 1 || oCount > 1 || sCount > 1) {
                c += 0.5;
            }
            return c;
        } else if (nCount + oCount == 2 || nhCount + oCount == 2) {
            return 1.5;
        }

        return 0;
    }


    /**
     * Sets deprotonation only when an atom of the largest ring found for this atom carries -1;
     * with no ring (index -1) it stays false.
     */
    private void setDeprotonationState(int atom) {
        deprotonation = false;
        int[] rInfo = findLargestRing(atom);

        if (rInfo[0] != -1) {
            int size = aAtoms[rInfo[0]].length;
            int rIndex = rInfo[0];
            for (int i = 0; i < size; i++) {
                if (atomArray[aAtoms[rIndex][i]].getCharge() == -1) {
                    deprotonation = true;
                }
            }
        }
    }


    private void setProtonationState() {
        protonation = false;
        // Stops at the first +1 atom that has a basic type; otherwise protonation stays false.
        for (int i = 0; !protonation & i < pkaAtomCount; i++) {
            int atom = pkaActiveAtoms[i];
            if (atomArray[atom].getCharge() == 1) {
                if (pkaBasicType[atom][0] != -1) {
                    protonation = true;
                }
            }
        }
    }


    /**
     * Returns the H-bond increment if the atom has a nitrogen neighbour with three neighbours.
     *
     * @param atom the atom
     * @return the increment
     */
    private double getHBondCorrection(int atom) {
        double HBondIncrement = 0;
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            if (cHtab[nb].length == 3) {
                if (isNitrogen(nb)) {
                    // Assigned, not summed: with several matching neighbours the result is one
                    // increment from the last match.
                    HBondIncrement = -15.96 * Qsum[atom] + 0.4528 + 0.6;
                }
            }
        }
        return HBondIncrement;
    }

    private double getAlphaHBond(int atom) {
        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];
            // Requires a negative charge on the atom itself and an aromatic nitrogen neighbour.
            if (isNitrogen(nb) && isArA(nb) & Qsum[atom] < 0) {
                return 2.2;
            }
        }
        return 0;
    }

    /**
     * Calculates the base type dependent pKa value of a given atom.
     *
     * @param atom The atom to consider.
     * @return the pKa value.
     */
    private double getBpKa(int atom) {
        // Atoms or types with no matching branch keep NaN as their result.
        double pka = Double.NaN;

        // Reset on every call so these flags describe only the most recent atom.
        phosphine = false;
        araImine = false;

        getSymbol(atom);
        double charge = atomArray[atom].getCharge();
        int baseType;
        int subBaseType;
        int alphaAtom;
        int nitrogen;
        double bc;
        int hx = -1;

        // The type tables are built on the first call only and later calls reuse them. Base types
        // are set before acid types, and the acid/base count follows the acid types.
        if (!baseTypesAvailable) {
            setBasicAtoms();
            baseTypesAvailable = true;
        }

        if (!acidTypesAvailable) {
            setAcidTypes();
            acidTypesAvailable = true;
            setAcidBaseCount();
        }

        // only neutral atoms get a basic pKa
        if (charge == 0) {

            if (getSymbol(atom).equals("N")) {
                baseType = pkaBasicType[atom][0];
                subBaseType = pkaBasicType[atom][1];


                if (baseType == 200) {
                    setDeprotonationState(atom);

                    pka = -47.59 * Qsum[atom] - 17.26 * (getBondCharge2(atom) - Qsum[atom]) - 1.0 * getHBondCorrection(atom) - 5.97;
                    if (subBaseType == 20) {
                        pka += -1.9;
                    } else if (subBaseType == 10) {
                        pka += 0.52;
                    }

                    pka += getAzaInc(atom);
                    pka += cyanoInc[atom];
                } else if (baseType == 500 || baseType == 600) {
                    bc = getHeteroAtomCharge(atom);

                    if (pkaBasicType[atom][1] == 125) {
                        // Same as bc = 0.6503 * bc - 0.1; for example bc = -0.3 becomes -0.295.
                        bc += -0.3497 * bc - 0.1;
                    }
                    // Example: bc = -0.25 gives 26.825 - 22.207 = 4.618 before the H-bond and
                    // limit corrections.
                    pka = -107.30000000000001 * bc - 22.207;
                    pka += getHBond3(atom, bc);
                    // correction below the charge limit
                    if (bc < -0.2904) {
                        pka -= (-50.0 * bc - 14.52);
                    }
                    if (baseType == 600) {
                        // Type 600 reuses the type 500 line and rescales it, so 10 becomes 11.32.
                        pka = 0.83 * pka + 3.02;
                    }
                    pka += cyanoInc[atom];
                } else if (baseType == 0) {
                    pka = -14.227 * getBondCharge2(atom) - 0.3171 - 0.7;
                    // Base type 0 loses 5 units next to an aza position and 2.2 more for acid
                    // types 22 or 23.
                    if (aza[atom] != -1) {
                        pka -= 5.0;
                    }
                    int nha = this.pkaAcidType[atom][0];
                    if (nha == 22 || nha == 23) {
                        pka -= 2.2;
                    }
                } else if (baseType == 1000) {
                    pka = getAliphaticBasicpKa(atom);
                } else if (baseType == 5) {
                    pka = getAliphaticImidepKa(atom);
                } else if (baseType == 1) {
                    if (cHtab[atom].length == 2) {
                        araImine = true;
                    }
                    pka = getHeteroAnilinepKa(atom);
                } else if (baseType == 2) {
                    pka = getNHCOBasicpKa(atom);
                } else if (baseType == 3) {
                    pka = getGuaAmidinepKa(atom);
                } else if (baseType == 250) {
                    return Double.NaN;
                }

            } else if (getSymbol(atom).equals("C")) {
                baseType = pkaBasicType[atom][0];

                switch (baseType) {
                    case 101:
                        pka = -504.88 * Qsum[atom] - 22.23;
                        // upper limit
                        if (pka > 0.6) {
                            pka = 0.6;
                        }
                        break;
                }
            } else if (getSymbol(atom).equals("O")) {
                baseType = pkaBasicType[atom][0];
                subBaseType = pkaBasicType[atom][1];
                alphaAtom = pkaBasicType[atom][2];
                nitrogen = pkaBasicType[atom][3];
                int v[] = new int[4];

                switch (baseType) {
                    case 4000:
                        if (subBaseType == 100) { //enol
                            pka = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;


                            break;
                        } else {
                            bc = getBondCharge11(nitrogen);
                            pka = -35.0 * (bc - Qsum[atom]);
                        }
                        break;
                    case 4100://alphaOcc
                        bc = getBondCharge11(nitrogen);

                        // Piecewise in the bond charge, with a much steeper slope for non-positive
                        // values.
                        if (bc > 0) {
                            pka = -3.96 * bc - 17.56;
                        } else {
                            pka = -46.0 * bc - 18.0;
                        }
                        break;
                    case 4200:
                        double r = getAvarageAromaticRingCharge(alphaAtom);
                        // Its return value is not used; the call is made before sphereSize is read
                        // on the next line.
                        getDelIsland(atom, 10);
                        pka = -10 - 12.5 * (0.15 * r + Qsum[atom]) - 0.2 * sphereSize;
                        break;
                    case 4300:
                        pka = -56.57 * Qsum[atom] - 24.287;

                        if (subBaseType == 300) {
                            double inc = 0;
                            bc = 0;
                            for (int i = 0; i < 4; i++) {
                                // Columns 11 down to 8 of the basic type row hold up to four atom
                                // indices, with -1 for none.
                                v[i] = pkaBasicType[atom][11 - i];

                                if (v[i] != -1) {
                                    bc += getBondCharge12(v[i]);
                                    bc += -Qsum[v[i]];
                                }

                            }

                            // Example: bc = 0.1 gives -0.725 + 2.75 = 2.025.
                            inc = -7.25 * bc + 2.75;
                            pka += inc;
                        }
                        break;
                    case 2000:
                        nitrogen = pkaBasicType[atom][3];
                        pka = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                        break;

                    case 2500:
                        if (subBaseType == 100) {
                            // This subtype gets a fixed value and no charge dependence.
                            pka = -1.8;
                            break;
                        }

                        getAlcoholicAcidicpKa(atom);
                        pka = 0.4374 * getAlcoholicAcidicpKa(atom) - 9.3598;

                        break;

                    case 2600:
                        pka = -33.7 * Qsum[atom] - 15.6;
                        break;
                    case 2700:
                        pka = -6.76 * Qsum[atom] - 6.7;
                        break;
                    case 2800:
                        pka = -33.7 * Qsum[atom] - 15.6;
                        break;
                    case 2900:
                        pka = -33.7 * Qsum[atom] - 15.6;
                        break;
                    case 3000:
                        nitrogen = pkaBasicType[atom][3];
                        bc = getBondCharge11(nitrogen);
                        pka = -35.0 * (bc - Qsum[atom]);

                        double corr = setNitrosoCorrection(nitrogen, atom);
                        pka += corr;
                        break;
                }
            } else if (getSymbol(atom).equals("S")) {
                baseType = pkaBasicType[atom][0];
                nitrogen = pkaBasicType[atom][3];
                switch (baseType) {
                    case 4000:
                        if (aza[nitrogen] != -1) {
                            pka = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;


                            break;
                        } else {
                            bc = getBondCharge11(nitrogen);
                            pka = -35.0 * (bc - Qsum[atom]);
                        }
                        break;
                    case 2000:
                        nitrogen = pkaBasicType[atom][3];
                        pka = -114.3 * Qsum[atom] - 13.26 * getBondCharge2(nitrogen) - 27.67;
                        break;
                    case 3000:
                        nitrogen = pkaBasicType[atom][3];
                        bc = getBondCharge11(nitrogen);
                        pka = -35.0 * (bc - Qsum[atom]);
                        break;
                    case 2900:
                    case 2500:
                    case 2600:
                    case 2800:
                    case 2700:
                        pka = -33.7 * Qsum[atom] - 15.6;
                        break;
                }

            } else if (getSymbol(atom).equals("P")) {
                baseType = pkaBasicType[atom][0];
                subBaseType = pkaBasicType[atom][1];

                // phosphine is set only for the phosphorus types handled here.
                if (baseType == 2000) {
                    phosphine = true;
                    pka = getAliphaticBasicpKa(atom);
                } else if (baseType == 1 && subBaseType < 900) {
                    phosphine = true;
                    pka = getHeteroAnilinepKa(atom);
                }

            }
        }

        return pka;
    }


    /**
     * Column 0 of a basic type row is the main base type and -1 means none.
     */
    protected int getBaseType(int atom) {
        return pkaBasicType[atom][0];
    }

    /**
     * Returns the increment of the first matching substituent in neighbour order, skipping the
     * oxygen itself; with no match it returns 0.
     */
    private double setNitrosoCorrection(int nit, int ox) {
        for (int i = 0; i < cHtab[nit].length; i++) {
            int nb = cHtab[nit][i];
            if (nb >= MOLATOMS) {
                continue;
            }
            if (nb == ox) {
                continue;
            }

            int t = pg.carboxy[nb];
            switch (t) {
                case 100:
                    return -3.5;
                case 1300:
                    return -3.5;
                case 400:
                    return -3.5;
                case 200:
                    return -2.5;
                case 1200:
                    return -2.0;
                case 800:
                    return -2.5;
                case 700:
                    return -2.0;
                case 600:
                    return -2.0;
                case 500:
                    return -2.0;
                case 2:
                    return -1.5;
                case 1:
                    return -2.5;
                case 300:
                    return -1.5;
            }
        }
        return 0;
    }

    private double getNHCOBasicpKa(int atom) {
        int subBaseType = pkaBasicType[atom][1];

        double s = getBondCharge10(atom);

        double pka = Double.NaN;

        // The threshold keeps Math.log on positive input. Natural log: s = 0.05 gives -1.4455 *
        // -2.996 - 8.27 = -3.94, and s = 0.009 gives about -1.46.
        if (s > 0.009) {
            pka = -1.4455 * Math.log(s) - 8.27;
        } else if (Qsum[atom] > 0) {
            // Quadratic in the charge; Qsum = 0.01 gives -0.0543 - 0.3808 + 0.42 = -0.015.
            pka = -543.48 * Qsum[atom] * Qsum[atom] - 38.08 * Qsum[atom] + 0.42;

            if (subBaseType == 201) {
                pka -= 1.4;
            }
        } else {
            pka = -5.38 * Qsum[atom] + 0.25 * setAtomSphere(atom, 4, 0.75) - 2.26;
            if (subBaseType == 201) {
                pka -= 1.4;
            }
        }

        // Every branch is capped at 5 before it is returned.
        if (pka > 5) {
            return 5;
        }

        return pka;
    }


}
