package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the bonds of a molecule from its 3D coordinates. Two atoms are bonded if their
 * distance is below the cut-off factor times the sum of their covalent radii. Import options:
 * <ul>
 * <li>f# bond length cut-off factor (default 1.12)</li>
 * <li>b guess the bond orders from the bond lengths, else the bonds are ANY bonds and the
 *     molecule gets the property "anyBondsFromCoords"</li>
 * <li>Symbol# (e.g. C4, Cl1) maximum number of connections of the element</li>
 * </ul>
 */
public class BondsFromCoords {
    private static final double DEFAULT_CUTOFF = 1.12;

    /** Tolerance factor of the multiple bond radii when the bond orders are guessed. */
    private static final double ORDER_TOLERANCE = 1.08;

    private double cutoff;
    private boolean guessOrders;
    private Map maxConnections;

    /**
     * Sets the default options.
     */
    public void initParser() {
        cutoff = DEFAULT_CUTOFF;
        guessOrders = false;
        maxConnections = new HashMap();
    }

    /**
     * Parses the option starting at position i of the option string.
     * @return the position after the option, or i if there is no option here
     */
    public int parseOption(String opts, int i) {
        if (maxConnections == null) {
            initParser();
        }
        int n = opts.length();
        char c = opts.charAt(i);
        if (c == 'f' && i + 1 < n && isNumberChar(opts.charAt(i + 1))) {
            int j = i + 1;
            while (j < n && isNumberChar(opts.charAt(j))) {
                ++j;
            }
            try {
                cutoff = Double.parseDouble(opts.substring(i + 1, j));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid bond length cut-off: " + opts.substring(i + 1, j));
            }
            return j;
        }
        if (c == 'b' && (i + 1 >= n || !Character.isLetterOrDigit(opts.charAt(i + 1)))) {
            guessOrders = true;
            return i + 1;
        }
        if (Character.isUpperCase(c)) {
            int j = i + 1;
            if (j < n && Character.isLowerCase(opts.charAt(j))) {
                ++j;
            }
            int k = j;
            while (k < n && Character.isDigit(opts.charAt(k))) {
                ++k;
            }
            if (k > j) {
                int z = PeriodicSystem.getAtomicNumber(opts.substring(i, j));
                if (z > 0) {
                    maxConnections.put(new Integer(z), new Integer(Integer.parseInt(opts.substring(j, k))));
                    return k;
                }
            }
        }
        return i;
    }

    private static boolean isNumberChar(char c) {
        return Character.isDigit(c) || c == '.';
    }

    /**
     * Removes the bonds of the molecule and builds them from the atom coordinates.
     */
    public void calc(Molecule mol) {
        if (maxConnections == null) {
            initParser();
        }
        mol.removeAllEdges();
        final int n = mol.getAtomCount();
        if (n == 0) {
            return;
        }
        MolAtom[] atoms = new MolAtom[n];
        double[] radius = new double[n];
        double maxr = 0;
        for (int i = 0; i < n; i++) {
            atoms[i] = mol.getAtom(i);
            radius[i] = MolAtom.covalentRadiusOf(atoms[i].getAtno(), 1);
            maxr = Math.max(maxr, radius[i]);
        }

        // grid of cells not smaller than the longest possible bond
        double cell = Math.max(2 * maxr * cutoff, 0.1);
        Map grid = new HashMap();
        for (int i = 0; i < n; i++) {
            Long key = cellKey(cellOf(atoms[i].getX(), cell), cellOf(atoms[i].getY(), cell),
                               cellOf(atoms[i].getZ(), cell));
            int[] list = (int[]) grid.get(key);
            if (list == null) {
                list = new int[] {0, 0, 0, 0, 0};
            } else if (list[0] + 1 >= list.length) {
                list = Arrays.copyOf(list, list.length * 2);
            }
            list[++list[0]] = i;
            grid.put(key, list);
        }

        // candidate pairs with their distance relative to the radius sum
        int[] pa = new int[16];
        int[] pb = new int[16];
        double[] ratio = new double[16];
        double[] dist = new double[16];
        int np = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = atoms[i];
            int cx = cellOf(a.getX(), cell), cy = cellOf(a.getY(), cell), cz = cellOf(a.getZ(), cell);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int[] list = (int[]) grid.get(cellKey(cx + dx, cy + dy, cz + dz));
                        if (list == null) {
                            continue;
                        }
                        for (int k = 1; k <= list[0]; k++) {
                            int j = list[k];
                            if (j <= i) {
                                continue;
                            }
                            MolAtom b = atoms[j];
                            double ddx = a.getX() - b.getX();
                            double ddy = a.getY() - b.getY();
                            double ddz = a.getZ() - b.getZ();
                            double d = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
                            double r = radius[i] + radius[j];
                            if (d > 0 && d < cutoff * r) {
                                if (np == pa.length) {
                                    pa = Arrays.copyOf(pa, 2 * np);
                                    pb = Arrays.copyOf(pb, 2 * np);
                                    ratio = Arrays.copyOf(ratio, 2 * np);
                                    dist = Arrays.copyOf(dist, 2 * np);
                                }
                                pa[np] = i;
                                pb[np] = j;
                                ratio[np] = d / r;
                                dist[np] = d;
                                ++np;
                            }
                        }
                    }
                }
            }
        }

        // shortest bonds first, so that the connection limits keep the best ones
        Integer[] order = new Integer[np];
        for (int k = 0; k < np; k++) {
            order[k] = new Integer(k);
        }
        final double[] fratio = ratio;
        Arrays.sort(order, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(fratio[((Integer) o1).intValue()], fratio[((Integer) o2).intValue()]);
            }
        });
        int[] degree = new int[n];
        int type = guessOrders ? 1 : MolBond.ANY;
        MolBond[] bonds = new MolBond[np];
        int nb = 0;
        int[] bondPair = new int[np];
        for (int k = 0; k < np; k++) {
            int p = order[k].intValue();
            int i = pa[p], j = pb[p];
            if (degree[i] >= maxConnectionsOf(atoms[i]) || degree[j] >= maxConnectionsOf(atoms[j])) {
                continue;
            }
            ++degree[i];
            ++degree[j];
            MolBond b = new MolBond(atoms[i], atoms[j], type);
            mol.add(b);
            bondPair[nb] = p;
            bonds[nb++] = b;
        }

        if (guessOrders) {
            guessBondOrders(atoms, degree, bonds, bondPair, nb, pa, pb, dist);
            mol.setProperty("anyBondsFromCoords", null);
        } else {
            mol.setProperty("anyBondsFromCoords", nb > 0 ? "true" : null);
        }
        mol.valenceCheck();
    }

    private int maxConnectionsOf(MolAtom a) {
        Integer m = (Integer) maxConnections.get(new Integer(a.getAtno()));
        return m != null ? m.intValue() : Integer.MAX_VALUE;
    }

    /**
     * Raises the order of the bonds whose atoms both have free valences and whose length is
     * close to the triple or double bond length. As the hydrogens may be missing from the file,
     * an atom takes one double bond (two if its two bonds are in a line), and the double bonds
     * form a Kekule structure that leaves no carbon of a conjugated system without one.
     */
    private static void guessBondOrders(MolAtom[] atoms, int[] degree, MolBond[] bonds,
                                        int[] bondPair, int nb, int[] pa, int[] pb, double[] dist) {
        int n = atoms.length;
        int[] free = new int[n];
        for (int i = 0; i < n; i++) {
            free[i] = Math.max(0, standardValence(atoms[i]) - degree[i]);
        }
        // the bonds that are shortest compared to the double bond length are raised first
        double[] rel = new double[nb];
        Integer[] order = new Integer[nb];
        for (int k = 0; k < nb; k++) {
            int p = bondPair[k];
            double r2 = MolAtom.covalentRadiusOf(atoms[pa[p]].getAtno(), 2)
                      + MolAtom.covalentRadiusOf(atoms[pb[p]].getAtno(), 2);
            rel[k] = dist[p] / r2;
            order[k] = new Integer(k);
        }
        final double[] frel = rel;
        Arrays.sort(order, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(frel[((Integer) o1).intValue()], frel[((Integer) o2).intValue()]);
            }
        });
        boolean[] cand = new boolean[nb];
        for (int k = 0; k < nb; k++) {
            int q = order[k].intValue();
            int p = bondPair[q];
            int i = pa[p], j = pb[p];
            if (free[i] == 0 || free[j] == 0 || rel[q] > ORDER_TOLERANCE) {
                continue;
            }
            double r3 = MolAtom.covalentRadiusOf(atoms[i].getAtno(), 3)
                      + MolAtom.covalentRadiusOf(atoms[j].getAtno(), 3);
            if (free[i] >= 2 && free[j] >= 2 && dist[p] <= r3 * ORDER_TOLERANCE) {
                bonds[q].setType(3);
                free[i] -= 2;
                free[j] -= 2;
            } else {
                cand[q] = true;
            }
        }
        int[] room = new int[n];
        for (int i = 0; i < n; i++) {
            room[i] = Math.min(free[i], isLinear(atoms[i]) ? 2 : 1);
        }
        Map index = new HashMap();
        for (int q = 0; q < nb; q++) {
            index.put(bonds[q], new Integer(q));
        }
        for (int i = 0; i < n; i++) {
            index.put(atoms[i], new Integer(i));
        }
        for (int k = 0; k < nb; k++) {
            int q = order[k].intValue();
            int p = bondPair[q];
            if (cand[q] && room[pa[p]] > 0 && room[pb[p]] > 0) {
                bonds[q].setType(2);
                --room[pa[p]];
                --room[pb[p]];
            }
        }
        // carbons left without a double bond get one by swapping along alternating paths, at
        // last taking it from a hetero atom that can keep a hydrogen (the N of pyrrole)
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                if (room[i] > 0 && atoms[i].getAtno() == 6
                    && augment(atoms[i], new HashMap(), room, cand, index, pass == 1)) {
                    --room[i];
                }
            }
        }
    }

    /**
     * Looks for a path from atom a that alternates between single and double candidate bonds
     * and ends at an atom with room for a double bond (or, with steal, in the double bond of a
     * hetero atom with two or more bonds), and swaps the bond orders along it. index maps the
     * bonds and the atoms to their indices.
     */
    private static boolean augment(MolAtom a, Map visited, int[] room, boolean[] cand, Map index,
                                   boolean steal) {
        visited.put(a, a);
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            Integer q = (Integer) index.get(b);
            MolAtom u = b.getOtherAtom(a);
            if (q == null || !cand[q.intValue()] || b.getType() != 1 || visited.containsKey(u)) {
                continue;
            }
            visited.put(u, u);
            int iu = ((Integer) index.get(u)).intValue();
            if (room[iu] > 0) {
                b.setType(2);
                --room[iu];
                return true;
            }
            for (int m = 0; m < u.getBondCount(); m++) {
                MolBond c = u.getBond(m);
                MolAtom w = c.getOtherAtom(u);
                if (c.getType() != 2 || !index.containsKey(c) || visited.containsKey(w)) {
                    continue;
                }
                if (steal && w.getAtno() != 6 && w.getBondCount() >= 2) {
                    ++room[((Integer) index.get(w)).intValue()];
                } else if (!augment(w, visited, room, cand, index, steal)) {
                    continue;
                }
                c.setType(1);
                b.setType(2);
                return true;
            }
            visited.remove(u); // another path may reach u with its double bond on the other side
        }
        visited.remove(a);
        return false;
    }

    /** Tells whether the atom has two bonds in a line (an sp atom). */
    private static boolean isLinear(MolAtom a) {
        if (a.getBondCount() != 2) {
            return false;
        }
        MolAtom l1 = a.getBond(0).getOtherAtom(a), l2 = a.getBond(1).getOtherAtom(a);
        double x1 = l1.getX() - a.getX(), y1 = l1.getY() - a.getY(), z1 = l1.getZ() - a.getZ();
        double x2 = l2.getX() - a.getX(), y2 = l2.getY() - a.getY(), z2 = l2.getZ() - a.getZ();
        double cos = (x1 * x2 + y1 * y2 + z1 * z2)
            / Math.sqrt((x1 * x1 + y1 * y1 + z1 * z1) * (x2 * x2 + y2 * y2 + z2 * z2));
        return cos < -0.98;
    }

    /**
     * The lowest valence of a main group nonmetal (group 13 to 17) and hydrogen, else 0.
     */
    private static int standardValence(MolAtom a) {
        int z = a.getAtno();
        if (z == 1) {
            return 1;
        }
        if (z < 1 || z > PeriodicSystem.getElementCount() || PeriodicSystem.isMetal(z)) {
            return 0;
        }
        int e = PeriodicSystem.getColumn(z) - 10 - a.getCharge();
        if (e < 3 || e > 7) {
            return 0;
        }
        return e <= 4 ? e : 8 - e;
    }

    private static int cellOf(double x, double cell) {
        return (int) Math.floor(x / cell);
    }

    private static Long cellKey(int x, int y, int z) {
        return new Long(((long) (x & 0x1fffff) << 42) | ((long) (y & 0x1fffff) << 21) | (z & 0x1fffff));
    }
}
