/*
 * Single toggle whose current selected state turns explicit hydrogen display on the molecule panel
 * on or off.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ExplicitHAction extends ToggleButtonAction {

        private MolPanel molPanel;

        public ExplicitHAction(ResourceBundle rb, MolPanel molPanel) {
            super("explicitH", rb.getString("explicitHLabel"));
            this.molPanel = molPanel;
        }

        @Override
        protected void doAction(ActionEvent ev) {
            // The value is read after the toggle has changed, so it is the new state.
            molPanel.doSetExplicitH(isSelected());
        }

}
