/*
 * Toggle group for 3D clean options, where both the option values and their labels are string
 * lists read from the bundle; a selection sends the chosen value string to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class Clean3dOptsActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private MolPanel molPanel;

    public Clean3dOptsActions(ResourceBundle rb, MolPanel molPanel) {
        // Each value is paired with the label at the same position, so the two bundle lists are
        // expected to have equal length.
        super("clean3dOpts", MStringTokenizer.getStringArrayRC("clean3dOpts", rb), MStringTokenizer.getStringArrayRC("clean3dOptLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // The cast holds because every value comes from a string array.
        molPanel.doSetClean3dOpts((String)getValue());
    }

}
