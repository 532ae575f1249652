package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Zooms a sketch panel in or out so the document becomes fully visible.
 */
public final class FitPageAction
    extends AbstractPageAction
{

	/**
	 * Creates a FitPageAction not attached to a sketch panel.
	 */
	public FitPageAction() {
	}

	/**
	 * Creates a FitPageAction for a sketch panel.
	 * @param panel the panel to create the action for
	 */
	public FitPageAction(SketchPanel panel) {
		super(panel);
	}

	/**
	 * Zooms in or out so the document fits to panel.
	 */
	public void actionPerformed(ActionEvent e) {
		// Throws NullPointerException if triggered without a panel.
		getPanel().doFitPage();
	}

}
