/*
 * Keeps molecules and their origin-code arrays in two parallel in-memory lists. Each iterator
 * walks both lists with one index, so getOriginCodes gives the codes of the molecule last returned
 * by next or get. With clonemol set, iterators hand out clones, and callers changing them leave
 * the stored molecules untouched.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class MemSetContent implements SetHandler {

	class MemMolIterator implements MolIterator {

		private int index = -1;
		private int count = 0;
		
		/**
		 * The size is fixed when the iterator is created, so molecules added later are not
		 * visited.
		 */
		public MemMolIterator() {
			count = mols.size();
		}
		
		public int size() throws ReactionException {
			return count;
		}

		/**
		 * Positions the cursor just before i, so a following next continues at i+1; an index at or
		 * beyond the count returns null.
		 */
		public Molecule get(int i) throws ReactionException {
			index = i - 1;
			return next();
		}

		public Molecule next() throws ReactionException {
			if (index < count - 1) {
				Molecule mol = (Molecule)mols.get(++index);
				return (clonemol) ? (Molecule)mol.clone() : mol;
			}
			else
				return null;
		}

		public int getID() {
			return 0;
		}

		/**
		 * Valid only after next or get has returned a molecule, because index is -1 until then.
		 */
		public int[] getOriginCodes() {
			return (int[])originCodes.get(index);
		}

		public void reset() throws ReactionException {
			index = -1;
		}

		public void close() throws ReactionException {}



		public Molecule getRandom(int screenMolIndex)
				throws ReactionException {
			return null;
		}
		
	}
	
	private ArrayList mols = new ArrayList();
	private ArrayList originCodes = new ArrayList();
	private boolean clonemol = false;
	
	public MemSetContent() {
		this(false);
	}
	
	public MemSetContent(boolean clonemol) {
		this.clonemol = clonemol;
	}

	public MolIterator iterator() throws ReactionException {
		return new MemMolIterator();
	}

	public MolIterator iterator(Molecule[] screenMols) throws ReactionException {
		return iterator();
	}

	public int add(Molecule mol) throws ReactionException {
		// Stores an all-zero code array sized to the atom count.
		return add(mol, new int[mol.getAtomCount()], 0, false);
	}

	/**
	 * The codes array is kept by reference, defcode and doNotStoreDuplicates have no effect, and
	 * the result is always 0.
	 */
	public int add(Molecule mol, int[] codes, int defcode, boolean doNotStoreDuplicates) throws ReactionException {
		mols.add(mol);
		originCodes.add(codes);
		return 0;
	}

	public void close() throws ReactionException {}

}
