/*
 * Gives query handlers a shared lifecycle. start sets the status to RUNNING, then either runs the
 * subclass's execute on the caller's thread or, in asynchronous progressive run mode, submits it
 * to WorkUnitManager. A one-shot latch blocks hit readers until execute calls unblockHitReturn.
 * checkAsynchResult waits on that latch and, once the status has left RUNNING, brings up any
 * exception from the submitted task. getNextHits calls the subclass's getMoreHits until hits
 * arrive or the status is COMPLETED.
 */
package beldetia.jchem.interop.core.search;

import beldetia.jchem.cartridge.util.JChemCartProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class QueryHandlerBase implements QueryHandler {

	private static Logger logger = Logger.getLogger(QueryHandlerBase.class.getName());
	protected ConnectionHandler connectionHandler;
	protected JChemSearch jcSearch;
	protected int desiredArraySize;
	protected Long profilerId;
	/**
	 * Volatile because the worker thread running execute writes it and the threads reading hits
	 * check it.
	 */
	protected volatile int status = NOT_STARTED;
    private Future jcSearchRunnerTask;
    /**
     * With a count of one, the first countDown releases every waiter, and later calls have no
     * further effect.
     */
    protected CountDownLatch latch = new CountDownLatch(1);

	public QueryHandlerBase(ConnectionHandler connectionHandler, JChemSearch jcSearch, int desiredArraySize, Long profilerId) {
		this.connectionHandler = connectionHandler;
		this.jcSearch = jcSearch;
		// Checked here so every handler asks for batches of at least one hit.
		if (desiredArraySize <= 0) { // improper use of the API
			throw new IllegalArgumentException("desiredArraySize must be greater than 0");
		}
		this.desiredArraySize = desiredArraySize;
		this.profilerId = profilerId;
	}

	protected static void setRuntimeProperties(JChemSearch jcSearch) throws IOException {
		JChemCartProperties serverProperties = JChemCartProperties.getInstance();
		String minNonCachedMemoryStr = serverProperties.getReservedMemory();
		// A missing property leaves the search's own setting in place. A present value is parsed
		// as an int, and a non-numeric one throws NumberFormatException.
		if (minNonCachedMemoryStr != null) {
			int minNonCachedMemory = Integer.parseInt(minNonCachedMemoryStr);
			jcSearch.setMinNonCachedMemory(minNonCachedMemory);
		}
		String searchThreadCountStr = serverProperties.getJcSearchThreadsPerCall();
		if (searchThreadCountStr != null) {
			int searchThreadCount = Integer.parseInt(searchThreadCountStr);
			jcSearch.setNumberOfProcessingThreads(searchThreadCount);
		}
		jcSearch.setInfoToStdError(serverProperties.isJcSearchInfoToStdError());
	}

	@Override
	public void start() throws Exception {
		// The status is set before execution starts, so execute's loops and isRunning already see
		// RUNNING.
		status = RUNNING;
		if (isInProgressiveMode()) {
			executeAsynch();
		} else {
			execute();
		}
	}

	@Override
	public void stop() throws Exception {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("[" + this + "]: stop called");
		}
		jcSearch.setRunning(false);
		// A search that has already finished keeps COMPLETED, so getNextHits can still end by
		// returning null.
		if (status != COMPLETED) {
			status = ABORTED;
		}
		if (jcSearchRunnerTask != null) {
			// Future.get blocks until the worker's execute has returned, and rethrows its failure
			// wrapped in an ExecutionException.
			jcSearchRunnerTask.get();
		}
	}

	private void executeAsynch() {
		try {
			jcSearchRunnerTask = WorkUnitManager.submit(new Callable() {
				public Object call() throws Exception {
					execute();
					return null;
				}
			});
		}
		catch (Throwable t) {
			// Passes any throwable from the submission on unwrapped.
			throw rethrow(t);
		}
	}

	protected void unblockHitReturn() {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("[" + this + "]: unblockHitReturn called");
		}
		latch.countDown();
	}

	protected void checkAsynchResult() throws InterruptedException, ExecutionException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("[" + this + "]: checkAsynchResult called");
		}
		latch.await();
		//if it is running => fine, otherwise an exception of the search, if any, will be thrown:
		if (status != RUNNING) {
			// On a finished task, get returns at once or throws an ExecutionException that wraps
			// the exception from execute.
			jcSearchRunnerTask.get();
		}
	}

	@Override
	public int[] getNextHits() throws Exception {
		int[] nextHits = null;
		nextHits = getMoreHits();
		// An empty batch leads to another request unless the status is COMPLETED. At that point
		// null marks the end of the hits.
		while (nextHits.length == 0) {
			if (getStatus() == COMPLETED) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("End of story, returning null...");
				}
				return null;
			}
			nextHits = getMoreHits();
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("Returning " + nextHits.length + " hit(s)...");
		}

		return nextHits;
	}

	protected abstract void execute() throws Exception;

	protected abstract int[] getMoreHits() throws Exception;

	/**
	 * @return whether the search runs asynchronously in progressive mode
	 */
	public boolean isInProgressiveMode() {
		return jcSearch.getRunMode() == JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE;
	}

	public boolean isRunning() {
		boolean running = status == RUNNING;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("[" + this + "]: returning " + running);
		}
		return running;
	}

	@Override
	public int getStatus() {
		int s = status;
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("[" + this + "]: returning " + s);
		}
		return s;
	}

	// throws the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to the type parameter is not checked at runtime, so checked exceptions pass out
		// without being declared. The return type only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
