package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An Action to choose a background color for the molecule.
 */
public class BackgroundAction
    extends AbstractSketchAction
{

    /**
     * Creates a BackgroundAction not attached to any sketch panels.
     */
    public BackgroundAction() {
    }

    /**
     * Creates a BackgroundAction for a sketch panel.
     * @param panel the sketch panel to create the action for
     */
    public BackgroundAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Shows a dialog to select a background color.
     */
    public void actionPerformed(ActionEvent e) {
        // Throws NullPointerException when no panel is set; the action is disabled then.
        getPanel().doChoosebg();
    }

}
