package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * Zooms a sketch panel in or out so the document height becomes fully visible.
 */
public final class FitPageHeightAction
    extends AbstractPageAction
{

	/**
	 * Creates a FitPageHeightAction not attached to any sketch panels.
	 */
	public FitPageHeightAction() {
	}

	/**
	 * Creates a FitPageHeightAction for a sketch panel.
	 * @param panel the sketch panel
	 */
	public FitPageHeightAction(SketchPanel panel) {
		super(panel);
	}

	/**
	 * Zooms the displayed document so its height fits to the sketch panel
	 * height.
	 */
	public void actionPerformed(ActionEvent e) {
		// Assumes a panel is attached; there is no null check.
		getPanel().doFitPageHeight();
	}

}
