/*
 * Stores one float property value per grid cell and turns values into colors through its Palette.
 * Values are built up with add, then read per cell or at world points rounded to the nearest cell.
 * They are used to color the vertices of a surface or to draw every cell as an OpenGL point.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.space.util.Palette;

import javax.media.opengl.GL;

public class PropertyGrid extends Grid {

	public Palette pal = new Palette();

	public PropertyGrid() {
		super();
	}

	/**
	 * Copies the parent's start, step and size but allocates a new all-zero array, so no cell
	 * values are inherited.
	 */
	public PropertyGrid(AtomGrid parent) {
		super( parent );
	}

	/**
	 * Adds a value to a cell; cell coords outside the grid are ignored.
	 * @param x the x cell coord
	 * @param y the y cell coord
	 * @param z the z cell coord
	 * @param value the value to add
	 */
	public void add(int x, int y, int z, float value) {
		// Out-of-range coordinates are dropped silently, so callers may add over a region that
		// runs past the grid edges.
		if ( (0<=x && x<sizeX) && (0<=y && y<sizeY) && (0<=z && z<sizeZ) ) {
			grid[z][y][x] += value;
		}
	}

	public float [] getColor(int i, int j, int k) {
		return pal.getColor(grid[k][j][i]);
	}

	/**
	 * Rounds like getCellX, e.g. start 0, step 0.5, x = 1.3 gives 2.6, so cell 3; there is no
	 * bounds check.
	 */
	public float [] getColor(double x, double y, double z) {
		int i = (int) Math.round((x - getStartX()) / stepX);
		int j = (int) Math.round((y - getStartY()) / stepY);
		int k = (int) Math.round((z - getStartZ()) / stepZ);
		return getColor(i, j, k);
	}

	public void setPalette() {

	}

	public void coloringSurface(SurfaceComponent surface) {
		double v;

		surface.coloring(true);
		for ( int i=0; i<surface.getVertexCount(); i++) {
			float x = surface.getVertexX(i);
			float y = surface.getVertexY(i);
			float z = surface.getVertexZ(i);

			v = get(x, y, z);

			// A value outside the palette range keeps the surface's own color, so exactly one
			// color is still put per vertex, in vertex order.
			if ( pal.inside(v) ) surface.putColor( pal.getByteColor(v) );
			else surface.putColor( surface.getColor3() );
		}
	}

	public void coloringSurfaceWithAverage(SurfaceComponent surface) {
		double v;

		surface.coloring(true);
		for ( int i=0; i<surface.getVertexCount(); i++) {
			float x = surface.getVertexX(i);
			float y = surface.getVertexY(i);
			float z = surface.getVertexZ(i);

			v = getAverage6(x, y, z);

			if ( pal.inside(v) ) surface.putColor( pal.getByteColor(v) );
			else surface.putColor( surface.getColor3() );
		}
	}


	public void drawGrid(GL gl, Palette pal) {
		// Lighting is turned off so points show the raw palette color, and it is switched back on
		// afterwards whatever it was before.
		gl.glDisable(GL.GL_LIGHTING);

		gl.glPointSize(2.0f);

		gl.glBegin(GL.GL_POINTS);

		for ( int k=0; k<sizeZ; k++) {
			for ( int j=sizeY-1; j>=0;j--) {
				for ( int i=0; i<sizeX; i++ ) {
					gl.glColor3fv( pal.getColor(grid[k][j][i]), 0 );
		  			gl.glVertex3fv( getCoordinates(i, j, k), 0 );
				}
			}
		}

		gl.glEnd();

		gl.glEnable(GL.GL_LIGHTING);
	}
}
