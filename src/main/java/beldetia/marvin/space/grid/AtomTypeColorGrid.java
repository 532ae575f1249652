/*
 * Paints per-element colors into a color grid that shares an atom grid's start, step and size, so
 * that surface vertices can take the color of the cell they fall in. The constructor first builds
 * one colored sphere template per entry of MoleculeComponent.elementList, then walks the
 * molecules, and for each one sets the shared field mc and calls placeSpheres, which stamps the
 * matching template at every atom position. Where spheres of different colors overlap, cell colors
 * are averaged. coloringSurface then reads the finished grid once per surface vertex, so it must
 * run after construction.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.opengl.GL;

public class AtomTypeColorGrid extends ColorGrid{

  /**
   * Molecule currently being stamped; the constructor loop assigns it right before each
   * placeSpheres call, which reads it.
   */
  MoleculeIterators.MoleculeInterface mc = null;
  AtomGrid atomGrid = null;
  /**
   * One flattened cube template per elementList entry, in the same order, so an index from
   * elementIndices selects the element's sphere.
   */
  private float[][][] atomSpheres = null;
  /**
   * Maps an element number from elementList to its position in that list, boxed as Integer keys
   * and values.
   */
  protected HashMap elementIndices = new HashMap();
  /**
   * Extra radius added to every van der Waals radius; stays 0 unless the surface type selects the
   * probe radius below.
   */
  protected double sas = 0;

  public AtomTypeColorGrid() {  }

  /**
    <p>Creates a colorGrid for the given molecules on the cells of an atom grid.</p>
    @param molecules The molecules which are used to create the grid.
    @param grid The atom grid whose geometry is used.
    @param surfaceType The type of the surface.
  */

  public AtomTypeColorGrid(ArrayList molecules, AtomGrid grid, String surfaceType){
    this.atomGrid = grid;
    // Only the X step is read, so every cell is treated as a cube with that edge length.
    this.step = atomGrid.getStepX();
    this.setStart(atomGrid.getStartX(), atomGrid.getStartY(), atomGrid.getStartZ());
    this.setSize(atomGrid.getSizeX(), atomGrid.getSizeY(), atomGrid.getSizeZ());

    if (surfaceType.equals("Solvent-accessible") || surfaceType.equals("Gaussian Cube")){
      sas = atomGrid.getProbeRadius();
    }

    for (int i=0; i<MoleculeComponent.elementList.length; i++){
      elementIndices.put(new Integer(MoleculeComponent.elementList[i]), new Integer(i));
    }

    // Templates are built after the step is set because getRadius divides by the step to size each
    // template.
    atomSpheres = new float[MoleculeComponent.elementList.length][][];
    for (int i=0; i<MoleculeComponent.elementList.length; i++){
      double r = PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i])
        + sas;
      atomSpheres[i] = createSphere(r, Colors.getCPKColor(MoleculeComponent.elementList[i]));
    }

    Iterator moleculeIterator = molecules.iterator();
    while (moleculeIterator.hasNext()){
      mc = (MoleculeIterators.MoleculeInterface)moleculeIterator.next();
      placeSpheres();
    }
  }

  public void finalize(){

  }

  /**
   * For each vertex, in vertex order, one putColor call is made: the grid color of the cell
   * nearest the vertex, or the surface's own color when the vertex lies outside the grid or its
   * cell is still black.
   */
  public void coloringSurface(SurfaceComponent surface){
    surface.coloring(true);
    for (int i=0; i<surface.getVertexCount(); i++){
      float x = surface.getVertexX(i);
      float y = surface.getVertexY(i);
      float z = surface.getVertexZ(i);
      byte[] c = getByte(x, y, z);
      // A black cell means no sphere reached it, so it counts as uncolored rather than as the
      // color black.
      if (c != null && (c[0] != 0 || c[1] != 0 || c[2] != 0)){
        surface.putColor(c);
      }
      else {
        surface.putColor(surface.getColor3());
      }
    }

  }

  /**
   * Converts a radius in angstrom to cells and adds a two-cell margin, e.g. radius 1.7 with step
   * 0.5 gives round(3.4)+2 = 5.
   */
  protected int getRadius(double radius){
    return (int)Math.round(radius / getStep()) + 2;
  }

  /**
   * Draws every cell center as a white point, ignoring the stored colors; lighting is turned off
   * so the point color is used as given and turned back on afterwards.
   */
  public void drawGrid(GL gl){
    gl.glDisable(GL.GL_LIGHTING);
    gl.glPointSize(2.0f);
    gl.glBegin(GL.GL_POINTS);
    for(int k=0; k< sizeZ; k++){
      for(int j=sizeY-1; j>=0; j--){
        for(int i=0; i<sizeX; i++){
          gl.glColor3fv(Colors.whiteF, 0);
          gl.glVertex3dv(getCoordinates(i, j, k), 0);
        }
      }
    }
    gl.glEnd();
    gl.glEnable(GL.GL_LIGHTING);

  }

  /**
    @param radius Radius of the sphere.
    @param value The colors (rgb) of the sphere. In [0;1].
    @return Generated sphere in a cube with 2*getRadius(radius) cells on each side.
    Only the colors are saved.
  */
  protected float[][] createSphere(double radius, float[] value){

    // With gridRadius 5 the template is a 10x10x10 cube flattened to 1000 cells, indexed
    // i*size*size + j*size + k.
    int gridRadius = getRadius(radius);
    int size = 2*gridRadius;
    int r2 = gridRadius*gridRadius;

    float[][] sphere = new float[size*size*size][3];

    // Only one octant is scanned and each hit is mirrored into eight cells; the minus side reaches
    // index 1 at most, so index 0 along each axis is never written and stays black.
    for(int i=0; i<gridRadius; i++){
      int iSquared = i*i;

      for(int j=0; j<gridRadius; j++){
        int jSquared = j*j;
        // i and j are fixed for the rest of this loop and j only grows, so once i²+j² exceeds r2
        // no later j can fall inside the sphere.
        if(jSquared+iSquared > r2) break;

        for(int k=0; k<gridRadius; k++){
          int d = jSquared+iSquared+k*k;

          if(d <= r2){
            float s = ((float)(r2-d)/r2) * 2;
            if(s > 1) s=1;
            setCell(sphere, size, gridRadius+i, gridRadius+j, gridRadius+k, value, s);
            setCell(sphere, size, gridRadius+i, gridRadius+j, gridRadius-k, value, s);
            setCell(sphere, size, gridRadius+i, gridRadius-j, gridRadius+k, value, s);
            setCell(sphere, size, gridRadius+i, gridRadius-j, gridRadius-k, value, s);
            setCell(sphere, size, gridRadius-i, gridRadius+j, gridRadius+k, value, s);
            setCell(sphere, size, gridRadius-i, gridRadius+j, gridRadius-k, value, s);
            setCell(sphere, size, gridRadius-i, gridRadius-j, gridRadius+k, value, s);
            setCell(sphere, size, gridRadius-i, gridRadius-j, gridRadius-k, value, s);
          }
        }
      }
    }

    return sphere;
  }

  protected void setCell(float[][] sphere, int size, int i, int j, int k, float[] value, float s){
    sphere[i*size*size + j*size + k][0] = value[0];
    sphere[i*size*size + j*size + k][1] = value[1];
    sphere[i*size*size + j*size + k][2] = value[2];
  }

  /**
   * Each atom's template is chosen by its atom type, and the same radius used to build that
   * template is recomputed, so the placement cube has the template's size.
   */
  private void placeSpheres(){
    MoleculeIterators.AtomIteratorInterface atomIterator = mc.getAtomIterator(true);
    atomIterator.reset();
    while(atomIterator.hasNext()){
      int index = getElementSphereIndex(atomIterator.getAtomType());
      double r = PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[index]) + sas;
      placeSphere(atomIterator.getX(), atomIterator.getY(), atomIterator.getZ(), atomSpheres[index], r);
      atomIterator.next();
    }
  }

  protected void placeSphere(double x, double y, double z, float[][] sphere, double radius){
    int sphereRadius = getRadius(radius);
    int[] cCoords = getGridCoords(x, y, z);
    placeSphere(cCoords, sphere, sphereRadius);
  }

  /**
   * sphereRadius must equal the gridRadius the template was built with, otherwise the flat index
   * below reads the template with the wrong stride.
   */
  protected void placeSphere(int[] cCoords, float[][] sphere, int sphereRadius) {
    // Shifting the center cell back by the radius lines the template's corner up with the grid, so
    // template cell gridRadius lands on the atom's cell; this changes the caller's array in place.
    cCoords[0] -= sphereRadius;
    cCoords[1] -= sphereRadius;
    cCoords[2] -= sphereRadius;

    int sphereSize = sphereRadius*2;
    int sphereSize2 = sphereSize*sphereSize;

    for (int i=0; i<sphereSize; i++){
      for (int j=0; j<sphereSize; j++){
        for (int k=0; k<sphereSize; k++){
          float[] c = sphere[i*sphereSize2 + j*sphereSize + k];

          // Black template cells lie outside the sphere and are skipped, so they never overwrite
          // colors already placed.
          if (c[0] != 0 || c[1] != 0 || c[2] != 0){
            float[] oldc = get(i+cCoords[0], j+cCoords[1], k+cCoords[2]);
            // get returns null for cells off the grid, so the parts of a sphere that stick out of
            // the grid are dropped.
            if (oldc != null){
              if (oldc[0]==0 && oldc[1]==0 && oldc[2]==0){
                set(i+cCoords[0], j+cCoords[1], k+cCoords[2], c);
              }
              else {
                // A differing color is averaged in, so later atoms weigh more: red then blue gives
                // (0.5,0,0.5), and green after that gives (0.25,0.5,0.25).
                if (oldc[0] != c[0] || oldc[1] != c[1] || oldc[2] != c[2]){
                  blur(i+cCoords[0], j+cCoords[1], k+cCoords[2], c);
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * An atom type missing from elementList prints a message and falls back to index 0, the first
   * element's sphere.
   */
  private int getElementSphereIndex(int atomType){
    if(!elementIndices.containsKey(new Integer(atomType))){
      System.out.println("Problem with "+atomType+" sphereIndex");
      return 0;
    }
    return ((Integer)elementIndices.get(new Integer(atomType))).intValue();
  }


}
