package beldetia.jchem.regsys.cmpdreg;

import java.io.Serializable;

/** Holds the result of the substance registration. */
public class RegisteredCompound implements Serializable
{
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The internal identifier of the compound. */
	private int compoundId;
	
	/** The corporate registration ID. */
	private String corporateRegistrionId;
	
	/** The array of strucutures contained by the compound. */
	private DisjunctStructures[] composingStructureUnits;

	/**
	 * Gets the internal identifier of the compound.
	 * @return the internal identifier of the compound
	 */
	public int getCompoundId()
	{
		return compoundId;
	}

	/**
	 * Gets the corporate registration ID of the compound.
	 * @return the corporate registration ID of the compound
	 */
	public String getCorporateRegistrionId()
	{
		return corporateRegistrionId;
	}

	/**
	 * Gets the array of the DisjunctStructures contained by the compound.
	 * @return the array of the DisjunctStructures contained by the compound
	 */
	public DisjunctStructures[] getComposingStructureUnits()
	{
		return composingStructureUnits;
	}
}//class RegisteredCompound
