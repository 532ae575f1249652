package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Base of the clipboard actions (copy, cut and their variants); enabled while
 * a panel is set.
 */
public abstract class AbstractClipboardAction extends AbstractSketchAction {

    public AbstractClipboardAction() {
    }

    public AbstractClipboardAction(SketchPanel panel) {
        super(panel);
    }
}
