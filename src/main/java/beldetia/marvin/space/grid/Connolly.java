package beldetia.marvin.space.grid;

import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

/**
 * Fills an AtomGrid with cell flags, then turns them into surface values: atom spheres widened by
 * the probe radius are placed, the empty cells touching them are marked as boundary, a probe
 * sphere is stamped at each boundary cell, and the remaining flags are converted.
 */
public class Connolly {

	/**
	 * The flags are distinct powers of two, so a cell value can be tested with a bit mask as well
	 * as by equality.
	 */
	static final int ATOM_VDW_CELL = 0x10;
	static final int ATOM_SAS_CELL = 0x20;
	static final int PROBE_ATOM_CELL = 0x40;
	static final int BOUNDARY_CELL = 0x80;
	
	private MoleculeIterators.MoleculeInterface mc;
	private AtomGrid ag;
	private double probeRadius;

	private int[][] atomSpheres = null;
	private int [] probeSphere = null;
	private int probeSphereRadius;
	
	private ArrayList boundary;


	/**
	 * Constructor of Connolly.
	 * @param ag on which cells the surface will calculate its properties
	 * @param mc Molecule with the atoms
	 * @param probeRadius
	 */
	public Connolly(AtomGrid ag, MoleculeIterators.MoleculeInterface mc, double probeRadius) {
	    this.boundary = new ArrayList();
		this.mc = mc;
		this.ag = ag;
		this.probeRadius = probeRadius;
		// One precomputed sphere per entry of MoleculeComponent.elementList, built in grid cells
		// from the van der Waals radius with an ATOM_SAS_CELL shell as thick as the probe radius.
		atomSpheres = new int[MoleculeComponent.elementList.length][];

		for( int i=0; i<MoleculeComponent.elementList.length; i++ ) {
			atomSpheres[i] = createSphere(
				PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]),
				ATOM_VDW_CELL, probeRadius, ATOM_SAS_CELL, false);
		}
		probeSphere = createSphere( probeRadius, PROBE_ATOM_CELL, 0, 0, false );
		probeSphereRadius = getIntRadius(probeRadius);
	}
	
	/**
	 * The order is required: boundary detection reads the ATOM_SAS_CELL values set by
	 * placeSASSpheres, and rollSphere reads the boundary list that detectBoundary fills.
	 */
	public void calculate() {
		placeSASSpheres();
		detectBoundary();
		rollSphere();
		setConnollyValues();
	}
	
	/**
	 * Returns the last element's index when atomType is not in the list, so an unknown type gets
	 * the last sphere instead of an out-of-range index.
	 */
	public int getElementSphereIndex( int atomType ) {
		int i;
		for( i=0; i<MoleculeComponent.elementList.length; i++ ) 
			if( MoleculeComponent.elementList[i] == atomType ) return i;
		return --i;
	}

	/**
	 * Place limiting atom spheres into the ag cells.
	 */
	private void placeSASSpheres () {
		int i = 0, index;
		double radius;
		MoleculeIterators.AtomIteratorInterface ai = mc.getAtomIterator(true);
		ai.reset();
		while( ai.hasNext() ) {
			// Atoms of type 111 get no sphere.
			if( ai.getAtomType() != 111 ) {
				index = getElementSphereIndex(ai.getAtomType());
				radius = PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[index]);
				placeSphere(ai.getX(), ai.getY(), ai.getZ(), atomSpheres[index], radius, false);
			}
			ai.next();
			i++;
		}
	}

	/**
	 * Detect the molecule's surface, and set the boundary cell's value to BOUNDARY_CELL.
	 * Only cells with a coord's +- 1 are processed.
	 */
	private void detectBoundary() {
		// Starts at 1 and stops at size-2 so the six neighbours read below always stay inside the
		// grid; SAS cells on the outer layer never mark neighbours.
		int i, j, k;

		for (i = 1; i < ag.getSizeX()-1; i++) {
			for (j = 1; j < ag.getSizeY()-1; j++) {
				for (k = 1; k < ag.getSizeZ()-1; k++) {
					// Only exactly ATOM_SAS_CELL counts, and only neighbours equal to 0 are
					// marked, so each boundary cell is set and listed once; a second SAS neighbour
					// already sees BOUNDARY_CELL.
					if ((ag.get( i, j, k )) == ATOM_SAS_CELL) {
						if (ag.get( i-1, j, k) == 0) {
							ag.set(i-1, j, k, BOUNDARY_CELL);
							putBoundary(i-1, j, k);
						}
						if (ag.get( i+1, j, k) == 0) {
							ag.set(i+1, j, k, BOUNDARY_CELL);
							putBoundary(i+1, j, k);
						}
						if (ag.get( i, j-1, k) == 0) {
							ag.set(i, j-1, k, BOUNDARY_CELL);
							putBoundary(i, j-1, k);
						}
						if (ag.get( i, j+1, k) == 0) {
							ag.set(i, j+1, k, BOUNDARY_CELL);
							putBoundary(i, j+1, k);
						}
						if (ag.get( i, j, k-1) == 0) {
							ag.set(i, j, k-1, BOUNDARY_CELL);
							putBoundary(i, j, k-1);
						}
						if (ag.get( i, j, k+1) == 0) {
							ag.set(i, j, k+1, BOUNDARY_CELL);
							putBoundary(i, j, k+1);
						}
					}
				}
			}
		}
	}

	/**
	 * The list stores flat x, y, z triples; rollSphere reads it back in steps of three.
	 */
	private void putBoundary( int x, int y, int z ) {
		boundary.add(new Integer(x));
		boundary.add(new Integer(y));
		boundary.add(new Integer(z));
	}

	private void rollSphere() {
		int[] cCoords = new int[3];
		int count = boundary.size()/3;

		for( int i=0; i<count; i++ ) {
			cCoords[0] = ((Integer)boundary.get(i*3)).intValue();
			cCoords[1] = ((Integer)boundary.get(i*3+1)).intValue();
			cCoords[2] = ((Integer)boundary.get(i*3+2)).intValue();

			// Rechecks the flag, but placeSphere with anyway=true never overwrites a
			// BOUNDARY_CELL, so every listed cell still passes.
			if( ((int)(ag.get(cCoords[0], cCoords[1], cCoords[2])) & BOUNDARY_CELL) != 0 ) {
				placeSphere(cCoords, probeSphere, probeSphereRadius, true);
			}
		}
	}
	
	private void setConnollyValues() {
		double v;
		for( int i=0; i<ag.getSizeX(); i++ ) {
			for( int j=0; j<ag.getSizeY(); j++ ) {
				for( int k=0; k<ag.getSizeZ(); k++ ) {
					v = ag.get(i, j, k);
					// Integer-valued flags other than SAS, such as VDW, probe and boundary, are
					// reset to 0; SAS cells get a value just above the surface threshold.
					if( v == ATOM_SAS_CELL ) ag.set(i, j, k, ag.thresholdPlusEpsilon);
					else if ( v == (int)v && v != 0 ) {
						ag.set(i, j, k, 0);
					}
				}
			}
		}
	}
	
	/**
	 * Place a sphere with SAS into a cell.
	 * @param  x   x coordinate of sphere
	 * @param  y   y coordinate of sphere
	 * @param  z   z coordinate of sphere
	 * @param  sphere  grid representation of sphere
	 * @param  radius  radius of sphere
	 * @param  anyway  if true then sets cells anyway, regardless the cell's value
	 */
	private void placeSphere (double x, double y, double z, int[] sphere, double radius, boolean anyway) {
		// The grid radius must match the extent createSphere gave the sphere, radius plus probe,
		// or the array would be indexed with the wrong size.
		int     sphereRadius = getIntRadius(radius+probeRadius);
		int[] cCoords = ag.getCellCoordinates(x, y, z);
		
		placeSphere( cCoords, sphere, sphereRadius, anyway );
	}

	/**
	 * Place a sphere into atom grid cells. Cells outside the grid are skipped.
	 * @param cCoords
	 * @param sphere
	 * @param sphereRadius
	 * @param anyway
	 */
	private void placeSphere( int[] cCoords, int[] sphere, int sphereRadius, boolean anyway ) {
		int     v;
		// Moves the corner so sphere index (sphereRadius, sphereRadius, sphereRadius) lands on the
		// given centre. The caller's array is modified.
		cCoords[0] -= sphereRadius;
		cCoords[1] -= sphereRadius;
		cCoords[2] -= sphereRadius;
		// Must equal the size used in createSphere: an edge of 2*radius cells.
		int     sphereSize = 2*sphereRadius;
		int     sphereSize2 = sphereSize*sphereSize;
		
		for (int i = 0; i < sphereSize; i++) {
			for (int j = 0; j < sphereSize; j++) {
				for (int k = 0; k < sphereSize; k++) {
					int oldv;

					// Zero entries lie outside the sphere and leave the grid unchanged.
					if ((v = sphere[i*sphereSize2+j*sphereSize+k]) == 0 ) continue;
					
					if (isValidIndex(i+cCoords[0], j+cCoords[1], k+cCoords[2])) {
						if (anyway) {
							// In anyway mode, boundary cells are kept, and an existing probe cell
							// is not rewritten by another probe cell; any other value is replaced.
							if( (oldv = (int)ag.get(i+cCoords[0], j+cCoords[1], k+cCoords[2] )) != BOUNDARY_CELL && 
								!(v == PROBE_ATOM_CELL && oldv == PROBE_ATOM_CELL)) {
								ag.set(i+cCoords[0], j+cCoords[1], k+cCoords[2], v);
							}
						} else if (ag.get(
								i + cCoords[0], j + cCoords[1], k + cCoords[2]) < ag.surfaceThreshold) {
							ag.set(i+cCoords[0], j+cCoords[1], k+cCoords[2], v);
						}
					}
				}
			}
		}
	}

	private boolean isValidIndex(int x, int y, int z) {
		return (x >= 0 && x < ag.getSizeX() && y >= 0 && y < ag.getSizeY() && z >= 0
		    && z < ag.getSizeZ());
	}

	/**
	 * Creates a sphere of inner cells with the given radius,
	 * surrounded by a shell of outer cells of the given thickness.
	 *
	 * @param radius of sphere
	 * @param type value of the inner cells
	 * @param extRadius thickness of the surrounding cells
	 * @param extType value of the surrounding cells
	 * @param empty If true then creates only surfaces, else creates a filled
	 *        sphere.
	 * @return 3 dimensional sphere.
	 */
	private int[] createSphere (double radius, int type, double extRadius, int extType, boolean empty) {
		int    gridRadius    = getIntRadius(radius);
		// Example: step 0.5, radius 1.7 and extRadius 1.4 give gridRadius round(3.4)=3 and
		// gridExtRadius round(6.2)=6, so the array is 12x12x12.
		int    gridExtRadius = getIntRadius(radius + extRadius);

		int    size = 2 * gridExtRadius;
		int []  sphere      = new int[size * size * size];

		int    radius2     = gridRadius * gridRadius;
		int    extRadius2  = gridExtRadius * gridExtRadius;
		int    d, col;

		// Only one octant is walked and mirrored eight ways. Offsets reach gridExtRadius-1, so the
		// index gridExtRadius+i stays below size; -i reaches down to index 1.
		for (int i = 0; i < gridExtRadius; i++) {
		    int i2 = i*i;
			for (int j = 0; j < gridExtRadius; j++) {
			    int j2=j*j;
			    // For a fixed i, j*j only grows, so once it passes the outer radius no later j can
			    // lie inside.
			    if( j2+i2 > extRadius2 ) break;
				for (int k = 0; k < gridExtRadius; k++) {
					d = j2+i2+k*k;
					if (d <= extRadius2 && (!empty || d > radius2)) {
						col = d <= radius2 ? type : extType;
						setCell(sphere, size, gridExtRadius + i, gridExtRadius + j, gridExtRadius + k, col);
						setCell(sphere, size, gridExtRadius + i, gridExtRadius + j, gridExtRadius - k, col);
						setCell(sphere, size, gridExtRadius + i, gridExtRadius - j, gridExtRadius + k, col);
						setCell(sphere, size, gridExtRadius + i, gridExtRadius - j, gridExtRadius - k, col);
						setCell(sphere, size, gridExtRadius - i, gridExtRadius + j, gridExtRadius + k, col);
						setCell(sphere, size, gridExtRadius - i, gridExtRadius + j, gridExtRadius - k, col);
						setCell(sphere, size, gridExtRadius - i, gridExtRadius - j, gridExtRadius + k, col);
						setCell(sphere, size, gridExtRadius - i, gridExtRadius - j, gridExtRadius - k, col);
					}
				}
			}
		}

		return sphere;
	}

	private void setCell(int [] grid, int size, int i, int j, int k, int value) {
		grid[i * size * size + j * size + k] = value;
	}

	private int getIntRadius(double radius) {
		// Uses the X step only, which assumes cubic cells.
		return (int) Math.round(radius / ag.getStepX());
	}	
}
