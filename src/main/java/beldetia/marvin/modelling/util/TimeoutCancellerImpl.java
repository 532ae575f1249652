package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/**
 * Canceller implementation for timeouted runs.
 * 
 */
public class TimeoutCancellerImpl implements Canceller {

	private boolean cancelled = false;
	CallbackIface ping100ms = null;

	/**
	 * sets a callback what will be called when isCancelled is called about 0,1 sec, 
	 * and no timeout occures.
	 * @param cb callback to ping
	 */
	public void setPing100ms(CallbackIface cb) {
		this.ping100ms = cb;
	}
		
	private long stoptime = 0;
	private long lastInvoked = 0;
	private Throwable ttprev = null;
	private long nextpingtime = -1;
	private int rarect = 10;;

	public TimeoutCancellerImpl(long timeoutMillis) {
		// a timeout of 0 means no timeout
		if (timeoutMillis != 0) {
			// A negative timeout puts stoptime in the past, so the first check cancels.
			this.stoptime = System.currentTimeMillis() + timeoutMillis;
		}
	}	
	
	Throwable getFilledTT() {
			Throwable ret = null;
			ret = new Throwable();
			ret.fillInStackTrace();
		return ret;
	}
	
	// returns with tt as: "methodName0()/methodname1()/..."
	String tt2s(Throwable tt) {
		if (tt == null) {
			return null;
		}
		StackTraceElement[] ttst = tt.getStackTrace();
		// Needs at least five stack frames; frame 0, where the Throwable was made, is skipped.
		return ttst[1].getMethodName() + "()." + ttst[2].getClassName() + " (" + ttst[2].getLineNumber() + ") /" + ttst[2].getMethodName() + "()." + ttst[3].getClassName() + " (" + ttst[3].getLineNumber() + ") /" + ttst[3].getMethodName() + "()." + ttst[4].getClassName() + " (" + ttst[4].getLineNumber() + ")";
	}
	
	/**
	 * Returns true if cancellation was requested or the timeout has passed.
	 * Once returned true, returns true forever.
	 *
	 * @return true if so
	 */
	public boolean isCancelled() {
		if (cancelled) {
			return true;
		}
		long time = System.currentTimeMillis();
		long dtime = time - lastInvoked;

		// The ping runs before the timeout check, so it also fires when no timeout is set.
		// nextpingtime -1 makes the first call ping, and pings stop once cancelled.
		if (ping100ms != null) {
			if (nextpingtime <= 0 || time > nextpingtime) {
				ping100ms.callback(null, this);
				nextpingtime = time + 100;
			}
		}

		if (stoptime == 0) {
			return false;
		}
		rarect = 10;
		lastInvoked = time;
		if (time > stoptime) {
			cancelled = true;
			return true;
		}
		return false;
	}

	public void reset() {
		// timeouted cancellers don't support reset.
	}

	/**
	 * Sets timeout condition.
	 */
	public void set() {
		// Permanent: reset does nothing, and isCancelled returns true from then on.
		this.cancelled = true;
	}

}
