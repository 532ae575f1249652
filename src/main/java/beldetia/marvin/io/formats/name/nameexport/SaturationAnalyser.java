/*
 * Records where a part's bonds are not all single and passes the result to a Modifiers object. For
 * a part with a retained name, analyse collects the atoms that have only single bonds and still
 * carry implicit hydrogens, a radical, or an ionic type other than 0 or 2. It drops any excluded
 * indexes, maps the rest through the optional atom index map and adds them as saturated atoms. For
 * other parts, every non-single bond is added with the indexes of its two atoms. The other static
 * helpers classify a whole molecule by its bond types alone.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * Analyses unsaturated bonds.
 */
abstract class SaturationAnalyser
{
    /**
     * Possible results of saturation, which returns the literals 1 and 3 that equal saturated and
     * triple.
     */
    static final int saturated = 1;
    static final int unsaturated = 2;
    static final int triple = 3;

    /**
     * The exclude indexes are in the numbering of originalMolecule, because they are removed
     * before atomIndexMap is applied; exclude and atomIndexMap may each be null.
     */
    static void analyse(SimplePart carbon, int[] atomIndexMap,
                        IntVector exclude, Modifiers modifiers)
    {
        Molecule m = carbon.originalMolecule;
        if (carbon.hasRetainedName())
        {
            addSaturatedAtoms(carbon.originalMolecule, carbon.hasSaturatedBase(),
                              exclude, atomIndexMap, modifiers);
        }
        else
            findBonds(m, atomIndexMap, modifiers);
    }

    /**
     * Same as above, but with no exclusion or remapping, so the reported indexes are those of
     * originalMolecule.
     */
    static void analyse(SimplePart carbon, Modifiers modifiers)
    {
        Molecule m = carbon.originalMolecule;
        if (carbon.hasRetainedName())
        {
            addSaturatedAtoms(m, carbon.hasSaturatedBase(), null, null, modifiers);
        }
        else
            findBonds(m, null, modifiers);
    }

    /**
     * Scans the bonds from last to first and returns 3 at the first triple bond. Any other
     * non-single bond only downgrades the result to unsaturated, and a molecule with no bonds
     * counts as saturated.
     */
    static int saturation(Molecule m)
    {
        int res = 1;
        for (int i = m.getBondCount(); --i >= 0;)
        {
            MolBond b = m.getBond(i);
            int type = b.getType();
            if (type == MolBond.TRIPLE)
                return 3;
            if (type != MolBond.SINGLE)
                res = unsaturated;
        }
        return res;
    }

    /**
     * Tests if the molecule describes a mancude ring system.
     */
    static boolean isMancude(Molecule m)
    {
        // last holds the type of the bond with the next higher index, because the loop runs
        // downward; any bond that is neither single nor double fails at once, and an empty
        // molecule passes.
        int last = -1;
        int type = -1;
        for (int i = m.getBondCount(); --i >= 0;)
        {
            MolBond b = m.getBond(i);
            type = b.getType();
            if (type != MolBond.SINGLE && type != MolBond.DOUBLE)
                return false;
            if (last != -1)
            {
                // The alternation test applies only when neither end has valence 2 and both have
                // at most two edges; for such a bond, a type equal to the previous bond's type
                // rejects the molecule.
                if (b.getAtom1().getValence() != 2 && b.getAtom1().getEdgeCount() <= 2 &&
                    b.getAtom2().getValence() != 2 && b.getAtom2().getEdgeCount() <= 2)
                {
                    if (type == last)
                        return false;
                }
            }
            last = type;
        }
        return true;
    }

    /**
     * True when every bond is single, including when there are no bonds.
     */
    static boolean isSaturated(Molecule m)
    {
        for (int i = m.getBondCount(); --i >= 0;)
        {
            MolBond b = m.getBond(i);
            if (b.getType() != MolBond.SINGLE)
                return false;
        }
        return true;
    }

    /**
     * Finds saturated atoms.
     */
    private static int[] analyseSaturation(Molecule m, boolean saturatedBase)
    {
        if (saturatedBase)
        {
            // With a saturated base and an all-single molecule, Util.int0 is returned without
            // scanning the atoms.
            if (isSaturated(m))
                return Util.int0;
        }

        IntVector saturated = new IntVector();
        // The label lets the inner bond loop skip, in one step, any atom that has a non-single
        // bond.
        AtomLoop:
        for (int i = m.getAtomCount(); --i >= 0;)
        {
            MolAtom a = m.getAtom(i);
            for (int e = a.getBondCount(); --e >= 0;)
                if (a.getBond(e).getType() != MolBond.SINGLE)
                    continue AtomLoop;
            // The ionic type comes from the atom in this molecule, taken before a may be replaced
            // by SubmoleculeBuilder.originalAtom, which is then used for the hydrogen and radical
            // tests.
            int ionicType = Chem.getIonicType(a);
            if (!Options.indicateSubstitutedHydrogens)
                a = SubmoleculeBuilder.originalAtom(a);
            if (a.getImplicitHcount() == 0 && !Chem.isRadical(a) &&
                (ionicType == 0 || ionicType == 2))
                continue;
            // Indexes are added in descending order because the atom loop runs downward.
            saturated.add(i);
        }
        return saturated.toArray();
    }

    private static void addSaturatedAtoms(Molecule m, boolean saturatedBase,
                                          IntVector exclude, int[] atomIndexMap, Modifiers modifiers)
    {
        int[] saturatedAtoms = analyseSaturation(m, saturatedBase);
        // Exclusion happens before mapping, and nothing is added to modifiers when no atoms
        // remain.
        if (exclude != null)
            saturatedAtoms = Util.remove(exclude, saturatedAtoms);
        if (saturatedAtoms.length > 0)
        {
            int[] sat = saturatedAtoms;
            if (atomIndexMap != null)
                sat = Util.apply(atomIndexMap, sat);
            modifiers.addSaturatedAtoms(sat);
        }
    }

    /**
     * Adds the non-single bonds of the molecule to the modifiers.
     */
    private static void findBonds(Molecule m, int[] map, Modifiers modifiers)
    {
        // Each non-single bond is reported with its type and its two atom indexes, mapped through
        // map when one is given.
        for (int i = m.getEdgeCount(); --i >= 0;)
        {
            MolBond bond = m.getBond(i);
            int type = bond.getType();
            if (type == MolBond.SINGLE)
                continue;

            int atom1 = m.indexOf(bond.getAtom1());
            int atom2 = m.indexOf(bond.getAtom2());
            if (map != null)
            {
                atom1 = map[atom1];
                atom2 = map[atom2];
            }
            modifiers.addBond(type, atom1, atom2);
        }
    }
}
