/*
 * Replaces the registry's menu bar with the held group on apply. If that group was never set,
 * apply passes null.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;

public class MenuBarEntry implements ConfigurationEntry {

    private ItemGroup menuBar;


    public MenuBarEntry(ItemGroup menuBar) {
        this.menuBar = menuBar;
    }
    
    public MenuBarEntry() {
    }

    public ItemGroup getMenuBar() {
        return menuBar;
    }

    public void setMenuBar(ItemGroup menuBar) {
        this.menuBar = menuBar;
    }

    @Override
    public void apply(GUIRegistry registry) {
        registry.setMenuBar(menuBar);
    }

}
