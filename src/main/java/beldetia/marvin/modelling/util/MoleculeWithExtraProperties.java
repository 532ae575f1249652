/*
 * A Molecule subtype whose content is loaded by re-importing MRV text. That text is either written
 * from a given molecule or read as a block from a string split on newlines. toString emits the MRV
 * text wrapped in braces.
 */
package beldetia.marvin.modelling.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

public class MoleculeWithExtraProperties extends Molecule implements MoleculeEncapsulator {

	public static final String ENCAPSULATOR = "MoleculeEncapsulator";

	private final String encapsulatorName = this.getClass().getName();

	public MoleculeWithExtraProperties(Molecule m) {
		// The clone is what gets serialized; a format error is printed and not rethrown.
		Molecule mol = m.cloneMolecule();
		try
		{
			MolImporter.importMol(mol.toFormat("mrv"),this);
		} catch (MolFormatException e)
		{
			e.printStackTrace();
		}
	}
	public MoleculeWithExtraProperties(String s) {
		StringTokenizer st = new StringTokenizer(s,"\n");
		// The first block of lines from the tokenizer is taken as the molecule data.
		String data = StringConversionUtility.getStringBlock(st);
		try
		{
			MolImporter.importMol(data,this);
		} catch (MolFormatException e)
		{
			e.printStackTrace();
		}
	}
	
	public String toString() {
		String output = "{\n";
		output += this.toFormat("mrv");
		output += "\n}";
		return output;
	}

	public Molecule getMoleculeWithExtraProperties() {
		// Returns a clone, not this instance.
		Molecule mol = this.cloneMolecule();
		return mol;
	}
	
	public Molecule getMolecule() {
		Molecule mol = this.cloneMolecule();
	
		return mol;
	}
	public void setProperty(String key, Object o) {
		
	}
}
