package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.util.Arrays;

/**
 * Places new ligands around an atom: in 2D into the largest free angle between the existing
 * ligands, in 3D in the linear, trigonal or tetrahedral directions left free by them.
 * Request "branch3d" with {MolAtom atom, Double bond length, Integer count} returns the
 * positions as DPoint3[].
 */
public class AtomBranchCoords implements CallbackIface {

    /** Tetrahedral angle. */
    private static final double TETRA = Math.acos(-1.0 / 3.0);

    public Object callback(String method, Object arg) {
        if ("branch3d".equals(method)) {
            Object[] args = (Object[]) arg;
            return branchCoords3d((MolAtom) args[0], ((Integer) args[2]).intValue(),
                                  ((Double) args[1]).doubleValue());
        }
        return null;
    }

    /**
     * Returns {phi0, dphi}: the k-th of n new ligands (k = 1 ... n) goes to angle phi0 + k*dphi,
     * evenly into the largest free angle between the existing ligands in the xy plane.
     */
    public static double[] branchAngles2d(MolAtom a, int n) {
        int m = a.getEdgeCount();
        double[] phi = new double[m];
        int c = 0;
        for (int i = 0; i < m; i++) {
            MolAtom b = (MolAtom) a.getLigand(i);
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
            if (dx != 0 || dy != 0) {
                phi[c++] = Math.atan2(dy, dx);
            }
        }
        if (c == 0) {
            double d = 2 * Math.PI / Math.max(n, 1);
            return new double[] {-d, d};
        }
        Arrays.sort(phi, 0, c);
        double start = phi[c - 1];
        double gap = phi[0] + 2 * Math.PI - phi[c - 1];
        for (int i = 1; i < c; i++) {
            if (phi[i] - phi[i - 1] > gap) {
                gap = phi[i] - phi[i - 1];
                start = phi[i - 1];
            }
        }
        return new double[] {start, gap / (n + 1)};
    }

    /**
     * Returns n positions at distance len from the atom for new ligands, completing the
     * existing ligands to a linear (2 in all), trigonal (3) or tetrahedral (4) arrangement.
     */
    public static DPoint3[] branchCoords3d(MolAtom a, int n, double len) {
        int m = a.getEdgeCount();
        double[][] u = new double[m + n][];
        int c = 0;
        for (int i = 0; i < m; i++) {
            MolAtom b = (MolAtom) a.getLigand(i);
            double[] v = {b.getX() - a.getX(), b.getY() - a.getY(), b.getZ() - a.getZ()};
            if (normalize(v)) {
                u[c++] = v;
            }
        }
        int total = c + n;
        double[][] dirs = new double[n][];
        if (c == 0) {
            double[][] t = total <= 2 ? new double[][] {{1, 0, 0}, {-1, 0, 0}}
                : total == 3 ? new double[][] {{1, 0, 0}, {-0.5, Math.sqrt(3) / 2, 0}, {-0.5, -Math.sqrt(3) / 2, 0}}
                : tetrahedron();
            for (int k = 0; k < n; k++) {
                dirs[k] = k < t.length ? t[k] : null;
            }
        } else if (c == 1) {
            double[] d = u[0];
            double[] p = perpendicular(d);
            double[] q = cross(d, p);
            if (total == 2) {
                dirs[0] = new double[] {-d[0], -d[1], -d[2]};
            } else {
                double theta = total == 3 ? 2 * Math.PI / 3 : TETRA;
                for (int k = 0; k < n && k < 3; k++) {
                    // the two trigonal positions are in one plane, the tetrahedral ones 120 degrees apart
                    double w = total == 3 ? Math.PI * k : 2 * Math.PI * k / 3;
                    dirs[k] = add(scale(d, Math.cos(theta)),
                                  add(scale(p, Math.sin(theta) * Math.cos(w)), scale(q, Math.sin(theta) * Math.sin(w))));
                }
            }
        } else if (c == 2 && total == 4) {
            double[] d = add(u[0], u[1]);
            d = scale(d, -1);
            if (!normalize(d)) {
                d = perpendicular(u[0]);
            }
            double[] p = cross(u[0], u[1]);
            if (!normalize(p)) {
                p = cross(d, perpendicular(d));
                normalize(p);
            }
            double half = TETRA / 2;
            dirs[0] = add(scale(d, Math.cos(half)), scale(p, Math.sin(half)));
            if (n > 1) {
                dirs[1] = add(scale(d, Math.cos(half)), scale(p, -Math.sin(half)));
            }
        }
        // the rest: opposite to the sum of the directions taken so far
        DPoint3[] res = new DPoint3[n];
        for (int k = 0; k < n; k++) {
            double[] d = dirs[k];
            if (d == null || !normalize(d)) {
                d = new double[3];
                for (int i = 0; i < c; i++) {
                    d = add(d, u[i]);
                }
                d = scale(d, -1);
                if (!normalize(d)) {
                    d = c > 0 ? perpendicular(u[c - 1]) : new double[] {1, 0, 0};
                }
            }
            u[c++] = d;
            res[k] = new DPoint3(a.getX() + len * d[0], a.getY() + len * d[1], a.getZ() + len * d[2]);
        }
        return res;
    }

    private static double[][] tetrahedron() {
        double s = 1 / Math.sqrt(3);
        return new double[][] {{s, s, s}, {s, -s, -s}, {-s, s, -s}, {-s, -s, s}};
    }

    private static boolean normalize(double[] v) {
        double r = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (r < 1e-9) {
            return false;
        }
        v[0] /= r;
        v[1] /= r;
        v[2] /= r;
        return true;
    }

    private static double[] perpendicular(double[] d) {
        double[] e = Math.abs(d[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        double[] p = cross(d, e);
        normalize(p);
        return p;
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] add(double[] a, double[] b) {
        return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] scale(double[] a, double f) {
        return new double[] {a[0] * f, a[1] * f, a[2] * f};
    }
}
