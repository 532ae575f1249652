/*
 * Keeps a growable set of n vectors of dimension d in one flat array, followed by a per-coordinate
 * metric whose new entries default to 1. Every writer goes through checkSize, which grows storage
 * through realloc and raises n and d. Readers clamp to n and d and yield zeros outside them. On
 * this storage sit in-place reduction of a vector against the stored set, metric normalisation,
 * and findBaseJacobi, which fills a result multiDim with a basis built from difference vectors of
 * chosen nodes.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JLinAlg.JacobiTransformation;
import beldetia.marvin.modelling.linalg.JLinAlg.Matrix;

/**
*	Comprises a set of vectors in a given Hilbert-space.
*/

public class multiDim{
  /**
   * Row stride of s: vector k starts at index k*maxDim, so changing it needs a copy like the one
   * in realloc.
   */
  int	 maxDim = 0;	// nr of allocated dims
  int    maxV = 0;	// nr of allocated vectors
  /**
   * The metric occupies the final maxDim slots of s, after all maxV vector blocks.
   */
  int    mOffs=0;	// offset of the metrid-array in s field. maxDim*maxV

  double[] s = null;	// vectors followed by the description of metrid
  public int n=0;		// number of nodes in actual use
  public int d=0;

  /**
   * When true, checkSize doubles the requested size; for example, touching dimension 3 with maxDim
   * 3 reallocates to 8 instead of 4.
   */
  boolean expRealloc=false;

  public void setExpRealloc(boolean b)	{expRealloc = b; }

  /**
   * Never shrinks: requests below the used n or d are raised to them, and nothing happens unless a
   * capacity grows. Only the first d coordinates of the first n vectors and the first d metric
   * entries are copied, and every other slot starts at zero.
   */
  void realloc(int newDim, int newV){
    if(newDim < d) newDim = d;
    if(newV < n) newV = n;
    if((newDim > maxDim)||(newV > maxV)){
      double s_2[] = new double [(1+newV) * newDim];
      int m_2Offs = newDim * newV;
      for(int dd=0; dd < d; dd++){
        s_2[m_2Offs + dd] = s[mOffs + dd];
        for(int nn=0; nn < n; nn++){
          s_2[dd+ nn*newDim] = s[dd+ nn*maxDim];
        }
      }
      maxDim = newDim;
      maxV = newV;
      s = s_2;
      mOffs = m_2Offs;
    }
  }

  /**
   * A negative index leaves that axis alone, since -1 never reaches maxDim, maxV, d or n. Growing
   * d fills the new metric entries with 1, so an added coordinate starts with unit weight.
   */
  void checkSize(int dim, int vn){
    if((dim >= maxDim)||(vn >= maxV)){
      realloc( dim >= maxDim ? (dim +1)*(expRealloc ? 2 : 1) : maxDim,
               vn >= maxV ? (vn +1)*(expRealloc ? 2 : 1) : maxV);
    }
    if(dim >= d){
      for(int i=d; i<=dim; i++) s[mOffs+i]=1;
      d = dim+1;
    }
    if(vn >= n){
      n = vn+1;
    }
  }

  /**
  *	Returns the current nr. of vectors in the set
  */
  public int getVcount() 	{ return n; }
  public int size()	{ return n; }

  /**
  *	Returns the dimension of the space.
  */
  public int getD()		{ return d; }

  /**
  *	Returns a single metric descriptor
  */
  public double getM(int coord)	  {
    // Reading past d grows the space, so a new coordinate returns 1 and raises d.
    checkSize(coord,-1);
    return s[mOffs + coord]; }

  public double[] getM()  {
    double ret[] = new double[d];
    for(int i=0; i<d; i++)	ret[i] = s[mOffs+i];
    return ret;
  }

  public void putM(double m[])	{
    checkSize(m.length-1, -1);
    for(int i=0; i<m.length; i++)	s[mOffs+i] = m[i];
    // Metric entries not covered by m go back to 1.
    for(int i=m.length; i<d; i++)	s[mOffs+i] = 1;
  }
  public void putM(int coord, double val)	{
    checkSize(coord, -1);
    s[mOffs+coord]=val;
  }

  public void putV(int no, int coord, double val) {
    checkSize(coord, no);
    // The stride is read after checkSize because that call may reallocate and change maxDim.
    s[no*maxDim + coord] = val;
  }
  public void putV(int vn, double v[]) {
    checkSize(v.length-1, vn);
    for(int i=0; i<v.length; i++)	s[maxDim * vn + i] = v[i];
    // Coordinates from v.length up to d are zeroed, so no stale values survive in the row.
    for(int i=v.length; i<d; i++)	s[maxDim * vn + i] = 0;
  }
  public void setZero(int vn){
    // Index 0 forces at least one dimension.
    checkSize(0, vn);
    for(int i=0; i<d; i++)	s[maxDim * vn + i] = 0;
  }
  public double[][] getV() {
    double ret[][] = new double[n][d];
    for(int j=0;j<n; j++)for(int i=0; i<d; i++) ret[j][i] = s[j*maxDim + i];
    return ret;
  }
  public double[] getV(int n) {
    double ret[] = new double[d];
    // An out-of-range index gives a zero vector of length d rather than an exception.
    if((n<this.n) && (n>=0) ) {
      for(int i=0; i<d; i++) ret[i] = s[n*maxDim + i];
    }
    return ret;
  }
  /**
  *	Returns the specified coordinate of the specified vector.
  */
  public double getV(int vn, int dd) {
    if((vn<n) && (vn>=0) && (dd<d) && (dd>=0) ) {
      return s[vn*maxDim + dd];
    }
    return 0.0d;
  }
  public int getMaxV()	{return maxV;}
  public int getMaxDim()	{return maxDim;}
  public void printDebug(debugPrintout debug){
    debug.printCoord(getV() ,getM());
  }

  /**
   * n and d stay 0, so only capacity for d dimensions and n vectors is reserved.
   */
  public multiDim(int n, int d){
    this.n = this.d = 0;
    realloc(d, n);
  }

  public multiDim(){
    this.n = this.d = 0;
  }

  public multiDim(double[][] vInit, double[] mInit){
    int vn = vInit.length;
    int dim = mInit.length;
    // The dimension is the longest of mInit and all rows. Shorter rows keep zeros in their tail,
    // and missing metric entries get 1.
    for(int i=0; i<vn; i++) if(vInit[i].length > dim) dim = vInit[i].length;
    if(dim != 0){
      if((vn > maxV)||(dim > maxDim)){
        n = d =0;
        realloc(dim, vn);
      }
      n =vn;  d=dim;
      for(int i=0; i<mInit.length; i++) s[mOffs + i] = mInit[i];
      for(int i=mInit.length; i<dim; i++) s[mOffs + i] = 1;
      for(int j=0;j<vInit.length; j++)for(int i=0; i<vInit[j].length; i++) s[j*maxDim + i] = vInit[j][i];
    }
  }

  /**
  *	Increases dimension and returns the index of the new dimension.
  */
  public int addDim(){
    // checkSize(d,-1) raises d by one and sets the new metric entry to 1, so d-1 is the new index.
    checkSize(d, -1);
    return d-1;
  }
  public void schmidtOrthogonalize()
  {
  }

  /**
   * Changes v in place. For each stored vector in index order, a coefficient is taken with
   * V.dotUsingMetric and negated when that vector's own V.dotUsingMetric is negative. It is
   * recorded in the returned array and passed to V.minusWriteBackToa, so later steps see v already
   * reduced by earlier ones.
   */
  public double[] doSchmidtOrthogonalisation(double v[]){
    double ret[] = new double[n];
    for(int i=0; i<n; i++){
      double dXi=V.dotUsingMetric(v,getV(i),getM());
      if(V.dotUsingMetric(getV(i),getV(i),getM())<0) dXi *= -1;
      ret[i] = dXi;
                        V.minusWriteBackToa(v, V.dot(dXi, getV(i)));
    }
    return ret;
  }

  public double metrid(double v[]){
    if((v == null)||(v.length <= 0) ) return 0.0d;
    return V.dotUsingMetric(v, getM());
  }
  public void norm(double v[]){
    if((v == null)||(v.length<=0)) return ;
    // A metrid of 4 scales v by 0.5. When the root is at most 0.0001, v is set to all zeros
    // instead.
    double dXi=Math.sqrt(Math.abs(metrid(v)));
    if(Math.abs(dXi) >0.0001){
      dXi=1/dXi;
    }
    else {
      dXi = 0.0;
    }
    for (int i=0; i<v.length; i++) v[i] *=dXi;
  }
  public multiDim doJacobi(){
    multiDim ret = new multiDim();
    return ret;
  }
  public void empty(){
    // Only the used block is zeroed and n and d are reset. Capacity and metric slots stay, and
    // checkSize rewrites metric entries to 1 as d grows again.
    for(int i=0; i<n; i++) for(int j=0; j<d; j++) s[maxDim*i+j] = 0;
    d=0; n=0;
  }
  public double[] linearCombine(double v[]){
    double ret[] = new double[d];
    // Coefficients at index n or beyond add nothing, because getV(i,j) returns 0 out of range.
    for(int i=0; i<v.length; i++){
      for(int j=0; j<ret.length; j++){
        ret[j] += v[i] * getV(i, j);
      }
    }
    return ret;
  }


  public void findBaseJacobi(multiDim result, int cnodes[], int pN){
    // With fewer than two nodes, result ends up empty apart from the copied metric.
    result.empty();
    int i;
    int dim=d;
    double[] metric = getM();
    result.putM(metric);
    int nodes = pN;
    if(nodes<2)return;
    // Each further node is taken relative to the first, so pN nodes give pN-1 entries in vSet.
    double[] origo = getV(cnodes[0]);

    double[][] vSet = new double[nodes-1][dim];
    for(i=1; i<nodes; i++){
      vSet[i-1] = V.minus(getV(cnodes[i]),origo);
    }
    double vectors = nodes-1;
    // oInit[i][j] holds V.dotUsingMetric of entries i and j of vSet, so it is a symmetric square
    // matrix of side pN-1.
    double[][] oInit = new double[nodes-1][nodes-1];
    for(i=0; i<vectors; i++){
      double[] Xi = vSet[i];
      for(int j=0; j<vectors; j++){
        double[] Xj = vSet[j];
        oInit[i][j] = V.dotUsingMetric(Xi, Xj, metric);
      }
    }
    Matrix O = new Matrix(oInit);
    JacobiTransformation Odiag = new JacobiTransformation(O);
    double[] OdiagV = new double[Odiag.n];
    for(i=0; i<Odiag.n; i++) OdiagV[i] = Odiag.d.getElement(i,i);
    double OdiagM[][] = JLinAlg.cpMatrixDB(Odiag.v);
    int bn=0;
    for(i=0; i<vectors; i++) if(Math.abs(OdiagV[i]) > 0.0001){ bn++; }
    bn = 0;
    // Each diagonal entry of Odiag.d with magnitude above 0.0001 gives one output vector. That
    // vector is accumulated from vSet through V.plus and V.dot with OdiagM[j][i] as factors, then
    // scaled by 1/sqrt of the entry's magnitude. Output vectors are stored at consecutive indices
    // bn, so skipped entries leave no gaps.
    for(i=0; i<vectors; i++){
      if(Math.abs(OdiagV[i]) > 0.0001){
        double combined[] = new double[dim];
        for(int j=0; j<vectors; j++){
          combined = V.plus(combined, V.dot(OdiagM[j][i], vSet[j]));
        }
        result.putV(bn,V.dot(1/Math.sqrt(Math.abs(OdiagV[i])), combined));
        bn++;
      }
    }
  }
  public double[][] findBaseJacobi(int cnodes[])		{
    // Reserves cnodes.length+2 vectors and maxDim+2 dimensions. The returned array has one row per
    // accepted basis vector.
    multiDim result = new multiDim(cnodes.length + 2, maxDim + 2);
    findBaseJacobi(result, cnodes, cnodes.length);
    return result.getV();
  }

  /**
   * Null counts as zero. Otherwise every component must lie within 0.0001 of 0.
   */
  public static boolean isZero(double v[]){
    if(v != null){
      for(int i=0; i<v.length; i++){
        if(Math.abs(v[i])>0.0001)
          return false;
      }
    }
    return true;
  }
}
