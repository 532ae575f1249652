/*
 * Static pass-through layer in which each method forwards its arguments unchanged to a cache
 * class. Callers get a Standardizer by config string or a ChemJEP by expression, and hand the
 * object back afterwards with the same key.
 */
package beldetia.jchem.cartridge.util;

import beldetia.jep.ChemJEP;
import beldetia.reaction.Standardizer;
import beldetia.util.cache.ChemJepCacheMolContext;
import beldetia.util.cache.StandardizerCache;

public class Pools {

    public static Standardizer getCreateStandardizer(String config) throws Exception {
        return StandardizerCache.getCreateStandardizer(config);
    }

    public static void recycleStandardizer(String key, Standardizer obj) {
        StandardizerCache.recycleStandardizer(key, obj);
    }

    public static ChemJEP getCreateChemJep(String expression) throws Exception {
        return ChemJepCacheMolContext.getCreateChemJep(expression);
    }

    public static void recycleChemJep(String expression, ChemJEP chemJep) {
        ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
    }
}
