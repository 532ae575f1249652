package beldetia.reaction;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.ReactionContext;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.nfunk.jep.ParseException;

/**
 * A reaction prepared for ReactionPerformer: the reaction molecule, its reactant and
 * product components with every atom mapped (atoms unmapped in the reaction get free map
 * numbers), the changed bonds and atom properties by map number, and the optional
 * reactivity and selectivity rules.
 */
public class Reaction implements Serializable {
    private static final int MAX_MAP = 1024;

    private String id = null;

    /** The reaction molecule as given. */
    RxnMolecule rxn = null;
    /** Reactivity rule. */
    ChemJEP rjep = null;
    /** Selectivity rule. */
    ChemJEP sjep = null;
    /** Selectivity tolerances. */
    double[] tolerances = null;

    /** A map number in each reactant / product component. */
    int[] rindex2map = null;
    int[] pindex2map = null;
    /** Component index of each map number, -1 if the side has no such atom. */
    int[] map2rindex = null;
    int[] map2pindex = null;
    /** Next map number to try when a map number is taken. */
    int[] map2map = null;
    /** Stereo rule of each map number: 1 inversion, 2 retention, 0 none. */
    int[] map2stereo = null;

    /** Changed atom properties: reactant and product atom pairs and the changed property bits. */
    ArrayList ratomprops = new ArrayList();
    ArrayList patomprops = new ArrayList();
    int[] proptypes = new int[0];

    /** Changed bonds by end atom maps; -1 as bond type means no bond on that side. */
    int bcount = 0;
    int[] smaps = null;
    int[] emaps = null;
    int[] rbondtypes = null;
    int[] pbondtypes = null;

    /** Parity templates and cis/trans settings of the sides. */
    ArrayList rparities = new ArrayList();
    ArrayList pparities = new ArrayList();
    ArrayList rcistrans = new ArrayList();
    ArrayList pcistrans = new ArrayList();

    private Molecule[] reactants = null;
    private Molecule[] products = null;
    private MolAtom[] ratoms = null;
    private MolAtom[] patoms = null;
    /** The atoms of the reaction molecule, in the order of ratoms and patoms. */
    private MolAtom[] rorig = null;
    private MolAtom[] porig = null;

    public Reaction() {
    }

    public Reaction(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    /**
     * Sets the reaction molecule, with the reaction mapping checked.
     */
    public void setReaction(RxnMolecule rxn) throws ReactionException {
        setReaction(rxn, false, false);
    }

    /**
     * Sets the reaction molecule, with the reaction mapping checked.
     * @param transform in transform mode the reactants and the products are each fused
     *                  into one component
     */
    public void setReaction(RxnMolecule rxn, boolean transform) throws ReactionException {
        setReaction(rxn, transform, false);
    }

    /**
     * Sets the reaction molecule.
     * @param rxmol reaction molecule
     * @param transform in transform mode the reactants and the products are each fused
     *                  into one component
     * @param skipMappingCheck no check of the reaction mapping
     */
    public void setReaction(Molecule rxmol, boolean transform, boolean skipMappingCheck) throws ReactionException {
        RxnMolecule r = (rxmol == null) ? null : RxnMolecule.getReaction(rxmol);
        if (r == null) {
            throw new ReactionException("reaction is not in rxn format");
        }
        if (r.getReactantCount() == 0 || r.getProductCount() == 0) {
            throw new ReactionException("Reaction should have reactants and products.");
        }
        rxn = r;
        reactants = components(r, true, transform);
        products = components(r, false, transform);
        if (!skipMappingCheck) {
            checkMapping(reactants);
            checkMapping(products);
        }
        assignFreeMaps();
        init();
    }

    private static Molecule[] components(RxnMolecule r, boolean reactant, boolean fuse) {
        int n = reactant ? r.getReactantCount() : r.getProductCount();
        Molecule[] mols = new Molecule[n];
        for (int i = 0; i < n; i++) {
            mols[i] = (reactant ? r.getReactant(i) : r.getProduct(i)).cloneMolecule();
            // the search reads SMARTS H counts as exact by the format of the query
            if (mols[i].getInputFormat() == null) {
                mols[i].setInputFormat(r.getInputFormat());
            }
        }
        if (fuse && n > 1) {
            Molecule mol = mols[0];
            for (int i = 1; i < n; i++) {
                mol.fuse(mols[i]);
            }
            mols = new Molecule[]{mol};
        }
        return mols;
    }

    private static void checkMapping(Molecule[] mols) throws ReactionException {
        boolean[] used = new boolean[MAX_MAP];
        for (int i = 0; i < mols.length; i++) {
            for (int j = 0; j < mols[i].getAtomCount(); j++) {
                int m = mols[i].getAtom(j).getAtomMap();
                if (m < 0 || m >= MAX_MAP) {
                    throw new ReactionException("Invalid atom map: " + m);
                }
                if (m != 0 && used[m]) {
                    throw new ReactionException("Atom map " + m + " is used more than once on one side of the reaction.");
                }
                used[m] = true;
            }
        }
    }

    /**
     * Gives every unmapped atom a free map number: unmapped reactant atoms are deleted
     * and unmapped product atoms are created by the reaction.
     */
    private void assignFreeMaps() throws ReactionException {
        int max = 0;
        Molecule[][] sides = {reactants, products};
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < sides[s].length; i++) {
                for (int j = 0; j < sides[s][i].getAtomCount(); j++) {
                    max = Math.max(max, sides[s][i].getAtom(j).getAtomMap());
                }
            }
        }
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < sides[s].length; i++) {
                for (int j = 0; j < sides[s][i].getAtomCount(); j++) {
                    MolAtom a = sides[s][i].getAtom(j);
                    if (a.getAtomMap() == 0) {
                        if (++max >= MAX_MAP) {
                            throw new ReactionException("Too many atoms in reaction.");
                        }
                        a.setAtomMap(max);
                    }
                }
            }
        }
    }

    private void init() {
        map2rindex = new int[MAX_MAP];
        map2pindex = new int[MAX_MAP];
        map2map = new int[MAX_MAP];
        map2stereo = new int[MAX_MAP];
        Arrays.fill(map2rindex, -1);
        Arrays.fill(map2pindex, -1);
        ratoms = atoms(reactants, map2rindex);
        patoms = atoms(products, map2pindex);
        rorig = originalAtoms(true);
        porig = originalAtoms(false);
        rindex2map = index2map(reactants, map2pindex);
        pindex2map = index2map(products, map2rindex);

        // a taken map slot moves on to a map number that the reaction does not use
        int free = MAX_MAP - 1;
        for (int m = MAX_MAP - 1; m >= 0; m--) {
            map2map[m] = free;
            if (map2rindex[m] == -1 && map2pindex[m] == -1 && m > 0) {
                free = m;
            }
        }

        parities(reactants, rparities);
        parities(products, pparities);

        // changed atom properties
        ArrayList types = new ArrayList();
        ratomprops.clear();
        patomprops.clear();
        for (int i = 0; i < ratoms.length; i++) {
            MolAtom ra = ratoms[i];
            MolAtom pa = findAtom(patoms, ra.getAtomMap());
            if (pa == null) {
                continue;
            }
            int t = 0;
            if (ra.getCharge() != pa.getCharge()) {
                t |= 1;
            }
            if (ra.getRadical() != pa.getRadical()) {
                t |= 2;
            }
            if (ra.getStereoGroupType() != pa.getStereoGroupType()) {
                t |= 4;
            }
            if (ra.getQPropAsInt("H") != pa.getQPropAsInt("H")) {
                t |= 8;
            }
            if (ra.getAttach() != pa.getAttach()) {
                t |= 16;
            }
            if (ra.getMassno() != pa.getMassno()) {
                t |= 32;
            }
            if (t != 0) {
                ratomprops.add(ra);
                patomprops.add(pa);
                types.add(new Integer(t));
            }
        }
        proptypes = new int[types.size()];
        for (int i = 0; i < proptypes.length; i++) {
            proptypes[i] = ((Integer)types.get(i)).intValue();
        }

        // changed bonds
        HashMap rbonds = bonds(reactants);
        HashMap pbonds = bonds(products);
        ArrayList keys = new ArrayList(rbonds.keySet());
        for (Iterator it = pbonds.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            if (!rbonds.containsKey(key)) {
                keys.add(key);
            }
        }
        ArrayList changed = new ArrayList();
        for (int i = 0; i < keys.size(); i++) {
            Object key = keys.get(i);
            Integer rt = (Integer)rbonds.get(key);
            Integer pt = (Integer)pbonds.get(key);
            int r = (rt == null) ? -1 : rt.intValue();
            int p = (pt == null) ? -1 : pt.intValue();
            if (r != p) {
                long k = ((Long)key).longValue();
                changed.add(new int[]{(int)(k / MAX_MAP), (int)(k % MAX_MAP), r, p});
            }
        }
        bcount = changed.size();
        smaps = new int[bcount];
        emaps = new int[bcount];
        rbondtypes = new int[bcount];
        pbondtypes = new int[bcount];
        for (int i = 0; i < bcount; i++) {
            int[] b = (int[])changed.get(i);
            smaps[i] = b[0];
            emaps[i] = b[1];
            rbondtypes[i] = b[2];
            pbondtypes[i] = b[3];
        }
    }

    private MolAtom[] originalAtoms(boolean reactant) {
        ArrayList list = new ArrayList();
        int n = reactant ? rxn.getReactantCount() : rxn.getProductCount();
        for (int i = 0; i < n; i++) {
            Molecule mol = reactant ? rxn.getReactant(i) : rxn.getProduct(i);
            for (int j = 0; j < mol.getAtomCount(); j++) {
                list.add(mol.getAtom(j));
            }
        }
        return (MolAtom[])list.toArray(new MolAtom[list.size()]);
    }

    /**
     * Collects the parity templates of a side: {map, ligand maps (-1 for an empty place),
     * parity sign of the ligand order, parity}.
     */
    private static void parities(Molecule[] mols, ArrayList list) {
        list.clear();
        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            for (int j = 0; j < mol.getAtomCount(); j++) {
                int parity = mol.getParity(j);
                MolAtom atom = mol.getAtom(j);
                if ((parity != 16 && parity != 32) || atom.getEdgeCount() > 4) {
                    continue;
                }
                int[] p = new int[7];
                int[] indices = new int[4];
                Arrays.fill(indices, Integer.MAX_VALUE);
                Arrays.fill(p, 1, 5, -1);
                int k = 0;
                for (int l = 0; l < atom.getEdgeCount(); l++) {
                    MolAtom ligand = (MolAtom)atom.getLigand(l);
                    if (ligand.getAtno() != 1) {
                        p[1 + k] = ligand.getAtomMap();
                        indices[k++] = mol.indexOf(ligand);
                    }
                }
                p[0] = atom.getAtomMap();
                p[5] = MolAtom.paritySign(indices[0], indices[1], indices[2], indices[3]);
                p[6] = parity;
                list.add(p);
            }
        }
    }

    private static MolAtom[] atoms(Molecule[] mols, int[] map2index) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < mols.length; i++) {
            for (int j = 0; j < mols[i].getAtomCount(); j++) {
                MolAtom a = mols[i].getAtom(j);
                map2index[a.getAtomMap()] = i;
                list.add(a);
            }
        }
        return (MolAtom[])list.toArray(new MolAtom[list.size()]);
    }

    /**
     * Picks a map number in each component, preferring one that the other side also has.
     */
    private static int[] index2map(Molecule[] mols, int[] othermap2index) {
        int[] index2map = new int[mols.length];
        for (int i = 0; i < mols.length; i++) {
            for (int j = mols[i].getAtomCount() - 1; j >= 0; j--) {
                int m = mols[i].getAtom(j).getAtomMap();
                if (index2map[i] == 0 || othermap2index[m] != -1) {
                    index2map[i] = m;
                }
            }
        }
        return index2map;
    }

    private static MolAtom findAtom(MolAtom[] atoms, int map) {
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i].getAtomMap() == map) {
                return atoms[i];
            }
        }
        return null;
    }

    private static HashMap bonds(Molecule[] mols) {
        HashMap bonds = new HashMap();
        for (int i = 0; i < mols.length; i++) {
            for (int j = 0; j < mols[i].getBondCount(); j++) {
                MolBond b = mols[i].getBond(j);
                int m1 = b.getAtom1().getAtomMap();
                int m2 = b.getAtom2().getAtomMap();
                long key = (long)Math.min(m1, m2) * MAX_MAP + Math.max(m1, m2);
                // the default SMARTS bonds become plain bonds when the reaction creates them
                int type = b.getType();
                type = (type == MolBond.SINGLE_OR_AROMATIC) ? MolBond.SINGLE
                     : (type == MolBond.DOUBLE_OR_AROMATIC) ? MolBond.DOUBLE : type;
                bonds.put(new Long(key), new Integer(type));
            }
        }
        return bonds;
    }

    public int getReactantCount() {
        return reactants.length;
    }

    public int getProductCount() {
        return products.length;
    }

    public Molecule getReactant(int i) {
        return reactants[i];
    }

    public Molecule getProduct(int i) {
        return products[i];
    }

    Molecule[] getReactants() {
        return reactants;
    }

    Molecule[] getProducts() {
        return products;
    }

    int getReactantAtomCount() {
        return ratoms.length;
    }

    int getProductAtomCount() {
        return patoms.length;
    }

    /**
     * Returns a new copy of the j-th reactant atom, with its map number.
     */
    MolAtom getReactantAtom(int j) {
        return copy(ratoms[j]);
    }

    /**
     * Returns a new copy of the j-th product atom, with its map number.
     */
    MolAtom getProductAtom(int j) {
        return copy(patoms[j]);
    }

    /**
     * The copy of a superatom is the superatom of a copy of its group, so the group comes with
     * the atom into the molecule that it is added to.
     */
    private static MolAtom copy(MolAtom a) {
        if (a instanceof SgroupAtom && ((SgroupAtom)a).getSgroup() != null) {
            return ((SuperatomSgroup)((SgroupAtom)a).getSgroup().cloneSgroup(null, null)).getSuperAtom();
        }
        return (MolAtom)a.clone();
    }

    /**
     * Returns the attachment point through which the Sgroup atom bonds to the other atom on the
     * result side (the reactants if reverse): bond j of a superatom belongs to attachment atom j.
     */
    int getSgroupAtomAttachmentPointIndex(int sgroupAtomMap, int otherMap, boolean reverse) {
        MolAtom sa = findAtom(reverse ? ratoms : patoms, sgroupAtomMap);
        for (int i = 0; sa != null && i < sa.getBondCount(); i++) {
            if (sa.getBond(i).getOtherAtom(sa).getAtomMap() == otherMap) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Converts a search hit of the i-th query component to (map number, target atom index)
     * pairs; a negative index refers to an implicit hydrogen of the target atom.
     */
    HitData convert(int[] hit, int i, boolean reverse) {
        Molecule query = reverse ? products[i] : reactants[i];
        HitData hd = new HitData(hit.length);
        int n = Math.min(hit.length, query.getAtomCount());
        for (int j = 0; j < n; j++) {
            int m = query.getAtom(j).getAtomMap();
            if (m != 0 && hit[j] != Integer.MIN_VALUE + 2) {
                hd.add(m, hit[j]);
            }
        }
        return hd;
    }

    /**
     * Returns the indices (in the reaction molecule) of the atoms that the reaction changes:
     * atoms of changed bonds, atoms with changed properties and atoms on one side only.
     * @param reverse the reaction is read backwards, so reactants and products swap
     * @param side 1 for the reactant atoms, 2 for the product atoms, 0 for both
     */
    public int[] getChangingAtoms(boolean reverse, int side) {
        boolean[] changing = new boolean[MAX_MAP];
        for (int i = 0; i < bcount; i++) {
            changing[smaps[i]] = true;
            changing[emaps[i]] = true;
        }
        for (int i = 0; i < ratomprops.size(); i++) {
            changing[((MolAtom)ratomprops.get(i)).getAtomMap()] = true;
        }
        for (int m = 1; m < MAX_MAP; m++) {
            if ((map2rindex[m] == -1) != (map2pindex[m] == -1)) {
                changing[m] = true;
            }
        }
        IntVector res = new IntVector();
        boolean r = (side != 2), p = (side != 1);
        if (reverse) {
            boolean t = r; r = p; p = t;
        }
        for (int k = 0; k < 2; k++) {
            MolAtom[] atoms = (k == 0) ? ratoms : patoms;
            MolAtom[] orig = (k == 0) ? rorig : porig;
            if ((k == 0) ? r : p) {
                for (int i = 0; i < atoms.length; i++) {
                    if (changing[atoms[i].getAtomMap()]) {
                        res.add(rxn.indexOf(orig[i]));
                    }
                }
            }
        }
        return res.toArray();
    }

    /**
     * Returns the changed bonds: {reactant bond index, start map, end map, product bond index}
     * with bond indices in the reaction molecule, -1 where the side has no such bond.
     * @param reverse the reaction is read backwards, so the bond indices swap
     */
    public int[][] getChangingBondData(boolean reverse) {
        int[][] data = new int[bcount][];
        for (int i = 0; i < bcount; i++) {
            int rb = bondIndex(ratoms, rorig, smaps[i], emaps[i]);
            int pb = bondIndex(patoms, porig, smaps[i], emaps[i]);
            data[i] = reverse ? new int[]{pb, smaps[i], emaps[i], rb} : new int[]{rb, smaps[i], emaps[i], pb};
        }
        return data;
    }

    private int bondIndex(MolAtom[] atoms, MolAtom[] orig, int m1, int m2) {
        MolAtom a1 = null, a2 = null;
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i].getAtomMap() == m1) {
                a1 = orig[i];
            } else if (atoms[i].getAtomMap() == m2) {
                a2 = orig[i];
            }
        }
        MolBond b = (a1 == null || a2 == null) ? null : (MolBond)a1.getEdgeTo(a2);
        return (b == null) ? -1 : rxn.indexOf(b);
    }

    /**
     * Sets the reactivity rule: a product set is kept only where it evaluates to true.
     */
    public void setReactivityRule(String rule, Evaluator evaluator) throws ReactionException {
        try {
            rjep = (rule == null) ? null : evaluator.compile(rule, ReactionContext.class);
        } catch (ParseException e) {
            throw new ReactionException("Invalid reactivity rule: " + rule, e);
        }
    }

    /**
     * Sets the selectivity rule: product sets are ranked by its values, within the tolerances.
     */
    public void setSelectivityRule(String rule, double[] tolerances, Evaluator evaluator) throws ReactionException {
        try {
            sjep = (rule == null) ? null : evaluator.compile(rule, ReactionContext.class);
        } catch (ParseException e) {
            throw new ReactionException("Invalid selectivity rule: " + rule, e);
        }
        this.tolerances = tolerances;
    }

    /**
     * Reads comma or semicolon separated tolerance values, e.g. "0.1;0.5".
     * @return the values, or null for a null string
     */
    public static double[] getTolerances(String str) throws ReactionException {
        if (str == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(str, ",; ");
        double[] t = new double[st.countTokens()];
        try {
            for (int i = 0; i < t.length; i++) {
                t[i] = Double.parseDouble(st.nextToken());
            }
        } catch (NumberFormatException e) {
            throw new ReactionException("Invalid tolerance: " + str, e);
        }
        return t;
    }

    /**
     * Merges the exclude rule into the reactivity rule: a reaction site is rejected where the
     * exclude rule holds.
     */
    public static String getReactivity(String reactivity, String exclude) {
        if (exclude == null) {
            return reactivity;
        }
        String ex = "!(" + exclude + ")";
        return (reactivity == null) ? ex : "(" + reactivity + ") && " + ex;
    }
}
