/*
 * Control that resizes the watched component by one step per input event and draws its on-screen
 * handle. Only the sign of each input axis counts: control(int) changes the z size and
 * control(int,int) changes the x and y sizes. draw projects the center into window pixels, records
 * that point in x and y, and draws nested squares there in a pixel-space overlay.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

public class ResizeControl extends Control {

  public ResizeControl(Monitor monitor) {
    this.monitor = monitor;
  }

  public void control(int z) {
    // The magnitude is dropped: z = 7 gives 1, z = -3 gives -1, and 0 leaves the size alone.
    double sz = z > 0 ? 1 : z == 0 ? 0 : -1;
    component.resize(0, 0, sz);
  }

  public void control(int x, int y) {
    double sx = x > 0 ? 1 : x == 0 ? 0 : -1;
    double sy = y > 0 ? 1 : y == 0 ? 0 : -1;
    component.resize(sx, sy, 0);
  }

  void draw(GL gl, GLU glu) {
    int[] viewport = new int[4];
    double[] modelview = new double[16];
    double[] projection = new double[16];
    double[] positionWindow = new double[3];
    
    gl.glGetIntegerv(GL.GL_VIEWPORT, viewport, 0);
    gl.glGetDoublev(GL.GL_MODELVIEW_MATRIX, modelview, 0);
    gl.glGetDoublev(GL.GL_PROJECTION_MATRIX, projection, 0);

    // Maps the 3D center to window coordinates using the matrices currently in effect.
    glu.gluProject(center[0], center[1], center[2], modelview, 0, projection, 0, viewport, 0, positionWindow, 0);

    // The orthographic projection below spans 0 to the viewport's width and height, so the point
    // is made viewport-relative first; the last lines add the offset back so x and y end up in
    // window coordinates.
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
    gl.glOrtho(0, viewport[2], 0, viewport[3], -1, 1);

    // Depth testing is off so the handle is drawn over the scene geometry.
    gl.glDisable(GL.GL_DEPTH_TEST);
    // The inner square has half-side size/3 and the outer square half-side size; for example size
    // 12 gives an 8-pixel square and a 24-pixel square, joined by a line between their upper-right
    // corners.
    double sp2 = size / 3.0;
    gl.glBegin(GL.GL_LINE_STRIP);
    gl.glVertex2d(positionWindow[0] - sp2, positionWindow[1] - sp2);
    gl.glVertex2d(positionWindow[0] + sp2, positionWindow[1] - sp2);
    gl.glVertex2d(positionWindow[0] + sp2, positionWindow[1] + sp2);
    gl.glVertex2d(positionWindow[0] - sp2, positionWindow[1] + sp2);
    gl.glVertex2d(positionWindow[0] - sp2, positionWindow[1] - sp2);
    gl.glEnd();

    gl.glBegin(GL.GL_LINE_STRIP);
    gl.glVertex2d(positionWindow[0] - size, positionWindow[1] - size);
    gl.glVertex2d(positionWindow[0] + size, positionWindow[1] - size);
    gl.glVertex2d(positionWindow[0] + size, positionWindow[1] + size);
    gl.glVertex2d(positionWindow[0] - size, positionWindow[1] + size);
    gl.glVertex2d(positionWindow[0] - size, positionWindow[1] - size);
    gl.glEnd();
		
    gl.glBegin(GL.GL_LINES);
    gl.glVertex2d(positionWindow[0] + sp2, positionWindow[1] + sp2);
    gl.glVertex2d(positionWindow[0] + size, positionWindow[1] + size);
    gl.glEnd();
		
    // The projection matrix is current here, so it is popped first and the modelview one after it.
    gl.glPopMatrix();
    gl.glMatrixMode(GL.GL_MODELVIEW);
    gl.glPopMatrix();
    gl.glEnable(GL.GL_DEPTH_TEST);
    x += viewport[0];
    y += viewport[1];
  }

  void drawAxes(GL gl) {}

  public byte[] getColor() { return Colors.yellow; }
}
