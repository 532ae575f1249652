package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Splits a molecule into parts.
 */
abstract class RingSystemRecognizer
{
    static final int VISIT_STARTED = 1;
    static final int VISIT_DONE = 2;

    /**
     * Finds fused and spiro ring systems and builds new Parts from these sub-molecules.
     *
     * @param m the molecule
     *
     * @return an array of Parts, which may be empty
     */
    static Part[] separateRingsSystems(Molecule m)
    {
        // The SSSR is copied before use so that later changes to the ring arrays held by ring
        // systems cannot reach the molecule's own SSSR.
        int[][] sssr = m.getSSSR();
        // cloning SSSR
        sssr = clone(sssr);

        // find ring systems
        boolean[] visited = new boolean[sssr.length];
        ArrayList ringSystems = new ArrayList();
        // Each unvisited ring starts a new ring system; rings already pulled in by recursion are
        // skipped, so every ring belongs to exactly one system.
        for (int i = 0; i < sssr.length; i++)
            findRingSystem(i, sssr, visited, ringSystems, null);
        RingSystem[] ringSystemArray = (RingSystem[]) ringSystems.toArray(new RingSystem[ringSystems.size()]);

        // find ring trees
        int[] visit = new int[ringSystems.size()];
        ArrayList ringTrees = new ArrayList();
        // Ring systems that share an atom end up in one tree, so each tree becomes one Part;
        // isolated systems form single-element trees.
        for (int i = 0; i < ringSystems.size(); i++)
            findRingTree(i, ringSystemArray, visit, ringTrees, null);

        // create parts
        Part[] res = new Part[ringTrees.size()];
        int n = 0;
        for (Iterator it = ringTrees.iterator(); it.hasNext();)
        {
            RingTree ringTree = (RingTree) it.next();
            res[n++] = ringTree.getPart(m);
        }
        return res;
    }

    /**
     * Clones an int[][] array.
     *
     * @param array the integer 2-dimensional array
     *
     * @return a deep copy of the array
     */
    private static int[][] clone(int[][] array)
    {
        int[][] res = new int[array.length][];
        // Each row is cloned separately because a shallow clone of the outer array would still
        // share the ring arrays.
        for (int i = array.length; --i >= 0;)
            res[i] = array[i].clone();
        return res;
    }

    /**
     * Recursively creates a ring system.
     *
     * @param n   index of start ring
     * @param sssr the ring set
     * @param visited keeps track whether a ring was visited or not
     * @param ringSystems the created ring systems
     * @param rs the actual ring system to add rings to, or null to start a new ring system
     */
    static void findRingSystem(int n, int[][] sssr, boolean[] visited, ArrayList ringSystems, RingSystem rs)
    {
        // The visited flag both ends the recursion and keeps a ring from being added to two
        // systems.
        if (visited[n])
            return;
        visited[n] = true;
        if (rs == null)
        {
            rs = new RingSystem();
            ringSystems.add(rs);
        }
        rs.add(sssr[n]);

        for (int i = 0; i < sssr.length; i++)
        {
            if (i == n)
                continue;

            // Only rings sharing at least two atoms (a bond) are fused into the same system; a
            // single shared atom is a spiro link handled by findRingTree.
            int[] intersection = Util.intersection(sssr[n], sssr[i], 2);
            int len = intersection[0];
            if (len < 2)
                continue;

            // The recursion runs before the fusion is recorded, so neighbours of neighbours join
            // the same system first; a ring reached again still gets its fusion recorded.
            findRingSystem(i, sssr, visited, ringSystems, rs);
            // More than two shared atoms means the rings share more than one bond, so the system
            // is marked as not simply fused.
            if (len > 2)
                rs.notFused = true;
            else if (len == 2)
                rs.addFusion(sssr[n], sssr[i], intersection[1], intersection[2]);
        }
    }

    /**
     * Recursively finds ring systems connected by spiro bonds.
     */
    static void findRingTree(int n, RingSystem[] ringSystems, int[] visit, ArrayList ringTrees, RingTree tree)
    {
        // Both started and done systems are skipped, so a system already on the current recursion
        // path is not re-entered.
        if (visit[n] >= VISIT_STARTED)
            return;

        visit[n] = VISIT_STARTED;
        RingSystem rs = ringSystems[n];
        if (tree == null)
        {
            ringTrees.add(tree = new RingTree(ringSystems.length));
        }
        tree.add(rs);

        for (int i = 0; i < ringSystems.length; i++)
        {
            // Finished systems are skipped, but a system still marked started can be reached again
            // and still gets a connection recorded.
            if (i == n || visit[i] == VISIT_DONE)
                continue;

            // check if any of rs atoms is shared by other ring system
            int spiroAtom = intersection(rs, ringSystems[i]);
            if (spiroAtom < 0)
                continue;

            findRingTree(i, ringSystems, visit, ringTrees, tree);

            // The connection is added after the recursion returns; addConnection drops duplicates,
            // since the same pair is seen from both ends.
            tree.addConnection(rs, ringSystems[i], spiroAtom);
        }
        visit[n] = VISIT_DONE;
    }

    static class RingTree
    {
        RingSystem[] ringSystems;

        /**
         * Capacity equals the total number of ring systems, which is the largest number one tree
         * can hold.
         */
        RingTree(int capacity)
        {
            this.ringSystems = new RingSystem[capacity];
        }

        int size = 0;
        boolean purelyMonocyclic = true;
        IntVector threeRingSpiroAtoms = new IntVector();

        void add(RingSystem rs)
        {
            ringSystems[size++] = rs;
            if (rs.rings.size() > 1)
                purelyMonocyclic = false;
        }

        void addConnection(RingSystem rs1, RingSystem rs2, int spiroAtom)
        {
            // check if these ring systems are already connected
            int r1 = Util.indexOf(rs1, ringSystems);
            int r2 = Util.indexOf(rs2, ringSystems);
            // Connections are stored in both systems, so checking one side is enough to detect a
            // repeated pair.
            if (rs1.connections.indexOf(r2) != -1)
                return;

            // check whether this spiro atom is a shared atom of  three rings
            if (threeRingSpiroAtoms.indexOf(spiroAtom) == -1 &&
                rs1.spiroAtoms.indexOf(spiroAtom) != -1)
                    threeRingSpiroAtoms.add(spiroAtom);

            // connect the two ringsystems
            rs1.connections.add(r2);
            rs1.spiroAtoms.add(spiroAtom);
            rs2.connections.add(r1);
            rs2.spiroAtoms.add(spiroAtom);
        }

        Part getPart(Molecule m)
        {
            // A single system needs no spiro naming and is built directly with its own atom index
            // map.
            if (size == 1)
            {
                RingSystem rs = ringSystems[0];
                SubmoleculeBuilder builder = rs.computeMolecule(m);
                rs.updateIndexes(builder);
                return rs.create(builder.getMolecule(),
                                 builder.atomIndexMap.toArray());
            }

            // create the submolecule
            SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
            // All systems are added to one builder first, so indexes are only updated once the
            // whole submolecule and its index mapping exist.
            for (int i = size; --i >= 0;)
                ringSystems[i].computeMolecule(builder);

            // compute indices in submolecule
            for (int i = size; --i >= 0;)
                ringSystems[i].updateIndexes(builder);
            // Three-ring spiro atoms are converted from original to submolecule indexes to match
            // the molecule passed to SpiroNamer.
            for (int i = threeRingSpiroAtoms.size(); --i >= 0;)
                threeRingSpiroAtoms.set(i, builder.getNewIndex(threeRingSpiroAtoms.get(i)));
            return SpiroNamer.createPart(this, builder.getMolecule());
        }
    }

    /**
     * Finds the first pair of rings that has at least 1 atom in common.
     *
     * @param r1 the first ring system
     * @param r2 the second ring system
     * @return the first shared atom in r1, -1 if there is no shared atom
     */
    private static int intersection(RingSystem r1, RingSystem r2)
    {
        for (int i = 0; i < r1.rings.size(); i++)
        {
            for (int j = 0; j < r2.rings.size(); j++)
            {
                // A minimum of 1 shared atom is asked for; result[0] is the count and result[1]
                // the first shared atom.
                int[] intersection = Util.intersection((int[]) r1.rings.get(i),
                                                       (int[]) r2.rings.get(j),
                                                       1);
                int len = intersection[0];
                if (len != 0)
                    return intersection[1];
            }
        }
        return -1;
    }
}
