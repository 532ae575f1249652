package beldetia.reaction;

import java.io.Serializable;
import java.util.ArrayList;

/** Stores molecules assigned to reactant map numbers. */
class HitData implements Serializable {

	///// DATA /////////////////////////////////////////////////////////////////////

	/** The <code>HitData</code> will collect the 
	 * (reactant index, atom index) pairs in this array list
	 */
	private ArrayList ma = null;
	
	/**
	 * Represents a single match of a reactant
	 */
	private class Map2Atom implements Serializable {
		/** index of reactant */
		private int map;
		/** index of mapped atom in the target molecule */
		private int targetAtomIndex;

		/**
		 * map is the reactant index; targetAtomIndex is an atom index in the target molecule.
		 */
		Map2Atom(int map, int targetAtomIndex) {
			this.map = map;
			this.targetAtomIndex = targetAtomIndex;
		}

		int getMap() { return map; }
		int getAtomIndex() { return targetAtomIndex; }
	}

	HitData() {
		super();
		ma = new ArrayList();
	}

	/** Defines a <code>HitData</code> for <code>initialCapacity</code>
	 * pieces of pairs.
	 */
	HitData(int initialCapacity) {
		super();
		ma = new ArrayList(initialCapacity);
	}

	/** Returns the number of stored (reactantIndex, atom index) pairs. */
	int size() {
		return ma.size();
	}

	/** Append a new pair of (mapIndex, atomIndex) */
	void add(int map, int atomIndex) {
		// Pairs keep insertion order, and duplicates are kept.
		ma.add(new Map2Atom(map, atomIndex));
	}
	
	/** Returns the map (e.g. reactant) indexes */
	int getMap(int index) {
		return ((Map2Atom)ma.get(index)).getMap();
	}
	
	/** Returns the i-th atom index 
	 * @see #getMap(int)
	 */
	int getAtomIndex(int index) {
		return ((Map2Atom)ma.get(index)).getAtomIndex();
	}
}
