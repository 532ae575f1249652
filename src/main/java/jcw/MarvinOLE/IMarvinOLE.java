/*
 * Declares the COM dispatch interface for a document object that takes and returns string data and
 * supports clipboard, editing, rendering and EMF picture operations; IMarvinOLEJCW implements each
 * method as one dispatch call, with ids 1 through 11 in declaration order.
 */
package jcw.MarvinOLE;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.SafeArray;
import com.inzoom.util.Guid;

/**
 * Interface encapsulating IMarvinOLE.
 */
public interface IMarvinOLE extends IDispatch {
	/**
	 * DIID of this interface.
	 */
	public static Guid DIID = new Guid(1403355522, (short)8138, (short)20036, new char[]{});
	public String getMrvData() throws ComJniException;
	public void setMrvData(String mrvData) throws ComJniException;
	public void oleToClipboard() throws ComJniException;
	public String oleFromClipboard() throws ComJniException;
	/**
	 * IMarvinOLEJCW puts length before emfData in the argument array.
	 */
	public void setEMFDatas(String emfData, int length) throws ComJniException;
	public void setMOLData(String molData) throws ComJniException;
	public int edit(int hwnd) throws ComJniException;
	public void close() throws ComJniException;
	public void renderToFile(String file) throws ComJniException;
	public SafeArray getEMFPictureStream() throws ComJniException;
	public void refresh() throws ComJniException;
}
