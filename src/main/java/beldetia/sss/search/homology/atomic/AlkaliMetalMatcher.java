/*
 * Accepts as a starting atom any atom whose atomic number is an alkali metal or an alkaline earth
 * metal; the atom index is ignored.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.PeriodicSystem;

public class AlkaliMetalMatcher extends AtomicMatcher {

    public AlkaliMetalMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        return PeriodicSystem.isAlkaliMetal(atomNum) ||
                PeriodicSystem.isAlkalineEarthMetal(atomNum);
    }

}
