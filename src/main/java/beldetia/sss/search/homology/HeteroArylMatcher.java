package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

public class HeteroArylMatcher extends HomologyRingMatcher {

    public HeteroArylMatcher(int hgIdx, HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        init();
    }

    @Override
    protected void init() {
        // Same flag setup as the other ring matchers: multiOptional is always false.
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

        if (!super.isInitialAtom(atomNum, atomIdx)) {
            return false;
        }

        int ringBNum = searcher.countRingBonds(atomIdx);

        // unless fused, a ring atom has to have an aromatic bond
        if (!fused && ringBNum > 0 && !hasAromaticBond(atomIdx))
            return false;

        // an atom outside rings has to be a carbon, hydrogen or a possible ring atom
        if (!completeHG && ringBNum == 0 && atomNum != 6 && atomNum != 1 && !isPossibleRingAtom(atomIdx, atomNum)) {
            return false;
        }

        // in the completeHG case an atom outside rings has to be a carbon or hydrogen
        if (completeHG && ringBNum == 0 && atomNum != 6 && atomNum != 1) {
            return false;
        }

        return true;
    }

    @Override
    public boolean isRingTypeOK(int ringIndex) {
		if (!super.isRingTypeOK(ringIndex))
			return false;

        // A ring must be aromatic, hetero and heteroaromatic at once.
        return searcher.homologyRingClassifier.getAromatic(ringIndex) && searcher.homologyRingClassifier.getHetero(ringIndex) && searcher.homologyRingClassifier.getHeteroAromatic(ringIndex);
    }
}
