package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Loads molecules, abbreviated groups or a script from a stream, local file, URL or inline molfile
 * string. When it finishes, it reports to the Handler. run() works on the thread from
 * startThread() or when called directly.
 */
public class MolLoader implements Runnable {
	public static final long MOL_ID = -1;
	public static final long ADD_ID = -2;
	/** Minimum constant ID used with templates. */
	public static final int TTMPL_MIN = 0x10000;
	/** Maximum constant ID used with templates. */
	public static final int TTMPL_MAX = 0x100ff;
	/** Maximum constant ID used with "normal" templates. */
	public static final int TTMPL_NORMAX = TTMPL_MAX - 1;
	/** The ID of the template representing an X atom. */
	public static final int TTMPL_X = TTMPL_NORMAX + 1;
	/** Minimum constant ID used with templates. */
	public static final int TMPL_MIN = 0x10100;
	
	/** Lowest user template index. */
	public static final int USRTMPL_MIN_INDEX = 128;
	
	/** Highest user template index. */
	public static final int USRTMPL_MAX_INDEX = 255;
	
	/**
	 * The maximum ID used for usable templates.
	 * Other constant IDs will begin from the next multiple of 256
	 * after this one.
	 */
	public static final int TMPL_MAX = TMPL_MIN + USRTMPL_MAX_INDEX;
	/** An ID constant for a file that contains the abbreviated groups defined in the current
	 *  <CODE>View</CODE>.
	 */
	public static final int ABBREVGROUPS = TMPL_MAX + 1;
	/** Number of instances not yet finalized. */
	private static int numberOfInstances = 0;

	/**
	 * A basic handler interface for MolLoader subscribers.
	 */
	public static interface Handler {

		/**
		 * The method to call when the loading process is finished.
		 */
		public boolean molLoaderFinished(MolLoader loader);

		/**
		 * Returns the cached molecules for the given path, or null.
		 */
		public Molecule[] getFromMolCache(String name);

	}

/* 
 * INSTANCE VARIABLES
 */

	// This is a worker instance: no constructors need to be synchronized.

	// support threading
	private Thread myThread = null;
	private boolean secondRun = false;

	// input sources
	private URL baseURL = null;
	private InputStream inputStream = null;
	private File molfileFile = null;
	private URL molfileURL = null;
	private String molfileContents = null;
	private String molfilePath = null;
	private String molfileFormat = null;

	// loaded results
	private Molecule[] loadedMolecules = null;
	private String loadedAbbrevGroups = null;
	private Vector scriptCode = null;

	// pertaining to my birth & existence
	private Handler theHandler = null;
	private ErrorDisplay errorDisplay = null;
	private HourglassHandler hourglassHandler = null;
	private long myIdentifier = 0;
	private String importOptions = null;
	private boolean iamDead = false;
	private boolean isScript = false;
	private int debugLevel = 0;
	private String licenseEnvironment;

	
/* 
 * INSTANCE CONSTRUCTORS
 */

	// Instance creation constructors.
	public MolLoader(InputStream in, String fmtopts, long id, Handler handler,
			ErrorDisplay errdisp, HourglassHandler hourglass, boolean script,
			int debug) {
		myIdentifier = id;
		theHandler = handler;
		errorDisplay = errdisp;
		hourglassHandler = hourglass;
		debugLevel = debug;
		// Only the format name is kept here. The full string goes to importOptions so that
		// loadMol() can split off the encoding itself.
		String[] parts = MFileFormatUtil.splitFormatAndOptions(fmtopts);
		molfileFormat = parts[0];
		importOptions = fmtopts;
		// A non-null vector is what marks script mode; run() tests scriptCode, not a flag.
		scriptCode = script ? new Vector(): null;
		inputStream = in;
		++numberOfInstances;
	} // new MolLoader(InputStream)


	public MolLoader(URL base, String s, long id, Handler handler,
			ErrorDisplay errdisp, HourglassHandler hourglass, String fmtopts,
			boolean script, int debug) throws MalformedURLException {
		myIdentifier = id;
		theHandler = handler;
		errorDisplay = errdisp;
		hourglassHandler = hourglass;
		debugLevel = debug;
		// theHandler must already be set, because init() may call molLoaderFinished() for an empty
		// source.
		init(base, s, fmtopts, script);
		++numberOfInstances;
	} // new MolLoader(URL|File)

	// Method is synchronized only to ensure that the assignment of myThread is
	// in a coherent state.
	public synchronized void startThread() {
		// Only the first call starts a thread; later calls do nothing while myThread is set.
		if (myThread == null) {
			Thread t = new Thread(this, "MRV-MolLoader(" + myIdentifier + ")");
			myThread = t;
			t.start();
		}
	} // startThread(void)


	public boolean isAlive() {
		// Read once into a local, since die() may clear myThread from another thread.
		Thread t = myThread;
		return t != null && t.isAlive();
	} // isAlive()

	/**
	 * Sets the license environment passed to the importer.
	 */
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}


	// *NOT* synchronized, because it is only called by the constructors.
	private void init(URL base, String source, String fmtopts,
			boolean script) throws MalformedURLException {
		importOptions = fmtopts;
		baseURL = base;
		scriptCode = script ? new Vector(): null;
		// An empty source finishes at once, inside the constructor. A non-script loader gets one
		// empty RgMolecule, and run() then returns without notifying again.
		if (source == null || source.equals("")) {
			iamDead = true;
			if (!script) {
				loadedMolecules = new Molecule[1];
				loadedMolecules[0] = new RgMolecule();
			}
			theHandler.molLoaderFinished(this);
			return;
		}				
		// Without a base URL, try the argument as a local file first.
		if (base == null) {
			// Without a base URL, an existing local file wins over URL and inline interpretation.
			// Its path is kept for the cache lookup in run().
			try {
				File f = new File(source);
				if (f.exists()) {
					molfileFile = f;
					molfilePath = source;
					return;
				}
			} catch (Exception ex) {
				// it's okay
			}
		}
		if (!script) {
			if (MFileFormatUtil.isURLOrFileName(source)) {
				molfileURL = (base == null) ? new URL(source) : new URL(base,
						source);
				molfilePath = source;
				return;
			}
			// An inline molfile may use backslashes as line separators:
			// they are removed, and replaced by newlines if the string
			// contains no line breaks.
			boolean nocr = (source.indexOf('\r') == -1 && source.indexOf('\n') == -1);
			
			// mend > 2 keeps mend - 3 in range. With no line breaks, "a\\b\\M  END" becomes
			// "a\nb\nM  END". A string that already has line breaks just loses its backslashes.
			int mend = source.indexOf("M  END");
			if (mend > 2 && 
			    (source.charAt(mend-1) == '\\' || 
			     source.charAt(mend - 2) == '\\' || 
			     source.charAt(mend - 3) == '\\')) {
				StringBuffer sbuf = new StringBuffer();
				for (int i = 0; i < source.length(); ++i) {
					char c = source.charAt(i);
					if (c != '\\') {
						sbuf.append(c);
					} else if (nocr) {
						sbuf.append('\n');
					}
				}
				source = sbuf.toString();
			}	
		}
		// Otherwise, interpreting the argument string verbatim as a molfile.
		molfileContents = source;
	} // init(URL, String, String, boolean)


	public boolean isSecondRun() {
		return secondRun;
	} // isSecondRun()


	public void initSecondRun(Handler handler, HourglassHandler hourglass) {
		secondRun = true;
		theHandler = handler;
		hourglassHandler = hourglass;
	} // initSecondRun(Handler handler, HourglassHandler hourglass)


	public boolean contentsSpecified() {
		return molfileContents != null;
	} // contentsSpecified(void)


	public static int getNumInstances() {
		return numberOfInstances;
	} // getNumInstances(void)

	// Static methods.
	public static MRecordImporter createImporter(MolInputStream mis, String opts)
			throws IOException, SecurityException {
		return createImporter(mis, opts, 0, false);
	} // createImporter(MolInputStream, String)


	public static MRecordImporter createImporter(MolInputStream mis,
			String opts, int debug) throws IOException, SecurityException {
		return createImporter(mis, opts, debug, false);
	} // createImporter(MolInputStream, String, int)


	private static MRecordImporter createImporter(MolInputStream mis, String opts,
			int debug, boolean tmpl)
			throws IOException, SecurityException
	{
		String fmt = mis.getFormat();
		try {
			// Any options after ':' are ignored when comparing format names.
			final int i = fmt.indexOf(':');
			if (i >= 0) {
				fmt = fmt.substring(0, i);
			}
			if (tmpl &&
					(fmt.equals("csmol") ||
					 fmt.equals("sdf") || fmt.equals("cssdf") ||
					 fmt.equals("rgf") || fmt.equals("csrgf") || 
					 fmt.equals("rxn") || fmt.equals("csrxn") ||
					 fmt.equals("rdf") || fmt.equals("csrdf")))
			{
				// Templates in these formats get "Xsg" prepended to the caller's options.
				opts = (opts == null) ? "Xsg" : ("Xsg," + opts);
			}
			return new MRecordImporter(mis, opts);
		}
		catch (SecurityException sex) {
			// Security errors, class-change errors and IOExceptions propagate unchanged; anything
			// else is wrapped in an IOException naming the bare format.
			throw sex;
		}
		catch (Throwable ex) {
			if (debug > 1) {
				System.err.println("Could not create importer module: " + ex);
				ex.printStackTrace();
			}
			if (ex instanceof IncompatibleClassChangeError) {
				throw (IncompatibleClassChangeError)ex;
			}
			if (ex instanceof IOException) {
				throw (IOException)ex;
			}
			throw JavaLangUtil.newIOException(
				"Cannot import file in format " + fmt, ex
			);
		}
	} // createImporter(MolInputStream, String, int, boolean)


	public void run() {
		// Necessary in case this method is externally called outside of a thread.
		Handler handler = theHandler;

		// The fields are cleared so the loader keeps no reference after the run. A second run
		// needs initSecondRun() to set them again.
		theHandler = null;
		hourglassHandler = null;

		// A second run rereads nothing; it only hands the already loaded data to the new handler.
		if (secondRun) {
			handler.molLoaderFinished(this);
			return;
		}

		if (iamDead) {
			return;
		}

		if (scriptCode == null && molfilePath != null) {
			// Abbreviated groups are never taken from the cache.
			if (getId() == ABBREVGROUPS) {
				loadedAbbrevGroups = null;
			} else {
				// On a cache hit no stream is opened.
				loadedMolecules = handler.getFromMolCache(molfilePath);
				if (loadedMolecules != null) {
					handler.molLoaderFinished(this);
					return;
				}
			}
		}
		
		try {
			if (inputStream == null) {
				if (molfileFile != null) {
					inputStream = new FileInputStream(molfileFile);
				} else if (molfileURL != null) {
					// If access is denied, inputStream stays null. Nothing is loaded, and the
					// handler is still notified with getMols() returning null.
					try {
						URLConnection conn = molfileURL.openConnection();
						inputStream = conn.getInputStream();
					} catch (SecurityException sex) {
						// Access to the URL was denied.
						errorDisplay.firewallError(sex, null);
					}
				} else if (molfileContents != null) {
					inputStream = new StringBufferInputStream(molfileContents);
				} else {
					throw new IOException("argument is not recognized as a URL or a string of molfile contents");
				}
			}

			// The loader may have been killed while opening the stream.
			if (iamDead) {
				return;
			}
			
			if (inputStream != null) {
				if (scriptCode == null) {
					if (getId() == ABBREVGROUPS) {
						loadAbbrevGroups();
					} else {
						loadMol();
					}
				} else {
					loadScript();
				}
			}
		} catch (Throwable ex) {
			if (debugLevel > 1) {
				System.err.println("Could not run molecule loader: " + ex);
				ex.printStackTrace();
			}
			// Errors raised after die() are not reported.
			if (iamDead) {
				return;
			}

			// This return skips the handler notification at the end of run().
			if (ex instanceof IncompatibleClassChangeError) {
				errorDisplay.error(ex);
				return;
			}

			StringBuffer sbuf = new StringBuffer();
			sbuf.append((scriptCode == null) ? "Molfile" : "Script");
			if (ex instanceof FileNotFoundException) {
				sbuf.append(" not found.\n");
			} else {
				sbuf.append(" cannot be loaded because an error occured:\n");
				sbuf.append(ex.toString());
				sbuf.append('\n');
			}

			// The message ends with the id in hex, so id 0x10100 shows as "#10100", followed by
			// the URL if there is one.
			sbuf.append("\n#");
			sbuf.append(Long.toHexString(myIdentifier));
			if (molfileURL != null) {
				sbuf.append(" = ");
				sbuf.append(molfileURL.toString());
			}
			errorDisplay.error(sbuf.toString(), ex);
		} finally {
			// Any open stream is closed here, including one passed to the constructor.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}

		// A loader killed during the run never notifies its handler.
		if (iamDead) {
			return;
		}

		handler.molLoaderFinished(this);
	} // run(void)

	// Static methods.
    
	 /**
	 * Reads the members of a multi-structure file and adds each of them as
     * different
     *  atom sets to the original molecule 
     *
     * @param mi MRecordImporter to import molecule.
     * @param m Molecule to import the atom sets to.
     */
    public static Molecule readMultiSet(MRecordImporter mi,Molecule m) throws MRecordParseException,MolFormatException,IOException
    {
        Molecule tmp = (Molecule) m.newInstance();

        //read the first structure into m
        if( mi.readMol(m) != m)
            return null;

        //counter to add set sequence number to atom sets
        int setSeq = 1;
        // Each pass needs a fresh instance, because the fused atoms now belong to m. The first
        // structure keeps its own sets; later ones are numbered 1, 2, ...
        for (;mi.readMol(tmp) != null; tmp = (Molecule) m.newInstance())
        {    
            tmp.setAtomSetSeqs(setSeq++);
            //add the new atoms to molecule
            m.fuse(tmp);
            //set end position of m to the end position of the fused one
            m.setEndPosition(tmp.getEndPosition());
         }
        return m;
    }

	// If called when a thread is running, the thread stops as soon as possible.
	public void die() {
		// Nothing is interrupted; run() stops at its next iamDead check, and a blocking read runs
		// on until it returns.
		iamDead = true;
		baseURL = null;
		inputStream = null;
		molfileFile = null;
		molfileURL = null;
		molfileContents = null;
		molfilePath = null;
		importOptions = null;

		theHandler = null;
		hourglassHandler = null;

		// My thread can't kill itself of course.
		myThread = null;
	} // die(void)


	// Like die(), but also frees the loaded data.
	public void clear() {
		die();
		loadedMolecules = null;
		loadedAbbrevGroups = null;
		scriptCode = null;
	} // clear(void)


	public long getId() {
		return myIdentifier;
	} // getId(void)
           
           
	public Molecule[] getMols() {
		return loadedMolecules;
	} // getMols(void)
    

	public String getAbbrevGroups() {
		return loadedAbbrevGroups;
	} // getAbbrevGroups(void)
   

	public Vector getScript() {
		return scriptCode;
	} // getScript(void)


	public File getFile() {
 		return molfileFile;
	} // getFile(void)
           
           
	public String getPath() {
		return molfilePath;
	}


	public boolean isAnimated() {
		Molecule[] m = loadedMolecules;
		// True only for more than one molecule read as xyz, such as a multi-frame xyz file.
		if (m.length > 1 && m[0] != null) {
			String f = m[0].getInputFormat();
			if (f != null) {
				return f.equals("xyz");
			}
		}
		return false;
	}

/* 
 * PRIVATE-USE METHODS 
 */

	private void loadMol() throws Exception {
		String[] encopts = MFileFormatUtil.getEncodingFromOptions(importOptions);
		String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(encopts[1]);

		int result = MFileFormatUtil.preprocessFormatAndOptions(fmtopts);
		// The format comes from the options first, then from the constructor, then from the path.
		if (fmtopts[0] == null) {
			if (molfileFormat != null) {
				fmtopts[0] = molfileFormat;
			} else if (molfilePath != null) {
				fmtopts[0] = MFileFormatUtil.getUnguessableFormat(molfilePath);
			}
		}

		MolInputStream mis = new MolInputStream(
			inputStream, fmtopts[0], encopts[0], molfilePath
		);
		// Template ids span TMPL_MIN..TMPL_MAX inclusive, that is 0x10100..0x101FF, which is 256
		// ids.
		boolean istmpl = (getId() >= MolLoader.TMPL_MIN && getId() <= MolLoader.TMPL_MAX);
		MRecordImporter mi = MolLoader.createImporter(mis, fmtopts[1], debugLevel, istmpl);
		mi.setLicenseEnvironment(licenseEnvironment);

		// With flag bit 1 set, all structures are fused into one molecule.
		Vector docs = ((result & 1) != 0) ? null: new Vector();

		RgMolecule combined = new RgMolecule();
		if (iamDead) { return; }

		int setSeq = 0;
		MDocument doc = null;

		while ((doc = mi.readDoc()) != null) {
			Molecule m = (Molecule)doc.getMainMoleculeGraph();
			if (docs != null) {
				docs.addElement(m);
				m = new RgMolecule();
				doc = new MDocument(m);
			} else {
				// Fused sets are numbered from 0 here, unlike in readMultiSet().
				m.setAtomSetSeqs(setSeq);
				combined.fuse(m);
				combined.setEndPosition(m.getEndPosition());
			}

			// Yielding lets die() from another thread take effect between records.
			Thread.yield();
			if (iamDead) { return; }

			++setSeq;
		}

		// In separate mode empty input gives an empty array; in fused mode it gives one empty
		// RgMolecule.
		if (docs != null) {
			loadedMolecules = new Molecule[docs.size()];
			docs.copyInto(loadedMolecules);
		} else {
			// Attach the combined molecule to a document.
			MDocument dummy = new MDocument(combined);
			loadedMolecules = new Molecule[1];
			loadedMolecules[0] = combined;
		}
	} // loadMol(void)


	private void loadAbbrevGroups() throws Exception {
		StringBuffer sb = new StringBuffer();
		String s;
		// The platform default charset is used. Lines are rejoined with '\n', and the last line
		// also gets one.
		Reader reader = new InputStreamReader(inputStream);
		LineNumberReader lr = new LineNumberReader(reader);
		do {
			s = lr.readLine();
			if (s != null) {
				sb.append(s);
				sb.append('\n');
			}
		} while (s != null);

		loadedAbbrevGroups = sb.toString();
	} // loadAbbrevgroups(void)


	private void loadScript() throws Exception {
		MarvinModule scripter = null;
		try {
			// The module is loaded by name; a denied load is reported as a firewall error and
			// counts as finished.
			scripter = (MarvinModule)MarvinModule.load(
				"view.RasMolScripter", hourglassHandler
			);
		} catch (SecurityException sex) {
			if (iamDead) { return; }
			errorDisplay.firewallError(sex, null);
			return;
		}

		// Base URL and output vector must be set before the stream, because that call runs the
		// parse that fills scriptCode.
		scripter.modfunc(baseURL);					// Set the baseURL.
		scripter.modfunc(scriptCode);				// Set the output buffer.

		Object ret = scripter.modfunc(inputStream);	// And parse!

		// If an exception of some sort was thrown, handle it.
		if (ret != null && ret instanceof Exception) {
			throw (Exception)ret;
		}
	} // loadScript(void)

	protected void finalize() throws Throwable {
		super.finalize();
		// The count includes every constructed loader until the garbage collector finalizes it.
		--numberOfInstances;
	} // finalize(void)
} // MolLoader
