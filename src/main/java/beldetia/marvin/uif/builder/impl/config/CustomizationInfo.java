/*
 * Holds a list of configurations in insertion order together with the id of the active one.
 * getConfigurations returns a fresh array each time, so changing that array does not touch the
 * stored list. Nothing here checks that the active id matches a stored configuration.
 */
package beldetia.marvin.uif.builder.impl.config;

import java.util.ArrayList;
import java.util.List;

public class CustomizationInfo {
    private List configurations;
    private String active;

    
    public CustomizationInfo() {
        this(null);
    }

    public CustomizationInfo(String active) {
        this.active = active;
        this.configurations = new ArrayList(3);
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void addConfiguration(Configuration config) {
        configurations.add(config);
    }
    
    public Configuration[] getConfigurations() {
        return (Configuration[]) configurations.toArray(new Configuration[configurations.size()]);
    }
}
