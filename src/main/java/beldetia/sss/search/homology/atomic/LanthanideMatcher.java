/*
 * Accepts as a starting atom any atom whose atomic number PeriodicSystem classes as a lanthanide
 * metal; the atom index is ignored.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class LanthanideMatcher extends AtomicMatcher {

    public LanthanideMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        return PeriodicSystem.isLanthanideMetal(atomNum);
    }

}
