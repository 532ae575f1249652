/*
 * Radio-style actions bound to the panel's "aromatizeMethod" property, one per method number:
 * Basic 1, General 2 and Loose 3. Firing an action stores its number through the panel.
 * propertyChanged marks an action selected exactly when the user settings hold its number, so
 * among the three at most one is selected at a time.
 */
package beldetia.marvin.sketch.swing.actions.bond;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AromatizeMethodAction extends AbstractPropertyAction implements StateAction {

    /**
     * Property name handed to both superclass constructors.
     */
    private static final String AROMATIZE_METHOD = "aromatizeMethod";

    private int value;

    protected AromatizeMethodAction(SketchPanel panel, int value) {
        super(panel, AROMATIZE_METHOD);
        this.value = value;
        // Called once at construction so the selection matches the current setting before any
        // change occurs.
        propertyChanged();
    }

    protected AromatizeMethodAction(int value) {
        super(AROMATIZE_METHOD);
        this.value = value;
    }

    /**
     * Always true, so the three variants behave as choices in one radio group rather than as
     * independent checkboxes.
     */
    public boolean isRadio() {
        return true;
    }

    protected void propertyChanged() {
        // For example, when the settings hold method 2, General is selected and Basic and Loose
        // are cleared.
        AbstractExtendedAction.setSelected(this, getPanel().getUserSettings().getAromatizeMethod() == value);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setAromatizeMethod(value);
    }

    public static final class Basic extends AromatizeMethodAction {

        public Basic() {
            super(1);
        }

        public Basic(SketchPanel panel) {
            super(panel, 1);
        }

    }

    public static final class General extends AromatizeMethodAction {

        public General() {
            super(2);
        }

        public General(SketchPanel panel) {
            super(panel, 2);
        }

    }

    public static final class Loose extends AromatizeMethodAction {

        public Loose() {
            super(3);
        }

        public Loose(SketchPanel panel) {
            super(panel, 3);
        }

    }

}
