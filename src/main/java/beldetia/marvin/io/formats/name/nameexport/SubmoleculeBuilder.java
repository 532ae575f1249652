/*
 * Copies chosen atoms and bonds of a source molecule into a new molecule. Each source atom is
 * cloned once, in the order first reached, and atomIndexMap records each clone's source index. A
 * static weak map links clones back to their original atoms, so code elsewhere can map local atoms
 * to the global molecule and its indexes.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.IntVector;

import java.util.WeakHashMap;

public class SubmoleculeBuilder {
    Molecule source;

    SubmoleculeBuilder(Molecule source) {
        this.source = source;
        atoms = new MolAtom[source.getAtomCount()];
        // Each attach point takes two slots, a root and a start atom.
        attachPoints = new MolAtom[source.getAtomCount() * 2];
    }

    private Molecule to = new Molecule();
    IntVector atomIndexMap = new IntVector();
    MolAtom[] atoms;
    MolAtom[] attachPoints;
    int attachPointIndex;

    Molecule getMolecule() {
        return to;
    }

    void addAttachPoint(MolAtom root, MolAtom start) {
        attachPoints[attachPointIndex++] = root;
        attachPoints[attachPointIndex++] = start;
    }

    void addBond(int index1, int index2) {
        addBond(source.getAtom(index1), source.getAtom(index2));
    }

    void addBond(MolAtom atom1, MolAtom atom2) {
        // The bond is looked up on the source atoms before mapping so that its flags can be
        // copied. A bond already present between the copies is not added again.
        MolBond bond = (MolBond) atom1.getEdgeTo(atom2);
        atom1 = add(atom1);
        atom2 = add(atom2);
        if (atom1.getEdgeTo(atom2) == null) {
            to.add(new MolBond(atom1, atom2, bond.getFlags()));
        }
    }

    /**
     * The last call closes the ring from the final atom back to the first.
     */
    void addRing(int[] ring) {
        for (int i = 1; i < ring.length; i++) {
            addBond(ring[i - 1], ring[i]);
        }
        addBond(ring[ring.length - 1], ring[0]);
    }

    /**
     * The atoms array is indexed by source index, so later calls return the same clone.
     */
    MolAtom add(MolAtom atom) {
        int originalIndex = source.indexOf(atom);
        if (atoms[originalIndex] == null) {
            MolAtom newAtom = atoms[originalIndex] = (MolAtom)atom.clone();
            // The copy keeps the hydrogens of its source: a bond cut off the part adds none.
            newAtom.setImplicitHcount(atom.getImplicitHcount());
            if (newAtom instanceof SgroupAtom) {
                SgroupAtom sga = (SgroupAtom)newAtom;
                sga.getSgroup().getAtom(0).setAttach(3);
                sga.getSgroup().getAtom(1).setAttach(3);
            }
            to.add(newAtom);
            atomIndexMap.add(originalIndex);
            originalAtoms.put(newAtom, atom);
        }
        return atoms[originalIndex];
    }

    int getNewIndex(int oldIndex) {
        return to.indexOf(add(source.getAtom(oldIndex)));
    }

    //******************************************************************************
    // static part

    private static WeakHashMap originalAtoms = new WeakHashMap();
    public static Molecule/*! atoms must be in the molecule because of indexOf */ globalMolecule;

    /**
     * An atom with no entry is taken as its own original.
     */
    public static MolAtom originalAtom(MolAtom atom) {
        Object res = originalAtoms.get(atom);
        if (res == null) {
            return atom;
        }
        return (MolAtom)res;
    }

    public static MolAtom localAtom(MolAtom globalAtom, Molecule m) {
        globalAtom = originalAtom(globalAtom);
        for (int i = m.getAtomCount(); --i >= 0; ) {
            MolAtom atom = m.getAtom(i);
            if (originalAtom(atom) == globalAtom) {
                return atom;
            }
        }
        return null;
    }

    public static void setParentAtom(MolAtom localAtom, MolAtom olderAtom) {
        localAtom.setQProp("parentAtom", olderAtom);
    }

    static MolAtom getParentAtom(MolAtom atom) {
        MolAtom res = (MolAtom)atom.getQProp("parentAtom");
        if (res != null) {
            return res;
        }
        return atom;
    }

    public static void setOriginalAtom(MolAtom localAtom, MolAtom olderAtom) {
        MolAtom global = originalAtom(olderAtom);
        // The chain is resolved first, so every stored value is a root original and a lookup needs
        // one step.
        originalAtoms.put(localAtom, global);
    }

    /**
     * Returns -2 when no global molecule is set; otherwise returns globalMolecule's index of the
     * atom's original.
     */
    public static int indexOf(MolAtom a) {
        if (globalMolecule == null) {
            return -2;
        }
        MolAtom global = originalAtom(a);
        if (global == null) {
            return -3;
        }
        return globalMolecule.indexOf(global);
    }

    static String debugPrint(Molecule m, int[] atoms) {
        IntVector indexes = new IntVector();
        for (int i = 0; i < atoms.length; i++ ) {
            indexes.add(indexOf(m.getAtom(atoms[i])));
        }
        return Util.print(indexes.toArray());
    }

    static String debugPrint(MolBond b) {
        return indexOf(b.getAtom1()) + "-" +  indexOf(b.getAtom2());
    }
}
