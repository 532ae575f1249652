package beldetia.struc;

/**
 * Iterators over the atoms and bonds of a molecule as the 3D viewer reads them: by atom index,
 * with or without the hydrogen atoms. The iterators are inner classes, made by
 * {@link #getMoleculeAtomIterator()} and {@link #getMoleculeBondIterator()}.
 */
public class MoleculeIterators {

    /**
     * A structure whose atoms and bonds can be iterated.
     */
    public interface MoleculeInterface {
        AtomIteratorInterface getAtomIterator(boolean enumerateHydrogens);

        AtomPropertyInterface getAtomProperty();

        BondIteratorInterface getBondIterator(boolean enumerateHydrogens);
    }

    /**
     * Iterates over atom indices: reset, then while hasNext, read current and the atom data, then
     * next.
     */
    public interface AtomIteratorInterface {
        void reset();

        boolean hasNext();

        void next();

        /**
         * Returns the index of the current atom.
         */
        int current();

        /**
         * Returns the number of atoms iterated.
         */
        int getCount();

        /**
         * Returns the highest atom index iterated, -1 if none.
         */
        int getMaxIndex();

        /**
         * Returns the atomic number of the current atom.
         */
        int getAtomType();

        /**
         * Returns the secondary structure type of the current atom (0 coil, 1 turn, 2 helix,
         * 3 sheet).
         */
        int getSecondaryStructureType();

        /**
         * Returns the atom name padded to two characters, a space, then the residue symbol and
         * sequence number, e.g. "CA ALA12" (the symbol is "UNK" for an unknown residue).
         */
        String getResidueAtomLabel();

        float getX();

        float getY();

        float getZ();
    }

    /**
     * Iterates over bonds; the two end atoms are numbered 1 and 2.
     */
    public interface BondIteratorInterface {
        void reset();

        boolean hasNext();

        void next();

        /**
         * Returns the index of the current bond.
         */
        int current();

        /**
         * Returns the number of bonds iterated.
         */
        int getCount();

        /**
         * Returns the atom index of an end (1 or 2) of the current bond.
         */
        int getAtomIndex(int which);

        /**
         * Returns the atomic number of an end (1 or 2) of the current bond.
         */
        int getAtomType(int which);

        /**
         * Returns the residue type of an end (1 or 2) of the current bond.
         */
        int getResidueType(int which);

        /**
         * Returns the secondary structure type of an end (1 or 2) of the current bond.
         */
        int getSecondaryStructureType(int which);

        float getX(int which);

        float getY(int which);

        float getZ(int which);

        /**
         * Returns the type (order) of the current bond.
         */
        int getBondType();
    }

    /**
     * Reads the data of an atom by its index.
     */
    public interface AtomPropertyInterface {
        void setMolecule(Object mol);

        int getType(int atomIndex);

        String getLabel(int atomIndex);

        float getCharge(int atomIndex);

        float getBFactor(int atomIndex);

        float getPartialAtomCharge(int atomIndex) throws Exception;

        int getResidueTypeId(int atomIndex);

        int getSecondaryStructureType(int atomIndex);

        float getX(int atomIndex);

        float getY(int atomIndex);

        float getZ(int atomIndex);
    }

    private static boolean isHydrogen(MolAtom a) {
        return a.getAtno() == 1;
    }

    /**
     * Iterates over the atoms of a molecule, optionally leaving out the hydrogens.
     */
    public class MoleculeAtomIterator implements AtomIteratorInterface {
        protected Molecule mol;
        private int[] indices = new int[0];
        private int pos;

        /**
         * Sets the molecule and the atom indices to iterate over.
         */
        protected void setIndices(Molecule m, int[] idx) {
            mol = m;
            indices = idx;
            pos = 0;
        }

        /**
         * Sets the molecule; with withH false the hydrogen atoms are skipped.
         */
        public void setMolecule(Molecule m, boolean withH) {
            int n = m != null ? m.getAtomCount() : 0;
            int[] w = new int[n];
            int k = 0;
            for (int i = 0; i < n; i++) {
                if (withH || !isHydrogen(m.getAtom(i))) {
                    w[k++] = i;
                }
            }
            int[] idx = new int[k];
            System.arraycopy(w, 0, idx, 0, k);
            setIndices(m, idx);
        }

        public int getMaxIndex() {
            int max = -1;
            for (int i = 0; i < indices.length; i++) {
                max = Math.max(max, indices[i]);
            }
            return max;
        }

        public void reset() {
            pos = 0;
        }

        public boolean hasNext() {
            return pos < indices.length;
        }

        public void next() {
            pos++;
        }

        public int current() {
            return indices[pos];
        }

        public int getCount() {
            return indices.length;
        }

        public int getAtomType() {
            return mol.getAtom(current()).getAtno();
        }

        public float getX() {
            return (float) mol.getAtom(current()).getX();
        }

        public float getY() {
            return (float) mol.getAtom(current()).getY();
        }

        public float getZ() {
            return (float) mol.getAtom(current()).getZ();
        }

        /**
         * Returns coil (0): a plain molecule has no secondary structure.
         */
        public int getSecondaryStructureType() {
            return 0;
        }

        /**
         * Returns the label of the current atom with its element symbol as atom name.
         */
        public String getResidueAtomLabel() {
            MolAtom a = mol.getAtom(current());
            return residueAtomLabel(a.getSymbol(), a.getResidueType(), a.getResidueSeq());
        }
    }

    /**
     * Makes the label of getResidueAtomLabel().
     */
    static String residueAtomLabel(String atomName, int residueType, int residueSeq) {
        StringBuffer sb = new StringBuffer(atomName);
        while (sb.length() < 2) {
            sb.append(' ');
        }
        String rs = MolAtom.residueSymbolOf(residueType);
        sb.append(' ').append(rs != null ? rs.toUpperCase() : "UNK").append(residueSeq);
        return sb.toString();
    }

    /**
     * Iterates over the bonds of a molecule, optionally leaving out the bonds of hydrogens.
     */
    public class MoleculeBondIterator implements BondIteratorInterface {
        protected Molecule mol;
        private int[] indices = new int[0];
        private int pos;

        /**
         * Sets the molecule; with withH false the bonds to hydrogen atoms are skipped.
         */
        public void setMolecule(Molecule m, boolean withH) {
            this.mol = m;
            int n = m != null ? m.getBondCount() : 0;
            int[] w = new int[n];
            int k = 0;
            for (int i = 0; i < n; i++) {
                MolBond b = m.getBond(i);
                if (withH || !(isHydrogen(b.getAtom1()) || isHydrogen(b.getAtom2()))) {
                    w[k++] = i;
                }
            }
            indices = new int[k];
            System.arraycopy(w, 0, indices, 0, k);
            pos = 0;
        }

        public void reset() {
            pos = 0;
        }

        public boolean hasNext() {
            return pos < indices.length;
        }

        public void next() {
            pos++;
        }

        public int current() {
            return indices[pos];
        }

        public int getCount() {
            return indices.length;
        }

        private MolAtom end(int which) {
            MolBond b = mol.getBond(current());
            return which == 1 ? b.getAtom1() : b.getAtom2();
        }

        public int getAtomIndex(int which) {
            return mol.indexOf(end(which));
        }

        public int getAtomType(int which) {
            return end(which).getAtno();
        }

        public float getX(int which) {
            return (float) end(which).getX();
        }

        public float getY(int which) {
            return (float) end(which).getY();
        }

        public float getZ(int which) {
            return (float) end(which).getZ();
        }

        public int getBondType() {
            return mol.getBond(current()).getType();
        }

        public int getResidueType(int which) {
            return end(which).getResidueType();
        }

        /**
         * Returns coil (0): a plain molecule has no secondary structure.
         */
        public int getSecondaryStructureType(int which) {
            return 0;
        }
    }

    public MoleculeAtomIterator getMoleculeAtomIterator() {
        return new MoleculeAtomIterator();
    }

    public MoleculeBondIterator getMoleculeBondIterator() {
        return new MoleculeBondIterator();
    }
}
