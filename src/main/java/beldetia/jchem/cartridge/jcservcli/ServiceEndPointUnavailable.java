package beldetia.jchem.cartridge.jcservcli;

/**
 * Indicates that no JChemServer instance is available.
 *
 */
public class ServiceEndPointUnavailable extends Exception {
	
	/**
	 * Thrown as a checked exception when no JChemServer end point can be used.
	 */
	public ServiceEndPointUnavailable() {
		super();
	}
	public ServiceEndPointUnavailable(String msg) {
		super(msg);
	}
}
