package jcw.MarvinOLE;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import jcw.MarvinOLE.jcw.ILibInfoJCW;

/**
 * Class encapsulating the LibInfo coclass (implementing ILibInfo).
 */
public class LibInfo extends ILibInfoJCW implements ILibInfo {
	/**
	 * CLSID of this class.
	 */
	public static Guid ClassID = new Guid(-811514197, (short)-10457, (short)19793, new char[]{});
	
	/**
	 * Creates a LibInfo object. 
	 * @param comPtr COM pointer for the object.
	 * @param bAddRef If bAddRef==true, then comPtr will be AddReffed.
	 */
	public static LibInfo getLibInfoFromComPtr(int comPtr, boolean bAddRef) throws ComJniException {
		if (comPtr == 0) return null;
		return new LibInfo(comPtr, bAddRef);	
	}
	
	/**
	 * Creates a LibInfo object.
	 * @param comPtr COM pointer for the object.
	 */
	public static LibInfo getLibInfoFromComPtr(int comPtr) throws ComJniException {
		if (comPtr == 0) return null;
		return new LibInfo(comPtr);	
	}
	
	/**
	 * Creates a LibInfo object from an IUnknown.
	 * @param unk the object to wrap
	 */
	public static LibInfo getLibInfoFromUnknown(IUnknown unk) throws ComJniException {
		if (unk == null) return null;
		return new LibInfo(unk);	
	}
	
	/**
	 * Creates a LibInfo object. It will QI comPtr for the correct interface.
	 * @param comPtr COM pointer for the object. 
	 * @param releaseComPtr If true, then we call Release() on comPtr (after QI())
	 * (since comPtr was AddRef-ed before)
	 */
	public static LibInfo convertComPtrToLibInfo(int comPtr, boolean releaseComPtr) throws ComJniException {
		if (comPtr == 0) return null;
		return new LibInfo(comPtr, true, releaseComPtr);
	}
	
	/**
	 * For internal use only.
	 */
	protected LibInfo(int comPtr, boolean bAddRef) throws ComJniException {
		super(comPtr, bAddRef);
	}
	
	/**
	 * For internal use only.
	 */
	protected LibInfo(int comPtr) throws ComJniException {
		super(comPtr);
	}
	
	/**
	 * For internal use only.
	 */
	protected LibInfo(IUnknown unk) throws ComJniException {
		super(unk);
	}
	
	/**
	 * For internal use only.
	 */
	protected LibInfo(int comPtr, boolean useQI, boolean releaseComPtr) throws ComJniException {
		super(comPtr, useQI, releaseComPtr);
	}
	
	/**
	 * Creates a LibInfo object.
	 * @param Context Object context. For more informations, see Microsoft COM documentation.
	 * This constructor <b>throws</b> an exception, if something fails.
	 */
	public LibInfo(short Context) throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, IDispatch.IID, Context), false);
	}
	
	/**
	 * Creates a LibInfo object.
	 * <b>Throws</b> an exception in case of error.
	 */	
	public LibInfo() throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, IDispatch.IID), false);
	}
	
}
