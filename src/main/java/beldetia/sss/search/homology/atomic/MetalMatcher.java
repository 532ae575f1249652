/*
 * Accepts as a starting atom any atom whose atomic number PeriodicSystem classes as a metal; the
 * atom index is ignored.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class MetalMatcher extends AtomicMatcher {

    public MetalMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        return PeriodicSystem.isMetal(atomNum);
    }

}
