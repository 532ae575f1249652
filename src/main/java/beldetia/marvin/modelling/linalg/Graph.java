package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.io.Serializable;

/**
 *   A simple, undirected graph.
 *   TODO: do not inherit nodes/subtractgraphs from<br>
 *         this class. those are useful up above this level<br>
 *         same applies to nodeclasses.
 *<br>
 */

public class Graph{
    public Graph(){}
    Object [] nodes = null;
    int    [] e1    = null;
    int    [] e2    = null;
    int n = 0;
    int e = 0;
    int [][] ctab = null; 
	/**
	 * Node classification.
	 * identifies chain, ring, non-ring, ... nodes
	 */ 
	
	// node is not part of the any ring and
	// (iteratively) starting from nodes that
	// part of only one bond
	public static final int CHAIN_NODE   = 1;
	// node is part of at least one ring  
	public static final int RING_NODE    = 2;
    // inner ring bridge bond node - 
    // node is not part of any ring but is not a chain
    public static final int IRBB_NODE    = 3;
	// ligand node, one neighbour. It is part of no ring.    
    public static final int RINGSETLIGAND_NODE = 4;
     
	
    /**
	 * 
	 *  Creates set-vector for graph defined by nodeclasses, e1, e2 arrays.
	 */
	public static int[] createSetVectors(int []nodeclass, int []e1, int []e2 ){
		// Each node starts as its own set label. Labels then flow along edges whose two ends share
		// a class, and the smaller index wins, until a pass changes nothing. Each node ends up
		// holding the lowest index in its connected piece of same-class nodes. Example: classes
		// {2,2,1} with edges 0-1 and 1-2 give {0,0,2}.
		int []n = new int[nodeclass.length]; 
		for(int i = 0;i < n.length; i++) n[i]    = i;  
		boolean go = true;
		while(go){
			go = false;
			for(int i = 0;i < e1.length; i++){
				// Edges between different classes never merge sets, so a class border splits a
				// connected component.
				if(nodeclass[e1[i]] == nodeclass[e2[i]]){
					if(n[e1[i]] != n[e2[i]]){
						if(n[e1[i]] > n[e2[i]]) n[e1[i]] = n[e2[i]]; else
							n[e2[i]] = n[e1[i]];
						go = true;
					}
				}
			}
		}
		return n;
	}
	/**
	 * Classifies nodes.
	 * @param ctab contains neighbours of each node 
	 * 
	 */
	public static int[] classifyNodes(int [][] SSSR, int ctab[][]){
		// 0 means not yet classified. Each later step only fills entries that are still 0, so
		// earlier classes take priority: ring first, then ligand, then chain, and IRBB for
		// whatever is left.
		int []ret = new int[ctab.length];		
		// ring atoms
		if(SSSR != null)
			for(int i = 0;i < SSSR.length; i++){
				for(int j = 0;j < SSSR[i].length; j++){		
					ret[SSSR[i][j]] = Graph.RING_NODE;
				}
			}
		// substituents with N=1: these are called ligand atoms 				
		for(int i = 0;i < ctab.length; i++) 
			if(ret[i] == 0 && ctab[i].length == 1) ret[i]  = RINGSETLIGAND_NODE;			

		
		// remaining...
		// we can mark all substituents as CHAIN_NODE
		// that has only one neighbour
		boolean go = true;
		// Repeat until stable. Marking a node as chain can drop a neighbour's count of non-chain
		// neighbours to one, so chains are peeled inward from their free ends. Ring, ligand and
		// still-unclassified neighbours all count in ncn.
		while(go){
			go = false; 		
			for(int i = 0;i < ctab.length; i++){
				int ncn = 0;
				if(ret[i] == 0){
					for(int j = 0;j < ctab[i].length; j++){
						if(ret[ctab[i][j]] != CHAIN_NODE) ncn++;					
					}					
				} else
					continue;
				// At most one non-chain neighbour makes it a chain node. This includes none, so an
				// isolated node also becomes a chain node.
				if(ncn <= 1){
					//TODO: by logic, it should be ligand atom. but its wrong!!
                    go = true;
                    ret[i] = CHAIN_NODE;
                }
					

			} 		
		}				

		// remaining elements are IRBB 
		for(int i = 0;i < ret.length; i++)
                       if(ret[i] == 0) ret[i] = IRBB_NODE;     
		
		return ret; 
        
	}


	
    
    public Graph(int inc, int iec){
        nodes = new Object[inc];
        e1    = new int[iec];
        e2    = new int[iec];
    }


	/**
	 * ctab must list each undirected edge from both ends. iec then counts every edge twice, so e
	 * is iec/2, and e1/e2 get room for twice the edges.
	 */
	public Graph(int[][] ctab){		
		nodes = new Object[ctab.length];
		this.ctab = ctab;
		for(int i = 0;i < ctab.length; i++) nodes[i] = null;
		this.n = ctab.length;
		int iec = 0;
		for(int i = 0;i < ctab.length; i++) iec += ctab[i].length;
		e = iec/2;
		e1    = new int[iec];
        e2    = new int[iec];
		iec = 0;
		// this will provide us sorted e1 and e2 arrays
		for(int i = 0;i < ctab.length; i++) 
			for(int j = 0;j < ctab[i].length; j++) 
					if(i < ctab[i][j]){ 
						e1[iec] = i;
						e2[iec] = ctab[i][j];
						iec++;
					}
	}
    void ensureNode(int n){ 
        // Grows to 2*n+10 slots whenever index n does not fit, copying the old entries. For
        // example, n = 20 on a 20-slot array gives 50 slots.
        if(nodes == null) nodes = new Object[2*n+10]; else
        if(nodes.length <= n){
            Object [] tmp = new Object[2*n+10]; 
            for(int i = 0;i < nodes.length; i++) tmp[i] = nodes[i];
            nodes = tmp;
        }        
    }


    /**
     * Same growth rule as ensureNode. e1 and e2 are always resized together, so they keep equal
     * length.
     */
    void ensureEdge(int n){ 
        if(e1 == null){
            e1 = new int[2*n+10];
            e2 = new int[2*n+10];
        } else
        if(e1.length <= n){
            int [] tmp1 = new int[2*n+10];
            int [] tmp2 = new int[2*n+10];

            for(int i = 0;i < e1.length; i++){
                tmp1[i] = e1[i];
                tmp2[i] = e2[i];
            }
            e1 = tmp1;
            e2 = tmp2;
        }        
    }    

    public int addNode(Object nn){
        ensureNode(n);
        nodes[n] = nn;
        n++;
        return n-1;
    }

    /**
     * n1 and n2 are not checked against the node count, and duplicates are not tested, so the same
     * pair can be stored twice.
     */
    public int addEdge(int n1, int n2){
        ensureEdge(e);
        e1[e] = n1;
        e2[e] = n2;
        e++;
        return e-1;
    }

    /**
     * returns the index of the node <code> n </code> if it already exists,
     * else <code> -1 </code>
     */
    public int retrieveNode(Object n){       
        // Linear scan over the first this.n slots, and the first match wins. A null argument
        // matches a null slot.
        for(int i = 0;i < this.n; i++){
            if(n == null && nodes[i] == null) return i;
            if(n != null && n.equals(nodes[i])) return i;
        }        
        return -1;
    }   


    /**
    *    returns the index of the node at (one of) the center(s) of the graph
    */
    public int findAcyclicCenterIndex(){
        /* CALCULATION OF THE CENTER(S) OF THE GRAPH 
        */

        /* algorithm is trivial.
           we can delete the substituent nodes by marking. then that's all.
           there will be nodes left - this is the center
        */ 
        int lastmarked  = -1;
        boolean [] marked     = new boolean[n];
        boolean [] markedNew  = new boolean[n];
        int neighs[] = new int[n];//number of neighbours

        
        for(int i = 0;i < e; i++){
            neighs[e1[i]]++;
            neighs[e2[i]]++;
        }
        
        // the nodes which have only one neighbour must be
        // marked.
        for(int i = 0;i < n; i++){          
          // Only nodes of degree exactly 1 seed the marking. With no such node nothing is ever
          // marked and -1 is returned, e.g. for a single isolated node or a pure ring.
          if(neighs[i] == 1){
            marked[i] = true;
            lastmarked = i;
          } else
            marked[i]    = false;
        }
                                    
        // here begins the marking of further nodes
        boolean go = true;
        while(go){
            go = false;
            // Marks go into markedNew, so a pass advances only one layer inward from the previous
            // marks. Writing into marked directly could sweep several layers in one pass and shift
            // the center.
            for(int i = 0;i < n; i++){          
              markedNew[i]     = marked[i];
              if(marked[i]) continue;                          
              for(int j = 0; j < e; j++){
                  if((e1[j] == i && marked[e2[j]]) || (e2[j] == i && marked[e1[j]])){
                    go = true;                    
                    markedNew[i] = true;
                    lastmarked     = i;
                  }    
              }
            }
            // markedNew is fully rewritten at the start of each pass, so the swap needs no
            // clearing.
            boolean []tmp = marked;
            marked     = markedNew;
            markedNew  = tmp;        
        }    
                
        
        // Returns the last node marked in the last pass that marked anything, with the highest
        // index on ties. Path 0-1-2: leaves 0 and 2 are marked first, then 1, so 1 is returned.
        return(lastmarked);
        
    }	


    /**
     * Returns an integer array representing the vector stored<br>
     *         as a set of atoms with the same minimum length distance.<br>
     *         Graph need not be acyclic.
     */
    int []findCenterInCyclic(){                  
      // A lone node is its own center.
      if(n==1) return new int[]{0};
      int [][]sr      = new int[n][n];
      for( int i = 0;i < n; i++)
          for(int j = 0;j < n; j++) sr[i][j] = (i == j) ? 0 : -1;
           
      /* shortest way algorithm
         DIST_i_i = 0
         sr[i][j] is the length of the shortest way on the graph from
         the node i to the node j (-1 while not yet reached).
         The distances are relaxed along every edge until nothing changes.
      */                  
      boolean go = true;
      while(go){
        go = false;
        for(int i = 0; i < e; i++){
          int n1 = e1[i];
          int n2 = e2[i];
          // go through the calculated distances
          for(int j = 0; j < n; j++){
              if(sr[j][n1] != -1){
                  if((sr[j][n1] + 1 < sr[j][n2]) || sr[j][n2] == -1){
                    sr[j][n2] = sr[j][n1]+1;
                    go = true;
                  }                  
              }
              if(sr[j][n2] != -1){
                  if((sr[j][n2] + 1 < sr[j][n1]) || sr[j][n1] == -1){ 
                    sr[j][n1] = sr[j][n2] + 1;
                    go = true;
                  }                                
              }
          }
        }
      }
      
      /* we will find the biggest elements of each rows
      */
      int []lr        = new int[n];
      // lr starts at 0, so -1 entries for unreached pairs never count as a largest distance.
      for(int i = 0;i < n; i++)
          for(int j = 0;j < n; j++)
            if(lr[i] < sr[i][j]){
                lr[i]   = sr[i][j];
            }         
          
      /* now walk through the list and find the nodes with the smallest
         largest distance
      */      
      int []ret;
      // slrc counts how many nodes share the smallest largest distance. All tied nodes are
      // returned, in ascending index order.
      int slr   = lr[0], slrc = 1;
      for(int i = 1;i < n; i++){
          if(slr == lr[i]) slrc++; else
            if(slr > lr[i]){
                slr  = lr[i];
                slrc           = 1;                
            }            
      }
      
      ret =   new int[slrc];
      slrc = 0;
      for(int i = 0;i < n; i++)
          if(slr == lr[i]){
                          ret[slrc] = i;
                          slrc++;
          }
      /* smallest largest ri length set computed and returned
         now. this set describes the center of the graph when
         the graph is geometrical.    
      */            
      return    (ret);         
    }



    /**
     * Returns the ordered node sequence in which the graph's<br>
     *         nodes can be reached for the first time for a walk.<br>
     *         Graph and tree need not be acyclic.
     */
    public int[] findLayeredSequence(){            
      int []ret       = new int[n];    
      boolean []marked     = new boolean[n];    
      int            cni;
      int             p    = 1;   // pointer to ret
      // The walk starts from findAcyclicCenterIndex; a graph without degree-one nodes, such as a
      // plain ring, has none, and then starts from its first center found by findCenterInCyclic.
      cni = findAcyclicCenterIndex();
      if (cni < 0) cni = findCenterInCyclic()[0];
      marked[cni] = true; // center is marked    
      ret[0]              = cni; // center is the first elem
      boolean []nextLayer = new boolean[n];
      // layer by layer going outwards
      boolean go = true;
      while(go){
        go = false;
        for(int i = 0;i < n; i++)nextLayer[i] = false; // step one further layer
        for(int i = 0;i < e; i++){
          //we have to find those bonds that about one step outwards from the center.
          // note that it can never happen that neither of the nodes are marked
          
          // XOR
          if(marked[e1[i]] ^ marked[e2[i]]){
            // An edge with exactly one marked end leads one step out from the current layer.
            go = true;
            // if e1 is marked, then the other node is a next layer node
            nextLayer[e1[i]] = (marked[e1[i]] ? false : true);
            nextLayer[e2[i]] = (marked[e2[i]] ? false : true);
          }
        }                               
        // A layer is added only after all edges are checked, so nodes reached in the same pass
        // come out in ascending index order. Nodes never reached from the center are never added,
        // and their slots in ret stay 0.
        for(int i = 0;i < n; i++)        
          if(nextLayer[i]){
                ret[p++] = i;
                marked[i]       = true;      
          }        
      }
      return (ret);
    }       

    public void printout(debugPrintout d){
        d.printB("Nodes: " + n); 
        d.printB("Edges: " + e);
                d.Tstart();
                  d.Trow();
                    d.TprintBC(2, "Nodes");                              
                  d.Trow();
                    d.TprintBC("#");
                    d.TprintBC("desc");
                  for(int i = 0;i < n; i++){
                    d.Trow();
                      d.TprintBC("" + i);
                      d.Tprint(nodes[i].toString());
                  }
                d.Tstop();        
                d.Tstart();
                  d.Trow();
                    d.TprintBC(4,"Edges");                              
                  d.Trow();
                    d.TprintBC("#");
                    d.TprintBC("n1-n2");
                    d.TprintBC("desc1");
                    d.TprintBC("desc2");
                  for(int i = 0;i < e; i++){
                    d.Trow();
                      d.TprintBC("" + i);
                      d.Tprint(e1[i] + " - " + e2[i]);
                      d.Tprint(nodes[e1[i]].toString());
                      d.Tprint(nodes[e2[i]].toString());
                  }
                d.Tstop();        
    }


    /**
	 * n-tuple container
     */
    public static class NTuple implements Serializable{
      public       int [] c = null;
      public NTuple(int v1, int v2){
        c = new int[2];
        c[0] = v1;
        c[1] = v2; 
      }
	  public       int getV(int i){ return c[i]; }
      public String toString(){
		String ret = "";
		for(int i = 0;i < c.length; i++) ret += "["+c[i]+"]";
		return ret;
	  }  
	  /**
	   * Equal only to another NTuple whose array is non-null, of the same length and holds the
	   * same values.
	   */
	  public    boolean equals( Object n ){
		if(n != null && NTuple.class.isInstance( n )){
						NTuple nn = (NTuple)n;
						if(c != null && nn.c != null){
							if(c.length == nn.c.length){
								for(int i = 0;i < c.length; i++){
									if(c[i] != nn.c[i]) return false;
								}
								return true;
							}								
						}							
		}			  	
		return false;
	  }
   }  
   public static interface Node{
     boolean isEqual(Node n);  
   }   

}
