/*
 * Edits a RemoveFragmentElement through a combo box of four fragment-removal methods and two radio
 * buttons that choose whether fragment size is measured by atom count or by molecular mass. The
 * element stores the method as an id string and the measure as "atomCount" or "molMass". The combo
 * shows each method's label, and a label beside it shows the selected method's tooltip. initialize
 * selects the combo entry and radio button that match the element, and later choices are written
 * back through the combo's listener and a shared radio action.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveFragmentElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class RemoveFragmentElementEditor extends AbstractConfigElementEditor {

    private JComboBox methodCombo = null;

    private JRadioButton molMassRadio = null;
    
    private JRadioButton atomCountRadio = null;
    
    private JLabel tooltipLabel = null;
    
    private ButtonGroup radioButtonGroup = null;
    
    /**
     * Pairs the id kept in the element with the text the combo shows through toString and the
     * tooltip shown in the label. equals treats ids that differ only in case as the same method.
     */
    private static final class Method {
        String id;
        
        String label;
        
        String tooltip;
        
        Method(String id, String label, String tooltip) {
            this.id = id;
            this.label = label;
            this.tooltip = tooltip;
        }
        
        @Override
        public String toString() {
            return label;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Method) {
                return id.equalsIgnoreCase(((Method) obj).id);
            } else {
                return super.equals(obj);
            }
        }
    }
    
    /**
     * Order matters: initialize maps the element's method to an index in this array, and the
     * tooltip label starts with entry 0's text because the combo starts on its first entry.
     */
    private Method[] METHOD_VALUES = { 
        new Method("keepLargest", "Keep largest", "Keep the largest fragment, remove all other"),
        new Method("keepSmallest", "Keep smallest", "Keep the smallest fragment, remove all other"),
        new Method("removeLargest", "Remove largest", "Remove the largest fragment, if there are more then one fragments"),
        new Method("removeSmallest", "Remove smallest", "Remove the smallest fragment, if there are more then one fragments") 
    };

    private Action SELECT_ACTION = new AbstractAction() {
        
        private static final long serialVersionUID = -8885073095773905591L;

        public void actionPerformed(ActionEvent e) {
            // Reads the atom-count button rather than the event source, so a click on the mass
            // button stores "molMass".
            if (getAtomCountRadio().isSelected()) {
                ((RemoveFragmentElement) element).setMeasure("atomCount");
            } else {
                ((RemoveFragmentElement) element).setMeasure("molMass");
            }
        }
    };

    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(getAtomCountRadio());
        radioButtonGroup.add(getMolMassRadio());
        mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 3));
        mainPanel.add(getMethodCombo(), cc.xy(2, 4));
        mainPanel.add(getTooltipLabel(), cc.xy(4, 4));
        mainPanel.add(getAtomCountRadio(), cc.xyw(2, 6, 3));
        mainPanel.add(getMolMassRadio(), cc.xyw(2, 8, 3));
    }

    @Override
    protected LayoutManager getMainLayout() {
        return new FormLayout(
                "4dlu, default, 2dlu, fill:default:grow, 4dlu",                // columns
                "4dlu, min, 2dlu, default, 2dlu, default, 2dlu, default, 4dlu" // rows
        );
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Compares ignoring case, with no early exit. The ids differ, so at most one index is
        // selected; for example, "REMOVESMALLEST" picks index 3. If none match, the combo keeps
        // its current entry.
        for (int i = 0; i < METHOD_VALUES.length; i++) {
            if (((RemoveFragmentElement) element).getMethod().equalsIgnoreCase(METHOD_VALUES[i].id)) {
                // Changing the selection fires the combo's action listener, which updates the
                // tooltip label and stores the entry's id, in this array's casing, into the
                // element.
                getMethodCombo().setSelectedIndex(i);
            }
        }
        // Any measure that is not some casing of "atomCount" selects the mass button; a null
        // measure throws a NullPointerException.
        if (((RemoveFragmentElement) element).getMeasure().equalsIgnoreCase("atomCount")) {
            getAtomCountRadio().setSelected(true);
        } else {
            getMolMassRadio().setSelected(true);
        }
    }

    private JComboBox getMethodCombo() {
        if (methodCombo == null) {
            methodCombo = new JComboBox<Method>(METHOD_VALUES);
            methodCombo.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    // Uses the tooltipLabel field directly, not its getter, so the label must
                    // exist before the selection first changes.
                    tooltipLabel.setText(((Method) methodCombo.getSelectedItem()).tooltip);
                    ((RemoveFragmentElement) element)
                            .setMethod(((Method) methodCombo.getSelectedItem()).id);
                }
            });
        }
        return methodCombo;
    }

    private JLabel getTooltipLabel() {
        if (tooltipLabel == null) {
            tooltipLabel = new JLabel(METHOD_VALUES[0].tooltip);
        }
        return tooltipLabel;
    }

    private JRadioButton getAtomCountRadio() {
        if (atomCountRadio == null) {
            atomCountRadio = new JRadioButton(SELECT_ACTION);
            atomCountRadio.setText("Depends on the number of atoms");
        }
        return atomCountRadio;
    }

    private JRadioButton getMolMassRadio() {
        if (molMassRadio == null) {
            molMassRadio = new JRadioButton(SELECT_ACTION);
            molMassRadio.setText("Depends on the molecule mass");
        }
        return molMassRadio;
    }
}
