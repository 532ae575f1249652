/*
 * Action that asks the panel to create an S-group, enabled only while the editor says creation is
 * possible. The enabled flag is recomputed on panel change events of type 0 and on the panel's
 * "selectionChanged" property changes. Popups reuse this instance, and only while it is enabled.
 */
package beldetia.marvin.sketch.swing.actions.group;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractContextAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class CreateSGroupAction extends AbstractContextAction implements PopupActionProvider, PropertyChangeListener {

    public CreateSGroupAction() {
    }

    public CreateSGroupAction(SketchPanel view) {
        super(view);
        view.addPropertyChangeListener(this);
        stateChanged();
    }

    @Override
    public void setSketchPanel(SketchPanel view) {
       // The listener is registered before delegating, so selection changes on the new panel
       // re-run update.
       view.addPropertyChangeListener(this);
       super.setSketchPanel(view);
    }

    public void stateChanged(SketchChangeEvent e) {
        if (e.getType() == 0) {
            update();
        }
    }

    private void update() {
        this.setEnabled(getEditor().isSgroupCreationPossible());
    }

    public void actionPerformed(ActionEvent e) {
        getPanel().doCreateGroup();
    }

    public Action createLocalInstance(Context context) {
        // There is no per-context copy: the popup gets this shared action or nothing.
        return isEnabled() ? this : null;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("selectionChanged".equals(evt.getPropertyName())) {
            update();
        }      
    }

}
