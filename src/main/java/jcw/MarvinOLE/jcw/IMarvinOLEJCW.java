package jcw.MarvinOLE.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.SafeArray;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

import jcw.MarvinOLE.IMarvinOLE;

/**
 * JCW class encapsulating IMarvinOLE.
 */
public class IMarvinOLEJCW extends IDispatchJCW implements IMarvinOLE, IDispatch {
	/**
	 * Creates an IMarvinOLEJCW object. 
	 * @param comPtr COM pointer for the object.
	 * @param bAddRef If bAddRef==true, then comPtr will be AddReffed.
	 */
	public static IMarvinOLE getIMarvinOLEFromComPtr(int comPtr, boolean bAddRef) throws ComJniException {
		if (comPtr == 0) return null;
		return new IMarvinOLEJCW(comPtr, bAddRef);	
	}
	
	/**
	 * Creates an IMarvinOLEJCW object.
	 * @param comPtr COM pointer for the object.
	 */
	public static IMarvinOLE getIMarvinOLEFromComPtr(int comPtr) throws ComJniException {
		if (comPtr == 0) return null;
		return new IMarvinOLEJCW(comPtr);	
	}
	
	/**
	 * Creates an IMarvinOLEJCW object from an IUnknown.
	 * @param unk the object to wrap
	 */
	public static IMarvinOLE getIMarvinOLEFromUnknown(IUnknown unk) throws ComJniException {
		if (unk == null) return null;
		return new IMarvinOLEJCW(unk);	
	}
	
	/**
	 * Creates an IMarvinOLEJCW object. It will QI comPtr for the correct interface.
	 * @param comPtr COM pointer for the object. 
	 * @param releaseComPtr If true, then we call Release() on comPtr (after QI())
	 * (since comPtr was AddRef-ed before)
	 */
	public static IMarvinOLE convertComPtrToIMarvinOLE(int comPtr, boolean releaseComPtr) throws ComJniException {
		if (comPtr == 0) return null;
		return new IMarvinOLEJCW(comPtr, true, releaseComPtr);
	}
	
	/**
	 * For internal use only. 
	 */
	protected IMarvinOLEJCW(int comPtr, boolean bAddRef) throws ComJniException {
		super(comPtr, bAddRef);
	}
	
	/**
	 * For internal use only. 
	 */
	protected IMarvinOLEJCW(int comPtr) throws ComJniException {
		super(comPtr, IDispatch.IID);
	}
	
	/**
	 * For internal use only. 
	 */
	protected IMarvinOLEJCW(IUnknown unk) throws ComJniException {
		super(unk, IDispatch.IID);
	}
	
	/**
	 * For internal use only. 
	 */
	protected IMarvinOLEJCW(int comPtr, boolean useQI, boolean releaseComPtr) throws ComJniException {
		super(comPtr, IDispatch.IID, releaseComPtr);
	}
	
	/**
	 * For internal use only. 
	 */
	protected IMarvinOLEJCW(int comPtr, Guid iid, boolean releaseComPtr) throws ComJniException {
		super(comPtr, iid, releaseComPtr);
	}
	
			/**
			 * Method getMrvData() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public String getMrvData() throws ComJniException {
					Variant[] _v = new Variant[0];
					Variant _vrv = invoke(0x1, 1024, 1, _v, null);
					String rv = _vrv.getString();
					_vrv.release();
					return rv;
			}
			
			/**
			 * Method setMrvData() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public void setMrvData(String mrvData) throws ComJniException {
					Variant[] _v = new Variant[]{new Variant(mrvData,(short)8,false)};
					Variant _vrv = invoke(0x2, 1024, 1, _v, null);
					_v[0].release();
					if (_vrv!=null) _vrv.release();
			}
			
			/**
			 * Method OleToClipboard() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public void oleToClipboard() throws ComJniException {
					Variant[] _v = new Variant[0];
					Variant _vrv = invoke(0x3, 1024, 1, _v, null);
					if (_vrv!=null) _vrv.release();
			}
			
			/**
			 * Method OleFromClipboard() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public String oleFromClipboard() throws ComJniException {
					Variant[] _v = new Variant[0];
					Variant _vrv = invoke(0x4, 1024, 1, _v, null);
					String rv = _vrv.getString();
					_vrv.release();
					return rv;
			}
			
			/**
			 * Method setEMFDatas() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public void setEMFDatas(String emfData, int length) throws ComJniException {
					Variant[] _v = new Variant[]{new Variant(length,(short)3,false),new Variant(emfData,(short)8,false)};
					Variant _vrv = invoke(0x5, 1024, 1, _v, null);
					_v[0].release();
					_v[1].release();
					if (_vrv!=null) _vrv.release();
			}
			
			/**
			 * Method setMOLData() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public void setMOLData(String molData) throws ComJniException {
					Variant[] _v = new Variant[]{new Variant(molData,(short)8,false)};
					Variant _vrv = invoke(0x6, 1024, 1, _v, null);
					_v[0].release();
					if (_vrv!=null) _vrv.release();
			}
			
			/**
			 * Method edit() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public int edit(int hwnd) throws ComJniException {
					Variant[] _v = new Variant[]{new Variant(hwnd,(short)22,false)};
					Variant _vrv = invoke(0x7, 1024, 1, _v, null);
					_v[0].release();
					int rv = _vrv.getInt();
					_vrv.release();
					return rv;
			}
			
			/**
			 * Method close() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public void close() throws ComJniException {
					Variant[] _v = new Variant[0];
					Variant _vrv = invoke(0x8, 1024, 1, _v, null);
					if (_vrv!=null) _vrv.release();
			}
			
			/**
			 * Method renderToFile() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public void renderToFile(String file) throws ComJniException {
					Variant[] _v = new Variant[]{new Variant(file,(short)8,false)};
					Variant _vrv = invoke(0x9, 1024, 1, _v, null);
					_v[0].release();
					if (_vrv!=null) _vrv.release();
			}
			
			/**
			 * Method getEMFPictureStream() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public SafeArray getEMFPictureStream() throws ComJniException {
					Variant[] _v = new Variant[0];
					Variant _vrv = invoke(0xA, 1024, 1, _v, null);
					SafeArray rv = _vrv.getSafeArray();
					_vrv.release();
					return rv;
			}
			
			/**
			 * Method refresh() implementation.
			 * Throws a ComJniException, in case of error.
			 */
			public void refresh() throws ComJniException {
					Variant[] _v = new Variant[0];
					Variant _vrv = invoke(0xB, 1024, 1, _v, null);
					if (_vrv!=null) _vrv.release();
			}
}
