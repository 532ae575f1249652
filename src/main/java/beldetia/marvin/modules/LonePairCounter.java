package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

/**
 * Counts the lone pairs of the atoms from their valence electrons: the electrons of the atom
 * (by its group, less its charge) that are not used by bonds, hydrogens and radical electrons
 * form the lone pairs. Explicit lone pair atoms (atomic number 111) are not counted as bonds.
 * <p>
 * Requests (the argument is the molecule): "getLonePairCount" returns the lone pair count of
 * each atom, "getExplicitLonePairCount" the number of explicit lone pair atoms bonded to each
 * atom; any other request only counts, after which {@link #getAllEC()} gives the electron
 * counts around the atoms.
 */
public class LonePairCounter implements CallbackIface {
    private static final int LP = 111;

    private int[] lonePairs;
    private int[] electronCounts;

    public Object callback(String method, Object arg) {
        MoleculeGraph mol = (MoleculeGraph) arg;
        if ("getExplicitLonePairCount".equals(method)) {
            return explicitLonePairs(mol);
        }
        count(mol);
        if ("getLonePairCount".equals(method)) {
            return lonePairs;
        }
        return null;
    }

    /**
     * Returns the electron count around each atom (bonding electrons, counted twice per bond
     * order, and the nonbonding electrons) of the last molecule counted, 0 for atoms of unknown
     * valence electron count.
     */
    public int[] getAllEC() {
        return electronCounts;
    }

    private void count(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        lonePairs = new int[n];
        electronCounts = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int ve = valenceElectrons(a.getAtno());
            if (ve <= 0) {
                continue;
            }
            int e = ve - a.getCharge();
            int twice = a.twicesumbonds(true, false) + 2 * a.getImplicitHcount();
            int nonbonding = e - (twice + 1) / 2;
            if (nonbonding < 0) {
                nonbonding = 0;
            }
            int free = nonbonding - a.getRadicalCount();
            lonePairs[i] = free > 0 ? free / 2 : 0;
            electronCounts[i] = twice + nonbonding;
        }
    }

    private static int[] explicitLonePairs(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int[] c = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                if (a.getBond(j).getOtherAtom(a).getAtno() == LP) {
                    ++c[i];
                }
            }
        }
        return c;
    }

    /**
     * Valence electrons of the main group elements (groups 1, 2 and 13 to 18), 0 for the others.
     */
    static int valenceElectrons(int z) {
        if (z < 1 || z > PeriodicSystem.getElementCount()) {
            return 0;
        }
        if (z == 2) {
            return 2;
        }
        int g = PeriodicSystem.getColumn(z);
        if (g <= 2) {
            return g;
        }
        if (g >= 13 && !PeriodicSystem.isLanthanideMetal(z) && !PeriodicSystem.isActinideMetal(z)) {
            return g - 10;
        }
        return 0;
    }
}
