package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.struc.SelectionMolecule;

/**
 * Immediate 3D coordinates of a single fragment: the atoms are embedded from a distance matrix
 * (bond lengths of the Dreiding force field along the shortest bond paths) into three dimensions
 * by the eigenvectors of the metric matrix, then optionally relaxed on the Dreiding energy.
 */
public class MinkowskiBuilder {

    private final debugPrintout debug;
    private final SelectionMolecule mol;
    private final int maxSteps;
    private final boolean optimize;

    /**
     * @param maxSteps the largest number of relaxation steps
     * @param optimize relax the embedded coordinates on the Dreiding energy
     */
    public MinkowskiBuilder(debugPrintout debug, SelectionMolecule mol, int maxSteps, boolean optimize) {
        this.debug = debug;
        this.mol = mol;
        this.maxSteps = maxSteps;
        this.optimize = optimize;
    }

    /**
     * @param start starting coordinates, null to embed them
     * @param m the fragment; null for the one given to the constructor
     * @param settings its canceller stops the relaxation; may be null
     * @return coordinates, x y z per atom
     */
    public double[][] startClean(double[][] start, SelectionMolecule m, CleanSettings settings) {
        if (m == null) {
            m = mol;
        }
        int n = m.getAtomCount();
        Dreiding ff = new Dreiding(m, false);
        double[][] c = start != null ? start : embed(m, ff, n);
        if (optimize && n > 1) {
            relax(ff, c, settings);
        }
        if (debug != null) {
            debug.println("Minkowski coordinates of " + n + " atoms");
        }
        return c;
    }

    private static double[][] embed(SelectionMolecule m, Dreiding ff, int n) {
        int[][] ctab = m.getCtab();
        double[][] d = new double[n][n];
        for (int i = 0; i < n; i++) {
            // shortest bond paths, lengths summed and shortened by the bends (0.82 per extra bond)
            int[] hops = new int[n];
            double[] len = new double[n];
            java.util.Arrays.fill(hops, -1);
            int[] queue = new int[n];
            int qh = 0, qt = 0;
            queue[qt++] = i;
            hops[i] = 0;
            while (qh < qt) {
                int a = queue[qh++];
                for (int k = 0; k < ctab[a].length; k++) {
                    int b = ctab[a][k];
                    if (hops[b] < 0) {
                        hops[b] = hops[a] + 1;
                        len[b] = len[a] + ff.getEqulibriumBondLength(a, b);
                        queue[qt++] = b;
                    }
                }
            }
            for (int j = 0; j < n; j++) {
                d[i][j] = hops[j] < 0 ? 10.0 : (hops[j] <= 1 ? len[j] : len[j] * Math.pow(0.82, hops[j] - 1));
            }
        }
        // metric matrix: G = -1/2 J D^2 J
        double[][] g = new double[n][n];
        double[] row = new double[n];
        double all = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                double s = 0.5 * (d[i][j] * d[i][j] + d[j][i] * d[j][i]) / 2;
                g[i][j] = s;
                row[i] += s / n;
                all += s / n / n;
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                g[i][j] = -(g[i][j] - row[i] - row[j] + all);
            }
        }
        // the three largest eigenvectors by power iteration with deflation
        double[][] c = new double[n][3];
        java.util.Random r = new java.util.Random(n);
        for (int e = 0; e < 3; e++) {
            double[] v = new double[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.nextDouble() - 0.5;
            }
            double lambda = 0;
            for (int it = 0; it < 200; it++) {
                double[] w = new double[n];
                for (int i = 0; i < n; i++) {
                    for (int j = 0; j < n; j++) {
                        w[i] += g[i][j] * v[j];
                    }
                }
                double norm = 0;
                for (int i = 0; i < n; i++) {
                    norm += w[i] * w[i];
                }
                norm = Math.sqrt(norm);
                if (norm < 1e-12) {
                    break;
                }
                lambda = 0;
                for (int i = 0; i < n; i++) {
                    lambda += v[i] * w[i];
                    v[i] = w[i] / norm;
                }
            }
            double s = lambda > 0 ? Math.sqrt(lambda) : 0;
            for (int i = 0; i < n; i++) {
                // a small noise keeps planar embeddings from staying exactly planar
                c[i][e] = v[i] * s + 0.01 * (r.nextDouble() - 0.5);
                for (int j = 0; j < n; j++) {
                    g[i][j] -= lambda * v[i] * v[j];
                }
            }
        }
        return c;
    }

    /** Steepest descent with step halving and growing on the Dreiding energy. */
    private void relax(Dreiding ff, double[][] c, CleanSettings settings) {
        int n = c.length;
        double[] x = new double[3 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(c[i], 0, x, 3 * i, 3);
        }
        ff.setVariables(x.clone());
        double e = ff.getEnergy();
        double step = 0.01;
        for (int it = 0; it < maxSteps && step > 1e-7; it++) {
            if (settings != null && settings.getCanceller() != null && settings.getCanceller().isCancelled()) {
                break;
            }
            double[] grad = ff.getForceFieldGradient().clone();
            double gmax = 0;
            for (int i = 0; i < grad.length; i++) {
                gmax = Math.max(gmax, Math.abs(grad[i]));
            }
            if (gmax < 1e-4) {
                break;
            }
            double[] y = new double[x.length];
            for (int i = 0; i < x.length; i++) {
                y[i] = x[i] - step * grad[i] / gmax;
            }
            ff.setVariables(y.clone());
            double ey = ff.getEnergy();
            if (ey < e) {
                x = y;
                e = ey;
                step *= 1.2;
            } else {
                ff.setVariables(x.clone());
                step *= 0.5;
            }
        }
        for (int i = 0; i < n; i++) {
            System.arraycopy(x, 3 * i, c[i], 0, 3);
        }
    }
}
