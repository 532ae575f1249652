package jcw.MarvinOLE.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

import jcw.MarvinOLE.ILibInfo;

/**
 * JCW class encapsulating ILibInfo.
 */
public class ILibInfoJCW extends IDispatchJCW implements ILibInfo, IDispatch {
	/**
	 * Creates an ILibInfoJCW object. 
	 * @param comPtr COM pointer for the object.
	 * @param bAddRef If bAddRef==true, then comPtr will be AddReffed.
	 */
	public static ILibInfo getILibInfoFromComPtr(int comPtr, boolean bAddRef) throws ComJniException {
		if (comPtr == 0) return null;
		return new ILibInfoJCW(comPtr, bAddRef);	
	}
	
	/**
	 * Creates an ILibInfoJCW object.
	 * @param comPtr COM pointer for the object.
	 */
	public static ILibInfo getILibInfoFromComPtr(int comPtr) throws ComJniException {
		if (comPtr == 0) return null;
		return new ILibInfoJCW(comPtr);	
	}
	
	/**
	 * Creates an ILibInfoJCW object from an IUnknown.
	 * @param unk the object to wrap
	 */
	public static ILibInfo getILibInfoFromUnknown(IUnknown unk) throws ComJniException {
		if (unk == null) return null;
		return new ILibInfoJCW(unk);	
	}
	
	/**
	 * Creates an ILibInfoJCW object. It will QI comPtr for the correct interface.
	 * @param comPtr COM pointer for the object. 
	 * @param releaseComPtr If true, then we call Release() on comPtr (after QI())
	 * (since comPtr was AddRef-ed before)
	 */
	public static ILibInfo convertComPtrToILibInfo(int comPtr, boolean releaseComPtr) throws ComJniException {
		if (comPtr == 0) return null;
		return new ILibInfoJCW(comPtr, true, releaseComPtr);
	}
	
	/**
	 * For internal use only. 
	 */
	protected ILibInfoJCW(int comPtr, boolean bAddRef) throws ComJniException {
		super(comPtr, bAddRef);
	}
	
	/**
	 * For internal use only. 
	 */
	protected ILibInfoJCW(int comPtr) throws ComJniException {
		super(comPtr, IDispatch.IID);
	}
	
	/**
	 * For internal use only. 
	 */
	protected ILibInfoJCW(IUnknown unk) throws ComJniException {
		super(unk, IDispatch.IID);
	}
	
	/**
	 * For internal use only. 
	 */
	protected ILibInfoJCW(int comPtr, boolean useQI, boolean releaseComPtr) throws ComJniException {
		super(comPtr, IDispatch.IID, releaseComPtr);
	}
	
	/**
	 * For internal use only. 
	 */
	protected ILibInfoJCW(int comPtr, Guid iid, boolean releaseComPtr) throws ComJniException {
		super(comPtr, iid, releaseComPtr);
	}
	
			/**
			 * Property Version getter implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public String getVersion() throws ComJniException {
					Variant _vrv = invokeGet(0x1);
					String rv = _vrv.getString();
					_vrv.release();
					return rv;
			}
			
			/**
			 * Property Version setter implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public void setVersion(String rhs) throws ComJniException {
				Variant v = new Variant(rhs,(short)8,true);
				invokePut(0x1,v);
				v.release();
			}
}
