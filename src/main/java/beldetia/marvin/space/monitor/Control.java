package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GraphicComponent;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Base class for the various controls.
 */
public abstract class Control {

	/**
	 * the default size of the control in pixels */
	protected static final int DEFAULT_SIZE = 15;
	/**
	 * Ambient material color of the control.
	 */
	protected static float[] ambient = { 0.329412f, 0.223529f, 0.027451f, 1f };
	/**
	 * Diffuse material color of the control.
	 */
	protected static float[] diffuse = { 0.780392f, 0.568627f, 0.113725f, 1f };
	/**
	 * Specular material color of the control.
	 */
	protected static float[] specular = { 0.992157f, 0.941176f, 0.807843f, 1f };
	/**
	 * Material shininess of the control.
	 */
	protected static float shininess = 27.8974f;

	/**
	 * the screen coordinates of the control, calculated in prespective mode */
	protected double x, y;
	/**
	 * width and height of the control in pixels */
	protected int size;
	/**
	 * the center of the component */		
	protected float[] center;

	/**
	 * reference to the monitor, which created this control */
	protected Monitor monitor = null;
	/**
	 * the component to control the monitor on */
	protected GraphicComponent component = null;
	
	/**
	 * Constructs a new control.
	 */
	public Control() {
		super();
		// 15 pixels unless a subclass changes it.
		this.size = DEFAULT_SIZE;
		center = null;
	}

	/**
	 * Returns the center of the component.
	 */
	public float[] getCenter() {
		// Returns the stored array itself; setCenter likewise keeps the caller's array.
		return center;
	}

	/**
	 * Sets the given vetor to be the center of the component.
	 */
	public void setCenter(float[] center) {
		this.center = center;
	}

	/**
	 * Sets the component.
	 */
	public void setComponent(GraphicComponent gc) {
		component = gc;
	}

	/**
	 * Draws this control using <code>gl</code> on the <code>glu</code> surface.
	 * @param gl the OpenGL context to use for drawing
	 * @param glu the GLU context to use for drawing
	 */
	abstract void draw(GL gl, GLU glu);

	/**
	 * Draws the axes of the control.
	 * @param gl the OpenGL context for drawing with
	 */
	abstract void drawAxes(GL gl);

	/** 
	 * Picks this control if it has been clicked at given location.
	 * @param mx the x coordinate of the click
	 * @param my the y coordinate of the click
	 * @return true if the mouse pointer is at the control
	 */
	boolean pick(int mx, int my) {
		// The hit area is a square centered on (x, y) that is just under 2*size wide; with the
		// default size, a click has to be less than 15 pixels away on both axes.
		return (Math.abs(x - mx) < size) && (Math.abs(y - my) < size); 
	}

	/**
	 * Called when a dragging command arrives.
	 * @param x the screen x coordinate of the dragging
	 * @param y the screen y coordinate of the dragging
	 */
	public abstract void control(int x,	int y);

	/**
	 * Called when mouse wheel moved.
	 * @param wheelRotations the value of the wheel rotations 
	 */
	public abstract void control(int wheelRotations);

	/**
	 * Projects the given vector through the monitor.
	 * @param v the vector to transform
	 */
	protected void projectVector(float[] v) {
		// monitor is null by default; subclasses must set it before this is called.
		monitor.projectVector(v);		
	}

	/**
	 * Determines the control color depending on the monitor's color.
	 */
	public abstract byte[] getColor();
}
