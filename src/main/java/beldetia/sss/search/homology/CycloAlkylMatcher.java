/*
 * Limits the ring matcher to aliphatic carbo-hydro rings and to start atoms that pass the
 * superclass test, are carbon or hydrogen, and have no aromatic bond. init, called from the
 * constructor, gives an incomplete group lazy initialisation with ligands on optional atoms and a
 * complete group eager initialisation without them.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

public class CycloAlkylMatcher extends HomologyRingMatcher {

    public CycloAlkylMatcher(int hgIdx, HomologySGSearch structureSearch) {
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
        if (atomNum != 6 && atomNum != 1)
            return false;
        if (hasAromaticBond(atomIdx))
            return false;
        return true;
    }

    @Override
    protected boolean isRingTypeOK(int ringIndex) {
		if (!super.isRingTypeOK(ringIndex))
			return false;
        return searcher.homologyRingClassifier.getAliphatic(ringIndex) && searcher.homologyRingClassifier.getCarboHydro(ringIndex);
    }
}
