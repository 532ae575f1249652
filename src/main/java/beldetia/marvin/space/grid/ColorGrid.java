/*
 * Holds a regular 3D grid of RGB float cells stored as colorGrid[z][y][x], placed in space by a
 * GeomCalc start vector and one step length shared by all three axes. World points map to cells by
 * rounding (coordinate - start) / step, and getCoordinates maps back. set, add, smooth and blur
 * combine a new color with a cell in different ways, and getAverage6 and getByte read colors back
 * for rendering. The cell array only exists after the sized constructor or setSize, so those must
 * come before any cell access. The start vector is a GeomCalc handle released in finalize.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.util.GeomCalc;

import java.text.NumberFormat;

import javax.media.opengl.GL;

public class ColorGrid {

  /**
   * Line break used by toString.
   */
  private static final String NL = System.getProperty("line.separator");

  //start vector
  protected int start = GeomCalc.newVector(0f, 0f, 0f);
  //distance in [angstrom] between two neighboring cell's center
  protected float step = 1f;

  //grid size. sizeX = nr of cells along the x coordinate.
  protected int sizeX = 0;
  protected int sizeY = 0;
  protected int sizeZ = 0;

  //colorGrid[z][y][x][0]=red;
  float[][][][] colorGrid;


  public ColorGrid() {
  }

  /**
   * Every cell starts as black (0,0,0), which the subclasses treat as empty.
   */
  public ColorGrid(int sx, int sy, int sz){
    this.colorGrid = new float[sz][sy][sx][3];

    this.sizeX = sx;
    this.sizeY = sy;
    this.sizeZ = sz;
  }

  public void finalize(){
    GeomCalc.deleteVector(start);
  }

  /**
   * Allocates a new all-black array, so any colors already stored are lost.
   */
  public void setSize(int sx, int sy, int sz){
    this.colorGrid = new float[sz][sy][sx][3];
    this.sizeX = sx;
    this.sizeY = sy;
    this.sizeZ = sz;
  }


  /**
   * Indices are not checked, so they must lie inside the grid.
   */
  public boolean isBlack(int x, int y, int z){
    float[] c = colorGrid[z][y][x];
    if (c[0]==0 && c[1]==0 && c[2]==0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * True whenever all three channels are equal, black and white included.
   */
  public boolean isGrey(float[] c){
    if (c[0]==c[1] && c[1]==c[2]) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
    Returns the colors saved in a cell.
    @param x,y,z The index of the cell (not coordinate!).

  */
  public float[] get(int x, int y, int z){
    if (x<0 || y<0 || z<0 || x>=sizeX || y>=sizeY || z>=sizeZ){
      return null;
    }
    return colorGrid[z][y][x];
  }

  /**
    Returns the colors saved in a cell.
    @param x,y,z The coordinate of the cell.
  */
  public float[] get(double x, double y, double z){
    // Rounding picks the nearest cell center, e.g. start 0, step 0.5 and z = 1.2 give round(2.4) =
    // 2.
    int zz = (int)Math.round((z-getStartZ())/step);
    int yy = (int)Math.round((y-getStartY())/step);
    int xx = (int)Math.round((x-getStartX())/step);
    if (xx < 0 || yy < 0 || zz < 0 || xx >= sizeX || yy >= sizeY || zz >= sizeZ){
      return null;
    }
    return colorGrid[zz][yy][xx];
  }

  /**
    Returns the clamped sum of the non-black colors of the cell containing the point
    and of its six neighbors.
  */
  public float[] getAverage6(double x, double y, double z){
    // The cell and its six neighbors are read without bounds checks, so the point's cell must sit
    // at least one cell inside every border.
    int zz = (int)Math.round((z-getStartZ())/step);
    int yy = (int)Math.round((y-getStartY())/step);
    int xx = (int)Math.round((x-getStartX())/step);
    int s = 0;
    float[] c = new float[3];

    if (!isBlack(xx, yy, zz)){
      c[0] += colorGrid[zz][yy][xx][0];
      c[1] += colorGrid[zz][yy][xx][1];
      c[2] += colorGrid[zz][yy][xx][2];
      s++;
    }
    if (!isBlack(xx+1, yy, zz)){
      c[0] += colorGrid[zz][yy][xx+1][0];
      c[1] += colorGrid[zz][yy][xx+1][1];
      c[2] += colorGrid[zz][yy][xx+1][2];
      s++;
    }
    if (!isBlack(xx-1, yy, zz)){
      c[0] += colorGrid[zz][yy][xx-1][0];
      c[1] += colorGrid[zz][yy][xx-1][1];
      c[2] += colorGrid[zz][yy][xx-1][2];
      s++;
    }
    if (!isBlack(xx, yy+1, zz)){
      c[0] += colorGrid[zz][yy+1][xx][0];
      c[1] += colorGrid[zz][yy+1][xx][1];
      c[2] += colorGrid[zz][yy+1][xx][2];
      s++;
    }
    if (!isBlack(xx, yy-1, zz)){
      c[0] += colorGrid[zz][yy-1][xx][0];
      c[1] += colorGrid[zz][yy-1][xx][1];
      c[2] += colorGrid[zz][yy-1][xx][2];
      s++;
    }
    if (!isBlack(xx, yy, zz+1)){
      c[0] += colorGrid[zz+1][yy][xx][0];
      c[1] += colorGrid[zz+1][yy][xx][1];
      c[2] += colorGrid[zz+1][yy][xx][2];
      s++;
    }
    if (!isBlack(xx, yy, zz-1)){
      c[0] += colorGrid[zz-1][yy][xx][0];
      c[1] += colorGrid[zz-1][yy][xx][1];
      c[2] += colorGrid[zz-1][yy][xx][2];
      s++;
    }

    // If every cell was black, c is still (0,0,0), so clamping is skipped.
    if (s == 0) return c;

    // The colors are summed, not divided by s, so two neighbors of red 0.6 and 0.7 give 1.3,
    // clamped to 1.
    correct(c);

    return c;
  }

  /**
   * Unlike the coordinate overload, this does not check for null, so the indices must be inside
   * the grid.
   */
  public byte[] getByte(int x, int y, int z){
    byte[] ret = new byte[3];
    float[] c = get(x, y, z);

    // Channels in [0,1] scale to 0..127, staying inside the positive range of a signed byte.
    ret[0] = (byte)(c[0]*127);
    ret[1] = (byte)(c[1]*127);
    ret[2] = (byte)(c[2]*127);

    return ret;
  }

  public byte[] getByte(double x, double y, double z){
    byte[] ret = new byte[3];
    float[] c = get(x, y, z);
    if (c == null) return null;

    ret[0] = (byte)(c[0]*127);
    ret[1] = (byte)(c[1]*127);
    ret[2] = (byte)(c[2]*127);
    return ret;
  }

  /**
    @param x,y,z Cell indices (not coordinates!)
  */
  public void set(int x, int y, int z, float[] color){
    // Values are copied, so the caller's array, such as a shared sphere template, is not changed
    // by later edits of this cell.
    colorGrid[z][y][x][0] = color[0];
    colorGrid[z][y][x][1] = color[1];
    colorGrid[z][y][x][2] = color[2];
  }

  /**
   * Clamps each channel to [0,1] in place.
   */
  public void correct(float[] c){

    if (c[0] < 0) c[0] = 0;
    if (c[1] < 0) c[1] = 0;
    if (c[2] < 0) c[2] = 0;

    if (c[0] > 1) c[0] = 1;
    if (c[1] > 1) c[1] = 1;
    if (c[2] > 1) c[2] = 1;

  }
  /**
    Adds the color parameter to the current color in the given cell.
    @param x,y,z Cell indices (not coordinates!)
  */
  public void add(int x, int y, int z, float[] color){
    colorGrid[z][y][x][0] += color[0];
    colorGrid[z][y][x][1] += color[1];
    colorGrid[z][y][x][2] += color[2];
    correct(colorGrid[z][y][x]);
  }

  /**
   * Keeps the brighter value per channel, e.g. (0.2,0.8,0) with (0.5,0.1,0) gives (0.5,0.8,0).
   */
  public void smooth(int x, int y, int z, float[] color){
    float[] c = colorGrid[z][y][x];
    c[0] = c[0] > color[0] ? c[0] : color[0];
    c[1] = c[1] > color[1] ? c[1] : color[1];
    c[2] = c[2] > color[2] ? c[2] : color[2];
  }

  /**
   * Averages per channel in place, e.g. (1,0,0) with (0,0,1) gives (0.5,0,0.5).
   */
  public void blur(int x, int y, int z, float[] color){
    float[] c = colorGrid[z][y][x];
    c[0] = (c[0] + color[0])/2;
    c[1] = (c[1] + color[1])/2;
    c[2] = (c[2] + color[2])/2;
  }


  /**
    Returns the coordinates of the cell numbered (x,y,z)
  */
  public double[] getCoordinates(int x, int y, int z){
    double[] ret = new double[3];

    ret[0] = getStartX() + x * step;
    ret[1] = getStartY() + y * step;
    ret[2] = getStartZ() + z * step;

    return ret;
  }

  public void getCoordinates(int x, int y, int z, double[] v){
    v[0] = getStartX() + x * step;
    v[1] = getStartY() + y * step;
    v[2] = getStartZ() + z * step;
  }

  /**
    @return The indices of the cell nearest to the point given by (x, y, z)
  */
  public int[] getGridCoords(double x, double y, double z){
    // No bounds check, so indices can be negative or past the size; callers filter them, for
    // example through get returning null.
    int[] ret = new int[3];

    ret[0] = (int) Math.round((x - getStartX()) / step);
    ret[1] = (int) Math.round((y - getStartY()) / step);
    ret[2] = (int) Math.round((z - getStartZ()) / step);

    return ret;
  }

  /**
    @return True if the given point is inside the grid.
  */
  public boolean isInside(double x, double y, double z){
    // Uses truncation instead of the rounding in get, so a point up to one step below the start
    // truncates to 0 and passes, and an index equal to the size also passes.
    int xi = (int)((x - getStartX()) / step);
    if (xi < 0 || xi > sizeX) return false;
    int yi = (int)((y - getStartY()) / step);
    if (yi < 0 || yi > sizeY) return false;
    int zi = (int)((z - getStartZ()) / step);
    if (zi < 0 || zi > sizeZ) return false;
    return true;
  }

  /**
   * c is a GeomCalc vector handle; the test is the same as in the coordinate overload.
   */
  public boolean isInside(int c){
    int xi = (int)((GeomCalc.getX(c) - getStartX()) / step);
    if (xi < 0 || xi > sizeX) return false;
    int yi = (int)((GeomCalc.getY(c) - getStartY()) / step);
    if (yi < 0 || yi > sizeY) return false;
    int zi = (int)((GeomCalc.getZ(c) - getStartZ()) / step);
    if (zi < 0 || zi > sizeZ) return false;
    return true;
  }

  /**
    @return True if the sphere given with the radius r around the point (x, y, z) is completely inside the grid.
  */
  public boolean isFullyInside(double x, double y, double z, double r){
    // The sphere radius is truncated to whole cells, and the center's cell must be at least that
    // many cells from each border, e.g. r 1.2 with step 0.5 gives 2 cells.
    int ri = (int)(r/step);
    int xi = (int)((x - getStartX()) / step);
    if (xi < ri || xi > sizeX-ri) return false;
    int yi = (int)((y - getStartY()) / step);
    if (yi < ri || yi > sizeY-ri) return false;
    int zi = (int)((z - getStartZ()) / step);
    if (zi < ri || zi > sizeZ-ri) return false;

    return true;
  }

  public boolean isFullyInside(int c, double r){
    int ri = (int)(r/step);
    int xi = (int)((GeomCalc.getX(c) - getStartX()) / step);
    if (xi < ri || xi > sizeX-ri) return false;
    int yi = (int)((GeomCalc.getY(c) - getStartY()) / step);
    if (yi < ri || yi > sizeY-ri) return false;
    int zi = (int)((GeomCalc.getZ(c) - getStartZ()) / step);
    if (zi < ri || zi > sizeZ-ri) return false;

    return true;
  }


  public int getStart(){
    return start;
  }

  public float getStartX(){
    return GeomCalc.getX(start);
  }

  public float getStartY(){
    return GeomCalc.getY(start);
  }

  public float getStartZ(){
    return GeomCalc.getZ(start);
  }

  /**
   * The field keeps its own handle and GeomCalc.setVector receives both handles, so the caller's
   * vector is not adopted.
   */
  public void setStart(int start){
    GeomCalc.setVector(this.start, start);
  }

  public void setStart(float x, float y, float z){
    GeomCalc.setVector(start, x, y, z);
  }

  public float getStep() {
    return step;
  }

  public void setStep(float step) {
    this.step = step;
  }

  public int getSizeX(){
    return sizeX;
  }

  public int getSizeY(){
    return sizeY;
  }

  public int getSizeZ(){
    return sizeZ;
  }

  public String toString(){
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(2);

    String ret ="";
    ret += "Size: "+sizeX+", "+sizeY+", "+sizeZ+NL;
    ret += "Step: "+step+NL;
    ret += "Start: "+getStartX()+", "+getStartY()+", "+getStartZ()+NL;
    return ret;
  }


  public void drawGrid(GL gl){
    gl.glDisable(GL.GL_LIGHTING);
    gl.glPointSize(2.0f);
    gl.glBegin(GL.GL_POINTS);
    for(int k=0; k< sizeZ; k++){
      // Rows are drawn from the top y down, each point in its stored color, with lighting off so
      // glColor is used as given.
      for(int j=sizeY-1; j>=0; j--){
        for(int i=0; i<sizeX; i++){
          gl.glColor3fv(colorGrid[k][j][i], 0);
          gl.glVertex3dv(getCoordinates(i, j, k), 0);
        }
      }
    }
    gl.glEnd();
    gl.glEnable(GL.GL_LIGHTING);

  }

  /**
   * Resets every cell to black, which the subclasses read as empty.
   */
  public void emptyGrid(){
    for(int i=0; i<sizeZ; i++){
      for(int j=0; j<sizeY; j++){
        for(int k=0; k<sizeX; k++){
          colorGrid[i][j][k][0]=0;
          colorGrid[i][j][k][1]=0;
          colorGrid[i][j][k][2]=0;
        }
      }
    }

  }

  /**
    @param x1,y1,z1 grid coordinates
    @param other vector in the real world
    @return squared distance between the grid point and a vector in the real world
  */
  protected double distance2(int x1, int y1, int z1, int other){
    // Converts the cell indices to a world position (start + index * step) in a temporary vector,
    // which is deleted before returning so no GeomCalc handle is left behind.
    int v = GeomCalc.newVector(x1, y1, z1);
    GeomCalc.scale(v, step);
    GeomCalc.increase(v, start);
    double ret = GeomCalc.distance2(v, other);
    GeomCalc.deleteVector(v);
    return ret;
  }

  /**
    @param i,j,k grid coordinates
    @return length^2 of vector between the grid point and the start
  */
  protected double distance2(int i, int j, int k){
    // The start is not added, so this is the squared distance from the start, e.g. step 0.5 and
    // (2,0,0) give 1.0.
    int v = GeomCalc.newVector(i*step, j*step, k*step);
    double ret = GeomCalc.length2(v);
    GeomCalc.deleteVector(v);
    return ret;
  }



}
