package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.tunnel.codec.ValueObject;

/**
 * Basic data object that should be traversed through the client-server tunnel, and holds necessary
 * data for user authentication.
 */
public class RequestData implements ValueObject {
	/**
	 * The only authentication data carried at this level is the user name.
	 */
	public String userName;
}
