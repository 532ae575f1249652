package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

import java.awt.Polygon;

/**
 * Helper methods for polylines.
 */
class MPolylineModule {

    /**
     * Computes the distance from a point to the contour of the specified
     * polyline. If the polyline has a face and the point is inside it,
     * the distance is 0.
     *
     * @param t2Dinv transform used to transform the polyline to
     *               the coordinate system of the input point
     *               (NEVER TRANSFORM THE INPUT POINT!); may be <code>null</code>
     * @return the distance
     */
    static double distanceFrom(MPolyline l, double x, double y, CTransform3D t2Dinv) {

        double dmin = Double.MAX_VALUE;

        double angle = l.getArcAngle();
        // When no transform is given, or the transform keeps orientation, the angle is negated; a
        // mirroring transform keeps the stored sign.
        if (angle != 0.0 && (t2Dinv == null || t2Dinv.determinant2D() > 0.0))
            angle = -angle;

        int flags = l.getFlags();
        int npoints = l.getPointCount();

        DPoint3 tp1 = new DPoint3();
        DPoint3 tp2 = new DPoint3();

        // An open polyline starts at 1 so that the segment from the last point back to the first
        // is skipped; a closed one includes it.
        int i = (flags & MPolyline.CLOSED_FLAG) != 0 ? 0 : 1;
        for ( ; i<npoints; ++i) {
            MPoint p1 = l.getPoint((i+npoints-1) % npoints);
            MPoint p2 = l.getPoint(i);

            DPoint3 pp1 = p1.getLocation(t2Dinv);
            DPoint3 pp2 = p2.getLocation(t2Dinv);
            tp1.set(pp1);
            tp2.set(pp2);

            DPoint3 center = null;
            DPoint3 tcenter = null;
            if (angle != 0.0) {
                center = MPolyline.getArcCenter(pp1,pp2,angle);
                tcenter = new DPoint3(center);
            }

            double x1 = x-tp1.x;
            double y1 = y-tp1.y;
            double x2 = x-tp2.x;
            double y2 = y-tp2.y;

            double rx = tp2.x-tp1.x;
            double ry = tp2.y-tp1.y;
            double rxy= Math.sqrt(rx*rx+ry*ry);
            // Two points that coincide give rxy 0, so ex and ey become NaN and every comparison
            // below comes out false.
            double ex = rx/rxy;
            double ey = ry/rxy;

            double d;
            // Past either end of the segment the nearest point is that endpoint; arcs of 180
            // degrees or more bulge beyond their chord, so for them this shortcut is not used.
            if (x1*ex+y1*ey<0
                && Math.abs(angle) < 180) {
                // if x1,y1 'points away from the edge', then the distance
                // is the length of (x1,y1) (this works for straight and arc lines)
                d = Math.sqrt(x1*x1+y1*y1);
            } else if (x2*ex+y2*ey>0
                       && Math.abs(angle) < 180) {
                // if x2,y2 'points away from the edge', then the distance
                // is the length  of (x2,y2) (this works for straight and arc lines)
                d = Math.sqrt(x2*x2+y2*y2);
            } else if (center != null) {
                // here euclidian distance is used, because
                // the point is close to the arc and
                // the arc radius should still be larger
                // than the thickness of the arc

                double r01 = MPolyline.getArcRadius(pp1,pp2,angle);
                double x0 = x-tcenter.x;
                double y0 = y-tcenter.y;
                double r0 = Math.sqrt(x0*x0+y0*y0);
                // Distance to an arc is the difference between the point's distance from the
                // center and the arc radius.
                d = Math.abs(r01 - r0);
            } else {
                double nx = -ey;
                double ny = ex;
                // The perpendicular distance to the straight segment is the projection onto the
                // unit normal (-ey, ex).
                d = Math.abs(x1*nx+y1*ny);
            }
            if (d < dmin)
                dmin = d;
        }// foreach point pair


        // now calculate the distance in case the point is inside the poly with a face color
        if (l.hasFace()) {
            int[] xx = new int[npoints];
            int[] yy = new int[npoints];
            for (i=0; i<npoints; ++i) {
                MPoint p = l.getPoint(i);
                DPoint3 tp = p.getLocation(t2Dinv);
                // Coordinates are multiplied by 1000 and rounded because the AWT Polygon works
                // only with int, which keeps three decimal places.
                xx[i] = (int)Math.round(1000.0*tp.x);
                yy[i] = (int)Math.round(1000.0*tp.y);
            }
                        
            Polygon poly = new Polygon(xx, yy, xx.length);
            if (poly.inside((int)Math.round(1000*x), (int)Math.round(1000*y)))
                dmin  = 0.0;
        }
        
        return dmin;
    }


    /**
     * Shifts the specified end point of the polyline (the last end point if
     * <code>which</code> is <code>HEAD</code> and the first end point otherwise) by the given length.
     * A positive shift length means that the line part towards the corresponding
     * end becomes shorter while a negative value means lengthening.
     * @return the rotation of the shifted end point (in degrees), 0 for straight lines
     */
    static double shiftEndPoint(MPolyline l, double skip,
                                DPoint3 p1o,DPoint3 p2o, // unchanged points
                                DPoint3 p1, DPoint3 p2, // changing points
                                int which,
                                DPoint3 pfront,DPoint3 pback, // other changing points
                                double sign) {
        double angle = sign*l.getArcAngle();
        if (angle != 0.0) {
            double phi = angle*Math.PI/180;

            DPoint3 center = MPolyline.getArcCenter(p1o, p2o, angle);

            double r = center.distance(p1o);

            // An arc length of skip along radius r turns the point by skip/r radians; the sign
            // follows the arc direction.
            double dalpha = phi<0 ? -skip/r : skip/r;
            double dphi;


            if (which == MPolyline.HEAD) {
                dphi = -dalpha;
                MPolyline.rotate(center, dphi, p2);
            } else {
                dphi = dalpha;
                MPolyline.rotate(center, dphi, p1);
            }

            // The extra points are turned only when they are different objects from p1 and p2, so
            // no point is moved twice.
            if (pfront != null && pfront != p1 && pfront != p2)
                MPolyline.rotate(center, dphi, pfront);
            if (pback != null && pback != p1 && pback != p2)
                MPolyline.rotate(center, dphi, pback);
            return dalpha*180/Math.PI;
        } else {
            double r12 = p1o.distance(p2o);

            double ex12 = (p2o.x - p1o.x)/r12;
            double ey12 = (p2o.y - p1o.y)/r12;
            double ez12 = (p2o.z - p1o.z)/r12;

            double dx = ex12*skip;
            double dy = ey12*skip;
            double dz = ez12*skip;

            if (which == MPolyline.HEAD) {
                p2.x -= dx;
                p2.y -= dy;
                p2.z -= dz;
                // Negated after moving p2, so that pfront and pback are shifted by the same amount
                // p2 moved toward p1.
                dx = -dx;
                dy = -dy;
                dz = -dz;
            } else {
                p1.x += dx;
                p1.y += dy;
                p1.z += dz;
            }
            if (pfront != null && pfront != p1 && pfront != p2)
                { pfront.x += dx; pfront.y += dy; pfront.z += dz; }
            if (pback != null && pback != p1 && pback != p2)
                { pback.x += dx; pback.y += dy; pback.z += dz; }
            return 0;
        }
    }


}
