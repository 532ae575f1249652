package beldetia.marvin.modelling.linalg;

import java.io.Serializable;

/**
 * JQuatFit
 * The class implements the quaternion fitting of a coordinate set
 * to a reference coordinate set.
 * @see JLinAlg
 *
 */
public class JQuatFit implements Serializable {	
	/**
	 *   The coordinates that must be fitted (transformed in place).
	 */	
	private double[][] xyz_f =  null; 
	/**
	 *  The reference coordinates
	 */
	private double[][] xyz_r = null;
	
	/**
	 *    The maximum number of sweeps allowed in "jacobi".
     */
	int max_sweeps = 300;
	
	/**
	 *Quaternion result : that is the rotation after fitting : that defines the fit                       
	 */
	public double[] q = null;
	
	/**
     *Constructor of the class, the reference array comes here
     *@param referenceCoordinates double xyz coordinates used as reference
     */
	public JQuatFit(double[][] referenceCoordinates){
		xyz_r = new double[referenceCoordinates.length][];
		for(int i = 0; i < referenceCoordinates.length;i++){
			xyz_r[i] = JLinAlg.VectCopy(referenceCoordinates[i].length,referenceCoordinates[i],0);
		}
	}
	
	
	/**
     * Fitting of the <B>TO</B> to the <B>FROM</B>. 
     *        all of them are <B>NX3</B> matrices, with that format:
     *<br>
     *                             0 - x
     *<br>
     *                             1 - y
     *<br>
     *                             2 - z
     *<br>
     *<br>
     *pair = [2][npairs] pair[0][] : referenceatoms 
     *											 pair[1][] : fitatoms<br>
	 * @param fitCoordinates
	 * @param pairs
	 * @return the rms deviation
	 */
	public double quatfit(double[][] fitCoordinates,int[][] pairs){
		// Every pair gets weight 1.
		double[] weightFrom0 = new double[pairs[0].length];
		for(int i = 0; i < pairs[0].length; i++) weightFrom0[i] = 1;
		return quatfit(fitCoordinates,weightFrom0,pairs);
	}
	
	/**
	 * The fit can be carried out only according to some defined elements
	 * AND this version also accepts weights, that is important. the weightFrom0 must be used
	 * for pairs[0] (reference numbers)
	 * <BR>
	 * @see #quatfit(double[][], int[][])
	 * @param fitCoordinates fitCoordinates
	 * @param weightFrom0 double[npairs]
	 * @param pairs pair[2][common_atoms] reference - fit pairs : let to the 0 and 1 inital number correspond
	 * @return the rms deviation
	 */
	public double quatfit(double[][] fitCoordinates, double []weightFrom0, int[][] pairs ){
	  double [] ref_center = new double[3];
	  double [] fit_center = new double[3]; 
	  double [][] u;
	  q = new double[4];
	  // pairs[0] holds reference indexes and pairs[1] the matching fit indexes. Both rows need
	  // npairs entries, and weightFrom0 needs at least npairs entries.
	  int npairs = pairs[0].length;
	  double [] weight;
      weight = new double[npairs];
	  double [][] ref_xyz = new double[npairs][3];
	  double [][] fit_xyz = new double[npairs][3];
	  int nat_f;
	  int nat_r;
	  u = new double[3][3];
	  weight = weightFrom0;
	  // fitCoordinates itself is moved in place, so the caller's array holds the fitted
	  // coordinates afterwards.
	  this.xyz_f = fitCoordinates;
	  nat_r = xyz_r.length;
	  nat_f = this.xyz_f.length;
	  // Pairs are copied into local arrays, so the centering and rotation below never touch xyz_r.
	  for(int i = 0; i< npairs;i++){
		for(int j = 0; j< 3;j++){
		  ref_xyz[i][j] = xyz_r[pairs[0][i]][j];
		  fit_xyz[i][j] = this.xyz_f[pairs[1][i]][j];
		}
	  }
	  
	  // The rotation is solved about the origin, so both pair sets are moved to their own weighted
	  // centers first.
	  center( npairs,  ref_xyz,  weight,  1,  ref_center);
	  center( npairs,  fit_xyz,  weight,  1,  fit_center);
	  
	   
      qtrfit(npairs, fit_xyz, ref_xyz, weight, q, u, max_sweeps);
	  
	  // Order matters: subtract the fit center, rotate about the origin, then add the reference
	  // center. Rotating before subtracting would turn the set about the wrong point.
	  center(nat_f, xyz_f, weight, 2, fit_center );
	  rotmol(nat_f, xyz_f, xyz_f, u);
	  // The paired copies get the same transform, so the RMS compares fitted positions against
	  // reference positions.
	  rotmol(npairs,fit_xyz,fit_xyz,u);
	  center(nat_f, xyz_f, weight, 3, ref_center );
	  
	  center(npairs,fit_xyz,weight,3,ref_center);
	  // ref_xyz is shifted by the same vector as fit_xyz, so every difference, and hence the RMS,
	  // is unchanged.
	  center(npairs,ref_xyz,weight,3,ref_center);
	  
	  //RMS count
	  double dLen = 0 ;
	  for(int i = 0;i< ref_xyz.length;i++){
	  	double d0  = (ref_xyz[i][0] - fit_xyz[i][0]); 
	  	double d1  = (ref_xyz[i][1] - fit_xyz[i][1]); 
	  	double d2  = (ref_xyz[i][2] - fit_xyz[i][2]);
	  	dLen += weight[i]*(d0*d0 + d1*d1 + d2*d2);
	  }
	  // Divides by the pair count, not the weight sum. Unit weights with squared deviations 1 and
	  // 3 give sqrt(4/2) ≈ 1.414. A sum of 0 or below returns 0.
	  if(dLen > 0) dLen = Math.sqrt(dLen/ref_xyz.length); else dLen = 0;
	  
	  return dLen ;
	  
	}
	
	/**
	 * The method gets the fitted coordinates
	 * @param fitCoordinates double[][] the getFitted coordinates to this array
	 */
	public void getFittedCrd(double[][] fitCoordinates){
		for(int i = 0; i< xyz_f.length;i++){
			for(int j = 0; j< 3;j++){
			fitCoordinates[i][j]=xyz_f[i][j];	
			}
		}
		
	}
	
	 /**  
	  * Operates on the molecular point set in different ways.
	  * @param n    Integer. The number of atoms in "x".
	  * @param x    Double[n][3]. The coordinates.
	  * @param w    Double[n]. Weights of the atoms.
	  * @param io   Integer. The mode of the operator.
	  *           1: Compute the weighted center, return it in "o" and subtract it from "x".
	  *           2: Subtract the point in "o" from "x".
      *           3: Add the point in "o" to "x".
      * @param o    Double[3]. A place to return a point (center).     
	  **/   
	
	private static void center(int n, double[][] x, double[] w, int io, double[] o)
	{
	    int i;
	        double modif = 0;
	   // Modes 2 and 3 ignore w. Any io other than 2 or 3 behaves as mode 1.
	   if ( io == 2) modif = -1.; else
	       if(io == 3) modif =  1.; else
	 //Center in the case of "io=1"   
	 {
	   modif = -1.;                                                 
	   o[0] = 0.;               
	   o[1] = 0.;
	   o[2] = 0.;
	   double wnorm = 0.;
	   for ( i = 0  ; i < n; ++i )
	   {
	        // Points are weighted by sqrt(w), not w. Weights 1 and 4 at x = 0 and x = 3 give (0*1
	        // + 3*2)/(1+2) = 2. Weights must be non-negative with a positive sum, or the center is
	        // NaN.
	        o[0] += x[i][0] * Math.sqrt(w[i]);
	        o[1] += x[i][1] * Math.sqrt(w[i]);
	        o[2] += x[i][2] * Math.sqrt(w[i]);
	        wnorm += Math.sqrt(w[i]) ;
	   }
	   o[0] = o[0] / wnorm; 
	   o[1] = o[1] / wnorm; 
	   o[2] = o[2] / wnorm; 
	 }
	 for ( i = 0  ; i < n ; ++i )

	 {
	   x[i][0] += modif * o[0];
	   x[i][1] += modif * o[1];
	   x[i][2] += modif * o[2];
	 }

	} 
	
	/**
     *rotates the atomblock x with the u  matrix and gives back the rotated one in y
     */
	private void rotmol(int n, double [][] x, double[][] y,double[][] u){
	double yx,yy,yz;
	for(int i =0; i< n;i++){
		// Each row is multiplied by the transpose of u: y[j] = sum over k of u[k][j]*x[k]. Results
		// go to temporaries first, so x and y may be the same array, as quatfit relies on.
		yx = u[0][0]*x[i][0] + u[1][0]*x[i][1] +  u[2][0]*x[i][2]; 
		yy = u[0][1]*x[i][0] + u[1][1]*x[i][1] +  u[2][1]*x[i][2];
		yz = u[0][2]*x[i][0] + u[1][2]*x[i][1] +  u[2][2]*x[i][2];
		y[i][0]=yx;
		y[i][1]=yy;
		y[i][2]=yz;
	}
	}
	
	/**
	 *    This routine for use  in qtrfit to find the largest
     *eigenvalue and the associated eigenvector of the symmetric 4x4 matrix.
     *<br>
     *                 a = double[4][4]. The symmetric input matrix.<br>
     *                 d = double[4]. Storage for the eigenvalues.<br>
     *                 v = double[4][4].
     *                                 Storage for the eigenvectors. The normalized<br>
     *                                 eigenvector for eigenvalue "i" retern<br>
     *                                 in v[*][i].<br>
	 */
	
	private static void jacobi(double[][] a, double[]d, double[][]v, int nrot)
	{
	  int i, j, k, l;
	  double b, dma, q, t, c, s;
	  double dnorm, onorm, dtemp, atemp, vtemp;
	  
	  double small = 1.0e-12;
	  double f0 = 0.0;
	  double f1 = 1.0;
	  double p5 = 0.5;

	  // v starts as the identity and d as the diagonal. v is changed only by plane rotations, so
	  // its columns stay orthonormal.
	  for ( i = 0; i < 4; i++ )  
	  {
		for ( j = 0; j < 4; j++ ) v[i][j] =  f0;
	    v[i][i] =  f1;
	    
	    d[i] = a[i][i];
	 
	  } 
	  // Each sweep visits every upper-triangle pair once. Only the upper triangle of a is read,
	  // and it is overwritten.
	  for ( l = 1; l <= nrot; ++l )        
	  {
	    dnorm = f0;
	    onorm = f0;
	    for ( j = 0; j < 4; ++j )
	    {
	      dnorm += Math.abs(d[j]);
	      for ( i = 0; i <= j - 1; ++i )
	      {
	        onorm += Math.abs(a[i][j]);
	        
	      }
	    }
	    // Converged when the off-diagonal magnitude is at most 1e-12 of the diagonal magnitude.
	    // Only this branch sorts. If nrot sweeps end without convergence, the method returns with
	    // d and v unsorted.
	    if ( onorm / dnorm <= small )  
	    {
	      nrot = l;
	      // Selection sort into ascending eigenvalue order, swapping eigenvector columns along
	      // with the values. The largest eigenvalue ends in d[3] and its vector in column 3.
	      for ( j = 0; j < 3; ++j )
	      {
	        k = j;
	        dtemp = d[k];
	        for ( i = j + 1; i <= 3; ++i )
	        {
	          if ( d[i] < dtemp ) 
	          {
	            k = i;
	            dtemp = d[k];
	          }
	        }
	        if ( k > j ) 
	        {
	          d[k] = d[j];
	          d[j] = dtemp;
	          for ( i = 0; i < 4; ++i )
	          {
	            dtemp = v[i][k];
	            v[i][k] = v[i][j];
	            v[i][j] = dtemp;
	          }
	        }
	      }
	      return;               
	    }
	    for ( j = 1; j <= 3; ++j )           
	    {
	      for ( i = 0; i <= j - 1; ++i )
	      {
	        b = a[i][j];
	        if ( Math.abs(b) > f0 ) 
	        {
	          dma = d[j] - d[i];
	          // When b is negligible next to dma, t = b/dma avoids overflow in q*q below.
	          if ( Math.abs(dma) + Math.abs(b) <= Math.abs(dma) )
	          {
	            t = b / dma;
	          }
	          else 
	          {
	            q = p5 * dma / b;
	            // Takes the smaller root of t*t + 2*q*t - 1 = 0. This keeps |t| at most 1, so the
	            // rotation angle stays within 45 degrees.
	            t = f1 / (Math.abs(q) + Math.sqrt(1.0 + q * q));           
	            if ( q < f0 ) t = -t;
	          }
	          c = f1 / Math.sqrt(t * t + 1.0);
	          s = t * c;
	          // The rotation zeroes this entry exactly; storing 0 avoids a rounding residue.
	          a[i][j] = f0;
	          // The three loops cover k < i, i < k < j and k > j, so only upper-triangle elements
	          // are addressed.
	          for ( k = 0; k <= i - 1; ++k ) 
	          {
	            atemp = c * a[k][i] - s * a[k][j];
	            a[k][j] = s * a[k][i] + c * a[k][j];
	            a[k][i] = atemp;
	          }
	          for ( k = i + 1; k <= j - 1; ++k )
	          {
	            atemp = c * a[i][k] - s * a[k][j];
	            a[k][j] = s * a[i][k] + c * a[k][j];
	            a[i][k] = atemp;
	          }
	          for ( k = j + 1; k < 4; ++k )
	          {
	            atemp = c * a[i][k] - s * a[j][k];
	            a[j][k] = s * a[i][k] + c * a[j][k];
	            a[i][k] = atemp;
	          }
	          for ( k = 0; k < 4; ++k )
	          {
	            vtemp = c * v[k][i] - s * v[k][j];
	            v[k][j] = s * v[k][i] + c * v[k][j];
	            v[k][i] = vtemp;
	          }
	          // dtemp holds the new d[i] so that the old d[i] is still available when d[j] is
	          // computed.
	          dtemp = c * c * d[i] + s * s * d[j] - 2.0 *  c * s * b;
	          d[j] = s * s * d[i] + c * c * d[j] + 2.0 * c * s * b;
	          d[i] = dtemp;

	        } 
	      } 
	    }
	    
	  }
	  
	} 

	/**
	 *    This routine  computes the rotation matrix from the quaternion
     *parameters. The rotation matrix is:
     *<br><pre>
     *
     *        | q0**2+q1**2-q2**2-q3**2  2*(q1*q2-q0*q3)    2*(q1*q3+q0*q2)    |
     *   U =  | 2*(q2*q1+q0*q3)      q0**2-q1**2+q2**2-q3**2  2*(q2*q3-q0*q1)|
     *        | 2*(q3*q1-q0*q2)      2*(q3*q2+q0*q1)      q0**2-q1**2-q2**2+q3**2|
     *       </pre>
     *<br>
     *                                 q = double[4]. Input quaternion.
     *<br>
     *                                 u = double[3][3].
     *                                 Output corresponding rotation matrix.	  
	 */

	private static void q2mat(double[] q, double[][] u)
	{
	   double f2 = 2.0;
	   // This is a rotation only for a unit quaternion. The eigenvectors from jacobi have unit
	   // length.
	   u[0][0] = q[0]*q[0] + q[1]*q[1] - q[2]*q[2] - q[3]*q[3];
	   u[0][1] = f2 * (q[1] * q[2] - q[0] * q[3]);
	   u[0][2] = f2 * (q[1] * q[3] + q[0] * q[2]);
	   u[1][0] = f2 * (q[2] * q[1] + q[0] * q[3]);
	   u[1][1] = q[0]*q[0] - q[1]*q[1] + q[2]*q[2] - q[3]*q[3];
	   u[1][2] = f2 * (q[2] * q[3] - q[0] * q[1]);
	   u[2][0] = f2 * (q[3] * q[1] - q[0] * q[2]);
	   u[2][1] = f2 * (q[3] * q[2] + q[0] * q[1]);
	   u[2][2] = q[0]*q[0] - q[1]*q[1] - q[2]*q[2] + q[3]*q[3];

	} 
	
	/**   
	 *          
     * Finds the quaternion vector corresponding to the largest
	 *eigenvalue of the quartic form, by using "jacobi" to obtain the eigenvector
	 *          
     *Arguments:                        
     *<br>
     *                                 n = Integer . The number of points.
     *<br>
     *                                 x =  Double[n][3].
     *                                       Fitpoint coordinates.
     *<br>
     *                                 y =  Double[n][3].
     *                                       Reference coordinates.
     *<br>
     *                                 q =  Double[4]. Output quaternion.
     *<br>
     *                                 u =  Double[3][3].
     *                                        Output corresponding rotation matrix.                                                        
	 */

	private static void  qtrfit(int n, double[][] x, double[][] y, double[] w, double[] q, double[][] u,
	 int nr)
	{	
		double[][] c = new double[4][4];
		double [][] v = new double[4][4];
		double[] d = new double[4];
		double xxyx = 0;
		double xxyy = 0;
		double xxyz = 0;
		double xyyx = 0;
		double xyyy = 0;
		double xyyz= 0;
		double xzyx = 0;
		double xzyy = 0;
		double xzyz = 0;
		
		int i,j;
		
		// Weighted cross sums; e.g. xxyy is the sum of w * x_x * y_y.
		for( i = 0; i< n ;i++){
			xxyx += (x[i][0]*y[i][0])*w[i];
			xxyy += (x[i][0]*y[i][1])*w[i];
			xxyz += (x[i][0]*y[i][2])*w[i];
			
			xyyx += (x[i][1]*y[i][0])*w[i];
			xyyy += (x[i][1]*y[i][1])*w[i];
			xyyz += (x[i][1]*y[i][2])*w[i];
			
			xzyx += (x[i][2]*y[i][0])*w[i];
			xzyy += (x[i][2]*y[i][1])*w[i];
			xzyz += (x[i][2]*y[i][2])*w[i];
		}
		for(i = 0; i< 4; i++){
		  for(j = 0; j< 4; j++){
		   c[i][j] = 0 ;   
		  }
		}
		// Only the upper triangle is filled, and jacobi never reads below the diagonal.
		c[0][0] = xxyx + xyyy + xzyz;
		c[0][1] = xzyy - xyyz;
		c[1][1] = xxyx - xyyy - xzyz;
		c[0][2] = xxyz - xzyx;
		c[1][2] = xxyy + xyyx;
		c[2][2] = xyyy - xzyz - xxyx;
		c[0][3] = xyyx - xxyy;
		c[1][3] = xzyx + xxyz;
		c[2][3] = xyyz + xzyy;
		c[3][3] = xzyz - xxyx - xyyy;
		
		jacobi(c, d, v, nr);           
		
		// Column 3 holds the largest-eigenvalue vector only after jacobi's ascending sort, which
		// happens only if it converged within nr sweeps.
		q[0] = v[0][3]; 
		q[1] = v[1][3]; 
		q[2] = v[2][3]; 
		q[3] = v[3][3];
		q2mat(q,u);
		
	} 

}
