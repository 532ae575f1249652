/*
 * Accepts as a starting atom any atom whose atomic number PeriodicSystem classes as a transition
 * metal; the atom index is ignored.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class TransitionMetalMatcher extends AtomicMatcher {

    public TransitionMetalMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        return PeriodicSystem.isTransitionMetal(atomNum);
    }

}
