package beldetia.calculations;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DoubleIntQuickSort;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/*
 * Estimates the minumum and maximum projection area and circular radii of the molecule.
*/
class MoleculeProjector implements Runnable {

    /**
     * The molecule for which the projection area is calculated.
     */
    private Molecule m = null;

    /**
     * This is an internal variable using the following rule:
     * Projection in the minimal rectangular edge: minimalMode=true;
     * projection in the maximal rectangular edge: minimalMode=false.
     */
    private boolean minimalMode = true;

    /**
     * The minimal projection area.
     */
    private double minimalArea = 0;

    /**
     * The molecual corresponding to the minimal projection.
     */
    private Molecule minimalProjection = null;

    /**
     * The maximal projection area.
     */
    private double maximalArea = 0;

    /**
     * The molecual corresponding to the maximal projection.
     */
    private Molecule maximalProjection = null;

    /**
     * Copy of the molecule as it was before the first projection calculation.
     */
    private Molecule original = null;

    /**
     * The projection area in the original orientation of the molecule.
     */
    private double originalArea = 0;

    /**
     * The circle approximating the projection of the molecule. Minimal one.
     */
    private double minimalRadius = 0;

    /**
     * The circle approximating the projection of the molecule. Maximal one.
     */
    private double maximalRadius = 0;

    /**
     * Radius of the circle approximating the projection, set by the last area calculation.
     */
    protected double radius = 0;

    /**
     * The circle approximating the projection of the original molecule.
     */
    private double origRadius = 0;

    /**
     * True, if the projection and radii of the molecule is estimated for the current molecule
     * and the given Van der Waals radii.
     */
    private boolean valid = false;

    /**
     * Van der Waals radii vector.
     */
    private double[] radii = null;

    /**
     * Geometrical accuracy.
     */
    private double small = 1.0e-6;

    /**
     * For debugging purpose: a line that is being created gradually and printed out at once.
     */
    private String debugLine = "";

    /**
     * Constructs MoleculeProjector with no molecule. Minimal mode,
     * Van der Waals radii and 1e-6 error tolerance.
     */
    public MoleculeProjector() {
    }

    /**
     * Constructs MoleculeProjector for the specified molecule. Minimal mode,
     * Van der Waals radii and 1e-6 error tolerance.
     *
     * @param m the molecule to calculate the total projection of
     */
    public MoleculeProjector(Molecule m) {
        setM(m);
    }

    /**
     * Calculates the angle between two vectors. The meaning of counterclockwise
     * orientation is used.
     *
     * @see Math#atan2
     * @param x1 x coordinate of the first vector
     * @param y1 y coordinate of the first vector
     * @param x2 x coordinate of the second vector
     * @param y2 y coordinate of the second vector
     * @return the angle between first and second vectors in radians
     */
    private double getAngle(double x1, double y1, double x2, double y2) {
        // The result is in [0, 2π), measured counterclockwise from the first vector to the second.
        // For example, (1,0) to (0,1) gives π/2, while the reverse gives 3π/2.
        double d1 = Math.sqrt(x1 * x1 + y1 * y1);
        double d2 = Math.sqrt(x2 * x2 + y2 * y2);
        double cos = (x1 * x2 + y1 * y2) / (d1 * d2);
        double sin = (-y1 * x2 + x1 * y2) / (d1 * d2);
        double alpha = Math.atan2(sin, cos);
        if (alpha < 0.0) {
            alpha += 2.0 * Math.PI;
        }

        return alpha;
    }

    /**
     * Calculates the projection area with the current radius settings.
     * The molecule is not reoriented during this method, the projection
     * to the XY plane is calculated.
     * The projector radius is stored in the <code>radius</code> variable.
     *
     * @return calculated projection area after the current settings
     * @see #radius
     */
    protected double calculateArea() {

        //Default returned value
        double area = 0;

        int nP = m.getAtomCount();

        //No atom, trivial area 0.
        if (nP == 0) {
            return 0;
        }

        /* orders[k]: atom indices sorted by the k-th bounding box edge.
         * reverse[k]: sorted position of each atom for the k-th edge. */
        int[][] orders = new int[4][nP];
        int[][] reverse = new int[4][nP];

        /* Bounding box edges of the atoms, rows: minX, minY, maxX, maxY.
         * Each row is sorted together with the corresponding row of orders.
         */
        double[][] edges = new double[4][nP];

        for (int i = 0; i < nP; i++) {
            for (int j = 0; j < orders.length; j++) {
                orders[j][i] = i;
            }
            MolAtom a = m.getAtom(i);
            edges[0][i] = a.getX() - getRadii()[i];
            edges[1][i] = a.getY() - getRadii()[i];
            edges[2][i] = a.getX() + getRadii()[i];
            edges[3][i] = a.getY() + getRadii()[i];
        }

        //Collecting order arrays
        for (int i = 0; i < edges.length; i++) {
            DoubleIntQuickSort dqs = new DoubleIntQuickSort(1, edges[i],
                    orders[i]);
            dqs.qsort();
        }

        for (int i = 0; i < nP; i++) {
            for (int j = 0; j < 4; j++) {
                reverse[j][orders[j][i]] = i;
            }
        }

        // Creating the array of overlapping atom pairs
        BitSet overlapFlags = new BitSet();
        Vector overlapPairs = new Vector();

        // This is a sweep over atoms in increasing order of minX. Only atoms whose left edge is
        // not beyond the current atom's right edge (ELimit) can overlap it. Because edges[0] is
        // sorted, the inner loop stops at the first atom that fails this test.
        for (int i = 0; i < orders[0].length; i++) {
            overlapFlags.clear();
            // indx: index of the atom with the i-th smallest minX
            int indx = orders[0][i];
            double ELimit = m.getAtom(indx).getX() + radii[indx];
            double SLimit = m.getAtom(indx).getY() - radii[indx];
            double NLimit = m.getAtom(indx).getY() + radii[indx];
            for (int j = i + 1; j < orders[0].length; j++) {
                if (edges[0][j] <= ELimit) {
                    overlapFlags.set(orders[0][j]);
                } else {
                    break;
                }
            }
            for (int iTest = overlapFlags.nextSetBit(0); iTest >= 0; iTest = overlapFlags.nextSetBit(iTest + 1)) {
                // The reverse index maps an atom index to its position in the sorted minY and maxY
                // rows. This drops candidates whose boxes miss vertically; the remaining ones are
                // dropped if their circles do not cross.
                if (edges[1][reverse[1][iTest]] > NLimit
                        || edges[3][reverse[3][iTest]] < SLimit) {
                    overlapFlags.clear(iTest);
                } else {
                    double[][] crosses = calculateCrossSections(indx, iTest);
                    // A null result covers three cases: the circles are too far apart, one lies
                    // wholly inside the other, or their centers coincide within small. In each
                    // case the pair contributes no boundary crossing.
                    if (crosses == null) {
                        overlapFlags.clear(iTest);
                    }
                }
            }
            for (int iTest = overlapFlags.nextSetBit(0); iTest >= 0; iTest = overlapFlags.nextSetBit(iTest + 1)) {
                int[] pair = new int[] { indx, iTest };
                overlapPairs.addElement(pair);

            }
        }

        // With no crossing pair, the projection is taken as the single circle of the atom with the
        // smallest minX.
        if (overlapPairs.size() == 0) {
            //No overlapping pairs: a single circle
            int iC = orders[0][0];
            radius = radii[iC];
            area = radius * radius * Math.PI;

            return area;
        }

        //The elements of an overlap pair correspond to the atom indeces
        //Transform the vector of overlap pairs to an array
        int[][] oPairs = new int[overlapPairs.size()][];
        overlapPairs.toArray(oPairs);

        //oTab: table of the overlapping atoms of each atom
        //nOverlap: number of the overlapping atoms thru atom indeces
        int[] nOverlap = new int[nP];

        for (int i = 0; i < oPairs.length; i++) {
            nOverlap[oPairs[i][0]]++;
            nOverlap[oPairs[i][1]]++;
        }
        int[][] oTab = new int[nP][];
        for (int i = 0; i < nOverlap.length; i++) {
            oTab[i] = new int[nOverlap[i]];
        }
        Arrays.fill(nOverlap, 0);

        for (int i = 0; i < oPairs.length; i++) {
            int i0 = oPairs[i][0];
            int i1 = oPairs[i][1];
            oTab[i0][nOverlap[i0]] = i1;
            nOverlap[i0]++;
            oTab[i1][nOverlap[i1]] = i0;
            nOverlap[i1]++;
        }

        boolean finished = false;
        Vector around = new Vector();
        IntVector aroundIndeces = new IntVector();
        double[][] surround = new double[2][2];
        // The boundary walk starts at the leftmost point of the leftmost circle. That point is
        // always on the outer boundary. The circle's center is stored as the second row.
        surround[0][0] = edges[0][0];
        surround[0][1] = m.getAtom(orders[0][0]).getY();
        surround[1][0] = m.getAtom(orders[0][0]).getX();
        surround[1][1] = m.getAtom(orders[0][0]).getY();
        around.addElement(surround);
        aroundIndeces.addElement(orders[0][0]);
        BitSet surroundingAtoms = new BitSet(nP);

        if (oPairs.length == 0) {
            double r = radii[orders[0][0]];
            area = r * r * Math.PI;
            surroundingAtoms.set(orders[0][0]);
        }
        else {
            double[] lastCX = null;
            do {
                surround = new double[2][];
                double[] refCrossSection = ((double[][]) around.elementAt(around.size() -
                        1))[0];
                double[] refCenter = ((double[][]) around.elementAt(around.
                        size() - 1))[1];
                int refIndex = aroundIndeces.elementAt(aroundIndeces.size() - 1);
                double[] refVector = new double[] {
                        refCrossSection[0] - refCenter[0],
                        refCrossSection[1] - refCenter[1]
                };
                int bestIdx = -1;
                double bestAngle = 2.0 * Math.PI;
                double dTest = 0.0;
                // Among all crossing points of the current circle with its neighbours, the walk
                // keeps the one with the smallest counterclockwise angle from the current
                // reference point. That point is the next corner of the outer outline.
                for (int i = 0; i < oTab[refIndex].length; i++) {
                    int testIdx = oTab[refIndex][i];
                    double cx = m.getAtom(testIdx).getX();
                    double cy = m.getAtom(testIdx).getY();
                    double[] testCenter = new double[] { cx, cy };
                    double[][] crosses = calculateCrossSections(refIndex,
                            testIdx);
                    for (int j = 0; j < crosses.length; j++) {
                        double[] testVector = new double[] {
                                crosses[j][0] - refCenter[0],
                                crosses[j][1] - refCenter[1]
                        };
                        if (refVector[0] != testVector[0] ||
                                refVector[1] != testVector[1]) {
                            //counterclockwise
                            double alpha = getAngle(refVector[0],
                                    refVector[1], testVector[0],
                                    testVector[1]);
                            //an angle near zero counts as a full turn
                            double d = 1.0;
                            // An angle below 1e-5 means the point is the reference point itself,
                            // reached through another neighbour. It is ranked as a full turn so
                            // the walk does not stall on it.
                            if (alpha < 1.0e-5) {
                                alpha = 2.0 * Math.PI;
                            }
                            // Using <= means that when two points have equal angles, the neighbour
                            // visited later in oTab wins.
                            if (alpha <= bestAngle) {
                                surround[0] = crosses[j];
                                double[] c = new double[] { cx, cy };
                                surround[1] = c;
                                bestIdx = testIdx;
                                bestAngle = alpha;
                            }
                        }
                    }
                }
                // Every circle on the walk has at least one crossing neighbour, so getting no
                // candidate here means the geometry is inconsistent. The method throws rather than
                // looping.
                if (bestIdx == -1) {
                    throw new UnsupportedOperationException(
                            "Internal error in MoleculeProjection.calculateArea");
                }
                //Check if the circulation has extended the starting cross section
                if (lastCX == null) {
                    lastCX = surround[0];
                }
                else {
                    // The walk ends when it returns to its first crossing point, within a squared
                    // distance of 1e-8 (a distance of 1e-4). The leftmost start point is not a
                    // crossing point, so it is then removed, leaving only crossing points in the
                    // outline.
                    double d = (lastCX[0] - surround[0][0]) *
                            (lastCX[0] - surround[0][0]) +
                            (lastCX[1] - surround[0][1]) *
                            (lastCX[1] - surround[0][1]);
                    finished = d < 1.0e-8;
                    dTest = d;
                }
                if (finished) {
                    //Remove the first element
                    around.removeElementAt(0);
                    aroundIndeces.removeElementAt(0);
                }
                else {
                    around.addElement(surround);
                    aroundIndeces.addElement(bestIdx);
                }
            } while (!finished);

            //Here we can calculate the area approximately

            //First, get the bottom region around the crosses
            double yMax = edges[3][edges[3].length - 1];
            for (int i = 0; i < around.size(); i++) {
                surroundingAtoms.set(aroundIndeces.get(i));
                double[] p1 = ((double[][]) around.elementAt(i))[0];
                double[] c = ((double[][]) around.elementAt(i))[1];
                double[] p2 = ((double[][]) around.elementAt((i + 1) %
                                                             around.size()))[0];
                double[] v1 = new double[] { p1[0] - c[0], p1[1] - c[1] };
                double[] v2 = new double[] { p2[0] - c[0], p2[1] - c[1] };
                double r = getRadii()[aroundIndeces.elementAt(i)];
                double[] m = new double[] { p1[1] - p2[1], p2[0] - p1[0] };
                double at = Math.abs(v1[0] * v2[1] - v1[1] * v2[0]) / 2;

                //Next, the circular sector around the crosses.
                double alpha = getAngle(v1[0], v1[1], v2[0], v2[1]);
                double ac = (r * r * Math.PI *
                             getAngle(v1[0], v1[1], v2[0], v2[1]) /
                             (2.0 * Math.PI));
                // The chord term is added for arcs over π and subtracted otherwise.
                boolean concave = (alpha > Math.PI);
                if (!concave) {
                    at = -at;
                }
                area += ac + at;
                // atr is the signed area between the chord and the horizontal line y = yMax. Its
                // sign follows m[1], the x direction of the chord, so strips traversed in opposite
                // directions cancel.
                double atr = (yMax - Math.max(p1[1], p2[1])) *
                        Math.abs(p1[0] - p2[0]) +
                        Math.abs( (p1[0] - p2[0]) * (p1[1] - p2[1])) / 2;
                if (m[1] < 0) {
                    atr = -atr;
                }
                area += atr;
            }
        }

        // Now, we have to find the approximating circle

        //i and j and are indeces of atoms covered by the maximal distance circle
        int maxI = -1;
        int maxJ = -1;

        //Maximal distance values
        double maxD = 0.0;
        double[] origo = new double[] { 0.0, 0.0 };

        //worst case of complexity: O(n^2)
        // 1. Find two atoms with maximal distance from each other
        // 2. Then repeatedly add the atom reaching furthest outside the current circle.
        for (int i = surroundingAtoms.nextSetBit(0); i >= 0;
                     i = surroundingAtoms.nextSetBit(i + 1)) {
            double[] pi = new double[] { m.getAtom(i).getX(),
                                         m.getAtom(i).getY() };
            for (int j = surroundingAtoms.nextSetBit(i + 1); j >= 0;
                         j = surroundingAtoms.nextSetBit(j + 1)) {
                double[] pj = new double[] { m.getAtom(j).getX(),
                                             m.getAtom(j).getY() };

                // The pair score is the center distance plus both radii, which is the outer extent
                // of the two circles along their center line. The center is placed at half that
                // extent from the outer side of circle i. For example, ri = 1, rj = 2 and centers
                // 3 apart give d = 6, with the center 2 from atom i and radius 3.
                double d0 = Math.sqrt(d2(pi, pj));
                double d = radii[i] + radii[j] + d0;
                if (d > maxD) {
                    maxI = i;
                    maxJ = j;
                    origo[0] = pi[0] +
                            (pj[0] - pi[0]) * (d / 2 - radii[i]) / d0;
                    origo[1] = pi[1] +
                            (pj[1] - pi[1]) * (d / 2 - radii[i]) / d0;
                    maxD = d;
                }
            }
        }

        IntVector iv = new IntVector();
        iv.addElement(maxI);
        iv.addElement(maxJ);

        // The diametric circle
        radius = maxD / 2;
        int n;
        do {
            // The 1e-6 slack prevents an atom that just touches the circle from being added again
            // and again.
            double maxR = radius + 1.0e-6;
            n = iv.size();

            int maxL = -1;
            for (int i = surroundingAtoms.nextSetBit(0); i >= 0;
                         i = surroundingAtoms.nextSetBit(i + 1)) {
                double[] p = new double[] { m.getAtom(i).getX(),
                                            m.getAtom(i).getY() };
                double d = Math.sqrt(d2(p, origo)) + radii[i];
                if (d > maxR) {
                    maxL = i;
                    maxR = d;
                    double[] pi = new double[] { m.getAtom(i).getX(),
                                                 m.getAtom(i).getY() };
                }
            }
            //Add a new element into the vector of atoms
            //and calcualte new values for radius and origo
            if (maxL >= 0) {
                iv.addElement(maxL);
                //calculate circle
                double[] circle = null;
                int[] idx = iv.toArray();
                circle = calculateBestCircle(idx);

                //transfer
                origo[0] = circle[0];
                origo[1] = circle[1];
                radius = circle[2];
            }
        } while (iv.size() > n);

        return area;
    }

    /**
     * Calculates the square of the distance between two atoms
     * with a previously specified molecule.
     * 
     * @param i index of the first atom
     * @param j index of the second atom
     * @return the square of the distance
     */
    private double d2(int i, int j) {
        double xi = m.getAtom(i).getX();
        double yi = m.getAtom(i).getY();
        double xj = m.getAtom(j).getX();
        double yj = m.getAtom(j).getY();
        return (xi - xj) * (xi - xj) + (yi - yj) * (yi - yj);
    }

    /**
     * Get square of distance between two coordinate points.
     * 
     * @param p1 first point's coordinates
     * @param p2 second point's coordinates
     * @return the square of the distance
     */
    private double d2(double[] p1, double[] p2) {
        double l2 = 0;
        // Only the shorter length is used, so a [x, y, r] circle array can be compared with an [x,
        // y] point and the radius is ignored.
        for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
            double d = (p2[i] - p1[i]);
            l2 += d * d;
        }
        return l2;
    }

    /**
     * Calculates the best enclosing circle for a set of atoms. First, it
     * calculates the enclosing circle of each triplet of atoms. Then, the
     * circle with the minimal radius is considered candidate, for which
     * all of the atoms muvr be inside.
     * 
     * @param idx atom indeces for which we want to calculate the best enclosing circle.
     * @return the center and the radius of the circle ([x,y,r]).
     */
    private double[] calculateBestCircle(int[] idx) {
        double[] circle = null;
        double[] bestCircle = null;

        int[] bestIdx = new int[3];
        double rMin = Double.POSITIVE_INFINITY;

        //O(n^3)...
        for (int i = 0; i < idx.length; i++) {
            for (int j = i + 1; j < idx.length; j++) {
                for (int k = j + 1; k < idx.length; k++) {

                    //calculate the circle enclosing the three atoms
                    circle = calculateCircle(idx[i],idx[j],idx[k]);

                    //The radius of the enclosing circle must be inside the strict inequality for
                    //the circle candidates
                    double r = circle[2] + 1.0e-6;
                    //If the circle is better than the best one
                    if (circle[2] < rMin) {
                        //Assure that all atoms are inside the circle
                        boolean circleOK = true;
                        for (int l = 0; l < idx.length; l++) {
                            double[] p = new double[] {
                                    m.getAtom(idx[l]).getX(),
                                    m.getAtom(idx[l]).getY() };
                            if (Math.sqrt(d2(circle, p)) + radii[idx[l]] > r) {
                                circleOK = false;
                                break;
                            }
                        }
                        //If all atoms are inside, we have a great circle candidate
                        if (circleOK) {
                            bestIdx[0] = idx[i];
                            bestIdx[1] = idx[j];
                            bestIdx[2] = idx[k];
                            bestCircle = circle;
                            rMin = circle[2];
                        }
                    }
                }
            }
        }

        return bestCircle;

    }

    /**
     * Gets the cross sections of a pair of circles. This method does not
     * consider the periodic nature of the plane, that is, the input circles
     * must not be higher than, or cover more than the plane.
     * 
     * @param i index of the first circle
     * @param j index of the second circle
     * @return coordinates as rows of points belonging to the cross sections.
     */
    private double[][] calculateCrossSections(int i, int j) {
        double r1 = radii[i];
        double r2 = radii[j];
        double x1 = m.getAtom(i).getX();
        // The radical line crosses the center line at the fraction sc of the way from circle i to
        // circle j. For example, equal radii give sc = 0.5. res is the half-length of the common
        // chord.
        double x2 = m.getAtom(j).getX();
        double y1 = m.getAtom(i).getY();
        double y2 = m.getAtom(j).getY();
        double[] dVec = new double[] { x2 - x1, y2 - y1 };
        double d2 = dVec[0] * dVec[0] + dVec[1] * dVec[1];
        double d = Math.sqrt(d2);

        if (d < small) {
            return null;
        }

        double sc = 0.5 + (r1 * r1 - r2 * r2) / (2 * d2);
        double res2 = (r1 * r1 - sc * sc * d2);

        if (res2 < 0) {
            return null;
        }

        double res = Math.sqrt(res2);
        double[] perpU = new double[] { -dVec[1] / d, dVec[0] / d };

        // Exact tangency yields a single point. Otherwise the two points are mirror images across
        // the center line.
        if (res == 0) {
            double[][] cs = new double[][] {
                                           { x1 + dVec[0] * sc,
                                           y1 + dVec[1] * sc }
            };
            return cs;
        }
        else {
            double[][] cs = new double[][] {
                                           { x1 + dVec[0] * sc + res * perpU[0],
                                           y1 + dVec[1] * sc + res * perpU[1] },
                                           { x1 + dVec[0] * sc - res * perpU[0],
                                           y1 + dVec[1] * sc - res * perpU[1] }
            };
            return cs;
        }
    }

    /**
     * Calculates the enclosing circle of three atoms. The circle is minimal (the
     * atoms cannot be enclosed better), but some atoms can be outside the domain
     * of the circle.
     * This algorithm uses the fact that the minimal enclosing tricircle is tangential to
     * at least two of the three circles.
     * 
     * @param i1 first atom
     * @param i2 second atom
     * @param i3 third atom
     * @return the x and y coordinates of the center, plus the radius itself, ie, [x,y,r]
     */
    private double[] calculateCircle(int i1, int i2, int i3) {

        //Original circle radii
        double r1 = radii[i1];
        double r2 = radii[i2];
        double r3 = radii[i3];

        //normalize the radii first, that is: r1<=r2<=r3
        //Bubble process er_1 <= er_2 <= er_3
        for(;!(r1<=r2&&r2<=r3);){
            if(r1>r2) {
                double rr=r1;
                int ii=i1;
                r1=r2;i1=i2;
                r2=rr;i2=ii;
            }
            if(r2>r3){
                double rr=r3;
                int ii=i3;
                r3=r2;i3=i2;
                r2=rr;i2=ii;
            }
        }

        // After sorting, every radius is reduced by the smallest one, so circle 1 becomes a bare
        // point at its center. The enclosing circle must then pass through that center and touch
        // the two shrunken circles. For example, radii 1.5, 1.7 and 2.0 become 0, 0.2 and 0.5.
        r2 -= r1;
        r3 -= r1;

        //original atom coordinates
        double x1 = m.getAtom(i1).getX();
        double y1 = m.getAtom(i1).getY();
        double x2 = m.getAtom(i2).getX();
        double y2 = m.getAtom(i2).getY();
        double x3 = m.getAtom(i3).getX();
        double y3 = m.getAtom(i3).getY();

        double[] p1=new double[]{x1,y1};
        double[] p2=new double[]{x2,y2};
        double[] p3=new double[]{x3,y3};

        //Distance**2 between first and second, and the distance between first and third atoms
        double rinv2 = d2(i1, i2);

        double d12 = Math.sqrt(rinv2);
        double d13 = Math.sqrt(d2(i1, i3));

        //Unit vectors pointing from first atom to the second nad the third one
        double[] u12 = new double[] { (x2 - x1) / d12, (y2 - y1) / d12 };
        double[] u13 = new double[] { (x3 - x1) / d13, (y3 - y1) / d13 };

        //The centers and radii of the third circle's (re-normalized) inverse (centered to the first atom)
        //The points of the inverses enclosing the first atom:
        double[] cPlus = new double[] { x3 + u13[0] * r3, y3 + u13[1] * r3 };
        double[] cMinus = new double[] { x3 - u13[0] * r3, y3 - u13[1] * r3 };

        //Inverting them
        double[] c3Plus = cInvert(x1, y1, rinv2, cPlus[0], cPlus[1]);
        double[] c3Minus = cInvert(x1, y1, rinv2, cMinus[0], cMinus[1]);

        //Radius of the inverse
        double ri3 = Math.sqrt(d2(c3Plus, c3Minus)) / 2;

        //Center
        double[] c3 = new double[] { (c3Plus[0] + c3Minus[0]) / 2,
                                   (c3Plus[1] + c3Minus[1]) / 2 };

        //The centers and radii of the second circle's (re-normalized) inverse
        cPlus[0] = x2 + u12[0] * r2; cPlus[1] = y2 + u12[1] * r2;
        cMinus[0] = x2 - u12[0] * r2; cMinus[1] = y2 - u12[1] * r2;
        //Inverting them
        double[] c2Plus = cInvert(x1, y1, rinv2, cPlus[0], cPlus[1]);
        double[] c2Minus = cInvert(x1, y1, rinv2, cMinus[0], cMinus[1]);

        //Radius and center of the inverse
        double ri2 = Math.sqrt(d2(c2Plus, c2Minus)) / 2;
        double[] c2 = new double[] { (c2Plus[0] + c2Minus[0]) / 2,
                                   (c2Plus[1] + c2Minus[1]) / 2 };

        //exchange the second and third circles so that the third inverse is the larger one
        if (ri3 < ri2) {
            double rr = r3; r3 = r2; r2 = rr; rr = ri3; ri3 = ri2; ri2 = rr;
            double[] cc=c3; c3=c2; c2=cc;
            int ii=i3; i3=i2; i2=ii;
        }
        ri3 -= ri2;

        //Calculate cross sections

        // Inner tangential point between the minimal tricircle and the second circle's inverse
        double[] pi2;
        // Inner tangential point between the minimal tricircle and the third circle's inverse
        double[] pi3;

        //Inverses of equal radii: their centers are used as tangential points
        if (!(ri3 > 0.0)) {
            pi2 = c2;
            pi3 = c3;
        }
        //Otherwise we go a-circling to find the inner tricircle's tangential points
        else {
            double d = Math.sqrt(d2(c3, c2));
            // l is the tangent length from c2 to the reduced circle 3. The tangent point is
            // reached by moving a along the center line and m perpendicular to it, with a = l²/d
            // and m = ri3·l/d. For example, d = 5 and ri3 = 3 give l = 4, a = 3.2 and m = 2.4.
            double l = Math.sqrt(d * d - ri3 * ri3);
            double m = ri3 * l * d / (d * d);
            double a = l * m / ri3;
            //shift to the best direction to be able to start circling
            double[] aVec = new double[] { (c3[0] - c2[0]) * a / d,
                                         (c3[1] - c2[1]) * a / d };
            double[] mVec = new double[] { -aVec[1] * m / a, aVec[0] * m / a };
            double[] pp = new double[] { c2[0] + aVec[0], c2[1] + aVec[1] };
            pi3 = pp;
            // The perpendicular offset is flipped to point away from atom 1. Of the two tangent
            // lines, this selects the one on the far side from the inversion center.
            if ((pi3[0] - x1) * mVec[0] + ( (pi3[1] - y1) * mVec[1]) > 0) {
                //invert mVec
                mVec[0] *= -1.0;
                mVec[1] *= -1.0;
            }
            pp[0] += mVec[0];
            pp[1] += mVec[1];

            //Shift to the intercept of the inner tricircle and the circle's inverse
            double[] sv = new double[] { (pp[0] - c3[0]) * ri2 / ri3,
                                       (pp[1] - c3[1]) * ri2 / ri3 };
            pi3[0] = pp[0] + sv[0];
            pi3[1] = pp[1] + sv[1];
            pi2 = new double[2];
            pi2[0] = c2[0] + sv[0];
            pi2[1] = c2[1] + sv[1];
        }

        //invert the two tangential points
        double[] t2 = cInvert(x1, y1, rinv2, pi2[0], pi2[1]);
        double[] t3 = cInvert(x1, y1, rinv2, pi3[0], pi3[1]);
        //The original atom is the third inner tangential point
        double[] t1 = new double[] { x1, y1 };

        // The circle through the first atom's center and the two back-inverted tangent points is
        // the solution for the shrunken problem. Adding r1 back grows it so that it encloses the
        // original, unshrunk circles.
        double[] circle = calculateCircle(t1, t2, t3);
        circle[2] += r1;
        return circle;
    }

    /**
     * Calculates the circle which passes through three points.
     * 
     * @param p1 x and y coordinates of the first point
     * @param p2 x and y coordinates of the second point
     * @param p3 x and y coordinates of the third point
     * @return the x and y coordinates of the center, plus the radius itself, ie, [x,y,r]
     */
    private double[] calculateCircle(double[] p1,double[] p2,double[] p3){
        //Middle points
        double x1=(p1[0]+p2[0])/2;
        double y1=(p1[1]+p2[1])/2;
        double x2=(p1[0]+p3[0])/2;
        double y2=(p1[1]+p3[1])/2;

        //dx and dy for direction vector and slope
        double dx1=p1[1]-p2[1];
        double dy1=p2[0]-p1[0];

        double dx2=p1[1]-p3[1];
        double dy2=p3[0]-p1[0];
        //The center
        double x,y;
        // The center is the crossing of the perpendicular bisectors of p1p2 and p1p3.
        x=(dx1*dx2*(y2-y1)+x1*dx2*dy1-x2*dx1*dy2)/(dx2*dy1-dx1*dy2);
        // The coordinate is computed from whichever bisector has the larger dx, which avoids
        // dividing by a small number.
        if(dx1*dx1>dx2*dx2){
            y=y1+(x-x1)/dx1*dy1;
        }
        else{
            y=y2+(x-x2)/dx2*dy2;
        }
        double[]c=new double[]{x,y};
        //Calculate the radius: distance to one of the points
        double r=Math.sqrt(d2(c,p1));

        double[] circle=new double[]{x,y,r};
        return circle;
    }

    /**
     * Inverts a point by a circle.
     * 
     * @param c1 x coordinate of the circle's center
     * @param c2 y coordinate of the circle's center
     * @param ri2 the square of the circle's radius
     * @param x x coordinate of the invertible point
     * @param y y coordinate of the invertible point
     * @return the coordinates of the inverted point
     */
    private double[] cInvert(double c1, double c2,
                               double ri2, double x, double y) {
        // The point is mapped along the ray from the center to distance ri2 / |v|. For example,
        // center (0,0), ri2 = 4 and point (1,0) give (4,0).
        double[] v =
                new double[] { x - c1, y - c2 };
        double l2 = (v[0] * v[0] + v[1] * v[1]);

        v[0] = c1 + v[0] * ri2 / l2;
        v[1] = c2 + v[1] * ri2 / l2;
        return v;
    }

    /**
     * Calculates the projection area and radius in the original orientation, then
     * moves the molecule to its weighted center, rotates it to the principal axes of
     * its weighted coordinate tensor and calculates the minimal and maximal projections.
     */
    public void run() {
        // The original-orientation area is computed before the molecule is recentred and rotated
        // in place below.
        if (original == null) {
            original = m.cloneMolecule();
        } else {
            m = original.cloneMolecule();
        }
        originalArea = calculateArea();
        origRadius=radius;

        //Shifting the molecule to have zero average of coordinates
        double cx = 0, cy = 0, cz = 0;
        double sumWeight = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Weights are squared radii, so larger atoms pull the center and the axes more.
            double weight = getRadii()[i] * getRadii()[i];
            cx += m.getAtom(i).getX() * weight;
            cy += m.getAtom(i).getY() * weight;
            cz += m.getAtom(i).getZ() * weight;
            sumWeight += weight;
        }
        cx /= sumWeight;
        cy /= sumWeight;
        cz /= sumWeight;
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setX(m.getAtom(i).getX() - cx);
            m.getAtom(i).setY(m.getAtom(i).getY() - cy);
            m.getAtom(i).setZ(m.getAtom(i).getZ() - cz);
        }

        // Weighted second moment tensor
        BitSet matrixType = new BitSet();
        matrixType.set(2);
        matrixType.set(1);
        JLinAlg.Matrix s = new JLinAlg.Matrix(3, 3, matrixType);
        for (int i = 0; i < m.getAtomCount(); i++) {
            double weight = getRadii()[i] * getRadii()[i];
            double x = m.getAtom(i).getX() * weight;
            double y = m.getAtom(i).getY() * weight;
            double z = m.getAtom(i).getZ() * weight;
            // Only the lower triangle is filled. The matrix is created with the matrixType flags
            // set.
            s.setElement(0, 0, s.getElement(0, 0) + x * x);
            s.setElement(1, 0, s.getElement(1, 0) + y * x);
            s.setElement(1, 1, s.getElement(1, 1) + y * y);
            s.setElement(2, 0, s.getElement(2, 0) + z * x);
            s.setElement(2, 1, s.getElement(2, 1) + z * y);
            s.setElement(2, 2, s.getElement(2, 2) + z * z);
        }
        s.diagonalize(0.0, 0.0);

        for (int i = 0; i < m.getAtomCount(); i++) {
            double[] xyz = new double[3];
            xyz[0] = m.getAtom(i).getX();
            xyz[1] = m.getAtom(i).getY();
            xyz[2] = m.getAtom(i).getZ();
            // Each atom is rotated by the eigenvector matrix of the diagonalized tensor, which
            // aligns the molecule with its principal axes.
            double[] trxyz = JLinAlg.mVMultiply(s.aREV, xyz);
            m.getAtom(i).setX(trxyz[0]);
            m.getAtom(i).setY(trxyz[1]);
            m.getAtom(i).setZ(trxyz[2]);
        }

        boolean minimal=isMinimalMode();
        // valid is set before the area calls, so the getters do not start run again. The field is
        // assigned directly, not through setMinimalMode, so the principal-axis XY plane is taken
        // as the minimal projection without permuting the axes.
        this.valid=true;
        this.minimalMode = true;

        minimalArea = calculateArea();
        minimalProjection=m.cloneMolecule();
        minimalRadius=this.radius;
        // Switching to maximal mode permutes the axes cyclically, so a different principal plane
        // becomes XY for the maximal area.
        this.setMinimalMode(false);
        this.maximalArea = this.calculateArea();
        maximalProjection=m.cloneMolecule();
        maximalRadius=this.radius;

        // This restores the caller's mode. It may permute the axes again, so the stored
        // coordinates match the restored mode.
        this.setMinimalMode(minimal);

    }

    /**
     * Getter method for the molecule for which we project to the maximal surface.
     * 
     * @return the molecule to calculate the total projection for
     */
    public Molecule getM() {
        return m;
    }

    /**
     * Sets the molecule for which the projections arae calculated.
     * @param m a modified molecule
     */
    public void setM(Molecule m) {
        // Only single-fragment molecules are accepted. A clone is stored because run moves and
        // rotates the atoms.
        if (m.getFragCount() > 1) {
            throw new UnsupportedOperationException(
                    "Molecule contains multiple fragments in MoleculeProjector.");
        }
        this.m = m.cloneMolecule();
        original = null;
        valid = false;
        // Radii are cleared so they are regenerated for the new atoms. A custom radii array must
        // therefore be set after setM, and its length must equal the atom count.
        radii = null;
    }

    /**
     * Returns the current projection mode: minimal or maximal?
     * 
     * @return true, if the calculator checks the min area projection.
     */
    public boolean isMinimalMode() {
        return minimalMode;
    }

    /**
     * Sets the projection mode. Changing the mode permutes the coordinate axes
     * of the molecule cyclically, so that the other projection plane becomes the XY plane.
     * 
     * @param minimalMode true for the minimal projection mode
     */
    public void setMinimalMode(boolean minimalMode) {
        // The two branches are inverse cyclic permutations, so toggling twice restores the
        // coordinates. For example, (1,2,3) becomes (2,3,1) in maximal mode and returns to (1,2,3)
        // in minimal mode. Setting the current mode again does nothing.
        if(minimalMode!=this.minimalMode){
            //Z goes to X, X go to Y, Y goes to Z
            this.minimalMode = minimalMode;
            if(minimalMode){
                for(int i=0;i<m.getAtomCount();i++){
                    double[] xyz=new double[3];
                    xyz[0] = m.getAtom(i).getX();
                    xyz[1] = m.getAtom(i).getY();
                    xyz[2] = m.getAtom(i).getZ();
                    m.getAtom(i).setX(xyz[2]);
                    m.getAtom(i).setY(xyz[0]);
                    m.getAtom(i).setZ(xyz[1]);
                }
            }
            else{
                //X to Z, Y to X, Z to Y
                for(int i=0;i<m.getAtomCount();i++){
                    double[] xyz=new double[3];
                    xyz[0] = m.getAtom(i).getX();
                    xyz[1] = m.getAtom(i).getY();
                    xyz[2] = m.getAtom(i).getZ();
                    m.getAtom(i).setX(xyz[1]);
                    m.getAtom(i).setY(xyz[2]);
                    m.getAtom(i).setZ(xyz[0]);
                }

            }
        }
    }

    /**
     * Returns the minimal projection area of the molecule.
     * 
     * @return minimal projection area
     */
    public double getMinimalArea() {
        if (!isValid()) {
            run();
        }
        return minimalArea;
    }

    /**
     * Returns the maximal projection area of the molecule.
     * 
     * @return maximal projection area
     */
    public double getMaximalArea() {
        if (!isValid()) {
            run();
        }
        return maximalArea;
    }

    /**
     * Returns the projection area in the original orientation of the molecule.
     * 
     * @return original projection area
     */
    public double getArea() {
        if (!isValid()) {
            run();
        }
        return originalArea;
    }

    /**
     * Gets the radius of the minimal approximating circle.
     * @return circle radius
     */
    public double getMinimalRadius() {
        // Computing the area runs the full calculation, which also fills both radii.
        if(!isValid()){
            getMinimalArea();
        }
        return minimalRadius;
    }

    /**
     * Gets the radius of the maximal approximating circle.
     * @return circle radius
     */
    public double getMaximalRadius() {
        if(!isValid()){
            getMaximalArea();
        }
        return maximalRadius;
    }

    /**
     * Gets the radius of the approximating circle in the original orientation
     * of the molecule.
     * @return circle radius
     */
    public double getRadius() {
        if (!isValid()) {
            run();
        }
        return origRadius;
    }

    /**
     * Returns true if the current molecule and vdw radii setting is already evaluated.
     * 
     * @return valid or not
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Returns the Van der Waals radii to be used in the calculation.
     * If it does not exist, a new vanDerWaalsRadii vector is created from
     * the atoms of the given molecule.
     * 
     * @return a vector of the atom vdw radii
     */
    public double[] getRadii() {
        if (m == null) {
            return null;
        }
        // Radii are created lazily from the element van der Waals radii, in atom order.
        if (radii == null) {
            radii = new double[m.getAtomCount()];
            for (int i = 0; i < radii.length; i++) {
                radii[i] = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).
                        getAtno());
            }
        }
        return radii;
    }

    /**
     * Sets user defined radii. If null is given, the default radii
     * are generated on the next use.
     * @param radii the new set of radii to be used in the calculation
     */
    public void setRadii(double[] radii) {
        valid = false;
        this.radii = radii;
    }

    /**
     * Scales the radii. getRadii() is called then radii are multiplied by the scale.
     * @param sc the scaling factor
     */
    public void scaleRadii(double sc) {
        // The scaling acts in place on the current array, including an array supplied through
        // setRadii.
        radii = getRadii();
        valid = false;
        for (int i = 0; i < radii.length; i++) {
            radii[i] *= sc;
        }
    }

    /**
     * Returns the small number value within the program.
     * 
     * @return the small number
     */
    public double getSmall() {
        return small;
    }

    /**
     * Sets the small number which can be used for geometrical comparisons.
     * @param small the small value used when comparing numbers
     */
    public void setSmall(double small) {
        this.small = small;
    }

    /**
     * For debugging purpose: adds a variable to the debuggin line.
     * @param a
     */
    private void debug(double a) {
        debugLine += "\t" + debugPrintout.formatNumber(7, 4, a);
    }

    /**
     * Adds a vector to the debug line, one component after the other.
     * 
     * @param v
     */
    private void debug(double[] v) {
        for (int i = 0; i < v.length; i++) {
            debugLine += "\t" + debugPrintout.formatNumber(7, 4, v[i]);
        }
    }

    /**
     * Adds an int to the debug line.
     * @param i
     */
    private void debug(int i) {
        debugLine += "\t" + i;
    }

    /**
     * Adds an int vector to the debug line, one component after the other.
     * 
     * @param iv
     */
    private void debug(int[] iv) {
        for (int j = 0; j < iv.length; j++) {
            debugLine += "\t" + iv[j];
        }

    }

    /**
     * Debugs a string.
     * 
     * @param message the debug message to be inserted
     */
    private void debug(String message) {
        debugLine += message;
    }

    /**
     * Prints it out, clears it.
     */
    private void printDebug() {
        System.err.println(debugLine);
        debugLine = "";
    }

    /**
     * Returns an angle in degree unit.
     * @param rad angle in radians
     * @return the given angle in degrees
     */
    private double degree(double rad) {
        // For example, π gives 180.
        return rad / Math.PI * 180;
    }

    /**
     * The main procedure of the MoleculeProjector program. If data is provided,
     * the program does the calculation.
     * 
     * @param args name of the input file, "-h" option, or nothing (then Usage goes)
     */
    public static void main(String[] args) {
        String usage =
                "Usage:\n\t... MoleculeProjector [-h] filename(s)\n\nParameters:\n\t-h: This help\n";

        boolean useGui = false;

        MoleculeProjector mp = new MoleculeProjector();

        if (args.length == 0) {
            System.err.println(usage);
        }

        for (int i = 0; i < args.length; i++) {
            String inputName = args[i];

            if (inputName.equals("-h")) {
                System.err.println(usage);
                System.exit(0);
            }

            MolImporter mi;
            try {
                System.err.println("Reading file: " + inputName);
                // The name "-" reads from standard input.
                if (!inputName.equals("-")) {
                    mi = new MolImporter(inputName);
                }
                else {
                    mi = new MolImporter(System.in);
                }
                Molecule m = null;
                int counter = 0;
                while ( (m = mi.read()) != null) {
                    long time = System.currentTimeMillis();
                    counter++;
                    System.err.println("Processing molecule #" + counter +
                                       " of " +
                                       inputName);
                    // A molecule that setM rejects is reported and skipped. Processing continues
                    // with the next molecule.
                    try {
                        mp.setM(m);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }

                    String areaString = null;
                    String radiusString = null;
                    String label;

                    // Original orientation, original projection
                    System.out.print(mp.getM().toFormat("sdf"));
                    mp.run();
                    System.err.println("Original orientation, XY projection:");
                    label = "Area: " +
                            debugPrintout.formatNumber(8, 2, mp.getArea()) +
                            " Angstrom^2";
                    System.err.println(label);
                    label = "Radius: " +
                            debugPrintout.formatNumber(8, 2, mp.getRadius()) +
                            " Angstrom";
                    System.err.println(label);


                    // run has already set valid, so the mode switch only permutes the axes. The
                    // getters return the cached results without recomputing.
                    mp.setMinimalMode(true);
                    areaString = debugPrintout.formatNumber(8, 2,
                            mp.getMinimalArea());
                    mp.getM().setProperty("projectionarea", areaString);
                    radiusString = debugPrintout.formatNumber(8, 2,
                            mp.getMinimalRadius());
                    mp.getM().setProperty("projectionradius", radiusString);
                    System.err.println("Minimal projection:");
                    label = "Area: " +
                            debugPrintout.formatNumber(8, 2,
                                                       mp.getMinimalArea()) +
                            " Angstrom^2";
                    System.err.println(label);
                    label = "Radius: " +
                            debugPrintout.formatNumber(8, 2,
                                                       mp.getMinimalRadius()) +
                            " Angstrom";
                    System.err.println(label);
                    System.out.print(mp.getM().toFormat("sdf"));

                    mp.setMinimalMode(false);
                    areaString = debugPrintout.formatNumber(8, 2,
                            mp.getMaximalArea());
                    mp.getM().setProperty("projectionarea", areaString);
                    radiusString = debugPrintout.formatNumber(8, 2,
                            mp.getMaximalRadius());
                    mp.getM().setProperty("projectionradius", radiusString);
                    System.err.println("Maximal projection:");
                    label = "Area: " +
                            debugPrintout.formatNumber(8, 2,
                                                       mp.getMaximalArea()) +
                            " Angstrom^2";
                    System.err.println(label);
                    label = "Radius: " +
                            debugPrintout.formatNumber(8, 2,
                                                       mp.getMaximalRadius()) +
                            " Angstrom";
                    System.err.println(label);
                    System.out.print(mp.getM().toFormat("sdf"));

                    long elapsed = System.currentTimeMillis() - time;
                    System.err.println("Elapsed time (ms): " + elapsed);
                }
            }
            catch (MolFormatException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the minimal projection of the molecule. This method should be run anytime
     * after running the projection calculation. Do not forget to turn on the minimal projection mode.
     * @return the minimal projection as molecule
     */
    public Molecule getMinimalProjection() {
        // The stored projection is a clone taken during run, so later mode changes do not alter
        // it.
        if(!isValid()) getMinimalArea();
        return minimalProjection;
    }

    /**
     * Gets the maximal projection of the molecule. This method should be run anytime
     * after running the projection calculation. Do not forget to turn on the maximal projection mode.
     * @return the maximal projection as molecule - planar molecule
     */
    public Molecule getMaximalProjection() {
        if(!isValid()) getMaximalArea();
        return maximalProjection;
    }



}
