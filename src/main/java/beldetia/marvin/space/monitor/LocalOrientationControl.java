package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Control which controls the orientation of the parent
 * {@link Monitor}'s component in space.
 */
public class LocalOrientationControl extends Control {

    /** Creates control which controls the orientation of the parent monitor's component. */
    public LocalOrientationControl(Monitor m) {
        this.monitor = m;
    }

    /** @return the orange color */
    public byte[] getColor() {
        return Colors.orange;
    }

    /** Rotate the monitor component (see Monitor.getComponent())
      * in the specified direction. Mouse position coordinates are passed. */
    public void control(int x, int y) {
        float[] v = new float[3];
        // Rotation per mouse unit. A 50-pixel drag gives 0.5 about that axis.
        v[0] = y * 0.01f;
        v[1] = x * 0.01f;
        // The rotation is about the control center, not the origin.
        component.rotate(v, center);
    }

    /** Rotate the monitor component (see Monitor.getComponent())
      * in the specified direction. Mouse wheel units are passed. */
    public void control(int z) {
        float[] v = new float[3];
        v[2] = z * 0.01f;
        component.rotate(v, center);
    }

    /** Draw the control's axes. */
    void drawAxes(GL gl) {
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
        // Shifts to viewport-relative pixels to match the ortho projection set up below.
        positionWindow[0] -= viewport[0];
        positionWindow[1] -= viewport[1];

        x = positionWindow[0];
        y = positionWindow[1];

        // Both matrices are pushed and reset for pixel drawing. They are popped in reverse order,
        // and depth testing is restored.
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrtho(0, viewport[2], 0, viewport[3], -1, 1);
        gl.glDisable(GL.GL_DEPTH_TEST);

        // draw the control (circle with arrows and intersection)
        int circlePoints = 80;

        gl.glBegin(GL.GL_LINE_LOOP);
        // i runs to circlePoints inclusive, so the last of the 81 vertices repeats the first. The
        // line loop closes the circle anyway.
        for (int i = 0; i <= circlePoints; i++) {
            double anglei = 2 * Math.PI * i / circlePoints;
            gl.glVertex2d(positionWindow[0] + Math.cos(anglei) * size, positionWindow[1] + Math.sin(anglei) * size);
        }
        gl.glEnd();

        // draw the intersection
        gl.glBegin(GL.GL_POINTS);
            gl.glVertex2dv(positionWindow, 0);
        gl.glEnd();

        // The arrowhead sits at the leftmost point of the circle.
        gl.glBegin(GL.GL_LINES);
            gl.glVertex2d(positionWindow[0] - size, positionWindow[1]);
            gl.glVertex2d(positionWindow[0] - size - 3, positionWindow[1] + 5);
            gl.glVertex2d(positionWindow[0] - size, positionWindow[1]);
            gl.glVertex2d(positionWindow[0] - size + 5, positionWindow[1] + 5);
        gl.glEnd();


        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();
        gl.glEnable(GL.GL_DEPTH_TEST);

        // x and y end up in window coordinates that include the viewport offset.
        x += viewport[0];
        y += viewport[1];
    }
}
