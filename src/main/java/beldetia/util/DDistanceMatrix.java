package beldetia.util;

/**
 * A symmetric matrix of distances between n points.
 */
public class DDistanceMatrix {

    private final double[][] d;

    public DDistanceMatrix(int n) {
        d = new double[n][n];
    }

    /**
     * Returns the number of points.
     */
    public int length() {
        return d.length;
    }

    /**
     * Sets the distance of points i and j (and of j and i).
     */
    public void setDistance(int i, int j, double dist) {
        d[i][j] = dist;
        d[j][i] = dist;
    }

    public double getDistance(int i, int j) {
        return d[i][j];
    }

    /**
     * Returns the largest distance, 0 for less than two points.
     */
    public double getMaxDistance() {
        double max = 0;
        for (int i = 0; i < d.length; i++) {
            for (int j = i + 1; j < d.length; j++) {
                if (d[i][j] > max) {
                    max = d[i][j];
                }
            }
        }
        return max;
    }
}
