/*
 * Maps the atoms of reaction records, optionally after standardizing them, and writes the results
 * in a chosen format. The command-line entry turns its options into a mapping style, an
 * unmapped-component policy and an optional Standardizer, sets them on one ReactionMapper and
 * passes every record from every input through map before exporting it. map standardizes first and
 * then sends a reaction with no mapping to a default AutoMapper. A partly mapped reaction first
 * has its unmapped reactant and product components removed or moved to agents, and is remapped
 * only when a non-zero style was chosen. An error in one record is reported and the run continues
 * with the next.
 */
package beldetia.reaction.tester;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 *  Utility class to map unmapped or partially mapped RXN mols.
 *
 *  Options:
 *  <pre>
 *  -a, --mapping-style
 *         mapping style:
 *             changing   changing atoms (BeldeTia style)
 *             matching   matching atoms (Daylight style)
 *             partial    partial mapping (at least stereo and query atoms)
 *             (default:  changing)
 *  -u, --unmapped
 *         transform unmapped components (only if input reaction mol is mapped):
 *             leave      leave and map
 *                        (see --mapping-style)
 *             remove     remove of unmapped components
 *             agent      set unmapped components as agents
 *             (default:  leave)
 *  -S, --standardize
 *         standardize input reactions reaction according to CONFIG
 *  -f, --format FMT
 *         output file format (default: smiles)
 *  -o, --output OUTFILE
 *         output file (default: standard output)
 *  </pre>
 *
 *  @see AutoMapper
 */

public class ReactionMapper {
    // AUTOMAP constants
    /**
     * Constant for no automapping (don't change the map of the molecule). To be used in {@link #setMappingStyle}.
     */
    public static final int UNMAPPED_LEAVE = 0;

    /**
     * Constant for removing unmapped components. To be used in {@link #setUnmappedTransformType}.
     */
    public static final int UNMAPPED_REMOVE = 1;

    /**
     * Constant for setting unmapped components as agents. To be used in {@link #setUnmappedTransformType}.
     */
    public static final int UNMAPPED_AGENT = 2;


    /**
     * Platform line separator, so the help text breaks lines in the native way.
     */
    private static final String lineSep = System.getProperty("line.separator");
    private static final String helptext = "Reactor " + VersionInfo.JCHEM_VERSION +
            ", (C) 1999-2008 BeldeTia Ltd." + lineSep +
            "Reaction mapper." + lineSep +
            "Usage:" + lineSep +
            "  automap [options] [input file(s)/string(s)]" + lineSep + lineSep +
            "Options: " + lineSep +
            "  -h, --help                           this help message" + lineSep +
            "  -a, --mapping-style <style>          reaction mapping style:" + lineSep +
            "                                       changing for BeldeTia style" + lineSep +
            "                                          (map all changing atoms)" + lineSep +
            "                                       matching for Daylight style" + lineSep +
            "                                          (map all matching atoms)" + lineSep +
            "                                       partial for partial mapping" + lineSep +
            "                                          (map at least stereo and query atoms)" + lineSep +
            "                                       (default: changing)" + lineSep +
            "  -u, --unmapped <leave|remove|agent>  transform unmapped components" + lineSep +
            "                                       (only if input reaction mol is mapped):" + lineSep +
            "                                       leave: leave and map" + lineSep +
            "                                              (see --mapping-style)" + lineSep +
            "                                       remove: remove of unmapped components" + lineSep +
            "                                       agent: set unmapped components as agents" + lineSep +
            "                                       (default: leave)" + lineSep +
            "  -S, --standardize < file/string>      standardize input reactions" + lineSep +
            "                                       reaction according to configuration" + lineSep +
            "  -f, --format <format>                output file format (default: smiles)" + lineSep +
            "  -o, --output <filepath>              output file (default: standard output)" + lineSep +
            lineSep +
            "Examples:" + lineSep +
            "  automap -a partial reactions.smiles" + lineSep +
            "  automap -a matching -u agent -f rdf reactions.rdf" + lineSep +
            "";
    /**
     * Mapping-style value last passed to setMappingStyle; 0 means the existing map of a partly
     * mapped reaction is left unchanged.
     */
    private int automap = UNMAPPED_LEAVE;
    private int unmappedTransformType = UNMAPPED_LEAVE;

    /**
     * Optional step run before any mapping; null skips standardization.
     */
    private Standardizer standardizer = null;
    /**
     * Created only by setMappingStyle for a non-zero style and used only when automap is non-zero,
     * so map never reaches it while it is null.
     */
    private AutoMapper autoMapper = null;
    /**
     * Default-mode mapper reserved for reactions that carry no mapping at all; setMappingStyle
     * does not alter it.
     */
    private AutoMapper completeMapper = new AutoMapper();

    /**
     * Constructor.
     */
    public ReactionMapper() {
    }


    /**
     * Sets mapping style.
     * @param mappingStyle 0 for changing atoms, 1 for matching atoms, 2 for partial mapping
     * @see AutoMapper#setMappingMode(int)
     */
    public void setMappingStyle(int mappingStyle) {
        // The value is stored before the early return, so style 0 turns off remapping of partly
        // mapped reactions; an autoMapper created earlier is kept but is no longer used.
        automap = mappingStyle;
        if (mappingStyle == ReactionMapper.UNMAPPED_LEAVE)
            return;
        // Each non-zero call builds a fresh mapper: style 1 selects mapping mode 1, style 2
        // selects mode 2, and any other value keeps the AutoMapper's default mode.
        autoMapper = new AutoMapper();
        if (mappingStyle == ReactionMapper.UNMAPPED_REMOVE)
            autoMapper.setMappingMode(1);
        else if (mappingStyle == ReactionMapper.UNMAPPED_AGENT)
            autoMapper.setMappingMode(2);
    }


    /**
     * Set too if you want to remove or not map unmapped structures before mapping.
     *
     * @param unmappedTransformType one of the constants: UNMAPPED_LEAVE, UNMAPPED_REMOVE or UNMAPPED_AGENT
     * @see #UNMAPPED_LEAVE
     * @see #UNMAPPED_REMOVE
     * @see #UNMAPPED_AGENT
     */
    public void setUnmappedTransformType(int unmappedTransformType) {
        this.unmappedTransformType = unmappedTransformType;
    }

    /**
     * When set then standardization will run before mapping.
     *
     * @param standardizer a Standardizer object
     */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /**
     * Maps the rxnmol.
     */
    public void map(RxnMolecule rxn) throws ReactionException {
        // Standardization runs first so that the mapping check below sees the standardized
        // structure; a SearchException from it is wrapped with a message.
        if (standardizer != null) {
            try {
                standardizer.standardize(rxn);
            } catch (SearchException e) {
                throw new ReactionException("Error during standardization.", e);
            }
        }
        // A reaction with no mapping is always mapped completely, whatever style and unmapped
        // policy were set; those settings affect only partly mapped input.
        if (ReactionUtil.isUnmapped(rxn)) {
            try {
                completeMapper.map(rxn);
            } catch (AutoMapperException e) {
                throw new ReactionException(e);
            }
        } else {
            // 0: reactants, 1: products
            transformUnmappedStructures(rxn, 0);
            // Reactants are handled before products, and each call removes or moves only
            // components on its own side.
            transformUnmappedStructures(rxn, 1);
            // With style 0 the map from the input is kept as it is.
            if (automap != ReactionMapper.UNMAPPED_LEAVE) {
                try {
                    autoMapper.map(rxn);
                } catch (AutoMapperException e) {
                    throw new ReactionException(e);
                }
            }
        }
    }

    /**
     * type selects the side of the reaction, 0 for reactants and 1 for products; under
     * UNMAPPED_LEAVE the method does nothing.
     */
    private void transformUnmappedStructures(RxnMolecule rxn, int type) {
        if (unmappedTransformType == UNMAPPED_LEAVE) {
            return;
        }
        // Walking from the last index down keeps the indices still to be visited valid after
        // removeComponent shifts later components left. For example, with three reactants,
        // removing index 1 moves only former index 2, which has already been checked.
        for (int i = rxn.getComponentCount(type) - 1; i >= 0; i--) {
            Molecule structure = rxn.getComponent(type, i);
            if (ReactionUtil.isUnmapped(structure)) {
                rxn.removeComponent(type, i);
                // Under UNMAPPED_REMOVE the component is simply dropped; under UNMAPPED_AGENT the
                // same structure is added again on the agent side.
                if (unmappedTransformType == UNMAPPED_AGENT) {
                    // 2: agents
                    rxn.addComponent(structure, 2);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Help is printed and nothing else runs when there are no arguments at all or when -h or
        // --help is present.
        CLQ clq = new CLQ(args, null);
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return;
        }

        CLQ.Parameter pMappingStyle = clq.lookup("-a", "--mapping-style", "", 2, false, false);
        String sMappingStyle = pMappingStyle != null ? pMappingStyle.getString() : null;
        // Style names become setMappingStyle values: changing is 0, matching is 1 and partial is
        // 2. Without -a the value 0 ("changing") applies, and an unknown name stops the program
        // before any input is read.
        int m = 0;
        if (sMappingStyle != null) {
            if (sMappingStyle.equalsIgnoreCase("changing"))
                m = ReactionMapper.UNMAPPED_LEAVE;
            else if (sMappingStyle.equalsIgnoreCase("matching"))
                m = ReactionMapper.UNMAPPED_REMOVE;
            else if (sMappingStyle.equalsIgnoreCase("partial"))
                m = ReactionMapper.UNMAPPED_AGENT;
            else {
                System.out.println("Invalid mapping style: " + sMappingStyle + " - should be 'changing', 'matching' or 'partial'.");
                return;
            }
        }

        CLQ.Parameter pUnmapped = clq.lookup("-u", "--unmapped", "", 2, false, false);
        String sUnmapped = pUnmapped != null ? pUnmapped.getString() : null;
        // The unmapped policy defaults to UNMAPPED_LEAVE, and an unknown value stops the program
        // before any input is read.
        int t = 0;
        if (sUnmapped != null) {
            if (sUnmapped.equalsIgnoreCase("leave"))
                t = ReactionMapper.UNMAPPED_LEAVE;
            else if (sUnmapped.equalsIgnoreCase("remove"))
                t = ReactionMapper.UNMAPPED_REMOVE;
            else if (sUnmapped.equalsIgnoreCase("agent"))
                t = ReactionMapper.UNMAPPED_AGENT;
            else {
                System.out.println("Invalid unmapped transform value: " + sUnmapped + " - should be 'leave', 'remove' or 'agent'.");
                return;
            }
        }

        CLQ.Parameter pStandardize = clq.lookup("-S","--standardize","",2,false,false);
        String stconfig = pStandardize==null ? null : pStandardize.getString();
        Standardizer standardizer = null;
        // The -S value is read as a configuration file when a file of that name exists, and
        // otherwise as the configuration text itself.
        if (stconfig != null){
        	File file = new File(stconfig);
        	if (file.exists())
        		standardizer = new Standardizer(file);
        	else
        		standardizer = new Standardizer(stconfig);
        }

        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = pFormat == null ? "smiles" : pFormat.getString();

        // Cleaning is requested only for output formats that MolHandler.isDaylightFormat rejects;
        // in that case the standardizer is also told to do a final clean.
        boolean cleanNeeded = !MolHandler.isDaylightFormat(format);
        
        if (cleanNeeded && standardizer!=null)
        	standardizer.setFinalClean();
        
        ReactionMapper mapper = new ReactionMapper();
        mapper.setMappingStyle(m);
        mapper.setUnmappedTransformType(t);
        mapper.setStandardizer(standardizer);

        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        // Without -o, results go to buffered standard output; otherwise the named file is created
        // or overwritten.
        PrintStream out = pOutput == null ? new PrintStream(new BufferedOutputStream(System.out)) : new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));

        MolImporter[] in = ConfigTools.getTargetMolImporters(clq);
        MolExporter e = new MolExporter(out, format);
        try {
            Molecule mol = null;
            // k is the 1-based record index within input i and is used only in error messages.
            for (int i = 0; i < in.length; i++) {
                int k = 0;
                MolImporter importer = in[i];
                while ((mol = importer.read()) != null) {
                    k++;
                    try {
                        // A non-reaction record fails here and is reported like any other
                        // per-record error, then skipped.
                        RxnMolecule rxn = RxnMolecule.getReaction(mol);
                        if (rxn == null) {
                            throw new ReactionException("Not a reaction molecule.");
                        }
                        // The agent count is taken before mapping, so a rise afterwards shows that
                        // unmapped components were moved to agents; only then is mol cleaned with
                        // argument 2 before it is written.
                        int agentCount = rxn.getAgentCount();
                        mapper.map(rxn);
                        if (cleanNeeded && agentCount < rxn.getAgentCount()) {
                        	mol.clean(2, null);
                        }
                        e.write(mol);
                    } catch (Exception ex) {
                        // Any exception for one record is reported with 1-based file and record
                        // numbers, and the loop moves on to the next record.
                        System.err.println("Error at file " + (i + 1) + " molecule " + k + ": " + ex);
                        ex.printStackTrace();
                    }
                }
                importer.close();
            }
        } finally {
            // Closing the exporter and stream in finally flushes buffered output even when reading
            // an input throws.
            e.close();
            if (out != System.out)
                out.close();
        }
    }
}
