/*
 * A radio group for the 3D clean option string. Each action carries one fixed string and reports
 * itself selected while getClean3dOpts returns an equal string. On firing, it writes that string
 * through setClean3dOpts. The five nested classes only supply their strings, so adding an option
 * means adding another subclass with a distinct string.
 */
package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.StateAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class Clean3DOptionAction extends AbstractPropertyAction implements StateAction {

    private static final String CLEAN3D_OPTS = "clean3dOpts";

    /**
     * Passed to the panel verbatim. None of the shown subclasses passes null.
     */
    private final String value;

    protected Clean3DOptionAction(SketchPanel panel, String value) {
        super(panel, CLEAN3D_OPTS);
        this.value = value;
        // Runs after value is set, because the comparison needs it.
        propertyChanged();
    }

    protected Clean3DOptionAction(String value) {
        super(CLEAN3D_OPTS);
        this.value = value;
    }

    @Override
    public boolean isRadio() {
        return true;
    }

    public static final class Optimize extends Clean3DOptionAction {
        private static final String VALUE = "c2o1";

        public Optimize(SketchPanel panel) {
            super(panel, VALUE);
        }

        public Optimize() {
            super(VALUE);
        }
    }

    public static final class BuildOrOptimize extends Clean3DOptionAction {
        /**
         * Strings are matched exactly. So this string and FineBuild's are separate options, even
         * though one contains the other.
         */
        private static final String VALUE = "c31o1S{fine}";

        public BuildOrOptimize(SketchPanel panel) {
            super(panel, VALUE);
        }

        public BuildOrOptimize() {
            super(VALUE);
        }
    }

    public static final class FineBuild extends Clean3DOptionAction {
        private static final String VALUE = "S{fine}";

        public FineBuild(SketchPanel panel) {
            super(panel, VALUE);
        }

        public FineBuild() {
            super(VALUE);
        }
    }

    public static final class FineWithHydrogenize extends Clean3DOptionAction {
        private static final String VALUE = "S{fine}[prehydrogenize]";

        public FineWithHydrogenize(SketchPanel panel) {
            super(panel, VALUE);
        }

        public FineWithHydrogenize() {
            super(VALUE);
        }
    }

    public static final class FastBuild extends Clean3DOptionAction {
        private static final String VALUE = "S{fast}";

        public FastBuild(SketchPanel panel) {
            super(panel, VALUE);
        }

        public FastBuild() {
            super(VALUE);
        }
    }

    @Override
    protected void propertyChanged() {
        // Uses exact, case-sensitive equality. A null from the panel leaves every option
        // unselected.
        AbstractExtendedAction.setSelected(this, value.equals(getPanel().getClean3dOpts()));
    }

    public void actionPerformed(ActionEvent e) {
        // Unlike the 2D variant, this goes through a plain setter rather than a do-prefixed panel
        // method.
        getPanel().setClean3dOpts(value);
    }
}
