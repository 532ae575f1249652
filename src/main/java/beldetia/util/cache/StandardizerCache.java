package beldetia.util.cache;

import beldetia.reaction.Standardizer;

/**
 * Reusable standardizers by configuration.
 */
public class StandardizerCache {

    private static final CachedPools POOLS = new CachedPools() {
        protected Object createPoolItem(Object key) throws Exception {
            return new Standardizer((String) key);
        }
    };

    private StandardizerCache() {
    }

    /**
     * Returns a standardizer of the configuration, reused or new.
     */
    public static Standardizer getCreateStandardizer(String config) throws Exception {
        return (Standardizer) POOLS.getCreatePoolItem(config);
    }

    /**
     * Gives back a standardizer taken for the configuration.
     */
    public static void recycleStandardizer(String config, Standardizer standardizer) {
        POOLS.recyclePoolItem(config, standardizer);
    }
}
