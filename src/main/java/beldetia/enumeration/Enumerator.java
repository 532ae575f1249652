/*
 * Reads molecules from the importers named on the command line and either enumerates each one into
 * structures written by an exporter, or prints one expansion count per molecule. main parses the
 * options with CLQ, builds the zero-based atom indexes that both paths use, and then calls
 * enumerate or count depending on whether an enumeration code was given. enumerate turns the
 * command letters into a feature bit mask for one EnumeratorFactory, which creates a MolEnumerator
 * for each input molecule. count reuses a single ExpansionCounter for all molecules. Both paths
 * close each importer once it is drained.
 */
package beldetia.enumeration;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolFilter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The Enumerator class realizes a command-line interface for enumerating molecules 
 * containing Markush representations.
 */
public class Enumerator {

    private static final String NL = System.getProperty("line.separator");
    private static final String HELPTEXT = "MolEnumerator , (C) 1999-2008 Example Vendor Inc." + NL +
"Molecule enumerator." + NL +
"Usage:" + NL +
"  enumerate [input file(s)] -e <enumeration-code> [options]" + NL +
"  count     [input file(s)] [options]" + NL +
NL +
"Options: " + NL +
"  -h, --help                           this help message" + NL +
"  -a, --atom-indexes <list>            enumerate atom list specified by" + NL + 
"                                       a comma separated list of 1-based" + NL +         
"                                       union atom indexes" + NL +
NL +
"Enumeration options:" + NL +
"  -e, --enumerate [lrabmtA]            enumerate a combination of:" + NL +
"                                       l - link nodes and repeating units" + NL +
"                                       r - R-groups" + NL +
"                                       a - atom lists" + NL +
"                                       b - bond lists" + NL +
"                                       m - multiple position bonds" + NL +
"                                       t - tautomers" + NL +
"                                       A - ambiguous aromaticity" + NL +
"                                       (default: count lrabm)" + NL + 
"  -r, --random                         random enumeration" + NL + 
"  -o, --code                           generate enumeration code" + NL + 
"  -i, --structureid <ID or tag name>   Markush structure ID" + NL +
"                                       or SDF/MRV tag name storing the ID" + NL +
"                                       to be used in the enumeration code" + NL +
"                                       (default: no structure ID)" + NL +
"  -m, --max <count>                    max number of structures" + NL +           
"                                       (default: 1 for random enumeration," + NL +
"                                       otherwise returns all enumerations)" + NL +
"  -f, --format <format>                output file format (default: smiles)" + NL +
"  -C, --clean <dim[:opts]>             clean output molecules (dim: 2 or 3)" + NL +
"                                       with options" + NL +
"                                       (default: t2000 - time limit: 2 sec)" + NL +
"            (see http://www.vendor.example/marvin/help/sci/cleanoptions.html)" + NL +
"  -n, --no-valence-check               no valence check, all enumerations," + NL +
"                                       including molecules with valence errors" + NL +
"                                       ('count' always counts all enumerations)" + NL +
NL +
"Count options:" + NL +
"  -m, --mode [small|large|magnitude]   count mode:" + NL +
"                                       small - counts if less than 2^63" + NL +
"                                       large - counts always" + NL +
"                                       magnitude - number of digits" + NL +
"                                       (default: large)" + NL +
NL +
"Output options:" + NL +
"  -o, --output <filepath>              output file (default: standard output)" + NL +
NL +
"Examples:" + NL +                                                             
"  enumerate mols.sdf -e lrabm -f sdf -C 2 -o out.sdf" + NL +
"  enumerate mols.sdf -e rab -a 2,5,10" + NL +
"  count mols.sdf" + NL;

    /**
     * Enumerates or counts the number of expansions, depending on the argument list. 
     * Results are sent to the standard output or to the given output file. For usage
     * details, see command line option <code>-h</code>.
     * 
     * @param args
     *            command line arguments
     *            
     * @throws Exception
     */
    public static void main(final String[] args) throws Exception {
        final CLQ clq = new CLQ(args, null);
        // With no arguments at all, or with the help flag, only the help text is printed and
        // nothing is read or written.
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(HELPTEXT);
        } else {
            // check if enumeration or count
            final CLQ.Parameter pAtoms = clq.lookup("-a", "--atom-indexes", "", 2, false, false);
            final String atoms = pAtoms == null ? null : pAtoms.getString();
            // The 1-based indexes from the option become 0-based here. They stay null when the
            // option is absent, and the same array is passed to both the enumerate and the count
            // path.
            final int[] indexes = getAtomIndexes(atoms);
            final CLQ.Parameter pCode = clq.lookup("-e", "--enumerate", "", 2, false, false);
            final String commands = pCode == null ? null : pCode.getString();
            // output stream
            final CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
            // Output is buffered in both cases. Without an output file the stream wraps standard
            // output, so nothing may appear until the stream is flushed or closed.
            final PrintStream out = pOutput == null ? new PrintStream(new BufferedOutputStream(System.out)) : new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
            // The presence of an enumeration code selects the enumeration path. Its absence falls
            // through to counting, so count options such as the mode are only looked up in that
            // branch.
            if (commands != null) {
                // iterate enumeration
                final boolean random = clq.lookup("-r", "--random", "", 1, false, false) != null;
                final boolean enumCodeNeeded = clq.lookup("-o", "--code", "", 1, false, false) != null;
                final CLQ.Parameter pStructureID = clq.lookup("-i", "--structureid", "", 2, false, false);
                final String structureID = pStructureID == null ? null : pStructureID.getString();
                final CLQ.Parameter pMax = clq.lookup("-m", "--max", "", 2, false, false);
                // Without the max option, random enumeration defaults to 1, and ordered
                // enumeration gets -1, which the loop in enumerate treats as no limit.
                final int max = (pMax == null) ? (random ? 1 : -1) : pMax.getInt();
                final CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
                final String format = pFormat == null ? "smiles" : pFormat.getString();
                final CLQ.Parameter pClean = clq.lookup("-C", "--clean", "", 2, false, false);
                // parse clean dim an opts
                int cleanDim = 0;
                String cleanOpts = "t2000";
                // The clean argument is read by position: the first character is the dimension and
                // everything from index 2 on is the options. For example, "2:t500" gives dim 2 and
                // options "t500". "2:" gives dim 2 with null options. "2" keeps the default
                // "t2000". A non-digit first character makes parseInt throw.
                if (pClean != null) {
                    final String cleanStr = pClean.getString();
                    final int len = cleanStr.length();
                    if (len > 0) {
                        cleanDim = Integer.parseInt(cleanStr.substring(0, 1));
                        if (len > 2) {
                            cleanOpts = cleanStr.substring(2);
                        } else if (len == 2) {
                            cleanOpts = null;
                        }
                    }
                }
                // Valence checking is on unless the flag is present. With the flag, no filter is
                // set at all, so the factory receives null.
                final boolean checkValence = clq.lookup("-n", "--no-valence-check", "", 1, false, false) == null;
                final MolFilter filter = checkValence ? EnumeratorFactory.FILTER_VALENCE : null;
                final MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
                final MolExporter exporter = new MolExporter(out, format);
                enumerate(commands, importers, random, max, indexes, exporter, cleanDim, cleanOpts, filter, enumCodeNeeded, structureID);
            } else {
                // count
                final CLQ.Parameter pMode = clq.lookup("-m", "--mode", "", 2, false, false);
                final String mode = pMode == null ? "large" : pMode.getString();
                final MolImporter[] importers = ConfigTools.getTargetMolImporters(clq);
                count(mode, importers, indexes, out);
            }
        }
    }
    
    /**
     * Splits on commas and spaces, so "2, 5,10" yields three tokens and the result {1, 4, 9}. A
     * null list returns null. A non-numeric token throws NumberFormatException.
     */
    private static int[] getAtomIndexes(final String list) throws NumberFormatException {
        if (list == null) return null;
        final StringTokenizer st = new StringTokenizer(list, ", ");
        final int[] inds = new int[st.countTokens()];
        for (int i = 0; st.hasMoreTokens(); ++i) {
            inds[i] = Integer.parseInt(st.nextToken()) - 1;
        }
        return inds;
    }

    private static void enumerate(final String commands, final MolImporter[] importers, final boolean random, int max, final int[] indexes, final MolExporter exporter, final int cleanDim, final String cleanOpts, final MolFilter filter, final boolean enumCodeNeeded, String structureID) throws Exception {
        // Maps each command key to a feature bit value. Keys are one or two characters long, and
        // the parsing loop below depends on that maximum length of two.
        final Hashtable enumCommands = new Hashtable();
        enumCommands.put("l", new Integer(4097));
        enumCommands.put("r", new Integer(8));
        enumCommands.put("a", new Integer(16));
        enumCommands.put("b", new Integer(32));
        enumCommands.put("m", new Integer(2048));
        enumCommands.put("t", new Integer(2));
        enumCommands.put("A", new Integer(4));
        enumCommands.put("v1", new Integer(64));
        enumCommands.put("v2", new Integer(64+128));
        enumCommands.put("v3", new Integer(64+128+256));
        int features = 0;
        // Scans the command string left to right and ORs the codes together. For example, "lrab"
        // becomes 4097|8|16|32. An empty string leaves features at 0.
        for (int i = 0; i < commands.length(); ++i) {
            Integer code = null;
            String c = null;
            // At each position the two-character key is tried before the one-character key, so
            // "v2" is read as one command rather than "v" followed by "2". After a match, i skips
            // the extra character consumed.
            for (int cl = 2; cl >= 1; --cl) {
                if (i + cl <= commands.length()) {
                    c = commands.substring(i, i + cl);
                    code = (Integer) enumCommands.get(c);
                    if (code != null) {
                        features |= code.intValue();
                        i += cl - 1;
                        break;
                    }
                }
            }
            // No key matched at this position. The message shows the last substring tried, which
            // is the single character. For example, "lrx" fails at "x" with "Invalid command: x".
            if (code == null) {
                throw new IllegalArgumentException("Invalid command: " + c);
            }
        }
        // The factory is configured once and then shared by every input molecule. The filter,
        // random mode, enumeration code flag and structure ID therefore apply to all of them
        // alike.
        final EnumeratorFactory factory = new EnumeratorFactory(features);
        factory.setFilter(filter);
        factory.setRandom(random);
        factory.setEnumCodeNeeded(enumCodeNeeded);
        factory.setStructureID(structureID);
        Molecule mol = null;
        for (int i = 0; i < importers.length; ++i) {
            // Each importer is read until read returns null, and each molecule gets a fresh
            // enumerator built with the same atom indexes.
            while ((mol = importers[i].read()) != null) {
                final MolEnumerator e = factory.createEnumerator(mol, indexes);
                while (e.hasMoreElements() && (max == -1 || max-- > 0)) {
                    // get molecule
                    final Molecule eMol = (Molecule) e.nextElement();
                    // clean if it is enabled
                    if (cleanDim != 0) {
                        // Cleaning runs only when a dimension was given, using the parsed options,
                        // which may be null when the argument was "2:".
                        eMol.clean(cleanDim, cleanOpts);
                    }
                    exporter.write(eMol);
                }
            }
            // Each importer is closed as soon as its molecules are exhausted, before the next one
            // is read.
            importers[i].close();
        }
        exporter.close(2);
    }

    /**
     * Only the first letter of the mode, uppercased, is used. So "m", "Magnitude" or "mx" all
     * select magnitude, "s…" selects the small count, and any other letter gives the large string
     * count. An empty mode makes charAt throw.
     */
    private static void count(final String mode, final MolImporter[] importers, final int[] indexes, final PrintStream out) throws Exception {
        final ExpansionCounter counter = new ExpansionCounter();
        final char modeChar = mode.toUpperCase().charAt(0);
        String result = null;
        Molecule mol = null;
        for (int i = 0; i < importers.length; ++i) {
            while((mol = importers[i].read()) != null) {
                // The single counter is reset for each molecule through setMolecule, with the same
                // atom indexes used for every molecule.
                counter.setMolecule(mol, indexes);
                switch(modeChar) {
                case 'M':
                    result = String.valueOf(counter.countExpansionsMagnitude());
                    break;
                case 'S':
                    result = String.valueOf(counter.countExpansions());
                    break;
                case 'L':
                default:
                    result = counter.countExpansionsString();
                    break;
                }
                // Prints one result line per input molecule, in the order the molecules are read
                // across all importers.
                out.println(result);
            }
            importers[i].close();
        }
        // Flushing is needed because the stream is buffered. Without it, counts written to
        // standard output could be lost when the program exits.
        out.flush();
        if (out != System.out) {
            out.close();
        }
    }

}
