package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.builder.ConfigurationRegistry;
import beldetia.marvin.uif.module.ActionConfigurer;
import beldetia.marvin.uif.module.ConfigurationException;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Loads the icons of the sketcher's actions (as configured for the sketch
 * panel) in the background, so the menus and toolbars open without delay.
 */
public class SketchIconLoaderTask implements Runnable {

    public void run() {
        ActionRegistry actions;
        try {
            actions = ConfigurationRegistry.getInstance()
                .getConfiguration(SketchPanel.class, "SketchPanel.xml")
                .createLocalActions(new ActionConfigurer[0]);
        } catch (ConfigurationException ex) {
            return;
        }
        String[] ids = actions.getActionIDs();
        for (int i = 0; i < ids.length; i++) {
            Action a = actions.getAction(ids[i]);
            Icon icon = a != null ? (Icon)a.getValue(Action.SMALL_ICON) : null;
            if (icon != null) {
                // Asking the size makes a lazy icon load its image.
                icon.getIconWidth();
            }
        }
    }
}
