package beldetia.calculations;

/**
 * Classifies carbon acids next to carbonyl, nitro, nitroso and cyano groups. It writes type codes
 * into per-atom rows of pkaAcidType. In column 0, -2 is treated as "not yet assigned". Column 5
 * set to 4 marks the atom as handled. Column 7 holds a subtype and column 8 a non-aromatic ring
 * index (-1 for none).
 */
public class pKa extends Charge {
    protected int[][] pkaAcidType = null;
    protected int[][] pkaBasicType = null;
    /**
     * Shared working state. setCNAcidicCarbon assigns it as a side effect, and setNO2orCNAcid
     * reads it after its neighbour loop, so calls must not interleave.
     */
    private int acidicCarbon;

    /**
     * Starts from a carbonyl-like atom, takes its partner atom nb, and classifies each
     * non-aromatic C-H neighbour of nb. The classification depends on how many keto, ester and
     * amide groups flank that carbon.
     */
    private void setKetoAcid(int ketoAtom) {
        boolean nketo = false;
        int alphaRIndex = -1;
        int nb;

        // For N the partner comes from pkaBasicType column 2. For other atoms it is the first
        // neighbour in cHtab.
        if (getSymbol(ketoAtom).equals("N")) {
            nketo = true;
            nb = pkaBasicType[ketoAtom][2];
        } else {
            nb = cHtab[ketoAtom][0];
            if (isInRing[nb]) {
                alphaRIndex = getNonARingIndex(nb);
            }
        }
        int ketoCount = 0, amideCount = 0, PhamideCount = 0, esterCount = 0, cyanoCount = 0, alphaK = -1;
        boolean aldehyde = false, sKeto = false, seKeto = false, sulphoxide = false, xoxide = false, halfPhenacyl = false;

        if (getSymbol(ketoAtom).equals("S")) {
            sKeto = true;
        } else if (getSymbol(ketoAtom).equals("Se")) {
            seKeto = true;
        }
        if (getSymbol(nb).equals("S")) {
            sulphoxide = true;
        } else if (!getSymbol(nb).equals("C")) {
            xoxide = true;
        }
        // A neighbour index at or above MOLATOMS counts as a hydrogen here, just like an explicit
        // H.
        for (int i = 0; i < cHtab[nb].length; i++) {
            if (cHtab[nb][i] >= MOLATOMS) {
                aldehyde = true;
            } else if (getSymbol(cHtab[nb][i]).equals("H")) {
                aldehyde = true;
            } else if (isArA(cHtab[nb][i])) {
                halfPhenacyl = true;
                alphaK = cHtab[nb][i];
            }
        }
        int ct, chType = -1, ri = 0, okc = 0, oec = 0, ra = 0;
        boolean ChdelocRing = false, araRing = false, semiAromatic = false;

        // Seeds the counts with the starting group itself: 200 or 500 counts as an amide (500 also
        // as the second amide kind), 2 as an ester, anything else as a keto.
        if (pg.carboxy[ketoAtom] == 200 || pg.carboxy[ketoAtom] == 500) {
            amideCount = 1;
            if (pg.carboxy[ketoAtom] == 500) {
                PhamideCount = 1;
            }
        } else if (pg.carboxy[ketoAtom] == 2) {
            oec = 1;
            esterCount = 1;
        } else {
            okc = 1;
            ketoCount = 1;
        }

        int rip = -1;
        int[] xy = new int[]{-1, -1};
        for (int i = 0; i < cHtab[nb].length; i++) {
            int nbc = cHtab[nb][i];
            if (getSymbol(nbc).equals("C")) {
                if (!isArA(nbc)) {
                    if (isRCH(nbc)) {
                        acidicCarbon = nbc;
                        // Each candidate carbon restarts ketoCount and esterCount from the
                        // starting group's own contribution. okc and oec keep that seed value.
                        ketoCount = okc;
                        esterCount = oec;

                        if (!isYlide(acidicCarbon)) {
                            // Later checks overwrite column 9, so when several flags hold the last
                            // one wins. For example, a keto N whose partner is not C ends with 4
                            // (xoxide), not 5.
                            if (sKeto) {
                                pkaAcidType[ acidicCarbon][9] = 1;
                            }
                            if (seKeto) {
                                pkaAcidType[ acidicCarbon][9] = 2;
                            }
                            if (sulphoxide) {
                                pkaAcidType[ acidicCarbon][9] = 3;
                            }
                            if (nketo) {
                                pkaAcidType[ acidicCarbon][9] = 5;
                            }
                            if (xoxide) {
                                pkaAcidType[ acidicCarbon][9] = 4;
                            }
                            araRing = false;
                            int ria = -1, nba = -1, bgKeto = -1;
                            for (int j = 0; j < cHtab[ acidicCarbon].length; j++) {
                                nba = cHtab[ acidicCarbon][j];
                                if (getSymbol(nba).equals("C") && nba != nb) {
                                    ct = pg.carboxy[nba];
                                    if (isDBBonded(nba)) {
                                        bgKeto = nba;
                                        // isGammaKeto looks only across a multiple bond between
                                        // nba and the acidic carbon. It returns up to two sp3 C-H
                                        // carbons on the far side, with -1 in unused slots.
                                        xy = isGammaKeto(nba, acidicCarbon);
                                        if (xy[0] != -1) {
                                            pkaAcidType[ xy[0]][5] = 4;
                                            if (isDBViniliLike(xy[0])) {
                                                pkaAcidType[ xy[0]][0] = 706;
                                            } else {
                                                pkaAcidType[ xy[0]][0] = 705;
                                            }

                                            if (xy[1] != -1) {
                                                pkaAcidType[ xy[1]][5] = 4;
                                                if (isDBViniliLike(xy[1])) {
                                                    pkaAcidType[ xy[1]][0] = 706;
                                                } else {
                                                    pkaAcidType[ xy[1]][0] = 705;
                                                }
                                            }
                                        }
                                    }
                                    if (isArA(nba)) {
                                        araRing = true;
                                        ria = nba;
                                    }
                                    // A 200/500 neighbour is skipped once column 0 is 100. A later
                                    // 1/2 neighbour still overwrites 101 with 100, so the
                                    // ketone/ester type wins whatever the neighbour order.
                                    switch (ct) {
                                        case 200:
                                        case 500:
                                            if (pkaAcidType[ acidicCarbon][0] != 100) {
                                                pkaAcidType[ acidicCarbon][5] = 4;
                                                pkaAcidType[ acidicCarbon][0] = chType = 101;
                                                amideCount++;
                                                if (ct == 500) {
                                                    PhamideCount++;
                                                }
                                            }
                                            break;
                                        case 1:
                                        case 2:
                                            pkaAcidType[ acidicCarbon][5] = 4;
                                            pkaAcidType[ acidicCarbon][0] = chType = 100;
                                            if (ct == 2) {
                                                esterCount++;
                                            } else {
                                                ketoCount++;
                                            }
                                            break;
                                        case 400:
                                            cyanoCount++;
                                            break;
                                    }
                                }
                            }

                            // A ring index found from the partner atom takes priority over the
                            // acidic carbon's own ring.
                            if (alphaRIndex != -1) {
                                ri = alphaRIndex;
                            } else {
                                ri = getNonARingIndex(acidicCarbon);
                            }
                            pkaAcidType[ acidicCarbon][8] = ri;
                            ChdelocRing = isCHAcidDelocAbleRing(ri, acidicCarbon);
                            // Branch order matters. Mixed keto/amide is tested before double
                            // amide, ester/keto, ester/amide, double keto and double ester, and
                            // the first match decides column 7.
                            if (ketoCount >= 1 && amideCount >= 1) {
                                pkaAcidType[ acidicCarbon][7] = 10;
                                if ((ri != -1) && ChdelocRing) {
                                    ra = isSemiAromaticRing(ri);
                                    // ra values 4, 8, 12, 16 and 20 are treated as a semi-aromatic
                                    // ring throughout this method.
                                    if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                        pkaAcidType[ acidicCarbon][7] = 16;
                                    } else {
                                        pkaAcidType[ acidicCarbon][7] = 15;
                                    }
                                }
                            } else if (amideCount >= 2) {
                                if (ChdelocRing) {
                                    ra = isSemiAromaticRing(ri);
                                    semiAromatic = false;
                                    if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                        semiAromatic = true;
                                    }
                                    if (PhamideCount == 1) {
                                        if (semiAromatic) {
                                            pkaAcidType[ acidicCarbon][7] = 211;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 21;
                                        }
                                    } else if (PhamideCount == 2) {
                                        if (semiAromatic) {
                                            pkaAcidType[ acidicCarbon][7] = 222;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 22;
                                        }
                                    } else if (semiAromatic) {
                                        pkaAcidType[ acidicCarbon][7] = 233;
                                    } else {
                                        pkaAcidType[ acidicCarbon][7] = 23;
                                    }
                                } else {
                                    pkaAcidType[ acidicCarbon][7] = 20;
                                }
                            } else if (esterCount >= 1 && ketoCount >= 1) {
                                if (ri != -1) {
                                    if (ChdelocRing) {
                                        pkaAcidType[ acidicCarbon][7] = 55;
                                    } else {
                                        pkaAcidType[ acidicCarbon][7] = 30;
                                    }
                                } else {
                                    pkaAcidType[ acidicCarbon][7] = 30;
                                }
                            } else if (esterCount >= 1 && amideCount >= 1) {
                                pkaAcidType[ acidicCarbon][7] = 40;
                            } else if (ketoCount >= 2) {
                                ra = isSemiAromaticRing(ri);
                                semiAromatic = false;
                                if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                    semiAromatic = true;
                                }

                                // When the ring is not semi-aromatic and ri is -1, column 7 is
                                // left unchanged.
                                if (semiAromatic) {
                                    pkaAcidType[ acidicCarbon][7] = 501;
                                } else if (ri != -1) {
                                    pkaAcidType[ acidicCarbon][7] = 50;
                                }
                            } else if (esterCount >= 2) {
                                if (ChdelocRing) {
                                    pkaAcidType[ acidicCarbon][7] = 36;
                                } else {
                                    pkaAcidType[ acidicCarbon][7] = 35;
                                }
                            } else if (pkaAcidType[ acidicCarbon][0] == -2) {

                                if (esterCount == 1 && araRing) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    pkaAcidType[ acidicCarbon][0] = 68;
                                } else if (esterCount == 1) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    pkaAcidType[ acidicCarbon][0] = 69;
                                } else if (ketoCount == 1 && araRing) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[ acidicCarbon][0] = 71;
                                    } else {
                                        pkaAcidType[ acidicCarbon][0] = 65;
                                        // The first aryl neighbour goes to columns 1 and 10. If
                                        // column 1 is already filled, it goes to columns 2 and 11
                                        // instead.
                                        if (pkaAcidType[ acidicCarbon][1] == -1) {
                                            pkaAcidType[ acidicCarbon][1] = ria;
                                            pkaAcidType[ acidicCarbon][10] = findSmallestAraRing(ria);
                                        } else {
                                            pkaAcidType[ acidicCarbon][2] = ria;
                                            pkaAcidType[ acidicCarbon][11] = findSmallestAraRing(ria);
                                        }
                                        pkaAcidType[ acidicCarbon][3] = nb;
                                        // An aryl group on the carbonyl partner itself
                                        // (halfPhenacyl) gives subtype 90, with that ring in
                                        // column 4. Otherwise the subtype is 80.
                                        if (halfPhenacyl) {
                                            pkaAcidType[ acidicCarbon][4] = findSmallestAraRing(alphaK);
                                            pkaAcidType[ acidicCarbon][7] = 90;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 80;
                                        }
                                    }
                                } else if (ketoCount == 1 && halfPhenacyl) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[ acidicCarbon][0] = 71;
                                    } else {
                                        pkaAcidType[ acidicCarbon][0] = 650;
                                    }
                                } else if (ketoCount == 1 && !isDBBonded(acidicCarbon)) {
                                    if (ChdelocRing) {
                                        ra = isSemiAromaticRing(ri);
                                        if (ra == 4 || ra == 8 || ra == 12 || ra == 16 || ra == 20) {
                                            pkaAcidType[ acidicCarbon][7] = 16;
                                        } else {
                                            pkaAcidType[ acidicCarbon][7] = 15;
                                        }
                                    }
                                    pkaAcidType[ acidicCarbon][5] = 4;
                                    if (aldehyde) {
                                        pkaAcidType[ acidicCarbon][0] = 70;
                                        // bgKeto is set when another neighbour of the acidic
                                        // carbon carries a multiple bond. That flags column 1 with
                                        // 10.
                                        if (bgKeto != -1) {
                                            pkaAcidType[ acidicCarbon][1] = 10;
                                        }
                                    } else {
                                        pkaAcidType[ acidicCarbon][0] = 67;
                                        if (bgKeto != -1) {
                                            pkaAcidType[ acidicCarbon][1] = 10;
                                        }
                                    }

                                }
                            }
                        }
                    }
                } else {
                    // aromatic carbon next to the carbonyl carbon
                    halfPhenacyl = true;
                }

            }
        }
    }

    /**
     * The outer test requires the nba-acCarb bond order to exceed 1. Only four-connected C-H
     * carbons that are not ring-fusion-like atoms are collected.
     */
    private int[] isGammaKeto(int nba, int acCarb) {
        int nb;
        int[] result = new int[]{-1, -1};
        int k = 0;

        if (mol.getBond(bHtab[nba][acCarb]).getType() > 1) {
            for (int i = 0; i < cHtab[nba].length; i++) {
                nb = cHtab[nba][i];
                if (nb < MOLATOMS && nb != acCarb) {
                    if (cHtab[nb].length == 4 && getSymbol(nb).equals("C") && isRCH(nb)) {
                        if (!isCrossRingBond(nb)) {
                            result[k] = nb;
                            k++;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when at least three neighbours are ring atoms, for example a carbon shared between two
     * fused rings.
     */
    private boolean isCrossRingBond(int ai) {
        int c = 0;
        for (int i = 0; i < cHtab[ai].length; i++) {
            int nb = cHtab[ai][i];
            if (nb < MOLATOMS && isInRing[nb]) {
                c++;
            }
        }
        if (c >= 3) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns false for -1 or an out-of-range index. Otherwise true if any bond to a real atom has
     * order above 1.
     */
    private boolean isDBBonded(int nba) {
        int nb;
        if (nba == -1 || nba >= MOLATOMS) {
            return false;
        }
        for (int i = 0; i < cHtab[nba].length; i++) {
            nb = cHtab[nba][i];
            if (nb < MOLATOMS && mol.getBond(bHtab[nb][nba]).getType() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when every ring atom is delocAble and not hconj. A -1 ring index gives false.
     */
    private boolean isAllAtomDelocAble(int rIndex) {
        if (rIndex == -1) {
            return false;
        }
        int r = 0;
        for (int i = 0; i < nonAring[rIndex].length; i++) {
            if (hconj[nonAring[rIndex][i]] != 1) {
                if (delocAble[nonAring[rIndex][i]] == 1) {
                    r++;
                }
            }
        }
        if (r == nonAring[rIndex].length) {
            return true;
        }
        return false;
    }

    /**
     * The acidic carbon itself must not be delocAble (unless hconj). The ring counts when all
     * atoms but one qualify. Example: a six-membered ring with five qualifying atoms gives true,
     * while six or four give false.
     */
    protected boolean isCHAcidDelocAbleRing(int rIndex, int acidC) {
        if (rIndex == -1) {
            return false;
        }
        if (hconj[acidC] != 1) {
            if (delocAble[acidC] == 1) {
                return false;
            }
        }
        int r = 0;
        for (int i = 0; i < nonAring[rIndex].length; i++) {
            if (hconj[nonAring[rIndex][i]] != 1) {
                if (delocAble[nonAring[rIndex][i]] == 1) {
                    r++;
                }
            }
        }
        if (r == nonAring[rIndex].length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Handles nitro, nitroso and cyano centres. A positively charged group with property 3600
     * short-circuits to its first sp3 C-H neighbour with type 510.
     */
    private void setNO2orCNAcid(int atom) {

        int no = 0, nb, bondOrder, chType, subType, ri, cn = 0, cnCarbon = -1;
        boolean halfPhen = false;
        int[] acidicCarbons = new int[]{-1, -1};
        if (pg.groupProperty[atom] == 3600 && atomArray[atom].getCharge() == 1) {
            int nbCarbon = getNbChCarbon(atom);
            if (nbCarbon != -1) {
                acidicCarbon = nbCarbon;
                pkaAcidType[ acidicCarbon][0] = 510;
                pkaAcidType[ acidicCarbon][5] = 4;
                return;
            }
        }
        if (isArA(atom)) {
            return;
        } else {
            // Counts double-bonded O and records a triple-bonded C. Single-bonded neighbours are
            // collected: acidicCarbon ends as the last one, and acidicCarbons keeps the first and
            // the last.
            for (int j = 0; j < cHtab[atom].length; j++) {
                nb = cHtab[atom][j];
                if (nb >= MOLATOMS) {
                    continue;
                }
                bondOrder = mol.getBond(bHtab[atom][nb]).getType();
                if (bondOrder == 2 && getSymbol(nb).equals("O")) {
                    no++;
                }
                if (bondOrder == 3 && getSymbol(nb).equals("C")) {
                    cn = 1;
                    cnCarbon = nb;
                }
                if (bondOrder == 1) {
                    acidicCarbon = nb;
                    if (acidicCarbons[0] == -1) {
                        acidicCarbons[0] = acidicCarbon;
                    } else {
                        acidicCarbons[1] = acidicCarbon;
                    }
                }
            }
        }
        // Two double-bonded oxygens: the carbon must be non-aromatic, four-connected and carry H.
        if (no == 2) {
            if (isArA(acidicCarbon)) {
                return;
            }
            if (!isRCH(acidicCarbon) | cHtab[acidicCarbon].length != 4) {
                return;
            }

            // the acidic carbon is determined

            if (pkaAcidType[ acidicCarbon][5] == 4) {
                chType = 11;
            } else {
                pkaAcidType[ acidicCarbon][5] = 4;
                chType = 1;
            }

            for (int j = 0; j < cHtab[acidicCarbon].length; j++) {
                nb = cHtab[acidicCarbon][j];
                if (isArA(nb)) {
                    halfPhen = true;
                }
            }
            if (halfPhen) {
                chType = 2;
            }
            pkaAcidType[ acidicCarbon][0] = chType;
        } else if (cn == 1) {
            // setCNAcidicCarbon must succeed before acidicCarbon refers to the carbon on the cyano
            // carbon.
            if (setCNAcidicCarbon(cnCarbon)) {

                chType = 3;
                subType = -1;
                int dd = isDoubleDeloc(acidicCarbon);

                if (dd == 2) {
                    subType = 1;
                } else if (dd == 3) {
                    subType = 2;
                } else if (dd == 5) {
                    subType = 5;
                }
                // The charged-neighbour check runs after isDoubleDeloc, so a value of 1 or 2 here
                // replaces the subtype chosen above.
                int holep = isChgNb(acidicCarbon);
                if (holep == 2) {
                    subType = 3;
                }
                if (holep == 1) {
                    subType = 4;
                }
                // Columns 5 and 8 are always written here, but type and subtype only when column 0
                // is still unassigned.
                pkaAcidType[ acidicCarbon][5] = 4;

                ri = getNonARingIndex(acidicCarbon);
                pkaAcidType[ acidicCarbon][8] = ri;

                // In a delocalisable ring the aryl-neighbour check is skipped. Only two aryl
                // neighbours change the subtype.
                if (isCHAcidDelocAbleRing(ri, acidicCarbon)) {
                    chType = 31;
                    if (isDoubleArA(acidicCarbon)) {
                        subType = 2;
                    }
                } else {
                    for (int j = 0; j < cHtab[acidicCarbon].length; j++) {
                        nb = cHtab[acidicCarbon][j];
                        if (isArA(nb)) {
                            halfPhen = true;
                        }
                    }
                    if (halfPhen) {
                        chType = 4;
                    }
                }
                if (pkaAcidType[ acidicCarbon][0] == -2) {
                    pkaAcidType[ acidicCarbon][0] = chType;
                    pkaAcidType[ acidicCarbon][7] = subType;
                }
            } else {
                // Applies only to a two-atom molecule. The cyano carbon itself gets the type.
                if (MOLATOMS == 2) {
                    chType = 7;
                    pkaAcidType[ cnCarbon][5] = 4;
                    pkaAcidType[ cnCarbon][0] = chType;
                }
            }
        } else if (no == 1) {
            // For a charged single-oxygen centre, each single-bonded neighbour is tried
            // separately.
            if (atomArray[atom].getCharge() == 1) {
                setRNOCHAcid(acidicCarbons[0]);
                if (acidicCarbons[1] != -1) {
                    setRNOCHAcid(acidicCarbons[1]);
                }
                return;
            }
            // Needs the 1200 group and a four-connected C-H acidic carbon. Otherwise nothing is
            // written.
            if (pg.carboxy[atom] == 1200 && isRCH(acidicCarbon) && cHtab[acidicCarbon].length == 4) {
                pkaAcidType[ acidicCarbon][5] = 4;
                chType = 11;
                subType = 10;
                pkaAcidType[ acidicCarbon][0] = chType;
                pkaAcidType[ acidicCarbon][7] = subType;
            }
        }
    }


    /**
     * Returns the first four-connected C-H carbon neighbour, or -1 if there is none.
     */
    private int getNbChCarbon(int atom) {

        int nb;
        for (int i = 0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];
            if (nb < MOLATOMS) {
                if (getSymbol(nb).equals("C") && isRCH(nb)) {
                    if (cHtab[nb].length == 4) {
                        return nb;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Only four-connected, non-aromatic C-H atoms are changed. Any aryl neighbour forces type 2
     * over 1 or 11, and the subtype is always 10.
     */
    private void setRNOCHAcid(int ai) {

        int chType, nb;

        if (isRCH(ai) && cHtab[ai].length == 4) {
            if (!isArA(ai)) {
                if (pkaAcidType[ ai][5] == 4) {
                    chType = 11;
                } else {
                    pkaAcidType[ ai][5] = 4;
                    chType = 1;
                }

                for (int i = 0; i < cHtab[ai].length; i++) {
                    nb = cHtab[ai][i];
                    if (isArA(nb)) {
                        chType = 2;
                    }
                }

                pkaAcidType[ ai][0] = chType;
                pkaAcidType[ ai][7] = 10;
            }
        }
    }

    /**
     * Counts aryl neighbours plus carboxy-group neighbours that are not single bonded. A
     * single-bonded carboxy neighbour instead sets sda.
     */
    private int isDoubleDeloc(int acidicC) {
        int nb;
        int c = 0;
        boolean sda = false;

        for (int i = 0; i < cHtab[acidicC].length; i++) {
            nb = cHtab[acidicC][i];
            if (nb < MOLATOMS) {
                if (isArA(nb)) {
                    c++;
                } else {
                    if (pg.carboxy[nb] != -1) {

                        if (!isSingleBonded(nb)) {
                            c++;
                        } else {
                            sda = true;
                        }
                    }
                }
            }
        }
        // Two counted neighbours plus a single-bonded carboxy neighbour yield 5. Otherwise the
        // count itself is returned, which callers map only for 2 and 3.
        if (sda && c == 2) {
            return 5;
        }
        if (c >= 2) {
            return c;
        } else {
            return c;
        }
    }

    private boolean isDoubleArA(int acidicC) {
        int nb;
        int c = 0;
        for (int i = 0; i < cHtab[acidicC].length; i++) {
            nb = cHtab[acidicC][i];
            if (nb < MOLATOMS && isArA(nb)) {
                c++;
            }
        }
        // Exactly two aryl neighbours; three returns false.
        if (c == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 2 if any positive neighbour heavier than atomic number 10 has valence state below 5.
     * It returns 1 for any other positive neighbour and -1 when there is none; 2 takes precedence
     * over 1.
     */
    private int isChgNb(int acidicC) {
        int nb;
        boolean holePos = false, pos = false;

        for (int i = 0; i < cHtab[acidicC].length; i++) {
            nb = cHtab[acidicC][i];
            if (nb < MOLATOMS && atomArray[nb].getCharge() > 0) {
                if (atomArray[nb].getAtno() > 10) {
                    if (getValenceState(nb) < 5) {
                        holePos = true;
                    } else {
                        pos = true;
                    }
                } else {
                    pos = true;
                }
            }
        }
        if (holePos) {
            return 2;
        }
        if (pos) {
            return 1;
        }
        return -1;
    }

    /**
     * True when some neighbour is a four-connected carbon with H. An index of -1 gives false.
     */
    private boolean isCHNbExist(int ai) {
        int nb;
        if (ai == -1) {
            return false;
        }
        for (int i = 0; i < cHtab[ai].length; i++) {
            nb = cHtab[ai][i];
            if (nb < MOLATOMS && getSymbol(nb).equals("C") && cHtab[nb].length == 4 && isRCH(nb)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The loop stops at the first H-like neighbour. An index at or above MOLATOMS returns true
     * without the radical check, while an explicit H on a radical atom returns false.
     */
    private boolean isRCH(int atom) {
        int nb;
        for (int i = 0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];
            if (nb >= MOLATOMS) {
                return true;
            }
            if (getSymbol(nb).equals("H")) {
                if (atomArray[atom].getRadical() != 0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Picks the first non-aromatic C-H carbon on the cyano carbon and stores it in acidicCarbon.
     * Returns false, leaving the field unchanged, when there is none.
     */
    private boolean setCNAcidicCarbon(int atom) {
        int nb;
        for (int i = 0; i < cHtab[atom].length; i++) {
            nb = cHtab[atom][i];
            if (getSymbol(nb).equals("C") && !isArA(nb)) {
                if (isRCH(nb)) {
                    acidicCarbon = nb;
                    return true;
                }
            }
        }
        return false;
    }


}
