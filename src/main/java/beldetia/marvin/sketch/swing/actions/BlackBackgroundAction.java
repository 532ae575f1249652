package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;

/**
 * An Action to set a black background for the molecule.
 */
public class BlackBackgroundAction
    extends AbstractSketchAction
{

    /**
     * Creates a BlackBackgroundAction not attached to any sketch panel.
     */
    public BlackBackgroundAction() {
    }

    /**
     * Creates a BlackBackgroundAction for a sketch panel.
     * @param panel the panel to create the action for
     */
    public BlackBackgroundAction(SketchPanel panel) {
        super(panel);
    }

    /**
     * Sets the background to black.
     */
    public void actionPerformed(ActionEvent e) {
        // No panel check; this relies on the action being disabled without a panel.
        getPanel().doBg(Color.black);
    }

}
