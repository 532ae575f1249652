package beldetia.marvin.view.swing;

import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.MDocument;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JProgressBar;

/**
 * Reads the records a view shows from the document storage on a background
 * scheduler, so the view does not wait for a slow source. Other reading
 * tasks (user tasks) go through the same scheduler, one at a time.
 */
public class RecordFetcher {

    /**
     * Listener of the fetched records.
     */
    public interface Listener {
        /**
         * Called on the scheduler thread after a block of records was read.
         * @param ds the storage
         * @param oldvd the block shown before, or {@code null}
         * @param vd the new block
         */
        void recordsRetrieved(MDocStorage ds, VisibleDocuments oldvd, VisibleDocuments vd);
    }

    /** Priority of fetching the shown records: before everything else. */
    private static final int FETCH_PRIORITY = -1;

    private final MDocStorage storage;
    private final Runnable scrollBarUpdater;
    private final Runnable guiUpdater;
    private final SequentialScheduler scheduler;
    private int endRecordIndex;
    private final List<Listener> listeners = new ArrayList<Listener>();
    private VisibleDocuments visibleDocs;
    private JProgressBar progressBar;
    private ErrorDisplay errorDisplay;
    private boolean prereading;
    private volatile boolean prereadCanceled;
    private Runnable prereadStarted;
    private Runnable prereadFinished;

    /**
     * Creates a fetcher.
     * @param ds the storage
     * @param scrollBarUpdater run when the number of records changed, or {@code null}
     * @param guiUpdater run when a block of records was read, or {@code null}
     * @param sch the scheduler, {@code null} for a new one
     * @param endi the index after the last record to read, Integer.MAX_VALUE for all
     */
    public RecordFetcher(MDocStorage ds, Runnable scrollBarUpdater, Runnable guiUpdater,
                         SequentialScheduler sch, int endi) {
        storage = ds;
        this.scrollBarUpdater = scrollBarUpdater;
        this.guiUpdater = guiUpdater;
        scheduler = sch != null ? sch : new SequentialScheduler();
        endRecordIndex = endi;
    }

    public SequentialScheduler getScheduler() {
        return scheduler;
    }

    public int getEndRecordIndex() {
        return endRecordIndex;
    }

    /**
     * Sets the index after the last record to read.
     * @param endi the index, Integer.MAX_VALUE for all
     */
    public void setEndRecordIndex(int endi) {
        endRecordIndex = endi;
    }

    public void setProgressBar(JProgressBar pb) {
        progressBar = pb;
    }

    public void setErrorDisplay(ErrorDisplay ed) {
        errorDisplay = ed;
    }

    public synchronized void addListener(Listener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Sets the tasks run (on the event thread) when reading ahead starts and
     * when it finishes.
     * @param started run at the start, or {@code null}
     * @param finished run at the end, or {@code null}
     */
    public synchronized void setPrereadListeners(Runnable started, Runnable finished) {
        prereadStarted = started;
        prereadFinished = finished;
    }

    /**
     * Stops reading ahead.
     */
    public void cancelPreread() {
        prereadCanceled = true;
    }

    synchronized void setVisibleDocs(VisibleDocuments vd) {
        visibleDocs = vd;
    }

    /**
     * The block of records read last.
     * @return the block, or {@code null}
     */
    public synchronized VisibleDocuments getVisibleDocs() {
        return visibleDocs;
    }

    /**
     * Reads the records of a range in the background, then tells the
     * listeners, runs the updaters and shows the rows read in the view (from
     * the row of the first record).
     * @param vh the view
     * @param first the first record index
     * @param last the last record index
     */
    public void enqueueFetching(final ViewHandler vh, final int first, final int last) {
        scheduler.invokeLater(new Runnable() {
            public void run() {
                fetch(first, last);
                final int cols = vh != null ? vh.getColumnCount() : 0;
                if (cols > 0) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            vh.updateVisibleCells(first / cols);
                        }
                    });
                }
            }
        }, FETCH_PRIORITY, "fetch " + first + "-" + last);
    }

    private void fetch(int first, int last) {
        int n = Math.max(0, Math.min(last, endRecordIndex - 1) - first + 1);
        MDocument[] docs = new MDocument[n];
        int size0 = storage.getSize();
        for (int i = 0; i < n; i++) {
            try {
                docs[i] = storage.getMainDoc(first + i);
            } catch (MDocStorage.RecordUnavailableException | java.io.IOException ex) {
                error("Cannot read record " + (first + i + 1), ex);
                break;
            }
            if (docs[i] == null && storage.getDocSource() != null && first + i >= storage.getSize()) {
                break;
            }
        }
        VisibleDocuments old;
        VisibleDocuments vd = new VisibleDocuments(first, docs);
        Listener[] ls;
        synchronized (this) {
            old = visibleDocs;
            visibleDocs = vd;
            ls = listeners.toArray(new Listener[listeners.size()]);
        }
        for (int i = 0; i < ls.length; i++) {
            ls[i].recordsRetrieved(storage, old, vd);
        }
        if (guiUpdater != null) {
            EventQueue.invokeLater(guiUpdater);
        }
        if (scrollBarUpdater != null && storage.getSize() != size0) {
            scrollBarUpdater.run();
        }
    }

    /**
     * Reads the source to its end (or to the end record index) in the
     * background, so the number of records gets known; the progress bar shows
     * the number of records read.
     */
    public synchronized void startPrereadIfNeeded() {
        if (prereading || storage.isSizeFinal() || storage.getDocSource() == null) {
            return;
        }
        prereading = true;
        prereadCanceled = false;
        if (prereadStarted != null) {
            EventQueue.invokeLater(prereadStarted);
        }
        scheduler.invokeLater(new Runnable() {
            public void run() {
                preread();
            }
        }, Integer.MAX_VALUE, "preread");
    }

    private void preread() {
        try {
            int k = storage.getSize();
            while (!storage.isSizeFinal() && k < endRecordIndex && !prereadCanceled) {
                MDocument doc;
                try {
                    doc = storage.getMainDoc(k);
                } catch (MDocStorage.RecordUnavailableException | java.io.IOException ex) {
                    error("Cannot read record " + (k + 1), ex);
                    return;
                }
                if (doc == null && k >= storage.getSize()) {
                    break;
                }
                k++;
                showProgress(k);
                if (scrollBarUpdater != null && k % 100 == 0) {
                    scrollBarUpdater.run();
                }
            }
        } finally {
            Runnable finished;
            synchronized (this) {
                prereading = false;
                finished = prereadFinished;
            }
            if (finished != null) {
                EventQueue.invokeLater(finished);
            }
            showProgress(-1);
            if (scrollBarUpdater != null) {
                scrollBarUpdater.run();
            }
        }
    }

    private void showProgress(final int k) {
        final JProgressBar pb = progressBar;
        if (pb == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                pb.setIndeterminate(k >= 0);
                pb.setStringPainted(k >= 0);
                pb.setString(k >= 0 ? k + " records" : "");
            }
        });
    }

    private void error(final String msg, final Throwable ex) {
        final ErrorDisplay ed = errorDisplay;
        if (ed == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                ed.error(msg, ex);
            }
        });
    }

    /**
     * Queues a task reading the records.
     * @param task the task
     * @param index the record index it reads (its priority)
     * @param desc description of the task
     * @param vh the view
     */
    public void enqueueAccess(Runnable task, int index, String desc, ViewHandler vh) {
        scheduler.invokeLater(task, index, desc);
    }

    /**
     * Runs a task reading the records on the scheduler and waits for it.
     * @param task the task
     * @param vh the view
     * @throws InterruptedException if interrupted while waiting
     * @throws InvocationTargetException if the task threw
     */
    public void enqueueAccessAndWait(Runnable task, ViewHandler vh)
            throws InterruptedException, InvocationTargetException {
        scheduler.invokeAndWait(task);
    }
}
