package jcw.MarvinOLE.impl;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.ComLib;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

import jcw.MarvinOLE.IMarvinOLEEvents;

/**
 * Event sink of the IMarvinOLEEvents interface: connected to a component's connection point, it hands the
 * component's events on to its listener.
 */
public class IMarvinOLEEventsHandlerImpl implements IMarvinOLEEvents {
	/**
	 * The listener that receives the events.
	 */
	public IMarvinOLEEvents listener;

	private Guid diid;
	private int cookie;

	public IMarvinOLEEventsHandlerImpl(IMarvinOLEEvents listener) {
		this.listener = listener;
	}

	/**
	 * Connects this sink to the connection point of the given source for the events interface diid.
	 */
	public void advise(IUnknown source, Guid diid) throws ComJniException {
		this.diid = diid;
		cookie = ComLib.advise(source, diid, this);
	}

	/**
	 * Disconnects this sink from the source.
	 */
	public void unAdvise(IUnknown source) throws ComJniException {
		ComLib.unadvise(source, diid, cookie);
	}

	public void structureChanging(String structureMRV, int[] structureID) {
		listener.structureChanging(structureMRV, structureID);
	}

	public void structureChanged() {
		listener.structureChanged();
	}

	public void closing() {
		listener.closing();
	}
}
