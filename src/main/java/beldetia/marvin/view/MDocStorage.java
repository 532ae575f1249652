package beldetia.marvin.view;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.fieldaccess.MoleculeFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.MProp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The records (documents) of a molecule table. Documents are stored by the
 * program or read on demand from a document source (skipping the first
 * {@code offset} records of the source, reading at most {@code max} ones).
 * At most {@code cacheCapacity} documents (0: any number) are kept in
 * memory; a dropped document is read again from a rewindable source. The
 * display state of the molecule cells (painter, center, selection, sets) is
 * kept for every record.
 */
public class MDocStorage {

    /**
     * Thrown when a record cannot be had: it was dropped from the cache and
     * the source cannot be read again, or reading it failed.
     */
    public static class RecordUnavailableException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public RecordUnavailableException(String msg) {
            super(msg);
        }
    }

    /**
     * Thrown when reading records was canceled by the user (through the
     * progress monitor).
     */
    public static class CancellationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public CancellationException() {
            super("canceled");
        }
    }

    /**
     * Listener of the storage.
     */
    public interface Listener {
        /** A document was read or stored at index k. */
        void docProduced(MDocStorage ds, MDocument doc, int k);
        /** The number of records changed. */
        void storageSizeChanged(MDocStorage ds, int oldsz, int sz);
        /** The number of records became final (the source was read to its end). */
        void storageSizeFinalized(MDocStorage ds);
    }

    private final List<Listener> listeners = new ArrayList<Listener>();
    private StoredRecordArray records;
    private int size;
    private boolean sizeFinal = true;
    private MDocSource docSource;
    private int offset;
    private int max;
    /** Number of records read from the source (relative to the offset). */
    private int sourcePosition;
    private int cacheCapacity;
    /** Indices of the records whose documents are in memory, least recently used first. */
    private final LinkedHashSet<Integer> cached = new LinkedHashSet<Integer>();
    private MFieldAccessor fieldAccessor = new MoleculeFieldAccessor();
    private final PackedIntArray idForeground = new PackedIntArray();
    private final PackedIntArray idBackground = new PackedIntArray();

    public MDocStorage() {
        this(0);
    }

    /**
     * Creates a storage of empty records.
     * @param n the number of records
     */
    public MDocStorage(int n) {
        records = new StoredRecordArray(n);
        size = n;
    }

    public synchronized void addListener(Listener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void removeListener(Listener l) {
        listeners.remove(l);
    }

    private Listener[] getListeners() {
        synchronized (this) {
            return listeners.toArray(new Listener[listeners.size()]);
        }
    }

    public synchronized int getSize() {
        return size;
    }

    /**
     * Sets the number of records; records past the new size are dropped.
     * @param n the size
     */
    public void setSize(int n) {
        int old;
        synchronized (this) {
            old = size;
            if (old == n) {
                return;
            }
            records.setSize(n);
            size = n;
            for (Iterator<Integer> it = cached.iterator(); it.hasNext();) {
                if (it.next().intValue() >= n) {
                    it.remove();
                }
            }
        }
        Listener[] ls = getListeners();
        for (int i = 0; i < ls.length; i++) {
            ls[i].storageSizeChanged(this, old, n);
        }
    }

    /**
     * Tells whether the number of records is final (no more records come
     * from the source).
     * @return {@code true} if final
     */
    public synchronized boolean isSizeFinal() {
        return sizeFinal;
    }

    private void finalizeSize() {
        synchronized (this) {
            if (sizeFinal) {
                return;
            }
            sizeFinal = true;
        }
        Listener[] ls = getListeners();
        for (int i = 0; i < ls.length; i++) {
            ls[i].storageSizeFinalized(this);
        }
    }

    /**
     * Sets the source of the records: they are read on demand.
     * @param src the source, or {@code null} for none
     * @param off the number of records of the source to skip
     * @param maxrec the maximum number of records, 0 or less for any number
     */
    public void setDocSource(MDocSource src, int off, int maxrec) {
        synchronized (this) {
            docSource = src;
            offset = Math.max(0, off);
            max = maxrec;
            sourcePosition = 0;
            offsetSkipped = false;
            cached.clear();
            records = new StoredRecordArray(0);
            sizeFinal = src == null;
        }
        int old = size;
        size = 0;
        Listener[] ls = getListeners();
        for (int i = 0; i < ls.length; i++) {
            ls[i].storageSizeChanged(this, old, 0);
        }
    }

    public synchronized MDocSource getDocSource() {
        return docSource;
    }

    /**
     * The number of records read from the source so far.
     * @return the position
     */
    public synchronized int getDocSourcePosition() {
        return sourcePosition;
    }

    /**
     * The number of records skipped at the start of the source.
     * @return the offset
     */
    public synchronized int getOffset() {
        return offset;
    }

    public synchronized boolean isRewindable() {
        return docSource != null && docSource.isRewindable();
    }

    public synchronized void setCacheCapacity(int n) {
        cacheCapacity = n;
        trimCache();
    }

    public synchronized int getCacheCapacity() {
        return cacheCapacity;
    }

    public synchronized void setFieldAccessor(MFieldAccessor fa) {
        fieldAccessor = fa;
    }

    public synchronized MFieldAccessor getFieldAccessor() {
        return fieldAccessor;
    }

    private StoredRecord getRecord(int irec, boolean create) {
        StoredRecord r = irec < records.size() ? records.get(irec) : null;
        if (r == null && create) {
            r = new StoredRecord();
            records.set(irec, r);
        }
        return r;
    }

    /** Whether the first {@code offset} records of the source were skipped. */
    private boolean offsetSkipped;

    private void skipOffset() throws IOException {
        offsetSkipped = true;
        if (offset <= 0) {
            return;
        }
        if (docSource.isRewindable()) {
            docSource.seekRecord(offset, null);
        } else {
            for (int i = 0; i < offset && docSource.skipRecord(); i++) {
            }
        }
    }

    private void touch(int irec) {
        Integer k = Integer.valueOf(irec);
        cached.remove(k);
        cached.add(k);
        trimCache();
    }

    /** Drops the least recently used documents over the capacity, if they can be read again. */
    private void trimCache() {
        if (cacheCapacity <= 0 || docSource == null || !docSource.isRewindable()) {
            return;
        }
        Iterator<Integer> it = cached.iterator();
        while (cached.size() > cacheCapacity && it.hasNext()) {
            int k = it.next().intValue();
            it.remove();
            StoredRecord r = getRecord(k, false);
            if (r != null) {
                r.dropDocs();
            }
        }
    }

    private void store(MDocument doc, int irec, String key) {
        synchronized (this) {
            if (irec >= size) {
                records.setSize(irec + 1);
            }
            StoredRecord r = getRecord(irec, true);
            r.setDoc(key, doc);
            if (key == null) {
                r.produced = true;
                touch(irec);
            }
        }
        if (irec >= getSize()) {
            setSize(irec + 1);
        }
        if (key == null) {
            Listener[] ls = getListeners();
            for (int i = 0; i < ls.length; i++) {
                ls[i].docProduced(this, doc, irec);
            }
        }
    }

    /**
     * Stores the main document of a record.
     * @param doc the document
     * @param irec the record index
     */
    public void storeMainDoc(MDocument doc, int irec) {
        store(doc, irec, null);
    }

    /**
     * Stores a document of a record.
     * @param doc the document
     * @param irec the record index
     * @param key the field key, {@code null} for the main document
     */
    public void storeDoc(MDocument doc, int irec, String key) {
        store(doc, irec, key);
    }

    /**
     * Marks every record without a document as an empty record, which is not
     * read from the source, and makes the size final.
     */
    public void fillWithNulls() {
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                getRecord(i, true).produced = true;
            }
        }
        finalizeSize();
    }

    /**
     * The document of a record if it is in memory.
     * @param irec the record index
     * @param key the field key, {@code null} for the main document
     * @return the document or {@code null}
     */
    public synchronized MDocument getCachedDoc(int irec, String key) {
        StoredRecord r = irec >= 0 && irec < size ? getRecord(irec, false) : null;
        return r != null ? r.getDoc(key) : null;
    }

    /**
     * The indices of the records whose main documents are in memory, ascending.
     * @return the indices
     */
    public synchronized int[] getCachedDocIndices() {
        List<Integer> v = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            StoredRecord r = getRecord(i, false);
            if (r != null && r.getDoc(null) != null) {
                v.add(Integer.valueOf(i));
            }
        }
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = v.get(i).intValue();
        }
        return a;
    }

    /**
     * The largest dimension of the molecules in memory.
     * @return 0, 2 or 3
     */
    public synchronized int getMaxDimCached() {
        int dim = 0;
        int[] idx = getCachedDocIndices();
        for (int i = 0; i < idx.length; i++) {
            MoleculeGraph m = getRecord(idx[i], false).getDoc(null).getMainMoleculeGraph();
            if (m != null) {
                dim = Math.max(dim, m.getDim());
            }
        }
        return dim;
    }

    /**
     * The GUI settings stored with the first record in memory.
     * @return the settings or {@code null}
     */
    public MPropertyContainer getGlobalGUIProperties() {
        MDocument doc = null;
        try {
            doc = size > 0 ? getMainDoc(0) : null;
        } catch (RecordUnavailableException | IOException ex) {
            return null;
        }
        return doc != null ? doc.getGUIPropertyContainer() : null;
    }

    public MDocument getMainDoc(int irec) throws IOException {
        return getMainDoc(irec, null);
    }

    /**
     * The main document of a record, read from the source if needed.
     * @param irec the record index
     * @param pmon progress monitor of reading, or {@code null}
     * @return the document, or {@code null} past the last record
     * @throws RecordUnavailableException if the record was dropped and the
     *         source cannot be read again
     * @throws IOException if reading the source fails
     */
    public MDocument getMainDoc(int irec, MProgressMonitor pmon) throws IOException {
        return getDoc(irec, null, pmon);
    }

    public MDocument getDoc(int irec, String key) throws IOException {
        return getDoc(irec, key, null);
    }

    /**
     * A document of a record: the main document, or the document of a
     * molecule field of the main molecule.
     * @param irec the record index
     * @param key the field key, {@code null} for the main document
     * @param pmon progress monitor of reading, or {@code null}
     * @return the document, or {@code null}
     * @throws RecordUnavailableException if the record was dropped and the
     *         source cannot be read again
     * @throws IOException if reading the source fails
     */
    public MDocument getDoc(int irec, String key, MProgressMonitor pmon) throws IOException {
        MDocument main = readMainDoc(irec, pmon);
        if (key == null || main == null) {
            return main;
        }
        synchronized (this) {
            MDocument d = getRecord(irec, true).getDoc(key);
            if (d != null) {
                return d;
            }
            Molecule mol = (Molecule)main.getMainMoleculeGraph();
            MProp[] v = new MProp[1];
            if (fieldAccessor != null) {
                fieldAccessor.getFields(irec, mol, new String[] {key}, v);
            } else if (mol != null) {
                v[0] = mol.properties().get(key);
            }
            if (v[0] instanceof MMoleculeProp) {
                Molecule m = ((MMoleculeProp)v[0]).getMolecule();
                d = m.getDocument() != null ? m.getDocument() : new MDocument(m);
                getRecord(irec, true).setDoc(key, d);
            }
            return d;
        }
    }

    private MDocument readMainDoc(int irec, MProgressMonitor pmon) throws IOException {
        boolean ended = false;
        synchronized (this) {
            StoredRecord r = irec < size ? getRecord(irec, false) : null;
            if (r != null && r.produced) {
                touch(irec);
                return r.getDoc(null);
            }
            if (docSource == null) {
                return null;
            }
            if (sourcePosition == 0 && !offsetSkipped) {
                skipOffset();
            }
            if (irec < sourcePosition) {
                if (!docSource.isRewindable()) {
                    throw new RecordUnavailableException("record " + (irec + 1)
                            + " is no longer available");
                }
                docSource.seekRecord(offset + irec, pmon);
                sourcePosition = irec;
            }
            while (sourcePosition <= irec) {
                if (pmon != null && pmon.isCanceled()) {
                    throw new CancellationException();
                }
                if (max > 0 && sourcePosition >= max) {
                    ended = true;
                    break;
                }
                MDocument doc = docSource.nextDoc();
                if (doc == null) {
                    ended = true;
                    break;
                }
                int k = sourcePosition++;
                StoredRecord rk = getRecord(k, false);
                if (rk == null || !rk.produced || k == irec) {
                    if (k >= size) {
                        records.setSize(k + 1);
                    }
                    getRecord(k, true).setDoc(null, doc);
                    getRecord(k, true).produced = true;
                    touch(k);
                }
            }
        }
        int n = sourcePosition;
        if (n > getSize()) {
            setSize(n);
        }
        if (ended) {
            finalizeSize();
        }
        MDocument doc = getCachedDoc(irec, null);
        if (doc != null) {
            Listener[] ls = getListeners();
            for (int i = 0; i < ls.length; i++) {
                ls[i].docProduced(this, doc, irec);
            }
        }
        return doc;
    }

    /**
     * The label of a record (e.g. its number in the source).
     * @param irec the record index
     * @param doc its document, or {@code null}
     * @return the label
     */
    public String getDocLabel(int irec, MDocument doc) {
        MDocSource src = getDocSource();
        return src != null ? src.getDocLabel(getOffset() + irec, doc)
                           : String.valueOf(irec + 1);
    }

    /*-------------------- display state of the cells --------------------*/

    private synchronized StoredRecord.Cell cell(int irec, String key) {
        if (irec >= records.size()) {
            records.setSize(Math.max(irec + 1, size));
        }
        return getRecord(irec, true).getCell(key, true);
    }

    public synchronized MolPainter getMolPainter(int irec, String key) {
        return cell(irec, key).painter;
    }

    public synchronized void setMolPainter(int irec, String key, MolPainter p) {
        cell(irec, key).painter = p;
    }

    public synchronized DPoint3 getMolCenter(int irec, String key) {
        return cell(irec, key).center;
    }

    public synchronized void setMolCenter(int irec, String key, DPoint3 p) {
        cell(irec, key).center = p;
    }

    public synchronized int[] getSelectedAtoms(int irec, String key) {
        return cell(irec, key).selectedAtoms;
    }

    public synchronized void setSelectedAtoms(int irec, String key, int[] atoms) {
        cell(irec, key).selectedAtoms = atoms;
    }

    /**
     * Sets the selected atoms from a list of 1-based atom numbers.
     * @param s numbers separated by commas or spaces
     */
    public void setSelectedAtoms(int irec, String key, String s) {
        setSelectedAtoms(irec, key, parseIndices(s));
    }

    /** Parses 1-based atom numbers into 0-based indices. */
    private static int[] parseIndices(String s) {
        StringTokenizer st = new StringTokenizer(s, ", ");
        int[] a = new int[st.countTokens()];
        for (int i = 0; i < a.length; i++) {
            a[i] = Integer.parseInt(st.nextToken()) - 1;
        }
        return a;
    }

    public synchronized void setAtomSetSeq(int irec, String key, int atom, int seq) {
        cell(irec, key).atomSets.put(Integer.valueOf(atom), Integer.valueOf(seq));
    }

    /**
     * Puts atoms into a set.
     * @param s 1-based atom numbers separated by commas or spaces
     */
    public void setAtomSetSeq(int irec, String key, String s, int seq) {
        int[] a = parseIndices(s);
        for (int i = 0; i < a.length; i++) {
            setAtomSetSeq(irec, key, a[i], seq);
        }
    }

    public synchronized void setBondSetSeq(int irec, String key, int j1, int j2, int seq) {
        cell(irec, key).bondSets.put(Math.min(j1, j2) + "," + Math.max(j1, j2),
                                     Integer.valueOf(seq));
    }

    /**
     * Puts bonds into a set.
     * @param s bonds as 1-based atom number pairs "a1-a2", separated by
     *        commas or spaces
     */
    public void setBondSetSeq(int irec, String key, String s, int seq) {
        StringTokenizer st = new StringTokenizer(s, ", ");
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            int i = t.indexOf('-');
            if (i > 0) {
                setBondSetSeq(irec, key, Integer.parseInt(t.substring(0, i)) - 1,
                              Integer.parseInt(t.substring(i + 1)) - 1, seq);
            }
        }
    }

    public synchronized void setBondSetSeqAll(int irec, String key, int seq) {
        StoredRecord.Cell c = cell(irec, key);
        c.bondSets.clear();
        c.bondSetAll = seq;
    }

    /**
     * Applies the stored atom and bond sets of a cell to its molecules.
     * @param mols the molecules
     */
    public synchronized void doSetSetSeqs(Molecule[] mols, int irec, String key) {
        StoredRecord.Cell c = cell(irec, key);
        for (int k = 0; k < mols.length; k++) {
            Molecule m = mols[k];
            if (m == null) {
                continue;
            }
            for (java.util.Map.Entry<Integer, Integer> e : c.atomSets.entrySet()) {
                int i = e.getKey().intValue();
                if (i >= 0 && i < m.getAtomCount()) {
                    m.getAtom(i).setSetSeq(e.getValue().intValue());
                }
            }
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                int j1 = m.indexOf(b.getAtom1());
                int j2 = m.indexOf(b.getAtom2());
                Integer seq = c.bondSets.get(Math.min(j1, j2) + "," + Math.max(j1, j2));
                if (seq != null) {
                    b.setSetSeq(seq.intValue());
                } else if (c.bondSetAll >= 0) {
                    b.setSetSeq(c.bondSetAll);
                }
            }
        }
    }

    /** The label of a cell of a record. */
    public synchronized String getL(int irec, int j) {
        return cell(irec, null).labels.get(Integer.valueOf(j));
    }

    public synchronized void setL(int irec, int j, String s) {
        cell(irec, null).labels.put(Integer.valueOf(j), s);
    }

    /** A text of a record. */
    public synchronized String getT(int irec, int j) {
        return cell(irec, null).texts.get(Integer.valueOf(j));
    }

    public synchronized void setT(int irec, int j, String s) {
        cell(irec, null).texts.put(Integer.valueOf(j), s);
    }

    /** Whether a text of a record can be edited. */
    public synchronized boolean isEnabledT(int irec, int j) {
        Boolean b = cell(irec, null).textEnabled.get(Integer.valueOf(j));
        return b == null || b.booleanValue();
    }

    public synchronized void setEnabledT(int irec, int j, boolean v) {
        cell(irec, null).textEnabled.put(Integer.valueOf(j), Boolean.valueOf(v));
    }

    public synchronized int getIDForegroundRGBA(int k) {
        return idForeground.get(k);
    }

    public synchronized void setIDForegroundRGBA(int k, int rgba) {
        idForeground.set(k, rgba);
    }

    public synchronized int getIDBackgroundRGBA(int k) {
        return idBackground.get(k);
    }

    public synchronized void setIDBackgroundRGBA(int k, int rgba) {
        idBackground.set(k, rgba);
    }

    /*-------------------- structure operations --------------------*/

    /** An operation on one molecule; returns whether it changed. */
    private interface Op {
        boolean apply(Molecule m);
    }

    private boolean apply(int irec, String key, Op op, String[] msg) {
        MDocument doc;
        try {
            doc = getDoc(irec, key);
        } catch (IOException | RecordUnavailableException ex) {
            if (msg != null) {
                msg[0] = ex.getMessage();
            }
            return false;
        }
        Molecule m = doc != null ? (Molecule)doc.getMainMoleculeGraph() : null;
        if (m == null) {
            return false;
        }
        try {
            synchronized (m.getLock()) {
                return op.apply(m);
            }
        } catch (RuntimeException ex) {
            if (msg != null) {
                msg[0] = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return false;
        }
    }

    private boolean applyAll(Op op, String[] msg) {
        boolean r = false;
        int n = getSize();
        for (int i = 0; i < n; i++) {
            r |= apply(i, null, op, msg);
        }
        return r;
    }

    private static Op aromatizeOp(final boolean arom, final int method) {
        return new Op() {
            public boolean apply(Molecule m) {
                if (arom) {
                    m.aromatize(method);
                    return true;
                }
                return m.dearomatize();
            }
        };
    }

    public boolean aromatize(int irec, String key, boolean arom, int method, String[] msg) {
        return apply(irec, key, aromatizeOp(arom, method), msg);
    }

    public boolean aromatizeAll(boolean arom, int method, String[] msg) {
        return applyAll(aromatizeOp(arom, method), msg);
    }

    public boolean clean(int irec, String key, final int dim, final String opts,
                         final MProgressMonitor pm, String[] msg) {
        return apply(irec, key, new Op() {
            public boolean apply(Molecule m) {
                return m.clean(dim, opts, pm);
            }
        }, msg);
    }

    public boolean cleanAll(final int dim, final String opts, final MProgressMonitor pm,
                            String[] msg) {
        return applyAll(new Op() {
            public boolean apply(Molecule m) {
                return m.clean(dim, opts, pm);
            }
        }, msg);
    }

    private static Op hydrogenizeOp(final boolean add) {
        return new Op() {
            public boolean apply(Molecule m) {
                return m.hydrogenize(add);
            }
        };
    }

    public boolean hydrogenize(int irec, String key, boolean add, String[] msg) {
        return apply(irec, key, hydrogenizeOp(add), msg);
    }

    public boolean hydrogenizeAll(boolean add, String[] msg) {
        return applyAll(hydrogenizeOp(add), msg);
    }

    private static Op sgroupOp(final boolean contract) {
        return new Op() {
            public boolean apply(Molecule m) {
                return contract ? m.contractSgroups() : m.expandSgroups();
            }
        };
    }

    public boolean contractOrExpandSgroups(int irec, String key, boolean contract) {
        return apply(irec, key, sgroupOp(contract), null);
    }

    public boolean contractOrExpandSgroupsAll(boolean contract) {
        return applyAll(sgroupOp(contract), null);
    }
}
