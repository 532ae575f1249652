/*
 * Holds the molecules being aligned in insertion order and passes each setup, reset and check to
 * every molecule in turn, folding their boolean answers into one. Several passes skip rigid
 * molecules. getSuperMolecule and getSuperCrd flatten the list into one molecule and one
 * coordinate table, both walking the molecules in list order.
 */
package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Iterator;
import java.util.Vector;

class MoleculeList<T extends AlignmentMolecule> implements Iterable<T>{
    /**
     * Backing store; the order molecules were added is the order every loop below uses.
     */
    Vector<T> m = new Vector<T>();


    public MoleculeList() {
    }


    public void add(T rotM) {
        m.add(rotM);
    }


    public int size() {
        return m.size();
    }


    public T get(int i) {
        return m.get(i);
    }


    /**
     * Later molecules shift down one index, so a stored index such as the molSeq given to
     * setRingFlexibilityProperties changes after a removal.
     */
    public void remove(int i) {
        m.removeElementAt(i);
    }

    public Iterator<T> iterator() {
        return m.iterator();
    }


    void setUpFindFirst(int proximityScheme, int proximityPotType,  AssignedConstraintList<? extends InternalLikeConstraint> internals,AssignedConstraintList<? extends ExternalLikeConstraint> externals) {
        for (AlignmentMolecule r : this) {
            r.setUpFindFirst(proximityScheme, proximityPotType,  internals,externals);
        }
    }


    public void resetCoordinates() {
        for (AlignmentMolecule r : this) {
            r.resetCoordinates();
        }
    }


    public void setOneSideRotation(boolean rot,  AssignedConstraintList<? extends ExternalLikeConstraint> externals) {
        for (AlignmentMolecule r : this) {
            r.setOneSideRot(rot);
            // When one-side rotation is turned off, each molecule also rebuilds its dihedrals from
            // internal constraints; turning it on only sets the flag.
            if (!rot) {
                r.prepareDihedralsWithInternalOnly(externals);
            }
        }
    }


    /**
     * Stops at the first molecule whose status reports a triple bond; an empty list gives false.
     */
    boolean isTripleBondPresent() {
        for (AlignmentMolecule r : this) {
            if (r.getStatus().isTripleBondPresent()) {
                return true;
            }
        }
        return false;
    }


    boolean isError() {
        for (AlignmentMolecule r : this) {
            if (r.getStatus().isError()) {
                return true;
            }
        }
        return false;
    }


    void randomizeDihedrals() {
        for (AlignmentMolecule r : this) {
            r.randomizeDihedrals();
        }
    }


    /**
     * Rigid molecules and rigid paths are skipped. The loop never stops early: every flexible
     * molecule rebuilds, and the result is true if any call returned true.
     */
    boolean rebuildProximities(AssignedConstraintList<? extends InternalLikeConstraint> internals,  AssignedConstraintList<? extends ExternalLikeConstraint> externals, int proximityScheme) {
        boolean ret = false;
        for (AlignmentMolecule r : this) {
            if (r.isRigidMol() || r.isRigidPath()) {
                continue;
            }
            if (r.checkConformationAndBuildProx(internals, externals,proximityScheme)) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Every flexible molecule is checked even after a failure; rigid ones are skipped, so an empty
     * or all-rigid list gives true.
     */
    boolean checkConf() {
        boolean ret = true;
        for (AlignmentMolecule r : this) {
            if (r.isRigidMol() || r.isRigidPath()) {
                continue;
            }
            if (!r.checkConformation()) {
                ret = false;
            }
        }
        return ret;
    }


    void removeAllElements() {
        m.removeAllElements();
    }


    void removeAllDihedrals() {
        for (AlignmentMolecule r : this) {
            r.removeAllDihedrals();
        }
    }


    void removeMyConstraints() {
        for (AlignmentMolecule r : this) {
            r.removeMyConstraints();
        }
    }


    void resetForNewMap() {
        for (AlignmentMolecule r : this) {
            r.getStatus().resetForNewMap();
        }
    }


    void resetMyDist() {
        for (AlignmentMolecule r : this) {
            r.resetMyDist();
        }
    }


    boolean isRingViolation() {
        boolean ret = false;
        for (AlignmentMolecule am : this) {
            if (am.areRingsViolated()) {
                ret = true;
            }
        }
        return ret;
    }


    void restoreRingWeights() {
        for (AlignmentMolecule am : this) {
            am.restoreRingWeights();
        }
    }


    /**
     * molSeq is a list index; a value outside 0..size()-1 makes Vector.get throw.
     */
    void setRingFlexibilityProperties(int rotBond, int ringSize, int molSeq) {
        get(molSeq).setRingFlexibilityProperties(rotBond, ringSize);
    }


    void setUpFindNext(final int proximityScheme, final boolean modifyRings, final AssignedConstraintList<? extends InternalLikeConstraint> internals, final AssignedConstraintList<? extends ExternalLikeConstraint> externals) {
        for (AlignmentMolecule r : this) {
            // Unlike the passes above, a molecule is skipped only when it is both a rigid molecule
            // and a rigid path.
            if (r.isRigidMol() && r.isRigidPath()) {
                continue;
            }

            r.setUpFindNext(proximityScheme, modifyRings,  internals,  externals);
        }
    }

    /**
     * Creates a super molecule from all the internal molecules. Internal molecules refer to
     * the superposed molecules. The atoms of the internal molecules are added to the new molecule
     * and their bonds are recreated between them.
     * @return a reference to a fresh Molecule object built from the molecules in the list.
     */
    public Molecule getSuperMolecule() {
        Molecule m2show = new Molecule();
        m2show.setDim(3);

        for (int i = 0; i < m.size(); i++) {
            // Atom count before this molecule's atoms are added; it is the offset that turns the
            // molecule's own atom indices into merged indices.
            int atomCount = m2show.getAtomCount();

            Molecule al = m.elementAt(i).getM();

            for (int j = 0; j < al.getAtomCount(); j++) {
                MolAtom a = al.getAtom(j);
                m2show.add(a);
            }
            int[][] btab = al.getBtab();
            // Only pairs with k < j are read, so each bond in the table is added once; an entry
            // above -1 is the source bond's index. Example: after a 3-atom first molecule, a bond
            // between atoms 0 and 2 of the second joins merged atoms 3 and 5.
            for (int k = 0; k < btab.length - 1; k++) {
                for (int j = k + 1; j < btab[k].length; j++) {
                    if (btab[k][j] > -1) {
                        MolBond mb = al.getBond(btab[k][j]);
                        int pos1 = atomCount + k;
                        int pos2 = atomCount + j;
                        m2show.add(new MolBond(m2show.getAtom(pos1),
                                m2show.getAtom(pos2),
                                mb.getType()));
                    }
                }

            }
        }
        return m2show;
    }

    /**
     * Creates a set of coordinates from the coordinates of the molecules in the list.
     * @param crd if crd is a two dimensional array, the actual coordinate rows are stored into crd in row-by-row
     * order; if null, a new array is created.
     * @return a two-dimensional arrays whose rows are the atomic coordinates of the corresponding atoms of the
     * supermolecule given by getSuperMolecule().
     */
    public double[][] getSuperCrd(double[][] crd) {
        // Sized to the total row count; a supplied array needs at least that many rows or the loop
        // throws, and extra rows keep their contents.
        if (crd == null) {
            int l = 0;
            for (AlignmentMolecule am : this) {
                l += am.getCrd().length;
            }
            crd = new double[l][];
        }
        int i = 0;
        for (AlignmentMolecule am : this) {
            for (int j = 0; j < am.getCrd().length; j++) {
                // Stores each row array as returned by getCrd without copying its values; rows
                // follow list order, then each molecule's own row order.
                crd[i++] = am.getCrd()[j];
            }
        }
        return crd;
    }
}
