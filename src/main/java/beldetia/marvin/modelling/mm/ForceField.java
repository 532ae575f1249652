/*
 * Computes a molecular mechanics energy and its Cartesian gradient for one molecule, and serves as
 * the objective function for a gradient optimizer. The constructor copies atom positions into the
 * flat array crd, and init then builds the components: bonds from the bond table, angles from bond
 * pairs that share an atom, dihedrals from angle pairs that share a bond, inversions at
 * three-connected atoms, and a bit set of non-bonded pairs. calc flushes every component's cache
 * and runs calcFF on each in list order. Each calcFF adds to totalEnergy and writes into gradient
 * through FFAtom.addD. One reused FFLongRange instance then handles each marked pair. Coordinates
 * must arrive through setVariables, which keeps crdDump equal to crd; calc refuses to run when the
 * two differ.
 */
package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Vector;

/**
 * Molecular Mechanics force field core algorithm.
 */
public abstract class ForceField extends MolGeom implements GradientOptimization.FunctionToMinimize {
	/**
	 * The observer can be set only once, whether here or through the constructor; a second
	 * assignment throws.
	 */
	public void setMMDiagnosticObserver(MMDiagnosticObserver obs) {
		if (diagnosticObserver != null) {
			throw new UnsupportedOperationException(
					"Error! Diagnostic observer overriden.");
		}
		diagnosticObserver = obs;
	}

	public void showSteps() {
	}

	private void updateCoords() {
	}

	/**
	 * Added to zero-based atom indices in the toString outputs, so printed labels start at 1.
	 */
	private static final int ATOM_LABEL_SHIFT = 1;

	/**
	 * Bit indices into whatToCalc. In this class only DISABLE_VDW is read, by calc.
	 */
	public static final int DISABLE_BOND = 0;
	public static final int DISABLE_ANGLE = 1;
	public static final int DISABLE_DIHEDRAL = 2;
	public static final int DISABLE_INVERSION = 3;
	public static final int DISABLE_VDW = 4;

	/**
	 * Indexed by atom sequence number and filled by calcAtoms; entry i reads and writes crd and
	 * gradient at offset 3*i.
	 */
	protected FFAtom[] atoms;
	/**
	 * Holds every component in build order: bonds first, then angles, then dihedrals and
	 * inversions mixed together. calc relies on bonds coming first, because bond calcGeom
	 * refreshes the vectors that later components read.
	 */
	public Vector ffComp;
	/**
	 * A single long-range component whose two atoms are reassigned for every marked pair in calc.
	 */
	public FFLongRange vdw;

	protected MoleculeGraph mol;

	/**
	 * Flat x, y, z triples, with atom i at indices 3i to 3i+2. crdDump is a value copy of crd that
	 * calc compares against, to detect changes made without setVariables.
	 */
	protected double[] crd;
	protected double[] crdDump;
	/**
	 * gradient holds the unscaled energy derivatives; gradientScaled holds the same values times
	 * SCALE_FOR_OPTIMIZER and is filled lazily by getFunctionGradient.
	 */
	protected double[] gradient;
	protected double[] gradientScaled;
	/**
	 * ctab[i] lists the neighbours of atom i; btab[i][j] is the bond index between atoms i and j,
	 * or -1 when they are not bonded.
	 */
	protected final int[][] ctab;
	protected final int[][] btab;
	private boolean useMinkowski3DCleaner = false;

	protected double totalEnergy = 0;
	/**
	 * Dirty flag: when it is false, calc returns at once and totalEnergy and gradient keep their
	 * last values.
	 */
	private boolean coordinatesChanged = true;
	/**
	 * A value of -1 means no cut-off. cutOffForVDWsq is set only by setCutOffForVDW, so both must
	 * be changed through it.
	 */
	protected double cutOffForVDW = -1;
	protected double cutOffForVDWsq;
	/**
	 * Multiplies both the energy and the gradient handed to the optimizer.
	 */
	protected double SCALE_FOR_OPTIMIZER = 0.0015936001019904065;
	/**
	 * bondsOfAtom[i] lists the bond indices of atom i, in the column order of btab.
	 */
	protected int[][] bondsOfAtom; // bonds of an atomSeqInMol
	private boolean wishCheckGradient = false;
	/**
	 * When false, calcFF implementations add energy only, and calc leaves the gradient array
	 * untouched.
	 */
	protected boolean wishDerivates = true;
	/**
	 * null means every component is enabled.
	 */
	protected BitSet whatToCalc;
	private MoleculeGraph m;
	/**
	 * Bit n*i+j (n atoms, i < j) marks a non-bonded pair accepted by acceptVDWBetween.
	 */
	private BitSet atomPairsForLongRange;
	FFLongRange longRange;
	protected MMDiagnosticObserver diagnosticObserver = null;

	/**
	 * Cleared whenever calc recomputes the gradient, so getFunctionGradient rescales it once per
	 * evaluation.
	 */
	private boolean gradientIsScaled = false;

	public double getAngleScaleAtDihedralsLimit() {
		return angleScaleAtDihedralsLimit;
	}

	public void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit) {
		this.angleScaleAtDihedralsLimit = angleScaleAtDihedralsLimit;
	}

	public double getAngleScaleAtInverionLimit() {
		return angleScaleAtInversionLimit;
	}

	public void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit) {
		this.angleScaleAtInversionLimit = angleScaleAtInversionLimit;
	}

	/**
	 * A negative limit turns scaling off: scaleForAngle returns 1.0 for any negative limit.
	 */
	private double angleScaleAtDihedralsLimit = -1.0;
	private double angleScaleAtInversionLimit = -1.0;

	public ForceField(MoleculeGraph mol, boolean aromatize) {
		this(mol, aromatize, null);
	}

	public ForceField(MoleculeGraph mol, boolean aromatize,
			MMDiagnosticObserver obs) {
		// When aromatize is true, the clone is aromatized and used, so the caller's molecule keeps
		// its bonds. The ctab and btab tables below are still read from the passed molecule. init
		// is not called here; components exist only after init runs.
		m = mol;
		if (obs != null) {
			diagnosticObserver = obs;
		}
		if (aromatize) {
			m = (MoleculeGraph) mol.clone();
			m.aromatize();
		}
		ffComp = new Vector();
		this.mol = m;
		ctab = mol.getCtab();
		btab = mol.getBtab();
		crd = new double[mol.getAtomCount() * 3];
		crdDump = new double[mol.getAtomCount() * 3];
		gradient = new double[mol.getAtomCount() * 3];
		gradientScaled = new double[mol.getAtomCount() * 3];
		// Needs btab, which is assigned just above.
		calcBondsOfAtom();
		int j = 0;
		// Positions come from m, which is the aromatized clone when one was made.
		for (int i = 0; i < m.getAtomCount(); i++) {
			crd[j++] = m.getAtom(i).getX();
			crd[j++] = m.getAtom(i).getY();
			crd[j++] = m.getAtom(i).getZ();
		}

		// crdDump starts equal to crd, so the first calc passes its mirror check.
		for (int i = 0; i < crd.length; i++) {
			crdDump[i] = crd[i];
		}
	}

	/**
	 * @param atom1
	 *            the number of one of the atoms it is connected to
	 * @param atom2
	 *            the number of the other atom it is connected to
	 * @return the equilibrium bond length
	 */
	public abstract double getEqulibriumBondLength(int atom1, int atom2);

	protected void init() {
		try {
			// calcAtoms must come first because createFFBond receives entries of atoms. If any
			// factory throws FFComponentException, the message is printed and building stops,
			// keeping whatever components were already added.
			calcAtoms();
			// Bonds are collected in upper-triangle scan order (i < j), so each bond is met once.
			// They are sorted by bond index further below, so that bonds[k] is the bond with
			// sequence k, which the bondsOfAtom lookups require.
			FFBond[] bonds = new FFBond[mol.getBondCount()];
			int c = 0;
			// The largest index used is n*(n-2)+(n-1) = n²-n-1, which fits in (n-1)*n bits.
			// Example with n = 4: pair (0,2) maps to bit 2 and pair (2,3) maps to bit 11, in a set
			// of size 12.
			atomPairsForLongRange = new BitSet((m.getAtomCount() - 1)
					* m.getAtomCount());
			for (int i = 0; i < mol.getAtomCount() - 1; i++) {
				for (int j = i + 1; j < mol.getAtomCount(); j++) {
					if (btab[i][j] > -1) { // if there is a bond
						bonds[c] = createFFBond(atoms[i], atoms[j], mol.getBond(
								btab[i][j]).getType(), btab[i][j]);
						ffComp.add(bonds[c++]);
					} else {
						if (acceptVDWBetween(i, j)) {
							int pos = m.getAtomCount() * i + j;
							atomPairsForLongRange.set(pos, true);
						}
					}
				}
			}
			// Created after all pairs are marked; calc assigns its atoms pair by pair.
			vdw = createFFLongRange();
			Arrays.sort(bonds, new Comparator() {

				public int compare(Object o1, Object o2) {
					FFBond m1 = (FFBond) o1;
					FFBond m2 = (FFBond) o2;
					return m1.getBondSeqInMol() - m2.getBondSeqInMol();
				}

			});

			// Each unordered pair of bonds at an atom gives one candidate angle; an atom with 4
			// bonds gives 6. A null from createFFAngle drops the candidate.
			int anglesStart = ffComp.size();
			for (int i = 0; i < bondsOfAtom.length; i++) {
				if (bondsOfAtom[i].length > 1) {
					for (int j = 0; j < bondsOfAtom[i].length - 1; j++) {
						for (int k = j + 1; k < bondsOfAtom[i].length; k++) {
							FFBond b1 = bonds[bondsOfAtom[i][j]];
							FFBond b2 = bonds[bondsOfAtom[i][k]];
							FFAngle fa;
							if ((fa = createFFAngle(b1, b2)) != null) {
								ffComp.add(fa);
							}
						}
					}
				}
			}

			int anglesStop = ffComp.size();

			// Compares each angle with every later angle. Dihedrals appended during the loop land
			// past anglesStop, so the indices scanned here always hold angles.
			for (int i = anglesStart; i < anglesStop - 1; i++) {
				FFAngle angle1 = (FFAngle) ffComp.get(i);
				int a1 = angle1.getA2().getID();
				int a1b1 = angle1.getB1().getBondSeqInMol();
				int a1b2 = angle1.getB2().getBondSeqInMol();
				FFAngle angle2 = null;
				FFAngle angle3 = null;
				boolean invFound = false;
				for (int j = i + 1; j < anglesStop; j++) {
					FFAngle angle = (FFAngle) ffComp.get(j);
					int a2 = angle.getA2().getID();
					if (a1 == a2) {
						// At a centre with exactly three neighbours there are three angles. Only
						// the first of them sees two later partners, so invFound becomes true once
						// per centre; later angles at that centre find one partner at most. A
						// fourth match clears the flag.
						if (ctab[a1].length == 3) {
							if (angle2 == null) {
								angle2 = angle;
							} else {
								if (angle3 == null) {
									angle3 = angle;
									invFound = true;
								} else {
									invFound = false;
								}
							}
						}
					} else {
						int a2b1 = angle.getB1().getBondSeqInMol();
						int a2b2 = angle.getB2().getBondSeqInMol();
						FFDihedral fd;
						// Angles with different centres that share a bond form the chain a-b-c-d
						// that a dihedral needs.
						if (a1b1 == a2b1 || a1b1 == a2b2 || a1b2 == a2b1
								|| a1b2 == a2b2) {
							if ((fd = createFFDihedral(angle1, angle)) != null) {
								ffComp.add(fd);
							}
						}
					}
				}
				if (invFound) {
					// Three inversions are made, each with a different angle first, so each of the
					// three bonds takes the out-of-plane role in turn. The second and third are
					// added only when the first is not null.
					FFInversion inv = createFFInversion(angle1, angle2, angle3);
					if (inv != null) {
						ffComp.add(inv);
						ffComp.add(createFFInversion(angle2, angle1, angle3));
						ffComp.add(createFFInversion(angle3, angle2, angle1));
					}
				}
			}
			// Runs after every dihedral exists, so any per-bond dihedral count read by
			// calcFactorForDihedral is already final. The ClassCastException skips the inversions
			// that are interleaved with the dihedrals.
			for (int i = anglesStop; i < ffComp.size(); i++) {
				try {
					FFDihedral d = (FFDihedral) ffComp.elementAt(i);
					calcFactorForDihedral(d);
				} catch (ClassCastException e) {
					// not a dihedral component
				}
			}
		} catch (FFComponentException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Counts the neighbours of atom whose atomic number equals atomicNum.
	 */
	protected int neighAt(int atom, int atomicNum) {
		int b = 0;
		for (int j = 0; j < ctab[atom].length; j++) {
			MolAtom a = null;
			a = mol.getAtom(ctab[atom][j]);
			if (a.getAtno() == atomicNum) {
				b++;
			}
		}
		return b;
	}

	/**
	 * Bonds are checked in bondsOfAtom order. Two double bonds, or any triple bond met first, give
	 * 1. The first double bond or bond type 4 returns its own type, and otherwise the result is 3.
	 * Example: bond types 1, 2, 3 return 2, because the double bond is reached before the triple.
	 */
	protected int getHybr(int atomSeq) {
		int[] batom = bondsOfAtom[atomSeq];
		if (batom.length == 2 && mol.getBond(batom[0]).getType() == 2
				&& mol.getBond(batom[1]).getType() == 2) {
			return 1; // mind 3 connected atoms with 2 double bonds
		}
		int b;
		for (int j = 0; j < batom.length; j++) {
			b = mol.getBond(batom[j]).getType();
			if (b == 3) {
				return 1;
			}
			if (b == 2 || b == 4) {
				return b;
			}
		}
		return 3;
	}

	/**
	 * Uses repeated multiplication, with a reciprocal for negative exponents: intPow(2, -2)
	 * computes r = 4 and returns 0.25, and e = 0 returns 1.
	 */
	protected static double intPow(double a, int e) {
		double r = 1;
		int ee = Math.abs(e);
		for (int i = 0; i < ee; i++) {
			r *= a;
		}
		return (e < 0) ? 1 / r : r;
	}

	/**
	 * Two passes over each row: the first counts the bonds so the array can be sized exactly, the
	 * second fills it.
	 */
	protected void calcBondsOfAtom() {
		bondsOfAtom = new int[mol.getAtomCount()][];
		for (int i = 0; i < btab.length; i++) {
			int c = 0;
			for (int j = 0; j < btab[i].length; j++) {
				if (btab[i][j] > -1)
					c++;
			}
			bondsOfAtom[i] = new int[c];
			c = 0;
			for (int j = 0; j < btab[i].length; j++) {
				if (btab[i][j] > -1)
					bondsOfAtom[i][c++] = btab[i][j];
			}
		}
	}

	/**
	 * Returns true if could be a Van der Waals interaction between the atoms
	 */
	protected abstract boolean acceptVDWBetween(int atom1atomSeqInMol,
			int atom2atomSeqInMol);

	protected abstract FFAtom createFFAtom(int atomSeqInMol);

	protected abstract FFBond createFFBond(FFAtom a1, FFAtom a2, int type,
			int bondSeqInMol);

	protected abstract FFLongRange createFFLongRange();

	/**
	 * init skips a null returned from createFFAngle or createFFDihedral.
	 */
	protected abstract FFAngle createFFAngle(FFBond bond1, FFBond bond2)
			throws FFComponentException;

	protected abstract FFDihedral createFFDihedral(FFAngle angle1,
			FFAngle angle2) throws FFComponentException;

	protected abstract void calcFactorForDihedral(FFDihedral d);

	protected abstract FFInversion createFFInversion(FFAngle angle1,
			FFAngle angle2, FFAngle angle3) throws FFComponentException;

	protected void calcAtoms() {
		atoms = new FFAtom[mol.getAtomCount()];
		for (int i = 0; i < mol.getAtomCount(); i++) {
			atoms[i] = createFFAtom(i);
		}
	}

	/**
	 * Returns a cosine only when both vectors have unit length. The clamp keeps Math.acos defined
	 * despite rounding.
	 */
	protected static double myCos(double[] a, double[] b) {
		return cleanTrig(V.dot(a, b));
	}

	/**
	 * Clamps to [-1, 1]; for example 1.0000000002 becomes 1.0.
	 */
	protected static double cleanTrig(double trigonometric) {
		return Math.max(-1.0, Math.min(1.0, trigonometric));
	}

	public static class FFComponentException extends Exception {

		public FFComponentException(String message) {
			super(message);
		}

	}

	/**
	 * calc_E_dE sets e and dE, the derivative of the energy with respect to the component's own
	 * coordinate (length, angle, torsion or inversion). calcFF turns dE into Cartesian gradient
	 * terms, and flush clears cached geometry before each evaluation.
	 */
	protected abstract class FFComponent {
		double e;
		double dE;

		public abstract void calcFF();

		/**
		 * doesn't add the derivates
		 */
		protected abstract void calc_E_dE();

		public abstract void flush();

		public double getDE() {
			return dE;
		}

		public double getE() {
			return e;
		}

	}

	/**
	 * A handle that maps one atom index onto the shared crd and gradient arrays; equality compares
	 * atom indices only.
	 */
	public class FFAtom {

		private int atomSeqInMol;

		public FFAtom(int atom) {
			atomSeqInMol = atom;
		}

		public int getID() {
			return atomSeqInMol;
		}

		public boolean equals(FFAtom a) {
			return atomSeqInMol == a.getID();
		}

		/**
		 * @param i
		 *            working with x if i = 0 , y if i = 1 and z if i = 2
		 * @param d
		 *            the value to add
		 */
		public void addD(int i, double d) {
			addD(i, d, gradient);
		}

		/**
		 * @param i
		 *            working with x if i = 0 , y if i = 1 and z if i = 2
		 * @param d
		 *            the value to add
		 */
		public void addD(int i, double d, double[] myGradient) {
			// Component k of atom i lives at index 3i+k. Accumulation is additive, so callers must
			// zero the target array first, as calc does for gradient.
			myGradient[atomSeqInMol * 3 + i] += d;
		}

		/**
		 * @param i
		 *            0 for x, 1 for y, 2 for z coordinate
		 */
		public double getCoordinate(int i) {
			return crd[atomSeqInMol * 3 + i];
		}

		/**
		 * @param i
		 *            0 for x, 1 for y, 2 for z coordinate
		 */
		public void setCoordinate(int i, double c) {
			crd[atomSeqInMol * 3 + i] = c;
		}

		public int getPos() {
			return atomSeqInMol * 3;
		}

		public String toString() {
			return "AtomSeq: " + (atomSeqInMol + ATOM_LABEL_SHIFT);
		}
	}

	/**
	 * Holds the vector from a1 to a2, its length and its unit vector. In calcFF the length
	 * derivative with respect to a2 is the unit vector and with respect to a1 its negative, so the
	 * two atoms get opposite contributions of size dE.
	 */
	protected abstract class FFVector extends FFComponent {

		public String toString() {
			NumberFormat f = new DecimalFormat("0.00");
			String s = "between: " + (a1.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a2.getID() + ATOM_LABEL_SHIFT) + " L:" + f.format(length);
			return s;
		}

		protected FFAtom a1;
		protected FFAtom a2;
		protected double[] vec;
		protected double[] normalizedVec;
		protected double length = -1.0;
		protected boolean valuesFilled = false;

		public FFVector(FFAtom a1, FFAtom a2) {
			this();
			this.a1 = a1;
			this.a2 = a2;
		}

		public FFVector() {
			vec = new double[3];
			normalizedVec = new double[3];
		}

		public void setA1(FFAtom a1) {
			this.a1 = a1;
		}

		public void setA2(FFAtom a2) {
			this.a2 = a2;
		}

		public FFAtom getA1() {
			return a1;
		}

		public FFAtom getA2() {
			return a2;
		}

		public double[] getVector() {
			calcGeom();
			return vec;
		}

		public double getLength() {
			calcGeom();
			return length;
		}

		public double[] getNormalizedVector() {
			calcGeom();
			return normalizedVec;
		}

		protected abstract boolean calcGeom();

		public void calcFF() {
			// A false result, which happens for a long-range pair beyond the cut-off, skips both
			// energy and gradient.
			if (!calcGeom()) {
				return;
			}
			calc_E_dE();
			totalEnergy += getE();
			if (wishDerivates) {
				a2.addD(0, normalizedVec[0] * getDE());
				a2.addD(1, normalizedVec[1] * getDE());
				a2.addD(2, normalizedVec[2] * getDE());

				a1.addD(0, normalizedVec[0] * getDE() * -1);
				a1.addD(1, normalizedVec[1] * getDE() * -1);
				a1.addD(2, normalizedVec[2] * getDE() * -1);
			}
		}

		public void flush() {
			valuesFilled = false;
		}

	}

	protected abstract class FFLongRange extends FFVector {
		public FFLongRange() {
			super();
		}

		/**
		 * Results are cached until flush. The cut-off test compares squared values to avoid a
		 * sqrt: with cut-off 8 (stored as 64), a pair at lengthSq 70 returns false and leaves
		 * valuesFilled false.
		 */
		protected boolean calcGeom() {
			if (valuesFilled)
				return true;
			vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
			vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
			vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
			double lengthSq = vec[0] * vec[0] + vec[1] * vec[1] + vec[2]
					* vec[2];
			if (cutOffForVDW > -1 && cutOffForVDWsq < lengthSq)
				return false;
			length = Math.sqrt(lengthSq);
			V.copyV(normalizedVec, vec);
			V.normalizeSafe(normalizedVec);
			valuesFilled = true;
			return true;
		}
	}

	protected abstract class FFBond extends FFVector {

		public String toString() {
			String s = "Bond " + super.toString();
			s += " bondSeqInMol: " + bondSeqInMol + " Type: " + type
					+ " dihedralCount: " + dihedralCount;
			return s;
		}

		private int bondSeqInMol = -1;
		private double[] ivec;
		private double[] inormalizedVec;
		private int type;

		protected boolean wishScale = false;

		private int dihedralCount = 0;

		public FFBond(FFAtom a1, FFAtom a2, int type, int bondSeqInMol,
				boolean wishScale) {
			super(a1, a2);
			this.type = type;
			this.bondSeqInMol = bondSeqInMol;
			this.wishScale = wishScale;
			ivec = new double[3];
			inormalizedVec = new double[3];
		}

		public int getDihedralCount() {
			return dihedralCount;
		}

		public void incDihedralCount() {
			dihedralCount++;
		}

		public int getBondSeqInMol() {
			return bondSeqInMol;
		}

		public double[] getInvertedVector() {
			calcGeom();
			return ivec;
		}

		public double[] getInvertedNormalizedVector() {
			calcGeom();
			return inormalizedVec;
		}

		public int getType() {
			return type;
		}

		public boolean isWishScale() {
			return wishScale;
		}

		@Override
		protected boolean calcGeom() {
			// Recomputes on every call, without the valuesFilled cache. The arrays are refilled in
			// place because angles, dihedrals and inversions hold references to normalizedVec and
			// inormalizedVec; replacing the arrays would leave them reading stale vectors.
			vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
			vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
			vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
			length = MolGeom.getLength(vec);
			V.copyV(normalizedVec, vec);
			V.normalizeSafe(normalizedVec);
			MolGeom.cpVec(vec, ivec);
			MolGeom.cpVec(normalizedVec, inormalizedVec);
			MolGeom.mul(inormalizedVec, -1);
			MolGeom.mul(ivec, -1);
			return true;
		}
	}

	/**
	 * a2 is the shared central atom. v1 and v2 always point from a2 toward a1 and a3, taken from
	 * each bond's vector or its negation; invertB1 and invertB2 record which negations were used,
	 * and dihedrals and inversions read these flags. Trigonometric values are cached behind flags
	 * that flush resets.
	 */
	protected abstract class FFAngle extends FFComponent {

		public String toString() {
			return "Angle between: " + (a1.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a2.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a3.getID() + ATOM_LABEL_SHIFT) + " = "
					+ MolGeom.forHumans(getAngle());
		}

		private FFAtom a1 = null;
		private FFAtom a2 = null;
		private FFAtom a3 = null;
		private boolean invertB1 = false;
		private boolean invertB2 = false;
		private FFBond b1;

		private FFBond b2;
		private double angle;
		private double angleCosSq;
		private double angleSinSq;
		private double angleCos;
		private double angleSin;
		protected boolean angleCosSqCalculated = false;
		protected boolean angleSinSqCalculated = false;
		protected boolean angleCosCalculated = false;
		protected boolean angleSinCalculated = false;
		protected boolean angleCalculated = false;
		private double[] v1Xv2;
		protected boolean v1Xv2Calculated = false;

		boolean calculate = true;
		private double[][] tmp;
		double[] v1;
		double[] v2;

		public FFAngle(FFBond b1, FFBond b2) throws FFComponentException {
			super();
			this.b1 = b1;
			this.b2 = b2;
			// A bond vector runs from its A1 to its A2, so when the shared atom is A1 of a bond,
			// that vector already points outward from the centre. In the other cases the inverted
			// copy is used.
			if (b1.getA1().equals(b2.getA1())) {
				a1 = b1.getA2();
				a2 = b1.getA1();
				a3 = b2.getA2();
				v1 = b1.normalizedVec;
				v2 = b2.normalizedVec;
			} else if (b1.getA1().equals(b2.getA2())) {
				a1 = b1.getA2();
				a2 = b1.getA1();
				a3 = b2.getA1();
				v1 = b1.normalizedVec;
				v2 = b2.inormalizedVec;
				invertB2 = true;
			} else if (b1.getA2().equals(b2.getA1())) {
				a1 = b1.getA1();
				a2 = b1.getA2();
				a3 = b2.getA2();
				v1 = b1.inormalizedVec;
				v2 = b2.normalizedVec;
				invertB1 = true;
			} else if (b1.getA2().equals(b2.getA2())) {
				a1 = b1.getA1();
				a2 = b1.getA2();
				a3 = b2.getA1();
				v1 = b1.inormalizedVec;
				v2 = b2.inormalizedVec;
				invertB1 = true;
				invertB2 = true;
			} else {
				throw new FFComponentException(
						"The two bond has no common atom");
			}
			v1Xv2 = new double[3];
			tmp = new double[3][3];
		}

		public abstract double getEqulibriumAngle();

		public void flush() {
			angleCosSqCalculated = false;
			angleSinSqCalculated = false;
			angleCosCalculated = false;
			angleSinCalculated = false;
			angleCalculated = false;
			v1Xv2Calculated = false;
		}

		public boolean isA1A3Connected() {
			if (btab[a1.getID()][a3.getID()] == -1)
				return false;
			else
				return true;
		}

		/**
		 * @param angleLimit
		 *            the angle limit for scaling
		 * @return 1.0 if scaling is not needed, less than 1.0 otherwise
		 */
		public double scaleForAngle(double angleLimit) {
			// fi is measured from angleLimit when the angle is at least fi0 = π - angleLimit, and
			// otherwise downward from fi0. A piecewise cubic then takes the scale from 1 at fi = 0
			// to 0 at fi = fi0. Example with angleLimit = π/2: at 90° fi = 0 and the scale is 1;
			// at 135° fi = fi0/2 and the scale is 2/3 - 2 + 1 + 5/6 = 0.5; at 180° fi = fi0, no
			// branch matches, and the scale stays 0.
			if (angleLimit < 0)
				return 1.0;
			double fi0 = Math.PI - angleLimit;
			double aa = getAngle();
			double fi = aa - angleLimit;
			if (aa < fi0) {
				fi = fi0 - aa;
			}
			double scale = 0;
			double a = 16 / (3 * fi0 * fi0 * fi0) * fi * fi * fi;
			if (fi < 0) {
				return 1.0;
			} else if (fi >= 0 && fi < fi0 / 4) {
				scale = 1 - a;
			} else if (fi >= fi0 / 4 && fi < 0.75 * fi0) {
				scale = a - 8 / (fi0 * fi0) * fi * fi + 2 / fi0 * fi + 5.0 / 6;
			} else if (fi >= 0.75 * fi0 && fi < fi0) {
				scale = -a + 16 / (fi0 * fi0) * fi * fi - 16 / fi0 * fi
						+ 16.0 / 3;
			}
			// Small negative values from rounding are clamped to zero, and only values below
			// -1e-12 are logged.
			if (scale < 0) {
				if (scale < -1e-12) {
					System.err.println("[INFO] scale < 0 scale=" + scale
							+ " fi=" + fi + " fi0=" + fi0 + " angleLimit="
							+ angleLimit + " aa=" + aa);
				}
				scale = 0.0;
			}

			if (scale == 0.0 && diagnosticObserver != null) {
				diagnosticObserver.isTuneEnabled(MMDiagnosticObserver.FFTUNE_ANGLESCALEZERO);
			}

			return scale;
		}

		/**
		 * Returns the derivative of scaleForAngle with respect to the angle, multiplied by the
		 * full-length gradient of the angle. Each branch differentiates the matching cubic in
		 * scaleForAngle; for example 1 - 16fi³/(3fi0³) becomes -16fi²/fi0³, which is -a. Positive
		 * results are clamped to zero, mirroring the clamp in scaleForAngle.
		 */
		public double[] scaleGradientForAngle(double angleLimit) {
			double[] ret = getAngleGradient();
			double fi0 = Math.PI - angleLimit;
			double aa = getAngle();
			double fi = aa - angleLimit;
			boolean reversed = false;
			if (aa < fi0) {
				fi = fi0 - aa;
				reversed = true;
			}
			double diff = 0;
			double a = 16 / (fi0 * fi0 * fi0) * fi * fi;
			if (fi < 0) {
				diff = 0;
			} else if (fi >= 0 && fi < fi0 / 4) {
				diff = -a;
			} else if (fi >= fi0 / 4 && fi < 0.75 * fi0) {
				diff = a - a * fi0 / fi + 2 / fi0;
			} else if (fi >= 0.75 * fi0 && fi < fi0) {
				diff = -a + 2 * a * fi0 / fi - 16 / fi0;
			}

			if (diff > 0) {
				if (diff > 1e-12) {
					System.err.println("[INFO] diff > 0 diff=" + diff + " fi=" + fi + " fi0=" + fi0 + " angleLimit=" + angleLimit + " aa=" + aa);
				}
				diff = 0;
			}
			if (reversed) {
				diff *= 0;
			}
			V.dotWriteBackToA(diff, ret);
			return ret;
		}

		public double[] getNormalizedV1() {
			return v1;
		}

		public double[] getNormalizedV2() {
			return v2;
		}

		public FFAtom getA1() {
			return a1;
		}

		public FFAtom getA2() {
			return a2;
		}

		public FFAtom getA3() {
			return a3;
		}

		public double getLength1() {
			return b1.getLength();
		}

		public double getLength2() {
			return b2.getLength();
		}

		/**
		 * Lazily computed acos of the cached cosine; the value is in [0, π] because myCos clamps.
		 */
		public double getAngle() {
			if (!angleCalculated) {
				angle = Math.acos(getAngleCos());
				angleCalculated = true;
			}
			return angle;
		}

		public double getAngleCos() {
			if (!angleCosCalculated) {
				angleCos = myCos(getNormalizedV1(), getNormalizedV2());
				angleCosCalculated = true;
			}
			return angleCos;
		}

		public double getAngleCosSq() {
			if (!angleCosSqCalculated) {
				angleCosSq = getAngleCos() * getAngleCos();
				angleCosSqCalculated = true;
			}
			return angleCosSq;
		}

		public double getAngleSin() {
			if (!angleSinCalculated) {
				angleSin = Math.sqrt(getAngleSinSq());
				angleSinCalculated = true;
			}
			return angleSin;
		}

		public double getAngleSinSq() {
			if (!angleSinSqCalculated) {
				angleSinSq = 1 - getAngleCosSq();
				angleSinSqCalculated = true;
			}
			return angleSinSq;
		}

		/**
		 * The cross product v1 × v2 with no normalization, so its length equals the sine of the
		 * angle. Dihedrals and inversions borrow this cached array.
		 */
		public double[] getV1Xv2() {
			if (!v1Xv2Calculated) {
				MolGeom.getVector3D(v1, v2, v1Xv2);
				v1Xv2Calculated = true;
			}
			return v1Xv2;
		}

		/**
		 * Treats |cos| ≥ 0.999999, within about 0.08° of 0° or 180°, as linear.
		 */
		public boolean isLinear() {
			return Math.abs(getAngleCos()) >= 0.999999;
		}

		public FFBond getB1() {
			return b1;
		}

		public FFBond getB2() {
			return b2;
		}

		/**
		 * w is the unit normal of the angle plane. The terms v1 × w and w × v2, divided by the
		 * bond lengths, give in-plane directions perpendicular to each bond for a1 and a3. a2 gets
		 * their negative sum, so the three contributions add up to zero.
		 */
		public void calcFF() {
			calc_E_dE();
			totalEnergy += getE();

			if (wishDerivates) {

				double[] w = tmp[0];
				MolGeom.cpVec(getV1Xv2(), w);
				V.normalizeSafe(w);

				double[] v1w = tmp[1];
				double[] wv2 = tmp[2];

				MolGeom.getVector3D(v1, w, v1w);
				MolGeom.mul(v1w, 1.0 / getLength1());
				MolGeom.getVector3D(w, v2, wv2);
				MolGeom.mul(wv2, 1.0 / getLength2());

				for (int i = 0; i < 3; i++) {
					a1.addD(i, v1w[i] * getDE());
					a2.addD(i, -(v1w[i] + wv2[i]) * getDE());
					a3.addD(i, wv2[i] * getDE());
				}
			}
		}

		/**
		 * doesn't add the derivates
		 */
		public double[] getAngleGradient() {
			// Same construction as calcFF, but without dE and into a fresh array of gradient
			// length, so the shared gradient is untouched. It reuses tmp, so its results must be
			// consumed before calcFF runs on this angle again.
			double[] ret = new double[gradient.length];
			double[] w = tmp[0];
			MolGeom.cpVec(getV1Xv2(), w);
			V.normalizeSafe(w);
			double[] v1w = tmp[1];
			double[] wv2 = tmp[2];
			MolGeom.getVector3D(v1, w, v1w);
			MolGeom.mul(v1w, 1.0 / getLength1());
			MolGeom.getVector3D(w, v2, wv2);
			MolGeom.mul(wv2, 1.0 / getLength2());
			for (int i = 0; i < 3; i++) {
				a1.addD(i, v1w[i], ret);
				a2.addD(i, -(v1w[i] + wv2[i]), ret);
				a3.addD(i, wv2[i], ret);
			}
			return ret;
		}

		public boolean isInvertB1() {
			return invertB1;
		}

		public boolean isInvertB2() {
			return invertB2;
		}

	}

	/**
	 * The chain a1-a2-a3-a4 is built with angle2 centred on a2 and angle1 centred on a3. The
	 * constructor's four branches cover which end of each angle forms the shared middle bond. They
	 * choose the bond vectors so v1, v2 and v3 run along the chain, and set flags to flip the
	 * angles' cross products into consistent plane normals.
	 */
	protected abstract class FFDihedral extends FFComponent {

		protected FFAtom a1 = null;
		protected FFAtom a2 = null;
		protected FFAtom a3 = null;
		protected FFAtom a4 = null;

		private double[] v1 = null;
		private double[] v2 = null;
		private double[] v3 = null;

		private double[] v1v2 = null;
		private double[] v2v3 = null;

		private boolean invertForV1Xv2 = false;
		private boolean invertForV2Xv3 = false;

		protected FFBond b1;
		protected FFBond b2;
		protected FFBond b3;

		protected double psi;

		protected FFAngle angle1;
		protected FFAngle angle2;

		public void flush() {
			v1v2filled = false;
			v2v3filled = false;
		}

		public String toString() {
			return "Dihedral between: " + (a1.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a2.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a3.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a4.getID() + ATOM_LABEL_SHIFT) + " = "
					+ MolGeom.forHumans(getPsi());
		}

		public FFDihedral(FFAngle angle1, FFAngle angle2)
				throws FFComponentException {
			super();
			this.angle1 = angle1;
			this.angle2 = angle2;
			v1v2 = new double[3];
			v2v3 = new double[3];
			if (angle1.getA1().equals(angle2.getA2())
					&& angle1.getA2().equals(angle2.getA1())) {
				a1 = angle2.getA3();
				a2 = angle2.getA2();
				a3 = angle1.getA2();
				a4 = angle1.getA3();
				b1 = angle2.getB2();
				b2 = angle2.getB1();
				b3 = angle1.getB2();
				invertForV2Xv3 = true;
				if (angle2.isInvertB2())
					v1 = b1.normalizedVec;
				else
					v1 = b1.inormalizedVec;

				if (angle2.isInvertB1())
					v2 = b2.inormalizedVec;
				else
					v2 = b2.normalizedVec;

				if (angle1.isInvertB2())
					v3 = b3.inormalizedVec;
				else
					v3 = b3.normalizedVec;

			} else if (angle1.getA1().equals(angle2.getA2())
					&& angle1.getA2().equals(angle2.getA3())) {
				a1 = angle2.getA1();
				a2 = angle2.getA2();
				a3 = angle1.getA2();
				a4 = angle1.getA3();
				b1 = angle2.getB1();
				b2 = angle2.getB2();
				b3 = angle1.getB2();
				invertForV1Xv2 = true;
				invertForV2Xv3 = true;
				if (angle2.isInvertB1())
					v1 = b1.normalizedVec;
				else
					v1 = b1.inormalizedVec;

				if (angle2.isInvertB2())
					v2 = b2.inormalizedVec;
				else
					v2 = b2.normalizedVec;

				if (angle1.isInvertB2())
					v3 = b3.inormalizedVec;
				else
					v3 = b3.normalizedVec;
			} else if (angle1.getA2().equals(angle2.getA1())
					&& angle1.getA3().equals(angle2.getA2())) {
				a1 = angle2.getA3();
				a2 = angle2.getA2();
				a3 = angle1.getA2();
				a4 = angle1.getA1();
				b1 = angle2.getB2();
				b2 = angle2.getB1();
				b3 = angle1.getB1();
				if (angle2.isInvertB2())
					v1 = b1.normalizedVec;
				else
					v1 = b1.inormalizedVec;

				if (angle2.isInvertB1())
					v2 = b2.inormalizedVec;
				else
					v2 = b2.normalizedVec;

				if (angle1.isInvertB1())
					v3 = b3.inormalizedVec;
				else
					v3 = b3.normalizedVec;
			} else if (angle1.getA3().equals(angle2.getA2())
					&& angle1.getA2().equals(angle2.getA3())) {
				a1 = angle2.getA1();
				a2 = angle2.getA2();
				a3 = angle1.getA2();
				a4 = angle1.getA1();
				b1 = angle2.getB1();
				b2 = angle2.getB2();
				b3 = angle1.getB1();

				invertForV1Xv2 = true;
				if (angle2.isInvertB1())
					v1 = b1.normalizedVec;
				else
					v1 = b1.inormalizedVec;

				if (angle2.isInvertB2())
					v2 = b2.inormalizedVec;
				else
					v2 = b2.normalizedVec;

				if (angle1.isInvertB2())
					v3 = b3.inormalizedVec;
				else
					v3 = b3.normalizedVec;
			} else {
				String s = "\n" + angle1.getB1().getBondSeqInMol() + " ";
				s += angle1.getB2().getBondSeqInMol() + " ";
				s += angle2.getB1().getBondSeqInMol() + " ";
				s += angle2.getB2().getBondSeqInMol() + "\n Angle1: \n";

				s += angle1.getA1().getID() + " ";
				s += angle1.getA2().getID() + " ";
				s += angle1.getA3().getID() + "\n Angle2: \n";
				s += angle2.getA1().getID() + " ";
				s += angle2.getA2().getID() + " ";
				s += angle2.getA3().getID() + "\n ";
				throw new FFComponentException(
						"Cannot form dihedral form these two angles." + s);
			}
			// Counts this dihedral on its central bond, the value read by getDihedralCount.
			b2.incDihedralCount();
		}

		private boolean v1v2filled = false;
		private boolean v2v3filled = false;

		/**
		 * Reuses angle2's cross product as the normal of the first plane, negated when
		 * invertForV1Xv2 is set, and caches it until flush.
		 */
		public double[] getV1v2() {
			if (!v1v2filled) {
				int j = 1;
				if (invertForV1Xv2)
					j = -1;
				v1v2[0] = j * angle2.getV1Xv2()[0];
				v1v2[1] = j * angle2.getV1Xv2()[1];
				v1v2[2] = j * angle2.getV1Xv2()[2];
				v1v2filled = true;
			}
			return v1v2;
		}

		/**
		 * Reuses angle1's cross product as the normal of the second plane, negated when
		 * invertForV2Xv3 is set.
		 */
		public double[] getV2v3() {
			if (!v2v3filled) {
				int j = 1;
				if (invertForV2Xv3)
					j = -1;
				v2v3[0] = j * angle1.getV1Xv2()[0];
				v2v3[1] = j * angle1.getV1Xv2()[1];
				v2v3[2] = j * angle1.getV1Xv2()[2];
				v2v3filled = true;
			}
			return v2v3;
		}

		public FFAtom getA1() {
			return a1;
		}

		public FFAtom getA2() {
			return a2;
		}

		public FFAtom getA3() {
			return a3;
		}

		public FFAtom getA4() {
			return a4;
		}

		public double getPsi() {
			return psi;
		}

		public void calcFF() {
			// Bond geometry is refreshed first, because the angles' v1 and v2 reference these bond
			// arrays.
			b1.calcGeom();
			b2.calcGeom();
			b3.calcGeom();
			double s1 = 1, s2 = 1;
			// s1 comes from angle1 (centred on a3) and s2 from angle2 (centred on a2). When an
			// observer is set and returns false for FFTUNE_DIHEDRALDOWNSCALED, both are reset to
			// 1. A zero scale skips the term entirely, with no energy and no gradient.
			s1 = angle1.scaleForAngle(angleScaleAtDihedralsLimit);
			s2 = angle2.scaleForAngle(angleScaleAtDihedralsLimit);
			if (diagnosticObserver != null) {
				if ((s1 != 1 || s2 != 1)) {
					if (!diagnosticObserver.isTuneEnabled(MMDiagnosticObserver.FFTUNE_DIHEDRALDOWNSCALED)) {
						s1 = 1;
						s2 = 1;
					}
				}
			}
			if (s1 == 0 || s2 == 0)
				return;
			// This is the atan2 form of the torsion with unit bond vectors: y = v1·(v2×v3), x =
			// (v1×v2)·(v2×v3). It gives a signed psi in (-π, π].
			double y = V.dot(v1, getV2v3());
			double x = V.dot(getV1v2(), getV2v3());
			psi = Math.atan2(y, x);
			calc_E_dE();

			double E = getE();
			if (wishDerivates) {
				double component1 = 0;
				double component2 = 0;
				double component3 = 0;
				double cosV1 = angle2.getAngleCos();
				double cosV3 = angle1.getAngleCos();
				double sinSqV1 = angle2.getAngleSinSq();
				double sinSqV3 = angle1.getAngleSinSq();
				// The 1/sin² factors grow without bound as either bond angle nears 0° or 180°, the
				// region where scaleForAngle drives s1 and s2 toward zero. In every branch the
				// four atom contributions sum to zero.
				if (s1 < 1 || s2 < 1) {
					double[] myGrad = new double[gradient.length];
					for (int i = 0; i < 3; i++) {
						component1 = getV1v2()[i] / b1.getLength() / sinSqV1
								* getDE();
						component2 = getV2v3()[i] / b3.getLength() / sinSqV3
								* getDE();
						component3 = (getV1v2()[i] * cosV1 / (b2.getLength() * sinSqV1) + getV2v3()[i]
								* cosV3 / (b2.getLength() * sinSqV3))
								* getDE();
						a1.addD(i, -component1, myGrad);
						a2.addD(i, component1 - component3, myGrad);
						a3.addD(i, -component2 + component3, myGrad);
						a4.addD(i, component2, myGrad);

					}
					// Product rule applied one factor at a time. After s1 the gradient is s1·g +
					// E·s1' and E becomes E·s1; after s2 it is s1·s2·g + s2·E·s1' + E·s1·s2', the
					// derivative of E·s1·s2. myGrad keeps the rescaling away from other
					// components' entries in gradient.
					if (s1 < 1) {
						double[] s1g = angle1
								.scaleGradientForAngle(angleScaleAtDihedralsLimit);
						V.dotWriteBackToA(s1, myGrad);
						V.plusWriteBackToa(myGrad, V.dot(E, s1g));
						E = E * s1;
					}

					if (s2 < 1) {
						double[] s2g = angle2.scaleGradientForAngle(angleScaleAtDihedralsLimit);
						V.dotWriteBackToA(s2, myGrad);
						V.plusWriteBackToa(myGrad, V.dot(E, s2g));
						E = E * s2;
					}

					V.plusWriteBackToa(gradient, myGrad);

				} else {
					for (int i = 0; i < 3; i++) {
						component1 = getV1v2()[i] / b1.getLength() / sinSqV1
								* getDE();
						component2 = getV2v3()[i] / b3.getLength() / sinSqV3
								* getDE();
						component3 = (getV1v2()[i] * cosV1 / (b2.getLength() * sinSqV1) + getV2v3()[i]
								* cosV3 / (b2.getLength() * sinSqV3))
								* getDE();
						a1.addD(i, -component1);
						a2.addD(i, component1 - component3);
						a3.addD(i, -component2 + component3);
						a4.addD(i, component2);
					}
				}
			} else {
				// Without derivatives, only the energy needs the scale.
				E *= s1 * s2;
			}
			totalEnergy += E;
		}

	}

	/**
	 * a2 is the centre shared by three angles, and v1, v2 and v3 are unit vectors from the centre
	 * toward a1, a3 and a4. invSin is v3 dotted with the unit normal of plane a1-a2-a3, the sine
	 * of the out-of-plane angle, and invCos is its non-negative cosine. A planar centre gives
	 * invSin = 0 and invCos = 1.
	 */
	protected abstract class FFInversion extends FFComponent {

		public String toString() {
			return "Inversion around " + (a1.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a2.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a3.getID() + ATOM_LABEL_SHIFT) + " "
					+ (a4.getID() + ATOM_LABEL_SHIFT) + " Angle(deg)= "
					+ MolGeom.forHumans(Math.acos(invCos));
		}

		protected FFAtom a1 = null;
		protected FFAtom a2 = null;
		protected FFAtom a3 = null;
		protected FFAtom a4 = null;

		// v1 is b1, v2 is b2, v3 is b3
		private double[] v1 = null;
		private double[] v2 = null;
		private double[] v3 = null;

		protected FFBond b1;
		protected FFBond b2;
		protected FFBond b3;

		protected FFAngle angle1;
		protected FFAngle angle2;
		protected FFAngle angle3;

		protected double invCos;
		protected double invSin;

		private double[][] tmp;

		private boolean invertV3Xv1 = false;
		private boolean invertV2Xv3 = false;

		public FFInversion(FFAngle ang1, FFAngle ang2, FFAngle ang3)
				throws FFComponentException {
			super();
			angle1 = ang1;
			if (angle1.getA2().equals(ang2.getA2())
					&& angle1.getA2().equals(ang3.getA2())) {

				// Of the two other angles, the one that shares a3 with angle1 becomes angle3 and
				// the one that shares a1 becomes angle2.
				if (angle1.getA3().equals(ang2.getA1())
						|| angle1.getA3().equals(ang2.getA3())) {
					angle3 = ang2;
				} else if (angle1.getA1().equals(ang2.getA1())
						|| angle1.getA1().equals(ang2.getA3())) {
					angle2 = ang2;
				}

				if (angle1.getA3().equals(ang3.getA1())
						|| angle1.getA3().equals(ang3.getA3())) {
					angle3 = ang3;
				} else if (angle1.getA1().equals(ang3.getA1())
						|| angle1.getA1().equals(ang3.getA3())) {
					angle2 = ang3;
				}

				a1 = angle1.getA1();
				a2 = angle1.getA2();
				a3 = angle1.getA3();
				b1 = angle1.getB1();
				b2 = angle1.getB2();
				if (angle1.isInvertB1())
					v1 = b1.inormalizedVec;
				else
					v1 = b1.normalizedVec;
				if (angle1.isInvertB2())
					v2 = b2.inormalizedVec;
				else
					v2 = b2.normalizedVec;

				// a4 is the atom of angle2 that is not a1; invertV3Xv1 is set when angle2 lists a1
				// first, so that its cross product is flipped to v3 × v1.
				if (a1.equals(angle2.getA3()) && !a3.equals(angle2.getA1())) {
					a4 = angle2.getA1();
					b3 = angle2.getB1();
					if (angle2.isInvertB1())
						v3 = b3.inormalizedVec;
					else
						v3 = b3.normalizedVec;
				} else if (a1.equals(angle2.getA1())
						&& !a3.equals(angle2.getA3())) {
					a4 = angle2.getA3();
					b3 = angle2.getB2();
					invertV3Xv1 = true;
					if (angle2.isInvertB2())
						v3 = b3.inormalizedVec;
					else
						v3 = b3.normalizedVec;
				}
				// When angle3 lists a3 last, its cross product is v3 × v2, so it is flipped to v2
				// × v3.
				if (a3.equals(angle3.getA3()) && !a1.equals(angle3.getA1())) {
					invertV2Xv3 = true;
				}

				tmp = new double[3][3];
			} else {
				String s = "angle1.getA1(): " + angle1.getA1().getID() + "\n";
				s += "angle1.getA2(): " + angle1.getA2().getID() + "\n";
				s += "angle1.getA3(): " + angle1.getA3().getID() + "\n";
				s += "angle2.getA1(): " + ang2.getA1().getID() + "\n";
				s += "angle2.getA2(): " + ang2.getA2().getID() + "\n";
				s += "angle2.getA3(): " + ang2.getA3().getID() + "\n";
				throw new FFComponentException(
						"Cannot form inversion form these two angles.\n" + s);
			}
		}

		public FFAtom getA1() {
			return a1;
		}

		public FFAtom getA2() {
			return a2;
		}

		public FFAtom getA3() {
			return a3;
		}

		public FFAtom getA4() {
			return a4;
		}

		/**
		 * Only angle1, the angle in the reference plane, is scaled, with
		 * angleScaleAtInversionLimit. An observer returning false for FFTUNE_INVERSIONDOWNSCALED
		 * resets the scale to 1, and a zero scale skips the term.
		 */
		public void calcFF() {
			double s1 = 1;

			s1 = angle1.scaleForAngle(angleScaleAtInversionLimit);

			if (diagnosticObserver != null) {
				if (s1 != 1) {
					if (!diagnosticObserver.isTuneEnabled(MMDiagnosticObserver.FFTUNE_INVERSIONDOWNSCALED)) {
						s1 = 1;
					}
				}
			}
			if (s1 == 0)
				return;

			double[] v1v2 = null;
			double[] v2v3 = null;

			double[] norm_v1xv2 = tmp[0];
			MolGeom.cpVec(angle1.getV1Xv2(), norm_v1xv2);
			MolGeom.mul(norm_v1xv2, 1.0 / MolGeom.getLength(angle1.getV1Xv2()));
			invSin = myCos(v3, norm_v1xv2); // clamped to [-1, 1]
			invCos = Math.sqrt(1 - invSin * invSin);
			calc_E_dE();
			double E = getE();
			if (wishDerivates) {
				// After these flips v2v3 holds v2 × v3 and v1v2 holds v3 × v1, so each matches the
				// bond it is paired with below.
				if (invertV2Xv3) {
					v2v3 = tmp[1];
					MolGeom.cpVec(angle3.getV1Xv2(), v2v3);
					MolGeom.mul(v2v3, -1.0);
				} else {
					v2v3 = angle3.getV1Xv2();
				}
				if (invertV3Xv1) {
					v1v2 = tmp[2];
					MolGeom.cpVec(angle2.getV1Xv2(), v1v2);
					MolGeom.mul(v1v2, -1.0);
				} else {
					v1v2 = angle2.getV1Xv2();
				}
				// t1 and t2 divide by invCos and by sin of angle1, so the terms grow as a4 nears
				// perpendicular to the plane or as angle1 nears linear. a2 gets the negative sum
				// of the other three contributions.
				double t1 = 1.0 / (invCos * angle1.getAngleSin());
				double tanT = invSin / invCos;
				double t2 = tanT / angle1.getAngleSinSq();
				if (s1 < 1) {

					double[] myGrad = new double[gradient.length];

					for (int i = 0; i < 3; i++) {
						double component_a4 = (t1 * angle1.getV1Xv2()[i] - tanT
								* v3[i])
								/ b3.getLength();
						double component_a1 = (t1 * v2v3[i] - t2
								* (v1[i] - angle1.getAngleCos() * v2[i])) / b1.getLength();
						double component_a3 = (t1 * v1v2[i] - t2
								* (v2[i] - angle1.getAngleCos() * v1[i])) / b2.getLength();
						double component_a2 = -(component_a1 + component_a4 + component_a3);
						a1.addD(i, component_a1 * getDE(), myGrad);
						a2.addD(i, component_a2 * getDE(), myGrad);
						a3.addD(i, component_a3 * getDE(), myGrad);
						a4.addD(i, component_a4 * getDE(), myGrad);
					}
					// Product rule s1·g + E·s1', accumulated in myGrad before adding into the
					// shared gradient; the energy is likewise multiplied by s1 below.
					double[] s1g = angle1
							.scaleGradientForAngle(angleScaleAtInversionLimit);
					V.dotWriteBackToA(s1, myGrad);
					V.plusWriteBackToa(myGrad, V.dot(E, s1g));
					V.plusWriteBackToa(gradient, myGrad);
				} else {
					for (int i = 0; i < 3; i++) {
						double component_a4 = (t1 * angle1.getV1Xv2()[i] - tanT
								* v3[i])
								/ b3.getLength();
						double component_a1 = (t1 * v2v3[i] - t2
								* (v1[i] - angle1.getAngleCos() * v2[i])) / b1.getLength();
						double component_a3 = (t1 * v1v2[i] - t2
								* (v2[i] - angle1.getAngleCos() * v1[i])) / b2.getLength();
						double component_a2 = -(component_a1 + component_a4 + component_a3);
						a1.addD(i, component_a1 * getDE());
						a2.addD(i, component_a2 * getDE());
						a3.addD(i, component_a3 * getDE());
						a4.addD(i, component_a4 * getDE());
					}
				}
			}
			totalEnergy += E * s1;
		}

		/**
		 * Holds no cache of its own; the angles it reads are flushed as separate components in
		 * calc.
		 */
		@Override
		public void flush() {
		}

	}

	/**
	 * Central differences with h = 1e-5: (E(x+h) - E(x-h)) / 2h, one entry per coordinate in
	 * gradient order 3i+k. crdDump is updated with each change so calc's mirror check passes.
	 * Derivatives are off during the loop, so gradient keeps its previous contents, and
	 * coordinatesChanged is left true so the next calc recomputes at the restored point.
	 */
	public double[] getNumericDerivates() {
		double[] numDer = new double[gradient.length];
		double small = 0.00001;
		boolean currentlyDerivates = wishDerivates;
		wishDerivates = false;
		int c = 0;
		for (int i = 0; i < atoms.length; i++) {
			FFAtom at = atoms[i];
			for (int icrd = 0; icrd < 3; icrd++) {
				double xyz = at.getCoordinate(icrd);
				at.setCoordinate(icrd, xyz + small);
				crdDump[at.getPos() + icrd] = crd[at.getPos() + icrd];
				coordinatesChanged = true;
				double e1 = getEnergy();

				at.setCoordinate(icrd, xyz - small);
				crdDump[at.getPos() + icrd] = crd[at.getPos() + icrd];
				coordinatesChanged = true;
				double e2 = getEnergy();

				numDer[c++] = (e1 - e2) / (2.0 * small);
				at.setCoordinate(icrd, xyz);
				crdDump[at.getPos() + icrd] = crd[at.getPos() + icrd];
				coordinatesChanged = true;
			}
		}
		wishDerivates = currentlyDerivates;
		return numDer;
	}

	/**
	 * Bit 4 is DISABLE_VDW, which makes calc skip the long-range loop.
	 */
	public void dontUseLongRange() {
		if (whatToCalc == null) {
			whatToCalc = new BitSet();
		}
		whatToCalc.set(4, true);
	}

	public void disableEnergyComponent(BitSet whatToCalc) {
		System.err
				.println("[ WARNING ] Disabling user requested energy components.");
		// Replaces the whole set and keeps the caller's BitSet object, so later changes the caller
		// makes to it take effect in calc.
		this.whatToCalc = whatToCalc;
	}

	/**
	 * @param crd1dim
	 *            the coordinates as a flat x, y, z array
	 */
	public void setCrd(double[] crd1dim) {
		setVariables(crd1dim);
	}

	private SimpleCanceller canceller = null;

	public void setCanceller(SimpleCanceller c) {
		this.canceller = c;
	}

	/**
	 * Calling calcFF here fills the values that are printed, but it adds to totalEnergy and
	 * gradient without zeroing them. Setting coordinatesChanged afterwards forces the next calc to
	 * recompute from scratch.
	 */
	public String toString() {
		String s = "";
		for (int i = 0; i < atoms.length; i++) {
			s += atoms[i].toString();
		}
		for (int i = 0; i < ffComp.size(); i++) {
			FFComponent f = (FFComponent) ffComp.get(i);
			f.calcFF();
			s += i + ".\t" + f.toString() + "\n";
		}
		coordinatesChanged = true;
		return s;
	}

	public boolean isCancelled() {
		if (canceller == null)
			return false;
		return canceller.isCancelled();
	}

	/**
	 * A sticky flag set whenever U.isDoubleOK rejects coordinates, gradient or energy; only
	 * clearForceFieldCorrupted resets it.
	 */
	private boolean forceFieldCorrupted = false;

	protected void setForceFieldCorrupted() {
		forceFieldCorrupted = true;
	}

	public void clearForceFieldCorrupted() {
		forceFieldCorrupted = false;
	}

	public boolean isForceFieldCorrupted() {
		return forceFieldCorrupted;
	}

	/**
	 * Returns the actual function variables xi and counts the step.
	 * 
	 * @return the actual function variables xi
	 */
	public double[] getVariables() {
		// Returns the live crd array. Writing into it directly leaves crdDump behind, and the next
		// calc then throws; new values must go through setVariables.
		int i = 0;

		step += ++i;

		return crd;
	}

	int step = 0;

	/**
	 * Returns the actual function value, the energy scaled for the optimizer.
	 * 
	 * @return the actual function value
	 */
	public double getFunctionValue() {
		// The raw energy times SCALE_FOR_OPTIMIZER; for example an energy of 100 becomes about
		// 0.159.
		return getEnergy() * SCALE_FOR_OPTIMIZER;
	}

	public double getEnergy() {
		calc();
		return totalEnergy;
	}

	protected void calc() {
		// Guards against crd being changed without going through setVariables. It logs both arrays
		// and throws instead of evaluating.
		if (!V.equals(crdDump, crd)) {
			System.err.println("crdDump: " + U.sel(crdDump) + " crd: "
					+ U.sel(crd));
			System.err.println("[ WARNING ] coordinates mismatch " + step);
			coordinatesChanged = true;

			throw new UnsupportedOperationException();
		}
		if (!coordinatesChanged) {
			return;
		}
		if (!U.isDoubleOK(crd)) {
			setForceFieldCorrupted();
		}
		// Only zeroed when derivatives are wanted, because components add to the gradient only in
		// that mode.
		if (wishDerivates) {
			for (int i = 0; i < gradient.length; i++) {
				gradient[i] = 0;
			}
			gradientIsScaled = false;
		}
		totalEnergy = 0;
		// Every cache is invalidated before any calcFF runs. Components then run in ffComp order,
		// with bonds first so their vectors are current when angles, dihedrals and inversions read
		// them.
		for (int i = 0; i < ffComp.size(); i++) {
			FFComponent f = (FFComponent) ffComp.get(i);
			f.flush();
		}

		for (int i = 0; i < ffComp.size(); i++) {
			FFComponent f = (FFComponent) ffComp.get(i);
			f.calcFF();
		}
		// Each set bit i is decoded as pos1 = i / n and pos2 = i mod n. With n = 5, bit 13 gives
		// the pair (2, 3). Flushing before each pair clears the cached geometry of the previous
		// pair.
		if (whatToCalc == null || !whatToCalc.get(DISABLE_VDW)) {
			for (int i = 0; i < atomPairsForLongRange.length(); i++) {
				if (atomPairsForLongRange.get(i)) {
					int pos1 = (int) Math.floor((double) i / m.getAtomCount());
					int pos2 = i - pos1 * m.getAtomCount();
					vdw.setA1(atoms[pos1]);
					vdw.setA2(atoms[pos2]);
					vdw.flush();
					vdw.calcFF();
				}
			}
		}

		// From here on, repeated getEnergy calls at the same coordinates return the cached total.
		coordinatesChanged = false;
		if (wishDerivates) {
			if (!U.isDoubleOK(gradient)) {
				setForceFieldCorrupted();
			}
		}
		if (!U.isDoubleOK(totalEnergy)) {
			setForceFieldCorrupted();
		}
	}

	/**
	 * Scales into a separate array once per evaluation, so the unscaled gradient stays intact for
	 * getForceFieldGradient. The returned array is internal and is overwritten by later calls.
	 */
	public double[] getFunctionGradient() {
		getForceFieldGradient();
		if (!gradientIsScaled) {
			for (int i = 0; i < gradient.length; i++) {
				gradientScaled[i] = gradient[i] * SCALE_FOR_OPTIMIZER;
			}
			gradientIsScaled = true;
		}
		return gradientScaled;
	}

	/**
	 * The centroid is subtracted from crd and crdDump in the same pass so the mirror check in calc
	 * still holds. With no atoms, the loops change nothing.
	 */
	private void centerCoordinates() {
		double cX, cY, cZ;
		cX = cY = cZ = 0;
		int j = 0;
		int l = crd.length / 3;

		for (int i = 0; i < l; i++) {
			cX += crd[j++];
			cY += crd[j++];
			cZ += crd[j++];
		}
		cX /= crd.length / 3.0;
		cY /= crd.length / 3.0;
		cZ /= crd.length / 3.0;
		j = 0;
		int j2 = 0;
		for (int i = 0; i < l; i++) {
			crd[j++] -= cX;
			crd[j++] -= cY;
			crd[j++] -= cZ;
			crdDump[j2++] -= cX;
			crdDump[j2++] -= cY;
			crdDump[j2++] -= cZ;
		}
	}

	/**
	 * Returns the partial derivates of the energy at the current coordinates.
	 * 
	 * @return the partial derivates
	 */
	public double[] getForceFieldGradient() {
		// Requires derivatives to be enabled, because otherwise calc never fills gradient.
		if (!wishDerivates)
			throw new UnsupportedOperationException("wishDerivates is false !!!");

		calc();
		updateCoords();
		// Compares each analytic entry with its numeric counterpart, taking a as the larger and b
		// as the smaller. It throws when b/a < 0.9 and a - b > 1e-4. Example: numeric 1.0 against
		// analytic 0.8 gives a ratio of 0.8 and a difference of 0.2, so it throws.
		if (wishCheckGradient) {
			double[] numDer = getNumericDerivates();

			for (int i = 0; i < gradient.length; i++) {
				double b, a;
				a = numDer[i];
				b = gradient[i];
				if (a < b) {
					b = numDer[i];
					a = gradient[i];
				}
				int atom = i / 3;
				if (b / a < 0.9 && a - b > 1e-4) {
					System.err.println(atom + " Error: " + numDer[i] + "\t"
							+ gradient[i] + "\t" + (b / a)
							+ " " + step);
					throw new UnsupportedOperationException(
							"Analitic derivates mismatch at coordinate " + i);
				}

			}
		}

		if (!U.isDoubleOK(gradient)) {
			setForceFieldCorrupted();
		}
		return gradient;
	}

	/**
	 * Stores the function variables xi.
	 * 
	 * @param newCrd
	 *            the function variables, ie. coordinates
	 * @return true if success
	 */
	public boolean setVariables(double[] newCrd) {
		// Keeps a reference to the caller's array and copies its values into crdDump. The array
		// needs exactly 3 entries per atom, since crdDump has that size, and must not be modified
		// later without calling this again, or calc throws.
		if (!U.isDoubleOK(newCrd)) {
			setForceFieldCorrupted();
		}
		coordinatesChanged = true;
		crd = newCrd;

		for (int i = 0; i < crd.length; i++) {
			crdDump[i] = crd[i];
		}
		return true;
	}

	public void print() {
		print(null);
	}

	public void print(String msg) {
	}

	public boolean isWishCheckGradient() {
		return wishCheckGradient;
	}

	public boolean isWishDerivates() {
		return wishDerivates;
	}

	public void setWishCheckGradient(boolean wishCheckGradient) {
		// Turns on the numeric comparison inside getForceFieldGradient, which costs six energy
		// evaluations per atom.
		this.wishCheckGradient = wishCheckGradient;
		if (wishCheckGradient)
			System.out
					.println("[ WARNING ] Numeric derivate calculation is on, debugging mode.");
	}

	public void setWishDerivates(boolean wishDerivates) {
		this.wishDerivates = wishDerivates;
	}

	public boolean isUseMinkowski3DCleaner() {
		return useMinkowski3DCleaner;
	}

	public void setUseMinkowski3DCleaner(boolean useMinkowski3DCleaner) {
		this.useMinkowski3DCleaner = useMinkowski3DCleaner;
	}

	public double getCutOffForVDW() {
		return cutOffForVDW;
	}

	public void setCutOffForVDW(double cutOffForVDW) {
		// The squared value is what FFLongRange compares against; for example a cut-off of 8 is
		// stored as 64. Passing -1 disables the cut-off.
		this.cutOffForVDW = cutOffForVDW;
		cutOffForVDWsq = cutOffForVDW * cutOffForVDW;
	}

	public double getScaleForOptimizer() {
		return SCALE_FOR_OPTIMIZER;
	}

	public void setScaleForOptimizer(double scaleForOptimizer) {
		this.SCALE_FOR_OPTIMIZER = scaleForOptimizer;
	}

	public MoleculeGraph getMoleculeWithLastUsedCoordinates() {
		int j = 0;
		// Writes the current crd into m, the aromatized clone or else the caller's own molecule,
		// and returns it.
		for (int i = 0; i < m.getAtomCount(); i++) {
			m.getAtom(i).setX(crd[j++]);
			m.getAtom(i).setY(crd[j++]);
			m.getAtom(i).setZ(crd[j++]);
		}
		return m;
	}

}
