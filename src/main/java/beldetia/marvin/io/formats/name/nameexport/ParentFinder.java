/*
 * Picks the parent part, the one that names the structure, from an array of parts, using neighbour
 * lists indexed in step with that array. computeParent compares every non-null part against the
 * current best and keeps all tied parts. compare applies a fixed cascade of tie-breakers:
 * seniority class, suffix seniority, atom seniority, cyclic over acyclic, then chain or ring
 * criteria. A negative result always means the first part is more senior. Calling seniority with a
 * neighbour list has a side effect: it rewrites the isSuffixOf marks on that list.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class ParentFinder {

    //////////////////////////////////////// STATIC METHODS ////////////////////////////////////////////////////////////////////////////


    static Part parent(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
        // A one-shot instance keeps the parts and all neighbour lists visible to the instance
        // methods while they compare.
        return new ParentFinder(parts, neighbours).computeParent();
    }

    ////////////////////// BEGIN NON-STATIC PART //////////////////////////////////////////////////////////////////


    Part[] parts;

    /**
     * allNeighbours[i] belongs to parts[i]; seniority also reads the lists of a part's neighbours
     * through this array.
     */
    TopologyAnalyser.Neighbour[][] allNeighbours;

    private ParentFinder(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
        this.parts = parts;
        this.allNeighbours = neighbours;
    }

    private Part computeParent() {
        // Holds every part tied with the current best; bestIndex only has to point at one of them,
        // because tied parts compare equal.
        ArrayList bests = new ArrayList(); // Part[]
        int bestIndex = -1; // index of any item in bests
        for (int i = parts.length; --i >= 0; ) {
            Part p = parts[i];
            if (p == null) {
                continue;
            }
            // The first non-null part gets -1, so it clears the empty list and becomes the best
            // without any comparison.
            int diff = (bestIndex == -1) ? -1 : compare(p, parts[bestIndex], allNeighbours[i], allNeighbours[bestIndex]);
            if (diff > 0) {
                continue;
            }
            // A strictly better part discards all earlier ties before it is added below.
            if (diff < 0) {
                bests.clear();
                bestIndex = i;
            }
            bests.add(p);
        }
        if (bests.size() == 0) {
            return null;
        }
        // Breaks a remaining tie by choosing one of the equal parts at random; with no non-null
        // parts the result above is null.
        return (Part)bests.get(Util.randomInt(bests.size()));
    }

    /**
     * Packs suffix seniority into a long: the high word is Integer.MAX_VALUE minus the suffix
     * juniority, so lower juniority ranks higher, and the low word is a repeat count. Example:
     * suffix juniority 5 repeated at two locants gives ((MAX-5)<<32)|2.
     */
    long seniority(Part part, TopologyAnalyser.Neighbour[] neighbours) {
        if (part instanceof CharacteristicGroup) {
            CharacteristicGroup group = (CharacteristicGroup)part;
            return ((long)Integer.MAX_VALUE - group.suffixJuniority()) << 32;
        }
        // A one-atom chain that asGroup treats as a characteristic group counts as having no
        // seniority of its own.
        if (asGroup(part) != null) {
            return 0;
        }
        if (part instanceof SimplePart) {
            Modifiers mods = ((SimplePart)part).modifiers;
            if (mods.suffixGroups != null) {
                // Without locants the suffix counts once; with them it counts once per locant.
                int repeat = (mods.suffixLocants == null) ? 1 : mods.suffixLocants.length;
                return ((long)Integer.MAX_VALUE - mods.suffixGroupsJuniority()) << 32 | (long)repeat;
            }
        }
        // Other parts take their seniority from adjacent groups that could become their suffix.
        long res = 0;
        // A null list, as used by the static compare, leaves the seniority at 0 before parts is
        // ever read.
        if (neighbours == null) {
            return res;
        }
        next_neighbour:
        for (int i = neighbours.length; --i >= 0; ) {
            int neighbourIndex = neighbours[i].neighbourIndex;
            Part p = parts[neighbourIndex];
            CharacteristicGroup group = asGroup(p);
            if (group == null) {
                continue;
            }
            // Non-positive juniority means the group cannot act as a suffix.
            if (group.suffixJuniority() <= 0) {
                continue;
            }
            if (group.group != null && group.group.alwaysParent) {
                continue;
            }
            MolAtom groupRadical = SubmoleculeBuilder.originalAtom(group.radical);
            // A group with a radical only counts if that radical atom is the attachment point of
            // this bond.
            if ((group.radical != null) && (groupRadical != neighbours[i].start)) {
                continue;
            }
            // A group other than an amine is skipped when another part, also bonded to it, is
            // rooted at the group's radical atom.
            if (!p.isAmine() && allNeighbours[neighbourIndex].length > 1) {
                for (int j = allNeighbours[neighbourIndex].length; --j >= 0; ) {
                    Part other = parts[allNeighbours[neighbourIndex][j].neighbourIndex];
                    if ((other != part) && (allNeighbours[neighbourIndex][j].root == groupRadical)) {
                        continue next_neighbour;
                    }
                }
            }
            long newRes = updateSeniority(p, res);
            if (newRes != res) {
                // A result that is not exactly res+1 means a lower juniority replaced the old
                // best. The loop runs downward, so the earlier marks sit above i and are cleared.
                if (newRes != res + 1) {
                    // unmark all previous neighbours
                    for (int j = neighbours.length; --j > i; ) {
                        neighbours[j].isSuffixOf = null;
                    }
                }
                neighbours[i].isSuffixOf = part;
            }
            res = newRes;
        }
        return res;
    }

    /**
     * Treats a one-atom chain as its group when it has exactly one suffix group and that group has
     * eatCarbon set; a CharacteristicGroup is returned as is.
     */
    private static CharacteristicGroup asGroup(Part p) {
        if (p instanceof Chain) {
            Chain c = (Chain)p;
            if (c.chain.length != 1) {
                return null;
            }
            if (c.modifiers.suffixGroups == null || c.modifiers.suffixGroups.size() != 1) {
                return null;
            }
            CharacteristicGroup group = c.modifiers.suffixGroup(0);
            if (!group.eatCarbon) {
                return null;
            }
            return group;
        } else if (p instanceof CharacteristicGroup) {
            return (CharacteristicGroup)p;
        } else {
            return null;
        }
    }

    /**
     * Adds one occurrence of p's juniority to the packed value. Example: res=0 gives a best
     * juniority of MAX, so juniority 3 resets res to (MAX-3)<<32 and then counts it, giving low
     * word 1. A second juniority 3 gives low word 2, and juniority 4 leaves res unchanged.
     */
    static long updateSeniority(Part p, long res) {
        int juniority = p.suffixJuniority();
        if (juniority <= 0) {
            return res;
        }
        int bestJuniority = Integer.MAX_VALUE - (int)(res >> 32);
        if (juniority > bestJuniority) {
            return res;
        }
        if (juniority < bestJuniority) {
            res = (long)(Integer.MAX_VALUE - juniority) << 32;
        }
        res++;
        return res;
    }

    static int compare(Part p1, Part p2) {
        // With null neighbour lists, seniority never reads the null parts array.
        return new ParentFinder(null, (TopologyAnalyser.Neighbour[][])null).compare(p1, p2, null, null);
    }

    /**
     * A negative result means p1 is more senior. A lower seniority class wins first, then a higher
     * packed seniority, then a higher atom seniority, and then a cyclic part beats an acyclic one.
     */
    int compare(Part p1, Part p2, TopologyAnalyser.Neighbour[] n1, TopologyAnalyser.Neighbour[] n2) {
        int seniorityClass1 = p1.getSeniorityClass();
        int seniorityClass2 = p2.getSeniorityClass();
        int diff = seniorityClass1 - seniorityClass2;
        if (diff != 0) {
            return diff;
        }
        long seniority1 = seniority(p1, n1);
        long seniority2 = seniority(p2, n2);
        if (seniority1 != seniority2) {
            return (seniority1 < seniority2) ? 1 : -1;
        }
        // Reversed order, so the part with the higher atom seniority gives a negative result.
        diff = atomSeniority(p2) - atomSeniority(p1);
        if (diff != 0) {
            return diff;
        }
        boolean nonCyclic1 = !p1.cyclic();
        boolean nonCyclic2 = !p2.cyclic();
        int neighbours1 = (n1 == null) ? 0 : n1.length;
        int neighbours2 = (n2 == null) ? 0 : n2.length;
        if (nonCyclic1) {
            if (nonCyclic2) {
                return compareNonCyclic(p1, neighbours1, p2, neighbours2);
            } else {
                return 1;
            }
        }
        if (nonCyclic2) {
            return -1;
        }
        return compareCyclic(p1, neighbours1, p2, neighbours2);
    }

    /**
     * Takes the highest Chem.parentSeniority over all atoms. A part with no molecule, or one that
     * isEther accepts, stays at -1.
     */
    static int atomSeniority(Part p) {
        int res = -1;
        Molecule m = p.originalMolecule;
        // Note that a part may have no original molecule
        if (m == null) {
            return res;
        }
        if (isEther(m)) {
            return res;
        }
        for (int i = m.getAtomCount(); --i >= 0; ) {
            int s = Chem.parentSeniority(m.getAtom(i).getAtno());
            if (s > res) {
                res = s;
            }
        }
        return res;
    }

    /**
     * The high word ranks the ionic type, and the low word is Chem.parentSeniority plus one.
     * Example: ionic type -1 and parent seniority 7 give (2<<32)|8. Ionic types outside -2..2
     * throw an Error.
     */
    static long atomSeniority(MolAtom a) {
        long res;
        switch (Chem.getIonicType(a)) {
            case -2: {
                res = 1;
                break;
            }
            case -1: {
                res = 2;
                break;
            }
            case 0: {
                res = 0;
                break;
            }
            case 1: {
                res = 2;
                break;
            }
            case 2: {
                res = 1;
                break;
            }
            default: {
                throw new Error();
            }
        }
        res <<= 32;
        res |= (Chem.parentSeniority(a.getAtno()) + 1);
        return res;
    }

    static boolean isEther(Molecule m) {
        // Only molecules of at most two atoms, all of them ether analogs, qualify; an empty
        // molecule also returns true.
        if (m.getAtomCount() > 2) {
            return false;
        }
        for (int i = m.getAtomCount(); --i >= 0; ) {
            if (!Chem.isEtherAnalog(m.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two chains are compared on their original atoms first, then on substituent count, with more
     * winning, and then on the chains themselves. Every pair then falls back to substituents plus
     * neighbours, where the larger total wins.
     */
    static int compareNonCyclic(Part p1, int numNeighbours1, Part p2, int numNeighbours2) {
        if (p1 instanceof Chain && p2 instanceof Chain) {
            Chain chain1 = (Chain)p1;
            Chain chain2 = (Chain)p2;
            MolAtom[] atoms1 = chain1.originalChain;
            MolAtom[] atoms2 = chain2.originalChain;
            int diff = ChainComparator.compare(atoms1, atoms2);
            if (diff != 0) {
                return diff;
            }
            diff = chain2.modifiers.getNumberOfSubstituents() - chain1.modifiers.getNumberOfSubstituents();
            if (diff != 0) {
                return diff;
            }
            diff = ChainComparator.compare(chain1, chain2);
            if (diff != 0) {
                return diff;
            }
        }
        // A part that is not a SimplePart counts -1 substituents.
        int numSubstituents1 = (p1 instanceof SimplePart) ? ((SimplePart)p1).modifiers.getNumberOfSubstituents() : -1;
        int numSubstituents2 = (p2 instanceof SimplePart) ? ((SimplePart)p2).modifiers.getNumberOfSubstituents() : -1;
        return (numSubstituents2 + numNeighbours2) - (numSubstituents1 + numNeighbours1);
    }

    /**
     * This static overload passes real substituent counts. The instance compare calls the private
     * overload with neighbour counts in these parameters instead.
     */
    static int compareCyclic(Part p1, Part p2) {
        int numSubstituents1 = (p1 instanceof SimplePart) ? ((SimplePart)p1).modifiers.getNumberOfSubstituents() : -1;
        int numSubstituents2 = (p2 instanceof SimplePart) ? ((SimplePart)p2).modifiers.getNumberOfSubstituents() : -1;
        return compareCyclic(p1, numSubstituents1, p2, numSubstituents2);
    }

    /**
     * The tie-break order is ring and heteroatom criteria, then lower parentSeniority, then the
     * part's own compareSeniority, then weighted bond count, then a higher count.
     */
    private static int compareCyclic(Part p1, int numSubstituents1, Part p2, int numSubstituents2) {
        Molecule m1 = p1.originalMolecule;
        Molecule m2 = p2.originalMolecule;
        int diff = compareCyclic1(m1, m2, false);
        if (diff != 0) {
            return diff;
        }
        diff = p1.parentSeniority() - p2.parentSeniority();
        if (diff != 0) {
            return diff;
        }
        diff = p1.compareSeniority(p2);
        if (diff != 0) {
            return diff;
        }
        diff = compareCyclic2(m1, m2);
        if (diff != 0) {
            return diff;
        }
        diff = numSubstituents2 - numSubstituents1;
        if (diff != 0) {
            return diff;
        }
        return 0;
    }

    /**
     * Heteroatom presence decides first, then more SSSR rings, then more atoms. Fused systems then
     * prefer more non-zero heteroatom slots, and the rest use a comparison over the whole count
     * array.
     */
    static int compareCyclic1(Molecule m1, Molecule m2, boolean fused) {
        int[] heteros1 = heteros(m1);
        int[] heteros2 = heteros(m2);
        int diff = heteroCriteria1(heteros1, heteros2);
        if (diff != 0) {
            return diff;
        }
        diff = m2.getSSSR().length - m1.getSSSR().length;
        if (diff != 0) {
            return diff;
        }
        diff = m2.getAtomCount() - m1.getAtomCount();
        if (diff != 0) {
            return diff;
        }
        if (fused) {
            diff = Util.countNonZeroElements(heteros2) - Util.countNonZeroElements(heteros1);
            if (diff != 0) {
                return diff;
            }
            // Gives the total-count slot the same value in both fresh arrays, so only the
            // per-element slots are left to decide the comparison.
            heteros1[0] = -1;
            heteros2[0] = -1;
            diff = Util.pointToPointComparison(heteros2, heteros1);
        } else {
            diff = heteroCriteria2(heteros1, heteros2);
        }
        if (diff != 0) {
            return diff;
        }
        return 0;
    }

    static int compareCyclic2(Molecule m1, Molecule m2) {
        int diff = bondCount(m2) - bondCount(m1);
        if (diff != 0) {
            return diff;
        }
        return 0;
    }

    /**
     * Returns -1 if only n1 is positive, 1 if only n2 is positive,
     * 0 if both are positive and -2 if neither is.
     */
    private static int comparePresence(int n1, int n2) {
        if (n1 > 0) {
            return (n2 == 0) ? -1 : 0;
        }
        if (n2 > 0) {
            return 1;
        }
        return -2;
    }

    static int heteroCriteria1(int[] heteros1, int[] heteros2) {
        // Slot 9 is checked before all the others, then slots 1 to 22, from most to least senior.
        // The first slot that either molecule uses decides: if only one molecule has atoms there
        // it wins, and if both do the result is 0 and no later slot is looked at.
        int diff = comparePresence(heteros1[9], heteros2[9]);
        if (diff != -2) {
            return diff;
        }
        for (int i = 1; i < 23; i++) {
            diff = comparePresence(heteros1[i], heteros2[i]);
            if (diff != -2) {
                return diff;
            }
        }
        return 0;
    }

    static int heteroCriteria2(int[] heteros1, int[] heteros2) {
        int diff = Util.pointToPointComparison(heteros2, heteros1);
        return diff;
    }

    static int[] heteros(Molecule m) {
        // Slot 0 counts all non-carbon atoms. An element of Chem.seniority s goes to slot 23-s, so
        // seniority 22 lands in slot 1 and seniority 14 in slot 9; negative seniorities are only
        // counted in slot 0.
        int[] res = new int[23];
        for (int i = m.getAtomCount(); --i >= 0; ) {
            int atno = m.getAtom(i).getAtno();
            if (atno != 6) {
                res[0]++; // Number of heteroatoms
                int seniority = Chem.seniority(atno);
                if (seniority >= 0) {
                    res[23 - seniority]++;
                }
            }
        }
        return res;
    }

    /**
     * Weights bonds so that type 2 counts 4 times as much as types 3 and 4, and other types count
     * 0. Example: one type 2 bond and two type 4 bonds give 524288+262144=786432.
     */
    static int bondCount(Molecule m) {
        int res = 0;
        for (int i = m.getBondCount(); --i >= 0; ) {
            switch (m.getBond(i).getType()) {
                case 2: {
                    res += (1 << 19);
                    break;
                }
                case 3: {
                    res += (1 << 17);
                    break;
                }
                case 4: {
                    res += (1 << 17);
                    break;
                }
            }
        }
        return res;
    }

}
