package beldetia.clustering.gui;

import beldetia.clustering.MBaseNode;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

/**
* This class wraps the {@link MBaseNode} for convenience.
*/

public class MWrapNode {

	/**
	* Node which is wrapped
	*/
	private MBaseNode node;
	/**
	* Children of this Wrapobject, there are wrapped too
	*/
	private MWrapNode[] children;
	
	/**
	* Calculated once at the constructor.
  	*/
	private int propertyCount;

	/**
	* The pane with the molecule in it.
	*/
	private MViewPane pane = null;

	/**
	* Constructor.
  	* @param nod the origin, which is wrapped.
  	*/
	public MWrapNode(MBaseNode nod) {
		// The whole visible subtree is wrapped eagerly by recursion, so very deep trees can
		// exhaust the stack.
		node = nod;
		int numOfChld = node.visibleChildCount();
		// A node with no visible children keeps children null. Every method that loops over
		// children checks for that.
		children = (numOfChld == 0) ? null : new MWrapNode[node.visibleChildCount()];
		if (numOfChld != 0){
			// Visible children are walked as a chain: the first visible child, then each visible
			// follower, for visibleChildCount steps.
			MBaseNode tmp = nod.getFirstVisibleChild();
			children[0] = new MWrapNode(tmp);
			for (int i = 1; i < children.length; i++) {
				tmp = tmp.getVisibleFollower();
				children[i] = new MWrapNode(tmp);
				}
			}
		// Read once here, so range properties added to the graph later are not reflected in
		// getPropertyCount.
		propertyCount = node.getGraph().getRangePropertyCount();
		}
		
	/**
	* Clears the references when the object is finalized.
  	*/
	protected void finalize() throws Throwable {
		super.finalize();
		children = null;
		node = null;
		pane = null;
		}

	/**
	* Returns the original object.
  	* @return original.
  	*/
	public MBaseNode getNode() {return node;}

	/**
	* Returns how many children the node has.
  	* @return the number of children.
  	*/
	public int getChildCount() {return (children == null) ? 0 : children.length;}

	/**
	* Returns a child.
  	* @return A child, also a WrapObject.
  	*/
	public MWrapNode getChild(int i) {return children[i];}

	/**
	* Returns the child which has the number.
  	* @return the child as Normal MBaseNode class.
  	*/
	public MBaseNode getChildNode(int i){return getChild(i).getNode();}

	/**
	* toString, returns the ID property of the HNode-s leafs, or the number of the node
  	* if it is not a leaf.
  	*/
	public String toString(){
		try{
		return (getChildCount() == 0) ? getNode().getProperty("ID") : ("" + getNode().getID());
		} catch (NullPointerException e) {return super.toString();}
		}
	
	/**
	* The method returns the viewpane witch display the molecule inside the node.
	* @return the pane.
	*/
	public MViewPane getViewPane(){
		if (pane == null){
			pane = new MViewPane();
			String viewParams = "rows=1\ncols=1\nborder=1\nlayout=:1:1:M:1:0:1:1:c:b:1:1\nparam=:M:100:1"+
				"00\n";
			pane.setParams(viewParams);
			pane.setEditable(0);
			pane.setSelectable(false);
			pane.setDetachable(false);
			// If the node has no molecule, the pane is returned empty.
			Molecule tmpmol = node.getMoleculeWithProperty();
			if (tmpmol != null){
				pane.setM(0,tmpmol);
				}
			}
		return pane;
		}

	/**
	* Returns the number of range properties of the graph.
  	* @return number of range properties.
  	*/
	public int getPropertyCount() {return propertyCount;}	

	/**
	* Convenience for the MBaseGraph method.
  	* @return the global min of i-th property.
  	*/
	public Object getPropertyGlobalMin(int i) throws IllegalArgumentException {
		return getNode().getGraph().getPropertyMin(getNode().getGraph().getRangePropertyKey(i));
		}

	/**
	* Convenience for the MBaseGraph method.
  	* @return the global max of i-th property.
  	*/
	public Object getPropertyGlobalMax(int i) throws IllegalArgumentException {
		return getNode().getGraph().getPropertyMax(getNode().getGraph().getRangePropertyKey(i));
		}

	/**
	* Convenience for the MBaseGraph method.
  	* @return the local min of i-th property.
  	*/
	public Object getPropertyMin(int i) throws IllegalArgumentException {
		return getNode().getGraph().getPropertyMin(getNode().getGraph().getRangePropertyKey(i),getNode());}

	/**
	* Convenience for the MBaseGraph method.
  	* @return the local max of i-th property.
  	*/
	public Object getPropertyMax(int i) throws IllegalArgumentException {return getNode().getGraph().getPropertyMax
			(getNode().getGraph().getRangePropertyKey(i),getNode());}

	/**
	* Convenience for the MBaseGraph method.
  	* @return the average of i-th property.
	**/
	public Object getPropertyAverage(int i) throws IllegalArgumentException {
		return getNode().getGraph().getPropertyAverage(getNode().getGraph().getRangePropertyKey(i),getNode());}

	/**
	* Convenience for the MBaseGraph method.
  	* @return the i-th property.
  	*/
	public Object getProperty(int i) {
		return getNode().getGraph().getProperty((getNode().getGraph().getRangePropertyKey(i)),getNode());}

	/**
	* Convenience for the MBaseGraph method.
  	* @return the i-th property type.
  	*/
	public int getPropertyType(int i) throws IllegalArgumentException {
		// Unlike the methods above, this indexes getRangePropertyIndices directly. An index
		// outside that array throws ArrayIndexOutOfBoundsException instead of
		// IllegalArgumentException.
		return getNode().getGraph().getPropertyType(getNode().getGraph().getRangePropertyIndices()[i]);}

	/**
	* Convenience for the MBaseGraph method.
  	* @return the i-th property string key.
  	**/
	public String getPropertyKey(int i){
		return getNode().getGraph().getPropertyKey(getNode().getGraph().getRangePropertyIndices()[i]);}

	/**
	* Sorts recursively.
  	* @param propertyKey string key which will be used as sorting basis.
  	*/
	public void sortRecursively(String propertyKey) throws IllegalArgumentException{
		for (int i = 0; i < getNode().getGraph().getPropertyCount();i++){
			if (getNode().getGraph().getPropertyKey(i).equals(propertyKey)){
				sortRecursively(i);
				return;
				}
			}
		throw new IllegalArgumentException("No such property");
		}

	/**
	* Sorts recursively.
  	* @param propertyNumber index of the property which will be used as sorting basis.
  	*/
	public void sortRecursively(int propertyNumber) throws IllegalArgumentException {
		if (children == null || children.length < 1) return;
		for (int i = 0; i < children.length; i++){
			for (int j = children.length-1; j > i; j-- ){
				String proper_i = getChild(i).getNode().getProperty(getNode().getGraph().getPropertyKey(propertyNumber));
				String proper_j = getChild(j).getNode().getProperty(getNode().getGraph().getPropertyKey(propertyNumber));
				try{
					if (Long.parseLong(proper_i) > Long.parseLong(proper_j)){
						MWrapNode change = children[i];
						children[i] = children[j];
						children[j] = change;
						}
					} catch (NumberFormatException e) {
						if (proper_i.compareTo(proper_j) > 0){
							MWrapNode change = children[i];
							children[i] = children[j];
							children[j] = change;
							}
					}
				}
			}
		for (int i = 0; i < children.length; i++){
			getChild(i).sortRecursively(propertyNumber);
			}
		}

	/**
	* A recursive method for the sorting.
  	* @return the size
  	*/
	private int calculateSize(){
		if (children == null || children.length < 1) return 1;
		if (children.length == 1 && (children[0].children == null || children[0].children.length < 1)) return children.length;
		int siz = 0;
		for (int i = 0; i < children.length; i++){
			siz += children[i].calculateSize();}
		return siz;
		}

	/**
	* Sorts recursively by the number of the nodes which are connected to the clicked one.
  	*/
	public void sortRecursivelyBySize() throws IllegalArgumentException {
		if (children == null || children.length < 1) return;
		for (int i = 0; i < children.length; i++){
			for (int j = children.length-1; j > i; j-- ){
				if (children[i].calculateSize() < children[j].calculateSize()){
					MWrapNode change = children[i];
					children[i] = children[j];
					children[j] = change;
					}
				}
			}
		for (int i = 0; i < children.length; i++){
			getChild(i).sortRecursivelyBySize();
			}
		}
	}
