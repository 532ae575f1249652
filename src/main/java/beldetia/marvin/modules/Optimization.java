package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.SimpleCanceller;

import java.util.BitSet;

/**
 * Gradient minimization of a function given by a FunctionOptimization, the placement of an atom
 * from internal coordinates (RICT) and the sorting helper the modelling classes use to order
 * conformers.
 */
public class Optimization {

    /**
     * A function of many variables. The minimizer writes the point into the variables scratch,
     * calls GetFunction and reads the gradient from the gradients scratch.
     */
    public interface FunctionOptimization {
        /**
         * Evaluates the function at the variables scratch.
         * @param flags bit 0: energy, bit 1: gradient into the gradients scratch,
         *              bit 3: take the variables scratch as the new point
         * @return the function value
         */
        double GetFunction(BitSet flags);

        double[] getVariablesScratch();

        double[] getGradientsScratch();
    }

    /** Items sorted in place by quickSort. */
    public interface Sortable {
        boolean isGreater(int i, int j);

        void swap(int i, int j);
    }

    private final FunctionOptimization funct;
    private final SimpleCanceller canceller;

    public Optimization(FunctionOptimization funct, SimpleCanceller canceller) {
        this.funct = funct;
        this.canceller = canceller;
    }

    public FunctionOptimization getFunct() {
        return funct;
    }

    /**
     * Minimizes the function by conjugate gradients, starting at the variables scratch, which
     * holds the minimum on return.
     * @param flags reserved; conjugate gradients is the only search
     * @param ftol the fractional tolerance of the function value
     * @return the function value at the minimum, or NaN if the run was cancelled
     */
    public double GradOpt(int flags, final double ftol) {
        final double[] var = funct.getVariablesScratch();
        final double[] grad = funct.getGradientsScratch();
        FRPRMinimalization min = new FRPRMinimalization() {
            double f(double[] x) throws Exception {
                if (canceller != null && canceller.isCancelled()) {
                    throw new InterruptedException();
                }
                return eval(x, false);
            }

            double[] df(double[] x, double[] d) {
                eval(x, true);
                for (int i = 0; i < d.length; i++) {
                    d[i] += grad[i];
                }
                return d;
            }

            private double eval(double[] x, boolean gradient) {
                System.arraycopy(x, 0, var, 0, var.length);
                BitSet bs = new BitSet(4);
                bs.set(0);
                bs.set(3);
                if (gradient) {
                    bs.set(1);
                }
                return funct.GetFunction(bs);
            }
        };
        double[] p = var.clone();
        try {
            double e = min.frprmin(p, null, ftol, new int[1], new double[p.length],
                                   System.currentTimeMillis());
            // evaluate once more at the minimum so the function's state belongs to it
            System.arraycopy(p, 0, var, 0, var.length);
            BitSet bs = new BitSet(4);
            bs.set(0);
            bs.set(3);
            return funct.GetFunction(bs);
        } catch (Exception ex) {
            return Double.NaN;
        }
    }

    /**
     * An atom placement problem: cartesian coordinates of some atoms and the values wanted for
     * internal coordinates between them. A descriptor is {kind, atoms...}: kind 3 a bond length
     * {3, a, b}, 4 a bond angle {4, a, b, c} (b in the middle, radians), 8 a torsion
     * {8, a, b, c, d} (radians), 16 + k the k-th cartesian coordinate of an atom {16 + k, a}.
     */
    public interface RICT {
        int getAtomCount();

        /** x, y, z of atom 0, then of atom 1, ...; changed in place by the step. */
        double[] getCartesianCoordinates();

        int getDimensionCount();

        int getInternalCoordinateCount();

        int[][] getInternalCoordinateDescriptors();

        double[] getInternalCoordinateValues();

        /** The weight of each dimension in lengths and angles. */
        double[] getMetric();

        /** Called after each step, so a debug view can show the structure. */
        void requestStructureWindow();
    }

    /**
     * Moves atom 0 of a RICT problem to where its internal coordinates best fit the wanted values
     * (damped Gauss-Newton least squares); the other atoms stay.
     */
    public static class RICTStep {
        public static debugPrintout debug = null;

        /** The number of steps the last doSingleAtomStep made. */
        public int laststeps;

        private static final int MAXSTEP = 200;
        private static final double H = 1.0e-6;
        private static final double STEPLIMIT = 1.0e-9;

        /**
         * @return 0 if the placement converged, 1 if not (the coordinates are then restored)
         */
        public int doSingleAtomStep(RICT r) {
            int dim = r.getDimensionCount();
            double[] x = r.getCartesianCoordinates();
            double[] orig = new double[dim];
            System.arraycopy(x, 0, orig, 0, dim);
            int n = r.getInternalCoordinateCount();
            double[] res = new double[n];
            double[] res2 = new double[n];
            double[][] jac = new double[n][dim];
            double lambda = 1.0e-3;
            double sum = residuals(r, res);
            laststeps = 0;
            for (int step = 0; step < MAXSTEP; step++) {
                // numeric Jacobian of the residuals by the coordinates of atom 0
                for (int k = 0; k < dim; k++) {
                    double xk = x[k];
                    x[k] = xk + H;
                    residuals(r, res2);
                    x[k] = xk;
                    for (int i = 0; i < n; i++) {
                        jac[i][k] = (res2[i] - res[i]) / H;
                    }
                }
                double[][] a = new double[dim][dim];
                double[] b = new double[dim];
                for (int i = 0; i < n; i++) {
                    for (int k = 0; k < dim; k++) {
                        b[k] -= jac[i][k] * res[i];
                        for (int l = 0; l < dim; l++) {
                            a[k][l] += jac[i][k] * jac[i][l];
                        }
                    }
                }
                double[] d = null;
                double newsum = sum;
                double[] keep = new double[dim];
                System.arraycopy(x, 0, keep, 0, dim);
                while (lambda < 1.0e10) {
                    d = solve(a, b, lambda);
                    if (d != null) {
                        for (int k = 0; k < dim; k++) {
                            x[k] = keep[k] + d[k];
                        }
                        newsum = residuals(r, res2);
                        if (newsum <= sum) {
                            break;
                        }
                    }
                    lambda *= 10;
                }
                if (d == null || newsum > sum || Double.isNaN(newsum)) {
                    System.arraycopy(keep, 0, x, 0, dim);
                    break; // no descent any more: at the minimum
                }
                System.arraycopy(res2, 0, res, 0, n);
                sum = newsum;
                laststeps++;
                lambda = Math.max(lambda / 10, 1.0e-12);
                r.requestStructureWindow();
                double dd = 0;
                for (int k = 0; k < dim; k++) {
                    dd += d[k] * d[k];
                }
                if (debug != null && debug.getWillPrint()) {
                    debug.println("RICT step " + step + ": residual " + sum);
                }
                if (dd < STEPLIMIT * STEPLIMIT) {
                    break;
                }
            }
            for (int k = 0; k < dim; k++) {
                if (Double.isNaN(x[k]) || Double.isInfinite(x[k])) {
                    System.arraycopy(orig, 0, x, 0, dim);
                    return 1;
                }
            }
            return 0;
        }

        public void printout(RICT r, int[] carev, debugPrintout d) {
            int dim = r.getDimensionCount();
            double[] x = r.getCartesianCoordinates();
            d.println("Atoms: " + r.getAtomCount());
            for (int i = 0; i < r.getAtomCount(); i++) {
                StringBuffer sb = new StringBuffer(i + " (atom " + carev[i] + "):");
                for (int k = 0; k < dim; k++) {
                    sb.append(' ').append(x[i * dim + k]);
                }
                d.println(sb.toString());
            }
            int[][] icd = r.getInternalCoordinateDescriptors();
            double[] icv = r.getInternalCoordinateValues();
            d.println("Internal coordinates: " + r.getInternalCoordinateCount());
            for (int i = 0; i < r.getInternalCoordinateCount(); i++) {
                StringBuffer sb = new StringBuffer("kind " + icd[i][0] + ", atoms");
                for (int j = 1; j < icd[i].length; j++) {
                    sb.append(' ').append(icd[i][j]);
                }
                d.println(sb.append(": ").append(icv[i]).toString());
            }
        }

        /** Fills the residuals (actual - wanted) and returns their sum of squares. */
        private static double residuals(RICT r, double[] res) {
            int dim = r.getDimensionCount();
            double[] x = r.getCartesianCoordinates();
            double[] m = r.getMetric();
            int[][] icd = r.getInternalCoordinateDescriptors();
            double[] icv = r.getInternalCoordinateValues();
            double sum = 0;
            for (int i = 0; i < res.length; i++) {
                int[] c = icd[i];
                double v;
                if (c[0] >= 16) {
                    v = x[c[1] * dim + c[0] - 16] - icv[i];
                } else {
                    switch (c[0] & 0xf) {
                        case 3:
                            v = Math.sqrt(dot(diff(x, c[1], c[2], dim), diff(x, c[1], c[2], dim), m)) - icv[i];
                            break;
                        case 4: {
                            double[] u = diff(x, c[1], c[2], dim);
                            double[] w = diff(x, c[3], c[2], dim);
                            double cos = dot(u, w, m) / Math.sqrt(dot(u, u, m) * dot(w, w, m));
                            v = Math.acos(Math.max(-1.0, Math.min(1.0, cos))) - icv[i];
                            break;
                        }
                        case 8:
                            v = torsion(x, c, dim) - icv[i];
                            v -= 2 * Math.PI * Math.rint(v / (2 * Math.PI));
                            break;
                        default:
                            v = 0;
                    }
                }
                res[i] = v;
                sum += v * v;
            }
            return sum;
        }

        /** Coordinates of atom a minus those of atom b. */
        private static double[] diff(double[] x, int a, int b, int dim) {
            double[] d = new double[dim];
            for (int k = 0; k < dim; k++) {
                d[k] = x[a * dim + k] - x[b * dim + k];
            }
            return d;
        }

        private static double dot(double[] u, double[] w, double[] m) {
            double s = 0;
            for (int k = 0; k < u.length; k++) {
                s += (m != null && k < m.length ? m[k] : 1.0) * u[k] * w[k];
            }
            return s;
        }

        /** The torsion a-b-c-d in radians, from the first three dimensions. */
        private static double torsion(double[] x, int[] c, int dim) {
            double[] b1 = diff(x, c[2], c[1], dim);
            double[] b2 = diff(x, c[3], c[2], dim);
            double[] b3 = diff(x, c[4], c[3], dim);
            double[] n1 = cross(b1, b2);
            double[] n2 = cross(b2, b3);
            double lb2 = Math.sqrt(b2[0] * b2[0] + b2[1] * b2[1] + b2[2] * b2[2]);
            double[] m1 = cross(n1, b2);
            double y = (m1[0] * n2[0] + m1[1] * n2[1] + m1[2] * n2[2]) / lb2;
            double xx = n1[0] * n2[0] + n1[1] * n2[1] + n1[2] * n2[2];
            return Math.atan2(-y, xx);
        }

        private static double[] cross(double[] u, double[] w) {
            return new double[] {u[1] * w[2] - u[2] * w[1], u[2] * w[0] - u[0] * w[2],
                                 u[0] * w[1] - u[1] * w[0]};
        }

        /** Solves (a + lambda diag(a)) d = b by Gaussian elimination; null if singular. */
        private static double[] solve(double[][] a0, double[] b0, double lambda) {
            int n = b0.length;
            double[][] a = new double[n][n + 1];
            for (int i = 0; i < n; i++) {
                System.arraycopy(a0[i], 0, a[i], 0, n);
                a[i][i] += lambda * Math.max(a0[i][i], 1.0e-12);
                a[i][n] = b0[i];
            }
            for (int col = 0; col < n; col++) {
                int p = col;
                for (int i = col + 1; i < n; i++) {
                    if (Math.abs(a[i][col]) > Math.abs(a[p][col])) {
                        p = i;
                    }
                }
                if (Math.abs(a[p][col]) < 1.0e-300) {
                    return null;
                }
                double[] t = a[p];
                a[p] = a[col];
                a[col] = t;
                for (int i = col + 1; i < n; i++) {
                    double f = a[i][col] / a[col][col];
                    for (int j = col; j <= n; j++) {
                        a[i][j] -= f * a[col][j];
                    }
                }
            }
            double[] d = new double[n];
            for (int i = n - 1; i >= 0; i--) {
                double s = a[i][n];
                for (int j = i + 1; j < n; j++) {
                    s -= a[i][j] * d[j];
                }
                d[i] = s / a[i][i];
            }
            return d;
        }
    }

    /**
     * Sorts the items lo..hi (inclusive) in ascending order.
     */
    public static void quickSort(int lo, int hi, Sortable s) {
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            s.swap(mid, hi); // the pivot goes to hi and stays there while partitioning
            int store = lo;
            for (int i = lo; i < hi; i++) {
                if (s.isGreater(hi, i)) {
                    if (i != store) {
                        s.swap(i, store);
                    }
                    store++;
                }
            }
            if (store != hi) {
                s.swap(store, hi);
            }
            // recurse into the smaller part, loop on the larger
            if (store - lo < hi - store) {
                quickSort(lo, store - 1, s);
                lo = store + 1;
            } else {
                quickSort(store + 1, hi, s);
                hi = store - 1;
            }
        }
    }
}
