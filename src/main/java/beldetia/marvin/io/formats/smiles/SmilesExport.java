package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.LocaleUtil;
import beldetia.struc.CGraph;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.SmilesCompressor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

/**
 * Writes molecules and reactions as SMILES or SMARTS.
 * Options: 0 (no stereo), q (no cis/trans where the ligands of a double bond atom are
 * equivalent), u (unique atom order), s (query SMARTS: no H counts in brackets),
 * z (compress and base64-encode), n (append the molecule name after a tab),
 * T:field1:field2... (append these fields, tab-separated).
 */
public class SmilesExport extends MolExportModule implements StereoConstants {

    /** Set if SMARTS is written. */
    protected boolean querySmarts = false;
    /** Set by the extended exporter before it calls toSMILES. */
    boolean cx = false;
    boolean compress = false;
    String[] incFields = null;
    boolean writeMolName = false;

    private String format = null;
    private boolean writeStereo = true;
    private boolean unique = false;
    private boolean grinvCheck = false;
    /** Set while a molecule read as SMARTS is written: an atom without aromaticity query is [#n]. */
    private boolean smartsInput = false;

    /** The graph written last, after preconversion. */
    MoleculeGraph molecule;
    /** Graph atom index of each written atom, in SMILES order. */
    int[] smilesAtoms;
    /** SMILES index of each graph atom. */
    int[] ctab2smi;
    /** Graph indices of the ring bond partners at each written atom, in digit order. */
    int[][] ringAtoms;
    /** The ring numbers written at each written atom, parallel to ringAtoms. */
    int[][] ringNumbers;
    /** Graph index of the atom each written atom is bonded from, -1 where a part starts. */
    int[] atomFlags;
    /** SMILES bond index of each graph bond, computed on demand. */
    int[] smilesBondIdx;
    /**
     * Per SMILES bond: flags (0x20000 cis, 0x40000 trans relative to the bond's reference
     * ligands, for stereo double bonds that the / and \ marks do not express), and the graph
     * indices of the two bond atoms.
     */
    int[][] dbsActiveBonds;

    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
        super.getOptionDescriptors(fmtname, "a_gen a_bas -a H -H", l);
        ResourceBundle rc = LocaleUtil.getResourceBundle(SmilesExport.class.getName(), null);
        getOptionDescriptors(rc, fmtname, null, l);
    }

    public Object open(String fmtopts, MPropertyContainer props) throws MolExportException {
        querySmarts = false;
        compress = false;
        incFields = null;
        writeMolName = false;
        writeStereo = true;
        unique = false;
        grinvCheck = false;
        int ci = fmtopts == null ? -1 : fmtopts.indexOf(':');
        format = fmtopts == null ? null : ci >= 0 ? fmtopts.substring(0, ci) : fmtopts;
        Object o = super.open(fmtopts, props);
        String fmt = getFormat();
        querySmarts |= fmt != null && (fmt.toLowerCase().equals("smarts")
                                       || fmt.toLowerCase().equals("cxsmarts"));
        if (incFields != null) {
            StringBuffer sb = new StringBuffer("#");
            sb.append(getSMILESColumnName());
            for (int i = 0; i < incFields.length; i++) {
                sb.append('\t');
                sb.append(incFields[i]);
            }
            sb.append('\n');
            return o == null ? sb.toString() : o.toString() + sb;
        }
        return o;
    }

    /** The format name given to open, such as "smiles" or "cxsmarts". */
    protected String getFormat() {
        return format;
    }

    /** Name of the first column in the header row written with the T option. */
    protected String getSMILESColumnName() {
        return querySmarts ? "SMARTS" : "SMILES";
    }

    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }
        int j = parseCharIfOptionSign(opts, i);
        if (j >= opts.length()) {
            return i;
        }
        boolean on = getOptionSign() >= 0;
        char c = opts.charAt(j);
        if (c == 'a' && j + 1 < opts.length() && Character.isLetterOrDigit(opts.charAt(j + 1))) {
            // "a" or "-a" directly followed by the next option, as in "u-aeH"
            ii = super.parseOption(opts.substring(0, j + 1), i);
            if (ii != i) {
                return ii;
            }
        }
        if (c == '0') {
            writeStereo = !on;
        } else if (c == 'q') {
            grinvCheck = on;
        } else if (c == 'u') {
            unique = on;
        } else if (c == 's' || c == 'S') {
            querySmarts = on;
        } else if (c == 'z') {
            compress = on;
        } else if (c == 'n') {
            writeMolName = on;
        } else if (c == 'T') {
            // T:f1:f2... up to the next comma
            int k = opts.indexOf(',', j);
            if (k < 0) {
                k = opts.length();
            }
            List<String> l = new ArrayList<String>();
            for (String f : opts.substring(j + 1, k).split(":")) {
                if (f.length() > 0) {
                    l.add(f);
                }
            }
            incFields = l.toArray(new String[l.size()]);
            return k;
        } else {
            return i;
        }
        return j + 1;
    }

    public Object convert(Molecule mol) throws MolExportException {
        toSMILES(mol);
        if (compress) {
            CompressAndBase64Encode();
        }
        if (incFields != null || writeMolName) {
            writeSDFFields(molecule, incFields != null ? incFields : new String[0], stringBuffer, writeMolName);
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    /**
     * Replaces the SMILES in the buffer by its compressed, base64-encoded form.
     */
    final void CompressAndBase64Encode() {
        byte[] b = new SmilesCompressor().compress(stringBuffer.toString());
        stringBuffer.setLength(0);
        stringBuffer.append(Base64.getEncoder().encodeToString(b));
    }

    /**
     * Appends the values of the given fields of the molecule, each after a tab; the molecule
     * name comes first if writeName is set. Missing values are left empty.
     */
    static void writeSDFFields(MoleculeGraph mg, String[] fields, StringBuffer sb, boolean writeName) {
        if (writeName) {
            sb.append('\t');
            String name = null;
            for (CGraph g = mg; g != null && (name == null || name.length() == 0); g = g.getParent()) {
                name = g instanceof Molecule ? ((Molecule) g).getName() : null;
            }
            sb.append(name != null ? name : "");
        }
        for (int i = 0; i < fields.length; i++) {
            sb.append('\t');
            // the fields of an R-group root or a reaction component are held by its parent
            String v = null;
            for (CGraph g = mg; g != null && v == null; g = g.getParent()) {
                v = g instanceof Molecule ? ((Molecule) g).getProperty(fields[i]) : null;
            }
            if (v != null) {
                sb.append(v.replace('\n', ' ').replace('\t', ' '));
            }
        }
    }

    /**
     * Preconversion for SMILES: S-groups are expanded, and explicit lone pairs removed.
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol) {
        MoleculeGraph m = preconvert(mol, true, MoleculeGraph.AROM_GENERAL, false);
        if (m.hasExplicitLonePairs()) {
            if (m == mol) {
                m = (MoleculeGraph) m.clone();
            }
            m.removeExplicitLonePairs();
        }
        return m;
    }

    // ------------------------------------------------------------------ writing

    /**
     * Writes the SMILES of the molecule into the string buffer (without a line end) and
     * returns it. Fills smilesAtoms, ctab2smi, ringAtoms, ringNumbers, atomFlags and
     * dbsActiveBonds.
     */
    public String toSMILES(Molecule mol) throws MolExportException {
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        MoleculeGraph m = preconvert((MoleculeGraph) mol);
        smartsInput = mol.getInputFormat() != null && mol.getInputFormat().endsWith("smarts");
        // the atoms of an R-group molecule are those of its root
        if (m instanceof RgMolecule && ((RgMolecule) m).getRoot() != null) {
            m = ((RgMolecule) m).getRoot();
        }
        molecule = m;
        int na = m.getAtomCount();
        int nb = m.getBondCount();
        ctab2smi = new int[na];
        Arrays.fill(ctab2smi, -1);
        int[] rank = new int[na];
        if (unique && na > 0) {
            // the unique ranks; symmetric stereo centres and double bonds (as in a meso compound)
            // are told apart by their configuration, so that the order does not follow the input
            MarvinModule gm = (MarvinModule) MarvinModule.load("GraphInvariants", null);
            gm.modfunc(new Object[] {m, rank, new Integer(4), writeStereo ? configuration(m) : null});
        } else {
            for (int i = 0; i < na; i++) {
                rank[i] = i;
            }
        }
        Writer w = new Writer(m, rank, na, nb);
        RxnMolecule rxn = m instanceof RxnMolecule ? (RxnMolecule) m : null;
        if (rxn != null) {
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
            for (int t = 0; t < 3; t++) {
                if (t > 0) {
                    sb.append('>');
                }
                int nc = rxn.getComponentCount(types[t]);
                boolean first = true;
                for (int c = 0; c < nc; c++) {
                    Molecule comp = rxn.getComponent(types[t], c);
                    int cn = comp.getAtomCount();
                    int[] idx = new int[cn];
                    for (int k = 0; k < cn; k++) {
                        idx[k] = m.indexOf(comp.getAtom(k));
                    }
                    first = w.writeAtoms(idx, first);
                }
            }
        } else {
            int[] idx = new int[na];
            for (int i = 0; i < na; i++) {
                idx[i] = i;
            }
            w.writeAtoms(idx, true);
        }
        w.done();
        return sb.toString();
    }

    /**
     * The configuration of each stereo centre and stereo double bond atom relative to the ranks
     * given to the function: 1 or 2 for a centre written @ or @@ with its ligands in rank order,
     * for a double bond whose lowest ranked ligands are cis or trans; 0 where ligands are tied.
     */
    private Function<int[], int[]> configuration(MoleculeGraph m) {
        int na = m.getAtomCount();
        int[][] ctab = m.getCtab();
        int[] par = new int[na];
        for (int i = 0; i < na; i++) {
            int h = m.getAtom(i).getImplicitHcount();
            if ((ctab[i].length + h == 4 || (ctab[i].length == 3 && h == 0)) && h <= 1) {
                par[i] = m.getParity(i) & PARITY_EITHER;
            }
        }
        return rank -> {
            int[] c = new int[na];
            for (int i = 0; i < na; i++) {
                if (par[i] != PARITY_ODD && par[i] != PARITY_EVEN) {
                    continue;
                }
                Integer[] l = new Integer[ctab[i].length];
                for (int k = 0; k < l.length; k++) {
                    l[k] = ctab[i][k];
                }
                Arrays.sort(l, (x, y) -> rank[x] - rank[y]);
                int[] idx = new int[4];
                Arrays.fill(idx, Integer.MAX_VALUE); // the implicit H last
                for (int k = 0; k < l.length; k++) {
                    idx[k] = l[k];
                    if (k > 0 && rank[l[k]] == rank[l[k - 1]]) {
                        idx = null;
                        break;
                    }
                }
                if (idx != null) {
                    c[i] = (par[i] == PARITY_ODD) != SmilesImport.isOddPermutation(idx) ? 2 : 1;
                }
            }
            for (int j = 0; j < m.getBondCount(); j++) {
                MolBond b = m.getBond(j);
                int a2 = m.indexOf(b.getAtom1()), a3 = m.indexOf(b.getAtom2());
                int l1 = b.getType() == 2 ? lowestLigand(m, a2, a3, rank) : -1;
                int l4 = l1 >= 0 ? lowestLigand(m, a3, a2, rank) : -1;
                int ct = l4 >= 0 ? m.getStereo2(b, m.getAtom(l1), m.getAtom(l4), grinvCheck) & 0xc0 : 0;
                if (ct == CIS || ct == TRANS) {
                    c[a2] = c[a3] = ct == CIS ? 1 : 2;
                }
            }
            return c;
        };
    }

    /** The single bonded ligand of a (other than skip) of lowest rank, -1 if none or tied. */
    private static int lowestLigand(MoleculeGraph m, int a, int skip, int[] rank) {
        int best = -1;
        boolean tied = false;
        for (int w : m.getCtab()[a]) {
            if (w == skip || m.getBond(m.getBtab()[a][w]).getType() != 1) {
                continue;
            }
            if (best < 0 || rank[w] < rank[best]) {
                best = w;
                tied = false;
            } else if (rank[w] == rank[best]) {
                tied = true;
            }
        }
        return tied ? -1 : best;
    }

    /**
     * Returns the index of each atom of the last SMILES written, in SMILES order, in the
     * molecule given to the export.
     */
    public int[] getOriginalAtomIndexes() {
        return smilesAtoms;
    }

    /**
     * Returns the SMILES bond index of each graph bond: bonds are numbered as a reader creates
     * them, a chain bond at its second atom, a ring bond at its closing digit.
     */
    static int[] generateSmilesBonds(MoleculeGraph m, int[] smilesAtoms, int[][] ringAtoms,
                                     int[][] ringNumbers, int[] atomFlags) {
        int[] res = new int[m.getBondCount()];
        Arrays.fill(res, -1);
        int[][] btab = m.getBtab();
        boolean[] written = new boolean[m.getAtomCount()];
        int n = 0;
        for (int k = 0; k < smilesAtoms.length; k++) {
            int a = smilesAtoms[k];
            written[a] = true;
            if (atomFlags[k] >= 0) {
                res[btab[atomFlags[k]][a]] = n++;
            }
            int[] ra = ringAtoms[k];
            for (int j = 0; ra != null && j < ra.length; j++) {
                if (written[ra[j]] && ra[j] != a) {
                    int bi = btab[a][ra[j]];
                    if (res[bi] < 0) {
                        res[bi] = n++;
                    }
                }
            }
        }
        return res;
    }

    /** Depth-first writer of one graph. */
    private final class Writer {
        final MoleculeGraph m;
        final int[] rank;
        final int[][] btab;
        final boolean[] visited;
        final int[] parentBond;
        final List<List<Integer>> children = new ArrayList<List<Integer>>();
        final List<List<Integer>> ringBonds = new ArrayList<List<Integer>>();
        final int[] dir;           // per bond: 0, or the '/' (1) or '\' (2) mark written at bond
        final int[] firstAtom;     // per bond: the atom written first
        final List<Integer> order = new ArrayList<Integer>();
        final List<Integer> parents = new ArrayList<Integer>();
        final List<int[]> rAtoms = new ArrayList<int[]>();
        final List<int[]> rNums = new ArrayList<int[]>();
        final int[] ringNum;       // per bond: ring number while open
        final boolean[] usedNums = new boolean[100];

        Writer(MoleculeGraph m, int[] rank, int na, int nb) {
            this.m = m;
            this.rank = rank;
            this.btab = m.getBtab();
            visited = new boolean[na];
            parentBond = new int[na];
            Arrays.fill(parentBond, -1);
            dir = new int[nb];
            firstAtom = new int[nb];
            Arrays.fill(firstAtom, -1);
            ringNum = new int[nb];
            dbsFlags = new int[nb];
            for (int i = 0; i < na; i++) {
                children.add(new ArrayList<Integer>());
                ringBonds.add(new ArrayList<Integer>());
            }
        }

        /** Writes the fragments made of the given atoms; returns false once anything is written. */
        boolean writeAtoms(int[] idx, boolean first) {
            Integer[] sorted = new Integer[idx.length];
            for (int k = 0; k < idx.length; k++) {
                sorted[k] = idx[k];
            }
            Arrays.sort(sorted, (x, y) -> rank[x] != rank[y] ? rank[x] - rank[y] : x - y);
            for (Integer root : sorted) {
                if (visited[root]) {
                    continue;
                }
                int start = order.size();
                walk(root);
                assignDirections(start);
                if (!first) {
                    stringBuffer.append('.');
                }
                first = false;
                write(root, -1);
            }
            return first;
        }

        /** Builds the spanning tree and finds the ring bonds. */
        private void walk(int root) {
            List<Integer> stack = new ArrayList<Integer>();
            // iterative DFS that keeps the recursive visiting order
            visited[root] = true;
            tree.add(root);
            stack.add(root);
            List<int[]> iters = new ArrayList<int[]>();
            iters.add(new int[] {0});
            List<Integer[]> nbs = new ArrayList<Integer[]>();
            nbs.add(sortedLigands(root));
            while (!stack.isEmpty()) {
                int top = stack.size() - 1;
                int v = stack.get(top);
                Integer[] lig = nbs.get(top);
                int[] it = iters.get(top);
                if (it[0] >= lig.length) {
                    stack.remove(top);
                    iters.remove(top);
                    nbs.remove(top);
                    continue;
                }
                int w = lig[it[0]++];
                int bi = btab[v][w];
                if (bi == parentBond[v]) {
                    continue;
                }
                if (!visited[w]) {
                    visited[w] = true;
                    tree.add(w);
                    parentBond[w] = bi;
                    children.get(v).add(w);
                    stack.add(w);
                    iters.add(new int[] {0});
                    nbs.add(sortedLigands(w));
                } else if (!ringBonds.get(v).contains(bi)) {
                    ringBonds.get(w).add(bi);
                    ringBonds.get(v).add(bi);
                }
            }
        }

        final List<Integer> tree = new ArrayList<Integer>();

        private Integer[] sortedLigands(int v) {
            int[] nb = m.getCtab()[v];
            Integer[] r = new Integer[nb.length];
            for (int k = 0; k < nb.length; k++) {
                r[k] = nb[k];
            }
            Arrays.sort(r, (x, y) -> rank[x] != rank[y] ? rank[x] - rank[y] : x - y);
            return r;
        }

        /**
         * Sets the / and \ marks for the stereo double bonds of the fragment just walked, and
         * the flags of those it cannot express.
         */
        private void assignDirections(int start) {
            // the atom written first of each bond: tree order
            int[] pos = new int[visited.length];
            for (int k = start; k < tree.size(); k++) {
                pos[tree.get(k)] = k + 1;
            }
            if (!writeStereo) {
                return;
            }
            for (int k = start; k < tree.size(); k++) {
                int a2 = tree.get(k);
                int[] nb = m.getCtab()[a2];
                for (int j = 0; j < nb.length; j++) {
                    int a3 = nb[j];
                    if (pos[a3] <= pos[a2]) {
                        continue;
                    }
                    MolBond b = m.getBond(btab[a2][a3]);
                    if (b.getType() != 2) {
                        continue;
                    }
                    doubleBondStereo(b, a2, a3, pos);
                }
            }
        }

        private void doubleBondStereo(MolBond b, int a2, int a3, int[] pos) {
            int bi = btab[a2][a3];
            int rs = smallestRing(bi);
            if (rs > 0 && rs < 8) {
                return;
            }
            int[] l1 = otherSingle(a2, a3);
            int[] l4 = otherSingle(a3, a2);
            if (l1.length == 0 || l4.length == 0) {
                return;
            }
            int ct = m.getStereo2(b, m.getAtom(l1[0]), m.getAtom(l4[0]), grinvCheck) & 0xc0;
            if (ct != CIS && ct != TRANS) {
                return;
            }
            if (rs > 0) {
                setDbsFlag(b, bi);
                return;
            }
            // prefer ligands whose bond already carries a mark
            for (int x = 0; x < l1.length; x++) {
                for (int y = 0; y < l4.length; y++) {
                    int e1 = btab[l1[x]][a2], e4 = btab[a3][l4[y]];
                    if (ringBonds.get(a2).contains(e1) || ringBonds.get(a3).contains(e4)) {
                        continue;
                    }
                    int c = m.getStereo2(b, m.getAtom(l1[x]), m.getAtom(l4[y]), grinvCheck) & 0xc0;
                    int s1 = dir[e1] != 0 ? side(e1, a2, pos) : -markedSide(l1, a2, pos);
                    int s4 = dir[e4] != 0 ? side(e4, a3, pos) : -markedSide(l4, a3, pos);
                    if (s1 == 0 && s4 == 0) {
                        s1 = 1;
                    }
                    if (s1 == 0) {
                        s1 = c == CIS ? s4 : -s4;
                    }
                    int want4 = c == CIS ? s1 : -s1;
                    if (s4 != 0 && s4 != want4) {
                        continue;
                    }
                    setSide(e1, a2, s1, pos);
                    setSide(e4, a3, want4, pos);
                    return;
                }
            }
            setDbsFlag(b, bi);
        }

        private void setDbsFlag(MolBond b, int bi) {
            MolAtom r1 = b.getCTAtom1(), r4 = b.getCTAtom4();
            int c = m.getStereo2(b, r1, r4, grinvCheck) & 0xc0;
            dbsFlags[bi] = c == CIS ? 0x20000 : c == TRANS ? 0x40000 : 0;
        }

        final int[] dbsFlags;

        /** Side of the ligand of a single bond relative to the double bond atom a. */
        private int side(int e, int a, int[] pos) {
            MolBond sb = m.getBond(e);
            int lig = m.indexOf(sb.getOtherAtom(m.getAtom(a)));
            boolean ligandFirst = pos[lig] < pos[a];
            int s = dir[e] == 1 ? 1 : -1;
            return ligandFirst ? s : -s;
        }

        /** Side of the first of the ligands lig of a whose single bond already carries a mark, or 0. */
        private int markedSide(int[] lig, int a, int[] pos) {
            for (int x : lig) {
                int e = btab[x][a];
                if (dir[e] != 0) {
                    return side(e, a, pos);
                }
            }
            return 0;
        }

        private void setSide(int e, int a, int s, int[] pos) {
            MolBond sb = m.getBond(e);
            int lig = m.indexOf(sb.getOtherAtom(m.getAtom(a)));
            boolean ligandFirst = pos[lig] < pos[a];
            boolean up = ligandFirst ? s == 1 : s == -1;
            dir[e] = up ? 1 : 2;
        }

        /** Ligands of a (other than skip) joined by a single bond. */
        private int[] otherSingle(int a, int skip) {
            int[] nb = m.getCtab()[a];
            int[] r = new int[nb.length];
            int n = 0;
            for (int j = 0; j < nb.length; j++) {
                if (nb[j] != skip && m.getBond(btab[a][nb[j]]).getType() == 1) {
                    r[n++] = nb[j];
                }
            }
            return Arrays.copyOf(r, n);
        }

        private int[][] sssr;

        private int smallestRing(int bi) {
            if (sssr == null) {
                sssr = m.getSSSR();
            }
            MolBond b = m.getBond(bi);
            int i1 = m.indexOf(b.getAtom1()), i2 = m.indexOf(b.getAtom2());
            int best = 0;
            for (int[] r : sssr) {
                for (int k = 0; k < r.length; k++) {
                    int x = r[k], y = r[(k + 1) % r.length];
                    if ((x == i1 && y == i2) || (x == i2 && y == i1)) {
                        if (best == 0 || r.length < best) {
                            best = r.length;
                        }
                    }
                }
            }
            return best;
        }

        /** Writes atom v, its ring digits and its branches. */
        private void write(int v, int parent) {
            StringBuffer sb = stringBuffer;
            int smiIdx = order.size();
            ctab2smi[v] = smiIdx;
            order.add(v);
            parents.add(parent);
            if (parent >= 0) {
                writeBond(parentBond[v], parent);
            }
            // neighbour order for the chirality: parent, implicit H, ring partners, children
            List<Integer> rb = ringBonds.get(v);
            List<Integer> closing = new ArrayList<Integer>();
            List<Integer> opening = new ArrayList<Integer>();
            for (int bi : rb) {
                int w = m.indexOf(m.getBond(bi).getOtherAtom(m.getAtom(v)));
                if (ctab2smi[w] >= 0) {
                    closing.add(bi);
                } else {
                    opening.add(bi);
                }
            }
            int[] ra = new int[closing.size() + opening.size()];
            int[] rn = new int[ra.length];
            int k = 0;
            StringBuffer digits = new StringBuffer();
            for (int bi : closing) {
                int num = ringNum[bi];
                usedNums[num] = false;
                ra[k] = m.indexOf(m.getBond(bi).getOtherAtom(m.getAtom(v)));
                rn[k++] = num;
                appendRingBond(digits, bi, v, num);
            }
            for (int bi : opening) {
                int num = 1;
                while (num < 99 && usedNums[num]) {
                    num++;
                }
                usedNums[num] = true;
                ringNum[bi] = num;
                firstAtom[bi] = v;
                ra[k] = m.indexOf(m.getBond(bi).getOtherAtom(m.getAtom(v)));
                rn[k++] = num;
                appendRingBond(digits, bi, v, num);
            }
            rAtoms.add(ra);
            rNums.add(rn);
            List<Integer> ch = children.get(v);
            List<Integer> nbOrder = new ArrayList<Integer>();
            if (parent >= 0) {
                nbOrder.add(parent);
            }
            int hpos = nbOrder.size();
            for (int x : ra) {
                nbOrder.add(x);
            }
            nbOrder.addAll(ch);
            appendAtom(sb, v, nbOrder, hpos);
            sb.append(digits);
            for (int c = 0; c < ch.size(); c++) {
                boolean branch = c < ch.size() - 1;
                if (branch) {
                    sb.append('(');
                }
                write(ch.get(c), v);
                if (branch) {
                    sb.append(')');
                }
            }
        }

        private void appendRingBond(StringBuffer digits, int bi, int v, int num) {
            if (firstAtom[bi] == v) {
                appendBondSymbol(digits, bi);
            }
            if (num < 10) {
                digits.append((char) ('0' + num));
            } else {
                digits.append('%');
                digits.append(num);
            }
        }

        private void writeBond(int bi, int from) {
            firstAtom[bi] = from;
            appendBondSymbol(stringBuffer, bi);
        }

        private void appendBondSymbol(StringBuffer sb, int bi) {
            MolBond b = m.getBond(bi);
            int t = b.getType();
            boolean ar1 = isAromaticAtom(b.getAtom1()), ar2 = isAromaticAtom(b.getAtom2());
            if (dir[bi] != 0) {
                sb.append(dir[bi] == 1 ? '/' : '\\');
                return;
            }
            switch (t) {
                case 1:
                    if (ar1 && ar2) {
                        sb.append('-');
                    } else if (querySmarts) {
                        sb.append('-');
                    }
                    break;
                case 2:
                    sb.append('=');
                    break;
                case 3:
                    sb.append('#');
                    break;
                case MolBond.AROMATIC:
                    if (!(ar1 && ar2)) {
                        sb.append(':');
                    }
                    break;
                case MolBond.SINGLE_OR_DOUBLE:
                    sb.append(querySmarts ? "-,=" : "~");
                    break;
                case MolBond.SINGLE_OR_AROMATIC:
                    if (!querySmarts) {
                        sb.append(ar1 && ar2 ? "-" : "");
                    }
                    break;
                case MolBond.DOUBLE_OR_AROMATIC:
                    sb.append(querySmarts ? "=,:" : "~");
                    break;
                case MolBond.ANY:
                    sb.append('~');
                    break;
                default:
                    break;
            }
            if (querySmarts) {
                int top = b.getFlags() & MolBond.TOPOLOGY_MASK;
                if (top == MolBond.TOPOLOGY_RING) {
                    sb.append('@');
                } else if (top == MolBond.TOPOLOGY_CHAIN) {
                    sb.append("!@");
                }
            }
        }

        /** Writes the atom symbol, in brackets when needed. */
        private void appendAtom(StringBuffer sb, int v, List<Integer> nbOrder, int hpos) {
            MolAtom a = m.getAtom(v);
            int atno = a.getAtno();
            boolean arom = isAromaticAtom(a);
            int charge = a.getCharge();
            int mass = a.getMassno();
            int map = a.getAtomMap();
            int h = a.getImplicitHcount();
            String chir = null;
            if (writeStereo && (nbOrder.size() + h == 4 || (nbOrder.size() == 3 && h == 0)) && h <= 1) {
                int p = m.getParity(v) & PARITY_EITHER;
                if (p == PARITY_ODD || p == PARITY_EVEN) {
                    List<Integer> l = new ArrayList<Integer>(nbOrder);
                    if (h == 1) {
                        l.add(hpos, Integer.MAX_VALUE);
                    }
                    int[] idx = new int[l.size()];
                    for (int k = 0; k < idx.length; k++) {
                        idx[k] = l.get(k);
                    }
                    boolean odd = SmilesImport.isOddPermutation(idx);
                    chir = ((p == PARITY_ODD) != odd) ? "@@" : "@";
                }
            }
            if (querySmarts) {
                String q = queryAtom(a, chir);
                if (q != null) {
                    sb.append(q);
                    return;
                }
                // the query aromaticity decides between c and C
                int qa = a.getQueryAromaticity();
                arom = qa == 0 ? arom : qa == 1;
            }
            String sym = querySmarts ? smartsSymbol(a, arom) : symbol(a, arom);
            boolean organic = atno != 112 && isOrganic(atno, arom) && sym.charAt(0) != '#';
            boolean needH = !querySmarts && h != defaultH(a, atno, arom);
            if (atno == 112 || atno == 113 || atno == 115 || atno == 117 || atno == 118 || atno <= 0) {
                if (charge == 0 && mass == 0 && map == 0 && chir == null && h == 0) {
                    sb.append('*');
                    return;
                }
                sym = "*";
                organic = false;
            }
            if (organic && charge == 0 && mass == 0 && map == 0 && chir == null && !needH) {
                sb.append(sym);
                return;
            }
            sb.append('[');
            if (mass > 0) {
                sb.append(mass);
            }
            sb.append(sym);
            if (chir != null) {
                sb.append(chir);
            }
            if ((!querySmarts || chir != null) && h > 0) { // in SMARTS only the H of a stereo centre
                sb.append('H');
                if (h > 1) {
                    sb.append(h);
                }
            }
            appendCharge(sb, charge);
            if (map > 0) {
                sb.append(':').append(map);
            }
            sb.append(']');
        }

        /** The SMARTS form of a query atom (with its chirality), or null for an atom written as in SMILES. */
        private String queryAtom(MolAtom a, String chir) {
            int atno = a.getAtno();
            String qs = a.getQuerystr();
            if (qs != null && qs.length() > 0) {
                return qs.startsWith("[") ? qs : "[" + qs + "]";
            }
            StringBuffer q = new StringBuffer();
            int qa = a.getQueryAromaticity();
            if (atno == 110 || atno == 238) {
                int[] list = a.getList();
                for (int k = 0; list != null && k < list.length; k++) {
                    if (k > 0) {
                        q.append(atno == 110 ? "," : ";");
                    }
                    if (atno == 238) {
                        q.append('!');
                    }
                    // [N,O] is a list of aliphatic atoms, [n,o] of aromatic ones
                    if (qa != 0 && list[k] > 0 && list[k] < 110) {
                        q.append(symbol(new MolAtom(list[k]), qa == 1));
                    } else {
                        q.append('#').append(list[k]);
                    }
                }
            } else if (atno == 113) {
                q.append("!#6;!#1");
            }
            String[] props = {"H", "X", "D", "R", "r"};
            StringBuffer pq = new StringBuffer();
            boolean chirH = false; // the H of a stereo centre, written as [C@@H]
            for (String p : props) {
                Object o = a.getQProp(p);
                if (p.equals("H") && chir != null && Integer.valueOf(1).equals(o) && atno < 110) {
                    chirH = true;
                } else if (o instanceof Integer) {
                    // a bare R or r (256) is any ring membership
                    pq.append(';').append(p).append((Integer) o == 256 ? "" : o);
                }
            }
            if (a.getValenceProp() >= 0) {
                pq.append(";v").append(a.getValenceProp());
            }
            if (q.length() == 0 && pq.length() == 0 && !chirH && (atno != 112 || qa == 0)) {
                return null;
            }
            if (q.length() == 0 && pq.length() == 0 && !chirH && a.getAtomMap() == 0) {
                return qa == 1 ? "a" : "A";
            }
            if (q.length() == 0) {
                if (atno == 112) {
                    q.append(qa == 1 ? "a" : qa == 2 ? "A" : "*");
                } else {
                    q.append(smartsSymbol(a, qa == 0 ? isAromaticAtom(a) : qa == 1));
                    if (a.getMassno() > 0) {
                        q.insert(0, a.getMassno());
                    }
                    if (chir != null) {
                        q.append(chir).append(chirH ? "H" : "");
                    }
                    appendCharge(q, a.getCharge());
                }
            }
            int map = a.getAtomMap();
            return "[" + q + pq + (map > 0 ? ":" + map : "") + "]";
        }

        /** The symbol in SMARTS: [#n] for an element atom of a SMARTS query without aromaticity query. */
        private String smartsSymbol(MolAtom a, boolean arom) {
            int atno = a.getAtno();
            if (smartsInput && a.getQueryAromaticity() == 0 && atno > 0 && atno < 110) {
                return "#" + atno;
            }
            return symbol(a, arom);
        }

        private void appendCharge(StringBuffer sb, int charge) {
            if (charge > 0) {
                sb.append('+');
                if (charge > 1) {
                    sb.append(charge);
                }
            } else if (charge < 0) {
                sb.append('-');
                if (charge < -1) {
                    sb.append(-charge);
                }
            }
        }

        /** Copies the results into the fields of the exporter. */
        void done() {
            int n = order.size();
            smilesAtoms = new int[n];
            atomFlags = new int[n];
            ringAtoms = new int[n][];
            ringNumbers = new int[n][];
            for (int k = 0; k < n; k++) {
                smilesAtoms[k] = order.get(k);
                atomFlags[k] = parents.get(k);
                ringAtoms[k] = rAtoms.get(k);
                ringNumbers[k] = rNums.get(k);
            }
            int[] sbi = generateSmilesBonds(m, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
            dbsActiveBonds = new int[m.getBondCount()][];
            for (int i = 0; i < sbi.length; i++) {
                if (sbi[i] < 0) {
                    continue;
                }
                MolBond b = m.getBond(i);
                dbsActiveBonds[sbi[i]] = new int[] {dbsFlags[i], m.indexOf(b.getAtom1()),
                                                    m.indexOf(b.getAtom2())};
            }
            for (int i = 0; i < dbsActiveBonds.length; i++) {
                if (dbsActiveBonds[i] == null) {
                    dbsActiveBonds[i] = new int[] {0, -1, -1};
                }
            }
        }
    }

    /** True for an atom with an aromatic bond. */
    static boolean isAromaticAtom(MolAtom a) {
        for (int j = 0; j < a.getBondCount(); j++) {
            if (a.getBond(j).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOrganic(int atno, boolean arom) {
        switch (atno) {
            case 5: case 6: case 7: case 8: case 15: case 16:
                return true;
            case 9: case 17: case 35: case 53:
                return !arom;
            default:
                return false;
        }
    }

    private static String symbol(MolAtom a, boolean arom) {
        int atno = a.getAtno();
        String s = atno > 0 && atno < 110 ? a.getSymbol() : "*";
        if (arom && (atno == 5 || atno == 6 || atno == 7 || atno == 8 || atno == 15 || atno == 16
                     || atno == 33 || atno == 34 || atno == 52)) {
            s = s.toLowerCase();
        }
        return s;
    }

    /**
     * The hydrogen count a reader gives to the atom written without brackets: the lowest normal
     * valence of the element that is not below the bond order sum (aromatic bonds count one; an
     * aromatic atom then gives one of the valences left to its double bond).
     */
    static int defaultH(MolAtom a, int atno, boolean arom) {
        int[] vals;
        switch (atno) {
            case 5: vals = new int[] {3}; break;
            case 6: vals = new int[] {4}; break;
            case 7: case 15: vals = new int[] {3, 5}; break;
            case 8: vals = new int[] {2}; break;
            case 16: vals = new int[] {2, 4, 6}; break;
            case 9: case 17: case 35: case 53: vals = new int[] {1}; break;
            default: return -1;
        }
        int sum = 0;
        int naro = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            int t = a.getBond(j).getType();
            if (t == MolBond.AROMATIC) {
                naro++;
            } else {
                sum += t == 2 ? 2 : t == 3 ? 3 : 1;
            }
        }
        sum += naro;
        for (int v : vals) {
            if (v >= sum) {
                // one valence left goes to the double bond of the Kekule form (as SmilesImport)
                return naro > 0 ? Math.max(0, v - sum - 1) : v - sum;
            }
        }
        return 0;
    }
}
