/*
 * Extends UserInfo's user name, password and invalid-user flag with a host name and an instance
 * name; neither has a setter, so both keep the values given at construction.
 */
package beldetia.jchem.cartridge.tunnel;

/**
 * Extended request parameter type for db interface
 */
public class ExUserInfo extends UserInfo {
	private String hostName;
	private String instanceName;
	
	public ExUserInfo(String userName, String password, boolean excIfInvalid,
			String hostName, String instanceName) {
		super(userName, password, excIfInvalid);
		this.hostName = hostName;
		this.instanceName = instanceName;
	}

	public String getHostName() {
		return hostName;
	}


	public String getInstanceName() {
		return instanceName;
	}
}
