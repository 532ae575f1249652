package beldetia.marvin.modelling.util;

public class CancellerImpl implements Canceller
{
	private boolean cancelled = false;	// use this flag at cancellation
	private boolean canReset = false; 	// set this flag if the class is reenterable	
	
	public CancellerImpl(boolean canReset) {
		this.canReset = canReset;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}
	
	public void set() {
		cancelled = true;
	}
	
	/**
	 * Does nothing unless constructed with canReset true, so otherwise a cancellation is
	 * permanent.
	 */
	public void reset() {
		if (canReset)
			cancelled = false;
	}	
}
