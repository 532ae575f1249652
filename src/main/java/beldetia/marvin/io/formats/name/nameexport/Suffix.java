/*
 * Names a radical that is written with a fixed suffix word, putting substituent prefixes in front
 * of it. computePrefixName gives root 0 to each substituent bonded to the radical's own atom and
 * -1 to the rest, feeds them to a Modifiers, then prints stereo descriptors, substituents and the
 * suffix in that order. When the radical atom is not a radical, getName swaps the suffix for a
 * parent name and prints it through printSubstituted. getRealParent directs substituents on the
 * radical atom to this part.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Applies to radicals using graften prefix forms such as methoxy.
 */
class Suffix extends SubstituablePart {
    String suffix;

    public Suffix(Molecule m, MolAtom radical, String suffix)
    {
        super(m);
        this.suffix = suffix;
        this.radical = radical;
    }

    String computePrefixName()
    {
        // With no substituents, the prefix name is just the suffix word.
        if (substituents == null)
        {
            return suffix;
        }

        StringBuffer res = new StringBuffer();

        Modifiers mod = new Modifiers(this);
        int i = substituents.length;
        // Substituents are added from last to first.
        while (--i >= 0)
        {
            Part substituent = substituents[i];
            int root;
            if (SubmoleculeBuilder.originalAtom(substituent.root) == SubmoleculeBuilder.originalAtom(radical))
            {
                root = 0;
                // A substituent bonded directly to the radical atom that needs no locants has its
                // ending cleared with locant -1.
                if (!substituent.needsLocants())
                {
                    ((SimplePart)substituent).modifiers.setEnding(-1, null);
                }
            }
            else
            {
                root = -1;
            }
            mod.addSubstituent(root, substituent);
        }
        mod.printStereoDescriptors(null, null, res);
        mod.printSubstituents(null, null, null, res);
        res.append(suffix);
        return res.toString();
    }

    String getName()
    {
        if (Chem.isRadical(radical))
        {
            return getPrefixName();
        }
        String suffix;
        if (this.suffix == "carbonyl")
        {
            suffix = "methanone";
        }
        else if (this.suffix == "carboximidoyl")
        {
            suffix = "methanimine";
        }
        else
        {
            // Only "carbonyl" and "carboximidoyl" have a parent form; any other suffix throws an
            // Error.
            throw new Error("unhandled case: " + this.suffix);
        }
        return printSubstituted(substituents, suffix, this);
    }

    /**
     * Puts every substituent at root 0 and appends the parent name through
     * Util.appendRemovingVowel after the prefixes. A null array gives just the parent name.
     */
    static String printSubstituted(Part[] substituents, String suffixName, Part suffix)
    {
        StringBuffer res = new StringBuffer();
        Modifiers m = new Modifiers(suffix);
        if (substituents != null)
        {
            int i = substituents.length;
            while (--i >= 0)
            {
                m.addSubstituent(0, substituents[i]);
            }
        }
        m.printStereoDescriptors(null, null, res);
        m.printSubstituents(null, null, null, res);
        Util.appendRemovingVowel(suffixName, res);
        return res.toString();
    }

    Part getRealParent(MolAtom atom)
    {
        if (atom == SubmoleculeBuilder.originalAtom(radical))
        {
            return this;
        }
        return super.getRealParent(atom);
    }
}
