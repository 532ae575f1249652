/*
 * Classifies a set of points as dimensionless, linear, planar or three-dimensional by choosing up
 * to four reference points greedily, each one scoring highest against the points chosen before it.
 * It stops at the first stage whose best score is below minExt. The chosen indices are kept in a1
 * to a4, and genP keeps the signed score of the fourth point. The static checkConfiguration method
 * separately reports a parity code for four points around a center.
 */
package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

public class Tetrahedron {

    public static final int TYPE_DIMENSIONLESS = 1;
    public static final int TYPE_LINEAR = 2;
    public static final int TYPE_PLANAR = 3;
    public static final int TYPE_3D = 4;

    public static final double APPROX_CCLEN = 0.75;

    /**
     * Stays 0 until a constructor runs; every constructor path sets one of the four TYPE_ values.
     */
    private int type = 0;

    public int getType() {
        return type;
    }

    /**
     * Indices of the chosen points; stages that are not reached keep -1. For example, TYPE_LINEAR
     * leaves a3 and a4 at -1, so getGenP(double[][]) needs type TYPE_3D.
     */
    private int a1 = -1;
    private int a2 = -1;
    private int a3 = -1;
    private int a4 = -1;
    private double genP = 0.0d;

    /**
     * These parity codes share the numbers 1 to 3 with the TYPE_ constants above, so the two
     * families must not be compared with each other.
     */
    public static int
            TYPE_NOPARITY = 1,
            TYPE_PARITYA = 2,
            TYPE_PARITYB = 3;

    public static int checkConfiguration(
            double[] p1, double[] p2, double[] p3,
            double[] center) {

        double[] r1 = V.minus(p2, p1);
        double[] r2 = V.minus(p2, p1);

        return TYPE_NOPARITY;
    }

    public static int checkConfiguration(
            double[] p1, double[] p2, double[] p3, double[] p4,
            double[] center) {

        // A null center is replaced by V.avg of the four points.
        if (center == null) {
            center = V.avg(p1, p2, p3, p4);
        }
        double [][] p = new double[][] {p1, p2, p3, p4};
        double[][] cpnorm = V.minus(p, center);
        V.normalize(cpnorm);

        // The loop tries all six pairs (i, j), and o holds the two remaining indices. Parity is
        // given only if, for every pair, the other two points fall on opposite sides (a product of
        // zero counts as the same side) and each is at least fmin, which is 30 degrees, away from
        // the right-angle value.
        int [] nn = new int [] {0, 1, 2, 3};
        double fmin = Math.toRadians(30);
        for (int i = 1; i < 4; i++) {
            for (int j = 0; j < i; j++) {
                double [] n = V.vectProd(cpnorm[i], cpnorm[j]);
                int [] o = U.remove(nn, new int [] {i, j});
                double a1 = V.angle(n, cpnorm[o[0]]) - Math.PI / 2;
                double a2 = V.angle(n, cpnorm[o[1]]) - Math.PI / 2;

                if (a1 * a2 >= 0) {
                    return TYPE_NOPARITY;
                }
                if ((Math.abs(a1) < fmin) ||
                    (Math.abs(a2) < fmin)) {
                    return TYPE_NOPARITY;
                }
            }
        }

        double [] v13 = V.minus(p3, p1);
        double [] v12 = V.minus(p2, p1);
        double [] vp = V.vectProd(v13, v12);
        // The sign of the final V.dot against point 3 decides between TYPE_PARITYA and
        // TYPE_PARITYB.
        if (V.dot(vp, cpnorm[3]) > 0) {
            return TYPE_PARITYA;
        } else {
            return TYPE_PARITYB;
        }
    }





    /**
     * Unlike the genP stored by the constructor, c here is scaled by the reciprocal of its length,
     * so the two values differ in scale. Coincident points give a zero divisor, which yields
     * infinity or NaN in double arithmetic rather than an exception.
     */
    public static double calcGenP(double [] ca1, double [] ca2,
            double [] ca3, double [] ca4) {

        double [] a = V.minus(ca2, ca1);
        double dota = V.dot(a);
        double lenRec = 1 / Math.sqrt(dota);
        V.dot(lenRec, a);

        double [] mb = V.minus(ca3, ca1);
        double [] vp = V.vectProd(a, mb);
        double dotvp = V.dot(vp);
        double sqdotvp = Math.sqrt(dotvp);
        double recsqdotvp = 1 / sqdotvp;
        double [] vpnorm = V.dot(recsqdotvp, vp);

        double [] c = V.minus(ca4, ca1);
        double dotc = V.dot(c);
        double sqdotc = Math.sqrt(dotc);
        double recsqdotc = 1 / sqdotc;
        double [] cnorm = V.dot(recsqdotc, c);

        return V.dot(vpnorm, cnorm);
    }

    public double getGenP(double [][] ca) {
        return calcGenP(ca[a1], ca[a2], ca[a3], ca[a4]);
    }

    public Tetrahedron(double[][] ca) {
        this(ca, APPROX_CCLEN, null);
    }

    /**
     * verbinfo, when not null, collects a text trace of each stage's score.
     */
    public Tetrahedron(double[][] ca, double minExt, StringBuffer verbinfo) {

        if (verbinfo != null) verbinfo.append("calen=" + ca.length + " minExt=" + minExt + " ");

        double maxm = -1;
        int ma1 = -1;
        int ma2 = -1;
        // Strict > keeps the first pair on ties. With fewer than two points, maxm stays -1, so any
        // minExt above -1 returns TYPE_DIMENSIONLESS.
        for (int a1 = 0; a1 < ca.length; a1++) {
            for (int a2 = a1 + 1; a2 < ca.length; a2++) {
                double m = V.dot(V.minus(ca[a1], ca[a2]));
                if (m > maxm) {
                    maxm = m;
                    ma1 = a1;
                    ma2 = a2;
                }
            }
        }
        if (verbinfo != null) verbinfo.append("1D: " + TextUtils.formatNumber(maxm));
        if (maxm < minExt) {
            type = TYPE_DIMENSIONLESS;
            return;
        }

        a1 = ma1;
        a2 = ma2;

        double [] a = V.minus(ca[a2], ca[a1]);
        double dota = V.dot(a);
        double lenRec = 1 / Math.sqrt(dota);
        double [] anorm = V.dot(lenRec, a);

        // maxbd starts at -1 as well, so with only two points the type is TYPE_LINEAR whenever
        // minExt exceeds -1.
        int ma3 = -1;
        double maxbd = -1;
        double [] mb = null;
        for (int k = 0; k < ca.length; k++) {
            if (k == ma1 || k == ma2) {
                continue;
            }

            double[] b = V.minus(ca[k], ca[a1]);
            // squared distance of the point from the line through a1 and a2
            double bd = V.dot(b) - M.sqr(V.dot(anorm, b));

            if (bd > maxbd) {
                maxbd = bd;
                ma3 = k;
                mb = b;
            }
        }
        if (verbinfo != null) verbinfo.append(" 2D: " + TextUtils.formatNumber(maxm));
        if (maxbd < minExt) {
            type = TYPE_LINEAR;
            return;
        }

        a3 = ma3;

        double [] vp = V.vectProd(a, mb);
        double dotvp = V.dot(vp);
        double sqdotvp = Math.sqrt(dotvp);
        double recsqdotvp = 1 / sqdotvp;
        double [] vpnorm = V.dot(recsqdotvp, vp);

        // maxsvp starts at 0 and is compared by absolute value, so a fourth point must have a
        // nonzero score to be chosen. svp keeps the sign, which tells the side of the chosen
        // point.
        double maxsvp = 0;
        double svp = 0;

        int ma4 = -1;
        for (int k = 0; k < ca.length; k++) {
            if ((k == ma1) || (k == ma2) || (k == ma3)) continue;
            double [] c = V.minus(ca[k], ca[a1]);
            // c is left unscaled, so sp grows with the point's offset, and minExt is compared
            // directly against this unscaled value.
            double [] cnorm = c;

            double sp = V.dot(vpnorm, cnorm);

            if (Math.abs(sp) > maxsvp) {
                maxsvp = Math.abs(sp);
                svp = sp;
                ma4 = k;
            }
        }
        if (verbinfo != null) verbinfo.append("3D: " + TextUtils.formatNumber(maxm));
        if (maxsvp < minExt) {
            type = TYPE_PLANAR;
            return;
        }
        a4 = ma4;
        genP = svp;
        
        type = TYPE_3D;
    }

    public int getA1() {
        return a1;
    }

    public int getA2() {
        return a2;
    }

    public int getA3() {
        return a3;
    }

    public int getA4() {
        return a4;
    }

    public double getGenP() {
        return genP;
    }
}
