/*
 * Declares the callbacks for document events; CMarvinOLEDoc wraps each listener in
 * IMarvinOLEEventsHandlerImpl, which it advises on this DIID.
 */
package jcw.MarvinOLE;

import com.inzoom.util.Guid;

/**
 * Interface encapsulating IMarvinOLEEvents.
 */
public interface IMarvinOLEEvents{
	/**
	 * DIID of this interface.
	 */
	public static Guid DIID = new Guid(1918108672, (short)-13885, (short)19101, new char[]{});
		public void structureChanging(String structureMRV, int[] structureID);
		public void structureChanged();
		public void closing();
}
