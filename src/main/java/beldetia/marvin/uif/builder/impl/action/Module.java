/*
 * Groups one ActionSet with Configuration objects keyed by their id. The no-argument constructor
 * leaves both empty, and a null configuration passed to the other constructor is not added.
 */
package beldetia.marvin.uif.builder.impl.action;

import beldetia.marvin.uif.builder.impl.config.Configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class Module  {

    private ActionSet actionSet;

    private Map configurations;

    public Module() {
        this(null, null);
    }

    public Module(ActionSet actionSet, Configuration configuration) {
        this.actionSet = actionSet;
        // LinkedHashMap keeps the configurations in insertion order, so getConfigurationIDs lists
        // them in the order they were added; adding a configuration under an existing id replaces
        // it but keeps its original position.
        configurations = new LinkedHashMap(3);
        if (configuration != null) {
            addConfiguration(configuration);
        }
    }

    public ActionSet getActionSet() {
        return actionSet;
    }

    public void setActionSet(ActionSet actionSet) {
        this.actionSet = actionSet;
    }


    public void addConfiguration(Configuration configuration) {
        configurations.put(configuration.getID(), configuration);
    }

    public String[] getConfigurationIDs() {
       return (String[])configurations.keySet().toArray(new String[configurations.keySet().size()]);
    }

    public Configuration getConfiguration(String id) {
        return (Configuration)configurations.get(id);
    }
}
