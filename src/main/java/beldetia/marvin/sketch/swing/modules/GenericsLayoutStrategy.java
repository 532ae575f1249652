package beldetia.marvin.sketch.swing.modules;

import javax.swing.JPanel;

/**
 * Lays out the buttons of the generic atom actions in the generics dialog.
 */
public interface GenericsLayoutStrategy {

    /**
     * Creates the panel holding the buttons of the actions.
     * @param factory creates the actions
     * @return the panel
     */
    JPanel createPanel(GenericsActionFactory factory);
}
