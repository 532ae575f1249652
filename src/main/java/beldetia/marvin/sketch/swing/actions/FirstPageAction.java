package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action to go to first page of the document displayed in a sketch panel.
 */
public final class FirstPageAction
    extends AbstractPageAction
{

	/**
	 * Creates a FirstPageAction not attached to a sketch panel.
	 */
	public FirstPageAction() {
	}

	/**
	 * Creates a FirstPageAction for a sketch panel.
	 * @param panel the panel to create the action for
	 */
	public FirstPageAction(SketchPanel panel) {
		super(panel);
	}

	/**
	 * Displays the first page.
	 */
	public void actionPerformed(ActionEvent e) {
		// No panel check; this relies on the action being disabled when no panel is set.
		getPanel().doFirstPage();
	}

}
