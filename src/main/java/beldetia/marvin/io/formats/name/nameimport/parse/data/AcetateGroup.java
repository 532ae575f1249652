/*
 * Builds the acetate parent structure and adjusts its atoms and bonds as children are attached.
 * After the superclass connects suffixes or ligands, each child's locant list is checked, and the
 * atom it names in the built molecule loses its charge if it has more than one bond. bondNeeded
 * narrows the superclass rule so that no bond is made to another acetate, to cerium, to a child
 * with a type 0 suffix, or to a space-separated child with a '+' suffix.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class AcetateGroup extends SimpleStructure {

	// ---------------------------------------------------------------
	// Variable definitions
	// ---------------------------------------------------------------
	int chargedAtom = 1;
	
	 // ---------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------
	public AcetateGroup(String value) {
		super(value, "acetate");
	}
	
	 // ---------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------
	protected void connectSuffixes(boolean salt, boolean hasLocant) {
		super.connectSuffixes(salt, hasLocant);
		
		// Each suffix's locant list is handled in turn; a null list is skipped inside
		// setAtomCharge.
		for (int i = 0; i < suffixList.size(); i++) {
			Suffix s = suffixList.get(i);
			LocantList l = s.getLocant();
			setAtomCharge(l);
		}
	}
	
	protected void connectLigands(boolean spaceSep, boolean hetero, ArrayList list,
						boolean fused, boolean hasLocant) {
		super.connectLigands(spaceSep, hetero, list, fused, hasLocant);

		for (int i = 0; i < substituentCount(); i++) {
			Structure s = substituentList.get(i);
			LocantList l = s.getLocantInParent();
			setAtomCharge(l);
		}
	}
	
	/**
	 * Only the first SimpleLocant whose parent number is 0 is used, and the method returns after
	 * it whether or not the charge changed. Its value is mapped through getAtomIndex to an atom of
	 * buildMolecule().
	 */
	private void setAtomCharge(LocantList l) {
		if (l == null) {
			return;
		}
		for (int j = 0; j < l.size(); j++) {
			Locant loc = l.getLocant(j);
			if (loc instanceof SimpleLocant) {
				if (((SimpleLocant)loc).getParent() == 0) {
					MolAtom atom = buildMolecule()
						.getAtom(getAtomIndex(((SimpleLocant)loc).getValue()));
					// An atom with one bond or none keeps its charge; with two or more bonds its
					// charge is set to 0.
					if (atom.getBondCount() > 1) {
						atom.setCharge(0);
					}
					return;	
				}
			}
		}
	}
	
	/**
	 * chargedAtom is copied here in addition to what cloneProperties transfers.
	 */
	public Structure cloneStructure(){
		AcetateGroup s = new AcetateGroup(value);
		cloneProperties(s);
		s.chargedAtom = chargedAtom;
		return s;
	}
	
	protected boolean bondNeeded(Structure child, int index1, 
			Molecule parent, int index2) {
		
		// All five conditions must hold: the superclass must require the bond, and the child must
		// be none of the four excluded kinds.
		return super.bondNeeded(child, index1, parent, index2) && 
		!(child instanceof AcetateGroup) && !isAcid(child) && !isCatIon(child) &&
		!isCerium(child);
	}
	
	private boolean isCerium(Structure s) {
		return s instanceof SimpleStructure && 
			   ((SimpleStructure)s).getValue().equals("[Ce]");
	}
	
	private boolean isAcid(Structure struc) {
		for (int i = 0; i < struc.suffixCount(); i++) {
			if (struc.getSuffix(i).getType() == 0) {
				return true;
			}
		}
	    return false;
	}
	
	private boolean isCatIon(Structure struc) {
		if (struc.spaceSeparated) {
			for (int i = 0; i < struc.suffixCount(); i++) {
				Suffix suff = struc.suffixList.get(i);
				// Any '+' in a suffix value counts, but only for space-separated children.
				if (suff.getValue().indexOf("+") > -1) {
					return true;
				}
			}
		}
		return false;
	}
	
	
}
