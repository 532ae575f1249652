package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Matches the SMARTS bond expressions of the query bonds (their query strings) against the
 * target bonds. The trees use the node numbers of the bond expression trees: 1 and, 2 or,
 * 4 not, 5 a bond primitive ("-", "=", "#", ":", "~", "@", "/", "\").
 */
final class SmartsBondMatcher {

    private static final int AND = 1;
    private static final int OR = 2;
    private static final int NOT = 4;
    private static final int PRIMITIVE = 5;

    private SmartsBondMatcher() {
    }

    private static MolBond bondAt(StructureSearch ss, int k) {
        int a1 = ss.atomIdxInAtomsArray[ss.bFrom[k]];
        int a2 = ss.atomIdxInAtomsArray[ss.bto[k]];
        if (a1 < 0 || a2 < 0) {
            return null;
        }
        MolAtom at1 = ss.molecule.getAtom(a1);
        return (MolBond) at1.getEdgeTo(ss.molecule.getAtom(a2));
    }

    /**
     * Parses the query string of each bond into ss.smartsBondTrees (indexed as the search bond
     * arrays); the array stays null if no bond has a query string.
     */
    static void prepareSMARTSTrees(StructureSearch ss) throws ParseException {
        ss.smartsBondTrees = null;
        for (int k = 0; k < ss.btypLength; k++) {
            MolBond b = bondAt(ss, k);
            String qs = b == null ? null : b.getQuerystr();
            if (qs == null || qs.length() == 0) {
                continue;
            }
            if (ss.smartsBondTrees == null) {
                ss.smartsBondTrees = new SimpleNode[ss.btypLength];
            }
            ss.smartsBondTrees[k] = new Parser(qs).parse();
        }
    }

    /**
     * Tells the target what it has to prepare for the query trees: a ring bond primitive needs
     * the ring membership of the target.
     */
    static void analyseTrees(StructureSearch ss, InitializationIndicator init) {
        if (ss.smartsBondTrees == null) {
            return;
        }
        for (int k = 0; k < ss.smartsBondTrees.length; k++) {
            if (ss.smartsBondTrees[k] != null && ss.smartsBondTrees[k].toString(true).indexOf('@') >= 0) {
                init.isRingMembershipNeeded = true;
            }
        }
    }

    /**
     * Evaluates a SMARTS bond tree of a query bond on a target bond.
     * @param sub the query searcher
     * @param tree the tree of the query bond
     * @param i the query bond (search index)
     * @param target the target searcher
     * @param j the target bond (search index)
     */
    static boolean evaluateSmartsBondTree(StructureSearch sub, SimpleNode tree, int i,
            StructureSearch target, int j) {
        MolBond b = bondAt(target, j);
        // a bond to an implicit hydrogen is a single chain bond
        int type = b == null ? MolBond.SINGLE : b.getType() & MolBond.TYPE_MASK;
        boolean ring = b != null && target.molecule.isRingBond(target.molecule.indexOf(b));
        return eval(tree, type, ring);
    }

    private static boolean eval(SimpleNode n, int type, boolean ring) {
        int nc = n.jjtGetNumChildren();
        switch (n.getId()) {
        case AND:
            for (int i = 0; i < nc; i++) {
                if (!eval((SimpleNode) n.jjtGetChild(i), type, ring)) {
                    return false;
                }
            }
            return true;
        case OR:
            for (int i = 0; i < nc; i++) {
                if (eval((SimpleNode) n.jjtGetChild(i), type, ring)) {
                    return true;
                }
            }
            return false;
        case NOT:
            return !eval((SimpleNode) n.jjtGetChild(0), type, ring);
        case PRIMITIVE:
            switch (n.getValue().charAt(0)) {
            case '-':
            case '/':
            case '\\':
                return type == MolBond.SINGLE;
            case '=':
                return type == MolBond.DOUBLE;
            case '#':
                return type == MolBond.TRIPLE;
            case ':':
                return type == MolBond.AROMATIC;
            case '@':
                return ring;
            default:
                return true;
            }
        default:
            return true;
        }
    }

    /**
     * Parser of the bond expressions: ';' low precedence and, ',' or, '&amp;' (or nothing) high
     * precedence and, '!' not.
     */
    private static final class Parser {
        private final String s;
        private int pos = 0;

        Parser(String s) {
            this.s = s.trim();
        }

        SimpleNode parse() throws ParseException {
            if (s.length() == 0) {
                throw new ParseException("empty SMARTS bond expression");
            }
            SimpleNode n = list(';', AND);
            if (pos < s.length()) {
                throw new ParseException("unexpected character at position " + (pos + 1) + " in \"" + s + "\"");
            }
            return n;
        }

        private SimpleNode list(char sep, int id) throws ParseException {
            SimpleNode n = sep == ';' ? list(',', OR) : sep == ',' ? and() : null;
            SimpleNode op = null;
            while (pos < s.length() && s.charAt(pos) == sep) {
                pos++;
                if (op == null) {
                    op = new SimpleNode(id);
                    add(op, n);
                }
                add(op, sep == ';' ? list(',', OR) : and());
            }
            return op != null ? op : n;
        }

        private SimpleNode and() throws ParseException {
            SimpleNode n = not();
            SimpleNode op = null;
            while (pos < s.length() && s.charAt(pos) != ',' && s.charAt(pos) != ';') {
                if (s.charAt(pos) == '&') {
                    pos++;
                }
                if (op == null) {
                    op = new SimpleNode(AND);
                    add(op, n);
                }
                add(op, not());
            }
            return op != null ? op : n;
        }

        private SimpleNode not() throws ParseException {
            if (pos < s.length() && s.charAt(pos) == '!') {
                pos++;
                SimpleNode op = new SimpleNode(NOT);
                add(op, not());
                return op;
            }
            if (pos >= s.length() || "-=#:~@/\\".indexOf(s.charAt(pos)) < 0) {
                throw new ParseException("bond primitive expected at position " + (pos + 1) + " in \"" + s + "\"");
            }
            SimpleNode n = new SimpleNode(PRIMITIVE);
            n.setValue(String.valueOf(s.charAt(pos++)));
            return n;
        }

        private static void add(SimpleNode op, SimpleNode child) {
            op.jjtAddChild(child, op.jjtGetNumChildren());
            child.jjtSetParent(op);
        }
    }
}
