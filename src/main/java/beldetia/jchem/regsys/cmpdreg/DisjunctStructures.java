package beldetia.jchem.regsys.cmpdreg;

import java.io.Serializable;

/**
 * Describes with a flag if a structure unit of the registered compound is primary,
 * salt, solvent, auxillary or other.
 */
public class DisjunctStructures implements Serializable
{
	/** Serial version ID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The type of a disjunct part in the registered compound.
	 */
	private int componentType;
	
	/**
	 * The percentage of the structure within the compound.
	 */
	private double componentPct;	

	/** Sole constructor.
	 * @param structureID the unique identifier of the structure
	 * @param type the type of the structure: primary/salt/solvent/auxiliary/reagent/other
	 * @param percentage the percentage of this structure in the compound
	 */
	public DisjunctStructures(int structureID, int type, double percentage)
    {
		// structureID is not stored.
		componentType = type;
		componentPct = percentage;
    }
	
	/**
	 * Gets the identifier of this structure.
	 * @return the unique identifier of the structure
	 */
	public int getStructureID()
	{
		// Always returns 0, whatever ID was passed to the constructor.
		return 0;
	}
	
	/**
	 * Gets the type of this structure: primary/salt/solvent/auxiliary/reagent/other.
	 * @return the type of the structure
	 */
	public int getType()
	{
		return componentType;
	}
	
	/**
	 * Gets the percentage of this structure.
	 * @return the percentage of the structure
	 */
	public double getPercentage()
	{
		return componentPct;
	}
}//class DisjunctStructures
