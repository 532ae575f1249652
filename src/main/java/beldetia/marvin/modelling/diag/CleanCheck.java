package beldetia.marvin.modelling.diag;

import beldetia.marvin.modelling.build.FragmentAtomFuseItem;
import beldetia.marvin.modelling.build.FragmentAtomFuseStore;
import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.myList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Directory for class definitions supporting thorough debugging.
 */

public class CleanCheck
{

/* ==========================================================================
   Generic directed acyclic graph class: LDAG
   ========================================================================*/

/** 
  * Generic directed acyclic graph storage class with property fields
  * attached to each node and edge.
  */


  public static class LDAG implements Serializable
  {
    /**
     * Both classes declare this same value. Readers of existing streams rely on it, so it should
     * stay as it is for those streams to keep loading.
     */
    static final long serialVersionUID = -582320810599834827L;


    /**
     * Each node descriptor is an int[N_DESCCOUNT] holding the first and last slot of its
     * contiguous range in props. Both slots are -1 when the node has no properties.
     */
    static final int N_DESCCOUNT = 2; // number of node properties
    static final int N_FIRSTPROP = 0; // index of first node property
    static final int N_LASTAVAIL = 1; //     index of last node property
    /**
     * Each edge descriptor is an int[E_DESCCOUNT]: source node, destination node, then the first
     * and last props slot. The slots are -1 when the edge has no properties.
     */
    static final int E_DESCCOUNT = 4; // number of edge descriptor items
    static final int E_SOURCE    = 0; // index of  source node number
    static final int E_DESTINATION=1; // index of  dest . node number
    static final int E_FIRSTPROP = 2; // index of first edge property 
    static final int E_LASTAVAIL = 3; //     index of last edge property

    /// NODE array: 2 line integer per node:   
    transient myList nodes=null;
    /// EDGE array: 4 line integer per edge: index of src, index of dst, first prop. position, last prop. position
        transient myList edges=null;
    /// property array:
        transient myList props=null;

    /// Generated store for graph looping:
    transient int     []sublevel=null;
    /**
     * Records which grouping property the cached sublevel array was computed for. -1 means either
     * "not computed" or "computed over all edges", and sublevel == null tells the two apart.
     */
    transient int     sublevelGroupIndex=(-1);
    /**
     * Builds the outgoing adjacency table in two passes. The first pass counts the out-degree of
     * each source. The second fills the rows, reusing nedge as a write cursor. For example, edges
     * 0:(0->2), 1:(0->1), 2:(1->2) give CTAB[0]={2,1}, CTAB[1]={2}, CTAB[2]={}. CLIST holds the
     * edge numbers in the same positions: CLIST[0]={0,1}, CLIST[1]={2}.
     */
    int     [] [] getCTAB()                     // create CTAB if it is not created
      { 
        if (CTAB!=null) return CTAB;
        int i,nedge[];
        CTAB=new int[getNodes()][];
        CLIST=new int[getNodes()][];
        nedge=new int[getNodes()];
        for (i=0;i<getEdges();i++) nedge[getEdgeSrc(i)]++;
        // Each row is sized to the counted degree, so the second pass fills every row exactly.
        // nedge is reset to 0 here so it can serve as the per-row insertion cursor.
        for (i=0;i<getNodes();i++) { CTAB[i]=new int[nedge[i]]; CLIST[i]=new int[nedge[i]]; nedge[i]=0; }
        for (i=0;i<getEdges();i++) { 
            CTAB[getEdgeSrc(i)][nedge[getEdgeSrc(i)]]=getEdgeDest(i);
            CLIST[getEdgeSrc(i)][nedge[getEdgeSrc(i)]]=i;
            nedge[getEdgeSrc(i)]++;
        }
        return CTAB;
      }
    
    /// CTAB: edges between nodes: 3-way [src] list of [dst] items (OUT structure)
    transient int     [] [] CTAB=null;
    transient int     [] [] CLIST=null;
    /**
     * CLIST is only ever built as a side product of getCTAB. Its rows line up index by index with
     * the CTAB rows.
     */
    int [] [] getCLIST() 
      { 
	if (CLIST!=null) return CLIST;
	getCTAB();       // CLIST is created together with CTAB
        return CLIST;
      }

    /// BCTAB: edges between nodes: 3-way [dst] list of [src] items (IN structure)
    transient int     [] [] BCTAB=null;
    transient int     [] [] BCLIST=null;
    int [] [] getBCLIST()
      {
	if (BCLIST!=null) return BCLIST;
	getBCTAB();      // BCLIST is created together with BCTAB
	return BCLIST;
      }
    /**
     * This is the mirror of getCTAB, keyed by destination. BCTAB[d] lists the source nodes of d's
     * incoming edges, and BCLIST[d] lists the matching edge numbers, in ascending edge order.
     */
    int     [] [] getBCTAB()                    // create BCTAB if it is not created
      {
        if (BCTAB!=null) return BCTAB;
        int i,nedge[];
        BCTAB=new int[getNodes()][];
        BCLIST=new int[getNodes()][];
        nedge=new int[getNodes()];
        for (i=0;i<getEdges();i++) nedge[getEdgeDest(i)]++;
        for (i=0;i<getNodes();i++) { BCTAB[i]=new int[nedge[i]]; BCLIST[i]=new int[nedge[i]]; nedge[i]=0; }
        for (i=0;i<getEdges();i++) {
            BCTAB[getEdgeDest(i)][nedge[getEdgeDest(i)]]=getEdgeSrc(i);
            BCLIST[getEdgeDest(i)][nedge[getEdgeDest(i)]]=i;
            nedge[getEdgeDest(i)]++;
        }
        return BCTAB;
      }
    /**
     * Assigns each node its longest-path depth from any root, using only edges whose two endpoints
     * share the value of property groupIndex. A negative groupIndex uses every edge. Edges are
     * relaxed repeatedly until a full pass changes nothing. For example, with a->b, b->c and a->c,
     * the result is a=0, b=1, c=2. The loop ends only if the edges it considers form no cycle.
     */
    int [] createSublevel(int groupIndex)
      {
        // The cache is reused only for the same grouping. addNode and addEdge clear it through
        // invalidateDeriveds.
        if ((sublevel!=null)&&(groupIndex==sublevelGroupIndex)) return sublevel;
        sublevel=new int[getNodes()];
        sublevelGroupIndex=groupIndex;
        boolean done=false; int i,src,dst;
        while (!done) {
          done=true;
          for (i=0;i<getEdges();i++) {
            src=getEdgeSrc(i); dst=getEdgeDest(i);
            // This uses equals on src's property value, so for a non-negative groupIndex every
            // node must carry a non-null value there.
            if ((groupIndex>=0)&&!(getNodeProperty(src,groupIndex).equals(getNodeProperty(dst,groupIndex)))) continue;
            if (sublevel[src]>=sublevel[dst]) { sublevel[dst]=(sublevel[src]+1); done=false; }
          }
        }
        return sublevel;
      }

    /// Generated store for graph utilization:
    int getSublevelCount(int ni,int groupIndex)
      {
        int[]sublevel=createSublevel(groupIndex); 
        Object o=null;
        if (groupIndex>=0) o=getNodeProperty(ni,groupIndex); 
        int i,cnt=0; 
        for (i=0;i<getNodes();i++) {
            if ((o==null)||o.equals(getNodeProperty(i,groupIndex))) {
                if (sublevel[i]>cnt) cnt=sublevel[i]; 
            } 
        } 
        return cnt+1; 
      }

  /// Correctly serialize: ///////////////////////////////////////////////////

    private void invalidateDeriveds(){
        sublevel=null;
        sublevelGroupIndex=(-1);
        CTAB=null;
        CLIST=null;
        BCTAB=null;
        BCLIST=null;
      }

    /**
     * nodes, edges and props are transient, so they are written by hand here. The order is: the
     * three sizes, the flat node ints, the flat edge ints, then the property objects. readObject
     * must consume exactly this order.
     */
    private void writeObject(ObjectOutputStream s) throws IOException 
      {
        int i,j; Object o; int[] ia;
        s.defaultWriteObject();

    // write out serial size first:
        s.writeInt(nodes.size());
        s.writeInt(edges.size());
        s.writeInt(props.size());

    // write out arrays: 
        for (i=0;i<nodes.size();i++) 
          {
            ia=(int[])nodes.get(i);
            for (j=0;j<N_DESCCOUNT;j++) s.writeInt(ia[j]);
          }  
        for (i=0;i<edges.size();i++)
          {
             ia=(int[])edges.get(i);
             for (j=0;j<E_DESCCOUNT;j++) s.writeInt(ia[j]);
          }
        
        for (i=0;i<props.size();i++)
          {
            o=props.get(i); 
            // Every stored property must be Serializable. Null slots are written as null, so unset
            // properties survive the round trip.
            if (o!=null) s.writeObject((Serializable)o);
            else s.writeObject(null);
          }
      }

    /**
     * Rebuilds the three lists in the order writeObject produced them. The derived tables keep
     * their field initialisers' nulls (and -1) and are rebuilt lazily on first use.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException 
      {
        int i,j; int nc; int ec; int pc; int ia[];
        s.defaultReadObject();

    // read size and generate arrays:
        nc=s.readInt();
        ec=s.readInt();
        pc=s.readInt();
        nodes=new myList(nc); edges=new myList(ec); props=new myList(pc);

    // read arrays:
        for (i=0;i<nc;i++) 
          {
            ia=new int[N_DESCCOUNT];
            for (j=0;j<N_DESCCOUNT;j++) ia[j]=s.readInt();
            nodes.add(ia);
          }
        for (i=0;i<ec;i++)
          {
            ia=new int[E_DESCCOUNT];
            for (j=0;j<E_DESCCOUNT;j++) ia[j]=s.readInt();
            edges.add(ia);
          }
        for (i=0;i<pc;i++) props.add(s.readObject());
      }

 /// Properties handling: ///////////////////////////////////////////////////

    /// add serializable object to a certain property field of a given node 
    public void addNodeProperty(int ni, int pi, Serializable o)
      { 
        int []ndesc;
        ndesc=(int [])nodes.get(ni);
        if ((ndesc[N_FIRSTPROP]+pi)>ndesc[N_LASTAVAIL]) return; // error XXX
        props.replace(ndesc[N_FIRSTPROP]+pi,o);
      }

    /// get and return serializable object from a certain property field of a
    ///  given node:
    public Object getNodeProperty(int ni, int pi)
      { 
        int []ndesc;
        ndesc=(int [])nodes.get(ni);
        return props.get(ndesc[N_FIRSTPROP]+pi);
      }
 
    /// add serializable object to a certain property field of a given edge 
    public void addEdgeProperty(int ne, int pi, Serializable o)
      {
        int []edesc;
        edesc=(int [])edges.get(ne);
        if ((edesc[E_FIRSTPROP]+pi)>edesc[E_LASTAVAIL]) return; // error XXX 
        props.replace(edesc[E_FIRSTPROP]+pi,o);
      }


    /// get and return serializable object from a certain property field of a
    ///  given edge:
    public Object getEdgeProperty(int ne, int pi)
      {
        int []edesc;
        edesc=(int [])edges.get(ne);
        return props.get(edesc[E_FIRSTPROP]+pi);
      }

 /// Synthesis; editing a given DAG: ///////////////////////////////////////

    /// node synthesis:
    /// (1) add a completely new node
    ///     add empty (null-valued) property entries as parameters argument indicates
    /// returns the number of the new node
    public int addNode(int mp)
      {
        invalidateDeriveds();
        int []ndesc=new int[N_DESCCOUNT];

        if (mp>0)
          { 
            ndesc[N_FIRSTPROP]=props.size(); 
            for (int i=0;i<mp;i++) props.add(null);
            ndesc[N_LASTAVAIL]=props.size()-1; 
          }
        else // no default properties for node
          { ndesc[N_FIRSTPROP]=(-1); ndesc[N_LASTAVAIL]=(-1); }
        return nodes.add(ndesc);
      }

    /// edge creation. returns the number of the new edge
    public int addEdge(int src, int dst, int mp)
      {
        invalidateDeriveds();
        int []ed=new int[E_DESCCOUNT];
        ed[E_SOURCE]=src; ed[E_DESTINATION]=dst;
        if (mp>0)
          { 
            ed[E_FIRSTPROP]=props.size(); 
            for (int i=0;i<mp;i++) props.add(null);
            ed[E_LASTAVAIL]=props.size()-1; 
          }
        else // no default properties for edges
          { ed[E_FIRSTPROP]=(-1); ed[E_LASTAVAIL]=(-1); }
        return edges.add(ed);
      }

 /// graph retrieval: ///////////////////////////////////////////////////////

    public int getEdgeSrc(int en)
      {
        int []ed=(int[])edges.get(en);
        return ed[E_SOURCE];
      }
    public int getEdgeDest(int en)
      {
        int []ed=(int[])edges.get(en);
        return ed[E_DESTINATION];
      }

 /// Graph query: ///////////////////////////////////////////////////////////

    /// A simple advanced query method, allowing to provide several parameters 
    /// to ensure correct query -> three methods added of different number of
    /// arguments; after satisfying the query, returns with the most recently
    /// added node satisfying given conditions (-1 if none of them.)
    /// queryAllNodes() identifies all matching nodes.
    public int queryFirstNode(int [] pi, Object [] po)
      {
        int i;
        for (i=(nodes.size()-1);i>=0;i--) { if (allmatch(i,pi,po)) return i; }
        return (-1);
      }
    public int queryFirstNode(int pi1, Object po1)
      {
        int [] pi=new int[1]; pi[0]=pi1;
        Object [] po=new Object[1]; po[0]=po1;
        return queryFirstNode(pi,po);
      }
    public int queryFirstNode(int pi1, Object po1, int pi2, Object po2)
      {
        int [] pi=new int[2]; pi[0]=pi1; pi[1]=pi2;
        Object [] po=new Object[2]; po[0]=po1; po[1]=po2;
        return queryFirstNode(pi,po);
      }
    public int queryFirstNode(int pi1,Object po1,int pi2,Object po2,int pi3,Object po3)
      {
        int [] pi=new int[3]; pi[0]=pi1; pi[1]=pi2; pi[2]=pi3;
        Object [] po=new Object[3]; po[0]=po1; po[1]=po2; po[2]=po3;
        return queryFirstNode(pi,po);
      }

    /// get all nodes that comply with given properties and return as IA list
    public int [] queryAllNodes(int [] pi, Object [] po)
      { 
        int ret[]; int n=0; int i;
        for (i=0;i<nodes.size();i++) if (allmatch(i,pi,po)) n++;
        ret=new int[n]; n=0; 
        for (i=0;i<nodes.size();i++) if (allmatch(i,pi,po)) ret[n++]=i;
        return ret; 
      } // queryAllNodes   

    /**
     * Every po[j] must be non-null, because equals is called on it. pi[j] is an offset into the
     * node's own property range.
     */
    boolean allmatch(int ni, int [] pi, Object [] po)
      {
        int [] nd=(int[])nodes.get(ni);
        for (int j=0;j<pi.length;j++)
          if (!po[j].equals(props.get(nd[N_FIRSTPROP]+pi[j]))) return false;
        return true;
      }

 /// initialization: ////////////////////////////////////////////////////////

    /// Simple constructor: ////////////////////////////////////////////////
    public LDAG(int n, int e, int p)
      {
        nodes=new myList(n);
        edges=new myList(e);
        props=new myList(p);
      }

    /// Empty LDAG structure: /////////////////////////////////////////////
    public void empty()
      {
        nodes.empty();
        edges.empty();
        props.empty();
      }

    /// Serial size query methods: size of elements in pcs:
    public int getNodes()
      {
        return nodes.size();
      }

    public int getEdges()
      {
        return edges.size();
      }

  } // Class LDAG

/** 
 * LDAG specialized for building process parameter capturing.
 */

  public static class BuildParamLog implements Serializable
  {
    static final long serialVersionUID = -582320810599834827L;

    /**
     * Nodes carry PROP_ENERGY+1 property slots, laid out by the PROP_* offsets below.
     */
    public LDAG dagstore=null;

    /// specific property sequence definition: PROPERTIES of nodes:
        public static final int PROP_STEPNO        =0; // Building step
        public static final int PROP_TYPE          =1; // Node type
    /// specifier of different types of nodes:
                public static final int PROP_TYPE_FRAGCONFID= 0;
                public static final int PROP_TYPE_FINALID   = 1;
        public static final int PROP_ID            =2; // ID of node acc. to type
        public static final int PROP_ENERGY        =3; // Energy associated to node.
    /// specific property sequence definition: PROPERTIES of edges:
        public static final int EPROP_TYPE        =0; // Edge type
    /// specifier of different types of edges:
                public static final int EPROP_TYPE_CONFCONFID=  0;
                public static final int EPROP_TYPE_PLACETRIANGID=1;
                public static final int EPROP_TYPE_OPTIMIZATIONID=2; 
                public static final int EPROP_TYPE_PLACERICTID  =3;
                public static final int EPROP_TYPE_MERGETOSTOREID=4;
        public static final int EPROP_RICT_DESCRIPTOR=1;  // RICT descriptor
        public static final int EPROP_OPT_BEFORE     =1; // optimization pre-
        public static final int EPROP_OPT_AFTER      =2; // and post fields

    /// get node type descriptor:
    public int getNodeType(int n)
      { return ((Integer)dagstore.getNodeProperty(n,PROP_TYPE)).intValue(); }

    /// get edge type descriptor:
    public int getEdgeType(int n)
      { return ((Integer)dagstore.getEdgeProperty(n,EPROP_TYPE)).intValue(); }

    /// get node ID: either its conformation id or its final ID
    public int getNodeID(int n)
      { return ((Integer)dagstore.getNodeProperty(n,PROP_ID)).intValue(); }

    /// get step property of a given node
    public int getNodeStep(int n)
      { return ((Integer)dagstore.getNodeProperty(n,PROP_STEPNO)).intValue(); }

    /// get RICT descriptor of a given edge
    public FragmentAtomFuseItem.RICTdescItem getEdgeRICTdesc(int n)
      { return ((FragmentAtomFuseItem.RICTdescItem)
                   dagstore.getEdgeProperty(n,EPROP_RICT_DESCRIPTOR)
               ); }

  // special storage for parameter log evaluation:
    public static class pstore implements Cloneable{
        public int maxconfno=0; // max coordinates of valid items (x)
        public int maxfinalid=0;// max coordinates of valid items (y)
        public double maxRICTRMSD0=0;  // max values for budget size
        public double maxRICTRMSD1=0;
        public double maxDEBefore =0;
        /// analogous max values for budget-restricted "best" items:
        public double maxDRICTRMSD0=0;
        public double maxDRICTRMSD1=0;
        public double maxDDEBefore =0;
        /**
         * These start at MAX_VALUE, so a difference computed before any mergeBest* call is hugely
         * negative and never raises a maxD* field.
         */
        double         bestRICTRMSD0=Double.MAX_VALUE;
        double         bestRICTRMSD1=Double.MAX_VALUE;
        double         bestDEBefore =Double.MAX_VALUE;
        public int maxRICTRMSD0pos=0;
        public int maxRICTRMSD1pos=0;
        public int maxDEBeforepos =0;

        /**
         * Must run before the mergeBest* calls for each step, so that minima from earlier steps do
         * not leak into the next step's differences.
         */
        public void initBest(){
            bestRICTRMSD0=Double.MAX_VALUE;
            bestRICTRMSD1=Double.MAX_VALUE;
            bestDEBefore =Double.MAX_VALUE; }

        /**
         * Relies on bestRICTRMSD0/1 for the current step having been set first. evalParamLog
         * merges the step's best values before calling this.
         */
        public void mergeRICTedge(FragmentAtomFuseItem.RICTdescItem desc)
          { if (maxRICTRMSD0<desc.RMSD0) maxRICTRMSD0=desc.RMSD0;
            if (maxRICTRMSD1<desc.RMSD1) maxRICTRMSD1=desc.RMSD1;
            if (maxRICTRMSD0pos<desc.RMSD0p) maxRICTRMSD0pos=desc.RMSD0p;
            if (maxRICTRMSD1pos<desc.RMSD1p) maxRICTRMSD1pos=desc.RMSD1p;
            if (maxDRICTRMSD0<(desc.RMSD0-bestRICTRMSD0)) 
                { maxDRICTRMSD0=(desc.RMSD0-bestRICTRMSD0); }
            if (maxDRICTRMSD1<(desc.RMSD1-bestRICTRMSD1)) 
                { maxDRICTRMSD1=(desc.RMSD1-bestRICTRMSD1); }
          }
        public void mergeBestRICTedge(FragmentAtomFuseItem.RICTdescItem desc)
          { if (bestRICTRMSD0>desc.RMSD0) bestRICTRMSD0=desc.RMSD0;
            if (bestRICTRMSD1>desc.RMSD1) bestRICTRMSD1=desc.RMSD1;
          }
        /**
         * Only before is used, and after may be null. For example, with before.denergy=5.0 and a
         * step best of 3.0, maxDDEBefore becomes at least 2.0.
         */
        public void mergeOPTedge(FragmentAtomFuseStore.FinalDescriptor before, 
                        FragmentAtomFuseStore.FinalDescriptor after)
          { if (maxDEBefore<before.denergy) maxDEBefore=before.denergy;
            if (maxDEBeforepos<before.listpos) maxDEBeforepos=before.listpos;
            if (maxDDEBefore<(before.denergy-bestDEBefore)) 
                { maxDDEBefore=(before.denergy-bestDEBefore); }
          }
        public void mergeBestOPTedge(FragmentAtomFuseStore.FinalDescriptor before,
                        FragmentAtomFuseStore.FinalDescriptor after)
         { if (bestDEBefore>before.denergy) bestDEBefore=before.denergy; }
        public void mergeConfNode(int id)
          { if (maxconfno<id) maxconfno=id; }
        public void mergeFinNode(int id)
          { if (maxfinalid<id) maxfinalid=id; }
        public void printout(){
            System.err.println("Tightest limits to reach low-energy result:");
            System.err.println("   Conformers:      "+maxconfno);
            System.err.println("   Finals:          "+maxfinalid);
            System.err.println("  Absolute values:");
            System.err.println("   RMSD0:           "+maxRICTRMSD0);
            System.err.println("   RMSD1:           "+maxRICTRMSD1);
            System.err.println("   DE before opt.:  "+maxDEBefore);
            System.err.println("  Relative values:");
            System.err.println("   DRMSD0:          "+maxDRICTRMSD0);
            System.err.println("   DRMSD1:          "+maxDRICTRMSD1);
            System.err.println("   DDE before opt.: "+maxDDEBefore);
            System.err.println("  Max list positions:");
            System.err.println("   RMSD0:           "+maxRICTRMSD0pos);
            System.err.println("   RMSD1:           "+maxRICTRMSD1pos);
            System.err.println("   DE before opt.:  "+maxDEBeforepos);
           }
      };

    /// Calculate the tightest parameter limits along the path of the best result
    public pstore evalParamLog()
      {
        pstore ret=new pstore();
        int n,nid=0; int maxstep=(-1); int [][]BCLIST;
        int ne,eno;
        
    // find node representing the best conformer of the last step:
        BCLIST=dagstore.getBCLIST(); 
        for (n=0;n<dagstore.getNodes();n++)
          {
            if (getNodeType(n)==PROP_TYPE_FRAGCONFID)
              {
                int step=getNodeStep(n); int id=getNodeID(n);
                if ((id==0)&&(maxstep<step)) { nid=n; maxstep=step; }
              }
          }

    // start list traversal from this node:
        int nextNode=nid; int id;
        while (nextNode!=(-1)) 
          { eno=(-1);
            id=(getNodeID(nextNode));
            switch (getNodeType(nextNode))
               {
                case PROP_TYPE_FRAGCONFID:
                    ret.mergeConfNode(id); break;
                case PROP_TYPE_FINALID:   // purely collect info for budget search
                    // Reads the first incoming edge, so every final node on the path must have at
                    // least one. Finals reached through an optimization edge are not counted
                    // toward maxfinalid.
                    if (getEdgeType(BCLIST[nextNode][0])!=EPROP_TYPE_OPTIMIZATIONID)
                        ret.mergeFinNode(id); break;   // coordinates; final edge is not considered !
               }
            // first incoming edge that is not a conformer-conformer edge:
            for (ne=0;ne<BCLIST[nextNode].length;ne++)
              {
                eno=BCLIST[nextNode][ne];
                if (getEdgeType(eno)!=EPROP_TYPE_CONFCONFID) break;
                else eno=(-1);
              }
        // collect best values among all nodes of the current step:
            if (eno!=(-1)) 
              { 
                // The per-step minima are gathered over all nodes of this step before the path
                // edge is merged below. The relative maxima depend on this order.
                int step=getNodeStep(nextNode); 
                int qi[]={PROP_STEPNO}; Object qo[]={new Integer(step)};
                int csn[]=dagstore.queryAllNodes(qi,qo);
                ret.initBest();
                for (int i=0;i<csn.length;i++)
                  {
                    for (int j=0;j<BCLIST[csn[i]].length;j++)
                      {
                        int e=BCLIST[csn[i]][j];
                        switch(getEdgeType(e))
                           {
                            case EPROP_TYPE_OPTIMIZATIONID:   
                             ret.mergeBestOPTedge((FragmentAtomFuseStore.FinalDescriptor)
                                           dagstore.getEdgeProperty(e,EPROP_OPT_BEFORE),null);
                             break;
                            case EPROP_TYPE_PLACERICTID:
                             ret.mergeBestRICTedge((FragmentAtomFuseItem.RICTdescItem)
                                        dagstore.getEdgeProperty(e,EPROP_RICT_DESCRIPTOR));
                             break;
                           }
                      }
                  }
              }
           // The loop ends when no usable incoming edge exists. It also assumes the graph has no
           // cycle through the followed edges.
           nextNode=(-1); // set back possible following node...
           if (eno!=(-1))
             {
               switch (getEdgeType(eno))
                {
                 case EPROP_TYPE_OPTIMIZATIONID:
                   ret.mergeOPTedge((FragmentAtomFuseStore.FinalDescriptor)
                           dagstore.getEdgeProperty(eno,EPROP_OPT_BEFORE),null);
                   break;
                 case  EPROP_TYPE_PLACERICTID:
                   ret.mergeRICTedge((FragmentAtomFuseItem.RICTdescItem)
                           dagstore.getEdgeProperty(eno,EPROP_RICT_DESCRIPTOR));
                   break;
                }
               nextNode=dagstore.getEdgeSrc(eno); // go on with source node...
             }
          }

        return ret;
      }

    /// simple constructor: ////////////////////////////////////////////////
    public BuildParamLog(int n)
      {
        // Initial list capacity only: 200 entries per unit of n for each of the nodes, edges and
        // props lists.
        int ne=n*200;
        int ee=ne;
        int pe=ne;
        dagstore=new LDAG(ne,ee,pe);
      }

    /// Generate 1st level of nodes from the first level fragmentstore:
    public void initFromFragmentStore(int stepno, FragmentStore frags)
      {
        dagstore.empty();
        int c=frags.getConformerCount(stepno);
        for (int i=0;i<c;i++)
          {
            int nnode=dagstore.addNode(PROP_ENERGY+1);

        // since there is no such thing as error or status message in 
        //   procedures, we blindly assume that no inconsistencies occur;
        //   the last recent place where such problems are possible, are 
        //   CFS construction's last and triangulation's first couple of
        //   steps...
            dagstore.addNodeProperty(nnode,PROP_STEPNO, 
                                new Integer(stepno));
            dagstore.addNodeProperty(nnode,PROP_TYPE,   
                                new Integer(PROP_TYPE_FRAGCONFID));
            dagstore.addNodeProperty(nnode,PROP_ID,
                                new Integer(i)); 
            dagstore.addNodeProperty(nnode,PROP_ENERGY,
                                new Double(0.0));
          }
      }

    /**
     * Adds n conformer nodes for stepno with ids 0..n-1. Each gets two incoming edges. One comes
     * from the previous step's conformer that final selA[i] targets, typed conformer-conformer.
     * The other comes from this step's final node with id selA[i], typed merge-to-store. Both
     * lookups must already have matching nodes, or the edge source becomes -1. selA must hold at
     * least n entries.
     */
    public void mergeSelASelC(int stepno, FragmentAtomFuseStore store, int n,
                             int [] selA, int [] selC)
      {
        for (int i=0;i<n;i++)
          {
           /* collect descriptor items from store;
              */
            int nnode=dagstore.addNode(PROP_ENERGY+1);
          
           /* since there is no such thing as error or status message in
              procedures, we blindly assume that no inconsistencies occur;
              the last recent place where such problems are possible, are
              CFS construction's last and triangulation's first couple of
              steps...
              */
            dagstore.addNodeProperty(nnode,PROP_STEPNO,
                                new Integer(stepno));
            dagstore.addNodeProperty(nnode,PROP_TYPE,
                                new Integer(PROP_TYPE_FRAGCONFID));
            dagstore.addNodeProperty(nnode,PROP_ID,
                                new Integer(i));
            dagstore.addNodeProperty(nnode,PROP_ENERGY,
                                new Double(0.0));
                                                        // XXXXX To be modified!

           // find and insert edge from node representing starting configuration of current conformer
            int c=store.getTargetConfNo(store.getFinal(selA[i]));
            int [] qi={PROP_STEPNO,PROP_TYPE,PROP_ID};
            Object [] qo={new Integer(stepno-1),new Integer(PROP_TYPE_FRAGCONFID),new Integer(c)};
            int src=dagstore.queryFirstNode(qi,qo);
            // One property slot, holding only the edge type.
            int nedge=dagstore.addEdge(src,nnode,1);
            dagstore.addEdgeProperty(nedge,EPROP_TYPE,new Integer(EPROP_TYPE_CONFCONFID));

            int [] qi2={PROP_STEPNO,PROP_TYPE,PROP_ID};
            Object [] qo2={new Integer(stepno),new Integer(PROP_TYPE_FINALID),new Integer(selA[i])};
            int src2=dagstore.queryFirstNode(qi2,qo2);
            int nedge2=dagstore.addEdge(src2,nnode,1);
            dagstore.addEdgeProperty(nedge2,EPROP_TYPE,new Integer(EPROP_TYPE_MERGETOSTOREID));
          }
      }

    /// Atom placing triangulations result in an entirely new node, just as 
    ///     triangulations.
    public void mergeAtomPlaceTriangFinalization(int stepno, int conf, int fin)
      {
        int nnode=dagstore.addNode(PROP_ENERGY+1); // XXX energy? 
        dagstore.addNodeProperty(nnode,PROP_STEPNO,
                                new Integer(stepno));
        dagstore.addNodeProperty(nnode,PROP_TYPE,
                                new Integer(PROP_TYPE_FINALID));
        dagstore.addNodeProperty(nnode,PROP_ID,
                                new Integer(fin));
        dagstore.addNodeProperty(nnode,PROP_ENERGY,
                                new Double(0.0));
                                                      // XXXXX to de modified!

       // find and insert edge from node representing current conformer
        int [] qi={PROP_STEPNO,PROP_TYPE,PROP_ID};
        Object [] qo={new Integer(stepno-1),new Integer(PROP_TYPE_FRAGCONFID),
                                            new Integer(conf)};
        int src=dagstore.queryFirstNode(qi,qo); // XXX check -1 value
        // One slot, holding only the edge type.
        int nedge=dagstore.addEdge(src,nnode,1);

        dagstore.addEdgeProperty(nedge,EPROP_TYPE,new Integer(EPROP_TYPE_PLACETRIANGID));
        // XXXXX add edge properties
      }

    /// Atom placing triangulations result in an entirely new node, just as 
    ///     triangulations.
    /// Atom placing can not be foreseen, so the RICTdesc must be stored;
    ///   optimized final info, however, must be stored only in optimization
    ///   merging step!
    public void mergeAtomRICTFinalization(int stepno, int conf, int fin, 
                       FragmentAtomFuseItem.RICTdescItem desc)
      {
        int nnode=dagstore.addNode(PROP_ENERGY+1); // XXX energy? 
        dagstore.addNodeProperty(nnode,PROP_STEPNO,
                                new Integer(stepno));
        dagstore.addNodeProperty(nnode,PROP_TYPE,
                                new Integer(PROP_TYPE_FINALID));
        dagstore.addNodeProperty(nnode,PROP_ID,
                                new Integer(fin));
        dagstore.addNodeProperty(nnode,PROP_ENERGY,
                                new Double(0.0));
                                                      // XXXXX To be modified!

       // find and insert edge from node representing current conformer
        int [] qi={PROP_STEPNO,PROP_TYPE,PROP_ID};
        Object [] qo={new Integer(stepno-1),new Integer(PROP_TYPE_FRAGCONFID),
                                            new Integer(conf)};
        int src=dagstore.queryFirstNode(qi,qo); // XXX chek -1 value
        // Two slots: the type and the RICT descriptor.
        int nedge=dagstore.addEdge(src,nnode,2);
        dagstore.addEdgeProperty(nedge,EPROP_TYPE,new Integer(EPROP_TYPE_PLACERICTID));
        dagstore.addEdgeProperty(nedge,EPROP_RICT_DESCRIPTOR,desc);
      }


    /// Save optimized descriptor to a particular edge:
    public int mergeOptimizationStep(int stepno, int fin, int fin2,
                       FragmentAtomFuseStore.FinalDescriptor desc)
      {
        int nnode=dagstore.addNode(PROP_ENERGY+1); // XXX energy?
        dagstore.addNodeProperty(nnode,PROP_STEPNO,
                                new Integer(stepno));
        dagstore.addNodeProperty(nnode,PROP_TYPE,
                                new Integer(PROP_TYPE_FINALID));
        dagstore.addNodeProperty(nnode,PROP_ID,
                                new Integer(fin2));
        dagstore.addNodeProperty(nnode,PROP_ENERGY,
                                new Double(0.0));
                                                      // XXXXX To be modified!

       // find and insert edge from node representing current final
        int [] qi={PROP_STEPNO,PROP_TYPE,PROP_ID};
        Object [] qo={new Integer(stepno),new Integer(PROP_TYPE_FINALID),
                                            new Integer(fin)};
        int src=dagstore.queryFirstNode(qi,qo); // XXX check -1 value
        // Three slots: the type, the descriptor before, and the descriptor after. The after slot
        // stays null until it is reported.
        int nedge=dagstore.addEdge(src,nnode,3);
        dagstore.addEdgeProperty(nedge,EPROP_TYPE,new Integer(EPROP_TYPE_OPTIMIZATIONID));
        dagstore.addEdgeProperty(nedge,EPROP_OPT_BEFORE,desc);
        return nedge;
      }

    /// saving optimized descriptor to a previously stored edge
    public void reportOptimizedFinalDescriptor(int edgeno, FragmentAtomFuseStore.FinalDescriptor desc)
      {
        dagstore.addEdgeProperty(edgeno,EPROP_OPT_AFTER,desc);
      }
    
    /// routines for class testing and development:
    public void renderToHTML(debugPrintout debug)
      {
        int i,j,k,l;
        int maxstep=0,maxindex=0;
        int [][][] r; int [] sublevel; int i1;

    // align nodes to a 2-way table: get maximum values; allocate necessary
    //    amount of space:
        for (i=0;i<dagstore.getNodes();i++)
          {
            int step=((Integer)dagstore.getNodeProperty(i,PROP_STEPNO)).intValue();
            int id  =((Integer)dagstore.getNodeProperty(i,PROP_ID)).intValue();
            if (step>maxstep) maxstep=step;
            if (id>maxindex)  maxindex=id;
          }
        // r[step][sublevel][id] will hold a node number. First, r[step][sublevel][0] is
        // temporarily used to hold the largest id seen, which gives each row's size.
        r=new int[maxstep+1][][];
        // Grouping by PROP_STEPNO keeps the sublevels per step, because edges that cross steps are
        // ignored.
        sublevel=dagstore.createSublevel(PROP_STEPNO);
        for (i=0;i<=maxstep;i++)
          {
            // Every step from 0 to maxstep must have at least one node, otherwise i1 is -1.
            i1=dagstore.queryFirstNode(PROP_STEPNO,new Integer(i));
            int subs=dagstore.getSublevelCount(i1,PROP_STEPNO);
            r[i]=new int[subs][1];
          }
        for (i=0;i<dagstore.getNodes();i++)
          {
            int step=((Integer)dagstore.getNodeProperty(i,PROP_STEPNO)).intValue();
            int id  =((Integer)dagstore.getNodeProperty(i,PROP_ID)).intValue();
            if (r[step][sublevel[i]][0]<id) r[step][sublevel[i]][0]=id;
          }
        for (i=0;i<=maxstep;i++) 
          {
            for (j=0;j<r[i].length;j++)
              {
                // Replaces the one-element holder with a row of size maxid+1, filled with -1 to
                // mark empty cells.
                r[i][j]=new int[r[i][j][0]+1];
                for (k=0;k<r[i][j].length;k++) r[i][j][k]=(-1);
              }
          }
    // and finally, fill in...
        for (i=0;i<dagstore.getNodes();i++) 
          {
            int step=((Integer)dagstore.getNodeProperty(i,PROP_STEPNO)).intValue();
            int id  =((Integer)dagstore.getNodeProperty(i,PROP_ID)).intValue();
            r[step][sublevel[i]][id]=i;
          }

    // finally, start rendering to HTML: header
        debug.Tstart(); debug.Trow();
        debug.TprintBC(1,1,"");
        for (i=0;i<=maxstep;i++) debug.TprintBC(1,2*r[i].length,"Step: "+i);

        // Makes sure CLIST exists, since it is read directly as a field below.
        dagstore.getCTAB();
    // print contents:
        for (i=0;i<=maxindex;i++)
          {
            debug.Trow(); // contents
            debug.TprintBC(2,1,""+i);
            for (j=0;j<=maxstep;j++) 
              {
                for (k=0;k<r[j].length;k++) 
                  {
                    if ((r[j][k].length>i)&&(r[j][k][i]!=(-1))) 
                      { 
                        int ni=r[j][k][i];
                        String np="<B>"+ni+"</B> ";
                        switch (getNodeType(ni))
                          {
                           case PROP_TYPE_FRAGCONFID:
                            np+="<B>C</B>"; break;
                           case PROP_TYPE_FINALID:
                            np+="<B>f</B>"; break;
                          }
                        debug.TprintBC(2,1,np);
                        debug.print("<TD><CENTER>&nbsp;");
                        for (l=0;l<dagstore.CLIST[ni].length;l++)
                          {
                            int ci=dagstore.CLIST[ni][l];
                            if (getEdgeType(ci)!=EPROP_TYPE_CONFCONFID)
                              {
                                int dst=dagstore.getEdgeDest(ci);
                                switch (getEdgeType(ci))
                                  {
                                   case EPROP_TYPE_PLACETRIANGID:
                                    debug.print("("+dst+":T) "); break;
                                   case EPROP_TYPE_PLACERICTID:
                                    debug.incLevel("("+dst+":R) ");
                                    debug.println("RICT descriptor");
                                    FragmentAtomFuseItem.RICTdescItem rdi=
                                        getEdgeRICTdesc(ci);
                                    debug.Tstart();
                                    FragmentAtomFuseItem.RICTdescItem.printoutHeaderRow(debug);
                                    rdi.printoutRow(0,debug);
                                    debug.Tstop();
                                    debug.decLevel();                                    
                                    break;
                                   case EPROP_TYPE_OPTIMIZATIONID:
                                    debug.incLevel("("+dst+":O) ");
                                    FragmentAtomFuseStore.FinalDescriptor fdi1=
                                        (FragmentAtomFuseStore.FinalDescriptor)dagstore.getEdgeProperty(ci,EPROP_OPT_BEFORE);
                                    FragmentAtomFuseStore.FinalDescriptor fdi2=
                                        (FragmentAtomFuseStore.FinalDescriptor)dagstore.getEdgeProperty(ci,EPROP_OPT_AFTER);
                                    debug.Tstart();
                                    FragmentAtomFuseStore.FinalDescriptor.printoutHeaderRow(debug);
                                    // Both descriptors must be present, so this expects
                                    // reportOptimizedFinalDescriptor to have run for every
                                    // optimization edge.
                                    fdi1.printoutRow(0,debug);
                                    fdi2.printoutRow(1,debug);
                                    debug.Tstop();
                                    debug.decLevel();
                                    break;
                                   case EPROP_TYPE_MERGETOSTOREID:
                                    debug.print("("+dst+":M) "); break;
                                  }
                                np+=")";
                              }
                          }
                        if (np=="") np="...";
                        debug.print("</CENTER></TD>");
                      }
                    else { 
                        debug.TprintBC(2,1,""); 
                        debug.Tprint(""); 
                      }
                  }
              }
        // and finally, print contents of total:
            debug.Trow(); // contents
            for (j=0;j<=maxstep;j++) {
                for (k=0;k<r[j].length;k++) {
                    if ((r[j][k].length>i)&&(r[j][k][i]!=(-1))) 
                      { 
                        int ni=r[j][k][i];
                        String np="";
                        for (l=0;l<dagstore.CLIST[ni].length;l++)
                          {
                            int ci=dagstore.CLIST[ni][l];
                            if (getEdgeType(ci)==EPROP_TYPE_CONFCONFID)
                              {
                                np+="("+(dagstore.getEdgeDest(ci))+":";
                                switch (getEdgeType(ci))
                                   {
                                   case EPROP_TYPE_CONFCONFID:
                                    np+="CC"; break;
                                   }
                                np+=") ";
                              }
                          }
                        if (np=="") np="...";
                        debug.Tprint(np);
                      }
                    else debug.Tprint("");
                }
            }
          }
        debug.Tstop();
      }
    
    public void print(){
        System.err.println("Nodes");
        for (int i=0;i<dagstore.getNodes();i++)
          {
            System.err.print("    "+i+"  ");
            System.err.print(" Step: "+((Integer)dagstore.getNodeProperty(i,PROP_STEPNO)).intValue());
            System.err.print(" Conf: "+((Integer)dagstore.getNodeProperty(i,PROP_ID)).intValue());
            System.err.print(" Type: ");
            switch (getNodeType(i))
              {
               case PROP_TYPE_FRAGCONFID:
                System.err.print("FRAGC"); break;
               case PROP_TYPE_FINALID:
                System.err.print("Final"); break;
              }
            System.err.println();
          }
        System.err.println("Edges");
        for (int i=0;i<dagstore.getEdges();i++)
          {
            System.err.print("    "+i+"  ");
            System.err.print(" Src: "+dagstore.getEdgeSrc(i));
            System.err.print(" Dst: "+dagstore.getEdgeDest(i));
            System.err.print(" Type: ");
            switch (getEdgeType(i))
              {
               case EPROP_TYPE_CONFCONFID:
                System.err.print("CONF-CONF"); break;
               case EPROP_TYPE_PLACETRIANGID:
                System.err.print("TRIANG"); break;
               case EPROP_TYPE_OPTIMIZATIONID:
                System.err.print("optimizationF"); break;
               case EPROP_TYPE_PLACERICTID:
                System.err.print("RICT"); break;
               case EPROP_TYPE_MERGETOSTOREID:
                System.err.print("MERGE to store"); break;
              }
            System.err.println();
          }
      }
  }
  
}// CleanCheck
