/*
 * Edits an ExpandElement by choosing between a stoichiometry option and a custom option, and the
 * custom option has a text field for its data. The two radio buttons share one action that sets
 * the element's custom flag and enables the text field only in custom mode. A document listener
 * writes every edit of the field's text into the element's custom data. The binding flag silences
 * that listener while initialize loads the stored text into the field.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ExpandElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class ExpandElementEditor extends AbstractConfigElementEditor {

    private JRadioButton stoichiometryRadio = null;
    
    private JRadioButton customRadio = null;
    
    private JTextField customTextField = null;
    
    private ButtonGroup radioButtonGroup = null;

    /** True while the text field is set from the element, which is no edit. */
    private boolean binding = false;
    
    /**
     * Takes the flag from the custom button alone, then enables the field from the element's flag,
     * so the field follows what was just stored: choosing stoichiometry stores false and disables
     * the field.
     */
    private Action SELECT_OPTION = new AbstractAction() {
        
        private static final long serialVersionUID = 5291528489494018656L;

        public void actionPerformed(ActionEvent e) {
            ((ExpandElement) element).setCustom(getCustomRadio().isSelected());
            getCustomTextField().setEnabled(((ExpandElement) element).isCustom());
        }
    };

    private JRadioButton getStoichiometryRadio() {
        if (stoichiometryRadio == null) {
            stoichiometryRadio = new JRadioButton(SELECT_OPTION);
            stoichiometryRadio.setText("Stoichiometry");
        }
        return stoichiometryRadio;
    }

    private JRadioButton getCustomRadio() {
        if (customRadio == null) {
            customRadio = new JRadioButton(SELECT_OPTION);
            customRadio.setText("Custom");
        }
        return customRadio;
    }

    private JTextField getCustomTextField() {
        if (customTextField == null) {
            customTextField = new JTextField();
            // Insertions, removals and attribute changes all copy the field's whole text, so
            // outside of binding the element holds the full current text rather than a delta.
            customTextField.getDocument().addDocumentListener(new DocumentListener() {

                private void handleUpdate(DocumentEvent e) {
                    if (!binding) {
                        ((ExpandElement) element).setCustomData(customTextField.getText());
                    }
                }

                public void changedUpdate(DocumentEvent e) {
                    handleUpdate(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleUpdate(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    handleUpdate(e);
                }
            });
        }
        return customTextField;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Setting the text is not written back into the element: setText first empties the field,
        // which would change the element's data for a moment.
        binding = true;
        getCustomTextField().setText(((ExpandElement) element).getCustomData());
        binding = false;
        // The field is enabled here from the stored flag, because the setSelected calls below fire
        // no action that would do it.
        getCustomTextField().setEnabled(((ExpandElement) element).isCustom());
        if (((ExpandElement) element).isCustom()) {
            getCustomRadio().setSelected(true);
        } else {
            getStoichiometryRadio().setSelected(true);
        }
    }

    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(getStoichiometryRadio());
        radioButtonGroup.add(getCustomRadio());
        // The title spans columns 2 to 4, and the text field sits in the growing column 4 beside
        // the custom button in row 6.
        mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 3));
        mainPanel.add(getStoichiometryRadio(), cc.xy(2, 4));
        mainPanel.add(getCustomRadio(), cc.xy(2, 6));
        mainPanel.add(getCustomTextField(), cc.xy(4, 6));
    }
    
    @Override
    protected LayoutManager getMainLayout() {
        return new FormLayout(
                "4dlu, min, 2dlu, fill:default:grow, 4dlu",               // columns
                "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"                   // rows
        );
    }
}
