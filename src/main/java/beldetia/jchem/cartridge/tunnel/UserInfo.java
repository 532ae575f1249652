package beldetia.jchem.cartridge.tunnel;

import java.io.Serializable;

/**
 * This class is used as a Message, to carry the necessary information used to
 * establish a server-side connection, to be used by jchemTable.
 */
public class UserInfo implements Serializable {
	private String userName;
	private String password;

	private boolean excIfInvalid;

	public UserInfo(String userName, String password, boolean excIfInvalid) {
		this.userName = userName;
		this.password = password;
		this.excIfInvalid = excIfInvalid;
	}

	/**
	 * Defaults excIfInvalid to true.
	 */
	public UserInfo(String userName, String password) {
		this(userName, password, true);
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isExcIfInvalid() {
		return excIfInvalid;
	}

	/**
	 * Returns only the user name, so logging this object leaves out the password.
	 */
	public String toString() {
		return userName;
	}
}
