package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Converts the aromatic bonds of a molecule to alternating single and double bonds (a Kekule
 * form). The atoms of the aromatic bonds that have a free valence must each get exactly one
 * double bond: such a bond set is searched by backtracking, the atom with the fewest choices
 * first.
 * <p>
 * Request: any name, the argument is the molecule; the answer is Boolean.TRUE if all aromatic
 * bonds were converted, Boolean.FALSE if no Kekule form exists (the bonds are then left as
 * they were).
 */
public class Dearomata implements CallbackIface {

    public Object callback(String method, Object arg) {
        return dearomatize((MoleculeGraph) arg) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Dearomatizes the molecule.
     * @return true if successful
     */
    public boolean dearomatize(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        int nb = mol.getBondCount();
        boolean[] arom = new boolean[nb];
        boolean any = false;
        for (int i = 0; i < nb; i++) {
            arom[i] = mol.getBond(i).getType() == MolBond.AROMATIC;
            any |= arom[i];
        }
        if (!any) {
            return true;
        }
        int[][] ctab = mol.getCtab();
        int[][] btab = mol.getBtab();
        // atoms that need one double bond among their aromatic bonds
        boolean[] needs = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int k = 0;
            int other = 0;
            boolean exoDouble = false;
            for (int j = 0; j < ctab[i].length; j++) {
                int b = btab[i][ctab[i][j]];
                int t = mol.getBond(b).getType();
                if (arom[b]) {
                    ++k;
                } else if (t >= 1 && t <= 3) {
                    other += t;
                    exoDouble |= t >= 2;
                } else {
                    ++other;
                }
            }
            if (k == 0) {
                continue;
            }
            int v = standardValence(a);
            needs[i] = !exoDouble && v - (other + k + a.getImplicitHcount() + a.getRadicalCount()) >= 1;
        }
        int[] partner = new int[n];
        java.util.Arrays.fill(partner, -1);
        if (!match(mol, ctab, btab, arom, needs, partner)) {
            return false;
        }
        for (int i = 0; i < nb; i++) {
            if (arom[i]) {
                mol.getBond(i).setType(1);
            }
        }
        for (int i = 0; i < n; i++) {
            if (partner[i] > i) {
                mol.getBond(btab[i][partner[i]]).setType(2);
            }
        }
        for (int i = 0; i < n; i++) {
            mol.getAtom(i).valenceCheck();
        }
        return true;
    }

    /**
     * Pairs every atom that needs a double bond with an aromatic neighbour that needs one too.
     */
    private static boolean match(MoleculeGraph mol, int[][] ctab, int[][] btab, boolean[] arom,
                                 boolean[] needs, int[] partner) {
        int n = needs.length;
        int best = -1;
        int bestc = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (needs[i] && partner[i] < 0) {
                int c = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    int o = ctab[i][j];
                    if (arom[btab[i][o]] && needs[o] && partner[o] < 0) {
                        ++c;
                    }
                }
                if (c < bestc) {
                    bestc = c;
                    best = i;
                }
            }
        }
        if (best < 0) {
            return true;
        }
        for (int j = 0; j < ctab[best].length; j++) {
            int o = ctab[best][j];
            if (arom[btab[best][o]] && needs[o] && partner[o] < 0) {
                partner[best] = o;
                partner[o] = best;
                if (match(mol, ctab, btab, arom, needs, partner)) {
                    return true;
                }
                partner[best] = -1;
                partner[o] = -1;
            }
        }
        return false;
    }

    /**
     * The valence of the atom: the fixed valence if set, else the lowest valence of its
     * valence electron count (with the charge); 0 for elements without one.
     */
    private static int standardValence(MolAtom a) {
        if (a.getValenceProp() >= 0) {
            return a.getValenceProp();
        }
        int ve = LonePairCounter.valenceElectrons(a.getAtno());
        if (ve < 3) {
            return 0;
        }
        int e = ve - a.getCharge();
        if (e < 1 || e > 7) {
            return 0;
        }
        return e <= 4 ? e : 8 - e;
    }
}
