package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;

/**
 * Document source over an array of documents (or molecules) held in memory.
 */
public class ArrayMDocSource extends MDocSource {
    private MDocument[] docs;
    private Molecule[] mols;
    private int next = 0;

    public ArrayMDocSource(MDocument[] docs) {
        this.docs = docs;
    }

    public ArrayMDocSource(Molecule[] mols) {
        this.mols = mols;
    }

    private int size() {
        return docs != null ? docs.length : mols.length;
    }

    public MDocument nextDoc() throws IOException {
        if (next >= size()) {
            return null;
        }
        MDocument d;
        if (docs != null) {
            d = docs[next];
        } else {
            Molecule m = mols[next];
            d = m.getDocument();
            if (d == null) {
                d = new MDocument(m);
            }
        }
        next++;
        return d;
    }

    public boolean skipRecord() {
        if (next >= size()) {
            return false;
        }
        next++;
        return true;
    }

    public boolean isRewindable() {
        return true;
    }

    public void seekRecord(int pos, MProgressMonitor mon) throws EOFException, IOException {
        if (pos > size()) {
            next = size();
            throw new EOFException("record " + pos + " is beyond the last record");
        }
        next = pos;
    }

    protected void seekVisitedRecord(int pos) {
        next = pos;
    }

    /** All records are in memory, so the end counts as reached from the start. */
    public boolean isEndReached() {
        return true;
    }

    public int getRecordCount() {
        return next;
    }

    /** An array knows all of its records before any has been read. */
    public int getRecordCountMax() {
        return size();
    }

    public int estimateNumRecords() {
        return size();
    }
}
