/*
 * Swing action that deletes a single atom through the panel's canvas, either for the current
 * selection or for the atom found in a popup context. getSelection supplies the candidate,
 * isEnabledFor accepts it only when it is a MolAtom, and actionPerformed casts it and calls
 * doRemoveAtom.
 */
package beldetia.marvin.sketch.swing.actions.atom;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MolAtom;

import javax.swing.Action;

public class RemoveAtomAction extends AbstractSelectionAction implements PopupActionProvider {

    public RemoveAtomAction() {
    }

    public RemoveAtomAction(SketchPanel panel) {
        super(panel);

        // Runs after super(panel), so the state refresh can already use the panel.
        stateChanged();
    }

    protected Object getSelection() {
        return getSelectedAtom(false);
    }

    protected boolean isEnabledFor(Object object) {
        return object instanceof MolAtom;
    }

    protected void actionPerformed(Object object) {
        MolAtom atom = (MolAtom)object;
        getPanel().getCanvas().doRemoveAtom(atom);
    }

    public Action createLocalInstance(Context context) {
        MolAtom atom = lookupAtom(context, false);
        // When the context holds no atom, null is returned, so no popup entry is produced.
        if (atom == null) return null;
        return createLocalInstance(atom);
    }

}
