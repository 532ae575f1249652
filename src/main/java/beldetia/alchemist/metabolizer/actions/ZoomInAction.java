/*
 * Menu action that zooms the application's tree view in by a fixed step of 10 each time it runs;
 * it keeps no state and finds the application through its own action values.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomInAction extends AbstractAction implements AlchemistAction {

	private static final long serialVersionUID = 4841651426403502300L;
	public static final String ACTION_ID = "zoomIn";

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().increaseZoom(10);
	}
}
