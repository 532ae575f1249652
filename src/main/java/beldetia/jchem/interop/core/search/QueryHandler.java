package beldetia.jchem.interop.core.search;

public interface QueryHandler {

	/**
	 * Status lifecycle: NOT_STARTED, then RUNNING, then COMPLETED or ABORTED.
	 */
	public final static int NOT_STARTED = 0;
	public final static int RUNNING = 1;
	public final static int COMPLETED = 2;
	public final static int ABORTED = 3;

	/**
	 * Will block until new search hits are available
	 * 
	 * @return the new structures that are the result of the search at the time of calling,
	 *         or null when the search has completed
	 * @throws Exception
	 */
	public int[] getNextHits() throws Exception;

	/**
	 * Starts the search.
	 * @throws Exception
	 */
	public void start() throws Exception;
	
	/**
	 * Interrupts the (possibly running) search.
	 * @throws Exception
	 */
	public void stop() throws Exception;
	
	/**
	 * Returns one of the following values: 
	 * - NOT_STARTED
	 * - RUNNING
	 * - COMPLETED
	 * - ABORTED
	 * 
	 * @return execution status
	 */
	public int getStatus();
}
