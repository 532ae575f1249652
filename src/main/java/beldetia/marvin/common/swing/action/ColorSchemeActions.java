/*
 * Toggle group of color schemes, with values from COLOR_SCHEMES and labels from the bundle; a
 * selection passes the selected index to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class ColorSchemeActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private MolPanel molPanel;

    public ColorSchemeActions(ResourceBundle rb, MolPanel molPanel) {
        super("colorScheme", COLOR_SCHEMES, MStringTokenizer.getStringArrayRC("colorSchemeLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // Because the index is sent rather than the value, the label order must follow
        // COLOR_SCHEMES.
        molPanel.doSetColorScheme(getSelectedIndex());
    }

}
