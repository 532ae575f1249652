/*
 * Adds no state or behaviour to RegisteredStructure; the constructor passes all five arguments
 * unchanged to the parent.
 */
package beldetia.jchem.regsys.cmpdreg;

import beldetia.struc.Molecule;

public class TemporaryRegisteredStructure extends RegisteredStructure {


	public TemporaryRegisteredStructure(Molecule structure, String smiles, double molWeight, String formula, int structureID) {
		super(structure, smiles, molWeight, formula, structureID);
	}
	
}
