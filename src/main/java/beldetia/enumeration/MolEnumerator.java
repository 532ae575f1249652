package beldetia.enumeration;

import beldetia.license.Licensable;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The base class of the enumeration module. Every enumerator should be derived from this class,
 * though the enumerator may not be part of the enumeration process, so probes may even enumerate
 * atoms. Every MolEnumerator enumerator enumerates only one Markush position, so if it will be more
 * than one Markush label or link atom then the sequential application of different enumerators can
 * achieve the enumeration of one Markush structure. After the enumeration of a Markush structure
 * the probes should we used in a stack like manner. That is if we want to expand a set of Markush
 * structures using different probes, then first we have to enumerate the Markush structure by the
 * MolEnumerator which is the first element of the stack. Then the first molecule stuctures of each
 * have to be forwarded to the next enumerator in the stack. The results of it have to be forwarded
 * to the next, and so on until enumeration is finished or reaches the enumeration limit.
 */
public abstract class MolEnumerator implements Enumeration, Cloneable, Licensable {
    private Molecule  nextMol  = null;

    protected Molecule  scaffoldSkeleton = null;
    protected String licenseEnvironment = "";
    protected double[] randomPossibilities = null;
    protected double[][] rp = (double[][])null;

	protected int     nextLinkNode     = 0;

	protected boolean random           = false;
    protected boolean enumHomology     = false;

	protected boolean alignScaffold = false;
	protected int coloring        = 0;

	//CODE FEATURE
	protected boolean enumCodeNeeded = false;
	//END CODE

	//FILTER FEATURE
	private MolFilter filter  = null;
	//END FILTER

	protected boolean origNeeded = false;

	/**
	* Marks the actual value to each enumerateble element of the molecule. The values can be
	* individual for each atom and can can be enumerated by a separate enumerator. For example
	* if we want to enumerate the side R2 of the molecule, then the values of the R2 atoms are
	* the position of the structure variations to select from. So I set an index to each atom of
	* the R2 side and they will be enumerated in the same time by the enumerator. After the
	* enumeration is finished then there is a need to unmark those values from the atoms to
	* the side R2 can be enumerated again. For this purposes we use this two function.
	* @param mol The probe which atoms are the selected atom of a side. If mol is an R side then
	* mol is a temporary molecule, which does not contain any other atoms those represent the side.
	* @param index The selected index for each atom of the side.
	*/
	private static void markUnionAtoms( Molecule mol, int[] index ) {
		ExpansionUtil.markUnionAtoms(mol, index);
	}

	/**
	* Unmark the marked atoms of the probe. It can be used to remove the previously in an enumeration
	* status setted marks of the molecule. So after the enumeration is finished or there is no
	* need to keep those marks we can call this function.
	* @param mol The probe, which atoms mark we want to remove.
	*/
	public static void unmarkUnionAtoms( Molecule mol ) {
		ExpansionUtil.unmarkUnionAtoms(mol);
	}

	protected static boolean isMarkedAtom( MolAtom atom ) {
		return ExpansionUtil.isMarkedAtom( atom );
	}

	/**
	 * Sets some specific features the enumerator should take care of. Overridden by those
	 * enumerator types which need to handle some features.
	 * @param features the features to set
	 */
	protected void setFeatures( int features ) {
	}



	/**
	 * Sets the filter, which has to be applied to all output molecules. We can imagine the filter
	 * to be a mixin of the enumerator and the filter, but for simplicity is good to set separatelly.
	 * @param filter The new filter
	 */
	public void setFilter( MolFilter filter) {
		this.filter = filter;
	}

	/**
	 * Returns the filter applied on the output molecules.
	 * @return Returns the filter applied on the output molecules. Null if no filter is set.
	 */
	public MolFilter getFilter() {
		return filter;
	}


	/**
	 * Sets that the next generated molecule should be a random variation choosen by a uniform random
	 * distribution for those enumerators where it sensible.
	 * @param random true if the enumerator should generate a random output. false otherwise.
	 */
	public void setRandom( boolean random ) {
		this.random = random;
	}

	/**
	 * Returns whether the enumerator generates random variations of the input molecule or not.
	 * @return whether the enumerator generates random variations of the input molecule or not.
	 */
	public boolean isRandom() {
		return random;
	}


    /**
    * Sets whether the enumerator should enumerate the non perfect homology alternatives of the Markush structure.
    * If it is set to <code>false</code>, then each of the non perfect homology alternatives will be handeled like if they
    * where perfect homlogy alternatives. That is if there are more structural variations in one homology
    * alternatives then only one of them will be generated, so many generated molecules can be the same.
    * If it is true, then only one of the structural variations will be generated in one generation
    * step (in one call of the nextElement() function of the enumerator).
    * It answer is not defined if it is interpreted for those enumerator type, where the homology alternatives
    * has no sense.
    * @param enumerate Signs that each homology alternative should be enumerated separatelly.
    */
    public void setEnumerateHomology( boolean enumerate ) {
		enumHomology = enumerate;
	}

	/**
	 * Returns whether the enumerator should enumerate the non perfect homology alternatives of the Markush structure.
	 * @return whether the enumerator should enumerate the non perfect homology alternatives of the Markush structure.
	 */
	public boolean isHomologyEnumerated() {
		return enumHomology;
	}

	protected void setAlignScaffold(boolean alignScaffold) {
		this.alignScaffold = alignScaffold;
	}

	protected boolean getAlignScaffold() {
		return alignScaffold;
	}

	protected void setColoring(int coloring) {
		this.coloring = coloring;
	}

	/**
	 * Bit 2 of coloring selects R-group colouring and bit 1 selects scaffold colouring.
	 */
	protected boolean isRgroupColoring() {
		return (coloring & 2) == 2;
	}

	protected boolean isScaffoldColoring() {
		return (coloring & 1) == 1;
	}


	//CODE FEATURE
	protected void setEnumCodeNeeded(boolean enumCodeNeeded) {
		this.enumCodeNeeded = enumCodeNeeded;
	}

	protected boolean getEnumCodeNeeded() {
		return enumCodeNeeded;
	}
	//END CODE


	public abstract void setMol(Molecule mol);


	public final boolean hasMoreElements() {
		if (filter == null) {
			return hasMoreElements0();
		}

		// With a filter, this check already generates and caches the next accepted molecule in
		// nextMol. It can consume up to 20 generated molecules.
		if (nextMol == null) {
			nextMol = getNextFilteredMol();
		}
		return nextMol != null;
	}


	protected abstract boolean hasMoreElements0();



	public final Object nextElement() {
		Molecule mol = null;

		// Without a filter, each call goes straight to the subclass, and nonrandom callers get
		// null once the enumeration is exhausted.
		if (filter == null) {
			mol = nextElement0(random);
		}
		else {
			// A molecule cached by hasMoreElements is returned first in nonrandom mode. In random
			// mode it stays cached and a fresh one is drawn.
			if (nextMol != null && !random) {
				mol = nextMol;
				nextMol = null;
			}
			else {
				mol = getNextFilteredMol();
			}
		}

		return mol;
	}

	protected abstract Molecule nextElement0(boolean random);


	private Molecule getNextFilteredMol() {
		final int NBEFORETHROWEXCEPTION = 20;

		Molecule mol  = null;

		// In random mode at most 20 candidates are tried per call. The loop also stops as soon as
		// nextElement0 returns null.
		for (int probes = 0; (random ? probes < NBEFORETHROWEXCEPTION : true) && (mol = nextElement0(random)) != null; probes++) {
			if (filter.accept(mol)) {
				return mol;
			}
		}

		// In nonrandom mode, only exhaustion ends the enumeration.
		// Random mode throws after twenty refusals in a row.
		if (random) {
			throw new NoSuchElementException("Too many (" + NBEFORETHROWEXCEPTION + ") random molecules refused by filter.");
		}
		else {
			return null;
		}
	}


	public Object clone() {
		MolEnumerator other = null;
		try {
			// Object.clone copies every field shallowly, so the filter, nextMol,
			// randomPossibilities and rp refer to the same objects in both enumerators.
			other = (MolEnumerator)super.clone();
			other.random = random;

			//features
			other.enumCodeNeeded      = enumCodeNeeded;
			other.coloring = coloring;
			other.alignScaffold = alignScaffold;
			other.licenseEnvironment = licenseEnvironment;
		} catch (CloneNotSupportedException e) {
			// If cloning is refused, null is returned.
			e.printStackTrace();
		}
		return other;
	}

	public boolean isLicensed() {
		return true;
	}


    public void setLicenseEnvironment(String env) {
    	licenseEnvironment = env;
    }


	protected int getEnumeratorLabel() {
		return -1;
	}


	public void setOrigNeeded(boolean b) {
		origNeeded = b;
	}

	public boolean isOrigNeeded() {
		return origNeeded;
	}

	void addMarkushCodeToMolecule(Molecule mol, String code) {
		// Codes from successive enumerators accumulate in one property, separated by ", ", for
		// example "L1:2, PV3:5".
		String mID = mol.getProperty("Markush code");
		if (mID != null) {
			mID += ", " + code;
		}
		else {
			mID = code;
		}
		mol.setProperty("Markush code", mID);
	}
}
