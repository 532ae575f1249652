/*
 * A radio group of actions, one per atom-mapping method code. Each action is selected when the
 * user settings hold its code, and when fired it sets that code on the panel. The nested
 * subclasses only fix the code to 27, 28 or 29; all behaviour lives in the base class.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AtomMappingMethodAction extends AbstractPropertyAction implements StateAction {

    private static final String ATOMMAP_METHOD = "atomMappingMethod";

    /**
     * The method code this action stands for. In the shown code it is assigned only in the
     * constructors.
     */
    private int value;

    protected AtomMappingMethodAction(SketchPanel panel, int value) {
        super(panel, ATOMMAP_METHOD);
        this.value = value;
        // The sync must come after value is assigned, because propertyChanged compares against it.
        propertyChanged();
    }

    protected AtomMappingMethodAction(int value) {
        super(ATOMMAP_METHOD);
        this.value = value;
    }

    @Override
    public boolean isRadio() {
        return true;
    }

    public static final class Complete extends AtomMappingMethodAction {
        public Complete() {
            super(27);
        }

        public Complete(SketchPanel panel) {
            super(panel, 27);
        }
    }

    public static final class Changing extends AtomMappingMethodAction {
        public Changing() {
            super(28);
        }

        public Changing(SketchPanel panel) {
            super(panel, 28);
        }
    }

    public static final class Matching extends AtomMappingMethodAction {
        public Matching() {
            super(29);
        }

        public Matching(SketchPanel panel) {
            super(panel, 29);
        }
    }

    @Override
    protected void propertyChanged() {
        // Reads the method from the panel's user settings and selects this action only on an exact
        // match with value.
        AbstractExtendedAction.setSelected(this, getPanel().getUserSettings().getAtomMappingMethod() == value);
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().setAtomMappingMethod(value);
    }

}
