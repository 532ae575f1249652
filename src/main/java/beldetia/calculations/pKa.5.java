package beldetia.calculations;

public class pKa extends Charge {

    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    protected double[] mpk0 = null;
    protected int[] pkaAtoms = null;
    protected int[] hbtAIndex = null;
    protected int[][] HBT = null;

    int modelType;
    private int aliAminCount;


    /**
     * Increment when the hydroxyl partner (or an atom paired with this atom) is deprotonated.
     *
     * @param atom atom index of a hydroxyl oxygen.
     * @return pKa increment
     */
    private double getMetaOHInc(int atom) {
        if (HBT != null) {
            if (HBT[hbtAIndex[atom]][14] != -1) {
                int nb = HBT[hbtAIndex[atom]][14];

                if (atomArray[nb].getCharge() == -1) {
                    return 0.6;
                }
                // Any ionizable atom paired with this atom or with its partner also triggers 0.6.
                // hbtAIndex must cover every entry of pkaAtoms.
                for (int i = 0; i < pkaAtoms.length; i++) {
                    int a = pkaAtoms[i];
                    if (HBT[hbtAIndex[a]][14] == atom) {
                        if (atomArray[a].getCharge() == -1) {
                            return 0.6;
                        }
                    } else if (HBT[hbtAIndex[a]][14] == nb) {
                        if (atomArray[a].getCharge() == -1) {
                            return 0.6;
                        }
                    }
                }
            }
        }
        return 0;
    }


    /**
     * Effect of neighboring heteroatoms
     *
     * @param atom atom index
     * @return pKa increment
     */
    private double addHeteroCorr(int atom) {

        // pKa increases by 2 for each neighboring basic center of type 500, 600 or 200
        // that is positively charged or has a negative initial pK.
        int sum = 0;

        for (int i = 0; i < cHtab[atom].length; i++) {
            int nb = cHtab[atom][i];

            // Neighbor indices at or above MOLATOMS are skipped, since the type and atom arrays
            // are only read below it.
            if (nb < MOLATOMS) {
                int bt = pkaBasicType[nb][0];

                if (bt != -1 && (bt == 500 || bt == 600 || bt == 200)) {
                    if (atomArray[nb].getCharge() == 1) {
                        // Each qualifying neighbor adds 2, so two charged ones give 4.
                        sum += 2;
                    } else if (mpk0 != null) {
                        if (mpk0[nb] < 0) {
                            sum += 2;
                        }
                    }
                }
            }
        }
        return sum;
    }


    /**
     * Dissociation of second ionizable group (MPK model)
     *
     * @param crossAtom atom of a ionizable group which has correction from a second ionizable groups dissociation
     * @param type      type of the ionizable group
     * @return pKa increment
     */
    private double add2ndIonizationInc(int crossAtom, int type) {
        // pK shifts if a neighboring atom is negatively charged. (Empirical)
        for (int i = 0; i < cHtab[crossAtom].length; i++) {
            int nb = cHtab[crossAtom][i];
            if (nb < MOLATOMS) {
                if (atomArray[nb].getCharge() == -1) {
                    switch (type) {

                        case 16:
                        case 17:

                            return -2.2;

                        case 3:

                            return 1.5;

                        default:
                    }
                }
            }
        }
        // This 0.3 is returned both when no neighbor is negatively charged and when the type is
        // not 3, 16 or 17. The first negative neighbor of type 3, 16 or 17 decides.
        return 0.3;
    }


    /**
     * Correction based on external H-bonds
     *
     * @param atom atom index
     * @return pKa decrease
     */
    private double addExternalHBondCorr(int atom) {

        double decrease = 0.0d;

        // Model type 1 never gets this correction.
        if (this.modelType == 1) {
            return 0;
        }

        // A zero count skips the correction entirely, which also keeps Math.log away from zero.
        if (this.aliAminCount != 0) {
            int beta = pkaAcidType[atom][4];

            if (beta == -1) {
                return 0d;
            }

            for (int i = 0; i < cHtab[beta].length; i++) {
                int nb = cHtab[beta][i];

                // Any neighbor of the beta atom with basic type 1000 or 3 cancels the whole
                // correction.
                if (nb < MOLATOMS && (pkaBasicType[nb][0] == 1000 || pkaBasicType[nb][0] == 3)) {
                    return 0d;
                }
            }
            if (this.aliAminCount >= 3) {
                decrease = -0.4;
            } else {
                // With one aliphatic amine this gives -0.3, with two about -0.39 (-0.13 * ln 2 -
                // 0.3), and from three on it is capped at -0.4.
                decrease = -0.13 * Math.log(this.aliAminCount) - 0.3;
            }
        }

        return decrease;
    }

    /**
     * getting the number of negatively charged atoms in the group which belongs
     * to the hydroxyl oxygen
     *
     * @param OH hydroxyl oxygen
     * @return the number of negatively charged atoms of the group
     */
    private int getDiPhosporEsterInc(int OH) {
        // OH must belong to a group; a groupIndex of -1 would throw
        // ArrayIndexOutOfBoundsException.
        int gInd = pg.groupIndex[OH];
        int c = 0;
        for (int i = 0; i < pg.groups[gInd].length; i++) {
            int a = pg.groups[gInd][i];
            if (atomArray[a].getCharge() < 0) {
                c++;
            }
        }
        return c;
    }

    /**
     * getting the pK correction from external neighboring group
     * which connected by a monoester bond to this hydroxyl oxygen
     *
     * @param OH hydroxyl oxygen
     * @return pK correction
     */
    private double getMonoPhosphorEsterInc(int OH) {
        int gInd = pg.groupIndex[OH];
        double sum = 0.0f;
        for (int i = 0; i < pg.groups[gInd].length; i++) {
            int a = pg.groups[gInd][i];

            // Only group atoms with exactly two connections are examined. Their non-aromatic
            // neighbors outside every group (groupIndex -1) add their accumulated bond charge.
            if (cHtab[a].length == 2) {
                for (int j = 0; j < cHtab[a].length; j++) {
                    int nb = cHtab[a][j];
                    if (nb < MOLATOMS) {
                        if (!isArA(nb) && pg.groupIndex[nb] == -1) {
                            sum += getAccumulatedBondCharge2(nb);
                        }
                    }
                }
            }
        }
        return sum;
    }

    /**
     * pK correction based on the pK value of hydroxyle groups
     * and the position of theirs against each other
     *
     * @param OH1 hydroxyl oxygen
     * @return pK correction
     */
    private double getArOHArOHnc(int OH1) {
        if (mpk0 != null && HBT != null) {
            int OH2 = HBT[hbtAIndex[OH1]][26];
            if (OH2 != -1) {
                // Equal initial pKs fall to the else branch, so a tied pair both get -1.8.
                if (mpk0[OH1] > mpk0[OH2]) {
                    return 1.8;
                } else {
                    return -1.8;
                }
            }
        }
        return 0;
    }

    /**
     * Effect of beta carbon chain
     *
     * @param atom atom
     * @return pK correction
     */
    private double addBetaCorr(int atom) {
        int alpha = pkaAcidType[atom][8];
        int beta = pkaAcidType[atom][4];

        // triple bond correction
        if (this.mol.getBond(bHtab[alpha][beta]).getType() == 3) {
            return -6;
        }
        // The first neighbor with basic type 1000 or acid type 13 decides, and later neighbors are
        // ignored.
        for (int i = 0; i < cHtab[alpha].length; i++) {
            int nb = cHtab[alpha][i];
            if (nb < MOLATOMS && nb != atom) {

                if (pkaBasicType[nb][0] == 1000) {
                    if (atomArray[nb].getCharge() == 0) {
                        return 0;
                    } else {
                        return 1.5;
                    }
                } else if (pkaAcidType[nb][0] == 13) {
                    if (atomArray[nb].getCharge() == 0) {
                        return -4.5d;
                    } else {
                        return -1;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * @param atom atom index of an aliphatic carboxylic acid.
     * @param mpk  initial pKa (without corrections), called MPK value
     * @return Malone rule correction
     */
    private double addMalonCorrection(int atom, double mpk) {

        // beta atom of carboxylic acid group e.g. of CH2 | COO-
        int betaAtom = pkaAcidType[atom][4];
        double sum = 0;

        if (betaAtom == -1) {
            return 0;
        }

        if (HBT != null && HBT[hbtAIndex[atom]][24] == 1) {
            // sum is overwritten, not accumulated, so the last other acid sharing the beta atom
            // decides the result.
            for (int i = 0; i < MOLATOMS; i++) {
                if (i != atom) {
                    if (pkaAcidType[i][4] == betaAtom) {
                        if (atomArray[i].getCharge() == -1) {
                            // correction when the other acid sharing the beta atom is ionized
                            sum = 0.3158 * Math.pow(2.718282, 0.4425 * mpk);

                        } else {
                            // correction when the other acid sharing the beta atom is neutral
                            sum = -0.0103 * Math.pow(mpk, 3.4332);
                        }
                    }
                }
            }
        }
        // Math.pow of a negative mpk with a non-integer exponent yields NaN, so that case falls
        // back to 0. For mpk 4, an ionized partner gives about 1.85 and a neutral one about -1.20.
        if (!Double.isNaN(sum)) {
            return sum;
        }

        return 0;
    }

    /**
     * Correction by a related acidic group (HBT column 28)
     *
     * @param atom atom
     * @return pKa increment
     */
    private double addGammaCOOHCorrection(int atom) {
        if (HBT != null) {
            if (HBT[hbtAIndex[atom]][28] != -1) {
                int beta1 = pkaAcidType[atom][4];
                int b = HBT[hbtAIndex[atom]][28];
                int beta2 = pkaAcidType[b][4];

                // mpk0 must be set whenever HBT names a partner here, because it is read without a
                // null check.
                double d = mpk0[atom] - mpk0[b];
                double chgA = atomArray[atom].getCharge();
                double chgB = atomArray[b].getCharge();

                if (chgB == -1) {
                    return 1.3;
                }
                // The charge test runs first, so an ionized partner always gives 1.3. The 0.001
                // tolerance treats nearly equal initial pKs as equal.
                if (Math.abs(d) < 0.001) {
                    return 0.0;
                }
                if (d < 0) {
                    if (isInRing[beta1] && isInRing[beta2]) {
                        return 0.45;
                    } else {
                        return 0.0;
                    }
                } else {
                    return 1.3;
                }

            }
        }

        return 0.0;
    }

    /**
     * Correction by a related acidic group (HBT column 25)
     *
     * @param atom atom
     * @return pKa correction
     */
    private double addCTinc(int atom) {
        if (HBT != null) {
            if (HBT[hbtAIndex[atom]][25] != -1) {
                int b = HBT[hbtAIndex[atom]][25];
                double d = mpk0[atom] - mpk0[b];

                double chgA = atomArray[atom].getCharge();
                double chgB = atomArray[b].getCharge();
                if (chgB == -1) {
                    return 1.5;
                }
                if (Math.abs(d) < 0.001) {
                    // Equal initial pKs give -0.5, a lower one -1.5 and a higher one 1.5.
                    return -0.5f;
                }
                if (d < 0) {
                    return -1.5f;
                } else {
                    return 1.5f;
                }

            }
        }

        return 0;
    }

    /**
     * Correction for carboxylic acids based on their amide derivatives.
     *
     * @param betaAtom a carbon atom of a carboxylic acid group
     * @return pKa correction by -0.7
     */
    private double addAmideCorrection(int betaAtom) {
        if (betaAtom == -1) {
            return 0d;
        }

        for (int i = 0; i < cHtab[betaAtom].length; i++) {
            int nb = cHtab[betaAtom][i];
            if (isNitrogen(nb)) {
                // only if amide nitrogen
                if (pg.carboxy[nb] == 200) {
                    return -0.7;
                }
            }
        }
        return 0d;
    }


}
