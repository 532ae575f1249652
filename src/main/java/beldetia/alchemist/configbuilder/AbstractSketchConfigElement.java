package beldetia.alchemist.configbuilder;

import beldetia.struc.Molecule;

/**
 * A configuration element whose structure is drawn in a sketcher shown as
 * its external editor. The editor gets the molecule with {@link #getMolecule()}
 * and ends with {@link #accepted(Molecule)} or {@link #canceled()}.
 */
public abstract class AbstractSketchConfigElement extends ConfigElement implements ExternalEditorSupport {

	private Molecule molecule = null;
	private String editorMode = "default";

	public String getExternalEditorClassName() {
		return "beldetia.alchemist.configbuilder.SketchConfigElementEditor";
	}

	public void setExternalEditor(ConfigElementEditor editor) {
		// nothing to keep: the builder finds the editor by its class name and binds it
		// to the element each time it is shown
	}

	public void setEditorMode(String mode) {
		String old = editorMode;
		editorMode = mode;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EDITORMODE, old, mode);
	}

	public Molecule getMolecule() {
		return molecule;
	}

	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}

	/**
	 * The display options of the sketcher.
	 */
	protected abstract int getDefaultDispOpts();

	/**
	 * Called by the external editor with the drawn molecule; returns to the builder.
	 */
	protected void accepted(Molecule mol) {
		molecule = mol;
		setEditorMode("default");
	}

	/**
	 * Called when the external editor is left without a change; returns to the builder.
	 */
	protected void canceled() {
		setEditorMode("default");
	}

	@Override
	protected void copyAttributes(ConfigElement configElement) {
		super.copyAttributes(configElement);
		AbstractSketchConfigElement e = (AbstractSketchConfigElement) configElement;
		molecule = e.molecule;
	}
}
