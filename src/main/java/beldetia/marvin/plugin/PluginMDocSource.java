/*
 * Presents an iterator of MDocument objects as a forward-only document source, optionally capped
 * at maxCount documents. A maxCount of -1 means no cap. Seeking does nothing, and the counts
 * reported are the number of documents handed out so far and the cap.
 */
package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

public class PluginMDocSource extends MDocSource {

	private Iterator iterator = null;
	/**
	 * -1 means unlimited.
	 */
	private int maxCount = 0;
	private int currentCount = 0;

	public PluginMDocSource(Iterator iterator, int maxCount) {
		this.iterator = iterator;
		this.maxCount = maxCount;
	}

	/**
	 * An unlimited cap simply takes the limit; otherwise the smaller one wins, so a cap of 100
	 * limited to 20 becomes 20.
	 */
	public void limitRecordCount(int limit) {
		maxCount = (maxCount == -1) ? limit : Math.min(maxCount, limit);
	}

	@Override
	public MDocument nextDoc() throws IOException {
		// The count rises before next() is called, so a document that fails still counts.
		if (iterator.hasNext() && (maxCount == -1 || currentCount < maxCount)) {
			currentCount++;
			try {
				return (MDocument) iterator.next();
			} catch (LicenseException e) {
				throw new IOException(e.getMessage());
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean skipRecord() throws IOException {
		// Reports whether a document was skipped, so the last one within maxCount counts too.
		return nextDoc() != null;
	}

	@Override
	public boolean isRewindable() {
		return false;
	}

	@Override
	public void seekRecord(int k, MProgressMonitor pmon) throws EOFException, IOException {
	}

	@Override
	protected void seekVisitedRecord(int k) throws IOException {
	}

	@Override
	public boolean isEndReached() {
		// Mirrors the condition in nextDoc, so this is true exactly when nextDoc would return
		// null.
		return !iterator.hasNext() || (maxCount != -1 && currentCount >= maxCount);
	}

	@Override
	public int getRecordCount() {
		return currentCount;
	}

	@Override
	public int getRecordCountMax() {
		return maxCount;
	}

	@Override
	public int estimateNumRecords() {
		// Returns -1 when there is no cap.
		return maxCount;
	}
}
