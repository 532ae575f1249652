/*
 * Computes the straight-line distance between two selected items, given in ångström, and draws it
 * as one line segment with a black outline under the monitor color.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;

/**
 * A measurement monitor to check distance between two items.
 * A line between the two items is
 * used to visualise the underlying distance.
 */
public class DistanceMonitor extends MeasurementMonitor {

    private final static int ITEM_COUNT = 2;

    public DistanceMonitor() {
        measure = "\u00C5";
    }

    @Override
    public int maximumItemCount() {
        return ITEM_COUNT;
    }

    @Override
    public double measurement() {

        // A value of -1 means no distance has been computed yet; any other value is returned from
        // the cache.
        if (measurement != -1) {
            return measurement;
        }
        measurement = GeomCalc.distance(selectedItemCoordinates[0], selectedItemCoordinates[1]);
        return measurement;
    }

    @Override
    public void draw() {
        if (!visible || hasInvisibleItem()) {
            return;
        }


        // Lighting is off so the color stays flat. The wide black line is drawn first so the
        // narrower colored line over it leaves a dark border.
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glLineWidth(4);
        gl.glColor3bv(Colors.black, 0);
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
        gl.glEnd();
        gl.glLineWidth(2);
        gl.glColor3bv(this.getMonitorColor(), 0);
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
        gl.glEnd();

        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }
}
