/*
 * Toggle group of chirality display options, with values from RS_OPTIONS and labels from the
 * bundle; selecting one passes the selected index, not the option value, to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ChiralitySupportActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private MolPanel molPanel;

    public ChiralitySupportActions(ResourceBundle rb, MolPanel molPanel) {
        super("chiralitySupport", RS_OPTIONS, MStringTokenizer.getStringArrayRC("chiralitySupportOptLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Because the index is sent, the bundle labels must list the options in the same order as
        // RS_OPTIONS.
        molPanel.doSetChiralitySupport(getSelectedIndex());
    }

}
