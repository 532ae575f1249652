package beldetia.marvin.sketch.swing.actions.structure;

import beldetia.marvin.sketch.MolEditor;

import javax.swing.Action;

/**
 * Helpers of the structure actions.
 */
final class StructureActionUtil {

    private StructureActionUtil() {
    }

    /**
     * The popup instance of a structure action: the action itself while it is
     * enabled and an editor is set, otherwise {@code null} (left out of the popup).
     * @param action the action
     * @param editor the editor of the panel, or {@code null}
     * @return the action or {@code null}
     */
    static Action createLocalInstance(Action action, MolEditor editor) {
        return editor != null && action.isEnabled() ? action : null;
    }
}
