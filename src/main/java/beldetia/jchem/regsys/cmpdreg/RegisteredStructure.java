package beldetia.jchem.regsys.cmpdreg;

import beldetia.struc.Molecule;

import java.io.Serializable;

/**
 * Represents information about a registered structure.
 */
public class RegisteredStructure implements Serializable, Cloneable {

	private static final long serialVersionUID = 1;
	private Molecule structure;
	private String smiles;
	private double molWeigth;
	private String formula;
	
	/**
	 * Creates a new object representing a registered structure using the arguments.
	 * @param structure
	 * @param smiles
	 * @param molWeight
	 * @param formula
	 */
	public RegisteredStructure(Molecule structure, String smiles, double molWeight, String formula, int structureID) {
		// The molecule is kept by reference, so changes made to it by the caller show through
		// getStructure.
		this.structure = structure;
		this.smiles = smiles;
		this.molWeigth = molWeight;
		this.formula = formula;
	}

	/**
	 * The value is always 0; the structureID passed to the constructor is not stored anywhere.
	 */
	public int getStructureID() {
		return 0;
	}
	
	/**
	 * Returns the structure of this object.
	 * @return
	 */
	public Molecule getStructure() {
		return this.structure;
	}
	
	/**
	 * Returns a SMILES description of the structure of this object.
	 * @return
	 */
	public String getSmiles() {
		return this.smiles;
	}
	
	/**
	 * Returns the molecular weight of the structure.
	 * @return
	 */
	public double getMolWeight() {
		return this.molWeigth;
	}

	/**
	 * Returns the chemical formula of the structure.
	 * @return
	 */
	public String getFormula() {
		return this.formula;
	}

    /**
     * The salt, solvent and primary flags are always false and the codes are always null, whatever
     * structure was given.
     */
    public boolean isSalt() {
        return false;
    }

    public boolean isSolvent() {
        return false;
    }

    public boolean isPrimary() {
        return false;
    }

    public String getSaltCode() {
        return null;
    }

    public String getSolventCode() {
        return null;
    }

    public String getRegistrationId() {
        return null;
    }

}
