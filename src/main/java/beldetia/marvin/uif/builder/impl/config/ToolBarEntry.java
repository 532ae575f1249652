/*
 * Registers the held toolbar with the registry on apply, and passes null if no toolbar was ever
 * set.
 */
package beldetia.marvin.uif.builder.impl.config;

import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ToolBarGroup;

public class ToolBarEntry implements ConfigurationEntry {

    private ToolBarGroup toolBar;


    public ToolBarEntry(ToolBarGroup toolBar) {
        this.toolBar = toolBar;
    }
    
    public ToolBarEntry() {
    }


    public ToolBarGroup getToolBar() {
        return toolBar;
    }

    public void setToolBar(ToolBarGroup toolBar) {
        this.toolBar = toolBar;
    }


    @Override
    public void apply(GUIRegistry registry) {
        registry.addToolBar(toolBar);
    }

}
