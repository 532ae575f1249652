/*
 * Converts chemical structure inputs to an output format, working like a command-line converter.
 * createMolConverter turns an argument array into input sources, per-input options and processing
 * flags, and builds a converter whose constructor wraps the output in a MolExporter. main then
 * calls convert repeatedly until it returns false. Each call reads one document from the current
 * input through a MolInputStream and MolImporter, then filters and transforms its structures
 * (field conditions, largest fragment, hydrogen removal, coordinate cleaning, R-group fusion)
 * before writing them. Cursor fields such as the input index, molecule index and bytes read are
 * shared by convert, convert0, printError and main. exit either ends the JVM or throws, depending
 * on whether mainWithoutExit started the run.
 */
package beldetia.formats;

import beldetia.formats.recognizer.NucleicAcidRecognizer;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolFragLoader;
import beldetia.struc.CGraph;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.util.IntRange;
import beldetia.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Class with which a molecule converter program may be written
 */
public class MolConverter {

    /**
     * Platform line separator. It ends every help line written by writeHelpTo and is used where
     * format lists wrap.
     */
    private static final String NL = System.getProperty("line.separator");
    
    /**
     * Buffer whose document is handed to every readDoc call as the target to read into, in both
     * the conversion loop and the field-collecting pre-pass.
     */
    private RgMolecule molBuf = new RgMolecule();
    
    /**
     * Stream for the input being read at the moment. convert replaces it when it opens the next
     * input, convert0 reads its file pointer to count bytes, and printError reads its line count.
     */
    private MolInputStream  molInputStream = null;
    /**
     * Importer over molInputStream. It stays null when building it failed while errors are ignored
     * (-g); convert0 then returns false at once, so that input yields no molecules.
     */
    private MolImporter molimp = null;
    private MolExporter exporter = null;
    /**
     * Set only by the constructors that take an output file name; otell and close refuse to work
     * without it.
     */
    private RandomAccessFile oraf = null;
    /**
     * True when -2 or -3 was given. Structures are then cleaned whatever their input format, not
     * only zero-dimensional SMILES-family input.
     */
    private boolean forceCleaning = false;
    /**
     * Dimension passed to clean; 0 (option -0) also switches off the automatic cleaning that
     * convert0 would otherwise do for SMILES input.
     */
    private int cleanDim = 2;
    private String cleanOpts = null;
    /**
     * Zero-based atom indexes from -2:F...; when non-null, partialClean keeps these atoms fixed
     * instead of running a full clean.
     */
    private int[] cleanFixedAtoms = null;
    
    /**
     * Each element is an InputStream, a File or a String path. inOptions is a parallel list, and
     * both are read at the same index, so they must have equal length.
     */
    private List<Object> inFiles;
    private List<String> inOptions;
    /**
     * Index into inFiles of the input being read; -1 until the first convert call opens
     * inFiles[0].
     */
    private int inFileIndex;
    /**
     * Zero-based index of the document being read from the current input, reset to -1 when an
     * input ends. Example: a three-molecule file reaches 3 on the call that finds no more data, so
     * the message reports "Converted 3".
     */
    private int inMolIndex;
    /**
     * Sum of the file-pointer advances across all inputs; main divides it by the total input
     * length to print a percentage.
     */
    private long inBytesRead;
    /**
     * 0 prints nothing extra, 1 adds per-input summaries and progress, 2 or more also prints
     * "Reading file" lines and stack traces.
     */
    private int verbose = 0;
    private boolean ignoreError = false;
    private boolean removeSmallFrags = false;
    private boolean removeH = false;
    private boolean molFieldsToRecords = false;
    /**
     * True while the current importer last returned a document, so the next convert call reads
     * from it again instead of opening the next input.
     */
    private boolean hasMoreMols;    

    /**
     * Parallel arrays filled from the -c option: field name, comparison constant and value text
     * for each condition. All conditions must hold for a structure to be kept.
     */
    private String[] condNames = null;
    /**
     * The comparison constants are ordered by sign like compareTo results, from LESS at -2 to
     * GREATER at 2.
     */
    private static final int LESS =             -2;
    private static final int LESS_OR_EQUAL =    -1;
    private static final int EQUAL =     		 0;
    private static final int GREATER_OR_EQUAL =  1;
    private static final int GREATER =           2;
    private int[] condOPs = null;
    private String[] condValues = null;
    
    /**
     * Canonical encoding names from parseEncodings. An encoding named in an input's own options
     * overrides inputEncoding for that input only.
     */
    private String inputEncoding = null;
    private String outputEncoding = null;
    
    /**
     * Maps an -R option key such as "R", "R1" or "R1:2" to its "file[:range]" argument; null when
     * no -R was given.
     */
    private Properties fuseFragsTable = null;
    
    /**
     * Thread count read from --concurrent; -1 when that option is absent.
     */
    private int nthreads = -1;

    
    /**
     * Main help text. The %{...} macros in it are replaced by writeHelpTo with format lists,
     * wrapped at 80 columns.
     */
    private static final String HELP_BASIC =
"Molecule File Converter, version "+VersionInfo.MARVIN_VERSION+", (C) 1999-2008 BeldeTia Ltd.\n"+
"Usage: molconvert [options] outformat[:export-opts] [files...]\n"+
"Converts the specified files to another format.\n"+
"  Output molecule formats: %{MOLECULE_FORMATS}.\n"+
"  Graphics formats: %{GRAPHICS_FORMATS}.\n"+
"  Archiving formats: %{ARCHIVE_FORMATS}.\n"+
"Options:\n"+
"-h  this help  -Ho output formats help  -Hg  graphics help  -Hi  import options\n"+
"               -H3D   3D coordinate calculation options help\n"+
"-v  verbose    -vv  very verbose, stack trace on error\n"+
"-o < file>       write output to file\n"+
"-s <string>    read SMILES, SMARTS, peptide or IUPAC name (recognize format)\n"+
"-s <string>{format:[options]}  read the string in specified format\n"+
"--smiles <string>   read SMILES        --smarts <string>   read SMARTS\n"+
"--peptide <string>  read a 1- or 3-letter-abbreviated peptide sequence name\n"+
"-e INCHARSET  or -e [INCHARSET]..[OUTCHARSET]  Set the input and/or output\n"+
"       character sets. Examples: UTF-8, ASCII, Cp1250 (Windows Eastern\n"+
"       European), Cp1252 (Windows Latin 1), ms932 (Windows Japanese).\n"+
"   To query the recognized encoding, use molconvert query-encoding [files...]\n"+
"-g  continue with next molecule on error\n"+
"-Y  remove explicit H's                -F  remove small fragments, keep largest\n"+
"-R  < file>[:<range>]       fuse fragments from file\n"+
"                           with specified mol index range\n"+
"                           range syntax: \"-5,10-20,25,26,38-\"\n"+
"                           (e.g. -R frags.mrv:20-) \n"+
"-R<i>  < file>[:<range>]    fuse R<i> definition fragments from file\n"+
"                           in specified index range\n"+
"                           (e.g. -R1 rdef1.mrv:5-8,19) \n"+
"-R<i>:<1|2>  < file>[:<range>]   fuse R<i> definition fragments from file\n"+
"                           in specified index range, filter molecules\n"+
"                           having 1 (2, resp.) attachment points\n"+
"                           (e.g. -R1:2 rdef1.mrv:-3,8-10) \n"+
"-T <f1>:<f2>... print SDfile fields (use \"*\" for all fields) in SMILES export\n"+
"-c \"<f1><OP><value>&<f2><OP><value>&...\"  filtering by the values of fields\n"+
"   in the case of SDfile import. <OP> may be: =,<,>,<=,>=\n"+
"--mol-fields-to-records  convert molecule type fields to separate records\n"+
"-0  skip coordinate calculation for SMILES input\n"+
"-2[:opts][:F<i1>,<i2>,...,<iN>]  2D coordinate calculation\n"+
"                                 (useful if the input is SMILES)\n"+
" 2D opts:  e  make cis/trans either bonds\n"+
" F<i1>,<i2>,...,<iN>  partial clean with atoms i1, i2, ... iN are fixed\n"+
"                      where i1, i2, ..., iN are 1-based atom indexes\n"+
"-3[:opts]  3D coordinate calculation\n"+
" 3D opts:  S{fine}     Find low energy conformer Leave failed fragments intact\n"+
"           S{fast}     Fast clean, if failed, perform fine clean,\n"+
"                       accept any generated structure (default)\n"+
"           S{nofaulty} Same as S{fast}, but leave failed fragments intact.\n"+
"Examples:\n"+
"  molconvert -2:e mol foo.smiles -o foo.mol   (SMILES to Molfile)\n"+
"  molconvert smiles:a bar.mol -o bar.smiles   (Molfile to aromatized SMILES)\n"+
"  molconvert cml:A foo.mol -o foo.cml         (Molfile to CML with arrays)\n"+
"  molconvert sdf *.mol - -o molecules.sdf     (Molfiles + STDIN to SDfile)\n"+
"  molconvert query-encoding *.sdf             (queries detected encodings)\n"+
"  molconvert mrv in.mrv -R2:1 rdef.mrv        (fuse R2 definition from file)\n"+
"  molconvert \"jpeg:w100,Q95,#ffff00\" nice.mol -o nice.jpg  (creates 100x100\n"+
"                          JPEG image on yellow background, with 95% quality)\n";
    
    /**
     * Printed by -Ho. It has no macros, so writeHelpTo copies it line by line unchanged.
     */
    private static final String HELP_MOL_FORMATS =
"Output molecule file formats:\n"+
"  cml    CML                     mrv         BeldeTia Marvin Document\n"+
"  mol    MDL Mol, RG or Rxnfile  csmol       BeldeTia Compressed Molfile\n"+
"  rgf    MDL RGfile (.mol)       csrgf       BeldeTia Compressed RGfile (.csmol)\n"+
"  rxn    MDL Rxnfile             csrxn       BeldeTia Compressed Rxnfile\n"+
"  sdf    MDL SDfile              cssdf       BeldeTia Compressed SDfile\n"+
"  rdf    MDL RDfile              csrdf       BeldeTia Compressed RDfile\n"+
"  smiles SMILES                  cxsmiles    BeldeTia Extended SMILES\n"+
"  smarts SMARTS                  cxsmarts    BeldeTia Extended SMARTS\n"+
"                                 abbrevgroup BeldeTia SMILES Abbreviated Groups\n"+
"  inchi  IUPAC InChI             peptide:1   1-letter Peptide Sequence\n"+
"  name   IUPAC Name              peptide:3   3-letter Peptide Sequence\n"+
"  cube   Gaussian Cube           mol2        Tripos Mol2\n"+
"  gjf    Gaussian Output         sybyl       Tripos SYBYL molfile (.mol)\n"+
"  pdb    Protein Data Bank       xyz         MSC XYZ\n"+
"Miscellaneous formats:\n"+
"  gzip  GZIP compressed file  base64      Base64 encoding\n"+
"Export options for various formats:\n"+
"  XXX:a or XXX:+a or XXX:a_gen  general aromatization,\n"+
"  XXX:a_bas  basic aromatization, XXX:a_loose  loose aromatization\n"+
"  XXX:-a  dearomatize\n"+
"  XXX:H   add explicit H atoms, XXX:-H  remove them    (XXX=any format)\n"+
"  MDL:V3  use Extended Molfile Format (MDL=mol,rxn,sdf,rdf)\n"+
"  MDL:b#  scale molecule in such a way that C-C bond lengths will be\n"+
"          # instead of the default 0.825 (MDL=mol,rgf,sdf,csmol,csrgf,cssdf)\n"+
"  pdb:-c     do not store connections\n"+
"  cml:A      use arrays in CML\n"+
"  smiles:0   do not write stereo information in SMILES\n"+
"  smiles:q   check atom equivalences using graph invariants at double bonds\n"+
"               Note: Use this option if you want unique SMILES export\n"+
"  smiles:s   write query smarts (don't write explicit H in bracket) \n"+
"  gzip:X:Y   convert to format X with options Y, then GZIP it\n"+
"  base64:X:Y convert to format X with options Y, then base64-encode it";
    
    /**
     * Printed by -Hg; no macros.
     */
    private static final String HELP_GRAPHICS = 
"Image file formats: jpeg, msbmp, png, ppm. Options are separated by commas.\n"+
"  Common options:\n"+
"    a, +a, -a, a_day, H, -H etc.            (see molconvert -Ho)\n"+
"    w<WIDTH>, h<HEIGHT>, scale<VALUE>,      (size in pixels, magnification)\n"+
"    atsiz<VALUE>, bondw<VALUE>              (atom size, bond width)\n"+
"    #<[aa]rrggbb>,                          (background color)\n"+
"    H_off, H_hetero, H_heteroterm, H_all,   (implicit Hydrogen drawing)\n"+
"    mono, cpk, shapely, group, atomset,     (color scheme)\n"+
"    wireframe, wireknobs, ballstick, spacefill   (rendering style)\n"+
"    noantialias                             (antialiasing off)\n"+
"  Defaults: w200,h200,atsiz0.4,bondw0.18,cpk\n"+
"        2D: #ffffffff,wireframe      3D: #ff000000,ballstick\n"+
"2D vector graphics formats:                 3D graphics formats:\n"+
"  svg    Scalable Vector Graphics             pov    POV-Ray input file\n"+
"         (needs the Apache Batik library)\n"+
"Export options for various formats:\n"+
"  jpeg:Q... JPEG quality (0-100),  default: 90\n"+
"  png:b...  Bits/pixel (24 or 32), default: 24\n"+
"  png:Z...  PNG compression (0-9), default: 9";
    
    /**
     * Printed by -Hi; it describes the {options} suffix that MFileFormatUtil.splitFileAndOptions
     * separates from input file arguments.
     */
    private static final String HELP_IMPORT = 
"Import options can be specified between braces, in one of the following forms:\n"+
"  filename{options}, filename{MULTISET,options},\n"+
"  filename{format:}                 - to skip automatic format recognition\n"+
"  filename{format:options}, filename{format:MULTISET,options}\n"+
"MULTISET is a global option to merge many imported molecules into one that\n"+
"  contains sets.\n"+
"Import options for MDL formats (mol, sdf, rdf, rxn, rgf, csmol, ...):\n"+
"    Xsg    expands all S-groups          Usg  ungroups all S-groups\n"+
"    nomolp reads molecule type data fields ($DTYPE $MFMT and $RFMT) as text\n"+
"Import options for XYZ and PDB (without CONECT records):\n"+
"    f#   set bond length cut-off (default: #=1.12)\n"+
"    b    try to guess bond orders\n"+
"    C#   maximum number of connections for element C is #\n"+
"Import options for SMILES :\n"+
"    f<field>  import field after smiles string\n"+
"Examples:\n"+
"  molconvert smiles \"foo.xyz{f1.4,C4,Cl1}\"\n"+
"     - imports the XYZ file with bond-length cut-off = 1.4, max. number\n"+
"       of Carbon connections = 4 and max. Chlorine connections = 1\n"+
"  molconvert smiles \"foo.xyz{xyz:}\"\n"+
"     - imports file as XYZ, do not try to recognize the file format\n"+ 
"  molconvert smiles \"foo.xyz.gz{gzip:xyz:f1.4C4}\"\n"+
"     - imports file as Gzipped XYZ, with the specified options\n"+
"  molconvert mol \"foo.xyz.gz{gzip:xyz:MULTISET,f1.4C4}\"\n"+
"     - merge molecules into one multi-set molecule and export in mol format\n"+
"  molconvert sdf \"foo.smi{fname,fID}\"\n"+
"     - imports smiles file with name and ID";
    
    /**
     * Printed when a NoClassDefFoundError names a class under the org/apache/batik/ package during
     * setup or conversion.
     */
    private static final String ERROR_BATIK_MISSING =
"No SVG export: Apache Batik library is missing from CLASSPATH\n"+
"It can be downloaded from http://xml.apache.org/batik/";
    
    /**
     * Cleared by mainWithoutExit; exit then throws a RuntimeException instead of ending the JVM.
     */
    private static boolean isExitAllowed = true;
    
    /**
     * Constructs a MolConverter
     * @param in an InputStream with the structure defintion (also if the input
     * is from the command line)
     * @param out output stream
     * @param fmtopts the format name and options of the output
     * @exception MolExportException if there are errors either in the format name,
     * in the options or in the structures
     *
     */
    public MolConverter(InputStream in, OutputStream out, String fmtopts,
                            boolean useSysEOL)
        throws MolFormatException, MolExportException, IOException, IllegalArgumentException
    {
        // A single stream input gets empty options, so convert names no format for it and
        // MolInputStream has to find one.
        inFiles = new ArrayList<Object>();
        inFiles.add(in);
        inOptions = new ArrayList<String>();
        inOptions.add("");
        init(out,fmtopts,useSysEOL,null);
    }

    /**
     * Constructs a converter which can read either from files specified
     * in the files argument or eventually from the standard input.
     * @param files a vector of file names (String objects) or InputStreams
     * @param out an OutputStream to which the output is written
     * @param fmtopts the format name and options of the output
     * @param useSysEOL <tt>true</tt> if the current platform should be used
     * as EOLs (otherwise UNIX EOL is used)
     * @exception MolExportException if there are errors either in the format name,
     * in the options or in the structures
     */
    public MolConverter(List<Object> files,List<String> options,OutputStream out,String fmtopts,
                            boolean useSysEOL)
        throws MolFormatException, MolExportException, IOException, IllegalArgumentException
    {
        // options must have one entry per element of files, because convert indexes both lists by
        // inFileIndex.
        this.inFiles = files;
        this.inOptions = options;
        init(out,fmtopts,useSysEOL,null);
    }

    /**
     * Constructs a converter which can read either from files specified
     * in the files argument or eventually from the standard input.
     * @param files a vector of file names (String objects) or InputStreams
     * @param out an OutputStream to which the output is written
     * @param fmtopts the format name and options of the output
     * @param useSysEOL <tt>true</tt> if the current platform should be used
     * as EOLs (otherwise UNIX EOL is used)
     * @param incFields a string array of SDF field names, these fields will
     * added to the SMILES as name, like :name>field1>field2
     * @exception MolExportException if there are errors either in the format name,
     * in the options or in the structures
     */
    public MolConverter(List<Object> files,List<String> options,OutputStream out,String fmtopts,
                            boolean useSysEOL,String[] incFields)
        throws MolFormatException, MolExportException, IOException, IllegalArgumentException
    {
        this.inFiles = files;
        this.inOptions = options;
        init(out,fmtopts,useSysEOL,incFields);
    }
    
    /**
    Constructs a converter which can read either from files specified
    in the files argument or eventually from the standard input.
    @param files a vector of file names (String objects) or InputStreams
    @param out an OutputStream to which the output is written
    @param fmtopts the format name and options of the output
    @param useSysEOL <tt>true</tt> if the current platform should be used
    as EOLs (otherwise UNIX EOL is used)
    @param incFields a string array of SDF field names, these fields will
    added to the SMILES as name, like :name&gt;field1&gt;field2
    @param enc a string in the format "inputEncodingName..outputEncodingName",
    i.e. two encoding with two dots as separator, or only an encoding name
    (input encoding only)
    
    @exception MolFormatException if input format cannot be recognized
    @exception MolExportException if output format cannot be recognized
    @exception IOException if there are input/output errors
    @exception IllegalArgumentException if encoding is illegal or not supported
    */
    public MolConverter(List<Object> files, List<String> options,
        OutputStream out, String fmtopts, boolean useSysEOL, String[] incFields,
        String enc)
        throws MolFormatException, MolExportException, IOException,
            IllegalArgumentException {
        // Encodings are parsed before init, because init passes outputEncoding to the MolExporter
        // it builds.
        inFiles = files;
        inOptions = options;
        String[] e = parseEncodings(enc);
        inputEncoding = e[0];
        outputEncoding = e[1];
        init(out, fmtopts, useSysEOL, incFields);
    }

    /**
     * Constructs a converter which can read only from the files specified
     * by its argument
     * @param files the list containing the file names to be read. If
     * this list is empty no stdin reading is possible
     * @param out an OutputStream to which the output is written
     * @param fmtopts the format name and options of the output
     * @param useSysEOL <tt>true</tt> if the current platform should be used
     * as EOLs (otherwise UNIX EOL is used)
     * @exception MolExportException if there are errors either in the format name,
     * in the options or in the structures
     */
    public MolConverter(List<Object> files, OutputStream out,
            String fmtopts, boolean useSysEOL)
        throws MolFormatException, MolExportException, IOException, IllegalArgumentException
    {
        this.inFiles = files;
        this.inOptions = new ArrayList<String>();
        // One empty option string per input keeps inOptions the same length as inFiles.
        for (int i = 0; i < files.size(); i++) {
            inOptions.add("");
        }

        init(out,fmtopts,useSysEOL,null);
    }

    

    public MolConverter(InputStream in, String ofname,
			    String fmtopts, boolean useSysEOL)
        throws MolFormatException, MolExportException, IOException, IllegalArgumentException
    {
        // The output file is opened through RandomAccessFile so otell can report its position and
        // close can close it. The FileOutputStream given to the exporter writes through the same
        // descriptor.
        oraf = new RandomAccessFile(ofname,"rw");
        FileOutputStream fos = new FileOutputStream(oraf.getFD());
        inFiles = new ArrayList<Object>();
        inFiles.add(in);
        inOptions = new ArrayList<String>();
        inOptions.add("");
        init(fos,fmtopts,useSysEOL,null);
    }

    public MolConverter(List<Object> files, String ofname,
			    String fmtopts, boolean useSysEOL)
        throws MolFormatException, MolExportException, IOException, IllegalArgumentException
    {
        oraf = new RandomAccessFile(ofname,"rw");
        FileOutputStream fos = new FileOutputStream(oraf.getFD());
        this.inFiles = files;
        inOptions = new ArrayList<String>();
        for (int i = 0; i < files.size(); i++) {
            inOptions.add("");
        }

        init(fos,fmtopts,useSysEOL,null);
    }

    public MolConverter(List<Object> files, List<String> options, String ofname,
            String fmtopts, boolean useSysEOL)
        throws MolFormatException, MolExportException, IOException, IllegalArgumentException
    {
        // Same as the constructor above, but with caller-supplied per-input options, which must
        // match files in length.
        oraf = new RandomAccessFile(ofname,"rw");
        FileOutputStream fos = new FileOutputStream(oraf.getFD());
        this.inFiles = files;
        this.inOptions = options;
        init(fos,fmtopts,useSysEOL,null);
    }

    private void init(OutputStream out, String fmtWithOpts,
            boolean useSysEOL, String[] incFields)
        throws MolFormatException, MolExportException, IOException, IllegalArgumentException {
        // Cursors start before the first input, so the first convert call skips the "continue
        // current input" branch and opens inFiles[0].
        inFileIndex = -1;
        inMolIndex = -1;
        inBytesRead = 0;
        hasMoreMols = false;
        // The output format and its options are checked here. A bad format name or option surfaces
        // from the constructor before any input is opened.
        exporter = new MolExporter(out, fmtWithOpts, useSysEOL,
            incFields, outputEncoding);
    }
	    
    
    /**
     * Returns a String input as is and a File as its path. A stream input gets a one-based label
     * such as "file 2", and "" comes back when no input is open.
     */
    private String currentFileName() {
	if (inFileIndex >= 0 && inFileIndex < inFiles.size()) {
	    Object o = inFiles.get(inFileIndex);
            if (o instanceof String) {
                return (String)o;
            } else if (o instanceof File) {
                return ((File)o).getPath();
            } else {
                return ("file " + (inFileIndex+1));
            }
        }
        return "";
    }
    
    /**
     * Pre-pass that reads every document of every file input to gather the union of property keys
     * for -T "*". Keys are deduplicated case-insensitively, keeping the first spelling in order of
     * first appearance. Example: keys "MW", "mw" and "Name" give ["MW", "Name"].
     */
    private static String[] collectFieldInfo(
            List<Object> inFiles, List<String> inOptions,
            String inputEncoding, int verbose) throws IOException {
        RgMolecule molBuf = new RgMolecule();
        List<String> pkeyList = new ArrayList<String>();
        // Lower-cased keys go into this set for membership tests, while pkeyList keeps the
        // original spelling and order.
        Set<String> pkeyHash = new TreeSet<String>();
        
        for (int i = 0; i < inFiles.size(); i++) {
        	Object inObj = inFiles.get(i);
            String opts = inOptions.get(i);
            String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
            InputStream in = null;
            String fname = null;
            if (inObj instanceof File) {
                File f = (File)inObj;
                // With no format named in the options, the format is taken from the file name.
                if (fmtopts[0] == null) {
                    String s = f.getName();
                    fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
                }
                in = new FileInputStream(f);
                fname = f.getPath();
            } else if (!(inObj instanceof String)) {
                // Stream inputs, including standard input and -s strings, are skipped, so their
                // keys are never collected.
                continue;
            } else {
                String s = (String)inObj;
                if (fmtopts[0] == null) {
                    fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
                }
                in = new FileInputStream(s);
                fname = s;
            }
            // Splits an encoding setting out of the options and returns it with the remaining
            // options; the converter-wide input encoding fills in when none is given.
            String[] encopts = MFileFormatUtil.getEncodingFromOptions(opts);
            String enc = encopts[0];
            if (enc == null)
                enc = inputEncoding;
            opts = encopts[1];
            MolInputStream mis = null;
            if (in instanceof MolInputStream) {
            	mis = (MolInputStream)in;
            } else {
            	mis = new MolInputStream(in, fmtopts[0], enc, fname);
            }
            if (verbose > 1) {
                String fnameInMsg = "";
                if (fname != null && fname.length() != 0) {
                    fnameInMsg = ": "+fname;
                }
                System.err.println("Reading file "+(i+1)+fnameInMsg+
                    " ("+mis.getFormat()+" format) ... ");
            }
            mis.getFormat();
            MolImporter mi = new MolImporter(mis, opts, enc);
            MDocument doc;

            // Reads until the importer returns null; only the main molecule graph of each document
            // adds keys.
            while ((doc = mi.readDoc(molBuf.getDocument(), molBuf)) != null) {
                MoleculeGraph m = doc.getMainMoleculeGraph();
                String[] keys = m.properties().getKeys();
                for (int j = 0; j < keys.length; j++) {
                    String lkey = keys[j].toLowerCase();
                    if (!pkeyHash.contains(lkey)) {
                        pkeyHash.add(lkey);
                        pkeyList.add(keys[j]);
                    }
                }
            }
            mis.close();
        }
        
        String[] arr = new String [pkeyList.size()];
        pkeyList.toArray(arr);
        return arr;
    }
    
    /**
     * Converts the next chemical structure from the input. This method is
     * not synchronized; it must not be called from within several threads
     * at the same time
     *
     * @return <tt>true</tt> if there are more structures in the input
     */
    public boolean convert() throws MolExportException, IOException
    {
        // Continues the input opened by an earlier call. When convert0 finds no more documents,
        // the summary is printed, the importer closed and the exporter flushed before the loop
        // below moves on to the next input.
        if (hasMoreMols) {
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0) {
                    if (inFileIndex >= 0) {
                        if (verbose > 1) {
                            System.err.print("... ");
                        }
                        System.err.println("Converted "+inMolIndex+
                                        " molecule(s)"+
                                        " from "+currentFileName()+
                                        "{"+molInputStream.getFormat()+"}");
                    }
                }
                inMolIndex = -1;
                molimp.close();    
                exporter.flush();
            }
        }

        // Opens inputs one after another until one yields a document or none remain. Empty or
        // unreadable inputs (the latter with -g) pass through this loop without returning.
        while (!hasMoreMols && inFileIndex < inFiles.size()-1) {
            // read data from another file
            inFileIndex++;
            Object inObj = inFiles.get(inFileIndex);
            String opts = inOptions.get(inFileIndex);
            String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(opts);
            InputStream in = null;
            String fname = null;
            // A stream input is used as given, with only the format named in its options, since it
            // has no file name to guess from.
            if (inObj instanceof InputStream) {
                in = (InputStream)inObj;
            } else if (inObj instanceof File) {
                File f = (File)inObj;
                // With no format in the options, the format is guessed from the file name.
                if (fmtopts[0] == null) {
                    String s = f.getName();
                    fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
                }
                in = new FileInputStream(f);
                fname = f.getPath();
            } else if (inObj instanceof String) {
                String s = (String)inObj;
                if (fmtopts[0] == null) {
                    fmtopts[0] = MFileFormatUtil.getUnguessableFormat(s);
                }
                in = new FileInputStream(s);
                fname = s;
            } else {
                // Only InputStream, File and String elements are accepted in inFiles.
                throw new IOException("internal error:bad object type in files vector: "+
                    inObj.getClass().getName() );
            }
            String[] encopts = MFileFormatUtil.getEncodingFromOptions(opts);
            String enc = encopts[0];
            if (enc == null) {
                enc = inputEncoding;
            }
            opts = encopts[1];
            // A MolInputStream placed directly in inFiles is reused rather than wrapped again.
            if (in instanceof MolInputStream) {
            	molInputStream = (MolInputStream)in;
            } else {
                molInputStream = new MolInputStream(in, fmtopts[0], enc, fname);
            }
            if (verbose > 1) {
                String fnameInMsg = "";
                if (fname != null && fname.length() != 0) {
                    fnameInMsg = ": "+fname;
                }
                System.err.println("Reading file "+(inFileIndex+1)+fnameInMsg+
                    " ("+molInputStream.getFormat()+" format) ... ");
            }
            molInputStream.getFormat();
            // Reset first so that, if the constructor fails and -g is set, convert0 sees null and
            // this input yields nothing instead of reusing the previous importer.
            molimp = null;
            try {
                molimp = new MolImporter(molInputStream, opts, enc);
            } catch (IOException ex) {
                if (!ignoreError) {
                    throw ex;
                }
            }

            // Moves from -1 to 0 for the first document of the newly opened input.
            inMolIndex++;
            hasMoreMols = convert0();
            if (!hasMoreMols) {
                if (verbose > 0) {
                    if (verbose > 1) {
                        System.err.print("... ");
                    }
                    System.err.println("Converted "+inMolIndex+
                                   " molecule(s)"+
                                   " from "+currentFileName());
                }
                inMolIndex = -1;
                // molimp can be null here when its construction failed under -g.
                if (molimp != null) {
                    molimp.close();
                }
                exporter.flush();
            }
        }
        // Once every input is exhausted the exporter is closed. The result is true only when this
        // call read a document, even if filters kept that document from being written.
        if (!hasMoreMols) {
            exporter.close(2);
        }

        return hasMoreMols;
    }

    /**
     * Returns the fragment with the most nodes. Because the test is strict, the first of tied
     * fragments wins: sizes 12, 3, 12 give the first 12-node fragment. With no fragments, the
     * molecule comes back unchanged.
     */
    private Molecule findLargestFragment(Molecule m) {
        CGraph[] frags = m.findFrags(m.getClass());
        int max = -1;
        if (frags.length == 0) {
            return m;
        }
        Molecule largest = null;
        for (int i = 0; i < frags.length; i++) {
            int nc = frags[i].getNodeCount();
            if (nc > max) {
                max = nc;
                largest = (Molecule)frags[i];
            }
        }

        // The molecule's properties, name and comment are copied onto the chosen fragment so
        // fields and titles still reach the output.
        MPropertyContainer mprops = m.properties();
        String[] pkeys = mprops.getKeys();
        for (int i = 0; i < pkeys.length; i++) {
            largest.properties().set(pkeys[i],mprops.get(pkeys[i]));
        }

        largest.setName(m.getName());
        largest.setComment(m.getComment());

        return largest;
    }
    
    /**
     * Reads one document and processes it. It returns true when a document was read, whether or
     * not anything was written, and false at end of input or when no importer exists.
     */
    private boolean convert0() throws MolExportException, IOException
    {
        long fp0, fp;
        if (molimp != null) {
            // The file pointer is sampled around the read, and the difference adds to inBytesRead
            // for main's progress percentage.
            fp0 = molInputStream.getFilePointer();
            MDocument doc = readDoc();
            fp = molInputStream.getFilePointer();
            inBytesRead += fp-fp0;
            if (doc != null) {
                Molecule mol = null;
                // Each chemical structure in the document is filtered and transformed, but only
                // the one that is the document's main graph is kept in mol for writing.
                for (int i = 0; i < doc.getObjectCount(); i++) {
                    MObject mo = doc.getObject(i);

                    if (mo instanceof MChemicalStruct) {
                        Molecule m = (Molecule) ((MChemicalStruct)mo)
                            .getMoleculeGraph();
                        // The original reference is kept because findLargestFragment may replace
                        // m, and the main-graph test below must compare against the graph as read.
                        Molecule m0 = m;
                        String infmt = m.getInputFormat();
                        // Options are dropped from the input format name, so "smiles:f1" becomes
                        // "smiles" for the comparisons below.
                        int colon = (infmt != null)? infmt.indexOf(':') : -1;
                        if (infmt != null && colon >= 0)
                            infmt = infmt.substring(0,colon);
                        String outfmt = exporter.getFormat();
                		// Automatic cleaning applies only to zero-dimensional input read as
                		// SMILES, SMARTS or their extended forms. It also needs cleanDim above 0
                		// (no -0), an exporter that accepts cleaning, and an output other than mrv
                		// or cml. Example: SMILES to mol without options is cleaned in 2D.
                		boolean cleanNeeded = m.getDim() == 0 &&
                			cleanDim > 0 && infmt != null &&
                			(infmt.equals("smiles") || infmt.equals("smarts") ||
                			  infmt.equals("cxsmiles") ||
                			  infmt.equals("cxsmarts")) &&
                			exporter.isCleanable() &&
                			!outfmt.equals("mrv") &&
                			!outfmt.equals("cml");

                        // A structure failing any -c condition is skipped. If it is the main
                        // graph, mol stays null and nothing is written for this document, though
                        // true is still returned.
                        if (condNames != null) {
                            if (!condOK(m)) {
                                continue;
                            }
                        }
                        if (removeSmallFrags) {
                            m = findLargestFragment(m);
                        }
                        if (removeH) {
                            m.implicitizeHydrogens(33);
                        }
                        if (forceCleaning || cleanNeeded) {
                            // With -2:F... the listed atoms stay fixed; otherwise the whole
                            // structure is cleaned with the parsed options.
                            if (cleanFixedAtoms == null) {
                                m.clean(cleanDim,cleanOpts);
                            } else {
                                m.partialClean(cleanDim,cleanFixedAtoms,cleanOpts);
                            }
                        }
                        if (m0 == doc.getMainMoleculeGraph()) {
                            mol = m;
                        }
                    }
                }
                if (mol != null) {
                    // Fragment fusion needs an RgMolecule. A plain molecule is wrapped as the root
                    // of a new one with the same dimension, and the wrapper is what gets written.
                    if (fuseFragsTable != null) {
                        RgMolecule rgmol = null;
                        if (mol instanceof RgMolecule) {
                            rgmol = (RgMolecule)mol;
                        } else {
                            rgmol = new RgMolecule();
                            rgmol.setDim(mol.getDim());
                            rgmol.setRoot(mol);
                        }
                        fuseFragments(rgmol, fuseFragsTable);
                        mol = rgmol;
                    }
                    // With --mol-fields-to-records, molecule-valued fields are written as separate
                    // records after the structure.
                    if (molFieldsToRecords) {
                        writeMolWithFieldsAsRecords(mol);
                    } else {
                        write(mol);
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Each entry's value is split at the first ':' into file and index range. Example:
     * "frags.mrv:20-" reads frags.mrv with range "20-", and a value without ':' reads the whole
     * file. Key "R" loads plain fragments. Key "R1:2" loads members of R-group 1, keeping those
     * with 2 attachment points.
     */
    private static void fuseFragments(RgMolecule mol, Properties fuseFragsTable)
            throws IOException {
        Enumeration keys = fuseFragsTable.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = fuseFragsTable.getProperty(key);
            
            String file = value;
            IntRange range = null;
            int k = value.indexOf(':');
            if (k != -1) {
                file = value.substring(0,k);
                range = new IntRange(value.substring(k+1));
            }
            
            if (key.equals("R")) {
                loadFragments(mol, file, range);
                continue;
            }
            
            int attach = -1;
            k = key.indexOf(':');
            if (k != -1) {
                attach = Integer.parseInt(key.substring(k+1));
                key = key.substring(0,k);
            }
            // The R-group number follows the leading letter: "R12" gives 12. A non-numeric key
            // makes parseInt throw NumberFormatException.
            int rgroupID = Integer.parseInt(key.substring(1));
            loadRgroupMembers(mol, file, range, rgroupID, attach);
        }
    }

    private static void loadFragments(RgMolecule mol, String file, IntRange range) 
            throws IOException {
        // Each fusion entry opens its own importer on the file and closes it after loading.
        MolImporter importer = new MolImporter(file);
        MolFragLoader loader = new MolFragLoader(importer);
        loader.setRange(range);
        loader.loadFrags(mol, true);
        importer.close();
    }
    
    private static void loadRgroupMembers(RgMolecule mol, String file, IntRange range, int rgroupID, int attach) 
            throws IOException {
        MolImporter importer = new MolImporter(file);
        MolFragLoader loader = new MolFragLoader(importer);
        loader.setRange(range);
        // Only 1 and 2 select an attachment-point filter; any other value, including -1 for no
        // suffix, loads members unfiltered.
        switch (attach) {
        case 1:
            loader.setFilter(MolFragLoader.FILTER_ONE_ATTACHMENT);
            break;
        case 2:
            loader.setFilter(MolFragLoader.FILTER_TWO_ATTACHMENTS);
            break;
        }
        // Members are loaded first and then arranged; both calls act on the same R-group molecule.
        loader.loadRgroupMembers(mol, rgroupID);
        loader.arrangeRgroupMembers(mol);
        importer.close();
    }
   
    /**
     * Detaches every molecule-valued property that is not a self reference and writes the stripped
     * parent first. The detached molecules follow in property-list order, each as its own record.
     */
    private void writeMolWithFieldsAsRecords(Molecule mol)
            throws MolExportException, IOException {
        List<Molecule> xmols = null;
        MPropertyContainer p = mol.properties();
        for (Iterator it = p.getPropList().iterator(); it.hasNext(); ) {
            MProp prop = (MProp)it.next();
            if (prop instanceof MMoleculeProp && !mol.isSelfReference(prop)) {
                MMoleculeProp molp = (MMoleculeProp)prop;
                if (xmols == null) {
                    xmols = new ArrayList<Molecule>();
                }
                xmols.add(molp.getMolecule());
                p.remove(molp);
            }
        }
        write(mol);
        if (xmols != null) {
            for (Iterator<Molecule> mit = xmols.iterator(); mit.hasNext(); ) {
                Molecule m = mit.next();
                write(m);
            }
        }
    }
    
    /**
     * With -g a read error is printed and a document holding an empty Molecule is returned, so
     * convert0 treats it as read and reading goes on with the next document. Without -g the
     * exception propagates.
     */
    private MDocument readDoc() throws IOException
    {
        try {
            return molimp.readDoc(molBuf.getDocument(), molBuf);
        } catch (IOException e) {
            if (ignoreError) {
                printError(e,verbose);
                return new MDocument(new Molecule());
            } else {
                throw e;
            }
        }
    }

    /**
     * With -g an export failure is printed and an empty Molecule is written in place of the
     * structure that failed.
     */
    private void write(Molecule mol) throws MolExportException, IOException
    {
        try {
            exporter.write(mol);
        } catch (MolExportException e) {
            if (!ignoreError) {
                throw e;
            }
            printError(e,verbose);
            exporter.write(new Molecule());
        }
    }
    
    /**
     * Position in the output file; only available when this converter opened the file by name.
     */
    public long otell() throws IOException
    {
        if (oraf == null) {
            throw new IOException("MolConverter cannot determine output file position");
        }
        return oraf.getFilePointer();
    }
    
    /**
     * Closes the exporter and the output file opened by this converter.
     */
    public void close() throws IOException
    {
        // Only an output file opened by one of this converter's own constructors can be closed
        // here; a caller-supplied stream is left to the caller.
        if (oraf == null) {
            throw new IOException("MolConverter cannot close file opened by someone else");
        }
        exporter.close();
        oraf.close();
    }

    private void printError(Throwable ex, int verbose)
    {
        int j;
        String s;
        // Stream inputs add no source prefix; only String and File inputs name themselves.
        Object o = inFiles.get(inFileIndex);
        s = "";
        if (o instanceof String) {
            s += (String)o+":";
        } else if (o instanceof File) {
            s += ((File)o).getPath()+":";
        }

        int lc = 0;
        if (molInputStream != null) {
            lc = molInputStream.getLineCount();
        }
        if (ex instanceof MolFormatException) {
            MolFormatException mex = (MolFormatException)ex;
            int n = mex.getLineNumberInFile();
            if (n != 0)
                lc = n;
        }
        if (lc != 0) {
            s += ""+lc+":";
        }
        
        // Export failures name the molecule (one-based, from the second onward) and the output
        // format. Import errors omit the molecule number for the first molecule, or when that
        // number is not below a non-zero line count.
        if (ex instanceof MolExportException) {
            s += " cannot convert molecule";
            if (inMolIndex > 0) {
                s += " "+(inMolIndex+1);
            }
            s += " to "+exporter.getFormat();
        } else if (inMolIndex <= 0 || (inMolIndex+1 >= lc && lc != 0)) {
            s += " error";
        } else {
            s += " error in molecule "+(inMolIndex+1);
        }
        // Verbose 2 prints the stack trace of the innermost cause; above 2, that of the exception
        // itself. Below 2, only the innermost cause's message is printed.
        if (verbose > 1) {
            Throwable t;
            System.err.println(s);
            t = ex;
            if (verbose == 2) {
                for ( ; t.getCause() != null; t = t.getCause());
            }
            t.printStackTrace();
        } else {
            if (s.length() != 0) {
                s += ": ";
            }
            Throwable t = ex;
            for ( ; t.getCause() != null; t = t.getCause());
            System.err.println(s+t.getMessage());
        }
    }

	/**
	 * Conditions are joined by AND. A structure without the named property fails at once; the
	 * property is looked up under the lower-cased condition name.
	 */
	private boolean condOK(Molecule m) {
		for (int i = 0; i < condNames.length; i++) {
			String condName = condNames[i].toLowerCase();
			String propValue = m.getProperty(condName);
			if (propValue == null)
				return false;
			if (!checkCond(propValue, condOPs[i], condValues[i]))
				return false;
		}
		return true;
	}

	/**
	 * Compares numerically when both sides parse as floats, otherwise lexicographically with
	 * String.compareTo. Example: "10" > "9" holds numerically, but "10a" < "9" as text because '1'
	 * sorts before '9'.
	 */
	private boolean checkCond(String a, int op, String b) {
		try {
			float fa = Float.parseFloat(a);
			float fb = Float.parseFloat(b);
			switch (op) {
				case LESS:
					return fa < fb;
				case LESS_OR_EQUAL:
					return fa <= fb;
				case EQUAL:
					return fa == fb;
				case GREATER_OR_EQUAL:
					return fa >= fb;
				case GREATER:
					return fa > fb;
			}
		} catch (Throwable t) {}
		
		int res = a.compareTo(b);
		switch (op) {
			case LESS:
				return res < 0;
			case LESS_OR_EQUAL:
				return res <= 0;
			case EQUAL:
				return res == 0;
			case GREATER_OR_EQUAL:
				return res >= 0;
			case GREATER:
				return res > 0;
		}
		// An operator code outside the five constants fails the condition.
		return false;
	}

	/**
	 * Turns a command-line string into an in-memory input plus options. For the shown callers, a
	 * named format (SMILES, SMARTS, peptide, DNA, RNA) takes the whole argument as data. Only -s,
	 * with fmt null, splits off a trailing {format:options} block.
	 */
	private static void readInputStringFromCommandLine(String arg, 
            List<Object> inFiles, List<String> inOptions, String fmt) {
        String[] smiopts = (fmt != null && !fmt.equals("--peptide") &&
            !fmt.equals("--na"))?   
                new String[] { arg, null } :
                MFileFormatUtil.splitFileAndOptions(arg);
        // The string is encoded with the platform default charset and queued as a byte stream
        // input.
        byte[] data = smiopts[0].getBytes();
        inFiles.add(new ByteArrayInputStream(data));
        String s = smiopts[1];
        // A bare format name gets a trailing ':' so it reads as a format prefix: "dna" becomes
        // "dna:", while "peptide:1" stays as it is.
        if (fmt != null && fmt.indexOf(':') < 0) {
        	fmt = fmt+":";
        }
        // Without braces the format is the caller's, or the one recognized from the string,
        // defaulting to "cxsmiles:" when nothing is recognized.
        if (s == null) {
        	if (fmt == null) {
        		s = MFileFormatUtil.recognizeOneLineFormat(smiopts[0]);
        		s = (s != null)? s+":" : "cxsmiles:";
        	} else {
        		s = fmt;
        	}
        } else {
            // Braces giving options without a format get the recognized or caller-given format put
            // in front of those options.
            String[] fmtopts = MFileFormatUtil.splitFormatAndOptions(s);
            if (fmtopts[0] == null) {
                if (fmt == null) {
                    s = MFileFormatUtil.recognizeOneLineFormat(smiopts[0]);
                    s = (s != null)? (s+":"+fmtopts[1]) : ("cxsmiles:"+fmtopts[1]);
                } else {
                    s = fmt+fmtopts[1];
                }
            }
        }
        inOptions.add(s);
	}
    
    /**
     * Writes help text line by line, replacing each %{...} macro with a comma-separated format
     * list that wraps at 80 columns with a 4-column indent. jref carries the column reached after
     * the inserted list.
     */
    private static void writeHelpTo(OutputStream out, String strhelp)
            throws IOException {
        final String[] macros = {
            "%{MOLECULE_FORMATS}",
            "%{GRAPHICS_FORMATS}",
            "%{ARCHIVE_FORMATS}"
        };

        int linestarti = 0;
        for (;linestarti >= 0 && linestarti < strhelp.length(); ) {
            int lineendi = strhelp.indexOf('\n', linestarti);
            if (lineendi < 0)
                lineendi = strhelp.length();
            String line = strhelp.substring(linestarti, lineendi);

            for (int i = 0; i < macros.length; i++) {
                int j = line.indexOf(macros[i]);
                for (; j >= 0; ) {
                	int[] jref = new int[] { j };
                    String val = processMacro(macros[i], jref, 80, NL, 4);
                    // A macro that getFormatList does not know ends help output with a
                    // RuntimeException.
                    if (val == null) {
                        throw new RuntimeException(macros[i]+": unknown macro");
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(line.substring(0, j));
                    sb.append(val);
                    int remaining = line.length()-j-macros[i].length();
                    // If the text after the macro would push the line past column 80, a line break
                    // and 4-space indent come before it.
                    if (jref[0]+remaining > 80) {
                        sb.append(NL+"    ");
                    }
                    sb.append(line.substring(j+macros[i].length()));
                    j = line.indexOf(macros[i], j+val.length());
                    line = sb.toString();
                }
            }

            linestarti = lineendi+1;
            // Each line is written with the platform default charset and the platform line
            // separator.
            out.write(line.getBytes());
            out.write(NL.getBytes());
        }
        out.flush();
    }
    /**
     * Process the macros used in the help string. 
     * @param macro the macro to process  
     * @param iref array index cursor which contains the current character position of a line 
     * @param cols maximum new characters per line  
     * @param nl newline character  
     * @param startcol left most position on current line
     * @return the value of the macro at given cursor position
     */
    
    private static final String processMacro(String macro, int [] iref, int cols, 
    		String nl, int startcol) {
    	// All three known macros are handled by getFormatList; anything else yields null.
    	String val = getFormatList(macro, iref, cols, nl, startcol);
    	return val;
    }
    
    private static final String getFormatList(String macro, int [] iref, int cols, 
    		String nl, int startcol) { 
        long f, mask;
        // Each macro selects a flag and mask pair that findFormats uses to pick formats; unknown
        // macros return null.
        if (macro.equals("%{MOLECULE_FORMATS}")) {
            f = 1L;
            mask = 385L;
        } else if (macro.equals("%{GRAPHICS_FORMATS}")) {
            f = 256L;
            mask = 272L;
        } else if (macro.equals("%{ARCHIVE_FORMATS}")) {
            f = 128L;
            mask = f;
        } else {
            return null;
        }

        return getFormatList(f, mask, iref, 80, NL, 4);
    }
    /**
     * Collects the distinct names of the matching formats in the order found and joins them with
     * ", ", wrapping as needed. i[0] is the running column. Example: at column 30, "smiles," (7
     * chars) fits because 30+7+1 < 80, so a space and the name are added and the column becomes
     * 38. An item that does not fit starts a new line indented to startcol.
     */
    private static final String getFormatList(
    		long f, long mask, int[] i, int cols, String nl, int startcol) {

    	MFileFormat[] mff = MFileFormatUtil.findFormats(null, f, mask);
    	StringBuilder sb = new StringBuilder();
    	int j, k, l;
    	List<String> list = new ArrayList<String>();

    	for (j = 0; j < mff.length; j++) {
    		String[] names = mff[j].getNames();
    		for (k = 0; k < names.length; k++) {
    			if (!list.contains(names[k])) {
    				list.add(names[k]);
    			}
    		}
    	}
    	
    	for (j = 0; j < list.size(); j++) {
            String s = list.get(j);
            if (j < list.size()-1) {
                s += ",";
            }
            if (i[0]+s.length()+1 < cols) {
                // The first item gets no leading space, because it follows the text before the
                // macro directly.
                if (j != 0) {
                    sb.append(' ');
                    i[0] ++;
                }
            } else {
                sb.append(nl);
                for (l = 0; l < startcol; l++) {
                    sb.append(' ');
                }
                i[0] = startcol;
            }
            sb.append(s);
            i[0] += s.length();
    	}
    	return sb.toString();        
    }
    
    /**
     * Adds up the lengths of String inputs. Any other input gives -1, so main shows only a count
     * and no percentage.
     */
    private long sumInputFileLengths() {
    	long n = 0;

    	for (int i = 0; i < inFiles.size(); i++) {
    		Object o = inFiles.get(i);
            File f = null;
    		if (o instanceof String) {
                f = new File((String)o); 
    		}
            if (f == null)
                return -1;
            long l = f.length();
    		n += l;
    	}

    	return n;
    }
    
    /**
     * Pads the encoding name to 21 columns ("default[]" plus a 12-character name) so the input
     * names line up. Example: "UTF-8" becomes "UTF-8" followed by 16 spaces.
     */
    private static void printEncoding(String enc, String name) {
    	int maxnamelen = 12;
        final int w = "default[]".length() + maxnamelen; 

        if (enc.length() < w) {
        	enc = (enc + "                    ").substring(0,w);
        }
        System.out.println(enc+" "+name);
    }
    
    /**
     * For each input, detects the encoding without naming a format and prints it next to the
     * input's name ("-" for streams). Undetected encodings show as default[...] with the platform
     * default, and read failures print ERROR.
     */
    private static void queryEncoding(List<Object> inFiles, String encopt) {
        MolInputStream mis = null;
        String name;
        for (Iterator<Object> it = inFiles.iterator();it.hasNext();) {
        	Object o = it.next();
        	mis = null;
            name = "-";
        	try {
                if (o instanceof InputStream) {
                    mis =new MolInputStream((InputStream)o, (MFileFormat)null,
                        encopt);
                } else if (o instanceof String) {
                    name = (String)o;
        		    mis = new MolInputStream(new FileInputStream((String)o),
                            (MFileFormat)null, encopt);
                }
        		Encoding enc = mis.getEncoding();
        		String encname = (enc != null)? enc.name() :
                	("default["+Encoding.DEFAULT.name()+"]");
        		printEncoding(encname, name);
        	} catch (IOException ex) {
        		printEncoding("ERROR", name);
        	}
        }
        
    }

    /**
     * Parses command-line arguments into a ready converter. A non-null instream or outstream means
     * embedded use: standard input, -s, -o and extra file arguments are then rejected, and errors
     * throw instead of exiting. Null comes back when only help or an encoding query was done.
     * theOut and theVerbose, if given, receive the chosen output stream and verbosity.
     */
    public static MolConverter createMolConverter(InputStream instream,
            OutputStream outstream, String[] args,
            OutputStream[] theOut, int[] theVerbose) throws IOException {
        InputStream defaultIn = System.in;
        OutputStream defaultOut = System.out;
        OutputStream defaultErr = System.err;
        
        if (instream != null) {
            defaultIn = instream;
        }
        
        // In embedded use error and help text go to the caller's stream as well.
        if (outstream != null) {
            defaultOut = outstream;
            defaultErr = outstream;
        }
    	int verbose = 0;
    	boolean ignoreError = false;
        boolean removeSmallFrags = false;
        boolean removeH = false;
        boolean molFieldsToRecords = false;
    	OutputStream ostream = null;
    	String outfmt = null;
    	boolean forceCleaning = false;
    	int cleanDim = 2;
        String cleanOpts = "";
        int[] cleanFixedAtoms = null;
    	List<Object> inFiles = new ArrayList<Object>();
 		List<String> inOptions = new ArrayList<String>();
        String[] condNames = null;
		int [] condOPs = null;
		String[] condValues = null;
        String[] incFields = null;
        String encodings = null;
        Properties fuseFragsTable = null;
        int nthreads = -1;
        
    	if (args.length > 0) {
    		for (int i = 0; i < args.length; i++) {
    			String s = args[i];
    			// "-" reads standard input; "-{opts}" or "-(opts)" reads it with the options
    			// inside the brackets.
    			if (s.equals("-")) {
                    if (instream != null) {
                        throw new IllegalArgumentException(
                            "Invalid option: '-' (standard input) is allowed only in case of command line usage");
                    }
                    inFiles.add(System.in);
                    inOptions.add("");
                } else if ((s.startsWith("-{") && s.endsWith("}")) ||
                        (s.startsWith("-(") && s.endsWith(")"))) {
                    
                    if (instream != null) {
                        throw new IllegalArgumentException(
                            "Invalid option: '-' (standard input) is allowed only in case of command line usage");
                    }
                    inFiles.add(System.in);
                    inOptions.add(s.substring(2, s.length()-1));
    			} else if (s.equals("--mol-fields-to-records")) {
                    molFieldsToRecords = true;
                } else if (s.equals("--smiles") || s.equals("--smarts")) {
                    if (instream != null) {
                        throw new IllegalArgumentException("Invalid option: "+s+
                        	" is allowed only "+
                        	"in case of command line usage");
                    }
                    String fmt = null;
                    if (s.equals("--smiles"))
                        fmt = "cxsmiles";
                    else if (s.equals("--smarts"))
                        fmt = "cxsmarts";
                    // The next argument is consumed as the data string.
                    i++;
                    readInputStringFromCommandLine(args[i], inFiles, inOptions, fmt);
                } else if (s.equals("--peptide")) {
                    if (instream != null) {
                        throw new IllegalArgumentException("Invalid option: "+s+
                        	" is allowed only "+
                        	"in case of command line usage");
                    }
                    // The sequence is read as a 1-letter peptide when the recognizer accepts it
                    // that way, otherwise as 3-letter.
                    String fmt = (PeptideRecognizer.canBe1LetterPeptide(args[i+1]))?
                        "peptide:1" : "peptide:3";
                    i++;
                    readInputStringFromCommandLine(args[i], inFiles, inOptions, fmt);
                } else if (s.equals("--concurrent")){
                	i++;
                	nthreads=Integer.parseInt(args[i]);                	
                } else if (s.indexOf("--na")==0) {
                    if (instream != null) {
                        throw new IllegalArgumentException("Invalid option: "+s+
                        	" is allowed only "+
                        	"in case of command line usage");
                    }
                    String fmt;
                    if (outfmt == null)
                        outfmt = "mrv";
                    if (NucleicAcidRecognizer.canBeDNASequence(args[i+1])) {
                    	fmt = "dna";
                    } else if (NucleicAcidRecognizer.canBeRNASequence(args[i+1])) {
                    	fmt = "rna";
                    } else {
                        throw new MolFormatException("Sequence "+args[i+1]+
                            " was not recognised either DNA or RNA");
                    }
                    i++;
                    readInputStringFromCommandLine(args[i], inFiles, inOptions, fmt);
    			} else if (s.charAt(0) == '-') {
        			// Single-letter options may be combined in one argument, as in "-vg". Letters
        			// that take a value consume the next argument each.
        			for (int j = 1; j < s.length(); j++) {
        				char c = s.charAt(j);
     				
	    				switch (c) {
	    				case 'o':
                            if (outstream != null) {
                                throw new IllegalArgumentException("Invalid option: '-o'");
                            }
                            ostream = parseOutFile(args,i+1,ostream);
                            i++;
	    					break;
	    				case 's':
                            if (instream != null) {
                                throw new IllegalArgumentException("Invalid option: '-s'");
                            }
                            i++;
                            readInputStringFromCommandLine(args[i], inFiles, inOptions, null);
                            break;
	    				case 'v':
	    					verbose++;
	    					break;
	    				case 'c':
	    	    			{
	    	    				// Conditions are separated by '&', and the arrays are sized by the
	    	    				// token count before parseSDFConditions fills them.
	    	    				StringTokenizer st = new StringTokenizer(args[++i],"&");
	    	    				int condCount = st.countTokens();
	    	    				condNames = new String[condCount];
	    	    				condOPs = new int[condCount];
	    	    				condValues = new String[condCount];
	    	    				parseSDFConditions(st, condNames, condOPs, condValues);
	    	    			}
	    	    			break;
		    			case 'e':
		    			{
                            i++;
		    				encodings = args[i];
                            // The encodings are parsed here only so a bad name fails during
                            // argument parsing; the raw string is passed to the constructor, which
                            // parses it again.
                            parseEncodings(encodings);
		    			}	
		    			break;
                        case 'R':
                        {
                            if (fuseFragsTable == null) {
                                fuseFragsTable = new Properties();
                            }
                            // The key is the rest of the argument from 'R', so "-R1:2" stores
                            // "R1:2". Setting j to the end stops the other characters from being
                            // read as option letters.
                            String key = args[i].substring(j);
                            i++;
                            fuseFragsTable.put(key, args[i]);
                            j = s.length()-1;
                        }
                        break;
	    				case 'g':
	    					ignoreError = true;
	    					break;
	    				case 'F':
	    					removeSmallFrags = true;
	    					break;
	    				case 'Y':
	    					removeH = true;
	    					break;
	    				case 'h':
                            writeHelpTo(defaultOut, HELP_BASIC);
	    					return null;
	    				case 'H':
	    					j++;
	    					// The letter after H selects the help topic; "3D" help comes from a
	    					// dynamically loaded module.
	    					c = (j < s.length())? s.charAt(j) : 0;
                            if (c == 'o') {
                                writeHelpTo(defaultOut, HELP_MOL_FORMATS);
	    					} else if (c == 'g') {
                                writeHelpTo(defaultOut, HELP_GRAPHICS);
	    					} else if (c == 'i') {
                                writeHelpTo(defaultOut, HELP_IMPORT);
                            } else if (c == '3' && s.length() > j+1 && 
                                    s.charAt(j+1) == 'D') {
                                j++;
                                CallbackIface mm = null;
                                try {
                                    // Security exceptions from loading the module propagate; other
                                    // load failures are printed and the 3D help is skipped.
                                    mm = (CallbackIface)MarvinModule.load("Clean3D", null);
                                } catch (SecurityException sex) {
                                    throw sex;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (mm != null) {
                                    writeHelpTo(defaultErr,
                                        mm.callback("gethelpstring", null).toString());
                                }
                            } else {
                                writeHelpTo(defaultErr, "No such help topic");
                                if (outstream == null)
                                    exit(1);
	    					}
	    					return null;
	    				case '0':
	    					cleanDim = 0;
	    					break;
	    				case '2':
	    					cleanDim = 2;
	    					forceCleaning = true;
	    					// Parses "-2:opts:F<i1>,<i2>...". Example: "-2:e:F1,3" reads F at
	    					// position 5, gets the fixed atoms from the integers after it, and
	    					// makes them zero-based ([0, 2]). The ':' before F is stepped back
	    					// over, leaving cleanOpts "e". "-2:e" has no F, so cleanOpts is "e".
	    					if (j < s.length()-2) {
	    						c = s.charAt(j+1);
	    						if (c == ':' || c == '=') {
                                    int f = s.indexOf("F");
                                    if (f == -1) {
                                        f = s.length();
                                    } else {
                                        cleanFixedAtoms = StringUtil.parseInts(s.substring(f));
                                        for (int z = 0; z < cleanFixedAtoms.length; z++) {
                                            cleanFixedAtoms[z]--;
                                        }
                                        if (s.charAt(f-1) == ':') {
                                            f--;
                                        }
                                    }
                                    // When F directly follows the ':' there are no clean options
                                    // and cleanOpts keeps its earlier value.
                                    if (f != j+1)
    	    							cleanOpts = s.substring(j+2,f);
	    							j = s.length()-1;
	    						}
	    					}
	    					break;
	    				case '3':
	    					// For -3 everything after ':' or '=' is the option string, as in
	    					// "-3:S{fine}" giving "S{fine}", and the loop stops scanning letters.
	    					cleanOpts = "";
	    					cleanDim = 3;
	    					forceCleaning = true;
	    					if (j < s.length()-2) {
	    						c = s.charAt(j+1);
	    						if (c == ':' || c == '=') {
	    							cleanOpts = s.substring(j+2);
	    							j = s.length()-1;
	    						}
	    					}
	    					break;
                        case 'T':
                            i++;
                            incFields = parseFields(args[i]);
                            break;
	    				default:	    					
                            // In embedded use an unknown option is reported and parsing continues;
                            // on the command line it exits.
                            writeHelpTo(defaultErr, "Unknown option: -"+c);
                            writeHelpTo(defaultErr, "Use -h for help.");
                            if (outstream == null)
                                exit(1);
	    					break;
	    				}
        			}
    			} else if (outfmt == null) {
        			// The first argument that is not an option names the output format; later ones
        			// are input files, each with an optional {options} suffix.
        			outfmt = s;
    			} else {
                    if (outstream != null) {
                        throw new IllegalArgumentException("Not allowed: "+s);
                    }
                    String[] ss = MFileFormatUtil.splitFileAndOptions(s);
                    inFiles.add(ss[0]);
                    inOptions.add((ss[1] == null)? "" : ss[1]);
                    // Each input file is opened and closed at once so a missing or unreadable file
                    // ends the run during parsing instead of mid-conversion.
                    try {
                        InputStream is = new FileInputStream(ss[0]);
                        is.close();
                    } catch (FileNotFoundException ex) {
                        System.err.println(ss[0].concat(": not found"));
                        exit(1);
                    } catch (IOException ex) {
                        System.err.println(ss[0].concat(": cannot open"));
                        exit(1);
                    }
                }
    		}
            if (outfmt == null) {
                System.err.println("Output format is not specified. "+
                  "Use the \"-h\" option to consult with the help.");
                exit(1);
            }
            // With no inputs named, the default input is read: the caller's stream, or standard
            // input.
            if (inFiles.size() == 0) {
                inFiles.add(defaultIn);
                inOptions.add("");
            }
            if (outfmt.equals("query-encoding")) {
            	queryEncoding(inFiles,parseEncodings(encodings)[0]);
            } else {
                if (ostream == null)
                    ostream = defaultOut;
                MolConverter mc = null;
                try {
                    // A lone "*" field list for -T is replaced by every field found in the file
                    // inputs, which means reading all of them once before conversion.
                    if (incFields != null && incFields.length == 1 && 
                            (incFields[0].equals("*") || incFields[0].equals("\"*\""))) {
                        String[] e = parseEncodings(encodings);
                        incFields = collectFieldInfo(inFiles, inOptions, e[0],verbose);
                    }
                    
                    mc = new MolConverter(inFiles, inOptions, ostream, outfmt, true, incFields, encodings);
		            // Parsed settings are copied into the converter's fields after construction;
		            // they must be set before the first convert call.
		            mc.forceCleaning = forceCleaning;
		            mc.cleanDim = cleanDim;
		            mc.cleanOpts = cleanOpts;
                    mc.cleanFixedAtoms = cleanFixedAtoms;
		            mc.verbose = verbose;
		            mc.ignoreError = ignoreError;
                    mc.removeSmallFrags = removeSmallFrags;
                    mc.removeH = removeH;
                    mc.molFieldsToRecords = molFieldsToRecords;
		            mc.condNames = condNames;
		            mc.condOPs = condOPs;
		            mc.condValues = condValues;
                    mc.fuseFragsTable = fuseFragsTable;
                    mc.nthreads = nthreads;
                    if (theOut != null) {
                        theOut[0] = ostream;
                    }
                    if (theVerbose != null) {
                        theVerbose[0] = verbose;
                    }
                    return mc;
                } catch (NoClassDefFoundError ex) {
                    String s = ex.getMessage();
                    if (s.startsWith("org/apache/batik/")) {
                        System.err.println(ERROR_BATIK_MISSING);
                    } else {
                        ex.printStackTrace();
                    }
                    if (outstream != null) {
                        throw ex;
                    }
                    exit(1);
                } catch (Exception ex) {
                    if (verbose > 1) {
                        ex.printStackTrace();
                    } else {
                        System.err.println(ex.getMessage());
                    }
                    // In embedded use other failures are rethrown as runtime exceptions instead of
                    // exiting.
                    if (outstream != null)
                        throw JavaLangUtil.newRuntimeException(ex);
                    exit(1);
                }
            }
    	} else {
            writeHelpTo(defaultOut, HELP_BASIC);
    	}
    	return null;
    }
    
    public static void main(String[] args) throws IOException {
    	OutputStream[] theOut = new OutputStream[1];
    	int[] theVerbose = new int[1];
        MolConverter mc = null; 
        try {
            // Charset errors raised while building the exporter or parsing encodings are reported
            // without a stack trace.
            mc = createMolConverter(null, null, args, theOut, theVerbose);
        } catch (IllegalCharsetNameException ex) {
            System.err.println("Illegal input or output encoding name \""+
                ex.getCharsetName()+"\"");
            exit(1);
        } catch (UnsupportedCharsetException ex) {
            System.err.println("Unsupported input or output encoding \""+
                ex.getCharsetName()+"\"");
            exit(1);
        }
        if (mc == null)
            return;

        // Total input size for the progress percentage; -1 when an input is not a named file.
        long totbytes = mc.sumInputFileLengths();
    	int n=0;
    	long t0,t;
    	
    	t0 = System.currentTimeMillis();
        try {
            while (mc.convert()) {
                n++;
                if (theVerbose[0] > 0) {
                    t = System.currentTimeMillis();
                    if (t-t0 >= 1000) {
                        if (totbytes > 0) {
                            // Example: 2,500,000 of 10,000,000 bytes read gives 25, printed as "
                            // 25% n". Values below 10 get two leading spaces to keep the width.
                            // The carriage return makes each update overwrite the previous one.
                            int percent = (int)((100L*mc.inBytesRead)/totbytes);
                            String spercent = ((percent<10)? "  "+percent :
                                               " "+percent);
                            System.err.print(spercent+"% "+n+"\r");
                        } else {
                            System.err.print(""+n+"\r");
                        }
                        // t0 advances by whole elapsed seconds only (2350 ms adds 2000), so
                        // updates stay about one second apart without drift.
                        t0 += 1000*((t-t0)/1000L);
                    }
                }
            }
            // The output is closed unless it is standard output.
            if (theOut[0] != System.out) {
                theOut[0].close();
            }
        } catch (NoClassDefFoundError ex) {
            String s = ex.getMessage();
            if (s.startsWith("org/apache/batik/")) {
                System.err.println(ERROR_BATIK_MISSING);
            } else {
                ex.printStackTrace();
            }
            exit(1);
        } catch (IllegalCharsetNameException ex) {
            System.err.println("Illegal encoding name \""+
                ex.getCharsetName()+"\"");
            // printError adds the source and line of the failing input after the charset message.
            mc.printError(ex,theVerbose[0]);
            exit(1);
        } catch (UnsupportedCharsetException ex) {
            System.err.println("Unsupported encoding \""+
                ex.getCharsetName()+"\"");
            mc.printError(ex,theVerbose[0]);
            exit(1);
        } catch (IOException ex) {
            mc.printError(ex,theVerbose[0]);
            exit(1);
        } catch (Throwable ex) {
            mc.printError(ex,theVerbose[0]);
            ex.printStackTrace();
            exit(1);
        }
        if (theVerbose[0] > 0) {
            if (n == 0) {
                System.err.println("no structures found");
            } else {
                System.err.print(n+" molecule");
                if (n > 1)
                    System.err.print("s");
                System.err.println(" converted");
            }
        }
        // Also reached on success; after mainWithoutExit this throws a RuntimeException carrying
        // exit code 0.
        exit(0);
    }
    
    /**
     * Ends the JVM, or throws a RuntimeException naming the code once mainWithoutExit has cleared
     * isExitAllowed.
     */
    private static void exit(int exitCode) {
        if (isExitAllowed) {
            System.exit(exitCode);
        } else {
            throw new RuntimeException("molconvert exit:"+exitCode);
        }
    }
    
    /**
     * The flag is never set back, so later runs in the same JVM also throw instead of exiting.
     */
    public static void mainWithoutExit(String[] args) throws IOException {
        isExitAllowed = false;
        main(args);
    }

    
    /**
     * Opens the file named after -o. A second -o, or a file that cannot be opened, ends the run.
     */
    private static OutputStream parseOutFile(String[] args, int i, OutputStream out) {
        if (out == null) {
            String s = args[i];
            try {
                return new FileOutputStream(s);
            } catch (IOException ex) {
                System.err.println(s.concat(": cannot open for writing"));
                exit(1);
                return null;
            }
        } else {
            System.err.println("error: more than one output file specified");
            exit(1);
            return null;
        } 
    }

    /**
     * Splits each "name<OP>value" token. Two-character operators are tested before "=", "<" and
     * ">" so ">=" is not read as "=". Each operator must appear after at least one name character.
     * Example: "logP<=3.5" gives name "logP", LESS_OR_EQUAL and value "3.5".
     */
    private static void parseSDFConditions(StringTokenizer st,
			String[] names, int[] ops, String[] values) {
		int condIndex = 0;
		while (st.hasMoreTokens()) {
			String condString = st.nextToken();
			String OPString = null;
			if (condString.indexOf(">=") > 0) {
				ops[condIndex] = GREATER_OR_EQUAL;
				OPString = ">=";
			} else if (condString.indexOf("<=") > 0) {
				ops[condIndex] = LESS_OR_EQUAL;
				OPString = "<=";
			} else if (condString.indexOf("=") > 0) {
				ops[condIndex] = EQUAL;
				OPString = "=";
			} else if (condString.indexOf(">") > 0) {
				ops[condIndex] = GREATER;
				OPString = ">";
			} else if (condString.indexOf("<") > 0) {
				ops[condIndex] = LESS;
				OPString = "<";
			} else {
				System.err.println("Unknown operator in "+condString);
				exit(1);
			}
			try {
				int index = condString.indexOf(OPString);
				names[condIndex] = condString.substring(0, index);
				values[condIndex] = condString.substring(index+OPString.length());
			} catch (Throwable t) {
				System.err.println("Error in condition: "+condString);
			}
			condIndex++;
		}
	}

    /**
     * Splits a -T field list on ':', where a backslash makes the next character literal. Example:
     * "name:ID\:x" gives ["name", "ID:x"]. A trailing lone backslash is kept as itself.
     */
    private static String[] parseFields(String line) {
        List<String> fields = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(line, ",");
        int i0 = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\') {
                i++;
                if (i < line.length())
                    c = line.charAt(i);
                sb.append(c);
            } else if (c == ':') {
                fields.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        fields.add(sb.toString());
        String[] f = new String[fields.size()];
        fields.toArray(f);
        return f;
    }
    
    /**
     * "IN..OUT" gives canonical input and output encoding names, so "UTF-8..Cp1250" sets both.
     * Without "..", only the input encoding is set and the output stays null.
     */
    private static String[] parseEncodings(String enc) {
        String[] e = new String[2];
        int i = (enc != null)? enc.indexOf("..") : -1;
        if (i >= 0) {
            e[0] = Encoding.canonicalName(enc.substring(0, i));
            e[1] = Encoding.canonicalName(enc.substring(i+2));
        } else {
            e[0] = Encoding.canonicalName(enc);
        }
        return e;
    }
}
