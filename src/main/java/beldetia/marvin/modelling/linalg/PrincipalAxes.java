package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.Drawer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.geom.Tetrahedron;
import beldetia.marvin.modelling.util.U;

/** 
 * Represents 3D molecule or a set of coordinates with principal axes
 * Principal axes can be defined either by an atom subset or the whole of the 
 * molecule. It is used for aligning collection of coordinates to 
 * the Cartesian coordinates axes. Computation is based upon finding the 
 * Tetrahedron in the coordinates collection.  
 * 
 * Class also contains some useful methods (bend, twist) to manipulate the
 * coordinates, optionally drawing operations. 
 * 
 */
public class PrincipalAxes {
    
    /**
     * Mean of the selected points, or of all points when no selection is given; fixed in the
     * constructor.
     */
    double[] center = new double[3];
    Tetrahedron tetrahedron;
    double[][] selectedPoints;
    double[][] allPoints;
    
    
    /**
     * Initially the principal axes (Coordinate systems) are not 
     * calculated. When necessary this calculation will perform
     */
    double[][] traxes = null;

    
    public boolean isPlanar() {
        // Tetrahedron type 3 is the only type reported as planar; calcTraxes gives types 2, 3 and 4
        // their own second axis.
        return tetrahedron.getType() == Tetrahedron.TYPE_PLANAR;
    }
 
    
    /**
     * Rotates the points by the angle in the plane defined by two of the
     * principal axes. Rotation direction depends on the right hand rule. 
     * @param coords, internal coordinates will be changed after call
     * @param selected indexes of the coordinates to rotate 
     * @param axis1 - principal axis index (counted from 0)
     * @param axis2 - principal axis index (counted from 0)
     * @param axis3 - this is the axis around which the rotation happens
     * @param angle The rotation angle in plain defined by axes1 and axes2
     * @param drawer Optionally a Drawer instance can be passed. If drawer is
     * not null operations will be drawn into its graphic context
     */
    void rotate(double[][] coords, int[] selected, int axis1, int axis2, int axis3,
            double angle, Drawer drawer) {
        // Axes are computed once and cached, so moving points afterwards does not update traxes or
        // center.
        calcTraxes();
        double sinA = Math.sin(angle);
        double cosA = Math.cos(angle);
        if (drawer != null) {
            for (int i = 0; i < coords.length; i++) {
                drawer.addPoint(coords[i]);
            }
            drawer.addPointMedr(center, "mc");
            double s = V.findMaxExtension(coords) / 2.0;
            drawer.addVector(s, traxes[axis1], center, "sA1");
            drawer.addVector(s, traxes[axis2], center, "sA2");
            drawer.addVector(s, traxes[axis3], center, "sA3");
        }
        for (int i = 0; i < selected.length; i++) {
            // Coordinates of the point relative to center in the principal-axes frame; this needs
            // traxes to be orthonormal rows.
            double[] tc = V.minus(coords[selected[i]], center);
            double[] tct = new double[3];
            for (int j = 0; j < 3; j++) {
                tct[j] = V.dot(tc, traxes[j]);
            }
            double[] tctr = new double[3];
            // Plane rotation in the axis1/axis2 plane. For angle = π/2, components (1, 0) become
            // (0, 1), and the axis3 component is kept.
            tctr[axis1] = tct[axis1] * cosA - tct[axis2] * sinA;
            tctr[axis2] = tct[axis1] * sinA + tct[axis2] * cosA;
            tctr[axis3] = tct[axis3];
            double[] cbef = null;
            if (drawer != null) {
                // The row is overwritten in place below, so the old position is copied for drawing
                // the move.
                cbef = U.clone(coords[selected[i]]);
                drawer.addPointSmallr(coords[selected[i]]);
            }            
            // Back to Cartesian as center plus the sum of tctr[k]·traxes[k], which undoes the
            // projection because the basis is orthonormal.
            coords[selected[i]][0] = center[0] + tctr[0] * traxes[0][0] 
                        + tctr[1] * traxes[1][0] + tctr[2] * traxes[2][0];
            coords[selected[i]][1] = center[1] + tctr[0] * traxes[0][1] 
                        + tctr[1] * traxes[1][1] + tctr[2] * traxes[2][1];
            coords[selected[i]][2] = center[2] + tctr[0] * traxes[0][2] 
                        + tctr[1] * traxes[1][2] + tctr[2] * traxes[2][2];   
            if (drawer != null) {
                drawer.addLine(cbef, coords[selected[i]]);
            }
        }
        
        
    }
    
    
    /**
     * Bend middle coordinate around X axes
     * @param coords - coordinates to bend
     */
    public void bend(double[][] coords, int[] selected, double angle, Drawer drawer) {
        // Rotates in the plane of axes 1 and 2, that is, around axis 0.
        rotate(coords, selected, 1, 2, 0, angle, drawer);
    }
    
    
    /**
     * Twist middle coordinate around Y axes
     * @param coords - coordinates to twist
     */
    public void twist(double[][] coords, int[] selected, double angle, Drawer drawer) {
        // Rotates in the plane of axes 0 and 2, that is, around axis 1.
        rotate(coords, selected, 0, 2, 1, angle, drawer);
    }
    
    public double[][] getAllC() {
        return this.allPoints;
    }
    
    
    /**
     * Calculates the principal axes.
     * They must fulfill the orthogonality criteria and must form a right handed
     * coordinate system.
     */        
    void calcTraxes() {
        if (traxes != null) {
            return;
        }
        this.traxes = new double[3][];
        double[] first = null;
        // With one selected point there is no A2 - A1 direction, so the first axis is derived from
        // the farthest of all points.
        if (selectedPoints.length == 1) {
            // in this case the A2-A1 vector does not determine traxes
            if (allPoints.length > 1)  {
                // Trying to point to the most distant point
                double[] maxVec = null;
                // The negative start makes the first point always taken.
                double maxLen = -1.0;
                for (int i = 0; i < allPoints.length; i++) {
                    double[] vec = V.minus(allPoints[i], center);
                    double len = V.dot(vec);
                    if (maxLen < 0.0 || maxLen < len) {
                        maxVec = vec;
                        maxLen = len;
                    }
                }
                // If no point gives more than 1, the first axis stays null and falls back to the x
                // axis below.
                if (maxLen > 1) {
                    V.normalize(maxVec);
                    double[] ortho;
                    // The helper axis is switched when maxVec's x component exceeds 0.8, so it is
                    // never the vector closest to maxVec.
                    if (maxVec[0] > 0.8) {
                        ortho = new double[]{0.0, 1.0, 0.0};
                    } else {
                        ortho = new double[]{1.0, 0.0, 0.0};
                    }
                    first = V.vectProd(maxVec, ortho);
                    V.normalize(first);
                }
            }
            // The fallback prints to stderr on every call, even when not verbose.
            if (first == null) {
                System.err.println("WARNING! Traxes() on single point");
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("WARNING! Traxes() on single point");
                }
                first = new double[]{1.0, 0.0, 0.0};
            }
        } else {
            // this is always possible:
            first = V.minus(selectedPoints[tetrahedron.getA2()], 
                        selectedPoints[tetrahedron.getA1()]);            
        }
        V.normalize(first);
        traxes[0] = first;
        double[] second;
        // Type 2 gives no second vertex direction, so the point whose direction from center is
        // nearest a right angle to the first axis is used.
        if (tetrahedron.getType() == Tetrahedron.TYPE_LINEAR) {
            // If molecule is linear we have to do something to find Y axes:
            second = new double[3];
            // Take the point whose direction from the center is closest to
            // perpendicular to the first axis
            double bestAngle = -1.0;
            for (int i = 0; i < allPoints.length; i++) {
                double[] c = V.minus(allPoints[i], center);
                double angle = V.angle(first, c);
                // The negative bestAngle makes the first point always accepted.
                if (bestAngle < 0.0 ||
                                Math.abs(bestAngle - Math.PI/2) > Math.abs(angle - Math.PI/2)) {
                    bestAngle = angle;
                    second = c;
                }
            }
            // determine if it was really 90 degrees what we fit to
            if (Math.abs(bestAngle - Math.PI / 2) > 1.5) {
                if (first[0] < 0.9) {
                    second[0] = 1.0;
                } else {
                    second[1] = 1.0;
                }
            }
        } else if (tetrahedron.getType() == Tetrahedron.TYPE_3D || tetrahedron.getType() == Tetrahedron.TYPE_PLANAR) {
            second = V.minus(selectedPoints[tetrahedron.getA3()], 
                                selectedPoints[tetrahedron.getA1()]);
        } else {
            // Same helper choice as above, keyed on the first axis's x component.
            if (first[0] > 0.8) {
                second = new double[]{0.0, 1.0, 0.0};
            } else {
                second = new double[]{1.0, 0.0, 0.0};
            }
        }
        // now we have to find y: y=y* - X * (dot(x, y*)
        double dotProduct = V.dot(first, second);
        double[] projection = V.dot(dotProduct, first);
        second = V.minus(second, projection);
        V.normalize(second);
        traxes[1] = second;
        // The third axis is built from the first two, giving a right-handed set.
        traxes[2] = V.vectProd(traxes[0], traxes[1]);
        V.normalize(traxes[2]);
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Traxes: " + U.toString(traxes));
        }
    }
    
    /**
     * Prints out point of the vertices of the tetrahedron
     * @param out output gate
     */
    public void printout(debugPrintout out, String btnlab) {
        Drawer drawer = new Drawer();
        for (int i = 0; i < allPoints.length; i++) {
            drawer.addSmallCross(allPoints[i]);
        }
        for (int i = 0; i < selectedPoints.length; i++) {
            drawer.addPointSmallr(selectedPoints[i]);
        }
        drawer.addPointMedr(center, "mc");
        // Each vertex is drawn only if its index falls inside selectedPoints.
        if (tetrahedron.getA1() < selectedPoints.length 
                && tetrahedron.getA1() >= 0) {
            drawer.addPointBigR(selectedPoints[tetrahedron.getA1()], "A1");
        }
        if (tetrahedron.getA2() < selectedPoints.length 
                && tetrahedron.getA2() >= 0) {
            drawer.addPointBigR(selectedPoints[tetrahedron.getA2()], "A2");
        }
        if (tetrahedron.getA3() < selectedPoints.length 
                && tetrahedron.getA3() >= 0) {
            drawer.addPointBigR(selectedPoints[tetrahedron.getA3()], "A3");
        }
        if (tetrahedron.getA4() < selectedPoints.length 
                && tetrahedron.getA4() >= 0) {
            drawer.addPointBigR(selectedPoints[tetrahedron.getA4()], "A4");
        }
        // printout forces the axes to be computed if rotate has not already done so.
        this.calcTraxes();
        double s = V.findMaxExtension(allPoints) / 2.0;
        for (int i = 0; i < 3; i++) {
            drawer.addArrow(center, V.plus(center, V.dot(s, traxes[i])), "traxe" + i);
        }
        drawer.placeApplet(out, btnlab);
    }    
        
    
    /**
     * Constructor
     * @param points collection of coordinates to define the 
     * principal axes.
     * @param selecteds array of indeces pointing on elements of the <I>points</I>
     * which will be used to calculation of the center of coordinates. If null then
     * all points will be used.
     */
    public PrincipalAxes(double[][] points, int[] selecteds) {
        this.allPoints = points;
        // An empty selecteds array gives n = 0, so the division below makes center NaN.
        int n = (selecteds == null)? points.length : selecteds.length;
        if (selecteds != null) {
            this.selectedPoints = new double[n][];
        } else {
            // With no selection, selectedPoints is the same array as points; with one, its rows
            // are the same row arrays as points.
            this.selectedPoints = points;
        }
        for (int i = 0; i < n; i++) {
            double[] p = points[selecteds == null? i : selecteds[i]];
            V.plusWriteBackToa(center, p);
            if (selecteds != null) {
                this.selectedPoints[i] = p;
            }
        }
        // Divides the summed coordinates by n to get the mean.
        V.dotWriteBackToA(1.0D / (double) n, center);
        StringBuffer verboseBuf = null;
        // The buffer is made only when verbose, which lets Tetrahedron skip its text when it is
        // null.
        if (CleanArgs.doVerbose()) { // Lets save time    
            verboseBuf = new StringBuffer(50);
        }
        tetrahedron = new Tetrahedron(selectedPoints, 0.3, verboseBuf);
        if (verboseBuf != null) {
            CleanArgs.verbose("Principal axes tetrahedron: " + verboseBuf.toString(), 
                        tetrahedron.toString());
        }
    }        
    
}
