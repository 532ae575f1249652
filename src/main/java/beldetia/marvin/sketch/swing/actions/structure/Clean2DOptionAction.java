/*
 * A radio group for the 2D clean option string. Each action holds one fixed string and is selected
 * while the panel's current option equals it. On firing, it passes that string to
 * doSetClean2dOpts. The three nested classes differ only in the string they supply.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class Clean2DOptionAction extends AbstractPropertyAction implements StateAction {

    private static final String CLEAN2D_OPTS = "clean2dOpts";

    /**
     * The option string, compared and sent verbatim. None of the shown subclasses passes null.
     */
    private final String value;

    protected Clean2DOptionAction(SketchPanel panel, String value) {
        super(panel, CLEAN2D_OPTS);
        this.value = value;
        // The sync must follow the assignment, because propertyChanged reads value.
        propertyChanged();
    }

    protected Clean2DOptionAction(String value) {
        super(CLEAN2D_OPTS);
        this.value = value;
    }

    @Override
    protected void propertyChanged() {
        // Calling equals on value means a null option from the panel just leaves this action
        // unselected. Because the three strings differ, at most one of them matches at a time.
        AbstractExtendedAction.setSelected(this, value.equals(getPanel().getClean2dOpts()));
    }

    public static final class NoOptimization extends Clean2DOptionAction {
        private static final String _00 = "O0";

        public NoOptimization(SketchPanel panel) {
            super(panel, _00);
        }

        public NoOptimization() {
            super(_00);
        }
    }

    public static final class OptimizeIfNeeded extends Clean2DOptionAction {
        private static final String _01 = "O1";

        public OptimizeIfNeeded(SketchPanel panel) {
            super(panel, _01);
        }

        public OptimizeIfNeeded() {
            super(_01);
        }
    }

    public static final class Optimize extends Clean2DOptionAction {
        private static final String _02 = "O2";

        public Optimize(SketchPanel panel) {
            super(panel, _02);
        }

        public Optimize() {
            super(_02);
        }
    }

    public boolean isRadio() {
        return true;
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doSetClean2dOpts(value);
    }
}
