package beldetia.jep.context;

import beldetia.struc.Molecule;

/**
 * Evaluation context of a search filter expression: it gives the target as "mol" (and "target"),
 * the query as "query" and the current hit (query atom index to target atom index) as "hit".
 */
public class SearchContext extends MolContext {

    private Molecule query = null;

    private int[] hit = null;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        setMolecule(target);
    }

    public void setHit(int[] hit) {
        this.hit = hit;
    }

    public Object callback(String method, Object arg) {
        if ("target".equals(method)) {
            return getMolecule();
        }
        if ("query".equals(method)) {
            return query;
        }
        if ("hit".equals(method)) {
            return hit;
        }
        return super.callback(method, arg);
    }
}
