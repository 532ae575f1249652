/*
 * Toggle group with two display quality levels and labels from the bundle; a selection passes the
 * selected index to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class DispQualityActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    /**
     * The values are 0 and 1 in that order, so the selected index sent to the panel equals the
     * selected value.
     */
    private static final Object[] VALUES = new Object[] {new Integer(0), new Integer(1)};

    private MolPanel molPanel;

    public DispQualityActions(ResourceBundle rb, MolPanel molPanel) {
        super("dispQuality", VALUES, MStringTokenizer.getStringArrayRC("dispQualityLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        molPanel.doSetDispQuality(getSelectedIndex());
    }

}
