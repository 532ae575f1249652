package beldetia.marvin.modelling.linalg;

/**
*	Set of orthonormalized vectors to be a basis in a given Hilbert-space.
*/

public class subSpace{
  public multiDim nodes=null;	// vector set the subspace is built from
  public multiDim base=null;	// basis to base projections on
  public multiDim ortho=null;	// orthogonal subspace of base
  public int[] nindex=null;	// corresp. indexes of orig, vector set
  public int n;			// nr of used entries in nindex

  void init(){
    nodes = new multiDim();
    base = new multiDim();
    nindex = new int[100];
  }

  /**
  *	Constructor
  */
  public subSpace(){
    init();
  }

  /**
  *	Constructor
  */
  public subSpace(multiDim pNodes){
    // With null pNodes every field stays null. empty and adminInsert later fall back to init.
    if(pNodes!=null) {
      nodes= pNodes;
      base = new multiDim(pNodes.maxV, pNodes.maxDim);
      nindex = new int[pNodes.maxV];
    }
  }

  /**
  *	Call this for set an imported multidim subspace.
  */
  public void setBase(multiDim b)	{base = b; }

  /**
  *	Initializes the subspace to zero vectors' set.
  */
  public void empty(){
    if(base==null) init();
    n=0;
    base.empty();
  }
  /**
  *	Syncronizes vectorset.
  */
  public void sync(multiDim pNodes) {
    empty();
    n=0;
    nodes = pNodes;
  }
  /**
  *	Adds the (pN)-th vector of the nodes (vector-set) to the index list
  *	without recalculating the subspace.
  */
  public void adminInsert(int pN){
    if(nindex == null ) init();
    // When full, capacity grows to 10 + twice the old size, for example 100 to 210.
    if(n == nindex.length){
      int nIndexTmp[] = new int[10+nindex.length*2];
      for(int i=0; i<n; i++)nIndexTmp[i] = nindex[i];
      nindex = nIndexTmp;
    }
    nindex[n++] = pN;
  }
  /**
  *	Processes vectors set stored in nodes and calculates the orthonormalized
  *	result subspace, which is stored in base.
  */
  public void doJacobi(){
    // init leaves nindex and base empty, so n should be 0 here.
    if(nodes==null) init();
    nodes.findBaseJacobi(base, nindex, n);
  }
  /**
  *	Adds a new vector with callNo (pN) to the set. Then calculates the
  *	orthonormalized vector set. The resulting vectors are stored in base.
  */
  public void addJacobi(int pN){
    adminInsert(pN);
    doJacobi();
  }
  /**
  *	Creates the orthogonal subspace of the subspace.
  */
  public void generateOrthogonalSubspace(){
    int i;
    if(base != null){
      if(ortho == null){
        int n,d;
        if(nodes!=null){
          n=nodes.maxV;
          d=nodes.maxDim;
        }
        else{
          n=base.maxV;
          d=base.maxDim;
        }
        ortho = new multiDim(n,d);
      }
      else		{ortho.empty();}

      ortho.putM(base.getM());
      int orthoNo=0;
      // Each unit vector is orthogonalised in place by doSchmidtOrthogonalisation.
      double candidate[] = new double[base.d];
      for(int dimNo=0; dimNo<base.d; dimNo++){
        V.setZero(candidate);
        candidate[dimNo]=1;
        base.doSchmidtOrthogonalisation(candidate);
        ortho.doSchmidtOrthogonalisation(candidate);
        if( Math.abs(base.metrid(candidate))>0.0001){
          base.norm(candidate);
          boolean found=false;
          for(i=0; i<orthoNo && !found; i++){
            if(multiDim.isZero(V.minus(candidate, ortho.getV(i)))) found=true;
            else if(multiDim.isZero(V.plus(candidate, ortho.getV(i)))) found=true;
          }
          if(!found) {ortho.putV(orthoNo, candidate); orthoNo++;}
        }
      }
    }
  }
}
