/*
 * Builds von Baeyer spiro names for ring trees whose ring systems are joined only by spiro atoms.
 * recognize() starts at each smallest terminal ring and walks ring by ring through the spiro
 * atoms. It records the atom count of each segment in a descriptor and numbers the atoms along the
 * way. Finished walks go to addResult, which keeps only the results that compareResults ranks
 * best. nameDescriptor turns a kept descriptor into the bracketed text.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class SpiroNamer extends SimplePart {
    private RingSystemRecognizer.RingTree tree;

    /**
     * Purely monocyclic trees are handled here; any other tree goes to GeneralSpiroNamer.create.
     */
    static Part createPart(RingSystemRecognizer.RingTree tree, Molecule m) {
        if (tree.purelyMonocyclic) {
            return new SpiroNamer(tree, m);
        }
        return GeneralSpiroNamer.create(tree, m);
    }

    SpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m){
        super(m);
        this.tree = tree;
    }

    private int getSpiroCount() {
        return tree.size - 1 - tree.threeRingSpiroAtoms.size();
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuffer name = new StringBuffer();
        // For two rings the descriptor is e.g. [4, 5, negative]: length 3 gives a count of 1, so
        // no multiplying prefix; six entries for three rings give 2.
        int spiroCount = descriptor.length / 3;
        if (spiroCount > 1) {
            name.append(Chem.greek(spiroCount));
        }
        name.append("spiro[");
        for (int i = 0; i < descriptor.length; i ++) {
            if (i > 0) {
                name.append('.');
            }
            name.append(descriptor[i]);
            // a negative entry holds the superscript locant, offset by Integer.MIN_VALUE
            if (i + 1 < descriptor.length && descriptor[i + 1] < 0) {
                i++;
                int superScript = descriptor[i] - Integer.MIN_VALUE;
                // Superscript locants are printed only when tree.size exceeds 2, so two rings
                // print as spiro[4.5].
                if (tree.size > 2) {
                    name.append("^{").append(superScript).append('}');
                }
            }

        }
        name.append(']');
        if (!omitSuffix) {
            name.append(Chem.carbonChainName(originalMolecule.getNodeCount()));
        }
        return name.toString();
    }

    int[][][] recognize() {
        IntVector smallestTerminals = new IntVector();
        // One full walk is run per smallest terminal ring. All of the results are then ranked
        // together.
        findSmallestTerminals(0, newVisit(), smallestTerminals, Integer.MAX_VALUE);
        ArrayList results = new ArrayList();
        for (int i = 0; i < smallestTerminals.size(); i++) {
            recognize(smallestTerminals.get(i), results);
        }
        return Util.intArrayArrayArray(results);
    }

    /**
     * Does a depth-first pass over the ring tree. It keeps the nodes whose
     * spiroAtoms.hasSeveralValues() is false and whose ring size ties the smallest seen so far. A
     * strictly smaller ring clears the list.
     */
    int findSmallestTerminals(int node, boolean[] visited, IntVector res, int bestRingSize) {
        if (visited[node]) {
            return bestRingSize;
        }
        visited[node] = true;
        RingSystem rs = tree.ringSystems[node];
        IntVector neighbours = rs.connections;
        int ringSize = rs.getRingSize();
        if (!rs.spiroAtoms.hasSeveralValues() && ringSize <= bestRingSize) {
            if (ringSize < bestRingSize) {
                res.clear();
                bestRingSize = ringSize;
            }
            res.add(node);
        }
        for (int i = 0; i < neighbours.size(); i++) {
            bestRingSize = findSmallestTerminals(neighbours.get(i), visited, res, bestRingSize);
        }
        return bestRingSize;
    }

    private void recognize(int terminal, ArrayList results) {
        IntVector descriptor = new IntVector();
        RingSystem rs = tree.ringSystems[terminal];
        int[] numbering = new int[originalMolecule.getNodeCount()];
        recognize(terminal, rs.spiroAtoms.get(0), newEdgeVisit(), descriptor, numbering, 0, results);
    }

    /**
     * Walks from atom around this ring to the next spiro atom, numbering atoms that are still
     * unnumbered and marking bonds as visited. It then recurses into the ring joined there. When
     * both bonds at the atom are already visited, the walk is complete and goes to addResult.
     */
    private void recognize(int node, int atom, boolean[] visited, IntVector descriptor, int[] numbering, int number, ArrayList results) {
        RingSystem rs = tree.ringSystems[node];
        IntVector neighbours = rs.connections;
        int[] ring = rs.getRing();
        int len = ring.length;

        int atomIndex = Util.indexOf(atom, ring);
        if (atomIndex == -1) {
            // The entry atom must belong to this ring.
            throw new Error();
        }
        int direction = findDirection(ring, rs.spiroAtoms, visited, atomIndex);
        if (direction == -2) {
            addResult(new int[][] {descriptor.toArray(), numbering}, results);
            return;
        }

        class Backup {
            boolean[] visited;
            IntVector descriptor;
            int[] numbering;
            int number;
        }
        int min, max;
        // Direction 0 means both ways are equally short, so both are tried. The state is saved
        // before the -1 pass and restored before the +1 pass, because recursion changes visited,
        // descriptor and numbering in place.
        if (direction == 0) {
            min = -1;
            max = 1;
        }
        else {
            min = max = direction;
        }
        int curAtom;
        Backup bk = null;
        for (int dir = min; dir <= max; dir += 2) {
            if (min < max) {
                if (dir == -1) {
                    bk = new Backup();
                    bk.visited = visited.clone();
                    bk.descriptor = (IntVector)descriptor.clone();
                    bk.numbering = numbering.clone();
                    bk.number = number;
                }
                else {
                    visited = bk.visited;
                    descriptor = bk.descriptor;
                    numbering = bk.numbering;
                    number = bk.number;
                }
            }
            curAtom = atom;
            int spiro, i = 1;
            for (;;) {
                int prevAtom = curAtom;
                // Adding 2 * len keeps the index non-negative going backwards, e.g. atomIndex 0,
                // len 5, i 1, dir -1 gives 9 % 5 = 4.
                curAtom = ring[(atomIndex + 2 * len + i * dir) % len];
                int curBond = Util.getEdgeIndex(originalMolecule, prevAtom, curAtom);
                visited[curBond] = true;
                if (numbering[curAtom] == 0) {
                    number++;
                    numbering[curAtom] = number;
                }
                spiro = rs.spiroAtoms.indexOf(curAtom);
                if (spiro != -1) {
                    break;
                }
                i++;
            }
            // i - 1 atoms lie strictly between the two spiro atoms.
            descriptor.add(i - 1);
            // Reaching an atom that already has a smaller number marks a return, e.g. back to atom
            // 5 after numbering 10. That number is stored as a superscript, offset by
            // Integer.MIN_VALUE so that it stays negative.
            if (numbering[curAtom] != number) {
                descriptor.add(numbering[curAtom] + Integer.MIN_VALUE);
            }

            if (rs.spiroAtoms.indexOf(curAtom, spiro + 1) == -1) {
                recognize(neighbours.get(spiro), curAtom, visited, descriptor, numbering, number, results);
            }
            else {
                // When curAtom joins this ring to more than one neighbour, each branch is tried in
                // turn from the state saved here.
                Backup bk2 = new Backup();
                bk2.visited = visited.clone();
                bk2.descriptor = (IntVector)descriptor.clone();
                bk2.numbering = numbering.clone();
                bk2.number = number;
                while (spiro != -1) {
                    recognize(neighbours.get(spiro), curAtom, visited, descriptor, numbering, number, results);
                    spiro = rs.spiroAtoms.indexOf(curAtom, spiro + 1);
                    if (spiro != -1) {
                        visited = bk2.visited;
                        descriptor = bk2.descriptor;
                        numbering = bk2.numbering;
                        number = bk2.number;
                    }
                }
            }
        }
    }

    private int findDirection(int[] ring, IntVector spiroAtoms, boolean[] visited, int atomIndex) {
        // Returns -2 when both bonds are visited, 0 on a tie, and otherwise the direction with the
        // shorter way to a spiro atom.
        int len1 = distanceToNextSpiro(ring, spiroAtoms, atomIndex, visited, 1);
        int lenm1 = distanceToNextSpiro(ring, spiroAtoms, atomIndex, visited, -1);
        if (len1 == lenm1) {
            if (len1 == Integer.MAX_VALUE) {
                return -2;
            }
            return 0;
        }
        return len1 < lenm1? 1 : -1;
    }

    private int distanceToNextSpiro(int[] ring, IntVector spiroAtoms, int atomIndex, boolean[] visited, int dir) {
        int atom = ring[atomIndex];
        int len = ring.length;
        int curAtom = ring[(atomIndex + len + dir) % len];
        int curBond = Util.getEdgeIndex(originalMolecule, atom, curAtom);
        // Integer.MAX_VALUE marks a direction that the walk has already taken.
        if (visited[curBond]) {
            return Integer.MAX_VALUE;
        }
        int i = 1;
        int spiro;
        for (;;) {
            curAtom = ring[(atomIndex + 2 * len + i * dir) % len];
            spiro = spiroAtoms.indexOf(curAtom);
            if (spiro != -1) {
                return i;
            }
            i++;
        }
    }

    boolean[] newVisit() {
        return new boolean[tree.ringSystems.length];
    }

    boolean[] newEdgeVisit() {
        return new boolean[originalMolecule.getEdgeCount()];
    }

    int compareResults(int[] r1, int[] r2, int[] numbering1, int[] numbering2) {
        // Shorter descriptors rank first. Ties are then broken by set comparison of the
        // descriptors, by the numbers given to threeRingSpiroAtoms, and finally by
        // element-by-element comparison.
        if (r1.length != r2.length) {
            return r1.length < r2.length? -1 : 1;
        }
        int diff = Util.setComparison(r1, r2);
        if (diff != 0) {
            return diff;
        }
        diff = Util.setComparison(numbering1, numbering2, tree.threeRingSpiroAtoms);
        if (diff != 0) {
            return diff;
        }
        diff = Util.pointToPointComparison(r1, r2);
        return diff;
    }

    void addResult(int[][] newResult, ArrayList results) {
        // results holds every candidate tied with the best so far: a tie is appended, and a better
        // one (diff > 0) replaces them all.
        if (results.size() == 0) {
            results.add(newResult);
        }
        else {
            int[][] best = (int[][])results.get(0);
            int diff = compareResults(best[0], newResult[0], best[1], newResult[1]);
            if (diff == 0) {
                results.add(newResult);
            }
            else if (diff > 0) {
                results.clear();
                results.add(newResult);
            }
        }
    }

    int parentSeniority() {
        // Fewer spiro junctions give a larger value.
        return 268435456 + (134217728 - getSpiroCount());
    }

    boolean cyclic() {
        return true;
    }
}
