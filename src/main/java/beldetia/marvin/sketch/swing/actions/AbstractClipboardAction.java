package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base of the clipboard actions (copy, cut and their variants); enabled while
 * the panel has a selection to put on the clipboard, as followed through its
 * change events and its "selectionChanged" property.
 */
public abstract class AbstractClipboardAction extends AbstractContextAction
    implements PropertyChangeListener {

    public AbstractClipboardAction() {
    }

    public AbstractClipboardAction(SketchPanel panel) {
        super(panel);
        if (panel != null) {
            panel.addPropertyChangeListener(this);
        }
        update();
    }

    @Override
    public void setSketchPanel(SketchPanel panel) {
        if (panel != null) {
            panel.addPropertyChangeListener(this);
        }
        super.setSketchPanel(panel);
    }

    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == SketchChangeEvent.GLOBAL) {
            update();
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("selectionChanged".equals(evt.getPropertyName())) {
            update();
        }
    }

    private void update() {
        setEnabled(getPanel() != null && !getSelectionDocument().isEmpty());
    }
}
