package beldetia.marvin.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CNode;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;
import java.util.BitSet;

/**
 * For cleaning molecules.
 * 
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    /**
     * cssr[r] holds ring r; its length is used as the ring size.
     */
    int[][] cssr;

    /**
     * Ligand list.
     */
    int[][] ctab;

    /**
     * btab[i][j] is the index of the bond between atoms i and j.
     */
    int[][] btab;

    /**
     * One entry per atom plus a final element holding the next free fragment id.
     */
    int[] fragID;

    /**
     * Indexed by two bond indices. Every write sets both entries with opposite signs, so
     * intang[a][b] == -intang[b][a].
     */
    double[][] intang;

    /**
     * atomInRing[i] lists the rings containing atom i. Entry 0 is compared to tell whether two
     * atoms lie in different rings.
     */
    int[][] atomInRing;

    /**
     * Atom flags.
     */
    int[] atomFlags;

    /**
     * If atom is spiro atom, set internal angle around it.
     * 
     * @param idx
     *            atom index
     * @param an
     *            ligand atom indices list
     * @param rs
     *            ring sets
     * @param btab
     *            bond table
     * @param intang
     *            internal angle array
     * @param m
     *            molecule
     * @return <code>true</code> if internal angle array is changed
     */
    static boolean calcIntAngAroundSpiroAtom(int idx, int[] an,
            BitSet[] rs, int[][] btab, double[][] intang, MoleculeGraph m) {
        MolAtom centerAtom = m.getAtom(idx);
        int l = centerAtom.getBondCount();
        // Positions of the fixed ligands (z == 2). an must list ligands in the same order as
        // getLigand, so that an[bi[i]] is the matching atom index.
        int[] tmp = new int[l];
        int n = 0;
        for (int i = 0; i < l; i++) {
            MolAtom lig = (MolAtom) centerAtom.getLigand(i);
            if (lig.getZ() == 2) {
                tmp[n++] = i;
            }
        }
        int nonFixedC = l - n;
        int[] bi = new int[n];
        System.arraycopy(tmp, 0, bi, 0, n);
        // diffs[i] is used below as the width of the gap between fixed ligand i and the next one,
        // cyclically.
        double[] angles = MolPainter.bondAngles(centerAtom, bi);
        double[] diffs = MolPainter.calcAngleDiffs(angles, bi, null);
        n = 0;
        l = bi.length;
        for (int i = 0; i < l; i++) {
            int id1 = an[bi[i]];
            int id2 = an[bi[(i + 1) % l]];
            if (!inTheSameRing(id1, id2, rs)) {
                n++;
            }
        }
        // With no gap outside a common ring there is nowhere to put the free ligands, and intang
        // is left untouched.
        if (n <= 0) {
            return false;
        }
        int possiblePos = n;
        // Non-fixed ligands are shared out among the gaps between consecutive fixed ligands that
        // do not lie in one common ring; gaps inside a ring get none.
        int arrangeC = nonFixedC / n;
        int ac = an.length;
        int ref = -1;
        double dfi_ref = 0;
        int b0 = -1;
        int j = 1;
        for (int i = 0; i < l; i++) {
            int id1 = an[bi[i]];
            int id2 = an[bi[(i + 1) % l]];
            if (!inTheSameRing(id1, id2, rs)) {
                n--;
                if (ref == -1) {
                    ref = indexOf(an, id1);
                    b0 = btab[id1][idx];
                }
                if (n == 0) {
                    // The last open gap takes what the integer division left over. With 5
                    // non-fixed ligands and 2 gaps, the first gets 2 and this one 5 - 1 * 2 = 3.
                    arrangeC = nonFixedC - (possiblePos - 1) * arrangeC;
                }
                // The ligands of a gap split its width into arrangeC + 1 equal parts. A gap of
                // width w holding 2 ligands places them at w/3 and 2w/3.
                double fi_0 = diffs[i] / (arrangeC + 1);
                int count = 0;
                // j is not reset between gaps, so each non-fixed ligand is placed once, walking an
                // cyclically from ref, with at most ac - 1 ligands visited in all.
                for (; j < ac && count < arrangeC; j++) {
                    int ligand = an[(ref + j) % ac];
                    MolAtom ligandAtom = (MolAtom) m.getAtom(ligand);
                    if (ligandAtom.getZ() != 2) {
                        int b = btab[idx][ligand];
                        double fi;
                        // Angles are measured from b0, the bond to the first fixed ligand of the
                        // first open gap. dfi_ref adds the widths of the gaps already passed, and
                        // the reverse entry is stored negated.
                        intang[b0][b] = fi = ++count * fi_0 + dfi_ref;
                        intang[b][b0] = -fi;
                    }
                }
            }
            // Gap widths are summed only from the first open gap on, because every angle here is
            // relative to b0.
            if (ref >= 0) {
                dfi_ref += diffs[i];
            }
        }

        resolveIntAngFromReference(an[ref], idx, btab, an, intang);
        return true;
    }

    /**
     * Checks whether the atom lies outside the polygon formed by the
     * non-shared bonds of the rings containing it.
     * 
     * @param idx
     *            atom index
     * @param btab
     *            bond table
     * @param cssr
     *            ring table
     * @param inRing
     *            list of rings containing the atom
     * @param m
     *            molecule
     * @return <code>true</code> if the atom is not inside that polygon
     */
    static boolean isConvexInRings(int idx, int[][] btab, int[][] cssr,
            int[] inRing, MoleculeGraph m) {
        BitSet[] bs = new BitSet[inRing.length];
        for (int i = inRing.length - 1; i >= 0; i--) {
            int ridx = inRing[i];
            BitSet rbs = generateRingBondSet(cssr[ridx], btab);
            bs[i] = rbs;
        }
        BitSet joinedRingBonds = new BitSet();
        for (int i = bs.length - 1; i >= 0; i--) {
            joinedRingBonds.or(bs[i]);
        }
        BitSet common = new BitSet();
        BitSet tmp = new BitSet();
        // Each tmp is bs[i] intersected with every set, so common becomes the bonds shared by all
        // rings holding the atom. Removing them from the union leaves the outline of the fused
        // rings.
        for (int i = bs.length - 1; i >= 0; i--) {
            tmp.clear();
            tmp.or(bs[i]);
            for (int j = bs.length - 1; j >= 0; j--) {
                tmp.and(bs[j]);
            }
            common.or(tmp);
        }
        joinedRingBonds.andNot(common);
        int[] atomIdxes = convertBondToContinuousAtomIndex(joinedRingBonds, m);
        int l = atomIdxes.length;
        int n = 0;
        for (int i = 0; i < l; i++) {
            if (atomIdxes[i] == idx) {
                n = i;
                break;
            }
        }
        // The atom itself is dropped from the outline, so the test asks whether it lies inside the
        // polygon spanned by the other outline atoms.
        l--;
        int[] modIdxes = new int[l];
        System.arraycopy(atomIdxes, 0, modIdxes, 0, n);
        System.arraycopy(atomIdxes, n + 1, modIdxes, n, l - n);
        // Coordinates are packed as x, y pairs in outline order.
        double[] c = new double[2 * l];
        n = 0;
        for (int i = 0; i < l; i++) {
            MolAtom a = (MolAtom) m.getAtom(modIdxes[i]);
            c[n++] = a.getX();
            c[n++] = a.getY();
        }
        MolAtom a = (MolAtom) m.getAtom(idx);
        double[] atomc = new double[] { a.getX(), a.getY() };
        return !inpoly(c, atomc);
    }

    /**
     * Sets the internal angles of the non-fixed ligands around the atom as
     * multiples of <code>fi_0</code>, measured from bond <code>b0</code>.
     */
    static void setUnsetIntang(int idx, int ref, int[] an, MoleculeGraph m,
            int[][] btab, double fi_0, int b0, double[][] intang) {
        int ac = an.length;
        int n = 1;
        // Non-fixed ligands are placed at fi_0, 2 fi_0, ... from b0, in the order they follow
        // an[ref] cyclically. Fixed ligands (z == 2) are skipped and keep their angles.
        for (int i = 1; i < ac; i++) {
            int ligand = an[(ref + i) % ac];
            MolAtom ligandAtom = (MolAtom) m.getAtom(ligand);
            if (ligandAtom.getZ() != 2) {
                int b = btab[idx][ligand];
                double fi;
                {
                    fi = n++ * fi_0;
                    intang[b0][b] = fi;
                    intang[b][b0] = -fi;
                }
            }
        }
        resolveIntAngFromReference(an[ref], idx, btab, an, intang);
    }

    /**
     * Identify the largest ring.
     * 
     * @param pool
     *            ring index list
     * @param cssr
     *            ring table
     * 
     * @return the index of the largest ring, or the negated largest size if
     *         no ring is larger than the last one of the pool
     */
    static int getLargestRingIdx(int[] pool, int[][] cssr) {
        int largestIdx = -1;
        int largestSize = -1;
        // Stays true unless some ring earlier in the pool is strictly larger than the last one.
        // Sizes {6, 5} give the index of the 6-ring, while {5, 6} or {6, 6} give -6.
        boolean equalRings = true;
        for (int i = pool.length - 1; i >= 0; i--) {
            int l = cssr[pool[i]].length;
            if (l > largestSize) {
                largestIdx = pool[i];
                largestSize = l;
                if (equalRings && i < pool.length - 1) {
                    equalRings = false;
                }
            }
        }
        return equalRings ? -largestSize : largestIdx;
    }

    /**
     * Sets the z coordinate of the atoms flagged as fixed to 2.
     * 
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     */
    static void fixFixedAtoms(MoleculeGraph m, int[] atomFlags) {
        int ac = m.getAtomCount();
        for (int i = ac - 1; i >= 0; i--) {
            if ((atomFlags[i] & 0x200) != 0) {
                MolAtom a = m.getAtom(i);
                a.setZ(2);
            }
        }
    }

    /**
     * Flags the atoms with z coordinate 2 as fixed.
     * 
     * @param m
     * @param atomFlags
     * @param Debug
     * @return false if a fixed atom has a NaN coordinate or two fixed atoms
     *         are too close
     */
    static boolean setFixFlag(MoleculeGraph m, int[] atomFlags, int Debug) {
        int ac = m.getAtomCount();
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            // z serves as a marker: 2 means the position is fixed, and fixFixedAtoms writes it
            // back from flag 0x200.
            if (a.getZ() == 2) {
                if (Double.isNaN(a.getX()) || Double.isNaN(a.getY())) {
                    // Returning early leaves 0x200 set on the atoms with higher index already
                    // visited.
                    return false;
                }
                atomFlags[i] |= 0x200;
                if (Debug > 1) {
                    System.err.println(i + " fixed at PC");
                }
                for (int j = i - 1; j >= 0; j--) {
                    MolAtom a2 = m.getAtom(j);
                    if (a2.getZ() == 2) {
                        double d2 = dist2(a, a2);
                        // Squared distance, so fixed atoms closer than about 0.124 make this fail.
                        if (d2 < 0.0154) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Flags unassigned atoms with a single edge as chain ends and gives each
     * of them a new fragment id.
     * 
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     * @param fragID
     *            fragment ids
     */
    static void setTerminalAtoms(MoleculeGraph m, int[] atomFlags, int[] fragID) {
        int ac = m.getAtomCount();
        // The last element of fragID is not an atom but the next free fragment id; it is read here
        // and stored back after numbering.
        int id = fragID[fragID.length - 1];
        for (int i = ac - 1; i >= 0; i--) {
            MolAtom a = m.getAtom(i);
            int f = atomFlags[i];
            if ((f & 0x3f) == 0) {
                if (a.getEdgeCount() == 1) {
                    atomFlags[i] |= 4;
                    fragID[i] = id++;
                }
            }
        }
        fragID[fragID.length - 1] = id;
    }

    static final int[] setLongestChain(int[] atomFlags, int[][] btab, int[][] d,
            int[][] pred) {
        distanceMatrix(btab, d, pred);
        int l = d.length;
        int max = -1;
        int max_i = 0;
        int max_j = 0;
        for (int i = 0; i < l; i++) {
            for (int j = i + 1; j < l; j++) {
                // Strict comparison keeps the first pair in (i, j) order among equally distant
                // pairs.
                if (d[i][j] > max) {
                    max = d[i][j];
                    max_i = i;
                    max_j = j;
                }
            }
        }
        int[] chain;
        chain = new int[max + 1]; // chain of length N has N-1 bonds
        int n = 0;
        // Walks predecessors back from max_j to max_i, so chain runs end to end and every atom on
        // it is flagged 0x40000.
        while (pred[max_i][max_j] != -1 && max_i != max_j) {
            atomFlags[max_j] |= 0x40000;
            chain[n++] = max_j;
            max_j = pred[max_i][max_j];
        }
        atomFlags[max_i] |= 0x40000;
        chain[n++] = max_i;
        return chain;
    }

    /**
     * Sets the atom types: chain, chain end, ring end, double bond ends...
     * 
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     * @param ctab
     *            ligand table
     * @param fragID
     *            fragment ids
     */
    static void setAtomTypes(MoleculeGraph m, int[] atomFlags, int[][] ctab,
            int[] fragID, int Debug) {
        if (Debug > 2) {
            System.err.println("Set Atom Types");
        }
        // The low six bits (0x3f) hold the atom type: 2 chain atoms, 4 chain ends, 8 ends of
        // double or triple bonds, 0x10 and 0x20 the remaining atoms. Higher bits such as 0x400 and
        // 0x1000 are markers beside the type.
        int ac = m.getAtomCount();
        int terminalArom;
        terminalArom = 4;
        for (int i = m.getBondCount() - 1; i >= 0; i--) {
            MolBond b = m.getBond(i);
            int t = b.getType();
            if (t == 2 || t == 3) {
                CNode a1 = b.getNode1();
                CNode a2 = b.getNode2();
                int idx1 = m.indexOf(a1);
                int idx2 = m.indexOf(a2);
                // Multiple bonds with a terminal end (flag 4) are skipped. Both ends of an
                // accepted bond get a fresh fragment id, except ends flagged 1, which keep theirs.
                if ((atomFlags[idx1] & terminalArom) == 0
                        && (atomFlags[idx2] & terminalArom) == 0) {
                    atomFlags[idx1] |= 8;
                    atomFlags[idx2] |= 8;
                    int id = fragID[fragID.length - 1]++;
                    if ((atomFlags[idx1] & 1) == 0) {
                        fragID[idx1] = id;
                    }
                    if ((atomFlags[idx2] & 1) == 0) {
                        fragID[idx2] = id;
                    }
                    // cis/trans information of the bond
                    int ctinfo = (b.getFlags() & 0xc0);
                    if (ctinfo == 128
                            || ctinfo == 64) {
                        atomFlags[idx1] |= 0x400;
                        atomFlags[idx2] |= 0x400;
                        // 0x1000 goes to the end not flagged 1 when only the other end is.
                        if (((atomFlags[idx1] & 1) == 0)
                                && ((atomFlags[idx2] & 1) != 0)) {
                            atomFlags[idx1] |= 0x1000;
                        } else if (((atomFlags[idx2] & 1) == 0)
                                && ((atomFlags[idx1] & 1) != 0)) {
                            atomFlags[idx2] |= 0x1000;
                        }
                    }
                }
            }
        }
        boolean[] lSet = new boolean[ac];
        int longestChainLength;
        // Chains are taken one at a time, longest first, while they have more than 3 atoms.
        // Flagging them 2 removes them from the next search, so the loop ends.
        while ((longestChainLength = getLongestChainSet(m, ctab, atomFlags,
                lSet)) > 3) {
            int chainID = fragID[fragID.length - 1]++;
            for (int k = ac - 1; k >= 0; k--) {
                if (lSet[k]) {
                    atomFlags[k] |= 2;
                    fragID[k] |= chainID;
                }
            }
        }
        for (int i = ac - 1; i >= 0; i--) {
            int f = atomFlags[i];
            int ft = (f & 0x3f);
            if (ft == 2) {
                int[] ct = ctab[i];
                int chainAtomCount = 0;
                for (int j = ct.length - 1; j >= 0 && chainAtomCount < 2; j--) {
                    int l = ct[j];
                    int fl = atomFlags[l];
                    if ((fl & 2) != 0) {
                        chainAtomCount++;
                    }
                }
                // Chain atoms with exactly one chain neighbour become chain ends, type 6 (2 | 4),
                // which fixChainInternalAngles looks for.
                if (chainAtomCount == 1) {
                    atomFlags[i] |= 4;
                }
            }
        }
        int id = fragID[fragID.length - 1];
        for (int i = ac - 1; i >= 0; i--) {
            int f = atomFlags[i];
            if ((f & 0x3f) == 0) {
                int[] ct = ctab[i];
                int notAssignedLigandCount = 0;
                for (int j = ct.length - 1; j >= 0; j--) {
                    int l = ct[j];
                    int fl = atomFlags[l];
                    // Here the whole flag word must be zero, not just the type bits, so neighbours
                    // grouped earlier in this loop are not pulled in again.
                    if (fl == 0) {
                        notAssignedLigandCount++;
                    }
                }
                // An atom without such a neighbour gets its own fragment (0x10); otherwise it and
                // its unassigned neighbours share one (0x20). The grouping depends on visiting
                // from the highest index.
                if (notAssignedLigandCount == 0) {
                    atomFlags[i] |= 0x10;
                    fragID[i] = id++;
                } else {
                    atomFlags[i] |= 0x20;
                    fragID[i] = id;
                    for (int j = ct.length - 1; j >= 0; j--) {
                        int lidx = ct[j];
                        if (atomFlags[lidx] == 0) {
                            atomFlags[lidx] |= 0x20;
                            fragID[lidx] = id;
                        }
                    }
                    id++;
                }
            }
        }
        fragID[fragID.length - 1] = id;
    }

    /**
     * Gives back the longest chain set of a molecule.
     * 
     * @param m
     *            molecule
     * @param ctab
     *            ligand table
     * @param atomFlags
     *            atom flags
     * @param longestSet
     *            atom set for identifying the longest chain set atoms
     * @return length of the longest chain
     */
    static int getLongestChainSet(MoleculeGraph m, int[][] ctab,
            int[] atomFlags, boolean[] longestSet) {
        int ac = m.getAtomCount();
        int longestLength = 0;
        boolean[] lSet = new boolean[ac];
        for (int i = ac - 1; i >= 0; i--) {
            int f = atomFlags[i];
            if ((f & 0x3f) == 0) {
                int[] ct = ctab[i];
                int notAssignedlLigandCount = 0;
                // is looking for start edges
                // counts the possible ligands, which are not chain atoms
                for (int j = ct.length - 1; j >= 0; j--) {
                    int l = ct[j];
                    int fl = atomFlags[l];
                    if ((fl & 0x3f) == 0) {
                        notAssignedlLigandCount++;
                    }
                }
                // Only atoms with exactly one unassigned neighbour start a search. Isolated atoms
                // and branch points never start one.
                if (notAssignedlLigandCount == 1) {
                    boolean[] set = new boolean[ac];
                    // d holds {current, best} path length counted in atoms, so a single atom
                    // counts as 1.
                    int[] d = new int[] { 1, 1 };
                    int longestChainLength = getLongestChainSet(i, d, m, ctab,
                            lSet, set, atomFlags);
                    if (longestChainLength > longestLength) {
                        longestLength = longestChainLength;
                        System.arraycopy(lSet, 0, longestSet, 0, ac);
                    }
                }
            }
        }
        return longestLength;
    }

    /**
     * Recursive routine for getting the longest chain set. The longest set is
     * collected in lset.
     * 
     * @param idx
     *            atom index
     * @param d
     *            actual and maximum chain length
     * @param m
     *            molecule
     * @param ctab
     *            ligand table
     * @param lset
     *            atoms of the longest chain
     * @param set
     *            a helper array, atoms of the actual chain
     * @param atomFlags
     *            atom flags
     * @return <code>d[1]</code>: maximum chain length
     */
    static int getLongestChainSet(int idx, int[] d, MoleculeGraph m,
            int[][] ctab, boolean[] lset, boolean[] set, int[] atomFlags) {
        // Depth-first search over all simple paths. set marks the current path and is undone on
        // return, so the cost can grow exponentially with branching or rings among unassigned
        // atoms.
        set[idx] = true;
        // lset receives a copy of the current path only when it beats the best, so it always holds
        // the longest path found so far.
        if (d[0] > d[1]) {
            System.arraycopy(set, 0, lset, 0, set.length);
            d[1] = d[0];
        }
        for (int i = ctab[idx].length - 1; i >= 0; i--) {
            int lig = ctab[idx][i];
            if (!set[lig] && (atomFlags[lig] & 0x3f) == 0) {
                d[0]++;
                getLongestChainSet(lig, d, m, ctab, lset, set, atomFlags);
                d[0]--;
            }
        }
        set[idx] = false;
        return d[1];
    }

    /**
     * Flags the atoms whose non-fixed ligands are degenerate by their graph
     * invariants.
     * 
     * @param m
     *            molecule
     * @param ctab
     *            ligand table
     * @param atomFlags
     *            atom flags
     */
    static void setDegenerateFlags(MoleculeGraph m, int[][] ctab, int[] atomFlags) {
        int ac = m.getAtomCount();
        int[] grinv = new int[ac];
        m.getGrinv(grinv, 0);
        for (int i = ac - 1; i >= 0; i--) {
            int[] an = ctab[i];
            int l = an.length;
            int nonfixed = 0;
            // Atoms with one ligand are never flagged; atoms with none are, since they have no
            // non-fixed ligand.
            if (l == 1) {
                continue;
            }
            boolean degenerate = false;
            int grinv11 = -1;
            int grinv2 = -1;
            int diffGrinv = 0;
            for (int j = 0; j < l; j++) {
                int idx = an[j];
                if (m.getAtom(idx).getZ() != 2 && (atomFlags[idx] & 0x200) == 0) {
                    int g = grinv[idx];
                    nonfixed++;
                    if (grinv11 == -1) {
                        diffGrinv++;
                        grinv11 = g;
                    } else if (grinv11 != g) {
                        if (grinv2 == -1) {
                            diffGrinv++;
                            grinv2 = g;
                        } else if (grinv2 != g) {
                            diffGrinv++;
                            // After a third distinct invariant the atom cannot be degenerate, so
                            // counting stops.
                            break;
                        }
                    }
                }
            }
            // Degenerate means no non-fixed ligand, or fewer than 3 distinct invariants with some
            // value repeated. Invariants {5, 5, 7} give 3 ligands but 2 values.
            if (nonfixed == 0
                    || diffGrinv < 3 && nonfixed - diffGrinv > 0) {
                degenerate = true;
            }
            if (degenerate) {
                atomFlags[i] |= 0x40;
            }
        }
    }

    /**
     * Fixes the longest chain internal angle to trans config.
     * 
     * @param chain
     *            array of atom indices
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     * @param ctab
     *            ligand table
     * @param btab
     *            bond table
     * @param intang
     *            internal angle array
     */
    static final void fixLongestChainInternalAngleToTrans(int[] chain,
            MoleculeGraph m, int[] atomFlags, int[][] ctab, int[][] btab,
            double[][] intang, int Debug) {
        int l = chain.length;
        // Chain ends are skipped because they lack a chain neighbour on one side. Only free atoms
        // (z == 0) are changed.
        for (int i = 1; i < l - 1; i++) {
            int idx = chain[i];
            int from = chain[i - 1];
            int next = chain[i + 1];
            MolAtom c = (MolAtom) m.getAtom(idx);
            if (c.getZ() == 0) {
                setIntAng(idx, from, next, m, intang, ctab, btab, null, atomFlags, -1, true, Debug);
            }
        }
        refineLongestChainInternalAngles(chain, ctab, btab, m, intang, atomFlags);
    }

    /**
     * Flips internal angles along the chain when that makes the chain longer,
     * unless the chain already passes the rectangle check.
     * 
     * @param chain
     *            array of atom indices
     * @param ctab
     *            ligand table
     * @param btab
     *            bond table
     * @param m
     *            molecule
     * @param intang
     *            internal angle array
     * @param atomFlags
     *            atom flags
     */
    static final void refineLongestChainInternalAngles(int[] chain,
            int[][] ctab, int[][] btab, MoleculeGraph m, double[][] intang,
            int[] atomFlags) {
        final double RATIO = 0.25;
        int l = chain.length;
        double[] c = new double[l * 2];
        fillCoordinates(chain, c, btab, intang, m);
        // A chain that already passes the rectangle check with ratio 0.25 keeps its angles.
        if (rectangleCheck(c, l, RATIO)) {
            return;
        }
        final double[] c0 = new double[] { c[0], c[1] };
        double[] ce = new double[] { 0, 0 };
        final int STEP = 5;
        int[] possChangeIdxes = new int[STEP];
        int n = 0;
        for (int i = 1; i < l; i++) {
            int idx = chain[i];
            // Candidates have neither flag 1 nor 8 (mask 9) and three hypothetical edges; they are
            // tried in batches of up to STEP.
            if ((atomFlags[idx] & 9) == 0
                    && getHypotheticalEdges((MolAtom) m.getAtom(idx)) == 3) {
                possChangeIdxes[n] = idx;
                if (++n == STEP || i == l - 1) {
                    ce[0] = c[(i + 1) * 2 + 1];
                    ce[1] = c[(i + 1) * 2];
                    double distmax = dist2(c0, ce);
                    for (int j = 0; j < n; j++) {
                        idx = possChangeIdxes[j];
                        flipInternalAngle(idx, ctab[idx], btab, intang);
                        fillCoordinates(chain, c, btab, intang, m);
                        ce[0] = c[(i + 1) * 2 + 1];
                        ce[1] = c[(i + 1) * 2];
                        double d = dist2(c0, ce);
                        // Within a batch only the first flip that moves the chain end further from
                        // the start is kept. Every other flip is undone and coordinates are
                        // recomputed, so c always matches intang.
                        if (distmax < d) {
                            distmax = d;
                            break;
                        } else {
                            flipInternalAngle(idx, ctab[idx], btab, intang);
                            fillCoordinates(chain, c, btab, intang, m);
                        }
                    }
                    n = 0;
                }
            }
        }
    }

    /**
     * Sets internal angles of chain end atoms: no grinv use: symmetry class
     * ignored.
     */
    static void fixChainInternalAngles(MoleculeGraph m, int atomFlags[], int[][] ctab,
            int[][] btab, double[][] intang, int[] fragID, int Debug) {
        if (Debug > 2) {
            System.err.println("Fix Chains");
        }
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            int f = atomFlags[i];
            if ((f & 0x3f) == 6) {
                if (m.getAtom(i).getZ() == 0) {
                    int fID = fragID[i];
                    // The reference is a ligand whose type is not plain chain (2); -1 if every
                    // ligand is a chain atom.
                    int fromIdx = getOneAtomNotType(2, ctab[i], atomFlags);
                    if (Debug > 5) {
                        System.err.println("atom idx " + (i + 1)
                                + " fix Chain frag " + fID);
                    }
                    setIntAng(i, fromIdx, -1, m, intang, ctab, btab, fragID, atomFlags, fID, true, Debug);
                }
            }
        }
    }

    private static int getOneAtomNotType(int type, int[] an, int[] atomFlags) {
        int retIdx = -1;
        for (int i = an.length - 1; i >= 0; i--) {
            int idx = an[i];
            // Types are compared exactly, so a chain end (6) does not count as type 2.
            if ((atomFlags[idx] & 0x3f) != type) {
                return idx;
            }
        }
        return retIdx;
    }

    private static int getLongestChainAtomIdx(int eidx, int[] an, int[] atomFlags) {
        for (int i = an.length - 1; i >= 0; i--) {
            int idx = an[i];
            if (idx != eidx && (atomFlags[idx] & 0x40000) != 0) {
                return idx;
            }
        }
        return -1;
    }

    static int getOneFixedAtom(int c, int[] an, MoleculeGraph m) {
        if (an.length < 1) {
            return -1;
        }
        for (int i = an.length - 1; i >= 0; i--) {
            int idx = an[i];
            if (m.getAtom(idx).getZ() == 2) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Sets the internal angles around stereo relevant atoms: double bond
     * ends, double bonds with one fixed end and double bonds between rings.
     * 
     * @param m
     *            molecule
     * @param atomFlags
     *            atom flags
     * @param ctab
     *            ligand table
     * @param btab
     *            bond table btab[i][j]: i: at1 idx j: at2 idx
     * @param intang
     *            internal angle array
     * @param fragID
     *            fragment ids
     * @param atomInRing
     *            rings of the atoms
     */
    static void setStereoAtomIntAng(MoleculeGraph m, int[] atomFlags,
            int[][] ctab, int[][] btab, double[][] intang, int[] fragID,
            int[][] atomInRing, int Debug) {
        if (Debug > 2) {
            System.err.println("Fix Stereo Atoms");
        }
        // 1161 = 0x400 | 0x80 | 8 | 1; all four bits must be set.
        final int ringStereoBranch = 1161;
        int ac = m.getAtomCount();
        for (int i = ac - 1; i >= 0; i--) {
            int f = atomFlags[i];
            int fID = fragID[i];
            int fromIdx = -1;
            boolean flip = false;
            if (((f & 0x3f) == 8) && ((f & 0x200) == 0)
                    && ((f & 0x1000) == 0)
                    && (m.getAtom(i).getZ() != 1)) {
                if (Debug > 6)
                    System.err.println((i + 1) + " EndChain STEREO");
                MolAtom a = (MolAtom) m.getAtom(i);
                // Picks the ligand not across the multiple bond. ctab[i][j] must be the ligand on
                // the atom's bond j.
                int t = a.getBond(0).getType();
                if (t == 2 || t == 3) {
                    fromIdx = ctab[i][1];
                } else {
                    fromIdx = ctab[i][0];
                }
                flip = true;
                setIntAng(i, fromIdx, -1, m, intang, ctab, btab, fragID, atomFlags, fID,
                        flip, Debug);
            } else if (((f & 0x1000) != 0)
                    && ((f & 0x20000) == 0)) {
                if (Debug > 6)
                    System.err.println((i + 1) + " LONEDBSTEREO ");
                MolAtom a = (MolAtom) m.getAtom(i);
                for (int j = 0; j < a.getBondCount(); j++) {
                    int t = a.getBond(j).getType();
                    if (t == 2 || t == 3) {
                        fromIdx = ctab[i][j];
                    }
                }
                if (fromIdx >= 0) {
                    setIntAng(i, fromIdx, -1, m, intang, ctab, btab, fragID, atomFlags, fID,
                            flip, Debug);
                    f |= 0x20000;
                    // 0x20000 marks the partner so the same double bond is not set again from its
                    // other end.
                    atomFlags[fromIdx] |= 0x20000;
                }
            } else if (((f & ringStereoBranch) == ringStereoBranch)
                    && ((f & 0x20000) == 0)) {
                fromIdx = getIdxWithFlag(ringStereoBranch, atomFlags, ctab[i]);
                if (fromIdx != -1
                        && atomInRing[i][0] != atomInRing[fromIdx][0]) {
                    int b_idx = btab[i][fromIdx];
                    if (m.getBond(b_idx).getType() == 2) {
                        if (Debug > 6) {
                            System.err.println((i + 1) + "-" + (fromIdx + 1)
                                    + " Ring Ring STEREO");
                        }
                        if (!intAngCorrespondToStereo(b_idx, ctab, btab, intang, m)) {
                            MolAtom a1 = (MolAtom) m.getAtom(i);
                            DPoint3 p1 = a1.getLocation();
                            int i0 = ctab[i][0];
                            i0 = i0 == fromIdx ? ctab[i][1] : i0;
                            DPoint3 p2 = calculateCoordFromIntang(fromIdx, i,
                                    i0, intang, btab, m);
                            flipCoordinatesWithId(p1, p2, fID, fragID, m);
                            boolean[] done = new boolean[ac];
                            // The partner atom is counted as visited before the fragment's angles
                            // are flipped and propagated.
                            done[fromIdx] = true;
                            for (int j = 0; j < ac; j++) {
                                if (fragID[j] == fID) {
                                    flipInternalAngle(j, ctab[j], btab,
                                            intang);
                                    recursiveIntangChange(j, intang, ctab,
                                            btab, atomFlags, done);
                                }
                            }
                        }
                        f |= 0x20000;
                        atomFlags[fromIdx] |= 0x20000;
                    }
                }
            }
        }
        // 0x20000 only marks pairs within one call; clearing it lets a later call handle them
        // again.
        for (int i = ac - 1; i >= 0; i--) {
            atomFlags[i] &= ~0x20000;
        }
    }
}
