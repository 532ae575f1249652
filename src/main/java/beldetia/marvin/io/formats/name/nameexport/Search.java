/*
 * Recognizes ring parts with retained names by running each dictionary query as a substructure
 * search against an aromatized clone of the molecule. getCyclicComponents walks the dictionary in
 * order and lets each structure claim a set of not yet claimed SSSR rings of the clone. It stops
 * once every ring is claimed and wraps each unclaimed ring in a Monocycle. cyclic instead accepts
 * only a query with the same node and edge counts as the whole molecule. Both turn every match of
 * the winning query into a numbering and build a Benzene for the name "benzene", or otherwise a
 * Part that returns that fixed name and numbering set.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Recognizes ring systems with retained names by searching a structure
 * dictionary, marking each SSSR ring that was found.
 */
abstract class Search
{
    /**
     * One dictionary is built at class load and shared by every call.
     */
    private static Dictionary dict = new Dictionary();
    private static final boolean dbg = false;

    /**
     * Searches the ring components of a molecule.
     * @param molecule main molecule
     * @param atomIndexMap atom index map of the molecule
     * @return the recognized components, unrecognized rings as monocycles
     */
    public static SimplePart[] getCyclicComponents(Molecule molecule, int[] atomIndexMap)
    {
        ArrayList res = new ArrayList();
        // Aromatizing a clone leaves the caller's molecule unchanged; the ring atom indexes found
        // in the clone are later passed straight to a SubmoleculeBuilder on the original molecule.
        Molecule cloned = molecule.cloneMolecule();
        cloned.aromatize();
        SubstructureSearch sss = new SubstructureSearch();
        sss.setTarget(cloned);

        int[][] rings = cloned.getSSSR(); // this contains rings from the aromatized molecule
        boolean[] foundRings = new boolean[rings.length];
        // search for dictionary structures
        for (int i = 0; i < dict.structures.length && !Util.allTrue(foundRings); i++)
        {
            // The loop condition ends the dictionary walk early once every SSSR ring has been
            // marked in foundRings.
            Dictionary.Structure s = dict.structures[i];
            SimplePart p = match(s, sss, molecule, cloned, rings, foundRings);
            if (p != null)
                res.add(p);
        }
        // add remaining rings as monocycles
        for (int i = foundRings.length; --i >= 0;)
        {
            if (foundRings[i])
                continue;
            SubmoleculeBuilder builder = new SubmoleculeBuilder(molecule);
            builder.addRing(rings[i]);
            // Fallback monocycles override analyseSaturation with an empty body, so no saturation
            // analysis runs for them.
            Monocycle monocycle = new Monocycle(builder.getMolecule(), builder.atomIndexMap.toArray())
            {
                void analyseSaturation()
                {
                }
            };
            res.add(monocycle);
        }
        return (SimplePart[]) res.toArray(new SimplePart[res.size()]);
    }

    /**
     * Tries to find the first match of a query against a molecule.
     *
     * @param sss the substructure search instance
     * @param molecule the original molecule
     * @param aromatized the aromatized molecule
     * @param foundRings marks SSSR rings already found
     * @return the recognized object not added to a molecule, or null
     */
    private static SimplePart match(Dictionary.Structure s, SubstructureSearch sss,
                                    Molecule molecule, Molecule aromatized,
                                    int[][] rings, boolean[] foundRings)
    {
        Molecule query = s.query;
        // The search object is shared by all structures, so the query and its ignore-bond-type
        // flag are reset before each search.
        sss.setQuery(query);
        sss.setIgnoreBondType(s.ignoreBondType);
        if (!sss.findFirst())
            return null;

        // The name is derived from the first match only, and a null name rejects the whole
        // structure.
        String name = s.getName(aromatized, sss.getResult());
        if (name == null)
            return null;

        ArrayList mappings = new ArrayList();
        int[] mainMappedRings = null;
        Molecule mappedMolecule = null;

        // Because this is a do-while, continue AllMatches jumps to sss.findNext(), so a rejected
        // match simply moves the search on to the next match.
        AllMatches:
        do
        {
            int[] mapping = sss.getResult();

            // try mapping query --> rings
            int[] mappedRings = getRings(rings, query, mapping);

            // The first acceptable match fixes the ring set. Every mapped ring must exist in the
            // target SSSR (index not negative) and must not be claimed yet. Those rings are then
            // marked as found and copied into the submolecule.
            if (mainMappedRings == null)
            {
                // check whether detected rings were already found
                for (int r = mappedRings.length; --r >= 0;)
                {
                    int mappedRing = mappedRings[r];
                    if (mappedRing < 0 || foundRings[mappedRing])
                        continue AllMatches;
                }
                mainMappedRings = mappedRings;
                SubmoleculeBuilder builder = new SubmoleculeBuilder(molecule);
                for (int r = mappedRings.length; --r >= 0;)
                {
                    int mappedRing = mappedRings[r];
                    foundRings[mappedRing] = true;
                    builder.addRing(rings[mappedRing]);
                }
                mappedMolecule = builder.getMolecule();
            }
            else if (!Util.sameElements(mappedRings, mainMappedRings))
                continue; // different mapping;

            mappings.add(mapping);
        }
        while (sss.findNext());

        // Empty when every match hit a ring that was missing or already claimed.
        if (mappings.isEmpty())
            return null;

        int[] mainMapping = (int[]) mappings.get(0);
        // Only slot 1 of each numbering pair is filled, and slot 0 stays null.
        int[][][] numberings = new int[mappings.size()][2][];
        for (int j = mappings.size(); --j >= 0;)
        {
            int[] mapping = (int[]) mappings.get(j);
            int[] numbering = new int[query.getAtomCount()];
            for (int k = query.getAtomCount(); --k >= 0;)
                numbering[Util.indexOf(mapping[k], mainMapping)] =
                    Util.locant(query.getAtom(k).getAliasstr());
            numberings[j][1] = numbering;
        }
        return createPart(mappedMolecule, mainMapping, name, query, numberings);
    }

    /**
     * For each query SSSR ring, maps its atoms through mapping and searches the target rings from
     * last to first for one with the same atoms; the slot is -1 when there is none. The result is
     * indexed by query ring.
     */
    private static int[] getRings(int[][] rings, Molecule query, int[] mapping)
    {
        int[][] queryRings = query.getSSSR();
        int[] res = new int[queryRings.length];
        for (int r = queryRings.length; --r >= 0;)
        {
            int[] queryRing = Util.apply(mapping, queryRings[r]);
            int i = rings.length - 1;
            while (i >= 0 && !Util.sameElements(queryRing, rings[i]))
                i--;
            res[r] = i;
        }
        return res;
    }

    /**
     * Matches the whole molecule against the first dictionary structure with equal node and edge
     * counts that is found, passes the saturation filter and gives a name; returns null if there
     * is none.
     */
    static SimplePart cyclic(Molecule m, int[] atomIndexMap)
    {
        // clone and aromatize the molecule
        Molecule cloned = m.cloneMolecule();
        cloned.aromatize();

        SubstructureSearch sss = new SubstructureSearch();
        sss.setTarget(cloned);

        // search for dictionary structures
        for (int i = 0; i < dict.structures.length; i++)
        {
            Dictionary.Structure s = dict.structures[i];
            Molecule query = s.query;
            if (query.getNodeCount() != m.getNodeCount() ||
                query.getEdgeCount() != m.getEdgeCount())
                continue;

            sss.setQuery(query);
            sss.setIgnoreBondType(s.ignoreBondType);
            if (!sss.findFirst())
                continue;

            // Structures marked notSaturated are skipped when every bond of m is single.
            if (s.notSaturated && (SaturationAnalyser.saturation(m) == SaturationAnalyser.saturated))
                continue;

            String name = s.getName(m, sss.getResult());
            if (name == null)
                continue;

            // Unlike match, every match is kept here, with no filtering by rings.
            ArrayList mappings = new ArrayList();
            do
            {
                int[] mapping = sss.getResult();
                mappings.add(mapping);
            }
            while (sss.findNext());

            int[][][] numberings = new int[mappings.size()][2][];
            for (int j = mappings.size(); --j >= 0;)
            {
                int[] mapping = (int[]) mappings.get(j);
                // Here the numbering is indexed directly by target atom index, so it is sized to
                // the atom count of m.
                int[] numbering = new int[m.getAtomCount()];
                for (int k = query.getAtomCount(); --k >= 0;)
                    numbering[mapping[k]] = Util.locant(query.getAtom(k).getAliasstr());
                numberings[j][1] = numbering;
            }
            return createPart(m, atomIndexMap, name, query, numberings);
        }

        return null;
    }

    /**
     * Benzene ignores both query and numberings.
     */
    private static SimplePart createPart(Molecule molecule, int[] mainMapping,
                                         String name, Molecule query, int[][][] numberings)
    {
        if (name.equals("benzene"))
            return new Benzene(molecule, mainMapping, name, query, numberings);
        return new Part(molecule, mainMapping, name, query, numberings);
    }

    /**
     * A part with a fixed retained name, whose numberings are exactly those gathered by the
     * search, whatever modifiers are used.
     */
    private static final class Part extends SimplePart
    {
        private final String name;
        private final Molecule query;
        private final int[][][] numberings;

        private Part(Molecule m, int[] map, String name, Molecule query, int[][][] numberings)
        {
            super(m, map);
            this.name = name;
            this.query = query;
            this.numberings = numberings;
            analyseSaturation();
        }

        /**
         * Runs the superclass analysis only once query is set; the constructor calls it after
         * assigning its fields.
         */
        void analyseSaturation()
        {
            if (query != null)
                super.analyseSaturation();
        }

        int[][][] recognize()
        {
            return numberings;
        }

        int[][][] bestNumberings(boolean useModifiers)
        {
            return recognize();
        }

        String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix)
        {
            return name;
        }

        boolean hasRetainedName()
        {
            return true;
        }

        boolean hasSaturatedBase()
        {
            // Whether the base is saturated is judged only from the type of the query's first
            // bond.
            return query.getBond(0).getType() == MolBond.SINGLE;
        }

        boolean ignoreHeteroAtoms()
        {
            return true;
        }

        boolean cyclic()
        {
            return true;
        }
    }

    /**
     * Benzene ring; locants are only needed for more than one locant.
     */
    private static class Benzene extends Monocycle
    {
        private final String name;

        private Benzene(Molecule m, int[] map, String name, Molecule query, int[][][] numberings)
        {
            super(m, map);
            this.name = name;
        }

        void analyseSaturation()
        {
        }

        int[][][] recognize()
        {
            return new int[][][]{{null, null}};
        }

        String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix)
        {
            return name;
        }

        boolean hasRetainedName()
        {
            return true;
        }

        boolean isBenzene()
        {
            return true;
        }

        boolean ignoreHeteroAtoms()
        {
            return true;
        }

        /**
         * Locants are requested only when the modifiers hold more than one locant.
         */
        boolean needsLocants()
        {
            return modifiers.getNumberOfLocants() > 1;
        }
    }
}
