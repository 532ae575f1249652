/*
 * Base for homology matchers whose critical parts are single atoms. The constructor turns off lazy
 * initialisation, multiple optionals, neighbouring criticals and ligands on optionals.
 * findCriticals collects every target index that isMappable accepts, and expandCritical does
 * nothing. Subclasses decide which atoms qualify through isInitialAtom.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.util.IntVector;

public abstract class AtomicMatcher extends HomologyMatcher {
    
    public AtomicMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);

        lazyInit = false;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = false;
    }
    
    @Override
    protected void findCriticals() {
        // Works only on the target side; query-side matchers are rejected.
        if (queryHG) {
            throw new IllegalArgumentException("Not defined for query side.");
        }
        
        IntVector atoms = new IntVector();
        for (int i = 0; i < searcher.abondsH.length; ++i) {
            if (isMappable(i)) {
                atoms.add(i);
            }
        }

        // Each critical part is a one-element array holding one atom index.
        criticalParts = new int[atoms.size()][1];
        for (int i = 0; i < criticalParts.length; ++i) {
            criticalParts[i][0] = atoms.get(i);
        }
    }
    
    @Override
    protected void expandCritical(int i) {}

}
