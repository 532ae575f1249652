package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Coordinates of the atoms of a superatom S-group when it is expanded or contracted.
 * Requests: "setMol" (the parent molecule), "setSgroupBonds" (the crossing bonds, MolBond[]),
 * "setSgroupGraph" (the graph of the group atoms), "setOptions" (Integer), then "expand" or
 * "contract" with the S-group.
 * <ul>
 * <li>contract: the superatom goes to the place of the first attachment atom of the group (or
 *     of the center of the group if it is not attached).</li>
 * <li>expand: the group is moved so that its first attachment atom is at the place of the
 *     superatom; in 2D it is also turned away from the rest of the molecule, along the
 *     crossing bond, when it would point more than 30 degrees off that direction.</li>
 * </ul>
 */
public class SuperatomSgroupCoords implements CallbackIface {
    private static final double MAX_TURN = Math.PI / 6;

    private Molecule mol;
    private MolBond[] xbonds;
    private CGraph graph;

    public Object callback(String method, Object arg) {
        if ("setMol".equals(method)) {
            mol = (Molecule) arg;
        } else if ("setSgroupBonds".equals(method)) {
            xbonds = (MolBond[]) arg;
        } else if ("setSgroupGraph".equals(method)) {
            graph = (CGraph) arg;
        } else if ("expand".equals(method)) {
            expand((SuperatomSgroup) arg);
        } else if ("contract".equals(method)) {
            contract((SuperatomSgroup) arg);
        }
        return null;
    }

    /** Returns the group atom of the first crossing bond, or null. */
    private MolAtom attachAtom(int[] outer) {
        if (xbonds != null && graph != null) {
            for (int i = 0; i < xbonds.length; i++) {
                MolAtom a1 = xbonds[i].getAtom1();
                MolAtom a2 = xbonds[i].getAtom2();
                if (graph.contains(a1) && !graph.contains(a2)) {
                    outer[0] = i;
                    return a1;
                }
                if (graph.contains(a2) && !graph.contains(a1)) {
                    outer[0] = i;
                    return a2;
                }
            }
        }
        return null;
    }

    private DPoint3 center() {
        DPoint3 c = new DPoint3();
        int n = graph.getNodeCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = (MolAtom) graph.getNode(i);
            c.x += a.getX() / n;
            c.y += a.getY() / n;
            c.z += a.getZ() / n;
        }
        return c;
    }

    private void contract(SuperatomSgroup sg) {
        if (graph == null || graph.getNodeCount() == 0) {
            return;
        }
        // the crossing bonds are bound to the superatom by now; the attachment atoms are known
        MolAtom[] attach = sg.getAttachAtoms();
        MolAtom a = attach != null && attach.length > 0 ? attach[0] : null;
        sg.getSuperAtom().setLocation(a != null ? a.getLocation() : center());
    }

    private void expand(SuperatomSgroup sg) {
        if (graph == null || graph.getNodeCount() == 0) {
            return;
        }
        DPoint3 s = sg.getSuperAtom().getLocation();
        int[] k = new int[1];
        MolAtom a = attachAtom(k);
        DPoint3 from = a != null ? a.getLocation() : center();
        double dz = s.z - from.z;
        double turn = 0;
        if (a != null && mol != null && mol.getDim() == 2 && graph.getNodeCount() > 1) {
            MolAtom out = xbonds[k[0]].getOtherAtom(a);
            DPoint3 c = center();
            double want = Math.atan2(s.y - out.getY(), s.x - out.getX());
            double have = Math.atan2(c.y - from.y, c.x - from.x);
            double d = want - have;
            while (d > Math.PI) {
                d -= 2 * Math.PI;
            }
            while (d < -Math.PI) {
                d += 2 * Math.PI;
            }
            if (Math.abs(d) > MAX_TURN && !(s.x == out.getX() && s.y == out.getY())) {
                turn = d;
            }
        }
        double cos = Math.cos(turn), sin = Math.sin(turn);
        for (int i = 0; i < graph.getNodeCount(); i++) {
            MolAtom b = (MolAtom) graph.getNode(i);
            double x = b.getX() - from.x, y = b.getY() - from.y;
            b.setXYZ(s.x + cos * x - sin * y, s.y + sin * x + cos * y, b.getZ() + dz);
        }
    }
}
