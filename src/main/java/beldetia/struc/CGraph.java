package beldetia.struc;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This is the base class for several graph models. It provides many common methods
 * such as adding and removing nodes and edges, generation and access of connection
 * tables, fragment and ring identification and so on.
 * <p>Graphs contain basic nodes ({@link CNode}) and edges ({@link CEdge}).
 * The base class provides functions for adding and removing nodes and edges
 * (add and remove methods). The remove functions take an integer parameter as
 * "cleanup flags" (see the RMCLEANUP_* constants).</p>
 * <p>Colors of graph nodes are identified by graph invariants, accessed by
 * the getGrinv function. The base class does not support their calculation.</p>
 */
public abstract class CGraph implements Cloneable, Serializable {
    private static final long serialVersionUID = 6209968193612740707L;
    
    protected static final int INITIAL_CAPACITY = 32;

    // cleanup flags for removing a node or edge with the remove method
   /**
    * no cleanup flag is set during removeNode or removeEdge.
    */
	public static final int RMCLEANUP_NONE = 0;
	
   /**
    * component fixing flag.
    */
	protected static final int RMCLEANUP_FIXCOMPONENT = 32;
	
   /**
    * all cleanup flags except RMCLEANUP_FIXCOMPONENT.
    */
	public static final int RMCLEANUP_ALL = -RMCLEANUP_FIXCOMPONENT-1;
	
   /**
    * the removed edge is also removed from its end nodes.
    */
	public static final int RMCLEANUP_EDGES = 1;

    /**
     * clearCachedInfo option: clear all cached information
     */
    public static final int CACHE_REMOVE_ALL = 0;
    /**
     * clearCachedInfo option: clear the cache memory
     */
    public static final int CACHE_REMOVE_CACHEMEMORY = 1;


	/**
	 * root of the graph tree containing this graph, or this graph if it has no parent.
	 */
	protected transient CGraph superGraph;

	/**
	 * parent graph, or null if this is an independent graph.
	 */
	protected transient CGraph parentGraph;
	
	/**
	 * array of graph's nodes
	 */
	protected transient CNode[] nodes;

	/**
	 * index of last element (+1)
	 */
	protected transient int nodeCount;	

	/**
	 * array of graph's edges
	 */
    protected transient CEdge[] edges;

	/**
	 * index of last element (+1)
	 */

    protected transient int edgeCount;

	/**
	 * SSSR cache
	 */
	protected transient int[][] sssr = null;

	/**
	 * CSSR cache
	 */
	protected transient int[][] cssr = null;

	/**
	 * connectivity table
	 */
	protected transient int[][] ctab = null;

	/**
	 * bond table: btab[i][j] is the index of the edge between nodes i and j, or -1
	 */
	protected transient int[][] btab = null;

	/**
	 * store fragment ids of atoms
	 */
	protected transient int[] fragIds = null;
	
	/**
	 * number of fragments
	 */
	protected transient int nFrags = 0;

	/**
	 * color of graph nodes
	 */
	protected transient int[] grinv = null;
	protected int grinvOptions = 0;

	/**
	 * number of unique colors in grinv
	 */
	protected transient int nGrinv = 0;	

    /**
     * Counts graph modifications concerning colouring. 
     */
	 protected transient long grinvCC = 0;

    /**
    * cache memory used by saveCache and restoreCache
    */
    protected transient List cacheMemory;

    protected transient int[] sssrl2idx = null;
    protected transient int[][] sssr2idx = null;

	/**
	 * creates an empty graph structure with parent <B>p</B> and array capacity
	 * <B>n</B> for nodes and <B>e</B> for edges. The number <B>n</B> (resp. <B>e</B>)
	 * can be less as the number of nodes (resp. edges) you add later on, only 
	 * a performance parameter.
	 */
	protected CGraph(CGraph p, int n, int e) {
        this.nodes = new CNode[n];
        this.edges = new CEdge[e];
    	nodeCount = 0;
		edgeCount = 0;
        // A child shares its parent's root; a graph without a parent is its own root and lock
        // object.
        if (p!=null) {
            superGraph = p.superGraph;
            parentGraph = p;
        } else {
            superGraph = this;
            parentGraph = null;
        }
	}
	
    /**
     * If true then parent super-structure of children atoms is this super-structure
     * otherwise it is the father of this super-structure.
     * Redefine it for such graph classes that have member variables
     * referred to by their child atoms.
     */
    protected boolean isRealNodeParent() {
        return true;
    }

	/**
	 * makes a copy of the node array in a vector.
	 */
    public Vector getNodeVector() {
        Vector v = new Vector(nodeCount);
        for(int i=0;i<nodeCount;i++) v.addElement(nodes[i]);
        return v;
    }

	/**
	 * makes a copy of the edge array in a vector.
	 */
    public Vector getEdgeVector() {
        Vector v = new Vector(edgeCount);
        for(int i=0;i<edgeCount;i++) v.addElement(edges[i]);
        return v;
    }

	/**
	 * returns the number of nodes
	 */
    public int getNodeCount(){return nodeCount;}
	
	/**
	 * returns the node specified by index i
	 */
    public CNode getNode(int i){return nodes[i];}
	
	/**
   * sets node at specified index.
   * Connectivity information is reset.
	 */
    public void setNode(int i,CNode node){
        setNode0(i,node);
        resetCtab();
    }
	
	/**
	 * inserts a node at specified index and shifts the remaining nodes up by 1.
   * Connectivity information is reset.
	 */
    public final void insertNode(int i,CNode node){
    	insertNullNodes(i,1);
        setNode(i,node);
    }
	
	/**
	 * inserts <B>n</B> null nodes at specified index and shifts the remaining nodes up by <B>n</B>.
   * Connectivity information is reset.
	 */
    protected void insertNullNodes(int i,int n){
		if (n<0) throw new IllegalArgumentException("cannot insert "+n+" atoms");
		if (n==0) return;
		// Grows to exactly nodeCount+n and copies the head and tail around the gap. In the else
		// branch the gap slots are nulled, because they still hold the shifted-out references.
		if (nodeCount+n>nodes.length) {
    		CNode[] w = new CNode[nodeCount+n];
    		System.arraycopy(nodes,0,w,0,i);
    		System.arraycopy(nodes,i,w,i+n,nodeCount-i);
			nodes = w;
    	}else{
			System.arraycopy(nodes,i,nodes,i+n,nodeCount-i);
			for(int j=i;j<i+n;j++)nodes[j]=null;
    	}
		nodeCount += n;
    	// Only nodes owned by this graph keep their index in sync with the array position; nodes
    	// owned by another graph keep that graph's index.
    	for(int j=i+n;j<nodeCount;j++){
			CNode a = getNode(j);
			if (a!=null&&a.getParent()==this) a.index+=n;
		}
        resetCtab();
    }

	/**
	 * inserts a edge at specified index and shifts the remaining edges up by 1.
   * Connectivity information is reset.
	 */
    public final void insertEdge(int i,CEdge edge){
    	insertNullEdges(i,1);
        setEdge(i,edge);
    }

	public void insertEdgeInOrder(CEdge e, CEdge[] order) {
        int pos = -1;
		for(int i=0;i<order.length;i++) {
			if (e==order[i]) {
				pos = i;
				break;
			}
		}
		// An edge not listed in order is appended. Otherwise it goes right after the nearest
		// preceding order entry that is already in this graph, or at index 0 if there is none.
		if (pos<0) add(e);
		else {
	 		while(pos>0) {
				pos--;
	    		CEdge e1 = order[pos];
	 			int i = indexOf(e1);
	 			if (i>=0) {
	 				insertEdge(i+1,e);
                    return;
                }
	 		}
	 		insertEdge(0,e);
	 	}
	}

	/**
	 * inserts <B>n</B> null edges at specified index and shifts the remaining edges up by <B>n</B>.
   * Connectivity information is reset.
	 */
    protected void insertNullEdges(int i,int n){
		if (n<0) throw new IllegalArgumentException("cannot insert "+n+" bonds");
		if (n==0) return;
		if (edgeCount+n>edges.length) {
    		CEdge[] w = new CEdge[edgeCount+n];
    		System.arraycopy(edges,0,w,0,i);
    		System.arraycopy(edges,i,w,i+n,edgeCount-i);
			edges = w;
    	}else{
			System.arraycopy(edges,i,edges,i+n,edgeCount-i);
			for(int j=i;j<i+n;j++)edges[j]=null;
    	}
		edgeCount += n;
    	for(int j=i+n;j<edgeCount;j++){
			CEdge b = getEdge(j);
			if (b!=null&&b.getParent()==this) b.index+=n;
		}
        resetCtab();
    }

	/**
	 * returns the number of edges
	 */
    public int getEdgeCount(){return edgeCount;}
	
	/**
	 * returns the edge specified by index i
	 */
    public CEdge getEdge(int i){return edges[i];}

    /**
	 * sets edge at specified index. If the new edge is a different object
	 * that equals the old one then all node references to the old edge are
	 * redirected to the new one. The new edge is added to its end nodes.
	 * Connectivity information is reset.
	 */
    public void setEdge(int i,CEdge edge){
        CEdge old = edges[i];
        // An equal but distinct replacement edge takes over the old edge's slots in the nodes'
        // edge lists, so the nodes do not keep references to the old edge object.
        if (edge!=old&&edge.equals(old)) {
    		for(int j=0;j<nodeCount;j++){
    			CNode a = nodes[j];
    			for(int k=0;k<a.getEdgeCount();k++)
    				if (a.getEdge(k)==old) a.edges[k] = edge;
    		}
        }
        edges[i] = edge;
        edge.setParent(this);
        edge.setIndex(i);
        edge.getNode1().add(edge);
        edge.getNode2().add(edge);
        resetCtab();
    }

	/**
	 * finds the olde edge (if it is in this graph) and replaces it by newe.
	 */
    public void replaceEdge(CEdge olde,CEdge newe){
    	int i = indexOf(olde);
    	if (i>=0) setEdge(i,newe);
    }

	/**
	 * adds node to the graph.
	 * Connectivity information is reset.
	 */
    public void add(CNode node){
       addNode0(node);
       resetCtab();
    }

	/**
	 * adds edge to the graph and to its end nodes.
	 * Connectivity information is reset.
	 */
    public void add(CEdge edge){
        addEdge0(edge);
        edge.getNode1().add(edge);
        edge.getNode2().add(edge);
        resetCtab();
    }

	/**
	 * removes the node from graph by default cleanup mode: its edges are
   * removed too.
   * @see #removeNode(CNode,int)
	 */
    public void removeNode(CNode node){
    	removeNode(node, RMCLEANUP_ALL);
    }

	/**
	 * removes the node at specified index from graph by default cleanup mode
   * @see #removeNode(CNode,int)
	 */
    public void removeNode(int i){
        removeNode(i,RMCLEANUP_ALL);
    }

	/**
	 * removes the edge from graph by default cleanup mode: the edge is
   * removed from its end points too.
   * @see #removeEdge(CEdge,int)
	 */
    public void removeEdge(CEdge edge){
        removeEdge(edge,RMCLEANUP_ALL);
    }

	/**
	 * removes the edge at specified index from graph by default cleanup mode
   * @see #removeEdge(CEdge,int)
	 */
    public void removeEdge(int i){
        removeEdge(i,RMCLEANUP_ALL);
    }

	/**
	 * removes all edges
	 */
    public void removeAllEdges(){
    	// Each node's edge list is cleared as well, so no node keeps a link to a removed edge.
    	edges = new CEdge[INITIAL_CAPACITY];
    	edgeCount=0;
    	for(int i=nodeCount-1;i>=0;--i){
    		CNode a = nodes[i];
            a.removeAllEdges();
    	}
        resetCtab();
    }

	/**
	 * remove all nodes and edges from graph
	 */
    public void removeAll(){
        nodeCount = 0;
        edgeCount = 0;
        nodes = new CNode[INITIAL_CAPACITY];
        edges = new CEdge[INITIAL_CAPACITY];
        resetCtab();
    }

	/**
	 * isolates specified node and all its edges in the graph: their slots
   * in the arrays are set to null.
   * If you want to <B>remove</B> node you must call {@link #removeNode(CNode)}
	 */
    protected void isolate(CNode node){
    	for(int i=node.getEdgeCount()-1;i>=0;--i){
    		CEdge edge = node.getEdge(i);
            CNode ligand = edge.getOtherNode(node);
            ligand.removeEdge(edge);
            // Slots become null without compacting; removeIsolatedEdges or removeIsolatedNodes
            // must follow before any index-based access.
            edges[edge.index] = null;
            edge.index=-1;
    	}
        nodes[node.index] = null;
        node.index=-1;
        node.edges = null;
    }

	/**
	 * remove specified edge from its two end points and sets its slot to null.
   * If you want to <B>remove</B> edge you must call {@link #removeEdge(CEdge)}
	 */
    protected void isolate(CEdge edge){
    	CNode node1 = edge.getNode1();
    	CNode node2 = edge.getNode2();
		if (node1!=null) node1.removeEdge(edge);
		if (node2!=null) node2.removeEdge(edge);
        edges[edge.index] = null;
        edge.index=-1;
    }

	/**
	 * this function is used to compress the node array after isolating
	 * nodes.
	 */
    protected void removeIsolatedNodes() {
		// Stable compaction: surviving elements keep their order, get new indexes, and the tail is
		// nulled.
		int k=-1;
		for(int i=0;i<nodeCount;++i) {
			if (nodes[i]!=null) {
				nodes[++k]=nodes[i];
                nodes[k].index=k;
            }
		}
		for(int i=k+1;i<nodeCount;++i) nodes[i]=null;
		nodeCount = k+1;
	}

	/**
	 * this function is used to compress the edge array after isolating
	 * edges.
	 */
    protected void removeIsolatedEdges() {
		int k=-1;
		for(int i=0;i<edgeCount;++i) {
			if (edges[i]!=null) {
				edges[++k]=edges[i];
                edges[k].index=k;
            }
		}
		for(int i=k+1;i<edgeCount;++i) edges[i]=null;
		edgeCount = k+1;
	}

	/**
	 * regenerates all edges according to current nodes. Useful when edge set
	 * is not consistent with nodes or after editing nodes. Connectivity 
	 * information is reset.
	 */
    public void regenEdges(){
        List tmp = getEdgeList(nodes,nodeCount);
        edges = new CEdge[tmp.size()];
        edgeCount=0;
        for(int i=0;i<tmp.size();i++){
            CEdge e = (CEdge)tmp.get(i);
            addEdge0(e);
        }
        resetCtab();
    }


	/**
	 * returns the nodes given in parameter <B>cnodes</B>, which gives the
   * indexes of nodes we want to work with. If <B>cnodes</B> is null then
   * the node array of the structure itself is returned.
	 */
    private CNode[] toNodeArray(int[] cnodes) {
		// For null the live array is returned, with length nodes.length; callers limit the walk by
		// an explicit count.
		if (cnodes==null) return nodes;
		CNode[] w;
		if (cnodes==null) {
			int na = nodeCount;
        	w = new CNode[na];
	    	System.arraycopy(nodes,0,w,0,na);
		}else{
			int na = cnodes.length;
        	w = new CNode[na];
	    	for(int i=0;i<na;i++) w[i] = nodes[cnodes[i]];
		}
		return w;
	}

	/**
	 * returns the edges connecting nodes within the first <B>na</B>
	 * elements of the given nodes array. 
	 */
    protected static List getEdgeList(CNode[] nodes, int na) {
        List tmp = new ArrayList();
        for(int i=0;i<na;i++){
            CNode node1 = nodes[i];
            int nb = node1.nedges;
            CEdge[] v = node1.edges;
            for(int j=0;j<nb;j++){
                CEdge edge = v[j];
                if (edge==null) continue;
                // contains is a linear scan, so this runs in O(E^2). Edges whose other end is not
                // among the first na nodes are left out.
                if (!tmp.contains(edge)) {
                    CNode node2 = edge.getOtherNode(node1);
                    if (findInArray(nodes,null,na,node2)>=0) tmp.add(edge);
                }
            }
        }
        return tmp;
	}

	/**
	 * returns a copy of edge array of the graph.
	 */
    public CEdge[] getEdgeArray(){
		CEdge[] e = new CEdge[edgeCount];
		System.arraycopy(edges,0,e,0,edgeCount);
		return e;
	}

	/**
	 * sorts the cgraph's edges. order array can be incomplete: edges
	 * not listed in order will be put at the end of cgraph's edge array.
	 */
	public void sortEdgesAccordingTo(CEdge[] order) {
		boolean changed = false;
		for(int i=0;i<edgeCount;i++) {
			CEdge ei = edges[i];
			// Edges missing from order get MAX_VALUE and therefore sort last. This is a quadratic
			// swap sort, and equal keys may change their relative order.
			int ig=Integer.MAX_VALUE;
			for (int k=0;k<order.length;k++) if (ei.equals(order[k])) {ig=k;break;}
			for(int j=i+1;j<edgeCount;j++) {
				CEdge ej = edges[j];
				int jg=Integer.MAX_VALUE;
				for (int k=0;k<order.length;k++) if (ej.equals(order[k])) {jg=k;break;}
				if (ig>jg) {
					changed = true;
					edges[i]=ej;
					edges[j]=ei;
					if (ej.getParent()==this) ej.setIndex(i);
					if (ei.getParent()==this) ei.setIndex(j);
					ig=jg;
					ei=ej;
				}
			}
		}
		if (changed) resetCtab();
	}

	/**
	 * finds the node in the graph and returns its index, or -1 if not found.
   * If the node's parent is this graph then it uses the node's built-in index,
   * otherwise it searches the node array (see {@link #findNode}).
   */
	public int indexOf(CNode node) {
		return node.getParent()==this?node.index:findNode(node);
	}

	/**
	 * finds the edge in the graph and returns its index.
   * Has similar functionality as {@link #indexOf(CNode)}.
	 */
	public int indexOf(CEdge edge) {
		return edge.getParent()==this?edge.getIndex():findEdge(edge);
	}

	/**
	 * checks whether node is contained in this graph.
	 */
	public boolean contains(CNode node){
        return indexOf(node)!=-1;
    }

	/**
   * checks whether edge is contained in this graph.
	 */
	public boolean contains(CEdge edge){
        return indexOf(edge)!=-1;
    }

    public boolean isEmpty(){return getNodeCount()==0&&getEdgeCount()==0;}

	/**
	 * checks whether the graph is similar to the one given in the parameter.
   * It uses the graph invariants of the two graphs.
   * Beside of the other checks it actually uses the
   * {@link CNode#haveSimilarEdges} function to check the connections
   * between the atoms in the two graphs.
	 */
    public boolean isSimilarTo(CGraph g){
        if (getNodeCount()!=g.getNodeCount()||getEdgeCount()!=g.getEdgeCount()) return false;
        int[] gi = getGrinv();
        int[] gj = g.getGrinv();
        int[][] ctab = getCtab();
        int[][] ctabg = g.getCtab();
        // Greedy matching: each node i takes the first unused node j with the same colour. The
        // result can be false even if a different pairing would have worked.
        boolean[] visited = new boolean[gj.length];
        for(int i=0;i<gi.length;i++){
        	CNode  ai = getNode(i);
        	int j;
        	for(j=0;j<gj.length;j++){
        		if (!visited[j]&&gj[j]==gi[i]) break;
        	}
        	if (j==gj.length) return false;
        	if (!testGraphInvEqualityInNeighbors(ctab[i],gi,ctabg[j],gj)) return false;
			CNode  aj = g.getNode(j);
			if (!(aj.haveEqualProperties(ai)&&aj.haveSimilarEdges(ai))) return false;
			visited[j] = true;
        }
        return true;
    }


    /**
     * Multiset check: every neighbor colour of j must match a distinct, not yet used neighbor
     * colour of i. m counts the matched slots and must reach n.
     */
    private static boolean testGraphInvEqualityInNeighbors(int[] ctabi, int[] gi, int[] ctabj, int[] gj) {
    	int n = ctabi.length;
    	if (ctabj.length!=n) return false;
    	boolean[] visited = new boolean[n];
    	int m=0;
		for (int k=0;k<n;k++) {
			int g = gj[ctabj[k]];
			for (int l=0;l<n;l++) {
				// Each colour in ctabj consumes at most one equal-coloured slot in ctabi, so m
				// only reaches n when the counts line up.
				if (!visited[l]&&gi[ctabi[l]]==g) {
					visited[l] = true;
					m++;
					break;
				}
			}
		}
		return m==n;
	}

	/**
	 * checks whether this graph is a ring, that is, consists of only one ring containing all atoms.
	 */
	public boolean isRing() {
		int[][] ctab = getCtab();
		int n = ctab.length;
		if (n<3) return false;
		for(int i=0;i<n;i++) if (ctab[i].length!=2) return false;
		int k=0;
		boolean[] visited = new boolean[n];
		visited[0]=true;
		// Walks the single cycle: each step moves to an unvisited neighbor of the current node. If
		// the graph is several disjoint cycles, some nodes stay unvisited and the result is false.
		for (int i=1;i<n;i++) {
			for (int j=0;j<2;j++) {
				int k2=ctab[k][j];
				if (!visited[k2]){
					k=k2;
					visited[k2]=true;
					break;
				}
			}
		}
		for(int i=0;i<n;i++) if (!visited[i]) return false;
		return true;
	}

	/**
	 * checks whether the graph is symmetric by checking whether
	 * all atoms have the same grinv.
	 */
	public boolean isSymmetric() {
		int[] g = getGrinv();
		for(int i=1;i<g.length;i++) if (g[i]!=g[0]) return false;
		return true;
	}

	/**
	 * removes the node from graph customized cleanup mode.
	 * Doesn't check the same node appeared twice or more times
	 * in the graph.
	 * @see #removeNode(int)
	 */
    public void removeNode(CNode node, int cleanupFlags){
    	int i = indexOf(node);
    	if (i>=0) removeNode0(i,cleanupFlags);
    }

	/**
	 * removes the node at specified index from graph
   * @see #removeNode(CNode,int)
	 */
    public void removeNode(int i, int cleanupFlags){
        removeNode0(i,cleanupFlags);
    }

    private void removeNode0(int i, int cleanupFlags){
		CNode a = nodes[i];
    	CEdge[] v = a.edges;
    	--nodeCount;
        // Shift left before reindexing: the nodes now sitting at i..nodeCount-1 each had their
        // index one higher.
        System.arraycopy(nodes,i+1,nodes,i,nodeCount-i);
        nodes[nodeCount] = null;
        // Detaches the node only if this graph owns it; a node shared with another graph keeps its
        // owner.
        if (a.getParent()==this) a.parentGraph = null;
    	for(int j=nodeCount-1;j>=i;--j){
			CNode aa = getNode(j);
			if (aa!=null&&aa.getParent()==this) --aa.index;
		}
    	// Edges are removed after the node is taken out of the array. Iteration runs from the last
    	// edge down because RMCLEANUP_EDGES removes each edge from the node's own list.
    	for(int j=a.nedges-1;j>=0;--j){
    		removeEdge(v[j],cleanupFlags);
    	}
        resetCtab();
    }

	/**
	 * removes the edge from graph customized cleanup mode.
	 * Doesn't check the same edge appeared twice or more times
	 * in the graph. It can be identified only by its object identification.
	 * @see #removeEdge(int)
	 */
    protected void removeEdge(CEdge edge, int cleanupFlags){
    	int n = edgeCount;
    	for(int i=0;i<n;i++) if (edges[i]==edge) {
	    	this.removeEdge0(i,cleanupFlags);
	    	return;
	    }
    }

	/**
	 * removes the edge at specified index from graph
   * @see #removeEdge(CEdge,int)
	 */
    protected void removeEdge(int i, int cleanupFlags){
        removeEdge0(i,cleanupFlags);
    }

    private void removeEdge0(int i, int cleanupFlags){
        CEdge e = edges[i];
    	--edgeCount;
        System.arraycopy(edges,i+1,edges,i,edgeCount-i);
        edges[edgeCount] = null;
        // The same ownership rule as for nodes: a foreign edge keeps its parent and index.
        if (e.getParent()==this) e.setParent(null);
    	for(int j=edgeCount-1;j>=i;--j){
			CEdge ee = getEdge(j);
			if (ee!=null&&ee.getParent()==this) ee.setIndex(ee.getIndex()-1);
		}
    	if ((cleanupFlags&RMCLEANUP_EDGES)!=0) {
    		CNode node1 = e.getNode1();
    		CNode node2 = e.getNode2();
			if (node1!=null) node1.removeEdge(e);
			if (node2!=null) node2.removeEdge(e);
    	}
        resetCtab();
    }

	 /**
	  * merges or fuses the specified graph's node and edge structure to this graph.
   * The call is equivalent to <PRE>fuse0(graph,true);</PRE>
	  * @see #fuse0(CGraph,boolean)
	  */
	 protected final void fuse0(CGraph graph){fuse0(graph,true);}

    /**
     * This function merges two structures, nodes and edges supplied by the 
     * method argument graph will be added to this graph.
     * An added edge is also added to those of its end nodes that belong
     * to this graph and don't know it yet.
     * 
     * @param graph The graph which contains the nodes and edges you want to add 
     * to the structure.
     * @param check if true, nodes and edges already contained in this graph
     *               are not added again, only their parent and index are set.
     */
	 protected void fuse0(CGraph graph, boolean check){
        int na = this.nodeCount;
        int nb = this.edgeCount;
        for(int i=0;i<graph.getNodeCount();i++){
            CNode node = graph.getNode(i);
            // With check off, every node is appended, even one already present, which leaves
            // duplicates in the array.
            int j = (check? indexOf(node): -1);
            if (j<0) addNode0(node);
	        else {
	        	node.parentGraph = this;
	        	node.index = j;
	        }
        }
        for(int i=0;i<graph.getEdgeCount();i++){
            CEdge edge = graph.getEdge(i);
            int j = (check? indexOf(edge): -1);
            if (j<0){
	            addEdge0(edge);
	            if (edge.getParent() == this) {
	            			CNode node1 = edge.getNode1();
				            // An edge is linked into an end node only when that node belongs to
				            // this graph and does not list the edge yet, which avoids duplicates
				            // in the node's edge list.
				            if (node1.getParent()==this&&node1.indexOf(edge)<0&&contains(node1)) node1.add(edge);
	            			CNode node2 = edge.getNode2();
				            if (node2.getParent()==this&&node2.indexOf(edge)<0&&contains(node2)) node2.add(edge);
	            }
	        }else{
            	edge.setParent(this);
            	edge.setIndex(j);
	        }
        }
        // Caches are reset only if something was appended; check-mode reparenting alone leaves
        // them intact.
        if (nodeCount!=na||edgeCount!=nb) resetCtab();
	 }

	 /**
	  * merges or fuses the specified graph's node and edge structure to this graph.
     * The call is equivalent to <PRE>fuse(graph,true);</PRE>
	  */
	 public final void fuse(CGraph graph){fuse(graph,true);}

     /** This call is equivalent to
	    fuse0(graph,check);
     */
	 public void fuse(CGraph graph, boolean check){
         fuse0(graph,check);
     }


	/**
		* Merge the nodes <I>that</I> and <I>a</I> in this graph. All edges of <I>a</I>
		* will be assigned to <I>that</I>. If <I>that</I> is not in this graph then it
		* replaces <I>a</I> at <I>a</I>'s original position. The merged atom is atom <I>that</I>.
	*/
	public void mergeNodes(CNode that, CNode a){
		int removedNodeIndex=-1;
		if (that!=a) {
			for(int i=a.nedges-1;i>=0;--i){ 
		    	CEdge b = a.edges[i];
		    	int edgeIndex = indexOf(b);
		    	if (b.getNode1()==a) b.setNode1(that);
		    	if (b.getNode2()==a) b.setNode2(that);
		    	int j = that.indexOf(b);
		    	// After redirection a former a-that edge becomes a loop on that, and it is dropped
		    	// everywhere.
		    	if (b.getNode1()==that&&b.getNode2()==that) {
		    		a.removeEdge(i);
		    		if (j>=0) that.removeEdge(j);
		    		if (edgeIndex>=0) removeEdge(edgeIndex);
		    		continue;
		    	}
				// that already has an edge equal to b (a parallel bond). overridesAtMerge decides
				// which one survives in that's list; the loser is removed from the graph and from
				// the neighbor's edge list.
				if (j>=0) {
					CEdge bb = that.edges[j];
					if (b.overridesAtMerge(bb)) that.edges[j] = b;
					else {
						CEdge tmp = bb;
						bb = b;
						b = tmp;
					}
					removeEdge(bb);
					removeEdge(b);
					add(b);
					CNode neighbor = b.getOtherNode(that);
					for(int k=neighbor.nedges-1;k>=0;k--) {
						if (neighbor.edges[k]==bb) {
							neighbor.removeEdge(k);
							break;
						}
					}
				}else{
					if (this.contains(that)) {
						if (this.contains(b)) that.add(b);
						else add(b);
					} else {
						that.add(b);
					}
				}
	    	}
			a.removeAllEdges();
            // The index is taken after a's edges were cleared, so that inserting that at the same
            // position later keeps a's place.
            removedNodeIndex = indexOf(a);//we need the index only if a is in this graph
            if (removedNodeIndex>=0) {
		    	if (this.contains(that)) removeNode(removedNodeIndex);
				else setNode(removedNodeIndex,that);
			}else{
				removeNode(a);
			}
		}
		// If that was not in the graph and a was not either, that is appended; then any of that's
		// edges missing from the graph are added.
		if (!this.contains(that)) {
			if (removedNodeIndex>=0) insertNode(removedNodeIndex,that);
			else add(that);
		}
	    for(int i=0;i<that.nedges;i++){
	    	CEdge e = that.edges[i];
	    	if (!this.contains(e)) add(e);
	    }
        resetCtab();
	}

    /**
    * This function can be used to check whether all nodes of the given graph
    * are contained in this graph. Fails if <B>graph</B>
    * is empty (no node).
    */
    public boolean contains(CGraph graph){
        int n=graph.getNodeCount();
        for(int i=0;i<n;i++) if (indexOf(graph.getNode(i))<0) return false;
        return n!=0;
    }

    protected void clonecopy(CGraph graph) {
		if (this.parentGraph==null) {
	    	graph.superGraph = graph;
	    	graph.parentGraph = null;
		}
        // xbondFound means some node refers to an edge outside the copied set. Cached tables would
        // then not match the clone, so they are copied only when it is false. grinv is copied in
        // both cases.
        boolean xbondFound = clonecopyCGraphWithoutSgroups(null,edges,edgeCount,graph);
        if (ctab!=null&&!xbondFound) {
            graph.ctab = new int[ctab.length][];
            for(int i=0;i<ctab.length;i++) {
            	graph.ctab[i] = new int[ctab[i].length];
            	System.arraycopy(ctab[i],0,graph.ctab[i],0,ctab[i].length);
            }
        }
        if (btab!=null&&!xbondFound) {
            graph.btab = new int[btab.length][];
            for(int i=0;i<btab.length;i++) {
            	graph.btab[i] = new int[btab[i].length];
            	System.arraycopy(btab[i],0,graph.btab[i],0,btab[i].length);
            }
        }
        if (sssr!=null&&!xbondFound) {
            graph.sssr = new int[sssr.length][];
            for(int i=0;i<sssr.length;i++) {
            	graph.sssr[i] = new int[sssr[i].length];
            	System.arraycopy(sssr[i],0,graph.sssr[i],0,sssr[i].length);
            }
        }
        if (cssr!=null&&!xbondFound) {
            graph.cssr = new int[cssr.length][];
            for(int i=0;i<cssr.length;i++) {
            	graph.cssr[i] = new int[cssr[i].length];
            	System.arraycopy(cssr[i],0,graph.cssr[i],0,cssr[i].length);
            }
        }
        if (sssrl2idx!=null&&!xbondFound) {
            graph.sssrl2idx = new int[sssrl2idx.length];
        	System.arraycopy(sssrl2idx,0,graph.sssrl2idx,0,sssrl2idx.length);
        }
        if (sssr2idx!=null&&!xbondFound) {
            graph.sssr2idx = new int[sssr2idx.length][];
            for(int i=0;i<sssr2idx.length;i++) {
            	graph.sssr2idx[i] = new int[sssr2idx[i].length];
            	System.arraycopy(sssr2idx[i],0,graph.sssr2idx[i],0,sssr2idx[i].length);
            }
            
        }
        if (fragIds!=null&&!xbondFound) {
            graph.fragIds = new int[fragIds.length];
        	System.arraycopy(fragIds,0,graph.fragIds,0,fragIds.length);
            graph.nFrags = nFrags;
        }
        if (grinv!=null) {
            graph.grinv = new int[grinv.length];
        	System.arraycopy(grinv,0,graph.grinv,0,grinv.length);
        }
        graph.nGrinv = nGrinv;
        graph.grinvCC = grinvCC;
        graph.grinvOptions = grinvOptions;
    }

    protected boolean clonecopyCGraphWithoutSgroups(int[] cnodes, CEdge[] cedges, int nb, CGraph graph) {
        graph.nodeCount = 0;
        int na;
        if (cnodes!=null) {
			na = cnodes.length;
	        graph.nodes = new CNode[na];
	        for (int i=0;i<na;i++) addNodeCloneTo(nodes[cnodes[i]],graph);
        } else {
			na = nodeCount;
	        graph.nodes = new CNode[na];
	        for (int i=0;i<na;i++) addNodeCloneTo(nodes[i],graph);
        }
        if (cedges==null) {
            CNode[] w = toNodeArray(cnodes);
	        List tmp = getEdgeList(w,na);
	        tmp.toArray(cedges = new CEdge[nb = tmp.size()]);
        }
        graph.edges = new CEdge[nb];
        graph.edgeCount = 0;
        for (int i=0;i<nb;i++) {
            CEdge edge = cedges[i];
            CEdge newEdge = (CEdge) edge.clone();
        	graph.addEdge0(newEdge);
        }
		boolean xbondFound = false;
		if (cnodes!=null) {
	        for (int i=0;i<na;i++) {
    	    	CNode a0 = nodes[cnodes[i]];
    	    	CNode a = graph.nodes[i];
        		xbondFound |= fixAtomBondRefs(a0,a,graph,cedges,nb);
			}
		} else {
	        for (int i=0;i<na;i++) {
    	    	CNode a0 = nodes[i];
    	    	CNode a = graph.nodes[i];
        		xbondFound |= fixAtomBondRefs(a0,a,graph,cedges,nb);
			}
		}
        graph.ctab = (int[][]) null;
        graph.btab = (int[][]) null;
        graph.grinv = null; 
        graph.nGrinv = 0; //Grinv=uninit
        graph.grinvCC++;
        graph.grinvOptions=0; //Grinv=uninit
		return xbondFound;
    }

	/**
	 * The clone first shares the original edge objects; fixAtomBondRefs later swaps in the cloned
	 * edges.
	 */
	private void addNodeCloneTo(CNode node, CGraph graph) {
		CNode newNode = (CNode)node.clone();
		newNode.nedges = node.nedges;
		newNode.edges = new CEdge[node.nedges];
		System.arraycopy(node.edges,0,newNode.edges,0,node.nedges);
		graph.addNode0(newNode);
	}

	private boolean fixAtomBondRefs(CNode a0, CNode a, CGraph graph,
									CEdge[] cedges, int nb) {
		boolean xbondFound = false;
		for (int j=a0.nedges-1;j>=0;--j) {
			CEdge b0 = a0.edges[j];
			int k=-1;
			// For the full edge array, an edge's position equals its clone's position in
			// graph.edges, so indexOf can be used; otherwise a linear identity search finds it.
			if (cedges==edges&&nb==edgeCount) k = indexOf(b0);
			else k = findInArray(cedges,null,nb,b0);
			if (k>=0) {
				CEdge b = graph.edges[k];
				a.edges[j] = b;
				if (b.getNode1()==a0) b.setNode1(a);
				if (b.getNode2()==a0) b.setNode2(a);
			} else {
				// An edge leading outside the copied subset is dropped from the cloned node, and
				// the caller is told by a true return value.
				a.removeEdge(j);
				xbondFound = true;
			}
		}
		return xbondFound;
	}


    /**
     * A shallow copy: the node, edge and cached table arrays are shared, not duplicated, so
     * changes to elements are seen by both graphs.
     */
    public void clonelesscopy(CGraph graph) {
		if (this.parentGraph==null) {
	    	graph.superGraph = graph;
		}
        graph.nodes = new CNode[nodeCount];
        graph.nodeCount = nodeCount;
    	System.arraycopy(nodes,0,graph.nodes,0,nodeCount);
        graph.edges = new CEdge[edgeCount];
        graph.edgeCount = edgeCount;
    	System.arraycopy(edges,0,graph.edges,0,edgeCount);

        graph.ctab = ctab;
        graph.btab = btab;
        graph.grinv = grinv;
        graph.nGrinv = nGrinv;
        graph.grinvCC = grinvCC;
        graph.grinvOptions = grinvOptions;
    }

    /**
     * This function should clone the child objects and clone the graph itself,
     * typically by creating a new instance and calling {@link #clonecopy}.
     */
    public abstract Object clone();


    /**
    * Returns the class name and the number of nodes and edges.
    */
    public String toString() {
        String s = super.toString();
        int i = s.lastIndexOf('.');
        StringBuffer sb = new StringBuffer(i>=0?s.substring(i+1):s);
        int na=nodeCount;
        int nb=edgeCount;
        if (na!=0||nb!=0) {
        	sb.append('[');
        	boolean empty = true;
            if (na!=0) {
        		sb.append(na);
        		sb.append("a,");
        		empty = false;
        	}
            if (nb!=0) {
        		sb.append(nb);
        		sb.append("b,");
        		empty = false;
        	}
        	// Drops the trailing comma, e.g. "Foo[3a,2b]".
        	if (!empty) sb.setLength(sb.length()-1);
        	sb.append(']');
        }
        return sb.toString();
    }


	/**
	* Finds the smallest set of smallest rings for this graph using the "SSSR" module.
   * The result is cached until the graph changes. See also {@link #getCSSR}.
   */
	public final int[][] getSSSR() {
		if (sssr == null) {
			// The ring module is loaded by name at run time and fed this graph through callbacks;
			// the result stays cached until resetCtab clears it.
			CallbackIface ringgraph = (CallbackIface) MarvinModule.load("SSSR", null);
			ringgraph.callback("setGraph", this);
        	sssr = (int[][]) ringgraph.callback("findSSSR", null);
       	}
		return sssr;
    }

    /**
     * Finds the CSSR (Complete Set of Smallest Rings) for this graph using the "SSSR" module.
     * The result is cached until the graph changes. See also {@link #getSSSR}.
     */
	public final int[][] getCSSR() {
		if (cssr == null) {
			CallbackIface ringgraph = (CallbackIface) MarvinModule.load("SSSR", null);
			ringgraph.callback("setGraph", this);
        	cssr = (int[][]) ringgraph.callback("findCSSR", null);
       	}
        return cssr;
    }

	/**
	 * Not cached; the module is loaded and the graph is set again on every call.
	 */
	public final int[][] getSSSREdges() {
		CallbackIface ringgraph = (CallbackIface) MarvinModule.load("SSSR", null);
		ringgraph.callback("setGraph", this);
    	int[][] sssrBondIdxes = (int[][]) ringgraph.callback("getSSSRBondIndexes", null);
    	return sssrBondIdxes;
	}

    /**
    * Gives the connection table (CTAB) of the graph: for every node the
    * indexes of the nodes connected to it.
    * It is regenerated when the graph has changed.
    * @return ctab array containing indexes of connected nodes
    */
	public int[][] getCtab() {
		if (ctab == null) regenCtabs();
        return ctab;
	}

	/**
	* Gives the bond table (BTAB): btab[i][j] is the index of the edge
   * between nodes i and j, or -1.
   * @see #getCtab
    */
	public int[][] getBtab() {
		// btab is rebuilt together with ctab, so the ctab null check also covers it.
		if (ctab == null) regenCtabs();
        return btab;
	}

	/**
	 * calculates the graph invariants. Not supported by the base class:
   * throws RuntimeException.
	 */
    public int getGrinv(int[] gi) {
		throw new RuntimeException("Graph invariant calculation is not supported for the CGraph base class");
	}

	/**
	 * returns the graph invariant colors of the graph nodes,
   * calculating them by {@link #getGrinv(int[])} if needed.
	 */
    protected int[] getGrinv() {
		if (this.grinv==null) getGrinv(null);
        return this.grinv;
	}

    /**
    * returns the modification counter of the graph.
    */
    public final long getGrinvCC(){return grinvCC;}


    /**
     * Set the grinvCC to a new value.
     */

    protected final void setGrinvCC(long g) {grinvCC = g; }

    /**
     * Clearing grinv together with the counter bump means that any colour array cached against an
     * older counter value is recomputed.
     */
    protected final void incGrinvCC() { grinv=null; grinvCC++;}

    /**
     * This function increments the grinvCC, but does not reset grinv.
     */
    public final void incGrinvCCOnly() { grinvCC++;}

    protected final void resetGrinvInParents() {
		CGraph p = this;
		do{
	    	p.incGrinvCC();
			p = p.getParent();
		}while(p!=null);
	}

	/**
	 * Find connected components associated with the graph's nodes.
	 * cids[i] will be identical with cids[j] if node i is connected
	 * with j by any path.
	 */
	public final int[] findComponentIds(){return findComponentIds(null);}
	
	/**
	 * Union-find over the edges: each root is the smallest node index of its set, because the
	 * larger root is always linked under the smaller one. With inds given, only the listed nodes
	 * take part, and edges touching unlisted nodes (x = -1) are skipped.
	 */
	public final int[] findComponentIds(int[] inds){
		int[] x = new int[this.getNodeCount()];
		if (inds!=null) {
			for(int i=0;i<x.length;i++) x[i] = -1;
			for(int i=0;i<inds.length;i++) x[inds[i]] = inds[i];
		}else{
			for (int i=0;i<x.length;i++) x[i] = i;
		}
		for(int i=this.getEdgeCount()-1;i>=0;i--) {
			CEdge edge = this.getEdge(i);
			int i1 = this.indexOf(edge.getNode1());
			if (x[i1]<0) continue;
			int i2 = this.indexOf(edge.getNode2());
			if (x[i2]<0) continue;
			while(x[i1]!=i1) i1 = x[i1];
			while(x[i2]!=i2) i2 = x[i2];
			// Linking the larger root under the smaller keeps the index of each final
			// representative at its component's minimum. Example: edges 0-2 and 1-2 give roots 0,
			// 0, 0.
			if (i1>i2) x[i1] = i2;
			else x[i2] = i1;
		}
		if (inds!=null) {
			int[] cids = new int[inds.length];
			for(int i=0;i<inds.length;i++){
				int t = inds[i];
				while(x[t]!=t) t = x[t];
				cids[i] = t;
			}
			return cids;
		}
		// Path-flattening pass, so that each entry holds its final root. Roots are updated in
		// increasing order, so earlier entries are already final.
		for(int i=0;i<x.length;i++) {
			int t = i;
			while(x[t]!=t) t = x[t];
			x[i] = t;
		}
		return x;
	}
	
	/**
	 * returns the number of fragments (connected components) in the graph.
	 */
    public final int getFragCount(){
        if (fragIds==null) regenFragIds();
        return nFrags;
    }

	/**
	 * Returns component indexes of the graph's nodes. Same indexes
	 * mean in the same fragments. You can access the fragments if
	 * you call the findFrags function.
	 * @see #findFrags
	 */
    public final int[] getFragIds(){
        if (fragIds==null) regenFragIds();
        return fragIds;
    }

	/**
	 * splits and returns basic molecule fragments in an array. The number
   * of fragments depends on the connectedness of the graph.
   * The fragment ids are recomputed and cleared afterwards.
	 */
    public final CGraph[] findBasicFrags(final Class cl){
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        // Fragment ids are computed only for this split and then cleared, so a later getFragIds
        // recomputes them.
        regenFragIds0();
        CGraph[] frags = createFrags(ctab,btab,fragIds,cl);
        fragIds = null;
        nFrags=0;
        return frags;
    }

	/**
	 * finds and returns molecule fragments in an array. The number of fragments
   * depends on the connectedness of the graph.
   * The fragments are created as instances of <B>cl</B> and contain the
   * original nodes and edges of this graph.
	 */
    public <C extends CGraph> C[] findFrags(final Class<C> cl){
        int[][] ctab = getCtab();
        int[][] btab = getBtab();
        int[] fragIds = getFragIds();
        return createFrags(ctab,btab,fragIds,cl);
	}

	/**
	 * splits and returns fragments in an array, or null if a fragment
   * cannot be instantiated.
	 */
    @SuppressWarnings("unchecked")
    private <C extends CGraph> C[] createFrags(int[][] ctab, int[][] btab, int[] fragIds, final Class<C> cl){
        C[] frags = (C[]) java.lang.reflect.Array.newInstance(cl, nFrags);
        CGraph[] parents = beginNodeCorruption();
        for(int atom=0;atom<fragIds.length;atom++){
            int fragId = fragIds[atom];
            CGraph frag = frags[fragId];
            if (frag==null) {
                try{
                    frag = frags[fragId] = cl.newInstance();
                }catch(Exception ex){
                    // If any fragment class cannot be instantiated, null is returned at once and
                    // endNodeCorruption is skipped for nodes already added to fragments.
                    return null;
                }
                makeItSimilar(frag);
            }
            frag.add(getNode(atom));
            int[] neighbors = ctab[atom];
            for(int i=0;i<neighbors.length;i++){
            	int neighbor = neighbors[i];
            	// neighbor>atom adds each edge once, from its lower-indexed end.
            	if (neighbor>atom&&fragIds[neighbor]==fragId) {
                    CEdge b = getEdge(btab[atom][neighbor]);
                    frag.add(b);
                }
            }
        }
        endNodeCorruption(parents);
        return frags;
	}

	/**
	 * finds the fragment of the i.th node in the graph and adds it to <B>frag</B>
	 * @see #findFragById
	 * @see #getFragIds
	 */
    public final void findFrag(int i, CGraph frag) {
    	int[] fragIds = getFragIds();
    	findFragById(fragIds[i],frag);
    }
    
	/**
	 * adds the nodes and edges of the fragment with id fragId to <B>frag</B>.
	 * Atoms belonging to the same fragment have the same id. @see #getFragIds
	 */
	public final void findFragById(final int fragId, final CGraph frag) {
    	int[][] ctab = getCtab();
        int[][] btab = getBtab();
        int[] fragIds = getFragIds();
    	CGraph[] parents = beginNodeCorruption();
        for(int atom=0;atom<fragIds.length;atom++){
        	if (fragIds[atom]!=fragId) continue;
        	CNode a = getNode(atom);
        	if (!frag.contains(a)) frag.add(a);
            int[] neighbors = ctab[atom];
            for(int j=0;j<neighbors.length;j++){
            	int neighbor = neighbors[j];
            	if (neighbor>atom&&fragIds[neighbor]==fragId) {
                    CEdge b = getEdge(btab[atom][neighbor]);
                    if (!frag.contains(b)) frag.add(b);
                }
            }
        }
        endNodeCorruption(parents);
    }

    /**
     * Records each node's parent before frag.add reassigns it, so endNodeCorruption can detect the
     * nodes that were moved into a fragment.
     */
    private CGraph[] beginNodeCorruption(){
    	CGraph[] parents = new CGraph[getNodeCount()];
    	for(int i=0;i<parents.length;i++){
    		parents[i] = getNode(i).getParent();
    	}
    	return parents;
    }

    /**
     * removes the nodes whose parent has changed from a real node parent.
     */
    private void endNodeCorruption(CGraph[] parents){
    	// Nodes whose parent changed and whose previous parent reports isRealNodeParent are
    	// removed here with cleanup flags 0. The walk is backward so that removals do not shift
    	// nodes that have not been visited yet.
    	for(int i=parents.length-1;i>=0;--i){
    		CNode a = getNode(i);
    		CGraph p = parents[i];
    		if (a.getParent()!=p){
    			if (p!=null && p.isRealNodeParent()) {
    				removeNode(a,0);
    			}
    		}
    	}
    }
    
	/**
	 * returns an object by which all accesses can be synchronized in 
   * multi-threaded environment.
	 */
	public final Object getLock(){return superGraph;}

	/**
	 * gets the parent of the graph.
   * @return parent of this graph or null
	 */
	public final CGraph getParent(){return parentGraph;}

	/**
	 * @return forefather of the graph which is the root of the graph tree containing this graph.
	 */
	public final CGraph getForefather(){
		return superGraph;
	}

	/**
	 * packs the graph's arrays, that is, eliminates empty slots of the node
	 * and edge arrays, and packs the nodes.
	 */
    public void pack() {
    	int n = nodeCount;
    	CNode[] newNodes = new CNode[n];
    	System.arraycopy(nodes,0,newNodes,0,n);
    	nodes = newNodes;
    	// Each node trims its own arrays too.
    	for(int i=0;i<n;i++) nodes[i].pack();
    	n = edgeCount;
    	CEdge[] newEdges = new CEdge[n];
    	System.arraycopy(edges,0,newEdges,0,n);
    	edges = newEdges;
    }

    /**
    * returns a new instance of the same graph type.
    */
    public abstract CGraph newInstance();

    protected void makeItSimilar(CGraph g){}

    /**
     * Invalidates the ring, fragment and connectivity caches and bumps grinvCC in this graph and
     * every ancestor, because a parent's tables also index this graph's nodes and edges. btab is
     * not cleared here; it is only refreshed together with ctab, which getBtab checks.
     */
    protected void resetCtab(){
		CGraph p = this;
		do{
	        p.ctab=null;
        	p.fragIds=null;
	        p.sssr=null;
	        p.cssr=null;
      	  	p.sssrl2idx=null;
      	 	p.sssr2idx=null;
	    	p.incGrinvCC();
			p = p.parentGraph;
		}while(p!=null);
	}

	protected final int findNode(CNode node) {
		return findInArray(nodes,null,nodeCount,node);
	}

	protected final int findEdge(CEdge edge) {
        for(int i=0;i<edgeCount;i++) if (edges[i].equals(edge)) return i;
        return -1;
	}

    protected void regenCtabs(){
        int na = nodeCount;
        this.ctab = new int[na][];
        this.btab = new int[na][];
        int[] tmp = new int[na];
        // The -1 fill is done only in row 0 (btab[0][i] for each i) and then copied to the other
        // rows; row 0 must be fully filled before the copy loop runs. Example with na=3: row 0
        // becomes {-1,-1,-1} and rows 1 and 2 are copied from it.
        for(int i=0;i<na;i++){btab[i] = new int[na];btab[0][i]=-1;}
        for(int i=1;i<na;i++) System.arraycopy(btab[0],0,btab[i],0,na);
        for(int i=0;i<na;i++){
            CNode a = nodes[i];
            int k=0,nb = a.getEdgeCount();
            for(int j=0;j<nb;j++){
                CEdge b = a.getEdge(j);
                CNode aa = b.getOtherNode(a);
                // Nodes owned by this graph use their stored index; foreign nodes are looked up by
                // identity, and a neighbor outside the graph (-1) is left out of ctab.
                int iaa = aa.getParent()==this?aa.index:findNode(aa);
                if (iaa>=0) {
                	// If the edge was already recorded from the other end (btab[iaa][i]), its
                	// index is reused, so findEdge's linear equals() scan runs at most once per
                	// edge.
                	int ib = this.btab[iaa][i];
                	if (ib<0) ib = b.getParent()==this?b.getIndex():findEdge(b);
                	if (ib>=0) {
	                    tmp[k++] = iaa;
	                    this.btab[i][iaa] = ib;
	                }
                }
            }
            this.ctab[i] = new int[k];
            System.arraycopy(tmp,0,this.ctab[i],0,k);
        }
    }

    protected void regenFragIds(){
    	this.regenFragIds0();
    }

    /**
     * Fragment ids are numbered 0..nFrags-1 in order of their lowest node index, so createFrags
     * can index frags[] directly by fragment id.
     */
    private final void regenFragIds0(){
    	int[][] ctab = this.getCtab();
    	this.fragIds = new int[ctab.length];
        for(int i=0;i<fragIds.length;i++) fragIds[i]=-1;
        this.nFrags = 0;
        for(int atom=0;atom<ctab.length;atom++){
            if (fragIds[atom]<0) {//not visited
                fragIds[atom] = nFrags++;
                spread(atom,fragIds,ctab);
            }
        }
    }

    /**
     * Depth-first recursion; a very long chain of connected nodes can make this deep enough to
     * exhaust the stack.
     */
    private final void spread(int start, int[] fragIds, int[][] ctab){
        for(int j=ctab[start].length-1;j>=0;--j){
            int neighbor = ctab[start][j];
            if (fragIds[neighbor]<0){
                fragIds[neighbor] = fragIds[start];
                spread(neighbor,fragIds,ctab);
            }
        }
    }

    protected final int mergeFrags(int fragId1, int fragId2) {
        // The higher id is folded into the lower and all larger ids shift down by one, so ids stay
        // contiguous from 0. Example: merging 1 and 3 of ids {0,1,2,3} gives {0,1,1,2}.
        int oldID=Math.max(fragId1,fragId2);
        int newID=Math.min(fragId1,fragId2);
        for(int j=0;j<fragIds.length;j++){
            if (fragIds[j]==oldID) fragIds[j]=newID;
            else if (fragIds[j]>oldID) --fragIds[j];
        }
        return newID;
    }

	/**
	 * appends the node to the node array and sets its parent and index.
 	 */
	protected void addNode0(CNode node){
       	int i= addNodeWithoutChangingIt(node);
       	node.parentGraph = this;
       	node.index = i;
	}

	/**
	 * appends the node to the node array without changing the node,
   * growing the array if needed. Returns the index of the node.
 	 */
	protected final int addNodeWithoutChangingIt(CNode node){
        int i = nodeCount;
        if (i>=nodes.length) {
            // Doubling growth (2*(i+1)) keeps appends amortised constant; starting from length 0
            // gives capacity 2.
            CNode[] newNodes = new CNode[2*(i+1)];
            System.arraycopy(nodes,0,newNodes,0,i);
            nodes = newNodes;
        }
        nodes[i] = node;
        nodeCount++;
        return i;
	}

	protected void setNode0(int i, CNode node) {
        CNode old = nodes[i];
        // The old node is detached only when it is a different object owned by this graph.
        if (old!=node&&old!=null&&old.getParent()==this) old.parentGraph=null;
        nodes[i] = node;
        node.parentGraph = this;
        node.index=i;
	}

	/**
	 * appends the edge to the edge array and sets its parent and index.
 	 */
	protected void addEdge0(CEdge edge){
        int i = addEdgeWithoutChangingIt(edge);
        edge.setParent(this);
        edge.setIndex(i);
	}

	/**
	 * appends the edge to the edge array without changing the edge,
   * growing the array if needed. Returns the index of the edge.
 	 */
	protected final int addEdgeWithoutChangingIt(CEdge edge){
        int i = edgeCount;
        if (i>=edges.length) {
            CEdge[] newEdges = new CEdge[2*(i+1)];
            System.arraycopy(edges,0,newEdges,0,i);
            edges = newEdges;
        }
        edges[i] = edge;
        edgeCount++;
        return i;
	}

  protected Object[] saveCache(int n) {
    // Slots 0 to 6 are used by the cache fields, so n must be at least 1 or x[6] is out of bounds.
    // Slots above 6 are left for the caller.
    Object[] x = new Object[6 + n];
    x[0] = new Long(getGrinvCC());
    x[1] = ctab;
    x[2] = btab;
    x[3] = sssr;
    x[4] = cssr;
    x[5] = fragIds;
    x[6] = grinv;
    if (cacheMemory == null) cacheMemory = new ArrayList();
    cacheMemory.add(x);
    return x;
  }

  /**
   * Snapshots are restored in LIFO order; each call pops the most recent saveCache entry, whether
   * it matches or not.
   */
  protected Object[] restoreCache(int n) {
   	if (cacheMemory == null) return null;
    int k = cacheMemory.size();
	  if (k==0) return null;
    Object[] x = (Object[]) cacheMemory.remove(k-1);
    long g_stored = ((Long)x[0]).longValue();
    long g_now = getGrinvCC();
    // A snapshot is restored only if the graph has not changed since saveCache, that is, the
    // modification counter is still equal. Otherwise the popped entry is dropped and null is
    // returned.
    if (g_stored == g_now) {
      ctab = (int[][]) x[1];
      btab = (int[][]) x[2];
      sssr = (int[][]) x[3];
      cssr = (int[][]) x[4];
      fragIds = (int[]) x[5];
      grinv = (int[]) x[6];
      return x;
    } else return null;
  }

  /**
  * checks whether each node, edge and the neighbors of the nodes are
  * in collective consistency.
  */
  public void checkConsistency() {
    checkEdgeConsistency();
  }

  /**
  * checks whether each edge is known by a node, each edge of a node is
  * in the graph, and each edge has two distinct end points in the graph.
  */
  protected void checkEdgeConsistency() {
    // Every edge has to be referenced by at least one node, and every node's edge has to be in the
    // graph; self-loops and end points outside the graph are reported as errors.
    boolean[] W = new boolean[getEdgeCount()];
    for (int i=0;i<getNodeCount();i++) {
      CNode a = getNode(i);
      for (int j=0;j<a.getEdgeCount();j++) {
        CEdge b = a.getEdge(j);
        int k = indexOf(b);
        if (k<0) throw new RuntimeException("structure does not contain "+b);
        W[k] = true;
      }
    }
    for (int i=0;i<W.length;i++) {
      if (!W[i]) {
        CEdge b = getEdge(i);
        throw new RuntimeException("edge "+i+" = "+b+" is not known by any node");
      }
    }
    for (int i=0;i<getEdgeCount();i++) {
      CEdge b = getEdge(i);
      if (b.getNode1()==b.getNode2()) throw new RuntimeException("edge "+i+" = "+b+" connects node "+b.getNode1()+" with itself");
      if (indexOf(b.getNode1())<0) throw new RuntimeException("structure does not contain the first end point of edge "+i+" = "+b+" ("+b.getNode1()+")");
      if (indexOf(b.getNode2())<0) throw new RuntimeException("structure does not contain the second end point of edge "+i+" = "+b+" ("+b.getNode2()+")");
    }
  }

	/**
	 * indexes of array specifies which elements of the given array shall be used.
 	 */
	protected static final int findInArray(Object[] array,int[] indices,int n,Object o){
		// With indices, the position in indices is returned, not the array index.
		if (indices==null) {
			for(int i=0;i<n;i++) if (array[i]==o) return i;
		}else{
			for(int i=0;i<n;i++) if (array[indices[i]]==o) return i;
		}
		return -1;
	}

// serialization

	private void writeObject(ObjectOutputStream oos) throws IOException{
		// Format version byte; a stream with a higher version is rejected on read. Caches are not
		// written and are rebuilt lazily after reading.
		oos.writeByte(0);
		oos.writeInt(nodeCount);
		for(int i=0;i<nodeCount;i++) oos.writeObject(nodes[i]);
		oos.writeInt(edgeCount);
		for(int i=0;i<edgeCount;i++) oos.writeObject(edges[i]);
		oos.writeObject(parentGraph);
        oos.writeObject(superGraph);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		int version = ois.readByte();
		if (version>0) throw new IOException("Cannot deserialize graph with future version ("+version+")");
		nodeCount = ois.readInt();
		nodes = new CNode[nodeCount];
		for(int i=0;i<nodeCount;i++) nodes[i] = (CNode) ois.readObject();
		edgeCount = ois.readInt();
		edges = new CEdge[edgeCount];
		for(int i=0;i<edgeCount;i++) edges[i] = (CEdge) ois.readObject();
		parentGraph = (CGraph) ois.readObject();
        superGraph = (CGraph) ois.readObject();
	}


    public void clearCachedInfo(int options){
        // 0 is CACHE_REMOVE_ALL; in this class only cacheMemory is dropped, in both cases.
        if (options==0||(options&CACHE_REMOVE_CACHEMEMORY)!=0) cacheMemory=null;
    }

    /**
    * Returns for each node the size of the smallest SSSR ring containing it,
    * or 0 if the node is not in any ring.
    */
    public int[] getSmallestRingSizeForIdx() {
        // The result is neither stored in the sssrl2idx field nor in sssr2idx below, so these
        // early returns only fire when a subclass fills those fields.
        if(sssrl2idx!=null) return sssrl2idx;
        if (sssr==null) sssr = getSSSR();
        int[] sssrl2idx = new int[getNodeCount()];
        int sssrl = sssr.length;
        for(int i=0;i<sssrl;i++) {
            int[] r = sssr[i];
            int rl = r.length;
            for(int j=0;j<rl;j++) {
                int idx = r[j];
                // Keeps the smallest ring length per node; 0 means the node has not been seen in
                // any ring yet.
                sssrl2idx[idx] = sssrl2idx[idx]==0?rl:(sssrl2idx[idx] <= rl ? sssrl2idx[idx] : rl);
            }
        }
        return sssrl2idx;
    }

    /**
     * Returns for each atom the indexes of SSSR rings (see {@link #getSSSR()})
     * they belong to. Atoms not in any ring get an empty array.
     */
    public int[][] getSSSRIdxesForAtoms() {
        if(sssr2idx!=null) return sssr2idx;
        if (sssr==null) sssr = getSSSR();
        int sssrl = sssr.length;
        int nc = getNodeCount();
        int[][] sssr2idx = new int[nc][];
        // Two passes: first count rings per atom to size each row exactly, then reset the counters
        // and reuse them as write cursors.
        int[] rl = new int[getNodeCount()];
        for(int i=0;i<sssrl;i++) {
            int[] r = sssr[i];
            int ringl = r.length;
            for(int j=0;j<ringl;j++) {
                int idx = r[j];
                rl[idx] = rl[idx] + 1;
            }
        }
        for(int i=0;i<nc;i++) {
            sssr2idx[i] = new int[rl[i]];
            rl[i] = 0;
        }
        for(int i=0;i<sssrl;i++) {
            int[] r = sssr[i];
            int ringl = r.length;
            for(int j=0;j<ringl;j++) {
                int idx = r[j];
                sssr2idx[idx][rl[idx]] = i;
                rl[idx] = rl[idx]+1;
            }
        }
        return sssr2idx;
    }

    /*
        checks whether grinvCC is valid; always true in the base class.
    */
    protected boolean isGrinvCCValid() {
        return true;
    }

}
