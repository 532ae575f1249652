/*
 * Limits the ring matcher to start atoms that pass the superclass test and are carbon or hydrogen,
 * and to carbo-hydro rings that must also be aromatic when the group is complete. init sets
 * aromatic and chooses lazy initialisation with ligands on optional atoms only when completeHG is
 * false.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

public class ArylMatcher extends HomologyRingMatcher {

    public ArylMatcher(int hgIdx, HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        init();
    }

    /**
     * Lazy initialisation is used unless the homology group is complete.
     */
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
        aromatic = true;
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
        // Unless the matcher is fused, an atom with two or more ring bonds and no aromatic bond is
        // rejected. An atom with one ring bond passes.
        if (!fused && searcher.countRingBonds(atomIdx) > 1 && !hasAromaticBond(atomIdx))
            return false;
        return true;
    }

    @Override
    protected boolean isRingTypeOK(int ringIndex) {
		if (!super.isRingTypeOK(ringIndex))
			return false;
        boolean res = false;
        // A complete group needs an aromatic carbo-hydro ring, while an incomplete one accepts any
        // carbo-hydro ring.
        if (completeHG)
            res = searcher.homologyRingClassifier.getAromatic(ringIndex) && searcher.homologyRingClassifier.getCarboHydro(ringIndex);
        else
            res = searcher.homologyRingClassifier.getCarboHydro(ringIndex);
        return res;
    }
}
