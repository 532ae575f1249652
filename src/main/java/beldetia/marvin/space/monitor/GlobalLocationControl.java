/*
 * Moves a whole component from pointer input and draws a screen-space cross of double-headed
 * arrows at the control's center. Both control methods build a screen vector, convert it with
 * projectVector, scale it by controlMeasure, translate the component and refresh the owning
 * monitor. That monitor must therefore be a PositionMonitor. draw works in viewport pixels and
 * stores the projected center, in window coordinates, in x and y.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class GlobalLocationControl extends Control {

    /**
     * Multiplies each component of the projected vector, so a projected offset of 10 becomes 0.5.
     */
    private float controlMeasure = 0.05f;

    public GlobalLocationControl(Monitor monitor) {
        this.monitor = monitor;
    }

    public byte[] getColor() {
        return Colors.yellow;
    }

    public void control(int x, int y) {
        float[] v = new float[3];
        v[0] = x;
        v[1] = y;
        projectVector(v);
        //move in world coordinates
        v[0] *= controlMeasure;
        v[1] *= controlMeasure;
        v[2] *= controlMeasure;
        component.translate(v);
        ((PositionMonitor) monitor).refresh();
    }

    /**
     * A single value moves the component along the screen's depth axis.
     */
    public void control(int z) {
        float[] v = new float[3];
        v[2] = z;
        projectVector(v);
        //move in world coordinates
        v[0] *= controlMeasure;
        v[1] *= controlMeasure;
        v[2] *= controlMeasure;
        component.translate(v);
        ((PositionMonitor) monitor).refresh();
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
        // Subtracting the viewport origin from gluProject's window coordinates matches them to the
        // orthographic projection below, which spans 0 to the viewport width and height.
        positionWindow[0] -= viewport[0];
        positionWindow[1] -= viewport[1];

        x = positionWindow[0];
        y = positionWindow[1];

        // Both matrices are saved and replaced so the arrows are drawn in pixel units, and with
        // depth testing off the scene never hides them.
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glMatrixMode(GL.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glOrtho(0f, viewport[2], 0f, viewport[3], -1f, 1f);
        gl.glDisable(GL.GL_DEPTH_TEST);


        //drawArrow
        size += 5;


        // size grows by 5 pixels only while the arrows are drawn and is restored right after; each
        // arm ends in an arrowhead 5 pixels long and 3 wide.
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

        size -= 5;


        gl.glBegin(GL.GL_POINTS);
        gl.glVertex2dv(positionWindow, 0);
        gl.glEnd();

        // The projection matrix is still current, so it is popped first and the modelview matrix
        // after it.
        gl.glPopMatrix();
        gl.glMatrixMode(GL.GL_MODELVIEW);
        gl.glPopMatrix();

        gl.glEnable(GL.GL_DEPTH_TEST);


        // Adding the viewport origin turns x and y back into window coordinates.
        x += viewport[0];
        y += viewport[1];


    }
}
