package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

public class HeteroCycleMatcher extends HomologyRingMatcher {

	// C, N, O, Si, P, S, As, Se, Te
	public static int[] possibleAtoms = new int[] { 6, 7, 8, 14,
			15, 16, 33, 34, 52 };

	public HeteroCycleMatcher(int hgIdx, HomologySGSearch structureSearch) {
		super(hgIdx, structureSearch);
		init();
	}

	@Override
	protected void init() {
		ligandOnOptional = false;
		if (completeHG) {
			// multiOptional means ligandsOnOptional now.
			multiOptional = ligandOnOptional ? true : false;
		} else {
			multiOptional = false;
		}
		if (!completeHG) {
			ligandOnOptional = true;
			lazyInit = true;
		} else {
			lazyInit = false;
		}
	}

	/**
	 * @return true if can be initial according to rules on the atom node
	 */
	@Override
	public boolean isInitialAtom(int atomNum, int atomIdx) {
		if (!super.isInitialAtom(atomNum, atomIdx))
			return false;

		int ringBNum = searcher.countRingBonds(atomIdx);

		// in completeHG an atom outside rings has to be a carbon or hydrogen
		if (completeHG && ringBNum == 0
				   && atomNum != 6
				   && atomNum != 1)
			return false;

		// otherwise it may also be an atom that can possibly be in a ring
		if (!completeHG && ringBNum == 0
				   && atomNum != 6
				   && atomNum != 1
				   && !isPossibleRingAtom(atomIdx, atomNum))
			return false;

		// Applies to ring and non-ring atoms alike, keeping the match to aliphatic heterocycles.
		if (hasAromaticBond(atomIdx))
			return false;
		return true;
	}

	@Override
	protected boolean isRingTypeOK(int ringIndex) {
		if (!super.isRingTypeOK(ringIndex))
			return false;
		// Aromatic rings are excluded even when they contain heteroatoms.
		return searcher.homologyRingClassifier.getAliphatic(ringIndex) && searcher.homologyRingClassifier.getHetero(ringIndex);
	}
}
