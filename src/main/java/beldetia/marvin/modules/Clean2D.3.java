package beldetia.marvin.modules;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.IntVector;
import java.util.BitSet;

/**
 * Lays out ring systems in 2D one at a time, then derives internal angles from the placed
 * coordinates.
 */
public class Clean2D extends MarvinModule implements StereoConstants {

    private String[] template_local = null;
    private IntVector[] MoleculeInvariants = null;
    private IntVector[] CageMolInv = new IntVector[CAGETEMPLATEFILES.length];

    private static int Error = 0;

    int[][] cssr, ctab, btab;

    int[] fragID;

    double[][] intang;

    BitSet[] ringBitset;
    boolean[] isRingBond;
	int[][] atomInRing;
	int[][] commRingAtomNu;
	int[] atomFlags;
	
    static boolean calcRingCoordinates(MoleculeGraph m, int[][] ctab, int[][] btab, 
            int[] atomFlags, double[][] intang, int[][] atomInRing, int[][] commRingAtomNu,
            int[][] cssr, BitSet[] ringBitset, boolean[] isRingBond,
            int[] fragID, IntVector[] MoleculeInvariants, IntVector[] CageMolInv,
            boolean forceTemplates, String[] template_local, int Debug, PartialOptimization opt, boolean[] align) {

        int ac = m.getAtomCount();
        int sl = cssr.length;
        BitSet ringSet = new BitSet(sl);
        for (int i = ringBitset.length - 1; i >= 0; i--) ringSet.set(i);

        // set ring systems one by one; atom coordinates are generated and set
        BitSet ringSystemSet = new BitSet(sl);
        // ringSeparation below empties ringSystemSet as it peels rings off, so placement starts
        // with it empty; it then refills with each ring group as that group gets fixed
        // coordinates, and must be cleared at the end of the loop or the next system would merge
        // into this one.
        while (locateRingSystem(ringSystemSet, ringSet, commRingAtomNu)) {

            if (Debug > 0)
                System.err.println("Ring System " + ringSystemSet.toString() +
                    "  rest rings in the molecule " + ringSet.toString());

            int fragmentID = assignFragIdToRingSystem(ringSystemSet, cssr, fragID);

            BitSet commonBonds = new BitSet(m.getBondCount());
            int[][] ringRemovalOrder = ringSeparation(ringBitset, ringSystemSet,
                    commonBonds, m);

            BitSet complexRingSet = new BitSet(sl);
            BitSet ringSystemAtoms = new BitSet(ac);

            // Groups are placed in reverse removal order: the last group peeled off is the core,
            // and each earlier group is attached back onto the rings already fixed.
            for (int i = ringRemovalOrder.length - 1; i >= 0; i--) {

                int[] ring = ringRemovalOrder[i];

                if (Debug > 1) {
                	System.err.print("Set coordinates and attach rings: ");
                    for (int k = 0; k < ring.length; k++) {
                    	System.err.print(ring[k] + " ");
                    }
                    System.err.println("\n     fixed rings " + ringSystemSet);
                } 

                complexRingSet.clear();
                for (int j = 0; j < ring.length; j++) {
                    complexRingSet.set(ring[j]);
                }

                BitSet ringAtomSetToAttach = new BitSet(ac);

                double[] c = setRingSystem(m, ringBitset, complexRingSet, ringAtomSetToAttach, 
                		cssr, btab, commonBonds, 
                        MoleculeInvariants, CageMolInv, forceTemplates, template_local, 
                        atomFlags, Debug, opt, align);
                // A failed layout aborts the whole call, but ring systems placed in earlier passes
                // keep their coordinates.
                if (c == null) return false;

                if (ringSystemSet.cardinality() != 0) {
                    connectToFixedSystem(c, m, ringAtomSetToAttach, ringSystemAtoms, Debug);
                }
                else { // the very first ring system
                    // c holds x,y pairs in ascending atom index order of ringAtomSetToAttach; for
                    // atoms 3, 5 and 8, atom 3 gets c[0],c[1], atom 5 gets c[2],c[3] and atom 8
                    // gets c[4],c[5].
                    int n = 0;
                    for (int k = ringAtomSetToAttach.nextSetBit(0); k >= 0;
                        k = ringAtomSetToAttach.nextSetBit(k + 1)) {
                        MolAtom a = m.getAtom(k);
                        a.setXYZ(c[n], c[n + 1], 2.0);
                        n += 2;
                        ringSystemAtoms.set(k);
                    }
                }

                if (ring.length == 1) {
                    ringSystemSet.set(ring[0]);
                }
                else {
                    ringSystemSet.or(complexRingSet);
                }
            }

            postProcessRingSystem(ringSystemSet, ringBitset, m, fragmentID, fragID, atomFlags, Debug);
            ringCoordsToIntang(m, ringSystemSet, cssr, ctab, btab, intang);
            generateIntAngForRingLigands(m, ringSystemSet, cssr, atomFlags, ctab, btab, intang,
                    atomInRing, ringBitset, isRingBond);
            setZToIntAngle(m, ringSystemSet, cssr);
            ringSystemSet.clear();
        }

        return true;
    }

    /**
     * Seeds the system with the highest-index ring still in ringSet, then keeps adding rings that
     * share atoms with any member until a pass adds nothing. Rings taken are cleared from ringSet;
     * false means no rings are left.
     */
    static boolean locateRingSystem(BitSet ringSystemSet, BitSet ringSet, int[][] commAtNu) {

        if (ringSet.cardinality() == 0) return false;

        int f_idx = -1;
        for (int i = commAtNu.length - 1; i >= 0 && f_idx < 0; i--) {
            if (ringSet.get(i)) {
                ringSystemSet.set(i);
                ringSet.clear(i);
                f_idx = i;
            }
        }
        boolean added = false;
        do {
            added = false;
            // Only indices below the seed need checking, because the seed is the highest ring
            // still in ringSet.
            for (int i = f_idx; i >= 0; i--) {
                if (ringSystemSet.get(i)) {
                    for (int j = f_idx - 1; j >= 0; j--) {
                        if (ringSet.get(j) && commAtNu[i][j] > 0) {
                            ringSystemSet.set(j);
                            ringSet.clear(j);
                            added = true;
                        }
                    }
                }
            }
        }
        while (added);
        return true;
    }

    /** Assigns a new and unique fragment ID to all atoms belonging to
     * the specified ring system. The last element of <code>fragID</code>
     * is used to store the next ID to be given out. 
     *
     * @param ringSystemSet a ring system (a set of connected rings) where
     * the atoms are to be identified
     * @param cssr the complex SSSR
     * @param fragID fragment assignments
     * @return The assigned fragment ID.
     */
    static int assignFragIdToRingSystem(BitSet ringSystemSet, int[][] cssr, int[] fragID) {

        // Post-increment: if the last element holds 4, the ring atoms get 4 and the counter
        // becomes 5. Atoms shared by rings of the same system simply get the same ID again.
        int id = fragID[fragID.length - 1]++;
        for (int i = cssr.length - 1; i >= 0; i--) {
            if (ringSystemSet.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    fragID[r[j]] = id;
                }
            }
        }
        return id;
    }

    /**
     * Returns rings that are removable one by one, considering only rings with fewer than 10 atoms
     * that are not fully flagged with 0x200. The threshold on shared atoms starts at 1, returns to
     * 1 after any removal, and the loop ends once a pass at 2 removes nothing.
     */
    static int[] partialCleanRingDegradation(BitSet[] rs, BitSet ringSet,
        BitSet cb, int[][] cssr, int[] atomFlags, MoleculeGraph m) {

        int[] ringRemovalOrder = new int[rs.length];
        boolean[] smallRings = new boolean[rs.length];
        boolean[] fullyFixedR = new boolean[rs.length];

        for (int i = rs.length - 1; i >= 0; i--) {
            int[] r = cssr[i];
            fullyFixedR[i] = true;
            for (int j = r.length - 1; j > 0; j--) {
                if ((atomFlags[r[j]] & 0x200) == 0) {
                    fullyFixedR[i] = false;
                    break;
                }
            }
            if (r.length < 10) {
                smallRings[i] = true;
            }
        }

        int n = 0;
        int common = 1;
        boolean removed = false;
        do {
            removed = false;
            for (int i = rs.length - 1; i >= 0; i--) {
                if (ringSet.get(i) && smallRings[i] && !fullyFixedR[i]) {
                    if (checkRingCommonIdx(i, common, rs, ringSet, cb, m)) {
                        ringRemovalOrder[n++] = i;
                        ringSet.clear(i);
                        removed = true;
                    }
                }
            }
            if (removed) { 
                common = 1;
            }
            else {
                common++;
            }
        } while (common < 3 || removed);

        // extract the result 
        int[] tmp = new int[n];
        System.arraycopy(ringRemovalOrder, 0, tmp, 0, n);

        return tmp;
    }

    /**
     * Rejects ring idx if some other remaining ring shares more than common atoms with it, or if
     * the sets it shares with different rings do not nest. With exactly two shared atoms, it is
     * accepted only when those atoms are bonded, and that bond is added to cb.
     */
    static boolean checkRingCommonIdx(int idx, int common, BitSet[] rs,
                                      BitSet ringSet, BitSet cb, MoleculeGraph m) {

        int[][] btab = (int[][])null;
        BitSet tmp = new BitSet(rs[0].length());
        BitSet checkRingSet = new BitSet(rs[0].length());
        BitSet commonBits = new BitSet(rs[0].length());
        BitSet commonBond = new BitSet(cb.size());
        checkRingSet.or(rs[idx]);
        int n = 0;
        boolean found = false;
        for (int i = rs.length - 1; i >= 0; i--) {
            if (idx == i) continue;
            if (ringSet.get(i)) {
                checkRingSet.and(rs[i]);
                int c = checkRingSet.cardinality();
                if (c > 0) { 
                    if (c == common) {
                        if (!found) {
                            commonBits.or(checkRingSet);
                            if (c == 2) {
                                // btab is fetched lazily, only once a two-atom overlap is found.
                                btab = (btab == null) ? m.getBtab() : btab;
                                int a1 = checkRingSet.nextSetBit(0);
                                int a2 = checkRingSet.nextSetBit(a1 + 1);
                                int b_idx = btab[a1][a2];
                                if (b_idx >= 0) {
                                    commonBond.set(b_idx);
                                    found = true;
                                }
                            }
                        }
                        else {
                            if (commonBits.cardinality() < common) {
                                tmp.or(checkRingSet);
                                tmp.or(commonBits);
                                if (tmp.equals(checkRingSet)) { // C1 is subset of C2
                                    commonBits.or(checkRingSet);
                                }
                                else { 
                                    return false;
                                }
                            } 
                            else {
                                tmp.or(commonBits);
                                tmp.or(checkRingSet);
                                if (tmp.equals(commonBits)) { // C2 is subset of C1
                                }
                                else { 
                                    return false;
                                }
                            }
                        }
                    }
                    else if (c > common) {
                        return false;
                    }
                    else { // c < common
                        if (!found) {
                            commonBits.or(checkRingSet);
                            found = true;
                        }
                        else {
                            tmp.or(commonBits);
                            tmp.or(checkRingSet);
                            if (tmp.equals(commonBits)) { // C2 is subset of C1
                                tmp.clear();
                            }
                            else {
                                return false;
                            }
                        }
                    }
                }
                // checkRingSet is a subset of rs[idx] after the and, so or-ing rs[idx] restores it
                // for the next ring.
                checkRingSet.or(rs[idx]);
            }
        }
 
        if (found) {
            cb.or(commonBond);
        }
        return found;
    }
    /* return ringRemovalOrder array
     * cb will contain fusion bond bitset
     */
    static int[][] ringSeparation(BitSet[] rs, BitSet ringSet, BitSet cb, MoleculeGraph m) {

        int rsl = rs.length;
        int[][] ringRemovalOrder = new int[rsl][];
        MoleculeGraph ringGraph = new MoleculeGraph();
        int n = 0;
        for (int i = 0; i < rsl; i++) {
            if (ringSet.get(i)) {
                MolAtom a = new MolAtom(6);
                a.setAtomMap(i);
                ringGraph.add(a);
            }
        }
        int rac = ringGraph.getAtomCount();
        BitSet commonAtomSet = new BitSet();
        for (int i = 0; i < rac; i++) {
            MolAtom r1 = ringGraph.getAtom(i);
            BitSet set1 = rs[r1.getAtomMap()];
            for (int j = i + 1; j < rac; j++) {
                commonAtomSet.clear();
                commonAtomSet.or(set1);
                MolAtom r2 = ringGraph.getAtom(j);
                BitSet set2 = rs[r2.getAtomMap()];
                commonAtomSet.and(set2);
                // The bond type here is the count of atoms two rings share, capped at 3: 1 for a
                // single shared atom, 2 for a fused pair and 3 for three or more.
                switch (commonAtomSet.cardinality()) {
                case 0: break;
                case 1: ringGraph.add(new MolBond(r1, r2, 1)); break;
                case 2: ringGraph.add(new MolBond(r1, r2, 2)); break;
                default: ringGraph.add(new MolBond(r1, r2, 3));
                }
            }
        }
        // Loops until every ring has been removed from ringSet, so ringSet is empty on return and
        // every ring appears in exactly one group.
        int removed = 0;
        BitSet removedAtomSet = new BitSet();

        do {
            removedAtomSet.clear();
            commonAtomSet.clear();
            int[] removedIdxes = findRemovableNodes(ringGraph, rs);

            for (int i = removedIdxes.length - 1; i >= 0; i--) {
                ringSet.clear(removedIdxes[i]);
                removedAtomSet.or(rs[removedIdxes[i]]);
            }

            setCurrentAtomset(commonAtomSet, rs, ringSet);
            // Keeps only atoms shared between the group just removed and the rings still left;
            // when there are two or more, the bonds among them are recorded in cb.
            commonAtomSet.and(removedAtomSet);

            if (commonAtomSet.cardinality() > 1) {
                setCommonBonds(commonAtomSet, cb, m);
            }

            ringRemovalOrder[removed++] = removedIdxes;
        } while (ringSet.cardinality() > 0);

        int[][] tmp = new int[removed][];
        System.arraycopy(ringRemovalOrder, 0, tmp, 0, removed);
        return tmp;
    }


    /**
     * In each smallest cycle of the ring graph, if two edges join rings over the same atom set,
     * one of them is dropped. For example, three rings all sharing atom 7 form a triangle whose
     * edges all carry {7}, so one edge goes and the cycle opens. At most one edge is removed per
     * cycle.
     */
    static void removeDuplicatBondsFromRing(MoleculeGraph g, BitSet[] rs) {

        int[][] sssr = g.getSSSR(); 
        for (int i = 0; i < sssr.length; i++) {
			int[] r = sssr[i];
			int l = r.length;
			BitSet[] cas = new BitSet[l];
            for (int j = 0; j < l; j++) {
                int h = r[j];
                int n = r[(j + 1) % l];
                int ringIdx1 = g.getAtom(h).getAtomMap();
                int ringIdx2 = g.getAtom(n).getAtomMap();
                BitSet t = new BitSet();
                t.or(rs[ringIdx1]);
                t.and(rs[ringIdx2]); 
                cas[j] = t;
            }


            int remove = -1;
            for (int j = 0; j < l && remove < 0; j++) {
				BitSet set1 = cas[j];
                for (int k = j+1; k < l && remove < 0; k++) {
                    if (set1.equals(cas[k])) {
                        remove = k;
                    }
                }
            }
           
            if (remove >= 0) {
                MolAtom a1 = g.getAtom(r[remove]);
                MolAtom a2 = g.getAtom(r[(remove + 1) % l]);
                CEdge e = a1.getEdgeTo(a2);
                g.removeEdge(e);
            }
        }
    }

    static void setCurrentAtomset(BitSet s, BitSet[] rs, BitSet ringSet) {

        for (int i = ringSet.nextSetBit(0); i >= 0; i = ringSet.nextSetBit(i + 1)) {
            s.or(rs[i]);
        }
    }
    
    static void setCommonBonds(BitSet c, BitSet cb, MoleculeGraph m) {

        int[][] btab = m.getBtab();
        for (int i = c.nextSetBit(0); i >= 0; i = c.nextSetBit(i + 1)) {
            for (int j = c.nextSetBit(i + 1); j >= 0; j = c.nextSetBit(j + 1)) {
                int bidx = btab[i][j];
                if (bidx >= 0) cb.set(bidx);
            }
        }
    }
    
    /**
     * Picks the next group of rings to peel off, in this order: a leaf ring sharing one atom, a
     * leaf ring sharing two atoms, a whole fragment with no leaf, the smaller side of the best
     * single edge cut, and finally every remaining ring. The chosen nodes are removed from g.
     */
    static int[] findRemovableNodes(MoleculeGraph g, BitSet[] rs) {

        int[] ringIdxes = null;
        MolAtom t1Atom = null;
        MolAtom t2Atom = null;
        for (int i = g.getNodeCount() - 1; i >= 0; i--) {
            MolAtom n = g.getAtom(i);
            if (n.getEdgeCount() == 1) {
                MolBond b = n.getBond(0);
                int cc = b.getType();
                if (cc == 1) {
                    t1Atom = n;
                    break;
                }
                else if (cc == 2) {
                    t2Atom = n;
                }
            }
        }
        // The one-atom leaf stops the scan at once, but the two-atom leaf keeps the last one seen,
        // which is the lowest index.
        if (t1Atom != null) { 
            g.removeNode(t1Atom);
            return new int[] {t1Atom.getAtomMap()};
        }
        else if (t2Atom != null) {
            g.removeNode(t2Atom);
            return new int[] {t2Atom.getAtomMap()};
        }

        removeDuplicatBondsFromRing(g, rs);

        CGraph[] gf = g.findFrags(SelectionMolecule.class);
        if (gf.length != 1) {
            if (gf.length > 2) {
				if (Error == 1)
					System.err.println("Some unexpected situation in findRemovableNodes");
			}
            for (int i = gf.length - 1; i >= 0; i--) { 
                CGraph sg = gf[i]; 
                boolean hasTerminal = false;
                for (int j = sg.getNodeCount() - 1; j >= 0; j--) {
                    CNode n = sg.getNode(j);
                    if (n.getEdgeCount() == 1) {
                        hasTerminal = true;
                        break;
                    }
                }
                if (!hasTerminal) {
                    int nc = sg.getNodeCount();
                    ringIdxes = new int[nc];
                    for (int j = nc - 1; j >= 0; j--) {
                        MolAtom n = (MolAtom)sg.getNode(j);
                        ringIdxes[j] = n.getAtomMap();
                        g.removeNode(n); 
                    }
                    return ringIdxes;
                }
            }
        }

        int grSize = Integer.MAX_VALUE;
        MolBond breakb = null;
        // Each edge for fewer than three shared atoms is cut on trial and then put back; the cut
        // leaving the smallest fragment wins, and a one-atom edge also wins a tie.
        for (int i = g.getBondCount() - 1; i >= 0; i--) {
            MolBond b = g.getBond(i);
            int cc = b.getType();
            if (cc < 3) {
                g.removeEdge(b);
                CGraph[] f = g.findFrags(SelectionMolecule.class);

                boolean smallerFrag = false, equalFrag = false;
                for (int j = 0; j < f.length; j++) { 
                    int fnc = f[j].getNodeCount();
                    if (fnc < grSize) {
                        grSize = fnc;
                        smallerFrag = true;
                    }
                    else if (fnc == grSize && !smallerFrag) {
                        equalFrag = true;
                    }
                }
                if (cc == 1 && (smallerFrag || equalFrag))
                    breakb = b;
                else if (cc == 2 && smallerFrag) 
                    breakb = b;

                g.add(b);
            }
        }
        if (breakb != null) {
            g.removeEdge(breakb);
            CGraph[] f = g.findFrags(SelectionMolecule.class);
            int fragToRemove = -1;
            MoleculeGraph frag = null;
            for (int j = 0; j < f.length; j++) { 
                int fnc = f[j].getNodeCount();
                if (fnc == grSize) {
                    frag = (MoleculeGraph)f[j];
                    break;
                }
            }
 
            ringIdxes = new int[grSize];    
            for (int i = grSize - 1; i >= 0; i--) {
                MolAtom n = frag.getAtom(i);
                ringIdxes[i] = n.getAtomMap();
                g.removeNode(n);            
            }
            return ringIdxes;
        }

        int nc = g.getNodeCount();
        ringIdxes = new int[nc];
        // Removing from the highest index down keeps the indices of the nodes not yet removed
        // valid.
        for (int i = nc - 1; i >= 0; i--) {
            MolAtom n = g.getAtom(i);
            ringIdxes[i] = n.getAtomMap();
            g.removeNode(i);
        }
        return ringIdxes;
    }


    /**
     * Acts only when the system has spiro atoms and coincidingAtoms reports overlap for this
     * fragment at 0.0154. It stops as soon as the overlap is gone or every spiro atom has been
     * tried; only atoms joining more than two rings are rearranged.
     */
    static void postProcessRingSystem(BitSet ringSystemSet, BitSet[] ringBitset, 
        MoleculeGraph m, int fID, int[] fragID, int[] atomFlags, int Debug) {

        IntVector[] spiroRingConnIdxes = null;
        IntVector spiroAtomIdxes = new IntVector();

        if ((spiroRingConnIdxes = locateSpiroAtomIdxes(ringSystemSet, 
                ringBitset, spiroAtomIdxes, atomFlags)) != null) {
            if (coincidingAtoms(fID, m, fragID, 0.0154)) {
                if (Debug > 2) System.err.println("arrangeSpiroRingConnections");
                int i = 0;
                // A non-null result has at least one entry, so index 0 is valid.
                do {
                    int idx = spiroAtomIdxes.get(i);
                    if (spiroRingConnIdxes[i].size() > 2) {
                        rearrangeAndElongateSpiro(idx, m, ringSystemSet, ringBitset, 
                            spiroRingConnIdxes[i]);
                    }
                    i++;
                } while (coincidingAtoms(fID, m, fragID, 0.0154) &&
                        i < spiroAtomIdxes.size());
            }
        }
    }

    /**
     * Finds atoms shared by exactly one atom between two rings of the system and sets flag bit
     * 0x10000 on them. idxes and the returned array are parallel: entry k lists the rings meeting
     * at idxes.get(k). Returns null when there are none.
     */
    static IntVector[] locateSpiroAtomIdxes(BitSet ringSystemSet, BitSet[] ringBitset,
        IntVector idxes, int[] atomFlags) {
 
        int l = ringSystemSet.length();
        IntVector[] spCR = new IntVector[0];
        BitSet commonSet = new BitSet(ringBitset[0].size());
        for (int i = 0; i < l; i++) {
            if (ringSystemSet.get(i)) {
                BitSet s1 = ringBitset[i];
                commonSet.or(s1);
                for (int j = i + 1; j < l; j++) {
                    if (ringSystemSet.get(j)) {
                        BitSet s2 = ringBitset[j];
                        commonSet.and(s2);
                        if (commonSet.cardinality() == 1) { // atomic spiro
                            int spiroIdx = commonSet.nextSetBit(0);
                            atomFlags[spiroIdx] |= 0x10000;
                            // prepare RingConnection information
                            int index = idxes.indexOf(spiroIdx);
                            if (index < 0) { // new spiro atom entry
                                idxes.add(spiroIdx);
                                int size = idxes.size();
                                IntVector spr = new IntVector();
                                spr.add(i);
                                spr.add(j);
                                // The array grows by one slot for each new atom.
                                if (size > spCR.length) {
                                    IntVector[] tmp = new IntVector[size];
                                    System.arraycopy(spCR, 0, tmp, 0, size - 1);
                                    spCR = tmp;
                                }
                                spCR[size - 1] = spr;
                            }
                            else { // spiro atom entry already exists
                                IntVector spr = spCR[index];
                                if (!spr.contains(i)) {
                                    spr.add(i);
                                }
                                if (!spr.contains(j)) {
                                    spr.add(j);
                                }
                            }
                        }
                        // After the and, commonSet is a subset of s1, so or-ing s1 restores it for
                        // the next j.
                        commonSet.or(s1);
                    }
                }
                commonSet.clear();
            }
        }
        return (spCR.length == 0) ? null : spCR;
    }

    /**
     * Spreads the n groups hanging on spiro atom idx evenly around it, then moves each group
     * outward by the vector from the spiro atom to the group's center. For n = 3 the centers end
     * up 120 degrees apart. Group 0 is only translated, not rotated.
     */
    static void rearrangeAndElongateSpiro(int idx, MoleculeGraph m, BitSet ringSystemSet, 
        BitSet[] ringBitset, IntVector ringIdxes) {

        MolAtom a = m.getAtom(idx);
        int[] spiroRingIdx = ringIdxes.toArray();
        int n = spiroRingIdx.length;
        BitSet[] system = new BitSet[n];
        double[][] cm = new double[n][];
        for (int i = 0; i < n; i++) {
            system[i] = getSystemFromRing(spiroRingIdx[i], idx, ringSystemSet, ringBitset);
            // The spiro atom is left out so that it stays in place while its groups move.
            system[i].clear(idx);
            cm[i] = calcCM(ringBitset[spiroRingIdx[i]], m);
        }
        double fi_rot = 2 * Math.PI / n;  // the angle rate 

        DPoint3 c = a.getLocation();
        double fi_0 = c.angle2D(cm[0][0], cm[0][1]);
        CTransform3D T = new CTransform3D();
        for (int i = 1; i < n; i++) {
            double fi = fi_0 + i * fi_rot;
            double fi_orig = c.angle2D(cm[i][0], cm[i][1]);
            T.setIdentity();
            T.setRotation(0, 0, 1, fi - fi_orig);
            T.setRotationCenter(c);
            transform(system[i], m, T);
        }
        for (int i = 0; i < n; i++) {
            // Centers are recomputed because the rotation moved them.
            cm[i] = calcCM(ringBitset[spiroRingIdx[i]], m);
            T.setIdentity();
            T.setTranslation(cm[i][0] - c.x, cm[i][1] - c.y, 0.0);
            transform(system[i], m, T);
        }
    }

    /**
     * Gathers the atoms of one ring plus every ring reachable from it without passing through
     * rings that contain atom idx. This keeps the other branches of the spiro atom out. Works on a
     * clone, so ringSystemSet is left unchanged.
     */
    static BitSet getSystemFromRing(int spiroRingIdx, int idx, BitSet ringSystemSet, 
        BitSet[] ringBitset) {

        BitSet set = (BitSet)ringSystemSet.clone(); 
        BitSet toFlip = new BitSet();
        toFlip.or(ringBitset[spiroRingIdx]);
        set.clear(spiroRingIdx);

        int l = ringSystemSet.length();
        boolean added = false;

        do {
            added = false;
            for (int i = 0; i < l; i++) {
                if (set.get(i) && !ringBitset[i].get(idx)) {
                    if (toFlip.intersects(ringBitset[i])) { // add ring to the toFlip ring system
                        toFlip.or(ringBitset[i]);
                        set.clear(i);
                        added = true;
                    }
                }
            }
        }
        while (added);
        return toFlip;
    }

    /**
     * True if any atom of a ring in ringSet carries flag bit 0x200.
     */
    static boolean hasAtomFixedPartialClean(BitSet ringSet, int[][] cssr, int[] atomFlags) {
        for (int i = ringSet.length() - 1; i >= 0; i--) {
           if (ringSet.get(i)) {
                int[] r = cssr[i];
                for (int j = r.length - 1; j >= 0; j--) {
                    int idx = r[j];
                    if ((atomFlags[idx] & 0x200) != 0) {
                        return true;
                    }
                } //end for j
            } //end if ringSet
        } //end for i
        return false;
    }
}
