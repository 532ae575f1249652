/*
 * Moves the parent monitor's component through space and draws the on-screen handle for that move.
 * Each control call turns mouse or wheel input into a translation vector scaled by controlMeasure,
 * applies it to component, then calls refresh on the monitor; the cast means the monitor must be a
 * PositionMonitor. draw projects center into window space, draws a cross with arrowheads in pixel
 * coordinates, restores the caller's matrices and depth test, and leaves the projected point in x
 * and y.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Control which locates the parent {@link Monitor}'s component in space.
 */
public class LocalLocationControl extends Control{

    /**
     * Factor from mouse or wheel units to model translation units.
     */
    private float controlMeasure = 0.05f;

    /** Creates control which locates the parent monitor in space. */
    public LocalLocationControl(Monitor m) {
        this.monitor = m;
    }

    /** @return the orange color */
    public byte[] getColor() {
        return Colors.orange;
    }


    /** Translate the monitor component (see Monitor.getComponent())
      * in the specified direction. Mouse position coordinates are passed. */
    public void control(int x, int y) {
        float[] v = new float[3];
        // Mouse y drives the x axis and mouse x drives the y axis; a 20-pixel drag in x gives v[1]
        // = 20 * 0.05 = 1.0.
        v[0] = y * controlMeasure;
        v[1] = x * controlMeasure;
        component.translate(v);
        ((PositionMonitor) monitor).refresh();
    }

    /** Translate the monitor component (see Monitor.getComponent())
      * in the specified direction. Mouse wheel units are passed. */
    public void control(int z) {
        float[] v = new float[3];
        // Wheel input moves only along z, so 3 units give v[2] = 0.15.
        v[2] = z * controlMeasure;
        component.translate(v);
        ((PositionMonitor) monitor).refresh();
    }

    /** Draw the control's axes. */
    void drawAxes(GL gl) {
        // The push/pop pair keeps the translation to center from leaking into later drawing; each
        // axis is 5 model units long.
        gl.glPushMatrix();

        gl.glTranslated(center[0], center[1], center[2]);
        gl.glColor3fv(Colors.lightorange, 0);
        // draw the control axes
        gl.glBegin(GL.GL_LINES);
        gl.glVertex3d(0, 0, 0);
        gl.glVertex3d(5, 0, 0);
        gl.glVertex3d(0, 0, 0);
        gl.glVertex3d(0, 5, 0);
        gl.glVertex3d(0, 0, 0);
        gl.glVertex3d(0, 0, 5);
        gl.glEnd();

        gl.glPopMatrix();
    }

    /** Draws the control. */
    void draw(GL gl, GLU glu) {

        int[] viewport = new int[4];
        double[] modelview = new double[16];
        double[] projection = new double[16];
        double[] positionWindow = new double[3];

        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview, 0);
        gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);

        glu.gluProject(center[0], center[1], center[2], modelview, 0, projection, 0,
                       viewport, 0, positionWindow, 0);
        // gluProject includes the viewport origin, so it is subtracted to match the glOrtho(0,
        // width, 0, height) space set up below.
        positionWindow[0] -= viewport[0];
        positionWindow[1] -= viewport[1];

        x = positionWindow[0];
        y = positionWindow[1];

        // Both matrices are pushed here and popped at the end, so the caller's transforms survive;
        // with depth testing off, the cross is drawn over scene geometry.
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, viewport[2], 0, viewport[3], -1, 1);
        gl.glDisable(GL.GL_DEPTH_TEST);

        // Draw the control (crossed line with arrows).
        size += 5;

        // With size 10 each arm reaches 15 pixels from the center, and every arrowhead is 5 pixels
        // long and 3 wide.
        gl.glBegin(GL.GL_LINES);
            gl.glVertex2d(x - size, y);
            gl.glVertex2d(x + size, y);
            gl.glVertex2d(x - size, y);
            gl.glVertex2d(x - size + 5, y + 3);
            gl.glVertex2d(x - size, y);
            gl.glVertex2d(x - size + 5, y - 3);
            gl.glVertex2d(x + size, y);
            gl.glVertex2d(x + size - 5, y + 3);
            gl.glVertex2d(x + size, y);
            gl.glVertex2d(x + size - 5, y - 3);
            gl.glVertex2d(x, y - size);
            gl.glVertex2d(x, y + size);
            gl.glVertex2d(x, y - size);
            gl.glVertex2d(x - 3, y - size + 5);
            gl.glVertex2d(x, y - size);
            gl.glVertex2d(x + 3, y - size + 5);
            gl.glVertex2d(x, y + size);
            gl.glVertex2d(x - 3, y + size - 5);
            gl.glVertex2d(x, y + size);
            gl.glVertex2d(x + 3, y + size - 5);
        gl.glEnd();
        // Undoes the earlier growth so size does not increase on every frame.
        size -= 5;

        // draw the intersection
        gl.glBegin(GL.GL_POINTS);
            gl.glVertex2dv(positionWindow, 0);
        gl.glEnd();

        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(GL.GL_DEPTH_TEST);

        // Adds back the viewport origin, so x and y hold absolute window coordinates.
        x += viewport[0];
        y += viewport[1];
    }
}
