package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.text.LocaleUtil;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Class for representing some characteristics of a format which appears
 * in MFile archives. There exist some predefined <code>MFileFormat</code>
 * objects which are accessed as public static final members:
 * <ul>
 * <li>Marvin-specific formats
 *  <ul>
 *  <li><code>MRV</code>
 *  <li><code>CML</code>
 *  </ul>
 * <li>MDL formats
 *  <ul>
 *  <li><code>MOL</code>
 *  <li><code>MOL_V3_OUT</code>
 *  <li><code>RXN</code>
 *  <li><code>RXN_V3_OUT</code>
 *  <li><code>SDF</code>
 *  <li><code>RDF</code>
 *  </ul>
 * <li>ChemDraw formats
 *  <ul>
 *  <li><code>CDX</code>
 *  </ul>
 * <li>ChemTrails formats
 *  <ul>
 *  <li><code>CSMOL_OUT</code>
 *  <li><code>CSRXN_OUT</code>
 *  <li><code>CSSDF_OUT</code>
 *  <li><code>CSRDF</code>
 *  </ul>
 * <li>String formats
 *  <ul>
 *  <li><code>JTF</code>
 *  <li><code>SMILES</code>
 *  <li><code>SMARTS</code>
 *  <li><code>CSMDL_IN</code>
 *  <li><code>CXSMILES</code>
 *  <li><code>CXSMARTS</code>
 *  <li><code>INCHI</code>
 *  <li><code>NAME</code>
 *  <li><code>PEPTIDE_IN</code>
 *  <li><code>PEPTIDE1_OUT</code>
 *  <li><code>PEPTIDE3_OUT</code>
 *  <li><code>RNA</code>
 *  <li><code>DNA</code>
 *  </ul>
 * <li>3D formats
 *  <ul>
 *  <li><code>XYZ</code>
 *  <li><code>GAUSSIAN_CUBE</code>
 *  <li><code>GAUSSIAN_INPUT</code>
 *  <li><code>SYBYLMOL</code>
 *  <li><code>MOL2</code>
 *  <li><code>PDB</code>
 *  </ul>
 * <li>Conversion/compression formats
 *  <ul>
 *  <li><code>BASE64</code>
 *  <li><code>GZIP</code>
 *  </ul>
 * <li>Image formats
 *  <ul>
 *  <li><code>AWT_IMAGE</code>
 *  <li><code>JPEG</code>
 *  <li><code>PNG</code>
 *  <li><code>PPM</code>
 *  <li><code>MSBMP</code>
 *  <li><code>PDF</code>
 *  <li><code>SVG</code>
 *  <li><code>EMF</code>
 *  <li><code>POVRAY</code>
 *  </ul>
 * </ul>
 * Any of these objects can be referenced by a format string when
 * reading/writing a record of an archive. All format strings must match the
 * content of the <code>formats</code> field of the corresponding file
 * format object, ignoring case. For example, JPEG images must be read/written as
 * <code>"jpeg"</code> or <code>"JPEG"</code>, etc.
 *
 * @see MFileArchive
 * @see MFileArchiveImporter
 * @see MFileArchiveExporter
 * @see beldetia.formats.ConvertManager
 */

public class MFileFormat {
    //flags

    /**
     * Flag meaning that the file format can be exported.
     */
    public static final long F_EXPORT = 0x1L;

    /**
     * Flag meaning that the file format can be imported.
     */
    public static final long F_IMPORT = 0x2L;

    /**
     * Flag meaning that the output of the recognizer of the file format can
     * be used to tell the exact format. For example if MDLRecognizer
     * recognized an input string, it can tell if the format is "csmol"
     * or "mol" or "mol:V3" or some other.
     */
    public static final long F_RECOGNIZER = 0x4L;

    /**
     * Flag meaning that the file can be handled as a stream of bytes.
     * For example GZIP files can be processed as binary data.
     */
    public static final long F_BINARY = 0x8L;

    /**
     * Flag meaning that the file contains single or multiple objects of this
     * type like molecule, reaction or 3D molecule objects.
     */
    public static final long F_OBJECT = 0x10L;

    /**
     * Flag meaning that the file contains single or multiple molecules.
     */
    public static final long F_MOLECULE = 0x20L;

    /**
     * Flag meaning that the file contains single or multiple reactions.
     */
    public static final long F_REACTION = 0x40L;

    /**
     * Flag meaning that this format is actually an archive of
     * other formats like GZIP or base64 formats.
     */
    public static final long F_ARCHIVE = 0x80L;

    /**
     * Flag meaning that the format is a graphics file format.
     */
    public static final long F_GRAPHICS = 0x100L;

    /**
     * Flag meaning that the object is actually an image file format.
     */
    public static final long F_IMAGE = 0x200L;

    /**
     * Flag meaning that the format can be converted to 3D coordinates.
     */
    public static final long F_COORDS = 0x400L;

    /**
     * Flag meaning that multiple records are possible in a file but there
     * can be only one record in archive entries of this format.
     */
    public static final long F_MULTIPLE_RECORDS_LEGAL = 0x800L;

    /**
     * Flag meaning that multiple records are possible for this format
     * and even when the file type is used to an archive entry, there may
     * be multiple records in the contents of an archive entry too.
     */
    public static final long F_MULTIPLE_RECORDS_POSSIBLE = 0x1000L;

    /**
     * Flag meaning that reader of the file format is able to read
     * records from a stream of mixed record types.
     */
    public static final long F_MIXED = 0x2000L;

    /**
     * Flag meaning that files of this format are in XML based format.
     */
    public static final long F_XML = 0x4000L;

    /**
     * Flag meaning that definition of the MFileFormat is given by the user.
     */
    public static final long F_USER_DEFINED = 0x8000L;

    /**
     * Flag meaning that records of this file format do not span over multiple
     * lines. That is, each string line denotes one record to be transformed
     * to an object.
     */
    public static final long F_SINGLE_LINE = 0x10000L;

    /**
     * These combined flag sets are not used by the formats defined in this class, and each format
     * spells out its own flags.
     */
    private static final long DEFAULT_0D_FLAGS = F_EXPORT | F_IMPORT | F_MOLECULE |
            F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE;
    private static final long DEFAULT_MOL_FLAGS = F_EXPORT | F_IMPORT | F_MOLECULE | F_COORDS |
            F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE;
    private static final long DEFAULT_RXN_FLAGS = F_EXPORT | F_IMPORT | F_REACTION | F_COORDS |
            F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE;
    private static final long DEFAULT_IMAGE_FLAGS = F_EXPORT | F_BINARY | F_MOLECULE | F_REACTION |
            F_GRAPHICS | F_IMAGE | F_COORDS;

    //all formats
    public static final MFileFormat MRV;
    public static final MFileFormat CML;
    public static final MFileFormat MOL;
    public static final MFileFormat MOL_V3_OUT;
    public static final MFileFormat RXN;
    public static final MFileFormat RXN_V3_OUT;
    public static final MFileFormat SDF;
    public static final MFileFormat RDF;
    static final MFileFormat CHIME;
    public static final MFileFormat JTF;
    public static final MFileFormat CSMDL_IN;
    public static final MFileFormat CSMOL_OUT;
    public static final MFileFormat CSRXN_OUT;
    public static final MFileFormat CSSDF_OUT;
    public static final MFileFormat CSRDF;
    public static final MFileFormat SMILES;
    public static final MFileFormat SMARTS;
    public static final MFileFormat CXSMILES;
    public static final MFileFormat CXSMARTS;
    public static final MFileFormat ABBREVGROUP;
    public static final MFileFormat INCHI;
    public static final MFileFormat NAME;
    public static final MFileFormat PEPTIDE_IN;
    public static final MFileFormat PEPTIDE1_OUT;
    public static final MFileFormat PEPTIDE3_OUT;
    static final MFileFormat RNA;
    static final MFileFormat DNA;
    public static final MFileFormat XYZ;
    public static final MFileFormat GAUSSIAN_CUBE;
    public static final MFileFormat GAUSSIAN_INPUT;
    static final MFileFormat GAUSSIAN_OUTPUT;
    public static final MFileFormat SYBYLMOL;
    public static final MFileFormat MOL2;
    public static final MFileFormat PDB;
    public static final MFileFormat GZIP;
    public static final MFileFormat BASE64;
    public static final MFileFormat AWT_IMAGE;
    public static final MFileFormat JPEG;
    public static final MFileFormat PNG;
    public static final MFileFormat PPM;
    public static final MFileFormat MSBMP;
    public static final MFileFormat PDF;
    public static final MFileFormat SVG;
    public static final MFileFormat EMF;
    public static final MFileFormat POVRAY;
    public static final MFileFormat CDX;

    private String[] formats;  // shortname of the format
    private String description; // text description of the format
    private String[] extensions; // file extensions of the format
    private String mimeType;   // MIMEtype of the format
    private String recordReaderName; // class name
    private String importModuleName; // class name
    private String exportModuleName; // class name
    private String recognizerModuleName; // name of the class
    // query and non-query counterparts of this format, like "smiles" and "smarts"
    private MFileFormat queryFormat;
    private MFileFormat nonQueryFormat;
    // recognizer priorities of the format and its subformats
    private Map<String, Integer> subformatPriorities;
    /**
     * Package-private, so other classes in the package can read or change the flags directly.
     */
    long flags;

    static {
        // Every format below reads its description from this bundle. A null bundle would fail the
        // private constructor.
        ResourceBundle rc = LocaleUtil.getResourceBundle(MFileFormat.class.getName(), null);
        //                  rc        format          mime    exts    rrname  impname expname recogn  flags
        MRV = new MFileFormat(rc, "mrv", null, "mrv", "beldetia.marvin.io.formats.cml.CMLRecordReader",
                "beldetia.marvin.io.formats.cml.MrvImport",
                "beldetia.marvin.io.formats.cml.MrvExport", "beldetia.formats.recognizer.CMLRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_XML | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        CML = new MFileFormat(rc, "cml", "chemical/x-cml", "cml",
                "beldetia.marvin.io.formats.cml.CMLRecordReader",
                "beldetia.marvin.io.formats.cml.CMLImport",
                "beldetia.marvin.io.formats.cml.CMLExport", "beldetia.formats.recognizer.CMLRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_XML | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        // This format imports three names. Recognizer priorities 10, 10 and 14 let mol:V3 be told
        // apart from plain mol.
        MOL = new MFileFormat(rc, "mol rgf mol:V3", "chemical/x-mdl-molfile", "mol", 
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", 
                "beldetia.formats.recognizer.MDLRecognizer mol=10 rgf=10 mol:V3=14",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        // MOL_V3_OUT and the other *_OUT formats have no recognizer and only F_EXPORT. They exist
        // so the same reader and writer classes can be selected for writing one specific variant.
        MOL_V3_OUT = new MFileFormat(rc, "mol:V3","chemical/x-mdl-molfile", "mol",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", null,
                F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        RXN = new MFileFormat(rc, "rxn rxn:V3", "chemical/x-mdl-rxnfile", "rxn",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", 
                "beldetia.formats.recognizer.MDLRecognizer rxn=10 rxn:V3=14",
                F_IMPORT | F_EXPORT | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        RXN_V3_OUT = new MFileFormat(rc, "rxn:V3","chemical/x-mdl-rxnfile", "rxn",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", null,
                F_EXPORT | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        SDF = new MFileFormat(rc, "sdf", "chemical/x-mdl-sdfile", "sdf sd",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", "beldetia.formats.recognizer.MDLRecognizer sdf=11",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_COORDS |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED);

        RDF = new MFileFormat(rc, "rdf", "chemical/x-mdl-rdfile", "rdf rd",
                "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", "beldetia.formats.recognizer.RDfileRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED);

        CHIME = new MFileFormat(rc, "chime", null, "chime",
                null, null, null, "beldetia.formats.recognizer.ChimeRecognizer 40",
                F_MOLECULE | F_COORDS);

        JTF = new MFileFormat(rc, "jtf", null, "jtf",
                "beldetia.marvin.io.formats.jtf.JTFRecordReader",
                "beldetia.marvin.io.formats.jtf.JTFImport", null, "beldetia.formats.recognizer.JTFRecognizer 10",
                F_IMPORT | F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED |
                F_SINGLE_LINE);

        // One import format covers all four cs names. Priorities 12 to 14 rank the subformats for
        // recognition.
        CSMDL_IN = new MFileFormat(rc, "csmdl csmol csrxn cssdf", null,
                    "csmol csrxn cssdf t",
                "beldetia.marvin.io.formats.mdl.MolRecordReader", 
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", 
                "beldetia.formats.recognizer.MDLRecognizer csmol=12 csrxn=12 cssdf=13 csmdl=14",
                F_IMPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        CSMOL_OUT = new MFileFormat(rc, "csmol", null, "csmol",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", null,
                F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        CSRXN_OUT = new MFileFormat(rc, "csrxn", null, "csrxn",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", null,
                F_EXPORT | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        CSSDF_OUT = new MFileFormat(rc, "cssdf", null, "cssdf t",
                "beldetia.marvin.io.formats.mdl.MolRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", null,
                F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED);

        CSRDF = new MFileFormat(rc, "csrdf", null, "csrdf",
                "beldetia.marvin.io.formats.mdl.RDfileRecordReader",
                "beldetia.marvin.io.formats.mdl.MolImport",
                "beldetia.marvin.io.formats.mdl.MolExport", "beldetia.formats.recognizer.RDfileRecognizer 11",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_MIXED);

        // The SMILES family shares one reader and importer. Priorities 0 to 3 rank smiles, smarts,
        // cxsmiles and cxsmarts.
        SMILES = new MFileFormat(rc, "smiles", "chemical/x-daylight-smiles", "smiles smi",
                "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                "beldetia.marvin.io.formats.smiles.CxsmilesImport",
                "beldetia.marvin.io.formats.smiles.SmilesExport", 
                "beldetia.formats.recognizer.SMILESRecognizer 0",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_SINGLE_LINE |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        SMARTS = new MFileFormat(rc, "smarts", null, "smarts sma",
                "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                "beldetia.marvin.io.formats.smiles.CxsmilesImport",
                "beldetia.marvin.io.formats.smiles.SmilesExport", 
                "beldetia.formats.recognizer.SMILESRecognizer 1",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_SINGLE_LINE |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);
        
        // SMILES and SMARTS are linked in both directions, so getAssociatedQueryFormat and
        // getAssociatedNonQueryFormat move between them. Formats without a link return null.
        SMILES.queryFormat = SMARTS;
        SMARTS.nonQueryFormat = SMILES;

        CXSMILES = new MFileFormat(rc, "cxsmiles", null, "cxsmiles cxsmi",
                "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                "beldetia.marvin.io.formats.smiles.CxsmilesImport",
                "beldetia.marvin.io.formats.smiles.CxsmilesExport", 
                "beldetia.formats.recognizer.SMILESRecognizer 2",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_SINGLE_LINE |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        CXSMARTS = new MFileFormat(rc, "cxsmarts", null, "cxsmarts cxsma",
                "beldetia.marvin.io.formats.smiles.SMILESRecordReader",
                "beldetia.marvin.io.formats.smiles.CxsmilesImport",
                "beldetia.marvin.io.formats.smiles.CxsmilesExport", 
                "beldetia.formats.recognizer.SMILESRecognizer 3",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_REACTION | F_SINGLE_LINE |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        // The same query and non-query pairing is set up for the extended variants.
        CXSMILES.queryFormat = CXSMARTS;
        CXSMARTS.nonQueryFormat = CXSMILES;

        ABBREVGROUP = new MFileFormat(rc, "abbrevgroup", null, "abbrevgroup",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupImport",
                "beldetia.marvin.io.formats.abbrevgroup.AbbrevGroupExport", 
                "beldetia.formats.recognizer.AbbrevGroupRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | 
                F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        INCHI = new MFileFormat(rc, "inchi", "chemical/x-inchi", "inchi",
                "beldetia.marvin.io.formats.inchi.InchiRecordReader",
                "beldetia.marvin.io.formats.inchi.InchiImport",
                "beldetia.marvin.io.formats.inchi.InchiExport", 
                "beldetia.formats.recognizer.InchiRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        NAME = new MFileFormat(rc, "name", null, "name",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.name.NameImport",
                "beldetia.marvin.io.formats.name.NameExport", "beldetia.formats.recognizer.NameRecognizer 30",
                F_IMPORT | F_EXPORT | F_MOLECULE |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        // PEPTIDE_IN carries all three names for recognition. Writing goes through PEPTIDE1_OUT or
        // PEPTIDE3_OUT.
        PEPTIDE_IN = new MFileFormat(rc, "peptide peptide:1 peptide:3", null, "seq",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.peptide.PeptideImport",
                "beldetia.marvin.io.formats.peptide.PeptideExport",
                "beldetia.formats.recognizer.PeptideRecognizer peptide:1=10 peptide:3=10 peptide=11",
                F_IMPORT | F_MOLECULE |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        PEPTIDE1_OUT = new MFileFormat(rc, "peptide:1", null, "seq",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.peptide.PeptideImport",
                "beldetia.marvin.io.formats.peptide.PeptideExport", null,
                F_EXPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE |
                F_SINGLE_LINE);

        PEPTIDE3_OUT = new MFileFormat(rc, "peptide:3", null, "seq",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.peptide.PeptideImport",
                "beldetia.marvin.io.formats.peptide.PeptideExport", null,
                F_EXPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE |
                F_SINGLE_LINE);

        RNA = new MFileFormat(rc, "rna", null, "rna",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.NucleicAcidImport",
                null, // no export
                "beldetia.formats.recognizer.NucleicAcidRecognizer 10",
                F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL |
                F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        DNA = new MFileFormat(rc, "dna", null, "dna",
                "beldetia.marvin.io.formats.SingleLineRecordReader",
                "beldetia.marvin.io.formats.NucleicAcidImport", null,
                "beldetia.formats.recognizer.NucleicAcidRecognizer 10",
                    F_IMPORT | F_MOLECULE | F_MULTIPLE_RECORDS_LEGAL |
                        F_MULTIPLE_RECORDS_POSSIBLE | F_SINGLE_LINE);

        XYZ = new MFileFormat(rc, "xyz", "chemical/x-xyz",
                "xyz", "beldetia.marvin.io.formats.xyz.XYZRecordReader",
                "beldetia.marvin.io.formats.xyz.XYZImport", "beldetia.marvin.io.formats.xyz.XYZExport",
                "beldetia.formats.recognizer.XYZRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        GAUSSIAN_CUBE = new MFileFormat(rc, "cube", "chemical/x-gaussian-cube", "cube cub",
                "beldetia.marvin.io.formats.gaussian.CubeRecordReader",
                "beldetia.marvin.io.formats.gaussian.CubeImport",
                "beldetia.marvin.io.formats.gaussian.CubeExport",
                "beldetia.formats.recognizer.CubeRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_POSSIBLE);

        GAUSSIAN_INPUT = new MFileFormat(rc, "gjf", "chemical/x-gaussian-input", "gjf com",
                null, null, // no import
                "beldetia.marvin.io.formats.gaussian.GjfExport", null,
                F_EXPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        GAUSSIAN_OUTPUT = new MFileFormat(rc, "gout", "chemical/x-gaussian-output", "log out gout",
                "beldetia.marvin.io.formats.gaussian.GoutRecordReader",
                "beldetia.marvin.io.formats.gaussian.GoutImport",
                null, // no export
                "beldetia.formats.recognizer.GoutRecognizer 20",
                F_IMPORT | F_MOLECULE | F_COORDS | F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        // SYBYLMOL shares the "mol" extension with MOL, so the extension alone does not identify
        // this format.
        SYBYLMOL = new MFileFormat(rc, "sybyl", null, "mol sybyl syb",
                "beldetia.marvin.io.formats.tripos.SybylRecordReader",
                "beldetia.marvin.io.formats.tripos.SybylImport",
                "beldetia.marvin.io.formats.tripos.SybylExport",
                "beldetia.formats.recognizer.SybylRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_COORDS |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        MOL2 = new MFileFormat(rc, "mol2", "chemical/x-mol2", "mol2",
                "beldetia.marvin.io.formats.tripos.Mol2RecordReader",
                "beldetia.marvin.io.formats.tripos.Mol2Import",
                "beldetia.marvin.io.formats.tripos.Mol2Export",
                "beldetia.formats.recognizer.Mol2Recognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_COORDS |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        PDB = new MFileFormat(rc, "pdb", "chemical/x-pdb", "pdb",
                "beldetia.marvin.io.formats.pdb.PDBRecordReader",
                "beldetia.marvin.io.formats.pdb.PDBImport",
                "beldetia.marvin.io.formats.pdb.PDBExport", "beldetia.formats.recognizer.PDBRecognizer 10",
                F_IMPORT | F_EXPORT | F_MOLECULE | F_COORDS |
                F_MULTIPLE_RECORDS_LEGAL | F_MULTIPLE_RECORDS_POSSIBLE);

        // GZIP has no recognizer, and as an archive it carries no object or molecule flags.
        GZIP = new MFileFormat(rc, "gzip", "application/x-gzip", "gz",
                "beldetia.marvin.io.formats.GzipRecordReader",
                "beldetia.marvin.io.formats.GzipImport",
                "beldetia.marvin.io.formats.GzipExport", null,
                F_IMPORT | F_EXPORT | F_BINARY | F_ARCHIVE); // no object and molecule flags

        BASE64 = new MFileFormat(rc, "base64", null, "b64 base64",
                "beldetia.marvin.io.formats.base64.Base64RecordReader",
                "beldetia.marvin.io.formats.base64.Base64Import",
                "beldetia.marvin.io.formats.base64.Base64Export",
                "beldetia.formats.recognizer.Base64Recognizer 40",
                F_IMPORT | F_EXPORT | F_ARCHIVE);

        AWT_IMAGE = new MFileFormat(rc, "image", null, null,
                null, null,
                "beldetia.marvin.io.formats.image.ImageExport", null, F_EXPORT | F_OBJECT |
                F_REACTION | F_MOLECULE | F_COORDS | F_GRAPHICS | F_IMAGE);

        JPEG = new MFileFormat(rc, "jpeg", "image/jpeg", "jpg jpeg",
                null, null, "beldetia.marvin.io.formats.image.JpegExport", null,
                F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_GRAPHICS | F_IMAGE | F_BINARY);

        PNG = new MFileFormat(rc, "png", "image/png", "png",
                null, null, "beldetia.marvin.io.formats.image.PngExport", null,
                F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_GRAPHICS | F_IMAGE | F_BINARY);

        PPM = new MFileFormat(rc, "ppm", "image/x-portable-pixmap", "ppm",
                null, null, "beldetia.marvin.io.formats.image.PpmExport", null,
                F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_GRAPHICS | F_IMAGE | F_BINARY);

        MSBMP = new MFileFormat(rc, "msbmp", "image/x-ms-bmp", "bmp", null, null,
                "beldetia.marvin.io.formats.image.MsbmpExport", null,
                F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_GRAPHICS | F_IMAGE | F_BINARY);

        SVG = new MFileFormat(rc, "svg", "image/svg+xml", "svg svgz", null, null,
                "beldetia.marvin.io.formats.vectgraphics.SvgExport", null,
                F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_GRAPHICS | F_IMAGE);

        PDF = new MFileFormat(rc, "pdf", "application/pdf", "pdf", null, null,
                "beldetia.marvin.io.formats.vectgraphics.PdfExport", null,
                F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_GRAPHICS | F_IMAGE | F_BINARY);

        EMF = new MFileFormat(rc, "emf", "image/emf", "emf", null, null,
                "beldetia.marvin.io.formats.vectgraphics.EmfExport", null,
                F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_GRAPHICS | F_IMAGE | F_BINARY);

        POVRAY = new MFileFormat(rc, "pov", null, "pov",
                null, null, "beldetia.marvin.io.formats.PovExport", null,
                F_EXPORT | F_MOLECULE | F_REACTION | F_COORDS | F_GRAPHICS | F_BINARY);

        // CDX passes F_RECOGNIZER explicitly. The constructor would add it anyway because a
        // recognizer string is given.
        CDX = new MFileFormat(rc, "cdx", "chemical/chemdraw", "cdx",
                "beldetia.marvin.io.formats.cdx.CDXRecordReader",
                "beldetia.marvin.io.formats.cml.MrvImport",
                "beldetia.marvin.io.formats.cdx.CDXExport", 
                "beldetia.formats.recognizer.CDXRecognizer 10",
                F_IMPORT | F_RECOGNIZER | F_BINARY | F_MOLECULE | F_REACTION | F_COORDS);
    }

    /**
     * Creates an MFileFormat object.
     * @param desc text description of the file format
     * @param format all the names which represent the format written in
     * one string and separated by white spaces
     * @param mime MIMEtype of the format
     * @param exts file extensions of the format separated by white spaces
     * @param rrname class name
     * @param impname class name
     * @param expname class name
     * @param recogn  string consisting of the recognizer module class name
     * and the priority of the recognizer separated by a white space (like
     * "com.xyz.XXXRecognizer 10"), or null, if no recognizer module is associated
     * with this format.
     * @param f flags representing some format properties
     */
    public MFileFormat(String desc, String format, String mime, String exts,
                String rrname, String impname, String expname,
                String recogn, long f) {
        description = desc;
        // format is split on any whitespace, and format must not be null. The first token becomes
        // the primary name that getName, formatKey and the priority default use.
        StringTokenizer st = new StringTokenizer(format);
        formats = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); ++i) {
            formats[i] = st.nextToken();
        }
        if (exts != null) {
            // Extensions are split on single spaces only. A null exts gives an empty array, so
            // getExtensions never returns null.
            st = new StringTokenizer(exts, " ");
            extensions = new String[st.countTokens()];
            for (int i = 0; i < extensions.length; ++i) {
                extensions[i] = st.nextToken();
            }
        } else {
            extensions = new String[0];
        }
        mimeType = mime;
        recordReaderName = rrname;
        importModuleName = impname;
        exportModuleName = expname;
        // The map is always created, even when no recognizer is given, so getPriority can read it
        // without a null check.
        subformatPriorities = new HashMap<String, Integer>();
        if (recogn != null) {
            st = new StringTokenizer(recogn, " ");
            // The first token is the recognizer class name. recogn must hold at least one token,
            // or nextToken throws NoSuchElementException.
            recognizerModuleName = st.nextToken();
            // the remaining tokens are priorities: "subformat=priority" for a
            // subformat, or a bare number for the primary format
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                int p;
                String subfmt = formats[0];
                // The last '=' splits the name from the priority, so a subformat name may contain
                // ':' as in "mol:V3=14". A token without '=' gives a priority to the primary name,
                // formats[0]. For example, "mol=10 rgf=10 mol:V3=14" on MOL stores three entries,
                // and "10" on CML stores cml=10.
                int eq = tok.lastIndexOf('=');
                if (eq >= 0) {
                    subfmt = tok.substring(0, eq);
                    // The mask of 0 makes this a pure name check. That matters because flags is
                    // not assigned until the end of the constructor, so a flag test here would see
                    // 0. A subformat must be one of the names in format, compared ignoring case,
                    // or construction fails.
                    if (!matches(subfmt, 0, 0)) {
                        throw new IllegalArgumentException("Unknown subformat \"" + subfmt + "\"");
                    }
                    // A priority that is not an integer throws NumberFormatException out of the
                    // constructor, and so out of the static initializer for the predefined
                    // formats.
                    p = Integer.parseInt(tok.substring(eq + 1));
                } else {
                    p = Integer.parseInt(tok);
                }
                // A later token naming the same subformat replaces the earlier priority.
                subformatPriorities.put(subfmt, new Integer(p));
            }
        } else {
            recognizerModuleName = null;
            // Without a recognizer, the whole format string, spaces included, is the only key.
            // getPriority(null) then finds it only when the format has a single name.
            subformatPriorities.put(format, new Integer(10));
        }
        // F_RECOGNIZER is forced on whenever a recognizer is given, so the flags passed by callers
        // need not include it.
        if (recogn != null) {
            f |= F_RECOGNIZER;
        }
        flags = f;
    }

    private MFileFormat(ResourceBundle rc, String format, String mime,
            String exts, String rrname, String impname, String expname,
            String recogn, long f) {
        // The description comes from the resource bundle under "<key>.name", where the key is
        // built by formatKey. A missing key throws MissingResourceException during class
        // initialization, so every predefined format needs a bundle entry.
        this(rc.getString(formatKey(format) + ".name"),
            format, mime, exts, rrname, impname, expname, recogn, f);
    }

    /**
     * Returns the first name of the format.
     */
    public String getName() {
        // This is always the first token of the format string given to the constructor.
        return formats[0];
    }

    public String[] getNames() {
        // A copy is returned, so callers cannot change the stored names.
        String array[] =new String[ formats.length ];
        System.arraycopy(formats, 0, array, 0, array.length);
        return array;
    }

    /**
     * Returns the format description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the file extensions associated with the format.
     * @return the file extensions associated with the format as a
     * string array, or an empty array, if the format has no file extensions.
     */
    public String[] getExtensions() {
        // A copy is returned, so callers cannot change the stored extensions.
        String[] exts = extensions;
        String[] x = new String[exts.length];
        System.arraycopy(exts, 0, x, 0, x.length);
        return x;
    }

    /**
     * Returns the MIMEtype of the format or <code>null</code>, if nothing,
     * is associated.
     */
    public String getMIMEType() {
        return mimeType;
    }

    /**
     * Returns the flags associated with the format represented as bit fields.
     */
    public long getFlags() {
        return flags;
    }

    /**
     * Returns a MarvinFileFormat object which replaces this format when it is
     * passed to the ConvertManager in "queryFormats" array.
     * @return <code>null</code> if no query format is associated with this
     * <code>MFileFormat</code> object, or the <code>MFileFormat</code> object
     * representing the query representation of this format otherwise.
     */
    public MFileFormat getAssociatedQueryFormat() {
        return queryFormat;
    }

    /**
     * Returns a MarvinFileFormat object which replaces this format when it is not
     * passed to the ConvertManager in "queryFormats" array.
     * @return <code>null</code> if no non query format is associated with this
     * <code>MFileFormat</code> object, or the <code>MFileFormat</code> object
     * representing the non query representation of this format otherwise.
     */
    public MFileFormat getAssociatedNonQueryFormat() {
        return nonQueryFormat;
    }

    /**
     * Returns the priority of <code>subformat</code> (like <code>"peptide:1"</code>)
     * which is defined as part of this file format
     * (like <code>"peptide peptide:1 peptide:3"</code>).
     * If <code>subformat</code> is null, the primary format is supposed
     * (<code>"peptide"</code> for file format <code>"peptide peptide:1 peptide:3"</code>).
     * This priority can be used for 'subformat recognizers' which check
     * if strings represent formats like <code>"peptide:3"</code>. In contrast,
     * the prioriity of the first element of the list (<code>"peptide"</code>)
     * indicates that peptide strings in general will be recognized
     * by this recognizer as <code>"peptide"</code>.
     * @exception IllegalArgumentException when <code>subformat</code> is not defined
     * in this file format.
     */
    public int getPriority(String subfmt) {
        // A null subformat means the primary name, formats[0].
        if (subfmt == null) {
            subfmt = getName();
        }
        // The lookup is case-sensitive and exact, unlike matches, which ignores case.
        Integer p = subformatPriorities.get(subfmt);
        // Any name with no stored priority is rejected, including a valid name of the format that
        // had no priority token.
        if (p == null) {
            throw new IllegalArgumentException("Priority of subformat \"" + subfmt + "\" not defined in " + toString());
        }
        return p;
    }

    /**
     * Tells if this MFileFormat object matches the criteria like format
     * name fragment and flags.
     * @param fmt The format names of this MFileFormat object containing
     * this string as separated strings. (<code>fmt</code> must be
     * <code>null</code> (no matter) or any names of the
     * format with different cases might be equal to <code>fmt</code>).
     * @param f The flag values to compare under <code>mask</code>.
     * @param mask The flags represented as a bit field which
     * must match the flags of this object.
     */
    public boolean matches(String fmt, long f, long mask) {
        // A null fmt accepts any name. Otherwise one of the format names must equal fmt, ignoring
        // case.
        boolean okay = true;
        if (fmt != null) {
            okay = false;
            for (int i = 0; i < formats.length; ++i) {
                if (formats[i].equalsIgnoreCase(fmt)) {
                    okay = true;
                }
            }
        }
        // Only the bits set in mask are compared. For example, f = F_IMPORT with mask = F_IMPORT |
        // F_EXPORT selects formats that import but do not export.
        return okay && ((flags & mask) == (f & mask));
    }

    /**
     * Tells if this format flags has the parameter <code>flag</code> set or not.
     * @param flag one of the <code>F_*</code> public flags.
     */
    public boolean isFlagSet(long flag) {
        // When flag has several bits set, all of them must be present. An argument of 0 always
        // gives true.
        return (flags & flag) == flag;
    }

    /**
     * Creates an MRecordReader module for this MarvinFileFormat. It is used
     * by <code>MFileArchive</code> or <code>MFileArchiveImporter</code>.
     * @see MFileArchive
     * @see MFileArchiveImporter
     */
    public MRecordReader createRecordReader(MolInputStream mis, String opts)
            throws MolFormatException {
        Class cl = null;
        try {
            // A null class name means the format has no record reader, and the method returns null
            // instead of throwing.
            cl = (recordReaderName != null) ? Class.forName(recordReaderName) : null;
        } catch (ClassNotFoundException ex) {
            throw new MolFormatException("Cannot create record reader for " + description
                    + ": class " + recordReaderName + " not found", ex);
        }
        if (cl == null) {
            return null;
        }
        Constructor constr;
        try {
            // A record reader must expose a public constructor taking (InputStream, String). The
            // MolInputStream and the options string are passed in that order.
            constr = cl.getConstructor(new Class[]{InputStream.class, String.class});
        } catch (NoSuchMethodException ex) {
            throw new MolFormatException("Cannot create record reader for " + description
                    + ": class " + cl.getName() + " has no valid constructor", ex);
        }
        try {
            return (MRecordReader) constr.newInstance(new Object[]{mis, opts});
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot create record reader for " + description
                    + ": class " + cl.getName() + " cannot be instantiated", ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot create record reader for " + description
                    + ": access to the constructor of " + "class " + cl.getName() + " is illegal", ex);
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getTargetException();
            // charset errors are passed on unchanged
            if (t instanceof IllegalCharsetNameException) {
                throw (IllegalCharsetNameException)t;
            } else if (t instanceof UnsupportedCharsetException) {
                throw (UnsupportedCharsetException)t;
            } else {
                // Any other failure in the reader constructor becomes a MolFormatException with
                // the underlying cause attached.
                throw new MolFormatException("Cannot create record reader for " + description,
                        ex.getTargetException());
            }
        }
    }

    /**
     * Creates an importer module for this MarvinFileFormat.
     * @exception MolFormatException
     */
    public MolImportModule createImportModule()
            throws MolFormatException {
        Class cl = null;
        try {
            // A null importModuleName yields null, so export-only formats such as JPEG or gjf
            // return no importer.
            cl = (importModuleName != null) ? Class.forName(importModuleName) : null;
        } catch (ClassNotFoundException ex) {
            throw new MolFormatException("Cannot import " + description
                    + ": class " + importModuleName + " not found", ex);
        }
        if (cl == null) {
            return null;
        }
        try {
            // The import class needs a public no-argument constructor. Exceptions thrown from that
            // constructor are not caught here.
            return (MolImportModule) cl.newInstance();
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot import " + description
                    + ": class " + cl.getName() + " cannot be instantiated", ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot import " + description
                    + ": access to the constructor of "
                    + "class " + cl.getName() + " is illegal", ex);
        }
    }

    /**
     * Creates a export module for this MarvinFileFormat.
     * @exception MolExportException
     */
    public MolExportModule createExportModule()
            throws MolExportException {
        Class cl = null;
        try {
            // A null exportModuleName yields null, for example for the import-only rna, dna and
            // gout formats.
            cl = (exportModuleName != null) ? Class.forName(exportModuleName) : null;
        } catch (ClassNotFoundException ex) {
            throw new MolExportException("Cannot export " + description
                    + ": class " + exportModuleName + " not found", ex);
        }
        if (cl == null) {
            return null;
        }
        try {
            // The export class needs a public no-argument constructor.
            return (MolExportModule) cl.newInstance();
        } catch (InstantiationException ex) {
            throw new MolExportException("Cannot export " + description
                    + ": class " + cl.getName() + " cannot be instantiated", ex);
        } catch (IllegalAccessException ex) {
            throw new MolExportException("Cannot export " + description
                    + ": access to the constructor of "
                    + "class " + cl.getName() + " is illegal", ex);
        }
    }

    /**
     * Creates a recognizer module for this MarvinFileFormat. It can contain
     * parameters too.
     * @exception MolFormatException
     */
    public Recognizer createRecognizer(String fmt)
            throws MolFormatException {
        if (recognizerModuleName == null) {
            return null;
        }
        // recognizerModuleName already holds only the first token of recogn, so a space is not
        // expected here. The cut keeps the lookup to a bare class name either way.
        int i = recognizerModuleName.indexOf(' ');
        String clname = (i < 0) ?
                recognizerModuleName : recognizerModuleName.substring(0, i);

        Class cl;
        try {
            cl = Class.forName(clname);
        } catch (ClassNotFoundException ex) {
            throw new MolFormatException("Cannot create recognizer for " + description
                    + ": class " + recognizerModuleName + " not found", ex);
        }
        Constructor constr;
        try {
            // A recognizer must expose a public constructor taking a single String. The fmt passed
            // to createRecognizer is handed to it.
            constr = cl.getConstructor(new Class[]{String.class});
        } catch (NoSuchMethodException ex) {
            throw new MolFormatException("Cannot create recognizer for " + description
                    + ": class " + cl.getName() + " has no valid constructor", ex);
        }
        try {
            return (Recognizer) constr.newInstance(new Object[]{fmt});
        } catch (InstantiationException ex) {
            throw new MolFormatException("Cannot create recognizer for " + description
                    + ": class " + cl.getName() + " cannot be instantiated", ex);
        } catch (IllegalAccessException ex) {
            throw new MolFormatException("Cannot create recognizer for " + description
                    + ": access to the constructor of " + "class " + cl.getName() + " is illegal", ex);
        } catch (InvocationTargetException ex) {
            // Failures inside the recognizer constructor are wrapped, keeping the original cause.
            throw new MolFormatException("Cannot create recognizer for " + description, ex.getTargetException());
        }
    }

    public String toString() {
        // The output keeps only the simple class name and lists every format name. For example,
        // MOL prints as "MFileFormat[mol,rgf,mol:V3]".
        String s = super.toString();
        int i = s.lastIndexOf('.');
        StringBuffer sb = new StringBuffer((i >= 0) ? s.substring(i + 1) : s);
        sb.append('[');
        for (int j = 0; j < formats.length; ++j) {
            if (j != 0) {
                sb.append(',');
            }
            sb.append(formats[j]);
        }
        sb.append(']');
        return sb.toString();
    }

    private static String formatKey(String format) {
        // Only the name before the first space is used, with ':' replaced by '_' because of the
        // bundle key syntax. For example, "mol rgf mol:V3" gives "mol", and "peptide:1" gives
        // "peptide_1". A leading space (i == 0) is left in place.
        int i = format.indexOf(' ');
        if (i > 0) {
            format = format.substring(0, i);
        }
        return format.replaceAll(":", "_");
    }
}
