package beldetia.calculations;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Intramolecular hydrogen bonds of a 3D structure. A donor is an N or O atom with a hydrogen,
 * an acceptor an N or O atom; donor and acceptor must be at least three bonds apart. With an
 * explicit hydrogen the bond needs H...A at most 2.5 A and a D-H...A angle of at least 120
 * degrees; with implicit hydrogens only, D...A at most 3.2 A. The structure examined is
 * conformer 0; a structure without 3D coordinates has no conformer.
 */
public class HBondViewer {

    private static final double MAX_HA = 2.5;
    private static final double MAX_DA = 3.2;
    private static final double MIN_ANGLE = 120;

    private Molecule mol = null;

    private ArrayList<int[]> couples = null;

    /**
     * Conformers are not generated here; only the given structure is examined, so callers pass
     * false.
     */
    public void setTakeConformers(boolean take) {
        if (take) {
            throw new UnsupportedOperationException("Conformer generation is not available here.");
        }
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
        couples = null;
    }

    /** Finds the donor-acceptor couples of the structure. */
    public void calcDACouples() {
        couples = null;
        if (mol == null || mol.getDim() != 3) {
            return;
        }
        couples = new ArrayList<int[]>();
        int n = mol.getAtomCount();
        for (int d = 0; d < n; d++) {
            MolAtom donor = mol.getAtom(d);
            if (!isNO(donor) || hydrogenCount(donor) == 0) {
                continue;
            }
            for (int a = 0; a < n; a++) {
                MolAtom acc = mol.getAtom(a);
                if (a == d || !isNO(acc) || isWithinTwoBonds(donor, acc)) {
                    continue;
                }
                if (isHBond(donor, acc)) {
                    couples.add(new int[] {d, a});
                }
            }
        }
    }

    public int getConformerCount() {
        return couples == null ? 0 : 1;
    }

    public int getHBondCountOfConformer(int conformer) {
        return couples.size();
    }

    /** {donor index, acceptor index} of the given bond. */
    public int[] getADCoupleOfConformer(int conformer, int bond) {
        return couples.get(bond);
    }

    private boolean isHBond(MolAtom donor, MolAtom acc) {
        DPoint3 pd = donor.getLocation();
        DPoint3 pa = acc.getLocation();
        boolean explicitH = false;
        for (int i = 0; i < donor.getBondCount(); i++) {
            MolAtom h = donor.getBond(i).getOtherAtom(donor);
            if (h.getAtno() != 1) {
                continue;
            }
            explicitH = true;
            DPoint3 ph = h.getLocation();
            if (ph.distance(pa) <= MAX_HA && angle(pd, ph, pa) >= MIN_ANGLE) {
                return true;
            }
        }
        return !explicitH && pd.distance(pa) <= MAX_DA;
    }

    /** The angle a-b-c at b in degrees. */
    private static double angle(DPoint3 a, DPoint3 b, DPoint3 c) {
        double x1 = a.x - b.x, y1 = a.y - b.y, z1 = a.z - b.z;
        double x2 = c.x - b.x, y2 = c.y - b.y, z2 = c.z - b.z;
        double cos = (x1 * x2 + y1 * y2 + z1 * z2)
                / Math.sqrt((x1 * x1 + y1 * y1 + z1 * z1) * (x2 * x2 + y2 * y2 + z2 * z2));
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }

    private static boolean isNO(MolAtom a) {
        return a.getAtno() == 7 || a.getAtno() == 8;
    }

    private static int hydrogenCount(MolAtom a) {
        int h = a.getImplicitHcount();
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getOtherAtom(a).getAtno() == 1) {
                h++;
            }
        }
        return h;
    }

    /** True if b is a or a neighbour of a or a neighbour of a neighbour. */
    private static boolean isWithinTwoBonds(MolAtom a, MolAtom b) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom n = a.getBond(i).getOtherAtom(a);
            if (n == b) {
                return true;
            }
            for (int j = 0; j < n.getBondCount(); j++) {
                if (n.getBond(j).getOtherAtom(n) == b) {
                    return true;
                }
            }
        }
        return false;
    }
}
