package beldetia.calculations;

/**
 * Subclass of Charge whose fields hold per-atom state read while scoring basic nitrogens.
 */
public class pKa extends Charge {
    /**
     * Atom indices around the current amine. Only the first sphereSize entries are read.
     */
    protected int[] sphere;                 /* sphere atoms */

    /**
     * Per-atom rows. Columns 0, 1 and 3 are read, and the rows are indexed by the amine as well as
     * by its neighbours.
     */
    protected int[][] pkaBasicType = null;

    /**
     * Maps an atom index to its row in HBT.
     */
    protected int[] hbtAIndex = null;

    /**
     * Counter rows reached through hbtAIndex. Columns 23 and 27 are incremented here.
     */
    protected int[][] HBT = null;

    /**
     * Indexed by atom. Holds each sphere atom's distance from the amine being scored.
     */
    protected int[] dist = null;

    protected int sphereSize;

    // Scores the groups near a basic nitrogen and accumulates the
    // resulting correction into cyanoInc.
    private void setAminCN(int amine) {
        // Collects all terms except the halogen ones, which are applied separately.
        double sum = 0;

        int[] minDist = new int[3];
        boolean minArADist3 = false, minArADist4 = false, minArADist2 = false;
        boolean rohAdded = false;
        int FCount = 0, ClCount = 0, etinCount = 0;
        // Several atoms of one group can sit in the sphere. Once a branch marks the group, its
        // later atoms are skipped, so the first atom met in sphere order decides the score.
        // Branches that add nothing but still mark the group (137, 599-style zero terms) consume
        // it all the same.
        boolean[] usedGroup = new boolean[pg.gCount];
        int ri = -1, ara2 = -1, ara3 = -1, ara4 = -1;


        for (int i = 0; i < pg.gCount; i++)
            usedGroup[i] = false;

        if (isInRing[amine])
            ri = getNonARingIndex(amine);

        // Scoring follows sphere order, which matters for usedGroup, etinCount and the last-seen
        // aromatic atoms.
        for (int i = 0; i < sphereSize; i++) {
            int a = sphere[i];

            // The chain is keyed on pg.carboxy[a], so each sphere atom falls into exactly one
            // branch, the first that matches.
            if (pg.carboxy[a] == 400) {
                String symb = getSymbol(a);

                if (symb.equals("C")) {
                    if (dist[a] == 1)
                        sum += -10.0;
                    else if (dist[a] == 2) {
                        if (pkaBasicType[amine][0] == 3)
                            sum += -3.0;
                        else if (pkaBasicType[amine][3] == 3)
                            sum += 1.0;
                    } else if (dist[a] == 3) {
                        if (pkaBasicType[amine][0] == 3) {
                            sum += -4.0;
                        } else
                            sum += -1.55;

                    } else if (dist[a] == 4) {
                        if (pkaBasicType[amine][0] == 3)
                            sum += -2.0;
                        else
                            sum += -0.7;

                    } else if (dist[a] > 4) {
                        // dist[a] is an int, but the double numerator keeps the division
                        // fractional. Distance 5 gives -1.0 and distance 10 gives -0.5.
                        if (pkaBasicType[amine][0] == 3)
                            sum += -5.0 / dist[a];
                    }
                }
            } else if (pg.carboxy[a] == 2 || pg.carboxy[a] == 600 ||
                pg.carboxy[a] == 700) {
                if (! usedGroup[pg.groupIndex[a]]) {
                    // minDist is replaced by the returned array before it is read. Index 0 is a
                    // distance, 1 a code and 2 an atom index, which can be -1 (see the checks at
                    // 121 and 249).
                    minDist = findClosestGroupDist(a);
                    if (minDist[0] == 2) {
                        if (minDist[1] == 12 ||
                            minDist[1] == 14) {
                            if (pkaBasicType[amine][3] == 3)
                                sum += 1.2;
                            usedGroup[pg.groupIndex[a]] = true;
                        }
                    } else if (minDist[0] == 4) {
                        if (minDist[1] == 12) {
                            if ((pkaBasicType[amine][3] == 3 ||
                                pkaBasicType[amine][3] == 2) && isREster(a))
                                sum += - 0.7;
                            usedGroup[pg.groupIndex[a]] = true;
                        } else if (minDist[1] == 14) {
                            sum += -0.3;
                            usedGroup[pg.groupIndex[a]] = true;
                        }
                    } else if (minDist[0] == 3) {
                        if (minDist[1] == 12) {
                            if (pkaBasicType[amine][3] == 1)
                                sum += -0.7;
                            else if (pkaBasicType[amine][3] == 2) {
                                if (pkaBasicType[amine][1] == 25)
                                    sum += 2.5;
                                else if (pkaBasicType[amine][1] == 20)
                                    sum += 1.5;
                                else if (isInRing[amine])
                                    sum += -0.6;
                                else
                                    sum += -0.3;
                            } else if (pkaBasicType[amine][3] == 3) {
                                if (pkaBasicType[amine][1] == 25)
                                    sum += 1.2;
                                else if (pkaBasicType[amine][1] == 20)
                                    sum += 0.5;
                                else if (isInRing[amine])
                                    sum += -0.3;
                            }
                            usedGroup[pg.groupIndex[a]] = true;
                        } else if (minDist[1] == 14) {
                            double dd;

                            if (pkaBasicType[amine][3] == 3)
                                dd = -0.3;
                            else
                                dd = -0.5;

                            usedGroup[pg.groupIndex[a]] = true;

                            int y = minDist[2];
                            // ri is -1 when the amine is not in a ring. Both -1 tests come before
                            // isTheSameRing, so it only ever sees real indices.
                            if (ri != -1 && y != -1 &&
                                isInRing[y] && isTheSameRing(ri, y) &&
                                pkaBasicType[amine][3] == 2)
                                dd = -1.0;

                            sum += dd;
                        }
                    }
                }
            } else if (pg.carboxy[a] == 200 || pg.carboxy[a] == 500) {
                if (! usedGroup[pg.groupIndex[a]]) {
                    minDist = findClosestGroupDist(a);
                    // The 2..4 distance range gates every term in this block. The values 5 and
                    // over in the 420 sub-terms below are never reached from here.
                    if (minDist[0] >= 2 && minDist[0] <= 4) {
                        if (minDist[1] == 12) {
                            if (pkaBasicType[amine][3] == 3) {
                                if (minDist[0] == 3)
                                    sum += 0.0;
                                else if (minDist[0] == 2) {
                                    if (pg.carboxy[a] == 500)
                                        sum += 1.2;
                                    else
                                        sum += 1.3;
                                } else
                                    sum += -0.2;

                                usedGroup[pg.groupIndex[a]] = true;

                            } else if (pkaBasicType[amine][3] == 2) {
                                if (minDist[0] == 3)
                                    sum += -0.4;
                                else if (minDist[0] == 2)
                                    sum += 1.64;
                                else
                                    sum += -0.2;

                                usedGroup[pg.groupIndex[a]] = true;
                            } else if (pkaBasicType[amine][3] == 1) {
                                if (pg.groupProperty[a] == 410) {
                                    if (minDist[0] == 2)
                                        sum += -1.2;
                                    else if (minDist[0] == 3)
                                        sum += -0.5;
                                    else
                                        sum += -0.1;

                                    usedGroup[pg.groupIndex[a]] = true;
                                } else if (pg.groupProperty[a] == 409) {
                                    if (minDist[0] == 3)
                                        sum += -0.9;
                                    else if (minDist[0] == 2)
                                        sum += 0.5;
                                    else
                                        sum += -0.2;

                                    usedGroup[pg.groupIndex[a]] = true;
                                }
                            }
                        } else if (minDist[1] == 14) {
                            if (pkaBasicType[amine][3] == 3) {
                                if (minDist[0] == 3)
                                    sum += -0.7;
                                else if (minDist[0] == 2)
                                    sum += 0.3;
                                else if (minDist[0] == 4)
                                    sum += -0.4;
                                else
                                    sum += -0.2;

                                if (pg.groupProperty[a] == 420) {
                                    if (minDist[0] == 4)
                                        sum += -0.6;
                                    else if (minDist[0] == 5)
                                        sum += -0.3;
                                    else if (minDist[0] > 5)
                                        sum += -0.2;
                                }

                                usedGroup[pg.groupIndex[a]] = true;
                            } else if (pkaBasicType[amine][3] == 2) {
                                if (minDist[0] == 3)
                                    sum += -0.4;
                                else if (minDist[0] == 2)
                                    sum += 0.95;
                                else
                                    sum += -0.2;

                                if (pg.groupProperty[a] == 420) {
                                    if (minDist[0] == 4)
                                        sum += -0.3;
                                    else if (minDist[0] == 5)
                                        sum += -0.25;
                                    else if (minDist[0] > 5)
                                        sum += -0.2;
                                }

                                usedGroup[pg.groupIndex[a]] = true;
                            } else if (pkaBasicType[amine][3] == 1) {
                                if (minDist[0] == 3)
                                    sum += -0.6;
                                else if (minDist[0] == 4)
                                    sum += -0.4;
                                else if (minDist[0] == 5)
                                    sum += -0.25;
                                else if (minDist[0] > 5)
                                    sum += -0.2;

                                if (pg.groupProperty[a] == 420) {
                                    if (minDist[0] == 3)
                                        sum += -0.25;
                                    else if (minDist[0] == 4)
                                        sum += -0.4;
                                    else if (minDist[0] == 5)
                                        sum += -0.3;
                                    else if (minDist[0] > 5)
                                        sum += -0.2;
                                }

                                usedGroup[pg.groupIndex[a]] = true;
                            }
                        }
                    }
                    // This test is separate from the 2..4 range test above, so a distance of 5 is
                    // scored here whatever the code in minDist[1].
                    if (minDist[0] == 5) {
                        if (sAra[a] != 1)
                            sum += -0.3;
                        usedGroup[pg.groupIndex[a]] = true;
                    }
                    // The group was unused on entry at 131, so a true value here means this pass
                    // marked it. The ring term is therefore added at most once per group.
                    if (usedGroup[pg.groupIndex[a]]) {
                        int y = minDist[2];
                        if (ri != -1 && y != -1 &&
                            isInRing[y] && isTheSameRing(ri, y)) {
                            if (pkaBasicType[amine][3] == 2)
                                sum += -1.0;
                            else
                                sum += -0.2;
                        }
                    }
                }
            } else if (pg.carboxy[a] == 300) {
                if (dist[a] == 3 && (pkaBasicType[amine][3] == 3 ||
                    pkaBasicType[amine][3] == 2)) {
                    sum += -0.2;

                }
            } else if (pg.carboxy[a] == 900) {
                if (dist[a] == 2) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pkaBasicType[amine][3] == 1)
                            sum += 3.0;
                        else if (pkaBasicType[amine][3] == 2) {
                            int t = pkaBasicType[amine][1];
                            if (t == 20 || t == 25)
                                sum += 1.2;
                            else
                                sum += 3.9;

                        } else if (pkaBasicType[amine][3] == 3) {
                            int t = pkaBasicType[amine][1];
                            if (t == 20 || t == 25)
                                sum += 1.2;
                            else
                                sum += 3.9;
                        }
                    }
                } else if (dist[a] == 3) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pkaBasicType[amine][3] == 1) { // tert
                            sum += 0.3;
                        } else if (pkaBasicType[amine][3] == 2) { // sec
                            sum += 0.5;
                        } else if (pkaBasicType[amine][3] == 3) { // prim
                            sum += 0.6;
                        }
                    }
                } else if (dist[a] == 4) {
                    String symb = getSymbol(a);
                    if (symb.equals("O"))
                        sum += -0.3;
                } else if (dist[a] == 5) {
                    String symb = getSymbol(a);
                    if (symb.equals("O"))
                        sum += -0.3;
                }
            } else if (pg.carboxy[a] == 1000) {
                if (dist[a] == 2) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pkaBasicType[amine][3] == 1)
                            sum += 2.5;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += 3.5;
                        else if (pkaBasicType[amine][3] == 3) {
                            if (isInRing[a])
                                sum += 2.90;
                            else
                                sum += 3.0;
                        }
                    }
                } else if (dist[a] == 3) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pkaBasicType[amine][3] == 1)
                            sum += 0.2;
                        else if (pkaBasicType[amine][3] == 2) {
                            if (pg.groupType[a] == 23)
                                sum += 0.6;
                            else
                                sum += 0.4;
                        } else if (pkaBasicType[amine][3] == 3) {
                            if (isInRing[a])
                                if (pg.groupType[a] == 23)
                                    sum += 0.4;
                                else
                                    sum += 0.2;
                            else
                                if (pg.groupType[a] == 23)
                                    sum += 0.7;
                                else
                                    sum += 0.5;
                        }
                    }
                } else if (dist[a] == 4) {
                    String symb = getSymbol(a);
                    if (symb.equals("O")) {
                        if (pg.groupType[a] == 23)
                            sum += -0.2;
                        if (pkaBasicType[amine][0] == 3)
                            sum += 1.0;
                    }
                }
            } else if (pg.carboxy[a] == 1500 || pg.carboxy[a] == 1600) {
                if (! usedGroup[pg.groupIndex[a]]) {
                    minDist = findClosestGroupDist(a);
                    if (minDist[0] == 2) {
                        // When pg.carboxy[amine] is not -1, the group stays unmarked, and its
                        // other atoms in the sphere are tried again.
                        if (pg.carboxy[amine] == -1) {
                            if (! isDBBondedAtom(minDist[2]))
                                sum += -1.0;
                            else if (pkaBasicType[amine][3] == 1)
                                sum += 0.6;
                            else if (pkaBasicType[amine][3] == 3)
                                sum += 1.6;
                            else if (pkaBasicType[amine][3] == 2)
                                sum += 1.7;

                            usedGroup[pg.groupIndex[a]] = true;
                        }
                    } else if (minDist[0] == 3) {
                        double dd = 0.0;

                        if (pkaBasicType[amine][3] == 1)
                            dd = -1.3;
                        else if (pkaBasicType[amine][3] == 3)
                            dd = -0.6;
                        else if (pkaBasicType[amine][3] == 2)
                            dd = -0.7;

                        // For a ring amine, dd is computed but dropped. The group is still marked
                        // and HBT is still incremented.
                        if (! isInRing[amine])
                            sum += dd;

                        usedGroup[pg.groupIndex[a]] = true;
                        // The HBT counters are read elsewhere. Every increment in this method
                        // needs hbtAIndex[amine] to be a valid row of HBT.
                        HBT[hbtAIndex[amine]][23]++;
                    } else if (minDist[0] == 4) {
                        if (! isInRing[amine])
                            sum += -0.6;

                        usedGroup[pg.groupIndex[a]] = true;
                        HBT[hbtAIndex[amine]][23]++;
                    } else if (minDist[0] == 5) {
                        if (! isInRing[amine])
                            sum += -0.3;

                        usedGroup[pg.groupIndex[a]] = true;
                        HBT[hbtAIndex[amine]][23]++;
                    }
                }
            } else if (pg.carboxy[a] == 1400) {
                if (dist[a] == 3) {
                    if (pkaBasicType[amine][3] == 1) {
                        String symb = getSymbol(a);
                        if (symb.equals("Br") || symb.equals("I"))
                            cyanoInc[amine] += -0.5;
                        else if (symb.equals("Cl"))
                            ClCount++;
                        else if (symb.equals("F"))
                            FCount++;

                    } else if (pkaBasicType[amine][3] == 3) { // prim
                        String symb = getSymbol(a);
                        if (symb.equals("Br") || symb.equals("I") )
                            cyanoInc[amine] += -0.3;
                        else if (symb.equals("Cl"))
                            ClCount++;
                        else if (symb.equals("F"))
                            FCount++;

                    } else if (dist[a] == 4) {
                        if (pkaBasicType[amine][3] == 1) {
                            if (isArAConnectHalogen(a))
                                sum += 0.28;
                        } else if (pkaBasicType[amine][3] == 2) {
                            if (isArAConnectHalogen(a))
                                sum += 0.62;
                        } else if (pkaBasicType[amine][3] == 3) {
                            if (isArAConnectHalogen(a))
                                sum += 1.02;
                        }
                    }
                }
            } else if (pg.carboxy[a] == 1) {
                String symb = getSymbol(a);
                if (symb.equals("O")) {
                    if (dist[a] == 4) {
                        if (pkaBasicType[amine][3] == 3)
                            sum += -0.7;
                        else if (pkaBasicType[amine][3] == 1)
                            sum += -0.4;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += -0.3;
                    } else if (dist[a] == 3) {
                        if (pkaBasicType[amine][3] == 1)
                            sum += -0.3;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += 0.7;
                        else if (pkaBasicType[amine][3] == 3)
                            sum += 0.5;
                    } else if (dist[a] > 4) {
                        if (dist[a] == 5) {
                            if (pkaBasicType[amine][0] == 3)
                                sum += -1.2;
                        } else if (pkaBasicType[amine][3] == 3)
                            sum += -0.7;
                        else if (pkaBasicType[amine][3] == 1)
                            sum += -0.2;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += -0.1;
                    }

                    if (isInRing[amine]) {
                        int y = isRingKeto(a);
                        // ri is a non-aromatic ring index of the amine. The term applies only when
                        // isRingKeto finds a ring and it is the same index.
                        if (y != -1 && ri == y)
                            sum += -1.2;
                    }
                }
            } else if (! isArA(a) && sAra[a] != 1) {
                if (sigmaAtomType[a] == 3) {
                    if (pg.carboxy[a] == -1) {
                        if (dist[a] == 2) {
                            if (pkaBasicType[amine][3] == 3)
                                sum += 0.8 * (1.0 + 0.3*etinCount);
                            else if (pkaBasicType[amine][3] == 2)
                                sum += 0.8 * (1.0 + 0.5*etinCount);
                            else if (pkaBasicType[amine][3] == 1)
                                sum += 0.35 * (1.0 + 0.5*etinCount);
                        }
                        // etinCount rises after the term is added, so the factor depends on how
                        // many such atoms came earlier in sphere order. For example, the third one
                        // at distance 2 with pkaBasicType[amine][3] == 3 adds 0.8 * (1.0 + 0.3 *
                        // 2) = 1.28.
                        etinCount++;
                    }
                } else if (dist[a] == 4) {
                    int chg = atomArray[a].getCharge();
                    if (chg == 0) {
                        // This reads the row of the neighbour a, not the amine, so pkaBasicType
                        // needs a row for every atom that can appear in the sphere.
                        if (pkaBasicType[a][0] == 1) {
                            if (pkaBasicType[amine][3] == 3)
                                sum += -0.3;
                            else if (pkaBasicType[amine][3] == 1)
                                sum += -0.35;
                            else if (pkaBasicType[amine][3] == 2)
                                sum += -0.25;

                            if (pkaBasicType[a][1] == 155)
                                sum += -0.2;
                        } else if (pkaBasicType[a][0] == 1000 || pkaBasicType[a][0] == 5 ||
                            pkaBasicType[a][0] == 2000) {
                            HBT[hbtAIndex[amine]][23]++;
                        }
                    }
                } else if (dist[a] == 3) {
                    int chg = atomArray[a].getCharge();
                    if ((pkaBasicType[a][0] != 1000 && pkaBasicType[a][0] != 2000) || chg != 0) {
                        // ri may be -1 here, when the amine is not in a ring. isRingEten receives
                        // it unchanged.
                        if (sigmaAtomType[a] == 2 && isRingEten(a, ri)) {
                            if (pkaBasicType[amine][3] == 3)
                                sum += -0.7;
                            else if (pkaBasicType[amine][3] == 2)
                                sum += -0.4;
                        }
                    } else if (pkaBasicType[amine][3] == 3) {
                        HBT[hbtAIndex[amine]][27]++;
                    } else if (pkaBasicType[amine][3] == 2) {
                        // Here the correction lands on the neighbour's cyanoInc entry. That lets
                        // it take effect even when the amine's own total is unchanged.
                        if (pkaBasicType[a][3] == 3)
                            cyanoInc[a] += -0.5;
                        else if (pkaBasicType[a][3] == 2) {
                            if (isInRing[a] && isInRing[amine]) {
                                if (! isTheSameRing(ri, a))
                                    HBT[hbtAIndex[amine]][23]++;
                            } else
                                HBT[hbtAIndex[amine]][23]++;
                        }
                    } else if (pkaBasicType[amine][3] == 1) {
                        HBT[hbtAIndex[amine]][23]++;
                    }
                } else if (dist[a] == 2) {
                    if (isTertButylGroup(a)) {
                        if (pkaBasicType[amine][3] == 3)
                            sum += -0.45;
                        else if (pkaBasicType[amine][3] == 1)
                            sum += -0.35;
                        else if (pkaBasicType[amine][3] == 2)
                            sum += -0.25;
                    } else if ((pkaBasicType[amine][1] == 20 || pkaBasicType[amine][1] == 25)
                        && pkaBasicType[amine][0] == 1000 && pkaBasicType[a][0] == 1000) {
                        sum += -2.4;
                    }
                }
            } else {

                // Only the last aromatic atom seen at each distance is kept in ara2, ara3 and
                // ara4. The flags stay set once any such atom turns up.
                if (dist[a] == 3) {
                    minArADist3 = true;
                    ara3 = a;
                } else if (dist[a] == 4) {
                    minArADist4 = true;
                    ara4 = a;
                } else if (dist[a] == 2) {
                    minArADist2 = true;
                    ara2 = a;
                }

                // The switch is on atomic number: 8 is oxygen, and 16, 34 and 52 are sulfur,
                // selenium and tellurium, which share one set of terms.
                int protonCount = atomArray[a].getAtno();

                switch (protonCount) {
                case 8:
                    if (pkaBasicType[amine][3] == 3) {
                        if (dist[a] == 3) {
                            sum += 1.5;
                        }
                        if (dist[a] == 4) {
                            sum += 0.5;
                        }
                    } else if (pkaBasicType[amine][3] == 2) {
                        if (dist[a] == 3) {
                            sum += 0.5;
                        }
                        if (dist[a] == 4) {
                            sum += 0.1;
                        }
                    }
                    break;
                case 34:
                case 16:
                case 52:
                    if (pkaBasicType[amine][3] == 3) {
                        if (dist[a] == 3) {
                            sum += 0.75;
                        }
                        if (dist[a] == 4) {
                            sum += 0.25;
                        }
                    } else if (pkaBasicType[amine][3] == 2) {
                        if (dist[a] == 3) {
                            sum += 0.3;
                        }
                        if (dist[a] == 4) {
                            sum += 0.1;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }

        // Fluorines count only from the distance-3 halogen branch. One or two add nothing; three
        // give 3 * -0.3 = -0.9.
        if (FCount > 2)
            cyanoInc[amine] += -FCount * 0.3;

        // Two chlorines give 2 * -0.4 = -0.8. A single chlorine adds nothing.
        if (ClCount >= 2)
            cyanoInc[amine] += -ClCount * 0.4;

        // The branches form one priority chain. A strained amine adds 0.0 and blocks every later
        // branch, and a distance-2 aromatic neighbour wins over distance 3, which wins over
        // distance 4. At most one aromatic correction is applied.
        if (pkaBasicType[amine][0] == 1000 || pkaBasicType[amine][0] == 2000) {
            if (isStrained(amine))
                sum += 0.0;
            else if (isAlphaAmineAcid())
                sum += 0.15;
            else if (minArADist2) {
                // ara2 is set whenever minArADist2 is true, so it is never -1 here. The same holds
                // for ara3 at 620 and ara4 at 630.
                if (isPyrroleLike(ara2)) {
                    if (pkaBasicType[amine][3] == 3)
                        sum += 2.3;
                    else if (pkaBasicType[amine][3] == 2)
                        sum += 1.9;
                    else if (pkaBasicType[amine][3] == 1)
                        sum += 1.2;
                } else
                    sum += 0.0;
            } else if (minArADist3) {
                if (pkaBasicType[amine][3] == 3)
                    sum += -0.5;
                else if (pkaBasicType[amine][3] == 2)
                    sum += -0.35;
                else if (pkaBasicType[amine][3] == 1)
                    sum += -0.35;

                if (isPyrroleLike(ara3))
                    sum += 0.5;
            } else if (minArADist4) {
                if (pkaBasicType[amine][3] == 1)
                    sum += -0.15;
                else if (pkaBasicType[amine][3] == 3)
                    sum += -0.2;
                else if (pkaBasicType[amine][3] == 2)
                    sum += -0.3;

                if (isPyrroleLike(ara4))
                    sum += 0.3;
            }
        }

        // The total is written to cyanoInc[amine] only here, after every sphere atom is scored.
        // The halogen terms at 402, 410, 592 and 595 go straight to cyanoInc[amine], and 508
        // writes to cyanoInc[a] (the neighbour, not the amine), so none of those pass through sum.
        cyanoInc[amine] += sum;
    }

}
