package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * The namer of branched polyspiro systems: ring systems joined by spiro atoms where one ring
 * system carries more than two spiro unions. Unbranched systems are left to
 * UnbranchedSpiroNamer.
 * <p>
 * The components are cited from the terminal ring system that comes first in name order, depth
 * first, the branches of a component in name order. Each component after the first is joined by
 * the locant of the shared atom in the component it is attached to (with that component's primes)
 * and its own locant, as in "A-1,1'-B-3',1''-C-5',1'''-D" where C and D are both attached to B.
 */
class BranchedSpiroNamer extends GeneralSpiroNamer {

    /** the cited index of the component each component is attached to (-1 for the first) */
    private int[] parent;
    /** the spiro atom (index in the molecule) shared with the parent */
    private int[] incoming;

    private BranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }

    /**
     * @return null for an unbranched spiro system, which the unbranched namer names, else the
     * namer of the branched system
     */
    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m) {
        for (int i = 0; i < tree.size; i++) {
            if (tree.ringSystems[i].connections.size() > 2) {
                return new BranchedSpiroNamer(tree, m);
            }
        }
        return null;
    }

    void computePartNames() {
        NameComponent[] named = new NameComponent[tree.size];
        int first = -1;
        for (int i = 0; i < tree.size; i++) {
            named[i] = nameRingSystem(i, tree.ringSystems[i]);
            if (tree.ringSystems[i].connections.size() == 1
                    && (first < 0 || named[i].compareTo(named[first]) < 0)) {
                first = i;
            }
        }
        parent = new int[tree.size];
        incoming = new int[tree.size];
        cite(first, -1, -1, named, new boolean[tree.size]);
    }

    /**
     * Cites the ring system, then its unvisited neighbours in name order.
     */
    private void cite(int node, int from, int spiroAtom, NameComponent[] named, boolean[] visited) {
        visited[node] = true;
        NameComponent component = named[node];
        int rank = components.size();
        parent[rank] = from;
        incoming[rank] = spiroAtom;
        if (spiroAtom != -1) {
            component.addSpiroAtom(spiroAtom);
        }
        components.add(component);
        RingSystem rs = tree.ringSystems[node];
        IntVector neighbours = rs.connections;
        while (true) {
            int next = -1;
            for (int i = 0; i < neighbours.size(); i++) {
                int n = neighbours.get(i);
                if (!visited[n] && (next < 0 || named[n].compareTo(named[neighbours.get(next)]) < 0)) {
                    next = i;
                }
            }
            if (next < 0) {
                return;
            }
            int outgoing = rs.spiroAtoms.get(next);
            component.addSpiroAtom(outgoing);
            cite(neighbours.get(next), rank, outgoing, named, visited);
        }
    }

    protected String getFirstPrime(int rank, String rankPrime) {
        return Util.primes(parent[rank + 1]);
    }

    /**
     * The locant of the atom that the next component shares, in the component it is attached to.
     */
    int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        NameComponent p = component(parent[rank + 1]);
        return p.getNumbering()[Util.indexOf(incoming[rank + 1], p.atomIndexMap)];
    }

    int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(0)];
    }
}
