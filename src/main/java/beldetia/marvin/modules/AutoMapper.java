package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps the atoms of the reactants to the atoms of the products. The mapping is built from
 * common substructures: the largest connected set of atoms of equal elements that is bonded
 * in the same way on both sides is mapped first, then the largest one of the atoms left, and
 * so on. The mapped atoms get the same atom map numbers on both sides.
 * <p>
 * Mapping styles ({@link #setMappingStyle(int)}): 2 complete and 3 matching (every atom that
 * has a partner gets a map), 4 changing (only the atoms whose bonds change, the reaction center).
 * <p>
 * As a module ({@link #modfunc(Object)}): {"map", reaction} maps it and returns non-null on
 * success; {"setForbiddenMap", Integer} excludes a map number; {"setOption", "MappingStyle",
 * "Complete" | "Changing" | "Matching"} sets the style.
 */
public class AutoMapper extends MarvinModule {
    private static final long serialVersionUID = 1L;

    private static final int COMPLETE = 2;
    private static final int MATCHING = 3;
    private static final int CHANGING = 4;

    /** Stop cause: the step limit was reached, the mapping may be incomplete. */
    private static final int STOPPED_AT_LIMIT = 1;
    /** Stop cause: the mapping is complete. */
    private static final int DONE = 2;

    private int mappingStyle = COMPLETE;
    private int mappingMode = 0;
    private boolean ignoreH = false;
    private int stepCountLimit = 0;
    private final Set forbiddenMaps = new HashSet();

    // state of one mapping
    private MolAtom[] ra, pa;
    private int[][] rctab, pctab;
    private int[] rmap, pmap;
    private long steps;

    public Object modfunc(Object arg) {
        Object[] args = (Object[]) arg;
        String cmd = (String) args[0];
        if ("setForbiddenMap".equals(cmd)) {
            forbiddenMaps.add(args[1]);
        } else if ("setOption".equals(cmd)) {
            if ("MappingStyle".equals(args[1])) {
                String s = (String) args[2];
                mappingStyle = "Changing".equalsIgnoreCase(s) ? CHANGING
                             : "Matching".equalsIgnoreCase(s) ? MATCHING : COMPLETE;
            }
        } else if ("map".equals(cmd)) {
            try {
                return new Integer(map((RxnMolecule) args[1], true));
            } catch (AutoMapperException ex) {
                return null;
            }
        }
        return null;
    }

    /** Sets the mapping style: 2 complete, 3 matching, 4 changing. */
    public void setMappingStyle(int style) {
        mappingStyle = style;
    }

    /**
     * Sets the mapping mode: 0 maps the reaction anew; 1 (matching) and 2 (partial) keep the
     * maps given in the reaction and map the other atoms.
     */
    public void setMappingMode(int mode) {
        mappingMode = mode;
    }

    /** Explicit hydrogen atoms are left unmapped if set. */
    public void setIgnoreH(boolean b) {
        ignoreH = b;
    }

    /** Limits the number of search steps, 0 for no limit. */
    public void setStepCountLimit(int n) {
        stepCountLimit = n;
    }

    /**
     * Maps the reaction.
     * @throws AutoMapperException if the step limit is reached
     */
    public int map(RxnMolecule rxn) throws AutoMapperException {
        return map(rxn, true);
    }

    /**
     * Maps the reaction.
     * @param failAtLimit if the step limit is reached: true throws, false returns with the
     *        mapping found so far
     * @return 2 if the mapping is complete, 1 if it stopped at the step limit
     * @throws AutoMapperException if the step limit is reached and failAtLimit is set, or the
     *         reaction has no reactants or no products
     */
    public int map(RxnMolecule rxn, boolean failAtLimit) throws AutoMapperException {
        if (rxn.getReactantCount() == 0 || rxn.getProductCount() == 0) {
            throw new AutoMapperException("The reaction has no reactants or no products.");
        }
        ra = atomsOf(rxn, true, ignoreH);
        pa = atomsOf(rxn, false, ignoreH);
        rctab = ctabOf(ra);
        pctab = ctabOf(pa);
        rmap = new int[ra.length];
        pmap = new int[pa.length];
        java.util.Arrays.fill(rmap, -1);
        java.util.Arrays.fill(pmap, -1);
        if (keepsGivenMaps()) {
            keepGivenMaps();
        }
        steps = 0;
        int cause = DONE;
        try {
            while (mapLargestCommonPart()) {
            }
        } catch (LimitReached ex) {
            if (failAtLimit) {
                throw new AutoMapperException("The mapping needs more than " + stepCountLimit + " steps.");
            }
            cause = STOPPED_AT_LIMIT;
        }
        assignMapNumbers(rxn);
        return cause;
    }

    private boolean keepsGivenMaps() {
        return mappingMode == 1 || mappingMode == 2;
    }

    /**
     * Pairs the atoms of equal map number; a mapped atom without a partner stays as it is
     * (-2: not to be mapped).
     */
    private void keepGivenMaps() {
        for (int i = 0; i < ra.length; i++) {
            if (ra[i].getAtomMap() != 0) {
                rmap[i] = -2;
                for (int j = 0; j < pa.length; j++) {
                    if (pa[j].getAtomMap() == ra[i].getAtomMap()) {
                        rmap[i] = j;
                        pmap[j] = i;
                    }
                }
            }
        }
        for (int j = 0; j < pa.length; j++) {
            if (pa[j].getAtomMap() != 0 && pmap[j] == -1) {
                pmap[j] = -2;
            }
        }
    }

    private static class LimitReached extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private MolAtom[] atomsOf(RxnMolecule rxn, boolean reactants, boolean skipH) {
        List l = new ArrayList();
        int n = reactants ? rxn.getReactantCount() : rxn.getProductCount();
        for (int i = 0; i < n; i++) {
            Molecule m = reactants ? rxn.getReactant(i) : rxn.getProduct(i);
            for (int j = 0; j < m.getAtomCount(); j++) {
                MolAtom a = m.getAtom(j);
                if (!(skipH && a.getAtno() == 1)) {
                    l.add(a);
                }
            }
        }
        return (MolAtom[]) l.toArray(new MolAtom[l.size()]);
    }

    private static int[][] ctabOf(MolAtom[] atoms) {
        java.util.Map idx = new java.util.HashMap();
        for (int i = 0; i < atoms.length; i++) {
            idx.put(atoms[i], new Integer(i));
        }
        int[][] ctab = new int[atoms.length][];
        for (int i = 0; i < atoms.length; i++) {
            List l = new ArrayList();
            for (int j = 0; j < atoms[i].getBondCount(); j++) {
                Integer k = (Integer) idx.get(atoms[i].getBond(j).getOtherAtom(atoms[i]));
                if (k != null) {
                    l.add(k);
                }
            }
            ctab[i] = new int[l.size()];
            for (int j = 0; j < ctab[i].length; j++) {
                ctab[i][j] = ((Integer) l.get(j)).intValue();
            }
        }
        return ctab;
    }

    private void step() throws LimitReached {
        if (stepCountLimit > 0 && ++steps > stepCountLimit) {
            throw new LimitReached();
        }
    }

    /**
     * Grows a common part from every unmapped reactant - product atom pair of equal elements
     * and maps the largest (ties: the most bonds of equal type).
     * @return false if no pair is left
     */
    private boolean mapLargestCommonPart() throws LimitReached {
        int[] best = null;
        int bestSize = 0, bestScore = -1;
        for (int i = 0; i < ra.length; i++) {
            if (rmap[i] != -1) {
                continue;
            }
            for (int j = 0; j < pa.length; j++) {
                if (pmap[j] != -1 || ra[i].getAtno() != pa[j].getAtno()) {
                    continue;
                }
                step();
                int[] part = new int[ra.length];
                int[] score = new int[1];
                int size = grow(i, j, part, score);
                if (size > bestSize || size == bestSize && score[0] > bestScore) {
                    best = part;
                    bestSize = size;
                    bestScore = score[0];
                }
            }
        }
        if (best == null) {
            return false;
        }
        for (int i = 0; i < ra.length; i++) {
            if (best[i] > 0) {
                rmap[i] = best[i] - 1;
                pmap[best[i] - 1] = i;
            }
        }
        return true;
    }

    /**
     * Breadth first growth from the pair (i, j) over neighbours of equal element, preferring the
     * neighbours bonded with the same bond type and with the same number of bonds.
     * @param part part[r] = p + 1 for the pairs found
     * @return the number of pairs
     */
    private int grow(int i, int j, int[] part, int[] score) throws LimitReached {
        boolean[] usedP = new boolean[pa.length];
        int[] queue = new int[ra.length];
        int qh = 0, qt = 0;
        part[i] = j + 1;
        usedP[j] = true;
        queue[qt++] = i;
        int size = 1;
        score[0] = ra[i].getBondCount() == pa[j].getBondCount() ? 1 : 0;
        while (qh < qt) {
            int r = queue[qh++];
            int p = part[r] - 1;
            for (int a = 0; a < rctab[r].length; a++) {
                int rn = rctab[r][a];
                if (part[rn] != 0 || rmap[rn] != -1) {
                    continue;
                }
                int bestP = -1, bestS = -1;
                int rbt = bondType(ra[r], ra[rn]);
                for (int b = 0; b < pctab[p].length; b++) {
                    int pn = pctab[p][b];
                    if (usedP[pn] || pmap[pn] != -1 || pa[pn].getAtno() != ra[rn].getAtno()) {
                        continue;
                    }
                    step();
                    int s = (bondType(pa[p], pa[pn]) == rbt ? 2 : 0)
                          + (pa[pn].getBondCount() == ra[rn].getBondCount() ? 1 : 0);
                    if (s > bestS) {
                        bestS = s;
                        bestP = pn;
                    }
                }
                if (bestP >= 0) {
                    part[rn] = bestP + 1;
                    usedP[bestP] = true;
                    queue[qt++] = rn;
                    ++size;
                    score[0] += bestS;
                }
            }
        }
        return size;
    }

    private static int bondType(MolAtom a, MolAtom b) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond bond = a.getBond(i);
            if (bond.getOtherAtom(a) == b) {
                return bond.getType();
            }
        }
        return -1;
    }

    /** True if the bonds of the mapped reactant atom r differ from those of its partner. */
    private boolean changes(int r) {
        int p = rmap[r];
        if (rctab[r].length != pctab[p].length || ra[r].getCharge() != pa[p].getCharge()
            || ra[r].getImplicitHcount() != pa[p].getImplicitHcount()) {
            return true;
        }
        for (int k = 0; k < rctab[r].length; k++) {
            int rn = rctab[r][k];
            int pn = rmap[rn];
            if (pn < 0 || bondType(pa[p], pa[pn]) != bondType(ra[r], ra[rn])) {
                return true;
            }
        }
        return false;
    }

    private void assignMapNumbers(RxnMolecule rxn) {
        boolean keep = keepsGivenMaps();
        Set used = new HashSet(forbiddenMaps);
        MolAtom[][] sides = {atomsOf(rxn, true, false), atomsOf(rxn, false, false)};
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < sides[s].length; i++) {
                if (keep) {
                    used.add(new Integer(sides[s][i].getAtomMap()));
                } else {
                    sides[s][i].setAtomMap(0);
                }
            }
        }
        int next = 1;
        for (int i = 0; i < ra.length; i++) {
            if (rmap[i] < 0 || keep && ra[i].getAtomMap() != 0 || mappingStyle == CHANGING && !changes(i)) {
                continue;
            }
            while (used.contains(new Integer(next))) {
                ++next;
            }
            ra[i].setAtomMap(next);
            pa[rmap[i]].setAtomMap(next);
            ++next;
        }
    }
}
