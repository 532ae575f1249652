package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

public class FusedHeteroMatcher extends HomologyRingMatcher {


    public FusedHeteroMatcher(int hgIdx, HomologySGSearch structureSearch) {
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

        // Marks this matcher as fused, which base-class ring checks can use.
        fused = true;
    }

    /**
     * @return true if can be initial according to rules on the atom node
     */
    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {

        // in completeHG an atom outside rings has to be a carbon or hydrogen
        int ringBNum = searcher.countRingBonds(atomIdx);
        if (completeHG && ringBNum == 0 && atomNum != 6 && atomNum != 1) {
            return false;
        }

        // otherwise it may also be an atom that can possibly be in a ring
        if (!completeHG && ringBNum == 0 && atomNum != 6 && atomNum != 1 && !isPossibleRingAtom(atomIdx, atomNum)) {
            return false;
        }
        return true;
    }


    @Override
    public boolean isRingTypeOK(int ringIndex) {
        if (!super.isRingTypeOK(ringIndex)) {
            return false;
        }
        // An incomplete group accepts any ring passing the base check; a complete one needs a
        // fused hetero ring.
        if (!completeHG) {
            return true;
        }
        return searcher.homologyRingClassifier.getHetero(ringIndex) && searcher.homologyRingClassifier.getFused(ringIndex);
    }

}
