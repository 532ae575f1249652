/*
 * Models a chemical bond between two MolAtom ends and packs all of its properties into one int
 * flags word: the bond type in bits 0-3, wedge and cis/trans stereo in bits 4-9, ring/chain
 * topology in bits 10-11, a set sequence in bits 12-17, a reaction-center code in bits 26-29 and
 * an arrow mark in bit 30. Setters edit slices of that word with masks and then call resetGrinv.
 * Geometric methods read the end atoms' coordinates to get a length, an order guessed from that
 * length via a lazily built 3D length table, and a cis/trans value from the sign of a dihedral
 * term. Because flags is transient, writeObject and readObject carry it in a compact versioned
 * byte format that must be kept symmetric.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MolBond extends CEdge implements StereoConstants {
    private static final long serialVersionUID = 6532576325442840116L;
    public static final double CCLENGTH = 1.54;
    public static final int ANY = 0;
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    /**
     * The low four bits hold the type code, 0..9 as listed here, so codes 10..15 are representable
     * but unnamed.
     */
    public static final int TYPE_MASK = 15;
    public static final int AROMATIC = 4;
    public static final int SINGLE_OR_DOUBLE = 5;
    public static final int SINGLE_OR_AROMATIC = 6;
    public static final int DOUBLE_OR_AROMATIC = 7;
    public static final int CONJUGATED = 8;
    public static final int COORDINATIVE = 9;
    public static final int COORDINATE = COORDINATIVE;
    public static final int UP = 16;
    public static final int DOWN = 32;
    public static final int WAVY = 48;
    /**
     * Bits 4 and 5; WAVY is both bits set, UP and DOWN one each.
     */
    public static final int STEREO1_MASK = 48;
    public static final int STEREO2_CARE = 512;
    /**
     * 1008 is 0x3F0, bits 4..9: the two wedge bits, the 0xC0 cis/trans field, bit 8 and
     * STEREO2_CARE in bit 9.
     */
    public static final int STEREO_MASK = 1008;
    public static final int TOPOLOGY_RING = 1024;
    public static final int TOPOLOGY_CHAIN = 2048;
    public static final int TOPOLOGY_MASK = 3072;
    /**
     * The reaction-center codes are 1..7 times 2^26 inside the four-bit field REACTING_CENTER_MASK
     * (15 << 26), so they are compared for equality, not tested bit by bit.
     */
    public static final int RC_REACTING_CENTER = 67108864;
    public static final int RC_MAKE_OR_BREAK = 134217728;
    public static final int RC_CHANGE = 201326592;
    public static final int RC_MAKE_AND_CHANGE = 268435456;
    public static final int RC_NOT_CENTER = 335544320;
    public static final int RC_NOT_MODIFIED = 402653184;
    public static final int RC_UNMAPPED = 469762048;
    public static final int REACTING_CENTER_MASK = 1006632960;
    /**
     * The set sequence occupies bits 12..17, so it holds 0..63.
     */
    public static final int SETSEQ_OFF = 12;
    public static final int SETSEQ_MAX = 63;
    public static final int ARROW = 1073741824;
    /**
     * Ten entries each, one per type code 0..9, filled in the static block.
     */
    static final int[] NUMELECTRONS;
    static final boolean[] CAN_BE_CTSINGLE;
    static final boolean[] CAN_BE_CTDOUBLE;
    /**
     * Indexed [atomic number 1][atomic number 2][order 0..7]; null until the first 3D request in
     * desiredLength.
     */
    private static double[][][] desiredLengths;
    /**
     * Transient, so default serialization skips it and only writeObject/readObject carry it.
     */
    private transient int flags;

    public MolBond(final MolAtom a1, final MolAtom a2, final int f) {
        super(a1, a2);
        this.flags = f;
    }

    /**
     * Used by clone; copies the flag word unchanged.
     */
    protected MolBond(final MolBond b) {
        super(b);
        this.flags = b.flags;
    }

    public MolBond(final MolAtom a1, final MolAtom a2) {
        // Flags 1 is a plain single bond with no stereo, topology, set or reaction bits.
        this(a1, a2, 1);
    }

    public MolAtom getAtom1() {
        return (MolAtom)node1;
    }

    public MolAtom getAtom2() {
        return (MolAtom)node2;
    }

    final public MolAtom getOtherAtom(final MolAtom atom) {
        return (MolAtom)getOtherNode(atom);
    }

    final public double getLength() {
        // An unattached bond has length 0; otherwise this is the 3D Euclidean distance, e.g.
        // (0,0,0) to (3,4,0) gives 5.
        if (null != node1 && null != node2) {
            final MolAtom a1 = (MolAtom)node1;
            final MolAtom a2 = (MolAtom)node2;
            final double dx = a1.xCoordinate - a2.xCoordinate;
            final double dy = a1.yCoordinate - a2.yCoordinate;
            final double dz = a1.zCoordinate - a2.zCoordinate;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return 0.0;
    }

    /**
     * Exchanges the two end atoms; the stereo flags stay, so a wedge then starts at the other atom.
     */
    public void swap() {
        final CNode n = this.node1;
        this.node1 = this.node2;
        this.node2 = n;
        // The ends changed, so the same reset as after a flag change is needed.
        this.resetGrinv();
    }

    final public int getFlags() {
        return this.flags;
    }

    public void setFlags(final int f) {
        this.flags = f;
        this.resetGrinv();
    }

    public void setFlags(final int f, final int mask) {
        // Only bits inside mask change; e.g. flags 0x11 (SINGLE|UP) with setFlags(DOWN,
        // STEREO1_MASK) gives (0x11 & ~0x30) | 0x20 = 0x21.
        this.flags = (this.flags & ~mask | (f & mask));
        this.resetGrinv();
    }

    final public int getType() {
        final int bondType = this.flags & TYPE_MASK;
        return bondType;
    }

    public void setType(final int t) {
        // 0xFFFFFFF0 is ~TYPE_MASK, so only the type nibble is replaced.
        this.flags = ((this.flags & 0xFFFFFFF0) | (t & TYPE_MASK));
        // Types that cannot carry cis/trans lose bits 6..8 (mask 0x1C0); wedge bits and
        // STEREO2_CARE are kept.
        if (t != DOUBLE && t != SINGLE_OR_DOUBLE && t != DOUBLE_OR_AROMATIC && t != ANY) {
            this.flags &= 0xFFFFFE3F;
        }
        // Valence checks and the reset run only once both ends are attached, so a half-built bond
        // just stores the type.
        if (null != this.node1 && null != this.node2) {
            ((MolAtom)this.node1).valenceCheck();
            ((MolAtom)this.node2).valenceCheck();
            this.resetGrinv();
        }
    }

    final public int getSetSeq() {
        // Shift binds tighter than &, so this is (flags >> 12) & 63; e.g. flags 0x5001 gives set
        // 5.
        return this.flags >> SETSEQ_OFF & SETSEQ_MAX;
    }

    final public void setSetSeq(final int g) {
        // g is cut to six bits, so g = 64 stores 0; unlike the other setters this one does not
        // call resetGrinv.
        this.flags = ((this.flags & 0xFFFC0FFF) | (g & SETSEQ_MAX) << SETSEQ_OFF);
    }

    final public boolean isConjugated() {
        return this.getType() == CONJUGATED;
    }

    final public boolean isCoordinative() {
        return this.getType() == COORDINATIVE;
    }

    final public boolean isCoordinate() {
        // Same test as isCoordinative, since COORDINATE equals COORDINATIVE.
        return this.getType() == COORDINATIVE;
    }

    final public boolean isArrow() {
        return (this.flags & ARROW) != 0x0;
    }

    /**
     * Atomic numbers outside 0..53 always give single. Otherwise r is compared with the midpoints
     * between the desired 3D lengths of adjacent bond orders.
     */
    public int calcOrderFromLength() {
        final double r = this.getLength();
        final int a1 = this.getAtom1().getAtno();
        final int a2 = this.getAtom2().getAtno();
        if (a1 < 0 || a1 >= 54 || a2 < 0 || a2 >= 54) {
            return 1;
        }
        // allowed is indexed by bond order. When triple is allowed the triple threshold is tried
        // first and control falls through to the double test even if allowed[2] is false; e.g.
        // with C-N lengths 1.16 and 1.32 from the table, r = 1.20 is below 1.24 and gives 3.
        final boolean[] allowed = MolAtom.IS_BOND_ALLOWED[a1][a2];
        if (allowed[3]) {
            if (r < (desiredLength(a1, a2, 3, 3) + desiredLength(a1, a2, 2, 3)) / 2.0) {
                return 3;
            }
        }
        else if (!allowed[2]) {
            return 1;
        }
        if (r < (desiredLength(a1, a2, 2, 3) + desiredLength(a1, a2, 1, 3)) / 2.0) {
            return 2;
        }
        return 1;
    }

    public final int calcOrderFromValence() {
        final MolAtom atom1 = (MolAtom)this.node1;
        final MolAtom atom2 = (MolAtom)this.node2;
        final int a1 = atom1.getAtno();
        final int a2 = atom2.getAtno();
        // Order 0 when either end is a noble gas, and 1 whenever hydrogen is involved, before any
        // valence arithmetic.
        if (atom1.isNobleGas() || atom2.isNobleGas()) {
            return 0;
        }
        if (a1 == 1 || a2 == 1) {
            return 1;
        }
        int relneg1 = atom1.getRelativeNegativity();
        int relneg2 = atom2.getRelativeNegativity();
        // A zero relative negativity takes the opposite sign of the partner so the two ends fall
        // on opposite branches; if both are zero both stay 0 and both use posOxOf.
        if (relneg1 == 0) {
            relneg1 = -relneg2;
        }
        if (relneg2 == 0) {
            relneg2 = -relneg1;
        }
        final int val1 = atom1.getValence();
        final int val2 = atom2.getValence();
        final int chg1 = atom1.getCharge();
        final int chg2 = atom2.getCharge();
        int dorder1;
        // dorder is how far the atom's valence and charge stand from its oxidation limit (negOxOf
        // negated for the negative side, posOxOf otherwise); a positive value lets the bond order
        // grow by that much.
        if (relneg1 < 0) {
            final int negox = -MolAtom.negOxOf(a1);
            dorder1 = chg1 - val1 + negox;
        }
        else {
            final int posox = MolAtom.posOxOf(a1);
            dorder1 = posox - chg1 - val1;
        }
        int dorder2;
        if (relneg2 < 0) {
            final int negox = -MolAtom.negOxOf(a2);
            dorder2 = chg2 - val2 + negox;
        }
        else {
            final int posox = MolAtom.posOxOf(a2);
            dorder2 = posox - chg2 - val2;
        }
        // The current type code serves as the current order, so the guess starts from it.
        final int oldOrder = this.getType();
        final int newOrder1 = oldOrder + dorder1;
        final int newOrder2 = oldOrder + dorder2;
        int bad = 0;
        if (newOrder1 < 1 || newOrder1 > 3) {
            bad |= 0x1;
        }
        if (newOrder2 < 1 || newOrder2 > 3) {
            bad |= 0x2;
        }
        // Integer division: new orders 2 and 3 give 2. One end out of 1..3 lets the other end
        // decide; both out gives 1 when the mean is below 1 (e.g. 0 and -1 give mean 0) and 3
        // otherwise.
        final int meanOrder = (newOrder1 + newOrder2) / 2;
        if (bad == 3) {
            return (meanOrder < 1) ? 1 : 3;
        }
        if (bad == 2) {
            return newOrder1;
        }
        if (bad == 1) {
            return newOrder2;
        }
        return meanOrder;
    }

    public MolBond cloneBond(final MolAtom a1, final MolAtom a2) {
        // New ends, same flag word; cloneEdge routes graph copying through here so the flags
        // follow the copy.
        return new MolBond(a1, a2, this.flags);
    }

    final public CEdge cloneEdge(final CNode a1, final CNode a2) {
        return this.cloneBond((MolAtom)a1, (MolAtom)a2);
    }

    public Object clone() {
        return new MolBond(this);
    }

    public static double desiredLength(int atno1, int atno2, final int type, final int dim) {
        // Below 3D every pair and order gets the fixed 1.54, the CCLENGTH value.
        if (dim < 3) {
            return 1.54;
        }
        // the 3D length table is built lazily on first use
        double[][][] lengths = MolBond.desiredLengths;
        if (null == lengths) {
            synchronized (MolBond.class) {
                if (null == (lengths = MolBond.desiredLengths)) {
                    initDesiredLengths3D();
                    lengths = MolBond.desiredLengths;
                }
            }
        }
        double lengths2 = -1.0;
        // Atomic numbers outside the table fall back to 6, so unknown elements are measured as
        // carbon.
        if (atno1 < 1 || atno1 >= lengths.length) {
            atno1 = 6;
        }
        if (atno2 < 1 || atno2 >= lengths[atno1].length) {
            atno2 = 6;
        }
        // type & 7 folds codes 8 and 9 onto 0 and 1, so CONJUGATED reads the ANY slot and
        // COORDINATIVE the single slot.
        return lengths[atno1][atno2][type & 0x7];
    }

    public final int getStereo1(final CNode o) {
        // Wedge bits are relative to the bond's direction; seen from node2 UP and DOWN swap, e.g.
        // an UP bond read from node2 returns DOWN, while 0 and WAVY are unchanged.
        int f = this.flags & STEREO1_MASK;
        if (o == this.node2) {
            if (f == UP) {
                f = DOWN;
            }
            else if (f == DOWN) {
                f = UP;
            }
        }
        return f;
    }

    final public MolAtom getCTAtom1() {
        CNode a = null;
        int nb;
        // Takes ligand 0 of node1, or ligand 1 when ligand 0 is node2 itself; null when node1 has
        // no ligands or only node2.
        if ((nb = this.node1.getEdgeCount()) > 0 && (a = this.node1.getLigand(0)) == this.node2) {
            a = ((nb > 1) ? this.node1.getLigand(1) : null);
        }
        return (MolAtom)a;
    }

    final public MolAtom getCTAtom4() {
        CNode a = null;
        int nb;
        if ((nb = this.node2.getEdgeCount()) > 0 && (a = this.node2.getLigand(0)) == this.node1) {
            a = ((nb > 1) ? this.node2.getLigand(1) : null);
        }
        return (MolAtom)a;
    }

    public void setStereo2Flags(final CNode a1, final CNode a4, int stereo2) {
        // The input value is relative to a1 and a4; transformCT rewrites it for the
        // getCTAtom1/getCTAtom4 reference atoms before bits 6..8 are replaced.
        stereo2 = this.transformCT(a1, a4, stereo2 & CTUMASK);
        this.flags = ((this.flags & 0xFFFFFE3F) | stereo2);
        this.resetGrinv();
    }

    public int transformCT(CNode a1, CNode a4, int f) {
        // Only a CIS or TRANS value is converted; any other content of the 0xC0 field passes
        // through unchanged.
        int ct = f & 0xC0;
        if (ct == CIS || ct == TRANS) {
            final MolAtom a10 = this.getCTAtom1();
            final MolAtom a11 = this.getCTAtom4();
            // If a1 is not a neighbour of node1 or a4 is not a neighbour of node2, the pair was
            // given in reverse and is swapped.
            if (!this.getNode1().isBoundTo(a1) || !this.getNode2().isBoundTo(a4)) {
                final CNode t = a1;
                a1 = a4;
                a4 = t;
            }
            // When both reference atoms are the same object, exactly one flip happens when just
            // one of a1, a4 equals it; otherwise each mismatched end flips the field once, so two
            // mismatches cancel.
            if (a10 == a11 && ((a1 == a10 && a4 != a10) || (a1 != a10 && a4 == a10))) {
                ct ^= 0xC0;
            }
            else {
                if (a10 != a1) {
                    ct ^= 0xC0;
                }
                if (a11 != a4) {
                    ct ^= 0xC0;
                }
            }
        }
        return (f & 0xFFFFFF3F) | ct;
    }

    public int calcStereo2() {
        // Uses the default reference atoms, so the result is in the same frame that transformCT
        // stores.
        return this.calcStereo2(this.getCTAtom1(), this.getCTAtom4());
    }

    public int calcStereo2(final MolAtom atom1, final MolAtom atom4) {
        final MolAtom atom2 = (MolAtom)this.node1;
        final MolAtom atom3 = (MolAtom)this.node2;
        // Any missing atom, e.g. an end with no other ligand, gives 0.
        if (null == atom1 || null == atom2 || null == atom3 || null == atom4) {
            return 0;
        }
        final double ax = atom1.xCoordinate - atom2.xCoordinate;
        final double ay = atom1.yCoordinate - atom2.yCoordinate;
        final double az = atom1.zCoordinate - atom2.zCoordinate;
        final double bx = atom3.xCoordinate - atom2.xCoordinate;
        final double by = atom3.yCoordinate - atom2.yCoordinate;
        final double bz = atom3.zCoordinate - atom2.zCoordinate;
        final double cx = atom4.xCoordinate - atom3.xCoordinate;
        final double cy = atom4.yCoordinate - atom3.yCoordinate;
        final double cz = atom4.zCoordinate - atom3.zCoordinate;
        final double ab = ax * bx + ay * by + az * bz;
        final double ac = ax * cx + ay * cy + az * cz;
        final double bb = bx * bx + by * by + bz * bz;
        final double bc = bx * cx + by * cy + bz * cz;
        // With a = atom1-atom2, b the bond and c = atom4-atom3, scalar equals -(b·b) times the dot
        // product of a and c projected perpendicular to b; positive means the ligands point to
        // opposite sides. E.g. atom1 (0,1,0), atom2 origin, atom3 (1,0,0), atom4 (1,-1,0) gives
        // scalar 1, so TRANS.
        final double scalar = ab * bc - ac * bb;
        final double normsq = bb * bb * (ax * ax + ay * ay + az * az) * (cx * cx + cy * cy + cz * cz);
        final double epsilon = 5.77E-5;
        // scalar²/normsq is the squared cosine-like overlap of the two ligands against their
        // lengths; below 5.77E-5 the geometry is undecided and 192, both bits of the 0xC0 field,
        // is returned.
        return (scalar * scalar < normsq * epsilon) ? 192 : ((scalar > 0.0) ? TRANS : CIS);
    }

    public boolean stepWedge() {
        // Cycles none or WAVY to UP, UP to DOWN, DOWN to none; false is returned only on the wrap
        // back to none.
        if ((this.flags & STEREO1_MASK) == UP) {
            this.setFlags(DOWN, STEREO1_MASK);
        }
        else if ((this.flags & STEREO1_MASK) == DOWN) {
            this.setFlags(0, STEREO1_MASK);
            return false;
        }
        else {
            this.setFlags(UP, STEREO1_MASK);
        }
        return true;
    }

    public static boolean stepWedge(final MolBond[] bs) {
        if (bs.length == 0) {
            return false;
        }
        int i;
        // Finds the first bond that carries any wedge bit, or starts at index 0 when none do.
        for (i = 0; i < bs.length && (bs[i].flags & STEREO1_MASK) == 0x0; ++i) {}
        if (i == bs.length) {
            i = 0;
        }
        // Stepping moves a wedge along the array: with two bonds the states run none,none to
        // UP,none to DOWN,none to none,UP to none,DOWN, and stepping the last bond from DOWN
        // returns false.
        if (!bs[i].stepWedge()) {
            if (i >= bs.length - 1) {
                return false;
            }
            bs[i + 1].stepWedge();
        }
        return true;
    }

    public String getQuerystr() {
        // No query string here, so isQuery decides from type and topology bits alone.
        return null;
    }

    public boolean haveEqualProperties(final CEdge e) {
        if (!(e instanceof MolBond)) {
            if (!super.haveEqualProperties(e)) {
                return false;
            }
        }
        final MolBond b = (MolBond)e;
        // Equal means identical flag words, so stereo, topology, set sequence and reaction bits
        // all count.
        return this.flags == b.flags;
    }

    protected boolean overridesAtMerge(final CEdge e) {
        final int t = this.getType();
        // At a merge an aromatic bond always wins; for codes 0..3 the higher order wins, e.g.
        // double over single; other codes defer to the superclass.
        if (t == 4) {
            return true;
        }
        if (t < 4) {
            final int t2 = ((MolBond)e).getType();
            return t > t2;
        }
        return super.overridesAtMerge(e);
    }

    public final boolean isQuery() {
        final int bFlags = this.getFlags();
        final int bType = this.getType();
        final String qs = this.getQuerystr();
        // A bond is plain only with type 1..4 or COORDINATIVE and no topology bits; ANY, the
        // either-or types and CONJUGATED are always queries.
        if (((bType >= SINGLE && bType <= AROMATIC) || bType == COORDINATIVE) && (bFlags & TOPOLOGY_MASK) == 0x0) {
            if (qs == null) {
                return false;
            }
            return !qs.equals("NONAROMATIC");
        }
        return true;
    }

    public boolean isCollinear(final MolAtom atom) {
        final double x1 = ((MolAtom)this.node1).getX();
        final double y1 = ((MolAtom)this.node1).getY();
        final double z1 = ((MolAtom)this.node1).getZ();
        final double x2 = ((MolAtom)this.node2).getX();
        final double y2 = ((MolAtom)this.node2).getY();
        final double z2 = ((MolAtom)this.node2).getZ();
        final double x3 = atom.getX();
        final double y3 = atom.getY();
        final double z3 = atom.getZ();
        final double d1x = x1 - x3;
        final double d1y = y1 - y3;
        final double d1z = z1 - z3;
        final double d2x = x1 - x2;
        final double d2y = y1 - y2;
        final double d2z = z1 - z2;
        final double epsilon = 0.0076;
        // Cross product d1 × d2 has squared length |d1|²|d2|² sin²θ, so the test is sin²θ <
        // 0.0076, about 5 degrees from the bond line. An atom placed on node1 gives d1 = 0 and
        // fails the strict test.
        final double d1xd2x = d1y * d2z - d1z * d2y;
        final double d1xd2y = d1z * d2x - d1x * d2z;
        final double d1xd2z = d1x * d2y - d1y * d2x;
        final double d1xd2LengthSq = d1xd2x * d1xd2x + d1xd2y * d1xd2y + d1xd2z * d1xd2z;
        final double d1LengthSq = d1x * d1x + d1y * d1y + d1z * d1z;
        final double d2LengthSq = d2x * d2x + d2y * d2y + d2z * d2z;
        return d1xd2LengthSq < d1LengthSq * d2LengthSq * epsilon;
    }

    private static void initDesiredLengths3D() {
        // 109 elements by 109 elements by eight order slots; only the diagonal and upper triangle
        // are filled from covalent radius sums.
        final double[][][] blens3 = new double[109][109][8];
        for (int k = 0; k < 8; ++k) {
            for (int i = 0; i < blens3.length; ++i) {
                final double l1 = MolAtom.covalentRadiusOf(i, k);
                blens3[i][i][k] = 2.0 * l1;
                for (int j = i + 1; j < blens3[i].length; ++j) {
                    final double l2 = MolAtom.covalentRadiusOf(j, k);
                    blens3[i][j][k] = l1 + l2;
                }
            }
        }
        // explicit lengths for common pairs override the covalent radius sums
        blens3[1][1][1] = 0.74;
        // These overrides must keep the lower atomic number first, like [6][7], because the mirror
        // loop below copies [i][j] over [j][i] for j > i.
        blens3[1][6][1] = 1.09;
        blens3[1][7][1] = 1.01;
        blens3[1][17][1] = 1.27;
        blens3[1][35][1] = 1.41;
        blens3[1][53][1] = 1.61;
        blens3[7][7][1] = 1.45;
        blens3[8][8][1] = 1.48;
        blens3[8][8][2] = 1.21;
        blens3[9][9][1] = 1.42;
        blens3[6][7][2] = 1.32;
        blens3[6][7][3] = 1.16;
        for (int i = 0; i < blens3.length; ++i) {
            for (int j = i + 1; j < blens3[i].length; ++j) {
                for (int k = 0; k < blens3[i][j].length; ++k) {
                    blens3[j][i][k] = blens3[i][j][k];
                }
            }
        }
        // The static is assigned only after mirroring, so readers in desiredLength never see a
        // half-filled table.
        MolBond.desiredLengths = blens3;
    }

    private void writeObject(final ObjectOutputStream oos) throws IOException {
        // Format version 3; readObject rejects anything newer.
        oos.writeByte(3);
        final int f = this.getFlags();
        byte stereo = 0;
        // Stereo bits are repacked into one byte. UP and DOWN go to bits 0 and 1, CIS to bit 2
        // and TRANS to bit 3 (swapped order), CTUNSPEC to bit 4 and STEREO2_CARE to bit 5. readObject
        // reverses exactly this mapping.
        if ((f & UP) != 0x0) {
            stereo |= 0x1;
        }
        if ((f & DOWN) != 0x0) {
            stereo |= 0x2;
        }
        if ((f & CIS) != 0x0) {
            stereo |= 0x4;
        }
        if ((f & TRANS) != 0x0) {
            stereo |= 0x8;
        }
        if ((f & CTUNSPEC) != 0x0) {
            stereo |= 0x10;
        }
        if ((f & STEREO2_CARE) != 0x0) {
            stereo |= 0x20;
        }
        int extra = 0;
        if ((f & TOPOLOGY_RING) != 0x0) {
            extra |= 0x1;
        }
        if ((f & TOPOLOGY_CHAIN) != 0x0) {
            extra |= 0x2;
        }
        if ((f & ARROW) != 0x0) {
            extra |= 0x4;
        }
        final int type = f & TYPE_MASK;
        // CONJUGATED and COORDINATIVE are marked in extra even though the type byte already holds
        // them.
        if (type == CONJUGATED) {
            extra |= 0x8;
        }
        if (type == COORDINATIVE) {
            extra |= 0x10;
        }
        // The reaction code becomes a value in bits 5..8 of extra (0x20..0x140), matching the
        // decoding in readObject.
        if ((f & REACTING_CENTER_MASK) > 0) {
            if ((f & REACTING_CENTER_MASK) == RC_CHANGE) {
                extra |= 0x20;
            }
            else if ((f & REACTING_CENTER_MASK) == RC_MAKE_AND_CHANGE) {
                extra |= 0x40;
            }
            else if ((f & REACTING_CENTER_MASK) == RC_MAKE_OR_BREAK) {
                extra |= 0x60;
            }
            else if ((f & REACTING_CENTER_MASK) == RC_NOT_CENTER) {
                extra |= 0x80;
            }
            else if ((f & REACTING_CENTER_MASK) == RC_NOT_MODIFIED) {
                extra |= 0x100;
            }
            else if ((f & REACTING_CENTER_MASK) == RC_REACTING_CENTER) {
                extra |= 0x120;
            }
            else if ((f & REACTING_CENTER_MASK) == RC_UNMAPPED) {
                extra |= 0x140;
            }
        }
        final int setseq = this.getSetSeq();
        // With nothing beyond the type, the whole bond is the version byte plus one type byte.
        if (stereo == 0 && extra == 0 && setseq == 0) {
            oos.writeByte(type);
        }
        else {
            // high bit of the type byte marks that a control byte follows
            oos.writeByte(128 | type);
            // Control bits 1, 2 and 4 say which of stereo byte, extra int and set sequence int
            // follow, and they are written in that order.
            int control = 0;
            if (stereo != 0) {
                control |= 0x1;
            }
            if (extra != 0) {
                control |= 0x2;
            }
            if (setseq != 0) {
                control |= 0x4;
            }
            oos.writeByte(control);
            if ((control & 0x1) != 0x0) {
                oos.writeByte(stereo);
            }
            if ((control & 0x2) != 0x0) {
                oos.writeInt(extra);
            }
            if ((control & 0x4) != 0x0) {
                oos.writeInt(setseq);
            }
        }
    }

    private void readObject(final ObjectInputStream ois) throws ClassNotFoundException, IOException {
        final int version = ois.readByte();
        if (version > 3) {
            throw new IOException("Cannot deserialize bond with future version (" + version + ")");
        }
        // Byte reads are signed, but masking with 0x80 still detects the high bit of the type
        // byte.
        final int f0 = ois.readByte();
        int f = f0 & TYPE_MASK;
        int control = 0;
        // Versions 0..2 had no control byte: version 0 always stored stereo and extra, versions 1
        // and 2 also the set sequence.
        if (version <= 2) {
            control = ((version == 0) ? 3 : 7);
        }
        else if ((f0 & 0x80) != 0x0) {
            control = ois.readByte();
        }
        if ((control & 0x1) != 0x0) {
            final byte stereo = ois.readByte();
            if ((stereo & 0x1) != 0x0) {
                f |= UP;
            }
            if ((stereo & 0x2) != 0x0) {
                f |= DOWN;
            }
            if ((stereo & 0x4) != 0x0) {
                f |= CIS;
            }
            if ((stereo & 0x8) != 0x0) {
                f |= TRANS;
            }
            if ((stereo & 0x10) != 0x0) {
                f |= CTUNSPEC;
            }
            if ((stereo & 0x20) != 0x0) {
                f |= STEREO2_CARE;
            }
        }
        if ((control & 0x2) != 0x0) {
            // Versions 0 and 1 stored extra as a byte, later versions as an int.
            final int extra = (version <= 1) ? ois.readByte() : ois.readInt();
            if ((extra & 0x1) != 0x0) {
                f |= TOPOLOGY_RING;
            }
            if ((extra & 0x2) != 0x0) {
                f |= TOPOLOGY_CHAIN;
            }
            if ((extra & 0x4) != 0x0) {
                f |= ARROW;
            }
            if ((extra & 0x8) != 0x0) {
                f |= CONJUGATED;
            }
            if ((extra & 0x10) != 0x0) {
                f |= COORDINATIVE;
            }
            // Bits 5..8 hold one of seven reaction codes; any other value leaves the reaction
            // field empty.
            final int rcFlags = extra & 0x1E0;
            if (rcFlags > 0) {
                if (32 == rcFlags) {
                    f |= RC_CHANGE;
                }
                else if (64 == rcFlags) {
                    f |= RC_MAKE_AND_CHANGE;
                }
                else if (96 == rcFlags) {
                    f |= RC_MAKE_OR_BREAK;
                }
                else if (128 == rcFlags) {
                    f |= RC_NOT_CENTER;
                }
                else if (256 == rcFlags) {
                    f |= RC_NOT_MODIFIED;
                }
                else if (288 == rcFlags) {
                    f |= RC_REACTING_CENTER;
                }
                else if (320 == rcFlags) {
                    f |= RC_UNMAPPED;
                }
            }
        }
        if ((control & 0x4) != 0x0) {
            final int setseq = ois.readInt();
            f |= (setseq & SETSEQ_MAX) << SETSEQ_OFF;
        }
        // setFlags replaces the whole word and resets derived state after reading.
        this.setFlags(f);
    }
    private static final String[] bondNames;

    public String toString() {
        final StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        final int t = this.getType();
        // Codes 10..15 have no symbol and print as ?(code); e.g. a double bond in set 2 appends
        // [=,set2].
        if (t < MolBond.bondNames.length) {
            sb.append(MolBond.bondNames[t]);
        }
        else {
            sb.append("?(").append(t).append(")");
        }
        if (this.getSetSeq() != 0) {
            sb.append(",set");
            sb.append(this.getSetSeq());
        }
        sb.append(']');
        return sb.toString();
    }

    static {
        // Each array is indexed by type code 0..9.
        NUMELECTRONS = new int[] { 2, 2, 4, 6, 3, 3, 2, 4, 2, 2 };
        CAN_BE_CTSINGLE = new boolean[] { true, true, false, false, true, false, true, false, false, false };
        CAN_BE_CTDOUBLE = new boolean[] { false, false, true, false, false, false, false, true, false, false };
        // null makes desiredLength build the 3D table on first use.
        MolBond.desiredLengths = null;
        // One symbol per type code, in the same order as the constants ANY through COORDINATIVE.
        bondNames = new String[] { "~", "-", "=", "#", ":", "-,=", "-,:", "=,:", "CONJ", "COORD" };
    }
}
