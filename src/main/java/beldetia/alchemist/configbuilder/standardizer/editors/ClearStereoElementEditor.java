/*
 * Shows a three-checkbox editor for a ClearStereoElement and keeps each box in step with the
 * matching element flag. initialize copies the element's three flags into the boxes, and after
 * that every click goes through one shared action that writes the clicked box's state back into
 * the element. The getters build the boxes lazily, so initialize and addComponents both work on
 * the same instances whichever of them runs first.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ClearStereoElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;

@SuppressWarnings("serial")
public class ClearStereoElementEditor extends AbstractConfigElementEditor {

    private JCheckBox tetrahedral = null;

    private JCheckBox doubleBond = null;

    private JCheckBox singleUpOrDownBond = null;
    
    /**
     * All three checkboxes share this action, so it tells them apart by the event source. Any
     * source other than the tetrahedral or double-bond box falls to the last branch and sets the
     * single up-or-down flag.
     */
    private Action CHECK_ACTION = new AbstractAction() {
        
        private static final long serialVersionUID = 2028118526376620271L;

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == getTetrahedral()) {
                ((ClearStereoElement) element)
                        .setTetrahedral(getTetrahedral().isSelected());
            } else if (e.getSource() == getDoubleBond()) {
                ((ClearStereoElement) element)
                        .setDoubleBond(getDoubleBond().isSelected());
            } else {
                ((ClearStereoElement) element)
                        .setSingleUpOrDownBond(getSingleUpOrDownBond().isSelected());
            }
        }
    };

    private JCheckBox getTetrahedral() {
        if (tetrahedral == null) {
            // The action carries no name to supply a label, so the text is set after construction.
            tetrahedral = new JCheckBox(CHECK_ACTION);
            tetrahedral.setText("Tetrahedral stereo");
        }
        return tetrahedral;
    }

    private JCheckBox getDoubleBond() {
        if (doubleBond == null) {
            doubleBond = new JCheckBox(CHECK_ACTION);
            doubleBond.setText("Double bond stereo");
        }
        return doubleBond;
    }

    private JCheckBox getSingleUpOrDownBond() {
        if (singleUpOrDownBond == null) {
            singleUpOrDownBond = new JCheckBox(CHECK_ACTION);
            singleUpOrDownBond.setText("Convert tetrahedral up-or-down bonds (wiggly) to single bonds");
        }
        return singleUpOrDownBond;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Calling setSelected from code fires no ActionEvent, so loading the flags here writes
        // nothing back into the element.
        getTetrahedral().setSelected(((ClearStereoElement) element).isTetrahedral());
        getDoubleBond().setSelected(((ClearStereoElement) element).isDoubleBond());
        getSingleUpOrDownBond().setSelected(((ClearStereoElement) element).isSingleUpOrDownBond());
    }

    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        mainPanel.add(getTitle(element.getTooltip()), cc.xy(2, 2));
        mainPanel.add(getTetrahedral(), cc.xy(2, 4));
        mainPanel.add(getDoubleBond(), cc.xy(2, 6));
        mainPanel.add(getSingleUpOrDownBond(), cc.xy(2, 8));
        
    }
    
    @Override
    protected LayoutManager getMainLayout() {
        // Fixed 4dlu and 2dlu gaps sit around the content cells, so content lands on even rows:
        // the title goes in row 2 and the boxes in rows 4, 6 and 8 of column 2, which grows with
        // the panel.
        return new FormLayout(
                "4dlu, fill:default:grow, 4dlu",                    // columns
                "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu"  // rows
        );
    }
}
