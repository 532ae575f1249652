package beldetia.alchemist.metabolizer.moleculetree;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The AlchemistMoleculeTree node object, which describes the molecules 
 * under metabolization. 
 */
public class AlchemistMoleculeTreeNode extends DefaultMutableTreeNode {
	
	/**
	 * serialVersionUID value. 
	 */
	private static final long serialVersionUID = -518836374221676074L;
	
	/**
	 * The molecule exporting format, in SMILES format. 
	 */
	private static final String MOLECULE_FORMAT = "smiles:q";
	
	/**
	 * Describes, whether the molecule is excluded
	 * from the synthesis or not. 
	 */
	private boolean excluded = false;
	
	/**
	 * Describes, whether the node is loading or not. 
	 */
	private boolean loading = false;
	
	/**
	 * Describes, whether the nodes children are loaded or not.
	 */
	private boolean childrenLoaded = false;
	
	/**
	 * Descrives the node load percentage. 
	 */
	private int loadPercentage = 0;
	
	/**
	 * The additional properties of the molecules, like
	 * accumulation, synthesis code etc. 
	 */
	private Map<String, String> properties = null;
	
	/**
	 * Property keys copied from the molecule into the node by setMolecule and written back by
	 * getReaction and getMolecule. A key not listed here survives only in the node's map, never in
	 * the exported molecule.
	 */
	private static String[] SAVED_PROPERTIES = new String[] {
		"SYNTHESIS_CODE",
		"METABOLIZER_PARENTSYNTHESISCODE",
		"CHILDDEPTH",
		"METABOLIZER_SYNTHESISLEVEL",
		"ACCUMULATION",
		"PRODUCTION",
		"TRANSMISSIVITY",
		"EXACT_MASS",
		"STABILITY",
		"PARENTS",
		"SPEED_CATEGORY",
		"METABOLIC_TREE_COUNT"
	};

	/**
	 * Creates a new <code>AlchemistMoleculeTreeNode</code> for the given molecule. 
	 * 
	 * @param molecule the structure data of the node, in Molecule format. 
	 */
	public AlchemistMoleculeTreeNode(Molecule molecule){
		// The map must exist before setMolecule, which fills it; swapping these two lines throws a
		// NullPointerException.
		this.properties = new HashMap<String, String>();
		this.setMolecule(molecule);
	}
	
	/**
	 * Creates a new <code>AlchemistMoleculeTreeNode</code> with the given 
	 * synthesis code. 
	 * @param uniqueID the synthesis code of the node. 
	 */
	public AlchemistMoleculeTreeNode(String uniqueID){
		// The empty molecule gives a user object with no structure, so only the synthesis code
		// identifies this node.
		this(new Molecule());
		this.properties.put("SYNTHESIS_CODE", uniqueID);
	}
	
	/**
	 * Returns <code>true</code>, if the node is loading.
	 * 
	 * @return <code>true</code> if the node is loading.
	 */
	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Mark the node, that it is loading.
	 * 
	 * @param loading <code>true</code> if it is loading, and <code>false</code> otherwise. 
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Returns the load percentage of the node. 
	 * 
	 * @return the load percentage of the node. 
	 */
	public int getLoadPercentage() {
		return loadPercentage;
	}
	
	/**
	 * Sets the absolute load percentage of the node. 
	 * 
	 * @param loadPercentage the new load percentage of the node. 
	 */
	public void setLoadPercentage(int loadPercentage) {
		this.loadPercentage = loadPercentage;
	}
	
	/**
	 * Returns with the reaction of the node, that is, a one-step reaction, which 
	 * leads to the node molecule. 
	 * 
	 * @return the reaction of the node. 
	 */
	public Molecule getReaction(){
		Molecule newMol = new Molecule();
		try {
			// This compares references, not contents; an empty string built at runtime still
			// passes and reaches the importer, where a format error is swallowed.
			if (getUserObject().toString() != ""){
				// The user object holds the full SMILES text, so a stored reaction comes back as a
				// reaction here, unlike getMolecule.
				newMol = MolImporter.importMol(getUserObject().toString());
			}
		} catch (MolFormatException e) {}
		
		// put the additional properties to the reaction
		for (int i = 0; i < SAVED_PROPERTIES.length; i++)
			newMol.setProperty(SAVED_PROPERTIES[i], properties.get(SAVED_PROPERTIES[i]));
		
		// On import failure an empty molecule is returned that still carries the saved properties.
		return newMol;
	}
	
	/**
	 * Returns the node's molecule. The accumulated information 
	 * of the node (stability, accumulation, etc.) are also added. 
	 * 
	 * @return the node's molecule. 
	 */
	public Molecule getMolecule(){
		Molecule newMol = new Molecule();
		try {
			// This is a reference comparison, as in getReaction.
			if (getUserObject().toString() != ""){
				newMol = MolImporter.importMol(getUserObject().toString());
				// For a reaction, only the first product is returned; if there is none, the
				// reaction itself is kept.
				if(newMol.isReaction() && RxnMolecule.getReaction(newMol).getProduct(0) != null) {
					newMol = RxnMolecule.getReaction(newMol).getProduct(0);
				}
			}
		} catch (MolFormatException e) {}
		
		// put the additional properties to the molecule
        for (int i = 0; i < SAVED_PROPERTIES.length; i++)
			newMol.setProperty(SAVED_PROPERTIES[i], properties.get(SAVED_PROPERTIES[i]));
		
		// Properties with no stored value are set as null on the returned molecule.
		return newMol;
	}
	
	/**
	 * Sets the new molecule for the node. 
	 * 
	 * @param molecule the new molecule of the node. 
	 */
	public void setMolecule(Molecule molecule){
		// The whole structure is stored as SMILES text, reaction included, before any product
		// extraction below.
		setUserObject(molecule.toFormat(MOLECULE_FORMAT));
		
		// get and save the additional properties
		for (int i = 0; i < SAVED_PROPERTIES.length; i++)
			properties.put(SAVED_PROPERTIES[i], molecule.getProperty(SAVED_PROPERTIES[i]));
		
		// The exact mass is taken from the first product when one exists, so a reaction node
		// reports its product's mass.
		if(molecule.isReaction()){
			if(RxnMolecule.getReaction(molecule).getProduct(0) != null){
				molecule = RxnMolecule.getReaction(molecule).getProduct(0);
			}
		}
		
		// This overwrites any EXACT_MASS copied from the molecule above, so the stored mass always
		// matches the structure.
		properties.put("EXACT_MASS", String.valueOf(molecule.getExactMass()));
	}
	
	/**
	 * Returns <code>true</code>, if the node's children are added to the tree, and <code>false</code> otherwise. 
	 * 
	 * @return <code>true</code> if the node's children are added to the tree. 
	 */
	public boolean isChildrenLoaded() {
		return childrenLoaded;
	}
	
	/**
	 * Sets whether the nodes children are loaded or not. 
	 * 
	 * @param childrenLoaded <code>true</code> if the children are loaded, and <code>false</code> otherwise. 
	 */
	public void setChildrenLoaded(boolean childrenLoaded) {
		this.childrenLoaded = childrenLoaded;
	}

	/**
	 * Returns <code>true</code>, when the given node's synthesis 
	 * code is the same as this node's synthesis code. 
	 * 
	 * @param node the Alchemist MoleculeTree node. 
	 * @return return <code>true</code>, if the two nodes' synthesis codes are identical.
	 */
	public boolean equals(Object node){
		// Equality rests only on the synthesis code; the structure and flags are ignored. No
		// hashCode override is shown, so hash-based collections may treat equal nodes as distinct.
		if (node == null || !(node instanceof AlchemistMoleculeTreeNode))
			return false;
		// A node always equals itself; otherwise a null code on either side gives false.
		if (node == this)
			return true;
		if (((AlchemistMoleculeTreeNode)node).getUniqueID() == null)
			return false;
		return getUniqueID() != null && getUniqueID().equals(((AlchemistMoleculeTreeNode)node).getUniqueID());
	}

	/**
	 * Returns the property values of the node with the given key. 
	 * If there is no value for the given key, <code>null</code> is returned. 
	 * 
	 * @param key the given property key. 
	 * @return the property value to the key, or <code>null</code> if there is no value for the key.  
	 */
	public String getProperty(String key){
		return properties.get(key);
	}
	
	/**
	 * Returns the integer property value of the node, stored in 
	 * <code>properties</code> with the given key. 
	 * 
	 * @param key the key of the property.
	 * @return the integer property value of the node. 
	 */
	public int getPropertyInt(String key){
		String value = properties.get(key);
		
		try {
			// Missing or non-numeric values read as 0, which cannot be told apart from a stored 0.
			return value != null ? Integer.parseInt(value) : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Returns the float property value of the node, stored in 
	 * <code>properties</code> with the given key. 
	 * 
	 * @param key the key of the property.
	 * @return the float property value of the node. 
	 */
	public float getPropertyFloat(String key) {
		String value = properties.get(key);
		
		try {
			// Missing or unparsable values read as 0, for example "abc" gives 0.0.
			return value != null ? Float.parseFloat(value) : 0F;
		} catch (Exception e) {
			return 0F;
		}
	}
	
	/**
	 * Sets the property value to the node. If the <code>properties</code> 
	 * contains the given key, the old property value will be overwritten. 
	 * 
	 * @param key the key of the property value
	 * @param value the new property value. 
	 */
	public void setProperty(String key, String value){
		properties.put(key, value);
	}
	
	/**
	 * Sets the integer property value to the node. If the <code>properties</code> 
	 * contains the given key, the old property value will be overwritten. 
	 * 
	 * @param key the key of the property value
	 * @param value the new property value. 
	 */
	public void setProperty(String key, int value){
		properties.put(key, String.valueOf(value));
	}
	
	/**
	 * Sets the float property value to the node. If the <code>properties</code> 
	 * contains the given key, the old property value will be overwritten. 
	 * 
	 * @param key the key of the property value
	 * @param value the new property value. 
	 */
	public void setProperty(String key, float value){
		properties.put(key, String.valueOf(value));
	}
	
	/**
	 * Returns the synthesis code of the node's parent, or <code>null</code> 
	 * if the node doesn't have a parent (it is a root). 
	 * 
	 * @return the synthesis code of the parent of the node. 
	 */
	public String getParentID(){
		return properties.get("METABOLIZER_PARENTSYNTHESISCODE");
	}
	
	/**
	 * Sets the parents synthesis code of the node. 
	 * 
	 * @param parentID the synthesis code of the parent of the node. 
	 */
	public void setParentID(String parentID){
		properties.put("METABOLIZER_PARENTSYNTHESISCODE", parentID);
	}
	
	/**
	 * Stored as text under CHILDDEPTH, which is one of the saved keys, so it travels with the
	 * exported molecule.
	 */
	public void setChildrenDepth(int depth){
		setProperty("CHILDDEPTH", depth);
	}
	
	/**
	 * Reads 0 when the property is unset.
	 */
	public int getChildrenDepth(){
		return getPropertyInt("CHILDDEPTH");
	}

	/**
	 * Returns the synthesis code of the node, <code>null</code> 
	 * if the node doesn't have a synthesis code. 
	 * 
	 * @return the synthesis code of the node. 
	 */
	public String getUniqueID(){
		return getProperty("SYNTHESIS_CODE");
	}
	
	/**
	 * Sets the synthesis code of the node. 
	 * 
	 * @param id the synthesis code of the node. 
	 */
	public void setUniqueID(String id){
		setProperty("SYNTHESIS_CODE", id);
	}
	
	/**
	 * Returns the synthesis level of the node. 
	 * 
	 * @return the synthesis level of the node. 
	 */
	public int getSynthesisLevel(){
		return getPropertyInt("METABOLIZER_SYNTHESISLEVEL");
	}
	
	/**
	 * Returns the stability level of the node molecule. 
	 * 
	 * @return the stability level of the node molecule. 
	 */
	public int getStabilityLevel(){
		String stability = getProperty("STABILITY");
		if (stability != null){
			try {
				return Integer.parseInt(stability);
			} catch (NumberFormatException e) {
				// Unlike getPropertyInt, a missing or malformed stability gives -1, not 0.
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Returns with the accumulation of the node molecule. 
	 * 
	 * @return the accumulation of the node, in float format. 
	 */
	public float getAccumulation(){
		return getPropertyFloat("ACCUMULATION");
	}
	
	/**
	 * Sets the accumulation of the node molecule. 
	 * 
	 * @param accumulation the new accumulation of the node. 
	 */
	public void setAccumulation(float accumulation){
		setProperty("ACCUMULATION", accumulation);
	}
	
	/**
	 * Returns with the production value of the node, that is, 
	 * the formed-molecules in the synthesis. 
	 * 
	 * @return the production value of the node. 
	 */
	public float getProduction(){
		return getPropertyFloat("PRODUCTION");
	}
	
	/**
	 * Sets the production value of the node. 
	 * 
	 * @param production the new production value of the node. 
	 */
	public void setProduction(float production){
		setProperty("PRODUCTION", production);
	}
	
	/**
	 * Returns the synthesis code of the root node in which context the node was generated. 
	 * 
	 * @return the synthesis code of the root of the node. 
	 */
	public String getTreeRootSynthesisCode(){
		// The root's synthesis code is stored under the METABOLIC_TREE_COUNT key.
		return getProperty("METABOLIC_TREE_COUNT");
	}
	
	/**
	 * Sets the synthesis code of the root of the tree, the node belongs to. 
	 * 
	 * @param synthesisCode the synthesis code of the root, in which context the node was generated. 
	 */
	public void setTreeRootSynthesisCode(String synthesisCode){
		setProperty("METABOLIC_TREE_COUNT", synthesisCode);
	}

	/**
	 * Returns <code>true</code>, if the node is excluded from the 
	 * synthetic process. 
	 * 
	 * @return <code>true</code>, if the node is excluded from the synthesis process. 
	 */
	public boolean isExcluded() {
		return excluded;
	}
	
	/**
	 * Sets the node excluded status. 
	 * 
	 * @param excluded the new excludation status of the node. 
	 */
	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}
	
	/**
	 * Map iteration order is unspecified, so the order of the properties in this text can vary.
	 */
	@Override
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getName());
		buffer.append("[molecule=\"" + getUserObject().toString() + "\",");
		for (String key : properties.keySet()){
			buffer.append(key + "=\"" + properties.get(key) + "\", ");
		}
		buffer.append("isExcluded=\"" + excluded + "\",");
		buffer.append("isLoading=\"" + loading + "\",");
		buffer.append("loadPercentage=\"" + loadPercentage + "\",");
		buffer.append("isChildrenLoaded=\"" + childrenLoaded + "\"]");
		return buffer.toString();
	}
	
	/**
	 * With ignoreVirtuals set, a node whose first child's code starts with "virtual" counts as a
	 * leaf. Only the first child is checked, and a child with a null code does not count as
	 * virtual.
	 */
	public boolean isLeaf(boolean ignoreVirtuals){
		if(ignoreVirtuals){
			if (getChildCount() > 0)
				return ((AlchemistMoleculeTreeNode)getChildAt(0)).getUniqueID() != null && ((AlchemistMoleculeTreeNode)getChildAt(0)).getUniqueID().startsWith("virtual");
			else
				return true;
		} else
			return isLeaf();
	}
}
