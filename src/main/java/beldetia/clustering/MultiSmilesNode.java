package beldetia.clustering;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * This class describes one type of a general cluster element
 * in the Jarp cluster graph. This class is a special variant of SmilesNode.
 * It keeps the watch of more occurancies of the same chemical structure
 * in multiple clusters. This can be, e.g. a tautomer of a compound already
 * handled.
 */
public class MultiSmilesNode extends SmilesNode implements MultiNode {
	/**
	 * Stores all the instances
	 */
	private Vector listOfInstances = null;
	/**
	 * Creates a new instance list containing only this node.
	 */
	private void initList() {
		// Capacity 2 with increment 2: most structures occur in only a couple of clusters, so the
		// list starts small and grows in steps of two.
		listOfInstances = new Vector (2,2);
		// The owning node is always element 0, so instance(0) on any member returns the first node
		// of the group.
		listOfInstances.add(this);
	}

	/**
	 * Default empty constructor
	 */
	public MultiSmilesNode () {
		super ();
	}

	/**
	 * Constructor : only a Molecule is required to construct this cluster graph element.
	 * The gragh is generated immediately.
	 * @param m Molecule from the Jarp structure has to be generated
	 */
	public MultiSmilesNode (Molecule m) {
		super(m);		
		initList();
	}

	/**
	 * Constructor : a Molecule and a structure graph of the molecule are required
	 * to construct this cluster graph element. The gragh is generated from Molecule m
	 * with respect to g graph structure.
	 * @param m Molecule from the structure is generated
	 * @param g graph structure of the cluster element with all node properties
	 */
	public MultiSmilesNode (Molecule m, MGraph g) {
		super(m, g);		
		initList();
	}
	/**
	 * Constructs a new instance of a MultiNode for an other cluster.
	 * The properties of the instance(0) node are copied and the new node
	 * is added to the instances of the given node.
	 * @param m MultiNode for copying
	 */
	public MultiSmilesNode (MultiNode m) {
		// The molecule comes from the given node, but properties are taken from instance(0) below,
		// which can be a different object than m.
		super( m.getMolecule() );
		MBaseNode copyNode = m.instance(0);		
		// A fresh container is used so that property changes on this copy do not reach the
		// container of instance(0).
		propertyContainer = new MPropertyContainer ();
		for (int i = 0; i<copyNode.getPropertyCount(); i++) {
			setPropertyObject(copyNode.getPropertyKey (i), copyNode.getPropertyObject(copyNode.getPropertyKey (i)));
		}
		// The list object is shared, not copied: every node in the group sees the same Vector, so
		// adding here also grows countInstances() of all siblings.
		listOfInstances = m.getInstances();
		listOfInstances.add(this);		
	}
	/**
	 * @return Instances of the node within different clusters
	 */
	public Vector getInstances() {
		return listOfInstances;
	}
	/**
	 * @return Number of the instances of the cluster node. (Identical structure of nodes
	 * in more clusters.)
	 */
	public int countInstances() {
		return listOfInstances.size();
	}
	/**
	 * @param i Number of the instance
	 * @return Returns the i-th instance
	 */
	public MBaseNode instance (int i) {
		// Out-of-range indexes, including negative ones, give null instead of throwing.
		if ((i<0) || (i>=countInstances()))
			return null;
		return (MBaseNode) listOfInstances.elementAt (i);
	}

  	/**
  	 * Loads the data from the stream.
  	 * @param in InputStream to read data from
  	 * @throws IOException 
  	 * @throws ClassNotFoundException 
  	 */
  	protected void loadNodeData (ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
		// The parent data must be read first because saveNodeData writes the group ID after the
		// parent data; reversing the order would misread the stream.
		super.loadNodeData (in, multiNodes);
		
		// multiNodes holds Object[2] entries of {Integer ID, first node read with that ID}, shared
		// across all nodes loaded from one stream.
		int multiID = in.readInt();
		int indexInMultiNodes = -1;
		for (int i=0; i<multiNodes.size(); i++) {
			// Only the first matching entry is kept; later duplicates of the same ID are ignored.
			if (indexInMultiNodes == -1 && ((Integer)((Object [])multiNodes.get(i))[0]).intValue() == multiID)
				indexInMultiNodes = i;
		}
		if (indexInMultiNodes == -1) {
			//This instance is not seen before:
			initList();
			Object [] insertMultiNode = new Object[2];
			insertMultiNode[0] = new Integer(multiID);
			insertMultiNode[1] = this;
			multiNodes.add(insertMultiNode);
		} else {//A MultiNode instance is seen before:
			//add the current instance to listOfInstances:
			MultiNode m = (MultiNode)((Object [])multiNodes.get(indexInMultiNodes))[1];
			// A repeat instance takes its SMILES and properties from the first node of the group,
			// so values read by super.loadNodeData for this node are replaced.
			Molecule molec = m.getMoleculeWithProperty();		
			smilesRepresent = molec.toFormat("smiles");
			// The property container is taken from the molecule rather than copied.
			propertyContainer = molec.properties();
			listOfInstances = m.getInstances();
			listOfInstances.add(this);					
		}
  	}

	/**
	 * Saves the node data followed by the identifier of the group of
	 * instances this node belongs to.
	 * @param out Object output stream to write downt he data
	 *
	 */  
	public void saveNodeData (ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes) throws IOException {
		super.saveNodeData (out, multiNodes, actualSerialForMultiNodes);

    	int indexInMultiNodes = -1;
		// A group is already registered if any member of this node's shared instance list is the
		// node stored in an entry.
		for (int i=0; indexInMultiNodes == -1&&i<multiNodes.size(); i++) 
			if (listOfInstances.indexOf(((Object [])multiNodes.get(i))[1]) != -1)
				indexInMultiNodes = i;
		if (indexInMultiNodes == -1) {
			Object [] insertMultiNode = new Object[2];
			insertMultiNode[0] = actualSerialForMultiNodes;
			insertMultiNode[1] = this;
			multiNodes.add(insertMultiNode);
			out.writeInt(actualSerialForMultiNodes.intValue() /*ID*/);
			// Only the local parameter is reassigned, so the caller's counter is unchanged and its
			// next call reuses the same value; a caller must advance the serial itself.
			actualSerialForMultiNodes = new Integer(actualSerialForMultiNodes.intValue()+1);
			
		} else {//A MultiNode instance is seen before:
			// Later members of a group write the ID of the first saved member, which loadNodeData
			// uses to rejoin them into one list.
			out.writeInt(((Integer)((Object [])multiNodes.get(indexInMultiNodes))[0]).intValue() /*ID*/);			
		}
	}

	public MBaseNode copy () {
		return new MultiSmilesNode (this);
	}
}
