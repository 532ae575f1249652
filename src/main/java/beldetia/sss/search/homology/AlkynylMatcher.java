/*
 * Keeps the alkenyl rules but records bond types 0 and 3 as the essential bonds, accepts types 2,
 * 5 and 7 without recording them, and rejects every other type.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

public class AlkynylMatcher extends AlkenylMatcher {

	public AlkynylMatcher(int hgIdx, HomologySGSearch structureSearch) {
		super(hgIdx, structureSearch);
	}
	
	@Override
	protected boolean checkEssentialBond(int parent, int currAtom, int bondType) {
		switch (bondType) {
		case 0:
		case 3:
			if (completeHG && toProcessExp.size() < lastToProcLen) {
				lastToProcLen = toProcessExp.size();
				critBondA1.add(parent);
				critBondA2.add(currAtom);
			}
			return true;
		case 2:
		case 5:
		case 7:
			return true;
		default:
			return false;
		}
	}
}
