package beldetia.calculations;

import beldetia.marvin.util.GeomCalc;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DDistanceMatrix;

/**
 * Geometric and energy calculations on a hydrogenized private copy of a molecule.
 */
public class Geometry {

	// molecule
	private Molecule mol;

	// energy stuff
	private boolean lecc = false;
	private double conformerEnergy = Double.NEGATIVE_INFINITY;

	private int inputMolDim;

	// distance tab
	private DDistanceMatrix dtab;

	// optimizer limit
	private String optlimit = "1";

	// molecule projection
	private MPOptimizer mpoptimizer;
	private double scaleFactor = 1;

	private MProgressMonitor progressMonitor = null;

	/**
	* Default constructor.
	*/
	public Geometry() {
		mpoptimizer  = new MPOptimizer();
	}

	public void setMolecule(Molecule mol) {
		inputMolDim = mol.getDim();
		// The molecule is cloned before explicit hydrogens are added, so the caller's molecule is
		// left untouched. Atom indices passed to the distance and angle methods refer to this
		// copy. The cached distance matrix is discarded.
		this.mol = mol.cloneMolecule();
		this.mol.hydrogenize(true);
		dtab = null;
		lecc = false;
	}
	
	public void setProgressMonitor(MProgressMonitor pmon) {
		progressMonitor = pmon;
	}

	public Molecule get3DMolecule() {
		return mol != null && mol.getDim()==3 ? mol : null;
	}

	public int getInputMolDim() {
		return inputMolDim;
	}

	/**
	 * Optimization limit(2D->3D). Default is 1.
	 */
	public void setOptimization(int opt) {
		optlimit = Integer.toString(opt);
	}
	
	/**
	 * Generates a more likely low energy conformer.
	 */
	public boolean calculateLowestEnergyConformer() {
		// The clean reports its outcome through the "Energy" property. Abort and failure drop the
		// molecule, so later calls that use mol need a new setMolecule().
		boolean success = mol.clean(3, "c3S{fine}L{" + optlimit + "}E", progressMonitor);
		lecc = success;
		dtab = null;
		String energyStr = mol.getProperty("Energy");
		if (energyStr != null) {
			if (energyStr.equals("CLEAN3D_ABORTED")) {
				// NaN marks an aborted run and positive infinity marks a failed one, so callers
				// can tell both apart from a real energy.
				conformerEnergy = Double.NaN;
				mol = null;
				return false;
			} else if (energyStr.equals("CLEAN3D_FAILED")) {
				conformerEnergy = Double.POSITIVE_INFINITY;
				mol = null;
				return false;
			} else {
				conformerEnergy = Double.parseDouble(energyStr);
			}
		}
		return success;
	}

	/**
	 * Returns a more likely low energy conformer of current molecule.
	 *
	 * @return  a molecule with 3D coordinates or null
	 */
	public Molecule getLowestEnergyConformer() {
		return lecc ? mol : null;
	}

	/**
	 * Calculates the energy of the molecule. Lowest DreidingEnergy means
	 * a most stable conformer.
	 */
	public void calculateDreidingEnergy() {
		// Unlike the lowest-energy variant, mol is kept even when the clean aborts or fails.
		mol.clean(3, "c2L{" + optlimit + "}E");
		dtab = null;
		String energyStr = mol.getProperty("Energy");
		if (energyStr != null) {
			if (energyStr.equals("CLEAN3D_ABORTED")) {
				conformerEnergy = Double.NaN;
			} else if (energyStr.equals("CLEAN3D_FAILED")) {
				conformerEnergy = Double.POSITIVE_INFINITY;
			} else {
				conformerEnergy = Double.parseDouble(energyStr);
			}
		}
	}

	/**
	 * Returns the Dreiding energy of the molecule, i.e. set by the last executed
	 * calculation
	 */
	public double dreidingEnergy() {
		return conformerEnergy;
	}

	private void initializeDistanceMatrix() {
		int n = mol.getAtomCount();
		dtab = new DDistanceMatrix(n);
		// Only j < i is filled, so the matrix is assumed to be symmetric.
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < i; j++) {
				dtab.setDistance(i, j, mol.getAtom(i).getLocation().distance(mol.getAtom(j).getLocation()));
			}
		}
	}

	/**
	 * Returns the distance between atom1 and atom2.
	 * If the distance matrix has been already calculated/initialized
	 * then it calculates the distance using the distance matrix and
	 * using atom coordinates otherwise.
	 */
	public double distance(int atom1, int atom2) {
		// The matrix is built lazily by longestAtomDistance() or stericHindrance(). Until then,
		// distances come directly from the coordinates.
		if (dtab == null) {
			double[] a1 = new double[] {mol.getAtom(atom1).getX(), mol.getAtom(atom1).getY(), mol.getAtom(atom1).getZ()};
			double[] a2 = new double[] {mol.getAtom(atom2).getX(), mol.getAtom(atom2).getY(), mol.getAtom(atom2).getZ()};
			return GeomCalc.distance(a1, a2);
		} else {
			return dtab.getDistance(atom1, atom2);
		}
	}

	public double angle(int atom1, int atom2, int atom3) {
		double[] a1 = new double[] {mol.getAtom(atom1).getX(), mol.getAtom(atom1).getY(), mol.getAtom(atom1).getZ()};
		double[] a2 = new double[] {mol.getAtom(atom2).getX(), mol.getAtom(atom2).getY(), mol.getAtom(atom2).getZ()};
		double[] a3 = new double[] {mol.getAtom(atom3).getX(), mol.getAtom(atom3).getY(), mol.getAtom(atom3).getZ()};
		return GeomCalc.angle(a1, a2, a3);
	}

	public double dihedral(int atom1, int atom2, int atom3, int atom4) {
		double[] a1 = new double[] {mol.getAtom(atom1).getX(), mol.getAtom(atom1).getY(), mol.getAtom(atom1).getZ()};
		double[] a2 = new double[] {mol.getAtom(atom2).getX(), mol.getAtom(atom2).getY(), mol.getAtom(atom2).getZ()};
		double[] a3 = new double[] {mol.getAtom(atom3).getX(), mol.getAtom(atom3).getY(), mol.getAtom(atom3).getZ()};
		double[] a4 = new double[] {mol.getAtom(atom4).getX(), mol.getAtom(atom4).getY(), mol.getAtom(atom4).getZ()};
		return GeomCalc.dihedral(a1, a2, a3, a4);
	}

	/**
	 * Returns the length of the longest distance between two atoms in the molecule
	 */
	public double longestAtomDistance() {
		if (dtab == null) initializeDistanceMatrix();
		return dtab.getMaxDistance();
	}

	/**
	 * The sterical hindrance of the given atom.
	 */
	public double stericHindrance(int a) {
		if (dtab == null) initializeDistanceMatrix();
		// sum += r^3/d^3
		// where r is PeriodicSystem.getCovalentRadius(a)/PeriodicSystem.getCovalentRadius(6)
		// and d is the distance between the two atoms
		double h = 0.0;
		double crad = PeriodicSystem.getCovalentRadius(6);
		for (int i=0; i<dtab.length(); i++) {
			// The atom itself and coincident atoms are skipped, which avoids division by zero.
			if (i != a && dtab.getDistance(a,i) != 0) {
				// For example, an atom whose covalent radius equals carbon's, at distance 2,
				// contributes 1/8.
				double r = PeriodicSystem.getCovalentRadius(mol.getAtom(i).getAtno())/crad;
				h += (r*r*r)/(dtab.getDistance(a,i)*dtab.getDistance(a,i)*dtab.getDistance(a,i));
			}
		}
		return h;
	}

	/**
	 * Calculates the convex hull of the molecule projection (to xy)
	 */
	public void calculateMoleculeProjection() {
		// The optimizer receives its own clone, so radius scaling does not touch mol.
		mpoptimizer.setMolecule(mol.cloneMolecule());
		if (scaleFactor!=1) {
			mpoptimizer.scaleRadii(scaleFactor);
		}
		mpoptimizer.run();
	}

	/**
	 * Returns the area of smallest oriented rectangle surrounding the
	 * molecule projection.
	 */
	public double getMinimalArea() {
		return mpoptimizer.getMinimalArea();
	}
	/**
	 * Returns the area of largest oriented rectangle surrounding (maximal) the
	 * molecule projection.
	 */
	public double getMaximalArea() {
		return mpoptimizer.getMaximalArea();
	}

	/**
	 * Returns the radius of the smallest circle surrounding the
	 * molecule projection.
	 */
	public double getMinimalRadius() {
		return mpoptimizer.getMinimalRadius();
	}

	/**
	 * Returns the maximal radius of the circle surrounding the
	 * molecule projection.
	 */
	public double getMaximalRadius() {
		return mpoptimizer.getMaximalRadius();
	}

	public void setRadiusScaleFactor(double sc) {
		scaleFactor = sc;
	}

}
