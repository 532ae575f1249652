/*
 * Command-line tool and tree preprocessor that groups molecules by a generalized ring framework.
 * main turns the arguments into a list of inputs and a flat token list of output actions, imports
 * every input into the MRTree, and then runs each action over the groups tagged "murckogroup".
 * During import the tree calls processNewNode for each new entity. That method clones the raw
 * molecule into bmf, makes every atom carbon and every bond single, strips terminal atoms, and
 * stores the result on the entity. It then adds the entity to the group keyed by the framework
 * SMILES, creating that group on first sight. ensurePD registers the property descriptors lazily
 * on the first call, so it must run before any property is read or written.
 */
package beldetia.clustering.backend;

import beldetia.clustering.scaffolding.logging.SimpleVLog;
import beldetia.clustering.scaffolding.logging.VLog;
import beldetia.struc.Molecule;
import beldetia.util.BondClassifier;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BemisMurcko implements MRTree.Preprocessor {
    
    /**
     * Shared logger for trace messages and for fatal argument errors in main.
     */
    Log log = LogFactory.getLog(BemisMurcko.class);
    
    /**
     * Null means verbose output is off; every verbose call in main checks for null first.
     */
    VLog vlog = null;
    
    /**
     * Framework of the molecule currently being processed
     */
    protected Molecule bmf;
    
    /**
     * Only used by removeSideChains, which classifies bmf before stripping terminal atoms.
     */
    private BondClassifier bc = new BondClassifier();
    
    /**
     * Holds the imported entities and the framework groups; created once in the constructor and
     * used for both import and output.
     */
    private MRTree tree;
    
    /**
     * Printed to standard error when -h appears anywhere in the arguments.
     */
    public static String helpstr =
"Bemis-Murcko clustering v0.01                       (c) 1999-2009 Example Labs Ltd.\n"+
"\n"+
"This first version implements simple structure based clustering of multiple\n"+
"molecules.\n"+
"\n"+
"Command line usage:\n"+
"  bm [options] inputs...\n"+
"  Reads molecules from given inputs (files or URL) and group them by calculated\n"+
"  structural frameworks. The results are then exported to the standard output\n"+
"  or into files. \n"+
"\n"+
"Options:\n"+
"  -h          This help\n"+
"  -v          Turn on verbose mode. Use -vv or -vvv to be more verbose.\n"+
"              Verbose messages will be forwarded to the logger at DEBUG level.\n"+
"  -o <action> Specifies a desired output action. If no -o argument given then\n"+
"              one default output action will be executed. If multiple output\n"+
"              actions specified then all will be executed in the given order.\n"+
"              The default action is equivalent with \"-o wrclus:smi:-:all\"\n"+
"     Output actions:\n"+
"       wrclus[:<format>[:<location>]]  Write found clusters\n"+
"         format:   Output format to use (defalt: \"smiles\")\n"+
"           smiles  Output cluster representants to smiles, set molecule name\n"+
"                   to the cluster ID\n"+
"           sdf     Output cluster representants in sdf format. Set molecule\n"+
"                   name to cluster ID and set the following SDF properties:\n"+
"                    \"BELDETIA.BM.CLUSTERID\"     cluster ID\n"+
"                    \"BELDETIA.BM.CLUSTERSIZE\"   to cluster size\n"+
"                    \"BELDETIA.BM.CLUSTERSMILES\" cluster representant structure\n"+
"                                                stored in SMILES format.\n"+
"         location: Output location (default: \"-\")\n"+
"           -       Write to the standard output\n"+
"           fname   Write to file \"fname\"\n"+
"       wrmols[:<format>[:<location>[:<cluster>]]]  Write clustered molecules\n"+
"         format:   Output format to use (default: \"smiles\")\n"+
"           smiles  Output cluster members to smiles, set molecule molecule name\n"+
"                   to parent the associated cluster ID\n"+
"           sdf     Output cluster members to sdf, set molecule name to the\n"+
"                   associated cluster ID and set the following SDF properties:\n"+
"                    \"BELDETIA.BM.CLUSTERID\"     associated cluster ID\n"+
"                    \"BELDETIA.BM.CLUSTERSMILES\" associated cluster\n"+
"                                                representant structure stored\n"+
"                                                in SMILES format\n"+
"         location: Output location (default: \"-\")\n"+
"           -       Write to the standatd output\n"+
"           fname   Write to one or more file. If \"name\" contains character\n"+
"                   \"*\" then one file per writen cluster will be created by\n"+
"                   substituting the associated cluster ID. \n"+
"                         Example: ... -o \"wrmols:sdf:cluster_*.sdf\" ...\n"+
"         cluster   Select cluster(s) to write. (default: \"all\")\n"+
"                   Use \"all\" to select all clusters or use a \",\" separated\n"+
"                   cluster ID/open or closed ID interval list.\n"+
"                         Example: ... -o \"wrmols:sdf:out.sdf:-4,6,8-10,12-\" ...\n"+
"       none        Do nothing. Can be useful for test/debug.\n"+
"\n"+
"  inputs  The last command line arguments specifies inputs to read and process.\n"+
"          Use file names, URL-s or \"-\" to read from standard input. Structure\n"+
"          also can be specified inline.\n"+
"\n"+
"EXAMPLES\n"+
"  bm -v http://data.example/shared/libMCS/default.sdf\n"+
"           Enumerate frameworks in SMILES format on the standard output\n"+
"  bm C CC CCC C1CC1 C1CCC1 -o none -v\n"+
"           Read inline structures and do nothing with them\n"+
"  bm C CC CCC C1CC1 C1CCC1 -o wrclus:sdf:fw.sdf\n"+
"           Read inline structures and write frameworks to fw.sdf\n"+
"  cat SC100.sdf | bm - -o wrclus:smiles:- -o wrclus:sdf:frameworks.sdf -o \"wrmols:sdf:cluster_*.sdf\"\n"+
"           Read structures from standard input, write frameworks to\n"+
"           the output in smiles and to file frameworks.sdf in sdf\n"+
"           format; write input structures grouped by framework\n"+
"           to files cluster_0.sdf, cluster_1.sdf ...\n" +
"  cat SC100.sdf | bm - -o \"wrmols:sdf:cluster_*.sdf:-5,15,20-25,40-\"\n" +
"           write only specified clusters to files";
    
    /**
     * Starts with an empty tree; molecules are added through addMolecule or importMolecules.
     */
    public BemisMurcko() {
        tree = new MRTree();        
    }
    
    /**
     * Passes this object as the preprocessor, so the tree calls processNewNode for the new entity
     * and files it into its framework group.
     */
    public void addMolecule(Molecule m) {
        if (log.isTraceEnabled()) {
            log.trace("Add single structure");
        }
        tree.addMolecule(m, this);        
    }
    
    /**
     * Returns the number of structures read from the input, which main adds to its running total;
     * each new entity goes through processNewNode.
     */
    public int importMolecules(String file) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("Add multiple structures from " + file);
        }
        return tree.importStructures(file, false, this);
    }
    
    /**
     * Works on bmf in place and must run before removeSideChains. After this step, molecules that
     * differ only in element or bond order give the same framework: for example, pyridine and
     * benzene both become a six-carbon ring of single bonds.
     */
    protected void generalize() {
        bmf.hydrogenize(false);
        // every atom becomes carbon
        for (int i=0; i<bmf.getAtomCount(); i++) {
            bmf.getAtom(i).setAtno(6);
        }
        // every bond becomes single
        for (int i=0; i<bmf.getBondCount(); i++) {
            bmf.getBond(i).setType(1);
        }
    }
    
    /**
     * Strips side chains by deleting atoms with exactly one bond until none are left. For a ring
     * carrying a propyl chain, the end carbon goes first, then the middle one, then the carbon
     * next to the ring, leaving only the ring. An acyclic chain shrinks to a single atom with no
     * bonds, which no longer matches the one-bond test, so the loop stops.
     */
    private void removeSideChains() {
        bc.classify(bmf);
        boolean found = true;
        while (found) {
            found = false;
            // Stops at the first hit and rescans from the start, because a removal can leave a
            // neighbour with one bond that an earlier index already passed.
            for (int i=0; !found && i<bmf.getAtomCount(); i++) {
                if (bmf.getAtom(i).getBondCount() == 1) {
                    bmf.removeNode(i);
                    found = true;
                }
            }
        }
    }
    
    /**
     * The groups are the ones processNewNode allocates under the "murckogroup" tag. An output
     * cluster ID is the position of a group in this iterator.
     */
    public RAIterator<EntityGroup> getBMClusters() {
        return tree.getGroups("murckogroup");
    }
    
    /**
     * A level below 1 turns verbose output off; otherwise messages go to the logger and to
     * standard error at the given level.
     */
    private void setVerboseLevel(int level) {
        if (level < 1) {
            vlog = null;
        } else {
            vlog = new SimpleVLog(log, System.err, level);
        }
    }
    
    /**
     * Checks for -h in a separate pass before parsing, so help is shown and the program exits even
     * when other arguments would fail.
     */
    public static void main(String[] args) throws IOException {
        BemisMurcko bm = new BemisMurcko();
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-h")) {
                System.err.println(helpstr);
                return;
            }
        }
        
        Vector<String> inputs = new Vector<String>();
        // Flat token stream read back by the loop further down: WRCLUS is followed by a format and
        // a location, WRMOLS by a format, a location and a cluster selection, and NONE by nothing.
        // Parsing and output must agree on these counts, or the tokens get out of step.
        Vector<String> oactions = new Vector<String>();
        int verboselevel = 0;
        int ai = 0;
        while (ai<args.length) {
            String arg = args[ai++];
            // True when the current argument was the last one, so an -o with no value can be
            // detected before args[ai++] reads past the end.
            boolean alast = ai>=args.length;
            if (arg.equals("-v")) {
                // Math.max keeps the highest level asked for, so "-vv -v" stays at level 2.
                verboselevel = Math.max(verboselevel, 1);
            } else if (arg.equals("-vv")) {
                verboselevel = Math.max(verboselevel, 2);
            } else if (arg.equals("-vvv")) {
                verboselevel = Math.max(verboselevel, 3);
            } else if (arg.equals("-h")) {
                System.err.println(helpstr);
                throw new UnsupportedOperationException();
            } else if (arg.equals("-o")) {
                if (alast) {
                    bm.log.fatal("No output action given.");
                    System.exit(-1);
                }
                String oa = args[ai++];
                if (oa.equals("none")) {
                    oactions.add("NONE");
                } else if (oa.startsWith("wrclus")) {
                    // Example: "wrclus:sdf:fw.sdf" splits into three parts and adds WRCLUS, SDF,
                    // fw.sdf. A bare "wrclus" adds WRCLUS, SMILES, "-".
                    String[] w = oa.split(":");
                    oactions.add("WRCLUS");
                    if (w.length>1) {
                        if (w[1].equals("smiles")) {
                            oactions.add("SMILES");
                        } else if (w[1].equals("sdf")) {
                            oactions.add("SDF");
                        } else {
                            bm.log.fatal("Unknown wrclus format \""+w[1]+"\" in -o "+oa);
                            System.exit(-1);
                        } 
                    } else {
                        oactions.add("SMILES");
                    }
                    if (w.length>2) {
                        oactions.add(w[2]);
                    } else {
                        oactions.add("-");
                    }
                    // More than three parts is fatal. The missing-part defaults are filled in
                    // first, so the token count stays fixed whenever parsing continues.
                    if (w.length>3) {
                        bm.log.fatal("Too many wrclus parameters in -o "+oa);
                        System.exit(-1);
                    }
                } else if (oa.startsWith("wrmols")) {
                    String[] w = oa.split(":");
                    oactions.add("WRMOLS");
                    if (w.length>1) {
                        if (w[1].equals("smiles")) {
                            oactions.add("SMILES");
                        } else if (w[1].equals("sdf")) {
                            oactions.add("SDF");
                        } else {
                            bm.log.fatal("Unknown wrmols format \""+w[1]+"\" in -o "+oa);
                            System.exit(-1);
                        } 
                    } else {
                        oactions.add("SMILES");
                    }
                    if (w.length>2) {
                        oactions.add(w[2]);
                    } else {
                        oactions.add("-");
                    }
                    // The fourth part is the cluster selection, for example "-4,6,8-10,12-". It
                    // defaults to the token ALL when omitted.
                    if (w.length>3) {
                        oactions.add(w[3]);
                    } else {
                        oactions.add("ALL");
                    }
                    if (w.length>4) {
                        bm.log.fatal("Too many wrmols parameters in -o "+oa);
                        System.exit(-1);
                    }
                } else {
                    bm.log.fatal("Unknown output action: " + oa);
                    System.exit(-1);
                }
            } else if (!arg.equals("-") && arg.startsWith("-")) {
                bm.log.fatal("Unknown argument: " + arg + " Use -h for help.");
                System.exit(-1);
            } else {
                // Linear search keeps only the first occurrence of each input, so the same file is
                // never imported twice.
                boolean dupeFound = false;
                for (int i=0; i<inputs.size();i++) {
                    if (inputs.get(i).equals(arg)) {
                        dupeFound = true;
                        break;
                    }
                }
                if (dupeFound) {
                    bm.log.error("Duplicate input found: " + arg + 
                                 " Only first occurence processed.");
                } else {
                    inputs.add(arg);
                }
            }
        }
        // At least one input is required; options alone are fatal.
        if (inputs.size() == 0) {
            bm.log.fatal("No input file specified. Use -h for help.");
            System.exit(-1);
        }
        
        if (verboselevel > 0) {
            bm.setVerboseLevel(verboselevel);
        }
        
        
        // With no -o option, the default is the same token triple "wrclus:smiles:-" would produce,
        // so the output loop below needs no special case.
        if (oactions.size() == 0) {
            oactions.add("WRCLUS");
            oactions.add("SMILES");
            oactions.add("-");
            if (bm.vlog != null) {
                bm.vlog.verbose("Use default output action");
            }
        }
        
        // Running total of imported structures across all inputs; it is only reported in verbose
        // messages.
        int tic = 0;
        for (int i = 0; i<inputs.size(); i++) {
            String inf = inputs.get(i);
            if (bm.vlog != null) {
                bm.vlog.verbose("Import structures from " + inf);
            }
            int ic = bm.importMolecules(inf);
            tic += ic;
            if (bm.vlog != null) {
                bm.vlog.verbose("Imported " + ic + " structures from the " +
                        "input. (Total " + tic + " structures)");
            }
        }
        if (bm.log.isTraceEnabled()) {
            bm.log.trace("Import finished, do export");
        }
        
        if (bm.vlog != null && bm.vlog.isVVerboseEnabled()) {
            bm.vlog.vverbose("Process output actions. Internal representation:");
            for (String s : oactions) {
                bm.vlog.vverbose(s);
            }
        }
        // Each branch reads its parameter tokens with next(), so when the loop continues the
        // iterator is positioned at the next action keyword.
        Iterator<String> oai = oactions.iterator();
        while (oai.hasNext()) {
            String action = oai.next();
            if (action.equals("WRCLUS")) {
                String format = oai.next();
                String ofile = oai.next();
                if (bm.vlog != null) {
                    bm.vlog.verbose("Write clusters to " + ofile + " in format" + format);
                }
                PrintStream ps = null;
                // "-" means standard output; any other value is opened as a single file for all
                // clusters.
                if (ofile.equals("-")) {
                    ps = System.out;
                } else {
                    ps = new PrintStream(ofile);
                }
                RAIterator<EntityGroup> groups = bm.getBMClusters();
                while (groups.hasNext()) {
                    EntityGroup g = groups.next();
                    // The framework SMILES is stored on the group when processNewNode creates it
                    // and is the key by which the group was found.
                    String ms = g.properties().getProperty("gmurckosmiles").getStringValue();
                    if (format.equals("SMILES")) {
                        ps.print(ms);
                        ps.print("\t");
                        // In SMILES format each cluster is one line: the framework SMILES, a tab,
                        // and the cluster ID.
                        ps.println(""+groups.indexOf(g));
                    } else {
                        Molecule m = (Molecule) g.properties().getProperty("gmurckoframework").
                                    getValue();
                        // Clones the framework before setting its name and properties, so the
                        // object stored on the group and on its first entity is left unchanged.
                        m = m.cloneMolecule();
                        m.setName(""+groups.indexOf(g));
                        m.setProperty("BELDETIA.BM.CLUSTERID", "" + groups.indexOf(g));
                        m.setProperty("BELDETIA.BM.CLUSTERSIZE", ""+g.size());
                        m.setProperty("BELDETIA.BM.CLUSTERSMILES", ms);
                        ps.print(m.toFormat("sdf"));
                    }
                }
            } else if (action.equals("WRMOLS")) {
                String format = oai.next();
                String ofile = oai.next();
                String gsel = oai.next();
                if (bm.vlog != null) {
                    bm.vlog.verbose("Write cluster molecules to " + ofile +
                            " in format " + format + " from groups: " + gsel);
                }
                // The selection decides which cluster IDs are written; groups whose index is not
                // in it are skipped.
                RangeIntegerSet ris = new RangeIntegerSet(gsel);
                PrintStream ps = null;
                if (ofile.equals("-")) {
                    ps = System.out;
                    if (bm.vlog != null) {
                        bm.vlog.verbose("Use standard out");
                    }
                } else if (ofile.indexOf("*")<0) {
                    ps = new PrintStream(ofile);
                    if (bm.vlog != null) {
                        bm.vlog.verbose("Use static file " + ofile);
                    }
                }
                RAIterator<EntityGroup> groups = bm.getBMClusters();
                while (groups.hasNext()) {
                    EntityGroup g = groups.next();
                    String ms = g.properties().getProperty("gmurckosmiles").getStringValue();
                    int gindex = groups.indexOf(g);
                    if (ris.contains(gindex)) {
                        if (bm.vlog != null && bm.vlog.isVVerboseEnabled()) {
                            bm.vlog.vverbose("Process group " + g);
                        }
                        
                        // replaceAll swaps every "*" for the cluster ID, so "cluster_*.sdf" for
                        // group 3 becomes cluster_3.sdf.
                        if (ofile.indexOf("*")>=0) {
                            String fn = ofile.replaceAll("\\*",""+gindex);
                            ps = new PrintStream(fn);
                            if (bm.vlog != null) {
                                bm.vlog.verbose("Use wildchar file " + fn);
                            }
                        }
                        RAIterator<Entity> gi = g.iterator();
                        while (gi.hasNext()) {
                            Entity ei = gi.next();
                            // Writes each member's raw input molecule, not its framework, and
                            // clones it so the name and properties set below do not touch the
                            // stored molecule.
                            Molecule rm = bm.tree.getRawMolecule(ei);
                            rm = rm.cloneMolecule();
                            if (format.equals("SMILES")) {
                                // The name is cleared so each SMILES line ends with a tab and the
                                // cluster ID.
                                rm.setName("");
                                ps.print(rm.toFormat("SMILES"));
                                ps.print("\t");
                                ps.println(gindex);
                            } else 
                            if (format.equals("SDF")) {
                                rm.setName(""+gindex);
                                rm.setProperty("BELDETIA.BM.CLUSTERID", "" + gindex);
                                rm.setProperty("BELDETIA.BM.CLUSTERSMILES", ms);
                                ps.print(rm.toFormat("sdf"));
                            } else {
                                throw new UnsupportedOperationException();
                            }
                        }
                        // Only the per-cluster files opened in this loop are closed here, once the
                        // group's members are written.
                        if (ofile.indexOf("*")>=0) {
                            ps.close();
                        }
                    }
                }                
            } else if (action.equals("NONE")) {
                if (bm.vlog != null) {
                    bm.vlog.verbose("Do nothing");
                }
            } else {
                throw new UnsupportedOperationException();
            }
        }
        
    }    
    
    /**
     * Runs for each new entity during import. ensurePD must come first so the descriptors used
     * below exist. bmf is replaced with a fresh clone on every call, so the framework stored on
     * the previous entity and group is not changed afterwards.
     */
    public void processNewNode(MRTree tree,Entity node, Molecule rawmol) {
        if (log.isTraceEnabled()) {
            log.trace("processNewNode() Entity: " + node);
        }
        ensurePD(tree, node);
        bmf = rawmol.cloneMolecule();
        generalize();
        removeSideChains();
        
        EntityProperties ep = node.properties();
        ep.getProperty(atct).setIntValue(bmf.getAtomCount());
        ep.getProperty(bct).setIntValue(bmf.getBondCount());
        ep.getProperty(bmfw).setValue(bmf);
        // This SMILES of the generalized framework is the grouping key. A null result becomes the
        // empty string, so all such molecules fall into one shared group.
        String smi = bmf.toFormat("smiles:u");
        if (smi == null) {
            smi = "";
        }
        if (log.isTraceEnabled()) {
            log.trace("..Murcko smiles: "+smi);
        }
        ep.getProperty(mfwsmi).setStringValue(smi);
        
        // add node to the group of its Murcko framework, allocating a new group if needed
        if (log.isTraceEnabled()) {
            log.trace("..New node: "+node.toString());
        }
        // Builds a lookup value on the group SMILES descriptor so the tree can return an existing
        // group with the same framework.
        SimplePQValue gq = new SimplePQValue(gmfwsmi);
        gq.setStringValue(smi);
        TreeNodeEntityGroup g = (TreeNodeEntityGroup) tree.getGroup(gq);
        // On first sight of a framework, an empty tree node is taken as a new "murckogroup" group,
        // and its properties are copied from this entity's framework. Later members with the same
        // SMILES reuse it.
        if (g == null) {
            g = (TreeNodeEntityGroup) tree.select(MRTree.SELECT_EMPTY_TREENODE, true,
                    "murckogroup");
            g.properties().getProperty(gatct).setIntValue(bmf.getAtomCount());
            g.properties().getProperty(gbct).setIntValue(bmf.getBondCount());
            g.properties().getProperty(gmfw).setValue(bmf);
            g.properties().getProperty(gmfwsmi).setStringValue(smi);
            if (log.isTraceEnabled()) {
                log.trace("New group allocated: " + g.toString());
            }
        }
        g.add(node);
        if (log.isTraceEnabled()) {
            log.trace("Entity added to group: " + g);
        }
    }
    
    /**
     * Entity-level property metadata, taken from the first entity passed to ensurePD.
     */
    StoreProperties //Entity Properties
            sp = null;
    /**
     * Descriptors for the framework atom count, bond count, molecule and SMILES stored on each
     * entity.
     */
    EPropDesc
            atct = null,
            bct = null,
            bmfw = null,
            mfwsmi = null;
    /**
     * Group-level property metadata obtained from the tree.
     */
    StoreProperties // Group properties
            gsp = null;
    /**
     * Descriptors for the same four values stored on each framework group; the SMILES one is also
     * the group lookup key.
     */
    EPropDesc
            gatct = null,
            gbct = null,
            gmfw = null,
            gmfwsmi = null;
    
    /**
     * Each descriptor is registered only while its field is still null, so later calls do nothing.
     * getOrAddProperty returns an existing descriptor with the same name and type instead of
     * adding a duplicate.
     */
    private void ensurePD(MRTree tree, Entity e) {
        if (sp == null) {
            sp = e.properties().getMetaProperties();
        }
        if (atct == null) {
            atct = sp.getOrAddProperty(PropertyTypes.INTPROP, "fwatomcount", 0);
        }
        if (bct == null) {
            bct = sp.getOrAddProperty(PropertyTypes.INTPROP, "fwbondcount", 0);
        }
        if (bmfw == null) {
            bmfw = sp.getOrAddProperty(PropertyTypes.OBJECTPROP, "murckoframework", 0);
        }
        if (mfwsmi == null) {
            mfwsmi = sp.getOrAddProperty(PropertyTypes.STRINGPROP, "murckosmiles", 0);
        }
        if (gsp == null) {
            gsp = tree.getGroupsProperties();
        }
        if (gmfw == null) {
            gmfw = gsp.getOrAddProperty(PropertyTypes.OBJECTPROP, "gmurckoframework", 0);
        }
        if (gmfwsmi == null) {
            gmfwsmi = gsp.getOrAddProperty(PropertyTypes.STRINGPROP, "gmurckosmiles", 0);
        }
        if (gatct == null) {
            gatct = gsp.getOrAddProperty(PropertyTypes.INTPROP, "gfwatomcount", 0);
        }
        if (gbct == null) {
            gbct = gsp.getOrAddProperty(PropertyTypes.INTPROP, "gfwbondcount", 0);
        }
    }
}
