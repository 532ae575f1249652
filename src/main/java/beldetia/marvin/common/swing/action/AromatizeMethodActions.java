/*
 * Toggle group of aromatization methods with labels from the resource bundle; a selection calls
 * the panel with the method code stored at the selected index.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class AromatizeMethodActions extends ToggleButtonActionGroup implements ActionListener {

    /**
     * This maps the selected index to the method code (index 0 gives 1), so it needs one entry per
     * option in OPTS and per label.
     */
    private static final int[] METHOD = new int[]{1, 2, 3};

    private static final Integer[] OPTS = new Integer[]{1, 2, 3};

    private MolPanel molPanel;

    public AromatizeMethodActions(ResourceBundle rb, MolPanel molPanel) {
        super("aromatize", OPTS, MStringTokenizer.getStringArrayRC("aromatizeMethodLabels", rb));
        this.molPanel = molPanel;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev) {
        molPanel.doAromatizeMethod(METHOD[getSelectedIndex()]);
    }

}
