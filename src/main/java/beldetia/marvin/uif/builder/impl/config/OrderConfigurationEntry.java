/*
 * Reorders a group's children to follow a "/"-separated list of ids, moving each listed child
 * found in the group into the next front position.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;

public class OrderConfigurationEntry implements ConfigurationEntry {

    private final String path;
    private final String order;

    
    public OrderConfigurationEntry(String path, String order) {
        this.path = path;
        this.order = order;
    }

    public void apply(GUIRegistry registry) {
        ItemGroup group = MenuPathHelper.findGroup(registry, path);
        if (group == null) {
            return;
        }
        // For example, with group [a,b,c,d] and order "c/a/x": c is at 2 and is moved to 0, giving
        // [c,a,b,d]. Then a is already at 1, so it stays. Then x is not in the group, so it is
        // skipped and current is not advanced. Unlisted children end up after the listed ones in
        // their remaining order.
        String[] items = order.split("/");
        int current = 0;
        for (int i = 0; i < items.length; i++) {
            int idx = group.indexOf(items[i]);
            if (idx != -1) {
                if (idx != current) {
                    group.move(idx, current);
                }
                current++;
            }
        }
    }
    
    public String getPath() {
        return path;
    }

    public String getItemOrder() {
        return order;
    }
    
}
