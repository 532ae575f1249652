package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Zooms a sketch panel in or out so the page width becomes fully visible.
 */
public final class FitPageWidthAction
    extends AbstractPageAction
{

	/**
	 * Creates a FitPageWidthAction not attached to any sketch panels.
	 */
	public FitPageWidthAction() {
	}

	/**
	 * Creates a FitPageWidthAction for a sketch panel
	 * @param panel the sketch panel to create the action for
	 */
	public FitPageWidthAction(SketchPanel panel) {
		super(panel);
	}

	/**
	 * Zooms in or out the displayed document so its width fits to the panel
	 * width.
	 */
	public void actionPerformed(ActionEvent e) {
		// Assumes a panel is attached, as with the other page actions.
		getPanel().doFitPageWidth();
	}

}
