/*
 * Steps through tuples holding one molecule from each of several MoleculeSets, filling a caller
 * array on each next call until the tuples run out. Sequential mode advances every set together,
 * pairing the i-th molecules. Combinatorial mode counts like an odometer, with the last set
 * changing fastest. init must precede next, and the iterators are closed when the last tuple has
 * been returned.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

public class MultiMolSetCounter {

	public static int MODE_SEQUENTIAL = 0;
	public static int MODE_COMBINATORIAL = 1;
	
	private int mode = MODE_COMBINATORIAL;
	private MolIterator[] iterators = null;
	private boolean first = true;
	
	public MultiMolSetCounter() {
	}
	
	public MultiMolSetCounter(int mode) {
		setMode(mode);
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void init(MoleculeSet[] molsets) throws ReactionException {
		int n = molsets.length;
		iterators = new MolIterator[n];
		for (int i=0; i<n; i++)
			iterators[i] = molsets[i].iterator();
		first = true;
	}

	public boolean next(Molecule[] mols) throws ReactionException {
		return next(mols, null);
	}

	/**
	 * The first call fills every slot and fails if any set is empty. Later sequential calls keep
	 * an exhausted set's last molecule and succeed while any set still yields. For sizes 2 and 3
	 * this gives (a1,b1), (a2,b2), (a2,b3), then false.
	 */
	public boolean next(Molecule[] mols, int[] ids) throws ReactionException {
		Molecule mol = null;
		if (mode == MODE_SEQUENTIAL || first) {
			boolean res = false;
			for (int i=0; i<mols.length; i++) {
				if ( (mol=iterators[i].next()) != null) {
					mols[i] = mol;
					if (ids != null)
						ids[i] = iterators[i].getID();
					res = true;
				} else if (first) {
					res = false;
					break;
				}
			}
			first = false;
			if (!res)
				close();
			return res;
		} else {
			for (int i=mols.length-1; i>=0; i--) {
				if ( (mol=iterators[i].next()) != null) {
					mols[i] = mol;
					if (ids != null)
						ids[i] = iterators[i].getID();
					return true;
				} else {
					// When the first set runs out, every combination has been produced.
					if (i == 0)
						break;
					iterators[i].reset();
					mols[i] = iterators[i].next();
					if (ids != null)
						ids[i] = iterators[i].getID();
				}
			}
			close();
			return false;
		}
	}
	
	/**
	 * Returns the codes of the molecule currently in slot index.
	 */
	public int[] getOriginCodes(int index) {
		return iterators[index].getOriginCodes();
	}

	public void close() throws ReactionException {
		for (int i=0; i<iterators.length; i++)
			iterators[i].close();
	}
	
}
