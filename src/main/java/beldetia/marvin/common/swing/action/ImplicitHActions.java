/*
 * Toggle group of implicit hydrogen levels, with values from MolPanel.IMPLICITH_LEVELS and labels
 * from the bundle; a selection passes the index to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ImplicitHActions extends ToggleButtonActionGroup implements ActionListener {

    private MolPanel molPanel;

    public ImplicitHActions(ResourceBundle rb, MolPanel molPanel) {
        super("implicitH", MolPanel.IMPLICITH_LEVELS, MStringTokenizer.getStringArrayRC("implicitHLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // The index is sent, so the labels must be listed in the same order as IMPLICITH_LEVELS.
        molPanel.doSetImplicitH(getSelectedIndex());
    }

}
