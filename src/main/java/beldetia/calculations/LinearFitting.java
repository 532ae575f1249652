package beldetia.calculations;

/**
 * Multiple linear least-squares fit without intercept: y = sum_j p_j * x_j. Rows are filled with
 * setYValue and setMultyXValue, then runMultyRegression solves the normal equations. The
 * covariance of the parameters is s^2 * (X'X)^-1, with s^2 the residual variance.
 */
public class LinearFitting {

    private int rows;
    private int cols;
    private double[] y;
    private double[][] x;
    private double[] p;
    private double[][] cov;

    public void setMultyXYSize(int rowCount, int paramCount) {
        rows = rowCount;
        cols = paramCount;
        y = new double[rows];
        x = new double[rows][cols];
    }

    public void setYValue(int row, double value) {
        y[row] = value;
    }

    public void setMultyXValue(int row, int[] values) {
        for (int j = 0; j < cols; j++) {
            x[row][j] = values[j];
        }
    }

    public void runMultyRegression() {
        double[][] a = new double[cols][cols];
        double[] b = new double[cols];
        for (int k = 0; k < rows; k++) {
            for (int i = 0; i < cols; i++) {
                b[i] += x[k][i] * y[k];
                for (int j = 0; j < cols; j++) {
                    a[i][j] += x[k][i] * x[k][j];
                }
            }
        }
        double[][] inv = invert(a);
        p = new double[cols];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < cols; j++) {
                p[i] += inv[i][j] * b[j];
            }
        }
        double ss = 0;
        for (int k = 0; k < rows; k++) {
            double r = y[k];
            for (int j = 0; j < cols; j++) {
                r -= p[j] * x[k][j];
            }
            ss += r * r;
        }
        double s2 = rows > cols ? ss / (rows - cols) : 0;
        cov = new double[cols][cols];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < cols; j++) {
                cov[i][j] = s2 * inv[i][j];
            }
        }
    }

    public double[] getFittedParameters() {
        return p;
    }

    public double getCovij(int i, int j) {
        return cov[i][j];
    }

    /**
     * Gauss-Jordan inversion with partial pivoting; a singular column gets a zero row, so its
     * parameter is 0. A row swapped away is no longer at the index of its column, so the columns
     * of the unused rows are zero already and are not cleared by the column index.
     */
    private static double[][] invert(double[][] m) {
        int n = m.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
        }
        boolean[] singular = new boolean[n];
        for (int c = 0; c < n; c++) {
            int piv = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) {
                    piv = r;
                }
            }
            if (Math.abs(a[piv][c]) < 1e-12) {
                singular[c] = true;
                continue;
            }
            double[] t = a[c]; a[c] = a[piv]; a[piv] = t;
            double d = a[c][c];
            for (int j = 0; j < 2 * n; j++) {
                a[c][j] /= d;
            }
            for (int r = 0; r < n; r++) {
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int j = 0; j < 2 * n; j++) {
                        a[r][j] -= f * a[c][j];
                    }
                }
            }
        }
        double[][] inv = new double[n][n];
        for (int i = 0; i < n; i++) {
            if (!singular[i]) {
                System.arraycopy(a[i], n, inv[i], 0, n);
            }
        }
        return inv;
    }
}
