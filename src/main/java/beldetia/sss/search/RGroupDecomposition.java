package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Determines the substituent groups (RGroups) on specified attachment points of a core <code>query</code> structure,
 * matching <code>target</code> molecules. The attachment points are
 * marked with RGroup atoms in the <code>query</code>. Also called R-Group Decomposition.<br>
 * <br>
 * One <code>hit</code> maps the atoms of the <code>query</code> to atoms in the <code>target</code> molecule.
 * <code>hit[i]</code> &gt;= 0 is the index of the target atom matching the query atom with index <code>i</code>,
 * a negative value means that no target atom matches that query atom (for example an R atom matching an implicit H).
 * <br>
 * The constructor sets <code>setHitIncludesRNodes(true)</code> and order sensitive search in the
 * <code>MolSearchOptions</code>, so that the returned hit arrays include also the hit indexes of R nodes.
 */
public class RGroupDecomposition extends MolSearch implements Licensable {

	
    private String licenseEnvironment = "";
    
    /**
     * Column of the whole molecule in the table
     */
    public static final int COL_MOLECULE = 1;
    /**
     * Scaffold column in the table
     */
    public static final int COL_SCAFFOLD = 2;
    /**
     * No header in the table
     */
    public static final int HEADER_NONE = 0;
    /**
     * Generic RGroup header in the table (<code>atno==115</code>)
     */
    public static final int HEADER_RGROUP = 1;
    /**
     * RGroup recognized by <code>atomMap</code> heading (<code>atno==112</code>)
     */
    public static final int HEADER_MAP = 2;
    /**
     * Default separator for RGroup arrays when converted to string
     */
    public static final String SEPARATOR = ";";

    /**
     * Does not mark the attachment atoms at all
     */
    public static final int ATTACHMENT_NONE  = 0;
    /**
     * Marks the attachment atoms with attachment point numbers
     */
    public static final int ATTACHMENT_POINT = 1;
    /**
     * Marks the attachment atoms with atom maps
     */
    public static final int ATTACHMENT_MAP   = 2;
    /**
     * Marks the attachment atoms with extra labels
     */
    public static final int ATTACHMENT_LABEL = 3;
    /**
     * Connects any atoms to the attachment atoms
     */
    public static final int ATTACHMENT_ATOM  = 4;

    private int attachmentType = ATTACHMENT_POINT;
    private boolean sameRGroupSameStructure = true;

    private int[] queryRmap = null;
    private int[] querySameRmap = null;
    private int[][] queryCtab = (int[][])null;
    private int[] queryRindices = null;

    private MolSearch perfectSearcher = null;

    private Hashtable hit2ligands = null;


    /**
     * Including R nodes in the hits is required, because every method here indexes hit by query
     * atom and reads hit[i] for R atoms. The search is also made order sensitive.
     */
    public RGroupDecomposition() {
        MolSearchOptions mso = getSearchOptions();
        mso.setHitIncludesRNodes(true);
        mso.setOrderSensitiveSearch(true);
        setSearchOptions(mso);
    }


    /**
     * Sets the attachment type followed by <code>findLigands()</code> and the various table methods (<code>getLigandTable()</code>, etc.)
     * If attachment type is <code>ATTACHMENT_NONE</code>, the R-groups are cut without marking the attachment atoms.<br>
     * Default type is <code>ATTACHMENT_POINT</code>.
     */
    public void setAttachmentType(int type) {
        attachmentType = type;
    }


    /**
     * If this flag is set, only those hits are accepted, where R atoms with identical R group indexes
     * have matching ligands attached, checked by an exact search.<br>
     * Default is <code>true</code>.
     */
    public void setSameRGroupSameStructure(boolean sameRGroupSameStructure) {
        this.sameRGroupSameStructure = sameRGroupSameStructure;
    }


	/**
	 * Adds implicit hydrogens as real atoms to <code>query</code> with hydrogenize(true).
	 * 
	 * @param query The query molecule, valence checked before adding the hydrogens
	 */
	public static void addHydrogens(Molecule query) {
        query.valenceCheck();
		query.hydrogenize(true);
	}


    /**
     * Adds R atoms to replace the implicit hydrogens in <code>query</code>.
     * The new R atoms get R group indexes continuing after the largest R group index already present.
     * @param query The query molecule
     * @see #getQueryRMap()
     */
    public static void addRGroups(Molecule query) {
    	addRGroups(query, 0);
    }


    /**
     * Adds R atoms to replace the implicit hydrogens in <code>query</code>.
     * The R atoms are connected to the atoms replaced by <code>bondType</code>.
     * The new R atoms get R group indexes continuing after the largest R group index already present.
     * @param query The query molecule
     * @param bondType The type of the bonds connecting the new R atoms
     * @see #getQueryRMap()
     */
    public static void addRGroups(Molecule query, int bondType) {
    	query.valenceCheck();
    	int rgindex = 0;
        // The highest existing R group index is found first, so new R atoms are numbered after it.
        // For example, with R1 and R3 present the new atoms get 4, 5, and so on.
        for (int i = query.getAtomCount()-1; i >=0; i--) {
        	MolAtom atom = query.getAtom(i);
            if (atom.getAtno() == 115) {
                rgindex = Math.max(atom.getRgroup(), rgindex);
            }
        }
        Vector atoms = null;
        int dim = query.getDim();
        if (dim == 2) {
            // In 2D the original atoms are recorded before any R atoms are added. The partial
            // clean below then keeps their coordinates fixed and lays out only the new R atoms.
            atoms = query.getNodeVector();
        }
        for (int i = query.getAtomCount()-1; i >=0; i--) {
        	MolAtom atom = query.getAtom(i);
            // One R atom is added per implicit H. Adding the bonds is expected to lower the
            // implicit H count of this atom, while the loop bound is read once at the start.
            for (int j = atom.getImplicitHcount()-1; j >=0; j--) {
                MolAtom rgatom = new MolAtom(115);
                rgindex++;
                rgatom.setRgroup(rgindex);
                MolBond rgbond = new MolBond(rgatom, atom);
                rgbond.setType(bondType);
                query.add(rgatom);
                query.add(rgbond);
            }
        }
        if (dim == 2) {
        	int[] fixed = getFixed(query, atoms);
        	query.partialClean(dim, fixed, null);
        } else {
        	query.clean(dim, null);
        }
    }


    /**
     * Sets the <code>query</code> structure and prepares its R group data.
     */
    @Override
    public void setQuery(Molecule mol) {
    	// The query data must be rebuilt after super.setQuery, because setQueryData reads
    	// getQuery(). Cached ligands from the old query would no longer match its atom indexes, so
    	// the cache is cleared.
    	super.setQuery(mol);
        setQueryData();
        if (hit2ligands != null) {
            hit2ligands.clear();
        }
    }

    /**
     * This rebuilds all per-query tables from the current query: queryRmap (R group index per
     * atom, 0 for non-R atoms), queryCtab (neighbour lists), queryRindices (the sorted R group
     * indexes) and querySameRmap. querySameRmap stays null when no R group index repeats, which
     * turns off the hit filter.
     */
    private void setQueryData() {
        Molecule mol = getQuery();
        int rcount = 0;
        querySameRmap = null;
        queryRmap = new int[mol.getAtomCount()];
        for (int i = 0; i < queryRmap.length; i++) {
        	MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == 115) {
                queryRmap[i] = atom.getRgroup();
                rcount++;
            }
        }
        queryCtab = mol.getCtab();

        queryRindices = new int[rcount];
        int k = 0;
        for (int i = 0; i < queryRmap.length; i++) {
            // queryRmap[i] > 0 counts only R atoms with a positive R group index. rcount counts
            // every atno 115 atom, so an R atom with index 0 or less would leave a trailing 0 in
            // queryRindices.
            if (queryRmap[i] > 0) {
                queryRindices[k++] = queryRmap[i];
            }
        }
        // The indexes are sorted so that duplicates sit next to each other. One adjacent repeat is
        // enough to show that some R group index appears more than once, and only then is
        // querySameRmap built.
        Arrays.sort(queryRindices);
        for (int i = 1; i < rcount; i++) {
            if (queryRindices[i] == queryRindices[i-1]) {
                querySameRmap = new int[queryRmap.length];
                break;
            }
        }
        if (querySameRmap != null) {
            for (int i = 0; i < queryRmap.length; i++) {
                querySameRmap[i] = i;
                if (queryRmap[i] != 0) {
                    for (int j = i+1; j < queryRmap.length; j++) {
                        if (queryRmap[i] == queryRmap[j]) {
                            querySameRmap[i] = j;
                            break;
                        }
                    }
                }
            }
        }
    }


	@Override
	public void setTarget(Molecule mol) {
		super.setTarget(mol);
        // Cached ligands were cut from the previous target, so they are dropped.
        if (hit2ligands != null) {
            hit2ligands.clear();
        }
	}
	
	@Override
	protected boolean hasHitFilter() {
		return sameRGroupSameStructure && querySameRmap != null;
	}

	@Override
	protected boolean filter(int[] hit) throws SearchException {
		// A null hit is passed through unchanged. Without repeated R group indexes, or with the
		// flag off, every hit is accepted.
		if (!hasHitFilter() || hit == null) {
			return true;
		}
        return checkSameRGroupSameStructure(hit);
	}


    private boolean checkSameRGroupSameStructure(int[] hit) throws SearchException {
        Molecule[] ligands = findLigands(hit);
        for (int i = 0; i < ligands.length; i++) {
            int j = i;
            boolean qset = false;
            // querySameRmap links every R atom to the next R atom with the same R group index, and
            // the last one links to itself. Following the chain compares ligand i with each later
            // one of its group, so for a group of n atoms at most n-1 exact searches start from
            // each member.
            while (querySameRmap[j] != j) {
                j = querySameRmap[j];
                // Fragments that are the same object need no search. The exact-search query is set
                // once per chain, and only when a comparison is actually needed.
                if (ligands[i] != ligands[j]) {
                	if (!qset) {
                		if (perfectSearcher == null) {
                			perfectSearcher = new MolSearch();
                			// Search type 5 is passed as it stands, and each pair of ligands is
                			// compared with it.
                			perfectSearcher.setSearchType(5);
                		}
                		perfectSearcher.setQuery(ligands[i]);
                		qset = true;
                	}
                	perfectSearcher.setTarget(ligands[j]);
                	if (!perfectSearcher.isMatching()) {
                		return false;
                    }
                }
            }
        }
        // The ligands are cached under the very hit array object, so a later findLigands call with
        // that same array skips the cutting. The Hashtable keys on array identity, so an equal but
        // different array misses the cache. setQuery and setTarget clear the cache.
        if (hit2ligands == null) {
        	hit2ligands = new Hashtable();
        }
        hit2ligands.put(hit, ligands);
        return true;
    }				


    /**
     * Returns an array with ligand indexes (IDs) corresponding to atoms in the <code>target</code> molecule.<br>
     * Atoms of the target matching non-R atoms of the <code>query</code> are marked with <code>id = -1</code>.<br> 
     * Atoms connected to an atom matching an R atom of the query get the index of that R atom in the query as id.<br>
     * The remaining atoms are marked with <code>id = -2</code>.
     * @param hit The hit of the <code>query</code> in the <code>target</code> molecule
     * @exception LicenseException License is not installed for this feature
     * @see #findAllLigandIds(int[][])
     * @see #isLicensed()
     */
    public int[] findLigandIds(int[] hit) {
    	if (hit == null) {
    		return null;
    	}
    	checkLicense();
        Molecule target = getTarget();
        // Each entry starts as its own index, a self-root for the union-find below. Indexes are
        // all non-negative, so they never collide with the negative labels -1, -2 and -5-i.
        int[] ligandIds = new int[target.getAtomCount()];
        for (int i = 0; i < ligandIds.length; i++) {
            ligandIds[i] = i;
        }

        //basic non-R-group mapping
        for (int i = 0; i < hit.length; i++) {
            // Matched non-R query atoms form the scaffold and are pinned to -1. A negative hit
            // entry means the query atom is unmatched and is skipped.
            if (hit[i] >= 0 && queryRmap[i] == 0) {
                ligandIds[hit[i]] = -1;
            }
        }
        
        //ligand-bonds mapping based on target connectivity
        for (int i = target.getBondCount()-1; i >= 0; i--) {
        	MolBond bond = target.getBond(i);
            int a1 = target.indexOf(bond.getAtom1());
            int a2 = target.indexOf(bond.getAtom2());
            // Bonds to scaffold atoms, and bonds whose ends already point to the same parent, need
            // no union.
            if (ligandIds[a1] == -1 || ligandIds[a2] == -1 || ligandIds[a1] == ligandIds[a2]) {
                continue;
            }
            while (ligandIds[a1] != a1) {
                a1 = ligandIds[a1];
            }
            while (ligandIds[a2] != a2) {
                a2 = ligandIds[a2];
            }
            if (a1 > a2) {
                ligandIds[a1] = a2;
            } else {
                ligandIds[a2] = a1;
            }
        }

        //R-group mapping of the ligand roots
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] < 0 || queryRmap[i] == 0) {
                continue;
            }
            int t = hit[i];
            // The walk stops at a self-root or at a root that has already been relabelled
            // negative. That lets a second R atom recognise a root claimed by the first one.
            while (ligandIds[t] >= 0 && ligandIds[t] != t) {
                t = ligandIds[t];
            }
            if (ligandIds[t] == t) {
                ligandIds[t] = -5 - i;
            }
        }
        // This pass resolves every non-scaffold atom to its root. A root still equal to its own
        // index gets -2. A root labelled -5-i is decoded back to i, so the result holds the index
        // of the query R atom. It runs from the highest index down and rewrites entries in place,
        // relying on the stored root labels being negative so the chain walk stops on them.
        for (int i = ligandIds.length-1; i >= 0; i--) {
            if (ligandIds[i] == -1) {
                continue;
            }
            int t = i;
            while (ligandIds[t] >= 0 && ligandIds[t] != t) {
                t = ligandIds[t];
            }
            ligandIds[i] = ligandIds[t] == t ? -2 : -5 - ligandIds[t];
        }
        return ligandIds;
    }


    /**
     * Returns ligand indexes (IDs) corresponding to the atoms of the <code>target</code> molecule.
     * See <code>findLigandIds()</code> for details.
     * @param hits All hits of the <code>query</code> obtained from <code>getAllHits()</code>
     * @see #findLigandIds(int[])
     */
    public int[][] findAllLigandIds(int[][] hits) {
        if (hits == null) {
            return (int[][])null;
        }
        int[][] allLigandIds = new int[hits.length][];
        for (int i = 0; i < hits.length; i++) {
            allLigandIds[i] = findLigandIds(hits[i]);
        }
        return allLigandIds;
    }


    /**
     * Returns the fragments of the target cut at the attachment bonds, indexed by the query atoms.
     * Entries of non-R query atoms hold the scaffold fragment, entries of R atoms hold the ligand matching them,
     * or a single H atom if the R atom is not matched.
     * @param hit The hit of the <code>query</code> in the <code>target</code> molecule
     * @return An array having the same length as <code>hit</code>
     */
    public Molecule[] findLigands(int[] hit) {
        if (hit == null) {
        	return null;
        }
        if (hit2ligands != null) {
        	Molecule[] ligands = (Molecule[])hit2ligands.get(hit);
        	if (ligands != null) {
        		return ligands;
        	}
        }
        checkLicense();

        // The bonds are cut on a clone, so the target itself is never modified.
        Molecule mol = (Molecule)getTarget().clone();
        // Each matched R atom is cut off from its matched query neighbours, and each matched
        // scaffold atom keeps only the bonds that correspond to query bonds. Together these
        // separate the ligands from the scaffold.
        for (int i = 0; i < queryRmap.length; i++) {
            if (hit[i] < 0) {
            	continue;
            }
            if (queryRmap[i] != 0) {
                processAttachment(mol, hit, i);
            } else {
                processScaffold(mol, hit, i);
            }
        }
        int dim = mol.getDim();
        // The atom count is read here, and its result is not used.
        mol.getAtomCount();
        // The node vector is taken before convertToFrags so that hit indexes, which refer to the
        // clone's original atom order, still find the atoms. Each atom's parent then gives the
        // fragment holding it.
        Vector atoms = mol.getNodeVector();
        Molecule[] mols = mol.convertToFrags();
        Molecule[] fragments = new Molecule[hit.length];
        Molecule scaffold = null;
        // The scaffold is the fragment of the first matched non-R query atom. If no non-R atom is
        // matched, scaffold stays null.
        for (int i = 0; i < queryRmap.length; i++) {
            if (queryRmap[i] == 0 && hit[i] >= 0) {
            	MolAtom atom = (MolAtom)atoms.get(hit[i]);
                scaffold = (Molecule)atom.getParent();
                break;
            }
        }
        for (int i = 0; i < queryRmap.length; i++) {
            if (queryRmap[i] == 0) {
                fragments[i] = scaffold;
            } else {
            	// An unmatched R atom stands for an implicit H, so a lone new H atom forms its
            	// ligand. That keeps one entry per query atom in the result.
            	MolAtom atom = hit[i] >= 0 ? (MolAtom)atoms.get(hit[i]) : new MolAtom(1);
            	if (hit[i] >= 0) {
                    fragments[i] = (Molecule)atom.getParent();
            	} else {
            		fragments[i] = new Molecule();
            		fragments[i].setDim(dim);
            		fragments[i].add(atom);
            		if (attachmentType == ATTACHMENT_ATOM) {
            			MolAtom anyAtom = new MolAtom(112);
            			MolBond attachmentBond = new MolBond(atom, anyAtom);
            			fragments[i].add(anyAtom);
            			fragments[i].add(attachmentBond);
            			if (dim != 0) {
            				fragments[i].clean(dim, null);
            			}
            		}
            	}
            	switch (attachmentType) {
	            	case ATTACHMENT_NONE: 
	            	default:
	            		break;
	            	case ATTACHMENT_POINT:
	            		 int attach = 1;
	             		 // The attach value becomes 2 when the fragment already has a marked
	             		 // attachment atom, for example a second R atom rooted in the same ligand.
	             		 // Otherwise it is 1.
	             		 for (int j = fragments[i].getAtomCount()-1; j >= 0; j--) {
	            			 if (fragments[i].getAtom(j).getAttach() != 0) {
	            				 attach = 2;
	            				 break;
	            			 }
	            		 }
	            		 atom.setAttach(attach);
	            		 break;
	            	case ATTACHMENT_MAP:
	            		atom.setAtomMap(queryRmap[i]);
	            		break;
	            	case ATTACHMENT_LABEL:
	            		atom.setExtraLabel(queryRmap[i]+"");
	            		break;
            	}
            }
        }
        // In 2D only the added any atoms are laid out, because all other atoms are passed as
        // fixed. In other nonzero dimensions the whole fragment is cleaned.
        if (attachmentType == ATTACHMENT_ATOM && dim != 0) {
            for (int i = 0; i < mols.length; i++) {
        		if (dim == 2) {
        			atoms.clear();
        			for (int j = mols[i].getAtomCount()-1; j >= 0; j--) {
        				MolAtom atom = mols[i].getAtom(j);
        				if (atom.getAtno() != 112) {
        					atoms.add(atom);
        				}
        			}
        			int[] fixed = getFixed(mols[i], atoms);
        			mols[i].partialClean(dim, fixed, null);
        		} else {
        			mols[i].clean(dim, null);
        		}
        	}
        }
        return fragments;
    }


    /**
     * This removes every target bond between the matched R atom and its matched query neighbours.
     * With ATTACHMENT_ATOM each removed bond is replaced by a clone of that bond to a new any atom
     * (atno 112), which marks the cut point.
     */
    private void processAttachment(Molecule mol, int[] hit, int index) {
    	MolAtom attachmentAtom = mol.getAtom(hit[index]);
        int[] neighbours = queryCtab[index];
        for (int j = 0; j < neighbours.length; j++) {
            int n = neighbours[j];
            if (hit[n] < 0) {
                continue;
            }
            MolBond bond = getBond(mol, attachmentAtom, mol.getAtom(hit[n]));
            if (bond == null) {
            	continue;
            }
        	mol.removeEdge(bond);
        	if (attachmentType == ATTACHMENT_ATOM) {
        		MolAtom anyAtom = new MolAtom(112);
        		MolBond attachmentBond = bond.cloneBond(attachmentAtom, anyAtom);
        		mol.add(anyAtom);
        		mol.add(attachmentBond);
        	}
        }
    }


    /**
     * This keeps only the bonds of the scaffold atom that match query bonds, so every extra target
     * bond leading into a ligand is removed. The bonds are collected first so that edges are not
     * removed while the same list is being scanned for matches.
     */
    private void processScaffold(Molecule mol, int[] hit, int index) {
        MolAtom attachmentAtom = mol.getAtom(hit[index]);
        int[] neighbours = queryCtab[index];
        ArrayList bonds = new ArrayList();
        for (int j = 0; j < neighbours.length; j++) {
            int n = neighbours[j];
            if (hit[n] < 0) {
                continue;
            }
            MolBond bond = getBond(mol, attachmentAtom, mol.getAtom(hit[n]));
            if (bond != null) {
            	bonds.add(bond);
            }
        }
        // This iterates from the highest edge index down because removeEdge shrinks this atom's
        // edge list.
        for (int j = attachmentAtom.getEdgeCount()-1; j >= 0; j--) {
            MolBond bond = (MolBond)attachmentAtom.getEdge(j);
            if (!bonds.contains(bond)) {
            	mol.removeEdge(bond);
            }
        }
    }


    /**
     * Returns the fragment arrays of all hits.
     * See <code>findLigands()</code> for details.
     * @param hits All hits of the <code>query</code> obtained from <code>getAllHits()</code>
     * @see #findLigands(int[])
     */
    public Molecule[][] findAllLigands(int[][] hits) {
        if (hits == null) {
            return (Molecule[][])null;
        }
        Molecule[][] allLigands = new Molecule[hits.length][];
        for (int i = 0; i < hits.length; i++) {
            allLigands[i] = findLigands(hits[i]);
        }
        return allLigands;
    }


    /**
     * Returns the part of a cloned target molecule having the given ligand id, with its attachment atoms
     * marked according to the attachment type.
     * Returns null if <code>ligandId</code> is the index of a non-R query atom, and an empty molecule
     * if <code>ligandId == -2</code> or no target atom has this ligand id.<br>
     * If <code>ligandId == -1</code>, the scaffold atoms are returned without marking.
     * @param ligandId One of the unique ligand indexes returned by <code>findLigandIds()</code>
     * @see #findLigandIds(int[])
     * @see #findAllLigands(int[][])
     */
    public Molecule findLigand(int ligandId, int[] hit, int[] ligandIds) {
        // A non-negative ligandId must be a query atom index. For non-R atoms it is not a ligand,
        // so null is returned.
        if (ligandId >= 0 && queryRmap[ligandId] == 0) {
            return null;
        }
        if (ligandId == -2) {
            return new Molecule();
        }
        Molecule mol = (Molecule)getTarget().clone();
        ArrayList v = new ArrayList(ligandIds.length);
        for (int i = 0; i < ligandIds.length; i++) {
            if (ligandIds[i] != ligandId) {
                v.add(mol.getAtom(i));
            }
        }
        // If every atom is to be removed, no atom has this id and an empty molecule is returned.
        if (v.size() == ligandIds.length) {
            return new Molecule();
        }

        // Only target atoms of matched R atoms whose root carries this id are marked. The first
        // one gets attach 1 and later ones get 2.
        if (ligandId != -1) {
            boolean attach1 = true;
            for (int i = 0; i < hit.length; i++) {
                if (queryRmap[i] != 0 && hit[i] >= 0 && ligandIds[hit[i]] == ligandId) {
                	MolAtom atom = mol.getAtom(hit[i]);
                	switch (attachmentType) {
	                	case ATTACHMENT_NONE:
	                		break;
	                	case ATTACHMENT_POINT:
	                		 if (attach1) {
	                			 attach1 = false;
	                			 atom.setAttach(1);
	                		 } else {
	                			 atom.setAttach(2);
	                		 }
	                		 break;
	                	case ATTACHMENT_MAP:
	                		atom.setAtomMap(queryRmap[i]);
	                		break;
	                	case ATTACHMENT_LABEL:
	                		atom.setExtraLabel(queryRmap[i]+"");
	                		break;
	                	case ATTACHMENT_ATOM:
	                		processAttachment(mol, hit, i);
	                		break;
                	}
                }
            }
        }
        // The atoms are removed after the marking, because marking reads atoms by their original
        // target index.
        for (int i = v.size()-1; i >= 0; i--) {
            mol.removeNode((CNode)v.get(i));
        }
        return mol;
    }


    /**
     * Returns the array of ligand indexes (IDs) mapped to the R nodes with the specified R group index.
     * @param rindex The R group index
     * @param hit The hit of the <code>query</code> in the <code>target</code> molecule
     * @param ligandIds All ligand indexes (IDs) corresponding to the <code>target</code> molecule
     * @see #getQueryRMap()
     */
    public int[] getLigandIds(int rindex, int[] hit, int[] ligandIds) {
        IntVector v = new IntVector(queryRmap.length);
        for (int i = 0; i < queryRmap.length; i++) {
            // Each distinct ligand id is collected once, even when several R atoms with this index
            // share it.
            if (queryRmap[i] != rindex || hit[i] < 0) {
                continue;
            }
            int id = ligandIds[hit[i]];
            if (!v.contains(id)) {
                v.addElement(id);
            }
        }
        return v.toArray();
    }


    /**
     * Returns the ligand index (ID) mapped to the first matched R node with the specified R group index.
     * Returns -1 if <code>rindex</code> is 0, and -2 if no such R node is matched.
     * @param rindex The R group index
     * @param hit The hit of the <code>query</code> in the <code>target</code> molecule
     * @param ligandIds All ligand indexes (IDs) corresponding to the <code>target</code> molecule
     * @see #getLigandIds(int, int[], int[])
     */
    public int getLigandId(int rindex, int[] hit, int[] ligandIds) {
        if (rindex == 0) {
            return -1;
        }
        for (int i = 0; i < queryRmap.length; i++) {
            if (queryRmap[i] != rindex || hit[i] < 0) {
                continue;
            }
            return ligandIds[hit[i]];
        }
        return -2;
    }


    private static int[] getFixed(Molecule mol, List atoms) {
        int[] fixed = new int[atoms.size()];
        for (int j = 0; j < fixed.length; j++) {
            fixed[j] = mol.indexOf((MolAtom)atoms.get(j));
        }
        return fixed;
    }


    private static MolBond getBond(Molecule mol, MolAtom atom1, MolAtom atom2) {
        for (int i = atom1.getEdgeCount()-1; i >= 0; i--) {
            if (atom1.getLigand(i) == atom2) {
                return (MolBond)atom1.getEdge(i);
            }
        }
        return null;
    }


    /**
     * Converts the table-like array obtained from <code>getHits()</code> into its filtered subsequence
     * according to the indexes returned by <code>findFilteredHitIndexes()</code>.
     * @see #findFilteredHitIndexes(int[][])
     * @see #findFilteredHitIndexes(int[][], int[][])
     */
    public static int[][] filter(int[][] array, int[] indexes) {
    	int[][] result = new int[indexes.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = array[indexes[i]];
        }
        return result;
    }


    /**
     * Selects the hits that are not equivalent to any previously selected hit.
     * @param hits All hits of the <code>query</code> obtained from <code>getAllHits()</code>
     * @return An integer array, pointing back to the filtered elements in the original <code>hits</code>
     * @see #filter(int[][], int[])
     * @see #equivalentHits(int[], int[], int[], int[])
     * @see #getAllHits()
     */
    public int[] findFilteredHitIndexes(int[][] hits) {
        int[][] ligandIdArrays = findAllLigandIds(hits);
        return findFilteredHitIndexes(hits, ligandIdArrays);
    }


    /**
     * Selects the hits that are not equivalent to any previously selected hit.
     * @param hits All hits of the <code>query</code> obtained from <code>getAllHits()</code>
     * @param ligandIdArrays The ligand indexes (IDs) of the hits
     * @return An integer array, pointing back to the filtered elements in the original <code>hits</code>
     * @see #filter(int[][], int[])
     * @see #equivalentHits(int[], int[], int[], int[])
     * @see #getAllHits()
     */
    public int[] findFilteredHitIndexes(int[][] hits, int[][] ligandIdArrays) {
        if (hits == null) {
            return null;
        }
        IntVector selected = new IntVector(hits.length);
        for (int i = 0; i < hits.length; i++) {
            boolean unique = true;
            for (int j = selected.size()-1; j >= 0; j--) {
                int k = selected.elementAt(j);
                if (equivalentHits(hits[i], ligandIdArrays[i], hits[k], ligandIdArrays[k])) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                selected.addElement(i);
            }
        }
        return selected.toArray();
    }


    /**
     * Returns the table of ligands.
     * @param hits All hits of the <code>query</code> obtained from <code>getAllHits()</code>
     * @param headerType <code>HEADER_NONE</code>, <code>HEADER_RGROUP</code> or <code>HEADER_MAP</code>.
     * @param addCols Additional columns of complete (scaffold) structures. One or more of <code>COL_MOLECULE</code>, <code>COL_SCAFFOLD</code>.
     * @return The first dimension of the array is the number of hits, plus one for the header row unless <code>HEADER_NONE</code>.
     * @see #getAllHits()
     * @see #getLigandTableHeader(int, int)
     * @see #getLigandTableRow(int[], int)
     */
    public Molecule[][] getLigandTable(int[][] hits, int headerType, int addCols) {
    	return getLigandTable(hits, headerType, addCols, null);
    }


    /**
     * Returns the table of ligands. If <code>colorTag</code> is specified, the atom colors are stored
     * as a property under this tag, otherwise as atom set sequence numbers.
     * @param hits All hits of the <code>query</code> obtained from <code>getAllHits()</code>
     * @param headerType <code>HEADER_NONE</code>, <code>HEADER_RGROUP</code> or <code>HEADER_MAP</code>.
     * @param addCols Additional columns of complete (scaffold) structures. One or more of <code>COL_MOLECULE</code>, <code>COL_SCAFFOLD</code>.
     * @param colorTag Property tag to color ligands (null means coloring by atom set sequence numbers) 
     * @return The first dimension of the array is the number of hits, plus one for the header row unless <code>HEADER_NONE</code>.
     * @see #getAllHits()
     * @see #getLigandTableHeader(int, int, String)
     * @see #getLigandTableRow(int[], int, String)
     */
    public Molecule[][] getLigandTable(int[][] hits, int headerType, int addCols, String colorTag) {
    	if (hits == null) {
    		return (Molecule[][])null;
    	}
    	int[][] ligandIdArrays = findAllLigandIds(hits); 
    	return getLigandTable(hits, ligandIdArrays, headerType, addCols, colorTag);
    }


    /**
     * Returns the table of ligands. If <code>colorTag</code> is specified, the atom colors are stored
     * as a property under this tag, otherwise as atom set sequence numbers.
     * @param hits All hits of the <code>query</code> obtained from <code>getAllHits()</code>
     * @param headerType <code>HEADER_NONE</code>, <code>HEADER_RGROUP</code> or <code>HEADER_MAP</code>.
     * @param addCols Additional columns of complete (scaffold) structures. One or more of <code>COL_MOLECULE</code>, <code>COL_SCAFFOLD</code>.
     * @param colorTag Property tag to color ligands (null means coloring by atom set sequence numbers)
     * @return The first dimension of the array is the number of hits, plus one for the header row unless <code>HEADER_NONE</code>.
     * @see #getAllHits()
     * @see #getLigandTableHeader(int, int, String)
     * @see #getLigandTableRow(int[], int[], int, String)
     */
    public Molecule[][] getLigandTable(int[][] hits, int[][] ligandIdArrays, int headerType, int addCols, String colorTag) {
    	if (hits == null) {
    		return (Molecule[][])null;
    	}
    	// With a header, the header goes in row 0 and hit i goes in row i+1.
    	int n = headerType != HEADER_NONE ? hits.length + 1 : hits.length;
        Molecule[][] ligandTable = new Molecule[n][];
        int k = 0;
        if (headerType != HEADER_NONE) {
            ligandTable[k++] = getLigandTableHeader(headerType, addCols, colorTag);
        }
        for (int i = 0; i < hits.length; i++) {
            ligandTable[k++] = getLigandTableRow(hits[i], ligandIdArrays[i], addCols, colorTag);
        }
        return ligandTable;
    }


    /**
     * Returns the header row of the ligand table defined by getLigandTable().
     * @param headerType <code>HEADER_RGROUP</code> or <code>HEADER_MAP</code>.
     * @param addCols Any combination of <code>COL_MOLECULE</code> and <code>COL_SCAFFOLD</code>.
     * @see #getLigandTable(int[][], int, int)
     */
    public Molecule[] getLigandTableHeader(int headerType, int addCols) {
        return getLigandTableHeader(headerType, addCols, null);
    }



    /**
     * Returns the header row of the ligand table defined by getLigandTable().
     * @param headerType <code>HEADER_RGROUP</code> or <code>HEADER_MAP</code>.
     * @param addCols Any combination of <code>COL_MOLECULE</code> and <code>COL_SCAFFOLD</code>.
     * @param colorTag Optional property tag for the colors, used instead of atom set sequence numbers.
     * @see #getLigandTable(int[][], int, int, String)
     */
    public Molecule[] getLigandTableHeader(int headerType, int addCols, String colorTag) {
        int n = queryRindices.length;
        if ((addCols & RGroupDecomposition.COL_MOLECULE) != 0) {
        	 n++;
        }
        if ((addCols & RGroupDecomposition.COL_SCAFFOLD) != 0) {
        	 n++;
        }
        Molecule[] header = new Molecule[n];
        
        Molecule query = null;
        if (addCols != 0) {
            query = (Molecule)getQuery().clone();
        }
        Molecule scaffold = null;
        if ((addCols & RGroupDecomposition.COL_SCAFFOLD) != 0) {
            // query is never null here, because a nonzero COL_SCAFFOLD bit makes addCols nonzero.
            scaffold = (Molecule)query.clone();
            for (int i = scaffold.getAtomCount()-1; i >= 0; i--) {
            	MolAtom atom = scaffold.getAtom(i);
                if (atom.getAtno() == 115) {
                    scaffold.removeNode(atom);
                }
            }
            if (colorTag != null) {
            	scaffold.setProperty(colorTag, getUniformRMapString(0, scaffold));
            } else {
            	colorAtoms(scaffold, getUniformRMap(0, scaffold));
            }
        }
        if ((addCols & RGroupDecomposition.COL_MOLECULE) != 0) {
    		if (headerType == RGroupDecomposition.HEADER_MAP) {
                // For HEADER_MAP each R atom is shown as an any atom carrying its R group index as
                // an atom map.
                for (int i = query.getAtomCount()-1; i >= 0; i--) {
                    MolAtom atom = query.getAtom(i);
                    if (atom.getAtno() == 115) {
                        atom.setAtomMap(atom.getRgroup());
                        atom.setAtno(112);
                    }
                }
            }
            if (colorTag != null) {
            	query.setProperty(colorTag, getQueryRMapString());
            } else {
            	colorAtoms(query, getQueryRMap());
            }
        }
        int k = 0;
        if ((addCols & RGroupDecomposition.COL_MOLECULE) != 0) {
        	header[k++] = query;
        }
        if ((addCols & RGroupDecomposition.COL_SCAFFOLD) != 0) {
        	header[k++] = scaffold;
        }
        for (int i = 0; i < queryRindices.length; i++) {
        	MolAtom rgatom = null;
            if (headerType == RGroupDecomposition.HEADER_MAP) {
                rgatom = new MolAtom(112);
                rgatom.setAtomMap(queryRindices[i]);
            } else {
                rgatom = new MolAtom(115);
                rgatom.setRgroup(queryRindices[i]);
            }
            Molecule rgmol = new Molecule();
            rgmol.add(rgatom);
            if (colorTag != null) {
            	rgmol.setProperty(colorTag, queryRindices[i]+"");
            } else {
            	// The set sequence is offset by 1, matching colorAtoms, so an index of 0 and the
            	// scaffold colour stay distinct.
            	rgatom.setSetSeq(queryRindices[i]+1);
            }
            header[k++] = rgmol;
        }
        return header;
    }


    /**
     * Returns the row of molecular cells defined by <code>getLigandTable()</code>.
     * @param addCols Any combination of <code>COL_MOLECULE</code> and <code>COL_SCAFFOLD</code>.
     * @see #getLigandTable(int[][], int, int)
     */
    public Molecule[] getLigandTableRow(int[] hit, int addCols) {
        return getLigandTableRow(hit, addCols, null);
    }


    /**
     * Returns the row of molecular cells defined by <code>getLigandTable()</code>.
     * @param addCols Any combination of <code>COL_MOLECULE</code> and <code>COL_SCAFFOLD</code>.
     * @param colorTag Optional property tag for the colors, used instead of atom set sequence numbers.
     * @see #getLigandTable(int[][], int, int, String)
     */
    public Molecule[] getLigandTableRow(int[] hit, int addCols, String colorTag) {
        if (hit == null) {
        	return null;
        }
    	int[] ligandIds = findLigandIds(hit);
    	return getLigandTableRow(hit, ligandIds, addCols, colorTag);
    }
    

    /**
     * Returns the row of molecular cells defined by <code>getLigandTable()</code>.
     * @param addCols Any combination of <code>COL_MOLECULE</code> and <code>COL_SCAFFOLD</code>.
     * @param colorTag Optional property tag for the colors, used instead of atom set sequence numbers.
     * @see #getLigandTable(int[][], int, int, String)
     */
    public Molecule[] getLigandTableRow(int[] hit, int[] ligandIds, int addCols, String colorTag) {
        if (hit == null) {
        	return null;
        }
        int n = 0;
        if ((addCols & RGroupDecomposition.COL_MOLECULE) != 0) {
        	 n++;
        }
        if ((addCols & RGroupDecomposition.COL_SCAFFOLD) != 0) {
        	 n++;
        }
        Molecule[] row = new Molecule[queryRindices.length + n];
        int k = 0;
        if ((addCols & RGroupDecomposition.COL_MOLECULE) != 0) {
            Molecule target = (Molecule)getTarget().clone();
            if (colorTag != null) {
            	target.setProperty(colorTag, getTargetRMapString(ligandIds));
            } else {
            	colorAtoms(target, getTargetRMap(ligandIds));
            }
            row[k++] = target;
        }
        Molecule[] ligands = findLigands(hit);
        for (int i = 0; i < ligands.length; i++) {
            if (queryRmap[i] != 0) {
                // The colour follows the query R atom at the ligand's root. A ligand reached from
                // several R atoms is therefore coloured by one index. An unmatched R atom uses its
                // own index.
                int rootRindex = hit[i] >= 0 ? queryRmap[ligandIds[hit[i]]] : queryRmap[i];
                for (int j = 0; j < queryRindices.length; j++) {
                    if (rootRindex == queryRindices[j]) {
                        if (colorTag != null) {
                        	ligands[i].setProperty(colorTag, getUniformRMapString(rootRindex, ligands[i]));
                        } else {
                        	colorAtoms(ligands[i], getUniformRMap(rootRindex, ligands[i]));
                        }
                    }
                    // The R group columns start at n, after the optional whole molecule and
                    // scaffold columns. Only the first ligand per R group index fills a column.
                    if (queryRmap[i] == queryRindices[j]) {
                        if (row[j+n] == null) {
                            row[j+n] = ligands[i];
                            break;
                        }
                    }
                }
            } else {
                // The scaffold goes in slot k, which comes after the molecule column. It is set
                // only once.
                if ((addCols & RGroupDecomposition.COL_SCAFFOLD) != 0 && row[k] == null) {
                    if (colorTag != null) {
                    	ligands[i].setProperty(colorTag, getUniformRMapString(0, ligands[i]));
                    } else {
                    	colorAtoms(ligands[i], getUniformRMap(0, ligands[i]));
                    }
                    row[k] = ligands[i];
                }
            }
        }
        return row;
    }


    /**
     * Two hits are equivalent if their ligand index arrays are equivalent and their unmatched
     * query atoms (for example R atoms matching implicit H-s) can be paired by R group index.
     * @see #equivalentHits(int[], int[], int[], int[])
     */
    public boolean equivalentHits(int[] hit1, int[] hit2) {
    	return equivalentHits(hit1, findLigandIds(hit1), hit2, findLigandIds(hit2));
    }


    /**
     * Two hits are equivalent if their ligand index arrays are equivalent and their unmatched
     * query atoms (for example R atoms matching implicit H-s) can be paired by R group index.
     * @see #equivalentHits(int[], int[])
     * @see #equivalentLigandIdArrays(int[], int[])
     */
    public boolean equivalentHits(int[] hit1, int[] ligandIds1, int[] hit2, int[] ligandIds2) {
        if (!equivalentLigandIdArrays(ligandIds1, ligandIds2)) {
        	return false;
        }
    
        //implicit H positions
        int h1 = 0;
        int h2 = 0;
        // Each unmatched position adds its R group index for hit1 and subtracts it for hit2. When
        // both hits leave the same atom unmatched, the values cancel to 0.
        int[] implh2rmapdiff = new int[queryRmap.length];
        for (int i = 0; i < queryRmap.length; i++) {
            if (hit1[i] < 0) {
                implh2rmapdiff[i] += queryRmap[i];
                h1++;
            }
            if (hit2[i] < 0) {
                implh2rmapdiff[i] -= queryRmap[i];
                h2++;
            }
        }
        if (h1 != h2) {
        	return false;
        }
        
        //pairs the R group indexes of the unmatched positions of the two hits
        for (int i = 0; i < queryRmap.length; i++) {
            if (implh2rmapdiff[i] == 0) {
            	continue;
            }
            for (int j = i+1; j < queryRmap.length; j++) {
                if (implh2rmapdiff[j] + implh2rmapdiff[i] == 0) {
                    implh2rmapdiff[i] = 0;
                    implh2rmapdiff[j] = 0;
                    break;
                }
            }
            if (implh2rmapdiff[i] != 0) {
            	return false;
            }
        }
        
        return true;
    }


    /**
     * Checks if two ligand index arrays picked from different hits assign the same R group indexes
     * to the target atoms, and the same negative ids elsewhere.
     * Always false if their length is different.
     * @see #findAllLigandIds(int[][])
     * @see #findLigandIds(int[])
     */
    public boolean equivalentLigandIdArrays(int[] ligandIds1, int[] ligandIds2) {
        if (ligandIds1.length != ligandIds2.length) {
            return false;
        }
        for (int i = 0; i < ligandIds1.length; i++) {
            // Two R-rooted ids are compared by the R group index of their root R atom. Different R
            // atoms with the same index therefore count as equal.
            if (ligandIds1[i] >= 0 && ligandIds2[i] >= 0) {
                if (queryRmap[ligandIds1[i]] != queryRmap[ligandIds2[i]]) {
                    return false;
                }
            } else if (ligandIds1[i] != ligandIds2[i]) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns the R group index of each target atom: 0 for scaffold atoms, -1 for atoms not assigned to any ligand.
     */
    public int[] getTargetRMap(int[] ligandIds) {
        int[] map = new int[ligandIds.length];
        for (int i = 0; i < ligandIds.length; i++) {
        	int id = ligandIds[i];
        	switch (id) {
	        	case -2:
	                map[i] = -1;
	                break;
	            case -1:
	                map[i] = 0;
	                break;
	            default:
	                // The ids reaching this default branch are query R atom indexes taken from
	                // findLigandIds.
	                map[i] = queryRmap[id];
	                break;        		
        	}
        }
        return map;
    }


    /**
     * Same as <code>getTargetRMap()</code>, but as string using <code>RGroupDecomposition.SEPARATOR</code>,
     * with '-' for atoms not assigned to any ligand.
     * @see #getTargetRMap(int[])
     */
    public String getTargetRMapString(int[] ligandIds) {
    	StringBuffer b = new StringBuffer();
        for (int i = 0; i < ligandIds.length; i++) {
            if (i > 0) {
                b.append(SEPARATOR);
            }
            int id = ligandIds[i];
            switch (id) {
                case -2:
                    b.append('-');
                    break;
                case -1:
                    b.append('0');
                    break;
                default:
                    b.append(queryRmap[id]);
                    break;
            }
        }
        return new String(b);
    }


    /**
     * Returns a copy of the R group indexes of the query atoms (0 for non-R atoms).
     * @see #getUniformRMap(int, Molecule)
     * @see #getTargetRMap(int[])
     */
    public int[] getQueryRMap() {
        int[] map = new int[queryRmap.length];
        System.arraycopy(queryRmap, 0, map, 0, queryRmap.length);
        return map;
    }


    /**
     * Same as <code>getQueryRMap()</code>, but as string using <code>RGroupDecomposition.SEPARATOR</code>.
     * @see #getQueryRMap()
     */
    public String getQueryRMapString() {
        return StringUtil.arrayToString(queryRmap, SEPARATOR);
    }


    /**
     * Returns an array with <code>rmap</code> for each atom of <code>mol</code>, except for any atoms (<code>atno==112</code>), which get 0.
     */
    public static int[] getUniformRMap(int rmap, Molecule mol) {
        int[] maps = new int[mol.getAtomCount()];
        for (int i = 0; i < maps.length; i++) {
            maps[i] = mol.getAtom(i).getAtno() == 112 ? 0 : rmap;
        }
        return maps;
    }


    /**
     * Same as <code>getUniformRMap()</code>, but as string using <code>RGroupDecomposition.SEPARATOR</code>.
     * @see #getUniformRMap(int, Molecule)
     */
    public static String getUniformRMapString(int rmap, Molecule mol) {
        return StringUtil.arrayToString(getUniformRMap(rmap, mol), SEPARATOR);
    }


    private static void colorAtoms(Molecule mol, int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            // The set sequence is stored as colour+1, so getTargetRMap's -1 for unassigned atoms
            // becomes set 0.
            mol.getAtom(i).setSetSeq(colors[i]+1);
        }
    }


    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("R-Group Decomposition", licenseEnvironment);
    }


    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("R-Group Decomposition", licenseEnvironment);
    }


    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

}
