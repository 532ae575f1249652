/*
 * Lazily creates and caches one client instance per client class in a static map; only
 * BlockingClient is supported and any other class gives IllegalArgumentException. Everyone asking
 * for the same class gets the same instance, so they share its state from the last call, such as
 * the reader.
 */
package beldetia.jchem.cartridge.jcservcli;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one client instance for each supported client type.
 */
public class JcsClientImplRepos {

    public static Map clientImplList = new HashMap();

    public static JChemServerClient getClient(Class clazz) throws Exception {
        Object o = clientImplList.get(clazz);
        if (o == null) {
            if (clazz.equals(BlockingClient.class)) {
                o = new BlockingClient();
            } else {
                throw new IllegalArgumentException(
                    "Unsupported client implementation: " + clazz.getName());
            }
            clientImplList.put(clazz, o);
        }
        return (JChemServerClient) o;
    }


}
