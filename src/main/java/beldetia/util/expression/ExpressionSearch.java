/*
 * Extends MolSearch so that findFirst and findNext return only hits for which a ChemExpression
 * evaluates to true; with no expression they return the base results unchanged. The target
 * molecule is passed to the expression's DynamicContext. The query and each hit are stored in the
 * SearchMap that getMap exposes. Search options are copied from the StaticContext's
 * SearchAttributes when the search is constructed, and its isConstant check lets an identical
 * constant target or query skip being set again.
 */
package beldetia.util.expression;

import org.nfunk.jep.ParseException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;
import beldetia.util.expression.function.SearchMap;

/**
 * Molecule search whose hits are filtered by a chemical expression.
 */
public class ExpressionSearch
        extends MolSearch {

    private ChemExpression expression = null;
    private StaticContext staticContext = null;
    private SearchMap map = new SearchMap();

    public ExpressionSearch() {
        this(null, null);
    }

    public ExpressionSearch(StaticContext env) {
        this(null, env);
    }

    public ExpressionSearch(ChemExpression expression) {
        this(expression, null);
    }

    public ExpressionSearch(ChemExpression expression, StaticContext env) {
        super();
        this.expression = expression;
        this.staticContext = env;
        // Attributes are applied here only from the context given to the constructor; a later
        // setStaticContext does not reapply them unless setSearchAttributes() is called again.
        setSearchAttributes();
    }

    public void setExpression(ChemExpression expression) {
        this.expression = expression;
    }

    public ChemExpression getExpression() {
        return expression;
    }

    public void setStaticContext(StaticContext env) {
        this.staticContext = env;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    /**
     * With no static context nothing counts as constant, so setTarget and setQuery always pass the
     * molecule on.
     */
    private boolean isConstant(Object o) {
        return this.staticContext != null ?
               this.staticContext.isConstant(o) : false;
    }

    private void setInputMolecule(Molecule mol) {
        if (expression==null) return;
        DynamicContext dynContext = 
            expression.getDynamicContext();
        // Creates the dynamic context on first use so the expression always has one to hold the
        // input molecule.
        if (dynContext == null) {
            dynContext = new DynamicContext();
            expression.setDynamicContext(dynContext);
        }
        dynContext.setInputMolecule(mol);
    }

    public SearchMap getMap() {
        return map;
    }

    public void setSearchAttributes() {
        if (staticContext != null) {
            setSearchAttributes(staticContext.getSearchAttributes());
        }
    }

    public void setSearchAttributes(SearchAttributes sa) {
        if (sa != null) {
            searchOptions.setStereoSearch(sa.isStereoSearch());
            searchOptions.setDoubleBondStereoMatchingMode(sa.getDoubleBondStereoMatchingMode());
            setSubgraphSearch(sa.isSubgraphSearch());
            boolean exact = sa.isExactAtomMatching();
            // radical, charge and isotope matching modes: 1 for exact atom matching, 0 otherwise
            if (exact) {
                searchOptions.setRadicalMatching(MolSearchOptions.RADICAL_MATCHING_EXACT);
                searchOptions.setChargeMatching(MolSearchOptions.CHARGE_MATCHING_EXACT);
                searchOptions.setIsotopeMatching(MolSearchOptions.ISOTOPE_MATCHING_EXACT);
            } else {
                searchOptions.setRadicalMatching(MolSearchOptions.RADICAL_MATCHING_DEFAULT);
                searchOptions.setChargeMatching(MolSearchOptions.CHARGE_MATCHING_DEFAULT);
                searchOptions.setIsotopeMatching(MolSearchOptions.ISOTOPE_MATCHING_DEFAULT);
            }
            setExactQueryAtomMatching(exact);
            searchOptions.setExactStereoMatching(sa.isExactStereoMatching());
            setOrderSensitiveSearch(sa.isOrderSensitiveSearch());
        }
    }


    @Override
    public void setTarget(Molecule target) {
        // Setting is skipped only when the very same instance is passed again and is constant. For
        // example, a constant target set twice keeps its first setup, while a non-constant one is
        // set again even if it is the same object.
        if (getTarget() != target || !isConstant(target)) {
            super.setTarget(target);
            setInputMolecule(target);
        }
    }

    /**
     * Overridden to set the query object in the search map.
     */
    @Override
    public void setQuery(Molecule query) {
        if (getQuery() != query || !isConstant(query)) {
            super.setQuery(query);
            map.setQuery(query);
        }
    }

    @Override
    public int[] findFirst() throws SearchException {
        int[] hit = super.findFirst();
        // When the first hit fails the expression, the search continues through findNext rather
        // than returning null.
        if (expression != null && hit != null) {
            map.setHit(hit);
            try {
                if (expression.evaluate_boolean()) {
                    return hit;
                } else {
                    return findNext();
                }
            } catch (ParseException exc) {
                // Only the parse error's message is kept in the SearchException.
                throw new SearchException(exc.getMessage());
            }
        } else {
            return hit;
        }
    }

    @Override
    public int[] findNext() throws SearchException {
        try {
            int ret[] = null;
            // Each hit is stored in the map before the expression is evaluated. The loop ends at
            // the first hit that passes or when the base search returns null.
            do {
                ret = super.findNext();
                if (expression == null) {
                    return ret;
                } else if (ret != null) {
                    map.setHit(ret);
                } else {
                    return ret;
                }
            } while (ret != null && !expression.evaluate_boolean());
            return ret;
        } catch (ParseException exc) {
            throw new SearchException(exc.getMessage());
        }
    }

    @Override
    public int[][] findAll() throws SearchException {
        int [][] hits = super.findAll();
        // All hits are stored as found; the expression is not evaluated here.
        map.setHits(hits);
        return hits;
    }
}
