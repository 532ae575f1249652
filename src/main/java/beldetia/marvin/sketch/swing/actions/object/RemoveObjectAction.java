/*
 * Removes one graphical object from the canvas, using either the panel's current object selection
 * or the object found in a popup-menu context.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;

import javax.swing.Action;

public class RemoveObjectAction extends AbstractSelectionAction implements PopupActionProvider {

	public RemoveObjectAction() {
		super();
	}

	public RemoveObjectAction(SketchPanel panel) {
		super(panel);
		stateChanged();
	}

	/**
	 * isEnabledFor admits only MObject selections, which matches this cast.
	 */
	protected void actionPerformed(Object selection) {
		getCanvas().removeObject((MObject)selection);
	}
	
	protected Object getSelection() {
		return getSelectedMObject();
	}

	protected boolean isEnabledFor(Object sel) {
		return (sel instanceof MObject);
	}

	/**
	 * An object flagged as internally selectable is replaced by its container from the editor, so
	 * the popup removes the enclosing object. A context with no object gives no action.
	 */
	public Action createLocalInstance(Context context) {
		MObject object = (MObject)context.lookup(MObject.class);
		if (object != null && object.isInternalSelectable()) {
			object = getEditor().getContainerMObject(object);
		}
		return (object != null) ? createLocalInstance(object) : null;
	}
	
}
