/*
 * Base class for a named fragment of a structure, holding its source molecule, root and radical
 * atoms, and a link to the part it is substituted onto. Prefix names are cached, and adding a
 * substituent clears the cache up through every ancestor. It supplies the seniority data that
 * ParentFinder compares: seniority class from radicals and suffix counts, suffix juniority and
 * parent seniority. Substituent locants are either atom indices or negative codes that
 * heteroLocant and heteroSymbol pack and unpack.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract class Part {

    private Part parent;

    protected Molecule originalMolecule;

    /**
     * Implicit hydrogens are not included into this array.
     */
    int[] primes;

    MolAtom root;

    MolAtom radical;

    String cachedPrefixName;

    Part(Molecule m) {
        this.originalMolecule = m;
        // One entry per atom. The root-only constructor below leaves both the molecule and this
        // array null, and the methods that read originalMolecule need it set.
        this.primes = new int[m.getAtomCount()];
    }

    Part(MolAtom root) {
        this.root = root;
    }

    void setParent(Part parent) {
        this.parent = parent;
    }

    Part getParent() {
        return parent;
    }

    int getRadicalIndex() {
        return originalMolecule.indexOf(radical);
    }

    int getAtomCount() {
        return originalMolecule.getNodeCount();
    }

    MolAtom getAtom(int i) {
        return originalMolecule.getAtom(i);
    }

    int getCharge() {
        // Integer.MAX_VALUE means no charge is known; hasCharge treats it like 0.
        return Integer.MAX_VALUE;
    }

    boolean hasCharge() {
        int charge = getCharge();
        return charge != 0 && charge != Integer.MAX_VALUE;
    }

    abstract String getName();

    public String toString() {
        try {
            // Any Error or Exception from naming is printed to standard output and shown as "?".
            return getName();
        } catch (Error e) {
            e.printStackTrace(System.out);
            return "?";
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return "?";
        }
    }

    void resetPrefixName() {
        // Clears the cached prefix name here and on every ancestor, since their prefix names may
        // include this one.
        this.cachedPrefixName = null;
        if (this.parent != null) {
            parent.resetPrefixName();
        }
    }

    final String getPrefixName() {
        if (this.cachedPrefixName == null) {
            // The cache is only filled when empty, so a computed null is recomputed on every call.
            this.cachedPrefixName = computePrefixName();
        }
        return this.cachedPrefixName;
    }

    /**
     * If non-null, then the name of this Part (and its prefix) must end this way.
     */
    String ending = null;

    void setEnding(String ending) {
        this.ending = ending;
    }

    String computePrefixName() {
        return getName();
    }

    int suffixJuniority() {
        // A non-positive value means the part cannot serve as a suffix; ParentFinder ignores such
        // parts.
        return -1;
    }

    int parentSeniority() {
        return 805306368;
    }

    boolean canBeParent() {
        // Integer.MAX_VALUE marks a part that may never be the parent; in ring comparisons a lower
        // value is more senior.
        return parentSeniority() != Integer.MAX_VALUE;
    }

    int compareSeniority(Part other) {
        return 0;
    }

    boolean complex() {
        return false;
    }

    boolean cyclic() {
        return false;
    }

    boolean isBenzene() {
        return false;
    }

    boolean isMethane() {
        return false;
    }

    boolean isAmine() {
        return false;
    }

    boolean isAminoAcid() {
        return false;
    }

    boolean isHydroxy() {
        return false;
    }

    int getSeniorityClass() {
        // A lower class is more senior in ParentFinder. Radicals come first, then anions and then
        // cations, and more matching suffixes give a lower class. Example: two "ide" suffixes give
        // 498 and one "ium" suffix gives 699.
        if (hasRadical()) {
            return 100;
        }
        int anionCount = getAnionCount();
        if (anionCount > 0) {
            return 400 + (100 - anionCount);
        }
        int cationCount = getCationCount();
        if (cationCount > 0) {
            return 600 + (100 - cationCount);
        }
        return Integer.MAX_VALUE;
    }

    private int getAnionCount() {
        return suffixCount("ide");
    }

    private int getCationCount() {
        return suffixCount("ium");
    }

    Modifiers getModifiers() {
        return null;
    }

    private int suffixCount(String suffix) {
        Modifiers modifiers = getModifiers();
        if (modifiers == null) {
            return 0;
        }
        if (modifiers.suffixes.isEmpty()) {
            return 0;
        }
        int res = 0;
        // Counts each suffix whose text ends with the given ending.
        for (Iterator it = modifiers.suffixes.iterator(); it.hasNext(); ) {
            Modifiers.Suffix s = (Modifiers.Suffix)it.next();
            if (s.suffix.endsWith(suffix)) {
                res++;
            }
        }
        return res;
    }

    boolean hasRadical() {
        if (radical == null) {
            return false;
        }
        return Chem.isRadical(SubmoleculeBuilder.originalAtom(radical));
    }

    void addSubstituent(Part substituent) {
        substituent.setParent(this);
        // The locant comes from the root's extra label if there is one. Otherwise it is the root's
        // index in this molecule, or a negative hetero code when no local atom is found. It stays
        // Integer.MAX_VALUE when there is no label and no molecule.
        int root = Integer.MAX_VALUE;
        String label = substituent.root.getExtraLabel();
        if (label != null && label.length() != 0) {
            root = Util.groupLocant(label);
        } else if (originalMolecule != null) {
            MolAtom a = SubmoleculeBuilder.localAtom(substituent.root, originalMolecule);
            if (a != null) {
                root = originalMolecule.indexOf(a);
            }
            if (root == Integer.MAX_VALUE) {
                root = heteroLocant(substituent.root);
            }
        }
        // The base version throws, so any part that accepts substituents must override the
        // two-argument form.
        addSubstituent(substituent, root);
        resetPrefixName();
    }

    static int heteroLocant(MolAtom a) {
        String sym = a.getSymbol();
        if (sym.length() != 1) {
            throw new Error(sym);
        }
        // Packs the atom index and its one-character symbol into a negative code. Example: index 3
        // with symbol 'N' (78) gives -(1000000000+300000+78) = -1000300078.
        int res = 1000000000 + SubmoleculeBuilder.indexOf(a) * 100000 + sym.charAt(0);
        return -res;
    }

    static char heteroSymbol(int locant) {
        // -1 is a shorthand for 'N'. Other codes reverse heteroLocant: 1000300078 minus 1000000000
        // leaves 300078, whose remainder mod 100000 is 78, or 'N'.
        if (locant == -1) {
            return 'N';
        }
        locant = -locant;
        if (locant < 1000000000) {
            throw new Error("" + locant);
        }
        locant -= 1000000000;
        return (char)(locant % 100000);
    }

    void addSubstituent(Part substituent, int root) {
        throw new Error("Not supported");
    }

    void makeOwner(MolAtom a) {
        owners.put(SubmoleculeBuilder.originalAtom(a), this);
    }

    Part getRealParent(Part substituent) {
        MolAtom root = SubmoleculeBuilder.originalAtom(substituent.root);
        return getRealParent(root);
    }

    Part getRealParent(MolAtom atom) {
        // Returns null until owners has been set; makeOwner fills it with keys that are original
        // atoms.
        if (owners == null) {
            return null;
        }
        return (Part)owners.get(atom);
    }

    HashMap owners;

    void removeSubstituents(ArrayList substituents) {}

    int getParentRootBondStereo() {
        return 0;
    }

    boolean noHydro() {
        return false;
    }

    boolean needsLocants() {
        return true;
    }

    boolean ignoreBonds() {
        return false;
    }

}
