package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * R-group query search. Each R atom of the query root is replaced by one member of its R-group
 * definition, or left empty, in every way that the R-logic allows (occurrence range, rest H,
 * if-then), and the resulting queries are searched one after the other. An empty R atom is
 * left out of the query, or, with rest H, stands for a hydrogen. A hit holds the target atom of
 * each root atom; an R atom gets the target atom of the first attachment atom of its member
 * (-1 if it is empty). Excluded root atoms are left out of the query and get -1. R atoms of
 * R-group members are not expanded.
 */
public class RgSearch extends Search implements Licensable {

    private static final int RGROUP = 115;

    private RgMolecule query;
    private Molecule target;
    private int[] excludedQueryAtoms;
    private int[] excludedTargetAtoms;
    private String licenseEnvironment = "";

    /** Root indexes of the R atoms that have a definition, and their R-group indexes. */
    private int[] rAtoms;
    private int[] rGroups;
    /** The current choice for each R atom: a member index, or -1 for empty. */
    private int[] choice;
    private boolean combinationsLeft;

    private StructureSearch searcher;
    /** Index in the built query of each root atom (for R atoms: of the first attachment atom). */
    private int[] rootToQuery;
    private volatile boolean stopping = false;

    @Override
    public Molecule getQuery() {
        return query;
    }

    @Override
    public void setQuery(Molecule mol) {
        query = (RgMolecule) mol;
        int ac = query.getAtomCount();
        int n = 0;
        int[] ra = new int[ac];
        int[] rg = new int[ac];
        for (int i = 0; i < ac; i++) {
            MolAtom a = query.getAtom(i);
            if (a.getAtno() == RGROUP) {
                int gi = query.findRgroupIndex(a.getRgroup());
                if (gi >= 0) {
                    ra[n] = i;
                    rg[n++] = gi;
                }
            }
        }
        rAtoms = Arrays.copyOf(ra, n);
        rGroups = Arrays.copyOf(rg, n);
        excludedQueryAtoms = null;
        searcher = null;
    }

    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
        excludedQueryAtoms = exclude;
    }

    @Override
    public Molecule getTarget() {
        return target;
    }

    @Override
    public void setTarget(Molecule mol) {
        target = mol;
        excludedTargetAtoms = null;
        searcher = null;
    }

    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        target = mol;
        excludedTargetAtoms = exclude;
        searcher = null;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure search", licenseEnvironment);
    }

    @Override
    public void stop() {
        stopping = true;
        StructureSearch s = searcher;
        if (s != null) {
            s.stop();
        }
    }

    @Override
    public int[] findFirst() throws SearchException {
        stopping = false;
        choice = new int[rAtoms.length];
        for (int k = 0; k < choice.length; k++) {
            choice[k] = firstChoice(k);
        }
        combinationsLeft = true;
        searcher = null;
        return next(true);
    }

    @Override
    public int[] findNext() throws SearchException {
        if (choice == null) {
            return findFirst();
        }
        stopping = false;
        return next(false);
    }

    @Override
    public int[][] findAll() throws SearchException {
        ArrayList hits = new ArrayList();
        for (int[] hit = findFirst(); hit != null; hit = findNext()) {
            boolean known = false;
            for (int i = 0; i < hits.size() && !known; i++) {
                known = Arrays.equals((int[]) hits.get(i), hit);
            }
            if (!known) {
                hits.add(hit);
            }
        }
        return hits.isEmpty() ? null : (int[][]) hits.toArray(new int[hits.size()][]);
    }

    @Override
    public boolean isMatching() throws SearchException {
        return findFirst() != null;
    }

    @Override
    Hashtable getStereoMatchingDirections(int[] hit) {
        return searcher != null ? searcher.getStereoMatchingDirections(hit) : null;
    }

    /**
     * Goes on with the current query, then with the next allowed combinations.
     */
    private int[] next(boolean first) throws SearchException {
        while (!stopping) {
            if (searcher != null && !first) {
                int[] hit = searcher.findNext();
                if (hit != null) {
                    return toRootHit(hit);
                }
            }
            first = false;
            searcher = null;
            while (combinationsLeft && !isAllowed()) {
                advance();
            }
            if (!combinationsLeft) {
                return null;
            }
            buildSearcher();
            advance();
            int[] hit = searcher.findFirst();
            if (hit != null) {
                return toRootHit(hit);
            }
        }
        return null;
    }

    /** The first choice of an R atom: its first member, or empty if it has none. */
    private int firstChoice(int k) {
        return query.getRgroupMemberCount(rGroups[k]) > 0 ? 0 : -1;
    }

    /** Steps the choices to the next combination: members first, then empty. */
    private void advance() {
        for (int k = 0; k < choice.length; k++) {
            int members = query.getRgroupMemberCount(rGroups[k]);
            if (choice[k] >= 0 && choice[k] + 1 < members) {
                choice[k]++;
                return;
            }
            if (choice[k] >= 0) {
                choice[k] = -1;
                return;
            }
            // past the last choice of this R atom: carry to the next one
            choice[k] = firstChoice(k);
        }
        combinationsLeft = false;
    }

    private int occupancy(int groupIndex) {
        int n = 0;
        for (int k = 0; k < choice.length; k++) {
            if (rGroups[k] == groupIndex && choice[k] >= 0) {
                n++;
            }
        }
        return n;
    }

    /** Checks the occurrence ranges and the if-then rules of the R-groups. */
    private boolean isAllowed() {
        for (int gi = 0; gi < query.getRgroupCount(); gi++) {
            boolean used = false;
            for (int k = 0; k < rGroups.length && !used; k++) {
                used = rGroups[k] == gi;
            }
            if (!used) {
                continue;
            }
            int n = occupancy(gi);
            String range = query.getRlogicRange(gi);
            if (!inRange(n, range == null || range.length() == 0 ? ">0" : range)) {
                return false;
            }
            int logic = query.getRlogic(gi);
            if ((logic & RgMolecule.RG_ID2_FLAG) != 0 && n > 0) {
                int then = query.findRgroupIndex((logic & RgMolecule.RG_ID2_MASK) >>> RgMolecule.RG_ID2_OFF);
                if (then >= 0 && occupancy(then) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True if n is in a range like "1-3,>5". */
    static boolean inRange(int n, String range) {
        for (StringTokenizer st = new StringTokenizer(range, ","); st.hasMoreTokens();) {
            String s = st.nextToken().trim();
            if (s.startsWith(">")) {
                if (n > Integer.parseInt(s.substring(1))) {
                    return true;
                }
            } else if (s.startsWith("<")) {
                if (n < Integer.parseInt(s.substring(1))) {
                    return true;
                }
            } else {
                int d = s.indexOf('-');
                int lo = Integer.parseInt(d < 0 ? s : s.substring(0, d));
                int hi = d < 0 ? lo : Integer.parseInt(s.substring(d + 1));
                if (n >= lo && n <= hi) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Builds the query of the current choices and a searcher for it. */
    private void buildSearcher() {
        Molecule root = query.getRoot();
        Molecule q = root.cloneMolecule();
        int ac = root.getAtomCount();
        MolAtom[] rootAtoms = new MolAtom[ac];
        for (int i = 0; i < ac; i++) {
            rootAtoms[i] = q.getAtom(i);
        }
        MolAtom[] attach1 = new MolAtom[ac];
        ArrayList removed = new ArrayList();
        for (int k = 0; k < rAtoms.length; k++) {
            MolAtom r = rootAtoms[rAtoms[k]];
            int gi = rGroups[k];
            boolean restH = (query.getRlogic(gi) & RgMolecule.RG_RESTH) != 0;
            if (choice[k] >= 0) {
                Molecule m = query.getRgroupMember(gi, choice[k]).cloneMolecule();
                MolAtom a1 = null;
                MolAtom a2 = null;
                for (int i = 0; i < m.getAtomCount(); i++) {
                    int at = m.getAtom(i).getAttach();
                    if ((at & 1) != 0 && a1 == null) {
                        a1 = m.getAtom(i);
                    }
                    if ((at & 2) != 0 && a2 == null) {
                        a2 = m.getAtom(i);
                    }
                }
                if (a1 == null) {
                    a1 = m.getAtom(0);
                }
                if (a2 == null) {
                    a2 = a1;
                }
                q.fuse(m, false);
                for (int j = 0; j < r.getEdgeCount(); j++) {
                    MolBond b = (MolBond) r.getEdge(j);
                    MolAtom o = (MolAtom) b.getOtherNode(r);
                    q.add(new MolBond(j == 0 ? a1 : a2, o, b.getFlags()));
                }
                attach1[rAtoms[k]] = a1;
                removed.add(r);
            } else if (restH) {
                r.setAtno(1);
                r.setRgroup(0);
            } else {
                removed.add(r);
            }
        }
        for (int i = 0; excludedQueryAtoms != null && i < excludedQueryAtoms.length; i++) {
            removed.add(rootAtoms[excludedQueryAtoms[i]]);
        }
        for (int i = 0; i < removed.size(); i++) {
            q.removeNode((MolAtom) removed.get(i));
        }
        rootToQuery = new int[ac];
        for (int i = 0; i < ac; i++) {
            MolAtom a = attach1[i] != null ? attach1[i] : rootAtoms[i];
            rootToQuery[i] = q.indexOf(a);
            if (rootAtoms[i].getAtno() == 1 && query.getAtom(i).getAtno() == RGROUP) {
                rootToQuery[i] = -1;
            }
        }
        StructureSearch s = new StructureSearch();
        s.setSearchOptions(searchOptions);
        s.setQuery(q);
        if (excludedTargetAtoms != null) {
            s.setTarget(target, excludedTargetAtoms);
        } else {
            s.setTarget(target);
        }
        for (int i = 0; i < preMatchLength; i++) {
            int qi = rootToQuery[preMatchQueryAtoms[i]];
            if (qi >= 0) {
                s.addMatch(qi, preMatchTargetAtoms[i]);
            }
        }
        searcher = s;
    }

    private int[] toRootHit(int[] hit) {
        int[] res = new int[rootToQuery.length];
        for (int i = 0; i < res.length; i++) {
            int qi = rootToQuery[i];
            res[i] = qi >= 0 && qi < hit.length ? hit[qi] : -1;
        }
        return res;
    }
}
