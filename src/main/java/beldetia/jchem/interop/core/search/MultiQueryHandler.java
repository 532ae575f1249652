package beldetia.jchem.interop.core.search;

import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;

import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs several queries one after the other and collects their hits without duplicates.
 */
public class MultiQueryHandler extends QueryHandlerBase {

	private static Logger logger = Logger.getLogger(MultiQueryHandler.class.getName());

	private Molecule[] queries;
	private SingleQueryHandler[] qhs;
	private volatile int currentQh;
	private IntVector consolidatedHits = new IntVector();
	private int returnedHitCount;

	public MultiQueryHandler(JChemSearch jcSearch, Molecule[] queries, int desiredArraySize, ConnectionHandler connectionHandler, Long profilerId) {
		super(connectionHandler, jcSearch, desiredArraySize, profilerId);
		this.queries = queries;
		// Each query gets its own handler, created only when its turn comes in execute.
		qhs = new SingleQueryHandler[queries.length];
	}

	@Override
	public void stop() throws Exception {
		super.stop();
		// currentQh equals queries.length after the last query, so it is clamped to the last
		// handler. That slot is still null if stop runs before the first handler is created.
		int qhIndex = Math.min(currentQh, qhs.length-1);
		if (qhIndex >= 0 && qhs[qhIndex] != null) {
			qhs[qhIndex].stop();
		}
	}

	@Override
	public void execute() throws Exception {
		try {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Iteration on QueryHandlers has started");
			}
			while (status == RUNNING && currentQh < queries.length) {
				Molecule query = queries[currentQh];
				// Each query runs on its own copy of the connection handler, because
				// SingleQueryHandler closes its connection when the search ends.
				qhs[currentQh] = new SingleQueryHandler(cloneConnectionHandler(), jcSearch, query, desiredArraySize, profilerId);
				qhs[currentQh].start();
				// The first query has started, so getMoreHits callers waiting on the latch may
				// proceed.
				unblockHitReturn();
				// Polls the running query, merging hits as they become available.
				while (qhs[currentQh].isRunning()) {
					consolidateNewHits(qhs[currentQh]);
				}
				// collect the hits that arrived after the last check
				consolidateNewHits(qhs[currentQh]);
				currentQh++;
			}
			
		} finally {
			// Set in finally so that waiters in getMoreHits are released even when a query fails.
			status = COMPLETED;
			unblockHitReturn();
			synchronized (consolidatedHits) {
				consolidatedHits.notifyAll();
			}
		}

	}

	private ConnectionHandler cloneConnectionHandler() {
		ConnectionHandler ch = new ConnectionHandler(connectionHandler);
		return ch;
	}

	@Override
	public int[] getMoreHits() throws InterruptedException, ExecutionException, DatabaseSearchException {
		
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("desiredArraySize=" + desiredArraySize);
		}
		// In non-progressive mode execute has already run to the end inside start, so every
		// consolidated hit is returned at once on the first call, and later calls get none.
		if (!isInProgressiveMode()) {
			int[] allHits = returnedHitCount == 0 ? consolidatedHits.toArray() : new int[0];
			returnedHitCount += allHits.length;
			return allHits;
		}
		
		checkAsynchResult();
		
		int[] newHits;
		synchronized (consolidatedHits) {
			// Waits until a full batch is ready. Once the search stops running, whatever is left
			// is returned, possibly an empty array.
			while (isRunning() && (consolidatedHits.size() - returnedHitCount) < desiredArraySize) {
				consolidatedHits.wait();
			}
			newHits = new int[consolidatedHits.size() - returnedHitCount];
			int[] consArr = consolidatedHits.toArray();
			// Hits up to returnedHitCount were handed out earlier. Only the tail past that point
			// is copied.
			System.arraycopy(consArr, returnedHitCount, newHits, 0, newHits.length);
			returnedHitCount += newHits.length;
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("returning " + newHits.length + " hit(s)");
			}
		}
		return newHits;
	}
	
	private void consolidateNewHits(SingleQueryHandler qh) throws DatabaseSearchException, InterruptedException, ExecutionException {
		int[] newHits = qh.getMoreHits();
		IntVector hitsPassedDupCheck = new IntVector();
		synchronized (consolidatedHits) {
			// A sorted copy is searched, so entries already returned keep their positions.
			// returnedHitCount only tracks how many were served, not which ones.
			IntVector sortedHits = new IntVector();
			sortedHits.addAll(consolidatedHits);
			sortedHits.sort(); // needed by the binary search below
			for (int i = 0; i < newHits.length; i++) {
				int newHit = newHits[i];
				// Only checks against earlier hits. A duplicate inside the same newHits batch is
				// added twice.
				if (sortedHits.indexOfWithBinarySearch(newHit) == -1) {
					hitsPassedDupCheck.add(newHit);
				}
			}
			consolidatedHits.addAll(hitsPassedDupCheck);
			consolidatedHits.notifyAll();
		}
	}

}
