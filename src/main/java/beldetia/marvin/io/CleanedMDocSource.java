package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;

/**
 * Document source that gives the documents of another source with their main molecule cleaned
 * (coordinates calculated) in the given dimension when it has fewer dimensions.
 */
public class CleanedMDocSource extends MDocSource {
    private MDocSource source;
    private int dim;
    private String cleanOpts;

    public CleanedMDocSource(MDocSource src, int dim, String opts) {
        source = src;
        this.dim = dim;
        cleanOpts = opts;
    }

    public MDocument nextDoc() throws IOException {
        MDocument d = source.nextDoc();
        if (d != null) {
            Molecule m = (Molecule) d.getMainMoleculeGraph();
            if (m != null && m.getDim() < dim) {
                m.clean(dim, cleanOpts);
            }
        }
        return d;
    }

    public void close() throws IOException {
        source.close();
    }

    public String getDocLabel(int i, MDocument doc) {
        return source.getDocLabel(i, doc);
    }

    public boolean skipRecord() throws IOException {
        return source.skipRecord();
    }

    public boolean isRewindable() {
        return source.isRewindable();
    }

    public void seekRecord(int pos, MProgressMonitor mon) throws EOFException, IOException {
        source.seekRecord(pos, mon);
    }

    protected void seekVisitedRecord(int pos) throws IOException {
        source.seekVisitedRecord(pos);
    }

    public boolean isEndReached() {
        return source.isEndReached();
    }

    public int getRecordCount() {
        return source.getRecordCount();
    }

    public int getRecordCountMax() {
        return source.getRecordCountMax();
    }

    public int estimateNumRecords() {
        return source.estimateNumRecords();
    }
}
