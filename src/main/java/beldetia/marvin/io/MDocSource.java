package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.NoSuchElementException;

/****************************************************************************
 * Purpose        : source of MDocument records
 ******************************************************************************/
public abstract class MDocSource {
   /**Reads next MDocument.
    *@return the next MDocument or null if there is no more MDocument*/
   public abstract MDocument nextDoc() throws IOException;
   /**Closes the source.*/
   public void close() throws IOException { }
   protected void finalize() throws MolExportException, IOException { close(); }

   /**Get document label.
    * @param i number of document to return descriptive label for (0 based)
    * @param doc the document as returned by nextDoc()*/
   public String getDocLabel(int i,MDocument doc){ return String.valueOf(i + 1); }


	/**
	 * Skips the next record without reading it.
	 * @return
	 * <UL>
	 *  <LI><code>true</code> If a record has been skipped
	 *  <LI><code>false</code> If there are no more records
	 * </UL>
	 */
	public abstract boolean skipRecord()  throws IOException;
	public abstract boolean isRewindable();
	/**
	 * Seeks the record at the given position, to be read by the next call to <code>nextDoc()</code>.
	 * @param pos desired position - zero-based, possibly greater than number of records
	 * @param mon progress monitor, may be null
	 */
	abstract public void seekRecord(int pos, MProgressMonitor mon) throws EOFException,IOException;

        /** Seeks the record at the given fraction of the range starting at <code>first</code>,
         * rounded down to a multiple of <code>cols</code> counted from <code>first</code>.
         * <code>last</code> is the number of records in the range, or 0 for all records. */
  public final void seekRecordAtFraction(double frac, int first, int last,
                                         int cols, MProgressMonitor fpmon)
      throws IOException  {
    int count = 0;
    int diff = 0;
    int desired_count;
    if (isEndReached()) {
      count = (last == 0 ? getRecordCountMax() :
               Math.min(getRecordCountMax(), first + last));
      diff = (int) (frac * (count - first + cols - 1) / cols);
      desired_count = first + diff * cols;
      if (desired_count > count) {
        desired_count = count; // don't reach end
      }
      seekRecord(desired_count, fpmon);
      return;
    }
    if (frac == 1 && last == 0) { // reach end sure
      getRecordCount();
      seekForward(Integer.MAX_VALUE, fpmon, 0, null);
      return;
    }

    // estimate the number of records in the range
    count = (last == 0 ? estimateNumRecords() - first :
             Math.min(estimateNumRecords() - first, last));
    diff = (int) (frac * count / cols);
    int desired = first + diff * cols;

    if (desired < getRecordCountMax()) { // just seek : of course no re-estimation
      seekRecord(desired, null);
      return;
    }
    else { // count manually, may re-estimate
      seekRecord(getRecordCountMax(), null);
      int done = getRecordCount() - first;
      if (fpmon != null) {
        int start0_1000 = 1000 * done / count;
        int end0_1000 = (int) (1000 * frac);
        String starts = (frac == 0 ? "0" :
                         (start0_1000 / 10) + "." + (start0_1000 % 10));
        String ends =
            (frac == 1 ? "100" : (end0_1000 / 10) + "." + (end0_1000 % 10));
        fpmon.initProgressMonitor("Reading records " + starts + "%-" + ends + "%",
                              first + done, desired);
      }
      boolean read_more = true;
    readall:
      while (read_more) {
        // skip records up to the next multiple of cols
        int count_property = cols - (getRecordCount() - first) % cols;
        for (int i = 0; i < count_property && read_more; i++) {
          read_more = skipRecord();
        }
        if (last == 0) {
          count = estimateNumRecords() - first;
        }
        else {
          count = Math.min(estimateNumRecords() - first, last);
        }
        diff = (int) (frac * count / cols);
        desired = first + diff * cols;
        if (fpmon != null) {
          fpmon.setMaximum(desired);
          fpmon.setProgressValue(getRecordCount());
          if (fpmon.isCanceled())
            return;
        }
        if (desired == getRecordCount()) {
          break readall;
        }
        else if (desired < getRecordCount()) { // went past the desired record
          if (isRewindable()) {
            seekRecord(desired, null);
          }
          break readall;
        }
      }
    }
    if (fpmon != null)
      fpmon.setMaximum(getRecordCount());
  }

	/**
	 * Jumps forward to the given record without reading the records in between.
	 * @param pos zero-based record number where to move
         * @param pmon if null no progress bar is shown
	 * @return actual resulting record number, smaller than <code>pos</code>
	 * if the end was reached or the operation was canceled
	 */
	public final int seekForward(int pos, MProgressMonitor pmon, int dt,
                               Runnable sizeinfo) throws IOException {
		if (isRewindable()){
                  if (pos <= getRecordCountMax()){
                    seekVisitedRecord(pos);
                    return pos;
                  }else{
                  seekVisitedRecord(getRecordCountMax());
                  return skipRecords(getRecordCountMax(), pos, pmon, dt, sizeinfo);
                  }
                }
                else {
                  return skipRecords(getRecordCount(), pos, pmon, dt, sizeinfo);
                }
	}

	/**Seeks a record that has already been visited.*/
	protected abstract void seekVisitedRecord(int pos) throws IOException;

        /**
         * Skips records from <code>start</code> to <code>end</code> without reading them.
         * @param start first record number to be skipped
         * @param end zero based record number where to move
         * @param pmon if null no progress bar is shown
         * @param dt minimum time in milliseconds between two size updates
         * @param sizeinfo called when the maximal record count changes, may be null
         * @return actual resulting record number, smaller than <code>end</code>
         * if the end was reached or the operation was canceled
         * @throws IOException
         */
        protected final int skipRecords(int start, int end, final MProgressMonitor pmon, int dt, final Runnable sizeinfo) throws IOException{
          if (pmon != null) {
            if (pmon.isCanceled())
              return start;
            if (EventQueue.isDispatchThread()) {
              if (end == Integer.MAX_VALUE) {
                int max = estimateNumRecords();
                pmon.initProgressMonitor("Reading records " + (start + 1) + "-...", start, max);
              }
              else {
                pmon.initProgressMonitor("Reading records " + (start + 1) + "-" + (end + 1), start, end);
              }
            }
            else {
              final int fstart = start;
              final int fend = end;
              try {
                EventQueue.invokeAndWait(new Runnable() {
                  public void run() {
                    if (pmon.isCanceled())
                      return;
                    if (fend == Integer.MAX_VALUE) {
                      int max = estimateNumRecords();
                      pmon.initProgressMonitor("Reading records " + (fstart + 1) + "-...", fstart, max);
                    }
                    else {
                      pmon.initProgressMonitor("Reading records " + (fstart + 1) + "-" + (fend + 1), fstart, fend);
                    }
                  }
                });
              }
              catch (InterruptedException ex) {
                ex.printStackTrace();
                System.exit(1);
              }
              catch (InvocationTargetException ex) {
                ex.printStackTrace();
                System.exit(1);
              }
            }
          }
          int ticks = 0;
          int ticksPerUpdate = 1;
          long lastTime = System.currentTimeMillis();
          if (pmon != null && pmon.isCanceled())
            return start;

          int prevmax = getRecordCountMax();
          long prevSizeUpdateTime = System.currentTimeMillis();
          boolean sizeUpdateNeeded = false;

          for (int i = start; i < end; i++) {
            if (!skipRecord()){
              if (sizeUpdateNeeded)
                sizeinfo.run();
              if (pmon != null)
                pmon.setMaximum(i);
              return i;
            }
            if (sizeinfo != null && getRecordCountMax() != prevmax){
              long now = System.currentTimeMillis();
              if (now - prevSizeUpdateTime >= dt){
                sizeinfo.run();
                prevmax = getRecordCountMax();
                prevSizeUpdateTime = now;
                sizeUpdateNeeded = false;
              }
              else {
                sizeUpdateNeeded = true;
              }
            }
            if (pmon != null) {
              if (++ticks >= ticksPerUpdate) {
                int max = estimateNumRecords();
                if (EventQueue.isDispatchThread()){
                  pmon.setMaximum(max);
                  pmon.setProgressValue(i);
                }
                else {
                  final int j = i;
                  final int fmax = max;
                  try {
                    EventQueue.invokeAndWait(new Runnable() {
                      public void run() {
                        pmon.setMaximum(fmax);
                        pmon.setProgressValue(j);
                      }
                    });
                  }
                  catch (InterruptedException ex) {
                    ex.printStackTrace();
                    System.exit(1);
                  }
                  catch (InvocationTargetException ex) {
                    ex.printStackTrace();
                    System.exit(1);
                  }
                }
                // adapt the update frequency to the elapsed time
                long now = System.currentTimeMillis();
                ticks = 0;
                if (now - lastTime < 50) {
                  ticksPerUpdate *= 2;
                }
                else if (now - lastTime > 100) {
                  ticksPerUpdate = (ticksPerUpdate > 1 ? ticksPerUpdate / 2 : 1);
                }
                lastTime = now;
              }
              if (pmon.isCanceled()){
                if (sizeUpdateNeeded)
                  sizeinfo.run();
                return i;
              }
            }
          }
          if (sizeUpdateNeeded)
            sizeinfo.run();
          if (pmon != null) {
            if (EventQueue.isDispatchThread()){
              pmon.setProgressValue(pmon.getMaximum());
            }
            else {
              try {
                EventQueue.invokeAndWait(new Runnable() {
                  public void run() {
                    pmon.setProgressValue(pmon.getMaximum());
                  }
                });
              }
              catch (InterruptedException ex) {
                ex.printStackTrace();
                System.exit(1);
              }
              catch (InvocationTargetException ex) {
                ex.printStackTrace();
                System.exit(1);
              }
            }
          }
          return end;
	}

  /**Checks whether the end of the source has been reached.*/
  public abstract boolean isEndReached();

        /**Returns the number of records passed so far.
         */
	public abstract int getRecordCount();//record count
	/**Returns the highest record count reached so far.*/
	public abstract int getRecordCountMax();

        /**Roughly estimates the number of records for this source.*/
	public abstract int estimateNumRecords();

	/**Returns a molecule iterator for this document source.*/
	public final MoleculeIterator getMoleculeIterator() {
		return new MyMoleculeIterator();
	}

	class MyMoleculeIterator implements MoleculeIterator {
		Molecule nextMolecule=null;
		Throwable throwable = null;
		double progress;

		public MyMoleculeIterator() {
			readNext();
		}

		public Molecule next() {
			Molecule molecule = nextMolecule;
			if(molecule == null) throw new NoSuchElementException("MoleculeIterator has no more elements");
			readNext();
			return molecule;
		}

		private void readNext() {
                  MDocument doc = null;
                  try {
                    doc = nextDoc();
                  }
                  catch (Throwable error) {
                    throwable = error;
                  }
                  if (doc != null) {
                    nextMolecule = (Molecule) doc.getMainMoleculeGraph();
                    int pos = MDocSource.this.getRecordCount();
                    int all = estimateNumRecords();
                    progress = (all != 0 ?  (double)(pos - 1) / all : 0);
                  }
                  else {
                    nextMolecule = null;
                    progress = 1;
                  }
		}

		public boolean hasNext() {
			return nextMolecule != null;
		}

		public Throwable getThrowable() {
			return throwable;
		}

		public double estimateProgress() {
			return progress;
		}
	}
}
