package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.ExecutionException;

/**
 * <p>Reads in molecules from a molecule file. The actual format of
 * the input file is determined automatically.
 *
 * <p>Example:
 *
 * <pre>
 * File infile = new File(args[0]);
 * MolImporter mi = new MolImporter(infile, null);
 * MolExporter me = new MolExporter(System.out, args[1]);
 * Molecule m;
 * while  ((m = mi.read()) != null) {
 *      me.write(m);
 * }
 * mi.close();
 * me.close();
 * </pre>
 *
 * <p>For handling multi molecule documents, caching the full document in main
 * memory and providing enhanced seekability, consider using MDocReader instead.
 */
public class MolImporter extends MDocSource {
    public static final int F_MOLMOVIE = 1;
    /**
     * Lets a serialized stream hold only the suite's own classes and the java.lang and java.util
     * values they hold.
     */
    public static final ObjectInputFilter SERIALIZED_CLASSES =
            ObjectInputFilter.Config.createFilter("beldetia.**;java.lang.*;java.util.*;!*");

    private MRecordImporter recordImporter = null;
    private boolean molImportModuleInitialized = false;
    private long molInputStreamOffset0;
    private int molInputStreamLineCount0;
    private boolean seekSupportInitialized = false;
    private ObjectInputStream objectInputStream = null;

    private File moleculeFile = null;
    private String inputFormat = null;
    private String importOptions = null;
    private int importMetaOptions = 0; // F_MULTISET, F_MOLMOVIE
    private int optionFlags = 0;
    private boolean queryMode = false;
    private boolean grabbingEnabled = false;
    private String encoding = null;

    // Seekability
    private int recordCountMax;
    private int recordCountReadMax;
    private int nextRecordIndex;
    private long filePositionMax;
    private boolean endReached;
    private MDocument documentBuf = null;
    private Molecule moleculeBuf = null;
    private long[] positions = null;
    private int[] lineCounts = null;

    private String fileName = null;

    public MolImporter() {
    };

    /**
     * Constructs MolImporter to read molecules from a stream.
     * Should be used only with formats where file format autodetection
     * is not necessary. Equivalent to
     * <pre>
     *   new MolImporter(inputstream, null)
     * </pre>
     */
    public MolImporter(InputStream is) throws IOException, MolFormatException {
        init(is, null, null, null);
    }

    /**
     * Constructs MolImporter to read molecules from an input stream.
     * @param opts import options, file format and filename suffix
     * are also allowed.
     */
    public MolImporter(InputStream is, String opts) throws IOException, MolFormatException {
        init(is, opts, null, null);
    }

    /**
     * Constructs MolImporter to read molecules from an input stream.
     * @param opts import options, file format and filename suffix
     * are also allowed.
     * @param enc the character encoding of the file. If null, then
     * the default encoding of the JVM is used for reading.
     */
    public MolImporter(InputStream is, String opts, String enc) throws IOException, MolFormatException {
        init(is, opts, null, enc);
    }

    /**
     * Constructs MolImporter to read molecules from a File.
     * @param opts import options. If it contains a format
     * specification, then that will used for importing,
     * otherwise the format will be guessed using the filename.
     * If it contains only import options, then the format will
     * be guessed using the filename.
     */
    public MolImporter(File f, String opts) throws IOException, MolFormatException {
        moleculeFile = f;
        init(new SeekableInputStream(f), opts, f.getName(), null);
    }

    /** Constructs MolImporter to read molecules from a file name. */
    public MolImporter(String fname) throws IOException, MolFormatException {
        this(fname, null, null);
    }

    /**
     * Constructor to read molecules from a file name. If <code>msg</code> is not null,
     * a progress monitor is put over the input stream. The pattern <code>%p</code> in
     * <code>msg</code> is interpreted as the filename too.
     */
    public MolImporter(String fname, Object component, String msg) throws IOException, MolFormatException {
        setOptions(null);
        init(fname, component, msg, null);
    }

    /** Returns the filename of the imported file. */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fname) throws IOException, MolFormatException {
        if (recordImporter != null || objectInputStream != null) {
            close();
            recordImporter = null;
            objectInputStream = null;
        }
        init(fname, null, null, null); // re-initiating the object
        molImportModuleInitialized = false;
        seekSupportInitialized = false;
    }

    /** Returns the file being read, if there is, otherwise null. */
    public File getFile() {
        return moleculeFile;
    }

    /**
     * Returns the import options used for the input file.
     */
    public String getOptions() {
        return importOptions;
    }

    /** Sets the import options. For controlling the importing. */
    public void setOptions(String opts) {
        importOptions = opts;
    }

    /**
     * Returns whether the grabbing is enabled.
     */
    public boolean isGrabbingEnabled() {
        return grabbingEnabled;
    }

    /** Enables grabbing the molecule file in a buffer. */
    public void setGrabbingEnabled(boolean v) {
        grabbingEnabled = v;
    }

    /** Returns that molecule file which was read last. */
    public String getGrabbedMoleculeString() {
        return recordImporter.getMoleculeString();
    }

    /** Ignore this option. */
    public int getOptionFlags() {
        return optionFlags;
    }

    /** Ignore this option. */
    public void setOptionFlags(int f) {
        optionFlags = f;
    }

    public boolean isMultiSet() {
        return (importMetaOptions & MFileFormatUtil.MULTISET) != 0;
    }

    public boolean isMolMovie() {
        int f = importMetaOptions & (MFileFormatUtil.MOLMOVIE | MFileFormatUtil.NOMOLMOVIE);
        return (
            f == MFileFormatUtil.MOLMOVIE
                || (f != MFileFormatUtil.NOMOLMOVIE && inputFormat.equals("xyz")));
    }

    private InputStream createProgressMonitorInputStream(
        String fname,
        Object component,
        String msg,
        InputStream is) {
        int i = msg.indexOf("%p");
        if (i >= 0) {
            msg = msg.substring(0, i).concat(fname).concat(msg.substring(i + 2));
        }
        if (!(is instanceof SeekableInputStream)) {
            try { // try to put progress bar over the InputStream
                Class cl = Class.forName("javax.swing.ProgressMonitorInputStream");
                Class componentClass = Class.forName("java.awt.Component");
                Constructor cons =
                    cl.getConstructor(new Class[] { componentClass, Object.class, InputStream.class });
                is = (InputStream)cons.newInstance(new Object[] { component, msg, is });
            } catch (Exception ex) {
            }
        }
        return is;
    }

    private void init(String fname, Object component, String msg, String enc)
        throws IOException, MolFormatException {
        String[] s =
            MFileFormatUtil.splitFileAndOptions(fname); // s[1] = options after filename (null if missing)
        InputStream is = null;
        if (s[0].startsWith("http:/") || s[0].startsWith("ftp:/")) {
            URLConnection conn = new URL(s[0]).openConnection();
            is = conn.getInputStream();
            is = new MonitorableInputStream(is, conn.getContentLength());
        } else {
            File f = new File(s[0]);
            is = new SeekableInputStream(f);
            moleculeFile = f;
        }
        fileName = s[0];
        if (msg != null) { // put progressbar over the inputstream
            is = createProgressMonitorInputStream(s[0], component, msg, is);
        }
        if (s[1] == null) {
            s[1] = getOptions();
        }
        init(is, s[1], fname, enc); // fname as dummy for error msg and file format guessing
    }

    private void init(InputStream is, String opts, String fname, String enc)
            throws IOException, MolFormatException {
        molInputStreamOffset0 = 0;
        molInputStreamLineCount0 = 0;
        recordCountMax = 0;
        recordCountReadMax = 0;
        nextRecordIndex = 0;
        filePositionMax = 0;
        endReached = false;

        encoding = enc;
        opts = parseEncodingOption(opts); // updating encoding and importOptions
        importOptions = opts;
        MolInputStream mis = null;
        String fmt = null;
        String opts1[] = MFileFormatUtil.splitFormatAndOptions(opts); // array[2]: fmt, opts
        importMetaOptions = MFileFormatUtil.preprocessFormatAndOptions(opts1);
        fmt = opts1[0];
        if (fmt == null) {
            fmt = MFileFormatUtil.getUnguessableFormat(fname);
        }
        if (is instanceof MolInputStream) {
            mis = (MolInputStream)is;
        } else {
            mis = new MolInputStream(is, fmt, encoding, fname);
        }
        fileName = fname;
        fmt = mis.getFormat();
        if (!fmt.equals("beldetia.struc.Molecule")) {
            String clname = null;
            int i = fmt.indexOf(':');
            if (i >= 0) {
                fmt =
                    fmt.substring(0, i); // drop the suffix after the colon, e.g. smiles:1
            }
            try {
                recordImporter = new MRecordImporter(mis,opts1[1]);
            } catch (IllegalCharsetNameException ex) {
                throw ex;
            } catch (UnsupportedCharsetException ex) {
                throw ex;
            } catch (MolFormatException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new MolFormatException(
                        "Internal error: cannot create new instance for the " + fmt + " importer module",
                        ex);
            }
            MFileFormat[] formats = MFileFormatUtil.findFormats(fmt, 0L, 0L);
            for (int j = 0; j < formats.length; j++) {
                MFileFormat f = formats[j]; // assigning queryMode according to the current format
                if (f.getAssociatedQueryFormat() != null) {
                    queryMode = false;
                    break;
                } else if (f.getAssociatedNonQueryFormat() != null) {
                    queryMode = true;
                    break;
                }
            }
            recordImporter.setQueryMode(queryMode);
            inputFormat = recordImporter.getFormat();
        } else { // java serialization
            objectInputStream = new ObjectInputStream(mis);
            objectInputStream.setObjectInputFilter(SERIALIZED_CLASSES);
            mis =  null;
            recordImporter = null;
        }
    }

    /**
     * Forwards the request for parallel import of molecule file records
     * to MRecordImporter.
     * @throws ExecutionException if the concurrent processor cannot be started.
     */
    public void startConcurrentProcessor(int type) throws ExecutionException {
        startConcurrentProcessor(type, 0);
    }

    public void startConcurrentProcessor(int type, int nthreads) throws ExecutionException {
        if (recordImporter == null) {
            throw new RuntimeException("Concurrent execution is not implemented for object import.");
        }
        recordImporter.startConcurrentProcessor(type, nthreads);
    }

    private String parseEncodingOption(String opts) {
        if (opts == null) {
            return null;
        }
        String[] e = MFileFormatUtil.getEncodingFromOptions(opts); // e[0]=encoding, e[1]=options
        if (encoding == null) { // setting encoding if it is not set yet
            encoding = e[0];
        }
        return e[1]; // options without encoding
    }

    private void initMolImportIfNeeded() throws IOException {
        if (!molImportModuleInitialized) {
            molImportModuleInitialized = true;
            molInputStreamOffset0 = recordImporter.getFilePointer();
            molInputStreamLineCount0 = recordImporter.getLineCount();
        }
    }

    private void initSeekSupportIfNeeded() throws IOException {
        if (seekSupportInitialized) {
            return;
        }
        initMolImportIfNeeded();
        if (recordImporter != null && recordImporter.isSeekable()) {
            positions = new long[1];
            positions[0] = molInputStreamOffset0;
            lineCounts = new int[1];
            lineCounts[0] = molInputStreamLineCount0;
        } else {
            positions = null;
            lineCounts = null;
        }
        seekSupportInitialized = true;
    }

    /**
     * Returns the query mode for file formats.
     *
     * @return true if query mode</br>
     * false otherwise.
     */
    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Sets the query mode for file formats
     *
     * @param q true to set query mode</br>
     * false otherwise.
     */
    public void setQueryMode(boolean q) {
        queryMode = q;
        if (recordImporter != null) {
            recordImporter.setQueryMode(q);
            inputFormat = recordImporter.getFormat(); // regenerating inputFormat if this is a query format
        }
    }

    /** Reads in and returns the next molecule in the input file. */
    public Molecule read() throws IOException {
        Molecule mol = null;
        if (objectInputStream != null) { // Java serialization
            mol = readMolFromObjectInputStream();
            if (mol != null) {
                incNextRecordIndex(true);
            }
        } else {
            mol = read(this);
        }
        return mol;
    }

    /** <p>Creates a new Molecule with the specified input format
     * in the properties. This can be used to
     * read in a molecule iteratively with the
     * read(Molecule) method */
    public Molecule createMol() throws IOException {
        initMolImportIfNeeded();
        return recordImporter.createMol();
    }

    private static Molecule read(MolImporter mi) throws IOException {
        Molecule mol = mi.createMol();
        if ((mol = mi.readMol(mol)) != null) {
            return mol.getSimplifiedMolecule();
        } else {
            return null;
        }
    }

    /** Alias for readDoc(null, null) */
    @Override
    public MDocument nextDoc() throws IOException {
        return readDoc(null, null);
    }

    public MDocument readDoc(MDocument doc, Molecule buf) throws MolFormatException, IOException {
        if (objectInputStream != null) { // Java serialization
            try {
                Object o = objectInputStream.readObject();
                if (o != null) {
                    incNextRecordIndex(true);
                    if (o instanceof MDocument) {
                        return (MDocument)o;
                    } else if (o instanceof MoleculeGraph) {
                        return new MDocument((MoleculeGraph)o);
                    }
                }
                endReached = true;
                throw new IOException("Serialized object " + o + " is not a molecule");
            } catch (EOFException ex) {
                endReached = true;
                return null;
            } catch (ClassNotFoundException ex) {
                endReached = true;
                throw new IOException("Serialized object is of unknown class");
            }
        } else {
            initMolImportIfNeeded();
            if (doc == null && buf != null) {
                doc = new MDocument(buf);
            }
            if (isMultiSet()) {
                Molecule mol =
                    (doc != null) ? (Molecule)doc.getMainMoleculeGraph() : null; // the molecule can be reused
                try {
                    mol = recordImporter.readMultiSet(mol);
                } catch (MRecordParseException ex) {
                    throw new MolFormatException(ex);
                }
                if (mol != null) {
                    if (doc == null) {
                        doc = new MDocument(mol);
                    }
                } else {
                    doc = null;
                }
            } else if (isMolMovie()) {
                doc = recordImporter.readMolMovie(doc);
            } else {
                try {
                    doc = recordImporter.readDoc();
                } catch (MRecordParseException ex) {
                    throw new MolFormatException(ex);
                }
            }
            if (doc != null) {
                incNextRecordIndex(true);
            } else {
                endReached = true;
            }
            return doc;
        }
    }

    /**
     * Reads in the next molecule in the input file.
     * @param mol the molecule object will be reused.
     */
    public Molecule readMol(Molecule mol) throws MolFormatException, IOException {
        if (objectInputStream != null) { // Java serialization
            Molecule m = readMolFromObjectInputStream();
            if (m != null) {
                incNextRecordIndex(true);
            }
            return m;
        } else {
            initMolImportIfNeeded();
            try {
                if (isMultiSet()) {
                    mol = recordImporter.readMultiSet(mol);
                } else {
                    mol = recordImporter.readMol(mol);
                }
            } catch (MRecordParseException ex) {
                throw new MolFormatException(ex);
            }
            if (mol != null) {
                incNextRecordIndex(true);
            } else {
                endReached = true;
            }
            return mol;
        }
    }

    /**
     * Reads in the next molecule in the input file and make it the same
     * as the input molecule. This method is a solution to keep the reference
     * of the molecule, e.g. if it is used in MDocReader.
     *
     * @return true if a molecule was read, false otherwise.
     */
    public boolean read(Molecule mol) throws IOException {
        if (objectInputStream != null) { // Java serialization
            Molecule m = readMolFromObjectInputStream();
            if (m != null) {
                incNextRecordIndex(true);
                m.clonecopy(mol);
                return true;
            } else {
                return false;
            }
        } else {
            initMolImportIfNeeded();
            try {
                if (isMultiSet()) {
                    mol = recordImporter.readMultiSet(mol);
                } else {
                    Molecule m = recordImporter.readMol(mol);
                    if (mol != null && m != mol) {
                        mol = null;
                    }
                }
            } catch (MRecordParseException ex) {
                throw new MolFormatException(ex);
            }
            if (mol != null) {
                incNextRecordIndex(true);
                return true;
            } else {
                endReached = true;
                return false;
            }
        }
    }

    private Molecule readMolFromObjectInputStream() throws IOException { // Java serialization
        try {
            Object o = objectInputStream.readObject();
            if (o != null) {
                if (o instanceof MDocument) {
                    return (Molecule)((MDocument)o).getMainMoleculeGraph(); // should be the 1st component but simply use the Molecule
                } else if (o instanceof Molecule) {
                    return (Molecule)o;
                }
            }
            throw new IOException("Serialized object " + o + " is not a molecule");
        } catch (EOFException ex) {
            return null;
        } catch (ClassNotFoundException ex) {
            throw new IOException("Serialized object is of unknown class");
        }
    }

    /**
     * Skips the next record without reading it. It can only
     * skip a single molecule, even if it was a multiset.
     * @return true, if the skip worked, false otherwise.
     */
    @Override
    public boolean skipRecord() throws MolFormatException, IOException {
        if (objectInputStream != null) { // Java serialization
            try {
                objectInputStream.readObject();
                incNextRecordIndex(false);
                return true;
            } catch (ClassNotFoundException ex) {
                endReached = true;
                throw JavaLangUtil.newIOException("Cannot skip serialized molecule", ex);
            }
        } else {
            try {
                initMolImportIfNeeded();
            } catch (IOException ex) {
                // the format not imported so it cannot be skipped
                endReached = true;
                return false;
            }
            MRecord r = null;
            try {
                r = recordImporter.skipRecord();
            } catch (MRecordParseException ex) {
                throw new MolFormatException(ex);
            }
            if (r != null) {
                incNextRecordIndex(false);
                return true;
            } else {
                endReached = true;
                return false;
            }
        }
    }

    public boolean skipToNext() {
        try {
            return skipRecord();
        } catch (MolFormatException ex) {
            return false;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Returns the next record as a string. */
    public String readRecordAsText()
        throws MRecordParseException, MolExportException, IOException {
        if (objectInputStream != null) { // Java serialization
            try {
                Object o = objectInputStream.readObject();
                incNextRecordIndex(false);
                if (o instanceof Molecule) {
                    return ((Molecule)o).exportToFormat("mrv");
                } else if (o instanceof MDocument) {
                    return ((MDocument)o).exportToFormat("mrv");
                } else {
                    return o.toString();
                }
            } catch (ClassNotFoundException ex) {
                return null;
            }
        } else {
            initMolImportIfNeeded();
            return recordImporter.readRecordAsText();
        }
    }

    @Override
    public boolean isRewindable() {
        try {
            initSeekSupportIfNeeded();
            return positions != null;
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public void seekRecord(int k, MProgressMonitor pmon) throws EOFException, IOException {
        if (k == nextRecordIndex) {
            return;
        } else if (k > nextRecordIndex) {
            int k2 = seekForward(k, pmon, 0, null);
            if (k2 != k) {
                throw new EOFException("Cannot seek beyond end of file.");
            }
        } else { // k < nextRecordIndex
            if (objectInputStream != null) {
                throw new IOException("Cannot seek back in object input stream.");
            }
            if (isRewindable()) {
                initSeekSupportIfNeeded();
                recordImporter.seek(positions[k], lineCounts[k], k);
                nextRecordIndex = k;
            } else {
                throw new IOException("Cannot seek back in this input stream.");
            }
        }
    }

    @Override
    protected void seekVisitedRecord(int k) throws IOException {
        recordImporter.seek(positions[k], lineCounts[k], k);
        nextRecordIndex = k;
    }

    /**
     * Returns true, if the end of the stream was already reached.
     * This can be before reading all the molecules.
     */
    @Override
    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public int estimateNumRecords() {
        int rcount = getRecordCountMax();
        if (isEndReached()) {
            return rcount;
        }
        int n;
        long len = 0;
        long off = this.filePositionMax;
        try {
            len = recordImporter.length();
        } catch (IOException ex) { // the stream length is not available
            n = 2 * recordCountReadMax;
            return n;
        }
        if (len == 0 || off == 0 || rcount == 0) {
            return -1; // estimation is impossible
        }
        n = (int)Math.round((double)len / (double)off * rcount); // approximate number
        if (n == rcount) {
            n += 1; // estimation cannot be equal if not read final record yet
        }
        return Math.max(n, rcount);
    }

    /**
     * Returns the current position in the input stream.
     */
    public long tell() throws IOException {
        return recordImporter.getFilePointer();
    }

    /* Returns the number of read lines. */
    public int getLineCount() {
        try {
            initSeekSupportIfNeeded(); // lineCounts should be defined
            return (lineCounts != null) ? lineCounts[recordCountMax] : recordImporter.getLineCount();
        } catch (IOException ex) {
            return 0;
        }
    }

    /** Returns the number of records read from the input file. */
    @Override
    public int getRecordCount() {
        return nextRecordIndex;
    }

    /** Returns the highest record count reached so far. */
    @Override
    public int getRecordCountMax() {
        return recordCountMax;
    }

    private void incNextRecordIndex(boolean read) throws IOException {
        int k = ++nextRecordIndex;
        if (objectInputStream == null) {
            initSeekSupportIfNeeded();
            long off = recordImporter.getFilePointer();
            if (positions == null) {
                recordCountMax = k;
                filePositionMax = off;
            } else {
                if (k >= positions.length) {
                    int n = (3 * (k + 1) + 1) / 2;
                    long[] newpos = new long[n];
                    int[] newlc = new int[n];
                    System.arraycopy(positions, 0, newpos, 0, k);
                    System.arraycopy(lineCounts, 0, newlc, 0, k);
                    positions = newpos;
                    lineCounts = newlc;
                }
                int lc = recordImporter.getLineCount();
                if (k >= recordCountMax) {
                    recordCountMax = k;
                    filePositionMax = off;
                }
                positions[k] = off;
                lineCounts[k] = lc;
            }
        } else {
            if (k > recordCountMax) {
                recordCountMax = k;
            }
        }
        if (read && k > recordCountReadMax) {
            recordCountReadMax = k;
        }
    }

    /** Closes the MolImporter stream. */
    @Override
    public void close() throws IOException {
        super.close();
        if (objectInputStream != null) {
            objectInputStream.close();
        } else if (recordImporter != null) {
            recordImporter.close();
        }
    }

    /**
     * Returns the format used for importing the molecule.
     */
    public String getFormat() {
        if (objectInputStream != null) {
            return "beldetia.struc.Molecule";
        } else if (recordImporter != null) {
            return recordImporter.getFormat();
        } else {
            return null;
        }
    }

    /** Parses a Molecule from a byte array. Format is autodetected. */
    public static Molecule importMol(byte b[]) throws MolFormatException {
        return importMol(b, null, null);
    }

    /**
     * Parses a Molecule from a byte array.
     * @param opts import options. If it contains a format
     * specification, then that will used for importing,
     * otherwise the format will be guessed. Can be null.
     * @param enc the character encoding of the file.
     * Can be null, then the platform default encoding is used.
     */
    public static Molecule importMol(byte b[], String opts, String enc) throws MolFormatException {
        if (b == null) {
            return null;
        }
        MolInputStream mis = null;
        try {
            InputStream is = new ByteArrayInputStream(b);
            MolImporter mi = new MolImporter(is, opts, enc);
            return read(mi);
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            int l = (mis != null) ? (mis.getLineCount()) : 0;
            throw toMolFormatException(ex, l);
        }
    }

    /**
     * Parses a molecule from a byte array, the molecule gets modified.
     * @param mol the molecule will be refreshed. It can be used for recycling a molecule.
     * @return whether there was a molecule read
     * @see #importMol(byte[], String, String)
     */
    public static boolean importMol(byte b[], Molecule mol) throws MolFormatException {
        return importMol(b, null, null, mol);
    }

    public static boolean importMol(byte b[], String opts, String enc, Molecule mol)
            throws MolFormatException {
        if (b == null) {
            return false;
        }
        MolImporter mi = null;
        try {
            InputStream is = new ByteArrayInputStream(b);
            mi = new MolImporter(is, opts, enc);
            return mi.read(mol);
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            int l = (mi != null && mi.recordImporter != null) ? (mi.recordImporter.getLineCount()) : 0;
            throw toMolFormatException(ex, l);
        }
    }

    /** Parses an MDocument from a byte array. Format is autodetected. */
    public static MDocument importDoc(byte b[]) throws MolFormatException {
        return importDoc(b, null, null);
    }

    public static MDocument importDoc(byte b[], String opts, String enc)
            throws MolFormatException {
        if (b == null) {
            return null;
        }
        MolImporter mi = null;
        try {
            InputStream is = new ByteArrayInputStream(b);
            mi = new MolImporter(is, opts, enc);
            return mi.readDoc(null, null);
        } catch (MolFormatException ex) {
            throw ex;
        } catch (IOException ex) {
            int l = (mi != null && mi.recordImporter != null) ? (mi.recordImporter.getLineCount()) : 0;
            throw toMolFormatException(ex, l);
        }
    }

    private static MolFormatException toMolFormatException(Exception ex, int l) {
        StringBuffer msg = new StringBuffer();
        if (l > 0) {
            msg.append("Line " + l);
            msg.append(": ");
        }
        msg.append(ex.getMessage());
        return new MolFormatException(msg.toString(), ex);
    }

    /** Parses a Molecule from a String. Format is autodetected. */
    public static Molecule importMol(String s) throws MolFormatException {
        return (s == null) ? null : importMol(s.getBytes(), null, null);
    }

    /** Parses a Molecule from a String. */
    public static Molecule importMol(String s, String opts) throws MolFormatException {
        return importMol(s, opts, null);
    }

    /**
     * Parses a Molecule from a String.
     * @param opts import options. If it contains a format
     * specification, then that will used for importing,
     * otherwise the format will be guessed. Can be null.
     * @param enc the character encoding of the file.
     * Can be null, then the platform default encoding is used.
     */
    public static Molecule importMol(String s, String opts, String enc) throws MolFormatException {
        return (s == null) ? null : importMol(s.getBytes(), opts, enc);
    }

    /**
     * Parses a Molecule from a String.
     * @param mol the molecule will be refreshed. It can be used for recycling a molecule.
     * @return whether there was a molecule read
     */
    public static boolean importMol(String s, Molecule mol) throws MolFormatException {
        return (s != null) && importMol(s.getBytes(), null, null, mol);
    }

    public static boolean importMol(String s, String opts, String enc, Molecule mol)
            throws MolFormatException {
        return (s != null) && importMol(s.getBytes(), opts, enc, mol);
    }

    /** Retrieves the global properties of the input file. */
    public MPropertyContainer getGlobalProperties() {
        return recordImporter != null ? recordImporter.getGlobalProperties() : null;
    }
}
