package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import javax.swing.Action;

/**
 * Deletes the selection from a sketch panel, without copying to clipboard. If an
 * {@link MSelectionDocument} is supplied in a context or from other source the
 * selection cannot be deleted because it does not know to which sketch panel it
 * belongs to. As a fallback implementation every item of the selection document
 * is deleted individually from the sketch panel.
 * <h2>Properties</h2>
 * <ul>
 * <li>{@link SketchPanelAware#getSketchPanel() sketchPanel}: the SketchPanel
 *  the action was created for, or {@code null}</li>
 * </ul>
 */
public class DeleteAction extends AbstractSelectionAction implements PopupActionProvider {

	/**
	 * Creates delete action bound to no sketch panel.
	 */
	public DeleteAction() {
	}

	/**
	 * Creates delete action bound to a sketch panel.
	 * @param panel the sketchPanel the action was created for
	 */
	public DeleteAction(SketchPanel panel) {
		super(panel);
		// Brings the enabled state in line with the current selection at construction.
		stateChanged();
	}

	@Override
	protected Object getSelection() {
		return getSelectionDocument();
	}

	// overrides AbstractSelectionAction
	@Override
	protected void actionPerformed(Object selection) {
		// The panel's own selection is deleted via the panel; any other document falls back to
		// deleting item by item.
		if (selection == getEditor().getSelectionDocument()) {
			getPanel().doDeleteSelection();
		} else {
			delete((MSelectionDocument) selection);
		}
	}

	/**
	 * Removes all objects of the selection from the canvas.
	 * @param selection the selection to delete
	 */
	private void delete(MSelectionDocument selection) {
		// Step-wise removal would add many undo entries; history is suspended and one entry is
		// recorded at the end.
		boolean historize = getEditor().setHistorizeEnabled(false);
		try {
			getCanvas().doRemoveAtoms(selection.getMainMoleculeGraph().getAtomArray());
			// Atoms are removed first, then the remaining non-atom objects.
			for (int i = 0; i < selection.getObjectCount(); ++i) {
				getCanvas().removeObject(selection.getObject(i));
			}
		} finally {
			// The previous flag is restored and a history entry recorded even if removal throws.
			getEditor().setHistorizeEnabled(historize);
			getEditor().historize();
		}
	}

	@Override
	protected boolean isEnabledFor(Object o) {
		// An empty selection or a non-document disables the action.
		return o instanceof MSelectionDocument && !(((MSelectionDocument)o).isEmpty());
	}

	public Action createLocalInstance(Context context) {
		MSelectionDocument document = lookupSelectionDocument(context);
		// A disabled local instance becomes null so it is left out of the popup.
		return filterAction(createLocalInstance(document));
	}
}
