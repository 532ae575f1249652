package beldetia.marvin.space.grid;

import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.marvin.util.GeomCalc;

import java.text.NumberFormat;

/**
 * Regular 3D float grid. Storage is indexed [z][y][x], while every accessor takes (x, y, z).
 */
public class Grid {
	private static final String NL = System.getProperty("line.separator");

		// matrix parameters
		protected float startX = 0;
		protected float startY = 0;
		protected float startZ = 0;

	protected float stepX = 1;
	protected float stepY = 1;
	protected float stepZ = 1;

	protected int sizeX = 0;
	protected int sizeY = 0;
	protected int sizeZ = 0;

	/**
	 * Our special 3 dimensional matrix.
	 */
	float [][][] grid;

	public Grid() {}

	public Grid (int sx, int sy, int sz) {
		// Allocated in z, y, x order to match the indexing used by get and set.
		grid  = new float[sz][sy][sx];
		sizeX = sx;
		sizeY = sy;
		sizeZ = sz;
	}
	
	/**
	 * Copies geometry only; the new grid holds all zeros and does not share the values of g.
	 */
	public Grid(Grid g) {
		stepX = g.stepX;
		stepY = g.stepY;
		stepZ = g.stepZ;
		startX = g.startX;
		startY = g. startY;
		startZ = g.startZ;
		sizeX = g.sizeX;
		sizeY = g.sizeY;
		sizeZ = g.sizeZ;
		grid  = new float[sizeZ][sizeY][sizeX];
	}

	public Grid (VolumetricData vd) {
		// Shares the VolumetricData array without copying it. Its size array is read in reverse
		// order: size[0] is Z and size[2] is X.
		grid   = vd.grid;
		startX = vd.origo[0];
		startY = vd.origo[1];
		startZ = vd.origo[2];
		stepX  = vd.step[0];
		stepY  = vd.step[1];
		stepZ  = vd.step[2];
		sizeX = vd.size[2];
		sizeY = vd.size[1];
		sizeZ = vd.size[0];
	}

	protected void finalize() throws Throwable {
		grid = null;
	}

	/*************** CELL COORDINATES **************/
	public int getCellX (double x) {
		// Rounds to the nearest cell centre. Example: start 0, step 0.5, x 1.3 gives 2.6, so cell
		// 3.
		return (int) Math.round((x - startX) / stepX);
	}

	public int getCellY (double y) {
		return (int) Math.round((y - startY) / stepY);
	}

	public int getCellZ (double z) {
		return (int) Math.round((z - startZ) / stepZ);
	}
	
	/**
	 * Floor, not round: this is the lower corner of the cell that contains the point, as needed
	 * for interpolation.
	 */
	public int getLesserX (double x) { return (int) Math.floor ((x - startX) / stepX); }

	public int getLesserY (double y) { return (int) Math.floor ((y - startY) / stepY); }

	public int getLesserZ (double z) { return (int) Math.floor ((z - startZ) / stepZ); }

	public float getWorldX (int x) {
		return startX + (float)x * stepX;
	}

	public float getWorldY (int y) {
		return startY + (float)y * stepY;
	}

	public float getWorldZ (int z) {
		return startZ + (float)z * stepZ;
	}

	// cell coords. no bounds checking
	public float get (int x, int y, int z) {
		return grid[z][y][x];
	}


	/*******************  CELL VALUES ***************************/

	// value of the nearest cell to world coords
	public float get (double x, double y, double z) {
		// No bounds check. A point outside the grid throws ArrayIndexOutOfBoundsException.
		return grid[getCellZ(z)][getCellY(y)][getCellX(x)];
	}

	/**
	 * Averages the nearest cell and its six face neighbours, counting only positive values;
	 * returns 0 when none is positive. A nearest cell on the outer layer makes the neighbour index
	 * leave the array.
	 */
	public float getAverage6(double x, double y, double z) {
		int zz = getCellZ(z); 
		int yy = getCellY(y);
		int xx = getCellX(x);
		int count = 0;
		
		float v = 0.0f;
		
		if ( grid[zz][yy][xx]>0.0f ) {v += grid[zz][yy][xx]; count++;}
		if ( grid[zz][yy][xx+1]>0.0f ) {v += grid[zz][yy][xx+1]; count++;}
		if ( grid[zz][yy][xx-1]>0.0f ) {v += grid[zz][yy][xx-1]; count++;}
		if ( grid[zz][yy+1][xx]>0.0f ) {v += grid[zz][yy+1][xx]; count++;}
		if ( grid[zz][yy-1][xx]>0.0f ) {v += grid[zz][yy-1][xx]; count++;}
		if ( grid[zz+1][yy][xx]>0.0f ) {v += grid[zz+1][yy][xx]; count++;}
		if ( grid[zz-1][yy][xx]>0.0f ) {v += grid[zz-1][yy][xx]; count++;}
		
		if ( count==0 ) return 0.0f;
		else return v/count;	
	}

	/**
	 * Trilinear interpolation across the cell from the lower corner to +1 on each axis. The point
	 * must be at least one cell inside the upper faces.
	 */
	public float getLinearWeighted (float x, float y, float z) {
		int zz = getLesserZ(z); 
		int yy = getLesserY(y);
		int xx = getLesserX(x);
		
		// Fraction in [0,1) across the cell. Example: step 0.5, z 1.3 gives corner 2 at 1.0, so dz
		// 0.6.
		float dz = ( z-getWorldZ(zz) )/stepZ;
		float dy = ( y-getWorldY(yy) )/stepY;
		float dx = ( x-getWorldX(xx) )/stepX;
		
		float x1 = (1-dx)*grid[zz][yy][xx] + dx*grid[zz][yy][xx+1];
		float x2 = (1-dx)*grid[zz][yy+1][xx] + dx*grid[zz][yy+1][xx+1];
		float x3 = (1-dx)*grid[zz+1][yy][xx] + dx*grid[zz+1][yy][xx+1];
		float x4 = (1-dx)*grid[zz+1][yy+1][xx] + dx*grid[zz+1][yy+1][xx+1];
		
		float y1 = (1-dy)*x1 + dy*x2;
		float y2 = (1-dy)*x3 + dy*x4;
		
		
		return (1-dz)*y1 + dz*y2;	
	}
	
	/**
	 * Sets a cell value to the grid.
	 * @param x the x cell coord
	 * @param y the y cell coord
	 * @param z the z cell coord
	 * @param v the value of the cell
	 */
	public void set(int x, int y, int z, float v) {
		grid[z][y][x] = v;
	}


	/*****************  CELL COORDINATES  *******************/
	public float [] getCoordinates (int x, int y, int z) {
		float [] ret  = new float[3];
		ret[0]    = this.startX + (float)x * stepX;
		ret[1]    = this.startY + (float)y * stepY;
		ret[2]    = this.startZ + (float)z * stepZ;
		return ret;
	}


	public int[] getCellCoordinates (double x, double y, double z) {
		int[] ret = new int[3];

		ret[0] = getCellX(x);
		ret[1] = getCellY(y);
		ret[2] = getCellZ(z);

		return ret;
	}

	public void getCellCoordinates (final double p1, final double p2, final double p3, int [] grid) {
		grid[0] = getCellX(p1);
		grid[1] = getCellY(p2);
		grid[2] = getCellZ(p3);
	}
	
	public void getCellCoordinates (final float[] xyz, int[] grid) {
		grid[0] = getCellX(xyz[0]);
		grid[1] = getCellY(xyz[1]);
		grid[2] = getCellZ(xyz[2]);
	}




	/**
	 * Checks whether a position is inside the grid.
	 * @param x the x coord to check.
	 * @param y the y coord to check.
	 * @param z the z coord to check.
	 * @return True if the coords are inside the matrix.
	 */
	public boolean isInside (double x, double y, double z) {
		int xi, yi, zi;

		xi = getCellX(x);
		// Uses >=, so a cell index equal to size is reported as outside, since get would
		// throw there.
		if (xi < 0 || xi >= sizeX) return false;

		yi = getCellY(y);
		if (yi < 0 || yi >= sizeY) return false;

		zi = getCellZ(z);
		if (zi < 0 || zi >= sizeZ) return false;

		return true;
	}

	/**
	 * Here c is a GeomCalc vector handle, read back through GeomCalc.getX, getY and getZ.
	 */
	public boolean isInside (final int c) {
		int xi, yi, zi;

		xi = getCellX(GeomCalc.getX(c));
		if (xi < 0 || xi >= sizeX) return false;

		yi = getCellY(GeomCalc.getY(c));
		if (yi < 0 || yi >= sizeY) return false;

		zi = getCellZ(GeomCalc.getZ(c));
		if (zi < 0 || zi >= sizeZ) return false;

		return true;
	}


	/*******************   MATRIX GETTERS AND SETTERS  ********************/
	public float getStartX () { return startX; }
	public float getStartY () { return startY; }
	public float getStartZ () { return startZ; }
	public void setStart (float x, float y, float z) {startX = x; startY = y; startZ = z;}

	public float getStepX () { return stepX; }
	public float getStepY () { return stepY; }
	public float getStepZ () { return stepZ; }
	public void setStep (float x, float y, float z) {stepX = x; stepY = y; stepZ = z;}

	public void setStepX (float step) {stepX = step;}
	public void setStepY (float step) {stepY = step;}
	public void setStepZ (float step) {stepZ = step;}

	public int getSizeX () { return sizeX; }
	public int getSizeY () { return sizeY; }
	public int getSizeZ () { return sizeZ; }
	public void setSize (int x, int y, int z) {
		// Reallocates, so all previous values are dropped.
		grid = new float[z][y][x];
		sizeX=x;sizeY=y;sizeZ=z;
	}


	/*******************  GRID PRINTING ***********************/
	/**
	 * Returns string representation of the box.
	 * @return String representation of the box
	 */
	public String toString () {
		String ret = "";
		ret += "Size: " + sizeX+ ", " +sizeY+ ", " + sizeZ + NL;
		ret += "Step: " + stepX + ", " + stepY + ", " + stepZ + NL;
		ret += "Start: " + startX + ", " + startY + ", " + startZ + NL;

		return ret;
	}

	/**
	 * Print out grid values.
	 */
	public void printGridValues() {
		for (int k = 0; k < sizeZ; k++) {
			// Y is printed from top to bottom, so each block looks like a picture with y
			// increasing upward.
			for (int j = sizeY-1; j >=0; j--) {
				for (int i = 0; i < sizeX; i++) {
					System.out.print(grid[k][j][i] + " ");
				}
			    System.out.println("");
			}
			System.out.println("");
		}
	}

	public String gridValuesToFormattedString() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);

		String ret = "";

		for (int k = 0; k < sizeZ; k++) {
			for (int j = sizeY-1; j >=0; j--) {
				for (int i = 0; i < sizeX; i++) {
					ret += nf.format(grid[k][j][i]) + " ";
				}
			    ret += NL;
			}
			ret += NL;
		}
  		return ret;
	}

	/**
	 * Clears the whole matrix.
	 */
	public void emptyGrid() {
		for (int i = 0 ; i < sizeZ; i++) {
			for (int j = 0; j < sizeY; j++) {
				for (int k = 0; k < sizeX; k++) {
				    grid[i][j][k] = 0;
				}
			}
		}
	}


	
	/**
	 * Gives the square of the distance between a vector and a cell.
	 *
	 * @param   x   the x cell coordinate
	 * @param   y   the y cell coordinate
	 * @param   z   the z cell coordinate
	 * @param   v2   the second vector
	 *
	 * @return  the square of the distance between x, y, z and v2
	 */
	protected double distance2 (int x, int y, int z, int v2) {
		// Builds a temporary GeomCalc vector from the world coordinates of the cell and deletes it
		// after use.
		int v1   = GeomCalc.newVector(x * stepX + startX, y * stepY + startY, z * stepZ + startZ);
		double ret = GeomCalc.distance2(v1, v2);
		GeomCalc.deleteVector(v1);

		return ret;
	}

	/**
	 * Gives the square of the length of a cell offset, scaled by the steps.
	 *
	 * @param   i   the x cell offset
	 * @param   j   the y cell offset
	 * @param   k   the z cell offset
	 *
	 * @return  the square of the length of the offset i, j, k
	 */
	protected double distance2 (int i, int j, int k) {
		int v = GeomCalc.newVector(i * stepX, j * stepY, k * stepZ);
		double ret = GeomCalc.length2(v);

		GeomCalc.deleteVector(v);

		return ret;
	}

	
}
