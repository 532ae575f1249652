package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Builds the test molecules in code: atoms by atomic number, bonds as {atom1, atom2, type}.
 */
final class Mols {
    private Mols() {
    }

    static Molecule build(int[] atnos, int[][] bonds) {
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            a[i] = new MolAtom(atnos[i]);
            m.add(a[i]);
        }
        for (int i = 0; i < bonds.length; i++) {
            m.add(new MolBond(a[bonds[i][0]], a[bonds[i][1]], bonds[i][2]));
        }
        m.valenceCheck();
        return m;
    }

    /** A ring of n atoms; bond i joins atom i and i+1, with alternating types if kekule. */
    static Molecule ring(int[] atnos, boolean kekule) {
        int n = atnos.length;
        int[][] b = new int[n][];
        for (int i = 0; i < n; i++) {
            b[i] = new int[] {i, (i + 1) % n, kekule && i % 2 == 0 ? 2 : 1};
        }
        return build(atnos, b);
    }

    static Molecule benzene() {
        return ring(new int[] {6, 6, 6, 6, 6, 6}, true);
    }

    /** Naphthalene (Kekule form), atoms 0-9, fusion bond 4-9. */
    static Molecule naphthalene() {
        return build(new int[] {6, 6, 6, 6, 6, 6, 6, 6, 6, 6}, new int[][] {
            {0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 9, 2}, {9, 0, 1},
            {4, 5, 1}, {5, 6, 2}, {6, 7, 1}, {7, 8, 2}, {8, 9, 1}});
    }
}
