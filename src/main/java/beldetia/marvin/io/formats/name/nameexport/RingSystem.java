/*
 * Holds a ring system as atom-index arrays per ring with per-ring fusion lists, and answers what
 * the name exporter asks about it: which naming class applies, whether the rings form a linear
 * chain, how each fusion turns, and how fused atoms are numbered. Fused numbering walks around the
 * outer edge and crosses from ring to ring at each fusion atom. computeMolecule builds a
 * submolecule from the rings and keeps a deep clone, localRS, remapped to its indexes.
 * linearFusedNumberings defers to that clone once it exists, so it gives original indexes before
 * computeMolecule and submolecule indexes after.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

public class RingSystem implements Cloneable {
    /**
     * Tries naming classes in a fixed order and returns the first that accepts the molecule:
     * cyclic search, then a single SSSR ring, then, for fused systems, benzo-heterocycle, special
     * and general fused systems. Anything left is named as a carbon bridged system, and the static
     * counters tally how often fused systems fell through to that case.
     */
    SimplePart create(Molecule molecule, int[] atomIndexMap) {
        SimplePart res = Search.cyclic(molecule, atomIndexMap);
        if (res!=null) return res;
        if (molecule.getSSSR().length==1) {
            return new Monocycle(molecule, atomIndexMap);
        }
        if (isFused()) {
            fusedRingSystems++;
            res = BenzoHeterocycle.create(molecule, atomIndexMap);
            if (res!=null) return res;
            res = SpecialFusedRingSystem.create(molecule, atomIndexMap, this);
            if (res!=null) return res;
            res = GeneralFusedRingSystem.create(molecule, atomIndexMap, this);
            if (res!=null) return res;
            fusedNamedAsBridged++;
        }
        return new CarbonBridgedRingSystem(molecule, atomIndexMap);
    }
    public static int fusedRingSystems = 0;
    public static int fusedNamedAsBridged = 0;
    Molecule molecule;
    /**
     * Each element is an int[] of atom indexes in ring order; its position in the list is the ring
     * index used by every other method.
     */
    ArrayList rings = new ArrayList();
    IntVector connections = new IntVector();
    IntVector spiroAtoms = new IntVector();
    /**
     * Parallel to rings: each slot is null or a list of {other ring index, fusion atom, fusion
     * atom} entries recorded from that ring's side.
     */
    ArrayList fusions = new ArrayList();
    /**
     * When set, isFused reports false whatever the rings are.
     */
    boolean notFused = false;
    /**
     * Deep clone remapped to the submolecule by computeMolecule; null until then.
     */
    RingSystem localRS;
    private static final boolean dbg = false;
    public RingSystem() {
    }
    @Override
    public Object clone() {
        RingSystem res;
        try {
            res = (RingSystem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw JavaLangUtil.newRuntimeException(e);
        }

        // Ring arrays and fusion entries are copied as well, because updateIndexes rewrites them
        // in place on the clone; the molecule reference and localRS stay shared.
        res.rings = (ArrayList) rings.clone();
        for (int i = rings.size();--i>=0;) {
            res.rings.set(i, ((int[])rings.get(i)).clone());
        }
        res.connections = (IntVector) connections.clone();
        res.spiroAtoms = (IntVector) spiroAtoms.clone();
        res.fusions = (ArrayList) fusions.clone();
        for (int i = fusions.size();--i>=0;) {
            ArrayList orig = (ArrayList) fusions.get(i);
            if (orig!=null) {
                ArrayList cloned = (ArrayList) orig.clone();
                res.fusions.set(i, cloned);
                for (int j = cloned.size();--j>=0;) {
                    cloned.set(j, ((int[]) cloned.get(j)).clone());
                }
            }
        }
        return res;
    }

    /**
     * True once two rings of five or more atoms are found; smaller rings are ignored, so two
     * three-membered rings plus one benzene ring give false.
     */
    boolean isFused() {
        if (notFused) return false;
        int fiveOrMoreMembersRings = 0;
        for (Iterator it = rings.iterator(); it.hasNext();) {
            int[] ring = (int[]) it.next();
            if (ring.length<5) continue;
            if (++fiveOrMoreMembersRings>=2) return true;
        }
        return false;
    }
    void add(int ring[]) {
        // Adding null keeps fusions the same length as rings, so addFusion can fill the slot by
        // ring index.
        rings.add(ring);
        fusions.add(null);
    }
    int[] getRing(int r) {
        return (int[]) rings.get(r);
    }
    int[][] getRings() {
        return Util.intArrayArray(rings);
    }

    void addFusion(int[] ring1, int[] ring2, int fusion1, int fusion2) {
        // ArrayList.indexOf compares int[] by identity, so ring1 and ring2 must be the very arrays
        // passed to add. The fusion is stored only under ring1, so lookups from both rings need it
        // added in both directions.
        int r1 = rings.indexOf(ring1), r2 = rings.indexOf(ring2);
        ArrayList l = (ArrayList) fusions.get(r1);
        if (l==null) fusions.set(r1, l = new ArrayList());
        l.add(new int[] {r2, fusion1, fusion2});
    }
    int[][] getFusions(int r) {
        return Util.intArrayArray((ArrayList) fusions.get(r));
    }
    /**
     * Searches only r1's list; returns the two shared atoms, or null if r1 has no recorded fusion
     * to r2.
     */
    int[] getFusion(int r1, int r2) {
        int[][] fusions = getFusions(r1);
        for (int i = fusions.length;--i>=0;) {
            int[] fusion = fusions[i];
            if (fusion[0]==r2) {
                return new int[] {fusion[1], fusion[2]};
            }
        }
        return null;
    }
    /**
     * Returns {other ring, partner fusion atom} when atom a is a fusion atom of ring r, else null.
     */
    int[] fusionByAtom(int r, int a) {
        int[][] fusions = getFusions(r);
        for (int i = fusions.length; --i>=0;) {
            int[] fusion = fusions[i];
            if (fusion[1]==a) return new int[] {
                fusion[0], fusion[2]
            };
            if (fusion[2]==a) return new int[] {
                fusion[0], fusion[1]
            };
        }
        return null;
    }
    /**
     * Returns the rings in chain order when they form an unbranched path. It returns null if any
     * visited ring has no fusion or more than two fusions, or if the fusions close a cycle. The
     * walk starts at ring 0, so rings not reached from it are left out.
     */
    int[] getLinearFusedRings() {
        boolean visited[] = new boolean[rings.size()];
        IntVector res = new IntVector();
        res = addLinear(visited, 0, -1, res, true, false);
        if (res==null) return null;
        return res.toArray();
    }
    private IntVector addLinear(boolean[] visited, int r, int from, IntVector res, boolean first, boolean inFront) {
        if (visited[r]) return null; // already visited: the rings form a cycle
        visited[r] = true;
        // Ring 0 (first) is placed only after its first branch returns, so it ends up between its
        // two branches.
        if (!first) {
            if (inFront) {
                res.add(0, r);
            } else {
                res.add(r);
            }
        }
        int[][] fusions = getFusions(r);
        if (fusions==null || fusions.length==0 || fusions.length>2) return null;
        for (int i = fusions.length;--i>=0;) {
            int r2 = fusions[i][0];
            if (r2==from) continue;
            res = addLinear(visited, r2, r, res, false, inFront);
            if (res==null) return null;
            // For the chain 3-0-1-2 the first branch gives [1,2]; ring 0 then goes in front,
            // giving [0,1,2], and the second branch is prepended ring by ring, giving [3,0,1,2].
            if (first && res.size()>0) {
                res.add(0,r); // this is the first element, continue at the front
                inFront = true;
                first = false;
            }
        }
        return res;
    }
    /**
     * Walks round the middle ring r2 from one atom of the r1 fusion, away from its partner, until
     * it hits an atom of the r2–r3 fusion. In a six-ring with the r1 fusion at indexes 0 and 1,
     * the walk visits 5, then 4. A fusion at 3–4 is reached at distance 2, and 2+1 == 3 means
     * straight; a fusion at 4–5 gives distance 1, an angular fusion. Odd rings accept either of
     * the two middle distances.
     */
    boolean straight(int r1, int r2, int r3) {
        int[] ring2 = getRing(r2);
        int len2 = ring2.length;
        int[] fusion1 = getFusion(r1,r2);
        int[] fusion3 = getFusion(r2,r3);
        int start = Util.indexOf(fusion1[0],ring2);
        // Steps backwards (len2-1 is -1 modulo len2) when the partner is the next atom, so the
        // walk never crosses the r1 fusion bond.
        int next,dir = (ring2[(start+1)%len2]==fusion1[1])?len2-1:1;
        int distance = 0;
        do {
            next = ring2[(start+(dir*(++distance)))%len2];
        } while (next!=fusion3[0] && next!=fusion3[1]);
        if (len2%2==0) {
            return distance+1==len2/2;
        } else {
            return distance==len2/2 || distance+1==len2/2;
        }
    }
    /**
     * Uses the same walk as straight and returns -1 for a straight fusion. Otherwise it returns an
     * atom of r3 next to the r2–r3 fusion bond: beside the fusion atom reached first when that
     * side is short (distance+1 < len2/2), and beside the other fusion atom when it is long.
     */
    int computeAngle(int r1, int r2, int r3) {
        int[] ring2 = getRing(r2);
        int len2 = ring2.length;
        int[] fusion1 = getFusion(r1,r2);
        int[] fusion3 = getFusion(r2,r3);
        int start = Util.indexOf(fusion1[0],ring2);
        int next,dir = (ring2[(start+1)%len2]==fusion1[1])?len2-1:1;
        int distance = 0;
        do {
            next = ring2[(start+(dir*(++distance)))%len2];
        } while (next!=fusion3[0] && next!=fusion3[1]);
        if (len2%2==0) {
            if (distance+1==len2/2) return -1;
        } else {
            if (distance==len2/2 || distance+1==len2/2) return -1;
        }
        int fusionAtom = ring2[(start+(dir*distance))%len2];
        int otherFusionAtomOnRing3 = (fusion3[0]==fusionAtom)?fusion3[1]:fusion3[0];
        int[] ring3 = getRing(r3);
        if (distance+1<len2/2) {
            return getRingAtom(ring3, fusionAtom, otherFusionAtomOnRing3);
        } else {
            return getRingAtom(ring3, otherFusionAtomOnRing3, fusionAtom);
        }
    }
    /**
     * Returns the ring atom, scanning down from the end, that differs from exclude and is
     * cyclically adjacent to neighbour; an Error signals that there is none.
     */
    private static int getRingAtom(int[] ring, int neighbour, int exclude) {
        for (int i = ring.length;--i>=0;) {
            int a = getRingAtom(ring,i);
            if (a!=exclude && (getRingAtom(ring,i+1)==neighbour || getRingAtom(ring,i-1)==neighbour)) {
                return a;
            }
        }
        throw new Error("Either the parameters are incorrect, or we have a bug in the method");
    }
    /**
     * Wraps an index that is one step out of range at either end, e.g. -1 to len-1 and len to 0.
     */
    private static int getRingAtom(int ring[],int index) {
        int len = ring.length;
        return ring[(index+len)%len];
    }

    /**
     * Returns four candidate numberings over N atoms: from the first ring in each direction and
     * from the last ring in each direction.
     */
    int[][] linearFusedNumberings(int[] ringOrder, int N) {
        if (localRS!=null) {
            return localRS.linearFusedNumberings(ringOrder, N);
        }
        int res[][] = new int[4][N];
        int lastRing = ringOrder.length-1;
        fusedNumberingFromNextFusionNeighbourAtom(ringOrder[0],0,1,res[0]);
        fusedNumberingFromNextFusionNeighbourAtom(ringOrder[0],-1,-1,res[1]);
        fusedNumberingFromNextFusionNeighbourAtom(ringOrder[lastRing],0,1,res[2]);
        fusedNumberingFromNextFusionNeighbourAtom(ringOrder[lastRing],1,-1,res[3]);
        return res;
    }
    // atomDir = -1 or 1: the direction of the numbering around the ring
    void fusedNumberingFromNextFusionNeighbourAtom(int r, int atom, int atomDir, int[] numbering) {
        int[] ring = getRing(r);
        int len = ring.length;
        // Normalises -1 to the last index. The first loop moves off fusion atoms in atomDir; the
        // second moves back while the preceding atom is not a fusion atom, so numbering starts at
        // the non-fusion atom right after a fusion atom. E.g. for a six-ring fused at indexes 2
        // and 3, with atom 0 and dir 1, the second loop moves 0→5→4 and stops because 3 is a
        // fusion atom. Both loops end only if the ring has at least one fusion atom and one
        // non-fusion atom.
        atom = (atom+len)%len;
        while (fusionByAtom(r,ring[atom])!=null) {
            atom = (atom+len+atomDir)%len;
        }
        while (fusionByAtom(r,ring[(atom+len-atomDir)%len])==null) {
            atom = (atom+len-atomDir)%len;
        }
        fusedNumbering(r,atom,atomDir,numbering);
    }
    // atomDir = -1 or 1: the direction of the numbering around the ring
    void fusedNumbering(int r, int atom, int atomDir, int[] numbering) {
        int[] ring = getRing(r);
        int len = ring.length;
        // Places fromAtom one step behind atom, so linearFusedNumbering can derive the step
        // direction from the pair.
        int fromAtom = (atom+len-atomDir)%len;
        linearFusedNumbering(r, atom, fromAtom, numbering, 0,0);
    }
    private void linearFusedNumbering(int r, int atom, int from, int[] numbering, int loc, int letter) {
        int[] ring = getRing(r);
        int len = ring.length;
        // The step is 1 or len-1; len-1 walks backwards modulo len.
        int dir = (atom-from+len)%len;
        int[] fusion;
        while ((fusion = fusionByAtom(r,ring[atom]))==null) {
            if (numbering[ring[atom]]!=0) { // a 2-atom bridge
                return;
            }
            // Each non-fusion atom gets the next locant and resets the letter, so the next fusion
            // carbon gets the first letter after this locant.
            letter = 0;
            numbering[ring[atom]] = ++loc;
            atom = (atom+dir)%len;
        }
        // fusion carbons get a letter, fusion heteroatoms a new locant
        if (molecule.getAtom(ring[atom]).getAtno()==6) {
            letter++;
        } else {
            loc++;
        }
        numbering[ring[atom]] = Util.locant(loc,0,letter,0);

        // Crosses to the fused ring: the direction runs from the partner atom to the current one
        // and is extended one step, so the walk continues round the outer edge and does not go
        // back across the shared bond.
        int otherRingIndex = fusion[0];
        int[] otherRing = getRing(otherRingIndex);
        int otherAtom = Util.indexOf(ring[atom],otherRing);
        int otherLen = otherRing.length;
        int otherFrom = Util.indexOf(fusion[1],otherRing);
        dir = (otherAtom-otherFrom+otherLen)%otherLen;
        otherFrom = otherAtom;
        otherAtom = (otherAtom+dir)%otherLen;
        linearFusedNumbering(otherRingIndex, otherAtom, otherFrom, numbering, loc, letter);
    }
    /**
     * Only valid for a single-ring system; any other ring count throws Error.
     */
    public int[] getRing() {
        if (rings.size()!=1) throw new Error();
        return (int[])rings.get(0);
    }
    public int getRingSize() {
        return getRing().length;
    }
    SubmoleculeBuilder computeMolecule(Molecule originalMolecule) {
        SubmoleculeBuilder builder = new SubmoleculeBuilder(originalMolecule);
        for (Iterator it = rings.iterator();it.hasNext();) {
            int[] ring = (int[]) it.next();
            builder.addRing(ring);
        }
        // Cloning before updateIndexes keeps this object on the original molecule's indexes while
        // localRS takes the submolecule's.
        localRS = (RingSystem) clone();
        localRS.updateIndexes(builder);
        return builder;
    }
    void computeMolecule(SubmoleculeBuilder builder) {
        for (Iterator it = rings.iterator();it.hasNext();) {
            int[] ring = (int[]) it.next();
            // Adds each ring's bonds in order, then the closing bond from the last atom back to
            // the first.
            for (int i = 1;i<ring.length;i++) {
                builder.addBond(ring[i-1],ring[i]);
            }
            builder.addBond(ring[ring.length-1],ring[0]);
        }
    }
    /**
     * Rewrites ring, spiro and fusion atom indexes in place through the builder and switches to
     * the builder's molecule; computeMolecule calls it on the deep clone, so the originals keep
     * their indexes.
     */
    void updateIndexes(SubmoleculeBuilder builder) {
        molecule = builder.getMolecule();
        for (Iterator it = rings.iterator();it.hasNext();) {
            int[] ring = (int[]) it.next();
            for (int i = ring.length;--i>=0;) {
                ring[i] = builder.getNewIndex(ring[i]);
            }
        }
        for (int i = spiroAtoms.size();--i>=0;) {
            spiroAtoms.set(i,builder.getNewIndex(spiroAtoms.get(i)));
        }
        for (Iterator it = fusions.iterator();it.hasNext();) {
            ArrayList f = (ArrayList) it.next();
            if (f==null) continue;
            for (Iterator it2 = f.iterator();it2.hasNext();) {
                int[] fusion = (int[]) it2.next();
                fusion[1] = builder.getNewIndex(fusion[1]);
                fusion[2] = builder.getNewIndex(fusion[2]);
            }
        }
    }
    @Override
    public String toString() {
        // Prints the ring count, then each ring, then connections and spiro atoms, one line each.
        StringBuffer res = new StringBuffer();
        res.append("Rings: " + rings.size() + "\n");
        for (Iterator it = rings.iterator(); it.hasNext();) {
            int[] ring = (int[]) it.next();
            res.append(Util.print(ring) + "\n");
        }
        res.append(Util.print(connections.toArray())).append("\n");
        res.append(Util.print(spiroAtoms.toArray())).append("\n");
        return res.toString();
    }
    int printAtom(int atom) {
        return SubmoleculeBuilder.indexOf(molecule.getAtom(atom));
    }
}
