package beldetia.marvin.util;

/**
 * 3D vector and 4x4 matrix calculations on pooled objects. A vector or a
 * matrix is created by newVector or newMatrix, which return an int handle,
 * and must be released by deleteVector or deleteMatrix. Methods which return
 * an int create a new vector (or matrix) that the caller must delete; the
 * others work in place on their first argument.
 * <p>Matrices are stored as float[16] in OpenGL (column-major) order, so
 * that they can be passed to and taken from OpenGL directly.
 * <p>The static methods taking double arrays work on plain coordinates.
 * Angles are in degrees unless the name says radian.
 */
public final class GeomCalc {

    private static volatile float[][] vectors = new float[256][];
    private static int[] freeVectors = new int[256];
    private static int freeVectorCount = 0;
    private static int vectorCount = 0;

    private static volatile float[][] matrices = new float[64][];
    private static int[] freeMatrices = new int[64];
    private static int freeMatrixCount = 0;
    private static int matrixCount = 0;

    private GeomCalc() {
    }

    // pool ------------------------------------------------------------------

    /**
     * Creates a zero vector.
     */
    public static synchronized int newVector() {
        int h;
        if (freeVectorCount > 0) {
            h = freeVectors[--freeVectorCount];
            float[] v = vectors[h];
            v[0] = v[1] = v[2] = 0;
        } else {
            if (vectorCount == vectors.length) {
                vectors = java.util.Arrays.copyOf(vectors, vectorCount * 2);
                freeVectors = java.util.Arrays.copyOf(freeVectors, vectorCount * 2);
            }
            h = vectorCount++;
            vectors[h] = new float[3];
        }
        return h;
    }

    public static int newVector(float x, float y, float z) {
        int h = newVector();
        setVector(h, x, y, z);
        return h;
    }

    /**
     * Creates a copy of the vector.
     */
    public static int newVector(int v) {
        int h = newVector();
        setVector(h, v);
        return h;
    }

    /**
     * Creates a vector from the first three elements of the array.
     */
    public static int newVector(float[] a) {
        return newVector(a[0], a[1], a[2]);
    }

    /**
     * Releases the vector; its handle must not be used again.
     */
    public static synchronized void deleteVector(int v) {
        freeVectors[freeVectorCount++] = v;
    }

    private static float[] v(int h) {
        return vectors[h];
    }

    /**
     * Creates an identity matrix.
     */
    public static synchronized int newMatrix() {
        int h;
        if (freeMatrixCount > 0) {
            h = freeMatrices[--freeMatrixCount];
        } else {
            if (matrixCount == matrices.length) {
                matrices = java.util.Arrays.copyOf(matrices, matrixCount * 2);
                freeMatrices = java.util.Arrays.copyOf(freeMatrices, matrixCount * 2);
            }
            h = matrixCount++;
            matrices[h] = new float[16];
        }
        setIdentity(matrices[h]);
        return h;
    }

    /**
     * Creates a matrix holding a copy of the array.
     */
    public static int newMatrix(float[] m) {
        int h = newMatrix();
        setMatrix(h, m);
        return h;
    }

    /**
     * Releases the matrix; its handle must not be used again.
     */
    public static synchronized void deleteMatrix(int m) {
        freeMatrices[freeMatrixCount++] = m;
    }

    // vector access ------------------------------------------------------------

    public static float getX(int v) {
        return v(v)[0];
    }

    public static float getY(int v) {
        return v(v)[1];
    }

    public static float getZ(int v) {
        return v(v)[2];
    }

    /**
     * Returns the i-th coordinate (0, 1 or 2).
     */
    public static float get(int v, int i) {
        return v(v)[i];
    }

    /**
     * Returns the array of the vector itself, valid until it is deleted.
     */
    public static float[] getVector(int v) {
        return v(v);
    }

    /**
     * Returns a new array holding the coordinates.
     */
    public static float[] getFloatVector(int v) {
        return v(v).clone();
    }

    public static void setVector(int v, float x, float y, float z) {
        float[] a = v(v);
        a[0] = x;
        a[1] = y;
        a[2] = z;
    }

    /**
     * Copies vector src into v.
     */
    public static void setVector(int v, int src) {
        float[] s = v(src);
        setVector(v, s[0], s[1], s[2]);
    }

    public static void setVector(int v, float[] a) {
        setVector(v, a[0], a[1], a[2]);
    }

    public static void setVectorY(int v, float y) {
        v(v)[1] = y;
    }

    // vector arithmetic --------------------------------------------------------

    /** a += b */
    public static void increase(int a, int b) {
        increase(a, v(b));
    }

    /** a += b */
    public static void increase(int a, float[] b) {
        float[] x = v(a);
        x[0] += b[0];
        x[1] += b[1];
        x[2] += b[2];
    }

    /** a -= b */
    public static void decrease(int a, int b) {
        decrease(a, v(b));
    }

    /** a -= b */
    public static void decrease(int a, float[] b) {
        float[] x = v(a);
        x[0] -= b[0];
        x[1] -= b[1];
        x[2] -= b[2];
    }

    /** a *= s */
    public static void scale(int a, float s) {
        float[] x = v(a);
        x[0] *= s;
        x[1] *= s;
        x[2] *= s;
    }

    /** Returns a new vector a + b. */
    public static int add(int a, int b) {
        int h = newVector(a);
        increase(h, b);
        return h;
    }

    /** Returns a new vector a - b. */
    public static int sub(int a, int b) {
        int h = newVector(a);
        decrease(h, b);
        return h;
    }

    /** Returns a new vector a * s. */
    public static int mult(int a, float s) {
        int h = newVector(a);
        scale(h, s);
        return h;
    }

    /** Returns a new vector, the midpoint of a and b. */
    public static int half(int a, int b) {
        return half(v(a), v(b));
    }

    /** Returns a new vector, the midpoint of a and b. */
    public static int half(float[] a, float[] b) {
        return newVector((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2);
    }

    /** Returns a new vector, the cross product a x b. */
    public static int cross(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        return newVector(x[1] * y[2] - x[2] * y[1],
                         x[2] * y[0] - x[0] * y[2],
                         x[0] * y[1] - x[1] * y[0]);
    }

    public static float dot(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        return x[0] * y[0] + x[1] * y[1] + x[2] * y[2];
    }

    public static float length2(int a) {
        return dot(a, a);
    }

    public static float length(int a) {
        return (float) Math.sqrt(length2(a));
    }

    /**
     * Scales the vector to unit length; a zero vector is left unchanged.
     */
    public static void normalize(int a) {
        float l = length(a);
        if (l > 0) {
            scale(a, 1 / l);
        }
    }

    public static float distance2(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        float dx = x[0] - y[0];
        float dy = x[1] - y[1];
        float dz = x[2] - y[2];
        return dx * dx + dy * dy + dz * dz;
    }

    public static float distance(int a, int b) {
        return (float) Math.sqrt(distance2(a, b));
    }

    /**
     * Returns the angle between the two vectors in radians.
     */
    public static double angleRadian(int a, int b) {
        float[] x = v(a);
        float[] y = v(b);
        return angleRadian(x[0], x[1], x[2], y[0], y[1], y[2]);
    }

    /**
     * Returns the angle between the two vectors in degrees.
     */
    public static double angle(int a, int b) {
        return Math.toDegrees(angleRadian(a, b));
    }

    /**
     * Returns the angle a-b-c (at b) in degrees.
     */
    public static double angle(int a, int b, int c) {
        float[] x = v(a);
        float[] y = v(b);
        float[] z = v(c);
        return Math.toDegrees(angleRadian(x[0] - y[0], x[1] - y[1], x[2] - y[2],
                                          z[0] - y[0], z[1] - y[1], z[2] - y[2]));
    }

    /**
     * Returns the dihedral angle a-b-c-d in degrees, between -180 and 180.
     */
    public static double dihedral(int a, int b, int c, int d) {
        return dihedral(toDouble(v(a)), toDouble(v(b)), toDouble(v(c)), toDouble(v(d)));
    }

    private static double[] toDouble(float[] f) {
        return new double[] {f[0], f[1], f[2]};
    }

    private static double angleRadian(double x1, double y1, double z1,
                                      double x2, double y2, double z2) {
        double l = Math.sqrt((x1 * x1 + y1 * y1 + z1 * z1) * (x2 * x2 + y2 * y2 + z2 * z2));
        if (l == 0) {
            return 0;
        }
        double c = (x1 * x2 + y1 * y2 + z1 * z2) / l;
        return Math.acos(c > 1 ? 1 : (c < -1 ? -1 : c));
    }

    // rotations ----------------------------------------------------------------

    /** Rotates the vector around the x axis by the angle of the given sine and cosine. */
    public static void rotateX(int a, double sin, double cos) {
        float[] x = v(a);
        double y = x[1] * cos - x[2] * sin;
        double z = x[1] * sin + x[2] * cos;
        x[1] = (float) y;
        x[2] = (float) z;
    }

    /** Rotates the vector around the y axis by the angle of the given sine and cosine. */
    public static void rotateY(int a, double sin, double cos) {
        float[] x = v(a);
        double xx = x[0] * cos + x[2] * sin;
        double z = -x[0] * sin + x[2] * cos;
        x[0] = (float) xx;
        x[2] = (float) z;
    }

    /** Rotates the vector around the z axis by the angle of the given sine and cosine. */
    public static void rotateZ(int a, double sin, double cos) {
        float[] x = v(a);
        rotateZ(x, (float) sin, (float) cos);
    }

    /**
     * Rotates the point (f[0], f[1]) around the origin (the z axis) by the
     * angle of the given sine and cosine.
     */
    public static void rotateZ(float[] f, float sin, float cos) {
        float x = f[0] * cos - f[1] * sin;
        float y = f[0] * sin + f[1] * cos;
        f[0] = x;
        f[1] = y;
    }

    // matrices -----------------------------------------------------------------

    public static void setIdentity(float[] m) {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    /**
     * Returns the array of the matrix itself, valid until it is deleted.
     */
    public static float[] getMatrix(int m) {
        return matrices[m];
    }

    /**
     * Copies the array into the matrix.
     */
    public static void setMatrix(int m, float[] a) {
        System.arraycopy(a, 0, matrices[m], 0, 16);
    }

    /**
     * c = a * b with the arrays read row by row, which in OpenGL order is
     * b * a; c must not be a or b.
     */
    public static void multMatrix(float[] a, float[] b, float[] c) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++) {
                    s += a[i * 4 + k] * b[k * 4 + j];
                }
                c[i * 4 + j] = s;
            }
        }
    }

    /**
     * Transforms the point: v = M * (v, 1).
     */
    public static void multVectorWithMatrix(int v, int m) {
        multVectorWithMatrix(v, matrices[m]);
    }

    /**
     * Transforms the point: v = M * (v, 1), with M in OpenGL order.
     */
    public static void multVectorWithMatrix(int v, float[] m) {
        float[] x = v(v);
        float a = x[0];
        float b = x[1];
        float c = x[2];
        x[0] = m[0] * a + m[4] * b + m[8] * c + m[12];
        x[1] = m[1] * a + m[5] * b + m[9] * c + m[13];
        x[2] = m[2] * a + m[6] * b + m[10] * c + m[14];
    }

    /**
     * Returns a new matrix, the inverse of m.
     */
    public static int invertMatrix(int m) {
        int h = newMatrix();
        invertMatrix(m, h);
        return h;
    }

    /**
     * Stores the inverse of matrix src into dst. A singular matrix gives the
     * identity.
     */
    public static void invertMatrix(int src, int dst) {
        float[] a = matrices[src];
        double[][] w = new double[4][8];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                w[r][c] = a[c * 4 + r];
            }
            w[r][4 + r] = 1;
        }
        for (int col = 0; col < 4; col++) {
            int piv = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(w[r][col]) > Math.abs(w[piv][col])) {
                    piv = r;
                }
            }
            if (Math.abs(w[piv][col]) < 1e-12) {
                setIdentity(matrices[dst]);
                return;
            }
            double[] t = w[col];
            w[col] = w[piv];
            w[piv] = t;
            double p = w[col][col];
            for (int c = 0; c < 8; c++) {
                w[col][c] /= p;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col && w[r][col] != 0) {
                    double f = w[r][col];
                    for (int c = 0; c < 8; c++) {
                        w[r][c] -= f * w[col][c];
                    }
                }
            }
        }
        float[] d = matrices[dst];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                d[c * 4 + r] = (float) w[r][4 + c];
            }
        }
    }

    // plain coordinates --------------------------------------------------------

    public static double distance(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns the angle a-b-c (at b) in degrees.
     */
    public static double angle(double[] a, double[] b, double[] c) {
        return Math.toDegrees(angleRadian(a[0] - b[0], a[1] - b[1], a[2] - b[2],
                                          c[0] - b[0], c[1] - b[1], c[2] - b[2]));
    }

    /**
     * Returns the dihedral angle a-b-c-d in degrees, between -180 and 180.
     */
    public static double dihedral(double[] a, double[] b, double[] c, double[] d) {
        double[] b1 = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        double[] b2 = {c[0] - b[0], c[1] - b[1], c[2] - b[2]};
        double[] b3 = {d[0] - c[0], d[1] - c[1], d[2] - c[2]};
        double[] n1 = cross(b1, b2);
        double[] n2 = cross(b2, b3);
        double lb2 = Math.sqrt(b2[0] * b2[0] + b2[1] * b2[1] + b2[2] * b2[2]);
        double y = lb2 * (b1[0] * n2[0] + b1[1] * n2[1] + b1[2] * n2[2]);
        double x = n1[0] * n2[0] + n1[1] * n2[1] + n1[2] * n2[2];
        return Math.toDegrees(Math.atan2(y, x));
    }

    private static double[] cross(double[] x, double[] y) {
        return new double[] {x[1] * y[2] - x[2] * y[1],
                             x[2] * y[0] - x[0] * y[2],
                             x[0] * y[1] - x[1] * y[0]};
    }

    /**
     * Geometric constructions on pooled vectors.
     */
    public static final class GeomTransformations {

        private GeomTransformations() {
        }

        /**
         * Returns a new unit vector which is perpendicular to the line
         * p1-p2 and lies in the plane of p1, p2 and p3, pointing to the
         * side of p3.
         */
        public static int linePerpendicularToLineInPlane(int p1, int p2, int p3) {
            int d = sub(p2, p1);
            int w = sub(p3, p1);
            float dd = dot(d, d);
            float f = dd == 0 ? 0 : dot(w, d) / dd;
            scale(d, f);
            decrease(w, d);
            normalize(w);
            deleteVector(d);
            return w;
        }
    }
}
