package jcw.MarvinOLE;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import java.util.Vector;

import jcw.MarvinOLE.impl.IMarvinOLEEventsHandlerImpl;
import jcw.MarvinOLE.jcw.IMarvinOLEJCW;

/**
 * Class encapsulating the CMarvinOLEDoc coclass (implementing IMarvinOLE).
 */
public class CMarvinOLEDoc extends IMarvinOLEJCW implements IMarvinOLE {
	/**
	 * CLSID of this class.
	 */
	public static Guid ClassID = new Guid(-373013751, (short)14298, (short)18578, new char[]{});
	
	/**
	 * Creates a CMarvinOLEDoc object. 
	 * @param comPtr COM pointer for the object.
	 * @param bAddRef If bAddRef==true, then comPtr will be AddReffed.
	 */
	public static CMarvinOLEDoc getCMarvinOLEDocFromComPtr(int comPtr, boolean bAddRef) throws ComJniException {
		if (comPtr == 0) return null;
		return new CMarvinOLEDoc(comPtr, bAddRef);	
	}
	
	/**
	 * Creates a CMarvinOLEDoc object.
	 * @param comPtr COM pointer for the object.
	 */
	public static CMarvinOLEDoc getCMarvinOLEDocFromComPtr(int comPtr) throws ComJniException {
		if (comPtr == 0) return null;
		return new CMarvinOLEDoc(comPtr);	
	}
	
	/**
	 * Creates a CMarvinOLEDoc object from an IUnknown.
	 * @param unk the object to wrap
	 */
	public static CMarvinOLEDoc getCMarvinOLEDocFromUnknown(IUnknown unk) throws ComJniException {
		if (unk == null) return null;
		return new CMarvinOLEDoc(unk);	
	}
	
	/**
	 * Creates a CMarvinOLEDoc object. It will QI comPtr for the correct interface.
	 * @param comPtr COM pointer for the object. 
	 * @param releaseComPtr If true, then we call Release() on comPtr (after QI())
	 * (since comPtr was AddRef-ed before)
	 */
	public static CMarvinOLEDoc convertComPtrToCMarvinOLEDoc(int comPtr, boolean releaseComPtr) throws ComJniException {
		if (comPtr == 0) return null;
		return new CMarvinOLEDoc(comPtr, true, releaseComPtr);
	}
	
	/**
	 * For internal use only.
	 */
	protected CMarvinOLEDoc(int comPtr, boolean bAddRef) throws ComJniException {
		super(comPtr, bAddRef);
	}
	
	/**
	 * For internal use only.
	 */
	protected CMarvinOLEDoc(int comPtr) throws ComJniException {
		super(comPtr);
	}
	
	/**
	 * For internal use only.
	 */
	protected CMarvinOLEDoc(IUnknown unk) throws ComJniException {
		super(unk);
	}
	
	/**
	 * For internal use only.
	 */
	protected CMarvinOLEDoc(int comPtr, boolean useQI, boolean releaseComPtr) throws ComJniException {
		super(comPtr, useQI, releaseComPtr);
	}
	
	/**
	 * Creates a CMarvinOLEDoc object.
	 * @param Context Object context. For more informations, see Microsoft COM documentation.
	 * This constructor <b>throws</b> an exception, if something fails.
	 */
	public CMarvinOLEDoc(short Context) throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, IDispatch.IID, Context), false);
	}
	
	/**
	 * Creates a CMarvinOLEDoc object.
	 * <b>Throws</b> an exception in case of error.
	 */	
	public CMarvinOLEDoc() throws ComJniException {
		super(ComLib.coCreateInstance(ClassID, IDispatch.IID), false);
	}

	Vector eventHandlers = new Vector();
	
	/**
	 * Adds an event listener to the CMarvinOLEDoc component.
	 * @param listener the listener to be added
	 */
	public void addIMarvinOLEEventsListener(IMarvinOLEEvents listener) 
	throws ComJniException {
		IMarvinOLEEventsHandlerImpl eHandler = new IMarvinOLEEventsHandlerImpl(listener);
		eHandler.advise(this, IMarvinOLEEvents.DIID);
		eventHandlers.addElement(eHandler);		
	}
	
	/**
	 * Removes an event listener from the CMarvinOLEDoc component.
	 * @param listener the listener to be removed
	 * @exception IllegalArgumentException if it is not a real handler
	 */
	public void removeIMarvinOLEEventsListener(IMarvinOLEEvents listener) 
	throws ComJniException {
		for (int i=0; i<eventHandlers.size(); i++)
			if (((IMarvinOLEEventsHandlerImpl)eventHandlers.elementAt(i)).listener == listener) {
				((IMarvinOLEEventsHandlerImpl)eventHandlers.elementAt(i)).unAdvise(this);
				eventHandlers.removeElementAt(i);
				return;
			}
		throw new IllegalArgumentException();
	}	
}
