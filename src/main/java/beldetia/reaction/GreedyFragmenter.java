package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.RxnMolecule;

/**
 * Greedy algorithm version of the <code>Fragmenter</code> class.
 */

public class GreedyFragmenter extends Fragmenter {

	///// CONSTRUCTORS //////////////////////////////////////////////////////////////

	public GreedyFragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
		this(reactions, standardizer, null);
	}

	public GreedyFragmenter(RxnMolecule[] reactions, Standardizer standardizer, CutBondReviser reviser)
	throws SearchException {
		super(reactions, standardizer, reviser);
	}

	///// PRIVATE FUNCTIONS //////////////////////////////////////////////////////

	@Override
	protected void find() throws SearchException {

		// Starts at 1 because an uncut molecule is already one fragment; each new cut adds one.
		int count = 1;
		CutBondSearch r;
		int[] hit = null;

		//
		// handles the actions one after the other in a single pass
		//

		for (int i = 0; i < cbs.length; i++) {
			r = cbs[i];
			// Actions are applied in array order, so earlier actions claim bonds first and are
			// never revisited.
			while ((hit = r.searcher.findNext()) != null) {
				//
				// check for previous cut bonds
				//
				boolean overlapping = false;
				// A hit is dropped if any bond in its pattern is already cut, so cuts from
				// different hits never overlap.
				for (int j = 0; j < r.bonds.length; j++) {
					if (isCutBond(hit[r.bonds[j][0]], hit[r.bonds[j][1]])) {
						overlapping = true;
						break;
					}
				}
				if (overlapping)
					continue;
				//
				// check bond list
				//
				for (int j = 0; j < r.cuts.length; j++) {
					int a1 = hit[r.cuts[j][0]];
					int a2 = hit[r.cuts[j][1]];
					// Negative indexes mean the pattern atom has no match in the target; such cuts
					// are skipped.
					if (a1 >= 0 && a2 >= 0 && reviser.revise(a1, a2)) {
						//
						// record neighborhood in dynamic bond list
						//
						reviser.set(a1, a2);
						//
						// add bond and atom mappings to dynamic bond matrix
						//
						setCutBond(a1, a2, i, r.maps[j][0], r.maps[j][1]);
						//
						// check if we already have enough fragments
						//
						count++;
						// Equality is tested, not >=; with maxfragmentcount at 1 or below this
						// stop is never reached.
						if (count == maxfragmentcount)
							return;
					}
				}
			}
		}
	}
}
