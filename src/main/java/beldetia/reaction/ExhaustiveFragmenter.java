package beldetia.reaction;

import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Exhaustive algorithm version of the <code>Fragmenter</code> class: every bond that a
 * cleaving pattern finds and the reviser accepts is a candidate cut, and each fragment set
 * cuts a combination of the candidates. By default only the largest combinations allowed
 * by the maximum fragment count are made; in extensive mode the smaller (extendable) ones
 * as well, largest first, up to the maximum number of fragment sets.
 */
public class ExhaustiveFragmenter extends Fragmenter {

	/** Candidate cuts: {atom index 1, atom index 2, pattern index, map 1, map 2}. */
	private ArrayList cuts = new ArrayList();

	private String fragmentSetsTag = null;

	private int maxsetcount = Integer.MAX_VALUE;

	private boolean extensive = false;

	///// CONSTRUCTORS //////////////////////////////////////////////////////////////

	public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
		this(reactions, standardizer, null);
	}

	public ExhaustiveFragmenter(RxnMolecule[] reactions, Standardizer standardizer, CutBondReviser reviser)
	throws SearchException {
		super(reactions, standardizer, reviser);
	}

	/**
	 * Sets the property tag that stores the 1-based index of the fragment set in which a
	 * fragment first occurs; null for none.
	 */
	public void setFragmentSetsTag(String fragmentSetsTag) {
		this.fragmentSetsTag = fragmentSetsTag;
	}

	public void setMaxSetCount(int maxsetcount) {
		this.maxsetcount = maxsetcount;
	}

	public void setExtensive(boolean extensive) {
		this.extensive = extensive;
	}

	///// PRIVATE FUNCTIONS //////////////////////////////////////////////////////

	@Override
	protected void find() throws SearchException {
		cuts.clear();
		int[] hit = null;
		for (int i = 0; i < cbs.length; i++) {
			CutBondSearch r = cbs[i];
			while ((hit = r.searcher.findNext()) != null) {
				for (int j = 0; j < r.cuts.length; j++) {
					int a1 = hit[r.cuts[j][0]];
					int a2 = hit[r.cuts[j][1]];
					// pattern atoms without a target atom are skipped, and a bond is a
					// candidate only once
					if (a1 >= 0 && a2 >= 0 && !isCandidate(a1, a2) && reviser.revise(a1, a2)) {
						reviser.set(a1, a2);
						cuts.add(new int[]{a1, a2, i, r.maps[j][0], r.maps[j][1]});
					}
				}
			}
		}
	}

	private boolean isCandidate(int a1, int a2) {
		for (int i = cuts.size() - 1; i >= 0; i--) {
			int[] c = (int[])cuts.get(i);
			if ((c[0] == a1 && c[1] == a2) || (c[0] == a2 && c[1] == a1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the fragments of all fragment sets.
	 * @param coll          the collection object to store the molecules
	 */
	@Override
	public void create(List coll) {
		int n = cuts.size();
		// each cut chain bond gives one more fragment
		int k = (int)Math.min((long)n, (long)maxfragmentcount - 1);
		if (k <= 0) {
			clearCutBonds();
			createSet(coll, 1);
			return;
		}
		int set = 0;
		int min = extensive ? 1 : k;
		for (int size = k; size >= min && set < maxsetcount; size--) {
			int[] comb = new int[size];
			for (int i = 0; i < size; i++) {
				comb[i] = i;
			}
			do {
				clearCutBonds();
				for (int i = 0; i < size; i++) {
					int[] c = (int[])cuts.get(comb[i]);
					setCutBond(c[0], c[1], c[2], c[3], c[4]);
				}
				createSet(coll, ++set);
			} while (set < maxsetcount && nextCombination(comb, n));
		}
	}

	private void createSet(List coll, int set) {
		int before = coll.size();
		super.create(coll);
		if (fragmentSetsTag != null) {
			for (int i = before; i < coll.size(); i++) {
				((Molecule)coll.get(i)).setProperty(fragmentSetsTag, String.valueOf(set));
			}
		}
	}

	/**
	 * Steps to the next combination in lexicographic order; false after the last one.
	 */
	private static boolean nextCombination(int[] comb, int n) {
		int k = comb.length;
		int i = k - 1;
		while (i >= 0 && comb[i] == n - k + i) {
			i--;
		}
		if (i < 0) {
			return false;
		}
		comb[i]++;
		for (int j = i + 1; j < k; j++) {
			comb[j] = comb[j - 1] + 1;
		}
		return true;
	}
}
