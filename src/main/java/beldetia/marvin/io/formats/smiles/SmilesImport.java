package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads SMILES and SMARTS strings, and reaction SMILES of the form
 * reactants&gt;agents&gt;products. Whatever follows the SMILES after a space or tab is
 * the molecule name, unless it starts with '|': that block is handed to
 * {@link #readExtendedFeatures(int, String, Molecule)}.
 */
public class SmilesImport extends MolImportModule implements StereoConstants {

    /** Bond types of the parser beside the MolBond types 1-4. */
    private static final int IMPLICIT_BOND = -1;
    /** Direction marks of single bonds next to double bonds. */
    private static final int DIR_NONE = 0, DIR_UP = 1, DIR_DOWN = 2;

    private MolInputStream istream;

    /** True while reading SMARTS: atoms outside brackets and H counts become query properties. */
    private boolean smarts;

    public void initMolImport(MolInputStream is) throws IOException {
        istream = is;
        String fmt = is.getFormat();
        smarts = fmt != null && (fmt.startsWith("smarts") || fmt.startsWith("cxsmarts"));
    }

    /**
     * An RgMolecule, so that a reaction SMILES can turn its root into a reaction.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Reads the next non-empty line of the input as a SMILES (or SMARTS) string.
     * Returns false at the end of the input.
     */
    public boolean readMol(Molecule mol) throws IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null) {
                return false;
            }
            line = line.trim();
        } while (line.length() == 0);
        readMol(line, mol);
        return true;
    }

    /**
     * Parses the SMILES string into the molecule. A string holding '&gt;' outside brackets is a
     * reaction; the molecule must then be a RxnMolecule or an RgMolecule (whose root becomes a
     * RxnMolecule).
     */
    public void readMol(String line, Molecule mol) throws IOException {
        MPropertyContainer props = mol.properties(); // the fields of the record, on the old root
        mol.clearForImport(smarts ? "smarts" : "smiles");
        mol.endReuse(0); // the atoms of a reused molecule go
        int end = smilesEnd(line);
        String smi = line.substring(0, end);
        int arrow = indexOfArrow(smi, 0);
        if (arrow >= 0) {
            RxnMolecule rxn;
            if (mol instanceof RxnMolecule) {
                rxn = (RxnMolecule) mol;
            } else if (mol instanceof RgMolecule) {
                rxn = new RxnMolecule();
                ((RgMolecule) mol).setRoot(rxn);
                for (int i = 0; i < props.size(); i++) {
                    rxn.properties().set(props.getKey(i), props.get(props.getKey(i)));
                }
            } else {
                throw new MolFormatException("Reaction SMILES cannot be read into a simple molecule: " + smi);
            }
            int arrow2 = indexOfArrow(smi, arrow + 1);
            if (arrow2 < 0) {
                throw new MolFormatException("Reaction SMILES needs two '>' signs: " + smi);
            }
            if (indexOfArrow(smi, arrow2 + 1) >= 0) {
                throw new MolFormatException("Too many '>' signs in reaction SMILES: " + smi);
            }
            addComponents(rxn, smi.substring(0, arrow), RxnMolecule.REACTANTS);
            addComponents(rxn, smi.substring(arrow + 1, arrow2), RxnMolecule.AGENTS);
            addComponents(rxn, smi.substring(arrow2 + 1), RxnMolecule.PRODUCTS);
        } else {
            Molecule target = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
            parse(smi, target);
        }
        mol.setDim(0);
        int i = end;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
            i++;
        }
        if (i < line.length() && line.charAt(i) == '|') {
            i = readExtendedFeatures(i + 1, line, mol);
            if (i < line.length() && line.charAt(i) == '|') {
                i++;
            }
        }
        if (i < line.length()) {
            String name = line.substring(i).trim();
            if (name.length() > 0) {
                mol.setName(name);
            }
        }
    }

    /**
     * Reads the extended feature block that starts at beginIndex (just after the opening '|').
     * Plain SMILES has no such features: the block is skipped. Returns the index of the
     * closing '|'.
     */
    int readExtendedFeatures(int beginIndex, String line, Molecule m) throws IOException {
        int i = line.indexOf('|', beginIndex);
        return i < 0 ? line.length() : i;
    }

    /**
     * Gives cis stereo to each double bond whose ring of at most 7 atoms leaves no other
     * choice, relative to its ring neighbours.
     */
    public static void fixCisInSmallRings(Molecule m) {
        int[][] sssr = m.getSSSR();
        int[][] btab = m.getBtab();
        for (int r = 0; r < sssr.length; r++) {
            int[] ring = sssr[r];
            int n = ring.length;
            if (n >= 8) {
                continue;
            }
            for (int k = 0; k < n; k++) {
                int i1 = ring[(k + n - 1) % n];
                int i2 = ring[k];
                int i3 = ring[(k + 1) % n];
                int i4 = ring[(k + 2) % n];
                int bi = btab[i2][i3];
                if (bi < 0) {
                    continue;
                }
                MolBond b = m.getBond(bi);
                if (b.getType() != 2) {
                    continue;
                }
                MolAtom a1 = m.getAtom(i1);
                MolAtom a4 = m.getAtom(i4);
                if (b.getAtom1() != m.getAtom(i2)) {
                    MolAtom t = a1;
                    a1 = a4;
                    a4 = t;
                }
                b.setStereo2Flags(a1, a4, CIS);
            }
        }
    }

    // --------------------------------------------------------------- parsing

    /** Index of the first space or tab outside brackets, or the length of the line. */
    private static int smilesEnd(String line) {
        int depth = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (depth <= 0 && (c == ' ' || c == '\t')) {
                return i;
            }
        }
        return line.length();
    }

    private static int indexOfArrow(String s, int from) {
        int depth = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                return i;
            }
        }
        return -1;
    }

    /** Each dot-separated part becomes a new component of the given type. */
    private void addComponents(RxnMolecule rxn, String part, int type) throws IOException {
        if (part.length() == 0) {
            return;
        }
        for (String frag : splitFragments(part)) {
            Molecule m = new Molecule();
            parse(frag, m);
            m.setDim(0);
            rxn.addComponent(m, type, true);
        }
    }

    /** Splits at dots outside brackets, parentheses and open rings. */
    private static List<String> splitFragments(String s) throws MolFormatException {
        List<String> l = new ArrayList<String>();
        int depth = 0, paren = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (depth == 0 && c == '(') {
                paren++;
            } else if (depth == 0 && c == ')') {
                paren--;
            } else if (depth == 0 && paren == 0 && c == '.') {
                l.add(s.substring(start, i));
                start = i + 1;
            }
        }
        l.add(s.substring(start));
        return l;
    }

    /** One atom of the string being read, with what is known only at the end. */
    private static final class AtomInfo {
        MolAtom atom;
        boolean aromatic;
        boolean bracket;
        int hcount = -1;          // H count written in the bracket
        int chiral;               // 0, 1 for '@', 2 for '@@'
        List<Object> nbrs = new ArrayList<Object>(); // neighbour order: AtomInfo or H marker
    }

    private static final Object IMPLICIT_H = new Object();

    /** A ring bond opened and waiting for its closing digit. */
    private static final class RingOpen {
        AtomInfo from;
        int type;
        int dir;
        int nbrIndex;
    }

    private String text;
    private int pos;

    /**
     * Parses one SMILES (without reaction arrows) into the molecule, adding atoms and bonds
     * in the order they appear.
     */
    private void parse(String s, Molecule mol) throws IOException {
        mol.setDim(0); // a new molecule is 2D: its stereo flags would be recalculated from coordinates
        text = s;
        pos = 0;
        List<AtomInfo> atoms = new ArrayList<AtomInfo>();
        List<Object[]> dirBonds = new ArrayList<Object[]>(); // {MolBond, AtomInfo first, Integer dir}
        RingOpen[] rings = new RingOpen[100];
        List<AtomInfo> stack = new ArrayList<AtomInfo>();
        AtomInfo prev = null;
        int bondType = IMPLICIT_BOND;
        int bondDir = DIR_NONE;
        boolean ringBond = false;
        boolean notRing = false;
        int n = s.length();
        while (pos < n) {
            char c = s.charAt(pos);
            if (c == '(') {
                if (prev == null) {
                    throw error("branch without atom");
                }
                stack.add(prev);
                pos++;
            } else if (c == ')') {
                if (stack.isEmpty()) {
                    throw error("unbalanced ')'");
                }
                prev = stack.remove(stack.size() - 1);
                pos++;
            } else if (c == '.') {
                prev = null;
                pos++;
            } else if (c == '-' || c == '=' || c == '#' || c == ':' || c == '~'
                       || c == '/' || c == '\\' || c == '@' || (c == '!' && smarts)) {
                if (c == '!') {
                    pos++;
                    if (pos < n && s.charAt(pos) == '@') {
                        notRing = true;
                        pos++;
                        continue;
                    }
                    throw error("unsupported negated bond");
                }
                bondType = c == '-' ? 1 : c == '=' ? 2 : c == '#' ? 3
                    : c == ':' ? 4 : c == '~' ? 0 : c == '@' ? (bondType == IMPLICIT_BOND ? 0 : bondType)
                    : 1;
                if (c == '@') {
                    ringBond = true;
                }
                if (c == '/') {
                    bondDir = DIR_UP;
                } else if (c == '\\') {
                    bondDir = DIR_DOWN;
                }
                pos++;
            } else if ((c >= '0' && c <= '9') || c == '%') {
                if (prev == null) {
                    throw error("ring closure without atom");
                }
                int rn = readRingNumber();
                RingOpen ro = rings[rn];
                if (ro == null) {
                    ro = new RingOpen();
                    ro.from = prev;
                    ro.type = bondType;
                    ro.dir = bondDir;
                    ro.nbrIndex = prev.nbrs.size();
                    prev.nbrs.add(null); // filled when the ring closes
                    rings[rn] = ro;
                } else {
                    rings[rn] = null;
                    if (ro.from == prev) {
                        throw error("ring bond to itself");
                    }
                    int t = bondType != IMPLICIT_BOND ? bondType : ro.type;
                    if (bondType != IMPLICIT_BOND && ro.type != IMPLICIT_BOND && bondType != ro.type) {
                        throw error("conflicting ring bond types");
                    }
                    MolBond b = addBond(mol, ro.from, prev, t);
                    ro.from.nbrs.set(ro.nbrIndex, prev);
                    prev.nbrs.add(ro.from);
                    if (bondDir != DIR_NONE) {
                        dirBonds.add(new Object[] {b, prev, bondDir});
                    } else if (ro.dir != DIR_NONE) {
                        dirBonds.add(new Object[] {b, ro.from, ro.dir});
                    }
                    markRingQuery(b, ringBond, notRing);
                }
                bondType = IMPLICIT_BOND;
                bondDir = DIR_NONE;
                ringBond = notRing = false;
            } else {
                AtomInfo ai = readAtom(mol);
                atoms.add(ai);
                if (prev != null) {
                    MolBond b = addBond(mol, prev, ai, bondType);
                    prev.nbrs.add(ai);
                    ai.nbrs.add(prev);
                    if (bondDir != DIR_NONE) {
                        dirBonds.add(new Object[] {b, prev, bondDir});
                    }
                    markRingQuery(b, ringBond, notRing);
                } else if (bondType != IMPLICIT_BOND) {
                    throw error("bond without first atom");
                }
                if ((smarts ? ai.atom.getQPropAsInt("H") : ai.hcount) > 0) {
                    ai.nbrs.add(IMPLICIT_H);
                }
                bondType = IMPLICIT_BOND;
                bondDir = DIR_NONE;
                ringBond = notRing = false;
                prev = ai;
            }
        }
        if (!stack.isEmpty()) {
            throw error("unbalanced '('");
        }
        for (int i = 0; i < rings.length; i++) {
            if (rings[i] != null) {
                throw new MolFormatException("Unclosed ring " + i + " in SMILES: " + s);
            }
        }
        if (bondType != IMPLICIT_BOND) {
            throw error("bond without second atom");
        }
        finish(mol, atoms, dirBonds);
    }

    private static void markRingQuery(MolBond b, boolean ring, boolean notRing) {
        if (ring) {
            b.setFlags(MolBond.TOPOLOGY_RING, MolBond.TOPOLOGY_MASK);
        } else if (notRing) {
            b.setFlags(MolBond.TOPOLOGY_CHAIN, MolBond.TOPOLOGY_MASK);
        }
    }

    private MolBond addBond(Molecule mol, AtomInfo a1, AtomInfo a2, int type) throws MolFormatException {
        if (a1.atom.isBoundTo(a2.atom)) {
            throw error("atoms bonded twice");
        }
        if (type == IMPLICIT_BOND) {
            if (a1.aromatic && a2.aromatic) {
                type = MolBond.AROMATIC;
            } else {
                type = smarts ? MolBond.SINGLE_OR_AROMATIC : 1;
            }
        }
        MolBond b = new MolBond(a1.atom, a2.atom, type);
        mol.add(b);
        return b;
    }

    private int readRingNumber() throws MolFormatException {
        char c = text.charAt(pos++);
        if (c != '%') {
            return c - '0';
        }
        if (pos + 2 > text.length()) {
            throw error("bad ring number");
        }
        char c1 = text.charAt(pos++), c2 = text.charAt(pos++);
        if (c1 < '0' || c1 > '9' || c2 < '0' || c2 > '9') {
            throw error("bad ring number");
        }
        return (c1 - '0') * 10 + c2 - '0';
    }

    private MolFormatException error(String msg) {
        return new MolFormatException("SMILES parse error at position " + (pos + 1) + " (" + msg + "): " + text);
    }

    /** Reads an atom outside or inside brackets and adds it to the molecule. */
    private AtomInfo readAtom(Molecule mol) throws MolFormatException {
        AtomInfo ai = new AtomInfo();
        char c = text.charAt(pos);
        if (c == '[') {
            int close = text.indexOf(']', pos);
            if (close < 0) {
                throw error("missing ']'");
            }
            String expr = text.substring(pos + 1, close);
            int save = pos;
            pos = close + 1;
            ai.bracket = true;
            ai.atom = new MolAtom(0);
            if (!readBracket(expr, ai)) {
                ai.atom = new MolAtom(0);
                ai.aromatic = false;
                ai.hcount = -1;
                ai.chiral = 0;
                if (!readQueryAtom(expr, ai)) {
                    pos = save;
                    throw error("bad atom [" + expr + "]");
                }
            }
        } else {
            int atno = 0;
            boolean arom = false;
            if (c == '*') {
                atno = 112;
                pos++;
            } else if (c == 'A' && smarts) {
                atno = 112;
                pos++;
                ai.atom = new MolAtom(atno);
                ai.atom.setQueryAromaticity(2);
            } else if (c == 'a' && smarts) {
                atno = 112;
                arom = true;
                pos++;
                ai.atom = new MolAtom(atno);
                ai.atom.setQueryAromaticity(1);
            } else if (text.startsWith("Cl", pos)) {
                atno = 17;
                pos += 2;
            } else if (text.startsWith("Br", pos)) {
                atno = 35;
                pos += 2;
            } else {
                int k = "BCNOPSFI".indexOf(c);
                int ka = "bcnops".indexOf(c);
                if (k >= 0) {
                    atno = new int[] {5, 6, 7, 8, 15, 16, 9, 53}[k];
                } else if (ka >= 0) {
                    atno = new int[] {5, 6, 7, 8, 15, 16}[ka];
                    arom = true;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
                pos++;
            }
            if (ai.atom == null) {
                ai.atom = new MolAtom(atno);
                if (smarts && atno != 112) {
                    ai.atom.setQueryAromaticity(arom ? 1 : 2);
                }
            }
            ai.aromatic = arom;
        }
        mol.add(ai.atom);
        return ai;
    }

    /**
     * Reads a simple bracket atom: isotope, symbol, chirality, H count, charge, atom map, and in
     * SMARTS mode conjunctions (';' or '&amp;') of the primitives H, D, X, R, r, v, a and A.
     * Returns false if the expression is not of this kind.
     */
    private boolean readBracket(String e, AtomInfo ai) {
        MolAtom a = ai.atom;
        int i = 0, n = e.length();
        int mass = 0;
        while (i < n && Character.isDigit(e.charAt(i))) {
            mass = mass * 10 + e.charAt(i++) - '0';
        }
        if (i >= n) {
            return false;
        }
        int atno;
        boolean arom = false;
        char c = e.charAt(i);
        boolean number = c == '#'; // [#n] is the element in any form, aromatic or aliphatic
        if (c == '*') {
            atno = 112;
            i++;
        } else if (number) {
            int j = ++i;
            while (i < n && Character.isDigit(e.charAt(i))) {
                i++;
            }
            if (j == i) {
                return false;
            }
            atno = Integer.parseInt(e.substring(j, i));
        } else if (Character.isLowerCase(c)) {
            String sym2 = i + 1 < n ? e.substring(i, i + 2) : null;
            if ("se".equals(sym2) || "as".equals(sym2) || "te".equals(sym2)
                || !smarts && sym2 != null && Character.isLowerCase(sym2.charAt(1))
                   && MolAtom.numOf(Character.toUpperCase(c) + sym2.substring(1)) > 0) {
                // in SMILES any element of a bracket may be written aromatic, as [hg] or [si]
                atno = MolAtom.numOf(Character.toUpperCase(c) + sym2.substring(1));
                i += 2;
            } else if ("bcnops".indexOf(c) >= 0) {
                atno = MolAtom.numOf(String.valueOf(Character.toUpperCase(c)));
                i++;
            } else {
                return false;
            }
            arom = true;
        } else if (Character.isUpperCase(c)) {
            atno = 0;
            if (i + 1 < n && Character.isLowerCase(e.charAt(i + 1))) {
                atno = MolAtom.numOf(e.substring(i, i + 2));
                if (atno > 0) {
                    i += 2;
                }
            }
            if (atno <= 0) {
                atno = MolAtom.numOf(e.substring(i, i + 1));
                i++;
            }
            if (atno <= 0) {
                return false;
            }
        } else {
            return false;
        }
        a.setAtno(atno);
        ai.aromatic = arom;
        if (mass > 0) {
            a.setMassno(mass);
        }
        if (smarts && atno != 112 && !number) {
            a.setQueryAromaticity(arom ? 1 : 2);
        }
        // chirality
        if (i < n && e.charAt(i) == '@') {
            i++;
            ai.chiral = 1;
            if (i < n && e.charAt(i) == '@') {
                i++;
                ai.chiral = 2;
            } else if (e.startsWith("TH1", i)) {
                i += 3;
            } else if (e.startsWith("TH2", i)) {
                i += 3;
                ai.chiral = 2;
            }
        }
        while (i < n) {
            c = e.charAt(i);
            if (c == ';' || c == '&') {
                i++;
                continue;
            }
            if (c == 'H') {
                i++;
                int h = 1;
                if (i < n && Character.isDigit(e.charAt(i))) {
                    h = e.charAt(i++) - '0';
                }
                ai.hcount = h;
            } else if (c == '+' || c == '-') {
                int sign = c == '+' ? 1 : -1;
                int q = 1;
                i++;
                if (i < n && Character.isDigit(e.charAt(i))) {
                    q = 0;
                    while (i < n && Character.isDigit(e.charAt(i))) {
                        q = q * 10 + e.charAt(i++) - '0';
                    }
                } else {
                    while (i < n && e.charAt(i) == c) {
                        q++;
                        i++;
                    }
                }
                a.setCharge(sign * q);
            } else if (c == ':') {
                int j = ++i;
                while (i < n && Character.isDigit(e.charAt(i))) {
                    i++;
                }
                if (j == i) {
                    return false;
                }
                a.setAtomMap(Integer.parseInt(e.substring(j, i)));
            } else if (smarts && "DXRrva".indexOf(c) >= 0) {
                i++;
                int j = i;
                while (i < n && Character.isDigit(e.charAt(i))) {
                    i++;
                }
                if (c == 'a') {
                    if (j != i) {
                        return false;
                    }
                    a.setQueryAromaticity(1);
                    continue;
                }
                // a bare R or r is "in a ring", the 256 of the matcher
                int v = j < i ? Integer.parseInt(e.substring(j, i)) : c == 'R' || c == 'r' ? 256 : 1;
                if (c == 'v') {
                    a.setValenceProp(v);
                } else {
                    a.setQProp(String.valueOf(c), v);
                }
            } else {
                return false;
            }
        }
        if (smarts && ai.hcount >= 0) {
            a.setQProp("H", ai.hcount);
            ai.hcount = -1;
        } else if (ai.hcount < 0) {
            ai.hcount = 0;
        }
        return true;
    }

    /**
     * An atom expression beyond the simple kind: a list of elements ("C,N,O", "#23,#24",
     * "n,as,p") or of excluded elements ("!C;!N") becomes an atom list, in SMILES as in SMARTS.
     * In SMARTS anything else is kept as query string on an "any" atom; in SMILES it is an
     * error (returns false).
     */
    private boolean readQueryAtom(String e, AtomInfo ai) {
        MolAtom a = ai.atom;
        String q = e; // the expression without its atom map
        int m = e.lastIndexOf(':');
        if (m > 0 && m < e.length() - 1 && e.indexOf(')', m) < 0) {
            int map = parseIntOrZero(e.substring(m + 1));
            if (map > 0) {
                a.setAtomMap(map);
                e = e.substring(0, m);
            }
        }
        int[] kinds = new int[3]; // members written as symbol, aromatic symbol, #number
        int[] list = elementList(e, ",", false, kinds);
        if (list != null) {
            a.setAtno(110);
            a.setList(list);
            ai.aromatic = kinds[1] == list.length;
            if (smarts && kinds[2] == 0 && (kinds[0] == 0 || kinds[1] == 0)) {
                a.setQueryAromaticity(ai.aromatic ? 1 : 2);
            }
            return true;
        }
        list = elementList(e, ";&", true, kinds);
        if (list != null) {
            a.setAtno(238);
            a.setList(list);
            return true;
        }
        if (!smarts && istream != null) { // a string read without a stream may be SMARTS
            return false;
        }
        a.setAtno(112);
        a.setQuerystr("[" + q + "]");
        return true;
    }

    private static int[] elementList(String e, String seps, boolean negated, int[] kinds) {
        java.util.StringTokenizer st = new java.util.StringTokenizer(e, seps);
        int[] list = new int[st.countTokens()];
        if (list.length < (negated ? 1 : 2)) {
            return null;
        }
        kinds[0] = kinds[1] = kinds[2] = 0;
        for (int k = 0; k < list.length; k++) {
            String t = st.nextToken();
            if (negated) {
                if (!t.startsWith("!")) {
                    return null;
                }
                t = t.substring(1);
            }
            int z;
            if (t.startsWith("#")) {
                z = parseIntOrZero(t.substring(1));
                kinds[2]++;
            } else if (!negated && AROMATIC_SYMBOLS.contains("," + t + ",")) {
                z = MolAtom.numOf(Character.toUpperCase(t.charAt(0)) + t.substring(1));
                kinds[1]++;
            } else {
                z = MolAtom.numOf(t);
                kinds[0]++;
            }
            if (z < 1 || z > 109) {
                return null;
            }
            list[k] = z;
        }
        return list;
    }

    /** Aromatic element symbols of SMILES. */
    private static final String AROMATIC_SYMBOLS = ",b,c,n,o,p,s,se,as,te,";

    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Sets hydrogen counts, radicals, parities and double bond stereo once every bond is known.
     */
    private void finish(Molecule mol, List<AtomInfo> atoms, List<Object[]> dirBonds) {
        for (AtomInfo ai : atoms) {
            if (ai.bracket) {
                if (ai.hcount >= 0) {
                    if (!smarts && !ai.aromatic) {
                        // valences left free by the H count of the bracket (none if no H is
                        // written) are a radical, as [CH2]C or CC[O]
                        ai.atom.valenceCheck();
                        int free = ai.atom.getImplicitHcount() - ai.hcount;
                        if (free > 0 && free <= 3) {
                            ai.atom.setRadical(free);
                        }
                    }
                    ai.atom.setImplicitHcount(ai.hcount);
                }
            } else if (ai.aromatic) {
                setAromaticHcount(ai.atom);
            } else {
                ai.atom.valenceCheck();
            }
        }
        // tetrahedral stereo: the neighbour order of the string gives the parity of the atom
        // numbering (implicit H counts as the highest)
        for (AtomInfo ai : atoms) {
            if (ai.chiral == 0) {
                continue;
            }
            List<Object> nb = ai.nbrs;
            int cnt = nb.size();
            if (cnt != 4 && cnt != 3) {
                continue;
            }
            int[] idx = new int[cnt];
            int k = 0;
            for (Object o : nb) {
                idx[k++] = o == IMPLICIT_H ? Integer.MAX_VALUE : mol.indexOf(((AtomInfo) o).atom);
            }
            boolean odd = isOddPermutation(idx) ^ (ai.chiral == 2);
            // ascending order with '@' is the even parity
            ai.atom.setFlags(odd ? PARITY_ODD : PARITY_EVEN, PARITY_MASK);
        }
        // double bond stereo from the / and \ marks
        int bc = mol.getBondCount();
        for (int i = 0; i < bc; i++) {
            MolBond b = mol.getBond(i);
            if (b.getType() != 2) {
                continue;
            }
            MolAtom a2 = b.getAtom1(), a3 = b.getAtom2();
            Object[] d1 = findDir(dirBonds, a2, a3);
            Object[] d4 = findDir(dirBonds, a3, a2);
            if (d1 == null || d4 == null) {
                continue;
            }
            int s1 = side((MolBond) d1[0], a2, d1);
            int s4 = side((MolBond) d4[0], a3, d4);
            MolAtom a1 = ((MolBond) d1[0]).getOtherAtom(a2);
            MolAtom a4 = ((MolBond) d4[0]).getOtherAtom(a3);
            b.setStereo2Flags(a1, a4, s1 == s4 ? CIS : TRANS);
        }
    }

    /**
     * The H count of an aromatic atom outside brackets: aromatic bonds count 1 each, and of the
     * valence left by the lowest fitting normal valence, one goes to the double bond of the
     * Kekule form (c, the n of pyridine); none is left at the s of thiophene.
     */
    private static void setAromaticHcount(MolAtom a) {
        int sum = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            sum += t == 2 || t == 3 ? t : 1;
        }
        int[] vs = a.getAtno() == 6 ? new int[] {4} : a.getAtno() == 5 ? new int[] {3}
            : a.getAtno() == 7 || a.getAtno() == 15 ? new int[] {3, 5}
            : a.getAtno() == 8 ? new int[] {2} : a.getAtno() == 16 ? new int[] {2, 4, 6} : null;
        if (vs == null) {
            a.valenceCheck();
            return;
        }
        int h = 0;
        for (int i = 0; i < vs.length; i++) {
            if (vs[i] >= sum) {
                h = Math.max(0, vs[i] - sum - 1);
                break;
            }
        }
        a.setImplicitHcount(h);
    }

    /** A directional bond at atom a other than the bond to skip. */
    private static Object[] findDir(List<Object[]> dirBonds, MolAtom a, MolAtom skip) {
        for (Object[] d : dirBonds) {
            MolBond b = (MolBond) d[0];
            if ((b.getAtom1() == a || b.getAtom2() == a) && b.getOtherAtom(a) != skip) {
                return d;
            }
        }
        return null;
    }

    /**
     * Side of the ligand relative to the double bond atom a: +1 for a ligand written before
     * a with '/', or after a with '\'; -1 otherwise.
     */
    private static int side(MolBond b, MolAtom a, Object[] d) {
        int dir = ((Integer) d[2]).intValue();
        boolean ligandFirst = ((AtomInfo) d[1]).atom != a;
        int s = dir == DIR_UP ? 1 : -1;
        return ligandFirst ? s : -s;
    }

    static boolean isOddPermutation(int[] v) {
        int inv = 0;
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                if (v[i] > v[j]) {
                    inv++;
                }
            }
        }
        return (inv & 1) != 0;
    }
}
