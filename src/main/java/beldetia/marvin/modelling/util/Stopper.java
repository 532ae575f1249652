package beldetia.marvin.modelling.util;

/**
 * Stopper class starts at object definition or when "start" method is called,
 * and stops when "stop" method is called.
 * It can be used for to measure elapsed time time between start and stop.
 * Starting an already running stopper or stopping a stopped one throws
 * UnsupportedOperationException.
 */
public class Stopper {
	private long startTime = -1;
	private int startedMultiplicity = 0;
	private long elapsedTime = 0;
	private String label = null;
	
	/**
	 * The running span is added before the multiplicity changes, so elapsedTime covers time up to
	 * tnow. Both exceptions are thrown after the counter and startTime have already been updated.
	 */
	private synchronized void adjust(int dmult) {
		long tnow = System.currentTimeMillis();
		// if running then add elapsed multiplied with last multiplicity separately
		if (startedMultiplicity > 0) {
			elapsedTime += startedMultiplicity * (tnow - startTime); //! last multiplicity
		}
		startedMultiplicity += dmult;
		if (startedMultiplicity > 0) {
			startTime = tnow;
		} else if (startedMultiplicity < 0) {
			throw new UnsupportedOperationException("Multiple stop request");
		}
		if (startedMultiplicity > 1) {
			throw new UnsupportedOperationException("Multiple start request");
		}
	}
	
	/**
	 * Queries whether stopper already started.
	 * @return true if so.
	 */
	public boolean isStartInvoked() {
		// startTime is set on the first start and never reset, so this stays true after stop.
		return startTime >= 0;
	}
		
	/**
	 * Starts to measure time. 
	 */
	public void start() {
		adjust(1);
	}
	
	
	/** 
	 * Convinience constructor. In constructor start is called.
	 */
	public Stopper() {
		start();
	}
	
	/** 
	 * Convinience constructor. In constructor start is called if needd.
	 * @param start if true then start method is called.
	 * @param label label for the timer.
	 */
	public Stopper(boolean start, String label) {
		if (start) {
			start();
		}
		this.label = label;
	}
	
	/**
	 * Stops stopper and returns with the time between start and stop.
	 * @return elapsed time millis.
	 */
	public long stop() {
		adjust(-1);
		// Total over all start/stop pairs, not only the last one.
		return elapsedTime;			
	}

	/**
	 * Returns with time measured up to the last stop.
	 * @return elapsed time millis.
	 */
	public long getElapsedTime() {
		return elapsedTime;
	}
	
	
	public String toString() {
		return Long.toString(getElapsedTime());
	}
		
	/**
	 * Label given at constructor.
	 * @return Label.
	 */
	public String getLabel() {
		return label;
	}
}
