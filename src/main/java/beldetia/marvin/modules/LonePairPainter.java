package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Graphics2D;
import java.util.Arrays;

/**
 * Paints the lone pairs of an atom as pairs of dots in the free directions around it.
 * The argument of {@link #modfunc(Object)} is {Graphics2D g, CTransform3D preTransform,
 * CTransform3D transform, MolAtom atom, Double distance, Integer lone pair count,
 * Boolean implicit hydrogens shown, Font small font}.
 */
public class LonePairPainter extends MarvinModule {
    private static final long serialVersionUID = 1L;

    public Object modfunc(Object arg) {
        Object[] args = (Object[]) arg;
        Graphics2D g = (Graphics2D) args[0];
        CTransform3D pre = (CTransform3D) args[1];
        CTransform3D trf = (CTransform3D) args[2];
        MolAtom a = (MolAtom) args[3];
        double r = ((Double) args[4]).doubleValue();
        int lp = ((Integer) args[5]).intValue();
        boolean implh = ((Boolean) args[6]).booleanValue();
        if (lp <= 0) {
            return null;
        }
        DPoint3 p = screen(a.getLocation(), pre, trf);
        // directions taken by the bonds and by the hydrogen label (to the right)
        int m = a.getEdgeCount();
        double[] taken = new double[m + 1];
        int c = 0;
        for (int i = 0; i < m; i++) {
            DPoint3 q = screen(((MolAtom) a.getLigand(i)).getLocation(), pre, trf);
            if (q.x != p.x || q.y != p.y) {
                taken[c++] = Math.atan2(q.y - p.y, q.x - p.x);
            }
        }
        if (implh && a.getImplicitHcount() > 0) {
            taken[c++] = 0;
        }
        double[] dirs = freeDirections(taken, c, lp);
        double dot = Math.max(2, r / 6);
        double sep = r / 4;
        for (int k = 0; k < dirs.length; k++) {
            double cx = p.x + r * Math.cos(dirs[k]);
            double cy = p.y + r * Math.sin(dirs[k]);
            double px = -Math.sin(dirs[k]) * sep, py = Math.cos(dirs[k]) * sep;
            g.fillOval((int) Math.round(cx + px - dot / 2), (int) Math.round(cy + py - dot / 2),
                       (int) Math.round(dot), (int) Math.round(dot));
            g.fillOval((int) Math.round(cx - px - dot / 2), (int) Math.round(cy - py - dot / 2),
                       (int) Math.round(dot), (int) Math.round(dot));
        }
        return null;
    }

    private static DPoint3 screen(DPoint3 p, CTransform3D pre, CTransform3D trf) {
        if (pre != null) {
            pre.transform(p);
        }
        if (trf != null) {
            trf.transform(p);
        }
        return p;
    }

    /**
     * Spreads n directions evenly over the largest free angle between the taken directions.
     */
    static double[] freeDirections(double[] taken, int c, int n) {
        double[] res = new double[n];
        if (c == 0) {
            for (int k = 0; k < n; k++) {
                res[k] = -Math.PI / 2 + 2 * Math.PI * k / n;
            }
            return res;
        }
        Arrays.sort(taken, 0, c);
        double start = taken[c - 1];
        double gap = taken[0] + 2 * Math.PI - taken[c - 1];
        for (int i = 1; i < c; i++) {
            if (taken[i] - taken[i - 1] > gap) {
                gap = taken[i] - taken[i - 1];
                start = taken[i - 1];
            }
        }
        for (int k = 0; k < n; k++) {
            res[k] = start + gap * (k + 1) / (n + 1);
        }
        return res;
    }

    /**
     * True if the charge of the atom is shown with its label (every nonzero charge is).
     */
    public static boolean isChargeVisible(MolAtom a) {
        return a.getCharge() != 0;
    }

    /**
     * Returns the charge as it is written next to an atom: "+", "-", "2+", "3-", or "" for 0.
     */
    public static String getChargeString(int charge) {
        if (charge == 0) {
            return "";
        }
        int abs = Math.abs(charge);
        return (abs > 1 ? String.valueOf(abs) : "") + (charge > 0 ? "+" : "-");
    }
}
