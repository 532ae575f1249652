package beldetia.jchem.cartridge.tunnel;

/**
 * All fields are public and have no defaults beyond Java's null and false.
 */
public class MolSearchReqData {
	
	/**
	 * Keyword of the search type 
	 */
	public String searchTypeToken;
	
	/**
	 * The searched structure itself
	 */
	public String structure;
	
	/**
	 * Molecule (query) as text encoded according to a searchTypeToken keyword
	 */
	public String query;
	
	public String stdrConfig;
	
	public boolean stdrNeeded;
	
	public String options;
	
	public boolean absStereo;

}
