package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.ConcurrentProcessors;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A class which wraps text formatting components and is capable of writing multiple molecules into a stream text or object format.
 */
public class MolExporter {

    /**
     * when passed to method close() it will close the stream
     */
    public final static int C_CLOSE_STREAM = 1;
    /**
     * when passed to method close() it will attempt to flush the stream
     */
    public final static int C_FLUSH_STREAM = 2;
    /**
     * Underlying output stream
     */
    private OutputStream outputStream;
    /**
     * Reference to the writer in case of text format
     */
    private OutputStreamWriter printWriter;
    /**
     * Cached reference to MolExportModule used for text format
     */
    private MolExportModule exportModule;
    /**
     * Cached reference to output stream used when object format is used
     */
    private ObjectOutputStream objectOutputStream;
    /**
     * Name of the format selected at creation time
     */
    private String format;
    /**
     * Number of calls made to write(Molecule mol)
     */
    private long writeCount;
    /**
     * when true then system line separator is used, otherwise LF is used as end of line marker.
     */
    private boolean useSystemLineSeparator;

    /**
     * Platform end-of-line marker that writeObject substitutes for each '\n' when
     * useSystemLineSeparator is set.
     */
    private static String NL = System.getProperty("line.separator");

    /**
     * At most this many molecules wait in the queue; write() blocks in put() once it is full, so a
     * slow conversion throttles the caller.
     */
    private static final int QUEUE_CAPACITY = 10;

    private ConcurrentProcessor concurrentProcessor = null;
    private MInputProducer inputProducer = null;
    private MWorkUnitFactory workUnitFactory = null;
    private FutureTask writerTask = null;
    private Thread writerThread = null;
    private String fmtopts1 = null;
    private String fmtopts2 = null;
    private String encoding = null;
    
    /**
     * Feeds molecules from write() to the worker threads. Once close() is called, hasNext() stays
     * true only until the queue drains, so no queued molecule is lost.
     */
    class MInputProducer implements InputProducer {

	private ArrayBlockingQueue molQueue = 
	    new ArrayBlockingQueue(QUEUE_CAPACITY);

	private volatile boolean isRunning = true;

	public boolean hasNext() throws InterruptedException, ExecutionException {
	    // While running this is true even on an empty queue, so getNext() can return null;
	    // consumers must tolerate a null item.
	    return isRunning ? true : !molQueue.isEmpty();
	}	

	public Object getNext() throws InterruptedException, ExecutionException {
	    // poll() does not block and gives null on an empty queue, unlike put() below, which blocks
	    // when the queue is full.
	    return molQueue.poll();
	}

	public void put(Molecule mol) throws InterruptedException{
	    molQueue.put(mol);
	}

	public void close() {
	    isRunning = false;
	}
    }
    /**
     * an internal class for creating multithreaded molecule writer
     */
    class MWorkUnit implements WorkUnit {

	private MolExportModule exportMod = null;

	private Molecule mol = null;

	/**
	 * Each worker gets its own export module built from the saved format strings, so workers share
	 * no converter state.
	 */
	public MWorkUnit() throws MolExportException {

	    exportMod = MFileFormatUtil.createExportModule(fmtopts1);
	    exportMod.setEncoding(fmtopts1, encoding);
	    // Opening with fmtopts2 applies the same encoding and field options as the main module,
	    // but any header that open() returns is discarded here; only the main module's header is
	    // written.
	    exportMod.open(fmtopts2); 

	}
	
	public void setInput(Object obj) throws ExecutionException {
	    mol = (Molecule)obj;
	}

	public Object call() throws Exception {
	    // A null input, from an empty poll, yields null, which the Writer skips.
	    return mol == null ? null: exportMod.convert(mol);
	}

	public void close() throws MolExportException{
	    exportMod.close();
	}
    }

    class MWorkUnitFactory implements WorkUnitFactory {

	private ArrayList workUnits = new ArrayList();

	public WorkUnit createWorkUnit() throws Exception {

	    MWorkUnit workUnit = new MWorkUnit();
	    workUnits.add(workUnit);

	    return workUnit;
	}

	// closes the work units in reverse order of creation
	public void close() throws MolExportException {

	    // Walks from newest to oldest, and the list is cleared afterwards so a second close() does
	    // nothing.
	    for(int i = workUnits.size() -1; i >= 0; i--) {
		((MWorkUnit)workUnits.get(i)).close();
	    }
	    workUnits.clear();
	}

    }

    /**
     * an internal class which extracts work results and directs them to a stream
     */
    class Writer implements Callable {
	
	public Object call() throws Exception {

	    while( concurrentProcessor.hasNext() ) {

		Object o = concurrentProcessor.getNext();

		// Null results come from empty polls or modules that produce nothing for a molecule, and
		// are skipped.
		if(o != null)
		    writeObject(o);
	    }

	    return null;
	}
    }

    /**
     * construct a new MolExporter object for format  and  options. The  fmtOpt  format/option
     * string  is  in  the  same  format  as  for  functions
     * MFileFormatUtil.createExportModule().
     * Depending on the selected format the constructor creates different streams. For example if
     * the beldetia.struc.Molecule object format is selected then an ObjectOutputStream will be
     * constructed on top of the stream  out  . For any other formats a text  PrintWriter  is created.
     *
     * @param out output stream
     * @param fmtWithOpts format description
     * @throws MolExportException
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public MolExporter(OutputStream out, String fmtWithOpts) throws MolExportException, IOException, IllegalArgumentException {
        init(out, fmtWithOpts, false, null, null);
    }

    /**
     * construct a new MolExporter object for format  and  options. The  fmtOpt  format/option
     * string  is  in  the  same  format  as  for  functions
     * MFileFormatUtil.createExportModule().
     * Depending on the selected format the constructor creates different streams. For example if
     * the beldetia.struc.Molecule object format is selected then an ObjectOutputStream will be
     * constructed on top of the stream  out  . For any other formats a text  PrintWriter  is created.
     *
     * @param out output stream
     * @param fmtWithOpts format description
     * @param useSysEOL if set to true then system default end-of-line separater character  will be used.
     * @param incFields an array of string which names molecule fields which will be included
     * in the exported structure.
     * @throws MolExportException
     * @throws IOException
     * @throws IllegalArgumentException
     *
     */
    public MolExporter(OutputStream out, String fmtWithOpts, boolean useSysEOL, String[] incFields) throws MolExportException, IOException, IllegalArgumentException{
        init(out, fmtWithOpts, useSysEOL, incFields, null);
    }

    /**
     * construct a new MolExporter object for format  and  options. The  fmtOpt  format/option
     * string  is  in  the  same  format  as  for  functions
     * MFileFormatUtil.createExportModule().
     * Depending on the selected format the constructor creates different streams. For example if
     * the beldetia.struc.Molecule object format is selected then an ObjectOutputStream will be
     * constructed on top of the stream  out  . For any other formats a text  PrintWriter  is created.
     * enc - stream encoding if the format is not the object format. If it is null the JVM default
     * is used.
     *
     * @param out output stream
     * @param fmtWithOpts format description
     * @param enc stream encoding
     * @throws MolExportException
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public MolExporter(OutputStream out, String fmtWithOpts, String enc) throws MolExportException, IOException, IllegalArgumentException {
        init(out, fmtWithOpts, false, null, enc);
    }

    /**
     * construct a new MolExporter object for format  and  options. The  fmtOpt  format/option
     * string  is  in  the  same  format  as  for  functions
     * MFileFormatUtil.createExportModule().
     * Depending on the selected format the constructor creates different streams. For example if
     * the beldetia.struc.Molecule object format is selected then an ObjectOutputStream will be
     * constructed on top of the stream  out  . For any other formats a text  PrintWriter  is created.
     * enc - stream encoding if the format is not the object format. If it is null the JVM default
     * is used.
     *
     * @param out output stream
     * @param fmtWithOpts format description
     * @param useSysEOL if set to true then system default end-of-line separater character  will be used.
     * @param incFields an array of string which names molecule fields which will be included
     * in the exported structure.
     * @param enc stream encoding
     * @throws MolExportException
     * @throws IOException
     * @throws IllegalArgumentException
     */
    public MolExporter(OutputStream out, String fmtWithOpts, boolean useSysEOL, String[] incFields, String enc) throws MolExportException, IOException, IllegalArgumentException{
        init(out, fmtWithOpts, useSysEOL, incFields, enc);
    }

    /**
     * @param out output stream
     * @param fmtopts format description
     * @param useSysEOL if set to true then system default end-of-line separater character  will be used.
     * @param incFields an array of string which names molecule fields which will be included
     * in the exported structure. Currently this argument is only accepted if the
     * requested is format is CXSMILES/SMILES/CXSMARTS/SMARTS.
     * @param enc stream encoding if the format is not the object format. If it is null the JVM default
     * is used.
     */
    private void init(OutputStream out, String fmtopts, boolean useSysEOL, String[] incFields, String enc) throws MolExportException, IOException, IllegalArgumentException {

        this.outputStream = out;

        this.useSystemLineSeparator = useSysEOL;

        Object o;
        int i;

        // The format name is the text before the first ':'; with no ':' the whole string is the
        // name, e.g. "smiles:a" gives "smiles".
        i = fmtopts.indexOf(':');
        format = fmtopts.substring(0, i >= 0 ? i : fmtopts.length());
        if (format.equals("beldetia.struc.Molecule")) {
            objectOutputStream = new ObjectOutputStream(out);
            exportModule = null;

        } else if (format.equals("null")) {
            objectOutputStream = null;
            exportModule = null;            
        } else {
            if ((exportModule = MFileFormatUtil.createExportModule(fmtopts)) == null) {
                throw new MolExportException("Cannot export in \"" + format + "\" format.");
            }
        }

        if (exportModule != null) {
	    // save the format string !
	    fmtopts1 = fmtopts;
	    this.encoding = enc;
            String e = null;

            // setting encoding as format option
            fmtopts = exportModule.setEncoding(fmtopts, enc);
            if ((e = exportModule.getEncoding()) != null) {
                enc = e;
            }

            if (null != incFields) {
                 if (fmtopts.startsWith("smiles") ||
                     fmtopts.startsWith("smarts") ||
                     fmtopts.startsWith("cxsmiles") ||
                     fmtopts.startsWith("cxsmarts")) {
                    StringBuffer sbuf;

                    sbuf = new StringBuffer();
                    // Adds the tab field option, joined with ',' if options already follow a ':'
                    // and with ':' if not. For example, "smiles" with fields {"ID","NAME"} becomes
                    // "smiles:T:ID:NAME".
                    sbuf.append((fmtopts.indexOf(':') >= 0) ? ",T" : ":T"); // append TAB field
                    for (int j = 0; j < incFields.length; j++) {
                         sbuf.append(":");
                         sbuf.append(incFields[j]);
                    }

                    fmtopts = fmtopts + sbuf.toString();
                 }
            }

            // Note: enc can be null i.e. default
            if (enc == null) {
                this.printWriter = new OutputStreamWriter(out);
            } else {
                this.printWriter = new OutputStreamWriter(out, enc);
            }

	    // for multithreading
	    fmtopts2 = fmtopts;

            // open() may return a header, which is written before any molecule.
            if ((o = exportModule.open(fmtopts)) != null) {
                writeObject(o);
            }
        } else {
            this.printWriter = null;
        }
        // Both constructors reset the counter here, so the header is never counted.
        writeCount = 0L;
    }

    /**
     * Starts concurrent conversion of the written molecules with the given number of worker threads.
     */
    public void startConcurrentProcessor(int nthreads) throws ExecutionException {

	System.err.println("MolExporter.startConcurrentProcessor(), nthreads = " + nthreads);
	// Processor type passed unchanged to ConcurrentProcessors.create.
	int processorType = 1;

 	inputProducer = new MInputProducer();

	workUnitFactory = new MWorkUnitFactory();

	writerTask = new FutureTask(new Writer());
	writerThread = new Thread(writerTask);

	try {

	    concurrentProcessor = 
		ConcurrentProcessors.create(processorType, 
					    inputProducer, 
					    workUnitFactory);
	    
	    // A value of zero or less keeps the processor's default worker count.
	    if(nthreads > 0) {
		concurrentProcessor.setWorkerThreadCount(nthreads);
	    }
	
	    concurrentProcessor.start();
	    // The writer starts only after the processor, because its loop queries concurrentProcessor
	    // at once.
	    writerThread.start();

	} catch (ExecutionException e) {
	    
	    if(concurrentProcessor != null) {
		try {
		    concurrentProcessor.cleanup();
		} catch (Exception f) {}
	    }
	    // Clearing the field keeps write() on the single-threaded path after a failed start.
	    concurrentProcessor = null;
	    throw e;
	}
    }

    /**
     * return the name oif the molecule exporter format selected at creation time
     *
     * @return a string describing the format name
     */
    public String getFormat() {
        return format;
    }

    public boolean isCleanable() {
        return (exportModule != null) ? exportModule.isCleanable() : true;
    }

    /**
     * writes a molecule insto the underlying stream. If the exporter was crated for text format
     * it will send text to a PrintWriter. Similarly, if it was created for object format it will send
     * byte seqence by ObjectOutputStream.
     *
     * @param m a molecule
     * @throws MolExportException
     * @throws IOException if problems occur while writing to the stream
     */
    public void write(Molecule m) throws MolExportException, IOException {
        Object o;

        if (exportModule != null) {
	    // if multithreading submit object and close() will
	    // collect them
	    if(concurrentProcessor != null) {
		try {
		    inputProducer.put(m);
		} catch (InterruptedException e) {
		    // An interrupt is only printed, so that molecule is dropped but still counted.
		    e.printStackTrace();
		}
	    } else {
		o = exportModule.convert(m);
		writeObject(o);
	    }

            writeCount++;
        } else if (objectOutputStream != null) {
            // A clone is serialized so later changes to m do not affect the stream.
            objectOutputStream.writeObject(m.clone());
        } else if (!format.equals("null")) {
            throw new IOException("MolExporter cannot write into closed file");
        }
    }

    /**
     * when file was opened by an export module this method will close the stream
     *
     */
    public void close() throws MolExportException, IOException {
        close(C_CLOSE_STREAM);
    }

    /**
     * when opt is C_CLOSE_STREAM it closes the stream, when it is set C_FLUSH_STREAM then this method
     * will try to flush the underlying stream if possible.
     *
     * @param opt ( C_CLOSE_STREAM | C_FLUSH_STREAM )
     */
    public void close(int opt) throws MolExportException, IOException {
        Object o;

	if(concurrentProcessor != null) {
	    // Queued molecules must be converted and written before the module's trailer below, or the
	    // trailer would precede them.
	    flushConcurrentProcessor();
	}

        if (exportModule != null) {
            // close() may return a trailer that must follow every molecule; nulling the module
            // makes a repeated close skip it.
            o = exportModule.close();
            writeObject(o);
            exportModule = null;
        }

        if (objectOutputStream != null) {
            // C_CLOSE_STREAM takes precedence when both bits are set; with neither bit set the
            // stream is left as is but still released.
            if ((opt & C_CLOSE_STREAM) != 0) {
                objectOutputStream.close();
            } else if ((opt & C_FLUSH_STREAM) != 0) {
                objectOutputStream.flush();
            }
            objectOutputStream = null;
        } else if (printWriter != null) {
            if ((opt & C_CLOSE_STREAM) != 0) {
                printWriter.close();
            } else if ((opt & C_FLUSH_STREAM) != 0) {
                printWriter.flush();
            }
            printWriter = null;
        }
        outputStream = null;
    }

    /**
     * flush the underlying stream
     */
    public void flush() throws MolExportException, IOException {
	if(concurrentProcessor != null) {
	    // This ends concurrent mode for good; later writes convert on the caller's thread.
	    flushConcurrentProcessor();
	}
	
	if (objectOutputStream != null) {
	    objectOutputStream.flush();
        } else if (printWriter != null) {
	    printWriter.flush();
	}
    }

    private void flushConcurrentProcessor() throws MolExportException {

	// Stops the producer so the Writer's loop can end once the queue is drained.
	inputProducer.close();
	Exception failure = null;
	try { 
	    // wait until writer finish
	    writerTask.get();
	    writerThread.join();
	    concurrentProcessor.cleanup();
	} catch (Exception e) {
	    e.printStackTrace();
	    failure = e;
	}
	// dispose all allocated resources
	workUnitFactory.close();
	inputProducer = null;
	workUnitFactory = null;
	writerTask = null;
	writerThread = null;
	concurrentProcessor = null;
	if (failure != null) {
	    throw new MolExportException("Concurrent export failed: " + failure);
	}
    }

    /**
     * free up any system resources occupied by this object
     */
    protected void finalize() throws MolExportException, IOException {
        Object o;

        // Writes any pending trailer but only flushes the stream and never closes it, since the
        // caller owns it.
        if (exportModule != null) {
            o = exportModule.close();
            writeObject(o);
            exportModule = null;
        }

        if (objectOutputStream != null) {
            objectOutputStream.flush();
        } else if (printWriter != null) {
            printWriter.flush();
        }
    }

    /**
     * Writes exported data. If o is of String type then it will be written
     * with the text writer, if it is a byte array it will be written directly
     * to the underlying output stream.
     *
     * @param o data to write
     * @throws IOException if writing fails
     */
    private void writeObject(Object o) throws IOException {
        if (o == null) {
            return;
        }

        if (o instanceof String) {
            String s;
            int index;

            s = (String)o;
            // Replaces each '\n' with NL. A trailing '\n' still gets NL, because the loop ends
            // only when index passes the end, e.g. "a\nb\n" gives "a"+NL+"b"+NL.
            if (useSystemLineSeparator) {
                int eolindex;

                index = 0;
                do {
                    eolindex = s.indexOf('\n', index);
                    if (eolindex >= 0) {
                        printWriter.write(s, index, eolindex - index);
                        printWriter.write(NL, 0, NL.length());
                    } else {
                        printWriter.write(s, index, s.length() - index);
                        eolindex = s.length();
                    }
                    index = eolindex + 1;
                } while (index < s.length());
                printWriter.flush();
            } else {
                printWriter.write(s, 0, s.length());
                // adding end of line if missing
                if (! s.endsWith("\n")) {
                    printWriter.write('\n');
                }
                printWriter.flush();
            }
        } else if (o instanceof byte[]) {
            byte data[] = (byte [])o;

            // Byte output bypasses printWriter; that is safe only because the writer is flushed
            // after every string.
            outputStream.write(data);
            outputStream.flush();
        }
    }
}
