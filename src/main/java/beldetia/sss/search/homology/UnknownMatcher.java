package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * HomologyRegistry HomologyMatcher extension class for unknown HRegistry
 * components, which can be everything adjacent to H.
 * It is reffered as the last HG in HomologyRegistry.HGList, 
 * to have minimum priority.
 * 
 *
 *
 */
public class UnknownMatcher extends HomologyMatcher {
    
    boolean entireQuery = false;

    /**
     * Creates a new UnknownMatcher object. We let it match lazily because of the
     * efficiency difficulties of finding the nonmatching components. Furthermore
     * if a query atom is only mapped to a '?' or relatives it has to be included
     * in the matching.
     * 
     * @param hgIdx
     * @param structureSearch
     */
    public UnknownMatcher(int hgIdx, HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        lazyInit = true;
        ligandOnOptional = true;
        multiOptional = false;
    }
    
    /**
     * <p>
     * Overrides the default method in that it
     * allows only critical atom as outward connections when no expansion bonds
     * are needed to be checked. </p>
     *
     * @param parent The parent atom index of the
     * actual examined atom
     * @param currAtom The actual atom index of the atom got into the expansion by a
     * border bond
     * @param c The clean match of its parent in the critical
     * @return True, if either it is not an atom or the atom has been mapped
     * already and the bond is not an expansion bond or if it is not a critical
     * part.
     */
    protected boolean isOutWardConnection(int parent, int currAtom, int c) {
            //First and foremost, a match connection is never outward.
            int critInd = getCritical(currAtom);
            // An atom in the same part as the parent's match is inward.
            if (critInd == c) {
                return false;
            }

            //Not map-supported and non-expansion bonds are treated outward
            boolean res = !isMappable(currAtom) || !isExpansionBond(parent,
                    currAtom);
            //Expand unvisited atoms only - specified in notation
            res = res || critInd != c && critInd > -1;

            // isExpansionBond is always true here, so this reduces to !isMappable(currAtom) ||
            // critInd > -1, since critInd == c has already returned.
            return res;
    }    
    
   /**
    * Allows both H and non-H bonds to be examined if they are outward ones.
    * @param parent index of the parent atom in the expansion 
    * @param currAtom the atom got into the expansion
    * @return always true, no bond-type limitation
    */
    protected boolean isExpansionBond(int parent, int currAtom) {
        return true;
    }

    /**
     * Examines if the atoms of the 'H' ligand have been all mapped.
     * In some case Unknown HG can map on a 'H' if the Unknown HG 
     * was to be mapped onto 'H', in each case the 'H' ligand will be 
     * mapped as the last component of the query. If every atom is mapped, 
     * then the Unknown HG will be changed to be exclusive, 
     * so it will override the previously matched 'H' HG 
     * and it will not be part of the mapping, 
     */
    @Override
    public void add(int q) {
        // super.add runs first so that q is mapped before the completeness check.
        super.add(q);
        // if the last part of the list has been mapped
        // and there was no ligand to extend
        if (q >= searcher.abondsH.length - 1 && !entireQuery) {
            // Reached only when q is the last query atom index or beyond it.
            boolean allHGmapped = true;
            // The loop has an empty body and stops at the first atom that is not mappable. An
            // empty query leaves allHGmapped true.
            for (int i = 0; i < searcher.abondsH.length && allHGmapped;
            allHGmapped = isMappable(i), i++);
            if (allHGmapped) {
                // Affects only the first atom of the first critical part, so criticalParts must be
                // non-empty here.
                clearHGMap(criticalParts[0][0]);
            }
        }
    }
}
