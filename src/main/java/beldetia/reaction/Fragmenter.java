package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.BondClassifier;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Splits up molecule structures according to the specified
 * cleaving transformations.
 */
public abstract class Fragmenter implements Licensable {
    /**
     * Line separator string.  This is the value of the line.separator
     * system property, and is used to make new lines on multiline
     * texts.
     */
    private final static String lineSep = System.getProperty("line.separator");
    
    /**
     * Fragmenter command line manual
     */
    private final static String helptext = lineSep +
        "Fragmenter "+VersionInfo.JCHEM_VERSION+", (C) 1999-2008 Example Software Inc." + lineSep +
        "Fragments molecules by predefined cleaving transformations." + lineSep +
        "Usage:" + lineSep +
        "  fragment -c <config file> [options] [input files/strings]" + lineSep + lineSep +
        "General options: " + lineSep +
        "  -h, --help                          this help message" + lineSep +
        "  -c, --config <filepath>             configuration XML file" + lineSep +
        "  -x, --fragment-count <count>        the maximum number of fragments" + lineSep +
        "                                      per fragment set (default: unlimited)" + lineSep +
        "  -y, --set-count <count>             the maximum number of fragment sets" + lineSep +
        "                                      per molecule (default: unlimited)" + lineSep +
        "  -e, --extensive                     include extendable cut sets" + lineSep +
        "  -i, --id <SDF tag>                  SDFile tag that stores the molecule ID" + lineSep +
        "                                      (default ID: the molecule index)" + lineSep +
        "  -s, --statistics <SDF tag>          SDFile tag that stores data used later" + lineSep +
        "                                      for making statistics (default: none)" + lineSep +
        "  -g, --ignore-error                  continue with next molecule on error" + lineSep + lineSep +
        "Output options: " + lineSep + 
        "  -f, --format <format>               output file format (default: cxsmiles)" + lineSep +
        "  -o, --output <filepath>             output file path (default: stdout)" + lineSep +
        "  -k, --skip-unfragmented             skip unfragmented molecules in output" + lineSep +
        "  -n, --no-data <L|I|LI>              no fragment data in:" + lineSep +
        "                                      L:  atom labels" + lineSep +
        "                                      I:  fragment ID" + lineSep +
        "                                      LI: neither atom labels nor fragment ID" + lineSep + lineSep +
        "Examples:" + lineSep + 
        "  fragment -c Fragmenter.xml in.sdf -x 3 -f sdf -o out.sdf" + lineSep +
        "  fragment -c Fragmenter.xml in.sdf -s DATA -o out.cxsmiles" + lineSep;
    /**
     * Default property tag of the molecule ID
     */
    private static final String DEF_SOURCETAG = "SOURCE";
    
    /**
     * Internal class storing the search object and the cut bonds
     * of a cleaving reaction. 
     */
    static class CutBondSearch {
        /** 
         * Substructure search object for searching the cut
         * bonds in a molecule. 
         */
        MolSearch searcher = null;
        
        /** 
         * Reaction identifier 
         */
        String reactionID = null;
        
        /**
         * All bonds of the reactant as atom index pairs
         */
        int[][] bonds = null;
        
        /**
         * The bonds to cut: both atoms are mapped and the bond
         * does not appear in any product.
         */
        int[][] cuts = null;
        
        /**
         * The mapping numbers related to the bonds.
         */
        int[][] maps = null;
        
        /**
         * Creates the data object.
         * @param searcher      the searcher
         * @param bonds         the reactant bonds
         * @param cuts          the cut bonds
         * @param maps          the mapping numbers related to the cut bonds
         */
        public CutBondSearch (MolSearch searcher, int[][] bonds, int[][] cuts, int[][] maps) {
            this.searcher = searcher;
            this.bonds = bonds;
            this.cuts = cuts;
            this.maps = maps;
        }
        
        /**
         * Returns a listing of this structure
         * @return      a text representation of this object
         */
        public String toString(){
            StringBuffer s = new StringBuffer();
            s.append("bonds:"+lineSep);
            for (int i=0; i<bonds.length; i++) s.append(bonds[i][0]+" - "+bonds[i][1]+lineSep);
            s.append("cuts:"+lineSep);
            for (int i=0; i<cuts.length; i++) s.append(cuts[i][0]+" - "+cuts[i][1]+lineSep);
            return new String(s);
        }
    }
    
    /**
     * Comparison class for sorting cut bond fragment ids.
     */
    static class IntArrayComparator implements Comparator {
        public int compare (Object o1, Object o2) {
            int[] t1 = (int[])o1;
            int[] t2 = (int[])o2;
            // Orders by reaction index, then by map number. Subtraction is used, which relies on
            // both values being small.
            int r = t1[0] - t2[0];
            return r != 0 ? r : t1[1] - t2[1]; 
        }
    }
    
    /** The array of CutBondSearch objects */
    protected CutBondSearch[] cbs = null;
    
    /** Reviser algorithm corresponding to the fragmentation config file */
    protected CutBondReviser reviser = null;
    
    /** Bond classifier */
    protected BondClassifier classifier = new BondClassifier();
    
    /** bond tag comparator */
    private IntArrayComparator comparator = new IntArrayComparator();
    
    /** Optional accessor to standardizer algorithm */
    private Standardizer standardizer = null;
    
    /**
     * Set of cut bonds (added by cut bond search, removed 
     * either by correction or multiple bond reconstruction). 
     */
    private int[] cutbond = null;
    
    /**
     * Binary coded mapping numbers of the atom pairs connected 
     * by a cut bond. Meaningless for atom pairs without cut bond.
     * For map numbers a and b: cutbondmaps = (a << 10) | b 
     */
    private int[] cutbondmaps = null;
    
    /** 
     * Hashtable for storing auxiliary data. It stores arrays of
     * (reaction idx, mapped atom number) pairs (ArrayList objects) 
     * keyed by atoms.
     */
    private Hashtable cutdata = null;
                
    /** The maximum number of fragment entities */
    protected int maxfragmentcount = Integer.MAX_VALUE;
    
    /** Property tag to store fragment ids */
    private String uidTag = null;
    
    /** Property tag to store cut bond reaction identifiers */
    private String cutidsTag = null;
    
    /** Property tag to store cut bond counts */
    private String cutcountsTag = null;
    
    /** Property tag to store the total cut bond count */
    private String cutsumTag = null;
    
    /** Property tag to store fragment counts */
    private String countTag = null;
    
    /**
     * Determines whether fragment data will also be 
     * stored in the atom labels
     */
    private boolean dataInLabel = false;
    
    /** molecule counter for error message */
    private int molCount = 0;
    
    // Bit masks for encoding / decoding mapping number pairs
    //----------------------------------------------------------------------------
    
    /** Number of distinct mapping numbers that can be encoded */
    private static final int MAXMAPS = 1024;
    
    /** Bit shift */
    private static final int MSHIFT = 10;
    
    /** Bit mask */
    private static final int MMASK = MAXMAPS-1; // bitwise
    
    /**
     * Returns the fragment data stored in the atom label of the
     * specified atom, i.e. the text between "_{" and "}".
     * @param fragment      the fragment
     * @param index         the atom index
     * @return              the fragment data, or empty string if none
     */
    public static String getData (Molecule fragment, int index) {
        // Returns the text between the first "_{" and the "}" that follows it. For example
        // "C_{A:1,B:2}" gives "A:1,B:2". Atoms with no alias or no complete braces give an empty
        // string.
        String alias = fragment.getAtom(index).getAliasstr();
        if (alias == null) return "";
        int i = alias.indexOf("_{");
        if (i == -1) return "";
        i += 2;
        int j = alias.indexOf("}",i);
        if (j == -1) return "";
        return alias.substring(i,j);
    }
    
    // Construction and Initialization
    //----------------------------------------------------------------------------
    
    /**
     * Creates an empty fragmenter. One has to call the 
     * {@link Fragmenter#init(RxnMolecule[],Standardizer,CutBondReviser)}
     * method to fully initialize the object.
     */
    public Fragmenter () {}
    
    /**
     * Creates a Fragmenter object with the cut bonds specified in 
     * the reactions array. 
     * @param reactions     the fragmentation specification
     * @throws SearchException if a reaction does not have exactly
     *                      one reactant.
     */
    public Fragmenter (RxnMolecule[] reactions) throws SearchException {
        this(reactions,null,null);
    }
    
    /**
     * Creates a Fragmenter object with the cut bonds specified in 
     * the reactions array. 
     * @param reactions     the fragmentation specification
     * @param standardizer  optional standardizer object
     * @throws SearchException if a reaction does not have exactly
     *                      one reactant.
     */
    public Fragmenter (RxnMolecule[] reactions, Standardizer standardizer) throws SearchException {
        this(reactions,standardizer,null);
    }
    
    /**
     * Creates a Fragmenter object with the cut bonds specified in 
     * the reactions array. 
     * @param reactions     the fragmentation specification
     * @param standardizer  optional standardizer object
     * @param reviser       cut bond reviser, optional
     * @throws SearchException if a reaction does not have exactly
     *                      one reactant.
     */
    public Fragmenter (RxnMolecule[] reactions, Standardizer standardizer, CutBondReviser reviser) throws SearchException {
        init(reactions,standardizer,reviser);
    }
    
    
    
    /**
     * Initializes the Fragmenter object with the specified cut bonds. 
     * Fragmentation of molecules will be done according to this.
     * @param reactions     The fragmentation specification
     * @param standardizer  standardizer algorithm (optional)
     * @param reviser       cut bond reviser, optional
     * @throws SearchException if a reaction does not have exactly
     *                      one reactant.
     */
    protected void init (RxnMolecule[] reactions, Standardizer standardizer, CutBondReviser reviser) throws SearchException {
        // Builds the search objects first. A reaction without exactly one reactant throws before
        // any other field is set.
        cbs = createCBS(reactions);
        
        this.standardizer = standardizer;
        if (reviser != null) this.reviser = reviser;
        else this.reviser = new CutBondReviser();
        this.reviser.setFragmenter(this);
        // Pre-sizes the bond arrays for 64 atoms. find() grows them as needed for larger
        // molecules.
        alloc(64);        
    }
    
    /**
     * Returns the classifier object
     * @return  the classifier object
     */
    protected BondClassifier getClassifier () {
        return classifier;
    }
    
    /**
     * Sets the maximum number of fragments per molecule.
     * @param maxfragmentcount  maximum number of fragments per molecule
     */
    public void setMaxFragmentCount (int maxfragmentcount) {
        this.maxfragmentcount = maxfragmentcount;
    }
    
    /**
     * Sets the property tag where the count of fragments will be stored.
     * @param countTag          property tag or null 
     */
    public void setCountTag (String countTag) {
        this.countTag = countTag;
    }
    
    
    /**
     * Sets the collector options without dataInLabels (means dataInLabels=true)
     * @see Fragmenter#collect(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String[],boolean)
     */
    public void collect (String uidTag, 
        String cutidsTag, String cutcountsTag, String cutsumTag, 
        String[] reactionIDs) {
        
        collect(uidTag,cutidsTag,cutcountsTag,cutsumTag,reactionIDs,true);
    }
    
    /**
     * Sets the collector options for collecting fragment data (fragment ids,
     * cut bond count per atoms, total count of fragmented cut bonds). When 
     * uidtag is not null, the fragment ids are stored in the property block 
     * of fragments. When dataInLabels is true, the atom label will contain 
     * the label: [symbol]_{list of fragmented cut bond (plus atom map id) separated 
     * by comma}. When cutcountstag is not null, the counts of cuts per atoms 
     * are stored under the cutcountstag property. When cutsumtag is not null the
     * total count of fragmented bonds is stored in it.
     * 
     * Fragment ID is the set of pairs [cut bond id]:[mapped atom id + 1] 
     * concatenated by commas. Elements of the fragment ID are sorted with 
     * ascending "cut bond id" order, ties are sorted by ascending 
     * "mapped atom id" order. Pairs are stored grouped by atoms and the groups 
     * (which may be only one if the atom is not marked or the cut bonds attached
     * to it have only one mapping) are concatenated by semicolon.
     * 
     * @param uidTag            property tag to store fragment ids
     * @param cutidsTag         property tag to store cut bond ids
     * @param cutcountsTag      property tag to store cut bond counts
     * @param cutsumTag         property tag to store the total count of 
     *                          fragmented cut bonds
     * @param reactionIDs       reaction ids of corresponding cut bonds 
     * @param dataInLabels      determines whether fragment data will be stored in labels
     */
    public void collect (String uidTag, 
        String cutidsTag, String cutcountsTag, String cutsumTag, 
        String[] reactionIDs, boolean dataInLabels) {
        
        this.uidTag = uidTag;
        this.cutidsTag = cutidsTag;
        this.cutcountsTag = cutcountsTag;
        this.cutsumTag = cutsumTag;
        // Throws if reactionIDs holds more entries than there are reactions.
        for (int i=0; i<reactionIDs.length; i++) cbs[i].reactionID = reactionIDs[i];
        this.dataInLabel = dataInLabels;
        cutdata = new Hashtable();
    }

    // Actions
    //----------------------------------------------------------------------------
    
    /**
     * Finds the cut bonds in the molecule and makes the corresponding 
     * adjustments to the internal data structures
     * @param mol           the molecule
     * @throws SearchException substructure search failed
     * @throws LicenseException no license found
     */
    public void find (Molecule mol) throws SearchException, LicenseException {
        checkLicense();
        // Standardizing changes the molecule in place before bond classification, so classes and
        // atom indices refer to the standardized form.
        if (standardizer != null) standardizer.standardize(mol);
        classifier.classify(mol);
        reviser.setMolecule(mol);
        // Sized by node count, so any atom index in the molecule fits the packed bond array.
        alloc(mol.getNodeCount());
        
        for (int i=0; i<cbs.length; i++) {
            cbs[i].searcher.setTarget(mol);
        }
        find();
    }
    
    /**
     * Finds the cut bonds in the molecule and makes the corresponding 
     * adjustments to the internal data structures
     * @throws SearchException substructure search failed
     */
    protected abstract void find() throws SearchException;
    
    /**
     * Creates the fragments specified by the fragmenter object and stores 
     * them in the specified collection if they are principially new.
     * The repetition check happens within the set of the fragments stored 
     * in the collection.     
     * @param coll          the collection object to store the molecules
     */
    public void create (List coll) {
        // Works on a clone, so the molecule held by the reviser keeps its bonds.
        Molecule mol = (Molecule)reviser.getMolecule().clone();
        // Bonds are walked from the last index down, so removeEdge(j) does not shift the bonds
        // still to be visited.
        for (int j=mol.getBondCount()-1; j>=0; j--) {
            MolBond b = mol.getBond(j);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            int i1 = mol.indexOf(a1);
            int i2 = mol.indexOf(a2);
            // -1 means the pair is not cut. Any other value is the index of the cleaving reaction
            // in cbs.
            int i = getCutBond(i1,i2);
            if (i != -1) {
                mol.removeEdge(j);
                if (cutdata != null) {
                    int m = getCutBondMaps(i1,i2);
                    int m1,m2;
                    if (i1 < i2) {
                        // Decodes in the same lower-index-first order that setCutBond used, so m1
                        // always belongs to a1 and m2 to a2.
                        m1 = m >> MSHIFT;
                        m2 = m&MMASK;
                    } else {
                        m2 = m >> MSHIFT;
                        m1 = m&MMASK;
                    }
                    setCutData (a1,a2,m1,m2,i);
                }
            }
        }
        // Runs after all cut bonds are removed, so valences are checked on the broken structure
        // before it is split into fragments.
        mol.valenceCheck();
        Molecule[] frags = mol.convertToFrags();
        // The per-atom cut data is keyed by the clone's atom objects, so it is written out and
        // cleared here before the next call adds new entries.
        if (cutdata != null) {
            storeCutData(frags);
            // After this clear, cutdata holds nothing between calls.
            cutdata.clear();
        }
        
        MolSearch searcher = new MolSearch();
        searcher.setSubgraphSearch(false);
        
        //---------------------------------------------
        // the real repetition check
        //---------------------------------------------
        for (int i=0; i<frags.length; i++) {
            Molecule currfrag = frags[i];
            // When uidTag is null, every fragment compares equal here. Uniqueness then rests only
            // on the full-structure match below.
            String uid1 = uidTag != null ? currfrag.getProperty(uidTag) : "";
            boolean firstsearch = true;
            boolean unique = true;
            
            // Compares the fragment only against entries already in coll, which includes fragments
            // of earlier molecules if the caller keeps the list. The search stops at the first
            // match.
            for (int j=coll.size()-1; j>=0; j--) {
                Molecule frag = (Molecule)coll.get(j);
                String uid2 = uidTag != null ? frag.getProperty(uidTag) : "";
                
                if (uid1.equals(uid2)) {
                    if (firstsearch) {
                        // The target is set once per fragment and reused for every candidate query
                        // that has an equal uid.
                        searcher.setTarget(currfrag);
                        firstsearch = false;
                    }
                    searcher.setQuery(frag);
                    
                    try {
                        if (searcher.isMatching()) {
                            // A duplicate is not added to coll. It only increments the count tag
                            // on the copy already stored.
                            setTags(frag);
                            unique = false;
                            break;
                        }
                    } catch (SearchException e) {
                        System.err.println("Fragment repetition check failed: "+e);
                    }
                }
            }
            
            if (unique) {
                currfrag.setAbsStereo(ReactionUtil.isAbsoluteStereoRelevant(currfrag));
                setTags(currfrag);
                coll.add(currfrag);
            }        
        }
    }
    
    /**
     * Sets the tags of the fragment. At the displaying of the 
     * molecule these tags can also be shown.
     * @param frag          the fragment
     */
    protected void setTags(Molecule frag) {
        if (countTag != null) {
            String countStr = frag.getProperty(countTag);
            if (countStr != null) {
                // Throws NumberFormatException if the tag holds text that is not a number.
                frag.setProperty(countTag,String.valueOf(Integer.parseInt(countStr)+1));
            } else frag.setProperty(countTag,"1");
        }
    }
    
    /**
     * Sets the cut bond auxiliary data corresponding to one 
     * cut bond of the given atoms.
     * @param a1        the first atom
     * @param a2        the second atom
     * @param m1        the mapping number of the first cut atom
     * @param m2        the mapping number of the second cut atom
     * @param i         the cutting pattern id 
     */
    private void setCutData (MolAtom a1, MolAtom a2, int m1, int m2, int i) {
        ArrayList rids1 = (ArrayList)cutdata.get(a1);
        if (rids1 == null) {
            rids1 = new ArrayList(a1.getEdgeCount());
            cutdata.put(a1,rids1);
        }
        ArrayList rids2 = (ArrayList)cutdata.get(a2);
        if (rids2 == null) {
            rids2 = new ArrayList(a2.getEdgeCount());
            cutdata.put(a2,rids2);
        }
        // Each atom of the cut bond gets its own (reaction index, map number) pair. The same
        // reaction can appear several times on an atom.
        rids1.add(new int[]{i,m1});
        rids2.add(new int[]{i,m2});
    }
    
    /**
     * Creates the fragment ids for each fragments and writes the result 
     * into the property block of the resulting molecules.
     * @param fragments     the fragments 
     */                
    private void storeCutData(CGraph[] fragments) {
        for (int i=0; i<fragments.length; i++) {
            Molecule fragment = (Molecule)fragments[i];
            boolean emptyalias = true;
            int cutsum = 0;
            ArrayList uids = new ArrayList();
            StringBuffer cutids = new StringBuffer();
            StringBuffer cutcounts = new StringBuffer();
            
            int n = fragment.getAtomCount();
            for (int j=0; j<n; j++) {
                ArrayList rids = (ArrayList)cutdata.get(fragment.getAtom(j));
                // Sorting by reaction index, then by map number, makes the label text and the uid
                // independent of the order in which bonds were removed.
                if (rids != null) Collections.sort(rids,comparator);
                int size = rids != null ? rids.size() : 0;
                if (uidTag != null) uids.add(rids);
                if (dataInLabel || cutidsTag != null) {
                    String atomdata = "";
                    for (int k=0; k<size; k++) {
                        if (k>0) atomdata += ",";
                        int[] data = (int[])rids.get(k);
                        atomdata += cbs[data[0]].reactionID+":"+data[1];
                    }
                    // Put atom label //
                    if (dataInLabel && atomdata.length() > 0) {
                        fragment.getAtom(j).setAliasstr(fragment.getAtom(j).getSymbol()+"_{"+atomdata+"}");
                        emptyalias = false;
                    }
                    // Put cut ids tag //
                    if (cutidsTag != null) {
                        // The separator is written even for atoms with no data, so the tag holds
                        // one field per atom index, some of them empty.
                        if (j>0) cutids.append(";");
                        cutids.append(atomdata);
                    }
                }
                // Put cut counts tag //
                if (cutcountsTag != null) {
                    if (j>0) cutcounts.append(";");
                    if (size>0) cutcounts.append(size);
                }
                cutsum += size;
            }
            // The alias of atom 0 is set to an empty string when no atom received a label.
            // Fragments with no atoms would throw here.
            if (emptyalias) fragment.getAtom(0).setAliasstr("");

            if (uidTag != null) {
                int[] grinv = new int[n];
                fragment.getGrinv(grinv);
                String[] u = new String[n];
                for (int j=0; j<n; j++) {
                    ArrayList rids = (ArrayList)uids.get(j);
                    StringBuffer s = new StringBuffer();
                    // Prefixes each atom's entry with its graph invariant, so the sort below
                    // orders atoms in a way that does not depend on atom numbering. The prefix is
                    // stripped again when the uid is built.
                    s.append(grinv[j]+"|");
                    if (rids != null) {
                        int size = rids.size();
                        for (int k=0; k<size; k++) {
                            if (k>0) s.append(",");
                            int[] data = (int[])rids.get(k);
                            s.append(data[0]+":"+data[1]);
                        }
                    }
                    u[j] = new String(s);
                }
                // A plain string sort, so invariants are compared as text: "10|" sorts before
                // "9|".
                Arrays.sort(u);
                StringBuffer uid = new StringBuffer();
                for (int j=0; j<n; j++) {
                    if (j>0) uid.append(";");
                    // Atoms without cut data add an empty field, so the uid also reflects the atom
                    // count.
                    uid.append(u[j].substring(u[j].indexOf("|")+1));
                }
                fragment.setProperty(uidTag,new String(uid));
            }
            if (cutidsTag != null) fragment.setProperty(cutidsTag,new String(cutids));
            if (cutcountsTag != null) fragment.setProperty(cutcountsTag,new String(cutcounts));
            if (cutsumTag != null) fragment.setProperty(cutsumTag,String.valueOf(cutsum));
        }
    }
    
    /**
     * Fragments the target molecule(s) by the previously specified cut bonds 
     * and stores the fragmented molecules into a collection.
     * @param coll          the destination for the fragments
     * @param mol           the store buffer for the molecule to be fragmented
     * @throws SearchException substructure search failed
     */
    public void fragment (List coll, Molecule mol) throws SearchException {
        find(mol);
        create(coll);
    }
    
    // Initialization utilities
    //----------------------------------------------------------------------------
    
    /**
     * Reads the fragmentation cut bond settings from the reactions and 
     * prepares the search objects for them.
     */
    private CutBondSearch[] createCBS (RxnMolecule[] reactions) throws SearchException {
        CutBondSearch[] res = new CutBondSearch[reactions.length];
        ArrayList bmaps = new ArrayList();
        ArrayList bindices = new ArrayList();
        
        for (int i=0; i<reactions.length; i++) {
            // Only single-reactant reactions are allowed, because the reactant is used directly as
            // the search query.
            if (reactions[i].getReactantCount() != 1) throw new SearchException("Reaction check failed: reactant count for reaction "+i+" is "+reactions[i].getReactantCount()+" - must be 1.");
            int flags = 4;
            Molecule reactant = reactions[i].getComponent (flags,0);
            MolSearch searcher = new MolSearch();
            MolSearchOptions mso = new MolSearchOptions();
            // Order-sensitive search makes each hit a separate atom assignment, so different
            // orientations of the same pattern can yield different cut sets.
            mso.setOrderSensitiveSearch(true);
            mso.setHitIncludesRNodes(true);
            searcher.setSearchOptions(mso);
            searcher.setQuery(reactant);
            
            bmaps.clear();
            bindices.clear();
            int[][] bonds = new int[reactant.getBondCount()][];
            
            // Collect the candidate bonds to cut (both atoms are mapped) //
            for (int j=reactant.getBondCount()-1; j>=0; j--) {
                MolBond b = reactant.getBond(j);
                MolAtom a1 = b.getAtom1();
                MolAtom a2 = b.getAtom2();
                // Stores atom indices inside the reactant. These are later matched against query
                // positions in the search hits.
                bonds[j] = new int[]{reactant.indexOf(a1),reactant.indexOf(a2)};
                
                int m1 = a1.getAtomMap();
                int m2 = a2.getAtomMap();
                if (m1 != 0 && m2 != 0) {
                    bmaps.add(new int[]{m1,m2});
                    bindices.add(bonds[j]);
                }
            }
            
            // Remove the bonds which are also present in a product //
            
            for (int k=reactions[i].getProductCount()-1; k>=0; k--) {
                Molecule product = reactions[i].getProduct(k);
                for (int j=product.getBondCount()-1; j>=0; j--) {
                    MolBond b = product.getBond(j);
                    int m1 = b.getAtom1().getAtomMap();
                    int m2 = b.getAtom2().getAtomMap();
                    if (m1 != 0 && m2 != 0) {
                        // Goes backwards so that removing entry l does not skip the entry after
                        // it. Bonds are matched by map numbers in either direction.
                        for (int l=bmaps.size()-1; l>=0; l--) {
                            int[] p = (int[])bmaps.get(l);
                            if ((p[0] == m1 && p[1] == m2) || (p[0] == m2 && p[1] == m1)) {
                                // bindices and bmaps are removed together at the same index, so
                                // cuts[k] and maps[k] stay paired.
                                bindices.remove(l); 
                                bmaps.remove(l);
                            }
                        }
                    }
                }
            }
            
            int[][] cuts = new int[bindices.size()][];
            bindices.toArray(cuts);
            int[][] maps = new int[bmaps.size()][];
            bmaps.toArray(maps);
            
            res[i] = new CutBondSearch(searcher,bonds,cuts,maps);
        }
        return res;
    }
    
    // Cutbond utilities
    //----------------------------------------------------------------------------
    
    /**
     * Returns whether the atoms at the specified indices are connected by 
     * cut bond. This does not check the connectivity of the specified atoms!
     * @param i     the first atom index
     * @param j     the second atom index
     * @return      true if the atoms are connected
     */
    public boolean isCutBond (int i, int j) {
        // -2147483647 marks an invalid atom index
        if (i<0 || j<0 || i==-2147483647 || j==-2147483647) return false;
        return cutbond[getBondIndex(i,j)] != -1;
    }

    /**
     * Returns the cut bond index if the atoms at the specified indices are 
     * connected by cut bond. This does not check the connectivity of the 
     * specified atoms!
     * @param i     the first atom index
     * @param j     the second atom index
     * @return      the cut bond index; -1 if the atoms are not connected or
     *              one of the indices are invalid
     */
    public int getCutBond (int i, int j) {
        // Out-of-range indices above the allocated triangle are not checked and would throw.
        if (i<0 || j<0) return -1;
        if (i==-2147483647 || j==-2147483647) return -1;
        return cutbond[getBondIndex(i,j)];
    }

    /**
     * Returns the binary coded pair of mapping numbers corresponding to the 
     * specified atom pair.
     * @param i     the first atom index
     * @param j     the second atom index
     * @return      the pair of the mapping numbers (binary coded) 
     *              if atoms are connected, 0 otherwise
     * @see Fragmenter#setCutBond(int,int,int,int,int)
     */
    private int getCutBondMaps (int i, int j) {
        return cutbondmaps[getBondIndex(i,j)];
    }
    
    /**
     * Sets the cut bond index and the mapping numbers of attached atoms of a bond.
     * The mapping numbers are only set if their auxiliary data collection is enabled.
     * The mapping numbers are stored ordered by the atom indices.
     * @param i     the first atom index
     * @param j     the second atom index
     * @param r     the bond index
     * @param mi    the mapping number of the first atom
     * @param mj    the mapping number of the second atom
     */
    protected final void setCutBond(int i, int j, int r, int mi, int mj) {
        // Negative indices are ignored silently, so unmapped or absent hit atoms set nothing.
        if (i<0 || j<0) return;
        int k = getBondIndex(i,j);
        cutbond[k] = r;
        if (cutdata != null) {
            // Packs the two map numbers with the map of the lower atom index in the high bits.
            // This lets create() decode them by index order, whichever order the atoms are passed
            // in. For example maps 5 and 7 on atoms 2 and 9 give (5<<10)|7 = 5127. A map of 1024
            // or more overlaps the other field.
            int m = i < j ? (mi << MSHIFT)|mj : (mj << MSHIFT)|mi;
            cutbondmaps[k] = m;
        }
    }
    
    /**
     * Sets the cut bond index of a bond
     * @param i     the first atom index
     * @param j     the second atom index
     * @param r     the bond index
     */
    protected final void setCutBond(int i, int j, int r) {
        if (i<0 || j<0) return;
        int k = getBondIndex(i,j);
        cutbond[k] = r;
    }
    
    /**
     * Clears the cut bond of a bond
     * @param i     the first atom index
     * @param j     the second atom index
     */
    protected final void clearCutBond(int i, int j) {
        if (i<0 || j<0) return;
        int k = getBondIndex(i,j);
        cutbond[k] = -1;
    }

    /**
     * Clears cut bonds for all bonds
     */
    protected final void clearCutBonds() {
        Arrays.fill(cutbond,-1);
    }
                
    /**
     * Returns the bond coordinates in the array
     */
    private int getBondIndex (int i, int j) {
        // Maps an unordered atom pair to one slot of a packed lower-triangle array, so (i,j) and
        // (j,i) share a slot. For example (3,1) and (1,3) both give 3*2/2+1 = 4, and (1,0) gives
        // 0. When i equals j it returns the slot of some other pair, so callers must pass distinct
        // indices.
        return i>j ? i*(i-1)/2+j : j*(j-1)/2+i;
    }
    
    /**
     * Fills the arrays with the -1 values and resize the arrays 
     * to cover the capacity of number of vertices in the molecule.
     * @param capacity    the maximum number of vertices
     */
    private void alloc (int capacity) {
        int n = cutbond != null ? cutbond.length : 1;
        // The triangle needs capacity*(capacity-1)/2 slots; 64 atoms need 2016 slots, and doubling
        // from 1 reaches 2048. The int product overflows above about 46341 atoms.
        int s = capacity*(capacity-1)/2;
        while (n<s) n <<= 1; // double size
        // Arrays only grow and are never shrunk, so a large molecule keeps its bigger buffers for
        // the rest of the run. cutbondmaps is reallocated together with cutbond, so both always
        // have the same length.
        if (cutbond == null || n > cutbond.length) {
            cutbond = new int[n];
            cutbondmaps = new int[n];
        }
        // Every slot is reset to -1 on each call, so cut bonds found in an earlier molecule never
        // carry over to the next one.
        clearCutBonds();
    }
    
    // Input/Output routines
    //----------------------------------------------------------------------------
    
    /**
     * Executes the fragmentation for all molecules in the given importer
     * and writes the results to the destination file.
     *
     * @param ins           the importers
     * @param out             the writer
     * @param format        the output writer format
     * @param molidtag      property block tag for molecule id tag
     * @param stattag       property block tag for statistics data tag
     * @param skipUnfrag    skip unfragmented molecules in the output
     * @param ignoreError   continue with the next molecule on error
     * @throws Exception    failed
     */
    private void run (MolImporter[] ins, OutputStream out, 
        String format, String molidtag, String stattag, boolean skipUnfrag, 
        boolean ignoreError) 
                throws Exception {
        
        // For CXSMILES output with uid or statistics data, the tags are added to the format as a T
        // option, using ':' between tag names. A space is used if the format already has options.
        if (format.toLowerCase().startsWith("cxsmi") && (uidTag != null || stattag != null)) { 
            if (format.indexOf(":") != -1) format += " "; else format += ":";
            String sep = "T";
            if (uidTag != null) {
                format += sep+uidTag;
                sep = ":";
            }
            if (stattag != null) {
                format += sep+stattag;
                sep = ":";
            }
        }
        
        molCount = 0;
        String molid = null;
        String stat = null;
        // The source tag name is derived from the ID tag name, so it does not overwrite the input
        // property. With -i ID it becomes SOURCEID.
        String sourcetag = molidtag != null ? DEF_SOURCETAG+molidtag : DEF_SOURCETAG;
        ArrayList list = new ArrayList();
        
        MolExporter exporter = new MolExporter(out,format);
        Molecule target = null;
        try {
            for (int i=0; i < ins.length; i++) {
                MolImporter molimp = ins[i];
                while ((target = ConfigTools.readMol(molimp, ignoreError)) != null) {
                    molCount++;
                    // Molecules that failed to import are counted, so numbering matches the input,
                    // but they are not fragmented.
                    if (ConfigTools.isReadErrorMol(target)) {
                        System.err.println("Import error when reading molecule "+molCount+": "+ConfigTools.getReadErrorMessage(target));
                        continue;
                    }
                        
                    // Get molecule ID and statistics tag //
                    molid = molidtag != null ? target.getProperty(molidtag) : null;
                    if (molid == null) molid = String.valueOf(molCount);
                    if (stattag != null) {
                        stat = target.getProperty(stattag);
                        if (stat == null) stat = "-";
                    }
                    list.clear();
                    
                    try {
                        fragment (list,target);
                        int size = list.size();
                        // With skipUnfrag, a molecule that yields one fragment or none is not
                        // written.
                        if (!skipUnfrag || size > 1) {
                            for (int j=0; j<size; j++) {
                                Molecule frag = (Molecule)list.get(j);
                                frag.setProperty(sourcetag,molid);
                                if (stattag != null) frag.setProperty(stattag,stat);
                                ConfigTools.writeMol(frag, exporter, ignoreError);
                            }
                        }
                        
                    } catch (LicenseException e) {
                        System.err.println(e);
                        // A license failure stops reading from the current importer only. The loop
                        // then goes on to the next importer.
                        break;
                    } catch (Exception e) {
                        System.err.println("Error at molecule "+molCount+": "+e);
                        if (ignoreError) {
                            System.err.println(e);
                            e.printStackTrace();                       
                        } else {
                            throw e;
                        }
                    }
                }
            }
        } finally {
            exporter.close();
            // Standard output is left open. Any other stream is closed even if an error occurs.
            if (out != System.out) out.close();
        }
    }
    
    
    // License Operations
    //----------------------------------------------------------------------------
    
    /** LicenseEnvironment string */
    protected String licenseEnvironment = "";
        
    /**
     * Returns if the component is licensed
     * @return      true, if the component is licensed
     */
    public boolean isLicensed () {
        return LicenseHandler.getInstance().isLicensed("Fragmenter",licenseEnvironment);
    }
        
    /**
     * Checks if the component is licensed
     * @throws LicenseException     license violation
     */
    private void checkLicense () throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Fragmenter",licenseEnvironment);
    }
    
    /**
     * Sets the license environment string
     * @param env   license environment
     */
    public void setLicenseEnvironment (String env) {
        this.licenseEnvironment = env;
    }
    
    
    // Command line
    //----------------------------------------------------------------------------
    
    /**
     * Loads a Fragmenter algorithm config file and fragments the molecules 
     * file with the parameters read from the config file.
     *
     * @param args        commandline arguments
     * @throws Exception  failed
     */
    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args,null);
        // With no arguments, only the help text is printed.
        if (args.length == 0 || clq.lookup("-h","--help","",1,false,false) != null) {
            System.out.println(helptext);
            return;
        }        
        CLQ.Parameter pConfig = clq.lookup("-c","--config","",2,true,false);
        File config = new File(pConfig.getString());
        CLQ.Parameter pMolIdTag = clq.lookup("-i","--id","",2,false,false);
        String molidtag = pMolIdTag != null ? pMolIdTag.getString() : null;
        CLQ.Parameter pStatTag = clq.lookup("-s","--statistics","",2,false,false);
        String stattag = pStatTag != null ? pStatTag.getString() : null;
        CLQ.Parameter pFormat = clq.lookup("-f","--format","",2,false,false);
        String format = pFormat == null ? "cxsmiles" : pFormat.getString();
        CLQ.Parameter pOutput = clq.lookup("-o","--output","",2,false,false);
        FragmenterConfig fc = null;
        try {
            fc = new FragmenterConfig(config);
        } catch (IOException e) {
            System.err.println(e);
            return;
        }
        CutBondReviser reviser = fc.getReviser();

        // 0: exhaustive algorithm, 1: greedy algorithm
        CLQ.Parameter pAlgorithm = clq.lookup("-a","--algorithm","",2,false,false);
        // The -a option overrides the config. Any value other than "greedy" selects the exhaustive
        // algorithm.
        int algorithm = pAlgorithm != null ? 
            "greedy".equalsIgnoreCase(pAlgorithm.getString()) ? 1 : 0 :
            fc.getAlgorithm();
        CLQ.Parameter pFragmentCount = clq.lookup("-x","--fragment-count","",2,false,false);
        int count = pFragmentCount != null ? pFragmentCount.getInt() : fc.getMaxFragmentCount();
        CLQ.Parameter pSetCount = clq.lookup("-y","--set-count","",2,false,false);
        int limit = pSetCount != null ? pSetCount.getInt() : fc.getMaxSetCount();
        CLQ.Parameter pExtensive = clq.lookup("-e","--extensive","",1,false,false);
        boolean extensive = pExtensive != null ? true : fc.isExtensive();
        CLQ.Parameter pSkipUnfrag = clq.lookup("-k","--skip-unfragmented","",1,false,false);
        boolean skipUnfrag = pSkipUnfrag != null;
        CLQ.Parameter pNoData = clq.lookup("-n","--no-data","",2,false,false);
        String nodata = pNoData != null ? pNoData.getString().toUpperCase() : "";
        boolean dataInLabel = nodata.indexOf("L") == -1;
        boolean dataInUID = nodata.indexOf("I") == -1;
        boolean ignoreError = clq.lookup("-g","--ignore-error","",1,false,false)!=null;

        
        Fragmenter fragmenter = null;
        // Only 0 and 1 are handled. Any other config value leaves fragmenter null, and the next
        // calls would throw.
        switch (algorithm) {
            case 0: 
                ExhaustiveFragmenter efragmenter = new ExhaustiveFragmenter(fc.getReactions(),fc.getStandardizer(),reviser);
                efragmenter.setFragmentSetsTag(fc.getFragmentSetsTag());
                efragmenter.setMaxSetCount(limit);
                efragmenter.setExtensive(extensive);
                fragmenter = efragmenter;
                break;
            case 1: 
                GreedyFragmenter gfragmenter = new GreedyFragmenter(fc.getReactions(),fc.getStandardizer(),reviser);
                fragmenter = gfragmenter;
                break;
        }
        String uidTag = dataInUID ? fc.getUidTag() : null;
        fragmenter.setMaxFragmentCount(count);
        fragmenter.setCountTag(fc.getCountTag());
        // Must follow construction, because collect writes reaction IDs into the search objects
        // created by init.
        fragmenter.collect(uidTag,fc.getCutIdsTag(),fc.getCutCountsTag(),fc.getCutSumTag(),fc.getReactionIDs(),dataInLabel);
        PrintStream out = pOutput == null ? new PrintStream(new BufferedOutputStream(System.out)) : new PrintStream(new BufferedOutputStream (new FileOutputStream(pOutput.getString())));
        MolImporter[] ins = ConfigTools.getTargetMolImporters(clq);
        fragmenter.run(ins,out,format,molidtag,stattag,skipUnfrag,ignoreError);
        return;
    }    
    
}
