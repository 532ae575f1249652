/*
 * Stores ActionProperties keyed by the pair of action id and context. configure copies the stored
 * properties for that pair into the object passed in, and leaves it untouched when the pair has
 * nothing stored. ActionSet fills an instance from its descriptors before handing it to the
 * registry.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.support.PropertiesUtil;
import beldetia.marvin.uif.util.Utils;

import java.util.HashMap;
import java.util.Map;

class PropertiesConfigurerImpl implements PropertiesConfigurer {

    private Map propertyMap;

    public PropertiesConfigurerImpl() {
        propertyMap = new HashMap(4);
    }

    void addActionProperties(String id, String context, ActionProperties properties) {
        propertyMap.put(new ID(id, context), properties);
    }

    public void configure(String id, String context, ActionProperties properties) {
        ActionProperties p = (ActionProperties)propertyMap.get(new ID(id, context));
        if (p != null) {
            PropertiesUtil.copy(p, properties);
        }
    }


    /**
     * Composite map key: equality compares both parts through Utils.equals, and a null context
     * adds zero to the hash. For example, ("a", "b") hashes to 97 + 98 = 195, and ("a", null)
     * hashes to 97.
     */
    private static class ID {

        private final String actionID;

        private final String contextID;


        public ID(String actionID, String contextID) {
            this.actionID = actionID;
            this.contextID = contextID;
        }

        public int hashCode() {
            return actionID.hashCode() + ((contextID == null) ? 0 : contextID.hashCode());
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ID)) {
                return false;
            }
            ID id = (ID)obj;
            return Utils.equals(actionID, id.actionID) && Utils.equals(contextID, id.contextID);
        }
    }
}
