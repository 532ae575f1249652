package beldetia.marvin.space.monitor;

import beldetia.marvin.space.Colors;
import beldetia.marvin.util.GeomCalc;

import javax.media.opengl.GL;

/**
 * Monitor to show the angle between three atoms.
 */
public class AngleMonitor extends MeasurementMonitor {

	/**
	 * the number of items needed to display this monitor */
	private static final int ITEM_COUNT = 3;

	/**
	 * Creates a new instance with degree as unit.
	 */
	public AngleMonitor() {
		// The degree sign is the unit shown with the value.
		measure = "\u00B0";
	}

	/*
	 * computes the angle between the coordinates of the three selected items
	 */
	public double measurement() {
		// -1 means not yet computed; once set, the value is reused until it is reset to -1.
		if (measurement != -1)
			return measurement;
		// Item 1 is the vertex of the angle, between items 0 and 2.
		measurement = GeomCalc.angle(
			selectedItemCoordinates[0], 
			selectedItemCoordinates[1], 
			selectedItemCoordinates[2]); 
		return measurement;
	}

	/*
	 * returns with the number of atoms needed to display the monitor
	 */
	public int maximumItemCount() {
		return ITEM_COUNT;
	}

	/*
	 * fills the coordinates appropriate to the middle of monitor
	 */
	public void getCoordinates(float[] c) {
		// c is filled only when all three items are selected; otherwise it is left as is. The
		// middle item is the vertex.
		if (isFull())
			selectedItems[1].getCoordinates(c);
	}

	/**
	 * Draws the monitor with some style on gl.
	 */
	public void draw() {
		if (visible && !hasInvisibleItem()) {
			gl.glDisable(GL.GL_LIGHTING);
			gl.glEnable(GL.GL_BLEND);

			/* first draw a dotted black line */
			gl.glEnable(GL.GL_LINE_STIPPLE);
			// With factor 1, pattern 0xF0F0 gives 4 pixels on, 4 off.
			gl.glLineStipple(1, (short)0xF0F0);
			// This wide black line sits under the narrower colored line drawn next and shows as a
			// dark outline.
			gl.glLineWidth(4.f);
			gl.glColor3bv(Colors.black, 0);
			gl.glBegin(GL.GL_LINE_STRIP);
			gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
			gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
			gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]), 0);
			gl.glEnd();
			
			/* draw a circle */
			gl.glDisable(GL.GL_LINE_STIPPLE);
			drawCircle(
				selectedItemCoordinates[0],
				selectedItemCoordinates[1],
				selectedItemCoordinates[2]);
			gl.glEnable(GL.GL_LINE_STIPPLE);

			/* then draw a line in the monitor color */
			gl.glLineWidth(2);
			gl.glColor3bv(getMonitorColor(), 0);
			gl.glBegin(GL.GL_LINE_STRIP);
			gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]), 0);
			gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]), 0);
			gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]), 0);
			gl.glEnd();

			/* draw a circle */
			gl.glDisable(GL.GL_LINE_STIPPLE);
			drawCircle(
				selectedItemCoordinates[0],
				selectedItemCoordinates[1],
				selectedItemCoordinates[2]);
					
			// Restores the blend and lighting state that was changed at the start.
			gl.glDisable(GL.GL_BLEND);
			gl.glEnable(GL.GL_LIGHTING);
		}
	}

	/**
	 * Draws a circle between the two vectors.
	 * The center represents the vertex of the angle.
	 */
	private void drawCircle(int v1, int center, int v2) {

		// GeomCalc vectors are int handles; each one created here is deleted at the end. dir1 is
		// the same handle as a1, so it is not deleted twice.
		int a1 = GeomCalc.sub(v1, center);
		int a2 = GeomCalc.sub(v2, center);

		GeomCalc.normalize(a1);
		GeomCalc.normalize(a2);

		int dir1 = a1;

		int dir3 = GeomCalc.cross(a1, a2);
		GeomCalc.normalize(dir3);

		// dir3 is normal to the plane of the angle, and dir2 lies in that plane at a right angle
		// to a1, so the cos/sin sweep turns from a1 toward a2.
		int dir2 = GeomCalc.cross(dir3, dir1);
		GeomCalc.normalize(dir2);

		// The arc is drawn around the vertex; the pop undoes this translation.
		gl.glPushMatrix();
		gl.glTranslated(
			GeomCalc.getX(center),
			GeomCalc.getY(center),
			GeomCalc.getZ(center));

		int r = GeomCalc.newVector();

		// numer of corners of the approximizing polygon
		int circlePoints = 20;
		double angle = GeomCalc.angleRadian(a1, a2);
		gl.glBegin(GL.GL_LINE_STRIP);
		// There are 21 vertices for 20 segments, so the last point has anglei equal to angle and
		// lies on a2.
		for (int i = 0; i < circlePoints + 1; i++) {
			double anglei = (angle * i) / circlePoints;

			GeomCalc.setVector(r, 0, 0, 0);

			int sa = GeomCalc.mult(a1, (float)Math.cos(anglei));
			GeomCalc.increase(r, sa);
			int sb = GeomCalc.mult(dir2, (float)Math.sin(anglei));
			GeomCalc.increase(r, sb);
			
			GeomCalc.deleteVector(sa);
			GeomCalc.deleteVector(sb);

			// Obtuse angles get a smaller arc, with radius 0.7 instead of 1.
			if (angle > Math.PI / 2.0f)
				GeomCalc.scale(r, 0.7f);
				
			gl.glVertex3fv(GeomCalc.getVector(r), 0);
		}
		gl.glEnd();
		gl.glPopMatrix();
		
		GeomCalc.deleteVector(a1);
		GeomCalc.deleteVector(a2);
		GeomCalc.deleteVector(dir3);
		GeomCalc.deleteVector(dir2);

		GeomCalc.deleteVector(r);
	}
}
