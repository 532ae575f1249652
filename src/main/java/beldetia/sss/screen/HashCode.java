package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Hash code of a molecule graph that does not depend on the order of the atoms: equal structures
 * get equal codes, so the code screens the candidates of a duplicate (perfect) search. Each heavy
 * atom starts from its element, charge, mass number, radical and hydrogen count; then, a number
 * of times, every atom takes in the sorted codes of its neighbours and bonds.
 */
public class HashCode {

    private static final int DEFAULT_LEVEL = 3;

    /** The code of the molecule with the default number of refinement steps. */
    public int getHashCode(Molecule mol) {
        return getHashCode(mol, DEFAULT_LEVEL);
    }

    /**
     * The code of the molecule mixed with its fingerprint.
     */
    public int getHashCode(Molecule mol, int[] fingerprint) {
        return 31 * getHashCode(mol) + Arrays.hashCode(fingerprint);
    }

    /**
     * The code of the molecule.
     * @param mol the molecule
     * @param level the number of refinement steps (the radius of the atom neighbourhoods coded)
     */
    public int getHashCode(Molecule mol, int level) {
        int ac = mol.getAtomCount();
        int[] code = new int[ac];
        boolean[] heavy = new boolean[ac];
        int heavyCount = 0;
        for (int i = 0; i < ac; i++) {
            MolAtom a = mol.getAtom(i);
            // a hydrogen with a heavy neighbour is counted at that neighbour
            heavy[i] = a.getAtno() != 1 || a.getEdgeCount() != 1
                || ((MolAtom) a.getEdge(0).getOtherNode(a)).getAtno() == 1;
            if (heavy[i]) {
                heavyCount++;
                int h = a.getImplicitHcount() + a.getExplicitHcount();
                code[i] = mix(mix(mix(mix(mix(17, a.getAtno()), a.getCharge()), a.getMassno()),
                        a.getRadical()), h);
            }
        }
        int[] next = new int[ac];
        for (int step = 0; step < level; step++) {
            for (int i = 0; i < ac; i++) {
                if (!heavy[i]) {
                    continue;
                }
                MolAtom a = mol.getAtom(i);
                int[] nb = new int[a.getEdgeCount()];
                int n = 0;
                for (int j = 0; j < nb.length; j++) {
                    MolBond b = (MolBond) a.getEdge(j);
                    int o = mol.indexOf((MolAtom) b.getOtherNode(a));
                    if (o >= 0 && heavy[o]) {
                        nb[n++] = mix(code[o], b.getType() & MolBond.TYPE_MASK);
                    }
                }
                Arrays.sort(nb, 0, n);
                int c = code[i];
                for (int j = 0; j < n; j++) {
                    c = mix(c, nb[j]);
                }
                next[i] = c;
            }
            int[] t = code;
            code = next;
            next = t;
        }
        int[] sorted = new int[heavyCount];
        for (int i = 0, k = 0; i < ac; i++) {
            if (heavy[i]) {
                sorted[k++] = code[i];
            }
        }
        Arrays.sort(sorted);
        int h = mix(heavyCount, level);
        for (int i = 0; i < sorted.length; i++) {
            h = mix(h, sorted[i]);
        }
        return h;
    }

    private static int mix(int h, int v) {
        h = h * 0x01000193 ^ v;
        return h ^ (h >>> 15);
    }
}
