package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

/**
 * Base of the page navigation actions; enabled while the editor of the panel
 * shows a multipage document.
 */
public abstract class AbstractPageAction extends AbstractContextAction {

    public AbstractPageAction() {
    }

    public AbstractPageAction(SketchPanel panel) {
        super(panel);
        stateChanged();
    }

    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == SketchChangeEvent.GLOBAL || e.getType() == SketchChangeEvent.PAGES) {
            setEnabled(getEditor() != null && getEditor().isMultipageEnabled());
        }
    }
}
