/*
 * Yields successive arrays of reactant molecules, one slot per reactant, from per-reactant
 * molecule iterators. The constructor pre-reads the first set into nextMols. Each next() returns
 * that set and builds the following one, or sets nextMols to null when done, so hasNext only
 * checks nextMols. Sequential mode pairs the i-th molecules of each iterator. Combinatorial mode
 * wraps the iterators in restartable caches and steps through every combination like an odometer.
 * A single iterator can instead supply exactly one whole set.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.iterator.CachedMoleculeIterator;
import beldetia.util.iterator.MoleculeIterator;

import java.util.NoSuchElementException;

/**
 * An Enumerator which enumerates reactant sets.
 */

class ReactantSetEnumerator implements ReactantSetEnumeration {

	public static final int MODE_SEQUENTIAL = 0;
	public static final int MODE_COMBINATORIAL = 1;
	
	private static final String IMPORT_EXCEPTION = "IMPORT_EXCEPTION";
	private static final String cacheFormat = "mrv";
	private static final double reservedMemorySize = 32.0;
	
	///// DATA /////////////////////////////////////////////////////////////////////
	
	/** Array of molecule iterators, 
	 * where reactantIterators[i] is responsible for the ith reactant */
	private MoleculeIterator[] reactantIterators;
	/**
	 * Built only in combinatorial mode outside the single-set case; null otherwise.
	 */
	private CachedMoleculeIterator[] cachedReactantIterators;
	/**
	 * Holds the set the next call to next() returns; null marks the end of the enumeration.
	 */
	private Molecule[] nextMols;

	/**
	 * Set when one iterator supplies a complete set. next() then returns that set once, and null
	 * after it.
	 */
	private boolean readOneReactantSet;
	private int mode;
	private boolean ignoreError;
	private Throwable throwable;

	///// CONSTRUCTORS ////////////////////////////////////////////////////////////
	
	/**
	 * A Reactant Set Enumerator.
	 * 
	 *  reactantIterators - An array of reactant molecule iterators
	 *  mode - MODE_COMBINATORIAL or MODE_SEQUENTIAL. In combinatorial mode all possible combinations are considered. In sequential mode
	 *  corresponding reactants are considered together. Should the molecule iterator(s) finish then the last element is / their last 
	 *  elements are "re enumerated".
	 */
	public ReactantSetEnumerator(MoleculeIterator[] reactantIterators, int mode, boolean ignoreError) throws ReactionException {
		// Both public constructors pass 0 as numberOfReactants, so the single-set branch is
		// reached only through the package-private constructor.
		this(reactantIterators, 0, mode, cacheFormat, reservedMemorySize, ignoreError);
	}

	public ReactantSetEnumerator(MoleculeIterator[] reactantIterators, int mode, String cacheFormat, double reservedMemorySize, boolean ignoreError) throws ReactionException {
	    this(reactantIterators, 0, mode, cacheFormat, reservedMemorySize, ignoreError);
	}
	
	ReactantSetEnumerator(MoleculeIterator[] reactantIterators, int numberOfReactants, int mode, String cacheFormat, double reservedMemorySize, boolean ignoreError) throws ReactionException {
		this.reactantIterators = reactantIterators;
		this.nextMols = new Molecule[reactantIterators.length];
		this.mode = mode;
		this.ignoreError = ignoreError;

		// The single-set branch needs a nonzero numberOfReactants other than 1 and exactly one
		// iterator; for example, 3 reads three molecules from that iterator as one set.
		if (numberOfReactants != 0 && reactantIterators.length == 1 && numberOfReactants != reactantIterators.length) {
			readOneReactantSet = true;
			nextMols = new Molecule[numberOfReactants];
			int count = 0;
			while (count < numberOfReactants && reactantIterators[0].hasNext() && (nextMols[count] = reactantIterators[0].next()) != null) count++;
			// The iterator must hold exactly numberOfReactants molecules; too few, or any left
			// over, throws.
			if (count != numberOfReactants || reactantIterators[0].hasNext()) throw new ReactionException("Number of reactants should be "+numberOfReactants+" instead of "+count+".");
		} else {
			for (int i=0; i<reactantIterators.length;i++) {
				if (mode == MODE_COMBINATORIAL) {
					if (cachedReactantIterators == null) cachedReactantIterators = new CachedMoleculeIterator[reactantIterators.length];
					cachedReactantIterators[i] = new CachedMoleculeIterator(reactantIterators[i], cacheFormat, reservedMemorySize);
					// Each reactant must yield at least one molecule. Otherwise the constructor
					// throws and attaches the iterator's stored error if there is one.
					if(!cachedReactantIterators[i].hasNext()){
						Throwable throwable = cachedReactantIterators[i].getThrowable();
						if (throwable != null) throw new ReactionException("Can not read reactant " + (i+1) + ".", throwable);
						else throw new ReactionException("Can not read reactant " + (i+1) + ".");
					}
					nextMols[i] = cachedReactantIterators[i].next();
				} else {
					if(!reactantIterators[i].hasNext()){
						Throwable throwable = reactantIterators[i].getThrowable();
						if (throwable != null) throw new ReactionException("Can not read reactant " + (i+1) + ".", throwable);
						else throw new ReactionException("Can not read reactant " + (i+1) + ".");
					}
					nextMols[i] = reactantIterators[i].next();
				}
			}
		}
	}
	
	///// PUBLIC GETTERS / SETTERS ////////////////////////////////////////////////

	/** Returns true if the reactant set sequence has more elements. */
	public boolean hasNext() {
		return (nextMols != null);
	}

	/**
	 * Returns the next reactants in the iteration or null if the 
	 * iteration has no more elements.
	 */
	public Molecule[] next() throws NoSuchElementException {
		throwable = null;
		if (readOneReactantSet) {
			Molecule[] mols = nextMols;
			nextMols = null;
			return mols;
		}
		if (hasNext()) {
			Molecule[] mols = nextMols;
			// A fresh array keeps the returned set from being overwritten by this step.
			nextMols = new Molecule[reactantIterators.length];
			if (mode == MODE_SEQUENTIAL) {
				boolean isEndReached = true;
				for (int i = 0; i < reactantIterators.length; i++) {
					// The enumeration ends only when no iterator had more before this step. With 3
					// and 1 molecules it gives (a1,b1), (a2,b1), (a3,b1), because each exhausted
					// slot repeats its last molecule.
					isEndReached &= !reactantIterators[i].hasNext();
					if (reactantIterators[i].hasNext()) {
						nextMols[i] = reactantIterators[i].next();
					} else {
						nextMols[i] = mols[i];
					}
				}
				if (isEndReached) nextMols = null;
			} else {
				// All slots except the last are copied over, and only the slots changed by the
				// carry below are replaced.
				for (int i = 0; i < cachedReactantIterators.length - 1; i++) {
					nextMols[i] = mols[i];
				}
				int i;
				// From the rightmost slot leftward, each exhausted cache restarts at its first
				// molecule and the carry moves one slot left.
				for (i = cachedReactantIterators.length - 1;  i >= 0  && !cachedReactantIterators[i].hasNext() ; i--) {
					cachedReactantIterators[i].restart();
					nextMols[i] = cachedReactantIterators[i].next();
				}
				// i == -1 means every cache wrapped and all combinations were returned. Two
				// reactants of two molecules each give (a1,b1), (a1,b2), (a2,b1), (a2,b2).
				if (i != -1) {
					nextMols[i] =  cachedReactantIterators[i].next();
				} else nextMols = null;
			}
			return mols;
		} else {
			return null;
		}
	}
	
	public double getProgress() {
		// Here progress is the smallest estimate among the iterators. Combinatorial mode uses the
		// first cache, whose slot advances slowest.
		if (mode == MODE_SEQUENTIAL || readOneReactantSet) {
			double progress = 1.0;
			for (MoleculeIterator reactantIterator : reactantIterators) {
				double localProgress = reactantIterator.estimateProgress();
				progress = localProgress < progress ? localProgress : progress;
			}
			return progress;
		}
		
		return (cachedReactantIterators[0].estimateProgress());
	}
	
	Throwable getThrowable() {
		// Yields null while sets remain or while no error is recorded.
		return hasNext() || throwable==null ? null : throwable;
	}
}
