package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Tautomerization {
    Molecule oMol;
    MolAtom[] atomArray;
    Interaction HBDA;
    int[][] cHtab;
    int[][] bHtab;
    int dCount;
    int aCount;
    protected int[][] tAtoms;
    protected int[][] tPath;
    int atomCount;
    int tautomerCount;
    int[] delocAble;
    int[][] tHCount;
    int[][] tECount;
    int[][] tLPCount;
    int[][] tRCount;
    int[][] implicitRCount;
    int[] gn;
    int[] nbCount;
    int[] protonC;
    int[] donorType;
    int[] acceptorType;
    int[][][] tCtab;
    int[][][] tBtab;
    int aSize;
    int actMultiplicity;
    boolean tauStop;
    boolean latentTautomer;
    boolean chargeFlag;
    boolean falseTautomer;
    boolean radicalExist;
    boolean TauCreated;
    boolean methylDonor;
    int ActDonorType;
    int ActAcceptorType;
    boolean getResStructures = false;
    boolean getMajorRestructures = true;
    int tautomerType;
    boolean protectAromacity = true;
    boolean excludeAntiAromaticity = true;
    boolean protectRadicalCount = true;
    int AraOx;
    int sMax = 15;
    boolean sTStop;
    int araCount;
    int[][] tauCouples;

    private void setDonorType(int don, int ti) {
        // Six slots, all -1 meaning "no donor type"; callers only read the first actMultiplicity
        // of them (1 normally, 6 for radical donors or resonance mode).
        this.donorType = new int[6];
        for (int i = 0; i < 6; ++i) {
            this.donorType[i] = -1;
        }
        // Path layout is acceptor, acceptor neighbour, ..., donor neighbour, donor.
        int donNb = this.tPath[ti][this.tPath[ti].length - 2];
        int acc = this.tPath[ti][0];
        int accNb = this.tPath[ti][1];
        int lpc = this.getParentLPCount(don);
        int dbc = 0;
        int pchg = 0;
        this.methylDonor = false;
        this.actMultiplicity = 1;
        // Runs before the mode branches, so a type 1 in slot 0 set here is seen by the
        // "donorType[0] != 1" test in the charged/radical branch.
        if (this.radicalExist && this.getParentRCount(don) > 0) {
            this.donorType[4] = 8;
            this.donorType[5] = 7;
            if (this.getBondType(acc, accNb) > 1) {
                this.donorType[0] = 1;
            }
            this.actMultiplicity = 6;
        }
        if (this.getResStructures) {
            this.actMultiplicity = 6;
            pchg = this.getParentCharge(don);
            dbc = this.getParentBType(don, donNb);
            if (lpc > 0) {
                this.donorType[1] = 3;
            }
            if (pchg < 0) {
                if (lpc > 0) {
                    this.donorType[1] = 3;
                } else if (dbc > 1) {
                    this.donorType[2] = 2;
                    if (this.donorType[0] == 1) {
                        this.donorType[3] = 6;
                    }
                }
            }
            if (dbc > 1) {
                if (pchg == 0 || pchg > 0) {
                    this.donorType[2] = 2;
                }
                if (this.donorType[0] == 1) {
                    this.donorType[3] = 6;
                }
            }
            if (pchg == 0) {
                if (this.isSingleBonded(don)) {
                    if (!(this.protonC[don] == 6 || lpc <= 0)) {
                        this.donorType[1] = 3;
                    }
                } else if (dbc > 1) {
                    this.donorType[2] = 2;
                } else {
                    this.donorType[2] = 2;
                }
            }
        } else if (!(this.chargeFlag || this.radicalExist)) {
            if (this.isSingleBonded(don)) {
                if (this.protonC[don] == 6 && this.getParentHCount(don) != 0) {
                    this.methylDonor = true;
                    this.donorType[0] = 3;
                } else if (lpc > 0) {
                    if (this.getParentHCount(don) != 0) {
                        this.donorType[0] = 3;
                    }
                } else if (this.protonC[don] > 10 && this.getParentHCount(don) != 0) {
                    this.methylDonor = true;
                    this.donorType[0] = 3;
                }
            } else if (lpc > 0) {
                if (this.getParentHCount(don) != 0 && this.isKetene(don)) {
                    this.donorType[0] = 3;
                }
            } else if (this.isCHdbX(don)) {
                this.donorType[0] = 3;
            }
        } else {
            pchg = this.getParentCharge(don);
            dbc = this.getBondType(don, donNb);
            if (this.donorType[0] != 1) {
                if (pchg < 0) {
                    if (lpc != 0) {
                        if (this.isRightLP(don)) {
                            this.donorType[0] = 3;
                        } else if (dbc > 1) {
                            this.donorType[0] = 2;
                        }
                    } else if (dbc > 1) {
                        this.donorType[0] = 2;
                    }
                } else if (pchg == 0) {
                    if (this.isSingleBonded(don)) {
                        if (this.protonC[don] == 6 && this.getParentHCount(don) != 0) {
                            this.methylDonor = true;
                            this.donorType[0] = 3;
                        } else if (lpc > 0) {
                            this.donorType[0] = 3;
                        }
                    } else if (dbc > 1) {
                        this.donorType[0] = 2;
                    }
                }
            } else if (dbc > 1 && don == accNb) {
                this.donorType[0] = 6;
            }
        }
    }

    private boolean isCHdbX(int a) {
        if (this.isArA(a)) {
            return false;
        }
        // Aromatic atoms and atoms without H are never accepted; a carbon also needs exactly two
        // neighbours.
        if (this.getParentHCount(a) == 0) {
            return false;
        }
        if (this.protonC[a] == 6) {
            if (this.nbCount[a] != 2) {
                return false;
            }
            for (int i = 0; i < this.cHtab[a].length; ++i) {
                int nb = this.cHtab[a][i];
                if (nb >= this.atomCount) continue;
                int bt = this.getParentBType(nb, a);
                if (bt != 2) continue;
                return true;
            }
        }
        return true;
    }

    private boolean isKetene(int a) {
        // Needs atomic number 7 with exactly one neighbour of atomic number 7 or less, double
        // bonded to it and carrying a second double bond.
        if (this.protonC[a] != 7) {
            return false;
        }
        if (this.nbCount[a] != 1) {
            return false;
        }
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nnb;
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount) continue;
            if (this.protonC[nb] > 7) {
                return false;
            }
            int bt = this.getParentBType(nb, a);
            if (bt == -1) {
                return false;
            }
            if (bt != 2) continue;
            for (int j = 0; j < this.cHtab[nb].length; ++j) {
                nnb = this.cHtab[nb][j];
                if (nnb >= this.atomCount || nnb == a || (bt = this.getParentBType(nnb, nb)) != 2) continue;
                return true;
            }
        }
        return false;
    }

    private boolean isRightLP(int don) {
        // A lone pair counts unless the atom is aromatic and has a multiple bond.
        if (!this.isArA(don) || this.isSingleBonded(don)) {
            return true;
        }
        return false;
    }

    private boolean isHSender(int don) {
        // Never true in resonance mode; a methyl donor always qualifies, otherwise both types must
        // be 3 and the donor must be non-negative and carry H.
        if (!this.getResStructures) {
            if (this.methylDonor) {
                return true;
            }
            if (this.ActDonorType == 3 && this.ActAcceptorType == 3) {
                if (this.getParentCharge(don) < 0) {
                    return false;
                }
                if (this.getParentHCount(don) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setAcceptorType(int acc, int ti) {
        int accNb = this.tPath[ti][1];
        // The donor is the last path atom, so "don == accNb" holds only when donor and acceptor
        // are directly bonded along the path; slot types 6, 7 and 8 survive only in that case.
        int don = this.tPath[ti][this.tPath[ti].length - 1];
        this.acceptorType = new int[6];
        for (int i = 0; i < 6; ++i) {
            this.acceptorType[i] = -1;
        }
        int accType = -1;
        boolean find = false;
        // Marker for an acceptor type still undecided; the loop below resolves it per slot to 4
        // when that slot's donor type is 3, otherwise to 5.
        int QUESTION = -2;
        boolean RadAcc = false;
        if (!this.chargeFlag && !this.radicalExist) {
            if (this.getBondType(acc, accNb) > 1) {
                accType = 3;
                find = true;
            } else if (this.isNeutralHole(acc, ti)) {
                accType = 4;
                find = true;
            }
        } else {
            if (this.getParentRCount(acc) > 0) {
                RadAcc = true;
            }
            if (this.getParentCharge(acc) > 0) {
                if (this.getBondType(acc, accNb) > 1) {
                    if (don == accNb) {
                        accType = QUESTION;
                        find = true;
                    } else {
                        if (this.isSingleBonded(acc)) {
                            accType = 4;
                        } else {
                            accType = 5;
                        }
                        find = true;
                    }
                } else {
                    accType = 4;
                    find = true;
                }
            } else if (this.getBondType(acc, accNb) > 1) {
                accType = 3;
                find = true;
            } else if (this.isNeutralHole(acc, ti)) {
                accType = 4;
                find = true;
            }
        }
        if (!find) {
            accType = 3;
        }
        // Reads and may clear donorType slots, so setDonorType must run first for the same path;
        // only the first actMultiplicity slots are examined.
        for (int i = 0; i < this.actMultiplicity; ++i) {
            if (this.donorType[i] == 8) {
                if (don == accNb && RadAcc) {
                    this.acceptorType[i] = 8;
                } else {
                    this.donorType[i] = -1;
                }
            } else if (this.donorType[i] == 3 && accType == QUESTION) {
                this.acceptorType[i] = 4;
            } else if (this.donorType[i] == 6) {
                if (don == accNb) {
                    this.acceptorType[i] = 6;
                } else {
                    this.donorType[i] = -1;
                }
            } else if (accType == QUESTION) {
                this.acceptorType[i] = 5;
            } else {
                this.acceptorType[i] = accType;
            }
            // accType is always 3, 4, 5 or QUESTION by this point, so a type 1 donor slot is
            // always dropped when the donor is adjacent.
            if (this.donorType[i] == 1 && don == accNb && accType != 1) {
                this.donorType[i] = -1;
                this.acceptorType[i] = -1;
            }
            if (this.donorType[i] == 7) {
                if (don == accNb) {
                    if (RadAcc) {
                        this.acceptorType[i] = 7;
                    } else {
                        this.donorType[i] = -1;
                        this.acceptorType[i] = -1;
                    }
                } else {
                    this.donorType[i] = -1;
                    this.acceptorType[i] = -1;
                }
            }
        }
    }

    private boolean isNeutralHole(int a, int ti) {
        // A hole needs no lone pair, no radical and fewer bonding electrons than a closed shell.
        if (this.getParentLPCount(a) == 0 && this.getParentRCount(a) == 0) {
            int be = this.getBondingECount(a, ti);
            if (this.isOpenShell(a, be)) {
                return true;
            }
        }
        return false;
    }

    private int getBondingECount(int a, int ti) {
        // Electrons counted twice per unit: e.g. ECount 0, one H, a single and a double bond to
        // non-delocalizable neighbours gives 0 + 2 + 2*(1+2) = 8.
        int be = 2 * this.getParentECount(a);
        be += 2 * this.getParentHCount(a);
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            // Neighbours marked delocalizable (delocAble not -1) do not contribute bond electrons.
            if (nb >= this.atomCount || this.delocAble[nb] != -1) continue;
            be += 2 * this.oMol.getBond(this.bHtab[a][nb]).getType();
        }
        return be;
    }

    private int getValenceCount(int a, int ti) {
        int ai = this.getDonAccIndex(a);
        // Returns -1 for atoms that are not donors or acceptors.
        if (ai == -1) {
            return -1;
        }
        int RAD1Count = 0;
        int RAD2Count = 0;
        if (this.radicalExist) {
            RAD1Count = this.tRCount[ti][ai];
        }
        if (this.chargeFlag || this.radicalExist) {
            RAD2Count = this.implicitRCount[ti][ai];
        }
        int lpc = this.tLPCount[ti][ai];
        int be = 2 * this.tECount[ti][a];
        be += 2 * this.tHCount[ti][ai];
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount || this.delocAble[nb] != -1) continue;
            be += 2 * this.oMol.getBond(this.bHtab[a][nb]).getType();
        }
        // Radical electrons count once each and lone pairs twice, e.g. 2 lone pairs, 1 H, one
        // single bond: 2 + 2 + 4 = 8.
        be += RAD1Count + 2 * lpc + RAD2Count;
        return be;
    }

    private boolean isOpenShell(int a, int ve) {
        // Closed-shell limits: 8 up to atomic number 10, otherwise 12 for group numbers above 5
        // and 10 for the rest.
        if (this.protonC[a] <= 10) {
            if (ve < 8) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] > 5) {
            if (ve < 12) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] <= 5 && ve < 10) {
            return true;
        }
        return false;
    }

    private boolean isRightShell(int ai, int ti) {
        int a = this.getDonAccAtom(ai);
        // Atoms off the current path and radical atoms are accepted without counting.
        if (!this.isPathAtom(a, ti)) {
            return true;
        }
        if (this.radicalExist && this.getParentRCount(a) > 0) {
            return true;
        }
        int ve = this.getValenceCount(a, ti);
        if (this.protonC[a] <= 10) {
            if (ve == 8) {
                return true;
            }
            // Below an octet only carbon is accepted; above 8 the atom is rejected.
            if (ve < 8) {
                if (this.protonC[a] == 6) {
                    return true;
                }
                return false;
            }
        } else if (this.gn[this.protonC[a]] > 5) {
            // Heavier atoms are accepted only with an even count within their limit.
            if (ve <= 12 && !this.isOddNumber(ve)) {
                return true;
            }
        } else if (this.gn[this.protonC[a]] <= 5 && ve <= 10 && !this.isOddNumber(ve)) {
            return true;
        }
        return false;
    }

    private void storeSimpleADorAAorDD(int d, int a, int ti) {
        // Row actT of tAtoms marks the acceptor with 1 and the donor with -1; it is remarked below
        // whenever a tautomer is accepted and tautomerCount moves on.
        int actT = this.tautomerCount;
        int ai = this.getDonAccIndex(a);
        int di = this.getDonAccIndex(d);
        this.tAtoms[actT][ai] = 1;
        this.tAtoms[actT][di] = -1;
        boolean lpStored = false;
        boolean find = false;
        // Order matters: setAcceptorType reads and may clear the donor slots filled here.
        this.setDonorType(d, actT);
        this.setAcceptorType(a, actT);
        this.TauCreated = false;
        // Cleared so isHSender and the checks in isAllowedCouple see no type left from an earlier
        // couple.
        this.ActAcceptorType = -1;
        this.ActDonorType = -1;
        if (this.isAllowedCouple(d, a, actT)) {
            for (int i = 0; i < this.actMultiplicity && !this.tauStop; ++i) {
                this.ActDonorType = this.donorType[i];
                this.ActAcceptorType = this.acceptorType[i];
                this.latentTautomer = false;
                this.TauCreated = false;
                if (this.ActDonorType != -1) {
                    this.CopyPath(actT, ti);
                    this.setTautomer(actT);
                    if (this.isTautomerRight(actT)) {
                        this.setSimpleTauCounter(actT, d, a);
                        this.tauCouples[actT][0] = 0;
                        this.tauCouples[actT][1] = 0;
                    }
                }
                // The latent path is stored at most once per call, whether or not any slot yields
                // a tautomer.
                if (!this.TauCreated && !lpStored) {
                    this.latentTautomer = true;
                    this.storeLatentPath(d, a, actT);
                    lpStored = true;
                }
                if (this.TauCreated) {
                    find = true;
                    if (!lpStored) {
                        this.latentTautomer = true;
                        this.storeLatentPath(d, a, actT);
                        lpStored = true;
                    }
                    actT = this.tautomerCount;
                    this.tAtoms[actT][ai] = 1;
                    this.tAtoms[actT][di] = -1;
                }
            }
            // Clears the row that was prepared but left unused by the last slot.
            this.resetTa(actT);
        } else {
            this.resetTa(actT);
            this.latentTautomer = true;
            this.storeLatentPath(d, a, actT);
        }
        // Two rows are kept in reserve, so generation stops once tautomerCount reaches aSize - 2.
        if (this.tautomerCount >= this.aSize - 2) {
            this.tauStop = true;
        }
        // Separate soft limit (sMax, 15 by default); it only sets sTStop and does not end this
        // loop.
        if (this.tautomerCount >= this.sMax) {
            this.sTStop = true;
        }
        // The loop resets TauCreated per slot, so this restores it if any slot succeeded.
        if (find) {
            this.TauCreated = true;
        }
    }

    private boolean isACEdgeTriplebonded(int ti) {
        int a1 = this.tPath[ti][0];
        int a2 = this.tPath[ti][1];
        // Only tautomer type 1 can match.
        if (this.tautomerType == 1 && this.oMol.getBond(this.bHtab[a1][a2]).getType() == 3) {
            return true;
        }
        return false;
    }

    private boolean isACEdgeKeteneLike(int ai) {
        int c = 0;
        // Counts double and triple bonds; two or more means cumulated or ketene-like, and other
        // tautomer types always give false.
        if (this.tautomerType == 1) {
            for (int i = 0; i < this.cHtab[ai].length; ++i) {
                int nb = this.cHtab[ai][i];
                if (nb >= this.atomCount) continue;
                int bt = this.oMol.getBond(this.bHtab[ai][nb]).getType();
                if (bt != 2 && bt != 3) continue;
                ++c;
            }
        }
        if (c >= 2) {
            return true;
        }
        return false;
    }

    private void CopyPath(int tnew, int texist) {
        // An existing path in the target row is kept, not overwritten.
        if (this.tPath[tnew] == null) {
            int L = this.tPath[texist].length;
            this.tPath[tnew] = new int[L];
            for (int i = 0; i < L; ++i) {
                this.tPath[tnew][i] = this.tPath[texist][i];
            }
        }
    }

    private void setSimpleTauCounter(int ti, int d, int a) {
        if (this.chargeFlag) {
            this.setBaseTauCharge(ti);
        }
        this.setBaseHCount(ti);
        this.setTauLPCount(ti);
        // Checks run in this order and each later one is skipped once falseTautomer is set; a
        // tautomer is counted only if none rejects it and it is not a duplicate.
        if (this.getResStructures && this.getMajorRestructures && !this.falseTautomer) {
            this.isLowEnergyLewisStructure(ti);
        }
        if (!this.getResStructures && this.protectRadicalCount) {
            this.isRadicalCountChanged(ti);
        }
        if (!this.falseTautomer && !this.getResStructures && this.protectAromacity) {
            int ac = this.getAromaticAtomCount(ti);
            // Fewer aromatic atoms than the parent structure means aromaticity was lost, so the
            // tautomer is rejected.
            if (this.araCount > ac) {
                this.falseTautomer = true;
            }
        }
        if (!(this.falseTautomer || this.getResStructures || !this.excludeAntiAromaticity)) {
            this.isAntiAromatic(ti);
        }
        if (!(this.falseTautomer || this.isTauExistYet(ti))) {
            ++this.tautomerCount;
            this.TauCreated = true;
        }
    }

    private void isLowEnergyLewisStructure(int ti) {
        int size = this.dCount + this.aCount;
        int i = 0;
        // A radical increase marks the structure false but does not return, so the charge and
        // radical decrease tests below still run.
        if (this.isRadicalCountIncreased(ti)) {
            this.falseTautomer = true;
        }
        // A structure with fewer charges (or, next, fewer radicals) than its parent returns here
        // and skips every per-atom rejection check below.
        if (this.isChgCountDecreased(ti)) {
            return;
        }
        if (this.isRadCountDecreased(ti)) {
            return;
        }
        if (!this.getResStructures && this.isAromationBreaked(ti)) {
            this.falseTautomer = true;
        }
        if (this.isMultiChargeFormed(ti)) {
            this.falseTautomer = true;
        }
        if (this.isRingKetenFormed(ti)) {
            this.falseTautomer = true;
        }
        // Per-atom checks over donor and acceptor indices stop as soon as one rejects the
        // structure.
        while (i < size && !this.falseTautomer) {
            if (!this.isRightShell(i, ti) && !this.isNO2Form(i, ti)) {
                this.falseTautomer = true;
            }
            if (this.isChargeRepulsionCouple(i, ti)) {
                this.falseTautomer = true;
            }
            if (this.isCarbonChegedBond(i, ti)) {
                this.falseTautomer = true;
            }
            if (this.tautomerType != 2 && this.isAllowedChargeFormation(i, ti)) {
                this.falseTautomer = true;
            }
            ++i;
        }
    }

    private boolean isChgCountDecreased(int ti) {
        int i;
        // Tautomer type 2 never counts as a charge decrease.
        if (this.tautomerType != 2) {
            int size = this.dCount + this.aCount;
            int pChgCount = 0;
            int cChgCount = 0;
            // Sums absolute charges over donor and acceptor atoms, e.g. parent +1 and -1 gives 2;
            // if the child has both neutral, 0 < 2 and this returns true.
            for (i = 0; i < size; ++i) {
                int a = this.getDonAccAtom(i);
                int c = this.getParentCharge(a);
                if (c < 0) {
                    pChgCount += -1 * c;
                } else {
                    pChgCount += c;
                }
                if ((c = this.getResonantCharge(a, ti)) < 0) {
                    cChgCount += -1 * c;
                    continue;
                }
                cChgCount += c;
            }
            if (cChgCount < pChgCount) {
                return true;
            }
        }
        return false;
    }

    private boolean isRadCountDecreased(int ti) {
        int i;
        if (this.tautomerType != 2) {
            int size = this.dCount + this.aCount;
            int pRCount = 0;
            int cRCount = 0;
            for (i = 0; i < size; ++i) {
                int a = this.getDonAccAtom(i);
                int c = this.getParentRCount(a);
                if (c < 0) {
                    pRCount += -1 * c;
                } else {
                    pRCount += c;
                }
                if ((c = this.getResonantRCount(a, ti)) < 0) {
                    cRCount += -1 * c;
                    continue;
                }
                cRCount += c;
            }
            if (cRCount < pRCount) {
                return true;
            }
        }
        return false;
    }

    private boolean isNO2Form(int ai, int ti) {
        int a = this.getDonAccAtom(ai);
        int bc = this.getBECount(a, ai, ti);
        return this.isNO2TypeForm(a, bc, ti);
    }

    private boolean isAromationBreaked(int ti) {
        int z = 0;
        int y = 0;
        // Only aromatic atoms that have a connection row in this tautomer are tested; atoms
        // without one are skipped.
        for (int i = 0; i < this.atomCount; ++i) {
            if (this.tCtab[ti][i] == null || !this.isArA(i)) continue;
            if (this.protonC[i] == 6) {
                boolean pe = false;
                if (this.isParentCarbonExocylic(i)) {
                    ++z;
                    pe = true;
                }
                boolean che = false;
                if (this.isChildCarbonExocylic(i, ti)) {
                    ++y;
                    che = true;
                }
                if (this.getResonantCharge(i, ti) != 0) {
                    boolean cond = false;
                } else if (this.isPzBondExist(i, ti)) {
                    boolean cond = false;
                } else if (this.isHiddenHole(i, ti)) {
                    boolean cond = false;
                } else {
                    // An aromatic carbon with no charge, no double bond to an aromatic neighbour,
                    // no hidden hole and no exocyclic C=C in either structure marks aromaticity as
                    // broken.
                    if (!pe && !che) {
                        return true;
                    }
                    boolean cond = false;
                }
            } else if (this.protonC[i] == 7) {
                if (this.getResonantLPCount(i, ti) != 0) {
                    boolean cond = false;
                } else if (this.getResonantCharge(i, ti) < 0) {
                    boolean cond = false;
                } else if (this.isPzBondExist(i, ti)) {
                    boolean cond = false;
                } else {
                    // An aromatic nitrogen without lone pair, negative charge or aromatic double
                    // bond must be a positively charged all-single-bonded nitrogen, otherwise
                    // aromaticity is broken.
                    if (!this.isNPlusHole(i, ti)) {
                        return true;
                    }
                    boolean cond = false;
                }
            }
        }
        // The number of exocyclic C=C carbons must be the same in parent and child; e.g. z = 1 and
        // y = 0 returns true.
        if (z == 0 && y == 0 || z == y) {
            return false;
        }
        return true;
    }

    private boolean isPzBondExist(int i, int ti) {
        // Assumes tCtab[ti][i] is not null; the caller checks it first.
        for (int j = 0; j < this.tCtab[ti][i].length; ++j) {
            int a2 = this.tCtab[ti][i][j];
            if (this.tBtab[ti][i][j] != 2 || !this.isArA(a2)) continue;
            return true;
        }
        return false;
    }

    private boolean isDoubleBondedAtom(int ai) {
        for (int i = 0; i < this.cHtab[ai].length; ++i) {
            int nb = this.cHtab[ai][i];
            if (nb >= this.atomCount) continue;
            int bt = this.oMol.getBond(this.bHtab[ai][nb]).getType();
            if (bt < 2) continue;
            return true;
        }
        return false;
    }

    private boolean isUnsaturatedBondExist(int i, int ti) {
        if (this.tCtab[ti][i] != null) {
            for (int j = 0; j < this.tCtab[ti][i].length; ++j) {
                if (this.tBtab[ti][i][j] < 2) continue;
                return true;
            }
        }
        return false;
    }

    private boolean isHiddenHole(int i, int ti) {
        // Decided by the first non-aromatic double-bonded neighbour that is more electronegative:
        // a hole only if that neighbour is not in a ring. Assumes tCtab[ti][i] is not null.
        for (int j = 0; j < this.tCtab[ti][i].length; ++j) {
            int a2 = this.tCtab[ti][i][j];
            if (this.tBtab[ti][i][j] != 2 || this.isArA(a2)) continue;
            MolAtom atom = this.atomArray[i];
            int en1 = MolAtom.electronegOf(this.protonC[i]);
            MolAtom atom1 = this.atomArray[a2];
            int en2 = MolAtom.electronegOf(this.protonC[a2]);
            if (en2 <= en1) continue;
            if (!this.HBDA.charge.isInRing[a2]) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isParentCarbonExocylic(int a) {
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount || this.isArA(nb) || this.protonC[nb] != 6) continue;
            int bt = this.getParentBType(nb, a);
            if (bt != 2) continue;
            // Side effect: AraOx keeps the last exocyclic carbon found, by either this method or
            // the child variant.
            this.AraOx = nb;
            return true;
        }
        return false;
    }

    private boolean isChildCarbonExocylic(int a, int tChild) {
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount || this.isArA(nb) || this.protonC[nb] != 6) continue;
            int bt = this.getResonantBondType(a, nb, tChild);
            if (bt != 2) continue;
            this.AraOx = nb;
            return true;
        }
        return false;
    }

    private boolean isNPlusHole(int a, int ti) {
        // True only if every neighbour is single bonded in this tautomer and the atom carries a
        // positive charge there.
        for (int i = 0; i < this.cHtab[a].length; ++i) {
            int nb = this.cHtab[a][i];
            if (nb >= this.atomCount) continue;
            int bt = this.getResonantBondType(a, nb, ti);
            if (bt == 1) continue;
            return false;
        }
        if (this.getResonantCharge(a, ti) > 0) {
            return true;
        }
        return false;
    }

    private boolean isMultiChargeFormed(int ti) {
        int size = this.dCount + this.aCount;
        for (int i = 0; i < size; ++i) {
            int ai = this.getDonAccAtom(i);
            // Only atoms with atomic number up to 10 are tested; any charge of magnitude 2 or more
            // rejects the structure.
            if (this.protonC[ai] > 10) continue;
            int chg = this.getResonantCharge(ai, ti);
            if (chg < 2 && chg > -2) continue;
            return true;
        }
        return false;
    }
}
