/*
 * Adds user, date, task ID and status accessors to RegisteredCompound; as written, each getter
 * returns null or 0 and setStatus keeps nothing.
 */
package beldetia.jchem.regsys.cmpdreg;

import java.util.Date;

/**
 * Represents information of a temporary registered compound.
 */
public class TemporaryRegisteredCompound extends RegisteredCompound {

	private static final long serialVersionUID = 1;
	
	public String getUser() {
		return null;
	}
	
	public Date getDate() {
		return null;
	}
	
	public int getTaskID() {
		return 0;
	}
	
	public String getStatus() {
		return null;
	}
	
	public void setStatus(String status) {

	}

}
