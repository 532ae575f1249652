package beldetia.struc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A 3D transformation given by a 4x4 matrix acting on column vectors: a point p is mapped to
 * M p, the translation is in the last column.
 */
public class CTransform3D implements Cloneable, Serializable {
    private static final long serialVersionUID = -1207464573426785127L;

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /**
     * Creates the identity transformation.
     */
    public CTransform3D() {
        setIdentity();
    }

    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public void setIdentity() {
        setZero();
        m00 = m11 = m22 = m33 = 1;
    }

    public void setZero() {
        m00 = m01 = m02 = m03 = 0;
        m10 = m11 = m12 = m13 = 0;
        m20 = m21 = m22 = m23 = 0;
        m30 = m31 = m32 = m33 = 0;
    }

    public void set(CTransform3D t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
        m30 = t.m30; m31 = t.m31; m32 = t.m32; m33 = t.m33;
    }

    /**
     * Sets the translation part, keeping the linear part.
     */
    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
     * Sets the translation part to the vector p.
     */
    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /**
     * Sets a rotation by angle phi (radians) around the axis (x, y, z) through the origin.
     */
    public void setRotation(double x, double y, double z, double phi) {
        double r = Math.sqrt(x * x + y * y + z * z);
        setIdentity();
        if (r == 0) {
            return;
        }
        x /= r;
        y /= r;
        z /= r;
        double c = Math.cos(phi), s = Math.sin(phi), t = 1 - c;
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /**
     * Moves the fixed point of the linear part to p: the translation becomes p - A p.
     */
    public void setRotationCenter(DPoint3 p) {
        m03 = p.x - (m00 * p.x + m01 * p.y + m02 * p.z);
        m13 = p.y - (m10 * p.x + m11 * p.y + m12 * p.z);
        m23 = p.z - (m20 * p.x + m21 * p.y + m22 * p.z);
    }

    /**
     * Sets the rotation Rz(c) Ry(b) Rx(a).
     */
    public void setEuler(double a, double b, double c) {
        double ca = Math.cos(a), sa = Math.sin(a);
        double cb = Math.cos(b), sb = Math.sin(b);
        double cc = Math.cos(c), sc = Math.sin(c);
        setIdentity();
        m00 = cc * cb; m01 = cc * sb * sa - sc * ca; m02 = cc * sb * ca + sc * sa;
        m10 = sc * cb; m11 = sc * sb * sa + cc * ca; m12 = sc * sb * ca - cc * sa;
        m20 = -sb;     m21 = cb * sa;                m22 = cb * ca;
    }

    /**
     * Returns the angles {a, b, c} of the rotation part, see {@link #setEuler}.
     */
    public double[] getEuler() {
        double s = getScale();
        double k = s != 0 ? 1 / s : 1;
        double sb = -m20 * k;
        sb = sb > 1 ? 1 : (sb < -1 ? -1 : sb);
        double b = Math.asin(sb);
        double a, c;
        if (Math.abs(sb) < 1 - 1e-12) {
            a = Math.atan2(m21, m22);
            c = Math.atan2(m10, m00);
        } else {
            a = Math.atan2(-m12, m11);
            c = 0;
        }
        return new double[] {a, b, c};
    }

    /**
     * this = this * t, so the transform t is applied first.
     */
    public void mul(CTransform3D t) {
        mul(this, t);
    }

    /**
     * this = t1 * t2
     */
    private void mul(CTransform3D t1, CTransform3D t2) {
        double[] a = t1.toArray(), b = t2.toArray(), r = new double[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[4 * i + k] * b[4 * k + j];
                }
                r[4 * i + j] = sum;
            }
        }
        fromArray(r);
    }

    /**
     * Inverts the matrix in place (Gauss-Jordan elimination with partial pivoting).
     *
     * @throws ArithmeticException if the matrix is singular
     */
    public void invert() {
        double[] a = toArray();
        double[] inv = new double[16];
        for (int i = 0; i < 4; i++) {
            inv[5 * i] = 1;
        }
        for (int col = 0; col < 4; col++) {
            int piv = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[4 * r + col]) > Math.abs(a[4 * piv + col])) {
                    piv = r;
                }
            }
            if (a[4 * piv + col] == 0) {
                throw new ArithmeticException("singular transformation matrix");
            }
            if (piv != col) {
                for (int k = 0; k < 4; k++) {
                    double w = a[4 * col + k]; a[4 * col + k] = a[4 * piv + k]; a[4 * piv + k] = w;
                    w = inv[4 * col + k]; inv[4 * col + k] = inv[4 * piv + k]; inv[4 * piv + k] = w;
                }
            }
            double d = a[4 * col + col];
            for (int k = 0; k < 4; k++) {
                a[4 * col + k] /= d;
                inv[4 * col + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col) {
                    double f = a[4 * r + col];
                    if (f != 0) {
                        for (int k = 0; k < 4; k++) {
                            a[4 * r + k] -= f * a[4 * col + k];
                            inv[4 * r + k] -= f * inv[4 * col + k];
                        }
                    }
                }
            }
        }
        fromArray(inv);
    }

    /**
     * Transforms the point in place.
     */
    public void transform(DPoint3 p) {
        double x = p.x, y = p.y, z = p.z;
        p.x = m00 * x + m01 * y + m02 * z + m03;
        p.y = m10 * x + m11 * y + m12 * z + m13;
        p.z = m20 * x + m21 * y + m22 * z + m23;
    }

    /**
     * Determinant of the upper left 3x3 part.
     */
    public double determinant() {
        return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) + m02 * (m10 * m21 - m11 * m20);
    }

    /**
     * Determinant of the upper left 2x2 (xy) part.
     */
    public double determinant2D() {
        return m00 * m11 - m01 * m10;
    }

    /**
     * The uniform scale factor: the cube root of the 3x3 determinant, negative for a mirroring.
     */
    public double getScale() {
        return Math.cbrt(determinant());
    }

    /**
     * Sets the uniform scale factor of the 3x3 part, keeping its rotation (and mirroring).
     */
    public void setScale(double s) {
        double old = Math.abs(getScale());
        double f = old != 0 ? s / old : s;
        m00 *= f; m01 *= f; m02 *= f;
        m10 *= f; m11 *= f; m12 *= f;
        m20 *= f; m21 *= f; m22 *= f;
    }

    /**
     * True if the transformation moves points out of the xy plane (or mixes z into x and y).
     */
    public boolean is3d() {
        return m02 != 0 || m12 != 0 || m20 != 0 || m21 != 0 || m23 != 0;
    }

    /**
     * Writes the 16 matrix elements as floats, row by row.
     */
    public void write16floats(DataOutput out) throws IOException {
        double[] a = toArray();
        for (int i = 0; i < 16; i++) {
            out.writeFloat((float) a[i]);
        }
    }

    /**
     * Reads the 16 matrix elements written by {@link #write16floats}.
     */
    public void read16floats(DataInput in) throws IOException {
        double[] a = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = in.readFloat();
        }
        fromArray(a);
    }

    private double[] toArray() {
        return new double[] {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33};
    }

    private void fromArray(double[] a) {
        m00 = a[0];  m01 = a[1];  m02 = a[2];  m03 = a[3];
        m10 = a[4];  m11 = a[5];  m12 = a[6];  m13 = a[7];
        m20 = a[8];  m21 = a[9];  m22 = a[10]; m23 = a[11];
        m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
    }

    public boolean equals(Object o) {
        if (!(o instanceof CTransform3D)) {
            return false;
        }
        return java.util.Arrays.equals(toArray(), ((CTransform3D) o).toArray());
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(toArray());
    }

    public Object clone() {
        return new CTransform3D(this);
    }

    public String toString() {
        return "[" + m00 + " " + m01 + " " + m02 + " " + m03 + "; " + m10 + " " + m11 + " " + m12 + " " + m13
                + "; " + m20 + " " + m21 + " " + m22 + " " + m23 + "; " + m30 + " " + m31 + " " + m32 + " " + m33 + "]";
    }
}
