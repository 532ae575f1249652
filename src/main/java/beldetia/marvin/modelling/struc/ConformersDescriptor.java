/*
 * Caches conformer coordinates and energies for a molecule as a property stored under
 * CONFDESCPROPKEY, so later calls can retrieve them without recomputing. At construction the
 * descriptor takes a snapshot of the molecule's topology (atomic numbers, bond atoms, bond-order
 * codes) and its fragment split from findFrags. storeResults then fills per-atom coordinate sets
 * and per-fragment energies. checkStructure compares the snapshot and distances against a live
 * molecule before the conformers are reused, and invalidate drops a stale descriptor. The text
 * form written by convertToString is parsed back by the String constructor, line for line in the
 * same order.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class ConformersDescriptor extends MProp {
	/**
	 * Key in the molecule's property container under which the descriptor is stored, looked up and
	 * cleared.
	 */
	public static final String CONFDESCPROPKEY="Clean3DConformersDescriptor";
	// coordinate set source structure, these should not be accessed directly
	// after initialization
	int anum[];
	int bat[][]; // bond atom table
	int bdesc[]; // bond description

	// coordinates and energy
	// either energy is null, and coords[i] = double x.length = 0,
	// meaning that there are no conformers, or coords[i].length >= 1,
	// energy[i].length >0 && coords[i].length ==  energy[i].legth
	// meaning all fragments have the same number of conformers
	double coords[][][];
	/**
	 * Indexed energy[fragment][conformer]; the conformer count of a fragment is the length of its
	 * row, while coords is indexed coords[atom][conformer][xyz].
	 */
	double energy[][];

	// auxiliary data stuctures for writing back coordinates
	// fragments of the structure are ordered as in the output of findFrags
	int atomToFrag[]; //maps atoms to frags, fragToAtoms[atomToFrag[i]] contains i
	int fragToAtoms[][]; //maps fragments to atoms, atomToFrag[ftoautoms[i][j]] == i
	/**
	 * Filled from findFrags in the same order as fragToAtoms, so fragment index i means the same
	 * fragment in both arrays.
	 */
	SelectionMolecule fragments[];
	// this is parallel to fragments, if i != j, then selection mols of i and j
	// must be different, but the sources are the same
	// also note that the frags are owned by this object, so after the generation
	// of fragements, the coordinates of the source/non-selection molecule must
	// not be modified
	Molecule source;

	/**
	 * Atomic number of each atom in index order; checkStructure compares this array with a fresh
	 * one to detect changed atoms.
	 */
	public static int[] calcAnumArray(Molecule m) {
		// generate the atomic number array
		int ret[] = new int[m.getAtomCount()];
		for (int i = 0; i < m.getAtomCount(); ++i) {
			ret[i] = m.getAtom(i).getAtno();
		}
		return ret;
	}

	/**
	 * Requires at least one source molecule, since the atom count is taken from the first one.
	 */
	public static ConformersDescriptor createAndStoreDescriptor(
					Molecule       m, 	// in: the main molecule
					Molecule	   source[] // in: the molecule versions with the conformer coordinates
				) {
		// extract energy
		int confct = source.length;
		double energy[] = new double[confct];
		for (int i = 0; i < confct; ++i) {
			try {
				// A missing or non-numeric ENERGY property is reported on stderr and leaves that
				// conformer's energy at 0.0.
				energy[i] = Double.parseDouble(source[i].getProperty("ENERGY"));
			} catch (Exception e) {
				System.err.println("Problem parsing energy for conformer "+(i));
			}
		}

		int atomct = source[0].getAtomCount();
		// extract coordinates
		double coords[][][] = new double[confct][atomct][3];
		for (int i = 0; i < confct; ++i) {
			if (source[i].getAtomCount() != atomct)
				throw new IndexOutOfBoundsException("Atom count mismatch.");
			for (int j = 0; j < atomct; ++j) {
				MolAtom a = source[i].getAtom(j);
				coords[i][j][0] = a.getX();
				coords[i][j][1] = a.getY();
				coords[i][j][2] = a.getZ();
			}
		}

		return createAndStoreConformersDescriptor(m, coords, energy);
	}

	public static ConformersDescriptor createAndStoreConformersDescriptor(
					Molecule       m, 	// in: the main molecule
					double		   coords[][][], // in: coordinate array coords[conformerNo][atomNo][dimension]
					double energy[] // in: energy of conformers energy[conformerNo]
				) {
		if (coords.length != energy.length)
			throw new IndexOutOfBoundsException("Conformer count mismatch.");
		int confct = coords.length; //also energy.length
		int atomct = coords[0].length;
		for (int i = 0; i < confct; ++i)
			if (coords[i].length != atomct)
				throw new IndexOutOfBoundsException("Atom count mismatch.");

		ConformersDescriptor cd = new ConformersDescriptor(m);
		SelectionMolecule mols[] = cd.getFrags();
		int fragToAtoms[][] = cd.getFragToAtoms();
		// Fragment 0 receives the full energy array and all other fragments get zeros, so summing
		// over fragments in writeCoords gives each conformer's energy exactly once.
		for (int fragNo = 0; fragNo < mols.length; ++fragNo) {
			// segregate the coordinates per fragment
			double e[] = fragNo == 0 ? energy : new double[confct];
			double c[][][] = new double[confct][fragToAtoms[fragNo].length][3];
			for (int i = 0; i < confct; ++i)
				for (int j = 0; j < fragToAtoms[fragNo].length; ++j)
					for (int k = 0; k < 3; ++k)
						c[i][j][k] = coords[i][fragToAtoms[fragNo][j]][k];
			cd.storeResults(fragNo, c, e);
		}
		// Attaches the filled descriptor to m's properties, replacing any earlier one.
		cd.storeInSourceStructure();
		return cd;
	}

	public static int[][] calcBatArray(Molecule m) {
		// generate the bond atom table
		// for bond index b, ret[0][b] and b[1][b] contains the indices of
		// the first and second atom of the bond
		int ret[][] = new int[2][m.getBondCount()];
		for (int i = 0; i < m.getBondCount(); ++i) {
			// note that indexOf() is portable, .atom(MolAtom)  is not
			ret[0][i] = m.indexOf(m.getBond(i).getAtom1());
			ret[1][i] = m.indexOf(m.getBond(i).getAtom2());
		}
		return ret;
	}

	public static int[] calcBdescArray(Molecule m) {
		// generate the bond description array from bond orders
		int ret[] = new int[m.getBondCount()];
		for (int i = 0; i < m.getBondCount(); ++i) {
			// Bond types 1, 2, 3 and 4 become the codes 1, 2, 4 and 8, and any other type becomes
			// 16.
			ret[i] = 
				m.getBond(i).getType() == 1 ? 1 :
				(m.getBond(i).getType() == 2 ? 2 : 
				(m.getBond(i).getType() == 3 ? 4 :
				(m.getBond(i).getType() == 4 ? 8 :
				16)));
		}
		return ret;
	}

	/**
	 * Rebuilds a bare molecule from the stored snapshot alone, without coordinates;
	 * constructConformers uses it as the template for each conformer.
	 */
	public Molecule constructTopology() {
		Molecule m = new Molecule();
		for (int i = 0; i < anum.length; ++i) {
			MolAtom a = new MolAtom(anum[i]);
			m.add(a);
		}
		for (int i = 0; i < bdesc.length; ++i) {
			int f = 1;
			// Reverses the bond-type codes; code 16 (any other type) keeps the default order 1.
			switch (bdesc[i]) {
				case 1: f = 1; break;
				case 2: f = 2; break;
				case 4: f = 3; break;
				case 8: f = 4; break;
			}
			MolAtom a1 = m.getAtom(bat[0][i]);
			MolAtom a2 = m.getAtom(bat[1][i]);
			MolBond b = new MolBond(a1, a2, f);
			m.add(b);
		}
		return m;
	}

	public double[][][] getCoords() {
		return coords;
	}
	public void setCoords(double c[][][]) {
		coords = c;
	}
	public void setEnergy(double e[][]) {
		energy = e;
	}
	public double[][] getEnergy() {
		return energy;
	}
	public int[] getAtomToFrag() {
		return atomToFrag;
	}
	public int[][] getFragToAtoms() {
		return fragToAtoms;
	}
	/**
	 * Each row lists the molecule indices of one fragment's atoms, in the order findFrags returns
	 * the fragments.
	 */
	public static int[][] calcFragToAtoms(Molecule m) {
		// use Molecule.findFrags()
		SelectionMolecule fragments[] = m.findFrags();
		int fragToAtoms[][] = new int[fragments.length][];
		for (int i = 0; i < fragments.length; ++i) {
			fragToAtoms[i] = new int[fragments[i].getAtomCount()];
			for (int j = 0; j < fragments[i].getAtomCount(); ++j) {
				fragToAtoms[i][j] = m.indexOf(fragments[i].getAtom(j));
			}
		}
		return fragToAtoms;
	}
	/**
	 * Inverse of fragToAtoms; an atom that appears in no row would keep fragment 0.
	 */
	public static int[] calcAtomToFrag(Molecule m, int fragToAtoms[][]) {
		// invert fragToAtoms
		int atomToFrag[] = new int[m.getAtomCount()];
		for (int i = 0; i < fragToAtoms.length; ++i) {
			for (int j = 0; j < fragToAtoms[i].length; ++j) {
				atomToFrag[fragToAtoms[i][j]] = i;
			}
		}
		return atomToFrag;
	}

	/**
	 * Only the topology and fragment maps are computed here; coords gets one null slot per atom
	 * and energy one null slot per fragment until storeResults fills them.
	 */
	public ConformersDescriptor(Molecule m) {
		source = m;
		// we compute only enough so that we can check
		// if coordinates really fit
		anum = calcAnumArray(m);
		bat = calcBatArray(m);
		bdesc = calcBdescArray(m);
		// what matters only when writing coordinates
		fragments = m.findFrags();
		fragToAtoms = calcFragToAtoms(m);
		atomToFrag = calcAtomToFrag(m, fragToAtoms);
		energy = new double[fragments.length][];
		coords = new double[m.getAtomCount()][][];
	}
	public SelectionMolecule[] getFrags() {return fragments; }
	/**
	 * Wraps one coordinate set and one energy as a one-conformer call of the multi-conformer
	 * overload.
	 */
	public void storeResults(int fragno, double c[][], double e) {
		// single conformer set
		// this both the storeResults for single or and multiple conformers
		// if just one of them is used, they must be mixed
		// note that see the comment with single fragno, the caller must
		// settle whether this will fill an existing frag's coord array,
		// or a fresh array will be created for the fragment
		storeResults(fragno, new double[][][]{c}, new double[]{e});
	}
	/**
	 * Replaces the whole conformer set of one fragment: its energy row and the coordinate rows of
	 * all its atoms are reallocated to confct entries before the copy.
	 */
	public void storeResults(int fragno, double c[][][], double e[]) {
		// multiple conformer sets
		// see the comment above
		int confct = e.length;
		int atomct = fragments[fragno].getAtomCount();
		// c must have one entry per energy; each entry must hold exactly the fragment's atom
		// count, which is checked inside the loop.
		if (confct != c.length)
			throw new IndexOutOfBoundsException("Conformer count mismatch");
		energy[fragno] = new double[confct];
		for (int i = 0; i < atomct; ++i) {
			coords[fragToAtoms[fragno][i]] = new double[confct][3];
		}
		for (int i = 0; i < confct; ++i) {
			energy[fragno][i] = e[i];
			if (c[i].length != atomct)
				throw new IndexOutOfBoundsException("Atom count mismatch");
			for (int j = 0; j < atomct; ++j) {
				for (int k = 0; k < 3; ++k) {
					// Copies c[conformer][fragment-local atom] into coords[molecule
					// atom][conformer]; for example, with fragToAtoms[fragno] = {2,5}, c[0][1]
					// goes to coords[5][0].
					coords[fragToAtoms[fragno][j]][i][k] = c[i][j][k];
				}
			}
		}
	}

	public static boolean
	cmpIntArray(int a[], int b[]) {
		// A null array or a length difference counts as a mismatch, so two null arrays compare
		// unequal.
		if (a == null || b == null || a.length != b.length)
			return false;
		for (int i = 0; i < a.length; ++i) {
			if (a[i] != b[i])
				return false;
		}
		return true;
	}

	// this is to be used to compare coordinate arrays
	public static boolean
	cmpDoubleArray(double a[], double b[], double eps) {
		// Elements match when they differ by at most eps; null or different lengths return false.
		if (a == null || b == null || a.length != b.length)
			return false;
		for (int i = 0; i < a.length; ++i) {
			if (Math.abs(a[i] - b[i]) > eps)
				return false;
		}
		return true;
	}

	public static boolean
	cmpIntIntArray(int a[][], int b[][]) {
		if (a == null || b == null || a.length != b.length)
			return false;
		for (int i = 0; i < a.length; ++i) {
			// Rows are compared one by one, so a null row or a row-length difference is a
			// mismatch.
			if (a[i] == null || b[i] == null || a[i].length != b[i].length)
				return false;
			for (int j = 0; j < a[i].length; ++j) {
				if (a[i][j] != b[i][j])
					return false;
			}
		}
		return true;
	}

	// this checks if for at least one conformer , all distances match
	// checking all distances seems to be more expensive than just calculating
	// conformers, be whatever the coordinates are accurate
	// note that this does not check whether the distances are the same in
	// different fragments
	public boolean checkStructure(Molecule m, double eps, boolean verbose) {
		if (verbose) System.err.println("        Checking anum");
		// The topology checks run first and each one returns false at its first mismatch, before
		// any coordinates are read.
		if (!cmpIntArray(anum, calcAnumArray(m))) { if (verbose) System.err.println("        mismatch"); return false; }
		if (verbose) System.err.println("        Checking fragToAtom");
		if (!cmpIntIntArray(fragToAtoms, calcFragToAtoms(m))) { if (verbose) System.err.println("        mismatch"); return false; }
		if (verbose) System.err.println("        Checking atomToFrag");
		if (!cmpIntArray(atomToFrag, calcAtomToFrag(m, fragToAtoms))) { if (verbose) System.err.println("        mismatch"); return false; }
		if (verbose) System.err.println("        Checking bat");
		if (!cmpIntIntArray(bat, calcBatArray(m))) { if (verbose) System.err.println("        mismatch"); return false; }
		if (verbose) System.err.println("        Checking bdesc");
		if (!cmpIntArray(bdesc, calcBdescArray(m))) { if (verbose) System.err.println("        mismatch"); return false; }
		if (verbose) System.err.println("        Checking coordinates");
		for (int i = 0; i < fragToAtoms.length; ++i) {
			// The conformer count of a fragment is read from its first atom's row, since
			// storeResults gives every atom of a fragment the same count.
			int confct = coords[fragToAtoms[i][0]].length;
			int atomct = fragToAtoms[i].length;
			// A fragment passes if any one of its conformers matches, so a molecule whose atoms
			// currently sit in any stored conformer passes.
			boolean onematch = false;
			for (int j = 0; j < confct; ++j) {
				boolean allmatch = true;
				for (int k1 = 0; k1 < atomct; ++k1) {
					int atindx1 = fragToAtoms[i][k1];
					MolAtom atom1 = m.getAtom(atindx1);
					for (int k2 = k1+1; k2 < atomct; ++k2) {
						int atindx2 = fragToAtoms[i][k2];
						MolAtom atom2 = m.getAtom(atindx2);
						// d1 comes from the stored conformer and d2 from the molecule's current
						// coordinates; they are compared directly against eps, while the verbose
						// message prints their square roots.
						double d1 = V.dot(V.minus(coords[atindx1][j], coords[atindx2][j]));
						double d2 = V.dot(V.minus(
								new double[]{atom1.getX(), atom1.getY(), atom1.getZ()},
								new double[]{atom2.getX(), atom2.getY(), atom2.getZ()}));
						if (Math.abs(d2-d1) > eps) {
							allmatch = false;
							if (verbose)
								System.err.println("          " + 
									"Frag#"+i+" conf#"+j+" "+
									" failed on distance "+atindx1+"-"+atindx2+
									" (" + Math.sqrt(d1)+
									"-"+Math.sqrt(d2)+")");
							break;
						}
					}
					if (!allmatch) break;
				}
				if (allmatch) {
					onematch = true;
					break;
				}
			}
			// A fragment with no stored conformers never sets onematch, so it makes the whole
			// check fail.
			if (!onematch) return false;
		}
		return true;
	}
	public static ConformersDescriptor getConformersDescriptor(Molecule m, boolean doCheck) {
		MPropertyContainer pc = m.properties();
		MProp p = pc.get(CONFDESCPROPKEY);
		if (p == null) {
			return null;
		}
		if (!ConformersDescriptor.class.isInstance(p)) {
			return null;
		}
		ConformersDescriptor cp = (ConformersDescriptor)p;
		// A descriptor that fails the check with tolerance 1e-2 is removed from the molecule so
		// later lookups return null.
		if (doCheck && !cp.checkStructure(m, 1e-2, false)) {
			invalidate(m);
			return null;
		}
		return cp;
	}
	/**
	 * Appends SDF records to fname for one fragment; cno selects one conformer, and -1 writes all
	 * of them in index order.
	 */
	public void writeConformer(String fname, int fragno, int cno) {
		String fmt = "sdf";
		Molecule m = new Molecule();
		// The fragment is copied into a new molecule so that setting coordinates does not move the
		// atoms of the fragment itself.
		fragments[fragno].clonecopy(m);
		m.setDim(3);
		try {
			PrintStream ps = new PrintStream(new FileOutputStream(fname, true));
			boolean go = true;
			int cid = 0;
			while (go) {
				if (cno != -1) {
					cid = cno;
					go = false;
				}
				for (int i = 0; i < m.getAtomCount(); ++i) {
					double c[] = coords[fragToAtoms[fragno][i]][cid];
					m.getAtom(i).setXYZ(c[0], c[1], c[2]);
				}
				ps.print(m.toFormat(fmt));
				if (go) {
					++ cid;
					// In the write-all mode the loop stops after the last conformer reported by
					// getConformersCount.
					go = cid < getConformersCount(fragno);
				}
			}
		} catch (Exception e) {
			System.err.println("Exception "+e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Looks the descriptor up without any structure check; a missing or wrongly typed property
	 * yields null.
	 */
	private static ConformersDescriptor retrieveConformersDescriptor(
			Molecule       m, 
			boolean verbose) {
		if (verbose) System.err.println("retrieveConformersDescriptor()");
		MPropertyContainer pc = m.properties();
		MProp p = pc.get(CONFDESCPROPKEY);
		if (p == null) { if (verbose) System.err.println("   no descriptor, exiting"); return null; }
		if (!ConformersDescriptor.class.isInstance(p)) { if (verbose) System.err.println("   corrupt descriptor, exiting"); return null; }
		return (ConformersDescriptor)p;
	}
	public static boolean checkConformersDescriptor(
			Molecule       m, 
			boolean verbose) {
		ConformersDescriptor cd;
		cd = retrieveConformersDescriptor(m, verbose);
		if (cd == null) { return false; }
		return cd.checkStructure(m, 1e-2, verbose);
	}
	public static boolean checkDescriptorPresence(
			Molecule       m, 
			boolean verbose) {
		ConformersDescriptor cd;
		cd = retrieveConformersDescriptor(m, verbose);
		return cd != null;
	}
	/**
	 * Builds conformers from the stored topology instead of from m, so it works even if m has
	 * changed since the descriptor was stored.
	 */
	public static Molecule[] constructConformers(Molecule m) {
		ConformersDescriptor cp = retrieveConformersDescriptor(m, false);
		if (cp == null) { return null; }

		// select fragment for writing coords
		int lf = 0;
		int f2a[][] = cp.getFragToAtoms();
		// Chooses the fragment with the most atoms, with ties going to more conformers; for
		// example, 10 atoms with 3 conformers against 10 atoms with 5 selects the second, giving 5
		// molecules.
		for (int i = 1; i < f2a.length; ++i) {
			// larger frag, or same, with more coords
			if ( f2a[i].length > f2a[lf].length ||
					(f2a[i].length == f2a[lf].length &&
					 cp.getConformersCount(i) > cp.getConformersCount(lf)))
				lf = i;
		}
		int confct = cp.getConformersCount(lf);
		// sel is indexed by fragment and starts at zero, so every fragment except lf uses its
		// conformer 0 in each output molecule.
		int sel[] = new int[f2a.length];
		Molecule conformers[] = new Molecule[confct];

		Molecule reconstructed = cp.constructTopology();
		if (reconstructed == null) { return null; }
		for (int j = 0; j < confct; ++j) {
			Molecule mclone = (Molecule)reconstructed.clone();
			sel[lf] = j;
			cp.writeCoords(mclone, sel, true, true);
			conformers[j] = mclone;
		}
		return conformers;
	}
	/**
	 * Unlike constructConformers, this checks the descriptor against m first and clones m itself,
	 * or its whole document when it has one, for each conformer.
	 */
	public static Molecule[] getConformers(Molecule m, boolean verbose) {
		if (verbose) System.err.println("getConformers()");
		ConformersDescriptor cp = retrieveConformersDescriptor(m, verbose);
		if (cp == null) { return null;}
		if (verbose) System.err.println("   checking descriptor");
		if (!cp.checkStructure(m, 1e-2, verbose)) {
			if (verbose) System.err.println("       check failed, invalidate and exit");
			invalidate(m);
			return null;
		}

		// select fragment for writing coords
		int lf = 0;
		int f2a[][] = cp.getFragToAtoms();
		for (int i = 1; i < f2a.length; ++i) {
			// larger frag, or same, with more coords
			if ( f2a[i].length > f2a[lf].length ||
					(f2a[i].length == f2a[lf].length &&
					 cp.getConformersCount(i) > cp.getConformersCount(lf)))
				lf = i;
		}
		int confct = cp.getConformersCount(lf);
		int sel[] = new int[f2a.length];
		if (verbose) System.err.println("   largest fragment is #"+lf+" ("+f2a[lf].length+" atoms), "+confct+" conformers");
		Molecule conformers[] = new Molecule[confct];
		for (int j = 0; j < confct; ++j) {
			MDocument doc = m.getDocument();
			Molecule mclone;
			if (doc != null) {
				// Cloning the document keeps the copy inside a document of its own; the main
				// molecule graph of that copy then receives the coordinates.
				doc = doc.cloneDocument();
				mclone = (Molecule)doc.getMainMoleculeGraph();
			} else {
				mclone = (Molecule)m.clone();
			}
			sel[lf] = j;
			cp.writeCoords(mclone, sel, true, true);
			conformers[j] = mclone;
		}
		if (verbose) System.err.println("   done");
		return conformers;
	}
	/**
	 * Returns 0 when no energy array exists; otherwise the fragment's energy row must already be
	 * filled.
	 */
	public int getConformersCount(int fragno) {
		if (energy == null || energy.length == 0)
			return 0;
		return energy[fragno].length;
	}
	public void storeInSourceStructure() {
		MPropertyContainer pc = source.properties();
		pc.set(CONFDESCPROPKEY ,this);
	}
	/**
	 * Sets the property to null, after which the lookups above return null or false.
	 */
	public static void invalidate(Molecule m) {
		m.properties().set(CONFDESCPROPKEY, null);
	}
	/**
	 * Same lookup and check as getConformersDescriptor, but it reports only the outcome as a
	 * boolean.
	 */
	public static boolean check(Molecule m) {
		MPropertyContainer pc = m.properties();
		MProp p = pc.get(CONFDESCPROPKEY);
		if (p == null) {
			return false;
		}
		if (!ConformersDescriptor.class.isInstance(p)) {
			return false;
		}
		ConformersDescriptor cp = (ConformersDescriptor)p;
		if (!cp.checkStructure(m,1e-2, false)) {
			invalidate(m);
			return false;
		}
		return true;
	}
	public static void writeCoords(Molecule m, double c[][]) {
		writeCoords(m, c, false);
	}
	/**
	 * The row count must equal m's atom count, otherwise UnsupportedOperationException is thrown;
	 * stereo flags are cleared on every bond.
	 */
	public static void writeCoords(Molecule m, double c[][], boolean killflags) {
		if (c.length != m.getAtomCount()) {
			throw new UnsupportedOperationException();
		}
		for (int i = 0; i < c.length; ++i) {
			MolAtom ma = m.getAtom(i);
			ma.setXYZ(c[i][0], c[i][1], c[i][2]);
		}
		m.setDim(3);
		for (int ss = 0; ss < m.getBondCount(); ++ss) {
			MolBond b = m.getBond(ss);
			b.setFlags(0, MolBond.STEREO_MASK);
		}
	}
	// if confsel == null, coord[i][0] is used
	public void writeCoords(Molecule source, int confsel[], boolean killflags, boolean storeEnegy) {
		if (source == null)
			return;

		if (storeEnegy) {
			double e = 0.0;
			// The stored energy is the sum of the chosen conformer of every fragment; for example,
			// rows {1.5, 2.0} and {0.3} with confsel {1,0} give 2.3.
			for (int i = 0; i < energy.length; ++i) {
				e += energy[i][confsel == null ? 0 : confsel[i]];
			}
			source.setProperty("ENERGY", ""+e);
		}
		for (int i = 0; i < source.getAtomCount(); ++i) {
			MolAtom at = source.getAtom(i);
			int frag = atomToFrag[i];
			if (coords[i].length == 0)
				System.err.println("coords[ "+i+"].length=0");
			if (confsel != null && confsel.length == 0)
				System.err.println("confsel.length=0");
			// Each atom takes the conformer chosen for its own fragment through atomToFrag, so
			// atoms of the same fragment always come from one conformer.
			double coord[] = coords[i][confsel == null ? 0 : confsel[frag]];
			at.setX(coord[0]);
			at.setY(coord[1]);
			at.setZ(coord[2]);
		}
		source.setDim(3);
		// Stereo flags from the old geometry are cleared on request, since they may not hold for
		// the new coordinates.
		if (killflags) {
			int mask = MolBond.STEREO_MASK;
			for (int ss = 0; ss < source.getBondCount(); ++ss) {
				MolBond b = source.getBond(ss);
				b.setFlags(0, mask);
			}
		}
	}
	/**
	 * Writes into the molecule given at construction, the one that holds this descriptor.
	 */
	public void writeCoordsBack(int confsel[], boolean killflags, boolean storeEnegy) {
		writeCoords(source, confsel, killflags, storeEnegy);
	}
	public int getPropArraySize() { return -1; }
	/**
	 * Appends the values separated by single spaces, with no space at either end.
	 */
	public static void appendIntArrayToStringBuffer(StringBuffer b, int[] a) {
		for (int i = 0; i < a.length; ++i) {
			if (i != 0)
				b.append(' ');
			b.append(a[i]);
		}
	}
	/**
	 * Gives the same space-separated text as the buffer version, but returns null for an empty
	 * array.
	 */
	public static String intarrayToString(int a[]) {
		String ret = null;
		for (int i = 0; i < a.length; ++i) {
			if (i == 0)
				ret = ""+a[i];
			else
				ret += " "+a[i];
		}
		return ret;
	}
	public static int[] stringToIntarray(String s) {
		// Splits on spaces only; an empty string gives an empty array.
		StringTokenizer tok = new StringTokenizer(s," ");
		int ret[] = new int[tok.countTokens()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = Integer.parseInt(tok.nextToken());
		}
		return ret;
	}
	public static void appendDoubleArrayToStringBuffer(StringBuffer b, double[] a) {
		for (int i = 0; i < a.length; ++i) {
			if (i != 0)
				b.append(' ');
			b.append(a[i]);
		}
	}
	public static String doublearrayToString(double a[]) {
		String ret = null;
		for (int i = 0; i < a.length; ++i) {
			if (i == 0)
				ret = ""+a[i];
			else
				ret += " "+a[i];
		}
		return ret;
	}
	public static double[] stringToDoublearray(String s) {
		StringTokenizer tok = new StringTokenizer(s," ");
		double ret[] = new double[tok.countTokens()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = Double.parseDouble(tok.nextToken());
		}
		return ret;
	}
	/**
	 * Writes one array per line in this order: atomic numbers, both bond-end rows, bond codes,
	 * per-atom conformer counts, one coordinate line per atom and conformer, atomToFrag, fragment
	 * count, then each fragment's atom line followed by its energy line.
	 */
	public String convertToString(String fmt, int flags) throws MolExportException {
		if (CleanArgs.doVerbose()) CleanArgs.verboseInc("ConformersDescriptor2string");
		// The per-atom conformer counts are written so the parser knows how many coordinate lines
		// belong to each atom.
		int cc[] = new int[anum.length];
		for (int i = 0; i < anum.length; ++i)
			cc[i] = coords[i].length;
		// estimate size to avoid too many reallocations
		// let's calculate this per item
		int estIntCount = 0;
		int estDblCount = 0;
		estIntCount += anum.length + bat[0].length + bat[1].length + bdesc.length;
		for ( int i = 0; i < coords.length; ++i) {
			for (int j = 0; j < coords[i].length; ++j) {
				estDblCount += coords[i][j].length;
			}
		}
		estIntCount += atomToFrag.length+1;
		for ( int i = 0; i < fragToAtoms.length; ++i) {
			estIntCount += fragToAtoms[i].length;
			estDblCount += energy[i].length;
		}
		// Allows about 3 characters per int and 19 per double; this only sets the buffer's initial
		// capacity and does not limit the output.
		int estChrCount = estIntCount*3+estDblCount*19;
		StringBuffer ret = new StringBuffer(estChrCount);
		appendIntArrayToStringBuffer(ret, anum);ret.append('\n');
		appendIntArrayToStringBuffer(ret, bat[0]);ret.append('\n');
		appendIntArrayToStringBuffer(ret, bat[1]);ret.append('\n');
		appendIntArrayToStringBuffer(ret, bdesc);ret.append('\n');
		appendIntArrayToStringBuffer(ret, cc);ret.append('\n');
		for ( int i = 0; i < coords.length; ++i) {
			if (CleanArgs.doVerbose()) CleanArgs.verbose("Export atom index "+i);
			for (int j = 0; j < coords[i].length; ++j) {
				appendDoubleArrayToStringBuffer(ret, coords[i][j]);ret.append('\n');
			}
		}
		appendIntArrayToStringBuffer(ret, atomToFrag);ret.append('\n');
		ret.append(fragToAtoms.length);ret.append('\n');
		for ( int i = 0; i < fragToAtoms.length; ++i) {
			appendIntArrayToStringBuffer(ret, fragToAtoms[i]);ret.append('\n');
			appendDoubleArrayToStringBuffer(ret, energy[i]);ret.append('\n');
		}
		if (CleanArgs.doVerbose()) CleanArgs.verbose("eic: "+estIntCount+" edc: "+estDblCount+" ecc: "+estChrCount+" rcc: "+ret.length());
		if (CleanArgs.doVerbose()) CleanArgs.verboseDec("Done.");
		return ret.toString();
	}
	ConformersDescriptor() { }
	/**
	 * Reads lines in exactly the order convertToString writes them; fragments and source are not
	 * restored, so this object works from the parsed arrays alone.
	 */
	public ConformersDescriptor(String sval) {
		// Newlines are returned as tokens so that an empty line, such as the bond lines of a
		// molecule with no bonds, still advances the reader by one line.
		StringTokenizer tok = new StringTokenizer(sval, "\n", true);
		anum = stringToIntarray(nextLine(tok));
		bat = new int[2][];
		bat[0] = stringToIntarray(nextLine(tok));
		bat[1] = stringToIntarray(nextLine(tok));
		bdesc = stringToIntarray(nextLine(tok));
		int cc[] = stringToIntarray(nextLine(tok));
		coords = new double[anum.length][][];
		for (int i = 0; i < coords.length; ++i) {
			coords[i] = new double[cc[i]][];
			for (int j = 0; j < coords[i].length; ++j) {
				coords[i][j] = stringToDoublearray(nextLine(tok));
			}
		}
		atomToFrag = stringToIntarray(nextLine(tok));
		fragToAtoms = new int[Integer.parseInt(nextLine(tok))][];
		energy = new double [fragToAtoms.length][];
		for (int i = 0; i < fragToAtoms.length; ++i) {
			fragToAtoms[i] = stringToIntarray(nextLine(tok));
			energy[i] = stringToDoublearray(nextLine(tok));
		}
	}
	/**
	 * A bare newline token means an empty line and yields ""; otherwise the line's text is
	 * returned and its trailing newline is consumed.
	 */
	private static String nextLine(StringTokenizer tok) {
		String t = tok.nextToken();
		if (t.equals("\n"))
			return "";
		if (tok.hasMoreTokens())
			tok.nextToken();
		return t;
	}
	/**
	 * Copies each array field through U.clone; fragments and source are not carried over, and any
	 * exception yields null.
	 */
	public MProp cloneProp() {
		try {
			ConformersDescriptor ret = new ConformersDescriptor();
			ret.anum = U.clone(anum);
			ret.bat = U.clone(bat);
			ret.bdesc = U.clone(bdesc);
			ret.coords = U.clone(coords);
			ret.atomToFrag = U.clone(atomToFrag);
			ret.fragToAtoms = U.clone(fragToAtoms);
			ret.energy = U.clone(energy);
			return ret;
		} catch (Exception e) { return null; }
	}

	public Object getPropValue() {
		return this;
	}

	/**
	 * Type name reported for this property.
	 */
	public String getPropType() {
		return "beldetia.marvin.modelling.struc.ConformersDescriptor";
	}

	public String getPropXSDType() {
		return "ENTITY";
	}

}
