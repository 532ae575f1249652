package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that gives a context-specific instance of itself for popup menus.
 */
public interface PopupActionProvider {

    /**
     * Returns the action to show in a popup opened on the context, or null to leave the item out.
     */
    Action createLocalInstance(Context context);
}
