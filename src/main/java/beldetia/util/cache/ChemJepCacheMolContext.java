package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;

/**
 * Reusable compiled Chemical Terms expressions, evaluated on molecules
 * ({@link MolContext}), by expression.
 */
public class ChemJepCacheMolContext {

    private static Evaluator evaluator;

    private static final CachedPools POOLS = new CachedPools() {
        protected Object createPoolItem(Object key) throws Exception {
            synchronized (ChemJepCacheMolContext.class) {
                if (evaluator == null) {
                    evaluator = new Evaluator();
                }
                return evaluator.compile((String) key, MolContext.class);
            }
        }
    };

    private ChemJepCacheMolContext() {
    }

    /**
     * Returns the compiled expression, reused or new.
     */
    public static ChemJEP getCreateChemJep(String expression) throws Exception {
        return (ChemJEP) POOLS.getCreatePoolItem(expression);
    }

    /**
     * Gives back a compiled expression taken for the expression.
     */
    public static void recycleChemJep(String expression, ChemJEP chemJep) {
        POOLS.recyclePoolItem(expression, chemJep);
    }
}
