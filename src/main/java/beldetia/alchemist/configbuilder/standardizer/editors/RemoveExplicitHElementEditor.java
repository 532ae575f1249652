/*
 * Maps six boolean options of a RemoveExplicitHElement onto six checkboxes laid out in a
 * two-by-three grid. Each checkbox is created lazily with its own action, which writes that box's
 * current state to the one matching setter on the element. initialize pushes the element's six
 * flags into the boxes; setSelected fires no action, so this loading step does not write the
 * values back. Boxes, setters and grid cells match one to one, so a new option needs a field, a
 * getter, a line in initialize and a free cell in addComponents and the layout.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveExplicitHElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

@SuppressWarnings("serial")
public class RemoveExplicitHElementEditor extends AbstractConfigElementEditor {

    private JCheckBox lonelyCheck = null;

    private JCheckBox chargedCheck = null;

    private JCheckBox mappedCheck = null;

    private JCheckBox isotopicCheck = null;

    private JCheckBox radicalCheck = null;

    private JCheckBox wedgedCheck = null;

    private JCheckBox getLonelyCheck() {
        if (lonelyCheck == null) {
            // Each box has its own action, so no check of the event source is needed to pick the
            // setter.
            lonelyCheck = new JCheckBox(new AbstractAction() {
                
                private static final long serialVersionUID = 7002303939193733240L;

                // The action reads the box through its getter. By the time of a click that getter
                // returns the field assigned here, so the state it reads is the clicked box's own.
                public void actionPerformed(ActionEvent e) {
                    ((RemoveExplicitHElement) element)
                            .setLonely(getLonelyCheck().isSelected());
                }
            });
            // The action has no name to supply a label, so the text is set after construction.
            lonelyCheck.setText("Lonely");
        }
        return lonelyCheck;
    }

    private JCheckBox getChargedCheck() {
        if (chargedCheck == null) {
            chargedCheck = new JCheckBox(new AbstractAction() {
                
                private static final long serialVersionUID = 7002303939193733240L;

                public void actionPerformed(ActionEvent e) {
                    ((RemoveExplicitHElement) element)
                            .setCharged(getChargedCheck().isSelected());
                }
            });
            chargedCheck.setText("Charged");
        }
        return chargedCheck;
    }

    private JCheckBox getMappedCheck() {
        if (mappedCheck == null) {
            mappedCheck = new JCheckBox(new AbstractAction() {
                
                private static final long serialVersionUID = -169821961972461663L;

                public void actionPerformed(ActionEvent e) {
                    ((RemoveExplicitHElement) element)
                            .setMapped(getMappedCheck().isSelected());
                }
            });
            mappedCheck.setText("Mapped");
        }
        return mappedCheck;
    }

    private JCheckBox getIsotopicCheck() {
        if (isotopicCheck == null) {
            isotopicCheck = new JCheckBox(new AbstractAction() {
                
                private static final long serialVersionUID = 1905701943043994964L;

                public void actionPerformed(ActionEvent e) {
                    ((RemoveExplicitHElement) element)
                            .setIsotopic(getIsotopicCheck().isSelected());
                }
            });
            isotopicCheck.setText("Isotopic");
        }
        return isotopicCheck;
    }

    private JCheckBox getRadicalCheck() {
        if (radicalCheck == null) {
            radicalCheck = new JCheckBox(new AbstractAction() {
                
                private static final long serialVersionUID = 1581779784888654803L;

                public void actionPerformed(ActionEvent e) {
                    ((RemoveExplicitHElement) element)
                            .setRadical(getRadicalCheck().isSelected());
                }
            });
            radicalCheck.setText("Radical");
        }
        return radicalCheck;
    }

    private JCheckBox getWedgedCheck() {
        if (wedgedCheck == null) {
            wedgedCheck = new JCheckBox(new AbstractAction() {
                
                private static final long serialVersionUID = -1382746747248871961L;

                public void actionPerformed(ActionEvent e) {
                    ((RemoveExplicitHElement) element)
                            .setWedged(getWedgedCheck().isSelected());
                }
            });
            wedgedCheck.setText("Wedged");
        }
        return wedgedCheck;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The order of these calls does not matter, since each touches only its own box and flag.
        getLonelyCheck().setSelected(((RemoveExplicitHElement) element)
                .isLonely());
        getChargedCheck().setSelected(((RemoveExplicitHElement) element)
                .isCharged());
        getMappedCheck().setSelected(((RemoveExplicitHElement) element)
                .isMapped());
        getIsotopicCheck().setSelected(((RemoveExplicitHElement) element)
                .isIsotopic());
        getRadicalCheck().setSelected(((RemoveExplicitHElement) element)
                .isRadical());
        getWedgedCheck().setSelected(((RemoveExplicitHElement) element)
                .isWedged());
    }

    @Override
    protected void addComponents() {
        CellConstraints cc = new CellConstraints();
        // The title spans the five columns from 2 to 6. The first three options fill row 4 and the
        // other three fill row 6, in columns 2, 4 and 6.
        mainPanel.add(getTitle(element.getTooltip()), cc.xyw(2, 2, 5));
        mainPanel.add(getLonelyCheck(), cc.xy(2, 4));
        mainPanel.add(getChargedCheck(), cc.xy(4, 4));
        mainPanel.add(getMappedCheck(), cc.xy(6, 4));
        mainPanel.add(getIsotopicCheck(), cc.xy(2, 6));
        mainPanel.add(getRadicalCheck(), cc.xy(4, 6));
        mainPanel.add(getWedgedCheck(), cc.xy(6, 6));
    }
    
    @Override
    protected LayoutManager getMainLayout() {
        // Column 6 is the only one that grows, and columns 2 and 6 fill their cells. Odd columns
        // and rows are fixed 2dlu or 4dlu gaps between and around the content cells.
        return new FormLayout(
                "4dlu, fill:min, 2dlu, min, 2dlu, fill:min:grow, 4dlu",     // columns
                "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"                     // rows
        );
    }
}
