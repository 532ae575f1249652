package beldetia.marvin.io;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MMoleculeStringProp;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
* An opened "stream" to a molecule file. Encapsulates an MRecordReader,
* combining it with a MolImportModule that imports the records read.
*/
public class MRecordImporter {
    private MolInputStream molInputStream;
    private MRecordReader recordReader;
    private int recordNumber;
    private String importModuleOptions;
    private MolImportModule molImportModule;
    private String lastMoleculeString;
    private boolean queryMode;
    private String licenseEnvironment;

    /** Work unit type for startConcurrentProcessor: imports molecules */
    public static final int RET_MOLECULE = 0;

    /** Work unit type for startConcurrentProcessor: imports MDocuments */
    public static final int RET_MDOCUMENT = 1;

    private ConcurrentProcessor concurrentProcessor = null;

    /* Feeds the records read by this importer to the concurrent processor. */
    class MInputProducer implements InputProducer {
        /**
         * Holds one record read ahead by hasNext() until getNext() hands it out, so repeated
         * hasNext() calls never consume extra records.
         */
        private MRecord rec = null;
        /**
         * Once false it stays false, so after the end or an empty input no further reads reach the
         * record reader.
         */
        private boolean more = true;

        public boolean hasNext() throws InterruptedException, ExecutionException {
            if (! more)
                return false;
            if (rec == null) {
                try {
                    // Reads on the caller's thread of the producer; worker threads only parse
                    // records already read.
                    rec = readRecord();
                } catch (Exception e) {
                    // Wrapped because the producer interface only lets ExecutionException and
                    // InterruptedException through.
                    throw new ExecutionException(e);
                }
            }
            more = rec != null;
            return more;
        }

        public Object getNext() throws InterruptedException, ExecutionException {
            try {
                // Calling hasNext() first makes getNext() work even without a preceding hasNext();
                // it returns null at the end.
                return hasNext() ? rec : null;
            } finally {
                // Cleared in finally so the same record is never returned twice, even if hasNext()
                // throws.
                rec = null;
            }
        }
    }

    /* Imports one record with its own import module. */
    abstract class MWorkUnit implements WorkUnit {
        protected MRecord rec = null;
        protected MolImportModule importMod = null;
        public MWorkUnit() throws IOException {
            // Each work unit gets its own import module, so parallel workers never share parser
            // state with each other or with molImportModule.
            importMod = createImportMod(recordReader.getMolInputStream().getFormat());
            importMod.setOptions(recordReader.getOptions());
        }
        public void setInput(Object obj) throws ExecutionException {
            rec = (MRecord)obj;
        }
    }

    class MDocWorkUnit extends MWorkUnit {
        public MDocWorkUnit() throws IOException {
            super();
        }
        public Object call() throws Exception {
            return readDoc(rec, importMod);
        }
    }

    class MolWorkUnit extends MWorkUnit {
        public MolWorkUnit() throws IOException {
            super();
        }
        public Object call() throws Exception {
            return readMol(rec, importMod);
        }
    }

    class MWorkUnitFactory implements WorkUnitFactory {
        private int type = RET_MDOCUMENT;
        public MWorkUnitFactory(int type) {
            this.type = type;
        }

        /**
         * Any type other than RET_MOLECULE yields MDocument work units.
         */
        public WorkUnit createWorkUnit() throws Exception {
            switch(type) {
            case RET_MOLECULE:
                return new MolWorkUnit();
            default:
                return new MDocWorkUnit();
            }
        }
    }

    /** Creates a new instance of MRecordImporter */
    public MRecordImporter(MolInputStream in, String opts)
        throws MolFormatException, IOException
    {
        molInputStream = in;
        recordReader = MFileFormatUtil.createRecordReader(in, opts);
        if (recordReader == null){
            String fmt = in.getFormat();
            if (fmt == null || fmt.length() == 0)
                throw new MolFormatException("File format not recognized");
            throw new MolFormatException("Cannot create record reader for the "
                                         + '"' + fmt + '"' + " format");
        }
        // The record reader may have wrapped the input, so the module is created from its stream
        // rather than from "in".
        MolInputStream mis2 = recordReader.getMolInputStream();
        molImportModule = createImportMod(mis2);
        molImportModule.setOptions(recordReader.getOptions());
        molImportModule.initMolImport(mis2);
        lastMoleculeString = null;
        queryMode = false;
    }

    /*
     * Starts a concurrent processor that imports the records in worker
     * threads. If "nthreads" > 0, it is used as the worker thread count,
     * otherwise the default worker thread count is used.
     */
    public void startConcurrentProcessor(int type, int nthreads) throws ExecutionException {
        // Prints to standard error on every call.
        System.err.println("MRecordImporter.startConcurrentProcessor(), nthreads = " + nthreads);
        // Processor type passed unchanged to ConcurrentProcessors.create.
        int processorType = 1;
        InputProducer inputProducer = new MInputProducer();
        WorkUnitFactory workUnitFactory = new MWorkUnitFactory(type);
        try {
            concurrentProcessor = ConcurrentProcessors.create(processorType,
                                                              inputProducer,
                                                              workUnitFactory);
            // Zero or a negative count keeps the processor's default worker count.
            if (nthreads > 0)
                concurrentProcessor.setWorkerThreadCount(nthreads);
            concurrentProcessor.start();
        } catch (ExecutionException e) {
            // On failure the processor is cleaned up and cleared, so readMol and readDoc fall back
            // to sequential reading.
            if (concurrentProcessor != null)
                try { concurrentProcessor.cleanup(); } catch (Exception f) {}
            concurrentProcessor = null;
            throw e;
        }
    }

    /** Sets a progress monitor for a time-consuming operation */
    public void setProgressMonitor(MProgressMonitor pmon) {
        recordReader.setProgressMonitor(pmon);
    }

    /**
    * Sets the environment string that will be used by readMol() and readDoc().
    */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
    * Creates a new import module to read a molecule with the given format.
    */
    public static MolImportModule createImportMod(MolInputStream mis)
        throws IOException, MolFormatException
    {
        return createImportMod(mis.getFormat());
    }

    /**
     * Creates a new import module to read a molecule with the given format.
     */
    public static MolImportModule createImportMod(String fmt)
        throws IOException, MolFormatException
    {
        MFileFormat[] formats = MFileFormatUtil.findFormats(fmt, 0, 0);
        MolImportModule mod = null;
        for (int i = 0; i < formats.length && mod == null; i++) {
            mod = formats[i].createImportModule();
        }
        return mod;
    }

    /** Returns the option string of this importer. */
    public String getOptions() {
        return importModuleOptions;
    }

    /** Sets the option string for this importer. */
    public void setOptions(String opts) {
        importModuleOptions = opts;
        // The option string is applied only to the shared module; work units created later take
        // their options from the record reader instead.
        molImportModule.setOptions(opts);
    }

    private MDocument readDocConcurrent()
        throws MRecordParseException, MolFormatException, IOException {
        try {
            return concurrentProcessor.hasNext() ?
                (MDocument)concurrentProcessor.getNext() : null;
        } catch (Exception e) {
            close();
            e.printStackTrace();
            throw new MolFormatException(e);
        }
    }

    /**
    * Returns the next MDocument from the file, or null, if there are no more
    * molecules left.
    */
    public MDocument readDoc()
        throws MRecordParseException, MolFormatException, IOException
    {
        // Once a concurrent processor is started, all reads go through it; mixing with readMol is
        // not separated here, since both draw from the same producer.
        return concurrentProcessor != null ? readDocConcurrent() : readDoc0();
    }

    private MDocument readDoc0()
        throws MRecordParseException, MolFormatException, IOException
    {
        MRecord rec = readRecord();
        if (rec == null)
            return null;
        return readDoc(rec);
    }

    private Molecule readMolConcurrent()
        throws MRecordParseException, MolFormatException, IOException
    {
        try {
            // The cast assumes the processor was started with RET_MOLECULE; an MDocument result
            // ends in a ClassCastException, which is turned into MolFormatException below.
            return concurrentProcessor.hasNext() ?
                (Molecule)concurrentProcessor.getNext() : null;
        } catch (Exception e) {
            // The importer is closed before the error is rethrown, so no further reads are
            // possible afterwards.
            close();
            throw new MolFormatException(e);
        }
    }

    /**
    * Reads the next molecule from the file, and returns it. If no more molecule
    * exists, then the method returns null. If "mol" is not null, it receives
    * the contents of the next record, otherwise a new molecule whose type
    * corresponds to the current format is created.
    */
    public Molecule readMol(Molecule mol)
        throws MRecordParseException, MolFormatException, IOException
    {
        // In concurrent mode "mol" is ignored and each result is a new molecule.
        return concurrentProcessor != null ? readMolConcurrent() : readMol0(mol);
    }

    private Molecule readMol0(Molecule mol)
        throws MRecordParseException, MolFormatException, IOException
    {
        MRecord rec = readRecord();
        if (rec == null)
            return null;
        return readMol(rec, mol);
    }

    private void handleException(MolFormatException ex, MRecord rec) {
        // The line count within the record's own stream, which includes the prepended header.
        int l = rec.getMolInputStream().getLineCount();
        ex.setLineNumberInRecord(l);
        int[] map = rec.getLineNumberMap();
        if (map != null) {
            // A line past the end of the map is taken as one after the last mapped line, as at end
            // of file. Example: map length 5 and l = 7 give map[4] + 1.
            int lineInFile = l < map.length ? map[l] : map[map.length - 1] + 1; // EOF
            // The header lines were prepended to the record text, so they are subtracted to get a
            // file line number. Example: a 2-line header and a mapped line 10 give 10 - 2 = 8.
            int nheader = countNewLines(recordReader.getHeaderAsString());
            lineInFile -= nheader;
            ex.setLineNumberInFile(lineInFile);
        }
    }

    /**
     * Counts only the first newline character seen, so "\r\n" counts as one line and "a\nb\n"
     * gives 2. Null gives 0.
     */
    private static int countNewLines(String s) {
        if (s != null) {
            int n = 0;
            char nl = '\0';
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // The first '\n' or '\r' found fixes the line terminator for the rest of the
                // string.
                if (nl == '\0' && (c == '\n' || c == '\r'))
                    nl = c;
                if (c == nl)
                    n++;
            }
            return n;
        }
        return 0;
    }

    /**
    * Reads a "molecule set" from the file, and returns it. All remaining
    * molecules are read and fused into the first one; each further molecule
    * gets its own atom set sequence number. The argument is used to read the
    * first molecule and to create instances for the others. Returns null if
    * there are no more molecules. Throws an exception if a molecule cannot be
    * imported.
    */
    public Molecule readMultiSet(Molecule m)
        throws MRecordParseException, MolFormatException, IOException
    {
        // A fresh instance is made before "m" is replaced, so the type of the given molecule is
        // kept for the later parts.
        Molecule tmp = (Molecule) m.newInstance();
        if ((m = readMol(m)) == null)
            return null;
        // lastMoleculeString ends up as the concatenated text of all fused records, each starting
        // on a new line.
        StringBuffer sb = new StringBuffer(lastMoleculeString);
        int setSeq = 1;
        while ((tmp = readMol(tmp)) != null) {
            if (! lastMoleculeString.endsWith("\n"))
                sb.append('\n');
            sb.append(lastMoleculeString);
            // Each further molecule gets the next set number, starting at 1.
            tmp.setAtomSetSeqs(setSeq++);
            m.fuse(tmp);
            // The end position grows to that of the last fused record, while the start stays at
            // the first one.
            m.setEndPosition(tmp.getEndPosition());
            // A new instance is needed since fuse takes the atoms of tmp into m.
            tmp = (Molecule) m.newInstance();
        }
        lastMoleculeString = sb.toString();
        return m;
    }

    /**
    * Reads a "molecule movie" from the file, and returns it. All remaining
    * molecules are read as frames. The parameter receives the first frame;
    * it may be null, in which case this method creates a new MDocument.
    * Returns null if no molecule was read, the given document if only one was
    * read, otherwise a new MDocument containing all frames. Throws an
    * exception if the movie cannot be imported.
    */
    public MDocument readMolMovie(MDocument doc)
        throws MolFormatException, IOException
    {
        List<Molecule> v = new ArrayList<Molecule>();
        if (doc == null) {
            // A new document is created even if no molecule is read; null is returned in that
            // case.
            doc = new MDocument(new Molecule());
        }
        Molecule m = (Molecule)doc.getMainMoleculeGraph();
        try {
            while (readMol(m) != null) {
                v.add(m);
                // Later frames use molecules from the shared import module, not copies of the
                // given one.
                m = createMol();
            }
        } catch (MRecordParseException ex) {
            throw new MolFormatException(ex);
        }
        int n = v.size();
        if (n == 0)
            return null;
        if (n == 1)
            return doc;
        Molecule[] mols = new Molecule[v.size()];
        v.toArray(mols);
        return new MDocument(mols);
    }

// begin private //////////////////////////////////////////////////////

    private MRecord readRecord()
        throws MRecordParseException, MolFormatException, IOException
    {
        MRecord rec = startReadingNext();
        if (rec == null)
            return null;
        // A property record is skipped, and only one; if it was the last record, null is returned.
        if (recordReader.isPropertyRecord())
            rec = startReadingNext();
        return rec;
    }

    private Molecule readMol(MRecord rec, Molecule mol)
        throws MolFormatException, IOException
    {
        return readMol(rec, molImportModule, mol);
    }

    private Molecule readMol(MRecord rec, MolImportModule importMod)
        throws MolFormatException, IOException
    {
        return readMol(rec, importMod, null);
    }

    private Molecule readMol(MRecord rec, MolImportModule importMod, Molecule mol)
        throws MolFormatException, IOException
    {
        importMod.initMolImport(rec.getMolInputStream());
        boolean newmol = false;
        if (mol == null) {
            mol = importMod.createMol();
            newmol = true;
        }
        initMol(mol, rec.getPropertyContainer());
        // The license environment is set before every read, as the module may be shared or per
        // worker.
        if (importMod instanceof Licensable)
            ((Licensable)importMod).setLicenseEnvironment(licenseEnvironment);
        MDocument doc;
        if (importMod.isDocumentImporter()) {
            doc = mol.getDocument();
            if (doc == null) {
                doc = new MDocument(mol);
            } else {
                // An existing document is cleared so the new content replaces it instead of adding
                // to it.
                doc.clear();
            }
            doc = importMod.readDocument(doc);
            if (doc == null)
                throw new MolFormatException("Document cannot be imported");
            // Only a molecule made here is simplified; a molecule given by the caller keeps its
            // own type.
            if (newmol)
                doc.simplifyMolecule();
            mol = (Molecule)doc.getMainMoleculeGraph();
        } else {
            boolean r = importMod.readMol(mol);
            if (! r)
                throw new MolFormatException("Molecule cannot be imported");
            if (newmol)
                mol = mol.getSimplifiedMolecule();
            doc = mol.getDocument();
        }
        long startpos = rec.getStartPosition();
        long endpos = rec.getEndPosition();

        // A molecule read without a document importer may have no document, so positions are set
        // only on the molecule.
        if (doc != null) {
            doc.setStartPosition(startpos);
            doc.setEndPosition(endpos);
        }
        mol.setStartPosition(startpos);
        mol.setEndPosition(endpos);
        return mol;
    }

    private MDocument readDoc(MRecord rec)
        throws MolFormatException, IOException {
        return readDoc(rec, molImportModule);
    }

    private MDocument readDoc(MRecord rec, MolImportModule importMod)
        throws MolFormatException, IOException
    {
        importMod.initMolImport(rec.getMolInputStream());
        // A new molecule is always created here, so the document result is always simplified,
        // unlike in readMol.
        Molecule mol = importMod.createMol();
        initMol(mol, rec.getPropertyContainer());
        MDocument doc = new MDocument(mol);
        if (importMod instanceof Licensable)
            ((Licensable)importMod).setLicenseEnvironment(licenseEnvironment);
        if (importMod.isDocumentImporter()) {
            MDocument d = importMod.readDocument(doc);
            if (d == null)
                throw new MolFormatException("Document cannot be imported");
            d.simplifyMolecule();
            doc = d;
            mol = (Molecule)doc.getMainMoleculeGraph();
        } else {
            boolean r = false;
            try {
                r = importMod.readMol(mol);
            } catch (MolFormatException ex) {
                handleException(ex, rec);
                throw ex;
            } catch (LicenseException ex) {
                throw ex;
            } catch (Throwable t) {
                MolFormatException ex = new MolFormatException(t);
                handleException(ex, rec);
                throw ex;
            }
            if (! r)
                throw new MolFormatException("Molecule cannot be imported");
            doc.simplifyMolecule();
        }
        long startpos = rec.getStartPosition();
        long endpos = rec.getEndPosition();
        doc.setStartPosition(startpos);
        doc.setEndPosition(endpos);
        mol.setStartPosition(startpos);
        mol.setEndPosition(endpos);
        return doc;
    }

// end private ////////////////////////////////////////////////////////

    /**
    * Reads the next record from the file, and returns it as a String.
    */
    public String readRecordAsText() throws MRecordParseException, IOException
    {
        // Cleared first so after end of input getMoleculeString() returns null.
        lastMoleculeString = null;
        // Raw text without header, footer or property-record skipping, unlike readMol and readDoc.
        MRecord rec = recordReader.nextRecord();
        if (rec == null)
            return null;
        String molstr = rec.getString();
        lastMoleculeString = molstr;
        ++recordNumber;
        return molstr;
    }

    public MPropertyContainer getGlobalProperties() {
        // Only a header reader at the top of the chain gives global properties; otherwise null.
        if (recordReader instanceof MHeaderReader) {
            return ((MHeaderReader)recordReader).getMarvinProperties();
        }
        return null;
    }

    public boolean isSeekable() {
        return recordReader.isSeekable();
    }

    public String getFormat() {
        return getFormat(recordReader);
    }

    /**
     * For multi-record setups, query mode applies to all records in a given
     * file.
     */
    public boolean getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(boolean q) {
        // The format may be a colon-joined chain, such as an outer reader's format followed by the
        // wrapped one.
        String fmt = getFormat();
        MFileFormat[] formats = MFileFormatUtil.findFormats(fmt, 0, 0);
        for (int i = 0; i < formats.length; ++i) {
            MFileFormat f = formats[i];
            MFileFormat ass = q ? f.getAssociatedQueryFormat() :
                f.getAssociatedNonQueryFormat();
            if (ass != null) {
                String newfmt = ass.getName();
                // Only the first format with an associated query or non-query variant changes the
                // stream's format.
                molInputStream.setFormat(newfmt);
                break;
            }
        }
        // The flag is set even when no associated format was found.
        queryMode = q;
    }

    public long getFilePointer() {
        return molInputStream.getFilePointer();
    }

    public long length() throws IOException {
        return molInputStream.length();
    }

    public int getLineCount() {
        return molInputStream.getLineCount();
    }

    public void seek(long pos, int lineCount, int number) throws IOException {
        recordReader.seek(pos, lineCount, number);
        // The record counter takes the caller's number, so later counts rely on it being right for
        // "pos".
        recordNumber = number;
    }

    public MRecord skipRecord()
        throws MRecordParseException, MolFormatException, IOException
    {
        MRecord r = recordReader.skipRecord();
        if (r != null)
            ++recordNumber;
        return r;
    }

    /** Performs a "close" operation on the underlying stream */
    public void close() throws IOException {
        try {
            recordReader.close();
        } finally {
            // The processor is cleaned up even if closing the reader throws; its own errors are
            // only printed.
            if (concurrentProcessor != null) {
                try {
                    concurrentProcessor.cleanup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                concurrentProcessor = null;
            }
        }
    }

    /**
    * Returns the string of the latest record that was read.
    */
    public String getMoleculeString() {
        return lastMoleculeString;
    }

    /**
    * Creates a new molecule using the import module
    */
    public Molecule createMol() {
        return molImportModule.createMol();
    }

    public MRecordReader getRecordReader() {
        return recordReader;
    }

// begin private /////////////////////////////////////////////////////

    // Reads a MRecord from the stream, combines the contents with
    // the header and footer, and sets the result as the record's
    // MolInputStream.
    private MRecord startReadingNext() throws MRecordParseException,
        MolFormatException, IOException
    {
        // Cleared first so a failed or empty read leaves no stale text for getMoleculeString().
        lastMoleculeString = null;
        MRecord rec = recordReader.nextRecord();
        if (rec == null)
            return null;
        ++recordNumber;
        String header = recordReader.getHeaderAsString();
        String footer = recordReader.getFooterAsString();
        String molstr = rec.getString();
        // Both parts empty means the record text is used as is.
        if (header.length() + footer.length() != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(header);
            sb.append(molstr);
            sb.append(footer);
            molstr = sb.toString();
        }
        Encoding enco = molInputStream.getEncoding();
        String enc = enco != null ? enco.name() : null;
        byte[] moldata;
        if (enc != null) {
            try {
                moldata = molstr.getBytes(enc);
            } catch (UnsupportedOperationException ex) {
                enc = "UTF-8";
                moldata = molstr.getBytes(enc);
            }
        } else {
            // With no encoding the platform default charset is used, and the new stream gets a
            // null encoding.
            moldata = molstr.getBytes();
        }
        InputStream bais = new ByteArrayInputStream(moldata);
        // The record is parsed from an in-memory copy, so the importer can read it in another
        // thread after the reader has moved on.
        MolInputStream mis2 = new MolInputStream(bais, molInputStream.getFormat(), enc);
        rec.setMolInputStream(mis2);
        lastMoleculeString = molstr;
        return rec;
    }

    // Prepares the Molecule we create for reading a record: sets the input
    // format and copies the record's properties, importing molecule string
    // properties as molecules.
    private void initMol(Molecule mol, MPropertyContainer source)
        throws MolFormatException, IOException
    {
        // Properties from an earlier record are cleared first, since the molecule may be reused.
        mol.clearProperties();
        mol.setInputFormat(getFormat(recordReader));
        if (source != null) {
            MPropertyContainer target = mol.properties();
            for (int i = 0; i < source.size(); ++i) {
                String key = source.getKey(i);
                MProp p = source.get(key);
                if (p instanceof MMoleculeStringProp) {
                    String molstr = ((MMoleculeStringProp)p).stringValue();
                    // The property text uses the platform default charset here, while the stream
                    // then gets the file's encoding.
                    byte[] data = molstr.getBytes();
                    InputStream is = new ByteArrayInputStream(data);
                    MolInputStream mis = new MolInputStream(is);
                    mis.setEncoding(molInputStream.getEncoding());
                    MolImportModule mod = createImportMod(mis);
                    mod.initMolImport(mis);
                    Molecule m = mod.createMol();
                    m.setInputFormat(mis.getFormat());
                    mod.readMol(m);
                    // Each string-valued molecule property is parsed into a molecule with its
                    // format detected from the text itself.
                    m = m.getSimplifiedMolecule();
                    p = new MMoleculeProp(m);
                }
                target.set(key, p);
            }
        }
    }

    /**
     * Joins the recognized formats along the chain of readers with ':', outermost first. Example:
     * a header reader over a record reader of format "x" gives its own format, then ":x".
     */
    private static String getFormat(MRecordReader r) {
        StringBuffer sb = new StringBuffer();
        while (r != null) {
            String s = r.getRecognizedFormat();
            if (sb.length() != 0) {
                sb.append(':');
            }
            sb.append(s);
            r = r.getEncapsulatedReader();
        }
        return sb.toString();
    }

// end private //////////////////////////////////////////////////////
}
