package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;

/**
 * Homology matcher that accepts every element except hydrogen.
 */
public class AnyAtomMatcher extends AtomicMatcher {

    public AnyAtomMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx) {
        // explicit hydrogens are excluded, all the other atoms are mappable
        return atomNum != 1;
    }

}
