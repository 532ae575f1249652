package beldetia.jchem;

import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.util.CLQ;

import java.io.File;

/**
 * Common part of the command line search tools: the search options, the standardizer
 * (-S, --standardize), error tolerance (-g, --ignore-error) and the search type (-t).
 */
public class SearchBase {

    protected static final String lineSep = System.getProperty("line.separator");

    /** The search options given as "--name:value" arguments, in the order of the help. */
    private static final String[] SEARCH_OPTION_NAMES = {
        "stereoSearchType", "exactStereoSearch", "doubleBondStereo", "tautomer",
        "charge", "isotope", "radical", "valence", "HCountMatching", "implicitHMatching",
        "vagueBond", "orderSensitive"
    };

    private static final String[] ABSOLUTE_STEREO_OPTION_NAMES = {
        "queryAbsoluteStereo", "targetAbsoluteStereo"
    };

    protected static final String searchOptionsHelp =
        "Search options (--name:value):" + lineSep +
        "--stereoSearchType:<s|e|d|i>  stereo matching: s: normal (default), e: exact," + lineSep +
        "                              d: diastereomer, i: ignore stereo" + lineSep +
        "--exactStereoSearch:<y|n>     exact stereo matching" + lineSep +
        "--doubleBondStereo:<a|m|n>    double bond stereo: a: all, m: marked only, n: none" + lineSep +
        "--tautomer:<y|n>              tautomer search" + lineSep +
        "--charge:<d|e|i>              charge matching: d: default, e: exact, i: ignore" + lineSep +
        "--isotope:<d|e|i>             isotope matching: d: default, e: exact, i: ignore" + lineSep +
        "--radical:<d|e|i>             radical matching: d: default, e: exact, i: ignore" + lineSep +
        "--valence:<d|i>               valence matching: d: default, i: ignore" + lineSep +
        "--HCountMatching:<a|e|g>      H count matching: a: auto, e: equal, g: greater or equal" + lineSep +
        "--implicitHMatching:<d|y|n>   implicit H matching: d: default, y: on, n: off" + lineSep +
        "--vagueBond:<1|n|2|3|4>       vague bond level (n: none)" + lineSep +
        "--orderSensitive:<y|n>        order sensitive search";

    protected static final String absoluteStereoHelp =
        "--queryAbsoluteStereo:<y|n>   treat the query as absolute stereo (default: y)" + lineSep +
        "--targetAbsoluteStereo:<y|n>  treat the targets as absolute stereo (default: y)";

    protected static final String absoluteStereoDBIncludedHelp =
        absoluteStereoHelp + lineSep +
        "--DBAbsoluteStereo:<T|C|A>    absolute stereo in database search:" + lineSep +
        "                              T: as set for the table (default)," + lineSep +
        "                              C: if the chiral flag is set, A: always";

    /** If false, exit() does not stop the JVM (the tool is called from another program). */
    protected static boolean isExitAllowed = true;

    protected CLQ clq;
    protected MolSearchOptions mso = new MolSearchOptions();
    protected boolean ignoreError = false;
    protected Standardizer queryStandardizer = null;
    protected Standardizer targetStandardizer = null;
    /** The search type of the options, or 100 for counting the hits (-t:c). */
    protected int searchType = mso.getSearchType();
    protected boolean searchTypeSet = false;
    protected float dissimilarityThreshold = 0.3f;

    /**
     * Reads the options common to the search tools.
     */
    public void setParameters(String[] args) throws Exception {
        clq = new CLQ(args, null);
        CLQ.Parameter p = clq.lookup("-S", "--standardize", "", 2, false, false);
        if (p != null) {
            String config = p.getString();
            File f = new File(config);
            queryStandardizer = f.isFile() ? new Standardizer(f) : new Standardizer(config);
            targetStandardizer = queryStandardizer;
        }
        ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            int colon = s.indexOf(':');
            if (!s.startsWith("--") || colon < 0) {
                continue;
            }
            String name = s.substring(2, colon);
            if (isOneOf(name, SEARCH_OPTION_NAMES) || isOneOf(name, ABSOLUTE_STEREO_OPTION_NAMES)) {
                mso.setOption(name, s.substring(colon + 1));
                clq.lookup(s, "", "", 1, false, false);
            }
        }
    }

    private static boolean isOneOf(String name, String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a search type option "-t:type" of the argument s, where s.charAt(j) is 't':
     * s, f, ff, d, p, u search types, i[:dissimilarity threshold] similarity search,
     * c count of hits (substructure search).
     * @return the index of the last character of s read
     */
    protected int handleSearchTypeOption(String s, String[] args, int i, int j) {
        String opt = s.substring(j + 1);
        if (opt.startsWith(":") || opt.startsWith("=")) {
            opt = opt.substring(1);
        }
        String type = opt;
        String value = null;
        int colon = opt.indexOf(':');
        if (colon >= 0) {
            type = opt.substring(0, colon);
            value = opt.substring(colon + 1);
        }
        try {
            if ("c".equalsIgnoreCase(type)) {
                mso.setSearchType(SearchConstants.SUBSTRUCTURE);
                searchType = 100;
            } else {
                mso.setOption("t", type);
                searchType = mso.getSearchType();
                if (searchType == SearchConstants.SIMILARITY && value != null && value.length() > 0) {
                    dissimilarityThreshold = Float.parseFloat(value);
                }
            }
        } catch (IllegalArgumentException e) {
            System.err.println("error: unknown search type: " + s);
            System.err.println("Use -h for help.");
            exit(1);
        }
        searchTypeSet = true;
        return s.length() - 1;
    }

    /**
     * Copies the search options into the search.
     */
    protected void setSearchParameters(MolSearch search) {
        search.setSearchOptions(mso);
    }

    /**
     * Stops the JVM with the code if exiting is allowed.
     */
    protected static void exit(int code) {
        if (isExitAllowed) {
            System.exit(code);
        }
    }
}
