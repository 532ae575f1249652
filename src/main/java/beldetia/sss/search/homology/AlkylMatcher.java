/*
 * Configures the homology matcher for lazy initialisation, no multiple optional parts, ligands on
 * optional atoms, no critical search, and start atoms that are carbon or hydrogen outside rings
 * without aromatic bonds.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

public class AlkylMatcher extends HomologyMatcher {

	public AlkylMatcher(int hgIdx, HomologySGSearch structureSearch) {
		super(hgIdx, structureSearch);
		lazyInit = true;
		multiOptional = false;
		neighbouringCritical = false;
		ligandOnOptional = true;
	}
	
	/**
	 * @return true if can be initial according to rules on the atom node
	 */
	@Override
	public boolean isInitialAtom(int atomNum, int atomIdx) {
		if (searcher.countRingBonds(atomIdx) > 0)
			return false;
		if (atomNum != 6 && atomNum != 1)
			return false;
		if (hasAromaticBond(atomIdx))
			return false;
		return true;
	}
	
	@Override
	public void findCriticals() {
	}

}
