package beldetia.marvin.modules;

/**
 * Conjugate gradient minimization of a function of many variables (Fletcher-Reeves-Polak-Ribiere,
 * with Brent line minimization along each direction). Subclasses give the function and its
 * gradient.
 */
abstract class FRPRMinimalization {
    /** A small number: guards the divisions and the convergence tests. */
    static final double EPS = 1.0e-10;

    private static final int ITMAX = 200;
    private static final long TIME_LIMIT = 20000;
    private static final double GOLD = 1.618034;
    private static final double GLIMIT = 100.0;
    private static final double TINY = 1.0e-20;
    private static final double CGOLD = 0.3819660;
    private static final double ZEPS = 1.0e-10;
    private static final double LINE_TOL = 2.0e-4;
    private static final int LINE_ITMAX = 100;

    /** The function value at x. */
    abstract double f(double[] x) throws Exception;

    /**
     * Adds the gradient at x to d (d is zeroed by the caller) and returns d. f is evaluated at
     * the same x first.
     */
    abstract double[] df(double[] x, double[] d);

    // line minimization state
    private double[] lineP;
    private double[] lineXi;
    private double[] lineX;

    /**
     * Minimizes the function starting from p; p gets the minimum.
     * @param p the starting point, on return the minimum
     * @param xi the initial direction set (not used: the directions are taken from the gradient)
     * @param ftol the fractional tolerance of the function value
     * @param iter iter[0] gets the number of iterations
     * @param d gradient work array of p's length
     * @param start the start time; the search stops after a time limit counted from it
     * @return the minimum value
     */
    double frprmin(double[] p, double[][] xi, double ftol, int[] iter, double[] d, long start)
            throws Exception {
        int n = p.length;
        double[] g = new double[n];
        double[] h = new double[n];
        double[] dir = new double[n];
        lineP = p;
        lineXi = dir;
        lineX = new double[n];
        double fp = f(p);
        gradient(p, d);
        for (int j = 0; j < n; j++) {
            g[j] = -d[j];
            dir[j] = h[j] = g[j];
        }
        for (int its = 1; its <= ITMAX; its++) {
            iter[0] = its;
            double fret = lineMinimize();
            if (2.0 * Math.abs(fret - fp) <= ftol * (Math.abs(fret) + Math.abs(fp) + EPS)) {
                return fret;
            }
            if (System.currentTimeMillis() - start > TIME_LIMIT) {
                return fret;
            }
            fp = f(p);
            gradient(p, d);
            double gg = 0.0, dgg = 0.0;
            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
                dgg += (d[j] + g[j]) * d[j]; // Polak-Ribiere
            }
            if (gg == 0.0) {
                return fp;
            }
            double gam = dgg / gg;
            for (int j = 0; j < n; j++) {
                g[j] = -d[j];
                dir[j] = h[j] = g[j] + gam * h[j];
            }
        }
        return fp;
    }

    private void gradient(double[] x, double[] d) {
        java.util.Arrays.fill(d, 0.0);
        df(x, d);
    }

    /** The function along the line p + t * xi. */
    private double f1(double t) throws Exception {
        double[] x = lineX;
        for (int j = 0; j < x.length; j++) {
            x[j] = lineP[j] + t * lineXi[j];
        }
        return f(x);
    }

    /**
     * Minimizes along the current direction, moves p to the minimum and sets the direction to
     * the step taken.
     */
    private double lineMinimize() throws Exception {
        // bracket the minimum
        double ax = 0.0, bx = 1.0;
        double fa = f1(ax), fb = f1(bx);
        if (fb > fa) {
            double t = ax; ax = bx; bx = t;
            t = fa; fa = fb; fb = t;
        }
        double cx = bx + GOLD * (bx - ax);
        double fc = f1(cx);
        int guard = 0;
        while (fb > fc && guard++ < 1000) {
            double r = (bx - ax) * (fb - fc);
            double q = (bx - cx) * (fb - fa);
            double u = bx - ((bx - cx) * q - (bx - ax) * r)
                       / (2.0 * sign(Math.max(Math.abs(q - r), TINY), q - r));
            double ulim = bx + GLIMIT * (cx - bx);
            double fu;
            if ((bx - u) * (u - cx) > 0.0) {
                fu = f1(u);
                if (fu < fc) {
                    ax = bx; bx = u; fa = fb; fb = fu;
                    break;
                } else if (fu > fb) {
                    cx = u; fc = fu;
                    break;
                }
                u = cx + GOLD * (cx - bx);
                fu = f1(u);
            } else if ((cx - u) * (u - ulim) > 0.0) {
                fu = f1(u);
                if (fu < fc) {
                    bx = cx; cx = u; u = cx + GOLD * (cx - bx);
                    fb = fc; fc = fu; fu = f1(u);
                }
            } else if ((u - ulim) * (ulim - cx) >= 0.0) {
                u = ulim;
                fu = f1(u);
            } else {
                u = cx + GOLD * (cx - bx);
                fu = f1(u);
            }
            ax = bx; bx = cx; cx = u;
            fa = fb; fb = fc; fc = fu;
        }
        // Brent's method
        double a = Math.min(ax, cx), b = Math.max(ax, cx);
        double x = bx, w = bx, v = bx;
        double fx = f1(x), fw = fx, fv = fx;
        double dd = 0.0, e = 0.0;
        for (int it = 0; it < LINE_ITMAX; it++) {
            double xm = 0.5 * (a + b);
            double tol1 = LINE_TOL * Math.abs(x) + ZEPS;
            double tol2 = 2.0 * tol1;
            if (Math.abs(x - xm) <= (tol2 - 0.5 * (b - a))) {
                break;
            }
            if (Math.abs(e) > tol1) {
                double r = (x - w) * (fx - fv);
                double q = (x - v) * (fx - fw);
                double pp = (x - v) * q - (x - w) * r;
                q = 2.0 * (q - r);
                if (q > 0.0) {
                    pp = -pp;
                }
                q = Math.abs(q);
                double etemp = e;
                e = dd;
                if (Math.abs(pp) >= Math.abs(0.5 * q * etemp) || pp <= q * (a - x) || pp >= q * (b - x)) {
                    e = x >= xm ? a - x : b - x;
                    dd = CGOLD * e;
                } else {
                    dd = pp / q;
                    double u = x + dd;
                    if (u - a < tol2 || b - u < tol2) {
                        dd = sign(tol1, xm - x);
                    }
                }
            } else {
                e = x >= xm ? a - x : b - x;
                dd = CGOLD * e;
            }
            double u = Math.abs(dd) >= tol1 ? x + dd : x + sign(tol1, dd);
            double fu = f1(u);
            if (fu <= fx) {
                if (u >= x) {
                    a = x;
                } else {
                    b = x;
                }
                v = w; w = x; x = u;
                fv = fw; fw = fx; fx = fu;
            } else {
                if (u < x) {
                    a = u;
                } else {
                    b = u;
                }
                if (fu <= fw || w == x) {
                    v = w; w = u;
                    fv = fw; fw = fu;
                } else if (fu <= fv || v == x || v == w) {
                    v = u;
                    fv = fu;
                }
            }
        }
        for (int j = 0; j < lineP.length; j++) {
            lineXi[j] *= x;
            lineP[j] += lineXi[j];
        }
        return fx;
    }

    private static double sign(double a, double b) {
        return b >= 0.0 ? Math.abs(a) : -Math.abs(a);
    }
}
