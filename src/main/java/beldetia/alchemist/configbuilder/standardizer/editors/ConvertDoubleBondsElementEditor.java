/*
 * Lets the user pick one of two representations for a ConvertDoubleBondsElement with a pair of
 * radio buttons. The element stores the choice as the type string "Crossed" or "Wiggly".
 * initialize selects the button that matches the element's type, and addComponents puts both
 * buttons in one ButtonGroup so that only one stays selected. One shared action writes the choice
 * back on each click.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.ConvertDoubleBondsElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class ConvertDoubleBondsElementEditor extends AbstractConfigElementEditor {

    private JRadioButton wigglyRadio = null;
    
    private JRadioButton crossedRadio = null;
    
    private ButtonGroup radioButtonGroup = null;
    
    private Action SELECT_OPTION = new AbstractAction() {
        
        private static final long serialVersionUID = 7892195520987445605L;

        // Reads the crossed button's state instead of the event source, so either button works: a
        // click on the wiggly button leaves crossed unselected and stores "Wiggly".
        public void actionPerformed(ActionEvent e) {
            if (getCrossedRadio().isSelected()) {
                ((ConvertDoubleBondsElement) element).setType("Crossed");
            } else {
                ((ConvertDoubleBondsElement) element).setType("Wiggly");
            }
        }
    };

    @Override
    protected void initialize() {
        super.initialize();
        // The match ignores case, and any type that is not some casing of "Crossed" selects the
        // wiggly button; a null type throws a NullPointerException here.
        if (((ConvertDoubleBondsElement) element).getType().equalsIgnoreCase("Crossed")) {
            getCrossedRadio().setSelected(true);
        } else {
            getWigglyRadio().setSelected(true);
        }
    }

    private JRadioButton getWigglyRadio() {
        if (wigglyRadio == null) {
            wigglyRadio = new JRadioButton(SELECT_OPTION);
            wigglyRadio.setText("Convert to wiggly representation");
        }
        return wigglyRadio;
    }

    private JRadioButton getCrossedRadio() {
        if (crossedRadio == null) {
            crossedRadio = new JRadioButton(SELECT_OPTION);
            crossedRadio.setText("Convert to crossed representation");
        }
        return crossedRadio;
    }

    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        // A new group is made on each call, so the buttons are exclusive only once addComponents
        // has run.
        radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(getWigglyRadio());
        radioButtonGroup.add(getCrossedRadio());
        mainPanel.add(getTitle(element.getTooltip()), cc.xy(2, 2));
        mainPanel.add(getWigglyRadio(), cc.xy(2, 4));
        mainPanel.add(getCrossedRadio(), cc.xy(2, 6));
    }
    
    @Override
    protected LayoutManager getMainLayout() {
        return new FormLayout(
                "4dlu, fill:default:grow, 4dlu",                      // columns
                "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"               // rows
        );
    }
}
