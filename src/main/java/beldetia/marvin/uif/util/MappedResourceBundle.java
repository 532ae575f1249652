package beldetia.marvin.uif.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A resource bundle that holds the entries of another bundle (with its parents) in a map, so
 * the many lookups made while a configuration is read stay cheap.
 */
public class MappedResourceBundle extends ResourceBundle {

    private final Map map;

    public MappedResourceBundle(ResourceBundle bundle) {
        map = new HashMap();
        for (Enumeration keys = bundle.getKeys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            map.put(key, bundle.getObject(key));
        }
    }

    protected Object handleGetObject(String key) {
        return map.get(key);
    }

    public Enumeration getKeys() {
        return Collections.enumeration(map.keySet());
    }
}
