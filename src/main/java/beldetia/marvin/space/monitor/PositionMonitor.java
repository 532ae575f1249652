/*
 * Single-slot monitor that keeps a copy of its element's position and passes that array to an
 * attached Control, which draws a 2D handle over the scene and turns mouse input into actions. The
 * element must be selected before setControl, because setControl asks for the selected element's
 * component. Once a control is set, setPosition updates the array and re-centres the control on
 * it. draw2DPart and locateObject both delegate to the control.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;

public class PositionMonitor extends Monitor {
  private static final int ITEM_COUNT = 1;
	
  /**
   * Passed to the control through setCenter; both getCoordinates overloads copy out of this array
   * rather than reading the element.
   */
  protected float[] position = new float[] { 0, 0, 0 };	  
	
  public void selectItem(ComponentElement item) {
    super.selectItem(item);
    item.getCoordinates(position);
  }	
  public void selectItem(GraphicComponent gc) {
    selectItem(gc.getComponentElement());
  }
  public GraphicComponent getComponent() {
    return selectedItems[0].getComponent();
  }
  /**
   * Re-reads the element's current coordinates into position; nothing here passes the new value on
   * to the control.
   */
  public void refresh() {
    selectedItems[0].getCoordinates(position);
  }
  public void getCoordinates(float[] c) {
    c[0] = position[0];
    c[1] = position[1];
    c[2] = position[2];
  }
  public void getCoordinates(ComponentElement item, float[] c) {
    c[0] = position[0];
    c[1] = position[1];
    c[2] = position[2];
  }
  public int maximumItemCount() {
    return ITEM_COUNT;
  }
  /**
   * Allocates a fresh GeomCalc vector on each call.
   */
  public int getPosition() {
    return GeomCalc.newVector(position);
  }
  /**
   * Takes a vector handle and deletes it after copying its three components, so the caller must
   * not use that handle afterwards.
   */
  void setPosition(int position) {
    this.position[0] = GeomCalc.getX(position);
    this.position[1] = GeomCalc.getY(position);
    this.position[2] = GeomCalc.getZ(position);
    if (control != null)
      control.setCenter(this.position);
    GeomCalc.deleteVector(position);
  }
  public void setPosition(float x, float y, float z) {
    position[0] = x;
    position[1] = y;
    position[2] = z;
    control.setCenter(position);
  }
  public void setPosition(float[] position) {
    this.position[0] = position[0];
    this.position[1] = position[1];
    this.position[2] = position[2];
    control.setCenter(this.position);
  }
  public boolean isVisible(ComponentElement item) {
    return true;
  }
  public void draw() {}
	
  public void draw2DPart() {
    // Nothing is drawn while the element is hidden or no control is attached.
    if (hasInvisibleItem() || control == null)
      return;
    gl.glDisable(GL.GL_LIGHTING);
    gl.glColor3bv(Colors.black, 0);
    // The control is drawn twice, first thick and black and then thinner in its own color, so the
    // black pass shows as an outline around the colored one: 3.0 against 1.5 line width and 10
    // against 8 point size.
    gl.glLineWidth(3.0f);
    gl.glPointSize(10.0f);
    gl.glEnable(GL.GL_BLEND);
    control.draw(gl, glu);
    gl.glColor3bv(control.getColor(), 0);
    gl.glLineWidth(1.5f);
    gl.glPointSize(8.0f);
    control.draw(gl, glu);
    control.drawAxes(gl);
    gl.glDisable(GL.GL_BLEND);
    gl.glEnable(GL.GL_LIGHTING);
  }
  public boolean has2DPart() {
    return true;
  }
  public Control getControl() {
    return control;
  }
  public void setControl(Control control) {
    this.control = control;
    this.control.setCenter(position);
    this.control.setComponent(getComponent());
  }
  public void control(int x, int y) {
    control.control(x, y);
  }
  public void control(int z) {
    control.control(z);
  }

  public double locateObject(int x, int y) {
    boolean flag = control.pick(x, y);
    return flag ? pickedIndicator() : -1;
  }
}
