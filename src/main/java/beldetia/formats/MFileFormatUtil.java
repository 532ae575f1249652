package beldetia.formats;

import beldetia.formats.recognizer.AbbrevGroupRecognizer;
import beldetia.formats.recognizer.Base64Recognizer;
import beldetia.formats.recognizer.ChimeRecognizer;
import beldetia.formats.recognizer.CubeRecognizer;
import beldetia.formats.recognizer.JTFRecognizer;
import beldetia.formats.recognizer.NameRecognizer;
import beldetia.formats.recognizer.PDBRecognizer;
import beldetia.formats.recognizer.PeptideRecognizer;
import beldetia.formats.recognizer.SMILESRecognizer;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Shared registry of file formats and helpers to recognise, split and parse format descriptions.
 * All tables are static and are rebuilt by initFormats() whenever a format is registered.
 */
public class MFileFormatUtil {

    /**
     * Option flags returned by preprocessFormatAndOptions(). They are distinct bits so they can be
     * OR-ed together.
     */
    public static final int MULTISET = 1;
    public static final int MOLMOVIE = 2;
    public static final int NOMOLMOVIE = 4;


    /**
     * Extensions with a leading dot, for example ".mol". The first half holds the plain extensions
     * and the second half the same ones with ".gz" appended.
     */
    private static String[] molfileExtensions;
    /**
     * Names without a leading dot, so getKnownExtension() adds the "." itself when matching these.
     */
    private static String[] otherExtensions;
    private static String[] importableFormats;
    /**
     * Alternating (format, extension) pairs, with the plain entries first and the "gzip:" entries
     * after them.
     */
    private static String[] molfileFormatExtensionArray;

    /**
     * Maps every name of a format to the most recently registered format with that name.
     */
    private static Map<String, MFileFormat> formatMap = new HashMap<String, MFileFormat>();
    /**
     * Registration order matters. findFormats() returns matches in this order, and
     * createExportModule() and getMostLikelyMolFormat() take the first match.
     */
    private static List<MFileFormat> formatList = new ArrayList<MFileFormat>();

    static {
        // Earlier registrations come first in formatList, so they win whenever several formats
        // match the same name or extension.
        registerFormat0(MFileFormat.MRV);
        registerFormat0(MFileFormat.CXSMILES);
        registerFormat0(MFileFormat.CXSMARTS);
        registerFormat0(MFileFormat.ABBREVGROUP);
        registerFormat0(MFileFormat.CSMOL_OUT);
        registerFormat0(MFileFormat.CSRXN_OUT);
        registerFormat0(MFileFormat.CSSDF_OUT);
        registerFormat0(MFileFormat.CSMDL_IN);
        registerFormat0(MFileFormat.CSRDF);
        registerFormat0(MFileFormat.CML);
        registerFormat0(MFileFormat.MOL);
        registerFormat0(MFileFormat.MOL_V3_OUT);
        registerFormat0(MFileFormat.RXN);
        registerFormat0(MFileFormat.RXN_V3_OUT);
        registerFormat0(MFileFormat.SDF);
        registerFormat0(MFileFormat.RDF);
        registerFormat0(MFileFormat.CHIME);
        registerFormat0(MFileFormat.SMILES);
        registerFormat0(MFileFormat.SMARTS);
        registerFormat0(MFileFormat.INCHI);
        registerFormat0(MFileFormat.NAME);
        registerFormat0(MFileFormat.PEPTIDE1_OUT);
        registerFormat0(MFileFormat.PEPTIDE3_OUT);
        registerFormat0(MFileFormat.PEPTIDE_IN);
        registerFormat0(MFileFormat.RNA);
        registerFormat0(MFileFormat.DNA);

        registerFormat0(MFileFormat.MOL2);
        registerFormat0(MFileFormat.SYBYLMOL);
        registerFormat0(MFileFormat.PDB);
        registerFormat0(MFileFormat.XYZ);

        registerFormat0(MFileFormat.GAUSSIAN_CUBE);
        registerFormat0(MFileFormat.GAUSSIAN_INPUT);
        registerFormat0(MFileFormat.GAUSSIAN_OUTPUT);

        registerFormat0(MFileFormat.GZIP);
        registerFormat0(MFileFormat.BASE64);
        registerFormat0(MFileFormat.AWT_IMAGE);
        registerFormat0(MFileFormat.JPEG);
        registerFormat0(MFileFormat.PNG);
        registerFormat0(MFileFormat.PPM);
        registerFormat0(MFileFormat.PDF);
        registerFormat0(MFileFormat.SVG);
        registerFormat0(MFileFormat.MSBMP);
        registerFormat0(MFileFormat.EMF);
        registerFormat0(MFileFormat.POVRAY);

        registerFormat0(MFileFormat.JTF);
        registerFormat0(MFileFormat.CDX);

        // Must run after all registrations, because the extension and importable-format tables are
        // derived from formatList.
        initFormats();
    }

    /**
     * Heuristic: decides whether a one-line string is more likely a location than inline molecule
     * data. The checks go from the cheapest rejections to the broadest test.
     */
    public static boolean isURLOrFileName(String s) {
        // Multi-line text is always treated as data, never as a location.
        if (s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0) return false;

        int mend = s.indexOf("M  END");
        // A backslash within three characters before "M  END" is taken as escaped molfile content.
        // Because mend > 2, the index mend - 3 is never negative.
        if (mend > 2) {
            if (s.charAt(mend - 1) == '\\' || s.charAt(mend - 2) == '\\' ||
                    s.charAt(mend - 3) == '\\') {
                return false;
            }
        }

        String ts = s.trim();
        if (ts.startsWith("<?xml") || ts.startsWith("<cml")) return false; //XML

        // A known extension is accepted before the bracket and one-line-format tests, so
        // "a(b).mol" still counts as a file name.
        if (getKnownExtension(s) != null) return true;

        int qmark = s.indexOf('?');
        // Accepts something like "x.cgi?id=1": the text between the last '.' and the '?' must
        // consist only of letters a-z.
        if (qmark > 1) { //guessing if there is url parameter: protocol://host.domain[:port]/file?parameter
            String ss = s.substring(0, qmark).toLowerCase();
            int i = ss.lastIndexOf('.');
            if (i != -1) {
                i++;
                for (; i < qmark; i++) {
                    int c = ss.charAt(i);
                    if (c < 'a' || c > 'z') break;
                }
                if (i == qmark) return true;
            }

        }

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Parentheses and brackets suggest SMILES, SMARTS or a peptide rather than a path.
            if ("()[]".indexOf(c) >= 0) return false;
        }

        // This is the last and broadest test: anything recognised as a one-line molecule format
        // counts as data.
        if (recognizeOneLineFormat(s) != null) return false;

        return true;
    }


    /**
     * Returns true if the specified format name is the same, or a subformat of an other format.
     * <code>
     * MFileFormatUtil.isSubFormatOf(null, null)==true
     * MFileFormatUtil.isSubFormatOf("mdl", "mdl")==true
     * MFileFormatUtil.isSubFormatOf("mol", "mdl")==true
     * MFileFormatUtil.isSubFormatOf("rdf:ene,chg", "mdl")==true
     * MFileFormatUtil.isSubFormatOf("rdf:ene,chg", "rdf:ene")==false
     * <code/>
     */
    public static boolean isSubFormatOf(String f, String other) {
        // Two nulls match each other, but null never matches a non-null name.
        if (other == null) return f == null;
        if (f == null) return false;
        if (f.equals(other)) return true;
        // Only f loses its ":options" part. The options of other are kept, so "rdf:ene,chg" is not
        // a subformat of "rdf:ene".
        int k = f.indexOf(':');
        if (k >= 0) f = f.substring(0, k);
        if (f.equals(other)) return true;
        // "mdl" and "csmdl" act as family names covering four concrete formats each.
        if (other.equals("mdl")) {
            return f.equals("mol") || f.equals("sdf") || f.equals("rdf") ||
                    f.equals("rxn");
        }
        if (other.equals("csmdl")) {
            return f.equals("csmol") || f.equals("cssdf") || f.equals("csrdf") ||
                    f.equals("csrxn");
        }
        return false;
    }


    /**
     * A format name starts with a lower case letter followed by lower case letters or digits.
     * Example names: "mdl", "smiles"
     */
    private static boolean canBeFormatName(String s) {
        if (s.length() == 0) {
            return false;
        }

        char c = s.charAt(0);
        if (c >= 'a' && c <= 'z') {
            for (int j = 1; j < s.length(); j++) {
                c = s.charAt(j);
                if ((c >= 'a' && c <= 'z') ||
                        (c >= '0' && c <= '9')) {
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the line can be a single line "base64 ...." format record, and false
     * otherwise.
     *
     * @param line input string
     */
    public static boolean canBeBase64(String line) {
        return Base64Recognizer.canBeBase64(line);
    }


    public static boolean canBeChime(String s) {
        return ChimeRecognizer.canBeChime(s);
    }

    public static boolean canBeSMARTS(String s) {
        return SMILESRecognizer.canBeSMARTS(s);
    }

    public static boolean canBeSMILES(String s) {
        return SMILESRecognizer.canBeSMILES(s);
    }

    /**
     * Returns true if the s can be a 1.letter peptide.
     *
     * @param s input string
     */
    public static boolean canBe1LetterPeptide(String s) {
        return PeptideRecognizer.canBe1LetterPeptide(s);
    }

    /**
     * Returns true if the s can be a 3.letter peptide.
     *
     * @param s input string
     */
    public static boolean canBe3LetterPeptide(String s) {
        return PeptideRecognizer.canBe3LetterPeptide(s);
    }

    /**
     * Returns a format name if the s is a one liner in some format or null otherwise.
     *
     * @param s input string
     */
    public static String recognizeOneLineFormat(String s) {
        // Order matters because later tests are broader. A string that is valid SMARTS but not
        // SMILES is reported as "cxsmarts" before the SMILES test can claim it. "name" is tried
        // last because it accepts the most input.
        if (canBeSMARTS(s) && !canBeSMILES(s)) {
            return "cxsmarts";
        } else if (canBeSMILES(s)) {
            return "cxsmiles";
        } else if (AbbrevGroupRecognizer.testLine(s) != 0) {
            return "abbrevgroup";
        } else if (canBe3LetterPeptide(s)) {
            return "peptide:3";
        } else if (canBe1LetterPeptide(s)) {
            return "peptide:1";
        } else if (NameRecognizer.canBeName(s)) {
            return "name";
        }

        return null;
    }


    private static boolean canBeSMILESComment(String s) {
        return SMILESRecognizer.isComment(s);
    }

    /**
     * Returns true if the first record-line may belong to an Abbreviation Group record
     * specification and false otherwise.
     *
     * @param line line to be checked
     * @see beldetia.formats.recognizer.AbbrevGroupRecognizer
     */
    public static boolean canBeAbbrevgroup(String line) {
        return AbbrevGroupRecognizer.testLine(line) != 0;
    }


    public static boolean canBeJTF(String line) {
        return JTFRecognizer.canBeJTFHeader(line);
    }

    /**
     * Returns true if the argument can be some pdb record name (HETATM, ATOM, TITLE ...).
     *
     * @param recName a record name like ATOM in pdb format
     */
    public static boolean canBePDBRecord(String recName) {
        return PDBRecognizer.testRecord(recName) != 0;
    }

    /**
     * Returns true if line looks like a CUBE line.
     *
     * @param line  the actually checked line
     * @param count passed on to the cube recognizer
     */
    public static boolean isCubeLine(String line, int count) {
        return CubeRecognizer.isCubeLine(line, count);
    }

    /**
     * <p>
     * Returns the quoted fields of a JTF line, with a null entry for each empty field
     * between consecutive delimiters.</p>
     *
     * @param line a JTF formated line
     * @return the fields, or null if the line is null, empty or has an unclosed quotation
     */
    public static String[] getJTFFields(String line) {
        String[] fields = new String[0];
        int nfields = 0;

        String delims = " :;,\t";
        if (line == null) {
            return null;
        }

        if (line.length() == 0) {
            return null;
        }

        int st = 0;
        boolean inside = false;
        boolean lastWasDelim = true;
        char lastQuotation = 0;

        for (int x = 0; x < line.length(); x++) {
            char ch = line.charAt(x);

            if (!inside && (ch == '"' || ch == '\'')) {
                inside = true;
                st = x + 1;
                lastQuotation = ch;

            } else if (ch == lastQuotation) {
                inside = false;
                fields = addToStringArray(fields, nfields++,
                        line.substring(st, x));
            }

            if (!inside && (delims.indexOf(ch) != -1)) {
                if (lastWasDelim) {
                    fields = addToStringArray(fields, nfields++, null);
                }
                lastWasDelim = true;
            } else {
                lastWasDelim = false;
            }
        }

        if (inside) { // quotation is not closed.
            return null;
        }

        // The working array grows by doubling, so it is trimmed to the real field count.
        if (fields.length != nfields) {
            String[] tmp = new String[nfields];
            System.arraycopy(fields, 0, tmp, 0, nfields);
            fields = tmp;
        }

        return fields;
    }


    /**
     * <p>
     * Splits the argument to data and options. E.g.<br>
     * arg="sdf{x:y,z:2}" => return value[0]="sdf", return value[1]= "x:y,z:2".</p>
     */
    public static String[] splitFileAndOptions(String arg) {
        String[] result = new String[2];
        String opts = null;

        int i = -1;

        // A trailing ')' is treated as an option group only when the whole string cannot be
        // SMARTS, a name or a peptide. Otherwise the parentheses belong to the molecule text.
        if (arg.endsWith("}") ||
                (arg.endsWith(")") && //this check is needed for modified smarts Na-C(expb:f2x[!#1;!S]) t.i. for (expb:f2x[!#1;!S]) not for Na-nm-dihydr,mephentermine) 
                        !canBeSMARTS(arg) && !NameRecognizer.canBeName(arg) &&
                        !canBe1LetterPeptide(arg) && !canBe3LetterPeptide(arg))) {

            i = findOpeningBracket(arg);
        }
        if (i >= 0) {
            // Strips the brackets themselves. For example, "sdf{x:y,z:2}" becomes "sdf" and
            // "x:y,z:2".
            opts = arg.substring(i + 1, arg.length() - 1);
            arg = arg.substring(0, i);
        }
        result[0] = arg;
        result[1] = opts;

        return result;
    }

    /**
     * Scans backwards from the final closing character, counting nesting, and returns the index of
     * the matching opener. For example, "a{b{c}}" gives 1. Returns -1 if the brackets never
     * balance.
     */
    private static int findOpeningBracket(String arg) {
        int i = arg.length() - 1;
        int closech = arg.charAt(i);

        int opench = (closech == '}') ? '{'
                : (closech == ')') ? '(' : 0;

        int closes = 0;
        for (int j = i; j >= 0; j--) {
            char c = arg.charAt(j);

            if (c == closech) {
                closes++;
            } else if (c == opench) {
                closes--;
            }
            if (closes == 0) {
                return j;
            }
        }

        return -1;
    }


    /**
     * Splits an option string to format and options.
     */
    public static String[] splitFormatAndOptions(String opts) {
        return splitFormatAndOptions(opts, importableFormats);
    }


    /**
     * result[0] is the format, or null if none is found; result[1] holds the remaining options.
     * For example, "mol:H" gives {"mol","H"}, ":H" gives {null,"H"}, and "mol" gives {"mol",""}
     * only if "mol" is in fmts.
     */
    private static String[] splitFormatAndOptions(String opts, String[] fmts) {
        String[] result = new String[2];
        result[1] = opts;

        if (opts == null) {
            return result;
        }

        int i = opts.indexOf(':');
        if (i == 0) {
            result[1] = opts.substring(1);

        } else if (i > 0) {
            String s = opts.substring(0, i);
            // A prefix such as "C" in "C:1" is not a valid format name, so the whole string stays
            // as options.
            if (!canBeFormatName(s)) {
                return result;
            }
            result[0] = s;
            result[1] = opts.substring(i + 1);

        } else { // i = -1
            // Without a colon, the string counts as a format only if it exactly equals a listed
            // name. Otherwise it is returned unchanged as options.
            if (fmts == null) {
                return result;
            }

            boolean fmtMatches = false;
            for (int j = 0; j < fmts.length; j++) {
                if (fmts[j].equals(opts)) {
                    fmtMatches = true;
                    break;
                }
            }

            if (fmtMatches) {
                result[0] = opts;
                result[1] = "";

            } else {
                return result;

            }
        }

        return result;
    }


    /**
     * Esteblished some global properties based on the constant kewords of the options
     * (Multiset, nomolmovie, molmovie)
     *
     * @param fmtopts an array which was constructed with splitFormatAndOptions()
     * @return flags which describes the global option flags
     */
    public static int preprocessFormatAndOptions(String[] fmtopts) {
        String s = fmtopts[1];
        int result = 0;
        if (s != null) {
            int i = 0;
            if (s.startsWith("MULTISET")) {
                result |= MULTISET;
                i = 8;
            } else if (s.startsWith("NOMOLMOVIE")) {
                result |= NOMOLMOVIE;
                i = 10;
            } else if (s.startsWith("MOLMOVIE")) {
                result |= MOLMOVIE;
                i = 8;
            }

            for (; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c > ' ' && c != ',' && c != ';') {
                    break;
                }
            }
            fmtopts[1] = s.substring(i);
        }

        return result;
    }

    /**
     * Splits the argument into an encoding string and options:
     * <br>The argument may look like:
     * {@code FORMAT{enc{ENCODING}:OPTIONS}}<br>
     * in case of input streams, or
     * {@code FORMAT{enc{ENCODING}}:OPTIONS}<br>
     * in case of export modules. If the encoding option does not occur, then the first element of the return value
     * will be null.
     *
     * @param fmtopts an options string
     * @return <code>result[0]</code> will be the encoding value, or null if does not occur.<br>
     * <code>result[1]</code> is the options string which does not contain this option<br>
     */
    public static String[] getEncodingFromOptions(String fmtopts) {
        if (fmtopts == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // Only the first "enc{...}" is handled. If the closing brace is missing, the string is
        // returned unchanged with a null encoding.
        int i = fmtopts.indexOf("enc{");
        if (i >= 0) {
            int j = fmtopts.indexOf("}", i + 1);
            if (j >= 0) {
                // The option is cut out but the surrounding separators stay: "a,enc{x},b" leaves
                // "a,,b".
                sb.append(fmtopts.substring(0, i));
                String enc = fmtopts.substring(i + 4, j);
                enc = Encoding.canonicalName(enc);
                sb.append(fmtopts.substring(j + 1));
                return new String[]{enc, sb.toString()};
            }
        }

        return new String[]{null, fmtopts};
    }

    /**
     * Tests the argument as encoding.
     * The argument may can be an encoding or an encoding alias, or null. If the encoding or alias is not supported
     * then IllegalArgumentException will be thrown.
     * <br> If <code>enc==null</code> then the method returns silently.
     */
    public static void testEncoding(String enc) throws IllegalArgumentException {
        if (enc == null) {
            return;
        }
        String test = "TEST";
        try {
            // Encoding a sample string is used purely as a support check; the resulting bytes are
            // discarded.
            test.getBytes(enc);
            return;
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalArgumentException("Encoding \"" + enc + "\" is not supported");
        }
    }


    /**
     * Returns name of the file format choosen from the extension.
     * This method is used for distinct those formats, which can not be distinct from the content itself.
     *
     * @param fname Filename
     * @return format name or null
     */
    public static String getUnguessableFormat(String fname) {
        // The name is lowercased first, so ".SMI" also matches. Each suffix includes its dot, so
        // ".cxsmiles" cannot be mistaken for ".smiles".
        if (fname != null) {
            fname = fname.toLowerCase();
            if (fname.endsWith(".smiles")) {
                return "cxsmiles";
            } else if (fname.endsWith(".smarts")) {
                return "cxsmarts";
            } else if (fname.endsWith(".smi")) {
                return "cxsmiles";
            } else if (fname.endsWith(".sma")) {
                return "cxsmarts";
            } else if (fname.endsWith(".cxsmiles")) {
                return "cxsmiles";
            } else if (fname.endsWith(".cxsmarts")) {
                return "cxsmarts";
            } else if (fname.endsWith(".cxsmi")) {
                return "cxsmiles";
            } else if (fname.endsWith(".cxsma")) {
                return "cxsmarts";
            }
        }

        return null;
    }

    /**
     * Returns the lower cased file extension (the part after the last occurrence of the '.').
     *
     * @param f the file
     * @return the extension, or <code>null</code>
     */
    public static String getFileExtensionLC(File f) {
        return getFileExtensionLC(f.getName());
    }

    /**
     * Returns the lower cased file extension (the part after the last occurrence of the '.').
     *
     * @param fname the file-name
     * @return the extension, or <code>null</code>
     */
    public static String getFileExtensionLC(String fname) {
        // A name without a dot gives null. For a name like "a.sdf.gz" the result is "gz", because
        // only the part after the last dot is returned.
        int opti = fname.lastIndexOf('.');
        String ext = (opti != -1) ? fname.substring(opti + 1).toLowerCase() : null;
        return ext;
    }


    /**
     * Returns the possible mol format name from the file-name, which is not neccessary reflect the content.
     *
     * @param fname the file-name
     */
    public static String getMostLikelyMolFormat(String fname) {
        if (fname != null) {
            // Walks the pairs in steps of two. Plain extensions come before the ".gz" ones, so
            // "x.mol.gz" maps to "gzip:..." and "x.mol" to the plain format. The match is
            // case-sensitive.
            for (int i = 0; i < molfileFormatExtensionArray.length; i += 2) {

                if (fname.endsWith(molfileFormatExtensionArray[i + 1]))
                    return molfileFormatExtensionArray[i];

            }

        }
        return null;
    }


    /**
     * <p>
     * Returns the known file extension that the name ends with, or null.</p>
     *
     * @param s The name
     */
    public static String getKnownExtension(String s) {
        s = s.toLowerCase();

        // The molfile extensions already carry their leading dot and any ".gz", so the match is a
        // plain suffix test. The name is lowercased first.
        for (int i = 0; i < molfileExtensions.length; i++) {
            String mfe = molfileExtensions[i];
            if (s.endsWith(mfe)) {
                return mfe;
            }
        }

        for (int i = 0; i < otherExtensions.length; i++) {
            String e = otherExtensions[i];
            if (s.endsWith("." + e)) {
                return e;
            }
        }

        return null;
    }

    /**
     * @return possible extension for molecule files.
     */
    public static String[] getMolfileExtensions() {
        // Both getters return copies, so callers cannot alter the shared tables.
        String[] v = new String[molfileExtensions.length];
        System.arraycopy(molfileExtensions, 0, v, 0, v.length);
        return v;
    }

    /**
     * @return get all importable molecule formats.
     */
    public static String[] getMolfileFormats() {
        String[] v = new String[importableFormats.length];
        System.arraycopy(importableFormats, 0, v, 0, v.length);
        return v;
    }


    /**
     * Returns true if the export module of the format is cleanable, or if no module can be created.
     *
     * @param fmt format description
     */
    public static boolean isOutputCleanable(String fmt) throws SecurityException {
        // If no export module exists or one cannot be created, the output is reported as
        // cleanable.
        try {
            MolExportModule me = createExportModule(fmt);
            return (me == null) ? true : me.isCleanable();
        } catch (MolExportException ex) {
            return true;
        }
    }


    /**
     * Adds a string to an array of strings. The array
     * is enlarged automatically (double size) if their is no more place for element.
     * If the argument array is empty or null and the length is 0, a new array will be created having size 8.
     * <p>
     * <code>
     * String s[]={"a","b"};
     * MFileFormatUtil.addToStringArray(s,2,"c")[2] == "c";
     * </code>
     * </p>
     */
    private static String[] addToStringArray(String[] arr, int len, String s) {
        if ((arr == null) || (arr.length == 0)) {
            if (len == 0) {
                arr = new String[8];
            }
        }

        if (len == arr.length) {
            String[] t = new String[2 * arr.length];
            System.arraycopy(arr, 0, t, 0, len);
            arr = t;
        }

        arr[len] = s;

        return arr;
    }


    /**
     * Returns "1" or "3" according to the format of the peptide
     * or <code>null</code> if the input is not peptide like.
     *
     * @see beldetia.formats.recognizer.PeptideRecognizer
     *      <code>PeptideRecognizer.guessPeptideFormat</code>
     */
    public static String guessPeptideFormat(String header) {
        return PeptideRecognizer.guessPeptideFormat(header);
    }


    /**
     * Registers a format definition.
     * If a format with the same name was previously registered then this new format will have the
     * precedence over the old one, if the new format has at least all the flags that the old one had.
     *
     * @param mff the format description
     */
    public static void registerFormat(MFileFormat mff) {
        // This bit is set on every format registered through this method, but not on those
        // registered in the static block. It takes part in the flag comparison done in
        // registerFormat0().
        mff.flags |= MFileFormat.F_USER_DEFINED;
        registerFormat0(mff);
        // Rebuilds the derived extension and format arrays so the new format becomes visible to
        // the lookups.
        initFormats();
    }

    /**
     * Every name is always remapped to the new format. Older list entries are removed only if, for
     * some existing name, the new flags include all of the old flags. Otherwise both stay in
     * formatList with the older one first.
     */
    private static void registerFormat0(MFileFormat mff) {
        String[] names = mff.getNames();
        boolean overdef = false;
        for (int i = 0; i < names.length; i++) {
            if (!overdef) {
                MFileFormat oldmff = formatMap.get(names[i]);
                if (oldmff != null) {
                    long oldf = oldmff.getFlags();
                    long f = mff.getFlags();
                    if ((f & oldf) == oldf) {
                        overdef = true;  //new format has all the flags of the old one.
                    }
                }
            }
            formatMap.put(names[i], mff);
        }
        if (overdef) {
            // Iterates backwards so that remove(i) does not shift entries that have not been
            // visited yet.
            for (int i = formatList.size() - 1; i >= 0; i--) {
                MFileFormat mffi = formatList.get(i);
                for (int j = 0; j < names.length; j++) {
                    if (mffi.matches(names[j], 0, 0)) {
                        formatList.remove(i);
                        break;
                    }
                }
            }
        }
        formatList.add(mff);
    }

    /**
     * Rebuilds all derived tables from formatList. For example, formats A(mol) and B(sdf) give n =
     * 2, molfileExtensions {".mol",".sdf",".mol.gz",".sdf.gz"}, and a pair array of 8 entries
     * ending with "gzip:B",".sdf.gz".
     */
    private static void initFormats() {
        List<String> l = new ArrayList<String>();
        List<String> l_in = new ArrayList<String>();
        List<String> l_other = new ArrayList<String>();

        for (Iterator<MFileFormat> it = formatList.iterator(); it.hasNext(); ) {
            MFileFormat mff = it.next();
            String fmt = mff.getName();
            String[] exts = mff.getExtensions();
            for (int i = 0; i < exts.length; i++) {
                l.add(fmt);
                l.add("." + exts[i]);
            }

            // flag 2: importable format
            if ((mff.getFlags() & MFileFormat.F_IMPORT) != 0) {
                l_in.add(fmt);
            } else {
                l_other.add(fmt);
            }
        }

        // l holds (format, extension) pairs, so n counts extensions, not formats.
        int n = l.size() / 2;

        molfileExtensions = new String[2 * n];
        molfileFormatExtensionArray = new String[4 * n];
        for (int i = 0; i < n; i++) {
            int k = 2 * i;
            String fmt = l.get(k);
            String ext = l.get(k + 1);
            molfileFormatExtensionArray[k] = fmt;
            molfileFormatExtensionArray[k + 1] = ext;
            molfileExtensions[i] = ext;

            // The gzip entry for pair i sits at the same offset in the second half of the array.
            k += 2 * n; //next half
            ext = ext + ".gz";

            molfileFormatExtensionArray[k] = "gzip:" + fmt;
            molfileFormatExtensionArray[k + 1] = ext;

            molfileExtensions[n + i] = ext;
        }

        // These generic extensions go only into otherExtensions, so they count as file names in
        // isURLOrFileName() without mapping to any format.
        for (StringTokenizer st = new StringTokenizer("xml txt html htm cgi");
             st.hasMoreTokens(); ) {
            l_other.add(st.nextToken());
        }
        otherExtensions = new String[l_other.size()];
        l_other.toArray(otherExtensions);
        importableFormats = new String[l_in.size()];
        l_in.toArray(importableFormats);
    }

    /**
     * Returns the format registered with the specified name.
     *
     * @param fmt the name of the format, e.g. {@code "mdl"}
     */
    public static MFileFormat getFormat(String fmt) {
        return formatMap.get(fmt);
    }


    /**
     * Returns the registered formats which match the specified name, flags and mask.
     *
     * @param fmt   the format name pattern
     * @param flags the flags the format must have.
     * @param mask  which flags should be counted to search
     * @return found formats
     */
    public static MFileFormat[] findFormats(String fmt, long flags, long mask) {
        List<MFileFormat> list = new ArrayList<MFileFormat>();
        for (Iterator<MFileFormat> it = formatList.iterator(); it.hasNext(); ) {
            MFileFormat mff = it.next();
            if (mff.matches(fmt, flags, mask)) {
                list.add(mff);
            }
        }

        MFileFormat[] arr = new MFileFormat[list.size()];
        list.toArray(arr);
        return arr;
    }


    /**
     * Creates an {@code MRecordReader} for the specified format description.
     *
     * @param is   if it is instance of {@code MolInputStream}, then the specified format will be ignored
     * @param opts the format description, for example {@code molmovie{hydro:single}}
     * @return the created reader or {@code null} if cannot be created.
     */
    public static MRecordReader createRecordReader(InputStream is, String opts) throws MolFormatException, IOException {
        MolInputStream mis;
        if (is instanceof MolInputStream)
            mis = (MolInputStream) is;
        else {
            String[] fmtopts = splitFormatAndOptions(opts);
            mis = new MolInputStream(is, fmtopts[0]);
        }
        String fmt = mis.getFormat();
        if (fmt == null)
            return null;
        int colon = fmt.indexOf(':');
        // Lookup uses the base name, so "sdf:x" searches for "sdf".
        if (colon > 0) fmt = fmt.substring(0, colon);

        MFileFormat[] formats = findFormats(fmt, 0, 0);
        MRecordReader rr = null;
        // Candidates are tried in registration order, and the first non-null reader wins.
        for (int i = 0; i < formats.length; i++) {
            rr = formats[i].createRecordReader(mis, opts);
            if (rr != null) break;
        }
        return rr;
    }

    /**
     * Creates an {@code MolExportModule} for the specified format description.
     *
     * @param fmt the format description, for example {@code smarts{aromatize:dearom}}
     * @return the created module or {@code null} if cannot be created.
     */
    public static MolExportModule createExportModule(String fmt) throws MolExportException {
        // flag 1: export format
        MFileFormat[] formats = findFormats(fmt, MFileFormat.F_EXPORT, MFileFormat.F_EXPORT);
        if (formats.length == 0) {
            int colon = fmt.indexOf(':');
            if (colon >= 0) fmt = fmt.substring(0, colon);
            formats = findFormats(fmt, MFileFormat.F_EXPORT, MFileFormat.F_EXPORT);
        }
        if (formats.length == 0) return null;
        // When several export formats match, the earliest registered one creates the module.
        return formats[0].createExportModule();
    }


    /**
     * Converts a molecule to string using format name smiles, smarts, cxsmiles, or cxsmarts.
     *
     * @param m the molecule
     * @return the new string which contains the molecule, and the format name
     * @throws MolExportException if no format can produce the molecule
     * @see #convertToSmilingFormat(MProp)
     */
    public static String[] convertToSmilingFormat(Molecule m) throws MolExportException {
        return convertToSmilingFormat(new MMoleculeProp(m));
    }

    /**
     * Converts a MProp to string using format name smiles, smarts, cxsmiles, or cxsmarts.
     *
     * @param p the input MProp
     * @return the new string which contains the molecule, and the format name
     * @throws MolExportException if no format can produce the molecule
     */
    public static String[] convertToSmilingFormat(MProp p) throws MolExportException {
        // Formats are tried from plainest to most extended, and the first one that succeeds
        // determines the returned name.
        String[] fmts =
                {"smiles", "smarts", "cxsmiles", "cxsmarts"};

        MolExportException exception = null;
        for (int i = 0; i < fmts.length; i++) {
            try {
                String[] r = new String[2];
                r[0] = p.convertToString(fmts[i]);
                r[1] = fmts[i];
                return r;
            } catch (MolExportException ex) {
                // Only the first failure is kept and rethrown if every format fails.
                if (exception == null)
                    exception = ex;
            }
        }
        if (exception != null) throw exception;
        return null;
    }

}
