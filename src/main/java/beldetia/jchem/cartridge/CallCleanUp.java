package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.rmi.TableScanResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the scan results opened in this session, so the ones never disposed by their result set
 * are disposed when the session's VM ends.
 */
public class CallCleanUp {

    private static final Map results = new WeakHashMap();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                disposeAll();
            }
        });
    }

    public static void registerResultRef(TableScanResult result) {
        synchronized (results) {
            results.put(result, null);
        }
    }

    private static void disposeAll() {
        ArrayList list;
        synchronized (results) {
            list = new ArrayList(results.keySet());
            results.clear();
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
            try {
                ((TableScanResult) it.next()).dispose();
            } catch (Exception e) {
                // the server may be gone already
            }
        }
    }
}
