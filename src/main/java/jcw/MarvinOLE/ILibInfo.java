/*
 * Declares a COM dispatch interface, identified by its DIID, with one string property, Version;
 * ILibInfoJCW implements both accessors through dispatch id 1.
 */
package jcw.MarvinOLE;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

/**
 * Interface encapsulating ILibInfo.
 */
public interface ILibInfo extends IDispatch {
	/**
	 * DIID of this interface.
	 */
	public static Guid DIID = new Guid(434023861, (short)-9239, (short)17739, new char[]{});
	public String getVersion() throws ComJniException;
	public void setVersion(String rhs) throws ComJniException;
}
