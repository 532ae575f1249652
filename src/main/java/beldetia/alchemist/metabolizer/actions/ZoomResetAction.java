/*
 * Menu action that hands zoom reset to the tree view's resetZoom, however many zoom-in or zoom-out
 * steps came before; it keeps no state of its own.
 */
package beldetia.alchemist.metabolizer.actions;

import beldetia.alchemist.metabolizer.MetabolizerAlchemist;
import beldetia.alchemist.utils.menu.AlchemistAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ZoomResetAction extends AbstractAction implements AlchemistAction {

	private static final long serialVersionUID = -8603990619155739287L;
	public static final String ACTION_ID = "zoomReset";

	public void actionPerformed(ActionEvent e) {
		MetabolizerAlchemist app = (MetabolizerAlchemist) getValue("AlchemistApplication_AppInstance");
		app.getTreeView().resetZoom();
	}
}
