/*
 * Toggle group of rendering styles, with values from RENDERING_STYLES and labels from the bundle;
 * a selection passes the selected index to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class RenderingActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {

    private MolPanel molPanel;

    public RenderingActions(ResourceBundle rb, MolPanel molPanel) {
        super("rendering", RENDERING_STYLES, MStringTokenizer.getStringArrayRC("renderingLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        // The index is sent rather than the value, so the label order must match RENDERING_STYLES.
        molPanel.doSetRendering(getSelectedIndex());
    }

}
