package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An Action which requires a {@link SketchPanel} property with the ability to
 * staying up to date with respect to the SketchPanel it is attached to. It also
 * has a static utility methods for querying the selection of a SketchPanel.
 */
public abstract class AbstractSketchAction
    extends AbstractAction
    implements SketchPanelAware
{
	/**
	 * The SketchPanel this action is attached to.
	 */
	private SketchPanel panel;

	/**
	 * Constructs an action with a null SketchPanel.
	 */
	public AbstractSketchAction() {
		// Delegates so a panel-less action still runs update() and starts out disabled.
		this(null);
	}

	/**
	 * Constructs an action for a SketchPanel.
	 * @param panel the SketchPanel, or {@code null}
	 */
	public AbstractSketchAction(SketchPanel panel) {
		this.panel = panel;
		// The enabled state must follow the panel from construction on; a subclass that overrides
		// update() gets it called here before its own fields are set.
		update();
	}

	// implementation of SketchPanelAware
	public void setSketchPanel(SketchPanel panel) {
		this.panel = panel;
		// Re-evaluating the enabled state here keeps a detached action (null panel) disabled.
		update();
	}

	/**
	 * The selected bond in the SketchPanel or {@code null} if no bond is
	 * selected.
	 * @return the selected bond or {@code null}
	 */
	protected final MolBond getSelectedBond() {
		Object selected = getSelectedObject();
		// Anything other than a BondPO, including null when nothing is selected, yields null.
		return selected instanceof BondPO ?
		    ((BondPO)selected).getBond() : null;
	}

	/**
	 * The selected atom in the SketchPanel, which is not an SGroupAtom and is
	 * not a multicenter atom (MolAtom 118), or {@code null} if no such atom is
	 * selected.
	 * @return the selected atom or {@code null}
	 */
	protected final MolAtom getSelectedAtom() {
		return getSelectedAtom(true);
	}

	/**
     * The selected atom in the SketchPanel or {@code null} if no atom is
     * selected. On request SGroupAtoms and multicenter atoms (MolAtom 118) are
     * filtered out.
     * @param filter
     *            will return only normal atoms if {@code true}
     * @return the selected atom or {@code null}
     * @see #filterAtom(MolAtom)
     * @see #isSGroupAtom(MolAtom)
     */
	protected final MolAtom getSelectedAtom(boolean filter) {
		Object selected = getSelectedObject();
		// A non-atom selection gives null, which filterAtom passes through unchanged.
		MolAtom result = selected instanceof AtomPO ? ((AtomPO)selected).getAtom() : null;
		if (filter) {
		    // Skipped when filter is false, so callers can still get S-group and atno 118 atoms.
		    result = filterAtom(result);
		}
		return result;
	}

	/**
     * Filters invalid atoms. It returns {@code null} atom in case of multicenter
     * atoms or S-group atoms.
     *
     * @param atom
     *            to filter
     * @return the atom, or {@code null}
     */
    private static MolAtom filterAtom(MolAtom atom) {
		// A null atom falls through both tests and is returned as null; only atoms with atno 118
		// or of type SgroupAtom are dropped.
		return (atom == null || atom.getAtno() != 118) && !isSGroupAtom(atom) ? atom : null;
	}

	/**
	 * The currently selected Sgroup in the SketchPanel or {@code null} if the
	 * panel does not have a selected Sgroup that is not multicenter or data
	 * Sgroup.
	 * 
	 * @return the selected Sgroup or {@code null}
	 */
	protected final Sgroup getSelectedSGroup() {
	    // Without this check a panel-less action would throw here instead of returning null.
	    if (getEditor() == null){
	        return null;
	    }
		SgroupPO pointer = getEditor().getSgroupPOForMenu();
		if (pointer == null) {
			return null;
		}
		Sgroup group = pointer.getSgroup();
		// Multicenter and data S-groups come back as null, so callers see the same result as an
		// empty selection.
		return filterSgroup(group);
	}

	/**
     * Filters data and multicenter S-groups.
     * 
     * @param group to filter.
     * @return the group, or {@code null}.
     */
	private static Sgroup filterSgroup(Sgroup group) {
	        // A null group fails neither instanceof test and is returned as null.
	        return !(group instanceof MulticenterSgroup) &&
	            !(group instanceof DataSgroup) ? group : null;
	}

	/**
	 * The currently selected MObject in the SketchPanel, or its container
	 * MObject if it is only internally selectable, or {@code null} if no such
	 * object is selected.
	 * @return the selected MObject or {@code null}
	 */
	protected final MObject getSelectedMObject() {
		Object selected = getSelectedObject();
		MObject result = selected instanceof MObjectPO ? ((MObjectPO) selected).getMObject() : null;
		if (result != null && result.isInternalSelectable()) {
		    // getEditor() is not null-checked here; a non-null result implies a panel, because
		    // getSelectedObject returns null without one.
		    result = getEditor().getContainerMObject(result);
		}
		return result;
	}

	/**
	 * The selected data sgroup in the SketchPanel or {@code null} if the panel
	 * does not have a selected data sgroup.
	 * @return the selected data sgroup or {@code null}
	 */
	protected final DataSgroup getSelectedDataSGroup() {
		// Throws NullPointerException when no panel is set, unlike getSelectedSGroup.
		return getEditor().getSelectedDataSgroup();
	}

	/**
	 * The selected object in the SketchPanel or {@code null}.
	 * @return the selected object or {@code null} if no object is selected.
	 */
	private Object getSelectedObject() {
		// This check keeps the editor from being dereferenced on a panel-less action.
		if (getPanel() == null) {
			return null;
		}
		MolEditor editor = getEditor();
		if (!editor.hasSelection()) {
			return null;
		}
		// Returns the object the menu was opened for, not the whole selection, and only when the
		// editor reports a selection.
		return editor.getObjectForMenu();
	}

	/**
	 * Updates this action. Enabled state is decided whether a panel is set or
	 * not.
	 */
	private void update() {
		// Only panel presence is checked; subclasses that need more conditions set the enabled
		// state themselves.
		setEnabled(panel != null);
	}

	/**
	 * Returns the sketch panel
	 * @return panel
	 */
	protected final SketchPanel getPanel() {
		return panel;
	}

	/**
	 * Returns the sketch panel's canvas.
	 * @return canvas
	 */
	protected final SketchCanvas getCanvas() {
    	    if (getPanel() == null){
    		return null;		
    	    }else{
    		return getPanel().getCanvas();
    	    }
	}
	
	/**
	 * Returns the sketch panel's editor or {@code null} if no sketch panel is set.
	 * @return the sketch panel's editor
	 */
	protected final MolEditor getEditor() {
		// Every editor-based helper that skips its own null check depends on this returning null
		// with no panel.
		return panel != null ? panel.getEditor() : null;
	}

	/**
	 * Returns the sketch panel's selection document.
	 * @return the selection document
	 */
	protected final MSelectionDocument getSelectionDocument() {
		// Throws NullPointerException when no panel is set.
		return getEditor().getSelectionDocument();
	}

	/**
	 * Returns the sketch panel's selected molecule part.
	 * @return the selected molecule graph, containing atoms and bonds
	 */
	protected final MoleculeGraph getSelectionMolecule() {
		return getSelectionDocument().getMainMoleculeGraph();
	}

	/**
	 * Returns the sketch panel's document.
	 * @return document.
	 */
	protected final MDocument getDocument() {
		return getEditor() != null ? getEditor().getDocument() : null;
	}

	/**
	 * Returns {@code true} if the specified atom is an R-group atom.
	 * @param atom the atom to test
	 * @return {@code true} if {@code atom} is an R-group atom.
	 */
	public static boolean isRGroup(MolAtom atom) {
		// A null atom is never an R-group; atno 115 marks one here.
		return atom != null && atom.getAtno() == 115;
	}

	/**
	 * Returns {@code true} if the atom is an S-group atom.
	 * @param atom the atom to test
	 * @return {@code true} if {@code atom} is an S-group atom.
	 */
	public static boolean isSGroupAtom(MolAtom atom) {
		return atom instanceof SgroupAtom;
	}

	/**
	 * Returns {@code true} if {@code atom} is an S-group or R-group atom.
	 * @param atom the atom to test
	 * @return {@code true} if {@code atom} is an S-group or R-group atom
	 */
	public static boolean isGroup(MolAtom atom) {
		return isRGroup(atom) || isSGroupAtom(atom);
	}

	/**
	 * Returns {@code true} if the atom is a lone electron pair.
	 * @param atom the atom to test
	 * @return {@code true} if {@code atom} is a lone electron pair.
	 */
	public static boolean isLP(MolAtom atom) {
		// Atno 111 marks a lone pair here; null gives false.
		return atom != null && atom.getAtno() == 111;
	}

	/**
	 * Returns {@code true} if the atom is a normal chemical atom.
	 * @param atom the atom to test
	 * @return {@code true} if {@code atom} is a normal chemical atom
	 */
	public static boolean isNormalAtom(MolAtom atom) {
		// Excludes null, R-group (115), SgroupAtom and lone-pair (111) atoms; atno 118 atoms still
		// count as normal.
		return atom != null && !isGroup(atom) && !isLP(atom);
	}

	/**
	 * Returns {@code true} if the atom is an atom of a multicenter Sgroup.
	 * @param atom the atom to test
	 * @return {@code true} if {@code atom} is an atom of a multicenter Sgroup.
	 */
	public static boolean isMulticenter(MolAtom atom) {
		// Uses the same atno 118 test that filterAtom applies.
		return atom != null && atom.getAtno() == 118;
	}

	/**
     * Finds atom in the context.
     * 
     * @param context
     *            the context to look up
     * @param filter
     *            will return only normal atoms (non SGroupAtom or not multicenter
     *            atom (MolAtom 118)) if {@code true}
     * @return {@code MolAtom} or {@code null}
     */
    protected static MolAtom lookupAtom(Context context, boolean filter) {
	    // The cast succeeds on null, so an empty context yields null.
	    MolAtom atom = (MolAtom)context.lookup(MolAtom.class);
	    return filter ? filterAtom(atom) : atom;
	}

	/**
     * Finds atom in the context. It filters out SGroupAtoms and multicenter
     * atoms. See {@link #isSGroupAtom(MolAtom)} and
     * {@link #isMulticenter(MolAtom)}
     * 
     * @param context
     *            the context to look up
     * @return a normal atom (and not a SGroupAtom or multicenter atom) if
     *         any, otherwise {@code null}
     */
    protected static MolAtom lookupAtom(Context context) {
	    return lookupAtom(context, true);
	}

	/**
	 * Finds bond from the context.
	 * @param context the context to look up
	 * @return {@code MolBond} or {@code null}
	 */
	protected static MolBond lookupBond(Context context) {
		return (MolBond)context.lookup(MolBond.class);
	}

	/**
	 * Finds {@code MObject} from the context.
	 * @param context the context to look up
	 * @return {@code MObject} or {@code null}
	 */
	protected static MObject lookupMObject(Context context) {
		return (MObject)context.lookup(MObject.class);
	}

	/**
	 * Finds the selected {@code DataSgroup} from the context.
	 * @param context the context to look up
	 * @return the Data Sgroup or {@code null}
	 */
	protected static DataSgroup lookupDataSgroup(Context context) {
		return (DataSgroup)context.lookup(DataSgroup.class);
	}

	 /**
     * Finds the {@code Sgroup} from the context, or {@code null} if it is a
     * multicenter or data Sgroup.
     * 
     * @param context
     *            the context to look up
     * @return the Sgroup or {@code null}
     */
    protected static Sgroup lookupSGroup(Context context) {
        Sgroup group = (Sgroup)context.lookup(Sgroup.class);
        // Applies the same multicenter and data filtering as getSelectedSGroup.
        return filterSgroup(group);
    }

	/**
	 * Finds the selection document from the context.
	 * @param context the context to look up
	 * @return {@code MSelectionDocument} from the context or
	 *         {@code null}.
	 * @see #getSelectionMolecule()
	 */
	protected static MSelectionDocument lookupSelectionDocument(Context context) {
		return (MSelectionDocument)context.lookup(MSelectionDocument.class);
	}

	/**
	 * Returns the {@code MoleculeGraph} from the selection document in context.
	 * @param context the context to look up
	 * @return the selected molecule graph
	 * @see #getSelectionMolecule()
	 */
	protected final MoleculeGraph lookupgetSelectionMolecule(Context context) {
		MSelectionDocument document = lookupSelectionDocument(context);
		if (document == null) {
			// An empty context gives null here instead of a NullPointerException.
			return null;
		}
		else {
			return document.getMainMoleculeGraph();
		}
	}

	/**
	 * Finds an {@code MObject} in the context and returns its container
	 * {@code MObject}.
	 * @param context the context to look up
	 * @return the {@code MObject} from the context, or the container
	 *         {@code MObject}, or {@code null}.
	 * @see #lookupMObject(Context)
	 */
	protected final MObject lookupContainedMObject(Context context) {
		MObject result = lookupMObject(context);
		if (result != null && result.isInternalSelectable()) {
			// Needs a panel: getEditor() is dereferenced without a null check.
			result = getEditor().getContainerMObject(result);
		}
		return result;
	}

	/**
	 * Filters the specified action. Returns null when it is disabled. It is
	 * usable to convert disabled actions to null. This way they are not
	 * included at popup menu creating.
	 * @param action the action
	 * @return the action if it is enabled otherwise {@code null}.
	 */
	protected static Action filterAction(Action action) {
		// A null action stays null, so callers can pass lookup results straight through.
		return action != null && action.isEnabled() ? action : null;
	}

}
