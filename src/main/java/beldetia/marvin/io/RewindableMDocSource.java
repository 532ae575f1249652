package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a document source that cannot go back rewindable: the documents read are kept (the
 * last <code>cacheSize</code> of them), and seeking back to a kept document reads it from the
 * cache.
 */
public class RewindableMDocSource extends MDocSource {
    private MDocSource source;
    private int cacheSize;
    /** Documents read from the source; entry i is record (first + i). */
    private List<MDocument> cache = new ArrayList<MDocument>();
    private int first = 0;
    /** The record read by the next nextDoc() call. */
    private int next = 0;

    public RewindableMDocSource(MDocSource src, int cacheSize) {
        source = src;
        this.cacheSize = Math.max(cacheSize, 1);
    }

    private int read() {
        return first + cache.size();
    }

    public MDocument nextDoc() throws IOException {
        if (next < read()) {
            if (next < first) {
                throw new IOException("record " + (next + 1) + " is no longer in the cache");
            }
            return cache.get(next++ - first);
        }
        MDocument d = source.nextDoc();
        if (d != null) {
            cache.add(d);
            if (cache.size() > cacheSize) {
                cache.remove(0);
                first++;
            }
            next++;
        }
        return d;
    }

    public boolean skipRecord() throws IOException {
        return nextDoc() != null;
    }

    public boolean isRewindable() {
        return true;
    }

    public void seekRecord(int pos, MProgressMonitor mon) throws EOFException, IOException {
        if (pos <= read()) {
            seekVisitedRecord(pos);
            return;
        }
        next = read();
        while (next < pos) {
            if (nextDoc() == null) {
                throw new EOFException("record " + pos + " is beyond the last record");
            }
        }
    }

    protected void seekVisitedRecord(int pos) throws IOException {
        if (pos < first) {
            throw new IOException("record " + (pos + 1) + " is no longer in the cache");
        }
        next = pos;
    }

    public void close() throws IOException {
        source.close();
    }

    public String getDocLabel(int i, MDocument doc) {
        return source.getDocLabel(i, doc);
    }

    public boolean isEndReached() {
        return source.isEndReached();
    }

    public int getRecordCount() {
        return next;
    }

    public int getRecordCountMax() {
        return read();
    }

    public int estimateNumRecords() {
        return Math.max(source.estimateNumRecords(), read());
    }
}
