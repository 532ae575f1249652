package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The joins of a fragment (a template, a drawn bond or chain, a piece) to the
 * molecule on the canvas. Each fragment atom that lies, on screen, within the
 * stick distance of a molecule atom is joined to (merged into) that atom.
 * The pairs are kept in the primary array as molecule atom, fragment atom,
 * molecule atom, fragment atom, ...
 */
public class MolJoin {

    /** Lone pair atom number. */
    private static final int LONE_PAIR = 111;

    private final MoleculeGraph mol;
    private final MoleculeGraph frag;
    private final double stickDst;
    private final CTransform3D trot;

    /** Molecule atom, fragment atom pairs, {@code null} if nothing joins. */
    private MolAtom[] primary;

    /** Fragment bonds that the joins would put on top of a molecule bond or collapse. */
    private MolBond[] corrupt;

    public MolJoin(MoleculeGraph mol, MoleculeGraph frag, double sr, double mr,
                   MolAtom joint, CTransform3D trot) {
        this(mol, frag, sr, mr, joint, trot, 0);
    }

    /**
     * Finds the joins.
     * @param mol the molecule on the canvas
     * @param frag the fragment to join
     * @param sr stick distance on screen
     * @param mr merge distance on screen
     * @param joint the atom the fragment is rotated around, or {@code null};
     *        it joins only itself
     * @param trot the transformation from molecule to screen coordinates
     * @param opts options
     */
    public MolJoin(MoleculeGraph mol, MoleculeGraph frag, double sr, double mr,
                   MolAtom joint, CTransform3D trot, int opts) {
        this.mol = mol;
        this.frag = frag;
        this.stickDst = sr;
        this.trot = trot;
        findJoins(joint);
    }

    private void findJoins(MolAtom joint) {
        if (mol == null || frag == null) {
            return;
        }
        List<MolAtom> candidates = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (!frag.contains(a) && canBeBound(a)) {
                candidates.add(a);
            }
        }
        List<MolAtom> pairs = new ArrayList<MolAtom>();
        for (int i = 0; i < frag.getAtomCount(); i++) {
            MolAtom fa = frag.getAtom(i);
            if (mol.contains(fa) || (joint != null && fa == joint)) {
                continue;
            }
            DPoint3 p = screen(fa, trot);
            MolAtom ma = findNearAtom(candidates.toArray(new MolAtom[candidates.size()]),
                    p.x, p.y, stickDst, true, trot);
            if (ma != null) {
                candidates.remove(ma);
                pairs.add(ma);
                pairs.add(fa);
            }
        }
        if (!pairs.isEmpty()) {
            primary = pairs.toArray(new MolAtom[pairs.size()]);
        }
        List<MolBond> bad = new ArrayList<MolBond>();
        for (int i = 0; i < frag.getBondCount(); i++) {
            MolBond b = frag.getBond(i);
            MolAtom a1 = target(b.getAtom1());
            MolAtom a2 = target(b.getAtom2());
            if (a1 == a2 || (isJoin(b.getAtom1()) && isJoin(b.getAtom2()) && a1.isBoundTo(a2))) {
                bad.add(b);
            }
        }
        corrupt = bad.toArray(new MolBond[bad.size()]);
    }

    /**
     * The atom a fragment atom becomes after the join.
     */
    private MolAtom target(MolAtom fa) {
        if (primary != null) {
            for (int i = 1; i < primary.length; i += 2) {
                if (primary[i] == fa) {
                    return primary[i - 1];
                }
            }
        }
        return fa;
    }

    /**
     * The joined atom pairs: molecule atom, fragment atom, ...
     * @return the pairs, or {@code null} if nothing joins
     */
    public MolAtom[] getPrimary() {
        return primary;
    }

    /**
     * The fragment bonds that cannot be joined: their ends would join the
     * same atom, or two atoms already bonded.
     * @return the bonds, never {@code null}
     */
    public MolBond[] getCorrupt() {
        return corrupt;
    }

    /**
     * Tells whether a fragment atom joins a molecule atom.
     * @param a the fragment atom
     * @return {@code true} if it joins
     */
    public boolean isJoin(MolAtom a) {
        return target(a) != a;
    }

    /**
     * Joins the fragment to the molecule: joined fragment atoms are merged
     * into their molecule atoms, the other atoms and the bonds are moved into
     * the molecule. Corrupt bonds are left out.
     * @param g the fragment graph
     * @param options join options
     * @return the joined part (new atoms, joined atoms and new bonds), or
     *         {@code null} if the fragment is empty
     */
    public SelectionMolecule join(MoleculeGraph g, int options) {
        if (g == null || g.isEmpty()) {
            return null;
        }
        MolBond[] bonds = g.getBondArray();
        MolAtom[] atoms = g.getAtomArray();
        for (int i = 0; i < bonds.length; i++) {
            g.removeEdge(bonds[i]);
        }
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 0; i < atoms.length; i++) {
            MolAtom t = target(atoms[i]);
            if (t == atoms[i] && !mol.contains(t)) {
                mol.add(t);
            }
            if (!sel.contains(t)) {
                sel.add(t);
            }
        }
        for (int i = 0; i < bonds.length; i++) {
            MolBond b = bonds[i];
            if (isCorrupt(b)) {
                continue;
            }
            MolAtom a1 = target(b.getAtom1());
            MolAtom a2 = target(b.getAtom2());
            if (a1 == a2 || a1.isBoundTo(a2)) {
                continue;
            }
            b.setNode1(a1);
            b.setNode2(a2);
            mol.add(b);
            sel.add(b);
        }
        return sel;
    }

    private boolean isCorrupt(MolBond b) {
        for (int i = 0; corrupt != null && i < corrupt.length; i++) {
            if (corrupt[i] == b) {
                return true;
            }
        }
        return false;
    }

    /**
     * Highlights the molecule atoms that the fragment joins.
     * @param p the painter
     * @param m the molecule
     * @param frag the fragment
     * @param sr the highlight radius
     * @param g the graphics
     */
    public void hilitJoins(MolPainter p, MoleculeGraph m, MoleculeGraph frag, double sr,
                           Graphics2D g) {
        if (primary == null) {
            return;
        }
        for (int i = 0; i < primary.length; i += 2) {
            p.hilitAtom(primary[i], sr, g);
        }
    }

    private static DPoint3 screen(MolAtom a, CTransform3D trot) {
        DPoint3 p = a.getLocation();
        if (trot != null) {
            trot.transform(p);
        }
        return p;
    }

    /**
     * Finds the atom nearest to a screen point.
     * @param atoms the atoms to search
     * @param x screen x
     * @param y screen y
     * @param r the search radius
     * @param whole {@code true} to search the whole radius, {@code false} to
     *        search only its inner half (a hit there means the atom itself,
     *        not a bond next to it)
     * @param trot the transformation from molecule to screen coordinates
     * @return the nearest atom, or {@code null} if none is in range
     */
    public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double r,
                                       boolean whole, CTransform3D trot) {
        double rr = whole ? r : r / 2;
        double best = rr * rr;
        MolAtom found = null;
        for (int i = 0; atoms != null && i < atoms.length; i++) {
            DPoint3 p = screen(atoms[i], trot);
            double d2 = (p.x - x) * (p.x - x) + (p.y - y) * (p.y - y);
            if (d2 < best) {
                best = d2;
                found = atoms[i];
            }
        }
        return found;
    }

    /**
     * Finds the bond nearest to a screen point.
     * @param bonds the bonds to search
     * @param x screen x
     * @param y screen y
     * @param r the search radius
     * @param trot the transformation from molecule to screen coordinates
     * @return the nearest bond, or {@code null} if none is in range
     */
    public static MolBond findNearBond(MolBond[] bonds, double x, double y, double r,
                                       CTransform3D trot) {
        double best = r * r;
        MolBond found = null;
        for (int i = 0; bonds != null && i < bonds.length; i++) {
            double d2 = segmentDistance2(screen(bonds[i].getAtom1(), trot),
                    screen(bonds[i].getAtom2(), trot), x, y);
            if (d2 < best) {
                best = d2;
                found = bonds[i];
            }
        }
        return found;
    }

    /**
     * Finds the atom pair whose midpoint is nearest to a screen point.
     * @param pairs the atom pairs
     * @param x screen x
     * @param y screen y
     * @param r the search radius
     * @param c2 the pointer must be nearer to the midpoint than the square
     *        root of this ratio times the distance of the two atoms
     * @param trot the transformation from molecule to screen coordinates
     * @return the pair, or {@code null}
     */
    public static MolAtom[] findNearAtomPair(MolAtom[][] pairs, double x, double y, double r,
                                             double c2, CTransform3D trot) {
        double best = r * r;
        MolAtom[] found = null;
        for (int i = 0; pairs != null && i < pairs.length; i++) {
            DPoint3 p1 = screen(pairs[i][0], trot);
            DPoint3 p2 = screen(pairs[i][1], trot);
            double mx = (p1.x + p2.x) / 2 - x;
            double my = (p1.y + p2.y) / 2 - y;
            double d2 = mx * mx + my * my;
            double l2 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
            if (d2 < best && d2 < c2 * l2) {
                best = d2;
                found = pairs[i];
            }
        }
        return found;
    }

    private static double segmentDistance2(DPoint3 a, DPoint3 b, double x, double y) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double l2 = dx * dx + dy * dy;
        double t = l2 == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / l2;
        t = Math.max(0, Math.min(1, t));
        double px = a.x + t * dx - x;
        double py = a.y + t * dy - y;
        return px * px + py * py;
    }

    /**
     * Tells whether a bond can be attached to an atom: a lone pair takes no bond.
     * @param a the atom
     * @return {@code true} if the atom can take a bond
     */
    public static boolean canBeBound(MolAtom a) {
        return a.getAtno() != LONE_PAIR;
    }

    /**
     * Tells whether an atom on the canvas can be replaced by a dropped atom: an
     * S-group atom or a lone pair cannot.
     * @param a the dropped atom
     * @param patom the atom on the canvas
     * @return {@code true} if it can be replaced
     */
    public static boolean canBeReplacedBy(MolAtom a, MolAtom patom) {
        return patom == null || (!(patom instanceof SgroupAtom) && patom.getAtno() != LONE_PAIR
                && a.getAtno() != LONE_PAIR);
    }

    /**
     * The S-groups (other than multicenter ones) containing an atom, which must
     * be ungrouped before the atom is edited.
     * @param a the atom
     * @param mol the molecule
     * @return the S-groups, or {@code null} if none
     */
    public static Sgroup[] getRemovableSgroups(MolAtom a, Molecule mol) {
        List<Sgroup> result = new ArrayList<Sgroup>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (!(sg instanceof MulticenterSgroup) && sg.hasAtom(a)) {
                result.add(sg);
            }
        }
        return result.isEmpty() ? null : result.toArray(new Sgroup[result.size()]);
    }

    /**
     * Ungroups S-groups.
     * @param mol the molecule
     * @param sgroups the S-groups
     */
    public static void ungroupSgroupOf(Molecule mol, Sgroup[] sgroups) {
        for (int i = 0; i < sgroups.length; i++) {
            mol.ungroupSgroup(sgroups[i]);
        }
    }

    /**
     * Ungroups the S-groups that contain an end of a bond.
     * @param b the bond
     * @param mol the molecule
     */
    public static void ungroupSgroupOf(MolBond b, Molecule mol) {
        Sgroup[] s1 = getRemovableSgroups(b.getAtom1(), mol);
        if (s1 != null) {
            ungroupSgroupOf(mol, s1);
        }
        Sgroup[] s2 = getRemovableSgroups(b.getAtom2(), mol);
        if (s2 != null) {
            ungroupSgroupOf(mol, s2);
        }
    }
}
