package beldetia.jchem.regsys.cmpdreg;

import beldetia.struc.Molecule;

import java.io.Serializable;

/**
 * Contains or can be used for storing the input information of a registration: structure and the input external data.
 * Input external data means the user defined external data. 
 */
public class RegistrationInputRecord implements Serializable {

	private static final long serialVersionUID = 1;
	private Molecule input;
	private int registrationTaskID;

	/**
	 * The compound is kept by reference and no copy is made.
	 */
	public RegistrationInputRecord(Molecule compound) {
		this.input = compound;
	}

	/**
	 * The copy constructor clones the source molecule, so the new record does not share it with
	 * rir. A null input in rir fails here with a NullPointerException.
	 */
	protected RegistrationInputRecord(RegistrationInputRecord rir) {
		this.input = rir.input.cloneMolecule();
	}

	/**
	 * External data passed here is not kept, and both data getters return null.
	 */
	public void addExternalData(String name, String data) {
		
	}
	
	/**
	 * Returns the original input structure.
	 * @return the original structure to be registered
	 */
	public Molecule getCompound() {
		return input;
	}

	public String[][] getExternalData() {
		return null;
	}
	
	public String[][] getInternalData() {
		return null;
	}
	
}
