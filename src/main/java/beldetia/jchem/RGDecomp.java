/*
 * Runs R-group decomposition from the command line. A query structure, given as a string or file,
 * is matched against target structures, and for each match the code writes the pieces of the
 * target that sit at the query's R positions. setParameters turns the arguments into fields, and
 * run reads and prepares every query. run then streams the targets and calls decomp for each
 * target and query pair, which writes either a tab-separated SMILES table or a series of molecules
 * through one exporter. setParameters must be called before run, because run relies on the
 * importers, output stream, exporter and option fields that setParameters fills.
 */
package beldetia.jchem;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.RGroupDecomposition;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Command line tool for R-group decomposition. <br>
 * Arguments are parsed with the CLQ parser. <br>
 * Input and output formats are handled by the MolImporter and MolExporter
 * classes. <br>
 * Run with <code>-h</code> or <code>--help</code> for the list of options.
 */
public class RGDecomp extends SearchBase
{
    /**
     * Help text printed by main. It joins the inherited lineSep, searchOptionsHelp and
     * absoluteStereoHelp into one block, so the search option lines come from the base class.
     */
    private static final String strhelp =
        "R-group decomposition " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2008 Example Labs Ltd." + lineSep +
        "Usage:" + lineSep +
        "  rgdecomp [options] -q <query file/string> [target file(s)/string(s)]" + lineSep + lineSep +
        "Options:" + lineSep +
        "  -h, --help                           this help message" + lineSep +
        "  -p, --skip-same-structure-check      allow different structures" + lineSep +
        "                                       matching identical rgroup nodes" + lineSep + lineSep +
        "Input options:" + lineSep +
        "  -q, --query <query>                  query SMARTS string or file" + lineSep +
        "  -m, --query-modification <H|Ra|Rs>   query modification options:" + lineSep +
        "                                       H:      add explicit hydrogens" + lineSep +
        "                                       Ra, Rs: attach unique rgroup nodes" + lineSep +
        "                                               in place of missing bonds" + lineSep +
        "                                               Ra: with any-bonds" + lineSep +
        "                                               Rs: with single-bonds" + lineSep +
        "  -S, --standardize < file/string>      standardize query and target" + lineSep +
        "                                       according to configuration file/string" + lineSep +
        "  -g, --ignore-error                   continue with next molecule on error" + lineSep + lineSep +
        "Output options:" + lineSep +
        "  -a, --attachment-symbol <N|P|A|M|L>  attachment symbol on ligands:" + lineSep +
        "                                       N: none" + lineSep +
        "                                       P: attachment point" + lineSep +
        "                                       A: any-atom (default)" + lineSep +
        "                                       M: atom map" + lineSep +
        "                                       L: atom label" + lineSep +
        "  -s, --style <HTS>                    output style (multiple choice):" + lineSep +
        "                                       H: include header (default)" + lineSep +
        "                                       T: include target (default)" + lineSep +
        "                                       S: include scaffold" + lineSep +
        "  -i, --id <ID field>                  ID field in target," + lineSep +
        "                                       to be displayed in SMILES table output" + lineSep +
        "                                       set '=' to display target index as ID" + lineSep +
        "  -f, --format <format>                output file format:" + lineSep +
        "                                       SMILES table if omitted," + lineSep +
        "                                       molecule series output otherwise" + lineSep +
        "  -o, --output <filepath>              output file (default: standard output)" + lineSep + lineSep +
        "Search options:" + lineSep +
        "  -A, --allHits                        process all hits" + lineSep +
            RGDecomp.searchOptionsHelp + lineSep +
            RGDecomp.absoluteStereoHelp +
            lineSep + lineSep +
        "Examples:" + lineSep +
        "  SMILES table output, automatical R-group addition:" + lineSep +
        "    rgdecomp -q \"c1ccccc1Cl\" \"Brc1c(I)cccc1Cl\"" + lineSep +
        "  SMILES table output, SDF input with aromatization:" + lineSep +
        "    rgdecomp -S \"aromatize\" -q scaffold.mol target.sdf" + lineSep +
        "  SMILES molecule series output:" + lineSep +
        "    rgdecomp -f smiles -q scaffold.mol \"Brc1c(I)cccc1Cl\"" + lineSep +
        "  MRV molecule series output with hydrogenized query," + lineSep +
        "  attachment point symbols and including scaffold in output:" + lineSep +
        "    rgdecomp -f mrv -m H -a P -s HTS -q scaffold.mrv target.mrv";

    /**
     * Placeholder written in molecule series output wherever a table cell is null, so each row
     * still yields one record per column and later records keep their positions.
     */
    private static final Molecule EMPTY_MOL = new Molecule();

    // query modification: no change, hydrogenize, add any-bond r-atoms,add single-bond r-atoms
    private static final int QMOD_NONE = 0;
    /**
     * The four QMOD_* values are alternatives, not bit flags: setParameters keeps exactly one of
     * them in queryModification, and run switches on it for each query.
     */
    private static final int QMOD_ADDH = 1;
    /**
     * Selected when the lowercased -m value contains "ra" but no "h".
     */
    private static final int QMOD_ADDR_ANYBOND = 2;
    /**
     * Selected by "rs", and also chosen by run for any query that has no R-atom when -m is absent.
     */
    private static final int QMOD_ADDR_SINGLEBOND = 3;

    // output style: include header, target and/or scaffold
    private static final int INCLUDE_HEADER = 1;
    /**
     * The INCLUDE_* values are distinct bits, OR-ed into outputStyle, so "-s HTS" gives 1|2|4 = 7
     * and "-s S" gives 4 alone.
     */
    private static final int INCLUDE_TARGET = 2;
    private static final int INCLUDE_SCAFFOLD = 4;

    // SDF color map property tag
    private static final String PROP_COLORMAP = "DMAP";

    // decompose only first or all hits
    private boolean allHits = false;
    /**
     * Set in setParameters and drained completely at the start of run, which then closes it.
     */
    private MolImporter queryMolImporter = null;
    private MolImporter[] targetMolImporters = null;

    // query molecule modification option
    private int queryModification = QMOD_NONE;

    // attachment point symbol option (default: any-atom)
    private int attachmentType = 4;

    // match different structures or not
    private boolean sameRGroupSameStructure = true;

    // table output specification
    private int outputStyle = INCLUDE_HEADER|INCLUDE_TARGET;

    // color map property tag - default: null
    private String colorTag = null;

    /**
     * Name of the target property shown in the table's ID column, or "=" for the running target
     * index; null means no ID column.
     */
    private String idField = null;

    // output format (null => table format)
    private String outputFormat = null;

    // daylight SMILES format or not
    private boolean daylightFormat = true;

    // output stream and molecule exporter
    private PrintStream outputStream = null;
    /**
     * Created only when -f is given; decomp writes through it in series mode and run closes it at
     * the end.
     */
    private MolExporter outputMolExporter = null;

    // R-group decomposition search
    private RGroupDecomposition rgd = null;

    /**
     * Initialize class with query, targets etc. from the argument list.
     */
    @Override
    public void setParameters(String[] args)
        throws Exception
    {
        // Runs before the lookups below, which all use the inherited clq. Options looked up with 1
        // are only tested for presence, and those looked up with 2 are read with getString.
        super.setParameters(args);
        // query string or file name
        String querystr = clq.lookup("-q", "--query", "", 2, true, false).getString();
        // Gives one importer whether the -q value is a structure string or a file; run reads every
        // query from it.
        queryMolImporter = ConfigTools.getQueryMolImporter(querystr);

        // query molecule modify option
        CLQ.Parameter p = clq.lookup("-m", "--query-modification", "", 2, false, false);
        // The value is lowercased so that both "Ra" and "ra" match, and any letter found anywhere
        // in the string counts.
        String str = (p == null) ? null : p.getString().toLowerCase();
        // Reset first so a call without -m leaves the default, even if an earlier call changed the
        // field.
        queryModification = QMOD_NONE;
        if (str!=null) {
            if (str.indexOf("h")!=-1) {
                // "h" is tested first, so a value such as "rah" chooses hydrogenation and not
                // R-atoms.
                queryModification = QMOD_ADDH;
            } else if (str.indexOf("ra")!=-1) {
                queryModification = QMOD_ADDR_ANYBOND;
            } else if (str.indexOf("rs")!=-1) {
                queryModification = QMOD_ADDR_SINGLEBOND;
            } else {
                // Any -m value without h, ra or rs stops parsing here.
                throw new IllegalArgumentException("Invalid --query-modification option: "+str);
            }
        }

        // allow more results
        allHits = (clq.lookup("-A", "--allHits", "", 1, false, false) != null);

        // attachment point symbol option
        p = clq.lookup("-a", "--attachment-symbol", "", 2, false, false);
        // The letters are tested in the order n, a, p, m, l, and the first one present wins. So
        // "pn" gives 0 (none), "ap" gives 4 (any-atom), and "m" alone gives 2 (atom map).
        str = (p == null) ? null : p.getString().toLowerCase();
        // Numeric codes handed to RGroupDecomposition.setAttachmentType: 0 none, 1 attachment
        // point, 2 atom map, 3 label, 4 any-atom. These follow the order of the help text.
        attachmentType = 4;
        if (str!=null) {
            if (str.indexOf("n")!=-1) {
                attachmentType = 0;
            } else if (str.indexOf("a")!=-1) {
                attachmentType = 4;
            } else if (str.indexOf("p")!=-1) {
                attachmentType = 1;
            } else if (str.indexOf("m")!=-1) {
                attachmentType = 2;
            } else if (str.indexOf("l")!=-1) {
                attachmentType = 3;
            } else {
                throw new IllegalArgumentException("Invalid --attachment-symbol option: "+str);
            }
        }

        // The flag -p turns the check off, so the field is true only when -p is absent.
        sameRGroupSameStructure = (clq.lookup("-p", "--skip-same-structure-check", "", 1, false, false) == null);

        // output style
        p = clq.lookup("-s", "--style", "", 2, false, false);
        str = (p == null) ? null : p.getString().toLowerCase();
        // Default of header plus target, used when -s is missing.
        outputStyle = INCLUDE_HEADER|INCLUDE_TARGET;
        if (str!=null) {
            // A given -s replaces the default entirely, so "-s S" drops both the header and the
            // target. A value with none of h, t or s gives a style of 0.
            outputStyle = 0;
            if (str.indexOf("h")!=-1) {
                outputStyle |= INCLUDE_HEADER;
            }
            if (str.indexOf("t")!=-1) {
                outputStyle |= INCLUDE_TARGET;
            }
            if (str.indexOf("s")!=-1) {
                outputStyle |= INCLUDE_SCAFFOLD;
            }
        }

        // ID field
        p = clq.lookup("-i", "--id", "", 2, false, false);
        idField = (p == null) ? null : p.getString();

        // table/molecule series output option
        p = clq.lookup("-f", "--format", "", 2, false, false);
        outputFormat = (p == null) ? null : p.getString();
        // Table output (no -f) counts as Daylight. decomp uses this flag to pick the header type
        // and to skip 2D cleaning for SMILES-like formats.
        daylightFormat = (outputFormat == null) || MolHandler.isDaylightFormat(outputFormat);

        colorTag = null;

        // IDs exist only in the SMILES table, so -i together with -f is refused.
        if (idField!=null && outputFormat!=null) {
            throw new IllegalArgumentException("ID output column is only available in SMILES table form.");
        }

        // output file
        p = clq.lookup("-o", "--output", "", 2, false, false);
        // Output is buffered, so it is only complete once run flushes or closes it in its finally
        // block.
        outputStream = (p == null) ? new PrintStream(new BufferedOutputStream(System.out)) :
                                      new PrintStream(new BufferedOutputStream(new FileOutputStream(p.getString())));
        if (outputFormat!=null) {
            outputMolExporter = new MolExporter(outputStream, outputFormat);
            // The upper-case test makes "sdf" and "SDF" alike enable the color map tag. It is
            // attached only for SDF series output.
            if ( outputFormat.toUpperCase().startsWith("SDF") ) {
                colorTag = PROP_COLORMAP;
            }
        }

        // target strings, reading is deferred
        targetMolImporters = ConfigTools.getTargetMolImporters(clq);
    }

    /**
     * Run program - process queries and targets, display results.
     */
    private void run()
        throws SearchException, IOException
    {
        // copy options to Search
        rgd = new RGroupDecomposition();
        // Copies the inherited search settings into the new decomposition. The three settings
        // below come after it, so they are the values that stay in force.
        setSearchParameters(rgd);

        rgd.getSearchOptions().setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
        rgd.setAttachmentType(attachmentType);
        rgd.setSameRGroupSameStructure(sameRGroupSameStructure);

        // read and process queries, hydrogenize and add R-atoms
        Molecule query = null;
        Molecule target = null;

        // All queries are held in memory so that each target can be matched against every one of
        // them.
        ArrayList qlist = new ArrayList();
        while ((query = queryMolImporter.read()) != null) {
            // apply query standardizer
            if (queryStandardizer != null) {
                // Standardization runs before the R-atom test below, so that test sees the
                // standardized query.
                queryStandardizer.standardize(query);
            }

            // queries without R-atoms get single-bond R-atoms unless a modification is chosen
            int qmod = (queryModification != QMOD_NONE || hasRGroup(query)) ? queryModification : QMOD_ADDR_SINGLEBOND;
            switch (qmod) {
            case QMOD_ADDH:
                RGroupDecomposition.addHydrogens(query);
                break;
            case QMOD_ADDR_SINGLEBOND:
                RGroupDecomposition.addRGroups(query, 1);
                break;
            case QMOD_ADDR_ANYBOND:
                RGroupDecomposition.addRGroups(query, 0);
                break;
            case QMOD_NONE:
                // nothing to do
            }
            qlist.add(query);
        }
        // Closed once every query has been read, before any target is opened.
        queryMolImporter.close();

        int qsize = qlist.size();
        // Reset to null so the first pass of the inner loop always calls setQuery.
        query = null;
        // Counts targets that were read without error. It gives the "=" ID, and k+1 labels a
        // failed read in the error message.
        int k = 0;

        // process targets
        boolean idIndex = "=".equals(idField);
        // True until the first decomp call. After that it becomes qsize > 1, so with many queries
        // each target and query pair gets its own header.
        boolean headerRequired = true;
        try{
            for (int i=0; i<targetMolImporters.length; ++i) {
                // ConfigTools.readMol with ignoreError may return a marker molecule for a bad
                // record, which is tested next; null ends this importer.
                while ((target = ConfigTools.readMol(targetMolImporters[i], ignoreError)) != null) {

                    // molecule that could not be read
                    if (ConfigTools.isReadErrorMol(target)) {
                        System.err.println("Import error when reading molecule " + (k + 1) + ": "
                                + ConfigTools.getReadErrorMessage(target));
                        // The bad record is skipped without counting toward k, so the next good
                        // target keeps the numbering.
                        continue;
                    }

                    // apply target standardizer
                    if (targetStandardizer!=null) {
                        targetStandardizer.standardize(target);
                    }

                    // The target is set once and then shared by every query in the loop below.
                    rgd.setTarget(target);
                    ++k;

                    for (int j=0; j<qsize; ++j) {
                        // With a single query, setQuery is called only on its first use, and later
                        // targets reuse it on rgd. With several queries it is reset each time,
                        // because each query replaces the previous one.
                        boolean setq = (query == null) || (qsize > 1);
                        query = (Molecule)qlist.get(j);
                        if (setq) {
                            rgd.setQuery(query);
                        }

                        // Example: with "-i =" the third good target gets id "3". With "-i name"
                        // it gets that target's "name" property, and with no -i it gets null.
                        String id = (idIndex) ? ("" + k) : ((idField != null) ? target.getProperty(idField) : null);
                        decomp(query, target, id, headerRequired);

                        // in case of a single query the header is printed only once
                        headerRequired = qsize > 1;
                    }
                }
                // Each importer is closed once it runs dry, before the next target source is
                // opened.
                targetMolImporters[i].close();
            }
        } finally{
            // Runs even when a search or I/O exception ends the loop, so buffered output already
            // produced is still written out.
            if (outputMolExporter!=null) {
                outputMolExporter.close();
            } else if (outputStream!=null) {
                outputStream.flush();
                if (outputStream != System.out) {
                    outputStream.close();
                }
            }
            // Drops the decomposition built for this run.
            rgd = null;
        }
    }


    /**
     * Do R-group decomposition of the current target and write the result.
     * Output the first hit if allHits is false or all hits if allHits is true.
     */
    private void decomp(Molecule query, Molecule target, String id, boolean headerRequired)
        throws SearchException, IOException
    {
            // output composer flag
        int addCols = 0;
        // addCols is a bit mask for the ligand table: 1 adds the target column and 2 adds the
        // scaffold column, taken from the T and S style bits.
        if ((outputStyle&INCLUDE_TARGET)!=0) {
            addCols |= 1;
        }
        if ((outputStyle&INCLUDE_SCAFFOLD)!=0) {
            addCols |= 2;
        }

        Molecule[] header = null;
        int headerType = 0;
        if (headerRequired && (outputStyle&INCLUDE_HEADER)!=0) {
            // Header type 2 is used for Daylight-style output and 1 for other formats. The header
            // is fetched only when it is required and the H style bit is set.
            headerType = (daylightFormat) ? 2 : 1;
            header = rgd.getLigandTableHeader(headerType, addCols, colorTag);
        }
        if (outputFormat==null) {
            // The table form writes the header itself through getHeaderString, so getLigandTable
            // receives 0 and adds no header of its own. In series mode the nonzero type goes to
            // getLigandTable, and that branch does not write the separately fetched header.
            headerType = 0;
        }
        // single SMILES notation row output or molecule series output
        if (allHits) {
            int[][] hits = rgd.findAll();
            // A target with no hit produces no output at all.
            if (hits==null) {
                return;
            }
            int[][] ligandIdArrays = rgd.findAllLigandIds(hits);
            // Hits and ligand id arrays are filtered with the same index list, so row i of each
            // still describes the same hit.
            int[] inds = rgd.findFilteredHitIndexes(hits, ligandIdArrays);
            hits = RGroupDecomposition.filter(hits, inds);
            ligandIdArrays = RGroupDecomposition.filter(ligandIdArrays, inds);

            // One row per kept hit, one column per ligand or extra column, with null where a cell
            // has no molecule.
            Molecule[][] ligandTable = rgd.getLigandTable(hits, ligandIdArrays, headerType, addCols, colorTag);
            if (outputFormat==null) {
                StringBuffer sb = new StringBuffer();
                if (header!=null) {
                    // The header line comes first and is followed by one line per hit. The same id
                    // starts every hit row of this target.
                    sb.append(getHeaderString(header) + "\n");
                }
                for (int i=0; i<ligandTable.length; ++i) {
                    if (i>0) {
                        sb.append("\n");
                    }
                    if (id!=null) {
                        sb.append(id + "\t");
                    }
                    for (int j=0; j<ligandTable[i].length; ++j) {
                        if (j>0) {
                            sb.append("\t");
                        }
                        if (ligandTable[i][j]!=null) {
                            sb.append(ligandTable[i][j].toFormat("smiles"));
                        } else {
                            // "-" marks an empty cell, so every row keeps the same number of
                            // tab-separated fields.
                            sb.append("-");
                        }
                    }
                }
                outputStream.println(new String(sb));
            } else {
                for (int i=0; i<ligandTable.length; ++i) {
                    for (int j=0; j<ligandTable[i].length; ++j) {
                        if (ligandTable[i][j]!=null) {
                            // Molecules without coordinates are cleaned in 2D before a
                            // non-Daylight format is written. SMILES-like formats need no
                            // coordinates, so this step is skipped for them.
                            if (!daylightFormat && ligandTable[i][j].getDim()==0) {
                                ligandTable[i][j].clean(2, null);
                            }
                            // normal molecule output
                            ConfigTools.writeMol(ligandTable[i][j], outputMolExporter, ignoreError);
                        } else {
                            // undefined molecule in null-field
                            outputMolExporter.write(EMPTY_MOL);
                        }
                    }
                }
            }
        } else {
            // Only the first hit is decomposed. A null row means that no match was found, and
            // nothing is written.
            Molecule[] row = rgd.getLigandTableRow(rgd.findFirst(), addCols, colorTag);
            if (row==null) {
                return;
            }
            if (outputFormat==null) {
                StringBuffer sb = new StringBuffer();
                if (header!=null) {
                    sb.append(getHeaderString(header) + "\n");
                }
                // This branch tests idField, while the all-hits branch tests id. In table mode
                // these agree, because id is null exactly when idField is null.
                if (idField!=null) {
                    sb.append(id + "\t");
                }
                for (int i=0; i<row.length; ++i) {
                    if (i>0) {
                        sb.append("\t");
                    }
                    if (row[i]!=null) {
                        sb.append(row[i].toFormat("smiles"));
                    } else {
                        sb.append("-");
                    }
                }
                outputStream.println(new String(sb));
            } else {
                // In series mode the header molecules are written as records just before the row,
                // each one cleaned in 2D when needed as with the ligands.
                if (header!=null) {
                    for (int i=0; i<header.length; ++i) {
                        if (!daylightFormat && header[i].getDim()==0) {
                            header[i].clean(2, null);
                        }
                        ConfigTools.writeMol(header[i], outputMolExporter, ignoreError);
                    }
                }
                for (int i=0; i<row.length; ++i) {
                    if (row[i]!=null) {
                        if (!daylightFormat && row[i].getDim()==0) {
                            row[i].clean(2, null);
                        }
                        ConfigTools.writeMol(row[i], outputMolExporter, ignoreError);
                    } else {
                        // undefined molecule in null-field
                        outputMolExporter.write(EMPTY_MOL);
                    }
                }
            }
        }
    }

    /**
     * Concatenate the SMARTS forms of the given molecules into a row. <br>
     * "ID" is put at the start of the row if an ID field is set.
     * @param header header molecule array
     * @return tab separated concatenated header
     */
    private String getHeaderString(Molecule[] header)
    {
        // The header row is written in SMARTS, while data rows are written in SMILES. The leading
        // "ID" column lines up with the id that decomp puts at the start of each row.
        StringBuffer sb = new StringBuffer();
        if (idField!=null) {
            sb.append("ID\t");
        }
        for (int i=0; i<header.length; ++i) {
            if (i>0) {
                sb.append("\t");
            }
            sb.append(header[i].toFormat("smarts"));
        }
        return new String(sb);
    }

    // true if the molecule contains an R-atom (atomic number 115)
    private static boolean hasRGroup(Molecule mol)
    {
        // Scans from the last atom down and stops at the first match. A molecule with no atoms
        // returns false.
        for (int i=mol.getAtomCount()-1; i>=0; --i) {
            if (mol.getAtom(i).getAtno()==115) {
                return true;
            }
        }
        return false;
    }

    /**
     * Main method to be called from the command line.
     *
     * <B>Example:</B>
     * <pre>
     * java beldetia.jchem.RGDecomp -q "c1ccccc1Cl" "Brc1c(I)cccc1Cl"
     * </pre>
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception{
        // Only the first argument is checked for a help flag, so "-q x -h" is parsed normally
        // instead of printing help.
        if (args.length == 0 || "-h".equals(args[0]) || "--help".equals(args[0])) {
            System.out.println(strhelp);
            return;
        }
        RGDecomp rgdecomp = new RGDecomp();
        // Parsing must come first, because run depends on the importers, output stream and option
        // fields set here.
        rgdecomp.setParameters(args);
        rgdecomp.run();
    }
}
