/*
 * Keeps three parallel arrays, structures, quantities and types, whose entries at one index
 * describe one component, with each type taken from the constants below. Both constructors start
 * with one component: the molecule, quantity 1, type NOT_DEFINED_TYPE.
 */
package beldetia.jchem.regsys.cmpdreg;

import beldetia.struc.Molecule;

public class RegistrationInputRecordWithTypes extends RegistrationInputRecord {

	private static final long serialVersionUID = 1;
	public static final int PRIMARY_TYPE = 0;
	public static final int SALT_TYPE = 1;
	public static final int SOLVENT_TYPE = 2;
	public static final int AUXILARY_TYPE = 3;
	public static final int NOT_DEFINED_TYPE = 4;

	private Molecule[] structures;
	private int[] quantities;
	private int[] types;

	public RegistrationInputRecordWithTypes(Molecule compound) {
		super(compound);
		structures = new Molecule[1];
		structures[0] = compound;
		types = new int[1];
		types[0] = RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE;
		quantities = new int[1];
		quantities[0] = 1;
	}

	/**
	 * super(rir) stores a clone of rir's molecule, but structures[0] holds rir's own molecule, so
	 * the two are different objects.
	 */
	public RegistrationInputRecordWithTypes(RegistrationInputRecord rir) {
		super(rir);
		structures = new Molecule[1];
		structures[0] = rir.getCompound();
		types = new int[1];
		types[0] = RegistrationInputRecordWithTypes.NOT_DEFINED_TYPE;
		quantities = new int[1];
		quantities[0] = 1;
	}

	/**
	 * The arrays are stored as given, with no length check, and the getters return these same
	 * arrays.
	 */
	public void setTypes(Molecule[] structures, int[] quantities, int[] types) {
		this.structures = structures;
		this.types = types;
		this.quantities = quantities;
	}

	public Molecule[] getStructures() {
		return this.structures;
	}
	
	public int[] getQuantities() {
		return this.quantities;
	}
	
	public int[] getTypes() {
		return this.types;
	}
	
}
