package beldetia.util.expression;

import beldetia.util.SearchAttributes;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Context fixed for all evaluations of an expression search: the search attributes, and the
 * objects (query or target molecules) that stay the same between searches, so they need not be
 * set again.
 */
public class StaticContext {

    private final SearchAttributes searchAttributes;
    private final Map constants = new IdentityHashMap();

    /**
     * @param sa the search attributes, or null
     * @param constants the objects that do not change between searches
     */
    public StaticContext(SearchAttributes sa, Object... constants) {
        this.searchAttributes = sa;
        for (int i = 0; i < constants.length; i++) {
            this.constants.put(constants[i], Boolean.TRUE);
        }
    }

    public SearchAttributes getSearchAttributes() {
        return searchAttributes;
    }

    /** Tells whether this very object was given as constant. */
    public boolean isConstant(Object o) {
        return o != null && constants.containsKey(o);
    }
}
