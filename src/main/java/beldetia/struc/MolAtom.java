package beldetia.struc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An atom of a molecule graph. Besides the element it holds the charge, the mass number, the
 * radical, the coordinates, the implicit hydrogen count and valence data, the query, stereo,
 * mapping, R-group, link node and residue data, and labels.
 * <p>
 * Atomic numbers 1 to 109 are the elements; the other values stand for special nodes:
 * 110 atom list, 238 negative atom list ("not list"), 111 lone pair, 112 any atom (A), 113 hetero
 * atom (Q), 114 star atom (*), 115 R-group atom, 116 superatom (S-group atom), 117 pseudo atom
 * (alias), 118 multicenter atom.
 * </p>
 */
public class MolAtom extends CNode implements StereoConstants {
    private static final long serialVersionUID = 7294063487720318262L;

    private static final int LIST = 110;
    private static final int LP = 111;
    private static final int ANY = 112;
    private static final int HETERO = 113;
    private static final int STAR = 114;
    private static final int RGROUP = 115;
    private static final int SGROUP = 116;
    private static final int PSEUDO = 117;
    private static final int MULTICENTER = 118;
    private static final int NOTLIST = 238;

    /**
     * The character painted for a radical electron.
     */
    public static final char RADICAL_CHAR = '\u2022';

    /**
     * IS_BOND_ALLOWED[z1][z2][order] tells whether a bond of the given order (1 to 3) can be
     * drawn between the elements z1 and z2 (atomic numbers 0 to 53).
     */
    public static final boolean[][][] IS_BOND_ALLOWED = new boolean[54][54][4];

    // the residue types of biopolymers, indexed by their type number
    private static final String[] RESIDUE_SYMBOLS = {
        null, "Ala", "Arg", "Asn", "Asp", "Asx", "Cys", "Gln", "Glu", "Glx", "Gly", "His", "Ile", "Leu",
        "Lys", "Met", "Phe", "Pro", "Ser", "Thr", "Trp", "Tyr", "Val", "A", "C", "G", "I", "T", "U"
    };

    // query property names that are SMARTS primitives
    private static final String SMARTS_QPROPS = ",X,D,H,h,R,r,a,s,rb,u,v,";

    int atno;
    private int charge;
    private int massno;
    private int radical;
    double xCoordinate;
    double yCoordinate;
    double zCoordinate;
    private int flags;
    private int implicitHcount;
    private boolean implicitHfixed;
    private int valenceProp = -1;
    private boolean valenceError;
    private int hybridizationState;
    private int atomMap;
    private String aliasstr;
    private int[] list;
    private int rgroup;
    private int attach;
    private transient Sgroup attachSgroup;
    private String extraLabel;
    private long extraLabelColor;
    private int extraLabelSetSeq;
    private int setSeq;
    private Map qprops;
    private String querystr;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int reactionStereo;
    private int electronProp = -3;
    private transient boolean selected;
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    private int[] linkNodeOuters = {-1, -1};
    private int residueType;
    private int residueSeq;
    private int residueAtomId;
    private boolean specIsotopeSymbolPreferred;
    private transient double[] corners;

    /**
     * Creates an atom of the given atomic number at the origin.
     */
    public MolAtom(int z) {
        atno = z;
        valenceCheck();
    }

    /**
     * Creates an atom of the given atomic number at the given location.
     */
    public MolAtom(int z, double x, double y, double zc) {
        this(z);
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = zc;
    }

    /**
     * Creates a carbon atom at (x, y) in the plane.
     */
    public MolAtom(double x, double y) {
        this(6, x, y, 0);
    }

    /**
     * Copy constructor: copies every property, but not the bonds and the parent.
     */
    protected MolAtom(MolAtom a) {
        super(a);
        set(a);
        xCoordinate = a.xCoordinate;
        yCoordinate = a.yCoordinate;
        zCoordinate = a.zCoordinate;
        selected = a.selected;
    }

    /**
     * Copies the properties (not the bonds, the coordinates and the parent) of another atom.
     */
    public void set(MolAtom a) {
        atno = a.atno;
        charge = a.charge;
        massno = a.massno;
        radical = a.radical;
        flags = a.flags;
        implicitHcount = a.implicitHcount;
        implicitHfixed = a.implicitHfixed;
        valenceProp = a.valenceProp;
        valenceError = a.valenceError;
        hybridizationState = a.hybridizationState;
        atomMap = a.atomMap;
        aliasstr = a.aliasstr;
        list = a.list == null ? null : a.list.clone();
        rgroup = a.rgroup;
        attach = a.attach;
        attachSgroup = a.attachSgroup;
        extraLabel = a.extraLabel;
        extraLabelColor = a.extraLabelColor;
        extraLabelSetSeq = a.extraLabelSetSeq;
        setSeq = a.setSeq;
        qprops = a.qprops == null ? null : new LinkedHashMap(a.qprops);
        querystr = a.querystr;
        stereoGroupType = a.stereoGroupType;
        stereoGroupNumber = a.stereoGroupNumber;
        reactionStereo = a.reactionStereo;
        electronProp = a.electronProp;
        minRepetitions = a.minRepetitions;
        maxRepetitions = a.maxRepetitions;
        linkNodeOuters = a.linkNodeOuters.clone();
        residueType = a.residueType;
        residueSeq = a.residueSeq;
        residueAtomId = a.residueAtomId;
        specIsotopeSymbolPreferred = a.specIsotopeSymbolPreferred;
        resetGrinv();
    }

    /**
     * Makes a copy of the atom without its bonds.
     */
    public Object clone() {
        return new MolAtom(this);
    }

    /**
     * Resets the atom to a plain atom of atomic number z, keeping the bonds and the parent.
     */
    void clear(int z) {
        MolAtom a = new MolAtom(z);
        set(a);
        xCoordinate = yCoordinate = zCoordinate = 0;
        selected = false;
        corners = null;
    }

    /**
     * Clears the properties of the atom, leaving the element, the coordinates and the bonds.
     */
    public void clear() {
        double x = xCoordinate, y = yCoordinate, z = zCoordinate;
        clear(atno);
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
        valenceCheck();
    }

    /*------------------------- graph -----------------------------*/

    /**
     * Adds the bond to the atom and checks the valence.
     */
    public void add(CEdge e) {
        super.add(e);
        valenceCheck();
    }

    /**
     * Removes the i-th bond from the atom and checks the valence.
     */
    public void removeEdge(int i) {
        super.removeEdge(i);
        valenceCheck();
    }

    /**
     * Removes all bonds from the atom and checks the valence.
     */
    public void removeAllEdges() {
        super.removeAllEdges();
        valenceCheck();
    }

    public final int getBondCount() {
        return getEdgeCount();
    }

    public final MolBond getBond(int i) {
        return (MolBond) getEdge(i);
    }

    /**
     * Returns the bond count without bonds to lone pairs and multicenter atoms, and without
     * coordinate bonds.
     */
    public int getRealBondCount() {
        int n = 0;
        for (int i = 0; i < getEdgeCount(); i++) {
            MolBond b = getBond(i);
            int z = ((MolAtom) b.getOtherNode(this)).atno;
            if (z != LP && z != MULTICENTER && b.getType() != MolBond.COORDINATE) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the index of the ligand in the ligand list of this atom, or -1.
     */
    public int getLigandIndex(CNode ligand) {
        for (int i = 0; i < getEdgeCount(); i++) {
            if (getLigand(i) == ligand) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the molecule graph containing the atom, or null.
     */
    public MoleculeGraph getParentMolecule() {
        return (MoleculeGraph) getParent();
    }

    /**
     * True if the atom has at most one real neighbour.
     */
    public boolean isTerminalAtom() {
        return getRealBondCount() <= 1;
    }

    public boolean hasAromaticBond() {
        for (int i = 0; i < getEdgeCount(); i++) {
            if (getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a bond of query type (any, single or double, single or aromatic, double or
     * aromatic) or a bond with a query string is attached.
     */
    public boolean hasQueryBonds() {
        for (int i = 0; i < getEdgeCount(); i++) {
            if (getBond(i).isQuery()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a wedge (up or down) bond starts at this atom.
     */
    public boolean hasWedgedBond() {
        for (int i = 0; i < getEdgeCount(); i++) {
            MolBond b = getBond(i);
            int s = b.getFlags() & MolBond.STEREO1_MASK;
            if (b.getNode1() == this && (s == MolBond.UP || s == MolBond.DOWN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the sum of the unit vectors pointing from the atom to its neighbours into w (x, y, z),
     * with the coordinates transformed by t if it is not null.
     */
    public void bondweights(double[] w, CTransform3D t) {
        w[0] = w[1] = w[2] = 0;
        DPoint3 p = getLocation();
        if (t != null) {
            t.transform(p);
        }
        for (int i = 0; i < getEdgeCount(); i++) {
            DPoint3 q = ((MolAtom) getLigand(i)).getLocation();
            if (t != null) {
                t.transform(q);
            }
            double dx = q.x - p.x, dy = q.y - p.y, dz = q.z - p.z;
            double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (r > 0) {
                w[0] += dx / r;
                w[1] += dy / r;
                w[2] += dz / r;
            }
        }
    }

    /**
     * Returns twice the sum of the bond orders: single 2, double 4, triple 6, aromatic 3, other
     * (query) bonds 2.
     *
     * @param countH   whether bonds to hydrogen atoms are counted
     * @param countCoordinate whether coordinate bonds are counted
     */
    public int twicesumbonds(boolean countH, boolean countCoordinate) {
        int sum = 0;
        for (int i = 0; i < getEdgeCount(); i++) {
            MolBond b = getBond(i);
            MolAtom other = (MolAtom) b.getOtherNode(this);
            if (other.atno == LP || other.atno == MULTICENTER) {
                continue;
            }
            if (!countH && other.atno == 1) {
                continue;
            }
            switch (b.getType()) {
            case 2: sum += 4; break;
            case 3: sum += 6; break;
            case MolBond.AROMATIC: sum += 3; break;
            case MolBond.COORDINATE:
                if (countCoordinate) {
                    sum += 2;
                }
                break;
            default: sum += 2; break;
            }
        }
        return sum;
    }

    /**
     * Returns the number of explicit hydrogen atoms bound to this atom.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = 0; i < getEdgeCount(); i++) {
            if (((MolAtom) getLigand(i)).atno == 1) {
                n++;
            }
        }
        return n;
    }

    /*------------------------- element -----------------------------*/

    public final int getAtno() {
        return atno;
    }

    /**
     * Sets the atomic number. The implicit hydrogen count is recalculated.
     */
    public void setAtno(int z) {
        atno = z;
        implicitHfixed = false;
        valenceCheck();
        resetGrinv();
    }

    /**
     * Returns the element symbol, the alias of a pseudo atom or superatom, "R" and the R-group
     * number for an R-group atom, "D" or "T" for the hydrogen isotopes when that symbol is
     * preferred.
     */
    public String getSymbol() {
        switch (atno) {
        case PSEUDO:
        case SGROUP:
            return aliasstr != null ? aliasstr : symbolOf(atno);
        case RGROUP:
            return rgroup > 0 ? "R" + rgroup : "R";
        default:
            if (atno == 1 && specIsotopeSymbolPreferred && (massno == 2 || massno == 3)) {
                return symbolOf(1, massno);
            }
            return symbolOf(atno);
        }
    }

    /**
     * Returns the label of the atom as it is drawn.
     *
     * @param opts    1: the mass number is written before the symbol, 2: the implicit hydrogens
     *                are written, 4: carbon atoms get their hydrogens too, 8: the charge is left
     *                out
     * @param f       atom flags (not used for the text)
     * @param lcenter if not null, receives the position and length of the symbol in the label
     * @param pretrf  if not null, the drawing transformation: the hydrogens are written on the
     *                left when all bonds lead to the right
     */
    public String getAtomSymbol(int opts, int f, int[] lcenter, CTransform3D pretrf) {
        String sym = getSymbol();
        StringBuffer pre = new StringBuffer();
        if ((opts & 1) != 0 && massno != 0 && !(atno == 1 && specIsotopeSymbolPreferred && (massno == 2 || massno == 3))) {
            pre.append(massno);
        }
        String h = "";
        int hc = getImplicitHcount();
        if ((opts & 2) != 0 && hc > 0 && (atno != 6 || (opts & 4) != 0)) {
            h = hc == 1 ? "H" : "H" + hc;
        }
        boolean hleft = false;
        if (h.length() != 0 && getEdgeCount() > 0) {
            DPoint3 p = getLocation();
            if (pretrf != null) {
                pretrf.transform(p);
            }
            hleft = true;
            for (int i = 0; i < getEdgeCount() && hleft; i++) {
                DPoint3 q = ((MolAtom) getLigand(i)).getLocation();
                if (pretrf != null) {
                    pretrf.transform(q);
                }
                hleft = q.x > p.x;
            }
        }
        StringBuffer sb = new StringBuffer();
        if (hleft) {
            sb.append(h);
        }
        sb.append(pre);
        int start = sb.length();
        sb.append(sym);
        if (!hleft) {
            sb.append(h);
        }
        if ((opts & 8) == 0 && charge != 0) {
            int c = Math.abs(charge);
            if (c > 1) {
                sb.append(c);
            }
            sb.append(charge > 0 ? '+' : '-');
        }
        if (lcenter != null && lcenter.length >= 2) {
            lcenter[0] = start;
            lcenter[1] = sym.length();
        }
        return sb.toString();
    }

    /**
     * Returns the average atomic mass of the element, or the mass of the isotope if the mass
     * number is set. Special atoms weigh 0.
     */
    public double getMass() {
        return PeriodicSystem.getMass(atno, massno);
    }

    public final int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        massno = m;
        resetGrinv();
    }

    /**
     * Sets the atom from a symbol that may stand for an isotope: "D" and "T" are hydrogen with
     * mass number 2 and 3, and the special symbol is preferred for it.
     */
    public void setForSpecIsotopeSymbol(String s) {
        if ("D".equals(s) || "T".equals(s)) {
            setAtno(1);
            setMassno(s.equals("D") ? 2 : 3);
            specIsotopeSymbolPreferred = true;
        }
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    public boolean isNobleGas() {
        return PeriodicSystem.isNobleGas(atno);
    }

    /**
     * Returns -1, 0 or 1 as the element is less, equally or more electronegative than carbon.
     */
    public int getRelativeNegativity() {
        int e = electronegOf(atno);
        int c = electronegOf(6);
        return e == 0 ? 0 : (e < c ? -1 : (e > c ? 1 : 0));
    }

    /**
     * True for the pseudo atoms (an alias of any text).
     */
    public boolean isPseudo() {
        return atno == PSEUDO;
    }

    /*------------------------- charge, radical -----------------------------*/

    public final int getCharge() {
        return charge;
    }

    /**
     * Sets the formal charge. The implicit hydrogen count is recalculated.
     */
    public void setCharge(int c) {
        charge = c;
        valenceCheck();
        resetGrinv();
    }

    /**
     * Returns the radical: 0 none, 1 monovalent, 2 divalent, 6 divalent singlet, 10 divalent
     * triplet, 3 trivalent, 7 trivalent doublet, 11 trivalent quartet.
     */
    public final int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
        valenceCheck();
        resetGrinv();
    }

    /**
     * Returns the number of valences taken by the radical (0 to 3).
     */
    public int getRadicalCount() {
        return radical & 3;
    }

    /**
     * Returns the lone pair property: -3 (not set), -2 or -1 for automatic display, else the
     * number of lone pairs.
     */
    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int e) {
        electronProp = e;
    }

    /*------------------------- valence, hydrogens -----------------------------*/

    /**
     * The valences the element can have with the given charge, lowest first, or null if the
     * element takes no implicit hydrogens.
     */
    private static int[] valencesOf(int z, int chg) {
        if (z == 1) {
            return new int[] {chg == 0 ? 1 : 0};
        }
        int g = PeriodicSystem.getColumn(z);
        boolean takesH = z == 5 || z == 6 || z == 7 || z == 8 || z == 9 || z == 14 || z == 15 || z == 16
                || z == 17 || z == 32 || z == 33 || z == 34 || z == 35 || z == 51 || z == 52 || z == 53 || z == 85;
        if (!takesH) {
            return null;
        }
        int e = (g - 10) - chg; // valence electrons
        if (e < 0 || e > 8) {
            return new int[] {0};
        }
        if (e <= 4) {
            return new int[] {e};
        }
        int v = 8 - e;
        if (PeriodicSystem.getRow(z) <= 2) {
            return new int[] {v};
        }
        // heavier elements can expand their octet in steps of two up to the electron count
        int[] vs = new int[(e - v) / 2 + 1];
        for (int i = 0; i < vs.length; i++) {
            vs[i] = v + 2 * i;
        }
        return vs;
    }

    /**
     * Number of valences used by the bonds, the radical and the attachment points. Aromatic
     * bonds count as single bonds, and an atom in an aromatic ring adds one for its share of the
     * ring's double bonds unless it gives a lone pair instead (see {@link #sharesAromaticDoubleBond}).
     */
    private int usedValence() {
        int used = getRadicalCount();
        int arom = 0;
        for (int i = 0; i < getEdgeCount(); i++) {
            MolBond b = getBond(i);
            MolAtom other = (MolAtom) b.getOtherNode(this);
            if (b.getType() == MolBond.AROMATIC && other.atno != LP && other.atno != MULTICENTER) {
                arom++;
            }
        }
        used += (twicesumbonds(true, false) - arom) / 2;
        if (attachSgroup == null) {
            used += attach == 3 ? 2 : (attach != 0 ? 1 : 0);
        }
        if (arom >= 2 && sharesAromaticDoubleBond(used)) {
            used++;
        }
        return used;
    }

    /**
     * Tells whether an atom with aromatic bonds takes part in a ring double bond (ring carbon,
     * pyridine N) or gives a lone pair (furan O, thiophene S, pyrrole NH, N-methylpyrrole N) or
     * has its double bond outside the ring (ring C=O). It gives a lone pair when its bonds alone
     * make one of its valences; a fixed hydrogen count decides first.
     *
     * @param used the valences used with aromatic bonds counted as single ones
     */
    private boolean sharesAromaticDoubleBond(int used) {
        int[] vs = valenceProp >= 0 ? new int[] {valenceProp} : valencesOf(atno, charge);
        if (vs == null) {
            return true;
        }
        if (implicitHfixed) {
            for (int v : vs) {
                if (v == used + 1 + implicitHcount) {
                    return true;
                }
            }
            for (int v : vs) {
                if (v == used + implicitHcount) {
                    return false;
                }
            }
        }
        for (int v : vs) {
            if (v == used) {
                return false;
            }
        }
        return used < vs[vs.length - 1];
    }

    /**
     * Calculates the implicit hydrogen count (unless it was fixed by
     * {@link #setImplicitHcount(int)}) and the valence error flag.
     */
    public void valenceCheck() {
        valenceCheck(0);
    }

    /**
     * Calculates the implicit hydrogen count (unless it was fixed by
     * {@link #setImplicitHcount(int)}) and the valence error flag.
     *
     * @param opts not used
     */
    public void valenceCheck(int opts) {
        int used = usedValence();
        int h = 0;
        boolean err = false;
        if (atno >= 1 && atno <= PeriodicSystem.getElementCount()) {
            if (valenceProp >= 0) {
                h = valenceProp - used;
                err = h < 0;
            } else {
                int[] vs = valencesOf(atno, charge);
                if (vs != null) {
                    h = -1;
                    for (int i = 0; i < vs.length && h < 0; i++) {
                        if (vs[i] >= used) {
                            h = vs[i] - used;
                        }
                    }
                    err = h < 0;
                }
            }
        }
        if (h < 0) {
            h = 0;
        }
        if (implicitHfixed) {
            int[] vs = valenceProp >= 0 ? new int[] {valenceProp} : valencesOf(atno, charge);
            err = vs != null && used + implicitHcount > vs[vs.length - 1];
        } else {
            implicitHcount = h;
        }
        valenceError = err;
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    public void setValenceError(boolean e) {
        valenceError = e;
    }

    /**
     * Returns the number of implicit hydrogens.
     */
    public int getImplicitHcount() {
        return implicitHcount;
    }

    /**
     * Sets the number of implicit hydrogens. A count other than the calculated one is kept
     * through later valence checks until the element changes, if the valence can hold it.
     */
    public void setImplicitHcount(int h) {
        if (h < 0) {
            h = 0;
        }
        implicitHfixed = false;
        valenceCheck();
        if (h != implicitHcount) {
            int calculated = implicitHcount;
            implicitHcount = h;
            implicitHfixed = true;
            valenceCheck();
            // A count that the valence cannot hold (an H given back to an atom that has gained a
            // bond meanwhile) is not kept: the calculated count stands.
            if (valenceError) {
                implicitHfixed = false;
                implicitHcount = calculated;
                valenceCheck();
            }
        }
        resetGrinv();
    }

    /**
     * Returns the implicit hydrogen count regardless of the hydrogen query property.
     */
    public int getNonQueryImplicitHcount() {
        return implicitHcount;
    }

    /**
     * Sets the implicit hydrogen count without touching the hydrogen query property.
     */
    public void setNonQueryImplicitHcount(int h) {
        setImplicitHcount(h);
    }

    /**
     * Returns the valence: the bond orders, the implicit hydrogens, the radical and the
     * attachment points.
     */
    public int getValence() {
        return usedValence() + implicitHcount;
    }

    /**
     * Returns the valence property: -1 if it is not set, else the fixed valence.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    /**
     * Sets the valence property (-1: not set). The implicit hydrogen count is recalculated; a
     * fixed count is kept unless the valence property changes.
     */
    public void setValenceProp(int v) {
        if (v != valenceProp) {
            implicitHfixed = false;
        }
        valenceProp = v;
        valenceCheck();
        resetGrinv();
    }

    public void incValenceProp() {
        setValenceProp(valenceProp < 0 ? getValence() + 1 : valenceProp + 1);
    }

    public void decValenceProp() {
        int v = valenceProp < 0 ? getValence() - 1 : valenceProp - 1;
        setValenceProp(v < -1 ? -1 : v);
    }

    public int getHybridizationState() {
        return hybridizationState;
    }

    public void setHybridizationState(int h) {
        hybridizationState = h;
    }

    /**
     * Tells whether this explicit hydrogen atom can be turned into an implicit one. A plain
     * hydrogen (neutral, no isotope, no radical, unmapped, one single bond to a heavy atom, no
     * wedge, no query property) can always be; the option bits allow the special ones:
     * 1 hydrogen bound to hydrogen or to nothing, 2 charged, 4 isotope, 8 mapped, 16 radical,
     * 32 on a wedge bond, 64 with query properties, 128 on a non-single bond.
     */
    public boolean isImplicitizableH(int f) {
        if (atno != 1) {
            return false;
        }
        if (getEdgeCount() != 1) {
            return false;
        }
        MolBond b = getBond(0);
        MolAtom other = (MolAtom) getLigand(0);
        if (other.atno == 1 && (f & 1) == 0) {
            return false;
        }
        if (other.atno > PeriodicSystem.getElementCount() && other.atno != ANY && other.atno != HETERO) {
            return false;
        }
        if (charge != 0 && (f & 2) == 0) {
            return false;
        }
        if (massno != 0 && (f & 4) == 0) {
            return false;
        }
        if (atomMap != 0 && (f & 8) == 0) {
            return false;
        }
        if (radical != 0 && (f & 16) == 0) {
            return false;
        }
        int s = b.getFlags() & MolBond.STEREO1_MASK;
        if (s != 0 && (f & 32) == 0) {
            return false;
        }
        if (hasQProps() && (f & 64) == 0) {
            return false;
        }
        return b.getType() == MolBond.SINGLE || (f & 128) != 0;
    }

    /*------------------------- coordinates -----------------------------*/

    public final double getX() {
        return xCoordinate;
    }

    public final double getY() {
        return yCoordinate;
    }

    public final double getZ() {
        return zCoordinate;
    }

    public void setX(double x) {
        xCoordinate = x;
    }

    public void setY(double y) {
        yCoordinate = y;
    }

    public void setZ(double z) {
        zCoordinate = z;
    }

    public void setXY(double x, double y) {
        xCoordinate = x;
        yCoordinate = y;
    }

    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
    }

    /**
     * Returns a new point with the coordinates of the atom.
     */
    public DPoint3 getLocation() {
        return new DPoint3(xCoordinate, yCoordinate, zCoordinate);
    }

    /**
     * Copies the coordinates of the atom into p.
     */
    public void getLocation(DPoint3 p) {
        p.x = xCoordinate;
        p.y = yCoordinate;
        p.z = zCoordinate;
    }

    public void setLocation(DPoint3 p) {
        setXYZ(p.x, p.y, p.z);
    }

    /**
     * Transforms the coordinates of the atom.
     *
     * @param incg whether the graph invariants of the parent are reset (the stereo of a
     *             transformed atom may change)
     */
    public void transform(CTransform3D t, boolean incg) {
        DPoint3 p = getLocation();
        t.transform(p);
        setLocation(p);
        if (incg) {
            resetGrinv();
        }
    }

    /**
     * Sets the corners of the label box of the atom as it was drawn.
     */
    public void setCorners(double x1, double y1, double x2, double y2) {
        corners = new double[] {x1, y1, x2, y2};
    }

    /**
     * Moves the label box of the atom.
     */
    public void moveCorners(double dx, double dy) {
        if (corners != null) {
            corners[0] += dx;
            corners[1] += dy;
            corners[2] += dx;
            corners[3] += dy;
        }
    }

    /*------------------------- flags, stereo -----------------------------*/

    /**
     * Returns the flags: the parity bits (PARITY_MASK) and the chirality bits.
     */
    public final int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
        resetGrinv();
    }

    /**
     * Only the bits set in mask are replaced.
     */
    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
        resetGrinv();
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
        resetGrinv();
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
        resetGrinv();
    }

    /**
     * Returns the reaction stereo: 0 none, 1 inversion, 2 retention.
     */
    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    /**
     * Returns 1 if the permutation that sorts the four ligand ranks is even, -1 if it is odd, and
     * 0 if two ranks are equal.
     */
    public static int paritySign(int o1, int o2, int o3, int o4) {
        int[] o = {o1, o2, o3, o4};
        int inv = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (o[i] == o[j]) {
                    return 0;
                }
                if (o[i] > o[j]) {
                    inv++;
                }
            }
        }
        return (inv & 1) == 0 ? 1 : -1;
    }

    /**
     * Tells whether the order (b1, b2, b3, b4) is an even permutation of (a1, a2, a3, a4).
     */
    public static boolean isSameParityClass(int a1, int a2, int a3, int a4, int b1, int b2, int b3, int b4) {
        int[] a = {a1, a2, a3, a4};
        int[] b = {b1, b2, b3, b4};
        int[] pos = new int[4];
        for (int i = 0; i < 4; i++) {
            pos[i] = -1;
            for (int j = 0; j < 4; j++) {
                if (b[j] == a[i]) {
                    pos[i] = j;
                }
            }
            if (pos[i] < 0) {
                return false;
            }
        }
        return paritySign(pos[0], pos[1], pos[2], pos[3]) == 1;
    }

    /*------------------------- map, set, selection, labels -----------------------------*/

    public final int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
        MoleculeGraph p = getParentMolecule();
        if (p != null) {
            p.incGrinvCCOnly();
        }
    }

    /**
     * True if the atom may get an atom map: elements and the generic query atoms.
     */
    public boolean isMappable() {
        return (atno >= 1 && atno <= PeriodicSystem.getElementCount()) || atno == LIST || atno == NOTLIST
                || atno == ANY || atno == HETERO || atno == PSEUDO;
    }

    public final int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean s) {
        selected = s;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public void clearExtraLabel() {
        extraLabel = null;
        extraLabelColor = 0;
        extraLabelSetSeq = 0;
    }

    /**
     * Sets the two colours of the extra label packed into a long: the first in the low, the
     * second in the high 32 bits.
     */
    public void setExtraLabelColor(long rgbs) {
        extraLabelColor = rgbs;
    }

    /**
     * Returns the i-th (0 or 1) colour of the extra label, 0 if not set.
     */
    public int getExtraLabelColor(int i) {
        return getExtraLabelColor(extraLabelColor, i);
    }

    /**
     * Returns the i-th (0 or 1) colour packed in rgbs.
     */
    public static int getExtraLabelColor(long rgbs, int i) {
        return (int) (i == 0 ? rgbs : rgbs >>> 32);
    }

    public int getExtraLabelSetSeq() {
        return extraLabelSetSeq;
    }

    public void setExtraLabelSetSeq(int s) {
        extraLabelSetSeq = s;
    }

    /*------------------------- query -----------------------------*/

    /**
     * Returns the element list of a list or not-list atom, or null.
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] l) {
        list = l;
        resetGrinv();
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
        resetGrinv();
    }

    /**
     * Sets the atom from a SMARTS atom expression. A simple primitive (an element symbol, "A",
     * "Q", "*", or an atomic number as "#n") sets the atomic number; any other expression is kept
     * as the query string.
     */
    public void setSMARTS(String s) {
        String t = s;
        if (t.startsWith("[") && t.endsWith("]")) {
            t = t.substring(1, t.length() - 1);
        }
        int z = 0;
        if (t.startsWith("#")) {
            try {
                z = Integer.parseInt(t.substring(1));
            } catch (NumberFormatException ex) {
                z = 0;
            }
        } else if (t.length() > 0 && Character.isLowerCase(t.charAt(0))) {
            int z0 = numOf(Character.toUpperCase(t.charAt(0)) + t.substring(1));
            if (z0 > 0 && z0 <= PeriodicSystem.getElementCount() && isAromaticSMILESSubset(z0)) {
                z = z0;
                setQueryAromaticity(1);
            }
        } else {
            z = numOf(t);
        }
        if (z > 0) {
            setAtno(z);
            querystr = null;
        } else {
            querystr = s;
        }
        resetGrinv();
    }

    /**
     * Returns the aromaticity query property: 0 not set, 1 aromatic, 2 aliphatic. It is kept as
     * the query property "a": 1 aromatic, 0 aliphatic.
     */
    public int getQueryAromaticity() {
        int a = getQPropAsInt("a");
        return a < 0 ? 0 : a == 0 ? 2 : a;
    }

    public void setQueryAromaticity(int a) {
        setQProp("a", a == 0 ? -1 : a == 2 ? 0 : a);
    }

    /**
     * Steps the aromaticity query property: not set, aromatic, aliphatic, not set.
     */
    public void incQueryAromaticity() {
        setQueryAromaticity((getQueryAromaticity() + 1) % 3);
    }

    /**
     * True if the atom has query features: a query atom type, a query string, query properties
     * or an aromaticity query.
     */
    public boolean isQuery() {
        return atno == LIST || atno == NOTLIST || atno == ANY || atno == HETERO
                || (querystr != null && querystr.length() != 0) || hasQProps();
    }

    /**
     * Returns the query label: the query properties as name and value, comma separated.
     */
    public String getQueryLabel() {
        StringBuffer sb = new StringBuffer();
        if (qprops != null) {
            for (Iterator it = qprops.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                String name = (String) e.getKey();
                if (!isSMARTSProp(name) || name.equals("a")) {
                    continue;
                }
                if (sb.length() != 0) {
                    sb.append(',');
                }
                sb.append(name);
                Object v = e.getValue();
                if (!(v instanceof Integer) || ((Integer) v).intValue() >= 0) {
                    sb.append(v);
                }
            }
        }
        int qa = getQueryAromaticity();
        if (qa != 0) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append(qa == 1 ? "a" : "A");
        }
        return sb.toString();
    }

    private static boolean isSMARTSProp(String name) {
        return SMARTS_QPROPS.indexOf("," + name + ",") >= 0;
    }

    /**
     * Returns the query property, or null.
     */
    public Object getQProp(String name) {
        return qprops == null ? null : qprops.get(name);
    }

    /**
     * Returns the integer query property, or -1 if it is not set or not an integer.
     */
    public int getQPropAsInt(String name) {
        Object o = getQProp(name);
        return o instanceof Integer ? ((Integer) o).intValue() : -1;
    }

    /**
     * Sets a query property; a null value removes it.
     */
    public void setQProp(String name, Object value) {
        if (value == null) {
            if (qprops != null) {
                qprops.remove(name);
                if (qprops.isEmpty()) {
                    qprops = null;
                }
            }
        } else {
            if (qprops == null) {
                qprops = new LinkedHashMap();
            }
            qprops.put(name, value);
        }
        resetGrinv();
    }

    /**
     * Sets an integer query property; a negative value removes it.
     */
    public void setQProp(String name, int value) {
        setQProp(name, value < 0 ? null : new Integer(value));
    }

    /**
     * Increments an integer query property (a missing one becomes 0).
     */
    public void incQProp(String name) {
        setQProp(name, getQPropAsInt(name) + 1);
    }

    /**
     * Decrements an integer query property; below 0 it is removed.
     */
    public void decQProp(String name) {
        int v = getQPropAsInt(name);
        if (v >= 0) {
            setQProp(name, v - 1);
        }
    }

    public void clearQProps() {
        qprops = null;
        resetGrinv();
    }

    public boolean hasQProps() {
        return qprops != null && !qprops.isEmpty();
    }

    /**
     * True if a SMARTS query property is set.
     */
    public boolean isQProp() {
        return hasSMARTSPropsExcluding("");
    }

    /**
     * True if a SMARTS query property is set whose (one letter) name is not in the given list.
     */
    public boolean hasSMARTSPropsExcluding(String excluded) {
        if (qprops == null) {
            return false;
        }
        for (Iterator it = qprops.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (isSMARTSProp(name) && !(name.length() == 1 && excluded.indexOf(name) >= 0)) {
                return true;
            }
        }
        return false;
    }

    public Set getQPropNameSet() {
        return qprops == null ? new LinkedHashMap().keySet() : qprops.keySet();
    }

    public String[] getQPropNames() {
        Set s = getQPropNameSet();
        return (String[]) s.toArray(new String[s.size()]);
    }

    /**
     * Checks the query properties: those that are inconsistent with the atom (a hydrogen query
     * smaller than the explicit hydrogen count, a connection query smaller than the bond count)
     * are removed.
     */
    public void qpropCheck() {
        if (qprops == null) {
            return;
        }
        int h = getQPropAsInt("H");
        if (h >= 0 && h < getExplicitHcount()) {
            setQProp("H", null);
        }
        int x = getQPropAsInt("X");
        if (x >= 0 && x < getEdgeCount()) {
            setQProp("X", null);
        }
        int d = getQPropAsInt("D");
        if (d >= 0 && d < getEdgeCount()) {
            setQProp("D", null);
        }
    }

    /*------------------------- R-groups, attachment, link nodes -----------------------------*/

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
        resetGrinv();
    }

    /**
     * Returns the attachment point flags: 0 none, 1 first, 2 second, 3 both.
     */
    public int getAttach() {
        return attach;
    }

    /**
     * Sets the attachment point flags of an R-group member atom. The valence is not checked.
     */
    public void setAttach(int a) {
        attach = a;
        attachSgroup = null;
    }

    /**
     * Sets the attachment point flags of the atom in the given S-group (null: in an R-group
     * member).
     */
    public void setAttach(int a, Sgroup sg) {
        attach = a;
        attachSgroup = sg;
    }

    /**
     * True if the atom is a link node: it can repeat more than once.
     */
    public boolean isLinkNode() {
        return maxRepetitions > 1;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
        resetGrinv();
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
        resetGrinv();
    }

    /**
     * Returns the ligand index of the i-th (0 or 1) outer atom of the link node, or -1.
     */
    public int getLinkNodeOuterAtom(int i) {
        return linkNodeOuters[i];
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        linkNodeOuters[i] = ligandIndex;
    }

    /**
     * Sets the two ligands of a two-bonded link node as its outer atoms.
     */
    public void setLinkNodeDefaultOuters() {
        linkNodeOuters[0] = getEdgeCount() > 0 ? 0 : -1;
        linkNodeOuters[1] = getEdgeCount() > 1 ? 1 : -1;
    }

    /*------------------------- residues -----------------------------*/

    public int getResidueType() {
        return residueType;
    }

    public void setResidueType(int t) {
        residueType = t;
    }

    public int getResidueSeq() {
        return residueSeq;
    }

    public void setResidueSeq(int s) {
        residueSeq = s;
    }

    public int getResidueAtomId() {
        return residueAtomId;
    }

    public void setResidueAtomId(int id) {
        residueAtomId = id;
    }

    /**
     * Returns the type number of the residue (three letter amino acid or one letter nucleotide
     * symbol, case insensitive), 0 if unknown.
     */
    public static int residueTypeOf(String name) {
        if (name != null) {
            for (int i = 1; i < RESIDUE_SYMBOLS.length; i++) {
                if (RESIDUE_SYMBOLS[i].equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the symbol of the residue type, or null.
     */
    public static String residueSymbolOf(int type) {
        return type > 0 && type < RESIDUE_SYMBOLS.length ? RESIDUE_SYMBOLS[type] : null;
    }

    /*------------------------- periodic data -----------------------------*/

    /**
     * Returns the atomic number for a symbol: an element symbol, "D" or "T" (hydrogen), or the
     * symbol of a special atom ("L" list, "LP", "A", "Q", "*", "R" or "R#", "M"). Returns 0 for
     * an unknown symbol.
     */
    public static int numOf(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        if (s.equals("D") || s.equals("T")) {
            return 1;
        }
        if (s.equals("L")) {
            return LIST;
        }
        if (s.equals("LP")) {
            return LP;
        }
        if (s.equals("A")) {
            return ANY;
        }
        if (s.equals("Q")) {
            return HETERO;
        }
        if (s.equals("*")) {
            return STAR;
        }
        if (s.equals("R") || s.equals("R#")) {
            return RGROUP;
        }
        if (s.equals("M")) {
            return MULTICENTER;
        }
        return PeriodicSystem.getAtomicNumber(s);
    }

    /**
     * Returns the symbol of the atomic number (special atoms too), or "?" if unknown.
     */
    public static String symbolOf(int z) {
        switch (z) {
        case LIST: return "L";
        case NOTLIST: return "L";
        case LP: return "LP";
        case ANY: return "A";
        case HETERO: return "Q";
        case STAR: return "*";
        case RGROUP: return "R";
        case SGROUP: return "";
        case PSEUDO: return "";
        case MULTICENTER: return "M";
        default:
            String s = PeriodicSystem.getSymbol(z);
            return s != null ? s : "?";
        }
    }

    /**
     * Returns the special symbol of the isotope ("D" and "T" for hydrogen 2 and 3), else the
     * element symbol.
     */
    public static String symbolOf(int z, int massno) {
        if (z == 1 && massno == 2) {
            return "D";
        }
        if (z == 1 && massno == 3) {
            return "T";
        }
        return symbolOf(z);
    }

    /**
     * Returns the name of the element, or null.
     */
    public static String nameOf(int z) {
        return PeriodicSystem.getName(z);
    }

    /**
     * Returns the group (column) of the element in the periodic table.
     */
    public static int getColumn(int z) {
        return PeriodicSystem.getColumn(z);
    }

    /**
     * Returns 1 for a stable natural isotope, 2 for a known radioactive (or not natural) one, and
     * 0 if the isotope is unknown.
     */
    public static int isotopeType(int z, int massno) {
        double ab = PeriodicSystem.getAbundance(z, massno);
        return ab < 0 ? 0 : (ab > 0 ? 1 : 2);
    }

    /**
     * Returns the Pauling electronegativity of the element multiplied by 10 and rounded, 0 if
     * unknown.
     */
    public static int electronegOf(int z) {
        return (int) Math.round(PeriodicSystem.getElectronegativity(z) * 10);
    }

    /**
     * Returns the number of common oxidation states of the element.
     */
    public static int numoxstatesOf(int z) {
        return PeriodicSystem.getOxidationStates(z).length;
    }

    /**
     * Returns the i-th common oxidation state of the element (increasing order).
     */
    public static int oxstateOf(int z, int i) {
        return PeriodicSystem.getOxidationStates(z)[i];
    }

    /**
     * Returns the highest positive oxidation state of the element, 0 if none.
     */
    public static int posOxOf(int z) {
        int[] ox = PeriodicSystem.getOxidationStates(z);
        return ox.length > 0 && ox[ox.length - 1] > 0 ? ox[ox.length - 1] : 0;
    }

    /**
     * Returns the absolute value of the lowest negative oxidation state of the element, 0 if none.
     */
    public static int negOxOf(int z) {
        int[] ox = PeriodicSystem.getOxidationStates(z);
        return ox.length > 0 && ox[0] < 0 ? -ox[0] : 0;
    }

    /**
     * Returns the covalent radius of the element for the bond type (1 single, 2 double, 3 triple,
     * 4 aromatic, other types as single) in angstroms. Unknown elements get the radius of carbon.
     */
    public static double covalentRadiusOf(int z, int type) {
        if (z < 1 || z > PeriodicSystem.getElementCount()) {
            z = 6;
        }
        if (type == MolBond.AROMATIC) {
            return (PeriodicSystem.getBondRadius(z, 1) + PeriodicSystem.getBondRadius(z, 2)) / 2;
        }
        return PeriodicSystem.getBondRadius(z, type == 2 || type == 3 ? type : 1);
    }

    /**
     * True for the elements that can be aromatic in SMILES: B, C, N, O, P, S, As, Se.
     */
    public static boolean isAromaticSMILESSubset(int z) {
        return z == 5 || z == 6 || z == 7 || z == 8 || z == 15 || z == 16 || z == 33 || z == 34;
    }

    static {
        // multiple bonds between the elements that form them: B, C, N, O, Si, P, S, As, Se
        int[] multi = {5, 6, 7, 8, 14, 15, 16, 33, 34};
        // triple bonds: C, N, and the CO and CS pairs
        int[] triple = {6, 7};
        for (int i = 0; i < 54; i++) {
            for (int j = 0; j < 54; j++) {
                IS_BOND_ALLOWED[i][j][1] = true;
            }
        }
        for (int i = 0; i < multi.length; i++) {
            for (int j = 0; j < multi.length; j++) {
                IS_BOND_ALLOWED[multi[i]][multi[j]][2] = true;
            }
        }
        for (int i = 0; i < triple.length; i++) {
            for (int j = 0; j < triple.length; j++) {
                IS_BOND_ALLOWED[triple[i]][triple[j]][3] = true;
            }
        }
        IS_BOND_ALLOWED[6][8][3] = IS_BOND_ALLOWED[8][6][3] = true;
        IS_BOND_ALLOWED[6][16][3] = IS_BOND_ALLOWED[16][6][3] = true;
    }

    /*------------------------- comparison -----------------------------*/

    /**
     * Compares the chemical properties of the atoms (not the bonds and the coordinates).
     */
    public boolean haveEqualProperties(CNode node) {
        if (!(node instanceof MolAtom)) {
            return false;
        }
        MolAtom a = (MolAtom) node;
        return atno == a.atno && charge == a.charge && massno == a.massno && radical == a.radical
                && implicitHcount == a.implicitHcount && valenceProp == a.valenceProp && atomMap == a.atomMap
                && rgroup == a.rgroup && (flags & PARITY_MASK) == (a.flags & PARITY_MASK)
                && java.util.Arrays.equals(list, a.list) && eq(aliasstr, a.aliasstr) && eq(querystr, a.querystr)
                && (qprops == null ? a.qprops == null : qprops.equals(a.qprops));
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public String toString() {
        return getSymbol() + (charge != 0 ? (charge > 0 ? "+" + charge : String.valueOf(charge)) : "");
    }
}
