/*
 * Turns a Markush structure into one Molecule that holds every alternative at once, and maps a
 * match in that graph back to a concrete structure. setMolecule converts homologies and flattens
 * Sgroups. It then expands R-atoms, link nodes, repeating units, atom lists, multicenter bonds and
 * query bonds in place. Every created atom gets an ID, and the ID's parent, group (the alternative
 * chosen) and union index (its source atom in the original graph union) go into parallel arrays.
 * setAdditionalData builds child/sibling links and aromaticity caches over those arrays.
 * expand(int[]) replays the same expansion on a fresh clone, following only the hit's recorded
 * choices, and relies on IDs being handed out in the same order both times; stereo, ring and
 * valence queries are answered from the original union.
 */
package beldetia.enumeration.supergraph;

import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.ExpansionHelper;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.RepeatingUnitEnumerator;
import beldetia.enumeration.RgroupPathMarker;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.BackTrack;
import beldetia.util.ConfigTools;
import beldetia.util.IntArray;
import beldetia.util.IntRange;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Expanded (supergraph) representation of a Markush structure.
 */
public class Supergraph extends Molecule implements Licensable {
	
	/**
	 * Environment string passed with the feature name on every license query; the constructors
	 * check with the empty default, so a value set here affects only later checks.
	 */
	private String licenseEnvironment = "";
    
    private static final String NL = System.getProperty("line.separator");
    
    /**
     * Printed by main when no argument is given; the option letters are matched case-insensitively
     * against the second argument.
     */
    private static final String HELP = "Usage:"+NL+
        "  java beldetia.enumeration.supergraph.Supergraph"+NL+
        "       <mol file/string> [opts]"+NL+NL+
        "opts: data to be written into atom labels, a combination of IPGROWSA"+NL+
        "      I: atom ID"+NL+
        "      P: parent ID"+NL+
        "      G: group number"+NL+
        "      R: root atom index (1-based)"+NL+
        "      O: original atom index (1-based)"+NL+
        "      W: walk (1-based atom index series in graph union)"+NL+
        "      S: save structure in molecule + property"+NL+
        "      A: pre-Markush-aromatize"+NL+
        NL+"Writes graph union also if options U and/or W are specified."+NL;
    
    /**
     * property keys
     */
    public static final String
            SGROUP = "SGROUP",
            SG_STRUCTURE = "SG_STRUCTURE";
    
    /**
     * data keys including mutable atom properties.
     */
    private static final String
            SG_ATOMID = "SG_ATOMID",
            SG_UNION_ATOMID = "SG_UNION_ATOMID",
            SG_BOND_ATOMID = "SG_BOND_ATOMID";
            
    /**
     * Prefix of the ring property names that RgroupPathMarker writes onto original union atoms;
     * the aromaticity methods match properties by this prefix, and R-group members are aromatized
     * with it.
     */
    private static final String BASE_RING_PROP = "AMBIG_RING";
            
    /**
     * marker to indicate that the ambiguous aromaticity info is not computed yet.
     */
    private static final int HAS_AA_UNKNOWN=-1;
    
    /**
     * marker to indicate that there are ambiguously aromatic atoms, stored in
     * {@link #isAAAtom} and {@link #isAABond}.
     */
    private static final int HAS_AA_TRUE=0;
    
    /**
     * marker to indicate that there are no ambiguously aromatic atoms.
     */
    private static final int HAS_AA_FALSE=1;
     
    /**
     * marker to show the aromaticity info of atoms and bonds.
     */
    private int hasAAInfo = HAS_AA_UNKNOWN;
    
    /**
     * stores the ambiguously aromatic atoms of the Supergraph representation.
     */
    private boolean[] isAAAtom;
    
    /**
     * stores the ambiguously aromatic bonds of the Supergraph representation.
     */
    private boolean[] isAABond;
    
    /**
     * return values of {@link #getLogicalAromaticity}.
     */
    private static final int AROM_ORIG = 0; // used for bonds with non-aromatic atoms
    private static final int AROM_ANY = 1;
    private static final int AROM_SAME = 2;
    private static final int AROM_IMPLIES_AROM = 3;
    private static final int NONAROM_IMPLIES_NONAROM = 4;
    
    
    /**
     * Multiplier for packing an atom ID and a bond type into one group value: code = id * 16 +
     * type. Decoding uses / and % by this value, so bond types must stay below 16.
     */
    private static final int BONDCODE_BASE = 0x0010;
    private static final int MULTIBONDCODE_SHIFT = 0x0010;
    
    /**
     * Maps a bond type to the concrete types it stands for; expandQueryBond creates one
     * alternative per entry, and a row whose length is not 1 marks a query bond in
     * containsMarkushFeatures.
     */
    private static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;
            
    /**
     * Converts homology atoms of the input in setMolecule and supplies the index map that
     * getOrigAtomIndex uses to translate back to the input's atom indexes.
     */
    private HomologyConversionUtil homologyConverter = new HomologyConversionUtil();
    /**
     * The homology-converted input; getMolecule returns it and saveStructure clones it.
     */
    private Molecule markush = null;
    /**
     * Clone of markush with Sgroups expanded and superatom Sgroups ungrouped; both expand() and
     * expand(int[]) start from a fresh clone of it.
     */
    private Molecule origMol = null;
    /**
     * Graph union of origMol; union IDs index its atoms, and values from its atom count upward
     * denote origMol's Sgroups.
     */
    private MoleculeGraph origUnion = null;
    /**
     * origMol cast to RgMolecule, or null when it is not one; R-group members are read from it.
     */
    private RgMolecule origRgMol = null;
    /**
     * One stack per expansion level, used only during expand(); store pushes each expandable atom
     * onto the stack of its level, and the field is reset to null afterwards so later store calls
     * push nothing.
     */
    private Stack[] atomStacks = null;
    /**
     * Expandable query bonds pending in expandBonds(); it is non-null only during that call, which
     * lets copyBonds queue newly cloned query bonds too.
     */
    private Stack bondStack = null;
    /**
     * Next ID that setID hands out. expand() starts it at 0; expand(int[]) rewinds it to each
     * chosen child's first ID so the replay reproduces the same IDs.
     */
    private int nextID = 0;
    /**
     * Expansion level per union atom index, with Sgroups after the atoms; -1 marks entries absent
     * from the expansion sequence.
     */
    private int[] order = null;
    

    /**
     * Growable builders for parentIDs, groups and unionIDs; they are used only while expand() runs
     * and are set to null afterwards.
     */
    private IntArray parentIDArray = null;
    private IntArray groupArray = null;
    private IntArray unionIDArray = null;
    /**
     * Parent ID per ID, or -1 for atoms of the unexpanded root; a child always gets a larger ID
     * than its parent because it is created later.
     */
    private int[] parentIDs = null;
    /**
     * Alternative of each ID under its parent: R-group member index, repetition count, listed
     * atomic number, a bond code (positive) or a multibond code (at most -16); -1 for roots.
     */
    private int[] groups = null;
    /**
     * Original union atom index per ID, or union atom count plus Sgroup index for repeating-unit
     * markers.
     */
    private int[] unionIDs = null;
    
    /**
     * For each id, it contains the id of the first child (if any), if the 
     * id does not belong to a supergraph atom. Otherwise, it contains -atindex-1.
     */ 
    private int[] firstChildIDs = null;
    
    /**
     * For each id, it contains the id of the next sibling (if any),
     * otherwise -1.
     */ 
    private int[] nextSiblingIDs = null;
    
    /**
     * contains atom id for each atom stored for fast atom index -&gt; atom id
     * conversion. 
     */
    private int[] atomIds = null;
    
    /**
     * Decides which atoms and bonds of origMol are expandable and provides the expansion sequence.
     */
    private ExpansionHelper expansionHelper = null;
    /**
     * During expand(int[]), the first ID of the child block chosen for each ID, or -1 when that ID
     * is kept as it is.
     */
    private int[] expansionIDs = null;
    /**
     * During expand(int[]), the atom of the result molecule that currently carries each ID;
     * emptied at the end of each call.
     */
    private MolAtom[] expansionAtoms = null;

    /**
     * creates empty Supergraph.
     */
    public Supergraph() {
    	// Fails with LicenseException before any state is built; cloneMolecule and newInstance
    	// construct through here, so clones are checked as well.
    	checkLicense();
    }

    /**
     * creates Supergraph with Markush structure given in parameter
     */
    public Supergraph(Molecule mol) throws SupergraphException {
    	checkLicense();
        // A SupergraphException from validation or expansion propagates out of the constructor.
        setMolecule(mol);
    }
    
    public void setLicenseEnvironment(String env) {
    	licenseEnvironment = env;
    }
    
    public boolean isLicensed() {
        return LicenseHandler.getInstance()
            .isLicensed("Markush Search", licenseEnvironment);
    }
    
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(
        		"Markush Search", licenseEnvironment);
    }
    
    /**
     * Serializes the ID tables and the expanded graph into the SG_STRUCTURE property of a clone of
     * markush, so loadStructure can rebuild the supergraph without expanding again. Format: ID
     * count, then parent,group,union per ID; atom count, then id:atomicNumber per atom; bond
     * count, then index1=index2:flags per bond; each item is preceded by ';'. Example: one root ID
     * with union 0 and one carbon gives "1;-1,-1,0;1;0:6;0;". Requires the tables from setMolecule
     * or loadStructure.
     */
    public Molecule saveStructure() {
        StringBuffer s = new StringBuffer();
        s.append(parentIDs.length);
        for ( int i = 0; i < parentIDs.length; i++ ) {
            s.append(";"+parentIDs[i]+","+groups[i]+","+unionIDs[i]);
        }
        
        int count = getAtomCount();
        s.append(";"+count);
        for ( int i = 0 ; i < count; i++ ) {
            MolAtom atom = getAtom(i);
            s.append(";"+getID(atom)+":"+atom.getAtno());
        }
        
        count = getBondCount();
        s.append(";"+count);
        for ( int i = 0; i < count; i++ ) {
            MolBond bond = getBond(i);
            s.append(";"+indexOf(bond.getAtom1())+"="+
                    indexOf(bond.getAtom2())+":"+bond.getFlags());
        }
        
        // The closing ';' terminates the last number, so getNextInt stops inside the string.
        s.append(";");
        
        Molecule molecule = markush.cloneMoleculeWithDocument();
        molecule.setProperty(SG_STRUCTURE, new String(s));
        return molecule;
    }
    
    /**
     * Read cursor and text for getNextInt while loadStructure parses SG_STRUCTURE.
     */
    private int position = 0;
    private String structure = null;
    
    /**
     * Rebuilds the supergraph from a molecule written by saveStructure. mol is taken as already
     * homology-converted, the ID tables are read back, atoms are recreated with their IDs and with
     * coordinates, charge and alias from their union atom, and bonds are rebuilt by atom index.
     * The fields must be read in exactly the order saveStructure wrote them.
     */
    public void loadStructure(Molecule mol) throws SupergraphException {
    	
        setOriginalStructures(mol, true);
        
        structure = mol.getProperty(SG_STRUCTURE);
        if( structure == null ) {
        	throw new SupergraphException("SG_STRUCTURE molecule property is not set.");
        }
        
        // Parsing starts at the beginning of the string on every call.
        position = 0;
        
        int len = getNextInt();
        parentIDs = new int[len];
        groups = new int[len];
        unionIDs = new int[len];
        for ( int i = 0; i < len; i++ ) {
            parentIDs[i] = getNextInt();
            groups[i] = getNextInt();
            unionIDs[i] = getNextInt();
        }
        
        int ac = getNextInt();
        for ( int i = 0; i < ac; i++ ) {
            int id = getNextInt();
            int atno = getNextInt();
            
            MolAtom atom = new MolAtom(atno);
            setID(atom, id);
            
            // The ID's union index picks the original atom whose position, charge and alias the
            // new atom copies; an ID beyond the tables throws ArrayIndexOutOfBoundsException.
            MolAtom origAtom = origUnion.getAtom(unionIDs[id]);
            atom.setXYZ(origAtom.getX(), origAtom.getY(), origAtom.getZ());
            atom.setCharge(origAtom.getCharge());
            atom.setAliasstr(origAtom.getAliasstr());
            add(atom);
        }
            
        int bc = getNextInt();
        for ( int i = 0; i < bc; i++ ) {
            int index1 = getNextInt();
            int index2 = getNextInt();
            int flags = getNextInt();
            
            // Bond ends are indexes into the atoms added above, so all atoms must be loaded before
            // any bond.
            MolBond bond = new MolBond(getAtom(index1), getAtom(index2), flags);
            add(bond);
        }
        
        // Rebuilds the child/sibling links, the index-to-ID cache and the aromaticity caches from
        // the loaded tables.
        setAdditionalData();
    }
    
    /**
     * Reads an optionally negative integer starting at position and moves position past the single
     * separator that follows. Example: in "12;-3," the first call returns 12 and leaves position
     * at 3; the next returns -3 and leaves it at 6. Running off the end, an empty number or any
     * parse error becomes a SupergraphException that names the position.
     */
    private int getNextInt() throws SupergraphException {
        try {
            int p;
            // '-' is accepted anywhere in the run, and the whole run of digits and dashes is
            // handed to parseInt.
            for ( p = position; Character.isDigit(structure.charAt(p)) || structure.charAt(p) == '-'; p++);
            int value = Integer.parseInt(structure.substring(position, p));
            position = p + 1;
            return value;
        } catch ( Exception e ) {
        	throw new SupergraphException("Corrupt SG_STRUCTURE at position " + position+": "+e+"\n"+structure);
        }
    }
    
    /**
     * Returns the Markush Molecule from which this Supergraph was created.
     */
    public Molecule getMolecule() {
        return markush;
    }
    
    /**
     * Validates mol as a Markush structure, then prepares the original structures, expands every
     * alternative into this graph and builds the lookup tables. The order matters: expand() needs
     * origMol, origUnion and the union tags, and setAdditionalData needs the finished ID arrays.
     */
    public void setMolecule(Molecule mol) throws SupergraphException {
        // check if mol is valid
        try {
        	ExpansionCounter.checkMarkushStructure(mol);
        } catch (ExpansionException e) {
        	throw new SupergraphException(e);
        }
        
        setOriginalStructures(mol, false);
        
        // setup data structures
        expand();
        setAdditionalData();
    }
    
    /**
     * Derives navigation and aromaticity caches from parentIDs and the current atoms. Each atom's
     * ID gets -(atomIndex+1) in firstChildIDs, and every ancestor is linked into a child/sibling
     * tree from the bottom up. Ambiguous aromaticity is evaluated while hasAAInfo is still
     * unknown, so the per-atom test reads the union walks; the arrays are published only if at
     * least one atom qualifies.
     */
    private void setAdditionalData() {
        firstChildIDs = new int[parentIDs.length];
        nextSiblingIDs = new int[parentIDs.length];
        atomIds = new int[parentIDs.length];
        
        // Must be unknown before the loop, otherwise isAmbiguousAromaticAtom would answer from the
        // previous arrays.
        hasAAInfo = HAS_AA_UNKNOWN;
        {
        	// additional data for ambiguous aromaticity enumeration
        	boolean hasAA = false;
        	boolean[] tIsAAAtom = null;
        	boolean[] tIsAABond = null;
        	
        	this.isAAAtom = null;
        	this.isAABond = null;
        	
	        Arrays.fill(firstChildIDs, -1);
	        Arrays.fill(nextSiblingIDs, -1);
	        Arrays.fill(atomIds, -1);
	        
	        int count = getAtomCount();
	        for ( int i = 0; i < count; i++ ) {
	            MolAtom atom = getAtom(i);
	            int id = getID(atom);
	            atomIds[i] = id;

                // Marks this ID as an atom; the walk up then links it under its ancestors.
                // Example: atom 1 with ID 5 and parent 2, whose parent is -1: firstChildIDs[5] =
                // -2; ID 2 had no child, so firstChildIDs[2] = 5 and the walk moves to 2, whose
                // parent -1 ends the loop.
                firstChildIDs[id] = -(i+1);
                int r = id;
                while( (r = parentIDs[r]) != -1 ) {
                    int c;
                    // A parent seen for the first time takes this ID as its first child and must
                    // itself be linked into its own parent, so the walk continues one level up.
                    if (firstChildIDs[r] == -1) {
                        firstChildIDs[r] = id;
                        id = r;
                        continue;
                    }
                    
                    // A parent that already has children is already linked above, so the ID is
                    // appended to the end of its sibling chain and the walk stops.
                    for (c = firstChildIDs[r]; nextSiblingIDs[c] != -1; c = nextSiblingIDs[c]);
                    nextSiblingIDs[c] = id;
                    break;
                }
	            
	            // Atoms are evaluated in index order, so every atom below i is already classified
	            // when i's bonds are checked.
	            boolean aa = isAmbiguousAromaticAtom(i);
	            
	            if ( aa ) {
        			if ( !hasAA ) {
        				// Arrays are allocated at the first ambiguous atom; if none is found they
        				// stay null and hasAAInfo becomes HAS_AA_FALSE.
        				tIsAAAtom = new boolean[count];
        				// can allocate more space than needed
        				tIsAABond = new boolean[getBondCount()];
        			}
        			
        			hasAA = true;
        			tIsAAAtom[i] = true;
        			
        			int bc = atom.getBondCount();
        			for ( int j = 0 ; j < bc; j++ ) {
        				MolBond b = atom.getBond(j);
        				MolAtom na = (MolAtom) b.getOtherNode(atom);
        				int naIndex = indexOf(na);
        				
        				// Only neighbours with a lower index are handled, so each bond between two
        				// ambiguous atoms is evaluated once, when its higher-indexed atom is
        				// reached.
        				if( naIndex < i && tIsAAAtom[naIndex] ) {
        					int bIdx = indexOf(b);
        					tIsAABond[bIdx] = isAmbiguousAromaticBond0(i, naIndex);
        				}
        			}
	            }
	        }
	        
        	if ( hasAA ) {
        		hasAAInfo = HAS_AA_TRUE;
        		this.isAAAtom = tIsAAAtom;
        		this.isAABond = tIsAABond;
        	} else {
        		hasAAInfo = HAS_AA_FALSE;
        	}
        }
    }
    
    /**
     * Decodes the atom index stored as -(index+1) in firstChildIDs; a non-negative entry (an ID
     * with children) yields -1. Example: entry -4 gives index 3.
     */
    public int getAtomIndex(int id) {
        return firstChildIDs[id] < 0 ? -firstChildIDs[id] - 1 : -1;
    }
    
    /**
     * Follows the first-child and next-sibling links and stops at the first negative link, so an
     * ID that is itself an atom yields an empty array.
     */
    public int[] getChildrenIDs(int id) {
        IntVector v = new IntVector();
        for ( int c = firstChildIDs[id]; c >= 0; c = nextSiblingIDs[c] ) {
            v.addElement(c);
        }
        
        return v.toArray();
    }
    
    /**
     * Collects the atom indexes that belong to other alternatives than the given atom's, at every
     * ancestor level. At each parent on the chain to the root, every child whose group differs
     * from the path child's is taken, either directly if it is an atom or through all of its atom
     * descendants.
     */
    public int[] getOtherGroupSiblings(int idx) {
        int id = getID(idx);
        
        IntVector v = new IntVector();
        
        // id is the path child at the current level and parentID its parent; both move up one
        // level at the end of the loop body.
        for ( int parentID = getParentIDByID(id); parentID >= 0; parentID = getParentIDByID(parentID) ) {
            int groupID = getGroupByID(id);
            
            for ( int c = firstChildIDs[parentID]; c >= 0; c = nextSiblingIDs[c] ) {
                if ( getGroupByID(c) != groupID ) {
                    int i = getAtomIndex(c);
                    // A negative index means the id is not an atom, so its descendants are
                    // searched instead.
                    if ( i >= 0 ) {
                        v.addElement(i);
                    } else {
                        // Breadth-first walk of the non-atom child's subtree, collecting every
                        // atom it reaches.
                        IntVector descV = new IntVector();
                        descV.add(c);
                        while ( descV.size() > 0 ) {
                            int desc = descV.remove(0);
                            for ( int d = firstChildIDs[desc]; d >= 0; d = nextSiblingIDs[d] ) {
                                i = getAtomIndex(d);
                                if ( i >= 0 ) {
                                    v.addElement(i);
                                } else {
                                    descV.add(d);
                                }
                            }
                        }
                    }
                }
            }
            id = parentID;
        }
        
        return v.toArray();
    }
    

    /**
     * Number of IDs handed out by the expansion, counting atoms and intermediate IDs alike.
     */
    public int getIDCount() {
        return parentIDs.length;
    }

    /**
     * Expands along the hit without copying query features and without expanding homology R-atoms.
     */
    public Molecule expand(int[] hit) throws SupergraphException {
        return expand(hit, null, false);
    }
    
    /**
     * Expands the Markush structure along the hit atoms and maps the hit
     * to the returned molecule.
     * 
     * @param hit supergraph atom indexes of the hit (negative if unmatched),
     * replaced by the corresponding atom indexes in the returned molecule.
     * @param query if not null, its atoms and bond types are copied to the
     * mapped atoms of the returned molecule.
     * @param expandHomology true if homology R-atoms are expanded as well.
     * @throws SupergraphException
     */
    public Molecule expand(int[] hit, Molecule query, 
    			boolean expandHomology) throws SupergraphException {
        // The scratch tables are sized by ID count, allocated once and reused by later calls.
        if( expansionIDs==null ) {
            expansionIDs = new int[parentIDs.length];
            expansionAtoms = new MolAtom[parentIDs.length];
        }
        // -1 means no choice recorded; each call starts with no choices.
        Arrays.fill(expansionIDs, -1);
        // IDs are handed out again from 0 so the clone's atoms get the same IDs that the
        // supergraph's root atoms got in store.
        nextID = 0;
        
        Molecule mol = origMol.cloneMolecule();
        // Molecules without coordinates are not expandable.
        if( mol.getDim()==0 ) {
            mol.clean(2, null);
        }
        // Gives the clone's non-helper atoms and repeating-unit markers their root IDs and
        // registers them in expansionAtoms.
        store(mol);
        // For every matched atom, records along its ancestor chain which child block each ancestor
        // expands into. An atom cloned for a multibond also requires the choices that lead to the
        // multicenter member it is bonded to.
        for ( int i = 0; i < hit.length; i++ ) {
            if ( hit[i] >= 0 ) {
                int id = getID(hit[i]);
                setExpansionIDs(mol, id);
                if( groups[id]<-1 ) {
                    int mid = getBondAtomID(groups[id]);
                    setExpansionIDs(mol, mid);
                }
            }
        }
        
        // After this call hit holds IDs instead of supergraph atom indexes, which is what the
        // mapping below uses to index expansionAtoms.
        regulateHomologyExpansion(mol, hit, expandHomology);
        
        // Replays the recorded choices from the root block at ID 0, then resolves helper atoms,
        // and only then the bond choices, whose codes need the chosen atoms to be present.
        expandAtoms(mol, 0);
        removeHelperAtoms(mol);
        expandBonds(mol);

        // Markush-specific structures are changed back to their original query type.
        HomologyConversionUtil.deconvertHomologies(mol, false);
        if ( mol instanceof RgMolecule ) {
            mol = ExpansionUtil.fixRgroupDefs((RgMolecule) mol);
        }

        clearQProps(mol);
        
        // Translates each hit ID into the index of the atom that now carries it in the result
        // molecule.
        for ( int i = 0; i < hit.length; i++ ) {
            if ( hit[i] >= 0 ) {
                hit[i] = mol.indexOf(expansionAtoms[hit[i]]);
            }
        }
        
        // Emptied so the next call starts without stale atoms.
        Arrays.fill(expansionAtoms, null);
        
        if ( query != null ) {
            // Query atoms and bonds are copied after the mapping, since copyQuery works on result
            // indexes.
            copyQuery(mol, hit, query);
        }
        
        return mol;
    }
    
    /**
     * Converts the hit atom indexes to ids. Unless homologies are expanded,
     * homology R-atoms are declared not expandable and the hit ids are
     * moved up to the ids corresponding to the original atoms.
     * @param mol Result molecule.
     * @param hit Markush atoms which are targeted.
     * @param expandHomology true if homology R-atoms are expanded.
     */
    private void regulateHomologyExpansion(Molecule mol, int[] hit, boolean expandHomology) {
        
        // With homology expansion, the hit indexes are only converted to IDs.
        if( expandHomology ) {
            for( int i=0; i<hit.length; i++ ) { 
                if( hit[i]<0 ) {
                    continue;
                }
                int correctedID = getID(hit[i]);
                hit[i] = correctedID;
            }
            
            return;
        }
        /*
         * Gather all the homology atoms from original target and 
         * declare them as not expandable.
         */
        IntVector homologyAtoms = new IntVector();
        // Finds each union atom with atomic number 115 that HomologyConstants identifies as a
        // homology R-atom, and turns it back with deconvertAtom.
        for( int i=0; i<mol.getGraphUnion().getAtomCount(); i++ ) {
            MolAtom atom = mol.getGraphUnion().getAtom(i);
            if( atom.getAtno()!=115 || !HomologyConstants.isHomologyRAtom(atom) ) {
                continue;
            }

            homologyAtoms.add(i);
            HomologyConversionUtil.deconvertAtom(atom);
        }
        
        // No need to iterate these, as no homology atom in target graph.
        if( homologyAtoms.size()>0 ) {
            // Any ID whose raw union atom is one of these atoms loses its recorded choice, so
            // expandAtoms leaves it unexpanded.
            for( int i=0; i<groups.length; i++ ) {
                int origInd = getOrigAtomIndexByID0(i);

                if( homologyAtoms.contains(origInd) ) {
                    expansionIDs[i] = -1;
                }
            }
        }
        
        for( int i=0; i<hit.length; i++ ) {
            if( hit[i]<0 ) {
                continue;
            }
            // Get root index.
            int correctedID = getID(hit[i]);

            // Climbs to ancestors while the converter's map sends the raw union index to a
            // different index, and stops at the first ID whose union atom maps to itself.
            while( getOrigAtomIndexByID(correctedID)!=getOrigAtomIndexByID0(correctedID) ) {
                correctedID = getParentIDByID(correctedID);
            }

            hit[i] = correctedID;
        }
    }
    
    /**
     * Copies each mapped query atom onto its target atom, then gives every query bond whose two
     * ends are mapped the query bond's type on the matching target bond. hit must already hold
     * result-molecule indexes, one entry per query atom, with negatives for unmapped atoms.
     */
    private static void copyQuery(Molecule mol, int[] hit, Molecule query) {
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0)
                mol.getAtom(hit[i]).set(query.getAtom(i));
        }

        // qa1 and qa2 index the hit array, so hit needs an entry for every query atom.
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            MolBond qbond = query.getBond(i);
            int qa1 = query.indexOf(qbond.getAtom1());
            int qa2 = query.indexOf(qbond.getAtom2());
            int ta1 = hit[qa1];
            int ta2 = hit[qa2];
            if (ta1 >= 0 && ta2 >= 0) {
                MolBond tbond = (MolBond) mol.getAtom(ta1).getEdgeTo(mol.getAtom(ta2));
                tbond.setType(qbond.getType());
            }
        }
    }

    /**
     * Expands the block of consecutive IDs that starts at id and shares its parent and group,
     * which is how the children of one choice are laid out. Each ID with a recorded choice is
     * expanded, and if that created atoms, its chosen child block is expanded recursively, so
     * choices are applied depth first.
     */
    private void expandAtoms(Molecule mol, int id) throws SupergraphException {
        int group = groups[id];
        int pid = parentIDs[id];
        for ( int i = id; i < groups.length && groups[i] == group && parentIDs[i] == pid; i++ ) {
            if ( expansionIDs[i] != -1 && expandAtom(mol, expansionAtoms[i], expansionIDs[i]) ) {
                // The ID now stands for its children, so its atom entry is dropped.
                expansionAtoms[i] = null;
                expandAtoms(mol, expansionIDs[i]);
            }
        }
    }
    
    /**
     * Returns true if atom was expanded.
     * @throws SupergraphException 
     */
    private boolean expandAtom(Molecule mol, MolAtom atom, int id) throws SupergraphException {
        // Rewinds the ID counter to the chosen child block so that the atoms stored below receive
        // the same IDs the supergraph gave them.
        nextID = id;
        int group = groups[id];
        
        if( isRepeatingUnitMarker(atom) ) {
            expandRepeatingUnit(mol, atom, group);
        } else if( atom.isLinkNode() ) {
            expandLinkNode(mol, atom, group);
        } else if( atom.getAtno()==115 ) {
            expandRgroup(mol, atom, group);
        } else if( atom.getAtno()==110 ) {
            // An atom with atomic number 110 takes the chosen group as its atomic number and
            // becomes the child itself, keeping its union ID; this matches expandAtomList, which
            // stores one clone per listed number with that number as group.
            int uid = getUnionID(atom);

            atom.setAtno(group);
            setID(atom);
            setUnionID(atom, uid);
            expansionAtoms[id] = atom;
        }
        
        // Something was stored exactly when the counter moved past id.
        return nextID > id;
    }
    
    /**
     * Compares the expansion id (may refer to the expanded id) to the other atoms'.
     */
    public final Comparator ATOM_EXPANSION_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            int id1 = getID((MolAtom) o1);
            int id2 = getID((MolAtom) o2);
            return expansionIDs[id1] - expansionIDs[id2];
        }
        
        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    };
        
    /**
     * Applies the remaining choices, which select clones made for query bonds or multibonds. For
     * the atom whose chosen child ID is smallest, the child's group is decoded into the partner
     * atom's ID and a bond type, the bond to the partner's current atom is created or retyped, and
     * the atom takes the child's ID. It stays in the set while that child has a further choice.
     */
    private void expandBonds(Molecule mol) throws SupergraphException {
    	TreeSet set = new TreeSet(ATOM_EXPANSION_COMPARATOR);
    	// Only atoms with a recorded choice take part.
    	for(int i=mol.getAtomCount()-1; i>=0; i--) {
    		MolAtom atom = mol.getAtom(i);
    		if(expansionIDs[getID(atom)] != -1)
    			set.add(atom);
    	}
    	
    	while(!set.isEmpty()) {
    		MolAtom atom1 = (MolAtom)set.first();
    		int id = getID(atom1);
    		int eid = expansionIDs[id];
    		int group = groups[eid];
    		int oid = getBondAtomID(group);
    		MolAtom atom2 = expansionAtoms[oid];
            // No bond is made when no atom currently carries the partner ID.
            if ( atom2 != null ) {
                MolBond bond = (MolBond) atom1.getEdgeTo(atom2);
                if ( bond == null ) {
                    // Before a direct bond is added, the multicenter group that represents this
                    // bond is dissolved.
                    removeRepresentedMultiBond(mol, atom2, atom1);
	                bond = new MolBond(atom1, atom2);
	                mol.add(bond);
                }
                bond.setType(getBondType(group));
            }
            
            // The old ID is retired and the atom now stands for the chosen child, so a chain of
            // bond choices is followed one level per pass.
            expansionIDs[id] = -1;
            expansionAtoms[id] = null;
            setID(atom1, eid);
            expansionAtoms[eid] = atom1;
            if(expansionIDs[eid] == -1) {
            	set.remove(atom1);
            }
    	}
    }

    /**
     * Ungroups the first multicenter group containing sgroupAtom whose central atom is bonded to
     * outerAtom, and throws when no such group exists.
     */
    private static void removeRepresentedMultiBond(Molecule mol, MolAtom sgroupAtom, 
            MolAtom outerAtom) throws SupergraphException {
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(mol, sgroupAtom);
        
        for ( int i = 0; i < sgroups.length; i++ ) {
            MolAtom ca = sgroups[i].getCentralAtom();
            if ( ca.isBoundTo(outerAtom) ) {
                mol.ungroupSgroup(sgroups[i]);
                return;
            }
        }
        
        throw new SupergraphException("Represented multibond is not found.");
    }
    
    /**
     * Records, for each ancestor of id that has no choice yet, the first ID of the child block on
     * id's path. The block start is found by stepping back from the path child while IDs share its
     * parent and group, which relies on each block being stored as consecutive IDs. Example:
     * parent 3 with children 7, 8 (group 0) and 9, 10 (group 1): for id 10 the scan stops at 8, so
     * expansionIDs[3] = 9. An ancestor that already has a choice ends the walk.
     */
    private void setExpansionIDs(Molecule mol, int id) throws SupergraphException {
        int group = groups[id];
        int pid = parentIDs[id];
        int i = id;
        
        for ( ; pid != -1 && expansionIDs[pid] == -1; pid = parentIDs[i] ) {
            do {
                i--;
            } while ( parentIDs[i] == pid && groups[i] == group );
            expansionIDs[pid] = i + 1;
            i = pid;
            group = groups[i];
        }
        
        // A different earlier choice at that ancestor means the hit atoms lie in incompatible
        // alternatives.
        if ( pid != -1 && groups[expansionIDs[pid]] != group ) {
        	throw new SupergraphException("Incompatible atom set.");
        }
    }
    
    /**
     * Prepares the originals. Input from setMolecule is homology-converted, while a stored
     * molecule is taken as already converted and only registered with the converter. origMol is a
     * clone with Sgroups expanded and superatom Sgroups ungrouped; when it has R-group structure,
     * its shortest paths between R-atoms are marked with ring properties, and every union atom is
     * tagged with its own union index.
     */
    private void setOriginalStructures(Molecule mol,
            boolean loadingFromDB) {

        // homology conversion if imported from molecule
        if(!loadingFromDB) {
            homologyConverter.setMol(mol);
            markush = homologyConverter.getConvertedMol();
        } else {
        	homologyConverter.setConvertedMol(mol);
            markush = mol;
        }
        
        origMol = markush.cloneMolecule();
        origMol.expandSgroups();
        ungroupSuperatomSgroups(origMol);
        
        origUnion = origMol.getGraphUnion();
        origRgMol = origMol instanceof RgMolecule ? (RgMolecule) origMol : null;
        
        // marks shortest paths between r-atoms for all rgroups.
        if ( origRgMol != null ) {
            new RgroupPathMarker().markShortestPaths(origRgMol, BASE_RING_PROP);
        }
        
        // Each union atom's tag is its own index; getUnionID reads these tags back from atoms
        // during expansion.
        for ( int i = origUnion.getAtomCount()-1; i >= 0; i-- ) {
            setUnionID(origUnion.getAtom(i), i);
        }
        expansionHelper = new ExpansionHelper(origMol);
    }
    
    /**
     * Ungroups the Sgroups of every R-group member and then of mol itself. Around the ungroup, a
     * member's first attachment value is saved and restored, and a second attachment atom, if any,
     * is set to attachment value 2.
     */
    private static void ungroupSuperatomSgroups(Molecule mol) {
        if ( mol instanceof RgMolecule ) {
            RgMolecule rgmol = (RgMolecule) mol;
            for ( int i = rgmol.getRgroupCount()-1; i >= 0; i-- ) {
                for ( int j = rgmol.getRgroupMemberCount(i)-1; j >= 0; j-- ) {
                    Molecule rgdef = rgmol.getRgroupMember(i, j);
                    if ( rgdef.getSgroupCount() > 0 ) {
                        MolAtom[] attachments = ExpansionUtil.findAttachments(rgdef);
                        int attach = attachments[0].getAttach();
                        rgdef.ungroupSgroups(0);
                        attachments[0].setAttach(attach);
                        if ( attachments.length == 2 ) {
                            attachments[1].setAttach(2);
                        }
                    }
                }
            }
        }
        
        mol.ungroupSgroups(0);
    }

    private static void clearQProps(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        for ( int i = union.getAtomCount()-1; i >= 0; i-- ) {
            union.getAtom(i).clearQProps();
        }
    }

    /**
     * Builds the supergraph in place. The root of a clone of origMol is fused in, expandable atoms
     * are expanded level by level, then multicenter bonds and query bonds, and isolated leftovers
     * are removed. IDs are recorded in growable arrays during the process and frozen into plain
     * arrays at the end.
     */
    private void expand()throws SupergraphException {
        // computes expansion order
        try {
        	findExpansionOrder();
        } catch (ExpansionException e) {
        	throw new SupergraphException(e);
        }

        parentIDArray = new IntArray();
        groupArray = new IntArray();
        unionIDArray = new IntArray();
        // Nulled so that no tables from an earlier molecule are read while building.
        parentIDs = null;
        groups = null;
        unionIDs = null;
        
        Molecule mol = origMol.cloneMolecule();
        // R-group members are inserted from origRgMol during expansion, so only the root is fused.
        if ( mol instanceof RgMolecule ) {
            mol = ((RgMolecule) mol).getRoot();
        }
        
        fuse(mol, false);
        expandAtoms();
        expandMultiBonds();
        expandBonds();
        removeIsolatedNodes();
        removeIsolatedEdges();
        
        parentIDs = parentIDArray.toArray();
        groups = groupArray.toArray();
        unionIDs = unionIDArray.toArray();
        parentIDArray = null;
        groupArray = null;
        unionIDArray = null;
    }
    
    /**
     * Computes the expansion order of the graph union atoms and sgroups
     * from the expansion sequence.
     */
    private void findExpansionOrder() throws ExpansionException {
        // Each position i in the sequence names a union atom or, beyond the atom count, an Sgroup;
        // order maps it back to i. Example: sequence {2, 0} gives order[2] = 0, order[0] = 1, and
        // -1 elsewhere.
        int[] sequence = expansionHelper.findExpansionSequence();
        int count = origUnion.getAtomCount();
        order = new int[count + origMol.getSgroupCount()];
        Arrays.fill(order, -1);
        for ( int i = 0; i < sequence.length; i++ ) {
            order[sequence[i]] = i;
        }
    }
    
    /**
     * Processes the level stacks in ascending order. Expanding an atom stores its new atoms, and
     * store pushes them onto the stack of their own level, so nested alternatives are expanded in
     * the same loop. Helper atoms are inserted first and removed only after all atoms are
     * expanded.
     */
    private void expandAtoms() throws SupergraphException {
        initAtoms();
        
        ArrayList helperAtomList = new ArrayList();
        addHelperAtoms(helperAtomList);
        
        for( int i = 0; i < atomStacks.length; i++ ) {
            while( !atomStacks[i].empty() ) {
                MolAtom atom = (MolAtom) atomStacks[i].pop();
                // check if atom was already removed
                if( indexOf(atom) == -1 )
                    continue;
                
                if( isRepeatingUnitMarker(atom) ) {
                    expandRepeatingUnit(atom, helperAtomList);
                } else if( atom.isLinkNode() ) {
                    expandLinkNode(atom, helperAtomList);
                } else if( atom.getAtno() == 115 ) {
                    expandRgroup(atom, helperAtomList);
                } else if( atom.getAtno() == 110 ) {
                    expandAtomList(atom);
                }
            }
        }
        
        atomStacks = null;
        removeHelperAtoms(helperAtomList);
    }
    
    /**
     * Creates one stack per level up to the highest order value, then numbers the root atoms and
     * repeating-unit markers from 0. Example: order {-1, 2, 0} gives three stacks.
     */
    private void initAtoms() {
        int m = 0;
        for ( int i = 0; i < order.length; i++ ) {
            m = Math.max(order[i], m);
        }
        m++;
        
        atomStacks = new Stack[ m ];
        for ( int i = 0; i < m; i++ ) {
            atomStacks[i] = new Stack();
        }

        nextID = 0;
        store();
    }
    
    /**
     * Numbering for expand(int[]): non-helper atoms and repeating-unit markers of mol get
     * consecutive IDs and are registered in expansionAtoms. No parent or group is recorded here,
     * since those come from the existing tables.
     */
    private void store(MoleculeGraph mol) {
        int count = mol.getAtomCount();
        for ( int i = 0; i < count; i++ ) {
            MolAtom atom = mol.getAtom(i);
            if ( !isHelperAtom(atom) ) {
                int id = setID(atom);
                expansionAtoms[id] = atom;
            }
        }
        if( mol instanceof Molecule ) {
            storeSgroups((Molecule)mol);
        }
    }
    
    /**
     * For Sgroups, new auxiliary atoms are created which store SGROUP property.
     */
    private void storeSgroups(Molecule mol) {
        int count = mol.getSgroupCount();
        for ( int i = 0; i < count; i++ ) {
            Sgroup sgroup = mol.getSgroup(i);
            if ( sgroup instanceof RepeatingUnitSgroup ) {
                // The marker is only registered in expansionAtoms and is not added to mol;
                // expandAtom finds it by ID and expands the unit from its SGROUP property.
                MolAtom sgroupMarker = createSgroupMarker(sgroup);
                int id = setID(sgroupMarker);
                expansionAtoms[id] = sgroupMarker;
            }
        }
    }

    /**
     * Stores the atoms and repeating unit sgroups of this supergraph without parent.
     */
    private void store() {
        int count = getAtomCount();
        for ( int i = 0; i < count; i++ ) {
            MolAtom atom = getAtom(i);
            store(atom, -1, -1);
        }
        storeSgroups(this, -1, -1);
    }
    
    /**
     * Stores the atoms of a newly inserted fragment as children of pid in group rep; helper atoms
     * get no ID and are collected for later removal instead.
     */
    private void store(MoleculeGraph fragment, int pid, int rep, ArrayList helperAtomList) {
        int count = fragment.getAtomCount();
        for ( int i = 0; i < count; i++ ) {
            MolAtom atom = fragment.getAtom(i);
            if ( isHelperAtom(atom) ) {
                helperAtomList.add(atom);
            } else {
                store(atom, pid, rep);
            }
        }
        if( fragment instanceof Molecule ) {
            storeSgroups((Molecule)fragment, pid, rep);
        }
    }
    
    /**
     * Assigns the next ID and records its parent, group and union index. While atom expansion
     * runs, an expandable atom is also queued on the stack of its union index's level.
     */
    private void store(MolAtom atom, int pid, int group) {
        int id = setID(atom);
        parentIDArray.setWithExpansion(id, pid);
        groupArray.setWithExpansion(id, group);
        int uid = getUnionID(atom);
        unionIDArray.setWithExpansion(id, uid);
        
        if( atomStacks!=null && isExpandable(atom)) {
       		atomStacks[order[uid]].push(atom);
        }
    }
    
    /**
     * Unlike the expand(int[]) variant, markers are added to this graph, so the level loop pops
     * and expands them like atoms.
     */
    private void storeSgroups(Molecule fragment, int pid, int rep) {
        int count = fragment.getSgroupCount();
        for ( int i = 0; i < count; i++ ) {
            Sgroup sgroup = fragment.getSgroup(i);
            if ( sgroup instanceof RepeatingUnitSgroup ) {
                MolAtom sgroupMarker = createSgroupMarker(sgroup);
                store(sgroupMarker, pid, rep);
                add(sgroupMarker);
            }
        }
    }

    /**
     * Markers use atomic number 112 and carry the Sgroup in SGROUP; their union ID is the union
     * atom count plus the Sgroup's index in origMol. Example: 10 union atoms and Sgroup 1 give
     * union ID 11.
     */
    private MolAtom createSgroupMarker(Sgroup sgroup) {
        MolAtom marker = new MolAtom(112);
        marker.setQProp(SGROUP, sgroup);
        int sgindex = getOrigSgroupIndex(sgroup);
        assert sgindex != -1;
        int uid = origUnion.getAtomCount() + sgindex;
        setUnionID(marker, uid);
        return marker;
    }
    
    /**
     * Looks for the corresponding group of the specified group
     * in the original Molecule.
     */
    private int getOrigSgroupIndex(Sgroup sgroup) {
        // An Sgroup matches when its class, atom count and sorted union IDs all agree; the search
        // runs backwards, so the highest-indexed match is returned.
        int atomCount = sgroup.getAtomCount();
        int[] uids = getUnionIDs(sgroup);
        for ( int i = origMol.getSgroupCount()-1; i >= 0; i-- ) {
            Sgroup origSgroup = origMol.getSgroup(i);
            if ( origSgroup.getAtomCount() == atomCount && 
                    origSgroup.getClass().equals(sgroup.getClass()) && 
                    Arrays.equals(getUnionIDs(origSgroup), uids) ) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Sorted so the comparison in getOrigSgroupIndex ignores atom order.
     */
    private int[] getUnionIDs(Sgroup sgroup) {
        int[] uids = new int[sgroup.getAtomCount()];
        for ( int i = 0; i < uids.length; i++ ) {
            uids[i] = getUnionID(sgroup.getAtom(i));
        }
        Arrays.sort(uids);
        return uids;
    }
    
    private static boolean isRepeatingUnitMarker(MolAtom atom) {
        return atom.getQProp(SGROUP) instanceof RepeatingUnitSgroup;
    }

    /**
     * Moves the fragment connected to <code>atom</code> (including the 
     * connected multicenter groups) from this graph into <code>fragment</code>.
     */
    private void extractFrag(MolAtom atom, Molecule fragment) {
        HashSet nodeSet = new HashSet();
        extractFragNodes(atom, nodeSet);
        
        MolAtom[] fragNodes = new MolAtom[nodeSet.size()];
        nodeSet.toArray(fragNodes);
        // Sorting by current index keeps the fragment's atoms in the relative order they had in
        // this graph.
        Arrays.sort(fragNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                return indexOf((CNode) o1) - indexOf((CNode) o2);
            }
        });
        
        for ( int i = 0; i < fragNodes.length; i++ ) {
            nodes[indexOf(fragNodes[i])] = null;
            fragment.add(fragNodes[i]);
        }
        
        // rebuilding of CEdge array
        for ( int i = fragment.getNodeCount()-1; i >= 0; i-- ) {
            CNode node = fragment.getNode(i);
            for ( int j = node.getEdgeCount()-1; j >= 0; j-- ) {
                CEdge edge = node.getEdge(j);
                // Each edge is moved once, from its endpoint with the lower fragment index.
                if ( fragment.indexOf(node) < fragment.indexOf(edge.getOtherNode(node)) ) {
                    edges[indexOf(edge)] = null;
                    fragment.add(edge);
                }
            }
        }
    }
    
    /**
     * Depth-first collection of everything connected to atom through bonds and multicenter groups.
     * For an atom numbered 118, all members of its containing group are followed; otherwise the
     * central atoms of the groups it belongs to are followed. Recursion depth can reach the
     * fragment's size.
     */
    private void extractFragNodes(MolAtom atom, Collection nodes) {
        nodes.add(atom);
        for ( int i = atom.getEdgeCount()-1; i >= 0; i-- ) {
            MolAtom ligand = (MolAtom) atom.getLigand(i);
            if ( !nodes.contains(ligand) ) {
                extractFragNodes(ligand, nodes);
            }
        }
        
        if( atom.getAtno()==118 ) {
            MulticenterSgroup msg = findContainingMulticenterSgroup(atom);
            for ( int i = msg.getAtomCount()-1; i >= 0; i-- ) {
                MolAtom ligand = msg.getAtom(i);
                if ( !nodes.contains(ligand) ) {
                    extractFragNodes(ligand, nodes);
                }
            }
        } else {
            MulticenterSgroup[] msgs = ExpansionUtil.getMulticenterSgroups(this, atom);
            for ( int i = 0; i < msgs.length; i++ ) {
                MolAtom ligand = msgs[i].getCentralAtom();
                if ( !nodes.contains(ligand) ) {
                    extractFragNodes(ligand, nodes);
                }
            }
        }
    }
    
    /**
     * Finds the atoms in newGraph having the same ids as oldAtoms.
     */
    private static void getCorrespondingAtoms(MolAtom[] newAtoms, MoleculeGraph newGraph, 
            MolAtom[] oldAtoms) {
        for ( int i = 0; i < oldAtoms.length; i++ ) {
            newAtoms[i] = getCorrespondingAtom(newGraph, oldAtoms[i]);
            assert newAtoms[i] != null;
        }
    }
    
    /**
     * Linear search by ID; returns null when no atom of newGraph carries it.
     */
    private static MolAtom getCorrespondingAtom(MoleculeGraph newGraph, MolAtom atom) {
        int id = getID(atom);
        for ( int i = newGraph.getAtomCount()-1; i >= 0; i-- ) {
            if ( getID(newGraph.getAtom(i)) == id ) {
                return newGraph.getAtom(i);
            }
        }
        return null;
    }
    
    
    /**
     * Creates the corresponding bonds for bonds1 between newAtoms1 and for 
     * bonds2 between newAtoms2.
     * A bond occurring in both oldBonds1 and oldBonds2 is cloned only once.
     */
    private static void createCorrespondingBonds(MolBond[] newBonds1, 
            MolAtom[] newAtoms1, MolBond[] oldBonds1, MolAtom[] oldAtoms1, 
            MolBond[] newBonds2, MolAtom[] newAtoms2, MolBond[] oldBonds2, 
            MolAtom[] oldAtoms2 ) {
        Hashtable correspondence = new Hashtable(); // oldBond => newBond
        
        createCorrespondingBonds(newBonds1, newAtoms1, oldBonds1, oldAtoms1, 
                correspondence);
        createCorrespondingBonds(newBonds2, newAtoms2, oldBonds2, oldAtoms2, 
                correspondence);
    }
    
    /**
     * The shared table gives a bond that crosses on both sides one clone, reused for both arrays.
     * Each clone joins the new crossing atom to the old bond's far end.
     */
    private static void createCorrespondingBonds(MolBond[] newBonds, 
            MolAtom[] newAtoms, MolBond[] oldBonds, MolAtom[] oldAtoms, 
            Hashtable correspondence) {
        for ( int i = 0; i < oldBonds.length; i++ ) {
            newBonds[i] = (MolBond) correspondence.get(oldBonds[i]);
            if ( newBonds[i] == null ) {
                newBonds[i] = oldBonds[i].cloneBond(newAtoms[i], 
                        oldBonds[i].getOtherAtom(oldAtoms[i]));
                correspondence.put(oldBonds[i], newBonds[i]);
            }
        }
    }
    
    /**
     * Expands a repeating-unit marker into one part per repetition count in the Sgroup's subscript
     * range; each part is stored under the marker's ID with the count as group. For every count
     * but the last, a copy of the unit's atoms is cloned out of this graph, given matching
     * crossing bonds and fused in, so the original unit remains for the next count; the last count
     * inserts the original unit itself.
     */
    private void expandRepeatingUnit(MolAtom atom, ArrayList helperAtomList) 
    	throws SupergraphException {
        RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup) atom.getQProp(SGROUP);
        IntRange range = new IntRange(repeatingUnit.getSubscript());
        int pid = getID(atom);
        
        // The marker is detached first; the unit's atoms stay in the graph.
        isolate(atom);
        MolBond[][] xbonds = ExpansionUtil.getXBonds(repeatingUnit);
        MolBond[] xbonds1 = xbonds[0];
        MolBond[] xbonds2 = xbonds[1];
        MoleculeGraph repeatingGraph = repeatingUnit.getSgroupGraph();
        MolAtom[] xatoms1 = repeatingUnit.getCrossingAtoms(xbonds1);
        MolAtom[] xatoms2 = repeatingUnit.getCrossingAtoms(xbonds2);
        
        // Ungrouping comes after the crossing bonds and atoms have been read from the Sgroup.
        ungroupSgroup(repeatingUnit, 0);
        
        MolAtom[] atoms1 = new MolAtom[xatoms1.length];
        MolAtom[] atoms2 = new MolAtom[xatoms2.length];
        MolBond[] bonds1 = new MolBond[xbonds1.length];
        MolBond[] bonds2 = new MolBond[xbonds2.length];
        // Reusable buffer for the unit's atom indexes in this graph.
        int[] indexes = new int[repeatingGraph.getAtomCount()];
        
        while ( range.hasNext() ) {
            int repetitions = range.next();
            
            SelectionMolecule part = new SelectionMolecule();
            
            if ( range.hasNext() ) {
                ExpansionUtil.getAtomIndexes(indexes, repeatingGraph, this);
                Molecule newGraph = new Molecule();
                clonecopy(indexes, newGraph);
                getCorrespondingAtoms(atoms1, newGraph, xatoms1);
                getCorrespondingAtoms(atoms2, newGraph, xatoms2);
                
                createCorrespondingBonds(bonds1, atoms1, xbonds1, xatoms1, 
                        bonds2, atoms2, xbonds2, xatoms2);
                fuse(newGraph, false);
                // Crossing-bond clones not yet in this graph are added; a bond shared by both
                // sides is added only once.
                for ( int i = 0; i < bonds1.length; i++ ) {
                    if ( bonds1[i].getParent() != this ) {
                        add(bonds1[i]);
                    }
                }
                for ( int i = 0; i < bonds2.length; i++ ) {
                    if ( bonds2[i].getParent() != this ) {
                        add(bonds2[i]);
                    }
                }
                ExpansionUtil.insertRepeatingPart(this, newGraph, repetitions, part, 
                        bonds1, atoms1, bonds2, atoms2);
            } else {
                ExpansionUtil.insertRepeatingPart(this, repeatingGraph, repetitions, 
                        part, xbonds1, xatoms1, xbonds2, xatoms2);
            }
            store(part, pid, repetitions, helperAtomList);
        }
    }
    
    /**
     * Inserts the specified number of repetitions of the repeating unit into mol.
     * @param mol the target molecule
     * @param atom the auxiliary atom that represents the repeating unit in mol having 
     *                the SGROUP query property with a RepeatingUnitSgroup value
     * @param repetitions the number of times to duplicate the repeating unit
     */
    private void expandRepeatingUnit(Molecule mol, MolAtom atom, int repetitions) 
    	throws SupergraphException {
        RepeatingUnitSgroup repeatingUnit = (RepeatingUnitSgroup) atom.getQProp(SGROUP);
        SelectionMolecule part = new SelectionMolecule();
        try {
        	ExpansionUtil.insertRepeatingPart(mol, repeatingUnit, repetitions, part);
        } catch (IllegalArgumentException e) {
        	throw new SupergraphException(e);
        }
        
        // The new atoms get IDs that continue from nextID, matching the supergraph's child block.
        store(part);
    }
    
    /**
     * Expands a link node into one part per repetition count from min to max. The node's fragment
     * is extracted, cloned rep times, chained with copies of the linker bond, stored under the
     * node's ID with rep as group, and wired to both outer atoms. Multicenter groups centred
     * outside the fragment get every link copy as a member. For an R-atom link node, the chain is
     * walked afterwards, inserting helper atoms and reversing ligand order where needed.
     */
    private void expandLinkNode(MolAtom atom, ArrayList helperAtomList) 
    			throws SupergraphException {
        int minrep = atom.getMinRepetitions();
        int maxrep = atom.getMaxRepetitions();
        
        int pid = getID(atom);
        indexOf(atom);
        MolAtom rligand0 = null;
        MolAtom rligand1 = null;
        // For a link-node R-atom, the two ligands are ordered by index so rligand0 is the lower
        // one; this fixes the direction used in the orientation check at the end.
        if ( atom.getAtno() == 115 && origRgMol != null ) {
            int count = atom.getBondCount();
            if ( count != 2 ) {
                throw new SupergraphException("Link-node r-group should have exactly 2 ligands.");
            }
            
            rligand0 = (MolAtom) atom.getLigand(0);
            rligand1 = (MolAtom) atom.getLigand(1);
            if ( indexOf(rligand0) > indexOf(rligand1) ) {
                MolAtom rligand = rligand0;
                rligand0 = rligand1;
                rligand1 = rligand;
            }
        }
        
        MolBond[] linkBonds = ExpansionUtil.getLinkBonds(this, atom);
        MolBond outer0Bond = linkBonds[0];
        MolBond outer1Bond = linkBonds[1];
        MolBond linkerBond = linkBonds[2];
        MolAtom outer0Atom = outer0Bond.getOtherAtom(atom);
        MolAtom outer1Atom = outer1Bond.getOtherAtom(atom);
        
        // Clones taken below therefore carry a maximum of 1 repetition.
        atom.setMaxRepetitions(1);

        // Detaching both outer bonds separates the node from its outer atoms, so extractFrag
        // collects only atoms still connected to the link node.
        isolate(outer0Bond);
        isolate(outer1Bond);
        
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom);
        for ( int i = 0; i < sgroups.length; i++ ) {
            sgroups[i].removeAtom(atom);
        }
        
		Molecule fragment = new Supergraph();
        extractFrag(atom, fragment);
        
        // Multicenter groups centred inside the fragment are reattached to the fragment's atoms so
        // they are cloned with it.
        for ( int i = getSgroupCount()-1; i >= 0; i-- ) {
            Sgroup sg = getSgroup(i);
            if ( sg.getType() == 14 ) {
                MulticenterSgroup msg = (MulticenterSgroup) sg;
                MolAtom ca = msg.getCentralAtom();
                if ( fragment.indexOf(ca) != -1 ) {
                    fragment.setSgroupParent(ca, msg, true);
                    for ( int j = msg.getAtomCount()-1; j >= 0; j-- ) {
                        fragment.setSgroupParent(msg.getAtom(j), msg, true);
                    }
                }
            }
        }
        
        int innerAtomIndex = fragment.indexOf(atom);
        MolAtom[] linkAtoms = null;
        // Groups centred outside will take the link copies as members; groups centred inside get
        // the link node back as a member, so each clone carries it.
        boolean[] isOuterGroup = new boolean[sgroups.length];
        for ( int i = 0; i < sgroups.length; i++ ) {
            isOuterGroup[i] = fragment.indexOf(sgroups[i].getCentralAtom()) == -1;
            if ( isOuterGroup[i] ) {
                if ( linkAtoms == null ) {
                    // Sized for the largest count; entries 0 to rep-1 are refilled for each count.
                    linkAtoms = new MolAtom[maxrep];
                }
            } else {
                sgroups[i].add(atom);
            }
        }
        
        for ( int rep = minrep; rep <= maxrep; rep++ ) {
            Molecule part = fragment.cloneMolecule();
            MolAtom link0Atom = part.getAtom(innerAtomIndex);
            MolBond partOuter0Bond = outer0Bond != null ? 
                    outer0Bond.cloneBond(outer0Atom, link0Atom) : null;
            
            if ( linkAtoms != null ) {
                linkAtoms[0] = link0Atom;
            }
            // Each further copy is joined to the previous copy's link atom by a clone of the
            // linker bond. Example: rep 3 gives copies A-B-C, with A bonded to the first outer
            // atom and C to the second.
            for ( int i = 1; i < rep; i++ ) {
                Molecule currfrag = fragment.cloneMolecule();
                MolAtom link1Atom = currfrag.getAtom(innerAtomIndex);
                MolBond linkBond = linkerBond.cloneBond(link0Atom, link1Atom);
                linkBond.setSetSeq(0);
                part.fuse(currfrag, false);
                part.add(linkBond);
                
                if ( linkAtoms != null ) {
                    linkAtoms[i] = link1Atom;
                }

                link0Atom = link1Atom;
            }
            
            // Stored before fusing, so the part's atoms receive IDs and are queued for further
            // expansion as one block of group rep.
            store(part, pid, rep, helperAtomList);
            MolBond partOuter1Bond = outer1Bond.cloneBond(outer1Atom, link0Atom);
            fuse(part, false);
            add(partOuter0Bond);
            add(partOuter1Bond);
            
            if ( linkAtoms != null ) {
                for ( int j = 0; j < sgroups.length; j++ ) {
                    if ( isOuterGroup[j] ) {
                        for ( int k = 0; k < rep; k++ ) {
                            setSgroupParent(linkAtoms[k], sgroups[j], true);
                        }
                    }
                }
            }
            
            if ( rligand0 != null ) {
                MolAtom patom = outer0Atom;
                MolBond pbond = partOuter0Bond;
                int pindex = -1;
                MolAtom natom = null;
                MolBond nbond = null;
                int nindex = -1;
                MolAtom helper = null;
                // increasing is true when the lower-indexed ligand is the first outer atom; each
                // R-atom copy on the chain whose previous and next neighbours run against this
                // direction gets its ligand order reversed.
                boolean increasing = rligand0 == outer0Atom;
                for ( MolAtom ratom = partOuter0Bond.getOtherAtom(outer0Atom); 
                        ratom != outer1Atom; ratom = natom ) {
                    nbond = getOtherBond(ratom, patom);
                    natom = nbond.getOtherAtom(ratom);
                    if ( natom != outer1Atom ) {
                        // Each bond between consecutive R-atom copies is split by a helper atom,
                        // which is recorded for removal after all expansion.
                        helper = createHelperAtom();
                        add(helper);
                        helperAtomList.add(helper);
                        splitBond(this, nbond, helper);
                        nindex = indexOf(helper);
                    } else {
                        nindex = indexOf(outer1Atom);
                    }
                    pindex = indexOf(patom);
                    if ( increasing && pindex > nindex || 
                            !increasing && pindex < nindex ) {
                        reverseRgroupLigandOrder(ratom);
                    }
                    // The helper becomes the previous neighbour of the next copy; the last step
                    // ends at the second outer atom.
                    patom = helper;
                }
            }
        }
    }
    
    /**
     * Inserts the given number of repetitions and numbers the new atoms from nextID.
     */
    private void expandLinkNode(Molecule mol, MolAtom atom, int repetitions) 
    		throws SupergraphException {
        SelectionMolecule part = new SelectionMolecule();
        try {
        	ExpansionUtil.insertLinkPart(mol, atom, repetitions, part);
        } catch (IllegalArgumentException e) {
        	throw new SupergraphException(e);
        }
        
        store(part);
    }
    
    /**
     * 
     * @param atom
     * @param helperAtomList
     * @throws SupergraphException if the r-atom is in a multicenter group or a member cannot be inserted.
     */
    private void expandRgroup(MolAtom atom, ArrayList helperAtomList) 
    			throws SupergraphException {

        // An unbonded R-atom has no group index and is left as it is.
        int rgindex = getRgroupIndex(atom);
        if ( rgindex == -1 ) {
            return;
        }
        
        int pid = getID(atom);
        if( ExpansionUtil.getMulticenterSgroups(this, atom).length > 0 ) {
            throw new SupergraphException("R-atom in multicenter group: "+
                    (unionIDArray.get(pid)+1));
        }
        MolAtom[] outerAtoms = ExpansionUtil.getOuterAtoms(this, atom);
        MolBond[] linkBonds = new MolBond[outerAtoms.length];
        for ( int i = 0; i < outerAtoms.length; i++ ) {
            linkBonds[i] = (MolBond) atom.getEdgeTo(outerAtoms[i]);
        }
        
        // Aromatic bonds on the R-atom cause each member to be aromatized with the marked ring
        // properties before insertion.
        boolean arom = ExpansionUtil.hasAromaticBond(atom);
        
        // Outer atoms and link bonds were read before the R-atom was detached.
        isolate(atom);
        
        int memberCount = origRgMol.getRgroupMemberCount(rgindex);
        // Each member is cloned, leaving origRgMol unchanged, and is stored under the R-atom's ID
        // with the member index as group before insertion.
        for ( int i = 0; i < memberCount; ) {
            Molecule rgroup = origRgMol.getRgroupMember(rgindex, i).cloneMolecule();
            
            if ( arom ) {
                ExpansionUtil.aromatize(rgroup, BASE_RING_PROP);
            }
            
            store(rgroup, pid, i, helperAtomList);
            
            MolAtom[] innerAtoms = ExpansionUtil.convertAttachments(rgroup);
            
            try {
	            ExpansionUtil.insertRgroupMember(this, atom, rgroup, innerAtoms, 
	                    outerAtoms, linkBonds, false, BASE_RING_PROP);
            } catch (IllegalArgumentException e) {
            	throw new SupergraphException(e);
            }
            
            i++;
        }
    }
    
    /**
     * Replays one R-group choice: memberIndex is the group recorded for the chosen child.
     */
    private void expandRgroup(Molecule mol, MolAtom atom, int memberIndex) 
    		throws SupergraphException {
        int rgindex = getRgroupIndex(atom);
        if ( rgindex == -1 ) {
            return;
        }

        Molecule rgroup = origRgMol.getRgroupMember(rgindex, memberIndex).cloneMolecule();
        if ( ExpansionUtil.hasAromaticBond(atom) ) {
            ExpansionUtil.aromatize(rgroup, BASE_RING_PROP);
        }
        
        store(rgroup);
        
        try {
	        ExpansionUtil.insertRgroupMember(mol, atom, rgroup, true, BASE_RING_PROP);
        } catch (IllegalArgumentException e) {
        	throw new SupergraphException(e);
        }
    }
    
    private int getRgroupIndex(MolAtom atom) {
        if ( atom.getEdgeCount() == 0 ) {
            return -1;
        } 
        return origRgMol.findRgroupIndex(atom.getRgroup());
    }

    /**
     * Replaces an atom-list atom by one clone per listed atomic number; each clone is stored under
     * the original's ID with its atomic number as group and shares the original's union ID.
     * Multicenter memberships are transferred and all bonds are copied to the clones before the
     * original is detached.
     */
    private void expandAtomList(MolAtom atom) {
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom);
        for ( int i = 0; i < sgroups.length; i++ ) {
            sgroups[i].removeAtom(atom);
        }
        
        int pid = getID(atom);
        int uid = getUnionID(atom);
        int[] atnos = atom.getList();
        MolAtom[] a = new MolAtom[atnos.length];
        for ( int i = 0; i < atnos.length; i++ ) {
            a[i] = (MolAtom) atom.clone();
            a[i].setAtno(atnos[i]);
            setUnionID(a[i], uid);
            store(a[i], pid, atnos[i]);
            add(a[i]);
            
            for ( int j = 0; j < sgroups.length; j++ ) {
                setSgroupParent(a[i], sgroups[j], true);
            }
        }
        
        copyBonds(atom, a);
        isolate(atom);
    }
    
    /**
     * Expands query bonds until none are left; copyBonds pushes the query bonds it clones onto
     * bondStack, so those are expanded too.
     */
    private void expandBonds() {
        initBonds();
        
        while ( !bondStack.empty() ) {
            MolBond bond = (MolBond) bondStack.pop();
            // A popped bond may already have been removed together with an isolated atom.
            if ( indexOf(bond) != -1 ) {
                expandQueryBond(bond);
            }
        }
        bondStack = null;
    }
    
    private void initBonds() {
        bondStack = new Stack();
        for ( int i = getBondCount()-1; i >= 0; i-- ) {
            MolBond bond = getBond(i);
            if ( bond != null && isExpandable(bond) ) {
                bondStack.push(bond);
            }
        }
    }

    /**
     * Replaces a query bond by one clone of an endpoint per concrete type in BOND_TYPES. Each
     * clone is bonded to the other endpoint with that type and stored with a bond code of the
     * other endpoint's ID and the type. Example: a row listing types 1 and 2, with the other end
     * at ID 4, gives clones with groups 65 and 66.
     */
    private void expandQueryBond(MolBond bond) {
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        int[] types = BOND_TYPES[bond.getType()];
        MolAtom[] a = new MolAtom[types.length];
        
        isolate(bond);
        
        // atom1 is the end to clone; the ends swap when atom2 has no query bonds and atom1 either
        // has some or has more bonds.
        if ( !atom2.hasQueryBonds() && (atom1.hasQueryBonds() ||
                atom1.getEdgeCount() > atom2.getEdgeCount()) ) {
            MolAtom atom = atom1;
            atom1 = atom2;
            atom2 = atom;
        }
        
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom1);
        for ( int i = 0; i < sgroups.length; i++ ) {
            sgroups[i].removeAtom(atom1);
        }
        
        int pid = getID(atom1);
        int bid = getID(atom2);
        for ( int i = 0; i < a.length; i++ ) {
            a[i] = (MolAtom) atom1.clone();
            store(a[i], pid, getBondCode(bid, types[i]));
            add(a[i]);
            for ( int j = 0; j < sgroups.length; j++ ) {
                setSgroupParent(a[i], sgroups[j], true);
            }
        }
        
        // The clones inherit atom1's other bonds, and copyBonds queues any remaining query bonds
        // among them.
        copyBonds(atom1, a);
        isolate(atom1);
        
        for ( int i = 0; i < a.length; i++ ) {
            MolBond bondi = new MolBond(a[i], atom2);
            bondi.setFlags(types[i], 15);
            add(bondi);
        }
    }
    
    /**
     * Repeatedly takes a multicenter group (Sgroup type 14) that has a non-coordinate bond and,
     * for each bond of its central atom that is not type 9, clones the neighbour once per group
     * member. A group without type-9 bonds is ungrouped afterwards; one with them stays.
     */
    private void expandMultiBonds() {
        MulticenterSgroup msg = null;
        while ( (msg = findMulticenterSgroup()) != null ) {
            boolean hasCoordinateBond = false;
            MolAtom ca = msg.getCentralAtom();
            for ( int j = ca.getEdgeCount()-1; j >= 0; j-- ) {
                MolBond mb = ca.getBond(j);
                if ( mb.getType() != 9 ) {
                    MolAtom oa = mb.getOtherAtom(ca);
                    if ( oa.getAtno() != 118 ) {
                        expandMultiBond(msg, oa, mb);
                    } else {
                        MulticenterSgroup m = findContainingMulticenterSgroup(oa);
                        expandMultiBond(msg, m, mb);
                    }
                } else {
                    hasCoordinateBond = true;
                }
            }
            
            if ( !hasCoordinateBond ) {
                ungroupSgroup(msg);
            }
        }
    }
    
    private void expandMultiBond(MulticenterSgroup msg, MolAtom oa, MolBond mb) {
        expandMultiBond(msg, oa, mb, null);
    }
    
    /**
     * @param msg Multicenter Sgroup which atoms to be inserted beween atom and its ligand.
     * @param oa the focused atom.
     * @param mb the multibond to be isolated.
     * @param excl Multicenter sgroup excluded from propagating its parent.
     * @return the atoms cloned from oa.
     */
    private MolAtom[] expandMultiBond(MulticenterSgroup msg, MolAtom oa, MolBond mb, 
            MulticenterSgroup excl) {
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, oa);
        
        int pid = getID(oa);
        
        // Each clone is bonded to one group member with a copy of the multibond and stored with
        // the multibond code of that member's ID and the bond type. Example: member ID 5 and type
        // 2 give group -(5*16+2+16) = -98.
        int type = mb.getType();
        MolAtom[] a = new MolAtom[msg.getAtomCount()];
        for ( int i = 0; i < a.length; i++ ) {
            a[i] = (MolAtom) oa.clone();
            MolAtom ma = msg.getAtom(i);
            int mid = getID(ma);
            store(a[i], pid, getMultiBondCode(mid, type));
            add(a[i]);
            add(mb.cloneBond(ma, a[i]));
            for ( int j = 0; j < sgroups.length; j++ ) {
                // excl is skipped because each clone gets its own copy of that group instead.
                if ( sgroups[j] != excl ) {
                    setSgroupParent(a[i], sgroups[j], true);
                }
            }
        }
        
        // The original neighbour's remaining bonds are copied to every clone, and then the
        // original is detached.
        isolate(mb);
        copyBonds(oa, a);
        isolate(oa);
        
        return a;
    }
    
    /**
     * Handles a multibond to the central atom of another multicenter group m. The centre is cloned
     * once per member of msg, each clone gets its own copy of m whose member atoms are stored
     * under the clone's parent and group, and then m is dissolved.
     */
    private void expandMultiBond(MulticenterSgroup msg, MulticenterSgroup m, MolBond mb) {
        MolAtom ca = m.getCentralAtom();
        MolAtom[] a = expandMultiBond(msg, ca, mb, m);
        
        int mcount = m.getAtomCount();
        for ( int i = 0; i < a.length; i++ ) {
            MulticenterSgroup mclone = (MulticenterSgroup) m.cloneSgroup(this, null);
            SelectionMolecule mgraph = m.cloneStructure();
            mclone.setSgroupGraph(mgraph);
            mclone.setCentralAtom(a[i]);
            fuse(mgraph, false);
            
            int id = getID(a[i]);
            // The copied members share the centre clone's parent and group, so they belong to the
            // same alternative.
            int pid = parentIDArray.get(id);
            int group = groupArray.get(id);
            
            for ( int j = 0; j < mcount; j++ ) {
                MolAtom ma = mclone.getAtom(j);
                store(ma, pid, group);
                setSgroupParent(ma, mclone, true);
                copyBonds(m.getAtom(j), ma);
            }
        }
        
        isolate(m);
    }
    
    /**
     * Scans from the last Sgroup, so later groups are processed first.
     */
    private MulticenterSgroup findMulticenterSgroup() {
        for ( int i = getSgroupCount()-1; i >=0; i-- ) {
            Sgroup sg = getSgroup(i);
            if ( sg.getType() == 14 ) {
                MulticenterSgroup msg = (MulticenterSgroup) sg;
                if ( msg.hasNonCoordinateBond() ) {
                    return msg;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Packs an atom ID and a bond type: 5 and 2 give 82.
     */
    private static int getBondCode(int id, int type) {
        return id * BONDCODE_BASE + type;
    }
    
    /**
     * Negative form for multibond clones, shifted by 16 so it never reaches -1: 5 and 2 give -98.
     */
    private static int getMultiBondCode(int id, int type) {
        return -(getBondCode(id, type) + BONDCODE_BASE);
    }
    
    /**
     * Decodes both forms: -98 becomes 82 and then ID 5, and 82 gives 5 directly.
     */
    private static int getBondAtomID(int code) {
        if( code<0 ) {
            code = -code - BONDCODE_BASE;

        }

        return code / BONDCODE_BASE;
    }
    
    /**
     * Type part of either form: 82 and -98 both give 2.
     */
    private static int getBondType(int code) {
        if( code<0 ) {
            code = -code - BONDCODE_BASE;
            
        }
        return code % BONDCODE_BASE;
    }
    
    /**
     * Inserts helper atoms into this graph and into every R-group member of origRgMol; only the
     * ones in this graph are collected for removal.
     */
    private void addHelperAtoms(ArrayList helperAtomList) throws SupergraphException {
        addHelperAtoms(this, helperAtomList);
        
        if ( origRgMol != null ) {
            for ( int i = origRgMol.getRgroupCount()-1; i >= 0; i-- ) {
                for ( int j = origRgMol.getRgroupMemberCount(i)-1; j >= 0; j-- ) {
                    addHelperAtoms(origRgMol.getRgroupMember(i, j), null);
                }
            }
        }
    }

    /**
     * @param mol
     * @param helperAtomList collects the created helper atoms, or 
     * <code>null</code> if they need not be collected.
     * @throws SupergraphException 
     */
    private void addHelperAtoms(Molecule mol, ArrayList helperAtomList) 
    		throws SupergraphException {
        // Splits every bond between two expandable atoms when both ends qualify: an R-atom counts,
        // a link node counts when the other end is one of its outer atoms, and an atom-list atom
        // (110) counts when the other end does. The split keeps the R-group ligand order and the
        // link node's outer atom positions valid. R-atoms with more than two bonds are rejected.
        for ( int i = mol.getBondCount()-1; i >= 0; i-- ) {
            MolBond bond = mol.getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if ( !isExpandable(atom1) ) {
                continue;
            }
            int atno1 = atom1.getAtno();
            int count1 = atom1.getBondCount();
            if ( atno1 == 115 && count1 > 2 ) {
                throw new SupergraphException("Too many R-group ligands.");
            }
            
            if ( !isExpandable(atom2) ) {
                continue;
            }
            
            int atno2 = atom2.getAtno();
            int count2 = atom2.getBondCount();
            if ( atno2 == 115 && count2 > 2 ) {
            	throw new SupergraphException("Too many R-group ligands.");
            }
            
            MolAtom[] link1Atoms = getLinksIncludingLigand(atom1, atom2);
            int minrep1 = atom1.getMinRepetitions();
            int maxrep1 = atom1.getMaxRepetitions();
            
            MolAtom[] link2Atoms = getLinksIncludingLigand(atom2, atom1);
            int minrep2 = atom2.getMinRepetitions();
            int maxrep2 = atom2.getMaxRepetitions();
            
            boolean attach1 = atno1 == 115 || link1Atoms != null;
            boolean attach2 = atno2 == 115 || link2Atoms != null;
            
            // An atom list next to a qualifying end qualifies as well.
            if ( attach1 && atno2 == 110 ) {
                attach2 = true;
            } else if ( attach2 && atno1 == 110 ) {
                attach1 = true;
            }
            if ( attach1 && attach2 ) {
                MolAtom helper = createHelperAtom();
                mol.add(helper);
                // The ligand order is stored before the split, while the R-atom is still bonded to
                // the other end.
                if ( atno1 == 115 && count1 > 1 ) {
                    ExpansionUtil.storeRgroupLigandOrder(mol, atom1, atom2, helper);
                }
                if ( atno2 == 115 && count2 > 1 ) {
                    ExpansionUtil.storeRgroupLigandOrder(mol, atom2, atom1, helper);
                }
                splitBond(mol, bond, helper);
                // Link node outer atoms are stored as ligand positions, which change when the bond
                // is split.
                if ( link1Atoms != null ) {
                    updateLinkNode(atom1, helper, link1Atoms, minrep1, maxrep1);
                }
                if ( link2Atoms != null ) {
                    updateLinkNode(atom2, helper, link2Atoms, minrep2, maxrep2);
                }
                if ( helperAtomList != null ) {
                    helperAtomList.add(helper);
                }
            }
        }
    }
    
    /**
     * Removes this graph's helpers in reverse collection order; list1 and list2 are scratch lists
     * reused for each helper.
     */
    private void removeHelperAtoms(ArrayList helperAtomList) {
        ArrayList list1 = new ArrayList();
        ArrayList list2 = new ArrayList();
        
        for ( int i = helperAtomList.size()-1; i >= 0; i-- ) {
            MolAtom atom = (MolAtom) helperAtomList.get(i);
            removeHelperAtom(this, atom, list1, list2);
        }
    }
    
    /**
     * Only an RgMolecule result is handled: helpers are removed from its root and from every
     * R-group member.
     */
    private void removeHelperAtoms(Molecule mol) {
        ArrayList list1 = new ArrayList();
        ArrayList list2 = new ArrayList();
        
        if( mol instanceof RgMolecule ) {
        	//removes helper atoms from the root and the rgroup definitions if molecule is an RgMolecule
        	RgMolecule rgm = ((RgMolecule)mol);
        	removeHelperAtomsFromMolecule(rgm.getRoot(), list1, list2);
        	for (int i = 0; i < rgm.getRgroupCount(); i++) {
        		for (int j = 0; j < rgm.getRgroupMemberCount(i); j++) {
        			Molecule curRgMol = rgm.getRgroupMember(i,j);
        			removeHelperAtomsFromMolecule(curRgMol, list1, list2);
        		}
        	}
        } 
    }
    
    /**
     * Iterates by node count and skips null slots and atoms that are not helpers.
     */
    private void removeHelperAtomsFromMolecule(Molecule mol, ArrayList list1, ArrayList list2) {
    	int ac = mol.getNodeCount();
    	for (int i = 0; i < ac ; i++) {
    		MolAtom atom = mol.getAtom(i);
    		if ((atom != null) && isHelperAtom(atom)) {
    			removeHelperAtom(mol, atom, list1, list2);
    		}
    	}
    }
    
    /**
     * Bypasses a helper: every neighbour reached through a set-1 bond is bonded to every neighbour
     * reached through a set-2 bond, using a clone of the helper's first bond with set sequence
     * reset to 0. Example: if expansion left two atoms on one side and three on the other, six
     * bonds replace the helper. A helper that is already gone is skipped.
     */
    private void removeHelperAtom(Molecule mol, MolAtom atom,
            ArrayList list1, ArrayList list2) {
        if(mol.indexOf(atom)==-1) {
            // already removed
            return;
        }

        // Taken before isolation as the template for the new bonds.
        MolBond bond = atom.getBond(0);
        for ( int j = atom.getEdgeCount()-1; j >= 0; j-- ) {
            MolBond bondj = atom.getBond(j);
            MolAtom ligandj = (MolAtom) atom.getLigand(j);
            int set = bondj.getSetSeq();
            if ( set == 1 ) {
                list1.add(ligandj);
            } else if ( set == 2 ) {
                list2.add(ligandj);
            } else {
                System.err.println("removeHelperAtoms() - panic: illegal bond set: "+set);
            }
        }
        // This graph uses its own isolate, which also drops the helper from multicenter groups;
        // other molecules remove the node.
        if ( mol == this ) {
            isolate(atom);
        } else {
        	mol.removeNode(atom);
        }
        bond.setSetSeq(0);
        int size1 = list1.size();
        int size2 = list2.size();
        
        MolAtom atom1 = null;
        MolAtom atom2 = null;
        for ( int j1 = 0; j1 < size1; j1++ ) {
            atom1 = (MolAtom) list1.get(j1);
            for ( int j2 = 0; j2 < size2; j2++ ) {
                atom2 = (MolAtom) list2.get(j2);
                mol.add(bond.cloneBond(atom1, atom2));
            }
        }
        list1.clear();
        list2.clear();
    }

    
    /**
     * Returns the link node's two outer atoms when ligand is one of them, otherwise null.
     */
    private static MolAtom[] getLinksIncludingLigand(MolAtom atom, 
            MolAtom ligand) {
        if ( atom.isLinkNode() ) {
            MolAtom link1 = (MolAtom) atom.getLigand(atom.getLinkNodeOuterAtom(0));
            MolAtom link2 = (MolAtom) atom.getLigand(atom.getLinkNodeOuterAtom(1));
            if ( link1 == ligand || link2 == ligand ) {
                return new MolAtom[] { link1, link2 };
            }
        }
        return null;
    }
    
    /**
     * Updates the link node outer atoms after inserting a helper atom
     * and restores the repetition range.
     */
    private static void updateLinkNode(MolAtom atom, MolAtom link, 
            MolAtom[] oldLinks, int minrep, int maxrep) {
        // Outer atom positions are recomputed by identity; the old outer atom that is no longer a
        // ligand is replaced by the helper's position.
        atom.setLinkNodeOuterAtom(0, -1);
        atom.setLinkNodeOuterAtom(1, -1);
        int linkIndex = -1;
        for ( int i = atom.getBondCount()-1; i >= 0; i-- ) {
            CNode ligand = atom.getLigand(i);
            if ( ligand == oldLinks[0] ) {
                atom.setLinkNodeOuterAtom(0, i);
            } else if ( ligand == oldLinks[1] ) {
                atom.setLinkNodeOuterAtom(1, i);
            } else if ( ligand == link ) {
                linkIndex = i;
            }
        }
        if ( atom.getLinkNodeOuterAtom(0) == -1 ) {
            atom.setLinkNodeOuterAtom(0, linkIndex);
        } else if ( atom.getLinkNodeOuterAtom(1) == -1 ) {
            atom.setLinkNodeOuterAtom(1, linkIndex);
        }
        // Repetitions are restored to the values read before the split.
        atom.setMinRepetitions(minrep);
        atom.setMaxRepetitions(maxrep);
    }
    
    /**
     * Meant for a two-bond atom: returns the bond that does not lead to ligand.
     */
    private static MolBond getOtherBond(MolAtom atom, MolAtom ligand) {
        return atom.getLigand(0) != ligand ? atom.getBond(0) : atom.getBond(1);
    }
    
    /**
     * Uses the cache from setAdditionalData when present; before that, reads the atom's ID tag.
     */
    public final int getID(int index) {
        if ( atomIds == null ) {
            return getID(getAtom(index));
        }
        return atomIds[index];    
    }
    
    public boolean isCompatible(int index1, int index2) {
        return isCompatibleByID(getID(index1), getID(index2));
    }
    
    /**
     * Two IDs are compatible when they can occur in the same expansion. Both chains are climbed,
     * always moving the larger ID up since parents have smaller IDs, until they meet; c1 and c2
     * are then the path children under the common ancestor and must share a group. The first
     * multibond code on each side names the member atom its clone depends on, and those must be
     * compatible too. Example: 7 and 9 with parent 3 and groups 0 and 1 meet at 3 and are
     * incompatible.
     */
    public boolean isCompatibleByID(int id1, int id2) {
        int r1, r2, c1, c2, bid1, bid2;
        r1 = id1; r2 = id2; c1 = r1; c2 = r2;
        bid1 = groups[c1]<-1 ? getBondAtomID(groups[c1]) : -1;
        bid2 = groups[c2]<-1 ? getBondAtomID(groups[c2]) : -1;

        while ( r1 != r2 ) {
            if ( r1 < r2 ) {
                c2 = r2;
                r2 = parentIDs[r2];
                if ( bid2 == -1 && groups[c2] < -1 ) {
                    bid2 = getBondAtomID(groups[c2]);
                }
            } else {
                c1 = r1;
                r1 = parentIDs[r1];
                if ( bid1 == -1 && groups[c1] < -1 ) {
                    bid1 = getBondAtomID(groups[c1]);
                }
            }
        }
        
        // With the same group, the multibond partners are checked in place of the IDs themselves,
        // recursing only if at least one side has a partner.
        if ( groups[c1] == groups[c2] ) {
            r1 = bid1 == -1 ? id1 : bid1;
            r2 = bid2 == -1 ? id2 : bid2;
            if ( r1 != id1 || r2 != id2 ) {
                return isCompatibleByID(r1, r2);
            }
        }
        
        return groups[c1] == groups[c2];
    }
    
    public int getParentID(int index) {
        return getParentIDByID(getID(index));
    }
    
    public int getParentIDByID(int id) {
        return parentIDs[id];
    }
    
    public int getGroup(int index) {
        return getGroupByID(getID(index));
    }
    
    public int getGroupByID(int id) {
        return groups[id];
    }
    
    /**
     * Maps through the homology converter's index map to the input molecule's atom index.
     */
    public int getOrigAtomIndex(int index) {
        return homologyConverter.getMap()[getOrigAtomIndex0(index)];
    }
    
    public int getOrigAtomIndexByID(int id) {
        return homologyConverter.getMap()[getOrigAtomIndexByID0(id)];
    }
    
    public int getOrigAtomIndex0(int index) {
        return getOrigAtomIndexByID0(getID(index));
    }
    
    /**
     * A marker's union ID lies past the union atoms; it resolves to the union index of its
     * Sgroup's first atom. Example: with 10 union atoms, union ID 12 gives Sgroup 2's first atom.
     */
    private int getOrigAtomIndexByID0(int id) {
        int uid = unionIDs[id];
        if ( uid >= origUnion.getAtomCount() ) {
            int sgindex = uid - origUnion.getAtomCount();
            MolAtom sgatom = origMol.getSgroup(sgindex).getAtom(0);
            return origUnion.indexOf(sgatom);
        }
        return unionIDs[id];
    }
    
    public int getRootAtomIndex(int index) {
        return getRootAtomIndexByID(getID(index));
    }
    
    /**
     * Returns the ID of the topmost ancestor, not an atom index.
     */
    public int getRootAtomIndexByID(int id) {
        int r = id;
        int c = r;
        while ( (r = parentIDs[r]) != -1 ) {
            c = r;
        }
        return c;
    }
    
    private CNode getOrigNode(CNode node) {
        return origUnion.getAtom(unionIDs[getID((MolAtom) node)]);
    }
    
    private MolAtom getOrigAtom(MolAtom atom) {
        return origUnion.getAtom(unionIDs[getID(atom)]);
    }
    
    /**
     * Looks up the union bond between the union atoms of both ends; null when they are not bonded
     * in the union.
     */
    private MolBond getOrigBond(MolBond bond) {
        return (MolBond) getOrigAtom(bond.getAtom1()).getEdgeTo(getOrigAtom(bond.getAtom2()));
    }
    public MoleculeGraph getOrigUnion() {
    	return origUnion;
    }
    
    public int[] getGraphUnionWalk(int index) {
        return getGraphUnionWalkByID(getID(index));
    }
    
    /**
     * Union indexes from the root down to the given ID. Example: ID 9 whose parent 3 is a root,
     * with union IDs 4 for ID 3 and 6 for ID 9, gives {4, 6}.
     */
    public int[] getGraphUnionWalkByID(int id) {
        int r = id;
        int count = 1;
        while ( (r = parentIDs[r]) != -1 ) {
            count++;
        }
        int[] walk = new int[count];

        r = id;
        do {
            count--;
            walk[count] = unionIDs[r];
        } while ( (r = parentIDs[r]) != -1 );

        return walk;
    }
    
    private boolean isExpandable(MolAtom atom) {
    	// repeating unit sgroups are represented by marker atoms
        return expansionHelper.isExpandable(atom) || isRepeatingUnitMarker(atom);
    }
    
    private boolean isExpandable(MolBond bond) {
        return expansionHelper.isExpandable(bond);
    }
    
    private static void setBondID(MolAtom atom, int id) {
        atom.setQProp(SG_BOND_ATOMID, id);
    }
    
    private static int getBondID(MolAtom atom) {
        return atom.getQPropAsInt(SG_BOND_ATOMID);
    }
    
    private static void setUnionID(MolAtom atom, int id) {
        atom.setQProp(SG_UNION_ATOMID, id);
    }
    
    private static int getUnionID(MolAtom atom) {
        return atom.getQPropAsInt(SG_UNION_ATOMID);
    }
    
    /**
     * Hands out nextID and advances it; all IDs of an expansion come from here in creation order.
     */
    private int setID(MolAtom atom) {
        atom.setQProp(SG_ATOMID, nextID);
        return nextID++;
    }
    
    private static void setID(MolAtom atom, int id) {
        atom.setQProp(SG_ATOMID, id);
    }
    
    protected static int getID(MolAtom atom) {
        return atom.getQPropAsInt(SG_ATOMID);
    }
    
    private static int getRgroupLigandOrder(MolAtom atom) {
        return ExpansionUtil.getRgroupLigandOrder(atom);
    }
    
    private static void reverseRgroupLigandOrder(MolAtom atom) {
        ExpansionUtil.reverseRgroupLigandOrder(atom);
    }
    
    private static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }
    
    private static boolean isHelperAtom(MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }
    
    private static void splitBond(Molecule mol, MolBond bond, MolAtom middle) {
        ExpansionUtil.splitBond(mol, bond, middle);
    }
    
    private void copyBonds(MolAtom atom, MolAtom a) {
        copyBonds(atom, new MolAtom[] { a });
    }
    
    /**
     * Copies every bond of atom onto each new atom unless that atom is already bonded to the
     * ligand; during bond expansion, copies of expandable bonds are queued so they are expanded as
     * well.
     */
    private void copyBonds(MolAtom atom, MolAtom[] a) {
        for ( int j = atom.getEdgeCount()-1; j >= 0; j-- ) {
            MolBond bond = (MolBond) atom.getEdge(j);
            MolAtom ligand = (MolAtom) atom.getLigand(j);
            boolean expandable = isExpandable(bond);
            for ( int i = 0; i < a.length; i++ ) {
                if ( !a[i].isBoundTo(ligand) ) {
                    MolBond bondi = bond.cloneBond(a[i], ligand);
                    add(bondi);
                    if ( expandable && bondStack != null ) {
                        bondStack.push(bondi);
                    }
                }
            }
        }
    }
    
    @Override
    public int getParity(int index) {
        // Stereo queries are answered for the original union atom behind the expanded atom.
        return origUnion.getParity(getOrigAtomIndex0(index));
    }
    
    @Override
    public int getLocalParity(int index) {
        return origUnion.getLocalParity(getOrigAtomIndex0(index));
    }
    
    @Override
    public int getChirality(int index) {
    	return origUnion.getChirality(getOrigAtomIndex0(index));
    }
    
    @Override
    public boolean isAbsStereo() {
        return origMol.isAbsStereo();
    }
    
    @Override
    public void setAbsStereo(boolean abs) {
        origMol.setAbsStereo(abs);
    }
    
    @Override
    public void valenceCheck() {
        origMol.valenceCheck();
    }
    
    @Override
    public void valenceCheck(Vector v) {
        // Atoms are translated to their union counterparts before delegating.
        origMol.valenceCheck(getOrigAtoms(v));
    }
    
    @Override
    public void qpropCheck(Vector v) {
        origMol.qpropCheck(getOrigAtoms(v));
    }
    
    /**
     * Returns null for null, so the delegate receives null as well.
     */
    private Vector getOrigAtoms(Vector v) {
        if ( v == null ) {
            return null;
        }
        
        int size = v.size();
        Vector w = new Vector(size);
        for ( int i = 0; i < size; i++ ) {
            MolAtom atom = (MolAtom) v.get(i);
            w.add(getOrigAtom(atom));
        }
        
        return w;
    }
    
    @Override
    public int getStereo2(int index1, int index2, int index3, int index4) {
        return getStereo2ByID(getID(index1), getID(index2), getID(index3), getID(index4));
    }
    
    /**
     * Tries each combination of one union atom from each of the four walks until one forms a
     * bonded chain in the union, and answers for that chain; otherwise falls back to the four IDs'
     * own union indexes.
     */
    public int getStereo2ByID(int id1, int id2, int id3, int id4) {
        int[][] origatoms = new int[4][];
        origatoms[0] = getGraphUnionWalkByID(id1);
        origatoms[1] = getGraphUnionWalkByID(id2);
        origatoms[2] = getGraphUnionWalkByID(id3);
        origatoms[3] = getGraphUnionWalkByID(id4);
        BackTrack bt = new BackTrack(origatoms);
        while ( bt.hasMoreElements() ) {
            int[] oi = (int[]) bt.nextElement();
            if ( inDihedral(oi, origatoms) ) {
                return origUnion.getStereo2(origatoms[0][oi[0]], origatoms[1][oi[1]], 
                        origatoms[2][oi[2]], origatoms[3][oi[3]]);
            }
        }
        return origUnion.getStereo2(unionIDs[id1], unionIDs[id2], unionIDs[id3], unionIDs[id4]);
    }
    
    /**
     * A chain needs a1-a2, a2-a3 and a3-a4 to be bonded in the union's bond table.
     */
    private boolean inDihedral(int[] oi, int[][] origatoms) {
        int[][] btab = origUnion.getBtab();
        int a1 = origatoms[0][oi[0]];
        int a2 = origatoms[1][oi[1]];
        int a3 = origatoms[2][oi[2]];
        int a4 = origatoms[3][oi[3]];
        return btab[a1][a2] != -1 && btab[a2][a3] != -1 && 
                btab[a3][a4] != -1;
    }
    
    @Override
    public int getStereo2(CNode node1, int index2, int index3, CNode node4) {
        return origUnion.getStereo2(getOrigNode(node1), getOrigAtomIndex0(index2), 
                getOrigAtomIndex0(index3), getOrigNode(node4));
    }
    
    @Override
    public int getStereo2(MolBond b, CNode node1, CNode node4) {
        return origUnion.getStereo2(getOrigBond(b), getOrigNode(node1), 
                getOrigNode(node4));
    }
    
    @Override
    public int getStereo2(MolBond b, CNode node1, 
            CNode node4, boolean grcheck) {
        return origUnion.getStereo2(getOrigBond(b), getOrigNode(node1), 
                getOrigNode(node4), grcheck);
    }
    
    @Override
    public int getStereo2(MolBond b) {
        return origUnion.getStereo2(getOrigBond(b));
    }
    
    @Override
    public boolean canBeCT(int index2, int index3) {
        return origUnion.canBeCT(getOrigAtomIndex0(index2), 
                getOrigAtomIndex0(index3));
    }
    
    @Override
    public boolean canBeCT(int index2, int index3, boolean grcheck) {
        return origUnion.canBeCT(getOrigAtomIndex0(index2), 
                getOrigAtomIndex0(index3), grcheck);
    }
    
    @Override
    public boolean isRingBond(int idx) {
        // Ring membership comes from the corresponding union bond.
        return origUnion.isRingBond(origUnion.indexOf(getOrigBond(getBond(idx))));
    }
    
    // additional cloning methods
    
    @Override
    public void clonecopy(CGraph g) {
        // Copies the ID tables into another Supergraph; origMol and origUnion are shared rather
        // than copied.
        super.clonecopy(g);
        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph)g;
            s.origMol = origMol;
            s.origUnion = origUnion;
            if (parentIDs != null) {
                s.parentIDs = new int[parentIDs.length];
                s.groups = new int[groups.length];
                s.unionIDs = new int[unionIDs.length];
                System.arraycopy(parentIDs, 0, s.parentIDs, 0, parentIDs.length);
                System.arraycopy(groups, 0, s.groups, 0, groups.length);
                System.arraycopy(unionIDs, 0, s.unionIDs, 0, unionIDs.length);
            }
            else {
                s.parentIDs = null;
                s.groups = null;
                s.unionIDs = null;
            }
        }
    }
    
    @Override
    public void clonelesscopy(CGraph g){
        // Shares the ID tables with the target instead of copying them.
        super.clonelesscopy(g);
        if (g instanceof Supergraph) {
            Supergraph s = (Supergraph)g;
            s.parentIDs = parentIDs;
            s.groups = groups;
            s.unionIDs = unionIDs;
        }
    }
    
    @Override
    public Molecule cloneMolecule() {
        Supergraph m = new Supergraph();
        clonecopy(m);
        return m;
    }
    
    @Override
    public CGraph newInstance() {
        Supergraph m = new Supergraph();
        makeItSimilar(m);
        return m;
    }

    
    /* ************************************************************************
     * ************************ Ambiguous Aromaticity ***********************
     * ***********************************************************************/
    
    public final boolean isAmbiguousAromaticAtom(int atomIndex) {
    	// With cached arrays the answer is looked up. While unknown, an atom is ambiguous when any
    	// union atom on its walk carries a property named with the ring prefix. Once known to be
    	// false, every atom is non-ambiguous.
    	if(hasAAInfo ==  HAS_AA_TRUE) {
    		// if atom has been marked as aromatic earlier 
        	return isAAAtom[atomIndex];
    	}
        
    	if(hasAAInfo == HAS_AA_UNKNOWN) {
	        int[] graphUnionWalk = getGraphUnionWalk(atomIndex);
	        
	        for(int i=0; i<graphUnionWalk.length; i++) {
	        	// Walk entries for Sgroup markers lie past the union atoms and are skipped.
	        	if(graphUnionWalk[i] < getOrigUnion().getAtomCount()) {
	                MolAtom ma = getOrigUnion().getAtom(graphUnionWalk[i]);
	                Set s = ma.getQPropNameSet();
	                    
	                if(s != null) {
	                	for(Iterator iterator=s.iterator(); iterator.hasNext(); ) {
	                		String name = (String)iterator.next();
	                		
		                	if(name.startsWith(BASE_RING_PROP)) {
		                		return true;
		                	}
	                	}
	                }
	            }
	        }
    	}
        
        return false;
    }
    
    /**
     * While unknown, both atoms must be ambiguous and share a ring property on their connected
     * union atoms. With cached arrays the bond between the two atoms is looked up, so they must be
     * bonded. Once known to be false, the answer is false.
     */
    public final boolean isAmbiguousAromaticBond(int a1, int a2) {
    	boolean r = false;
    	
    	switch(hasAAInfo) {
    	case HAS_AA_UNKNOWN: {
	    	if(isAmbiguousAromaticAtom(a1) && isAmbiguousAromaticAtom(a2)) {
	    		r = isAmbiguousAromaticBond0(a1, a2);
	    	} else {
	    		r = false;
	        }
	    	break;
    	}
    	case HAS_AA_TRUE: {
	    	MolAtom ma1 = getAtom(a1);
	    	MolAtom ma2 = getAtom(a2);
	    	MolBond b = (MolBond)ma1.getEdgeTo(ma2);
	    	int bIndex = indexOf(b);
	    	r = isAABond[bIndex];
	    	break;
    	}
    	default:
    		break;
    	}
    	
        return r;
    }  
    
    /**
     * computes aromaticity info that should go into {@link #isAABond}
     */
    private final boolean isAmbiguousAromaticBond0(int a1, int a2) {
    	// Uses the first pair of walk members bonded in the union; the bond is ambiguous when both
    	// ends share a property name with the ring prefix, and false when no pair is bonded or
    	// either atom has no properties.
    	int[] origConnAtoms = getOrigConnectedAtoms(a1, a2);
    	
		if(origConnAtoms == null) {
			return false;
		}
		
		MolAtom ma1 = origUnion.getAtom(origConnAtoms[0]);
		MolAtom ma2 = origUnion.getAtom(origConnAtoms[1]);
		
    	Set s1 = ma1.getQPropNameSet();
    	Set s2 = ma2.getQPropNameSet();
        
        if(s1 != null && s2 != null) {
        	for(Iterator iterator=s1.iterator(); iterator.hasNext(); ) {
        		String n1 = (String)iterator.next();
        		
	        	if(n1.startsWith(BASE_RING_PROP)) {
	        		if(s2.contains(n1)) {
	        			return true;
	        		}
	        	} 
        	}
        }
        
    	return false;
    }
        
    /**
     * Same three-way decision as the index form; with cached arrays it reads by bond index.
     */
    public final boolean isAmbiguousAromaticBond(MolBond b) {
    	boolean r = false;
    	
    	switch(hasAAInfo) {
    	case HAS_AA_UNKNOWN: {
	    	int a1 = indexOf(b.getAtom1());
	    	int a2 = indexOf(b.getAtom2());
	    	
			r = isAmbiguousAromaticBond(a1, a2);
	    	break;
    	}
    	case HAS_AA_TRUE: {
	    	int bIndex = indexOf(b);
	    	r = isAABond[bIndex];
	    	break;
    	}
    	default:
    		break;
    	}
    	
    	return r;
    }
    
    public final boolean isAmbiguousAromaticBond(int bIndex) {
        boolean r = false;
        
    	switch(hasAAInfo) {
    	case HAS_AA_UNKNOWN: {
	    	MolBond b = getBond(bIndex);
	    	int a1 = indexOf(b.getAtom1());
	    	int a2 = indexOf(b.getAtom2());
	    	
			r = isAmbiguousAromaticBond(a1, a2);
	    	break;
    	}
    	case HAS_AA_TRUE: {
    		r = isAABond[bIndex];
	    	break;
    	}	
    	default:
    		break;
    	}
    	
    	return r;
    }
    
    /**
     * Returns:
     * {@link #NONAROM_IMPLIES_NONAROM},
     * {@link #AROM_IMPLIES_AROM}, 
     * {@link #AROM_SAME}, 
     * {@link #AROM_ANY} or
     * {@link #AROM_ORIG}
     */
    public int getLogicalAromaticity(CNode ma_a1, CNode ma_a2, CNode ma_a3, MolBond b12, 
            MolBond b23) {
        // Classifies how the aromaticity of b12 constrains b23 on a path a1-a2-a3. A non-ambiguous
        // or type-4 b23 gives AROM_ORIG. Then a non-ambiguous b12, or a type-4 b12 whose set
        // sequence is not 63, gives AROM_ANY. Otherwise the ring properties shared by union atoms
        // 1-2 (s1) and 2-3 (s2) are compared: equal gives AROM_SAME, s1 within s2 gives
        // AROM_IMPLIES_AROM, s2 within s1 gives NONAROM_IMPLIES_NONAROM, and neither gives
        // AROM_ANY.
        if( !isAmbiguousAromaticBond(b23) ) {
            return AROM_ORIG;
        }

        if(b23.getType() == 4) {
            return AROM_ORIG;
        }
        
        if(!isAmbiguousAromaticBond(b12)) {
            return AROM_ANY;
        }
        
        if(b12.getType() == 4 && b12.getSetSeq() != 63) {
            return AROM_ANY;
        }
        
        int a1 = indexOf(ma_a1);
        int a2 = indexOf(ma_a2);
        int a3 = indexOf(ma_a3);
        
        int[] origConnAtoms12 = getOrigConnectedAtoms(a1, a2);
        int[] origConnAtoms23 = getOrigConnectedAtoms(a2, a3);
        
        if(origConnAtoms12 != null && origConnAtoms23 != null) {
        	MolAtom ma1 = origUnion.getAtom(origConnAtoms12[0]);
        	MolAtom ma2 = origUnion.getAtom(origConnAtoms12[1]);
        	
        	if(ma2 != origUnion.getAtom(origConnAtoms23[0])) {
        		// atoms in corresponding order are not connected
        		return AROM_ORIG; 
        	}
    		MolAtom ma3 = origUnion.getAtom(origConnAtoms23[1]);

        	Set m1 = ma1.getQPropNameSet();
        	Set m2 = ma2.getQPropNameSet();
        	Set m3 = ma3.getQPropNameSet();
        	
	        if(m1 != null && m2 != null && m3 != null) {
	        	HashSet s1 = new HashSet(m1.size());
	        	HashSet s2 = new HashSet(m2.size());
	        	
	        	s1.addAll(m1);
	        	s1.retainAll(m2);
	        	s2.addAll(m2);
	        	s2.retainAll(m3);
	        	
	        	// Example: if s1 holds ring property X and s2 holds X and Y, s1 lies within s2 but
	        	// not the reverse, which gives AROM_IMPLIES_AROM.
	        	boolean s1Cs2 = true; 
	        	boolean s2Cs1 = true;
	        	
	        	for(Iterator iterator=s1.iterator(); iterator.hasNext(); ) {
	        		String n1 = (String)iterator.next();
	        		
		        	if(n1.startsWith(BASE_RING_PROP)) {
		        		if(!s2.contains(n1)) {
		        			s1Cs2 = false;
		        			break;
		        		}
		        	} 
	        	}
	        	for(Iterator iterator=s2.iterator(); iterator.hasNext(); ) {
	        		String n2 = (String)iterator.next();
	        		
		        	if(n2.startsWith(BASE_RING_PROP)) {
		        		if(!s1.contains(n2)) {
		        			s2Cs1 = false;
		        			break;
		        		}
		        	} 
	        	}
	        	
	        	if(s1Cs2 && s2Cs1) {
	        		return AROM_SAME;
	        	} else if(s1Cs2) {
	        		return AROM_IMPLIES_AROM;
	        	} else if(s2Cs1) {
	        		return NONAROM_IMPLIES_NONAROM;
	        	} else {
	        		return AROM_ANY;
	        	}
	        }
        }
		// Also reached when a union atom has no property set.
		return AROM_ORIG; 
    }
    
    /**
     * Returns the first pair of union atoms, one from each walk, that isConnectedInUnion accepts,
     * or null.
     */
    public int[] getOrigConnectedAtoms(int a1, int a2) {
    	int[] guw1 = getGraphUnionWalk(a1);
    	int[] guw2 = getGraphUnionWalk(a2);
    	int[][] walks = new int[][] {guw1, guw2};
    	BackTrack bt = new BackTrack( walks );
    	
    	while ( bt.hasMoreElements() ) {
            int[] idx = (int[]) bt.nextElement();
            int aa1 = walks[0][idx[0]];
            int aa2 = walks[1][idx[1]];
            
            if(isConnectedInUnion(aa1, aa2)) {
            	return new int[] {aa1, aa2};
            }
    	}
    	
		return null;
    }

    
    /**
     * returns <code>true</code> if atom1 and atom2 are connected in the
     * graph union even if atom1 and atom2 are linkNodes and specifies
     * the same atom. LinkNodes are allowed to "bind itself" 
     */
    private boolean isConnectedInUnion(int index1, int index2) {
    	if(index1 == index2 && origUnion.getAtom(index1).isLinkNode()) {
    		return true;
    	}
    	
        MolAtom ma1 = origUnion.getAtom(index1);
        MolAtom ma2 = origUnion.getAtom(index2);
        
        return ma1.isBoundTo(ma2);
    } 
    
    /* used only for supergraph atom nodes */
    
    @Override
    public void add(CNode node) {
        // Every structural change marks the touched atoms with setSkipValenceCheck.
        setSkipValenceCheck(node);
        super.add(node);
    }
    
    @Override
    public void add(CEdge edge) {
        setSkipValenceCheck(edge);
        super.add(edge);
    }
    
    @Override
    public void removeNode(CNode node, int cleanupFlags) {
        setSkipValenceCheck(node);
        super.removeNode(node, cleanupFlags);
    }

    @Override
    protected void removeEdge(CEdge edge, int cleanupFlags) {
        setSkipValenceCheck(edge);
        super.removeEdge(edge, cleanupFlags);
    }
    
    /**
     * Also removes the atom from the multicenter groups containing it.
     */
    @Override
    protected void isolate(CNode node) {
        // Neighbours are marked too, since they lose a bond.
        setSkipValenceCheck(node);
        for ( int i = node.getEdgeCount()-1; i >= 0; i-- ) {
            CEdge edge = node.getEdge(i);
            setSkipValenceCheck(edge.getOtherNode(node));
        }
        
        MolAtom atom = (MolAtom) node;
        MulticenterSgroup[] sgroups = ExpansionUtil.getMulticenterSgroups(this, atom);
        for ( int i = 0; i < sgroups.length; i++ ) {
            sgroups[i].removeAtom(atom);
        }
        
        super.isolate(node);
    }
    
    @Override
    protected void isolate(CEdge edge) {
        setSkipValenceCheck(edge);
        super.isolate(edge);
    }

    /**
     * Dissolves m: the centre is cleared, the group is ungrouped and each former member is
     * detached.
     */
    private void isolate(MulticenterSgroup m) {
        MolAtom[] atoms = m.getAtomArray();
        m.setCentralAtom(null);
        ungroupSgroup(m);
        for ( int i = 0; i < atoms.length; i++ ) {
            isolate(atoms[i]);
        }
    }
    
    /**
     * Clears the flag bits under mask 4 on the atom.
     */
    private static void setSkipValenceCheck(CNode node) {
        ((MolAtom) node).setFlags(0, 4);
    }
    
    private static void setSkipValenceCheck(CEdge edge) {
        setSkipValenceCheck(edge.getNode1());
        setSkipValenceCheck(edge.getNode2());
    }
    
    
    /**
     * Molecules containing supergraph specific atoms, bonds 
     * and structures are also accepted as Markush molecules.
     */
    public static boolean isMarkushMolecule(Molecule m) {
        return containsMarkushFeatures(m);
    }

    /** 
     * RgMolecule with R-group definitions is also accepted as Markush molecule.
     */
    public static boolean containsMarkushFeatures(Molecule m) {
        // Any single feature suffices: a Supergraph, R-group definitions, atoms numbered 110 or
        // link nodes, bonds with several concrete types, bonds other than type 9 to atoms numbered
        // 118, homology, or repeating units.
        if ( m instanceof Supergraph ) {
            return true;
        }
        
        if ( m instanceof RgMolecule ) {
            RgMolecule rgm = (RgMolecule) m;
            if ( rgm.getRgroupCount() > 0 ) {
                return true;
            }
        }
        
        int ac = m.getAtomCount();
        for ( int i = 0; i < ac; i++ ) {
            MolAtom atom = m.getAtom(i);
            if ( atom.getAtno() == 110 || atom.isLinkNode() ) {
                return true;
            }
        }
        
        int bc = m.getBondCount();
        for ( int i = 0; i < bc; i++ ) {
            MolBond bond = m.getBond(i);
            int t = bond.getType();
            if ( BOND_TYPES[t].length != 1 ) {
                return true;
            }
            
            if ( t != 9 ) {
                if ( bond.getAtom1().getAtno() == 118 || 
                        bond.getAtom2().getAtno() == 118 ) {
                    return true;
                }
            }
        }
        
        // check for homologous structures in the query
        if ( HomologyMatcher.containsHomology(m) ) {
            return true;
        }
        
        // check for repeating structures in the markush query
        if(RepeatingUnitEnumerator.findRepeatingUnit(m) != -1 ) {
        	return true;
        }
        
        return false;
    }

    public static boolean canSupergraphCreated(Molecule m){
        return errorInSupergraphRepresentation(m)==null;
    }

    /*
     * Returns a string describing the problem if query cannot be enumerated to supergraph,
     * null otherwise.
     */
    public static String errorInSupergraphRepresentation(Molecule m){
        // For RgMolecule input, checks the root and every R-group member first. It then rejects
        // atoms numbered 112, 113 and 238, and R-atoms with more than two connection points.
        // Example: an R-atom with two bonds and attachment 1 counts three. Otherwise the message
        // comes from ExpansionCounter.
        String ret = null;

        // checks the root and the R-group definitions
        if(m instanceof RgMolecule){
            RgMolecule rg = (RgMolecule)m;
            ret = errorInSupergraphRepresentation(rg.getRoot());
            if(ret!=null){
                return ret;
            }
            for(int i=0, rgc=rg.getRgroupCount(); i<rgc; i++){
                for(int j=0, mc=rg.getRgroupMemberCount(i); j<mc; j++){
                    ret = errorInSupergraphRepresentation(rg.getRgroupMember(i, j));
                    if(ret!=null){
                        return ret;
                    }
                }
            }
        }

        int ac = m.getAtomCount();
        for(int i=0; i<ac; i++){
            MolAtom ma = m.getAtom(i);
            switch(ma.getAtno()){
                case 112:
                    return "Any atom";
                case 113:
                    return "Hetero atom";
                case 115: {
                    int cNo = ma.getBondCount();
                    int attach = ma.getAttach();
                    if(attach==3){
                        cNo+=2;
                    }
                    else if(attach==1 || attach==2){
                        cNo+=1;
                    }

                    if(cNo>2){
                        return "Rgroup with more than 2 connection points";
                    }
                    break;
                }
                case 238:
                    return "NOT list";    
                default:
                    break;
            }
        }
        if(ret!=null){
            ret += " is not supported.";
        }
        else{
            ret = ExpansionCounter.getMarkushErrorMessage(m);
        }
        return ret;
    }    

    
    /**
     * Disables btab creation (since Supergraph is not a true graph).
     */
    @Override
    public int[][] getBtab() {
        throw new IllegalArgumentException("btab creation not allowed for supergraph targets");
    }
    
    /**
     * Disables ctab creation (since Supergraph is not a true graph).
     */
    @Override
    public int[][] getCtab() {
        throw new IllegalArgumentException("ctab creation not allowed for supergraph targets");
    }
    
    /**
     * Disables bhtab creation (since Supergraph is not a true graph).
     */
    @Override
    public int[][] createBHtab() {
        throw new IllegalArgumentException("bhtab creation not allowed for supergraph targets");
    }
    
    /**
     * Disables chtab creation (since Supergraph is not a true graph).
     */
    @Override
    public int[][] createCHtab() {
        throw new IllegalArgumentException("chtab creation not allowed for supergraph targets");
    }
    
    /**
     * Loads a supergraph saved with saveStructure from serialized bytes: the molecule is imported,
     * its ring properties are restored, and loadStructure rebuilds the tables.
     */
    public static Supergraph readMarkushSupergraph(byte[] source) throws MolFormatException, SupergraphException {
        Molecule mol = getMarkushFromSource(source);
        Supergraph sg = new Supergraph();
        sg.loadStructure(mol);
        return sg;
    }
    
    public static Molecule getMarkushFromSource(byte[] source) throws MolFormatException {
        Molecule mol = MolImporter.importMol(source);
        MarkushAromata.loadRingProperties(mol);
        return mol;
    }


    /**
     * Writes the supergraph of the given Markush structure with atom labels
     * selected by the options.
     */
    public static void main(String[] args) throws Exception {
        // Prints the usage when called without arguments.
        if ( args.length == 0 ) {
            System.out.println(HELP);
            return;
        }
        
        Molecule mol = ConfigTools.getTargetMolecule(args[0]);
        // Option letters are matched anywhere in the upper-cased second argument.
        String opts = args.length > 1 ? args[1].toUpperCase() : "";
        boolean outputID = opts.indexOf("I") != -1;
        boolean outputParentID = opts.indexOf("P") != -1;
        boolean outputGroup = opts.indexOf("G") != -1;
        boolean outputRootIndex = opts.indexOf("R") != -1;
        boolean outputOrigIndex = opts.indexOf("O") != -1;
        boolean outputOrigUnionIndex = opts.indexOf("U") != -1;
        boolean outputWalk = opts.indexOf("W") != -1;
        boolean outputSaveStructure = opts.indexOf("S") != -1;
        boolean markushArom = opts.indexOf("A") != -1;
        
        // With A, the input is Markush-aromatized and its ring properties saved before the
        // supergraph is built.
        if(markushArom) {
            MarkushAromata aromata = new MarkushAromata();
            aromata.aromatize(mol);
            
            MarkushAromata.saveRingProperties(mol);
        }


        Supergraph graph = new Supergraph(mol);
        
        int count = graph.getAtomCount();
        for ( int i = 0; i < count; i++ ) {
            MolAtom atom = graph.getAtom(i);
            
            StringBuffer label = new StringBuffer();
            // Labels are built in I, P, G, R, O, W order, and the R and O values are printed plus
            // 1.
            if ( outputID ) {
                int r = graph.getID(i);
                label.append("I:"+r+" ");
            }
            if ( outputParentID ) {
                int r = graph.getParentID(i);
                label.append("P:"+r+" ");
            }
            if ( outputGroup ) {
                int r = graph.getGroup(i);
                label.append("G:"+r+" ");
            }
            if ( outputRootIndex ) {
                int r = graph.getRootAtomIndex(i);
                label.append("R:"+(r+1)+" ");
            }
            
            if ( outputOrigIndex ) {
                int r = graph.getOrigAtomIndex(i);
                label.append("O:"+(r+1)+" ");
            }
            if ( outputWalk ) {
                int[] w = graph.getGraphUnionWalk(i);
                label.append("W:");
                for ( int j = 0; j < w.length; j++ ) {
                    if ( j > 0 ) {
                        label.append(",");
                    }
                    label.append(w[j]+1);
                }
            }
            atom.setExtraLabel(new String(label));
        }
        
        MolExporter exporter = new MolExporter(System.out, "mrv");
        // With S, the clone carrying SG_STRUCTURE is written instead of the supergraph.
        exporter.write(outputSaveStructure ? graph.saveStructure() : graph);
        exporter.close();
    }
}
