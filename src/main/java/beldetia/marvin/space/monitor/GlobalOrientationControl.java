/*
 * Rotates a component about the control's center from pointer input and draws a screen-space
 * circle with a direction mark around that center. Each input becomes a rotation vector that
 * projectVector converts to world coordinates. The vector is scaled by 0.01 and handed to
 * component.rotate with center as the pivot. draw uses the same pixel-space overlay steps as the
 * location control and stores the projected center, in window coordinates, in x and y.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GlobalOrientationControl extends Control {

    public GlobalOrientationControl(Monitor monitor) {
        this.monitor = monitor;
    }

    public byte[] getColor() {
        return Colors.yellow;
    }

    public void control(int x, int y) {
        float[] v = new float[3];
        // The drag (x, y) is turned a quarter turn into (y, -x), so the rotation axis lies in the
        // screen plane at right angles to the drag.
        v[0] = y;
        v[1] = -x;
        //rotate at current screen center by world coordinates
        projectVector(v);
        v[0] *= 0.01f;
        v[1] *= 0.01f;
        v[2] *= 0.01f;
        component.rotate(v, center);
    }

    /**
     * A single value rotates the component about the screen's depth axis.
     */
    public void control(int z) {
        float[] v = new float[3];
        v[2] = z;
        projectVector(v);
        v[0] *= 0.01f;
        v[1] *= 0.01f;
        v[2] *= 0.01f;
        component.rotate(v, center);
    }

    void drawAxes(GL gl) {
    }

    void draw(GL gl, GLU glu) {

        int[] viewport = new int[4];
        double[] modelview = new double[16];
        double[] projection = new double[16];
        double[] positionWindow = new double[3];
        gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
        gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview, 0);
        gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);
        glu.gluProject(center[0], center[1], center[2], modelview, 0, projection, 0, viewport, 0, positionWindow, 0);
        // Makes the window coordinates viewport-relative to match the pixel-sized orthographic
        // projection set below.
        positionWindow[0] -= viewport[0];
        positionWindow[1] -= viewport[1];

        x = positionWindow[0];
        y = positionWindow[1];

        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glOrtho(0f, viewport[2], 0f, viewport[3], -1f, 1f);


        gl.glDisable(GL.GL_DEPTH_TEST);


        int circlePoints = 80;


        // Each step draws its own segment between consecutive angles on a circle whose radius is
        // size pixels.
        gl.glBegin(GL.GL_LINES);

        for (int i = 0; i <= circlePoints; i++) {
            double angle1 = 2 * Math.PI * i / circlePoints;
            double angle2 = 2 * Math.PI * (i + 1) / circlePoints;
            gl.glVertex2d(positionWindow[0] + Math.cos(angle1) * size,
                    positionWindow[1] + Math.sin(angle1) * size);
            gl.glVertex2d(positionWindow[0] + Math.cos(angle2) * size,
                    positionWindow[1] + Math.sin(angle2) * size);
        }

        gl.glEnd();


        gl.glBegin(GL.GL_POINTS);
        gl.glVertex2dv(positionWindow, 0);
        gl.glEnd();

        // Draws a chevron with its tip on the circle's leftmost point, opening upwards.
        gl.glBegin(GL.GL_LINES);
        gl.glVertex2d(positionWindow[0] - size, positionWindow[1]);
        gl.glVertex2d(positionWindow[0] - size - 3, positionWindow[1] + 5);
        gl.glVertex2d(positionWindow[0] - size, positionWindow[1]);
        gl.glVertex2d(positionWindow[0] - size + 5, positionWindow[1] + 5);
        gl.glEnd();


        // Projection is popped first because it is the current matrix mode; the modelview matrix
        // and depth testing are restored after it.
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glEnable(GL.GL_DEPTH_TEST);


        // Adding the viewport origin turns x and y back into window coordinates.
        x += viewport[0];
        y += viewport[1];


    }
}
