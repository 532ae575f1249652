package beldetia.clustering.backend;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data store for MR Tree implementation. All editing operations need to be
 * externally synchronized. 
 */
public class MRTree {

	Log log = LogFactory.getLog(MRTree.class);
	
	/**
	 * Property key used for object properties when storing groups 
	 */
	
	public static final String GROUP_STORE_PROPERTY = "MRTREEGROUP";

	/**
	 * Property key used for string properties when storing groups
	 */
	
	
	public static final String GROUP_NAME_PROPERTY = "MRTREEGNAME";
	
	/**
	 * Leaf store contains all single leaves
	 */
	
	private StretchingEntityStore leaves;	
	
	/**
	 * Sequential store of group data. Each node holds the group object 
	 * and the group name.
	 */
	
	private StretchingEntityStore nodes;
	
	private int npi = -1;
	private int gnpi = -1;
	
	/**
	 * Index of raw molecule property. Used by clustering operations
	 */
	
	private int rmpi = -1;	
	
	/**
	 * Last imported set of leaves indexes 
	 */
	
	IntegerSet lastImportedIdx = null;
	
	/**
	 * Hooks for handling molecules read from SD input.
	 */
	
	public interface SDImporter {
		
		/**
		 * Creates the properties needed to store the given molecule.
		 * 
		 * @param m
		 * @param sp
		 */
		
		public void createLeavesProperties(Molecule m, StoreProperties sp);
		
		/**
		 * Retrieves molecule of raw properties (tokens) for molecule 
		 * entity.     
		 * 
		 * @param le
		 * @return
		 */
		
		public Molecule retrieveRawMolecule(Molecule le);	
	}
	
	/**
	 * Called for each new leaf added to the tree.  
	 */
	
	public static interface Preprocessor {
		public void processNewNode(MRTree tree, Entity leaf, Molecule rawMolecule);
	}
	
	/**
	 * Constructs molecules from leaves or groups on export.
	 */
	
	public static interface SDExporter {
		public Molecule constructBLMolecule(Entity leaf, Molecule rawMolecule);
		public Molecule constructGroupMolecule(EntityGroup group, String groupName);
	}
	

	/**
	 * Imports all structures from SD file. Imported structure are appended to any present
	 * already in leaves.    
	 * 
	 * @param name of SD file
	 * @param monitorProgress 
	 * 
	 * @throws IOException
	 */
	
	public void importStructures(String name, boolean monitorProgress) throws IOException {
		importStructures(name,monitorProgress,null);		
	}
	
	/**
	 * Imports all structures from SD file. Imported structure are appended to any present
	 * already in leaves.    
	 * 
	 * @param name of SD file
	 * @param monitorProgress 
	 * @param pproc preprocessor to be called for each imported molecule
	 * 
	 * @throws IOException
	 * 
	 * @return the number of imported molecules
	 */
	
	public int importStructures(String name, boolean monitorProgress, Preprocessor pproc) throws IOException {
		if(log.isDebugEnabled()) {
			log.debug("importStructures(" + name + ")");
		}
		
		InputStream is = StoreIO.getInputStream(name,monitorProgress);
		StoreIO io = new StoreIO(is);		
		
		EntityStore<Entity> s = io.getStore();
		
		if(leaves == null) {
			if(log.isTraceEnabled()) {
				log.trace("Construct leaves store");
				log.trace("New estimated obj property count: " + (s.getStringPropertyCount() + 1));
			}
			// The object property count is one more than the source's string property count; the
			// stretching store grows past this estimate when more are added.
			leaves = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, s.getStringPropertyCount() + 1);
		}
		
		Vector<EPropDesc> ip = s.properties().getProperties();
		Map<EPropDesc,EPropDesc> read2leaves = new HashMap<EPropDesc,EPropDesc>();
					
		StoreProperties lsp = leaves.properties();
		
		if(log.isTraceEnabled()) {
			log.trace("Map imported properties to leaves");
		}		
		
		for (EPropDesc i : ip) {
			if(log.isTraceEnabled()) {
				log.trace("Imported property: " + i);
			}
			// Properties are matched by name only; an existing leaves property keeps its own type
			// and bit count.
			EPropDesc lp = lsp.getProperty(i.getName());
			if(lp == null) {
				lp = lsp.addProperty(i.getType(), i.getName(), i.getBitSetBitCount());
				if(log.isTraceEnabled()) {
					log.trace("New property allocated");
				}
			}
			if(i.getName().equals("MOLECULE")) {
				if(log.isTraceEnabled()) {
					log.trace("Raw molecule property");
				}
				// rmpi records the index of "MOLECULE" in the leaves store, which getRawMolecule
				// reads.
				rmpi = lp.getPropertyIndex();
			}
			if(log.isTraceEnabled()) {
				log.trace("Associated leave property: " + lp);
			}
			read2leaves.put(i,lp);		
		}
		if(log.isTraceEnabled()) {
			log.trace("Place imported entites to the leaves store");
		}
		
		if(lastImportedIdx == null) {
			// Capacity covers every index that can exist after this import: leaves already present
			// plus the s.size() new ones, plus one. With 10 leaves and 5 imported that is 16.
			lastImportedIdx = new SimpleIntegerSet(s.size(),leaves.size() + s.size() + 1);
		} else {
			lastImportedIdx.ensureCapacity(s.size(),leaves.size() + s.size() + 1);
		}
		
		int importedCount = 0;
		
		for (Entity e : s) {			
			if(log.isTraceEnabled()) {
				log.trace("Imported entity: " + e);
			}
			importedCount++;
			EntityProperties ep = e.properties();
			Entity nl = leaves.add();
			// The index is taken from the leaf's own store, so lastImportedIdx names positions in
			// leaves and grows across calls until clearLastImportedIndex is called.
			lastImportedIdx.add(nl.getStore().indexOf(nl));
			EntityProperties nlp = nl.properties();
			for (EPropDesc i : ip) {
				EPropDesc lp = read2leaves.get(i);
				// Values are copied by property descriptor, so a name already present in leaves is
				// reused and new names were added before this loop.
				nlp.getProperty(lp).setValue(ep.getProperty(i).getValue());
			}
			if(log.isTraceEnabled()) {
				log.trace("New leave entity: " + nl);
			}
			if(pproc != null) {
				if(log.isDebugEnabled()) {
					log.debug("Invoke preprocessor");
				}
				// The preprocessor runs after all properties of the leaf are set, so it sees the
				// raw molecule just copied.
				pproc.processNewNode(this,nl,getRawMolecule(nl));
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("importStructures() finished. Imported: " + importedCount);
		}
		
		return importedCount;
	}

	/**
	 * Adds single molecule to leaves. Molecule clone, name and properties
	 * are added
	 * 
	 * @param m
	 * @param pproc
	 */
	
	public Entity addMolecule(Molecule m,Preprocessor pproc) { 
		if(log.isDebugEnabled()) {
			log.debug("Add single molecule");
		}
		
		if(leaves == null) {
			if(log.isTraceEnabled()) {
				log.trace("Construct leaves store");
				log.trace("New estimated obj property count: " + (m.getPropertyCount() + 2));
			}
			// Sized from the molecule's property count plus one, though the trace above reports
			// plus two.
			leaves = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, m.getPropertyCount() + 1);
		}
		
		Entity nl = leaves.add();
		
		if(lastImportedIdx == null) {
			lastImportedIdx = new SimpleIntegerSet();
		}
		
		// This path takes the index from nl.getIndex(), while importStructures asks the store for
		// it.
		lastImportedIdx.add(nl.getIndex());
		
		StoreProperties p = leaves.properties();
		
		EntityProperties ep = nl.properties();
		
		EPropDesc rm = p.getOrAddProperty(PropertyTypes.OBJECTPROP,"MOLECULE",0);
		rmpi = rm.getPropertyIndex();
		Molecule mc = m.cloneMolecule();
		// The stored clone has no properties; they are kept separately below as RAWPROP string
		// properties.
		mc.clearProperties();
		ep.getProperty(rm).setValue(mc);
		
		EPropDesc mn = p.getOrAddProperty(PropertyTypes.STRINGPROP,"MOLNAME",0);
		// The name is read from the original molecule, since the clone is only used as the raw
		// molecule.
		ep.getProperty(mn).setStringValue(m.getName());

		for(int i = 0 ; i < m.getPropertyCount(); i++) {
			String pi = m.getProperty(m.getPropertyKey(i));
			// Each SD property becomes a string property named with the RAWPROP prefix, created on
			// first use and shared by later molecules.
			EPropDesc pp = p.getOrAddProperty(PropertyTypes.STRINGPROP,"RAWPROP" + m.getPropertyKey(i),0);
			ep.getProperty(pp).setStringValue(pi);
		}
		
		if(log.isTraceEnabled()) {
			log.trace("New leave entity: " + nl);
		}
		
		if(pproc != null) {
			// The preprocessor gets the property-free clone, the same object stored in the leaf.
			pproc.processNewNode(this,nl,mc);
		}
		
		return nl;
	}
	
	/**
	 * Stores reference to last imported set of indeces as named group
	 * 
 	 * @param name - name of the group
	 * @param storeGroup 
	 * 
	 */
	
	public EntityGroup selectLastImported(boolean storeGroup, String name) {
		
		return select(new SelectionExpression() {
			@Override
			public EntityGroup select(EntityStore leaves, EntityProperties properties) {
				// The group must be built over this tree's leaves store because lastImportedIdx
				// holds indexes into it.
				if(leaves != MRTree.this.leaves) {
					throw new UnsupportedOperationException("Inconsistency error.");
				}
				// The group is built from lastImportedIdx itself, so clearing or later imports
				// change what a stored group reports.
				return new ArbitraryEntityGroup(leaves,lastImportedIdx,properties);
			}			
		},storeGroup,name);
	}

	/**
	 * Clears last imported indexes
	 */
	
	public void clearLastImportedIndex() {
		// Throws if nothing was ever imported or added, since lastImportedIdx is still null then.
		lastImportedIdx.removeAll();
	}
	
	/**
	 * Stores reference to selection expression results as named group for later
	 * use or just evaluates the expression
	 * 
	 * @param expr - expression to be evaluated upon leaves store
	 * @param storeGroup - false if result is needed only for immediate internal use, true if export and post processing expected
	 * @param name - name of the group
	 * 
	 * @return group created; not stored if storeGroup is false
	 */
	
	public EntityGroup select(SelectionExpression expr,boolean storeGroup,String name) {
		if(!storeGroup) {
			// Without storing, no node is created and the expression gets null properties.
			return expr.select(leaves,null);
		} else {
			ensureNodes();
			// The node is added before evaluating the expression so the group can be given that
			// node's properties.
			Entity ne = nodes.add();
			EntityGroup g = expr.select(leaves,ne.properties());
			ne.flatProperties().setObjectProperty(npi,g);
			ne.flatProperties().setStringProperty(gnpi, name);
			// The group is read back through its node index, which is the value getGroup(int)
			// accepts.
			return getGroup(nodes.indexOf(ne));
		}
	}

	/**
	 * Shortcut methods for node store initialization
	 */

	private void ensureNodes() {
		
		if(nodes == null) {
			// Nodes hold exactly one object property for the group and one string property for its
			// name.
			nodes = StretchingEntityStore.constructDefaultStretchingStore(0, 0, 0, 0, 2);
			npi = nodes.addObjectProperties(new String[] {GROUP_STORE_PROPERTY})[0];
			gnpi = nodes.addStringProperties(new String[] {GROUP_NAME_PROPERTY})[0];
		}
	}
	
	
	/**
	 * Returns group properties
	 * @return
	 */
	
	public StoreProperties getGroupsProperties() {
		// Creates the nodes store on first access so callers always get a properties object.
		ensureNodes();
		return nodes.properties();
	}
	

	/**
	 * Returns first group matching the given query
	 * @param q
	 * 
	 * @return matching group or null
	 */
	
	public EntityGroup getGroup(final PQValue q) {
		
		// Returns the first match in insertion order. getGroupCount throws if no group was ever
		// stored.
		for (int i = 0; i < getGroupCount(); i++) {
			EntityGroup gi = getGroup(i);
			EPropValue p = gi.properties().getProperty(q);
			if(q.match(p)) {
				return gi;
			}
		}
		
		return null;
	}		

	
	/**
	 * Constructs random access iterator for all groups with given name
	 * 
	 * @param name
	 * @return
	 */
	
	public RAIterator<EntityGroup> getGroups(final String name) {
		ensureNodes();
		// Builds a query on the group name property, so the iterator matches groups by exact name.
		EPropDesc np = nodes.properties().getProperty(PropertyTypes.STRINGPROP,gnpi);
		PQValue pq = new SimplePQValue(np);		
		pq.setStringValue(name);
		
		return getGroups(pq);
	}
	
	/**
	 * Constructs random access iterator for all groups matching given query
	 * 
	 * @param q
	 * @return
	 */
	
	public RAIterator<EntityGroup> getGroups(final PQValue q) {
		
		return new SimpleRAIterateAccess<EntityGroup>(new IterateAccess<EntityGroup>() {

			
			int i = 0;
			
			@Override
			public int getCC() {
				return nodes.getCC();
			}

			@Override
			public EntityGroup fetchNext() {
				
				// The group count is re-read on each step, so groups added during iteration are
				// also visited.
				while(i < MRTree.this.getGroupCount()) {
					EntityGroup gi = MRTree.this.getGroup(i++);
					EPropValue p = gi.properties().getProperty(q);
					if(q.match(p)) {
						return gi;
					}
				}
				
				// null marks the end of the iteration.
				return null;
			}

			@Override
			public void reset() {
				// reset restarts the scan from the first group.
				i = 0;
			}
			
		});		
	}
	
	/**
	 * Get group by internal index
	 * 
	 * @param groupIndex
	 * @return group object 
	 */
	
	public EntityGroup getGroup(int groupIndex) {
		Entity e = nodes.getEntity(groupIndex);
		return (EntityGroup) e.flatProperties().getObjectProperty(npi);
	}
	
	/**
	 * Get group by name
	 * 
	 * @param groupName
	 * @return group object or null
	 */
	
	public EntityGroup getGroup(String groupName) {
		// Reads the size field directly; getGroupName throws if a stored group has a null name.
		for (int i = 0; i < nodes.size; i++) {
			if(getGroupName(i).equals(groupName)) {
				return getGroup(i);
			}
		}
		return null;
		
	}
	
	/**
	 * Get number of stored groups
	 * @return
	 */
	
	public int getGroupCount() {
		return nodes.size();
	}
	
	/**
	 * Get total leaves count
	 * @return
	 */
	
	public int getLeavesCount() {
		return leaves.size();
	}
	
	/**
	 * Get leaf at specified index
	 * @param i
	 * @return
	 */
	
	public Entity getLeaf(int i) {		
		return leaves.getEntity(i);
	}
	
	/**
	 * Get name of i-th stored group
	 * @param i
	 * @return
	 */
	
	public String getGroupName(int i) {
		return nodes.getEntity(i).flatProperties().getStringProperty(gnpi);
	}
	
	/**
	 * Returns raw molecule about input tokens of the given entity 
	 * 
	 * @param l
	 * 
	 * @return raw molecule or null
	 */
	
	public Molecule getRawMolecule(Entity l) {
		// Returns whatever object sits at rmpi, or fails the cast if that property holds something
		// else.
		return (Molecule) l.flatProperties().getObjectProperty(rmpi);
	}
	
	/**** Selection expresions ****/
	
	/**
	 * Selects all in store
	 */
	
	public static final SelectionExpression SELECT_ALL = new SelectionExpression() {
		@Override
		public EntityGroup select(EntityStore leaves, EntityProperties properties) {
			// The group starts empty and addAll then takes every leaf present at selection time.
			ArbitraryEntityGroup g = new ArbitraryEntityGroup(leaves,properties);
			g.addAll();
			return g;
		}
	};
	
	/**
	 * Selects nothing
	 */
	
	public static final SelectionExpression SELECT_NONE = new SelectionExpression() {
		@Override
		public EntityGroup select(EntityStore leaves, EntityProperties properties) {
			return new ArbitraryEntityGroup(leaves,properties);
		}
	};
	
	/**
	 * Creates an empty tree node group
	 */
	
	public static final SelectionExpression SELECT_EMPTY_TREENODE = new SelectionExpression() {
		@Override
		public EntityGroup select(EntityStore leaves, EntityProperties properties) {
			// The tree node group starts empty.
			return new TreeNodeEntityGroup(leaves,properties);
		}
	};

	/**** Export methods ****/
	
	
	public void exportSD(EntityGroup g, SDExporter e) {
	}

}
