/*
 * Holds a transformation given as a reaction structure string plus an exact flag. When the
 * superclass hands over an accepted molecule, it is encoded as cxsmarts text and passed to
 * setStructure, which fires a change and revalidates. The element counts as valid only when that
 * text imports as a reaction.
 */
package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.AbstractSketchConfigElement;
import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.dom4j.Element;

public class TransformElement extends AbstractSketchConfigElement {

    private static final int DEFAULT_DISPLAY_OPTS = 209720644;

    public static final String PROPERTY_KEY_STRUCTURE = "Structure", PROPERTY_KEY_EXACT = "Exact", ENCODE_FORMAT = "cxsmarts:+c";

    private String structure = "";
    private boolean exact = false;

    @Override
    public boolean isDefault() {
	return structure.equals("") && !exact;
    }

    @Override
    public void store(Element root) {
	Element de = root.addElement("Transformation");
	de.addAttribute("ID", getName());
	de.addAttribute(PROPERTY_KEY_STRUCTURE, structure);
	// Exact is written only when true, so a missing attribute means false.
	if (exact) {
	    de.addAttribute(PROPERTY_KEY_EXACT, "true");
	}
    }

    @Override
    protected void validate() {
	// This stays null, leaving the element invalid, when the text fails to parse or parses to a
	// non-reaction molecule; the exact flag plays no part.
	RxnMolecule rxnMolecule = null;
	try {
	    Molecule mol = MolImporter.importMol(structure);
	    if (mol.isReaction()) {
		rxnMolecule = RxnMolecule.getReaction(mol);
	    }
	} catch (MolFormatException ignore) {
	}

	setValid(rxnMolecule != null);
    }

    public String getStructure() {
	return structure;
    }

    public void setStructure(String structure) {
	String oldStructure = this.structure;
	this.structure = structure;
	propertyChangeSupport.firePropertyChange(PROPERTY_KEY_STRUCTURE, oldStructure, structure);
	validate();
    }

    public boolean isExact() {
	return exact;
    }

    public void setExact(boolean exact) {
	boolean oldExact = this.exact;
	this.exact = exact;
	propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EXACT, oldExact, exact);
	validate();
    }

    @Override
    protected void copyAttributes(ConfigElement ce) {
	super.copyAttributes(ce);
	structure = ((TransformElement) ce).structure;
	exact = ((TransformElement) ce).exact;
    }

    @Override
    protected Object clone() {
	TransformElement te = new TransformElement();
	te.copyAttributes(this);
	return te;
    }

    @Override
    protected void accepted(Molecule mol) {
	// The structure is set first so the stored text and validity are current before the superclass
	// handles the accepted molecule.
	setStructure(mol.toFormat(ENCODE_FORMAT));
	super.accepted(mol);
    }

    @Override
    protected int getDefaultDispOpts() {
	return DEFAULT_DISPLAY_OPTS;
    }
}
