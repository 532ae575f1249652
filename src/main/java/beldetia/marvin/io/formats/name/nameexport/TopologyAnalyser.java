/*
 * Splits a molecule into parts (ring systems and acyclic trees) and links them into one
 * substituent tree per fragment. analyse returns directly for a single acyclic fragment or a ring
 * part covering the whole molecule. Otherwise it marks ring atoms in owner, lets findAllParts
 * build the parts list and per-part Neighbour lists, and then repeatedly asks ParentFinder for a
 * parent and attaches everything reachable from it through findSubstituents. visited and owner are
 * indexed by atom index in m, while parts and neighbours share part indices. findSubstituents
 * nulls consumed entries of parts, which is what makes the fragment loop end.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class TopologyAnalyser
{
    Molecule m;
    /**
     * Set for atoms already placed in a part or reached as ring neighbours, so that no atom starts
     * a second tree.
     */
    boolean[] visited;
    /**
     * The part that claims each atom, or null while it is unclaimed; findTree stops at claimed
     * atoms.
     */
    Part[] owner;
    /**
     * Parallel to neighbours; an entry becomes null once that part has been attached somewhere.
     */
    Part[] parts;
    /**
     * The fragment parent currently being expanded; findSubstituents compares it with
     * Neighbour.isSuffixOf.
     */
    Part parent;
    /**
     * For each part, its bonds to other parts, or null if it has none.
     */
    Neighbour[][] neighbours;

    TopologyAnalyser(Molecule m)
    {
        this.m = m;
        visited = new boolean[m.getAtomCount()];
        owner = new Part[m.getAtomCount()];
    }

    Part[] analyse()
    {
        SpecialPart.find(m);
        Part[] rings = RingSystemRecognizer.separateRingsSystems(m);
        // No rings and one fragment means the whole molecule is one acyclic part.
        if (rings.length == 0 && m.getFragCount() == 1)
        {
            Part p = Acyclic.create(m);
            if (p instanceof SimplePart)
            {
                findRadical((SimplePart)p);
            }
            return new Part[] {p};
        }

        // The first ring part spans as many atoms as the molecule, so there is nothing left to
        // attach.
        if (rings.length > 0 &&
                m.getAtomCount() == rings[0].originalMolecule.getAtomCount())
        {
            if (rings[0] instanceof SimplePart)
            {
                // this happens for salts and ions with and
                // acyclic named prefixes such as alkyl
                findRadical((SimplePart)rings[0]);
            }
            return new Part[] {rings[0]};
        }

        // Ring atoms must be claimed before any tree search so that findTree records them as
        // attach points instead of walking into them.
        for (int r = rings.length; --r >= 0;)
        {
            Part ring = rings[r];
            markOwner(ring);
        }
        findAllParts(rings);
        ArrayList res = new ArrayList();
        while (true)
        {
            parent = getNextFragment();
            if (parent == null)
            {
                break;
            }
            res.add(parent);
        }
        return (Part[])res.toArray(new Part[res.size()]);
    }

    Part getNextFragment()
    {
        // Returns null once ParentFinder finds no usable parts left, which ends the loop in
        // analyse.
        parent = ParentFinder.parent(parts, neighbours);
        if (parent == null)
        {
            return null;
        }
        if (parent instanceof SimplePart)
        {
            findRadical((SimplePart)parent);
        }
        findSubstituents(Util.indexOf(parent, parts));
        return parent;
    }

    final private boolean dbg = false;

    /**
     * Parts are listed as rings first (in reverse), then acyclic trees next to rings, then trees
     * from atoms still unvisited, which start on their own with alone set. Each added part gets a
     * null neighbours slot so that both lists keep the same indices.
     */
    private void findAllParts(Part[] rings)
    {
        ArrayList parts = new ArrayList();
        ArrayList neighbours = new ArrayList();
        for (int i = rings.length; --i >= 0;)
        {
            parts.add(rings[i]);
            neighbours.add(null);
        }
        for (int ringIndex = rings.length; --ringIndex >= 0;)
        {
            findAcyclicParts(rings[ringIndex], parts, neighbours);
        }
        for (int atomIndex = m.getAtomCount(); --atomIndex >= 0;)
        {
            if (visited[atomIndex])
            {
                continue;
            }
            visited[atomIndex] = true;
            parts.add(findTree(m.getAtom(atomIndex), null, parts, true));
            neighbours.add(null);
        }
        this.parts = (Part[])parts.toArray(new Part[parts.size()]);
        this.neighbours = new Neighbour[neighbours.size()][];
        for (int partIndex = neighbours.size(); --partIndex >= 0;)
        {
            ArrayList n = (ArrayList)neighbours.get(partIndex);
            if (n == null)
            {
                continue;
            }
            this.neighbours[partIndex] = (Neighbour[])n.toArray(new Neighbour[n.size()]);
        }
    }

    private void markOwner(Part part)
    {
        for (int i = part.getAtomCount(); --i >= 0;)
        {
            int index = m.indexOf(SubmoleculeBuilder.originalAtom(part.getAtom(i)));
            owner[index] = part;
        }
    }

    private void findRadical(SimplePart part)
    {
        for (int i = part.getAtomCount(); --i >= 0;)
        {
            MolAtom a = part.getAtom(i);
            if (Chem.isRadical(SubmoleculeBuilder.originalAtom(a)))
            {
                part.setRadical(a, 0);
                break;
            }
        }
    }

    /**
     * For each atom of the part and each of its bonds, an unclaimed neighbour starts a new tree.
     * The bond is then recorded from both sides; bonds inside the same part are skipped.
     */
    private void findAcyclicParts(Part part, ArrayList parts, ArrayList neighbours)
    {
        for (int i = part.getAtomCount(); --i >= 0;)
        {
            // part is either a ring system or a existing complete acyclic molecule
            MolAtom a = SubmoleculeBuilder.originalAtom(part.getAtom(i));
            visited[m.indexOf(a)] = true;
            for (int n = a.getEdgeCount(); --n >= 0;)
            {
                MolAtom neighbour = (MolAtom)a.getLigand(n);
                int index = m.indexOf(neighbour);
                visited[index] = true;
                Part owner = this.owner[index];
                if (owner == part)
                {
                    // belongs to the same group (for example ring system)
                    continue;
                }
                int neighbourIndex;
                if (owner == null)
                {
                    owner = findTree(neighbour, (MolBond)a.getEdgeTo(neighbour), parts, false);
                    // findTree may append extra parts for the group itself. If parts has 5 entries
                    // and neighbours has 3, the two parts at indices 3 and 4 become substituents
                    // of this part, with root -1.
                    if (parts.size() > neighbours.size())
                    {
                        // substituents for group ,multiplying prefix and group locants required
                        int numGroupSubstituents = parts.size() - neighbours.size();
                        Part[] groupSubstituents = new Part[numGroupSubstituents];
                        int[] roots = new int[numGroupSubstituents];
                        for (int r = numGroupSubstituents; --r >= 0;)
                        {
                            // neighbours grows on every pass, so r=1 takes index 3 and r=0 takes
                            // index 4; the array holds them in reverse list order.
                            groupSubstituents[r] = (Part)parts.get(neighbours.size());
                            roots[r] = -1; // invalid
                            neighbours.add(null);
                        }
                        ((SimplePart)part).modifiers.addSubstituents(roots, groupSubstituents);
                    }
                    // The new tree is appended next, so its index equals the current size.
                    neighbourIndex = parts.size();
                    parts.add(owner);
                    neighbours.add(null);
                }
                else
                {
                    neighbourIndex = parts.indexOf(owner);
                }
                addNeighbour(part, neighbourIndex, parts, neighbours, index, a, neighbour);
                // The reverse entry swaps root and start, and stores the index of a instead of the
                // neighbour's index.
                addNeighbour(owner, parts.indexOf(part), parts, neighbours, m.indexOf(a), neighbour, a);
            }
        }
    }

    /**
     * Creates the part's neighbour list on first use.
     */
    private void addNeighbour(Part part, int neighbourIndex, ArrayList parts, ArrayList neighbours, int startIndex, MolAtom root, MolAtom start)
    {
        ArrayList partNeighbours = (ArrayList)neighbours.get(parts.indexOf(part));
        if (partNeighbours == null)
        {
            partNeighbours = new ArrayList();
            neighbours.set(parts.indexOf(part), partNeighbours);
        }
        partNeighbours.add(new Neighbour(neighbourIndex, startIndex, root, start));
    }

    /**
     * One bond between two parts, seen from the part that owns the list. root is the atom on its
     * side, start is the atom in the neighbouring part, and startIndex is the index of start in
     * the whole molecule.
     */
    static class Neighbour
    {
        int neighbourIndex;
        int startIndex; // needed for semicyclic
        MolAtom root;
        MolAtom start;
        Part isSuffixOf;

        Neighbour(int neighbourIndex, int startIndex, MolAtom root, MolAtom start)
        {
            this.neighbourIndex = neighbourIndex;
            this.startIndex = startIndex;
            this.root = root;
            this.start = start;
        }
    }

    /**
     * Attaches the neighbours of a part recursively, depth first. Each neighbour still present is
     * turned into substituent form, its root is set, and it is handed either to a redirecting
     * parent or collected with a root index in the part's own numbering; the recursion then goes
     * into the neighbour. The collected substituents are stored on the part at the end.
     */
    private void findSubstituents(int partIndex)
    {
        final Part part = parts[partIndex];
        // The recursion into a child meets the bond back to this part and skips it because this
        // slot is null.
        parts[partIndex] = null; // no more part will attach to this part

        final Neighbour[] neighbours = this.neighbours[partIndex];
        if (neighbours == null)
        {
            return;
        }
        final ArrayList subs = new ArrayList();
        final IntVector roots = new IntVector();
        SimplePart sp = null;
        if (part instanceof SimplePart)
        {
            sp = (SimplePart)part;
        }
        for (int i = neighbours.length; --i >= 0;)
        {
            Neighbour n = neighbours[i];
            Part owner = parts[n.neighbourIndex];
            // The neighbour was already consumed as a parent or as another part's substituent.
            if (owner == null)
            {
                continue;
            }
            // A chain is rebuilt as a branch starting at n.start. Parts created during the rebuild
            // are appended to subs.
            if (owner instanceof Chain)
            {
                Chain chain = (Chain)owner;
                // Acyclic.substituents already has a backward pointer to the child substituent
                chain.completeMolecule.clearExtraLabels();
                parts[n.neighbourIndex] = owner =
                    createAcyclicSubstituent(chain.completeMolecule, n.root, n.start,
                                                            chain.completeAtomIndexMap, subs);
                // Pads roots with -1 so that it stays aligned with subs; with 2 subs and 1 root,
                // one -1 is added.
                while (subs.size() > roots.size())
                {
                    roots.add(-1);
                }
            }
            else if (owner instanceof CharacteristicGroup)
            {
                MolBond rootBond = (MolBond)n.root.getEdgeTo(n.start);
                // A group with its own molecule that is not a suffix of the current parent is
                // rebuilt as an acyclic branch.
                if (owner.originalMolecule != null &&
                    // started in suffix groups, continues elsewhere
                    n.isSuffixOf != parent)
                {
                    owner.originalMolecule.clearExtraLabels();
                    parts[n.neighbourIndex] =
                        owner = new Acyclic(owner.originalMolecule,
                            SubmoleculeBuilder.localAtom(n.start, owner.originalMolecule),
                            rootBond,
                            null,
                            subs,
                            this).branch();
                    while (subs.size() > roots.size())
                    {
                        roots.add(-1);
                    }
                }
                else
                {
                    // needed by EtherParent.setRootBond
                    ((CharacteristicGroup)owner).setRootBond(rootBond);
                }
            }
            owner.root = n.root;
            // The part may route the substituent to another part instead of itself.
            Part realParent = part.getRealParent(owner);
            if (realParent != null)
            {
                // can be other than the current part when the part have
                // a group transformed pattern
                realParent.addSubstituent(owner);
            }
            else
            {
                // Root indices are kept only for SimplePart, the only case that reads them at the
                // end.
                if (sp != null)
                {
                    int rootIndex;
                    if (sp.atomIndexMap != null) // analog to originalMolecule separation
                    {
                        // Finds the local index by looking up n.root's molecule index in the
                        // part's atom map.
                        rootIndex = Util.indexOf(m.indexOf(n.root), sp.atomIndexMap);
                    }
                    else
                    {
                        rootIndex = sp.originalMolecule.indexOf(SubmoleculeBuilder.localAtom(n.root, sp.originalMolecule));
                    }
                    roots.add(rootIndex);
                }
                subs.add(owner);
            }
            // The ether is removed from parts, and the search continues from its substituent part
            // rather than from the ether.
            if (owner instanceof EtherParent)
            {
                EtherParent ether = (EtherParent)owner;
                ether.setParent(part);
                parts[n.neighbourIndex] = null; // added as substituent
                findSubstituents(Util.indexOf(ether.getSubstituent(), parts));
            }
            else
            {
                // The neighbour gets its radical at n.start and an ending chosen by the bond
                // order; if an ending is already set, only its locant moves to the radical.
                if (owner.originalMolecule != null &&
                    !(owner instanceof Chain) &&
                    !(owner instanceof EtherSubstituent))
                {
                    // for example methoxy
                    owner.radical = SubmoleculeBuilder.localAtom(n.start, owner.originalMolecule);
                    int radicalIndex = owner.originalMolecule.indexOf(owner.radical);
                    MolBond rootBond = (MolBond)n.start.getEdgeTo(n.root);
                    if (owner instanceof SimplePart)
                    {
                        SimplePart child = (SimplePart)owner;
                        if (child.modifiers.getEnding() == null)
                        {
                            child.modifiers.setEnding(radicalIndex, Chem.substituentEnding[rootBond.getType()]);
                            child.modifiers.setRootBond(rootBond, false);
                        }
                        else
                        {
                            child.modifiers.setEndingLocant(radicalIndex);
                        }
                    }
                    else
                    {
                        owner.setEnding(Chem.substituentEnding[rootBond.getType()]);
                    }
                }
                findSubstituents(n.neighbourIndex);
            }
        }
        // With nothing collected, the part keeps its substituents unchanged.
        if (subs.size() == 0)
        {
            return;
        }
        // A part that is neither SimplePart nor SubstituablePart keeps no collected substituents.
        if (sp == null)
        {
            if (part instanceof SubstituablePart)
            {
                ((SubstituablePart)part).addSubstituents((Part[])subs.toArray(new Part[subs.size()]));
            }
            return;
        }

        // The suffix group search runs on the same roots and subs before they are stored.
        sp.modifiers.findSuffixGroup(part.originalMolecule, roots, subs);
        sp.modifiers.addSubstituents(roots.toArray(), (Part[])subs.toArray(new Part[subs.size()]));
    }

    /**
     * Builds one acyclic tree from radical, recording the attach points where it touches claimed
     * atoms. substituted holds the local indices of the tree atoms at those points, or null when
     * there are none. After building, every tree atom is claimed by the result.
     */
    private Part findTree(MolAtom radical, MolBond rootBond, ArrayList parts, boolean alone)
    {
        SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
        builder.add(radical).valenceCheck();
        findTree(radical, builder);

        Molecule m = builder.getMolecule();
        int[] atomIndexMap = builder.atomIndexMap.toArray();

        IntVector substituted;
        if (builder.attachPointIndex == 0)
        {
            substituted = null;
        }
        else
        {
            substituted = new IntVector();
            // attachPointIndex counts array slots, two per point, so a value of 4 means 2 attach
            // points.
            for (int i = 0; i < builder.attachPointIndex / 2; i++)
            {
                MolAtom root = builder.attachPoints[2 * i];
                MolAtom start = builder.attachPoints[2 * i + 1];
                int substitutedIndex = this.m.indexOf(start);
                // Converts the molecule index to the tree's local index through atomIndexMap.
                substituted.add(Util.indexOf(substitutedIndex, atomIndexMap));
            }
        }
            Part res = alone ?
            Acyclic.create(m) :
            new Acyclic(m, null, rootBond, atomIndexMap, parts, substituted, this).create(false, true);

        // owner is needed to allow ring systems to change
        // the root when a substituent is a ring (not benzene)
        for (int i = m.getAtomCount(); --i >= 0;)
        {
            owner[atomIndexMap[i]] = res;
        }
        return res;
    }

    /**
     * A one-atom substituent is first looked up as a simple group; otherwise it becomes a branch
     * rooted at the local copy of start.
     */
    private Part createAcyclicSubstituent(Molecule m, MolAtom root, MolAtom start, int[] atomIndexMap, ArrayList parts)
    {
        if (m.getAtomCount() == 1)
        {
            Part res = SimpleGroup.lookup(root, start);
            if (res != null)
            {
                return res;
            }
        }

        MolBond bond = (MolBond)root.getEdgeTo(start);
        MolAtom localStart = SubmoleculeBuilder.localAtom(start, m);
        return new Acyclic(m, localStart, bond, atomIndexMap, parts, this).branch();
    }

    /**
     * Depth-first walk over the bonds. Claimed atoms are checked before visited ones, so every
     * bond to a claimed atom gives its own attach point.
     */
    private void findTree(MolAtom atom, SubmoleculeBuilder builder)
    {
        for (int i = atom.getEdgeCount(); --i >= 0;)
        {
            MolAtom n = (MolAtom)atom.getLigand(i);
            int index = m.indexOf(n);
            if (owner[index] != null)
            {
                // marked as attach point for a ring system
                builder.addAttachPoint(n, atom);
                continue;
            }
            if (visited[index])
            {
                continue;
            }
            visited[index] = true;
            builder.addBond(atom, n);
            findTree(n, builder);
        }
    }

    /**
     * Returns null for an atom not yet claimed by any part.
     */
    Part getOwner(MolAtom a)
    {
        return owner[m.indexOf(a)];
    }
}
