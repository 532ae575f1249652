package beldetia.sss.search;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.struc.CEdge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.StringReader;
import java.util.HashMap;

/**
 * Matches the SMARTS atom expressions of the query atoms (their query strings) against the
 * target atoms. The expression trees are built by {@link SmartsAtomTreeParser}.
 */
final class SmartsAtomMatcher implements SmartsAtomTreeParserTreeConstants {

    private SmartsAtomMatcher() {
    }

    /**
     * Parses the query string of each atom into ss.smartsAtomTrees (indexed as the atoms array);
     * the array stays null if no atom has a query string.
     */
    static void prepareSMARTSTrees(StructureSearch ss) throws ParseException {
        ss.smartsAtomTrees = null;
        for (int i = 0; i < ss.atomsLength; i++) {
            String qs = ss.atoms[i] == null ? null : ss.atoms[i].getQuerystr();
            if (qs == null || qs.length() == 0) {
                continue;
            }
            if (ss.smartsAtomTrees == null) {
                ss.smartsAtomTrees = new SimpleNode[ss.atomsLength];
            }
            ss.smartsAtomTrees[i] = new SmartsAtomTreeParser(new StringReader(qs)).parseSmartsAtomExpression();
        }
    }

    /**
     * Tells the target what it has to prepare for the primitives of the query trees.
     */
    static void analyseTrees(StructureSearch ss, InitializationIndicator init) {
        if (ss.smartsAtomTrees == null) {
            return;
        }
        for (int i = 0; i < ss.smartsAtomTrees.length; i++) {
            if (ss.smartsAtomTrees[i] != null) {
                analyse(ss.smartsAtomTrees[i], ss.atoms[i].getAtno() == 1, init);
            }
        }
    }

    private static void analyse(SimpleNode n, boolean hydrogenAtom, InitializationIndicator init) {
        String v = n.getValue();
        switch (n.getId()) {
        case JJTATOMICNUM:
            if ("#1".equals(v)) {
                init.isAllHydrogensNeeded = true;
            }
            break;
        case JJTRECURSIVE:
            init.isAllHydrogensNeeded = true;
            break;
        case JJTPRIMITIVE:
            char c = v.charAt(0);
            if (c == 'a' || c == 'A' || Character.isLowerCase(c)) {
                init.isAromaticityNeeded = true;
            }
            if (c == 'H' || c == 'h') {
                if (hydrogenAtom && c == 'H') {
                    init.isAllHydrogensNeeded = true;
                } else {
                    init.isHydrogenCountNeeded = true;
                }
            } else if (c == 'R' || c == 'r' || c == 'x') {
                init.isRingMembershipNeeded = true;
                init.isRingCountNeeded |= c == 'R';
                init.isRingSizeNeeded |= c == 'r';
                init.isRingBondCountNeeded |= c == 'x';
            } else if (c == 'X' || c == 'D') {
                init.isConnectionNeeded = true;
                init.isExplicitConnectionsNeeded |= c == 'D';
            } else if (c == 'v') {
                init.isValenceNeeded = true;
            } else if (c == '@') {
                init.isChiralityNeeded = true;
            }
            break;
        default:
            break;
        }
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            analyse((SimpleNode) n.jjtGetChild(i), hydrogenAtom, init);
        }
    }

    /**
     * Evaluates a SMARTS atom tree of a query atom on a target atom.
     * @param sub the query searcher
     * @param node the tree
     * @param queryAtom the query atom (search index)
     * @param target the target searcher
     * @param targetAtom the target atom (search index)
     * @return true if the target atom fulfils the expression
     */
    static boolean evaluateSmartsAtomTree(StructureSearch sub, SimpleNode node, int queryAtom,
            StructureSearch target, int targetAtom) {
        int oq = sub.atomIdxInAtomsArray[queryAtom];
        boolean hydrogenAtom = oq >= 0 && sub.atoms[oq].getAtno() == 1;
        int ot = target.atomIdxInAtomsArray[targetAtom];
        MolAtom ta = ot >= 0 ? target.molecule.getAtom(ot) : null;
        return eval(node, hydrogenAtom, target, ot, ta);
    }

    private static boolean eval(SimpleNode n, boolean hydrogenAtom, StructureSearch target, int ot, MolAtom ta) {
        int nc = n.jjtGetNumChildren();
        switch (n.getId()) {
        case JJTSMARTSATOMEXPRESSION:
        case JJTAND:
            for (int i = 0; i < nc; i++) {
                if (!eval((SimpleNode) n.jjtGetChild(i), hydrogenAtom, target, ot, ta)) {
                    return false;
                }
            }
            return true;
        case JJTOR:
            for (int i = 0; i < nc; i++) {
                if (eval((SimpleNode) n.jjtGetChild(i), hydrogenAtom, target, ot, ta)) {
                    return true;
                }
            }
            return false;
        case JJTNOT:
            return !eval((SimpleNode) n.jjtGetChild(0), hydrogenAtom, target, ot, ta);
        case JJTATOMICNUM:
            return atno(ta) == Integer.parseInt(n.getValue().substring(1));
        case JJTINTEGER:
            return ta != null && ta.getMassno() == Integer.parseInt(n.getValue());
        case JJTATOMMAP:
            return true;
        case JJTRECURSIVE:
            return recursive(n.getValue(), target, ot);
        case JJTPRIMITIVE:
            return primitive(n.getValue(), hydrogenAtom, target, ta);
        default:
            return true;
        }
    }

    /** Atomic number of the target atom; an implicit hydrogen (no atom) is 1. */
    private static int atno(MolAtom ta) {
        return ta == null ? 1 : ta.getAtno();
    }

    private static boolean isAromatic(MolAtom ta) {
        if (ta == null) {
            return false;
        }
        for (int i = ta.getEdgeCount() - 1; i >= 0; i--) {
            if ((((MolBond) ta.getEdge(i)).getType() & MolBond.TYPE_MASK) == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static int explicitH(MolAtom ta) {
        return ta == null ? 0 : ta.getExplicitHcount();
    }

    private static int implicitH(MolAtom ta) {
        return ta == null ? 0 : ta.getImplicitHcount();
    }

    private static int count(String v, int from, int dflt) {
        return v.length() > from ? Integer.parseInt(v.substring(from)) : dflt;
    }

    private static int ringCount(Molecule mol, int ot) {
        if (ot < 0) {
            return 0;
        }
        int[][] r = mol.getSSSRIdxesForAtoms();
        return r[ot] == null ? 0 : r[ot].length;
    }

    private static int ringBondCount(Molecule mol, MolAtom ta) {
        int n = 0;
        if (ta != null) {
            for (int i = ta.getEdgeCount() - 1; i >= 0; i--) {
                if (mol.isRingBond(mol.indexOf(ta.getEdge(i)))) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int bondOrderSum(MolAtom ta) {
        if (ta == null) {
            return 1;
        }
        int s = implicitH(ta);
        for (int i = ta.getEdgeCount() - 1; i >= 0; i--) {
            int t = ((MolBond) ta.getEdge(i)).getType() & MolBond.TYPE_MASK;
            s += t == MolBond.DOUBLE ? 2 : t == MolBond.TRIPLE ? 3 : 1;
        }
        // two aromatic bonds give three bond orders
        int arom = 0;
        for (int i = ta.getEdgeCount() - 1; i >= 0; i--) {
            if ((((MolBond) ta.getEdge(i)).getType() & MolBond.TYPE_MASK) == MolBond.AROMATIC) {
                arom++;
            }
        }
        return s + arom / 2;
    }

    private static boolean primitive(String v, boolean hydrogenAtom, StructureSearch target, MolAtom ta) {
        Molecule mol = target.molecule;
        int ot = ta == null ? -1 : mol.indexOf(ta);
        char c = v.charAt(0);
        switch (c) {
        case '*':
            return true;
        case 'a':
            if (v.length() == 1) {
                return isAromatic(ta);
            }
            break;
        case 'A':
            if (v.length() == 1) {
                return !isAromatic(ta);
            }
            break;
        case 'D':
            if (v.length() == 1 || Character.isDigit(v.charAt(1))) {
                return (ta == null ? 1 : ta.getEdgeCount()) == count(v, 1, 1);
            }
            break;
        case 'X':
            if (v.length() == 1 || Character.isDigit(v.charAt(1))) {
                return (ta == null ? 1 : ta.getEdgeCount() + implicitH(ta)) == count(v, 1, 1);
            }
            break;
        case 'H':
            if (v.length() == 1 && hydrogenAtom) {
                return atno(ta) == 1;
            }
            if (v.length() == 1 || Character.isDigit(v.charAt(1))) {
                return implicitH(ta) + explicitH(ta) == count(v, 1, 1);
            }
            break;
        case 'h':
            return v.length() == 1 ? implicitH(ta) > 0 : implicitH(ta) == count(v, 1, 1);
        case 'R':
            if (v.length() == 1) {
                return ringCount(mol, ot) > 0;
            }
            if (Character.isDigit(v.charAt(1))) {
                return ringCount(mol, ot) == count(v, 1, 1);
            }
            break;
        case 'r':
            if (ot < 0) {
                return false;
            }
            int size = mol.getSmallestRingSizeForIdx()[ot];
            return v.length() == 1 ? size > 0 : size == count(v, 1, 0);
        case 'x':
            return v.length() == 1 ? ringBondCount(mol, ta) > 0 : ringBondCount(mol, ta) == count(v, 1, 1);
        case 'v':
            return bondOrderSum(ta) == count(v, 1, 1);
        case 'u':
            return unsaturated(ta) == (count(v, 1, 1) == 1);
        case 'Q':
            return atno(ta) != 6 && atno(ta) != 1;
        case '+':
        case '-':
            return (ta == null ? 0 : ta.getCharge()) == charge(v);
        case '@':
            // the chirality is compared on the whole hit by the stereo check
            return true;
        default:
            break;
        }
        if (Character.isLowerCase(c)) {
            String sym = Character.toUpperCase(c) + v.substring(1);
            return atno(ta) == PeriodicSystem.getAtomicNumber(sym) && isAromatic(ta);
        }
        int z = PeriodicSystem.getAtomicNumber(v);
        if (z <= 0) {
            return false;
        }
        return atno(ta) == z && !isAromatic(ta);
    }

    private static boolean unsaturated(MolAtom ta) {
        if (ta == null) {
            return false;
        }
        for (int i = ta.getEdgeCount() - 1; i >= 0; i--) {
            int t = ((MolBond) ta.getEdge(i)).getType() & MolBond.TYPE_MASK;
            if (t == MolBond.DOUBLE || t == MolBond.TRIPLE || t == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static int charge(String v) {
        char sign = v.charAt(0);
        int k = 1;
        while (k < v.length() && v.charAt(k) == sign) {
            k++;
        }
        int n = k < v.length() ? Integer.parseInt(v.substring(k)) : k;
        return sign == '-' ? -n : n;
    }

    /**
     * A recursive SMARTS: the first atom of the inner expression must be the target atom.
     * The results are kept in the target's recursiveSmartsResults until the next target.
     */
    private static boolean recursive(String smarts, StructureSearch target, int ot) {
        if (ot < 0) {
            // an implicit hydrogen: only a hydrogen pattern can match it
            return smarts.startsWith("#1") || smarts.startsWith("[#1") || smarts.startsWith("[H");
        }
        if (target.recursiveSmartsResults == null) {
            target.recursiveSmartsResults = new HashMap();
        }
        String key = smarts + '\u0000' + ot;
        Boolean cached = (Boolean) target.recursiveSmartsResults.get(key);
        if (cached != null) {
            return cached.booleanValue();
        }
        boolean result;
        try {
            Molecule q = MolImporter.importMol(smarts, "smarts");
            StructureSearch s = new StructureSearch();
            s.setQuery(q);
            s.setTarget(target.molecule);
            s.addMatch(0, ot);
            result = s.isMatching();
        } catch (Exception e) {
            result = false;
        }
        target.recursiveSmartsResults.put(key, Boolean.valueOf(result));
        return result;
    }
}
