/*
 * Keeps a layered tree of MBaseNode instances under an invisible root node, where the children of
 * each node form a circular list: a walk starts at getFirstChild() and follows getFollower() until
 * it reaches the first child again. Clusters get IDs from the nextClusterID counter when they are
 * added. Marking, coloring, hiding, searching and counting all walk that circular child list
 * recursively. Node properties are stored on the nodes as strings, and the parallel arrays
 * propertyKeys and propertyTypes give each key a declared type, which decides how values are
 * parsed for searches, min/max/average and interval histograms. Nodes attached to markedList can
 * be stepped through with a shared cursor, and the whole graph can be written as a versioned
 * binary stream, as SMILES lines or as a dot digraph.
 */
package beldetia.clustering;

import beldetia.clustering.scaffolding.logging.LogHistory;
import beldetia.marvin.modelling.util.U;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>MGraph</b> is a graph like structure (a mixture of tree and list)
 * containing a layered set of MBaseNode instances:<br>
 *  -Next to every MBaseNode there is a special MBaseNode called 'follower' building a
 *   circular list with other nodes next to each other. With such additional connectivity
 *   circular iterations could be fulfilled across this tree-like structure.<br>
 *  -Every MBaseNode instance can store arbitrary string properties.
 */

public class MGraph {

	Log log = LogFactory.getLog(MGraph.class);
    /**
     * Trace messages from the constructor and setProperties go through this wrapper, and only when
     * the wrapped log has trace enabled, so the stack-trace Throwable is not built otherwise.
     */
    public Log logh = new LogHistory(log,"MGraph history log",true);

    /**
     * Property keys written by setNodeProperties(): leaves get ID, RECOVERY_ID and CLUSTER_MEMBER,
     * nodes with children get CLUSTER_ID and ELEMENT_COUNT, and all nodes get HIERARCHY_ID plus
     * PARENT_ID when they have a parent; saveSmiles and saveDotFormat read ID and CLUSTER_ID back.
     */
    public final static String ID = "ID";
    public final static String PARENT_ID = "ParentID";
    public final static String CLUSTER_ID = "ClusterID";
    public final static String ELEMENT_COUNT = "ElementCount";
    public final static String CLUSTER_MEMBER = "Cluster.Member";
    public final static String RECOVERY_ID = "RecoveryID";
    public final static String HIERARCHY_ID = "HierarchyID";

    /**
     * Type codes stored in propertyTypes. Codes 0..2 are numeric and count as range properties
     * through RANGE_TYPE_UPPER_BORDER; OTHER_TYPE values are only matched by string equality in
     * searches.
     */
    public final static int FLOAT_TYPE = 0;
    public final static int DOUBLE_TYPE = 1;
    public final static int INT_TYPE = 2;
    public final static int OTHER_TYPE = 3; //valid for STRINGS only

    /**
     * Property types up to this value are numeric (ranged) properties.
     */
    private static final int RANGE_TYPE_UPPER_BORDER = 2;
    
    //////////////////////////////////////////////////////////////////////
    // Members to handle graph tree structure
    //////////////////////////////////////////////////////////////////////

    private transient MBaseNode root = null;
	/**
	 * Filled by attachToMarkedList and emptied by unattachFromMarkedList or unmarkAllNodes;
	 * insertion order is the order firstMarked/nextMarked return. The Vector starts with room for
	 * 500 entries and grows by 500.
	 */
	private transient Vector   markedList;

    /**
     * Cursor into markedList shared by firstMarked, hasNextMarked and nextMarked, so only one
     * marked-node walk can be in progress at a time; writeOutMarkedNodes and hideMarkedNodes reset
     * it through firstMarked().
     */
    private transient int position = 0;
    /**
     * ID handed out by the addCluster overloads that take no explicit ID, advanced after each use;
     * saveGraph and loadGraph carry it, and keepLeavesOnly overwrites it.
     */
    private transient int nextClusterID = 1; //highest cluster ID

    /**
     * Running leaf counter for setNodeProperties(): reset to 1 there and advanced once per leaf
     * across all top-level clusters, so RECOVERY_ID values are unique over the whole graph.
     */
    private int recoveryID;

	/**
	 * Leaf counter within one top-level cluster, reset to 1 per processed cluster and zero-padded
	 * into CLUSTER_MEMBER.
	 */
	private int memberID;

	/**
	 * Per-interval flags from the last interval-count call: entry j is true when at least one
	 * marked node fell into interval j. Each interval method sets it to null first, so an early
	 * null return leaves it null.
	 */
	private transient boolean[] markedInIntervals = null;

	/**
	 * Parallel arrays: propertyTypes[i] is the type of propertyKeys[i]. Both are null after the
	 * no-argument constructor; getPropertyCount treats null as zero.
	 */
	private transient String[] propertyKeys = null;
	private transient int[] propertyTypes = null;


    //////////////////////////////////////////////////////////////////////
    // Methods to handle graph tree structure
    //////////////////////////////////////////////////////////////////////

	public MGraph() {
        // Builds a graph without a property schema.
        this(null,null);
	}
    public MGraph(String[] propKeys, int[] propTypes) {
        if(log.isTraceEnabled()) {
            logh.trace("Constructor call",new Throwable().fillInStackTrace());
            logh.trace(U.sel(propTypes));
        }

		// The root is a node owned by this graph; its children are the top-level clusters and it
		// takes part in none of the results as a cluster itself.
		root = new MBaseNode(this);
        markedList = new Vector(500, 500);
        markedList.clear();

        // The arrays are stored by reference, so later changes by the caller show up in this
        // graph.
        setProperties(propKeys,propTypes);
    }

    /**
     * Drops the tree and the marked list without calling onRemove() on the nodes, unlike clear().
     */
    public void onRemove() {
		root = null;
		markedList.clear();
	}

	protected void finalize() throws Throwable {
		super.finalize();
		root = null;
		markedList.clear();
	}

    /**
     * Without a parent the cluster becomes a top-level child of root; without an ID it takes
     * nextClusterID.
     */
    public void addCluster(MBaseNode cluster) {
        addCluster(root, cluster);
    }
    public void addCluster(MBaseNode cluster, int clusterID) {
        addCluster(root, cluster, clusterID);
    }
    public void addCluster(MBaseNode parent, MBaseNode cluster) {
        // On a fresh graph successive calls give IDs 1, 2, 3...; the explicit-ID overloads leave
        // the counter untouched.
        addCluster(parent, cluster, nextClusterID);
        nextClusterID++;
    }
    /**
     * The child is linked into the parent's list first and then receives its ID.
     */
    public void addCluster(MBaseNode parent, MBaseNode cluster, int clusterID) {
        parent.addChild(cluster);
        cluster.setID(clusterID);
    }

    /**
     * Unlike addCluster, no ID is assigned to the node here.
     */
    public void addNode(MBaseNode node) {
        addNode(root, node);
    }
    public void addNode(MBaseNode parent, MBaseNode node) {
        parent.addChild(node);
    }

	/**
	 * Replaces the root without notifying the old nodes; markedList and nextClusterID are left as
	 * they are.
	 */
	public void dropOldRoot(){root = new MBaseNode(this);}

    /**
     * Gives every node, root included, an onRemove() call and then starts over with an empty root;
     * markedList is not touched here.
     */
    public void clear() {
        if(log.isTraceEnabled()) {
            logh.trace("clear()");
        }
        // An empty tree has nothing to notify.
        if(root.getFirstChild()!=null) clearNodeData();
		root = new MBaseNode(this);
    }
    /**
     * All nodes are collected first and onRemove() runs afterwards, so the walk over the follower
     * links is finished before any node is changed.
     */
    private void clearNodeData() {
		if (!root.hasChildren()) {
			return;
		}
        ArrayList nodes = new ArrayList();
        putNodesToList(root, nodes);
        for (int i = 0; i < nodes.size(); i++) {
            ((MBaseNode) nodes.get(i)).onRemove();
        }
    }
    /**
     * Preorder walk: the node itself, then the first child's subtree, then each follower's subtree
     * until the loop comes back to the first child.
     */
    private void putNodesToList(MBaseNode node, ArrayList nodes) {
        nodes.add(node);
        if (!node.hasChildren()) {
            return;
        }
        MBaseNode cnode = node.getFirstChild();
        putNodesToList(cnode, nodes);
        MBaseNode tmp;
        // The circular list has no end marker, so the loop stops when the follower is the first
        // child again.
        for (tmp = cnode.getFollower(); tmp != cnode; tmp = tmp.getFollower()) {
            putNodesToList(tmp, nodes);
        }
    }

	/**
	 * Returns the depth of the graph.
	 */
	public int getDepth(){
		// Follows only first children, so the result is the length of the leftmost path; it equals
		// the depth of every leaf only when the tree is layered evenly. Root with clusters holding
		// leaves gives 2, an empty root gives 0.
		int depth = 0;
		MBaseNode tmp = root;
		while (tmp.getFirstChild() != null){
			depth++;
			tmp = tmp.getFirstChild();
		}
		return depth;
    }

    /**
     * Marks the node. Marked nodes are kept in an internal Vector
     * (called markedList) from where they are removed by unmarkAllNodes().
     */
    public void markNode(MBaseNode nod) {
		// Only calls nod.mark(); markedList changes only through attachToMarkedList,
		// unattachFromMarkedList and unmarkAllNodes.
		nod.mark();
	}
    /**
     * No duplicate check: attaching a node twice lists it twice and makes the marked count larger.
     */
    public void attachToMarkedList(MBaseNode nod) {
		markedList.add(nod);
	}
    public void unmarkNode(MBaseNode nod) {
		nod.unmark();
	}
    public void unattachFromMarkedList(MBaseNode nod) {
		markedList.remove(nod);
    }
    /**
     * Each listed node gets unmarkNoRemove(), and the list is then emptied in one step with
     * removeAllElements().
     */
    public void unmarkAllNodes() {
        int size = markedList.size();
        for(int i=size-1;i>=0;i--)
            ((MBaseNode)markedList.elementAt(i)).unmarkNoRemove();
        markedList.removeAllElements();
	}
    /**
     * Coloring methods allow multiple marking.
     */
    public void setMarkedColor(int color) {
		// Applies to listed nodes only; descendants of a marked node keep their own color.
		int size = markedList.size();
		for (int i=0;i<size;i++)
            ((MBaseNode)markedList.elementAt(i)).setColor(color);
	}

    public void clearMarkedColor(){
        int size = markedList.size();
        for(int i=0;i<size;i++)
            ((MBaseNode)markedList.elementAt(i)).clearColor();
    }

    /**
     * Clears every descendant of nod, but not nod itself, so clearAllColor leaves the root's color
     * as it is.
     */
    private void clearAllColorUnder(MBaseNode nod) {
        MBaseNode firstChld = nod.getFirstChild();

        if (firstChld!=null) {
            firstChld.clearColor();
            clearAllColorUnder(firstChld);
            MBaseNode tmp;
            for(tmp = firstChld.getFollower();tmp!=firstChld;tmp = tmp.getFollower()) {
                tmp.clearColor();
                clearAllColorUnder(tmp);
            }
        }
    }
    public void clearAllColor() {
        clearAllColorUnder(root);
    }


    public MBaseNode firstMarked(){
		// Resets the cursor to the start; returns null for an empty list.
		position = 0;
		return markedList.isEmpty() ? null : (MBaseNode)markedList.firstElement();
	}

    public boolean hasNextMarked(){
		// With three listed nodes, firstMarked returns element 0, nextMarked then returns 1 and 2,
		// and after that hasNextMarked is false and nextMarked returns null.
		return position + 1 < markedList.size();
	}

    public MBaseNode nextMarked(){
		if(hasNextMarked()){
			position++;
			return (MBaseNode)markedList.elementAt(position);
		}else return null;
	}

	/**
	 * Returns the number of top level clusters.
	 */
	public int getTopLevelClusterCount() {
		return root.getChildCount();
	}

	/**
	 * Returns the top level cluster at the given index.
	 */
	public MBaseNode getTopLevelCluster(int index) {
		return root.getChild(index);
	}

	/**
	 * Returns the topLevelCluster of the node (equal with node if it was a topLevelCluster).
	 */
	public MBaseNode getTopLevelCluster(MBaseNode node) {
		// Climbs parent links until the parent is root, so node must be a descendant of this
		// graph's root.
		MBaseNode tlc = node;
		while(tlc.getParent() != root){
			tlc = tlc.getParent();
		}
		return tlc;
	}

	/**
     * Returns the uppermost marked ancestor of the node, or the node itself
     * if none of its ancestors is marked.
	 */
	public MBaseNode getUppermostSelectedCluster(MBaseNode node){
		// The loop keeps overwriting tlc on the way up, so the highest marked ancestor wins. For
		// leaf L under C2 under top-level C1 with both C1 and C2 marked, the result is C1; with
		// neither marked it is L.
		MBaseNode tlc = node,tmp = node;
		while(tmp.getParent() != root){
			tmp = tmp.getParent();
			if(tmp.isMarked()) tlc = tmp;
		}
		return tlc;
	}

	public MBaseNode getFirstNotHiddenTopLevelCluster(){
		return root.getFirstVisibleChild();
	}

    /**
     * Uses the shared cursor, so any marked-node walk in progress is reset.
     */
    public void writeOutMarkedNodes(){
        MBaseNode m = firstMarked();
        while(m!=null){
            System.out.println(" "+m.whoamI());
            m = nextMarked();
        }
    }

    public void hideMarkedNodes() {
        // firstMarked() returns null on an empty list, so without this guard tmp.hide() would
        // throw.
        if(getMarkedNodeCount()<1)return;
        MBaseNode tmp = firstMarked();
        tmp.hide();
        while(hasNextMarked()) {
            tmp=nextMarked();
            tmp.hide();
        }
    }

    /**
     * Hides first while the list still holds the nodes, then unmarks and empties the list.
     */
    public void hideMarkedNodesAndUnmark() {
        hideMarkedNodes();
        unmarkAllNodes();
    }

    public void hideUnmarkedNodes() {
        root.hideUnmarkedNodesUnder();
    }

    /**
     * True when every level below node has exactly one child, i.e. the subtree is a single chain;
     * a node without children is also a singleton. A cluster whose first child is its own follower
     * has one child, and the check then repeats one level down.
     */
    private boolean isSingleton(MBaseNode node) {
        if(node.getFirstChild() == null)return true;
        if(node.getFirstChild() != node.getFirstChild().getFollower()) return false;
        return isSingleton(node.getFirstChild());
    }

    /**
     * Only top-level clusters are tested, and for each singleton the whole chain below it is shown
     * or hidden.
     */
    private void setSingletonsVisible(boolean b) {
        MBaseNode firstChild = root.getFirstChild();
        if (firstChild!=null) {
            if (isSingleton(firstChild)) {
                showAllUnder(firstChild,b);
            }
            for(MBaseNode tmp = firstChild.getFollower();
                tmp != firstChild; tmp = tmp.getFollower()) {
                if (isSingleton(tmp)) showAllUnder(tmp, b);
            }
        }
    }

    public void hideSingletons() {
        setSingletonsVisible(false);
    }

    public void showSingletons() {
        setSingletonsVisible(true);
    }

    /**
     * Counts top-level clusters whose subtree is a single chain; 0 when the graph is empty.
     */
    public int getSingletonCount() {
        int scount = 0;
        MBaseNode firstChild = root.getFirstChild();
        if (firstChild!=null) {
            if (isSingleton(firstChild)) scount ++;
            for(MBaseNode tmp = firstChild.getFollower();tmp != firstChild; tmp = tmp.getFollower()) {
                if (isSingleton(tmp)) scount ++;
            }
        }
        return scount;
    }


    /**
     * Sets nod and every descendant to shown or hidden.
     */
    private void showAllUnder(MBaseNode nod,boolean show) {
        if(show) nod.show(); else nod.hide();
        MBaseNode firstChild = nod.getFirstChild();
        if (firstChild==null)return;
        showAllUnder(firstChild,show);
        MBaseNode tmp;
        for(tmp=firstChild.getFollower();
            tmp!=firstChild;tmp=tmp.getFollower()) showAllUnder(tmp,show);
    }

	/**
	 * Starts at root, so the root node itself is shown or hidden as well.
	 */
	public void showAll(){
		showAllUnder(root, true);
	}

	public void hideAll(){
		showAllUnder(root, false);
	}
	
    /**
     * Order matters: everything is hidden first and only singleton chains are shown again.
     */
    public void showSingletonsOnly() {
        hideAll();showSingletons();
    }

    /**
     * Levels of 0 or below are ignored; marking below that is done by the root node.
     */
    public void markLevel(int level) {
        if(level > 0)
            root.markLevelUnder(level);
    }

    public void unmarkLevel(int level) {
        if(level > 0)
            root.unmarkLevelUnder(level);
    }

    /**
     * Hidden nodes are not printed but their subtrees are still walked, so visible nodes under a
     * hidden parent are printed.
     */
    private void writeAllColorUnder(MBaseNode nod) {
        MBaseNode firstChld = nod.getFirstChild();

        if (firstChld!=null) {
            if(!firstChld.isHidden())
                System.out.println(firstChld.whoamI()+" color:"+firstChld.getColor());
            writeAllColorUnder(firstChld);
            MBaseNode tmp;
            for(tmp = firstChld.getFollower();tmp!=firstChld;tmp = tmp.getFollower()) {
                if(!tmp.isHidden())
                    System.out.println(tmp.whoamI()+" color:"+tmp.getColor());
                writeAllColorUnder(tmp);
            }
        }
    }

    public void writeAllColor() {
        writeAllColorUnder(root);
    }

    /**
     * Recurses down to nodes without children and tests only those; nodes with children are never
     * marked or colored here. condition[i] must match propTypes[i]: float[], double[] or int[]
     * with {min, max} inclusive bounds, or a String[] of allowed values. Every condition must hold
     * for a match.
     */
    private void searchNodesUnder(MBaseNode nod, String[] propKeys,
                                  int[] propTypes, Object[] condition,
                                  boolean mark,int color) {

        // Any missing property, parse failure or wrongly typed condition array makes the leaf a
        // non-match by leaving the method early.
        MBaseNode firstChild = nod.getFirstChild();
        if (firstChild==null) { //Reached a leaf node (could be no children
                                //having under the selected level)
            for(int i = 0;i<propTypes.length;i++) {
                //NumberFormatException and other Exceptions handled "manually"
                switch(propTypes[i]) {
                    case FLOAT_TYPE : {
                        try {
                            float value = Float.valueOf(nod.getProperty(propKeys[i])).floatValue();
                            // Bounds are inclusive: with {1.0f, 2.5f} the value "2.5" passes and
                            // "2.6" does not.
                            if ( (value<((float[])condition[i])[0]) || (value>((float[])condition[i])[1])) return;
                        } catch (NumberFormatException e) {
                            return;
                        } catch (Exception e) {
                            return;
                        }
                        break;
                    }
                    case DOUBLE_TYPE : {
                            try {
                                double value = Double.valueOf(nod.getProperty(propKeys[i])).doubleValue();
                                if ( (value<((double[])condition[i])[0]) || (value>((double[])condition[i])[1])) return;
                            } catch (NumberFormatException e) {
                                return;
                            } catch (Exception e) {
                                return;
                            }
                            break;
                    }
                    case INT_TYPE : {
                        try {
                            // intValueOf rejects fractional values, so "3.5" is a non-match while
                            // "3.0" compares as 3.
                            int value = intValueOf(nod.getProperty(propKeys[i]));
                            if ( (value<((int[])condition[i])[0]) || (value>((int[])condition[i])[1])) return;
                        }
                        catch(Exception e) {
                            return;
                        }
                        break;
                    }
                    case OTHER_TYPE : {
                        try {
                            int numOfPossibilities = ((String[])condition[i]).length;
                            // String.valueOf turns a missing property into "null", which matches
                            // only when "null" is one of the allowed strings.
                            String value = String.valueOf(nod.getProperty(propKeys[i]));
                            boolean found = false;
                            for(int j = 0; j<numOfPossibilities;j++)
                                found = found || value.equals(((String[])condition[i])[j]);
                            if ( !found ) return;
                        }
                        catch(Exception e) {
                            return;
                        }
                        break;
                    }
                    // An unknown type code makes the leaf a non-match.
                    default : return;
                }
            }

        // The mark path never colors and the color path never marks.
        if(mark) nod.mark(); else nod.addColor(color);
		return;
    }

    //call for the first child and all other child nodes of the node
    MBaseNode tmp;
    // Visits the first child and then each follower until the circular list returns to the first
    // child.
    searchNodesUnder(tmp = firstChild, propKeys, propTypes, condition, mark,
                     color);

    while ((tmp = tmp.getFollower()) != firstChild)
        searchNodesUnder(tmp, propKeys, propTypes, condition, mark, color);
    }

    /**
     * Looks up the types of the given property keys and searches the nodes
     * under the given node.
     */
    private void searchNodesUnder(MBaseNode nod, String[] propKeys,
                                  Object[] condition, boolean mark,int color) {
        // A node from another graph is ignored silently.
        if(nod.getGraph() != this) return;

        // Types are looked up by key; a key not in propertyKeys keeps the default 0, FLOAT_TYPE,
        // and when keys repeat the last matching entry wins.
        int[] propTypes = new int[propKeys.length];
        for(int i=0;i<propKeys.length;i++) {
            for(int j=0;j<propertyKeys.length;j++) {
                if(propertyKeys[j].equals(propKeys[i]))
                    propTypes[i] = propertyTypes[j];
            }
        }

        searchNodesUnder(nod, propKeys, propTypes, condition, mark, color);
    }

    /**
     * Marks matching leaves under nod; color 0 is passed but unused on this path.
     */
    public void searchAndMarkNodesUnder(MBaseNode nod, String[] propKeys, Object[] condition) {
        searchNodesUnder(nod, propKeys, condition, true, 0);
    }

    public void searchAndColorNodesUnder(MBaseNode nod, String[] propKeys,
                                         Object[] condition,
                                         int color) throws IllegalArgumentException  {
         // Only colors 1 to 15 are accepted; 0 and anything above 15 throw.
         if(color >= 1 && color <= 15)
                    searchNodesUnder(nod, propKeys, condition, false, color);
         else throw new IllegalArgumentException("Argument color must be between 1 and 15.");
    }

    /**
     * Searches from the root, i.e. the whole graph.
     */
    public void searchAndMarkNodes(String[] propKeys, Object[] condition) {
        searchAndMarkNodesUnder(root, propKeys, condition);
     }

     public void searchAndColorNodes(String[] propKeys,
                                     Object[] condition,
                                     int color) throws IllegalArgumentException {
        searchAndColorNodesUnder(root, propKeys, condition, color);
     }

	/**
	 * Only top-level clusters are tested; the root must have at least one child or
	 * root.getFirstChild() is null and the first call throws. Bounds min and max are inclusive.
	 */
	public void searchNewNodes(boolean mark, int min, int max, int color) {
		MBaseNode first = root.getFirstChild(), next = root.getFirstChild();
		// The level passed is one less than the graph depth, and getDepth() is computed again for
		// every cluster.
		int newnodes = next.getNewNodeChildrenCount(getDepth() - 1);
		// The nested if/else belongs to the range check: in range means mark or color, out of
		// range means nothing.
		if(newnodes >= min && newnodes <= max)
			if(mark) next.mark();
			else next.addColor(color);
		while((next = next.getFollower()) != first){
			newnodes = next.getNewNodeChildrenCount(getDepth() - 1);
			if(newnodes < min || newnodes > max) continue;
			if(mark) next.mark();
			else next.addColor(color);
		}
	}

    /**
     * Conversion of string to an integer. An empty string gives 0.
     * @exception NumberFormatException when there are real decimal digits
     * @exception NumberFormatException when Double.valueOf() fails
     */
    public static int intValueOf(String s) throws NumberFormatException {
        // Blank strings give 0 and null throws NullPointerException from trim(). "7.0" gives 7,
        // "7.5" throws because it lies 0.5 from the nearest whole number, and "2.000000001" passes
        // the 1e-8 tolerance and gives 2.
        if(s.trim().length() == 0) return 0;
        Double d = Double.valueOf(s);
        if(Math.abs(Math.rint(d.doubleValue()) - d.doubleValue()) > 0.00000001)
            throw new NumberFormatException("For input string: "+s);

        // intValue() truncates toward zero after the tolerance check.
        return d.intValue();
    }

    /**
     * Computes "min", "max" or "average" of a typed property over the nodes found by
     * MLevelEnumeration below nod; the type switch decides parsing and the boxed result type.
     */
    private Object getPropertySpecificValue(String propKey, MBaseNode nod, String valueType) throws IllegalArgumentException  {
        int i;

		// nod must belong to this graph and have visible children, otherwise the call throws.
		if(nod.getGraph() != this || !nod.hasVisibleChildren())
			throw new IllegalArgumentException("Invalid node.");
        // Linear key search; i equals propertyKeys.length when the key is absent.
        for (i=0;i<propertyKeys.length && !propertyKeys[i].equals(propKey);i++) ;
        if (i<propertyKeys.length) {
            switch(propertyTypes[i])  {
                case FLOAT_TYPE : {
                    // The level offset is graph depth minus node depth, counted from nod.
                    MLevelEnumeration nodes = new MLevelEnumeration(nod.getGraph(),nod,nod.getGraph().getDepth()-nod.getDepth());

                    if(!nodes.hasMoreElements()) throw new IllegalArgumentException("Invalid node.");

                    // Start values: +infinity for min, -infinity for max and 0 for average, so the
                    // first parsed value replaces the start for min and max.
                    float tmp_value = valueType.equals("min") ?
                    Float.POSITIVE_INFINITY :
                    (valueType.equals("max")?Float.NEGATIVE_INFINITY:0F);
                    int countNodes = 0;
                    while(nodes.hasMoreElements()) {
                        if(valueType.equals("min"))
                          tmp_value = Math.min(tmp_value, Float.valueOf(nodes.nextNode().getProperty(propKey)).floatValue());
                        else
                        if(valueType.equals("max"))
                          tmp_value = Math.max(tmp_value, Float.valueOf(nodes.nextNode().getProperty(propKey)).floatValue());
                        else
                        if(valueType.equals("average")){
                          tmp_value+=Double.valueOf(nodes.nextNode().getProperty(propKey)).floatValue();
                          countNodes++;
                        }
                    }
                  // A result still at an infinite start value means no finite value was found.
                  if(Float.isInfinite(tmp_value)) throw new IllegalArgumentException("No nodes with property:"+propKey);
                  try {
                      return valueType.equals("average")?
                       (new Float(tmp_value/countNodes)):
                        (new Float(tmp_value));
                  } catch (ArithmeticException e) {
                       throw new IllegalArgumentException("No nodes with property:"+propKey);
                  }
                }
                case DOUBLE_TYPE : {
                   MLevelEnumeration nodes = new MLevelEnumeration(
                        nod.getGraph(), nod, nod.getGraph().getDepth() - nod.getDepth());

                   if(!nodes.hasMoreElements())
                       throw new IllegalArgumentException("No nodes found.");

                    double tmp_value = valueType.equals("min") ?
                    Double.POSITIVE_INFINITY :
                    (valueType.equals("max")?Double.NEGATIVE_INFINITY:0D);

                    int countNodes = 0;
                    MBaseNode n = null; //next node
                    while(nodes.hasMoreElements()) {
                        n = nodes.nextNode();

                        // Unlike the float and int cases, nodes without the property are skipped
                        // here instead of making the parse throw.
                        if(n.getProperty(propKey)==null) continue;

                        if(valueType.equals("min")) {
                              tmp_value = Math.min(tmp_value,Double.valueOf(n.getProperty(propKey)).doubleValue());
                        }
                        else
                        if(valueType.equals("max")) {
                          tmp_value = Math.max(tmp_value,Double.valueOf(n.getProperty(propKey)).doubleValue());
                      }
                    else
                        if(valueType.equals("average")) {
                          tmp_value+=Double.valueOf(n.getProperty(propKey)).doubleValue();
                          countNodes++;
                    }
                  }
                  // When every node lacked the property, min and max stay infinite and this
                  // throws.
                  if(Double.isInfinite(tmp_value)) throw new IllegalArgumentException("No nodes with property:"+propKey);
                  try {
                      return valueType.equals("average")?
                       (new Double(tmp_value/countNodes)) :
                       (new Double(tmp_value));
                  } catch (ArithmeticException e) {
                       throw new IllegalArgumentException("No nodes with property:"+propKey);
                  }
                }
                case INT_TYPE : {
                    MLevelEnumeration nodes = new MLevelEnumeration(nod.getGraph(),nod,nod.getGraph().getDepth()-nod.getDepth());

                    if(!nodes.hasMoreElements()) throw new IllegalArgumentException("Invalid node.");

                    // Integer.MAX_VALUE and MIN_VALUE serve as start values, and the check after
                    // the loop treats a result equal to either as "no nodes".
                    int tmp_int = valueType.equals("min") ?
                    Integer.MAX_VALUE : (valueType.equals("max")?Integer.MIN_VALUE:0);
                    int countNodes = 0;
                    while(nodes.hasMoreElements()) {
                        int propValue = MGraph.intValueOf(nodes.nextNode().getProperty(propKey));
                        if(valueType.equals("min"))
                            tmp_int = Math.min(tmp_int  ,propValue);
                        else
                        if(valueType.equals("max"))
                            tmp_int = Math.max(tmp_int, propValue);
                        else
                        if(valueType.equals("average")){
                            tmp_int += propValue;
                            countNodes++;
                        }
                    }
                    if(tmp_int == Integer.MAX_VALUE || tmp_int == Integer.MIN_VALUE) 
                        throw new IllegalArgumentException("No nodes " + "with property:" + propKey);
					try {
						// Average is returned as a Float and min/max as an Integer; values 2, 3, 4
						// give Float 3.0 as average and Integer 2 as min.
						return valueType.equals("average") ?
							(new Float(tmp_int * 1.0f / countNodes)) :
							(new Integer(tmp_int));
					} catch (ArithmeticException e) {
						throw new IllegalArgumentException("No nodes " +
							"with property:" + propKey);
					}
                }
            }
        }
        // Reached for an unknown key and for a key of OTHER_TYPE, which has no case in the switch.
        throw new IllegalArgumentException("Invalid key");
    }
    /**
     * Returns the minimum value of the property referred by the parameter key.
     */
    public Object getPropertyMin(String propKey,MBaseNode nod) throws IllegalArgumentException  {
        // Returns Float, Double or Integer according to the declared type of the key.
        return getPropertySpecificValue(propKey,nod,"min");
    }
    /**
     * Returns the minimum value of the property referred by the parameter key.
     * This is the minimum of the root node of all.
     */
    public Object getPropertyMin(String propKey) throws IllegalArgumentException  {
        // The root must have visible children, otherwise this throws "Invalid node.".
        return getPropertyMin(propKey,root);
    }

    /**
     * Returns the maximum value of the property referred by the parameter key.
     */
	public Object getPropertyMax(String propKey,MBaseNode nod) throws IllegalArgumentException{
		return getPropertySpecificValue(propKey,nod,"max");
    }
    /**
     * Returns the maximum value of the property referred by the parameter key.
     * This is the maximum of the root node of all.
     */
	public Object getPropertyMax(String propKey) throws IllegalArgumentException{
		return getPropertyMax(propKey, root);
    }

    /**
     * Returns the average value of the property referred by the parameter key.
     */
    public Object getPropertyAverage(String propKey,MBaseNode nod) throws IllegalArgumentException {
        return getPropertySpecificValue(propKey,nod,"average");
    }

    /**
     * Returns a specified value of a node. Should be called instead of node.getProperty()
     * because this method assures the type of the return value, while getProperty returns
     * always the String
     */
    public Object getProperty(String propKey, MBaseNode nod) throws IllegalArgumentException  {
        int i;
        // Returns the stored string parsed as Float, Double or Integer according to the declared
        // type, so callers can rely on the boxed type.
        if(nod.getGraph() != this)
            throw new IllegalArgumentException("Invalid node.");

        for (i=0;i<propertyKeys.length && !propertyKeys[i].equals(propKey);i++) ;
        if(i<propertyKeys.length) {
            // A node without the property gives null, whatever the type.
            if(nod.getProperty(propKey)==null) return null;
            switch(propertyTypes[i])  {
                case FLOAT_TYPE : {
                    return  Float.valueOf(nod.getProperty(propKey));
                }
                case DOUBLE_TYPE : {
                    return  Double.valueOf(nod.getProperty(propKey));
                }
                case INT_TYPE : {
                        // Fractional text such as "4.5" makes intValueOf throw
                        // NumberFormatException here.
                        return  (new Integer(intValueOf(nod.getProperty(propKey))));
                }
            }
        }
        // Unknown keys and keys of OTHER_TYPE end up here.
        throw new IllegalArgumentException("Invalid key");
    }

    public int[] getPropertyInIntervalCountsNextLevel(String propKey,
                            MBaseNode nod,
                            Object intervalMin,
                            Object intervalMax,
                            int numberOfIntervals)  {
        int i;
        // Reset before any early return, so a null result always leaves null flags.
        markedInIntervals = null;
        // Histogram over the visible direct children of nod. Interval j covers [min + j*diff, min
        // + (j+1)*diff), and the last one is widened by diff/100000 so a value equal to
        // intervalMax is counted. Values outside the range and unparsable values are counted
        // nowhere.
        if(numberOfIntervals<1) return null;

		// A foreign node or one without visible children gives null.
		if(nod.getGraph() != this || !nod.hasVisibleChildren())
			return null;

        for (i=0;i<propertyKeys.length && !propertyKeys[i].equals(propKey);i++) ;
        if (i<propertyKeys.length) {
            int retValue[] = new int[numberOfIntervals];
            markedInIntervals = new boolean[numberOfIntervals];
            for (int j=0; j<retValue.length; j++) {
                retValue[j] = 0;
                markedInIntervals[j] = false;
            }

            switch(propertyTypes[i])  {
                case FLOAT_TYPE : {
                    float min = ((Float)intervalMin).floatValue();
                    // intervalMin and intervalMax must be Float for a float key; another boxed
                    // type throws ClassCastException, which is not caught here.
                    float diff = (((Float)intervalMax).floatValue() - min)/numberOfIntervals;

                    // Also rejects intervalMax <= intervalMin, so a zero or reversed range gives
                    // null.
                    if (diff<=0F) {
                        markedInIntervals = null;
                        return null;
                    }

                    // The first visible child is counted on its own because the follower loop
                    // below stops when it returns to that child.
                    MBaseNode first = nod.getFirstVisibleChild(); //need a visible object (first time)
                    float value;
                    try {
                        value = Float.valueOf(first.getProperty(propKey)).floatValue();
                        for(int j = 0; j < numberOfIntervals; j++) {
                                // With min 0, max 10 and 5 intervals, diff is 2: value 3 falls
                                // into interval 1 and value 10 into interval 4, since 10 < 10 +
                                // 0.00002.
                                if (value >=diff*j+min &&
                                 value < diff*(j+1)+min + ((j==numberOfIntervals-1)?diff/100000F:0F)) {
                                    retValue[j]++;
                                    if (first.isMarked()) markedInIntervals[j] = true;
                                }
                        }
                    } catch (Exception e) {
                    }
                    for(MBaseNode tmp = first.getVisibleFollower(); tmp!=first; tmp = tmp.getVisibleFollower()) {//need a visible object (second-... time)
                        try {
                            value = Float.valueOf(tmp.getProperty(propKey)).floatValue();
                            for(int j = 0; j < numberOfIntervals; j++) {
                                    if (value >=diff*j+min &&
                                     value < diff*(j+1)+min + ((j==numberOfIntervals-1)?diff/100000F:0F)) {
                                            retValue[j]++;
                                            if (tmp.isMarked()) markedInIntervals[j] = true;
                                     }
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                    return retValue;
                }

                case DOUBLE_TYPE : {
                    double min = ((Double)intervalMin).doubleValue();
                    double diff = (((Double)intervalMax).doubleValue() - min)/numberOfIntervals;

                    if (diff<=0D) {
                        markedInIntervals = null;
                        return null;
                    }


                    MBaseNode first = nod.getFirstVisibleChild(); //need a visible object (first time)
                    double value;
                    try {
                        value = Double.valueOf(first.getProperty(propKey)).doubleValue();
                        for(int j = 0; j < numberOfIntervals; j++) {
                                if (value >=diff*j+min &&
                                 value < diff*(j+1)+min + ((j==numberOfIntervals-1)?diff/100000D:0D)) {
                                    retValue[j]++;
                                    if (first.isMarked()) markedInIntervals[j] = true;
                                }
                        }
                    } catch (Exception e) {
                    }

                    for(MBaseNode tmp = first.getVisibleFollower(); tmp!=first; tmp = tmp.getVisibleFollower()) {//need a visible object (second-... time)
                        try {
                            // Followers are read through getPropertyObject and cast to Double; any
                            // failure skips that node silently.
                            value = ((Double)tmp.getPropertyObject(propKey)).doubleValue();
                            for(int j = 0; j < numberOfIntervals; j++) {
                                    if (value >=diff*j+min &&
                                     value < diff*(j+1)+min + ((j==numberOfIntervals-1)?diff/100000D:0D)) {
                                            retValue[j]++;
                                            if (tmp.isMarked()) markedInIntervals[j] = true;
                                     }
                            }
                        } catch (Exception e) {
                        }
                    }
                    return retValue;
                }

                case INT_TYPE : {
                    // Integer bounds are turned into floats so the intervals can have fractional
                    // widths: min 0, max 9, 3 intervals gives diff 3.0 and value 9 lands in
                    // interval 2.
                    float min = 1.0F*((Integer)intervalMin).intValue();
                    float diff = (1.0F*((Integer)intervalMax).intValue() - min)/numberOfIntervals;
                    if (diff<=0F) {
                        markedInIntervals = null;
                        return null;
                    }

                    MBaseNode first = nod.getFirstVisibleChild(); //need a visible object (first time)
                    int value;
                    try {
                        value = MGraph.intValueOf(
                            first.getProperty(propKey));
                        for(int j = 0; j < numberOfIntervals; j++) {
                                if (value >= diff*j + min &&
                                 value < diff*(j+1)+min + ((j==numberOfIntervals-1)?diff/100000F:0F)) {
                                    retValue[j]++;
                                    if (first.isMarked()) markedInIntervals[j] = true;
                                }
                        }
                    } catch (Exception e) {
                    }

                    for(MBaseNode tmp = first.getVisibleFollower(); tmp!=first; tmp = tmp.getVisibleFollower()) {//need a visible object (second-... time)
                        try {
                            value = MGraph.intValueOf(
                                tmp.getProperty(propKey));
                            for(int j = 0; j < numberOfIntervals; j++) {
                                    if (value >= diff*j + min &&
                                     value < diff*(j+1)+min + ((j==numberOfIntervals-1)?diff/100000F:0F)) {
                                        retValue[j]++;
                                        if (tmp.isMarked()) markedInIntervals[j] = true;
                                    }
                            }
                        } catch (Exception e) {
                        }
                    }
                    return retValue;
                }
            }

        }
        return null;
    }

    /**
     * Returns the number of nodes belonging to specified intervals
     * considering the lowest level => n numbers belong to n nodes.
     */
    public int[] getPropertyInIntervalCountsNodeLevel(String propKey,
                                                      MBaseNode nod,
                                                      Object intervalMin,
                                                      Object intervalMax,
                                                      int numberOfIntervals)
           throws IllegalArgumentException {

        // Reset before any early return, so a null result always leaves null flags.
        markedInIntervals = null;

        // Counts nodes at the level found by MLevelEnumeration below nod, or nod alone when it has
        // no visible children. Bounds may be any Number, and every key is parsed as a double
        // whatever its declared type.
        if(numberOfIntervals<1) return null;
		if(nod.getGraph() != this) return null;

		// The leaf flag makes the loop below run exactly once, with nod itself.
		boolean leaf = false;
		if(!nod.hasVisibleChildren()) leaf = true;

        int i;
        for(i = 0; i < propertyKeys.length && !propertyKeys[i].equals(propKey); i++) ;

        if(i < propertyKeys.length) {
            int[] retValue = new int[numberOfIntervals];
            markedInIntervals = new boolean[numberOfIntervals];
            for(int j=0; j < retValue.length; j++) {
                retValue[j] = 0;
                markedInIntervals[j] = false;
            }

            double min =((Number)intervalMin).doubleValue();
            double max =((Number)intervalMax).doubleValue();

            // Reversed bounds are swapped, so (10, 0) acts like (0, 10).
            if(min > max) {
                double tmp = max; max = min; min = tmp;
            }
			// Equal bounds are allowed only with one interval, which also avoids dividing by a
			// zero range below.
			if(max == min && numberOfIntervals != 1)
				throw new IllegalArgumentException("Zero interval " +
					"length can not be divided into multiple bands");

            MLevelEnumeration nodes = (leaf ? (MLevelEnumeration) null : 
				new MLevelEnumeration(nod.getGraph(), nod, 
				nod.getGraph().getDepth() - nod.getDepth()));

            while((leaf) || (nodes != null && nodes.hasMoreElements())) {
                MBaseNode nextNode = (leaf ? nod : nodes.nextNode());
                leaf = false;
                try {
                    double value = Double.valueOf(
						nextNode.getProperty(propKey)).doubleValue();
					// Out-of-range values throw inside the try block and are caught below, so they
					// are reported and not counted.
					if(value < min || value > max)
						throw new IllegalArgumentException(
							"Property value " + value + " exceeds boundaries " +
							"(" + min + ":" + max + ")");
					int interval = 0;
					if(numberOfIntervals > 1){
	                    // Index floor(n * (value - min) / (max - min)): with min 0, max 10 and 4
	                    // intervals, value 7.5 gives 3 and value 10 gives 4.
	                    interval = (int)Math.floor(numberOfIntervals * 
							(value - min) / (max - min));
						// A value equal to max would index one past the end, so it is moved into
						// the last interval.
						if(interval == numberOfIntervals) interval--;
					}
                    retValue[interval]++;
                    if (nextNode.isMarked()) markedInIntervals[interval] = true;
                } catch (Exception e) {
		   			// Missing properties, parse failures and out-of-range values all print this
		   			// message and are left out of the counts.
		   			System.err.println("Node has no such property error: " +
						propKey);
                }
            }
            return retValue;
        }
		System.err.println("Invalid property key: " + propKey);
        return null;
    }

	/**
     * Returns a smoothed distribution of the property values over the
     * specified intervals considering the lowest level. Each node adds a
     * Gaussian peak, after which the values are normalized between 0..1.
     */
    public double[] getPropertyInIntervalDistributionNodeLevel(String propKey,
        MBaseNode nod, double intervalMin, double intervalMax, 
		int numberOfIntervals) throws IllegalArgumentException {

        // Cleared and not filled by this method, so isMarkedInIntervals() returns null afterwards.
        markedInIntervals = null;

        if(numberOfIntervals<1) return null;
        if(nod.getGraph() != this) return null;

        boolean leaf = false;
        if(!nod.hasVisibleChildren()) leaf = true;

        int i;
        for(i = 0; i < propertyKeys.length && !propertyKeys[i].equals(propKey); i++) ;

        if(i < propertyKeys.length) {
            double[] retValue = new double[numberOfIntervals];
            double min = intervalMin;
            double max = intervalMax;

            if(min > max) {
                double tmp = max; max = min; min = tmp;
            }
            // Same swapping and zero-range rules as getPropertyInIntervalCountsNodeLevel.
            if(max == min && numberOfIntervals != 1)
                throw new IllegalArgumentException("Zero interval " +
                        "length can not be divided into multiple bands");

            MLevelEnumeration nodes = (leaf ? (MLevelEnumeration) null :
                    new MLevelEnumeration(nod.getGraph(), nod,
                    nod.getGraph().getDepth() - nod.getDepth()));

            while((leaf) || (nodes != null && nodes.hasMoreElements())) {
                MBaseNode nextNode = (leaf ? nod : nodes.nextNode());
                leaf = false;
                try {
                    double value = Double.valueOf(
                            nextNode.getProperty(propKey)).doubleValue();
                    if(value < min || value > max)
                        throw new IllegalArgumentException(
                                "Property value " + value + " exceeds boundaries " +
                                "(" + min + ":" + max + ")");

					// Each value adds exp(-(20 * (iv - value) / (max - min))^2) to every bin, a
					// Gaussian that falls to 1/e at a distance of (max - min) / 20.
					for(int j = 0, k = retValue.length; j < k; j++){
						// iv is the lower edge of bin j. With min 0, max 10 and 10 bins, value 3
						// adds 1 to bin 3 and about exp(-4) = 0.018 to bins 2 and 4.
						double iv = min + (max - min) * j / retValue.length;
						double d = iv - value;
						double dcoord = 20 * d / (max - min);
						retValue[j] += Math.exp(-(dcoord * dcoord));
					}
                } catch (Exception e) {
                    System.err.println("Node has no such property error: " + propKey);
                }
            }
            //normalize between 0..1
            double mx = 0;
            // The largest bin becomes 1 and the rest scale in proportion; when all bins are 0 they
            // stay 0.
            for(int j = 0; j < retValue.length; j++) if(retValue[j] > mx) mx = retValue[j];
            if(mx > 0)
                for(int j = 0; j < retValue.length; j++) retValue[j] /= mx;
            return retValue;
        }
        System.err.println("Invalid property key: " + propKey);
        return null;
    }

    /**
     * Returns the flags set by the last getPropertyInIntervalCounts call, or null; it is the
     * internal array itself, and the next such call replaces it.
     */
    public boolean[] isMarkedInIntervals() {
        return markedInIntervals;
    }

    /**
     * Returns the count of directly marked nodes.
     */
    public int getMarkedNodeCount() {
		// Counts only attached entries, so a node marked through markNode without
		// attachToMarkedList is not counted.
		return markedList.size();
	}

    /**
     * Returns the number of nodes on the given level.
     */
    public int getNodeCount(int level) {
        // Counting is done by the root node for the given level.
        return root.numberOfChildren(level);
	}

    /**
     * Returns the number of not hidden nodes on the given level.
     */
    public int numberOfNotHiddenNodes(int level) {
		return root.visibleChildCount(level);
    }

	private MBaseNode getClusterUnder(MBaseNode nod, int clusterID){

		// Depth-first search in preorder that tests children, never nod itself, so the root's ID
		// is never matched; the first node with the ID wins and null means none was found.
		if(nod.getFirstChild() == null) return null;

		MBaseNode firstChild = nod.getFirstChild();
		// Leaves are tested too, so a leaf whose ID equals clusterID can be returned.
		if(firstChild.getID() == clusterID) return firstChild;

		MBaseNode underNode = getClusterUnder(firstChild, clusterID);
		if(underNode != null) return underNode;

		for(MBaseNode tmp = firstChild.getFollower();tmp != firstChild;tmp = tmp.getFollower()) {
			if(tmp.getID() == clusterID) return tmp;
			underNode = getClusterUnder(tmp, clusterID);
			if(underNode != null) return underNode;
		}
		return null;
	}

	public MBaseNode getCluster(int clusterID){
		return getClusterUnder(root, clusterID);
	}

    /**
     * Returns the number of properties in the graph.
     */
    public int getPropertyCount() {
        // Null and empty arrays both count as 0 properties.
        return propertyKeys == null || propertyKeys.length == 0
            ? 0 : propertyKeys.length;
    }

    /**
     * Returns the number of range (numeric) properties in the graph.
     */
    public int getRangePropertyCount() {
        int numORP = 0;
        // Types 0..2 (float, double, int) count; OTHER_TYPE does not.
        for(int i = 0; i < getPropertyCount(); i++)
            if(propertyTypes[i] <=  RANGE_TYPE_UPPER_BORDER) numORP++;
        return numORP;
    }

    /**
     * Returns the indexes of range properties.
     */
    public int[] getRangePropertyIndices() {
        // Indices come back in key order: types {INT, OTHER, DOUBLE} give {0, 2}.
        int[] returnValue = new int[getRangePropertyCount()];
        for(int i = 0, j = 0; i < getPropertyCount(); i++)
            if(propertyTypes[i] <=  RANGE_TYPE_UPPER_BORDER) {
                returnValue[j] = i;
                j++;
            }
        return returnValue;
    }

    /**
     * Returns the key of the property at the given index.
     */
    public String getPropertyKey(int index) throws IllegalArgumentException {
        // An index out of range or a null array becomes IllegalArgumentException.
        try {
            return propertyKeys[index];
        } catch(Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }

    /**
     * Returns the type of the property at the given index.
     */
    public int getPropertyType(int index) throws IllegalArgumentException {
        try {
            return propertyTypes[index];
        } catch(Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }

    public boolean isRangedProperty(int index) throws IllegalArgumentException {
        try {
            return  (propertyTypes[index] <=  RANGE_TYPE_UPPER_BORDER);
        } catch(Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }

    /**
     * Returns the key of the range property at the given index.
     */
    public String getRangePropertyKey(int index) throws IllegalArgumentException {
        try {
            // index counts among range properties only: with types {INT, OTHER, DOUBLE}, index 1
            // returns the key at position 2.
            return getPropertyKey(getRangePropertyIndices()[index]);
        } catch(Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }

    /**
     * Returns the type of the range property at the given index.
     */
    public int getRangePropertyType(int index) throws IllegalArgumentException {
        try {
            return getPropertyType(getRangePropertyIndices()[index]);
        } catch(Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }

    public void saveGraph(ObjectOutputStream out) throws IOException {
		// Stream layout: version byte 1, nextClusterID, property count, then each key as an object
		// followed by its int type, then the node tree; loadGraph reads it back in the same order.
		out.writeByte(1); //version
		out.writeInt(nextClusterID);
		//properties
		out.writeInt(propertyKeys == null ? 0 : propertyKeys.length);
		if(propertyKeys != null)
			for(int i = 0; i < propertyKeys.length; i++){
				out.writeObject(propertyKeys[i]);
				out.writeInt(propertyTypes[i]);
			}
		Vector multiNodes = new Vector(10, 10);
		// The node tree is written by the root node, which gets an empty Vector and the Integer 0
		// as starting values.
		root.saveNode(out, multiNodes, new Integer(0));
		out.flush();
    }

	public void loadGraph(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int version = in.readByte();
		// Only version 1 is accepted; any other value aborts before the graph is changed.
		if(version != 1) throw new IOException("Cannot deserialize node "
			+ "with future version (" + version + ")");
		nextClusterID = in.readInt();
		//properties
		int propLengh = in.readInt();
		// A count of 0 leaves both arrays null, as after the no-argument constructor.
		if(propLengh > 0){
			propertyKeys = new String[propLengh];
			propertyTypes = new int[propLengh];
		}else{
			propertyKeys = null;
			propertyTypes = null;
		}
		for(int i = 0; i < propLengh; i++){
			propertyKeys[i] = (String)in.readObject();
			propertyTypes[i] = in.readInt();
		}
		Vector actualMultiNodes = new Vector(10, 10);
		// A new root replaces the old tree without onRemove() calls, and markedList keeps its
		// entries.
		root = new MBaseNode(this);
		root.loadNode(in, actualMultiNodes);
	}
	/**
	 * This method adds some default node properties.
	 */
	public void setNodeProperties(){
		// The padding width is the number of digits in the largest leaf count of any top-level
		// cluster: 120 leaves give mask "000", so member 7 is formatted as "007". At least one
		// top-level cluster is needed.
		int length = Integer.toString(getMaxLeafNodeCount()).length();
		String mask = "";
		for(int i = 0; i < length; i++) mask = "0" + mask;
		DecimalFormat df = new DecimalFormat(mask);
		MBaseNode firstChild = root.getFirstChild();
		MBaseNode tmp = firstChild;
		int hierarchyID = 1;
		recoveryID = 1;
		memberID = 1;
		int clusterIdx = 1;
		// The first top-level cluster is always numbered, as hierarchy "1" and cluster index 1,
		// with memberID still 1 from above.
		setNodeProperties(tmp, "" + hierarchyID, clusterIdx, df);
		hierarchyID++;
		clusterIdx++;
		// Later top-level nodes are numbered only when they have children; a top-level leaf is
		// skipped and takes no hierarchy or cluster number.
		for(tmp = tmp.getFollower(); tmp != firstChild; tmp = tmp.getFollower()){
			if(tmp.hasChildren()){
				// Member numbers restart for each numbered cluster, while recoveryID keeps
				// running.
				memberID = 1;
				setNodeProperties(tmp, "" + hierarchyID, clusterIdx, df);
				hierarchyID++;
				clusterIdx++;
			}
		}
	}

	private int getMaxLeafNodeCount(){
		MBaseNode firstChild = root.getFirstChild();
		// Maximum leaf count over all top-level clusters; the root must have at least one child.
		int maxCount = firstChild.getLeafNodeCount(), count;
		MBaseNode tmp = firstChild;
		for(tmp = tmp.getFollower(); tmp != firstChild; tmp = tmp.getFollower()){
			count = tmp.getLeafNodeCount();
			if(count > maxCount) maxCount = count;
		}
		return maxCount;
	}

	private void setNodeProperties(MBaseNode n, String hierarchyID, int clusterIdx,
									DecimalFormat df){
		// Nodes with children store their ID as CLUSTER_ID and leaves as ID.
		if(n.hasChildren()) n.setProperty(CLUSTER_ID, String.valueOf(n.getID()));
		else n.setProperty(ID, String.valueOf(n.getID()));
		// For top-level clusters the parent is the root, so PARENT_ID holds the root's ID.
		if(n.getParent() != null)
			n.setProperty(PARENT_ID, String.valueOf(n.getParent().getID()));
		if(n.hasChildren()) n.setProperty(ELEMENT_COUNT,
											String.valueOf(n.getLeafNodeCount()));
		n.setProperty(HIERARCHY_ID, hierarchyID);
		// A leaf gets RECOVERY_ID and CLUSTER_MEMBER, e.g. "3.07" for the seventh leaf of the
		// third numbered cluster with mask "00", and ends the recursion.
		if(!n.hasChildren()){
			n.setProperty(RECOVERY_ID, "" + recoveryID);
			n.setProperty(CLUSTER_MEMBER, clusterIdx + "." + df.format(memberID));
			recoveryID++;
			memberID++;
			return;
		}
		int i = 1;
		// Children are walked up to but not including lastChild, which is handled after the loop,
		// so lastChild must be in the same circular list. Children of hierarchy "2" become "2.1",
		// "2.2"...
		for(MBaseNode tmp = n.getFirstChild(); tmp != n.lastChild; tmp = tmp.getFollower()){
			setNodeProperties(tmp, hierarchyID + "." + i, clusterIdx, df);
			i++;
		}
		setNodeProperties(n.lastChild, hierarchyID + "." + i, clusterIdx, df);
	}

	public void saveSmiles(OutputStream out, boolean saveOnlyMarked,
						   boolean saveParentSmiles,
						   boolean saveID, boolean saveParentID,
						   boolean saveElementCount)
								throws IOException {
		// One line per node, level by level from the top; hidden nodes are skipped.
		for(int i = 1; i <= getDepth(); i++){
			MLevelEnumeration levelEnum = new MLevelEnumeration(this, i);
			while(levelEnum.hasMoreElements()){
				MBaseNode next = levelEnum.nextNode();
				if(next.isHidden()) continue;
				// Reads as (saveOnlyMarked && marked) || !saveOnlyMarked: all visible nodes when
				// the flag is off, only marked ones when it is on.
				if(saveOnlyMarked && next.isMarked() || !saveOnlyMarked){
					StringBuffer buffer = new StringBuffer();
					// Level-1 nodes have the root as parent, so the parent SMILES is only written
					// from level 2 down.
					if(i > 1 && saveParentSmiles){
						buffer.append(next.getParent().getMolecule().
							toFormat("smiles"));
						buffer.append(" ");
					}

					buffer.append(next.getMolecule().toFormat("smiles"));
					if(saveID){
						// Upper levels print the stored ID property, or the CLUSTER_ID property
						// when no ID is stored, while the deepest level prints the node's numeric ID.
						if(i < getDepth()){
							buffer.append(" ");
							Object id = next.getProperty(ID);
							buffer.append(id != null ? id : next.getProperty(CLUSTER_ID));
						}else{
							buffer.append(" ");
							buffer.append(String.valueOf(next.getID()));
						}
					}
					if(saveParentID && i > 1){
						buffer.append(" ");
						buffer.append(next.getParent().getID());
					}
					// The deepest level always writes 0; higher levels write the number of visible
					// children.
					if(saveElementCount){
						buffer.append(" ");
						buffer.append(i == getDepth() ? "0" :
										String.valueOf(next.visibleChildCount()));
					}
					buffer.append("\n");
					// getBytes() uses the platform default charset.
					out.write(buffer.toString().getBytes());
				}
			}
		}
	}

	public void saveDotFormat(OutputStream out) throws IOException {
		out.write("strict digraph G{\n".getBytes());
		// Writes a Graphviz digraph; deepest-level nodes are named "m" plus their ID property and
		// all others "c" plus their numeric ID. Hidden nodes are included.
		if(getDepth() > 0){
			MLevelEnumeration levelEnum = new MLevelEnumeration(this, 1);
			while(levelEnum.hasMoreElements()){
				MBaseNode next = levelEnum.nextNode();
				StringBuffer buffer = new StringBuffer(" root -> ");
				// With depth 1 the top-level nodes are the leaves, so they use the "m" name.
				buffer.append(getDepth() == 1 ?
					("m" + next.getProperty(ID)) :
					("c" + String.valueOf(next.getID())));
				buffer.append("\n");
				out.write(buffer.toString().getBytes());
			}
		}
		// Each node above the deepest level gets one edge line listing its children, e.g. " c5 ->
		// { m12 m13 }".
		for(int i = 1; i < getDepth(); i++){
			MLevelEnumeration levelEnum = new MLevelEnumeration(this, i);
			while(levelEnum.hasMoreElements()){
				MBaseNode next = levelEnum.nextNode();
				StringBuffer buffer = new StringBuffer(" c");
				buffer.append(String.valueOf(next.getID()));
				buffer.append(" -> {");
				// Enumerates the nodes one level below next.
				MLevelEnumeration childenum = new MLevelEnumeration(this, next, 1);
				while(childenum.hasMoreElements()){
					MBaseNode nextChild = childenum.nextNode();
					buffer.append(getDepth() == i + 1 ?
						(" m" + nextChild.getProperty(ID)) :
						(" c" + String.valueOf(nextChild.getID())));
				}
				buffer.append(" }\n");
				out.write(buffer.toString().getBytes());
			}
		}
		out.write("}\n".getBytes());
	}

    public void setProperties(String[] propKeys, int[] propTypes) {

        if(log.isTraceEnabled()) {
           logh.trace("SetProperties() "+U.sel(propKeys)+":"+U.sel(propTypes)
		   	, new Throwable().fillInStackTrace());
        }

        // Both arrays are kept by reference and must have the same length, since they are read in
        // parallel by index.
        propertyKeys = propKeys; propertyTypes = propTypes;
    }

    /**
     * Returns the internal arrays, so changes by the caller alter this graph's schema.
     */
    public String[] getPropertyKeys() {return propertyKeys;}

    public int[] getPropertyTypes() {return propertyTypes;}

	public int getNextClusterID(){return nextClusterID;}

	public MBaseNode getRootNode(){return root;}

	public String toString(){
		String s = "---MGraph---\n";
		s += "ClusterCount: " + root.getChildCount() + "\n";
		s += "Depth: " + getDepth() + "\n";
		s += "NextClusterID: " + nextClusterID +  "\n";
		return s;
	}

	/**
	 * Collects leaves in preorder into a new list.
	 */
	public ArrayList getLeafNodes(){
		ArrayList leaves = new ArrayList();
		getLeafNodes(leaves);
		return leaves;
	}


	public void getLeafNodes(ArrayList list){
		// The leaves stay in the tree; detachLeafNodes only appends them to the list. On an empty
		// graph the root itself has no children and is returned as the only entry.
		detachLeafNodes(root, list);
	}

	/**
	 * This method changes the graph structure such that
	 * all the nodes from the leaf level become the top
	 * level clusters and the upper levels are dropped.
	 * This is like extracting the leaf nodes.
	 */
	public void keepLeavesOnly(){
	  	// Collects the leaves in preorder, replaces the root and adds each leaf back as a
	  	// top-level cluster.
	  	int depth = getDepth();
		if(depth == 1) return;   
		// The array is sized from the node count of the deepest level, so every leaf must sit at
		// that level for the preorder fill to fit exactly.
		MBaseNode[] leaves = new MBaseNode[getNodeCount(depth)];
		putLeafNodes(root, leaves, 0);
		// The old root is dropped only after the leaves have been collected, since collecting
		// needs the old structure.
		dropOldRoot();
		// The leaves receive explicit IDs 0..n-1. nextClusterID is set past them and not advanced
		// by these calls.
		nextClusterID = leaves.length;
		// Leaf i gets ID i, so with 5 leaves the IDs are 0..4 and nextClusterID is 5.
		for(int i = 0; i < leaves.length; i++)
			addCluster(leaves[i], i);
	}

	private int putLeafNodes(MBaseNode node, MBaseNode[] leaves, int leafIndex){
		int idx = leafIndex;
		// Returns the next free index: a leaf stored at index 3 returns 4, and a cluster returns
		// the index after its last leaf.
		if(!node.hasChildren()){
			leaves[idx++] = node;
		}else{
			MBaseNode cnode = node.getFirstChild();
			idx = putLeafNodes(cnode, leaves, idx);
			MBaseNode tmp;
			for(tmp = cnode.getFollower(); tmp != cnode; tmp = tmp.getFollower()) {
				idx = putLeafNodes(tmp, leaves, idx);
			}
		}
		return idx;
	}

	private void detachLeafNodes(MBaseNode node, ArrayList leaves){
		// Preorder, same order as putLeafNodes.
		if(!node.hasChildren()){
			leaves.add(node);
		}else{
			MBaseNode cnode = node.getFirstChild();
			detachLeafNodes(cnode, leaves);
			for(MBaseNode tmp = cnode.getFollower();
				tmp != cnode; tmp = tmp.getFollower()) {
				detachLeafNodes(tmp, leaves);
			}
		}
	}
}
