/*
 * Names one recognized molecular part. Subclasses supply candidate descriptor/numbering pairs
 * through recognize() and base text through nameDescriptor(). This class narrows the candidates
 * and wraps the base name in modifier prefixes and suffixes. Building from a molecule fills the
 * shared Modifiers with saturation, chirality and charge data. getName then ranks candidates,
 * builds the base name through HeteroAnalyser and nameDescriptor, and lets Modifiers print around
 * it.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

abstract class SimplePart extends Part {
    /**
     * Field initializers such as modifiers run after super(m) and before this body, so both
     * analyses below can write into modifiers.
     */
    SimplePart(Molecule m, int[] atomIndexMap) {
        super(m);
        this.atomIndexMap = atomIndexMap;
        analyseSaturation();
        analyseAtoms(m, modifiers);
    }

    SimplePart(Molecule m) {
        this(m, null);
    }

    /**
     * Unlike the molecule constructors, this one runs no saturation or atom analysis.
     */
    SimplePart(MolAtom root) {
        super(root);
    }

    Modifiers modifiers = new Modifiers(this);
    int[] atomIndexMap;


    Modifiers getModifiers() {
        return modifiers;
    }

    void setRadical(MolAtom radical, int connections) {
        // The connection count is added to the atom's radical count. A zero total records nothing;
        // otherwise the atom becomes the radical and gets the Chem.ylSuffix ending at its
        // originalMolecule index.
        int count = Chem.radicalCount(radical, true) + connections;
        if (count == 0) {
            return;
        }
        this.radical = radical;
        String ending = Chem.ylSuffix(count);

        int loc = originalMolecule.indexOf(radical);
        modifiers.setEnding(loc, ending);
    }

    abstract int[][][] recognize();

    /**
     * Hook for subclasses to complete numberings; this version returns the candidates unchanged.
     */
    int[][][] addMissingNumbering(int[][][] results, IntVector spiroAtoms, boolean prioritizeSpiro) {
        return results;
    }

    int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) {
        return results;
    }

    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix, boolean asFusedComponent) {
        return nameDescriptor(descriptor, numbering, saturatedBase, omitSuffix);
    }

    abstract String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix);

    void namePrefix(int[] descriptor, int[] numbering, boolean bracket, boolean global, boolean printHeteros, StringBuffer to) {}

    boolean hasRetainedName() {
        return false;
    }

    boolean hasSaturatedBase() {
        return true;
    }

    boolean ignoreHeteroAtoms() {
        return false;
    }

    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        return false;
    }

    /**
     * Candidates are completed, ranked by hetero atoms (and by the radical atom when there is
     * one), completed again and only then ranked by modifiers. Modifier rules can therefore only
     * choose among the results that the hetero ranking keeps.
     */
    int[][][] bestNumberings(int[][][] candidates, boolean useModifiers) {
        candidates = addMissingNumbering(candidates, null, false);
        candidates = HeteroAnalyser.bestHeteroResults(originalMolecule, hasRadical()? radical : null, candidates);
        candidates = addMissingNumbering(candidates, modifiers);
        if (useModifiers) {
            candidates = modifiers.bestNumberings(candidates);
        }
        return candidates;
    }

    int[][][] bestNumberings(boolean useModifiers) {
        return bestNumberings(recognize(), useModifiers);
    }

    String getName() {
        int[][][] result = bestNumberings(recognize(), true);

        int[] descriptor = null;
        int[] numbering = null;
        // With no candidate, descriptor and numbering stay null and are passed on as null;
        // otherwise the tied result at index Util.randomInt(result.length) is used.
        if (result.length != 0) {
            int[][] bestResult = result[Util.randomInt(result.length)];
            descriptor = bestResult[0];
            numbering = bestResult[1];
        }

        boolean isHetero = HeteroAnalyser.hasHeteroAtoms(originalMolecule);

        HeteroAnalyser ha = new HeteroAnalyser(this);
        String name = ha.print(descriptor, numbering);
        // The descriptor name is appended only when HeteroAnalyser has not already produced the
        // complete name.
        if (!ha.completeName) {
            name += nameDescriptor(descriptor, numbering, hasSaturatedBase(), false);
        }

        // prefix & suffix
        if (modifiers.isEmpty() && !isAminoAcid()) {
            return name;
        }
        // res collects the prefixes, then the base name, then the suffixes; if printPrefix returns
        // true, the prefix text alone is the result.
        StringBuffer res = new StringBuffer(name.length() + 20);

        if (modifiers.printPrefix(numbering, null, res)) {
           return res.toString();
        }

        // With bonds among the modifiers, a trailing "ane" is cut, e.g. "hexane" becomes "hex",
        // before the suffix is printed.
        if (!modifiers.hasNoBonds() && name.endsWith("ane")) {
            name = name.substring(0, name.length() - 3);
        }

        // For amino acids, the "ol" ending is dropped. The "amine" ending renames aspartic or
        // glutamic acid to the iso-amides, or else becomes "amide". A "yl" or absent ending swaps
        // the name for AminoAcid.acylName.
        if (isAminoAcid()) {
            String ending = modifiers.getEnding();
            if (ending == "ol") {
                modifiers.setEnding(null);
            }
            else if (ending == "amine") {
                if (name.equals("aspartic acid")) {
                    name = "isoasparagine";
                    modifiers.setEnding(null);
                }
                else
                if (name.equals("glutamic acid")) {
                    name = "isoglutamine";
                    modifiers.setEnding(null);
                }
                else {
                    modifiers.setEnding("amide");
                }
            }
            else if (ending == "yl" || ending == null) {
                name = AminoAcid.acylName(originalMolecule.getAtom(0), root);
                modifiers.setEnding(null);
            }
        }

        // A dash is added after the prefixes when the name starts with a non-letter or has '-' as
        // its second character, e.g. "2-methyl".
        if (res.length() > 0 && (!Character.isLetter(name.charAt(0)) || name.charAt(1) == '-')) {
            Util.appendDash(res);
        }
        res.append(name);
        modifiers.printSuffix(numbering, null, false, isHetero, res);
        return res.toString();
    }

    boolean notComplex = false;

    boolean complex() {
        // notComplex wins first; an amino acid with at most one substituent counts as simple;
        // otherwise any substituent list makes the part complex.
        if (notComplex) {
            return false;
        }
        if (isAminoAcid() && modifiers.getNumberOfSubstituents() <= 1) {
            return false;
        }
        return modifiers.substituents != null;
    }

    void addSubstituent(Part substituent, int root) {
        modifiers.addSubstituent(root, substituent);
    }

    /**
     * Nothing is removed at this level; the list is passed down to each substituent's part.
     */
    void removeSubstituents(ArrayList substituents) {
        if (modifiers == null || modifiers.substituents == null) {
            return;
        }
        Iterator it = modifiers.substituents.iterator();
        while (it.hasNext()) {
            Substituent s = (Substituent)it.next();
            s.part.removeSubstituents(substituents);
        }
    }

    /**
     * Substituent parts are searched depth first and the first match wins; Part's lookup is used
     * only when none claims the atom.
     */
    Part getRealParent(MolAtom atom) {
        if (modifiers.substituents != null) {
            Iterator it = modifiers.substituents.iterator();
            while (it.hasNext()) {
                Substituent s = (Substituent) it.next();
                Part res = s.part.getRealParent(atom);
                if (res != null) {
                    return res;
                }
            }
        }
        return super.getRealParent(atom);
    }

    void analyseSaturation() {
        SaturationAnalyser.analyse(this, modifiers);
    }

    static void analyseAtoms(Molecule m, Modifiers modifiers) {
        // Atoms are mapped back to their original atom, and any atom that globalMolecule does not
        // contain is skipped, because its chirality is read from there.
        for (int i = m.getAtomCount(); --i >= 0; ) {
            MolAtom atom = SubmoleculeBuilder.originalAtom(m.getAtom(i));
            int index = SubmoleculeBuilder.globalMolecule.indexOf(atom);
            if (index == -1) {
                continue;
            }
            int chirality = SubmoleculeBuilder.globalMolecule.getChirality(index);
            if (chirality == 128 || chirality == 256) {
                modifiers.addChiralAtom(i, chirality);
            }

            int charge = atom.getCharge();
            String suffix = Chem.suffix(atom, m.getAtom(i), false, false);
            // A doubly charged atom with the combined "ium+ylium" suffix gets one of each; any
            // other suffix is added once per unit of charge, e.g. charge -2 adds it twice and
            // charge 0 adds none.
            if (suffix == "ium+ylium" && charge == 2) {
                modifiers.addCumulativeSuffix(i, "ium");
                modifiers.addCumulativeSuffix(i, "ylium");
            }
            else if (suffix != null) {
                int n = Math.abs(charge);
                while (--n >= 0) {
                    modifiers.addCumulativeSuffix(i, suffix);
                }
            }
        }
    }

    int getParentRootBondStereo() {
        // The root bond stereo is reported only when the parent describes it; otherwise 0.
        if (modifiers.rootBondDescribedInParent) {
            return modifiers.rootBondStereo;
        }
        return 0;
    }
}
