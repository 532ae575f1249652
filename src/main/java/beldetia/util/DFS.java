/*
 * Runs a depth-first search over the adjacency lists (ctab) taken from a CGraph and reports each
 * atom's entry, each ring closure and each atom's finish to the registered DFSVisitor objects.
 * Call setCgraph before traversing, because it loads ctab, sizes the arrays and resets state.
 * traverseAll starts a new region from every unvisited atom. traverse recurses, tracking each
 * atom's state in visited and the current route in path.
 */
package beldetia.util;

import beldetia.struc.CGraph;

import java.util.ArrayList;

/**
 * Depth-First Search traverser class with visitors
 *
 */

public class DFS {

    protected CGraph cgraph = null;
    protected int[][] ctab = null;
    protected int[] path = null;
    /**
     * Per-atom state: 0 means not reached, 1 means on the current path, 2 means finished.
     */
    protected int[] visited = null;
	protected int[] dfs = null;
    /**
     * For each atom, the dfsindex value that was current when its region's traversal began.
     */
    protected int[] root = null;
    protected int dfsindex = 0;
    protected int dfsroot = 0;
    protected int pathlen = 0;
    protected ArrayList visitors = null;
    
    private final static int INITIAL_CAPACITY = 64;
	
    /**
	 * In <TT>allPathMode</TT> the visited atoms are not inserted
	 * in the dfs array and already finished atoms are traversed again
	 * along every path.
	 */
	protected boolean allPathMode = false;
	
	public DFS() {
		alloc(INITIAL_CAPACITY);
	}
	
	public int getAtomCount() {
		return dfsindex;
	}
	
	public int getAtomIndex(int i) {
		return dfs[i];
	}
	
	/**
	 * Returns the order id of the root of the region labeled [index]
	 */
	public int getRootDFS(int index) {
		return root[index];
	}
	
	public CGraph getCgraph() {
		return cgraph;
	}
	
	public void setCgraph(CGraph cg) {
		cgraph = cg;
		this.ctab = cg.getCtab();
		// Visitors get allocate only if they are already registered when this runs.
		alloc(ctab.length);
	}
	
	public boolean isAllPathMode() {
		return allPathMode;
	}
	
	public void setAllPathMode(boolean mode) {
		allPathMode = mode;
	}
	
	public ArrayList getVisitors() {
		return visitors;
	}
	
	public void addVisitor(DFSVisitor visitor) {
		if(visitors == null)
			visitors = new ArrayList();
		visitors.add(visitor);
	}
	
	public void traverseAll() {
		for(int index = 0; index < ctab.length; ++index) {
			if(visited[index] == 0) {
				// Marks where this region's atoms start in dfs, so root can label them.
				dfsroot = dfsindex;
				traverse(index);
			}//if
		}//for
	}
	
	public void traverse(int index) {
		if(visited[index] == 2&&!allPathMode)
			return;
		else if(visited[index] == 1) {
			foundRing(index);
			return;
		}
		
		visit(index);
		visited[index] = 1;
        root[index] = dfsroot;
		if(!allPathMode)
			dfs[dfsindex++] = index;
		path[pathlen++] = index;
		
        // Neighbors equal to the previous path atom are skipped, so the edge just walked is not
        // reported as a ring.
        int prev = (pathlen >= 2) ? path[pathlen-2] : -1;
        
		int deg = ctab[index].length;
		for(int j = 0; j < deg; ++j) {
			int next = ctab[index][j];
			if(prev != next) 
                traverse(next);
		}//for
		visited[index] = 2;
        --pathlen;
		finishProcessing(index);
	}
	
	private void finishProcessing(int index) {
		if(visitors == null)
			return;
		for(int i = 0; i < visitors.size(); ++i) {
			DFSVisitor v = (DFSVisitor)visitors.get(i);
			v.finishProcessing(index);
		}//for
	}
	
	private void foundRing(int index) {
		if(visitors == null)
			return;
		for(int i = 0; i < visitors.size(); ++i) {
			DFSVisitor v = (DFSVisitor)visitors.get(i);
			v.foundRing(index);
		}//for
	}
	
	private void visit(int index) {
		if(visitors == null)
			return;
		for(int i = 0; i < visitors.size(); ++i) {
			DFSVisitor v = (DFSVisitor)visitors.get(i);
			v.visit(index);
		}//for
	}

    protected void alloc(int capacity) {
        int n = getPreferredSize(capacity);
		// Arrays are replaced only when a larger size is needed and never shrink.
		if(visited == null||n > visited.length) {
			visited = new int[n];
			path = new int[n];
			dfs = new int[n];
			root = new int[n];
		}
		if(visitors != null) {
			for(int i = 0; i < visitors.size(); ++i) {
				DFSVisitor visitor = (DFSVisitor)visitors.get(i);
				visitor.allocate(capacity);
			}//for
		}
		init();
    }

    protected int getPreferredSize(int capacity) {
        // Doubles from the current length. For example, a length of 64 and a capacity of 100 gives
        // 128.
        int n = (visited != null) ? visited.length : 1;
        while(n < capacity)
			n <<= 1;
        return n;
    }
    
	public void init() {
		// root and path are not cleared. path is only read up to pathlen, which is reset here.
		for(int i = 0; i < visited.length; ++i)
			visited[i] = 0;
		for(int i = 0; i < dfs.length; ++i)
			dfs[i] = -1;
		dfsindex = pathlen = 0;
		if(visitors != null) {
			for(int i = 0; i < visitors.size(); ++i) {
				DFSVisitor visitor = (DFSVisitor)visitors.get(i);
				visitor.init();
			}//for
		}
	}
	
	
}
