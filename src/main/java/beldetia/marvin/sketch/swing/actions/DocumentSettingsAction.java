package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

/**
 * An action which shows a document settings dialog to control the page size,
 * color and grid settings of the document.
 */
public class DocumentSettingsAction
    extends AbstractSketchAction
{

	/**
	 * Creates a DocumentSettingsAction not attached to a sketch panel.
	 */
	public DocumentSettingsAction() {
	}

	/**
	 * Creates a DocumentSettingsAction for a sketch panel.
	 * @param panel the sketch panel to create the action for
	 */
	public DocumentSettingsAction(SketchPanel panel) {
		super(panel);
	}

	/**
	 * Shows a document settings dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		if (getPanel() != null) {
			getPanel().doDocumentSettings();
		}
	}

}
