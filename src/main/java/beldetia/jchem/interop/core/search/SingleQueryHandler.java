/*
 * Runs one JChemSearch for one query structure on a given connection and hands its hit ids out in
 * batches. execute runs the search to the end, then marks the status COMPLETED unless stop has
 * already set ABORTED. The latch is released once run returns, so progressive readers can poll
 * getAvailableNewHits while the search goes on. In other run modes the full result array comes
 * back on the first getMoreHits call, and empty arrays after that. The connection is committed and
 * closed when the search ends, so each handler needs a ConnectionHandler of its own.
 */
package beldetia.jchem.interop.core.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.profiling.SearchProfile;
import beldetia.jchem.cartridge.rmi.impl.JCartProfilerImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.PropertyNotSetException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.LogUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SingleQueryHandler extends QueryHandlerBase {

	private static final Logger logger = Logger.getLogger(SingleQueryHandler.class.getName());
	private Molecule query;
	/**
	 * Set on the first non-progressive getMoreHits call, so the full result is handed out only
	 * once.
	 */
	private boolean nonProgrModeResultServed;

	public SingleQueryHandler(ConnectionHandler connectionHandler, JChemSearch jcSearch, Molecule query, int desiredArraySize, Long profilerId) {
		super(connectionHandler, jcSearch, desiredArraySize, profilerId);
		this.query = query;
	}


	@Override
	protected void execute() throws MolFormatException,
			DatabaseSearchException, SQLException, IOException,
			PropertyNotSetException, InterruptedException, ExecutionException {
		try {
			runJChemSearch0();
		} finally {
			try {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("search has stopped");
				}
			} finally {
				// Nested finally so the status is set even if the logging step throws. ABORTED is
				// kept, so a stop is not reported as a normal completion.
				if (status != ABORTED) {
					status = COMPLETED;
				}
			}
		}
	}
	
	protected void runJChemSearch0() throws MolFormatException,
			DatabaseSearchException, SQLException, IOException,
			PropertyNotSetException, InterruptedException, ExecutionException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("search for " + toFormat(query) +
					" on behalf of " + connectionHandler.getLoginName() + " has started");
		}
		// The connection is registered with the connection manager before the search is
		// configured.
		JCartConnectionManager.getInstance().setConnection(connectionHandler);
		try {
			jcSearch.setConnectionHandler(connectionHandler);
			jcSearch.setQueryStructure(query);
			// Server properties are read on every run and may throw IOException or
			// NumberFormatException.
			setRuntimeProperties(jcSearch);
			jcSearch.run();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("JChemSearch.run returned");
			}
			// Released once run returns but before waiting for completion, so progressive readers
			// can pull hits while the search still runs. The second call in finally covers earlier
			// failures, and once the count is zero it does nothing.
			unblockHitReturn();
			jcSearch.waitUntilSearchComplete();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("JChemSearch.waitUntilSearchComplete returned");
			}
			if (profilerId != null) {
				long endSearch = System.currentTimeMillis();
				// The start time is worked back from the end. For example, an end of 10000 ms and
				// a search time of 2500 give a start of 7500.
				long startSearch = endSearch - jcSearch.getSearchTime();
				SearchProfile searchProfile = JCartProfilerImpl.getSession(profilerId).getLastSearchProfile();
				searchProfile.startSearch = startSearch;
				searchProfile.endSearch = endSearch;
				searchProfile.screeningTime = jcSearch.getScreeningTime();
				searchProfile.screenedCount = jcSearch.getScreenedCount();
				searchProfile.hitCount = jcSearch.getResults().length;
				JChemSearchOptions sop = jcSearch.getSearchOptions();
				if (sop.getSearchType() == SearchConstants.SIMILARITY) {
					// Reverses the complement that SearchOptionsAdapter stores. A dissimilarity
					// threshold of 0.2 gives about " > 0.8".
					float simThreshold = 1.0F - sop.getDissimilarityThreshold();
					searchProfile.queryParams = " > " + simThreshold;
				}
			}
			// Search failures are recorded on jcSearch rather than thrown by run. They are checked
			// after completion and rethrown wrapped, with the query in its input format.
			Throwable error = jcSearch.getException();
			if (error != null) {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer( error.getMessage() + "\n" + LogUtil.stackTrace(error));
				}
				String structure = toFormat(query);
				throw new DatabaseSearchException("An error occurred while searching for " + structure, error);
			}
		} finally {
			// Released again so a reader blocked in checkAsynchResult is not left waiting when the
			// search failed before the first release.
			unblockHitReturn();
			// Committed, then closed, so the connection is given up whether or not the search
			// succeeded.
			connectionHandler.getConnection().commit();
			connectionHandler.getConnection().close();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Connection closed for user " + connectionHandler.getLoginName() + " searching " + query);
			}
			//the connection used during the search is closed here
		}
	}
	


	@Override
	public int[] getMoreHits() throws InterruptedException,
			ExecutionException, DatabaseSearchException {
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(desiredArraySize +" hit(s) requested, status=" + status);
		}
		if (status == ABORTED) {
			Object o = null;
		}

		int[] moreHits;
		// In progressive mode this first waits for the latch, then passes desiredArraySize to
		// getAvailableNewHits.
		if (isInProgressiveMode()) {
			checkAsynchResult();
			moreHits = jcSearch.getAvailableNewHits(desiredArraySize);
		} else {
			int[] allHits = jcSearch.getResults();
			if (!nonProgrModeResultServed) {
				nonProgrModeResultServed = true;
				moreHits = allHits;
			} else {
				moreHits = new int[0];
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("returning " + moreHits.length + " hit(s)");
		}
		return moreHits;
	}

	protected String toFormat(Molecule mol){
		// The molecule is written back in the format it was read from, for log and error messages.
		return mol.toFormat(mol.getInputFormat());
	}

}
