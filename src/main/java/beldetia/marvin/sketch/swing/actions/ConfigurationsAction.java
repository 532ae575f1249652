package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.module.ModuleConfiguration;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * An action which creates the main menu of the sketch panel-s configurations.
 * It is created in each sketch panel, and used by its main menu.
 * 
 */
public class ConfigurationsAction
    extends AbstractSketchAction
    implements DynamicMenuProvider
{
    /**
     * Creates an action for a sketch panel.
     */
    public ConfigurationsAction(SketchPanel panel) {
        super(panel);
    }

    public ConfigurationsAction() {
    }

    /**
     * Does nothing.
     */
    public void actionPerformed(ActionEvent e) {
        //nothing to do
    }
    
    // implementation of DynamicMenuProvider
    public Action[] getMenuItems() {
        //If not active personalization, return nothing
        if (!getPanel().isPersonalizationEnabled()) setEnabled(false);

        // Both a disabled personalization and a missing GUI module give an empty menu.
        if (!getPanel().isPersonalizationEnabled()
                || getPanel().getGUIModule() == null) {
            // Returns an empty array, not null, so menu builders can iterate without a check.
            return new Action[0];
        }
        ModuleConfiguration moduleConfig = getPanel().getGUIModule().getModuleConfiguration();
        String[] ids = moduleConfig.getRegistryIDs();
        // One radio item per registry, in the order of the registry IDs.
        List ret = new ArrayList(ids.length);
        for (int i = 0; i < ids.length; ++i) {
            ret.add(new ActivateRegistryAction(ids[i], moduleConfig.getRegistryName(ids[i])));
        }
        return (Action[])ret.toArray(new Action[ret.size()]);
    }
    
    private class ActivateRegistryAction extends AbstractStateAction {
        
        private String id;

        public ActivateRegistryAction(String id, String name) {
            super(name);
            this.id = id;
            setRadio(true);
            // A null active ID would throw here.
            setSelected(getPanel().getGUIModule().getActive().equals(id));
        }

        public void actionPerformed(ActionEvent e) {
            getPanel().getGUIModule().setActive(id);            
        }
        
    }
}
