/*
 * Rigidly superimposes a coordinate array onto constraint target points. align centers the target
 * (E) points and the coordinates on their weighted centers, then qtrfit builds a symmetric 4x4
 * matrix from weighted E/D cross sums. jacobi finds that matrix's eigenvectors, q2mat turns the
 * top one into the rotation u, and rotmol applies u before both sets are shifted back to the
 * target center. The E point arrays are moved in place and restored at the end, and the scratch
 * matrices are instance fields reused on every call.
 */
package beldetia.marvin.alignment;

/* rigid alignment of constraint points by a quaternion fit */
class QuaternionAlign <T extends ExternalLikeConstraint>{
	
  /**
   * Sweep cap passed to jacobi; if the sweeps run out before convergence, jacobi returns without
   * its sorting step.
   */
  private int max_sweeps = 300;
  private double[] q = new double[4];
  private double[] constrCenter = new double[3];	
  private double[] molCenter = new double[3];	
  /**
   * Rotation matrix written by q2mat inside qtrfit and read by rotmol.
   */
  private double[][] u = new double[3][3];
  /**
   * Only the upper triangle (i<=j) is filled and read, and jacobi overwrites its off-diagonal
   * entries.
   */
  private double[][] cQ = new double[4][4];
  private double[][] vQ = new double[4][4];
  private double[] dQ = new double[4];

  private AssignedConstraintList<T> constr;
  private double[][] crdToRotate;

  public QuaternionAlign() {	}

  public void align(AssignedConstraintList<T> constr, double[][] crdToRotate) throws AlignmentException {
		
    this.constr = constr;
    this.crdToRotate = crdToRotate;

    if (this.constr.size() == 0) throw new AlignmentException("No constraints are added.");

    //align centers
    calcCenter(constrCenter,false);
    // Moves the E points so their weighted center sits at the origin; the matching +1 call at the
    // end of align puts them back.
    translate(constrCenter,false, -1);
    calcCenter(molCenter, true);
    // Only the coordinates are shifted, not the D points; qtrfit treats D as centered, which holds
    // when the D arrays are rows of crdToRotate.
    translateCrd(this.crdToRotate, molCenter, -1);

    qtrfit();
		
    // The rotation must happen while both sets are centered at the origin, before the shift to
    // constrCenter.
    rotmol(this.crdToRotate, u);

    //align centers again
    translateCrd(this.crdToRotate, constrCenter, 1);
    translate(constrCenter,false, 1);
  }
	
  private void translateCrd(double[][] crd, double[] c, int sign){
    for (int i=0; i<crd.length; ++i){
      crd[i][0]+=sign*c[0];
      crd[i][1]+=sign*c[1];
      crd[i][2]+=sign*c[2];
    }
  }
	
  // calculate the weighted center of the constraints taking into account
  // which point to refer in case of constraints bound external units (e or d)
  private void calcCenter(double[] c,boolean useMolExtr){
    // Weights are the square roots of the constraint weights; e.g. E points (0,0,0) and (3,0,0)
    // with roots 1 and 2 give center (6/3,0,0) = (2,0,0).
    c[0]=0;c[1]=0;c[2]=0;
    double[] x;
    double wnorm=0;
    for (int i=0;i<constr.size();++i){
      x = constr.get(i).getE();
      if (useMolExtr) x = constr.get(i).getD();
      c[0]+=x[0]*constr.get(i).getWeightSqrt();	
      c[1]+=x[1]*constr.get(i).getWeightSqrt();	
      c[2]+=x[2]*constr.get(i).getWeightSqrt();
      wnorm+=constr.get(i).getWeightSqrt();
    }
    // If every weight root is zero, wnorm is zero and the center becomes NaN.
    c[0]/=wnorm;c[1]/=wnorm;c[2]/=wnorm;
  }
	
  // translate the constraints (by the calculated center)
  // in case of bound external units d points are translated 
  private void translate(double[] corr, boolean useMolExtr, int sign){
    double[] x;
    for (int i=0;i<constr.size();++i){
      x=constr.get(i).getE();
      if(useMolExtr) x= constr.get(i).getD();
      // Changes the array returned by getE or getD in place, so the constraint point itself moves.
      x[0]+=sign*corr[0];
      x[1]+=sign*corr[1];
      x[2]+=sign*corr[2];
    }
  }
	
  private void rotmol(double[][] x, double[][] u){
    double yx, yy, yz;
    for (int i=0;i<x.length;++i){
      // Computes y_j = sum_i u[i][j]*x_i, i.e. applies the transpose of u; the temporaries keep
      // x[i] intact until all three components are done.
      yx=u[0][0]*x[i][0]+u[1][0]*x[i][1]+u[2][0]*x[i][2];
      yy=u[0][1]*x[i][0]+u[1][1]*x[i][1]+u[2][1]*x[i][2];
      yz=u[0][2]*x[i][0]+u[1][2]*x[i][1]+u[2][2]*x[i][2];
      x[i][0]=yx;
      x[i][1]=yy;
      x[i][2]=yz;			
    }
  }
	
  /**
   * Jacobi eigen decomposition of a symmetric 4x4 matrix.
   * d ==> eigenvalues, sorted ascending
   * v ==> eigenvectors returned in the columns of v
   * nrot ==> maximal number of sweeps
   */
  private static void jacobi(double[][] a, double[] d, double[][] v, int nrot)
  {
    int i,j,k,l;
    double theta,t,sm,s,c,b,atemp,vtemp,dtemp;
    double small=1.0e-12;
    double zero=0.0, half=0.5, one=1.0, two=2.0;
    int n=4,m=3,q=2;
		 
    // Starts from v = identity and d = diagonal of a; from here on the diagonal values live only
    // in d.
    for (i=0;i<n;i++)
    { 
      for (j=0;j<n;j++)
      {
        v[i][j]=zero;
      }
      v[i][i]=one;
      d[i]=a[i][i];
    }

    for (l=1;l<=nrot;l++) // reduce matrix loop
    {

      // Convergence measure: the sum of |upper off-diagonal entries| divided by the sum of |d|.
      dtemp=sm=zero;  // calculate norm of a
      for (j=0;j<n;j++)
      {
        dtemp += Math.abs(d[j]);
        for (i=0;i<=j-1;i++)
        {
          sm += Math.abs(a[i][j]);
        }
      }
      // At a ratio <= 1e-12 the eigenpairs are selection-sorted ascending, swapping the matching
      // columns of v, so column 3 ends up holding the vector of the largest eigenvalue.
      if (sm/dtemp<=small) // if norm very small, finished with solution
      {
        nrot = l; 
        for (j=0;j<m;j++) // sort the eigenpairs
        {
          k=j;
          dtemp=d[k];
          for (i=j+1;i<=q+1;i++)
          {
            if (d[i]<dtemp)
            {
              k=i;
              dtemp=d[k];
            }
          }
          if (k>j)
          {
            d[k]=d[j];
            d[j]=dtemp;
            for (i=0;i<n;i++)
            {
              dtemp=v[i][k];
              v[i][k]=v[i][j];
              v[i][j]=dtemp;
            }
          }
        }
        return;
      }
      for (j=1;j<n;j++)
      {
        for (i=0;i<=j-1;i++)
        {
          b=a[i][j];
          // Each nonzero upper entry a[i][j] is zeroed by one plane rotation in the (i,j) plane.
          if (Math.abs(b)>zero) // process only non-zero positions
          {
            double g=d[j]-d[i];
            // When b is too small to change |g| in floating point, t = b/g approximates the small
            // root and keeps theta from overflowing.
            if (Math.abs(g)+Math.abs(b)<=Math.abs(g)) t=b/g;
            else
            {
              theta=half*g/b;
              // Smaller root of t^2 + 2*theta*t - 1 = 0, so the rotation angle stays at most 45
              // degrees; e.g. g=0, b=1 gives theta=0, t=1, c=s=1/sqrt(2).
              t = one/(Math.abs(theta)+Math.sqrt(one+theta*theta));
              if (theta<zero) t=-t;
            }
            c = one/Math.sqrt(t*t + one);
            s = t*c;
            // calculate rotation matrix in Jacobi transformation
            a[i][j]=zero; 
            // The three k loops touch only entries stored above the diagonal, split by where k
            // falls relative to i and j.
            for (k=0;k<=i-1;k++)
            {
              atemp=c* a[k][i]-s *a[k][j];
              a[k][j]=s *a[k][i]+c* a[k][j];
              a[k][i]=atemp;
            }
            for (k=i+1;k<=j-1;k++)
            {
              atemp=c*a[i][k]-s*a[k][j];
              a[k][j]=s*a[i][k]+c*a[k][j];
              a[i][k]=atemp;
            }
            for (k=j+1;k<n;k++)
            {
              atemp=c*a[i][k]-s*a[j][k];
              a[j][k]=s*a[i][k]+c*a[j][k];
              a[i][k]=atemp;
            }
            // Accumulates each rotation into v, so its columns stay the eigenvectors and stay unit
            // length.
            for (k=0;k<n;k++)
            {
              vtemp=c*v[k][i]-s*v[k][j];
              v[k][j]=s*v[k][i]+c*v[k][j];
              v[k][i]=vtemp;
            }
            // New diagonal values for i and j, both taken from the old values before d[i] is
            // overwritten.
            dtemp=c*c*d[i]+s*s*d[j]-two*c*s*b;
            d[j]=s*s*d[i]+c*c*d[j]+two*c*s*b;
            d[i]=dtemp;
          }
        }
      }
    }
  }


  /* calculates a rotation matrix from the components of a quaternion */
  private static void q2mat(double[] q, double[][]u)
  {
    double  a1, a2, a3, a4;
    double  two = 2.0;
    a1 = q[0] * q[0]; a2 = q[1] * q[1];
    a3 = q[2] * q[2]; a4 = q[3] * q[3];

    // q[0] is the scalar part; every entry is quadratic in q, so q and -q give the same u, and u
    // is orthonormal for the unit-length eigenvector jacobi returns.
    u[0][0] =(a1 + a2 - a3 - a4);
    u[0][1]=(two*(q[1]*q[2] - q[0]*q[3]));
    u[0][2]=(two*(q[1]*q[3] + q[0]*q[2]));

    u[1][0]=(two*(q[2]*q[1] + q[0]*q[3]));
    u[1][1]=(a1 - a2 + a3 - a4);
    u[1][2] =(two*(q[2]*q[3] - q[0]*q[1]));

    u[2][0] =(two*(q[3]*q[1] - q[0]*q[2]));
    u[2][1]= (two*(q[3]*q[2] + q[0]*q[1]));
    u[2][2] =(a1 - a2 - a3 + a4);
  }

  private void qtrfit(){

    double  sxx = 0.0, sxy =0.0, sxz=0.0,
    syx=0.0, syy=0.0, syz=0.0,
    szx=0.0, szy=0.0, szz=0.0;
    double[] y;
    double[] x;

    // Weighted cross sums s_ab = sum w*x_a*y_b, with x from D (the moving side) and y from E (the
    // target), using the full weight rather than its root.
    for (int i=0;i<constr.size();++i){
      y = constr.get(i).getE();
      x = constr.get(i).getD();
      double w = constr.get(i).getWeight();
      sxx+=x[0]*y[0]*w;
      sxy+=x[0]*y[1]*w;
      sxz+=x[0]*y[2]*w;
      syx+=x[1]*y[0]*w;
      syy+=x[1]*y[1]*w;
      syz+=x[1]*y[2]*w;
      szx+=x[2]*y[0]*w;
      szy+=x[2]*y[1]*w;
      szz+=x[2]*y[2]*w;
    }

    for (int i=0;i<4;++i) {
      for (int j=0;j<4;++j) {
        cQ[i][j]=0;
      }
    }

    // Upper triangle of the symmetric matrix whose largest-eigenvalue eigenvector is the
    // quaternion maximizing the weighted overlap of the rotated D points with the E points.
    cQ[0][0] = ( sxx + syy + szz );

    cQ[0][1] = ( szy - syz );
    cQ[1][1] = ( sxx - syy - szz);

    cQ[0][2] = ( sxz - szx );
    cQ[1][2] = ( sxy + syx );
    cQ[2][2] = ( syy - szz - sxx);

    cQ[0][3] = ( syx - sxy );
    cQ[1][3] = ( szx + sxz );
    cQ[2][3] = ( szy + syz );
    cQ[3][3] = ( szz - sxx - syy );

    /*
     *  v holds the eigenvectors in its columns
     *  d holds the eigenvalues
     */
    jacobi( cQ, dQ, vQ, max_sweeps );

    // eigenvector of the largest eigenvalue
    q[0]= vQ[0][3];
    q[1]= vQ[1][3];
    q[2]= vQ[2][3];
    q[3]= vQ[3][3];
    q2mat(q, u);
  }

}
